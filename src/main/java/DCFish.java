import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, and the game state the screens share. Controller runs the game.
 */
public final class DCFish extends MIDlet {
    private static DCFish instance;

    /**
     * On when the JAD names a game server (setting 13).
     */
    public static boolean online;
    /**
     * 1 while the player plays without an own account; set by the server.
     */
    public static int mode;
    public static World player;
    public static Genome genome;
    /**
     * The length of the last frame in milliseconds.
     */
    public static int frameTime = 50;
    public static boolean bonusSync;
    public static boolean syncGroup;
    /**
     * On in the trial build (setting 10 present): the main menu then links to the full game.
     */
    public static boolean hasAccount;
    /**
     * SMS invites (setting 15).
     */
    public static boolean hasExtra;
    /**
     * The event entries, with the event link of setting 14.
     */
    public static boolean specialEvent;
    public static boolean hasRandomMessage;
    public static boolean pendingMessage;
    public static String pendingText;
    public static String pendingSecondary;
    public static String pendingUrl;
    public static String invitedName;
    public static int language;
    public static int launchCount;
    public static boolean locked;
    public static boolean progressMade;
    public static boolean nameChanged;
    public static boolean redrawBackground;
    public static boolean resumeFlag;
    /**
     * The request the loop was running when the pause came: 5 a sync, 12 the rankings, 0 none.
     */
    public static int pendingAction;
    public static Image logo;
    public static Image[][] icons = new Image[0][];
    /**
     * Fish key to a Vector of its name and its icon index.
     */
    public static Hashtable scoreTable = new Hashtable();
    public static Sprite cellSprite;
    public static Sprite emptyCell;
    public static Sprite barFrame;
    public static Sprite barFill;
    public static int barWidth;
    private static int account;
    private static String accountId = "";

    public DCFish() {
        instance = this;
    }

    public static DCFish instance() {
        return instance;
    }

    protected void startApp() {
        if (Controller.getInstance() == null) {
            online = ResourceStore.getSetting(13) != null;
            hasAccount = ResourceStore.getSetting(10) != null;
            specialEvent = ResourceStore.getSetting(14) != null;
            hasExtra = ResourceStore.getSetting(15) != null;
            new Thread(new Controller()).start();
        }
        show(Controller.getInstance());
    }

    protected void pauseApp() {
        Controller.getInstance().hideNotify();
    }

    /**
     * Ends the loop, which saves the world and ends the MIDlet.
     */
    public void destroyApp(boolean unconditional) {
        Controller.getInstance().running = false;
    }

    public static void show(Displayable displayable) {
        Display.getDisplay(instance).setCurrent(displayable);
    }

    public static void openUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    /**
     * 0 no account yet, 1 and 2 an account to confirm, 3 a full account. Offline there is no
     * account to ask for, which counts as 3.
     */
    public static int accountState() {
        return online ? account : 3;
    }

    /**
     * The account as the game server's reply gives it.
     */
    static void setAccount(String id, int state) {
        accountId = id;
        account = state;
    }

    public static String getAccountId() {
        return accountId;
    }

    /**
     * The menu bar is drawn over the screen: the world behind it is drawn again on the next menu
     * frame.
     */
    public static void beginOverlay() {
        redrawBackground = true;
    }

    public void switchTo(int state) {
        Controller.getInstance().state = state;
    }
}
