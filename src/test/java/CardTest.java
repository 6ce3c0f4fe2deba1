/*
 * Exercises AchievementCard in two ways: through the canvas from Phone.boot, driven by key presses
 * and frames, and on separate cards stepped by calling updateFrame directly. The canvas is set up
 * once in boot before any test; the first test uses it, and card() passes it to every card built
 * on its own.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class CardTest {
    static MainCanvas canvas;

    @BeforeClass
    public static void boot() throws Exception {
        canvas = Phone.boot();
    }

    @Test
    public void softKeyOpensTheCardWhosePagesWrapAndWhoseConfirmLeavesToTheMenu() throws Exception {
        final AchievementCard card = canvas.card;
        assertTrue(card.isFirstRun());
        Phone.waitFor("the new badge", () -> card.newBadgeImage != null);

        Phone.softKey(MainCanvas.SOFT_LEFT);
        Phone.waitFor("the card to load", () -> card.loaded);
        assertFalse(card.isFirstRun());
        // With gameCount 2 the expected pages are 1, 2, 0, so the last RIGHT must wrap back to
        // page 0.
        for (int page = 1; page <= card.gameCount + 1; page++) {
            final int expected = page % (card.gameCount + 1);
            Phone.press(Canvas.RIGHT);
            Phone.waitFor("page " + expected, () -> card.selectedIndex == expected);
        }
        // MainCanvas.tick maps either soft key to card.optionTwo, and this one is expected to open
        // the confirm.
        Phone.softKey(MainCanvas.SOFT_RIGHT);
        Phone.waitFor("the confirm", () -> card.menuOpen);
        Phone.press(Canvas.LEFT);
        Phone.waitFor("the second choice", () -> !card.menuChoiceYes);
        // FIRE reaches updateFrame as optionOne; when updateFrame returns true, paint clears
        // cardShown and sets resumeToMenu.
        Phone.press(Canvas.FIRE);
        Phone.waitFor("the menu", () -> !canvas.cardShown);
        assertFalse(card.loaded);

        // Captured before the press so the wait reads the menu that takes the key.
        final MenuData menu = canvas.menu;
        Phone.press(Canvas.RIGHT);
        Phone.waitFor("the menu to answer", () -> menu.selected == 1);
        // Extra frames give the menu time to redraw, so a badge left after the card was visited
        // would show up.
        Phone.frames(20);
        assertNull("no badge after the visit", card.newBadgeImage);
    }

    /**
     * Two game names with three labels, the same one-extra layout that MainCanvas builds; each
     * test passes its own store name.
     */
    static AchievementCard card(String store) {
        return new AchievementCard(240, 320, GloftAU3D.instance, canvas, 2, true, store,
                new String[] { "A", "B" }, new String[] { "a", "b", "c" }, "ok", "get");
    }

    @Test
    public void glyphsWidthsAndWrappingKeepTheirRules() {
        AchievementCard card = card("rules");
        assertTrue(card.isFirstRun());
        card.updateFrame(Image.createImage(240, 320).getGraphics(), 0);
        assertFalse("load step 0 stores the record", card.isFirstRun());

        assertEquals(0, card.toGlyphIndex(' '));
        assertEquals(33, card.toGlyphIndex('A'));
        assertEquals(58, card.toGlyphIndex('Z'));
        assertEquals(59, card.toGlyphIndex(193));
        assertEquals(84, card.toGlyphIndex(195));
        assertEquals(300, card.toGlyphIndex(300));
        assertEquals(11, card.measureWidth("HI"));
        // The assertion holds only if '^' and '\n' add no width.
        assertEquals(11, card.measureWidth("H^I\n"));

        String title = "DESERT RALLY CHAMPIONSHIP TOUR";
        String wrapped = card.wrapText(title, 150);
        assertTrue(wrapped, wrapped.indexOf('^') > 0);
        // Wrapping only turns spaces into '^' breaks, so putting the spaces back gives the title
        // unchanged.
        assertEquals(title, wrapped.replace('^', ' '));
        assertEquals("fits", "HI THERE", card.wrapText("HI THERE", 150));
        assertEquals("no space", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", card.wrapText("ABCDEFGHIJKLMNOPQRSTUVWXYZ", 50));
    }

    @Test
    public void aStoreThatWillNotOpenLeavesTheLoadingToRunOn() {
        AchievementCard card = card("none");
        card.recordStoreName = null; // the store cannot be opened
        Graphics g = Image.createImage(240, 320).getGraphics();
        // gameCount + 3 frames with action 0 are enough to finish loading, and none of them may
        // report the card as done.
        for (int step = 0; step < card.gameCount + 3; step++) {
            assertFalse(card.updateFrame(g, 0));
        }
        assertTrue(card.loaded);
        assertEquals(11, card.measureWidth("HI"));
        assertFalse(card.updateFrame(g, 0));
    }

    @Test
    public void fireOnAPageWithoutALinkDoesNothing() {
        AchievementCard card = card("nolink");
        card.urls[0] = null;
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int step = 0; step < card.gameCount + 3; step++) {
            assertFalse(card.updateFrame(g, 0));
        }
        assertTrue(card.loaded);
        // Action 1 on page 0, whose url is null, must leave the card loaded, closed and on the
        // same page.
        assertFalse(card.updateFrame(g, 1));
        assertTrue(card.loaded);
        assertFalse(card.menuOpen);
        assertEquals(0, card.selectedIndex);
    }
}
