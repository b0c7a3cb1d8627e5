import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * The game's state across screens: score, lives, the level in play, progress, high scores and
 * settings, saved in one record of the phone's record store.
 */
public final class GameData
{
    private static final String STORE = "game";

    public static int score;
    /** The score of the game that just ended, kept for the high scores. */
    public static int savedScore;
    /** The score that the result summary shows. */
    public static int lastScore;
    public static int[] highScores = new int[5];
    public static boolean newRecord;
    /** Set when a game ended, so that the menu shows the result summary next. */
    public static boolean resultPending;
    /** The level in play, 0 to 5. */
    public static int level;
    /** The third of the level reached, 0 to 2. */
    public static int subStage;
    /** The lap: 0 the first, 1 the second. */
    public static int mode;
    public static int lives;
    public static int continues;
    /** Levels cleared in all. */
    public static int progressLevel;
    public static boolean pendingFlag;
    /** True once a game was begun, so that it can be continued. */
    public static boolean started;
    /**
     * Row 0 the defaults, row 1 the copy being edited, row 2 in force; columns as the rows 0 to 4
     * of GameEngine.optionTable.
     */
    public static byte[][] settings = {{0, 0, 3, 0, 1}, new byte[5], new byte[5]};
    /** The same rows for the options page: lives and continues. */
    public static byte[][] extraSettings = {{1, 2}, new byte[2], new byte[2]};
    /** [0] is the difficulty: the enemy bullets' speed step. */
    public static int[] stageParams = new int[1];
    public static int retryCount;
    public static int eventIndex;
    public static int frameCount;

    public static void addScore(int n)
    {
        score += n;
    }

    /**
     * Lives, continues and the player for a new game. Score and level are left alone: the final
     * screen keeps the score after it.
     */
    public static void resetGame()
    {
        lives = 2 + extraSettings[2][0];
        continues = extraSettings[2][1];
        subStage = 0;
        PlayerShip.powerLevel = 1;
        PlayerShip.cooldown = 0;
        resetStageData();
    }

    public static void beginPlay()
    {
        score = 0;
        started = true;
        initPlayer(1);
        saveData();
    }

    public static void setPlayMode(int m)
    {
        GameEngine.startMode = m;
    }

    public static void loadStage(int n)
    {
        subStage = n;
        StageConfig.position = 0;
        resetStageData();
    }

    /**
     * Empties the level, so that the next play builds it afresh.
     */
    public static void resetStageData()
    {
        GameState.actors.removeAllElements();
    }

    public static void resetProgress()
    {
        subStage = 0;
    }

    /**
     * A new player with health h at the start of the level, or of the third that subStage names.
     */
    public static void initPlayer(int h)
    {
        PlayerShip.player = new PlayerShip(16 + subStage * 1400 / 3, 200, ((GameCanvas) GameEngine.canvas).loadFrames(12288));
        PlayerShip.player.health = h;
    }

    public static void saveData()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(started);
            out.writeInt(level);
            out.writeInt(subStage);
            out.writeInt(mode);
            out.writeInt(score);
            out.writeInt(lives);
            out.writeInt(continues);
            out.writeInt(progressLevel);
            out.write(GameEngine.clearedStages);
            for (int i = 0; i < highScores.length; i++)
            {
                out.writeInt(highScores[i]);
            }
            out.write(settings[2]);
            out.write(extraSettings[2]);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            } else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e)
        {
            // The game goes on unsaved when the phone's store cannot be written.
        }
    }

    /**
     * Reads the saved record once at start; without one the settings in force are the defaults.
     */
    public static void loadData()
    {
        System.arraycopy(settings[0], 0, settings[2], 0, settings[0].length);
        System.arraycopy(extraSettings[0], 0, extraSettings[2], 0, extraSettings[0].length);
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                started = in.readBoolean();
                level = in.readInt();
                subStage = in.readInt();
                mode = in.readInt();
                score = in.readInt();
                lives = in.readInt();
                continues = in.readInt();
                progressLevel = in.readInt();
                in.readFully(GameEngine.clearedStages);
                for (int i = 0; i < highScores.length; i++)
                {
                    highScores[i] = in.readInt();
                }
                in.readFully(settings[2]);
                in.readFully(extraSettings[2]);
            }
            store.closeRecordStore();
        } catch (Exception e)
        {
            // An unreadable store leaves the defaults in force.
        }
    }

    /**
     * Goes on with the saved game: lives as a new game, one continue fewer.
     */
    public static void continueGame()
    {
        loadData();
        lives = 2 + extraSettings[2][0];
        if (continues > 0)
        {
            continues--;
        }
        resetStageData();
        initPlayer(1);
    }

    public static int getSavedProgress()
    {
        return started ? level + 1 : 0;
    }

    /**
     * Puts savedScore in the high scores, best first, and has the menu show the result.
     */
    public static void updateHighScore()
    {
        lastScore = savedScore;
        newRecord = savedScore > highScores[0];
        for (int i = 0; i < highScores.length; i++)
        {
            if (savedScore > highScores[i])
            {
                System.arraycopy(highScores, i, highScores, i + 1, highScores.length - i - 1);
                highScores[i] = savedScore;
                break;
            }
        }
        resultPending = true;
    }

    public static String getServerUrl()
    {
        return ((GameCanvas) GameEngine.canvas).midlet.getAppProperty("Server-URL");
    }

    /**
     * The HTTP response code of a GET to the ranking server, -1 when it cannot be had.
     */
    public static int getResponseCode()
    {
        HttpConnection connection = null;
        try
        {
            connection = (HttpConnection) Connector.open(getServerUrl());
            return connection.getResponseCode();
        } catch (Exception e)
        {
            return -1;
        } finally
        {
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            } catch (Exception e)
            {
                connection = null;
            }
        }
    }
}
