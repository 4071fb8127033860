/*
 * Limits a trial by number of launches, by play time, or both, and shows trial screens when asked
 * or once a limit is passed. The constructor reads the link and the limits from settings, raises a
 * launch count kept in a one-byte record, and starts on the expired screen once that count passes
 * the limit. step shows and reacts to the screen chosen by state, handleKey chooses that state,
 * and advanceTimer counts play time while timing is on. Without a link setting, handleKey, step,
 * paint and pointerEvent return at once.
 */
import javax.microedition.lcdui.Graphics;

public final class TrialController implements Runnable {
    /**
     * Indexes screens: 0 shows the remaining launches, 1 is shown once a limit is passed, and 2 is
     * chosen by key 4.
     */
    private int state;
    private MenuScreen currentScreen;
    private MenuScreen[] screens;
    private String link;
    /**
     * Milliseconds of timed play; only advanceTimer changes it, so it keeps growing across
     * resumes.
     */
    private int elapsed;
    private int timeLimit;
    private boolean timing;
    private boolean enabled;
    private int useCount;
    private int useLimit;
    private boolean linkEnabled;

    public TrialController() {
        state = 0;

        // The controller is enabled only when the link setting is non-null.
        if (((link = ResourceStore.getSetting(10)) != null)) {
            enabled = true;
        }

        // "nolink" keeps the trial active but leaves the link command off the screens.
        linkEnabled = (!"nolink".equals(link));

        String s;

        if (((s = ResourceStore.getSetting(11)) != null)) {
            // The setting is in seconds, so "60" gives 60000 ms; when it is absent or 0, the timer
            // stays off.
            timeLimit = (Integer.parseInt(s) * 1000);
        }

        if (((s = ResourceStore.getSetting(12)) != null)) {
            useLimit = Integer.parseInt(s);

            // With a use limit set, every construction counts as one launch.
            if (useLimit != 0) {
                byte[] bytes;

                // read persistant usage count
                if (((bytes = ResourceStore.loadRecord("pc")) != null)) {
                    useCount = bytes[0];
                } else {
                    bytes = new byte[1];
                }

                // increment usage count
                useCount += 1;
                // The count is stored in a single byte.
                bytes[0] = (byte) useCount;
                ResourceStore.saveRecord("pc", bytes);

                // With a limit of 3, the fourth launch gives useCount 4, which is greater than 3,
                // so play starts on the expired screen.
                if (useCount > useLimit) {
                    state = 1;
                }
            }
        }
    }

    /**
     * Returns true when the key is handled. Key 2 chooses screen 1 if the launch limit is passed
     * and screen 0 if not; key 4 stops the timer and chooses screen 2. The next step call shows
     * the chosen screen.
     */
    public final boolean handleKey(int key) {
        if (!enabled) {
            return false;
        }

        if (key == 2) {
            if (useCount > useLimit) {
                state = 1;
            } else {
                state = 0;
            }

            return true;
        }

        if (key == 4) {
            timing = false;
            state = 2;
            return true;
        }

        return false;
    }

    /**
     * Returns 0 while the trial screens are shown, 2 when disabled,
     * 3 when the application should quit and 4 when play continues.
     */
    public final int step(int input) {
        if (!enabled) {
            return 2;
        }

        int retVal = 0;
        int quit = 0;

        if (screens == null) {
            buildScreens();
        }

        int[] action;

        // The first call after a change of state only shows the screen; input is handled from the
        // next call on.
        if ((currentScreen == null) || (currentScreen != screens[state])) {
            currentScreen = screens[state];
            currentScreen.activate();
        } else if (((action = currentScreen.update(input)) != null)) {
            // Actions 1 and 5 resume timed play, 24 opens the link and quits, and 6 quits.
            if (action[1] == 1) {
                timing = true;
                retVal = 4;
            } else if (action[1] == 24) {
                DCFish.openUrl(link);
                quit = 1;
                retVal = 3;
            } else if (action[1] == 5) {
                timing = true;
                retVal = 4;
            } else if (action[1] == 6) {
                quit = 1;
                retVal = 3;
            }
        }

        // Any result drops the screens and sets state back to 0, so the next step rebuilds them
        // with the current counts.
        if (retVal != 0) {
            state = 0;
            ResourceStore.clearCommands();
            currentScreen = null;
            screens = null;
        }

        // The quit runs after that reset; a failure from destroyApp is ignored, and 3 is still
        // returned.
        if (quit != 0) {
            try {
                DCFish.instance().destroyApp(false);
            } catch (Exception e) {
            }
        }

        return retVal;
    }

