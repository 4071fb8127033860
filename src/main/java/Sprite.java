import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture made of part images, with one or more frames. Frame data is a short array: the frame
 * count, then for each frame its part count followed by five shorts per part: the part image
 * (entry in pack 2), flags (bit 0 draws the image mirrored), x and y of the image's top-left
 * relative to the anchor point, and one unused short.
 */
public final class Sprite {

    /** Part images by entry, loaded once. */
    private static final Hashtable images = new Hashtable();

    /** One frame set per state; only menu icons have more than one. */
    private final short[][] states;
    /** Per state, the index of each frame's first part. */
    private final int[][] offsets;
    private final boolean bounce;
    private final boolean animated;
    private int state;
    private int frame;
    private int time;
    // Bounding box of all parts of all frames, relative to the anchor.
    private int left = Integer.MAX_VALUE;
    private int top = Integer.MAX_VALUE;
    private int right = Integer.MIN_VALUE;
    private int bottom = Integer.MIN_VALUE;

    /**
     * A sprite with one frame set. With bounce, animate moves it up and down a few pixels.
     */
    public Sprite(short[] frames, boolean bounce) {
        this(new short[][]{frames}, bounce, false);
    }

    /**
     * A menu icon with one frame set per state. When animated, animate cycles its frames, or
     * blinks it when the state has a single frame.
     */
    public Sprite(short[][] states, boolean animated) {
        this(states, false, animated);
    }

    private Sprite(short[][] states, boolean bounce, boolean animated) {
        this.states = states;
        this.bounce = bounce;
        this.animated = animated;
        offsets = new int[states.length][];
        for (int s = 0; s < states.length; s++) {
            short[] data = states[s];
            int count = data.length > 0 ? data[0] : 0;
            offsets[s] = new int[count];
            int pos = 1;
            for (int f = 0; f < count; f++) {
                int parts = data[pos++];
                offsets[s][f] = pos;
                for (int p = 0; p < parts; p++, pos += 5) {
                    Image image = partImage(data[pos]);
                    if (image != null) {
                        left = Math.min(left, data[pos + 2]);
                        top = Math.min(top, data[pos + 3]);
                        right = Math.max(right, data[pos + 2] + image.getWidth());
                        bottom = Math.max(bottom, data[pos + 3] + image.getHeight());
                    }
                }
            }
        }
        if (left > right) {
            left = top = right = bottom = 0;
        }
    }

    /**
     * Reads frame data; a missing resource gives a sprite without frames.
     */
    public static short[] loadFrames(int id) {
        DataInputStream in = ResourceStore.openStream(id);
        short[] data = new short[64];
        int size = 0;
        if (in != null) {
            try {
                int frames = in.readShort();
                data[size++] = (short) frames;
                for (int f = 0; f < frames; f++) {
                    int parts = in.readShort();
                    int length = size + 1 + parts * 5;
                    if (length > data.length) {
                        short[] grown = new short[length + 64];
                        System.arraycopy(data, 0, grown, 0, size);
                        data = grown;
                    }
                    data[size++] = (short) parts;
                    while (size < length) {
                        data[size++] = in.readShort();
                    }
                }
                in.close();
            } catch (IOException e) {
                size = 0;
            }
        }
        if (size == 0) {
            return new short[]{0};
        }
        short[] result = new short[size];
        System.arraycopy(data, 0, result, 0, size);
        return result;
    }

    /**
     * Loads a PNG and, when count is above 1, returns piece index of its count equal pieces side
     * by side.
     */
    public static Image loadImage(int id, int index, int count) {
        Image image = ResourceStore.loadImage(id);
        if (image == null || count <= 1) {
            return image;
        }
        int width = image.getWidth() / count;
        return Image.createImage(image, index * width, 0, width, image.getHeight(), 0);
    }

    private static Image partImage(int entry) {
        Integer key = new Integer(entry);
        Image image = (Image) images.get(key);
        if (image == null && (image = ResourceStore.loadImage(131072 + entry)) != null) {
            images.put(key, image);
        }
        return image;
    }

    /**
     * Picks the state of a menu icon, or else the frame; frame numbers wrap around.
     */
    public void setFrame(int n) {
        if (states.length > 1) {
            state = Math.max(0, Math.min(n, states.length - 1));
            frame = 0;
        } else {
            int count = offsets[0].length;
            frame = count > 0 ? (n % count + count) % count : 0;
        }
    }

    public void animate(int ms) {
        time += ms;
        if (animated && offsets[state].length > 1) {
            frame = time / 250 % offsets[state].length;
        }
    }

    /**
     * Draws the current frame with its anchor point at x, y.
     */
    public void draw(Graphics g, int x, int y) {
        short[] data = states[state];
        int[] starts = offsets[state];
        if (frame >= starts.length || animated && starts.length == 1 && (time / 400 & 1) != 0) {
            return;
        }
        if (bounce) {
            int phase = time / 150 % 6;
            y -= phase < 3 ? phase : 6 - phase;
        }
        int pos = starts[frame];
        for (int end = pos + data[pos - 1] * 5; pos < end; pos += 5) {
            Image image = partImage(data[pos]);
            if (image == null) {
                continue;
            }
            if ((data[pos + 1] & 1) != 0) {
                // Transform 2 is TRANS_MIRROR.
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + data[pos + 2], y + data[pos + 3],
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(image, x + data[pos + 2], y + data[pos + 3], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    /** Distance from the left edge of the bounding box to the anchor point. */
    public int getAnchorX() {
        return -left;
    }

    /** Distance from the top edge of the bounding box to the anchor point. */
    public int getAnchorY() {
        return -top;
    }

    /** The frame data of the current state. */
    public short[] getFrames() {
        return states[state];
    }

    /** Index in getFrames() of the current frame's first part. */
    public int getFrameOffset() {
        return frame < offsets[state].length ? offsets[state][frame] : 0;
    }
}
