import javax.microedition.lcdui.Image;

/**
 * Screen handlers in this class share static state. Each takes an event code: 0 sets the screen
 * up, 1 reads keys and advances, 2 paints, and 3 stores the cursor or releases data.
 */
public final class GameEngine extends GameScreen implements ScreenMetrics, Drawable
{
    public static int        currentScreen;
    public static int        frameCounter;
    static boolean           settingFlag;
    public static int        buttonCount;
    public static int        phase;
    public static int        sceneIndex;
    public static int        mode;
    public static boolean    loaded;
    public static boolean    hasPendingAction           = false;
    public static boolean    backPressed                = false;
    public static int        lastKeyCode;
    public static int        cursorIndex;
    public static int        menuOffset;
    public static int[]      slotValues                 = new int[8];
    public static int[]      itemIds                    = new int[20];
    public static int        cursor;
    public static int        animTick;
    public static int        itemCount;
    public static int        cameraX;
    public static int        hudKeys;
    public static int        hudCoins;
    public static int        highlightOffset            = 9999;
    public static boolean    hasOverflow;
    public static final int  nextScreenTable[]          = { -1, 10, 10, 10, 11, 11, 11, -1, -1, 12, -1, -1, -1, -1};
    public static final int  iconPairs[][]              = { {212, 0}, {213, 1}, {214, 2}, {215, 3} };
    public static final int  initialFlags[]             = { 15, 2, 20, 4, 159, 2, 31, 2, 65, 1 };
    public static final int  stageTable[]               = { 15, 34, 42, 52, 61, 71};
    public static final int  cheatKeys[]                = { 71, 48, 49, 52, 40, 54};
    public static final int  blockedTiles[]             = { 30, 31};
    public static final int  difficultyItems[]          = { 57, 58, 59};
    public static final int[] keyGroupA;
    static int               workValue;
    static int               workIndex;
    static int               workCount;
    static int               workLimit;
    public static final int[] levelOffsets;
    public static int        displayValue;
    public static int        displayMax;
    public static int        displayStep;
    static int               menuRegionCount;
    static int               menuButtonCount;
    static int[][]           gridValues;
    public static int        channelState;
    public static boolean    selectPressed;
    public static boolean    actionQueued;
    public static int        animationTicks;
    public static boolean    bossDefeated;
    public static boolean    hasSave;
    public static int        introPhase;
    public static Image[]    backgroundImages;
    public static SpriteFont[] sprites;
    public static AnimatedSprite cursorSprite;
    public static String     messageText;
    public static int        messageHeight;
    public static int        blinkTimer;
    public static Image      gradientTop;
    public static Image      gradientBottom;
    public static int        scoreValue;
    public static int        scoreShown;
    public static int        musicTrack;
    public static boolean    inGameStarted;
    public static boolean    bossLevel;
    public static int        stageTimer;
    public static boolean    inLevel;
    public static int        levelIndex;
    public static Player     player2;
    public static int        difficulty;
    public static int        selectedLevel;
    public static boolean    fastForward;
    public static byte[]     flags;
    public static int        scrollMax;
    public static String     creditsText;
    public static int        creditScrollLimit;
    public static String     headerText;
    public static short[]    measuredWidths;
    public static boolean    dirty;
    public static AnimatedSprite eventSprite;
    public static final int[] levelMusicIds;
    static boolean           inputPending;
    static int               stageLayout;
    public static int        cellIndex;
    public static int        ammoCount;
    public static int        bombCount;

