/*
 * Runs a full-screen carousel that shows one splash and title per game, plus one last operator
 * entry, and opens the chosen entry's download URL. The host calls updateFrame once per frame. The
 * early calls load the record store, the glyph widths, the sprite sheet and each game splash, one
 * step per call. Later calls draw the page, animate the arrows and blinking label, and act on the
 * key code passed in. Text is drawn from a bitmap font on the sprite sheet, where '^' marks a line
 * break. isFirstRun and drawNewBadge can be used without loading, to show a badge until the record
 * store has a record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AchievementCard {
    /**
     * These six values equal the key codes handled by the switch in drawFrame: 1 fire, 2 menu, 3
     * left, 4 right, and 5 and 6 menu toggles.
     */
    public int         optionOne          = 1;
    public int         optionTwo          = 2;
    public int         optionThree        = 3;
    public int         optionFour         = 4;
    public int         optionFive         = 5;
    public int         optionSix          = 6;

    public int         bannerWidth        = 170,
                       bannerHeight       = 197;

    /**
     * Replaced on every updateFrame call; drawFrame and drawButtons draw through it because they
     * take no Graphics argument.
     */
    Graphics           graphics;

    int                screenWidth,
                       screenHeight,
                       defaultCharWidth   = 0,
                       lineHeight         = 0;                 // default char height = 16

    /**
     * Pixel width of each glyph, indexed by toGlyphIndex. It is built in load step 0 and set to
     * null by unloadImages, so measuring or drawing text needs a completed step 0 first.
     */
    int[]              charWidths;
    /**
     * iconY is the top of the operator logo; splashY is the top of the game splash and is computed
     * in the constructor.
     */
    int                iconY,
                       splashY;

    /**
     * Source rectangles on the sprite sheet, all set in the constructor. Every one has y 97 or
     * more, which keeps them below the glyph grid: the highest glyph index is 84, in row 84>>4 =
     * 5, so the glyphs end at y 96.
     */
    int                logoX              = 0,
                       logoY              = 0,
                       logoWidth          = 0,
                       logoHeight         = 0,

                       leftArrowX         = 0,
                       leftArrowY         = 0,
                       leftArrowWidth     = 0,
                       leftArrowHeight    = 0,

                       rightArrowX        = 0,
                       rightArrowY        = 0,
                       rightArrowWidth    = 0,
                       rightArrowHeight   = 0,

                       leftArrowPressedX  = 0,
                       leftArrowPressedY  = 0,
                       leftArrowPressedWidth = 0,
                       leftArrowPressedHeight = 0,

                       rightArrowPressedX = 0,
                       rightArrowPressedY = 0,
                       rightArrowPressedWidth = 0,
                       rightArrowPressedHeight = 0,

                       okButtonX          = 0,
                       okButtonY          = 0,
                       okButtonWidth      = 0,
                       okButtonHeight     = 0,

                       barX               = 0,
                       barY               = 0,
                       barWidth           = 0,
                       barHeight          = 0,

                       pressedOkX         = 0,
                       pressedOkY         = 0,
                       pressedOkWidth     = 0,
                       pressedOkHeight    = 0,

                       labelWidth         = 0,
                       labelHeight        = 0,
                       hintWidth          = 0,
                       hintHeight         = 0;

    /**
     * urls and labels hold gameCount + 1 entries; the last one belongs to the operator entry.
     */
    String[]           urls;
    String[]           labels;
    String[]           buttonLabels;

    String             recordStoreName;
    Image              spriteSheet        = null,
                       newBadgeImage      = null;

    /**
     * One splash per game, filled by load steps 2 to gameCount + 1; the operator entry uses the
     * logo region of the sprite sheet instead.
     */
    Image[]            splashImages;
    Image              splashImage        = null;

    public boolean     loaded             = false;

    /**
     * While true, the arrows stop moving, the label blink is suppressed, and left, right and keys
     * 5 and 6 flip menuChoiceYes instead of changing the page.
     */
    public boolean     menuOpen;

    /**
     * If menuChoiceYes is true, Fire closes the menu; if false, Fire resets loading and makes
     * updateFrame return true. leftPressed and rightPressed choose the pressed arrow sprite until
     * pressTicks reaches 5.
     */
    boolean            menuChoiceYes,
                       leftPressed,
                       rightPressed;

    /**
     * selectedIndex runs from 0 to gameCount inclusive; gameCount itself selects the operator
     * entry.
     */
    int                loadStep,
                       keyAction,
                       gameCount          = 0,
                       selectedIndex      = 0;

    /**
     * blinkOn and lastBlinkTime are shared by drawFrame and drawNewBadge, so both toggle the same
     * phase.
     */
    long               lastBlinkTime;
    boolean            blinkOn            = false;
    long               blinkPeriod        = 500;

    /**
     * Drives the arrow bounce in drawFrame: on each tick more than 50 ms apart, arrowOffset moves
     * one pixel, and it turns round after 5 moves.
     */
    long               lastMoveTime;
    int                moveCounter        = 0,
                       moveSteps          = 5;
    long               movePeriod         = 50;
    int                arrowOffset        = 0,
                       arrowDirection     = 1;

    /**
     * recordState caches isFirstRun: -1 not yet checked, 0 a record exists, 1 the store was empty.
     */
    int                pressTicks         = 0,
                       recordState        = -1;

    /**
     * Picks the corners used by drawButtons.
     */
    boolean            leftLayout         = true;

    GloftAU3D          midlet;
    MainCanvas         dialog;

    /* END OF VARIABLES */

    public AchievementCard(int width,
                           int height,
                           GloftAU3D midlet,
                           MainCanvas dialog,
                           int gamecount,
                           boolean isLeftLayout,
                           String recordstorename,
                           String[] urlnames,
                           String[] labels,
                           String okButtonMsg,
                           String downloadButtonMsg) {

        // The caller must pass gamecount names in urlnames and gamecount + 1 entries in labels;
        // fewer entries throw while the arrays are filled below.
        this.screenWidth  = width;
        this.screenHeight = height;

        this.leftLayout   = isLeftLayout;
        this.midlet       = midlet;
        this.dialog       = dialog;
        this.gameCount    = gamecount;

        // Each ad set gets its own record store, prefixed with ig_ads, which isFirstRun and load
        // step 0 both open.
        this.recordStoreName = "ig_ads" + recordstorename;

        logoX              = 0;
        logoY              = 97;
        logoWidth          = 130;
        logoHeight         = 33;

        leftArrowX         = 131;
        leftArrowY         = 97;
        leftArrowWidth     = 16;
        leftArrowHeight    = 27;

        rightArrowX        = 148;
        rightArrowY        = 97;
        rightArrowWidth    = 16;
        rightArrowHeight   = 27;

        leftArrowPressedX  = 188;
        leftArrowPressedY  = 97;
        leftArrowPressedWidth = 16;
        leftArrowPressedHeight = 27;

        rightArrowPressedX = 205;
        rightArrowPressedY = 97;
        rightArrowPressedWidth = 16;
        rightArrowPressedHeight = 27;

        okButtonX          = 165;
        okButtonY          = 97;
        okButtonWidth      = 11;
        okButtonHeight     = 7;

        barX               = 176;
        barY               = 97;
        barWidth           = 10;
        barHeight          = 10;

        pressedOkX         = 165;
        pressedOkY         = 108;
        pressedOkWidth     = 12;
        pressedOkHeight    = 10;

        defaultCharWidth   = 8;
        lineHeight         = 16;          // default char height = 16
        iconY              = 30;
        // Example: with a screen height of 320, ((320 - 161) >> 1) - 8 = 79 - 8 = 71.
        splashY            = ( (this.screenHeight - 161) >> 1) - 8;
        urls               = new String[this.gameCount + 1];

        for (int i = 0; i < this.gameCount; i++) {
            // getAppProperty returns null for a missing property; the URL checks in drawFrame and
            // drawButtons treat null, or a length of 6 or less, as no link.
            urls[i] = midlet.getAppProperty("URL-" + urlnames[i]);
        }

        // The final slot holds the operator URL for the entry at selectedIndex == gameCount.
        urls[this.gameCount]        = midlet.getAppProperty("URL-OPERATOR");

        this.labels       = new String[this.gameCount + 1];

        // Upper-casing keeps plain letters below 91, so toGlyphIndex maps them by the ASCII rule;
        // lower-case letters would not have glyphs.
        for (int i = 0; i < this.gameCount + 1; i++) {
            this.labels[i] = labels[i].toUpperCase();
        }

        buttonLabels      = new String[2];
        buttonLabels[0]   = okButtonMsg.toUpperCase();
        buttonLabels[1]   = downloadButtonMsg.toUpperCase();

        splashImages = new Image[this.gameCount];
        loaded       = false;
        menuOpen     = false;
        menuChoiceYes = true;
        loadStep     = 0;

        // Both timers start at construction, so the first blink and the first arrow move wait a
        // full period.
        lastBlinkTime = System.currentTimeMillis();
        lastMoveTime  = System.currentTimeMillis();
    }

    /**
     * Returns true only on the frame when the user confirms leaving. That frame also calls
     * unloadImages, and loaded and loadStep are already reset, so the next call starts loading
     * again.
     */
    public final boolean updateFrame(Graphics rgw, int keyAction) {
        graphics        = rgw;

        // Each unloaded frame runs one step and then moves the counter on. With gameCount 3, calls
        // 0 to 5 run steps 0 to 5, and step 5 sets loaded, so drawing starts on the seventh call.
        if (!loaded) {
            // Load one chunk...
            loaded = loadStep(loadStep++);
            return false;
        } else {
            this.keyAction = keyAction;
            if (drawFrame()) {
                unloadImages();
                return true;
            }
        }

        return false;
    }

    /**
     * Draws the progress bar for this step, then does that step's work. It returns true only on
     * step gameCount + 2, which loads nothing.
     */
    private boolean loadStep(int step) {
        // Draw loading progressbar...
        drawProgressBar(graphics, step, gameCount + 2);

        if (step == 0) {                                 // Load RMS check if new...
            try {
                // Passing true creates the store if it is missing, and an empty store gets a
                // one-byte record. After this step isFirstRun reports false for the same store, so
                // the badge stops once the carousel has been opened.
                RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
                try {
                    if (rs.getNumRecords() == 0) {       // First run, insert dummy record in rms
                        byte[] input = new byte[1];
                        input[0] = 0;
                        rs.addRecord(input, 0, input.length);
                    }
                } finally {
                    // Closing in finally means the store is closed even if adding the record
                    // throws.
                    rs.closeRecordStore();
                    System.gc();
                }
            } catch(Exception e) {
                // Loading goes on without the record
                System.out.println("Exception in recordstore: " + e);
            }

            // This is set even when the store failed, so isFirstRun answers false from the cache
            // for the rest of this object's life.
            recordState   = 0;  // Not new

            menuOpen      = false;
            selectedIndex = 0;

            // Glyph widths in pixels, indexed by toGlyphIndex()
            charWidths = new int[100];
            // Every glyph first gets the default width of 8; the table below overrides some
            // indexes, and any index not listed keeps 8.
            for (int i = 0; i < charWidths.length; i++) {
                charWidths[i] = defaultCharWidth;
            }

            charWidths[0] = 4;
            charWidths[1] = 3;
            charWidths[2] = 5;
            charWidths[3] = 10;
            charWidths[4] = 7;
            charWidths[6] = 10;
            charWidths[7] = 3;
            charWidths[8] = 5;
            charWidths[9] = 5;
            charWidths[10] = 7;
            charWidths[11] = 9;
            charWidths[12] = 3;
            charWidths[13] = 5;
            charWidths[14] = 3;
            charWidths[15] = 6;
            charWidths[17] = 5;
            charWidths[26] = 3;
            charWidths[27] = 3;
            charWidths[31] = 7;
            charWidths[32] = 13;
            charWidths[33] = 11;
            charWidths[35] = 9;
            charWidths[36] = 9;
            charWidths[39] = 10;
            charWidths[41] = 3;
            charWidths[42] = 7;
            charWidths[43] = 10;
            charWidths[45] = 11;
            charWidths[46] = 9;
            charWidths[47] = 10;
            charWidths[48] = 9;
            charWidths[49] = 10;
            charWidths[50] = 9;
            charWidths[51] = 9;
            charWidths[52] = 9;
            charWidths[53] = 9;
            charWidths[54] = 11;
            charWidths[55] = 15;
            charWidths[56] = 9;
            charWidths[57] = 9;
            charWidths[58] = 9;
            charWidths[59] = 11;
            charWidths[60] = 11;
            charWidths[61] = 4;
            charWidths[62] = 9;
            charWidths[63] = 9;
            charWidths[64] = 11;
            charWidths[65] = 10;
            charWidths[66] = 9;
            charWidths[67] = 11;
            charWidths[68] = 10;
            charWidths[69] = 4;
            charWidths[70] = 9;
            charWidths[71] = 9;
            charWidths[72] = 3;
            charWidths[73] = 8;
            charWidths[74] = 9;
            charWidths[75] = 9;
            charWidths[76] = 9;
            charWidths[77] = 11;
            charWidths[78] = 9;
            charWidths[79] = 4;
            charWidths[80] = 10;
            charWidths[81] = 9;
            charWidths[82] = 9;
            charWidths[83] = 5;
            charWidths[84] = 11;
        }

        // The sprite sheet holds the font glyphs as well as the arrow, logo, bar and OK sprites; a
        // failed load is only printed, and spriteSheet stays null.
        if (step == 1) {                                                                    // Load spritesheet
            try {
                spriteSheet = Image.createImage("/ig_spr");
            } catch (Exception e) {
                System.out.println("Exception loading sprites: " + e);
            }
        }

        // Load game splash...
        if (step > 1 && step < 2 + gameCount) {
            try {
                // Step k loads resource /ig_(k-2); for example, step 2 fills splashImages[0] from
                // /ig_0.
                splashImages[step - 2] = Image.createImage("/ig_" + Integer.toString(step   - 2));
            } catch (Exception e) {
                System.out.println("Exception loading games splash: /ig_" + Integer.toString(step - 2) + " Exception: " + e);
            }
        }

        // All loaded...
        if (step == 2 + gameCount) {
            // Reached one call after the last splash, so the bar is full at
            // (w/2)*(gameCount+2)/(gameCount+2).
            return true;
        }

        return false;
    }

    /**
     * Draws one frame in a fixed order: background, title, blinking label, arrows, soft keys, then
     * the menu on top. It then handles the key code stored by updateFrame. It returns true only
     * when Fire is pressed with menuChoiceYes false.
     */
    private boolean drawFrame() { // Frame loop
        // Clear screen
        graphics.setColor(0xFF000000);
        // MIDP setColor ignores the top byte, so this is plain black, and drawSplash fills with
        // it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawSplash(graphics, 0, 255, 0, false, 0, screenHeight);

        // Blinking...
        if (System.currentTimeMillis() - lastBlinkTime > blinkPeriod) {
            // Toggles at most once per call, so the real blink period is 500 ms rounded up to the
            // frame rate.
            blinkOn       = !blinkOn;
            lastBlinkTime = System.currentTimeMillis();
        }

        // Trace from 0: five ticks take the offset to 5. On the sixth tick the direction turns to
        // -1, and the -1 branch runs in the same tick, giving 4. The offset then falls to 0, and
        // the next tick only turns the direction back to 1, so the offset stays within 0 to 5.
        if (System.currentTimeMillis() - lastMoveTime > movePeriod) {
            if (arrowDirection == 1) {
                if (moveCounter < moveSteps) {
                    moveCounter++;
                    arrowOffset++;
                } else {
                    moveCounter   = 0;
                    arrowDirection  = -1;
                }
            }

            if (arrowDirection == -1) {
                if (moveCounter < moveSteps) {
                    moveCounter++;
                    arrowOffset--;
                } else {
                    moveCounter   = 0;
                    arrowDirection  = 1;
                }
            }

            lastMoveTime = System.currentTimeMillis();
        }


        // Reset every frame while the menu is shown; the counters keep running underneath.
        if (menuOpen) {
            arrowOffset = 0;
            blinkOn     = false;
        }

        // Draw title
        if (selectedIndex < gameCount) {
            // Game splash
            graphics.drawImage(splashImages[selectedIndex], screenWidth >> 1, splashY, Graphics.TOP | Graphics.HCENTER);
            // The game title wraps at 25 px less than the screen width.
            String  trimmedLabel = wrapText(labels[selectedIndex], (screenWidth - 25));
            // splitCount ends as the number of lines, one more than the count of '^'. The title is
            // placed so its last line ends at the bottom: with height 320, 2 lines and a line
            // height of 16, it starts at 320 - 2*18 = 284.
            int     splitCount   = 1;

            // Check number of splits to determine start draw position..
            for (int i = 0; i < trimmedLabel.length(); i++) {
                // 94 is '^', the line-break mark that wrapText inserts.
                if (trimmedLabel.charAt(i) == 94) {
                    splitCount++;
                }
            }

            // Game title...
            drawMultiline(graphics, trimmedLabel, screenWidth >> 1, screenHeight - splitCount * (lineHeight + 2), lineHeight + 2, Graphics.HCENTER);
        } else {
            // Operator splash
            graphics.drawRegion(spriteSheet, logoX, logoY, logoWidth, logoHeight, 0, screenWidth >> 1, iconY, Graphics.TOP | Graphics.HCENTER);
            // The operator text wraps at 40 px less than the screen width and is centred
            // vertically: with height 320 and 2 lines, (320 - 36) >> 1 = 142.
            String  trimmedLabel = wrapText(labels[selectedIndex], (screenWidth - 40));
            int     splitCount   = 1;

            // Check number of splits to determine start draw position..
            for (int i = 0; i < trimmedLabel.length(); i++) {
                if (trimmedLabel.charAt(i) == 94) {
                    splitCount++;
                }
            }

            // Operator title...
            drawMultiline(graphics, trimmedLabel, screenWidth >> 1, (screenHeight - splitCount * (lineHeight + 2)) >> 1, lineHeight + 2, Graphics.HCENTER);
        }

        // Blink the button label
        if (blinkOn) {
            // A red box behind the label makes it flash on and off with blinkOn.
            graphics.setColor(0xFFFF0000);
            graphics.setClip(0, 0, screenWidth, screenHeight);

            if (selectedIndex < gameCount) {
                // Game
                if (urls[selectedIndex] != null && urls[selectedIndex].length() > 6) { // Only a URL longer than 6 characters counts as set
                    // The OK label may hold '^', so the box uses the widest line plus 8 px and is
                    // two lines tall plus 5 px.
                    labelWidth  = 8 + measureMaxLineWidth(buttonLabels[0]);
                    labelHeight = 5 + (lineHeight << 1);
                    graphics.fillRect((screenWidth - labelWidth) >> 1, ((screenHeight >> 1) - lineHeight - 1), labelWidth, labelHeight);
                    drawMultiline(graphics, buttonLabels[0], screenWidth >> 1, ((screenHeight >> 1) - lineHeight), lineHeight, Graphics.HCENTER);
                }
            } else {
                // Operator
                if (urls[selectedIndex] != null && urls[selectedIndex].length() > 6) {
                    // The download hint is one line; its box is its width plus 8 px, by a line
                    // height plus 5 px.
                    hintWidth  = 8 + measureWidth(buttonLabels[1]);
                    hintHeight = 5 + lineHeight;
                    // The hint box is centred 40 px below the middle of the screen; the 1 px
                    // offset matches the label's top margin in the game case.
                    graphics.fillRect((screenWidth - hintWidth) >> 1, ((screenHeight >> 1) + 40 + (hintHeight >> 1) - (lineHeight >> 1) - 1), hintWidth, hintHeight);
                    drawText(graphics, buttonLabels[1], screenWidth >> 1, (screenHeight >> 1) + 40 + (hintHeight >> 1) - (lineHeight >> 1), Graphics.HCENTER);
                }
            }
        }


        // Draw arrows
        if (!leftPressed) {
            // The left arrow sits arrowOffset px from the left edge, centred vertically.
            graphics.drawRegion(spriteSheet, leftArrowX, leftArrowY, leftArrowWidth, leftArrowHeight, 0, arrowOffset, (screenHeight - leftArrowHeight) >> 1, Graphics.TOP | Graphics.LEFT);
        } else {
            // pressTicks counts the frames drawn with a pressed arrow.
            graphics.drawRegion(spriteSheet, leftArrowPressedX, leftArrowPressedY, leftArrowPressedWidth, leftArrowPressedHeight, 0, arrowOffset, (screenHeight - leftArrowPressedHeight) >> 1, Graphics.TOP | Graphics.LEFT);
            pressTicks++;
        }

        if (!rightPressed) {
            // The right edge sits at screenWidth - arrowOffset, mirroring the left arrow.
            graphics.drawRegion(spriteSheet, rightArrowX, rightArrowY, rightArrowWidth, rightArrowHeight, 0, screenWidth - arrowOffset, (screenHeight - rightArrowHeight) >> 1, Graphics.TOP | Graphics.RIGHT);
        } else {
            graphics.drawRegion(spriteSheet, rightArrowPressedX, rightArrowPressedY, rightArrowPressedWidth, rightArrowPressedHeight, 0, screenWidth - arrowOffset, (screenHeight - rightArrowPressedHeight) >> 1, Graphics.TOP | Graphics.RIGHT);
            pressTicks++;
        }

        // After five pressed frames, both arrows go back to the normal sprite.
        if (pressTicks == 5) {           // Arrow press is done...
                leftPressed  = false;
                rightPressed = false;
                pressTicks   = 0;
        }

        // The soft keys are drawn after the arrows, and the menu after them, so the menu covers
        // everything.
        drawButtons();

        if (menuOpen) {
            // drawChoiceMenu is handed the current choice to draw.
            dialog.drawChoiceMenu(graphics, menuChoiceYes);
        }

        // Handle key presses
        switch (keyAction) {
            // Fire acts on the menu if it is open; otherwise it follows the selected entry's URL,
            // and does nothing when there is none.
            case 1: {
                // Fire
                if (menuOpen) {
                    if (menuChoiceYes) {
                        menuOpen = false;
                    } else {
                        // Reset state of addads...
                        loaded        = false;
                        // Clearing loaded makes the next updateFrame calls run every load step
                        // again, including the record-store step.
                        loadStep      = 0;
                        menuChoiceYes = true;
                        // updateFrame sees true and calls unloadImages.
                        return true;
                    }
                } else {
                    // Download...
                    if (urls[selectedIndex] != null && urls[selectedIndex].length() > 6) {
                        // If the request succeeds, this also ends the application.
                        openDownloadLink(selectedIndex);
                    }
                }
            } break;
            
            // The menu key only toggles the menu; choices are made with Fire.
            case 2: {
                // Menu
                if (menuOpen) {
                    menuOpen = false;
                } else {
                    menuOpen = true;
                }
            } break;
            
            // Moving left from index 0 wraps to the operator entry at gameCount; moving right from
            // gameCount wraps to 0.
            case 3: {
                // Left key
                if (menuOpen) {
                    menuChoiceYes = !menuChoiceYes;
                } else {
                    leftPressed = true;
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = gameCount;
                    }
                }
            } break;
            
            case 4: {
                // Right key
                if (menuOpen) {
                    menuChoiceYes = !menuChoiceYes;
                } else {
                    rightPressed = true;
                    if (selectedIndex < gameCount) {
                        selectedIndex++;
                    } else { // back to first game
                        selectedIndex = 0;
                    }
                }
            } break;
            
            // Keys 5 and 6 do nothing while the menu is closed.
            case 5: {
                if (menuOpen) {
                    menuChoiceYes = !menuChoiceYes;
                }
            } break;
            
            case 6: {
                if (menuOpen) {
                    menuChoiceYes = !menuChoiceYes;
                }
            } break;
        }

        // Every path except the confirmed exit returns false, so the caller keeps calling
        // updateFrame.
        return false;
    }

    /**
     * Draws the bar sprite in one bottom corner and the OK sprite in the other. leftLayout mirrors
     * them, and the OK region changes while the menu is open.
     */
    public final void drawButtons() {
        // Draw soft key icons...
        if (leftLayout) {           // Bar bottom-left, OK button bottom-right...
            // Anchored at (0, screenHeight) with BOTTOM | LEFT, so the bar's bottom-left corner
            // touches the screen corner.
            if ((urls[selectedIndex] != null && urls[selectedIndex].length() > 6) || menuOpen) {
                // The soft-key icons sit in the bottom corners. The bar shows only when a URL is
                // set or the menu is open.
                graphics.drawRegion(spriteSheet, barX, barY, barWidth, barHeight, 0, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (menuOpen) {
                // While the menu is open, the pressedOk region replaces the normal OK sprite.
                graphics.drawRegion(spriteSheet, pressedOkX, pressedOkY, pressedOkWidth, pressedOkHeight, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            } else {
                graphics.drawRegion(spriteSheet, okButtonX, okButtonY, okButtonWidth, okButtonHeight, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
        } else {                    // Bar bottom-right, OK button bottom-left...
            if ((urls[selectedIndex] != null && urls[selectedIndex].length() > 6) || menuOpen) {
                graphics.drawRegion(spriteSheet, barX, barY, barWidth, barHeight, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }

            if (menuOpen) {
                graphics.drawRegion(spriteSheet, pressedOkX, pressedOkY, pressedOkWidth, pressedOkHeight, 0, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                return;
            } else {
                graphics.drawRegion(spriteSheet, okButtonX, okButtonY, okButtonWidth, okButtonHeight, 0, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
        }
    }


    /**
     * Answers true while the store has no records, and caches the answer in recordState after the
     * first successful check. The cache is not updated when a record is added later, except
     * through load step 0, which sets it to 0.
     */
    public final boolean isFirstRun() {
        if (recordState == -1) {             // Actual check not yet done...
            try {
                // Creating the store when it is missing means a missing store counts as a first
                // run.
                RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
                if (rs.getNumRecords() > 0) { // Not first run
                    rs.closeRecordStore();
                    recordState = 0;
                    System.gc();
                    return false;
                } else {                      // First run
                    rs.closeRecordStore();
                    recordState = 1;
                    System.gc();
                    return true;
                }
            } catch(Exception e) {
                System.out.println("Exception in recordstore: " + e);
                // Failures return true without caching, so the next call tries the store again.
                return true;
            }
        } else if (recordState == 0) {       // known to be not new
            return false;
        } else if (recordState == 1) {       // known to be new
            return true;
        }

        // Should never reach this?
        return false;
    }


    /**
     * Needs no loading: it uses only the record store, the shared blink phase and a badge image
     * loaded on demand.
     */
    public final void drawNewBadge(Graphics rgw, int x, int y) {
        // Do nothing if not first run
        if (!isFirstRun()) {
            return;
        }

        // Otherwise delegate blinking and draw at desired location
        if (System.currentTimeMillis() - lastBlinkTime > blinkPeriod) {
            // Sharing lastBlinkTime with drawFrame keeps the badge in step with the carousel's
            // blinking if both run.
            blinkOn       = !blinkOn;
            lastBlinkTime = System.currentTimeMillis();
        }

        if (blinkOn) {
            // Loaded on the first visible phase; unloadImages clears it, so it can load again
            // later.
            if (newBadgeImage == null) {
                try {
                    newBadgeImage = Image.createImage("/ig_new");
                } catch (Exception e) {
                    System.out.println("Exception loading sprites: " + e);
                }
            }
            rgw.drawImage(newBadgeImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Maps a character code to a cell of the font grid used by drawGlyph and to an index into
     * charWidths.
     */
    public final int toGlyphIndex(int aInput) {      // Mapping character value to glyph index on sprite sheet
        int tmp = aInput;

        if (aInput < 91) {                           // Standard ASCII
            // Codes below 91 move down by 32: 'A' (65) becomes 33 and '0' (48) becomes 16.
            tmp = aInput - 32;
        } else {                                     // Accented Latin-1 capitals and punctuation
            // Codes of 91 or more that are not listed here are returned unchanged.
            if (aInput == 193) {
                tmp = 59;
            }
            if (aInput == 211) {
                tmp = 60;
            }
            if (aInput == 205) {
                tmp = 61;
            }
            if (aInput == 201) {
                tmp = 62;
            }
            if (aInput == 218) {
                tmp = 63;
            }
            if (aInput == 196) {
                tmp = 64;
            }
            if (aInput == 214) {
                tmp = 65;
            }
            if (aInput == 220) {
                tmp = 66;
            }
            if (aInput == 192) {
                tmp = 67;
            }
            if (aInput == 210) {
                tmp = 68;
            }
            if (aInput == 204) {
                tmp = 69;
            }
            if (aInput == 200) {
                tmp = 70;
            }
            if (aInput == 217) {
                tmp = 71;
            }
            if (aInput == 161) {
                tmp = 72;
            }
            if (aInput == 191) {
                tmp = 73;
            }
            if (aInput == 223) {
                tmp = 74;
            }
            if (aInput == 199) {
                tmp = 75;
            }
            if (aInput == 209) {
                tmp = 76;
            }
            if (aInput == 194) {
                tmp = 77;
            }
            if (aInput == 202) {
                tmp = 78;
            }
            if (aInput == 206) {
                tmp = 79;
            }
            if (aInput == 212) {
                tmp = 80;
            }
            if (aInput == 219) {
                tmp = 81;
            }
            if (aInput == 203) {
                tmp = 82;
            }
            if (aInput == 207) {
                tmp = 83;
            }
            if (aInput == 195) {
                tmp = 84;
            }
        }

        return tmp;
    }

    /**
     * Sums the glyph widths and skips '^', CR and LF; an empty string measures 0.
     */
    public final int measureWidth(String text) {
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            if ((text.charAt(i) == 94) || (text.charAt(i) == 13) || (text.charAt(i) == 10)) {
                // Linefeed, not width char...
            } else {
                width += charWidths[toGlyphIndex(text.charAt(i))];
            }
        }

        return width;
    }

    /**
     * Inserts '^' breaks between words so that each line stays near maxWidth. Example with a 4 px
     * space, words of 40, 30 and 50 px and maxWidth 80: 40 + 34 = 74 stays on the line, 74 + 54 =
     * 128 breaks, and the result is "W1 W2^W3". One word wider than maxWidth is not split.
     */
    public final String wrapText(String text, int maxWidth) {
        int           nextSpace   = 0,
                      wordLength  = 1,
                      tryLength   = 0,
                      lineWidth   = 0;

        String        outputText  = "";
        String        nextWord    = "";

        // A text whose width is exactly maxWidth still goes through wrapping.
        if (measureWidth(text) < maxWidth) {
            // Fits on one line...
            return text;
        }

        nextSpace  = text.indexOf(' ');

        // Text with no space, or starting with a space, is returned unchanged however wide it is.
        if (nextSpace > 0) {
            nextWord   = text.substring(0, nextSpace);
            lineWidth  += measureWidth(nextWord);

            while (wordLength > 0) {
                outputText = outputText + nextWord;

                // Rest of the text, starting with the space before the next word
                nextWord   = text.substring(nextSpace, text.length());
                // Finds the next space after the current one; tryLength is -1 when the current
                // word is the last one.
                tryLength  = nextWord.substring(1, nextWord.length()).indexOf(' ');
                wordLength = tryLength + 1;

                if (wordLength > 0) {
                    nextWord = text.substring(nextSpace, nextSpace + wordLength);
                }

                lineWidth += measureWidth(nextWord);

                // The wrapped line restarts with the width of the word alone, not counting its
                // removed space.
                if (lineWidth > maxWidth) {
                    // Replace the leading space with a line break
                    nextWord  = "^" + nextWord.substring(1, nextWord.length());
                    lineWidth = measureWidth(nextWord.substring(1, nextWord.length()));
                }

                // A middle word is appended at the top of the next loop pass; the last word has to
                // be appended here because the loop ends.
                if (wordLength <= 0) {
                    outputText = outputText + nextWord;
                }
                nextSpace = nextSpace + wordLength;
            }
        } else {
            outputText = text;
        }

        return outputText;
    }

    /**
     * Draws each '^'-separated part at y, y + lineheight and so on, with the same x and alignment.
     */
    public final void drawMultiline(Graphics g, String caption, int x, int y, int lineheight, int alignment) {
        int     nextSplit = 0;
        String  output    = caption;

        nextSplit = output.indexOf('^');
        // A '^' at index 0 ends the splitting, and the rest is drawn as one line with drawText
        // skipping the mark.
        while(nextSplit > 0) {
            drawText(g, output.substring(0, nextSplit), x, y, alignment);
            output    = output.substring(nextSplit + 1, output.length());
            nextSplit = output.indexOf('^');
            y = y + lineheight;
        }

        drawText(g, output, x, y, alignment);
    }

    /**
     * Returns the width of the widest '^'-separated line; this sizes the OK label box in
     * drawFrame.
     */
    public final int measureMaxLineWidth(String caption) {
        int maxWidth  = 0,
            nextSplit = 0;
        String output = caption;
        String text   = null;

        nextSplit = output.indexOf('^');
        while(nextSplit > 0) {
            text  = output.substring(0, nextSplit);
            if (measureWidth(text) > maxWidth) {
                maxWidth = measureWidth(text); // longest width
            }
            output    = output.substring(nextSplit + 1, output.length());
            nextSplit = output.indexOf('^');
        }

        if (measureWidth(output) > maxWidth) {
            maxWidth = measureWidth(output);
        }

        return maxWidth;
    }

    /**
     * Draws one line glyph by glyph from a start x chosen by the alignment; any alignment other
     * than RIGHT or HCENTER starts at x.
     */
    public final void drawText(Graphics g, String text, int x, int y, int alignment) {
        int textLength = measureWidth(text);
        int startPos   = 0;

        switch(alignment) {
            case Graphics.RIGHT:
                startPos = x - textLength;
                break;

            case Graphics.LEFT:
                startPos = x;
                break;

            case Graphics.HCENTER:
                // Example: a text 60 px wide centred on x = 120 starts at 90.
                startPos = x - (textLength >> 1);
                break;

            default:
                startPos = x;
                break;
        }

        for (int i = 0; i < text.length(); i++) {
            if ((text.charAt(i) == 94) || (text.charAt(i) == 13) || (text.charAt(i) == 10)) {
                // Line break characters are not drawn
            } else {
                // Each glyph moves the pen by its own table width, the same width measureWidth
                // adds.
                drawGlyph(g, text.charAt(i), startPos, y);
                startPos = startPos + charWidths[toGlyphIndex(text.charAt(i))];
            }
        }
    }

    /**
     * Copies one glyph cell from the sprite sheet.
     */
    public final void drawGlyph(Graphics g, int input, int x, int y) {
        int glyphIndex = toGlyphIndex(input);

        // Sprite font is laid out as a 16-column grid of 16x16 cells
        int posX = ((glyphIndex % 16) * 16) ;
        // Example: glyph 33 sits at column 33 % 16 = 1 and row 33 >> 4 = 2, so its cell starts at
        // (16, 32).
        int posY = (glyphIndex >> 4) * 16;

        // The cell is cut to the glyph's width, so narrow glyphs leave no gap.
        g.drawRegion(spriteSheet, posX, posY, charWidths[glyphIndex], lineHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads /Res/splash.png once and keeps it; only the Graphics argument is used.
     */
    public final void drawSplash(Graphics aGraphics, int aX, int aY, int aR, boolean aDoR, int aEffect, int aHeight) {
        try {
            if (splashImage == null) {
                splashImage = Image.createImage("/Res/splash.png");
            }
        } catch (Exception e) {
            System.out.println("Exception loading sprites: " + e);
        }

        // The fill uses the Graphics object's current colour, so callers set the colour they want
        // as the background first.
        aGraphics.setClip(0, 0, screenWidth, screenHeight);
        aGraphics.fillRect(0, 0, screenWidth, screenHeight);
        aGraphics.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Hands the URL to the platform and then destroys the app; if either call throws, only a
     * message is printed and the carousel stays.
     */
    public final void openDownloadLink(int selection) {
        try {
            midlet.platformRequest(urls[selection]);
            GloftAU3D.instance.destroyApp(true);
        } catch (Exception ex) {
            System.out.println("Cannot start download...");
        }

        return;
    }

    /**
     * Frees the glyph widths, the badge and the game splashes, but keeps spriteSheet and
     * splashImage; reloading rebuilds the widths and splashes.
     */
    public final void unloadImages() {
        charWidths  = null;

        newBadgeImage = null;

        for (int i = 0; i < gameCount; i++) {
            splashImages[i] = null;
        }

        System.gc();
    }

    /**
     * Fills a bar half the screen wide, a quarter in from the left and two thirds down. Example:
     * width 240 and step 2 of 5 give a fill of 120*2/5 = 48 px.
     */
    private void drawProgressBar(Graphics g, int loadStep, int loadStepCount) {
        drawSplash(g, 0, 255, 0, false, 0, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawRect((screenWidth >> 2), 2 * screenHeight / 3, (screenWidth >> 1), 10);
        g.fillRect((screenWidth >> 2), 2 * screenHeight / 3, ((screenWidth >> 1) * loadStep) / loadStepCount, 10);
    }
    
    /**
     * Drops every reference the card holds; after this, any draw or load call fails, so the card
     * must not be used again.
     */
    public final void dispose() {
        // Clean up
        for (int i = 0; i < this.urls.length; i++) {
            this.urls[i] = null;
        }
        this.urls = null;
        
        for (int i = 0; i < this.labels.length; i++) {
            this.labels[i] = null;
        }
        this.labels = null;
        
        for (int i = 0; i < this.buttonLabels.length; i++) {
            this.buttonLabels[i] = null;
        }
        this.buttonLabels = null;
               
        this.recordStoreName = null;
        
        this.spriteSheet = null;
        
        for (int i = 0; i < this.splashImages.length; i++) {
            this.splashImages[i] = null;
        }
        this.splashImages = null;
        
        this.newBadgeImage = null;
        this.splashImage = null;
        
        this.charWidths = null;
        this.recordStoreName = null;
        
        this.midlet = null;
        this.dialog = null;
        this.graphics = null;
        
        System.gc();
        
        return;
    }
}
