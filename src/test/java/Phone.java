import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Boots the MIDlet headless in the test's JVM and presses keys on its canvas.
 */
final class Phone {
    static MainCanvas canvas;

    static MainCanvas boot() throws Exception {
        // Headless.main starts the MIDlet only once per JVM; later calls from other test classes
        // reuse its gameScreen.
        if (GloftAU3D.gameScreen == null) {
            // --rms memory keeps record stores in memory rather than on disk.
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "GloftAU3D" });
        }
        canvas = GloftAU3D.gameScreen;
        waitFor("the menu", () -> canvas.menu != null);
        return canvas;
    }

    /** A key pressed and released by its game action (Canvas.LEFT, FIRE ...). */
    static void press(int gameAction) {
        // Key codes vary by device, so the canvas maps the game action to its own code.
        int code = canvas.getKeyCode(gameAction);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /**
     * Soft keys have no game action, so the raw code goes straight in.
     */
    static void softKey(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 5 ms for up to 20 s; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Lets the game loop run a few frames. */
    static void frames(int n) throws InterruptedException {
        // Purely time-based: n frames of FRAME_MILLIS plus 20 ms of slack, with no check that they
        // ran.
        Thread.sleep(n * MainCanvas.FRAME_MILLIS + 20);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the owner's own class, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** FIRE on the first car and waits for its race; the race's loop runs on unless paused. */
    static RaceView race() throws Exception {
        boot();
        press(javax.microedition.lcdui.Canvas.FIRE);
        waitFor("the race", () -> canvas.race != null);
        return canvas.race;
    }
}
