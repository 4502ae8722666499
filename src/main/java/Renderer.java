/** Scratch buffer of the rain-line drawing in FadeTransition: one sample of two pixels. */
final class Renderer {
    static final int[] lineBuffer = new int[2];
}
