import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's one canvas and runs its loop in a thread of its own.
 */
public final class GameMidlet extends MIDlet
{
    private GameCanvas canvas;

    protected void startApp()
    {
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
        // The loop goes on; the canvas is hidden, and its hideNotify has the screen pause.
    }

    protected void destroyApp(boolean unconditional)
    {
        if (canvas != null)
        {
            canvas.running = false;
        }
    }
}
