/*
 * Tests ResourceStore directly rather than through the screens: placeholder filling, texts per
 * language, the volume kept in a record behind a static cache, and the tables that turn key codes
 * into actions and into typed characters per input mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The texts, the saved volume and the key mapping the screens and menus rest on.
 */
public class ResourceStoreTest {
    @BeforeClass
    public static void startGame() {
        // The records need a running MIDlet.
        GameRun.start();
    }

    @Test
    public void formatFillsTheArgumentsAndKeepsTheLineBreakForTheMenu() {
        String text = ResourceStore.format(ResourceStore.text(549), new String[] {"Ann", "Gold"});
        // The expected value holds a backslash followed by an n, not a newline character, so
        // format passes that pair through unchanged.
        assertEquals("This is you, Ann!\\nStatus: Gold", text);
        // Placeholders count from 0: {1} takes the second argument, b, and both of its places are
        // filled.
        assertEquals("every place of an argument is filled", "b-b",
                ResourceStore.format("{1}-{1}", new String[] {"a", "b"}));
    }

    @Test
    public void switchingTheLanguageSwitchesTheTexts() {
        // The finally block sets English back even when an assertion fails, since the first test
        // here compares with an English literal.
        try {
            ResourceStore.setLanguage(0);
            String english = ResourceStore.text(502);
            assertEquals("en", ResourceStore.getLanguage());
            ResourceStore.setLanguage(1);
            assertEquals("de", ResourceStore.getLanguage());
            assertNotEquals(english, ResourceStore.text(502));
            assertTrue(ResourceStore.text(502).length() > 0);
            ResourceStore.setLanguage(0);
            assertEquals(english, ResourceStore.text(502));
        } finally {
            ResourceStore.setLanguage(0);
        }
    }

    @Test
    public void theSavedVolumeIsReadOnTheNextRun() throws Exception {
        // volume is a private static field, so reflection with a null instance sets it; -1 makes
        // the next getVolume read the record again.
        Field cached = ResourceStore.class.getDeclaredField("volume");
        cached.setAccessible(true);
        cached.setInt(null, -1);
        assertEquals("3 until one is saved", 3, ResourceStore.getVolume());
        ResourceStore.saveVolume(2);
        // A new run starts with nothing read yet.
        cached.setInt(null, -1);
        assertEquals(2, ResourceStore.getVolume());
    }

    @Test
    public void keysGiveActionsAndTypeByInputMode() {
        // Arrows and fire act as the number keys 2, 8, 4, 6 and 5.
        assertEquals('2', ResourceStore.keyAction(-1));
        assertEquals('8', ResourceStore.keyAction(-2));
        assertEquals('4', ResourceStore.keyAction(-3));
        assertEquals('6', ResourceStore.keyAction(-4));
        assertEquals('5', ResourceStore.keyAction(-5));
        assertEquals('5', ResourceStore.keyAction('5'));
        // Fire types nothing, which tells it from the key '5' on the input screens.
        assertNull(ResourceStore.lookupKey(-5, 1));
        assertEquals("jkl5", ResourceStore.lookupKey('5', 1));
        assertEquals("7", ResourceStore.lookupKey('7', 3));
        assertTrue(ResourceStore.lookupKey('1', 2).indexOf('@') >= 0);
        assertFalse(ResourceStore.lookupKey('1', 0).indexOf('@') >= 0);
    }
}
