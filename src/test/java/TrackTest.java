/*
 * Calls the loaded race's terrain and traffic code directly: tile drawing by distance, tile sort
 * order, the sky background, and AiCarManager instances built on the loaded road with hand-made
 * spawn rows, each released at the end.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules under the race scene, on track 1 as the race loaded it, with the game loop paused.
 */
public class TrackTest {
    static RaceView race;

    @BeforeClass
    public static void loadTrack() throws Exception {
        race = Phone.race();
        Phone.canvas.hideNotify();
        // Two frames let a frame already under way end before the tests touch the scene.
        Phone.frames(2);
    }

    @Test
    public void renderVisibleDrawsTheTileWithinItsRadiusOnly() throws Exception {
        RenderContext context = new RenderContext();
        context.begin(Image.createImage(240, 320).getGraphics());
        // The context camera's place x is 123, so a drawn tile's worldTransform gets 123 in m[3],
        // while a skipped tile keeps the identity's 0.
        context.camera.setSourceMatrix(new Matrix(4096, 0, 0, 123, 0, 4096, 0, 0, 0, 0, 4096, 0));
        TerrainTile tile = race.terrain.tiles[0];
        float[] m = new float[16];
        Camera camera = new Camera();
        camera.position.x = 4 * 10000;
        tile.worldTransform.setIdentity();
        race.terrain.renderVisible(context, camera, 0);
        tile.worldTransform.get(m);
        assertEquals("drawn at the limit", 123f, m[3], 0f);
        // 40000 units away is still drawn and 40004 is not, so the limit lies between them.
        camera.position.x = 4 * 10001;
        tile.worldTransform.setIdentity();
        race.terrain.renderVisible(context, camera, 0);
        tile.worldTransform.get(m);
        assertEquals("not drawn past it", 0f, m[3], 0f);
        context.end();
    }

    @Test
    public void buildBucketsPutsTheNegativeKeysFirstAndCountsThem() throws Exception {
        TerrainTile[] tiles = race.terrain.tiles;
        assertTrue(tiles[0].sortKey < 0);
        // Starting at 2 leaves tile 0, the negative one, out of the order check; tiles 1 onward
        // must be ascending.
        for (int i = 2; i < tiles.length; i++) {
            assertTrue(tiles[i - 1].sortKey <= tiles[i].sortKey);
        }
        assertEquals(1, Phone.field(race.terrain, "negativeTileCount"));
    }

    @Test
    public void drawBackgroundSplitsTheSkyAtTheHeading() throws Exception {
        Image sky = Image.createImage(240, 180);
        Graphics g = sky.getGraphics();
        g.setColor(0x0000FF);
        g.fillRect(0, 0, 240, 180);
        g.setColor(0xFF0000);
        // A red strip four columns wide marks where the image's first column lands on screen.
        g.fillRect(0, 0, 4, 180);
        Phone.setField(race.terrain, "backgroundImage", sky);
        Image screen = Image.createImage(240, 320);
        race.terrain.drawBackground(screen.getGraphics(), 0, 40);
        int[] row = new int[240];
        screen.getRGB(row, 0, 240, 0, 10, 240, 1);
        // angle 40: x 120, w 80; the image's first column lands at 80
        assertEquals(0xFF0000, row[80] & 0xFFFFFF);
        // Screen columns left of the split are blue, drawn from image columns past the red strip.
        assertEquals(0x0000FF, row[79] & 0xFFFFFF);
        assertEquals(0x0000FF, row[0] & 0xFFFFFF);
        screen.getRGB(row, 0, 240, 0, 200, 240, 1);
        assertEquals("below the horizon", 0, row[120] & 0xFFFFFF);
    }

    static AiCarManager traffic(Camera state, short[][] rows) throws Exception {
        DataUtil table = new DataUtil((byte) 4);
        if (rows != null) {
            // Given rows replace the table's rows and count before AiCarManager reads them; with
            // null the table keeps its own.
            table.rows = rows;
            table.rowCount = rows.length;
        }
        return new AiCarManager(race.road, state, table, race.playerCar, true, 3, 0, true);
    }

