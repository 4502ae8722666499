import javax.microedition.lcdui.Graphics;

/**
 * One entity of a level: the hero, enemies, allies, items, blockers, the camera unit and short
 * lived effects. The level's units form one list linked through {@link #next}, starting at
 * {@link #head} in creation order; effects made by {@link #create(int[])} live in
 * {@link #objectPool} instead.
 *
 * Several members are the same storage under a second name, because the merged game code uses
 * both: they are kept equal here (see syncStatics and syncFields).
 */
final class Unit {

    // ---- Directions (Q8 unit vectors, y grows downwards) -----------------------------------------

    /** 16 directions, k * 22.5 degrees: 0 right, 4 up, 8 left, 12 down. */
    static final int[][] DIRECTIONS = {
        { 256, 0 }, { 237, -98 }, { 181, -181 }, { 98, -237 },
        { 0, -256 }, { -98, -237 }, { -181, -181 }, { -237, -98 },
        { -256, 0 }, { -237, 98 }, { -181, 181 }, { -98, 237 },
        { 0, 256 }, { 98, 237 }, { 181, 181 }, { 237, 98 }
    };
    /** 8 directions, k * 45 degrees (entry k = DIRECTIONS[2k]): 0 right, 2 up, 4 left, 6 down. */
    static final int[][] DIRECTION_OFFSETS = {
        { 256, 0 }, { 181, -181 }, { 0, -256 }, { -181, -181 },
        { -256, 0 }, { -181, 181 }, { 0, 256 }, { 181, 181 }
    };
    /** The origin, for directions of a vector measured from (0, 0). */
    static final int[] NO_OFFSET = { 0, 0 };
    /** Internal key code (0..19) to 16-direction index, -1 = none; filled by the boot loader. */
    static byte[] byteTable = new byte[20];

    // ---- Unit lists --------------------------------------------------------------------------

    /** First unit of the level, in creation order; {@link #listHead} is the same. */
    static Unit head;
    static Unit listHead;
    private static Unit tail;
    static Unit activeActor;
    static Unit[] entities;
    /** Short-lived effect units made by create(); 15 slots, allocated by the level loader. */
    static Unit[] objectPool;
    private static int poolCursor;
    static Unit focusActor;
    static Unit controlledObject;

    // ---- Sprite sheets -----------------------------------------------------------------------

    /** Object sheets, pack "/8" entry i; {@link #sprites} and {@link #itemSpriteData} are the same. */
    static FrameSet[] objectSprites = new FrameSet[30];
    static FrameSet[] sprites = objectSprites;
    static FrameSet[] itemSpriteData = objectSprites;
    /** Character sheets, pack "/9" entry i; {@link #unitSpriteData} is the same. */
    static FrameSet[] alternateFrameSets = new FrameSet[30];
    static FrameSet[] unitSpriteData = alternateFrameSets;
    /** Object sheet i is wanted / loaded (sheet 26 then takes its colour maps from "/12"). */
    static boolean[] blocked2 = new boolean[30];
    static boolean[] mouseHeld = new boolean[30];
    /** Character sheet i is wanted / loaded (then it takes its colour maps from "/10", "/11"). */
    static boolean[] cacheWanted = new boolean[30];
    static boolean[] cacheLoaded = new boolean[30];
    /** Sheet whose images are not built: drawn through its colour maps. */
    private static final int MAPPED_OBJECT_SHEET = 26;

    // ---- Tile grid ---------------------------------------------------------------------------

    static boolean enabled;
    static int gridWidth;
    static int gridHeight;
    static int tileWidth;
    static int tileHeight;
    /** Tile flags, gridWidth * gridHeight, index x + gridWidth * y. */
    static byte[] grid;

    // ---- Counters and saved values -----------------------------------------------------------

    /** Ammunition by weapon id (2 grenades; 5, 8, 10, 11 are saved); {@link #bonusSlots} is the same. */
    static int[] ammoCounts = new int[12];
    static int[] bonusSlots = ammoCounts;
    static int[] savedStats;
    static boolean statsRestored;
    static int[] dirY = new int[12];
    static boolean initDone = true;
    /** Per kind: index into stats of the name text. */
    static int[] cycleLengths = new int[32];

