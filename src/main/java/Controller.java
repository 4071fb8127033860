import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and the game loop: loading, the trial, the frames of GameScreen and the
 * outcomes it returns, the SMS dialog, keys and saving.
 */
public final class Controller extends Canvas implements Runnable {
    /**
     * Values of state. TRIAL is the one DCFish.switchTo gets from the trial.
     */
    static final int LOADING = 0;
    static final int PLAYING = 1;
    static final int SENDING = 2;
    static final int FISHING = 3;
    static final int WAITING = 4;
    static final int TRIAL = 5;

    private static Controller instance;
    /**
     * Set when the player confirms Exit; the loop then ends the MIDlet.
     */
    public boolean menuRequested;
    volatile boolean running = true;
    volatile int state = LOADING;
    private static boolean paused = true;
    GameScreen screen;
    private TrialController trial;
    private int loaded;
    private final Image buffer;
    private final Vector keys = new Vector();
    /**
     * The menu the loop shows itself: a round of fishing, its summary, or the wait for the game
     * server; what the round caught and its points.
     */
    private MenuScreen panel;
    /**
     * The request to the game server the loop waits for, and the screen shown before it.
     */
    private ServerRequest request;
    private int before;
    private String caught;
    private int points;

    public Controller() {
        instance = this;
        setFullScreenMode(true);
        buffer = Image.createImage(getWidth(), getHeight());
    }

    public static Controller getInstance() {
        return instance;
    }

    /**
     * False while a native screen, the SMS form, stands in place of the canvas; true puts the
     * canvas back.
     */
    public static void setPaused(boolean on) {
        paused = on;
        if (on) {
            DCFish.show(instance);
        }
    }

    /**
     * Shows the current frame before a send that blocks the loop.
     */
    public static void prepareSend() {
        instance.frame();
    }

    public void run() {
        GameScreen.fontSmall = new Font(javax.microedition.lcdui.Font.SIZE_SMALL);
        GameScreen.fontLarge = new Font(javax.microedition.lcdui.Font.SIZE_MEDIUM);
        byte[] language = ResourceStore.loadRecord("lang");
        DCFish.language = language == null ? 0 : language[0];
        ResourceStore.setLanguage(DCFish.language);
        loadFish();
        DCFish.logo = ResourceStore.loadImage(65665);
        load();
        trial = new TrialController();
        state = TRIAL;
        long last = System.currentTimeMillis();
        while (running && !menuRequested) {
            step();
            frame();
            long now = System.currentTimeMillis();
            try {
                Thread.sleep(Math.max(10, 50 - (now - last)));
            } catch (InterruptedException e) {
            }
            now = System.currentTimeMillis();
            DCFish.frameTime = (int) (now - last);
            last = now;
        }
        DCFish.player.commit();
        DCFish.instance().notifyDestroyed();
    }

    /**
     * Reads the saved game, or starts a new one, and loads the screens with a progress bar.
     */
    private void load() {
        state = LOADING;
        loaded = 0;
        DCFish.launchCount = 0;
        DCFish.genome = new Genome();
        DCFish.player = new World();
        DCFish.player.restore();
        screen = new GameScreen();
        while (loaded < GameScreen.getSpriteCount()) {
            // The last stage builds the menus, and the inventory takes the star bar's sprites.
            if (loaded == GameScreen.getSpriteCount() - 1) {
                Sprite[] sprites = DCFish.genome.sprites;
                DCFish.cellSprite = sprites[255];
                DCFish.emptyCell = sprites[257];
                DCFish.barFrame = sprites[267];
                DCFish.barFill = sprites[269];
                DCFish.barWidth = DCFish.barFill.getWidth();
            }
            loaded = screen.advanceLoad(loaded);
            frame();
        }
    }

    /**
     * Reads the fish table, resource 196608: a line "key zone points icon text" for each fish, into
     * DCFish.scoreTable (name, icon, zone, points) and its icons, resources 196609 on.
     */
    private static void loadFish() {
        java.io.InputStream in = ResourceStore.openStream(196608);
        Vector icons = new Vector();
        try {
            while (true) {
                int key = World.readInt(in);
                Vector fish = new Vector();
                int zone = World.readInt(in);
                int points = World.readInt(in);
                int icon = World.readInt(in);
                fish.addElement(ResourceStore.text(World.readInt(in)));
                fish.addElement(new Integer(icon));
                fish.addElement(new Integer(zone));
                fish.addElement(new Integer(points));
                DCFish.scoreTable.put(new Integer(key), fish);
                while (icons.size() <= icon) {
                    icons.addElement(new Image[] {ResourceStore.loadImage(196609 + icons.size())});
                }
            }
        } catch (java.io.IOException e) {
        }
        DCFish.icons = new Image[icons.size()][];
        icons.copyInto(DCFish.icons);
    }

