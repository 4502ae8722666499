import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for an outside "more games" promotion service (see MenuDialog): the service offers its
 * plain link and nothing more.
 */
final class Settings {
    private Settings() {}

    /** Which label the menu link uses: 0, the plain one. */
    static int getOption() {
        return 0;
    }

    /** 0: the plain link, so the main menu keeps its "more games" item (44). */
    static int menuChoice() {
        return 0;
    }

    /** No "new" badge next to menu items. */
    static boolean isHintEnabled() {
        return false;
    }

    /** Nothing to show after the last level: the game goes back to the main menu. */
    static boolean isReadyToStart() {
        return false;
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) g.drawImage(image, x, y, anchor);
    }
}
