/*
 * Builds a textured quad as an M3G Mesh and draws it at a point given in the camera's model space.
 * buildQuad must run before any render call. It sets up two triangles sized by quadWidth and
 * quadHeight, textures them from a rectangular texel cell, and applies the blending and depth
 * options. renderAt and renderRegion push the point through the camera's cameraTransform and draw
 * the mesh at the result, with a translation or with a translation and a scale. All Sprites share
 * the static strip array, texScale, and the scratch Transform and arrays, and each call overwrites
 * them.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class Sprite {
	public static int texWidth;
	public static int texHeight;
	/**
	 * Set by the last buildQuad to 1 over the texture's longer side. Each VertexBuffer receives
	 * the value through setTexCoords, so a later build does not change earlier sprites.
	 */
	public static float texScale;
	public static float[] matrixBuffer = new float[16];
	public static float[] zeroVector = new float[] { 0f, 0f, 0f };
	/**
	 * Two strips of three indices make two separate triangles from the six vertices, not one
	 * six-vertex strip.
	 */
	public static int[] indices = new int[] { 0, 1, 2, 3, 4, 5 };
	public static int[] stripLengths = new int[] { 3, 3 };
	public static TriangleStripArray stripArray;

	static {
		texWidth = 256;
		texHeight = 256;
		Sprite.stripArray = new TriangleStripArray(Sprite.indices,
				Sprite.stripLengths);
		Sprite.transform = new Transform();
		Sprite.currentMatrix = new float[] { 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f,
				0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f };
	}

	/**
	 * An extra texel shift added to the cell origin in buildQuad; both fields start at 0.
	 */
	public short offsetX;
	public short offsetY;
	public short[] vertexCoords = new short[18];
	public short[] texCoordValues = new short[12];
	public Mesh mesh;
	public static Transform transform;
	public static float[] currentMatrix;

	public final void buildQuad(final Texture2D texture, final int offsetX,
			final int offsetY, final int texWidth, final int texHeight,
			final int quadWidth, final int quadHeight, final int blendMode,
			final boolean depthTest, final boolean depthWrite) {
		final VertexArray positions = new VertexArray(6, 3, 2);
		final VertexArray texCoords = new VertexArray(6, 2, 2);
		final VertexBuffer vb = new VertexBuffer();
		float U = 1.0f;
		float V = 1.0f;
		final int tw = texture.getImage().getWidth();
		final int th = texture.getImage().getHeight();
		// Texture coordinates are scaled by 1 over the longer side, so the shorter axis is
		// multiplied by the side ratio first. For a 64x32 texture, V is 2 and texScale is 1/64, so
		// texel row 16 becomes 32 / 64 = 0.5, which equals 16 / 32.
		if (tw > th) {
			V = (float) tw / th;
			Sprite.texScale = 1.0f / tw;
		} else {
			U = (float) th / tw;
			Sprite.texScale = 1.0f / th;
		}

		// The half-size rounds up: quadWidth 64 gives -32 to 32, and 63 also gives -32 to 32. The
		// quad is centred on the origin in the Z = 0 plane.
		final short v0x = (short) -((quadWidth + 1) / 2);    // Coordinates for the drawn
		final short v0y = (short) -((quadHeight + 1) / 2);    // quad
		final short v1x = (short) ((quadWidth + 1) / 2);
		final short v1y = (short) -((quadHeight + 1) / 2);
		final short v2x = (short) ((quadWidth + 1) / 2);
		final short v2y = (short) ((quadHeight + 1) / 2);
		final short v3x = (short) -((quadWidth + 1) / 2);
		final short v3y = (short) ((quadHeight + 1) / 2);

		// The triangles are v1, v0, v3 and v1, v3, v2. Both wind the same way, so CULL_BACK keeps
		// or drops them together, and reversing the order flips which side is visible.
		this.vertexCoords[0] = v1x;
		this.vertexCoords[1] = v1y;
		this.vertexCoords[2] = 0;
		this.vertexCoords[3] = v0x;
		this.vertexCoords[4] = v0y;
		this.vertexCoords[5] = 0;
		this.vertexCoords[6] = v3x;
		this.vertexCoords[7] = v3y;
		this.vertexCoords[8] = 0;
		this.vertexCoords[9] = v1x;
		this.vertexCoords[10] = v1y;
		this.vertexCoords[11] = 0;
		this.vertexCoords[12] = v3x;
		this.vertexCoords[13] = v3y;
		this.vertexCoords[14] = 0;
		this.vertexCoords[15] = v2x;
		this.vertexCoords[16] = v2y;
		this.vertexCoords[17] = 0;

		// The texWidth and texHeight parameters hide the static fields, and the offsetX and
		// offsetY parameters hide the instance fields, which are read here as this.offsetX and
		// this.offsetY. The headlight cell at 31 with width 31 spans X from 31 * U to 62 * U.
		// Results above 32767 wrap in the short cast.
		final short u0x = (short) ((offsetX + this.offsetX) * U);                // Texture coords for the quad
		final short u0y = (short) ((offsetY + this.offsetY) * V);
		final short u1x = (short) ((offsetX + texWidth + this.offsetX) * U);
		final short u1y = (short) ((offsetY + this.offsetY) * V);
		final short u2x = (short) ((offsetX + texWidth + this.offsetX) * U);
		final short u2y = (short) ((offsetY + texHeight + this.offsetY) * V);
		final short u3x = (short) ((offsetX + this.offsetX) * U);
		final short u3y = (short) ((offsetY + texHeight + this.offsetY) * V);

		// Each corner is stored in the same order as its vertex above, u0 with v0 and so on, so
		// the cell's corners land on the matching quad corners.
		this.texCoordValues[0] = u1x;
		this.texCoordValues[1] = u1y;
		this.texCoordValues[2] = u0x;
		this.texCoordValues[3] = u0y;
		this.texCoordValues[4] = u3x;
		this.texCoordValues[5] = u3y;
		this.texCoordValues[6] = u1x;
		this.texCoordValues[7] = u1y;
		this.texCoordValues[8] = u3x;
		this.texCoordValues[9] = u3y;
		this.texCoordValues[10] = u2x;
		this.texCoordValues[11] = u2y;

		positions.set(0, 6, this.vertexCoords);
		texCoords.set(0, 6, this.texCoordValues);
		vb.setColors(null);
		vb.setNormals(null);
		vb.setTexCoords(0, texCoords, Sprite.texScale, Sprite.zeroVector);
		vb.setPositions(positions, 1.0f, Sprite.zeroVector);
		final Appearance app = new Appearance();
		final PolygonMode polyM = new PolygonMode();
		final CompositingMode compM = new CompositingMode();
		polyM.setCulling(PolygonMode.CULL_BACK);
		compM.setBlending(blendMode);
		compM.setDepthTestEnable(depthTest);
		compM.setDepthWriteEnable(depthWrite);
		app.setCompositingMode(compM);
		app.setPolygonMode(polyM);
		// With no material the mesh is unlit.
		app.setMaterial(null);
		app.setTexture(0, texture);
		this.mesh = new Mesh(vb, Sprite.stripArray, app);
	}

	public final void renderAt(final RenderContext context, final float worldX,
			final float worldY, final float worldZ) {
		// Any exception is printed and the sprite is skipped for this call.
		try {
			context.prepare();
			// Only the point goes through the camera transform, using its top three rows. The quad
			// is then drawn with a pure translation, so the car's rotation and scale do not turn
			// or resize it.
			context.camera.cameraTransform.get(Sprite.currentMatrix);
			final float worldX2 = Sprite.currentMatrix[0] * worldX
					+ Sprite.currentMatrix[1] * worldY
					+ Sprite.currentMatrix[2] * worldZ + Sprite.currentMatrix[3];
			final float worldY2 = Sprite.currentMatrix[4] * worldX
					+ Sprite.currentMatrix[5] * worldY
					+ Sprite.currentMatrix[6] * worldZ + Sprite.currentMatrix[7];
			final float worldZ2 = Sprite.currentMatrix[8] * worldX
					+ Sprite.currentMatrix[9] * worldY
					+ Sprite.currentMatrix[10] * worldZ
					+ Sprite.currentMatrix[11];
			Sprite.matrixBuffer[0] = 1.0f;
			Sprite.matrixBuffer[1] = 0.0f;
			Sprite.matrixBuffer[2] = 0.0f;
			Sprite.matrixBuffer[3] = worldX2;
			Sprite.matrixBuffer[4] = 0.0f;
			Sprite.matrixBuffer[5] = 1.0f;
			Sprite.matrixBuffer[6] = 0.0f;
			Sprite.matrixBuffer[7] = worldY2;
			Sprite.matrixBuffer[8] = 0.0f;
			Sprite.matrixBuffer[9] = 0.0f;
			Sprite.matrixBuffer[10] = 1.0f;
			Sprite.matrixBuffer[11] = worldZ2;
			Sprite.matrixBuffer[12] = 0.0f;
			Sprite.matrixBuffer[13] = 0.0f;
			Sprite.matrixBuffer[14] = 0.0f;
			Sprite.matrixBuffer[15] = 1.0f;
			Sprite.transform.set(Sprite.matrixBuffer);
			context.graphics.render(this.mesh, Sprite.transform);
		} catch (final Exception ex) {
			System.out.println("exxxceptie la randarea bknd-ului" + ex);
		}
	}

	public final void renderRegion(final RenderContext context,
			final int width, final int height, final float worldX,
			final float worldY, final float worldZ) {
		try {
			context.prepare();
			context.camera.cameraTransform.get(Sprite.currentMatrix);
			final float worldX2 = Sprite.currentMatrix[0] * worldX
					+ Sprite.currentMatrix[1] * worldY
					+ Sprite.currentMatrix[2] * worldZ + Sprite.currentMatrix[3];
			final float worldY2 = Sprite.currentMatrix[4] * worldX
					+ Sprite.currentMatrix[5] * worldY
					+ Sprite.currentMatrix[6] * worldZ + Sprite.currentMatrix[7];
			final float worldZ2 = Sprite.currentMatrix[8] * worldX
					+ Sprite.currentMatrix[9] * worldY
					+ Sprite.currentMatrix[10] * worldZ
					+ Sprite.currentMatrix[11];
			// With texWidth and texHeight at their initial 256, this scales the quad by width / 256
			// across and height / 256 down; 128 gives half size.
			Sprite.matrixBuffer[0] = width / (float) Sprite.texWidth;
			Sprite.matrixBuffer[1] = 0.0f;
			Sprite.matrixBuffer[2] = 0.0f;
			Sprite.matrixBuffer[3] = worldX2;
			Sprite.matrixBuffer[4] = 0.0f;
			Sprite.matrixBuffer[5] = height / (float) Sprite.texHeight;
			Sprite.matrixBuffer[6] = 1.0f;
			Sprite.matrixBuffer[7] = worldY2;
			Sprite.matrixBuffer[8] = 0.0f;
			Sprite.matrixBuffer[9] = 0.0f;
			Sprite.matrixBuffer[10] = 1.0f;
			Sprite.matrixBuffer[11] = worldZ2;
			Sprite.matrixBuffer[12] = 0.0f;
			Sprite.matrixBuffer[13] = 0.0f;
			Sprite.matrixBuffer[14] = 0.0f;
			Sprite.matrixBuffer[15] = 1.0f;
			Sprite.transform.set(Sprite.matrixBuffer);
			context.graphics.render(this.mesh, Sprite.transform);
		} catch (final Exception ex) {
			System.out.println("exxxceptie la randarea bknd-ului" + ex);
		}
	}

	/**
	 * Nulls the coordinate arrays as well as the mesh, so this Sprite cannot be rebuilt with
	 * buildQuad afterwards.
	 */
	public final void release() {
		this.vertexCoords = null;
		this.texCoordValues = null;
		this.mesh = null;
		System.gc();
	}
}
