/**
 * A car that drives along the road: an opponent, a traffic car or the player's own.
 */
final class AiCar {
    /** The grid: side offset, the first slot's distance along its segment and the slot spacing. */
    public static int spawnX;
    public static int spawnBaseZ;
    public static int spawnSpacing;
    /** Cars up to this many segments ahead of the player are drawn. */
    static final int VIEW_SEGMENTS = 24;
    private static RoadModel road;
    private static Camera state;

    public boolean active;
    public boolean visible;
    public int segment;
    public CarSprite sprite;
    /** Race position, -1 for traffic. */
    public int position;
    public int lane;
    /** Side offset from the road's centre line. */
    public int x;
    /** Distance along the current segment. */
    public int z;
    /** Distance a step. */
    public int speed;
    /**
     * release sets this to null, so getTransform returns null after it.
     */
    private Matrix transform = new Matrix();

    /**
     * Keeps the road and the race state for every car and sets the grid; the player's colour and
     * the lap setting change nothing here.
     */
    public static final void init(RoadModel road, Camera state, int playerColor, boolean threeLap) {
        AiCar.road = road;
        AiCar.state = state;
        spawnX = -40;
        spawnBaseZ = 8;
        spawnSpacing = 12;
    }

    public final void assign(CarSprite sprite) {
        this.sprite = sprite;
    }

    public final void place(int position, int segment, int lane, int x, int z, int speed) {
        this.position = position;
        // A segment at or past the end wraps round the loop: 25 on a 20-segment road is 5.
        this.segment = segment % road.segmentCount;
        this.lane = lane;
        this.x = x;
        this.z = z;
        this.speed = speed;
        // Settle before syncTransform, so the position is taken from a z inside its segment.
        settle();
        syncTransform();
    }

    public final void step() {
        z += speed;
        settle();
    }

    // Carries a distance past the segment's end onto the next segments, round the loop
    private void settle() {
        // A long step can cross several segments. Every length is at least 1, so the loop ends.
        while (z >= road.length[segment]) {
            z -= road.length[segment];
            segment = (segment + 1) % road.segmentCount;
        }
    }

    /**
     * Faces the car along its segment at its place on the road; it is visible on the stretch in
     * front of the player.
     */
    public final void syncTransform() {
        transform.setIdentity();
        transform.rotateY(road.heading[segment]);
        // dir is 4096 = 1.0, so >> 12 gives plain units. z runs along the segment and x across it.
        // With dirX 4096, dirZ 0, z 100 and x 0, the car is 100 along +x.
        transform.x = road.pointX[segment] + ((road.dirX[segment] * z + road.dirZ[segment] * x) >> 12);
        transform.y = road.pointY[segment];
        transform.z = road.pointZ[segment] + ((road.dirZ[segment] * z - road.dirX[segment] * x) >> 12);
        // Adding segmentCount keeps the distance ahead from going negative. With 20 segments,
        // player on 18 and car on 2: (2 - 18 + 20) % 20 = 4.
        visible = (segment - state.playerSegment + road.segmentCount) % road.segmentCount < VIEW_SEGMENTS;
    }

    public final Matrix getTransform() {
        return transform;
    }

    public final void release() {
        sprite = null;
        transform = null;
    }
}
