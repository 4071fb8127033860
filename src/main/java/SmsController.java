/*
 * Runs a short dialog for sending a text message by SMS: a first screen, a form for the phone
 * number, a screen shown while sending, and a screen for the result. All state is static, so only
 * one dialog runs at a time. The caller sets the payload, and optionally the first screen's text,
 * then calls advance with input over and over, while paint and pointerEvent are passed on to the
 * active screen. The form's commands reach commandAction on a shared instance and only change
 * state, which the next advance call then acts on.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsController implements CommandListener, Runnable {
    /**
     * 0 first screen, 1 form, 2 sending, 3 sent, 4 failed, 5 empty number, and -1 cancelled from
     * the form; each value from 0 to 5 also indexes screens.
     */
    private static int state;
    /**
     * The screen last activated; it is null while the form is shown.
     */
    private static MenuScreen currentScreen;
    private static MenuScreen[] screens;
    private static String payloadText;
    private static String defaultText;
    private static String phoneNumber;
    private static Form form;
    private static TextField phoneField;
    private static Command sendCommand;
    private static Command cancelCommand;
    private static SmsController instance;

    static {
        state = 0;
    }

    /**
     * Creates a new instance of SmsController.
     */
    public SmsController() {
    }

    public static void setDefaultText(String text) {
        defaultText = text;
    }

    public static void setPayloadText(String text) {
        payloadText = text;
    }

    /**
     * Returns 0 while the dialog is running, 1 when the message was sent
     * and 2 when it was cancelled or failed.
     */
    public static int advance(int input) {
        int retVal = 0;

        // commandAction sets -1 when the form is cancelled; resetting here makes the next call
        // start over.
        if (state == -1) {
            reset();
            return 2;
        }

        // Screens are built lazily, so text set before the first advance call is used.
        if (screens == null) {
            buildScreens();
        }

        int[] action;

        // A mismatch means state has changed since the last call: the screen for the new state is
        // shown, and no input is handled on this call.
        if ((currentScreen == null) || (currentScreen != screens[state])) {
            if (state == 1) {
                // The form is built only when coming from a shown screen. Once currentScreen is
                // null the form is up, and later calls do nothing until commandAction changes
                // state. Coming back from state 5, screens[5] is still current, so a fresh form is
                // built.
                if (currentScreen != null) {
                    currentScreen = null;
                    ResourceStore.clearCommands();
                    Controller.setPaused(false);
                    // Holds at most 15 characters and takes phone-number input only.
                    phoneField = new TextField(ResourceStore.text(393), "", 15, TextField.PHONENUMBER);
                    form = new Form(ResourceStore.text(394));
                    form.append(phoneField);
                    form.append(payloadText);
                    sendCommand = new Command(ResourceStore.text(383), Command.SCREEN, 0);
                    form.addCommand(sendCommand);
                    cancelCommand = new Command(ResourceStore.text(375), Command.BACK, 0);
                    form.addCommand(cancelCommand);

                    if (instance == null) {
                        instance = new SmsController();
                    }

                    form.setCommandListener(instance);
                    DCFish.show(form);
                }
            } else {
                // In state 2 this shows the sending screen one call before the message is sent, so
                // that screen is up during the send on the next call.
                currentScreen = screens[state];
                currentScreen.activate();
            }
        } else if (state == 2) {
            try {
                phoneNumber = phoneField.getString();

                // An empty number goes to state 5 and no send is tried.
                if ((phoneNumber == null) || phoneNumber.equals("")) {
                    state = 5;
                } else {
                    Controller.prepareSend();

                    MessageConnection connection;
                    TextMessage message;
                    // Any exception from opening, building or sending leads to state 4; the
                    // finally block closes the connection either way.
                    connection = (MessageConnection) Connector.open("sms://" + phoneNumber);
                    message = (TextMessage) connection.newMessage("text");
                    message.setAddress("sms://" + phoneNumber);
                    message.setPayloadText(payloadText);
                    try {
                        connection.send(message);
                    } finally {
                        connection.close();
                    }

                    state = 3;
                }
            } catch (Exception e) {
                state = 4;
            }
        } else if (((action = currentScreen.update(input)) != null)) {
            // On the first screen, an action whose second element is 5 ends the dialog with 2, and
            // any other action opens the form.
            if (state == 0) {
                if (action[1] == 5) {
                    retVal = 2;
                } else {
                    state = 1;
                }
            }

            if (state == 3) {
                retVal = 1;
            }

            if (state == 4) {
                retVal = 2;
            }

            // After the empty-number screen, state 1 brings the form back on the next call.
            if (state == 5) {
                state = 1;
            }
        }

        if (retVal != 0) {
            reset();
        }

        return retVal;
    }

    /**
     * Index 1 gets no text or commands because state 1 uses the Form. Index 2 gets no commands
     * because the send happens without waiting for input.
     */
    public static void buildScreens() {
        if (defaultText == null) {
            defaultText = ResourceStore.text(392);
        }

        screens = new MenuScreen[6];

        for (int n = 0; n < 6; n++) {
            String text = null;
            int softkey = -1;
            int action = -1;

            if (n == 0) {
                text = defaultText;
                softkey = 1;
                action = 5;
            }

            if (n == 2) {
                text = ResourceStore.text(395);
            }

            if (n == 3) {
                text = ResourceStore.text(396);
                softkey = 1;
            }

            if (n == 4) {
                text = ResourceStore.text(398);
                softkey = 1;
            }

            if (n == 5) {
                text = ResourceStore.text(397);
                softkey = 1;
            }

            screens[n] = new MenuScreen();
            screens[n].setGrid(1, 1, 0);
            screens[n].setTitle(ResourceStore.text(394), null, 1);
            screens[n].addText(0, 1, text, null, 0);
            screens[n].setFont(GameScreen.fontLarge);

            if (softkey != -1) {
                screens[n].setCommand(softkey, 0);
            }

            if (action != -1) {
                screens[n].setCommand(action, 1);
            }
        }
    }

    public static void paint(Graphics graphics) {
        if (currentScreen != null) {
            currentScreen.draw(graphics, 0, 0);
        }
    }

    public static void pointerEvent(int x, int y) {
        if (currentScreen != null) {
            currentScreen.pointer(x, y);
        }
    }

    /**
     * Clears every static, including the listener instance and both texts, so the payload must be
     * set again before the next dialog.
     */
    private static void reset() {
        ResourceStore.clearCommands();
        state = 0;
        screens = null;
        currentScreen = null;
        payloadText = null;
        defaultText = null;
        sendCommand = null;
        cancelCommand = null;
        form = null;
        phoneField = null;
        instance = null;
    }

    /**
     * Acts only while the form is up: Send moves to state 2 and any other command moves to -1,
     * which the next advance call handles.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (state == 1) {
            if (command == sendCommand) {
                state = 2;
            } else {
                state = -1;
            }

            Controller.setPaused(true);
        }
    }

    public final void run() {
    }
}
