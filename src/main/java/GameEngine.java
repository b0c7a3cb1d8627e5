import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Base of every screen, and home of what the screens share: the game's tables, text and list
 * drawing, dialogs, the settings pages, keys and sound. The canvas runs one screen at a time and
 * switches when handleInput answers another screen id than currentScreen.
 */
public abstract class GameEngine
{
    /** Key masks: a direction or fire, by its game action or its digit. */
    static final int KEY_UP = 262146;
    static final int KEY_DOWN = 16777280;
    static final int KEY_LEFT = 1048580;
    static final int KEY_RIGHT = 4194336;
    static final int KEY_FIRE = 2097408;
    static final int KEY_BACK = 134250512;

    /** Levels cleared before the stage list offers stage rows. */
    public static final int minProgress = 4;
    /** The last level of a lap; clearing it plays the story. */
    public static final int finalLevel = 4;
    /** A positive entry is a level that is played. */
    public static final byte[] stageCleared = {1, 1, 1, 1, 1, 1};
    /**
     * The text ids each option offers: rows 0 to 4 for GameData.settings (vibration, backlight,
     * sound, hints, difficulty), rows 5 and 6 for GameData.extraSettings (lives, continues). An
     * option's label is text 30 + its row.
     */
    public static final byte[][] optionTable = {
            {10, 11}, {10, 11}, {17, 18, 19, 20}, {10, 11}, {12, 13, 14},
            {42, 43, 44}, {40, 41, 42, 43}
    };
    /** Entry i is i + 1 once level i has been cleared, else 0; GameData saves it. */
    public static byte[] clearedStages = new byte[6];

    public static Canvas canvas;
    public static Frame[] icons;
    public static String[] overlaySlots = new String[1];
    public static boolean overlayActive;
    public static String[] lines = new String[32];
    public static int lineCount;
    public static int lineHeight;
    /** Height of the soft-key bar, 0 in cutscene mode. */
    public static int screenOffset;
    public static int listScrollTop;
    public static boolean listAtEnd;
    public static int stageRowCount;
    public static int startMode;
    /** A track for the loop to start on the next frame, 0 for none. */
    public static int pendingTrack;
    public static int dialogCursor;
    public static int settingsPage;
    public static boolean blink;
    public static int blinkTimer;

    private static final Random rand = new Random();
    private static int pendingLoops;
    private static Player music;
    private static int listRows;
    private static int listTop;
    private static int listHeight;
    private static int[] optionCursor = new int[2];

    /** The id of this screen; handleInput answers it to stay. */
    public int currentScreen;
    /** The id of the screen that was left for this one. */
    public int previousScreen;
    private int state;
    private int previousState;

    public GameEngine(int id)
    {
        this.currentScreen = id;
    }

    public abstract void enter();

    public abstract void leave();

    public abstract void release();

    public abstract void paint(Graphics graphics);

    public abstract int handleInput();

    public void setState(int state)
    {
        this.previousState = this.state;
        this.state = state;
        ((GameCanvas) canvas).invalidate();
    }

    public final int getState()
    {
        return this.state;
    }

    public final int getPreviousState()
    {
        return this.previousState;
    }

    public static int random(int shift)
    {
        return rand.nextInt() >>> shift;
    }

    public static boolean isKeyPressed(int mask)
    {
        return (((GameCanvas) canvas).pressed & mask) != 0;
    }

    public static boolean isKeyHeld(int mask)
    {
        return (((GameCanvas) canvas).held & mask) != 0;
    }

    public static void clearKeys()
    {
        ((GameCanvas) canvas).pressed = 0;
    }

    // Text and fonts

    public static void setFont(int n)
    {
        Font font = n == 1 ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                : n == 2 ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
                : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        ((GameCanvas) canvas).font = font;
        lineHeight = font.getHeight();
    }

    /**
     * Mode 0 starts the text at x, 1 centres it on the screen, and 2 centres it together with an
     * x-wide icon that the caller draws after it.
     */
    public static void drawText(Graphics graphics, String text, int x, int y, int mode)
    {
        GameCanvas view = (GameCanvas) canvas;
        if (mode == 1)
        {
            x = 240 - view.stringWidth(text) >> 1;
        } else if (mode == 2)
        {
            x = 240 - x - view.stringWidth(text) >> 1;
        }
        view.drawString(graphics, text, x, y, 0);
    }

