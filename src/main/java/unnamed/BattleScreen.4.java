package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗画面
 */
public final class BattleScreen implements Renderable {
    /**
     * Must be set before reset(), which reads slotIds, slotCounts, pickedIndex, done and target
     * from it and writes released.
     */
    public static ReleaseFlags gameData;

    private int backgroundIndex;
    private Unit currentUnit;
    private Unit selectedTarget;
    private int cursor;
    private Unit[] playerUnits;
    private Unit[] enemyUnits;
    private boolean isBusy;
    private FightMenu animator;
    private Image backgroundImage2;
    private Image attackIcon2;
    private Image coinImage;
    private Image coinImage2;
    private Image arrowImage;
    private Image attackIcon;
    private Image expImage;
    private Image goldIcon;
    private Image iconScroll;
    private Image arrowImage2;
    private Image bannerImage;
    private Image[] digitImages;
    private byte actorKind;
    private String currentText;
    private Image combatWordsImage;
    private Image iconCross;
    private int[] actionPoints;
    private int[] damageTable;
    private byte fadeLevel;
    private ScrollingText overlay;
    private BoxPainter battleMenu;
    private ActionBar itemMenu;
    private int[] columnOrder = {1, 0, 2, 3};
    private int[] columnWidths = {20, 85, 20, 0};
    private int[] columnHeights = {20, 20, 20, 20};
    private DialogBubble messageBox;
    private Vector[] effectQueues;
    /**
     * These four arrays are sized 9 to match what assignTurnOrder fills.
     */
    private int[] cooldowns = new int[9];
    private int[] delays = new int[9];
    private boolean[] readyFlags = new boolean[9];
    private boolean[] doneFlags = new boolean[9];
    private SpriteAnimation backgroundEffect;
    private SpriteAnimation buttonCancel;
    private SpriteAnimation barEffect;
    private SpriteAnimation buttonRight;
    private SpriteAnimation backdrop;
    private SpriteAnimation buttonDown;
    private Image backgroundImage;
    private SpriteAnimation buttonHelp;
    private Image overlayImage;
    private Image arrowImage3;
    private Image bannerImage2;
    private SpriteAnimation buttonClose;
    private int nextState = -1;
    private int[] aiCodes;
    private int[] aiIndices;
    private int[][] aiStats;
    private int[] enemyCodes;
    private int[][] enemyStats;
    private static int centerX;
    private static int centerY;
    private int[] offsetX = new int[3];
    private int[] offsetY2 = new int[3];
    private Image barFill;
    private Animation saveData;
    private Image battleBackground;
    private int tickCount = 0;
    private boolean[] actedFlags;
    private int playerCount;
    private Random random = new Random();
    private SpriteAnimation battleBar;
    private Image backgroundTile;
    private int[][] effectLines;
    private boolean firstFrame2 = true;
    private int[][] hitBoxes;
    private String[] itemNames = {"兑换金币", "金蝉脱壳", "强身健体",
            "修炼眼神", "十倍金钱", "五倍经验"};
    private int extraPoints = 0;
    private boolean gameOver = false;
    private byte mode = 0;

    /**
     * Each effect line is a two-pixel band from x to x + length: row y in the first color of its
     * pair, row y + 1 in the second. Field 4 picks the pair; any value other than 0, 1 or 2 draws
     * nothing.
     */
    private void drawLines(Graphics g) {
        g.setColor(255, 255, 255);
        for (int i = 0; i < this.effectLines.length; i++) {
            if (this.effectLines[i][4] == 0) {
                g.setColor(14613884);
                g.drawLine(
                        this.effectLines[i][0],
                        this.effectLines[i][1],
                        this.effectLines[i][0] + this.effectLines[i][3], this.effectLines[i][1]);
                g.setColor(16713216);
                g.drawLine(
                        this.effectLines[i][0],
                        this.effectLines[i][1] + 1,
                        this.effectLines[i][0] + this.effectLines[i][3], this.effectLines[i][1] + 1);
            } else if (this.effectLines[i][4] == 1) {
                g.setColor(13565951);
                g.drawLine(
                        this.effectLines[i][0],
                        this.effectLines[i][1],
                        this.effectLines[i][0] + this.effectLines[i][3], this.effectLines[i][1]);
                g.setColor(15565);
                g.drawLine(
                        this.effectLines[i][0],
                        this.effectLines[i][1] + 1,
                        this.effectLines[i][0] + this.effectLines[i][3], this.effectLines[i][1] + 1);
            } else if (this.effectLines[i][4] == 2) {
                g.setColor(8426455);
                g.drawLine(
                        this.effectLines[i][0],
                        this.effectLines[i][1],
                        this.effectLines[i][0] + this.effectLines[i][3], this.effectLines[i][1]);
                g.setColor(1245288);
                g.drawLine(
                        this.effectLines[i][0],
                        this.effectLines[i][1] + 1,
                        this.effectLines[i][0] + this.effectLines[i][3], this.effectLines[i][1] + 1);
            }
        }
    }

