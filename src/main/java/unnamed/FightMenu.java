/*
 * Builds a fight-menu sprite animation from the given image and a loaded gang image, places it at
 * a fixed point and stops it. Activating or deactivating sets the state and the shown animation
 * together. Painting draws only while visible and, in state 0, counts animFrame up to 8.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightMenu {
    public SpriteAnimation menu;
    public byte state;
    public boolean visible;
    private int animFrame;

    FightMenu(Image image) {
        Image[] images = new Image[2];
        images[0] = image;
        images[1] = GameUtil.loadImage("/fight/gang.png");
        menu = new SpriteAnimation("/fight/fightMenu.anu", images);
        menu.setPosition(120, 183);
        menu.stop(-1);

        // Clears the local array slots once the sprite has been built from them.
        images[0] = null;
        images[1] = null;

        animFrame = 0;
    }

    // 功能：切换到状态 2 并显示第 2 帧
    final void activate() {
        state = 2;
        menu.setAnimation(2);
    }
        
    // 功能：切换到状态 0 并显示第 0 帧
    final void deactivate() {
        state = 0;
        menu.setAnimation(0);
    }
        
    // 功能：恢复所有属性默认值
    final void resetAll() {
        animFrame = 0;
        state = 0;
        menu.setAnimation(0);
    }
        
    // 可见时绘制菜单；状态 0 下计数最多累加到 8
    final void paintMenu(Graphics graphics) {
        if (visible) {
            menu.render(graphics);
            if (state == 0) {
                if (animFrame < 8) {
                    animFrame++;
                }
            }
        }
    }
}
