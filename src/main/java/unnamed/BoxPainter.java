/*
 * Fills a panel with a light color and outlines it three times, each outline one pixel further in
 * and in its own color, for a layered frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BoxPainter {
    public static void drawPanel(Graphics g, int x, int y, int w,
                                int h) {
        g.setColor(0xf9f1e7);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w, h);
        g.setColor(0x020820);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0xcc7e5e);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
    }
}
