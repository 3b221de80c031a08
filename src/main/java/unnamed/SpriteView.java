package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws single frames of a strip image.
 * The desired portion of the image is drawn over a clipped region.
 */
public final class SpriteView {

    //---------//
    // Members //
    //------------------------------------------------------------------------//

    private Image image;
    /**
     * Horizontally mirrored copy of the strip, made once when the sprite is created.
     */
    private Image mirroredImage;

    /**
     * The x-axis offset of the drawn frame.
     */
    private byte offsetX;

    /**
     * The y-axis offset of the drawn frame.
     */
    private byte offsetY;

    /**
     * The x-axis offset the sprite was set up with.
     */
    private byte prevOffsetX;

    private short frameWidth;
    private short frameHeight;

    /**
     * The strip layout: 0 for frames stacked vertically, otherwise frames
     * side by side.
     */
    private byte mode = 0;

    //--------------//
    // Constructors //
    //------------------------------------------------------------------------//

    /**
     * Initializes the sprite with an image.
     *
     * @param resource - the name of the image
     * @param x - unused
     * @param y - unused
     * @param transforms - unused
     * @param frames - unused
     */
    public SpriteView(
            String resource, int x, int y, int transforms, byte frames)
    {
        // Both offsets start at zero, so frames are drawn with no shift.
        int initialOffsetY = 0;
        int initialOffsetX = 0;

        /* Read the image and initial offset. */
        image = GameUtil.loadImage(resource);
        mirroredImage = Image.createImage(image, 0, 0,
                image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
        offsetX = (byte)initialOffsetX;
        offsetY = (byte)initialOffsetY;

        /* Set the frame dimensions. */
        frameWidth = (short)image.getWidth();
        // The strip is taken to hold two frames stacked vertically, so each frame is half the
        // image height.
        frameHeight = (short)(image.getHeight()/2);

        /* Setup the sprite. */
        mode = 0;
        prevOffsetX = offsetX;
    }

    //---------//
    // Methods //
    //------------------------------------------------------------------------//

    /**
     * Draws one frame of the strip, clipped to the frame's size.
     *
     * @param index - the frame to draw
     * @param g - the Graphics object to draw on
     * @param x - unused
     * @param y - the y position
     * @param leftAlign - unused
     */
    public final void drawFrame(int index,
                                Graphics g,
                                int x, int y,
                                boolean leftAlign)
    {
        /* Set the clipping region and draw the image at the appropriate 
         * location.
         */
        g.setClip(188 - offsetX, y - offsetY,
                  frameWidth, frameHeight);
        // The image is shifted so the chosen frame lands in the clip window; frame n is n frame
        // heights (or widths) down (or across) the strip.
        if(mode == 0) {
            g.drawImage(image,
                        188 - offsetX,
                        y - offsetY - index*frameHeight,
                        Graphics.TOP|Graphics.LEFT);
        }
        else {
            g.drawImage(image,
                        188 - offsetX - index*frameWidth,
                        y - offsetY,
                        Graphics.TOP|Graphics.LEFT);
        }
        // Restores the full 240x320 screen clip for later drawing.
        g.setClip(0, 0,
                  240, 320);
    }
}
