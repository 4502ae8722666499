import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameScreen implements ScreenMetrics, Drawable {

    public static int currentScreen;
    public static int gameMode;
    public static int elapsedTime;
    public static int buttonCount;
    public static boolean paused2;
    public static boolean hasPendingShot;

    public static int activeItem = -1;

    public static boolean paused3 = false;
    public static boolean hasPendingAction = false;

    public static int[] slotValues = new int[8];

    public static final int[] blipColorsRed;
    static int[] blipColorsGreen;
    static int blipColorsBlue;

    public static boolean minimapVisible;

    public static int fadeCount;
    public static Image gfxLogo;

    public static final int[] blipIconsSmall;
    public static final int[] blipIconsLarge;
    public static final int[] blipIconsPlain;
    public static final int[] targetIcons;
    public static final int[] enemyIcons;
    public static int flashTimer;
    public static int cameraY;
    public static int cursorY;
    public static int lastCellY;
    public static int itemCount2;
    public static int lastScore;
    public static int combo;
    public static int level;
    public static int[] minimapPixels;
    public static int bufWidth;
    public static int bufHeight;
    static int minimapLeft;
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    static int clipBottom;

    public static byte[] mapBytes;

    static int frameLimit;

    // =========================
    // MENU INPUT STATE
    // =========================
    public static boolean menuInputLock;
    public static boolean selectPressed;

    public static boolean actionQueued;
    public static int animationTicks;
    public static FrameSet[] sprites;
    public static int saveChecksum;
    public static Image dotImage;
    public static Image gradientBottom;
    public static int colorBase;
    public static int coins;
    public static int goldSnapshot;
    public static int scoreAnimTimer;
    public static int[] levelValues;
    public static int[] savedStats;
    public static int pendingItemId;
    public static int fadeTimer;
    public static boolean inCinematic;
    public static final int maxRounds;
    public static int progress;
    public static int state;
    public static int lastWeapon;
    public static boolean showFps;
    public static int levelIndex;
    public static Unit player2;
    public static Unit activeEntity;
    public static int currentLevelId;

    public static byte[] flags;
    public static String playerName;
    public static int itemKind;
    public static int itemLevel;
    public static int itemType;
    public static int itemY;
    public static int[][] dialogLines; // [i][0]: text id, [i][1]: value passed on when chosen
    public static int lineCursor;
    public static int argIndex; // count of lines
    public static String dialogKey;

    public static Unit currentUnit;
    public static Sprite arrowSprite;
    public static Sprite dialogAvatar;

    public static short[] dialogLineData;

    public static Sprite dialogPanel;
    public static Sprite eventSprite;
    public static boolean locked;

    private void updateHud() throws Exception {
        // The displayed counter moves toward coins by 11 per frame while the gap exceeds 11, then
        // by 1. From 70 toward 100 it goes 81, 92, 93 ... 100. Every change restarts the 30-frame
        // display timer.
        if (colorBase < coins) {
            if ((Math.abs(Math.abs(coins - colorBase)) > 11)) {
                colorBase += 11;
            } else {
                colorBase++;
            }
            scoreAnimTimer = 30;

        } else if (colorBase > coins) {
            if (Math.abs(Math.abs(coins - colorBase)) > 11) {
                colorBase -= 11;
            } else {
                colorBase--;
            }
            scoreAnimTimer = 30;
        }

        // The counter stays on screen for 30 frames after it settles, or always when levelIndex is
        // above 9.
        if (levelIndex > 9 || scoreAnimTimer > 0) {
            int originalColartbala = colorBase;
            // The counter shows three digit frames, so 345 draws 3, 4, 5. From 1000 upward the
            // first frame index passes 9.
            int original1 = originalColartbala / 100;
            int original2 = (originalColartbala % 100) / 10;
            int original3 = originalColartbala % 10;
            sprites[9].paintFrame(GameScreen.screenGraphics, 205, 0, 0, 0);

            sprites[9].paintFrame(GameScreen.screenGraphics, 0 + original1, 44, 16, 0);
            sprites[9].paintFrame(GameScreen.screenGraphics, 0 + original2, 54, 16, 0);
            sprites[9].paintFrame(GameScreen.screenGraphics, 0 + original3, 64, 16, 0);
            if (scoreAnimTimer > 0) {
                scoreAnimTimer--;
            }

        }
        if (!Unit.airborne && activeItem == -1 && !hasPendingAction) {
            // The current value is capped at the stats2[2] value before it chooses a frame or bar
            // width.
            if (player2.stats2[1] > player2.stats2[2]) {
                player2.stats2[1] = player2.stats2[2];
            }
            int value = player2.stats2[1];
            int scale = 1;
            if (player2.action == 132 && Unit.isReady(player2.stats2)) {
                value = 0;
            }

            if (Unit.escaping) {

                sprites[9].paintFrame(GameScreen.screenGraphics, 93, 535, GameScreen.getScreenHeight(), 0);
                sprites[9].paintFrame(GameScreen.screenGraphics, 0 + player2.altStats[1], 520, 341, 0);
                sprites[9].paintFrame(GameScreen.screenGraphics, 0, 592, 341, 0);
                sprites[9].paintFrame(GameScreen.screenGraphics, 0, 601, 341, 0);
                sprites[9].paintFrame(GameScreen.screenGraphics, 1, 610, 341, 0);
                System.out.println("in Sniper Cine :");

                sprites[17].paintFrame(GameScreen.screenGraphics, 49, 640, 230, 0);
                setHitArea(3, 53, 15, 600, 184, 40, 46);
            } else {
                int spriteWidth;
                int spriteHeight;
                int locX = 0;
                int locY = 0;
                switch (player2.stats2[0]) {
                    case 8:
                        sprites[9].paintFrame(GameScreen.screenGraphics, 94 - player2.stats2[1], 535,
                                GameScreen.getScreenHeight(), 0);
                        spriteWidth = sprites[9].frameWidth(94);
                        spriteHeight = sprites[9].frameHeight(94);
                        int frameno = 45;
                        if (player2.stats[21] == 1) {
                            frameno = 47;
                            setHitArea(getButtonCount(), 48, 3, 605, 245, 35, 35);
                        }
                        if (!Unit.busy || (player2.alternateTarget.sprite.state != 1 && !Unit.autoMode)) {
                            sprites[17].paintFrame(GameScreen.screenGraphics, frameno, 640, 292, 0);
                        }
                        sprites[9].paintFrame(GameScreen.screenGraphics, 0 + player2.altStats[1], 520, 341, 0);
                        break;

                    case 11:
                        sprites[9].paintFrame(GameScreen.screenGraphics, 238 - player2.stats2[1], 538,
                                GameScreen.getScreenHeight(), 0);
                        sprites[9].paintFrame(GameScreen.screenGraphics, 0 + player2.altStats[1], 520, 341, 0);
                        spriteWidth = sprites[9].frameWidth(94);
                        spriteHeight = sprites[9].frameHeight(94);
                        int frameno1 = 45;
                        if (player2.stats[21] == 1) {
                            frameno1 = 47;
                            setHitArea(getButtonCount(), 48, 3, 605, 245, 35, 35);
                        }
                        if (!Unit.busy || (player2.alternateTarget.sprite.state != 1 && !Unit.autoMode)) {

                            int y = 292;
                            if (frameno1 == 47) {
                                y = 292;
                            } else if (frameno1 == 45) {
                                y = 240;
                            }
                            sprites[17].paintFrame(GameScreen.screenGraphics, frameno1, 640, y, 0);
                        }

                        break;

                    case 1:
                    case 6:
                        spriteWidth = sprites[9].frameWidth(25);
                        spriteHeight = sprites[9].frameHeight(25);

                        sprites[9].paintFrame(GameScreen.screenGraphics, 25, 535, GameScreen.getScreenHeight(), locY);
                        sprites[9].paintFrame(GameScreen.screenGraphics, 26, 535, GameScreen.getScreenHeight(), locY);
                        sprites[9].paintFrame(GameScreen.screenGraphics, 0 + player2.altStats[1], 520, 341, 0);
                        break;

                    case 10:
                        sprites[9].paintFrame(GameScreen.screenGraphics, 87, 538, GameScreen.getScreenHeight(), locY);
                        sprites[9].paintFrame(GameScreen.screenGraphics, 0 + player2.altStats[1], 520, 341, 0);
                        spriteWidth = sprites[9].frameWidth(87);
                        spriteHeight = sprites[9].frameHeight(87);
                        scale = 4;
                        int ammo = player2.stats2[2];
                        int width = ammo;
                        // The bar clip width scales stats2[2] so that 2000 fills 60 pixels, plus 2
                        // when it is non-zero. For example, 1000 gives 30 + 2 = 32.
                        width = (width * 60) / 2000;
                        if (ammo > 0) {
                            width += 2;
                        }
                        GameScreen.screenGraphics.setClip(540, 313, width, 8);
                        sprites[9].paintFrame(GameScreen.screenGraphics, 88, locX, GameScreen.getScreenHeight(), locY);
                        // The full-screen clip is restored so the rest of the HUD is not cut to
                        // the bar.
                        GameScreen.screenGraphics.setClip(0, 0, GameScreen.getScreenWidth(),
                                GameScreen.getScreenHeight());
                        break;

                    case 5:
                        spriteWidth = sprites[9].frameWidth(25);
                        spriteHeight = sprites[9].frameHeight(25);
                        sprites[9].paintFrame(GameScreen.screenGraphics, 25, 535, GameScreen.getScreenHeight(), locY);
                        int width5 = value;
                        // The bar here is two pixels per unit plus 2, so a value of 15 gives a
                        // clip width of 32.
                        width5 = (width5 * 60) / 30;
                        if (value > 0) {
                            width5 += 2;
                        }
                        if (value > 0) {
                            GameScreen.screenGraphics.setClip(540, 313, width5, 8);
                            sprites[9].paintFrame(GameScreen.screenGraphics, 26, 535, GameScreen.getScreenHeight(),
                                    locY);
                            GameScreen.screenGraphics.setClip(0, 0, GameScreen.getScreenWidth(),
                                    GameScreen.getScreenHeight());
                        } else {
                            sprites[9].paintFrame(GameScreen.screenGraphics, 26, 535, GameScreen.getScreenHeight(),
                                    locY);
                        }
                        sprites[9].paintFrame(GameScreen.screenGraphics, 0 + player2.altStats[1], 520, 341, 0);
                        break;

                    default:
                        spriteWidth = sprites[9].frameWidth(24);
                        spriteHeight = sprites[9].frameHeight(24);
                        sprites[9].paintFrame(GameScreen.screenGraphics, 24 - value, 535, GameScreen.getScreenHeight(),
                                0);
                        sprites[9].paintFrame(GameScreen.screenGraphics, 0 + player2.altStats[1], 580, 341, 0);
                        break;
                }

                if (!(player2.stats2[0] == 8 || player2.stats2[0] == 11)
                        || (player2.stats[21] == 1 && !Unit.alarmed)
                        || (Unit.busy && (player2.alternateTarget.sprite.state == 1 || Unit.autoMode))) {
                    if (Unit.busy && (player2.alternateTarget.sprite.state == 1 || Unit.autoMode)) {
                        sprites[17].paintFrame(GameScreen.screenGraphics, 59, 640, 230, 0);
                    } else {
                        sprites[17].paintFrame(GameScreen.screenGraphics, 49, 640, 230, 0);
                    }
                }
                // This equals 639 - spriteWidth; a 100-pixel frame gives an x of 539.
                int ex = 605 - ((spriteWidth - 45) + 11);
                int yxxx = 540;
                if (spriteWidth > 140) {
                    yxxx = 540;
                } else {
                    yxxx = 590;
                }
                setHitArea(2, -7, 6, yxxx, 360 - spriteHeight, ex, spriteHeight);
                setHitArea(3, 42, 0, ex, 310, 45, 50);
                if (!(player2.stats2[0] == 1 || player2.stats2[0] == 9)) {
                    // The count is divided by 4 only for weapon type 10. Types 1 and 9 show no
                    // count.
                    int ammo = player2.stats2[2] / scale;

                    int num1 = ammo;
                    int num2 = (num1 % 100) / 10;
                    num1 /= 100;
                    int num3 = ammo % 10;
                    sprites[9].paintFrame(GameScreen.screenGraphics, 0 + num1, 592, 341, 0);
                    sprites[9].paintFrame(GameScreen.screenGraphics, 0 + num2, 601, 341, 0);
                    sprites[9].paintFrame(GameScreen.screenGraphics, 0 + num3, 610, 341, 0);
                }

            }
        }
        if (progress < maxRounds && state != 2 && state != 1 && state != 5 && player2.stats[21] != 1) {
            drawIntro();
        }

        if (player2.stats[22] == 1) {
            player2.sprite.setFrame(24);
            drawProgressBar((elapsedTime - Unit.frameCount2), 1000);
        }
        if (levelIndex == 9 && Unit.fieldFlagB) {
            Unit.resetSprite();
        }

        if (showFps) {
            GameScreen.fillScreen(-1978180);
            GameScreen.fillRect((GameScreen.getScreenWidth() >> 1) - 23, 0, 45, 15);

            // Adding 1 avoids dividing by zero when frameTime is 0. A frameTime of 33 shows 29.
            int fps = 1000 / (GameScreen.frameTime + 1);

            drawLocalizedText(
                    2,
                    0,
                    "FPS: " + fps,
                    (GameScreen.getScreenWidth() >> 1) - 23,
                    0,
                    20);
        }

    }

    private static void drawMessage() throws Exception {
        int offset = GameScreen.toPixel(itemY);
        if (dialogPanel != null) {
            sprites[9].paintFrame(GameScreen.screenGraphics, 82, GameScreen.getScreenWidth() >> 1,
                    GameScreen.getScreenHeight() + offset, 0);

            switch (itemType) {
                case 2:
                    if (itemType == 2 && itemKind == 26) {
                        Unit.sprites[itemKind].frameSlot = itemLevel;
                    }
                    break;
                default:
                    Unit.alternateFrameSets[itemKind].frameSlot = itemLevel;
                    break;
            }

            dialogPanel.setPosition(dialogPanel.x, 282 + offset + 45 - 26 + 16);
            dialogPanel.animate(GameScreen.frameTime);
            dialogPanel.advance();
            if (dialogPanel.x > GameScreen.getScreenWidth() >> 1) {
                drawLocalizedText(3, 4, playerName, 589, 288 + offset, 40);
                drawMarker(2, 0, 589, 288 + offset, 24);
            } else {
                drawLocalizedText(3, 4, playerName, 81, 288 + offset, 36);
                drawMarker(2, 0, 81, 288 + offset, 20);
            }
            sprites[9].paintFrame(GameScreen.screenGraphics, 233, GameScreen.getScreenWidth() >> 1,
                    GameScreen.getScreenHeight() + offset, 0);
            // The event sprite and the full 640x360 hit area appear only when itemY converts to a
            // zero offset. In this branch, that area is set only when gameMode is not 10.
            if (itemY == 0) {
                eventSprite.setAnimation(1, -1);
                eventSprite.setPosition(203, 237);
                eventSprite.animate(GameScreen.frameTime);
                eventSprite.advance();
                if (gameMode != 10) {
                    setHitArea(3, 53, 8, 0, 0, 640, 360);
                    return;
                }
            }
        } else {
            sprites[9].paintFrame(GameScreen.screenGraphics, 183, GameScreen.getScreenWidth() >> 1,
                    GameScreen.getScreenHeight() + offset, 0);
            drawLocalizedText(3, 4, playerName, 49, 288 + offset, 36);
            drawMarker(2, 0, 325, 310 + offset - 2, 3);
            if (itemY == 0) {
                eventSprite.setAnimation(1, -1);
                eventSprite.setPosition(203, 237);
                eventSprite.animate(GameScreen.frameTime);
                eventSprite.advance();
                setHitArea(3, 53, 8, 0, 0, 640, 360);
            }
        }

    }

    /**
     * Drawing the menu needs both units, so nothing is drawn until they exist.
     */
    private static void handleMenuInput() throws Exception {
        if (currentUnit == null || player2 == null)
            return;

        sprites[9].paintFrame(GameScreen.screenGraphics, 200, GameScreen.getScreenWidth() >> 1,
                GameScreen.getScreenHeight() >> 1, 0);

        if (currentUnit.kind == 2) {
            // For example, direction2 5 selects frame slot 2.
            Unit.sprites[currentUnit.spriteIndex].frameSlot = ((currentUnit.direction2 - 1) >> 1);
        } else {
            Unit.alternateFrameSets[currentUnit.spriteIndex].frameSlot = (currentUnit.cooldown % 10);
        }
        dialogAvatar.animate(GameScreen.frameTime);
        dialogAvatar.advance();

        Unit.alternateFrameSets[player2.spriteIndex].frameSlot = (player2.cooldown % 10);
        arrowSprite.animate(GameScreen.frameTime);
        arrowSprite.advance();

        drawLocalizedText(3, 4,
                getText(currentUnit.stats[Unit.cycleLengths[currentUnit.kind]] % 1000),
                255, 100, 3);
        sprites[2].setFrameGroup(0);
        sprites[2].drawText(GameScreen.screenGraphics, dialogKey, dialogLineData, 255, 160, 0, 99, 3);

        // Menu regions are cleared and registered again on every frame, one 100x30 area per line.
        clearMenuSelection();

        for (int i = 0; i < argIndex; i++) {
            sprites[2].setFrameGroup(0);
            sprites[2].drawText(GameScreen.screenGraphics, getText(dialogLines[i][0]), 340,
                    (250 + i * 40), 3);

            // While a choice is queued, the chosen line alternates between two frames each tick
            // for animationTicks ticks. After that, selectPressed is set and finishIntro commits
            // the choice on its next call.
            if (lineCursor == i) {
                if (actionQueued) {
                    if (animationTicks > 0) {
                        if (animationTicks % 2 == 0) {
                            sprites[17].paintFrame(GameScreen.screenGraphics, 40, 342, (250 + i * 40) + 2, 0);
                        } else {
                            sprites[9].paintFrame(GameScreen.screenGraphics, 201, 340, (250 + i * 40), 0);
                        }
                        animationTicks--;
                    } else {
                        actionQueued = false;
                        selectPressed = true;
                    }
                } else {
                    sprites[17].paintFrame(GameScreen.screenGraphics, 40, 342, (250 + i * 40) + 2, 0);
                }

                // The line's text is drawn again so it sits on top of the highlight.
                sprites[2].drawText(GameScreen.screenGraphics, getText(dialogLines[i][0]), 340, (250 + i * 40), 3);

            }
            setMenuRegion(i, i, 290, (250 + i * 40) - 15, 100, 30);
        }
        setSelectedMenu(lineCursor);
    }

    private static void finishIntro() {
        // With no lines there is nothing to move through or choose.
        if (argIndex < 1) {
            return;
        }

        // Input is ignored while the confirm blink plays.
        if (actionQueued) {
            return;
        }
        if (isSelectionActive()) {
            // A touched region moves the cursor only while menuInputLock is set.
            if (menuInputLock) {
                int id = getMenuRegionId();
                lineCursor = id;
            }
        }
        if (GameScreen.isKeyDown(8) || GameScreen.isKeyDown(1)) {
            lineCursor--;
            // Moving up from the first line wraps to the last line, and moving down from the last
            // line wraps to 0.
            if (lineCursor < 0) {
                lineCursor = argIndex - 1;
                return;
            }
        } else if (GameScreen.isKeyDown(14) || GameScreen.isKeyDown(2)) {
            lineCursor++;
            if (lineCursor >= argIndex) {
                lineCursor = 0;
                return;
            }
        } else if (GameScreen.isKeyDown(11) || GameScreen.isKeyDown(5) || selectPressed) {
            // The first confirm press only starts a 10-tick blink. The choice is applied once
            // handleMenuInput has set selectPressed.
            if (!selectPressed) {
                actionQueued = true;
                if (animationTicks == 0) {
                    animationTicks = 10;
                }
                return;
            }
            setState(lastWeapon);
            truncateMenuRegions(0);
            // Column 1 of the chosen dialog line is the value passed on.
            enterLevel(100, 0,
                    dialogLines[lineCursor][1], -1, -1);
            GameScreen.consumeKey();
        }
    }

    private static void drawTiledBackground(boolean useLight) {
        // Tiles are placed on a 25-pixel grid until the screen edge. The last row and column may
        // overhang.
        for (int x = 0; x < GameScreen.getScreenWidth(); x += 25) {
            for (int y = 0; y < GameScreen.getScreenHeight(); y += 25) {
                if (useLight) {
                    GameScreen.drawImage(dotImage, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    GameScreen.drawImage(gradientBottom, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private static boolean isInMenuMode() {
        return (state == 9) || (state == 11) || (state == 2)
                || (state == 1) || inCinematic;
    }

    private static void finishIntro2() {
        locked = false;
        // Only ammo slots 2, 5, 8, 10 and 11 are restored from savedStats; the other slots keep
        // their values.
        if (Unit.ammoCounts == null) {
            Unit.ammoCounts = new int[12];
        }

        Unit.ammoCounts[5] = savedStats[5];
        Unit.ammoCounts[11] = savedStats[11];
        Unit.ammoCounts[8] = savedStats[8];
        Unit.ammoCounts[10] = savedStats[10];
        Unit.ammoCounts[2] = savedStats[2];

        // The restored count becomes the current value only when it is below the getEntry limit
        // for that weapon.
        if (Unit.ammoCounts[player2.stats2[0]] < Unit.getEntry(player2.stats2[0], 2)) {
            player2.stats2[1] = Unit.ammoCounts[player2.stats2[0]];
        }
        coins = goldSnapshot;
        colorBase = goldSnapshot;
        player2.stats2[2] = Unit.ammoCounts[player2.stats2[0]];
        // A weapon with no ammo left makes the player advance state.
        if (player2.stats2[2] <= 0) {
            player2.advanceState();
        }
        player2.altStats[1] = Unit.ammoCounts[2];
        player2.altStats[2] = Unit.ammoCounts[2];
        if (player2.altStats[1] > 0) {
            player2.altStats[4] = 0;
            player2.altStats[3] = 0;
        }
        player2.posX = levelValues[0];
        player2.posY = levelValues[1];
        if (pendingItemId > 0) {
            enterLevel(100, 0, pendingItemId,
                    -1, -1);
        }
        enterLevel(113, player2.team, -1, -1, -1);
        enterLevel(132, 0, 0, -1, -1);
        // A non-zero fadeTimer is used as a unit id. The player takes that unit's position and
        // enters disguise; otherwise the player becomes the active entity.
        if (fadeTimer != 0) {
            player2.hoverTarget = Unit.findById(fadeTimer);
            player2.hoverTarget.posX = player2.posX;
            player2.hoverTarget.posY = player2.posY;
            player2.enterDisguise();
        } else {
            player2.hoverTarget = null;
            activeEntity = player2;
        }

        // The value is assembled from flags[60..63] as a big-endian int. The & 0xFF stops negative
        // bytes from sign-extending; bytes 0, 0, 1, 2 give 258.
        int saved_tempProgressX = (flags[60] & 0xFF) << 24;
        saved_tempProgressX |= (flags[61] & 0xFF) << 16;
        saved_tempProgressX |= (flags[62] & 0xFF) << 8;
        saved_tempProgressX |= flags[63] & 0xFF;
        saveChecksum = saved_tempProgressX;

    }

    // =========================
    // MINIMAP (RADAR)
    // =========================
    /**
     * Sets up the minimap buffers and builds an 80x10 strip image whose rows
     * fade out from opaque to nearly transparent.
     */
    private static void initScopeImage() {
        // Row alphas run 255, 234, ... down to 66 on row 9, decreasing by 21 per row.
        initMinimap();
        int[] array = new int[800];
        int alpha = 255;
        for (int y = 0; y < 10; y++) {
            int argb = withAlpha(alpha, 9085731);
            for (int x = 0; x < 80; x++) {
                int idx = y * 80 + x;
                array[idx] = argb;
            }
            alpha -= 21;
        }

        gfxLogo = Image.createRGBImage(array, 80, 10, true);
        fadeCount = 86;
        // Map pixels are scaled by 2/16, i.e. 1/8. These are the largest scroll offsets that keep
        // the 80x76 window inside the scaled map.
        combo = (Sprite.getWidth(1) * 2) - 80;
        level = (Sprite.getHeight(1) * 2) - 76;
        System.gc();
    }

    private static void drawMinimapPanel(Graphics graphics) {
        paintCorners(graphics);
        drawMinimapBlips(graphics);
        GameScreen.screenGraphics.setClip(170, 0, 70, 70);
        GameScreen.screenGraphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    private static void updateMinimap() {
        // The player's position is divided by 8 and shifted by half the window, which centres the
        // player. For example, pixel x 800 gives 100 - 40 = 60, clamped below to the scroll range.
        flashTimer = ((GameScreen.toPixel(player2.posX) * 2) / 16) - 40;
        cameraY = ((GameScreen.toPixel(player2.posY) * 2) / 16) - 38;

        // The fade cycle counts down one per call from 86 to 0; the call that would make it -1
        // resets it to 86, so one sweep lasts 87 calls.
        fadeCount = --fadeCount + 10 < 10 ? 86 : fadeCount;

        if (flashTimer < 0) {
            flashTimer = 0;
        } else if (flashTimer > combo) {
            flashTimer = combo;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > level) {
            cameraY = level;
        }

        drawSelection(flashTimer, cameraY);

    }

    private static void drawMinimapBlips(Graphics graphics) {
        int spriteX = 0;
        int spriteY = 0;
        int data[] = null;
        int startX = minimapLeft;
        int endX = startX + 80;

        int x1 = startX;
        int y1 = 10;
        int clip_w = (endX - startX);
        int clip_h = 76;
        graphics.setClip(x1, y1, clip_w, clip_h);

        // The bounds are moved left by the 2-pixel blip width, so a blip partly at the left edge
        // is still drawn and then cut by the clip.
        startX = startX - 2;
        endX = endX - 2;
        Unit unit = Unit.head;
        int gfxRectWidth = 2;
        int gfxRectHeight = 2;
        while (unit != null) {
            if (unit.active) {
                data = null;
                gfxRectWidth = 2;
                gfxRectHeight = 2;
                // Kind 5 units are shown only when their team matches currentLevelId.
                if (unit.kind == 5 && unit.team == currentLevelId) {
                    spriteX = minimapLeft + (((GameScreen.toPixel(unit.posX) * 2) / 16) - flashTimer);
                    spriteY = 10 + (((GameScreen.toPixel(unit.posY) * 2) / 16) - cameraY);

                    if (spriteX > startX && spriteX < endX && spriteY > 8 && spriteY < 84) {
                        data = targetIcons;

                    }
                } else if (unit.kind == 6 || unit.kind == 11) {
                    // Kind 6 units with action 7, kind 11 units with action 5, and units flagged
                    // dead2 get no blip.
                    if (!unit.dead2
                            && ((unit.kind == 6 && unit.action != 7)
                                    || (unit.kind == 11 && unit.action != 5))) {
                        spriteX = minimapLeft + (((GameScreen.toPixel(unit.posX) * 2) / 16) - flashTimer);
                        spriteY = 10 + (((GameScreen.toPixel(unit.posY) * 2) / 16) - cameraY);

                        if (spriteX > startX && spriteX < endX && spriteY > 8 && spriteY < 84) {
                            data = selectBlipImage(unit);
                            if (Unit.globalTimer <= 50) {
                                drawBlipLabel(graphics, unit, spriteX, spriteY);
                            }
                        }
                    }
                } else if (unit.kind == 17) {
                    spriteX = minimapLeft + (((GameScreen.toPixel(unit.posX) * 2) / 16) - flashTimer);
                    spriteY = 10 + (((GameScreen.toPixel(unit.posY) * 2) / 16) - cameraY);

                    // Kind 17 is drawn as a 17x7 box centred near its position. Its bounds test is
                    // wider, so a box partly outside the window still reaches the clip.
                    gfxRectWidth = 17;
                    gfxRectHeight = 7;
                    spriteX -= 7;
                    spriteY -= 6;
                    if (spriteX > startX - 10 * 2 && spriteX < endX + 10 * 2 && spriteY > -6 * 2
                            && spriteY < 52 * 2) {
                        data = enemyIcons;

                    }
                }
                if (data != null) {
                    // Only element 1 of the icon array is read, as the fill colour.
                    graphics.setColor(data[1]);
                    graphics.fillRect(spriteX, spriteY, gfxRectWidth, gfxRectHeight);
                }
            }

            unit = unit.next;
        }

        if (minimapVisible) {

            x1 = minimapLeft - 1;
            // The strip image is drawn at row fadeCount, but clipped to rows 10 to 86. This keeps
            // it inside the minimap as it sweeps upward.
            y1 = fadeCount > 10 ? fadeCount : 10;
            clip_w = 82;
            clip_h = 86 - (fadeCount > 10 ? fadeCount : 10);
            graphics.setClip(x1, y1, clip_w, clip_h);
            graphics.drawImage(gfxLogo, minimapLeft, fadeCount, 0);

        }
    }

    private static int[] selectBlipImage(Unit unit) {
        int[] blip = null;
        int effective = unit.action;

        switch (unit.kind) {
            case 6:
                if (effective != 1 && effective != 3) {
                    if (effective == 6) {
                        blip = blipIconsLarge;
                    } else {
                        blip = blipIconsPlain;
                    }
                } else {
                    blip = blipIconsSmall;
                }

                break;
            case 11:
                if (!(effective == 3)) {
                    if (effective == 4) {
                        blip = blipIconsLarge;
                    } else {
                        blip = blipIconsPlain;
                    }
                } else {
                    blip = blipIconsSmall;
                }
                break;
            default:
                blip = blipIconsSmall;
                break;
        }
        return blip;
    }

    private static int withAlpha(int alpha, int rgb) {
        if (alpha < 0) {
            alpha = 0;
        }
        // Alpha is clamped below at 0, and only its low 8 bits survive the shift. For example, 234
        // gives 0xEA000000, which is ORed with the low 24 bits of rgb.
        alpha = alpha << 24 & 0xFF000000;
        int value = alpha | rgb & 0x00FFFFFF;
        return value;
    }

    private static void drawBlipLabel(Graphics graphics, Unit unit, int x, int y) {
        int frameOffset = unit.getSpeed();
        sprites[9].paintFrame(graphics, 223 + frameOffset, x, y, 0);
    }

    private static void initMinimap() {
        bufWidth = 82;
        bufHeight = 78;
        minimapPixels = new int[bufWidth * bufHeight];
        setClipRect(0, 0, 82, 78);
        resetDirtyRegion();
        clipLeft = minimapLeft;
        clipTop = 10;
        clipRight = 80;
        clipBottom = 76;
    }

    /**
     * The -1 values make the next updateDirtyRegion call take the full-redraw branch.
     */
    private static void resetDirtyRegion() {
        cursorY = -1;
        lastCellY = -1;
        itemCount2 = -1;
        lastScore = -1;
    }

    private static void updateDirtyRegion(int px, int py, int cellW, int cellH, int spanX,
            int spanY) {
        // convert pixel coordinates to cell coordinates (integer division)
        int cellX = px / cellW;
        int cellY = py / cellH;
        int firstX = itemCount2 / cellW;
        int firstY = lastScore / cellH;
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        // still in the same cell: only remember the new position
        if (cellX == cursorY && cellY == lastCellY) {
            itemCount2 = px;
            lastScore = py;
            return;
        }

        // A full redraw happens on the first call after resetDirtyRegion (both cell fields -1) or
        // when the jump from the last position reaches the span on either axis. With cellW 16 and
        // spanX 5, a move from pixel 40 to 120 goes from cell 2 to 7, a difference of 5, which
        // counts as a full redraw.
        if ((cursorY == -1 && lastCellY == -1)
                || ((cellX - firstX < 0 ? -(cellX - firstX) : cellX - firstX) >= spanX)
                || ((cellY - firstY < 0 ? -(cellY - firstY) : cellY - firstY) >= spanY)) {
            // first call or moved too far: redraw the whole span
            left = cellX;
            top = cellY;
            right = cellX + spanX;
            bottom = cellY + spanY;
            drawBar(left, top, right, bottom);
        } else {

            // anchor cells depend on the direction of motion
            int anchorX = (px >= itemCount2) ? firstX : cellX;
            int anchorY = (py >= lastScore) ? firstY : cellY;
            int mirrorX = (firstX + cellX) - anchorX;
            int mirrorY = (firstY + cellY) - anchorY;
            // columns newly exposed by horizontal movement
            int leftX = itemCount2 < px ? anchorX + spanX : anchorX;
            int rightX = (leftX - anchorX) + mirrorX;

            // keep the strip non-empty
            if (leftX == rightX) {
                if (px > itemCount2) {
                    leftX--;
                } else if (px < itemCount2) {
                    rightX++;
                }
            }
            // The column strip covers spanY rows from the lower of the two cell rows when moving
            // down or holding still, and from the new row when moving up.
            int y0 = lastScore <= py ? mirrorY : anchorY;
            int y1 = y0;
            drawBar(leftX, y0, rightX, y1 + spanY);
            // rows newly exposed by vertical movement
            left = mirrorX;
            right = anchorX + spanX;
            // The row strip lies below the old span when moving down and at the new top row when
            // moving up. It spans the columns from mirrorX to anchorX + spanX.
            top = lastScore < py ? anchorY + spanY : anchorY;
            bottom = lastScore < py ? mirrorY + spanY : mirrorY;

            // keep the strip non-empty
            if (top == bottom) {
                if (py > lastScore) {
                    top--;
                } else if (py < lastScore) {
                    bottom++;
                }
            }
            drawBar(left, top, right, bottom);
        }
        // remember the last cell and position
        cursorY = cellX;
        lastCellY = cellY;
        itemCount2 = px;
        lastScore = py;

    }

}
