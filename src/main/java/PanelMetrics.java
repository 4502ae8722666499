interface PanelMetrics
{
    /**
     * Fixed-point, like ScreenMetrics; convert before mixing with plain integers.
     */
    public static final int panelWidth = GameScreen.toFixed(400);
}
