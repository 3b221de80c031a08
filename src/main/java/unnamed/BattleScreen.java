package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * 战斗运行界面
 */
public final class BattleScreen implements Renderable {
    private int cursor;
    private Unit currentUnit;
    private Unit selectedTarget;
    private int selectedIndex;
    private Unit[] playerUnits;
    private Unit[] enemyUnits;
    private boolean rebuildDisplay;
    private Image attackIcon;
    private Image overlayImage;
    private Image comboIcon;
    private Image overlayImage2;
    private Image comboIcon2;
    private Image bannerImage;
    private Image[] digitImages;
    private byte fadeLevel;
    private Image bannerImage2;
    private boolean actionReady;
    private byte actorKind;
    private boolean damageDealt = false;
    private BoxPainter battleMenu;
    private ActionBar itemMenu;
    private boolean isBusy;
    private boolean chainedHit;
    private FrameData currentEntry;
    private ItemData chapter;
    private SpriteAnimation effect;
    private Vector effectQueue = new Vector<>();
    private Image arrowImage;
    private Image arrowImage2;
    private int nextState = -1;
    private int scrollTimer = 0;
    private int blinkStep;
    private int blinkCount;
    private boolean firstFrame = true;
    private boolean isReady = false;
    private int bonus = 0;
    private boolean isTransparent = false;
    private int bossTimer = 0;
    private boolean firstFrame2 = true;

    /**
     * Applies the current entry's HP/MP change to the given units once, then advances their
     * movement queues. It sets nextState to 11 when all movement has ended.
     */
    private void updateUnitsMove(Unit[] units) {
        // This block runs once per use: the attacker's sprite is made visible at its end, which
        // closes this guard.
        if (!currentUnit.sprite.visible && currentUnit.sprite.finished) {
            currentUnit.beginMotion();
            // A looping entry used by the player side spends one unit of the stock that the
            // selected menu row maps to through effectQueue.
            if (currentEntry.looping && units[0].side == 0) {
                int iii = itemMenu.selected;
                iii = (Integer) effectQueue.elementAt(iii);
                GameData2.variableIds[iii]--;
            }
            int[] values = new int[3];
            for (int i = 0; i < units.length; i++) {
                // When xs[14] is non-zero, only units flagged pending are affected, and their flag
                // is cleared. Otherwise only units without the flag are affected.
                if (currentEntry.xs[14] != 0) {
                    if (units[i].pending) {
                        values[1] = currentEntry.xs[0];
                        values[2] = 0;
                        if (values[1] > 0) {
                            units[i].numberQueue.add(values);
                            this.chainedHit = true;
                        }

                        values = new int[3];
                        values[1] = currentEntry.xs[1];
                        values[2] = 1;
                        if (values[1] > 0) {
                            if (this.chainedHit) {
                                // If an HP number was queued just before it, the MP number gets a
                                // random 4 to 8 in slot 0. Otherwise slot 0 stays 0.
                                values[0] = GameUtil.randomInRange(4, 8);
                                this.chainedHit = false;
                            }
                            units[i].numberQueue.add(values);
                        }

                        // Values are capped only from above: player units use the event's
                        // maxStats(), and others use unitData.
                        units[i].hp += currentEntry.xs[0];
                        units[i].mp += currentEntry.xs[1];
                        if (units[i].side == 0) {
                            if (units[i].hp > GameData2.events[units[i].typeId].maxStats()[0]) {
                                units[i].hp = GameData2.events[units[i].typeId].maxStats()[0];
                            }
                            if (units[i].mp > GameData2.events[units[i].typeId].maxStats()[1]) {
                                units[i].mp = GameData2.events[units[i].typeId].maxStats()[1];
                            }
                        } else {
                            if (units[i].hp > GameData.unitData[units[i].typeId].maxStats[0]) {
                                units[i].hp = GameData.unitData[units[i].typeId].maxStats[0];
                            }
                            if (units[i].mp > GameData.unitData[units[i].typeId].maxStats[1]) {
                                units[i].mp = GameData.unitData[units[i].typeId].maxStats[1];
                            }
                        }
                        units[i].pending = false;
                        // The sprite is moved back to the unit's home position before its motion
                        // restarts.
                        units[i].sprite.setOffset(units[i].x, units[i].y);
                        units[i].beginMotion();

                    }
                } else {
                    if (!units[i].pending) {
                        values[1] = currentEntry.xs[0];
                        values[2] = 0;
                        if (values[1] > 0) {
                            units[i].numberQueue.add(values);
                            this.chainedHit = true;
                        }

                        values = new int[3];
                        values[1] = currentEntry.xs[1];
                        values[2] = 1;
                        if (values[1] > 0) {
                            if (this.chainedHit) {
                                values[0] = GameUtil.randomInRange(4, 8);
                                this.chainedHit = false;
                            }
                            units[i].numberQueue.add(values);
                        }

                        units[i].hp += currentEntry.xs[0];
                        units[i].mp += currentEntry.xs[1];
                        if (units[i].side == 0) {
                            if (units[i].hp > GameData2.events[units[i].typeId].maxStats()[0]) {
                                units[i].hp = GameData2.events[units[i].typeId].maxStats()[0];
                            }
                            if (units[i].mp > GameData2.events[units[i].typeId].maxStats()[1]) {
                                units[i].mp = GameData2.events[units[i].typeId].maxStats()[1];
                            }
                        } else {
                            if (units[i].hp > GameData.unitData[units[i].typeId].maxStats[0]) {
                                units[i].hp = GameData.unitData[units[i].typeId].maxStats[0];
                            }
                            if (units[i].mp > GameData.unitData[units[i].typeId].maxStats[1]) {
                                units[i].mp = GameData.unitData[units[i].typeId].maxStats[1];
                            }
                        }
                    }
                }
            }
            currentUnit.sprite.visible = true;
        }
        // With xs[14] non-zero every unit's queue advances. Otherwise downed units are frozen.
        for (int i = 0; i < units.length; i++) {
            if (currentEntry.xs[14] != 0) {
                advanceMoveQueue(units[i]);
            } else {
                if (units[i].hp > 0) {
                    advanceMoveQueue(units[i]);
                }
            }
        }
        if (currentUnit.sprite.visible && !anyPendingMoves(units)) {
            this.nextState = 11;
            currentUnit.sprite.visible = false;
        }
    }

