import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas base of GameEngine: the frame thread, the back buffer, the key state, resource packs,
 * texts, records and integer maths. Almost everything is static.
 */
public abstract class GameScreen extends Canvas implements Runnable {
    /** Target frame length in ms (25 frames a second) and the longest frame the game is told of. */
    private static final int FRAME_MS = 40;
    private static final int MAX_DELTA = 100;

    static GameScreen instance;
    public static MIDlet midlet;
    static Display display;
    private static boolean running;
    private static boolean paused;

    /** The back buffer and its Graphics. */
    private static Image buffer;
    public static Graphics screenGraphics;
    /** The canvas size, 640 x 360 until the canvas is shown. */
    private static int width = 640;
    private static int height = 360;

    /** Milliseconds the last frame took, 1 to MAX_DELTA. */
    public static int frameDelta;
    /**
     * One-frame flags, true for the frame after a hideNotify, showNotify or resume: the screen
     * must be redrawn whole, music may restart, a dialog restores its selection.
     */
    public static boolean forceRedraw;
    public static boolean resumed;
    public static boolean selectionReset;
    private static boolean notifyPending;

    // ---- Keys ----------------------------------------------------------------------------------
    // Internal codes: 1 up, 2 down, 3 left, 4 right, 5 select, 6 '0', 7..15 '1'..'9', 16 '*',
    // 17 '#', 18 right soft key, 19 left soft key. Bit k of a mask stands for code k.

    /** Internal code of each raw key code -8..63 (index raw + 8), 0 = none. */
    private static final int[] keyMap = new int[72];
    /** Internal code of each game action, used for raw codes keyMap does not know. */
    private static final int[] actionMap = new int[16];
    private static final Object keyLock = new Object();
    private static int keysHeld;
    private static int keysLatched;
    private static int latchedKey = -1;
    private static int keysDown;
    private static int frameKey = -1;
    /** Time of the last key press, in ms. */
    public static long lastTickTime;
    /** Set by a frame of play: the ms the next frame must last to run a logic step, 0 = any frame. */
    public static int stepWait;

    static {
        keyMap[-1 + 8] = 1;
        keyMap[-2 + 8] = 2;
        keyMap[-3 + 8] = 3;
        keyMap[-4 + 8] = 4;
        keyMap[-5 + 8] = 5;
        keyMap[-6 + 8] = 19;
        keyMap[-7 + 8] = 18;
        keyMap[48 + 8] = 6;
        for (int c = 49; c <= 57; c++) {
            keyMap[c + 8] = c - 42;
        }
        keyMap[42 + 8] = 16;
        keyMap[35 + 8] = 17;
        actionMap[UP] = 1;
        actionMap[DOWN] = 2;
        actionMap[LEFT] = 3;
        actionMap[RIGHT] = 4;
        actionMap[FIRE] = 5;
    }

    public GameScreen(Object midlet, Object display) {
        instance = this;
        GameScreen.midlet = (MIDlet) midlet;
        GameScreen.display = (Display) display;
    }

    /** Shows the canvas full screen and starts the frame thread. */
    public void initialize() {
        setFullScreenMode(true);
        display.setCurrent(this);
        running = true;
        new Thread(this).start();
    }

    public void resume() {
        paused = false;
        notifyPending = true;
    }

    public static void pause() {
        paused = true;
        // No music while paused: it comes back in play, or 1250 ms after a resume in menus (updateMusicTimer).
        stopMusic();
    }

    /** Ends the frame thread after its current frame. */
    public static void shutdown() {
        running = false;
    }

    public static void exitApp() {
        shutdown();
        midlet.notifyDestroyed();
    }

    /** Called once from the frame thread when the canvas size is known, before the first frame. */
    public void initScreen() {
    }

    /** One frame of the game; the frame thread calls it about 25 times a second. */
    abstract void startLoading() throws Exception;

