/**
 * The track's road: a closed loop of segments, each from its centre point to the next one's.
 */
final class RoadModel {
    public int segmentCount;
    public int[] pointX;
    public int[] pointY;
    public int[] pointZ;
    /** Distance to the next segment's point. */
    public int[] length;
    /** Unit direction to the next point, 4096 = 1.0. */
    public int[] dirX;
    public int[] dirZ;
    /** The same direction as an angle, 4096 units a turn, 0 along +z and 1024 along +x. */
    public int[] heading;

    /**
     * table holds one row (x, y, z) per segment.
     */
    RoadModel(DataUtil table) {
        segmentCount = table.rowCount;
        pointX = new int[segmentCount];
        pointY = new int[segmentCount];
        pointZ = new int[segmentCount];
        length = new int[segmentCount];
        dirX = new int[segmentCount];
        dirZ = new int[segmentCount];
        heading = new int[segmentCount];
        for (int i = 0; i < segmentCount; i++) {
            pointX[i] = table.rows[i][0];
            pointY[i] = table.rows[i][1];
            pointZ[i] = table.rows[i][2];
        }
        for (int i = 0; i < segmentCount; i++) {
            // The last segment runs back to point 0, closing the loop.
            int next = (i + 1) % segmentCount;
            int dx = pointX[next] - pointX[i];
            int dz = pointZ[next] - pointZ[i];
            // Squares are taken in double. A length of at least 1 keeps the divisions below
            // defined. dx 300 and dz 400 give 500, dirX 2457 and dirZ 3276.
            length[i] = Math.max(1, (int) Math.sqrt((double) dx * dx + (double) dz * dz));
            dirX[i] = dx * 4096 / length[i];
            dirZ[i] = dz * 4096 / length[i];
            heading[i] = headingOf(dx, dz);
        }
    }

    /**
     * CLDC has no atan2: atan(t) for t in 0..1 is taken as t * pi / 4 + 0.273 * t * (1 - t),
     * within a quarter of a degree.
     */
    static final int headingOf(int dx, int dz) {
        double ax = Math.abs(dx), az = Math.abs(dz);
        if (ax == 0 && az == 0) {
            return 0;
        }
        double t = Math.min(ax, az) / Math.max(ax, az);
        double a = t * Math.PI / 4 + 0.273 * t * (1 - t);
        // a is measured from the z axis; when x dominates, it is the complement.
        if (ax > az) {
            a = Math.PI / 2 - a;
        }
        if (dz < 0) {
            a = Math.PI - a;
        }
        if (dx < 0) {
            a = -a;
        }
        // Negative angles wrap: dx -1 and dz 0 give -1024, which becomes 3072.
        return ((int) Math.floor(a * 2048 / Math.PI + 0.5)) & 4095;
    }
}
