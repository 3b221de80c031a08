package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * An image pack that ImageLoader reads only when the descriptor names a pack mode. The layout of
 * a pack is not known here, so open() finds no image and ImageLoader falls back to the plain one.
 */
public final class PackFile {
    /**
     * True when a resource of that name is present.
     */
    public static boolean exists(String name) {
        // getResourceAsStream answers null when no resource has that name; the stream is opened
        // only to test this.
        InputStream in = PackFile.class.getResourceAsStream(name);
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (IOException e) {
            // A failing close still counts as present, since the resource was found.
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The name is not kept, so every pack behaves alike.
     */
    public PackFile(String name) {
    }

    /**
     * Always null: no pack layout is defined.
     */
    public Image open(String baseName) {
        return null;
    }
}