    /**
     * Outcome 1: a round of fishing in the own character's zone. Fire or Cast lands a fish of the
     * zone or nothing; Back ends the round with its summary.
     */
    private void startRound() {
        caught = "";
        points = 0;
        panel = GameScreen.createEmptyMenu(1, 1, 800);
        panel.addText(0, 1, ResourceStore.text(801), null, 8);
        panel.setSize(GameScreen.screenWidth, GameScreen.screenHeight);
        panel.setFont(GameScreen.fontLarge);
        panel.setCommand(8, 0);
        panel.setCommand(5, 1);
        panel.activate();
        state = FISHING;
    }

    private void fish(int[] action) {
        if (action[1] == 8) {
            Vector zone = new Vector();
            for (java.util.Enumeration keys = DCFish.scoreTable.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                if (((Integer) ((Vector) DCFish.scoreTable.get(key)).elementAt(2)).intValue() == DCFish.genome.zone.level) {
                    zone.addElement(key);
                }
            }
            int pick = Random.nextInt() % (zone.size() + 1);
            String text = ResourceStore.text(802);
            if (pick < zone.size()) {
                Integer key = (Integer) zone.elementAt(pick);
                Vector fish = (Vector) DCFish.scoreTable.get(key);
                int amount = ((Integer) fish.elementAt(3)).intValue();
                DCFish.genome.addCatch(key.intValue());
                DCFish.genome.reward(amount);
                points += amount * 25;
                caught += (caught.length() > 0 ? ", " : "") + fish.elementAt(0);
                text = ResourceStore.format(ResourceStore.text(803), new String[] {(String) fish.elementAt(0), "" + amount * 25});
            }
            panel.addText(0, 1, text, null, 8);
            panel.setSize(panel.width, panel.height);
        } else if (action[1] == 5) {
            String[] unlocked = DCFish.genome.getNewUnlockNames();
            DCFish.genome.flagNewUnlocks();
            String text = ResourceStore.format(ResourceStore.text(805), new String[] {caught.length() > 0 ? caught : ResourceStore.text(807), "" + points});
            for (int i = 0; i < unlocked.length; i++) {
                text += "\\n" + ResourceStore.format(ResourceStore.text(806), new String[] {unlocked[i]});
            }
            panel = GameScreen.createMenu(804, -1, null, 1, 0);
            panel.addText(0, 1, text, null, 0);
            panel.activate();
            DCFish.progressMade = true;
        } else {
            // The summary's OK: the catches show in the profile, new items in the wardrobe.
            rebuildMenus();
            play();
        }
    }

    /**
     * One frame: the keys pressed since the last one, then the trial, the SMS dialog or the game.
     */
    private void step() {
        while (!keys.isEmpty()) {
            int[] key = (int[]) keys.elementAt(0);
            keys.removeElementAt(0);
            if (state == PLAYING) {
                screen.onKey(key[0], key[1]);
            } else if (state != TRIAL || !trial.handleKey(key[1] - '0')) {
                MenuScreen.active.onKey(key[1], key[0]);
            }
        }
        // The trial's play time counts in every state after the intro.
        if (state != TRIAL) {
            trial.advanceTimer(DCFish.frameTime);
        }
        if (state == TRIAL) {
            int result = trial.step(DCFish.frameTime);
            if (result == 3) {
                running = false;
            } else if (result != 0) {
                play();
            }
        } else if (state == SENDING) {
            if (SmsController.advance(DCFish.frameTime) != 0) {
                play();
            }
        } else if (state == FISHING) {
            int[] action = panel.update(DCFish.frameTime);
            if (action != null) {
                fish(action);
            }
        } else if (state == WAITING) {
            if (request.done) {
                DCFish.pendingAction = 0;
                int next = request.apply(screen, before);
                // The rankings' menus are the reply's own.
                if (next != 91 && next != 92) {
                    rebuildMenus();
                }
                if (next != -1) {
                    screen.nextScreen = next;
                } else if (screen.nextScreen == -1 && screen.currentScreen == -1) {
                    // Where GameScreen named no screen: a sync asked for on a question goes on to
                    // the world, the others back where they were asked for.
                    screen.nextScreen = before == 19 || before == 8 ? 1004 : before;
                }
                play();
            }
        } else {
            before = screen.currentScreen;
            int stars = DCFish.player.stars;
            act(screen.update(DCFish.frameTime));
            // The inventory shows the stars, which rise on the world.
            if (DCFish.player.stars != stars) {
                rebuildMenus();
            }
        }
    }

