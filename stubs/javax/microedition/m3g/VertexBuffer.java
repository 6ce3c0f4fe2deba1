/*
 * Stand-in for JSR 184 (M3G), which no registry serves: only the members this game calls.
 * Graphics3D draws nothing; see the README.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    VertexArray positions;
    VertexArray normals;
    VertexArray colors;
    VertexArray[] texCoords = new VertexArray[2];
    float positionScale = 1.0f;
    float[] positionBias = new float[3];
    int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = bias == null ? new float[3] : (float[]) bias.clone();
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        // The scale and bias arguments are dropped in this stub, unlike M3G, which keeps them to
        // transform the texture coordinates.
        this.texCoords[index] = texCoords;
    }

    public void setDefaultColor(int argb) {
        this.defaultColor = argb;
    }

    Object3D[] references() {
        return new Object3D[] { positions, normals, colors, texCoords[0], texCoords[1] };
    }
}
