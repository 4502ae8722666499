/**
 * Character select slide (GameEngine gameMode 15), fixed point like ScreenMetrics.
 */
interface Drawable {
    /** One panel width: the 85 px strip (x 130..215) the sliding figure is clipped to. */
    public static final int dragLimit = GameScreen.toFixed(85);
    /** Slide speed per 1024 ms of frame time: one panel width in about a quarter second. */
    public static final int dragSpeed = GameScreen.toFixed(340);
}
