import javax.microedition.lcdui.Graphics;

/**
 * One entity of a level: the hero, enemies, allies, items, blockers, the camera unit and short
 * lived effects. The level's units form one list linked through {@link #next}, starting at
 * {@link #head} in creation order; effects made by {@link #create(int[])} live in
 * {@link #objectPool} instead.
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
    static byte[] keyDirections = new byte[20];

    // ---- Unit lists --------------------------------------------------------------------------

    /** First unit of the level, in creation order. */
    static Unit head;
    private static Unit tail;
    static Unit activeActor;
    static Unit[] entities;
    /** Short-lived effect units made by create(); 15 slots, allocated by the level loader. */
    static Unit[] objectPool;
    private static int poolCursor;
    static Unit focusActor;
    static Unit controlledObject;

    // ---- Sprite sheets -----------------------------------------------------------------------

    /** Object sheets, pack "/8" entry i. */
    static FrameSet[] objectSprites = new FrameSet[30];
    /** Character sheets, pack "/9" entry i. */
    static FrameSet[] characterSprites = new FrameSet[30];
    /** Object sheet i is wanted / loaded (sheet 26 then takes its colour maps from "/12"). */
    static boolean[] objectSheetWanted = new boolean[30];
    static boolean[] objectSheetLoaded = new boolean[30];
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

    /** Ammunition by weapon id (2 grenades; 5, 8, 10, 11 are saved). */
    static int[] ammoCounts = new int[12];
    static int[] savedStats;
    static boolean statsRestored;
    static int[] spareAmmoCounts = new int[12];
    static boolean initDone = true;
    /** Per kind: index into stats of the name text. */
    static int[] cycleLengths = new int[32];

    // ---- Level state -------------------------------------------------------------------------

    static int deathTimer;
    static int scopeOffsetX;
    static int scopeOffsetY;
    /** Sniper crosshair position, world fixed point. */
    static int[] aimPoint = new int[2];
    static int capacity;
    static int useStartTime;
    static int alarmTimer;
    static int cameraSavedX;
    static int statusMessageMs;
    static int waveSourceId;
    static int deathCount;
    static boolean bossMode;
    static int scopeTargetId;
    static int scopeHitCinematic;
    static int scopeShotCinematic;
    static boolean flagE;
    static boolean canAttack;
    /** Hero in a vehicle. */
    static boolean inVehicle;
    /** Hero manning a garrison (garrisonInto). */
    static boolean garrisoned;
    static boolean cloaked;
    static boolean warping;
    static boolean scopeActive;
    static boolean alarmed;
    static boolean fieldFlagB;
    static boolean scopeJustFired;
    static boolean primaryFlag;
    static boolean secondaryFlag;
    static boolean remoteControl;
    static boolean controlsHidden;
    static boolean aimLocked;
    static boolean aimClear;
    static int[] aimTarget = new int[2];
    /** How near (world fixed, each axis) the hero must be to use a vehicle / take an item. */
    static int interactRange = GameScreen.toFixed(40);
    static int pickupRange = GameScreen.toFixed(24);

    // ---- Instance ----------------------------------------------------------------------------

    Unit next;
    /** Kind: 2 item, 3 camera, 4 blocker, 5 objective/ally, 6 and 11 enemies, 17 box. */
    int kind;
    /** Unit id (signed 16 bits). */
    int team;
    /** World position, fixed point. */
    int posX;
    int posY;
    /** Screen position in pixels. */
    int screenX;
    int screenY;
    int layer;
    int[] bounds = new int[4];
    int[] extras = new int[4];
    /** Sheet index. */
    int spriteIndex;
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
    boolean hiddenOnMinimap;
    boolean visible = true;
    boolean scriptMovePending;
    int[] chaseTarget;
    Sprite sprite;
    /** The hero's vehicle. */
    Unit vehicle;
    Unit alternateTarget;
    Unit childA;
    Unit moveTarget;
    Unit controller;
    int[] stats = new int[32];
    /** [0] weapon id, [1] clip rounds, [2] ammo. */
    int[] weapon = new int[8];
    /** [1] grenades, [2] max. */
    int[] grenades = new int[8];
    /** Where the unit started (startRetreat goes back there). */
    private int homeX;
    private int homeY;
    /** Compass heading 0 up, 1 up-right ... 7 up-left (getHeading). */
    private int heading;
    /** ms until the next shot or the end of a reload; ms left of an effect or a corpse. */
    private int timer;
    private int life;
    /** Enemy: has seen the hero; ms since it last saw him. Moved by a cinematic track (22). */
    private boolean alerted;
    private int unseenMs;
    private boolean scripted;
    /** Made by updateWaves: its death counts down deathCount. */
    private boolean wave;
    /** Objective whose cinematic has started. */
    private boolean used;

    Unit() {
    }

    // ---- Creation and lookup -----------------------------------------------------------------

    /**
     * Makes a unit from a level record {kind, id, x, y, n, n values} (values of the level file
     * arrive as unsigned 16-bit numbers; kind and id are read back as signed; x, y in pixels; the
     * n values become stats[0..n-1]), appends it to the list and returns it. The record of kind 0
     * is the hero: it becomes GameEngine.hero (the caller keeps the camera, kind 3, itself).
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
            GameEngine.hero = u;
        }
        return u;
    }

    /**
     * Makes a short-lived unit (an effect: -6 blast, -7 trail, -3 spark; 600 ms for a blast,
     * else 300) from {kind, id, x, y} (x, y in pixels) in a free slot of objectPool; when every
     * slot is taken the oldest is reused.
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
        u.life = u.kind == -6 ? 600 : 300;
        objectPool[slot] = u;
        return u;
    }

    private void setUp(int[] r) {
        kind = r.length > 0 ? (short) r[0] : 0;
        team = r.length > 1 ? (short) r[1] : 0;
        posX = r.length > 2 ? GameScreen.toFixed(r[2]) : 0;
        posY = r.length > 3 ? GameScreen.toFixed(r[3]) : 0;
        int n = r.length > 4 ? r[4] : 0;
        for (int i = 0; i < n && i < stats.length && 5 + i < r.length; i++) {
            stats[i] = r[5 + i];
        }
        spriteIndex = isCharacter() ? (kind == 0 ? 0 : 1) : (stats[1] >= 0 && stats[1] < 30 ? stats[1] : 0);
        health = hits = kind == 6 ? 60 : kind == 11 ? 120 : kind == 17 ? 40 : HIT_POINTS;
        // Boxes wait for script 131 (id 999) to switch them on.
        active = kind != 17;
        homeX = posX;
        homeY = posY;
        if (kind == 4) {
            // An area of stats[1] x stats[2] pixels from its position (16 x 16 if not given).
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + GameScreen.toFixed(stats[1] > 0 ? stats[1] : 16);
            bounds[3] = posY + GameScreen.toFixed(stats[2] > 0 ? stats[2] : 16);
        } else if (kind == 0) {
            action = IDLE;
            select(PISTOL);
            grenades[1] = grenades[2] = ammoCounts[GRENADE];
            // The character chosen for a replay, else the saved one, drawn as character select draws it.
            cooldown = GameEngine.characterSkins[GameEngine.fastForward ? GameEngine.chosenCharacter : GameEngine.flags[55]][1];
        }
    }

    /** Hit points of the hero, the allies and the other units; enemies 60 (kind 6) or 120 (kind 11). */
    static final int HIT_POINTS = 100;

    /** Hero (0), objective/ally (5) and enemies (6, 11) are drawn from character sheets. */
    boolean isCharacter() {
        return kind == 0 || kind == 5 || kind == 6 || kind == 11;
    }

    /**
     * The sheet the unit is drawn from: character sheet spriteIndex ("/9": 0 the hero, 1 the
     * others) or, for the other drawn kinds (2 item, 7 vehicle, 17 box), object sheet stats[1]
     * ("/8"); null for the camera, the areas (kind 4), the units that are not drawn, or when the
     * sheet is not loaded.
     */
    FrameSet sheet() {
        if (isCharacter()) {
            return characterSprites[spriteIndex];
        }
        if (kind == 2 || kind == 7 || kind == 17) {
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
    }

    static void clearObjects() {
        objectPool = null;
        poolCursor = 0;
    }

    /** Start of a level load: no units, per-level state back to its start values. */
    static void resetState() {
        clearEntities();
        clearObjects();
        resetLevelState();
    }

    /** Per-level static state back to its start values. */
    static void resetLevelState() {
        inVehicle = false;
        garrisoned = false;
        remoteControl = false;
        cloaked = false;
        warping = false;
        scopeActive = false;
        alarmed = false;
        fieldFlagB = false;
        scopeJustFired = false;
        primaryFlag = false;
        secondaryFlag = false;
        flagE = false;
        bossMode = false;
        controlsHidden = false;
        aimLocked = false;
        aimClear = false;
        aimTarget[0] = 0;
        aimTarget[1] = 0;
        aimPoint[0] = 0;
        aimPoint[1] = 0;
        alarmTimer = 0;
        deathTimer = 0;
        scopeOffsetX = 0;
        useStartTime = 0;
        scopeOffsetY = 0;
        statusMessageMs = 0;
        waveSourceId = 0;
        deathCount = 0;
        focusActor = null;
        controlledObject = null;
    }

    /** After the units of a level were (re)made: each drawn unit gets its Sprite, screen positions. */
    static void updateAll() {
        for (Unit u = head; u != null; u = u.next) {
            FrameSet fs = u.sheet();
            if (fs != null && u.sprite == null) {
                u.sprite = new Sprite(fs, 0, 0);
            }
            u.updateScreenOffset();
        }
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
                objectSprites[i] = GameEngine.createFrameSet(i, 1, false, false);
                objectSprites[i].setMode(0);
            } else {
                objectSprites[i] = GameEngine.createFrameSet(i, 1, true, true);
            }
        }
        objectSheetWanted[i] = true;
        objectSheetLoaded[i] = true;
    }

    /** Character sheet i from the open pack "/9"; its images come from its colour maps. */
    static void loadCharacterSprite(int i) {
        if (characterSprites[i] == null) {
            characterSprites[i] = GameEngine.createFrameSet(i, 1, false, false);
            characterSprites[i].setMode(0);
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
        GameEngine.runCommand(100, 1, OPENING_CINEMATIC, -1, -1);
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
        for (int i = 0; i < characterSprites.length; i++) {
            if (characterSprites[i] != null) {
                characterSprites[i].release();
                characterSprites[i] = null;
            }
        }
        for (int i = 0; i < 30; i++) {
            objectSheetWanted[i] = false;
            objectSheetLoaded[i] = false;
            cacheWanted[i] = false;
            cacheLoaded[i] = false;
        }
    }

    // ---- Rules -------------------------------------------------------------------------------

    /** Hero actions; GameEngine regenerates him in IDLE, AIM and MOUNTED and rests the camera on IDLE. */
    static final int DEAD = 1, IDLE = 128, WALK = 129, FIRE = 130, RELOAD = 132, AIM = 133, MOUNTED = 134;
    /** Enemy actions, [0] kind 6, [1] kind 11 (minimap: no blip when dead, small searching, large shooting). */
    private static final int[] SEARCHING = { 1, 3 }, SHOOTING = { 6, 4 }, FALLEN = { 7, 5 };
    private static final int CHASING = 2;
    /** Unit modes: MOVE walks to chaseTarget, ATTACK hunts the hero. */
    static final int MOVE = 12, ATTACK = 14;
    /** Animations of the character sheets. */
    private static final int ANIM_IDLE = 0, ANIM_WALK = 1, ANIM_FIRE = 2, ANIM_DIE = 4, ANIM_RELOAD = 5;

    static final int GRENADE = 2, PISTOL = 3, SNIPER = 8, ROCKET = 11;
    /**
     * Weapon table by id: damage, range (px), clip size (0 = melee), shop and pick-up cap (the save
     * packs 2, 8, 11 in 4 bits, 10 / 4 in 9, 5 in 11), ms between shots, rounds a shot uses.
     */
    private static final short[][] WEAPONS = {
        { 15, 32, 0, 0, 400, 0 },          // 0 fists
        { 35, 40, 0, 0, 450, 0 },          // 1 machete
        { 80, 160, 1, 15, 800, 1 },        // 2 grenades, thrown with '*'
        { 20, 260, 8, 99, 350, 1 },        // 3 pistol: its reserve never runs out
        { 20, 260, 8, 99, 350, 1 },        // 4 pistol
        { 25, 320, 30, 900, 120, 1 },      // 5 assault rifle
        { 45, 160, 6, 60, 700, 1 },        // 6 shotgun
        { 20, 260, 8, 99, 350, 1 },        // 7 pistol
        { 150, 600, 5, 15, 1200, 1 },      // 8 sniper rifle
        { 35, 40, 0, 0, 450, 0 },          // 9 knife
        { 8, 120, 2000, 2000, 100, 20 },   // 10 flamethrower: fuel, no reload
        { 120, 400, 1, 15, 1500, 1 },      // 11 rocket launcher: a trail, then a blast
    };
    /** Order in which nextWeapon (and the right soft key) goes through the weapons. */
    private static final int[] WEAPON_ORDER = { 3, 5, 6, 8, 10, 11 };
    /** Unit vector (Q8, y down) of each compass heading 0 up .. 7 up-left. */
    private static final int[][] HEADING = {
        { 0, -256 }, { 181, -181 }, { 256, 0 }, { 181, 181 }, { 0, 256 }, { -181, 181 }, { -256, 0 }, { -181, -181 }
    };
    private static final int[] COMPASS = { 7, 0, 1, 6, 2, 2, 5, 4, 3 };

    /** Map bits: 0x08 wall (blocks walking), 0x04 blocks sight. */
    private static final int WALL = 0x08, SIGHT = 0x0C;
    /** Half the foot box of a walking unit, px. */
    private static final int FOOT = 6;
    /** Speeds in px per 1024 ms. */
    private static final int HERO_SPEED = 120, VEHICLE_SPEED = 200, SCOPE_SPEED = 220;
    /** Enemies: sight and shooting range (px), speed, ms between shots and damage by kind 6 / 11. */
    private static final int SIGHT_RANGE = 280, SHOOT_RANGE = 200, ALERT_RANGE = 240, CALM_MS = 6000;
    private static final int[] ENEMY_SPEED = { 70, 60 }, ENEMY_DELAY = { 1200, 900 }, ENEMY_DAMAGE = { 5, 8 };
    /** GameEngine heals the hero 15 a loop call while its cooldown is 0: the call counts to wait. */
    private static final int HEAL_STEP = 12, HURT_DELAY = 75;
    private static final int BLAST_RANGE = 48, BLAST_DAMAGE = 60, CORPSE_MS = 1500, WAVE_MS = 4000, USE_MS = 1000;
    private static final int RELOAD_MS = 900;

    /** The unit the hero's fire goes to (drawTarget marks it); the objective being used. */
    static Unit target;
    private static Unit using;
    private static int waveTimer;
    private static int spawned;

    /** Table value of a weapon id: column 2 clip size, column 3 shop cap (more in WEAPONS). */
    static int getEntry(int type, int column) {
        return type >= 0 && type < WEAPONS.length ? WEAPONS[type][column] : 0;
    }

    /** The weapon (a weapon array) is loaded from a clip (the HUD shows it empty while reloading). */
    static boolean isReady(int[] weapon) {
        return getEntry(weapon[0], 2) > 0 && weapon[0] != 10;
    }

    // ---- Per frame ---------------------------------------------------------------------------

    /** Screen positions from the view (GameEngine calls this again after moving the view or units). */
    static void tickAll() {
        for (Unit u = head; u != null; u = u.next) {
            u.updateScreenOffset();
        }
    }

    /**
     * One frame of play, after GameEngine moved the view: the hero by the keys (state 0, not
     * during a respawn), the enemies, items and objectives, the moves scripts asked for (also in
     * the wait states), animations, effects, the alarm and the proximity value of the HUD.
     */
    static void moveAll() {
        Unit hero = GameEngine.hero;
        int dt = GameScreen.frameDelta;
        int s = GameEngine.state;
        boolean play = s == 0 && GameEngine.respawnPhase == 0 && hero != null;
        boolean moving = s == 0 || s == 2 || s == 7 || s == 8 || s == 11;
        if (hero != null && hero.health <= 0 && GameEngine.respawnPhase >= 11) {
            revive(hero);
        }
        if (play && hero.health > 0 && !inVehicle) {
            control(hero, dt);
        }
        int nearest = Integer.MAX_VALUE;
        for (Unit u = head; u != null; u = u.next) {
            if (u.life > 0 && (u.life -= dt) <= 0) {
                u.hidden = true;
            }
            if (u.active && hero != null) {
                if (u.kind == 6 || u.kind == 11) {
                    if (play && u.health > 0) {
                        u.think(hero, dt);
                        int d = dist(u.posX - hero.posX, u.posY - hero.posY);
                        if (!u.alerted && d < nearest) {
                            nearest = d;
                        }
                    } else if (moving && u.health > 0) {
                        u.follow();
                    }
                } else if (u.kind == 5) {
                    if (moving && u.health > 0) {
                        u.follow();
                    }
                    if (play && hero.health > 0) {
                        u.objective(hero);
                    }
                } else if (u.kind == 2 && play && hero.health > 0 && near(u, hero, pickupRange)) {
                    u.active = false;
                    int type = u.stats[3] > 0 ? u.stats[2] : hero.weapon[0];
                    GameEngine.runCommand(133, u.stats[3] > 0 ? u.stats[3] : getEntry(type, 2), type, 0, -1);
                }
            }
            u.animate();
            if (u.sprite != null) {
                u.sprite.update(dt);
            }
            u.updateScreenOffset();
        }
        if (objectPool != null) {
            for (int i = 0; i < objectPool.length; i++) {
                Unit e = objectPool[i];
                if (e != null && e.active && (e.life -= dt) <= 0) {
                    e.active = false;
                }
            }
        }
        // The proximity warning: an enemy that has not seen the hero within 300 px (Q8 / 4).
        GameEngine.enemyDistance = play && nearest != Integer.MAX_VALUE ? nearest >> 2 : Integer.MAX_VALUE;
        if (alarmTimer > 0) {
            alarmTimer--;
        }
    }

    /** The hero's frame: walk (or move the unit he mans), aim, fire, reload, switch weapons, throw grenades, board vehicles. */
    private static void control(Unit hero, int dt) {
        if (hero.timer > 0) {
            hero.timer -= dt;
        }
        if (hero.stats[21] == 1) {
            hero.aimScope(dt);
            return;
        }
        int h = keyHeading();
        boolean fire = GameScreen.isKeyHeld(5) || GameScreen.isKeyHeld(11);
        Unit mount = garrisoned ? hero.alternateTarget : null;
        if (mount != null && GameScreen.isKeyDown(6)) {
            hero.leaveGarrison();
            return;
        }
        if (mount != null) {
            mount.goTo(hero.moveTarget);
            hero.posX = mount.posX;
            hero.posY = mount.posY;
        }
        if (h >= 0) {
            hero.turn(h);
            if (mount != null) {
                mount.turn(h);
            } else {
                hero.walk(h, HERO_SPEED);
            }
        }
        if (GameScreen.isKeyDown(5) || GameScreen.isKeyDown(11)) {
            for (Unit v = head; v != null && mount == null; v = v.next) {
                if ((v.kind == 7 || v.kind == 15) && v.active && v.health > 0 && near(v, hero, interactRange)) {
                    hero.vehicle = v;
                    hero.enterVehicle();
                    return;
                }
            }
        }
        if (GameScreen.isKeyDown(18)) {
            hero.nextWeapon();
        }
        // '*' or a tap on the left part of the weapon panel throws a grenade.
        boolean tapped = GameEngine.grenadeTapped;
        GameEngine.grenadeTapped = false;
        if (GameScreen.isKeyDown(16) || tapped) {
            hero.throwGrenade();
        }
        Unit from = mount != null ? mount : hero;
        target = findTarget(from, hero.heading, mount != null ? 320 : getEntry(hero.weapon[0], 1));
        if (hero.action == RELOAD) {
            if (hero.timer <= 0) {
                hero.weapon[1] = Math.min(getEntry(hero.weapon[0], 2), hero.weapon[2]);
                hero.action = IDLE;
            }
            return;
        }
        if (fire && hero.timer <= 0) {
            hero.shoot(from);
        } else if (hero.timer <= 0 || !fire) {
            hero.action = mount != null ? MOUNTED : h >= 0 ? WALK : IDLE;
        }
        if (mount != null && mount.sprite != null) {
            mount.sprite.state = hero.action == FIRE ? 1 : 0;
        }
        if (mount == null && isReady(hero.weapon) && hero.weapon[1] == 0 && hero.weapon[2] > 0 && hero.timer <= 0) {
            hero.action = RELOAD;
            hero.timer = RELOAD_MS;
        }
    }

    /** A shot of the hero from his body or the gun he mans; a clip runs down, a dry weapon is put away. */
    private void shoot(Unit from) {
        int w = garrisoned ? 5 : weapon[0];
        if (!garrisoned && getEntry(w, 2) > 0) {
            int use = getEntry(w, 5);
            if (weapon[1] < use) {
                if (weapon[2] < use) {
                    nextWeapon();
                }
                return;
            }
            weapon[1] -= use;
            weapon[2] -= use;
            ammoCounts[w] = weapon[2];
        }
        timer = getEntry(w, 4);
        action = FIRE;
        if (w == ROCKET) {
            launch(from, target, getEntry(w, 1));
        } else if (target != null) {
            create(new int[] { -3, 0, GameScreen.fromFixed(target.posX), GameScreen.fromFixed(target.posY) - 40 });
            target.damage(getEntry(w, 0));
        }
        if (!garrisoned && weapon[2] <= 0 && getEntry(w, 2) > 0) {
            nextWeapon();
        }
    }

    /** A grenade ('*'): flies (GameEngine's trail) to the target or 96 px ahead, then blasts. */
    private void throwGrenade() {
        if (grenades[1] <= 0 || GameEngine.projectileFlying) {
            return;
        }
        ammoCounts[GRENADE] = --grenades[1];
        Unit t = target != null && dist(target.posX - posX, target.posY - posY) <= GameScreen.toFixed(getEntry(GRENADE, 1)) ? target : null;
        launch(this, t, 96);
    }

    /** Sends GameEngine's trail from the unit to t (or range px ahead, short of a wall); it blasts there (spawnGroup). */
    private void launch(Unit from, Unit t, int range) {
        int x = GameScreen.fromFixed(from.posX);
        int y = GameScreen.fromFixed(from.posY);
        int[] hit = new int[2];
        int tx = t != null ? GameScreen.fromFixed(t.posX) : x + (HEADING[heading][0] * range >> 8);
        int ty = t != null ? GameScreen.fromFixed(t.posY) : y + (HEADING[heading][1] * range >> 8);
        if (!GameEngine.tracePath(x, y, tx, ty, WALL, hit)) {
            tx = hit[0] - (HEADING[heading][0] * 8 >> 8);
            ty = hit[1] - (HEADING[heading][1] * 8 >> 8);
        }
        aimPoint[0] = GameScreen.toFixed(tx);
        aimPoint[1] = GameScreen.toFixed(ty);
        GameEngine.setTarget(from);
    }

    /** Sniper mode (stats[21], script 148): the keys move the crosshair aimPoint, fire shoots there. */
    private void aimScope(int dt) {
        if (weapon[0] != SNIPER && ammoCounts[SNIPER] > 0) {
            select(SNIPER);
        }
        action = AIM;
        int h = keyHeading();
        int step = GameScreen.toFixed(SCOPE_SPEED) * dt >> 10;
        if (GameEngine.aimTargetSet) {
            setAimPoint(aimTarget[0], aimTarget[1]);
        } else if (h >= 0) {
            setAimPoint(aimPoint[0] + (HEADING[h][0] * step >> 8), aimPoint[1] + (HEADING[h][1] * step >> 8));
        }
        scopeOffsetX = GameScreen.fromFixed(aimPoint[0]) - Sprite.getLayerX(1) - (GameScreen.screenWidth() >> 1);
        scopeOffsetY = GameScreen.fromFixed(aimPoint[1]) - Sprite.getLayerY(1) - (GameScreen.screenHeight() >> 1);
        scopeJustFired = timer > getEntry(SNIPER, 4) - 200;
        if (!(GameScreen.isKeyDown(5) || GameScreen.isKeyDown(11)) || timer > 0 || weapon[1] <= 0) {
            return;
        }
        timer = getEntry(SNIPER, 4);
        weapon[1]--;
        ammoCounts[SNIPER] = --weapon[2];
        Unit hit = null;
        for (Unit u = head; u != null; u = u.next) {
            int dx = GameScreen.fromFixed(aimPoint[0] - u.posX);
            int dy = GameScreen.fromFixed(aimPoint[1] - u.posY);
            if (u.isCharacter() && u != this && u.active && u.health > 0 && dx > -20 && dx < 20 && dy > -96 && dy <= 0) {
                hit = u;
            }
        }
        create(new int[] { -3, 0, GameScreen.fromFixed(aimPoint[0]), GameScreen.fromFixed(aimPoint[1]) });
        if (hit != null) {
            hit.damage(getEntry(SNIPER, 0));
        }
        if (hit != null && hit.team == scopeTargetId) {
            leaveScope();
            GameEngine.runCommand(100, 0, scopeHitCinematic, -1, -1);
        } else {
            if (weapon[2] <= 0) {
                leaveScope();
            }
            if (scopeShotCinematic > 0) {
                GameEngine.runCommand(100, 0, scopeShotCinematic, -1, -1);
            }
        }
    }

    private void leaveScope() {
        stats[21] = 0;
        scopeActive = false;
        scopeJustFired = false;
        scopeOffsetX = 0;
        scopeOffsetY = 0;
        action = IDLE;
        if (weapon[2] <= 0) {
            nextWeapon();
        }
    }

    /** The manned unit walks toward the tapped point t at the hero's speed; stuck, it stays. */
    private void goTo(Unit t) {
        if ((t.posX != posX || t.posY != posY) && !walkTo(t.posX, t.posY, HERO_SPEED)) {
            t.posX = posX;
            t.posY = posY;
        }
    }

    /** Walks toward (x, y) at speed (px per 1024 ms), the last step exactly onto it; false if a wall stops it. */
    private boolean walkTo(int x, int y, int speed) {
        int dx = x - posX;
        int dy = y - posY;
        turn(headingOf(dx, dy));
        return dist(dx, dy) <= (GameScreen.toFixed(speed) * GameScreen.frameDelta >> 10) ? moveBy(dx, dy) : walk(heading, speed);
    }

    /** An enemy's frame: sees the hero (not while invisibleCheat), alerts, chases, shoots; else walks its way or waits. */
    private void think(Unit hero, int dt) {
        if (scripted) {
            return;
        }
        int k = kind == 6 ? 0 : 1;
        Unit body = GameEngine.activeEntity != null ? GameEngine.activeEntity : hero;
        int dx = body.posX - posX;
        int dy = body.posY - posY;
        int d = dist(dx, dy);
        if (timer > 0) {
            timer -= dt;
        }
        if (hero.health > 0 && canSee(body, d)) {
            if (!alerted) {
                alertNearby();
            }
            alarmed = true;
            unseenMs = 0;
            chaseTarget = new int[] { body.posX, body.posY };
            mode = ATTACK;
            turn(headingOf(dx, dy));
            if (d <= GameScreen.toFixed(SHOOT_RANGE)) {
                action = SHOOTING[k];
                if (timer <= 0) {
                    timer = ENEMY_DELAY[k];
                    hero.damage(ENEMY_DAMAGE[k] * (GameEngine.difficulty + 2) / 3);
                    create(new int[] { -3, 0, GameScreen.fromFixed(body.posX), GameScreen.fromFixed(body.posY) - 40 });
                }
            } else {
                action = CHASING;
                walk(heading, ENEMY_SPEED[k]);
            }
            return;
        }
        if (alerted && (unseenMs += dt) > CALM_MS && mode != MOVE) {
            alerted = false;
            startRetreat();
        }
        action = alerted ? SEARCHING[k] : 0;
        follow();
    }

    /** Sees the unit at distance d: in range and a clear line (walls and 0x04 tiles block it). */
    private boolean canSee(Unit u, int d) {
        return !GameEngine.invisibleCheat && d < GameScreen.toFixed(SIGHT_RANGE)
                && GameEngine.isPathClear(GameScreen.fromFixed(posX), GameScreen.fromFixed(posY) - 8,
                        GameScreen.fromFixed(u.posX), GameScreen.fromFixed(u.posY) - 8, SIGHT);
    }

    /** Walks toward chaseTarget in mode MOVE / ATTACK; on arrival (or stuck) a script's move is done. */
    private void follow() {
        if ((mode != MOVE && mode != ATTACK) || chaseTarget == null || scripted) {
            return;
        }
        if (chaseTarget[0] == posX && chaseTarget[1] == posY) {
            return;
        }
        boolean moved = walkTo(chaseTarget[0], chaseTarget[1], kind == 11 ? ENEMY_SPEED[1] : ENEMY_SPEED[0]);
        if (!moved || dist(chaseTarget[0] - posX, chaseTarget[1] - posY) == 0) {
            mode = 0;
            chaseTarget = null;
            if (scriptMovePending) {
                scriptMovePending = false;
                if (GameEngine.pickupCount > 0) {
                    GameEngine.pickupCount--;
                }
            }
        } else if (kind == 5 || !alerted) {
            action = kind == 5 ? WALK : CHASING;
        }
    }

    /** An objective (kind 5 with a cinematic in stats[1]): the hero at it uses it for a second (HUD bar), then its cinematic starts. */
    private void objective(Unit hero) {
        if (stats[1] <= 0 || used) {
            return;
        }
        if (!near(this, hero, pickupRange)) {
            if (using == this) {
                hero.stats[22] = 0;
                using = null;
            }
        } else if (using != this) {
            using = this;
            hero.stats[22] = 1;
            useStartTime = GameEngine.elapsedTime;
        } else if (GameEngine.elapsedTime - useStartTime >= USE_MS) {
            hero.stats[22] = 0;
            using = null;
            used = true;
            GameEngine.runCommand(100, 0, stats[1], -1, -1);
        }
    }

    /** Back after the respawn (GameEngine's restore put the hero at the checkpoint): full health, enemies calm. */
    private static void revive(Unit hero) {
        hero.health = hero.hits;
        hero.action = IDLE;
        hero.timer = 0;
        alarmed = false;
        for (Unit u = head; u != null; u = u.next) {
            if ((u.kind == 6 || u.kind == 11) && u.health > 0) {
                u.alerted = false;
                u.startRetreat();
            }
        }
    }

    /** The animation that fits the unit's action. */
    private void animate() {
        if (sprite == null || !isCharacter() || kind == 0 && stats[22] == 1) {
            return;
        }
        if (health <= 0) {
            sprite.setAnimation(ANIM_DIE, 1);
        } else if (action == FIRE || (kind == 6 || kind == 11) && action == SHOOTING[kind == 6 ? 0 : 1]) {
            sprite.setAnimation(ANIM_FIRE, -1);
        } else if (action == RELOAD) {
            sprite.setAnimation(ANIM_RELOAD, -1);
        } else if (action == WALK || action == CHASING || (kind == 6 || kind == 11) && action == SEARCHING[kind == 6 ? 0 : 1]) {
            sprite.setAnimation(ANIM_WALK, -1);
        } else {
            sprite.setAnimation(ANIM_IDLE, -1);
        }
    }

    // ---- Movement helpers --------------------------------------------------------------------

    /** Heading of the direction keys held (arrows, keypad 2/4/6/8 and 1/3/7/9 through keyDirections), -1 if none. */
    static int keyHeading() {
        int x = 0;
        int y = 0;
        for (int k = 1; k < keyDirections.length; k++) {
            if (keyDirections[k] >= 0 && GameScreen.isKeyHeld(k)) {
                x += DIRECTIONS[keyDirections[k]][0];
                y += DIRECTIONS[keyDirections[k]][1];
            }
        }
        return x == 0 && y == 0 ? -1 : headingOf(x, y);
    }

    /** The compass heading nearest to (x, y): an axis counts when within 68 degrees of the vector. */
    static int headingOf(int x, int y) {
        int ax = x < 0 ? -x : x;
        int ay = y < 0 ? -y : y;
        int sx = ax * 5 >= ay * 2 ? (x > 0 ? 1 : -1) : 0;
        int sy = ay * 5 >= ax * 2 ? (y > 0 ? 1 : -1) : 0;
        return COMPASS[(sy + 1) * 3 + sx + 1];
    }

    /** Length of (dx, dy), octagon estimate (within 4 %). */
    static int dist(int dx, int dy) {
        dx = dx < 0 ? -dx : dx;
        dy = dy < 0 ? -dy : dy;
        return dx > dy ? dx + (dy * 3 >> 3) + (dy >> 4) : dy + (dx * 3 >> 3) + (dx >> 4);
    }

    private static boolean near(Unit a, Unit b, int range) {
        return GameScreen.abs(a.posX - b.posX) < range && GameScreen.abs(a.posY - b.posY) < range;
    }

    private void turn(int h) {
        heading = h;
        if (h >= 5) {
            facing = 1;
        } else if (h >= 1 && h <= 3) {
            facing = 0;
        }
    }

    /** One frame's step along heading h at speed px per 1024 ms; false if walls stopped it. */
    private boolean walk(int h, int speed) {
        int step = GameScreen.toFixed(speed) * GameScreen.frameDelta >> 10;
        return moveBy(HEADING[h][0] * step >> 8, HEADING[h][1] * step >> 8);
    }

    /** Moves by (mx, my), each axis on its own so a unit slides along walls; false if neither moved. */
    private boolean moveBy(int mx, int my) {
        boolean moved = false;
        if (mx != 0 && free(posX + mx, posY)) {
            posX += mx;
            moved = true;
        }
        if (my != 0 && free(posX, posY + my)) {
            posY += my;
            moved = true;
        }
        return moved;
    }

    /** The foot box at (x, y) touches no wall tile, no closed area (kind 4) and no switched-on box (kind 17). */
    private boolean free(int x, int y) {
        int px = GameScreen.fromFixed(x);
        int py = GameScreen.fromFixed(y);
        for (int c = 0; c < 4; c++) {
            int cx = px + ((c & 1) == 0 ? -FOOT : FOOT);
            int cy = py + ((c & 2) == 0 ? -FOOT : FOOT);
            if (!GameEngine.isPassable(cx >> 4, cy >> 4)) {
                return false;
            }
        }
        for (Unit u = head; u != null; u = u.next) {
            if (u == this || !u.active) {
                continue;
            }
            if (u.kind == 4 && u.stats[0] != 8 && u.stats[14] == 0 && x > u.bounds[0] && x < u.bounds[2] && y > u.bounds[1] && y < u.bounds[3]) {
                return false;
            }
            if (u.kind == 17 && u.health > 0 && u.inBox(x, y) && !u.inBox(posX, posY)) {
                return false;
            }
        }
        return true;
    }

    /** (x, y) is on this box (kind 17, 32 px square) or so near that a foot box touches it. */
    private boolean inBox(int x, int y) {
        return GameScreen.abs(x - posX) < GameScreen.toFixed(16 + FOOT) && GameScreen.abs(y - posY) < GameScreen.toFixed(16 + FOOT);
    }

    /** The nearest living enemy or switched-on box within range px in a 100-degree cone of heading h and in sight. */
    private static Unit findTarget(Unit from, int h, int range) {
        Unit best = null;
        int bestD = GameScreen.toFixed(range) + 1;
        for (Unit u = head; u != null; u = u.next) {
            if ((u.kind == 6 || u.kind == 11 || u.kind == 17) && u.active && !u.hidden && u.health > 0) {
                int dx = u.posX - from.posX;
                int dy = u.posY - from.posY;
                int d = dist(dx, dy);
                int dot = GameScreen.fromFixed(dx) * HEADING[h][0] + GameScreen.fromFixed(dy) * HEADING[h][1];
                if (d < bestD && (d < GameScreen.toFixed(24) || dot >= GameScreen.fromFixed(d) * 160) && from.canSee(u, d)) {
                    best = u;
                    bestD = d;
                }
            }
        }
        return best;
    }

    /** Points the hero's hands at weapon w (all its ammunition, a full clip of it). */
    private void select(int w) {
        if (w == PISTOL && ammoCounts[PISTOL] <= 0) {
            ammoCounts[PISTOL] = getEntry(PISTOL, 3);
        }
        weapon[0] = w;
        weapon[2] = ammoCounts[w];
        weapon[1] = Math.min(getEntry(w, 2), weapon[2]);
    }

    // ---- Drawing -----------------------------------------------------------------------------

    /**
     * Draws the world, first in the in-game paint: the view black, the map layers 0 and 1, then
     * every active, visible unit that has a sprite at its screen position, in list order. A
     * character sheet takes the unit's colour map (cooldown % 10) and palette (cooldown / 10, + 3
     * while the enemy maps are not ready), as the game colours the hero; an object sheet the map
     * (direction2 - 1) >> 1, as the game colours an item. Then the effects and, on foot, the mark
     * on the hero's target.
     */
    static void fireAll() {
        Graphics g = GameScreen.screenGraphics;
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        Sprite.drawLayer(g, 0);
        Sprite.drawLayer(g, 1);
        for (Unit u = head; u != null; u = u.next) {
            if (u.sprite != null && u.sprite.animation != null && u.active && u.visible && !u.hidden) {
                if (u.isCharacter()) {
                    u.sprite.animation.frameSlot = u.cooldown % 10;
                    u.sprite.animation.setPalette(u.cooldown / 10 + (GameEngine.enemyMapsReady ? 0 : 3));
                } else {
                    u.sprite.animation.frameSlot = u.direction2 - 1 >> 1;
                }
                u.sprite.facing = u.facing;
                u.sprite.setPosition(u.screenX, u.screenY);
                u.sprite.paint();
            }
        }
        for (int i = 0; objectPool != null && i < objectPool.length; i++) {
            Unit e = objectPool[i];
            if (e != null && e.active) {
                e.updateScreenOffset();
                int r = e.kind == -6 ? BLAST_RANGE * (600 - e.life) / 600 : e.kind == -7 ? 3 : 5;
                g.setColor(e.kind == -6 ? 0xff8020 : e.kind == -7 ? 0xb0b0b0 : 0xffff60);
                g.fillArc(e.screenX - r, e.screenY - r, r * 2, r * 2, 0, 360);
            }
        }
        if (!inVehicle) {
            drawTarget();
        }
    }

    /** Unit's part of the HUD: the message of a reward or checkpoint (GameEngine.statusMessage) for statusMessageMs ms. */
    static void updateHud() {
        if (statusMessageMs > 0 && GameEngine.statusMessage != null && GameEngine.sprites[2] != null) {
            statusMessageMs -= GameScreen.frameDelta;
            GameEngine.sprites[2].setPalette(0);
            GameEngine.sprites[2].drawText(GameScreen.screenGraphics, GameEngine.statusMessage,
                    GameScreen.screenWidth() >> 1, 60, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** The vehicle's gun sight, 120 px ahead of it. */
    static void drawCursor() {
        Unit v = GameEngine.hero != null ? GameEngine.hero.vehicle : null;
        if (v != null) {
            int x = v.screenX + (HEADING[v.heading][0] * 120 >> 8);
            int y = v.screenY - 24 + (HEADING[v.heading][1] * 120 >> 8);
            Graphics g = GameScreen.screenGraphics;
            g.setColor(0xffffff);
            g.drawLine(x - 8, y, x + 8, y);
            g.drawLine(x, y - 8, x, y + 8);
        }
    }

    /** A red frame round the unit the next shot goes to. */
    static void drawTarget() {
        if (target != null && target.health > 0 && target.active) {
            Graphics g = GameScreen.screenGraphics;
            g.setColor(0xff3030);
            g.drawRect(target.screenX - 26, target.screenY - 100, 52, 104);
            g.drawRect(target.screenX - 25, target.screenY - 99, 50, 102);
        }
    }

    // ---- Waves, blasts, effects, events ------------------------------------------------------

    /**
     * While GameEngine.wavesActive (script 141): every 4 s, up to 3 at a time, an enemy (kind 11
     * in bossMode, else 6) comes from the unit with id waveSourceId (or 300 px beside the hero) and
     * hunts the hero; when deathCount of them have died (0 = no end) the waves stop.
     */
    static void updateWaves() {
        Unit hero = GameEngine.hero;
        if (GameEngine.state != 0 || (waveTimer -= GameScreen.frameDelta) > 0) {
            return;
        }
        waveTimer = WAVE_MS;
        int alive = 0;
        for (Unit u = head; u != null; u = u.next) {
            if (u.wave && u.health > 0) {
                alive++;
            }
        }
        if (alive >= 3 || deathCount > 0 && alive >= deathCount) {
            return;
        }
        Unit from = findById(waveSourceId);
        int x = from != null ? from.posX : hero.posX + GameScreen.toFixed(300);
        int y = from != null ? from.posY : hero.posY;
        Unit u = createEntity(new int[] { bossMode ? 11 : 6, -100 - ++spawned, GameScreen.fromFixed(x), GameScreen.fromFixed(y), 0 });
        u.wave = true;
        if (u.sheet() != null) {
            u.sprite = new Sprite(u.sheet(), 0, 0);
        }
        u.startChase();
        u.updateScreenOffset();
    }

    /** A blast at (x, y) (world): type 1 hurts every unit within 48 px and shakes the view hard; 0 only shows. */
    static void spawnGroup(int x, int y, int type, boolean flag) {
        create(new int[] { -6, 0, GameScreen.fromFixed(x), GameScreen.fromFixed(y) });
        if (type == 1) {
            for (Unit u = head; u != null; u = u.next) {
                if ((u.isCharacter() || u.kind == 17) && u.health > 0 && u.active && dist(u.posX - x, u.posY - y) < GameScreen.toFixed(BLAST_RANGE)) {
                    u.damage(BLAST_DAMAGE);
                }
            }
        }
        GameEngine.shakeView(type == 1 ? 4 : 1, 8);
    }

    /** A short effect of kind -type at (x, y) (world): 7 smoke, 6 blast, 3 spark. */
    static void spawnEffect(Unit source, int x, int y, int type, boolean flag) {
        create(new int[] { -type, 0, GameScreen.fromFixed(x), GameScreen.fromFixed(y) });
    }

    /** Unit id's event (script 139): it turns to the hero, it is in focus and the alarm goes up. */
    static void triggerEvent(int id) {
        Unit u = findById(id);
        if (u != null) {
            u.lookAt(GameEngine.hero);
            focusActor = u;
        }
        alarmed = true;
        alarmTimer = 100;
    }

    static void setFocus(Unit u) {
        focusActor = u;
    }

    /** A cinematic's object track {2, track, 0, 0, 0, id} gets unit id as the object it moves. */
    static void queueCommand(int[] command) {
        if (GameEngine.trackObjects != null && command[1] >= 0 && command[1] < GameEngine.trackObjects.length) {
            GameEngine.trackObjects[command[1]] = findById(command[5]);
        }
    }

    static void resetSprite() {
        if (GameEngine.hero != null && GameEngine.hero.sprite != null) {
            GameEngine.hero.sprite.setAnimation(ANIM_IDLE, -1);
        }
    }

    // ---- Instance behaviour ------------------------------------------------------------------

    /**
     * Screen position from the world position and the view on the map (layer 1's origin: the
     * camera unit kept inside the map, plus any shake), so units stay on their tiles.
     */
    void updateScreenOffset() {
        screenX = GameScreen.fromFixed(posX) - Sprite.getLayerX(1);
        screenY = GameScreen.fromFixed(posY) - Sprite.getLayerY(1);
        screenX = screenX;
        screenY = screenY;
    }

    /**
     * Moves toward (x, y), each axis by at most speed * frameDelta / 1024 (speed per 1024 ms);
     * not while a cinematic track moves the unit (the camera holds the track's view).
     */
    void stepToward(int x, int y, int speed) {
        if (scripted) {
            return;
        }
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

    /** Adds points up to hits; on the hero GameEngine's next regeneration step then waits HEAL_STEP calls. */
    void heal(int points) {
        health += points;
        if (health > hits) {
            health = hits;
        }
        if (this == GameEngine.hero) {
            GameEngine.regenDelay = HEAL_STEP;
        }
    }

    /**
     * Takes points of damage. The hero takes none while godCheat is on; when hurt he shows the
     * health ring and regenerates only after HURT_DELAY calls. A hit enemy hunts the hero; at 0
     * the unit dies.
     */
    void damage(int points) {
        if (health <= 0 || !active) {
            return;
        }
        if (kind == 0) {
            if (GameEngine.godCheat) {
                return;
            }
            GameEngine.hurtTimer = 2500;
            GameEngine.regenDelay = HURT_DELAY;
            GameEngine.shakeView(1, 3);
        }
        health -= points;
        if (health <= 0) {
            die();
        } else if (kind == 6 || kind == 11) {
            startChase();
        }
    }

    /**
     * Health 0. The hero falls and updateGame's respawn starts (respawnPhase 1: fade out, the
     * checkpoint restore restoreCheckpoint, fade in; moveAll revives him). An enemy falls (its corpse
     * shows CORPSE_MS); a wave enemy counts down deathCount; a box breaks and starts its
     * cinematic stats[2]; a vehicle throws the hero out.
     */
    private void die() {
        health = 0;
        timer = 0;
        if (kind == 0) {
            action = DEAD;
            stats[22] = 0;
            if (GameEngine.respawnPhase == 0) {
                GameEngine.respawnPhase = 1;
            }
            return;
        }
        if (kind == 6 || kind == 11) {
            action = FALLEN[kind == 6 ? 0 : 1];
            life = CORPSE_MS;
            if (wave && deathCount > 0 && --deathCount == 0) {
                GameEngine.wavesActive = false;
            }
        } else if (kind == 17) {
            active = false;
            if (stats[2] > 0) {
                GameEngine.runCommand(100, 0, stats[2], -1, -1);
            }
        } else if (inVehicle && GameEngine.hero != null && GameEngine.hero.vehicle == this) {
            GameEngine.hero.exitVehicle();
            hidden = true;
        }
        if (target == this) {
            target = null;
        }
    }

    /**
     * Grants amount of weapon id type up to its cap (2 grenades; 0 health) and returns the amount
     * granted; a gun granted to a hero holding the pistol goes into his hands.
     */
    int grant(int amount, int type) {
        if (type == 0) {
            heal(amount);
            return amount;
        }
        if (type < 0 || type >= ammoCounts.length) {
            return 0;
        }
        if (type == weapon[0]) {
            ammoCounts[type] = weapon[2];
        }
        int cap = getEntry(type, 3);
        int granted = cap > 0 && ammoCounts[type] + amount > cap ? cap - ammoCounts[type] : amount;
        granted = granted < 0 ? 0 : granted;
        ammoCounts[type] += granted;
        if (type == GRENADE) {
            grenades[1] = ammoCounts[GRENADE];
            grenades[2] = Math.max(grenades[2], grenades[1]);
        } else if (type == weapon[0]) {
            weapon[2] = ammoCounts[type];
        } else if (weapon[0] == PISTOL && getEntry(type, 2) > 0) {
            select(type);
        }
        return granted;
    }

    void kill() {
        if (health > 0) {
            die();
        }
    }

    /**
     * Script and cinematic commands: 10 appear, 11 leave, 12 die, 20 hide, 21 show, 22 a
     * cinematic track moves the unit (its own moves stop), 23 back on its own, 24 hunt the hero,
     * 25 go back, 26 turn to the hero.
     */
    void handleCommand(int command, int value) {
        switch (command) {
            case 10: active = true; hidden = false; break;
            case 11: active = false; break;
            case 12: kill(); break;
            case 20: hidden = true; break;
            case 21: hidden = false; break;
            case 22: scripted = true; break;
            case 23: scripted = false; break;
            case 24: startChase(); break;
            case 25: startRetreat(); break;
            case 26: lookAt(GameEngine.hero); break;
            default: break;
        }
    }

    /** 1: stop (the hero, before an event); 10 and 11: walk to chaseTarget (scripts 122 and 134, kinds 6 and 5). */
    void sendCommand(int command, int value) {
        if (command == 1) {
            stopMovement();
        } else if ((command == 10 || command == 11) && chaseTarget != null) {
            mode = MOVE;
        }
    }

    /** MOVE (12) walks to chaseTarget, ATTACK (14) hunts the hero (script 131). */
    void setMode(int m) {
        mode = m;
        if (m == ATTACK) {
            startChase();
        }
    }

    /** The unit sees the hero now. */
    boolean seesHero() {
        Unit hero = GameEngine.hero;
        return hero != null && hero.health > 0 && canSee(hero, dist(hero.posX - posX, hero.posY - posY));
    }

    /** Compass heading 0 up .. 7 up-left (the camera lead, the minimap's arrows). */
    int getHeading() {
        return heading;
    }

    void moveTo(int[] target) {
        chaseTarget = target;
        mode = MOVE;
    }

    void lookAt(Unit target) {
        if (target != null && target != this) {
            turn(headingOf(target.posX - posX, target.posY - posY));
        }
    }

    /** This enemy and every living enemy within 240 px of it hunt the hero. */
    void alertNearby() {
        for (Unit u = head; u != null; u = u.next) {
            if ((u.kind == 6 || u.kind == 11) && u.active && u.health > 0 && dist(u.posX - posX, u.posY - posY) < GameScreen.toFixed(ALERT_RANGE)) {
                u.startChase();
            }
        }
        startChase();
    }

    /**
     * The hero mans host (script 140): he stays in it, the keys turn it, fire shoots its gun, a
     * tap (GameEngine's move mode: moveTarget of a controller in mode 1) sets where it goes, '0'
     * gets him out.
     */
    void garrisonInto(Unit host) {
        if (host == null) {
            return;
        }
        if (host.sprite == null) {
            host.sprite = new Sprite(host.sheet(), 0, 0);
        }
        garrisoned = true;
        alternateTarget = host;
        moveTarget = new Unit();
        moveTarget.posX = host.posX;
        moveTarget.posY = host.posY;
        moveTarget.controller = host;
        host.controller = host;
        host.mode = 1;
        focusActor = host;
        visible = false;
        posX = host.posX;
        posY = host.posY;
        action = MOUNTED;
    }

    void leaveGarrison() {
        if (!garrisoned) {
            return;
        }
        garrisoned = false;
        visible = true;
        action = IDLE;
        if (alternateTarget != null && alternateTarget.sprite != null) {
            alternateTarget.sprite.state = 0;
        }
        moveBy(0, GameScreen.toFixed(24));
    }

    /** The crosshair aimPoint at (x, y), kept within 350 px of the unit (its reach) and inside the map. */
    void setAimPoint(int x, int y) {
        int r = GameScreen.toFixed(350);
        x = Math.max(posX - r, Math.min(posX + r, x));
        y = Math.max(posY - r, Math.min(posY + r, y));
        aimPoint[0] = Math.max(0, Math.min(GameScreen.toFixed(gridWidth * tileWidth), x));
        aimPoint[1] = Math.max(0, Math.min(GameScreen.toFixed(gridHeight * tileHeight), y));
    }

    /** Hunts the hero (chaseTarget his position, the alarm up). */
    void startChase() {
        Unit hero = GameEngine.hero;
        alerted = true;
        unseenMs = 0;
        mode = ATTACK;
        if (hero != null) {
            chaseTarget = new int[] { hero.posX, hero.posY };
        }
        alarmed = true;
    }

    /** Calms down and walks back to where it started; the gun the hero mans lets him go. */
    void startRetreat() {
        alerted = false;
        chaseTarget = new int[] { homeX, homeY };
        mode = MOVE;
        Unit hero = GameEngine.hero;
        if (hero != null && garrisoned && hero.alternateTarget == this) {
            hero.leaveGarrison();
        }
    }

    /** The vehicle's frame while the hero drives it (GameEngine calls it when inVehicle): keys steer, fire shoots, '0' gets out. */
    void driveVehicle() {
        Unit hero = GameEngine.hero;
        if (GameEngine.state != 0 || GameEngine.respawnPhase != 0 || hero == null || hero.health <= 0) {
            return;
        }
        int h = keyHeading();
        if (h >= 0) {
            turn(h);
            walk(h, VEHICLE_SPEED);
        }
        hero.posX = posX;
        hero.posY = posY;
        timer -= GameScreen.frameDelta;
        target = findTarget(this, heading, 320);
        if ((GameScreen.isKeyHeld(5) || GameScreen.isKeyHeld(11)) && timer <= 0) {
            timer = 300;
            if (target != null) {
                target.damage(30);
            }
        }
        if (GameScreen.isKeyDown(6)) {
            hero.exitVehicle();
        }
    }

    /** A scripted round of the hero ends: dead if his health is 0 (script 144), else he stands. */
    void finishTurn() {
        if (health <= 0) {
            die();
        } else {
            action = kind == 0 ? IDLE : action;
        }
    }

    /** Stops shooting. */
    void resetBurst() {
        timer = 0;
        if (action == FIRE) {
            action = IDLE;
        }
    }

    /** The next weapon (in WEAPON_ORDER) that has ammunition; the pistol always has. Shown on the weapon panel. */
    void nextWeapon() {
        ammoCounts[weapon[0]] = weapon[2];
        int at = 0;
        for (int i = 0; i < WEAPON_ORDER.length; i++) {
            if (WEAPON_ORDER[i] == weapon[0]) {
                at = i;
            }
        }
        for (int i = 1; i <= WEAPON_ORDER.length; i++) {
            int w = WEAPON_ORDER[(at + i) % WEAPON_ORDER.length];
            if (ammoCounts[w] > 0 || w == PISTOL) {
                select(w);
                break;
            }
        }
        if (action == RELOAD) {
            action = IDLE;
        }
        GameEngine.confirmShown = true;
        GameEngine.confirmState = 1;
        GameEngine.confirmTimer = 20;
    }

    /** Leaves the vehicle (script 147, '0'): beside it, on foot. */
    void exitVehicle() {
        if (!inVehicle) {
            return;
        }
        inVehicle = false;
        visible = true;
        action = IDLE;
        moveBy(GameScreen.toFixed(32), 0);
        GameEngine.activeEntity = this;
    }

    /** Gets into the vehicle (also the checkpoint restore of a hero who was in one). */
    void enterVehicle() {
        if (vehicle == null) {
            return;
        }
        inVehicle = true;
        visible = false;
        action = MOUNTED;
        vehicle.active = true;
        GameEngine.activeEntity = vehicle;
    }

    /** A cinematic starts while the hero uses something: the use ends. */
    void cancelAction() {
        stats[22] = 0;
        using = null;
        resetBurst();
    }

    void stopMovement() {
        if (kind == 0) {
            action = IDLE;
            timer = 0;
        } else {
            mode = 0;
        }
    }

    void boostMaxHp() {
        hits += 25;
        health = hits;
    }
}
