import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 4, the level in play: 1400 x 420 pixels with the enemies of /stages.txt. Losing the ship
 * or reaching the right end hands over to StoryScreen (screen 1).
 */
public final class GameState extends GameEngine
{
    private static final int WIDTH = 1400;
    private static final int HEIGHT = 420;

    /** The play state; 3 while playing. */
    public static int state;
    /** The level's enemies and shots; the player is PlayerShip.player. */
    public static Vector actors = new Vector();
    private static int cameraY;

    public GameState()
    {
        super(4);
    }

    /**
     * An empty level is built from the lines "level type x y variant" of /stages.txt; a level left
     * for a lost life goes on as it was.
     */
    public final void enter()
    {
        if (actors.isEmpty())
        {
            Vector rows = GameCanvas.readLines("/stages.txt");
            for (int i = 0; i < rows.size(); i++)
            {
                int[] row = GameCanvas.numbers((String) rows.elementAt(i));
                if (row[0] == GameData.level)
                {
                    EffectSpawner.spawn(row[1], null, row[2], row[3], 0, row[4]);
                }
            }
        }
        state = 3;
        setState(3);
    }

    public final void leave()
    {
        // Play goes on where it was when the phone comes back.
    }

    public final void release()
    {
        // The level stays in actors for the next play; GameData empties it.
    }

    public final int handleInput()
    {
        PlayerShip player = PlayerShip.player;
        player.tick();
        player.anim.update(FrameTimer.delta);
        for (int i = 0; i < actors.size(); i++)
        {
            ((Actor) actors.elementAt(i)).hitFlags &= ~1;
        }
        // A player shot hurts the first enemy it touches, an enemy bullet the player; either goes.
        for (int i = actors.size() - 1; i >= 0; i--)
        {
            Actor shot = (Actor) actors.elementAt(i);
            if (shot.type == 99)
            {
                for (int j = 0; j < actors.size(); j++)
                {
                    Actor target = (Actor) actors.elementAt(j);
                    if (target.side == 2 && (target.flags & 16) != 0 && (target.hitFlags & 2) == 0 && touches(shot, target))
                    {
                        target.health -= PlayerShip.powerLevel;
                        target.hitFlags |= 1;
                        actors.removeElementAt(i);
                        break;
                    }
                }
            } else if (shot.type == 98 && touches(shot, player))
            {
                player.health--;
                actors.removeElementAt(i);
            }
        }
        for (int i = 0; i < actors.size();)
        {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.tick())
            {
                actor.anim.update(FrameTimer.delta);
                i++;
            } else
            {
                actors.removeElementAt(i);
            }
        }
        int px = MathUtil.toInt(player.x);
        int view = 300 - screenOffset;
        StageConfig.position = Math.max(0, Math.min(px - 120, WIDTH - 240));
        cameraY = Math.max(0, Math.min(MathUtil.toInt(player.y) - (view >> 1), HEIGHT - view));
        GameData.subStage = Math.min(2, px * 3 / WIDTH);
        if (player.health <= 0)
        {
            return 1;
        }
        if (px >= WIDTH - player.frames[0].width)
        {
            GameData.progressLevel++;
            clearedStages[GameData.level] = (byte) (GameData.level + 1);
            return 1;
        }
        return currentScreen;
    }

    public final void paint(Graphics graphics)
    {
        FrameTimer.drawBackground(graphics, screenOffset, 0);
        for (int i = 0; i < actors.size(); i++)
        {
            draw(graphics, (Actor) actors.elementAt(i));
        }
        draw(graphics, PlayerShip.player);
        setFont(1);
        GameCanvas view = (GameCanvas) canvas;
        view.drawString(graphics, view.getText(106) + " " + GameData.score, 4, 2, 0);
        String lives = view.getText(35) + " " + GameData.lives;
        view.drawString(graphics, lives, 236 - view.stringWidth(lives), 2, 0);
        setSoftKeys(null, null, -16777216);
    }

    private static void draw(Graphics graphics, Actor actor)
    {
        if ((actor.flags & 16) != 0)
        {
            ((GameCanvas) canvas).drawPackFrame(graphics, actor.frames, actor.anim.pack, actor.anim.frame, MathUtil.toInt(actor.x) - StageConfig.position, MathUtil.toInt(actor.y) - cameraY, 0);
        }
    }

    private static boolean touches(Actor a, Actor b)
    {
        int ax = MathUtil.toInt(a.x);
        int ay = MathUtil.toInt(a.y);
        int bx = MathUtil.toInt(b.x);
        int by = MathUtil.toInt(b.y);
        return ax < bx + b.frames[0].width && bx < ax + a.frames[0].width && ay < by + b.frames[0].height && by < ay + a.frames[0].height;
    }
}
