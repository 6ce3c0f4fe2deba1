/**
 * The race state that the terrain and the traffic read.
 */
final class Camera {
    /** The camera's place (x, y, z) and heading in the world. */
    public Matrix position = new Matrix();
    /** The road segment the player is on. */
    public int playerSegment;
    /**
     * Set while the canvas is hidden and cleared when the loop resumes.
     */
    public boolean paused;
}
