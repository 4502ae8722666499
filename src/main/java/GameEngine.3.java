import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static menu state plus list drawing and integer vector helpers. An itemIds entry with the high
 * bit set is a disabled row: it is drawn, but the cursor skips it and it gets no menu region.
 */
public final class GameEngine extends GameScreen implements ScreenMetrics, Drawable {

    public static int frameCounter2;
    public static int elapsedTime;
    public static boolean paused2;
    public static int currentSlot = -1;
    public static int activeItem = -1;
    public static boolean paused3 = false;
    public static int bottomIconId = 0;
    public static boolean hasPendingAction = false;
    public static int introPhase2;
    public static int cursorIndex;
    public static boolean allowBack;
    public static int animTimer;
    public static int animTick;
    public static int[] slotValues = new int[8];
    public static int[] itemIds = new int[20];
    public static int cursor;
    public static int autoScrollTimer;
    public static int itemCount;
    public static int eventCount;
    public static int highlightOffset = 9999;
    public static boolean hasOverflow;
    public static final int[] keyCodes = { 70, 42, 41, 44, 48, 49, 51, 54 };
    public static final int[][] iconPairs = { { 212, 0 }, { 213, 1 }, { 214, 2 }, { 215, 3 } };
    public static final int[] blockedTiles = { 30, 31 };
    public static int[] blipColorsRed;
    static int[] entryEnd;
    static int[] blipColorsGreen;
    public static int fadeCount;
    static int frameLimit;
    public static boolean menuInputLock;
    public static boolean selectPressed;
    public static boolean actionQueued;

    public static int animationTicks;
    public static Image[] backgroundImages;
    public static FrameSet[] sprites;
    public static FrameSet menuSheet;
    public static Sprite cursorSprite;
    public static String messageText;
    public static int messageHeight;
    public static int scrollTop;
    public static int colorBase;
    public static int coins;
    public static boolean enemyMapsReady;
    public static int meterValue;
    public static Unit player2;
    public static int difficulty;
    public static byte[] flags;
    public static short[] measuredWidths;
    static boolean inputPending;
    static int currentSprite;

    private static void drawHud(Graphics graphics) {
        // The three fields are restored after drawing, so the temporary targets affect only this
        // selection bar.
        int savedSlot = currentSlot;
        int savedActive = activeItem;
        boolean savedPaused = paused3;
        if (introPhase2 == 1) {
            if (allowBack) setMenuTargets(2, 0, false);
            else setMenuTargets(-1, 0, false);
        } else {
            setMenuTargets(-1, 1, false);
        }
        drawSelectionBar();
        setMenuTargets(savedSlot, savedActive, savedPaused);
    }

    private static void setItems(int selected, int[] items, int visibleCount) {
        if (items.length <= visibleCount)
            hasOverflow = false;
        else
            hasOverflow = true;
        // itemIds holds 20 entries, so items must not be longer than that.
        itemCount = items.length;
        for (int i = 0; i < itemCount; i++)
            itemIds[i] = items[i];
        setWindow(selected, visibleCount);
        GameScreen.refreshView();
    }

    private static void showChoices() {
        // Removals run before the relabelling of 44, and adjustStat changes only the first match.
        // Item 70 is removed outright; item 41 is only disabled.
        setItems(0, keyCodes, 5);
        scrollTop = 0;
        if (difficulty == 0)
            removeItem(70, true);
        if (flags[56] == 0)
            removeItem(41, false);
        int choice;
        // Choice 0 leaves item 44 as it is. -1 removes it, and 1 or 2 replace it with 45 or 46.
        if ((choice = Settings.menuChoice()) == 0) return;
        if (choice == -1) {
            removeItem(44, true);
        } else if (choice == 1) {
            adjustStat(44, 45);
        } else if (choice == 2) {
            adjustStat(44, 46);
        }
    }

