package unnamed;

import cn.com.garrevel.GameCanvas;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene loaded from a stream. It shows either a scripted animation (kind2 0) or a still image
 * (kind2 1), then plays a flash and closing-bars transition once GameState.paused is set (the
 * battle flag that Animation op 38 raises and FightScene clears; it was read as transitioning).
 */
public final class IntroScene extends Scene {
    private byte kind2;
    private int param;
    private Image image;
    public SpriteAnimation storyScene;
    private Monster gameData;
    private int fadeFrame;

    /**
     * Stream layout: a byte kind2, an int param, an int record count, then for each record an int
     * index followed by a block that GameData.readPayload reads. A negative param means nothing is
     * shown.
     */
    public IntroScene(DataInputStream stream) {
        try {
            this.kind2 = stream.readByte();
            this.param = stream.readInt();
            MainMenu.progress = 20;
            DataInputStream stream1 = stream;
            IntroScene intro = this;
            try {
                intro.gameData = new Monster();
                int readInt = stream1.readInt();
                intro.gameData.commands = new DataRecord[readInt];
                MainMenu.progress = 30;
                for (int i = 0; i < readInt; i++) {
                    int readInt1 = stream1.readInt();
                    intro.gameData.commands[i] = new DataRecord();
                    intro.gameData.commands[i].opcode = readInt1;
                    intro.gameData.commands[i].values = GameData.readPayload(stream1, readInt1);
                }
                MainMenu.progress = 50;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The runner is started even if reading the records failed partway through.
            intro.gameData.motion = new Animation();
            intro.gameData.motion.start(intro.gameData);
            MainMenu.progress = 70;
        } catch (IOException e) {
            e.printStackTrace();
        }
        MainMenu.progress = 80;
        switch (this.kind2) {
            case 0:
                if (this.param >= 0) {
                    this.storyScene = new SpriteAnimation(GameData.scripts[this.param]);
                }
                break;
            case 1:
                if (this.param >= 0) {
                    this.image = MediaLoader.getImage(1, this.param);
                }
                break;
        }
        GameState.player = new Player();
        MainMenu.progress = 90;
    }

    public final void update() {
        // While a transition is running, the runner stops advancing.
        if (GameState.paused) {
            return;
        }
        this.gameData.motion.run();
    }

    public final void render(Graphics graphics) {
        // Background and shake effects from the base scene draw first. Each one skips the rest of
        // the frame while its timer is still zero or above.
        if (this.finished) {
            this.drawBackground(graphics);
            if (this.duration >= 0) {
                return;
            }
        }
        if (this.shaking) {
            this.shake(graphics);
            if (this.shakeTime >= 0) {
                return;
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        switch (this.kind2) {
            case 0:
                if (this.storyScene != null) {
                    this.storyScene.setOffset(120, 160);
                    this.storyScene.update();
                    this.storyScene.render(graphics);
                }
                break;
            case 1:
                if (this.image != null) {
                    graphics.drawImage(this.image, 0, 0, 20);
                }
                break;
        }
        graphics.setFont(Fonts.defaultFont);
        GameUtil.drawOutlinedString(graphics, this.name, 2, 2, 20, 16777215, 0);
        if (GameState.paused) {
            // flash, then close black bars around the player before switching scenes
            Graphics graphics1 = graphics;
            IntroScene intro = this;
            if (intro.fadeFrame == 1 || intro.fadeFrame == 3) {
                graphics1.setColor(16777215);
                graphics1.fillRect(0, 0, 240, 320);
            }
            // The band is centred 10 pixels above the player's pixelY.
            int i = GameState.player.pixelY - 10;
            graphics1.setColor(0);
            if (intro.fadeFrame == 5) {
                graphics1.fillRect(0, 0, 240, i - 16 - 40);
                graphics1.fillRect(0, i + 16 + 40, 240, 320 - i - 16 - 40);
            }
            if (intro.fadeFrame > 5 && intro.fadeFrame < 14) {
                graphics1.fillRect(0, 0, 240, i - 16);
                graphics1.fillRect(0, i + 16, 240, 320 - i - 16);
            }
            if (intro.fadeFrame == 14) {
                graphics1.fillRect(0, 0, 240, i - 2);
                graphics1.fillRect(0, i + 2, 240, 320 - i - 2);
            }
            if (intro.fadeFrame > 14) {
                graphics1.fillRect(0, 0, 240, 320);
            }
            intro.fadeFrame++;
            if (intro.fadeFrame > 40) {
                intro.fadeFrame = 0;
                GameCanvas.scene = new MainMenu(new FightScene(GameCanvas.scene));
            }
        }
    }
}
