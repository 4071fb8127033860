import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The wardrobe's sections, its unlocked and locked items, and saving what was put on.
 */
public class WardrobeTest {
    @Test
    public void theWardrobeEquipsUnlockedItemsKeepsLockedOnesAndSavesTheChange() {
        GameRun.start();
        GameRun.play();
        GameRun.newFish();
        GameRun.key(GameRun.UP);
        GameRun.key(GameRun.FIRE);
        GameRun.at(11);
        GameRun.key(GameRun.LEFT);
        GameRun.at(15);
        GameRun.key(GameRun.RIGHT);
        GameRun.at(11);
        GameRun.key(GameRun.RIGHT);
        GameRun.at(12);
        GameRun.key(GameRun.LEFT);
        GameRun.at(11);
        assertEquals(GameRun.screen().menus[11], MenuScreen.active);
        // The hats stand in item order from row 1: one to put on and the first locked one.
        Genome own = DCFish.genome;
        int row = 0;
        int hat = -1;
        int hatRow = -1;
        int lockedRow = -1;
        for (int i = 0; i < Genome.getItemCount() && lockedRow == -1; i++) {
            if (own.getItemSlot(i) == 0 && own.getItemName(i).length() > 0) {
                row++;
                if (i > own.getLastUnlocked()) {
                    lockedRow = row;
                } else if (i != own.getEquipped(0)) {
                    hat = i;
                    hatRow = row;
                }
            }
        }
        GameRun.choose(hatRow);
        assertEquals(hat, own.getEquipped(0));
        GameRun.choose(lockedRow);
        GameRun.at(104);
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(11);
        assertEquals(hat, own.getEquipped(0));
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(1001);
        // The saved game gives the hat back.
        assertTrue(new World().restore());
        assertEquals(hat, DCFish.genome.getEquipped(0));
    }
}
