/**
 * Fixed-point speeds and margins built with GameScreen helpers; each scaled margin is its base
 * divided by the fixed-point square root of two, so marginSmallScaled is 125 over about 1.414,
 * roughly 88.
 */
interface ScreenMetrics
{
    public static final int creditsSpeed = GameScreen.toFixed(24);
    public static final int cameraSpeed = GameScreen.toFixed(150);
    public static final int fastCameraSpeed = GameScreen.toFixed(600);
    public static final int marginSmall = GameScreen.toFixed(125);
    public static final int marginSmallScaled = GameScreen.fixedDiv(ScreenMetrics.marginSmall, GameScreen.fixedSqrt(GameScreen.toFixed(2)));
    public static final int marginLarge = GameScreen.toFixed(200);
    public static final int marginLargeScaled = GameScreen.fixedDiv(ScreenMetrics.marginLarge, GameScreen.fixedSqrt(GameScreen.toFixed(2)));
}
