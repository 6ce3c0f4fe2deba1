/*
 * Loads one car's model and texture and draws it with mirrored pairs of headlight and brake-light
 * quads. The constructor loads the per-car assets. On the first car it also loads the shared light
 * texture and creates the static scratch matrices, and initSprites then builds the two shared
 * light Sprites from that texture. draw works through the camera's sourceMatrix: it stacks the
 * parent matrix and a shrink onto it for the model, drops the shrink for the lights, and at the
 * end restores the camera's own matrix.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

final class CarSprite {
	public int[] offsets = new int[4];
	public String carName;
	public String textureName;
	/**
	 * Bit 0x1 turns headlights on and bit 0x2 turns brake lights on. It starts at 0, so no lights
	 * are drawn until it is set.
	 */
	public byte flags;
	public static Sprite headlightSprite;
	public static Sprite brakeSprite;
	public CarModel model;
	public Image2D[] images;
	public Texture2D[] textures;
	public int[] position;
	public int[] headlightOffsets;
	public int[] brakeOffsets;
	public int[] orientation;
	/**
	 * These three are shared by every car and overwritten by each draw call.
	 */
	public static Matrix baseMatrix;
	public static Matrix workMatrix;
	public static Matrix restoreMatrix;
	/**
	 * With 4096 as 1.0, the scale that CameraController2.update uses, the diagonal of 3276 shrinks
	 * the model to about 0.8 of its size (3276 / 4096 = 0.7998).
	 */
	public static Matrix scaleMatrix = new Matrix(3276, 0, 0, 0, 0,
			3276, 0, 0, 0, 0, 3276, 0);
	public static Image2D lightImage;
	public static Texture2D lightTexture;
	private static boolean lightsLoaded = false;

	/**
	 * Needs lightTexture, which is loaded by the first constructor. Called before any car is
	 * built, it fails on a null texture. Both quads are 64x64 from 31x31 texel cells, brake at x 0
	 * and headlight at x 31. Blending is ALPHA_ADD, and depth writes are off so overlapping lights
	 * do not hide each other.
	 */
	public static final void initSprites() {
		CarSprite.headlightSprite = null;
		CarSprite.brakeSprite = null;
		System.gc();
		CarSprite.headlightSprite = new Sprite();
		CarSprite.headlightSprite.buildQuad(CarSprite.lightTexture, 31, 0, 31,
				31, 64, 64, CompositingMode.ALPHA_ADD, true, false);
		CarSprite.brakeSprite = new Sprite();
		CarSprite.brakeSprite.buildQuad(CarSprite.lightTexture, 0, 0, 31, 31,
				64, 64, CompositingMode.ALPHA_ADD, true, false);
	}

	//constructor
	public CarSprite(final String name, final String texName,
					 final int[] params, final boolean mirror,
					 final int[] offsets) {
		// Any exception in the body, such as a params or offsets array that is too short or a
		// failed model load, is swallowed by the outer catch and leaves the object partly built.
		try {
			this.offsets[0] = offsets[0];
			this.offsets[1] = offsets[1];
			this.offsets[2] = offsets[2];
			this.offsets[3] = offsets[3];
			this.carName = name;
			this.textureName = texName;
			this.flags = 0;
			this.position = new int[3];
			this.orientation = new int[3];
			this.headlightOffsets = new int[6];
			this.brakeOffsets = new int[6];
			// params must hold at least 15 ints: 0 to 2 position, 3 to 5 headlight, 6 to 8 brake
			// light, 12 to 14 orientation. Each light point is stored twice.
			int i = 0;
			while (i < 3) {
				this.position[i] = params[i];
				this.orientation[i] = params[12 + i];
				this.headlightOffsets[i] = params[3 + i];
				this.headlightOffsets[i + 3] = params[3 + i];
				this.brakeOffsets[i] = params[6 + i];
				this.brakeOffsets[i + 3] = params[6 + i];
				++i;
			}
			// Negating the second copy's X makes a mirrored pair, so headlight params 20, 5, -40
			// give headlightOffsets 20, 5, -40, -20, 5, -40.
			this.headlightOffsets[3] = -this.headlightOffsets[3];
			this.brakeOffsets[3] = -this.brakeOffsets[3];
			this.model = new CarModel("/Cars/" + carName + ".m3g");
			this.textures = new Texture2D[2];
			this.images = new Image2D[2];

			try {
				this.images[0] = null;
				this.images[0] = new Image2D(Image2D.RGBA, Image.createImage("/Cars/"
						+ carName + ".png"));
				this.textures[0] = new Texture2D(this.images[0]);
				this.images[0] = null;
			}
			catch (final Exception ex) {
				System.out.println("EROARE la incarcarea texturii pentru masini");
			}
			// If the PNG failed to load, textures[0] is still null here and the model is given a
			// null texture.
			this.model.setTexture2(0, this.textures[0]);
			this.textures[0] = null;
			// lightsLoaded is set even when the light image fails to load, so the load is not
			// retried and lightTexture stays null.
			if (!CarSprite.lightsLoaded) {
				CarSprite.baseMatrix = new Matrix();
				CarSprite.workMatrix = new Matrix();
				CarSprite.restoreMatrix = new Matrix();
				try {
					CarSprite.lightImage = null;
					CarSprite.lightImage = new Image2D(Image2D.RGBA, Image
							.createImage("/Res/CarLight.png"));
					CarSprite.lightTexture = new Texture2D(CarSprite.lightImage);
				}
				catch (final Exception ex2) {
					System.out.println("EROARE la incarcarii texCarLight");
				}
				CarSprite.lightsLoaded = true;
			}
		}
		catch (final Exception ex3) {
		}
	}

	public final void draw(final RenderContext context,
						   final Matrix parentMatrix,
						   final int x, final int y) {
		CarSprite.baseMatrix.copyFrom(context.camera.sourceMatrix);
		CarSprite.workMatrix.setIdentity();
		CarSprite.workMatrix.copyFrom(CarSprite.baseMatrix);
		CarSprite.workMatrix.multiplyBy(parentMatrix);
		// restoreMatrix keeps the placement without the 0.8 shrink, so the light offsets are
		// applied at full scale.
		CarSprite.restoreMatrix.copyFrom(CarSprite.workMatrix);
		CarSprite.workMatrix.multiplyBy(CarSprite.scaleMatrix);
		context.camera.setSourceMatrix(CarSprite.workMatrix);
		try {
			this.model.draw(context, 0, 0);
		}
		catch (final Exception ex) {
			System.out.println("eroare la desenare " + ex);
		}
		context.camera.setSourceMatrix(CarSprite.restoreMatrix);
		// Each draw adds offsets[0] to MainCanvas.loadMenuImages and offsets[1] to
		// MainCanvas.idleFrames.
		MainCanvas.loadMenuImages += this.offsets[0];
		MainCanvas.idleFrames += this.offsets[1];
		if (this.flags != 0) {
			if ((this.flags & 0x1) != 0x0) {
				RaceView.headlightCount++;
				// This equals !racing || headlightCount < 3. headlightCount rises once per draw
				// with headlights on.
				if (!RaceView.racing
						|| (RaceView.racing && RaceView.headlightCount < 3)) {
					CarSprite.headlightSprite.renderAt(context,
							this.headlightOffsets[3], this.headlightOffsets[4],
							this.headlightOffsets[5]);
					CarSprite.headlightSprite.renderAt(context,
							this.headlightOffsets[0], this.headlightOffsets[1],
							this.headlightOffsets[2]);
				}
			}
			if ((this.flags & 0x2) != 0x0) {
				// brakeOffsets[4] and [5] equal [1] and [2], because the constructor copies the
				// same params into both halves, so the two calls place one light at each mirrored
				// X.
				CarSprite.brakeSprite.renderAt(context, this.brakeOffsets[0],
						this.brakeOffsets[4], this.brakeOffsets[5]);
				CarSprite.brakeSprite.renderAt(context, this.brakeOffsets[3],
						this.brakeOffsets[4], this.brakeOffsets[5]);
			}
		}
		context.camera.setSourceMatrix(CarSprite.baseMatrix);
	}

	/**
	 * Also releases the shared static light sprites. After any one car is released, initSprites
	 * must run again before a car with flags set is drawn.
	 */
	public final void release() {
		this.offsets = null;
		this.carName = null;
		this.textureName = null;
		this.model = null;
		for (int i = 0; i < this.images.length; ++i) {
			this.images[i] = null;
		}
		this.images = null;
		for (int i = 0; i < this.textures.length; ++i) {
			this.textures[i] = null;
		}
		this.textures = null;
		if (CarSprite.headlightSprite != null) {
			CarSprite.headlightSprite.release();
		}
		CarSprite.headlightSprite = null;
		if (CarSprite.brakeSprite != null) {
			CarSprite.brakeSprite.release();
		}
		CarSprite.brakeSprite = null;
		this.position = null;
		this.headlightOffsets = null;
		this.brakeOffsets = null;
		this.orientation = null;
		System.gc();
	}
}