    // ---- Level state -------------------------------------------------------------------------

    static int deathTimer;
    static int frameCounter;
    static int cameraOffsetY;
    /** Sniper crosshair position, world fixed point. */
    static int[] pathsC = new int[2];
    static int capacity;
    static int frameCount2;
    static int globalTimer;
    static int cameraSavedX;
    static int poolCount;
    static int warpParam;
    static int deathCount;
    static boolean bossMode;
    static int baseCost;
    static int cooldownCounter;
    static int anchor;
    static boolean flagE;
    static boolean canAttack;
    /** Hero in a vehicle; {@link #crouching} is the same. */
    static boolean airborne;
    /** {@link #busy} and {@link #moveMode} are the same. */
    static boolean dying;
    /** {@link #autoMode} and {@link #remoteControl} are the same. */
    static boolean paused;
    static boolean cloaked;
    static boolean warping;
    static boolean escaping;
    static boolean busy;
    static boolean autoMode;
    static boolean alarmed;
    static boolean fieldFlagB;
    static boolean retreating;
    static boolean primaryFlag;
    static boolean secondaryFlag;
    static boolean moveMode;
    static boolean remoteControl;
    static boolean crouching;
    static boolean controlsHidden;
    static boolean aimLocked;
    static boolean aimClear;
    static int[] aimTarget = new int[2];
    static int interactRange;
    static int pickupRange;

    // ---- Instance ----------------------------------------------------------------------------

    Unit next;
    /** The level record (or create request) the unit was made from. */
    int[] record;
    /** Kind: 2 item, 3 camera, 4 blocker, 5 objective/ally, 6 and 11 enemies, 17 box; {@link #type} is the same. */
    int kind;
    int type;
    /** Unit id (signed 16 bits). */
    int team;
    /** World position, fixed point. */
    int posX;
    int posY;
    /** Screen position in pixels; {@link #screenX}/{@link #screenY} are the same. */
    int offsetX;
    int offsetY;
    int screenX;
    int screenY;
    int layer;
    int[] bounds = new int[4];
    int[] extras = new int[4];
    /** Sheet index; {@link #typeIndex} is the same. */
    int spriteIndex;
    int typeIndex;
    int direction2;
    int facing;
    int cooldown;
    int action;
    int health;
    int hits;
    int grade;
    int amount;
    int flags;
    int statusFlags;
    int mode;
    boolean hidden;
    boolean active;
    boolean dead2;
    boolean visible = true;
    boolean flagPublicD;
    int[] chaseTarget;
    Sprite sprite;
    /** Linked unit (vehicle); {@link #linkedUnit} is the same. */
    Unit hoverTarget;
    Unit linkedUnit;
    Unit alternateTarget;
    Unit childA;
    Unit moveTarget;
    Unit controller;
    /** {@link #states} and {@link #params} are the same array. */
    int[] stats = new int[32];
    int[] states = stats;
    int[] params = stats;
    /** [0] weapon id, [1] clip rounds, [2] ammo; {@link #inventory} is the same array. */
    int[] stats2 = new int[8];
    int[] inventory = stats2;
    /** [1] grenades, [2] max; {@link #attributes} and {@link #bonusValues} are the same array. */
    int[] altStats = new int[8];
    int[] attributes = altStats;
    int[] bonusValues = altStats;
    private int behaviour;

    Unit() {
    }

    // ---- Second names ------------------------------------------------------------------------

    /** Copies each member to its second name (this class is the only writer of both). */
    private static void syncStatics() {
        sprites = objectSprites;
        itemSpriteData = objectSprites;
        unitSpriteData = alternateFrameSets;
        bonusSlots = ammoCounts;
        listHead = head;
        busy = dying;
        moveMode = dying;
        autoMode = paused;
        remoteControl = paused;
        crouching = airborne;
    }

    private void syncFields() {
        type = kind;
        typeIndex = spriteIndex;
        linkedUnit = hoverTarget;
        screenX = offsetX;
        screenY = offsetY;
        states = stats;
        params = stats;
        inventory = stats2;
        attributes = altStats;
        bonusValues = altStats;
    }

    // ---- Creation and lookup -----------------------------------------------------------------