    /**
     * Items 71, 48, 49, 40, 54 and 52 either switch state directly or first show a confirmation
     * prompt.
     */
    private void updateMainMenu(int event)
      throws Exception
    {
        if(event == 0)
        {
            setItems(3,cheatKeys,2);
            setMenuTargets(2,0,false);
            stopChannel(1);

            if(player2 != null)
            {
                // The current ammo in stats2[2] is written back into the shared table at the slot
                // named by stats2[0] before the menu opens.
                Player.ammoCounts[player2.stats2[0]] = player2.stats2[2];
            }
            // Item 52 leads to the branch that sets levelIndex from nextScreenTable, so it is
            // removed whenever the entry is -1. For example, levelIndex 0 maps to -1, while
            // levelIndex 1 maps to 10.
            if(fastForward || nextScreenTable[levelIndex] < 0)
            {
                removeItem(52,true);
            }

            clearMenuRegions();
            resetButtonCount();
            selectPressed = false;
            actionQueued = false;
        }
        if(event == 3)
        {
            // The cursor is kept in slotValues[3] so the menu can restore it; updateGame clears
            // this slot before returning here.
            slotValues[3] = cursor;
            clearMenuRegions();
            resetButtonCount();
        }
        if(event == 1)
        {
            if(backPressed)
            {
                backPressed = false;

                // The values 73, 75 and 35 match the label ids passed to showLabelIndex for items
                // 40, 52 and 54. Each branch therefore handles the answer to one of those prompts,
                // and only cursorIndex 1 acts.
                if(lastKeyCode == 73 && cursorIndex == 1)
                {
                    slotValues[0] = 0;
                    mode = 3;
                    phase = 2;
                    sceneIndex = 6;
                    // 32-bit value stored big-endian in bytes 24..27
                    scoreValue = scoreShown = (flags[24] & 0xff) << 24 | (flags[25] & 0xff) << 16 | (flags[26] & 0xff) << 8 | flags[27] & 0xff;

                    // Player.ammoCounts is switched to the Player.dirY array, not copied. Clearing
                    // initDone means this switch happens only once.
                    if(Player.initDone)
                    {
                        Player.ammoCounts = Player.dirY;
                        Player.initDone = false;
                    }

                    requestState(4);
                }
                else if(lastKeyCode == 75 && cursorIndex == 1)
                {
                    // This relies on item 52 being removed at 105 when the entry is -1; a negative
                    // levelIndex would break the stageLayouts lookup on the next line.
                    levelIndex = nextScreenTable[levelIndex];
                    stageLayout = stageLayouts[levelIndex][0];
                    mode = 3;
                    phase = 3;
                    sceneIndex = 17;
                    bossLevel = false;
                    stageTimer = 0;
                    requestState(4);
                    return;
                }
                else if(lastKeyCode == 35 && cursorIndex == 1)
                {
                    GameScreen.exitApp();
                }
                else
                {
                    inputPending = true;
                }
            }
            else
            {
                handleInput();
                int key;
                key = GameScreen.pollActionKey();

                // The first confirm press only queues the action, starts a 10-tick press animation
                // if none is running, and returns. The choice is applied on a later call, once
                // selectPressed is true.
                if((key == 18 || key == 5 || key == 11 || selectPressed))
                {
                    if(!selectPressed)
                    {
                        actionQueued = true;

                        if(animationTicks == 0)
                        {
                            animationTicks = 10;
                        }
                        return;
                    }

                    commitSelection();
                    // The mask keeps the low 28 bits, so any high flag bits on an id are ignored;
                    // for example 0x10000047 compares as 71.
                    if((itemIds[cursor] & 0xfffffff) == 71)
                    {
                        if(player2 != null && player2.stats2 != null)
                        {
                            player2.stats2[5] = 0;
                            player2.stats2[6] = 0;
                            player2.altStats[5] = 0;
                            player2.altStats[6] = 0;
                        }

                        requestState(17);
                    }
                    else if((itemIds[cursor] & 0xfffffff) == 48)
                    {
                        // Clearing slotValues[1] makes the options list open at its first entry;
                        // readField stores its cursor there on event 3.
                        slotValues[1] = 0;
                        requestState(11);
                    }
                    else if((itemIds[cursor] & 0xfffffff) == 49)
                    {
                        requestState(13);
                    }
                    else if((itemIds[cursor] & 0xfffffff) == 40)
                    {
                        showLabelIndex(73,0,true);
                    }
                    else if((itemIds[cursor] & 0xfffffff) == 54)
                    {
                        showLabelIndex(35,0,true);
                    }
                    else if((itemIds[cursor] & 0xfffffff) == 52)
                    {
                        showLabelIndex(75,0,true);
                    }
                }
                else if(key == 19)
                {
                    requestState(17);
                }
            }
        }

        if(event == 2)
        {
            // The backdrop and stats panel are redrawn only when something changed. The side list
            // is drawn every frame.
            if(inputPending || GameScreen.repaintNeeded)
            {
                if(hasPendingAction)
                {
                    dirty = true;
                }
                refreshScreen();
                drawBackdrop(true);

                if(!hasPendingAction)
                {
                    drawStatsPanel(GameScreen.graphics);
                }

                inputPending = false;
            }

            if(!hasPendingAction)
            {
                drawSideList(GameScreen.graphics,274);
            }
        }
    }

