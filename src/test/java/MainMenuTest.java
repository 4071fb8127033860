/*
 * Drives the running game through simulated key presses and checks each main-menu job from its
 * first key to its end. startGame starts one game for the whole class, so every test shares its
 * fish, its settings and its saved records. Each test first calls mainMenu, which brings the game
 * to screen 74 wherever the test before left it. GameRun sends keys, chooses rows and waits for
 * screens. Results are read from DCFish's genome, ResourceStore's texts and records, and the
 * active menu's rows. No test order is declared, so the reset test makes a fish itself when it
 * finds none.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's jobs: a new fish, a round of fishing, the settings, the reset and the help
 * pages. Each starts and ends on the main menu.
 */
public class MainMenuTest {
    /**
     * Runs once before any test, so every test works on the same game and the same saved state.
     */
    @BeforeClass
    public static void startGame() {
        GameRun.start();
        GameRun.play();
    }

    /**
     * From the world (screen 1001) the right soft key backs out first; in every case the helper
     * then waits on at for screen 74.
     */
    private static void mainMenu() {
        if (GameRun.screen().currentScreen == 1001) {
            GameRun.key(GameRun.RIGHT_SOFT);
        }
        GameRun.at(74);
    }

    @Test
    public void aNewFishTakesTheChosenLooksAndIsSavedOnTheWayIn() {
        mainMenu();
        // This holds only while no test before it in this game has made a character and left it in
        // place.
        assertFalse(DCFish.genome.exists());
        // My pond: the tour ends by itself on the welcome.
        GameRun.choose(2);
        GameRun.at(1003);
        GameRun.at(41);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(16);
        // Change, the left soft key, steps the type on as the right key does.
        GameRun.key(GameRun.LEFT_SOFT);
        // Down moves to the skin row, and left from its first value wraps round to the last, which
        // the assertion below expects to be 1.
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.LEFT);
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(42);
        assertTrue(DCFish.genome.exists());
        assertEquals("girl", 1, DCFish.genome.gender);
        assertEquals("dark, the choice wrapped round", 1, DCFish.genome.skin);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(43);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(1001);
        // Row 0 of menu 1 shows text 549 filled with the new fish's name and group, so the world
        // is already built from the new genome.
        assertEquals(ResourceStore.format(ResourceStore.text(549), new String[] {DCFish.genome.name, DCFish.genome.getGroup()}),
                GameRun.screen().menus[1].getText(0));
        // The saved game gives the same fish back.
        assertTrue(new World().restore());
        assertTrue(DCFish.genome.exists());
        assertEquals(1, DCFish.genome.gender);
        assertEquals(1, DCFish.genome.skin);
    }

    @Test
    public void aRoundOfFishingLandsAFishItsPointsAndTheNextItem() {
        mainMenu();
        Genome own = DCFish.genome;
        int item = own.getLastUnlocked() + 1;
        // One point short of unlockCost, so any catch worth at least one point unlocks item
        // getLastUnlocked() + 1.
        own.addPoints(own.unlockCost - 1);
        int before = own.getTotalScore();
        GameRun.choose(1);
        GameRun.waitFor(() -> GameRun.controller().state == Controller.FISHING);
        assertEquals(ResourceStore.text(801), MenuScreen.active.getText(0));
        // Fire is pressed up to 40 times, stopping as soon as a catch is counted, because a catch
        // can take more than one press.
        for (int i = 0; i < 40 && own.getCatchTotal() == 0; i++) {
            GameRun.key(GameRun.FIRE);
        }
        assertEquals(1, own.getCatchTotal());
        String fish = null;
        // With exactly one catch, the one tag whose count is above zero is the caught fish; each
        // score table value is a Vector with the fish's name first.
        for (Enumeration keys = DCFish.scoreTable.keys(); keys.hasMoreElements();) {
            Integer key = (Integer) keys.nextElement();
            if (own.getCatchCount(key.intValue()) > 0) {
                fish = (String) ((Vector) DCFish.scoreTable.get(key)).elementAt(0);
            }
        }
        // The points come from the rise in total score since before the round.
        String points = "" + (own.getTotalScore() - before);
        assertEquals(ResourceStore.format(ResourceStore.text(803), new String[] {fish, points}), MenuScreen.active.getText(0));

        GameRun.key(GameRun.RIGHT_SOFT);
        // The summary joins the catch line (805) and the unlock line (806), naming the item that
        // the points added above should have unlocked.
        String summary = ResourceStore.format(ResourceStore.text(805), new String[] {fish, points}) + "\\n"
                + ResourceStore.format(ResourceStore.text(806), new String[] {own.getItemName(item)});
        assertEquals(summary, MenuScreen.active.getText(0));
        assertTrue("marked new in the wardrobe", Genome.isFlagged(item));
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitFor(() -> GameRun.controller().state == Controller.PLAYING);
        GameRun.at(74);
    }

    @Test
    public void settingsKeepTheVolumeAndSwitchTheLanguageBothWays() {
        mainMenu();
        GameRun.choose(5);
        GameRun.at(78);
        // Row 4 is a slider that saves to the vol record at once. Left then two rights must end
        // one above the start, so the start can be neither the slider's minimum nor its maximum.
        int volume = MenuScreen.active.getChoice(4);
        GameRun.key(GameRun.LEFT);
        assertEquals(volume - 1, MenuScreen.active.getChoice(4));
        assertEquals(volume - 1, ResourceStore.loadRecord("vol")[0]);
        GameRun.key(GameRun.RIGHT);
        GameRun.key(GameRun.RIGHT);
        assertEquals(volume + 1, ResourceStore.loadRecord("vol")[0]);

        // Row 7's label is kept before the switch. Choosing row 1 on screen 79 sets "de", and
        // screen 78 comes back with text 408 in the new language.
        String english = MenuScreen.active.getText(7);
        GameRun.choose(7);
        GameRun.at(79);
        GameRun.choose(1);
        GameRun.at(78);
        assertEquals("de", ResourceStore.getLanguage());
        assertNotEquals(english, MenuScreen.active.getText(7));
        assertEquals(ResourceStore.text(408), MenuScreen.active.getText(7));
        assertEquals("the rebuilt slider keeps the volume", volume + 1, MenuScreen.active.getChoice(4));
        GameRun.choose(7);
        GameRun.at(79);
        GameRun.choose(0);
        GameRun.at(78);
        assertEquals(english, MenuScreen.active.getText(7));
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(74);
        // The lang record holding 0 shows that the switch back was stored, not only shown.
        assertEquals(0, ResourceStore.loadRecord("lang")[0]);
    }

    @Test
    public void resetDeletesTheSavedGameAndStartsWithoutAFish() {
        mainMenu();
        // Reset needs a saved world to delete, so a fish is made first when none exists.
        if (!DCFish.genome.exists()) {
            GameRun.newFish();
            mainMenu();
        }
        assertNotNull(ResourceStore.loadRecord("world"));
        GameRun.choose(5);
        GameRun.at(78);
        GameRun.choose(8);
        GameRun.at(36);
        GameRun.key(GameRun.LEFT_SOFT);
        // Both conditions are awaited, so the checks below run only once the game is back in play
        // on screen 74.
        GameRun.waitFor(() -> GameRun.controller().state == Controller.PLAYING && GameRun.screen().currentScreen == 74);
        assertFalse(DCFish.genome.exists());
        assertNull(ResourceStore.loadRecord("world"));
    }

    @Test
    public void everyHelpEntryOpensItsPageAndBackReturnsToHelp() {
        mainMenu();
        GameRun.choose(6);
        GameRun.at(75);
        // The arrays run in parallel: row r of help screen 75 opens page pages[r], whose first
        // text is texts[r]; for example, row 5 opens 22 with text 563.
        int[] pages = {25, 26, 27, 28, 29, 22};
        int[] texts = {9, 11, 13, 15, 17, 563};
        for (int row = 0; row < pages.length; row++) {
            GameRun.choose(row);
            GameRun.at(pages[row]);
            assertEquals(ResourceStore.text(texts[row]), MenuScreen.active.getText(0));
            GameRun.key(GameRun.RIGHT_SOFT);
            GameRun.at(75);
        }
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(74);
    }
}
