public final class GameEngine extends GameScreen implements ScreenMetrics, Drawable {

    public static int ticks;

    public static int frameCounter2;

    public static int mode;

    public static boolean enabled;

    public static boolean visible;

    public static int selection;

    public static final int[] keyCodes = {70, 42, 41, 44, 48, 49, 51, 54};

    static int pendingIndex;

    static int bonusTimer;

    public static int fadeCount;

    public static int flashTimer;

    public static int markerCount;

    public static int cursorY;

    public static int lastCellY;

    public static int itemCount2;

    public static int lastScore;

    public static int combo;

    public static int level;

    static int minimapLeft;

    static int clipRight;

    public static byte[] mapBytes;

    public static byte[] newTileFlags;

    static int activeButton;

    public static int cameraX;

    public static int cameraY;

    public static boolean dragging;

    public static boolean hudReady;

    public static boolean selectPressed;

    public static boolean actionQueued;

    public static boolean dragMoved;

    public static boolean hasItemB;

    public static boolean confirmShown;

    public static int confirmState;

    public static int confirmTimer;

    public static boolean helpKeyPressed;

    public static boolean selectPending;

    public static FrameSet[] sprites;

    public static boolean pendingWarp;

    public static boolean showEffect;

    public static boolean enemyMapsReady;

    public static boolean hasEntity;

    public static int playerLevel;

    public static int difficultyLevel;

    public static int gameTicks;

    public static boolean snapped;

    public static int lastTargetX;

    public static int lastTargetY;

    public static int cooldown;

    public static int hurtTimer;

    public static int maxRounds;

    public static int highThreshold;

    public static int midThreshold;

    public static int progress;

    public static int state;

    public static int lastWeapon;

    static int[] muzzlePos;

    public static int camLimitX;

    public static int camLimitY;

    public static int levelIndex;

    public static Unit player;

    public static Unit player2;

    public static Unit activeEntity;

    public static boolean fastForward;

    public static boolean bottomHud;

    public static byte[] flags;

    public static int scrollPos;

    public static int scrollMax;

    public static String creditsText;

    public static short[] wrappedLines;

    public static int linesPerPage;

    public static int textPhase;

    public static int textSlide;

    public static short[] measuredWidths;

    public static int tickAccumulator;

    public static int[][] dialogLines;

    public static int lineCursor;

    public static int[] lineOffsets;

    public static int argIndex;

    public static String dialogKey;

    public static Unit currentUnit;

    public static Sprite arrowSprite;

    public static Sprite dialogAvatar;

    public static short[] dialogLineData;

    public static String fullText;

    public static short[][] lineData;

    public static short[] fullTextData;

    public static int pickupCount;

    public static int hintState;

    public static int idleDelay;

    public static Sprite bubble;

    public static Sprite eventSprite;

    public static Sprite indicator;

    public static int bubbleIndex;

    public static boolean awaitingChoice;

    public static boolean bubbleNeedsRefresh;

    public static int idleFlag;

    public static boolean locked;

    private static void returnToMap() {
        player.handleCommand(23, -1);
        // Exceptions from the tick are swallowed so the return to state 0 always happens.
        try {
            Unit.tickAll();
        } catch (Exception ex) {
        }
        setState(0);
    }

    /**
     * An id with no matching unit is ignored.
     */
    static void updateSlot(int id, int command, int value, int extra) {
        Unit unit;
        if ((unit = Unit.findById(id)) != null) {
            unit.handleCommand(command, value);
        }
    }

    private void drawIntroCard() throws Exception {
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth(), GameScreen.screenHeight());
        Unit.fireAll();

        if (dragging && hudReady) {
            int frameIdx = 7;
            if (Unit.dying && player2.alternateTarget.sprite.orientation == 1 || Unit.paused) {
                if (!dragMoved) {
                }
                frameIdx = -1;
            }

            if (player2.stats[21] == 1) {
                if (!hasItemB) {
                }
                frameIdx = -1;
            }

            if (frameIdx != -1) {
                indicator.setAnimation(frameIdx, -1);
                indicator.setPosition(cameraX, cameraY);
                indicator.advance(GameScreen.frameDelta);
                indicator.paint();
            }
        }

