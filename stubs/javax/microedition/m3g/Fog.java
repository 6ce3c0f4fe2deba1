/*
 * Stand-in for JSR 184 (M3G), which no registry serves: only the members this game calls.
 * Graphics3D draws nothing; see the README.
 */
package javax.microedition.m3g;

public class Fog extends Object3D {
    public static final int EXPONENTIAL = 80;
    public static final int LINEAR = 81;

    int color;
    int mode = EXPONENTIAL;
    float near;
    float far = 1.0f;

    public void setColor(int rgb) {
        this.color = rgb & 0xFFFFFF;
    }

    /**
     * Accepts any mode; M3G rejects others.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLinear(float near, float far) {
        this.near = near;
        this.far = far;
    }
}