    /**
     * 初始化战斗画面
     */
    public final void reset() {
        System.gc();

        this.hitBoxes = new int[40][6];
        for (int i = 0; i < hitBoxes.length; i++) {
            // nextInt() % n lies in -(n-1)..n-1, so Math.abs gives 0..239 here. Field 1 has no abs
            // and spans 241..319; field 2 stays signed, -4..4; field 3 is 1..5, field 4 is 0..1,
            // field 5 is 0..2.
            hitBoxes[i][0] = Math.abs(random.nextInt() % 240);
            hitBoxes[i][1] = 280 + random.nextInt() % 40;
            hitBoxes[i][2] = random.nextInt() % 5;
            hitBoxes[i][3] = Math.abs(random.nextInt() % 5) + 1;
            hitBoxes[i][4] = Math.abs(random.nextInt() % 2);
            hitBoxes[i][5] = Math.abs(random.nextInt() % 3);
        }
        this.effectLines = new int[40][5];
        // Field 0 spans 141..339, field 1 spans 0..239, field 2 spans 10..29, length spans 20..39,
        // and color spans 0..2, matching the three branches in drawLines.
        for (int i = 0; i < effectLines.length; i++) {
            //X
            effectLines[i][0] = 240 + (random.nextInt() % 100);
            //Y
            effectLines[i][1] = Math.abs(random.nextInt() % 240);
            effectLines[i][2] = Math.abs(random.nextInt() % 20) + 10;
            //长度
            effectLines[i][3] = Math.abs(random.nextInt() % 20) + 20;
            //颜色
            effectLines[i][4] = Math.abs(random.nextInt() % 3);
        }
        this.firstFrame2 = true;


        // 初始化动画精灵
        Image commandImage = GameUtil.loadImage("/fight/commond.png");
        SaveMenu.highlightImage = GameUtil.loadImage("/fight/motion1.png");
        Image[] dieFrames;

        (dieFrames = new Image[1])[0] = GameUtil.loadImage("/fight/die.png");
        battleBar = new SpriteAnimation("/fight/die.anu", dieFrames);
        battleBar.setOffset(120, 160);
        battleBar.animator.setLoops(-1);

        for (int i = 0; i < dieFrames.length; i++) {
            dieFrames[i] = null;
        }

        Image[] motion0Frames;
        (motion0Frames = new Image[1])[0] = GameUtil.loadImage("/fight/motion2.png");
        backgroundEffect = new SpriteAnimation("/fight/motion0.anu", motion0Frames);
        backgroundEffect.setOffset(118, 0);
        backgroundEffect.animator.setLoops(-1);

        for (int i = 0; i < motion0Frames.length; i++) {
            motion0Frames[i] = null;
        }

        Image[] motion1Frames;
        (motion1Frames = new Image[1])[0] = commandImage;
        buttonCancel = new SpriteAnimation("/fight/motion1.anu", motion1Frames);
        buttonCancel.setOffset(120, 320);
        buttonCancel.animator.setLoops(-1);

        for (int i = 0; i < motion1Frames.length; i++) {
            motion1Frames[i] = null;
        }

        Image[] motion2Frames;
        (motion2Frames = new Image[1])[0] = commandImage;
        barEffect = new SpriteAnimation("/fight/motion2.anu", motion2Frames);
        barEffect.setOffset(120, 320);
        barEffect.animator.setLoops(-1);

        for (int i = 0; i < motion2Frames.length; i++) {
            motion2Frames[i] = null;
        }

        Image[] motion3Frames;
        (motion3Frames = new Image[1])[0] = commandImage;
        buttonRight = new SpriteAnimation("/fight/motion3.anu", motion3Frames);
        buttonRight.setOffset(120, 320);
        buttonRight.animator.setLoops(-1);

        for (int i = 0; i < motion3Frames.length; i++) {
            motion3Frames[i] = null;
        }

        Image[] motion4Frames;
        (motion4Frames = new Image[2])[0] = GameUtil.loadImage("/fight/motion2.png");
        motion4Frames[1] = commandImage;
        backdrop = new SpriteAnimation("/fight/motion4.anu", motion4Frames);
        backdrop.setOffset(120, 30);
        backdrop.animator.setLoops(-1);

        for (int i = 0; i < motion4Frames.length; i++) {
            motion4Frames[i] = null;
        }

        Image[] motion6Frames;
        (motion6Frames = new Image[1])[0] = GameUtil.loadImage("/fight/motion2.png");
        buttonDown = new SpriteAnimation("/fight/motion6.anu", motion6Frames);
        buttonDown.setOffset(120, 30);
        buttonDown.animator.setLoops(-1);

        for (int i = 0; i < motion6Frames.length; i++) {
            motion6Frames[i] = null;
        }

        Image fightMenuImage = GameUtil.loadImage("/fight/fightMenu.png");
        Image[] fireFrames;
        (fireFrames = new Image[2])[0] = fightMenuImage;
        fireFrames[1] = GameUtil.loadImage("/fight/fire.png");
        buttonHelp = new SpriteAnimation("/fight/fire.anu", fireFrames);
        buttonHelp.setOffset(80, 160);
        buttonHelp.animator.setLoops(0);

        for (int i = 0; i < fireFrames.length; i++) {
            fireFrames[i] = null;
        }

        Image[] fightSelectFrames;
        (fightSelectFrames = new Image[1])[0] = GameUtil.loadImage("/fight/fightSelect.png");
        buttonClose = new SpriteAnimation("/fight/fightSelect.anu", fightSelectFrames);
        buttonClose.setOffset(120, 160);
        buttonClose.animator.setLoops(0);

        for (int i = 0; i < fightSelectFrames.length; i++) {
            fightSelectFrames[i] = null;
        }

        this.backgroundImage = GameUtil.loadImage("/fight/baoji.png");
        this.backgroundTile = GameUtil.loadImage("/fight/black.png");
        this.overlayImage = GameUtil.loadImage("/fight/fashu.png");
        this.arrowImage3 = GameUtil.loadImage("/fight/arrow.png");
        this.bannerImage2 = GameUtil.loadImage("/fight/select.png");
        this.arrowImage2 = GameUtil.loadImage("/common/numbg.png");

        // Progress only rises, from 0 to 100, as loading advances.
        MainMenu.progress = 0;
        this.cursor = 0;

        // 初始化玩家单位
        this.playerUnits = new Unit[gameData.slotIds.length];
        this.enemyUnits = new Unit[gameData.slotCounts.length];
        for (int i = 0; i < this.playerUnits.length; i++) {
            this.playerUnits[i] = new Unit();
            this.playerUnits[i].dataIndex = gameData.slotIds[i];
        }

        for (int i = 0; i < this.enemyUnits.length; i++) {
            this.enemyUnits[i] = new Unit();
            this.enemyUnits[i].dataIndex = gameData.slotCounts[i];
        }
        this.backgroundIndex = gameData.pickedIndex;
        this.isBusy = gameData.done;
        this.saveData = gameData.target;


        // 加载战斗数据
        MainMenu.progress = 5;
        try {
            // 读取我方单位数据
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
                    "/database/fights/d_d_fight_240_320"));
            // Resource layout, all big-endian ints: aiCodes count and values, aiIndices count and
            // values, one 8-int aiStats row per aiIndices entry, enemy count with that many codes,
            // one 8-int enemyStats row per enemy, then centerX, centerY and three offsetX/offsetY2
            // pairs read interleaved.
            int i = in.readInt();
            this.aiCodes = new int[i];
            for (i = 0; i < this.aiCodes.length; i++) {
                this.aiCodes[i] = in.readInt();
            }
            i = in.readInt();
            this.aiIndices = new int[i];
            for (int j = 0; j < this.aiIndices.length; j++) {
                this.aiIndices[j] = in.readInt();
            }

