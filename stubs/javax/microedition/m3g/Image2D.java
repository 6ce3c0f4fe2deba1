/*
 * Stand-in for JSR 184 (M3G), which no registry serves: only the members this game calls.
 * Graphics3D draws nothing; see the README.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    int format;
    int width;
    int height;

    /** image is an lcdui Image, as on the phone. */
    public Image2D(int format, Object image) {
        // Keeps only the size; M3G copies the pixels too.
        javax.microedition.lcdui.Image source = (javax.microedition.lcdui.Image) image;
        this.format = format;
        this.width = source.getWidth();
        this.height = source.getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
