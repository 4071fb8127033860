import javax.microedition.lcdui.Graphics;

/**
 * Random numbers, fixed point with 8 fraction bits, the box frames and the texts for days away.
 */
public final class Random {
    private static final java.util.Random random = new java.util.Random();

    /**
     * A number from 0 to Integer.MAX_VALUE.
     */
    public static int nextInt() {
        return random.nextInt() >>> 1;
    }

    public static int toFixed(int value) {
        return value << 8;
    }

    public static int fromFixed(int value) {
        return value >> 8;
    }

    /**
     * Multiplies a fixed point value by a factor of 256ths.
     */
    public static int scale(int factor, int value) {
        return factor * value >> 8;
    }

    /**
     * The space kept free on each side of the menus.
     */
    public static int margin() {
        return 5;
    }

    /**
     * Applies the saved volume to the music that plays.
     */
    public static void applySettings() {
        ResourceStore.setVolume(ResourceStore.getVolume());
    }

    /**
     * A frame of two lines around the box. Style 4 adds a tail at the lower left corner that points
     * to a speaker on the left, style 8 one at the lower right; 0 has none.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int style) {
        graphics.setColor(0x20303a);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        int bottom = y + height - 1;
        if (style == 4) {
            graphics.fillTriangle(x + 8, bottom, x + 20, bottom, x, bottom + 10);
        } else if (style == 8) {
            graphics.fillTriangle(x + width - 20, bottom, x + width - 8, bottom, x + width, bottom + 10);
        }
    }

    /**
     * The text id that names a time away of the given days: one day, two days, a week or more, a
     * month or more; -1 for the gaps that have no text.
     */
    public static int messageForDays(int days) {
        if (days == 1 || days == 2) {
            return 683 + days;
        }
        if (days >= 30) {
            return 687;
        }
        return days >= 7 ? 686 : -1;
    }
}