        if (confirmShown) {
            int posX = 0;
            int posY = 0;
            int frameIdx = 0;
            if (confirmState == 1) {
                frameIdx = 1;
                posY = 300;
                int offset = 0;
                int frameWidth;
                switch (player2.stats2[0]) {
                    case 1:
                    case 6:
                        frameWidth = sprites[9].getFrameWidth(25);
                        break;
                    case 5:
                        frameWidth = sprites[9].getFrameWidth(25);
                        break;
                    case 8:
                        frameWidth = sprites[9].getFrameWidth(94);
                        break;
                    case 10:
                        frameWidth = sprites[9].getFrameWidth(87);
                        break;
                    case 11:
                        frameWidth = sprites[9].getFrameWidth(94);
                        break;
                    default:
                        frameWidth = sprites[9].getFrameWidth(24);
                        break;
                }
                // -45 + 11 + 22 nets to -12, so this is 640 - frameWidth + 12. Example: a frame
                // width of 100 gives 552.
                posX = 640 - (frameWidth - 45 + 11 + 22);
            } else if (confirmState == 3) {
                frameIdx = 0;
                if (player2.childA != null) {
                    posX = player2.childA.offsetX + 500;
                    posY = player2.childA.offsetY - 23;
                } else {
                    frameIdx = -1;
                }
            }

            if (frameIdx != -1) {
                eventSprite.setAnimation(frameIdx, -1);
                eventSprite.setPosition(posX, posY);
                eventSprite.advance(GameScreen.frameDelta);
                eventSprite.paint();
            }
            // confirmTimer counts draw calls, and the sprite hides only when it reaches exactly
            // zero.
            --confirmTimer;
            if (confirmTimer == 0) {
                confirmShown = false;
                confirmState = -1;
            }
        }

        checkInvisibleCode();

        switch (state) {
            case 5:
                drawMenuItems();
                break;
            default:
                break;
        }

        if (levelIndex == 2) {
            paintStars(GameScreen.graphics);
        }

        FadeTransition.paint(GameScreen.graphics);
        if (state == 0 && !Unit.airborne) {
            int angle = 0;
            if (player2.hits > 0) {
                // Maps health onto a 0..12 frame offset. Example: health 5 of 10 hits gives 6, so
                // frame 75 is drawn. The hits > 0 guard avoids division by zero.
                angle = player2.health * 12 / player2.hits;
            }

            if (hurtTimer > 0) {
                hurtTimer -= GameScreen.frameDelta;
                sprites[9].drawFrame(GameScreen.graphics, 81 - angle, player2.offsetX, player2.offsetY, 0);
            }
        }

        if (!isInMenuMode() && player2.stats[21] != 1) {
            updateHud();

            if (bottomHud && flags[40] == 1 && !Unit.airborne) {
                sprites[9].drawFrame(GameScreen.graphics, 154, GameScreen.screenWidth(), 0, 0);
                drawMinimapPanel(GameScreen.graphics);
            }

            if (((flags[40] == 1) || fastForward) && (!Unit.airborne) && (!bottomHud)) {
                sprites[17].drawFrame(GameScreen.graphics, 57, 640, 0, 0);
            }
        }

        drawTransition(GameScreen.graphics);
        if (showEffect) {
            moveTarget();
        }
        Unit.updateHud();

        // In this mode the HUD is drawn again after the lantern, so it stays on top of the
        // lantern.
        if (player2.stats[21] == 1) {
            setButtonCount(6);
            drawLantern((GameScreen.screenWidth() >> 1) + Unit.frameCounter, (GameScreen.screenHeight() >> 1) + Unit.cameraOffsetY);
            updateHud();

            if (bottomHud && ((flags[40] == 1) || fastForward) && (!Unit.airborne)) {
                sprites[9].drawFrame(GameScreen.graphics, 154, GameScreen.screenWidth(), 0, 0);
                drawMinimapPanel(GameScreen.graphics);
            }

            if (((flags[40] == 1) || fastForward) && (!Unit.airborne) && (!bottomHud)) {
                sprites[17].drawFrame(GameScreen.graphics, 57, 640, 0, 0);
            }
        }

        if (locked && idleFlag == 0) {
            drawLantern(GameScreen.screenWidth() >> 1, GameScreen.screenHeight() >> 1);
        }

        if (Unit.airborne) {
            sprites[9].drawFrame(GameScreen.graphics, 152, 0, GameScreen.screenHeight(), 0);
            Unit.drawCursor();
            Unit.drawTarget();
        }

