import javax.microedition.lcdui.Graphics;

public final class GameEngine
extends GameScreen implements ScreenMetrics, Drawable {

    public static int currentScreen;
    public static int gameMode;
    public static int difficultyIndex;
    public static int elapsedTime;
    public static boolean paused2;
    public static int currentSlot = -1;
    public static int activeItem = -1;
    public static boolean paused3 = false;
    public static boolean hasPendingAction = false;
    public static String currentText;
    public static int cursorIndex;
    public static int[] slotValues = new int[8];
    public static int eventCount;
    public static final int[] cheatKeys = {71, 48, 49, 52, 40, 54};
    public static final int[] blockedTiles = {30, 31};
    static short[] tileAttrs;
    static byte[] entryCounts;
    public static int flashTimer;
    public static int scrollY;
    public static int[] minimapPixels;
    public static int[] clipRect;
    public static int[] clipRectOut;
    public static int bufWidth;
    public static int bufHeight;
    static int minimapLeft;
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    static int clipBottom;
    public static byte[] mapBytes;
    public static byte[] newTileFlags;
    static int[] starX;
    static int[] starY;
    static int[] starSpeed;
    public static boolean invisibleCheat;
    public static boolean godCheat;
    public static int invisibleCodeIndex;
    public static int[] invisibleCode;
    public static int godCodeIndex;
    public static int[] godCode;
    public static int frameCounter;
    public static int[] unlockCode;
    public static int blinkState;
    public static int[] hintCode;
    public static FrameSet fontSheet;
    public static byte[] tileTypeTable;
    public static String messageText;
    public static boolean pathFound;
    public static int[] pathBox;
    public static boolean pathHit;
    public static int hitX;
    public static int hitY;
    public static int hitBoxY;
    public static int saveChecksum;
    public static boolean showEffect;
    public static int[] targetPos;
    public static int levelIndex;
    public static int difficulty;
    public static boolean fastForward;
    public static byte[] flags;
    public static final int[][] recipes;

    private static void drawBoxAt(int x, int y) {
        drawBox(x, y, 2, 2, 41, 39);
    }

    // plots the tiles of the given range into the minimap buffer
    private static void renderMinimap(int fromX, int fromY, int toX, int toY) {
        if (toX > Sprite.getMapWidth(1)) {
            toX = Sprite.getMapWidth(1);
        }
        if (toY > Sprite.getMapHeight(1)) {
            toY = Sprite.getMapHeight(1);
        }
        // If either range is empty nothing is plotted, and the clip region stays unchanged.
        if (fromX != toX && fromY != toY) {
            GameEngine.setClipRegion(0, 0, 82, 78);
            for (int x = fromX; x < toX; x++) {
                for (int y = fromY; y < toY; y++) {
                    GameEngine.plotMinimapCell(x, y);
                }
            }
        }
    }

    /**
     * Tile coordinates wrap into the 82x78 buffer at two pixels per tile, so tile 41 lands on
     * column 0 again. Tiles without flag 8 get one colour and tiles with it the other.
     */
    private static void plotMinimapCell(int x, int y) {
        int pixelX = x * 2 % 82;
        int pixelY = y * 2 % 78;
        if (!GameEngine.hasTileFlag(x, y, 8)) {
            GameEngine.fillPixels(withAlpha(160, 10730278), pixelX, pixelY, 2, 2);
            return;
        }
        GameEngine.fillPixels(withAlpha(160, 7835392), pixelX, pixelY, 2, 2);
    }

    // draws the wrapping minimap buffer as four tiles
    private static void drawMinimap(Graphics graphics) {
        int offsetX = GameEngine.flashTimer % 82;
        int offsetY = GameEngine.scrollY % 78;
        int leftWidth = 82 - offsetX;
        int rightWidth = 82 - leftWidth;
        int topHeight = 78 - offsetY;
        int bottomHeight = 78 - topHeight;
        GameEngine.blitMinimap(graphics, minimapLeft, 10, leftWidth, topHeight, minimapLeft - offsetX, 10 - offsetY);
        GameEngine.blitMinimap(graphics, minimapLeft + leftWidth, 10, rightWidth, topHeight, minimapLeft + leftWidth, 10 - offsetY);
        GameEngine.blitMinimap(graphics, minimapLeft, 10 + topHeight, leftWidth, bottomHeight, minimapLeft - offsetX, 10 + topHeight);
        GameEngine.blitMinimap(graphics, minimapLeft + leftWidth, 10 + topHeight, rightWidth, bottomHeight, minimapLeft + leftWidth, 10 + topHeight);
    }

    /**
     * clipRight and clipBottom act as width and height measured from clipLeft and clipTop. After
     * trimming, an empty or negative size draws nothing.
     */
    private static void blitMinimap(Graphics graphics, int x, int y, int width, int height, int drawX, int drawY) {
        if (x < clipLeft) {
            width = width - clipLeft + x;
            x = clipLeft;
        }
        if (y < clipTop) {
            height = height - clipTop + y;
            y = clipTop;
        }
        if (x + width > clipLeft + clipRight) {
            width = clipLeft + clipRight - x;
        }
        if (y + height > clipTop + clipBottom) {
            height = clipTop + clipBottom - y;
        }
        if (width > 0 && height > 0) {
            graphics.setClip(x, y, width, height);
            // The whole buffer is drawn each time with alpha processing, and only the clip limits
            // what shows.
            graphics.drawRGB(minimapPixels, 0, bufWidth, drawX, drawY, bufWidth, bufHeight, true);
        }
    }

    /**
     * The region is clamped to the buffer. A non-positive size gives an all-zero region, so later
     * fills write nothing.
     */
    private static void setClipRegion(int x, int y, int width, int height) {
        if (width > 0 && height > 0) {
            GameEngine.clipRect[0] = Math.max(x, 0);
            GameEngine.clipRect[1] = Math.max(y, 0);
            GameEngine.clipRect[2] = Math.min(x + width, bufWidth) - GameEngine.clipRect[0];
            GameEngine.clipRect[3] = Math.min(y + height, bufHeight) - GameEngine.clipRect[1];
            return;
        }
        GameEngine.clipRect[3] = 0;
        GameEngine.clipRect[2] = 0;
        GameEngine.clipRect[1] = 0;
        GameEngine.clipRect[0] = 0;
    }

    /**
     * The width or height comes out zero or negative when there is no overlap, and fillPixels then
     * skips its loops.
     */
    private static void intersectClip(int x, int y, int width, int height) {
        GameEngine.clipRectOut[0] = Math.max(GameEngine.clipRect[0], x);
        GameEngine.clipRectOut[1] = Math.max(GameEngine.clipRect[1], y);
        GameEngine.clipRectOut[2] = Math.min(GameEngine.clipRect[0] + GameEngine.clipRect[2], x + width) - GameEngine.clipRectOut[0];
        GameEngine.clipRectOut[3] = Math.min(GameEngine.clipRect[1] + GameEngine.clipRect[3], y + height) - GameEngine.clipRectOut[1];
    }

    private static void fillPixels(int color, int x, int y, int width, int height) {
        GameEngine.intersectClip(x, y, width, height);
        int left = GameEngine.clipRectOut[0];
        int top = GameEngine.clipRectOut[1];
        int clippedWidth = GameEngine.clipRectOut[2];
        int clippedHeight = GameEngine.clipRectOut[3];
        for (int row = top; row < top + clippedHeight; row++) {
            for (int column = left; column < left + clippedWidth; column++) {
                GameEngine.minimapPixels[row * bufWidth + column] = color;
            }
        }
    }

    // off-screen units get a target on the screen edge along the line from the player
    public static void setTarget(Unit unit) {
        if (GameEngine.targetPos == null) {
            GameEngine.targetPos = new int[2];
        }
        GameEngine.showEffect = true;
        if (unit.offsetX > GameScreen.getViewWidth() || unit.offsetY > GameScreen.getViewHeight() || unit.offsetX < 0 || unit.offsetY < 0) {
            int edgeY;
            int edgeX = edgeY = -1;
            if (GameScreen.clipLine(GameScreen.toPixels(Unit.pathsC[0]) - Sprite.getScrollX(1) + 0, GameScreen.toPixels(Unit.pathsC[1]) - Sprite.getScrollY(1) + 0, unit.offsetX, unit.offsetY, 0, 0, GameScreen.getViewWidth(), GameScreen.getViewHeight()) != 0) {
                if (GameScreen.clipPoints[0][0] >= GameScreen.toPixels(Unit.pathsC[0]) && GameScreen.clipPoints[0][0] <= unit.offsetX || GameScreen.clipPoints[0][0] <= GameScreen.toPixels(Unit.pathsC[0]) && GameScreen.clipPoints[0][0] >= unit.offsetX) {
                    if (GameScreen.clipPoints[1][0] >= GameScreen.toPixels(Unit.pathsC[0]) && GameScreen.clipPoints[1][0] <= unit.offsetX || GameScreen.clipPoints[1][0] <= GameScreen.toPixels(Unit.pathsC[0]) && GameScreen.clipPoints[1][0] >= unit.offsetX) {
                        int secondDistance = GameScreen.clipPoints[1][0] - unit.offsetX;
                        if (secondDistance < 0) {
                            secondDistance = - secondDistance;
                        }
                        int firstDistance = GameScreen.clipPoints[0][0] - unit.offsetX;
                        if (firstDistance < 0) {
                            firstDistance = - firstDistance;
                        }
                        // When both clip points qualify, the one whose x is nearer the unit is
                        // taken.
                        if (secondDistance > firstDistance) {
                            edgeX = GameScreen.clipPoints[0][0];
                            edgeY = GameScreen.clipPoints[0][1];
                        } else {
                            edgeX = GameScreen.clipPoints[1][0];
                            edgeY = GameScreen.clipPoints[1][1];
                        }
                    } else {
                        edgeX = GameScreen.clipPoints[0][0];
                        edgeY = GameScreen.clipPoints[0][1];
                    }
                } else if (GameScreen.clipPoints[1][0] >= GameScreen.toPixels(Unit.pathsC[0]) && GameScreen.clipPoints[1][0] <= unit.offsetX || GameScreen.clipPoints[1][0] <= GameScreen.toPixels(Unit.pathsC[0]) && GameScreen.clipPoints[1][0] >= unit.offsetX) {
                    edgeX = GameScreen.clipPoints[1][0];
                    edgeY = GameScreen.clipPoints[1][1];
                }
            }
            if (edgeX == -1 && edgeY == -1) {
                edgeX = GameScreen.clipPoints[1][0];
                edgeY = GameScreen.clipPoints[1][1];
            }
            // The chosen edge point is in view coordinates. Adding the scroll turns it into map
            // pixels, the same space as the on-screen branch below.
            GameEngine.targetPos[0] = Sprite.getScrollX(1) - 0 + edgeX;
            GameEngine.targetPos[1] = Sprite.getScrollY(1) - 0 + edgeY;
        } else {
            GameEngine.targetPos[0] = GameScreen.toPixels(unit.posX);
            GameEngine.targetPos[1] = GameScreen.toPixels(unit.posY);
        }
    }
    /**
     * targetPos must be non-null. It is set to null on arrival, so setTarget has to run again
     * before the next call.
     */
    private static void moveTarget() {
        int step = 0;
        // There are up to three moves per call. Each spawns a -7 unit at the current point and
        // then moves each axis toward Unit.pathsC. For frameDelta=160 one move is 66*160>>10 = 10
        // pixels.
        while (step < 3) {
            int[] request = new int[4];
            request[0] = -7;
            request[1] = 0;
            request[2] = GameEngine.targetPos[0];
            request[3] = GameEngine.targetPos[1];
            Unit.create(request);
            if (GameEngine.targetPos[0] < GameScreen.toPixels(Unit.pathsC[0])) {
                GameEngine.targetPos[0] = GameEngine.targetPos[0] + (66 * GameScreen.frameDelta >> 10);
            } else if (GameEngine.targetPos[0] > GameScreen.toPixels(Unit.pathsC[0])) {
                GameEngine.targetPos[0] = GameEngine.targetPos[0] - (66 * GameScreen.frameDelta >> 10);
            }
            if (GameEngine.targetPos[1] < GameScreen.toPixels(Unit.pathsC[1])) {
                GameEngine.targetPos[1] = GameEngine.targetPos[1] + (66 * GameScreen.frameDelta >> 10);
            } else if (GameEngine.targetPos[1] > GameScreen.toPixels(Unit.pathsC[1])) {
                GameEngine.targetPos[1] = GameEngine.targetPos[1] - (66 * GameScreen.frameDelta >> 10);
            }
            // Arrival is a distance under 10. Because the loop breaks here, targetPos is never
            // read after it is nulled.
            if (GameEngine.approxDistance(GameEngine.targetPos[0] - GameScreen.toPixels(Unit.pathsC[0]), GameEngine.targetPos[1] - GameScreen.toPixels(Unit.pathsC[1])) < 10) {
                GameEngine.showEffect = false;
                Unit.cameraSavedX = GameEngine.elapsedTime;
                new Unit();
                Unit.spawnGroup(Unit.pathsC[0], Unit.pathsC[1], 1, false);
                GameEngine.targetPos = null;
                break;
            }
            ++step;
        }
    }
    /**
     * Rows are scanned from last to first, and the first complete row wins. Column 0 is the item;
     * columns 1 and up are indices into flags that must all be nonzero. A row of length 1 is
     * always complete. The result is 0 when no row is complete.
     */
    private static int findAvailableItem() {
        int length;
        int item = 0;
        int row = recipes.length - 1;
        while (row >= 0) {
            length = GameEngine.recipes[row].length;
            int complete = 1;
            for (int column = complete; column < length; column++) {
                if (flags[recipes[row][column]] != 0) continue;
                complete = 0;
                break;
            }
            if (complete != 0) {
                item = GameEngine.recipes[row][0];
                // Item 11 falls back to 10 while flags[67] is 0, and item 7 falls back to 11 while
                // flags[68] is 0. Each result is checked once and is not remapped again.
                if (item == 11 && flags[67] == 0) {
                    item = 10;
                } else if (item == 7 && flags[68] == 0) {
                    item = 11;
                }
                break;
            }
            --row;
        }
        return item;
    }
    /**
     * This setter takes a 1-based slot, while the getters and setDoneSlot take 0-based ones.
     * setUnlockedSlot(3) sets bit 2 (value 4). Values outside 1..8 are ignored.
     */
    private static void setUnlockedSlot(int slot) {
        slot = slot - 1;
        if (slot < 8 && slot >= 0) {
            GameEngine.saveChecksum |= 1 << slot;
        }
    }
    private static boolean isUnlockedSlot(int slot) {
        if (slot < 8 && slot >= 0) {
            if ((1 << slot & GameEngine.saveChecksum) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }
    /**
     * Done marks live in bits 8 to 15 because + binds tighter than <<. setDoneSlot(2) sets bit 10
     * (value 1024).
     */
    private static void setDoneSlot(int slot) {
        if (slot < 8 && slot >= 0) {
            GameEngine.saveChecksum |= 1 << 8 + slot;
        }
    }
    private static boolean isDoneSlot(int slot) {
        if (slot < 8 && slot >= 0) {
            if ((1 << slot + 8 & GameEngine.saveChecksum) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }
    /**
     * Each slot that is unlocked but not yet done adds 50 and is then marked done, so a repeat
     * call awards 0. Three new slots give 150. enterLevel(152, ...) runs even when the bonus is 0.
     */
    private static void awardNewUnlocks() {
        int bonus = 0;
        for (int slot = 0; slot < 8; slot++) {
            if (isUnlockedSlot(slot) && !isDoneSlot(slot)) {
                bonus = bonus + 50;
                setDoneSlot(slot);
            }
        }
        GameEngine.enterLevel(152, bonus, -1, -1, -1);
        if (bonus > 0) {
            GameEngine.enterLevel(111, -102, 0, 0, -1);
        }
    }

    // translates the tile types of the map layer into collision flags
    private static void buildTileFlags() {
        int mapWidth = Sprite.getMapWidth(1);
        int mapHeight = Sprite.getMapHeight(1);
        GameEngine.newTileFlags = new byte[(mapHeight + 1) * (mapWidth + 1)];
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                int tile = Sprite.getTile(1, x, y);
                byte type = tile == 255 ? (byte) 0 : GameEngine.tileTypeTable[tile];
                if (type == 15) {
                    GameEngine.newTileFlags[y * mapWidth + x] = 16;
                } else if (type == 12) {
                    GameEngine.newTileFlags[y * mapWidth + x] = 64;
                } else if (GameEngine.levelIndex == 7 && type == 1) {
                    GameEngine.newTileFlags[y * mapWidth + x] = 13;
                } else {
                    GameEngine.newTileFlags[y * mapWidth + x] = type;
                }
            }
        }
        // mapBytes is replaced only after the whole table is filled.
        GameEngine.mapBytes = GameEngine.newTileFlags;
    }

    /**
     * Pixels are mapped to 16-pixel tiles with integer division, which truncates toward zero, so x
     * from -15 to -1 gives tile 0 and is tested as inside the map.
     */
    public static boolean isBlockedPixel(int x, int y, int mask) {
        return GameEngine.hasTileFlag(x / 16, y / 16, mask);
    }
    public static boolean isPassable(int tileX, int tileY) {
        if (!GameEngine.hasTileFlag(tileX, tileY, 8)) {
            return true;
        }
        return false;
    }
    // tiles outside the map count as blocking
    private static boolean hasTileFlag(int tileX, int tileY, int mask) {
        if (tileX < 0 || tileY < 0 || tileX >= Sprite.getMapWidth(1) || tileY >= Sprite.getMapHeight(1)) {
            if ((12 & mask) != 0) {
                return true;
            }
            return false;
        }
        if ((mapBytes[tileX + Sprite.getMapWidth(1) * tileY] & mask) != 0) {
            return true;
        }
        return false;
    }
    public static boolean isPathClear(int startX, int startY, int endX, int endY, int mask) {
        return GameEngine.tracePath(startX, startY, endX, endY, mask, null);
    }
    // walks the line in 12-bit fixed point; the first blocked point is stored in hit
    public static boolean tracePath(int startX, int startY, int endX, int endY, int mask, int[] hit) {
        int stepsY;
        // When the path is clear, hit keeps the start point.
        if (hit != null) {
            hit[0] = startX;
            hit[1] = startY;
        }
        int dx = endX - startX;
        int dy = endY - startY;
        int steps = Math.abs(dx) / 16;
        if (steps < (stepsY = Math.abs(dy) / 16)) {
            steps = stepsY;
        }
        int stepX = (dx << 12) / ++steps;
        int stepY = (dy << 12) / steps;
        int x = startX << 12;
        int y = startY << 12;
        int step = 0;
        while (step < steps) {
            if (GameEngine.isBlockedPixel((x += stepX) >> 12, (y += stepY) >> 12, mask)) {
                if (hit != null) {
                    hit[0] = x >> 12;
                    hit[1] = y >> 12;
                }
                return false;
            }
            ++step;
        }
        return true;
    }
    public static void clearTileFlag(int tileX, int tileY, int mask) {
        if (tileX < 0 || tileY < 0 || tileX >= Sprite.getMapWidth(1) || tileY >= Sprite.getMapHeight(1)) {
            return;
        }
        int index = tileX + tileY * Sprite.getMapWidth(1);
        GameEngine.mapBytes[index] = (byte)(GameEngine.mapBytes[index] & ~ mask);
    }
    /**
     * area holds view coordinates left, top, right and bottom. They are turned into tile indices
     * and clamped to 0..size-1. Without overlays only the bottom five tile rows, inclusive, are
     * scanned.
     */
    public static void markVisibleTiles(int[] area, boolean drawOverlays) {
        int originX = Sprite.getScrollX(1) - 0;
        int originY = Sprite.getScrollY(1) - 0;
        int left = (area[0] + originX) / 16;
        int top = (area[1] + originY) / 16;
        int right = (area[2] + originX) / 16;
        int bottom = (area[3] + originY) / 16;
        if (!drawOverlays && (bottom - top) > 4) {
            top = bottom - 4;
        }
        int minX = 0 > (Sprite.getMapWidth(1) - 1 < left ? Sprite.getMapWidth(1) - 1 : left) ? 0 : (Sprite.getMapWidth(1) - 1 < left ? Sprite.getMapWidth(1) - 1 : left);
        int minY = 0 > (Sprite.getMapHeight(1) - 1 < top ? Sprite.getMapHeight(1) - 1 : top) ? 0 : (Sprite.getMapHeight(1) - 1 < top ? Sprite.getMapHeight(1) - 1 : top);
        int maxX = 0 > (Sprite.getMapWidth(1) - 1 < right ? Sprite.getMapWidth(1) - 1 : right) ? 0 : (Sprite.getMapWidth(1) - 1 < right ? Sprite.getMapWidth(1) - 1 : right);
        int maxY = 0 > (Sprite.getMapHeight(1) - 1 < bottom ? Sprite.getMapHeight(1) - 1 : bottom) ? 0 : (Sprite.getMapHeight(1) - 1 < bottom ? Sprite.getMapHeight(1) - 1 : bottom);
        int mapWidth = Sprite.getMapWidth(1);
        for (int tileY = minY; tileY <= maxY; ++tileY) {
            int index = minX + tileY * mapWidth;
            int tileX = minX;
            while (tileX <= maxX) {
                int flipOffsetX;
                int flipOffsetY;
                if (!drawOverlays) {
                    if ((GameEngine.mapBytes[index] & 16) == 16) {
                        flipOffsetX = 0;
                        flipOffsetY = 0;
                        int tileFlags = Sprite.getTileFlags(1, tileX, tileY);
                        // Tile flag bits 1 and 2 shift the position by one tile in x and y, so
                        // flipped tiles are placed by their far corner.
                        if ((tileFlags & 1) != 0) {
                            flipOffsetX = 16;
                        }
                        if ((tileFlags & 2) != 0) {
                            flipOffsetY = 16;
                        }
                        // pathFound is never cleared here, so the caller must reset it before a
                        // new scan. Otherwise the box keeps growing from the previous one.
                        if (!GameEngine.pathFound) {
                            GameEngine.pathFound = true;
                            GameEngine.pathBox = new int[]{tileX * 16 - originX + flipOffsetX, tileY * 16 - originY + flipOffsetY, tileX * 16 - originX + flipOffsetX + 16, tileY * 16 - originY + flipOffsetY + 16};
                        } else {
                            // A flagged tile left of the box and below its top ends the scan at
                            // once, recording the hit.
                            if (tileX * 16 - originX + flipOffsetX < GameEngine.pathBox[0] && tileY * 16 - originY + flipOffsetY > GameEngine.pathBox[1]) {
                                GameEngine.pathHit = true;
                                GameEngine.hitX = GameEngine.pathBox[0];
                                GameEngine.hitY = tileY * 16 - originY + flipOffsetY;
                                GameEngine.hitBoxY = GameEngine.pathBox[1];
                                return;
                            }
                            if (GameEngine.pathBox[0] > tileX * 16 - originX + flipOffsetX) {
                                GameEngine.pathBox[0] = tileX * 16 - originX + flipOffsetX;
                            } else {
                                GameEngine.pathBox[2] = tileX * 16 - originX + flipOffsetX + 16;
                            }
                            if (GameEngine.pathBox[1] > tileY * 16 - originY + flipOffsetY) {
                                GameEngine.pathBox[1] = tileY * 16 - originY + flipOffsetY;
                            } else {
                                GameEngine.pathBox[3] = tileY * 16 - originY + flipOffsetY + 16;
                            }
                        }
                    }
                } else if (drawOverlays && GameEngine.mapBytes[index] == 13) {
                    flipOffsetX = 0;
                    flipOffsetY = 0;
                    int tileFlags = Sprite.getTileFlags(1, tileX, tileY);
                    if ((tileFlags & 1) != 0) {
                        flipOffsetX = 16;
                    }
                    if ((tileFlags & 2) != 0) {
                        flipOffsetY = 16;
                    }
                    GameEngine.fontSheet.drawFrame(GameScreen.screenGraphics, Sprite.getTile(1, tileX, tileY), tileX * 16 - originX + flipOffsetX, tileY * 16 - originY + flipOffsetY, tileFlags);
                }
                ++tileX;
                ++index;
            }
        }
    }
    /**
     * The 32 stars need arrays of at least that length. Positions span 0..640 by 0..360, and
     * speeds span 5..17.
     */
    private static void initStars() {
        for (int star = 0; star < 32; star++) {
            starX[star] = GameScreen.randomRange(0, 641);
            starY[star] = GameScreen.randomRange(0, 361);
            starSpeed[star] = GameScreen.randomRange(5, 18);
        }
    }
    private static void paintStars(Graphics g) {
        g.setColor(8361628);
        for (int star = 0; star < 32; star++) {
            // A star below the bottom restarts above the top at -speed with a new x. Otherwise it
            // falls four times its speed each frame, and its streak is speed pixels long.
            if (starY[star] > 360) {
                GameEngine.starX[star] = GameScreen.randomRange(0, 641);
                GameEngine.starY[star] = 0 - GameEngine.starSpeed[star];
            } else {
                GameEngine.starY[star] = GameEngine.starY[star] + (GameEngine.starSpeed[star] << 2);
                GameEngine.starX[star] = GameEngine.starX[star] + 0;
            }
            if (GameEngine.starX[star] > 640) {
                GameEngine.starX[star] = 0;
            } else if (GameEngine.starX[star] < 0) {
                GameEngine.starX[star] = 640;
            }
            FadeTransition.drawLine(g, starX[star], starY[star], starX[star], starY[star] + starSpeed[star], 8361628, 31, 255);
        }
    }
    /**
     * Types not listed return 0.
     */
    private static int getIconIndex(int unitType) {
        int iconIndex = 0;
        switch (unitType) {
            case 1: 
            case 8: {
                iconIndex = 21;
                break;
            }
            case 2: 
            case 14: {
                iconIndex = 32;
                break;
            }
            case 3: 
            case 10: {
                iconIndex = 23;
                break;
            }
            case 4: 
            case 12: {
                iconIndex = 24;
                break;
            }
            case 5: 
            case 11: 
            case 18: {
                iconIndex = 25;
                break;
            }
            case 19: {
                iconIndex = 26;
                break;
            }
        }
        return iconIndex;
    }
    // a completed key sequence toggles its cheat
    private static boolean checkInvisibleCode() {
        int key = GameScreen.getPressedKey();
        if (key == GameEngine.invisibleCode[GameEngine.invisibleCodeIndex]) {
            System.out.println(" cheatInvisible_code ");
            GameEngine.invisibleCodeIndex = GameEngine.invisibleCodeIndex + 1;
            if (GameEngine.invisibleCodeIndex == GameEngine.invisibleCode.length) {
                GameEngine.invisibleCodeIndex = 0;
                GameEngine.godCheat = !GameEngine.godCheat;
                return true;
            }
        } else if (key != -1) {
            GameEngine.invisibleCodeIndex = 0;
        }
        if (key == GameEngine.godCode[GameEngine.godCodeIndex]) {
            GameEngine.godCodeIndex = GameEngine.godCodeIndex + 1;
            if (GameEngine.godCodeIndex == GameEngine.godCode.length) {
                GameEngine.godCodeIndex = 0;
                GameEngine.invisibleCheat = !GameEngine.invisibleCheat;
                return true;
            }
        } else if (key != -1) {
            GameEngine.godCodeIndex = 0;
        }
        return false;
    }
    // the unlock sequence sets all unlock flags, the hint sequence sets the next missing one
    private static boolean checkUnlockCode() {
        int key = GameScreen.getPressedKey();
        if (key == GameEngine.unlockCode[GameEngine.frameCounter]) {
            System.out.println("if keyCode == unlock_code");
            GameEngine.frameCounter = GameEngine.frameCounter + 1;
            if (GameEngine.frameCounter == GameEngine.unlockCode.length) {
                GameEngine.frameCounter = 0;
                GameEngine.fastForward = false;
                if (GameEngine.difficulty == 0) {
                    GameEngine.difficulty = GameEngine.difficulty + 1;
                }
                GameEngine.flags[56] = 1;
                GameEngine.flags[29] = 1;
                GameEngine.flags[30] = 1;
                GameEngine.flags[31] = 1;
                GameEngine.flags[32] = 1;
                GameEngine.flags[33] = 1;
                GameEngine.flags[34] = 1;
                GameEngine.flags[35] = 1;
                GameEngine.flags[36] = 1;
                GameEngine.flags[57] = 1;
                GameEngine.flags[67] = 1;
                GameEngine.flags[68] = 1;
                GameEngine.flags[40] = 1;
                GameEngine.flags[28] = 1;
                GameEngine.flags[52] = 1;
                GameEngine.flags[59] = 1;
                GameEngine.writeSaveData();
                GameEngine.slotValues[0] = 0;
                GameEngine.showChoices();
                GameEngine.showLabelText(GameEngine.getText(98));
                return true;
            }
        } else if (key != -1) {
            GameEngine.frameCounter = 0;
        }
        if (key == GameEngine.hintCode[GameEngine.blinkState]) {
            GameEngine.blinkState = GameEngine.blinkState + 1;
            if (GameEngine.blinkState == GameEngine.hintCode.length) {
                GameEngine.blinkState = 0;
                GameEngine.fastForward = false;
                if (GameEngine.difficulty == 0) {
                    GameEngine.difficulty = GameEngine.difficulty + 1;
                }
                int unlockedIndex = -1;
                // The hint order is fixed, with 67 before 32 and 68 before 35. unlockedIndex picks
                // text 207+index for the message.
                if (GameEngine.flags[56] == 0) {
                    GameEngine.flags[56] = 1;
                    unlockedIndex = 0;
                } else if (GameEngine.flags[29] == 0) {
                    GameEngine.flags[29] = 1;
                    unlockedIndex = 1;
                } else if (GameEngine.flags[30] == 0) {
                    GameEngine.flags[30] = 1;
                    unlockedIndex = 2;
                } else if (GameEngine.flags[31] == 0) {
                    GameEngine.flags[31] = 1;
                    unlockedIndex = 3;
                } else if (GameEngine.flags[67] == 0) {
                    GameEngine.flags[67] = 1;
                    unlockedIndex = 10;
                } else if (GameEngine.flags[32] == 0) {
                    GameEngine.flags[32] = 1;
                    unlockedIndex = 4;
                } else if (GameEngine.flags[33] == 0) {
                    GameEngine.flags[33] = 1;
                    unlockedIndex = 5;
                } else if (GameEngine.flags[34] == 0) {
                    GameEngine.flags[34] = 1;
                    unlockedIndex = 6;
                } else if (GameEngine.flags[68] == 0) {
                    GameEngine.flags[68] = 1;
                    unlockedIndex = 11;
                } else if (GameEngine.flags[35] == 0) {
                    GameEngine.flags[35] = 1;
                    unlockedIndex = 7;
                } else if (GameEngine.flags[36] == 0) {
                    GameEngine.flags[36] = 1;
                    unlockedIndex = 8;
                } else if (GameEngine.flags[57] == 0) {
                    GameEngine.flags[57] = 1;
                    unlockedIndex = 9;
                }
                // With every flag already set, nothing is saved and the code counts as not
                // handled.
                if (unlockedIndex < 0) return false;
                GameEngine.writeSaveData();
                GameEngine.slotValues[0] = 0;
                GameEngine.showChoices();
                GameEngine.messageText = GameEngine.getText(100);
                GameEngine.messageText = GameEngine.formatSingle(GameEngine.messageText, GameEngine.getText(207 + unlockedIndex));
                GameEngine.showLabelText(GameEngine.messageText);
                return true;
            }
        } else if (key != -1) {
            GameEngine.blinkState = 0;
        }
        return false;
    }

}
