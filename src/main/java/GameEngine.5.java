/**
 * Loads a packed table of cinematics and drives their tracks. All state is static, so only one
 * table is held at a time, and loading replaces the previous one.
 */
public final class GameEngine extends Node implements EngineConstants, EngineCallbacks {
    public static int engineCounter;
    public static int engineTimer;
    public static int engineFlags;
    public static int engineMode;
    public static boolean enabled;
    public static final int[] pairTable = {15, 2, 20, 4, 159, 2, 31, 2, 65, 1};
    public static final int[] thresholdTable = {15, 34, 42, 52, 61, 71};
    static int cinematicCount;
    static short[] cinematicIds;
    static byte[] cinematicTrackCounts;
    static int trackTotal;
    static short[] trackOffsets;
    static byte[] cinematicData;
    static boolean[] trackActive;
    static int[] trackWaitTarget;
    static byte[] trackTypes;
    static byte[] trackFlags;
    static int[] trackRepeat;
    static int[] trackCursor;
    static int[] trackEnd;
    static int[] trackCounter;
    static int[] trackTimer;
    static Actor[] trackActors;
    static Actor[] trackTargets;
    static int currentTrackCount;
    static int currentTrackStart;
    static boolean cinematicSeen;
    static Actor cinematicFocusActor;
    static Actor cinematicSecondActor;
    static short[] playedCinematics;
    public static Scene scene;
    public static int gameState;
    public static int levelIndex;
    public static Actor player;
    static boolean cinematicPlaying;

