/*
 * Base for a drawable scene: subclasses implement update and render, while the final helpers paint
 * a full-screen background flash and shake the view. Each effect is timed by a public counter,
 * duration or shakeTime, which the helper counts down before clearing flashing or shaking.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Scene {
    public boolean flashing;
    public int bgColor;
    public int duration;
    public boolean shaking;
    public int shakeRange;
    public int shakeTime;

    private int shakeOffsetX;
    private int shakeOffsetY;
    public Actor[] actors;

    public int originX;
    public int originY;

    public byte weather;
    public String name;

    public abstract void update();

    public abstract void render(Graphics graphics);

    public final void drawBackground(Graphics graphics) {
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, 240, 320);
        // When the counter runs out, the flash ends.
        if (duration-- < 0) {
            flashing = false;
        }
    }

    public final void shake(Graphics graphics) {
        int dx = GameUtil.randomInRange(-shakeRange, shakeRange);
        int dy = GameUtil.randomInRange(-shakeRange, shakeRange);
        shakeOffsetX += dx;
        shakeOffsetY += dy;
        graphics.translate(dx, dy);
        // shakeTime is compared before it drops, so a value of 2 ends the shake on the fourth
        // call.
        if (shakeTime-- < 0) {
            shaking = false;
            graphics.translate(-shakeOffsetX, -shakeOffsetY);
        }
        shakeOffsetX = 0;
        shakeOffsetY = 0;
    }
}
