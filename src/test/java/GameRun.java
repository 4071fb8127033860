import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator inside the test's JVM, from the offline JAD with empty
 * records, and drives it by keys as the phone sends them.
 */
final class GameRun {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    interface Condition {
        boolean holds();
    }

    /**
     * Starts the MIDlet and waits for the trial's intro, the first screen of every run.
     */
    static void start() {
        start("dcfish.jad");
    }

    static void start(final String jad) {
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "DCFish"});
            }
        }).start();
        waitFor(new Condition() {
            public boolean holds() {
                return controller() != null && controller().state == Controller.TRIAL && MenuScreen.active != null;
            }
        });
    }

    static Controller controller() {
        return Controller.getInstance();
    }

    static GameScreen screen() {
        return controller().screen;
    }

    /**
     * Presses the key, once a soft key has its command, and lets the loop run a few frames.
     */
    static void key(final int keyCode) {
        waitFor(new Condition() {
            public boolean holds() {
                return keyCode != LEFT_SOFT && keyCode != RIGHT_SOFT || ResourceStore.bar[LEFT_SOFT - keyCode] != -1;
            }
        });
        controller().keyPressed(keyCode);
        frames(4);
    }

    static void frames(int count) {
        try {
            Thread.sleep(count * 60L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Passes the trial's intro and waits for the game's first screen.
     */
    static void play() {
        key(LEFT_SOFT);
        waitFor(new Condition() {
            public boolean holds() {
                return controller().state == Controller.PLAYING && screen().currentScreen != -1;
            }
        });
    }

    /**
     * Moves the selection of the active menu down to the row and chooses it.
     */
    static void choose(int row) {
        for (int i = 0; i < 20 && MenuScreen.active.selected != row; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /**
     * Waits for the screen, and a frame more, so its menu has the keys and its commands the bar.
     */
    static void at(int screen) {
        try {
            waitFor(screenIs(screen));
        } catch (AssertionError e) {
            throw new AssertionError("waited for screen " + screen + ", still on " + screen().currentScreen);
        }
        frames(1);
    }

    /**
     * Makes a fish the short way from the main menu: skips the tour, keeps the first looks and
     * passes the welcome. Ends on the world, on its first place.
     */
    static void newFish() {
        choose(2);
        at(1003);
        key(FIRE);
        at(41);
        key(LEFT_SOFT);
        at(16);
        key(RIGHT_SOFT);
        at(42);
        key(LEFT_SOFT);
        at(43);
        key(LEFT_SOFT);
        at(1001);
    }

    /**
     * An int the GameScreen keeps to itself, such as the selected place or question.
     */
    static int field(String name) {
        try {
            java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(screen());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /**
     * Whether the MIDlet has ended and the phone's launcher is back.
     */
    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != DCFish.instance();
    }

    static Condition screenIs(final int screen) {
        return new Condition() {
            public boolean holds() {
                return screen().currentScreen == screen;
            }
        };
    }

    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            frames(1);
        }
    }
}