    private static void updateVisibleCount() {
        currentSprite = slotValues[5];
        itemCount = 0;
        // itemCount becomes the first of slots 0..9 holding a positive flag index (from position 2
        // on) whose flag is clear. A match in slot 0 leaves 0, which the last step turns into 10,
        // the same as no match.
        for (int slot = 0; slot < 10; slot++) {
            for (int part = 2; part < slotTable[slot].length; part++) {
                if (slotTable[slot][part] > 0 && flags[slotTable[slot][part]] == 0) {
                    itemCount = slot;
                    break;
                }
            }
            if (itemCount != 0) break;
        }
        if (itemCount == 0) itemCount = 10;
    }

    private static void setWindow(int slot, int visible) {
        autoScrollTimer = 0;
        eventCount = visible;
        // A negative slot starts at row 0. Otherwise the saved cursor is used, scrolled so it
        // lands on the last visible row. For example, eventCount 5 and cursor 7 give
        // autoScrollTimer 3, showing rows 3..7.
        cursor = slot < 0 ? 0 : slotValues[slot];
        if (cursor > itemCount) cursor = 0;
        if (cursor > eventCount - 1)
            autoScrollTimer = cursor - (eventCount - 1);
    }

    private static void removeItem(int item, boolean shift) {
        int removed = 0;
        for (int index = 0; index < itemCount; index++) {
            if (itemIds[index] == item) {
                // the high bit marks an entry as disabled
                itemIds[index] |= Integer.MIN_VALUE;
                if (shift) removed = 1;
            }
            // Once the matching entry is found with shift set, each later entry moves down one
            // place and overwrites it. Without shift, the entry stays in place and only carries
            // the disabled bit.
            if (removed != 0) itemIds[index] = itemIds[index + 1];
        }
        // After a shifting removal, the cursor is clamped and the view rescrolled, so the cursor
        // stays within the new count.
        if (removed != 0) {
            itemCount--;
            if (cursor > itemCount) cursor = 0;
            if (cursor > eventCount - 1)
                autoScrollTimer = cursor - (eventCount - 1);
        }
    }

    private static void adjustStat(int from, int to) {
        for (int index = 0; index < itemCount; index++) {
            if (itemIds[index] == from) {
                itemIds[index] = to;
                return;
            }
        }
    }

