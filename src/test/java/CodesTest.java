import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Key sequences and badges, driven with FrontEndTest's helpers on a file record store:
 * the unlock sequence in the main menu, the in-game sequences, and a badge across a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CodesTest {
    static final File HOME = new File("target/codes-home");
    /** Keypad keys '6' '2' '4' '1' '2' '0' (unlockCode and godCode) and '2' '8' '7' '8' '3' '3' (invisibleCode). */
    static final int[] UNLOCK_KEYS = {54, 50, 52, 49, 50, 48}, INVISIBLE_KEYS = {50, 56, 55, 56, 51, 51};

    static void start() {
        if (FrontEndTest.host == null) {
            FrontEndTest.deleteTree(HOME);
            FrontEndTest.host = HeadlessHost.start(HOME);
            FrontEndTest.titleToMenu(true);
        }
    }

    /** A script command, as a level script would run it (the frame thread stopped meanwhile). */
    static void script(int code, int a1, int a2) {
        GameEngine.runCommand(code, a1, a2, -1, -1);
    }

    @Test
    public void a_unlockSequenceOpensEveryLevel() {
        start();
        for (int k : UNLOCK_KEYS) FrontEndTest.key(k);
        FrontEndTest.waitDialog(-1);
        assertEquals(GameEngine.getText(98), GameEngine.promptText);
        FrontEndTest.key(HeadlessHost.SOFT2);
        FrontEndTest.host.waitFrames(5);
        assertEquals("saved: level 9 done", 1, FrontEndTest.record()[57]);
        FrontEndTest.pick(FrontEndTest.LEVELS);
        FrontEndTest.waitMode(7);
        assertEquals("all ten rows", 10, GameEngine.itemCount);
        for (int i = 0; i < 9; i++) FrontEndTest.key(HeadlessHost.RIGHT);
        assertEquals(9, GameEngine.selectedLevel);
        FrontEndTest.key(HeadlessHost.SOFT2);
        FrontEndTest.waitMode(15);
        assertEquals("the last row can be chosen", 9, GameEngine.levelIndex);
        FrontEndTest.key(HeadlessHost.SOFT1);
        FrontEndTest.waitMode(7);
        FrontEndTest.key(HeadlessHost.SOFT1);
        FrontEndTest.waitMode(6);
    }

    /** The loading screen until it is done, then fire: waits for gameMode next (17: and the fade-in). */
    static void load(int next) {
        FrontEndTest.waitLoading();
        assertTrue("loaded", HeadlessHost.waitFor(() -> GameEngine.gameMode == 4 && GameEngine.loadDone, 15000));
        FrontEndTest.key(HeadlessHost.SELECT);
        FrontEndTest.waitMode(next);
        assertTrue("faded in", HeadlessHost.waitFor(() -> next != 17 || GameEngine.transition == -1, 5000));
    }

    @Test
    public void b_inGameSequencesAndANewBadgeOnceAcrossARestart() throws Exception {
        start();
        FrontEndTest.pick(FrontEndTest.NEW_GAME);
        FrontEndTest.waitDialog(38);
        FrontEndTest.answer(1);
        FrontEndTest.waitMode(14);
        FrontEndTest.pick(57);
        FrontEndTest.waitMode(15);
        FrontEndTest.key(HeadlessHost.SOFT2);
        load(17);
        for (int k : INVISIBLE_KEYS) FrontEndTest.key(k);
        assertTrue("invisible", GameEngine.invisibleCheat && !GameEngine.godCheat);
        for (int k : UNLOCK_KEYS) FrontEndTest.key(k);
        assertTrue("and god", GameEngine.invisibleCheat && GameEngine.godCheat);
        for (int k : INVISIBLE_KEYS) FrontEndTest.key(k);
        assertFalse("invisible toggled off", GameEngine.invisibleCheat);

        // Script commands as a level runs them: 133 (101) finds badge 3 = bit 2 and saves, 157 pays.
        GameScreen.pause();
        HeadlessHost.sleep(300);
        script(133, 3, 101);
        script(157, -1, -1);
        script(157, -1, -1);
        assertEquals("+50 once", 50, GameEngine.coins);
        script(115, -1, -1); // save
        GloftFAR2.engine.resume(); // a resume opens the pause menu
        FrontEndTest.waitMode(10);
        FrontEndTest.shot("badge"); // status panel: badge 3 at (175, 87)
        byte[] rec = FrontEndTest.record();
        assertEquals("found and rewarded (bits 2 and 10)", 0x404, (rec[62] & 255) << 8 | rec[63] & 255);
        GameScreen.shutdown();
        HeadlessHost.sleep(300);
        assertEquals("restarted", 0, HeadlessHost.fork(HOME, CodesTest.class, 120000));
    }

    /** The restarted MIDlet: the badge and its coins are read back, and are not paid again. */
    public static void main(String[] args) {
        int status = 1;
        try {
            FrontEndTest.host = HeadlessHost.start(new File(System.getProperty("user.home")));
            FrontEndTest.titleToMenu(true);
            assertEquals("the badge", 0x404, GameEngine.saveChecksum);
            GameScreen.pause();
            HeadlessHost.sleep(300);
            script(157, -1, -1);
            assertEquals("50 coins, not paid again", 50, GameEngine.coins);
            status = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(status);
    }
}
