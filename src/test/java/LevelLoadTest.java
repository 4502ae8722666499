/*
 * JUnit tests that boot one headless MIDlet once, walk it from the title to the main menu and then
 * drive level loads and unloads through the game's own key handling, checking engine statics after
 * each step. System.err is teed into ERR so each test can end by checking that nothing printed a
 * stack trace. The tests run in name order: the first starts a new game, checks level 0 against
 * its pack and quits to the menu; the second reaches play again and ends every level in turn with
 * command 114. loadAndFire watches the loading screen's progress, pack reads a level's resource,
 * and assertLevel compares the loaded map, collision grid, unit list and cinematic table with that
 * resource byte by byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Levels: the loading screen (sequence 1), the level it loads against its pack (map, collision
 * bytes, units, cinematic table), the unload to the menu (sequence 2) and to the next level
 * (sequence 3), all driven through the game's own states. One MIDlet for the class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelLoadTest {
    static final File SHOTS = new File("target/screens");
    /**
     * Receives a copy of every byte written to System.err after boot. It is locked on itself
     * because the frame thread may print while a test reads it.
     */
    static final ByteArrayOutputStream ERR = new ByteArrayOutputStream();
    static HeadlessHost host;
    /** The loading screen halfway through the last load. */
    static BufferedImage halfway;

    @BeforeClass
    public static void boot() {
        // The original stream is kept so output still reaches the console. Autoflush is set so
        // that each println is passed on at once.
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (ERR) { ERR.write(b); }
            }
        }, true));
        host = HeadlessHost.start();
        // Waits up to 30 s for gameMode 3, then answers the sound prompt and confirms, which must
        // reach gameMode 6 within 3 s.
        assertTrue("title", waitMode(3, 30000));
        host.waitFrames(3);
        host.key(HeadlessHost.SELECT); // sound prompt: No
        host.waitFrames(15);
        host.key(HeadlessHost.SELECT);
        assertTrue("main menu", waitMode(6, 3000));
        host.waitFrames(5);
    }

    static boolean waitMode(int m, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (GameEngine.gameMode != m && System.currentTimeMillis() < end) HeadlessHost.sleep(5);
        return GameEngine.gameMode == m;
    }

    /**
     * In the loading screen: waits for the end of the sequences first, then last (bits of the
     * sequences seen), checks that it waits for fire, fires, waits for state next; returns the
     * loading screen.
     */
    static BufferedImage loadAndFire(int first, int last, int next) {
        // Each pass records the current sequence as a bit while steps are counting. For example,
        // sequence 3 followed by sequence 1 leaves seen == 8 | 2 == 10.
        long end = System.currentTimeMillis() + 15000;
        int seen = 0;
        while (System.currentTimeMillis() < end) {
            if (GameEngine.gameMode == 4 && !GameEngine.loadDone && GameEngine.buttonCount > 0) {
                seen |= 1 << GameEngine.loadSequence;
                // Filled once per class, from the first load that reaches 20 steps, because later
                // loads find halfway already set.
                if (halfway == null && GameEngine.buttonCount >= 20) halfway = host.image();
            } else if (seen != 0 && GameEngine.loadDone) {
                break;
            }
            HeadlessHost.sleep(1);
        }
        // The tests press SELECT (rather than tapping it) just before a load, so it is released
        // only here, after the load has finished.
        host.release(HeadlessHost.SELECT);
        assertEquals("sequences", 1 << first | 1 << last, seen);
        assertEquals("sequence", last, GameEngine.loadSequence);
        // Equal counts mean every loading step ran before loadDone became true.
        assertEquals("all steps", GameEngine.loadStepCount, GameEngine.buttonCount);
        host.waitFrames(5);
        assertEquals("waits for fire", 4, GameEngine.gameMode);
        BufferedImage shot = host.image();
        host.key(HeadlessHost.SELECT);
        assertTrue("state " + next, waitMode(next, 3000));
        return shot;
    }

    /** In gameMode 17: waits until the opening has faded the view in. */
    static void waitShown() {
        long end = System.currentTimeMillis() + 5000;
        while (GameEngine.transition != -1 && System.currentTimeMillis() < end) HeadlessHost.sleep(5);
        assertEquals("faded in", -1, GameEngine.transition);
        host.waitFrames(3);
    }

    static byte[][] pack(int level) throws Exception {
        // The resource name is 13 + level, so level 0 reads "/13". The layout is an unsigned short
        // n, then n + 1 int offsets; entry i spans off[i + 1] - off[i] bytes and is read right
        // after the previous entry.
        DataInputStream in = new DataInputStream(LevelLoadTest.class.getResourceAsStream("/" + (13 + level)));
        int n = in.readUnsignedShort();
        int[] off = new int[n + 1];
        for (int i = 0; i <= n; i++) off[i] = in.readInt();
        byte[][] e = new byte[n][];
        for (int i = 0; i < n; i++) in.readFully(e[i] = new byte[off[i + 1] - off[i]]);
        return e;
    }

    /**
     * Reads two bytes as an unsigned little-endian value: 0x34, 0x12 gives 0x1234.
     */
    static int u16le(byte[] b, int at) { return (b[at] & 255) | (b[at + 1] & 255) << 8; }

    /** The loaded level is the one of pack 13 + level: map, collision bytes, units, cinematics. */
    static void assertLevel(int level) throws Exception {
        byte[][] e = pack(level);
        assertEquals(level, GameEngine.levelIndex);
        // Entry 0 begins with the width and height as big-endian shorts. Entries 1 and 2 hold one
        // tile byte and one flags byte per cell, row by row.
        int w = (e[0][0] & 255) << 8 | e[0][1] & 255, h = (e[0][2] & 255) << 8 | e[0][3] & 255;
        assertEquals(w, Sprite.getMapWidth(1));
        assertEquals(h, Sprite.getMapHeight(1));
        assertSame(GameEngine.mapBytes, Unit.grid);
        assertEquals(w, Unit.gridWidth);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int t = e[1][x + w * y] & 255;
                assertEquals(t, Sprite.getTile(1, x, y));
                assertEquals(e[2][x + w * y] & 255, Sprite.getTileFlags(1, x, y));
                // Tile 255 has collision type 0. Any other tile t takes a nibble of entry 3 at
                // index t >> 1: the high nibble for even t, the low nibble for odd t. For example,
                // t = 5 uses the low nibble of byte 2.
                int type = t == 255 ? 0 : e[3][t >> 1] >> ((t & 1) == 0 ? 4 : 0) & 15;
                assertEquals("collision " + x + "," + y, type, GameEngine.mapBytes[x + w * y]);
            }
        }
        // The list starts with the camera (kind 3) and a kind -2 unit. After those comes one unit
        // for each record of entry 4, in file order.
        Unit u = Unit.head;
        assertSame("camera", GameEngine.camera, u);
        assertEquals(3, u.kind);
        assertEquals(-2, (u = u.next).kind);
        // A record holds kind, team, x, y and a stat count c, then c stats, all as u16le values.
        // Its length is therefore 2 * (5 + c) bytes; for example, c = 3 gives 16 bytes.
        for (int at = 0; at < e[4].length; at += 2 * (5 + u16le(e[4], at + 8))) {
            u = u.next;
            // Cast to short so that negative kinds and teams stored in the file compare equal.
            assertEquals((short) u16le(e[4], at), u.kind);
            assertEquals((short) u16le(e[4], at + 2), u.team);
            assertEquals(GameScreen.toFixed(u16le(e[4], at + 4)), u.posX);
            assertEquals(GameScreen.toFixed(u16le(e[4], at + 6)), u.posY);
            for (int i = 0; i < u16le(e[4], at + 8); i++) assertEquals(u16le(e[4], at + 10 + 2 * i), u.stats[i]);
            assertNotNull("drawn", u.sprite);
            assertSame(u, Unit.findById(u.team));
            if (u.kind == 0) assertSame("hero", GameEngine.hero, u);
        }
        assertNull("no other unit", u.next);
        assertEquals(e[5][0] & 255, GameEngine.cinematicCount);
        // The offset after the last track must equal the table's length, which shows the parser
        // consumed the whole entry.
        assertEquals("table parsed to its end", e[5].length, GameEngine.trackOffsets[GameEngine.trackTotal]);
    }

    /** Nothing printed a stack trace (the frame thread prints what a frame throws). */
    static void assertNoException() {
        String err;
        synchronized (ERR) { err = ERR.toString(); }
        // Stack trace frame lines printed by Throwable.printStackTrace begin with a tab followed
        // by "at ".
        assertTrue(err, err.indexOf("\tat ") < 0);
    }

    @Test
    public void loadsTheFirstLevelOfANewGameAndQuitsToTheMenu() throws Exception {
        // Goes through difficulty (14) and character (15). SELECT is then held so that loadAndFire
        // releases it.
        host.key(HeadlessHost.SELECT); // new game
        assertTrue("difficulty", waitMode(14, 3000));
        host.key(HeadlessHost.SELECT);
        assertTrue("character", waitMode(15, 3000));
        host.press(HeadlessHost.SELECT);
        BufferedImage loading = loadAndFire(1, 1, 17);
        SHOTS.mkdirs();
        javax.imageio.ImageIO.write(loading, "png", new File(SHOTS, "level-loading.png"));
        javax.imageio.ImageIO.write(halfway, "png", new File(SHOTS, "level-loading-half.png"));
        waitShown();
        host.screenshot(new File(SHOTS, "level-game.png"));
        assertLevel(0);
        BufferedImage game = host.image();
        Unit hero = GameEngine.hero;
        // The hero counts as drawn when the pixel 10 px above his screen point differs from the
        // one 40 px further left.
        assertTrue("hero drawn", game.getRGB(hero.screenX, hero.screenY - 10) != game.getRGB(hero.screenX - 40, hero.screenY - 10));
        assertTrue("wall drawn, empty floor black", game.getRGB(200, 4) != 0xff000000 && game.getRGB(24, 40) == 0xff000000);

        host.key(HeadlessHost.SOFT1); // pause
        assertTrue("pause", waitMode(10, 3000));
        // Moves down at most six times looking for item 40, then expects prompt 73, whose second
        // row (cursorIndex 1) confirms.
        for (int i = 0; i < 6 && GameEngine.itemIds[GameEngine.cursor] != 40; i++) host.key(HeadlessHost.DOWN);
        host.key(HeadlessHost.SELECT);
        host.waitFrames(15);
        assertEquals("quit prompt", 73, GameEngine.promptTextId);
        if (GameEngine.cursorIndex != 1) host.key(HeadlessHost.DOWN);
        host.press(HeadlessHost.SELECT);
        loadAndFire(2, 2, 6);
        assertNull(Unit.head);
        assertNull(GameEngine.tileSheet);
        assertEquals(0, Sprite.getMapWidth(1));
        // After the unload, only object sheet 2 is still loaded among the first 30 slots.
        for (int i = 0; i < 30; i++) assertTrue("sheet " + i, (Unit.objectSprites[i] != null) == (i == 2) && Unit.characterSprites[i] == null);
        assertNoException();
    }

    @Test
    public void nextLevelSequenceLoadsEveryLevel() throws Exception {
        assertTrue("main menu", waitMode(6, 3000));
        // continue (the game of the first test), or new game, difficulty, character
        for (int m = 6; m == 6 || m == 14 || m == 15; m = GameEngine.gameMode) {
            host.press(HeadlessHost.SELECT);
            for (int i = 0; i < 100 && GameEngine.gameMode == m; i++) HeadlessHost.sleep(10);
            if (GameEngine.gameMode != 4) host.release(HeadlessHost.SELECT);
        }
        loadAndFire(1, 1, 17);
        for (int level = 0; level < 14; level++) {
            waitShown();
            // Levels that end on the level-complete screen (23) need fire first. Every such load
            // is expected to show sequence 3 and then sequence 1.
            GameEngine.runCommand(114, level, -1, -1, -1); // the objective's script: end the level, go on to this one
            for (long end = System.currentTimeMillis() + 2000; GameEngine.gameMode == 17 && System.currentTimeMillis() < end; ) HeadlessHost.sleep(1);
            if (GameEngine.gameMode == 23) host.press(HeadlessHost.SELECT); // level complete (after levels below 10)
            loadAndFire(3, 1, 17);
            waitShown();
            assertLevel(level);
            if (level == 9) host.screenshot(new File(SHOTS, "level-10.png"));
        }
        GameEngine.runCommand(114, 50, -1, -1, -1); // after the last level: to the menu
        loadAndFire(2, 2, 6);
        assertNull(Unit.head);
        assertNoException();
    }
}
