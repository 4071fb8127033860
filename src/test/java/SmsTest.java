/*
 * Invites by SMS from the main menu: option 4 puts the controller into SENDING, and send fills the
 * LCDUI form and fires its command. An empty number brings text 397 and the form again; a real
 * number appears on System.out, followed by text 396 and the return to PLAYING on screen 74.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.junit.Test;

public class SmsTest {
    /**
     * Types the number into the SMS form and chooses its send command, as the phone's soft key
     * would.
     */
    private static void send(String number) throws Exception {
        GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameRun.current() instanceof Form;
            }
        });
        Form form = (Form) GameRun.current();
        ((TextField) form.get(0)).setString(number);
        // MIDP offers no public way to list a Displayable's commands, so the implementation's
        // non-public getCommands is reached by reflection.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(form);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            // Only the command labelled with text 383 is fired; any other command on the form is
            // skipped.
            if (command.getLabel().equals(ResourceStore.text(383))) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, form);
            }
        }
        // The form counts as done once the game canvas is current again; four frames then pass
        // before the caller reads the menu.
        GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameRun.current() == GameRun.controller();
            }
        });
        GameRun.frames(4);
    }

    @Test
    public void sendsTheInviteToTheTypedNumberAndAsksAgainForAnEmptyOne() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        GameRun.start();
        GameRun.play();
        // Invite by SMS on the main menu.
        GameRun.choose(4);
        GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameRun.controller().state == Controller.SENDING;
            }
        });
        GameRun.frames(4);
        assertTrue(MenuScreen.active.getText(0).startsWith(ResourceStore.text(392)));
        GameRun.key(GameRun.LEFT_SOFT);

        send("");
        assertEquals(ResourceStore.text(397), MenuScreen.active.getText(0));
        GameRun.key(GameRun.LEFT_SOFT);

        // The send shows up as a printed line, so standard output is captured; finally restores it
        // even if send throws.
        System.setOut(new PrintStream(printed, true));
        try {
            send("5550123");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("SMS to 5550123: " + ResourceStore.text(641)));
        assertEquals(ResourceStore.text(396), MenuScreen.active.getText(0));
        GameRun.key(GameRun.LEFT_SOFT);
        GameRun.waitFor(new GameRun.Condition() {
            public boolean holds() {
                return GameRun.controller().state == Controller.PLAYING;
            }
        });
        assertEquals(74, GameRun.screen().currentScreen);
    }
}