    /**
     * The high nibble of mode must be 0x10 or 0x20, or nothing happens. The low nibble picks the
     * target kind: 1 user, 2 one ally, 3 all allies, 4 one foe, 5 all foes.
     */
    private void handleUnitCommand() {
        if (currentUnit.side == 0) {
            if ((currentEntry.mode & 240) == 16 || (currentEntry.mode & 240) == 32) {
                switch (currentEntry.mode & 15) {
                    case 1: {
                        currentUnit.endTurn();
                        this.isBusy = false;
                        this.actorKind = 2;
                        this.nextState = 14;
                        return;
                    }
                    case 2: {
                        this.isBusy = false;
                        // In this mode, downed allies are the valid targets. With one or fewer,
                        // the last matching index is picked automatically and the turn ends.
                        if (currentEntry.xs[14] != 0) {
                            Unit[] units = this.playerUnits;
                            int count = 0;
                            for (int j = 0; j < units.length; j++) {
                                if (units[j].hp <= 0) {
                                    count++;
                                }
                            }
                            if (count > 1) {
                                selectNextTarget();
                            } else {
                                for (int i = 0; i < this.playerUnits.length; i++) {
                                    if (this.playerUnits[i].hp <= 0) {
                                        this.selectedIndex = i;
                                    }
                                }
                                currentUnit.endTurn();
                                this.actorKind = 2;
                                this.nextState = 14;
                            }
                        } else {
                            if (countAlive(this.playerUnits) > 1) {
                                selectNextTarget();
                            } else {
                                for (int i = 0; i < this.playerUnits.length; i++) {
                                    if (this.playerUnits[i].hp > 0) {
                                        this.selectedIndex = i;
                                    }
                                }
                                currentUnit.endTurn();
                                this.actorKind = 2;
                                this.nextState = 14;
                            }
                        }
                        // The keys are still checked after an automatic pick, so a press in the
                        // same frame can act on it.
                        if (KeyState.consumeKey(49184)) {
                            currentUnit.endTurn();
                            this.actorKind = 2;
                            this.nextState = 14;
                        }
                        if (KeyState.consumeKey(65536)) {
                            useSelectedItem();
                            this.actionReady = true;
                            this.nextState = 4;
                            return;
                        }
                        break;
                    }
                    case 3: {
                        currentUnit.endTurn();
                        this.isBusy = false;
                        this.actorKind = 2;
                        this.nextState = 14;
                        return;
                    }
                    case 4: {
                        this.isBusy = false;
                        if (countAlive(this.enemyUnits) > 0) {
                            cycleTarget();
                        } else {
                            for (int i = 0; i < this.enemyUnits.length; i++) {
                                if (this.enemyUnits[i].hp > 0) {
                                    this.selectedIndex = i;
                                }
                            }
                            currentUnit.endTurn();
                            this.actorKind = 2;
                            this.nextState = 14;
                        }
                        if (KeyState.consumeKey(49184)) {
                            currentUnit.endTurn();
                            this.actorKind = 2;
                            this.nextState = 14;
                        }
                        if (KeyState.consumeKey(65536)) {
                            useSelectedItem();
                            this.actionReady = true;
                            this.nextState = 4;
                            return;
                        }
                        break;
                    }
                    case 5: {
                        this.isBusy = false;
                        currentUnit.endTurn();
                        this.actorKind = 2;
                        this.nextState = 14;
                        break;
                    }
                }
                return;
            }
        } else {
            if ((currentEntry.mode & 240) == 16 || (currentEntry.mode & 240) == 32) {
                switch (currentEntry.mode & 15) {
                    case 1: {
                        currentUnit.endTurn();
                        this.nextState = 14;
                        return;
                    }
                    case 2: {
                        this.isBusy = false;
                        // The retry loop only ends if at least one unit in the array has HP above
                        // 0.
                        this.selectedIndex = GameUtil.randomInRange(0, enemyUnits.length - 1);
                        while (enemyUnits[this.selectedIndex].hp <= 0) {
                            this.selectedIndex = GameUtil.randomInRange(0, enemyUnits.length - 1);
                        }
                        currentUnit.endTurn();
                        this.nextState = 14;
                        return;
                    }
                    case 3: {
                        currentUnit.endTurn();
                        this.nextState = 14;
                        return;
                    }
                    case 4: {
                        this.isBusy = false;
                        this.selectedIndex = GameUtil.randomInRange(0, playerUnits.length - 1);
                        while (playerUnits[this.selectedIndex].hp <= 0) {
                            this.selectedIndex = GameUtil.randomInRange(0, playerUnits.length - 1);
                        }
                        currentUnit.endTurn();
                        this.nextState = 14;
                        return;
                    }
                    case 5: {
                        currentUnit.endTurn();
                        this.nextState = 14;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the chosen action once per frame, using the same nibble layout on chapter.kind. Kinds 1
     * to 3 run growth through runItemOnUnit or runItemOnAllUnits, and kinds 4 and 5 run damage.
     * For a non-player actor, the sides are mirrored.
     */
    private void executeCommand() {
        if (currentUnit.side == 0) {
            if ((this.chapter.kind & 240) == 16 || (this.chapter.kind & 240) == 32) {
                switch (this.chapter.kind & 15) {
                    case 1: {
                        System.out.println("使用者");
                        runItemOnUnit(currentUnit);
                        break;
                    }
                    case 2: {
                        System.out.println("我方单体");
                        runItemOnUnit(playerUnits[selectedIndex]);
                        break;
                    }
                    case 3: {
                        System.out.println("我方全体");
                        runItemOnAllUnits(playerUnits);
                        break;
                    }
                    case 4: {
                        System.out.println("敌方单体");
                        runSkillOnUnit(enemyUnits[selectedIndex]);
                        break;
                    }

                    case 5: {
                        System.out.println("敌方全体");
                        runSkillOnAllUnits(enemyUnits);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            if ((this.chapter.kind & 240) == 16 || (this.chapter.kind & 240) == 32) {
                switch (this.chapter.kind & 15) {
                    case 1: {
                        runItemOnUnit(currentUnit);
                        break;
                    }
                    case 2: {
                        runItemOnUnit(enemyUnits[selectedIndex]);
                        break;
                    }
                    case 3: {
                        runItemOnAllUnits(enemyUnits);
                        break;
                    }
                    case 4: {
                        runSkillOnUnit(playerUnits[selectedIndex]);
                        break;
                    }
                    case 5: {
                        runSkillOnAllUnits(playerUnits);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
        // effect is nulled when an action completes, so it is only updated while set.
        if (effect != null) {
            effect.update();
        }
    }

    private void runSkillOnUnit(Unit target) {
        // The hit count is reset only at the start of an action. firstFrame is set back to true
        // when the action completes.
        if (this.firstFrame) {
            currentUnit.hitCount = 0;
            this.firstFrame = false;
        }

        if (currentUnit.sprite.finished) {
            currentUnit.beginMotion();
            currentUnit.sprite.visible = true;
        }

        int count = effect.animator.frameCount();
        for (int i = 0; i < count; i++) {
            int[] values = effect.animator.frameAt(i);
            if (currentUnit.side == 0) {
                target.sprite.setOffset(target.x + values[0], target.y + values[1]);
            } else {
                target.sprite.setOffset(target.x + values[0] + values[2], target.y + values[1]);
            }
            // Frame fields 2 and 3 are stored offset by 10. A value of 25 in field 2 means a hit
            // scaled by 15/10, and values of 10 or less mean no hit. Field 3 above 10 restarts the
            // blink with that many steps.
            if (values[2] - 10 > 0) {
                applyDamage2(values[2] - 10, target);
                sendUnitStatus(currentUnit);
            }
            if (values[3] - 10 > 0) {
                this.blinkCount = values[3] - 10;
                this.blinkStep = 0;
            }
        }
        updateDamageEffects(target);
        updateHealEffects(currentUnit);
        advanceBlink();

        // Status effects are applied once per action, and only after at least one hit has landed.
        if (!this.damageDealt) {
            if (currentUnit.hitCount > 0) {
                this.damageDealt = true;
                applyStatusEffects(target);
            }
        }

        // The action ends only when the target's effects are drained, the attacker is shown, the
        // animation is finished and the blink has run out. The reset then clears effect, so this
        // must not be called again until a new effect is assigned.
        if (!hasEffects(target) && currentUnit.sprite.visible && effect.finished) {
            if (this.blinkCount == 0) {
                currentUnit.hitCount = 0;
                if (target.statusKind == 1 || target.statusKind == 2) {
                    this.isReady = true;
                }
                this.firstFrame = true;
                this.isTransparent = false;
                this.bonus = 5;
                this.bossTimer = 0;
                this.firstFrame2 = false;
                effect = null;
                currentUnit.sprite.visible = false;
                this.damageDealt = false;
            }
        }
    }

    private void runSkillOnAllUnits(Unit[] units) {
        System.out.println("全体魔法");
        if (this.firstFrame) {
            currentUnit.hitCount = 0;
            this.firstFrame = false;
        }
        if (currentUnit.sprite.finished) {
            currentUnit.beginMotion();
            currentUnit.sprite.visible = true;
        }
        // With one animation per target, animation k drives units[k], so there must be no more
        // animations than units. Each animation only starts once its delay reaches zero.
        if (effect.multiAnimation) {
            for (int k = 0; k < effect.animations.length; k++) {
                if (effect.delays[k] <= 0) {
                    int count = effect.animations[k].frameCount();
                    for (int i = 0; i < count; i++) {
                        int[] values = effect.animations[k].frameAt(i);
                        if (currentUnit.side == 0) {
                            units[k].sprite.setOffset(units[k].x + values[0], units[k].y + values[1]);
                        } else {
                            units[k].sprite.setOffset(units[k].x + values[0] + values[2], units[k].y + values[1]);
                        }
                        // Downed units still follow the animation offset but take no damage and do
                        // not change the blink.
                        if (units[k].hp > 0) {
                            if (values[2] - 10 > 0) {
                                applyDamage2(values[2] - 10, units[k]);
                                sendUnitStatus(currentUnit);
                            }
                            if (values[3] - 10 > 0) {
                                this.blinkCount = values[3] - 10;
                                this.blinkStep = 0;
                            }
                        }
                    }
                    updateDamageEffects(units[k]);
                    updateHealEffects(currentUnit);
                    advanceBlink();
                    if (!this.damageDealt) {
                        if (currentUnit.hitCount > 0) {
                            this.damageDealt = true;
                            applyStatusEffectsToAll(units);
                        }
                    }
                }
            }
        } else {
            // A single shared animation moves every unit by the same frame offset.
            int count = effect.animator.frameCount();
            for (int i = 0; i < count; i++) {
                int[] values = effect.animator.frameAt(i);
                for (int k = 0; k < units.length; k++) {
                    units[k].sprite.setOffset(units[k].x + values[0], units[k].y + values[1]);
                    if (units[k].hp > 0) {
                        if (values[2] - 10 > 0) {
                            applyDamage2(values[2] - 10, units[k]);
                            sendUnitStatus(currentUnit);
                        }
                        if (values[3] - 10 > 0) {
                            this.blinkCount = values[3] - 10;
                            this.blinkStep = 0;
                        }
                    }
                }
            }
            for (int i = 0; i < units.length; i++) {
                updateDamageEffects(units[i]);
            }
            updateHealEffects(currentUnit);
            advanceBlink();

            if (!this.damageDealt) {
                if (currentUnit.hitCount > 0) {
                    this.damageDealt = true;
                    applyStatusEffectsToAll(units);
                }
            }
        }

        // isReady becomes true if any target ends with statusKind 1 or 2.
        if (!anyHasEffects(units) && currentUnit.sprite.visible && effect.finished) {
            if (this.blinkCount == 0) {
                for (int j = 0; j < units.length; j++) {
                    if (units[j].statusKind == 1 || units[j].statusKind == 2) {
                        this.isReady = true;
                    }
                }
                this.firstFrame = true;
                this.isTransparent = false;
                this.bonus = 5;
                this.bossTimer = 0;
                this.firstFrame2 = false;
                effect = null;
                currentUnit.sprite.visible = false;
                this.damageDealt = false;
            }
        }
    }

    /**
     * Rolls a hit against the target; on a hit computes the damage (scaled by
     * the given factor / 10), lets the target gain MP from it and queues the
     * damage number. A miss queues -1.
     */
    private void applyDamage2(int scale, Unit target) {
        int[] values = new int[4];
        byte affinity = -1;
        int hitChance;
        // Hit chance is accuracy minus evasion, clamped to 0..100. For example, accuracy 90
        // against evasion 25 gives 65.
        if ((hitChance = currentUnit.accuracy - target.evasion) < 0) {
            hitChance = 0;
        }
        if (hitChance > 100) {
            hitChance = 100;
        }
        if (GameUtil.randomInRange(0, 100) < hitChance) {
            currentUnit.hitCount++;
            target.onHit();
            // Base damage is attack scaled by the chapter's params[2] percent, minus defense. For
            // example, attack 50 at 120% is 60, and defense 20 leaves 40. A negative base still
            // counts as a hit (hitCount and onHit) but deals 0.
            if (currentUnit.attack * chapter.params[2] / 100 - target.defense < 0) {
                target.lastDamage = 0;
            } else {
                int damage = currentUnit.attack * chapter.params[2] / 100 - target.defense;
                // A player attacker keeps the highest affinity the target has among the chapter's
                // elements and applies it once after the loop. Any other attacker applies the race
                // rate and armour cuts separately for every element the chapter carries, so they
                // compound across elements.
                for (int i = 0; i < currentUnit.elementAffinity.length; i++) {
                    if (currentUnit.side == 0) {
                        if (chapter.elements[i] && target.elementAffinity[i] > affinity) {
                            affinity = target.elementAffinity[i];
                        }
                    } else if (chapter.elements[i]) {
                        // Race rate 0 halves the damage and 2 doubles it. Equipment slots 1 to 4
                        // are checked, and each resisting piece multiplies by 3/4, so two
                        // resisting pieces leave 9/16.
                        switch (GameData.races[GameData2.events[target.typeId].raceId].elementRates[i]) {
                            case 0:
                                damage /= 2;
                                break;
                            case 2:
                                damage <<= 1;
                                break;
                            default:
                                break;
                        }
                        // each equipped piece resisting the element cuts the damage by a quarter
                        for (int slot = 1; slot < 5; slot++) {
                            if (GameData.equipmentData[GameData2.events[target.typeId].equipment[slot]].resists[i]) {
                                damage = damage * 3 / 4;
                            }
                        }
                    }
                }
                if (currentUnit.side == 0) {
                    if (affinity == 0) {
                        damage /= 2;
                    } else if (affinity == 2) {
                        damage <<= 1;
                    }
                }
                // The final damage is drawn from 90% to 110% of the base and then multiplied by
                // scale/10. For example, a base of 80 rolls between 72 and 88; a roll of 80 with
                // scale 15 gives 120.
                target.lastDamage = GameUtil.randomInRange(damage * 90 / 100, damage * 110 / 100) * scale / 10;
            }
            values[1] = target.lastDamage;
            if (values[1] < 0) {
                values[1] = 0;
            }
            target.hp -= values[1];
            if (target.hp <= 0) {
                target.hp = 0;
            }
            if (target.side == 0) {
                // MP gain is damage times max MP divided by max HP, so the target gains MP in
                // proportion to the share of its HP it lost. For example, 120 damage with max MP
                // 50 and max HP 300 gives 20. Max HP must be non-zero, and the product is formed
                // before any division, so it must stay within int range.
                int mpGain = values[1] * 100 * GameData2.events[target.typeId].maxStats()[1] / 100 / GameData2.events[target.typeId].maxStats()[0];
                target.mp += mpGain;
                if (target.mp > GameData2.events[target.typeId].maxStats()[1]) {
                    target.mp = GameData2.events[target.typeId].maxStats()[1];
                }
            } else {
                int mpGain = values[1] * 100 * GameData.unitData[target.typeId].maxStats[1] / 100 / GameData.unitData[target.typeId].maxStats[0];
                target.mp += mpGain;
                if (target.mp > GameData.unitData[target.typeId].maxStats[1]) {
                    target.mp = GameData.unitData[target.typeId].maxStats[1];
                }
            }
        } else {
            // A value of -1 marks a miss in the damage-number queue. The screen offsets are still
            // recorded, so the miss is shown at the target.
            values[1] = -1;
        }
        values[2] = target.sprite.offsetX;
        values[3] = target.sprite.offsetY;
        target.damageNumbers.add(values);
    }

    /** Queues the unit's current hit count for display. */
    private static void sendUnitStatus(Unit unit) {
        int[] values = new int[2];
        values[1] = unit.hitCount;
        unit.comboNumbers.add(values);
    }

    /**
     * Like a damage skill, but frame field 2 feeds applyGrowth, and completion also waits for the
     * target's movement queue to empty.
     */
    private void runItemOnUnit(Unit target) {
        if (currentUnit.sprite.finished) {
            currentUnit.beginMotion();
            currentUnit.sprite.visible = true;
        }
        int count = effect.animator.frameCount();
        for (int i = 0; i < count; i++) {
            int[] values = effect.animator.frameAt(i);
            if (values[2] - 10 > 0) {
                applyGrowth(values[2] - 10, target);
            }
            if (values[3] - 10 > 0) {
                this.blinkCount = values[3] - 10;
                this.blinkStep = 0;
            }
        }
        advanceMoveQueue(target);
        advanceBlink();
        if (currentUnit.sprite.visible && effect.finished && !hasPendingMoves(target)) {
            if (this.blinkCount == 0) {
                this.firstFrame = true;
                this.isTransparent = false;
                this.bonus = 5;
                this.bossTimer = 0;
                this.firstFrame2 = false;
                effect = null;
                currentUnit.sprite.visible = false;
                this.damageDealt = false;
            }
        }
    }
}
