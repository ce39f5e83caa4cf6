/*
 * Loads a frame table and its atlas image from a binary resource, then draws single frames by
 * cutting their rectangle out of the atlas.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private short[][] frames;
    private Image image;

    public SpriteSheet() {
    }

    public SpriteSheet(String path, boolean loadImage) {
        // Passes true, so the atlas image is always loaded.
        load(path, true);
    }

    public final int getFrameWidth(int frame) {
        // Each frame is x, y, width and height in the atlas, so index 2 is the width.
        return frames[frame][2];
    }

    public final int getFrameHeight(int frame) {
        return frames[frame][3];
    }

    private void load(String path, boolean loadImage) {
        try {
            InputStream r = this.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(r);
            int nbFrame;
            // Skips a leading int, then reads the atlas path and the frame count; each frame's
            // four ints are narrowed to short.
            dis.readInt();

            String atlasPath = dis.readUTF();
            nbFrame = dis.readInt();

            if(loadImage) {
                image = Image.createImage("/" + atlasPath);
            }

            frames = new short[nbFrame][];
            for (int i = 0; i < nbFrame; ++i) {
                frames[i] = new short[]{(short)dis.readInt(), (short)dis.readInt(), (short)dis.readInt(), (short)dis.readInt()};
            }
            dis.close();
        } catch (Throwable e) {
            // Failures are rethrown unchecked.
            throw rethrow(e);
        }
    }

    /**
     * drawFrame must not be called after this.
     */
    public final void release() {
        image = null;
        frames = null;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y) {
        // Copies the region untransformed, with its top-left corner at x, y.
        g.drawRegion(image, frames[frame][0], frames[frame][1], frames[frame][2], frames[frame][3], 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
