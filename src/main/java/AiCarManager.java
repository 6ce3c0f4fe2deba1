/*
 * Manages two groups of computer cars for one session: a fixed set of aiCars built up front from
 * the player's sprite, and, in race mode only, a pool of 10 traffic cars that are reused as the
 * player advances. The constructor turns the track rows into a per-segment lookup so that
 * spawnTraffic can find which row lies 10 segments ahead of the player. update spawns from that
 * row, drops pool cars left behind and steps the rest, and draw renders both groups. The Camera
 * passed in supplies playerSegment and paused and is read on every update. release clears every
 * array, so update and draw must not run after it.
 */
import java.util.Random;

final class AiCarManager {

    /* cars */
    public AiCar[] raceCars;
    /**
     * Opponents built once in the constructor when maxAi is above zero; they never return to a
     * pool and are drawn with their own transform.
     */
    public AiCar[] aiCars;
    /**
     * Four traffic sprites; spawnTraffic picks one of them for each car it places.
     */
    public CarSprite[] aiDrivers;

    /* state */
    public int aiCount;
    public int driverCount;
    public boolean raceMode;
    public boolean hasAi;

    /* traffic */
    private Random random;
    private Camera gameState;
    private int segments;
    /**
     * One pair per road segment: index 0 holds the trackData row that covers the segment, or -1,
     * and index 1 is set to 0 here; spawnTraffic only spawns on segments whose index 1 value is at
     * most 0.
     */
    private short[][] segmentSlots;
    /**
     * First five values of each data row: column 0 is the row's first segment and column 1 its
     * last, clamped to the road's last segment.
     */
    private short[][] trackData;
    /**
     * The trackData row handled by the last spawn pass; -1 until then, and a new pass starts only
     * when the row ahead differs.
     */
    private short currentSegment;

    private Matrix tmpTransform;
    /**
     * A fixed rotation that draw multiplies into each traffic car's transform; aiCars are drawn
     * without it.
     */
    private Matrix offsetTransform;

    public AiCarManager(RoadModel road, Camera state,
                        DataUtil data, CarSprite playerCar,
                        boolean isRace, int maxAi,
                        int playerColor, boolean threeLap) {
        gameState = state;
        random = null;
        tmpTransform = null;
        offsetTransform = null;
        System.gc();

        random = new Random();
        tmpTransform = new Matrix();
        offsetTransform = new Matrix();
        offsetTransform.setIdentity();
        offsetTransform.rotateY(1980);

        segments = road.segmentCount;
        raceMode = isRace;
        aiCount = maxAi;

        // With zero or a negative maxAi, no aiCars array is built and draw skips that group.
        if (aiCount > 0) hasAi = true;
        else hasAi = false;

        // The static setup runs before any AiCar is created, in both modes.
        AiCar.init(road, state, playerColor, threeLap);

        if (hasAi) {
            aiCars = null;
            System.gc();
            aiCars = new AiCar[aiCount];
            // Fills the array from the last slot down. With aiCount 3, i = 0 writes slot 2 with
            // place arguments 3 and 6 at spawnBaseZ, and i = 2 writes slot 0 with 1 and 18 at
            // spawnBaseZ + 2 * spawnSpacing.
            for (int i = 0; i < aiCount; i++) {
                aiCars[(aiCount - 1) - i] = null;
                System.gc();
                aiCars[(aiCount - 1) - i] = new AiCar();
                aiCars[(aiCount - 1) - i].active = true;
                // Every opponent takes the player's sprite.
                aiCars[(aiCount - 1) - i].assign(playerCar);
                aiCars[(aiCount - 1) - i].place((aiCount - 1) - i + 1, (i + 1) * 6, 0,
                                           AiCar.spawnX, AiCar.spawnBaseZ + i * AiCar.spawnSpacing, 22);
            }
        }

        if (raceMode) {
            raceCars = null;
            System.gc();
            // The pool size is fixed at 10, and update, spawnCar and draw all loop to 10 rather
            // than to the array length.
            raceCars = new AiCar[10];
            for (int i = 0; i < 10; i++) {
                raceCars[i] = null;
                System.gc();
                raceCars[i] = new AiCar();
                // Pool cars start inactive and are switched on only by spawnCar.
                raceCars[i].active = false;
            }
            currentSegment = -1;
            segmentSlots = null;
            trackData = null;
            System.gc();
            segmentSlots = new short[segments][2];
            trackData = new short[data.rowCount][5];
            int seg = -1;
            for (int i = 0; i < data.rowCount; i++) {
                System.arraycopy(data.rows[i], 0, trackData[i], 0, 5);
                short start;
                // seg holds the previous row's end, -1 before the first row. If it ended at 10 and
                // this row starts at 14, segments 11 to 13 get -1.
                if ((start = trackData[i][0]) > ++seg) {
                    for (int j = seg; j < start; j++) {
                        segmentSlots[j][0] = -1;
                        segmentSlots[j][1] = 0;
                    }
                }
                // Clamping and writing the end back keeps spawnTraffic's loop, which runs to
                // trackData[row][1], inside segmentSlots.
                if ((seg = trackData[i][1]) > segments - 1) {
                    seg = segments - 1;
                    trackData[i][1] = (short)seg;
                }
                // A later row that overlaps an earlier one overwrites that row's segments.
                for (int j = start; j <= seg; j++) {
                    segmentSlots[j][0] = (short)i;
                    segmentSlots[j][1] = 0;
                }
            }
            // Segments after the last row get -1 as well.
            for (int j = seg + 1; j < segments; j++) {
                segmentSlots[j][0] = -1;
            }

            // The drivers use MenuData entries 5 to 8, which are classic, van, police and truck in
            // carNames.
            driverCount = 4; // sunday drivers
            aiDrivers = null;
            System.gc();
            aiDrivers = new CarSprite[driverCount];
            for (int i = 0; i < driverCount; i++) {
                aiDrivers[i] = null;
                System.gc();
                aiDrivers[i] = new CarSprite(MenuData.carNames[5 + i],
                                             "sunday driver", MenuData.carHandling[5 + i],
                                             false, MenuData.carStats[5 + i]);
                aiDrivers[i].flags = 1;
            }
        }
    }