    private static void handleInput() {
        // While actionQueued is set, drawSideList is still animating the chosen row, so input is
        // ignored until selectPressed is raised.
        if (actionQueued) return;
        if (isSelectionActive() && menuInputLock) {
            // A pointer selection replaces the cursor with the row id of the touched region.
            // Clearing the lock applies it only once.
            cursor = getMenuRegionId();
            menuInputLock = false;
            inputPending = true;
            return;
        }
        int key;
        if ((key = GameScreen.pollInput()) == 1 || key == 8) {
            // This loop ends only if at least one entry is enabled. Moving up past row 0 wraps to
            // the last entry and scrolls to max(0, itemCount - eventCount), so a full last page
            // shows.
            do {
                cursor--;
                if (cursor < autoScrollTimer) autoScrollTimer--;
                if (cursor < 0) {
                    cursor = itemCount - 1;
                    autoScrollTimer = 0 > itemCount - eventCount ? 0 : itemCount - eventCount;
                }
            } while ((itemIds[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            inputPending = true;
        }
        if (key == 2 || key == 14) {
            // Same rule as the upward loop. Stepping past the end wraps to entry 0 and resets the
            // scroll, so autoScrollTimer works as the index of the first visible row.
            do {
                cursor++;
                if (cursor > autoScrollTimer + eventCount - 1) autoScrollTimer++;
                if (cursor == itemCount) {
                    cursor = 0;
                    autoScrollTimer = 0;
                }
            } while ((itemIds[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            inputPending = true;
        }
    }

    private static void drawItemList(Graphics graphics, int top) {
        int pad = 0;
        int hintX = -1;
        int hintY = -1;
        // This centres the visible rows on top, with rows 41 px apart. For example, 5 visible rows
        // start at top - (4*41)/2 = top - 82.
        int rowY = top - ((((itemCount < eventCount ? itemCount : eventCount) - 1) * 41) >> 1);
        int drawnCount = 0;
        int selectedDrawn = 0;
        clearMenuSelection();
        // With itemCount 0 this loop never runs, so the modulo below is never taken by zero.
        for (int row = 0; row < (itemCount < eventCount ? itemCount : eventCount); row++) {
            int idx;
            if ((idx = (autoScrollTimer + row) % itemCount) >= 0) {
                // The mask drops the top four bits, including the disabled bit, to get the text
                // id.
                String label = getText(itemIds[idx] & 0xFFFFFFF);
                sprites[3].setText(label.toUpperCase());
                int textWidth = FrameSet.lastTextWidth();
                int rowHeight = FrameSet.lastTextHeight() + 20;
                if ((itemIds[idx] & Integer.MIN_VALUE) == Integer.MIN_VALUE)
                    sprites[3].setFrame(3);
                else if (row + autoScrollTimer == cursor) {
                    selectedDrawn = drawnCount;
                    sprites[3].setFrame(1);
                    sprites[17].drawFrame(GameScreen.screenGraphics, 55, 320, rowY -
                            (rowHeight >> 1) + 6, 0);
                } else
                    sprites[3].setFrame(5);
                int hasHint = 0;
                int savedAnchorX = sprites[3].anchorX;
                // This is an exact match, so a disabled 44/45/46 gets no hint. Frame 2 replaces
                // the selected or normal frame set above.
                if (itemIds[idx] == 44 || itemIds[idx] == 45 || itemIds[idx] == 46) {
                    hasHint = 1;
                    sprites[3].setFrame(2);
                    if (itemIds[idx] == 46) sprites[3].anchorX = savedAnchorX - 2;
                }
                if (hasHint != 0 && textWidth > maxTextWidth) {
                    // labels wider than the row scroll sideways inside a clip
                    GameScreen.screenGraphics.setClip(11, 0, maxTextWidth, GameScreen.screenHeight());
                    int labelX = GameScreen.max(0, GameScreen.min(GameScreen.screenWidth() - 42 - textWidth, scrollTop));
                    sprites[3].drawText(graphics, label.toUpperCase(), 21 + labelX, rowY, 6);
                    GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
                    // scrollTop drifts left every frame by 40*scrollSpeed >> 10. It jumps back to
                    // 30 once the label's end passes the clip width.
                    scrollTop -= 40 * GameScreen.scrollSpeed >> 10;
                    if (10 + scrollTop + textWidth + 30 < maxTextWidth) scrollTop = 30;
                } else
                    sprites[3].drawText(graphics, label.toUpperCase(), GameScreen.screenWidth() >> 1, rowY, 3);
                // This undoes the 2 px shift applied to item 46.
                sprites[3].anchorX = savedAnchorX;
                if (Settings.isHintEnabled() && hasHint != 0) {
                    // Only one hint icon is drawn, at the last hinted row. It sits right of labels
                    // up to 155 px wide, otherwise below-right with x at least 190.
                    if (textWidth <= 155) {
                        hintX = ((GameScreen.screenWidth() + textWidth) >> 1) + 7;
                        hintY = rowY - 2;
                    } else {
                        hintX = GameScreen.max(190, ((GameScreen.screenWidth() + textWidth) >> 1) - 30);
                        hintY = rowY + 18;
                    }
                }
                // Disabled rows get no region. drawnCount and selectedDrawn therefore count
                // enabled rows only, not list positions.
                if ((itemIds[idx] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                    setMenuRegion(drawnCount, idx, 11, -2 + rowY - (rowHeight >> 1), 619, rowHeight);
                    drawnCount++;
                }
            }
            rowY += 41;
        }
        if (hintX != -1 || hintY != -1)
            Settings.drawImage(graphics, backgroundImages[1], hintX, hintY, 6);
        setSelectedMenu(selectedDrawn);
    }

    private static void drawScrollFrames(int centerY) {
        int topY = centerY - ((((itemCount < eventCount ? itemCount : eventCount) - 1) * 41) >> 1);
        // The gap pulses with elapsedTime. highlightOffset keeps the previous frame's gap, and its
        // start value of 9999 puts those frames far off screen on the first draw.
        int gap = 40 + GameScreen.scaleValue(2 * GameScreen.wave(elapsedTime >> 1));
        sprites[9].drawFrame(GameScreen.screenGraphics, 165, GameScreen.screenWidth() >> 1, topY - highlightOffset, 0);
        sprites[9].drawFrame(GameScreen.screenGraphics, 159, GameScreen.screenWidth() >> 1, topY - gap, 0);
        setHitArea(3, -1, 9, (GameScreen.screenWidth() >> 1) - 45, topY - gap - 15, 90, 30);
        int bottomY = topY + 41 * (itemCount < eventCount ? itemCount : eventCount);
        bottomY -= 41;
        sprites[9].drawFrame(GameScreen.screenGraphics, 163, GameScreen.screenWidth() >> 1, bottomY + highlightOffset, 0);
        sprites[9].drawFrame(GameScreen.screenGraphics, 141, GameScreen.screenWidth() >> 1, bottomY + gap, 0);
        setHitArea(4, -2, 10, (GameScreen.screenWidth() >> 1) - 45, bottomY + gap - 15, 90, 30);
        highlightOffset = gap;
    }

    private static void drawSideList(Graphics graphics, int baseY) {
        sprites[2].setFrame(0);
        sprites[9].drawFrame(GameScreen.screenGraphics, 234, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, 0);
        // Rows are 37 px apart, but centring uses 18 px per row, half of 36.
        int y = baseY - ((itemCount < eventCount ? itemCount : eventCount) - 1) * 18;
        setHitArea(3, -1, 9, 288, y - 40 - 9, 40, 30);
        int drawn = 0;
        int selectedDrawn = 0;
        clearMenuSelection();
        for (int row = 0; row < (itemCount < eventCount ? itemCount : eventCount); row++) {
            int slotIdx;
            if ((slotIdx = (autoScrollTimer + row) % itemCount) >= 0) {
                String label = getText(itemIds[slotIdx] & 0xFFFFFFF);
                sprites[2].setText(label.toUpperCase());
                int height = FrameSet.lastTextHeight();
                if (row + autoScrollTimer == cursor) {
                    selectedDrawn = drawn;
                    // The selected marker alternates frames 40 and 39 each draw while
                    // animationTicks counts down. At zero the queued action turns into
                    // selectPressed.
                    if (actionQueued) {
                        if (animationTicks > 0) {
                            if (animationTicks % 2 == 0)
                                sprites[17].drawFrame(GameScreen.screenGraphics, 40, (GameScreen.screenWidth() >> 1) -
                                        10, y - (height >> 1) + 5 + 2, 0);
                            else {
                                sprites[17].drawFrame(GameScreen.screenGraphics, 39, GameScreen.screenWidth() >> 1, y -
                                        (height >> 1) + 5, 0);
                            }
                            animationTicks--;
                        } else {
                            actionQueued = false;
                            selectPressed = true;
                        }
                    } else
                        sprites[17].drawFrame(GameScreen.screenGraphics, 40, (GameScreen.screenWidth() >> 1) - 10,
                                y - (height >> 1) + 5 + 2, 0);
                }
                sprites[2].drawText(graphics, label.toUpperCase(), 308, y, 3);
                height += 20;
                if ((itemIds[slotIdx] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                    setMenuRegion(drawn, slotIdx, 250, y - (height >> 1), 113, height);
                    drawn++;
                }
            }
            y += 37;
        }
        // This steps back from one past the last row to the last row itself.
        y -= 37;
        int gap = 10 + GameScreen.scaleValue(2 * GameScreen.wave(elapsedTime >> 1));
        sprites[9].drawFrame(GameScreen.screenGraphics, 216, 308, y + gap - -20, 0);
        y = baseY - ((itemCount < eventCount ? itemCount : eventCount) - 1) * 18;
        sprites[9].drawFrame(GameScreen.screenGraphics, 218, 308, y - gap - 14, 0);
        setSelectedMenu(selectedDrawn);
        setHitArea(4, -2, 10, 288, y + gap - -50, 40, 30);
    }

    private static void drawStageInfo(Graphics graphics) {
        sprites[3].setFrame(2);
        sprites[3].drawText(graphics, getText(207 + currentSprite), GameScreen.screenWidth() >> 1, 150, 17);
        // Index 1 of a slotTable row is a flag index, with -1 meaning none. A clear flag shows
        // text 60 instead of the stage description.
        if (slotTable[currentSprite][1] != -1 && flags[slotTable[currentSprite][1]] == 0)
            drawLocalizedText(2, 0, sprites[2].fitText(getText(60), 470), GameScreen.screenWidth() >> 1, 195, 3);
        else
            drawLocalizedText(2, 0, sprites[2].fitText(getText(183 + currentSprite), 470), 94, 182, 20);
    }

    private static void drawDetailPanel(Graphics graphics, int offset, int iconIndex, boolean portrait) {
        if (portrait) {
            sprites[9].drawFrame(GameScreen.screenGraphics, 211, (GameScreen.screenWidth() >> 1) + 0, 175, 0);
            menuSheet.frameIndex = iconPairs[iconIndex][1];
            menuSheet.drawFrame(GameScreen.screenGraphics, 30, 210, 160, 0);
            sprites[9].drawFrame(GameScreen.screenGraphics, iconPairs[iconIndex][0], (GameScreen.screenWidth() >> 1) + 0, 175, 0);
            sprites[3].setFrame(5);
            sprites[3].drawText(graphics, getText(232), (GameScreen.screenWidth() >> 1) + 0, 90, 3);
            sprites[2].setFrame(0);
            // iconIndex must be 0..3 to match the four iconPairs rows and the text id blocks.
            sprites[2].drawText(graphics, getText(233 + iconIndex), 300, 120, 36);
            sprites[2].drawText(graphics, getText(238 + iconIndex), 300, 156, 36);
            messageText = getText(242 + iconIndex);
            sprites[2].setText(messageText);
            messageHeight = sprites[2].lineCount;
            measuredWidths = sprites[2].wrapLines(messageText, 168);
            sprites[2].drawWrapped(graphics, messageText, measuredWidths, 300, 175, 0, 999, 20);
        } else {
            // A non-zero offset restricts drawing to x 130..215, so the sliding sprite shows only
            // inside that strip.
            if (offset != 0)
                GameScreen.screenGraphics.setClip(130, 0, 85, GameScreen.screenHeight());
            menuSheet.frameIndex = iconPairs[iconIndex][1];
            cursorSprite.setPosition(215 + offset, 292);
            cursorSprite.refresh();
            GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        }
    }

    private static void drawStatsPanel(Graphics graphics) {
        sprites[9].drawFrame(GameScreen.screenGraphics, 83, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, 0);
        // The tens digit picks the frame set and the ones digit the frame. For example, cooldown
        // 27 gives set 2 (5 if enemyMapsReady is false) and frame 7.
        int tens = player2.cooldown / 10;
        if (!enemyMapsReady) tens += 3;
        Unit.alternateFrameSets[0].setFrame(tens);
        Unit.alternateFrameSets[0].frameIndex = player2.cooldown % 10;
        Unit.alternateFrameSets[0].drawFrame(GameScreen.screenGraphics, 30, 131, 54, 0);
        new StringBuffer().append("mmp : ").append(player2.cooldown % 10);
        // The clip reveals part of the full bar. meterValue 10 gives 60 px, and 5 gives 30 px.
        int barWidth = 60 * meterValue / 10;
        GameScreen.screenGraphics.setClip(246, 0, barWidth, GameScreen.screenHeight());
        sprites[9].drawFrame(GameScreen.screenGraphics, 84, GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1, 0);
        GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        sprites[3].setFrame(0);
        sprites[3].drawText(graphics, getText(68), GameScreen.screenWidth() >> 1, 13, 3);
        colorBase = coins;
        drawLocalizedText(2, 0, new StringBuffer().append(colorBase).toString(), GameScreen.screenWidth() / 3 -
                35, (GameScreen.screenHeight() >> 1) - 40, 17);
        drawLocalizedText(2, 0, new StringBuffer().append(Unit.ammoCounts[5]).toString(), 315, (GameScreen.screenHeight() >> 1) - 25, 17);
        // These counters show when either flag is set, or otherwise only while the count is
        // positive. Count 10 is shown divided by 4, so 9 shows 2.
        if (flags[54] == 0 && flags[52] == 0) {
            if (Unit.ammoCounts[10] > 0)
                drawLocalizedText(2, 0, new StringBuffer().append(Unit.ammoCounts[10] / 4).toString(), 705, (GameScreen.screenHeight() >> 1) + 2, 17);
        } else
            drawLocalizedText(2, 0, new StringBuffer().append(Unit.ammoCounts[10] / 4).toString(), 705, (GameScreen.screenHeight() >> 1) + 2, 17);
        if (flags[53] == 0 && flags[28] == 0) {
            if (Unit.ammoCounts[8] > 0)
                drawLocalizedText(2, 0, new StringBuffer().append(Unit.ammoCounts[8]).toString(), 315, (GameScreen.screenHeight() >> 1) + 35, 17);
        } else
            drawLocalizedText(2, 0, new StringBuffer().append(Unit.ammoCounts[8]).toString(), 315, (GameScreen.screenHeight() >> 1) + 35, 17);
        if (Unit.ammoCounts[11] > 0)
            drawLocalizedText(2, 0, new StringBuffer().append(Unit.ammoCounts[11]).toString(), 315, (GameScreen.screenHeight() >> 1) + 71, 17);
        // Badges form two rows of four, 16 px apart, with the second row 18 px lower and odd slots
        // raised 4 px. Slot 5 is at (159, 101). A done badge takes priority over an unlocked one.
        for (int slot = 0; slot < 8; slot++) {
            int x = 143 + slot % 4 * 16;
            int y = 87 + (slot < 4 ? 0 : 18);
            if (slot % 2 == 1) y -= 4;
            if (isDoneSlot(slot))
                sprites[9].drawFrame(GameScreen.screenGraphics, 241, x, y, 0);
            else if (isUnlockedSlot(slot))
                sprites[9].drawFrame(GameScreen.screenGraphics, 240, x, y, 0);
        }
    }

    private static String formatSingle(String pattern, String arg) {
        return formatPattern(pattern, new String[] { arg });
    }

    // replaces each "%s<digit>" in the pattern with args[digit]
    public static String formatPattern(String pattern, String[] args) {
        String result = "";
        int firstPercent;
        if ((firstPercent = pattern.indexOf('%')) < 0)
            return pattern;
        int copyStart = 0;
        int pos = 0;
        do {
            if ((pos = pattern.indexOf('%', pos)) >= 0 && pos != pattern.length() - 1) {
                if (pattern.charAt(pos + 1) != 's') {
                    new StringBuffer().append("Invalid string format pattern '").append(pattern).append(
                            "'");
                }
                int argIndex;
                if ((argIndex = pattern.charAt(pos + 2) - 48) >= 0 && argIndex <= 9) {
                    String partial = new StringBuffer().append(result).append(pattern.substring(copyStart,
                            pos)).toString();
                    result = new StringBuffer().append(partial).append(args[argIndex]).toString();
                    pos = copyStart = pos + 3;
                } else pos++;
            } else {
                result = new StringBuffer().append(result).append(pattern.substring(copyStart)).toString();
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    /**
     * A missing string becomes "", so callers never receive null.
     */
    static String getText(int textId) {
        String text;
        if ((text = GameScreen.getString(textId)) != null)
            return text;
        return "";
    }

    public static final boolean hasFlag(int value, int mask) {
        if ((value & mask) != 0)
            return true;
        return false;
    }

    public static final int combineFlags(int left, int right) {
        return left | right;
    }

    public static final int clearFlags(int value, int mask) {
        return value &= ~mask;
    }

    /**
     * This is true only while the combo is held and at least delayMs have passed since
     * GameScreen.lastTickTime.
     */
    public static boolean isTimeElapsed(int combo, long delayMs) {
        if (checkKeyCombo(combo) && System.currentTimeMillis() - GameScreen.lastTickTime >= delayMs)
            return true;
        return false;
    }

    /**
     * Combos 0 and 4 use the same keys that move the menu cursor up and down. Each odd combo
     * accepts the keys of both neighbouring even combos together, or one dedicated key. Any other
     * value returns false.
     */
    public static boolean checkKeyCombo(int combo) {
        boolean pressed = false;
        switch (combo) {
            case 0 :
                if (GameScreen.isKeyHeld(1) || GameScreen.isKeyHeld(8))
                    pressed = true;
                break;
            case 1 :
                if (GameScreen.isKeyHeld(1) && GameScreen.isKeyHeld(4) || GameScreen.isKeyHeld(9) ||
                        GameScreen.isKeyHeld(8) && GameScreen.isKeyHeld(12))
                    pressed = true;
                break;
            case 2 :
                if (GameScreen.isKeyHeld(4) || GameScreen.isKeyHeld(12))
                    pressed = true;
                break;
            case 3 :
                if (GameScreen.isKeyHeld(2) && GameScreen.isKeyHeld(4) || GameScreen.isKeyHeld(15) ||
                        GameScreen.isKeyHeld(14) && GameScreen.isKeyHeld(12))
                    pressed = true;
                break;
            case 4 :
                if (GameScreen.isKeyHeld(2) || GameScreen.isKeyHeld(14))
                    pressed = true;
                break;
            case 5 :
                if (GameScreen.isKeyHeld(2) && GameScreen.isKeyHeld(3) || GameScreen.isKeyHeld(13) ||
                        GameScreen.isKeyHeld(14) && GameScreen.isKeyHeld(10))
                    pressed = true;
                break;
            case 6 :
                if (GameScreen.isKeyHeld(3) || GameScreen.isKeyHeld(10))
                    pressed = true;
                break;
            case 7 :
                if (GameScreen.isKeyHeld(1) && GameScreen.isKeyHeld(3) || GameScreen.isKeyHeld(7) ||
                        GameScreen.isKeyHeld(8) && GameScreen.isKeyHeld(10))
                    pressed = true;
        }
        return pressed;
    }

    /**
     * This is the sum of the absolute values minus about 11/16 of the larger. For example, (30,
     * 40) gives 70 - 20 - 10 + 2 = 42.
     */
    public static int approxDistance(int dx, int dy) {
        int absA = dx < 0 ? -dx : dx;
        int absB = dy < 0 ? -dy : dy;
        int maxAbs = GameScreen.max(absA, absB);
        return absA + absB - (maxAbs >> 1) - (maxAbs >> 2) + (maxAbs >> 4);
    }

    public static boolean isWithin(int[] point, int[] other, int range) {
        return isWithinRange(point[0], point[1], other[0], other[1], range);
    }

    public static boolean isWithinRange(int x1, int y1, int x2, int y2, int range) {
        int dist;
        // The range test is strict, so a distance equal to range is outside.
        if ((dist = approxDistance(x1 - x2, y1 - y2)) < range)
            return true;
        return false;
    }

    public static final int[] subtractVectors(int[] first, int[] second) {
        int[] result;
        (result = new int[2])[0] = first[0] - second[0];
        result[1] = first[1] - second[1];
        return result;
    }

    public static final int[] newVector() {
        return new int[2];
    }

    public static final int[] makeVector(int x, int y) {
        int[] v;
        setVector(v = new int[2], x, y);
        return v;
    }

    private static void setVector(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    public static final void normalizeVector(int[] v) {
        int length;
        // Vectors shorter than 4 are left unscaled, which keeps the divisor away from zero.
        if ((length = approxDistance(v[0], v[1])) < 4)
            return;
        int x = v[0];
        int lenX = length;
        int xCopy = x;
        v[0] = GameScreen.toFixedPoint(x) / lenX;
        int y = v[1];
        int lenY = length;
        int yCopy = y;
        v[1] = GameScreen.toFixedPoint(y) / lenY;
    }

    private static int crossProduct(int[] first, int[] second) {
        int ax = first[0];
        int bx = second[0];
        int axCopy = ax;
        int ay = first[1];
        int by = second[1];
        int ayCopy = ay;
        // This is the sum of the component products, each shifted right 8. The direction tests
        // compare it against 254 or 251.
        return (ax * bx >> 8) + (ay * by >> 8);
    }

    /**
     * The result is in 0..31: even values fall on one of the 16 DIRECTIONS, and odd values lie
     * halfway between two neighbours.
     */
    public static int nearestDirection(int[] from, int[] to) {
        int dir = directionOfDelta(from, to);
        int[] delta;
        normalizeVector(delta = subtractVectors(from, to));
        int sector = dir << 1;
        int dotCenter;
        if ((dotCenter = crossProduct(Unit.DIRECTIONS[sector], delta)) >= 254)
            return sector << 1;
        int prev = (sector + 15) % 16;
        int next = (sector + 1) % 16;
        int dotPrev = crossProduct(Unit.DIRECTIONS[prev], delta);
        int dotNext = crossProduct(Unit.DIRECTIONS[next], delta);
        int bestDot = 0;
        int bestSector = 0;
        if (dotPrev > dotNext) {
            bestDot = dotPrev;
            bestSector = prev;
        } else {
            // Equal neighbour scores keep the centre direction.
            if (dotPrev >= dotNext)
                return sector << 1;
            bestDot = dotNext;
            bestSector = next;
        }
        if (bestDot >= 254)
            return bestSector << 1;
        // prev*2+1 lies between prev and the centre, and next*2-1 (mod 32) between the centre and
        // next.
        if (bestSector == prev)
            return ((bestSector << 1) + 1) % 32;
        return ((bestSector << 1) + 31) % 32;
    }

    /**
     * This returns a 16-entry DIRECTIONS index: the centre, or whichever neighbour scores higher,
     * with ties keeping the centre.
     */
    public static int crossSign(int[] from, int[] to) {
        int dir = directionOfDelta(from, to);
        int[] delta;
        normalizeVector(delta = subtractVectors(from, to));
        int sector = dir << 1;
        int dotCenter;
        if ((dotCenter = crossProduct(Unit.DIRECTIONS[sector], delta)) >= 251)
            return sector;
        int prev = (sector + 15) % 16;
        int next = (sector + 1) % 16;
        int dotPrev = crossProduct(Unit.DIRECTIONS[prev], delta);
        int dotNext = crossProduct(Unit.DIRECTIONS[next], delta);
        if (dotPrev > dotNext)
            sector = prev;
        else if (dotPrev < dotNext)
            sector = next;
        return sector;
    }

    public static int angleBetween(int x1, int y1, int x2, int y2) {
        return directionOfDelta(new int[] { x1, y1 }, new int[] { x2, y2 });
    }

}
