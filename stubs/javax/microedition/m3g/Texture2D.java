/*
 * Stand-in for JSR 184 (M3G), which no registry serves: only the members this game calls.
 * Graphics3D draws nothing; see the README.
 */
package javax.microedition.m3g;

public class Texture2D extends Object3D {
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;

    Image2D image;
    int wrapS = WRAP_REPEAT;
    int wrapT = WRAP_REPEAT;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException("image");
        }
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    /**
     * Any mode is stored here; M3G throws IllegalArgumentException unless WRAP_CLAMP or
     * WRAP_REPEAT.
     */
    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    Object3D[] references() {
        return new Object3D[] { image };
    }
}
