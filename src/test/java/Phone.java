import javax.microedition.lcdui.Image;

/**
 * Starts the game once in MicroEmulator's headless device, stops its loop, and drives it frame by
 * frame as the loop would, with key presses.
 */
final class Phone
{
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static GameCanvas canvas;
    /** The states of the first screen at start and after 1.2 s. */
    static int firstState;
    static int secondState;
    private static Image screen;

    static synchronized GameCanvas start() throws Exception
    {
        if (canvas == null)
        {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            while (GameEngine.canvas == null || ((GameCanvas) GameEngine.canvas).screen == null)
            {
                Thread.sleep(1);
            }
            canvas = (GameCanvas) GameEngine.canvas;
            canvas.running = false;
            screen = Image.createImage(240, 300);
            firstState = canvas.screen.getState();
            Thread.sleep(1200);
            secondState = frame().getState();
        }
        return canvas;
    }

    static int key(int gameAction)
    {
        return canvas.getKeyCode(gameAction);
    }

    /** One 50 ms frame with these keys pressed, then a paint. */
    static GameEngine frame(int... keys)
    {
        for (int i = 0; i < keys.length; i++)
        {
            canvas.keyPressed(keys[i]);
            canvas.keyReleased(keys[i]);
        }
        FrameTimer.delta = 50;
        FrameTimer.tick = true;
        canvas.step();
        canvas.paint(screen.getGraphics());
        return canvas.screen;
    }

    /** Frames until the screen's state or the screen itself changes, at most n. */
    static GameEngine frames(int n)
    {
        GameEngine first = canvas.screen;
        int state = first.getState();
        for (int i = 0; i < n && canvas.screen == first && first.getState() == state; i++)
        {
            frame();
        }
        return canvas.screen;
    }

    /** A fresh menu screen in state 1, as the loop would switch to it. */
    static RankScreen menu()
    {
        GameData.resultPending = false;
        canvas.screen = new RankScreen();
        canvas.screen.enter();
        canvas.screen.setState(1);
        return (RankScreen) canvas.screen;
    }
}
