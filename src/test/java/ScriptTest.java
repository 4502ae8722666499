import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level scripts: a cinematic table made here runs through the real loader and interpreter in a
 * loaded level (unit and camera moves, a looping background cinematic and its stop, variables and
 * a condition, a checkpoint and its restore, a message, a dialog), then a level ends through
 * script 114 to the level-complete screen and the next level's loading. Then the script features
 * of the level packs as a player meets them, by walking up to their units and answering with keys
 * and taps (levels 1-3 and the last). One MIDlet for the class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    static final File SHOTS = new File("target/screens");
    static HeadlessHost host;

    /** A cinematic table (a level pack's entry 5, read by GameEngine.loadCinematics): little-endian, built in call order. */
    static class Table {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        Table u8(int... v) { for (int x : v) b.write(x); return this; }
        Table s16(int... v) { for (int x : v) { b.write(x & 255); b.write(x >> 8 & 255); } return this; }
        /** Header of a cinematic: id and track count. */
        Table cinematic(int id, int tracks) { return s16(id).u8(tracks); }
        /** A track: type, flags (1 glide), [unit id of a type 2 or 3 track], keyframe count. */
        Table track(int type, int flags, int keyframes) { return u8(type, flags).s16(keyframes); }
        Table unitTrack(int flags, int unit, int keyframes) { return u8(2, flags).s16(unit, keyframes); }
        Table key(int tick, int commands) { return s16(tick).u8(commands); }
        /** A command: opcode and its s16 operands (every opcode used here has only those). */
        Table op(int op, int... v) { return u8(op).s16(v); }
    }

    // unit 11 of the level packs (an enemy) patrols between these points; tracks in file order
    static final int PATROL = 41, SCENE = 40, END = 42, CHECKPOINT = 43, BACK = 44, X1 = 440, X2 = 520, Y = 300;
    static final int PATROL_TRACK = 0, CAMERA_TRACK = 1;
    /** Pages of three lines: One-Three, Four (a blank line ends a page), Five. */
    static final String TEXT = "One\nTwo\nThree\nFour\n\nFive";

    @BeforeClass
    public static void newGame() throws Exception {
        host = HeadlessHost.start();
        waitMode(3);
        host.waitFrames(3);
        host.key(HeadlessHost.SELECT); // sound prompt: No
        host.waitFrames(15);
        host.key(HeadlessHost.SELECT);
        waitMode(6);
        host.waitFrames(5);
        host.key(HeadlessHost.SELECT); // new game
        waitMode(14);
        host.key(HeadlessHost.SELECT);
        waitMode(15);
        host.key(HeadlessHost.SELECT);
        loadAndFire(0);
    }

    @Test
    public void a_levelScriptRunsCinematicsMessagesAndADialogThenEndsTheLevel() throws Exception {
        final Table t = new Table().u8(5).cinematic(PATROL, 1).cinematic(SCENE, 2).cinematic(END, 1).cinematic(CHECKPOINT, 1)
                .cinematic(BACK, 1);
        t.unitTrack(1, 11, 2).key(1, 1).op(21, X1, Y).key(9, 1).op(21, X2, Y);
        t.track(1, 1, 2).key(1, 1).op(11, 0, 0).key(11, 1).op(11, 100, 200);
        t.track(0, 0, 3).key(2, 8).op(77, 0, 999) // the hero sent to a unit that is not there: nothing
                .op(61, 2, 42, 65).op(71, 4, 65, 0) // flags[65] = 42; scriptVars[0] = flags[65]
                .op(53, 0).op(55, 5, 0, 0, 2, 42) // all of: scriptVars[0] == 42
                .op(57, 112, 2, 1, 66).op(59, 112, 2, 2, 66) // flags[66] = 1 if so, 2 if not
                .op(63, 101, PATROL, 0, 0) // stop the patrol
                .key(12, 2).op(85, 0).op(60, 48, 0, 30) // a purchase with no coins, then a message of unit 30
                .key(13, 4).op(66, 49, 2, 30).op(67, 50, 99).op(67, 51, END).op(63, 121, 0, 0, 0);
        t.track(0, 0, 2).key(1, 1).op(61, 1, 0, 56).key(2, 1).op(38, 114, 1); // level 0 done; end it, on to 1
        t.track(0, 0, 2).key(1, 2).op(79, 1, BACK).op(63, 152, 30, 0, 0).key(2, 1).op(63, 144, 0, 0, 0);
        t.track(0, 0, 1).key(1, 1).op(75, 0, 1); // on the restore: a transition that is not drawn
        between(() -> {
            call("loadCinematics", byte[].class, t.b.toByteArray());
            texts()[252 + 48] = TEXT;
            GameEngine.runCommand(100, 0, PATROL, -1, -1); // in the foreground
        });
        assertEquals(5, GameEngine.cinematicCount);
        final Unit guard = Unit.findById(11);
        assertTrue("the unit glides", HeadlessHost.waitFor(() -> x(guard) > X1 && x(guard) < X2, 3000));
        assertEquals("cinematic state", 2, GameEngine.state);
        HeadlessHost.waitFor(() -> GameEngine.state == 0, 3000);
        assertEquals("back to play at the end", 0, GameEngine.state);
        assertEquals(X2, x(guard));
        assertEquals(Y, GameScreen.fromFixed(guard.posY));

        between(() -> GameEngine.runCommand(100, 2, PATROL, -1, -1)); // in the background, looping
        for (int x : new int[] {X1, X2, X1}) assertTrue("patrols to " + x, HeadlessHost.waitFor(() -> x(guard) == x, 3000));
        assertEquals(0, GameEngine.state);

        between(() -> GameEngine.runCommand(100, 1, CHECKPOINT, -1, -1)); // checkpoint, 30 coins, the hero dies
        assertTrue("respawn", HeadlessHost.waitFor(() -> GameEngine.respawnPhase > 0, 3000));
        assertEquals("coins before the restore", 30, GameEngine.coins);
        assertTrue("respawn ends", HeadlessHost.waitFor(() -> GameEngine.respawnPhase == 0, 5000));
        host.waitFrames(10);
        assertEquals("once", 0, GameEngine.respawnPhase);
        assertEquals("coins of the checkpoint", 0, GameEngine.coins);
        assertTrue("its cinematic ran", HeadlessHost.waitFor(() -> GameEngine.state == 0, 3000));

        between(() -> GameEngine.runCommand(100, 0, SCENE, -1, -1));
        assertTrue("camera glides", HeadlessHost.waitFor(() -> GameEngine.trackTick[CAMERA_TRACK] == 6, 3000));
        int cx = Sprite.getLayerX(1), cy = Sprite.getLayerY(1);
        assertTrue("camera between " + cx + "," + cy, cx > 0 && cx < 100 && cy > 50 && cy < 150);
        assertEquals(42, GameEngine.flags[65]);
        assertEquals(42, GameEngine.scriptVars[0]);
        assertEquals("condition held", 1, GameEngine.flags[66]);
        assertFalse("patrol stopped", GameEngine.trackActive[PATROL_TRACK]);

        assertTrue("message", HeadlessHost.waitFor(() -> GameEngine.state == 1 && GameEngine.textPhase == 0, 3000));
        assertEquals("no purchase", 0, GameEngine.flags[58]);
        assertEquals("camera held there", 100, Sprite.getLayerX(1));
        assertEquals(200, Sprite.getLayerY(1));
        assertEquals(TEXT, GameEngine.creditsText);
        assertNotNull("portrait", GameEngine.dialogPanel);
        assertEquals("speaker's name", GameEngine.getText(255), GameEngine.speakerName);
        assertEquals("3 pages of 3 lines", 7, GameEngine.scrollMax);
        host.screenshot(new File(SHOTS, "script-message.png"));
        host.key(HeadlessHost.SELECT);
        assertEquals(3, GameEngine.scrollPos);
        host.key(HeadlessHost.NUM0 + 5);
        assertEquals(6, GameEngine.scrollPos);
        host.key(HeadlessHost.SELECT);
        assertTrue("slides out", HeadlessHost.waitFor(() -> GameEngine.state != 1, 3000));

        // the message goes back to the cinematic, whose next keyframe opens the dialog at once:
        // the dialog keeps the state it was opened from (resumeState)
        assertTrue("dialog", HeadlessHost.waitFor(() -> GameEngine.state == 5, 3000));
        assertEquals("back to the cinematic", 2, GameEngine.resumeState);
        host.waitFrames(3);
        assertSame("speaker's figure", Unit.characterSprites[Unit.findById(30).spriteIndex], GameEngine.dialogAvatar.animation);
        host.screenshot(new File(SHOTS, "script-dialog.png"));
        host.key(HeadlessHost.DOWN);
        assertEquals(1, GameEngine.lineCursor);
        host.key(HeadlessHost.SELECT); // the second choice starts cinematic END
        waitMode(23);
        assertEquals(0, GameEngine.endedLevel);
        host.waitFrames(5);
        host.screenshot(new File(SHOTS, "script-level-complete-1.png"));
        assertEquals("no bonus after level 0", 0, GameEngine.coins);
        assertEquals("level 0 done (its flag in the level table), saved", 1, record()[56]);
        host.key(HeadlessHost.SELECT);
        loadAndFire(1);
    }

    @Test
    public void b_levelCompleteAddsTheBonusSavesAndGoesOnToTheNextLevel() throws Exception {
        between(() -> GameEngine.runCommand(100, 0, 1, -1, -1)); // level 1's own ending (its pack): on to 2
        waitMode(23);
        assertEquals(1, GameEngine.endedLevel);
        host.waitFrames(5);
        host.screenshot(new File(SHOTS, "script-level-complete-2.png"));
        assertEquals("bonus", 100, GameEngine.coins);
        byte[] r = record();
        assertEquals("coins saved", 100, (r[24] & 255) << 24 | (r[25] & 255) << 16 | (r[26] & 255) << 8 | r[27] & 255);
        host.key(HeadlessHost.SELECT);
        loadAndFire(2);
    }

    // ---- the script features of the level packs, as a new game meets them (levels 1-3, 13) ------

    @Test
    public void c_theScoutsCinematicGlidesTheCameraToTheGuardAndHoldsIt() throws Exception {
        play(1);
        coins = GameEngine.coins;
        walkTo(Unit.findById(40));
        assertTrue("cinematic", HeadlessHost.waitFor(() -> GameEngine.state == 2, 3000));
        assertTrue(HeadlessHost.waitFor(() -> GameEngine.trackTick[2] == 20, 3000)); // its camera track
        int cx = Sprite.getLayerX(1), cy = Sprite.getLayerY(1);
        assertTrue("gliding from (0, 20) to the guard: " + cx + "," + cy, cx > 60 && cy > 60 && cy < 140);
        assertTrue("its message", HeadlessHost.waitFor(() -> GameEngine.state == 1, 5000));
        assertEquals("the view on the guard (the map's edge)", 128, Sprite.getLayerX(1));
        assertEquals(148, Sprite.getLayerY(1));
    }

    @Test
    public void d_theScoutsMessagePagesWithFire() throws Exception {
        assertEquals(texts()[261], GameEngine.creditsText);
        assertEquals("speaker", texts()[260], GameEngine.speakerName);
        host.waitFrames(10);
        host.screenshot(new File(SHOTS, "script-scout-message.png"));
        host.key(HeadlessHost.SELECT);
        assertEquals("page 2", 3, GameEngine.scrollPos);
        host.key(HeadlessHost.SELECT);
        assertTrue("then the reward message", HeadlessHost.waitFor(() -> GameEngine.creditsText == texts()[250], 3000));
    }

    @Test
    public void e_coinsAndABadgeAwardedOnceShownWhenPausedAndSaved() throws Exception {
        assertEquals("50 coins, 50 for the badge", coins + 100, GameEngine.coins);
        assertEquals("badge 1 found and rewarded", 0x101, GameEngine.saveChecksum);
        between(() -> GameEngine.runCommand(157, -1, -1, -1, -1));
        assertEquals("once", coins + 100, GameEngine.coins);
        closeMessage();
        assertTrue("the camera back on the hero", HeadlessHost.waitFor(() -> Sprite.getLayerX(1) == 0 && GameEngine.state == 0, 3000));
        host.key(HeadlessHost.SOFT1);
        waitMode(10);
        host.waitFrames(5);
        host.screenshot(new File(SHOTS, "script-badge-pause.png"));
        host.key(HeadlessHost.SOFT1);
        waitMode(17);
        between(() -> GameEngine.runCommand(100, 0, 1, -1, -1)); // the level's objective: on to 2
        waitMode(23);
        host.waitFrames(5);
        byte[] r = record();
        assertEquals("badge bits saved", 0x101, (r[62] & 255) << 8 | r[63] & 255);
        host.key(HeadlessHost.SELECT);
        loadAndFire(2);
    }

    @Test
    public void f_theTradersDialogNoSendsHimOff() throws Exception {
        Unit trader = talkTo(41);
        assertEquals(5, GameEngine.state);
        assertEquals(texts()[263], GameEngine.dialogKey);
        host.screenshot(new File(SHOTS, "script-trader-dialog.png"));
        host.key(HeadlessHost.DOWN);
        host.key(HeadlessHost.SELECT);
        assertTrue("his message", HeadlessHost.waitFor(() -> GameEngine.state == 1, 4000));
        assertEquals(texts()[266], GameEngine.creditsText);
        assertEquals("walked off", 312, GameScreen.fromFixed(trader.posY));
        closeMessage();
    }

    @Test
    public void g_theTradersDialogBuySpends50CoinsOn100Rounds() throws Exception {
        play(2);
        int c = GameEngine.coins, rounds = Unit.ammoCounts[5];
        talkTo(41);
        host.key(HeadlessHost.SELECT);
        // the purchase takes the coins first, then gives the rounds and sets the message
        HeadlessHost.waitFor(() -> Unit.ammoCounts[5] == rounds + 100 && "Ammo x 100".equals(GameEngine.statusMessage), 4000);
        assertEquals(rounds + 100, Unit.ammoCounts[5]);
        assertEquals("Ammo x 100", GameEngine.statusMessage);
        assertEquals("paid", c - 50, GameEngine.coins);
    }

    @Test
    public void h_theGatekeepersKeyBubbleAnsweredWithItsKey() throws Exception {
        Unit gate = talkTo(42);
        closeMessage();
        // the bubble waits for a key first, then takes its index
        HeadlessHost.waitFor(() -> GameEngine.bubbleIndex == 5, 3000);
        assertEquals("key 5", 5, GameEngine.bubbleIndex);
        assertTrue("bubble", GameEngine.awaitingChoice);
        host.waitFrames(3);
        host.screenshot(new File(SHOTS, "script-key-bubble.png"));
        host.key(HeadlessHost.NUM0 + 5);
        assertFalse(GameEngine.awaitingChoice);
        assertTrue("he steps aside", HeadlessHost.waitFor(() -> GameScreen.fromFixed(gate.posX) == 120, 6000));
    }

    @Test
    public void i_aTapOnTheHeroBesideTheTruckBoardsIt() throws Exception {
        play(3);
        Unit hero = GameEngine.hero;
        walk(false, 168);
        host.screenshot(new File(SHOTS, "script-truck.png"));
        tap(hero.screenX, hero.screenY - 30);
        assertTrue("in the truck", HeadlessHost.waitFor(() -> Unit.inVehicle, 2000));
        host.key(HeadlessHost.NUM0);
        assertFalse(Unit.inVehicle);
    }

    @Test
    public void j_inTheCartATapSetsWhereItGoes() throws Exception {
        Unit cart = talkTo(51), hero = GameEngine.hero;
        closeMessage();
        assertTrue("manned", HeadlessHost.waitFor(() -> Unit.garrisoned && GameEngine.state == 0, 3000));
        host.waitFrames(20);
        int y = cart.posY;
        tap(cart.screenX, cart.screenY + 96); // down, out of the guard's sight
        assertTrue("a target below", hero.moveTarget.posY > y + GameScreen.toFixed(90));
        assertTrue("there", HeadlessHost.waitFor(() -> cart.posY == hero.moveTarget.posY && hero.posY == cart.posY, 3000));
        host.key(HeadlessHost.NUM0);
        assertFalse("out", Unit.garrisoned);
    }

    @Test
    public void k_theScopeAimsWhereTappedAndAHitEndsIt() throws Exception {
        Unit guard = Unit.findById(10), hero = GameEngine.hero;
        talkTo(52);
        closeMessage();
        assertTrue("scope", HeadlessHost.waitFor(() -> hero.stats[21] == 1 && GameEngine.state == 0, 3000));
        host.waitFrames(20);
        tap(guard.screenX, guard.screenY - 40);
        assertTrue("aimed", GameEngine.aimTargetSet);
        host.key(HeadlessHost.SELECT);
        assertEquals("hit", 0, guard.health);
        assertTrue("the hit's message", HeadlessHost.waitFor(() -> GameEngine.creditsText == texts()[276], 3000));
        assertEquals(0, hero.stats[21]);
        closeMessage();
    }

    @Test
    public void l_theLastLevelsEndingOffersTheFourthCharacter() throws Exception {
        play(13);
        between(() -> GameEngine.runCommand(100, 0, 1, -1, -1)); // its objective: to the menu
        waitMode(4);
        assertEquals(1, GameEngine.flags[6]);
        assertEquals("saved", 1, record()[6]);
        assertTrue(HeadlessHost.waitFor(() -> GameEngine.loadDone, 15000));
        host.waitFrames(3);
        host.key(HeadlessHost.SELECT);
        waitMode(6);
        host.waitFrames(5);
        while ((GameEngine.itemIds[GameEngine.cursor] & 0xFFFFFFF) != 41) host.key(HeadlessHost.DOWN); // level list
        host.key(HeadlessHost.SELECT);
        waitMode(7);
        host.key(HeadlessHost.SELECT);
        waitMode(15);
        assertEquals("four characters", 4, GameEngine.itemCount);
    }

    // ---- helpers ------------------------------------------------------------------------------

    static int coins;

    /** Ends the level (its script 114) on to level, through the level-complete screen if any. */
    static void play(int level) throws Exception {
        between(() -> GameEngine.runCommand(114, level, -1, -1, -1));
        assertTrue(HeadlessHost.waitFor(() -> GameEngine.gameMode == 23 || GameEngine.gameMode == 4, 3000));
        if (GameEngine.gameMode == 23) host.key(HeadlessHost.SELECT);
        loadAndFire(level);
    }

    /** Holds the arrow until the hero's x (or y) reaches to (px). */
    static void walk(boolean alongX, int to) {
        Unit hero = GameEngine.hero;
        int at = GameScreen.fromFixed(alongX ? hero.posX : hero.posY);
        if (at == to) return;
        boolean up = to > at;
        int key = alongX ? (up ? HeadlessHost.RIGHT : HeadlessHost.LEFT) : (up ? HeadlessHost.DOWN : HeadlessHost.UP);
        host.press(key);
        HeadlessHost.waitFor(() -> up != GameScreen.fromFixed(alongX ? hero.posX : hero.posY) < to, 4000);
        host.release(key);
        host.waitFrames(2);
    }

    static void walkTo(Unit u) {
        walk(true, x(u));
        walk(false, GameScreen.fromFixed(u.posY));
    }

    /** Walks to the unit and stands there until its cinematic starts; returns the unit. */
    static Unit talkTo(int id) {
        Unit u = Unit.findById(id);
        walkTo(u);
        assertTrue("its cinematic", HeadlessHost.waitFor(() -> GameEngine.state != 0, 3000));
        host.waitFrames(10);
        return u;
    }

    static void closeMessage() {
        assertTrue("message", HeadlessHost.waitFor(() -> GameEngine.state == 1 && GameEngine.textPhase == 0, 3000));
        // fire pages; after the last page the message slides out (textPhase 2)
        while (GameEngine.state == 1) {
            if (GameEngine.textPhase == 0) host.key(HeadlessHost.SELECT);
            else host.waitFrames(1);
        }
    }

    static void tap(int x, int y) {
        host.displayAccess().pointerPressed(x, y);
        host.waitFrames(2);
        host.displayAccess().pointerReleased(x, y);
        host.waitFrames(3);
    }


    static int x(Unit u) { return GameScreen.fromFixed(u.posX); }

    /** Waits for gameMode m and its first frame: a state's init runs in the frame after gameMode changes. */
    static void waitMode(int m) {
        assertTrue("gameMode " + m + " (is " + GameEngine.gameMode + ")", HeadlessHost.waitFor(() -> GameEngine.gameMode == m && !GameEngine.stateNeedsInit, 15000));
        host.waitFrames(2);
    }

    /** The loading screen: waits for its end, fires, waits until the level has faded in. */
    static void loadAndFire(int level) {
        waitMode(4);
        assertTrue("loaded", HeadlessHost.waitFor(() -> GameEngine.loadDone, 15000));
        host.waitFrames(3);
        host.key(HeadlessHost.SELECT);
        waitMode(17);
        assertEquals(level, GameEngine.levelIndex);
        assertTrue("faded in", HeadlessHost.waitFor(() -> GameEngine.transition == -1, 5000));
        host.waitFrames(3);
    }

    /** Runs r between two frames: the frame thread is held (GameScreen.pause) meanwhile. */
    static void between(Runnable r) throws Exception {
        GameScreen.pause();
        HeadlessHost.sleep(150);
        try {
            r.run();
        } finally {
            Field f = GameScreen.class.getDeclaredField("paused");
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
    }

    /** A private static one-argument method of GameEngine. */
    static void call(String name, Class<?> type, Object arg) {
        try {
            Method m = GameEngine.class.getDeclaredMethod(name, type);
            m.setAccessible(true);
            m.invoke(null, arg);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The loaded text table (GameScreen.getString). */
    static String[] texts() {
        try {
            Field f = GameScreen.class.getDeclaredField("strings");
            f.setAccessible(true);
            return (String[]) f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] record() {
        String[] names = RecordStore.listRecordStores();
        assertEquals("one record store", 1, names.length);
        return GameScreen.readRecord(names[0]);
    }
}