    public final void run() {
        // setCurrent takes effect on the event thread; the size is final only once it is shown.
        for (int i = 0; i < 50 && !isShown(); i++) {
            sleep(20);
        }
        makeBuffer();
        initScreen();
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            if (paused) {
                last = now;
                sleep(100);
                continue;
            }
            int d = (int) (now - last);
            frameDelta = d < 1 ? 1 : d > MAX_DELTA ? MAX_DELTA : d;
            last = now;
            if (getWidth() != width || getHeight() != height) {
                makeBuffer();
            }
            // Presses since the last frame become this frame's keys, so a press and release
            // between two frames is still seen for one frame; a frame of play too short for a
            // logic step leaves them for the next.
            synchronized (keyLock) {
                boolean step = frameDelta >= stepWait;
                keysDown = step ? keysLatched : 0;
                frameKey = step ? latchedKey : -1;
                if (step) {
                    keysLatched = 0;
                    latchedKey = -1;
                }
                stepWait = 0;
            }
            if (notifyPending) {
                notifyPending = false;
                forceRedraw = resumed = selectionReset = true;
            }
            try {
                startLoading();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            forceRedraw = resumed = selectionReset = false;
            try {
                repaint();
                serviceRepaints();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            long left = FRAME_MS - (System.currentTimeMillis() - now);
            sleep(left < 5 ? 5 : left);
        }
    }

    private void makeBuffer() {
        width = getWidth();
        height = getHeight();
        buffer = Image.createImage(width, height);
        screenGraphics = new BufferGraphics(buffer.getGraphics());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void hideNotify() {
        notifyPending = true;
    }

    protected void showNotify() {
        notifyPending = true;
    }

    /** Asks the system to show the back buffer now. */
    public static void refreshView() {
        if (instance != null) {
            instance.repaint();
        }
    }

    /** Called while the game runs without input; keeps the backlight on. */
    public static void idleUpdate() {
        if (display != null) {
            display.flashBacklight(1000);
        }
    }

    public static void startVibration(int ms) {
        if (display != null) {
            display.vibrate(ms);
        }
    }

    /** Stops the music, which plays on sound channel 0. */
    public static void stopMusic() {
        try {
            Platform.stopSound(0);
        } catch (Exception e) {
        }
    }

    // ---- Size and drawing on the back buffer ----------------------------------------------------

    public static int screenWidth() {
        return width;
    }

    public static int screenHeight() {
        return height;
    }

    /** The alpha byte is dropped: Graphics colours are opaque. */
    public static void setColor(int argb) {
        screenGraphics.setColor(argb & 0xFFFFFF);
    }

    public static void fillRect(int x, int y, int w, int h) {
        screenGraphics.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h) {
        screenGraphics.drawRect(x, y, w, h);
    }

    public static void drawString(String s, int x, int y, int anchor) {
        screenGraphics.drawString(s, x, y, anchor);
    }

    public static void drawImage(Image img, int x, int y, int anchor) {
        screenGraphics.drawImage(img, x, y, anchor);
    }

    public static void setClip(int x, int y, int w, int h) {
        screenGraphics.setClip(x, y, w, h);
    }

    public static int clipLeft() { return screenGraphics.getClipX(); }
    public static int clipTop() { return screenGraphics.getClipY(); }
    public static int clipWidth() { return screenGraphics.getClipWidth(); }
    public static int clipHeight() { return screenGraphics.getClipHeight(); }

    // ---- Keys ----------------------------------------------------------------------------------

    /**
     * Maps a raw key code (gameAction false) or a Canvas game action (gameAction true) to an
     * internal code. Game actions are used only for raw codes that have no code of their own.
     */
    public static void mapKey(boolean gameAction, int code, int key) {
        if (gameAction) {
            actionMap[code] = key;
        } else {
            keyMap[code + 8] = key;
        }
    }

    private int toKey(int raw) {
        int k = raw >= -8 && raw < 64 ? keyMap[raw + 8] : 0;
        if (k == 0) {
            try {
                k = actionMap[getGameAction(raw)];
            } catch (Exception e) {
            }
        }
        return k;
    }

    protected void keyPressed(int raw) {
        int k = toKey(raw);
        lastTickTime = System.currentTimeMillis();
        if (k > 0) {
            synchronized (keyLock) {
                keysHeld |= 1 << k;
                keysLatched |= 1 << k;
                latchedKey = k;
            }
        }
    }

    /** A repeat of a key that is not held counts as a press. */
    protected void keyRepeated(int raw) {
        int k = toKey(raw);
        if (k > 0 && (keysHeld & (1 << k)) == 0) {
            keyPressed(raw);
        }
    }

    protected void keyReleased(int raw) {
        int k = toKey(raw);
        if (k > 0) {
            synchronized (keyLock) {
                keysHeld &= ~(1 << k);
            }
        }
    }

    /** The internal code pressed last before this frame, -1 if none; reading does not consume. */
    public static int pollKey() {
        return frameKey;
    }

    /** True if key k was pressed since the last frame. */
    public static boolean isKeyDown(int k) {
        return (keysDown & (1 << k)) != 0;
    }

    /** True while key k is down, and for the frame of a press already released. */
    public static boolean isKeyHeld(int k) {
        return ((keysHeld | keysDown) & (1 << k)) != 0;
    }

    /** Forgets this frame's presses and the keys held; presses after this frame started stay. */
    public static void consumeKeys() {
        synchronized (keyLock) {
            keysDown = 0;
            frameKey = -1;
            keysHeld &= keysLatched;
        }
    }

    // ---- Packs -----------------------------------------------------------------------------------
    // A pack is a jar resource ("/0", "/13", ...). Layout, numbers big-endian:
    //   u16 n             number of entries
    //   u32 off[n + 1]    entry offsets counted from the first byte after this table; off[0] = 0,
    //                     entry i is the bytes off[i] .. off[i + 1] - 1, off[n] = size of the data
    //   data
    // One pack is open at a time; readEntry returns the entry's own array, not a copy.

    private static byte[][] pack;

    static byte[][] readPack(String name) {
        InputStream is = null;
        try {
            is = GameScreen.class.getResourceAsStream(name);
            DataInputStream in = new DataInputStream(is);
            int n = in.readUnsignedShort();
            int[] off = new int[n + 1];
            for (int i = 0; i <= n; i++) {
                off[i] = in.readInt();
            }
            byte[][] entries = new byte[n][];
            for (int i = 0; i < n; i++) {
                entries[i] = new byte[off[i + 1] - off[i]];
                in.readFully(entries[i]);
            }
            return entries;
        } catch (Exception e) {
            throw new RuntimeException("cannot read pack " + name);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static void openPack(String name) {
        pack = readPack(name);
    }

    public static byte[] readEntry(int i) {
        return pack[i];
    }

    public static void closePack() {
        pack = null;
    }

    /** Entry i as big-endian shorts (the font's character map). */
    public static short[] loadShortTable(int i) {
        byte[] b = pack[i];
        short[] s = new short[b.length >> 1];
        for (int j = 0; j < s.length; j++) {
            s[j] = (short) ((b[2 * j] << 8) | (b[2 * j + 1] & 255));
        }
        return s;
    }

    /** Nothing to open: the sounds are read from the pack Sprite.loadSound names. */
    public static void openSoundPack(String name) {
    }

    // ---- Texts -----------------------------------------------------------------------------------
    // A text pack is a pack whose entries are chunks. A chunk: u16 count, then count times
    // { u16 id, u16 length, length bytes of the text in the current encoding }.

    private static String[] strings = new String[0];
    private static String encoding;

    /** Name of the text pack of language lang, without the leading '/'. */
    public static String packName(int lang) {
        return String.valueOf(27 + lang);
    }

    /**
     * Replaces the text table by the texts of chunks a and b of the pack. If the pack cannot be
     * read, it throws a RuntimeException and the old table stays. The open pack is not touched.
     */
    public static void loadTexts(String name, int a, int b) {
        byte[][] p = readPack(name);
        strings = readChunk(p[b], readChunk(p[a], new String[0]));
    }

    private static String[] readChunk(byte[] c, String[] t) {
        int n = ((c[0] & 255) << 8) | (c[1] & 255);
        int p = 2;
        for (int i = 0; i < n; i++) {
            int id = ((c[p] & 255) << 8) | (c[p + 1] & 255);
            int len = ((c[p + 2] & 255) << 8) | (c[p + 3] & 255);
            p += 4;
            if (id >= t.length) {
                String[] g = new String[id + 32];
                System.arraycopy(t, 0, g, 0, t.length);
                t = g;
            }
            t[id] = decode(c, p, len);
            p += len;
        }
        return t;
    }

    private static String decode(byte[] b, int off, int len) {
        if (encoding != null) {
            try {
                return new String(b, off, len, encoding);
            } catch (Exception e) {
            }
        }
        return new String(b, off, len);
    }

    /** Encoding of texts loaded from now on; until set, the platform's default. */
    public static void setEncoding(String enc) {
        encoding = enc;
    }

    public static String getString(int id) {
        return id >= 0 && id < strings.length ? strings[id] : null;
    }

    // ---- Records: one record per record store ------------------------------------------------

    /** The record of store name, or null if there is none or it cannot be read. */
    public static byte[] readRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            return e.hasNextElement() ? e.nextRecord() : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /** Stores data as the record of store name; failures are printed, not thrown. */
    public static void writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            if (e.hasNextElement()) {
                rs.setRecord(e.nextRecordId(), data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // ---- Maths: fixed point has 8 fraction bits (Q8) ----------------------------------------------

    public static int toFixed(int x) {
        return x << 8;
    }

    public static int fromFixed(int x) {
        return x >> 8;
    }

    public static int fixedDiv(int a, int b) {
        return (int) (((long) a << 8) / b);
    }

    /** Square root of a Q8 value, in Q8; 0 for negative values. */
    public static int fixedSqrt(int x) {
        long v = (long) x << 8;
        long r = 0;
        long bit = 1L << 40;
        while (bit > v) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (v >= r + bit) {
                v -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }

    /** 256 * sin(i degrees), i = 0..90. */
    private static final short[] SIN = { 0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62,
            66, 71, 75, 79, 83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139,
            143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199,
            202, 204, 207, 210, 212, 215, 217, 219, 222, 224, 226, 228, 230, 232, 234, 236, 237, 239,
            241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256,
            256, 256, 256 };

    /** Sine of an angle in degrees, in Q8. */
    public static int sin(int deg) {
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        int a = deg % 180;
        int s = SIN[a > 90 ? 180 - a : a];
        return deg < 180 ? s : -s;
    }

    public static int abs(int x) {
        return x < 0 ? -x : x;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * Camera target for a world position: pos less limit (half the screen). It may lie past a map
     * edge, as may the lead added to it; Sprite.setLayerOrigin keeps the view inside the map.
     */
    public static int clampToLimit(int pos, int limit) {
        return pos - limit;
    }

    /** Where the last clipLine's line crosses the rectangle border: [0] first, [1] last (x, y). */
    public static final int[][] clipPoints = new int[2][2];

    /**
     * Finds where the line through (x1,y1) and (x2,y2) crosses the border of the rectangle
     * left..right, top..bottom and writes the two crossings, in the direction from the first
     * point to the second, to clipPoints. Returns 1 if the segment itself meets the rectangle,
     * else 0 (clipPoints then holds the line's crossings, or is unchanged if it has none).
     */
    public static int clipLine(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        long lo = Long.MAX_VALUE;
        long hi = Long.MIN_VALUE;
        for (int side = 0; side < 4; side++) {
            int x;
            int y;
            if (side < 2) {
                if (dx == 0) {
                    continue;
                }
                x = side == 0 ? left : right;
                y = y1 + (int) ((long) (x - x1) * dy / dx);
            } else {
                if (dy == 0) {
                    continue;
                }
                y = side == 2 ? top : bottom;
                x = x1 + (int) ((long) (y - y1) * dx / dy);
            }
            if (x < left || x > right || y < top || y > bottom) {
                continue;
            }
            // The position along the line, scaled by its length.
            long s = (long) (x - x1) * dx + (long) (y - y1) * dy;
            if (s < lo) {
                lo = s;
                clipPoints[0][0] = x;
                clipPoints[0][1] = y;
            }
            if (s > hi) {
                hi = s;
                clipPoints[1][0] = x;
                clipPoints[1][1] = y;
            }
        }
        return lo <= hi && hi >= 0 && lo <= (long) dx * dx + (long) dy * dy ? 1 : 0;
    }

    public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int n) {
        System.arraycopy(src, srcPos, dst, dstPos, n);
    }

    // ---- Random numbers ------------------------------------------------------------------------

    private static final Random rnd = new Random();

    public static void setRandomSeed(int seed) {
        rnd.setSeed(seed);
    }

    /** A number in [a, b); a if b <= a. */
    public static int random(int a, int b) {
        return b > a ? a + rnd.nextInt(b - a) : a;
    }

    /**
     * The back buffer's Graphics as the game sees it. Everything goes straight to the host's
     * Graphics except drawRGB, which some hosts draw opaque, unclipped and only inside the image:
     * here the block is cut to the clip and drawn as an image, so it blends and clips.
     */
    static final class BufferGraphics extends Graphics {
        private final Graphics g;

        BufferGraphics(Graphics g) {
            this.g = g;
        }

        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
            int x0 = Math.max(x, g.getClipX()), y0 = Math.max(y, g.getClipY());
            int x1 = Math.min(x + w, g.getClipX() + g.getClipWidth());
            int y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
            if (x1 <= x0 || y1 <= y0) {
                return;
            }
            int cw = x1 - x0, ch = y1 - y0;
            int[] cut = new int[cw * ch];
            for (int row = 0; row < ch; row++) {
                System.arraycopy(rgb, offset + (y0 - y + row) * scan + (x0 - x), cut, row * cw, cw);
            }
            g.drawImage(Image.createRGBImage(cut, cw, ch, alpha), x0, y0, Graphics.TOP | Graphics.LEFT);
        }

        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
        public void drawChar(char c, int x, int y, int anchor) { g.drawChar(c, x, y, anchor); }
        public void drawChars(char[] c, int o, int n, int x, int y, int anchor) { g.drawChars(c, o, n, x, y, anchor); }
        public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
        public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
        public void drawString(String s, int x, int y, int anchor) { g.drawString(s, x, y, anchor); }
        public void drawSubstring(String s, int o, int n, int x, int y, int anchor) { g.drawSubstring(s, o, n, x, y, anchor); }
        public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { g.fillTriangle(x1, y1, x2, y2, x3, y3); }
        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { g.drawRegion(img, sx, sy, w, h, t, x, y, anchor); }
        public void copyArea(int sx, int sy, int w, int h, int x, int y, int anchor) { g.copyArea(sx, sy, w, h, x, y, anchor); }
        public int getBlueComponent() { return g.getBlueComponent(); }
        public int getGreenComponent() { return g.getGreenComponent(); }
        public int getRedComponent() { return g.getRedComponent(); }
        public int getGrayScale() { return g.getGrayScale(); }
        public int getColor() { return g.getColor(); }
        public int getDisplayColor(int c) { return g.getDisplayColor(c); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public Font getFont() { return g.getFont(); }
        public int getStrokeStyle() { return g.getStrokeStyle(); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public void setColor(int c) { g.setColor(c); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public void setFont(Font f) { g.setFont(f); }
        public void setGrayScale(int v) { g.setGrayScale(v); }
        public void setStrokeStyle(int s) { g.setStrokeStyle(s); }
        public void translate(int x, int y) { g.translate(x, y); }
    }
}
