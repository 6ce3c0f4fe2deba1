/*
 * Checks the fixed-point Matrix (4096 is 1.0, 1024 angle units a quarter turn) and how
 * CameraController2 copies it into float form.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class MatrixTest {
    static Matrix translation(int x, int y, int z) {
        // Unit rotation (4096 on the diagonal) with the place in each row's fourth value.
        return new Matrix(4096, 0, 0, x, 0, 4096, 0, y, 0, 0, 4096, z);
    }

    @Test
    public void rotationsTurnTheAxesAQuarterPer1024() {
        Matrix m = new Matrix();
        m.rotateY(1024);
        // The first column becomes (0, 0, -4096) and the third (4096, 0, 0), so z goes to x.
        assertArrayEquals(new int[] { 0, 0, 4096, 0, 0, 4096, 0, 0, -4096, 0, 0, 0 }, values(m));
        m.setIdentity();
        m.rotateX(1024);
        // Here y goes to z and z to -y.
        assertArrayEquals(new int[] { 4096, 0, 0, 0, 0, 0, -4096, 0, 0, 4096, 0, 0 }, values(m));
        Matrix half = new Matrix();
        half.rotateY(512);
        half.rotateY(512);
        m.setIdentity();
        m.rotateY(1024);
        int[] a = values(half), b = values(m);
        for (int i = 0; i < 12; i++) {
            // Each half step may round, so a one-unit difference is allowed.
            assertEquals(b[i], a[i], 1);
        }
    }

    @Test
    public void multiplyByPutsTheOtherMatrixOnTheRight() {
        Matrix moved = translation(10, 0, 0);
        moved.rotateY(1024);
        assertEquals("the rotation on the right leaves the place", 10, moved.x);
        Matrix turned = new Matrix();
        turned.rotateY(1024);
        // The turn on the left moves the place too: (10, 20, 0) becomes (0, 20, -10).
        turned.multiplyBy(translation(10, 20, 0));
        assertEquals(0, turned.x);
        assertEquals(20, turned.y);
        assertEquals("the turn carries x onto -z", -10, turned.z);
    }

    @Test
    public void cameraTurnsTheFixedPointMatrixIntoFloatsOnUpdate() {
        CameraController2 camera = new CameraController2();
        camera.setSourceMatrix(new Matrix(2048, 0, 0, 7, 0, 4096, 0, -3, 0, 0, -4096, 5));
        float[] m = new float[16];
        camera.cameraTransform.get(m);
        assertEquals("not before update", 1f, m[0], 0f);
        camera.update();
        camera.cameraTransform.get(m);
        // Rotation values are divided by 4096 (2048 gives 0.5), the place is copied unscaled, and
        // a row 0 0 0 1 completes the 4x4.
        assertArrayEquals(new float[] { 0.5f, 0, 0, 7, 0, 1, 0, -3, 0, 0, -1, 5, 0, 0, 0, 1 }, m, 0f);
        camera.sourceMatrix.x = 99;
        camera.update();
        camera.cameraTransform.get(m);
        assertEquals("unchanged until setSourceMatrix", 7f, m[3], 0f);
    }

    static int[] values(Matrix m) {
        int[] v = new int[12];
        m.toIntArray(v);
        return v;
    }
}
