import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class TrialTest {
    @Test
    public void countsLaunchesAcrossRunsAndQuitsPastTheLimit() throws Exception {
        GameRun.start();
        assertEquals(1, ResourceStore.loadRecord("pc")[0]);
        // The play time counts in a round of fishing too: past the JAD's limit the time is up.
        GameRun.play();
        GameRun.choose(1);
        GameRun.waitFor(() -> GameRun.controller().state == Controller.FISHING);
        Field trial = Controller.class.getDeclaredField("trial");
        Field elapsed = TrialController.class.getDeclaredField("elapsed");
        trial.setAccessible(true);
        elapsed.setAccessible(true);
        elapsed.setInt(trial.get(GameRun.controller()), 1800000);
        GameRun.waitFor(() -> GameRun.controller().state == Controller.TRIAL);
        GameRun.frames(2);
        assertTrue(MenuScreen.active.getText(1).startsWith(ResourceStore.text(769)));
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
