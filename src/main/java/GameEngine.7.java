/**
 * Shared game state kept in static fields, plus the interpreter for script commands. Every script
 * command reads and writes these fields directly, so their values carry over from one command to
 * the next.
 */
public final class GameEngine extends GameScreen implements ScreenMetrics, Drawable {

    public static int phase;
    public static int sceneIndex;
    public static int mode;
    public static boolean paused2;
    public static String statusText;
    public static int currentSlot = -1;
    public static int[] slotValues = new int[8];
    public static int eventCount;
    public static final int[] MAX_UPGRADE_LEVELS = {
            15, 2, 20, 4, 160 - 1, 3 - 1, 32 - 1, 3 - 1, 66 - 1, 2 - 1,
    };
    public static final int[] stageTable = {
            15, 34, 42, 52, 61, 71
    };
    static int blipColorsBlue;
    static Unit pendingTarget;
    static int bonusTimer;
    public static int flashTimer;
    static int clipBottom;
    public static int confirmState;
    public static int confirmTimer;
    public static int bonusTier;
    public static FrameSet[] sprites;
    public static Sprite audioMixer;
    public static boolean pendingWarp;
    public static boolean pausedFlag;
    public static String statusMessage;
    public static int coins;
    public static int goldSnapshot;
    public static boolean inGameStarted;
    public static boolean refreshView;
    public static boolean hasEntity;
    public static boolean bossLevel;
    public static int[] levelValues;
    public static int[] savedStats;
    public static int pendingItemId;
    public static int fadeTimer;
    public static boolean wasMoved;
    public static boolean inLevel;
    public static boolean inCinematic;
    public static int state;
    public static int screenWidth;
    public static int screenHeight2;
    public static int levelIndex;
    public static Unit player;
    public static Unit player2;
    public static boolean fastForward;
    public static byte[] flags;
    public static int[] slotInts;
    public static boolean condResult;
    public static boolean condNegate;
    public static int valueA;
    public static int valueB;
    public static String playerName;
    public static int itemKind;
    public static int itemLevel;
    public static int itemType;
    public static int itemCount3;
    public static int itemY;
    public static int[][] dialogLines;
    public static int lineCursor;
    public static int argIndex;
    public static String dialogKey;
    public static Unit currentUnit;
    public static int pickupCount;
    public static int hintState;
    public static int spawnTimer;
    public static Sprite dialogPanel;
    public static Sprite bubble;
    public static int bubbleIndex;
    public static boolean awaitingChoice;
    public static boolean bubbleNeedsRefresh;
    public static boolean busy;
    static boolean playing;
    static int currentSprite;
    public static boolean locked;
    public static int savedX;
    public static int savedY;
    public static int lastTarget;
    public static int repeatCount;
    public static int cellIndex;
    public static int ammoCount;
    public static int bombCount;