    private void readField(int event)
      throws Exception
    {
        if(event == 0)
        {
            setItems(1,keyGroupA,2);
            removeItem(63,true);
            removeItem(56,true);
            setMenuTargets(2,0,false);
            selectPressed = false;
            actionQueued = false;
        }
        if(event == 3)
        {
            slotValues[1] = cursor;
            clearMenuRegions();
            resetButtonCount();
        }
        if(event == 1)
        {
            handleInput();
            int key;
            key = GameScreen.pollActionKey();
            if((key == 18 || key == 5 || key == 11 || selectPressed))
            {
                if(!selectPressed)
                {
                    actionQueued = true;

                    if(animationTicks == 0)
                    {
                        animationTicks = 10;
                    }
                    return;
                }

                commitSelection();

                if((itemIds[cursor] & 0xfffffff) == 25)
                {
                    // The preselected answer is 0 while the option is on and 1 while it is off.
                    // This matches the choice list, where item 30 turns the option on and item 31
                    // turns it off.
                    slotValues[2] = isSoundOn() ? 0 : 1;
                    // hudKeys tells updateChoiceMenu which option is being edited: 1 for sound, 2
                    // for vibration.
                    hudKeys = 1;
                    requestState(12);
                }
                else if((itemIds[cursor] & 0xfffffff) == 64)
                {
                    slotValues[2] = isVibrationOn() ? 0 : 1;
                    hudKeys = 2;
                    requestState(12);
                }
            }
            else if(key == 19)
            {
                requestState(10);
            }
        }

        if(event == 2)
        {
            if(inputPending || GameScreen.repaintNeeded)
            {
                refreshScreen();
                drawBackdrop(true);
                drawStatsPanel(GameScreen.graphics);
                inputPending = false;
            }

            drawSideList(GameScreen.graphics,274);
        }
    }

    private void updateChoiceMenu(int event)
      throws Exception
    {
        if(event == 0)
        {
            setItems(2,blockedTiles,2);
            setMenuTargets(2,0,false);
            selectPressed = false;
            actionQueued = false;
        }
        if(event == 1)
        {
            handleInput();
            int key;
            key = GameScreen.pollActionKey();

            if((key == 18 || key == 5 || key == 11 || selectPressed))
            {
                if(!selectPressed)
                {
                    actionQueued = true;

                    if(animationTicks == 0)
                    {
                        animationTicks = 10;
                    }
                    return;
                }

                if((itemIds[cursor] & 0xfffffff) == 30)
                {
                    // Saved option key 1 holds sound and key 3 holds vibration. Turning an option
                    // on plays a sound or a 300 ms vibration as feedback.
                    switch(hudKeys)
                    {
                        case 1:
                            setSoundOn(true);
                            saveOption(1,1);
                            playSound(1,7,false);
                            break;
                        case 2:
                            setVibrationOn(true);
                            saveOption(3,1);
                            vibrate(300);
                            break;
                    }
                }
                else if((itemIds[cursor] & 0xfffffff) == 31)
                {
                    switch(hudKeys)
                    {
                        case 1:
                            setSoundOn(false);
                            saveOption(1,0);
                            break;
                        case 2:
                            setVibrationOn(false);
                            saveOption(3,0);
                            break;
                    }
                }

                commitSelection();
                requestState(11);
            }
            else if(key == 19)
            {
                requestState(11);
            }
        }
        if(event == 2)
        {
            if(inputPending || GameScreen.repaintNeeded)
            {
                refreshScreen();
                drawBackdrop(true);
                drawStatsPanel(GameScreen.graphics);
                inputPending = false;
            }

            drawSideList(GameScreen.graphics,270);

            switch(hudKeys)
            {
                case 1:
                    sprites[3].drawText(GameScreen.graphics,getText(25),308,193,17);
                    break;
                case 2:
                    sprites[3].drawText(GameScreen.graphics,getText(64),308,193,17);
                    break;
            }
        }
    }

