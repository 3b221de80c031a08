package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implementation of an animation player. Renders animations to screen and provides
 * information about the current animation.
 */
public abstract class FrameRenderer {
    /**
     * All frame, part and marker tables come from the shared EntityTable; this class keeps only
     * playback position.
     */
    private int animIndex;
    private EntityTable data;
    private int frameCount;
    private int frame;
    private int loopFrame;
    /**
     * Counts up to the frame's duration, then advance() moves to the next frame.
     */
    private int subFrame; // ticks spent on the current frame
    private int frameIndex;
    /**
     * Shared result arrays: callers of findMarker and getFrameBounds get the same array each time,
     * overwritten by the next call.
     */
    private int[] markerBuf = new int[4];
    private int[] boundsBuf = new int[4];

    public FrameRenderer(EntityTable data) {
        this.data = data;
    }

    /**
     * Set the animation ID
     */
    public final void setAnimation(int id) {
        this.animIndex = id;
        id <<= 1;
        // animFrameRanges holds a first and last frame index per animation, so entries 4 and 7
        // give 4 frames.
        frameCount = data.animFrameRanges[1 + id] - data.animFrameRanges[id] + 1;
        setFrame(0);
    }

    public final int getAnimation() {
        return this.animIndex;
    }

    public final int getFrameCount() {
        return this.frameCount;
    }

    public final int getFrame() {
        return this.frame;
    }

    /**
     * Frame to go to when animations finishes
     *
     * @see #getFrameCount()
     */
    public final int getLoopFrame() {
        return this.loopFrame;
    }

    public final int[] getFrameBounds() {
        // animFrames has 4 entries per frame; entry 0 is the index into the part and size tables.
        frameIndex = data.animFrames[data.animFrameRanges[animIndex << 1] + frame << 2];
        for (int i = 0; i < 4; i++) {
            boundsBuf[i] = data.frameBounds[(frameIndex << 2) + i];
        }
        return boundsBuf;
    }

    /**
     * Sets the current frame to the one provided and resets the duration
     */
    public final void setFrame(int frame) {
        this.frame = frame;
        subFrame = 0;
        // Cached so draw and the marker lookups need not repeat the table lookups.
        frameIndex = data.animFrames[data.animFrameRanges[animIndex << 1] + frame << 2];
    }

    /**
     * Sets the frame which the renderer jumps to when the animation finishes
     *
     * @see #getFrameCount()
     * @param frame wrap frame (negative for no wrapping)
     */
    public final void setLoopFrame(int frame) {
        loopFrame = frame;
    }

