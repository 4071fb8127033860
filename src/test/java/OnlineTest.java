import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineTest {
    private static Process server;

    /**
     * Starts the game server's stand-in on the port of dcfish-online.jad and waits until it listens.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder("java", "stubs/GameServer.java", "8642").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("listening")) {
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Types the text on the phone's number keys, one press per character's place on its key.
     */
    static void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toLowerCase(text.charAt(i));
            for (int key = '2'; key <= '9'; key++) {
                int at = ResourceStore.lookupKey(key, 0).indexOf(c);
                if (at >= 0) {
                    for (int n = 0; n <= at; n++) {
                        GameRun.key(key);
                    }
                    break;
                }
            }
            GameRun.frames(20);
        }
    }

    @Test
    public void registers() {
        GameRun.start("dcfish-online.jad");
        GameRun.play();
        GameRun.choose(2);
        GameRun.waitFor(GameRun.screenIs(41));
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitFor(GameRun.screenIs(80));
        GameRun.choose(0);
        GameRun.waitFor(GameRun.screenIs(16));
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.waitFor(GameRun.screenIs(90));
        type("ann");
        GameRun.key(GameRun.FIRE);
        GameRun.waitFor(GameRun.screenIs(42));
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitFor(GameRun.screenIs(43));
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitFor(GameRun.screenIs(1001));
        // The friends' place asks to register first.
        GameRun.key(GameRun.DOWN);
        GameRun.key(GameRun.FIRE);
        GameRun.waitFor(GameRun.screenIs(21));
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitFor(GameRun.screenIs(39));
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitFor(GameRun.screenIs(20));
        assertTrue(DCFish.player.isRegistered());
        assertEquals(4, DCFish.getAccountId().length());
        assertEquals("ann", DCFish.player.name);
    }
}
