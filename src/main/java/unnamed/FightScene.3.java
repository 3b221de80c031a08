package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * 战斗场景
 */
public final class FightScene implements Scene {
    private int cursorIndex;
    private BattleUnit currentUnit;
    private BattleUnit selectedTarget;
    private int selectedIndex;

    private BattleUnit[] playerUnits;
    private BattleUnit[] enemyUnits;

    private boolean isBusy;
    private BattleStatus animator;

    private Image overlayImage;
    private Image attackIcon;
    private Image cursorImage;
    private Image arrowImage;
    private Image coinImage;
    private Image expImage;
    private Image goldIcon;
    private Image bannerImage;
    private Image frameImage;
    private Image[] digitImages;

    private byte actorKind;
    private String message;
    private int turnCount;
    private byte actionType;

    private boolean damageDealt = false;

    private Panel battleMenu;
    private ItemList skillMenu;
    private ItemMenu itemMenu;

    private boolean chainedHit;
    private SkillData currentEntry;
    private LevelConfig chapter;
    private StatusSource effect;

    private int coinReward;
    private int baseReward;

    private Vector pendingQueue = new Vector();
    private Vector eventLog = new Vector();

    private Vector[] effectQueues;
    private Vector effectQueue = new Vector();

    private Image popupImage;
    private Image markerImage;

    private int coinPerLevel = 5;
    private int nextState = -1;
    private int blinkTicks = 0;
    private int currentIndex;

    private boolean[] actedFlags;
    private boolean isDirty;

    private int blinkStep;
    private int blinkCount;
    private int avgDivisor = 7;
    private int divisorBase = 20;
    private boolean firstFrame = true;
    private boolean isReady = false;

    /** 轮到下一个行动者 */
    private static void pickNextTurn() {
        // The order is refreshed before advancing. An activeIndex of -1 means no actor is chosen,
        // so no turn is started.
        GameState.hud.refreshOrder();
        GameState.hud.advance();
        if (GameState.hud.activeIndex == -1) {
            return;
        } else {
            GameState.hud.beginTurn(GameState.hud.activeIndex, GameState.hud.activeAction);
        }
    }

    /** 结算经验值并处理升级 */
    private void advanceCharge() {
        // Two-phase step. The first call grants exp, runs level-ups and sets isDirty. Later calls
        // only wait for Input.consumeKey(49184), then clear the flag and move actorKind on to the
        // next entry.
        if (!isDirty) {
            // With switch 350 set, the reward is multiplied by coinPerLevel: 40 becomes 200 at the
            // default of 5.
            if(GameState.switches[350]) {
                GameState.events[playerUnits[currentIndex].id].exp +=
                        coinReward * coinPerLevel;
            }else{
                GameState.events[playerUnits[currentIndex].id].exp +=
                        coinReward;
            }
            // Levels up repeatedly while exp reaches the threshold for the current level, stored
            // at expTable[level - 1], and level is below maxLevel. Exp is never subtracted, so
            // thresholds are cumulative: exp 250 with table {100, 200, 300} from level 1 ends at
            // level 3.
            while (GameState.events[playerUnits[currentIndex].id].exp
                    >= ItemTable.heroes[playerUnits[currentIndex].id].expTable[GameState.events[playerUnits[currentIndex].id].level - 1]
                    && GameState.events[playerUnits[currentIndex].id].level < ItemTable.heroes[playerUnits[currentIndex].id].maxLevel) {
                actedFlags[currentIndex] = true;
                SlotData entry = GameState.events[playerUnits[currentIndex].id];
                SlotData entry2 = entry;

                //升级
                entry2.level++;
                if (entry2.level > ItemTable.heroes[entry2.id].maxLevel) {
                    entry2.level = ItemTable.heroes[entry2.id].maxLevel;
                } else {
                    for (int i = 0; i < entry2.stats.length; i++) {
                        entry2.stats[i] = ItemTable.heroes[entry2.id].statTable[i][entry2.level - 1];
                        entry2.recalculate();
                    }
                }
                GameState.events[playerUnits[currentIndex].id].recalculate();
                // Each level gained refills HP to the new maximum.
                playerUnits[currentIndex].hp = GameState.events[playerUnits[currentIndex].id].getMaxStats()[0];
                effectQueues[currentIndex] = new Vector();
                int[] levels = ItemTable.heroes[playerUnits[currentIndex].id].skillLevels;
                for (int i = 0; i < levels.length; i++) {
                    // A skill is learned when its listed level equals the new level. addIfAbsent
                    // appends it to the hero's skills as a side effect, so only newly added ids
                    // reach the queue.
                    if (levels[i] == GameState.events[playerUnits[currentIndex].id].level
                            && addIfAbsent(GameState.events[playerUnits[currentIndex].id], new Integer(ItemTable.heroes[playerUnits[currentIndex].id].skillIds[i]).intValue())) {
                        effectQueues[currentIndex].addElement(new Integer(ItemTable.heroes[playerUnits[currentIndex].id].skillIds[i]));
                    }
                }
            }
            isDirty = true;
            return;
        }
        if (Input.consumeKey(49184)) {
            isDirty = false;
            actorKind++;
            Input.reset();
        }
    }

