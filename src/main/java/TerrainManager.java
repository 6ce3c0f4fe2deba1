/*
 * Loads one track's terrain from a resource file into TerrainTile objects, builds M3G meshes for
 * tiles with a negative sortKey, and draws those within a per-track radius of the camera. The
 * constructor runs loadResources, loadTiles and buildBuckets in that order: the texture must be
 * set before loadTiles hands it to TerrainTile.setupAppearance, and the sort in buildBuckets puts
 * negative-key tiles first, which renderVisible relies on by walking only the first
 * negativeTileCount entries. drawBackground separately paints a horizontally wrapping background
 * strip with a fill below it, and release drops every reference.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Texture2D;

final class TerrainManager 
{
    /**
     * Selects the radiusLimits row used by renderVisible.
     */
    private int trackIndex;
    /**
     * Number of buckets; buildBuckets reduces each sortKey modulo this value.
     */
    private int bucketCount;
    private int tileCount;
    /**
     * Number of tiles whose sortKey % bucketCount is negative; renderVisible draws only tiles[0]
     * to tiles[negativeTileCount-1].
     */
    private int negativeTileCount;    
    public TerrainTile[] tiles;  
    private Texture2D texture = null;   
    /**
     * Per bucket: [0] first tile index or -1 if none, [1] number of tiles, [2] summed vertexCount
     * of those tiles.
     */
    private short[][] buckets;
    private Image backgroundImage;
    /**
     * Fill color for the area below the background strip in drawBackground.
     */
    private int color;    
    /**
     * Rows are chosen by trackIndex and columns by tile position after sorting; values are squared
     * before comparing with squared distance.
     */
    public static final int[/*index*/][/*tileIndex*/] radiusLimits=
    {
       {10000},
       {5000,10000,2000,10000},   
       {10000}   
    };
    
    //--------------------------------------------------------------------------    
    public TerrainManager(int bucketNumber) {             
      // Each step depends on the one before, and an exception escaping any step skips the
      // remaining ones and is ignored.
      try{
        this.bucketCount = bucketNumber;
        loadResources();
        loadTiles();
        buildBuckets();         
      }
      catch(Exception e){
      }
    }

    //--------------------------------------------------------------------------
    private void loadTiles() {  
       // trackNumber is treated as one-based, so this becomes a row of radiusLimits.
       trackIndex=DataUtil.trackNumber - 1;
       // Resource path of the terrain data comes from string entry 2.
       String   strFileName=DataUtil.getString((byte) 2);
       // Scratch buffer sized for the largest fixed record, the 20-byte tile header.
       byte[]  aux=new byte[20];
       short   n;
       // Holds one tile's vertex table as x,y,z triples; 24*32 = 768 shorts fits 256 entries, the
       // most a one-byte unsigned index can address.
       short[] tableVF=new short[24*32];
       int     aux1=0;
       int     aux2=aux1;
       int     aux3=aux1;
       try{
            InputStream is=strFileName.getClass().getResourceAsStream(strFileName);

            // The file begins with a 4-byte header whose first short is the tile count.
            is.read(aux, 0/*offset*/, 4);
            tileCount = DataUtil.readShort(aux, 0/*offset*/, (byte) 1);  
            tiles=null;
            tiles = new TerrainTile[ tileCount ];
            TerrainTile.setupAppearance(texture);                   
            for(int i = 0; i < tileCount; i++) {             
                 // Advances a progress value from tileProgressStart toward tileProgressEnd in
                 // proportion to the tiles loaded.
                 GloftAU3D.getGameScreen().paintProgress(MainCanvas.tileProgressStart + (MainCanvas.tileProgressEnd - MainCanvas.tileProgressStart)*i/tileCount);
                 // Tile header layout: bytes 0-1 table entry count n, 2-3 vertexCount, 4-9 origin
                 // x/y/z, 16-17 sortKey; bytes 10-15 and 18-19 are skipped.
                 is.read(aux,0/*offset*/,20);
                 tiles[ i ] = null;
                 tiles[ i ] = new TerrainTile();
                 aux1=0;
		 n = DataUtil.readShort(aux, aux1, (byte) 1);
                 aux1+=2;
                 tiles[i].vertexCount = DataUtil.readShort( aux, aux1, (byte) 1 );
                 aux1+=2;
                 tiles[i].originX = DataUtil.readShort( aux, aux1, (byte) 1 );
                 aux1+=2;
                 tiles[i].originY = DataUtil.readShort( aux, aux1, (byte) 1 );
                 aux1+=2;
                 tiles[i].originZ = DataUtil.readShort( aux, aux1, (byte) 1 );
                 aux1+=8;
                 tiles[i].sortKey = DataUtil.readShort( aux, aux1, (byte) 1 );
                
                 // The header is followed by n table entries of three shorts each, read two bytes
                 // at a time.
                 aux1=n*3;
                 for(int j=0;j<aux1;j++){ 
                     is.read(aux,0/*offset*/,2);
                     tableVF[j] = DataUtil.readShort( aux, 0, (byte) 1 ); 
                 }
                 
                 // Each of the vertexCount records describes a triangle: three corners of three
                 // coordinates (9 position shorts) and three u,v pairs (6 texture shorts).
                 short nrVertexes=tiles[i].vertexCount;
                 tiles[i].texCoords=null;
                 tiles[i].positions=null;
                 tiles[i].texCoords=new short[nrVertexes*6];
                  tiles[i].positions=new short[nrVertexes*9];
                  
                  for(int j=0;j<nrVertexes;j++){ 
                      // Record layout: bytes 0-2 are table indices of the three corners, byte 3
                      // picks a texture cell, bytes 4-9 are the three u,v pairs.
                      is.read(aux,0/*offset*/,10);
                      for(int k=0;k<3;k++){
                          aux2=aux[k];
                          // Java bytes are signed, so adding 256 maps, for example, -1 to index
                          // 255.
                          aux2=(aux2<0)? (aux2+256):aux2;
                          // Coordinates are multiplied by 4, matching the 4x origin translate in
                          // buildMesh and the >>2 on the camera position in renderVisible.
                          tiles[i].positions[j*9+k*3+0]=(short)(tableVF[aux2*3+0]*4);
                          tiles[i].positions[j*9+k*3+1]=(short)(tableVF[aux2*3+1]*4);
                          tiles[i].positions[j*9+k*3+2]=(short)(tableVF[aux2*3+2]*4);
                      }
                          
                      aux3=aux[3];
                      for(int k1=0;k1<6;k1++){
                         // Each raw texture byte is halved and capped at 31 within its cell.
                         aux2=(aux[4+k1]>>1);
                         aux2=(aux2>31)?31:aux2;
                         // Byte 3 selects a cell in a four-wide grid of 32-unit cells: u adds
                         // (aux3%4)*32 and v adds (aux3/4)*32, so aux3 = 6 gives u offset 64 and v
                         // offset 32.
                         aux2=(k1%2==0)?(aux2+((aux3%4)<<5)):(aux2+((aux3/4)<<5));
                         tiles[i].texCoords[j*6+k1]=(short)( aux2 );
                      }    
                   }
                 // Only negative-key tiles get a mesh; the others keep their raw arrays and are
                 // never drawn by renderVisible.
                 if(tiles[i].sortKey<0){
                     // With 256 by 256, setAspect leaves both scales at 1 and texture coordinates
                     // are divided by 256.
                     tiles[i].buildMesh(256, 256);
                 }
            }
             is.close();
       }
       catch(Exception e){}    
       // Requests collection of the header and table buffers that were only needed while reading.
       System.gc();
    }

    //------------------------------------------------------------------------- 
    private void buildBuckets(){
        int n=0;
        int sortKey=0;
        int idxstart=0;

       // Exchange sort, ascending by sortKey and quadratic in tileCount; afterwards negative keys
       // lead the array.
       for( int i=0; i< (tileCount); i++ ){
            for( int j=i+1; j< tileCount; j++ ){  
                  if( tiles[i].sortKey > tiles[j].sortKey ){
                        TerrainTile tile2Swap = tiles[i];
                        tiles[i] = tiles[j];
                        tiles[j] = tile2Swap;
                      }
            }} 
        
        buckets=null;    
        buckets=new short[bucketCount][3];
        
        //init statitic array ... first, we need to count the tiles per bckt
          int idx=idxstart;    
          // -1 means no tile has been recorded for that bucket yet.
          for(int i=0;i<bucketCount;i++){
              buckets[i][0]=-1;
          }
          
          negativeTileCount=0;
          for(int i=0; i<tileCount; i++){
            // Java % keeps the sign of sortKey, so negative keys give a negative remainder and are
            // only counted, not put in a bucket.
            sortKey=(tiles[i].sortKey%bucketCount);
            if(sortKey<0){
                negativeTileCount++;
                continue;
            }
            
            // A key k below 9 covers buckets 0 to k and is counted in idx for the wrap-around
            // pass; a larger key covers the ten buckets k-9 to k, so key 12 fills buckets 3 to 12.
            if(sortKey<9){
               n=0;               
               idx++;
            }else{
               n=sortKey-9;
            }
            
            while(n<=sortKey){
               if(buckets[n][0]<0){//first index to this tile
                   buckets[n][0]=(short)(i);
               }         
               buckets[n][1]++;
               buckets[n][2]+=tiles[i].vertexCount;
               n++;             
            }
          } 

          // The second pass treats tiles[negativeTileCount] to tiles[idx-1] as the low-key tiles,
          // which follow the negative ones after sorting.
          idx+=negativeTileCount;

          for(int i=negativeTileCount;i<idx;i++){
               sortKey=tiles[i].sortKey;
               // A low key k also covers the last 9-k buckets, from bucketCount-9+k to
               // bucketCount-1; with bucketCount 40 and k 3 that is buckets 34 to 39, giving ten
               // buckets in all with 0 to 3.
               n=sortKey-9+bucketCount;
               
               while( n<bucketCount ){                  
                   if(buckets[n][0]<0){//first index to this tile
                       buckets[n][0]=(short)( i );
                   }         
                   buckets[n][1]++;
                   buckets[n][2]+=tiles[i].vertexCount;
                   n++;                          
               }
          }          
    }
    
    //--------------------------------------------------------------------------
    private void loadResources() {
       try{
        try {
          // The texture is shared from RaceView rather than loaded here.
          texture=RaceView.terrainTexture;
        } catch (Exception e){
          System.out.println("eroare loadTexture() " + e);
        }            
        
        backgroundImage=null;
        // Background path is string entry 6; a failure leaves backgroundImage null and is ignored.
        backgroundImage = Image.createImage(DataUtil.getString((byte) 6));
       }
       catch(Exception ee){}
    }

    //--------------------------------------------------------------------------            
    public final void drawBackground(Graphics g,int height, int angle){
        angle %= 360; //simetry
         
        int HEIGHT = 180;

        int h, x, y, w;
	
        // The -20 and +20 cancel, so the strip's top sits at half the given height.
        y = -20/*aqpos*/ +height/2 + 20/*pozy*/;
        // The strip scrolls three times as fast as the angle and wraps every 120 degrees; angle 50
        // gives x 150 and w = 240*150/360 = 100 pixels.
        x = (3 * angle)%360;    
   
        w = 240 * x / 360;
        // Draws the first 240-w columns of the image shifted right by w.
        g.drawRegion(backgroundImage, 
                    0, 0, 
                    240 - w, 
                    backgroundImage.getHeight(),
                    Sprite.TRANS_NONE,
                    w, y, Graphics.TOP|Graphics.LEFT);  
        x = 0;
	
        // Draws the last w columns at the left edge, so the two pieces join into a seamless
        // 240-pixel-wide wrap.
        g.drawRegion(backgroundImage, 
                     240 - w, 0,
                     w, backgroundImage.getHeight(),
                     Sprite.TRANS_NONE,
                     x, y, Graphics.TOP|Graphics.LEFT);  
        // Fills from 180 pixels below the strip's top down to y 320, across 240 pixels.
        h = y + HEIGHT;

        g.setColor(color);
        g.fillRect(0, h, 240, 320 - h);         
     }   
     
    //--------------------------------------------------------------------------
    public final void renderVisible(RenderContext context,          
                                Camera camera,                
                                int renderDebugValue)
    { 
            int n=0;
            int x;
            int z;
             
            for(int i=0;i<negativeTileCount;i++){
                 // The camera position is shifted right by 2 to undo the 4x scale on tile data, so
                 // distances are compared in file units.
                 x=(camera.position.x>>2)-tiles[i].originX;
                 z=(camera.position.z>>2)-tiles[i].originZ;
                       
                 // Squared distance in the x-z plane only; height is ignored.
                 n=(x*x+z*z);
                 
                 // Row trackIndex and column i index radiusLimits, so the row needs at least
                 // negativeTileCount entries or indexing throws; a limit of 5000 draws tiles
                 // within 5000 units, compared as 25,000,000.
                 if(n <= radiusLimits[trackIndex][i]*radiusLimits[trackIndex][i]){
                     tiles[i].render( context );
                 }
                  
             }
    }

    /**
     * Releases each tile and drops all references; renderVisible must not be called afterwards.
     */
    public final void release()
    {
        if( tiles != null ) {
            for( int i = 0; i < tiles.length; i++ ) {
                if( tiles[ i ] != null ) {
                    tiles[ i ].release();
                }
            }
            tiles = null;
        }
        texture=null;
        buckets=null;
        backgroundImage=null;
        System.gc();
    }    
    
}
