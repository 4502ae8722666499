import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for an outside "more games" promotion service. The game calls that service under
 * four class names (Settings, MenuDialog, TouchMenu, Overlay); these stand-ins offer the plain
 * link and nothing more. No network, no fake content: the dialog only shows the text it is
 * given and closes on back/select or a tap.
 *
 * This class also holds the state the four share.
 */
final class MenuDialog {
    /** Internal key numbers as GameEngine.getIconIndex gives them. */
    static final int KEY_SELECT = 25, KEY_BACK = 26;

    static String text = "";
    /** Set when the text changes; cleared by Overlay.needsRepaint(). */
    static boolean textChanged;
    /** Set by a tap (TouchMenu); the next handleKey returns true. */
    static boolean closeRequested;
    /** Screen size from TouchMenu.init; 0 = take it from the clip. */
    static int width, height;

    private MenuDialog() {}

    /** Shows text as the dialog's title; the second argument is not used by this stand-in. */
    static void setMenuText(String title, int unused) {
        String t = title == null ? "" : title;
        if (!t.equals(text)) textChanged = true;
        text = t;
        closeRequested = false;
        TouchMenu.pressed = false;
    }

    /** @return true (done) on back or select, or after a tap. */
    static boolean handleKey(int key) {
        if (closeRequested || key == KEY_SELECT || key == KEY_BACK) {
            closeRequested = false;
            return true;
        }
        return false;
    }

    static void paint(Graphics g) {
        int w = width > 0 ? width : g.getClipX() + g.getClipWidth();
        int h = height > 0 ? height : g.getClipY() + g.getClipHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(text, w >> 1, (h - font.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
    }
}
