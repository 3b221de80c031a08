/*
 * A title screen drawn from a loaded background with a blinking prompt, plus a second black screen
 * with two text lines. reset loads the image; update runs each frame, syncing music to the setting
 * and moving to a new MainMenu on a key press. draw paints whichever state is current.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.garrevel.GameCanvas;

public final class PauseScreen
    implements Renderable
{

    public PauseScreen()
    {
        state = 0;
    }

    public final void draw(Graphics g)
    {
        g.setFont(Fonts.font);
        switch(state)
        {
        case 0: 
            g.drawImage(background, 0, 0, 20);
            // The prompt is shown on two of every three frames, which makes it blink.
            if(frameCounter % 3 != 0)
                GameUtil.drawOutlinedString(g, "\u8BF7\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", 120, 285, 17, 0xff0000, 0);
            break;

        case 1: 
            g.setColor(0);
            // Clears a fixed 240x320 screen before drawing the text.
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xff0000);
            g.drawString("\u6E38\u620F\u6682\u505C", 120, 145, 17);
            g.drawString("\u6309\u4EFB\u610F\u952E\u7EE7\u7EED", 120, 175, 17);
            break;
        }
    }

    public final void update()
    {
        switch(state)
        {
        case 0:
            if(GameState.musicEnabled)
                GameState.music.play(GameState.music.track);
            else
                GameState.music.stop();
            if(KeyState.consumeKey(0x10000))
            {
                // Dropping the background reference and calling gc frees the image before the next
                // scene is built.
                background = null;
                System.gc();
                GameCanvas.scene = new MainMenu(new MenuScreen());
                KeyState.reset();
            }
            frameCounter++;
            // The counter wraps to 0 after 200, so the blink pattern restarts.
            if(frameCounter > 200)
                frameCounter = 0;
            if(KeyState.heldKeys != 0)
            {
                background = null;
                System.gc();
                GameCanvas.scene = new MainMenu(new MenuScreen());
                KeyState.reset();
            }
            break;

        case 1:
            GameState.music.stop();
            // Any press returns to state 0. The key state is reset every frame in this state.
            if(KeyState.pressedKeys != 0)
            {
                state = 0;
            }
            KeyState.reset();
            break;
        }
    }

    public final void reset()
    {
        // The progress values 0 and 100 bracket the image load.
        MainMenu.progress = 0;
        background = GameUtil.loadImage("/back.png");
        MainMenu.progress = 100;
    }

    private Image background;
    private byte state;
    private int frameCounter;
}
