/*
 * Holds the static car tables used across the game and drives the car-selection screen. The
 * handling table is scaled to 80% once, at class load, so statsForCar and every other reader see
 * the scaled values. An instance owns its own RenderContext and one CarSprite per selectable car,
 * and it tracks the selected car and that car's spin angle. render draws the selected car after
 * swapping in a changed camera source matrix for that frame. release disposes the context and the
 * sprites, after which the instance can no longer render.
 */
import javax.microedition.lcdui.Graphics;

final class MenuData {

    /**
     * Rows follow carNames order, nine cars of four values each.
     */
    public static final int[][] carStats =
    {
    /*rgt*/     {26, 42, 8, 7},
    /*exige*/   {100, 24, 6, 6},
    /*saleen*/  {146, 18, 6, 8},
    /*skyline*/ {38, 35, 4, 6},
    /*fordgt*/  {146, 0, 6, 8},
    /*classic*/ {54, 12, 0, 0},
    /*van*/     {24, 14, 0, 0},
    /*police*/  {102, 8, 0, 0},
    /*truck*/   {49, 27, 0, 0}
    };

    public static int STATE_IDLE = 0;
    public static int STATE_ACCEL = 1;
    public static int STATE_BRAKE = 2;
    public static int STATE_TURN = 3;
    public static int STATE_SPIN = 4;
    public static final  int[][] carPhysics =
    {
      {12,  650,    357, 310, 1100},
      {4,  192,    237, 520, 875},
      {8,  558,    330, 390, 1250},
      {6,  280,    269, 540, 1666},
      {8,  500,    320, 390, 1545}
    };
    public static final int[] carClass ={ 0, 2, 3, 1, 3};
    public static final int[] wheelFrameIds ={ 129, 130, 131, 126};

    /**
     * Indices here line up with carStats and carHandling; entries 5 to 8 are the traffic cars that
     * AiCarManager builds.
     */
    public static final String[] carNames ={
                                            "rgt",
                                            "exige",
                                            "saleen",
                                            "skyline",
                                            "fordgt",
                                            "classic",
                                            "van",
                                            "police",
                                             "truck"
                                         };
    /* car handling physics */
    public static final int carHandling[][] ={
                                            {  39, 5, 71, -28, 23, 112, -33,  28, -91, 0, 0, 0, 115, 100, 40 },  //rgt
	                                        {  38, 10, 64, -27, 25, 105, -29, 38, -105, 0, 0, 0, 107, 107, 40 }, //exige
	                                        {  36, 10, 58, -27, 24, 90, -35, 33, -103, 0, 0, 0, 112, 110, 40 },  //saleen
	                                        {  36, 8, 73, -31, 30, 95, -32,  40, -108, 0, 0, 0, 110, 112, 40 },  //skyline 
	                                        {  42, 13, 64, -30, 31, 110, -33, 38, -114, 0, 0, 0, 110, 112, 40 }, //fordgt
	                                        {  0, 0,  0, -30, 28, -120, -25, 30, 120,   0, 0, 0, 135, 120, 40 }, //classic
	                                        {  0, 0,  0, -36, 60, -105, -28,  23,120,   0, 0, 0, 135, 120, 40 }, //van  
	                                        {  0, 0,  0, -30, 32, -100, -25, 23, 120,   0, 0, 0, 130, 115, 40 }, //police
	                                        {  0, 0,  0, -36, 60, -280, -28, 23, 120,   0, 0, 0, 480, 470, 60 }  //truck  

                                              };

    static{
          // scale all handling values down to 80%
          for (int i = 0; i < carHandling.length; i++) {
            for (int _k = 0; _k < carHandling[i].length; _k++) {
               // Integer division truncates toward zero: 39 becomes 3120 / 100 = 31, and -28
               // becomes -2240 / 100 = -22.
               carHandling[i][_k] =carHandling[i][_k]*80/100;
            }
	   }
    }

    /**
     * Uses an exact, case-sensitive match against carNames and returns -1 when the name is not
     * found.
     */
    public static final int indexOfCar(String carName){
                   int idx = -1;
                   for (int i = 0; i < carNames.length; i++) {
			if ( carName.compareTo( carNames[i] )== 0 )
                           {   idx =i; break;}
	           }
                   return idx;
    }

    /**
     * Returns the shared, already scaled row itself, so a caller's changes alter the table;
     * returns null for an unknown name.
     */
    public static final int[] statsForCar( String carName ) {
		int idx = 0;
		if ( (idx = indexOfCar( carName )) < 0 ) return null;
		return carHandling[ idx ];
    }

    /* Data */
    private RenderContext scene;
    /**
     * One sprite per selectable car, built from the first carCount entries of each table.
     */
    private CarSprite[] cars;
    public int selected;
    public int carCount;
    /**
     * The angle passed to rotateY in render; while autoRotate is set, it drops by 60 on each
     * frame.
     */
    private int rotation; //current car rotation
    private boolean autoRotate;
    /**
     * Must hold at least carCount entries, since selectUnlocked and isUnlocked index it directly.
     */
    public boolean[] unlocked;
    Matrix carTransform;
    Matrix cameraTransform;
    Matrix worldTransform;
    private String[] partNames = {
                          "Front Wheels", "Front Lights", "Break Lights", "Collision Size"
                       };
    
