import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online jobs against the game server's stand-in, in one game that goes from a new player
 * through friends, rankings and the account to a server that has gone away. Every test from c on
 * starts on the world, where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /**
     * The server's host as the game's cookies are kept by it, and another name of the same
     * server, whose cookies are other players' sessions.
     */
    static final String GAME = "localhost:8642";
    static final String OTHERS = "127.0.0.1:8642";

    private static Process server;
    /**
     * What the server printed, a line each.
     */
    private static final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Starts the stand-in on the port of dcfish-online.jad, and the game on that JAD.
     */
    @BeforeClass
    public static void start() throws Exception {
        startServer();
        GameRun.start("dcfish-online.jad");
    }

    static void startServer() throws Exception {
        printed.clear();
        server = new ProcessBuilder("java", "stubs/GameServer.java", "8642").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    printed.add(line);
                }
            } catch (IOException e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        GameRun.waitFor(() -> !printed.isEmpty());
        assertEquals("listening on 8642", printed.get(0));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /**
     * Goes back to the world on the screens' back commands, or their OK where that leads there, so
     * the next test starts there even when this one failed.
     */
    @After
    public void backToTheWorld() {
        for (int i = 0; i < 8 && GameRun.controller().state != Controller.TRIAL && !GameRun.screenIs(1001).holds(); i++) {
            GameRun.frames(10);
            if (ResourceStore.bar[1] != -1 && ResourceStore.keyType(ResourceStore.bar[1]) == 2) {
                GameRun.key(GameRun.RIGHT_SOFT);
            } else if (ResourceStore.bar[0] == 1) {
                GameRun.key(GameRun.LEFT_SOFT);
            }
        }
    }

    static Hashtable table(Object... pairs) {
        Hashtable table = new Hashtable();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put(pairs[i], pairs[i + 1]);
        }
        return table;
    }

    /**
     * Sends the table to the server at the host as ServerRequest does, with the host's cookies.
     */
    static Hashtable send(String host, Hashtable request) throws IOException {
        HttpExchange.domain = host;
        HttpExchange exchange = new HttpExchange((HttpConnection) Connector.open("http://" + host + "/fish"), null, null);
        exchange.setRequestData(request);
        exchange.run();
        return exchange.getResponseData();
    }

    /**
     * A register request with a character: the second items of each slot, the points and 3 of the
     * first fish.
     */
    static Hashtable player(String name, int gender, int points) {
        Genome genome = new Genome(name, gender, true);
        for (int slot = 0; slot < 5; slot++) {
            genome.equipNth(slot, 1);
        }
        Hashtable character = table("scr", points);
        genome.writeTo(character, true);
        Vector catches = new Vector();
        catches.addElement(table("tag", fish(), "used", 1, "count", 3));
        return table("act", "register", "nm", name, "g", character, "cat", catches);
    }

    static Integer fish() {
        return (Integer) DCFish.scoreTable.keys().nextElement();
    }

    /**
     * Types the text into the selected input on the phone's number keys, in the input's mode; right
     * ends each character, so the next one on the same key starts anew.
     */
    static void type(String text, int mode) {
        for (char c : text.toCharArray()) {
            for (int key = '0'; key <= '9'; key++) {
                int at = ResourceStore.lookupKey(key, mode).indexOf(c);
                if (at >= 0) {
                    for (int n = 0; n <= at; n++) {
                        GameRun.key(key);
                    }
                    break;
                }
            }
            GameRun.key(GameRun.RIGHT);
        }
    }

    /**
     * Moves the world's selection to the place (1 friends, 3 shop, 4 profile) and chooses it.
     */
    static void world(int place) {
        GameRun.at(1001);
        for (int i = 0; i < 3 && GameRun.field("selectedIndex") != place; i++) {
            GameRun.key(place == 1 ? GameRun.DOWN : GameRun.LEFT);
        }
        GameRun.key(GameRun.FIRE);
    }

    @Test
    public void a_exchangeCarriesEveryTypeAndTheSessionCookie() throws Exception {
        Hashtable sent = table("act", "echo", "b", (byte) -128, "i", -1, "l", Long.MIN_VALUE, "s", Short.MAX_VALUE,
                "z", true, "t", "caf\u00e9", "ab", new Byte[] {1, -2}, "ai", new Integer[] {Integer.MAX_VALUE, 0},
                "al", new Long[] {-3L}, "as", new Short[] {4, -5}, "az", new Boolean[] {true, false},
                "at", new String[] {"", "x"}, "h", table("n", 7, "t", "y"));
        Vector tables = new Vector();
        tables.addElement(table("a", 1));
        tables.addElement(table("b", "2"));
        sent.put("v", tables);
        Hashtable back = send(GAME, sent);
        assertEquals(Boolean.TRUE, back.remove("ok"));
        assertEquals(sent.size(), back.size());
        for (Enumeration keys = sent.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            Object value = sent.get(key);
            assertEquals(key.toString(), value.getClass(), back.get(key).getClass());
            if (value instanceof Object[]) {
                assertArrayEquals(key.toString(), (Object[]) value, (Object[]) back.get(key));
            } else {
                assertEquals(key.toString(), value, back.get(key));
            }
        }

        // A request that needs a player is refused until the register's cookie comes back with it.
        assertEquals(Boolean.TRUE, send(GAME, table("act", "list")).get("lk"));
        Hashtable registered = send(GAME, player("eve", 0, 40));
        assertEquals(4, ((String) registered.get("id")).length());
        Hashtable listed = send(GAME, table("act", "list"));
        assertEquals(Boolean.TRUE, listed.get("ok"));
        assertEquals(0, ((String[]) listed.get("ln")).length);
    }

    @Test
    public void a_exchangeWhoseReplyFailsGivesNoTableAndClosesTheConnection() throws Exception {
        final List<String> calls = new ArrayList<String>();
        HttpConnection connection = (HttpConnection) Proxy.newProxyInstance(HttpConnection.class.getClassLoader(),
                new Class[] {HttpConnection.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("openDataInputStream")) {
                        throw new IOException("connection reset");
                    }
                    return method.getName().equals("openDataOutputStream") ? new DataOutputStream(new ByteArrayOutputStream()) : null;
                });
        HttpExchange.domain = GAME;
        HttpExchange exchange = new HttpExchange(connection, null, null);
        exchange.setRequestData(table("act", "sync"));
        exchange.run();
        assertNull(exchange.getResponseData());
        assertTrue(calls.contains("close"));
    }

    /**
     * From the trial's intro of a game with no character, through the tour, to the choice of a new
     * fish or an account (screen 80).
     */
    static void toAccountChoice() {
        GameRun.play();
        GameRun.choose(2);
        GameRun.at(1003);
        GameRun.key(GameRun.FIRE);
        GameRun.at(41);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(80);
    }

    @Test
    public void b_registers() {
        toAccountChoice();
        GameRun.choose(0);
        GameRun.at(16);
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(90);
        type("ann", 0);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(1004);
        GameRun.key(GameRun.FIRE);
        GameRun.at(42);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(43);
        GameRun.key(GameRun.LEFT_SOFT);
        // The friends' place asks to register first.
        world(1);
        GameRun.at(21);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(39);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(20);
        assertTrue(DCFish.player.isRegistered());
        assertEquals(4, DCFish.getAccountId().length());
        assertEquals("ann", DCFish.player.name);
    }

    @Test
    public void c_syncBringsAFriendsCharacterIntoTheWorld() throws Exception {
        send(OTHERS, player("bob", 1, 120));
        send(OTHERS, table("act", "friend", "who", "ann"));
        // Send now, on the inventory.
        world(3);
        GameRun.at(70);
        GameRun.choose(3);
        GameRun.at(71);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitFor(() -> DCFish.player.count == 2);
        GameRun.at(71);
        Genome friend = DCFish.player.getGenome(1);
        assertEquals("bob", friend.name);
        assertEquals(1, friend.gender);
        assertEquals(3, friend.getCatchCount(fish()));
        int type = DCFish.player.slots[friend.selection][0];
        assertTrue("slot type " + type, type >= 1 && type <= 3 || type >= 45 && type <= 47);
    }

    @Test
    public void d_addsAFriendByName() throws Exception {
        send(OTHERS, player("cat", 0, 40));
        world(3);
        GameRun.at(70);
        GameRun.choose(4);
        GameRun.at(69);
        GameRun.choose(0);
        GameRun.at(89);
        type("cat", 0);
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.FIRE);
        GameRun.waitFor(() -> DCFish.player.count == 3);
        GameRun.at(1002);
        assertEquals("cat", DCFish.player.getGenome(2).name);
        Vector friends = (Vector) send(GAME, table("act", "sync")).get("fr");
        assertEquals(2, friends.size());
        assertEquals("cat", ((Hashtable) friends.elementAt(1)).get("nm"));
    }

    @Test
    public void e_showsTheRankingsAndATable() throws Exception {
        world(4);
        GameRun.at(85);
        GameRun.choose(2);
        GameRun.at(91);
        assertEquals("Points", GameRun.screen().menus[91].getText(0));
        assertEquals("Catches", GameRun.screen().menus[91].getText(1));
        GameRun.choose(1);
        GameRun.at(92);
        // The rows as the server ranks its players, the game's among them.
        Hashtable catches = (Hashtable) ((Hashtable) send(GAME, table("act", "rank")).get("tables")).get("catches");
        Vector rows = (Vector) catches.get("td");
        boolean ann = false;
        for (int i = 1; i < rows.size(); i++) {
            String[] row = (String[]) ((Hashtable) rows.elementAt(i)).get("r");
            assertEquals(row[0] + ". " + row[1] + ": " + row[2], GameRun.screen().menus[92].getText(i - 1));
            ann |= row[1].equals("ann");
        }
        assertTrue(ann);
    }

    @Test
    public void f_confirmsTheAccountByMailAndPin() {
        world(3);
        GameRun.at(70);
        GameRun.choose(2);
        GameRun.at(82);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(93);
        // The address field starts with the JAD's "@".
        GameRun.key(GameRun.LEFT);
        type("a@b.c", 2);
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.FIRE);
        GameRun.at(94);
        assertEquals(2, DCFish.accountState());
        // The PIN the server would mail, from what it printed.
        final Pattern mail = Pattern.compile("mail ann PIN (\\d{4}) for a@b\\.c");
        final String[] pin = new String[1];
        GameRun.waitFor(() -> {
            synchronized (printed) {
                for (String line : printed) {
                    Matcher matcher = mail.matcher(line);
                    pin[0] = matcher.matches() ? matcher.group(1) : pin[0];
                }
            }
            return pin[0] != null;
        });
        GameRun.key(GameRun.LEFT_SOFT);
        world(3);
        GameRun.at(70);
        GameRun.choose(2);
        GameRun.at(82);
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(97);
        GameRun.choose(1);
        GameRun.at(96);
        type(pin[0], 3);
        GameRun.key(GameRun.FIRE);
        GameRun.key(GameRun.FIRE);
        GameRun.at(95);
        assertEquals(3, DCFish.accountState());
    }

    @Test
    public void g_aRequestToAStoppedServerGoesBackWhereItWasAsked() throws Exception {
        world(3);
        GameRun.at(70);
        GameRun.choose(3);
        GameRun.at(71);
        stopServer();
        final int errors = ErrorLog.networkErrors;
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitFor(() -> ErrorLog.networkErrors > errors);
        GameRun.at(71);
        assertEquals(Controller.PLAYING, GameRun.controller().state);
        assertEquals(3, DCFish.player.count);
        // A server that has forgotten the player refuses; back from its question returns there too.
        startServer();
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.at(101);
        GameRun.key(GameRun.RIGHT_SOFT);
        GameRun.at(71);
    }
}
