/**
 * Stand-in for an outside "more games" promotion service (see MenuDialog): asks for a redraw of
 * the main menu only once after the dialog's text changed.
 */
final class Overlay {
    private Overlay() {}

    static boolean needsRepaint() {
        boolean changed = MenuDialog.textChanged;
        MenuDialog.textChanged = false;
        return changed;
    }
}
