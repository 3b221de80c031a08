/*
 * Shows two logo images in turn on a white screen, then frees them and hands over to
 * SoundPromptScreen. Each update counts frames, and every 21st frame advances to the next logo, so
 * the switch happens on update 42. State 1 is a pause page that stops music until any key returns
 * to the logos.
 */
package unnamed;

import cn.com.garrevel.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Renderable {

    private Image[] logos = new Image[2];
    private int logoIndex, frameCount;
    private byte state;

    public SplashScreen() {
        for (int i = 0; i < logos.length; i++) {
            logos[i] = GameUtil.loadImage("/logo/logo_" + i + ".png");
        }
    }
    
    public final void draw(Graphics graphics)
    {
        graphics.setFont(Fonts.font);
        switch (state) {
            
            case 0:
                // 绘制背景
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 240, 320);

                graphics.setColor(TextUtil.colors[logoIndex]);
                // A null logo leaves only the white fill.
                if (logos[logoIndex] != null) {
                    graphics.drawImage(logos[logoIndex], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            
            case 1:
                // 绘制背景
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);

                // 绘制文字
                graphics.setColor(0xFF0000);
                graphics.drawString("游戏暂停", 120, 145, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("按任意键继续", 120, 175, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }

    }
    
    // 动画更新，游戏逻辑
    public final void update()
    {
        
        // 根据当前的状态state执行不同的工作
        switch (state) {
            
            // 显示logo的状态
            case 0:
                
                frameCount ++;
                // The counter must pass 20, so each logo stays for 21 updates before frameCount
                // resets to 0.
                if(frameCount > 20) {
                    frameCount = 0;
                    logoIndex++;
                }

                // 动画结束,从内存释放已经显示的图片们
                if (logoIndex > 1) {
                    // Once logoIndex reaches 2, both images and the array are dropped before the
                    // next scene is built, so the collection below can reclaim them.
                    for (int i = 0; i < logos.length; i++) {
                        logos[i] = null;
                    }

                    // 释放logo数组本身占用的内存,以后的状态中已经不需要logo的数据，释放它以腾出内存
                    logos = null;

                    System.gc();

                    // 设置当前场景为声音开启提示
                    GameCanvas.scene = new SoundPromptScreen();

                }
                
                break;
            
            // 游戏暂停的状态
            case 1:
                
                // Music is stopped on every frame of the pause state; any press returns to the
                // logos, and input is cleared after each pass.
                GameState.music.stop();
                
                // 按任意键
                if (KeyState.pressedKeys != 0) {
                    // 恢复到状态0
                    state = 0;
                }
                
                // 释放输入
                KeyState.reset();
                
                break;
            default:
                break;
        }
    }
    
    public final void reset() {}
    
}
