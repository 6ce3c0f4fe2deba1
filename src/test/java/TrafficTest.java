/*
 * Drives the live race until traffic appears, brakes to a stop, and follows one traffic car:
 * spawned ahead with a traffic driver sprite, it moves on, and once the player passes it is
 * deactivated more than four segments behind; meanwhile every opponent leaves its grid segment.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.*;

public class TrafficTest {
    @Test
    public void trafficAppearsAheadDrivesOnAndIsDroppedBehindWhileOpponentsDriveOff() throws Exception {
        final RaceView race = Phone.race();
        final MainCanvas canvas = Phone.canvas;
        final int up = canvas.getKeyCode(Canvas.UP), down = canvas.getKeyCode(Canvas.DOWN);
        final int[] grid = new int[race.cars.aiCount];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = race.cars.aiCars[i].segment;
        }
        canvas.keyPressed(up);
        Phone.waitFor("traffic", () -> TrackTest.active(race.cars) > 0);
        canvas.keyReleased(up);
        canvas.keyPressed(down);
        Phone.waitFor("the car to stop", () -> race.player.speed == 0);
        AiCar car = null;
        // The last active car in the ten-car pool is the one followed.
        for (int i = 0; i < 10; i++) {
            if (race.cars.raceCars[i].active) {
                car = race.cars.raceCars[i];
            }
        }
        final AiCar seen = car;
        final int spawned = seen.segment;
        assertTrue("ahead of the player", spawned > race.camera.playerSegment);
        assertTrue("a traffic driver", java.util.Arrays.asList(race.cars.aiDrivers).contains(seen.sprite));
        // Its segment keeps growing while the player stands still.
        Phone.waitFor("the traffic car to move on", () -> seen.segment > spawned);
        for (int i = 0; i < grid.length; i++) {
            assertTrue("opponent " + i, race.cars.aiCars[i].segment != grid[i]);
        }
        canvas.keyReleased(down);
        canvas.keyPressed(up);
        Phone.waitFor("the traffic car to be dropped behind", () -> !seen.active);
        assertTrue(seen.segment < race.camera.playerSegment - 4);
        canvas.keyReleased(up);
    }
}
