import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map of 24x12 pixel tiles cut from one image, numbered left to right and then top to bottom.
 * Negative tile numbers draw nothing.
 */
public final class TileMap {

    private final Image tiles;
    private final byte[] map;
    private final int cols;
    private final int rows;

    public TileMap(Image tiles, byte[] map, int cols) {
        this.tiles = tiles;
        this.map = map;
        this.cols = cols;
        rows = cols > 0 ? map.length / cols : 0;
    }

    /**
     * Draws the tiles of the view whose top-left in map pixels is viewX, viewY into the screen
     * rectangle x, y, w, h.
     */
    public void draw(Graphics g, int x, int y, int w, int h, int viewX, int viewY) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        if (tiles == null) {
            g.setColor(0x3070C0);
            g.fillRect(x, y, w, h);
        } else {
            int perRow = tiles.getWidth() / 24;
            int count = perRow * (tiles.getHeight() / 12);
            int lastCol = Math.min(cols, (viewX + w + 23) / 24);
            int lastRow = Math.min(rows, (viewY + h + 11) / 12);
            for (int r = Math.max(0, viewY / 12); r < lastRow; r++) {
                for (int c = Math.max(0, viewX / 24); c < lastCol; c++) {
                    int t = map[r * cols + c];
                    if (t >= 0 && t < count) {
                        g.drawRegion(tiles, t % perRow * 24, t / perRow * 12, 24, 12, 0,
                                x + c * 24 - viewX, y + r * 12 - viewY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