    private void updatePageSelect(int event)
      throws Exception
    {
        int topOffset;
        int step;
        // Without a save the page layout is shifted 15 pixels down to leave room for the title
        // drawn at 468.
        topOffset = hasSave ? 0 : 15;

        if(event == 0)
        {
            setMenuTargets(2,-1,false);
            cursor = 0;
            // Nine is set and then reduced, so the pager has 8 pages, indices 0 to 7.
            itemCount = 9;
            highlightOffset = -999;
            itemCount--;
            resetButtonCount();
        }
        if(event == 1)
        {
            int key;
            key = GameScreen.pollActionKey();

            if(key == 19)
            {
                requestState(hasSave ? 6 : 10);
            }
            else if(key == 4 || key == 12)
            {
                cursor = (cursor + 1) % itemCount;
                inputPending = true;
            }
            else if(key == 3 || key == 10)
            {
                // Adding itemCount before the remainder makes moving back from page 0 land on page
                // 7 instead of -1.
                cursor = (cursor - 1 + itemCount) % itemCount;
                inputPending = true;
            }

            if(inputPending)
            {
                // Each page uses two consecutive texts: 77 + 2*cursor for the title and the next
                // one for the body. For example, page 3 uses texts 83 and 84.
                headerText = getText(77 + (cursor << 1) + 1);
            }
        }

        if(event == 2)
        {
            if(inputPending || GameScreen.repaintNeeded)
            {
                if(hasSave)
                {
                    GameScreen.graphics.drawImage(backgroundImages[0],0,0,0);
                }
                else
                {
                    refreshScreen();
                    drawBackdrop(true);
                    sprites[3].setStyle(0);
                    sprites[3].drawText(GameScreen.graphics,getText(68),GameScreen.screenWidth() >> 1,13,3);
                }

                sprites[2].measure(headerText);
                measuredWidths = sprites[2].wrapLines(headerText,610);
                dirty = true;

                sprites[9].drawFrame(GameScreen.graphics,172,GameScreen.screenWidth() >> 1,175 + topOffset,0);
                sprites[3].setStyle(0);
                sprites[3].drawText(GameScreen.graphics,getText(49),GameScreen.screenWidth() >> 1,22 + topOffset,3);
                sprites[3].setStyle(2);
                sprites[3].drawText(GameScreen.graphics,getText(77 + (cursor << 1)),GameScreen.screenWidth() >> 1,87 + topOffset,3);

                if(cursor == 4)
                {
                    int length;
                    length = stageTable.length;
                    int iconX;
                    // Subtraction binds tighter than the shift, so the row of icons is centred.
                    // With 6 icons 35 pixels apart the row spans 175 pixels; on a 640-wide screen
                    // the first icon is at 232 and the last at 407.
                    iconX = GameScreen.screenWidth() - (length - 1) * 35 >> 1;

                    for(step = 0; step < length; step++)
                    {
                        Player.sprites[2].drawFrame(GameScreen.graphics,stageTable[step],iconX,150 + topOffset,0);
                        iconX += 35;
                    }
                    sprites[2].setStyle(0);
                    sprites[2].drawWrapped(GameScreen.graphics,headerText,measuredWidths,GameScreen.screenWidth() >> 1,198 + topOffset + 14,0,9999,3);
                }
                else if(cursor == 6)
                {
                    sprites[2].setStyle(0);
                    sprites[2].drawWrapped(GameScreen.graphics,headerText,measuredWidths,GameScreen.screenWidth() >> 1,198 + topOffset - 28,0,9999,3);
                }
                else if(cursor == 1)
                {
                    sprites[2].setStyle(0);
                    sprites[2].drawWrapped(GameScreen.graphics,headerText,measuredWidths,GameScreen.screenWidth() >> 1,198 + topOffset + 28,0,9999,3);
                }
                else
                {
                    sprites[2].setStyle(0);
                    sprites[2].drawWrapped(GameScreen.graphics,headerText,measuredWidths,GameScreen.screenWidth() >> 1,198 + topOffset,0,9999,3);
                }
                // The page counter is 1-based, for example "1/8".
                sprites[3].drawText(GameScreen.graphics,new StringBuffer().append(cursor + 1).append("/").append(itemCount).toString(),GameScreen.screenWidth() >> 1,291 + topOffset,3);
                inputPending = false;
            }
            // triangle wave 0..2..0 used to bob the arrows
            step = frameCounter % 12 >> 1;

            if(step > 2)
            {
                step = 6 - step;
            }

            // The value -999 is set when the screen opens, so on the first painted frame the
            // trailing arrows start at the current offset instead of an old one.
            if(highlightOffset == -999)
            {
                highlightOffset = step;
            }

            // The arrows are drawn twice: frames 166 and 164 at the previous frame's offset, then
            // 161 and 143 at the current one. highlightOffset is updated afterwards so the next
            // frame can draw the old position.
            sprites[9].drawFrame(GameScreen.graphics,166,(GameScreen.screenWidth() >> 1) - 120 - highlightOffset,85 + topOffset,0);
            sprites[9].drawFrame(GameScreen.graphics,164,(GameScreen.screenWidth() >> 1) + 120 + highlightOffset,85 + topOffset,0);
            sprites[9].drawFrame(GameScreen.graphics,161,(GameScreen.screenWidth() >> 1) - 120 - step,85 + topOffset,0);
            sprites[9].drawFrame(GameScreen.graphics,143,(GameScreen.screenWidth() >> 1) + 120 + step,85 + topOffset,0);
            highlightOffset = step;
            setHitArea(3,52,12,(GameScreen.screenWidth() >> 1) - 120 - 35,85 + topOffset - 30,68,64);
            setHitArea(4,54,13,(GameScreen.screenWidth() >> 1) + 120 - 35,85 + topOffset - 30,68,64);

            if(cursor == 6)
            {
                eventSprite.setFrame(11,-1);
                eventSprite.setPosition(295,198 + topOffset + 37);
                eventSprite.advance(GameScreen.frameTime);
                eventSprite.render();
            }
            else if(cursor == 1)
            {
                eventSprite.setFrame(3,-1);
                eventSprite.setPosition(329,198 + topOffset - 49);
                eventSprite.advance(GameScreen.frameTime);
                eventSprite.render();
            }
        }
    }

