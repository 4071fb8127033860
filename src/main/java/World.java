import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The pond world: its map, the genomes standing in it, and the player's account and progress.
 * Genome 0 is always DCFish.genome, the player's own character.
 */
public final class World {

    /** The record commit writes and restore reads. */
    private static final String RECORD = "world";

    public int cols;
    public int rows;
    public TileMap tileMap;
    /** 110 slots {type, x, y}; type 0 is empty, x, y in map pixels are where its sprite stands. */
    public int[][] slots = new int[110][3];
    /** Two plant spots per slot: 0 none, 1 sprite 243, 2 sprite 244, other 245. */
    public byte[] spriteMap = new byte[220];
    /** Camera places {x, y} of the world menu items and other spots. */
    private int[][] places = new int[12][2];
    /** The slot of the own genome: the first fish slot of the map. */
    private int home = -1;

    public int count = 1;
    private Vector others = new Vector();
    private Zone[] zones = new Zone[5];

    public String name = "";
    public String displayName = "";
    public boolean justRegistered;
    public boolean promptDone;
    public boolean resumePending;
    // A level span of 0 (levelCosts[0]) gives the first star at once.
    public int stars = 1;
    public int statCap;
    public int messageCount;
    private boolean registered;
    private boolean unsent;
    private boolean synced;
    /** digest() of the own genome at the last sync, when synced. */
    private int syncedDigest;

    public World() {
        for (int i = 0; i < 5; i++) {
            zones[i] = new Zone(i + 1);
        }
        arrange();
    }

    /**
     * Reads the map (resource 262145, whitespace-separated integers: cols rows, the tile numbers,
     * 110 slots "type x y", 220 plant values, 12 places "x y") and builds the tile map.
     */
    public void load(Sprite[] sprites, Image bgImage) {
        byte[] map = new byte[0];
        InputStream in = ResourceStore.openStream(262145);
        if (in != null) {
            try {
                cols = readInt(in);
                rows = readInt(in);
                map = new byte[cols * rows];
                for (int i = 0; i < map.length; i++) {
                    map[i] = (byte) readInt(in);
                }
                home = -1;
                for (int i = 0; i < 110; i++) {
                    for (int j = 0; j < 3; j++) {
                        slots[i][j] = readInt(in);
                    }
                    if (home < 0 && isFishSlot(i)) {
                        home = i;
                    }
                }
                for (int i = 0; i < 220; i++) {
                    spriteMap[i] = (byte) readInt(in);
                }
                for (int i = 0; i < 12; i++) {
                    places[i][0] = readInt(in);
                    places[i][1] = readInt(in);
                }
                in.close();
            } catch (IOException e) {
            }
        }
        tileMap = new TileMap(bgImage, map, cols);
        arrange();
    }

    static int readInt(InputStream in) throws IOException {
        int c = in.read();
        while (c != '-' && (c < '0' || c > '9')) {
            if (c < 0) {
                throw new IOException();
            }
            c = in.read();
        }
        boolean negative = c == '-';
        if (negative) {
            c = in.read();
        }
        int value = 0;
        for (; c >= '0' && c <= '9'; c = in.read()) {
            value = value * 10 + c - '0';
        }
        return negative ? -value : value;
    }

    private boolean isFishSlot(int slot) {
        if (slot < 0 || slot >= 110) {
            return false;
        }
        int type = slots[slot][0];
        return type >= 1 && type <= 3 || type >= 45 && type <= 47;
    }

    /**
     * Gives every genome the current zone, puts the own genome on the home slot and each other
     * genome on a fish slot no earlier genome uses.
     */
    private void arrange() {
        for (int i = 0; i < count; i++) {
            Genome g = getGenome(i);
            if (g == null) {
                continue;
            }
            g.zone = zones[Math.max(1, stars) - 1];
            if (home < 0) {
                continue;
            }
            if (i == 0) {
                g.selection = home;
            } else if (!isFishSlot(g.selection) || slotUsed(g.selection, i)) {
                g.selection = home;
                for (int s = 0; s < 110; s++) {
                    if (isFishSlot(s) && !slotUsed(s, i)) {
                        g.selection = s;
                        break;
                    }
                }
            }
        }
    }

    /** Whether a genome before genome n stands on the slot. */
    private boolean slotUsed(int slot, int n) {
        for (int i = 0; i < n; i++) {
            if (getGenome(i).selection == slot) {
                return true;
            }
        }
        return false;
    }

    public Genome getGenome(int i) {
        return i == 0 ? DCFish.genome : (Genome) others.elementAt(i - 1);
    }

    /**
     * Adds new genomes, each on a free fish slot, or drops the last ones. The own genome stays.
     */
    public void setCount(int n) {
        for (; count < n; count++) {
            Genome g = new Genome();
            g.selection = -1;
            others.addElement(g);
        }
        for (; count > n && count > 1; count--) {
            others.removeElementAt(count - 2);
        }
        arrange();
    }