    /**
     * Makes a unit from a level record {kind, id, x, y, n, n values} (values of the level file
     * arrive as unsigned 16-bit numbers; kind and id are read back as signed; x, y in pixels; the
     * n values become stats[0..n-1]), appends it to the list and returns it. The record of kind 0
     * is the hero: it becomes GameEngine.player2 (the caller keeps the camera, kind 3, itself).
     */
    static Unit createEntity(int[] record) {
        Unit u = new Unit();
        u.setUp(record);
        if (tail == null) {
            head = u;
        } else {
            tail.next = u;
        }
        tail = u;
        if (u.kind == 0) {
            GameEngine.player2 = u;
        }
        syncStatics();
        return u;
    }

    /**
     * Makes a short-lived unit from {kind, id, x, y} (x, y in pixels) in a free slot of
     * objectPool; when every slot is taken the oldest is reused.
     */
    static Unit create(int[] request) {
        if (objectPool == null) {
            objectPool = new Unit[15];
        }
        int slot = -1;
        for (int i = 0; i < objectPool.length; i++) {
            if (objectPool[i] == null || !objectPool[i].active) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            slot = poolCursor;
            poolCursor = (poolCursor + 1) % objectPool.length;
        }
        Unit u = new Unit();
        u.setUp(request);
        objectPool[slot] = u;
        return u;
    }

    private void setUp(int[] r) {
        record = r;
        kind = r.length > 0 ? (short) r[0] : 0;
        team = r.length > 1 ? (short) r[1] : 0;
        posX = r.length > 2 ? GameScreen.toFixed(r[2]) : 0;
        posY = r.length > 3 ? GameScreen.toFixed(r[3]) : 0;
        int n = r.length > 4 ? r[4] : 0;
        for (int i = 0; i < n && i < stats.length && 5 + i < r.length; i++) {
            stats[i] = r[5 + i];
        }
        spriteIndex = isCharacter() ? (kind == 0 ? 0 : 1) : (stats[1] >= 0 && stats[1] < 30 ? stats[1] : 0);
        health = hits = HIT_POINTS;
        active = true;
        syncFields();
    }

    /** Starting (and most) hit points of every unit. */
    static final int HIT_POINTS = 100;

    /** Hero (0), objective/ally (5) and enemies (6, 11) are drawn from character sheets. */
    boolean isCharacter() {
        return kind == 0 || kind == 5 || kind == 6 || kind == 11;
    }

    /**
     * The sheet the unit is drawn from: character sheet spriteIndex ("/9": 0 the hero, 1 the
     * others) or, for the other drawn kinds (2 item, 4 blocker, 17 box), object sheet stats[1]
     * ("/8"); null for the camera and the units that are not drawn, or when the sheet is not loaded.
     */
    FrameSet sheet() {
        if (isCharacter()) {
            return alternateFrameSets[spriteIndex];
        }
        if (kind == 2 || kind == 4 || kind == 17) {
            return objectSprites != null ? objectSprites[spriteIndex] : null;
        }
        return null;
    }

    /** The first unit of the list with this id, or null. */
    static Unit findById(int id) {
        for (Unit u = head; u != null; u = u.next) {
            if (u.team == id) {
                return u;
            }
        }
        return null;
    }

    /** Drops every unit of the list and the references into it. */
    static void clearEntities() {
        head = null;
        tail = null;
        entities = null;
        activeActor = null;
        focusActor = null;
        controlledObject = null;
        syncStatics();
    }

    static void clearObjects() {
        objectPool = null;
        poolCursor = 0;
    }

    /** Level teardown before a reload: removes every unit and effect. */
    static void runAll() {
        clearEntities();
        clearObjects();
    }

    /** Start of a level load: no units, per-level state back to its start values. */
    static void resetState() {
        clearEntities();
        clearObjects();
        resetStatics2();
    }

