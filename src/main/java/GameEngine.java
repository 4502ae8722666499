import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameScreen implements ScreenMetrics, Drawable{
	public static int currentScreen;
	public static int gameMode;
	public static int nextState;
	public static boolean paused;
	public static boolean stateNeedsInit;
	public static int frameCounter2;
	public static int elapsedTime;
	static boolean loaded;
	public static int hudOffsetX;
	public static int buttonCount;
	public static int pendingCount2;
	public static int phase;
	public static int sceneIndex;
	public static int mode;
	public static boolean paused2;
	public static boolean hasPendingShot;
	public static boolean pointerHeld;
	public static boolean active;
	public static String statusText;
	public static String debugText;
	public static int currentSlot = -1;
	public static int activeItem = -1;
	public static boolean paused3 = false;
	public static int tickCounter = 0;
	public static int bottomIconId = 0;
	public static boolean hasPendingAction = false;
	public static boolean backPressed = false;
	public static int introPhase2;
	public static int lastKeyCode;
	public static String currentText;
	public static int cursorIndex;
	public static boolean allowBack;
	public static int animTimer;
	public static int animTick;
	public static int[] slotValues = new int[8];
	public static int[] itemIds = new int[20];
	public static int cursor;
	public static int autoScrollTimer;
	public static int itemCount;
	public static int eventCount;
	public static int hudKeys;
	public static int hudCoins;
	public static int highlightOffset = 9999;
	public static boolean hasOverflow;
	public static final int[] keyCodes = new int[] {
		70, 42, 41, 44, 48, 49, 51, 54};
	/**
	 * The first number in each row equals the row's own index, 0 to 13.
	 */
	public static final int[][] tileEntries = new int[][]{
		{
			0, 56, -1
		}, {
			1, 29, 56
		}, {
			2, 30, 56
		}, {
			3, 31, 56
		}, {
			4, 32, 29, 30, 31, 67
		}, {
			5, 33, 29, 30, 31, 67
		}, {
			6, 34, 29, 30, 31, 67
		}, {
			7, 35, 32, 33, 34, 68
		}, {
			8, 36, 35
		}, {
			9, 57, 36
		}, {
			10, -1, 57
		}, {
			11, -1, 57
		}, {
			12, -1, 57
		}, {
			13, -1, 57
		}};
	public static final int[] nextScreenTable = new int[] {
		-1, 10, 10, 10, 11, 11, 11, -1, -1, 12, -1, -1, -1, -1};
	public static final int[][] iconPairs = new int[][] {
		{
			212, 0
		}, {
			213, 1
		}, {
			214, 2
		}, {
			215, 3
		}};
	public static final int[] initialFlags = new int[] {
		15, 2, 20, 4, 159, 2, 31, 2, 65, 1};
	public static final int[] stageTable = new int[] {
		15, 34, 42, 52, 61, 71};
	public static final int[] cheatKeys = new int[] {
		71, 48, 49, 52, 40, 54};
	public static final int[] blockedTiles = new int[] {
		30, 31};
	public static final int[] difficultyItems = new int[] {
		57, 58, 59};
	public static final int[] keyGroupA;
	public static final int[] blipColorsRed;
	static int selectedIndexA;
	static int selectedIndexB;
	static int selectedIndexC;
	static short[] tileAttrs;
	static byte[] entryCounts;
	static int objectCount;
	static short[] tileWidths;
	static byte[] data;
	static boolean[] buttonPressed;
	static int[] scriptTicks;
	static byte[] entryType;
	static byte[] entryFlags;
	static int[] altIndex;
	static int[] entryEnd;
	static int[] blipColorsGreen;
	static int[] entryProgress;
	static int[] entryCounter;
	static Unit[] entityList;
	static Unit[] effectSprites;
	static int groupCount;
	static int blipColorsBlue;
	static boolean alreadyQueued;
	static Unit currentSound;
	static Unit pendingTarget;
	static short[] playedTracks;
	static int bonusTimer;
	public static boolean minimapVisible;
	public static int fadeCount;
	public static Image gfxLogo;
	public static final int[] blipIconsSmall;
	public static final int[] blipIconsLarge;
	public static final int[] blipIconsPlain;
	public static final int[] targetIcons;
	public static final int[] enemyIcons;
	public static int flashTimer;
	public static int hudRowCount;
	public static int cursorY;
	public static int lastCellY;
	public static int itemCount2;
	public static int lastScore;
	public static int combo;
	public static int level;
	public static int[] minimapPixels;
	public static int[] clipRect;
	public static int[] clipRectOut;
	public static int bufWidth;
	public static int bufHeight;
	static int minimapLeft;
	static int clipLeft;
	static int clipTop;
	static int clipRight;
	static int clipBottom;
	public static byte[] mapBytes;
	public static byte[] newTileFlags;
	static int[] starX;
	static int[] starY;
	static int[] starSpeed;
	public static boolean invisibleCheat;
	public static boolean godCheat;
	public static int invisibleCodeIndex;
	public static int[] attackDelays;
	public static int godCodeIndex;
	public static int[] moveDelays;
	public static int frameCounter;
	public static int[] turnDelays;
	public static int blinkState;
	public static int[] hitDelays;
	static int touchPhase;
	static int touchActive;
	static int activeButton;
	static int active2;
	static int releasedFlags;
	static int regionTotal;
	static int[] regionIds;
	static int[][] regionRects;
	static int buttonTotal;
	static int[] buttonCodes;
	static int[][] tileMap;
	static int[] buttonActions;
	public static int cameraX;
	public static int cameraY;
	private static int tickBase;
	public static boolean menuInputLock;
	public static boolean dragging;
	public static boolean scrolling;
	public static boolean moving;
	public static Unit hoverTarget;
	public static long lastTickTime;
	public static long lastRegionTime;
	public static boolean regionRepeat;
	public static int hoverType;
	public boolean keyHeld = false;
	public static boolean selectPressed;
	public static boolean actionQueued;
	public static int animationTicks;
	public static boolean wasCamming;
	public static boolean backPressed2;
	public static boolean dragMoved;
	public static boolean touchHandled;
	public static boolean confirmShown;
	public static int confirmState;
	public static int confirmTimer;
	public static boolean helpKeyPressed;
	public static boolean selectPending;
	public static boolean introShown;
	public static long lagThreshold;
	public static boolean bossDefeated;
	public static boolean hasSave;
	public static int introPhase;
	public static int bonusTier;
	public static Image[] backgroundImages;
	public static FrameSet[] frameSets;
	public static FrameSet titleFrames;
	public static FrameSet menuFrames;
	public static byte[] packedNibbles;
	public static FrameSet menuSheet;
	public static Sprite cursorSprite;
	public static Sprite bannerSprite;
	public static Sprite cursorSprite2;
	public static Sprite iconSheet;
	public static String messageText;
	public static int messageHeight;
	public static int menuScroll;
	public static int scrollStep;
	public static int frameTimer;
	public static boolean inputLocked;
	public static int[] regionCursor;
	public static boolean pathHit;
	public static int hitX;
	public static int hitY;
	public static int hitBoxY;
	public static Sprite levelSprite;
	public static boolean pendingWarp;
	public static boolean firstLoadDone;
	public static boolean screenDirty;
	public static boolean pendingRedraw;
	public static int blinkTimer;
	public static boolean needsSave;
	public static boolean pausedFlag;
	public static int saveChecksum;
	public static int scrollTop;
	public static String statusMessage;
	public static Image dotImage;
	public static Image gradientTop;
	public static Image gradientBottom;
	public static boolean showEffect;
	public static int[] paletteIndices;
	public static int colorBase;
	public static int coins;
	public static int goldSnapshot;
	public static int scoreAnimTimer;
	public static boolean enemiesSpawned;
	public static int musicTrack;
	public static int meterValue;
	public static int playerStateB;
	public static boolean inGameStarted;
	public static boolean bgScrolling;
	public static boolean frameReady;
	public static boolean introSkipped;
	public static int[] levelValues;
	public static int[] savedStats;
	public static int layoutX;
	public static int layoutY;
	public static int layoutWidth;
	public static int layoutHeight;
	public static int layoutStep;
	public static boolean wasMoved;
	public static boolean touchDown;
	public static boolean snapped;
	public static boolean released;
	public static int cooldown;
	public static int hintTimer;
	public static int hurtTimer;
	public static int effectX;
	public static int effectY;
	public static boolean inCinematic;
	public static final int maxRounds;
	public static final int tierHigh;
	public static final int tierLow;
	public static int progress;
	public static int state;
	public static int lastWeapon;
	public static Sprite hudSprite;
	public static boolean showFps;
	public static int screenWidth;
	public static int screenHeight2;
	static int[] muzzlePos;
	public static int camLimitX;
	public static int camLimitY;
	public static int levelIndex;
	public static Unit rootUnit;
	public static Unit cameraUnit;
	public static Unit spareUnit;
	public static int difficulty;
	public static int levelCount;
	public static boolean levelLoaded;
	public static int cameraOffsetY;
	public static int currentLevelId;
	public static boolean bottomHud;
	public static byte[] flags;
	public static int[] tileCosts;
	public static boolean condResult;
	public static boolean condNegate;
	public static int valueA;
	public static int valueB;
	public static int scrollPos;
	public static int scrollMax;
	public static String creditsText;
	public static short[] fontWidths;
	public static int creditScrollLimit;
	public static String playerName;
	public static int itemKind;
	public static int itemLevel;
	public static int itemType;
	public static int itemCount3;
	public static int itemY;
	public static String headerText;
	public static short[] measuredWidths;
	public static boolean dirty;
	public static int animTick2;
	public static int[][] dialogLines;
	public static int lineCursor;
	public static int[] lineOffsets;
	public static int argIndex;
	public static String dialogKey;
	public static Unit currentUnit;
	public static Sprite arrowSprite;
	public static Sprite dialogAvatar;
	public static short[] dialogLineData;
	public static String fullText;
	public static short[][] lineData;
	public static short[] fullTextData;
	public static int pickupCount;
	public static int hintState;
	public static int idleDelay;
	public static int spawnTimer;
	public static Sprite dialogPanel;
	public static Sprite focusSprite;
	public static Sprite bannerSprite2;
	public static Sprite bubble;
	public static Sprite eventSprite;
	public static Sprite indicator;
	public static int bubbleIndex;
	public static boolean awaitingChoice;
	public static boolean bubbleNeedsRefresh;
	public static boolean busy;
	public static final int[][] recipes;
	public static final String[] levelFiles;
	public static final String[] mapFiles;
	public static final int[] mapSizes;
	public static final int[] levelMapIds;
	public static final int[] levelIcons;
	public static final int[] levelMusicIds;
	public static final int[] levelSizes;
	static boolean autoScroll;
	static int[] textIds;
	static boolean needsRedraw;
	static boolean menuDirty;
	static int currentSprite;
	public static boolean menuOpen;
	public static long idleTimer;
	public static int repeatTimer;
	public static boolean locked;
	public static int dragStartX;
	public static int dragStartY;
	public static int lastTarget;
	public static int repeatCount;
	public static int cellIndex;
	public static int ammoCount;
	public static int bombCount;
	static int[] levelStarts;
	static int[] savedRegionIds;
	
	static {
		int[] idPair = {6, 7};
		keyGroupA = (new int[] {25, 64, 56, 63});
		blipColorsRed = (new int[] {0});
		int[] textColors = {16776960, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
		selectedIndexA = -1;
		selectedIndexB = -1;
		playedTracks = new short[128];
		minimapVisible = true;
		gfxLogo = null;
		blipIconsSmall = new int[] {12918045, 16752672, 16752672, 10491928};
		blipIconsLarge = new int[] {12918045, 3340850, 3340850, 10491928};
		blipIconsPlain = new int[] {12918045, 16720932, 16720932, 10491928};
		targetIcons = new int[] {3435320, 16777215, 16777215, 2311205};
		int[] flashColors = {16592360, 16711680, 16711680, 16253919};
		enemyIcons = new int[] {0, 16711680};
		clipRect = new int[4];
		clipRectOut = new int[4];
		minimapLeft = 552;
		int[] groundColors = {11075328, 9627162, 8178741, 5677155};
		starX = new int[32];
		starY = new int[32];
		starSpeed = new int[32];
		invisibleCodeIndex = 0;
		attackDelays = new int[] {8, 14, 13, 14, 9, 9};
		int[] stepDelays = {13, 10, 10, 9, 11, 9};
		godCodeIndex = 0;
		moveDelays = new int[] {12, 8, 10, 7, 8, 6};
		frameCounter = 0;
		turnDelays = new int[] {12, 8, 10, 7, 8, 6};
		blinkState = 0;
		hitDelays = new int[] {8, 9, 8, 14, 10, 14};
		regionIds = null;
		regionRects = (int[][]) null;
		buttonCodes = null;
		tileMap = (int[][]) null;
		buttonActions = null;
		tickBase = 1;
		menuInputLock = false;
		dragging = false;
		scrolling = false;
		moving = false;
		hoverTarget = null;
		lastTickTime = 0L;
		lastRegionTime = 0L;
		regionRepeat = false;
		hoverType = -1;
		selectPressed = false;
		actionQueued = false;
		animationTicks = 0;
		wasCamming = false;
		backPressed2 = false;
		dragMoved = false;
		touchHandled = false;
		confirmShown = false;
		confirmState = -1;
		confirmTimer = 0;
		helpKeyPressed = false;
		selectPending = false;
		introShown = false;
		lagThreshold = 300L;
		packedNibbles = null;
		menuScroll = 0;
		scrollStep = 0;
		regionCursor = new int[4];
		firstLoadDone = false;
		screenDirty = true;
		pendingRedraw = false;
		blinkTimer = 0;
		needsSave = false;
		frameReady = true;
		introSkipped = false;
		levelValues = new int[2];
		savedStats = new int[12];
		wasMoved = false;
		touchDown = false;
		released = false;
		hurtTimer = 0;
		effectX = 0;
		effectY = 0;
		// These are computed once at class load through GameScreen.scale and, being final, never
		// change afterwards.
		maxRounds = GameScreen.scale(75);
		tierHigh = GameScreen.scale(49);
		tierLow = GameScreen.scale(26);
		progress = 0;
		hudSprite = null;
		showFps = false;
		muzzlePos = new int[4];
		levelIndex = 0;
		difficulty = 1;
		cameraOffsetY = -20;
		bottomHud = true;
		creditsText = null;
		fontWidths = new short[100];
		playerName = null;
		measuredWidths = null;
		dialogLines = (int[][]) null;
		lineCursor = 0;
		lineOffsets = null;
		argIndex = 0;
		dialogKey = null;
		currentUnit = null;
		arrowSprite = null;
		dialogAvatar = null;
		fullText = null;
		lineData = (short[][]) null;
		fullTextData = null;
		pickupCount = 0;
		hintState = 0;
		idleDelay = 50;
		spawnTimer = 0;
		focusSprite = null;
		bannerSprite2 = null;
		bubble = null;
		eventSprite = null;
		indicator = null;
		busy = false;
		recipes = new int[][] {{10, 56}, {11, 29, 30, 31}, {7, 32, 33, 34}, {8, 35}, {12, 36}};
		int[] rowOffsets = {0, 240, 352, 466, 580, 637, 738, 852, 966};
		// levelFiles, levelMapIds, levelIcons, levelMusicIds and levelSizes each hold 14 entries;
		// keep their lengths equal when adding a level.
		levelFiles = new String[] {"/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24", "/25",
				"/26"};
		mapFiles = new String[] {"/10", "/11", "/12"};
		mapSizes = new int[] {8, 11, 13};
		levelMapIds = new int[] {1, 0, 2, 0, 3, 2, 0, 4, 3, 2, 1, 1, 3, 2};
		levelIcons = new int[] {1, 0, 3, 0, 2, 3, 0, 4, 2, 3, 1, 1, 2, 2};
		levelMusicIds = new int[] {1, 5, 6, 5, 3, 6, 5, 6, 3, 3, 4, 4, 4, 6};
		levelSizes = new int[] {1, 1, 2, 1, 1, 1, 1, 1, 1, 4, 1, 2, 1, 4};
		autoScroll = false;
		needsRedraw = false;
		lastTarget = -10;
		cellIndex = -1;
		ammoCount = 0;
		bombCount = 0;
		int[][] colorPairs = {{8713708, 5480088}, {16719904, 14684176}};
		savedRegionIds = null;
	}
	
	/**
	 * A value of -1 in currentScreen and nextState means none. stateNeedsInit makes the first tick
	 * run phase 0 of the current gameMode.
	 */
	private static void reset() {
		currentScreen = -1;
		nextState = -1;
		paused = false;
		stateNeedsInit = true;
		frameCounter2 = 0;
		elapsedTime = 0;
	}
	
	/**
	 * This only records the request; the switch happens at the end of the current tick, after this
	 * frame's update and draw. A second call before then overwrites the first.
	 */
	private static void requestState(int stateValue) {
		nextState = stateValue;
		paused = true;
	}
	
	/**
	 * This dispatches on gameMode; the argument is the phase and is passed on unchanged. An
	 * unknown gameMode runs no handler.
	 */
	private void runState(int state) throws Exception {
		switch (gameMode) {
		default:
			(new StringBuffer()).append("State [").append(gameMode).append("] is undefined.");
			break;
		
		case 10:
			updateMainMenu(state);
			break;
		
		case 17:
			updateGame(state);
			break;
		
		case 1:
			initStateLoad(state);
			break;
		
		case 2:
			runStateLoading(state);
			break;
		
		case 23:
			runStateMain(state);
			break;
		
		case 4:
			runStateTitle(state);
			break;
		
		case 3:
			runStateOptions(state);
			break;
		
		case 6:
			runStateMap(state);
			break;
		
		case 18:
			updateCredits(state);
			break;
		
		case 7:
			runStateLevelList(state);
			break;
		
		case 13:
			updatePageSelect(state);
			break;
		
		case 24:
			updateLoader(state);
			break;
		
		case 14:
			updateDifficulty(state);
			break;
		
		case 11:
			readField(state);
			break;
		
		case 12:
			updateChoiceMenu(state);
			break;
		
		case 8:
			runStateShop(state);
			break;
		
		case 9:
			runStateSettings(state);
			break;
		
		case 15:
			updateWorldSelect(state);
			break;
		}
	}
	
	/**
	 * Phase 0 runs once after a state change, phase 1 runs each frame, phase 2 precedes drawing,
	 * and phase 3 runs once before gameMode moves to nextState. Within a frame the order is
	 * update, then draw, then any pending switch.
	 */
	private void tick() throws Exception {
		setButtonCount(5);
		int i = getWidth();
		int j = getHeight();
		
		// Portrait orientation is not supported: show a warning instead of the game
		if(i < j)
		{
			// Records that portrait was shown, so the return to landscape runs hideNotify and
			// showNotify exactly once. While in portrait no state phase runs and no counters
			// advance.
			loaded = true;
			try
			{
				drawPortraitWarning(GameScreen.screenGraphics, i, j);
			}
			catch(Exception ex)
			{
				return;
			}
			
			return;
		} else
			if(loaded)
			{
				loaded = false;
				hideNotify();
				showNotify();
			}
		
		if(stateNeedsInit)
		{
			stateNeedsInit = false;
			runState(0);
			// Reset to its initial value for every new state, so one state's offset never carries
			// into the next.
			highlightOffset = 9999;
			needsRedraw = true;
		}
		
		frameTimer += GameScreen.frameDelta;
		// This forces a redraw at least once per 2000 units of accumulated frameDelta, even if
		// nothing requested one.
		if(frameTimer > 2000)
		{
			frameTimer = 0;
			needsRedraw = true;
		}
		
		if(hasPendingAction)
		{
			// While an action is pending, the state's phase 1 is not run; the state only gets
			// phase 2 when a redraw is needed.
			updateMenuInput();
			
			if(needsRedraw || GameScreen.forceRedraw)
			{
				runState(2);
				needsRedraw = false;
				
				// Checked again because the input update or phase 2 can clear the pending action.
				// The menu and HUD are painted only while it is still set.
				if(hasPendingAction)
				{
					paintMenu(GameScreen.screenGraphics);
					drawHud(GameScreen.screenGraphics);
				}
			}
			
			if(hasPendingAction)
			{
				updateTextPosition();
				
				if(actionQueued)
				{
					drawCenteredMessage();
				}
			}
			
			if(!hasPendingAction)
			{
				// Keys are consumed before phase 1 so the press that closed the pending action
				// does not also act on the state in the same frame.
				GameScreen.consumeKeys();
				runState(1);
			}
		} else
		{
			runState(1);
			// If phase 1 opened a pending action, this frame's draw is skipped and the next frame
			// takes the pending-action path.
			if(!hasPendingAction)
			{
				runState(2);
				drawSelectionBar();
			}
		}
		
		if(paused)
		{
			// The leaving state's phase 3 runs before gameMode changes. Afterwards currentScreen
			// holds the previous mode, nextState is back to -1, and the next tick runs phase 0 of
			// the new mode.
			runState(3);
			paused = false;
			stateNeedsInit = true;
			currentScreen = gameMode;
			gameMode = nextState;
			nextState = -1;
		}
		
		frameCounter2++;
		elapsedTime += GameScreen.frameDelta;
		updateMusicTimer();
		updateInputState();
	}
	
	/**
	 * Any exception is swallowed so a failed draw never stops the tick.
	 */
	private static void drawPortraitWarning(Graphics graphics, int screenWidth, int screenHeight)
	{
		try
		{
			graphics.setColor(0x0);
			// The clip is reset to the full screen first; otherwise the fill and text would be cut
			// to whatever clip earlier drawing left.
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			graphics.setColor(0xffffff);
			// The four lines are spaced 20 pixels apart around the centre. On a 320-pixel-high
			// screen they start at y 130, 150, 170 and 190.
			final int halfWidth = screenWidth >> 1;
			final int halfHeight = screenHeight >> 1;
			graphics.drawString("The game is not supported", halfWidth, halfHeight - 30, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("in portrait mode.", halfWidth, halfHeight - 10, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("Please switch your phone", halfWidth, halfHeight + 10, Graphics.HCENTER | Graphics.TOP);
			graphics.drawString("to landscape mode.", halfWidth, halfHeight + 30, Graphics.HCENTER | Graphics.TOP);
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * hasPendingShot is cleared here, so isReadyToStart returns false until something sets it
	 * again. Screens other than 0, 1 and 2 leave pendingCount2 and hasSave unchanged.
	 */
	private static void initScreen(int screen)
	{
		hasPendingShot = false;
		paused2 = true;
		buttonCount = 0;
		hudOffsetX = screen;
		debugText = "";
		
		boolean saveFlag;
		
		switch(hudOffsetX)
		{
		default:
			break;
		case 0:
			pendingCount2 = 27;
			saveFlag = true;
			hasSave = saveFlag;
			break;
		
		case 1:
			// backgroundImages and frameSets must be non-null arrays here. After screen 1,
			// backgroundImages[0], frameSets[16], cursorSprite and menuSheet are null for any
			// later reader.
			backgroundImages[0] = null;
			
			frameSets[16] = null;
	
			cursorSprite = null;
			menuSheet = null;
			Unit.deathTimer = 0;
			pendingCount2 = 41;
			saveFlag = false;
			hasSave = saveFlag;
			break;
	
		case 2:
			pendingCount2 = 4;
			// For screen 2, hasSave is true only when sceneIndex is 6 or 7.
			if(sceneIndex == 7 || sceneIndex == 6)
			{
				saveFlag = true;
				hasSave = saveFlag;
			} else
			{
				saveFlag = false;
				hasSave = saveFlag;
			}
		}
		pointerHeld = true;
		active = true;
	}
	
	/**
	 * Keys are consumed on every path so one press is never read twice. The scene starts only when
	 * paused2 and hasPendingShot are both set and, if mode is not 0, key 11 or 5 is down.
	 */
	private static boolean isReadyToStart()
	{
		if(paused2 && hasPendingShot)
		{
			if(mode != 0 && !GameScreen.isKeyDown(11) && !GameScreen.isKeyDown(5))
			{
				GameScreen.consumeKeys();
				return false;
			}
			blinkTimer = 10;
			requestState(sceneIndex);
			// Clearing paused2 and setting sceneIndex to -1 makes this succeed at most once per
			// initScreen call.
			paused2 = false;
			sceneIndex = -1;
			GameScreen.consumeKeys();
			return true;
		} else
		{
			GameScreen.consumeKeys();
			return false;
		}
	}
	
	/**
	 * The pool of 15 is made only if absent. Two fixed entities are always created before any
	 * record, so record entities come after them in creation order. Empty input creates just the
	 * two fixed entities.
	 */
	private static void applySaveBytes(byte[] saveBytes)
	{
		if(Unit.objectPool == null)
		{
			Unit.objectPool = new Unit[15];
		}
		int i = 0;
		rootUnit = Unit.createEntity(new int[] {
			3, -1, 0, 0, 0
		});
		Unit.createEntity(new int[] {
			-2, -3, 0, 0, 0
		});
		
		// Each record holds 16-bit little-endian values; the count is read at offset 8, plus 5 header values
		while(i < saveBytes.length)
		{
			int argCount;
			// The fifth header value, at byte offset 8 of the record, is the number of values that
			// follow the five header values. All values are read unsigned, 0 to 65535. Example:
			// bytes 3 and 0 at offset 8 give argCount 8, so the record takes 16 bytes and the next
			// one starts 16 bytes later.
			int[] createArgs = new int[argCount = ((saveBytes[i + 8 + 1] & 0xff) << 8 | saveBytes[i + 8] & 0xff) + 5];
			// Records must fill the array exactly. A trailing record shorter than its stated
			// length reads past the end and throws ArrayIndexOutOfBoundsException.
			for(int compactIndex = 0; compactIndex < argCount; compactIndex++)
			{
				createArgs[compactIndex] = (saveBytes[i + 1] & 0xff) << 8 | saveBytes[i] & 0xff;
				i += 2;
			}
			
			Unit.createEntity(createArgs);
		}
		
		// cameraUnit must already be non-null here, because this method creates rootUnit and the
		// record entities but never assigns cameraUnit.
		cameraUnit.hoverTarget = Unit.findById(cameraOffsetY);
	}
	
	// Unpacks each byte into its high and low nibble
	private static void readSaveBytes(byte[] saveBytes)
	{
		// The output is always twice the input length and replaces any earlier array. Empty input
		// gives an empty array, not null.
		packedNibbles = new byte[saveBytes.length << 1];
		
		int outIndex = 0;
		
		for(int inIndex = 0; inIndex < saveBytes.length; inIndex++)
		{
			// Masking after the shift drops the sign extension of negative bytes. For example,
			// byte 0xC5 yields 12 then 5, high nibble first.
			packedNibbles[outIndex++] = (byte)(saveBytes[inIndex] >> 4 & 0xf);
			packedNibbles[outIndex++] = (byte)(saveBytes[inIndex] & 0xf);
		}
	}
	
}