    private static void loadCinematics(byte[] data) {
        int unusedIndex = 0;
        trackTotal = 0;
        short offset = 1;
        // Header layout: one count byte, then three bytes per cinematic (a little-endian id and a
        // track count). With 2 cinematics the headers fill bytes 1 to 6 and track data starts at
        // offset 7.
        cinematicCount = data[0] & 0xff;
        cinematicIds = new short[cinematicCount];
        cinematicTrackCounts = new byte[cinematicCount];
        for (int cinematic = 0; cinematic < cinematicCount; cinematic++) {
            cinematicIds[cinematic] = (short) ((data[offset + 1] & 0xff) << 8 | data[offset] & 0xff);
            short next = (short) (offset + 2);
            byte[] counts = cinematicTrackCounts;
            offset = (short) (next + 1);
            counts[cinematic] = data[next];
            trackTotal += cinematicTrackCounts[cinematic];
        }
        // These arrays can only be sized once the headers have given trackTotal. Every per-track
        // array is indexed by the global track number, counted across all cinematics in file
        // order.
        trackOffsets = new short[trackTotal + 1];
        trackActive = new boolean[trackTotal];
        trackWaitTarget = new int[trackTotal];
        trackTypes = new byte[trackTotal];
        trackFlags = new byte[trackTotal];
        trackRepeat = new int[trackTotal];
        trackCursor = new int[trackTotal];
        trackEnd = new int[trackTotal];
        trackCounter = new int[trackTotal];
        trackTimer = new int[trackTotal];
        trackActors = new Actor[trackTotal];
        trackTargets = new Actor[trackTotal];
        cinematicData = data;
        int track = 0;
        for (int cinematic = 0; cinematic < cinematicCount; cinematic++) {
            for (int t = 0; t < cinematicTrackCounts[cinematic]; t++) {
                // Offsets are held in shorts, so track data must lie below position 32768 for them
                // to stay positive.
                trackOffsets[track] = offset;
                byte type = data[offset];
                trackTypes[track] = type;
                trackFlags[track] = data[offset + 1];
                short next = (short) (offset + 2);
                // Track types 2 and 3 carry a two-byte actor id after the type and flags bytes.
                // startTrack reads it from the same position.
                if (type == 2 || type == 3) {
                    next += 2;
                }
                short frameCount = (short) ((data[next + 1] & 0xff) << 8 | data[next] & 0xff);
                offset = (short) (next + 2);
                for (int frame = 0; frame < frameCount; frame++) {
                    // Each frame begins with two bytes that this pass skips, followed by a
                    // one-byte command count.
                    short countPos = (short) (offset + 2);
                    offset = (short) (countPos + 1);
                    byte commandCount = data[countPos];
                    for (int c = 0; c < commandCount; c++) {
                        // Opcodes not listed below carry no operand bytes. Any opcode whose
                        // operand length is left out of this switch throws every later offset out
                        // of line, so each command needs its size listed here.
                        short commandPos = offset;
                        offset++;
                        byte opcode;
                        // skip the operand bytes of each command
                        switch (opcode = data[commandPos]) {
                            case 11:
                                offset += 4;
                                break;
                            case 12:
                                offset += 4;
                                break;
                            case 13:
                                offset += 5;
                                break;
                            case 21:
                                offset += 4;
                                break;
                            case 22:
                                offset++;
                                break;
                            case 23:
                                offset += 4;
                                break;
                            case 24:
                                offset += 4;
                                break;
                            case 31:
                                offset += 4;
                                break;
                            case 32:
                                offset += 2;
                                break;
                            case 34:
                                offset += 4;
                                break;
                            case 35:
                                offset += 6;
                                break;
                            case 36:
                                offset += 8;
                                break;
                            case 37:
                                offset += 2;
                                break;
                            case 38:
                                offset += 4;
                                break;
                            case 39:
                                offset += 6;
                                break;
                            case 41:
                                offset += 4;
                                break;
                            case 42:
                                offset++;
                                break;
                            case 43:
                                offset += 4;
                                break;
                            case 44:
                                offset += 4;
                                break;
                            case 50:
                                offset += 4;
                                break;
                            case 51:
                                offset += 4;
                                break;
                            case 52:
                                offset += 4;
                                break;
                            case 53:
                                offset += 2;
                                break;
                            case 54:
                                offset += 2;
                                break;
                            case 55:
                                offset += 10;
                                break;
                            case 56:
                                offset += 4;
                                break;
                            case 57:
                                offset += 8;
                                break;
                            case 58:
                                offset += 4;
                                break;
                            case 59:
                                offset += 8;
                                break;
                            case 60:
                                offset += 6;
                                break;
                            case 61:
                                offset += 6;
                                break;
                            case 62:
                                offset += 2;
                                break;
                            case 63:
                                offset += 8;
                                break;
                            case 64:
                                offset += 4;
                                break;
                            case 65:
                                offset += 2;
                                break;
                            case 66:
                                offset += 6;
                                break;
                            case 67:
                                offset += 4;
                                break;
                            case 68:
                                offset += 4;
                                break;
                            case 69:
                                offset += 2;
                                break;
                            case 70:
                                offset += 2;
                                break;
                            case 71:
                                offset += 6;
                                break;
                            case 72:
                                offset += 4;
                                break;
                            case 73:
                                offset += 4;
                                break;
                            case 74:
                                offset += 4;
                                break;
                            case 75:
                                offset += 4;
                                break;
                            case 76:
                                offset += 4;
                                break;
                            case 77:
                                offset += 4;
                                break;
                            case 78:
                                offset += 6;
                                break;
                            case 79:
                                offset += 4;
                                break;
                            case 80:
                                offset += 4;
                                break;
                            case 81:
                                offset += 2;
                                break;
                            case 82:
                                offset += 6;
                                break;
                            case 83:
                                offset += 6;
                                break;
                            case 84:
                                offset += 6;
                                break;
                            case 85:
                                offset += 2;
                                break;
                            default:
                                break;
                        }
                    }
                }
                track++;
            }
        }
        // The extra last entry marks where the final track ends, so startTrack can use
        // trackOffsets[track + 1] as the end of every track, including the last.
        trackOffsets[trackTotal] = offset;
    }

