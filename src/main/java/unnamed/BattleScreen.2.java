package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the battle screen for a 240x320 display; every full-screen fill and clip here uses those
 * sizes. Drawing also advances several frame counters (arrow bob, blink, flash steps, popup
 * delays, the tile grid pass, the random draws), so calling draw more or less often than once per
 * frame changes how fast those run.
 */
public final class BattleScreen implements Renderable {
    private int mode;
    private Unit activeUnit;
    private Unit targetUnit;
    private int selectedEnemy;
    private Unit[] allyArr;
    private Unit[] foeArr;
    private boolean inProgress;
    private MoveMenu moveMenu;
    private Image attackIcon;
    private Image turnIcon;
    private Image coinIcon2;
    private Image physicalAttackIcon;
    private Image magicAttackIcon;
    private Image skillIcon;
    private Image coinIcon;
    private Image[] unitPortraits;
    private byte rewardKind;
    private String rewardText;
    private Image bannerImage;
    private int roundCount;
    private int deathSequenceStep = 0;
    private boolean shakeScreen;
    private boolean popupVisible;
    private byte popupPhase;
    private byte popupTicks;
    private boolean menuVisible;
    private boolean energyShortage;
    private MessageWindow messageWindow;
    private SmallActionBar skillMenu;
    private boolean canAttack;
    private SkillData currentSkill;
    private ItemData currentItem;
    private SpriteAnimation skillEffect;
    private StatusView statusView;
    private int expReward;
    private int goldReward;
    private SpriteAnimation shopOverlay;
    private SpriteAnimation dimOverlay;
    private SpriteAnimation selectionIndicator;
    private Image rightArrowIcon;
    private Image skillIcon3;
    private Image actionArrow;
    private SpriteAnimation transitionAnim;
    private int actIdx = 0;
    private int debugCursorX = 0;
    private Panel confirmPanel;
    private int expMultiplier = 5;
    private int goldMultiplier = 10;
    private int battleState = -1;
    private static int backgroundOffsetX;
    private Image cachedSkillTexture;
    private byte sceneType;
    private int frameCount = 0;
    private int rewardPage;
    private int rewardUnitIndex;
    private boolean[] leveledUp;
    private boolean rewardShown;
    private int blinkCounter = 0;
    private int arrowTimer = 0;
    private int flashTimer = 0;
    private Random random = new Random();
    private int enemyAction = 0;
    private int autoAttackTimer = 0;
    private SpriteAnimation progressAnim;
    private Image gridTile;
    private boolean backgroundHidden = false;
    private int bossRuleSelectedIndex = 0;
    private boolean actPlayed = false;
    private char[] skillName;
    private int gridScale = 0;
    private int[][] sceneMap;
    private boolean gaugeHidden = false;

