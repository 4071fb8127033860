/*
 * Follows one run from the trial intro (text 768) to the main menu on screen 74, and from its
 * option 5 to screen 78. There hideNotify brings the pause screen 99 and the left soft key leaves
 * it; the right soft key then returns to 74 and, pressed again, goes to 45, whose left soft key
 * ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsBehindTheTrialThenShowsTheMainMenuAndPausesAndExits() {
        GameRun.start();
        assertTrue(MenuScreen.active.getText(1).startsWith(ResourceStore.text(768)));
        GameRun.play();
        // No character yet: the main menu, with exit blocked.
        assertEquals(74, GameRun.screen().currentScreen);

        GameRun.choose(5);
        assertEquals(78, GameRun.screen().currentScreen);
        GameRun.controller().hideNotify();
        GameRun.frames(3);
        assertEquals(99, GameRun.screen().currentScreen);
        GameRun.key(GameRun.LEFT_SOFT);
        assertEquals(78, GameRun.screen().currentScreen);

        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.waitFor(GameRun.screenIs(74));
        assertEquals(74, GameRun.screen().currentScreen);
        GameRun.key(GameRun.RIGHT_SOFT);
        assertEquals(45, GameRun.screen().currentScreen);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameRun.ended();
            }
        });
    }
}
