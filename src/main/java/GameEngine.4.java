import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine extends GameScreen implements ScreenMetrics, Drawable
{
	public static int gameMode;
	public static boolean paused;
	public static int frameCounter2;
	static boolean loaded;
	public static boolean paused2;
	public static boolean hasPendingShot;
	public static boolean pointerHeld;
	public static String statusText;
	public static String debugText;
	public static int[] slotValues = new int[8];
	public static int cursor;
	public static int autoScrollTimer;
	public static int itemCount;
	public static int eventCount;
	public static int hudKeys;
	public static int hudCoins;
	public static int highlightOffset = 9999;
	public static final int[] blipColorsRed;
	static int pendingCount; // 通道0循环播放的音乐 ID，无则为 -1
	static int pendingIndex; // 恢复音乐前的倒计时
	static int lastState;
	static int objectCount;
	static int groupCount;
	static int bonusTimer;
	public static int bufWidth;
	static int[][] tileMap;
	public static boolean bossDefeated;
	public static Sprite[] sprites;
	public static boolean screenDirty;
	public static int saveChecksum;
	public static Image dotImage;       // 25x25 半透明暗色遮罩块
	public static Image gradientBottom; // 80x80 圆形光圈
	public static Image gradientTop;    // 25x25 浅色遮罩块
	public static int colorBase;
	public static int coins;
	public static int meterValue;
	public static int playerStateB;
	public static boolean bossLevel;
	public static int playerLevel;
	public static int difficultyLevel;
	public static int gameTicks;
	public static boolean inLevel;
	public static int levelIndex;
	public static Unit player;
	public static Unit player2;
	public static int difficulty;
	public static boolean fastForward;
	public static byte[] flags;  // 存档缓冲区
	public static int scrollPos;
	public static String creditsText;
	public static short[] fontWidths;
	public static int creditScrollLimit;
	public static int bubbleIndex;
	public static boolean awaitingChoice;
	public static boolean bubbleNeedsRefresh;
	public static final String[] levelFiles;
	public static final int[] levelMusicIds; // 每关背景音 ID
	static boolean useTextFallback; // 用系统字体代替位图字体绘制文本
	static int[] textIds;
	public static boolean menuOpen;
	public static int cellIndex; // 当前过渡效果，-1 为无
	public static int ammoCount;
	public static int bombCount;
	static int[] fadeBuffer;

	public static int directionOfDelta(int[] from, int[] to)
	{
		int[] vec = subtractVectors(from, to);
		normalizeVector(vec);
		int sign1 = crossProduct(Unit.DIRECTION_OFFSETS[2], vec);
		int sign2 = crossProduct(Unit.DIRECTION_OFFSETS[4], vec);
		int sign3 = crossProduct(Unit.DIRECTION_OFFSETS[6], vec);
		int sign4 = crossProduct(Unit.DIRECTION_OFFSETS[0], vec);

		// Axis directions are tested before the diagonals. When no test matches, for instance
		// because a sign is exactly 0, the result is 2.
		if (sign1 > 237)
			return 2;
		if (sign2 > 237)
			return 4;
		if (sign3 > 237)
			return 6;
		if (sign4 > 237)
			return 0;
		if (sign1 > 0 && sign2 > 0)
			return 3;
		if (sign1 > 0 && sign2 < 0)
			return 1;
		if (sign1 < 0 && sign2 > 0)
			return 5;
		if (sign1 < 0 && sign2 < 0)
			return 7;
		return 2;
	}

	public static int nearestDirection2(int[] from, int[] to)
	{
		int[] vec = subtractVectors(from, to);
		normalizeVector(vec);
		int sign1 = crossProduct(Unit.DIRECTION_OFFSETS[2], vec);
		int sign2 = crossProduct(Unit.DIRECTION_OFFSETS[4], vec);
		int sign3 = crossProduct(Unit.DIRECTION_OFFSETS[6], vec);
		int sign4 = crossProduct(Unit.DIRECTION_OFFSETS[0], vec);
		// Only the four directions 0, 2, 4 and 6 can result, with 2 as the fallback.
		if (sign1 > 181)
			return 2;
		if (sign2 > 181)
			return 4;
		if (sign3 > 181)
			return 6;
		if (sign4 > 181)
			return 0;
		return 2;
	}

	public static final int getDirection(int[] vec)
	{
		// Returns approxDistance of the vector, its approximate length.
		return approxDistance(vec[0], vec[1]);
	}

	/** 向量缩放（Q8 乘法） */
	public static final void scaleVector(int factor, int[] vec)
	{
		vec[0] = (factor * vec[0]) >> 8;
		vec[1] = (factor * vec[1]) >> 8;
	}

	/** 向量相对原点的方向（0-7） */
	public static final int directionOfVector(int[] vec)
	{
		return directionOfDelta(vec, Unit.NO_OFFSET);
	}

	/** 冷却是否就绪：now - cooldownBase >= timeout */
	public static boolean hasEnoughStock(int stock, int needed)
	{
		return GameEngine.frameCounter2 - stock >= needed;
	}

	/** 返回自给定帧起经过的帧数 */
	public static int remainingStock(int stock)
	{
		return GameEngine.frameCounter2 - stock;
	}

	public static final int getPower(int a, int b)
	{
		// Passes b + 1 as the upper bound.
		return GameScreen.nextInt(a, b + 1);
	}

	// =========================================================================
	// 运动学碰撞 — 射线对AABB的相交时间
	// =========================================================================

	/**
	 * AABB 扫描碰撞检测，返回碰撞时间（Q8）或 -1
	 * 先分别计算X/Y两个轴的碰撞区间，再取交集
	 */
	public static int computeCollisionTime(int[] moving, int[] box, int[] velocity)
	{
		// Times are Q16 fractions of one velocity step, 65536 being the whole step, so contacts
		// beyond a full step are rejected. Boxes are [left, top, right, bottom].
		long tMin = 0, tMax = 1 << 16; // Q16

		// X 轴
		if (velocity[0] == 0)
		{
			// With no motion on this axis, the boxes must already overlap on it or no collision
			// can happen.
			if (moving[0] >= box[2] || moving[2] <= box[0])
				return -1;
		}
		else
		{
			long t1 = ((long) (moving[0] - (velocity[0] > 0 ? 256 : -256) - box[2]) << 16) / velocity[0];
			long t2 = ((long) (moving[2] - (velocity[0] > 0 ? 256 : -256) - box[0]) << 16) / velocity[0];
			if (t1 > t2)
			{
				long tmp = t1;
				t1 = t2;
				t2 = tmp;
			}
			if (t1 > 0)
				tMin = t1;
			if (t2 < tMax)
				tMax = t2;
			if (tMin > tMax)
				return -1;
		}

		// Y 轴
		if (velocity[1] == 0)
		{
			if (moving[1] >= box[3] || moving[3] <= box[1])
				return -1;
		}
		else
		{
			long t1 = ((long) (moving[1] - (velocity[1] > 0 ? 256 : -256) - box[3]) << 16) / velocity[1];
			long t2 = ((long) (moving[3] - (velocity[1] > 0 ? 256 : -256) - box[1]) << 16) / velocity[1];
			if (t1 > t2)
			{
				long tmp = t1;
				t1 = t2;
				t2 = tmp;
			}
			// tMin starts at 0, so this matches the X-axis rule that negative entry times count as
			// 0.
			if (t1 > tMin)
				tMin = t1;
			if (t2 < tMax)
				tMax = t2;
			if (tMin > tMax)
				return -1;
		}

		// Converts Q16 to Q8: 32768 (half a step) returns 128.
		return (int) (tMin >> 8); // 返回 Q8
	}

	// =========================================================================
	// 向量数学 — 差、和、复制
	// =========================================================================

	public static final void subtractVector(int[] a, int[] b, int[] result)
	{
		result[0] = a[0] - b[0];
		result[1] = a[1] - b[1];
	}

	public static final void addVector(int[] a, int[] b, int[] result)
	{
		result[0] = a[0] + b[0];
		result[1] = a[1] + b[1];
	}

	public static final void copyVector(int[] dst, int[] src)
	{
		dst[0] = src[0];
		dst[1] = src[1];
	}

	// =========================================================================
	// 线段与矩形相交测试
	// =========================================================================

	public static boolean lineIntersectsRect(int[] rect, int x1, int y1, int x2, int y2)
	{
		int[] box = new int[4];
		box[0] = rect[0];
		box[1] = rect[1];
		box[2] = rect[2];
		box[3] = rect[3];

		// Quick reject: both endpoints lie beyond the same edge.
		if ((x1 < box[0] && x2 < box[0]) || (x1 > box[2] && x2 > box[2]) || (y1 < box[1] && y2 < box[1]) || (y1 > box[3] && y2 > box[3]))
		{
			return false;
		}

		box[0] -= x1;
		box[1] -= y1;
		box[2] -= x1;
		box[3] -= y1;

		int dx = x2 - x1;
		int dy = y2 - y1;

		// Signs of the four corners relative to the line, in coordinates relative to (x1, y1). If
		// all corners fall on one side, the line misses the box. A corner exactly on the line
		// counts as a hit.
		int c1 = dx * -box[1] + dy * box[0];
		int c2 = dx * -box[3] + dy * box[0];
		int c3 = dx * -box[1] + dy * box[2];
		int c4 = dx * -box[3] + dy * box[2];

		if ((c1 < 0 && c2 < 0 && c3 < 0 && c4 < 0) || (c1 > 0 && c2 > 0 && c3 > 0 && c4 > 0))
		{
			return false;
		}
		return true;
	}

	private static void pushOutOfBlockers()
	{
		for (Unit u = Unit.head; u != null; u = u.next)
		{
			// Blockers are kind 4 with stats[0] == 8 whose bounds overlap the view rectangle
			// anchored at the player's position.
			if (u.kind == 4 && u.stats[0] == 8 && u.bounds[0] < player.posX + GameScreen.toWorld(GameScreen.screenWidth()) && u.bounds[2] > player.posX && u.bounds[1] < player.posY + GameScreen.toWorld(GameScreen.screenHeight()) && u.bounds[3] > player.posY)
			{
				// A wide blocker pushes vertically and a tall one horizontally. The side is chosen
				// by comparing the blocker's near edge with the view centre.
				if (u.bounds[2] - u.bounds[0] > u.bounds[3] - u.bounds[1])
				{
					if (u.bounds[1] < player.posY + GameScreen.toWorld(GameScreen.screenHeight() >> 1))
					{
						player.posY = u.bounds[3];
					}
					else
					{
						player.posY = u.bounds[1] - GameScreen.toWorld(GameScreen.screenHeight());
					}
				}
				else
				{
					if (u.bounds[0] < player.posX + GameScreen.toWorld(GameScreen.screenWidth() >> 1))
					{
						player.posX = u.bounds[2];
					}
					else
					{
						player.posX = u.bounds[0] - GameScreen.toWorld(GameScreen.screenWidth());
					}
				}
			}
		}
	}

	private static void unloadLevel()
	{
		inLevel = true;
		awaitingChoice = false;
		bubbleIndex = 0;
		bubbleNeedsRefresh = false;
		bonusTimer = 0;
		releaseAll();
		enterLevel(132, 0, 0, -1, -1);
		debugText = "UNLOAD ENTITIES --";
		// Exceptions while tearing down units are ignored so the level file still loads.
		try
		{
			Unit.activeActor = null;
			Unit.runAll();
			Unit.resetStatics2();
		}
		catch (Exception e)
		{
		}
		player2 = null;
		GameScreen.openResource(levelFiles[levelIndex]);
		applySaveBytes(GameScreen.readBytes(4));
		GameScreen.closeResource();
		Unit.updateAll();
		if (bossLevel)
			finishIntro();
		playSound(0, levelMusicIds[levelIndex], true);
		System.gc();
	}

	private static void initSaveData() throws Exception
	{
		flags = new byte[69];
		// Vibration (flags[3]) starts on. The sound flag flags[1] is left at 0.
		flags[8 + 1] = 1;
		flags[2 + 1] = 1;
		flags[3 + 1] = 1;
		flags[7 + 1] = 0;
		flags[-1 + 1] = (byte) blipColorsRed[0];
		difficulty = 0;
		coins = 0;
		colorBase = 0;
		meterValue = 0;
		playerStateB = 0;
	}

	private static void writeSaveData()
	{
		try
		{
			flags[1 + 1] = (byte) Platform.option;
			// With fastForward set, only the option byte is refreshed; progress fields keep
			// whatever is already in flags.
			if (!fastForward)
			{
				int packed = packEntityState();
				// Save slots sit one byte above their logical index (flags[40 + 1] for slot 40).
				// Ints are stored big-endian over four bytes.
				flags[40 + 1] = (byte) (packed >>> 24);
				flags[41 + 1] = (byte) (packed >>> 16);
				flags[42 + 1] = (byte) (packed >>> 8);
				flags[43 + 1] = (byte) (packed & 255);
				flags[44 + 1] = (byte) (playerStateB >>> 24);
				flags[45 + 1] = (byte) (playerStateB >>> 16);
				flags[46 + 1] = (byte) (playerStateB >>> 8);
				flags[47 + 1] = (byte) (playerStateB & 255);
				flags[23 + 1] = (byte) (coins >>> 24);
				flags[24 + 1] = (byte) (coins >>> 16);
				flags[25 + 1] = (byte) (coins >>> 8);
				flags[26 + 1] = (byte) (coins & 255);
				colorBase = coins;
				flags[7 + 1] = (byte) difficulty;
				flags[59 + 1] = (byte) (saveChecksum >>> 24);
				flags[60 + 1] = (byte) (saveChecksum >>> 16);
				flags[61 + 1] = (byte) (saveChecksum >>> 8);
				flags[62 + 1] = (byte) (saveChecksum & 255);
			}
			// Any failure while writing is swallowed, so a failed save leaves the stored record
			// unchanged without notice.
			GameScreen.writeRecord("FarCry2_v021", flags);
		}
		catch (Exception e)
		{
		}
	}

	private static void loadSaveData() throws Exception
	{
		flags = GameScreen.readRecord("FarCry2_v021");
		// No record yet: write defaults at once. fastForward stays set afterwards, so later
		// writeSaveData calls skip the progress fields until it is cleared.
		if (flags == null)
		{
			initSaveData();
			fastForward = true;
			writeSaveData();
		}
		else
		{
			Platform.setOption(flags[1 + 1]);
			if (!fastForward)
			{
				coins = colorBase = (((flags[23 + 1] & 255) << 24) | ((flags[24 + 1] & 255) << 16) | ((flags[25 + 1] & 255) << 8) | (flags[26 + 1] & 255));
				int packed = (((flags[40 + 1] & 255) << 24) | ((flags[41 + 1] & 255) << 16) | ((flags[42 + 1] & 255) << 8) | (flags[43 + 1] & 255));
				unpackEntityState(packed);
				playerStateB = meterValue = (((flags[44 + 1] & 255) << 24) | ((flags[45 + 1] & 255) << 16) | ((flags[46 + 1] & 255) << 8) | (flags[47 + 1] & 255));
				difficulty = flags[7 + 1];
				saveChecksum = (((flags[59 + 1] & 255) << 24) | ((flags[60 + 1] & 255) << 16) | ((flags[61 + 1] & 255) << 8) | (flags[62 + 1] & 255));
			}
		}
		// flags[0] must equal one of blipColorsRed; otherwise it falls back to the first entry.
		boolean found = false;
		for (int idx = 0; idx < blipColorsRed.length; ++idx)
		{
			if (blipColorsRed[idx] == flags[-1 + 1])
			{
				found = true;
				break;
			}
		}
		if (!found)
		{
			flags[-1 + 1] = (byte) blipColorsRed[0];
		}
	}

	private static void setSaveByte(int index, int value)
	{
		// Index 1 holds the sound flag and is never changed here. Other bytes are patched straight
		// into the stored record, not into flags.
		if (index == 1)
		{
			return;
		}
		byte[] bytes = GameScreen.readRecord("FarCry2_v021");
		bytes[index] = (byte) value;
		GameScreen.writeRecord("FarCry2_v021", bytes);
	}

	private static void restoreEntityState() throws Exception
	{
		if (player2 == null)
		{
			return;
		}
		int packed = (((flags[40 + 1] & 255) << 24) | ((flags[41 + 1] & 255) << 16) | ((flags[42 + 1] & 255) << 8) | (flags[43 + 1] & 255));
		unpackEntityState(packed);
		player2.stats2[2] = Unit.ammoCounts[player2.stats2[0]];
		if (player2.stats2[2] <= 0)
		{
			player2.advanceState();
		}
		player2.altStats[1] = Unit.ammoCounts[2];
		if (player2.altStats[1] > 0)
		{
			player2.altStats[4] = 0;
			player2.altStats[3] = 0;
		}
	}

	private static void rewriteSaveData()
	{
		try
		{
			// Keeps the first 7 bytes (settings) and resets everything else. The defaults are
			// written with fastForward set, then read back with it cleared, so coins and the
			// packed counts reload as zero.
			byte[] saved = new byte[7];
			for (int idx = 0; idx < 7; ++idx)
			{
				saved[idx] = flags[idx];
			}
			initSaveData();
			for (int idx = 0; idx < 7; ++idx)
			{
				flags[idx] = saved[idx];
			}
			fastForward = true;
			writeSaveData();
			fastForward = false;
			loadSaveData();
		}
		catch (Exception e)
		{
		}
	}

	private static int packEntityState()
	{
		if (Unit.ammoCounts != null && player2 != null && player2.stats2 != null)
		{
			Unit.ammoCounts[player2.stats2[0]] = player2.stats2[2];
			// Packed layout from bit 0: ammoCounts[11], [8] and [2] in 4 bits each, [10]/4 in 9
			// bits from bit 12, and [5] from bit 21. Each 4-bit count must stay within 0..15 and
			// [10]/4 below 512, or it spills into the next field. Example: [5]=1, [10]=8, [2]=3,
			// [8]=0, [11]=2 packs to 2106114.
			return ((((Unit.ammoCounts[5] << 9 | Unit.ammoCounts[10] / 4) << 4 | Unit.ammoCounts[2]) << 4 | Unit.ammoCounts[8]) << 4) | Unit.ammoCounts[11];
		}
		else
		{
			// -1 means nothing to pack; unpackEntityState skips -1.
			return -1;
		}
	}

	private static void unpackEntityState(int packed)
	{
		if (player2 == null || packed == -1)
		{
			return;
		}
		Unit.ammoCounts[11] = 15 & packed;
		Unit.ammoCounts[8] = 15 & packed >> 4;
		Unit.ammoCounts[2] = 15 & packed >> 8;
		Unit.ammoCounts[5] = packed >> 21;
		// Bits 12 and up hold ([5] << 9) + [10]/4, so subtracting [5] << 9 leaves [10]/4. The
		// remainder of [10]/4 is lost: 8 round-trips, 9 comes back as 8.
		Unit.ammoCounts[10] = ((packed >> 12) - (Unit.ammoCounts[5] << 9)) * 4;
	}

	private static void drawLocalizedText(int index, int slot, String text, int x, int y, int anchor)
	{
		if (useTextFallback)
		{
			GameScreen.setColor(textIds[slot]);
			GameScreen.drawString(text, x, y, anchor);
			return;
		}
		sprites[index].setPalette(slot);
		sprites[index].drawString(GameScreen.graphics, text, x, y, anchor);
	}

	private static void drawAnimFrame(int index, int slot, int x, int y, int anchor)
	{
		sprites[index].setPalette(slot);
		sprites[index].drawWrappedText(GameScreen.graphics, creditsText, fontWidths, x, y, scrollPos, creditScrollLimit, anchor);
	}

	private static void clearScreen(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
	}

	private static void fadeOut(Graphics graphics)
	{
		// Mode 6 ramps alpha up from 0 and mode 5 ramps it down from 255. bombCount must be
		// non-zero. Example: bombCount 10, ammoCount 4 gives alpha 153 in mode 6 and 102 in mode
		// 5.
		int alpha = 255 * (cellIndex == 6 ? bombCount - ammoCount : ammoCount) / bombCount;
		--ammoCount;
		int argb = alpha << 24;
		if (fadeBuffer == null)
		{
			fadeBuffer = new int[GameScreen.screenWidth() * 8];
		}
		for (int idx = 0; idx < GameScreen.screenWidth() * 8; ++idx)
		{
			fadeBuffer[idx] = argb;
		}
		// Fills the screen in 8-row strips so the buffer only needs width*8 ints.
		for (int y = 0; y < GameScreen.screenHeight(); y += 8)
		{
			graphics.drawRGB(fadeBuffer, 0, GameScreen.screenWidth(), 0, y, GameScreen.screenWidth(), 8, true);
		}
		if (ammoCount == 0)
		{
			cellIndex = -1;
		}
	}

	private static void drawTransition(Graphics graphics)
	{
		switch (cellIndex)
		{
		// Case 0 lasts a single frame. Case 1 keeps the screen black until cellIndex changes.
		case 0:
			cellIndex = -1;
			return;
		case 1:
			clearScreen(graphics);
			return;
		case 5:
		case 6:
			fadeOut(graphics);
		}
	}

	private static void drawProgressBar(int value, int max)
	{
		GameScreen.setColor(0);
		GameScreen.fillRect(300, 15, 40, 8);
		GameScreen.setColor(65280);
		// max must be non-zero. Example: 3 of 4 fills 30 of 40 pixels.
		GameScreen.fillRect(300, 15, 40 * value / max, 8);
		GameScreen.setColor(16777215);
		GameScreen.drawRect(300, 15, 40, 8);
	}

	private static void createLightImages()
	{
		int[] dark = new int[625];
		int[] light = new int[6400];
		int[] clear = new int[625];
		int p = 0;
		int y;
		int x;
		for (y = 0; y < 25; ++y)
		{
			for (x = 0; x < 25; ++x)
			{
				// 0x11000000 is a faint black and 0x99000000 a denser black.
				clear[p] = 285212672;
				dark[p++] = -1728053248;
			}
		}
		p = 0;
		for (y = 0; y < 80; ++y)
		{
			int dy = y - 40;
			for (x = 0; x < 80; ++x)
			{
				int dx = x - 40;
				// Inside radius 40 the pixels are fully transparent. Row 40 and column 40 stay
				// dark.
				if (dy * dy + dx * dx < 1600 && (y <= 39 || y >= 41) && (x <= 39 || x >= 41))
				{
					light[p] = 16777215;
				}
				else
				{
					light[p] = -1728053248;
				}
				p++;
			}
		}
		gradientTop = Image.createRGBImage(clear, 25, 25, true);
		dotImage = Image.createRGBImage(dark, 25, 25, true);
		gradientBottom = Image.createRGBImage(light, 80, 80, true);
	}

	private static void drawLantern(int cx, int cy)
	{
		if (screenDirty)
		{
			screenDirty = false;
			GameScreen.setColor(16777215);
			GameScreen.fillRect(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
		}
		// Anchor 3 centres the light circle on (cx, cy). Dark tiles then cover above and below it.
		GameScreen.drawImage(gradientBottom, cx, cy, 3);
		if (Unit.retreating)
		{
			if (player2.stats2[0] == 11)
			{
				sprites[9].drawFrame(GameScreen.graphics, 232, cx, cy, 0);
			}
			else
			{
				sprites[9].drawFrame(GameScreen.graphics, 202, cx, cy, 0);
			}
		}
		else if ((System.currentTimeMillis() & 512L) != 0L) // 利用时间戳实现闪烁效果
		{
			sprites[9].drawFrame(GameScreen.graphics, 203, cx, cy, 0);
		}
		// 光圈以外的区域用暗色块覆盖
		for (int x = 0; x < GameScreen.screenWidth(); x += 25)
		{
			for (int y = cy - 40; y > 0; y -= 25)
			{
				GameScreen.drawImage(dotImage, x, y, 36);
			}
		}
		for (int x = 0; x < GameScreen.screenWidth(); x += 25)
		{
			for (int y = cy + 40; y < GameScreen.screenHeight(); y += 25)
			{
				GameScreen.drawImage(dotImage, x, y, 20);
			}
		}
		// Clipping to the circle's 80-row band stops the side tiles overdrawing the tiles above
		// and below.
		GameScreen.graphics.setClip(0, cy - 40, GameScreen.screenWidth(), 80);
		for (int x = cx - 40; x > 0; x -= 25)
		{
			for (int y = cy - 40; y < cy + 40; y += 25)
			{
				GameScreen.drawImage(dotImage, x, y, 24);
			}
		}
		for (int x = cx + 40; x < GameScreen.screenWidth(); x += 25)
		{
			for (int y = cy - 40; y < cy + 40; y += 25)
			{
				GameScreen.drawImage(dotImage, x, y, 20);
			}
		}
		GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
	}

	public static void setPlayerLevel(int levelValue, int levelMax)
	{
		playerLevel = levelMax;
		difficultyLevel = levelValue;
		gameTicks = GameScreen.nextInt(0, 4);
		if (difficultyLevel > 1 && !Unit.airborne && !menuOpen)
		{
			FadeTransition.reset();
		}
	}

	/** 更新所有实体的绘制位置（世界坐标 −摄像机偏移） */
	private static void updateEntityDrawPositions()
	{
		Unit cur = Unit.activeActor;
		int camX = Platform.cameraX(1);
		int camY = Platform.cameraY(1);
		while (cur != null)
		{
			cur.bounds[0] = cur.extras[0] - camX;
			cur.bounds[1] = cur.extras[1] - camY;
			cur.bounds[2] = cur.extras[2] - camX;
			cur.bounds[3] = cur.extras[3] - camY;
			cur = cur.next;
		}
	}

	private static void setSoundOn(boolean on)
	{
		flags[1] = (byte) (on ? 1 : 0);
	}

	private static boolean isSoundOn()
	{
		return flags[1] == 1;
	}

	static void playSound(int channel, int soundId, boolean loop)
	{
		// Sound id 0 never loops.
		System.out.println("in src startSound :" + soundId + "   loop is :" + loop);
		if (soundId == 0)
		{
			loop = false;
		}
		playSoundInternal(channel, soundId, loop);
	}

	static void playSoundInternal(int channel, int soundId, boolean loop)
	{
		try
		{
			if (isSoundOn())
			{
				int volumeMode = 1;
				// Every sound plays on platform channel 0. channel only picks the volume mode, and
				// only channel 0 remembers a looping id for resuming.
				if (channel == 0)
				{
					volumeMode = 0;
				}
				if (soundId == 0)
				{
					volumeMode = 1;
				}
				Platform.startSound(0, soundId, volumeMode, 100, 0);
				if (channel == 0)
				{
					pendingCount = loop ? soundId : -1;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void stopChannel(int channel) throws Exception
	{
		if (isSoundOn() && channel == 0)
		{
			Platform.stopSound(channel);
			// Unlike releaseChannel, this also forgets the looping id, so the music is not
			// restarted after a resume.
			pendingCount = -1;
		}
	}

	private static void releaseChannel(int channel) throws Exception
	{
		if (isSoundOn() && channel == 0)
		{
			Platform.stopSound(channel);
		}
	}

	private static void triggerStageEvent()
	{
		if (gameMode == 12)
		{
			playSound(1, 7, false);
		}
	}

	private static void updateMusicTimer()
	{
		if (GameScreen.resumed && pendingCount >= 0 && !bossDefeated)
		{
			// After a resume, waits 1250 units of frameTime before restarting the remembered loop.
			// With a frameTime of 50 that is 25 frames.
			pendingIndex = 1250;
		}
		if (pendingIndex > 0)
		{
			pendingIndex -= GameScreen.frameTime;
			if (pendingIndex < 0)
			{
				pendingIndex = -1;
				playSound(0, pendingCount, true);
			}
		}
		Platform.updateSound();
	}

	private static void setVibrationOn(boolean on)
	{
		flags[3] = (byte) (on ? 1 : 0);
	}

	private static boolean isVibrationOn()
	{
		return flags[3] == 1;
	}

	/** 根据设置触发震动 */
	public static void vibrate(int duration)
	{
		if (isVibrationOn())
		{
			GameScreen.startVibration(duration);
		}
	}
}
