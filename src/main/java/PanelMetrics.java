/**
 * Holds the panel slide speed, converted to fixed point by GameScreen.toFixed.
 */
interface PanelMetrics
{
    public static final int slideSpeed = GameScreen.toFixed(400);
}
