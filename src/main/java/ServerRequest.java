/*
 * Each request is sent to the server and its reply later put into the game. The constructor maps
 * the outcome code to an action name and starts a thread. On that thread, run builds a Hashtable
 * request from the outcome, its args and the player's genome, sends it through HttpExchange, keeps
 * the reply and sets done. The caller then calls apply, which copies reply fields into DCFish,
 * World, Genome and GameScreen state and picks the next screen. The static ranking tables are
 * shared across requests: outcome 12 stores order, and outcome 13 later looks its key up there.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request to the game server for an outcome of GameScreen.update, sent through HttpExchange on
 * its own thread; apply then puts the reply into the game.
 */
public final class ServerRequest implements Runnable {
    /**
     * The outcome picks both the action that is sent and the branch apply takes.
     */
    private final int outcome;
    private final String[] args;
    private final String action;
    /**
     * Set in run only when the own genome exists and the outcome is neither 7 nor 14; apply uses
     * it as the player name for outcomes 6, 18 and 22.
     */
    private String name;
    /**
     * Stays null when run fails, which makes apply return the earlier screen.
     */
    private Hashtable reply;
    /**
     * Set at the end of run whether or not the exchange succeeded; volatile so a thread polling it
     * sees the write.
     */
    public volatile boolean done;

    /**
     * The tables of the last rankings, which outcome 13 opens one of.
     */
    private static Hashtable tables;
    /**
     * Maps the ranking chosen in args[0] of outcome 13 to the key of its table in tables.
     */
    private static Hashtable order;

    public ServerRequest(int outcome, String[] args) {
        this.outcome = outcome;
        this.args = args;
        // Outcomes 6, 18 and 22 all register; 18 differs only by the "inv" flag added in run. Any
        // unlisted outcome syncs.
        switch (outcome) {
            case 6:
            case 18:
            case 22:
                action = "register";
                break;
            case 7:
                action = "login";
                break;
            case 8:
                action = "text";
                break;
            case 9:
                action = "friend";
                break;
            case 10:
                action = "list";
                break;
            case 11:
                action = "mail";
                break;
            case 12:
            case 13:
                action = "rank";
                break;
            case 14:
                action = "pin";
                break;
            case 16:
                action = "resend";
                break;
            default:
                action = "sync";
                break;
        }
        // The thread starts last, so action is already set when run reads it.
        new Thread(this).start();
    }

    public void run() {
        try {
            String url = ResourceStore.getSetting(13);
            // The cookies are kept by the server's host.
            HttpExchange.domain = url.substring(url.indexOf("//") + 2, url.indexOf('/', url.indexOf("//") + 2));
            HttpExchange exchange = new HttpExchange((HttpConnection) Connector.open(url), null, null);
            Hashtable request = new Hashtable();
            request.put("act", action);
            request.put("av", new Integer(HttpExchange.appVersion));
            request.put("pv", new Integer(HttpExchange.protocolVersion));
            Genome own = DCFish.genome;
            // Login and pin send the typed name and code from args instead of the genome.
            if (outcome == 7 || outcome == 14) {
                request.put("nm", args[0]);
                request.put("code", args[1]);
            } else if (own.exists()) {
                // When registering, the last name the player typed takes priority over the
                // genome's name.
                name = outcome == 6 && GameScreen.lastPlayerName != null ? GameScreen.lastPlayerName : own.name;
                request.put("nm", name);
                Hashtable character = new Hashtable();
                own.writeTo(character, true);
                character.put("scr", new Integer(own.getTotalScore()));
                request.put("g", character);
                Vector catches = new Vector();
                own.writeCatches(catches);
                request.put("cat", catches);
            }
            if (outcome == 18) {
                request.put("inv", Boolean.TRUE);
            } else if (outcome == 8) {
                request.put("txt", args[0]);
            } else if (outcome == 9) {
                request.put("who", args[0]);
            } else if (outcome == 11) {
                request.put("mail", args[0]);
            }
            exchange.setRequestData(request);
            exchange.run();
            reply = exchange.getResponseData();
        } catch (Exception e) {
            // Any failure, including a missing setting or bad URL, leaves reply null.
            ErrorLog.networkError();
        }
        done = true;
    }

