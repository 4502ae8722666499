import javax.microedition.lcdui.Graphics;

/**
 * An animation playing on a FrameSet at (x, y), plus three static services: the tile map
 * (layer 1 is the level map), the sound bank played by Platform, and the font height.
 *
 * Level pack entries 0-2, as loadLayer reads them (numbers big-endian, like the packs):
 *   e0: u16 width, u16 height                 the map size in tiles
 *   e1: width * height bytes                  tile of (x, y) at index x + width * y, unsigned,
 *                                             frame of the tileset; 255 = empty
 *   e2: width * height bytes                  flags of the same tile: bit0 flip X, bit1 flip Y
 *                                             (the FrameSet drawFrame flags)
 * The arrays are kept, not copied.
 */
final class Sprite {
    /** How long one frame of an animation shows, in ms. */
    static final int FRAME_MS = 100;

    /** The frame set the sprite draws from (callers pick its palette through it: animation.setFrame(p)). */
    FrameSet animation;
    int x, y;
    /** The animation playing, its frame index, the ms spent on that frame. */
    int animState, frame, time;
    /** Plays asked for (-1 = forever; a new sprite loops animation 0) and plays completed. */
    int loops = -1, played;
    /** drawFrame flags: bit0 flip X, bit1 flip Y; a Unit copies its facing here (1 = mirrored). */
    int facing;
    /** Set and read by the owner of the sprite; the sprite itself does not use them. */
    int orientation, state;

    Sprite(FrameSet fs, int x, int y) {
        animation = fs;
        this.x = x;
        this.y = y;
    }

    /** Starts animation anim for loops plays (-1 = forever); asking again for what plays changes nothing. */
    void setAnimation(int anim, int loops) {
        if (anim == animState && loops == this.loops) {
            return;
        }
        animState = anim;
        this.loops = loops;
        played = frame = time = 0;
    }


    boolean isFinished() {
        return loops >= 0 && played >= loops;
    }

    /** Moves the animation on by dt ms; a finished animation stays on its last frame. */
    void update(int dt) {
        time += dt;
        while (time >= FRAME_MS && !isFinished()) {
            time -= FRAME_MS;
            if (++frame >= animation.animLength(animState)) {
                frame = ++played >= loops && loops >= 0 ? frame - 1 : 0;
            }
        }
    }


    /** Draws the current frame at (x, y) on the screen. */
    void paint() {
        animation.drawFrame(GameScreen.screenGraphics, animation.animFrame(animState, frame), x, y, facing);
    }


    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }


    /** t is a MIDP transform: 0 none, 1 flip Y, 2 mirror (flip X), 3 both. */
    void setTransform(int t) {
        facing = (t & 1) << 1 | (t >> 1 & 1);
    }

    // ---- Tile map: layers 0 and 1, origins in pixels ------------------------------------------

    static int viewW, viewH, tileW, tileH;
    static final byte[][] tiles = new byte[2][];
    static final byte[][] tileFlags = new byte[2][];
    static final FrameSet[] tilesets = new FrameSet[2];
    static final int[] mapW = new int[2], mapH = new int[2], originX = new int[2], originY = new int[2];

    static void initMap(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
        viewW = viewWidth;
        viewH = viewHeight;
        tileW = tileWidth;
        tileH = tileHeight;
    }

    /**
     * Makes layer l from level pack entries 0-2 (layout at the top of this file), drawn with
     * tileset (tile i = frame i). The flag and tileSize are not used (the tile size is initMap's);
     * (x, y) is the first origin.
     */
    static void loadLayer(int l, byte[] e0, byte[] e1, byte[] e2, FrameSet tileset, boolean unused, int tileSize, int x, int y) {
        mapW[l] = (e0[0] & 255) << 8 | e0[1] & 255;
        mapH[l] = (e0[2] & 255) << 8 | e0[3] & 255;
        tiles[l] = e1;
        tileFlags[l] = e2;
        tilesets[l] = tileset;
        setLayerOrigin(l, x, y);
    }

    static void freeLayer(int l) {
        tiles[l] = tileFlags[l] = null;
        tilesets[l] = null;
        mapW[l] = mapH[l] = originX[l] = originY[l] = 0;
    }

    /** Sets the top left corner of the view on layer l, kept inside the map. */
    static void setLayerOrigin(int l, int x, int y) {
        originX[l] = clamp(x, mapW[l] * tileW - viewW);
        originY[l] = clamp(y, mapH[l] * tileH - viewH);
    }

    private static int clamp(int v, int max) {
        return v > max ? (max > 0 ? max : 0) : (v < 0 ? 0 : v);
    }


    static int getLayerX(int l) { return originX[l]; }
    static int getLayerY(int l) { return originY[l]; }

    /** Map size in tiles. */
    static int getMapWidth(int l) { return mapW[l]; }
    static int getMapHeight(int l) { return mapH[l]; }

    /** Tile at (x, y) in tiles, 0..254; 255 = empty, also outside the map. */
    static int getTile(int l, int x, int y) {
        return x < 0 || y < 0 || x >= mapW[l] || y >= mapH[l] ? 255 : tiles[l][x + mapW[l] * y] & 255;
    }

    /** Flags of the tile at (x, y): bit0 flip X, bit1 flip Y; 0 outside the map. */
    static int getTileFlags(int l, int x, int y) {
        return x < 0 || y < 0 || x >= mapW[l] || y >= mapH[l] ? 0 : tileFlags[l][x + mapW[l] * y] & 255;
    }

    /**
     * Draws the tiles of layer l that are in view. A flipped tile is drawn from its far corner,
     * as GameEngine draws its foreground tiles.
     */
    static void drawLayer(Graphics g, int l) {
        if (tiles[l] == null) {
            return;
        }
        for (int ty = originY[l] / tileH; ty < mapH[l] && ty * tileH < originY[l] + viewH; ty++) {
            for (int tx = originX[l] / tileW; tx < mapW[l] && tx * tileW < originX[l] + viewW; tx++) {
                int t = getTile(l, tx, ty);
                int f = getTileFlags(l, tx, ty);
                if (t != 255) {
                    tilesets[l].drawFrame(g, t, tx * tileW - originX[l] + (f & 1) * tileW,
                            ty * tileH - originY[l] + (f >> 1 & 1) * tileH, f);
                }
            }
        }
    }

    // ---- Sounds (played by Platform) and the font -----------------------------------------------

    /** Sound files by id; null where loading failed. */
    static byte[][] sounds = new byte[0][];
    /** Master volume, 0..100. */
    static int volume = 100;

    static void initSounds(int n) {
        sounds = new byte[n][];
    }

    static void setVolume(int v) {
        volume = v;
    }

    /** The pack named in the last loadSound and its entries (null if it could not be read). */
    private static String soundPackName;
    private static byte[][] soundPack;

    /**
     * Keeps entry i of pack as sound i; the pack is read at the first call that names it. A pack
     * that cannot be read leaves the sounds empty.
     */
    static void loadSound(String pack, int i) {
        try {
            if (!pack.equals(soundPackName)) {
                soundPackName = pack;
                soundPack = null;
                soundPack = GameScreen.readPack(pack);
            }
            sounds[i] = soundPack[i];
        } catch (Exception e) {
        }
    }

    /** Height of the text FrameSet measured last. */
}
