package unnamed;

import cn.com.garrevel.GameCanvas;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene loaded from a stream. It shows either a scripted animation (contentType 0) or a still
 * image (contentType 1), then plays a flash and closing-bars transition once GameState.paused is
 * set (the battle flag that Animation op 38 raises and FightScene clears).
 */
public final class IntroScene extends Scene {
    private byte contentType;
    private int contentId;
    private Image image;
    public SpriteAnimation storyAnimation;
    private Monster scriptActor;
    private int fadeFrame;

    /**
     * Stream layout: a byte contentType, an int contentId, an int record count, then for each
     * record an int opcode followed by a block that GameData.readPayload reads. A negative contentId
     * means nothing is shown.
     */
    public IntroScene(DataInputStream stream) {
        try {
            this.contentType = stream.readByte();
            this.contentId = stream.readInt();
            MainMenu.progress = 20;
            try {
                this.scriptActor = new Monster();
                int count = stream.readInt();
                this.scriptActor.commands = new DataRecord[count];
                MainMenu.progress = 30;
                for (int i = 0; i < count; i++) {
                    int opcode = stream.readInt();
                    this.scriptActor.commands[i] = new DataRecord();
                    this.scriptActor.commands[i].opcode = opcode;
                    this.scriptActor.commands[i].values = GameData.readPayload(stream, opcode);
                }
                MainMenu.progress = 50;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The runner is started even if reading the records failed partway through.
            this.scriptActor.motion = new Animation();
            this.scriptActor.motion.start(this.scriptActor);
            MainMenu.progress = 70;
        } catch (IOException e) {
            e.printStackTrace();
        }
        MainMenu.progress = 80;
        switch (this.contentType) {
            case 0:
                if (this.contentId >= 0) {
                    this.storyAnimation = new SpriteAnimation(GameData.storyAnimations[this.contentId]);
                }
                break;
            case 1:
                if (this.contentId >= 0) {
                    this.image = MediaLoader.getImage(1, this.contentId);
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
        this.scriptActor.motion.run();
    }

    public final void render(Graphics graphics) {
        // Background and shake effects from the base scene draw first. Each one skips the rest of
        // the frame while its timer is still zero or above.
        if (this.flashing) {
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
        switch (this.contentType) {
            case 0:
                if (this.storyAnimation != null) {
                    this.storyAnimation.setPosition(120, 160);
                    this.storyAnimation.update();
                    this.storyAnimation.render(graphics);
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
            if (this.fadeFrame == 1 || this.fadeFrame == 3) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 240, 320);
            }
            // The band is centred 10 pixels above the player's pixelY.
            int bandY = GameState.player.pixelY - 10;
            graphics.setColor(0);
            if (this.fadeFrame == 5) {
                graphics.fillRect(0, 0, 240, bandY - 16 - 40);
                graphics.fillRect(0, bandY + 16 + 40, 240, 320 - bandY - 16 - 40);
            }
            if (this.fadeFrame > 5 && this.fadeFrame < 14) {
                graphics.fillRect(0, 0, 240, bandY - 16);
                graphics.fillRect(0, bandY + 16, 240, 320 - bandY - 16);
            }
            if (this.fadeFrame == 14) {
                graphics.fillRect(0, 0, 240, bandY - 2);
                graphics.fillRect(0, bandY + 2, 240, 320 - bandY - 2);
            }
            if (this.fadeFrame > 14) {
                graphics.fillRect(0, 0, 240, 320);
            }
            this.fadeFrame++;
            if (this.fadeFrame > 40) {
                this.fadeFrame = 0;
                GameCanvas.scene = new MainMenu(new FightScene(GameCanvas.scene));
            }
        }
    }
}