    private static void startTrack(int track, boolean waiting) {
        // Stopping first sends event 23 to any actor still bound from an earlier run before the
        // slot is reused.
        stopTrack(track);
        trackActive[track] = true;
        trackWaitTarget[track] = -1;
        trackRepeat[track] = -1;
        trackEnd[track] = trackOffsets[track + 1];
        trackCounter[track] = 0;
        trackTimer[track] = 0;
        // Skip the type and flags bytes. pos then sits on the actor id for types 2 and 3, or on
        // the frame count otherwise.
        int pos = trackOffsets[track] + 2;
        switch (trackTypes[track]) {
            case 2:
                {
                    short actorId = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                    pos += 2;
                    Actor actor;
                    if ((actor = Actor.findById(actorId)) != null) {
                        trackActors[track] = actor;
                        // The found actor stays bound to the track whatever its type. Only the
                        // listed types receive event 22.
                        if (actor.type != 0 && actor.type != 3 && actor.type != 1 && actor.type != 2 && actor.type != 6 && actor.type != 14
                                && actor.type != 11 && actor.type != 5 && actor.type != 7) {
                            break;
                        }
                        actor.handleEvent(22, -1);
                    }
                    break;
                }
            case 3:
                {
                    short actorId = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                    pos += 2;
                    // Type 3 binds no actor here. The track index and actor id are passed to Actor
                    // as a queued command instead.
                    Actor.queueCommand(new int[]{2, track, 0, 0, 0, actorId});
                    break;
                }
            default:
                break;
        }
        // Skip the frame count so the cursor starts at the first frame.
        pos += 2;
        trackCursor[track] = pos;
        // Bit value 2 in the track flags marks the track as waiting. releaseCinematic clears it
        // again.
        if (waiting) {
            trackFlags[track] |= 2;
            return;
        }
        trackFlags[track] &= ~2;
    }

    /**
     * The bound actor receives event 23 before both actor references are dropped.
     */
    private static void stopTrack(int track) {
        trackActive[track] = false;
        Actor actor;
        if ((actor = trackActors[track]) != null) {
            actor.handleEvent(23, -1);
        }
        trackActors[track] = null;
        trackTargets[track] = null;
    }

    private static void clearTrackWaiting(int track) {
        trackFlags[track] &= ~2;
    }

    private static void stopAllTracks() {
        // endCinematic runs only while a cinematic is in progress (state 2). It moves the game to
        // state 3 before every track is stopped.
        if (gameState == 2) {
            endCinematic();
        }
        for (int track = 0; track < trackTotal; track++) {
            stopTrack(track);
        }
    }

    private static boolean stopCinematicById(int id, int mode) {
        for (int cinematic = 0; cinematic < cinematicCount; cinematic++) {
            if (cinematicIds[cinematic] == id) {
                setCinematicTracks(cinematic, mode);
                new StringBuffer().append("Stop Cinematic Track ").append(cinematic);
                // This flag is cleared whatever mode was passed.
                cinematicPlaying = false;
                return true;
            }
        }
        return false;
    }

    private static boolean releaseCinematicById(int id) {
        for (int cinematic = 0; cinematic < cinematicCount; cinematic++) {
            if (cinematicIds[cinematic] == id) {
                new StringBuffer().append("Stop Cinematic End = ").append(cinematic);
                releaseCinematic(cinematic);
                return true;
            }
        }
        return false;
    }

