/*
 * Presses keys on the booted game's car menu to check wrap-around and locked cars, that a paused
 * app holds keys until startApp, and the constant car tables; the canvas is booted once and
 * shared.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest {
    static MainCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Phone.boot();
    }

    @Test
    public void carMenuTurnsThroughTheFiveCarsAndLocksTheLastTwo() throws Exception {
        final MenuData menu = canvas.menu;
        assertEquals(0, menu.selected);
        assertEquals("RGT", menu.getCarLabel());
        CarSprite[] cars = (CarSprite[]) Phone.field(menu, "cars");
        for (int i = 0; i < 5; i++) {
            // Every car's model mesh must already be loaded once the menu exists.
            assertNotNull("model of " + MenuData.carNames[i], cars[i].model.mesh);
        }
        // resumeToMenu turning false is taken as the point after which the title font and colour
        // are set.
        Phone.waitFor("the title font", () -> !MainCanvas.resumeToMenu);
        assertEquals(Font.STYLE_BOLD, MainCanvas.titleFont.getStyle());
        assertEquals(0xFFFFFF, MainCanvas.titleColor);

        Phone.press(Canvas.RIGHT);
        Phone.waitFor("RIGHT", () -> menu.selected == 1);
        assertEquals("EXIGE", menu.getCarLabel());
        Phone.press(Canvas.LEFT);
        Phone.waitFor("LEFT", () -> menu.selected == 0);
        Phone.press(Canvas.LEFT);
        // LEFT on car 0 wraps to car 4.
        Phone.waitFor("LEFT past the first car", () -> menu.selected == 4);
        assertEquals("FORD GT", menu.getCarLabel());
        assertFalse(menu.isUnlocked(4));

        Phone.press(Canvas.FIRE);
        Phone.frames(5);
        // After five frames a locked car still leaves race null and keeps the same menu object.
        assertNull("a locked car starts no race", canvas.race);
        assertSame(menu, canvas.menu);

        Phone.press(Canvas.RIGHT);
        Phone.waitFor("RIGHT past the last car", () -> menu.selected == 0);
    }

    @Test
    public void pauseStopsTheLoopAndStartResumesIt() throws Exception {
        final MenuData menu = canvas.menu;
        final int before = menu.selected;
        GloftAU3D.instance.pauseApp();
        Phone.press(Canvas.RIGHT);
        Phone.frames(5);
        assertEquals(before, menu.selected);
        GloftAU3D.instance.startApp();
        // The press made while paused is handled after startApp without a new press; the selection
        // wraps, so 4 becomes 0.
        Phone.waitFor("the key after resuming", () -> menu.selected == (before + 1) % 5);
    }

    @Test
    public void menuTablesKeepTheirRules() {
        assertEquals(2, MenuData.indexOfCar("saleen"));
        // Car names match case-sensitively.
        assertEquals(-1, MenuData.indexOfCar("Saleen"));
        assertNull(MenuData.statsForCar("bus"));
        // The truck's stats are row 8 of carHandling itself, not a copy.
        assertSame(MenuData.carHandling[8], MenuData.statsForCar("truck"));
        // 80 %, truncated toward zero
        assertEquals(31, MenuData.carHandling[0][0]);
        assertEquals(-22, MenuData.carHandling[0][3]);
        assertEquals(-224, MenuData.carHandling[8][5]);
    }
}