    /** Per-level static state back to its start values. */
    static void resetStatics2() {
        airborne = false;
        dying = false;
        paused = false;
        cloaked = false;
        warping = false;
        escaping = false;
        alarmed = false;
        fieldFlagB = false;
        retreating = false;
        primaryFlag = false;
        secondaryFlag = false;
        flagE = false;
        bossMode = false;
        controlsHidden = false;
        aimLocked = false;
        aimClear = false;
        aimTarget[0] = 0;
        aimTarget[1] = 0;
        pathsC[0] = 0;
        pathsC[1] = 0;
        globalTimer = 0;
        deathTimer = 0;
        frameCounter = 0;
        frameCount2 = 0;
        cameraOffsetY = 0;
        poolCount = 0;
        warpParam = 0;
        deathCount = 0;
        focusActor = null;
        controlledObject = null;
        syncStatics();
    }

    /** After the units of a level were (re)made: each drawn unit gets its Sprite, screen positions. */
    static void updateAll() {
        for (Unit u = head; u != null; u = u.next) {
            FrameSet fs = u.sheet();
            if (fs != null && u.sprite == null) {
                u.sprite = new Sprite(fs, 0, 0);
            }
            u.syncFields();
            u.updateScreenOffset();
        }
        syncStatics();
    }

    // ---- Loading -----------------------------------------------------------------------------

    /** Tile flags of the level map (w x h tiles of tw x th pixels). */
    static void initGrid(int w, int h, int tw, int th, byte[] map) {
        gridWidth = w;
        gridHeight = h;
        tileWidth = tw;
        tileHeight = th;
        grid = map;
    }

    /** Object sheet i from the open pack "/8", unless it is loaded already. */
    static void loadObjectSprite(int i) {
        if (objectSprites == null) {
            objectSprites = new FrameSet[30];
        }
        if (objectSprites[i] == null) {
            if (i == MAPPED_OBJECT_SHEET) {
                objectSprites[i] = GameEngine.createSprite(i, 1, false, false);
                objectSprites[i].setMode(0);
            } else {
                objectSprites[i] = GameEngine.createSprite(i, 1, true, true);
            }
        }
        blocked2[i] = true;
        mouseHeld[i] = true;
        syncStatics();
    }

    /** Character sheet i from the open pack "/9"; its images come from its colour maps. */
    static void loadCharacterSprite(int i) {
        if (alternateFrameSets[i] == null) {
            alternateFrameSets[i] = GameEngine.createSprite(i, 1, false, false);
            alternateFrameSets[i].setMode(0);
        }
        cacheWanted[i] = true;
        cacheLoaded[i] = true;
    }

    /** The level's opening cinematic, started with the level (it fades the view in). */
    static final int OPENING_CINEMATIC = 0;

    /**
     * After the sheets: every drawn unit gets its Sprite (animation 0, looping) on its sheet
     * (updateAll), and the level's opening cinematic starts in the background (script 100 mode 1;
     * none in the table, nothing starts).
     */
    static void finishLoading() {
        if (objectSprites == null) {
            objectSprites = new FrameSet[30];
        }
        updateAll();
        GameEngine.enterLevel(100, 1, OPENING_CINEMATIC, -1, -1);
    }

    /** Frees the level's sheets; object sheet 2 stays, the menus draw it. */
    static void releaseSprites() {
        if (objectSprites != null) {
            for (int i = 0; i < objectSprites.length; i++) {
                if (i != 2 && objectSprites[i] != null) {
                    objectSprites[i].release();
                    objectSprites[i] = null;
                }
            }
        }
        for (int i = 0; i < alternateFrameSets.length; i++) {
            if (alternateFrameSets[i] != null) {
                alternateFrameSets[i].release();
                alternateFrameSets[i] = null;
            }
        }
        for (int i = 0; i < 30; i++) {
            blocked2[i] = false;
            mouseHeld[i] = false;
            cacheWanted[i] = false;
            cacheLoaded[i] = false;
        }
        syncStatics();
    }

    // ---- Per frame ---------------------------------------------------------------------------

    /** Screen positions from the view, animations on by one frame. */
    static void tickAll() {
        for (Unit u = head; u != null; u = u.next) {
            u.syncFields();
            u.updateScreenOffset();
            if (u.sprite != null) {
                u.sprite.update(GameScreen.frameDelta);
            }
        }
        syncStatics();
    }

    static void moveAll() {
    }