    private static void setCinematicTracks(int cinematic, int mode) {
        // played cinematics are stored as (level << 8) + index + 1
        int key = (levelIndex << 8) + cinematic + 1;
        // The scan ends at the first zero slot, since zero means empty. The +1 in the key keeps
        // cinematic 0 of level 0 from being stored as zero. For example, level 3, cinematic 4
        // gives key 773.
        for (int slot = 0; slot < 128 && playedCinematics[slot] != 0 && !cinematicSeen; slot++) {
            if (key == playedCinematics[slot]) {
                cinematicSeen = true;
            }
        }
        if (!cinematicSeen) {
            int slot;
            for (slot = 0; slot < 128 && playedCinematics[slot] != 0; slot++) {}
            // Once all 128 slots are filled, further cinematics are no longer recorded.
            if (slot < 128) {
                playedCinematics[slot] = (short) key;
            }
        }
        // A cinematic's first global track is the sum of the track counts before it. With counts
        // {3, 2, 4}, cinematic 2 starts at track 5.
        int start = 0;
        for (int c = 0; c < cinematic; c++) {
            start += cinematicTrackCounts[c];
        }
        currentTrackStart = start;
        currentTrackCount = cinematicTrackCounts[cinematic];
        for (int t = 0; t < currentTrackCount; t++) {
            // Mode 0 stops the tracks and unbinds their actors. Mode 1 pauses them while keeping
            // actors and cursors. Mode 2 resumes them from their current cursor. Any other mode
            // only records the cinematic as played.
            switch (mode) {
                case 0:
                    stopTrack(currentTrackStart + t);
                    break;
                case 1:
                    trackActive[currentTrackStart + t] = false;
                    break;
                case 2:
                    trackActive[currentTrackStart + t] = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the waiting bit is cleared. Tracks stay active and keep their cursors.
     */
    private static void releaseCinematic(int cinematic) {
        int start = 0;
        for (int c = 0; c < cinematic; c++) {
            start += cinematicTrackCounts[c];
        }
        for (int t = 0; t < cinematicTrackCounts[cinematic]; t++) {
            clearTrackWaiting(start + t);
        }
    }

    private static boolean startCinematicById(int id) {
        for (int cinematic = 0; cinematic < cinematicCount; cinematic++) {
            if (cinematicIds[cinematic] == id) {
                new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(id);
                // If the player is in state 21 or 22, its current action is cancelled before any
                // track starts.
                if (player.states[22] == 1 || player.states[21] == 1) {
                    player.cancelAction();
                }
                startCinematic(cinematic);
                return true;
            }
        }
        new StringBuffer().append("Fail to Start Cinematic  : ").append(id);
        return false;
    }

    private static void startCinematic(int cinematic) {
        // State 2 marks a cinematic in progress. stopAllTracks checks it to decide whether
        // endCinematic must run.
        setGameState(2);
        // Cleared so the played-list check below reflects only this cinematic.
        cinematicSeen = false;
        // played cinematics are stored as (level << 8) + index + 1
        int key = (levelIndex << 8) + cinematic + 1;
        for (int slot = 0; slot < 128 && playedCinematics[slot] != 0 && !cinematicSeen; slot++) {
            if (key == playedCinematics[slot]) {
                cinematicSeen = true;
            }
        }
        if (!cinematicSeen) {
            int slot;
            for (slot = 0; slot < 128 && playedCinematics[slot] != 0; slot++) {}
            if (slot < 128) {
                playedCinematics[slot] = (short) key;
            }
        }
        cinematicFocusActor = null;
        cinematicSecondActor = null;
        if (player != null) {
            player.stopMovement();
        }
        cinematicPlaying = true;
        Actor.primaryFlag = false;
        Actor.secondaryFlag = false;
        int start = 0;
        for (int c = 0; c < cinematic; c++) {
            start += cinematicTrackCounts[c];
        }
        currentTrackStart = start;
        currentTrackCount = cinematicTrackCounts[cinematic];
        for (int t = 0; t < currentTrackCount; t++) {
            startTrack(currentTrackStart + t, false);
        }
    }

    private static void restartCinematicById(int id, boolean waiting) {
        for (int cinematic = 0; cinematic < cinematicCount; cinematic++) {
            if (cinematicIds[cinematic] == id) {
                restartCinematic(cinematic, waiting);
                return;
            }
        }
    }

    /**
     * Restarts every track of the cinematic without touching game state, focus actors or the
     * played list. When waiting is true, each track gets the waiting bit.
     */
    private static void restartCinematic(int cinematic, boolean waiting) {
        int start = 0;
        for (int c = 0; c < cinematic; c++) {
            start += cinematicTrackCounts[c];
        }
        for (int t = 0; t < cinematicTrackCounts[cinematic]; t++) {
            startTrack(start + t, waiting);
        }
    }

    /**
     * Only the tracks recorded by the last startCinematic or setCinematicTracks call are stopped.
     * The state then becomes 3.
     */
    private static void endCinematic() {
        cinematicPlaying = false;
        for (int t = 0; t < currentTrackCount; t++) {
            stopTrack(currentTrackStart + t);
        }
        setGameState(3);
    }
}
