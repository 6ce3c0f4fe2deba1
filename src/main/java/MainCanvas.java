import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and its game loop: the car menu, the more-games card and the race.
 */
final class MainCanvas extends Canvas implements Runnable {
    public static int loadGame;
    public static int viewportInset;
    public static int loadMenuImages;
    public static int idleFrames;
    /** The loading percent range of the stage that loads tile by tile. */
    public static int tileProgressStart;
    public static int tileProgressEnd;
    /** Set each time the menu is entered; MenuData.render consumes it. */
    public static boolean resumeToMenu;
    static Font titleFont = Font.getDefaultFont();
    static int titleColor = 0xFFFFFF;

    /**
     * Soft-key codes. actionOf maps them to 0, so they never count as game actions.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /**
     * The loop sleeps out the rest of each 40 ms frame, which aims at 25 frames a second.
     */
    static final int FRAME_MILLIS = 40;
    /** The menu's cars 0 to 2 are unlocked, 3 and 4 locked. */
    static final boolean[] UNLOCKED = { true, true, true, false, false };
    /** The more-games card's games by URL name; their labels are texts 8 on, the operator's after them. */
    static final String[] GAME_NAMES = { "GAME1", "GAME2" };

    public MenuData menu;
    public RaceView race;
    public AchievementCard card;
    public boolean cardShown;
    /** The loading percent that paint shows, -1 when nothing loads. */
    public volatile int progress = -1;
    private Thread loop;
    /**
     * Both fields are written on the event thread and read by the loop thread.
     */
    private volatile boolean paused;
    private volatile int pressedKey;
    private int heldActions;
    private int cardAction;

    MainCanvas() {
        setFullScreenMode(true);
        // One label more than games: the last one belongs to the operator's entry.
        String[] labels = new String[GAME_NAMES.length + 1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = Texts.get(0, 8 + i);
        }
        card = new AchievementCard(getWidth(), getHeight(), GloftAU3D.instance, this, GAME_NAMES.length, true,
                "AU3D", GAME_NAMES, labels, Texts.get(0, 6), Texts.get(0, 7));
        enterMenu();
    }

    private void enterMenu() {
        menu = new MenuData(UNLOCKED);
        resumeToMenu = true;
    }

    /**
     * Starts the game loop, or lets a paused one carry on.
     */
    public final synchronized void resumeCanvas() {
        paused = false;
        if (race != null) {
            race.camera.paused = false;
        }
        // Only one loop thread. run ends once loop no longer refers to it.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected final void hideNotify() {
        // The race camera is paused as well, not just the loop.
        paused = true;
        if (race != null) {
            race.camera.paused = true;
        }
    }

    /**
     * The loop resumes once the events already waiting have run: on the emulator, setCurrent on the
     * canvas already shown delivers its hide after this show.
     */
    protected final void showNotify() {
        Display.getDisplay(GloftAU3D.instance).callSerially(new Runnable() {
            public void run() {
                resumeCanvas();
            }
        });
    }

    public final void run() {
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            if (!paused) {
                try {
                    // A failing frame is logged, and the loop goes on to the next one.
                    tick();
                } catch (Exception e) {
                    System.out.println("eroare in bucla jocului " + e);
                }
                repaint();
                serviceRepaints();
            }
            // A 15 ms frame sleeps 25 ms. An overlong frame still sleeps 1 ms, so the event thread
            // gets a turn.
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    // One frame of game logic for the key pressed since the last one
    private void tick() {
        // Each press acts once. A second press within one frame replaces the first.
        int key = pressedKey;
        pressedKey = 0;
        int action = actionOf(key);
        if (cardShown) {
            // Soft keys are checked first, because actionOf gives them 0.
            int code = (key == SOFT_LEFT || key == SOFT_RIGHT) ? card.optionTwo : action == FIRE ? card.optionOne
                    : action == LEFT ? card.optionThree : action == RIGHT ? card.optionFour
                    : action == UP ? card.optionFive : action == DOWN ? card.optionSix : 0;
            // A frame without a card key keeps any action still waiting for paint.
            if (code != 0) {
                cardAction = code;
            }
        } else if (race != null) {
            if (key == SOFT_RIGHT) {
                // race is cleared before release, so paint, which tests race for null, stops
                // drawing it.
                RaceView ended = race;
                race = null;
                ended.release();
                enterMenu();
            } else {
                // Uses the held keys, so holding UP keeps accelerating between presses.
                race.update((heldActions & (1 << UP)) != 0, (heldActions & (1 << DOWN)) != 0);
            }
        } else if (menu != null) {
            if (key == SOFT_LEFT) {
                cardShown = true;
            } else if (action == LEFT || action == RIGHT) {
                menu.cycleSelection(action == RIGHT);
            } else if (action == FIRE && menu.isUnlocked(menu.selected)) {
                startRace(menu.selected);
            }
        }
    }

    private void startRace(int selected) {
        MenuData released = menu;
        // progress is set before menu goes null, so paint shows the loading bar and not a blank
        // screen.
        progress = 0;
        menu = null;
        released.release();
        try {
            race = new RaceView(this, selected);
        } catch (Exception e) {
            System.out.println("eroare la incarcarea cursei " + e);
            enterMenu();
        }
        progress = -1;
    }

    /**
     * Shows the loading bar at percent now: loading runs in the game loop.
     */
    public final void paintProgress(int percent) {
        progress = percent;
        repaint();
        // Loading blocks the loop, so the bar is painted here at once.
        serviceRepaints();
    }

    /**
     * Selects the menu title's font style (Font.STYLE_*) and colour (RGB; -1 is white).
     */
    public static final void fontTitle(int style, int colour) {
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_LARGE);
        // The mask turns -1 into 0xFFFFFF, white.
        titleColor = colour & 0xFFFFFF;
    }