    /**
     * Breaks the text at spaces so that each line fits width pixels in the current font.
     */
    public static int wrapText(String text, String[] lines, int width)
    {
        GameCanvas view = (GameCanvas) canvas;
        int count = 0;
        String line = null;
        int start = 0;
        while (start <= text.length() && count < lines.length)
        {
            int end = text.indexOf(' ', start);
            if (end < 0)
            {
                end = text.length();
            }
            String word = text.substring(start, end);
            start = end + 1;
            if (word.length() == 0)
            {
                continue;
            }
            if (line == null)
            {
                line = word;
            } else if (view.stringWidth(line + " " + word) <= width)
            {
                line = line + " " + word;
            } else
            {
                lines[count++] = line;
                line = word;
            }
        }
        if (line != null && count < lines.length)
        {
            lines[count++] = line;
        }
        return count;
    }

    /**
     * A positive token is a text id, -1 an empty line, -2 the MIDlet's version and -4 its name.
     */
    public static int wrapTokens(byte[] tokens, String[] lines)
    {
        setFont(1);
        GameMidlet midlet = ((GameCanvas) canvas).midlet;
        String[] part = new String[lines.length];
        int count = 0;
        for (int i = 0; i < tokens.length && count < lines.length; i++)
        {
            if (tokens[i] == -1)
            {
                lines[count++] = "";
                continue;
            }
            String text = tokens[i] == -2 ? midlet.getAppProperty("MIDlet-Version")
                    : tokens[i] == -4 ? midlet.getAppProperty("MIDlet-Name")
                    : ((GameCanvas) canvas).getText(tokens[i]);
            int n = wrapText(text == null ? "" : text, part, 220);
            for (int k = 0; k < n && count < lines.length; k++)
            {
                lines[count++] = part[k];
            }
        }
        return count;
    }

    // Lists

    /**
     * Draws rows from listScrollTop, lineHeight + spacing apart, starting margin below y. Align 2
     * centres a row on x, 4 ends it at x and 8 starts it at x.
     */
    public static void drawTextList(Graphics graphics, int x, int y, int height, String[] items, int count, int align, boolean clip, int spacing, int margin, boolean fullRows)
    {
        GameCanvas view = (GameCanvas) canvas;
        int step = lineHeight + spacing;
        listRows = (height - margin - (fullRows ? lineHeight : 1)) / step + 1;
        if (clip)
        {
            view.setClip(graphics, 0, y, 240, height);
        }
        int rowY = y + margin;
        for (int i = listScrollTop; i < count && i < listScrollTop + listRows; i++)
        {
            if (items[i] != null)
            {
                int width = view.stringWidth(items[i]);
                view.drawString(graphics, items[i], align == 2 ? x - (width >> 1) : align == 4 ? x - width : x, rowY, 0);
            }
            rowY += step;
        }
        if (clip)
        {
            view.resetClip(graphics);
        }
    }

    public static void updateListScroll(int count)
    {
        if (isKeyPressed(KEY_UP) && listScrollTop > 0)
        {
            listScrollTop--;
        } else if (isKeyPressed(KEY_DOWN) && listScrollTop + listRows < count)
        {
            listScrollTop++;
        }
        listAtEnd = listScrollTop + listRows >= count;
    }

    public static void resetListScroll()
    {
        listScrollTop = 0;
        listAtEnd = false;
    }

    public static void setListArea(int top, int height)
    {
        listTop = top;
        listHeight = height;
    }

    public static void setSoftKeys(String left, String right, int color)
    {
        GameCanvas view = (GameCanvas) canvas;
        view.softLeft = left;
        view.softRight = right;
        view.softColor = color;
    }

    // Menu pages and dialogs

    /**
     * The menu painters call this every frame and draw their text on full-repaint frames only, so
     * it draws nothing on the others.
     */
    public static void paintBackground(Graphics graphics)
    {
        if (((GameCanvas) canvas).fullRepaint)
        {
            FrameTimer.drawBackground(graphics, screenOffset, 0);
            RankScreen.menuFrames[0].draw(graphics, 0, 0, 0);
        }
    }

