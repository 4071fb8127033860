/*
 * Creates a stored character directly on GameServer through OnlineTest.send, then signs in with it
 * from the phone's account choice. It then checks that name, gender, items, score, catches and
 * account id arrive in the own genome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signing in on a phone without a character, which only such a game offers.
 */
public class SignInTest {
    @BeforeClass
    public static void start() throws Exception {
        OnlineTest.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        OnlineTest.stopServer();
    }

    @Test
    public void signingInBringsBackTheStoredCharacter() throws Exception {
        // The 1 and 250 are expected back below as the gender and the total score.
        Hashtable request = OnlineTest.player("dan", 1, 250);
        // The stored fish wears no hat, the head's first item.
        ((Hashtable) request.get("g")).put("ht", 0);
        String id = (String) OnlineTest.send(OnlineTest.GAME, request).get("id");
        OnlineTest.toAccountChoice();
        GameRun.choose(1);
        GameRun.at(83);
        OnlineTest.type("dan", 0);
        GameRun.key(GameRun.FIRE);
        // GameServer's login takes the player's id as the code, and in mode 3 a key types only its
        // digit, which fits the four-digit id the server hands out.
        OnlineTest.type(id, 3);
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.FIRE);
        GameRun.waitFor(() -> DCFish.player.isRegistered() && GameRun.controller().state == Controller.PLAYING);
        Genome own = DCFish.genome;
        Hashtable stored = (Hashtable) request.get("g");
        assertEquals("dan", own.name);
        assertEquals(1, own.gender);
        // The keys of the stored table in the order of the genome's slots 0 to 4; ht, the hat, is
        // slot 0, as in the wardrobe test.
        String[] slots = {"ht", "hr", "st", "ps", "ss"};
        for (int slot = 0; slot < 5; slot++) {
            assertEquals(slots[slot], stored.get(slots[slot]), own.getEquipped(slot));
        }
        Field valid = Genome.class.getDeclaredField("valid");
        valid.setAccessible(true);
        assertTrue("painted", valid.getBoolean(own));
        assertEquals(250, own.getTotalScore());
        assertEquals(3, own.getCatchCount(OnlineTest.fish()));
        assertEquals(id, DCFish.getAccountId());
        assertTrue(DCFish.player.isRegistered());
    }
}
