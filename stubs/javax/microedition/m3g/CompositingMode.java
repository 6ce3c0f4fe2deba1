/*
 * Stand-in for JSR 184 (M3G), which no registry serves: only the members this game calls.
 * Graphics3D draws nothing; see the README.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    int blending = REPLACE;
    boolean depthTest = true;
    boolean depthWrite = true;

    public void setBlending(int mode) {
        if (mode < ALPHA || mode > REPLACE) {
            throw new IllegalArgumentException("blending " + mode);
        }
        this.blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        this.depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        this.depthWrite = enable;
    }
}
