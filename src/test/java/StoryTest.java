/*
 * JUnit tests that drive the game through a simulated phone and check which screen and state
 * follow a cleared level, a lost ship, a game over and the stage menu. The phone is started once.
 * Each test then sets the static fields of GameData, PlayerShip and GameState, advances frames
 * with Phone.frame or Phone.frames, and checks the screen that is returned. These fields are
 * shared between tests, so each test first starts play or opens the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoryTest
{
    /**
     * Key code for FIRE, looked up once after the phone starts and reused by every frame that
     * presses it.
     */
    private static int fire;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        fire = Phone.key(Canvas.FIRE);
    }

    /** Plays the level in the lap and reaches its right end. */
    static GameEngine clear(int level, int mode)
    {
        PlayTest.play(mode);
        GameData.level = level;
        // Positions are fixed-point, so 1380 is converted before it is stored; the next frame then
        // sees the ship at that x.
        PlayerShip.player.x = MathUtil.toFixed(1380);
        return Phone.frame();
    }

    /** Loses the ship to an enemy bullet. */
    static GameEngine lose()
    {
        // Uses the ship's integer position so the spawned actor appears on the ship itself.
        EffectSpawner.spawn(98, null, MathUtil.toInt(PlayerShip.player.x), MathUtil.toInt(PlayerShip.player.y), 0, 0);
        return Phone.frame();
    }

    /** Frames with fire pressed until another screen runs. */
    static GameEngine skipThrough(int n)
    {
        GameEngine first = Phone.canvas.screen;
        // Stops after n frames or as soon as the screen changes, whichever comes first; screens
        // are compared by identity.
        for (int i = 0; i < n && Phone.canvas.screen == first; i++)
        {
            Phone.frame(fire);
        }
        return Phone.canvas.screen;
    }

    @Test
    public void lifeLostGoesBackToTheLevelAsItWas()
    {
        PlayTest.play(0);
        Actor enemy = EffectSpawner.spawn(37, null, 600, 200, 0, 0);
        int lives = GameData.lives;
        // With lives left, a loss is expected to give state 2 and take exactly one life.
        assertEquals(2, lose().getState());
        assertEquals(lives - 1, GameData.lives);
        assertTrue(Phone.frame() instanceof GameState);
        // The same enemy object is still in the actor list, so the level was resumed rather than
        // rebuilt.
        assertTrue(GameState.actors.contains(enemy));
    }

    @Test
    public void gameOverCountsDownThenContinuesOrQuits()
    {
        PlayTest.play(0);
        GameData.lives = 0;
        GameData.continues = 1;
        GameData.score = 123456;
        // With no lives but one continue, a loss gives state 0, and after 200 frames the screen
        // moves to state 1.
        assertEquals(0, lose().getState());
        assertTrue(GameData.newRecord);
        assertEquals(1, Phone.frames(200).getState());
        // SOFT_RIGHT uses the continue: the score is kept and continues drop from 1 to 0.
        Phone.frame(Phone.SOFT_RIGHT);
        assertTrue(Phone.frame() instanceof GameState);
        assertEquals(123456, GameData.score);
        assertEquals(0, GameData.continues);
        GameData.lives = 0;
        lose();
        Phone.frames(200);
        Phone.frame(Phone.SOFT_LEFT);
        GameEngine menu = Phone.frames(20);
        assertTrue(menu instanceof RankScreen);
        assertEquals(0, menu.getState());
        // Clearing the table in memory and then reloading shows that 123456 was saved when the
        // game ended.
        GameData.highScores[0] = 0;
        GameData.loadData();
        assertEquals(123456, GameData.highScores[0]);
        assertEquals(0, GameData.score);
    }

    @Test
    public void clearedLevelShowsMapThatPausesThenNextLevel()
    {
        assertEquals(2, clear(0, 0).getState());
        assertEquals(1, GameData.level);
        assertTrue(Phone.frame() instanceof StoryScreen);
        Phone.frame(Phone.SOFT_LEFT);
        assertTrue(Phone.frames(200) instanceof StoryScreen);
        Phone.frame(Phone.SOFT_LEFT);
        assertTrue(Phone.frames(200) instanceof GameState);
        // The level is reset in memory and then reloaded, to check that level 1 was saved.
        GameData.level = 0;
        GameData.loadData();
        assertEquals(1, GameData.level);
    }

    @Test
    public void storyLeadsToLapTwoAndLapTwoToLevelFive()
    {
        // Clearing level 4 gives state 3 in both modes: from mode 0 the game moves to mode 1,
        // level 0, and from mode 1 it goes on to level 5.
        assertEquals(3, clear(4, 0).getState());
        assertTrue(skipThrough(500) instanceof GameState);
        assertEquals(1, GameData.mode);
        assertEquals(0, GameData.level);
        assertEquals(3, clear(4, 1).getState());
        assertTrue(skipThrough(500) instanceof GameState);
        assertEquals(5, GameData.level);
    }

    @Test
    public void endingPagesThenFinalScreenThenMenu()
    {
        PlayTest.play(1);
        GameData.score = 777;
        assertEquals(4, clear(5, 1).getState());
        // Capped at 3000 frames so the test ends even if state 4 never changes.
        for (int i = 0; i < 3000 && Phone.canvas.screen.getState() == 4; i++)
        {
            Phone.frame(fire);
        }
        assertEquals(5, Phone.canvas.screen.getState());
        GameEngine menu = Phone.frame(Phone.SOFT_LEFT);
        assertTrue(menu instanceof RankScreen);
        assertEquals(0, menu.getState());
        assertEquals(777, GameData.lastScore);
    }

    @Test
    public void stageListOffersContinueAndClearedStages()
    {
        GameData.started = true;
        GameData.progressLevel = 0;
        GameData.level = 2;
        Phone.menu();
        // With a game started at level 2 and no progress, fire gives state 2, RIGHT and fire give
        // state 18, and LEFT and fire start level 0.
        assertEquals(2, Phone.frame(fire).getState());
        Phone.frame(Phone.key(Canvas.RIGHT));
        assertEquals(18, Phone.frame(fire).getState());
        Phone.frame(Phone.key(Canvas.LEFT));
        Phone.frame(fire);
        assertTrue(Phone.frame() instanceof GameState);
        assertEquals(0, GameData.level);
        // Four levels cleared: stage rows follow CONTINUE and NEW GAME; STAGE 2 plays level 1.
        GameData.started = false;
        GameData.progressLevel = 4;
        GameEngine.clearedStages = new byte[] {1, 2, 3, 4, 0, 0};
        Phone.menu();
        Phone.frame(fire);
        for (int i = 0; i < 3; i++)
        {
            Phone.frame(Phone.key(Canvas.RIGHT));
        }
        Phone.frame(fire);
        assertTrue(Phone.frame() instanceof GameState);
        assertEquals(1, GameData.level);
    }
}
