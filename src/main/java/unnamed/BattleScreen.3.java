package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Renderable {
    private Image backgroundTile;
    private Image iconCross;
    private Image backgroundImage;
    private Image iconScroll;
    private Image bannerImage;
    private Image barFill;
    private Image arrowImage;
    private Image coinImage;
    private Image cursorImage;
    private Image attackIcon2;
    private Image combatWordsImage;
    private Image[] digitImages;
    private boolean flashActive;
    private boolean floatActive = false;
    private int floatX = 0;
    private int floatY = 0;
    private int flashCount = 0;
    private boolean isReady = false;
    private SpriteAnimation backgroundEffect;
    private SpriteAnimation buttonCancel;
    private SpriteAnimation barEffect;
    private Unit currentUnit;
    private Unit[] playerUnits;
    private Unit[] enemyUnits;
    private SpriteAnimation effect;
    private ItemData chapter;
    /**
     * Per-slot rightward shift for player sprites.
     */
    private int[] actionPoints;
    /**
     * Per-slot leftward shift for enemy sprites.
     */
    private int[] damageTable;
    /**
     * delays[0] holds the index of the unit left out in state 13.
     */
    private int[] delays = new int[9];
    private int selectedIndex;
    private int phase;
    private int nextState = -1;

    private void drawBackground(Graphics g) {
        // The clip keeps the 20 x 2 grid of 20 px tiles to the top 32 px strip. Anchor 20 is
        // TOP|LEFT.
        g.setClip(0, 0, 240, 32);
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 2; j++) {
                g.drawImage(backgroundTile, 0 + i * 20, 0 + j * 20, 20);
            }
        }
        // The clip goes back to the full 240 x 320 screen so later drawing is not cut off.
        g.setClip(0, 0, 240, 320);
        backgroundEffect.render(g);
    }

    private void drawPanel(Graphics g) {
        int i;
        g.setColor(89, 103, 234);
        g.fillRect(0, 245, 240, 80);
        g.setColor(0x3343A3);
        for (i = 0; i < playerUnits.length; i++) {
            // The arc sweep is the spent share of max MP. For example, max 50 and mp 20 give 30 *
            // 360 / 50 = 216 degrees. Slots are 78 px apart.
            g.fillArc(10 + i * 78, 247, 62, 62, 10, (GameData.events[playerUnits[i].typeId].allValues()[1] - playerUnits[i].mp) * 360 / GameData.events[playerUnits[i].typeId].allValues()[1]);
            g.setColor(0x3343A3);
        }
        barEffect.render(g);
        g.setColor(0xF7FFCC);
        for (i = 0; i < playerUnits.length; i++) {
            // A negative sweep runs clockwise from 215 degrees over the lost share of HP. For
            // example, max 100 and hp 75 give -90.
            g.fillArc(23 + i * 78 - 1, 259, 46, 46, 215, -(GameData.events[playerUnits[i].typeId].allValues()[0] - playerUnits[i].hp) * 360 / GameData.events[playerUnits[i].typeId].allValues()[0]);
            System.out.println(new StringBuffer().append(-(GameData.events[playerUnits[i].typeId].allValues()[0] - playerUnits[i].hp) * 360 / GameData.events[playerUnits[i].typeId].allValues()[0]).append("这个是第").append(i).append("个血圆的值").toString());
        }
        buttonCancel.render(g);

        /* 当前行动角色头像上下跳动，每3帧换一步 */
        animTick++;
        if (animTick == 3) {
            animStep++;
            animTick = 0;
        }
        if (animStep > 3) {
            animStep = 0;
        }
        for (i = 0; i < playerUnits.length; i++) {
            // The active unit is matched by typeId, so every slot sharing that type bounces.
            if ((currentUnit != null) && (currentUnit.typeId == playerUnits[i].typeId)) {
                // The cycle is 12 frames. Step 0 lifts the portrait by twice bounceOffset (4 px),
                // step 2 by bounceOffset (2 px), and steps 1 and 3 rest.
                if (animStep == 0) {
                    // digitImages is indexed by typeId here.
                    g.drawImage(digitImages[playerUnits[i].typeId], 26 + i * 78, 265 - (bounceOffset << 1), 20);
                } else {
                    if (animStep == 1) {
                        g.drawImage(digitImages[playerUnits[i].typeId], 26 + i * 78, 265, 20);
                    } else {
                        if (animStep == 2) {
                            g.drawImage(digitImages[playerUnits[i].typeId], 26 + i * 78, 265 - bounceOffset, 20);
                        } else {
                            if (animStep == 3) {
                                g.drawImage(digitImages[playerUnits[i].typeId], 26 + i * 78, 265, 20);
                            }
                        }
                    }
                }
            } else {
                g.drawImage(digitImages[playerUnits[i].typeId], 26 + i * 78, 265, 20);
            }
        }
        for (i = 0; i < playerUnits.length; i++) {
            GameUtil.drawNumberRightIcon(g, arrowImage, barFill, playerUnits[i].hp, GameData.events[playerUnits[i].typeId].allValues()[0], 40 + i * 78, 307, 20, 0);
        }
        System.out.println(new StringBuffer().append("step = ").append(nextState).toString());
        if (nextState != 22) {
            // The scroll marks the side 0 slot at the acting unit's position, unless nextState is
            // 22.
            if ((currentUnit != null) && (currentUnit.side == 0) && (nextState != 22)) {
                for (i = 0; i < playerUnits.length; i++) {
                    if ((playerUnits[i].x == currentUnit.x) && (playerUnits[i].y == currentUnit.y)) {
                        g.drawImage(iconScroll, 4 + i * 78, 251, 20);
                    }
                }
            }
        }
    }

    /**
     * Only kinds whose high nibble is 16 or 32 show numbers. The low nibble picks targets: 1 the
     * actor, 2 one unit of its own side, 3 its whole side, 4 one unit of the other side, 5 the
     * whole other side. Side 0 owns playerUnits and side 1 owns enemyUnits. selectedIndex must
     * index the array of the targeted side.
     */
    private void drawSkillTargets(Graphics g) {
        if ((currentUnit.side == 0) && (((chapter.kind & 240) == 16) || ((chapter.kind & 240) == 32))) {
            switch (chapter.kind & 15) {
                case 1: {
                    drawHitDigits(g, currentUnit.x, currentUnit.y, currentUnit);
                    break;
                }
                case 2: {
                    drawHitDigits(g, playerUnits[selectedIndex].x, playerUnits[selectedIndex].y, playerUnits[selectedIndex]);
                    break;
                }
                case 3: {
                    for (int i = 0; i < playerUnits.length; i++) {
                        drawHitDigits(g, playerUnits[i].x, playerUnits[i].y, playerUnits[i]);
                    }
                    break;
                }
                case 4: {
                    // Unlike the other cases, this one uses the sprite offset rather than the unit
                    // position. A sprite shifted by damageTable moves the numbers with it.
                    drawDamageNumbers(g, enemyUnits[selectedIndex].sprite.offsetX, enemyUnits[selectedIndex].sprite.offsetY, enemyUnits[selectedIndex]);
                    // Combo counts appear only for side 0 attacks.
                    drawComboCount(g, currentUnit);
                    break;
                }
                case 5: {
                    for (int i = 0; i < enemyUnits.length; i++) {
                        drawDamageNumbers(g, enemyUnits[i].x, enemyUnits[i].y, enemyUnits[i]);
                    }
                    drawComboCount(g, currentUnit);
                    break;
                }
            }
        }
        if ((currentUnit.side == 1) && (((chapter.kind & 240) == 16) || ((chapter.kind & 240) == 32))) {
            switch (chapter.kind & 15) {
                case 1: {
                    drawHitDigits(g, currentUnit.x, currentUnit.y, currentUnit);
                    break;
                }
                case 2: {
                    drawHitDigits(g, enemyUnits[selectedIndex].x, enemyUnits[selectedIndex].y, enemyUnits[selectedIndex]);
                    break;
                }
                case 3: {
                    for (int i = 0; i < enemyUnits.length; i++) {
                        drawHitDigits(g, enemyUnits[i].x, enemyUnits[i].y, enemyUnits[i]);
                    }
                    break;
                }
                case 4: {
                    drawDamageNumbers(g, playerUnits[selectedIndex].x, playerUnits[selectedIndex].y, playerUnits[selectedIndex]);
                    break;
                }
                case 5: {
                    for (int i = 0; i < playerUnits.length; i++) {
                        drawDamageNumbers(g, playerUnits[i].x, playerUnits[i].y, playerUnits[i]);
                    }
                    break;
                }
            }
        }
    }

    /**
     * effect is one object moved before each draw, so every render needs its own setOffset first.
     * Units with multiAnimation draw their own effect and are skipped, except in the per-target
     * case 2.
     */
    private void drawEffects(Graphics g) {
        if (effect == null) {
            return;
        }
        if ((currentUnit.side == 0) && (((chapter.kind & 240) == 16) || ((chapter.kind & 240) == 32))) {
            switch (chapter.kind & 15) {
                case 1: {
                    effect.setOffset(currentUnit.x, currentUnit.y);
                    effect.render(g);
                    break;
                }
                case 2: {
                    effect.setOffset(playerUnits[selectedIndex].x, playerUnits[selectedIndex].y);
                    effect.render(g);
                    break;
                }
                case 3: {
                    for (int i = 0; i < playerUnits.length; i++) {
                        effect.setOffset(playerUnits[i].x, playerUnits[i].y);
                        if (!(playerUnits[i].multiAnimation)) {
                            effect.render(g);
                        }
                    }
                    break;
                }
                case 4: {
                    effect.setOffset(enemyUnits[selectedIndex].x, enemyUnits[selectedIndex].y);
                    effect.render(g);
                    break;
                }
                case 5: {
                    int i, x, y;
                    switch (chapter.count) {
                        case 0: {//多个目标使用同一效果
                            // The draw order 2, 0, 1 sets which copy overlaps which. The layer
                            // number always equals the unit index.
                            if (enemyUnits.length == 3) {
                                effect.setOffset(enemyUnits[2].x, enemyUnits[2].y);
                                if (!(enemyUnits[2].multiAnimation)) {
                                    effect.renderLayer(g, 2);
                                }
                                effect.setOffset(enemyUnits[0].x, enemyUnits[0].y);
                                if (!(enemyUnits[0].multiAnimation)) {
                                    effect.renderLayer(g, 0);
                                }
                                effect.setOffset(enemyUnits[1].x, enemyUnits[1].y);
                                if (!(enemyUnits[1].multiAnimation)) {
                                    effect.renderLayer(g, 1);
                                }
                            } else {
                                if (enemyUnits.length == 2) {
                                    effect.setOffset(enemyUnits[0].x, enemyUnits[0].y);
                                    if (!(enemyUnits[0].multiAnimation)) {
                                        effect.renderLayer(g, 0);
                                    }
                                    effect.setOffset(enemyUnits[1].x, enemyUnits[1].y);
                                    if (!(enemyUnits[1].multiAnimation)) {
                                        effect.renderLayer(g, 1);
                                    }
                                } else {
                                    if (enemyUnits.length == 1) {
                                        effect.setOffset(enemyUnits[0].x, enemyUnits[0].y);
                                        if (!(enemyUnits[0].multiAnimation)) {
                                            effect.renderLayer(g, 0);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 1: {//效果集中在所有目标的中心
                            x = 0;
                            y = 0;
                            for (i = 0; i < enemyUnits.length; i++) {
                                x += enemyUnits[i].x;
                                y += enemyUnits[i].y;
                            }
                            // Average of the target positions, truncated. For example, x values
                            // 100, 140 and 180 give 140.
                            effect.setOffset(x / enemyUnits.length, y / enemyUnits.length);
                            effect.render(g);
                            break;
                        }
                        case 2: {//每个目标独立使用一个效果
                            for (i = 0; i < enemyUnits.length; i++) {
                                effect.setOffset(enemyUnits[i].x, enemyUnits[i].y);
                                effect.renderLayer(g, i);
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        if ((currentUnit.side == 1) && (((chapter.kind & 240) == 16) || ((chapter.kind & 240) == 32))) {
            switch (chapter.kind & 15) {
				
                case 1: {
                    effect.setOffset(currentUnit.x, currentUnit.y);
                    effect.render(g);
                    break;
                }
                case 2: {
                    effect.setOffset(enemyUnits[selectedIndex].x, enemyUnits[selectedIndex].y);
                    effect.render(g);
                    break;
                }
                case 3: {
                    for (int i = 0; i < enemyUnits.length; i++) {
                        effect.setOffset(enemyUnits[i].x, enemyUnits[i].y);
                        if (!(enemyUnits[i].multiAnimation)) {
                            effect.render(g);
                        }
                    }
                    break;
                }
                case 4: {
                    effect.setOffset(playerUnits[selectedIndex].x, playerUnits[selectedIndex].y);
                    effect.render(g);
                    break;
                }
                case 5: {
                    int i, x;
                    switch (chapter.count) {
                        case 0: {   //多个目标使用同一效果
                            if (playerUnits.length == 3) {
                                effect.setOffset(playerUnits[2].x, playerUnits[2].y);
                                if (!(playerUnits[2].multiAnimation)) {
                                    effect.renderLayer(g, 2);
                                }
                                effect.setOffset(playerUnits[0].x, playerUnits[0].y);
                                if (!(playerUnits[0].multiAnimation)) {
                                    effect.renderLayer(g, 0);
                                }
                                effect.setOffset(playerUnits[1].x, playerUnits[1].y);
                                if (!(playerUnits[1].multiAnimation)) {
                                    effect.renderLayer(g, 1);
                                }
                            } else {
                                if (playerUnits.length == 2) {
                                    effect.setOffset(playerUnits[0].x, playerUnits[0].y);
                                    if (!(playerUnits[0].multiAnimation)) {
                                        effect.renderLayer(g, 0);
                                    }
                                    effect.setOffset(playerUnits[1].x, playerUnits[1].y);
                                    if (!(playerUnits[1].multiAnimation)) {
                                        effect.renderLayer(g, 1);
                                    }
                                } else {
                                    if (playerUnits.length == 1) {
                                        effect.setOffset(playerUnits[0].x, playerUnits[0].y);
                                        if (!(playerUnits[0].multiAnimation)) {
                                            effect.renderLayer(g, 0);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 1: {//效果集中在所有目标的水平中心
                            x = 0;
                            for (i = 0; i < playerUnits.length; i++) {
                                x += playerUnits[i].x;
                            }
                            // Only x is averaged here; y is taken from the acting unit.
                            effect.setOffset(x / playerUnits.length, currentUnit.y);
                            effect.render(g);
                            break;
                        }
                        case 2: {//每个目标独立使用一个效果
                            for (i = 0; i < playerUnits.length; i++) {
                                effect.setOffset(playerUnits[i].x, playerUnits[i].y);
                                effect.renderLayer(g, i);
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Setting flashActive starts a float from (x, y). Each call then lifts the image 6 px. While
     * flashActive stays true, each call restarts the float, so it only rises once flashActive is
     * false.
     */
    private void drawDamageNumbers(Graphics g, int x, int y, Unit unit) {
		
        if (flashActive) {
            floatActive = true;
            flashCount = 0;
            floatX = x;
            floatY = y;
        }
        if (floatActive) {
            flashCount += 6;

            // Left of x = 128 the image sits 20 px right of the target, otherwise 20 px left, on a
            // 240 px wide screen.
            if (floatX < 128) {
                g.drawImage(backgroundImage, floatX + 20, (floatY - 50) - flashCount, 20);
            } else {
                g.drawImage(backgroundImage, floatX - 20, (floatY - 50) - flashCount, 20);
            }
            // The count goes 6, 12, 18, 24, 30, so the float ends after 5 calls. The step must
            // divide 30 or this test never matches.
            if (flashCount == 30) {
                floatActive = false;
                flashCount = 0;
            }
        }
        for (int i = 0; i < unit.damageNumbers.size(); i++) {
            int[] arr;
            // Entry layout is {rise, value, x, y}. A negative value draws the dodge text instead
            // of digits. A rise above 7 switches to the bannerImage digits. x moves left by half
            // the rise, e.g. rise 10 gives 5 px.
            if ((arr = (int[]) unit.damageNumbers.get(i))[1] >= 0) {
                GameUtil.drawNumberShaken(g, arr[0] > 7 ? bannerImage : coinImage, arr[1], arr[2] - (arr[0] >> 1), arr[3] - arr[0] - 30, 3, 0);
            } else {
                GameUtil.drawOutlinedString(g, "闪避", arr[2], arr[3] - arr[0] - 30, 20, 0xff00, 0);
            }
        }
    }

    private void drawComboCount(Graphics g, Unit unit) {
        System.out.println(new StringBuffer().append("连击数!!!!!!!!!!").append(unit.comboHits.size()).toString());
        int[] arr;
        // Every entry is drawn at the same spot (180, 40), so only the last one stays visible.
        // Anchor 6 is VCENTER|LEFT.
        for (int i = 0; i < unit.comboHits.size(); i++) {
            arr = (int[]) unit.comboHits.get(i);
            GameUtil.drawNumber(g, bannerImage, arr[1], 180, 40, 10, 0);
            g.drawImage(combatWordsImage, 180, 40, 6);
        }
    }

    private void drawHitDigits(Graphics g, int x, int y, Unit unit) {
        for (int i = 0; i < unit.hitNumbers.size(); i++) {
            int[] damageInfo;
            damageInfo = (int[]) unit.hitNumbers.get(i);
            // Entry layout is {rise, value, style}. Style 0 picks attackIcon2 digits, any other
            // style cursorImage. The number sits 30 px plus the rise above the unit.
            GameUtil.drawNumber(g, damageInfo[2] == 0 ? attackIcon2 : cursorImage, damageInfo[1], x, y - damageInfo[0] - 30, 3, 0);
        }
    }

    /**
     * Ends a unit's combo text and clears the shared isReady flag, which stops the text for every
     * unit at once. Type 1 ends effectType; type 2 also does; any other type only resets the
     * timer.
     */
    private void drawComboText(Graphics g, int effectType, Unit unit) {
		
        switch (effectType) {
            case 1: {
                if (unit.effectTimer > 3) {
                    // Eight black copies at 1 px offsets form an outline, and the white copy is
                    // drawn last on top. Anchor 0x41 is BASELINE|HCENTER, 80 px above the unit.
                    g.setColor(0, 0, 0);
                    g.drawString(unit.comboText, unit.x + 1, unit.y - 80, 0x41);
                    g.drawString(unit.comboText, unit.x, unit.y - 80 + 1, 0x41);
                    g.drawString(unit.comboText, unit.x - 1, unit.y - 80, 0x41);
                    g.drawString(unit.comboText, unit.x, unit.y - 80 - 1, 0x41);
                    g.drawString(unit.comboText, unit.x + 1, unit.y - 80 + 1, 0x41);
                    g.drawString(unit.comboText, unit.x - 1, unit.y - 80 - 1, 0x41);
                    g.drawString(unit.comboText, unit.x + 1, unit.y - 80 - 1, 0x41);
                    g.drawString(unit.comboText, unit.x - 1, unit.y - 80 + 1, 0x41);
                    g.setColor(255, 255, 255);
                    g.drawString(unit.comboText, unit.x, unit.y - 80, 0x41);
                }
                // The post-increment tests the old value. The reset comes on the 22nd call, so
                // type 1 text shows on calls 5 to 22, which is 18 frames.
                if (unit.effectTimer++ > 20) {
                    unit.effectTimer = 0;
                    unit.effectType = 0;
                    isReady = false;
                }
                break;
            }
            case 2: {
                // A type 2 effect has no text and ends on the 4th call, when the old timer value
                // is 3.
                if (unit.effectTimer++ > 2) {
                    unit.effectTimer = 0;
                    unit.effectType = 0;
                    isReady = false;
                }
                break;
            }
            default: {
                if (unit.effectTimer++ > 20) {
                    unit.effectTimer = 0;
                    isReady = false;
                }
                break;
            }
        }
    }
    /**
     * This is the lift in pixels for the portrait bounce in drawPanel.
     */
    private int bounceOffset = 2;

    /**
     * An index past the array end is ignored. damageTable shifts enemies left. The offset is set
     * only when the shift is positive, so a zero shift keeps the sprite's earlier offset.
     */
    private void drawRightUnit(Graphics g, int i) {
        if (i >= enemyUnits.length) {
            return;
        }
        Unit unit;
        // multiAnimation units skip every state check below and advance one frame per render.
        if ((unit = enemyUnits[i]).multiAnimation) {
            unit.multiSprite.setOffset(unit.x - damageTable[i], unit.y);
            unit.multiSprite.setBaseY(0, GameData.tempL);
            unit.multiSprite.render(g);
            unit.multiSprite.update();
        } else {
            if (nextState != 13) {
                if (damageTable[i] > 0) {
                    unit.sprite.setOffset(unit.x - damageTable[i], unit.y);
                }
                unit.sprite.setBaseY(0, GameData.tempL);
                // In state 6 the shadow under the acting unit is hidden. The unit is matched by
                // position, not by reference.
                if (currentUnit == null || nextState != 6 || currentUnit.x != unit.x || currentUnit.y != unit.y) {
                    g.drawImage(iconCross, unit.sprite.offsetX, unit.sprite.offsetY + 5, 33);
                }
				
                if (isReady) {
                    drawComboText(g, unit.effectType, unit);
                }
                if (nextState != 6 && nextState != 13 && nextState != 14) {
                    // Status animations are hidden in states 6, 13 and 14. They are drawn before
                    // the sprite so the sprite covers them.
                    for (int j = 0; j < unit.statusIds.size(); j++) {

                        // One animation object is shared per status id. It is moved, drawn and
                        // advanced for each unit carrying it, so two units with one status advance
                        // it twice a frame. Enemy status sits 30 px right of the unit.
                        StatusEffect.effects[((Integer) unit.statusIds.get(j)).intValue()].animation.setOffset(unit.x + 30, unit.y);
                        StatusEffect.effects[((Integer) unit.statusIds.get(j)).intValue()].animation.render(g);
                        StatusEffect.effects[((Integer) unit.statusIds.get(j)).intValue()].animation.update();
                    }
                }
                unit.sprite.render(g);
            } else {
                // In state 13 the acting side leaves out its unit at index delays[0]. The other
                // side draws the kind 4 effect over its selected unit after the sprite.
                if (currentUnit.side == 1) {
                    if (delays[0] != i) {
                        if (damageTable[i] > 0) {
                            unit.sprite.setOffset(unit.x - damageTable[i], unit.y);
                        }
                        unit.sprite.setBaseY(0, GameData.tempL);
                        g.drawImage(iconCross, unit.sprite.offsetX, unit.y + 5, 33);

                        unit.sprite.render(g);
                    }
                } else {
                    if (damageTable[i] > 0) {
                        unit.sprite.setOffset(unit.x - damageTable[i], unit.y);
                    }
                    unit.sprite.setBaseY(0, GameData.tempL);
                    g.drawImage(iconCross, unit.sprite.offsetX, unit.y + 5, 33);

                    unit.sprite.render(g);
                    if ((chapter.kind & 15) == 4) {
                        if (selectedIndex == i) {
                            effect.setOffset(enemyUnits[selectedIndex].x, enemyUnits[selectedIndex].y);
                            effect.render(g);
                        }
                    }
                }
            }
        }
    }
    private int animStep = 0;
    private int animTick = 0;

    /**
     * This mirrors drawRightUnit, except that actionPoints shifts player units to the right.
     */
    private void drawLeftUnit(Graphics g, int pos) {
        Unit unit;
        if (pos >= playerUnits.length) {
            return;
        }
        if ((unit = playerUnits[pos]).multiAnimation) {
            unit.multiSprite.setOffset(unit.x + actionPoints[pos], unit.y);
            unit.multiSprite.setBaseY(0, GameData.tempL);
            unit.multiSprite.render(g);
            unit.multiSprite.update();
        } else {
            if (nextState != 13) {
                if (actionPoints[pos] > 0) {
                    unit.sprite.setOffset(unit.x + actionPoints[pos], unit.y);
                }
                unit.sprite.setBaseY(0, GameData.tempL);
                if (currentUnit == null || nextState != 6 || currentUnit.x != unit.x || currentUnit.y != unit.y) {
                    g.drawImage(iconCross, unit.sprite.offsetX, unit.y + 5, 33);
                }
				
                if (isReady) {
                    drawComboText(g, unit.effectType, unit);
                }
                if (nextState != 6 && nextState != 13 && nextState != 14) {
                    for (int i = 0; i < unit.statusIds.size(); i++) {
                        StatusEffect.effects[((Integer) unit.statusIds.get(i)).intValue()].animation.setOffset(unit.x, unit.y);
                        StatusEffect.effects[((Integer) unit.statusIds.get(i)).intValue()].animation.render(g);
                        StatusEffect.effects[((Integer) unit.statusIds.get(i)).intValue()].animation.update();
                    }
                }
                unit.sprite.render(g);
            } else {
                if (currentUnit.side == 0) {
                    if (delays[0] != pos) {
                        if (actionPoints[pos] > 0) {
                            unit.sprite.setOffset(unit.x + actionPoints[pos], unit.y);
                        }
                        unit.sprite.setBaseY(0, GameData.tempL);
                        if (nextState != 6) {
                            g.drawImage(iconCross, unit.sprite.offsetX, unit.y + 5, 33);
                        }
                        unit.sprite.render(g);
                    }
                } else {
                    if (actionPoints[pos] > 0) {
                        unit.sprite.setOffset(unit.x + actionPoints[pos], unit.y);
                    }

                    unit.sprite.setBaseY(0, GameData.tempL);

                    if (nextState != 6) {
                        g.drawImage(iconCross, unit.sprite.offsetX, unit.y + 5, 33);
                    }
                    unit.sprite.render(g);

                    if ((chapter.kind & 15) == 4) {
                        if (selectedIndex == pos) {
                            effect.setOffset(playerUnits[selectedIndex].x, playerUnits[selectedIndex].y);
                            effect.render(g);
                        }
                    }
                }
            }
        }
    }
    private int bounceTick = 0;
}
