/**
 * Two vertical offsets up from GameScreen.screenHeight(), fixed at interface initialization.
 */
interface LayoutConstants {
    static final int titleOffset = GameScreen.screenHeight() - 15;
    static final int footerOffset = GameScreen.screenHeight() - 55;
}
