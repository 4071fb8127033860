import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialTest {
    @Test
    public void countsLaunchesAcrossRunsAndQuitsPastTheLimit() {
        GameRun.start();
        assertEquals(1, ResourceStore.loadRecord("pc")[0]);
        // The next run counts one more and still starts with the intro.
        new TrialController();
        assertEquals(2, ResourceStore.loadRecord("pc")[0]);

        // The run after the JAD's last launch shows the expired screen, and its quit ends the game.
        ResourceStore.saveRecord("pc", new byte[] {30});
        final TrialController expired = new TrialController();
        assertEquals(0, expired.step(0));
        assertTrue(MenuScreen.active.getText(1).startsWith(ResourceStore.text(770)));
        GameRun.controller().keyPressed(GameRun.RIGHT_SOFT);
        GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return expired.step(0) == 3;
            }
        });
        GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameRun.ended();
            }
        });
    }
}