    /** 添加唯一元素到列表，已存在时返回 false */
    private static boolean addIfAbsent(SlotData entry, int value) {
        // Scans the whole list without stopping early. Appends only when no match is found, and
        // returns true exactly in that case.
        int found = 0;
        for (int i = 0; i < entry.skills.count(); i++) {
            int intValue;
            if ((intValue = ((Integer) entry.skills.get(i)).intValue()) == value)
                found = 1;
        }
        if (found == 0) {
            entry.skills.add(new Integer(value));
        }
        if (found == 0)
            return true;
        else
            return false;
    }

    /** 同步单位状态并结算奖励 */
    private void prepareBattle() {
        if (GameState.battleMode == 0) {
            FightScene self = this;
            for (int i = 0; i < self.playerUnits.length; i++) {
                self.syncUnitStats(i);
            }

            // 计算奖励
            FightScene self2 = self;
            int sum = 0;
            for (int i = 0; i < self2.enemyUnits.length; i++) {
                sum += ItemTable.enemies[self2.enemyUnits[i].id].exp;
            }
            self2.coinReward = sum;

            FightScene self3 = self;
            int sum2 = 0;
            for (int i = 0; i < self3.enemyUnits.length; i++) {
                sum2 += ItemTable.enemies[self3.enemyUnits[i].id].gold;
            }
            self3.baseReward = sum2;
            // Gold divided by divisorBase, floored at 1: 130 gold gives 6, and 15 gold gives 0,
            // raised to 1.
            self3.avgDivisor = self3.baseReward / self3.divisorBase;
            if (self3.avgDivisor <= 0) self3.avgDivisor = 1;

            // 统计掉落物品
            FightScene self4 = self;
            // Flat pair layout {itemId, count, itemId, count, ...}. Pair k is at indices 2k and
            // 2k+1.
            self.pendingQueue = new Vector();
            for (int i = 0; i < self4.enemyUnits.length; i++) {
                int[] c = ItemTable.enemies[self4.enemyUnits[i].id].drops;
                for (int j = 0; j < c.length; j++) {
                    // Each drop slot rolls 1..100. Above 50 the whole tally stops, the rare list
                    // is built, and the scene goes to state 17 with only what was counted so far.
                    if (ImageLoader.randomInRange(1, 100) > 50) {
                        self.buildTargetList();
                        Input.reset();
                        nextState = 17;
                        return;
                    }
                    if (ItemTable.enemies[self4.enemyUnits[i].id].dropFlags[j]) {
                        if (self4.pendingQueue.size() == 0) {
                            self4.pendingQueue.addElement(new Integer(c[j]));
                            self4.pendingQueue.addElement(new Integer(1));
                        }
                        for (int k = 0; k < self4.pendingQueue.size() / 2; k++) {
                            if (((Integer) self4.pendingQueue.elementAt(k << 1)).intValue() == c[j]) {
                                // Bumps a count in place by inserting the new count after the old
                                // one, then removing the old one. {5, 1} becomes {5, 1, 2}, then
                                // {5, 2}, keeping pairs aligned.
                                self4.pendingQueue.insertElementAt(new Integer(((Integer) self4.pendingQueue.elementAt((k << 1) + 1)).intValue() + 1),
                                        k * 2 + 2);
                                self4.pendingQueue.removeElementAt((k << 1) + 1);
                                break;
                            } else if (k >= self4.pendingQueue.size() / 2 - 1) {
                                self4.pendingQueue.addElement(new Integer(c[j]));
                                self4.pendingQueue.addElement(new Integer(1));
                            }
                        }
                    }
                }
            }
            self.buildTargetList();
            Input.reset();
            nextState = 17;
        } else {
            // Returns on the first unit whose sprite is not ready, so this runs again on later
            // calls until all are ready. Units before it are synced on every call.
            for (int i = 0; i < playerUnits.length; i++) {
                if (!playerUnits[i].sprite.ready) {
                    return;
                }
                syncUnitStats(i);
            }
            Input.reset();
            nextState = 27;
        }
    }

