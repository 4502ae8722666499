/**
 * Holds mutable settings and flags as static fields with their startup defaults; nothing in this
 * class reads or changes them.
 */
final class GameSettings {

    static boolean soundEnabled = true;
    static int gameSpeed = 2;
    static int counter = 0;
    static boolean vibrationEnabled = true;
    static boolean musicEnabled = true;
    static boolean debugMode = false;
    static boolean hintsEnabled = true;
    static int lives = 2;
    static boolean showFps = true;
    static boolean cheatsEnabled = false;
    static boolean touchControls = true;
    static boolean paused = false;
    static boolean muted = false;
    static boolean invincible = false;
}
