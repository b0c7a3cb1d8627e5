/**
 * The level's camera and colour theme, set when play starts and read by the play screen and the
 * backdrop.
 */
public final class StageConfig
{
    /** The camera's x in the level, in pixels. */
    public static int position;
    /** 0 gives the blue backdrop, 6 the red one. */
    public static int theme;
}
