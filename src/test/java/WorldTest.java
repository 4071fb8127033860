/*
 * Works on the one world and own genome of a game started once: sprites against slots and marked
 * states, where added genomes stand, stars and zone level against levelCosts and levelDelays, and
 * commit with restore. The tests change this shared state and set back only part of it (the genome
 * count, DCFish.mode, the DCFish.genome object), so the star and save tests reset the own genome
 * before they start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loaded pond, where genomes stand, the stars and the saved world.
 */
public class WorldTest {
    @BeforeClass
    public static void startGame() {
        // Loading is done once the trial's intro shows, and the world stays idle behind it.
        GameRun.start();
    }

    @Test
    public void everySpriteTheWorldAndScreensDrawIsLoaded() throws Exception {
        Sprite[] sprites = DCFish.genome.sprites;
        int[][] slots = DCFish.player.slots;
        // Slots of type 0 are skipped; any other type must have its sprite at the index
        // Zone.spriteIndex gives.
        for (int i = 0; i < 110; i++) {
            if (slots[i][0] != 0) {
                assertNotNull("slot " + i + " of type " + slots[i][0], sprites[Zone.spriteIndex(slots[i][0])]);
            }
        }
        // spriteStates is private in GameScreen; each non-zero entry there must have a loaded
        // sprite too.
        Field field = GameScreen.class.getDeclaredField("spriteStates");
        field.setAccessible(true);
        byte[] states = (byte[]) field.get(GameRun.screen());
        for (int i = 0; i < states.length; i++) {
            if (states[i] != 0) {
                assertNotNull("marked sprite " + i, sprites[i]);
            }
        }
    }

    @Test
    public void addedGenomesStandOnFreeFishSlotsFacingTheirWay() {
        World world = DCFish.player;
        world.setCount(8);
        for (int i = 0; i < world.count; i++) {
            int slot = world.getGenome(i).selection;
            int type = world.slots[slot][0];
            // Types 45 to 47 count as facing left and must be flipped; the only other types
            // allowed are 1 to 3, unflipped.
            boolean left = type >= 45 && type <= 47;
            assertTrue("genome " + i + " on slot " + slot, left || type >= 1 && type <= 3);
            assertEquals(left, world.isFlipped(i));
            for (int j = 0; j < i; j++) {
                assertTrue("genomes " + j + " and " + i, world.getGenome(j).selection != slot);
            }
        }
        // Back to one genome, so later tests do not start with eight.
        world.setCount(1);
    }

    @Test
    public void starsAndZoneRiseWithTheStat() {
        World world = DCFish.player;
        DCFish.genome.reset(true);
        world.stars = 1;
        world.statCap = 0;
        // Offline the player counts as registered, so the spans are the level costs.
        DCFish.genome.addPoints(GameScreen.levelCosts[1] - 1);
        // From 1 star and a cap of 0, one point short of levelCosts[1] keeps 1 star; the point
        // added next gives 2 and moves statCap up to levelCosts[1].
        world.update(0);
        assertEquals(1, world.stars);
        DCFish.genome.addPoints(1);
        world.update(0);
        assertEquals(2, world.stars);
        assertEquals(2, DCFish.genome.zone.level);
        assertEquals(GameScreen.levelCosts[1], world.statCap);
        // One update climbs every span the stat has passed.
        DCFish.genome.addPoints(GameScreen.levelCosts[2] + GameScreen.levelCosts[3]);
        // The points now total levelCosts[1] + levelCosts[2] + levelCosts[3]: passing the second
        // span gives star 3 and passing the third gives star 4, both in this single update.
        world.update(0);
        assertEquals(4, world.stars);
        assertEquals(4, DCFish.genome.zone.level);
        // A new star is saved at once.
        World saved = new World();
        assertTrue(saved.restore());
        assertEquals(4, saved.stars);
        // Mode 1 plays without an own account and goes by the shorter delays.
        DCFish.mode = 1;
        try {
            // From 4 stars, exactly levelDelays[4] more points reach the fifth; finally puts mode
            // 0 back for the other tests.
            DCFish.genome.addPoints(GameScreen.levelDelays[4]);
            world.update(0);
            assertEquals(5, world.stars);
        } finally {
            DCFish.mode = 0;
        }
    }

    @Test
    public void aSavedWorldLoadsBackAsItWas() {
        World world = DCFish.player;
        Genome own = DCFish.genome;
        own.reset(true);
        own.name = "Ann";
        own.setEquipped(2, 6);
        own.addCatch(7);
        own.addCatch(7);
        own.addCatch(9);
        own.lastDay = 15000;
        world.stars = 3;
        world.setCount(3);
        int[] selections = {own.selection, world.getGenome(1).selection, world.getGenome(2).selection};
        world.commit();

        // A fresh genome in DCFish.genome makes every value checked below come from the save,
        // since restore fills DCFish.genome.
        DCFish.genome = new Genome();
        World loaded = new World();
        assertTrue(loaded.restore());
        assertEquals("Ann", DCFish.genome.name);
        assertEquals(6, DCFish.genome.getEquipped(2));
        assertEquals(2, DCFish.genome.getCatchCount(7));
        // Three catches: two of kind 7 and one of kind 9.
        assertEquals(3, DCFish.genome.getCatchTotal());
        assertEquals(15000, DCFish.genome.lastDay);
        assertEquals(3, loaded.stars);
        assertEquals(3, loaded.count);
        for (int i = 0; i < 3; i++) {
            assertEquals("slot of genome " + i, selections[i], loaded.getGenome(i).selection);
        }
        assertFalse("a genome saved without a name has none", loaded.getGenome(1).exists());
        // The old genome goes back, so later tests keep working on it.
        DCFish.genome = own;
    }
}