    /** 统计稀有掉落物品 */
    private void buildTargetList() {
        // Same pair layout as pendingQueue, filled from rareDrops and rareDropFlags.
        eventLog = new Vector();
        for (int i = 0; i < this.enemyUnits.length; i++) {
            int[] targets = ItemTable.enemies[this.enemyUnits[i].id].rareDrops;
            // Rolled once per enemy. Above 50 it stops collecting for this and every later enemy.
            if (ImageLoader.randomInRange(1, 100) > 50) {
                return;
            }
            for (int j = 0; j < targets.length; j++) {
                if (ItemTable.enemies[this.enemyUnits[i].id].rareDropFlags[j]) {
                    if (eventLog.size() == 0) {
                        eventLog.addElement(new Integer(targets[j]));
                        eventLog.addElement(new Integer(1));
                    }
                    for (int k = 0; k < eventLog.size() / 2; k++) {
                        if (((Integer) eventLog.elementAt(k << 1)).intValue() == targets[j]) {
                            eventLog.insertElementAt(new Integer(((Integer) eventLog.elementAt((k << 1) + 1)).intValue() + 1),
                                    k * 2 + 2);
                            eventLog.removeElementAt((k << 1) + 1);
                            break;
                        } else if (k >= eventLog.size() / 2 - 1) {
                            eventLog.addElement(new Integer(targets[j]));
                            eventLog.addElement(new Integer(1));
                        }
                    }
                }
            }
        }
    }

    /** 同步单位状态（HP/MP 修正） */
    private void syncUnitStats(int index) {
        // A fallen unit is written back with 1 HP, and MP is floored at 0.
        if (playerUnits[index].hp <= 0) {
            GameState.events[playerUnits[index].id].stats[0] = 1;
        } else {
            GameState.events[playerUnits[index].id].stats[0] = playerUnits[index].hp;
        }
        if (playerUnits[index].mp <= 0) {
            GameState.events[playerUnits[index].id].stats[1] = 0;
        } else {
            GameState.events[playerUnits[index].id].stats[1] = playerUnits[index].mp;
        }
    }

    /** 对单个目标执行行动 */
    private void runActorTurn(BattleUnit unit) {
        // hits is reset once per action, so the status step below can tell whether anything
        // landed.
        if (firstFrame) {
            currentUnit.hits = 0;
            firstFrame = false;
        }
        if (currentUnit.sprite.ready) {
            currentUnit.beginAction();
            currentUnit.sprite.started = true;
        }

        if (effect != null) {
            int count = effect.frames.count();
            for (int i = 0; i < count; i++) {
                int[] values;
                // Frame layout: [0] and [1] are position offsets, [2] - 10 is damage power and [3]
                // - 10 is a blink count. Only values above 10 act: [2] = 25 calls applyDamage with
                // power 15.
                if ((values = effect.frames.frameAt(i))[2] - 10 > 0) {
                    applyDamage(values[2] - 10, unit);
                    sendUnitStatus(currentUnit);
                }

                if (values[3] - 10 > 0) {
                    blinkCount = values[3] - 10;
                    blinkStep = 0;
                }

                if (currentUnit.side == 0) {
                    unit.sprite.showAt(unit.x + values[0], unit.y + values[1]);
                } else {
                    // For actors on a side other than 0, values[2] is also added to the x offset.
                    unit.sprite.showAt(unit.x + values[0] + values[2], unit.y + values[1]);
                }
            }
            updateDamageEffects(unit);
            updateHealEffects(currentUnit);
            advanceBlink();
            // Status effects are applied at most once per action, and only after at least one hit.
            if (!damageDealt && currentUnit.hits > 0) {
                damageDealt = true;
                int entryValue = currentEntry.skillId;
                updateStatusEffects(unit);
            }

            // The action ends only when popups are drained, the sprite has started, the effect is
            // finished and blinking is over. Then state 11 follows and per-action flags are reset.
            if (!hasEffects(unit) && currentUnit.sprite.started && effect.finished && blinkCount == 0) {
                if (currentEntry.consumesItem && currentUnit.side != 1) {
                    ItemMenu menu;
                    // The consumed item id comes from effectQueue at the item menu's selected
                    // index. Actors on side 1 consume nothing.
                    int intValue = (Integer) effectQueue.elementAt((menu = this.itemMenu).selectedIndex);
                    GameState.variableIds[intValue]--;
                }
                if (unit.status == 1 || unit.status == 2) {
                    isReady = true;
                }
                firstFrame = true;
                nextState = 11;
                effect = null;
                currentUnit.sprite.started = false;
                damageDealt = false;
            }
        } else {
            updateDamageEffects(unit);
            if (currentUnit.sprite.started && !hasEffects(unit)) {
                firstFrame = true;
                nextState = 11;
                currentUnit.sprite.started = false;
            }
        }
    }

