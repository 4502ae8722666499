import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The start: the splash (gameMode 2), the boot load (4, sequence 0) and the title screen (3) with the sound prompt. */
public class BootTest {
    static final File SHOTS = new File("target/screens");

    /** Waits up to ms for gameMode m; true if reached. */
    static boolean waitMode(int m, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (GameEngine.gameMode != m && System.currentTimeMillis() < end) HeadlessHost.sleep(5);
        return GameEngine.gameMode == m;
    }

    /** Screenshot once the game has run ms (of its elapsedTime), waiting at most 15 s. */
    static void shotAt(HeadlessHost host, int ms, String name) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (GameEngine.elapsedTime < ms && System.currentTimeMillis() < end) HeadlessHost.sleep(10);
        host.waitFrames(2);
        host.screenshot(new File(SHOTS, name));
    }

    @Test
    public void startsThroughSplashAndBootLoadToTitleThenKey5OpensMainMenu() throws Exception {
        HeadlessHost host = HeadlessHost.start();
        assertTrue("splash", waitMode(2, 10000));
        assertEquals("screen width", 640, host.width());
        assertEquals("screen height", 360, host.height());
        shotAt(host, 2000, "boot-splash-logo.png");
        shotAt(host, 6000, "boot-splash-143.png");
        shotAt(host, 9000, "boot-splash-142.png");
        assertTrue("boot load after the splash", waitMode(4, 6000));
        boolean shot = false;
        long end = System.currentTimeMillis() + 10000;
        while (GameEngine.gameMode == 4 && System.currentTimeMillis() < end) {
            assertEquals("load sequence", 0, GameEngine.loadSequence);
            if (!shot && GameEngine.buttonCount >= 12) {
                host.screenshot(new File(SHOTS, "boot-load.png"));
                shot = true;
            }
            HeadlessHost.sleep(5);
        }
        assertEquals("boot steps", 27, GameEngine.loadStepCount);
        assertEquals("last step reached", 27, GameEngine.buttonCount);
        assertTrue("title after the boot load", waitMode(3, 2000));
        host.waitFrames(3);
        host.screenshot(new File(SHOTS, "boot-title.png"));
        assertTrue("sound prompt up", GameEngine.promptOpen);
        assertEquals("sound prompt text", 24, GameEngine.promptTextId);
        host.key(HeadlessHost.SELECT); // fire on "No", the default
        host.waitFrames(15);
        assertTrue("prompt closed", !GameEngine.promptOpen);
        assertEquals("title stays", 3, GameEngine.gameMode);
        host.key(HeadlessHost.NUM0 + 5); // keypad 5
        assertTrue("main menu", waitMode(6, 2000));
        host.waitFrames(3);
        host.screenshot(new File(SHOTS, "boot-menu.png"));

        // A repaint the host fails (its event queue gone for a moment) is printed; the frames go on.
        Field queue = Display.class.getDeclaredField("eventDispatcher");
        queue.setAccessible(true);
        Display display = host.displayAccess().getDisplay();
        Object events = queue.get(display);
        queue.set(display, null);
        HeadlessHost.sleep(200);
        queue.set(display, events);
        long frames = host.frames();
        host.waitFrames(5);
        assertTrue("frames go on", host.frames() > frames);
    }

    /**
     * What the code does with the answer: it is the session's sound switch (flags[1]); setSaveByte(1, .)
     * leaves the record alone and the boot sets sound off again, so every start asks anew with "No"
     * selected. The second start finds the first one's record (fastForward stays false).
     */
    @Test
    public void soundAnswerLastsOneSessionAndThePromptComesBackAfterRestart() throws Exception {
        File home = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "boot-rms").toFile();
        Properties first = session(home, "yes");
        assertEquals("first start creates the record", "true", first.get("fastForward"));
        assertEquals("prompt on the first start", "24", first.get("prompt"));
        assertEquals("sound on after Yes", "1", first.get("soundAfter"));
        assertEquals("record byte 1 untouched", "0", first.get("recordAfter"));
        Properties second = session(home, "none");
        assertEquals("second start reads the record", "false", second.get("fastForward"));
        assertEquals("prompt again", "24", second.get("prompt"));
        assertEquals("No selected", "0", second.get("cursor"));
        assertEquals("boot sets sound off", "0", second.get("sound"));
    }

    static Properties session(File home, String answer) throws Exception {
        File out = new File(home, answer + ".properties");
        assertEquals("session exit code", 0, HeadlessHost.fork(home, BootTest.class, 90000, home.getPath(), out.getPath(), answer));
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(out);
        p.load(in);
        in.close();
        return p;
    }

    /** One start in its own JVM: args home, output file, "yes" to answer the sound prompt Yes. */
    public static void main(String[] args) throws Exception {
        HeadlessHost host = HeadlessHost.start(new File(args[0]));
        Properties p = new Properties();
        long end = System.currentTimeMillis() + 30000;
        while (!(GameEngine.gameMode == 3 && GameEngine.promptOpen) && System.currentTimeMillis() < end) {
            HeadlessHost.sleep(10);
        }
        p.put("fastForward", String.valueOf(GameEngine.fastForward));
        p.put("prompt", String.valueOf(GameEngine.promptOpen ? GameEngine.promptTextId : -1));
        p.put("cursor", String.valueOf(GameEngine.cursorIndex));
        p.put("sound", String.valueOf(GameEngine.flags[1]));
        if (args[2].equals("yes")) {
            host.key(HeadlessHost.UP);
            host.key(HeadlessHost.SELECT);
            host.waitFrames(15);
            p.put("soundAfter", String.valueOf(GameEngine.flags[1]));
            // the save record is the game's only record store
            p.put("recordAfter", String.valueOf(GameScreen.readRecord(RecordStore.listRecordStores()[0])[1]));
        }
        FileOutputStream out = new FileOutputStream(args[1]);
        p.store(out, null);
        out.close();
        System.exit(0);
    }
}