    /**
     * The more-games card's confirm: its two choices, the current one marked.
     */
    public final void drawChoiceMenu(Graphics g, boolean yes) {
        int w = getWidth(), h = getHeight();
        Font font = Font.getDefaultFont();
        // Centres a box two lines high with 6 pixels of padding above and below.
        int top = (h - 2 * font.getHeight()) / 2 - 6;
        g.setClip(0, 0, w, h);
        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(20, top, w - 40, 2 * font.getHeight() + 12);
        g.setColor(0xFFFFFF);
        g.drawRect(20, top, w - 40, 2 * font.getHeight() + 12);
        for (int i = 0; i < 2; i++) {
            // Choice 0 is the yes choice.
            boolean current = (i == 0) == yes;
            g.setColor(current ? 0xFFFF00 : 0x808080);
            g.drawString((current ? "> " : "") + Texts.get(0, 4 + i), w / 2, top + 6 + i * font.getHeight(),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected final void paint(Graphics g) {
        try {
            if (progress >= 0) {
                paintLoading(g);
            } else if (cardShown) {
                // The card action is consumed once. updateFrame returns true when the card is
                // left.
                int action = cardAction;
                cardAction = 0;
                if (card.updateFrame(g, action)) {
                    cardShown = false;
                    resumeToMenu = true;
                }
            } else if (race != null) {
                race.paint(g);
                paintSoftKey(g, Texts.get(0, 3), Graphics.RIGHT);
            } else if (menu != null) {
                paintMenu(g);
            }
        } catch (Exception e) {
            System.out.println("eroare la desenare " + e);
        }
    }

    private void paintMenu(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0x102040);
        g.fillRect(0, 0, w, h);
        menu.render(g);
        g.setFont(titleFont);
        g.setColor(titleColor);
        g.drawString(menu.getCarLabel(), w / 2, 8, Graphics.TOP | Graphics.HCENTER);
        g.drawString("<", 4, h / 2, Graphics.BASELINE | Graphics.LEFT);
        g.drawString(">", w - 4, h / 2, Graphics.BASELINE | Graphics.RIGHT);
        if (!menu.isUnlocked(menu.selected)) {
            g.setColor(0xFF4040);
            g.drawString(Texts.get(0, 1), w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
        int x = paintSoftKey(g, Texts.get(0, 2), Graphics.LEFT);
        card.drawNewBadge(g, x + 4, h - 2 - g.getFont().getHeight());
    }

    // Draws a soft key's label in a bottom corner and returns the x where it ends
    private int paintSoftKey(Graphics g, String label, int side) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        int x = side == Graphics.LEFT ? 2 : getWidth() - 2;
        g.drawString(label, x, getHeight() - 2, Graphics.BOTTOM | side);
        // Meaningful for Graphics.LEFT. With RIGHT the anchor is the label's right end.
        return x + font.stringWidth(label);
    }

    private void paintLoading(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(Texts.get(0, 0), w / 2, h / 2 - 4, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawRect(20, h / 2, w - 40, 8);
        // On a 240-wide screen the bar is 200 wide, and 50 percent fills 100.
        g.fillRect(20, h / 2, (w - 40) * progress / 100, 8);
    }

    protected final void keyPressed(int keyCode) {
        pressedKey = keyCode;
        // One bit per game action. Keys without one set bit 0, which update never reads.
        heldActions |= 1 << actionOf(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        heldActions &= ~(1 << actionOf(keyCode));
    }

    // The game action of a key; 0 for none and for the soft keys
    private int actionOf(int keyCode) {
        if (keyCode == 0 || keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT) {
            return 0;
        }
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key.
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
