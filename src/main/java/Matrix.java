/**
 * A 3 x 4 fixed-point matrix: the 3 x 3 part uses 4096 = 1.0 and the translation x, y, z plain
 * units. Angles use 4096 units a full turn.
 */
final class Matrix {
	public int m00, m01, m02;
	public int m10, m11, m12;
	public int m20, m21, m22;
	public int x, y, z;

	Matrix() {
		setIdentity();
	}

	/**
	 * Row-major, the translation in values 3, 7 and 11.
	 */
	Matrix(final int m00, final int m01, final int m02, final int x,
			final int m10, final int m11, final int m12, final int y,
			final int m20, final int m21, final int m22, final int z) {
		this.m00 = m00; this.m01 = m01; this.m02 = m02; this.x = x;
		this.m10 = m10; this.m11 = m11; this.m12 = m12; this.y = y;
		this.m20 = m20; this.m21 = m21; this.m22 = m22; this.z = z;
	}

	public final void setIdentity() {
		m00 = m11 = m22 = 4096;
		m01 = m02 = m10 = m12 = m20 = m21 = 0;
		x = y = z = 0;
	}

	public final void copyFrom(final Matrix src) {
		m00 = src.m00; m01 = src.m01; m02 = src.m02; x = src.x;
		m10 = src.m10; m11 = src.m11; m12 = src.m12; y = src.y;
		m20 = src.m20; m21 = src.m21; m22 = src.m22; z = src.z;
	}

	/**
	 * Fills 12 values in the order of the 12-value constructor.
	 */
	public final void toIntArray(final int[] out) {
		out[0] = m00; out[1] = m01; out[2] = m02; out[3] = x;
		out[4] = m10; out[5] = m11; out[6] = m12; out[7] = y;
		out[8] = m20; out[9] = m21; out[10] = m22; out[11] = z;
	}

	/**
	 * this = this x other: other's translation is turned by this matrix before this translation is
	 * added.
	 */
	public final void multiplyBy(final Matrix o) {
		// The translation is taken from the old 3 x 3 part before the rows below overwrite it.
		final int nx = ((m00 * o.x + m01 * o.y + m02 * o.z) >> 12) + x;
		final int ny = ((m10 * o.x + m11 * o.y + m12 * o.z) >> 12) + y;
		final int nz = ((m20 * o.x + m21 * o.y + m22 * o.z) >> 12) + z;
		// Each row's old values are held in a, b and c, because the row is overwritten in place.
		int a, b, c;
		a = m00; b = m01; c = m02;
		// Terms are 4096-scaled products. Translations beyond about 524288 units overflow int when
		// multiplied by 4096.
		m00 = (a * o.m00 + b * o.m10 + c * o.m20) >> 12;
		m01 = (a * o.m01 + b * o.m11 + c * o.m21) >> 12;
		m02 = (a * o.m02 + b * o.m12 + c * o.m22) >> 12;
		a = m10; b = m11; c = m12;
		m10 = (a * o.m00 + b * o.m10 + c * o.m20) >> 12;
		m11 = (a * o.m01 + b * o.m11 + c * o.m21) >> 12;
		m12 = (a * o.m02 + b * o.m12 + c * o.m22) >> 12;
		a = m20; b = m21; c = m22;
		m20 = (a * o.m00 + b * o.m10 + c * o.m20) >> 12;
		m21 = (a * o.m01 + b * o.m11 + c * o.m21) >> 12;
		m22 = (a * o.m02 + b * o.m12 + c * o.m22) >> 12;
		x = nx;
		y = ny;
		z = nz;
	}

	/**
	 * this = this x rotation about x; the translation stays.
	 */
	public final void rotateX(final int angle) {
		final int c = cos(angle), s = sin(angle);
		int a;
		// Mixes columns 1 and 2 only; column 0 and the translation stay.
		a = m01; m01 = (a * c + m02 * s) >> 12; m02 = (m02 * c - a * s) >> 12;
		a = m11; m11 = (a * c + m12 * s) >> 12; m12 = (m12 * c - a * s) >> 12;
		a = m21; m21 = (a * c + m22 * s) >> 12; m22 = (m22 * c - a * s) >> 12;
	}

	/**
	 * this = this x rotation about y; a turn of 1024 takes the z axis onto the x axis.
	 */
	public final void rotateY(final int angle) {
		final int c = cos(angle), s = sin(angle);
		int a;
		// At angle 1024, c = 0 and s = 4096, so m00 becomes -m02 and m02 becomes m00.
		a = m00; m00 = (a * c - m02 * s) >> 12; m02 = (a * s + m02 * c) >> 12;
		a = m10; m10 = (a * c - m12 * s) >> 12; m12 = (a * s + m12 * c) >> 12;
		a = m20; m20 = (a * c - m22 * s) >> 12; m22 = (a * s + m22 * c) >> 12;
	}

	static final int sin(final int angle) {
		// Rounded to nearest. Angle 1024 gives 4096, a quarter turn.
		return (int) Math.floor(Math.sin(angle * Math.PI / 2048) * 4096 + 0.5);
	}

	static final int cos(final int angle) {
		return (int) Math.floor(Math.cos(angle * Math.PI / 2048) * 4096 + 0.5);
	}
}
