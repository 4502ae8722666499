/*
 * Runs a timed full-screen overlay: trigger() resets the counters and enters phase 1, update()
 * advances step once per 50 units of GameScreen.frameDelta, and paint() tiles the 64x64 buffer
 * tileBuffers[step >> 1] over the screen until step reaches palette.length and active clears.
 * initTiles() must run before the first paint, because it fills tileBuffers. drawGradientLine is a
 * separate 16.16 fixed-point line drawer.
 */
import javax.microedition.lcdui.Graphics;

final class FadeTransition {
    static int[][] tiles;
    static final int[] palette = { 10790052, 6052956, 4079166, 2368548 };
    /**
     * One fill color per tile buffer; initTiles copies fadeColors[i] into every pixel of
     * tileBuffers[i].
     */
    static final int[] fadeColors = { -1996488705, -1426063361 };
    static boolean active = false;
    static int step = 0;
    static int timer = 0;
    static int phase = 0;
    public static int[][] tileBuffers;
    static int[] pixelBuffer;

    static void trigger() {
        step = 0;
        timer = 0;
        active = true;
        phase = 1;
    }


    static void update() {
        if (!active) {
            return;
        }
        switch (phase) {
            case 0:
                timer += GameScreen.frameDelta;
                if (timer >= 50) {
                    timer = 0;
                    phase = 1;
                }
                break;
            case 1:
                timer += GameScreen.frameDelta;
                if (timer >= 50) {
                    // With four palette entries step runs 0..3 while active, so paint uses buffer
                    // 0 for steps 0-1 and buffer 1 for steps 2-3; reaching 4 ends the effect.
                    if (++step >= palette.length) {
                        active = false;
                    }
                    timer = 0;
                }
                break;
        }
    }

    /**
     * Intersects the rectangle with the current clip, tiles it with 64x64 copies of
     * tileBuffers[tileIndex], then restores the saved clip.
     */
    private static void drawTiles(Graphics g, int x, int y, int w, int h, int tileIndex) {
        int clipX = GameScreen.clipLeft();
        int clipY = GameScreen.clipTop();
        int clipW = GameScreen.clipWidth();
        int clipH = GameScreen.clipHeight();
        GameScreen.screenGraphics
                .setClip(x > clipX ? x : clipX, y > clipY ? y : clipY,
                        (x + w < clipX + clipW ? x + w : clipX + clipW)
                                - (x > clipX ? x : clipX), (y + h < clipY + clipH ? y + h : clipY + clipH)
                                - (y > clipY ? y : clipY));
        int px = x;
        // The last column and row may overhang the rectangle; the narrowed clip cuts them off.
        while (px < w + x) {
            int py = y;
            while (py < h + y) {
                // Scanlength 64 matches the 4096-entry buffer laid out as 64 rows of 64 pixels.
                g.drawRGB(tileBuffers[tileIndex], 0, 64, px, py, 64, 64, true);
                py += 64;
            }
            px += 64;
        }
        GameScreen.screenGraphics.setClip(clipX, clipY, clipW, clipH);
    }

    static void paint(Graphics g) {
        if (active) {
            switch (phase) {
                case 0:
                    break;
                case 1:
                    drawTiles(g, 0, 0, GameScreen.screenWidth(), GameScreen.screenHeight(), step >> 1);
                    break;
            }
        }
    }

    /**
     * Six small tile arrays plus two 4096-entry buffers, each filled with its fadeColors entry.
     */
    static void initTiles() {
        tiles = new int[6][];
        tiles[0] = new int[1];
        tiles[1] = new int[1];
        tiles[2] = new int[2];
        tiles[3] = new int[10];
        tiles[4] = new int[1];
        tiles[5] = new int[1];
        tileBuffers = new int[2][];
        for (int i = 0; i < 2; i++) {
            tileBuffers[i] = new int[4096];
            for (int j = 0; j < 4096; j++) {
                tileBuffers[i][j] = fadeColors[i];
            }
        }
    }

