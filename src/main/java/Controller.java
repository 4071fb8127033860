import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and the game loop: loading, the trial, the frames of GameScreen and the
 * outcomes it returns, the SMS dialog, keys and saving.
 */
public final class Controller extends Canvas implements Runnable {
    /**
     * Values of state. 5 is the one DCFish.switchTo gets from the trial.
     */
    static final int LOADING = 0;
    static final int PLAYING = 1;
    static final int SENDING = 2;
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
        ResourceStore.setLanguage(DCFish.language);
        DCFish.logo = ResourceStore.loadImage(65665);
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
        } else {
            trial.advanceTimer(DCFish.frameTime);
            int outcome = screen.update(DCFish.frameTime);
            if (outcome == 2) {
                state = SENDING;
            } else if (outcome == 20) {
                DCFish.player.commit();
            }
        }
    }

    /**
     * Back to the game from the trial or the SMS screens, whose menus had the keys and the bar.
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
            } else {
                SmsController.paint(graphics);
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
        if (state == PLAYING && paused) {
            screen.showPauseMenu();
        }
    }
}
