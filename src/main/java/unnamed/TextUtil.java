/*
 * Static helpers that draw pairs of strings in one colour, either at positions and anchors the
 * caller gives or as a footer in the bottom corners.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextUtil {
    public static final int[] colors = { 0xFFFFFF, 0xFFFFFF, 0xFFFFFF };

    static {
        String[] blanks = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    }

    public static void drawTwoStrings(Graphics g, String s1, String s2, int color, int x1, int y1, int x2, int y2,
            int anchor1, int anchor2) {

        g.setColor(color);
        g.drawString(s1, x1, y1, anchor1);
        g.drawString(s2, x2, y2, anchor2);
    }

    public static void drawFooter(Graphics graphics, String left, String right, int color) {
        graphics.setColor(color);

        // Draw the strings in the bottom corners.
        graphics.drawString(left, 5, 318, Graphics.LEFT | Graphics.BOTTOM);
        // Both strings rest on y 318, two pixels above the 320-pixel screen bottom, and x 238
        // mirrors the left inset of 5 across the 240-pixel width.
        graphics.drawString(right, 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
    }
}
