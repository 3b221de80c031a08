package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FightScene implements Scene {
    private int cursor;
    private BattleUnit currentUnit;
    private BattleUnit selectedTarget;
    private int selectedIndex;
    private BattleUnit[] playerUnits;
    private BattleUnit[] enemyUnits;

    private BattleStatus animator;
    private Image coinImage2;
    private Image expImage;
    private Image goldIcon;
    private Image arrowImage2;
    private Image bannerImage;
    private HudPanel overlay;
    private SkillData currentEntry;
    private MessageBox messageBox;
    private int[] cooldowns = new int[9];
    private int[] delays = new int[9];
    private boolean[] readyFlags = new boolean[9];
    private boolean[] doneFlags = new boolean[9];
    private StatusSource backdrop;
    private int nextState = -1;
    private static int counter;
    private int blinkTicks = 0;
    private String[] itemNames = {"\u5151\u6362\u91d1\u5e01", "\u91d1\u8749\u8131\u58f3", "\u5f3a\u8eab\u5065\u4f53",
            "\u4fee\u70bc\u773c\u795e", "\u5341\u500d\u91d1\u94b1", "\u4e94\u500d\u7ecf\u9a8c"};
    private int[] itemPrices = {0, 5000, 60000, 45000, 0, 50000};
    private int extraPoints = 0;
    private boolean gameOver = false;
    private byte mode = 0;

    /**
     * Draws the shop list one row per item, 23 pixels apart, with the gold total at the bottom.
     * The row at index extraPoints is the highlighted one, framed by the same region drawn once
     * plain and once mirrored (transform 2).
     */
    private void drawShop(Graphics graphics) {
        backdrop.paint(graphics);
        graphics.drawImage(goldIcon, 50, 220, 20);
        graphics.setColor(16774656);
        graphics.drawString(GameState.variant + "", 70, 218, 20);
        for (int i = 0; i < itemNames.length; i++) {
            graphics.setColor(255, 255, 255);
            if (extraPoints == i) {
                graphics.setColor(255, 155, 0);
                graphics.drawRegion(Loader.highlightImage, 0, 0, 79, 20, 0, 41, 52 + i * 23, 20);
                graphics.drawRegion(Loader.highlightImage, 0, 0, 79, 20, 2, 120, 52 + i * 23, 20);
            }
            graphics.drawString(itemNames[i], 60, 73 + i * 23, 36);
            // A price of 0 draws no price, so those rows show only the name.
            if (itemPrices[i] != 0) {
                graphics.drawImage(arrowImage2, 145, 54 + i * 23, 20);
                ImageLoader.drawNumber(graphics, coinImage2, itemPrices[i], 185, 59 + i * 23, 24, 0);
            }
        }
        if (gameOver) {
            messageBox.paint(graphics);
        }
        drawBackground(graphics);
        overlay.paint(graphics, 16777215);
    }

    /**
     * Both confirm keys try to buy. Key 65536 gives up instead, showing the defeat message and
     * moving to state 21.
     */
    private void buyGold() {
        if (Input.consumeKey(32768)
                || Input.consumeKey(16384)) {
            // Paying 60000 gold revives the party and restarts the turn order
            if (GameState.variant >= 60000) {
                for (int i = 0; i < playerUnits.length; i++) {
                    playerUnits[i].defeated = false;
                    playerUnits[i].hp = GameState.events[playerUnits[i].dataIndex].stats()[0];
                }
                GameState.variant -= 60000;
                // All 9 turn slots and every unit's progress are cleared before the turn order is
                // rebuilt, so nothing from the lost fight carries over.
                for (int i = 0; i < 9; i++) {
                    cooldowns[i] = 0;
                    delays[i] = 0;
                    readyFlags[i] = false;
                    doneFlags[i] = false;
                }
                for (int i = 0; i < playerUnits.length; i++) {
                    playerUnits[i].progress = 0;
                }
                for (int i = 0; i < enemyUnits.length; i++) {
                    enemyUnits[i].progress = 0;
                }
                assignTurnOrder(delays, doneFlags);
                assignTurnOrder(cooldowns, readyFlags);
                // doneFlags[0] tells which array delays[0] indexes: player units when set, enemy
                // units otherwise.
                if (doneFlags[0]) {
                    currentUnit = playerUnits[delays[0]];
                    currentUnit.startTurn();
                } else {
                    currentUnit = enemyUnits[delays[0]];
                    currentUnit.startTurn();
                }
                if (currentUnit.team == 0) {
                    selectedTarget = currentUnit;
                }
                applyItemEffects(currentUnit);
                nextState = 1;
                Input.reset();
                System.out.println("买金了");
                return;
            }
            // Too little gold to revive leads to mode 27 and phase 24.
            mode = 27;
            setPhase(24);
            return;
        }
        if (Input.consumeKey(65536)) {
            messageBox = new MessageBox("战斗失败,大侠请再接再厉！");
            nextState = 21;
        }
    }

    /**
     * True only if the highest level among enabled entries is exactly 2. With no enabled entry the
     * result stays -1, so it returns false.
     */
    private boolean isMaxLevel(int i) {
        byte maxPriority = -1;
        for (int j = 0; j < currentUnit.levels.length; j++) {
            if (currentEntry.enabled[j]
                    && enemyUnits[i].levels[j] > maxPriority) {
                maxPriority = enemyUnits[i].levels[j];
            }
        }
        return maxPriority == 2;
    }
}