    /**
     * Puts the reply into the game and names the screen to go on with: -1 to stay where GameScreen
     * went, back where the game was when the request failed, and screen 100 when the server
     * refused it.
     */
    public int apply(GameScreen screen, int before) {
        // A reply without "ok" is treated like no reply at all.
        if (reply == null || reply.get("ok") == null) {
            return before;
        }
        // The lock state and the message are taken even from a refusal, so screen 100 or 101 can
        // show them.
        if (reply.get("lk") != null) {
            DCFish.locked = ((Boolean) reply.get("lk")).booleanValue();
        }
        if (reply.get("msg") != null) {
            DCFish.pendingText = (String) reply.get("msg");
            DCFish.pendingMessage = true;
        }
        if (!((Boolean) reply.get("ok")).booleanValue()) {
            // Back on screen 101 returns to the screen the request was asked from.
            screen.returnScreen = before;
            return DCFish.locked ? 101 : 100;
        }
        World player = DCFish.player;
        Genome own = DCFish.genome;
        // "id" with "acc" replaces both parts of the account; "acc" alone keeps the current id.
        if (reply.get("id") != null) {
            DCFish.setAccount((String) reply.get("id"), ((Integer) reply.get("acc")).intValue());
        } else if (reply.get("acc") != null) {
            DCFish.setAccount(DCFish.getAccountId(), ((Integer) reply.get("acc")).intValue());
        }
        if (reply.get("md") != null) {
            DCFish.mode = ((Integer) reply.get("md")).intValue();
        }
        if (reply.get("mc") != null) {
            player.messageCount = ((Integer) reply.get("mc")).intValue();
        }
        if (reply.get("tok") != null) {
            Session.token = (String) reply.get("tok");
        }
        if (reply.get("msg2") != null) {
            DCFish.pendingSecondary = (String) reply.get("msg2");
        }
        if (reply.get("url") != null) {
            DCFish.pendingUrl = (String) reply.get("url");
        }
        if (reply.get("rnd") != null) {
            DCFish.hasRandomMessage = ((Boolean) reply.get("rnd")).booleanValue();
        }
        if (reply.get("inv") != null) {
            DCFish.invitedName = (String) reply.get("inv");
        }
        if (reply.get("offer") != null) {
            GameScreen.offerPurchase = ((Boolean) reply.get("offer")).booleanValue();
        }
        // On login, the server's genome replaces the own one outright and takes the typed name.
        // Otherwise it is merged in along with its score.
        if (reply.get("me") != null) {
            Genome copy = new Genome();
            copy.readFrom((Hashtable) reply.get("me"), (Vector) reply.get("mecat"), outcome == 7);
            if (outcome == 7) {
                own.readFrom((Hashtable) reply.get("me"), (Vector) reply.get("mecat"), true);
                own.name = args[0];
            } else {
                own.merge(copy);
                own.mergeScore(copy);
                // The server's score now holds what was earned here.
                own.earned = 0;
            }
        }
        // Slot 0 stays the player's own; friend i fills slot i + 1, so 3 friends give a count of 4
        // and fill slots 1 to 3.
        Vector friends = (Vector) reply.get("fr");
        if (friends != null) {
            player.setCount(1 + friends.size());
            for (int i = 0; i < friends.size(); i++) {
                Hashtable friend = (Hashtable) friends.elementAt(i);
                Genome genome = player.getGenome(i + 1);
                genome.readFrom((Hashtable) friend.get("g"), (Vector) friend.get("cat"), true);
                genome.name = (String) friend.get("nm");
            }
            player.setSending(false);
        }
        // Outcome 18, sync and any other outcome without a case keep -1, so the screen GameScreen
        // chose stays.
        int next = -1;
        switch (outcome) {
            case 6:
            case 7:
            case 22:
                player.setRegistered(true);
                // True after registering with outcome 6 or 22, false after a login.
                player.justRegistered = outcome != 7;
                player.name = player.displayName = outcome == 7 ? args[0] : name;
                DCFish.locked = false;
                // A login goes on to screen 1004, a registration to 1001.
                next = outcome == 7 ? 1004 : 1001;
                break;
            case 18:
                player.setRegistered(true);
                player.name = player.displayName = name;
                break;
            case 8:
            case 9:
                next = 1002;
                break;
            case 10:
                screen.friendNames = (String[]) reply.get("ln");
                screen.friendIds = (String[]) reply.get("li");
                next = 69;
                break;
            case 11:
            case 16:
                next = 94;
                break;
            case 12:
                tables = (Hashtable) reply.get("tables");
                order = (Hashtable) reply.get("order");
                screen.buildRankingList(tables, order);
                // Rankings return at once, so player.commit below is skipped for outcomes 12 and
                // 13.
                return 91;
            case 13:
                tables = (Hashtable) reply.get("tables");
                // The key comes from the order stored by an earlier outcome 12.
                String key = (String) order.get(args[0]);
                Hashtable table = (Hashtable) tables.get(key);
                // The format has no String[][]: the rows come as tables of one row "r" each.
                Vector rows = (Vector) table.get("td");
                String[][] data = new String[rows.size()][];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (String[]) ((Hashtable) rows.elementAt(i)).get("r");
                }
                // Swaps the Vector for the String[][] inside the same table, so buildRankingTable
                // reads rows as arrays.
                table.put("td", data);
                screen.buildRankingTable(tables, key);
                return 92;
            case 14:
                next = 95;
                break;
            default:
                break;
        }
        // Reached only for accepted replies of outcomes other than 12 and 13.
        player.commit();
        return next;
    }
}
