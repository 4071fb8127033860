// A plain stand-in for the game server, which is not rebuilt: it stores players, characters,
// catches, friends and scores in memory from the requests it gets and answers from them. Nothing
// survives a restart. A small Java SE program of its own, not part of the phone build:
//
//     java stubs/GameServer.java [port]        (default port 8642, listens on 127.0.0.1 only)
//
// Every request is one HTTP POST (any path) whose body is one table in the phone's binary format
// (HttpExchange.serialize/deserialize); the reply is one table in the same format. The player is
// known by the "sid" cookie set by register and login. It prints "listening on <port>" at start
// and one line per request (action and player). The PIN of the e-mail confirmation is not mailed
// but printed on that line.
//
// The format cannot carry String[][], so a ranking table's "td" rows go as a Vector of tables,
// each {"r": String[] row}; the client turns them into String[][].

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

public final class GameServer {
    static final class Player {
        String name, id, token, mail, pin;
        int acc;
        Map<String, Object> g = new LinkedHashMap<>();
        List<Object> cat = new ArrayList<>();
        final Set<Player> friends = new LinkedHashSet<>();
        final List<String> notices = new ArrayList<>();

        int score() {
            Object s = g.get("scr");
            return s instanceof Integer ? (Integer) s : 0;
        }

        int catches() {
            int n = 0;
            for (Object o : cat) {
                Object c = o instanceof Map ? ((Map<?, ?>) o).get("count") : null;
                n += c instanceof Integer ? (Integer) c : 0;
            }
            return n;
        }
    }

