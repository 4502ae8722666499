import javax.microedition.lcdui.Image;

public final class GameEngine extends GameScreen implements ScreenMetrics, Drawable {
  public static int gameState;
  public static int stateTimer;
  static boolean pointerLocked;
  public static int menuSelection;
  public static int menuScroll;
  public static int viewX;
  public static int viewY;
  public static boolean paused;
  public static boolean inputBlocked = false;
  public static boolean loadingDone = false;
  public static int messageType;
  public static int choiceIndex;
  public static boolean redrawNeeded;
  public static int messageTimer;
  public static int[] listTextIds = new int[20];
  public static int listCursor;
  public static int listScroll;
  public static int listSize;
  public static int listVisibleRows;
  public static final int[] hudIconFrames = new int[]{70, 42, 41, 44, 48, 49, 51, 54};
  public static final int[] arrowIconFrames = new int[]{57, 58, 59};
  public static final int[] extraIconFrames;
  public static final int[] menuIconFrames;
  static boolean[] slotFlags;
  static int[] slotValues;
  static int[] slotTimers;
  static GameObject[] objectPool;
  static int poolSize;
  static int poolIndex;
  static GameObject targetObject;
  static int targetTimer;
  public static int frameCounter;
  public static Image backBuffer;
  public static int fadeLevel;
  public static int shakeX;
  public static int shakeY;
  static int touchMode;
  static int selectedRegion;
  static int selectedButton;
  static int regionPhase;
  static int buttonPhase;
  static int regionCount;
  static int[] regionIds;
  static int[][] regionRects;
  static int buttonCount;
  static int[] buttonKeyCodes;
  static int[][] buttonRects;
  static int[] buttonActions;
  public static int pointerX;
  public static int pointerY;
  private static int touchStep;
  public static boolean regionPressed;
  public static boolean pointerDown;
  public static boolean touchPassThrough;
  public static boolean dragging;
  public static GameObject touchedObject;
  public static long lastIdleCheck;
  public static long regionPressTime;
  public static boolean holdPending;
  public static int touchedObjectType;
  public boolean keyHeld = false;
  public static boolean listBlinkDone;
  public static boolean blinking;
  public static int blinkTimer;
  public static boolean messageBlinkDone;
  public static boolean actionRequested;
  public static boolean moveTargetSet;
  public static boolean aimTargetSet;
  public static boolean pendingEffect;
  public static int effectType;
  public static int effectTimer;
  public static boolean specialActionRequested;
  public static boolean extraButtonPressed;
  public static Sprite[] sprites;
  public static GameMap gameMap;
  public static int subState;
  public static GameObject player;
  public static boolean extraButtonEnabled;
  public static byte[] settings;
  public static long cooldownTime;
  public static int cooldownState;

  private void checkIdleTimeout() {
    long now;
    // This check runs at most every 500 ms. idleUpdate fires only when no pointer or key is down
    // in state 17, substate 0.
    if ((now = System.currentTimeMillis()) - lastIdleCheck > 500L) {
      if (!pointerDown && !this.keyHeld && gameState == 17 && subState == 0) {
        GameScreen.idleUpdate();
      }

      lastIdleCheck = now;
    }
  }