    /**
     * What the loop does with an outcome of GameScreen.update: a request to the game server while a
     * wait screen shows, a round of fishing, the SMS dialog, the event link, a new game, the menus
     * in a new language, saving.
     */
    private void act(int outcome) {
        if (outcome >= 5 && outcome <= 18 && outcome != 15 || outcome == 22) {
            request = new ServerRequest(outcome, screen.pendingArgs);
            DCFish.pendingAction = outcome;
            panel = GameScreen.createMenu(585, 808, null, 0, 0);
            panel.activate();
            state = WAITING;
        } else if (outcome == 1) {
            startRound();
        } else if (outcome == 2) {
            state = SENDING;
        } else if (outcome == 3) {
            DCFish.openUrl(ResourceStore.getSetting(14));
        } else if (outcome == 4) {
            try {
                RecordStore.deleteRecordStore("world");
            } catch (Exception e) {
            }
            load();
            state = PLAYING;
        } else if (outcome == 20) {
            // A character made or changed: its screens show it as it now is.
            rebuildMenus();
        } else if (outcome == 19 || outcome == 21) {
            rebuildMenus();
            if (outcome == 19) {
                DCFish.scoreTable.clear();
                loadFish();
            } else {
                ResourceStore.saveRecord("lang", new byte[] {(byte) DCFish.language});
            }
        }
        if (outcome == 20 || DCFish.progressMade || DCFish.nameChanged) {
            DCFish.progressMade = false;
            DCFish.nameChanged = false;
            DCFish.player.commit();
        }
    }

    /**
     * Builds every menu again, after a change of language or of what the server told; the kept
     * menus stay as they are, in the language they were made in.
     */
    private void rebuildMenus() {
        screen.backupMenus();
        screen.buildMenus(-1);
        screen.buildItemMenus();
        screen.restoreMenus();
    }

    /**
     * Back to the game from the trial, the SMS screens or the loop's own panel, whose menus had the
     * keys and the bar.
     */
    private void play() {
        state = PLAYING;
        DCFish.redrawBackground = true;
        screen.reenterScreen();
    }

    /**
     * Paints the frame into the buffer, which keeps what the screens do not paint again.
     */
    private void frame() {
        Graphics graphics = buffer.getGraphics();
        if (state == LOADING) {
            int width = getWidth() - 40;
            graphics.setColor(0x10304a);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            graphics.drawRect(20, getHeight() >> 1, width, 10);
            graphics.fillRect(20, getHeight() >> 1, width * loaded / GameScreen.getSpriteCount(), 10);
        } else if (state == PLAYING) {
            screen.paint(graphics);
        } else {
            MenuScreen.drawGradient(graphics, 0, 0, getWidth(), getHeight(), 0x6db4d6, 0x1e5f8a, 8);
            if (state == TRIAL) {
                trial.paint(graphics);
            } else if (state == SENDING) {
                SmsController.paint(graphics);
            } else {
                int x = getWidth() - panel.width >> 1;
                int y = getHeight() - panel.height >> 1;
                graphics.setColor(11712334);
                graphics.fillRect(x, y, panel.width, panel.height);
                Random.drawFrame(graphics, x, y, panel.width, panel.height, 0);
                panel.draw(graphics, x, y);
            }
        }
        if (state != LOADING) {
            ResourceStore.drawBar(graphics);
        }
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics graphics) {
        graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The soft keys reach the screens as their commands, type 3; other keys as type 0.
     */
    protected void keyPressed(int keyCode) {
        int slot = keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
        if (state == LOADING) {
            return;
        }
        if (slot == -1) {
            keys.addElement(new int[] {0, keyCode});
        } else if (ResourceStore.bar[slot] != -1) {
            keys.addElement(new int[] {3, ResourceStore.bar[slot]});
        }
    }

    protected void pointerPressed(int x, int y) {
        if (state == TRIAL) {
            trial.pointerEvent(x, y);
        } else if (state == SENDING) {
            SmsController.pointerEvent(x, y);
        }
    }

    /**
     * Leaving the game for another screen pauses it, except for the SMS form.
     */
    protected void hideNotify() {
        if ((state == PLAYING || state == WAITING) && paused) {
            // A request the pause comes in is dropped; DCFish.pendingAction tells the pause menu.
            if (state == WAITING) {
                screen.currentScreen = before;
                state = PLAYING;
            }
            screen.showPauseMenu();
        }
    }
}