    private void updateDifficulty(int event)
      throws Exception
    {
        if(event == 0)
        {
            setItems(6,difficultyItems,5);
            setMenuTargets(2,0,false);
            selectPressed = false;
            actionQueued = false;
        }
        if(event == 3)
        {
            slotValues[6] = cursor;
        }
        if(event == 1)
        {
            if(backPressed)
            {
                backPressed = false;
                inputPending = true;
                requestState(8);
            }
            else
            {
                handleInput();
                int key;
                key = GameScreen.pollActionKey();

                if((key == 18 || key == 5 || key == 11 || selectPressed))
                {
                    if(!selectPressed)
                    {
                        actionQueued = true;

                        if(animationTicks == 0)
                        {
                            animationTicks = 10;
                        }
                        return;
                    }

                    commitSelection();

                    if((itemIds[cursor] & 0xfffffff) == 57)
                    {
                        difficulty = 1;
                    }
                    else if((itemIds[cursor] & 0xfffffff) == 58)
                    {
                        difficulty = 2;
                    }
                    else if((itemIds[cursor] & 0xfffffff) == 59)
                    {
                        difficulty = 3;
                    }

                    if(hudKeys == 2)
                    {
                        fastForward = false;
                        resetState();
                        messageText = getText(62);
                        // The difficulty name comes from text 57 + (difficulty - 1), so
                        // difficulties 1 to 3 map to the same ids as items 57 to 59.
                        messageText = formatSingle(messageText,getText(57 + (difficulty - 1)));
                        showLabelText(messageText);
                    }
                    else
                    {
                        levelIndex = 0;
                        fastForward = false;
                        requestState(15);
                    }
                }
                else if(key == 19)
                {
                    if(hudKeys == 2)
                    {
                        requestState(8);
                    }
                    else
                    {
                        // Leaving with hudKeys 1 clears the chosen difficulty before going back.
                        if(hudKeys == 1)
                        {
                            difficulty = 0;
                        }
                        slotValues[0] = 0;
                        requestState(6);
                    }
                }
            }
        }
        if(event == 2)
        {
            if(inputPending || GameScreen.repaintNeeded)
            {
                GameScreen.graphics.drawImage(backgroundImages[0],0,0,0);

                if(!hasPendingAction)
                {
                    sprites[9].drawFrame(GameScreen.graphics,156,GameScreen.screenWidth() >> 1,175,0);
                    sprites[3].setStyle(0);
                    sprites[3].drawText(GameScreen.graphics,getText(hudKeys == 2 ? 56 : 42),GameScreen.screenWidth() >> 1,22,3);
                    sprites[3].setStyle(0);
                    messageText = getText(61);
                    sprites[3].measure(messageText);
                    messageHeight = sprites[3].height;
                    measuredWidths = sprites[3].wrapLines(messageText,500);
                    sprites[3].drawWrapped(GameScreen.graphics,messageText,measuredWidths,GameScreen.screenWidth() >> 1,61,0,999,3);
                    drawItemList(GameScreen.graphics,201);
                }
                inputPending = false;
            }

            if(!hasPendingAction)
            {
                drawScrollingText(3);

                if(hasOverflow)
                {
                    drawScrollFrames(201);
                }
            }
        }
    }

