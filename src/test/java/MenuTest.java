/*
 * Walks the menu screens on the shared emulated phone, pressing keys one frame at a time and
 * checking the state each frame leaves. Most tests start from Phone.menu(), a fresh menu in state
 * 1, and count steps right and left from its first entry. The tests share static GameData and
 * GameEngine fields, so each one sets what it reads before checking it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest
{
    private static int fire;
    private static int left;
    private static int right;
    private static int down;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        // Key codes come from the running canvas, so the phone must be started first.
        fire = Phone.key(Canvas.FIRE);
        left = Phone.key(Canvas.LEFT);
        right = Phone.key(Canvas.RIGHT);
        down = Phone.key(Canvas.DOWN);
    }

    @Test
    public void splashThenSoundQuestionThenMenuThatWraps()
    {
        assertEquals(13, Phone.firstState);
        assertEquals(19, Phone.secondState);
        // The first screen is swapped for a fresh menu put back in the sound question, state 19;
        // left then fire answers it, stores 2 and opens the menu.
        Phone.menu().setState(19);
        Phone.frame(left);
        Phone.frame(fire);
        assertEquals(2, GameData.settings[2][2]);
        assertEquals(1, Phone.canvas.screen.getState());
        // From the first entry, left wraps to the last one: EXIT opens the quit dialog.
        Phone.frame(left);
        assertEquals(15, Phone.frame(fire).getState());
    }

    @Test
    public void rankingShowsOrdinalsAndScores()
    {
        // Set before the menu is built, so the ranking shows 700 in first place.
        GameData.highScores[0] = 700;
        Phone.menu();
        Phone.frame(right);
        assertEquals(3, Phone.frame(fire).getState());
        assertEquals("1ST", RankScreen.ordinalLabels[0]);
        assertEquals("700", RankScreen.ordinalValues[0]);
        // Index 1 is blank and the fifth label sits at index 8.
        assertEquals("", RankScreen.ordinalLabels[1]);
        assertEquals("5TH", RankScreen.ordinalLabels[8]);
        // An option page of the grid flips its two-way choice; choice 1 leads back to the grid.
        Phone.canvas.screen.setState(5);
        Phone.frame(down);
        assertEquals(3, Phone.frame(fire).getState());
        assertEquals(1, Phone.frame(Phone.SOFT_LEFT).getState());
    }

    @Test
    public void settingsKeepOrDiscardChanges() throws Exception
    {
        // Kept to show that discarding leaves the backlight setting as it was.
        byte backlight = GameData.settings[2][1];
        Phone.menu();
        Phone.frame(right);
        Phone.frame(right);
        assertEquals(10, Phone.frame(fire).getState());
        Phone.frame(down);
        Phone.frame(right);
        // Down and right change a setting; soft left then asks about the change in state 12, where
        // cursor 1 goes back to editing and cursor 0 leaves for the menu.
        assertEquals(12, Phone.frame(Phone.SOFT_LEFT).getState());
        GameEngine.dialogCursor = 1;
        assertEquals(10, Phone.frame(fire).getState());
        Phone.frame(Phone.SOFT_LEFT);
        GameEngine.dialogCursor = 0;
        assertEquals(1, Phone.frame(fire).getState());
        assertEquals(backlight, GameData.settings[2][1]);
        // The options page keeps a change with fire, and saves it.
        byte lives = GameData.extraSettings[2][0];
        for (int i = 0; i < 3; i++)
        {
            Phone.frame(right);
        }
        assertEquals(11, Phone.frame(fire).getState());
        Phone.frame(right);
        assertEquals(1, Phone.frame(fire).getState());
        // The stored value is put back in memory first, so after loadData the check sees only what
        // was saved: one step right moved it on by one of three values.
        GameData.extraSettings[2][0] = lives;
        GameData.loadData();
        assertEquals((lives + 1) % 3, GameData.extraSettings[2][0]);
    }

    @Test
    public void helpAndAboutPagesScroll()
    {
        Phone.menu();
        for (int i = 0; i < 4; i++)
        {
            Phone.frame(right);
        }
        assertEquals(16, Phone.frame(fire).getState());
        assertEquals("", RankScreen.helpLines[0]);
        assertTrue(RankScreen.helpLines[1].startsWith("Fly with"));
        Phone.frame(down);
        // One step down scrolls the help list by one line.
        assertEquals(1, GameEngine.listScrollTop);
        assertEquals(1, Phone.frame(Phone.SOFT_LEFT).getState());
        Phone.frame(left);
        Phone.frame(left);
        assertEquals(17, Phone.frame(fire).getState());
        assertTrue(RankScreen.aboutLineCount > 3);
    }

    @Test
    public void quitDialogNoReturnsYesEnds()
    {
        Phone.menu();
        Phone.frame(left);
        assertEquals(15, Phone.frame(fire).getState());
        // The quit dialog opens on cursor 1, the choice that goes back to the menu.
        assertEquals(1, GameEngine.dialogCursor);
        assertEquals(1, Phone.frame(fire).getState());
        Phone.frame(left);
        Phone.frame(fire);
        Phone.frame(left);
        // Phone.start stopped the loop, so running is set again to show that choosing yes clears
        // it.
        Phone.canvas.running = true;
        Phone.canvas.keyPressed(fire);
        Phone.canvas.screen.handleInput();
        assertFalse(Phone.canvas.running);
    }

    @Test
    public void startOffersNewGameAndPlays()
    {
        // With no game started, fire on the start entry opens state 2, and a second fire leads
        // into play at level 0.
        GameData.started = false;
        Phone.menu().enter();
        Phone.canvas.screen.setState(1);
        assertEquals(2, Phone.frame(fire).getState());
        Phone.frame(fire);
        assertTrue(Phone.frame() instanceof GameState);
        assertEquals(0, GameData.level);
        assertTrue(GameData.started);
    }
}