            // 读取我方单位属性
            this.aiStats = new int[i][8];
            for (i = 0; i < this.aiStats.length; i++) {
                for (int k = 0; k < 8; k++) {
                    this.aiStats[i][k] = in.readInt();
                }
            }

            // 读取敌人数据
            int enemyCount = in.readInt();
            this.enemyCodes = new int[enemyCount];
            for (i = 0; i < this.enemyCodes.length; i++) {
                this.enemyCodes[i] = in.readInt();
            }

            // 读取敌人属性
            this.enemyStats = new int[enemyCount][8];
            for (i = 0; i < this.enemyStats.length; i++) {
                for (int k = 0; k < 8; k++) {
                    this.enemyStats[i][k] = in.readInt();
                }
            }

            // 读取中心坐标和偏移
            centerX = in.readInt();
            centerY = in.readInt();
            for (i = 0; i < 3; i++) {
                this.offsetX[i] = in.readInt();
                this.offsetY2[i] = in.readInt();
            }
            in.close();
        } catch (IOException e) {
        }

        // 加载战斗UI图片
        MainMenu.progress = 10;
        this.battleMenu = new BoxPainter();
        this.backgroundImage2 = GameUtil.loadImage("/fight/map_choose.png");
        this.attackIcon2 = GameUtil.loadImage("/common/num03.png");
        this.coinImage = GameUtil.loadImage("/common/num04.png");
        this.coinImage2 = GameUtil.loadImage("/common/num02.png");
        GameUtil.loadImage("/common/num06.png");
        MainMenu.progress = 20;
        this.digitImages = new Image[5];
        for (int i = 0; i < this.digitImages.length; i++) {
            this.digitImages[i] = GameUtil.loadImage("/common/tx" + i + ".png");
        }
        MainMenu.progress = 30;
        this.bannerImage = GameUtil.loadImage("/common/num08.png");
        this.combatWordsImage = GameUtil.loadImage("/common/combalwords.png");
        MainMenu.progress = 40;
        this.arrowImage = GameUtil.loadImage("/common/num09.png");
        GameUtil.loadImage("/common/num10.png");
        this.barFill = GameUtil.loadImage("/fight/gang.png");
        this.iconCross = GameUtil.loadImage("/fight/shadow.png");
        this.expImage = GameUtil.loadImage("/common/numbg.png");
        this.goldIcon = GameUtil.loadImage("/common/money.png");
        this.iconScroll = GameUtil.loadImage("/fight/selectPlayer.png");
        this.attackIcon = GameUtil.loadImage("/common/menuExpNum.png");
        MainMenu.progress = 50;
        this.overlay = new ScrollingText(5, 2, 227, 25);

        this.actedFlags = new boolean[this.playerUnits.length];
        this.effectQueues = new Vector[this.playerUnits.length];
        this.actionPoints = new int[this.playerUnits.length];

        // 设置玩家位置（只保留已加入的角色，依次排在数组前部）
        MainMenu.progress = 55;
        // Positions come from slot i's offsets, and offsetX/offsetY2 hold three entries, so
        // slotIds must have at most three entries.
        for (int i = 0; i < this.playerUnits.length; i++) {
            if (GameData2.eventFlags[(this.playerUnits[i]).dataIndex]) {

                // init position
                (this.playerUnits[this.playerCount]).side = 0;
                (this.playerUnits[this.playerCount]).level = GameData2.events[(this.playerUnits[this.playerCount]).dataIndex].offset;
                (this.playerUnits[this.playerCount]).posX = centerX + this.offsetX[i];
                (this.playerUnits[this.playerCount]).posY = centerY + this.offsetY2[i];

                // init stats/sprites/action
                (this.playerUnits[this.playerCount]).statRow = this.aiStats[(this.playerUnits[this.playerCount]).dataIndex];
                (this.playerUnits[this.playerCount]).sprite = new SpriteAnimation(GameData.spriteDefs[aiIndices[(this.playerUnits[this.playerCount]).dataIndex]]);
                gameData.released[GameData.spriteDefs[aiIndices[(this.playerUnits[this.playerCount]).dataIndex]].id] = true;
                (this.playerUnits[this.playerCount]).prepare();
                (this.playerUnits[this.playerCount]).setStats(GameData2.events[(this.playerUnits[this.playerCount]).dataIndex].getStats());
                (this.playerUnits[this.playerCount]).refreshStats();
                GameData2.events[(this.playerUnits[this.playerCount]).dataIndex].resetStats();
                (this.playerUnits[this.playerCount]).actions = GameData2.events[(this.playerUnits[this.playerCount]).dataIndex].actions;
                // The first unit placed gets 20 action points, every later one 40; enemies get the
                // same 20/40 split in damageTable.
                if (this.playerCount == 0) {
                    this.actionPoints[this.playerCount] = 20;
                } else {
                    this.actionPoints[this.playerCount] = 40;
                }

                this.playerCount++;
            }
        }

        // 设置敌人位置
        MainMenu.progress = 70;
        this.damageTable = new int[this.enemyUnits.length];
        // Enemies mirror the players across centerX at the same heights; with centerX 120 and
        // offset 50, player slot 0 stands at x 170 and enemy 0 at x 70. slotCounts must also have
        // at most three entries.
        for (int i = 0; i < this.enemyUnits.length; i++) {

            // init position
            (this.enemyUnits[i]).side = 1;
            (this.enemyUnits[i]).level = GameData.enemyDefs[(this.enemyUnits[i]).dataIndex].level;
            (this.enemyUnits[i]).posX = centerX - this.offsetX[i];
            (this.enemyUnits[i]).posY = centerY + this.offsetY2[i];

            // init stats/sprites/action
            (this.enemyUnits[i]).statRow = this.enemyStats[(this.enemyUnits[i]).dataIndex];
            (this.enemyUnits[i]).sprite = new SpriteAnimation(GameData.spriteDefs[enemyCodes[(this.enemyUnits[i]).dataIndex]]);
            gameData.released[GameData.spriteDefs[enemyCodes[(this.enemyUnits[i]).dataIndex]].id] = true;
            (this.enemyUnits[i]).prepare();
            (this.enemyUnits[i]).setStats(GameData.enemyDefs[(this.enemyUnits[i]).dataIndex].stats);
            (this.enemyUnits[i]).jumpY = 0;
            (this.enemyUnits[i]).refreshStats();
            (this.enemyUnits[i]).sprite.state = 1;
            (this.enemyUnits[i]).actions = GameData.enemyDefs[(this.enemyUnits[i]).dataIndex].name;
            (this.enemyUnits[i]).exp = GameData.enemyDefs[(this.enemyUnits[i]).dataIndex].exp;
            if (i == 0) {
                this.damageTable[i] = 20;
            } else {
                this.damageTable[i] = 40;
            }


        }

        // 初始化命令菜单
        MainMenu.progress = 90;
        this.animator = new FightMenu(fightMenuImage);

        MainMenu.progress = 93;
        // Index 2 takes a fixed MediaLoader image; any other index decodes entry backgroundIndex
        // of resourcePaths[1].
        if (this.backgroundIndex == 2) {
            this.battleBackground = MediaLoader.getImage(0, 101);
        } else {
            byte[] imgData;
            this.battleBackground = Image.createImage(imgData = MediaLoader.readMediaEntry(MediaLoader.resourcePaths[1], this.backgroundIndex), 0, imgData.length);
        }

        MainMenu.progress = 95;
        // Two independent order tables, each filling a 9-entry int array and its matching flag
        // array.
        this.assignTurnOrder(this.delays, this.doneFlags);

        this.assignTurnOrder(this.cooldowns, this.readyFlags);

        this.nextState = -1;

        this.itemMenu = new ActionBar(100, 140, 20, this.columnOrder, this.columnWidths, this.columnHeights, this.expImage);
        MainMenu.progress = 100;
        for (int i = 0; i < GameData.animatedItems.length; i++) {
            GameData.animatedItems[i].animation = new SpriteAnimation(GameData.animPaths[GameData.animatedItems[i].animIndex]);
        }
    }

    /**
     * While gameOver is set, keys only advance or close the message; otherwise they move the item
     * cursor and run the chosen item.
     */
    private void updateInput() {
        overlay.tick();
        if (gameOver == true) {
            if (messageBox.isComplete() == false) {
                // 吞掉确认键，文字仍在滚动
                if (KeyState.consumeKey(16384) == true || KeyState.consumeKey(32768) == true) {
                }
                messageBox.update();
            }
            if ((messageBox.isComplete() == true) && ((KeyState.consumeKey(16384) == true) || (KeyState.consumeKey(32768) == true))) {
                gameOver = false;
            }
            // Returning here keeps menu keys from acting while a message is up.
            return;
        }
        // 1028 is tested before 2304, so in one frame only one of them is consumed. The cursor
        // clamps to 0..5 and does not wrap.
        if (KeyState.consumeKey(1028) == true) {
            extraPoints--;
            if(extraPoints<0)
                extraPoints = 0;
            // helpTexts is indexed by the same cursor, so it needs at least itemNames.length
            // entries.
            overlay.setText(helpTexts[extraPoints]);
            return;
        }
        if (KeyState.consumeKey(2304) == true) {
            extraPoints++;
            if(extraPoints>itemNames.length-1)
                extraPoints = itemNames.length-1;
            overlay.setText(helpTexts[extraPoints]);
            return;
        }
        if (KeyState.consumeKey(16384) == true) {
            // Costs are tested with >=, so the exact amount is enough and leaves variant at 0.
            // Cases 1, 2, 3 and 5 fall back to mode 25 and phase 24 when variant is short; case 4
            // has no fallback.
            switch (extraPoints) {
                case 0:
                    mode = 20;
                    nextState = 26;
                    break;
                case 1:
                    //逃跑
                    if(isBusy){
                        if (GameData2.variant >= 5000) {
                            GameData2.variant -= 5000;
                            for (int i = 0; i < this.playerUnits.length; i++) {
                                // Every slot is synced before leaving through state 19, not just
                                // the units that were placed.
                                this.syncUnitStats(i);
                            }
                            messageBox = new DialogBubble("跑的比兔子还快!");
                            currentUnit.prepare();
                            nextState = 19;
                        } else {
                            mode = 25;
                            setPhase(24);
                        }
                    }else{
                        messageBox = new DialogBubble("剧情战斗，不能逃跑。");
                        currentUnit.prepare();
                        gameOver = true;
                    }
                    break;
                case 2:
                    if (GameData2.variant >= 60000) {
                        GameData2.variant -= 60000;
                        for (int i = 0; i < playerUnits.length; i++) {
                            // The stored stat is raised first, so the hp refill below reads the
                            // new maximum; swapping the loops would refill to the old value.
                            GameData2.events[playerUnits[i].dataIndex].stats[0] += 1000;
                        }
                        for (int i = 0; i < playerUnits.length; i++) {
                            playerUnits[i].hp = GameData2.events[playerUnits[i].dataIndex].getStat(0);
                        }
                        messageBox = new DialogBubble("所有角色的体力上限增加了1000!");
                        gameOver = true;
                    } else {
                        mode = 25;
                        setPhase(24);
                    }
                    break;
                case 3:
                    if (GameData2.variant >= 45000) {
                        GameData2.variant -= 45000;
                        for (int i = 0; i < playerUnits.length; i++) {
                            // Stored stat 6 and each unit's hitRate are raised by the same 100 to
                            // keep them in step.
                            GameData2.events[playerUnits[i].dataIndex].stats[6] += 100;
                        }
                        for (int i = 0; i < playerUnits.length; i++) {
                            playerUnits[i].hitRate += 100;
                        }
                        messageBox = new DialogBubble("所有角色的命中率增加了100!");
                        gameOver = true;
                    } else {
                        mode = 25;
                        setPhase(24);
                    }
                    break;
                case 4:
                    // isPaid is tested first, so no second purchase is requested. switches[351] is
                    // set only when purchase returns true; a false result shows no message and
                    // changes nothing.
                    if (SmsPayCanvas.isPaid((byte) 3) == true) {
                        messageBox = new DialogBubble("十倍金钱已经被开启了,无法再次开启!");
                        gameOver = true;
                    } else if (SmsPayCanvas.purchase((byte) 3) == true) {
                        GameData2.switches[351] = true;
                        messageBox = new DialogBubble("十倍金钱已经开启,祝您游戏愉快!");
                        gameOver = true;
                    }
                    break;
                case 5:
                    // The switch is tested before charging, so a second attempt costs nothing.
                    if (GameData2.switches[350]) {
                        messageBox = new DialogBubble("五倍经验已经被开启了,无法再次开启!");
                        gameOver = true;
                    } else if (GameData2.variant >= 50000) {
                        GameData2.variant -= 50000;
                        GameData2.switches[350] = true;
                        messageBox = new DialogBubble("五倍经验已经开启,祝您游戏愉快!");
                        gameOver = true;
                    } else {
                        mode = 25;
                        setPhase(24);
                    }
                    break;
                default:
                    break;
            }
            // Returning keeps 65536 from being consumed in the same frame as a confirm.
            return;
        } else if (KeyState.consumeKey(65536) == true) {
            animator.visible = true;
            animator.reset();
            nextState = 20;
            fadeLevel = 2;
        }
    }

}
