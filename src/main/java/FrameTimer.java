import javax.microedition.lcdui.Graphics;

/**
 * Frame time for the loop: the milliseconds since the last frame and whether a 50 ms game tick
 * passed, which the screens and actors count their timers in.
 */
public final class FrameTimer
{
    /** Milliseconds since the last frame, at most 100 so that a stall does not jump the game. */
    public static int delta;
    /** True on the frames where a 50 ms game tick passed. */
    public static boolean tick;
    private static long last;
    private static int tickTime;

    public static void update()
    {
        long now = System.currentTimeMillis();
        delta = last == 0L ? 50 : (int) Math.min(100L, now - last);
        last = now;
        tickTime += delta;
        tick = tickTime >= 50;
        if (tick)
        {
            tickTime -= 50;
        }
    }

    /**
     * The backdrop above a bar bottom pixels high: a gradient, blue for theme 0 and red for theme
     * 6, starting offset pixels down.
     */
    public static void drawBackground(Graphics graphics, int bottom, int offset)
    {
        int top = StageConfig.theme == 6 ? 0x300808 : 0x081030;
        int low = StageConfig.theme == 6 ? 0xA03020 : 0x2060A0;
        ((GameCanvas) GameEngine.canvas).fillGradient(graphics, 0, offset, 240, 300 - bottom - offset, top, low);
    }
}
