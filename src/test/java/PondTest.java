/*
 * Three tests share one running game and drive it only by key presses through GameRun. They read
 * the result back from GameRun fields, the world in DCFish.player, the own genome in DCFish.genome
 * and the texts of ResourceStore. The fish, its points and its unlocked items carry over from test
 * to test, and JUnit fixes no order among tests, so each test first waits for screen 1001 and must
 * leave the game there again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The world with a fish: its places, the friends' quiz and the start prompt. Each starts and ends
 * on the world's first place.
 */
public class PondTest {
    /**
     * Runs once before all the tests, so the fish created here is the one every test changes.
     */
    @BeforeClass
    public static void startGame() {
        GameRun.start();
        GameRun.play();
        GameRun.newFish();
    }

    /**
     * Both camera target fields must equal the place's menu position on the world as
     * Random.toFixed converts it, so the check fails if the selection moves without the camera.
     */
    private static void assertPlace(int place) {
        assertEquals(place, GameRun.field("selectedIndex"));
        assertEquals("camera x", Random.toFixed(DCFish.player.menuX(place)), GameRun.field("targetX"));
        assertEquals("camera y", Random.toFixed(DCFish.player.menuY(place)), GameRun.field("targetY"));
    }

    /**
     * Answer 1 presses the left soft key; any other value presses the right one.
     */
    private static void answer(int answer) {
        GameRun.key(answer == 1 ? GameRun.LEFT_SOFT : GameRun.RIGHT_SOFT);
    }

    @Test
    public void arrowsMoveBetweenThePlacesAndFireOpensEach() {
        GameRun.at(1001);
        assertPlace(0);
        // The arrows follow the places' layout, not their index: from 0 right gives 4 and left
        // gives 3, from 4 up gives 2, from 3 down gives 1, and from 1 up gives 0.
        GameRun.key(GameRun.RIGHT);
        assertPlace(4);
        GameRun.key(GameRun.FIRE);
        GameRun.at(85);
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(1001);
        GameRun.key(GameRun.UP);
        assertPlace(2);
        GameRun.key(GameRun.FIRE);
        GameRun.at(11);
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(1001);
        // The wardrobe gives back the world on its first place.
        assertPlace(0);
        GameRun.key(GameRun.LEFT);
        assertPlace(3);
        // With the event on, the shop's menu leads to the inventory and the event.
        GameRun.key(GameRun.FIRE);
        GameRun.at(70);
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(1001);
        GameRun.key(GameRun.DOWN);
        assertPlace(1);
        GameRun.key(GameRun.FIRE);
        GameRun.at(1002);
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(1001);
        GameRun.key(GameRun.UP);
        assertPlace(0);
    }

    @Test
    public void theFriendsQuizCountsRightAnswersAsPointsAndUnlocksAnItem() {
        GameRun.at(1001);
        DCFish.player.setCount(2);
        Genome friend = DCFish.player.getGenome(1);
        // WorldTest shows that a genome saved with no name reports exists() as false, so the
        // friend is named unless it already has a name.
        if (friend.name == null) {
            friend.name = "Finn";
        }
        Genome own = DCFish.genome;
        // item is the next one to unlock, and the points stop one short of its cost, so the single
        // point the quiz is expected to give must unlock it.
        int item = own.getLastUnlocked() + 1;
        own.addPoints(own.unlockCost - 1);
        int before = own.getTotalScore();
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.FIRE);
        GameRun.at(1002);
        GameRun.key(GameRun.RIGHT);
        GameRun.key(GameRun.FIRE);
        GameRun.at(0);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(5);
        // For an achievement of 1 this answers 2, and for 2 it answers 1, so this question gets
        // the answer opposite to the friend's. The later friend question gets the friend's own
        // answer, and the score is expected to rise by exactly 1.
        answer(3 - friend.getAchievement(GameRun.field("question")));
        GameRun.at(4);
        // Next: a question about the own fish, then one more about the friend.
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(6);
        int mine = GameRun.field("question");
        answer(1);
        GameRun.at(5);
        assertEquals(1, own.getAchievement(mine));
        answer(friend.getAchievement(GameRun.field("question")));
        GameRun.at(3);
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(2);
        assertEquals(ResourceStore.format(ResourceStore.text(611), new String[] {"1"}), MenuScreen.active.getText(0));
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(1002);
        assertEquals(before + 1, own.getTotalScore());
        assertTrue("item " + item + " unlocked", own.getLastUnlocked() >= item);
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(1001);
        GameRun.key(GameRun.UP);
    }

    @Test
    public void theStartPromptLeadsToTheWorldWithTheDaysAwayMessage() {
        GameRun.at(1001);
        // Days since 1970 in UTC, at 86400000 ms a day; a lastDay of today - 7 puts the fish seven
        // days away.
        int today = (int) (System.currentTimeMillis() / 86400000L);
        DCFish.genome.lastDay = today - 7;
        // As on a start with a saved fish.
        GameRun.screen().nextScreen = 1000;
        // Screen 8 may come first or be skipped, so either it or screen 67 ends the wait.
        GameRun.waitFor(() -> GameRun.screen().currentScreen == 67
                || GameRun.screen().currentScreen == 8 && MenuScreen.active == GameRun.screen().menus[8]);
        if (GameRun.screen().currentScreen == 8) {
            String text = MenuScreen.active.getText(0);
            boolean known = false;
            // Screen 8 may show any of three texts, 655, 659 or 660, each with the fish's name
            // filled in.
            for (int id : new int[] {655, 659, 660}) {
                known |= text.equals(ResourceStore.format(ResourceStore.text(id), new String[] {DCFish.genome.name}));
            }
            assertTrue(text, known);
            GameRun.key(GameRun.LEFT_SOFT);
        }
        GameRun.at(67);
        assertEquals(ResourceStore.format(ResourceStore.text(647), new String[] {ResourceStore.text(686)}), MenuScreen.active.getText(0));
        assertEquals(today, DCFish.genome.lastDay);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(1001);
    }
}
