/*
 * Title menu with a pause screen; reset must run before draw, because draw uses the images and
 * text pages that reset loads. phase picks the menu (0) or the pause screen (1), and inside the
 * menu state picks the overlay: 1 the main list, 2 the save slots, 3 the sound toggle, 4 help, 5
 * about, 6 quit confirmation, 7 a loading notice and 8 a no-record notice. update reads keys and
 * changes menuIndex, subIndex and state; a confirmed main-list choice is stored in actionRequested
 * and carried out by the next draw through handleMenuAction. Starting or loading a game replaces
 * GameCanvas.scene with a MainMenu.
 */
package unnamed;

import cn.com.garrevel.GameCanvas;
import cn.com.garrevel.GameMIDlet;

import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Renderable {
    // 主菜单选项（0-6）
    private int menuIndex = 6;
    // 读取记录选项（0-3）
    private int subIndex;
    /**
     * Counts ticks while the no-record notice (state 8) is shown, and goes back to 0 when it
     * closes.
     */
    private int idleTicks;

    private byte animFrame;
    /**
     * Overlay selector inside phase 0; the sound, help, about, quit and slot overlays all return
     * to 1 when closed.
     */
    private byte state = 1;
    /**
     * Pending choice on the sound overlay; written to GameState.musicEnabled only when confirmed,
     * and reloaded from it when cancelled.
     */
    private boolean soundOn;

    private Image wordsImage;
    private Image motionImage;
    private Image bubbleImage;
    private Image selectImage;
    private Image motion1Image;
    private HelpText helpPage;
    private HelpText aboutPage;

    /**
     * 0 shows the menu, 1 the pause screen; reset sets it to 0.
     */
    private byte phase;
    /**
     * Set to 1 by update when a main-list item is confirmed; draw clears it and runs
     * handleMenuAction.
     */
    private int actionRequested = 0;
    /**
     * Rectangle of the framed backdrop, set on each draw to x 35, y 60, 170 by 240.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    public MenuScreen() {
        new Random();
        clipX = 0;
        clipY = 0;
        clipWidth = 0;
        clipHeight = 0;
        int[] ids = {1, 21, 24, 49, 79, 81, 82, 83, 84, 85, 86, 87, 88, 89};
        animFrame = 0;
        // soundOn starts as the current music setting, so the sound overlay opens showing it.
        soundOn = GameState.musicEnabled;
    }

    public final void draw(Graphics g) {
        g.setFont(Fonts.defaultFont);
        switch(phase) {
                case 0: {
            // A selection made in update() is acted on here, on the next draw, so the action runs
            // while the frame is painted, once.
            if(this.actionRequested != 0) {
                this.actionRequested = 0;
                this.handleMenuAction();
            }

            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            // The backdrop is centred on x 120: 120 - 85 gives 35, and 35 + 170 ends at 205.
            this.clipX = (120 - 85);
            this.clipY = (200 - 140);
            this.clipWidth = 170;
            this.clipHeight = 240;
            g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);

            int i;
            // Each pass draws two rows of motionImage: plain and mirrored (transform 2) copies
            // meet at x 120, and the second row uses transforms 1 and 3. Row pair i starts at 68 +
            // 2 × i × height, since i * height << 1 shifts the whole product; four passes give
            // eight rows from y 68, cut to the rectangle by the clip.
            for (i = 0; i < 4; i++) {
                g.drawRegion(this.motionImage
                        , 0, 0
                        , this.motionImage.getWidth()
                        , this.motionImage.getHeight()
                        , 0
                        , 120, 68 + (i * this.motionImage.getHeight() << 1)
                        , 20);
                g.drawRegion(this.motionImage
                        , 0, 0
                        , this.motionImage.getWidth()
                        , this.motionImage.getHeight()
                        , 2
                        , 120 - this.motionImage.getWidth(), 68 + (i * this.motionImage.getHeight() << 1)
                        , 20);
                g.drawRegion(this.motionImage
                        , 0, 0
                        , this.motionImage.getWidth()
                        , this.motionImage.getHeight()
                        , 1
                        , 120, 68 + this.motionImage.getHeight() + (i * this.motionImage.getHeight() << 1)
                        , 20);
                g.drawRegion(this.motionImage
                        , 0, 0
                        , this.motionImage.getWidth()
                        , this.motionImage.getHeight()
                        , 3
                        , 120 - this.motionImage.getWidth(), 68 + this.motionImage.getHeight() + (i * this.motionImage.getHeight() << 1)
                        , 20);
            }

            // bubbleImage is a 24 by 24 sheet of nine 8-pixel pieces: the four corners are drawn
            // once, and the top, left, right and bottom edges are tiled by GameUtil.fillTiled over
            // the rectangle's size less the two 8-pixel corners.
            g.drawRegion(this.bubbleImage, 0, 0, 8, 8, 0, this.clipX, this.clipY, 20);
            g.drawRegion(this.bubbleImage, 16, 0, 8, 8, 0, this.clipX + this.clipWidth - 8, this.clipY, 20);
            GameUtil.fillTiled(g, this.bubbleImage, 8, 0, 8, 8, 0, this.clipWidth - 16, 8, this.clipX + 8, this.clipY, 20);
            GameUtil.fillTiled(g, this.bubbleImage, 0, 8, 8, 8, 0, 8, this.clipHeight - 16, this.clipX, this.clipY + 8, 20);
            GameUtil.fillTiled(g, this.bubbleImage, 16, 8, 8, 8, 0, 8, this.clipHeight - 16, this.clipX + this.clipWidth - 8, this.clipY + 8, 20);
            GameUtil.fillTiled(g, this.bubbleImage, 8, 16, 8, 8, 0, this.clipWidth - 16, 8, this.clipX + 8, this.clipY + this.clipHeight - 8, 20);
            g.drawRegion(this.bubbleImage, 0, 16, 8, 8, 0, this.clipX, this.clipY + this.clipHeight - 8, 20);
            g.drawRegion(this.bubbleImage, 16, 16, 8, 8, 0, this.clipX + this.clipWidth - 8, this.clipY + this.clipHeight - 8, 20);
            // Restores the full 240 by 320 clip so the rest of the screen can be drawn.
            g.setClip(0, 0, 240, 320);

            System.out.println(this.menuIndex + "----");

            // The highlight bar is motion1Image plus a mirrored copy to its right, starting at x
            // 40. Its y is 75 + (6 - menuIndex) × 32, so menuIndex 6 sits at y 75 and menuIndex 0
            // at y 267; entries run from 6 at the top down to 0.
            g.drawRegion(this.motion1Image, 0, 0
                    , this.motion1Image.getWidth(), this.motion1Image.getHeight()
                    , 0, 40
                    , 75 + (((6 - this.menuIndex) << 5))
                    , 20);
            g.drawRegion(this.motion1Image, 0, 0
                    , this.motion1Image.getWidth(), this.motion1Image.getHeight()
                    , 2, 40 +
                    this.motion1Image.getWidth()
                    , 75 + (((6 - this.menuIndex) << 5))
                    , 20);
            // Anchor 17 is TOP | HCENTER, centring the words image on x 120.
            g.drawImage
                    (this.wordsImage
                            , 120
                            , 75
                            , 17);
            // selectImage is drawn at the top edge with transform 1 (mirror plus 180-degree
            // rotation) and unchanged near the bottom edge.
            g.drawRegion(this.selectImage, 0, 0
                    , this.selectImage.getWidth(), this.selectImage.getHeight(), 1
                    , 120, -5, 17);
            g.drawRegion(this.selectImage, 0, 0
                    , this.selectImage.getWidth(), this.selectImage.getHeight(), 0
                    , 120, 305, 17);

        // Overlays are drawn after the menu so they appear on top of it.
        switch (state) {
            // The slot list stays visible under the no-record notice, which update closes after a
            // time-out or a key.
            case 8:
                this.drawSaveSlots(g);
                SaveMenu.drawPanel(g, 60, 145, 120, 30);
                g.setColor(0);
                g.drawString("无记录", 120, 150, 17);
                drawSoftKeys(g, "确定", "返回");
                break;
            case 7:
                drawSaveSlots(g);
                SaveMenu.drawPanel(g, 60, 145, 120, 30);
                g.setColor(0);
                g.drawString("正在读取...", 120, 150, 17);
                break;
            case 0:
                break;
            case 2:
                this.drawSaveSlots(g);
                break;
            case 1:
                break;
            case 3: {
                SaveMenu.drawPanel(g, 60, 130, 120, 60);
                g.setColor(0);
                g.drawString("声音开关", 120, 135, 17);
                g.setColor(0);
                g.drawString("声音开关", 120, 135, 17);
                drawSoftKeys(g, "确定", "返回");

                // The current choice is drawn with GameUtil.drawOutlinedString in white and green,
                // the other in grey; 开启 is anchored BOTTOM | LEFT (36) and 关闭 BOTTOM | RIGHT (40).
                if (this.soundOn) {
                    GameUtil.drawOutlinedString(g,  "开启",
                            62, 185, 36
                            , 0xFFFFFF, 0x00AA00);
                    g.setColor(0x999999);
                    g.drawString("关闭",
                            178, 185, 40);
                } else {
                    g.setColor(0x999999);
                    g.drawString("开启", 62, 185, 36);
                    GameUtil.drawOutlinedString(g, "关闭",
                            178, 185, 40, 0xFFFFFF, 0x00AA00);
                }

            }
            break;
            case 4:
                // Help and about share a panel from x 50 to 190 and y 60 to 240; the text page is
                // painted from y 80, under the title.
                SaveMenu.drawPanel(g,
                        120 - 70, 60,
                        70 << 1, 90 << 1);
                GameUtil.drawOutlinedString(g, "游戏帮助", 120 - 70 + 3, 63, 20, 0xFF0000, 0);
                this.helpPage.paint(g
                        , 120 - 70 + 3
                        , 80);
                drawSoftKeys(g, "确定", "返回");
                break;

            case 5: {
                SaveMenu.drawPanel(g, 120 - 70, 60,
                        70 << 1, 90 << 1);
                GameUtil.drawOutlinedString(g, "关于", 120 - 70 + 3, 63, 20, 0xFF0000, 0);
                this.aboutPage.paint(g, 120 - 70 + 3, 80);
                drawSoftKeys(g, "确定", "返回");
            }
            break;

            case 6:
                SaveMenu.drawPanel(g, 60, 130, 120, 60);
                g.setColor(0);
                g.drawString("退出游戏？", 120, 135, 17);
                TextUtil.drawTwoStrings(g, "确定", "返回", 0, 62, 188, 178, 188, 36, 40);
                break;
        }
        return;
            }

                // The pause screen covers the whole menu; update returns to phase 0 on any key.
                case 1: {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFF0000);
            g.drawString("游戏暂停", 120, 145, 17);
            g.drawString("按任意键继续", 120, 175, 17);
            } break;

        }
    }

    /**
     * Draws the two soft-key labels in the bottom corners, 2 pixels in from the edges; anchor 36
     * is BOTTOM | LEFT.
     */
    private static void drawSoftKeys(Graphics graphics, String okLabel, String backLabel) {
        GameUtil.drawOutlinedString(graphics, okLabel, 5, 320 - 2,
                36, 0x000000, 0xECE7CB);
        // Anchor 40 is BOTTOM | RIGHT.
        GameUtil.drawOutlinedString(graphics, backLabel, 240 - 2,
                320 - 2, 40, 0x000000, 0xECE7CB);

    }

    private void drawSaveSlots(Graphics graphics) {
        SaveMenu.drawPanel(graphics, 120 - 50, 200 - 180,
                100, 280);
        GameUtil.drawOutlinedString(graphics, "读取记录",
                120 - 43, 200 - 175
                , 20, 0xFF0000, 0x000000);
        graphics.setColor(0x999999);
        graphics.fillRect(75, 45 + subIndex * 60, 90, 60);
        for (int i = 0; i < GameState.saveSlots.length; i++) {
            graphics.setColor(0);
            // A slot that is not enabled is shown as empty and cannot be loaded.
            if (!GameState.saveSlots[i].enabled) {
                graphics.drawString("空记录", 120, 200 - 150 + i * 60, 17);
            } else {
                graphics.drawString(GameState.saveSlots[i].year + "-" + GameState.saveSlots[i].month
                        + "-" + GameState.saveSlots[i].day
                        , 120, 200 - 150 + i * 60, 17);
                graphics.drawString(GameState.saveSlots[i].hour
                                + ":" + GameState.saveSlots[i].minute
                        , 120, 200 - 150 + i * 60 + 25, 17);
            }
        }
        drawSoftKeys(graphics, "确定", "返回");
    }

    public final void update() {

        switch(phase) {
            case 1:
                    // While paused, music is stopped on every tick and any pressed key resumes the
                    // menu.
                    GameState.music.stop();
                    if (KeyState.pressedKeys != 0) {
                        phase = 0;
                    }
                    KeyState.reset();

                break;
            case 0:
            // Every menu tick plays the current music track when sound is on, and stops it otherwise.
            if (GameState.musicEnabled) {
                GameState.music.play(GameState.music.track);
            } else {
                GameState.music.stop();
            }

        switch (state) {
            case 8:

                // Post-increment compares idleTicks at 0, 1, and so on, so the first value above
                // 20 is 21 and the notice closes on the 22nd tick at the latest. When the time-out
                // is true first, the key checks after it are skipped by ||.
                if (this.idleTicks++ > 20|| KeyState.consumeKey(65536) || KeyState.consumeKey(49184)) {
                    this.idleTicks = 0;
                    this.state = 2;
                }
                break;
            case 7:
                break;
            case 0:
                break;
            case 2:
                // subIndex wraps within 0 to 3; key mask 2304 steps down the list and 1028 steps
                // up, matching the row order in drawSaveSlots.
                if (KeyState.consumeKey(2304)) {
                    this.subIndex++;
                    if (this.subIndex > 3) {
                        this.subIndex = 0;
                    }
                }

                if (KeyState.consumeKey(1028)) {
                    this.subIndex--;
                    if (this.subIndex < 0) {
                        this.subIndex = 3;
                    }
                }

                // Loading a filled slot records it in GameState.selectedSlot, drops the menu
                // images and hands control to MainMenu with LoadOptions(true, true); an empty slot
                // opens the no-record notice instead.
                if (KeyState.consumeKey(49184)) {
                    if (GameState.saveSlots[this.subIndex].enabled) {
                        GameState.selectedSlot = this.subIndex;
                        this.wordsImage = null;
                        this.motionImage = null;
                        this.bubbleImage = null;
                        this.selectImage = null;
                        this.motion1Image = null;
                        System.gc();
                        GameCanvas.scene = new MainMenu(new LoadOptions(true, true));
                    } else {
                        this.state = 8;
                    }
                }

                // Leaving the slot list clears actionRequested so no pending choice is carried out
                // by the next draw.
                if (KeyState.consumeKey(65536)) {
                    this.actionRequested = 0;
                    this.state = 1;
                }
                break;
            case 1:
                if (this.animFrame < 10) {
                    this.animFrame += 2;
                } else {
                    this.animFrame = 0;
                }

                // Key mask 1028 raises menuIndex, which moves the highlight up the screen because
                // higher indices are drawn higher, wrapping from 6 to 0; mask 2304 does the
                // reverse.
                if (KeyState.consumeKey(1028)) {
                    this.menuIndex++;
                    if (this.menuIndex > 6) {
                        this.menuIndex = 0;
                    }
                }
                if (KeyState.consumeKey(2304)) {
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 6;
                    }
                }
                // The choice is not acted on here; draw picks up actionRequested on its next call.
                if (KeyState.consumeKey(49184)) {
                    this.actionRequested = 1;
                    return;
                }
                break;
            case 3: {

            // This overlay tests keys with wasPressed rather than consumeKey. Masks 4112 and 8256
            // set the pending choice, 65536 discards it by reloading GameState.musicEnabled, and
            // 49184 commits it; either way the main list returns.
            if (KeyState.wasPressed(4112)) {
                this.soundOn = true;
            }
            if (KeyState.wasPressed(8256)) {
                this.soundOn = false;
            }
            if (KeyState.wasPressed(65536)) {
                this.actionRequested = 0;
                this.state = 1;
                this.soundOn = GameState.musicEnabled;
            }
            if (KeyState.wasPressed(49184)) {
                GameState.musicEnabled = this.soundOn;
                this.state = 1;
            }
            }
            break;
            case 4:
                // The open page scrolls on every tick.
                this.helpPage.scroll();
                if (KeyState.wasPressed(65536) || KeyState.wasPressed(49184)) {
                    this.actionRequested = 0;
                    this.state = 1;
                }
                break;
            case 5:
                this.aboutPage.scroll();
                if (KeyState.wasPressed(65536)  || KeyState.wasPressed(49184)) {
                    this.actionRequested = 0;
                    this.state = 1;
                }
                break;
            case 6:
                // Confirming ends the application through GameMIDlet.quitApp.
                if (KeyState.consumeKey(49184)) {
                    GameMIDlet.quitApp();
                }
                if (KeyState.consumeKey(65536)) {
                    this.actionRequested = 0;
                    this.state = 1;
                }
                break;
        }
                break;
        }
    }

    /**
     * 0: 退出游戏 1: 打开链接 2: 关于 3: 声音开关 4: 游戏帮助 5: 读取记录 6: 开始游戏
     */
    private void handleMenuAction() {
        // Most choices only switch the overlay state, but two act at once: 1 opens, through
        // platformRequest, a web address built from the carrier name and the brand SmsPayCanvas
        // derives from it, and 6 starts a new game by replacing GameCanvas.scene with
        // MainMenu(LoadOptions(true, false)).
        switch (menuIndex) {
            case 0:
                state = 6;
                return;
            case 1:
                try {
                    new CarrierInfo(GameMIDlet.instance);
                    String carrierName = CarrierInfo.getCarrierName();
                    String brandName = SmsPayCanvas.getBrandName(carrierName);
                    String fullUrl = "http://g.3g.qq.com/g/s?aid=g_cp_adver&brand="
                            + brandName + "&series=" + carrierName;

                    GameMIDlet.instance.platformRequest(fullUrl);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                return;
            case 2:
                state = 5;
                return;
            case 3:
                state = 3;
                return;
            case 4:
                state = 4;
                return;
            case 5:
                state = 2;
                return;
            case 6:
                System.gc();
                GameCanvas.scene = new MainMenu(new LoadOptions(true, false));
                return;

        }
    }


    /**
     * Loads the menu resources in order and raises MainMenu.progress from 0 to 100 so a
     * loading screen can show progress; then it opens the main menu.
     */
    public final void reset() {
        MainMenu.progress = 0;

        selectImage = GameUtil.loadImage("/fight/selectPlayer.png");

        GameUtil.loadImage("/fight/lizi.png");
        motion1Image = GameUtil.loadImage("/fight/motion1.png");
        MainMenu.progress = 50;

        motionImage = GameUtil.loadImage("/fight/motion0.png");
        bubbleImage = GameUtil.loadImage("/ui/text_bubble.png");
        MainMenu.progress = 70;

        wordsImage = GameUtil.loadImage("/menu/words.png");
        MainMenu.progress = 80;

        helpPage = new HelpText(125, 270 - 120
                , "/help.txt", (byte) 0);
        MainMenu.progress = 90;

        aboutPage = new HelpText(125, 270 - 120
                , "/about.txt", (byte) 0);
        MainMenu.progress = 100;

        // The menu and its main list are shown only after every image and page is loaded, since
        // draw uses them without null checks.
        phase = 0;
        state = 1;
    }
}
