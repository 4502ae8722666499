import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine extends GameScreen implements ScreenMetrics, Drawable {
    public static int phase;
    public static int frames;
    public static int elapsedTime;
    static boolean initialized;
    public static int buttonCount;
    public static int pendingCount2;
    public static int nextState;
    public static int targetState;
    public static int mode;
    public static boolean running;
    public static boolean isLoggedIn;
    public static boolean pendingFlag;
    public static boolean loaded;
    public static String hintText;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static boolean dialogVisible = false;
    public static boolean dialogDone = false;
    public static int dialogType;
    public static int buttonIds;
    public static int pressID;
    public static int dialogTimer;
    public static int dialogDelay;
    public static int[] slotValues = new int[8];
    public static int[] id = new int[20];
    public static int cursor;
    public static int firstVisible;
    public static int maxVisible;
    public static int listOffset;
    public static int subState;
    public static int arrowOffset = 9999;
    public static boolean hasOverflow;
    public static final int[] mainMenuItems = {70, 42, 41, 44, 48, 49, 51, 54};
    public static final int[] pauseMenuItems = {71, 48, 49, 52, 40, 54};
    public static final int[] blockedTiles = {30, 31};
    public static final int[] keyGroupA;
    static int frameTimer;
    public static int scrollPosition;
    public static int scrollTarget;
    static int touchStartX;
    static int touchStartY;
    static int[][] touchRegions;
    public static int touchRegionCount;
    public static boolean selectPressed;
    public static boolean actionQueued;
    public static int animationTicks;
    public static boolean hitAreaReady;
    public static boolean goingBlank;
    public static int levelToContinue;
    public static Image[] createImages;
    public static FrameSet[] createSprites;
    public static Sprite bonusSprite;
    public static String messageText;
    public static int messageHeight;
    public static boolean saveRequired;
    public static boolean introShown;
    public static int displayedScore;
    public static int score;
    public static boolean bloodEnabled;
    public static boolean isMidpointStop;
    public static Sprite logo;
    public static int levelId;
    public static World world;
    public static int difficulty;
    public static boolean midpointLevelEnding;
    public static byte[] flags;
    public static short[] measuredWidths;
    public static final int[] levelIconFrames;
    static boolean needsRedraw;
    static int selectedLevel;

    // stateEvent: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private void runStateLevelComplete(int stateEvent) throws Exception {
        if (stateEvent == 0) {
            setMenuTargets(-1, 4, true);
            triggerStageEvent();
            if (hasBonus()) {
                bonusSprite = new Sprite(World.sprites[2], 170, 200);
                bonusSprite.setFrame(17, -1);
                score += 100;
                // The score is capped at three digits: 950 plus the 100 bonus gives 1050, stored
                // as 999.
                if (score > 999) {
                    score = 999;
                }
                // Keeps the shown score equal to the capped value instead of counting up to it.
                displayedScore = score;
            }
            World.bonusSlots[2] = world.bonusValues[1];
            saveRequired = true;
            // The flag is set just above, so the game is saved on every entry to this state.
            if (saveRequired) {
                saveGame();
                saveRequired = false;
            }
            resetButtonCount();
            clearMenuRegions();
        }

        if (stateEvent == 1) {
            if (isKeyDown(11) || isKeyDown(5) || isKeyDown(18)) {
                requestState(4);
            }
            // bonusSprite exists only if hasBonus() was true on enter, so levelToContinue must not
            // change while this state runs, or this dereferences null.
            if (hasBonus()) {
                bonusSprite.update(frameDelta);
            }
        }

        if (stateEvent == 2) {
            paintScene();
            paintOverlay(true);
            createSprites[9].drawFrame(gfx, 222, getWidth() >> 1, 150, 0);
            drawLocalizedText(3, 1, getText(181), getWidth() >> 1, 80, 17);
            drawLocalizedText(2, 0, getText(207 + levelToContinue), getWidth() >> 1, 200, 17);
            setButtonCount(3);
            setHitArea(3, 53, 11, 0, 0, 640, 360);
            if (hasBonus()) {
                bonusSprite.paint();
                drawLocalizedText(2, 2, "x 100", 200, 200, 3);
            }
            // Bit 8 of the clock flips every 256 ms, so the prompt blinks on a 512 ms cycle.
            if ((System.currentTimeMillis() & 0x100L) != 0L) {
                drawLocalizedText(3, 0, getText(34), getWidth() >> 1, (getHeight() >> 1) + (getHeight() >> 2) + 0, 17);
            }
        }

        if (stateEvent == 3) {
            bonusSprite = null;
            resetButtonCount();
            clearMenuRegions();
        }
    }

    /**
     * True only for levelToContinue 1 through 6; 0, 7 and above, and negatives get no bonus.
     */
    private static boolean hasBonus() {
        boolean bonus = false;

        if (levelToContinue > 0 && levelToContinue < 7) {

            bonus = true;
        }

        return bonus;
    }

    private static void initStateLoad(int stateEvent) throws Exception {
        if (stateEvent == 0) {
            initSaveData();
            loadSaveData();

            loadResource("/1", 0, 1);

            setEncoding("UTF-8");


            // These arrays must exist before the loading state fills slots 0 to 2 and later states
            // use the rest.
            createImages = new Image[2];
            createSprites = new FrameSet[18];

            setSoundOn(false);
            goingBlank = false;
        }

        if (stateEvent == 1) {
            requestState(2);
        }
    }

    private void runStateLoading(int stateEvent) throws Exception {

        if (stateEvent == 0) {
            openResource("/4");

            createSprites[0] = createFrameSet(0, 1, true, true);
            createSprites[1] = createFrameSet(1, 1, true, true);

            closeResource();


            try {
                // A failing sound load is ignored so loading still reaches the logo and text
                // screens.
                String soundName = "/" + buildPath(flags[0]);
                playSoundEntry(soundName, 1, 0);
            } catch (Exception e) {
            }

            openResource("/2");

            createSprites[2] = createFrameSet(2, 3, true, true);
            short[] widths = (short[]) loadShortTable(0);
            createSprites[2].setGlyphs(widths);

            closeResource();

            logo = new Sprite(createSprites[0], 0, 0);
            logo.setFrame(0, -1);
            // Subtraction binds tighter than the shift, so this is (height - frame height) / 2;
            // for a 360 px screen and a 100 px frame the logo top sits at 130.
            logo.setPosition(getWidth() >> 1, getHeight() - createSprites[0].frameHeight(0) >> 1);

            subState = 0;

            Tiles.reset();
            Tiles.initTiles();

            String hasBlood = "";
            try {
                // hasBlood stays "" if the property read throws and becomes null if the property
                // is absent; only an exact "1" enables blood.
                hasBlood = ((MIDlet) GloftFAR2.instance).getAppProperty("HAS-BLOOD");
            } catch (Exception e) {

                bloodEnabled = false;
            }
            if (hasBlood != null && hasBlood.compareTo("1") == 0) {
                bloodEnabled = true;
            }


        }

        // The splash runs for 11.6 s in all: logo to 5200 ms, text 143 to 8400 ms, then text 142.
        if (stateEvent == 1 && elapsedTime > 11600) {
            targetState = 3;
            mode = 0;
            nextState = 0;

            requestState(4);
        }

        if (stateEvent == 2) {

            if (elapsedTime < 5200) {
                // -1 has every bit set, so the fill is white.
                setColor(-1);
                fillRect(0, 0, getWidth(), getHeight());

                logo.update(frameDelta);
                logo.paint();



            } else if (elapsedTime < 8400) {
                // -16777216 is 0xFF000000, so the RGB part is black.
                setColor(-16777216);
                fillRect(0, 0, getWidth(), getHeight());

                // The subState markers 33 and 66 make each message get measured and wrapped once
                // per phase, not every frame; subState is reset to 0 on enter.
                if (subState != 33) {
                    subState = 33;
                    messageText = getText(143);
                    createSprites[2].measureText(messageText);
                    messageHeight = createSprites[2].lineHeight;
                    // Wrapping to width - 30 leaves a 15 px margin on each side.
                    measuredWidths = createSprites[2].wrapText(messageText, getWidth() - 30);
                }

                createSprites[1].drawFrame(gfx, 0, getWidth() >> 1, 145, 0);

                createSprites[2].setAnimation(1);
                createSprites[2].drawWrapped(gfx, messageText, measuredWidths, getWidth() >> 1, 270,
                    0, 9999, 3);
            } else {
                setColor(-16777216);
                fillRect(0, 0, getWidth(), getHeight());

                if (subState != 66) {
                    subState = 66;
                    messageText = getText(142);
                    createSprites[2].measureText(messageText);
                    messageHeight = createSprites[2].lineHeight;
                    measuredWidths = createSprites[2].wrapText(messageText, getWidth() - 30);
                }

                createSprites[2].setAnimation(1);
                createSprites[2].drawWrapped(gfx, messageText, measuredWidths, getWidth() >> 1, getHeight() >> 1,
                    0, 9999, 3);
            }
        }

        // Slots 0 and 1 were used only by the splash. Slot 2 holds the font with its glyph widths
        // and is kept for later text.
        if (stateEvent == 3) {
            logo = null;
            createSprites[0] = null;
            createSprites[1] = null;
        }
    }

    private void runStateTitle(int stateEvent) throws Exception {

        if (stateEvent == 0) {
            setMenuTargets(-1, -1, false);
            initScreen(nextState);

            stopChannel(0);
            stopChannel(1);

            if (mode == 0) {
                // The title background is loaded once and reused by later menu states, which all
                // draw createImages[0].
                if (createImages[0] == null) {
                    openResource("/5");
                    byte[] data = readBytes(0);
                    createImages[0] = Image.createImage(data, 0, data.length);
                    closeResource();
                }
            } else if (mode == 1) {
                // Level 12 takes its hint from text 203; other levels use 183 + levelId.
                if (levelId == 12) {
                    hintText = createSprites[2].wrapLine(getText(203), 380);
                } else {
                    hintText = createSprites[2].wrapLine(getText(183 + levelId), 380);
                }
            } else if (mode == 3) {
                int messageId = randomRange(168, 179);
                hintText = createSprites[2].wrapLine(getText(messageId), 380);
            }

            hitAreaReady = false;
            resetButtonCount();
            clearMenuRegions();
        }

        if (stateEvent == 3) {
            // Leaving the title sets mode 3 and nextState 4, so the next entry shows a random hint
            // instead of the level name.
            mode = 3;
            hitAreaReady = false;
            resetButtonCount();
            clearMenuRegions();
            nextState = 4;

        }

        if (stateEvent == 1) {
            Object o1 = null;
            Object o2 = null;
            Object o3 = null;
            Object o4 = null;

            runLoadStep();

            if (isLoggedIn) {
                isReadyToStart();
            }
        }

        if (stateEvent == 2) {
            if (pendingFlag) {
                gfx.setClip(0, 0, getWidth(), getHeight());

                if (mode == 0) {
                    gfx.drawImage(createImages[0], 0, 0, 0);

                } else {
                    if (loaded) {
                        setColor(0);
                        fillRect(0, 0, getWidth(), getHeight());
                    }

                    createSprites[5].drawFrameTransformed(gfx, 0, getWidth() >> 1, 0, 0, 0, 0);

                    createSprites[9].drawFrameTransformed(gfx, 231, getWidth() >> 1, (getHeight() >> 1) + 30, 0, 0, 0);

                    if (mode != 3) {
                        drawLocalizedText(3, 0, getText(207 + levelId), getWidth() >> 1, 90, 33);
                    }
                    // (width - 380) / 2 is the left edge that centres the 380 px wrapped hint.
                    drawLocalizedText(2, 0, hintText, getWidth() - 380 >> 1, 115, 20);
                    if (isLoggedIn) {
                        if (!hitAreaReady) {
                            setButtonCount(3);
                            setHitArea(3, 53, 11, 0, 0, 640, 360);
                            hitAreaReady = true;
                        }

                        // The prompt shows on 14 of every 20 frames; the other 6 clear its strip
                        // to black.
                        if (frames % 20 > 5) {
                            drawLocalizedText(3, 1, getText(34), getWidth() >> 1, getHeight() - 20, 17);
                        } else {
                            setColor(0);
                            fillRect(0, getHeight() - 20, getWidth(), 20);
                        }
                    }
                }

                if (pendingFlag && !isLoggedIn) {
                    if (mode != 0) {
                        createSprites[5].drawFrameTransformed(gfx, 1, getWidth() >> 1, getHeight() - 12, 0, 0, 0);

                        // The filled bar starts 40 px in from the left edge of the centred frame.
                        int k = ((getWidth() - createSprites[5].frameWidth(1)) >> 1) + 40;

                        // Multiplying before dividing keeps integer precision: a 200 px frame with
                        // buttonCount 3 of 4 adds 150. pendingCount2 must be non-zero here or the
                        // division throws.
                        k += createSprites[5].frameWidth(1) * buttonCount / pendingCount2;

                        // clip the filled bar to the loading progress
                        gfx.setClip(0, 0, k, getHeight());

                        createSprites[5].drawFrameTransformed(gfx, 2, getWidth() >> 1, getHeight() - 12, 0, 0, 0);

                        gfx.setClip(0, 0, getWidth(), getHeight());
                        // Returning here skips the plain fallback bar, which is drawn only in mode
                        // 0.
                        return;
                    }

                    setColor(0xFFFFFF);
                    fillRegion(160, 324, 320, 5);

                    // Multiplying first keeps precision; the clamp caps overshoot, so 5 of 4 gives
                    // 400 and is held to the 320 px bar width.
                    int k = 320 * buttonCount / pendingCount2;
                    if (k > 320) {
                        k = 320;
                    }

                    setColor(0xFF0000);
                    fillRect(161, 325, k - 2, 4);
                }
            }
        }
    }

    private static void runStateOptions(int stateEvent) throws Exception {

        if (stateEvent == 0) {
            setMenuTargets(-1, -1, false);

            if (phase == 4 || phase == 16) {
                showLabelIndex(24, 0, false);
            }

            hitAreaReady = false;
        }

        if (stateEvent == 1) {

            if (dialogDone) {
                dialogDone = false;

                // Answer to the sound prompt (label 24): pressID 1 turns sound on and stores 1 in
                // save byte 1; any other answer turns it off.
                if (buttonIds == 24) {
                    if (pressID == 1) {
                        setSoundOn(true);
                        setSaveByte(1, 1);
                        playSound(0, 0, false);

                    } else {
                        setSoundOn(false);
                        setSaveByte(1, 0);
                    }
                }
            }

            int key = pollKey();
            if (key == 5 || key == 11) {
                // slotValues[0] is where the main menu stores its cursor on leave, so this resets
                // it.
                slotValues[0] = 0;
                requestState(6);
                hitAreaReady = false;
                resetButtonCount();
            }
        }

        if (stateEvent == 2) {
            gfx.drawImage(createImages[0], 0, 0, 0);

            if (!dialogVisible) {
                // Bit 9 flips every 512 ms, so this prompt blinks on a 1024 ms cycle.
                if ((System.currentTimeMillis() & 0x200L) != 0L) {
                    drawLocalizedText(3, 2, getText(34), getWidth() >> 1, LayoutConstants.footerOffset, 3);
                }

                clearMenuRegions();
                if (!hitAreaReady) {
                    setButtonCount(3);
                    setHitArea(3, -5, 11, 0, 0, 640, 360);
                }
            }
        }
    }

    private void runStateMap(int stateEvent) throws Exception {

        if (stateEvent == 0) {
            isMidpointStop = false;
            saveRequired = false;
            setMenuTargets(-1, -1, false);


            playSound(0, 0, false);
            showChoices();

            if (introShown) {
                playSound(0, 0, false);
                introShown = false;
            }

            selectPressed = false;
            actionQueued = false;
        }

        if (stateEvent == 3) {
            clearMenuRegions();
            resetButtonCount();

            slotValues[0] = cursor;
        }

        if (stateEvent == 1) {

            if (dialogDone) {
                dialogDone = false;

                // Confirmed exit: return so nothing else in this update runs.
                if (buttonIds == 35 && pressID == 1) {
                    GameScreen.exitApp();
                    return;
                }

                // Confirming label 38 goes on to state 14; any other answer only redraws the menu.
                if (buttonIds == 38 && pressID == 1) {
                    slotValues[6] = 1;
                    subState = 0;
                    requestState(14);
                } else {
                    needsRedraw = true;
                }
            } else {
                if (checkUnlockCode()) {
                    return;
                }

                handleInput();

                int ke = GameScreen.pollKey();
                if (ke == 18 || ke == 5 || ke == 11 || selectPressed) {

                    // A key press alone only queues the action and starts a 10-tick animation if
                    // none is running. The selection below runs on a later update, once
                    // selectPressed is true.
                    if (!selectPressed) {
                        actionQueued = true;
                        if (animationTicks == 0) {
                            animationTicks = 10;
                        }

                        return;
                    }

                    triggerStageEvent();

                    // the low 28 bits of a menu entry hold its item id
                    if ((id[cursor] & 0xFFFFFFF) == 42) {
                        // With difficulty 0 item 42 goes straight on; otherwise it first asks for
                        // confirmation with label 38.
                        if (difficulty == 0) {
                            slotValues[6] = 1;
                            subState = 1;
                            requestState(14);
                        } else {
                            showLabelIndex(38, 0, true);
                        }
                    } else if ((id[cursor] & 0xFFFFFFF) == 70) {
                        levelId = findAvailableItem();
                        isMidpointStop = false;
                        mode = 1;
                        midpointLevelEnding = false;
                        // The random seed comes from the frame count, so runs differ by when the
                        // player selects.
                        setRandomSeed(frames);
                        targetState = 17;
                        nextState = 1;
                        requestState(4);
                    } else if ((id[cursor] & 0xFFFFFFF) == 41) {
                        slotValues[5] = 0;
                        requestState(7);
                    } else if ((id[cursor] & 0xFFFFFFF) == 44 || (id[cursor] & 0xFFFFFFF) == 45
                        || (id[cursor] & 0xFFFFFFF) == 46) {

                        requestState(24);
                    } else if ((id[cursor] & 0xFFFFFFF) == 48) {
                        slotValues[1] = 0;
                        requestState(8);
                    } else if ((id[cursor] & 0xFFFFFFF) == 49) {
                        requestState(13);
                    } else if ((id[cursor] & 0xFFFFFFF) == 51) {
                        requestState(18);
                    } else if ((id[cursor] & 0xFFFFFFF) == 54) {
                        showLabelIndex(35, 0, true);
                    }



                }
            }
        }

        if (stateEvent == 2) {
            int y2 = 0;

            boolean overlayRepaint = Overlay.needsRepaint();
            // The full background and list are redrawn only when marked or forced; scrolling text
            // and scroll frames below are drawn every frame.
            if (needsRedraw || overlayRepaint || GameScreen.forceRedraw) {
                GameScreen.gfx.drawImage(createImages[0], 0, 0, 0);

                if (!dialogVisible) {
                    createSprites[3].setAnimation(0);
                    createSprites[3].drawString(gfx, getText(39), getWidth() >> 1, 22, 3);

                    createSprites[9].drawFrame(gfx, 156, getWidth() >> 1, 175, 0);

                    drawItemList(gfx, 197);
                }

                needsRedraw = false;
            }

            if (!dialogVisible) {
                drawScrollingText(-1);

                drawScrollFrames(197);
            }
        }
    }

    private static void runStateLevelList(int stateEvent) throws Exception {

        if (stateEvent == 0) {
            setMenuTargets(2, 0, false);
            arrowOffset = -999;

            // Difficulty 0 is raised to 1 on entering the level list.
            if (difficulty == 0) {
                difficulty++;
            }
            updateVisibleCount();
            needsRedraw = true;
        }

        if (stateEvent == 3) {
            slotValues[5] = selectedLevel;
            resetButtonCount();
        }

        if (stateEvent == 1) {

            int key = pollKey();
            int lastLevel = selectedLevel;
            if (key == 18 || key == 5 || key == 11) {

                // A level whose second entry is -1 needs no unlock flag; otherwise the flag it
                // indexes must be non-zero before it can be started.
                if (levels[selectedLevel][1] == -1 || flags[levels[selectedLevel][1]] != 0) {
                    triggerStageEvent();

                    levelId = levels[selectedLevel][0];
                    midpointLevelEnding = true;

                    requestState(15);
                }
            } else if (key == 19) {
                requestState(6);
            } else if (key == 3 || key == 10) {
                if (selectedLevel > 0) {
                    selectedLevel--;
                    if (selectedLevel < 0) {
                        selectedLevel = 0;
                    }
                }
            } else if (key == 4 || key == 12) {
                // The cursor stays in 0..maxVisible-1, and the arrows below follow the same
                // bounds.
                if (selectedLevel < maxVisible - 1) {
                    selectedLevel++;
                    if (selectedLevel >= maxVisible) {
                        selectedLevel = maxVisible - 1;
                    }
                }
            }

            if (lastLevel != selectedLevel) {
                needsRedraw = true;
                // Locked levels change the second menu target to -1; unlocked ones keep 0.
                if (levels[selectedLevel][1] != -1 && flags[levels[selectedLevel][1]] == 0) {

                    setMenuTargets(2, -1, false);

                } else {
                    setMenuTargets(2, 0, false);
                }
            }
        }

        if (stateEvent == 2) {
            if (needsRedraw || GameScreen.forceRedraw) {
                GameScreen.gfx.drawImage(createImages[0], 0, 0, 0);
                createSprites[9].drawFrame(gfx, 173 + selectedLevel, getWidth() >> 1, 175, 0);
                createSprites[16].drawFrame(gfx, levelIconFrames[selectedLevel],
                    getWidth() >> 1, 83, 0);

                createSprites[3].setAnimation(5);
                // Label x moves 11 px per level and 5 px left from level 10 on for the second
                // digit; index 9 gives 182 + 99 - 5 = 276.
                createSprites[3].drawString(gfx, new StringBuffer().append(getText(95)).append(" ").append(selectedLevel + 1).toString(),
                    182 + selectedLevel * 11 - ((selectedLevel + 1) > 9 ? 5 : 0), 62,
                    6);

                drawStageInfo(gfx);
                gfx.setClip(0, 0, getWidth(), getHeight());

                needsRedraw = false;
            }

            // arrows bounce back and forth over a 12-frame cycle
            int bounce = ((frames % 12) >> 1);

            if (bounce > 2) {
                bounce = 6 - bounce;
            }
            // The -999 set on enter marks the first frame, so the old-position frames start at the
            // current bounce instead of a stale value.
            if (arrowOffset == -999) {
                arrowOffset = bounce;
            }
            if (selectedLevel > 0) {
                createSprites[9].drawFrame(gfx, 166, 225 - arrowOffset, 115, 0);
                createSprites[9].drawFrame(gfx, 161, 225 - bounce, 115, 0);
            }

            if (selectedLevel < maxVisible - 1) {
                createSprites[9].drawFrame(gfx, 164, 394 + arrowOffset, 115, 0);
                createSprites[9].drawFrame(gfx, 143, 394 + bounce, 115, 0);
            }

            // From here on arrowOffset holds the previous frame's bounce, which the 166 and 164
            // frames are drawn at on the next paint.
            arrowOffset = bounce;
            // The touch box follows the bouncing arrow: its left edge is 35 px left of the arrow
            // x, and it is 68 by 50 px.
            setHitArea(3, -3, 12, 225 - bounce - 35, 91, 68, 50);
            setHitArea(4, -4, 13, 394 + bounce - 35, 91, 68, 50);

            setHitArea(5, 53, 11, 0, 0, 640, 360);
        }
    }

    private void runStateShop(int stateEvent) throws Exception {

        if (stateEvent == 0) {
            setItems(1, keyGroupA, 5);

            setMenuTargets(2, 0, false);

            // Item 56 is hidden while difficulty is 0.
            if (difficulty == 0) {
                removeItem(56, false);
            }

            selectPressed = false;
            actionQueued = false;
        }

        if (stateEvent == 3) {
            clearMenuRegions();
            resetButtonCount();

            slotValues[1] = cursor;
        }

        if (stateEvent == 1) {

            if (dialogDone) {
                dialogDone = false;
                needsRedraw = true;

                // A confirmed reset (label 66) clears progress and then shows label 67; dismissing
                // 67 goes to state 3.
                if (buttonIds == 66 && pressID == 1) {
                    resetProgress();
                    showLabelById(67);
                } else if (buttonIds == 67) {
                    requestState(3);
                    return;
                }
            } else {
                handleInput();

                int ke = GameScreen.pollKey();
                if (ke == 18 || ke == 5 || ke == 11 || selectPressed) {

                    // Same two-step select as the main menu: queue and animate first, act only
                    // when selectPressed is set.
                    if (!selectPressed) {
                        actionQueued = true;
                        if (animationTicks == 0) {
                            animationTicks = 10;
                        }
                        return;
                    }

                    triggerStageEvent();

                    if ((id[cursor] & 0xFFFFFFF) == 25) {
                        // Preselects the on/off list that setItems(2, blockedTiles, 5) builds:
                        // index 0 is item 30 (on), index 1 is item 31 (off), so an enabled option
                        // opens on "on".
                        slotValues[2] = isSoundOn() ? 0 : 1;
                        // subState tells the settings state which option it edits: 1 is sound, 2
                        // is vibration.
                        subState = 1;
                        requestState(9);
                    } else if ((id[cursor] & 0xFFFFFFF) == 64) {
                        slotValues[2] = isVibrationOn() ? 0 : 1;
                        subState = 2;
                        requestState(9);
                    } else if ((id[cursor] & 0xFFFFFFF) == 56) {
                        // Item 56 is removed on enter when difficulty is 0, so difficulty is at
                        // least 1 here and the preset slot is never negative.
                        slotValues[6] = difficulty - 1;
                        subState = 2;
                        requestState(14);
                    } else if ((id[cursor] & 0xFFFFFFF) == 63) {
                        showLabelIndex(66, 0, true);
                    }



                } else if (ke == 19) {
                    requestState(6);
                }
            }
        }

        if (stateEvent == 2) {
            if (needsRedraw || GameScreen.forceRedraw) {
                GameScreen.gfx.drawImage(createImages[0], 0, 0, 0);

                if (!dialogVisible) {
                    createSprites[9].drawFrame(gfx, 156, getWidth() >> 1, 175, 0);

                    createSprites[3].setAnimation(0);
                    createSprites[3].drawString(gfx, getText(48), getWidth() >> 1, 22, 3);

                    drawItemList(gfx, 197);
                }

                needsRedraw = false;
            }

            if (!dialogVisible) {
                drawScrollingText(-1);
                if (hasOverflow) {
                    drawScrollFrames(197);
                }
            }
        }
    }

    private void runStateSettings(int stateEvent) throws Exception {

        if (stateEvent == 0) {
            setItems(2, blockedTiles, 5);

            setMenuTargets(2, 0, false);

            selectPressed = false;
            actionQueued = false;
        }

        if (stateEvent == 1) {
            handleInput();

            int ke = GameScreen.pollKey();
            if (ke == 18 || ke == 5 || ke == 11 || selectPressed) {

                // Select is deferred the same way: the on/off choice applies only once
                // selectPressed is true.
                if (!selectPressed) {
                    actionQueued = true;
                    if (animationTicks == 0) {
                        animationTicks = 10;
                    }
                    return;
                }

                // Item 30 turns the option on; save byte 1 holds sound and byte 3 holds vibration.
                // subState values other than 1 and 2 change nothing.
                if ((id[cursor] & 0xFFFFFFF) == 30) {
                    switch (subState) {
                        case 1:
                            setSoundOn(true);
                            setSaveByte(1, 1);
                            playSound(0, 0, false);
                            break;
                        case 2:
                            setVibrationOn(true);
                            setSaveByte(3, 1);
                            // A 300 ms vibration confirms the setting.
                            vibrate(300);
                            break;
                    }
                } else if ((id[cursor] & 0xFFFFFFF) == 31) {
                    switch (subState) {
                        case 1:
                            // Channel 0 is stopped before sound is disabled, so a playing track
                            // does not keep going.
                            stopChannel(0);
                            setSoundOn(false);
                            setSaveByte(1, 0);
                            break;
                        case 2:
                            setVibrationOn(false);
                            setSaveByte(3, 0);
                            break;
                    }
                }

                triggerStageEvent();

                // Both a selection and back (key 19) return to state 8.
                requestState(8);
            } else if (ke == 19) {
                requestState(8);
            }
        }

        if (stateEvent == 2) {
            if (needsRedraw || GameScreen.forceRedraw) {
                GameScreen.gfx.drawImage(createImages[0], 0, 0, 0);
                createSprites[3].setAnimation(0);
                createSprites[9].drawFrame(gfx, 156, getWidth() >> 1, 175, 0);
                switch (subState) {
                    case 1:
                        createSprites[3].drawString(gfx, getText(25), getWidth() >> 1, 22, 3);
                        break;
                    case 2:
                        createSprites[3].drawString(gfx, getText(64), getWidth() >> 1, 22, 3);
                        break;
                }

                drawItemList(gfx, 197);

                needsRedraw = false;
            }

            drawScrollingText(0);
            if (hasOverflow) {
                drawScrollFrames(197);
            }
        }
    }

}