    public MenuData( boolean unlockedFlags[] /*flags: car locked/unlocked*/ ) {
        MainCanvas.viewportInset = 0;
        /* initializam */
        carTransform = new Matrix();
        cameraTransform = new Matrix();
        worldTransform = new Matrix();
        
        unlocked = unlockedFlags;
        // Only the first five cars can be selected; the traffic entries are never built here.
        carCount = 5; //car count
        scene = new RenderContext();
        scene.camera.setPerspective( 32, 30000, 682 );
        // Can run before the sprites exist because it reads only unlocked.
        selectUnlocked();
        rotation = 90;
        autoRotate = true;
        cars = new CarSprite[carCount];
        for ( int i = 0; i < carCount; i++ ) {
            cars[i] = new CarSprite( carNames[i], "no driver", carHandling[i], i < 5, carStats[i] );
        }
        CarSprite.initSprites();
    }

    /**
     * Picks the first unlocked car; if no car is unlocked, selected stays as it was, which is 0 on
     * the first call.
     */
    public final void selectUnlocked() {
        for ( int i = 0; i < carCount; i++ ) {
            if ( unlocked[i] ) {
                selected = i;
                return;
            }
        }
    }

    public final boolean isUnlocked( int idx ) {
        if ( idx >= 0 && idx < carCount ) {
            return unlocked[idx];
        }
        return false;
    }

    /**
     * Wraps at both ends: going right from 4 gives (4 + 1 + 5) % 5 = 0, and going left from 0
     * gives 4. Unlock flags are not checked here, and a change resets the angle to 1024.
     */
    public final void cycleSelection( boolean right ) {
        int dir = right ? 1 : -1;
        int idx = (selected + dir + carCount) % carCount;
        if ( idx != selected ) {
            rotation = 1024;
            selected = idx;
        
        }
    }

    public final String getCarLabel() {
        // Car n uses text entry 20 + n under key 0.
        return Texts.get( 0, 20 + selected );
    }

    /**
     * Java's % keeps the sign of the left side, so the angle can go negative: turning left from 30
     * gives -30, and turning right from 4090 gives 4150 % 4096 = 54.
     */
    public final void adjustRotation( boolean right ) {
        
        if ( right )
            rotation = (rotation + 60) % 4096;
        else
            rotation = (rotation - 60) % 4096;
    }

    public final void render( Graphics g ) {
        try{
        // Saved so the camera's matrix can be put back after this frame's draw.
        worldTransform.copyFrom( scene.camera.sourceMatrix );
        cameraTransform.setIdentity();
        cameraTransform.rotateX( 2035 );           
       
        carTransform.setIdentity();
        if ( autoRotate ) adjustRotation( false );
           
        // A one-shot flag, cleared after fontTitle so that call happens for a single frame.
        if (MainCanvas.resumeToMenu)
        {
           MainCanvas.fontTitle(1,-1);
           MainCanvas.resumeToMenu=false;
        }
         
   
        //calcul pozitie si rotatie
        carTransform.rotateY( rotation );
        // The car's matrix must take cameraTransform's tilt before cameraTransform is reset and
        // reused for the camera below.
        carTransform.multiplyBy( cameraTransform );
        carTransform.x =0;
        carTransform.y = 40;
        // The position is set after the rotations, so the car stays at (0, 40, 240) whatever its
        // angle.
        carTransform.z = 240;

        cameraTransform.setIdentity();
        cameraTransform.rotateX( 165 );
        // The camera tilt is applied on top of the current source matrix, which is then shifted by
        // 30 on y and 10 on z.
        cameraTransform.multiplyBy( scene.camera.sourceMatrix );
        scene.camera.setSourceMatrix( cameraTransform );
        
        scene.camera.sourceMatrix.y +=30;
        scene.camera.sourceMatrix.z +=10;
        
        scene.begin( g );
        try {
           
            cars[selected].draw( scene, carTransform, 0, 0 );
            scene.end();
        
        // Restores the matrix saved at the top, so the camera change lasts for this draw only.
        scene.camera.setSourceMatrix(worldTransform);
        } catch ( Exception ex ) { System.out.println( "EEE " + ex ); }
        }catch(Exception e){}
        }

    /**
     * Disposes the context and releases every sprite; render uses these, so it must not run
     * afterwards.
     */
    public final void release() {

        if(scene!=null){scene.dispose();}
        scene = null;
       

        for ( int i = 0; i < cars.length; i++ ) {
            cars[i].release();
        }
        cars = null;
        unlocked = null;
       
        carTransform = null;cameraTransform = null;worldTransform = null;
        
        for ( int i = 0; i < partNames.length; i++ ) partNames[i] = null;
        partNames = null;

        System.gc();
    }
}
