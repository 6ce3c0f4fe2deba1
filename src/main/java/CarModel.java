/*
 * Loads a car body or wheel from an M3G file and rebuilds it as a single unlit Mesh. A model is
 * chosen by its position in modelPaths. The matching partIndices row gives the user IDs of the
 * vertex buffer and of each triangle strip and appearance pair. load strips normals, colours, fog
 * and material, so the mesh shows either a texture or plain white. draw renders the stored mesh
 * through a RenderContext; if loading failed, mesh stays null and draw prints a message and
 * returns.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;

public final class CarModel {
 
    /**
     * Nine bodies followed by nine wheels in the same order, so the body at index n has its wheel
     * at n + 9.
     */
    public final static String[] modelPaths = {

        "/Cars/classic.m3g",
        "/Cars/exige.m3g",          
        "/Cars/fordgt.m3g",                   
        "/Cars/rgt.m3g",           
        "/Cars/saleen.m3g",
        "/Cars/skyline.m3g",
        "/Cars/truck.m3g", 
        "/Cars/van.m3g", 
        "/Cars/police.m3g",
        "/Cars/classic_wheel.m3g",   
        "/Cars/exige_wheel.m3g",
        "/Cars/fordgt_wheel.m3g",             
        "/Cars/rgt_wheel.m3g",       
        "/Cars/saleen_wheel.m3g",
        "/Cars/skyline_wheel.m3g",
        "/Cars/truck_wheel.m3g",
        "/Cars/van_wheel.m3g",              
        "/Cars/police_wheel.m3g",        
    };
      
    /**
     * One row per modelPaths entry: the vertex buffer's user ID first, then a triangle strip ID
     * and an appearance ID for each part. Every row here has three values, so (3 - 1) / 2 gives
     * one part per mesh.
     */
    public final static int[][] partIndices = {
            {8,9,4},
            {10,11,6},                 
            {9,10,5},            
            {8,9,4},           
            {8,9,4},                      
            {8,9,4},
            {8,9,4},                               
            {8,9,4},         
            {8,9,4},           
            {8,9,4},
            {8,9,4},         
            {8,9,4},             
            {8,9,4},            
            {8,9,4},
            {8,9,4},              
            {8,9,4},              
            {8,9,4},
            {8,9,4}
    };
  
    /**
     * Null until load succeeds.
     */
    public Mesh mesh;

    public CarModel(String pathName){
        // No textures are passed, so every part is drawn without a texture.
        load(indexOfPath(pathName),null); 
    }

    /**
     * Uses an exact, case-sensitive match and returns the first matching index, or -1 after
     * printing the path.
     */
    static final int indexOfPath(String pathName)
     {
        int idx=-1;
        for (int i = 0;i<modelPaths.length;i++)
          if (pathName.compareTo(modelPaths[i])==0)
          {
             idx=i;
             break;
          }
         if (idx== -1)
            System.out.println("nu a fost gasita aceasta cale in resurse"+pathName);
           
       return idx;
       }

    /**
     * Searches each root's subtree by user ID and stops at the first hit; prints a message and
     * returns null when no root has the ID.
     */
    static final Object3D findComponent(Object3D[] parents, int fileId) {

		Object3D result = null;
		for ( int i = 0; i < parents.length; i++ ) {
			if ( (result = parents[i].find( fileId )) != null ) break;
		}
		if ( result == null ) System.out.println( " - component " + fileId + " is null." );
		return result;
	}
  
       public final void load( int modelidx, Texture2D[] textures ) {
            Object3D[] objects = null;
            VertexBuffer original = null;
            Appearance[] orig_apps = new Appearance[ (partIndices[ modelidx ].length - 1)/2 ];
            TriangleStripArray[] orig_tris = new TriangleStripArray[ orig_apps.length ];
            mesh = null;
            int i = 0;

             try {
               objects = Loader.load( modelPaths[modelidx] );
               original = ( VertexBuffer ) findComponent(objects, partIndices[modelidx][0] );
               // Dropping normals and per-vertex colours leaves the opaque white default colour on
               // every vertex, so the model is not lit.
               original.setNormals( null );
               original.setColors( null );
               original.setDefaultColor( 0xFFFFFFFF );

               for ( i = 0; i < orig_tris.length; i++ ) {
                 orig_tris[i] = ( TriangleStripArray ) findComponent(objects, partIndices[modelidx][ 1 + 2*i ] );
                 orig_apps[i] = ( Appearance ) findComponent(objects, partIndices[modelidx][ 2 + 2*i ] );
                 // With fog and material removed and REPLACE blending, each part is drawn opaque
                 // and unlit; back faces are culled.
                 orig_apps[i].setFog(null);
                 orig_apps[i].setMaterial( null );
                 orig_apps[i].getCompositingMode().setBlending( CompositingMode.REPLACE );
                 orig_apps[i].getPolygonMode().setCulling( PolygonMode.CULL_BACK );
               // Texture i goes to part i. Parts past the end of the array, or every part when
               // textures is null, get no texture.
               if (textures != null) {
                  if ( i < textures.length )
                    orig_apps[i].setTexture( 0, textures[i] );
                  else
                    orig_apps[i].setTexture( 0, null );
                }else {
                     //monocrom
                    orig_apps[i].setTexture( 0, null );
                    }
                 
		}
                  // If any component lookup returned null, a call above throws, the catch prints
                  // the model index, and mesh stays null.
                  mesh = new Mesh( original, orig_tris, orig_apps );
                  System.gc();
                }catch ( Exception ex ) {    
                     System.out.println( "EROARE la incarcarea modelului"+modelidx );    
                 }
             }
    
    /**
     * Puts t on texture unit 0 of one part; a null mesh or a part index with no appearance is
     * caught and only printed.
     */
    public final void setTexture2( int partIdx, Texture2D t ) {
		try {mesh.getAppearance( partIdx ).setTexture( 0, t );}
                  catch ( Exception ex ){    System.out.println( "EROARE la setarea texturii corespunzatoare" );}
	}

    /**
     * Sets the viewport to x, y and prepares the context before rendering with the camera's
     * transform; any failure is printed and the frame's draw is skipped.
     */
    public final void draw(RenderContext scene, int x, int y) {
            if(mesh == null){
               System.out.println("mehsul este null sau target graphics");
               return;
             }
            try{
                scene.setViewport(x, y);
                scene.prepare();
                scene.graphics.render(mesh,scene.camera.cameraTransform);
            }
            catch ( Exception ex ) { System.out.println( " -------------  Draw Mesh  ------------- "+ex); }
   
    } 
}
