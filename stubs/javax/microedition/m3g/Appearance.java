/*
 * Stand-in for JSR 184 (M3G), which no registry serves: only the members this game calls.
 * Graphics3D draws nothing; see the README.
 */
package javax.microedition.m3g;

/**
 * Holds two texture units, whereas M3G allows as many as the device reports in numTextureUnits.
 */
public class Appearance extends Object3D {
    CompositingMode compositingMode;
    PolygonMode polygonMode;
    Fog fog;
    Material material;
    Texture2D[] textures = new Texture2D[2];

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setFog(Fog fog) {
        this.fog = fog;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setTexture(int index, Texture2D texture) {
        this.textures[index] = texture;
    }

    Object3D[] references() {
        return new Object3D[] { compositingMode, polygonMode, fog, material, textures[0], textures[1] };
    }
}
