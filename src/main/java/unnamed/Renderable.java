/*
 * Contract for objects that update state, draw onto a Graphics, and reset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderable {
    void update();
    void draw(Graphics g);
    void reset();
}
