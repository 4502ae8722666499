import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameScreen implements ScreenMetrics, Drawable{
	public static int currentScreen;
	public static int gameMode;
	public static int nextState;
	public static boolean stateChangePending;
	public static boolean stateNeedsInit;
	public static int tickCount;
	public static int elapsedTime;
	static boolean loaded;
	public static int loadSequence;
	public static int buttonCount;
	public static int loadStepCount;
	public static int nextLoadSequence;
	public static int stateAfterLoading;
	public static int loadingScreenStyle;
	public static boolean startPending;
	public static boolean loadDone;
	public static boolean pointerHeld;
	public static boolean active;
	public static String loadingScreenText;
	public static String debugText;
	public static int leftSoftKey = -1;
	public static int rightSoftKey = -1;
	public static boolean softKeyBarFilled = false;
	public static int rightSoftKeyFrame = 0;
	public static int leftSoftKeyFrame = 0;
	public static boolean promptOpen = false;
	public static boolean promptAnswered = false;
	public static int promptKind;
	public static int promptTextId;
	public static String promptText;
	public static int cursorIndex;
	public static boolean allowBack;
	public static int promptTextHeight;
	public static int promptDefaultChoice;
	public static int[] savedCursors = new int[8];
	public static int[] itemIds = new int[20];
	public static int cursor;
	public static int autoScrollTimer;
	public static int itemCount;
	public static int eventCount;
	public static int subState;
	public static int slideDirection;
	public static int highlightOffset = 9999;
	public static boolean listOverflows;
	public static final int[] mainMenuItems = new int[] {
		70, 42, 41, 44, 48, 49, 51, 54};
	/**
	 * The level list: per row the level, its done flag (-1 none) and the flags that unlock it.
	 * The first number in each row equals the row's own index, 0 to 13.
	 */
	public static final int[][] levels = new int[][]{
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
	public static final int[] skipTargets = new int[] {
		-1, 10, 10, 10, 11, 11, 11, -1, -1, 12, -1, -1, -1, -1};
	public static final int[][] characterSkins = new int[][] {
		{
			212, 0
		}, {
			213, 1
		}, {
			214, 2
		}, {
			215, 3
		}};
	public static final int[] idleAnimations = new int[] {
		15, 2, 20, 4, 159, 2, 31, 2, 65, 1};
	public static final int[] helpIconFrames = new int[] {
		15, 34, 42, 52, 61, 71};
	public static final int[] pauseMenuItems = new int[] {
		71, 48, 49, 52, 40, 54};
	public static final int[] onOffItems = new int[] {
		30, 31};
	public static final int[] difficultyItems = new int[] {
		57, 58, 59};
	public static final int[] optionsItems;
	public static final int[] languageIds;
	static int loopingSoundId;
	static int selectedIndexB;
	static int cinematicCount;
	static short[] cinematicIds;
	static byte[] cinematicTrackCounts;
	static int trackTotal;
	static short[] trackOffsets;
	static byte[] cinematicData;
	static boolean[] trackActive;
	static int[] trackTick;
	static byte[] trackTypes;
	static byte[] trackFlags;
	static int[] trackRepeat;
	static int[] trackPos;
	static int[] trackEnd;
	static int[] trackStepX;
	static int[] trackStepY;
	static Unit[] trackActors;
	static Unit[] trackObjects;
	static int currentTrackCount;
	static int currentTrackStart;
	static boolean cinematicSeen;
	static Unit cinematicFocusActor;
	static Unit pendingTarget;
	static short[] playedCinematics;
	static int bonusTimer;
	public static boolean minimapVisible;
	public static int fadeCount;
	public static Image gfxLogo;
	public static final int[] blipIconsSmall;
	public static final int[] blipIconsLarge;
	public static final int[] blipIconsPlain;
	public static final int[] targetIcons;
	public static final int[] enemyIcons;
	public static int minimapScrollX;
	public static int minimapScrollY;
	public static int dirtyCellX;
	public static int dirtyCellY;
	public static int dirtyPixelX;
	public static int dirtyPixelY;
	public static int minimapMaxScrollX;
	public static int minimapMaxScrollY;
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
	public static int[] invisibleCode;
	public static int godCodeIndex;
	public static int[] godCode;
	public static int unlockCodeIndex;
	public static int[] unlockCode;
	public static int blinkState;
	public static int[] hintCode;
	static int touchMode;
	static int selectedRegion;
	static int selectedButton;
	static int regionPhase;
	static int buttonPhase;
	static int regionCount;
	static int[] regionIds;
	static int[][] regionRects;
	static int buttonTotal;
	static int[] buttonKeyCodes;
	static int[][] buttonRects;
	static int[] buttonActions;
	public static int pointerX;
	public static int pointerY;
	private static int touchStep;
	public static boolean menuInputLock;
	public static boolean pointerDown;
	public static boolean touchPassThrough;
	public static boolean dragging;
	public static Unit touchedObject;
	public static long lastIdleCheck;
	public static long regionPressTime;
	public static boolean holdPending;
	public static int touchedObjectType;
	public boolean keyHeld = false;
	public static boolean selectPressed;
	public static boolean actionQueued;
	public static int animationTicks;
	public static boolean confirmPressed;
	public static boolean grenadeTapped;
	public static boolean dragMoved;
	public static boolean aimTargetSet;
	public static boolean confirmShown;
	public static int confirmState;
	public static int confirmTimer;
	public static boolean helpKeyPressed;
	public static boolean selectPending;
	public static boolean introShown;
	public static long lagThreshold;
	public static boolean bossDefeated;
	public static boolean hasSave;
	public static int respawnPhase;
	public static int endedLevel;
	public static Image[] backgroundImages;
	public static FrameSet[] sprites;
	public static FrameSet tileSheet;
	public static FrameSet fontSheetBackup;
	public static byte[] tileTypes;
	public static FrameSet menuSheet;
	public static Sprite cursorSprite;
	public static Sprite bonusSprite;
	public static Sprite cursorSprite2;
	public static Sprite audioMixer;
	public static String messageText;
	public static int messageHeight;
	public static int menuScroll;
	public static int scrollStep;
	public static int frameTimer;
	public static boolean pathFound;
	public static int[] pathBox;
	public static boolean pathHit;
	public static int hitX;
	public static int hitY;
	public static int hitBoxY;
	public static Sprite levelSprite;
	public static boolean wavesActive;
	public static boolean saveRequired;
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
	public static boolean projectileFlying;
	public static int[] projectilePos;
	public static int shownCoins;
	public static int coins;
	public static int checkpointCoins;
	public static int scoreAnimTimer;
	public static boolean enemyMapsReady;
	public static int musicTrack;
	public static int meterValue;
	public static int savedMeterValue;
	public static boolean respawnPending;
	public static boolean refreshView;
	public static boolean hasSpeaker;
	public static boolean bossLevel;
	public static int[] checkpointPos;
	public static int[] checkpointAmmo;
	public static boolean wasMoved;
	public static boolean inLevel;
	public static boolean snapped;
	public static boolean released;
	public static int regenDelay;
	public static int hurtTimer;
	public static int effectX;
	public static int effectY;
	public static boolean inCinematic;
	public static final int proximityRange;
	public static final int proximityFar;
	public static final int proximityMid;
	public static int enemyDistance;
	public static int state;
	public static int resumeState;
	public static Sprite logo;
	public static boolean showFps;
	public static int viewWidth;
	public static int viewHeight;
	static int[] viewRect;
	public static int camLimitX;
	public static int camLimitY;
	public static int levelIndex;
	public static Unit camera;
	public static Unit hero;
	public static Unit activeEntity;
	public static int difficulty;
	public static int chosenCharacter;
	public static boolean fastForward;
	public static int cameraOffsetY;
	public static int currentLevelId;
	public static boolean bottomHud;
	public static byte[] flags;
	public static int[] scriptVars;
	public static boolean condResult;
	public static boolean condNegate;
	public static int compareLeft;
	public static int compareRight;
	public static int scrollPos;
	public static int scrollMax;
	public static String creditsText;
	public static short[] pageLines;
	public static int linesPerPage;
	public static String speakerName;
	public static int speakerSheet;
	public static int speakerColourMap;
	public static int speakerKind;
	public static int textPhase;
	public static int textSlide;
	public static String headerText;
	public static short[] measuredWidths;
	public static boolean dirty;
	public static int tickAccumulator;
	public static int[][] dialogLines;
	public static int lineCursor;
	public static int[] lineOffsets;
	public static int dialogLineCount;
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
	static boolean cinematicPlaying;
	static int selectedLevel;
	public static boolean menuOpen;
	public static long idleTimer;
	public static int idleFlag;
	public static boolean locked;
	public static int savedX;
	public static int savedY;
	public static int lastTarget;
	public static int repeatCount;
	public static int transition;
	public static int fadeLeft;
	public static int fadeLength;
	static int[] savedRegionIds;
	
	static int musicRestartDelay; // ms left before the remembered music restarts
    public static int lastTargetX;
    public static int lastTargetY;
    public static boolean bloodEnabled;
	public static int shakeAmount;
	static int[] fadeBuffer;
    public static int checkpointVehicleId;
	public static int shakeDirection;
    public static boolean goingBlank;
    public static boolean hitAreaReady;
    public static boolean isMidpointStop;
  static int[] npcTable;
    public static int pendingItemId;
	public static int shakeFrames;
    public static boolean running;
	static {
		int[] idPair = {6, 7};
		optionsItems = (new int[] {25, 64, 56, 63});
		languageIds = (new int[] {0});
		int[] textColors = {16776960, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
		loopingSoundId = -1;
		selectedIndexB = -1;
		playedCinematics = new short[128];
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
		invisibleCode = new int[] {8, 14, 13, 14, 9, 9};
		int[] stepDelays = {13, 10, 10, 9, 11, 9};
		godCodeIndex = 0;
		godCode = new int[] {12, 8, 10, 7, 8, 6};
		unlockCodeIndex = 0;
		unlockCode = new int[] {12, 8, 10, 7, 8, 6};
		blinkState = 0;
		hintCode = new int[] {8, 9, 8, 14, 10, 14};
		regionIds = null;
		regionRects = null;
		buttonKeyCodes = null;
		buttonRects = null;
		buttonActions = null;
		touchStep = 1;
		menuInputLock = false;
		pointerDown = false;
		touchPassThrough = false;
		dragging = false;
		touchedObject = null;
		lastIdleCheck = 0L;
		regionPressTime = 0L;
		holdPending = false;
		touchedObjectType = -1;
		selectPressed = false;
		actionQueued = false;
		animationTicks = 0;
		confirmPressed = false;
		grenadeTapped = false;
		dragMoved = false;
		aimTargetSet = false;
		confirmShown = false;
		confirmState = -1;
		confirmTimer = 0;
		helpKeyPressed = false;
		selectPending = false;
		introShown = false;
		lagThreshold = 300L;
		tileTypes = null;
		menuScroll = 0;
		scrollStep = 0;
		pathBox = new int[4];
		saveRequired = false;
		screenDirty = true;
		pendingRedraw = false;
		blinkTimer = 0;
		needsSave = false;
		hasSpeaker = true;
		bossLevel = false;
		checkpointPos = new int[2];
		checkpointAmmo = new int[12];
		wasMoved = false;
		inLevel = false;
		released = false;
		hurtTimer = 0;
		effectX = 0;
		effectY = 0;
		// These are computed once at class load through GameScreen.scale and, being final, never
		// change afterwards.
		proximityRange = GameScreen.toFixed(75);
		proximityFar = GameScreen.toFixed(49);
		proximityMid = GameScreen.toFixed(26);
		enemyDistance = 0;
		logo = null;
		showFps = false;
		viewRect = new int[4];
		levelIndex = 0;
		difficulty = 1;
		cameraOffsetY = -20;
		bottomHud = true;
		creditsText = null;
		pageLines = new short[100];
		speakerName = null;
		measuredWidths = null;
		dialogLines = null;
		lineCursor = 0;
		lineOffsets = null;
		dialogLineCount = 0;
		dialogKey = null;
		currentUnit = null;
		arrowSprite = null;
		dialogAvatar = null;
		fullText = null;
		lineData = null;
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
		transition = -1;
		fadeLeft = 0;
		fadeLength = 0;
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
		stateChangePending = false;
		stateNeedsInit = true;
		tickCount = 0;
		elapsedTime = 0;
	}
	
	/**
	 * This only records the request; the switch happens at the end of the current tick, after this
	 * frame's update and draw. A second call before then overwrites the first.
	 */
	private static void requestState(int stateValue) {
		nextState = stateValue;
		stateChangePending = true;
	}
	
	/**
	 * This dispatches on gameMode; the argument is the phase and is passed on unchanged. An
	 * unknown gameMode runs no handler.
	 */
	private void runState(int state) throws Exception {
		switch (gameMode) {
		default:
			break;
		
		case 10:
			updatePauseMenu(state);
			break;
		
		case 17:
			updateGame(state);
			break;
		
		case 1:
			initStateLoad(state);
			break;
		
		case 2:
			runStateSplash(state);
			break;
		
		case 23:
			runStateLevelComplete(state);
			break;
		
		case 4:
			runStateLoadingScreen(state);
			break;
		
		case 3:
			runStateTitle(state);
			break;
		
		case 6:
			runStateMainMenu(state);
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
			updateMoreGames(state);
			break;
		
		case 14:
			updateDifficulty(state);
			break;
		
		case 11:
			updateGameOptions(state);
			break;
		
		case 12:
			updateChoiceMenu(state);
			break;
		
		case 8:
			runStateOptions(state);
			break;
		
		case 9:
			runStateSettings(state);
			break;
		
		case 15:
			updateCharacterSelect(state);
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
		
		if(promptOpen)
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
				if(promptOpen)
				{
					paintMenu(GameScreen.screenGraphics);
					drawHud(GameScreen.screenGraphics);
				}
			}
			
			if(promptOpen)
			{
				updateTextPosition();
				
				if(actionQueued)
				{
					drawCenteredMessage();
				}
			}
			
			if(!promptOpen)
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
			if(!promptOpen)
			{
				runState(2);
				drawSelectionBar();
			}
		}
		
		if(stateChangePending)
		{
			// The leaving state's phase 3 runs before gameMode changes. Afterwards currentScreen
			// holds the previous mode, nextState is back to -1, and the next tick runs phase 0 of
			// the new mode.
			runState(3);
			stateChangePending = false;
			stateNeedsInit = true;
			currentScreen = gameMode;
			gameMode = nextState;
			nextState = -1;
		}
		
		tickCount++;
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
	 * loadDone is cleared here, so isReadyToStart returns false until something sets it
	 * again. Screens other than 0, 1 and 2 leave loadStepCount and hasSave unchanged.
	 */
	private static void initScreen(int screen)
	{
		loadDone = false;
		startPending = true;
		buttonCount = 0;
		loadSequence = screen;
		debugText = "";
		
		switch(loadSequence)
		{
		default:
			break;
		case 0:
			loadStepCount = 27;
			hasSave = true;
			break;
		
		case 1:
			// backgroundImages and frameSets must be non-null arrays here. After screen 1,
			// backgroundImages[0], frameSets[16], cursorSprite and menuSheet are null for any
			// later reader.
			backgroundImages[0] = null;
			
			sprites[16] = null;
	
			cursorSprite = null;
			menuSheet = null;
			Unit.deathTimer = 0;
			loadStepCount = 41;
			hasSave = false;
			break;
	
		case 2:
			loadStepCount = 4;
			// For screen 2, hasSave is true when stateAfterLoading is 6, 7 or 24, the menus the unload reloads.
			if(stateAfterLoading == 7 || stateAfterLoading == 6 || stateAfterLoading == 24)
			{
				hasSave = true;
			} else
			{
				hasSave = false;
			}
		}
		pointerHeld = true;
		active = true;
	}
	
	/**
	 * Keys are consumed on every path so one press is never read twice. The scene starts only when
	 * startPending and loadDone are both set and, if mode is not 0, key 11 or 5 is down.
	 */
	private static boolean isReadyToStart()
	{
		if(startPending && loadDone)
		{
			if(loadingScreenStyle != 0 && !GameScreen.isKeyDown(11) && !GameScreen.isKeyDown(5))
			{
				GameScreen.consumeKeys();
				return false;
			}
			blinkTimer = 10;
			requestState(stateAfterLoading);
			// Clearing startPending and setting stateAfterLoading to -1 makes this succeed at most once per
			// initScreen call.
			startPending = false;
			stateAfterLoading = -1;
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
		camera = Unit.createEntity(new int[] {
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
		
		// hero must already be non-null here, because this method creates camera and the
		// record entities but never assigns hero.
		hero.vehicle = Unit.findById(cameraOffsetY);
	}
	
	// Unpacks each byte into its high and low nibble
	private static void readSaveBytes(byte[] saveBytes)
	{
		// The output is always twice the input length and replaces any earlier array. Empty input
		// gives an empty array, not null.
		tileTypes = new byte[saveBytes.length << 1];
		
		int outIndex = 0;
		
		for(int inIndex = 0; inIndex < saveBytes.length; inIndex++)
		{
			// Masking after the shift drops the sign extension of negative bytes. For example,
			// byte 0xC5 yields 12 then 5, high nibble first.
			tileTypes[outIndex++] = (byte)(saveBytes[inIndex] >> 4 & 0xf);
			tileTypes[outIndex++] = (byte)(saveBytes[inIndex] & 0xf);
		}
	}
	


  // Runs one step of the current loading sequence (loadSequence selects the sequence, buttonCount the step)
  private void runLoadStep()
  {
    if (loadSequence == 0)
    {
      switch (buttonCount)
      {
        // Font pack "/2" stays open for steps 2 and 3 and is closed at step 4.
        case  1: FrameSet.setFontCount(2); FrameSet.setFontHeight(0, 30); FrameSet.setFontHeight(1, 20); debugText = "OPEN FONT PACK --"; GameScreen.openPack("/2"); break;
        case  2: debugText = "FONTS --"; if (sprites[2] == null) sprites[2] = createFrameSet(2,3,true,true); if (sprites[3] == null) sprites[3] = createFrameSet(1,1,true,false); sprites[2].setStyle(1,-1); sprites[2].setPalette(0); break;
        // Steps 2 and 3 must run in this order: both font sheets have to exist before they share
        // this character map.
        case  3: debugText = "CHARACTER MAPPING TABLE --"; short[] charMap = GameScreen.loadShortTable(0); sprites[2].setCharMap(charMap); sprites[3].setCharMap(charMap); break;
        case  4: debugText = "CLOSE FONT PACK --"; GameScreen.closePack(); loadSoundEngine(); break;
        case  5: debugText = "LOAD SPLASH IMAGE --"; if (backgroundImages[0] == null) {GameScreen.openPack("/5"); byte[] splashBytes = GameScreen.readEntry(0); backgroundImages[0] = Image.createImage(splashBytes, 0, splashBytes.length); GameScreen.closePack();} break;
        case  6: debugText = "LOAD ARROW IMAGE --"; loadArrowImage(); break;
        // Every entry is reset to -1 first, so any index not listed here stays unmapped.
        case  7: for (int n = 0; n < Unit.keyDirections.length; n++) Unit.keyDirections[n] = -1; Unit.keyDirections[4] = 0; Unit.keyDirections[3] = 8; Unit.keyDirections[1] = 4;  Unit.keyDirections[2] = 12; Unit.keyDirections[12] = 0; Unit.keyDirections[10] = 8; Unit.keyDirections[8] = 4; Unit.keyDirections[14] = 12; Unit.keyDirections[9] = 2; Unit.keyDirections[7] = 6; Unit.keyDirections[13] = 10; Unit.keyDirections[15] = 14; debugText = "OPEN SPRITES PACK --"; GameScreen.openPack("/4");  debugText = "SPRITES --"; break;
        case  8: sprites[4] = createFrameSet(2,1,true,true); sprites[5] = createFrameSet(3,1,true,true); break;
        case  9: sprites[5] = createFrameSet(3,1,true,true); break;
        case 10: sprites[6] = createFrameSet(4,1,true,true); break;
        case 11: sprites[7] = createFrameSet(5,1,true,true); break;
        case 12: sprites[8] = createFrameSet(6,1,true,true); break;
        case 13: sprites[9] = createFrameSet(7,1,false,false); sprites[9].setMode(1); break;
        case 16: sprites[13] = createFrameSet(11,1,true,true); break;
        case 17: sprites[14] = createFrameSet(12,1,true,true); break;
        case 18: sprites[15] = createFrameSet(13,1,true,true); break;
        case 19: sprites[16] = createFrameSet(14,1,true,true); break;
        // Switches from pack "/4" to pack "/8" for the object sprites. Step 21 closes "/8".
        case 20: sprites[17] = createFrameSet(15,1,true,true); eventSprite = new Sprite(sprites[17],0,0); indicator = new Sprite(sprites[17],0,0); GameScreen.closePack(); GameScreen.openPack("/8"); Unit.objectSprites = new FrameSet[30]; Unit.objectSprites[2] = createFrameSet(2,1,true,true); Unit.objectSprites[21] = createFrameSet(21,1,true,true); break;
        case 21:  debugText = "CLOSE SPRITES PACK --"; GameScreen.closePack(); bannerSprite2 = new Sprite(sprites[9],0,0); bannerSprite2.setAnimation(15,-1);
          bubble = new Sprite(sprites[9], GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1);
          focusSprite = new Sprite(sprites[9], GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1); focusSprite.setAnimation(22, -1);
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
    else if (loadSequence == 1)
    {
      switch (buttonCount)
      {
        // The save is written once after the first load, then the flag is cleared.
        case  0: if (GameEngine.saveRequired)  {writeSaveData(); GameEngine.saveRequired = false;} flags[53] = 0; flags[54] = 0; Unit.resetState(); break;
        // The palette used is the lowest set bit of the level's mask. For example, mask 6 (binary
        // 110) selects palette 1. A mask of 0 leaves the palette unset.
        case  1: int idx = 0; GameScreen.openPack("/7"); tileSheet = createFrameSet(levelMapIds[levelIndex], levelSizes[levelIndex], true, true); while (levelSizes[levelIndex] >> idx != 0) {if (((levelSizes[levelIndex] >> idx) & 0x1) != 0) {tileSheet.setPalette(idx); break;} idx++;} GameScreen.closePack(); break;
        // Sprite.initMap gets a fixed 640x360 area with 16x16 tiles. The camera limits are half
        // the screen size, converted to fixed point.
        case  2: idx = 0; GameScreen.openPack(levelFiles[levelIndex]); try {viewWidth = GameScreen.screenWidth(); viewHeight = GameScreen.screenHeight(); camLimitX = GameScreen.toFixed(viewWidth >> 1); camLimitY = GameScreen.toFixed(viewHeight >> 1); Sprite.initMap(640, 360, 16, 16); Sprite.loadLayer(1, GameScreen.readEntry(0), GameScreen.readEntry(1), GameScreen.readEntry(2), tileSheet, true, 16, 0, 0); Sprite.setLayerOrigin(1,0,0); int mapWidth = Sprite.getMapWidth(1); int mapHeight = Sprite.getMapHeight(1); readSaveBytes(GameScreen.readEntry(3)); buildTileFlags(); Unit.enabled = false; Unit.initGrid(mapWidth,mapHeight,16,16,mapBytes); Unit.enabled = true;} catch (Exception ex) {} break;
        case  3: hero = null; applySaveBytes(GameScreen.readEntry(4)); break;
        case  4: loadCinematics(GameScreen.readEntry(5)); GameScreen.closePack(); break;
        // Pack "/8" opened here stays open through steps 6 to 34, where the default branch loads
        // object sprites 1 to 29. Step 35 closes it.
        case  5: GameScreen.openPack("/8"); Unit.loadObjectSprite(buttonCount - 5); break;
        // Closes "/8" from the object-sprite steps. It then opens "/9", which stays open for
        // character sprites at steps 35 and 36 until step 37 closes it.
        case 35: GameScreen.closePack(); if (Unit.objectSheetWanted[26] && Unit.objectSheetLoaded[26]){ GameScreen.openPack(mapFiles[2]);
          int k = 0;
          while (k < mapSizes[2])
          {
            Unit.objectSprites[26].setMap(k, GameScreen.readEntry(k));
            k++;
          }
          GameScreen.closePack(); 
        } GameScreen.openPack("/9"); Unit.loadCharacterSprite(buttonCount - 35); break;
        // Closes "/9" first, then fills the alternate frame set maps for index 0. The default
        // branch handles only index 1 (step 38), because step 39 has its own case.
        case 37: GameScreen.closePack(); idx = buttonCount - 37; if (Unit.cacheWanted[idx] && Unit.cacheLoaded[idx]){ GameScreen.openPack(mapFiles[idx]);  int j = 0; while (j < mapSizes[idx]) { Unit.characterSprites[idx].setMap(j, GameScreen.readEntry(j)); j++; } GameScreen.closePack(); } break;
        case 39: Unit.finishLoading(); levelSprite = new Sprite(Unit.objectSprites[21],0,0); levelSprite.setAnimation(1,-1); createLightImages(); initScopeImage(); bubbleIndex = 0; bubbleNeedsRefresh = false; awaitingChoice = false; bonusTimer = 0; cinematicPlaying = false; pickupCount = 0; break;
        // A failed record load is ignored and the level still starts. In a vehicle, control goes
        // to the hero's vehicle instead of the hero.
        case 40: try {GameScreen.loadTexts(new StringBuffer().append("/").append(GameScreen.packName(flags[0])).toString(),1,2 + levelIndex);} catch (Exception ex) {} scriptVars = new int[2]; activeEntity = Unit.inVehicle ? hero.vehicle : hero; transition = 1; fadeLeft = 4; fadeLength = 5; enemyDistance = Integer.MAX_VALUE; initStars(); spawnTimer = 0; setState(0); break;
        // Unlike step 37, this map loop stops one entry short of mapSizes. When enemyMapsReady is
        // false, every slot gets entry 10 instead of its own entry.
        default: if ((buttonCount > 5) && (buttonCount < 35)) { Unit.loadObjectSprite(buttonCount - 5);  } else if ((buttonCount > 35) && (buttonCount < 37)) { Unit.loadCharacterSprite(buttonCount - 35);  } else if ((buttonCount > 37) && (buttonCount < 40))  { idx = buttonCount - 37; if (Unit.cacheWanted[idx] && Unit.cacheLoaded[idx]) { GameScreen.openPack(mapFiles[idx]); int j = 0; while (j < mapSizes[idx] - 1) { if (GameEngine.enemyMapsReady) {Unit.characterSprites[idx].setMap(j, GameScreen.readEntry(j));} else {Unit.characterSprites[idx].setMap(j, GameScreen.readEntry(10));} j++; } GameScreen.closePack(); } } break;
      }
    }
    else if ((loadSequence == 2) || (loadSequence == 3))
    {
      // Scenes 6, 7 and 24 need the splash image and menu sprites reloaded after the level is
      // unloaded.
      boolean reloadMenu = (stateAfterLoading == 6) || (stateAfterLoading == 7); if (stateAfterLoading == 24) reloadMenu = true;
      switch (buttonCount)
      {
        case 0: debugText = "ENTITIES --"; try { Unit.entities = null; Unit.clearEntities(); trackActors = null; trackObjects = null; Unit.clearObjects(); } catch (Exception ex) {} break;
        case 1: debugText = "SPRITES --"; Unit.releaseSprites(); break;
        // In sequence 3 this switches to the level-load sequence with step -1, so the increment
        // below makes the next call run its step 0. Unload is then followed directly by a reload,
        // and step 3 here is never reached.
        case 2: debugText = "TILESETS --"; tileSheet.release(); tileSheet = null; if (fontSheetBackup != null) { fontSheetBackup.release(); fontSheetBackup = null; Sprite.freeLayer(0); } Sprite.freeLayer(1); if (loadSequence == 3) {   loadSequence = 1; buttonCount = -1;  } scriptVars = null; if (reloadMenu) { GameScreen.openPack("/5"); byte[] splashBytes = GameScreen.readEntry(0); backgroundImages[0] = Image.createImage(splashBytes, 0, splashBytes.length); GameScreen.closePack(); } break;
        case 3: if (reloadMenu) { loadCursorSprites(); GameScreen.openPack("/4"); sprites[16] = createFrameSet(14,1,true,true); GameScreen.closePack(); GameScreen.openPack("/8"); Unit.objectSprites = new FrameSet[30]; Unit.objectSprites[2] = createFrameSet(2, 1, true, true); GameScreen.closePack(); GameEngine.needsSave = true; GameEngine.bossDefeated = false;} break;
      }
    }

    // Shared by every sequence: each call advances one step, and reaching loadStepCount ends the
    // sequence. A case that rewrites buttonCount or loadSequence takes effect through this
    // increment.
    if (!loadDone)
    {
      buttonCount++;

      if (buttonCount >= loadStepCount)
      {
        loadDone = true;

        // Only the level-load sequence takes these branches. A fast-forwarded level below 10 gets
        // its stats from LevelTable, and a normal non-boss level after the first restores saved
        // data.
        if(loadSequence == 1 && GameEngine.bossLevel && !GameEngine.fastForward)
        restoreCheckpoint();
        else
        if(loadSequence == 1 && GameEngine.levelIndex < 10 && GameEngine.fastForward)
        {
          Unit.ammoCounts[8] = LevelTable.stats[levelIndex][1];
          Unit.ammoCounts[11] = LevelTable.stats[levelIndex][2];
          Unit.ammoCounts[10] = LevelTable.stats[levelIndex][3];
          Unit.ammoCounts[2] = LevelTable.stats[levelIndex][0];
          // Current and maximum values both start from stats[2]. Fields 3 and 4 are cleared only
          // when that value is positive.
          hero.grenades[1] = Unit.ammoCounts[2];
          hero.grenades[2] = Unit.ammoCounts[2];

          if (hero.grenades[1] > 0)
          {
          hero.grenades[4] = 0;
          hero.grenades[3] = 0;
          }
        }
        else
        if(loadSequence == 1 && !GameEngine.bossLevel && !GameEngine.fastForward && levelIndex > 0)
        {
          try{
          loadSaveData();
          restoreEntityState();
          } catch (Exception ex) {};
          // This assigns the same array, not a copy. Later writes to Unit.ammoCounts also show up in
          // checkpointAmmo.
          Unit.savedStats = Unit.ammoCounts;
          Unit.statsRestored = true;
        }
        System.gc();
        GameEngine.flags[53] = 0;
      }
    }
  }
  

  
  static FrameSet createFrameSet(int index, int mask, boolean flag, boolean rebuild)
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
    menuSheet = createFrameSet(0,1,false,false);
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
      if (FrameSet.lastTextWidth() > 155)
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
    rightSoftKeyFrame = 41;
    leftSoftKeyFrame = 43;
    leftSoftKey = slot;
    rightSoftKey = item;
    softKeyBarFilled = drawBar;
  }

  private static void drawSelectionBar()
  {
    if (softKeyBarFilled)
    {
      GameScreen.setColor(0xff000000);
      GameScreen.fillRect(0,GameScreen.screenHeight() - 20,GameScreen.screenWidth(),20);
    }
    if (sprites[3] != null)
    {
      sprites[3].setPalette(0);
      if (leftSoftKey != -1)
      {
        if (leftSoftKey == -2)
        {
          sprites[9].drawFrame(GameScreen.screenGraphics, 14, 0, GameScreen.screenHeight(), 0);
          setHitArea(1, -6, 4, 0, 335, 49, 50);
        }
        else
        {
          sprites[17].drawFrame(GameScreen.screenGraphics, leftSoftKeyFrame, 1, 359, 0);
          setHitArea(1, -6, 5, 0, 310, 49, 50);
        }
      }
      if (rightSoftKey != -1)
      {
        if (rightSoftKey == -2)
        {
          sprites[9].drawFrame(GameScreen.screenGraphics, 12, GameScreen.screenWidth(), GameScreen.screenHeight(), 0);
          setHitArea(2, -7, 5, 591, 310, 49, 50);
        }
        else
        {
          sprites[17].drawFrame(GameScreen.screenGraphics, rightSoftKeyFrame, 590, 359, 0);
          setHitArea(2, -7, 5, 591, 310, 49, 50);
        }
      }
    }
  }

  private static void showPrompt(int labelId)
  {
    promptKind = 0;
    promptTextId = labelId;

    promptText = GameEngine.getText(labelId);
    messageText = sprites[3].wrapText(promptText, 470);
    sprites[3].measureText(messageText);
    promptTextHeight = FrameSet.lastTextHeight();
    needsRedraw = promptOpen = true;
    selectPressed = confirmPressed = actionQueued = false; 
    GameScreen.consumeKeys();
  }

  /**
   * promptTextId is -1 because no text id exists for raw text.
   */
  private static void showPromptText(String text)
  {
    promptKind = 0;
    promptTextId = -1;

    promptText = text;
    messageText = sprites[3].wrapText(promptText, 470);
    sprites[3].measureText(messageText);

    promptTextHeight = FrameSet.lastTextHeight();
    needsRedraw = promptOpen = true;
    selectPressed = confirmPressed = actionQueued = false; 
    GameScreen.consumeKeys();
  }

  /**
   * Choice mode: cursorIndex and promptDefaultChoice both start at the given selection, so a selection reset
   * can return to it.
   */
  private static void showChoicePrompt(int labelId, int selection, boolean allowBackFlag)
  {
    promptKind = 1;
    allowBack = allowBackFlag;
    promptTextId = labelId;

    promptText = GameEngine.getText(labelId);
    cursorIndex = promptDefaultChoice = selection;

    messageText = sprites[3].wrapText(promptText, 470);
    sprites[3].measureText(messageText);

    promptTextHeight = FrameSet.lastTextHeight();
    needsRedraw = promptOpen = true;
    selectPressed = confirmPressed = actionQueued = false;
    GameScreen.consumeKeys();
  }
  
  private static void updateMenuInput()
  {
    final int keycode = GameScreen.pollKey();
    
    if (promptKind == 1)
    {
      if (actionQueued)
        return;
      
      if((isSelectionActive())&&(menuInputLock))
      {
        // The cursor index is the inverse of the region index: region 0 (text 6) is highlighted
        // when cursorIndex is 1.
        cursorIndex = (getMenuRegionId() + 1) % 2;
        menuInputLock = false;
        needsRedraw = true;
      }
      else if(keycode == 2 || keycode == 14 || keycode == 1 || keycode == 8)
      {
        // With two options, any of these keys toggles between 0 and 1.
        cursorIndex = (cursorIndex + 1) % 2;
        needsRedraw = true;
      }  
    }
    
    // && binds tighter than ||, so confirmPressed counts only in choice mode.
    if(keycode == 18 || keycode == 5 || keycode == 11 || confirmPressed && promptKind == 1)
    {
      // In choice mode the first confirm only queues the action and starts a 10-tick animation.
      // The event fires on a later call, once confirmPressed is set.
      if(promptKind == 1 && !confirmPressed)
      {
        actionQueued = true;
        if(animationTicks == 0) animationTicks = 10; 
        return;
      }
        
      playConfirmSound();

      promptAnswered = true;
      promptOpen = false;
      clearMenuRegions();
      resetButtonCount();
      GameScreen.consumeKeys();
    }
    
    if(promptKind == 1 && allowBack && keycode == 19)
    {
      promptAnswered = true;
      promptOpen = false;
      // Index 2 marks a back exit, outside the two choice values.
      cursorIndex = 2;
      clearMenuRegions();
      GameScreen.consumeKeys();
    }
    
    // Restores the selection the prompt opened with.
    if(GameScreen.selectionReset) cursorIndex = promptDefaultChoice;
  }
  
  private static void paintMenu(Graphics gfx)
  {
    int imageHeight = 99;
    int frameHeight;
    
    if (promptKind == 0)
    {
      // Text taller than 50 pixels gets the larger frame 209.
      if (promptTextHeight > 50)
      {
        sprites[9].drawFrame(GameScreen.screenGraphics, 209, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, 0);
      } 
      else
      {
        sprites[9].drawFrame(GameScreen.screenGraphics, 157, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, 0);
      }
      
      sprites[3].drawText(gfx, messageText, GameScreen.screenWidth() >> 1, 180, 0x3);
      setButtonCount(3);
      setHitArea(3, 53, 11, 0, 0, 640, 360);
    }
    else
    if (promptKind == 1)
    {
      int textOffset = 0;
      // The frame grows with text height: above 60 uses 210, above 30 uses 209, otherwise 157. The
      // two larger frames add 26 to imageHeight.
      if (promptTextHeight > 60)
      {
        imageHeight += 26;
        sprites[9].drawFrame(GameScreen.screenGraphics, 210, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, 0);
        frameHeight = sprites[9].getFrameHeight(210);
      }
      else
      if (promptTextHeight > 30)
      {
        imageHeight += 26;
        sprites[9].drawFrame(GameScreen.screenGraphics, 209, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, 0);  
        frameHeight = sprites[9].getFrameHeight(209);
      }
      else
      {
        textOffset = 18;
        sprites[9].drawFrame(GameScreen.screenGraphics, 157, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, 0);
        frameHeight = sprites[9].getFrameHeight(157);
      }

      // For example, with imageHeight 125 this gives textY = 180 - 62 = 118, and with 99 it gives
      // 131.
      int textY = 180 - (imageHeight >> 1);

      sprites[3].setPalette(0);
      sprites[3].drawText(gfx, messageText, GameScreen.screenWidth() >> 1, textY - 18 + textOffset, 0x3);
      int optionY = textY + ((imageHeight >> 1) + (frameHeight >> 1) - imageHeight + 40 + 2 - 13);

      int refPx = 0; // index of the option to mark as selected
      
      clearMenuSelection();
      setButtonCount(3);

      sprites[3].measureText(getText(6));

      int rowHeight = FrameSet.lastTextHeight() + 20;

      // The marker sits on the second row (41 pixels lower) when cursorIndex is 0.
      sprites[17].drawFrame(GameScreen.screenGraphics, 0x37, 320, -2 + optionY - (rowHeight >> 1) + (cursorIndex == 0 ? 41 : 0) + 9, 0);
      sprites[3].setPalette(cursorIndex == 1 ? 1 : 5);
      sprites[3].drawText(gfx, getText(6), GameScreen.screenWidth() >> 1, optionY, 0x3);
      setMenuRegion(0, 0, 76, -2 + optionY - (rowHeight >> 1), 491, rowHeight);
      optionY += 41;

      sprites[3].setPalette(cursorIndex == 0 ? 1 : 5);
      sprites[3].drawText(gfx, getText(7), GameScreen.screenWidth() >> 1, optionY, 0x3);
      setMenuRegion(1, 1, 76, -2 + optionY - (rowHeight >> 1), 491, rowHeight);

      if (cursorIndex == 0)
        refPx = 1;

      // refPx is the region index, 1 - cursorIndex.
      setSelectedMenu(refPx);
    }
  }


  private static void updateTextPosition()
  {
    if (promptKind == 1)
    {
      sprites[9].getFrameHeight(promptTextHeight > 60 ? 210 : promptTextHeight > 30 ? 209 : 157);
      // The highlight swings around 40, with half of elapsedTime as the angle.
      highlightOffset = 40 + GameScreen.fromFixed(2 * GameScreen.sin(GameEngine.elapsedTime >> 1));
    }
  }

    /**
    * Static menu state plus list drawing and integer vector helpers. An itemIds entry with the high
    * bit set is a disabled row: it is drawn, but the cursor skips it and it gets no menu region.
    */



    private static void drawHud(Graphics graphics) {
        // The three fields are restored after drawing, so the temporary targets affect only this
        // selection bar.
        int savedSlot = leftSoftKey;
        int savedActive = rightSoftKey;
        boolean savedPaused = softKeyBarFilled;
        if (promptKind == 1) {
            if (allowBack) setMenuTargets(2, 0, false);
            else setMenuTargets(-1, 0, false);
        } else {
            setMenuTargets(-1, 1, false);
        }
        drawSelectionBar();
        setMenuTargets(savedSlot, savedActive, savedPaused);
    }

    private static void setItems(int selected, int[] items, int visibleCount) {
        if (items.length <= visibleCount)
            listOverflows = false;
        else
            listOverflows = true;
        // itemIds holds 20 entries, so items must not be longer than that.
        itemCount = items.length;
        for (int i = 0; i < itemCount; i++)
            itemIds[i] = items[i];
        setWindow(selected, visibleCount);
        GameScreen.refreshView();
    }

    private static void showChoices() {
        // Removals run before the relabelling of 44, and replaceItem changes only the first match.
        // Item 70 is removed outright; item 41 is only disabled.
        setItems(0, mainMenuItems, 5);
        scrollTop = 0;
        if (difficulty == 0)
            removeItem(70, true);
        if (flags[56] == 0)
            removeItem(41, false);
        int choice;
        // Choice 0 leaves item 44 as it is. -1 removes it, and 1 or 2 replace it with 45 or 46.
        if ((choice = Settings.menuChoice()) == 0) return;
        if (choice == -1) {
            removeItem(44, true);
        } else if (choice == 1) {
            replaceItem(44, 45);
        } else if (choice == 2) {
            replaceItem(44, 46);
        }
    }

    private static void updateVisibleCount() {
        selectedLevel = savedCursors[5];
        itemCount = 0;
        // itemCount becomes the first of slots 0..9 holding a positive flag index (from position 2
        // on) whose flag is clear. A match in slot 0 leaves 0, which the last step turns into 10,
        // the same as no match.
        for (int slot = 0; slot < 10; slot++) {
            for (int part = 2; part < levels[slot].length; part++) {
                if (levels[slot][part] > 0 && flags[levels[slot][part]] == 0) {
                    itemCount = slot;
                    break;
                }
            }
            if (itemCount != 0) break;
        }
        if (itemCount == 0) itemCount = 10;
    }

    private static void setWindow(int slot, int visible) {
        autoScrollTimer = 0;
        eventCount = visible;
        // A negative slot starts at row 0. Otherwise the saved cursor is used, scrolled so it
        // lands on the last visible row. For example, eventCount 5 and cursor 7 give
        // autoScrollTimer 3, showing rows 3..7.
        cursor = slot < 0 ? 0 : savedCursors[slot];
        if (cursor >= itemCount) cursor = 0;
        if (cursor > eventCount - 1)
            autoScrollTimer = cursor - (eventCount - 1);
    }

    private static void removeItem(int item, boolean shift) {
        int removed = 0;
        for (int index = 0; index < itemCount; index++) {
            if (itemIds[index] == item) {
                // the high bit marks an entry as disabled
                itemIds[index] |= Integer.MIN_VALUE;
                if (shift) removed = 1;
            }
            // Once the matching entry is found with shift set, each later entry moves down one
            // place and overwrites it. Without shift, the entry stays in place and only carries
            // the disabled bit.
            if (removed != 0) itemIds[index] = itemIds[index + 1];
        }
        // After a shifting removal, the cursor is clamped and the view rescrolled, so the cursor
        // stays within the new count.
        if (removed != 0) {
            itemCount--;
            if (cursor >= itemCount) cursor = 0;
            if (cursor > eventCount - 1)
                autoScrollTimer = cursor - (eventCount - 1);
        }
    }

    private static void replaceItem(int from, int to) {
        for (int index = 0; index < itemCount; index++) {
            if (itemIds[index] == from) {
                itemIds[index] = to;
                return;
            }
        }
    }

    private static void handleInput() {
        // While actionQueued is set, drawSideList is still animating the chosen row, so input is
        // ignored until selectPressed is raised.
        if (actionQueued) return;
        if (isSelectionActive() && menuInputLock) {
            // A pointer selection replaces the cursor with the row id of the touched region.
            // Clearing the lock applies it only once.
            cursor = getMenuRegionId();
            menuInputLock = false;
            needsRedraw = true;
            return;
        }
        int key;
        if ((key = GameScreen.pollKey()) == 1 || key == 8) {
            // This loop ends only if at least one entry is enabled. Moving up past row 0 wraps to
            // the last entry and scrolls to max(0, itemCount - eventCount), so a full last page
            // shows.
            do {
                cursor--;
                if (cursor < autoScrollTimer) autoScrollTimer--;
                if (cursor < 0) {
                    cursor = itemCount - 1;
                    autoScrollTimer = 0 > itemCount - eventCount ? 0 : itemCount - eventCount;
                }
            } while ((itemIds[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
        if (key == 2 || key == 14) {
            // Same rule as the upward loop. Stepping past the end wraps to entry 0 and resets the
            // scroll, so autoScrollTimer works as the index of the first visible row.
            do {
                cursor++;
                if (cursor > autoScrollTimer + eventCount - 1) autoScrollTimer++;
                if (cursor == itemCount) {
                    cursor = 0;
                    autoScrollTimer = 0;
                }
            } while ((itemIds[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
    }

    private static void drawItemList(Graphics graphics, int top) {
        int hintX = -1;
        int hintY = -1;
        // This centres the visible rows on top, with rows 41 px apart. For example, 5 visible rows
        // start at top - (4*41)/2 = top - 82.
        int rowY = top - ((((itemCount < eventCount ? itemCount : eventCount) - 1) * 41) >> 1);
        int drawnCount = 0;
        int selectedDrawn = 0;
        clearMenuSelection();
        // With itemCount 0 this loop never runs, so the modulo below is never taken by zero.
        for (int row = 0; row < (itemCount < eventCount ? itemCount : eventCount); row++) {
            int idx;
            if ((idx = (autoScrollTimer + row) % itemCount) >= 0) {
                // The mask drops the top four bits, including the disabled bit, to get the text
                // id.
                String label = getText(itemIds[idx] & 0xFFFFFFF);
                sprites[3].measureText(label.toUpperCase());
                int textWidth = FrameSet.lastTextWidth();
                int rowHeight = FrameSet.lastTextHeight() + 20;
                if ((itemIds[idx] & Integer.MIN_VALUE) == Integer.MIN_VALUE)
                    sprites[3].setPalette(3);
                else if (row + autoScrollTimer == cursor) {
                    selectedDrawn = drawnCount;
                    sprites[3].setPalette(1);
                    sprites[17].drawFrame(GameScreen.screenGraphics, 55, 320, rowY -
                            (rowHeight >> 1) + 6, 0);
                } else
                    sprites[3].setPalette(5);
                int hasHint = 0;
                int savedAnchorX = sprites[3].anchorX;
                // This is an exact match, so a disabled 44/45/46 gets no hint. Frame 2 replaces
                // the selected or normal frame set above.
                if (itemIds[idx] == 44 || itemIds[idx] == 45 || itemIds[idx] == 46) {
                    hasHint = 1;
                    sprites[3].setPalette(2);
                    if (itemIds[idx] == 46) sprites[3].anchorX = savedAnchorX - 2;
                }
                if (hasHint != 0 && textWidth > maxTextWidth) {
                    // labels wider than the row scroll sideways inside a clip
                    GameScreen.screenGraphics.setClip(11, 0, maxTextWidth, GameScreen.screenHeight());
                    int labelX = GameScreen.max(0, GameScreen.min(GameScreen.screenWidth() - 42 - textWidth, scrollTop));
                    sprites[3].drawText(graphics, label.toUpperCase(), 21 + labelX, rowY, 6);
                    GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
                    // scrollTop drifts left every frame by 40*frameDelta >> 10. It jumps back to
                    // 30 once the label's end passes the clip width.
                    scrollTop -= 40 * GameScreen.frameDelta >> 10;
                    if (10 + scrollTop + textWidth + 30 < maxTextWidth) scrollTop = 30;
                } else
                    sprites[3].drawText(graphics, label.toUpperCase(), GameScreen.screenWidth() >> 1, rowY, 3);
                // This undoes the 2 px shift applied to item 46.
                sprites[3].anchorX = savedAnchorX;
                if (Settings.isHintEnabled() && hasHint != 0) {
                    // Only one hint icon is drawn, at the last hinted row. It sits right of labels
                    // up to 155 px wide, otherwise below-right with x at least 190.
                    if (textWidth <= 155) {
                        hintX = ((GameScreen.screenWidth() + textWidth) >> 1) + 7;
                        hintY = rowY - 2;
                    } else {
                        hintX = GameScreen.max(190, ((GameScreen.screenWidth() + textWidth) >> 1) - 30);
                        hintY = rowY + 18;
                    }
                }
                // Disabled rows get no region. drawnCount and selectedDrawn therefore count
                // enabled rows only, not list positions.
                if ((itemIds[idx] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                    setMenuRegion(drawnCount, idx, 11, -2 + rowY - (rowHeight >> 1), 619, rowHeight);
                    drawnCount++;
                }
            }
            rowY += 41;
        }
        if (hintX != -1 || hintY != -1)
            Settings.drawImage(graphics, backgroundImages[1], hintX, hintY, 6);
        setSelectedMenu(selectedDrawn);
    }

    private static void drawScrollFrames(int centerY) {
        int topY = centerY - ((((itemCount < eventCount ? itemCount : eventCount) - 1) * 41) >> 1);
        // The gap pulses with elapsedTime. highlightOffset keeps the previous frame's gap, and its
        // start value of 9999 puts those frames far off screen on the first draw.
        int gap = 40 + GameScreen.fromFixed(2 * GameScreen.sin(elapsedTime >> 1));
        sprites[9].drawFrame(GameScreen.screenGraphics, 165, GameScreen.screenWidth() >> 1, topY - highlightOffset, 0);
        sprites[9].drawFrame(GameScreen.screenGraphics, 159, GameScreen.screenWidth() >> 1, topY - gap, 0);
        setHitArea(3, -1, 9, (GameScreen.screenWidth() >> 1) - 45, topY - gap - 15, 90, 30);
        int bottomY = topY + 41 * (itemCount < eventCount ? itemCount : eventCount);
        bottomY -= 41;
        sprites[9].drawFrame(GameScreen.screenGraphics, 163, GameScreen.screenWidth() >> 1, bottomY + highlightOffset, 0);
        sprites[9].drawFrame(GameScreen.screenGraphics, 141, GameScreen.screenWidth() >> 1, bottomY + gap, 0);
        setHitArea(4, -2, 10, (GameScreen.screenWidth() >> 1) - 45, bottomY + gap - 15, 90, 30);
        highlightOffset = gap;
    }

    private static void drawSideList(Graphics graphics, int baseY) {
        sprites[2].setPalette(0);
        sprites[9].drawFrame(GameScreen.screenGraphics, 234, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, 0);
        // Rows are 37 px apart, but centring uses 18 px per row, half of 36.
        int y = baseY - ((itemCount < eventCount ? itemCount : eventCount) - 1) * 18;
        setHitArea(3, -1, 9, 288, y - 40 - 9, 40, 30);
        int drawn = 0;
        int selectedDrawn = 0;
        clearMenuSelection();
        for (int row = 0; row < (itemCount < eventCount ? itemCount : eventCount); row++) {
            int slotIdx;
            if ((slotIdx = (autoScrollTimer + row) % itemCount) >= 0) {
                String label = getText(itemIds[slotIdx] & 0xFFFFFFF);
                sprites[2].measureText(label.toUpperCase());
                int height = FrameSet.lastTextHeight();
                if (row + autoScrollTimer == cursor) {
                    selectedDrawn = drawn;
                    // The selected marker alternates frames 40 and 39 each draw while
                    // animationTicks counts down. At zero the queued action turns into
                    // selectPressed.
                    if (actionQueued) {
                        if (animationTicks > 0) {
                            if (animationTicks % 2 == 0)
                                sprites[17].drawFrame(GameScreen.screenGraphics, 40, (GameScreen.screenWidth() >> 1) -
                                        10, y - (height >> 1) + 5 + 2, 0);
                            else {
                                sprites[17].drawFrame(GameScreen.screenGraphics, 39, GameScreen.screenWidth() >> 1, y -
                                        (height >> 1) + 5, 0);
                            }
                            animationTicks--;
                        } else {
                            actionQueued = false;
                            selectPressed = true;
                        }
                    } else
                        sprites[17].drawFrame(GameScreen.screenGraphics, 40, (GameScreen.screenWidth() >> 1) - 10,
                                y - (height >> 1) + 5 + 2, 0);
                }
                sprites[2].drawText(graphics, label.toUpperCase(), 308, y, 3);
                height += 20;
                if ((itemIds[slotIdx] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                    setMenuRegion(drawn, slotIdx, 250, y - (height >> 1), 113, height);
                    drawn++;
                }
            }
            y += 37;
        }
        // This steps back from one past the last row to the last row itself.
        y -= 37;
        int gap = 10 + GameScreen.fromFixed(2 * GameScreen.sin(elapsedTime >> 1));
        sprites[9].drawFrame(GameScreen.screenGraphics, 216, 308, y + gap - -20, 0);
        y = baseY - ((itemCount < eventCount ? itemCount : eventCount) - 1) * 18;
        sprites[9].drawFrame(GameScreen.screenGraphics, 218, 308, y - gap - 14, 0);
        setSelectedMenu(selectedDrawn);
        setHitArea(4, -2, 10, 288, y + gap - -50, 40, 30);
    }

    private static void drawStageInfo(Graphics graphics) {
        sprites[3].setPalette(2);
        sprites[3].drawText(graphics, getText(207 + selectedLevel), GameScreen.screenWidth() >> 1, 150, 17);
        // Index 1 of a levels row is a flag index, with -1 meaning none. A clear flag shows
        // text 60 instead of the stage description.
        if (levels[selectedLevel][1] != -1 && flags[levels[selectedLevel][1]] == 0)
            drawLocalizedText(2, 0, sprites[2].wrapText(getText(60), 470), GameScreen.screenWidth() >> 1, 195, 3);
        else
            drawLocalizedText(2, 0, sprites[2].wrapText(getText(183 + selectedLevel), 470), 94, 182, 20);
    }

    private static void drawDetailPanel(Graphics graphics, int offset, int iconIndex, boolean portrait) {
        if (portrait) {
            sprites[9].drawFrame(GameScreen.screenGraphics, 211, GameScreen.screenWidth() >> 1, 175, 0);
            menuSheet.frameSlot = characterSkins[iconIndex][1];
            menuSheet.drawFrame(GameScreen.screenGraphics, 30, 210, 160, 0);
            sprites[9].drawFrame(GameScreen.screenGraphics, characterSkins[iconIndex][0], GameScreen.screenWidth() >> 1, 175, 0);
            sprites[3].setPalette(5);
            sprites[3].drawText(graphics, getText(232), GameScreen.screenWidth() >> 1, 90, 3);
            sprites[2].setPalette(0);
            // iconIndex must be 0..3 to match the four characterSkins rows and the text id blocks.
            sprites[2].drawText(graphics, getText(233 + iconIndex), 300, 120, 36);
            sprites[2].drawText(graphics, getText(238 + iconIndex), 300, 156, 36);
            messageText = getText(242 + iconIndex);
            sprites[2].measureText(messageText);
            messageHeight = sprites[2].lineCount;
            measuredWidths = sprites[2].wrapLines(messageText, 168);
            sprites[2].drawWrapped(graphics, messageText, measuredWidths, 300, 175, 0, 999, 20);
        } else {
            // A non-zero offset restricts drawing to x 130..215, so the sliding sprite shows only
            // inside that strip.
            if (offset != 0)
                GameScreen.screenGraphics.setClip(130, 0, 85, GameScreen.screenHeight());
            menuSheet.frameSlot = characterSkins[iconIndex][1];
            cursorSprite.setPosition(215 + offset, 292);
            cursorSprite.paint();
            GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        }
    }

    private static void drawStatsPanel(Graphics graphics) {
        sprites[9].drawFrame(GameScreen.screenGraphics, 83, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, 0);
        // The tens digit picks the frame set and the ones digit the frame. For example, cooldown
        // 27 gives set 2 (5 if enemyMapsReady is false) and frame 7.
        int tens = hero.cooldown / 10;
        if (!enemyMapsReady) tens += 3;
        Unit.characterSprites[0].setPalette(tens);
        Unit.characterSprites[0].frameSlot = hero.cooldown % 10;
        Unit.characterSprites[0].drawFrame(GameScreen.screenGraphics, 30, 131, 54, 0);
        // The clip reveals part of the full bar. meterValue 10 gives 60 px, and 5 gives 30 px.
        int barWidth = 60 * meterValue / 10;
        GameScreen.screenGraphics.setClip(246, 0, barWidth, GameScreen.screenHeight());
        sprites[9].drawFrame(GameScreen.screenGraphics, 84, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, 0);
        GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        sprites[3].setPalette(0);
        sprites[3].drawText(graphics, getText(68), GameScreen.screenWidth() >> 1, 13, 3);
        shownCoins = coins;
        drawLocalizedText(2, 0, new StringBuffer().append(shownCoins).toString(), GameScreen.screenWidth() / 3 -
                35, (GameScreen.screenHeight() >> 1) - 40, 17);
        drawLocalizedText(2, 0, new StringBuffer().append(Unit.ammoCounts[5]).toString(), 315, (GameScreen.screenHeight() >> 1) - 25, 17);
        // These counters show when either flag is set, or otherwise only while the count is
        // positive. Count 10 is shown divided by 4, so 9 shows 2.
        if (flags[54] == 0 && flags[52] == 0) {
            if (Unit.ammoCounts[10] > 0)
                drawLocalizedText(2, 0, new StringBuffer().append(Unit.ammoCounts[10] / 4).toString(), 315, (GameScreen.screenHeight() >> 1) + 2, 17);
        } else
            drawLocalizedText(2, 0, new StringBuffer().append(Unit.ammoCounts[10] / 4).toString(), 315, (GameScreen.screenHeight() >> 1) + 2, 17);
        if (flags[53] == 0 && flags[28] == 0) {
            if (Unit.ammoCounts[8] > 0)
                drawLocalizedText(2, 0, new StringBuffer().append(Unit.ammoCounts[8]).toString(), 315, (GameScreen.screenHeight() >> 1) + 35, 17);
        } else
            drawLocalizedText(2, 0, new StringBuffer().append(Unit.ammoCounts[8]).toString(), 315, (GameScreen.screenHeight() >> 1) + 35, 17);
        if (Unit.ammoCounts[11] > 0)
            drawLocalizedText(2, 0, new StringBuffer().append(Unit.ammoCounts[11]).toString(), 315, (GameScreen.screenHeight() >> 1) + 71, 17);
        // Badges form two rows of four, 16 px apart, with the second row 18 px lower and odd slots
        // raised 4 px. Slot 5 is at (159, 101). A done badge takes priority over an unlocked one.
        for (int slot = 0; slot < 8; slot++) {
            int x = 143 + slot % 4 * 16;
            int y = 87 + (slot < 4 ? 0 : 18);
            if (slot % 2 == 1) y -= 4;
            if (isDoneSlot(slot))
                sprites[9].drawFrame(GameScreen.screenGraphics, 241, x, y, 0);
            else if (isUnlockedSlot(slot))
                sprites[9].drawFrame(GameScreen.screenGraphics, 240, x, y, 0);
        }
    }

    private static String formatSingle(String pattern, String arg) {
        return formatPattern(pattern, new String[] { arg });
    }

    // replaces each "%s<digit>" in the pattern with args[digit]
    public static String formatPattern(String pattern, String[] args) {
        String result = "";
        if (pattern.indexOf('%') < 0)
            return pattern;
        int copyStart = 0;
        int pos = 0;
        do {
            if ((pos = pattern.indexOf('%', pos)) >= 0 && pos < pattern.length() - 2) {
                int argIndex;
                if ((argIndex = pattern.charAt(pos + 2) - 48) >= 0 && argIndex <= 9) {
                    String partial = new StringBuffer().append(result).append(pattern.substring(copyStart,
                            pos)).toString();
                    result = new StringBuffer().append(partial).append(args[argIndex]).toString();
                    pos = copyStart = pos + 3;
                } else pos++;
            } else {
                result = new StringBuffer().append(result).append(pattern.substring(copyStart)).toString();
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    /**
     * A missing string becomes "", so callers never receive null.
     */
    static String getText(int textId) {
        String text;
        if ((text = GameScreen.getString(textId)) != null)
            return text;
        return "";
    }

    public static final boolean hasFlag(int value, int mask) {
        if ((value & mask) != 0)
            return true;
        return false;
    }

    public static final int combineFlags(int left, int right) {
        return left | right;
    }

    public static final int clearFlags(int value, int mask) {
        return value & ~mask;
    }

    /**
     * This is true only while the combo is held and at least delayMs have passed since
     * GameScreen.lastTickTime.
     */
    public static boolean isTimeElapsed(int combo, long delayMs) {
        if (checkKeyCombo(combo) && System.currentTimeMillis() - GameScreen.lastTickTime >= delayMs)
            return true;
        return false;
    }

    /**
     * Combos 0 and 4 use the same keys that move the menu cursor up and down. Each odd combo
     * accepts the keys of both neighbouring even combos together, or one dedicated key. Any other
     * value returns false.
     */
    public static boolean checkKeyCombo(int combo) {
        boolean pressed = false;
        switch (combo) {
            case 0 :
                if (GameScreen.isKeyHeld(1) || GameScreen.isKeyHeld(8))
                    pressed = true;
                break;
            case 1 :
                if (GameScreen.isKeyHeld(1) && GameScreen.isKeyHeld(4) || GameScreen.isKeyHeld(9) ||
                        GameScreen.isKeyHeld(8) && GameScreen.isKeyHeld(12))
                    pressed = true;
                break;
            case 2 :
                if (GameScreen.isKeyHeld(4) || GameScreen.isKeyHeld(12))
                    pressed = true;
                break;
            case 3 :
                if (GameScreen.isKeyHeld(2) && GameScreen.isKeyHeld(4) || GameScreen.isKeyHeld(15) ||
                        GameScreen.isKeyHeld(14) && GameScreen.isKeyHeld(12))
                    pressed = true;
                break;
            case 4 :
                if (GameScreen.isKeyHeld(2) || GameScreen.isKeyHeld(14))
                    pressed = true;
                break;
            case 5 :
                if (GameScreen.isKeyHeld(2) && GameScreen.isKeyHeld(3) || GameScreen.isKeyHeld(13) ||
                        GameScreen.isKeyHeld(14) && GameScreen.isKeyHeld(10))
                    pressed = true;
                break;
            case 6 :
                if (GameScreen.isKeyHeld(3) || GameScreen.isKeyHeld(10))
                    pressed = true;
                break;
            case 7 :
                if (GameScreen.isKeyHeld(1) && GameScreen.isKeyHeld(3) || GameScreen.isKeyHeld(7) ||
                        GameScreen.isKeyHeld(8) && GameScreen.isKeyHeld(10))
                    pressed = true;
        }
        return pressed;
    }

    /**
     * This is the sum of the absolute values minus about 11/16 of the larger. For example, (30,
     * 40) gives 70 - 20 - 10 + 2 = 42.
     */
    public static int approxDistance(int dx, int dy) {
        int absA = dx < 0 ? -dx : dx;
        int absB = dy < 0 ? -dy : dy;
        int maxAbs = GameScreen.max(absA, absB);
        return absA + absB - (maxAbs >> 1) - (maxAbs >> 2) + (maxAbs >> 4);
    }

    public static boolean isWithin(int[] point, int[] other, int range) {
        return isWithinRange(point[0], point[1], other[0], other[1], range);
    }

    public static boolean isWithinRange(int x1, int y1, int x2, int y2, int range) {
        // The range test is strict, so a distance equal to range is outside.
        if (approxDistance(x1 - x2, y1 - y2) < range)
            return true;
        return false;
    }

    public static final int[] subtractVectors(int[] first, int[] second) {
        int[] result;
        (result = new int[2])[0] = first[0] - second[0];
        result[1] = first[1] - second[1];
        return result;
    }

    public static final int[] newVector() {
        return new int[2];
    }

    public static final int[] makeVector(int x, int y) {
        int[] v;
        setVector(v = new int[2], x, y);
        return v;
    }

    private static void setVector(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    public static final void normalizeVector(int[] v) {
        int length;
        // Vectors shorter than 4 are left unscaled, which keeps the divisor away from zero.
        if ((length = approxDistance(v[0], v[1])) < 4)
            return;
        v[0] = GameScreen.toFixed(v[0]) / length;
        v[1] = GameScreen.toFixed(v[1]) / length;
    }

    private static int crossProduct(int[] first, int[] second) {
        // This is the sum of the component products, each shifted right 8. The direction tests
        // compare it against 254 or 251.
        return (first[0] * second[0] >> 8) + (first[1] * second[1] >> 8);
    }

    /**
     * The result is in 0..31: even values fall on one of the 16 DIRECTIONS, and odd values lie
     * halfway between two neighbours.
     */
    public static int nearestDirection(int[] from, int[] to) {
        int dir = directionOfDelta(from, to);
        int[] delta;
        normalizeVector(delta = subtractVectors(from, to));
        int sector = dir << 1;
        if (crossProduct(Unit.DIRECTIONS[sector], delta) >= 254)
            return sector << 1;
        int prev = (sector + 15) % 16;
        int next = (sector + 1) % 16;
        int dotPrev = crossProduct(Unit.DIRECTIONS[prev], delta);
        int dotNext = crossProduct(Unit.DIRECTIONS[next], delta);
        int bestDot = 0;
        int bestSector = 0;
        if (dotPrev > dotNext) {
            bestDot = dotPrev;
            bestSector = prev;
        } else {
            // Equal neighbour scores keep the centre direction.
            if (dotPrev >= dotNext)
                return sector << 1;
            bestDot = dotNext;
            bestSector = next;
        }
        if (bestDot >= 254)
            return bestSector << 1;
        // prev*2+1 lies between prev and the centre, and next*2-1 (mod 32) between the centre and
        // next.
        if (bestSector == prev)
            return ((bestSector << 1) + 1) % 32;
        return ((bestSector << 1) + 31) % 32;
    }

    /**
     * This returns a 16-entry DIRECTIONS index: the centre, or whichever neighbour scores higher,
     * with ties keeping the centre.
     */
    public static int crossSign(int[] from, int[] to) {
        int dir = directionOfDelta(from, to);
        int[] delta;
        normalizeVector(delta = subtractVectors(from, to));
        int sector = dir << 1;
        if (crossProduct(Unit.DIRECTIONS[sector], delta) >= 251)
            return sector;
        int prev = (sector + 15) % 16;
        int next = (sector + 1) % 16;
        int dotPrev = crossProduct(Unit.DIRECTIONS[prev], delta);
        int dotNext = crossProduct(Unit.DIRECTIONS[next], delta);
        if (dotPrev > dotNext)
            sector = prev;
        else if (dotPrev < dotNext)
            sector = next;
        return sector;
    }

    public static int angleBetween(int x1, int y1, int x2, int y2) {
        return directionOfDelta(new int[] { x1, y1 }, new int[] { x2, y2 });
    }



	public static int directionOfDelta(int[] from, int[] to)
	{
		int[] vec = subtractVectors(from, to);
		normalizeVector(vec);
		int sign1 = crossProduct(Unit.DIRECTION_OFFSETS[2], vec);
		int sign2 = crossProduct(Unit.DIRECTION_OFFSETS[4], vec);
		int sign3 = crossProduct(Unit.DIRECTION_OFFSETS[6], vec);
		int sign4 = crossProduct(Unit.DIRECTION_OFFSETS[0], vec);

		// Axis directions are tested before the diagonals. When no test matches, for instance
		// because a sign is exactly 0, the result is 2.
		if (sign1 > 237)
			return 2;
		if (sign2 > 237)
			return 4;
		if (sign3 > 237)
			return 6;
		if (sign4 > 237)
			return 0;
		if (sign1 > 0 && sign2 > 0)
			return 3;
		if (sign1 > 0 && sign2 < 0)
			return 1;
		if (sign1 < 0 && sign2 > 0)
			return 5;
		if (sign1 < 0 && sign2 < 0)
			return 7;
		return 2;
	}

	public static int nearestDirection2(int[] from, int[] to)
	{
		int[] vec = subtractVectors(from, to);
		normalizeVector(vec);
		int sign1 = crossProduct(Unit.DIRECTION_OFFSETS[2], vec);
		int sign2 = crossProduct(Unit.DIRECTION_OFFSETS[4], vec);
		int sign3 = crossProduct(Unit.DIRECTION_OFFSETS[6], vec);
		int sign4 = crossProduct(Unit.DIRECTION_OFFSETS[0], vec);
		// Only the four directions 0, 2, 4 and 6 can result, with 2 as the fallback.
		if (sign1 > 181)
			return 2;
		if (sign2 > 181)
			return 4;
		if (sign3 > 181)
			return 6;
		if (sign4 > 181)
			return 0;
		return 2;
	}

	public static final int getDirection(int[] vec)
	{
		// Returns approxDistance of the vector, its approximate length.
		return approxDistance(vec[0], vec[1]);
	}

	/** Scales a vector by a Q8 factor. */
	public static final void scaleVector(int factor, int[] vec)
	{
		vec[0] = (factor * vec[0]) >> 8;
		vec[1] = (factor * vec[1]) >> 8;
	}

	/** Direction (0-7) of a vector from the origin. */
	public static final int directionOfVector(int[] vec)
	{
		return directionOfDelta(vec, Unit.NO_OFFSET);
	}

	/** True once at least needed frames have passed since frame start. */
	public static boolean hasFramesPassed(int start, int needed)
	{
		return GameEngine.tickCount - start >= needed;
	}

	/** Frames passed since the given frame. */
	public static int framesSince(int start)
	{
		return GameEngine.tickCount - start;
	}

	public static final int randomInclusive(int a, int b)
	{
		// Passes b + 1 as the upper bound.
		return GameScreen.random(a, b + 1);
	}

	// =========================================================================
	// Moving collision: when a moving box meets another box
	// =========================================================================

	/**
	 * Swept box test: returns the time of contact (Q8) or -1. The contact interval is found on
	 * the X and Y axes separately, then intersected.
	 */
	public static int computeCollisionTime(int[] moving, int[] box, int[] velocity)
	{
		// Times are Q16 fractions of one velocity step, 65536 being the whole step, so contacts
		// beyond a full step are rejected. Boxes are [left, top, right, bottom].
		long tMin = 0, tMax = 1 << 16; // Q16

		// X axis
		if (velocity[0] == 0)
		{
			// With no motion on this axis, the boxes must already overlap on it or no collision
			// can happen.
			if (moving[0] >= box[2] || moving[2] <= box[0])
				return -1;
		}
		else
		{
			long t1 = ((long) (moving[0] - (velocity[0] > 0 ? 256 : -256) - box[2]) << 16) / velocity[0];
			long t2 = ((long) (moving[2] - (velocity[0] > 0 ? 256 : -256) - box[0]) << 16) / velocity[0];
			if (t1 > t2)
			{
				long tmp = t1;
				t1 = t2;
				t2 = tmp;
			}
			if (t1 > 0)
				tMin = t1;
			if (t2 < tMax)
				tMax = t2;
			if (tMin > tMax)
				return -1;
		}

		// Y axis
		if (velocity[1] == 0)
		{
			if (moving[1] >= box[3] || moving[3] <= box[1])
				return -1;
		}
		else
		{
			long t1 = ((long) (moving[1] - (velocity[1] > 0 ? 256 : -256) - box[3]) << 16) / velocity[1];
			long t2 = ((long) (moving[3] - (velocity[1] > 0 ? 256 : -256) - box[1]) << 16) / velocity[1];
			if (t1 > t2)
			{
				long tmp = t1;
				t1 = t2;
				t2 = tmp;
			}
			// tMin starts at 0, so this matches the X-axis rule that negative entry times count as
			// 0.
			if (t1 > tMin)
				tMin = t1;
			if (t2 < tMax)
				tMax = t2;
			if (tMin > tMax)
				return -1;
		}

		// Converts Q16 to Q8: 32768 (half a step) returns 128.
		return (int) (tMin >> 8); // Q8
	}

	// =========================================================================
	// Vector maths: difference, sum, copy
	// =========================================================================

	public static final void subtractVector(int[] a, int[] b, int[] result)
	{
		result[0] = a[0] - b[0];
		result[1] = a[1] - b[1];
	}

	public static final void addVector(int[] a, int[] b, int[] result)
	{
		result[0] = a[0] + b[0];
		result[1] = a[1] + b[1];
	}

	public static final void copyVector(int[] dst, int[] src)
	{
		dst[0] = src[0];
		dst[1] = src[1];
	}

	// =========================================================================
	// Segment and rectangle intersection
	// =========================================================================

	public static boolean lineIntersectsRect(int[] rect, int x1, int y1, int x2, int y2)
	{
		int[] box = new int[4];
		box[0] = rect[0];
		box[1] = rect[1];
		box[2] = rect[2];
		box[3] = rect[3];

		// Quick reject: both endpoints lie beyond the same edge.
		if ((x1 < box[0] && x2 < box[0]) || (x1 > box[2] && x2 > box[2]) || (y1 < box[1] && y2 < box[1]) || (y1 > box[3] && y2 > box[3]))
		{
			return false;
		}

		box[0] -= x1;
		box[1] -= y1;
		box[2] -= x1;
		box[3] -= y1;

		int dx = x2 - x1;
		int dy = y2 - y1;

		// Signs of the four corners relative to the line, in coordinates relative to (x1, y1). If
		// all corners fall on one side, the line misses the box. A corner exactly on the line
		// counts as a hit.
		int c1 = dx * -box[1] + dy * box[0];
		int c2 = dx * -box[3] + dy * box[0];
		int c3 = dx * -box[1] + dy * box[2];
		int c4 = dx * -box[3] + dy * box[2];

		if ((c1 < 0 && c2 < 0 && c3 < 0 && c4 < 0) || (c1 > 0 && c2 > 0 && c3 > 0 && c4 > 0))
		{
			return false;
		}
		return true;
	}

	private static void pushOutOfBlockers()
	{
		for (Unit u = Unit.head; u != null; u = u.next)
		{
			// Blockers are kind 4 with stats[0] == 8 whose bounds overlap the view rectangle
			// anchored at the player's position.
			if (u.kind == 4 && u.stats[0] == 8 && u.bounds[0] < camera.posX + GameScreen.toFixed(GameScreen.screenWidth()) && u.bounds[2] > camera.posX && u.bounds[1] < camera.posY + GameScreen.toFixed(GameScreen.screenHeight()) && u.bounds[3] > camera.posY)
			{
				// A wide blocker pushes vertically and a tall one horizontally. The side is chosen
				// by comparing the blocker's near edge with the view centre.
				if (u.bounds[2] - u.bounds[0] > u.bounds[3] - u.bounds[1])
				{
					if (u.bounds[1] < camera.posY + GameScreen.toFixed(GameScreen.screenHeight() >> 1))
					{
						camera.posY = u.bounds[3];
					}
					else
					{
						camera.posY = u.bounds[1] - GameScreen.toFixed(GameScreen.screenHeight());
					}
				}
				else
				{
					if (u.bounds[0] < camera.posX + GameScreen.toFixed(GameScreen.screenWidth() >> 1))
					{
						camera.posX = u.bounds[2];
					}
					else
					{
						camera.posX = u.bounds[0] - GameScreen.toFixed(GameScreen.screenWidth());
					}
				}
			}
		}
	}

	private static void unloadLevel()
	{
		inLevel = true;
		awaitingChoice = false;
		bubbleIndex = 0;
		bubbleNeedsRefresh = false;
		bonusTimer = 0;
		runCommand(132, 0, 0, -1, -1);
		debugText = "UNLOAD ENTITIES --";
		// Exceptions while tearing down units are ignored so the level file still loads.
		try
		{
			Unit.activeActor = null;
			Unit.resetLevelState();
		}
		catch (Exception e)
		{
		}
		hero = null;
		GameScreen.openPack(levelFiles[levelIndex]);
		applySaveBytes(GameScreen.readEntry(4));
		GameScreen.closePack();
		Unit.updateAll();
		if (bossLevel)
			restoreCheckpoint();
		playSound(0, levelMusicIds[levelIndex], true);
		System.gc();
	}

	private static void initSaveData() throws Exception
	{
		flags = new byte[69];
		// Vibration (flags[3]) starts on. The sound flag flags[1] is left at 0.
		flags[8 + 1] = 1;
		flags[2 + 1] = 1;
		flags[3 + 1] = 1;
		flags[7 + 1] = 0;
		flags[-1 + 1] = (byte) languageIds[0];
		difficulty = 0;
		coins = 0;
		shownCoins = 0;
		meterValue = 0;
		savedMeterValue = 0;
	}

	private static void writeSaveData()
	{
		try
		{
			flags[1 + 1] = Platform.option;
			// With fastForward set, only the option byte is refreshed; progress fields keep
			// whatever is already in flags.
			if (!fastForward)
			{
				int packed = packEntityState();
				// Save slots sit one byte above their logical index (flags[40 + 1] for slot 40).
				// Ints are stored big-endian over four bytes.
				flags[40 + 1] = (byte) (packed >>> 24);
				flags[41 + 1] = (byte) (packed >>> 16);
				flags[42 + 1] = (byte) (packed >>> 8);
				flags[43 + 1] = (byte) (packed & 255);
				flags[44 + 1] = (byte) (savedMeterValue >>> 24);
				flags[45 + 1] = (byte) (savedMeterValue >>> 16);
				flags[46 + 1] = (byte) (savedMeterValue >>> 8);
				flags[47 + 1] = (byte) (savedMeterValue & 255);
				flags[23 + 1] = (byte) (coins >>> 24);
				flags[24 + 1] = (byte) (coins >>> 16);
				flags[25 + 1] = (byte) (coins >>> 8);
				flags[26 + 1] = (byte) (coins & 255);
				shownCoins = coins;
				flags[7 + 1] = (byte) difficulty;
				flags[59 + 1] = (byte) (saveChecksum >>> 24);
				flags[60 + 1] = (byte) (saveChecksum >>> 16);
				flags[61 + 1] = (byte) (saveChecksum >>> 8);
				flags[62 + 1] = (byte) (saveChecksum & 255);
			}
			// Any failure while writing is swallowed, so a failed save leaves the stored record
			// unchanged without notice.
			GameScreen.writeRecord("FarCry2_v021", flags);
		}
		catch (Exception e)
		{
		}
	}

	private static void loadSaveData() throws Exception
	{
		flags = GameScreen.readRecord("FarCry2_v021");
		// No record yet: write defaults at once. fastForward stays set afterwards, so later
		// writeSaveData calls skip the progress fields until it is cleared.
		if (flags == null)
		{
			initSaveData();
			fastForward = true;
			writeSaveData();
		}
		else
		{
			Platform.setOption(flags[1 + 1]);
			if (!fastForward)
			{
				coins = shownCoins = (((flags[23 + 1] & 255) << 24) | ((flags[24 + 1] & 255) << 16) | ((flags[25 + 1] & 255) << 8) | (flags[26 + 1] & 255));
				int packed = (((flags[40 + 1] & 255) << 24) | ((flags[41 + 1] & 255) << 16) | ((flags[42 + 1] & 255) << 8) | (flags[43 + 1] & 255));
				unpackEntityState(packed);
				savedMeterValue = meterValue = (((flags[44 + 1] & 255) << 24) | ((flags[45 + 1] & 255) << 16) | ((flags[46 + 1] & 255) << 8) | (flags[47 + 1] & 255));
				difficulty = flags[7 + 1];
				saveChecksum = (((flags[59 + 1] & 255) << 24) | ((flags[60 + 1] & 255) << 16) | ((flags[61 + 1] & 255) << 8) | (flags[62 + 1] & 255));
			}
		}
		// flags[0] must equal one of languageIds; otherwise it falls back to the first entry.
		boolean found = false;
		for (int idx = 0; idx < languageIds.length; ++idx)
		{
			if (languageIds[idx] == flags[-1 + 1])
			{
				found = true;
				break;
			}
		}
		if (!found)
		{
			flags[-1 + 1] = (byte) languageIds[0];
		}
	}

	private static void setSaveByte(int index, int value)
	{
		// Index 1 holds the sound flag and is never changed here. Other bytes are patched straight
		// into the stored record, not into flags.
		if (index == 1)
		{
			return;
		}
		byte[] bytes = GameScreen.readRecord("FarCry2_v021");
		bytes[index] = (byte) value;
		GameScreen.writeRecord("FarCry2_v021", bytes);
	}

	private static void restoreEntityState() throws Exception
	{
		if (hero == null)
		{
			return;
		}
		int packed = (((flags[40 + 1] & 255) << 24) | ((flags[41 + 1] & 255) << 16) | ((flags[42 + 1] & 255) << 8) | (flags[43 + 1] & 255));
		unpackEntityState(packed);
		hero.weapon[2] = Unit.ammoCounts[hero.weapon[0]];
		if (hero.weapon[2] <= 0)
		{
			hero.nextWeapon();
		}
		hero.grenades[1] = Unit.ammoCounts[2];
		if (hero.grenades[1] > 0)
		{
			hero.grenades[4] = 0;
			hero.grenades[3] = 0;
		}
	}

	private static void resetProgress()
	{
		try
		{
			// Keeps the first 7 bytes (settings) and resets everything else. The defaults are
			// written with fastForward set, then read back with it cleared, so coins and the
			// packed counts reload as zero.
			byte[] saved = new byte[7];
			for (int idx = 0; idx < 7; ++idx)
			{
				saved[idx] = flags[idx];
			}
			initSaveData();
			for (int idx = 0; idx < 7; ++idx)
			{
				flags[idx] = saved[idx];
			}
			fastForward = true;
			writeSaveData();
			fastForward = false;
			loadSaveData();
		}
		catch (Exception e)
		{
		}
	}

	private static int packEntityState()
	{
		if (Unit.ammoCounts != null && hero != null && hero.weapon != null)
		{
			Unit.ammoCounts[hero.weapon[0]] = hero.weapon[2];
			// Packed layout from bit 0: ammoCounts[11], [8] and [2] in 4 bits each, [10]/4 in 9
			// bits from bit 12, and [5] from bit 21. Each 4-bit count must stay within 0..15 and
			// [10]/4 below 512, or it spills into the next field. Example: [5]=1, [10]=8, [2]=3,
			// [8]=0, [11]=2 packs to 2106114.
			return ((((Unit.ammoCounts[5] << 9 | Unit.ammoCounts[10] / 4) << 4 | Unit.ammoCounts[2]) << 4 | Unit.ammoCounts[8]) << 4) | Unit.ammoCounts[11];
		}
		else
		{
			// -1 means nothing to pack; unpackEntityState skips -1.
			return -1;
		}
	}

	private static void unpackEntityState(int packed)
	{
		if (hero == null || packed == -1)
		{
			return;
		}
		Unit.ammoCounts[11] = 15 & packed;
		Unit.ammoCounts[8] = 15 & packed >> 4;
		Unit.ammoCounts[2] = 15 & packed >> 8;
		Unit.ammoCounts[5] = packed >> 21;
		// Bits 12 and up hold ([5] << 9) + [10]/4, so subtracting [5] << 9 leaves [10]/4. The
		// remainder of [10]/4 is lost: 8 round-trips, 9 comes back as 8.
		Unit.ammoCounts[10] = ((packed >> 12) - (Unit.ammoCounts[5] << 9)) * 4;
	}

	private static void drawLocalizedText(int index, int slot, String text, int x, int y, int anchor)
	{
		if (autoScroll)
		{
			GameScreen.setColor(textIds[slot]);
			GameScreen.drawString(text, x, y, anchor);
			return;
		}
		sprites[index].setPalette(slot);
		sprites[index].drawText(GameScreen.screenGraphics, text, x, y, anchor);
	}

	private static void drawMessageText(int index, int slot, int x, int y, int anchor)
	{
		sprites[index].setPalette(slot);
		sprites[index].drawWrapped(GameScreen.screenGraphics, creditsText, pageLines, x, y, scrollPos, linesPerPage, anchor);
	}

	private static void clearScreen(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
	}

	private static void fadeOut(Graphics graphics)
	{
		// Mode 6 ramps alpha up from 0 and mode 5 ramps it down from 255. fadeLength must be
		// non-zero. Example: fadeLength 10, fadeLeft 4 gives alpha 153 in mode 6 and 102 in mode
		// 5.
		int alpha = 255 * (transition == 6 ? fadeLength - fadeLeft : fadeLeft) / fadeLength;
		--fadeLeft;
		int argb = alpha << 24;
		if (fadeBuffer == null)
		{
			fadeBuffer = new int[GameScreen.screenWidth() * 8];
		}
		for (int idx = 0; idx < GameScreen.screenWidth() * 8; ++idx)
		{
			fadeBuffer[idx] = argb;
		}
		// Fills the screen in 8-row strips so the buffer only needs width*8 ints.
		for (int y = 0; y < GameScreen.screenHeight(); y += 8)
		{
			graphics.drawRGB(fadeBuffer, 0, GameScreen.screenWidth(), 0, y, GameScreen.screenWidth(), 8, true);
		}
		if (fadeLeft == 0)
		{
			transition = -1;
		}
	}

	private static void drawTransition(Graphics graphics)
	{
		switch (transition)
		{
		// Case 0 lasts a single frame. Case 1 keeps the screen black until transition changes.
		// A transition this does not draw (script 132 sets 3, 4, 9-24) also ends at once.
		default:
		case 0:
			transition = -1;
			return;
		case 1:
			clearScreen(graphics);
			return;
		case 5:
		case 6:
			fadeOut(graphics);
		}
	}

	private static void drawProgressBar(int value, int max)
	{
		GameScreen.setColor(0);
		GameScreen.fillRect(300, 15, 40, 8);
		GameScreen.setColor(65280);
		// max must be non-zero. Example: 3 of 4 fills 30 of 40 pixels.
		GameScreen.fillRect(300, 15, 40 * value / max, 8);
		GameScreen.setColor(16777215);
		GameScreen.drawRect(300, 15, 40, 8);
	}

	private static void createLightImages()
	{
		int[] dark = new int[625];
		int[] light = new int[6400];
		int[] clear = new int[625];
		int p = 0;
		int y;
		int x;
		for (y = 0; y < 25; ++y)
		{
			for (x = 0; x < 25; ++x)
			{
				// 0x11000000 is a faint black and 0x99000000 a denser black.
				clear[p] = 285212672;
				dark[p++] = -1728053248;
			}
		}
		p = 0;
		for (y = 0; y < 80; ++y)
		{
			int dy = y - 40;
			for (x = 0; x < 80; ++x)
			{
				int dx = x - 40;
				// Inside radius 40 the pixels are fully transparent. Row 40 and column 40 stay
				// dark.
				if (dy * dy + dx * dx < 1600 && (y <= 39 || y >= 41) && (x <= 39 || x >= 41))
				{
					light[p] = 16777215;
				}
				else
				{
					light[p] = -1728053248;
				}
				p++;
			}
		}
		gradientBottom = Image.createRGBImage(clear, 25, 25, true);
		dotImage = Image.createRGBImage(dark, 25, 25, true);
		gradientTop = Image.createRGBImage(light, 80, 80, true);
	}

	private static void drawLantern(int cx, int cy)
	{
		if (screenDirty)
		{
			screenDirty = false;
			GameScreen.setColor(16777215);
			GameScreen.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
		}
		// Anchor 3 centres the light circle on (cx, cy). Dark tiles then cover above and below it.
		GameScreen.drawImage(gradientTop, cx, cy, 3);
		if (Unit.scopeJustFired)
		{
			if (hero.weapon[0] == Unit.ROCKET)
			{
				sprites[9].drawFrame(GameScreen.screenGraphics, 232, cx, cy, 0);
			}
			else
			{
				sprites[9].drawFrame(GameScreen.screenGraphics, 202, cx, cy, 0);
			}
		}
		else if ((System.currentTimeMillis() & 512L) != 0L) // blinks with the clock
		{
			sprites[9].drawFrame(GameScreen.screenGraphics, 203, cx, cy, 0);
		}
		// The area outside the light circle is covered with dark tiles
		for (int x = 0; x < GameScreen.screenWidth(); x += 25)
		{
			for (int y = cy - 40; y > 0; y -= 25)
			{
				GameScreen.drawImage(dotImage, x, y, 36);
			}
		}
		for (int x = 0; x < GameScreen.screenWidth(); x += 25)
		{
			for (int y = cy + 40; y < GameScreen.screenHeight(); y += 25)
			{
				GameScreen.drawImage(dotImage, x, y, 20);
			}
		}
		// Clipping to the circle's 80-row band stops the side tiles overdrawing the tiles above
		// and below.
		GameScreen.screenGraphics.setClip(0, cy - 40, GameScreen.screenWidth(), 80);
		for (int x = cx - 40; x > 0; x -= 25)
		{
			for (int y = cy - 40; y < cy + 40; y += 25)
			{
				GameScreen.drawImage(dotImage, x, y, 24);
			}
		}
		for (int x = cx + 40; x < GameScreen.screenWidth(); x += 25)
		{
			for (int y = cy - 40; y < cy + 40; y += 25)
			{
				GameScreen.drawImage(dotImage, x, y, 20);
			}
		}
		GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
	}

	public static void shakeView(int amount, int frames)
	{
		shakeFrames = frames;
		shakeAmount = amount;
		shakeDirection = GameScreen.random(0, 4);
		if (shakeAmount > 1 && !Unit.inVehicle && !menuOpen)
		{
			FadeTransition.trigger();
		}
	}

	/** Updates every unit's draw position (world position less the camera offset). */
	private static void updateEntityDrawPositions()
	{
		Unit cur = Unit.activeActor;
		int camX = Sprite.getLayerX(1);
		int camY = Sprite.getLayerY(1);
		while (cur != null)
		{
			cur.bounds[0] = cur.extras[0] - camX;
			cur.bounds[1] = cur.extras[1] - camY;
			cur.bounds[2] = cur.extras[2] - camX;
			cur.bounds[3] = cur.extras[3] - camY;
			cur = cur.next;
		}
	}

	private static void setSoundOn(boolean on)
	{
		flags[1] = (byte) (on ? 1 : 0);
	}

	private static boolean isSoundOn()
	{
		return flags[1] == 1;
	}

	static void playSound(int channel, int soundId, boolean loop)
	{
		// Sound id 0 never loops.
		System.out.println("in src startSound :" + soundId + "   loop is :" + loop);
		if (soundId == 0)
		{
			loop = false;
		}
		playSoundInternal(channel, soundId, loop);
	}

	static void playSoundInternal(int channel, int soundId, boolean loop)
	{
		try
		{
			if (isSoundOn())
			{
				int volumeMode = 1;
				// Every sound plays on platform channel 0. channel only picks the volume mode, and
				// only channel 0 remembers a looping id for resuming.
				if (channel == 0)
				{
					volumeMode = 0;
				}
				if (soundId == 0)
				{
					volumeMode = 1;
				}
				Platform.startSound(0, soundId, volumeMode, 100, 0);
				if (channel == 0)
				{
					loopingSoundId = loop ? soundId : -1;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void stopChannel(int channel) throws Exception
	{
		if (isSoundOn() && channel == 0)
		{
			Platform.stopSound(channel);
			// Unlike releaseChannel, this also forgets the looping id, so the music is not
			// restarted after a resume.
			loopingSoundId = -1;
		}
	}

	private static void releaseChannel(int channel) throws Exception
	{
		if (isSoundOn() && channel == 0)
		{
			Platform.stopSound(channel);
		}
	}

	private static void playConfirmSound()
	{
		if (gameMode == 12)
		{
			playSound(1, 7, false);
		}
	}

	private static void updateMusicTimer()
	{
		if (GameScreen.resumed && loopingSoundId >= 0 && !bossDefeated)
		{
			// After a resume, waits 1250 units of frameDelta before restarting the remembered loop.
			// With a frameDelta of 50 that is 25 frames.
			musicRestartDelay = 1250;
		}
		if (musicRestartDelay > 0)
		{
			musicRestartDelay -= GameScreen.frameDelta;
			if (musicRestartDelay <= 0)
			{
				musicRestartDelay = -1;
				playSound(0, loopingSoundId, true);
			}
		}
		Platform.updateSound();
	}

	private static void setVibrationOn(boolean on)
	{
		flags[3] = (byte) (on ? 1 : 0);
	}

	private static boolean isVibrationOn()
	{
		return flags[3] == 1;
	}

	/** Vibrates if vibration is on in the settings. */
	public static void vibrate(int duration)
	{
		if (isVibrationOn())
		{
			GameScreen.startVibration(duration);
		}
	}

    /**
    * Loads a packed table of cinematics and drives their tracks. All state is static, so only one
    * table is held at a time, and loading replaces the previous one.
    */

    private static void loadCinematics(byte[] data) {
        trackTotal = 0;
        short offset = 1;
        // Header layout: one count byte, then three bytes per cinematic (a little-endian id and a
        // track count). With 2 cinematics the headers fill bytes 1 to 6 and track data starts at
        // offset 7.
        cinematicCount = data[0] & 0xff;
        cinematicIds = new short[cinematicCount];
        cinematicTrackCounts = new byte[cinematicCount];
        for (int cinematic = 0; cinematic < cinematicCount; cinematic++) {
            cinematicIds[cinematic] = (short) ((data[offset + 1] & 0xff) << 8 | data[offset] & 0xff);
            short next = (short) (offset + 2);
            offset = (short) (next + 1);
            cinematicTrackCounts[cinematic] = data[next];
            trackTotal += cinematicTrackCounts[cinematic];
        }
        // These arrays can only be sized once the headers have given trackTotal. Every per-track
        // array is indexed by the global track number, counted across all cinematics in file
        // order.
        trackOffsets = new short[trackTotal + 1];
        trackActive = new boolean[trackTotal];
        trackTick = new int[trackTotal];
        trackTypes = new byte[trackTotal];
        trackFlags = new byte[trackTotal];
        trackRepeat = new int[trackTotal];
        trackPos = new int[trackTotal];
        trackEnd = new int[trackTotal];
        trackStepX = new int[trackTotal];
        trackStepY = new int[trackTotal];
        trackActors = new Unit[trackTotal];
        trackObjects = new Unit[trackTotal];
        GameEngine.cinematicData = data;
        int track = 0;
        for (int cinematic = 0; cinematic < cinematicCount; cinematic++) {
            for (int t = 0; t < cinematicTrackCounts[cinematic]; t++) {
                // Offsets are held in shorts, so track data must lie below position 32768 for them
                // to stay positive.
                trackOffsets[track] = offset;
                byte type = data[offset];
                trackTypes[track] = type;
                trackFlags[track] = data[offset + 1];
                short next = (short) (offset + 2);
                // Track types 2 and 3 carry a two-byte actor id after the type and flags bytes.
                // startTrack reads it from the same position.
                if (type == 2 || type == 3) {
                    next += 2;
                }
                short frameCount = (short) ((data[next + 1] & 0xff) << 8 | data[next] & 0xff);
                offset = (short) (next + 2);
                for (int frame = 0; frame < frameCount; frame++) {
                    // Each frame begins with two bytes that this pass skips, followed by a
                    // one-byte command count.
                    short countPos = (short) (offset + 2);
                    offset = (short) (countPos + 1);
                    byte commandCount = data[countPos];
                    for (int c = 0; c < commandCount; c++) {
                        // Opcodes not listed below carry no operand bytes. Any opcode whose
                        // operand length is left out of this switch throws every later offset out
                        // of line, so each command needs its size listed here.
                        // skip the operand bytes of each command
                        switch (data[offset++]) {
                            case 11:
                                offset += 4;
                                break;
                            case 12:
                                offset += 4;
                                break;
                            case 13:
                                offset += 5;
                                break;
                            case 21:
                                offset += 4;
                                break;
                            case 22:
                                offset++;
                                break;
                            case 23:
                                offset += 4;
                                break;
                            case 24:
                                offset += 4;
                                break;
                            case 31:
                                offset += 4;
                                break;
                            case 32:
                                offset += 2;
                                break;
                            case 34:
                                offset += 4;
                                break;
                            case 35:
                                offset += 6;
                                break;
                            case 36:
                                offset += 8;
                                break;
                            case 37:
                                offset += 2;
                                break;
                            case 38:
                                offset += 4;
                                break;
                            case 39:
                                offset += 6;
                                break;
                            case 41:
                                offset += 4;
                                break;
                            case 42:
                                offset++;
                                break;
                            case 43:
                                offset += 4;
                                break;
                            case 44:
                                offset += 4;
                                break;
                            case 50:
                                offset += 4;
                                break;
                            case 51:
                                offset += 4;
                                break;
                            case 52:
                                offset += 4;
                                break;
                            case 53:
                                offset += 2;
                                break;
                            case 54:
                                offset += 2;
                                break;
                            case 55:
                                offset += 10;
                                break;
                            case 56:
                                offset += 4;
                                break;
                            case 57:
                                offset += 8;
                                break;
                            case 58:
                                offset += 4;
                                break;
                            case 59:
                                offset += 8;
                                break;
                            case 60:
                                offset += 6;
                                break;
                            case 61:
                                offset += 6;
                                break;
                            case 62:
                                offset += 2;
                                break;
                            case 63:
                                offset += 8;
                                break;
                            case 64:
                                offset += 4;
                                break;
                            case 65:
                                offset += 2;
                                break;
                            case 66:
                                offset += 6;
                                break;
                            case 67:
                                offset += 4;
                                break;
                            case 68:
                                offset += 4;
                                break;
                            case 69:
                                offset += 2;
                                break;
                            case 70:
                                offset += 2;
                                break;
                            case 71:
                                offset += 6;
                                break;
                            case 72:
                                offset += 4;
                                break;
                            case 73:
                                offset += 4;
                                break;
                            case 74:
                                offset += 4;
                                break;
                            case 75:
                                offset += 4;
                                break;
                            case 76:
                                offset += 4;
                                break;
                            case 77:
                                offset += 4;
                                break;
                            case 78:
                                offset += 6;
                                break;
                            case 79:
                                offset += 4;
                                break;
                            case 80:
                                offset += 4;
                                break;
                            case 81:
                                offset += 2;
                                break;
                            case 82:
                                offset += 6;
                                break;
                            case 83:
                                offset += 6;
                                break;
                            case 84:
                                offset += 6;
                                break;
                            case 85:
                                offset += 2;
                                break;
                            default:
                                break;
                        }
                    }
                }
                track++;
            }
        }
        // The extra last entry marks where the final track ends, so startTrack can use
        // trackOffsets[track + 1] as the end of every track, including the last.
        trackOffsets[trackTotal] = offset;
    }

    private static void startTrack(int track, boolean waiting) {
        // Stopping first sends event 23 to any actor still bound from an earlier run before the
        // slot is reused.
        stopTrack(track);
        trackActive[track] = true;
        trackTick[track] = -1;
        trackRepeat[track] = -1;
        trackEnd[track] = trackOffsets[track + 1];
        trackStepX[track] = 0;
        trackStepY[track] = 0;
        // Skip the type and flags bytes. pos then sits on the actor id for types 2 and 3, or on
        // the frame count otherwise.
        int pos = trackOffsets[track] + 2;
        switch (trackTypes[track]) {
            case 2:
                {
                    short actorId = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                    pos += 2;
                    Unit actor;
                    if ((actor = Unit.findById(actorId)) != null) {
                        trackActors[track] = actor;
                        // The found actor stays bound to the track whatever its type. Only the
                        // listed types receive event 22.
                        if (actor.kind != 0 && actor.kind != 3 && actor.kind != 1 && actor.kind != 2 && actor.kind != 6 && actor.kind != 14
                                && actor.kind != 11 && actor.kind != 5 && actor.kind != 7) {
                            break;
                        }
                        actor.handleCommand(22, -1);
                    }
                    break;
                }
            case 3:
                {
                    short actorId = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                    pos += 2;
                    // Type 3 binds no actor here. The track index and actor id are passed to Actor
                    // as a queued command instead.
                    Unit.queueCommand(new int[]{2, track, 0, 0, 0, actorId});
                    break;
                }
            default:
                break;
        }
        // Skip the frame count so the cursor starts at the first frame.
        pos += 2;
        trackPos[track] = pos;
        // Bit value 2 in the track flags marks the track as waiting. releaseCinematic clears it
        // again.
        if (waiting) {
            trackFlags[track] |= 2;
            return;
        }
        trackFlags[track] &= ~2;
    }

    /**
     * The bound actor receives event 23 before both actor references are dropped.
     */
    private static void stopTrack(int track) {
        trackActive[track] = false;
        Unit actor;
        if ((actor = trackActors[track]) != null) {
            actor.handleCommand(23, -1);
        }
        trackActors[track] = null;
        trackObjects[track] = null;
    }

    private static void clearTrackWaiting(int track) {
        trackFlags[track] &= ~2;
    }

    private static void stopAllTracks() {
        // endCinematic runs only while a cinematic is in progress (state 2). It moves the game to
        // state 3 before every track is stopped.
        if (state == 2) {
            endCinematic();
        }
        for (int track = 0; track < trackTotal; track++) {
            stopTrack(track);
        }
    }

    private static boolean stopCinematicById(int id, int mode) {
        for (int cinematic = 0; cinematic < cinematicCount; cinematic++) {
            if (cinematicIds[cinematic] == id) {
                setCinematicTracks(cinematic, mode);
                // This flag is cleared whatever mode was passed.
                cinematicPlaying = false;
                return true;
            }
        }
        return false;
    }

    private static boolean releaseCinematicById(int id) {
        for (int cinematic = 0; cinematic < cinematicCount; cinematic++) {
            if (cinematicIds[cinematic] == id) {
                releaseCinematic(cinematic);
                return true;
            }
        }
        return false;
    }

    private static void setCinematicTracks(int cinematic, int mode) {
        // The foreground group (updateGroup) stays the one startCinematic set.
        int keepStart = currentTrackStart, keepCount = currentTrackCount;
        // played cinematics are stored as (level << 8) + index + 1
        int key = (levelIndex << 8) + cinematic + 1;
        cinematicSeen = false;
        // The scan ends at the first zero slot, since zero means empty. The +1 in the key keeps
        // cinematic 0 of level 0 from being stored as zero. For example, level 3, cinematic 4
        // gives key 773.
        for (int slot = 0; slot < 128 && playedCinematics[slot] != 0 && !cinematicSeen; slot++) {
            if (key == playedCinematics[slot]) {
                cinematicSeen = true;
            }
        }
        if (!cinematicSeen) {
            int slot;
            for (slot = 0; slot < 128 && playedCinematics[slot] != 0; slot++) {}
            // Once all 128 slots are filled, further cinematics are no longer recorded.
            if (slot < 128) {
                playedCinematics[slot] = (short) key;
            }
        }
        // A cinematic's first global track is the sum of the track counts before it. With counts
        // {3, 2, 4}, cinematic 2 starts at track 5.
        int start = 0;
        for (int c = 0; c < cinematic; c++) {
            start += cinematicTrackCounts[c];
        }
        currentTrackStart = start;
        currentTrackCount = cinematicTrackCounts[cinematic];
        for (int t = 0; t < currentTrackCount; t++) {
            // Mode 0 stops the tracks and unbinds their actors. Mode 1 pauses them while keeping
            // actors and cursors. Mode 2 resumes them from their current cursor. Any other mode
            // only records the cinematic as played.
            switch (mode) {
                case 0:
                    stopTrack(currentTrackStart + t);
                    // Ended, so a foreground group that holds it does not run it on.
                    trackPos[currentTrackStart + t] = -1;
                    break;
                case 1:
                    trackActive[currentTrackStart + t] = false;
                    break;
                case 2:
                    trackActive[currentTrackStart + t] = true;
                    break;
                default:
                    break;
            }
        }
        currentTrackStart = keepStart;
        currentTrackCount = keepCount;
    }

    /**
     * Only the waiting bit is cleared. Tracks stay active and keep their cursors.
     */
    private static void releaseCinematic(int cinematic) {
        int start = 0;
        for (int c = 0; c < cinematic; c++) {
            start += cinematicTrackCounts[c];
        }
        for (int t = 0; t < cinematicTrackCounts[cinematic]; t++) {
            clearTrackWaiting(start + t);
        }
    }

    private static boolean startCinematicById(int id) {
        for (int cinematic = 0; cinematic < cinematicCount; cinematic++) {
            if (cinematicIds[cinematic] == id) {
                // If the player is in state 21 or 22, its current action is cancelled before any
                // track starts.
                if (hero.stats[22] == 1 || hero.stats[21] == 1) {
                    hero.cancelAction();
                }
                startCinematic(cinematic);
                return true;
            }
        }
        return false;
    }

    private static void startCinematic(int cinematic) {
        // State 2 marks a cinematic in progress. stopAllTracks checks it to decide whether
        // endCinematic must run.
        setState(2);
        // Cleared so the played-list check below reflects only this cinematic.
        cinematicSeen = false;
        // played cinematics are stored as (level << 8) + index + 1
        int key = (levelIndex << 8) + cinematic + 1;
        for (int slot = 0; slot < 128 && playedCinematics[slot] != 0 && !cinematicSeen; slot++) {
            if (key == playedCinematics[slot]) {
                cinematicSeen = true;
            }
        }
        if (!cinematicSeen) {
            int slot;
            for (slot = 0; slot < 128 && playedCinematics[slot] != 0; slot++) {}
            if (slot < 128) {
                playedCinematics[slot] = (short) key;
            }
        }
        cinematicFocusActor = null;
        pendingTarget = null;
        if (hero != null) {
            hero.stopMovement();
        }
        cinematicPlaying = true;
        Unit.primaryFlag = false;
        Unit.secondaryFlag = false;
        int start = 0;
        for (int c = 0; c < cinematic; c++) {
            start += cinematicTrackCounts[c];
        }
        currentTrackStart = start;
        currentTrackCount = cinematicTrackCounts[cinematic];
        for (int t = 0; t < currentTrackCount; t++) {
            startTrack(currentTrackStart + t, false);
        }
    }

    private static void restartCinematicById(int id, boolean waiting) {
        for (int cinematic = 0; cinematic < cinematicCount; cinematic++) {
            if (cinematicIds[cinematic] == id) {
                restartCinematic(cinematic, waiting);
                return;
            }
        }
    }

    /**
     * Restarts every track of the cinematic without touching game state, focus actors or the
     * played list. When waiting is true, each track gets the waiting bit.
     */
    private static void restartCinematic(int cinematic, boolean waiting) {
        int start = 0;
        for (int c = 0; c < cinematic; c++) {
            start += cinematicTrackCounts[c];
        }
        for (int t = 0; t < cinematicTrackCounts[cinematic]; t++) {
            startTrack(start + t, waiting);
        }
    }

    /**
     * Only the tracks recorded by the last startCinematic call are stopped.
     * The state then becomes 3.
     */
    private static void endCinematic() {
        cinematicPlaying = false;
        for (int t = 0; t < currentTrackCount; t++) {
            stopTrack(currentTrackStart + t);
        }
        // No foreground group now: a later background start of these tracks runs them.
        currentTrackCount = 0;
        setState(3);
    }




   // Advances the script of one entry by a tick; returns true once the script has ended.
   // Values in the script data are little-endian.
   private static boolean updateTrack(int index) {
      // An ended entry returns true without advancing its tick counter, so calling it again is
      // harmless.
      if(trackPos[index] == -1) {
         return true;
      } else {
         ++trackTick[index];
         // For example, bytes 0x2C then 0x01 give 0x012C = 300. Casting to short makes values from
         // 0x8000 upward negative.
         short triggerTick = (short)((cinematicData[trackPos[index] + 1] & 255) << 8 | cinematicData[trackPos[index]] & 255);
         int value;
         short arg1;
         // Ticks rise by exactly one per call, so a keyframe fires only on an exact match. A
         // trigger tick at or below the current tick never fires and the script stays stalled, so
         // trigger ticks must increase from record to record.
         if(trackTick[index] == triggerTick) {
            int pos = trackPos[index] + 2;
            int commandCount = cinematicData[pos++] & 255;

            for(int n = 0; n < commandCount; ++n) {
               // Every case must consume exactly its operand bytes, or later bytes would be read
               // as opcodes. An opcode with no case here consumes none.
               switch(value = cinematicData[pos++] & 255) {
               case 11:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  short targetY = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  Sprite.setLayerOrigin(1, arg1, targetY);
                  // The player position is read back from sprite target 1 so the two stay equal.
                  // Clearing pendingTarget lets the look-ahead below compute a new step.
                  camera.posX = toFixed(Sprite.getLayerX(1));
                  camera.posY = toFixed(Sprite.getLayerY(1));
                  pendingTarget = null;
                  break;
               case 12:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  short arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  // These coordinates are relative to the screen centre. For example, with
                  // screenWidth 240, an X of 300 targets 180.
                  Sprite.setLayerOrigin(1, arg1 - viewWidth / 2, arg2 - viewHeight / 2);
                  camera.posX = toFixed(Sprite.getLayerX(1));
                  camera.posY = toFixed(Sprite.getLayerY(1));
                  pendingTarget = null;
                  break;
               // No action, but its five operand bytes are still skipped to keep pos aligned.
               case 13:
                  ++pos;
                  pos += 2;
                  pos += 2;
                  break;
               case 21:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  trackActors[index].posX = toFixed(arg1);
                  trackActors[index].posY = toFixed(arg2);
                  break;
               case 22:
                  byte frame = cinematicData[pos++];
                  trackActors[index].sprite.setAnimation(frame & 255, -1);
                  break;
               case 23:
                  // This is a 32-bit little-endian operand. Bit 23 (0x800000) sets hiddenOnMinimap as well
                  // as being stored, and the whole value replaces flags rather than being merged.
                  value = (cinematicData[pos + 3] & 255) << 24 | (cinematicData[pos + 2] & 255) << 16 | (cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255;
                  pos += 4;
                  if((value & 8388608) != 0) {
                     trackActors[index].hiddenOnMinimap = true;
                  }

                  trackActors[index].flags = value;
                  break;
               case 24:
                  // The mask bits are cleared from flags; bit 23 also clears hiddenOnMinimap.
                  value = (cinematicData[pos + 3] & 255) << 24 | (cinematicData[pos + 2] & 255) << 16 | (cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255;
                  pos += 4;
                  if((value & 8388608) != 0) {
                     trackActors[index].hiddenOnMinimap = false;
                  }

                  trackActors[index].flags &= ~value;
                  break;
               // No action, but the operands are still skipped to keep pos aligned.
               case 31:
                  pos += 2;
                  pos += 2;
                  break;
               case 32:
                  pos += 2;
                  break;
               case 34:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  updateSlot(arg1, arg2, -1, -1);
                  break;
               case 35:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  short arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  updateSlot(arg1, arg2, arg3, -1);
                  break;
               case 36:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  short arg4 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  updateSlot(arg1, arg2, arg3, arg4);
                  break;
               case 37:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(arg1, -1, -1, -1, -1);
                  break;
               case 38:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(arg1, arg2, -1, -1, -1);
                  break;
               case 39:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(arg1, arg2, arg3, -1, -1);
                  break;
               case 41:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  trackObjects[index].posX = toFixed(arg1);
                  trackObjects[index].posY = toFixed(arg2);
                  break;
               case 42:
                  byte effectFrame = cinematicData[pos++];
                  trackObjects[index].sprite.setAnimation(effectFrame & 255, -1);
                  break;
               case 43:
                  // Unlike command 23, a value with bit 23 set only sets hiddenOnMinimap and leaves flags
                  // untouched; any other value is ORed into flags.
                  value = (cinematicData[pos + 3] & 255) << 24 | (cinematicData[pos + 2] & 255) << 16 | (cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255;
                  pos += 4;
                  if((value & 8388608) != 0) {
                     trackObjects[index].hiddenOnMinimap = true;
                  } else {
                     trackObjects[index].flags |= value;
                  }
                  break;
               case 44:
                  // Mirror of command 43: bit 23 only clears hiddenOnMinimap; any other value clears its
                  // bits from flags.
                  value = (cinematicData[pos + 3] & 255) << 24 | (cinematicData[pos + 2] & 255) << 16 | (cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255;
                  pos += 4;
                  if((value & 8388608) != 0) {
                     trackObjects[index].hiddenOnMinimap = false;
                  } else {
                     trackObjects[index].flags &= ~value;
                  }
                  break;
               case 50:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(100, arg1, arg2, -1, -1);
                  break;
               case 51:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(104, arg1, arg2, -1, -1);
                  break;
               case 52:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(105, arg1, arg2, -1, -1);
                  break;
               case 53:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(103, arg1, -1, -1, -1);
                  break;
               case 54:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(106, arg1, -1, -1, -1);
                  break;
               case 55:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg4 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  // The operand order differs from the call order: operands 1 and 2 go to 104,
                  // operands 4 and 5 to 105, and operand 3 to 106.
                  short arg5 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(104, arg1, arg2, -1, -1);
                  runCommand(105, arg4, arg5, -1, -1);
                  runCommand(106, arg3, -1, -1, -1);
                  break;
               case 56:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(107, arg1, arg2, -1, -1);
                  break;
               case 57:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg4 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  // The four operands are consumed whether or not condResult holds, so pos stays
                  // aligned.
                  if(condResult) {
                     runCommand(arg1, arg2, arg3, arg4, -1);
                  }
                  break;
               case 58:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(109, arg1, arg2, -1, -1);
                  break;
               case 59:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg4 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  // This runs only when condResult is false; the operands are consumed either way.
                  if(!condResult) {
                     runCommand(110, arg1, arg2, arg3, arg4);
                  }
                  break;
               case 60:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(111, arg1, arg2, arg3, -1);
                  break;
               case 61:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(112, arg1, arg2, arg3, -1);
                  break;
               case 62:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(113, arg1, -1, -1, -1);
                  break;
               case 63:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg4 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(arg1, arg2, arg3, arg4, -1);
                  break;
               case 64:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(116, arg1, arg2, -1, -1);
                  break;
               case 65:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(117, arg1, -1, -1, -1);
                  break;
               case 66:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(119, arg1, arg2, arg3, -1);
                  break;
               case 67:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(120, arg1, arg2, -1, -1);
                  break;
               case 68:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(122, arg1, arg2, -1, -1);
                  break;
               case 69:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(126, arg1, -1, -1, -1);
                  break;
               case 70:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(127, arg1, -1, -1, -1);
                  break;
               case 71:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(128, arg1, arg2, arg3, -1);
                  break;
               case 72:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(129, arg1, arg2, -1, -1);
                  break;
               case 73:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(130, arg1, arg2, -1, -1);
                  break;
               case 74:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(131, arg1, arg2, -1, -1);
                  break;
               case 75:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(132, arg1, arg2, -1, -1);
                  break;
               case 76:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(133, arg1, arg2, -1, -1);
                  break;
               case 77:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(134, arg1, arg2, -1, -1);
                  break;
               case 78:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(135, arg1, arg2, arg3, -1);
                  break;
               case 79:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(136, arg1, arg2, -1, -1);
                  break;
               case 80:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(138, arg1, arg2, -1, -1);
                  break;
               case 81:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(140, arg1, -1, -1, -1);
                  break;
               case 82:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(141, arg1, arg2, arg3, -1);
                  break;
               case 83:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(148, arg1, arg2, arg3, -1);
                  break;
               case 84:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(149, arg1, arg2, arg3, -1);
                  break;
               case 85:
                  arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                  pos += 2;
                  runCommand(151, arg1, -1, -1, -1);
               }
            }

            // Steps are zeroed first so an entry stops moving if the next keyframe does not start
            // with a matching move, or if the script has ended. trackRepeat keeps the start of the
            // record just run.
            trackStepX[index] = 0;
            trackStepY[index] = 0;
            trackRepeat[index] = trackPos[index];
            // A keyframe record is a 2-byte trigger tick, a 1-byte command count, then that many
            // commands (opcode byte plus operands). So pos now points at the next record, and the
            // entry's script ends once pos reaches trackEnd[index].
            if(pos >= trackEnd[index]) {
               trackPos[index] = -1;
            } else {
               // Next keyframe: compute the per-tick step towards its position
               trackPos[index] = pos;
               int tick = trackTick[index];
               arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
               int destX;
               int destY;
               int rawX;
               int rawY;
               int centeredX;
               int centeredY;
               switch(trackTypes[index]) {
               case 1:
                  // Steps for the camera or player are computed only when no pendingTarget is set;
                  // otherwise they stay zero from the reset above.
                  if(pendingTarget == null) {
                     // This reads ahead into the next record: pos and pos+1 hold its tick, pos+2
                     // its command count and pos+3 its first opcode, with that opcode's X and Y at
                     // pos+4 and pos+6. Only a move command placed first in a keyframe sets a
                     // per-tick step.
                     if(cinematicData[pos + 3] == 11) {
                        destX = (short)((cinematicData[pos + 4 + 1] & 255) << 8 | cinematicData[pos + 4] & 255);
                        destY = (short)((cinematicData[pos + 6 + 1] & 255) << 8 | cinematicData[pos + 6] & 255);
                        // arg1 - tick is the number of ticks left until the next keyframe. For
                        // example, a next trigger of 40 at current tick 25 gives 15. Every case
                        // below passes that count, converted by toWorld, as the second argument.
                        trackStepX[index] = fixedDiv(toFixed(destX - Sprite.getLayerX(1)), toFixed(arg1 - tick));
                        trackStepY[index] = fixedDiv(toFixed(destY - Sprite.getLayerY(1)), toFixed(arg1 - tick));
                     } else if(cinematicData[pos + 3] == 12) {
                        rawX = (short)((cinematicData[pos + 4 + 1] & 255) << 8 | cinematicData[pos + 4] & 255);
                        rawY = (short)((cinematicData[pos + 6 + 1] & 255) << 8 | cinematicData[pos + 6] & 255);
                        // This applies the same screen-centre offset as command 12, so the step
                        // aims at the same point that command will set.
                        centeredX = rawX - viewWidth / 2;
                        centeredY = rawY - viewHeight / 2;
                        trackStepX[index] = fixedDiv(toFixed(centeredX - Sprite.getLayerX(1)), toFixed(arg1 - tick));
                        trackStepY[index] = fixedDiv(toFixed(centeredY - Sprite.getLayerY(1)), toFixed(arg1 - tick));
                     }
                  }
                  break;
               case 2:
                  if(cinematicData[pos + 3] == 21) {
                     destX = (short)((cinematicData[pos + 4 + 1] & 255) << 8 | cinematicData[pos + 4] & 255);
                     destY = (short)((cinematicData[pos + 6 + 1] & 255) << 8 | cinematicData[pos + 6] & 255);
                     // The step is the remaining distance from the entity's current world position
                     // to the target, not from the previous keyframe.
                     trackStepX[index] = fixedDiv(toFixed(destX) - trackActors[index].posX, toFixed(arg1 - tick));
                     trackStepY[index] = fixedDiv(toFixed(destY) - trackActors[index].posY, toFixed(arg1 - tick));
                  }
                  break;
               case 3:
                  if(cinematicData[pos + 3] == 41) {
                     destX = (short)((cinematicData[pos + 4 + 1] & 255) << 8 | cinematicData[pos + 4] & 255);
                     destY = (short)((cinematicData[pos + 6 + 1] & 255) << 8 | cinematicData[pos + 6] & 255);
                     trackStepX[index] = fixedDiv(toFixed(destX) - trackObjects[index].posX, toFixed(arg1 - tick));
                     trackStepY[index] = fixedDiv(toFixed(destY) - trackObjects[index].posY, toFixed(arg1 - tick));
                  }
               }
            }

            // This is false even when the script ended just now. The caller sees true only on the
            // next call, through the check at the top.
            return false;
         } else {
            // Between keyframes: move by the step computed at the last keyframe
            if((trackFlags[index] & 1) != 0) {
               switch(trackTypes[index]) {
               case 1:
                  // The step is added in world units, converted to screen units for the target,
                  // then read back. This keeps player and target 1 matching on every tick.
                  camera.posX = toFixed(Sprite.getLayerX(1)) + trackStepX[index];
                  camera.posY = toFixed(Sprite.getLayerY(1)) + trackStepY[index];
                  Sprite.setLayerOrigin(1, fromFixed(camera.posX), fromFixed(camera.posY));
                  camera.posX = toFixed(Sprite.getLayerX(1));
                  camera.posY = toFixed(Sprite.getLayerY(1));

                  // An exception from the shared tick is discarded so this entry's movement still
                  // completes.
                  try {
                     Unit.tickAll();
                  } catch (Exception ex) {
                     ;
                  }
                  break;
               case 2:
                  trackActors[index].posX += trackStepX[index];
                  trackActors[index].posY += trackStepY[index];
                  trackActors[index].updateScreenOffset();
                  break;
               case 3:
                  trackObjects[index].posX += trackStepX[index];
                  trackObjects[index].posY += trackStepY[index];
               }
            }

            return false;
         }
      }
   }

   // Runs one tick of every entry in the current group; true once all have ended.
   private static boolean updateGroup() {
      // All units are ticked once before any group script advances. An exception there is
      // discarded so the scripts still run this frame.
      try {
         Unit.tickAll();
      } catch (Exception ex) {
         ;
      }

      boolean done = true;

      for(int index = 0; index < currentTrackCount; ++index) {
         // This uses &= rather than && so every entry in the group still advances after one
         // returns false. Short-circuiting would freeze the rest of the group. With currentTrackCount 0
         // the result is true at once.
         done &= updateTrack(currentTrackStart + index);
      }

      return done;
   }

   /**
    * This advances scripts flagged in trackActive that lie outside the current group, and
    * handles each one once its script has finished.
    */
   private static void stopBackgroundCinematics() {
      for(int index = 0; index < trackTotal; ++index) {
         // Entries inside the current group are skipped because updateGroup already ticks them;
         // including them would advance those scripts twice per frame. updateTrack runs only when
         // the first two tests pass.
         if(trackActive[index] && (index < currentTrackStart || index >= currentTrackStart + currentTrackCount) && updateTrack(index)) {
            // Bit 1 of trackFlags decides what happens to a finished background entry: it is set
            // to state 1 instead of being released.
            if((trackFlags[index] & 2) != 0) {
               startTrack(index, true);
            } else {
               stopTrack(index);
            }
         }
      }

   }

   private static void updateScripts() {
      // The current track ends only when every entry in the group has reported its end.
      if(updateGroup()) {
         endCinematic();
      }

   }

    /**
    * Shared game state kept in static fields, plus the interpreter for script commands. Every script
    * command reads and writes these fields directly, so their values carry over from one command to
    * the next.
    */


    // Runs one script command; code selects the command, the other arguments are its operands.
    static void runCommand(int code, int arg1, int arg2, int arg3, int arg4) {
        // Commands that call this method again pass -1 for operands they do not use. Codes with no
        // matching case do nothing.
        switch (code) {
            case 100:
                if (arg1 == 0) {
                    startCinematicById(arg2);
                    return;
                }
                if (arg1 == 1) {
                    restartCinematicById(arg2, false);
                    return;
                }
                if (arg1 == 2) {
                    restartCinematicById(arg2, true);
                    return;
                }
                break;
            case 101:
                stopCinematicById(arg1, arg2);
                return;
            case 102:
                releaseCinematicById(arg1);
                return;
            case 103:
                // Arg1 0 starts an all-of chain: the result begins true, and each comparison in
                // 106 can only keep it true or turn it false. Arg1 1 starts an any-of chain: the
                // result begins false, and any comparison that passes turns it true.
                switch (arg1) {
                    case 0:
                        condResult = true;
                        condNegate = false;
                        return;
                    case 1:
                        condResult = false;
                        condNegate = true;
                        return;
                }
                break;
            case 104:
                // Any arg1 below 2 is loaded as a literal, so negative values land here too. For
                // example, arg1 -3 sets compareLeft to -3.
                if (arg1 < 2) {
                    compareLeft = arg1;
                    return;
                }
                if (arg1 == 2) {
                    compareLeft = arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (condResult) {
                        compareLeft = 1;
                        return;
                    }
                    compareLeft = 0;
                    return;
                }
                // Arg2 is an index into flags here, and into scriptVars in the next branch.
                // Out-of-range indices throw.
                if (arg1 == 4) {
                    compareLeft = flags[arg2];
                    return;
                }
                if (arg1 == 5) {
                    compareLeft = scriptVars[arg2];
                    return;
                }
                if (arg1 > 5) {
                    return;
                }
                break;
            case 105:
                // Same operand rules as 104, but the value goes into compareRight, which 106 uses as the
                // right-hand side.
                if (arg1 < 2) {
                    compareRight = arg1;
                    return;
                }
                if (arg1 == 2) {
                    compareRight = arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (condResult) {
                        compareRight = 1;
                        return;
                    }
                    compareRight = 0;
                    return;
                }
                if (arg1 == 4) {
                    compareRight = flags[arg2];
                    return;
                }
                if (arg1 == 5) {
                    compareRight = scriptVars[arg2];
                    return;
                }
                if (arg1 > 5) {
                    return;
                }
                break;
            case 106:
                // With condNegate set, a failed comparison leaves the result unchanged
                switch (arg1) {
                    // Example of an all-of chain: with A=3 and B=3, test 0 keeps the result true.
                    // If the next test is 2 with A=5 and B=4, the result becomes false and stays
                    // false.
                    case 0:
                        if (condNegate) {
                            if (compareLeft == compareRight) {
                                condResult = true;
                            }
                            return;
                        }
                        if (compareLeft == compareRight && condResult) {
                            condResult = true;
                            return;
                        }
                        condResult = false;
                        return;
                    case 1:
                        if (condNegate) {
                            if (compareLeft != compareRight) {
                                condResult = true;
                            }
                            return;
                        }
                        if (compareLeft != compareRight && condResult) {
                            condResult = true;
                            return;
                        }
                        condResult = false;
                        return;
                    case 2:
                        if (condNegate) {
                            if (compareLeft < compareRight) {
                                condResult = true;
                            }
                            return;
                        }
                        if (compareLeft < compareRight && condResult) {
                            condResult = true;
                            return;
                        }
                        condResult = false;
                        return;
                    case 3:
                        if (condNegate) {
                            if (compareLeft > compareRight) {
                                condResult = true;
                            }
                            return;
                        }
                        if (compareLeft > compareRight && condResult) {
                            condResult = true;
                            return;
                        }
                        condResult = false;
                        return;
                    case 4:
                        if (condNegate) {
                            if (compareLeft >= compareRight) {
                                condResult = true;
                            }
                            return;
                        }
                        if (compareLeft >= compareRight && condResult) {
                            condResult = true;
                            return;
                        }
                        condResult = false;
                        return;
                    case 5:
                        if (condNegate) {
                            if (compareLeft <= compareRight) {
                                condResult = true;
                            }
                            return;
                        }
                        if (compareLeft <= compareRight && condResult) {
                            condResult = true;
                            return;
                        }
                        condResult = false;
                        return;
                }
                break;
            case 107:
                // Runs the same three cinematic actions as 100, but only when the condition holds.
                // Code 109 is the mirror case for when it does not hold.
                if (condResult) {
                    if (arg1 == 0) {
                        startCinematicById(arg2);
                        return;
                    }
                    if (arg1 == 1) {
                        restartCinematicById(arg2, false);
                        return;
                    }
                    if (arg1 == 2) {
                        restartCinematicById(arg2, true);
                        return;
                    }
                }
                break;
            case 108:
                if (condResult) {
                    // Runs another command with the operands shifted left by one, so the nested
                    // command gets at most three real operands and -1 as the fourth.
                    runCommand(arg1, arg2, arg3, arg4, -1);
                    return;
                }
                break;
            case 109:
                if (!condResult) {
                    if (arg1 == 0) {
                        startCinematicById(arg2);
                        return;
                    }
                    if (arg1 == 1) {
                        restartCinematicById(arg2, false);
                        return;
                    }
                    if (arg1 == 2) {
                        restartCinematicById(arg2, true);
                        return;
                    }
                }
                break;
            case 110:
                if (!condResult) {
                    runCommand(arg1, arg2, arg3, arg4, -1);
                    return;
                }
                break;
            case 111: {
                int iconX = 32;
                // The lookup runs even for id 0. hasSpeaker depends only on whether arg3 is zero,
                // so a nonzero id that finds no unit shows the text without a panel.
                Unit source = Unit.findById(arg3);
                if (arg3 == 0) {
                    hasSpeaker = false;
                } else {
                    hasSpeaker = true;
                }
                // The negative codes -100, -101 and -102 select fixed messages. Any other code
                // maps to text 252 + code % 1000, so 3010 shows text 262.
                if (arg1 == -100) {
                    showMessage(getText(230));
                } else if (arg1 == -101) {
                    showMessage(getText(231));
                } else if (arg1 == -102) {
                    showMessage(getText(250));
                } else {
                    showMessage(getText(252 + arg1 % 1000));
                }
                // These two codes also start a confirmation with a countdown of 100.
                if (arg1 == 3010) {
                    confirmState = 1;
                    confirmTimer = 100;
                } else if (arg1 == 3005) {
                    confirmState = 3;
                    confirmTimer = 100;
                }
                // The item fields are reset before the source unit is inspected, so a message
                // without a source does not show the previous item's values.
                dialogPanel = null;
                speakerColourMap = 0;
                textPhase = 1;
                textSlide = GameScreen.toFixed(65);
                speakerName = "";
                if (source != null && hasSpeaker) {
                    speakerKind = source.kind;
                    if (source.kind == 2) {
                        dialogPanel = new Sprite(Unit.objectSprites[source.spriteIndex], 32, 288);
                    } else {
                        dialogPanel = new Sprite(Unit.characterSprites[source.spriteIndex], 32, 288);
                    }
                    speakerSheet = source.spriteIndex;
                    speakerColourMap = source.grade % 10;
                    if (source.kind == 2 && source.spriteIndex == 26) {
                        // This parses as (amount - 1) >> 1, so an amount of 5 gives level 2.
                        speakerColourMap = source.amount - 1 >> 1;
                    }
                    switch (source.kind) {
                        case 2:
                            speakerName = getText(source.stats[0] % 1000);
                            break;
                        case 5: {
                            int offset = 0;
                            // The level is added to the name text index only for levels 0 to 3.
                            // Higher levels use the base name.
                            if (speakerColourMap < 4) {
                                offset = speakerColourMap;
                            }
                            speakerName = getText((source.stats[0] + offset) % 1000);
                            break;
                        }
                        default:
                            break;
                    }
                    // Arg2 1 mirrors the panel and anchors it 32 pixels from the right edge
                    // instead of the left.
                    if (arg2 == 1) {
                        dialogPanel.setTransform(2);
                        iconX = GameScreen.screenWidth() - 32;
                    }
                    dialogPanel.setAnimation(0, -1);
                    dialogPanel.setPosition(iconX, 333);
                }
                setState(1);
                return;
            }
            case 112:
                if (arg1 < 2) {
                    // Every value stored into flags is cut to a byte. In the scriptVars branch
                    // below, 300 is stored as 44.
                    flags[arg3] = (byte) arg1;
                    return;
                }
                if (arg1 == 2) {
                    flags[arg3] = (byte) arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (condResult) {
                        flags[arg3] = 1;
                        return;
                    }
                    flags[arg3] = 0;
                    return;
                }
                if (arg1 == 4) {
                    flags[arg3] = flags[arg2];
                    return;
                }
                if (arg1 == 5) {
                    flags[arg3] = (byte) scriptVars[arg2];
                    return;
                }
                break;
            case 113:
                Unit unit;
                if ((unit = Unit.findById(arg1)) != null) {
                    // Centers the view on the unit. For example, a unit at screen x 500 on a
                    // 240-wide screen puts the left edge at 380.
                    int left = GameScreen.fromFixed(unit.posX) - viewWidth / 2;
                    int top = GameScreen.fromFixed(unit.posY) - viewHeight / 2;
                    if (wasMoved) {
                        inLevel = true;
                    }
                    Sprite.setLayerOrigin(1, left, top);
                    // The player position is read back from sprite 1 after it has been moved,
                    // instead of being taken from left and top.
                    camera.posX = GameScreen.toFixed(Sprite.getLayerX(1));
                    camera.posY = GameScreen.toFixed(Sprite.getLayerY(1));
                    pendingTarget = null;
                    return;
                }
                return;
            case 114:
                // This keeps the level index from before the command. The state chosen at the end
                // therefore depends on the old level, even when arg1 replaces levelIndex.
                endedLevel = levelIndex;
                if (fastForward) {
                    for (int x = 0; x < levels.length; x++) {
                        if (levels[x][0] == levelIndex) {
                            savedCursors[5] = x;
                            break;
                        }
                    }
                    loadingScreenStyle = 3;
                    nextLoadSequence = 2;
                    stateAfterLoading = 7;
                } else {
                    // Arg1 50 is a special value that leaves levelIndex unchanged. Any other arg1
                    // becomes the new level and must be a valid row of levels.
                    if (arg1 == 50) {
                        savedCursors[0] = 0;
                        nextLoadSequence = 2;
                        if (levelIndex == 13 && Settings.isReadyToStart()) {
                            loadingScreenStyle = 2;
                            loadingScreenText = sprites[2].wrapText(getText(248), 380);
                            stateAfterLoading = 24;
                        } else {
                            stateAfterLoading = 6;
                        }
                    } else {
                        levelIndex = arg1;
                        selectedLevel = levels[levelIndex][0];
                        stateAfterLoading = 17;
                        nextLoadSequence = 3;
                        bossLevel = false;
                        checkpointVehicleId = 0;
                    }
                }
                if (endedLevel < 10) {
                    requestState(23);
                    return;
                } else {
                    requestState(4);
                    return;
                }
            case 115:
                writeSaveData();
                return;
            case 116:
                return;
            case 117:
                // Sound ids below 7 play from bank 0; all others play from bank 1.
                playSound(arg1 < 7 ? 0 : 1, arg1, false);
                return;
            case 118:
                loadingScreenStyle = 2;
                loadingScreenText = sprites[2].wrapText(getText(arg1 % 1000), 380);
                return;
            case 119:
                // The old lines are dropped before the new table is built. Arg2 sets how many
                // lines code 120 may fill, and dialogLineCount restarts at the first line.
                lineCursor = 0;
                dialogLines = null;
                System.gc();
                dialogKey = getText(252 + arg1 % 1000);
                dialogLines = new int[arg2][];
                for (int count = 0; count < arg2; count++) {
                    dialogLines[count] = new int[2];
                }
                currentUnit = Unit.findById(arg3);
                dialogLineCount = 0;
                return;
            case 120:
                try {
                    // Each line stores a text index (252 + arg1 % 1000) and one operand. Lines
                    // past the count given to 119, or lines sent before 119 has run, throw and are
                    // dropped here.
                    dialogLines[dialogLineCount][0] = 252 + arg1 % 1000;
                    dialogLines[dialogLineCount][1] = arg2;
                    dialogLineCount++;
                    return;
                } catch (Exception exception) {
                    return;
                }
            case 121:
                statusMessage = null;
                setState(5);
                return;
            case 122:
                Unit target;
                if (arg1 == 0) {
                    target = hero;
                } else {
                    target = Unit.findById(arg1);
                }
                Unit host = Unit.findById(arg2);
                // Arg1 0 stands for the hero. Only units of kind 5 or 6 are sent toward the host
                // unit. Each move also increments pickupCount, which code 123 checks.
                if (target != null && host != null) {
                    if (target.kind == 6 || target.kind == 5) {
                        target.chaseTarget = new int[]{host.posX, host.posY};
                        target.moveTo(target.chaseTarget);
                        target.sendCommand(target.kind == 5 ? 11 : 10, -1);
                        target.scriptMovePending = true;
                        if (target.chaseTarget != null) {
                            pickupCount++;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 123:
                // Enters state 7 only after at least one move from 122 has been counted.
                if (pickupCount > 0) {
                    hintState = 0;
                    setState(7);
                    return;
                }
                return;
            case 124:
                return;
            case 125:
                setState(9);
                return;
            case 128:
                if (arg1 < 2) {
                    // Values are cut to a byte before storing, except for the condition branch,
                    // which stores 1 or 0.
                    scriptVars[arg3] = (byte) arg1;
                    return;
                }
                if (arg1 == 2) {
                    scriptVars[arg3] = (byte) arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (condResult) {
                        scriptVars[arg3] = 1;
                        return;
                    }
                    scriptVars[arg3] = 0;
                    return;
                }
                if (arg1 == 4) {
                    scriptVars[arg3] = flags[arg2];
                    return;
                }
                if (arg1 == 5) {
                    scriptVars[arg3] = (byte) scriptVars[arg2];
                    return;
                }
                break;
            case 129:
                // Only kind 4 units take the value in stats[14]; other kinds ignore the command.
                if ((unit = Unit.findById(arg1)).kind == 4) {
                    unit.stats[14] = arg2;
                    return;
                }
                return;
            case 130:
                Unit.findById(arg1).lookAt(Unit.findById(arg2));
                return;
            case 131:
                for (Unit member = Unit.head; member != null; member = member.next) {
                    // Id 999 is a broadcast: it activates every kind 17 unit and ignores arg2.
                    if (arg1 == 999) {
                        if (member.kind == 17) {
                            member.active = true;
                        }
                    } else if ((member.kind == 6 || member.kind == 11) && member.stats[5] == arg1 && member.health > 0) {
                        member.active = arg2 == 1;
                        if (member.kind == 6) {
                            if (member.seesHero()) {
                                member.setMode(Unit.ATTACK);
                            } else if (levelIndex != 0 || arg1 != 1) {
                                member.chaseTarget = new int[]{hero.posX, hero.posY};
                                member.setMode(Unit.MOVE);
                            }
                        } else if (member.kind == 11) {
                            member.startChase();
                        }
                        Unit.alarmTimer = 100;
                    }
                }
                return;
            case 132:
                // Arg1 selects column 0 or 1 and arg2 selects a row. Matching rows in the two
                // columns differ by one in transition. Row 0 leaves the counts unchanged, and row 8
                // leaves fadeLength unchanged.
                switch (arg1) {
                    case 0:
                        switch (arg2) {
                            case 0:
                                transition = 0;
                                return;
                            case 1:
                                transition = 3;
                                fadeLeft = 10;
                                fadeLength = 10;
                                return;
                            case 2:
                                transition = 5;
                                fadeLeft = 4;
                                fadeLength = 4;
                                return;
                            case 3:
                                transition = 9;
                                fadeLeft = 5;
                                fadeLength = 5;
                                return;
                            case 4:
                                transition = 12;
                                fadeLeft = 5;
                                fadeLength = 5;
                                return;
                            case 5:
                                transition = 15;
                                fadeLeft = 4;
                                fadeLength = 5;
                                return;
                            case 6:
                                transition = 17;
                                fadeLeft = 4;
                                fadeLength = 5;
                                return;
                            case 7:
                                transition = 19;
                                fadeLeft = 4;
                                fadeLength = 5;
                                return;
                            case 8:
                                transition = 21;
                                fadeLeft = 4;
                                return;
                            case 9:
                                transition = 23;
                                fadeLeft = 6;
                                fadeLength = 6;
                                return;
                            // An unknown row in column 0 falls back to the row 2 values. In column
                            // 1, an unknown row changes nothing.
                            default:
                                transition = 5;
                                fadeLeft = 4;
                                fadeLength = 4;
                                return;
                        }
                    case 1:
                        switch (arg2) {
                            case 0:
                                transition = 1;
                                return;
                            case 1:
                                transition = 4;
                                fadeLeft = 10;
                                fadeLength = 10;
                                return;
                            case 2:
                                transition = 6;
                                fadeLeft = 4;
                                fadeLength = 4;
                                return;
                            case 3:
                                transition = 10;
                                fadeLeft = 5;
                                fadeLength = 5;
                                return;
                            case 4:
                                transition = 13;
                                fadeLeft = 5;
                                fadeLength = 5;
                                return;
                            case 5:
                                transition = 16;
                                fadeLeft = 4;
                                fadeLength = 5;
                                return;
                            case 6:
                                transition = 18;
                                fadeLeft = 4;
                                fadeLength = 5;
                                return;
                            case 7:
                                transition = 20;
                                fadeLeft = 4;
                                fadeLength = 5;
                                return;
                            case 8:
                                transition = 22;
                                fadeLeft = 4;
                                return;
                            case 9:
                                transition = 24;
                                fadeLeft = 6;
                                fadeLength = 6;
                                return;
                            default:
                                return;
                        }
                    case 2:
                        transition = 11;
                        fadeLeft = 10;
                        fadeLength = 10;
                        return;
                    default:
                        return;
                }
            case 133:
                // Grants a reward to the hero. Arg2 selects its kind: 100 adds arg1 coins, 99
                // raises max HP, 101 unlocks slot arg1, and any other value is a stat id with arg1
                // as its parameter.
                if (hero != null) {
                    playSound(1, 9, false);
                    Unit.statusMessageMs = 1500;
                    if (arg2 == 100) {
                        statusMessage = null;
                        runCommand(152, arg1, -1, -1, -1);
                        // Progress is saved here only after level 9. An unlock, by contrast,
                        // always saves.
                        if (levelIndex > 9) {
                            writeSaveData();
                        }
                    } else if (arg2 == 99) {
                        statusMessage = getText(223);
                        hero.boostMaxHp();
                        if (levelIndex > 9) {
                            writeSaveData();
                        }
                    } else if (arg2 == 101) {
                        setUnlockedSlot(arg1);
                        statusMessage = getText(87);
                        writeSaveData();
                    } else {
                        int amount = hero.grant(arg1, arg2);
                        // For stat 10 the displayed amount is a quarter of the returned value, so
                        // a returned 2000 shows as "x 500".
                        if (arg2 == 10) {
                            amount /= 4;
                        }
                        if (levelIndex > 9) {
                            writeSaveData();
                        }
                        int gainType;
                        // Maps the stat id to an offset from text 224 for the gain message. Any id
                        // not listed uses offset 4.
                        switch (arg2) {
                            case 2:
                                gainType = 0;
                                break;
                            case 5:
                                gainType = 1;
                                break;
                            case 8:
                                gainType = 2;
                                break;
                            case 10:
                                gainType = 3;
                                break;
                            case 11:
                                gainType = 5;
                                break;
                            default:
                                gainType = 4;
                                break;
                        }
                        statusMessage = new StringBuffer().append(getText(224 + gainType)).append(" x ").append(amount).toString();
                    }
                    // A nonzero arg3 disables that sound id once the reward is applied.
                    if (arg3 != 0) {
                        runCommand(100, 1, arg3, -1, -1);
                        return;
                    }
                    return;
                }
                return;
            case 134:
                Unit mover;
                if (arg1 == 0) {
                    mover = hero;
                } else {
                    mover = Unit.findById(arg1);
                }
                Unit destination = Unit.findById(arg2);
                if (mover != null && destination != null) {
                    if (mover.kind == 6 || mover.kind == 5) {
                        mover.chaseTarget = new int[]{destination.posX, destination.posY};
                        mover.moveTo(mover.chaseTarget);
                        mover.sendCommand(mover.kind == 5 ? 11 : 10, -1);
                        cinematicPlaying = true;
                        mover.scriptMovePending = true;
                        return;
                    }
                    return;
                }
                return;
            case 135:
                int newX = GameScreen.toFixed(arg2);
                int newY = GameScreen.toFixed(arg3);
                switch (arg1) {
                    case 0:
                        Unit.spawnGroup(newX, newY, 1, false);
                        return;
                    case 1:
                        Unit.spawnEffect(null, newX, newY, 7, false);
                        return;
                    case 2:
                        Unit.spawnEffect(null, newX, newY, 6, false);
                        return;
                    case 3:
                        Unit.spawnEffect(null, newX, newY, 3, false);
                        return;
                    case 4:
                        Unit.spawnGroup(newX, newY, 0, false);
                        return;
                    default:
                        return;
                }
            case 136:
                Unit checkpoint = Unit.findById(arg1);
                bossLevel = true;
                // Records the unit's position, then copies ammo counts 2, 5, 8, 10 and 11 into
                // checkpointAmmo. These are the counts the shop in 151 reads. The array is created
                // only once and reused after that.
                checkpointPos = new int[]{checkpoint.posX, checkpoint.posY};
                Unit.ammoCounts[2] = hero.grenades[1];
                Unit.ammoCounts[hero.weapon[0]] = hero.weapon[2];
                pendingItemId = arg2;
                if (checkpointAmmo == null) {
                    checkpointAmmo = new int[12];
                }
                checkpointAmmo[5] = Unit.ammoCounts[5];
                checkpointAmmo[11] = Unit.ammoCounts[11];
                checkpointAmmo[8] = Unit.ammoCounts[8];
                checkpointAmmo[10] = Unit.ammoCounts[10];
                checkpointAmmo[2] = Unit.ammoCounts[2];
                if (Unit.inVehicle) {
                    checkpointVehicleId = hero.vehicle.team;
                } else {
                    checkpointVehicleId = 0;
                }
                Unit.statusMessageMs = 1500;
                statusMessage = getText(221);
                // The coin count is recorded together with the other values captured here.
                checkpointCoins = coins;
                return;
            case 137:
                if (hero.vehicle != null) {
                    hero.vehicle.kill();
                    return;
                }
                return;
            case 138:
                shakeView(arg1, arg2);
                return;
            case 139:
                // While locked, triggers are ignored. Id 0 and dead units are ignored too.
                if (locked) {
                    return;
                }
                if ((unit = Unit.findById(arg2)) != null) {
                    if (arg2 == 0 || unit.health <= 0) {
                        return;
                    }
                    // A repeated trigger on the same unit only increments the counter. The reset,
                    // position capture and event run only the first time.
                    if (lastTarget == arg2) {
                        repeatCount++;
                        return;
                    }
                    lastTarget = arg2;
                    repeatCount = 1;
                    hero.resetBurst();
                    hero.sendCommand(1, -1);
                    // The player position is recorded before the triggered event runs.
                    savedX = hero.posX;
                    savedY = hero.posY;
                    if (Unit.garrisoned) {
                        Unit.focusActor.startRetreat();
                    }
                    Unit.triggerEvent(arg2);
                    Unit.setFocus(hero);
                    Unit.findById(arg2).alertNearby();
                    if (repeatCount == 1) {
                        runCommand(100, 0, arg1, -1, -1);
                        return;
                    }
                    return;
                }
                return;
            case 140:
                busy = false;
                if (Unit.garrisoned) {
                    hero.leaveGarrison();
                    return;
                } else {
                    hero.garrisonInto(Unit.findById(arg1));
                    return;
                }
            case 141:
                // Works as a toggle: a second 141 only clears the pending warp and ignores its
                // operands.
                if (wavesActive) {
                    wavesActive = false;
                    return;
                }
                wavesActive = true;
                Unit.waveSourceId = arg1;
                Unit.deathCount = arg2;
                if (arg3 == 1) {
                    Unit.bossMode = true;
                    return;
                } else {
                    Unit.bossMode = false;
                    return;
                }
            case 142:
                spawnTimer = arg1;
                return;
            case 143:
                pausedFlag = !pausedFlag;
                return;
            case 144:
                hero.resetBurst();
                hero.action = Unit.DEAD;
                respawnPending = true;
                bonusTimer = 0;
                hero.health = 0;
                hero.finishTurn();
                return;
            case 145:
                // Only choice indices 1 to 9 are accepted; anything else leaves the bubble
                // untouched.
                if (arg1 >= 1 && arg1 <= 9) {
                    awaitingChoice = true;
                    bubbleNeedsRefresh = false;
                    bubbleIndex = arg1;
                    bubble.setAnimation(18, -1);
                    Unit.flagE = true;
                    return;
                }
                return;
            case 146:
                awaitingChoice = false;
                if (state == 2) {
                    endCinematic();
                    returnToMap();
                }
                // The flag picks which sound id plays: arg1 when set, arg2 otherwise. Each choice
                // also sets its own bubble frame.
                if (bubbleNeedsRefresh) {
                    runCommand(100, 0, arg1, -1, -1);
                    bubbleNeedsRefresh = false;
                    bubble.setAnimation(29, -1);
                } else {
                    runCommand(100, 0, arg2, -1, -1);
                    bubble.setAnimation(30, -1);
                }
                bonusTimer = 500;
                Unit.flagE = true;
                return;
            case 147:
                hero.exitVehicle();
                return;
            case 148:
                Unit.scopeActive = true;
                hero.stats[21] = 1;
                hero.stats[22] = 0;
                Unit.aimPoint[0] = hero.posX;
                Unit.aimPoint[1] = hero.posY - GameScreen.toFixed(40);
                hero.setAimPoint(Unit.aimPoint[0], Unit.aimPoint[1]);
                Unit.alarmed = false;
                hero.resetBurst();
                hero.sendCommand(1, -1);
                Unit.scopeTargetId = arg1;
                Unit.scopeHitCinematic = arg2;
                Unit.scopeShotCinematic = arg3;
                hero.grant(1, Unit.SNIPER);
                return;
            case 149:
                return;
            case 150:
                refreshView = true;
                hero.finishTurn();
                return;
            case 151:
                // The active weapon's count is copied into ammoCounts first, so the cap checks
                // below see the current value.
                Unit.ammoCounts[hero.weapon[0]] = hero.weapon[2];
                switch (arg1) {
                    case 0:
                        // Items 0 and 1 cost 50 coins. On purchase they set flags[58] to 1;
                        // otherwise they set it to 0 and show the not-enough-coins message.
                        if (coins >= 50) {
                            coins -= 50;
                            flags[58] = 1;
                            return;
                        }
                        flags[58] = 0;
                        break;
                    case 1:
                        if (coins >= 50) {
                            coins -= 50;
                            flags[58] = 1;
                            return;
                        }
                        flags[58] = 0;
                        break;
                    case 2:
                        // Checks run in a fixed order: buy if coins suffice and the cap from
                        // getEntry(...,3) is not reached. If the cap is reached, the full message
                        // shows even when coins are short. Only after both checks does the
                        // not-enough-coins message appear.
                        if (coins >= 50 && Unit.ammoCounts[5] < Unit.getEntry(5, 3)) {
                            // Coins are deducted before the reward call, and that reward may save
                            // progress.
                            coins -= 50;
                            runCommand(133, 100, 5, 0, -1);
                            return;
                        } else if (Unit.ammoCounts[5] >= Unit.getEntry(5, 3)) {
                            runCommand(111, -101, 0, 0, -1);
                            return;
                        } else {
                            runCommand(111, -100, 0, 0, -1);
                            return;
                        }
                    case 3:
                        if (coins >= 75 && Unit.ammoCounts[2] < Unit.getEntry(2, 3)) {
                            coins -= 75;
                            runCommand(133, 1, 2, 0, -1);
                            return;
                        } else if (Unit.ammoCounts[2] >= Unit.getEntry(2, 3)) {
                            runCommand(111, -101, 0, 0, -1);
                            return;
                        } else {
                            runCommand(111, -100, 0, 0, -1);
                            return;
                        }
                    case 4:
                        if (coins >= 100 && Unit.ammoCounts[8] < Unit.getEntry(8, 3)) {
                            coins -= 100;
                            runCommand(133, 5, 8, 0, -1);
                            return;
                        } else if (Unit.ammoCounts[8] >= Unit.getEntry(8, 3)) {
                            runCommand(111, -101, 0, 0, -1);
                            return;
                        } else {
                            runCommand(111, -100, 0, 0, -1);
                            return;
                        }
                    case 5:
                        if (coins >= 100 && Unit.ammoCounts[10] < Unit.getEntry(10, 3)) {
                            coins -= 100;
                            runCommand(133, 2000, 10, 0, -1);
                            return;
                        } else if (Unit.ammoCounts[10] >= Unit.getEntry(10, 3)) {
                            runCommand(111, -101, 0, 0, -1);
                            return;
                        } else {
                            runCommand(111, -100, 0, 0, -1);
                            return;
                        }
                    case 6:
                        // The HP boost costs 100 coins and has no cap.
                        if (coins >= 100) {
                            coins -= 100;
                            runCommand(133, 0, 99, 0, -1);
                            return;
                        }
                        break;
                    default:
                        return;
                }
                // Not enough coins
                runCommand(111, -100, 0, 0, -1);
                return;
            case 152:
                // This check runs before the amount is added, so it looks at the count as it was
                // before this change.
                if (coins == 999) {
                    Unit.canAttack = false;
                }
                coins += arg1;
                // Coins are clamped to 0 to 999, so 990 plus 50 gives 999, and 20 minus 50 gives
                // 0.
                if (coins < 0) {
                    coins = 0;
                    return;
                } else if (coins > 999) {
                    coins = 999;
                    return;
                } else {
                    return;
                }
            case 153:
                vibrate(arg1);
                return;
            case 154:
                Unit.create(new int[]{-8, 0, 0, 0});
                setState(11);
                return;
            case 155:
                // Arg1 0 turns cinematic mode on; any other value turns it off.
                inCinematic = arg1 == 0;
                return;
            case 156:
                cinematicPlaying = true;
                hero.sprite.setAnimation(100, 1);
                return;
            case 157:
                awardNewUnlocks();
                return;
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                // These codes are forwarded with the code itself as the second argument.
                updateSlot(arg1, code, -1, -1);
                return;
        }
    }




































































































    private static void returnToMap() {
        camera.handleCommand(23, -1);
        // Exceptions from the tick are swallowed so the return to state 0 always happens.
        try {
            Unit.tickAll();
        } catch (Exception ex) {
        }
        setState(0);
    }

    /**
     * An id with no matching unit is ignored.
     */
    static void updateSlot(int id, int command, int value, int extra) {
        Unit unit;
        if ((unit = Unit.findById(id)) != null) {
            unit.handleCommand(command, value);
        }
    }

    private void paintScene() throws Exception {
        GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        Unit.fireAll();

        if (pointerDown && touchPassThrough) {
            int frameIdx = 7;
            if (Unit.garrisoned && hero.alternateTarget.sprite.orientation == 1 || Unit.remoteControl) {
                frameIdx = -1;
            }

            if (hero.stats[21] == 1) {
                frameIdx = -1;
            }

            if (frameIdx != -1) {
                indicator.setAnimation(frameIdx, -1);
                indicator.setPosition(pointerX, pointerY);
                indicator.update(GameScreen.frameDelta);
                indicator.paint();
            }
        }

        if (confirmShown) {
            int posX = 0;
            int posY = 0;
            int frameIdx = 0;
            if (confirmState == 1) {
                frameIdx = 1;
                posY = 300;
                int frameWidth;
                switch (hero.weapon[0]) {
                    case 1:
                    case 6:
                        frameWidth = sprites[9].getFrameWidth(25);
                        break;
                    case 5:
                        frameWidth = sprites[9].getFrameWidth(25);
                        break;
                    case 8:
                        frameWidth = sprites[9].getFrameWidth(94);
                        break;
                    case 10:
                        frameWidth = sprites[9].getFrameWidth(87);
                        break;
                    case 11:
                        frameWidth = sprites[9].getFrameWidth(94);
                        break;
                    default:
                        frameWidth = sprites[9].getFrameWidth(24);
                        break;
                }
                // -45 + 11 + 22 nets to -12, so this is 640 - frameWidth + 12. Example: a frame
                // width of 100 gives 552.
                posX = 640 - (frameWidth - 45 + 11 + 22);
            } else if (confirmState == 3) {
                frameIdx = 0;
                if (hero.childA != null) {
                    posX = hero.childA.screenX + 500;
                    posY = hero.childA.screenY - 23;
                } else {
                    frameIdx = -1;
                }
            }

            if (frameIdx != -1) {
                eventSprite.setAnimation(frameIdx, -1);
                eventSprite.setPosition(posX, posY);
                eventSprite.update(GameScreen.frameDelta);
                eventSprite.paint();
            }
            // confirmTimer counts draw calls, and the sprite hides only when it reaches exactly
            // zero.
            --confirmTimer;
            if (confirmTimer == 0) {
                confirmShown = false;
                confirmState = -1;
            }
        }

        checkInvisibleCode();

        switch (state) {
            case 5:
                drawMenuItems();
                break;
            default:
                break;
        }

        if (levelIndex == 2) {
            paintStars(GameScreen.screenGraphics);
        }

        FadeTransition.paint(GameScreen.screenGraphics);
        if (state == 0 && !Unit.inVehicle) {
            int angle = 0;
            if (hero.hits > 0) {
                // Maps health onto a 0..12 frame offset. Example: health 5 of 10 hits gives 6, so
                // frame 75 is drawn. The hits > 0 guard avoids division by zero.
                angle = hero.health * 12 / hero.hits;
            }

            if (hurtTimer > 0) {
                hurtTimer -= GameScreen.frameDelta;
                sprites[9].drawFrame(GameScreen.screenGraphics, 81 - angle, hero.screenX, hero.screenY, 0);
            }
        }

        if (!isInMenuMode() && hero.stats[21] != 1) {
            updateHud();

            if (bottomHud && (flags[40] == 1 || fastForward) && !Unit.inVehicle) {
                sprites[9].drawFrame(GameScreen.screenGraphics, 154, GameScreen.screenWidth(), 0, 0);
                drawMinimapPanel(GameScreen.screenGraphics);
            }

            if (((flags[40] == 1) || fastForward) && (!Unit.inVehicle) && (!bottomHud)) {
                sprites[17].drawFrame(GameScreen.screenGraphics, 57, 640, 0, 0);
            }
        }

        drawTransition(GameScreen.screenGraphics);
        if (projectileFlying) {
            moveTarget();
        }
        Unit.updateHud();

        // In this mode the HUD is drawn again after the lantern, so it stays on top of the
        // lantern.
        if (hero.stats[21] == 1) {
            setButtonCount(6);
            drawLantern((GameScreen.screenWidth() >> 1) + Unit.scopeOffsetX, (GameScreen.screenHeight() >> 1) + Unit.scopeOffsetY);
            updateHud();

            if (bottomHud && ((flags[40] == 1) || fastForward) && (!Unit.inVehicle)) {
                sprites[9].drawFrame(GameScreen.screenGraphics, 154, GameScreen.screenWidth(), 0, 0);
                drawMinimapPanel(GameScreen.screenGraphics);
            }

            if (((flags[40] == 1) || fastForward) && (!Unit.inVehicle) && (!bottomHud)) {
                sprites[17].drawFrame(GameScreen.screenGraphics, 57, 640, 0, 0);
            }
        }

        if (locked && idleFlag == 0) {
            drawLantern(GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1);
        }

        if (Unit.inVehicle) {
            sprites[9].drawFrame(GameScreen.screenGraphics, 152, 0, GameScreen.screenHeight(), 0);
            Unit.drawCursor();
            Unit.drawTarget();
        }

        if (bubble != null) {
            int bubbleCount;
            if (awaitingChoice) {
                paintOverlay(true);
                hero.sprite.facing = hero.facing;
                Unit.characterSprites[hero.spriteIndex].frameSlot = hero.cooldown % 10;
                bubbleCount = hero.cooldown / 10;
                if (!enemyMapsReady) {
                    bubbleCount += 3;
                }

                hero.sprite.animation.setPalette(bubbleCount);
                hero.sprite.paint();

                int screenX = 0;
                int screenY = 0;
                // Bubble slots 1..9 form a 3x3 grid with columns at 106, 320 and 534. The rows are
                // at 60 (30 for the middle column), 180 and 300. Any other index draws at 0,0.
                switch (bubbleIndex) {
                    case 1:
                        screenX = 106;
                        screenY = 60;
                        break;
                    case 2:
                        screenX = 320;
                        screenY = 30;
                        break;
                    case 3:
                        screenX = 534;
                        screenY = 60;
                        break;
                    case 4:
                        screenX = 106;
                        screenY = 180;
                        break;
                    case 5:
                        screenX = 320;
                        screenY = 180;
                        break;
                    case 6:
                        screenX = 534;
                        screenY = 180;
                        break;
                    case 7:
                        screenX = 106;
                        screenY = 300;
                        break;
                    case 8:
                        screenX = 320;
                        screenY = 300;
                        break;
                    case 9:
                        screenX = 534;
                        screenY = 300;
                        break;
                    default:
                        break;
                }

                bubble.setPosition(screenX, screenY);
                // The tap area is a 40x40 square centred on the bubble.
                setHitArea(3, 53, 28, screenX - 20, screenY - 20, 40, 40);
                bubble.update(GameScreen.frameDelta);
                bubble.paint();
                // While a choice is open, any running bonus display is cancelled, so the block
                // below never draws the bubble twice.
                bonusTimer = 0;
            }

            if (bonusTimer > 0) {
                bonusTimer -= GameScreen.frameDelta;
                int spriteX = 0;
                int spriteY = 0;
                switch (bubbleIndex) {
                    case 1:
                        spriteX = 106;
                        spriteY = 60;
                        break;
                    case 2:
                        spriteX = 320;
                        spriteY = 30;
                        break;
                    case 3:
                        spriteX = 534;
                        spriteY = 60;
                        break;
                    case 4:
                        spriteX = 106;
                        spriteY = 180;
                        break;
                    case 5:
                        spriteX = 320;
                        spriteY = 180;
                        break;
                    case 6:
                        spriteX = 534;
                        spriteY = 180;
                        break;
                    case 7:
                        spriteX = 106;
                        spriteY = 300;
                        break;
                    case 8:
                        spriteX = 320;
                        spriteY = 300;
                        break;
                    case 9:
                        spriteX = 534;
                        spriteY = 300;
                        break;
                    default:
                        break;
                }

                bubble.setPosition(spriteX, spriteY);
                setHitArea(3, 53, 28, spriteX - 20, spriteY - 20, 40, 40);
                bubble.update(GameScreen.frameDelta);
                bubble.paint();
            }
        }

        if (state == 1) {
            drawMessage();
        }
    }

    private void runGameLoop() throws Exception {
        // Requests a collection once every 1000 frames.
        if (tickCount % 1000 == 0) {
            System.gc();
        }

        int currentKeys = GameScreen.pollKey();

        // Bubble choices 1..9 map to key codes 7..15. Pressing the matching key closes the choice
        // and marks the bubble for refresh.
        if (bubbleIndex > 0 && currentKeys == 6 + bubbleIndex) {
            bubbleNeedsRefresh = true;
            awaitingChoice = false;
        }

        if (helpKeyPressed) {
            helpKeyPressed = false;
            bubbleNeedsRefresh = true;
            awaitingChoice = false;
        }

        int animTick = 0;
        tickAccumulator += GameScreen.frameDelta;
        // Game logic steps at most once per 66 ms, however long the frame was. The remainder is
        // kept, so the phase carries over. Example: 60 carried plus a delta of 80 gives 140, which
        // sets animTick and keeps 8. A second step that the frame covered is dropped, not run.
        if (tickAccumulator >= 66) {
            tickAccumulator %= 66;
            animTick = 1;
        }
        GameScreen.stepWait = 66 - tickAccumulator;

        switch (state) {
            case 0:
                if (levelIndex == 2) {
                    // On level 2 the fade fires after a random pause drawn from
                    // GameScreen.random(50, 150), counted in loop calls.
                    if (idleDelay > 0) {
                        --idleDelay;
                    } else {
                        FadeTransition.trigger();
                        idleDelay = GameScreen.random(50, 150);
                    }
                }

                if (animTick != 0) {
                    if (currentKeys == 17 || selectPending) {
                        bottomHud = !bottomHud;
                        selectPending = false;
                    }

                    stopBackgroundCinematics();
                }
                break;
            case 1:
                switch (textPhase) {
                    case 0:
                        if (GameScreen.isKeyDown(11) || GameScreen.isKeyDown(5)) {
                            scrollPos += linesPerPage;
                            GameScreen.consumeKeys();
                        }

                        // Paging past the end steps back one page, so the last page stays on
                        // screen while the text slides out in phase 2.
                        if (scrollPos >= scrollMax) {
                            scrollPos -= linesPerPage;
                            textPhase = 2;
                        }
                        break;
                    case 1:
                        // The slide moves by slideSpeed per 1024 ms of frame time, since * binds
                        // tighter than >>. Example: slideSpeed 640 and a delta of 32 give 20 per
                        // frame.
                        textSlide -= PanelMetrics.slideSpeed * GameScreen.frameDelta >> 10;

                        if (textSlide <= 0) {
                            textSlide = 0;
                            textPhase = 0;
                            resetButtonCount();
                        }
                        break;
                    case 2:
                        textSlide += PanelMetrics.slideSpeed * GameScreen.frameDelta >> 10;

                        if (textSlide >= GameScreen.toFixed(65)) {
                            // Returns to the state that was active before the text was shown. A
                            // pending confirmation is only revealed once the text panel has gone.
                            setState(resumeState);
                            resetButtonCount();
                            if (confirmTimer != 0 && !confirmShown) {
                                confirmShown = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                if (animTick != 0) {
                    stopBackgroundCinematics();
                    updateScripts();
                }
                break;
            case 3:
                if (animTick != 0) {
                    returnToMap();
                }
                break;
            case 5:
                resetButtonCount();
                updateDialogChoice();
                break;
            case 7:
            case 8:
                hintState++;
                // Hint states end after 450 loop calls, or at once when no pickups remain.
                if (pickupCount == 0 || hintState > 450) {
                    pickupCount = 0;
                    setState(resumeState);
                }
                if (animTick != 0) {
                    stopBackgroundCinematics();
                }
                break;
            case 11:
                if (animTick != 0) {
                    stopBackgroundCinematics();
                }
                break;
            default:
                break;
        }

        if (!hero.hidden && state != 1 && state != 5 && state != 9) {
            if (activeEntity != null) {
                int leadX = 0;
                int leadY = 0;
                if (hero != null) {
                    // Facing direction (0-7) decides how far the camera leads ahead of the target
                    int direction;
                    if (activeEntity.kind != 7 && activeEntity.kind != 15) {
                        if (hero.stats[3] == 0) {
                            direction = hero.getHeading();
                        } else if (hero.stats[17] == 0) {
                            direction = 0;
                        } else if (hero.stats[17] == 2) {
                            direction = 2;
                        } else if (hero.stats[17] == 4) {
                            direction = 4;
                        } else {
                            direction = 6;
                        }
                    } else {
                        direction = 0;
                    }

                    // stats[7] set forces direction 4, which gives a downward lead only.
                    if (hero.stats[7] == 1) {
                        direction = 4;
                    }

                    // Directions 1..3 lead the camera right and 5..7 lead it left. 0 and 4 give no
                    // horizontal lead.
                    if (direction > 0 && direction < 4) {
                        leadX = GameScreen.toFixed(106);
                    } else if (direction > 4 && direction < 8) {
                        leadX = -GameScreen.toFixed(106);
                    }

                    // Directions 3..5 lead downward. 2 and 6 give no vertical lead. 0, 1 and 7
                    // lead upward, and kinds 7 and 15 lead further up (140 instead of 60).
                    if (direction >= 2 && direction <= 6) {
                        if (direction > 2 && direction < 6) {
                            leadY = GameScreen.toFixed(60);
                        }
                    } else if (activeEntity.kind != 7 && activeEntity.kind != 15) {
                        leadY = -GameScreen.toFixed(60);
                    } else {
                        leadY = -GameScreen.toFixed(140);
                    }
                }

                // Locked mode overrides the computed lead with a fixed upward offset.
                if (locked) {
                    leadX = 0;
                    leadY = -GameScreen.toFixed(40);
                }
                int entityX;
                int entityY;

                if (Unit.cloaked) {
                    entityX = GameScreen.clampToLimit(hero.alternateTarget.posX, camLimitX);
                    entityY = GameScreen.clampToLimit(hero.alternateTarget.posY, camLimitY);
                    snapped = false;
                } else if (hero.stats[21] == 1) {
                    entityX = GameScreen.clampToLimit(Unit.aimPoint[0], camLimitX);
                    entityY = GameScreen.clampToLimit(Unit.aimPoint[1], camLimitY);
                    snapped = false;
                } else if (hero.childA != null && !Unit.inVehicle && !Unit.warping) {
                    // Frames the midpoint between the hero and childA. + binds tighter than >>, so
                    // this is the average. The lead is only added in the last branch.
                    entityX = GameScreen.clampToLimit(hero.posX + hero.childA.posX >> 1, camLimitX);
                    entityY = GameScreen.clampToLimit(hero.posY + hero.childA.posY >> 1, camLimitY);
                } else {
                    entityX = GameScreen.clampToLimit(activeEntity.posX, camLimitX) + leadX;
                    entityY = GameScreen.clampToLimit(activeEntity.posY, camLimitY) + leadY;
                }

                // Once the camera has reached its target while the hero is in action 128, it stops
                // stepping. It resumes when the entity drifts more than 10 units from the snapped
                // spot or the state leaves 0. Kinds 7 and 15 always step, at fastCameraSpeed.
                if (activeEntity.kind != 7 && activeEntity.kind != 15) {
                    if (snapped) {
                        if (GameScreen.abs(lastTargetX - activeEntity.posX) > GameScreen.toFixed(10)
                                || GameScreen.abs(lastTargetY - activeEntity.posY) > GameScreen.toFixed(10)
                                || state != 0) {
                            snapped = false;
                        }
                    } else {
                        camera.stepToward(entityX, entityY, ScreenMetrics.cameraSpeed);
                        lastTargetX = activeEntity.posX;
                        lastTargetY = activeEntity.posY;

                        if (camera.posX == entityX && camera.posY == entityY && hero.action == Unit.IDLE) {
                            snapped = true;
                        }
                    }
                } else {
                    camera.stepToward(entityX, entityY, ScreenMetrics.fastCameraSpeed);
                }

                if (regenDelay > 0) {
                    --regenDelay;
                } else if (hero.health < hero.hits
                        && (hero.action == Unit.IDLE
                        || hero.action == Unit.AIM
                        || hero.action == Unit.MOUNTED)
                        || hero.stats[7] == 1) {
                    hero.heal(15);
                    // Shows the health overlay for 2500 ms of frame time.
                    hurtTimer = 2500;
                }

                int shakeX = 0;
                int shakeY = 0;
                if (shakeFrames > 0) {
                    --shakeFrames;
                    int shakeDir;
                    // A roll equal to the last shake direction is swapped for its opposite, so two
                    // consecutive frames never shake the same way. The directions are 0 up, 1
                    // right, 2 down and 3 left, each by shakeAmount pixels. shakeFrames counts
                    // the shake frames that remain.
                    if ((shakeDir = GameScreen.random(0, 4)) == shakeDirection) {
                        shakeDirection = (shakeDir + 2) % 4;
                    } else {
                        shakeDirection = shakeDir;
                    }
                    shakeX = shakeDirection == 1 ? shakeAmount : shakeDirection == 3 ? -shakeAmount : 0;
                    shakeY = shakeDirection == 0 ? -shakeAmount : shakeDirection == 2 ? shakeAmount : 0;
                }

                pushOutOfBlockers();
                Sprite.setLayerOrigin(1, GameScreen.fromFixed(camera.posX) + shakeX, GameScreen.fromFixed(camera.posY) + shakeY);
                // Stores the visible rectangle of layer 1 in fixed point, in the order left, top,
                // right, bottom.
                viewRect[0] = GameScreen.toFixed(Sprite.getLayerX(1));
                viewRect[1] = GameScreen.toFixed(Sprite.getLayerY(1));
                viewRect[2] = GameScreen.toFixed(Sprite.getLayerX(1) + GameScreen.screenWidth());
                viewRect[3] = GameScreen.toFixed(Sprite.getLayerY(1) + GameScreen.screenHeight());
            }

            if (hero.vehicle != null && Unit.inVehicle) {
                hero.vehicle.driveVehicle();
            }
        } else {
            // Shake still runs while the camera is not following anything, but it moves only layer
            // 1 from the current camera position.
            if (shakeFrames > 0) {
                --shakeFrames;
                int shakeDir;
                if ((shakeDir = GameScreen.random(0, 4)) == shakeDirection) {
                    shakeDirection = (shakeDir + 2) % 4;
                } else {
                    shakeDirection = shakeDir;
                }
                int offsetX = shakeDirection == 1 ? shakeAmount : shakeDirection == 3 ? -shakeAmount : 0;
                int offsetY = shakeDirection == 0 ? -shakeAmount : shakeDirection == 2 ? shakeAmount : 0;
                Sprite.setLayerOrigin(1, GameScreen.fromFixed(camera.posX) + offsetX, GameScreen.fromFixed(camera.posY) + offsetY);
            }
        }

        FadeTransition.update();

        if (hero != null && wavesActive) {
            Unit.updateWaves();
        }

        Unit.tickAll();
        Unit.moveAll();
        updateEntityDrawPositions();
        updateMinimap();
        // The direction areas and the action button around the hero, every frame (tick trims
        // the areas to 5), before the minimap button, which must stay the last area.
        if (isInputEnabled()) {
            layoutHudButtons();
        }

        // This holds unless menu mode is on and stats[21] is not 1. The HUD button hit area sits
        // at x 534 with the bottom HUD and at x 620 without it.
        if (!isInMenuMode() && hero.stats[21] != 1 || hero.stats[21] == 1) {
            if (flags[40] != 1 && !fastForward) {
                return;
            }
            if (!Unit.inVehicle) {
                if (bottomHud) {
                    setHitArea(getButtonCount(), 35, 16, 534, 0, 20, 35);
                    return;
                }
                setHitArea(getButtonCount(), 35, 16, 620, 0, 20, 35);
            }
        }
    }

    static void setState(int newState) {
        int returnState = resumeState;
        // resumeState remembers the state being left, and is what text and hint states return to.
        // Entering state 3 leaves it alone, so a pass through state 3 does not overwrite it.
        if (newState != 3) {
            resumeState = state;
        }
        // A message started during a message (or a wait during a wait) still returns to the
        // state before the first one.
        if (newState == state) {
            resumeState = returnState;
        }

        switch (newState) {
            // The camera follows the hero on the ground and the vehicle when in one. If
            // neither applies, activeEntity keeps its old value.
            case 0:
                if (hero != null && !Unit.inVehicle) {
                    activeEntity = hero;
                    break;
                }
                if (hero != null && hero.vehicle != null) {
                    activeEntity = hero.vehicle;
                }
                break;
            case 1:
                if (hero != null) {
                    hero.stats[21] = 0;
                    hero.stats[22] = 0;
                }
                break;
            case 2:
                camera.handleCommand(22, -1);
                break;
            case 5: {
                if (currentUnit.kind == 2) {
                    dialogAvatar = new Sprite(Unit.objectSprites[currentUnit.spriteIndex], 0, 0);
                } else {
                    dialogAvatar = new Sprite(Unit.characterSprites[currentUnit.spriteIndex], 0, 0);
                }

                dialogAvatar.setAnimation(0, -1);
                dialogAvatar.setPosition(433, 163);

                short[] keyLayout;
                dialogLineData = new short[(keyLayout = sprites[2].wrapLines(dialogKey, 205)).length];
                try {
                    GameScreen.copyArray(keyLayout, 0, dialogLineData, 0, keyLayout.length);
                } catch (Exception e) {
                }
                arrowSprite = new Sprite(Unit.characterSprites[hero.spriteIndex], 0, 0);
                arrowSprite.setAnimation(0, -1);
                arrowSprite.setPosition(230, 269);
                fullText = "";
                lineOffsets = new int[dialogLineCount];
                lineData = new short[dialogLineCount][];

                // Each option is prefixed "- (n) " with n counted from 1. lineOffsets keeps the
                // first layout value of each option's own wrap at width 147, and fullText collects
                // all options for one combined layout.
                for (int index = 0; index < dialogLineCount; ++index) {
                    String lineText = getText(dialogLines[index][0]);
                    String text = "- (" + (index + 1) + ") " + lineText + "\n";
                    short[] list = sprites[2].wrapLines(text, 147);
                    lineOffsets[index] = list[0];
                    lineData[index] = list;
                    fullText = fullText.concat(text);
                }

                short[] fullLayout;
                fullTextData = new short[(fullLayout = sprites[2].wrapLines(fullText, 147)).length];
                try {
                    GameScreen.copyArray(fullLayout, 0, fullTextData, 0, fullLayout.length);
                } catch (Exception e) {
                }
                lineCursor = 0;
                selectPressed = false;
                actionQueued = false;
                break;
            }
            default:
                break;
        }

        // state is assigned last, so every case above still sees the previous state.
        state = newState;
    }

    private static void showMessage(String text) {
        if (state != 2) {
            hero.stopMovement();
        }

        creditsText = text;
        linesPerPage = 3;
        if (hasSpeaker) {
            // Text wraps narrower (552 versus 592) when hasSpeaker is set. The padded line count
            // from wrapText becomes the scroll limit.
            measuredWidths = sprites[2].wrapLines(creditsText, 552);
        } else {
            measuredWidths = sprites[2].wrapLines(creditsText, 592);
        }

        wrapText(creditsText, measuredWidths, pageLines, linesPerPage);
        scrollMax = pageLines[0];
        scrollPos = 0;
    }

    // Copies the line breaks of src into dst; a blank line pads the current page with empty
    // lines up to the next multiple of lineCount.
    private static void wrapText(String text, short[] src, short[] dst, int lineCount) {
        int totalLines = src[0];
        short lineStart = 0;
        int dstIndex = 0;

        for (int i = 0; i < src[0]; ++i) {
            if (src[2 * i + 2] == 0) {
                if (text.charAt(lineStart) == '\n' && text.charAt(lineStart + 1) == '\n') {
                    dst[2 * (dstIndex - 1) + 1] = (short) (dst[2 * (dstIndex - 1) + 1] + 2);
                    --totalLines;

                    while (dstIndex % lineCount != 0) {
                        dst[2 * dstIndex + 1] = (short) (lineStart + 2);
                        dst[2 * dstIndex + 2] = 0;
                        ++dstIndex;
                        ++totalLines;
                    }
                }
            } else {
                dst[2 * dstIndex + 1] = src[2 * i + 1];
                dst[2 * dstIndex + 2] = src[2 * i + 2];
                ++dstIndex;
            }

            // lineStart is the previous line's end offset, so the "\n\n" test reads the two
            // characters that follow the last break.
            lineStart = src[2 * i + 1];
        }
        // The count stored in dst includes the padding lines and leaves out the folded empty
        // lines, so it can differ from src[0].
        dst[0] = (short) totalLines;
    }

    private static void drawProximityWarning() {
        // Above proximityFar the frame swaps every 20 frames, above proximityMid every 10, and
        // otherwise every 5. The vibration runs on the frames in between.
        if (enemyDistance > proximityFar) {
            if (tickCount % 20 != 0) {
                sprites[9].drawFrame(GameScreen.screenGraphics, 95, 320, 300, 0);
                vibrate(50);
            } else {
                sprites[9].drawFrame(GameScreen.screenGraphics, 96, 320, 300, 0);
            }
        } else if (enemyDistance > proximityMid) {
            if (tickCount % 10 != 0) {
                sprites[9].drawFrame(GameScreen.screenGraphics, 97, 320, 300, 0);
                vibrate(50);
            } else {
                sprites[9].drawFrame(GameScreen.screenGraphics, 98, 320, 300, 0);
            }
        } else if (tickCount % 5 != 0) {
            vibrate(50);
            sprites[9].drawFrame(GameScreen.screenGraphics, 99, 320, 300, 0);
        } else {
            sprites[9].drawFrame(GameScreen.screenGraphics, 100, 320, 300, 0);
        }

        // spread is the progress within the current round, offset by capacity + 5 and scaled to
        // ±50 pixels. proximityRange must be nonzero. Example: enemyDistance 130, proximityRange 100 and capacity
        // 5 give 20, then 10, so the two halves are drawn at 310 and 331.
        int spread = enemyDistance % proximityRange - (Unit.capacity + 5);
        spread = spread * 50 / proximityRange;
        sprites[9].drawFrame(GameScreen.screenGraphics, 101, 320 - spread, 300, 0);
        // The second half uses transform 1 and sits one pixel right, mirroring the first around x
        // 320.
        sprites[9].drawFrame(GameScreen.screenGraphics, 101, 321 + spread, 300, 1);

        // On level 11 the two prompt lines are skipped while the text state is up.
        if (levelIndex == 11) {
            if (state != 1) {
                drawLocalizedText(3, 0, getText(166), GameScreen.screenWidth() >> 1, 280, 3);
                drawLocalizedText(3, 0, getText(167), GameScreen.screenWidth() >> 1, 324, 3);
                return;
            }
        } else {
            drawLocalizedText(3, 0, getText(164), GameScreen.screenWidth() >> 1, 280, 3);
            drawLocalizedText(3, 0, getText(165), GameScreen.screenWidth() >> 1, 324, 3);
        }
    }


















    private void updateHud() throws Exception {
        // The displayed counter moves toward coins by 11 per frame while the gap exceeds 11, then
        // by 1. From 70 toward 100 it goes 81, 92, 93 ... 100. Every change restarts the 30-frame
        // display timer.
        if (shownCoins < coins) {
            if (Math.abs(coins - shownCoins) > 11) {
                shownCoins += 11;
            } else {
                shownCoins++;
            }
            scoreAnimTimer = 30;

        } else if (shownCoins > coins) {
            if (Math.abs(coins - shownCoins) > 11) {
                shownCoins -= 11;
            } else {
                shownCoins--;
            }
            scoreAnimTimer = 30;
        }

        // The counter stays on screen for 30 frames after it settles, or always when levelIndex is
        // above 9.
        if (levelIndex > 9 || scoreAnimTimer > 0) {
            int originalColartbala = shownCoins;
            // The counter shows three digit frames, so 345 draws 3, 4, 5. From 1000 upward the
            // first frame index passes 9.
            int original1 = originalColartbala / 100;
            int original2 = (originalColartbala % 100) / 10;
            int original3 = originalColartbala % 10;
            sprites[9].drawFrame(GameScreen.screenGraphics, 205, 0, 0, 0);

            sprites[9].drawFrame(GameScreen.screenGraphics, original1, 44, 16, 0);
            sprites[9].drawFrame(GameScreen.screenGraphics, original2, 54, 16, 0);
            sprites[9].drawFrame(GameScreen.screenGraphics, original3, 64, 16, 0);
            if (scoreAnimTimer > 0) {
                scoreAnimTimer--;
            }

        }
        if (!Unit.inVehicle && rightSoftKey == -1 && !promptOpen) {
            // The current value is capped at the weapon[2] value before it chooses a frame or bar
            // width.
            if (hero.weapon[1] > hero.weapon[2]) {
                hero.weapon[1] = hero.weapon[2];
            }
            int value = hero.weapon[1];
            int scale = 1;
            if (hero.action == Unit.RELOAD && Unit.isReady(hero.weapon)) {
                value = 0;
            }

            if (Unit.scopeActive) {

                sprites[9].drawFrame(GameScreen.screenGraphics, 93, 535, GameScreen.screenHeight(), 0);
                sprites[9].drawFrame(GameScreen.screenGraphics, hero.grenades[1], 520, 341, 0);
                sprites[9].drawFrame(GameScreen.screenGraphics, 0, 592, 341, 0);
                sprites[9].drawFrame(GameScreen.screenGraphics, 0, 601, 341, 0);
                sprites[9].drawFrame(GameScreen.screenGraphics, 1, 610, 341, 0);
                System.out.println("in Sniper Cine :");

                sprites[17].drawFrame(GameScreen.screenGraphics, 49, 640, 230, 0);
                setHitArea(3, 53, 15, 600, 184, 40, 46);
            } else {
                int spriteWidth;
                int spriteHeight;
                int locY = 0;
                switch (hero.weapon[0]) {
                    case 8:
                        sprites[9].drawFrame(GameScreen.screenGraphics, 94 - hero.weapon[1], 535,
                                GameScreen.screenHeight(), 0);
                        spriteWidth = sprites[9].getFrameWidth(94);
                        spriteHeight = sprites[9].getFrameHeight(94);
                        int frameno = 45;
                        if (hero.stats[21] == 1) {
                            frameno = 47;
                            setHitArea(getButtonCount(), 48, 3, 605, 245, 35, 35);
                        }
                        if (!Unit.garrisoned || (hero.alternateTarget.sprite.state != 1 && !Unit.remoteControl)) {
                            sprites[17].drawFrame(GameScreen.screenGraphics, frameno, 640, 292, 0);
                        }
                        sprites[9].drawFrame(GameScreen.screenGraphics, hero.grenades[1], 520, 341, 0);
                        break;

                    case 11:
                        sprites[9].drawFrame(GameScreen.screenGraphics, 238 - hero.weapon[1], 538,
                                GameScreen.screenHeight(), 0);
                        sprites[9].drawFrame(GameScreen.screenGraphics, hero.grenades[1], 520, 341, 0);
                        spriteWidth = sprites[9].getFrameWidth(94);
                        spriteHeight = sprites[9].getFrameHeight(94);
                        int frameno1 = 45;
                        if (hero.stats[21] == 1) {
                            frameno1 = 47;
                            setHitArea(getButtonCount(), 48, 3, 605, 245, 35, 35);
                        }
                        if (!Unit.garrisoned || (hero.alternateTarget.sprite.state != 1 && !Unit.remoteControl)) {

                            int y = 292;
                            if (frameno1 == 47) {
                                y = 292;
                            } else if (frameno1 == 45) {
                                y = 240;
                            }
                            sprites[17].drawFrame(GameScreen.screenGraphics, frameno1, 640, y, 0);
                        }

                        break;

                    case 1:
                    case 6:
                        spriteWidth = sprites[9].getFrameWidth(25);
                        spriteHeight = sprites[9].getFrameHeight(25);

                        sprites[9].drawFrame(GameScreen.screenGraphics, 25, 535, GameScreen.screenHeight(), locY);
                        sprites[9].drawFrame(GameScreen.screenGraphics, 26, 535, GameScreen.screenHeight(), locY);
                        sprites[9].drawFrame(GameScreen.screenGraphics, hero.grenades[1], 520, 341, 0);
                        break;

                    case 10:
                        sprites[9].drawFrame(GameScreen.screenGraphics, 87, 538, GameScreen.screenHeight(), locY);
                        sprites[9].drawFrame(GameScreen.screenGraphics, hero.grenades[1], 520, 341, 0);
                        spriteWidth = sprites[9].getFrameWidth(87);
                        spriteHeight = sprites[9].getFrameHeight(87);
                        scale = 4;
                        int ammo = hero.weapon[2];
                        // The bar clip width scales weapon[2] so that 2000 fills 60 pixels, plus 2
                        // when it is non-zero. For example, 1000 gives 30 + 2 = 32.
                        int width = ammo * 60 / 2000;
                        if (ammo > 0) {
                            width += 2;
                        }
                        GameScreen.screenGraphics.setClip(540, 313, width, 8);
                        sprites[9].drawFrame(GameScreen.screenGraphics, 88, 538, GameScreen.screenHeight(), locY);
                        // The full-screen clip is restored so the rest of the HUD is not cut to
                        // the bar.
                        GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth(),
                                GameScreen.screenHeight());
                        break;

                    case 5:
                        spriteWidth = sprites[9].getFrameWidth(25);
                        spriteHeight = sprites[9].getFrameHeight(25);
                        sprites[9].drawFrame(GameScreen.screenGraphics, 25, 535, GameScreen.screenHeight(), locY);
                        // The bar here is two pixels per unit plus 2, so a value of 15 gives a
                        // clip width of 32.
                        int width5 = value * 60 / 30;
                        if (value > 0) {
                            width5 += 2;
                        }
                        if (value > 0) {
                            GameScreen.screenGraphics.setClip(540, 313, width5, 8);
                            sprites[9].drawFrame(GameScreen.screenGraphics, 26, 535, GameScreen.screenHeight(),
                                    locY);
                            GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth(),
                                    GameScreen.screenHeight());
                        } else {
                            sprites[9].drawFrame(GameScreen.screenGraphics, 26, 535, GameScreen.screenHeight(),
                                    locY);
                        }
                        sprites[9].drawFrame(GameScreen.screenGraphics, hero.grenades[1], 520, 341, 0);
                        break;

                    default:
                        spriteWidth = sprites[9].getFrameWidth(24);
                        spriteHeight = sprites[9].getFrameHeight(24);
                        sprites[9].drawFrame(GameScreen.screenGraphics, 24 - value, 535, GameScreen.screenHeight(),
                                0);
                        sprites[9].drawFrame(GameScreen.screenGraphics, hero.grenades[1], 580, 341, 0);
                        break;
                }

                if (!(hero.weapon[0] == Unit.SNIPER || hero.weapon[0] == Unit.ROCKET)
                        || (hero.stats[21] == 1 && !Unit.alarmed)
                        || (Unit.garrisoned && (hero.alternateTarget.sprite.state == 1 || Unit.remoteControl))) {
                    if (Unit.garrisoned && (hero.alternateTarget.sprite.state == 1 || Unit.remoteControl)) {
                        sprites[17].drawFrame(GameScreen.screenGraphics, 59, 640, 230, 0);
                    } else {
                        sprites[17].drawFrame(GameScreen.screenGraphics, 49, 640, 230, 0);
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
                if (!(hero.weapon[0] == 1 || hero.weapon[0] == 9)) {
                    // The count is divided by 4 only for weapon type 10. Types 1 and 9 show no
                    // count.
                    int ammo = hero.weapon[2] / scale;

                    int num1 = ammo;
                    int num2 = (num1 % 100) / 10;
                    num1 /= 100;
                    int num3 = ammo % 10;
                    sprites[9].drawFrame(GameScreen.screenGraphics, num1, 592, 341, 0);
                    sprites[9].drawFrame(GameScreen.screenGraphics, num2, 601, 341, 0);
                    sprites[9].drawFrame(GameScreen.screenGraphics, num3, 610, 341, 0);
                }

            }
        }
        if (enemyDistance < proximityRange && state != 2 && state != 1 && state != 5 && hero.stats[21] != 1) {
            drawProximityWarning();
        }

        if (hero.stats[22] == 1) {
            hero.sprite.setAnimation(24, -1);
            drawProgressBar((elapsedTime - Unit.useStartTime), 1000);
        }
        if (levelIndex == 9 && Unit.fieldFlagB) {
            Unit.resetSprite();
        }

        if (showFps) {
            GameScreen.setColor(-1978180);
            GameScreen.fillRect((GameScreen.screenWidth() >> 1) - 23, 0, 45, 15);

            // Adding 1 avoids dividing by zero when frameDelta is 0. A frameDelta of 33 shows 29.
            int fps = 1000 / (GameScreen.frameDelta + 1);

            drawLocalizedText(
                    2,
                    0,
                    "FPS: " + fps,
                    (GameScreen.screenWidth() >> 1) - 23,
                    0,
                    20);
        }

    }

    private static void drawMessage() throws Exception {
        int offset = GameScreen.fromFixed(textSlide);
        if (dialogPanel != null) {
            sprites[9].drawFrame(GameScreen.screenGraphics, 82, GameScreen.screenWidth() >> 1,
                    GameScreen.screenHeight() + offset, 0);

            switch (speakerKind) {
                case 2:
                    if (speakerKind == 2 && speakerSheet == 26) {
                        Unit.objectSprites[speakerSheet].frameSlot = speakerColourMap;
                    }
                    break;
                default:
                    Unit.characterSprites[speakerSheet].frameSlot = speakerColourMap;
                    break;
            }

            dialogPanel.setPosition(dialogPanel.x, 282 + offset + 45 - 26 + 16);
            dialogPanel.update(GameScreen.frameDelta);
            dialogPanel.paint();
            if (dialogPanel.x > GameScreen.screenWidth() >> 1) {
                drawLocalizedText(3, 4, speakerName, 589, 288 + offset, 40);
                drawMessageText(2, 0, 589, 288 + offset, 24);
            } else {
                drawLocalizedText(3, 4, speakerName, 81, 288 + offset, 36);
                drawMessageText(2, 0, 81, 288 + offset, 20);
            }
            sprites[9].drawFrame(GameScreen.screenGraphics, 233, GameScreen.screenWidth() >> 1,
                    GameScreen.screenHeight() + offset, 0);
            // The event sprite and the full 640x360 hit area appear only when textSlide converts to a
            // zero offset. In this branch, that area is set only when gameMode is not 10.
            if (textSlide == 0) {
                eventSprite.setAnimation(1, -1);
                eventSprite.setPosition(203, 237);
                eventSprite.update(GameScreen.frameDelta);
                eventSprite.paint();
                if (gameMode != 10) {
                    setHitArea(3, 53, 8, 0, 0, 640, 360);
                    return;
                }
            }
        } else {
            sprites[9].drawFrame(GameScreen.screenGraphics, 183, GameScreen.screenWidth() >> 1,
                    GameScreen.screenHeight() + offset, 0);
            drawLocalizedText(3, 4, speakerName, 49, 288 + offset, 36);
            drawMessageText(2, 0, 325, 310 + offset - 2, 3);
            if (textSlide == 0) {
                eventSprite.setAnimation(1, -1);
                eventSprite.setPosition(203, 237);
                eventSprite.update(GameScreen.frameDelta);
                eventSprite.paint();
                setHitArea(3, 53, 8, 0, 0, 640, 360);
            }
        }

    }

    /**
     * Drawing the menu needs both units, so nothing is drawn until they exist.
     */
    private static void drawMenuItems() throws Exception {
        if (currentUnit == null || hero == null)
            return;

        sprites[9].drawFrame(GameScreen.screenGraphics, 200, GameScreen.screenWidth() >> 1,
                GameScreen.screenHeight() >> 1, 0);

        if (currentUnit.kind == 2) {
            // For example, direction2 5 selects frame slot 2.
            Unit.objectSprites[currentUnit.spriteIndex].frameSlot = ((currentUnit.direction2 - 1) >> 1);
        } else {
            Unit.characterSprites[currentUnit.spriteIndex].frameSlot = (currentUnit.cooldown % 10);
        }
        dialogAvatar.update(GameScreen.frameDelta);
        dialogAvatar.paint();

        Unit.characterSprites[hero.spriteIndex].frameSlot = (hero.cooldown % 10);
        arrowSprite.update(GameScreen.frameDelta);
        arrowSprite.paint();

        drawLocalizedText(3, 4,
                getText(currentUnit.stats[Unit.cycleLengths[currentUnit.kind]] % 1000),
                255, 100, 3);
        sprites[2].setPalette(0);
        sprites[2].drawWrapped(GameScreen.screenGraphics, dialogKey, dialogLineData, 255, 160, 0, 99, 3);

        // Menu regions are cleared and registered again on every frame, one 100x30 area per line.
        clearMenuSelection();

        for (int i = 0; i < dialogLineCount; i++) {
            sprites[2].setPalette(0);
            sprites[2].drawText(GameScreen.screenGraphics, getText(dialogLines[i][0]), 340,
                    (250 + i * 40), 3);

            // While a choice is queued, the chosen line alternates between two frames each tick
            // for animationTicks ticks. After that, selectPressed is set and updateDialogChoice commits
            // the choice on its next call.
            if (lineCursor == i) {
                if (actionQueued) {
                    if (animationTicks > 0) {
                        if (animationTicks % 2 == 0) {
                            sprites[17].drawFrame(GameScreen.screenGraphics, 40, 342, (250 + i * 40) + 2, 0);
                        } else {
                            sprites[9].drawFrame(GameScreen.screenGraphics, 201, 340, (250 + i * 40), 0);
                        }
                        animationTicks--;
                    } else {
                        actionQueued = false;
                        selectPressed = true;
                    }
                } else {
                    sprites[17].drawFrame(GameScreen.screenGraphics, 40, 342, (250 + i * 40) + 2, 0);
                }

                // The line's text is drawn again so it sits on top of the highlight.
                sprites[2].drawText(GameScreen.screenGraphics, getText(dialogLines[i][0]), 340, (250 + i * 40), 3);

            }
            setMenuRegion(i, i, 290, (250 + i * 40) - 15, 100, 30);
        }
        setSelectedMenu(lineCursor);
    }

    private static void updateDialogChoice() {
        // With no lines there is nothing to move through or choose.
        if (dialogLineCount < 1) {
            return;
        }

        // Input is ignored while the confirm blink plays.
        if (actionQueued) {
            return;
        }
        if (isSelectionActive()) {
            // A touched region moves the cursor only while menuInputLock is set.
            if (menuInputLock) {
                lineCursor = getMenuRegionId();
            }
        }
        if (GameScreen.isKeyDown(8) || GameScreen.isKeyDown(1)) {
            lineCursor--;
            // Moving up from the first line wraps to the last line, and moving down from the last
            // line wraps to 0.
            if (lineCursor < 0) {
                lineCursor = dialogLineCount - 1;
                return;
            }
        } else if (GameScreen.isKeyDown(14) || GameScreen.isKeyDown(2)) {
            lineCursor++;
            if (lineCursor >= dialogLineCount) {
                lineCursor = 0;
                return;
            }
        } else if (GameScreen.isKeyDown(11) || GameScreen.isKeyDown(5) || selectPressed) {
            // The first confirm press only starts a 10-tick blink. The choice is applied once
            // drawMenuItems has set selectPressed.
            if (!selectPressed) {
                actionQueued = true;
                if (animationTicks == 0) {
                    animationTicks = 10;
                }
                return;
            }
            setState(resumeState);
            truncateMenuRegions(0);
            // Column 1 of the chosen dialog line is the value passed on.
            runCommand(100, 0,
                    dialogLines[lineCursor][1], -1, -1);
            GameScreen.consumeKeys();
        }
    }

    private static void paintOverlay(boolean useLight) {
        // Tiles are placed on a 25-pixel grid until the screen edge. The last row and column may
        // overhang.
        for (int x = 0; x < GameScreen.screenWidth(); x += 25) {
            for (int y = 0; y < GameScreen.screenHeight(); y += 25) {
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

    private static void restoreCheckpoint() {
        locked = false;
        // The respawn that script 144 asked for (respawnPending) is done once the hero is restored.
        respawnPending = false;
        // Only ammo slots 2, 5, 8, 10 and 11 are restored from checkpointAmmo; the other slots keep
        // their values.
        if (Unit.ammoCounts == null) {
            Unit.ammoCounts = new int[12];
        }

        Unit.ammoCounts[5] = checkpointAmmo[5];
        Unit.ammoCounts[11] = checkpointAmmo[11];
        Unit.ammoCounts[8] = checkpointAmmo[8];
        Unit.ammoCounts[10] = checkpointAmmo[10];
        Unit.ammoCounts[2] = checkpointAmmo[2];

        // The restored count becomes the current value only when it is below the getEntry limit
        // for that weapon.
        if (Unit.ammoCounts[hero.weapon[0]] < Unit.getEntry(hero.weapon[0], 2)) {
            hero.weapon[1] = Unit.ammoCounts[hero.weapon[0]];
        }
        coins = checkpointCoins;
        shownCoins = checkpointCoins;
        hero.weapon[2] = Unit.ammoCounts[hero.weapon[0]];
        // A weapon with no ammo left makes the player advance state.
        if (hero.weapon[2] <= 0) {
            hero.nextWeapon();
        }
        hero.grenades[1] = Unit.ammoCounts[2];
        hero.grenades[2] = Unit.ammoCounts[2];
        if (hero.grenades[1] > 0) {
            hero.grenades[4] = 0;
            hero.grenades[3] = 0;
        }
        hero.posX = checkpointPos[0];
        hero.posY = checkpointPos[1];
        if (pendingItemId > 0) {
            runCommand(100, 0, pendingItemId,
                    -1, -1);
        }
        runCommand(113, hero.team, -1, -1, -1);
        runCommand(132, 0, 0, -1, -1);
        // A non-zero checkpointVehicleId is used as a unit id. The player takes that unit's position and
        // gets into it; otherwise the player becomes the active entity.
        if (checkpointVehicleId != 0) {
            hero.vehicle = Unit.findById(checkpointVehicleId);
            hero.vehicle.posX = hero.posX;
            hero.vehicle.posY = hero.posY;
            hero.enterVehicle();
        } else {
            hero.vehicle = null;
            activeEntity = hero;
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
                array[y * 80 + x] = argb;
            }
            alpha -= 21;
        }

        gfxLogo = Image.createRGBImage(array, 80, 10, true);
        fadeCount = 86;
        // Map pixels are scaled by 2/16, i.e. 1/8. These are the largest scroll offsets that keep
        // the 80x76 window inside the scaled map.
        minimapMaxScrollX = (Sprite.getMapWidth(1) * 2) - 80;
        minimapMaxScrollY = (Sprite.getMapHeight(1) * 2) - 76;
        System.gc();
    }

    private static void drawMinimapPanel(Graphics graphics) {
        drawMinimap(graphics);
        drawMinimapBlips(graphics);
        GameScreen.screenGraphics.setClip(170, 0, 70, 70);
        GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
    }

    private static void updateMinimap() {
        // The player's position is divided by 8 and shifted by half the window, which centres the
        // player. For example, pixel x 800 gives 100 - 40 = 60, clamped below to the scroll range.
        minimapScrollX = ((GameScreen.fromFixed(hero.posX) * 2) / 16) - 40;
        minimapScrollY = ((GameScreen.fromFixed(hero.posY) * 2) / 16) - 38;

        // The fade cycle counts down one per call from 86 to 0; the call that would make it -1
        // resets it to 86, so one sweep lasts 87 calls.
        fadeCount = --fadeCount + 10 < 10 ? 86 : fadeCount;

        if (minimapScrollX < 0) {
            minimapScrollX = 0;
        } else if (minimapScrollX > minimapMaxScrollX) {
            minimapScrollX = minimapMaxScrollX;
        }
        if (minimapScrollY < 0) {
            minimapScrollY = 0;
        } else if (minimapScrollY > minimapMaxScrollY) {
            minimapScrollY = minimapMaxScrollY;
        }

        scrollMinimap(minimapScrollX, minimapScrollY);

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
                    spriteX = minimapLeft + (((GameScreen.fromFixed(unit.posX) * 2) / 16) - minimapScrollX);
                    spriteY = 10 + (((GameScreen.fromFixed(unit.posY) * 2) / 16) - minimapScrollY);

                    if (spriteX > startX && spriteX < endX && spriteY > 8 && spriteY < 84) {
                        data = targetIcons;

                    }
                } else if (unit.kind == 6 || unit.kind == 11) {
                    // Kind 6 units with action 7, kind 11 units with action 5, and units flagged
                    // hiddenOnMinimap get no blip.
                    if (!unit.hiddenOnMinimap
                            && ((unit.kind == 6 && unit.action != 7)
                                    || (unit.kind == 11 && unit.action != 5))) {
                        spriteX = minimapLeft + (((GameScreen.fromFixed(unit.posX) * 2) / 16) - minimapScrollX);
                        spriteY = 10 + (((GameScreen.fromFixed(unit.posY) * 2) / 16) - minimapScrollY);

                        if (spriteX > startX && spriteX < endX && spriteY > 8 && spriteY < 84) {
                            data = selectBlipImage(unit);
                            if (Unit.alarmTimer <= 50) {
                                drawBlipLabel(graphics, unit, spriteX, spriteY);
                            }
                        }
                    }
                } else if (unit.kind == 17) {
                    spriteX = minimapLeft + (((GameScreen.fromFixed(unit.posX) * 2) / 16) - minimapScrollX);
                    spriteY = 10 + (((GameScreen.fromFixed(unit.posY) * 2) / 16) - minimapScrollY);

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
                if (effective != 3) {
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
        return alpha | rgb & 0x00FFFFFF;
    }

    private static void drawBlipLabel(Graphics graphics, Unit unit, int x, int y) {
        sprites[9].drawFrame(graphics, 223 + unit.getHeading(), x, y, 0);
    }

    private static void initMinimap() {
        bufWidth = 82;
        bufHeight = 78;
        minimapPixels = new int[bufWidth * bufHeight];
        setClipRegion(0, 0, 82, 78);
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
        dirtyCellX = -1;
        dirtyCellY = -1;
        dirtyPixelX = -1;
        dirtyPixelY = -1;
    }

    private static void updateDirtyRegion(int px, int py, int cellW, int cellH, int spanX,
            int spanY) {
        // convert pixel coordinates to cell coordinates (integer division)
        int cellX = px / cellW;
        int cellY = py / cellH;
        int firstX = dirtyPixelX / cellW;
        int firstY = dirtyPixelY / cellH;
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        // still in the same cell: only remember the new position
        if (cellX == dirtyCellX && cellY == dirtyCellY) {
            dirtyPixelX = px;
            dirtyPixelY = py;
            return;
        }

        // A full redraw happens on the first call after resetDirtyRegion (both cell fields -1) or
        // when the jump from the last position reaches the span on either axis. With cellW 16 and
        // spanX 5, a move from pixel 40 to 120 goes from cell 2 to 7, a difference of 5, which
        // counts as a full redraw.
        if ((dirtyCellX == -1 && dirtyCellY == -1)
                || ((cellX - firstX < 0 ? -(cellX - firstX) : cellX - firstX) >= spanX)
                || ((cellY - firstY < 0 ? -(cellY - firstY) : cellY - firstY) >= spanY)) {
            // first call or moved too far: redraw the whole span
            left = cellX;
            top = cellY;
            right = cellX + spanX;
            bottom = cellY + spanY;
            renderMinimap(left, top, right, bottom);
        } else {

            // anchor cells depend on the direction of motion
            int anchorX = (px >= dirtyPixelX) ? firstX : cellX;
            int anchorY = (py >= dirtyPixelY) ? firstY : cellY;
            int mirrorX = (firstX + cellX) - anchorX;
            int mirrorY = (firstY + cellY) - anchorY;
            // columns newly exposed by horizontal movement
            int leftX = dirtyPixelX < px ? anchorX + spanX : anchorX;
            int rightX = (leftX - anchorX) + mirrorX;

            // keep the strip non-empty
            if (leftX == rightX) {
                if (px > dirtyPixelX) {
                    leftX--;
                } else if (px < dirtyPixelX) {
                    rightX++;
                }
            }
            // The column strip covers spanY rows from the lower of the two cell rows when moving
            // down or holding still, and from the new row when moving up.
            int y0 = dirtyPixelY <= py ? mirrorY : anchorY;
            renderMinimap(leftX, y0, rightX, y0 + spanY);
            // rows newly exposed by vertical movement
            left = mirrorX;
            right = anchorX + spanX;
            // The row strip lies below the old span when moving down and at the new top row when
            // moving up. It spans the columns from mirrorX to anchorX + spanX.
            top = dirtyPixelY < py ? anchorY + spanY : anchorY;
            bottom = dirtyPixelY < py ? mirrorY + spanY : mirrorY;

            // keep the strip non-empty
            if (top == bottom) {
                if (py > dirtyPixelY) {
                    top--;
                } else if (py < dirtyPixelY) {
                    bottom++;
                }
            }
            renderMinimap(left, top, right, bottom);
        }
        // remember the last cell and position
        dirtyCellX = cellX;
        dirtyCellY = cellY;
        dirtyPixelX = px;
        dirtyPixelY = py;

    }




    private static void scrollMinimap(int x, int y) {
        updateDirtyRegion(x, y, 2, 2, 41, 39);
    }

    // plots the tiles of the given range into the minimap buffer
    private static void renderMinimap(int fromX, int fromY, int toX, int toY) {
        if (toX > Sprite.getMapWidth(1)) {
            toX = Sprite.getMapWidth(1);
        }
        if (toY > Sprite.getMapHeight(1)) {
            toY = Sprite.getMapHeight(1);
        }
        // If either range is empty nothing is plotted, and the clip region stays unchanged.
        if (fromX != toX && fromY != toY) {
            GameEngine.setClipRegion(0, 0, 82, 78);
            for (int x = fromX; x < toX; x++) {
                for (int y = fromY; y < toY; y++) {
                    GameEngine.plotMinimapCell(x, y);
                }
            }
        }
    }

    /**
     * Tile coordinates wrap into the 82x78 buffer at two pixels per tile, so tile 41 lands on
     * column 0 again. Tiles without flag 8 get one colour and tiles with it the other.
     */
    private static void plotMinimapCell(int x, int y) {
        int pixelX = x * 2 % 82;
        int pixelY = y * 2 % 78;
        if (!GameEngine.hasTileFlag(x, y, 8)) {
            GameEngine.fillPixels(withAlpha(160, 10730278), pixelX, pixelY, 2, 2);
            return;
        }
        GameEngine.fillPixels(withAlpha(160, 7835392), pixelX, pixelY, 2, 2);
    }

    // draws the wrapping minimap buffer as four tiles
    private static void drawMinimap(Graphics graphics) {
        int offsetX = GameEngine.minimapScrollX % 82;
        int offsetY = GameEngine.minimapScrollY % 78;
        int leftWidth = 82 - offsetX;
        int rightWidth = 82 - leftWidth;
        int topHeight = 78 - offsetY;
        int bottomHeight = 78 - topHeight;
        GameEngine.blitMinimap(graphics, minimapLeft, 10, leftWidth, topHeight, minimapLeft - offsetX, 10 - offsetY);
        GameEngine.blitMinimap(graphics, minimapLeft + leftWidth, 10, rightWidth, topHeight, minimapLeft + leftWidth, 10 - offsetY);
        GameEngine.blitMinimap(graphics, minimapLeft, 10 + topHeight, leftWidth, bottomHeight, minimapLeft - offsetX, 10 + topHeight);
        GameEngine.blitMinimap(graphics, minimapLeft + leftWidth, 10 + topHeight, rightWidth, bottomHeight, minimapLeft + leftWidth, 10 + topHeight);
    }

    /**
     * clipRight and clipBottom act as width and height measured from clipLeft and clipTop. After
     * trimming, an empty or negative size draws nothing.
     */
    private static void blitMinimap(Graphics graphics, int x, int y, int width, int height, int drawX, int drawY) {
        if (x < clipLeft) {
            width = width - clipLeft + x;
            x = clipLeft;
        }
        if (y < clipTop) {
            height = height - clipTop + y;
            y = clipTop;
        }
        if (x + width > clipLeft + clipRight) {
            width = clipLeft + clipRight - x;
        }
        if (y + height > clipTop + clipBottom) {
            height = clipTop + clipBottom - y;
        }
        if (width > 0 && height > 0) {
            graphics.setClip(x, y, width, height);
            // The whole buffer is drawn each time with alpha processing, and only the clip limits
            // what shows.
            graphics.drawRGB(minimapPixels, 0, bufWidth, drawX, drawY, bufWidth, bufHeight, true);
        }
    }

    /**
     * The region is clamped to the buffer. A non-positive size gives an all-zero region, so later
     * fills write nothing.
     */
    private static void setClipRegion(int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            GameEngine.clipRect[0] = Math.max(x, 0);
            GameEngine.clipRect[1] = Math.max(y, 0);
            GameEngine.clipRect[2] = Math.min(x + width, bufWidth) - GameEngine.clipRect[0];
            GameEngine.clipRect[3] = Math.min(y + height, bufHeight) - GameEngine.clipRect[1];
            return;
        }
        GameEngine.clipRect[3] = 0;
        GameEngine.clipRect[2] = 0;
        GameEngine.clipRect[1] = 0;
        GameEngine.clipRect[0] = 0;
    }

    /**
     * The width or height comes out zero or negative when there is no overlap, and fillPixels then
     * skips its loops.
     */
    private static void intersectClip(int x, int y, int width, int height) {
        GameEngine.clipRectOut[0] = Math.max(GameEngine.clipRect[0], x);
        GameEngine.clipRectOut[1] = Math.max(GameEngine.clipRect[1], y);
        GameEngine.clipRectOut[2] = Math.min(GameEngine.clipRect[0] + GameEngine.clipRect[2], x + width) - GameEngine.clipRectOut[0];
        GameEngine.clipRectOut[3] = Math.min(GameEngine.clipRect[1] + GameEngine.clipRect[3], y + height) - GameEngine.clipRectOut[1];
    }

    private static void fillPixels(int color, int x, int y, int width, int height) {
        GameEngine.intersectClip(x, y, width, height);
        int left = GameEngine.clipRectOut[0];
        int top = GameEngine.clipRectOut[1];
        int clippedWidth = GameEngine.clipRectOut[2];
        int clippedHeight = GameEngine.clipRectOut[3];
        for (int row = top; row < top + clippedHeight; row++) {
            for (int column = left; column < left + clippedWidth; column++) {
                GameEngine.minimapPixels[row * bufWidth + column] = color;
            }
        }
    }

    // off-screen units get a target on the screen edge along the line from the player
    public static void setTarget(Unit unit) {
        if (GameEngine.projectilePos == null) {
            GameEngine.projectilePos = new int[2];
        }
        GameEngine.projectileFlying = true;
        if (unit.screenX > GameScreen.screenWidth() || unit.screenY > GameScreen.screenHeight() || unit.screenX < 0 || unit.screenY < 0) {
            int edgeY;
            int edgeX = edgeY = -1;
            if (GameScreen.clipLine(GameScreen.fromFixed(Unit.aimPoint[0]) - Sprite.getLayerX(1), GameScreen.fromFixed(Unit.aimPoint[1]) - Sprite.getLayerY(1), unit.screenX, unit.screenY, 0, 0, GameScreen.screenWidth(), GameScreen.screenHeight()) != 0) {
                if (GameScreen.clipPoints[0][0] >= GameScreen.fromFixed(Unit.aimPoint[0]) && GameScreen.clipPoints[0][0] <= unit.screenX || GameScreen.clipPoints[0][0] <= GameScreen.fromFixed(Unit.aimPoint[0]) && GameScreen.clipPoints[0][0] >= unit.screenX) {
                    if (GameScreen.clipPoints[1][0] >= GameScreen.fromFixed(Unit.aimPoint[0]) && GameScreen.clipPoints[1][0] <= unit.screenX || GameScreen.clipPoints[1][0] <= GameScreen.fromFixed(Unit.aimPoint[0]) && GameScreen.clipPoints[1][0] >= unit.screenX) {
                        int secondDistance = GameScreen.clipPoints[1][0] - unit.screenX;
                        if (secondDistance < 0) {
                            secondDistance = - secondDistance;
                        }
                        int firstDistance = GameScreen.clipPoints[0][0] - unit.screenX;
                        if (firstDistance < 0) {
                            firstDistance = - firstDistance;
                        }
                        // When both clip points qualify, the one whose x is nearer the unit is
                        // taken.
                        if (secondDistance > firstDistance) {
                            edgeX = GameScreen.clipPoints[0][0];
                            edgeY = GameScreen.clipPoints[0][1];
                        } else {
                            edgeX = GameScreen.clipPoints[1][0];
                            edgeY = GameScreen.clipPoints[1][1];
                        }
                    } else {
                        edgeX = GameScreen.clipPoints[0][0];
                        edgeY = GameScreen.clipPoints[0][1];
                    }
                } else if (GameScreen.clipPoints[1][0] >= GameScreen.fromFixed(Unit.aimPoint[0]) && GameScreen.clipPoints[1][0] <= unit.screenX || GameScreen.clipPoints[1][0] <= GameScreen.fromFixed(Unit.aimPoint[0]) && GameScreen.clipPoints[1][0] >= unit.screenX) {
                    edgeX = GameScreen.clipPoints[1][0];
                    edgeY = GameScreen.clipPoints[1][1];
                }
            }
            if (edgeX == -1 && edgeY == -1) {
                edgeX = GameScreen.clipPoints[1][0];
                edgeY = GameScreen.clipPoints[1][1];
            }
            // The chosen edge point is in view coordinates. Adding the scroll turns it into map
            // pixels, the same space as the on-screen branch below.
            GameEngine.projectilePos[0] = Sprite.getLayerX(1) + edgeX;
            GameEngine.projectilePos[1] = Sprite.getLayerY(1) + edgeY;
        } else {
            GameEngine.projectilePos[0] = GameScreen.fromFixed(unit.posX);
            GameEngine.projectilePos[1] = GameScreen.fromFixed(unit.posY);
        }
    }
    /**
     * projectilePos must be non-null. It is set to null on arrival, so setTarget has to run again
     * before the next call.
     */
    private static void moveTarget() {
        int step = 0;
        // There are up to three moves per call. Each spawns a -7 unit at the current point and
        // then moves each axis toward Unit.aimPoint. For frameDelta=160 one move is 66*160>>10 = 10
        // pixels.
        while (step < 3) {
            int[] request = new int[4];
            request[0] = -7;
            request[1] = 0;
            request[2] = GameEngine.projectilePos[0];
            request[3] = GameEngine.projectilePos[1];
            Unit.create(request);
            if (GameEngine.projectilePos[0] < GameScreen.fromFixed(Unit.aimPoint[0])) {
                GameEngine.projectilePos[0] = GameEngine.projectilePos[0] + (66 * GameScreen.frameDelta >> 10);
            } else if (GameEngine.projectilePos[0] > GameScreen.fromFixed(Unit.aimPoint[0])) {
                GameEngine.projectilePos[0] = GameEngine.projectilePos[0] - (66 * GameScreen.frameDelta >> 10);
            }
            if (GameEngine.projectilePos[1] < GameScreen.fromFixed(Unit.aimPoint[1])) {
                GameEngine.projectilePos[1] = GameEngine.projectilePos[1] + (66 * GameScreen.frameDelta >> 10);
            } else if (GameEngine.projectilePos[1] > GameScreen.fromFixed(Unit.aimPoint[1])) {
                GameEngine.projectilePos[1] = GameEngine.projectilePos[1] - (66 * GameScreen.frameDelta >> 10);
            }
            // Arrival is a distance under 10. Because the loop breaks here, projectilePos is never
            // read after it is nulled.
            if (GameEngine.approxDistance(GameEngine.projectilePos[0] - GameScreen.fromFixed(Unit.aimPoint[0]), GameEngine.projectilePos[1] - GameScreen.fromFixed(Unit.aimPoint[1])) < 10) {
                GameEngine.projectileFlying = false;
                Unit.cameraSavedX = GameEngine.elapsedTime;
                Unit.spawnGroup(Unit.aimPoint[0], Unit.aimPoint[1], 1, false);
                GameEngine.projectilePos = null;
                break;
            }
            ++step;
        }
    }
    /**
     * Rows are scanned from last to first, and the first complete row wins. Column 0 is the item;
     * columns 1 and up are indices into flags that must all be nonzero. A row of length 1 is
     * always complete. The result is 0 when no row is complete.
     */
    private static int findAvailableItem() {
        int length;
        int item = 0;
        int row = recipes.length - 1;
        while (row >= 0) {
            length = GameEngine.recipes[row].length;
            int complete = 1;
            for (int column = complete; column < length; column++) {
                if (flags[recipes[row][column]] != 0) continue;
                complete = 0;
                break;
            }
            if (complete != 0) {
                item = GameEngine.recipes[row][0];
                // Item 11 falls back to 10 while flags[67] is 0, and item 7 falls back to 11 while
                // flags[68] is 0. Each result is checked once and is not remapped again.
                if (item == 11 && flags[67] == 0) {
                    item = 10;
                } else if (item == 7 && flags[68] == 0) {
                    item = 11;
                }
                break;
            }
            --row;
        }
        return item;
    }
    /**
     * This setter takes a 1-based slot, while the getters and setDoneSlot take 0-based ones.
     * setUnlockedSlot(3) sets bit 2 (value 4). Values outside 1..8 are ignored.
     */
    private static void setUnlockedSlot(int slot) {
        slot = slot - 1;
        if (slot < 8 && slot >= 0) {
            GameEngine.saveChecksum |= 1 << slot;
        }
    }
    private static boolean isUnlockedSlot(int slot) {
        if (slot < 8 && slot >= 0) {
            if ((1 << slot & GameEngine.saveChecksum) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }
    /**
     * Done marks live in bits 8 to 15 because + binds tighter than <<. setDoneSlot(2) sets bit 10
     * (value 1024).
     */
    private static void setDoneSlot(int slot) {
        if (slot < 8 && slot >= 0) {
            GameEngine.saveChecksum |= 1 << 8 + slot;
        }
    }
    private static boolean isDoneSlot(int slot) {
        if (slot < 8 && slot >= 0) {
            if ((1 << slot + 8 & GameEngine.saveChecksum) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }
    /**
     * Each slot that is unlocked but not yet done adds 50 and is then marked done, so a repeat
     * call awards 0. Three new slots give 150. runCommand(152, ...) runs even when the bonus is 0.
     */
    private static void awardNewUnlocks() {
        int bonus = 0;
        for (int slot = 0; slot < 8; slot++) {
            if (isUnlockedSlot(slot) && !isDoneSlot(slot)) {
                bonus = bonus + 50;
                setDoneSlot(slot);
            }
        }
        GameEngine.runCommand(152, bonus, -1, -1, -1);
        if (bonus > 0) {
            GameEngine.runCommand(111, -102, 0, 0, -1);
        }
    }

    // translates the tile types of the map layer into collision flags
    private static void buildTileFlags() {
        int mapWidth = Sprite.getMapWidth(1);
        int mapHeight = Sprite.getMapHeight(1);
        GameEngine.newTileFlags = new byte[(mapHeight + 1) * (mapWidth + 1)];
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                int tile = Sprite.getTile(1, x, y);
                byte type = tile == 255 ? 0 : GameEngine.tileTypes[tile];
                if (type == 15) {
                    GameEngine.newTileFlags[y * mapWidth + x] = 16;
                } else if (type == 12) {
                    GameEngine.newTileFlags[y * mapWidth + x] = 64;
                } else if (GameEngine.levelIndex == 7 && type == 1) {
                    GameEngine.newTileFlags[y * mapWidth + x] = 13;
                } else {
                    GameEngine.newTileFlags[y * mapWidth + x] = type;
                }
            }
        }
        // mapBytes is replaced only after the whole table is filled.
        GameEngine.mapBytes = GameEngine.newTileFlags;
    }

    /**
     * Pixels are mapped to 16-pixel tiles with integer division, which truncates toward zero, so x
     * from -15 to -1 gives tile 0 and is tested as inside the map.
     */
    public static boolean isBlockedPixel(int x, int y, int mask) {
        return GameEngine.hasTileFlag(x / 16, y / 16, mask);
    }
    public static boolean isPassable(int tileX, int tileY) {
        if (!GameEngine.hasTileFlag(tileX, tileY, 8)) {
            return true;
        }
        return false;
    }
    // tiles outside the map count as blocking
    private static boolean hasTileFlag(int tileX, int tileY, int mask) {
        if (tileX < 0 || tileY < 0 || tileX >= Sprite.getMapWidth(1) || tileY >= Sprite.getMapHeight(1)) {
            if ((12 & mask) != 0) {
                return true;
            }
            return false;
        }
        if ((mapBytes[tileX + Sprite.getMapWidth(1) * tileY] & mask) != 0) {
            return true;
        }
        return false;
    }
    public static boolean isPathClear(int startX, int startY, int endX, int endY, int mask) {
        return GameEngine.tracePath(startX, startY, endX, endY, mask, null);
    }
    // walks the line in 12-bit fixed point; the first blocked point is stored in hit
    public static boolean tracePath(int startX, int startY, int endX, int endY, int mask, int[] hit) {
        int stepsY;
        // When the path is clear, hit keeps the start point.
        if (hit != null) {
            hit[0] = startX;
            hit[1] = startY;
        }
        int dx = endX - startX;
        int dy = endY - startY;
        int steps = Math.abs(dx) / 16;
        if (steps < (stepsY = Math.abs(dy) / 16)) {
            steps = stepsY;
        }
        int stepX = (dx << 12) / ++steps;
        int stepY = (dy << 12) / steps;
        int x = startX << 12;
        int y = startY << 12;
        int step = 0;
        while (step < steps) {
            if (GameEngine.isBlockedPixel((x += stepX) >> 12, (y += stepY) >> 12, mask)) {
                if (hit != null) {
                    hit[0] = x >> 12;
                    hit[1] = y >> 12;
                }
                return false;
            }
            ++step;
        }
        return true;
    }
    public static void clearTileFlag(int tileX, int tileY, int mask) {
        if (tileX < 0 || tileY < 0 || tileX >= Sprite.getMapWidth(1) || tileY >= Sprite.getMapHeight(1)) {
            return;
        }
        int index = tileX + tileY * Sprite.getMapWidth(1);
        GameEngine.mapBytes[index] = (byte)(GameEngine.mapBytes[index] & ~ mask);
    }
    /**
     * area holds view coordinates left, top, right and bottom. They are turned into tile indices
     * and clamped to 0..size-1. Without overlays only the bottom five tile rows, inclusive, are
     * scanned.
     */
    public static void markVisibleTiles(int[] area, boolean drawOverlays) {
        int originX = Sprite.getLayerX(1);
        int originY = Sprite.getLayerY(1);
        int left = (area[0] + originX) / 16;
        int top = (area[1] + originY) / 16;
        int right = (area[2] + originX) / 16;
        int bottom = (area[3] + originY) / 16;
        if (!drawOverlays && (bottom - top) > 4) {
            top = bottom - 4;
        }
        int minX = 0 > (Sprite.getMapWidth(1) - 1 < left ? Sprite.getMapWidth(1) - 1 : left) ? 0 : (Sprite.getMapWidth(1) - 1 < left ? Sprite.getMapWidth(1) - 1 : left);
        int minY = 0 > (Sprite.getMapHeight(1) - 1 < top ? Sprite.getMapHeight(1) - 1 : top) ? 0 : (Sprite.getMapHeight(1) - 1 < top ? Sprite.getMapHeight(1) - 1 : top);
        int maxX = 0 > (Sprite.getMapWidth(1) - 1 < right ? Sprite.getMapWidth(1) - 1 : right) ? 0 : (Sprite.getMapWidth(1) - 1 < right ? Sprite.getMapWidth(1) - 1 : right);
        int maxY = 0 > (Sprite.getMapHeight(1) - 1 < bottom ? Sprite.getMapHeight(1) - 1 : bottom) ? 0 : (Sprite.getMapHeight(1) - 1 < bottom ? Sprite.getMapHeight(1) - 1 : bottom);
        int mapWidth = Sprite.getMapWidth(1);
        for (int tileY = minY; tileY <= maxY; ++tileY) {
            int index = minX + tileY * mapWidth;
            int tileX = minX;
            while (tileX <= maxX) {
                int flipOffsetX;
                int flipOffsetY;
                if (!drawOverlays) {
                    if ((GameEngine.mapBytes[index] & 16) == 16) {
                        flipOffsetX = 0;
                        flipOffsetY = 0;
                        int tileFlags = Sprite.getTileFlags(1, tileX, tileY);
                        // Tile flag bits 1 and 2 shift the position by one tile in x and y, so
                        // flipped tiles are placed by their far corner.
                        if ((tileFlags & 1) != 0) {
                            flipOffsetX = 16;
                        }
                        if ((tileFlags & 2) != 0) {
                            flipOffsetY = 16;
                        }
                        // pathFound is never cleared here, so the caller must reset it before a
                        // new scan. Otherwise the box keeps growing from the previous one.
                        if (!GameEngine.pathFound) {
                            GameEngine.pathFound = true;
                            GameEngine.pathBox = new int[]{tileX * 16 - originX + flipOffsetX, tileY * 16 - originY + flipOffsetY, tileX * 16 - originX + flipOffsetX + 16, tileY * 16 - originY + flipOffsetY + 16};
                        } else {
                            // A flagged tile left of the box and below its top ends the scan at
                            // once, recording the hit.
                            if (tileX * 16 - originX + flipOffsetX < GameEngine.pathBox[0] && tileY * 16 - originY + flipOffsetY > GameEngine.pathBox[1]) {
                                GameEngine.pathHit = true;
                                GameEngine.hitX = GameEngine.pathBox[0];
                                GameEngine.hitY = tileY * 16 - originY + flipOffsetY;
                                GameEngine.hitBoxY = GameEngine.pathBox[1];
                                return;
                            }
                            if (GameEngine.pathBox[0] > tileX * 16 - originX + flipOffsetX) {
                                GameEngine.pathBox[0] = tileX * 16 - originX + flipOffsetX;
                            } else {
                                GameEngine.pathBox[2] = tileX * 16 - originX + flipOffsetX + 16;
                            }
                            if (GameEngine.pathBox[1] > tileY * 16 - originY + flipOffsetY) {
                                GameEngine.pathBox[1] = tileY * 16 - originY + flipOffsetY;
                            } else {
                                GameEngine.pathBox[3] = tileY * 16 - originY + flipOffsetY + 16;
                            }
                        }
                    }
                } else if (drawOverlays && GameEngine.mapBytes[index] == 13) {
                    flipOffsetX = 0;
                    flipOffsetY = 0;
                    int tileFlags = Sprite.getTileFlags(1, tileX, tileY);
                    if ((tileFlags & 1) != 0) {
                        flipOffsetX = 16;
                    }
                    if ((tileFlags & 2) != 0) {
                        flipOffsetY = 16;
                    }
                    GameEngine.tileSheet.drawFrame(GameScreen.screenGraphics, Sprite.getTile(1, tileX, tileY), tileX * 16 - originX + flipOffsetX, tileY * 16 - originY + flipOffsetY, tileFlags);
                }
                ++tileX;
                ++index;
            }
        }
    }
    /**
     * The 32 stars need arrays of at least that length. Positions span 0..640 by 0..360, and
     * speeds span 5..17.
     */
    private static void initStars() {
        for (int star = 0; star < 32; star++) {
            starX[star] = GameScreen.random(0, 641);
            starY[star] = GameScreen.random(0, 361);
            starSpeed[star] = GameScreen.random(5, 18);
        }
    }
    private static void paintStars(Graphics g) {
        g.setColor(8361628);
        for (int star = 0; star < 32; star++) {
            // A star below the bottom restarts above the top at -speed with a new x. Otherwise it
            // falls four times its speed each frame, and its streak is speed pixels long.
            if (starY[star] > 360) {
                GameEngine.starX[star] = GameScreen.random(0, 641);
                GameEngine.starY[star] = -GameEngine.starSpeed[star];
            } else {
                GameEngine.starY[star] = GameEngine.starY[star] + (GameEngine.starSpeed[star] << 2);
            }
            if (GameEngine.starX[star] > 640) {
                GameEngine.starX[star] = 0;
            } else if (GameEngine.starX[star] < 0) {
                GameEngine.starX[star] = 640;
            }
            FadeTransition.drawGradientLine(g, starX[star], starY[star], starX[star], starY[star] + starSpeed[star], 8361628, 31, 255);
        }
    }
    /**
     * Types not listed return 0.
     */
    private static int getIconIndex(int unitType) {
        int iconIndex = 0;
        switch (unitType) {
            case 1: 
            case 8: {
                iconIndex = 21;
                break;
            }
            case 2: 
            case 14: {
                iconIndex = 32;
                break;
            }
            case 3: 
            case 10: {
                iconIndex = 23;
                break;
            }
            case 4: 
            case 12: {
                iconIndex = 24;
                break;
            }
            case 5: 
            case 11: 
            case 18: {
                iconIndex = 25;
                break;
            }
            case 19: {
                iconIndex = 26;
                break;
            }
        }
        return iconIndex;
    }
    // a completed key sequence toggles its cheat
    private static boolean checkInvisibleCode() {
        int key = GameScreen.pollKey();
        if (key == GameEngine.invisibleCode[GameEngine.invisibleCodeIndex]) {
            System.out.println(" cheatInvisible_code ");
            GameEngine.invisibleCodeIndex = GameEngine.invisibleCodeIndex + 1;
            if (GameEngine.invisibleCodeIndex == GameEngine.invisibleCode.length) {
                GameEngine.invisibleCodeIndex = 0;
                GameEngine.invisibleCheat = !GameEngine.invisibleCheat;
                return true;
            }
        } else if (key != -1) {
            GameEngine.invisibleCodeIndex = 0;
        }
        if (key == GameEngine.godCode[GameEngine.godCodeIndex]) {
            GameEngine.godCodeIndex = GameEngine.godCodeIndex + 1;
            if (GameEngine.godCodeIndex == GameEngine.godCode.length) {
                GameEngine.godCodeIndex = 0;
                GameEngine.godCheat = !GameEngine.godCheat;
                return true;
            }
        } else if (key != -1) {
            GameEngine.godCodeIndex = 0;
        }
        return false;
    }
    // the unlock sequence sets all unlock flags, the hint sequence sets the next missing one
    private static boolean checkUnlockCode() {
        int key = GameScreen.pollKey();
        if (key == GameEngine.unlockCode[GameEngine.unlockCodeIndex]) {
            System.out.println("if keyCode == unlock_code");
            GameEngine.unlockCodeIndex = GameEngine.unlockCodeIndex + 1;
            if (GameEngine.unlockCodeIndex == GameEngine.unlockCode.length) {
                GameEngine.unlockCodeIndex = 0;
                GameEngine.fastForward = false;
                if (GameEngine.difficulty == 0) {
                    GameEngine.difficulty = GameEngine.difficulty + 1;
                }
                GameEngine.flags[56] = 1;
                GameEngine.flags[29] = 1;
                GameEngine.flags[30] = 1;
                GameEngine.flags[31] = 1;
                GameEngine.flags[32] = 1;
                GameEngine.flags[33] = 1;
                GameEngine.flags[34] = 1;
                GameEngine.flags[35] = 1;
                GameEngine.flags[36] = 1;
                GameEngine.flags[57] = 1;
                GameEngine.flags[67] = 1;
                GameEngine.flags[68] = 1;
                GameEngine.flags[40] = 1;
                GameEngine.flags[28] = 1;
                GameEngine.flags[52] = 1;
                GameEngine.flags[59] = 1;
                GameEngine.writeSaveData();
                GameEngine.savedCursors[0] = 0;
                GameEngine.showChoices();
                GameEngine.showPromptText(GameEngine.getText(98));
                return true;
            }
        } else if (key != -1) {
            GameEngine.unlockCodeIndex = 0;
        }
        if (key == GameEngine.hintCode[GameEngine.blinkState]) {
            GameEngine.blinkState = GameEngine.blinkState + 1;
            if (GameEngine.blinkState == GameEngine.hintCode.length) {
                GameEngine.blinkState = 0;
                GameEngine.fastForward = false;
                if (GameEngine.difficulty == 0) {
                    GameEngine.difficulty = GameEngine.difficulty + 1;
                }
                int unlockedIndex = -1;
                // The hint order is fixed, with 67 before 32 and 68 before 35. unlockedIndex picks
                // text 207+index for the message.
                if (GameEngine.flags[56] == 0) {
                    GameEngine.flags[56] = 1;
                    unlockedIndex = 0;
                } else if (GameEngine.flags[29] == 0) {
                    GameEngine.flags[29] = 1;
                    unlockedIndex = 1;
                } else if (GameEngine.flags[30] == 0) {
                    GameEngine.flags[30] = 1;
                    unlockedIndex = 2;
                } else if (GameEngine.flags[31] == 0) {
                    GameEngine.flags[31] = 1;
                    unlockedIndex = 3;
                } else if (GameEngine.flags[67] == 0) {
                    GameEngine.flags[67] = 1;
                    unlockedIndex = 10;
                } else if (GameEngine.flags[32] == 0) {
                    GameEngine.flags[32] = 1;
                    unlockedIndex = 4;
                } else if (GameEngine.flags[33] == 0) {
                    GameEngine.flags[33] = 1;
                    unlockedIndex = 5;
                } else if (GameEngine.flags[34] == 0) {
                    GameEngine.flags[34] = 1;
                    unlockedIndex = 6;
                } else if (GameEngine.flags[68] == 0) {
                    GameEngine.flags[68] = 1;
                    unlockedIndex = 11;
                } else if (GameEngine.flags[35] == 0) {
                    GameEngine.flags[35] = 1;
                    unlockedIndex = 7;
                } else if (GameEngine.flags[36] == 0) {
                    GameEngine.flags[36] = 1;
                    unlockedIndex = 8;
                } else if (GameEngine.flags[57] == 0) {
                    GameEngine.flags[57] = 1;
                    unlockedIndex = 9;
                }
                // With every flag already set, nothing is saved and the code counts as not
                // handled.
                if (unlockedIndex < 0) return false;
                GameEngine.writeSaveData();
                GameEngine.savedCursors[0] = 0;
                GameEngine.showChoices();
                GameEngine.messageText = GameEngine.getText(100);
                GameEngine.messageText = GameEngine.formatSingle(GameEngine.messageText, GameEngine.getText(207 + unlockedIndex));
                GameEngine.showPromptText(GameEngine.messageText);
                return true;
            }
        } else if (key != -1) {
            GameEngine.blinkState = 0;
        }
        return false;
    }



    // stateEvent: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private void runStateLevelComplete(int stateEvent) throws Exception {
        if (stateEvent == 0) {
            setMenuTargets(-1, 4, true);
            playConfirmSound();
            if (hasBonus()) {
                bonusSprite = new Sprite(Unit.objectSprites[2], 170, 200);
                bonusSprite.setAnimation(17, -1);
                coins += 100;
                // The score is capped at three digits: 950 plus the 100 bonus gives 1050, stored
                // as 999.
                if (coins > 999) {
                    coins = 999;
                }
                // Keeps the shown score equal to the capped value instead of counting up to it.
                shownCoins = coins;
            }
            Unit.ammoCounts[2] = hero.grenades[1];
            saveRequired = true;
            // The flag is set just above, so the game is saved on every entry to this state.
            if (saveRequired) {
                writeSaveData();
                saveRequired = false;
            }
            resetButtonCount();
            clearMenuRegions();
        }

        if (stateEvent == 1) {
            if (isKeyDown(11) || isKeyDown(5) || isKeyDown(18)) {
                requestState(4);
            }
            // bonusSprite exists only if hasBonus() was true on enter, so endedLevel must not
            // change while this state runs, or this dereferences null.
            if (hasBonus()) {
                bonusSprite.update(frameDelta);
            }
        }

        if (stateEvent == 2) {
            paintScene();
            paintOverlay(true);
            sprites[9].drawFrame(screenGraphics, 222, getWidth() >> 1, 150, 0);
            drawLocalizedText(3, 1, getText(181), getWidth() >> 1, 80, 17);
            drawLocalizedText(2, 0, getText(207 + endedLevel), getWidth() >> 1, 200, 17);
            setButtonCount(3);
            setHitArea(3, 53, 11, 0, 0, 640, 360);
            if (hasBonus()) {
                bonusSprite.paint();
                drawLocalizedText(2, 2, "x 100", 200, 200, 3);
            }
            // Bit 8 of the clock flips every 256 ms, so the prompt blinks on a 512 ms cycle.
            if ((System.currentTimeMillis() & 0x100L) != 0L) {
                drawLocalizedText(3, 0, getText(34), getWidth() >> 1, (getHeight() >> 1) + (getHeight() >> 2), 17);
            }
        }

        if (stateEvent == 3) {
            bonusSprite = null;
            resetButtonCount();
            clearMenuRegions();
        }
    }

    /**
     * True only for endedLevel 1 through 6; 0, 7 and above, and negatives get no bonus.
     */
    private static boolean hasBonus() {
        return endedLevel > 0 && endedLevel < 7;
    }

    private static void initStateLoad(int stateEvent) throws Exception {
        if (stateEvent == 0) {
            initSaveData();
            loadSaveData();

            loadTexts("/1", 0, 1);

            setEncoding("UTF-8");


            // These arrays must exist before the loading state fills slots 0 to 2 and later states
            // use the rest.
            backgroundImages = new Image[2];
            sprites = new FrameSet[18];

            setSoundOn(false);
            goingBlank = false;
        }

        if (stateEvent == 1) {
            requestState(2);
        }
    }

    private void runStateSplash(int stateEvent) throws Exception {

        if (stateEvent == 0) {
            openPack("/4");

            sprites[0] = createFrameSet(0, 1, true, true);
            sprites[1] = createFrameSet(1, 1, true, true);

            closePack();


            try {
                // A failing text load is ignored so loading still reaches the logo and text
                // screens.
                loadTexts("/" + packName(flags[0]), 1, 0);
            } catch (Exception e) {
            }

            openPack("/2");

            sprites[2] = createFrameSet(2, 3, true, true);
            sprites[2].setCharMap(loadShortTable(0));

            closePack();

            logo = new Sprite(sprites[0], 0, 0);
            logo.setAnimation(0, -1);
            // Subtraction binds tighter than the shift, so this is (height - frame height) / 2;
            // for a 360 px screen and a 100 px frame the logo top sits at 130.
            logo.setPosition(getWidth() >> 1, getHeight() - sprites[0].getFrameHeight(0) >> 1);

            subState = 0;

            FadeTransition.trigger();
            FadeTransition.initTiles();

            String hasBlood = "";
            try {
                // hasBlood stays "" if the property read throws and becomes null if the property
                // is absent; only an exact "1" enables blood.
                hasBlood = GloftFAR2.instance.getAppProperty("HAS-BLOOD");
            } catch (Exception e) {

                bloodEnabled = false;
            }
            if (hasBlood != null && hasBlood.compareTo("1") == 0) {
                bloodEnabled = true;
            }


        }

        // The splash runs for 11.6 s in all: logo to 5200 ms, text 143 to 8400 ms, then text 142.
        if (stateEvent == 1 && elapsedTime > 11600) {
            stateAfterLoading = 3;
            loadingScreenStyle = 0;
            nextLoadSequence = 0;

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
                    sprites[2].measureText(messageText);
                    messageHeight = sprites[2].lineHeight;
                    // Wrapping to width - 30 leaves a 15 px margin on each side.
                    measuredWidths = sprites[2].wrapLines(messageText, getWidth() - 30);
                }

                sprites[1].drawFrame(screenGraphics, 0, getWidth() >> 1, 145, 0);

                sprites[2].setPalette(1);
                sprites[2].drawWrapped(screenGraphics, messageText, measuredWidths, getWidth() >> 1, 270,
                    0, 9999, 3);
            } else {
                setColor(-16777216);
                fillRect(0, 0, getWidth(), getHeight());

                if (subState != 66) {
                    subState = 66;
                    messageText = getText(142);
                    sprites[2].measureText(messageText);
                    messageHeight = sprites[2].lineHeight;
                    measuredWidths = sprites[2].wrapLines(messageText, getWidth() - 30);
                }

                sprites[2].setPalette(1);
                sprites[2].drawWrapped(screenGraphics, messageText, measuredWidths, getWidth() >> 1, getHeight() >> 1,
                    0, 9999, 3);
            }
        }

        // Slots 0 and 1 were used only by the splash. Slot 2 holds the font with its glyph widths
        // and is kept for later text.
        if (stateEvent == 3) {
            logo = null;
            sprites[0] = null;
            sprites[1] = null;
        }
    }

    private void runStateLoadingScreen(int stateEvent) throws Exception {

        if (stateEvent == 0) {
            setMenuTargets(-1, -1, false);
            initScreen(nextLoadSequence);

            stopChannel(0);
            stopChannel(1);

            if (loadingScreenStyle == 0) {
                // The title background is loaded once and reused by later menu states, which all
                // draw backgroundImages[0].
                if (backgroundImages[0] == null) {
                    openPack("/5");
                    byte[] data = readEntry(0);
                    backgroundImages[0] = Image.createImage(data, 0, data.length);
                    closePack();
                }
            } else if (loadingScreenStyle == 1) {
                // Level 12 takes its hint from text 203; other levels use 183 + levelId.
                if (levelIndex == 12) {
                    loadingScreenText = sprites[2].wrapText(getText(203), 380);
                } else {
                    loadingScreenText = sprites[2].wrapText(getText(183 + levelIndex), 380);
                }
            } else if (loadingScreenStyle == 3) {
                loadingScreenText = sprites[2].wrapText(getText(random(168, 179)), 380);
            }

            hitAreaReady = false;
            resetButtonCount();
            clearMenuRegions();
        }

        if (stateEvent == 3) {
            // Leaving the title sets mode 3 and nextState 4, so the next entry shows a random hint
            // instead of the level name.
            loadingScreenStyle = 3;
            hitAreaReady = false;
            resetButtonCount();
            clearMenuRegions();
            nextLoadSequence = 4;

        }

        if (stateEvent == 1) {

            runLoadStep();

            if (loadDone) {
                isReadyToStart();
            }
        }

        if (stateEvent == 2) {
            if (pointerHeld) {
                screenGraphics.setClip(0, 0, getWidth(), getHeight());

                if (loadingScreenStyle == 0) {
                    screenGraphics.drawImage(backgroundImages[0], 0, 0, 0);

                } else {
                    if (active) {
                        setColor(0);
                        fillRect(0, 0, getWidth(), getHeight());
                    }

                    sprites[5].drawFrame(screenGraphics, 0, getWidth() >> 1, 0, 0);

                    sprites[9].drawFrame(screenGraphics, 231, getWidth() >> 1, (getHeight() >> 1) + 30, 0);

                    if (loadingScreenStyle != 3) {
                        drawLocalizedText(3, 0, getText(207 + levelIndex), getWidth() >> 1, 90, 33);
                    }
                    // (width - 380) / 2 is the left edge that centres the 380 px wrapped hint.
                    drawLocalizedText(2, 0, loadingScreenText, getWidth() - 380 >> 1, 115, 20);
                    if (loadDone) {
                        if (!hitAreaReady) {
                            setButtonCount(3);
                            setHitArea(3, 53, 11, 0, 0, 640, 360);
                            hitAreaReady = true;
                        }

                        // The prompt shows on 14 of every 20 frames; the other 6 clear its strip
                        // to black.
                        if (tickCount % 20 > 5) {
                            drawLocalizedText(3, 1, getText(34), getWidth() >> 1, getHeight() - 20, 17);
                        } else {
                            setColor(0);
                            fillRect(0, getHeight() - 20, getWidth(), 20);
                        }
                    }
                }

                if (pointerHeld && !loadDone) {
                    if (loadingScreenStyle != 0) {
                        sprites[5].drawFrame(screenGraphics, 1, getWidth() >> 1, getHeight() - 12, 0);

                        // The filled bar starts 40 px in from the left edge of the centred frame.
                        int k = ((getWidth() - sprites[5].getFrameWidth(1)) >> 1) + 40;

                        // Multiplying before dividing keeps integer precision: a 200 px frame with
                        // buttonCount 3 of 4 adds 150. loadStepCount must be non-zero here or the
                        // division throws.
                        k += sprites[5].getFrameWidth(1) * buttonCount / loadStepCount;

                        // clip the filled bar to the loading progress
                        screenGraphics.setClip(0, 0, k, getHeight());

                        sprites[5].drawFrame(screenGraphics, 2, getWidth() >> 1, getHeight() - 12, 0);

                        screenGraphics.setClip(0, 0, getWidth(), getHeight());
                        // Returning here skips the plain fallback bar, which is drawn only in mode
                        // 0.
                        return;
                    }

                    setColor(0xFFFFFF);
                    fillRegion(160, 324, 320, 5);

                    // Multiplying first keeps precision; the clamp caps overshoot, so 5 of 4 gives
                    // 400 and is held to the 320 px bar width.
                    int k = 320 * buttonCount / loadStepCount;
                    if (k > 320) {
                        k = 320;
                    }

                    setColor(0xFF0000);
                    fillRect(161, 325, k - 2, 4);
                }
            }
        }
    }

    private void runStateTitle(int stateEvent) throws Exception {

        if (stateEvent == 0) {
            setMenuTargets(-1, -1, false);

            if (currentScreen == 4 || currentScreen == 16) {
                showChoicePrompt(24, 0, false);
            }

            hitAreaReady = false;
        }

        if (stateEvent == 1) {

            if (promptAnswered) {
                promptAnswered = false;

                // Answer to the sound prompt (label 24): cursorIndex 1 turns sound on and stores 1 in
                // save byte 1; any other answer turns it off.
                if (promptTextId == 24) {
                    if (cursorIndex == 1) {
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
                // savedCursors[0] is where the main menu stores its cursor on leave, so this resets
                // it.
                savedCursors[0] = 0;
                requestState(6);
                hitAreaReady = false;
                resetButtonCount();
            }
        }

        if (stateEvent == 2) {
            screenGraphics.drawImage(backgroundImages[0], 0, 0, 0);

            if (!promptOpen) {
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

    private void runStateMainMenu(int stateEvent) throws Exception {

        if (stateEvent == 0) {
            isMidpointStop = false;
            saveRequired = false;
            setMenuTargets(-1, -1, false);


            playSound(0, 0, false);
            showChoices();

            if (needsSave) {
                playSound(0, 0, false);
                needsSave = false;
            }

            selectPressed = false;
            actionQueued = false;
        }

        if (stateEvent == 3) {
            clearMenuRegions();
            resetButtonCount();

            savedCursors[0] = cursor;
        }

        if (stateEvent == 1) {

            if (promptAnswered) {
                promptAnswered = false;

                // Confirmed exit: return so nothing else in this update runs.
                if (promptTextId == 35 && cursorIndex == 1) {
                    GameScreen.exitApp();
                    return;
                }

                // Confirming label 38 goes on to state 14; any other answer only redraws the menu.
                if (promptTextId == 38 && cursorIndex == 1) {
                    savedCursors[6] = 1;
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

                    playConfirmSound();

                    // the low 28 bits of a menu entry hold its item id
                    if ((itemIds[cursor] & 0xFFFFFFF) == 42) {
                        // With difficulty 0 item 42 goes straight on; otherwise it first asks for
                        // confirmation with label 38.
                        if (difficulty == 0) {
                            savedCursors[6] = 1;
                            subState = 1;
                            requestState(14);
                        } else {
                            showChoicePrompt(38, 0, true);
                        }
                    } else if ((itemIds[cursor] & 0xFFFFFFF) == 70) {
                        levelIndex = findAvailableItem();
                        isMidpointStop = false;
                        loadingScreenStyle = 1;
                        fastForward = false;
                        bossLevel = false;
                        // The random seed comes from the frame count, so runs differ by when the
                        // player selects.
                        setRandomSeed(tickCount);
                        stateAfterLoading = 17;
                        nextLoadSequence = 1;
                        requestState(4);
                    } else if ((itemIds[cursor] & 0xFFFFFFF) == 41) {
                        savedCursors[5] = 0;
                        requestState(7);
                    } else if ((itemIds[cursor] & 0xFFFFFFF) == 44 || (itemIds[cursor] & 0xFFFFFFF) == 45
                        || (itemIds[cursor] & 0xFFFFFFF) == 46) {

                        requestState(24);
                    } else if ((itemIds[cursor] & 0xFFFFFFF) == 48) {
                        savedCursors[1] = 0;
                        requestState(8);
                    } else if ((itemIds[cursor] & 0xFFFFFFF) == 49) {
                        requestState(13);
                    } else if ((itemIds[cursor] & 0xFFFFFFF) == 51) {
                        requestState(18);
                    } else if ((itemIds[cursor] & 0xFFFFFFF) == 54) {
                        showChoicePrompt(35, 0, true);
                    }



                }
            }
        }

        if (stateEvent == 2) {

            boolean overlayRepaint = Overlay.needsRepaint();
            // The full background and list are redrawn only when marked or forced; scrolling text
            // and scroll frames below are drawn every frame.
            if (needsRedraw || overlayRepaint || GameScreen.forceRedraw) {
                GameScreen.screenGraphics.drawImage(backgroundImages[0], 0, 0, 0);

                if (!promptOpen) {
                    sprites[3].setPalette(0);
                    sprites[3].drawText(screenGraphics, getText(39), getWidth() >> 1, 22, 3);

                    sprites[9].drawFrame(screenGraphics, 156, getWidth() >> 1, 175, 0);

                    drawItemList(screenGraphics, 197);
                }

                needsRedraw = false;
            }

            if (!promptOpen) {
                drawScrollingText(-1);

                drawScrollFrames(197);
            }
        }
    }

    private void runStateLevelList(int stateEvent) throws Exception {

        if (stateEvent == 0) {
            setMenuTargets(2, 0, false);
            highlightOffset = -999;

            // Difficulty 0 is raised to 1 on entering the level list.
            if (difficulty == 0) {
                difficulty++;
            }
            updateVisibleCount();
            needsRedraw = true;
        }

        if (stateEvent == 3) {
            savedCursors[5] = selectedLevel;
            resetButtonCount();
        }

        if (stateEvent == 1) {

            int key = pollKey();
            int lastLevel = selectedLevel;
            if (key == 18 || key == 5 || key == 11) {

                // A level whose second entry is -1 needs no unlock flag; otherwise the flag it
                // indexes must be non-zero before it can be started.
                if (levels[selectedLevel][1] == -1 || flags[levels[selectedLevel][1]] != 0) {
                    playConfirmSound();

                    levelIndex = levels[selectedLevel][0];
                    fastForward = true;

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
                if (selectedLevel < itemCount - 1) {
                    selectedLevel++;
                    if (selectedLevel >= itemCount) {
                        selectedLevel = itemCount - 1;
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
                GameScreen.screenGraphics.drawImage(backgroundImages[0], 0, 0, 0);
                sprites[9].drawFrame(screenGraphics, 173 + selectedLevel, getWidth() >> 1, 175, 0);
                sprites[16].drawFrame(screenGraphics, levelIcons[selectedLevel],
                    getWidth() >> 1, 83, 0);

                sprites[3].setPalette(5);
                // Label x moves 11 px per level and 5 px left from level 10 on for the second
                // digit; index 9 gives 182 + 99 - 5 = 276.
                sprites[3].drawText(screenGraphics, new StringBuffer().append(getText(95)).append(" ").append(selectedLevel + 1).toString(),
                    182 + selectedLevel * 11 - ((selectedLevel + 1) > 9 ? 5 : 0), 62,
                    6);

                drawStageInfo(screenGraphics);
                screenGraphics.setClip(0, 0, getWidth(), getHeight());

                needsRedraw = false;
            }

            // arrows bounce back and forth over a 12-frame cycle
            int bounce = ((tickCount % 12) >> 1);

            if (bounce > 2) {
                bounce = 6 - bounce;
            }
            // The -999 set on enter marks the first frame, so the old-position frames start at the
            // current bounce instead of a stale value.
            if (highlightOffset == -999) {
                highlightOffset = bounce;
            }
            if (selectedLevel > 0) {
                sprites[9].drawFrame(screenGraphics, 166, 225 - highlightOffset, 115, 0);
                sprites[9].drawFrame(screenGraphics, 161, 225 - bounce, 115, 0);
            }

            if (selectedLevel < itemCount - 1) {
                sprites[9].drawFrame(screenGraphics, 164, 394 + highlightOffset, 115, 0);
                sprites[9].drawFrame(screenGraphics, 143, 394 + bounce, 115, 0);
            }

            // From here on highlightOffset holds the previous frame's bounce, which the 166 and 164
            // frames are drawn at on the next paint.
            highlightOffset = bounce;
            // The touch box follows the bouncing arrow: its left edge is 35 px left of the arrow
            // x, and it is 68 by 50 px.
            setHitArea(3, -3, 12, 225 - bounce - 35, 91, 68, 50);
            setHitArea(4, -4, 13, 394 + bounce - 35, 91, 68, 50);

            setHitArea(5, 53, 11, 0, 0, 640, 360);
        }
    }

    private void runStateOptions(int stateEvent) throws Exception {

        if (stateEvent == 0) {
            setItems(1, optionsItems, 5);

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

            savedCursors[1] = cursor;
        }

        if (stateEvent == 1) {

            if (promptAnswered) {
                promptAnswered = false;
                needsRedraw = true;

                // A confirmed reset (label 66) clears progress and then shows label 67; dismissing
                // 67 goes to state 3.
                if (promptTextId == 66 && cursorIndex == 1) {
                    resetProgress();
                    showPrompt(67);
                } else if (promptTextId == 67) {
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

                    playConfirmSound();

                    if ((itemIds[cursor] & 0xFFFFFFF) == 25) {
                        // Preselects the on/off list that setItems(2, onOffItems, 5) builds:
                        // index 0 is item 30 (on), index 1 is item 31 (off), so an enabled option
                        // opens on "on".
                        savedCursors[2] = isSoundOn() ? 0 : 1;
                        // subState tells the settings state which option it edits: 1 is sound, 2
                        // is vibration.
                        subState = 1;
                        requestState(9);
                    } else if ((itemIds[cursor] & 0xFFFFFFF) == 64) {
                        savedCursors[2] = isVibrationOn() ? 0 : 1;
                        subState = 2;
                        requestState(9);
                    } else if ((itemIds[cursor] & 0xFFFFFFF) == 56) {
                        // Item 56 is removed on enter when difficulty is 0, so difficulty is at
                        // least 1 here and the preset slot is never negative.
                        savedCursors[6] = difficulty - 1;
                        subState = 2;
                        requestState(14);
                    } else if ((itemIds[cursor] & 0xFFFFFFF) == 63) {
                        showChoicePrompt(66, 0, true);
                    }



                } else if (ke == 19) {
                    requestState(6);
                }
            }
        }

        if (stateEvent == 2) {
            if (needsRedraw || GameScreen.forceRedraw) {
                GameScreen.screenGraphics.drawImage(backgroundImages[0], 0, 0, 0);

                if (!promptOpen) {
                    sprites[9].drawFrame(screenGraphics, 156, getWidth() >> 1, 175, 0);

                    sprites[3].setPalette(0);
                    sprites[3].drawText(screenGraphics, getText(48), getWidth() >> 1, 22, 3);

                    drawItemList(screenGraphics, 197);
                }

                needsRedraw = false;
            }

            if (!promptOpen) {
                drawScrollingText(-1);
                if (listOverflows) {
                    drawScrollFrames(197);
                }
            }
        }
    }

    private void runStateSettings(int stateEvent) throws Exception {

        if (stateEvent == 0) {
            setItems(2, onOffItems, 5);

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
                if ((itemIds[cursor] & 0xFFFFFFF) == 30) {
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
                } else if ((itemIds[cursor] & 0xFFFFFFF) == 31) {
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

                playConfirmSound();

                // Both a selection and back (key 19) return to state 8.
                requestState(8);
            } else if (ke == 19) {
                requestState(8);
            }
        }

        if (stateEvent == 2) {
            if (needsRedraw || GameScreen.forceRedraw) {
                GameScreen.screenGraphics.drawImage(backgroundImages[0], 0, 0, 0);
                sprites[3].setPalette(0);
                sprites[9].drawFrame(screenGraphics, 156, getWidth() >> 1, 175, 0);
                switch (subState) {
                    case 1:
                        sprites[3].drawText(screenGraphics, getText(25), getWidth() >> 1, 22, 3);
                        break;
                    case 2:
                        sprites[3].drawText(screenGraphics, getText(64), getWidth() >> 1, 22, 3);
                        break;
                }

                drawItemList(screenGraphics, 197);

                needsRedraw = false;
            }

            drawScrollingText(0);
            if (listOverflows) {
                drawScrollFrames(197);
            }
        }
    }


    /**
    * Screen handlers in this class share static state. Each takes an event code: 0 sets the screen
    * up, 1 reads keys and advances, 2 paints, and 3 stores the cursor or releases data.
    */

    /**
     * Items 71, 48, 49, 40, 54 and 52 either switch state directly or first show a confirmation
     * prompt.
     */
    private void updatePauseMenu(int event)
      throws Exception
    {
        if(event == 0)
        {
            setItems(3,pauseMenuItems,2);
            setMenuTargets(2,0,false);
            stopChannel(1);

            if(hero != null)
            {
                // The current ammo in weapon[2] is written back into the shared table at the slot
                // named by weapon[0] before the menu opens.
                Unit.ammoCounts[hero.weapon[0]] = hero.weapon[2];
            }
            // Item 52 leads to the branch that sets levelIndex from skipTargets, so it is
            // removed whenever the entry is -1. For example, levelIndex 0 maps to -1, while
            // levelIndex 1 maps to 10.
            if(fastForward || skipTargets[levelIndex] < 0)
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
            // The cursor is kept in savedCursors[3] so the menu can restore it; updateGame clears
            // this slot before returning here.
            savedCursors[3] = cursor;
            clearMenuRegions();
            resetButtonCount();
        }
        if(event == 1)
        {
            if(promptAnswered)
            {
                promptAnswered = false;

                // The values 73, 75 and 35 match the label ids passed to showChoicePrompt for items
                // 40, 52 and 54. Each branch therefore handles the answer to one of those prompts,
                // and only cursorIndex 1 acts.
                if(promptTextId == 73 && cursorIndex == 1)
                {
                    savedCursors[0] = 0;
                    loadingScreenStyle = 3;
                    nextLoadSequence = 2;
                    stateAfterLoading = 6;
                    bossLevel = false;
                    // 32-bit value stored big-endian in bytes 24..27
                    shownCoins = coins = (flags[24] & 0xff) << 24 | (flags[25] & 0xff) << 16 | (flags[26] & 0xff) << 8 | flags[27] & 0xff;

                    // Unit.ammoCounts is switched to the Unit.spareAmmoCounts array, not copied. Clearing
                    // initDone means this switch happens only once.
                    if(Unit.initDone)
                    {
                        Unit.ammoCounts = Unit.spareAmmoCounts;
                        Unit.initDone = false;
                    }

                    requestState(4);
                }
                else if(promptTextId == 75 && cursorIndex == 1)
                {
                    // This relies on item 52 being removed at 105 when the entry is -1; a negative
                    // levelIndex would break the levels lookup on the next line.
                    levelIndex = skipTargets[levelIndex];
                    selectedLevel = levels[levelIndex][0];
                    loadingScreenStyle = 3;
                    nextLoadSequence = 3;
                    stateAfterLoading = 17;
                    bossLevel = false;
                    checkpointVehicleId = 0;
                    requestState(4);
                    return;
                }
                else if(promptTextId == 35 && cursorIndex == 1)
                {
                    GameScreen.exitApp();
                }
                else
                {
                    needsRedraw = true;
                }
            }
            else
            {
                handleInput();
                int key;
                key = GameScreen.pollKey();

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

                    playConfirmSound();
                    // The mask keeps the low 28 bits, so any high flag bits on an id are ignored;
                    // for example 0x10000047 compares as 71.
                    if((itemIds[cursor] & 0xfffffff) == 71)
                    {
                        if(hero != null && hero.weapon != null)
                        {
                            hero.weapon[5] = 0;
                            hero.weapon[6] = 0;
                            hero.grenades[5] = 0;
                            hero.grenades[6] = 0;
                        }

                        selectPressed = false;
                        requestState(17);
                    }
                    else if((itemIds[cursor] & 0xfffffff) == 48)
                    {
                        // Clearing savedCursors[1] makes the options list open at its first entry;
                        // updateGameOptions stores its cursor there on event 3.
                        savedCursors[1] = 0;
                        requestState(11);
                    }
                    else if((itemIds[cursor] & 0xfffffff) == 49)
                    {
                        requestState(13);
                    }
                    else if((itemIds[cursor] & 0xfffffff) == 40)
                    {
                        showChoicePrompt(73,0,true);
                    }
                    else if((itemIds[cursor] & 0xfffffff) == 54)
                    {
                        showChoicePrompt(35,0,true);
                    }
                    else if((itemIds[cursor] & 0xfffffff) == 52)
                    {
                        showChoicePrompt(75,0,true);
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
            if(needsRedraw || GameScreen.forceRedraw)
            {
                if(promptOpen)
                {
                    dirty = true;
                }
                paintScene();
                paintOverlay(true);

                if(!promptOpen)
                {
                    drawStatsPanel(GameScreen.screenGraphics);
                }

                needsRedraw = false;
            }

            if(!promptOpen)
            {
                drawSideList(GameScreen.screenGraphics,274);
            }
        }
    }

    private void updateGameOptions(int event)
      throws Exception
    {
        if(event == 0)
        {
            setItems(1,optionsItems,2);
            removeItem(63,true);
            removeItem(56,true);
            setMenuTargets(2,0,false);
            selectPressed = false;
            actionQueued = false;
        }
        if(event == 3)
        {
            savedCursors[1] = cursor;
            clearMenuRegions();
            resetButtonCount();
        }
        if(event == 1)
        {
            handleInput();
            int key;
            key = GameScreen.pollKey();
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

                playConfirmSound();

                if((itemIds[cursor] & 0xfffffff) == 25)
                {
                    // The preselected answer is 0 while the option is on and 1 while it is off.
                    // This matches the choice list, where item 30 turns the option on and item 31
                    // turns it off.
                    savedCursors[2] = isSoundOn() ? 0 : 1;
                    // subState tells updateChoiceMenu which option is being edited: 1 for sound, 2
                    // for vibration.
                    subState = 1;
                    requestState(12);
                }
                else if((itemIds[cursor] & 0xfffffff) == 64)
                {
                    savedCursors[2] = isVibrationOn() ? 0 : 1;
                    subState = 2;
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
            if(needsRedraw || GameScreen.forceRedraw)
            {
                paintScene();
                paintOverlay(true);
                drawStatsPanel(GameScreen.screenGraphics);
                needsRedraw = false;
            }

            drawSideList(GameScreen.screenGraphics,274);
        }
    }

    private void updateChoiceMenu(int event)
      throws Exception
    {
        if(event == 0)
        {
            setItems(2,onOffItems,2);
            setMenuTargets(2,0,false);
            selectPressed = false;
            actionQueued = false;
        }
        if(event == 1)
        {
            handleInput();
            int key;
            key = GameScreen.pollKey();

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
                    switch(subState)
                    {
                        case 1:
                            setSoundOn(true);
                            setSaveByte(1,1);
                            playSound(1,7,false);
                            break;
                        case 2:
                            setVibrationOn(true);
                            setSaveByte(3,1);
                            vibrate(300);
                            break;
                    }
                }
                else if((itemIds[cursor] & 0xfffffff) == 31)
                {
                    switch(subState)
                    {
                        case 1:
                            stopChannel(0);
                            setSoundOn(false);
                            setSaveByte(1,0);
                            break;
                        case 2:
                            setVibrationOn(false);
                            setSaveByte(3,0);
                            break;
                    }
                }

                playConfirmSound();
                requestState(11);
            }
            else if(key == 19)
            {
                requestState(11);
            }
        }
        if(event == 2)
        {
            if(needsRedraw || GameScreen.forceRedraw)
            {
                paintScene();
                paintOverlay(true);
                drawStatsPanel(GameScreen.screenGraphics);
                needsRedraw = false;
            }

            drawSideList(GameScreen.screenGraphics,270);

            switch(subState)
            {
                case 1:
                    sprites[3].drawText(GameScreen.screenGraphics,getText(25),308,193,17);
                    break;
                case 2:
                    sprites[3].drawText(GameScreen.screenGraphics,getText(64),308,193,17);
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
            key = GameScreen.pollKey();

            if(key == 19)
            {
                requestState(hasSave ? 6 : 10);
            }
            else if(key == 4 || key == 12)
            {
                cursor = (cursor + 1) % itemCount;
                needsRedraw = true;
            }
            else if(key == 3 || key == 10)
            {
                // Adding itemCount before the remainder makes moving back from page 0 land on page
                // 7 instead of -1.
                cursor = (cursor - 1 + itemCount) % itemCount;
                needsRedraw = true;
            }

            if(needsRedraw)
            {
                // Each page uses two consecutive texts: 77 + 2*cursor for the title and the next
                // one for the body. For example, page 3 uses texts 83 and 84.
                headerText = getText(77 + (cursor << 1) + 1);
            }
        }

        if(event == 2)
        {
            if(needsRedraw || GameScreen.forceRedraw)
            {
                if(hasSave)
                {
                    GameScreen.screenGraphics.drawImage(backgroundImages[0],0,0,0);
                }
                else
                {
                    paintScene();
                    paintOverlay(true);
                    sprites[3].setPalette(0);
                    sprites[3].drawText(GameScreen.screenGraphics,getText(68),GameScreen.screenWidth() >> 1,13,3);
                }

                sprites[2].measureText(headerText);
                measuredWidths = sprites[2].wrapLines(headerText,610);
                dirty = true;

                sprites[9].drawFrame(GameScreen.screenGraphics,172,GameScreen.screenWidth() >> 1,175 + topOffset,0);
                sprites[3].setPalette(0);
                sprites[3].drawText(GameScreen.screenGraphics,getText(49),GameScreen.screenWidth() >> 1,22 + topOffset,3);
                sprites[3].setPalette(2);
                sprites[3].drawText(GameScreen.screenGraphics,getText(77 + (cursor << 1)),GameScreen.screenWidth() >> 1,87 + topOffset,3);

                if(cursor == 4)
                {
                    int length;
                    length = helpIconFrames.length;
                    int iconX;
                    // Subtraction binds tighter than the shift, so the row of icons is centred.
                    // With 6 icons 35 pixels apart the row spans 175 pixels; on a 640-wide screen
                    // the first icon is at 232 and the last at 407.
                    iconX = GameScreen.screenWidth() - (length - 1) * 35 >> 1;

                    for(step = 0; step < length; step++)
                    {
                        Unit.objectSprites[2].drawFrame(GameScreen.screenGraphics,helpIconFrames[step],iconX,150 + topOffset,0);
                        iconX += 35;
                    }
                    sprites[2].setPalette(0);
                    sprites[2].drawWrapped(GameScreen.screenGraphics,headerText,measuredWidths,GameScreen.screenWidth() >> 1,198 + topOffset + 14,0,9999,3);
                }
                else if(cursor == 6)
                {
                    sprites[2].setPalette(0);
                    sprites[2].drawWrapped(GameScreen.screenGraphics,headerText,measuredWidths,GameScreen.screenWidth() >> 1,198 + topOffset - 28,0,9999,3);
                }
                else if(cursor == 1)
                {
                    sprites[2].setPalette(0);
                    sprites[2].drawWrapped(GameScreen.screenGraphics,headerText,measuredWidths,GameScreen.screenWidth() >> 1,198 + topOffset + 28,0,9999,3);
                }
                else
                {
                    sprites[2].setPalette(0);
                    sprites[2].drawWrapped(GameScreen.screenGraphics,headerText,measuredWidths,GameScreen.screenWidth() >> 1,198 + topOffset,0,9999,3);
                }
                // The page counter is 1-based, for example "1/8".
                sprites[3].drawText(GameScreen.screenGraphics,new StringBuffer().append(cursor + 1).append("/").append(itemCount).toString(),GameScreen.screenWidth() >> 1,291 + topOffset,3);
                needsRedraw = false;
            }
            // triangle wave 0..2..0 used to bob the arrows
            step = tickCount % 12 >> 1;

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
            sprites[9].drawFrame(GameScreen.screenGraphics,166,(GameScreen.screenWidth() >> 1) - 120 - highlightOffset,85 + topOffset,0);
            sprites[9].drawFrame(GameScreen.screenGraphics,164,(GameScreen.screenWidth() >> 1) + 120 + highlightOffset,85 + topOffset,0);
            sprites[9].drawFrame(GameScreen.screenGraphics,161,(GameScreen.screenWidth() >> 1) - 120 - step,85 + topOffset,0);
            sprites[9].drawFrame(GameScreen.screenGraphics,143,(GameScreen.screenWidth() >> 1) + 120 + step,85 + topOffset,0);
            highlightOffset = step;
            setHitArea(3,52,12,(GameScreen.screenWidth() >> 1) - 120 - 35,85 + topOffset - 30,68,64);
            setHitArea(4,54,13,(GameScreen.screenWidth() >> 1) + 120 - 35,85 + topOffset - 30,68,64);

            if(cursor == 6)
            {
                eventSprite.setAnimation(11,-1);
                eventSprite.setPosition(295,198 + topOffset + 37);
                eventSprite.update(GameScreen.frameDelta);
                eventSprite.paint();
            }
            else if(cursor == 1)
            {
                eventSprite.setAnimation(3,-1);
                eventSprite.setPosition(329,198 + topOffset - 49);
                eventSprite.update(GameScreen.frameDelta);
                eventSprite.paint();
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
            savedCursors[6] = cursor;
        }
        if(event == 1)
        {
            if(promptAnswered)
            {
                promptAnswered = false;
                needsRedraw = true;
                requestState(8);
            }
            else
            {
                handleInput();
                int key;
                key = GameScreen.pollKey();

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

                    playConfirmSound();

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

                    if(subState == 2)
                    {
                        fastForward = false;
                        writeSaveData();
                        messageText = getText(62);
                        // The difficulty name comes from text 57 + (difficulty - 1), so
                        // difficulties 1 to 3 map to the same ids as items 57 to 59.
                        messageText = formatSingle(messageText,getText(57 + (difficulty - 1)));
                        showPromptText(messageText);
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
                    if(subState == 2)
                    {
                        requestState(8);
                    }
                    else
                    {
                        // Leaving with subState 1 clears the chosen difficulty before going back.
                        if(subState == 1)
                        {
                            difficulty = 0;
                        }
                        savedCursors[0] = 0;
                        requestState(6);
                    }
                }
            }
        }
        if(event == 2)
        {
            if(needsRedraw || GameScreen.forceRedraw)
            {
                GameScreen.screenGraphics.drawImage(backgroundImages[0],0,0,0);

                if(!promptOpen)
                {
                    sprites[9].drawFrame(GameScreen.screenGraphics,156,GameScreen.screenWidth() >> 1,175,0);
                    sprites[3].setPalette(0);
                    sprites[3].drawText(GameScreen.screenGraphics,getText(subState == 2 ? 56 : 42),GameScreen.screenWidth() >> 1,22,3);
                    sprites[3].setPalette(0);
                    messageText = getText(61);
                    sprites[3].measureText(messageText);
                    messageHeight = sprites[3].height;
                    measuredWidths = sprites[3].wrapLines(messageText,500);
                    sprites[3].drawWrapped(GameScreen.screenGraphics,messageText,measuredWidths,GameScreen.screenWidth() >> 1,61,0,999,3);
                    drawItemList(GameScreen.screenGraphics,201);
                }
                needsRedraw = false;
            }

            if(!promptOpen)
            {
                drawScrollingText(3);

                if(listOverflows)
                {
                    drawScrollFrames(201);
                }
            }
        }
    }

    private static void updateCharacterSelect(int event)
      throws Exception
    {
        if(event == 0)
        {
            setMenuTargets(2,0,false);
            cursor = 0;
            itemCount = characterSkins.length;

            // When flags[6] is 0 the last of the four entries in characterSkins is not offered.
            if(flags[6] == 0)
            {
                itemCount--;
            }
            cursorSprite.setAnimation(5,-1);
            autoScrollTimer = 0;
            resetButtonCount();
            clearMenuRegions();
            eventCount = 0;
            slideDirection = 0;
        }
        if(event == 3)
        {
            resetButtonCount();
            clearMenuRegions();
        }
        if(event == 1)
        {
            int key;
            key = GameScreen.pollKey();

            // Key 19 returns to the screen held in currentScreen.
            if(key == 19)
            {
                requestState(currentScreen);
            }
            if(slideDirection == 0)
            {
                if(key == 18 || key == 5 || key == 11)
                {
                    playConfirmSound();
                    chosenCharacter = cursor;

                    if(currentScreen == 14)
                    {
                        // resetProgress would also reset difficulty, so the chosen value is saved
                        // around it. The selected level is then stored in flags[55] as a byte.
                        int savedDifficulty;
                        savedDifficulty = difficulty;
                        resetProgress();
                        difficulty = savedDifficulty;
                        flags[55] = (byte) chosenCharacter;
                        fastForward = false;
                        writeSaveData();
                    }

                    bossLevel = false;
                    loadingScreenStyle = 1;
                    GameScreen.setRandomSeed(tickCount);
                    stateAfterLoading = 17;
                    nextLoadSequence = 1;
                    requestState(4);
                }
                else if(key == 4 || key == 12)
                {
                    cursor++;
                    slideDirection = 1;

                    if(cursor >= itemCount)
                    {
                        cursor = 0;
                    }
                }
                else if(key == 3 || key == 10)
                {
                    cursor--;
                    slideDirection = -1;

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
                yDir = slideDirection < 0 ? -1 : 1;
                // The shift is applied after the whole product, (yDir * dragSpeed * frameDelta) >>
                // 10, so the step scales with elapsed frame time rather than the frame count.
                eventCount += yDir * Drawable.dragSpeed * GameScreen.frameDelta >> 10;

                // The slide ends once the distance moved exceeds dragLimit, which is one panel
                // width. Resetting slideDirection to 0 lets keys act again, since input is read only
                // while slideDirection is 0.
                if((eventCount < 0 ? -eventCount : eventCount) > Drawable.dragLimit)
                {
                    eventCount = 0;
                    slideDirection = 0;
                }
                needsRedraw = true;
            }

            // Animation state 5 is the idle pose. After more than 3000 units of accumulated frame
            // time, a random pair from idleAnimations is played. When that pair's animation
            // finishes, the sprite goes back to idle with the timer cleared.
            if(cursorSprite.animState == 5)
            {
                autoScrollTimer += GameScreen.frameDelta;

                if(autoScrollTimer > 3000)
                {
                    int index;
                    index = GameScreen.random(0,idleAnimations.length >> 1);
                    // idleAnimations holds pairs; index i uses elements 2i and 2i+1. For example,
                    // index 2 gives 159 and 2.
                    cursorSprite.setAnimation(idleAnimations[index << 1],idleAnimations[(index << 1) + 1]);
                }
            }
            else if(cursorSprite.isFinished())
            {
                cursorSprite.setAnimation(5,-1);
                autoScrollTimer = 0;
            }
        }

        if(event == 2)
        {
            GameScreen.screenGraphics.drawImage(backgroundImages[0],0,0,0);
            sprites[3].setPalette(0);
            sprites[3].drawText(GameScreen.screenGraphics,getText(97),GameScreen.screenWidth() >> 1,22,3);
            needsRedraw = false;
            cursorSprite.update(GameScreen.frameDelta);
            drawDetailPanel(GameScreen.screenGraphics,0,cursor,true);

            if(slideDirection == 0)
            {
                drawDetailPanel(GameScreen.screenGraphics,0,cursor,false);
                int yPos;
                yPos = tickCount % 12 >> 1;

                if(yPos > 2)
                {
                    yPos = 6 - yPos;
                }

                sprites[9].drawFrame(GameScreen.screenGraphics,161,165 - yPos,132,0);
                sprites[9].drawFrame(GameScreen.screenGraphics,143,445 + yPos,132,0);
            }
            else
            {
                int yPos;
                // This picks the panel being slid away from. For example, cursor 0, slideDirection 1 and
                // itemCount 4 give (0 - 1 + 4) % 4 = 3; adding itemCount keeps the left operand
                // non-negative, because Java's % would return a negative result for a negative
                // operand.
                yPos = (cursor - slideDirection + itemCount) % itemCount;

                if(slideDirection == 1)
                {
                    // The outgoing panel sits at eventCount and the incoming one a full dragLimit
                    // behind it. The side is opposite to the slide direction, so both panels move
                    // together.
                    drawDetailPanel(GameScreen.screenGraphics,GameScreen.fromFixed(eventCount),yPos,false);
                    drawDetailPanel(GameScreen.screenGraphics,GameScreen.fromFixed(eventCount - Drawable.dragLimit),cursor,false);
                }
                else if(slideDirection == -1)
                {
                    drawDetailPanel(GameScreen.screenGraphics,GameScreen.fromFixed(eventCount),yPos,false);
                    drawDetailPanel(GameScreen.screenGraphics,GameScreen.fromFixed(eventCount + Drawable.dragLimit),cursor,false);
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
            sprites[3].measureText(messageText);
            messageHeight = sprites[3].height + 2;
            creditsText = messageText;
            linesPerPage = 9999;
            measuredWidths = sprites[3].wrapLines(creditsText,620);
            // The first entry of the wrapLines result is used as the line count: the scroll limit
            // below is messageHeight times this value.
            scrollMax = measuredWidths[0];
            // Scrolling starts with the text's top at the bottom of the screen and moves up as
            // buttonCount falls.
            buttonCount = GameScreen.toFixed(GameScreen.screenHeight());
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
            key = GameScreen.pollKey();
            int speed;
            speed = ScreenMetrics.creditsSpeed;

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

            // As with the panel slide, the shift applies to speed * frameDelta. Holding keys 8 or 1
            // makes scrolling four times faster, and keys 14 or 2 reverse it.
            buttonCount -= speed * GameScreen.frameDelta >> 10;

            // Once the whole text has passed above the top it restarts from the bottom. Reverse
            // scrolling is clamped so the text never starts lower than the screen height.
            if(buttonCount < -GameScreen.toFixed(messageHeight * scrollMax))
            {
                buttonCount = GameScreen.toFixed(GameScreen.screenHeight());
            }
            else if(buttonCount > GameScreen.toFixed(GameScreen.screenHeight()))
            {
                buttonCount = GameScreen.toFixed(GameScreen.screenHeight());
            }
        }

        if(event == 2)
        {
            GameScreen.setColor(0);
            GameScreen.fillRect(0,0,GameScreen.screenWidth(),GameScreen.screenHeight());
            int savedOffset;
            savedOffset = sprites[3].shadowOffset;
            // The shadow offset of the shared font is raised only for this draw and restored right
            // after, so other screens using sprites[3] are unaffected.
            sprites[3].shadowOffset = savedOffset + 2;
            GameScreen.setClip(0,80,GameScreen.screenWidth(),260);
            sprites[3].drawWrapped(GameScreen.screenGraphics,creditsText,measuredWidths,GameScreen.screenWidth() >> 1,GameScreen.fromFixed(buttonCount),0,linesPerPage,17);
            sprites[3].shadowOffset = savedOffset;
            GameScreen.setClip(0,0,GameScreen.screenWidth(),GameScreen.screenHeight());
            GameScreen.drawImage(gradientTop,0,80,20);
            GameScreen.drawImage(gradientBottom,0,300,20);
            sprites[5].drawFrame(GameScreen.screenGraphics,0,GameScreen.screenWidth() >> 1,0,0);
        }
    }

    private void updateGame(int event)
      throws Exception
    {
        if(event == 0)
        {
            setMenuTargets(-2,-1,false);
            nextLoadSequence = 4;

            // Both branches pick the same track, but only the second resets respawnPhase, so
            // entering from screens 10 or 21 keeps the intro progress.
            if(currentScreen == 10 || currentScreen == 21)
            {
                musicTrack = levelMusicIds[levelIndex];
            }
            else
            {
                musicTrack = levelMusicIds[levelIndex];
                respawnPhase = 0;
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

            if((GameScreen.pollKey() == 19 && blinkTimer <= 0) || (GameScreen.forceRedraw && !bossDefeated))
            {
                // bossDefeated is set first so this exit path runs only once. Both channels and
                // the music are released before leaving for state 10.
                bossDefeated = true;
                releaseChannel(0);
                releaseChannel(1);
                GameScreen.stopMusic();
                savedCursors[3] = 0;
                requestState(10);
            }
            else
            {
                runGameLoop();
                // The intro runs as a step counter. Phase 1 starts cell 6. Phase 2 waits for
                // transition to become -1, then starts cell 1. Phases 3 to 9 advance one per frame.
                // Phase 10 finishes the intro and starts cell 5, and phase 11 waits for -1 again
                // before ending at 0. With respawnPending set and respawnPhase 0, the last branch
                // moves it to 1.
                if(respawnPhase > 0 || respawnPending)
                {
                    if(respawnPhase == 1)
                    {
                        transition = 6;
                        fadeLeft = 12;
                        fadeLength = 12;
                        respawnPhase = 2;
                    }
                    else if(respawnPhase == 2)
                    {
                        if(transition == -1)
                        {
                            transition = 1;
                            respawnPhase++;
                        }
                    }
                    else if(respawnPhase == 10)
                    {
                        restoreCheckpoint();
                        transition = 5;
                        fadeLeft = 12;
                        fadeLength = 12;
                        respawnPhase++;
                    }
                    else if(respawnPhase == 11)
                    {
                        if(transition == -1)
                        {
                            respawnPhase = 0;
                        }
                    }
                    else
                    {
                        respawnPhase++;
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
            paintScene();
        }
    }

    private static void updateMoreGames(int event)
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
            key = GameScreen.pollKey();

            // The dialog result decides when to leave; once handleKey returns true the loader
            // moves on to state 6.
            if(MenuDialog.handleKey(getIconIndex(key)))
            {
                requestState(6);
            }
        }

        if(event == 2)
        {
            MenuDialog.paint(GameScreen.screenGraphics);
        }

        if(event == 3)
        {
            playSound(0,0,false);
        }
    }


  private void checkIdleTimeout() {
    long now;
    // This check runs at most every 500 ms. idleUpdate fires only when no pointer or key is down
    // in state 17, substate 0.
    if ((now = System.currentTimeMillis()) - lastIdleCheck > 500L) {
      if (!pointerDown && !this.keyHeld && gameMode == 17 && state == 0) {
        GameScreen.idleUpdate();
      }

      lastIdleCheck = now;
    }
  }

  private static boolean isInputEnabled() {
    if (gameMode == 17 && state == 0) {
      if (softKeyBarFilled) {
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  private boolean canShowCommandMenu() {
    if (isInputEnabled()) {
      if (Unit.garrisoned && hero.moveTarget.controller.mode == 1 && !Unit.remoteControl) {
        return false;
      } else if (idleTimer > 0L && idleFlag == 0 || hero.stats[21] == 1) {
        return false;
      } else {
        return !Unit.inVehicle;
      }
    } else {
      return false;
    }
  }

  /**
   * Actions 20 to 27 are the eight directional areas laid out by layoutHudButtons.
   */
  private static boolean isArrowKey(int action) {
    switch (action) {
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
        return true;
      default:
        return false;
    }
  }

  private boolean handleTouchPress(int x, int y) {
    if (buttonRects != null) {
      // The last hit area with action 16 is the extra button. It is checked before the others and
      // only when settings[40] is 1 or the extra button is enabled.
      if ((flags[40] == 1 || fastForward) && !Unit.inVehicle && buttonActions[buttonTotal - 1] == 16
        && hitTest(x, y, buttonRects[buttonTotal - 1])) {
        selectPending = true;
        touchPassThrough = false;
        return true;
      }

      for (int index = 0; index < buttonTotal; ++index) {
        // while dragging, only the arrow buttons take the touch
        if (buttonRects[index] == null || !hitTest(x, y, buttonRects[index]) || dragging && !isArrowKey(buttonActions[index])) {
          continue;
        }

        if (handleKeyAction(buttonActions[index]) == 1) {
          touchPassThrough = false;
          return true;
        }

        // Tapping the same button again does nothing until its cycle returns to phase 1.
        if (selectedButton == index) {
          if (buttonPhase != 1) {
            touchPassThrough = false;
            return true;
          }
        } else if (buttonPhase >= 20 && buttonPhase <= 28) {
          super.keyReleased(buttonKeyCodes[selectedButton]);
        }

        selectedButton = index;
        touchMode = 2;
        buttonPhase = 2;
        releasePending = false;
        touchStep = 2;
        if (!isArrowKey(buttonActions[selectedButton])) {
          touchPassThrough = false;
        }

        holdPending = false;
        return true;
      }
    }

    if (regionRects != null) {
      for (int index = 0; index < regionCount; ++index) {
        if (regionRects[index] == null || !hitTest(x, y, regionRects[index])) {
          continue;
        }

        if (selectedRegion != index) {
          selectedRegion = index;
          if (gameMode != 17) {
            regionPhase = 16;
          } else {
            regionPhase = 2;
          }

          regionPressTime = System.currentTimeMillis();
          holdPending = true;
        } else {
          regionPhase = 16;
          holdPending = false;
        }

        menuInputLock = true;
        touchMode = 1;
        touchStep = 2;
        return true;
      }
    }

    return false;
  }

  private void handlePointerDown(int x, int y) {
    pointerX = x;
    pointerY = y;
    touchedObject = null;
    touchPassThrough = true;
    if (canShowCommandMenu()) {
      touchedObject = getCameraItemObj(x, y);
      if (touchedObject != null) {
        if (touchedObjectType == 4 || touchedObjectType == 7 || touchedObjectType == 11) {
          touchedObject = null;
        }

        // a touched object keeps the touch away from the buttons
        x = 1;
        y = 1;
        touchPassThrough = false;
      }
    }

    boolean handled = handleTouchPress(x, y);
    dragMoved = false;
    if (isInputEnabled()) {
      int wx;
      int wy;
      if (Unit.garrisoned && !handled && (hero.moveTarget.controller.mode == 1 || Unit.remoteControl)) {
        wx = toWorldX(x);
        wy = toWorldY(y);
        // The target must be within 200 units. It is then accepted when the mode 1 path check
        // fails or the mode 2 check passes.
        if (approxDistance(wx - hero.posX, wy - hero.posY) <= GameScreen.toFixed(200)
          && (!tracePath(GameScreen.fromFixed(hero.posX), GameScreen.fromFixed(hero.posY), GameScreen.fromFixed(wx), GameScreen.fromFixed(wy), 1, null)
          || tracePath(GameScreen.fromFixed(hero.posX), GameScreen.fromFixed(hero.posY), GameScreen.fromFixed(wx), GameScreen.fromFixed(wy), 2, null))) {
          dragMoved = true;
          if (Unit.remoteControl) {
            Unit.controlledObject.posX = wx;
            Unit.controlledObject.posY = wy;
          }

          hero.moveTarget.posX = wx;
          hero.moveTarget.posY = wy;
        }

        touchPassThrough = true;
      }

      aimTargetSet = false;
      if (!handled && hero.stats[21] == 1 && !Unit.aimLocked) {
        wx = toWorldX(x);
        wy = toWorldY(y);
        // Aiming reaches 350 units and needs line of sight with mode 4.
        if (approxDistance(hero.posX - wx, hero.posY - wy) <= GameScreen.toFixed(350)) {
          Unit.aimClear = isPathClear(GameScreen.fromFixed(hero.posX), GameScreen.fromFixed(hero.posY), GameScreen.fromFixed(wx), GameScreen.fromFixed(wy), 4);
          if (Unit.aimClear) {
            aimTargetSet = true;
            Unit.aimTarget[0] = wx;
            Unit.aimTarget[1] = wy;
          }
        }

        touchPassThrough = true;
      }
    }

  }

  protected final void pointerDragged(int x, int y) {
    if (loaded) {
      return;
    }

    if (gameMode == 24) {
      TouchMenu.pointerDragged(x, y);
      return;
    }

    dragging = true;
    // Moves under 10 px on both axes are ignored. The reference point only advances on accepted
    // moves.
    if (Math.abs(pointerX - x) < 10 && Math.abs(pointerY - y) < 10) {
      return;
    }

    pointerX = x;
    pointerY = y;
    pointerDown = true;
    boolean targeting;
    if (targeting = isInputEnabled()) {
      targeting &= hero.stats[21] == 1 && !Unit.aimLocked || Unit.garrisoned && (hero.moveTarget.controller.mode == 1 || Unit.remoteControl);
    }

    if (selectedButton > -1 && selectedButton < buttonTotal) {
      // Leaving the selected button, when the command menu is allowed, or any move while
      // targeting, restarts the touch as a fresh press.
      if (!hitTest(x, y, buttonRects[selectedButton]) && canShowCommandMenu() || targeting) {
        clearSelection();
        handlePointerDown(x, y);
      }
    } else if (targeting) {
      clearSelection();
      handlePointerDown(x, y);
    }
  }

  private static int getButtonCount() {
    return buttonTotal;
  }

  protected final void pointerPressed(int x, int y) {
    if (loaded) {
      return;
    }

    if (gameMode == 24) {
      TouchMenu.pointerPressed(x, y);
      return;
    }

    pointerDown = true;
    handlePointerDown(x, y);
  }

  public static void clearSelection() {
    pointerX = -1;
    pointerY = -1;
    if (buttonPhase >= 4 && buttonPhase < 16) {
      buttonPhase |= 16;
    }

  }

  /** A release that came before the frame that sends the button's press (phase 2). */
  private static boolean releasePending;

  protected final void pointerReleased(int x, int y) {
    if (loaded) {
      return;
    }

    if (gameMode == 24) {
      TouchMenu.pointerReleased(x, y);
      return;
    }

    // clearSelection marks only a press already sent (phase 4 on); this one is released once sent.
    if (buttonPhase == 2) {
      releasePending = true;
    }
    pointerDown = false;
    dragging = false;
    holdPending = false;
    clearSelection();
  }

  private void updateHeldTouch() {
    long now;
    if (selectedRegion > -1 && selectedRegion < regionCount && (now = System.currentTimeMillis()) - regionPressTime > 1000L) {
      // After 1000 ms on the same spot the press is repeated once. It then finds the region
      // already selected, so the highlight becomes a -5 press.
      if (hitTest(pointerX, pointerY, regionRects[selectedRegion])) {
        handleTouchPress(pointerX, pointerY);
      }

      regionPressTime = now;
      holdPending = false;
    }

  }

  // Steps a touch through press, hold and release, passing it on as key events.
  private void updateInputState() {
    checkIdleTimeout();

    if (holdPending) {
      updateHeldTouch();
    }

    // A tap released before its press was sent: the key goes up as soon as it has been down.
    if (releasePending && (buttonPhase & 8) != 0) {
      releasePending = false;
      buttonPhase |= 16;
    }

    if ((touchStep & 2) != 0) {
      if (touchMode == 1) {
        // A newly picked region in state 17 is only highlighted: phase 2 sends no key. Phase 16,
        // from a second tap, a non-17 state or a held touch, sends -5.
        if ((regionPhase & 2) != 0) {
          regionPhase = 4;
          touchStep = 4;
        } else if ((regionPhase & 16) != 0) {
          super.keyPressed(-5);
          regionPhase = 32;
          touchStep = 4;
        }
      }

      if ((buttonPhase & 2) != 0) {
        super.keyPressed(buttonKeyCodes[selectedButton]);
        buttonPhase = 4;
        touchStep = 4;
      }
    } else if ((touchStep & 4) != 0) {
      if (touchMode == 1) {
        if ((regionPhase & 4) != 0) {
          regionPhase = 8;
          touchStep = 8;
        }

        if ((regionPhase & 32) != 0) {
          regionPhase = 64;
          touchStep = 8;
        }
      }

      if ((buttonPhase & 4) != 0) {
        buttonPhase |= 8;
        touchStep = 8;
      }
    } else if ((touchStep & 8) != 0) {
      if (touchMode == 1) {
        touchStep = 16;
      }

      // A button's key stays down here until clearSelection adds bit 16, which happens only on
      // release or when a drag leaves the button.
      if ((buttonPhase & 8) != 0 && (buttonPhase & 16) != 0) {
        touchStep = 16;
      }
    } else if ((touchStep & 16) != 0) {
      if (touchMode == 1) {
        if ((regionPhase & 64) != 0 || (regionPhase & 8) != 0) {
          super.keyReleased(-5);
          touchStep = 32;
        }
      }

      if ((buttonPhase & 16) != 0) {
        super.keyReleased(buttonKeyCodes[selectedButton]);
        buttonPhase = 32;
        touchStep = 32;
      }
    } else {
      if ((touchStep & 32) != 0) {
        if ((buttonPhase & 32) != 0) {
          buttonPhase = 64;
        }

        if ((regionPhase & 64) != 0) {
          regionPhase = 8;
        }

        // Returns early so that step 64 runs on the next call.
        touchStep = 64;
        return;
      }

      if ((touchStep & 64) != 0) {
        if ((buttonPhase & 64) != 0) {
          buttonPhase = 1;
        }

        touchStep = 1;
      }

    }
  }

  private static boolean hitTest(int x, int y, int[] rect) {
    return pointInRect(x, y, rect[0], rect[1], rect[2], rect[3]);
  }

  private static boolean pointInRect(int x, int y, int left, int top, int width, int height) {
    // Edges are excluded. For example, rect (0,310,49,50) accepts x 1 to 48 and y 311 to 359.
    if (x > left && y > top && x < left + width && y < top + height) {
      return true;
    }

    return false;
  }

  private static boolean isSelectionActive() {
    if (selectedRegion >= 0 && selectedRegion < regionCount && touchMode == 1) {
      return true;
    }

    return false;
  }

  private static void initMenuRegions(int capacity) {
    selectedRegion = -1;
    regionCount = 0;
    regionRects = new int[capacity][];
    regionIds = new int[capacity];
  }

  private static void setMenuRegion(int index, int id, int x, int y, int w, int h) {
    if (index < regionCount) {
      regionIds[index] = id;
      regionRects[index][0] = x;
      regionRects[index][1] = y;
      regionRects[index][2] = w;
      regionRects[index][3] = h;
    } else if (index == regionCount) {
      regionIds[regionCount] = id;
      regionRects[regionCount] = new int[]{x, y, w, h};
      ++regionCount;
    }

  }

  private static void clearMenuRegions() {
    selectedRegion = -1;
    regionCount = 0;
  }

  private static void truncateMenuRegions(int count) {
    // Only shrinks. Shrinking drops the current selection.
    if (count < regionCount) {
      selectedRegion = -1;
      regionCount = count;
    }

  }

  private static int getMenuRegionId() {
    // Returns -1 when nothing is selected or no regions exist.
    return regionIds != null && selectedRegion != -1 ? regionIds[selectedRegion] : -1;
  }

  private static void initHitAreas(int capacity) {
    selectedButton = -1;
    buttonTotal = 0;
    buttonRects = new int[capacity][];
    buttonKeyCodes = new int[capacity];
    buttonActions = new int[capacity];
  }

  /**
   * An index below the count overwrites in place and an index equal to it appends. A higher index
   * does nothing, so areas must be added in order and within the capacity given to initHitAreas.
   */
  private static void setHitArea(int index, int keyCode, int action, int x, int y, int w, int h) {
    if (index < buttonTotal) {
      buttonKeyCodes[index] = keyCode;
      buttonRects[index][0] = x;
      buttonRects[index][1] = y;
      buttonRects[index][2] = w;
      buttonRects[index][3] = h;
      buttonActions[index] = action;
    } else if (index == buttonTotal) {
      buttonKeyCodes[buttonTotal] = keyCode;
      buttonRects[buttonTotal] = new int[]{x, y, w, h};
      buttonActions[index] = action;
      ++buttonTotal;
    }
  }

  /**
   * The count only shrinks and never drops below 3, so the three constructor areas always stay.
   */
  public static void setButtonCount(int count) {
    if (count >= 3 && count < buttonTotal) {
      buttonTotal = count;
    }
  }

  private static void resetButtonCount() {
    buttonTotal = 3;
  }

  private static boolean nearIcon(int iconX, int iconY, int x, int y) {
    // The accepted box is x between iconX-20 and iconX+16 and y between iconY-57 and iconY+7, all
    // exclusive.
    if (x > iconX - 18 - 2 && x < iconX + 18 - 2 && y > iconY - 32 - 25 && y < iconY + 32 - 25) {
      return true;
    } else {
      return false;
    }
  }

  private Unit getCameraItemObj(int x, int y) {
    // Returns the first match in list order. Objects more than 15 px off screen are skipped for
    // the icon tests.
    for (Unit obj = Unit.head; obj != null; obj = obj.next) {
      if (obj.visible && obj.health > 0 && ((obj.flags & 2) != 0 || obj.kind == 8 && obj.stats[1] == 1)
        && obj.screenX > -15 && obj.screenX < GameScreen.screenWidth() + 15 && obj.screenY > -15
        && obj.screenY < GameScreen.screenHeight() + 15 && nearIcon(obj.screenX, obj.screenY, x, y)) {
        touchedObjectType = obj.kind;
        return obj;
      }

      if (obj.kind == 4) {
        // This sets touchedObjectType even when no type 4 object is returned.
        touchedObjectType = obj.kind;
        if (obj.stats[0] == 2 && (obj.statusFlags & 4096) != 0 && pointInRect(hero.screenX, hero.screenY, obj.screenX, obj.screenY, obj.stats[1], obj.stats[2])) {
          int areaX = hero.screenX - 40;
          int areaY = hero.screenY - 60 - 21;
          if (pointInRect(x, y, obj.screenX, obj.screenY, obj.stats[1], obj.stats[2]) || pointInRect(x, y, areaX, areaY, 80, 120)) {
            return obj;
          }
        }
      }

      if (obj.kind == 7 && !Unit.inVehicle && obj.layer == hero.layer && Math.abs(obj.posX - hero.posX) < Unit.interactRange
        && Math.abs(obj.posY - hero.posY) < Unit.interactRange && pointInRect(x, y, hero.screenX - 40, hero.screenY - 60 - 21, 80, 120)) {
        touchedObjectType = obj.kind;
        return obj;
      }

      if (obj.kind == 11 && obj.layer == hero.layer && Math.abs(obj.posX - hero.posX) < Unit.pickupRange && Math.abs(obj.posY - hero.posY) < Unit.pickupRange && nearIcon(obj.screenX, obj.screenY, x, y)) {
        // Pickups need the same layer and to be within pickupRange on both axes.
        touchedObjectType = obj.kind;
        return obj;
      }
    }

    return null;
  }

  protected final void keyPressed(int keyCode) {
    // This is a single flag, so releasing any key clears it even if another is still held.
    this.keyHeld = true;
    super.keyPressed(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    this.keyHeld = false;
    super.keyReleased(keyCode);
  }

  private static void clearMenuSelection() {
    selectedRegion = -1;
    regionCount = 0;
  }

  private static void setSelectedMenu(int index) {
    // An out-of-range index falls back to 0. With no regions, isSelectionActive still reports
    // false.
    if (index < 0 || index >= regionCount) {
      index = 0;
    }

    selectedRegion = index;
  }

  private static void drawScrollingText(int offsetY) {
    if (actionQueued) {
      if (animationTicks > 0) {
        int frame;
        // The bar alternates between frames 55 and 56 each frame. When the timer reaches 0,
        // blinking stops and selectPressed is set.
        if (animationTicks % 2 == 0) {
          frame = 55;
        } else {
          frame = 56;
        }

        int row = cursor - autoScrollTimer;
        // This equals cursor % itemCount, so itemCount must be nonzero.
        int entry = (autoScrollTimer + row) % itemCount;
        String text = "";
        if (entry >= 0) {
          // The top four bits of the stored id are masked off before lookup.
          text = getText(itemIds[entry] & 268435455);
        }

        // For example, with 3 entries and 5 visible rows the rows sit at 157 + 41*row, plus
        // offsetY.
        int textY = 197 - ((itemCount < eventCount ? itemCount : eventCount) - 1) * 20 + row * 41 + offsetY;
        int barHeight = FrameSet.lastTextHeight() + 20;
        sprites[17].drawFrame(GameScreen.screenGraphics, frame, 320, textY - (barHeight >> 1) + 6, 0);
        sprites[3].setPalette(1);
        sprites[3].drawText(GameScreen.screenGraphics, text.toUpperCase(), GameScreen.screenWidth() >> 1, textY, 3);
        --animationTicks;
        return;
      }

      actionQueued = false;
      selectPressed = true;
    }
  }

  private static void drawCenteredMessage() {
    if (promptKind == 1) {
      int shift = 99;
      int frameWidth;
      if (promptTextHeight > 60) {
        shift += 26;
        sprites[9].drawFrame(GameScreen.screenGraphics, 210, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, 0);
        frameWidth = sprites[9].getFrameHeight(210);
      } else if (promptTextHeight > 30) {
        shift += 26;
        sprites[9].drawFrame(GameScreen.screenGraphics, 209, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, 0);
        frameWidth = sprites[9].getFrameHeight(209);
      } else {
        sprites[9].drawFrame(GameScreen.screenGraphics, 157, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, 0);
        frameWidth = sprites[9].getFrameHeight(157);
      }

      // For example, frameWidth 200 after the first 60 ticks gives 180 + (100 - 125 + 29) = 184.
      int textY = 180 + ((frameWidth >> 1) - shift + 40 + 2 - 13);
      if (actionQueued) {
        if (animationTicks > 0) {
          int frame;
          if (animationTicks % 2 == 0) {
            frame = 55;
          } else {
            frame = 56;
          }

          sprites[3].measureText(getText(6));
          int barHeight = FrameSet.lastTextHeight() + 20;
          // cursorIndex 0 moves the bar 41 px down and highlights the second option, text 7. Index
          // 1 highlights text 6.
          sprites[17].drawFrame(GameScreen.screenGraphics, frame, 320, -2 + textY - (barHeight >> 1) + (cursorIndex == 0 ? 41 : 0) + 9, 0);
          sprites[3].setPalette(cursorIndex == 1 ? 1 : 5);
          sprites[3].drawText(GameScreen.screenGraphics, getText(6), GameScreen.screenWidth() >> 1, textY, 3);
          textY += 41;
          sprites[3].setPalette(cursorIndex == 0 ? 1 : 5);
          sprites[3].drawText(GameScreen.screenGraphics, getText(7), GameScreen.screenWidth() >> 1, textY, 3);
          --animationTicks;
          return;
        }

        actionQueued = false;
        confirmPressed = true;
      }
    }
  }

  public static void layoutHudButtons() {
    int width = 80;
    if (Unit.inVehicle) {
      width = 44;
    }

    // The player box is 80 by 120 (44 wide in a vehicle) and starts 81 px above screenX. With
    // screenX 320 the left edge is 280 and the right column is 360 to 640 on a 640 by 360 screen.
    int left = hero.screenX - (width >> 1);
    int top = hero.screenY - 60 - 21;
    if (Unit.inVehicle) {
      top = hero.screenY - 120;
    }

    // In move or aim mode only area 4 changes. The call returns before the directional areas,
    // leaving the count as it was.
    if (Unit.garrisoned && hero.moveTarget.controller.mode == 1 && !Unit.remoteControl || Unit.remoteControl) {
      setHitArea(4, 53, 14, 600, 184, 40, 46);
      return;
    }

    if (hero.stats[21] == 1) {
      setHitArea(4, 53, 15, 600, 184, 40, 46);
      return;
    }

    if (Unit.controlsHidden) {
      return;
    }

    if (Unit.inVehicle) {
      setHitArea(3, 50, 29, left, 0, width, top);
      setHitArea(4, 52, 31, 0, 0, left, 360);
      setHitArea(5, 54, 32, left + width, 0, 640 - left - width, 360);
      setHitArea(6, 56, 30, 0, top + 120, 640, 360 - top + 60);
      setButtonCount(7);
      return;
    }

    if (hero.weapon[0] == Unit.SNIPER) {
      setHitArea(4, 53, 2, 605, 245, 35, 35);
    } else {
      setHitArea(4, 53, 1, 600, 184, 40, 46);
    }

    setHitArea(5, 49, 22, 0, 0, left, top);
    setHitArea(6, 50, 20, left, 0, width, top + 60);
    setHitArea(7, 51, 24, left + width, 0, 640 - left - width, top);
    setHitArea(8, 52, 21, 0, top, left, 120);
    setHitArea(9, 54, 23, left + width, top, 640 - left - width, 120);
    top += 120;
    setHitArea(10, 55, 26, 0, top, left, 360 - top);
    setHitArea(11, 56, 25, left, top - 60, width, 360 - top + 60);
    setHitArea(12, 57, 27, left + width, top, 640 - left + width, 360 - top);
    setButtonCount(13);
  }

  private static int handleKeyAction(int action) {
    // Returning 1 consumes the touch. Action 0 is ignored while params[21] is 1, and it cancels a
    // running type-1 effect.
    if (action == 0 && hero.stats[21] != 1) {
      grenadeTapped = true;
      if (confirmShown && confirmState == 1 && confirmTimer > 0) {
        confirmShown = false;
        confirmTimer = 0;
      }

      return 1;
    }

    if (action == 28) {
      helpKeyPressed = true;
      return 1;
    } else {
      return 0;
    }
  }

  private static int toWorldX(int x) {
    // Converts screen coordinates to world coordinates through the camera, in fixed point.
    return GameScreen.toFixed(Sprite.getLayerX(1) + x);
  }

  private static int toWorldY(int y) {
    return GameScreen.toFixed(Sprite.getLayerY(1) + y);
  }

  GameEngine(Object first, Object second) {
    super(first, second);
    GameScreen.mapKey(false, 50, 8);
    GameScreen.mapKey(false, 52, 10);
    GameScreen.mapKey(false, 54, 12);
    GameScreen.mapKey(false, 56, 14);
    GameScreen.mapKey(false, 53, 11);
    reset();
    gameMode = 1;
    initHitAreas(15);
    initMenuRegions(10);
    // These three areas are permanent: a 2 by 2 corner for key 53 and the bottom-left and
    // bottom-right soft keys -6 and -7, as drawSelectionBar lays them.
    setHitArea(0, 53, 7, 0, 0, 2, 2);
    setHitArea(1, -6, 4, 0, 310, 49, 50);
    setHitArea(2, -7, 5, 591, 310, 49, 50);
  }

  public final void initScreen() {
    super.initScreen();
    TouchMenu.init(GloftFAR2.instance, this, GameScreen.screenWidth(), GameScreen.screenHeight());
  }

  final void startLoading() throws Exception {
    tick();
  }

  /** Clip width of a scrolling menu label (items 44-46), which starts at x 11. */
  static int maxTextWidth = 619;

  /** The white frame behind the loading bar. */
  private static void fillRegion(int x, int y, int w, int h) {
    GameScreen.setColor(0xFFFFFF);
    GameScreen.fillRect(x, y, w, h);
  }
}
