package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class FightScene implements Scene {

    private int sceneState;
    private BattleUnit currentUnit;
    private BattleUnit selectedTarget;
    private int selectedIndex;
    private BattleUnit[] units;
    private BattleUnit[] enemyUnits;
    private boolean animationEnded;
    private BattleStatus animator;

    private Image cursorImage;
    private Image face0;
    private Image face1;
    private Image face2;
    private Image face3;

    private byte actorKind;
    private int turnCount;
    private boolean beforeSkillCheck;
    private boolean actionReady;
    private byte fadeLevel;
    private boolean escaping;
    private HudPanel panelGold;
    private ItemList skillMenu;
    private ItemMenu itemMenu;

    private boolean canAttack;
    /**
     * Single-column layout passed to ItemList for the skill menu.
     */
    private int[] xoff = {0,};

    private int[] xww1 = {75,};

    private int[] xww2 = {20,};

    private SkillData[] btns;
    /**
     * These also bound the life of floating numbers: damage entries are dropped at cellWidth, heal
     * entries once past cellHeight.
     */
    private int cellWidth = 20;
    private int cellHeight = 20;
    private int damageEffectSpeed = 3;
    private int healEffectSpeed = 2;
    private SkillData currentEntry;
    private LevelConfig chapter;
    private StatusSource effect;
    private Vector effectQueue = new Vector();
    private Image arrowImage0;
    private Image arrowImage1;
    private Image bannerImage2;
    private StatusSource buttonClose;
    private int menuIndex = 0;
    private boolean battleStarted = false;
    private int goldGain = 0;
    private int coinPerLevel = 5;
    private int bonusRate = 10;

    private int nextState = -1;
    private int frameCount = 0;
    private int shakeStep;
    private int shakeOffset;
    private int go = 0;
    private byte noticeType = 0;

    // Shakes the screen: the offset flips sign every frame and shrinks after each full swing.
    private void advanceBlink() {
        // Offset 3 gives tempL 3, -3, 2, -2, 1, -1, then 0 on every later frame. Reaching 0 also
        // resets tempL.
        if (this.shakeOffset == 0) {
            GameState.tempL = 0;
            return;
        }
        GameState.tempL = this.shakeOffset;
        this.shakeStep++;
        if (this.shakeStep == 1) {
            this.shakeOffset = this.shakeOffset > 0 ? -this.shakeOffset : this.shakeOffset;
        }
        if (this.shakeStep == 2) {
            this.shakeOffset = this.shakeOffset < 0 ? -this.shakeOffset : this.shakeOffset;
            this.shakeStep = 0;
            this.shakeOffset--;
        }
    }

    private void updateDamageEffects(BattleUnit effects) {
        // The index steps back after a removal so the next entry is not skipped. An entry starting
        // at 0 goes 0, 3, ... 18, 21 and is dropped on its seventh update.
        for (int effect = 0; effect < effects.damageEffects.size(); ++effect) {
            int effectd[] = (int[]) effects.damageEffects.get(effect);
            effectd[0] += damageEffectSpeed;
            if (effectd[0] >= cellWidth) {
                effects.damageEffects.remove(effect);
                --effect;
            }
        }
    }

    private void updateHealEffects(BattleUnit effects) {
        // Heal entries use a strict bound. At speed 2, one starting at 0 survives at 20 and is
        // dropped at 22, on its eleventh update.
        for (int effect = 0; effect < effects.healEffects.size(); ++effect) {
            int effectd[] = (int[]) effects.healEffects.get(effect);
            effectd[0] += healEffectSpeed;
            if (effectd[0] > cellHeight) {
                effects.healEffects.remove(effect);
                --effect;
            }
        }
    }

    private static void applyItemEffects(BattleUnit effects) {
        // Each item that restores HP gets a display entry offset 5 less than the previous one (-5,
        // -10, ...). Items whose indices[0] is 0 add neither HP nor MP.
        for (int y = 0, item = 0; item < effects.itemIds.size(); ++item) {
            int effect[] = new int[2];
            int itemIdx = ((Integer) effects.itemIds.get(item));
            if (ItemTable.itemData[itemIdx].indices[0] != 0) {
                effect[1] = ItemTable.itemData[itemIdx].indices[0];
                effect[0] = y -= 5;
                effects.hp += ItemTable.itemData[itemIdx].indices[0];
                effects.mp += ItemTable.itemData[itemIdx].indices[1];
                effects.itemEffects.add(effect);
            }
        }
    }

    /**
     * Only damage entries count; heal and item entries are ignored.
     */
    private static boolean hasEffects(BattleUnit effects) {
        if (effects.damageEffects.size() <= 0) return false;
        else return true;
    }

    /**
     * Only damage entries are checked, stopping at the first unit that has any.
     */
    private static boolean anyHasEffects(BattleUnit[] units) {
        for (int unit = 0; unit < units.length; ++unit) {
            if (units[unit].damageEffects.size() > 0) {
                return true;
            }
        }
        return false;
    }

    private void performAttack(int power, BattleUnit unit) {

        int damageInfo[] = new int[4];
        byte weakness = -1;
        // Stats are refreshed first so the defense, evasion and resistances read below are
        // current.
        unit.refreshStats();
        int chance;
        // Hit chance is accuracy minus evasion, clamped to 0..100 and compared with
        // randomInRange(0, 100). The critical roll uses 0..99 instead.
        if ((chance = (this.currentUnit.accuracy - unit.evasion)) < 0) {
            chance = 0;
        }
        if (chance > 100) {
            chance = 100;
        }
        if (ImageLoader.randomInRange(0, 100) < chance) {
            currentUnit.attackCount++;
            // An attack below the target's defense deals 0 without rolling for a critical.
            if (currentUnit.attack - unit.defense < 0) {
                damageInfo[1] = unit.damage = 0;
            } else {
                int critChance;
                if ((critChance = currentUnit.critRate) < 0) {
                    critChance = 0;
                }
                if (critChance > 100) {
                    critChance = 100;
                }

                // beforeSkillCheck ends true only after a critical hit. A normal hit resets it to
                // false, and a miss or an attack below defense leaves it unchanged.
                beforeSkillCheck = false;
                if (ImageLoader.randomInRange(0, 99) < critChance) {
                    damageInfo[1] = unit.damage = (currentUnit.attack << 1);

                    // Weakness ends as the highest resistance the target has among the elements
                    // active on the attacker's first part. It stays -1 when none apply, so no
                    // modifier is used. Only side 0 attackers get this lookup.
                    for (int i = 0; i < currentUnit.resistances.length; i++) {
                        if (currentUnit.side == 0) {
                            if (ItemTable.skillFlags[GameState.events[currentUnit.typeId].partIds[0]].active[i]) {
                                if (unit.resistances[i] > weakness) {
                                    weakness = unit.resistances[i];
                                }
                            }
                        }
                    }

                    // 0 resist 1 neutral 2 weak
                    if (currentUnit.side == 0) {
                        if (weakness == 0)
                            damageInfo[1] = unit.damage = (damageInfo[1] / 2);
                        else if (weakness == 1)
                            damageInfo[1] = unit.damage = unit.damage;
                        else if (weakness == 2) {
                            damageInfo[1] = unit.damage = (damageInfo[1] << 1);
                        }
                    }
                    beforeSkillCheck = true;
                    // Critical damage doubles the attack, applies the element modifier, subtracts
                    // twice the defense, then scales by power in tenths. With attack 30, defense
                    // 10, power 10 and neutral resistance: (60 - 20) * 10 / 10 = 40.
                    damageInfo[1] = unit.damage = (((damageInfo[1] - (unit.defense << 1)) * power)) / 10;
                } else {
                    damageInfo[1] = unit.damage = (currentUnit.attack);

                    for (int i = 0; i < currentUnit.resistances.length; i++) {
                        if (currentUnit.side == 0) {
                            if (ItemTable.skillFlags[GameState.events[currentUnit.typeId].partIds[0]].active[i]) {
                                if (unit.resistances[i] > weakness) {
                                    weakness = unit.resistances[i];
                                }
                            }
                        }
                    }
                    // 0 resist 1 neutral 2 weak
                    if (currentUnit.side == 0) {
                        if (weakness == 0)
                            damageInfo[1] = unit.damage = (damageInfo[1] / 2);
                        else if (weakness == 1)
                            damageInfo[1] = unit.damage = unit.damage;
                        else if (weakness == 2) {
                            damageInfo[1] = unit.damage = (damageInfo[1] << 1);
                        }
                    }
                    // Normal damage subtracts defense once. Attack 30, defense 10, power 10 gives
                    // (30 - 10) * 10 / 10 = 20, and power 15 gives 30.
                    damageInfo[1] = unit.damage = (((damageInfo[1] - unit.defense) * power)) / 10;
                }
            }

            damageInfo[1] = unit.damage;

            if (damageInfo[1] < 0) {
                damageInfo[1] = 0;
            }

            unit.hp -= damageInfo[1];

            if (unit.hp <= 0) {
                unit.hp = 0;
            }

            if (unit.side == 0) {
                // The hit unit gains MP in proportion to the damage taken: damage * allValues()[1]
                // / allValues()[0], capped at allValues()[1]. Damage 20, cap 50 and divisor 200
                // give 20 * 100 * 50 / 100 / 200 = 5. The divisor must be nonzero.
                final int pct1 = (((damageInfo[1] * 100) * (GameState.events[unit.typeId]).allValues()[1]) / 100);
                final int pct2 = pct1 / (GameState.events[unit.typeId]).allValues()[0];
                unit.mp += pct2;
                if (unit.mp > (GameState.events[unit.typeId]).allValues()[1]) {
                    unit.mp = (GameState.events[unit.typeId]).allValues()[1];
                }
            } else {
                // Side 1 units get the same MP gain, with growth[1] as the cap and growth[0] as
                // the divisor.
                final int pct1 = (((damageInfo[1] * 100) * (ItemTable.entities[unit.typeId]).growth[1]) / 100);
                final int pct2 = pct1 / (ItemTable.entities[unit.typeId]).growth[0];
                unit.mp += pct2;
                if (unit.mp > (ItemTable.entities[unit.typeId]).growth[1]) {
                    unit.mp = (ItemTable.entities[unit.typeId]).growth[1];
                }
            }
        } else {
            // -1 marks a miss for the floating-number entry. A hit stores its damage, floored at
            // 0.
            damageInfo[1] = -1;
        }

        // Slot 0 is the age that updateDamageEffects advances from 0. Slots 2 and 3 place the
        // number at the target.
        damageInfo[2] = unit.animator.offsetX;
        damageInfo[3] = unit.animator.offsetY;
        unit.damageEffects.add(damageInfo);
    }

    private void chooseTargetAction() {
        if (this.currentUnit.side == 0) {
            cycleTarget();
            // confirm
            if (Input.consumeKey(49184)) {
                this.fadeLevel = 2;
                // The attacker's animator moves to the chosen enemy's position before state 6.
                // selectedTarget is only set on the side 1 path.
                this.currentUnit.animator.setOffset(this.enemyUnits[this.selectedIndex].posX, this.enemyUnits[this.selectedIndex].posY);
                this.currentUnit.resetAnimation();
                this.nextState = 6;
            }
            // cancel
            if (Input.consumeKey(65536)) {
                this.animator.deactivate();
                this.animator.visible = true;
                this.fadeLevel = 2;
                this.nextState = 20;
            }
        }
        if (this.currentUnit.side == 1) {
            // Random party members are drawn until a living one comes up. At least one unit must
            // have hp above 0, or this loop never ends.
            this.selectedIndex = ImageLoader.randomInRange(0, this.units.length - 1);
            while (this.units[this.selectedIndex].hp <= 0) {
                this.selectedIndex = ImageLoader.randomInRange(0, this.units.length - 1);
            }
            this.currentUnit.animator.setOffset(this.units[this.selectedIndex].posX, this.units[this.selectedIndex].posY);
            this.selectedTarget = this.units[this.selectedIndex];
            this.nextState = 6;
        }
    }

    private void cycleTarget() {
        // The label is refreshed on every call, so the panel matches selectedIndex even when no
        // key is pressed.
        this.panelGold.setText(this.enemyUnits[this.selectedIndex].label);
        // left or up: previous living enemy
        if (Input.consumeKey(4112) || Input.consumeKey(1028)) {
            this.selectedIndex--;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.enemyUnits.length - 1;
            }
            // Defeated enemies are skipped with wrap-around. At least one living enemy is needed
            // for the loop to stop.
            while (this.enemyUnits[this.selectedIndex].hp <= 0) {
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.enemyUnits.length - 1;
                }
            }
            this.panelGold.setText(this.enemyUnits[this.selectedIndex].label);
        }
        // right or down: next living enemy
        if (Input.consumeKey(8256) || Input.consumeKey(2304)) {
            this.selectedIndex++;
            if (this.selectedIndex > this.enemyUnits.length - 1) {
                this.selectedIndex = 0;
            }
            while (this.enemyUnits[this.selectedIndex].hp <= 0) {
                this.selectedIndex++;
                if (this.selectedIndex > this.enemyUnits.length - 1) {
                    this.selectedIndex = 0;
                }
            }
            this.panelGold.setText(this.enemyUnits[this.selectedIndex].label);
        }
    }

    private void handleCommandInput() {
        if (this.currentUnit.side == 0) {
            // While canAttack is false, turnCount counts calls. From 0, the fifth call (count 4)
            // restores canAttack and clears the count, which delays input after entering this
            // menu.
            if (!canAttack) {

                if (this.turnCount >= 4) {
                    canAttack = true;
                    this.turnCount = 0;
                } else if (!canAttack) {
                    this.turnCount++;
                }
            }
            if (Input.consumeKey(1028)) {
                itemMenu.selectPrevious();
                useSelectedItem();
            } else if (Input.consumeKey(2304)) {
                itemMenu.selectNext();
                useSelectedItem();
            } else if (Input.consumeKey(4112)) {

                // menuIndex wraps over seven categories, 0 to 6, and the list is rebuilt on each
                // change.
                menuIndex--;
                if (menuIndex < 0)
                    menuIndex = 6;

                buildItemList(menuIndex);

                useSelectedItem();

            } else if (Input.consumeKey(8256)) {

                menuIndex++;
                if (menuIndex > 6)
                    menuIndex = 0;

                buildItemList(menuIndex);

                useSelectedItem();

            }
            if (Input.consumeKey(49184)) {
                int ss = itemMenu.selected;
                currentEntry = btns[ss];
                // A null slot in btns leaves through state 1 instead of using an entry.
                if (currentEntry == null) {
                    nextState = 1;
                    return;
                }
                // effectQueue runs parallel to btns: the same selected index gives the
                // GameState.variableIds slot.
                int sloty = ((Integer) effectQueue.elementAt(ss)).intValue();

                // A count of 0 or less means the entry must be bought. Its spacing is taken from
                // GameState.variant and the count is raised. If variant is too small, notice 4 is
                // shown in phase 24. A positive count skips the payment.
                if (GameState.variableIds[sloty] <= 0) {
                    if (GameState.variant >= currentEntry.spacing) {

                        GameState.variableIds[sloty]++;

                        GameState.variant -= currentEntry.spacing;

                        if (currentEntry.tail == -1) {
                            effect = null;
                        } else {
                            chapter = ItemTable.skills[currentEntry.tail];
                            // Low nibble 5 passes the enemy count to the animation; every other
                            // kind gets a plain one.
                            if ((currentEntry.mode & 15) == 5) {
                                effect = new StatusSource(ItemTable.animations[chapter.offset], true, enemyUnits.length);
                            } else {
                                effect = new StatusSource(ItemTable.animations[chapter.offset]);
                            }

                            effect.forceFrame(0);
                            effect.stop(-1);
                            effect.state = 0;
                        }

                        currentUnit.resetCharge();

                        // Only high nibble 16 or 32 chooses a target. With xs[14] set, kind 2
                        // picks the highest escaped party member, and phase 23 follows if there is
                        // none. Otherwise it picks the highest living member, or the last unit
                        // when xs[10] is set. Kind 4 picks the highest living enemy.
                        if ((currentEntry.mode & 0xf0) == 16 || (currentEntry.mode & 0xf0) == 32) {
                            switch (currentEntry.mode & 15) {
                                case 2:
                                    selectedIndex = -1;
                                    if (currentEntry.xs[14] != 0) {
                                        for (int i = 0; i < units.length; i++) {
                                            if (units[i].escaped) selectedIndex = i;
                                        }
                                        if (selectedIndex == -1) {
                                            canAttack = false;
                                            fadeLevel = 2;
                                            setPhase(23);
                                            return;
                                        }
                                    } else {
                                        for (int i = 0; i < units.length; i++) {
                                            if (units[i].hp > 0 || currentEntry.xs[10] != 0)
                                                selectedIndex = i;
                                        }
                                    }
                                    break;
                                case 3:
                                    selectedIndex = -1;
                                    if (currentEntry.xs[14] != 0) {
                                        for (int i = 0; i < units.length; i++) {
                                            if (units[i].escaped) selectedIndex = i;
                                        }
                                        if (selectedIndex == -1) {
                                            canAttack = false;
                                            fadeLevel = 2;
                                            setPhase(23);
                                            return;
                                        }
                                    }
                                    break;
                                case 4:
                                    for (int i = 0; i < enemyUnits.length; i++) {
                                        if (enemyUnits[i].hp > 0) selectedIndex = i;
                                    }
                                    break;
                            }
                        }
                        animator.activate();
                        setPhase(15);
                        return;
                    }

                    noticeType = 4;
                    setPhase(24);
                    return;
                }

                if (currentEntry.tail == -1) {
                    effect = null;
                } else {
                    chapter = ItemTable.skills[currentEntry.tail];
                    if ((currentEntry.mode & 15) == 5) {
                        effect = new StatusSource(ItemTable.animations[chapter.offset], true, enemyUnits.length);
                    } else {
                        effect = new StatusSource(ItemTable.animations[chapter.offset]);
                    }
                    effect.forceFrame(0);
                    effect.stop(-1);
                    effect.state = 0;
                }

                currentUnit.resetCharge();

                if ((currentEntry.mode & 0xf0) == 16 || (currentEntry.mode & 0xf0) == 32) {
                    switch (currentEntry.mode & 15) {
                        case 2:
                            selectedIndex = -1;
                            if (currentEntry.xs[14] != 0) {
                                for (int i = 0; i < units.length; i++) {
                                    if (units[i].escaped) selectedIndex = i;
                                }
                                if (selectedIndex == -1) {
                                    canAttack = false;
                                    fadeLevel = 2;
                                    setPhase(23);
                                    return;
                                }
                            } else {
                                for (int i = 0; i < units.length; i++) {
                                    if (units[i].hp > 0 || currentEntry.xs[10] != 0) selectedIndex = i;
                                }
                            }
                            break;
                        case 3:
                            selectedIndex = -1;
                            if (currentEntry.xs[14] != 0) {
                                for (int i = 0; i < units.length; i++) {
                                    if (units[i].escaped) selectedIndex = i;
                                }
                                if (selectedIndex == -1) {
                                    canAttack = false;
                                    fadeLevel = 2;
                                    setPhase(23);
                                    return;
                                }
                            }
                            break;
                        case 4:
                            for (int i = 0; i < enemyUnits.length; i++) {
                                if (enemyUnits[i].hp > 0) selectedIndex = i;
                            }
                    }
                }
                animator.activate();
                setPhase(15);
            } else if (Input.consumeKey(65536)) {
                canAttack = false;
                this.animator.visible = true;
                this.animator.resetAll();
                this.nextState = 20;
                fadeLevel = 2;
            }
        }
        if (this.currentUnit.side == 1) {

            // Side 1 reuses currentEntry as it already stands. Its animation gets state 1 and the
            // party size instead of the enemy count.
            if (currentEntry.tail == -1) {
                effect = null;
            } else {
                chapter = ItemTable.skills[currentEntry.tail];
                if ((currentEntry.mode & 15) == 5) {
                    effect = new StatusSource(ItemTable.animations[chapter.offset], true, units.length);
                } else {
                    effect = new StatusSource(ItemTable.animations[chapter.offset]);
                }
                effect.forceFrame(0);
                effect.stop(-1);
                effect.state = 1;
            }
            setPhase(15);
        }
    }

    private void handleSkillInput() {
        if (this.currentUnit.side == 0) {
            if (!canAttack) {

                if (this.turnCount >= 4) {
                    canAttack = true;
                    this.turnCount = 0;
                } else if (!canAttack) {
                    this.turnCount++;
                }
            }

            int sw = skillMenu.cursor;

            // The size guard keeps an empty skill list from being indexed by the cursor.
            if (GameState.events[currentUnit.typeId].skills.size() > 0) {
                chapter = ItemTable.skills[((Integer) (GameState.events[currentUnit.typeId]).skills.get(sw)).intValue()];
                if (chapter.offset == -1) {
                    effect = null;
                } else {
                    if ((chapter.kind & 15) == 5 && chapter.count == 0) {
                        effect = new StatusSource(ItemTable.animations[chapter.offset], true, enemyUnits.length);
                    } else {
                        effect = new StatusSource(ItemTable.animations[chapter.offset]);
                    }
                    effect.forceFrame(0);
                    effect.stop(-1);
                    effect.state = 0;
                }
                // indices[1] is compared with MP. A negative value also needs HP above indices[0],
                // or phase 18 follows with escaping false. Too little MP also leads to phase 18,
                // with escaping true, so escaping tells the two cases apart.
                if (chapter.indices[1] <= currentUnit.mp) {
                    if (chapter.indices[1] < 0) {
                        if (currentUnit.hp <= chapter.indices[0]) {
                            escaping = false;
                            this.animator.activate();
                            canAttack = false;
                            fadeLevel = 2;
                            setPhase(18);
                            return;
                        }
                    }

                    if ((chapter.kind & 0xf0) == 16 || (chapter.kind & 0xf0) == 32) {
                        switch (chapter.kind & 15) {
                            case 2:
                                for (int i = 0; i < units.length; i++) {
                                    if (units[i].hp > 0) selectedIndex = i;
                                }
                                break;
                            case 3:
                                selectedIndex = -1;
                                if (chapter.indices[14] != 0) {
                                    for (int i = 0; i < units.length; i++) {
                                        if (units[i].escaped) selectedIndex = i;
                                    }
                                    if (selectedIndex == -1) {
                                        fadeLevel = 2;
                                        setPhase(23);
                                        return;
                                    }
                                }
                                break;
                            case 4:
                                for (int i = 0; i < enemyUnits.length; i++) {
                                    if (enemyUnits[i].hp > 0) selectedIndex = i;
                                }

                                // Kind 4 also shows the chosen enemy's name. Without a living
                                // enemy, selectedIndex keeps its earlier value.
                                panelGold.setText(enemyUnits[selectedIndex].label);

                                break;
                        }
                    }

                    animator.activate();
                    canAttack = false;
                    setPhase(8);
                } else {
                    canAttack = false;
                    escaping = true;
                    fadeLevel = 2;
                    this.animator.activate();
                    setPhase(18);
                    return;
                }
            }
        }

        if (this.currentUnit.side == 1) {
            // The enemy's skill is drawn at random from its choices table.
            int rand = ImageLoader.randomInRange(0, ItemTable.entities[this.currentUnit.typeId].choices.length - 1);
            int skillid = ItemTable.entities[this.currentUnit.typeId].choices[rand];
            chapter = ItemTable.skills[skillid];
            if ((chapter.kind & 15) == 5 && chapter.count == 0) {
                effect = new StatusSource(ItemTable.animations[chapter.offset], true, units.length);
            } else {
                effect = new StatusSource(ItemTable.animations[chapter.offset]);
            }
            effect.forceFrame(0);
            effect.stop(-1);
            effect.state = 1;
            // nextState is assigned directly, so the living-target walk in setPhase(8) is not run
            // for side 1.
            nextState = 8;
        }
    }

    private void handleMenuInput() {

        // go is the cursor of a five-way menu: 0 centre, 1 up, 2 down, 3 left, 4 right. The marker
        // is placed at the matching offset.
        switch (go) {
            case 0:
                buttonClose.setOffset(120, 160);
                break;
            case 1:
                buttonClose.setOffset(120, 116);
                break;
            case 2:
                buttonClose.setOffset(120, 208);
                break;
            case 3:
                buttonClose.setOffset(78, 160);
                break;
            case 4:
                buttonClose.setOffset(163, 160);
                break;
        }
        // up
        if (Input.consumeKey(1028)) {
            // Up while on the down arm (2) returns to the centre. From any other position it moves
            // to the up arm. The other directions mirror this.
            if (go != 2) {
                go = 1;
            } else {
                go = 0;
            }
        // down
        } else if (Input.consumeKey(2304)) {
            if (go != 1) {
                go = 2;
            } else {
                go = 0;
            }
        // left
        } else if (Input.consumeKey(4112)) {
            if (go != 4) {
                go = 3;
            } else {
                go = 0;
            }
        // right
        } else if (Input.consumeKey(8256)) {
            if (go != 3) {
                go = 4;
            } else {
                go = 0;
            }
        // confirm
        } else if (Input.consumeKey(49184)) {
            if (go == 0) {
                battleStarted = true;
                if (countAlive(enemyUnits) > 0) {

                    for (int i = 0; i < enemyUnits.length; i++) {
                        if (enemyUnits[i].hp > 0) selectedIndex = i;
                    }

                    actionReady = true;
                    goldGain = 2;
                } else {
                    for (int i = 0; i < enemyUnits.length; i++) {
                        if (enemyUnits[i].hp > 0) selectedIndex = i;
                    }

                    actionReady = true;
                    goldGain = 2;
                }
            } else if (go == 1) {
                buildItemList(menuIndex);
                actionReady = true;
                useSelectedItem();
                fadeLevel = 1;
                battleStarted = true;
                goldGain = 4;
            } else if (go == 2) {
                // Only a successful purchase ends the fight. Every enemy is set to 0 HP and marked
                // escaped, and partyStats[49] is incremented.
                if (Payment.purchase((byte) 4)) {
                    GameState.partyStats[49]++;
                    for (int i = 0; i < enemyUnits.length; i++) {
                        enemyUnits[i].hp = 0;
                        enemyUnits[i].escaped = true;
                    }
                    battleStarted = true;
                    goldGain = 11;
                }
            } else if (go == 3) {
                // The skill list keeps only skills whose kind has a nonzero high nibble.
                this.skillMenu = new ItemList(100, 140, 20, xoff, xww1, xww2);

                int sz = GameState.events[currentUnit.typeId].skills.size();
                for (int i = 0; i < sz; ++i) {
                    int idx = ((Integer) (GameState.events[currentUnit.typeId]).skills.get(i)).intValue();
                    if ((ItemTable.skills[idx].kind & 0xf0) != 0 && (ItemTable.skills[idx].kind & 0xf0) != 3) {
                        ListRow row = new ListRow(this.skillMenu.count);
                        row.setItem(0, ItemTable.skills[idx].name);
                        this.skillMenu.addItem(row);
                    }
                }
                actionReady = true;
                useSelectedSkill();
                this.animator.resetAll();
                this.animator.visible = false;
                battleStarted = true;
                goldGain = 3;

            } else if (go == 4) {
                battleStarted = true;
                goldGain = 25;
            }
        }
    }

    private static int countAlive(BattleUnit[] units) {
        int cc = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].hp > 0) cc++;
        }
        return cc;
    }

    /**
     * nextState is set before any adjustment. Phase 2 walks selectedIndex down with wrap-around to
     * a living enemy. Phase 8 does the same over the party for target kind 2 and over the enemies
     * for kind 4, while kind 3 keeps the index. A living unit must exist on that side, and
     * selectedIndex must start inside the array.
     */
    private void setPhase(int phase) {
        nextState = phase;
        switch (nextState) {
            case 2:
                while (this.enemyUnits[this.selectedIndex].hp <= 0) {
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.enemyUnits.length - 1;
                    }
                }
                break;

            case 8:
                if ((chapter.kind & 0xf0) == 16 || (chapter.kind & 0xf0) == 32) {
                    switch (chapter.kind & 15) {
                        case 2:
                            while (this.units[this.selectedIndex].hp <= 0) {
                                this.selectedIndex--;
                                if (this.selectedIndex < 0) {
                                    this.selectedIndex = this.units.length - 1;
                                }
                            }
                            break;
                        case 3:
                            break;
                        case 4:
                            while (this.enemyUnits[this.selectedIndex].hp <= 0) {
                                this.selectedIndex--;
                                if (this.selectedIndex < 0) {
                                    this.selectedIndex = this.enemyUnits.length - 1;
                                }
                            }
                            break;
                    }
                }
                break;

        }
    }
}
