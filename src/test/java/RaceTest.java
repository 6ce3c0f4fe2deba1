/*
 * Starts a race with FIRE while sampling the loading percent, then checks the loaded track, drives
 * with UP and DOWN and ends the race with the right soft key. Only sampled percents are seen, so
 * order and range are checked, not every step.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class RaceTest {
    static MainCanvas canvas;
    /**
     * Repeats of the last recorded percent are skipped, so a later return to an earlier value
     * fails the order check.
     */
    static List<Integer> progress = new ArrayList<Integer>();

    /** FIRE on the first car, watching the loading bar's percent while the track loads. */
    @BeforeClass
    public static void startRace() throws Exception {
        canvas = Phone.boot();
        Phone.press(Canvas.FIRE);
        long end = System.currentTimeMillis() + 20000;
        while (canvas.race == null && System.currentTimeMillis() < end) {
            int p = canvas.progress;
            Thread.yield();
            // Negative percents are not recorded; the percent reads -1 once loading ends.
            if (p >= 0 && (progress.isEmpty() || progress.get(progress.size() - 1) != p)) {
                progress.add(p);
            }
        }
    }

    @Test
    public void fireLoadsTrackOneAndUpDrivesTheCarUntilTheSoftKeyEndsTheRace() throws Exception {
        assertNotNull(canvas.race);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue("progress " + progress, progress.get(i) > progress.get(i - 1));
        }
        boolean tileStage = false;
        for (int p : progress) {
            // Some sampled percent must fall strictly inside the tile stage's bounds.
            tileStage |= p > MainCanvas.tileProgressStart && p < MainCanvas.tileProgressEnd;
        }
        assertTrue("a percent between tileProgressStart and tileProgressEnd in " + progress, tileStage);
        assertEquals(-1, canvas.progress);

        final RaceView race = canvas.race;
        assertEquals(6, race.terrain.tiles.length);
        assertTrue(race.terrain.tiles[0].sortKey < 0);
        assertNotNull("the drawn tile's mesh", race.terrain.tiles[0].mesh);
        assertTrue(RaceView.racing);

        int up = canvas.getKeyCode(Canvas.UP);
        canvas.keyPressed(up);
        Phone.waitFor("the car to pass segment 5", () -> race.camera.playerSegment > 5);
        canvas.keyReleased(up);
        // Camera and player must agree on the segment once UP is released.
        assertEquals(race.player.segment, race.camera.playerSegment);
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        // DOWN is expected to set the 2 bit of the car's flags.
        Phone.waitFor("brake lights", () -> (race.playerCar.flags & 2) != 0);
        canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));

        Phone.softKey(MainCanvas.SOFT_RIGHT);
        Phone.waitFor("the menu", () -> canvas.menu != null);
        assertNull(canvas.race);
        assertFalse(RaceView.racing);
        // Ending the race also drops the old race object's terrain.
        assertNull(race.terrain);
        final MenuData menu = canvas.menu;
        Phone.press(Canvas.RIGHT);
        Phone.waitFor("the menu to answer", () -> menu.selected == 1);
        // A second SOFT_RIGHT, now on the menu, must not stop the menu answering LEFT.
        Phone.softKey(MainCanvas.SOFT_RIGHT);
        Phone.press(Canvas.LEFT);
        Phone.waitFor("the menu to answer", () -> menu.selected == 0);
    }
}
