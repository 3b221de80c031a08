/*
 * Asks whether to play sound while menu music starts. A yes or no key records the answer in
 * GameState.musicEnabled and moves to a MainMenu holding a new PauseScreen. State 1 shows a pause
 * page that stops the music until any key returns to the prompt.
 */
package unnamed;

import cn.com.garrevel.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class SoundPromptScreen implements Renderable {

    // 0等用户选择是否开启声音,1游戏暂停
    private byte state;

    public SoundPromptScreen() {
        GameState.music.loopCount = -1;
        GameState.music.load("/menu/menu.mid", 50);

        GameState.music.volume = 50;
        // Clearing keys here keeps a press from the previous screen from answering the prompt.
        KeyState.reset();
    }
    
    public final void draw(Graphics graphics) {
        
        graphics.setFont(Fonts.font);
        
        switch (state) {
            case 0:

                // 绘制背景
                graphics.setColor(0x000000);
                // Both pages fill the whole 240×320 screen before drawing text.
                graphics.fillRect(0, 0, 240, 320);
                
                // 绘制文字
                graphics.setColor(0xFFFFFF);
                graphics.drawString("是否开启声音", 120, 160, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0xFF0000);
                graphics.drawString("开启声音可能", 120, 185, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("影响游戏流畅性", 120, 210, Graphics.HCENTER | Graphics.TOP);
                
                // 绘制“是”
                // Labels sit in the two bottom corners, matching the soft keys checked in update.
                GameUtil.drawOutlinedString(graphics, "是", 5, 318, 0x24, 0, 0xECE7CB);
            
                // 绘制“否”
                GameUtil.drawOutlinedString(graphics, "否", 238, 318, 0x28, 0, 0xECE7CB);
            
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
        }

    }
    
    public final void update() {
        
        // Each state clears KeyState after every pass, so only presses made since the last frame
        // count.
        switch (state) {
            case 0:
                
                // 用户选择“是”
                if (KeyState.wasPressed(32768) || KeyState.wasPressed(49184)) {
                    GameState.musicEnabled = true;
                    GameCanvas.scene = new MainMenu(new PauseScreen());
                }

                // 用户选择“否”
                if (KeyState.wasPressed(65536)) {
                    // This check runs after the yes check, so if both are pressed in one frame,
                    // the no answer wins.
                    GameState.musicEnabled = false;
                    GameCanvas.scene = new MainMenu(new PauseScreen());
                }
                
                // 释放输入
                KeyState.reset();
                break;
            
            // Music is stopped on every frame of the pause page, not just once.
            case 1:

                // 游戏暂停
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
        }

    }
    
    public final void reset() {}
}