    /**
     * Index 1 settings, 2 options, 3 ranking, 4 help, 5 about.
     */
    public static void paintTitle(Graphics graphics, int index, int y)
    {
        final int[] titles = {93, 94, 92, 95, 96};
        Frame title = RankScreen.menuFrames[0];
        setFont(3);
        drawText(graphics, ((GameCanvas) canvas).getText(titles[index - 1]), 0, y + title.offsetY + (title.height - lineHeight >> 1), 1);
    }

    public static void paintDialog(Graphics graphics, int y, int titleIndex, int textId, int softTextId)
    {
        GameCanvas view = (GameCanvas) canvas;
        paintBackground(graphics);
        if (!view.fullRepaint)
        {
            return;
        }
        Font font = view.font;
        if (titleIndex >= 0)
        {
            paintTitle(graphics, titleIndex, 0);
        }
        view.font = font;
        lineHeight = font.getHeight();
        int rowY = y + lineHeight;
        int count = wrapText(view.getText(textId), lines, 220);
        for (int i = 0; i < count; i++)
        {
            drawText(graphics, lines[i], 0, rowY, 1);
            rowY += lineHeight;
        }
        rowY += lineHeight;
        for (int i = 0; i < 2; i++)
        {
            String choice = view.getText(2 + i);
            int x = 80 + i * 80 - (view.stringWidth(choice) >> 1);
            if (dialogCursor == i)
            {
                graphics.setColor(0x2050C0);
                graphics.fillRect(x - 6, rowY - 2, view.stringWidth(choice) + 12, lineHeight + 4);
            }
            view.drawString(graphics, choice, x, rowY, 0);
        }
        setSoftKeys(view.getText(softTextId), null, -16777216);
    }

    /**
     * Answers 0 while nothing is chosen, 1 for yes and 2 for no or back. A yes to dialog 15 ends
     * the game.
     */
    public static int handleDialog(int id)
    {
        if (isKeyPressed(KEY_LEFT | KEY_RIGHT | KEY_UP | KEY_DOWN))
        {
            playEffect(36866);
            dialogCursor ^= 1;
        } else if (isKeyPressed(KEY_FIRE))
        {
            playEffect(36870);
            if (id == 15 && dialogCursor == 0)
            {
                GameMidlet midlet = ((GameCanvas) canvas).midlet;
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            }
            return dialogCursor + 1;
        } else if (isKeyPressed(KEY_BACK))
        {
            playEffect(36870);
            return 2;
        }
        return 0;
    }

    public static void paintSettings(Graphics graphics, int y)
    {
        settingsPage = 0;
        paintOptions(graphics, 1, y, GameData.settings[1], 0);
    }

    public static void paintExtraSettings(Graphics graphics)
    {
        settingsPage = 1;
        paintOptions(graphics, 2, listTop + 2, GameData.extraSettings[1], 5);
    }

    public static int handleSettings()
    {
        settingsPage = 0;
        return handleOptions(GameData.settings, 0);
    }

    public static int handleExtraSettings()
    {
        settingsPage = 1;
        return handleOptions(GameData.extraSettings, 5);
    }

    // One row per option, its label on the left and its value on the right, the chosen row marked.
    private static void paintOptions(Graphics graphics, int titleIndex, int y, byte[] values, int firstRow)
    {
        GameCanvas view = (GameCanvas) canvas;
        paintBackground(graphics);
        if (!view.fullRepaint)
        {
            return;
        }
        paintTitle(graphics, titleIndex, 0);
        setFont(2);
        for (int i = 0; i < values.length; i++)
        {
            int rowY = y + i * (lineHeight + 6);
            if (i == optionCursor[settingsPage] % values.length)
            {
                graphics.setColor(0x2050C0);
                graphics.fillRect(4, rowY - 2, 232, lineHeight + 4);
            }
            view.drawString(graphics, view.getText(30 + firstRow + i), 10, rowY, 0);
            String value = view.getText(optionTable[firstRow + i][values[i]]);
            view.drawString(graphics, value, 230 - view.stringWidth(value), rowY, 0);
        }
        setSoftKeys(view.getText(7), null, -16777216);
    }

