/*
 * Loads packed images and animation data from bundled media resources on first use and keeps them
 * in static caches. initCaches reads only the entry count at the head of each pack and allocates
 * empty arrays of that size. getImage and getAnimation fill a slot the first time it is asked for,
 * using readMediaEntry to pull one entry's bytes out of a pack. initCaches must run before any
 * getter, since a null cache makes the getters return null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MediaLoader {
    /**
     * Image caches, one per entry of resourcePaths and in the same order; a null slot means that
     * entry has not been decoded yet.
     */
    private static Image[] animImages;
    private static Image[] backgroundImages;
    private static Image[] faceImages;

    private static Image[] headImages;
    private static Image[] iconImages;
    private static Image[] tileImages;

    /**
     * Raw animation chunks from /media/m_d_anu, each read by getAnimation the first time its index
     * is used.
     */
    private static byte[][] animData;

    /**
     * Animation objects cached per slot, sized from GameData.animSpecs by initCaches.
     */
    public static EntityTable[] drawables;

    private static EntityTable[] drawableCache;
    /**
     * The position in this array is also the type number taken by getImage and imagesFor, so its
     * order must match the switch in both methods.
     */
    public static final String[] resourcePaths = { "/media/m_g_anime",
            "/media/m_g_background", "/media/m_g_face", "/media/m_g_head",
            "/media/m_g_icon", "/media/m_g_tiles" };

    public MediaLoader() {
        initCaches();
    }

    public static void initCaches() {
        animImages = null;
        backgroundImages = null;
        faceImages = null;
        headImages = null;
        iconImages = null;
        tileImages = null;

        // Each pack begins with a four-byte entry count, and only that count is read here to size
        // the matching cache. A missing or unreadable pack is ignored and leaves its cache null,
        // which makes getImage return null for that type.
        for (int i = 0; i < 6; i++) {
            try {
                DataInputStream input = new DataInputStream(
                        MediaLoader.class.getResourceAsStream(
                                resourcePaths[i]));
                int count = input.readInt();
                switch (i) {
                case 0:
                    if (animImages == null) {
                        animImages = new Image[count];
                    }
                    break;
                case 1:
                    if (backgroundImages == null) {
                        backgroundImages = new Image[count];
                    }
                    break;
                case 2:
                    if (faceImages == null) {
                        faceImages = new Image[count];
                    }
                    break;
                case 3:
                    if (headImages == null) {
                        headImages = new Image[count];
                    }
                    break;
                case 4:
                    if (iconImages == null) {
                        iconImages = new Image[count];
                    }
                    break;
                case 5:
                    if (tileImages == null) {
                        tileImages = new Image[count];
                    }
                    break;
                }
                input.close();
            } catch (Exception e) {
            }

        }
        animData = null;
        try {
            DataInputStream input = new DataInputStream(MediaLoader.class
                    .getResourceAsStream("/media/m_d_anu"));
            if (animData == null) {
                animData = new byte[input.readInt()][];
            }
            input.close();
        } catch (Exception e) {
        }
        drawables = null;
        // If GameData.animSpecs cannot be read, the exception is swallowed, drawables stays null
        // and getAnimation returns null.
        try {
            if (drawables == null) {
                drawables = new EntityTable[GameData.animSpecs.length];
            }
        } catch (Exception e) {
        }
        drawableCache = null;
        try {
            if (drawableCache == null) {
                drawableCache = new EntityTable[GameData.drawableSpecs.length];
            }
        } catch (Exception e) {
        }
    }

    /**
     * Decodes an entry the first time it is asked for and returns the cached Image afterwards;
     * type picks the pack (0 to 5, as in resourcePaths) and index the entry inside it. An index
     * beyond the count read by initCaches is not caught here.
     */
    public static Image getImage(int type, int index) {
        if (imagesFor(type) == null) {
            return null;
        }
        if (imagesFor(type)[index] == null) {
            byte[] chunk = readMediaEntry(resourcePaths[type], index);
            imagesFor(type)[index] = Image.createImage(chunk, 0, chunk.length);
            return imagesFor(type)[index];
        }
        return imagesFor(type)[index];
    }

    /**
     * Builds the animation for a slot once: dataIndex picks the raw chunk in /media/m_d_anu, and
     * each value in drawIndices picks an image from the type 0 pack, in the order
     * SpriteAnimation.load receives them. If loading throws, the trace is printed and the slot
     * stays null, so a later call tries again.
     */
    public static EntityTable getAnimation(int slot, int dataIndex, int[] drawIndices) {
        if (drawables == null) {
            return null;
        }
        if (drawables[slot] == null) {
            byte[] animChunk = null;
            if (animData == null) {
                animChunk = null;
            } else {
                if (animData[dataIndex] == null) {
                    animData[dataIndex] = readMediaEntry("/media/m_d_anu", dataIndex);
                }
                animChunk = animData[dataIndex];
            }
            Image[] images = new Image[drawIndices.length];
            for (int i = 0; i < images.length; i++) {
                images[i] = getImage(0, drawIndices[i]);
            }
            try {
                drawables[slot] = SpriteAnimation.load(new DataInputStream(
                        new ByteArrayInputStream(animChunk)), images);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return drawables[slot];
        }
        return drawables[slot];
    }

    /**
     * A pack holds a count, then an 8-byte record (offset, size) per entry, then the data. For
     * index 2 the stream is at byte 4 after the count, skips 16 to byte 20 and reads the record up
     * to byte 28, and the offset is then skipped from byte 28, so offsets count from the end of
     * the entry's own record. Any failure returns null.
     */
    public static byte[] readMediaEntry(String resourceName, int index) {
        byte[] data = null;
        try {
            DataInputStream input = new DataInputStream(MediaLoader.class
                    .getResourceAsStream(resourceName));
            input.readInt();
            // 每个条目的索引占 8 字节：偏移量和长度
            input.skip(index << 3);
            int offset = input.readInt();
            int size = input.readInt();
            input.skip(offset);
            data = new byte[size];
            input.readFully(data, 0, size);
            input.close();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Maps a type number to its cache; any other number gives null.
     */
    private static Image[] imagesFor(int type) {

        switch (type) {
        case 0:
            return animImages;
        case 1:
            return backgroundImages;
        case 2:
            return faceImages;
        case 3:
            return headImages;
        case 4:
            return iconImages;
        case 5:
            return tileImages;
        }
        return null;
    }
}