        if (bubble != null) {
            int bubbleCount;
            if (awaitingChoice) {
                drawTiledBackground(true);
                player2.sprite.facing = player2.facing;
                Unit.alternateFrameSets[player2.spriteIndex].frameSlot = player2.cooldown % 10;
                bubbleCount = player2.cooldown / 10;
                if (!enemyMapsReady) {
                    bubbleCount += 3;
                }

                player2.sprite.animation.setFrame(bubbleCount);
                player2.sprite.paint();

                int screenX = 0;
                int screenY = 0;
                // Bubble slots 1..9 form a 3x3 grid with columns at 106, 320 and 534. The rows are
                // at 60 (30 for the middle column), 180 and 300. Any other index draws at 0,0.
                switch (bubbleIndex) {
                    case 1:
                        screenX = 106;
                        screenY = 60;
                        break;
                    case 2:
                        screenX = 320;
                        screenY = 30;
                        break;
                    case 3:
                        screenX = 534;
                        screenY = 60;
                        break;
                    case 4:
                        screenX = 106;
                        screenY = 180;
                        break;
                    case 5:
                        screenX = 320;
                        screenY = 180;
                        break;
                    case 6:
                        screenX = 534;
                        screenY = 180;
                        break;
                    case 7:
                        screenX = 106;
                        screenY = 300;
                        break;
                    case 8:
                        screenX = 320;
                        screenY = 300;
                        break;
                    case 9:
                        screenX = 534;
                        screenY = 300;
                        break;
                    default:
                        break;
                }

                bubble.setPosition(screenX, screenY);
                // The tap area is a 40x40 square centred on the bubble.
                setHitArea(3, 53, 28, screenX - 20, screenY - 20, 40, 40);
                bubble.advance(GameScreen.frameDelta);
                bubble.paint();
                // While a choice is open, any running bonus display is cancelled, so the block
                // below never draws the bubble twice.
                bonusTimer = 0;
            }

            if (bonusTimer > 0) {
                bonusTimer -= GameScreen.frameDelta;
                int spriteX = 0;
                int spriteY = 0;
                switch (bubbleIndex) {
                    case 1:
                        spriteX = 106;
                        spriteY = 60;
                        break;
                    case 2:
                        spriteX = 320;
                        spriteY = 30;
                        break;
                    case 3:
                        spriteX = 534;
                        spriteY = 60;
                        break;
                    case 4:
                        spriteX = 106;
                        spriteY = 180;
                        break;
                    case 5:
                        spriteX = 320;
                        spriteY = 180;
                        break;
                    case 6:
                        spriteX = 534;
                        spriteY = 180;
                        break;
                    case 7:
                        spriteX = 106;
                        spriteY = 300;
                        break;
                    case 8:
                        spriteX = 320;
                        spriteY = 300;
                        break;
                    case 9:
                        spriteX = 534;
                        spriteY = 300;
                        break;
                    default:
                        break;
                }

                bubble.setPosition(spriteX, spriteY);
                setHitArea(3, 53, 28, spriteX - 20, spriteY - 20, 40, 40);
                bubble.advance(GameScreen.frameDelta);
                bubble.paint();
            }
        }

