import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in this JVM inside MicroEmulator without a window (what org.microemu.app.Headless does),
 * keeps a copy of every painted frame, and injects keys and taps. One start per JVM: the MIDlet's statics stay.
 */
public class HeadlessHost {
    public static final String MIDLET = "GloftFAR2";
    public static final String DEVICE = "landscape640/device.xml";
    public static final String JAD = "src/main/jad/GloftFAR2.jad";

    // key codes the game receives on this host: arrows, fire and the soft keys, then the keypad characters
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7,
            STAR = 42, POUND = 35, NUM0 = 48;

    private final Object lock = new Object();
    private BufferedImage frame;
    private long frames;

    /** Starts the MIDlet; returns once it has made a Displayable current (or after 10 s). */
    public static HeadlessHost start() {
        HeadlessHost host = new HeadlessHost();
        host.launch("memory");
        return host;
    }

    /**
     * Starts the MIDlet with its record stores kept as files under home (MicroEmulator keeps them in
     * user.home/.microemulator), so that a later start with the same home, in another JVM, finds them.
     * Must come before anything else of MicroEmulator in this JVM.
     */
    public static HeadlessHost start(File home) {
        System.setProperty("user.home", home.getAbsolutePath());
        HeadlessHost host = new HeadlessHost();
        host.launch("file");
        return host;
    }

    /**
     * Runs main of class main in a new JVM with this JVM's class path and user.home = home (so a
     * start(home) there shares the record stores with a start(home) here); its output goes to System.out.
     * Returns its exit code, or -1 if it has not ended within timeoutMs (it is then killed).
     */
    public static int fork(File home, Class<?> main, long timeoutMs, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Duser.home=" + home.getAbsolutePath(), main.getName()));
        cmd.addAll(Arrays.asList(args));
        final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Its output is copied to System.out (not inherited: the test runner owns this JVM's own stdout).
        new Thread() {
            public void run() {
                try {
                    InputStream in = p.getInputStream();
                    byte[] b = new byte[4096];
                    for (int n; (n = in.read(b)) > 0; ) System.out.write(b, 0, n);
                    System.out.flush();
                } catch (IOException e) {
                }
            }
        }.start();
        if (!p.waitFor(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)) {
            p.destroyForcibly();
            return -1;
        }
        return p.exitValue();
    }

    private void launch(String rms) {
        final NoUiDisplayComponent display = new NoUiDisplayComponent();
        display.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
                synchronized (lock) {
                    if (frame == null || frame.getWidth() != src.getWidth() || frame.getHeight() != src.getHeight()) {
                        frame = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
                    }
                    frame.getGraphics().drawImage(src, 0, 0, null);
                    frames++;
                    lock.notifyAll();
                }
            }
        });
        EmulatorContext ctx = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        List<String> args = new ArrayList<String>(Arrays.asList(
                "--rms", rms, "--device", DEVICE, "--appclassloader", "system", MIDLET));
        if (new File(JAD).isFile()) {
            args.add("--propertiesjad");
            args.add(JAD);
        }
        Common common = new Common(ctx);
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        long end = System.currentTimeMillis() + 10000;
        while (current() == null && System.currentTimeMillis() < end) {
            sleep(20);
        }
    }

    public DisplayAccess displayAccess() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /** The current Displayable (the game's Canvas), or null before the MIDlet has set one. */
    public Displayable current() {
        DisplayAccess da = displayAccess();
        return da == null ? null : da.getCurrent();
    }

    public int width() { return current().getWidth(); }

    public int height() { return current().getHeight(); }

    /** Number of frames painted so far. */
    public long frames() {
        synchronized (lock) { return frames; }
    }

    /** Waits until n more frames have been painted, at most 50 ms per frame plus 1 s. */
    public void waitFrames(int n) {
        long end = System.currentTimeMillis() + 1000 + 50L * n;
        synchronized (lock) {
            long target = frames + n;
            long left;
            while (frames < target && (left = end - System.currentTimeMillis()) > 0) {
                try { lock.wait(left); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
        }
    }

    /** Polls c every few ms until it holds or ms have passed; returns its last value. */
    public static boolean waitFor(java.util.function.BooleanSupplier c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean() && System.currentTimeMillis() < end) sleep(2);
        return c.getAsBoolean();
    }

    public static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    public void press(int key) { displayAccess().keyPressed(key); }

    public void release(int key) { displayAccess().keyReleased(key); }

    /** Press, a few frames, release, a few frames. */
    public void key(int key) {
        press(key);
        waitFrames(3);
        release(key);
        waitFrames(3);
    }

    public void tap(int x, int y) {
        displayAccess().pointerPressed(x, y);
        waitFrames(3);
        displayAccess().pointerReleased(x, y);
        waitFrames(3);
    }

    /** A copy of the last painted frame (null before the first). */
    public BufferedImage image() {
        synchronized (lock) {
            if (frame == null) return null;
            BufferedImage copy = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(frame, 0, 0, null);
            return copy;
        }
    }

    public void screenshot(File png) throws IOException {
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        ImageIO.write(image(), "png", png);
    }
}
