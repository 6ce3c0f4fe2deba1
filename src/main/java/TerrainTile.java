/*
 * Holds one terrain tile's decoded triangle data and turns it into an M3G Mesh translated to the
 * tile's origin. The static appearance is shared by every tile's mesh, so setupAppearance must run
 * before any buildMesh call; TerrainManager calls it once per load. buildMesh consumes positions
 * and texCoords, rescaling the texture coordinates in place and then dropping both arrays. render
 * combines the camera transform with the tile's local translation each frame.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class TerrainTile 
{
    /**
     * Origin in file units; buildMesh multiplies it by 4 for the local translation.
     */
    public short     originX;
    public short     originY;
    public short     originZ;
    public short     sortKey;    
    /**
     * Number of triangles: each one has three corners, 9 position shorts and 6 texture shorts.
     */
    public short     vertexCount;
    public short[]   texCoords;    
    public short[]   positions;   
    /**
     * Added to every u before scaling in buildMesh and shared by all tiles; vOffset does the same
     * for v.
     */
    public static int uOffset = 128;
    public static int vOffset = 0;
    public Transform  localTransform;
    /**
     * Scratch transform rewritten on every render, so no transform is allocated per frame.
     */
    public Transform  worldTransform = new Transform();
    public Mesh       mesh = null;
    public float      uScale;
    public float      vScale;    
    public int        width;
    public int        height;   
    /**
     * Shared by every tile's mesh, so setupAppearance changes all tiles at once.
     */
    public static Appearance appearance = new Appearance();    
        
    //--------------------------------------------------------------------------
    public final static void setupAppearance(Texture2D texture) {       
        CompositingMode   compositingMode = new CompositingMode();
        PolygonMode       polygonMode     = new PolygonMode();
        Fog               fog             = new Fog();
        
        // Alpha blending lets transparent texels show what is behind the terrain.
        compositingMode.setBlending( CompositingMode.ALPHA );                  
        polygonMode.setPerspectiveCorrectionEnable( true );
        // Both faces are drawn because culling is off.
        polygonMode.setCulling( PolygonMode.CULL_NONE );        
        polygonMode.setTwoSidedLightingEnable( false ); 
         
        fog.setColor(0xff0000);
        fog.setMode(Fog.LINEAR);         
        fog.setLinear(2000.0f, 20000.0f);
         
        appearance.setCompositingMode( compositingMode ); 
        appearance.setPolygonMode( polygonMode );              
        appearance.setMaterial( null );
        appearance.setFog(null);
        
        // Repeat wrapping makes coordinates past the texture edge tile the image.
        texture.setWrapping( Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT );
        appearance.setTexture(0, texture);         
    } 	

    //--------------------------------------------------------------------------
    public final void buildMesh(int width, int height) {
        try{
            VertexBuffer       vertexBuffer = new VertexBuffer();
            TriangleStripArray stripArray   = null;
            VertexArray        vertices     = null;
            VertexArray        texCoordArray = null;
	    // One index per triangle corner, running in order from 0 to 3*vertexCount-1.
	    int[]              indices      = new int[vertexCount*3];
            int[]              strips       = new int[vertexCount];
            float[]            cBias        = new float[3];

            setAspect(width, height);            
            
            for (int i=0; i<cBias.length; i++){
                cBias[i] = 0.0f;
            }
            
            for (int i=0; i<indices.length; i++) {
                indices[i] = i;
            }   
            // Every strip has length 3, so the strip array acts as a list of separate triangles.
            for (int i=0; i<strips.length; i++) {
                strips[i] = 3;
            }           
            stripArray = new TriangleStripArray( indices, strips );            
                    
            // Per corner, positions have 3 components of 2 bytes each and texture coordinates have
            // 2.
            vertices  = new VertexArray( vertexCount*3, 3, 2 );
            texCoordArray = new VertexArray( vertexCount*3, 2, 2 );  
            vertices.set( 0, vertexCount*3, positions ); 
            
            // Rewrites texCoords in place: with uOffset 128 and scale 1, u = 10 becomes 138, which
            // the 1/256 scale below turns into about 0.539.
            for (int i=0; i < texCoords.length; i+=2){
                texCoords[i] = (short)((texCoords[i] + uOffset)*uScale);
                texCoords[i+1] = (short)((texCoords[i+1] + vOffset)*vScale);            
            }
            texCoordArray.set( 0, vertexCount*3, texCoords );   

            // Positions are scaled by 1.01 with zero bias.
            vertexBuffer.setPositions( vertices,     1.01f /*scaleFactor*/, cBias );
            
            // Divides by the larger dimension, so with 256 by 256 a coordinate of 256 maps to 1.0,
            // one texture repeat.
            float scaleUV = (height > width) ? (1.0f/height) : (1.0f/width);           
            vertexBuffer.setTexCoords( 0, texCoordArray, scaleUV, cBias );
            vertexBuffer.setColors( null );
            vertexBuffer.setNormals(null);


            mesh = null;
            mesh = new Mesh( vertexBuffer, 
                             stripArray, 
                             appearance );  
            
            System.gc();     
                
            localTransform = null;            
            localTransform = new Transform();                
            localTransform.setIdentity();                
            // Translates by 4 times the origin to match the 4x scale applied to vertex data in
            // TerrainManager.
            localTransform.postTranslate(4.0f*originX, 4.0f*originY, 4.0f*originZ);     
            
            // The source arrays are dropped once uploaded, so the mesh cannot be rebuilt from this
            // tile.
            texCoords=null;
            positions=null;   
            System.gc();
        }
        catch (Exception e){
            System.out.println("eroare la creearea obiectelor bknd " + e);
        }
    }   

    //--------------------------------------------------------------------------
    public final void render(RenderContext context) 
    {
        try{
            context.prepare();

            // Camera transform times the local one, so the tile's translation is applied to
            // vertices first; a tile without a mesh fails here and only prints the exception.
            worldTransform.set( context.camera.cameraTransform );        
            worldTransform.postMultiply( localTransform ); 
                        
            context.graphics.render( mesh, 
                                       worldTransform                                       
                                       );
        }
        catch (Exception e){
            System.out.println("exxxceptie la randarea bknd-ului"+e);
        }
    }

    //--------------------------------------------------------------------------
    public final void setAspect(int width, int height) {
        this.width  = width;
        this.height = height;
        uScale=1.0f;
        vScale=1.0f;       
        
        // The smaller side's scale becomes the ratio of the sides; 512 by 256 gives vScale 2.0 and
        // uScale 1.0.
        if ( this.width > this.height ) {
            vScale=(float)( this.width )/(float)( this.height );
        } else {
            uScale=(float)( this.height )/(float)( this.width );
        }  
    }    
	
    /**
     * Drops arrays, transform and mesh; a later render fails inside its try block.
     */
    public final void release()
    {
        texCoords=null;
        positions=null;        
        localTransform=null;
        mesh=null; 
        System.gc();
    }     
}
