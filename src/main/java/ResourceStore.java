import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Texts, settings, screen size, the command bar and its keys, resources by id, sound and records.
 */
public final class ResourceStore {
    /**
     * Rows of getLanguages: the language's own name and the code of its text resource.
     */
    private static final String[][] LANGUAGES = {{"English", "en"}, {"Deutsch", "de"}};
    /**
     * The characters each number key types, in multi-tap order.
     */
    private static final String[] KEY_CHARS = {" 0", ".,?!'-1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    private static Hashtable texts = new Hashtable();
    private static int language;
    /**
     * The commands of the left and right soft key, -1 for none.
     */
    static int[] bar = {-1, -1};
    private static Hashtable labels = new Hashtable();
    private static int volume = -1;
    private static Player music;

    /**
     * Returns "" for an id that has no text.
     */
    public static String text(int id) {
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /**
     * Replaces {0}, {1}, ... with the entries of args.
     */
    public static String format(String text, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String key = "{" + i + "}";
            int at;
            while ((at = text.indexOf(key)) != -1) {
                text = text.substring(0, at) + args[i] + text.substring(at + key.length());
            }
        }
        return text;
    }

    public static String[][] getLanguages() {
        return LANGUAGES;
    }

    public static String getLanguage() {
        return LANGUAGES[language][1];
    }

    /**
     * Reads the text resource of the language, one "id=text" a line.
     */
    public static void setLanguage(int index) {
        language = index;
        texts = new Hashtable();
        String data = readText("/text/" + LANGUAGES[index][1] + ".txt");
        int start = 0;
        while (start < data.length()) {
            int end = data.indexOf('\n', start);
            if (end == -1) {
                end = data.length();
            }
            String line = data.substring(start, end).trim();
            int equals = line.indexOf('=');
            if (equals > 0 && !line.startsWith("#")) {
                texts.put(Integer.valueOf(line.substring(0, equals)), line.substring(equals + 1));
            }
            start = end + 1;
        }
    }

    /**
     * The JAD attribute "Setting-" + id, or null.
     */
    public static String getSetting(int id) {
        return DCFish.instance().getAppProperty("Setting-" + id);
    }

    public static int getWidth() {
        return Controller.getInstance().getWidth();
    }

    public static int getHeight() {
        return Controller.getInstance().getHeight();
    }

    public static int getBarHeight() {
        return GameScreen.fontSmall.getHeight() + 6;
    }

    public static void clearCommands() {
        bar[0] = -1;
        bar[1] = -1;
    }

    /**
     * Puts the command on the soft key of the slot, 0 left and 1 right, or on the other soft key
     * when that one is taken.
     */
    public static void setCommand(int id, int slot) {
        bar[bar[slot] == -1 ? slot : 1 - slot] = id;
    }

    /**
     * Overrides the label of a command, which is otherwise text 364 + id.
     */
    public static void defineCommand(int id, String label) {
        labels.put(new Integer(id), label);
    }

    private static String label(int id) {
        String label = (String) labels.get(new Integer(id));
        if (label != null) {
            return label;
        }
        // 392 to 394 are other texts, so commands 28 to 30 have their labels at 900 + id.
        return text(id >= 28 && id <= 30 ? 900 + id : 364 + id);
    }

    /**
     * Returns 0 for a command that selects, 2 for one that goes back, 3 for one that leaves or
     * declines, and 1 for the others.
     */
    public static int keyType(int id) {
        if (id == 5 || id == 13) {
            return 2;
        }
        if (id == 6 || id == 7 || id == 11) {
            return 3;
        }
        return id == 0 || id == 14 ? 0 : 1;
    }

    /**
     * The arrow and fire keys and the number keys 2, 8, 4, 6 and 5 all give the codes of '2' up,
     * '8' down, '4' left, '6' right and '5' fire. Other keys keep their code.
     */
    public static int keyAction(int keyCode) {
        switch (keyCode) {
            case -1:
                return '2';
            case -2:
                return '8';
            case -3:
                return '4';
            case -4:
                return '6';
            case -5:
                return '5';
            default:
                return keyCode;
        }
    }

    /**
     * The characters a number key types in the input mode: 0 names, 1 free text, 2 an address, 3
     * digits. Null for a key that types nothing.
     */
    public static String lookupKey(int keyCode, int mode) {
        if (keyCode < '0' || keyCode > '9') {
            return null;
        }
        if (mode == 3) {
            return String.valueOf((char) keyCode);
        }
        if (mode == 2 && keyCode == '1') {
            return ".@-_1";
        }
        return KEY_CHARS[keyCode - '0'];
    }

    /**
     * Draws the command bar along the bottom of the screen.
     */
    static void drawBar(Graphics graphics) {
        int top = getHeight() - getBarHeight();
        graphics.setColor(0x30506e);
        graphics.fillRect(0, top, getWidth(), getBarHeight());
        graphics.setColor(0xffffff);
        if (bar[0] != -1) {
            GameScreen.fontSmall.drawString(graphics, label(bar[0]), 4, top + 3, Graphics.TOP | Graphics.LEFT);
        }
        if (bar[1] != -1) {
            GameScreen.fontSmall.drawString(graphics, label(bar[1]), getWidth() - 4, top + 3, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * The resource "/res/pack_entry", where the id is pack * 65536 + entry; null when missing.
     */
    public static DataInputStream openStream(int id) {
        InputStream in = ResourceStore.class.getResourceAsStream("/res/" + (id >> 16) + "_" + (id & 0xFFFF));
        return in == null ? null : new DataInputStream(in);
    }

    public static Image loadImage(int id) {
        try {
            return Image.createImage(openStream(id));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The volume from 0 to 5, kept in the record "vol"; 3 until one is saved.
     */
    public static int getVolume() {
        if (volume == -1) {
            byte[] saved = loadRecord("vol");
            volume = saved == null ? 3 : saved[0];
        }
        return volume;
    }

    public static void setVolume(int value) {
        volume = value;
        if (music != null) {
            applyVolume(music);
        }
    }

    /**
     * Sets the player's level to the volume, 0 to 5 giving 0 to 100.
     */
    private static void applyVolume(Player player) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume * 20);
        }
    }

    public static void saveVolume(int value) {
        saveRecord("vol", new byte[] {(byte) value});
    }

    /**
     * Plays the tune, repeated loops times (-1 for ever). A phone without sound plays nothing.
     */
    public static void playMusic(int id, int loops) {
        stopMusic();
        music = play(id, loops);
    }

    public static void stopMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    public static void playSound(int id, int loops) {
        play(id, loops);
    }

    private static Player play(int id, int loops) {
        if (getVolume() == 0) {
            return null;
        }
        try {
            Player player = Manager.createPlayer(openStream(id), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            applyVolume(player);
            player.start();
            return player;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The contents of the record store, or null when there is none.
     */
    public static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static String readText(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = ResourceStore.class.getResourceAsStream(path);
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
