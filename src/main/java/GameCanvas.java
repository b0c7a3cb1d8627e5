import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one full-screen canvas and its loop: it runs the current screen each frame, switches
 * screens, and paints into a 240 x 300 off-screen image, so a frame that redraws only a part keeps
 * the rest. It also holds the keys, the text table and the art: frame sets, packs and the
 * animation slots.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static Hashtable texts;
    private static final Hashtable frameSets = new Hashtable();
    private static final Hashtable packs = new Hashtable();

    public GameMidlet midlet;
    /** True when a full redraw is due; false after each paint. */
    public boolean fullRepaint;
    public boolean running = true;
    /** Keys pressed since the last frame, and keys held down, one bit a key. */
    public int pressed;
    public int held;
    /** The moves of the steps that the last updateAnimation entered. */
    public int offsetX;
    public int offsetY;
    public Font font;
    public Animation[] slots = new Animation[8];
    public String softLeft;
    public String softRight;
    public int softColor;
    public boolean fadeOut;
    /** The screen being run. */
    GameEngine screen;
    private final Image buffer = Image.createImage(240, 300);
    private final Graphics bufferGraphics = buffer.getGraphics();
    private int fadeTime;
    private int nextScreen;

    public GameCanvas(GameMidlet midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        GameEngine.canvas = this;
        GameEngine.icons = loadFrames(10240);
        GameEngine.setCutsceneMode(false);
        GameEngine.setFont(1);
        GameData.loadData();
        screen = new RankScreen();
        screen.enter();
    }

    public void run()
    {
        while (running)
        {
            long start = System.currentTimeMillis();
            FrameTimer.update();
            step();
            long wait = 50L - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 0L ? wait : 1L);
            } catch (InterruptedException e)
            {
                return;
            }
        }
    }

    /**
     * One frame: a fade-out in progress keeps painting the old screen until it ends; otherwise the
     * screen handles its input and a new screen id switches to that screen.
     */
    public final void step()
    {
        GameEngine.startPending();
        if (fadeTime > 0)
        {
            fadeTime -= FrameTimer.delta;
            if (fadeTime <= 0)
            {
                switchTo(nextScreen);
            }
        } else
        {
            int next = screen.handleInput();
            pressed = 0;
            if (next != screen.currentScreen)
            {
                if (fadeOut)
                {
                    fadeOut = false;
                    fadeTime = 300;
                    nextScreen = next;
                } else
                {
                    switchTo(next);
                }
            }
        }
        // Once the game has ended nothing would paint, and serviceRepaints would wait for ever.
        if (running)
        {
            repaint();
            serviceRepaints();
        }
    }

    private void switchTo(int id)
    {
        GameEngine old = screen;
        old.release();
        GameEngine.setCutsceneMode(false);
        screen = id == 1 ? new StoryScreen() : id == 4 ? (GameEngine) new GameState() : new RankScreen();
        screen.previousScreen = old.currentScreen;
        screen.enter();
        invalidate();
    }

    protected void paint(Graphics graphics)
    {
        resetClip(bufferGraphics);
        // A fading screen has already let go of what it draws; its last picture stays and darkens.
        if (fadeTime <= 0)
        {
            screen.paint(bufferGraphics);
            resetClip(bufferGraphics);
        }
        drawOverlay(bufferGraphics);
        if (GameEngine.screenOffset > 0)
        {
            bufferGraphics.setColor(softColor);
            bufferGraphics.fillRect(0, 300 - GameEngine.screenOffset, 240, GameEngine.screenOffset);
        }
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font current = font;
        font = small;
        int y = 298 - small.getHeight();
        if (softLeft != null)
        {
            drawString(bufferGraphics, softLeft, 2, y, 0);
        }
        if (softRight != null)
        {
            drawString(bufferGraphics, softRight, 238 - stringWidth(softRight), y, 0);
        }
        font = current;
        fullRepaint = false;
        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify()
    {
        screen.leave();
    }

    public void keyPressed(int keyCode)
    {
        int bit = 1 << keyBit(keyCode);
        pressed |= bit;
        held |= bit;
        fullRepaint = true;
    }

    public void keyReleased(int keyCode)
    {
        held &= ~(1 << keyBit(keyCode));
    }

    // Digits d take bit 16 + d, the soft keys 27 and 29, clear 15, star 4, and any other key the
    // bit of its game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8).
    private int keyBit(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            return 16 + keyCode - KEY_NUM0;
        }
        switch (keyCode)
        {
            case -6:
                return 27;
            case -7:
                return 29;
            case -8:
                return 15;
            case KEY_STAR:
                return 4;
            default:
                return getGameAction(keyCode);
        }
    }

    public final void invalidate()
    {
        fullRepaint = true;
    }

    // Text, in the current font and white

    public final String getText(int id)
    {
        if (texts == null)
        {
            texts = new Hashtable();
            Vector rows = readLines("/text.txt");
            for (int i = 0; i < rows.size(); i++)
            {
                String row = (String) rows.elementAt(i);
                int split = row.indexOf('=');
                texts.put(new Integer(Integer.parseInt(row.substring(0, split).trim())), row.substring(split + 1).trim());
            }
        }
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    public final int stringWidth(String text)
    {
        return font.stringWidth(text);
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int anchor)
    {
        graphics.setFont(font);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public final void fillGradient(Graphics graphics, int x, int y, int width, int height, int colorTop, int colorBottom)
    {
        for (int row = 0; row < height; row++)
        {
            int color = 0;
            for (int shift = 0; shift < 24; shift += 8)
            {
                int top = colorTop >> shift & 255;
                int bottom = colorBottom >> shift & 255;
                color |= top + (bottom - top) * row / Math.max(1, height - 1) << shift;
            }
            graphics.setColor(color);
            graphics.drawLine(x, y + row, x + width - 1, y + row);
        }
    }

    /**
     * Limits this paint to a region; resetClip lifts it.
     */
    public final void setClip(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    public final void resetClip(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 300);
    }

    /**
     * While a fade-out runs, darkens the screen by more lines each frame.
     */
    public final void drawOverlay(Graphics graphics)
    {
        if (fadeTime > 0)
        {
            graphics.setColor(0);
            int dark = 4 - fadeTime * 4 / 300;
            for (int y = 0; y < 300; y++)
            {
                if ((y & 3) <= dark)
                {
                    graphics.drawLine(0, y, 239, y);
                }
            }
        }
    }

    // Art: blank frame sets of /<id>.frames, packs of /<id>.pack and the animation slots

    /**
     * Each line "count width height offsetX offsetY colour" makes count frames of that size,
     * filled with the colour: the placeholder art.
     */
    public final Frame[] loadFrames(int id)
    {
        Frame[] frames = (Frame[]) frameSets.get(new Integer(id));
        if (frames == null)
        {
            Vector all = new Vector();
            Vector rows = readLines("/" + id + ".frames");
            for (int i = 0; i < rows.size(); i++)
            {
                int[] row = numbers((String) rows.elementAt(i));
                for (int n = 0; n < row[0]; n++)
                {
                    Image image = Image.createImage(row[1], row[2]);
                    Graphics graphics = image.getGraphics();
                    graphics.setColor(row[5]);
                    graphics.fillRect(0, 0, row[1], row[2]);
                    all.addElement(new Frame(image, row[3], row[4]));
                }
            }
            frames = new Frame[all.size()];
            all.copyInto(frames);
            frameSets.put(new Integer(id), frames);
        }
        return frames;
    }

    /**
     * Lines "f module dx dy" are the pack frames and lines "a loop frame ms dx dy ..." the
     * animations; the answer holds the frames at [0] and the animations at [1].
     */
    public final int[][][] loadPack(int id)
    {
        int[][][] pack = (int[][][]) packs.get(new Integer(id));
        if (pack == null)
        {
            Vector frames = new Vector();
            Vector animations = new Vector();
            Vector rows = readLines("/" + id + ".pack");
            for (int i = 0; i < rows.size(); i++)
            {
                String row = (String) rows.elementAt(i);
                (row.charAt(0) == 'f' ? frames : animations).addElement(numbers(row));
            }
            pack = new int[][][] {new int[frames.size()][], new int[animations.size()][]};
            frames.copyInto(pack[0]);
            animations.copyInto(pack[1]);
            packs.put(new Integer(id), pack);
        }
        return pack;
    }

    public final void setAnimation(int slot, int pack, int animation)
    {
        slots[slot] = new Animation(pack);
        slots[slot].play(animation);
    }

    /**
     * Answers false once a non-looping animation has ended; offsetX and offsetY take the moves.
     */
    public final boolean updateAnimation(int slot, int ms)
    {
        boolean running = slots[slot].update(ms);
        offsetX = slots[slot].offsetX;
        offsetY = slots[slot].offsetY;
        return running;
    }

    public final void drawAnimation(Graphics graphics, Frame[] frames, int slot, int x, int y, int anchor)
    {
        drawPackFrame(graphics, frames, slots[slot].pack, slots[slot].frame, x, y, anchor);
    }

    public final void getAnimationBounds(Frame[] frames, int slot, int x, int y, int anchor, int[] out)
    {
        int[] part = loadPack(slots[slot].pack)[0][slots[slot].frame];
        Frame frame = frames[part[0]];
        out[0] = x + part[1] + frame.offsetX;
        out[1] = y + part[2] + frame.offsetY;
        out[2] = frame.width;
        out[3] = frame.height;
    }

    public final void drawPackFrame(Graphics graphics, Frame[] frames, int pack, int frame, int x, int y, int anchor)
    {
        int[] part = loadPack(pack)[0][frame];
        frames[part[0]].draw(graphics, x + part[1], y + part[2], anchor);
    }

    /**
     * The lines of a resource, without blank lines and lines starting with #.
     */
    static Vector readLines(String name)
    {
        Vector rows = new Vector();
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        if (in == null)
        {
            return rows;
        }
        try
        {
            StringBuffer line = new StringBuffer();
            int c;
            do
            {
                c = in.read();
                if (c == '\n' || c < 0)
                {
                    String row = line.toString().trim();
                    if (row.length() > 0 && row.charAt(0) != '#')
                    {
                        rows.addElement(row);
                    }
                    line.setLength(0);
                } else
                {
                    line.append((char) c);
                }
            } while (c >= 0);
            in.close();
        } catch (java.io.IOException e)
        {
            rows.removeAllElements();
        }
        return rows;
    }

    /**
     * The whole numbers of a line, split at spaces; words are left out.
     */
    static int[] numbers(String row)
    {
        Vector found = new Vector();
        int start = 0;
        while (start < row.length())
        {
            int end = row.indexOf(' ', start);
            if (end < 0)
            {
                end = row.length();
            }
            String word = row.substring(start, end);
            start = end + 1;
            if (word.length() > 0 && Character.isDigit(word.charAt(word.length() - 1)))
            {
                found.addElement(new Integer(Integer.parseInt(word)));
            }
        }
        int[] values = new int[found.size()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = ((Integer) found.elementAt(i)).intValue();
        }
        return values;
    }
}