    // Draws an anti-aliased line whose alpha runs from alphaStart to alphaEnd.
    static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int color, int alphaStart, int alphaEnd) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipRight = clipX + g.getClipWidth();
        int clipBottom = clipY + g.getClipHeight();
        // Steps along the longer axis, so the other axis moves less than one pixel per step.
        if (GameScreen.abs(dx) > GameScreen.abs(dy)) {
            // Swapping endpoints and alphas together keeps the gradient tied to the same ends
            // while the loop runs upward.
            if (x2 < x1) {
                int t1 = x1;
                int t2 = y1;
                int t5 = alphaStart;
                x1 = x2;
                x2 = t1;
                y1 = y2;
                y2 = t2;
                alphaStart = alphaEnd;
                alphaEnd = t5;
            }
            int slope = 0;
            int alphaStep = 0;
            int alpha = alphaStart << 16;
            int xEnd = x2 - x1;
            int yEnd = y2 - y1;
            if (xEnd != 0) {
                slope = (yEnd << 16) / xEnd;
            }
            int y = y1 << 16;
            // The first sample is already one slope step past y1; the loop stops before x2, so a
            // zero-length span draws nothing.
            int m = y + slope;
            if (xEnd != 0) {
                alphaStep = ((alphaEnd - alphaStart) << 16) / xEnd;
            }
            int[] buf = Renderer.lineBuffer;
            for (int i = x1; i < x2; i++) {
                int t3 = m >> 16;
                // The test is inclusive at the right and bottom edges and checks only the upper
                // pixel of the pair.
                if (t3 >= clipY && clipBottom >= t3 && i >= clipX && clipRight >= i) {
                    int weight = m & 65535;
                    int upperAlpha = 65536 - weight;
                    // The fractional part splits coverage between the two pixels; coverage >> 8
                    // ranges 0..256, and multiplying by the 16.16 alpha leaves the scaled alpha in
                    // the top byte. Example: alpha 255, weight 0 gives 256 * (255 << 16) = 255 <<
                    // 24, alpha byte 255; weight 32768 gives 127 for each pixel.
                    buf[0] = (upperAlpha >> 8) * alpha & -16777216 | color;
                    buf[1] = (weight >> 8) * alpha & -16777216 | color;
                    // A 1x2 column, so Renderer.lineBuffer needs at least two entries.
                    g.drawRGB(buf, 0, 1, i, t3, 1, 2, true);
                }
                m += slope;
                alpha += alphaStep;
            }
        } else {
            if (y2 < y1) {
                int t1 = x1;
                int t2 = y1;
                int t5 = alphaStart;
                x1 = x2;
                x2 = t1;
                y1 = y2;
                y2 = t2;
                alphaStart = alphaEnd;
                alphaEnd = t5;
            }
            int slope = 0;
            int xEnd = x2 - x1;
            int yEnd = y2 - y1;
            if (yEnd != 0) {
                slope = (xEnd << 16) / yEnd;
            }
            int y = x1 << 16;
            int m = y + slope;
            int alphaStep = 0;
            if (yEnd != 0) {
                alphaStep = ((alphaEnd - alphaStart) << 16) / yEnd;
            }
            int alpha = alphaStart << 16;
            int[] buf = Renderer.lineBuffer;
            // Mirror of the branch above with x and y exchanged, drawing a horizontal 2x1 pair
            // each step.
            for (int i = y1; i < y2; i++) {
                int t4 = m >> 16;
                if (i >= clipY && clipBottom >= i && t4 >= clipX && clipRight >= t4) {
                    int weight = m & 65535;
                    int upperAlpha = 65536 - weight;
                    buf[0] = (upperAlpha >> 8) * alpha & -16777216 | color;
                    buf[1] = (weight >> 8) * alpha & -16777216 | color;
                    g.drawRGB(buf, 0, 2, t4, i, 2, 1, true);
                }
                m += slope;
                alpha += alphaStep;
            }
        }
    }

    static void initBuffer() {
        // 6400 entries, each set to one constant color by fillBuffer.
        pixelBuffer = new int[6400];
        fillBuffer(-872415232);
    }

    private static void fillBuffer(int color) {
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = color;
        }
    }
}