        if (state == 1) {
            drawMessage();
        }
    }

    private void runGameLoop() throws Exception {
        // Requests a collection once every 1000 frames.
        if (frameCounter2 % 1000 == 0) {
            System.gc();
        }

        int currentKeys = GameScreen.getKey();

        // Bubble choices 1..9 map to key codes 7..15. Pressing the matching key closes the choice
        // and marks the bubble for refresh.
        if (bubbleIndex > 0 && currentKeys == 6 + bubbleIndex) {
            bubbleNeedsRefresh = true;
            awaitingChoice = false;
        }

        if (helpKeyPressed) {
            helpKeyPressed = false;
            bubbleNeedsRefresh = true;
            awaitingChoice = false;
        }

        int animTick = 0;
        tickAccumulator += GameScreen.frameDelta;
        // Game logic steps at most once per 66 ms, however long the frame was. The remainder is
        // kept, so the phase carries over. Example: 60 carried plus a delta of 80 gives 140, which
        // sets animTick and keeps 8. A second step that the frame covered is dropped, not run.
        if (tickAccumulator >= 66) {
            tickAccumulator %= 66;
            animTick = 1;
        }

        switch (state) {
            case 0:
                if (levelIndex == 2) {
                    // On level 2 the fade fires after a random pause drawn from
                    // GameScreen.random(50, 150), counted in loop calls.
                    if (idleDelay > 0) {
                        --idleDelay;
                    } else {
                        FadeTransition.trigger();
                        idleDelay = GameScreen.random(50, 150);
                    }
                }

                if (animTick != 0) {
                    if (currentKeys == 17 || selectPending) {
                        bottomHud = !bottomHud;
                        selectPending = false;
                    }

                    stopBackgroundCinematics();
                }
                break;
            case 1:
                switch (textPhase) {
                    case 0:
                        if (GameScreen.isKeyPressed(11) || GameScreen.isKeyPressed(5)) {
                            scrollPos += linesPerPage;
                            GameScreen.clearKeys();
                        }

                        // Paging past the end steps back one page, so the last page stays on
                        // screen while the text slides out in phase 2.
                        if (scrollPos >= scrollMax) {
                            scrollPos -= linesPerPage;
                            textPhase = 2;
                        }
                        break;
                    case 1:
                        // The slide moves by panelWidth per 1024 ms of frame time, since * binds
                        // tighter than >>. Example: panelWidth 640 and a delta of 32 give 20 per
                        // frame.
                        textSlide -= Config.panelWidth * GameScreen.frameDelta >> 10;

                        if (textSlide <= 0) {
                            textSlide = 0;
                            textPhase = 0;
                            resetButtonCount();
                        }
                        break;
                    case 2:
                        textSlide += Config.panelWidth * GameScreen.frameDelta >> 10;

                        if (textSlide >= GameScreen.toFixed(65)) {
                            // Returns to the state that was active before the text was shown. A
                            // pending confirmation is only revealed once the text panel has gone.
                            setState(lastWeapon);
                            resetButtonCount();
                            if (confirmTimer != 0 && !confirmShown) {
                                confirmShown = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                if (animTick != 0) {
                    stopBackgroundCinematics();
                    updateScripts();
                }
                break;
            case 3:
                if (animTick != 0) {
                    returnToMap();
                }
                break;
            case 5:
                resetButtonCount();
                handleMenuInput();
                break;
            case 7:
            case 8:
                hintState++;
                // Hint states end after 450 loop calls, or at once when no pickups remain.
                if (pickupCount == 0 || hintState > 450) {
                    pickupCount = 0;
                    setState(lastWeapon);
                }
                if (animTick != 0) {
                    stopBackgroundCinematics();
                }
                break;
            case 11:
                if (animTick != 0) {
                    stopBackgroundCinematics();
                }
                break;
            default:
                break;
        }

        if (!player2.hidden && state != 1 && state != 5 && state != 9) {
            if (activeEntity != null) {
                int leadX = 0;
                int leadY = 0;
                if (player2 != null) {
                    // Facing direction (0-7) decides how far the camera leads ahead of the target
                    int direction;
                    if (activeEntity.kind != 7 && activeEntity.kind != 15) {
                        if (player2.stats[3] == 0) {
                            direction = player2.getSpeed();
                        } else if (player2.stats[17] == 0) {
                            direction = 0;
                        } else if (player2.stats[17] == 2) {
                            direction = 2;
                        } else if (player2.stats[17] == 4) {
                            direction = 4;
                        } else {
                            direction = 6;
                        }
                    } else {
                        direction = 0;
                    }

                    // stats[7] set forces direction 4, which gives a downward lead only.
                    if (player2.stats[7] == 1) {
                        direction = 4;
                    }

                    // Directions 1..3 lead the camera right and 5..7 lead it left. 0 and 4 give no
                    // horizontal lead.
                    if (direction > 0 && direction < 4) {
                        leadX = GameScreen.toFixed(106);
                    } else if (direction > 4 && direction < 8) {
                        leadX = -GameScreen.toFixed(106);
                    }

                    // Directions 3..5 lead downward. 2 and 6 give no vertical lead. 0, 1 and 7
                    // lead upward, and kinds 7 and 15 lead further up (140 instead of 60).
                    if (direction >= 2 && direction <= 6) {
                        if (direction > 2 && direction < 6) {
                            leadY = GameScreen.toFixed(60);
                        }
                    } else if (activeEntity.kind != 7 && activeEntity.kind != 15) {
                        leadY = -GameScreen.toFixed(60);
                    } else {
                        leadY = -GameScreen.toFixed(140);
                    }
                }

                // Locked mode overrides the computed lead with a fixed upward offset.
                if (locked) {
                    leadX = 0;
                    leadY = -GameScreen.toFixed(40);
                }
                int entityX;
                int entityY;

                if (Unit.cloaked) {
                    entityX = GameScreen.clampToLimit(player2.alternateTarget.posX, camLimitX);
                    entityY = GameScreen.clampToLimit(player2.alternateTarget.posY, camLimitY);
                    snapped = false;
                } else if (player2.stats[21] == 1) {
                    entityX = GameScreen.clampToLimit(Unit.pathsC[0], camLimitX);
                    entityY = GameScreen.clampToLimit(Unit.pathsC[1], camLimitY);
                    snapped = false;
                } else if (player2.childA != null && !Unit.airborne && !Unit.warping) {
                    // Frames the midpoint between player2 and childA. + binds tighter than >>, so
                    // this is the average. The lead is only added in the last branch.
                    entityX = GameScreen.clampToLimit(player2.posX + player2.childA.posX >> 1, camLimitX);
                    entityY = GameScreen.clampToLimit(player2.posY + player2.childA.posY >> 1, camLimitY);
                } else {
                    entityX = GameScreen.clampToLimit(activeEntity.posX, camLimitX) + leadX;
                    entityY = GameScreen.clampToLimit(activeEntity.posY, camLimitY) + leadY;
                }

                // Once the camera has reached its target while player2 is in action 128, it stops
                // stepping. It resumes when the entity drifts more than 10 units from the snapped
                // spot or the state leaves 0. Kinds 7 and 15 always step, at screenHeight speed.
                if (activeEntity.kind != 7 && activeEntity.kind != 15) {
                    if (snapped) {
                        if (GameScreen.abs(lastTargetX - activeEntity.posX) > GameScreen.toFixed(10)
                                || GameScreen.abs(lastTargetY - activeEntity.posY) > GameScreen.toFixed(10)
                                || state != 0) {
                            snapped = false;
                        }
                    } else {
                        player.stepToward(entityX, entityY, ScreenMetrics.itemWidth);
                        lastTargetX = activeEntity.posX;
                        lastTargetY = activeEntity.posY;

                        if (player.posX == entityX && player.posY == entityY && player2.action == 128) {
                            snapped = true;
                        }
                    }
                } else {
                    player.stepToward(entityX, entityY, ScreenMetrics.screenHeight);
                }

                if (cooldown > 0) {
                    --cooldown;
                } else if (player2.health < player2.hits
                        && (player2.action == 128
                        || player2.action == 133
                        || player2.action == 134)
                        || player2.stats[7] == 1) {
                    player2.heal(15);
                    // Shows the health overlay for 2500 ms of frame time.
                    hurtTimer = 2500;
                }

                int shakeX = 0;
                int shakeY = 0;
                if (playerLevel > 0) {
                    --playerLevel;
                    int shakeDir;
                    // A roll equal to the last shake direction is swapped for its opposite, so two
                    // consecutive frames never shake the same way. The directions are 0 up, 1
                    // right, 2 down and 3 left, each by difficultyLevel pixels. playerLevel counts
                    // the shake frames that remain.
                    if ((shakeDir = GameScreen.random(0, 4)) == gameTicks) {
                        gameTicks = (shakeDir + 2) % 4;
                    } else {
                        gameTicks = shakeDir;
                    }
                    shakeX = gameTicks == 1 ? difficultyLevel : gameTicks == 3 ? -difficultyLevel : 0;
                    shakeY = gameTicks == 0 ? -difficultyLevel : gameTicks == 2 ? difficultyLevel : 0;
                }

                pushOutOfBlockers();
                Sprite.setLayerOrigin(1, GameScreen.fromFixed(player.posX) + shakeX, GameScreen.fromFixed(player.posY) + shakeY);
                // Stores the visible rectangle of layer 1 in fixed point, in the order left, top,
                // right, bottom.
                muzzlePos[0] = GameScreen.toFixed(Sprite.getLayerX(1));
                muzzlePos[1] = GameScreen.toFixed(Sprite.getLayerY(1));
                muzzlePos[2] = GameScreen.toFixed(Sprite.getLayerX(1) + GameScreen.screenWidth());
                muzzlePos[3] = GameScreen.toFixed(Sprite.getLayerY(1) + GameScreen.screenHeight());
            }

            if (player2.hoverTarget != null && Unit.airborne) {
                player2.hoverTarget.tickCooldown();
            }
        } else {
            // Shake still runs while the camera is not following anything, but it moves only layer
            // 1 from the current camera position.
            if (playerLevel > 0) {
                --playerLevel;
                int shakeDir;
                if ((shakeDir = GameScreen.random(0, 4)) == gameTicks) {
                    gameTicks = (shakeDir + 2) % 4;
                } else {
                    gameTicks = shakeDir;
                }
                int offsetX = gameTicks == 1 ? difficultyLevel : gameTicks == 3 ? -difficultyLevel : 0;
                int offsetY = gameTicks == 0 ? -difficultyLevel : gameTicks == 2 ? difficultyLevel : 0;
                Sprite.setLayerOrigin(1, GameScreen.fromFixed(player.posX) + offsetX, GameScreen.fromFixed(player.posY) + offsetY);
            }
        }

        FadeTransition.update();

        if (player2 != null && pendingWarp) {
            Unit.updateWaves();
        }

        Unit.tickAll();
        Unit.moveAll();
        updateEntityDrawPositions();
        updateMinimap();

        // This holds unless menu mode is on and stats[21] is not 1. The HUD button hit area sits
        // at x 534 with the bottom HUD and at x 620 without it.
        if (!isInMenuMode() && player2.stats[21] != 1 || player2.stats[21] == 1) {
            if (flags[40] != 1 && !fastForward) {
                return;
            }
            if (!Unit.airborne) {
                if (bottomHud) {
                    setHitArea(getButtonCount(), 35, 16, 534, 0, 20, 35);
                    return;
                }
                setHitArea(getButtonCount(), 35, 16, 620, 0, 20, 35);
            }
        }
    }

    static void setState(int newState) {
        // lastWeapon remembers the state being left, and is what text and hint states return to.
        // Entering state 3 leaves it alone, so a pass through state 3 does not overwrite it.
        if (newState != 3) {
            lastWeapon = state;
        }

        switch (newState) {
            // The camera follows player2 on the ground and the hover target when airborne. If
            // neither applies, activeEntity keeps its old value.
            case 0:
                if (player2 != null && !Unit.airborne) {
                    activeEntity = player2;
                    break;
                }
                if (player2.hoverTarget != null) {
                    activeEntity = player2.hoverTarget;
                }
                break;
            case 1:
                if (player2 != null) {
                    player2.stats[21] = 0;
                    player2.stats[22] = 0;
                }
                break;
            case 2:
                player.handleCommand(22, -1);
                break;
            case 5: {
                if (currentUnit.kind == 2) {
                    dialogAvatar = new Sprite(Unit.sprites[currentUnit.spriteIndex], 0, 0);
                } else {
                    dialogAvatar = new Sprite(Unit.alternateFrameSets[player2.spriteIndex], 0, 0);
                }

                dialogAvatar.setAnimation(0, -1);
                dialogAvatar.setPosition(433, 163);

                short[] keyLayout;
                dialogLineData = new short[(keyLayout = sprites[2].layoutText(dialogKey, 205)).length];
                try {
                    GameScreen.copyArray(keyLayout, 0, dialogLineData, 0, keyLayout.length);
                } catch (Exception e) {
                }
                arrowSprite = new Sprite(Unit.alternateFrameSets[player2.spriteIndex], 0, 0);
                arrowSprite.setAnimation(0, -1);
                arrowSprite.setPosition(230, 269);
                fullText = "";
                lineOffsets = new int[argIndex];
                lineData = new short[argIndex][];

                // Each option is prefixed "- (n) " with n counted from 1. lineOffsets keeps the
                // first layout value of each option's own wrap at width 147, and fullText collects
                // all options for one combined layout.
                for (int index = 0; index < argIndex; ++index) {
                    String lineText = getText(dialogLines[index][0]);
                    String text = "- (" + (index + 1) + ") " + lineText + "\n";
                    short[] list = sprites[2].layoutText(text, 147);
                    lineOffsets[index] = list[0];
                    lineData[index] = list;
                    fullText = fullText.concat(text);
                }

                short[] fullLayout;
                fullTextData = new short[(fullLayout = sprites[2].layoutText(fullText, 147)).length];
                try {
                    GameScreen.copyArray(fullLayout, 0, fullTextData, 0, fullLayout.length);
                } catch (Exception e) {
                }
                lineCursor = 0;
                selectPressed = false;
                actionQueued = false;
                break;
            }
            default:
                break;
        }

        // state is assigned last, so every case above still sees the previous state.
        state = newState;
    }

    private static void loadText(String text) {
        if (state != 2) {
            player2.enterIdle3();
        }

        creditsText = text;
        linesPerPage = 3;
        if (hasEntity) {
            // Text wraps narrower (552 versus 592) when hasEntity is set. The padded line count
            // from wrapText becomes the scroll limit.
            measuredWidths = sprites[2].layoutText(creditsText, 552);
        } else {
            measuredWidths = sprites[2].layoutText(creditsText, 592);
        }

        wrapText(creditsText, measuredWidths, wrappedLines, linesPerPage);
        scrollMax = wrappedLines[0];
        scrollPos = 0;
    }

    // Copies the line breaks of src into dst; a blank line pads the current page with empty
    // lines up to the next multiple of lineCount.
    private static void wrapText(String text, short[] src, short[] dst, int lineCount) {
        int totalLines = src[0];
        short lineStart = 0;
        int dstIndex = 0;

        for (int i = 0; i < src[0]; ++i) {
            if (src[2 * i + 2] == 0) {
                if (text.charAt(lineStart) == '\n' && text.charAt(lineStart + 1) == '\n') {
                    dst[2 * (dstIndex - 1) + 1] = (short) (dst[2 * (dstIndex - 1) + 1] + 2);
                    --totalLines;

                    while (dstIndex % lineCount != 0) {
                        dst[2 * dstIndex + 1] = (short) (lineStart + 2);
                        dst[2 * dstIndex + 2] = 0;
                        ++dstIndex;
                        ++totalLines;
                    }
                }
            } else {
                dst[2 * dstIndex + 1] = src[2 * i + 1];
                dst[2 * dstIndex + 2] = src[2 * i + 2];
                ++dstIndex;
            }

            // lineStart is the previous line's end offset, so the "\n\n" test reads the two
            // characters that follow the last break.
            lineStart = src[2 * i + 1];
        }
        // The count stored in dst includes the padding lines and leaves out the folded empty
        // lines, so it can differ from src[0].
        dst[0] = (short) totalLines;
    }

    private static void drawIntro() {
        // Above highThreshold the frame swaps every 20 frames, above midThreshold every 10, and
        // otherwise every 5. The vibration runs on the frames in between.
        if (progress > highThreshold) {
            if (frameCounter2 % 20 != 0) {
                sprites[9].drawFrame(GameScreen.graphics, 95, 320, 300, 0);
                vibrate(50);
            } else {
                sprites[9].drawFrame(GameScreen.graphics, 96, 320, 300, 0);
            }
        } else if (progress > midThreshold) {
            if (frameCounter2 % 10 != 0) {
                sprites[9].drawFrame(GameScreen.graphics, 97, 320, 300, 0);
                vibrate(50);
            } else {
                sprites[9].drawFrame(GameScreen.graphics, 98, 320, 300, 0);
            }
        } else if (frameCounter2 % 5 != 0) {
            vibrate(50);
            sprites[9].drawFrame(GameScreen.graphics, 99, 320, 300, 0);
        } else {
            sprites[9].drawFrame(GameScreen.graphics, 100, 320, 300, 0);
        }

        // spread is the progress within the current round, offset by capacity + 5 and scaled to
        // ±50 pixels. maxRounds must be nonzero. Example: progress 130, maxRounds 100 and capacity
        // 5 give 20, then 10, so the two halves are drawn at 310 and 331.
        int spread = progress % maxRounds - (Unit.capacity + 5);
        spread = spread * 50 / maxRounds;
        sprites[9].drawFrame(GameScreen.graphics, 101, 320 - spread, 300, 0);
        // The second half uses transform 1 and sits one pixel right, mirroring the first around x
        // 320.
        sprites[9].drawFrame(GameScreen.graphics, 101, 321 + spread, 300, 1);

        // On level 11 the two prompt lines are skipped while the text state is up.
        if (levelIndex == 11) {
            if (state != 1) {
                drawLocalizedText(3, 0, getText(166), GameScreen.screenWidth() >> 1, 280, 3);
                drawLocalizedText(3, 0, getText(167), GameScreen.screenWidth() >> 1, 324, 3);
                return;
            }
        } else {
            drawLocalizedText(3, 0, getText(164), GameScreen.screenWidth() >> 1, 280, 3);
            drawLocalizedText(3, 0, getText(165), GameScreen.screenWidth() >> 1, 324, 3);
        }
    }
}
