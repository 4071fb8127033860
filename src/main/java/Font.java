import javax.microedition.lcdui.Graphics;

/**
 * A text font drawn with the phone's own fonts in the colour the graphics has.
 */
public final class Font {
    private final javax.microedition.lcdui.Font font;

    /**
     * size is one of javax.microedition.lcdui.Font's SIZE_ values.
     */
    public Font(int size) {
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_PLAIN, size);
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public int getHeight() {
        return font.getHeight();
    }

    public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.drawString(text, x, y, anchor);
    }
}
