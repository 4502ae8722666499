public final class GameEngine extends GameScreen implements ScreenMetrics, Drawable {

   public static int pendingCount2;
   public static boolean paused2;
   public static boolean active;
   public static int[] slotValues = new int[8];
   static int objectCount;
   static byte[] data;
   static boolean[] buttonPressed;
   static int[] scriptTicks;
   static byte[] entryType;
   static byte[] entryFlags;
   static int[] altIndex;
   static int[] entryEnd;
   static int[] blipColorsGreen;
   static int[] entryProgress;
   static int[] entryCounter;
   static Unit[] entityList;
   static Unit[] effectSprites;
   static int groupCount;
   static int blipColorsBlue;
   static Unit pendingTarget;
   static int bonusTimer;
   public static int fadeCount;
   public static String messageText;
   public static int screenWidth;
   public static int screenHeight2;
   public static Unit player;
   public static boolean condResult;


   // Advances the script of one entry by a tick; returns true once the script has ended.
   // Values in the script data are little-endian.
   private static boolean updateObject(int index) {
      // An ended entry returns true without advancing its tick counter, so calling it again is
      // harmless.
      if(entryEnd[index] == -1) {
         return true;
      } else {
         ++scriptTicks[index];
         // For example, bytes 0x2C then 0x01 give 0x012C = 300. Casting to short makes values from
         // 0x8000 upward negative.
         short triggerTick = (short)((data[entryEnd[index] + 1] & 255) << 8 | data[entryEnd[index]] & 255);
         int value;
         short arg1;
         // Ticks rise by exactly one per call, so a keyframe fires only on an exact match. A
         // trigger tick at or below the current tick never fires and the script stays stalled, so
         // trigger ticks must increase from record to record.
         if(scriptTicks[index] == triggerTick) {
            int pos = entryEnd[index] + 2;
            int commandCount = data[pos++] & 255;

            for(int n = 0; n < commandCount; ++n) {
               // Every case must consume exactly its operand bytes, or later bytes would be read
               // as opcodes. An opcode with no case here consumes none.
               switch(value = data[pos++] & 255) {
               case 11:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  short targetY = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  Sprite.setTarget(1, (int)arg1, (int)targetY);
                  // The player position is read back from sprite target 1 so the two stay equal.
                  // Clearing pendingTarget lets the look-ahead below compute a new step.
                  player.posX = toWorld(Sprite.getTargetX(1));
                  player.posY = toWorld(Sprite.getTargetY(1));
                  pendingTarget = null;
                  break;
               case 12:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  short arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  // These coordinates are relative to the screen centre. For example, with
                  // screenWidth 240, an X of 300 targets 180.
                  Sprite.setTarget(1, arg1 - screenWidth / 2, arg2 - screenHeight2 / 2);
                  player.posX = toWorld(Sprite.getTargetX(1));
                  player.posY = toWorld(Sprite.getTargetY(1));
                  pendingTarget = null;
                  break;
               // No action, but its five operand bytes are still skipped to keep pos aligned.
               case 13:
                  ++pos;
                  pos += 2;
                  pos += 2;
                  break;
               case 21:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  entityList[index].posX = toWorld((int)arg1);
                  entityList[index].posY = toWorld((int)arg2);
                  break;
               case 22:
                  byte frame = data[pos++];
                  entityList[index].sprite.setFrame(frame & 255, -1);
                  break;
               case 23:
                  // This is a 32-bit little-endian operand. Bit 23 (0x800000) sets dead2 as well
                  // as being stored, and the whole value replaces flags rather than being merged.
                  value = (data[pos + 3] & 255) << 24 | (data[pos + 2] & 255) << 16 | (data[pos + 1] & 255) << 8 | data[pos] & 255;
                  pos += 4;
                  if((value & 8388608) != 0) {
                     entityList[index].dead2 = true;
                  }

                  entityList[index].flags = value;
                  break;
               case 24:
                  // The mask bits are cleared from flags; bit 23 also clears dead2.
                  value = (data[pos + 3] & 255) << 24 | (data[pos + 2] & 255) << 16 | (data[pos + 1] & 255) << 8 | data[pos] & 255;
                  pos += 4;
                  if((value & 8388608) != 0) {
                     entityList[index].dead2 = false;
                  }

                  entityList[index].flags &= ~value;
                  break;
               // No action, but the operands are still skipped to keep pos aligned.
               case 31:
                  pos += 2;
                  pos += 2;
                  break;
               case 32:
                  pos += 2;
                  break;
               case 34:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  updateSlot(arg1, arg2, -1, -1);
                  break;
               case 35:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  short arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  updateSlot(arg1, arg2, arg3, -1);
                  break;
               case 36:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  short arg4 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  updateSlot(arg1, arg2, arg3, arg4);
                  break;
               case 37:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(arg1, -1, -1, -1, -1);
                  break;
               case 38:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(arg1, arg2, -1, -1, -1);
                  break;
               case 39:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(arg1, arg2, arg3, -1, -1);
                  break;
               case 41:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  effectSprites[index].posX = toWorld((int)arg1);
                  effectSprites[index].posY = toWorld((int)arg2);
                  break;
               case 42:
                  byte effectFrame = data[pos++];
                  effectSprites[index].sprite.setFrame(effectFrame & 255, -1);
                  break;
               case 43:
                  // Unlike command 23, a value with bit 23 set only sets dead2 and leaves flags
                  // untouched; any other value is ORed into flags.
                  value = (data[pos + 3] & 255) << 24 | (data[pos + 2] & 255) << 16 | (data[pos + 1] & 255) << 8 | data[pos] & 255;
                  pos += 4;
                  if((value & 8388608) != 0) {
                     effectSprites[index].dead2 = true;
                  } else {
                     effectSprites[index].flags |= value;
                  }
                  break;
               case 44:
                  // Mirror of command 43: bit 23 only clears dead2; any other value clears its
                  // bits from flags.
                  value = (data[pos + 3] & 255) << 24 | (data[pos + 2] & 255) << 16 | (data[pos + 1] & 255) << 8 | data[pos] & 255;
                  pos += 4;
                  if((value & 8388608) != 0) {
                     effectSprites[index].dead2 = false;
                  } else {
                     effectSprites[index].flags &= ~value;
                  }
                  break;
               case 50:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(100, arg1, arg2, -1, -1);
                  break;
               case 51:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(104, arg1, arg2, -1, -1);
                  break;
               case 52:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(105, arg1, arg2, -1, -1);
                  break;
               case 53:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(103, arg1, -1, -1, -1);
                  break;
               case 54:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(106, arg1, -1, -1, -1);
                  break;
               case 55:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg4 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  // The operand order differs from the call order: operands 1 and 2 go to 104,
                  // operands 4 and 5 to 105, and operand 3 to 106.
                  short arg5 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(104, arg1, arg2, -1, -1);
                  enterLevel(105, arg4, arg5, -1, -1);
                  enterLevel(106, arg3, -1, -1, -1);
                  break;
               case 56:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(107, arg1, arg2, -1, -1);
                  break;
               case 57:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg4 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  // The four operands are consumed whether or not condResult holds, so pos stays
                  // aligned.
                  if(condResult) {
                     enterLevel(arg1, arg2, arg3, arg4, -1);
                  }
                  break;
               case 58:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(109, arg1, arg2, -1, -1);
                  break;
               case 59:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg4 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  // This runs only when condResult is false; the operands are consumed either way.
                  if(!condResult) {
                     enterLevel(110, arg1, arg2, arg3, arg4);
                  }
                  break;
               case 60:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(111, arg1, arg2, arg3, -1);
                  break;
               case 61:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(112, arg1, arg2, arg3, -1);
                  break;
               case 62:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(113, arg1, -1, -1, -1);
                  break;
               case 63:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg4 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(arg1, arg2, arg3, arg4, -1);
                  break;
               case 64:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(116, arg1, arg2, -1, -1);
                  break;
               case 65:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(117, arg1, -1, -1, -1);
                  break;
               case 66:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(119, arg1, arg2, arg3, -1);
                  break;
               case 67:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(120, arg1, arg2, -1, -1);
                  break;
               case 68:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(122, arg1, arg2, -1, -1);
                  break;
               case 69:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(126, arg1, -1, -1, -1);
                  break;
               case 70:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(127, arg1, -1, -1, -1);
                  break;
               case 71:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(128, arg1, arg2, arg3, -1);
                  break;
               case 72:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(129, arg1, arg2, -1, -1);
                  break;
               case 73:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(130, arg1, arg2, -1, -1);
                  break;
               case 74:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(131, arg1, arg2, -1, -1);
                  break;
               case 75:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(132, arg1, arg2, -1, -1);
                  break;
               case 76:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(133, arg1, arg2, -1, -1);
               case 77:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(134, arg1, arg2, -1, -1);
               case 78:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(135, arg1, arg2 * 16 / 16, arg3 * 16 / 16, -1);
                  break;
               case 79:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(136, arg1, arg2, -1, -1);
                  break;
               case 80:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(138, arg1, arg2, -1, -1);
                  break;
               case 81:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(140, arg1, -1, -1, -1);
                  break;
               case 82:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(141, arg1, arg2, arg3, -1);
                  break;
               case 83:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(148, arg1, arg2, arg3, -1);
                  break;
               case 84:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg2 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  arg3 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(149, arg1, arg2, arg3, -1);
                  break;
               case 85:
                  arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos += 2;
                  enterLevel(151, arg1, -1, -1, -1);
               }
            }

            // Steps are zeroed first so an entry stops moving if the next keyframe does not start
            // with a matching move, or if the script has ended. altIndex keeps the start of the
            // record just run.
            entryProgress[index] = 0;
            entryCounter[index] = 0;
            altIndex[index] = entryEnd[index];
            // A keyframe record is a 2-byte trigger tick, a 1-byte command count, then that many
            // commands (opcode byte plus operands). So pos now points at the next record, and the
            // entry's script ends once pos reaches blipColorsGreen[index].
            if(pos >= blipColorsGreen[index]) {
               entryEnd[index] = -1;
            } else {
               // Next keyframe: compute the per-tick step towards its position
               entryEnd[index] = pos;
               int tick = scriptTicks[index];
               arg1 = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
               int destX;
               int destY;
               int rawX;
               int rawY;
               int centeredX;
               int centeredY;
               switch(entryType[index]) {
               case 1:
                  // Steps for the camera or player are computed only when no pendingTarget is set;
                  // otherwise they stay zero from the reset above.
                  if(pendingTarget == null) {
                     // This reads ahead into the next record: pos and pos+1 hold its tick, pos+2
                     // its command count and pos+3 its first opcode, with that opcode's X and Y at
                     // pos+4 and pos+6. Only a move command placed first in a keyframe sets a
                     // per-tick step.
                     if(data[pos + 3] == 11) {
                        destX = (short)((data[pos + 4 + 1] & 255) << 8 | data[pos + 4] & 255);
                        destY = (short)((data[pos + 6 + 1] & 255) << 8 | data[pos + 6] & 255);
                        // arg1 - tick is the number of ticks left until the next keyframe. For
                        // example, a next trigger of 40 at current tick 25 gives 15. Every case
                        // below passes that count, converted by toWorld, as the second argument.
                        entryProgress[index] = computeAngle(toWorld(destX - Sprite.getTargetX(1)), toWorld(arg1 - tick));
                        entryCounter[index] = computeAngle(toWorld(destY - Sprite.getTargetY(1)), toWorld(arg1 - tick));
                     } else if(data[pos + 3] == 12) {
                        rawX = (short)((data[pos + 4 + 1] & 255) << 8 | data[pos + 4] & 255);
                        rawY = (short)((data[pos + 6 + 1] & 255) << 8 | data[pos + 6] & 255);
                        // This applies the same screen-centre offset as command 12, so the step
                        // aims at the same point that command will set.
                        centeredX = rawX - screenWidth / 2;
                        centeredY = rawY - screenHeight2 / 2;
                        entryProgress[index] = computeAngle(toWorld(centeredX - Sprite.getTargetX(1)), toWorld(arg1 - tick));
                        entryCounter[index] = computeAngle(toWorld(centeredY - Sprite.getTargetY(1)), toWorld(arg1 - tick));
                     }
                  }
                  break;
               case 2:
                  if(data[pos + 3] == 21) {
                     destX = (short)((data[pos + 4 + 1] & 255) << 8 | data[pos + 4] & 255);
                     destY = (short)((data[pos + 6 + 1] & 255) << 8 | data[pos + 6] & 255);
                     // The step is the remaining distance from the entity's current world position
                     // to the target, not from the previous keyframe.
                     entryProgress[index] = computeAngle(difference(toWorld((int)destX), entityList[index].posX), toWorld(arg1 - tick));
                     entryCounter[index] = computeAngle(difference(toWorld((int)destY), entityList[index].posY), toWorld(arg1 - tick));
                  }
                  break;
               case 3:
                  if(data[pos + 3] == 41) {
                     destX = (short)((data[pos + 4 + 1] & 255) << 8 | data[pos + 4] & 255);
                     destY = (short)((data[pos + 6 + 1] & 255) << 8 | data[pos + 6] & 255);
                     entryProgress[index] = computeAngle(difference(toWorld((int)destX), effectSprites[index].posX), toWorld(arg1 - tick));
                     entryCounter[index] = computeAngle(difference(toWorld((int)destY), effectSprites[index].posY), toWorld(arg1 - tick));
                  }
               }
            }

            // This is false even when the script ended just now. The caller sees true only on the
            // next call, through the check at the top.
            return false;
         } else {
            // Between keyframes: move by the step computed at the last keyframe
            if((entryFlags[index] & 1) != 0) {
               switch(entryType[index]) {
               case 1:
                  // The step is added in world units, converted to screen units for the target,
                  // then read back. This keeps player and target 1 matching on every tick.
                  player.posX = toWorld(Sprite.getTargetX(1)) + entryProgress[index];
                  player.posY = toWorld(Sprite.getTargetY(1)) + entryCounter[index];
                  Sprite.setTarget(1, toScreen(player.posX), toScreen(player.posY));
                  player.posX = toWorld(Sprite.getTargetX(1));
                  player.posY = toWorld(Sprite.getTargetY(1));

                  // An exception from the shared tick is discarded so this entry's movement still
                  // completes.
                  try {
                     Unit.tickAll();
                  } catch (Exception ex) {
                     ;
                  }
                  break;
               case 2:
                  entityList[index].posX += entryProgress[index];
                  entityList[index].posY += entryCounter[index];
                  entityList[index].updateScreenOffset();
                  break;
               case 3:
                  effectSprites[index].posX += entryProgress[index];
                  effectSprites[index].posY += entryCounter[index];
               }
            }

            return false;
         }
      }
   }

   // Runs one tick of every entry in the current group; true once all have ended.
   private static boolean updateGroup() {
      // All units are ticked once before any group script advances. An exception there is
      // discarded so the scripts still run this frame.
      try {
         Unit.tickAll();
      } catch (Exception ex) {
         ;
      }

      boolean done = true;

      for(int index = 0; index < groupCount; ++index) {
         // This uses &= rather than && so every entry in the group still advances after one
         // returns false. Short-circuiting would freeze the rest of the group. With groupCount 0
         // the result is true at once.
         done &= updateObject(blipColorsBlue + index);
      }

      return done;
   }

   /**
    * This advances scripts flagged in buttonPressed that lie outside the current group, and
    * handles each one once its script has finished.
    */
   private static void stopBackgroundCinematics() {
      for(int index = 0; index < objectCount; ++index) {
         boolean finished;
         // Entries inside the current group are skipped because updateGroup already ticks them;
         // including them would advance those scripts twice per frame. updateObject runs only when
         // the first two tests pass.
         if(buttonPressed[index] && (index < blipColorsBlue || index >= blipColorsBlue + groupCount) && (finished = updateObject(index))) {
            // Bit 1 of entryFlags decides what happens to a finished background entry: it is set
            // to state 1 instead of being released.
            if((entryFlags[index] & 2) != 0) {
               setEntryState(index, 1);
            } else {
               releaseEntry(index);
               new StringBuffer().append("Background Cinematic ").append(index).append(" Stopped");
            }
         }
      }

   }

   private static void updateScripts() {
      // The current track ends only when every entry in the group has reported its end.
      if(updateGroup()) {
         endCurrentTrack();
      }

   }
}
