/**
 * Integer constants offset by MainCanvas.loadGame; RESOLUTION builds on
 * DRAG_STYLUS_SENSITIVITY_MAX.
 */
interface GameConstants
{
    public final int DRAG_STYLUS_SENSITIVITY_MAX = 43 + MainCanvas.loadGame;
    public final int RESOLUTION = 6 + GameConstants.DRAG_STYLUS_SENSITIVITY_MAX;
    public final int RACER_STATES_COUNT = 5 + MainCanvas.loadGame;
}
