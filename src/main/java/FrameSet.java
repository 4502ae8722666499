import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Frame sheet with palettes; the font sheets (sprites[2], sprites[3]) are also the game's fonts.
 *
 * Sheet entry, big-endian:
 *   u16 frameCount, then per frame: u16 w, u16 h, s16 ox, s16 oy (top-left corner relative to the draw point)
 *   u8 paletteCount, then per palette: u32 ARGB (one flat colour; alpha 0 = frames are not drawn)
 *   optional (absent when the entry ends here): u16 animCount, then per animation: u8 n, n x u16 frame index
 * A frame is drawn as its w x h rectangle in the colour of the selected palette; transform bit0 mirrors it
 * around the draw point in x, bit1 in y (filled opaque: the host's drawRGB neither blends nor clips).
 * Colour map (setMap): n x u32 ARGB; while frameSlot selects a map, palette p is drawn in map colour p % n.
 * Mode 0 (the default) applies the colour maps, mode 1 ignores them.
 * Palette colours are read from the raw entry while it is kept, so an unbuilt palette still draws; after
 * releaseData() only built palettes have a colour.
 *
 * Font: the glyph art is not shipped, so text is drawn and measured with the host Font whose size follows
 * the slot's height (setFontHeight: >= 24 large, >= 16 medium, else small; 0 = unset, medium). Lines are
 * lineHeight + shadowOffset apart; anchors are MIDP's (VCENTER and BOTTOM apply to the whole block).
 * charMap[c] < 0 marks a character without a glyph: it is neither drawn nor measured. A backslash followed by
 * a digit n is no text: it selects palette n (as setFrame(n)) for the rest of the text, and has no width.
 */
final class FrameSet {
    static int[] fontHeights = new int[0];
    static int textWidth, textHeight;
    byte[] data;
    short[] frames = new short[0];
    short[][] anims = new short[0][];
    byte[][] maps = new byte[0][];
    int[] colours = new int[0];
    short[] charMap;
    int palettes, paletteOffset, palette, mode, font;
    public int frameSlot, anchorX, shadowOffset, lineCount, lineHeight, height;

    static int read(byte[] b, int at, int n) {
        int v = 0;
        while (n-- > 0) v = v << 8 | b[at++] & 255;
        return v;
    }

    /** Parses a sheet entry; each set bit of mask builds that palette at once. A null entry is an empty sheet. */
    void load(byte[] d, int mask) {
        data = d = d != null ? d : new byte[3];
        int n = read(d, 0, 2) << 2, at = n + n + 2;
        frames = new short[n];
        for (int i = 0; i < n; i++) frames[i] = (short) read(d, 2 + i + i, 2);
        palettes = read(d, at, 1);
        colours = new int[palettes];
        at = (paletteOffset = at + 1) + (palettes << 2);
        anims = new short[at + 2 <= d.length ? read(d, at, 2) : 0][];
        at += 2;
        for (int a = 0; a < anims.length; a++) {
            short[] frame = anims[a] = new short[read(d, at++, 1)];
            for (int i = 0; i < frame.length; i++, at += 2) frame[i] = (short) read(d, at, 2);
        }
        for (int p = 0; p < palettes; p++) if ((mask >> p & 1) != 0) buildImages(p, 0, -1, -1);
    }

    int rawColour(int p) {
        return data != null ? read(data, paletteOffset + (p << 2), 4) : colours[p];
    }

    /** Rewrites palette p: amount added to each of R, G, B (clamped), or RGB inverted. */
    void recolour(int p, int amount, boolean invert) {
        if (p < 0 || p >= palettes) return;
        int c = rawColour(p), r = c & 0xff000000;
        for (int s = 0; s < 24; s += 8) r |= (invert ? 255 - (c >> s & 255) : Math.max(0, Math.min(255, (c >> s & 255) + amount))) << s;
        if (data == null) colours[p] = r;
        else for (int i = 0; i < 4; i++) data[paletteOffset + (p << 2) + i] = (byte) (r >> 24 - (i << 3));
    }

    void shiftPalette(int p, int amount) { recolour(p, amount, false); }
    void invertPalette(int p) { recolour(p, 0, true); }

    /** Fixes palette p's colour so that it survives releaseData() (the frame range arguments are not needed). */
    void buildImages(int p, int first, int last, int unused) {
        if (p >= 0 && p < palettes) colours[p] = rawColour(p);
    }

    void releaseData() { data = null; }

    void release() {
        releaseData();
        frames = new short[0];
        anims = new short[0][];
        maps = new byte[0][];
        colours = new int[palettes = 0];
    }

    void setMode(int m) { mode = m; }

    void setMap(int slot, byte[] map) {
        if (slot >= maps.length) {
            byte[][] grown = new byte[slot + 1][];
            System.arraycopy(maps, 0, grown, 0, maps.length);
            maps = grown;
        }
        maps[slot] = map;
    }

    /** ARGB of the selected palette, through the colour map selected by frameSlot in mode 0; white when the sheet has no palette. */
    int colour() {
        if (palettes == 0) return -1;
        int p = Math.max(0, palette) % palettes;
        byte[] m = mode == 0 && frameSlot >= 0 && frameSlot < maps.length ? maps[frameSlot] : null;
        return m != null && m.length > 3 ? read(m, p % (m.length >> 2) << 2, 4) : rawColour(p);
    }

    void setPalette(int p) { palette = p; }

    int getFrameWidth(int f) { return f >= 0 && f < frames.length >> 2 ? frames[f << 2] : 0; }
    int getFrameHeight(int f) { return f >= 0 && f < frames.length >> 2 ? frames[(f << 2) + 1] : 0; }

    void drawFrame(Graphics g, int f, int x, int y, int transform) {
        int c = colour(), w = getFrameWidth(f), h = getFrameHeight(f);
        if (w <= 0 || h <= 0 || c >>> 24 == 0) return;
        x = (transform & 1) != 0 ? x - frames[(f << 2) + 2] - w : x + frames[(f << 2) + 2];
        y = (transform & 2) != 0 ? y - frames[(f << 2) + 3] - h : y + frames[(f << 2) + 3];
        g.setColor(c);
        g.fillRect(x, y, w, h);
    }


    /** Sprite's view of the animations; an animation the sheet does not define is the one frame of that index. */
    short[] anim(int a) { return a >= 0 && a < anims.length && anims[a].length > 0 ? anims[a] : new short[] { (short) a }; }
    int animLength(int a) { return anim(a).length; }
    int animFrame(int a, int i) {
        short[] f = anim(a);
        return f[i % f.length];
    }

    // ---- font ----

    static void setFontCount(int n) { fontHeights = new int[n]; }
    static void setFontHeight(int f, int h) { fontHeights[f] = h; }
    static int lastTextWidth() { return textWidth; }
    static int lastTextHeight() { return textHeight; }

    /** Selects font slot f, and palette p unless p < 0. */
    void setStyle(int f, int p) {
        font = f;
        if (p >= 0) setPalette(p);
    }

    void setCharMap(short[] map) { charMap = map; }

    int slotHeight() { return font >= 0 && font < fontHeights.length ? fontHeights[font] : 0; }

    Font hostFont() {
        int h = slotHeight();
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, h >= 24 ? Font.SIZE_LARGE : h >= 16 || h == 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    }

    int fontLineHeight() { return slotHeight() > 0 ? slotHeight() : hostFont().getHeight(); }

    boolean hasGlyph(char c) { return charMap == null || c >= charMap.length || charMap[c] >= 0; }

    /** True where s holds a palette code at i: a backslash followed by a digit. */
    static boolean isCode(String s, int i) {
        return s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
    }

    /**
     * Breaks text at '\n' and, past width w, at the last space (mid-word if there is none). Result: [0] = line
     * count n, [2i+1] = end offset of line i (exclusive; the next line starts there, after one '\n' or space),
     * [2i+2] = its pixel width (0 = empty line).
     */
    short[] wrapLines(String s, int w) {
        Font f = hostFont();
        int n = s.length(), k = 0;
        short[] t = new short[n + n + 1];
        for (int start = 0; start < n; ) {
            int end = start, width = 0, space = -1, spaceWidth = 0;
            for (char c; end < n && (c = s.charAt(end)) != '\n'; end++) {
                if (isCode(s, end)) {
                    end++;
                    continue;
                }
                int cw = hasGlyph(c) ? f.charWidth(c) : 0;
                if (c == ' ') { space = end; spaceWidth = width; }
                if (width + cw > w && end > start) {
                    if (space > start) { end = space; width = spaceWidth; }
                    break;
                }
                width += cw;
            }
            t[++k] = (short) end;
            t[++k] = (short) width;
            start = end < n && (s.charAt(end) == '\n' || s.charAt(end) == ' ') ? end + 1 : end;
        }
        short[] lines = new short[k + 1];
        System.arraycopy(t, 0, lines, 0, k + 1);
        lines[0] = (short) (k >> 1);
        return lines;
    }


    /** Start offset of line i in a line table (which may be GameEngine's padded copy), at most end. */
    static int lineStart(String s, short[] t, int i, int end) {
        int at = i > 0 ? t[i + i - 1] : 0;
        if (i > 0 && at < s.length() && (s.charAt(at) == '\n' || s.charAt(at) == ' ')) at++;
        return Math.min(at, end);
    }

    /** The wrapped text with '\n' breaks. */
    String wrapText(String s, int w) {
        short[] t = wrapLines(s, w);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < t[0]; i++) b.append(i > 0 ? "\n" : "").append(s.substring(lineStart(s, t, i, t[i + i + 1]), t[i + i + 1]));
        return b.toString();
    }


    /** Measures text broken at '\n' only: returns the widest line, sets lastTextWidth/Height and the line height fields. */
    int measureText(String s) {
        short[] t = wrapLines(s, 1 << 30);
        int w = 0;
        for (int i = 0; i < t[0]; i++) w = Math.max(w, t[i + i + 2]);
        lineCount = lineHeight = height = fontLineHeight();
        textHeight = t[0] * (height + shadowOffset);
        return textWidth = w;
    }


    /** Draws lines first .. first+count-1 of a line table in the current palette's colour. */
    void drawWrapped(Graphics g, String s, short[] t, int x, int y, int first, int count, int anchor) {
        Font f = hostFont();
        int lh = fontLineHeight(), step = lh + shadowOffset, n = Math.min(count, t[0] - first);
        if (n <= 0) return;
        y -= (anchor & Graphics.VCENTER) != 0 ? n * step >> 1 : (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? n * step : 0;
        y += lh - f.getHeight() >> 1;
        int h = anchor & (Graphics.HCENTER | Graphics.RIGHT);
        g.setFont(f);
        for (int i = first; i < first + n; i++, y += step) {
            int end = Math.min(t[i + i + 1], s.length()), start = lineStart(s, t, i, end);
            StringBuffer line = new StringBuffer();
            for (int j = start; j < end; j++) if (isCode(s, j)) j++; else if (hasGlyph(s.charAt(j))) line.append(s.charAt(j));
            int left = x + anchorX - (h == Graphics.HCENTER ? f.stringWidth(line.toString()) >> 1 : h == Graphics.RIGHT ? f.stringWidth(line.toString()) : 0);
            // Each run between palette codes is drawn in its palette's colour, after the runs before it.
            line.setLength(0);
            for (int j = start; j <= end; j++) {
                if (j == end || isCode(s, j)) {
                    g.setColor(colour());
                    g.drawString(line.toString(), left, y, Graphics.TOP | Graphics.LEFT);
                    left += f.stringWidth(line.toString());
                    line.setLength(0);
                    if (j < end) setPalette(s.charAt(++j) - '0');
                } else if (hasGlyph(s.charAt(j))) line.append(s.charAt(j));
            }
        }
    }


    /** Draws text broken at its '\n's. */
    void drawText(Graphics g, String s, int x, int y, int anchor) { drawWrapped(g, s, wrapLines(s, 1 << 30), x, y, 0, 1 << 30, anchor); }
}