  private static boolean isInputEnabled() {
    if (gameState == 17 && subState == 0) {
      if (inputBlocked) {
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  private boolean canShowCommandMenu() {
    if (isInputEnabled()) {
      if (GameObject.moveMode && player.moveTarget.controller.mode == 1 && !GameObject.remoteControl) {
        return false;
      } else if (cooldownTime > 0L && cooldownState == 0 || player.params[21] == 1) {
        return false;
      } else {
        return !GameObject.crouching;
      }
    } else {
      return false;
    }
  }

  /**
   * Actions 20 to 27 are the eight directional areas laid out by layoutHudButtons.
   */
  private static boolean isArrowKey(int action) {
    switch (action) {
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
        return true;
      default:
        return false;
    }
  }

  private static boolean isArrowKeyCode(int action) {
    switch (action) {
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
        return true;
      default:
        return false;
    }
  }

  private boolean handleTouchPress(int x, int y) {
    if (buttonRects != null) {
      // The last hit area with action 16 is the extra button. It is checked before the others and
      // only when settings[40] is 1 or the extra button is enabled.
      if ((settings[40] == 1 || extraButtonEnabled) && !GameObject.crouching && buttonActions[buttonCount - 1] == 16
        && hitTest(x, y, buttonRects[buttonCount - 1])) {
        extraButtonPressed = true;
        touchPassThrough = false;
        return true;
      }

      for (int index = 0; index < buttonCount; ++index) {
        // while dragging, only the arrow buttons take the touch
        if (buttonRects[index] == null || !hitTest(x, y, buttonRects[index]) || dragging && !isArrowKey(buttonActions[index])) {
          continue;
        }

        int result;
        if ((result = handleKeyAction(buttonActions[index])) == 1) {
          touchPassThrough = false;
          return true;
        }

        // Tapping the same button again does nothing until its cycle returns to phase 1.
        if (selectedButton == index) {
          if (buttonPhase != 1) {
            touchPassThrough = false;
            return true;
          }
        } else if (buttonPhase >= 20 && buttonPhase <= 28) {
          super.keyReleased(buttonKeyCodes[selectedButton]);
        }

        selectedButton = index;
        touchMode = 2;
        buttonPhase = 2;
        touchStep = 2;
        if (!isArrowKeyCode(buttonActions[selectedButton])) {
          touchPassThrough = false;
        }

        holdPending = false;
        return true;
      }
    }

    if (regionRects != null) {
      for (int index = 0; index < regionCount; ++index) {
        if (regionRects[index] == null || !hitTest(x, y, regionRects[index])) {
          continue;
        }

        if (selectedRegion != index) {
          selectedRegion = index;
          if (gameState != 17) {
            regionPhase = 16;
          } else {
            regionPhase = 2;
          }

          regionPressTime = System.currentTimeMillis();
          holdPending = true;
        } else {
          regionPhase = 16;
          holdPending = false;
        }

        regionPressed = true;
        touchMode = 1;
        touchStep = 2;
        return true;
      }
    }

    return false;
  }

  private void handlePointerDown(int x, int y) {
    pointerX = x;
    pointerY = y;
    touchedObject = null;
    touchPassThrough = true;
    if (canShowCommandMenu()) {
      touchedObject = getCameraItemObj(x, y);
      if (touchedObject != null) {
        if (touchedObjectType == 4 || touchedObjectType == 7 || touchedObjectType == 11) {
          touchedObject = null;
        }

        // a touched object keeps the touch away from the buttons
        x = 1;
        y = 1;
        touchPassThrough = false;
      }
    }

    boolean handled = handleTouchPress(x, y);
    moveTargetSet = false;
    if (isInputEnabled()) {
      int wx;
      int wy;
      if (GameObject.moveMode && !handled && (player.moveTarget.controller.mode == 1 || GameObject.remoteControl)) {
        wx = toWorldX(x);
        wy = toWorldY(y);
        // The target must be within 200 units. It is then accepted when the mode 1 path check
        // fails or the mode 2 check passes.
        if (approxDistance(wx - player.posX, wy - player.posY) <= GameScreen.toFixed(200)
          && (!isPathClear(GameScreen.fromFixed(player.posX), GameScreen.fromFixed(player.posY), GameScreen.fromFixed(wx), GameScreen.fromFixed(wy), 1, null)
          || isPathClear(GameScreen.fromFixed(player.posX), GameScreen.fromFixed(player.posY), GameScreen.fromFixed(wx), GameScreen.fromFixed(wy), 2, null))) {
          moveTargetSet = true;
          if (GameObject.remoteControl) {
            GameObject.controlledObject.posX = wx;
            GameObject.controlledObject.posY = wy;
          }

          player.moveTarget.posX = wx;
          player.moveTarget.posY = wy;
        }

        touchPassThrough = true;
      }

      aimTargetSet = false;
      if (!handled && player.params[21] == 1 && !GameObject.aimLocked) {
        wx = toWorldX(x);
        wy = toWorldY(y);
        int distance;
        // Aiming reaches 350 units and needs line of sight with mode 4.
        if ((distance = approxDistance(player.posX - wx, player.posY - wy)) <= GameScreen.toFixed(350)) {
          GameObject.aimClear = hasLineOfSight(GameScreen.fromFixed(player.posX), GameScreen.fromFixed(player.posY), GameScreen.fromFixed(wx), GameScreen.fromFixed(wy), 4);
          if (GameObject.aimClear) {
            aimTargetSet = true;
            GameObject.aimTarget[0] = wx;
            GameObject.aimTarget[1] = wy;
          }
        }

        touchPassThrough = true;
      }
    }

  }

  protected final void pointerDragged(int x, int y) {
    if (pointerLocked) {
      return;
    }

    if (gameState == 24) {
      TouchMenu.pointerDragged(x, y);
      return;
    }

    dragging = true;
    // Moves under 10 px on both axes are ignored. The reference point only advances on accepted
    // moves.
    if (Math.abs(pointerX - x) < 10 && Math.abs(pointerY - y) < 10) {
      return;
    }

    pointerX = x;
    pointerY = y;
    pointerDown = true;
    boolean targeting;
    if (targeting = isInputEnabled()) {
      targeting &= player.params[21] == 1 && !GameObject.aimLocked || GameObject.moveMode && (player.moveTarget.controller.mode == 1 || GameObject.remoteControl);
    }

    if (selectedButton > -1 && selectedButton < buttonCount) {
      // Leaving the selected button, when the command menu is allowed, or any move while
      // targeting, restarts the touch as a fresh press.
      if (!hitTest(x, y, buttonRects[selectedButton]) && canShowCommandMenu() || targeting) {
        clearSelection();
        handlePointerDown(x, y);
      }
    } else if (targeting) {
      clearSelection();
      handlePointerDown(x, y);
    }
  }

  private static int getButtonCount() {
    return buttonCount;
  }

  protected final void pointerPressed(int x, int y) {
    if (pointerLocked) {
      return;
    }

    if (gameState == 24) {
      TouchMenu.pointerPressed(x, y);
      return;
    }

    pointerDown = true;
    handlePointerDown(x, y);
  }

  public static void clearSelection() {
    pointerX = -1;
    pointerY = -1;
    if (buttonPhase >= 4 && buttonPhase < 16) {
      buttonPhase |= 16;
    }

  }

  protected final void pointerReleased(int x, int y) {
    if (pointerLocked) {
      return;
    }

    if (gameState == 24) {
      TouchMenu.pointerReleased(x, y);
      return;
    }

    pointerDown = false;
    dragging = false;
    holdPending = false;
    clearSelection();
  }

  private void updateHeldTouch() {
    long now;
    if (selectedRegion > -1 && selectedRegion < regionCount && (now = System.currentTimeMillis()) - regionPressTime > 1000L) {
      // After 1000 ms on the same spot the press is repeated once. It then finds the region
      // already selected, so the highlight becomes a -5 press.
      if (hitTest(pointerX, pointerY, regionRects[selectedRegion])) {
        handleTouchPress(pointerX, pointerY);
      }

      regionPressTime = now;
      holdPending = false;
    }

  }

  // Steps a touch through press, hold and release, passing it on as key events.
  private void updateInputState() {
    checkIdleTimeout();

    if (holdPending) {
      updateHeldTouch();
    }

    if ((touchStep & 2) != 0) {
      if (touchMode == 1) {
        // A newly picked region in state 17 is only highlighted: phase 2 sends no key. Phase 16,
        // from a second tap, a non-17 state or a held touch, sends -5.
        if ((regionPhase & 2) != 0) {
          regionPhase = 4;
          touchStep = 4;
        } else if ((regionPhase & 16) != 0) {
          super.keyPressed(-5);
          regionPhase = 32;
          touchStep = 4;
        }
      }

      if ((buttonPhase & 2) != 0) {
        super.keyPressed(buttonKeyCodes[selectedButton]);
        buttonPhase = 4;
        touchStep = 4;
      }
    } else if ((touchStep & 4) != 0) {
      if (touchMode == 1) {
        if ((regionPhase & 4) != 0) {
          regionPhase = 8;
          touchStep = 8;
        }

        if ((regionPhase & 32) != 0) {
          regionPhase = 64;
          touchStep = 8;
        }
      }

      if ((buttonPhase & 4) != 0) {
        buttonPhase |= 8;
        touchStep = 8;
      }
    } else if ((touchStep & 8) != 0) {
      if (touchMode == 1) {
        touchStep = 16;
      }

      // A button's key stays down here until clearSelection adds bit 16, which happens only on
      // release or when a drag leaves the button.
      if ((buttonPhase & 8) != 0 && (buttonPhase & 16) != 0) {
        touchStep = 16;
      }
    } else if ((touchStep & 16) != 0) {
      if (touchMode == 1) {
        if ((regionPhase & 64) != 0 || (regionPhase & 8) != 0) {
          super.keyReleased(-5);
          touchStep = 32;
        }
      }

      if ((buttonPhase & 16) != 0) {
        super.keyReleased(buttonKeyCodes[selectedButton]);
        buttonPhase = 32;
        touchStep = 32;
      }
    } else {
      if ((touchStep & 32) != 0) {
        if ((buttonPhase & 32) != 0) {
          buttonPhase = 64;
        }

        if ((regionPhase & 64) != 0) {
          regionPhase = 8;
        }

        // Returns early so that step 64 runs on the next call.
        touchStep = 64;
        return;
      }

      if ((touchStep & 64) != 0) {
        if ((buttonPhase & 64) != 0) {
          buttonPhase = 1;
        }

        touchStep = 1;
      }

    }
  }

  private static boolean hitTest(int x, int y, int[] rect) {
    return pointInRect(x, y, rect[0], rect[1], rect[2], rect[3]);
  }

  private static boolean pointInRect(int x, int y, int left, int top, int width, int height) {
    // Edges are excluded. For example, rect (0,310,49,50) accepts x 1 to 48 and y 311 to 359.
    if (x > left && y > top && x < left + width && y < top + height) {
      return true;
    }

    return false;
  }

  private static boolean isSelectionActive() {
    if (selectedRegion >= 0 && selectedRegion < regionCount && touchMode == 1) {
      return true;
    }

    return false;
  }

  private static void initMenuRegions(int capacity) {
    selectedRegion = -1;
    regionCount = 0;
    regionRects = new int[capacity][];
    regionIds = new int[capacity];
  }

  private static void setMenuRegion(int index, int id, int x, int y, int w, int h) {
    if (index < regionCount) {
      regionIds[index] = id;
      regionRects[index][0] = x;
      regionRects[index][1] = y;
      regionRects[index][2] = w;
      regionRects[index][3] = h;
    } else if (index == regionCount) {
      regionIds[regionCount] = id;
      regionRects[regionCount] = new int[]{x, y, w, h};
      ++regionCount;
    }

  }

  private static void clearMenuRegions() {
    selectedRegion = -1;
    regionCount = 0;
  }

  private static void truncateMenuRegions(int count) {
    // Only shrinks. Shrinking drops the current selection.
    if (count < regionCount) {
      selectedRegion = -1;
      regionCount = count;
    }

  }

  private static int getMenuRegionId() {
    // Returns -1 when nothing is selected or no regions exist.
    return regionIds != null && selectedRegion != -1 ? regionIds[selectedRegion] : -1;
  }

  private static void initHitAreas(int capacity) {
    selectedButton = -1;
    buttonCount = 0;
    buttonRects = new int[capacity][];
    buttonKeyCodes = new int[capacity];
    buttonActions = new int[capacity];
  }

  /**
   * An index below the count overwrites in place and an index equal to it appends. A higher index
   * does nothing, so areas must be added in order and within the capacity given to initHitAreas.
   */
  private static void setHitArea(int index, int keyCode, int action, int x, int y, int w, int h) {
    if (index < buttonCount) {
      buttonKeyCodes[index] = keyCode;
      buttonRects[index][0] = x;
      buttonRects[index][1] = y;
      buttonRects[index][2] = w;
      buttonRects[index][3] = h;
      buttonActions[index] = action;
    } else if (index == buttonCount) {
      buttonKeyCodes[buttonCount] = keyCode;
      buttonRects[buttonCount] = new int[]{x, y, w, h};
      buttonActions[index] = action;
      ++buttonCount;
    }
  }

  /**
   * The count only shrinks and never drops below 3, so the three constructor areas always stay.
   */
  public static void setButtonCount(int count) {
    if (count >= 3 && count < buttonCount) {
      buttonCount = count;
    }
  }

  private static void resetButtonCount() {
    buttonCount = 3;
  }

  private static boolean nearIcon(int iconX, int iconY, int x, int y) {
    // The accepted box is x between iconX-20 and iconX+16 and y between iconY-57 and iconY+7, all
    // exclusive.
    if (x > iconX - 18 - 2 && x < iconX + 18 - 2 && y > iconY - 32 - 25 && y < iconY + 32 - 25) {
      return true;
    } else {
      return false;
    }
  }

  private GameObject getCameraItemObj(int x, int y) {
    // Returns the first match in list order. Objects more than 15 px off screen are skipped for
    // the icon tests.
    for (GameObject obj = GameObject.listHead; obj != null; obj = obj.next) {
      if (obj.visible && obj.health > 0 && ((obj.flags & 2) != 0 || obj.type == 8 && obj.params[1] == 1)
        && obj.screenX > -15 && obj.screenX < GameScreen.getScreenWidth() + 15 && obj.screenY > -15
        && obj.screenY < GameScreen.getScreenHeight() + 15 && nearIcon(obj.screenX, obj.screenY, x, y)) {
        touchedObjectType = obj.type;
        return obj;
      }

      if (obj.type == 4) {
        // This sets touchedObjectType even when no type 4 object is returned.
        touchedObjectType = obj.type;
        if (obj.params[0] == 2 && (obj.statusFlags & 4096) != 0 && pointInRect(player.screenX, player.screenY, obj.screenX, obj.screenY, obj.params[1], obj.params[2])) {
          int areaX = player.screenX - 40;
          int areaY = player.screenY - 60 - 21;
          if (pointInRect(x, y, obj.screenX, obj.screenY, obj.params[1], obj.params[2]) || pointInRect(x, y, areaX, areaY, 80, 120)) {
            return obj;
          }
        }
      }

      if (obj.type == 7 && !GameObject.crouching && obj.layer == player.layer && Math.abs(obj.posX - player.posX) < GameObject.interactRange
        && Math.abs(obj.posY - player.posY) < GameObject.interactRange && pointInRect(x, y, player.screenX - 40, player.screenY - 60 - 21, 80, 120)) {
        touchedObjectType = obj.type;
        return obj;
      }

      if (obj.type == 11 && obj.layer == player.layer && Math.abs(obj.posX - player.posX) < GameObject.pickupRange && Math.abs(obj.posY - player.posY) < GameObject.pickupRange && nearIcon(obj.screenX, obj.screenY, x, y)) {
        // Pickups need the same layer and to be within pickupRange on both axes.
        touchedObjectType = obj.type;
        return obj;
      }
    }

    return null;
  }

  protected final void keyPressed(int keyCode) {
    // This is a single flag, so releasing any key clears it even if another is still held.
    this.keyHeld = true;
    super.keyPressed(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    this.keyHeld = false;
    super.keyReleased(keyCode);
  }

  private static void clearMenuSelection() {
    selectedRegion = -1;
    regionCount = 0;
  }

  private static void setSelectedMenu(int index) {
    // An out-of-range index falls back to 0. With no regions, isSelectionActive still reports
    // false.
    if (index < 0 || index >= regionCount) {
      index = 0;
    }

    selectedRegion = index;
  }

  private static void drawScrollingText(int offsetY) {
    if (blinking) {
      int offset = 0;
      if (blinkTimer > 0) {
        int frame;
        // The bar alternates between frames 55 and 56 each frame. When the timer reaches 0,
        // blinking stops and listBlinkDone is set.
        if (blinkTimer % 2 == 0) {
          frame = 55;
        } else {
          frame = 56;
        }

        int row = listCursor - listScroll;
        // This equals listCursor % listSize, so listSize must be nonzero.
        int entry = (listScroll + row) % listSize;
        String text = "";
        if (entry >= 0) {
          // The top four bits of the stored id are masked off before lookup.
          text = getText(listTextIds[entry] & 268435455);
        }

        // For example, with 3 entries and 5 visible rows the rows sit at 157 + 41*row, plus
        // offsetY.
        int textY = 197 - ((listSize < listVisibleRows ? listSize : listVisibleRows) - 1) * 20 + row * 41 + offsetY;
        int barHeight = Sprite.getFontHeight() + 20;
        sprites[17].drawFrame(GameScreen.graphics, frame, 320, textY - (barHeight >> 1) + 6, 0);
        sprites[3].setPalette(1);
        sprites[3].drawString(GameScreen.graphics, text.toUpperCase(), GameScreen.getScreenWidth() >> 1, textY, 3);
        --blinkTimer;
        return;
      }

      blinking = false;
      listBlinkDone = true;
    }
  }

  private static void drawCenteredMessage() {
    int offsetX = 0;
    int offsetY = 0;
    if (messageType == 1) {
      int shift = 99;
      int frameWidth;
      if (messageTimer > 60) {
        shift += 26;
        sprites[9].drawFrame(GameScreen.graphics, 210, GameScreen.getScreenWidth() >> 1, (GameScreen.getScreenHeight() >> 1) + 0, 0);
        frameWidth = sprites[9].getFrameWidth(210);
      } else if (messageTimer > 30) {
        shift += 26;
        sprites[9].drawFrame(GameScreen.graphics, 209, GameScreen.getScreenWidth() >> 1, (GameScreen.getScreenHeight() >> 1) + 0, 0);
        frameWidth = sprites[9].getFrameWidth(209);
      } else {
        sprites[9].drawFrame(GameScreen.graphics, 157, GameScreen.getScreenWidth() >> 1, GameScreen.getScreenHeight() >> 1, 0);
        frameWidth = sprites[9].getFrameWidth(157);
      }

      // For example, frameWidth 200 after the first 60 ticks gives 180 + (100 - 125 + 29) = 184.
      int textY = 180 + ((frameWidth >> 1) - shift + 40 + 2 - 13);
      if (blinking) {
        int offset = 0;
        if (blinkTimer > 0) {
          int frame;
          if (blinkTimer % 2 == 0) {
            frame = 55;
          } else {
            frame = 56;
          }

          sprites[3].measureString(getText(6));
          int barHeight = Sprite.getFontHeight() + 20;
          // choiceIndex 0 moves the bar 41 px down and highlights the second option, text 7. Index
          // 1 highlights text 6.
          sprites[17].drawFrame(GameScreen.graphics, frame, 320, -2 + textY - (barHeight >> 1) + (choiceIndex == 0 ? 41 : 0) + 9, 0);
          sprites[3].setPalette(choiceIndex == 1 ? 1 : 5);
          sprites[3].drawString(GameScreen.graphics, getText(6), GameScreen.getScreenWidth() >> 1, textY, 3);
          textY += 41;
          sprites[3].setPalette(choiceIndex == 0 ? 1 : 5);
          sprites[3].drawString(GameScreen.graphics, getText(7), GameScreen.getScreenWidth() >> 1, textY, 3);
          --blinkTimer;
          return;
        }

        blinking = false;
        messageBlinkDone = true;
      }
    }
  }

  public static void layoutHudButtons() {
    int width = 80;
    if (GameObject.crouching) {
      width = 44;
    }

    // The player box is 80 by 120 (44 wide when crouching) and starts 81 px above screenX. With
    // screenX 320 the left edge is 280 and the right column is 360 to 640 on a 640 by 360 screen.
    int left = player.screenX - (width >> 1);
    int top = player.screenY - 60 - 21;
    if (GameObject.crouching) {
      top = player.screenY - 120 + 0;
    }

    // In move or aim mode only area 4 changes. The call returns before the directional areas,
    // leaving the count as it was.
    if (GameObject.moveMode && player.moveTarget.controller.mode == 1 && !GameObject.remoteControl || GameObject.remoteControl) {
      setHitArea(4, 53, 14, 600, 184, 40, 46);
      return;
    }

    if (player.params[21] == 1) {
      setHitArea(4, 53, 15, 600, 184, 40, 46);
      return;
    }

    if (GameObject.controlsHidden) {
      return;
    }

    if (GameObject.crouching) {
      setHitArea(3, 50, 29, left, 0, width, top);
      setHitArea(4, 52, 31, 0, top - top, left, 360);
      setHitArea(5, 54, 32, left + width, top - top, 640 - left - width, 360);
      setHitArea(6, 56, 30, 0, top + 120, 640, 360 - top + 60);
      setButtonCount(7);
      return;
    }

    if (player.inventory[0] == 8) {
      setHitArea(4, 53, 2, 605, 245, 35, 35);
    } else {
      setHitArea(4, 53, 1, 600, 184, 40, 46);
    }

    setHitArea(5, 49, 22, 0, 0, left, top);
    setHitArea(6, 50, 20, left, 0, width, top + 60);
    setHitArea(7, 51, 24, left + width, 0, 640 - left - width, top);
    setHitArea(8, 52, 21, 0, top, left, 120);
    setHitArea(9, 54, 23, left + width, top, 640 - left - width, 120);
    top += 120;
    setHitArea(10, 55, 26, 0, top, left, 360 - top);
    setHitArea(11, 56, 25, left, top - 60, width, 360 - top + 60);
    setHitArea(12, 57, 27, left + width, top, 640 - left + width, 360 - top);
    setButtonCount(13);
  }

  private static int handleKeyAction(int action) {
    // Returning 1 consumes the touch. Action 0 is ignored while params[21] is 1, and it cancels a
    // running type-1 effect.
    if (action == 0 && player.params[21] != 1) {
      actionRequested = true;
      if (pendingEffect && effectType == 1 && effectTimer > 0) {
        pendingEffect = false;
        effectTimer = 0;
      }

      return 1;
    }

    if (action == 28) {
      specialActionRequested = true;
      return 1;
    } else {
      return 0;
    }
  }

  private static int toWorldX(int x) {
    // Converts screen coordinates to world coordinates through the camera, in fixed point.
    return GameScreen.toFixed(GameMap.getCameraX(1) - 0 + x);
  }

  private static int toWorldY(int y) {
    return GameScreen.toFixed(GameMap.getCameraY(1) - 0 + y);
  }

  GameEngine(Object first, Object second) {
    super(first, second);
    GameScreen.mapKey(false, 50, 8);
    GameScreen.mapKey(false, 52, 10);
    GameScreen.mapKey(false, 54, 12);
    GameScreen.mapKey(false, 56, 14);
    GameScreen.mapKey(false, 53, 11);
    reset();
    gameState = 1;
    initHitAreas(15);
    initMenuRegions(10);
    // These three areas are permanent: a 2 by 2 corner for key 53 and the bottom-left and
    // bottom-right soft keys -7 and -6.
    setHitArea(0, 53, 7, 0, 0, 2, 2);
    setHitArea(1, -7, 4, 0, 310, 49, 50);
    setHitArea(2, -6, 5, 591, 310, 49, 50);
  }

  public final void initScreen() {
    super.initScreen();
    TouchMenu.init(GloftFAR2.instance, this, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
  }

  final void startLoading() throws Exception {
    tick();
  }
}
