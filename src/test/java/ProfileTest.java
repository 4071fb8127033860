/*
 * Fishes on the world's first place until three fish are caught, then opens the profile's catches.
 * It checks that each key of DCFish.scoreTable with a catch count above zero shows as a row of
 * text 573, filled with that key's name and count.
 */
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The profile's catches after a round of fishing.
 */
public class ProfileTest {
    @Test
    public void theCatchesListEveryFishCaughtWithItsCount() {
        GameRun.start();
        GameRun.play();
        GameRun.newFish();
        // The world's first place: a round of fishing, three fish, too few points for an item.
        GameRun.key(GameRun.FIRE);
        GameRun.waitFor(() -> GameRun.controller().state == Controller.FISHING);
        // At most 60 presses, so the test ends even if fewer than three fish bite.
        for (int i = 0; i < 60 && DCFish.genome.getCatchTotal() < 3; i++) {
            GameRun.key(GameRun.FIRE);
        }
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(1001);
        GameRun.key(GameRun.RIGHT);
        GameRun.key(GameRun.FIRE);
        GameRun.at(85);
        GameRun.choose(1);
        GameRun.at(47);
        List<String> rows = new ArrayList<String>();
        // Rows 0 to 29 are always read, null ones included, and after that rows are read until the
        // first null.
        for (int row = 0; MenuScreen.active.getText(row) != null || row < 30; row++) {
            rows.add(MenuScreen.active.getText(row));
        }
        int kinds = 0;
        for (Enumeration keys = DCFish.scoreTable.keys(); keys.hasMoreElements();) {
            Integer key = (Integer) keys.nextElement();
            int count = DCFish.genome.getCatchCount(key.intValue());
            if (count > 0) {
                // The kind's name is the first element of its score table entry.
                String name = (String) ((Vector) DCFish.scoreTable.get(key)).elementAt(0);
                String line = ResourceStore.format(ResourceStore.text(573), new String[] {name, "" + count});
                assertTrue(line + " in " + rows, rows.contains(line));
                kinds++;
            }
        }
        assertTrue(kinds > 0);
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(85);
    }
}