    private static void updateWorldSelect(int event)
      throws Exception
    {
        if(event == 0)
        {
            setMenuTargets(2,0,false);
            cursor = 0;
            itemCount = iconPairs.length;

            // When flags[6] is 0 the last of the four entries in iconPairs is not offered.
            if(flags[6] == 0)
            {
                itemCount--;
            }
            cursorSprite.setFrame(5,-1);
            animTick = 0;
            resetButtonCount();
            clearMenuRegions();
            cameraX = 0;
            hudCoins = 0;
        }
        if(event == 3)
        {
            resetButtonCount();
            clearMenuRegions();
        }
        if(event == 1)
        {
            int key;
            key = GameScreen.pollActionKey();

            // Key 19 returns to the screen held in currentScreen.
            if(key == 19)
            {
                requestState(currentScreen);
            }
            if(hudCoins == 0)
            {
                if(key == 18 || key == 5 || key == 11)
                {
                    commitSelection();
                    selectedLevel = cursor;

                    if(currentScreen == 14)
                    {
                        // resetCounters would also reset difficulty, so the chosen value is saved
                        // around it. The selected level is then stored in flags[55] as a byte.
                        int savedDifficulty;
                        savedDifficulty = difficulty;
                        resetCounters();
                        difficulty = savedDifficulty;
                        flags[55] = (byte) selectedLevel;
                        fastForward = false;
                        resetState();
                    }

                    bossLevel = false;
                    mode = 1;
                    GameScreen.playTrack(frameCounter);
                    sceneIndex = 17;
                    phase = 1;
                    requestState(4);
                }
                else if(key == 4 || key == 12)
                {
                    cursor++;
                    hudCoins = 1;

                    if(cursor >= itemCount)
                    {
                        cursor = 0;
                    }
                }
                else if(key == 3 || key == 10)
                {
                    cursor--;
                    hudCoins = -1;

                    if(cursor < 0)
                    {
                        cursor = itemCount - 1;
                    }
                }
            }
            else
            {
                // slide the panels until a full panel width has been covered
                int yDir;
                yDir = hudCoins < 0 ? -1 : 1;
                // The shift is applied after the whole product, (yDir * dragSpeed * frameTime) >>
                // 10, so the step scales with elapsed frame time rather than the frame count.
                cameraX += yDir * Drawable.dragSpeed * GameScreen.frameTime >> 10;

                // The slide ends once the distance moved exceeds dragLimit, which is one panel
                // width. Resetting hudCoins to 0 lets keys act again, since input is read only
                // while hudCoins is 0.
                if((cameraX < 0 ? -cameraX : cameraX) > Drawable.dragLimit)
                {
                    cameraX = 0;
                    hudCoins = 0;
                }
                inputPending = true;
            }

            // Animation state 5 is the idle pose. After more than 3000 units of accumulated frame
            // time, a random pair from initialFlags is played. When that pair's animation
            // finishes, the sprite goes back to idle with the timer cleared.
            if(cursorSprite.animState == 5)
            {
                animTick += GameScreen.frameTime;

                if(animTick > 3000)
                {
                    int index;
                    index = GameScreen.randomInt(0,initialFlags.length >> 1);
                    // initialFlags holds pairs; index i uses elements 2i and 2i+1. For example,
                    // index 2 gives 159 and 2.
                    cursorSprite.setFrame(initialFlags[index << 1],initialFlags[(index << 1) + 1]);
                }
            }
            else if(cursorSprite.isFinished())
            {
                cursorSprite.setFrame(5,-1);
                animTick = 0;
            }
        }

        if(event == 2)
        {
            GameScreen.graphics.drawImage(backgroundImages[0],0,0,0);
            sprites[3].setStyle(0);
            sprites[3].drawText(GameScreen.graphics,getText(97),GameScreen.screenWidth() >> 1,22,3);
            inputPending = false;
            cursorSprite.advance(GameScreen.frameTime);
            drawDetailPanel(GameScreen.graphics,0,cursor,true);

            if(hudCoins == 0)
            {
                drawDetailPanel(GameScreen.graphics,0,cursor,false);
                int yPos;
                yPos = frameCounter % 12 >> 1;

                if(yPos > 2)
                {
                    yPos = 6 - yPos;
                }

                sprites[9].drawFrame(GameScreen.graphics,161,165 - yPos,132,0);
                sprites[9].drawFrame(GameScreen.graphics,143,445 + yPos,132,0);
            }
            else
            {
                int yPos;
                // This picks the panel being slid away from. For example, cursor 0, hudCoins 1 and
                // itemCount 4 give (0 - 1 + 4) % 4 = 3; adding itemCount keeps the left operand
                // non-negative, because Java's % would return a negative result for a negative
                // operand.
                yPos = (cursor - hudCoins + itemCount) % itemCount;

                if(hudCoins == 1)
                {
                    // The outgoing panel sits at cameraX and the incoming one a full dragLimit
                    // behind it. The side is opposite to the slide direction, so both panels move
                    // together.
                    drawDetailPanel(GameScreen.graphics,GameScreen.scaleY(cameraX),yPos,false);
                    drawDetailPanel(GameScreen.graphics,GameScreen.scaleY(cameraX - Drawable.dragLimit),cursor,false);
                }
                else if(hudCoins == -1)
                {
                    drawDetailPanel(GameScreen.graphics,GameScreen.scaleY(cameraX),yPos,false);
                    drawDetailPanel(GameScreen.graphics,GameScreen.scaleY(cameraX + Drawable.dragLimit),cursor,false);
                }
            }
            setHitArea(3,-3,12,35,100,150,66);
            setHitArea(4,-4,13,429,100,150,66);
            setHitArea(5,53,11,0,0,640,360);
        }
    }

