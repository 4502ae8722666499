import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Pausing: the pause menu (gameMode 10) from the back soft key and from interruptions
 * (the canvas hidden, the MIDlet paused), its in-game options and help, skipping a level and
 * quitting to the menu. The tests run in name order on one MIDlet started into level 0 of a new
 * game with sound on (the way LevelLoadTest gets there).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static final File SHOTS = new File("target/screens");
    static final int RESUME = 71, OPTIONS = 48, HELP = 49, SKIP = 52, QUIT = 40, EXIT = 54;
    static HeadlessHost host;


    static void waitMode(final int m) {
        assertTrue("gameMode " + m + ", is " + GameEngine.gameMode, HeadlessHost.waitFor(() -> GameEngine.gameMode == m && !GameEngine.stateNeedsInit, 5000));
        host.waitFrames(2);
    }

    static int item(int row) { return GameEngine.itemIds[row] & 0xFFFFFFF; }

    static int[] items() {
        int[] r = new int[GameEngine.itemCount];
        for (int i = 0; i < r.length; i++) r[i] = item(i);
        return r;
    }

    /** Moves the cursor down to the item and confirms it with the right soft key. */
    static void pick(int id) {
        for (int i = 0; i < 10 && item(GameEngine.cursor) != id; i++) host.key(HeadlessHost.DOWN);
        assertEquals("cursor on item", id, item(GameEngine.cursor));
        host.key(HeadlessHost.SOFT2);
    }

    /** Waits for the yes/no dialog with text id text, moves to yes and confirms it. */
    static void yes(final int text) {
        assertTrue("dialog " + text, HeadlessHost.waitFor(() -> GameEngine.promptOpen && GameEngine.promptTextId == text, 3000));
        host.waitFrames(2);
        if (GameEngine.cursorIndex != 1) host.key(HeadlessHost.DOWN);
        assertEquals(1, GameEngine.cursorIndex);
        host.key(HeadlessHost.SOFT2);
        assertTrue("dialog closed", HeadlessHost.waitFor(() -> !GameEngine.promptOpen || GameEngine.promptTextId != text, 3000));
        host.waitFrames(2);
    }

    /** In the loading screen: waits for its end, fires, waits for gameMode next (if 17: faded in, at rest). */
    static void loadAndFire(int next) {
        assertTrue("loaded", HeadlessHost.waitFor(() -> GameEngine.gameMode == 4 && GameEngine.loadDone, 15000));
        host.waitFrames(3);
        host.key(HeadlessHost.SELECT);
        waitMode(next);
        assertTrue("faded in", next != 17 || HeadlessHost.waitFor(() -> GameEngine.transition == -1, 5000));
        assertTrue("back honoured (blinkTimer 0)", next != 17 || HeadlessHost.waitFor(() -> GameEngine.blinkTimer <= 0, 2000));
        // then until nothing moves (the camera glides onto the hero)
        String w = null;
        for (int i = 0; i < 40 && next == 17 && !world().equals(w); i++) {
            w = world();
            host.waitFrames(5);
        }
    }

    static void shot(String name) throws Exception {
        host.waitFrames(3);
        host.screenshot(new File(SHOTS, "pause-" + name + ".png"));
    }

    static byte[] record() {
        return GameScreen.readRecord(RecordStore.listRecordStores()[0]);
    }

    /** What play would change: level, sub-state, script phase, coins, every unit's place. */
    static String world() {
        StringBuilder b = new StringBuilder().append(GameEngine.levelIndex).append(' ').append(GameEngine.state).append(' ')
                .append(GameEngine.respawnPhase).append(' ').append(GameEngine.coins).append(' ')
                .append(System.identityHashCode(GameEngine.mapBytes));
        for (Unit u = Unit.head; u != null; u = u.next) {
            b.append(" [").append(System.identityHashCode(u)).append(' ').append(u.kind).append(' ').append(u.posX).append(',').append(u.posY).append(']');
        }
        return b.toString();
    }

    /**
     * No audio device on this host: a started player put on channel 0 stands for the level music;
     * returns whether it has been closed.
     */
    static boolean[] music() {
        final boolean[] closed = {false};
        Platform.channels[0] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (proxy, m, a) -> {
                    if (m.getName().equals("close")) closed[0] = true;
                    return m.getName().equals("getState") ? (Object) Player.STARTED : null;
                });
        return closed;
    }

    @BeforeClass
    public static void newGame() throws Exception {
        host = HeadlessHost.start();
        assertTrue("title", HeadlessHost.waitFor(() -> GameEngine.gameMode == 3, 40000));
        yes(24); // sound on
        host.key(HeadlessHost.SELECT);
        waitMode(6);
        host.key(HeadlessHost.SELECT); // new game
        waitMode(14);
        host.key(HeadlessHost.SELECT);
        waitMode(15);
        host.key(HeadlessHost.SELECT);
        loadAndFire(17);
        assertEquals(0, GameEngine.levelIndex);
        assertEquals(1, GameEngine.flags[1]);
    }

    @Test
    public void a_backPausesOverTheFrozenGameAndResumeGoesOnAsItWas() throws Exception {
        BufferedImage game = host.image();
        Unit hero = GameEngine.hero;
        hero.weapon[0] = 5; // the weapon in hand and its ammo, written back to the panel's table
        hero.weapon[2] = 7;
        hero.weapon[5] = hero.grenades[6] = 1;
        Unit.ammoCounts[10] = 9; // shown as 2
        boolean[] closed = music();
        String before = world();

        host.key(HeadlessHost.SOFT1);
        waitMode(10);
        assertArrayEquals("no skip after level 0", new int[] {RESUME, OPTIONS, HELP, QUIT, EXIT}, items());
        assertTrue("music stopped", closed[0]);
        assertNull(Platform.channels[0]);
        assertEquals("ammo in hand on the panel", 7, Unit.ammoCounts[5]);
        int tick = GameEngine.tickAccumulator;
        shot("menu");
        assertEquals("the game does not run", tick, GameEngine.tickAccumulator);
        assertEquals(before, world());
        BufferedImage paused = host.image();
        assertTrue("ammo 5 drawn", ink(paused, 305, 155 - 2, 20, 20));
        assertTrue("ammo 10 drawn below it, in the same column", ink(paused, 305, 182, 20, 20));
        int[][] outsidePanel = {{8, 100}, {630, 100}, {230, 15}, {500, 340}};
        for (int[] p : outsidePanel) {
            int g = game.getRGB(p[0], p[1]), s = paused.getRGB(p[0], p[1]);
            for (int sh = 0; sh < 24; sh += 8) {
                assertEquals("the game frame under the 60% black overlay at " + p[0] + "," + p[1],
                        (g >> sh & 255) * 0x66 / 255, s >> sh & 255, 2);
            }
        }

        pick(RESUME);
        waitMode(17);
        assertEquals(before, world());
        assertEquals("fire and aim released", 0, hero.weapon[5] + hero.grenades[6]);
        assertEquals("level music again", GameEngine.levelMusicIds[0], GameEngine.loopingSoundId);
    }

    @Test
    public void b_inGameOptionsKeepVibrationInTheRecordAndHelpGoesBackToThePause() throws Exception {
        host.key(HeadlessHost.SOFT1);
        waitMode(10);
        pick(OPTIONS);
        waitMode(11);
        assertArrayEquals("sound and vibration only", new int[] {25, 64}, items());
        shot("options");
        // Sound off stops what plays on channel 0 and forgets the level music; then sound on again.
        boolean[] closed = music();
        pick(25);
        waitMode(12);
        pick(31);
        waitMode(11);
        assertEquals("sound off", 0, GameEngine.flags[1]);
        assertTrue("channel 0 stopped", closed[0]);
        assertEquals("the level music forgotten: no resume restarts it", -1, GameEngine.loopingSoundId);
        pick(25);
        waitMode(12);
        pick(30);
        waitMode(11);
        assertEquals("sound on again", 1, GameEngine.flags[1]);
        pick(64);
        waitMode(12);
        assertEquals("opens on the current value (on)", 30, item(GameEngine.cursor));
        shot("options-vibration");
        pick(31);
        waitMode(11);
        assertEquals("vibration off stored", 0, record()[3]);
        assertEquals("sound still on", 1, record()[1]);
        host.key(HeadlessHost.SOFT1);
        waitMode(10);
        pick(HELP);
        waitMode(13);
        host.key(HeadlessHost.SOFT1);
        waitMode(10);
        pick(RESUME);
        waitMode(17);
    }

    @Test
    public void c_hiddenCanvasAndPausedMidletComeBackToThePauseMenu() throws Exception {
        // Another screen over the canvas (hideNotify, then showNotify when it comes back).
        Displayable canvas = host.current();
        host.displayAccess().setCurrent(new Form("call"));
        waitMode(10);
        host.displayAccess().setCurrent(canvas);
        host.waitFrames(5);
        assertEquals(10, GameEngine.gameMode);
        pick(RESUME);
        waitMode(17);

        // pauseApp stops the frames; startApp resumes into the pause menu with the game as it was.
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        boolean[] closed = music();
        midlet.pauseApp();
        String before;
        try {
            assertTrue("no music while paused", closed[0]);
            HeadlessHost.sleep(300);
            long frames = host.frames();
            before = world();
            HeadlessHost.sleep(300);
            assertEquals("no frame while paused", frames, host.frames());
            assertEquals(17, GameEngine.gameMode);
        } finally {
            midlet.startApp();
        }
        waitMode(10);
        assertEquals(before, world());
        pick(RESUME);
        waitMode(17);
    }

    /** Whether the box has a pixel of another colour than the panel's (taken at 560,300). */
    static boolean ink(BufferedImage image, int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) if (image.getRGB(i, j) != image.getRGB(560, 300)) return true;
        return false;
    }

    @Test
    public void d_skipGoesFromLevel1ToLevel10() throws Exception {
        GameEngine.runCommand(114, 1, -1, -1, -1); // the objective's script: level 0 done, on to level 1
        waitMode(23); // level complete
        // A call over the level-complete screen: 1250 ms after the canvas is back the level music starts again.
        Displayable canvas = host.current();
        host.displayAccess().setCurrent(new Form("call"));
        HeadlessHost.sleep(200);
        host.displayAccess().setCurrent(canvas);
        assertTrue("waiting to restart the music", HeadlessHost.waitFor(() -> GameEngine.musicRestartDelay > 0, 1000));
        assertTrue("the music restarted", HeadlessHost.waitFor(() -> GameEngine.musicRestartDelay == -1, 3000));
        assertEquals(GameEngine.levelMusicIds[0], GameEngine.loopingSoundId);
        host.key(HeadlessHost.SELECT);
        loadAndFire(17);
        assertEquals(1, GameEngine.levelIndex);
        host.key(HeadlessHost.SOFT1);
        waitMode(10);
        assertArrayEquals(new int[] {RESUME, OPTIONS, HELP, SKIP, QUIT, EXIT}, items());
        pick(SKIP);
        yes(75);
        loadAndFire(17);
        assertEquals("nextScreenTable[1]", 10, GameEngine.levelIndex);
        assertFalse(GameEngine.fastForward);
    }

    @Test
    public void e_quitGoesToTheMainMenuWithTheSavedCoins() throws Exception {
        byte[] r = record();
        int saved = (r[24] & 255) << 24 | (r[25] & 255) << 16 | (r[26] & 255) << 8 | r[27] & 255;
        GameEngine.coins = saved + 30; // picked up since the last save
        host.key(HeadlessHost.SOFT1);
        waitMode(10);
        assertArrayEquals("no skip after level 10", new int[] {RESUME, OPTIONS, HELP, QUIT, EXIT}, items());
        pick(QUIT);
        assertTrue("dialog 73", HeadlessHost.waitFor(() -> GameEngine.promptOpen && GameEngine.promptTextId == 73, 3000));
        host.waitFrames(2);
        for (int i = 0; i < GameEngine.regionCount; i++) {
            if (GameEngine.regionIds[i] == 1) { // the row of text 7, no: a tap on its centre answers it
                int[] rect = GameEngine.regionRects[i];
                host.tap(rect[0] + rect[2] / 2, rect[1] + rect[3] / 2);
            }
        }
        assertTrue("answered", HeadlessHost.waitFor(() -> !GameEngine.promptOpen, 3000));
        host.waitFrames(5);
        assertEquals("no: still paused", 10, GameEngine.gameMode);
        pick(QUIT);
        yes(73);
        loadAndFire(6);
        assertEquals(saved, GameEngine.coins);
        assertNull(Unit.head);
    }

    @Test
    public void f_continueAfterQuittingStartsTheSavedLevelAtItsStart() throws Exception {
        byte[] r = record();
        pick(70); // continue
        waitMode(4);
        loadAndFire(17);
        Unit hero = GameEngine.hero;
        assertEquals("at the level's start", field(hero, "homeX"), hero.posX);
        assertEquals(field(hero, "homeY"), hero.posY);
        assertEquals("the saved coins", (r[24] & 255) << 24 | (r[25] & 255) << 16 | (r[26] & 255) << 8 | r[27] & 255, GameEngine.coins);
    }

    static int field(Unit u, String name) throws Exception {
        Field f = Unit.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(u);
    }

    @Test
    public void g_resumeInADialogKeepsItsChoiceOpen() throws Exception {
        GameEngine.runCommand(119, 1, 2, 1, -1); // a prompt with two options, the hero speaking
        GameEngine.runCommand(120, 2, 98, -1, -1);
        GameEngine.runCommand(120, 3, 99, -1, -1);
        GameEngine.runCommand(121, -1, -1, -1, -1);
        assertTrue("dialog", HeadlessHost.waitFor(() -> GameEngine.state == 5, 3000));
        host.key(HeadlessHost.DOWN);
        assertEquals(1, GameEngine.lineCursor);
        host.key(HeadlessHost.SOFT1);
        waitMode(10);
        pick(RESUME);
        waitMode(17);
        host.waitFrames(10);
        assertEquals("no choice applied", 5, GameEngine.state);
        assertEquals(1, GameEngine.lineCursor);
        host.key(HeadlessHost.SELECT);
        assertTrue("chosen by fire", HeadlessHost.waitFor(() -> GameEngine.state != 5, 3000));
    }
}
