/*
 * Drives the play screen frame by frame on the shared emulated phone, placing enemies, player
 * shots and enemy bullets with EffectSpawner and checking how they move, wake, fire, get hurt and
 * die. Each test starts from play(), so GameState.actors holds only what the test spawns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    /** The play screen of level 0 in the given lap, emptied of its enemies, the player far left. */
    static void play(int mode)
    {
        // enter fills actors from /stages.txt only when it is empty; clearing afterwards leaves
        // the test's own spawns alone in the level.
        GameData.level = 0;
        GameData.mode = mode;
        GameData.resetGame();
        GameData.initPlayer(1);
        Phone.canvas.screen = new GameState();
        Phone.canvas.screen.enter();
        GameState.actors.removeAllElements();
    }

    static void shoot(Actor target)
    {
        // The shot starts at the target's own place, so the next frame's collision pass finds the
        // two touching if the target is shown.
        EffectSpawner.spawn(99, PlayerShip.player, MathUtil.toInt(target.x), MathUtil.toInt(target.y), 0, 0);
        Phone.frame();
    }

    @Test
    public void homingEnemyWakesPatrolsFiresDiesAndComesBack()
    {
        play(0);
        Actor enemy = EffectSpawner.spawn(37, null, 600, 200, 0, 3);
        Phone.frame();
        // The enemy stays hidden, flag 16 clear, until the player comes near; at x 560 it appears.
        assertEquals(0, enemy.flags & 16);
        PlayerShip.player.x = MathUtil.toFixed(560);
        Phone.frame();
        assertEquals(16, enemy.flags & 16);
        PlayerShip.player.x = MathUtil.toFixed(16);
        int entryX = enemy.x;
        boolean moved = false;
        // Until phase 3 it keeps within 5 pixels of where it appeared, but it does move.
        for (int i = 0; i < 200 && enemy.phase != 3; i++)
        {
            Phone.frame();
            moved |= enemy.x != entryX;
            assertTrue(Math.abs(enemy.x - entryX) <= MathUtil.toFixed(5));
        }
        assertTrue(moved);
        for (int i = 0; i < 20 && GameState.actors.size() == 1; i++)
        {
            Phone.frame();
        }
        // Its firing adds three actors, with facings 12 and 0 among them.
        assertEquals(4, GameState.actors.size());
        assertEquals(12, ((Actor) GameState.actors.elementAt(1)).facing);
        assertEquals(0, ((Actor) GameState.actors.elementAt(3)).facing);
        int score = GameData.score;
        // The first hit scores nothing; the second scores 100 and hides the enemy, which stays in
        // actors and wakes again when the player comes near after 200 frames.
        shoot(enemy);
        assertEquals(score, GameData.score);
        shoot(enemy);
        assertEquals(score + 100, GameData.score);
        assertEquals(0, enemy.flags & 16);
        for (int i = 0; i < 200; i++)
        {
            Phone.frame();
        }
        PlayerShip.player.x = MathUtil.toFixed(560);
        Phone.frame();
        assertEquals(16, enemy.flags & 16);
        PlayerShip.player.x = MathUtil.toFixed(16);
        // Variant 0 does not patrol and is gone for good.
        Actor still = EffectSpawner.spawn(37, null, 600, 300, 0, 0);
        for (int i = 0; i < 10; i++)
        {
            Phone.frame();
        }
        shoot(still);
        shoot(still);
        assertFalse(GameState.actors.contains(still));
    }

    @Test
    public void orbitEnemyCirclesIsHurtAndDies()
    {
        play(0);
        Actor enemy = EffectSpawner.spawn(38, null, 600, 100, 0, 0);
        assertTrue(enemy.timer >= 0 && enemy.timer < 50);
        // It appears 15 pixels left of the spawn x, then circles at 4 to 6 pixels from (590, 100).
        assertEquals(MathUtil.toFixed(585), enemy.x);
        for (int i = 0; i < 60; i++)
        {
            Phone.frame();
            int dx = MathUtil.toInt(enemy.x) - 590;
            int dy = MathUtil.toInt(enemy.y) - 100;
            assertTrue(dx * dx + dy * dy <= 36 && dx * dx + dy * dy >= 16);
        }
        assertEquals(1, enemy.phase);
        // A hit sends it to phase 2 for under 20 frames, then back to phase 1.
        shoot(enemy);
        assertEquals(2, enemy.phase);
        for (int i = 0; i < 20 && enemy.phase == 2; i++)
        {
            Phone.frame();
        }
        assertEquals(1, enemy.phase);
        int score = GameData.score;
        shoot(enemy);
        shoot(enemy);
        Phone.frame();
        assertEquals(score + 100, GameData.score);
        assertFalse(GameState.actors.contains(enemy));
        // In lap 2 it brings a variant 8 companion at its spawnPoints place.
        play(1);
        EffectSpawner.spawn(38, null, 600, 100, 0, 3);
        // The companion is added ahead of the enemy at index 0, 15 pixels left of x 750.
        Actor companion = (Actor) GameState.actors.elementAt(0);
        assertEquals(2, GameState.actors.size());
        assertEquals(8, companion.variant);
        assertEquals(MathUtil.toFixed(750 - 15), companion.x);
    }

    @Test
    public void levelEndAndLostShipGoToStoryScreen()
    {
        play(0);
        int progress = GameData.progressLevel;
        // At x 1380 the right end is reached, so the frame hands over to StoryScreen and marks
        // level 0 cleared with the value 1.
        PlayerShip.player.x = MathUtil.toFixed(1380);
        assertTrue(Phone.frame() instanceof StoryScreen);
        assertEquals(progress + 1, GameData.progressLevel);
        assertEquals(1, GameEngine.clearedStages[0]);
        play(0);
        // An enemy bullet on the player at the far left ends the play within one frame.
        EffectSpawner.spawn(98, null, 16, 200, 0, 0);
        assertTrue(Phone.frame() instanceof StoryScreen);
    }
}