    /** Stretches of ten segments from 20 on: each spawns every car it may, with no chance in it. */
    static short[][] shortStretches(int count) {
        short[][] rows = new short[count][5];
        for (int i = 0; i < count; i++) {
            // Row i spans segments 20 + 10i to 29 + 10i; its other columns stay 0.
            rows[i][0] = (short) (20 + 10 * i);
            rows[i][1] = (short) (29 + 10 * i);
        }
        return rows;
    }

    static int active(AiCarManager m) {
        int n = 0;
        for (int i = 0; i < m.raceCars.length; i++) {
            n += m.raceCars[i].active ? 1 : 0;
        }
        return n;
    }

    @Test
    public void trafficTableMapsSegmentsToItsRows() throws Exception {
        AiCarManager m = traffic(new Camera(), null);
        short[][] slots = (short[][]) Phone.field(m, "segmentSlots");
        short[][] rows = (short[][]) Phone.field(m, "trackData");
        // One slot per segment of the 240-segment road; slots[s][0] is the row covering segment s,
        // or -1.
        assertEquals(240, slots.length);
        assertEquals("before the first row", -1, slots[0][0]);
        assertEquals(-1, slots[19][0]);
        assertEquals(0, slots[20][0]);
        // With the table's own rows, slots 20 and 45 map to row 0, 19 and 46 to none, and 239 to
        // row 3.
        assertEquals(0, slots[45][0]);
        assertEquals(-1, slots[46][0]);
        assertEquals(1, slots[60][0]);
        assertEquals(3, slots[239][0]);
        assertEquals("the end past the road is clamped", 239, rows[3][1]);
        m.release();
    }

    @Test
    public void trafficSpawnsWhenTheLookAheadEntersARowAndNotWhilePaused() throws Exception {
        Camera state = new Camera();
        AiCarManager m = traffic(state, shortStretches(2));
        state.playerSegment = 10;
        state.paused = true;
        m.update();
        assertEquals(0, active(m));
        state.paused = false;
        m.update();
        // The segment ten ahead of the player lies in the row entered: 10 and 11 fall on row 0 (20
        // to 29), 20 on row 1 (30 to 39); the car spawns at 24 with position -1.
        assertEquals(1, active(m));
        assertEquals(24, m.raceCars[0].segment);
        assertEquals(-1, m.raceCars[0].position);
        m.raceCars[0].active = false;
        // Row 0 stays current at 11, so no second car comes even though the first was deactivated.
        state.playerSegment = 11;
        m.update();
        assertEquals("same row", 0, active(m));
        state.playerSegment = 20;
        m.update();
        assertEquals("next row", 1, active(m));
        m.raceCars[0].active = false;
        state.playerSegment = 30;
        m.update();
        // At 30 the segment ten ahead has no row; back at 10 row 0 counts as newly entered.
        state.playerSegment = 10;
        m.update();
        assertEquals("the first row again on the next lap", 1, active(m));
        m.release();
    }

    @Test
    public void trafficPoolHoldsTenCars() throws Exception {
        Camera state = new Camera();
        AiCarManager m = traffic(state, shortStretches(12));
        // entered last row first, so that no car falls behind the player: twelve cars are tried
        for (int row = 11; row >= 0; row--) {
            state.playerSegment = 10 + 10 * row;
            m.update();
        }
        // Ten of the twelve spawns stick, the size of the raceCars pool.
        assertEquals(10, active(m));
        m.release();
    }

    @Test
    public void opponentsStandOnTheGridAsTheConstructorPlacesThem() throws Exception {
        AiCarManager m = traffic(new Camera(), null);
        AiCar last = m.aiCars[2], first = m.aiCars[0];
        assertEquals(3, last.position);
        assertEquals(6, last.segment);
        assertEquals(AiCar.spawnBaseZ, last.z);
        assertEquals(1, first.position);
        assertEquals(18, first.segment);
        // Index 0 stands 12 segments and two spacings ahead of index 2.
        assertEquals(AiCar.spawnBaseZ + 2 * AiCar.spawnSpacing, first.z);
        assertEquals(AiCar.spawnX, first.x);
        assertEquals(22, first.speed);
        assertTrue(first.visible);
        Matrix t = first.getTransform();
        assertTrue(Math.abs(t.x - race.road.pointX[18]) < 100 && Math.abs(t.z - race.road.pointZ[18]) < 100);
        m.release();
    }
}