    public final int countMarkers() {
        int count = 0;
        // framePartRanges holds a start and end pair per frame into frameParts, where each part
        // takes 4 entries.
        int current = data.framePartRanges[frameIndex << 1];
        int end = data.framePartRanges[(frameIndex << 1) + 1];

        while (current < end) {
            // Skips module, x and y to read only the part's type byte.
            current += 3;
            if ((byte) data.frameParts[current++] == FrameRenderer.HOTSPOT) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the position and size of the index-th hotspot part (zero-based, hotspots only), or
     * null if there are fewer.
     */
    public final int[] findMarker(int index) {
        int markerIndex = -1;
        int current = data.framePartRanges[frameIndex << 1];
        int end = data.framePartRanges[(frameIndex << 1) + 1];
        int x, y, sizeIndex, partFlags;
        byte dataType;

        while (current < end) {
            // Read the modification structure.
            sizeIndex = data.frameParts[current++];
            x = data.frameParts[current++];
            y = data.frameParts[current++];

            partFlags = data.frameParts[current++];

            // Is it the special type?
            dataType = (byte) partFlags;
            if (dataType == FrameRenderer.HOTSPOT) {
                markerIndex++;

                if (markerIndex == index) {
                    // markerSizes holds a width and height pair per entry.
                    sizeIndex <<= 1;
                    markerBuf[2] = data.markerSizes[sizeIndex];
                    markerBuf[3] = data.markerSizes[sizeIndex + 1];

                    // Check for horizontal or vertical flip
                    if ((dataType = getFlipMode()) == FrameRenderer.FLIP_H) {
                        // Mirrors around the origin: x = 5 with width 10 becomes -15, so the part
                        // spans -15 to -5.
                        x = -x - markerBuf[2];
                    } else if (dataType == FrameRenderer.FLIP_V) {
                        y = -y - markerBuf[3];
                    } else if (dataType == FrameRenderer.FLIP_HV) {
                        x = -x - markerBuf[2];
                        y = -y - markerBuf[3];
                    }

                    markerBuf[0] = x;
                    markerBuf[1] = y;

                    // Data will be returned as a table of size 4:
                    //  * 0 & 1 = drawing x and y position
                    //  * 2 & 3 = object size (x & y)
                    return markerBuf;
                }
            }
        }
        return null;
    }

    /**
     * Advances the animation by one tick
     */
    public final void advance() {
        // animFrames entry 1 of a frame is its duration in ticks.
        int index = data.animFrameRanges[animIndex << 1] + frame;
        // subFrame starts at 0 after setFrame, so the frame shows until it reaches the duration.
        if (subFrame < data.animFrames[(index << 2) + 1]) {
            subFrame++;
            return;
        }
        // On the last frame the animation either ends, or jumps to loopFrame; subtracting 1
        // cancels the +1 below.
        if (frame >= frameCount - 1) {
            if (loopFrame < 0) {
                // The frame stays on the last one; subFrame is not advanced.
                onAnimationEnd();
                return;
            }
            frame = loopFrame - 1;
        }
        setFrame(frame + 1);
        // After a frame change subFrame starts at 1, so later frames last one tick fewer than the
        // first.
        subFrame++;
    }

    /**
     * Renders the current frame to the screen.
     */
    public final void draw(Graphics graphics) {
        byte mirror;
        int imageIndex;
        byte flip;
        byte combined;
        int moduleX;
        int moduleY;
        int moduleWidth;
        int moduleHeight;
        int transform;
        int partX;
        int partY;
        short moduleIndex;
        byte partFlags;
        int offset;

        int index = data.framePartRanges[frameIndex << 1];
        int end = data.framePartRanges[(frameIndex << 1) + 1];
        while (index < end) {
            // Read the modification structure.
            moduleIndex = data.frameParts[index++];
            partX = data.frameParts[index++];
            partY = data.frameParts[index++];

            // Low bit 0 means an image part; odd values select the shape kinds handled below.
            partFlags = (byte) data.frameParts[index++];

            // Direct copy operation
            if ((partFlags & 1) == 0) {
                // Pick up the index and the mirror type.
                imageIndex = (byte) ((partFlags & 0xf8) >> 3);
                mirror = (byte) (partFlags & 0x07);
                transform = mirror >> 1;

                // Store the animation frame's position.
                offset = moduleIndex << 2;
                moduleX = data.modules[offset++];
                moduleY = data.modules[offset++];
                moduleWidth = data.modules[offset++];
                moduleHeight = data.modules[offset];

                // Combine the part's own flip with the renderer's flip
                flip = getFlipMode();
                // The same flip twice cancels out; two different flips leave the flips that only one
                // of them has: horizontal and vertical make a 180 degree turn, both ways and
                // horizontal leave vertical.
                if (transform == flip) {
                    combined = 0;
                } else if (transform != 0 && flip != 0) {
                    combined = (byte) (transform ^ flip);
                } else {
                    combined = (byte) (transform + flip);
                }

                // Maps the combined flip onto the Sprite transform constants named beside each
                // case.
                switch (combined) {
                    case 1:
                        transform = 2; // TRANS_MIRROR
                        break;
                    case 2:
                        transform = 1; // TRANS_MIRROR_ROT180
                        break;
                    case 3:
                        transform = 3; // TRANS_ROT180
                        break;
                    default:
                        transform = 0; // TRANS_NONE
                        break;
                }

                // Check for horizontal or vertical flip
                if (flip == FrameRenderer.FLIP_H) {
                    partX = -partX - moduleWidth;
                } else if (flip == FrameRenderer.FLIP_V) {
                    partY = -partY - moduleHeight;
                } else if (flip == FrameRenderer.FLIP_HV) {
                    partX = -partX - moduleWidth;
                    partY = -partY - moduleHeight;
                }

                // getOriginX and getOriginY shift from animation space to screen space only after
                // the flip.
                partX = partX + getOriginX();
                partY = partY + getOriginY();

                // And draw the image!
                graphics.drawRegion((Image) data.images[imageIndex], moduleX, moduleY, moduleWidth,
                        moduleHeight, transform, partX, partY, 20);

                // If arc
            } else if (partFlags == 1 || partFlags == 3) {
                // Read in the size, angles and colour.
                offset = moduleIndex * 5;

                int width = data.arcs[offset++];
                int height = data.arcs[offset++];
                int startAngle = data.arcs[offset++];
                int arcAngle = data.arcs[offset++];
                int color = data.arcs[offset];

                boolean fill = partFlags == 3;

                // Check for flip
                if ((flip = getFlipMode()) == FrameRenderer.FLIP_H) {
                    partX = -partX - width;
                    // Mirroring swaps the angle range around 90 degrees: start 0 with arc 90
                    // becomes start 90.
                    startAngle = (180 - (startAngle + arcAngle)) % 360;
                } else if (flip == FrameRenderer.FLIP_V) {
                    partY = -partY - height;
                    // Mirroring around the horizontal axis: start 0 with arc 90 becomes start 270.
                    startAngle = (360 - (startAngle + arcAngle)) % 360;
                } else if (flip == FrameRenderer.FLIP_HV) {
                    partX = -partX - width;
                    partY = -partY - height;
                    // Flipping both ways is a half turn, so only the start angle moves and the
                    // extent is unchanged.
                    startAngle = (startAngle + 180) % 360;
                }

                partX = partX + getOriginX();
                partY = partY + getOriginY();

                graphics.setColor(color);
                if (fill) {
                    graphics.fillArc(partX, partY, width, height, startAngle, arcAngle);
                } else {
                    graphics.drawArc(partX, partY, width, height, startAngle, arcAngle);
                }

                // If round rectangle
            } else if (partFlags == 11 || partFlags == 13) {
                // Read in the size, corner arcs and colour.
                offset = moduleIndex * 5;

                int width = data.roundRects[offset++];
                int height = data.roundRects[offset++];
                int arcWidth = data.roundRects[offset++];
                int arcHeight = data.roundRects[offset++];
                int color = data.roundRects[offset];

                boolean fill = partFlags == 13;

                // Check for horizontal or vertical flip
                if ((flip = getFlipMode()) == FrameRenderer.FLIP_H) {
                    partX = -partX - width;
                } else if (flip == FrameRenderer.FLIP_V) {
                    partY = -partY - height;
                } else if (flip == FrameRenderer.FLIP_HV) {
                    partX = -partX - width;
                    partY = -partY - height;
                }

                partX = partX + getOriginX();
                partY = partY + getOriginY();

                graphics.setColor(color);
                if (fill) {
                    graphics.fillRoundRect(partX, partY, width, height, arcWidth, arcHeight);
                } else {
                    graphics.drawRoundRect(partX, partY, width, height, arcWidth, arcHeight);
                }

                // If rectangle
            } else if (partFlags == 7 || partFlags == 9) {
                // Read in the size and colour
                offset = moduleIndex * 3;
                int width = data.rects[offset++];
                int height = data.rects[offset++];
                int color = data.rects[offset];
                boolean fill = partFlags == 9;

                graphics.setColor(color);

                // Check for horizontal or vertical flip
                if ((flip = getFlipMode()) == FrameRenderer.FLIP_H) {
                    partX = -partX - width;
                } else if (flip == FrameRenderer.FLIP_V) {
                    partY = -partY - height;
                } else if (flip == FrameRenderer.FLIP_HV) {
                    partX = -partX - width;
                    partY = -partY - height;
                }

                partX = partX + getOriginX();
                partY = partY + getOriginY();

                // Fill or draw with solid colour
                if (fill) {
                    graphics.fillRect(partX, partY, width, height);
                } else {
                    graphics.drawRect(partX, partY, width, height);
                }

                // If line
            } else if (partFlags == 5) {
                // lines holds 3 entries per line: end x, end y and colour; the part's x and y
                // are the start.
                offset = moduleIndex * 3;
                int lineEndX = data.lines[offset++];
                int lineEndY = data.lines[offset++];
                int color = data.lines[offset];

                // Check for horizontal or vertical flip
                if ((flip = getFlipMode()) == FrameRenderer.FLIP_H) {
                    // A line has no width, so both end points are simply negated around the
                    // origin.
                    partX = -partX;
                    lineEndX = -lineEndX;
                } else if (flip == FrameRenderer.FLIP_V) {
                    partY = -partY;
                    lineEndY = -lineEndY;
                } else if (flip == FrameRenderer.FLIP_HV) {
                    partX = -partX;
                    lineEndX = -lineEndX;
                    partY = -partY;
                    lineEndY = -lineEndY;
                }

                int startX = partX + getOriginX();
                int endX = lineEndX + getOriginX();
                int startY = partY + getOriginY();
                int endY = lineEndY + getOriginY();

                graphics.setColor(color);
                graphics.drawLine(startX, startY, endX, endY);
            }
        }
    }

    /**
     * Upper-left point of animation origin
     */
    protected abstract int getOriginX();

    /**
     * Upper-left point of animation origin
     */
    protected abstract int getOriginY();

    /**
     * The way the animation is mirrored
     *
     * @see #FLIP_NONE
     * @see #FLIP_H
     * @see #FLIP_V
     * @see #FLIP_HV
     */
    protected abstract byte getFlipMode();

    /**
     * Called when the animation finishes and no loop frame is set.
     *
     * @see #getFrameCount()
     * @see #setLoopFrame(int)
     */
    protected abstract void onAnimationEnd();

    /**
     * Part type of a marker (hotspot) entry.
     */
    public static final int HOTSPOT = 15;

    /**
     * No mirroring is applied to this image.
     */
    public static final byte FLIP_NONE = 0;

    /**
     * The image will be <em>horizontally</em> flipped.
     */
    public static final byte FLIP_H = 1;

    /**
     * The images will be <em>vertically</em> flipped.
     */
    public static final byte FLIP_V = 2;

    /**
     * Both horizontal and vertical flip is applied to this image.
     */
    public static final byte FLIP_HV = FLIP_H ^ FLIP_V;
}