    /**
     * Does nothing outside race mode; aiCars are not stepped here.
     */
    public final void update() {
        AiCar car;
        if (!raceMode) return;
        // Spawning comes first, so cars placed in this call are stepped in the same call.
        spawnTraffic();
        for (int i = 0; i < 10; i++) {
            if ((car = raceCars[i]).active) {
                // With playerSegment at 20, a car at segment 15 is dropped and one at 16 is kept.
                // Nothing is dropped until currentSegment rises above 0.
                if (car.segment < gameState.playerSegment - 4 && currentSegment > 0) {
                    car.active = false;
                } else {
                    car.step();
                    car.syncTransform();
                }
            }
        }
    }

    /**
     * Spawns traffic for the row 10 segments ahead of the player, once each time that row is
     * reached. Any exception ends the pass silently.
     */
    private void spawnTraffic() {
        try {
            if (gameState.paused) return;
            // This looks 10 segments ahead and wraps. With 100 segments and playerSegment 95, the
            // result is (95 + 10 + 100) % 100 = 5.
            int seg = (gameState.playerSegment + 10 + segments) % segments;
            // Returning while the row ahead is unchanged makes a row spawn once on entry rather
            // than on every frame.
            if (segmentSlots[seg][0] == currentSegment) return;
            // This is stored even when it is -1, so after a gap the same row can start a new pass.
            currentSegment = segmentSlots[seg][0];
            if (currentSegment < 0) return;
            int segStart = trackData[currentSegment][0];
            short segEnd = trackData[currentSegment][1];
            int driver;
            int abs = 0;
            int span = segEnd - segStart;
            int budget = 10;
            int lastDriver = -1;
            // Starting no earlier than the lookahead segment stops cars from appearing closer than
            // 10 segments when the player is already inside the row.
            if (segStart < seg) segStart = seg;
            // Keeps the modulo below from dividing by zero when a row starts and ends on the same
            // segment.
            if (span <= 0) span = 1;

            for (int i = segStart; i <= segEnd; i++) {
                // nextInt may be negative, so the remainder lies between -(span - 1) and span - 1,
                // and for a span of 11 or less the first test always passes. Only segment indices
                // divisible by 6 are candidates.
                if (random.nextInt() % span <= 10 && segmentSlots[i][1] <= 0 && i % 6 == 0) {
                    // Allows at most 10 cars per row; the eleventh candidate returns.
                    budget--;
                    if (budget < 0) return;
                    abs = Math.abs(random.nextInt());
                    // Avoids choosing the same driver twice in a row: with driverCount 4 and a
                    // repeat of 3, driver becomes (3 + 1) % 4 = 0.
                    if ((driver = abs % driverCount) == lastDriver) {
                        driver++;
                        driver %= driverCount;
                    }
                    lastDriver = driver;
                    // A full pool ends the pass.
                    if (!spawnCar(i, driver, 3)) return;
                    // Skips ahead after a spawn: with span 40 the index moves by 4 + 6 = 10, plus
                    // the loop's own increment.
                    i = i + span / 10 + 6;
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * Claims the first inactive pool car. driverIdx chooses the driver sprite, and false is
     * returned when all 10 cars are active.
     */
    private boolean spawnCar(int segIdx, int driverIdx, int lane) {
        for (int i = 0; i < 10; i++) {
            AiCar car;
            if (!(car = raceCars[i]).active) {
                car.active = true;
                car.assign(aiDrivers[driverIdx]);
                // Passes -1 as the first argument, unlike the positive values the constructor
                // gives to aiCars.
                car.place(-1, segIdx, lane, 40, 0, 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Traffic is drawn first, then aiCars.
     */
    public final void draw(RenderContext renderer) {
        AiCar car;
        if (raceMode) {
            for (int i = 0; i < 10; i++) {
                if ((car = raceCars[i]).active && car.visible) {
                    // The shared scratch matrix takes a copy of the car's transform first, so
                    // offsetTransform is multiplied into tmpTransform and not into the car's own
                    // matrix.
                    tmpTransform.copyFrom(car.getTransform());
                    tmpTransform.multiplyBy(offsetTransform);
                    car.sprite.draw(renderer, tmpTransform, 0, 0);
                }
            }
        }
        if (hasAi) {
            for (int i = 0; i < aiCount; i++) {
                if ((car = aiCars[i]).active && car.visible) {
                    car.sprite.draw(renderer, car.getTransform(), 0, 0);
                }
            }
        }
    }

    /**
     * Releases every car and driver sprite and clears all references; update and draw read these
     * fields, so neither may run after this call.
     */
    public final void release() {
        if (raceCars != null) {
            for (int i = 0; i < raceCars.length; i++)
                raceCars[i].release();
            raceCars = null;
        }
        if (aiCars != null) {
            for (int i = 0; i < aiCars.length; i++)
                aiCars[i].release();
            aiCars = null;
        }
        if (aiDrivers != null) {
            for (int i = 0; i < aiDrivers.length; i++)
                aiDrivers[i].release();
            aiDrivers = null;
        }
        random = null;
        segmentSlots = null;
        trackData = null;
        tmpTransform = null;
        offsetTransform = null;
        gameState = null;
        System.gc();
    }
}
