/*
 * Stand-in for JSR 184 (M3G), which no registry serves: only the members this game calls.
 * Graphics3D draws nothing; see the README.
 */
package javax.microedition.m3g;

public class Camera extends Object3D {
    float fovy;
    float aspectRatio;
    float near;
    float far;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0) {
            throw new IllegalArgumentException("perspective");
        }
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