    // Runs one script command; code selects the command, the other arguments are its operands.
    static void enterLevel(int code, int arg1, int arg2, int arg3, int arg4) {
        // Commands that call this method again pass -1 for operands they do not use. Codes with no
        // matching case do nothing.
        switch (code) {
            case 100:
                if (arg1 == 0) {
                    startTrackById(arg2);
                    return;
                }
                if (arg1 == 1) {
                    setSoundEnabledFor(arg2, false);
                    return;
                }
                if (arg1 == 2) {
                    setSoundEnabledFor(arg2, true);
                    return;
                }
                break;
            case 101:
                stopTrack(arg1, arg2);
                return;
            case 102:
                finishTrack(arg1);
                return;
            case 103:
                // Arg1 0 starts an all-of chain: the result begins true, and each comparison in
                // 106 can only keep it true or turn it false. Arg1 1 starts an any-of chain: the
                // result begins false, and any comparison that passes turns it true.
                switch (arg1) {
                    case 0:
                        condResult = true;
                        condNegate = false;
                        return;
                    case 1:
                        condResult = false;
                        condNegate = true;
                        return;
                }
                break;
            case 104:
                // Any arg1 below 2 is loaded as a literal, so negative values land here too. For
                // example, arg1 -3 sets valueA to -3.
                if (arg1 < 2) {
                    valueA = arg1;
                    return;
                }
                if (arg1 == 2) {
                    valueA = arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (condResult) {
                        valueA = 1;
                        return;
                    }
                    valueA = 0;
                    return;
                }
                // Arg2 is an index into flags here, and into slotInts in the next branch.
                // Out-of-range indices throw.
                if (arg1 == 4) {
                    valueA = flags[arg2];
                    return;
                }
                if (arg1 == 5) {
                    valueA = slotInts[arg2];
                    return;
                }
                if (arg1 > 5) {
                    return;
                }
                break;
            case 105:
                // Same operand rules as 104, but the value goes into valueB, which 106 uses as the
                // right-hand side.
                if (arg1 < 2) {
                    valueB = arg1;
                    return;
                }
                if (arg1 == 2) {
                    valueB = arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (condResult) {
                        valueB = 1;
                        return;
                    }
                    valueB = 0;
                    return;
                }
                if (arg1 == 4) {
                    valueB = flags[arg2];
                    return;
                }
                if (arg1 == 5) {
                    valueB = slotInts[arg2];
                    return;
                }
                if (arg1 > 5) {
                    return;
                }
                break;
            case 106:
                // With condNegate set, a failed comparison leaves the result unchanged
                switch (arg1) {
                    // Example of an all-of chain: with A=3 and B=3, test 0 keeps the result true.
                    // If the next test is 2 with A=5 and B=4, the result becomes false and stays
                    // false.
                    case 0:
                        if (condNegate) {
                            if (valueA == valueB) {
                                condResult = true;
                            }
                            return;
                        }
                        if (valueA == valueB && condResult) {
                            condResult = true;
                            return;
                        }
                        condResult = false;
                        return;
                    case 1:
                        if (condNegate) {
                            if (valueA != valueB) {
                                condResult = true;
                            }
                            return;
                        }
                        if (valueA != valueB && condResult) {
                            condResult = true;
                            return;
                        }
                        condResult = false;
                        return;
                    case 2:
                        if (condNegate) {
                            if (valueA < valueB) {
                                condResult = true;
                            }
                            return;
                        }
                        if (valueA < valueB && condResult) {
                            condResult = true;
                            return;
                        }
                        condResult = false;
                        return;
                    case 3:
                        if (condNegate) {
                            if (valueA > valueB) {
                                condResult = true;
                            }
                            return;
                        }
                        if (valueA > valueB && condResult) {
                            condResult = true;
                            return;
                        }
                        condResult = false;
                        return;
                    case 4:
                        if (condNegate) {
                            if (valueA >= valueB) {
                                condResult = true;
                            }
                            return;
                        }
                        if (valueA >= valueB && condResult) {
                            condResult = true;
                            return;
                        }
                        condResult = false;
                        return;
                    case 5:
                        if (condNegate) {
                            if (valueA <= valueB) {
                                condResult = true;
                            }
                            return;
                        }
                        if (valueA <= valueB && condResult) {
                            condResult = true;
                            return;
                        }
                        condResult = false;
                        return;
                }
                break;
            case 107:
                // Runs the same three sound actions as 100, but only when the condition holds.
                // Code 109 is the mirror case for when it does not hold.
                if (condResult) {
                    if (arg1 == 0) {
                        startTrackById(arg2);
                        return;
                    }
                    if (arg1 == 1) {
                        setSoundEnabledFor(arg2, false);
                        return;
                    }
                    if (arg1 == 2) {
                        setSoundEnabledFor(arg2, true);
                        return;
                    }
                }
                break;
            case 108:
                if (condResult) {
                    // Runs another command with the operands shifted left by one, so the nested
                    // command gets at most three real operands and -1 as the fourth.
                    enterLevel(arg1, arg2, arg3, arg4, -1);
                    return;
                }
                break;
            case 109:
                if (!condResult) {
                    if (arg1 == 0) {
                        startTrackById(arg2);
                        return;
                    }
                    if (arg1 == 1) {
                        setSoundEnabledFor(arg2, false);
                        return;
                    }
                    if (arg1 == 2) {
                        setSoundEnabledFor(arg2, true);
                        return;
                    }
                }
                break;
            case 110:
                if (!condResult) {
                    enterLevel(arg1, arg2, arg3, arg4, -1);
                    return;
                }
                break;
            case 111: {
                int iconX = 32;
                // The lookup runs even for id 0. hasEntity depends only on whether arg3 is zero,
                // so a nonzero id that finds no unit shows the text without a panel.
                Unit source = Unit.findById(arg3);
                if (arg3 == 0) {
                    hasEntity = false;
                } else {
                    hasEntity = true;
                }
                // The negative codes -100, -101 and -102 select fixed messages. Any other code
                // maps to text 252 + code % 1000, so 3010 shows text 262.
                if (arg1 == -100) {
                    showMessage(getText(230));
                } else if (arg1 == -101) {
                    showMessage(getText(231));
                } else if (arg1 == -102) {
                    showMessage(getText(250));
                } else {
                    showMessage(getText(252 + arg1 % 1000));
                }
                // These two codes also start a confirmation with a countdown of 100.
                if (arg1 == 3010) {
                    confirmState = 1;
                    confirmTimer = 100;
                } else if (arg1 == 3005) {
                    confirmState = 3;
                    confirmTimer = 100;
                }
                // The item fields are reset before the source unit is inspected, so a message
                // without a source does not show the previous item's values.
                dialogPanel = null;
                itemLevel = 0;
                itemCount3 = 1;
                itemY = GameScreen.toWorldCoord(65);
                playerName = "";
                if (source != null && hasEntity) {
                    itemType = source.kind;
                    if (source.kind == 2) {
                        dialogPanel = new Sprite(Unit.itemSpriteData[source.typeIndex], 32, 288);
                    } else {
                        dialogPanel = new Sprite(Unit.unitSpriteData[source.typeIndex], 32, 288);
                    }
                    itemKind = source.typeIndex;
                    itemLevel = source.grade % 10;
                    if (source.kind == 2 && source.typeIndex == 26) {
                        // This parses as (amount - 1) >> 1, so an amount of 5 gives level 2.
                        itemLevel = source.amount - 1 >> 1;
                    }
                    switch (source.kind) {
                        case 2:
                            playerName = getText(source.stats[0] % 1000);
                            break;
                        case 5: {
                            int offset = 0;
                            // The level is added to the name text index only for levels 0 to 3.
                            // Higher levels use the base name.
                            if (itemLevel < 4) {
                                offset = itemLevel;
                            }
                            playerName = getText((source.stats[0] + offset) % 1000);
                            break;
                        }
                        default:
                            break;
                    }
                    // Arg2 1 mirrors the panel and anchors it 32 pixels from the right edge
                    // instead of the left.
                    if (arg2 == 1) {
                        dialogPanel.setTransform(2);
                        iconX = GameScreen.getCanvasWidth() - 32;
                    }
                    dialogPanel.setFrame(0, -1);
                    dialogPanel.setLocation(iconX, 333);
                }
                setState(1);
                return;
            }
            case 112:
                if (arg1 < 2) {
                    // Every value stored into flags is cut to a byte. In the slotInts branch
                    // below, 300 is stored as 44.
                    flags[arg3] = (byte) arg1;
                    return;
                }
                if (arg1 == 2) {
                    flags[arg3] = (byte) arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (condResult) {
                        flags[arg3] = 1;
                        return;
                    }
                    flags[arg3] = 0;
                    return;
                }
                if (arg1 == 4) {
                    flags[arg3] = flags[arg2];
                    return;
                }
                if (arg1 == 5) {
                    flags[arg3] = (byte) slotInts[arg2];
                    return;
                }
                break;
            case 113:
                Unit unit;
                if ((unit = Unit.findById(arg1)) != null) {
                    int left2 = GameScreen.toScreenCoord(unit.posX);
                    int top2 = GameScreen.toScreenCoord(unit.posY);
                    // Centers the view on the unit. For example, a unit at screen x 500 on a
                    // 240-wide screen puts the left edge at 380.
                    int left = left2 - screenWidth / 2;
                    int top = top2 - screenHeight2 / 2;
                    if (wasMoved) {
                        inLevel = true;
                    }
                    Sprite.setPosition(1, left, top);
                    // The player position is read back from sprite 1 after it has been moved,
                    // instead of being taken from left and top.
                    player.posX = GameScreen.toWorldCoord(Sprite.getX(1));
                    player.posY = GameScreen.toWorldCoord(Sprite.getY(1));
                    pendingTarget = null;
                    return;
                }
                return;
            case 114:
                // This keeps the level index from before the command. The state chosen at the end
                // therefore depends on the old level, even when arg1 replaces levelIndex.
                bonusTier = levelIndex;
                if (fastForward) {
                    for (int x = 0; x < stageRows.length; x++) {
                        if (stageRows[x][0] == levelIndex) {
                            slotValues[5] = x;
                            break;
                        }
                    }
                    mode = 3;
                    phase = 2;
                    sceneIndex = 7;
                } else {
                    // Arg1 50 is a special value that leaves levelIndex unchanged. Any other arg1
                    // becomes the new level and must be a valid row of stageRows.
                    if (arg1 == 50) {
                        slotValues[0] = 0;
                        phase = 2;
                        if (levelIndex == 13 && Settings.isReadyToStart()) {
                            mode = 2;
                            statusText = sprites[2].buildLabel(getText(248), 380);
                            sceneIndex = 24;
                        } else {
                            sceneIndex = 6;
                        }
                    } else {
                        levelIndex = arg1;
                        currentSprite = stageRows[levelIndex][0];
                        sceneIndex = 17;
                        phase = 3;
                        bossLevel = false;
                        fadeTimer = 0;
                    }
                }
                if (bonusTier < 10) {
                    requestState(23);
                    return;
                } else {
                    requestState(4);
                    return;
                }
            case 115:
                writeSaveData();
                return;
            case 116:
                return;
            case 117:
                // Sound ids below 7 play from bank 0; all others play from bank 1.
                playSound(arg1 < 7 ? 0 : 1, arg1, false);
                return;
            case 118:
                mode = 2;
                statusText = sprites[2].buildLabel(getText(arg1 % 1000), 380);
                return;
            case 119:
                // The old lines are dropped before the new table is built. Arg2 sets how many
                // lines code 120 may fill, and argIndex restarts at the first line.
                lineCursor = 0;
                dialogLines = (int[][]) null;
                System.gc();
                dialogKey = getText(252 + arg1 % 1000);
                dialogLines = new int[arg2][];
                for (int count = 0; count < arg2; count++) {
                    dialogLines[count] = new int[2];
                }
                currentUnit = Unit.findById(arg3);
                argIndex = 0;
                return;
            case 120:
                try {
                    // Each line stores a text index (252 + arg1 % 1000) and one operand. Lines
                    // past the count given to 119, or lines sent before 119 has run, throw and are
                    // dropped here.
                    dialogLines[argIndex][0] = 252 + arg1 % 1000;
                    dialogLines[argIndex][1] = arg2;
                    argIndex++;
                    return;
                } catch (Exception exception) {
                    return;
                }
            case 121:
                statusMessage = null;
                setState(5);
                return;
            case 122:
                Unit target;
                if (arg1 == 0) {
                    target = player2;
                } else {
                    target = Unit.findById(arg1);
                }
                Unit host = Unit.findById(arg2);
                // Arg1 0 stands for player2. Only units of kind 5 or 6 are sent toward the host
                // unit. Each move also increments pickupCount, which code 123 checks.
                if (target != null && host != null) {
                    if (target.kind == 6 || target.kind == 5) {
                        target.chaseTarget = new int[]{host.posX, host.posY};
                        target.moveTo(target.chaseTarget);
                        target.sendCommand(target.kind == 5 ? 11 : 10, -1);
                        target.flagPublicD = true;
                        if (target.chaseTarget != null) {
                            pickupCount++;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 123:
                // Enters state 7 only after at least one move from 122 has been counted.
                if (pickupCount > 0) {
                    hintState = 0;
                    setState(7);
                    return;
                }
                return;
            case 124:
                return;
            case 125:
                setState(9);
                return;
            case 128:
                if (arg1 < 2) {
                    // Values are cut to a byte before storing, except for the condition branch,
                    // which stores 1 or 0.
                    slotInts[arg3] = (byte) arg1;
                    return;
                }
                if (arg1 == 2) {
                    slotInts[arg3] = (byte) arg2;
                    return;
                }
                if (arg1 == 3) {
                    if (condResult) {
                        slotInts[arg3] = 1;
                        return;
                    }
                    slotInts[arg3] = 0;
                    return;
                }
                if (arg1 == 4) {
                    slotInts[arg3] = (byte) slotInts[arg2];
                    return;
                }
                if (arg1 == 5) {
                    slotInts[arg3] = (byte) slotInts[arg2];
                    return;
                }
                break;
            case 129:
                // Only kind 4 units take the value in stats[14]; other kinds ignore the command.
                if ((unit = Unit.findById(arg1)).kind == 4) {
                    unit.stats[14] = arg2;
                    return;
                }
                return;
            case 130:
                Unit.findById(arg1).lookAt(Unit.findById(arg2));
                return;
            case 131:
                for (Unit chaseUnit2 = Unit.head; chaseUnit2 != null; chaseUnit2 = chaseUnit2.next) {
                    // Id 999 is a broadcast: it activates every kind 17 unit and ignores arg2.
                    if (arg1 == 999) {
                        if (chaseUnit2.kind == 17) {
                            chaseUnit2.active = true;
                        }
                    } else if ((chaseUnit2.kind == 6 || chaseUnit2.kind == 11) && chaseUnit2.stats[5] == arg1 && chaseUnit2.health > 0) {
                        chaseUnit2.active = arg2 == 1;
                        if (chaseUnit2.kind == 6) {
                            if (chaseUnit2.isReady()) {
                                chaseUnit2.setMode(14);
                            } else if (levelIndex != 0 || arg1 != 1) {
                                chaseUnit2.chaseTarget = new int[]{player2.posX, player2.posY};
                                chaseUnit2.setMode(12);
                            }
                        } else if (chaseUnit2.kind == 11) {
                            chaseUnit2.startChase();
                        }
                        Unit.globalTimer = 100;
                    }
                }
                return;
            case 132:
                // Arg1 selects column 0 or 1 and arg2 selects a row. Matching rows in the two
                // columns differ by one in cellIndex. Row 0 leaves the counts unchanged, and row 8
                // leaves bombCount unchanged.
                switch (arg1) {
                    case 0:
                        switch (arg2) {
                            case 0:
                                cellIndex = 0;
                                return;
                            case 1:
                                cellIndex = 3;
                                ammoCount = 10;
                                bombCount = 10;
                                return;
                            case 2:
                                cellIndex = 5;
                                ammoCount = 4;
                                bombCount = 4;
                                return;
                            case 3:
                                cellIndex = 9;
                                ammoCount = 5;
                                bombCount = 5;
                                return;
                            case 4:
                                cellIndex = 12;
                                ammoCount = 5;
                                bombCount = 5;
                                return;
                            case 5:
                                cellIndex = 15;
                                ammoCount = 4;
                                bombCount = 5;
                                return;
                            case 6:
                                cellIndex = 17;
                                ammoCount = 4;
                                bombCount = 5;
                                return;
                            case 7:
                                cellIndex = 19;
                                ammoCount = 4;
                                bombCount = 5;
                                return;
                            case 8:
                                cellIndex = 21;
                                ammoCount = 4;
                                return;
                            case 9:
                                cellIndex = 23;
                                ammoCount = 6;
                                bombCount = 6;
                                return;
                            // An unknown row in column 0 falls back to the row 2 values. In column
                            // 1, an unknown row changes nothing.
                            default:
                                cellIndex = 5;
                                ammoCount = 4;
                                bombCount = 4;
                                return;
                        }
                    case 1:
                        switch (arg2) {
                            case 0:
                                cellIndex = 1;
                                return;
                            case 1:
                                cellIndex = 4;
                                ammoCount = 10;
                                bombCount = 10;
                                return;
                            case 2:
                                cellIndex = 6;
                                ammoCount = 4;
                                bombCount = 4;
                                return;
                            case 3:
                                cellIndex = 10;
                                ammoCount = 5;
                                bombCount = 5;
                                return;
                            case 4:
                                cellIndex = 13;
                                ammoCount = 5;
                                bombCount = 5;
                                return;
                            case 5:
                                cellIndex = 16;
                                ammoCount = 4;
                                bombCount = 5;
                                return;
                            case 6:
                                cellIndex = 18;
                                ammoCount = 4;
                                bombCount = 5;
                                return;
                            case 7:
                                cellIndex = 20;
                                ammoCount = 4;
                                bombCount = 5;
                                return;
                            case 8:
                                cellIndex = 22;
                                ammoCount = 4;
                                return;
                            case 9:
                                cellIndex = 24;
                                ammoCount = 6;
                                bombCount = 6;
                                return;
                            default:
                                return;
                        }
                    case 2:
                        cellIndex = 11;
                        ammoCount = 10;
                        bombCount = 10;
                        return;
                    default:
                        return;
                }
            case 133:
                // Grants a reward to player2. Arg2 selects its kind: 100 adds arg1 coins, 99
                // raises max HP, 101 unlocks slot arg1, and any other value is a stat id with arg1
                // as its parameter.
                if (player2 != null) {
                    playSound(1, 9, false);
                    Unit.poolCount = 1500;
                    if (arg2 == 100) {
                        statusMessage = null;
                        enterLevel(152, arg1, -1, -1, -1);
                        // Progress is saved here only after level 9. An unlock, by contrast,
                        // always saves.
                        if (levelIndex > 9) {
                            writeSaveData();
                        }
                    } else if (arg2 == 99) {
                        statusMessage = getText(223);
                        player2.boostMaxHp();
                        if (levelIndex > 9) {
                            writeSaveData();
                        }
                    } else if (arg2 == 101) {
                        setUnlockedSlot(arg1);
                        statusMessage = getText(87);
                        writeSaveData();
                    } else {
                        int amount = player2.getStat(arg1, arg2);
                        // For stat 10 the displayed amount is a quarter of the returned value, so
                        // a returned 2000 shows as "x 500".
                        if (arg2 == 10) {
                            amount /= 4;
                        }
                        if (levelIndex > 9) {
                            writeSaveData();
                        }
                        int gainType;
                        // Maps the stat id to an offset from text 224 for the gain message. Any id
                        // not listed uses offset 4.
                        switch (arg2) {
                            case 2:
                                gainType = 0;
                                break;
                            case 5:
                                gainType = 1;
                                break;
                            case 8:
                                gainType = 2;
                                break;
                            case 10:
                                gainType = 3;
                                break;
                            case 11:
                                gainType = 5;
                                break;
                            default:
                                gainType = 4;
                                break;
                        }
                        statusMessage = new StringBuffer().append(getText(224 + gainType)).append(" x ").append(amount).toString();
                    }
                    // A nonzero arg3 disables that sound id once the reward is applied.
                    if (arg3 != 0) {
                        enterLevel(100, 1, arg3, -1, -1);
                        return;
                    }
                    return;
                }
                return;
            case 134:
                Unit target3;
                if (arg1 == 0) {
                    target3 = player2;
                } else {
                    target3 = Unit.findById(arg1);
                }
                Unit host3 = Unit.findById(arg2);
                if (target3 != null && host3 != null) {
                    if (target3.kind == 6 || target3.kind == 5) {
                        target3.chaseTarget = new int[]{host3.posX, host3.posY};
                        target3.moveTo(target3.chaseTarget);
                        target3.sendCommand(target3.kind == 5 ? 11 : 10, -1);
                        playing = true;
                        target3.flagPublicD = true;
                        return;
                    }
                    return;
                }
                return;
            case 135:
                int newX = GameScreen.toWorldCoord(arg2);
                int newY = GameScreen.toWorldCoord(arg3);
                Unit Unit2 = new Unit();
                switch (arg1) {
                    case 0:
                        Unit.spawnGroup(newX, newY, 1, false);
                        return;
                    case 1:
                        Unit2.spawnEffect(null, newX, newY, 7, false);
                        return;
                    case 2:
                        Unit2.spawnEffect(null, newX, newY, 6, false);
                        return;
                    case 3:
                        Unit2.spawnEffect(null, newX, newY, 3, false);
                        return;
                    case 4:
                        Unit.spawnGroup(newX, newY, 0, false);
                        return;
                    default:
                        return;
                }
            case 136:
                Unit hero = Unit.findById(arg1);
                bossLevel = true;
                // Records the unit's position, then copies ammo counts 2, 5, 8, 10 and 11 into
                // savedStats. These are the counts the shop in 151 reads. The array is created
                // only once and reused after that.
                levelValues = new int[]{hero.posX, hero.posY};
                Unit.ammoCounts[2] = player2.altStats[1];
                Unit.ammoCounts[player2.stats2[0]] = player2.stats2[2];
                pendingItemId = arg2;
                if (savedStats == null) {
                    savedStats = new int[12];
                }
                savedStats[5] = Unit.ammoCounts[5];
                savedStats[11] = Unit.ammoCounts[11];
                savedStats[8] = Unit.ammoCounts[8];
                savedStats[10] = Unit.ammoCounts[10];
                savedStats[2] = Unit.ammoCounts[2];
                if (Unit.airborne) {
                    fadeTimer = player2.hoverTarget.team;
                } else {
                    fadeTimer = 0;
                }
                Unit.poolCount = 1500;
                statusMessage = getText(221);
                // The coin count is recorded together with the other values captured here.
                goldSnapshot = coins;
                return;
            case 137:
                if (player2.hoverTarget != null) {
                    player2.hoverTarget.kill();
                    return;
                }
                return;
            case 138:
                setPlayerLevel(arg1, arg2);
                return;
            case 139:
                // While locked, triggers are ignored. Id 0 and dead units are ignored too.
                if (locked) {
                    return;
                }
                if ((unit = Unit.findById(arg2)) != null) {
                    if (arg2 == 0 || unit.health <= 0) {
                        return;
                    }
                    // A repeated trigger on the same unit only increments the counter. The reset,
                    // position capture and event run only the first time.
                    if (lastTarget == arg2) {
                        repeatCount++;
                        return;
                    }
                    lastTarget = arg2;
                    repeatCount = 1;
                    player2.resetBurst();
                    player2.sendCommand(1, -1);
                    // The player position is recorded before the triggered event runs.
                    savedX = player2.posX;
                    savedY = player2.posY;
                    if (Unit.dying) {
                        Unit.focusActor.startRetreat();
                    }
                    Unit.triggerEvent(arg2);
                    Unit.setFocus(player2);
                    Unit.findById(arg2).alertNearby();
                    if (repeatCount == 1) {
                        enterLevel(100, 0, arg1, -1, -1);
                        return;
                    }
                    return;
                }
                return;
            case 140:
                busy = false;
                if (Unit.dying) {
                    player2.leaveGarrison();
                    return;
                } else {
                    player2.garrisonInto(Unit.findById(arg1));
                    return;
                }
            case 141:
                // Works as a toggle: a second 141 only clears the pending warp and ignores its
                // operands.
                if (pendingWarp) {
                    pendingWarp = false;
                    return;
                }
                pendingWarp = true;
                Unit.warpParam = arg1;
                Unit.deathCount = arg2;
                if (arg3 == 1) {
                    Unit.bossMode = true;
                    return;
                } else {
                    Unit.bossMode = false;
                    return;
                }
            case 142:
                spawnTimer = arg1;
                return;
            case 143:
                pausedFlag = !pausedFlag;
                return;
            case 144:
                player2.resetBurst();
                player2.action = 1;
                inGameStarted = true;
                bonusTimer = 0;
                player2.health = 0;
                player2.finishTurn();
                return;
            case 145:
                // Only choice indices 1 to 9 are accepted; anything else leaves the bubble
                // untouched.
                if (arg1 >= 1 && arg1 <= 9) {
                    awaitingChoice = true;
                    bubbleNeedsRefresh = false;
                    bubbleIndex = arg1;
                    bubble.setFrame(18, -1);
                    Unit.flagE = true;
                    return;
                }
                return;
            case 146:
                awaitingChoice = false;
                if (state == 2) {
                    endCurrentTrack();
                    returnToMap();
                }
                // The flag picks which sound id plays: arg1 when set, arg2 otherwise. Each choice
                // also sets its own bubble frame.
                if (bubbleNeedsRefresh) {
                    enterLevel(100, 0, arg1, -1, -1);
                    bubbleNeedsRefresh = false;
                    bubble.setFrame(29, -1);
                } else {
                    enterLevel(100, 0, arg2, -1, -1);
                    bubble.setFrame(30, -1);
                }
                bonusTimer = 500;
                Unit.flagE = true;
                return;
            case 147:
                player2.exitDisguise();
                return;
            case 148:
                Unit.escaping = true;
                player2.stats[21] = 1;
                player2.stats[22] = 0;
                Unit.pathsC[0] = player2.posX;
                Unit.pathsC[1] = player2.posY - GameScreen.toWorldCoord(40);
                player2.clampCamera(Unit.pathsC[0], Unit.pathsC[1]);
                Unit.alarmed = false;
                player2.resetBurst();
                player2.sendCommand(1, -1);
                Unit.baseCost = arg1;
                Unit.cooldownCounter = arg2;
                Unit.anchor = arg3;
                player2.getStat(1, 8);
                return;
            case 149:
                return;
            case 150:
                refreshView = true;
                player2.finishTurn();
                return;
            case 151:
                // The active weapon's count is copied into ammoCounts first, so the cap checks
                // below see the current value.
                Unit.ammoCounts[player2.stats2[0]] = player2.stats2[2];
                switch (arg1) {
                    case 0:
                        // Items 0 and 1 cost 50 coins. On purchase they set flags[58] to 1;
                        // otherwise they set it to 0 and show the not-enough-coins message.
                        if (coins >= 50) {
                            coins -= 50;
                            flags[58] = 1;
                            return;
                        }
                        flags[58] = 0;
                        break;
                    case 1:
                        if (coins >= 50) {
                            coins -= 50;
                            flags[58] = 1;
                            return;
                        }
                        flags[58] = 0;
                        break;
                    case 2:
                        // Checks run in a fixed order: buy if coins suffice and the cap from
                        // getEntry(...,3) is not reached. If the cap is reached, the full message
                        // shows even when coins are short. Only after both checks does the
                        // not-enough-coins message appear.
                        if (coins >= 50 && Unit.ammoCounts[5] < Unit.getEntry(5, 3)) {
                            // Coins are deducted before the reward call, and that reward may save
                            // progress.
                            coins -= 50;
                            enterLevel(133, 100, 5, 0, -1);
                            return;
                        } else if (Unit.ammoCounts[5] >= Unit.getEntry(5, 3)) {
                            enterLevel(111, -101, 0, 0, -1);
                            return;
                        } else {
                            enterLevel(111, -100, 0, 0, -1);
                            return;
                        }
                    case 3:
                        if (coins >= 75 && Unit.ammoCounts[2] < Unit.getEntry(2, 3)) {
                            coins -= 75;
                            enterLevel(133, 1, 2, 0, -1);
                            return;
                        } else if (Unit.ammoCounts[2] >= Unit.getEntry(2, 3)) {
                            enterLevel(111, -101, 0, 0, -1);
                            return;
                        } else {
                            enterLevel(111, -100, 0, 0, -1);
                            return;
                        }
                    case 4:
                        if (coins >= 100 && Unit.ammoCounts[8] < Unit.getEntry(8, 3)) {
                            coins -= 100;
                            enterLevel(133, 5, 8, 0, -1);
                            return;
                        } else if (Unit.ammoCounts[8] >= Unit.getEntry(8, 3)) {
                            enterLevel(111, -101, 0, 0, -1);
                            return;
                        } else {
                            enterLevel(111, -100, 0, 0, -1);
                            return;
                        }
                    case 5:
                        if (coins >= 100 && Unit.ammoCounts[10] < Unit.getEntry(10, 3)) {
                            coins -= 100;
                            enterLevel(133, 2000, 10, 0, -1);
                            return;
                        } else if (Unit.ammoCounts[10] >= Unit.getEntry(10, 3)) {
                            enterLevel(111, -101, 0, 0, -1);
                            return;
                        } else {
                            enterLevel(111, -100, 0, 0, -1);
                            return;
                        }
                    case 6:
                        // The HP boost costs 100 coins and has no cap.
                        if (coins >= 100) {
                            coins -= 100;
                            enterLevel(133, 0, 99, 0, -1);
                            return;
                        }
                        break;
                    default:
                        return;
                }
                // Not enough coins
                enterLevel(111, -100, 0, 0, -1);
                return;
            case 152:
                // This check runs before the amount is added, so it looks at the count as it was
                // before this change.
                if (coins == 999) {
                    Unit.canAttack = false;
                }
                coins += arg1;
                // Coins are clamped to 0 to 999, so 990 plus 50 gives 999, and 20 minus 50 gives
                // 0.
                if (coins < 0) {
                    coins = 0;
                    return;
                } else if (coins > 999) {
                    coins = 999;
                    return;
                } else {
                    return;
                }
            case 153:
                vibrate(arg1);
                return;
            case 154:
                Unit.create(new int[]{-8, 0, 0, 0});
                setState(11);
                return;
            case 155:
                // Arg1 0 turns cinematic mode on; any other value turns it off.
                inCinematic = arg1 == 0;
                return;
            case 156:
                playing = true;
                player2.sprite.setFrame(100, 1);
                return;
            case 157:
                awardNewUnlocks();
                return;
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                // These codes are forwarded with the code itself as the second argument.
                updateSlot(arg1, code, -1, -1);
                return;
        }
    }

}