    // Row 0 holds the defaults, row 1 the copy being edited and row 2 the values in force.
    private static int handleOptions(byte[][] table, int firstRow)
    {
        byte[] edited = table[1];
        int row = optionCursor[settingsPage] % edited.length;
        byte[] choices = optionTable[firstRow + row];
        if (isKeyPressed(KEY_UP | KEY_DOWN))
        {
            playEffect(36866);
            optionCursor[settingsPage] = (row + (isKeyPressed(KEY_UP) ? edited.length - 1 : 1)) % edited.length;
        } else if (isKeyPressed(KEY_LEFT | KEY_RIGHT))
        {
            playEffect(36866);
            edited[row] = (byte) ((edited[row] + (isKeyPressed(KEY_LEFT) ? choices.length - 1 : 1)) % choices.length);
        } else if (isKeyPressed(KEY_FIRE))
        {
            playEffect(36870);
            System.arraycopy(edited, 0, table[2], 0, edited.length);
            GameData.saveData();
            return 1;
        } else if (isKeyPressed(KEY_BACK))
        {
            playEffect(36870);
            for (int i = 0; i < edited.length; i++)
            {
                if (edited[i] != table[2][i])
                {
                    return 2;
                }
            }
            return 1;
        }
        return 0;
    }

    public static void paintOverlay(Graphics graphics)
    {
        setFont(2);
        String text = overlaySlots[0] == null ? "" : overlaySlots[0];
        int width = ((GameCanvas) canvas).stringWidth(text) + 16;
        graphics.setColor(0);
        graphics.fillRect(240 - width >> 1, 150 - lineHeight, width, lineHeight << 1);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(240 - width >> 1, 150 - lineHeight, width, lineHeight << 1);
        drawText(graphics, text, 0, 150 - (lineHeight >> 1), 1);
    }

    /**
     * Ends the ranking request; GameData.getResponseCode closes its connection itself.
     */
    public static void finishRequest()
    {
        overlayActive = false;
    }

    public static void setCutsceneMode(boolean on)
    {
        screenOffset = on ? 0 : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4;
    }

    public static void setFadeOut(boolean on)
    {
        ((GameCanvas) canvas).fadeOut = on;
    }

    public static void unloadResources(int n)
    {
        for (int i = 0; i <= n; i++)
        {
            ((GameCanvas) canvas).slots[i] = null;
        }
    }

    // Sound: MIDI resources /<id>.mid at the volume of settings[2][2]; a missing file plays nothing.

    public static void playTrack(int id)
    {
        startTrack(id, -1);
    }

    public static void playMenuTrack()
    {
        playTrack(36864);
    }

    public static void playEffect(int id)
    {
        Player effect = createPlayer(id);
        if (effect != null)
        {
            try
            {
                effect.start();
            } catch (Exception e)
            {
                effect.close();
            }
        }
    }

    public static void prepareTrack(int id)
    {
        queueTrack(-1, id);
    }

    public static void queueTrack(int loops, int id)
    {
        pendingTrack = id;
        pendingLoops = loops;
    }

    /**
     * The loop calls this each frame, so a queued track starts in the screen that follows.
     */
    static void startPending()
    {
        if (pendingTrack != 0)
        {
            int id = pendingTrack;
            pendingTrack = 0;
            startTrack(id, pendingLoops);
        }
    }

    private static void startTrack(int id, int loops)
    {
        if (music != null)
        {
            music.close();
        }
        music = createPlayer(id);
        if (music != null)
        {
            try
            {
                music.setLoopCount(loops);
                music.start();
            } catch (Exception e)
            {
                music.close();
                music = null;
            }
        }
    }

    private static Player createPlayer(int id)
    {
        int volume = GameData.settings[2][2];
        InputStream in = GameEngine.class.getResourceAsStream("/" + id + ".mid");
        if (volume == 0 || in == null)
        {
            return null;
        }
        try
        {
            Player player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null)
            {
                control.setLevel(volume * 33);
            }
            return player;
        } catch (Exception e)
        {
            return null;
        }
    }
}
