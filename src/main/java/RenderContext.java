import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

/**
 * The 3D target and camera that the car, sprite and terrain draws share.
 */
final class RenderContext {
	public CameraController2 camera;
	public Graphics3D graphics;

	RenderContext() {
		this.camera = new CameraController2();
		this.graphics = Graphics3D.getInstance();
	}

	public final void begin(final Graphics g) {
		// Each bindTarget must be paired with releaseTarget before the next bind.
		this.graphics.bindTarget(g);
	}

	public final void end() {
		this.graphics.releaseTarget();
	}

	/**
	 * The size is the one CameraController2.setPerspective takes for its aspect ratio.
	 */
	public final void setViewport(final int x, final int y) {
		// With viewportInset 20 the viewport is 240 x 280.
		this.graphics.setViewport(x, y, 240, 320 - MainCanvas.viewportInset * 2);
	}

	// Brings the camera transform up to date and hands the camera to the renderer
	public final void prepare() {
		this.camera.update();
		this.graphics.setCamera(this.camera.camera, this.camera.viewTransform);
	}

	public final void dispose() {
		// A second call finds camera null and does nothing.
		if (this.camera != null) {
			this.camera.release();
		}
		this.camera = null;
	}
}
