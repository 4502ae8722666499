import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for an outside "more games" promotion service (see MenuDialog): pointer input while
 * its dialog is shown. A tap (press and release, both while the dialog is up) closes it.
 */
final class TouchMenu {
    /** A press seen while the dialog is up; cleared when the dialog opens. */
    static boolean pressed;

    private TouchMenu() {}

    static void init(MIDlet midlet, Canvas canvas, int w, int h) {
        MenuDialog.width = w;
        MenuDialog.height = h;
    }

    static void pointerPressed(int x, int y) {
        pressed = true;
    }

    static void pointerDragged(int x, int y) {}

    static void pointerReleased(int x, int y) {
        if (pressed) MenuDialog.closeRequested = true;
        pressed = false;
    }
}
