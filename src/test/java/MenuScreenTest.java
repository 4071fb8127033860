/*
 * Tests MenuScreen on its own, without running the game. Each test builds menus with menu, feeds
 * them phone key codes or pointer taps, and reads what update(20) reports. That report is either
 * null or a pair whose second entry is the id of the chosen row or command; in these cases the
 * first entry is 1 for a row and 0 for a command. Fonts and images need the emulated device, which
 * startEmulator sets up once. render draws a menu to pixels, so that scrolling can be checked
 * where no state is exposed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The rules the screens rest on: ids of chosen rows and commands, multi-tap typing, choices and
 * sliders, wrapping and scrolling.
 */
public class MenuScreenTest {
    // Phone key codes of the arrows and fire.
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;

    /**
     * Built once after the device exists; menu sets it on every menu, and the wrap test takes its
     * line height from it.
     */
    private static Font font;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Fonts and images come from the emulated device, set up in-process unless a game run
        // in the same JVM already did.
        if (DeviceFactory.getDevice() == null) {
            Headless headless = new Headless();
            // The emulator field of Headless is private, so it is reached by reflection and
            // initialised with the default device description.
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common) emulator.get(headless)).initParams(new ArrayList(),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        font = new Font(javax.microedition.lcdui.Font.SIZE_SMALL);
    }

    /**
     * Kind 1 is used below for single-row text boxes, and kind 0 for lists of rows.
     */
    private static MenuScreen menu(int kind, int rows, int width, int height) {
        MenuScreen m = new MenuScreen();
        m.setGrid(kind, rows, 0);
        m.setFont(font);
        m.setSize(width, height);
        return m;
    }

    /**
     * Each code is sent as a plain key, with 0 as the second argument. One update then returns
     * what the whole sequence caused, or null.
     */
    private static int[] keys(MenuScreen m, int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            m.onKey(codes[i], 0);
        }
        return m.update(20);
    }

    @Test
    public void choosingRowsAndCommandsReportTheirIds() {
        MenuScreen m = menu(0, 3, 200, 200);
        m.addText(0, 0, "First", (Image[]) null, 7);
        m.addIcon(2, 0, "Third", null, 9);
        m.refresh();
        assertNull(m.update(20));
        // From row 0, down skips the empty row 1 and lands on row 2, so fire reports row 2's id,
        // 9.
        assertArrayEquals("the empty row 1 is skipped", new int[]{1, 9}, keys(m, new int[]{DOWN, FIRE}));
        assertNull("reported once", m.update(20));
        // A second argument of 3 acts as a command: code 5 reports {0, 5}, while code 0 fires the
        // selected row.
        m.onKey(5, 3);
        assertArrayEquals(new int[]{0, 5}, m.update(20));
        // State 1 marks row 2 locked, as the assertion below names it; firing still reports the
        // row.
        m.setItemState(2, 1);
        m.onKey(0, 3);
        assertArrayEquals("select fires, a locked row too", new int[]{1, 9}, m.update(20));
        // From row 2, the last row, down wraps to row 0, and fire reports its id, 7.
        assertArrayEquals("down wraps to the top", new int[]{1, 7}, keys(m, new int[]{DOWN, FIRE}));

        MenuScreen box = menu(1, 1, 200, 200);
        box.addText(0, 1, "Nothing to choose", (Image[]) null, 0);
        // Fire on a text box reports nothing; only the command reports {0, 0}.
        assertNull(keys(box, new int[]{FIRE}));
        box.onKey(0, 3);
        assertArrayEquals(new int[]{0, 0}, box.update(20));
    }

    @Test
    public void typingUsesMultiTapWithinMaxLength() {
        MenuScreen m = menu(0, 2, 200, 200);
        m.addInput(0, 0, null, "Name", null, 3, 0);
        m.addText(1, 0, "OK", (Image[]) null, 4);
        m.refresh();
        // Editing starts on an empty input. Two taps of '2' cycle from a to b on the same key.
        m.startEditing(true);
        assertEquals("", m.getText(0));
        keys(m, new int[]{'2', '2'});
        assertEquals("b", m.getText(0));
        // The pause of 1500 ends the pending letter, so the next '2' starts a new one: a, then d
        // from '3'. '4' would make a fourth letter past the maximum of 3.
        m.update(1500);
        keys(m, new int[]{'2', '3', '4'});
        assertEquals("the fourth character is refused", "bad", m.getText(0));
        // Left deletes the d, and one tap of '5' types j, the first letter on that key.
        keys(m, new int[]{LEFT, '5'});
        assertEquals("left deletes and '5' types", "baj", m.getText(0));
        assertNull("fire on the input reports nothing", keys(m, new int[]{FIRE}));
        assertEquals("and moves on to the next row", 1, m.selected);

        MenuScreen code = menu(0, 1, 200, 200);
        // Mode 3 types each digit key as itself, so 1, 1, 2 and 8 fill the length of 4, and 9 is
        // refused.
        code.addInput(0, 3, "", "Code", null, 4, 0);
        code.startEditing(true);
        keys(code, new int[]{'1', '1', '2', '8', '9'});
        assertEquals("1128", code.getText(0));
    }

    @Test
    public void choicesAndSlidersGiveGetChoice() {
        MenuScreen m = menu(0, 2, 200, 200);
        m.addChoice(0, "Mode", null, new String[]{"a", "b", "c"}, null, 501);
        m.addSlider(1, "Volume", null, 2, 5, 102);
        m.refresh();
        // Right moves the choice from 0 to 1 and reports {1, 501} at once, so changing a choice is
        // reported like choosing a row.
        assertArrayEquals(new int[]{1, 501}, keys(m, new int[]{RIGHT}));
        assertEquals(1, m.getChoice(0));
        // Two lefts go from 1 to 0, then wrap to 2, the last of the three.
        keys(m, new int[]{LEFT, LEFT});
        assertEquals("choices wrap round", 2, m.getChoice(0));
        // The slider starts at 2 and right makes it 3; the four rights that follow stop at 5.
        assertArrayEquals(new int[]{1, 102}, keys(m, new int[]{DOWN, RIGHT}));
        assertEquals(3, m.getChoice(1));
        keys(m, new int[]{RIGHT, RIGHT, RIGHT, RIGHT});
        assertEquals("sliders stop at max", 5, m.getChoice(1));
    }

    @Test
    public void longTextsWrapAndScroll() {
        int lh = font.getHeight();
        // A tap on the second line hits the first row only when its text takes two lines.
        MenuScreen breaks = menu(0, 2, 200, 200);
        breaks.addText(0, 0, "A\\nB", (Image[]) null, 1);
        breaks.addText(1, 0, "C", (Image[]) null, 2);
        // The taps here aim at line n's middle as 3 + n * lh + lh / 2; with lh = 12 this gives 3 +
        // 12 + 6 = 21, the second line.
        breaks.pointer(20, 3 + lh + lh / 2);
        assertArrayEquals(new int[]{1, 1}, breaks.update(20));

        String text = "";
        for (int i = 0; i < 30; i++) {
            text += "word" + i + " ";
        }
        // A 100-pixel-wide view three lines tall cannot hold thirty words, so the first row fills
        // it. lastLine is the middle of the third visible line.
        MenuScreen list = menu(0, 2, 100, 3 * lh + 6);
        list.addText(0, 0, text, (Image[]) null, 1);
        list.addText(1, 0, "End", (Image[]) null, 2);
        list.refresh();
        int lastLine = 3 + 2 * lh + lh / 2;
        list.pointer(20, lastLine);
        assertArrayEquals("the long row fills the view", new int[]{1, 1}, list.update(20));
        // Down scrolls through the long row before the selection moves on, so it is pressed until
        // row 1 is selected, at most 50 times.
        for (int i = 0; i < 50 && list.selected == 0; i++) {
            list.onKey(DOWN, 0);
        }
        list.pointer(20, lastLine);
        assertArrayEquals("scrolled down to the last row", new int[]{1, 2}, list.update(20));

        // A text box scrolls line by line: down changes the picture, up brings it back.
        MenuScreen box = menu(1, 1, 100, 3 * lh + 6);
        box.addText(0, 0, text, (Image[]) null, 0);
        // A text box exposes no scroll position, so its rendered pixels stand for it.
        int[] top = render(box);
        box.onKey(DOWN, 0);
        assertFalse(Arrays.equals(top, render(box)));
        box.onKey(UP, 0);
        assertArrayEquals(top, render(box));
    }

    /**
     * Draws the menu at 0,0 into a new image of its own size. The pixels come back row by row, so
     * two renders are equal only when every pixel matches.
     */
    private static int[] render(MenuScreen m) {
        Image image = Image.createImage(m.width, m.height);
        Graphics g = image.getGraphics();
        m.draw(g, 0, 0);
        int[] pixels = new int[m.width * m.height];
        image.getRGB(pixels, 0, m.width, 0, 0, m.width, m.height);
        return pixels;
    }
}
