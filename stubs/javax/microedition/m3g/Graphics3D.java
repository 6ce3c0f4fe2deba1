/*
 * Stand-in for JSR 184 (M3G), which no registry serves: only the members this game calls.
 * Graphics3D draws nothing; see the README.
 */
package javax.microedition.m3g;

/**
 * render checks for a bound target and a mesh but draws nothing, where M3G draws it.
 */
public class Graphics3D {
    private static Graphics3D instance;

    Object target;
    Camera camera;
    Transform cameraTransform;
    int viewportX;
    int viewportY;
    int viewportWidth;
    int viewportHeight;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /**
     * Any object binds here; M3G takes only Graphics or Image2D.
     */
    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException("target");
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        this.target = target;
    }

    public void releaseTarget() {
        this.target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("viewport " + width + " x " + height);
        }
        this.viewportX = x;
        this.viewportY = y;
        this.viewportWidth = width;
        this.viewportHeight = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        this.cameraTransform = transform;
    }

    /** Checks what the phone checks, then draws nothing. */
    public void render(Mesh mesh, Transform transform) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        if (mesh == null) {
            throw new NullPointerException("mesh");
        }
    }
}