    /**
     * sceneType 0 draws the battle and its overlays; sceneType 1 draws only the pause screen, and
     * other values draw nothing. None of the per-frame counters advance while sceneType is 1, so
     * their timing is frozen during the pause.
     */
    public final void draw(Graphics graphics) {
        graphics.setFont(Fonts.defaultFont);
        switch (this.sceneType) {
            case 0:
                Graphics graphics2 = graphics;
                graphics2.setFont(Fonts.defaultFont);
                if (!this.backgroundHidden) {
                    // Anchor 17 is HCENTER | TOP, so backgroundOffsetX is the horizontal centre of
                    // the texture. The offset is static, so every BattleScreen shares the same
                    // value.
                    graphics2.drawImage(this.cachedSkillTexture, 0 + backgroundOffsetX, GameData2.roundDelay, 17);
                }
                // The marker shows only for a side-0 unit whose effects list is empty, and never
                // during state 22. Leaving activeUnit null skips it safely.
                if (this.activeUnit != null && this.activeUnit.side == 0 && this.activeUnit.status.effects.getCount() == 0 && this.battleState != 22) {
                    graphics2.drawImage(this.actionArrow, this.activeUnit.posX, this.activeUnit.posY - 10, 17);
                }
                // Mode 2 draws each sceneMap row as a one-pixel marker at columns 0 and 1,
                // coloured by column 5. A row with any other column-5 value keeps the colour of
                // the previous row, or the initial 255,0,0 for the first row. sceneMap must be
                // non-null whenever mode is 2.
                if (this.mode == 2) {
                    Graphics graphics3 = graphics2;
                    graphics3.setColor(255, 0, 0);
                    for (int i = 0; i < this.sceneMap.length; i++) {
                        switch (this.sceneMap[i][5]) {
                            case 0:
                                graphics3.setColor(16776741);
                                break;
                            case 1:
                                graphics3.setColor(16776130);
                                break;
                            case 2:
                                graphics3.setColor(16659973);
                                break;
                            default:
                                break;
                        }
                        graphics3.drawRect(this.sceneMap[i][0], this.sceneMap[i][1], 1, 1);
                    }
                }
                Graphics graphics4 = graphics2;
                // The flash sequence runs six frames: steps 0 to 4 fill the whole screen, and step
                // 5 draws nothing and resets.
                if (this.shakeScreen) {
                    switch (this.deathSequenceStep) {
                        case 0:
                            graphics4.setColor(0);
                            graphics4.fillRect(0, 0, 240, 320);
                            break;
                        case 1:
                            graphics4.setColor(16711680);
                            graphics4.fillRect(0, 0, 240, 320);
                            break;
                        case 2:
                            graphics4.setColor(16711680);
                            graphics4.fillRect(0, 0, 240, 320);
                            break;
                        case 3:
                            graphics4.setColor(0);
                            graphics4.fillRect(0, 0, 240, 320);
                            break;
                        case 4:
                            graphics4.setColor(0);
                            graphics4.fillRect(0, 0, 240, 320);
                            break;
                        default:
                            break;
                    }
                    // The post-increment compares the old value, so the reset fires when the step
                    // was 5, not 4. The reset also clears flashTimer, which lets the next flash
                    // start from zero.
                    if (this.deathSequenceStep++ > 4) {
                        this.deathSequenceStep = 0;
                        this.flashTimer = 0;
                        this.shakeScreen = false;
                    }
                }
                Graphics graphics5 = graphics2;
                // In state 22, autoAttackTimer picks a sub-step from 0 to 5. The 12 x 13 grid of
                // 20-pixel tiles, anchored top-left, covers 240 x 260 pixels.
                if (this.battleState == 22) {
                    // Sub-step 0 paints the grid once, on the frame where actPlayed is set, and
                    // then clears the flag. Later frames in this sub-step draw no grid.
                    if (this.autoAttackTimer == 0) {
                        if (this.actPlayed) {
                            for (int i3 = 0; i3 < 12; i3++) {
                                for (int i4 = 0; i4 < 13; i4++) {
                                    graphics5.drawImage(this.gridTile, 0 + (i3 * 20), 0 + (i4 * 20), 20);
                                }
                            }
                            this.actPlayed = false;
                        }
                    } else if (this.autoAttackTimer == 1) {
                        for (int i5 = 0; i5 < 12; i5++) {
                            for (int i6 = 0; i6 < 13; i6++) {
                                graphics5.drawImage(this.gridTile, 0 + (i5 * 20), 0 + (i6 * 20), 20);
                            }
                        }
                        drawLines(graphics5);
                        this.progressAnim.render(graphics5);
                    } else if (this.autoAttackTimer == 2) {
                        for (int i7 = 0; i7 < 12; i7++) {
                            for (int i8 = 0; i8 < 13; i8++) {
                                graphics5.drawImage(this.gridTile, 0 + (i7 * 20), 0 + (i8 * 20), 20);
                            }
                        }
                        drawLines(graphics5);
                        Graphics graphics6 = graphics5;
                        // white outline drawn around the red text
                        graphics6.setColor(255, 255, 255);
                        // gridScale is the number of characters drawn from skillName. It must not
                        // exceed skillName.length, or drawChars throws. The eight one-pixel
                        // offsets around (120, 60) form the outline before the centred red copy is
                        // drawn on top.
                        graphics6.drawChars(this.skillName, 0, this.gridScale, 121, 60, 17);
                        graphics6.drawChars(this.skillName, 0, this.gridScale, 119, 60, 17);
                        graphics6.drawChars(this.skillName, 0, this.gridScale, 120, 61, 17);
                        graphics6.drawChars(this.skillName, 0, this.gridScale, 120, 59, 17);
                        graphics6.drawChars(this.skillName, 0, this.gridScale, 121, 61, 17);
                        graphics6.drawChars(this.skillName, 0, this.gridScale, 121, 59, 17);
                        graphics6.drawChars(this.skillName, 0, this.gridScale, 119, 61, 17);
                        graphics6.drawChars(this.skillName, 0, this.gridScale, 119, 59, 17);
                        graphics6.setColor(255, 0, 0);
                        graphics6.drawChars(this.skillName, 0, this.gridScale, 120, 60, 17);
                    } else if (this.autoAttackTimer == 3) {
                        for (int i9 = 0; i9 < 12; i9++) {
                            for (int i10 = 0; i10 < 13; i10++) {
                                graphics5.drawImage(this.gridTile, 0 + (i9 * 20), 0 + (i10 * 20), 20);
                            }
                        }
                        drawLines(graphics5);
                        Graphics graphics7 = graphics5;
                        graphics7.setColor(255, 255, 255);
                        // This is the same outline as sub-step 2, shifted right by
                        // bossRuleSelectedIndex pixels. For example, an index of 2 centres the
                        // text at x 122.
                        graphics7.drawChars(this.skillName, 0, this.gridScale, 121 + this.bossRuleSelectedIndex, 60, 17);
                        graphics7.drawChars(this.skillName, 0, this.gridScale, 119 + this.bossRuleSelectedIndex, 60, 17);
                        graphics7.drawChars(this.skillName, 0, this.gridScale, 120 + this.bossRuleSelectedIndex, 61, 17);
                        graphics7.drawChars(this.skillName, 0, this.gridScale, 120 + this.bossRuleSelectedIndex, 59, 17);
                        graphics7.drawChars(this.skillName, 0, this.gridScale, 121 + this.bossRuleSelectedIndex, 61, 17);
                        graphics7.drawChars(this.skillName, 0, this.gridScale, 121 + this.bossRuleSelectedIndex, 59, 17);
                        graphics7.drawChars(this.skillName, 0, this.gridScale, 119 + this.bossRuleSelectedIndex, 61, 17);
                        graphics7.drawChars(this.skillName, 0, this.gridScale, 119 + this.bossRuleSelectedIndex, 59, 17);
                        graphics7.setColor(255, 0, 0);
                        graphics7.drawChars(this.skillName, 0, this.gridScale, 120 + this.bossRuleSelectedIndex, 60, 17);
                    } else if (this.autoAttackTimer == 4) {
                        for (int i11 = 0; i11 < 12; i11++) {
                            for (int i12 = 0; i12 < 13; i12++) {
                                graphics5.drawImage(this.gridTile, 0 + (i11 * 20), 0 + (i12 * 20), 20);
                            }
                        }
                        drawLines(graphics5);
                    } else if (this.autoAttackTimer == 5) {
                        // The whole grid is drawn 3 - bossRuleSelectedIndex times over the same
                        // area. With an index of 3 or more, nothing is drawn.
                        for (int i13 = 0; i13 < 3 - this.bossRuleSelectedIndex; i13++) {
                            for (int i14 = 0; i14 < 12; i14++) {
                                for (int i15 = 0; i15 < 13; i15++) {
                                    graphics5.drawImage(this.gridTile, 0 + (i14 * 20), 0 + (i15 * 20), 20);
                                }
                            }
                        }
                    }
                }
                Graphics graphics8 = graphics2;
                if (this.battleState == 22) {
                    if (this.autoAttackTimer == 4) {
                        // In sub-step 4, a unit is left out only when it sits exactly on the
                        // active unit's position and the item's useType is 1. Any other useType
                        // draws every unit. currentItem must be non-null here.
                        if (this.allyArr.length >= 3 && (this.allyArr[2].posX != this.activeUnit.posX || this.allyArr[2].posY != this.activeUnit.posY || this.currentItem.useType != 1)) {
                            drawLeftUnit(graphics8, 2);
                        }
                        // Slot 0 is read without a length check, so both allyArr and foeArr must
                        // hold at least one unit in state 22. Slots 1 and 2 are guarded by length.
                        if (this.allyArr[0].posX != this.activeUnit.posX || this.allyArr[0].posY != this.activeUnit.posY || this.currentItem.useType != 1) {
                            drawLeftUnit(graphics8, 0);
                        }
                        if (this.allyArr.length >= 2 && (this.allyArr[1].posX != this.activeUnit.posX || this.allyArr[1].posY != this.activeUnit.posY || this.currentItem.useType != 1)) {
                            drawLeftUnit(graphics8, 1);
                        }
                        if (this.foeArr.length >= 3 && (this.foeArr[2].posX != this.activeUnit.posX || this.foeArr[2].posY != this.activeUnit.posY || this.currentItem.useType != 1)) {
                            drawRightUnit(graphics8, 2);
                        }
                        if (this.foeArr[0].posX != this.activeUnit.posX || this.foeArr[0].posY != this.activeUnit.posY || this.currentItem.useType != 1) {
                            drawRightUnit(graphics8, 0);
                        }
                        if (this.foeArr.length >= 2 && (this.foeArr[1].posX != this.activeUnit.posX || this.foeArr[1].posY != this.activeUnit.posY || this.currentItem.useType != 1)) {
                            drawRightUnit(graphics8, 1);
                        }
                    } else {
                        // Units are drawn in slot order 2, 0, 1, alternating right and left sides.
                        // Later calls paint over earlier ones, so this order decides which units
                        // overlap which.
                        drawRightUnit(graphics8, 2);
                        drawLeftUnit(graphics8, 2);
                        drawRightUnit(graphics8, 0);
                        drawLeftUnit(graphics8, 0);
                        drawRightUnit(graphics8, 1);
                        drawLeftUnit(graphics8, 1);
                    }
                } else {
                    drawRightUnit(graphics8, 2);
                    drawLeftUnit(graphics8, 2);
                    drawRightUnit(graphics8, 0);
                    drawLeftUnit(graphics8, 0);
                    drawRightUnit(graphics8, 1);
                    drawLeftUnit(graphics8, 1);
                }
                // Effects and target marks come after the units so they appear on top of them in
                // sub-step 4.
                if (this.battleState == 22 && this.autoAttackTimer == 4) {
                    Graphics graphics9 = graphics2;
                    drawEffects(graphics9);
                    drawSkillTargets(graphics9);
                }
                // Two values are taken from the Random each frame the background shows. This
                // advances the sequence, so later draws from this Random depend on how many such
                // frames have passed.
                if (!this.backgroundHidden) {
                    this.random.nextInt();
                    this.random.nextInt();
                }
                // The clip is reset to the full screen so that the state overlays below can reach
                // any part of the 240x320 area.
                graphics2.setClip(0, 0, 240, 320);
                switch (this.battleState) {
                    case 1:
                        Graphics graphics10 = graphics2;
                        if (this.activeUnit != null) {
                            // Each offsets entry is read as {height, value}. A negative value is
                            // drawn as its absolute value with coinIcon2, and any other value with
                            // turnIcon. For example, {12, -35} draws 35 at y = posY - 42.
                            // Integer.MIN_VALUE stays negative after negation.
                            for (int i16 = 0; i16 < this.activeUnit.offsets.getCount(); i16++) {
                                int[] iArr = (int[]) this.activeUnit.offsets.get(i16);
                                GameUtil.drawNumber(graphics10, iArr[1] < 0 ? this.coinIcon2 : this.turnIcon, iArr[1] < 0 ? -iArr[1] : iArr[1], this.activeUnit.posX, (this.activeUnit.posY - iArr[0]) - 30, 3, 0);
                            }
                        }
                        break;
                    case 2:
                        Graphics graphics11 = graphics2;
                        // arrowTimer wraps at 100. Because 100 is even, arrowTimer % 2 keeps
                        // alternating across the wrap, and the arrow bobs one pixel every other
                        // frame.
                        this.arrowTimer++;
                        if (this.arrowTimer >= 100) {
                            this.arrowTimer = 0;
                        }
                        // The arrow is drawn only for side 0 and only while selectedEnemy is a
                        // valid foeArr index.
                        if (this.activeUnit.side == 0 && this.selectedEnemy < this.foeArr.length) {
                            graphics11.drawImage(this.attackIcon, this.foeArr[this.selectedEnemy].posX + 15, (this.foeArr[this.selectedEnemy].posY - 17) + (this.arrowTimer % 2), 17);
                        }
                        break;
                    case 4:
                        Graphics graphics14 = graphics2;
                        // blinkCounter cycles from 0 to 19. The test % 4 < 2 gives two frames on
                        // and two frames off for both the cell highlight and the one-pixel nudge
                        // of skillIcon3.
                        if (this.activeUnit.side != 1) {
                            this.blinkCounter++;
                            if (this.blinkCounter == 20) {
                                this.blinkCounter = 0;
                            }
                            this.shopOverlay.render(graphics14);
                            graphics14.setColor(13808887);
                            graphics14.fillRect(40, 33, 160, 20);
                            graphics14.setColor(15457023);
                            graphics14.setColor(16776192);
                            if (this.blinkCounter % 4 < 2) {
                                // Cells are 20 pixels wide starting at x 40, so a debugCursorX of
                                // 0 to 7 stays within the 160-pixel bar.
                                graphics14.fillRect(40 + (this.debugCursorX * 20), 33, 20, 20);
                            }
                            graphics14.drawImage(this.rightArrowIcon, 120, 33, 17);
                            if (this.blinkCounter % 4 < 2) {
                                graphics14.drawImage(this.skillIcon3, 182, 37, 20);
                            } else {
                                graphics14.drawImage(this.skillIcon3, 183, 37, 20);
                            }
                            graphics14.drawImage(this.coinIcon, 50, 220, 20);
                            graphics14.setColor(16774656);
                            graphics14.drawString(new StringBuffer().append("").append(GameData2.gold).toString(), 70, 218, 20);
                        }
                        break;
                    case 6:
                        Graphics graphics12 = graphics2;
                        // selectedEnemy indexes foeArr when side 0 acts and allyArr when side 1
                        // acts. It must be valid for whichever array is read.
                        if (this.activeUnit.side == 0) {
                            drawDamageAt(graphics12, this.foeArr[this.selectedEnemy].posX, this.foeArr[this.selectedEnemy].posY, this.foeArr[this.selectedEnemy]);
                            drawCasterStatus(graphics12, this.activeUnit);
                        }
                        if (this.activeUnit.side == 1) {
                            drawDamageAt(graphics12, this.allyArr[this.selectedEnemy].posX, this.allyArr[this.selectedEnemy].posY, this.allyArr[this.selectedEnemy]);
                        }
                        break;
                    case 8:
                        Graphics graphics13 = graphics2;
                        this.arrowTimer++;
                        if (this.arrowTimer >= 100) {
                            this.arrowTimer = 0;
                        }
                        // The arrow shows only when the high nibble of targetFlags is 0x10 or
                        // 0x20. The low nibble decides the target: 2 marks an ally and 4 marks a
                        // foe.
                        if (this.activeUnit.side == 0 && ((this.currentItem.targetFlags & 0xf0) == 16 || (this.currentItem.targetFlags & 0xf0) == 32)) {
                            switch (this.currentItem.targetFlags & 0xf) {
                                case 2:
                                    if (this.selectedEnemy < this.allyArr.length) {
                                        graphics13.drawImage(this.attackIcon, this.allyArr[this.selectedEnemy].posX + 15, (this.allyArr[this.selectedEnemy].posY - 17) + (this.arrowTimer % 2), 17);
                                    }
                                    break;
                                case 4:
                                    if (this.selectedEnemy < this.foeArr.length) {
                                        graphics13.drawImage(this.attackIcon, this.foeArr[this.selectedEnemy].posX + 15, (this.foeArr[this.selectedEnemy].posY - 17) + (this.arrowTimer % 2), 17);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 13:
                        drawEffects(graphics2);
                        drawSkillTargets(graphics2);
                        break;
                    case 14:
                        Graphics graphics15 = graphics2;
                        // The low nibble of targetFlags is read as follows: 1 is the actor, 2 is
                        // one unit on the actor's side, 3 is all of that side, 4 is one unit on
                        // the other side, and 5 is all of the other side. For side 1, allyArr and
                        // foeArr swap roles.
                        if (this.skillEffect != null) {
                            if (this.activeUnit.side == 0 && ((this.currentSkill.targetFlags & 0xf0) == 16
                                    || (this.currentSkill.targetFlags & 0xf0) == 32 && !this.skillEffect.finished)) {
                                switch (this.currentSkill.targetFlags & 0xf) {
                                    case 1:
                                        this.skillEffect.setPosition(this.activeUnit.posX, this.activeUnit.posY);
                                        this.skillEffect.render(graphics15);
                                        break;
                                    case 2:
                                        this.skillEffect.setPosition(this.allyArr[this.selectedEnemy].posX, this.allyArr[this.selectedEnemy].posY);
                                        this.skillEffect.render(graphics15);
                                        break;
                                    case 3:
                                        for (int i = 0; i < this.allyArr.length; i++) {
                                            this.skillEffect.setPosition(this.allyArr[i].posX, this.allyArr[i].posY);
                                            // skills with params[14] set are drawn on dead allies only
                                            if (this.currentSkill.params[14] != 0) {
                                                if (this.allyArr[i].dead) {
                                                    this.skillEffect.render(graphics15);
                                                }
                                            } else if (!this.allyArr[i].dead) {
                                                this.skillEffect.render(graphics15);
                                            }
                                        }
                                        break;
                                    case 4:
                                        this.skillEffect.setPosition(this.foeArr[this.selectedEnemy].posX, this.foeArr[this.selectedEnemy].posY);
                                        this.skillEffect.render(graphics15);
                                        break;
                                    case 5:
                                        // Only foeArr lengths of 1, 2 and 3 are handled. Each
                                        // living foe gets renderFrame with its own slot number,
                                        // and dead foes are skipped.
                                        if (this.foeArr.length == 3) {
                                            this.skillEffect.setPosition(this.foeArr[2].posX, this.foeArr[2].posY);
                                            if (!this.foeArr[2].dead) {
                                                this.skillEffect.renderFrame(graphics15, 2);
                                            }
                                            this.skillEffect.setPosition(this.foeArr[0].posX, this.foeArr[0].posY);
                                            if (!this.foeArr[0].dead) {
                                                this.skillEffect.renderFrame(graphics15, 0);
                                            }
                                            this.skillEffect.setPosition(this.foeArr[1].posX, this.foeArr[1].posY);
                                            if (!this.foeArr[1].dead) {
                                                this.skillEffect.renderFrame(graphics15, 1);
                                            }
                                            break;
                                        }
                                        if (this.foeArr.length == 2) {
                                            this.skillEffect.setPosition(this.foeArr[0].posX, this.foeArr[0].posY);
                                            if (!this.foeArr[0].dead) {
                                                this.skillEffect.renderFrame(graphics15, 0);
                                            }
                                            this.skillEffect.setPosition(this.foeArr[1].posX, this.foeArr[1].posY);
                                            if (!this.foeArr[1].dead) {
                                                this.skillEffect.renderFrame(graphics15, 1);
                                            }
                                            break;
                                        }
                                        if (this.foeArr.length == 1) {
                                            this.skillEffect.setPosition(this.foeArr[0].posX, this.foeArr[0].posY);
                                            if (!this.foeArr[0].dead) {
                                                this.skillEffect.renderFrame(graphics15, 0);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // On the side-1 path, case 3 and case 5 skip dead units, while cases
                            // 1, 2 and 4 draw whatever unit is selected.
                            if (this.activeUnit.side == 1 && ((this.currentSkill.targetFlags & 0xf0) == 16 || (this.currentSkill.targetFlags & 0xf0) == 32)) {
                                switch (this.currentSkill.targetFlags & 0xf) {
                                    case 1:
                                        this.skillEffect.setPosition(this.activeUnit.posX, this.activeUnit.posY);
                                        this.skillEffect.render(graphics15);
                                        break;
                                    case 2:
                                        this.skillEffect.setPosition(this.foeArr[this.selectedEnemy].posX, this.foeArr[this.selectedEnemy].posY);
                                        this.skillEffect.render(graphics15);
                                        break;
                                    case 3:
                                        for (int i = 0; i < this.foeArr.length; i++) {
                                            this.skillEffect.setPosition(this.foeArr[i].posX, this.foeArr[i].posY);
                                            if (!this.foeArr[i].dead) {
                                                this.skillEffect.render(graphics15);
                                            }
                                        }
                                        break;
                                    case 4:
                                        this.skillEffect.setPosition(this.allyArr[this.selectedEnemy].posX, this.allyArr[this.selectedEnemy].posY);
                                        this.skillEffect.render(graphics15);
                                        break;
                                    case 5:
                                        for (int i = 0; i < this.allyArr.length; i++) {
                                            this.skillEffect.setPosition(this.allyArr[i].posX, this.allyArr[i].posY);
                                            if (!this.allyArr[i].dead) {
                                                this.skillEffect.renderFrame(graphics15, i);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        Graphics graphics16 = graphics2;
                        // The number pass runs whether or not skillEffect is null. Unlike the
                        // effect pass, it also draws over dead units in the all-target cases.
                        if (this.activeUnit.side == 0 && ((this.currentSkill.targetFlags & 0xf0) == 16 || (this.currentSkill.targetFlags & 0xf0) == 32)) {
                            switch (this.currentSkill.targetFlags & 0xf) {
                                case 1:
                                    drawBuffAt(graphics16, this.activeUnit.posX, this.activeUnit.posY, this.activeUnit);
                                    break;
                                case 2:
                                    drawBuffAt(graphics16, this.allyArr[this.selectedEnemy].posX, this.allyArr[this.selectedEnemy].posY, this.allyArr[this.selectedEnemy]);
                                    break;
                                case 3:
                                    for (int i = 0; i < this.allyArr.length; i++) {
                                        drawBuffAt(graphics16, this.allyArr[i].posX, this.allyArr[i].posY, this.allyArr[i]);
                                    }
                                    break;
                                case 4:
                                    drawDamageAt(graphics16, this.foeArr[this.selectedEnemy].posX, this.foeArr[this.selectedEnemy].posY, this.foeArr[this.selectedEnemy]);
                                    // drawCasterStatus is called only on the side-0 damage paths,
                                    // never on the side-1 paths.
                                    drawCasterStatus(graphics16, this.activeUnit);
                                    break;
                                case 5:
                                    for (int i = 0; i < this.foeArr.length; i++) {
                                        drawDamageAt(graphics16, this.foeArr[i].posX, this.foeArr[i].posY, this.foeArr[i]);
                                    }
                                    drawCasterStatus(graphics16, this.activeUnit);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (this.activeUnit.side == 1 && ((this.currentSkill.targetFlags & 0xf0) == 16 || (this.currentSkill.targetFlags & 0xf0) == 32)) {
                            switch (this.currentSkill.targetFlags & 0xf) {
                                case 1:
                                    drawBuffAt(graphics16, this.activeUnit.posX, this.activeUnit.posY, this.activeUnit);
                                    break;
                                case 2:
                                    drawBuffAt(graphics16, this.foeArr[this.selectedEnemy].posX, this.foeArr[this.selectedEnemy].posY, this.foeArr[this.selectedEnemy]);
                                    break;
                                case 3:
                                    for (int i = 0; i < this.foeArr.length; i++) {
                                        drawBuffAt(graphics16, this.foeArr[i].posX, this.foeArr[i].posY, this.foeArr[i]);
                                    }
                                    break;
                                case 4:
                                    drawDamageAt(graphics16, this.allyArr[this.selectedEnemy].posX, this.allyArr[this.selectedEnemy].posY, this.allyArr[this.selectedEnemy]);
                                    break;
                                case 5:
                                    for (int i = 0; i < this.allyArr.length; i++) {
                                        drawDamageAt(graphics16, this.allyArr[i].posX, this.allyArr[i].posY, this.allyArr[i]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 15:
                        Graphics graphics17 = graphics2;
                        this.arrowTimer++;
                        if (this.arrowTimer >= 100) {
                            this.arrowTimer = 0;
                        }
                        // Skill targeting arrows follow the same nibble rules as items, and case 5
                        // marks every foe. The label drawn for hasTypeAdvantage sits at the
                        // arrow's unbobbed position.
                        if (this.activeUnit.side == 0 && ((this.currentSkill.targetFlags & 0xf0) == 16 || (this.currentSkill.targetFlags & 0xf0) == 32)) {
                            switch (this.currentSkill.targetFlags & 0xf) {
                                case 2:
                                    if (this.selectedEnemy < this.allyArr.length) {
                                        graphics17.drawImage(this.attackIcon, this.allyArr[this.selectedEnemy].posX + 15, (this.allyArr[this.selectedEnemy].posY - 17) + (this.arrowTimer % 2), 17);
                                    }
                                    break;
                                case 4:
                                    if (this.selectedEnemy < this.foeArr.length) {
                                        graphics17.drawImage(this.attackIcon, this.foeArr[this.selectedEnemy].posX + 15, (this.foeArr[this.selectedEnemy].posY - 17) + (this.arrowTimer % 2), 17);
                                        if (hasTypeAdvantage(this.selectedEnemy)) {
                                            graphics17.setColor(255, 0, 0);
                                            graphics17.drawString("\u514b\u5236", this.foeArr[this.selectedEnemy].posX + 15, this.foeArr[this.selectedEnemy].posY - 17, 20);
                                        }
                                    }
                                    break;
                                case 5:
                                    for (int i = 0; i < this.foeArr.length; i++) {
                                        graphics17.drawImage(this.attackIcon, this.foeArr[i].posX + 15, (this.foeArr[i].posY - 17) + (this.arrowTimer % 2), 17);
                                        if (hasTypeAdvantage(i)) {
                                            graphics17.setColor(255, 0, 0);
                                            graphics17.drawString("\u514b\u5236", this.foeArr[i].posX + 15, this.foeArr[i].posY - 17, 20);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 16:
                        this.statusView.paint(graphics2);
                        break;
                    case 17:
                        this.dimOverlay.render(graphics2);
                        if (this.menuVisible) {
                            drawCommandMenu(graphics2);
                        }
                        Graphics graphics18 = graphics2;
                        // rewardPage selects the page: 0 shows experience or a learned skill
                        // depending on rewardKind, 1 shows gold, 2 and 3 show rewardText, and 4
                        // blacks out the screen. Pages 0 to 3 draw text only once rewardShown is
                        // set.
                        switch (this.rewardPage) {
                            case 0:
                                if (this.rewardUnitIndex < this.allyArr.length) {
                                    graphics18.drawImage(this.unitPortraits[this.allyArr[this.rewardUnitIndex].index], 120, 80, 3);
                                }
                                switch (this.rewardKind) {
                                    case 0:
                                        if (this.rewardShown) {
                                            graphics18.setColor(16777215);
                                            // Text rows hang off the portrait height. With a
                                            // 64-pixel portrait, the label's bottom is at 154
                                            // (anchor 33 is HCENTER | BOTTOM) and the number's top
                                            // is at 166.
                                            graphics18.drawString("\u83b7\u5f97\u7ecf\u9a8c", 120,
                                                    150 + this.unitPortraits[this.rewardUnitIndex].getHeight() - 60, 33);
                                            // When flags[350] is set, the shown experience is
                                            // multiplied by expMultiplier. For example, 40 with
                                            // the default multiplier of 5 shows 200.
                                            if (GameData2.flags[350]) {
                                                GameUtil.drawNumber(graphics18, this.coinIcon2, this.expReward * this.expMultiplier, 120,
                                                        150 + this.unitPortraits[this.rewardUnitIndex].getHeight() + 10 + 2 - 60, 17, 0);
                                            } else {
                                                GameUtil.drawNumber(graphics18, this.coinIcon2, this.expReward, 120,
                                                        150 + this.unitPortraits[this.rewardUnitIndex].getHeight() + 10 + 2 - 60, 17, 0);
                                            }
                                            if (this.leveledUp[this.rewardUnitIndex]) {
                                                graphics18.drawString("\u7b49\u7ea7\u5347\u81f3", 120,
                                                        150 + this.unitPortraits[this.rewardUnitIndex].getHeight() + 53 - 60, 33);
                                                // The level number is always placed at y 195,
                                                // whatever the portrait height.
                                                GameUtil.drawNumber(graphics18, this.coinIcon2, GameData2.events[this.allyArr[this.rewardUnitIndex].index].level, 120, 195,
                                                        17, 0);
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (this.rewardShown) {
                                            graphics18.setColor(16777215);
                                            graphics18.drawString("\u4e60\u5f97\u6280\u80fd", 120,
                                                    150 + this.unitPortraits[this.rewardUnitIndex].getHeight() - 60, 33);
                                            graphics18.setClip(0, 0, 240, 320);
                                            graphics18.setColor(8599602);
                                            graphics18.drawString(this.rewardText, 120,
                                                    150 + this.unitPortraits[this.rewardUnitIndex].getHeight() + 10 + 2 - 60, 17);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                if (this.rewardShown) {
                                    graphics18.setColor(16777215);
                                    graphics18.drawString("\u83b7\u5f97\u91d1\u94b1", 120,
                                            150 + this.unitPortraits[this.rewardUnitIndex].getHeight() - 60, 33);
                                    // When flags[351] is set, the shown gold is multiplied by
                                    // goldMultiplier. For example, 25 with the default multiplier
                                    // of 10 shows 250.
                                    if (GameData2.flags[351]) {
                                        GameUtil.drawNumber(graphics18, this.coinIcon2, this.goldReward * this.goldMultiplier, 120,
                                                150 + this.unitPortraits[this.rewardUnitIndex].getHeight() + 10 + 2 - 60, 17, 0);
                                    } else {
                                        GameUtil.drawNumber(graphics18, this.coinIcon2, this.goldReward, 120,
                                                150 + this.unitPortraits[this.rewardUnitIndex].getHeight() + 10 + 2 - 60, 17, 0);
                                    }
                                }
                                break;
                            case 2:
                                if (this.rewardShown) {
                                    graphics18.setClip(0, 0, 240, 320);
                                    graphics18.setColor(16777215);
                                    graphics18.drawString("\u83b7\u5f97\u7269\u54c1", 120,
                                            150 + this.unitPortraits[this.rewardUnitIndex].getHeight() - 60, 33);
                                    graphics18.setColor(8599602);
                                    graphics18.drawString(this.rewardText, 120,
                                            150 + this.unitPortraits[this.rewardUnitIndex].getHeight() + 10 + 2 - 60, 17);
                                }
                                break;
                            case 3:
                                if (this.rewardShown) {
                                    graphics18.setClip(0, 0, 240, 320);
                                    graphics18.setColor(16777215);
                                    graphics18.drawString("\u83b7\u5f97\u7269\u54c1", 120,
                                            150 + this.unitPortraits[this.rewardUnitIndex].getHeight() - 60, 33);
                                    graphics18.setColor(8599602);
                                    graphics18.drawString(this.rewardText, 120,
                                            150 + this.unitPortraits[this.rewardUnitIndex].getHeight() + 10 + 2 - 60, 17);
                                }
                                break;
                            case 4:
                                graphics18.setColor(0);
                                graphics18.fillRect(0, 0, 240, 320);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 18:
                        Graphics graphics19 = graphics2;
                        graphics19.setClip(0, 0, 240, 320);
                        BoxPainter.drawPanel(graphics19, 70, 145, 100, 30);
                        graphics19.setColor(2236962);
                        // energyShortage chooses which of the two shortage messages appears.
                        graphics19.drawString(this.energyShortage ? "\u6c14\u529b\u4e0d\u8db3\uff01"
                                : "\u8840\u91cf\u4e0d\u8db3\uff01", 120, 150, 17);
                        break;
                    case 19:
                        this.statusView.paint(graphics2);
                        break;
                    case 21:
                        this.dimOverlay.render(graphics2);
                        graphics2.setColor(255, 255, 255);
                        graphics2.drawString("\u6218\u6597\u5931\u8d25", 120, 90, 17);
                        break;
                    case 23:
                        Graphics graphics20 = graphics2;
                        graphics20.setClip(0, 0, 240, 320);
                        BoxPainter.drawPanel(graphics20, 20, 145, 200, 30);
                        graphics20.setColor(2236962);
                        graphics20.drawString("\u6ca1\u6709\u53ef\u4ee5\u9009\u62e9\u7684\u76ee\u6807!", 120,
                                150, 17);
                        break;
                    case 25:
                        drawConfirmScreen(graphics2);
                        break;
                    case 27:
                        Graphics graphics21 = graphics2;
                        FramePainter.drawFrame(graphics2, 20, 65, 200, 200);
                        graphics21.setColor(0);
                        graphics21.drawString("\u5bf9\u4e0d\u8d77\u4f60\u88ab\u51fb\u8d25\u4e86", 120, 90, 17);
                        graphics21.drawString("\u590d\u6d3b\u9700\u8981\u6d88\u801760000\u91d1\u5e01", 120, 120,
                                17);
                        graphics21.drawString("\u662f\u5426\u539f\u5730\u590d\u6d3b?", 120, 150, 17);
                        graphics21.drawString("\u662f", 80, 190, 17);
                        graphics21.drawString("\u5426", 160, 190, 17);
                        break;
                    default:
                        break;
                }
                // The command menu and move menu draw in every state except 16, unless gaugeHidden
                // is set.
                if (this.battleState != 16 && !this.gaugeHidden) {
                    if (this.menuVisible) {
                        drawCommandMenu(graphics2);
                    }
                    this.moveMenu.paintMenu(graphics2);
                    graphics2.setColor(255, 255, 255);
                    if (this.moveMenu.visible) {
                        // enemyAction counts frames while moveMenu is visible and wraps from 4
                        // back to 0, so it stays between 0 and 3 after each frame.
                        this.enemyAction++;
                        // The indicator animates only while the active unit's energy equals the
                        // second entry of allValues() for its events record.
                        if (GameData2.events[this.activeUnit.index].allValues()[1] == this.activeUnit.energy) {
                            this.selectionIndicator.update();
                            this.selectionIndicator.render(graphics2);
                        }
                        System.out.println("\u5fc5\u6740\u6ee1\u4e86!!!!");
                        if (this.enemyAction == 4) {
                            this.enemyAction = 0;
                        }
                    }
                }
                // The skill list is hidden while one of the state 23 or 24 messages is shown.
                if (this.canAttack && this.battleState != 23 && this.battleState != 24) {
                    this.skillMenu.paintList(graphics2, 41, 56, true);
                }
                if (this.battleState == 24) {
                    Graphics graphics22 = graphics2;
                    graphics22.setClip(0, 0, 240, 320);
                    BoxPainter.drawPanel(graphics22, 70, 145, 100, 30);
                    graphics22.setColor(2236962);
                    graphics22.drawString("\u91d1\u94b1\u4e0d\u8db3\uff01", 120, 150, 17);
                }
                if (this.battleState == 26) {
                    Graphics graphics23 = graphics2;
                    this.dimOverlay.render(graphics23);
                    graphics23.setColor(255, 255, 255);
                    if (this.actIdx == 0) {
                        // The panel is rebuilt only when actIdx is 0. Values of 1 and above reuse
                        // the panel built on that frame.
                        this.confirmPanel = new Panel(160, 110, "\u662f\u5426\u8d2d\u4e7080000\u91d1\u5e01?");
                        this.confirmPanel.setTextColor(16777215);
                        this.confirmPanel.paint(graphics23, 40, 65);
                        graphics23.drawString("\u662f", 80, 180, 17);
                        graphics23.drawString("\u5426", 160, 180, 17);
                    } else if (this.actIdx == 1) {
                        this.confirmPanel.setTextColor(16777215);
                        this.confirmPanel.paint(graphics23, 40, 65);
                        graphics23.drawString("\u662f", 80, 180, 17);
                        graphics23.drawString("\u5426", 160, 180, 17);
                    } else if (this.actIdx >= 2) {
                        this.confirmPanel.setTextColor(16777215);
                        this.confirmPanel.paint(graphics23, 40, 65);
                        graphics23.drawString("\u662f", 80, 180, 17);
                        graphics23.drawString("\u5426", 160, 180, 17);
                    }
                    graphics23.drawImage(this.coinIcon, 50, 220, 20);
                    graphics23.setColor(16774656);
                    graphics23.drawString(new StringBuffer().append("").append(GameData2.gold).toString(), 70, 218, 20);
                }
                if (this.popupVisible) {
                    Graphics graphics24 = graphics2;
                    // popup phases: 0 opening delay, 1 shown, 2 closing delay
                    switch (this.popupPhase) {
                        // The opening delay lasts four frames before the dialog appears.
                        case 0:
                            this.popupTicks++;
                            if (this.popupTicks >= 4) {
                                this.popupTicks = 0;
                                this.popupPhase = 1;
                            }
                            break;
                        case 1:
                            drawDialog(graphics24);
                            this.messageWindow.paint(graphics24, 16777215);
                            break;
                        // The closing delay lasts three frames. It then hides the popup and resets
                        // the phase to 0, so the next showing starts with the opening delay again.
                        case 2:
                            this.popupTicks++;
                            if (this.popupTicks >= 3) {
                                this.popupTicks = 0;
                                this.popupPhase = 0;
                                this.popupVisible = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The transition is updated and drawn last so it covers everything drawn earlier
                // this frame.
                if (this.battleState == 20) {
                    this.transitionAnim.update();
                    this.transitionAnim.render(graphics2);
                }
                return;
            case 1:
                // The pause screen clears the whole display before drawing its two centred lines.
                Graphics graphics25 = graphics;
                graphics.setColor(0);
                graphics25.fillRect(0, 0, 240, 320);
                graphics25.setColor(16711680);
                graphics25.drawString("\u6e38\u620f\u6682\u505c", 120, 145, 17);
                graphics25.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 175, 17);
                break;
            default:
                break;
        }
    }
}