    /**
     * Draws the world, first in the in-game paint: the view black, the map layers 0 and 1, then
     * every active, visible unit that has a sprite at its screen position, in list order. A
     * character sheet takes the unit's colour map (cooldown % 10) and palette (cooldown / 10, + 3
     * while the enemy maps are not ready), as the game colours the hero; an object sheet the map
     * (direction2 - 1) >> 1, as the game colours an item.
     */
    static void fireAll() {
        Graphics g = GameScreen.screenGraphics;
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        Sprite.drawLayer(g, 0);
        Sprite.drawLayer(g, 1);
        for (Unit u = head; u != null; u = u.next) {
            if (u.sprite != null && u.active && u.visible && !u.hidden) {
                if (u.isCharacter()) {
                    u.sprite.animation.frameSlot = u.cooldown % 10;
                    u.sprite.animation.setPalette(u.cooldown / 10 + (GameEngine.enemyMapsReady ? 0 : 3));
                } else {
                    u.sprite.animation.frameSlot = u.direction2 - 1 >> 1;
                }
                u.sprite.facing = u.facing;
                u.sprite.setPosition(u.offsetX, u.offsetY);
                u.sprite.paint();
            }
        }
        syncStatics();
    }

    static void updateHud() {
    }

    static void drawCursor() {
    }

    static void drawTarget() {
    }

    static void updateWaves() {
    }

    static void resetSprite() {
    }

    static void triggerEvent(int id) {
    }

    static void setFocus(Unit u) {
        focusActor = u;
    }

    static void spawnGroup(int x, int y, int type, boolean flag) {
    }

    static void queueCommand(int[] command) {
    }

    static boolean isReady(int[] weapon) {
        return false;
    }

    /** Table value of a weapon id: column 2 clip size, column 3 shop cap. */
    static int getEntry(int type, int column) {
        return 0;
    }

    // ---- Instance behaviour ------------------------------------------------------------------

    /**
     * Screen position from the world position and the view on the map (layer 1's origin: the
     * camera unit kept inside the map, plus any shake), so units stay on their tiles.
     */
    void updateScreenOffset() {
        offsetX = GameScreen.fromFixed(posX) - Sprite.getLayerX(1);
        offsetY = GameScreen.fromFixed(posY) - Sprite.getLayerY(1);
        screenX = offsetX;
        screenY = offsetY;
    }

    /** Moves toward (x, y), each axis by at most speed * frameDelta / 1024 (speed per 1024 ms). */
    void stepToward(int x, int y, int speed) {
        int step = speed * GameScreen.frameDelta >> 10;
        posX = approach(posX, x, step);
        posY = approach(posY, y, step);
    }

    private static int approach(int from, int to, int step) {
        if (from < to) {
            return from + step < to ? from + step : to;
        }
        return from - step > to ? from - step : to;
    }

    void heal(int points) {
        health += points;
        if (health > hits) {
            health = hits;
        }
    }

    /** Grants amount of weapon id type and returns the amount granted. */
    int getStat(int amount, int type) {
        if (type >= 0 && type < ammoCounts.length) {
            ammoCounts[type] += amount;
        }
        return amount;
    }

    void kill() {
        health = 0;
    }

    void handleCommand(int command, int value) {
    }

    void handleEvent(int command, int value) {
        handleCommand(command, value);
    }

    void sendCommand(int command, int value) {
    }

    void setMode(int m) {
        behaviour = m;
    }

    boolean isReady() {
        return false;
    }

    int getSpeed() {
        return 0;
    }

    void moveTo(int[] target) {
    }

    void lookAt(Unit target) {
    }

    void alertNearby() {
    }

    void garrisonInto(Unit host) {
    }

    void leaveGarrison() {
    }

    void clampCamera(int x, int y) {
    }

    void startChase() {
    }

    void startRetreat() {
    }

    void tickCooldown() {
    }

    void boostMaxHp() {
    }

    void advanceState() {
    }

    void resetBurst() {
    }

    void finishTurn() {
    }

    void exitDisguise() {
    }

    void enterDisguise() {
    }

    void enterIdle3() {
    }

    void cancelAction() {
    }

    void stopMovement() {
    }

    void spawnEffect(Unit source, int x, int y, int type, boolean flag) {
    }
}
