package unnamed;

import javax.microedition.lcdui.Graphics;

import cn.com.garrevel.GameCanvas;

/**
 * Loading screen that shows story text and a percentage while a worker thread runs the next screen's
 * reset.
 */
public final class MainMenu implements Renderable, Runnable {
    private Thread worker = null;
    private boolean running;
    private int tick = 0;
    private Renderable nextScreen;
    public static int progress;
    private TextWrapper textView = new TextWrapper(230, 290);
    private static int completedCount;

    public MainMenu(Renderable nextScreen) {
        // The line index is 100 - variables[0], so variables[0] = 98 picks line 2. The last
        // entry is never picked; otherwise the fixed text is shown.
        if (GameState.variables != null && 100 - GameState.variables[0] < QuestScript.storyLines.length - 1) {
            textView.wrapText(QuestScript.storyLines[100 - GameState.variables[0]]);
        } else {
            textView.wrapText("都说月光在手天下我有。时空穿越不是大话，窜改古今小事一桩。你说没有时间机器，可眼前分明就是阿里路亚山。我爬上景阳岗，翻过了长坂坡，绕过梁山伯，追到七仙女，拔光了大圣毛。顺便借牛魔王的芭蕉扇，好扇扇凉。这里神仙妖怪横冲直撞，神偷怪盗富甲一方。此乃乱世，正好少侠逞英豪。");
        }

        progress = 0;
        this.nextScreen = nextScreen;
        running = true;
        tick = 0;
        worker = new Thread(this);
        worker.start();
    }

    @Override
    public final void run() {
        // Runs once: after reset returns, running is cleared and update hands the screen to the
        // next screen.
        worker = null;
        nextScreen.reset();
        running = false;
        completedCount++;
    }

    @Override
    public final void draw(Graphics g) {
        g.setFont(Fonts.font);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        textView.paintLines(g, 5, 5, 16777215);
        g.setColor(16777215);
        // Values above 100 are stored back and shown as 100.
        if (progress > 100) {
            progress = 100;
        }

        // Anchor 40 is BOTTOM | RIGHT; the waiting text below uses 36, BOTTOM | LEFT.
        g.drawString(String.valueOf(progress)+"%", 240, 320, 40);
        // tick cycles 0 to 3, adding one dot per frame.
        switch (tick % 4) {
            case 0:
                g.drawString("请等待", 0, 320, 36);
                break;
            case 1:
                g.drawString("请等待.", 0, 320, 36);
                break;
            case 2:
                g.drawString("请等待..", 0, 320, 36);
                break;
            case 3:
                g.drawString("请等待...", 0, 320, 36);
        }
    }

    @Override
    public final void update() {
        tick++;
        tick %= 4;
        if (!running) {
            GameCanvas.scene = nextScreen;
            worker = null;
        }
    }

    @Override
    public final void reset() {
    }
}