    /** 对多个目标执行行动 */
    private void runGroupAction(BattleUnit[] units) {
        if (firstFrame) {
            currentUnit.hits = 0;
            firstFrame = false;
        }
        BattleUnit[] units2;
        FightScene self;

        if (effect != null) {
            if (currentUnit.sprite.ready) {
                currentUnit.beginAction();
                currentUnit.sprite.started = true;
            }
            // Per-target effects index frames by slot i and honour delays. Otherwise frames are
            // looked up by each unit's id.
            if (effect.perTarget) {
                for (int i = 0; i < effect.targets.length; i++) {
                    if (effect.delays[i] <= 0) {
                        if (units[i].hp > 0) {
                            int frameCount = effect.frameCount(i);
                            for (int j = 0; j < frameCount; j++) {
                                int[] values = effect.frameAt(j, i);
                                // HP is checked again on every frame because an earlier frame of
                                // the same effect may already have brought it to 0.
                                if (units[i].hp > 0) {
                                    if (values[2] - 10 > 0) {
                                        applyDamage(values[2] - 10, units[i]);
                                        sendUnitStatus(currentUnit);
                                    }
                                    if (values[3] - 10 > 0) {
                                        blinkCount = values[3] - 10;
                                        blinkStep = 0;
                                    }
                                    if (currentUnit.side == 0) {
                                        units[i].sprite.showAt(units[i].x + values[0], units[i].y + values[1]);
                                    } else {
                                        units[i].sprite.showAt(units[i].x + values[0] + values[2], units[i].y + values[1]);
                                    }
                                }
                            }
                        }
                        updateDamageEffects(units[i]);
                        updateHealEffects(currentUnit);
                        advanceBlink();
                        if (!damageDealt && currentUnit.hits > 0) {
                            damageDealt = true;
                            if (currentEntry.skillId >= 0) {
                                System.out.println("技能特效");
                                updateStatusEffects(units[i]);
                            } else {
                                System.out.println("物品特效");
                                updateStatusEffects(units[i]);
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < units.length; i++) {
                    if (units[i].hp > 0) {
                        int frameCount = effect.frameCount(units[i].id);
                        for (int j = 0; j < frameCount; j++) {
                            int[] values = effect.frameAt(j, units[i].id);
                            if (units[i].hp > 0) {
                                if (values[2] - 10 > 0) {
                                    applyDamage(values[2] - 10, units[i]);
                                    sendUnitStatus(currentUnit);
                                }
                                if (values[3] - 10 > 0) {
                                    blinkCount = values[3] - 10;
                                    blinkStep = 0;
                                }
                                if (currentUnit.side == 0) {
                                    units[i].sprite.showAt(units[i].x + values[0], units[i].y + values[1]);
                                } else {
                                    units[i].sprite.showAt(units[i].x + values[0] + values[2], units[i].y + values[1]);
                                }
                            }
                        }
                    }
                }
                for (int i = 0; i < units.length; i++) {
                    updateDamageEffects(units[i]);
                }
                updateHealEffects(currentUnit);
                advanceBlink();
                if (!damageDealt && currentUnit.hits > 0) {
                    damageDealt = true;
                    if (currentEntry.skillId >= 0) {
                        units2 = units;
                        self = this;
                        for (int i = 0; i < units2.length; i++) {
                            self.updateStatusEffects(units2[i]);
                        }
                    } else {
                        System.out.println("物品特效");
                    }
                }
            }
            if (!anyHasEffects(units) && currentUnit.sprite.started && effect.finished && blinkCount == 0) {
                if (currentEntry.consumesItem && currentUnit.side != 1) {
                    ItemMenu menu;
                    int intValue = (Integer) effectQueue.elementAt((menu = this.itemMenu).selectedIndex);
                    GameState.variableIds[intValue]--;
                }
                for (int i = 0; i < units.length; i++) {
                    if (units[i].status == 1 || units[i].status == 2) {
                        isReady = true;
                    }
                }
                firstFrame = true;
                nextState = 11;
                effect = null;
                currentUnit.sprite.started = false;
                damageDealt = false;
            }
        } else {
            // With no effect, the action is applied once, on the first call where the sprite is
            // ready and not yet started.
            if (!currentUnit.sprite.started && currentUnit.sprite.ready) {
                currentUnit.beginAction();
                for (int i = 0; i < units.length; i++) {
                    if (units[i].hp > 0) {
                        BattleUnit unit = units[i];
                        FightScene self2 = this;
                        if (self2.currentEntry.consumesItem) {
                            ItemList list;
                            int intValue = (Integer) self2.effectQueue.elementAt((list = self2.skillMenu).selectedIndex);
                            GameState.variableIds[intValue]--;
                        }
                        int[] values = new int[2];
                        int amount = self2.currentEntry.values[0];
                        for (int j = 0; j < self2.currentUnit.weaknesses.length; j++) {
                            if (self2.currentUnit.side == 0) {
                                if (self2.currentEntry.elements[j]) {
                                    switch (unit.weaknesses[j]) {
                                        case 1:
                                            // Weakness 1 adds half and weakness 2 doubles: 40
                                            // becomes 60 or 80. Matches compound across elements.
                                            amount += amount >> 1;
                                            break;
                                        case 2:
                                            amount += amount;
                                            break;
                                    }
                                }
                            } else if (self2.chapter.elements[j]
                                    && (unit.weaknesses[j] & 2) == 1) {
                                amount += amount;
                            }
                        }
                        values[1] = amount;
                        unit.damagePopups.push(values);
                        unit.hp -= self2.currentEntry.values[0];
                        unit.mp -= self2.currentEntry.values[1];
                    }
                }
                currentUnit.sprite.started = true;
            }
            for (int i = 0; i < units.length; i++) {
                if (units[i].hp > 0) {
                    updateDamageEffects(units[i]);
                }
            }
            if (currentUnit.sprite.started && !anyHasEffects(units)) {
                firstFrame = true;
                nextState = 11;
                currentUnit.sprite.started = false;
            }
        }
    }

    /** 单体伤害 */
    private void applyDamage(int power, BattleUnit target) {
        int[] values = new int[4];
        byte bestSide = -1;
        int chance;
        // Hit chance is accuracy minus evasion, clamped to 0..100.
        if ((chance = currentUnit.accuracy - target.evasion) < 0) {
            chance = 0;
        }
        if (chance > 100) {
            chance = 100;
        }
        if (ImageLoader.randomInRange(0, 100) < chance) {
            currentUnit.hits++;
            target.onHit();
            int damage;
            // Base damage is attack * values[2] / 100 + values[13] - defense. With attack 80,
            // values[2] 150, values[13] 10 and defense 50 it is 80. A result of 0 or less records
            // no damage.
            if ((damage = currentUnit.attack * currentEntry.values[2] / 100 + currentEntry.values[13] - target.defense) <= 0) {
                target.lastDamage = 0;
            } else {
                // A player-side actor keeps only the highest target weakness among its elements
                // and applies it once after the loop. Any other actor applies job affinity and
                // equipment resists for every matching element.
                for (int i = 0; i < currentUnit.weaknesses.length; i++) {
                    if (currentUnit.side == 0) {
                        if (currentEntry.elements[i]) {
                            if (target.weaknesses[i] > bestSide) {
                                bestSide = target.weaknesses[i];
                            }
                        }
                    } else if (currentEntry.elements[i]) {
                        switch (ItemTable.jobs[GameState.events[target.id].jobId].affinity[i]) {
                            case 0:
                                damage /= 2;
                                break;
                            case 1:
                            default:
                                break;
                            case 2:
                                damage <<= 1;
                                break;
                        }
                        // Equipment slots 1 to 4 are checked. Each resisting piece takes off a
                        // quarter using integer math: 80 becomes 60, then 45.
                        for (int k = 1; k < 5; k++) {
                            if (ItemTable.equipment[GameState.events[target.id].equipment[k]].resists[i]) {
                                damage = damage * 3 / 4;
                            }
                        }
                    }
                }
                if (currentUnit.side == 0) {
                    if (bestSide == 0) {
                        damage /= 2;
                    } else if (bestSide != 1 && bestSide == 2) {
                        damage <<= 1;
                    }
                }
                // Random spread of ±10%, then scaled by power / 10. Damage 80 gives 72..88, and
                // with power 15 that becomes 108..132.
                target.lastDamage = ImageLoader.randomInRange(damage * 90 / 100, damage * 110 / 100) * power / 10;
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
                // MP gained is damage times max MP over max HP: 50 damage with max MP 100 and max
                // HP 500 gives 10. Capped at max MP.
                int gain = values[1] * 100 * GameState.events[target.id].getMaxStats()[1] / 100 / GameState.events[target.id].getMaxStats()[0];
                target.mp += gain;
                if (target.mp > GameState.events[target.id].getMaxStats()[1]) {
                    target.mp = GameState.events[target.id].getMaxStats()[1];
                }
            } else {
                int gain = values[1] * 100 * ItemTable.enemies[target.id].maxStats[1] / 100 / ItemTable.enemies[target.id].maxStats[0];
                target.mp += gain;
                if (target.mp > ItemTable.enemies[target.id].maxStats[1]) {
                    target.mp = ItemTable.enemies[target.id].maxStats[1];
                }
            }
        } else {
            // -1 marks a miss for the popup. The target's position is still recorded below.
            values[1] = -1;
        }
        values[2] = target.sprite.x;
        values[3] = target.sprite.y;
        target.damagePopups.push(values);
    }

    /** 治疗 */
    private void applyRecovery(BattleUnit unit) {
        // Healing is applied once per action, when the sprite is ready and not yet started. Later
        // calls only play popups.
        if (!currentUnit.sprite.started && currentUnit.sprite.ready) {
            currentUnit.beginAction();
            BattleUnit target = unit;
            FightScene self = this;
            // Here consumption depends on the target being on side 0, not on the actor's side.
            if (currentEntry.consumesItem && target.side == 0) {
                ItemMenu menu;
                int intValue = (Integer) self.effectQueue.elementAt((menu = self.itemMenu).selectedIndex);
                GameState.variableIds[intValue]--;
            }
            int[] heal;
            (heal = new int[3])[1] = self.currentEntry.values[0];
            heal[2] = 0;
            if (heal[1] > 0) {
                target.healPopups.push(heal);
                self.chainedHit = true;
            }
            int[] heal2;
            (heal2 = new int[3])[1] = self.currentEntry.values[1];
            heal2[2] = 1;
            if (heal2[1] > 0) {
                // The MP popup gets a random 4..8 in slot [0] only when an HP popup was pushed for
                // the same heal.
                if (self.chainedHit) {
                    heal2[0] = ImageLoader.randomInRange(4, 8);
                    self.chainedHit = false;
                }
                target.healPopups.push(heal2);
            }
            // Amounts are added first, then clamped to the hero's current maximums or the enemy
            // table maximums.
            target.hp += self.currentEntry.values[0];
            target.mp += self.currentEntry.values[1];
            if (target.side == 0) {
                if (target.hp > GameState.events[target.id].getMaxStats()[0]) {
                    target.hp = GameState.events[target.id].getMaxStats()[0];
                }
                if (target.mp > GameState.events[target.id].getMaxStats()[1]) {
                    target.mp = GameState.events[target.id].getMaxStats()[1];
                }
            } else {
                if (target.hp > ItemTable.enemies[target.id].maxStats[0]) {
                    target.hp = ItemTable.enemies[target.id].maxStats[0];
                }
                if (target.mp > ItemTable.enemies[target.id].maxStats[1]) {
                    target.mp = ItemTable.enemies[target.id].maxStats[1];
                }
            }
            // A nonzero values[14] revives the target: it clears knockedOut and puts the sprite
            // back at the unit's home position.
            if (self.currentEntry.values[14] != 0) {
                target.knockedOut = false;
                target.sprite.showAt(target.x, target.y);
                target.beginAction();
            }
            currentUnit.sprite.started = true;
        }

        advanceMoveQueue(unit);
        if (!damageDealt) {
            updateStatusEffects(unit);
        }
        if (currentUnit.sprite.started && !hasPendingMoves(unit)) {
            nextState = 11;
            currentUnit.sprite.started = false;
            if (unit.status == 1 || unit.status == 2) {
                isReady = true;
            }
            damageDealt = false;
        }
    }
}
