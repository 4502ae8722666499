import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameScreen implements EngineConstants, EngineTables
{
  public static int elapsedTime;
  public static int hudOffsetX;
  public static int buttonCount;
  public static int pendingCount2;
  public static int sceneIndex;
  public static int nextSceneIndex;
  public static boolean paused2;
  public static boolean hasPendingShot;
  public static String debugText;
  public static int currentSlot         = -1;
  public static int activeItem          = -1;
  public static boolean paused3         = false;
  public static int tickCounter         = 0;
  public static int bottomIconId        = 0;
  public static boolean hasPendingAction = false;
  public static boolean backPressed     = false;
  public static int introPhase2;
  public static int lastKeyCode;
  public static String currentText;
  public static int cursorIndex;
  public static boolean allowBack;
  public static int animTimer;
  public static int animTick;
  public static int eventCount;
  public static int invisibleCodeIndex;
  public static int godCodeIndex;
  public static int highlightOffset = 9999;
  public static final int[] ansiKeyCodes = {
       70,
       42,
       41,
       44,
       48,
       49,
       51,
       54,
  };
  public static final int[] blipColorsRed;
  static int pendingCount;
  static int lastState;
  static int[] blipColorsGreen;
  static Unit[] entityList;
  static Unit[] effectSprites;
  static int bonusTimer;
  public static int fadeCount;
  public static int bufWidth;
  public static int bufHeight;
  public static byte[] mapBytes;
  public static int hudKeys;
  public static int hudCoins;
  static int activeRegion;
  static int activeButton;
  static int frameLimit;
  public static boolean selectPressed;
  public static boolean menuInputLock;
  public static boolean actionQueued;
  public static int animationTicks;
  public static boolean confirmPressed;
  public static boolean bossDefeated;
  public static Image[]  backgroundImages;
  public static FrameSet[] sprites;
  public static FrameSet fontSheet;
  public static FrameSet fontSheetBackup;
  public static FrameSet menuSheet;
  public static Sprite cursorSprite;
  public static Sprite cursorSprite2;
  public static Sprite audioMixer;
  public static String messageText;
  public static Sprite levelSprite;
  public static boolean firstLoadDone;
  public static boolean needsSave;
  public static boolean enemyMapsReady;
  public static boolean bossLevel;
  public static int progress;
  public static int screenWidth;
  public static int screenHeight2;
  public static int camLimitX;
  public static int camLimitY;
  public static int levelIndex;
  public static Unit player2;
  public static Unit activeEntity;
  public static boolean fastForward;
  public static byte[] flags;
  public static int[] slotInts;
  public static int pickupCount;
  public static int spawnTimer;
  public static Sprite focusSprite;
  public static Sprite bannerSprite2;
  public static Sprite bubble;
  public static Sprite eventSprite;
  public static Sprite indicator;
  public static int bubbleIndex;
  public static boolean awaitingChoice;
  public static boolean bubbleNeedsRefresh;
  public static final String[] levelFiles;
  public static final String[] mapFiles;
  public static final int[] mapSizes;
  public static final int[] levelMapIds;
  public static final int[] levelSizes;
  static boolean inputPending;
  static boolean playing;
  public static int cellIndex;
  public static int ammoCount;
  public static int bombCount;
  static int[] npcTable;

  // Runs one step of the current loading sequence (hudOffsetX selects the sequence, buttonCount the step)
  private void runLoadStep()
  {
    if (hudOffsetX == 0)
    {
      switch (buttonCount)
      {
        // Font pack "/2" stays open for steps 2 and 3 and is closed at step 4.
        case  1: FrameSet.setFontCount(2); FrameSet.setFontHeight(0, 30); FrameSet.setFontHeight(1, 20); debugText = "OPEN FONT PACK --"; GameScreen.openPack("/2"); break;
        case  2: debugText = "FONTS --"; if (sprites[2] == null) sprites[2] = createSprite(2,3,true,true); if (sprites[3] == null) sprites[3] = createSprite(1,1,true,false); sprites[2].setStyle(1,-1); sprites[2].setPalette(0); break;
        // Steps 2 and 3 must run in this order: both font sheets have to exist before they share
        // this character map.
        case  3: debugText = "CHARACTER MAPPING TABLE --"; short[] charMap = (short[])GameScreen.readObject(0); sprites[2].setCharMap(charMap); sprites[3].setCharMap(charMap); break;
        case  4: debugText = "CLOSE FONT PACK --"; GameScreen.closePack(); loadSoundEngine(); break;
        case  5: debugText = "LOAD SPLASH IMAGE --"; if (backgroundImages[0] == null) {GameScreen.openPack("/5"); byte[] splashBytes = GameScreen.readEntry(0); backgroundImages[0] = Image.createImage(splashBytes, 0, splashBytes.length); GameScreen.closePack();} break;
        case  6: debugText = "LOAD ARROW IMAGE --"; loadArrowImage(); break;
        // Every entry is reset to -1 first, so any index not listed here stays unmapped.
        case  7: for (int n = 0; n < Unit.byteTable.length; n++) Unit.byteTable[n] = -1; Unit.byteTable[4] = 0; Unit.byteTable[3] = 8; Unit.byteTable[1] = 4;  Unit.byteTable[2] = 12; Unit.byteTable[12] = 0; Unit.byteTable[10] = 8; Unit.byteTable[8] = 4; Unit.byteTable[14] = 12; Unit.byteTable[9] = 2; Unit.byteTable[7] = 6; Unit.byteTable[13] = 10; Unit.byteTable[15] = 14; debugText = "OPEN SPRITES PACK --"; GameScreen.openPack("/4");  debugText = "SPRITES --"; break;
        case  8: sprites[4] = createSprite(2,1,true,true); sprites[5] = createSprite(3,1,true,true); break;
        case  9: sprites[5] = createSprite(3,1,true,true); break;
        case 10: sprites[6] = createSprite(4,1,true,true); break;
        case 11: sprites[7] = createSprite(5,1,true,true); break;
        case 12: sprites[8] = createSprite(6,1,true,true); break;
        case 13: sprites[9] = createSprite(7,1,false,false); sprites[9].setMode(1); break;
        case 16: sprites[13] = createSprite(11,1,true,true); break;
        case 17: sprites[14] = createSprite(12,1,true,true); break;
        case 18: sprites[15] = createSprite(13,1,true,true); break;
        case 19: sprites[16] = createSprite(14,1,true,true); break;
        // Switches from pack "/4" to pack "/8" for the object sprites. Step 21 closes "/8".
        case 20: sprites[17] = createSprite(15,1,true,true); eventSprite = new Sprite(sprites[17],0,0); indicator = new Sprite(sprites[17],0,0); GameScreen.closePack(); GameScreen.openPack("/8"); Unit.objectSprites = new FrameSet[30]; Unit.objectSprites[2] = createSprite(2,1,true,true); Unit.objectSprites[21] = createSprite(21,1,true,true); break;
        case 21:  debugText = "CLOSE SPRITES PACK --"; GameScreen.closePack(); bannerSprite2 = new Sprite(sprites[9],0,0); bannerSprite2.setAnimation(15,-1);
          bubble = new Sprite(sprites[9], GameScreen.getScreenWidth() >> 1, GameScreen.getScreenHeight() >> 1);
          focusSprite = new Sprite(sprites[9], GameScreen.getScreenWidth() >> 1, GameScreen.getScreenHeight() >> 1); focusSprite.setAnimation(22, -1);
          cursorSprite2 = new Sprite(sprites[6],0,0); cursorSprite2.setAnimation(6,-1); audioMixer = new Sprite(sprites[6],0,0);
          audioMixer.setAnimation(0,-1);
          // Set to 23 so the increment below moves straight to step 24, which has no case, so
          // steps 22 and 23 never run in this sequence.
          buttonCount = 23; 
          break;
        case 25: debugText = "MERC --"; loadCursorSprites();  break;
        case 26: debugText = "INITIALIZE IGP --"; npcTable = new int[20]; npcTable[0] = 0;  
        npcTable[1] = 21;
        npcTable[2] = 32;
        npcTable[3] = 23;
        npcTable[4] = 24;
        npcTable[5] = 25;
        npcTable[6] = 0; npcTable[7] = 0;
        npcTable[8] = 21; npcTable[9] = 0;
        npcTable[10] = 23; npcTable[11] = 25;
        npcTable[12] = 24; npcTable[13] = 0;
        npcTable[14] = 32; npcTable[15] = 0;
        npcTable[16] = 0; npcTable[17] = 0;
        npcTable[18] = 25; npcTable[19] = 26;
        break;
      }
    }
    else if (hudOffsetX == 1)
    {
      switch (buttonCount)
      {
        // The save is written once after the first load, then the flag is cleared.
        case  0: if (GameEngine.firstLoadDone)  {writeSaveData(); GameEngine.firstLoadDone = false;} flags[53] = 0; flags[54] = 0; Unit.resetState(); break;
        // The palette used is the lowest set bit of the level's mask. For example, mask 6 (binary
        // 110) selects palette 1. A mask of 0 leaves the palette unset.
        case  1: int idx = 0; GameScreen.openPack("/7"); fontSheet = createSprite(levelMapIds[levelIndex], levelSizes[levelIndex], true, true); while (levelSizes[levelIndex] >> idx != 0) {if (((levelSizes[levelIndex] >> idx) & 0x1) != 0) {fontSheet.setPalette(idx); break;} idx++;} GameScreen.closePack(); break;
        // Sprite.initMap gets a fixed 640x360 area with 16x16 tiles. The camera limits are half
        // the screen size, converted to fixed point.
        case  2: idx = 0; GameScreen.openPack(levelFiles[levelIndex]); try {screenWidth = GameScreen.getScreenWidth(); screenHeight2 = GameScreen.getScreenHeight(); camLimitX = GameScreen.toFixed(screenWidth >> 1); camLimitY = GameScreen.toFixed(screenHeight2 >> 1); Sprite.initMap(640, 360, 16, 16); Sprite.loadLayer(1, GameScreen.readEntry(0), GameScreen.readEntry(1), GameScreen.readEntry(2), fontSheet, true, 16, 0, 0); Sprite.setLayerOrigin(1,0,0); int mapWidth = Sprite.getLayerWidth(1); int mapHeight = Sprite.getLayerHeight(1); readSaveBytes(GameScreen.readEntry(3)); buildTileFlags(); Unit.enabled = false; Unit.initGrid(mapWidth,mapHeight,16,16,mapBytes); Unit.enabled = true;} catch (Exception ex) {new StringBuffer().append("Exception : ").append(ex.toString());} break;
        case  3: player2 = null; applySaveBytes(GameScreen.readEntry(4)); break;
        case  4: parseTrackData(GameScreen.readEntry(5)); GameScreen.closePack(); break;
        // Pack "/8" opened here stays open through steps 6 to 34, where the default branch loads
        // object sprites 1 to 29. Step 35 closes it.
        case  5: GameScreen.openPack("/8"); new StringBuffer().append("load obj sprite step ").append(buttonCount - 5); Unit.loadObjectSprite(buttonCount - 5); break;
        // Closes "/8" from the object-sprite steps. It then opens "/9", which stays open for
        // character sprites at steps 35 and 36 until step 37 closes it.
        case 35: GameScreen.closePack(); if (Unit.blocked2[26] && Unit.mouseHeld[26]){ GameScreen.openPack(mapFiles[2]);
          int k = 0;
          while (k < mapSizes[2])
          {
            Unit.objectSprites[26].setMap(k, GameScreen.readEntry(k));
            k++;
          }
          GameScreen.closePack(); 
        } GameScreen.openPack("/9"); new StringBuffer().append("load char sprite step ").append(buttonCount - 35); Unit.loadCharacterSprite(buttonCount - 35); break;
        // Closes "/9" first, then fills the alternate frame set maps for index 0. The default
        // branch handles only index 1 (step 38), because step 39 has its own case.
        case 37: GameScreen.closePack(); idx = buttonCount - 37; new StringBuffer().append("load char mmap step ").append(idx); if (Unit.cacheWanted[idx] && Unit.cacheLoaded[idx]){ GameScreen.openPack(mapFiles[idx]);  int j = 0; while (j < mapSizes[idx]) { Unit.alternateFrameSets[idx].setMap(j, GameScreen.readEntry(j)); j++; } GameScreen.closePack(); } break;
        case 39: Unit.finishLoading(); levelSprite = new Sprite(Unit.objectSprites[21],0,0); levelSprite.setAnimation(1,-1); createLightImages(); initScopeImage(); bubbleIndex = 0; bubbleNeedsRefresh = false; awaitingChoice = false; bonusTimer = 0; playing = false; pickupCount = 0; break;
        // A failed record load is ignored and the level still starts. While airborne, control goes
        // to the player's linked unit instead of the player.
        case 40: try {new StringBuffer().append("Lev : ").append(levelIndex); String str2; GameScreen.loadRecord(str2 = new StringBuffer().append("/").append(GameScreen.packName(flags[0])).toString(),1,2 + levelIndex);} catch (Exception ex) {} slotInts = new int[2]; activeEntity = Unit.airborne ? player2.linkedUnit : player2; cellIndex = 1; ammoCount = 4; bombCount = 5; progress = Integer.MAX_VALUE; initStars(); spawnTimer = 0; setState(0); break;
        // Unlike step 37, this map loop stops one entry short of mapSizes. When enemyMapsReady is
        // false, every slot gets entry 10 instead of its own entry.
        default: if ((buttonCount > 5) && (buttonCount < 35)) { new StringBuffer().append("load obj sprite step ").append(buttonCount - 5); Unit.loadObjectSprite(buttonCount - 5);  } else if ((buttonCount > 35) && (buttonCount < 37)) { new StringBuffer().append("*load char sprite step ").append(buttonCount - 35); Unit.loadCharacterSprite(buttonCount - 35);  } else if ((buttonCount > 37) && (buttonCount < 40))  { idx = buttonCount - 37; new StringBuffer().append("load char mmap step ").append(idx); if (Unit.cacheWanted[idx] && Unit.cacheLoaded[idx]) { GameScreen.openPack(mapFiles[idx]); int j = 0; while (j < mapSizes[idx] - 1) { new StringBuffer().append(" Enemy map = ").append(j); if (GameEngine.enemyMapsReady) {Unit.alternateFrameSets[idx].setMap(j, GameScreen.readEntry(j));} else {Unit.alternateFrameSets[idx].setMap(j, GameScreen.readEntry(10));} j++; } GameScreen.closePack(); } } break;
      }
    }
    else if ((hudOffsetX == 2) || (hudOffsetX == 3))
    {
      // Scenes 6, 7 and 24 need the splash image and menu sprites reloaded after the level is
      // unloaded.
      boolean reloadMenu = (sceneIndex == 6) || (sceneIndex == 7); if (sceneIndex == 24) reloadMenu = true;
      switch (buttonCount)
      {
        case 0: debugText = "ENTITIES --"; try { Unit.entities = null; Unit.clearEntities(); entityList = null; effectSprites = null; Unit.clearObjects(); } catch (Exception ex) {} break;
        case 1: debugText = "SPRITES --"; Unit.releaseSprites(); break;
        // In sequence 3 this switches to the level-load sequence with step -1, so the increment
        // below makes the next call run its step 0. Unload is then followed directly by a reload,
        // and step 3 here is never reached.
        case 2: debugText = "TILESETS --"; fontSheet.release(); fontSheet = null; if (fontSheetBackup != null) { fontSheetBackup.release(); fontSheetBackup = null; Sprite.freeLayer(0); } Sprite.freeLayer(1); if (hudOffsetX == 3) {   hudOffsetX = 1; buttonCount = -1;  } slotInts = null; if (reloadMenu) { GameScreen.openPack("/5"); byte[] splashBytes = GameScreen.readEntry(0); backgroundImages[0] = Image.createImage(splashBytes, 0, splashBytes.length); GameScreen.closePack(); } break;
        case 3: if (reloadMenu) { loadCursorSprites(); GameScreen.openPack("/4"); sprites[16] = createSprite(14,1,true,true); GameScreen.closePack(); GameScreen.openPack("/8"); Unit.objectSprites = new FrameSet[30]; Unit.objectSprites[2] = createSprite(2, 1, true, true); GameScreen.closePack(); GameEngine.needsSave = true; GameEngine.bossDefeated = false;} break;
      }
    }

    // Shared by every sequence: each call advances one step, and reaching pendingCount2 ends the
    // sequence. A case that rewrites buttonCount or hudOffsetX takes effect through this
    // increment.
    if (!hasPendingShot)
    {
      buttonCount++;

      if (buttonCount >= pendingCount2)
      {
        hasPendingShot = true;

        // Only the level-load sequence takes these branches. A fast-forwarded level below 10 gets
        // its stats from LevelTable, and a normal non-boss level after the first restores saved
        // data.
        if(hudOffsetX == 1 && GameEngine.bossLevel && !GameEngine.fastForward)
        finishIntro();
        else
        if(hudOffsetX == 1 && GameEngine.levelIndex < 10 && GameEngine.fastForward)
        {
          Unit.stats[8] = LevelTable.stats[levelIndex][1];
          Unit.stats[11] = LevelTable.stats[levelIndex][2];
          Unit.stats[10] = LevelTable.stats[levelIndex][3];
          Unit.stats[2] = LevelTable.stats[levelIndex][0];
          // Current and maximum values both start from stats[2]. Fields 3 and 4 are cleared only
          // when that value is positive.
          player2.attributes[1] = Unit.stats[2];
          player2.attributes[2] = Unit.stats[2];

          if (player2.attributes[1] > 0)
          {
          player2.attributes[4] = 0;
          player2.attributes[3] = 0;
          }
        }
        else
        if(hudOffsetX == 1 && !GameEngine.bossLevel && !GameEngine.fastForward && levelIndex > 0)
        {
          try{
          loadSaveData();
          restoreEntityState();
          } catch (Exception ex) {};
          // This assigns the same array, not a copy. Later writes to Unit.stats also show up in
          // savedStats.
          Unit.savedStats = Unit.stats;
          Unit.statsRestored = true;
        }
        System.gc();
        GameEngine.flags[53] = 0;
      }
    }
  }
  

  
  static FrameSet createSprite(int index, int mask, boolean flag, boolean rebuild)
  {
    return createSpriteWithMode(index, mask, 0, 0, flag, rebuild);
  }

  /**
   * Each set bit in mask selects one palette index. For example, mask 3 processes palettes 0 and
   * 1.
   */
  static FrameSet createSpriteWithMode(int index, int mask, int mode, int modeValue, boolean build, boolean release)
  {
    FrameSet frameSet = null;
    int idx = 0;
    frameSet = new FrameSet();
    frameSet.load(GameScreen.readEntry(index),0);
    while (mask >> idx != 0)
    {
      if (((mask >> idx) & 0x1) != 0)
      {
        // Mode 1 shifts the palette by modeValue, mode 2 inverts it, and any other mode leaves it
        // unchanged.
        if (mode != 0)
        {
          if (mode == 1)
            frameSet.shiftPalette(idx, modeValue);
          else
            if (mode == 2)
              frameSet.invertPalette(idx);
        }
        if (build)
          frameSet.buildImages(idx, 0, -1, -1);
      }
      idx++;
    }
    // Raw data is dropped only when images were built, so an unbuilt sheet keeps its data for
    // later use.
    if (build && release)
      frameSet.releaseData();
    return frameSet;
  }
  
  private static void loadSoundEngine()
  {
    GameEngine.debugText = "-- LOAD SOUND ENGINE --";
    // A failed sound load does not stop the load sequence.
    try
    {
      GameScreen.openSoundPack("/0");
      Sprite.initSounds(11);
      Sprite.setVolume(100);
      for (int index = 0; index < 11; index++)
        Sprite.loadSound("/3", index);
        return;
    }
    catch (Exception ex)
    {
    }
  }

  private static void loadCursorSprites()
  {
    GameScreen.openPack("/9");
    // Images are not built here. The eight maps below are attached from pack "/10".
    menuSheet = createSprite(0,1,false,false);
    menuSheet.setMode(0);
    GameScreen.closePack();
    GameScreen.openPack("/10");
    int j = 0;
    while (j < 8)
    {
      menuSheet.setMap(j, GameScreen.readEntry(j));
      j++;
    }
    GameScreen.closePack();
    cursorSprite = new Sprite(menuSheet,0,0);
  }

  private static void loadArrowImage()
  {
    int idx = Settings.getOption();
    int textId = -1;
    if (idx == 0)
      textId = 44;
    else if (idx == 1)
      textId = 45;
    else if (idx == 2)
      textId = 46;
    // Options other than 0 to 2 load no image.
    if (0 < textId)
    {
      GameScreen.openPack("/5");
      String str = getText(textId).toUpperCase();
      sprites[3].measureText(str);
      int l;
      // Text wider than 155 pixels selects entry 2 instead of entry 1. sprites[3] must already
      // hold the font's character map.
      if (FrameSet.getTextWidth() > 155)
        l = 2;
      else
        l = 1;
      byte[] imageBytes = GameScreen.readEntry(l);
      backgroundImages[1] = Image.createImage(imageBytes, 0, imageBytes.length);
      GameScreen.closePack();
    }
  }

  /**
   * A slot or item of -1 hides that icon, and -2 draws the alternate frame from sprites[9].
   */
  private static void setMenuTargets(int slot, int item, boolean drawBar)
  {
    tickCounter = 41;
    bottomIconId = 43;
    currentSlot = slot;
    activeItem = item;
    paused3 = drawBar;
  }

  private static void drawSelectionBar()
  {
    if (paused3)
    {
      GameScreen.setColor(0xff000000);
      GameScreen.fillRect(0,GameScreen.getScreenHeight() - 20,GameScreen.getScreenWidth(),20);
    }
    if (sprites[3] != null)
    {
      sprites[3].setPalette(0);
      if (currentSlot != -1)
      {
        if (currentSlot == -2)
        {
          sprites[9].drawFrame(GameScreen.screenGraphics, 14, 0, GameScreen.getScreenHeight(), 0);
          setHitArea(1, -6, 4, 0, 335, 49, 50);
        }
        else
        {
          sprites[17].drawFrame(GameScreen.screenGraphics, bottomIconId, 1, 359, 0);
          setHitArea(1, -6, 5, 0, 310, 49, 50);
        }
      }
      if (activeItem != -1)
      {
        if (activeItem == -2)
        {
          sprites[9].drawFrame(GameScreen.screenGraphics, 12, GameScreen.getScreenWidth(), GameScreen.getScreenHeight(), 0);
          setHitArea(2, -7, 5, 591, 310, 49, 50);
        }
        else
        {
          sprites[17].drawFrame(GameScreen.screenGraphics, tickCounter, 590, 359, 0);
          setHitArea(2, -7, 5, 591, 310, 49, 50);
        }
      }
    }
  }

  private static void showLabelById(int labelId)
  {
    introPhase2 = 0;
    lastKeyCode = labelId;

    currentText = GameEngine.getText(labelId);
    messageText = sprites[3].wrapText(currentText, 470);
    sprites[3].measureText(messageText);
    animTimer = FrameSet.getTextHeight();
    inputPending = hasPendingAction = true;
    menuInputLock = confirmPressed = actionQueued = false; 
    GameScreen.clearKeys();
  }

  /**
   * lastKeyCode is -1 because no text id exists for raw text.
   */
  private static void showLabelText(String text)
  {
    introPhase2 = 0;
    lastKeyCode = -1;

    currentText = text;
    messageText = sprites[3].wrapText(currentText, 470);
    sprites[3].measureText(messageText);

    animTimer = FrameSet.getTextHeight();
    inputPending = hasPendingAction = true;
    menuInputLock = confirmPressed = actionQueued = false; 
    GameScreen.clearKeys();
  }

  /**
   * Choice mode: cursorIndex and animTick both start at the given selection, so a selection reset
   * can return to it.
   */
  private static void showLabelIndex(int labelId, int selection, boolean allowBackFlag)
  {
    introPhase2 = 1;
    allowBack = allowBackFlag;
    lastKeyCode = labelId;

    currentText = GameEngine.getText(labelId);
    cursorIndex = animTick = selection;

    messageText = sprites[3].wrapText(currentText, 470);
    sprites[3].measureText(messageText);

    animTimer = FrameSet.getTextHeight();
    inputPending = hasPendingAction = true;
    menuInputLock = confirmPressed = actionQueued = false;
    GameScreen.clearKeys();
  }
  
  private static void updateMenuInput()
  {
    final int keycode = GameScreen.getKeyCode();
    
    if (introPhase2 == 1)
    {
      if (actionQueued)
        return;
      
      if((isSelectionActive())&&(selectPressed))
      {
        // The cursor index is the inverse of the region index: region 0 (text 6) is highlighted
        // when cursorIndex is 1.
        cursorIndex = (getMenuRegionId() + 1) % 2;
        selectPressed = false;
        inputPending = true;
      }
      else if(keycode == 2 || keycode == 14 || keycode == 1 || keycode == 8)
      {
        // With two options, any of these keys toggles between 0 and 1.
        cursorIndex = (cursorIndex + 1) % 2;
        inputPending = true;
      }  
    }
    
    // && binds tighter than ||, so confirmPressed counts only in choice mode.
    if(keycode == 18 || keycode == 5 || keycode == '\013' || confirmPressed && introPhase2 == 1)
    {
      // In choice mode the first confirm only queues the action and starts a 10-tick animation.
      // The event fires on a later call, once confirmPressed is set.
      if(introPhase2 == 1 && !confirmPressed)
      {
        actionQueued = true;
        if(animationTicks == 0) animationTicks = 10; 
        return;
      }
        
      triggerStageEvent();

      backPressed = true;
      hasPendingAction = false;
      clearMenuRegions();
      resetButtonCount();
      GameScreen.clearKeys();
    }
    
    if(introPhase2 == 1 && allowBack && keycode == 19)
    {
      backPressed = true;
      hasPendingAction = false;
      // Index 2 marks a back exit, outside the two choice values.
      cursorIndex = 2;
      clearMenuRegions();
      GameScreen.clearKeys();
    }
    
    // Restores the selection the prompt opened with.
    if(GameScreen.selectionReset) cursorIndex = animTick;
  }
  
  private static void paintMenu(Graphics gfx)
  {
    int imageHeight = 99;
    int frameHeight;
    
    if (introPhase2 == 0)
    {
      int heightLimit = 50;
      int glyph;
      // Text taller than 50 pixels gets the larger frame 209.
      if (animTimer > heightLimit)
      {
        glyph = 209; 
        sprites[9].drawFrame(GameScreen.screenGraphics, glyph, GameScreen.getScreenWidth() >> 1, (GameScreen.getScreenHeight() >> 1) + 0, 0);
      } 
      else
      {
        glyph = 157; 
        sprites[9].drawFrame(GameScreen.screenGraphics, glyph, GameScreen.getScreenWidth() >> 1, GameScreen.getScreenHeight() >> 1, 0);
      }
      
      sprites[3].drawText(gfx, messageText, GameScreen.getScreenWidth() >> 1, 180, 0x3);
      setButtonCount(3);
      setHitArea(3, 53, 11, 0, 0, 640, 360);
    }
    else
    if (introPhase2 == 1)
    {
      int textOffset = 0;
      // The frame grows with text height: above 60 uses 210, above 30 uses 209, otherwise 157. The
      // two larger frames add 26 to imageHeight.
      if (animTimer > 60)
      {
        imageHeight += 26;
        sprites[9].drawFrame(GameScreen.screenGraphics, 210, GameScreen.getScreenWidth() >> 1, (GameScreen.getScreenHeight() >> 1) + 0, 0);
        frameHeight = sprites[9].getFrameHeight(210);
      }
      else
      if (animTimer > 30)
      {
        imageHeight += 26;
        sprites[9].drawFrame(GameScreen.screenGraphics, 209, GameScreen.getScreenWidth() >> 1, (GameScreen.getScreenHeight() >> 1) + 0, 0);  
        frameHeight = sprites[9].getFrameHeight(209);
      }
      else
      {
        textOffset = 18;
        sprites[9].drawFrame(GameScreen.screenGraphics, 157, GameScreen.getScreenWidth() >> 1, GameScreen.getScreenHeight() >> 1, 0);
        frameHeight = sprites[9].getFrameHeight(157);
      }

      // For example, with imageHeight 125 this gives textY = 180 - 62 = 118, and with 99 it gives
      // 131.
      int textY = 180 - (imageHeight >> 1);

      sprites[3].setPalette(0);
      sprites[3].drawText(gfx, messageText, GameScreen.getScreenWidth() >> 1, textY - 18 + textOffset, 0x3);
      int optionY = textY + ((imageHeight >> 1) + (frameHeight >> 1) - imageHeight + 40 + 2 - 13);

      int refPx = 0; // index of the option to mark as selected
      
      clearMenuSelection();

      sprites[3].measureText(getText(6));

      int rowHeight = FrameSet.getTextHeight() + 20;

      // The marker sits on the second row (41 pixels lower) when cursorIndex is 0.
      sprites[17].drawFrame(GameScreen.screenGraphics, 0x37, 320, -2 + optionY - (rowHeight >> 1) + (cursorIndex == 0 ? 41 : 0) + 9, 0);
      sprites[3].setPalette(cursorIndex == 1 ? 1 : 5);
      sprites[3].drawString(gfx, getText(6), GameScreen.getScreenWidth() >> 1, optionY, 0x3);
      setMenuRegion(0, 0, 76, -2 + optionY - (rowHeight >> 1), 491, rowHeight);
      optionY += 41;

      sprites[3].setPalette(cursorIndex == 0 ? 1 : 5);
      sprites[3].drawString(gfx, getText(7), GameScreen.getScreenWidth() >> 1, optionY, 0x3);
      setMenuRegion(1, 1, 76, -2 + optionY - (rowHeight >> 1), 491, rowHeight);

      if (cursorIndex == 0)
        refPx = 1;

      // refPx is the region index, 1 - cursorIndex.
      setSelectedMenu(refPx);
    }
  }


  private static void updateTextPosition()
  {
    if (introPhase2 == 1)
    {
      final int frameId = animTimer > 60 ? 210 : animTimer > 30 ? 209 : 157;
      sprites[9].getFrameHeight(frameId);
      // The highlight swings around 40, with half of elapsedTime as the angle.
      highlightOffset = 40 + GameScreen.fromFixed(2 * GameScreen.sin(GameEngine.elapsedTime >> 1));
    }
  }
}
