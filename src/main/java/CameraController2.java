/*
 * Keeps an M3G Camera and a camera Transform in step with a fixed-point Matrix. setSourceMatrix
 * copies a matrix in and marks it dirty, and update converts it to floats and loads
 * cameraTransform only while dirty, so callers set the matrix first and call update before reading
 * cameraTransform. setPerspective sets the projection from integer angle units and a
 * screen-derived aspect ratio. viewTransform is built once as a 180-degree turn about X, which
 * negates Y and Z.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraController2 {
	public Camera camera;
	public Transform cameraTransform;
	public Transform viewTransform;
	private float[] matrixData;
	private int[] rawMatrix;
	/**
	 * Set by both constructors and by setSourceMatrix, and cleared only by update, so
	 * cameraTransform lags sourceMatrix until update runs.
	 */
	private boolean dirty;
	Matrix sourceMatrix;

	//constructor
	CameraController2() {
		this.camera = null;
		this.cameraTransform = null;
		this.viewTransform = null;
		this.matrixData = new float[16];
		this.rawMatrix = new int[12];
		this.dirty = true;
		this.camera = new Camera();

		this.viewTransform = new Transform();
		this.cameraTransform = new Transform();
		this.sourceMatrix = new Matrix();
		this.sourceMatrix.setIdentity();
		this.viewTransform.setIdentity();
		this.viewTransform.postRotate(180, 1, 0, 0);
	}

	CameraController2(
			final Matrix matrix,
			final int zNear,
			final int zFar,
			final int fov,
			final int aspect) {
		this.camera = null;
		this.cameraTransform = null;
		this.viewTransform = null;
		this.matrixData = new float[16];
		this.rawMatrix = new int[12];
		this.dirty = true;
		this.camera = new Camera();
		this.cameraTransform = new Transform();
		this.viewTransform = new Transform();
		this.sourceMatrix = new Matrix();
		this.sourceMatrix.setIdentity();
		this.viewTransform.postRotate(180.0f, 1.0f, 0.0f, 0.0f);
		// aspect is unused: setPerspective takes the ratio from the screen
		setSourceMatrix(matrix);
		setPerspective(zNear, zFar, fov);
	}

	public final void setSourceMatrix(final Matrix src) {
		this.dirty = true;
		sourceMatrix.copyFrom(src);
	}

	public final void setPerspective(final int zNear, final int zFar,
									 final int fov) {
		// The aspect ratio is 240 / (320 - 2 * viewportInset), which is 0.75 at viewportInset 0.
		// viewportInset must stay below 160 to keep the height positive. fov uses 4096 units per
		// full turn, so 1024 is 90 degrees.
		final float ratio = 240.0f / (320 - MainCanvas.viewportInset * 2);
		try {
			this.camera.setPerspective(fov * 360.0f / 4096.0f, ratio, zNear,
					zFar);
		} catch (final Exception ex) {
			System.out.println("eroare la crearea perspectivei pentru camera "
					+ ex);
		}
	}

	// Rebuilds the camera transform from the fixed-point matrix when it changed
	public final void update() {
		if (!this.dirty) {
			return;
		}
		// Rows 0 to 2 come from the 12 ints below; the fixed bottom row 0, 0, 0, 1 keeps the
		// transform affine.
		this.matrixData[12] = 0.0f;
		this.matrixData[13] = 0.0f;
		this.matrixData[14] = 0.0f;
		this.matrixData[15] = 1.0f;
		sourceMatrix.toIntArray(this.rawMatrix);
		int i = 0;
		while (i < 12) {
			// Indices 3, 7 and 11 are the translation column and are copied whole. The rest are
			// divided by 4096, so 4096 becomes 1.0 and 2048 becomes 0.5.
			if ((i + 1) % 4 == 0) {
				this.matrixData[i] = this.rawMatrix[i];
			} else {
				this.matrixData[i] = this.rawMatrix[i] / 4096.0f;
			}
			++i;
		}
		this.cameraTransform.set(this.matrixData);
		this.dirty = false;
	}

	/**
	 * Nulls every field, so a later update or setSourceMatrix throws NullPointerException.
	 */
	public final void release() {
		this.camera = null;
		this.cameraTransform = null;
		this.viewTransform = null;
		this.matrixData = null;
		this.rawMatrix = null;
		this.sourceMatrix = null;
		System.gc();
	}
}