    private static void updateCredits(int event)
      throws Exception
    {
        if(event == 0)
        {
            messageText = getText(141);
            messageText = formatPattern(messageText,new String[] {GameScreen.midlet.getAppProperty("MIDlet-Version"),getText(142),"\\0Alex Carter","\\0Sam Rivers\n\\0Jordan Blake\n\\0Casey Morgan\n\\0Taylor Reed\n\\0Drew Ellis"});
            setMenuTargets(2,-1,false);
            sprites[3].measure(messageText);
            messageHeight = sprites[3].height + 2;
            creditsText = messageText;
            creditScrollLimit = 9999;
            measuredWidths = sprites[3].wrapLines(creditsText,620);
            // The first entry of the wrapLines result is used as the line count: the scroll limit
            // below is messageHeight times this value.
            scrollMax = measuredWidths[0];
            // Scrolling starts with the text's top at the bottom of the screen and moves up as
            // buttonCount falls.
            buttonCount = GameScreen.scaleValue(GameScreen.screenHeight());
            int pixelCount;
            int[] topPixels;
            int[] bottomPixels;
            pixelCount = GameScreen.screenWidth() * 40;
            topPixels = new int[pixelCount];
            bottomPixels = new int[pixelCount];
            int pixelIndex;
            pixelIndex = 0;

            // 40-row alpha gradients that fade the text in and out at the clip edges
            for(int row = 0; row < 40; row++)
            {
                int alpha;
                alpha = 255 * row / 40;
                int topColor;
                // Shift binds looser than minus, so this is (255 - alpha) << 24, and the RGB stays
                // 0 (black, the same as the fill). At row 20 alpha is 127, so the top strip has
                // alpha 128 and the bottom strip 127.
                topColor = 255 - alpha << 24;
                int bottomColor;
                bottomColor = alpha << 24;

                for(int col = 0; col < GameScreen.screenWidth(); col++)
                {
                    topPixels[pixelIndex + col] = topColor;
                    bottomPixels[pixelIndex + col] = bottomColor;
                }
                pixelIndex += GameScreen.screenWidth();
            }
            // The strips are drawn at y 80 and y 300, the top and last 40 rows of the 80..340 clip
            // band, so the text fades at both edges.
            gradientTop = Image.createRGBImage(topPixels,GameScreen.screenWidth(),40,true);
            gradientBottom = Image.createRGBImage(bottomPixels,GameScreen.screenWidth(),40,true);
        }

        if(event == 3)
        {
            // The gradient images are dropped when the screen is left and rebuilt on the next
            // open.
            gradientTop = null;
            gradientBottom = null;
        }

        if(event == 1)
        {
            int key;
            key = GameScreen.peekKey();
            int speed;
            speed = ScreenMetrics.scrollSpeed;

            if(key == 19)
            {
                requestState(6);
            }
            else if(GameScreen.isKeyHeld(8) || GameScreen.isKeyHeld(1))
            {
                speed <<= 2;
            }
            else if(GameScreen.isKeyHeld(14) || GameScreen.isKeyHeld(2))
            {
                speed *= -1;
            }

            // As with the panel slide, the shift applies to speed * frameTime. Holding keys 8 or 1
            // makes scrolling four times faster, and keys 14 or 2 reverse it.
            buttonCount -= speed * GameScreen.frameTime >> 10;

            // Once the whole text has passed above the top it restarts from the bottom. Reverse
            // scrolling is clamped so the text never starts lower than the screen height.
            if(buttonCount < -GameScreen.scaleValue(messageHeight * scrollMax))
            {
                buttonCount = GameScreen.scaleValue(GameScreen.screenHeight());
            }
            else if(buttonCount > GameScreen.scaleValue(GameScreen.screenHeight()))
            {
                buttonCount = GameScreen.scaleValue(GameScreen.screenHeight());
            }
        }

        if(event == 2)
        {
            GameScreen.setDrawColor(0);
            GameScreen.fillRect(0,0,GameScreen.screenWidth(),GameScreen.screenHeight());
            int savedOffset;
            savedOffset = sprites[3].shadowOffset;
            // The shadow offset of the shared font is raised only for this draw and restored right
            // after, so other screens using sprites[3] are unaffected.
            sprites[3].shadowOffset = savedOffset + 2;
            GameScreen.setClip(0,80,GameScreen.screenWidth(),260);
            sprites[3].drawWrapped(GameScreen.graphics,creditsText,measuredWidths,GameScreen.screenWidth() >> 1,GameScreen.scaleY(buttonCount),0,creditScrollLimit,17);
            sprites[3].shadowOffset = savedOffset;
            GameScreen.setClip(0,0,GameScreen.screenWidth(),GameScreen.screenHeight());
            GameScreen.drawImageAt(gradientTop,0,80,20);
            GameScreen.drawImageAt(gradientBottom,0,300,20);
            sprites[5].drawFrameEx(GameScreen.graphics,0,GameScreen.screenWidth() >> 1,0,0,0,0);
        }
    }

