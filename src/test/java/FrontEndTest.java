/*
 * Plays the game's front end the way a player would: each test presses keys through the shared
 * HeadlessHost and checks gameMode, the menu's item ids, dialogs and bytes of the save record.
 * Each helper sends a key and then polls GameEngine's static fields with HeadlessHost.waitFor
 * until the new state holds, so one step is settled before the next key goes in. State carries
 * from test to test. Vibration turned off in d is still expected off after the reset in f, and the
 * record left by g is edited in h before forked JVMs reopen it through main.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The front end as a player drives it: from the title every main-menu entry, what it sets
 * in the save record, and the record after a restart (a new JVM on the same record store, see
 * HeadlessHost.fork). The tests run in name order on one MIDlet; each starts and ends on the main
 * menu, except the new game, which leaves it loading level 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * Screenshots land here, each prefixed "frontend-" by shot().
     */
    static final File SHOTS = new File("target/screens");
    /**
     * Record store directory of the in-process MIDlet; menu() empties it before the first start so
     * that a_ sees a fresh record.
     */
    static final File HOME = new File("target/frontend-home");
    /** Menu items (text ids). */
    static final int CONTINUE = 70, NEW_GAME = 42, LEVELS = 41, OPTIONS = 48, HELP = 49,
            CREDITS = 51, QUIT = 54, MORE = 44, SOUND = 25, VIBRATION = 64, DIFFICULTY = 56, RESET = 63;
    /**
     * Only the sign bit: items() keeps it, so a disabled row compares as, e.g., LEVELS | DISABLED,
     * while item() masks it away.
     */
    static final int DISABLED = Integer.MIN_VALUE;
    /** Keypad keys of the hint sequence (checkUnlockCode): unlocks the next level. */
    static final int[] HINT_KEYS = {50, 51, 50, 56, 52, 56};

    /**
     * Shared by every test here and by CodesTest; null until the first menu() or
     * CodesTest.start().
     */
    static HeadlessHost host;

    // ---- driving ------------------------------------------------------------------------------------


    static void waitMode(final int m) {
        // The state must also have finished its init, so fields set on entry are valid; the two
        // extra frames let the screen show the new state.
        assertTrue("gameMode " + m + ", is " + GameEngine.gameMode, HeadlessHost.waitFor(() -> GameEngine.gameMode == m && !GameEngine.stateNeedsInit, 5000));
        host.waitFrames(2);
    }

    static void key(int k) {
        host.key(k);
    }

    /**
     * From the title to the main menu. After loading (a start) the title asks for sound (text 24):
     * answered with the default, no.
     */
    static void titleToMenu(boolean soundPrompt) {
        // Long timeout: a start reaches the title only after the boot load.
        assertTrue("title", HeadlessHost.waitFor(() -> GameEngine.gameMode == 3, 40000));
        host.waitFrames(3);
        // Callers pass false when the title is reached without a start, as after the progress
        // reset in f.
        assertEquals("sound prompt", soundPrompt, GameEngine.promptOpen);
        if (soundPrompt) {
            assertEquals(24, GameEngine.promptTextId);
            // Answers "no", which leaves the sound switch flags[1] at 0.
            answer(0);
            assertEquals("sound off", 0, GameEngine.flags[1]);
        }
        // Fire on the title opens the main menu (mode 6).
        key(HeadlessHost.SELECT);
        waitMode(6);
    }

    /**
     * 0xFFFFFFF keeps the low 28 bits, dropping the DISABLED bit: LEVELS | DISABLED gives 41.
     */
    static int item(int row) { return GameEngine.itemIds[row] & 0xFFFFFFF; }

    /** The current list: item ids, disabled ones or'ed with DISABLED. */
    static int[] items() {
        // Raw ids, so disabled rows keep their DISABLED bit for assertArrayEquals.
        int[] r = new int[GameEngine.itemCount];
        for (int i = 0; i < r.length; i++) r[i] = GameEngine.itemIds[i];
        return r;
    }

    /** Moves the cursor down to the item and confirms it with the right soft key (list blink). */
    static void pick(int id) {
        // At most ten DOWN presses, which covers the eight-row main menu with wrapping; a disabled
        // id is never reached because the cursor skips such rows, and the assert then fails.
        for (int i = 0; i < 10 && item(GameEngine.cursor) != id; i++) key(HeadlessHost.DOWN);
        assertEquals("cursor on item", id, item(GameEngine.cursor));
        // In the main menu this confirm only queues the action and blinks the row (see a_), so
        // callers wait for the resulting mode or dialog.
        key(HeadlessHost.SOFT2);
    }

    /** Moves the cursor of the open yes/no dialog to yes (1) or no (0) and confirms it. */
    static void answer(int yes) {
        // Saved so the wait can also end when a follow-up dialog replaces this one, as the reset's
        // 67 follows 66.
        final int text = GameEngine.promptTextId;
        // One DOWN switches between the two choices, which assumes a two-row dialog.
        if (GameEngine.cursorIndex != yes) key(HeadlessHost.DOWN);
        assertEquals(yes, GameEngine.cursorIndex);
        key(HeadlessHost.SOFT2);
        assertTrue("dialog closed", HeadlessHost.waitFor(() -> !GameEngine.promptOpen || GameEngine.promptTextId != text, 3000));
        host.waitFrames(2);
    }

    static void waitDialog(final int text) {
        // Text -1 matches prompts whose text is built at run time rather than given by an id, such
        // as the difficulty info in f.
        assertTrue("dialog " + text, HeadlessHost.waitFor(() -> GameEngine.promptOpen && GameEngine.promptTextId == text, 3000));
        host.waitFrames(2);
    }

    /** Waits for the loading screen and its first frame, which starts the sequence and clears loadDone. */
    static void waitLoading() {
        // The same test as waitMode(4), but with a 3 s limit.
        assertTrue("loading screen", HeadlessHost.waitFor(() -> GameEngine.gameMode == 4 && !GameEngine.stateNeedsInit, 3000));
        host.waitFrames(2);
    }

    /** A left or right on the character select, then the slide to its end. */
    static void slide(int k) {
        key(k);
        // slideDirection 0 means no panel is moving.
        assertTrue("slide ends", HeadlessHost.waitFor(() -> GameEngine.slideDirection == 0, 3000));
    }

    static void shot(String name) throws Exception {
        host.waitFrames(3);
        host.screenshot(new File(SHOTS, "frontend-" + name + ".png"));
    }

    /** The save record: the one record store of the MIDlet. */
    static String storeName() {
        // Fails as soon as a second store appears, so record() always reads the single save
        // record.
        String[] names = RecordStore.listRecordStores();
        assertEquals("one record store", 1, names.length);
        return names[0];
    }

    static byte[] record() {
        return GameScreen.readRecord(storeName());
    }

    static HeadlessHost menu() {
        // Lazy start: whichever test runs first creates the MIDlet on an emptied HOME.
        if (host == null) {
            deleteTree(HOME);
            host = HeadlessHost.start(HOME);
            titleToMenu(true);
        }
        return host;
    }

    static void deleteTree(File f) {
        // listFiles gives null for a plain or missing file; children are deleted first so that
        // each directory is empty before its own delete.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    // ---- main menu ----------------------------------------------------------------------------------

    @Test
    public void a_mainMenuListCursorBlinkAndDialogs() throws Exception {
        menu();
        shot("menu");
        // Fresh record: no continue (difficulty 0), level list shown but disabled (level 0 not done).
        assertArrayEquals(new int[] {NEW_GAME, LEVELS | DISABLED, MORE, OPTIONS, HELP, CREDITS, QUIT}, items());
        assertEquals(0, GameEngine.cursor);
        key(HeadlessHost.DOWN);
        // DOWN from NEW_GAME passes the disabled LEVELS row and lands on MORE.
        assertEquals("the disabled row is skipped", MORE, item(GameEngine.cursor));
        key(HeadlessHost.UP);
        key(HeadlessHost.UP);
        // Two UPs: MORE to NEW_GAME, then wrapping from the top to QUIT.
        assertEquals("up from the top wraps", QUIT, item(GameEngine.cursor));
        key(HeadlessHost.DOWN);
        assertEquals("down from the end wraps", NEW_GAME, item(GameEngine.cursor));

        // Quit: the first confirm only starts the blink, the dialog (text 35) opens after it; "no" stays.
        pick(QUIT);
        assertTrue("the first confirm blinks the row", GameEngine.actionQueued && !GameEngine.promptOpen);
        waitDialog(35);
        assertEquals("no is preselected", 0, GameEngine.cursorIndex);
        // Background colour sampled at (100, 150) to compare with the "no" row at (100, 221) while
        // the key is held.
        int background = host.image().getRGB(100, 150);
        // Held without release, so the blink shows over several frames; the release then acts on
        // "no".
        host.press(HeadlessHost.SOFT2);
        host.waitFrames(3);
        assertTrue("the confirm blink stays on the row of no", host.image().getRGB(100, 221) != background);
        host.release(HeadlessHost.SOFT2);
        assertTrue("dialog closed", HeadlessHost.waitFor(() -> !GameEngine.promptOpen, 3000));
        host.waitFrames(10);
        assertEquals(6, GameEngine.gameMode);
        // After "no" the MIDlet is still the current displayable; restartedQuit checks the
        // opposite after "yes".
        assertTrue("MIDlet still shown", host.current() instanceof GameEngine);
    }

    @Test
    public void bb_moreGamesScreenClosesByBackOrTap() throws Exception {
        menu();
        pick(MORE);
        waitMode(24);
        shot("moregames");
        key(HeadlessHost.SOFT1);
        waitMode(6);
        assertEquals("cursor kept", MORE, item(GameEngine.cursor));
        pick(MORE);
        waitMode(24);
        // A tap at the centre of the 640 by 360 screen closes the screen just as the back key
        // does.
        host.tap(320, 180);
        waitMode(6);
    }

    // ---- help ---------------------------------------------------------------------------------------

    @Test
    public void b_helpPagesWrapAndBackKeepsTheMenuCursor() throws Exception {
        menu();
        pick(HELP);
        waitMode(13);
        // Eight help pages; the cursor is the page index, 0 to 7.
        assertEquals(8, GameEngine.itemCount);
        assertEquals(0, GameEngine.cursor);
        key(HeadlessHost.LEFT);
        assertEquals("left from page 1 wraps to 8", 7, GameEngine.cursor);
        key(HeadlessHost.RIGHT);
        // From 7, RIGHT wraps to 0 and keypad 6 then acts as a second RIGHT, giving 1.
        key(54); // keypad 6
        assertEquals(1, GameEngine.cursor);
        key(HeadlessHost.RIGHT);
        key(HeadlessHost.RIGHT);
        key(HeadlessHost.RIGHT);
        // Three more RIGHT presses: 1 to 4.
        assertEquals(4, GameEngine.cursor);
        shot("help");
        key(HeadlessHost.SOFT1);
        waitMode(6);
        assertEquals("cursor kept on help", HELP, item(GameEngine.cursor));
    }

    // ---- credits ------------------------------------------------------------------------------------

    @Test
    public void c_creditsScrollUpFasterDownBackAndBack() throws Exception {
        menu();
        pick(CREDITS);
        waitMode(18);
        // No "%s" left means the placeholders were filled in.
        assertTrue("credits text formatted", GameEngine.creditsText.indexOf("%s") < 0 && GameEngine.creditsText.length() > 0);
        // Each name starts with a palette code (a backslash and a digit): not drawn, no width.
        String[] lines = GameEngine.creditsText.split("\n");
        int names = 0;
        for (int i = 0; i < lines.length; i++) {
            // The Java literal "\\0" is a backslash followed by 0, the palette code that begins
            // each name line.
            if (lines[i].startsWith("\\0")) {
                names++;
                // The test takes line i's stored width from slot 2 * i + 2; it must equal the
                // width of the text after the two-character code, so the code adds no width.
                assertEquals(lines[i], GameEngine.sprites[3].measureText(lines[i].substring(2)), GameEngine.measuredWidths[2 * i + 2]);
            }
        }
        assertEquals("one name a line", 6, names);
        // On this screen buttonCount is read as the scroll position; a smaller value means the
        // text moved up.
        int start = GameEngine.buttonCount;
        host.waitFrames(20);
        // Distance scrolled in 20 frames with no key held.
        int plain = start - GameEngine.buttonCount;
        assertTrue("scrolls up by itself: " + plain, plain > 0);
        int before = GameEngine.buttonCount;
        host.press(HeadlessHost.UP);
        host.waitFrames(20);
        host.release(HeadlessHost.UP);
        int fast = before - GameEngine.buttonCount;
        // Holding UP over the same 20 frames must scroll more than twice as far.
        assertTrue("up speeds it: " + fast + " vs " + plain, fast > 2 * plain);
        shot("credits");
        before = GameEngine.buttonCount;
        host.press(HeadlessHost.DOWN);
        host.waitFrames(10);
        host.release(HeadlessHost.DOWN);
        // DOWN held for 10 frames raises the position, i.e. scrolls back.
        assertTrue("down reverses", GameEngine.buttonCount > before);
        key(HeadlessHost.SOFT1);
        waitMode(6);
    }

    // ---- options: sound and vibration ---------------------------------------------------------------

    @Test
    public void d_optionsVibrationStoredAndSoundSwitch() throws Exception {
        menu();
        pick(OPTIONS);
        waitMode(8);
        shot("options");
        assertArrayEquals("difficulty disabled before any game", new int[] {SOUND, VIBRATION, DIFFICULTY | DISABLED, RESET},
                items());
        // Record byte 3 holds vibration; a fresh record has it on.
        assertEquals("vibration on by default", 1, record()[3]);

        final List<Integer> vibrations = new ArrayList<Integer>();
        final Device device = DeviceFactory.getDevice();
        // A proxy records the millisecond argument of each vibrate call and forwards every call to
        // the real device; finally restores the device even when an assert fails.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                (proxy, m, a) -> {
                    if (m.getName().equals("vibrate")) vibrations.add((Integer) a[0]);
                    return m.invoke(device, a);
                }));
        try {
            pick(VIBRATION);
            waitMode(9);
            // Ids 30 and 31 are the on and off rows of the switch screen (mode 9).
            assertEquals("on/off opens on the current value (on)", 30, item(GameEngine.cursor));
            pick(31);
            waitMode(8);
            assertEquals("vibration off stored", 0, record()[3]);
            // Turning vibration off makes no vibrate call.
            assertTrue(vibrations.isEmpty());
            pick(VIBRATION);
            waitMode(9);
            assertEquals(31, item(GameEngine.cursor));
            // UP moves from 31 to 30, then SOFT2 confirms directly, without pick().
            key(HeadlessHost.UP);
            key(HeadlessHost.SOFT2);
            waitMode(8);
            assertEquals("vibration on stored", 1, record()[3]);
            // Exactly one vibrate call, of 300 ms.
            assertEquals("vibrates 300 ms when turned on", "[300]", vibrations.toString());
            pick(VIBRATION);
            waitMode(9);
            pick(31);
            waitMode(8);
            // Left off on purpose: f expects byte 3 to be 0 after its reset.
            assertEquals("left off", 0, record()[3]);
        } finally {
            DeviceFactory.setDevice(device);
        }

        // Sound (no audio device on this host: the music players cannot be watched, only the switch).
        pick(SOUND);
        waitMode(9);
        // Off, because titleToMenu answered the prompt with "no".
        assertEquals("sound off after the default answer", 31, item(GameEngine.cursor));
        key(HeadlessHost.UP);
        key(HeadlessHost.SOFT2);
        waitMode(8);
        assertEquals(1, GameEngine.flags[1]);
        pick(SOUND);
        waitMode(9);
        assertEquals(30, item(GameEngine.cursor));
        pick(31);
        waitMode(8);
        assertEquals(0, GameEngine.flags[1]);
        key(HeadlessHost.SOFT1);
        waitMode(6);
    }

    // ---- level list ---------------------------------------------------------------------------------

    @Test
    public void e_levelListOnlyDoneLevelsLeftRightBack() throws Exception {
        menu();
        // The hint sequence on the keypad marks level 0 done, as finishing it would, and saves.
        for (int k : HINT_KEYS) key(k);
        // The hint sequence opens an info prompt (-1), dismissed with SOFT2.
        waitDialog(-1);
        key(HeadlessHost.SOFT2);
        host.waitFrames(5);
        byte[] rec = record();
        assertEquals("level 0 done", 1, rec[56]);
        // Byte 8 (difficulty) non-zero is what brings CONTINUE into the menu.
        assertEquals("a game exists (difficulty)", 1, rec[8]);
        assertArrayEquals("continue and the level list now offered",
                new int[] {CONTINUE, NEW_GAME, LEVELS, MORE, OPTIONS, HELP, CREDITS, QUIT}, items());
        // New game over a saved game asks first (text 38); yes leads to the difficulty, back keeps it.
        pick(NEW_GAME);
        waitDialog(38);
        // "Yes" opens the difficulty screen with subState 0; backing out returns without a new
        // game, so difficulty stays 1.
        answer(1);
        waitMode(14);
        assertEquals(0, GameEngine.subState);
        key(HeadlessHost.SOFT1);
        waitMode(6);
        assertEquals(1, GameEngine.difficulty);

        pick(LEVELS);
        waitMode(7);
        // Rows run up to the first one whose prerequisite is unmet: 4 here.
        assertEquals("rows up to the first with an unmet prerequisite", 4, GameEngine.itemCount);
        assertEquals(0, GameEngine.selectedLevel);
        shot("levellist");
        key(HeadlessHost.RIGHT);
        assertEquals(1, GameEngine.selectedLevel);
        key(HeadlessHost.SOFT2);
        host.waitFrames(5);
        // Confirming level 1, not done, keeps the list open.
        assertEquals("a level not done cannot be chosen", 7, GameEngine.gameMode);
        for (int i = 0; i < 4; i++) key(HeadlessHost.RIGHT);
        assertEquals("right stops at the last row", 3, GameEngine.selectedLevel);
        // Keypad 4 acts as LEFT.
        for (int i = 0; i < 4; i++) key(52); // keypad 4
        assertEquals("left stops at the first row", 0, GameEngine.selectedLevel);
        key(HeadlessHost.SOFT2);
        waitMode(15);
        assertEquals(0, GameEngine.levelIndex);
        // Choosing a done level sets fastForward; restartedContinue checks that it is false on
        // continue.
        assertTrue("a replay", GameEngine.fastForward);
        // Back twice: character select, then level list, then the main menu.
        key(HeadlessHost.SOFT1);
        waitMode(7);
        key(HeadlessHost.SOFT1);
        waitMode(6);
        assertEquals("cursor kept", LEVELS, item(GameEngine.cursor));
    }

    // ---- options: difficulty, reset progress --------------------------------------------------------

    @Test
    public void f_optionsDifficultyAndResetProgress() throws Exception {
        menu();
        pick(OPTIONS);
        waitMode(8);
        pick(DIFFICULTY);
        waitMode(14);
        // subState tells where the screen was opened from: 2 from the options, 1 from a new game
        // (g), 0 after the overwrite question (e).
        assertEquals("from the options", 2, GameEngine.subState);
        // The row id is 56 plus the difficulty: difficulty 1 from e opens on 57, 58 gives 2 in g,
        // 59 stores 3 here.
        assertEquals("opens on the current difficulty", 57, item(GameEngine.cursor));
        pick(59);
        waitDialog(-1);
        assertEquals("info text 62 names the difficulty", GameEngine.formatPattern(GameEngine.getText(62),
                new String[] {GameEngine.getText(59)}), GameEngine.promptText);
        assertEquals(3, record()[8]);
        key(HeadlessHost.SOFT2);
        waitMode(8);

        pick(RESET);
        // Confirm 66 with yes, then info 67; its SOFT2 returns to the title (mode 3).
        waitDialog(66);
        answer(1);
        waitDialog(67);
        key(HeadlessHost.SOFT2);
        waitMode(3);
        byte[] rec = record();
        assertEquals("progress cleared", 0, rec[56]);
        assertEquals("difficulty cleared", 0, rec[8]);
        // Byte 3 is still 0 from d's last switch: the reset clears progress and difficulty but not
        // settings.
        assertEquals("settings kept (vibration off)", 0, rec[3]);
        // No sound prompt: this title was not reached through a start.
        titleToMenu(false);
        assertArrayEquals(new int[] {NEW_GAME, LEVELS | DISABLED, MORE, OPTIONS, HELP, CREDITS, QUIT}, items());
    }

    // ---- new game -----------------------------------------------------------------------------------

    @Test
    public void g_newGameDifficultyCharacterToLevel0() throws Exception {
        menu();
        pick(NEW_GAME);
        waitMode(14);
        assertEquals("title: new game", 1, GameEngine.subState);
        key(HeadlessHost.SOFT1);
        waitMode(6);
        // Backing out of the difficulty keeps it at 0, as the reset in f left it.
        assertEquals(0, GameEngine.difficulty);
        pick(NEW_GAME);
        waitMode(14);
        pick(58);
        waitMode(15);
        assertEquals(2, GameEngine.difficulty);
        // Three characters while record byte 6 is unset (h sets it).
        assertEquals("three characters while the fourth is locked", 3, GameEngine.itemCount);
        shot("charselect");
        key(HeadlessHost.RIGHT);
        // eventCount is non-zero while the panels move.
        assertTrue("panels slide", HeadlessHost.waitFor(() -> GameEngine.eventCount != 0, 1000));
        assertTrue("slide ends", HeadlessHost.waitFor(() -> GameEngine.slideDirection == 0, 3000));
        assertEquals(1, GameEngine.cursor);
        slide(HeadlessHost.LEFT);
        slide(HeadlessHost.LEFT);
        // 1, then 0, then wrapping to the last, 2.
        assertEquals("left from the first wraps", 2, GameEngine.cursor);
        // Idle for 3 s: one of the (animation, loops) pairs of idleAnimations plays, then the idle pose.
        final int[] anim = {5};
        // A one-element array so the lambda can report the animState it saw; 5 is the pose held
        // before the idle animation starts.
        assertTrue("idle animation", HeadlessHost.waitFor(() -> (anim[0] = GameEngine.cursorSprite.animState) != 5, 5000));
        assertTrue("an idle pair: " + anim[0], anim[0] == 15 || anim[0] == 20 || anim[0] == 159 || anim[0] == 31 || anim[0] == 65);
        key(HeadlessHost.SOFT1);
        waitMode(14);
        key(HeadlessHost.SOFT2);
        waitMode(15);
        // Back to the difficulty and forward again; the asserts below show character 2 is the one
        // confirmed.
        slide(HeadlessHost.LEFT);
        key(HeadlessHost.SOFT2);
        waitLoading();
        assertEquals("level sequence", 1, GameEngine.loadSequence);
        assertEquals("loading-screen mode", 1, GameEngine.loadingScreenStyle);
        assertEquals(0, GameEngine.levelIndex);
        byte[] rec = record();
        assertEquals("difficulty saved", 2, rec[8]);
        assertEquals("character saved", 2, rec[55]);
        assertTrue("loaded", HeadlessHost.waitFor(() -> GameEngine.loadDone, 15000));
        host.waitFrames(3);
        key(HeadlessHost.SELECT);
        waitMode(17);
        // The test reads the chosen character from hero.cooldown.
        assertEquals("the hero is the chosen character", 2, GameEngine.hero.cooldown);
        // SOFT1 is sent only after blinkTimer has run out; the result expected is the pause menu
        // (mode 10).
        assertTrue(HeadlessHost.waitFor(() -> GameEngine.blinkTimer <= 0, 2000));
        key(HeadlessHost.SOFT1);
        waitMode(10);
        assertEquals("so is the pause portrait", 2, Unit.characterSprites[0].frameSlot);
    }

    // ---- restart: the record is read back (continue, in the restarted MIDlet) -----------------------

    @Test
    public void h_restartKeepsRecordAndContinueLoadsNewestLevel() throws Exception {
        menu();
        // The in-process MIDlet is shut down and given 300 ms before the record is edited and
        // reopened elsewhere.
        GameScreen.shutdown();
        HeadlessHost.sleep(300);
        // The fourth character is no player's to unlock in this build (nothing sets byte 6): set it
        // in the record so the restarted select shows four.
        byte[] rec = record();
        // Byte 6 set to 1 unlocks the fourth character for the forked starts.
        rec[6] = 1;
        GameScreen.writeRecord(storeName(), rec);
        // fork's result is the exit code from main: 0 only when every step of that branch passed
        // within 120 s.
        assertEquals("restarted MIDlet: continue", 0, HeadlessHost.fork(HOME, FrontEndTest.class, 120000, "continue"));
        assertEquals("restarted MIDlet: quit", 0, HeadlessHost.fork(HOME, FrontEndTest.class, 120000, "quit"));
    }

    /** The restarted MIDlet (a new JVM on the same record store): args[0] continue or quit. */
    public static void main(String[] args) {
        // Stays 1 unless every step passes; AssertionError is a Throwable too, so a failed assert
        // is printed and reported through the exit code.
        int status = 1;
        try {
            // The forked JVM finds the shared record store under user.home.
            host = HeadlessHost.start(new File(System.getProperty("user.home")));
            if (args[0].equals("continue")) restartedContinue();
            else restartedQuit();
            status = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(status);
    }

    static void restartedContinue() throws Exception {
        // Difficulty, vibration and progress come from the record (the sound prompt: BootTest).
        titleToMenu(true);
        // flags[3] holds vibration, read back as 0 from record byte 3.
        assertEquals("vibration still off", 0, GameEngine.flags[3]);
        // CONTINUE comes from the difficulty that g saved; LEVELS is disabled because f cleared
        // level 0.
        assertArrayEquals("continue offered from the saved difficulty",
                new int[] {CONTINUE, NEW_GAME, LEVELS | DISABLED, MORE, OPTIONS, HELP, CREDITS, QUIT}, items());
        // The hint sequence marks level 0 done again and saves it, so restartedQuit, the next
        // fork, finds it.
        for (int k : HINT_KEYS) key(k);
        waitDialog(-1);
        key(HeadlessHost.SOFT2);
        host.waitFrames(5);
        pick(LEVELS);
        waitMode(7);
        key(HeadlessHost.SOFT2);
        waitMode(15);
        // Four characters now that record byte 6 is set.
        assertEquals("the fourth character unlocked in the record", 4, GameEngine.itemCount);
        key(HeadlessHost.SOFT1);
        waitMode(7);
        key(HeadlessHost.SOFT1);
        waitMode(6);
        pick(CONTINUE);
        waitLoading();
        assertEquals(1, GameEngine.loadingScreenStyle);
        // Continue loads level 10 from the record, not as a replay.
        assertEquals("the level after level 0 (recipes: flag 56 leads to 10)", 10, GameEngine.levelIndex);
        assertFalse(GameEngine.fastForward);
        assertTrue("loaded", HeadlessHost.waitFor(() -> GameEngine.loadDone, 15000));
        host.waitFrames(3);
        key(HeadlessHost.SELECT);
        waitMode(17);
        assertEquals("the saved character plays", 2, GameEngine.hero.cooldown);
    }

    static void restartedQuit() throws Exception {
        titleToMenu(true);
        // Byte 56 was saved by the hint sequence in the previous forked JVM.
        assertEquals("level 0 done kept", 1, record()[56]);
        assertArrayEquals(new int[] {CONTINUE, NEW_GAME, LEVELS, MORE, OPTIONS, HELP, CREDITS, QUIT}, items());
        pick(QUIT);
        waitDialog(35);
        answer(1);
        // After "yes" the current displayable is no longer the GameEngine.
        assertTrue("the MIDlet has ended", HeadlessHost.waitFor(() -> !(host.current() instanceof GameEngine), 3000));
    }
}