    private final List<Player> players = new ArrayList<>();
    private final Map<String, Player> byToken = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", game::serve);
        server.start();
        System.out.println("listening on " + port);
        System.out.flush();
    }

    private void serve(HttpExchange x) throws IOException {
        byte[] reply;
        String sid = null;
        List<String> cookieHeaders = x.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String part : header.split(";")) {
                    if (part.trim().startsWith("sid=")) sid = part.trim().substring(4);
                }
            }
        }
        StringBuilder log = new StringBuilder();
        String[] setSid = new String[1];
        try {
            Map<String, Object> q;
            try {
                q = read(new DataInputStream(new ByteArrayInputStream(x.getRequestBody().readAllBytes())));
            } catch (IOException e) {
                q = new LinkedHashMap<>();
                log.append("(unreadable body: ").append(e.getMessage()).append(") ");
            }
            reply = write(act(q, sid, setSid, log));
        } catch (RuntimeException | IOException e) {
            System.out.println("error " + e);
            System.out.flush();
            x.sendResponseHeaders(500, -1);
            x.close();
            return;
        }
        System.out.println(log.toString().trim());
        System.out.flush();
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (setSid[0] != null) x.getResponseHeaders().add("Set-Cookie", "sid=" + setSid[0] + "; Path=/");
        x.sendResponseHeaders(200, reply.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Handles one request table; setSid[0] receives a token to send as the sid cookie. */
    private synchronized Map<String, Object> act(Map<String, Object> q, String sid, String[] setSid, StringBuilder log) {
        String act = str(q, "act");
        Player me = sid == null ? null : byToken.get(sid);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ok", Boolean.TRUE);
        log.append(act.isEmpty() ? "(no act)" : act);
        if (!act.equals("echo") && !act.equals("register") && !act.equals("login") && me == null) {
            log.append(" - (no valid sid)");
            return map("ok", Boolean.FALSE, "lk", Boolean.TRUE);
        }
        if (me != null) log.append(' ').append(me.name);
        else if (act.equals("echo")) log.append(" -");
        switch (act) {
            case "echo":
                r.putAll(q);
                r.put("ok", Boolean.TRUE);
                break;
            case "register": {
                String name = str(q, "nm").trim();
                log.append(' ').append(name);
                if (name.length() < 3) return fail(r, "The name must have at least 3 characters.", log);
                if (byName(name) != null) return fail(r, "The name " + name + " is taken.", log);
                Player p = new Player();
                p.name = name;
                do p.id = String.valueOf(1000 + random.nextInt(9000)); while (byId(p.id) != null);
                store(p, q);
                players.add(p);
                signIn(p, setSid);
                r.putAll(map("id", p.id, "tok", p.token, "acc", p.acc, "md", 0, "lk", Boolean.FALSE));
                log.append(" id ").append(p.id).append(Boolean.TRUE.equals(q.get("inv")) ? " (invited)" : "");
                break;
            }
            case "login": {
                Player p = byName(str(q, "nm").trim());
                log.append(' ').append(str(q, "nm"));
                if (p == null || !p.id.equals(str(q, "code").trim())) return fail(r, "Name and code do not match.", log);
                signIn(p, setSid);
                r.putAll(map("id", p.id, "tok", p.token, "acc", p.acc, "md", 0, "lk", Boolean.FALSE, "me", p.g, "mecat", p.cat));
                break;
            }
            case "sync": {
                String name = str(q, "nm").trim();
                if (name.length() >= 3 && !name.equals(me.name) && (byName(name) == null || byName(name) == me)) {
                    log.append(" renamed ").append(name);
                    me.name = name;
                }
                store(me, q);
                friends(me, r);
                r.putAll(map("me", me.g, "mecat", me.cat, "acc", me.acc, "id", me.id, "lk", Boolean.FALSE, "mc", me.friends.size()));
                if (!me.notices.isEmpty()) {
                    r.put("msg", String.join(", ", me.notices) + " added you as a friend");
                    me.notices.clear();
                }
                log.append(" score ").append(me.score()).append(" catches ").append(me.catches());
                break;
            }
            case "text":
            case "friend": {
                String who = str(q, act.equals("text") ? "txt" : "who").trim();
                log.append(" -> ").append(who);
                store(me, q);
                Player o = act.equals("text") ? byId(who) : byName(who) != null ? byName(who) : byId(who);
                if (o == null) fail(r, "There is no player " + who + ".", log);
                else if (o == me) fail(r, "That is you.", log);
                else if (!me.friends.add(o)) r.put("msg", o.name + " is already your friend.");
                else {
                    o.friends.add(me);
                    o.notices.add(me.name);
                    r.put("msg", o.name + " is now your friend.");
                }
                friends(me, r);
                break;
            }
            case "list": {
                List<String> names = new ArrayList<>(), ids = new ArrayList<>();
                for (Player p : players) {
                    if (p != me) {
                        names.add(p.name);
                        ids.add(p.id);
                    }
                }
                r.put("ln", names.toArray(new String[0]));
                r.put("li", ids.toArray(new String[0]));
                log.append(' ').append(names.size()).append(" others");
                break;
            }
            case "mail":
            case "resend": {
                if (act.equals("mail")) {
                    String mail = str(q, "mail").trim();
                    if (mail.indexOf('@') < 1) return fail(r, "That is not an e-mail address.", log);
                    me.mail = mail;
                } else if (me.mail == null) {
                    return fail(r, "There is no e-mail address to send to.", log);
                }
                me.pin = String.valueOf(1000 + random.nextInt(9000));
                me.acc = 2;
                r.put("acc", me.acc);
                log.append(" PIN ").append(me.pin).append(" for ").append(me.mail);
                break;
            }
            case "pin": {
                if (me.pin == null || !me.pin.equals(str(q, "code").trim())) return fail(r, "Wrong PIN.", log);
                me.acc = 3;
                r.put("acc", me.acc);
                break;
            }
            case "rank": {
                Map<String, Object> points = table("Points", "points", Player::score);
                Map<String, Object> catches = table("Catches", "catches", Player::catches);
                r.put("tables", map("points", points, "catches", catches));
                r.put("order", map("0", "points", "1", "catches"));
                log.append(' ').append(players.size()).append(" players");
                break;
            }
            default:
                return fail(r, "Unknown action " + act + ".", log);
        }
        return r;
    }

    private Map<String, Object> fail(Map<String, Object> r, String msg, StringBuilder log) {
        r.put("ok", Boolean.FALSE);
        r.put("msg", msg);
        log.append(" failed: ").append(msg);
        return r;
    }

    private void signIn(Player p, String[] setSid) {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte v : b) t.append(String.format("%02x", v & 0xff));
        p.token = t.toString();
        byToken.put(p.token, p);
        setSid[0] = p.token;
    }

    @SuppressWarnings("unchecked")
    private static void store(Player p, Map<String, Object> q) {
        if (q.get("g") instanceof Map) p.g = (Map<String, Object>) q.get("g");
        if (q.get("cat") instanceof List) p.cat = (List<Object>) q.get("cat");
    }

    private static void friends(Player p, Map<String, Object> r) {
        List<Object> fr = new ArrayList<>();
        for (Player f : p.friends) fr.add(map("nm", f.name, "g", f.g, "cat", f.cat));
        r.put("fr", fr);
    }

    private Map<String, Object> table(String title, String column, ToIntFunction<Player> value) {
        List<Player> sorted = new ArrayList<>(players);
        sorted.sort(Comparator.comparingInt(value).reversed().thenComparing(p -> p.name.toLowerCase()));
        List<Object> rows = new ArrayList<>();
        rows.add(map("r", new String[] {"rank", "name", column}));
        int rank = 0;
        for (Player p : sorted) rows.add(map("r", new String[] {String.valueOf(++rank), p.name, String.valueOf(value.applyAsInt(p))}));
        return map("tl", title, "td", rows);
    }

    private Player byName(String name) {
        for (Player p : players) if (p.name.equalsIgnoreCase(name)) return p;
        return null;
    }

    private Player byId(String id) {
        for (Player p : players) if (p.id.equals(id)) return p;
        return null;
    }

    private static String str(Map<String, Object> q, String key) {
        Object v = q.get(key);
        return v instanceof String ? (String) v : "";
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---- The binary table format: format byte 1, int entry count, then per entry writeUTF key,
    // type byte and value. Types 1-6 Byte Integer Long Short Boolean String, 7-12 arrays of them
    // (int length, elements), 14 nested table (int byte length, encoding), 15 list of tables (int
    // count, then per element int byte length and encoding).

    static final Class<?>[] TYPES = {null, Byte.class, Integer.class, Long.class, Short.class, Boolean.class, String.class,
            Byte[].class, Integer[].class, Long[].class, Short[].class, Boolean[].class, String[].class};

    static Map<String, Object> read(DataInputStream in) throws IOException {
        in.readByte();
        int n = in.readInt();
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String key = in.readUTF();
            int type = in.readByte();
            Object v;
            if (type >= 1 && type <= 6) {
                v = readOne(in, type);
            } else if (type >= 7 && type <= 12) {
                Object[] a = (Object[]) Array.newInstance(TYPES[type].getComponentType(), count(in));
                for (int j = 0; j < a.length; j++) a[j] = readOne(in, type - 6);
                v = a;
            } else if (type == 14) {
                v = read(nested(in));
            } else if (type == 15) {
                List<Object> list = new ArrayList<>();
                for (int j = in.readInt(); j > 0; j--) list.add(read(nested(in))); // negative: empty, as the phone reads it
                v = list;
            } else {
                throw new IOException("unknown type " + type + " at key " + key);
            }
            m.put(key, v);
        }
        return m;
    }

    private static Object readOne(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readInt();
            case 3: return in.readLong();
            case 4: return in.readShort();
            case 5: return in.readBoolean();
            default: return in.readUTF();
        }
    }

    /** A length or count; never more than the bytes left, so a bad one cannot allocate much. */
    private static int count(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available()) throw new IOException("bad length " + n);
        return n;
    }

    private static DataInputStream nested(DataInputStream in) throws IOException {
        byte[] b = new byte[count(in)];
        in.readFully(b);
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    static byte[] write(Map<?, ?> m) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeInt(m.size());
        for (Map.Entry<?, ?> e : m.entrySet()) {
            Object v = e.getValue();
            int type = typeCode(v);
            out.writeUTF((String) e.getKey());
            out.writeByte(type);
            if (type <= 6) {
                writeOne(out, type, v);
            } else if (type <= 12) {
                Object[] a = (Object[]) v;
                out.writeInt(a.length);
                for (Object o : a) writeOne(out, type - 6, o);
            } else if (type == 14) {
                writeNested(out, (Map<?, ?>) v);
            } else {
                List<?> list = (List<?>) v;
                out.writeInt(list.size());
                for (Object o : list) writeNested(out, (Map<?, ?>) o);
            }
        }
        out.close();
        return bytes.toByteArray();
    }

    private static void writeNested(DataOutputStream out, Map<?, ?> m) throws IOException {
        byte[] b = write(m);
        out.writeInt(b.length);
        out.write(b);
    }

    private static void writeOne(DataOutputStream out, int type, Object v) throws IOException {
        switch (type) {
            case 1: out.writeByte((Byte) v); break;
            case 2: out.writeInt((Integer) v); break;
            case 3: out.writeLong((Long) v); break;
            case 4: out.writeShort((Short) v); break;
            case 5: out.writeBoolean((Boolean) v); break;
            default: out.writeUTF((String) v);
        }
    }

    static int typeCode(Object v) {
        for (int t = 1; t < TYPES.length; t++) if (v != null && TYPES[t] == v.getClass()) return t;
        if (v instanceof Map) return 14;
        if (v instanceof List) return 15;
        throw new IllegalArgumentException("no wire type for " + (v == null ? "null" : v.getClass().getName()));
    }
}