    public final void paint(Graphics graphics) {
        if (!enabled) {
            return;
        }

        if (currentScreen != null) {
            currentScreen.draw(graphics, 0, 0);
        }
    }

    public final void pointerEvent(int x, int y) {
        if (!enabled) {
            return;
        }

        if (currentScreen != null) {
            currentScreen.pointer(x, y);
        }
    }

    public final void run() {
    }

    public final void buildScreens() {

        // load strings

        String introText = ResourceStore.text(768);

        String statusText;
        String expiredText;
        String action;

        if (useLimit > 0) {
            // The count shown includes the current launch: a limit of 5 and a useCount of 2 give 5
            // - 2 + 1 = 4.
            introText = introText + "\\n" + ResourceStore.format(ResourceStore.text(401), new String[] { "" + (useLimit - useCount + 1) });

            if (useCount > useLimit) {
                statusText = ResourceStore.text(770);
            } else {
                statusText = ResourceStore.text(769);
            }
        } else {
            statusText = ResourceStore.text(769);
        }

        // Command 24 gets its label only when the link is kept, and only then is it placed on
        // screens 1 and 2.
        if (linkEnabled) {
            ResourceStore.defineCommand(24, ResourceStore.text(384));
            expiredText = statusText + "\\n" + ResourceStore.text(402);
            action = ResourceStore.text(772);
        } else {
            expiredText = statusText + "\\n" + ResourceStore.text(403);
            action = ResourceStore.text(403);
        }

        // build screens
        screens = new MenuScreen[3];
        screens[0] = new MenuScreen();
        screens[0].setGrid(1, 2, 0);
        screens[0].setTitle(ResourceStore.text(400), null, 1);
        screens[0].addText(1, 1, introText, null, 0);
        screens[0].setCommand(1, 0);
        screens[0].setFont(GameScreen.fontLarge);

        screens[1] = new MenuScreen();
        screens[1].setGrid(1, 2, 0);
        screens[1].setTitle(ResourceStore.text(400), null, 1);
        screens[1].addText(1, 1, expiredText, null, 0);

        if (linkEnabled) {
            screens[1].setCommand(24, 0);
        }

        screens[1].setCommand(6, 1);
        screens[1].setFont(GameScreen.fontLarge);

        screens[2] = new MenuScreen();
        screens[2].setGrid(1, 2, 0);
        screens[2].setTitle(ResourceStore.text(400), null, 1);
        screens[2].addText(1, 1, action, null, 0);

        if (linkEnabled) {
            screens[2].setCommand(24, 0);
        }

        // Screen 2 offers command 6 once the launch limit is passed, and otherwise command 5,
        // which lets play go on.
        if (useCount > useLimit) {
            screens[2].setCommand(6, 1);
        } else {
            screens[2].setCommand(5, 1);
        }

        screens[2].setFont(GameScreen.fontLarge);
    }

    public final void advanceTimer(int elapsedMs) {
        if (!timing || timeLimit == 0) {
            return;
        }

        elapsed += elapsedMs;

        // The test is strictly greater: with a 60000 ms limit, play ends on the first update that
        // takes elapsed past 60000.
        if (elapsed > timeLimit) {
            state = 1;
            timing = false;
            DCFish.instance().switchTo(Controller.TRIAL);
        }
    }
}