    private void updateGame(int event)
      throws Exception
    {
        if(event == 0)
        {
            setMenuTargets(-2,-1,false);
            phase = 4;

            // Both branches pick the same track, but only the second resets introPhase, so
            // entering from screens 10 or 21 keeps the intro progress.
            if(currentScreen == 10 || currentScreen == 21)
            {
                musicTrack = levelMusicIds[levelIndex];
            }
            else
            {
                musicTrack = levelMusicIds[levelIndex];
                introPhase = 0;
            }
            playSound(0,musicTrack,true);
            bossDefeated = false;
        }

        if(event == 1)
        {
            // The back key is honoured only once blinkTimer has counted down to 0.
            if(blinkTimer > 0)
            {
                blinkTimer--;
            }

            if((GameScreen.peekKey() == 19 && blinkTimer <= 0) || (GameScreen.repaintNeeded && !bossDefeated))
            {
                // bossDefeated is set first so this exit path runs only once. Both channels and
                // the music are released before leaving for state 10.
                bossDefeated = true;
                releaseChannel(0);
                releaseChannel(1);
                GameScreen.stopMusic();
                slotValues[3] = 0;
                requestState(10);
            }
            else
            {
                update();
                // The intro runs as a step counter. Phase 1 starts cell 6. Phase 2 waits for
                // cellIndex to become -1, then starts cell 1. Phases 3 to 9 advance one per frame.
                // Phase 10 finishes the intro and starts cell 5, and phase 11 waits for -1 again
                // before ending at 0. With inGameStarted set and introPhase 0, the last branch
                // moves it to 1.
                if(introPhase > 0 || inGameStarted)
                {
                    if(introPhase == 1)
                    {
                        cellIndex = 6;
                        ammoCount = 12;
                        bombCount = 12;
                        introPhase = 2;
                    }
                    else if(introPhase == 2)
                    {
                        if(cellIndex == -1)
                        {
                            cellIndex = 1;
                            introPhase++;
                        }
                    }
                    else if(introPhase == 10)
                    {
                        finishIntro();
                        cellIndex = 5;
                        ammoCount = 12;
                        bombCount = 12;
                        introPhase++;
                    }
                    else if(introPhase == 11)
                    {
                        if(cellIndex == -1)
                        {
                            introPhase = 0;
                        }
                    }
                    else
                    {
                        introPhase++;
                    }
                }
            }
        }

        if(event == 2)
        {
            // One repaint is skipped after inLevel is set, and the flag is cleared so only that
            // single frame is missed.
            if(inLevel)
            {
                inLevel = false;
                return;
            }
            refreshScreen();
        }
    }

    private static void updateLoader(int event)
      throws Exception
    {
        int key;

        if(event == 0)
        {
            setMenuTargets(-1,-1,false);
            stopChannel(0);
            MenuDialog.setMenuText(getText(32),0);
        }

        if(event == 1)
        {
            key = GameScreen.pollActionKey();

            // The dialog result decides when to leave; once handleKey returns true the loader
            // moves on to state 6.
            if(MenuDialog.handleKey(getIconIndex(key)))
            {
                requestState(6);
            }
        }

        if(event == 2)
        {
            MenuDialog.paint(GameScreen.graphics);
        }

        if(event == 3)
        {
            playSound(0,0,false);
        }
    }
}