    public int slotX(int i) {
        return slots[slotOf(i)][1];
    }

    public int slotY(int i) {
        return slots[slotOf(i)][2];
    }

    /** Whether genome i faces left. */
    public boolean isFlipped(int i) {
        return slots[slotOf(i)][0] >= 45;
    }

    private int slotOf(int i) {
        int slot = getGenome(i).selection;
        return slot >= 0 && slot < 110 ? slot : Math.max(home, 0);
    }

    /**
     * The camera place: 0 play, 1 friends, 2 wardrobe, 3 shop, 4 profile, 8 event, 10 SMS, 11 the
     * friends' fish.
     */
    public int menuX(int place) {
        return places[place >= 0 && place < 12 ? place : 0][0];
    }

    public int menuY(int place) {
        return places[place >= 0 && place < 12 ? place : 0][1];
    }

    /**
     * Advances the genomes' time and raises the stars once the stat has gone a level's span past
     * statCap; a new star is saved at once.
     */
    public void update(int ms) {
        for (int i = 0; i < count; i++) {
            getGenome(i).addTime(ms);
        }
        int before = stars;
        while (stars < 5) {
            int span = DCFish.mode != 1 && isRegistered() ? GameScreen.levelCosts[stars] : GameScreen.levelDelays[stars];
            if (getStat() - statCap < span) {
                break;
            }
            statCap += span;
            stars++;
        }
        Genome own = DCFish.genome;
        if (stars != before || own.zone == null || own.selection != home) {
            arrange();
            if (stars != before) {
                commit();
            }
        }
    }

    public String getTitle(int i) {
        String title = getGenome(i).name;
        return title != null ? title : "";
    }

    /** Always true offline. */
    public boolean isRegistered() {
        return !DCFish.online || registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public int getStat() {
        return DCFish.genome.getTotalScore();
    }

    /**
     * Whether the own genome has changed since the last sync; recheck compares it again, else
     * the last result is kept. Always false offline.
     */
    public boolean hasUnsent(boolean recheck) {
        if (recheck && !unsent && synced) {
            unsent = digest() != syncedDigest;
        }
        return DCFish.online && unsent;
    }

    /**
     * True marks the own genome as waiting to be sent; false marks it as in sync as it is now.
     */
    public void setSending(boolean sending) {
        unsent = sending;
        if (!sending) {
            synced = true;
            syncedDigest = digest();
        }
    }

    /** A digest of the own genome's synced data. */
    private static int digest() {
        Genome g = DCFish.genome;
        int h = g.gender * 31 + g.skin;
        h = h * 31 + g.getTotalScore();
        h = h * 31 + g.getCatchTotal();
        for (int i = 0; i < 5; i++) {
            h = h * 31 + g.getEquipped(i);
        }
        for (int i = 5; i < 25; i++) {
            h = h * 31 + g.getAchievement(i);
        }
        h = h * 31 + (g.name != null ? g.name.hashCode() : 0);
        return h * 31 + g.getGroup().hashCode();
    }

    /**
     * Saves the account, the progress, DCFish.launchCount and all genomes to the record "world".
     */
    public void commit() {
        hasUnsent(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(name != null ? name : "");
            out.writeUTF(displayName != null ? displayName : "");
            out.writeBoolean(registered);
            out.writeBoolean(unsent);
            out.writeBoolean(synced);
            out.writeInt(syncedDigest);
            out.writeInt(stars);
            out.writeInt(statCap);
            out.writeInt(DCFish.launchCount);
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                Genome g = getGenome(i);
                // Genome.save writes the name and group with writeUTF, which takes no null.
                String genomeName = g.name;
                String group = g.group;
                g.name = genomeName != null ? genomeName : "";
                g.group = group != null ? group : "";
                g.save(out);
                g.name = genomeName;
                g.group = group;
                out.writeBoolean(genomeName != null);
                out.writeInt(g.selection);
            }
            out.close();
        } catch (IOException e) {
            return;
        }
        ResourceStore.saveRecord(RECORD, bytes.toByteArray());
    }

    /**
     * Reads back what commit saved, filling DCFish.genome as genome 0. False when there is no
     * saved world.
     */
    public boolean restore() {
        byte[] data = ResourceStore.loadRecord(RECORD);
        if (data == null) {
            return false;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            name = in.readUTF();
            displayName = in.readUTF();
            registered = in.readBoolean();
            unsent = in.readBoolean();
            synced = in.readBoolean();
            syncedDigest = in.readInt();
            stars = in.readInt();
            statCap = in.readInt();
            DCFish.launchCount = in.readInt();
            int n = in.readInt();
            others.removeAllElements();
            count = 1;
            for (int i = 0; i < n; i++) {
                Genome g = i == 0 ? DCFish.genome : new Genome();
                g.load(in);
                if (!in.readBoolean()) {
                    g.name = null;
                }
                g.selection = in.readInt();
                if (i > 0) {
                    others.addElement(g);
                    count++;
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            arrange();
        }
        return true;
    }
}
