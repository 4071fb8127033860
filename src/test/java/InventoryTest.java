import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The inventory's star bar and progress bar as the stars rise.
 */
public class InventoryTest {
    /**
     * The images of a row of the active menu, null for an empty row.
     */
    private static Image[] images(int row) throws Exception {
        Field rows = MenuScreen.class.getDeclaredField("rows");
        rows.setAccessible(true);
        Object r = ((Object[]) rows.get(MenuScreen.active))[row];
        if (r == null) {
            return null;
        }
        Field images = r.getClass().getDeclaredField("images");
        images.setAccessible(true);
        return (Image[]) images.get(r);
    }

    /**
     * The cells of the star bar drawn like the first, a full one.
     */
    private static int starsShown() throws Exception {
        Image bar = images(2)[0];
        int cell = DCFish.cellSprite.getWidth() + 2;
        int height = bar.getHeight();
        int[] full = new int[cell * height];
        bar.getRGB(full, 0, cell, 0, 0, cell, height);
        int shown = 0;
        for (int i = 0; i < 5; i++) {
            int[] pixels = new int[cell * height];
            bar.getRGB(pixels, 0, cell, i * cell, 0, cell, height);
            shown += Arrays.equals(full, pixels) ? 1 : 0;
        }
        return shown;
    }

    /**
     * From the shop's place of the world: its menu, then the inventory's row.
     */
    private static void open() {
        GameRun.key(GameRun.FIRE);
        GameRun.at(70);
        GameRun.choose(3);
        GameRun.at(71);
    }

    private static void close() {
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(70);
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(1001);
    }

    @Test
    public void theInventoryShowsTheStarsAndUnderFiveTheBarToTheNext() throws Exception {
        GameRun.start();
        GameRun.play();
        GameRun.newFish();
        GameRun.key(GameRun.LEFT);
        open();
        assertEquals(1, starsShown());
        assertEquals(ResourceStore.text(639), MenuScreen.active.getText(3));
        assertEquals("the progress bar", 1, images(4).length);
        close();

        // Points for the next star, counted on the world.
        DCFish.genome.addPoints(GameScreen.levelCosts[1]);
        GameRun.waitFor(() -> DCFish.player.stars == 2);
        open();
        assertEquals(2, starsShown());
        close();

        DCFish.genome.addPoints(GameScreen.levelCosts[2] + GameScreen.levelCosts[3] + GameScreen.levelCosts[4]);
        GameRun.waitFor(() -> DCFish.player.stars == 5);
        open();
        assertEquals(5, starsShown());
        assertNull("no next star", MenuScreen.active.getText(3));
        assertNull("no progress bar", images(4));
        close();
    }
}
