package unnamed;
import javax.microedition.lcdui.Image;

/**
 * Battle scene: player units fight enemy units, and selectedIndex picks the target in whichever
 * array the current action aims at.
 */
public final class FightScene implements Scene {
   private Image attackIcon;
   private Image goldIcon;
   private Image expImage;
   private Image bannerImage;
   private Image arrowImage;
   private Image cellHighlightImage;
   private Image[] digitImages;
   private Image backgroundImage;
   private Image overlayImage;
   private Image topLeftImage;
   private Image topRightImage;
   private Image bottomLeftImage;
   private Image bottomRightImage;
   private byte fadeLevel;
   private HudPanel overlay;
   private BattleUnit[] playerUnits;
   private BattleUnit[] enemyUnits;
   private BattleUnit currentUnit;
   private byte phase;
   private int nextState = -1;
   private LevelConfig chapter;
   private SkillData currentEntry;
   private BattleStatus animator;
   private int selectedIndex;
   private BattleUnit selectedTarget;
   private int damageEffectSpeed = 3;
   private int blinkTimer = 0;
   private int blinkStep;
   private int blinkCount;
   private boolean isTransparent = false;
   private boolean firstFrame = true;
   private boolean damageDealt = false;
   private boolean isReady = false;
   private int bonus = 0;
   private boolean isBusy;
   private int cursor;
   private boolean canAttack;
   private int cursorRow = 0;
   private StatusSource effect;
   private int bossTimer = 0;
   private boolean flag = true;
   private int cellWidth = 20;
   private byte actionType;
   private boolean actionReady;
   private boolean[] doneFlags = new boolean[9];
   private int[] damageTable;

   /**
    * Applies the status effects of the current chapter's skill to one unit. Each index i of
    * effectTypes is also a status index into statusTurns, statusActive, resistance, immune and
    * ItemTable.entries, so those arrays must be at least as long as effectTypes.
    */
   private void applyStatusEffects(BattleUnit unit) {
      System.out.println("异常状态!!!!!!");

      int i;
      // First drops every active status whose entry has kind set. The --i after remove keeps the
      // next element, which shifts down into slot i, from being skipped.
      for(i = 0; i < unit.statusList.size(); ++i) {
         System.out.println("当前状态:" + ItemTable.entries[((Integer)unit.statusList.get(i)).intValue()].name);
         if (ItemTable.entries[((Integer)unit.statusList.get(i)).intValue()].kind) {
            unit.statusTurns[((Integer)unit.statusList.get(i)).intValue()] = 0;
            unit.statusActive[((Integer)unit.statusList.get(i)).intValue()] = false;
            unit.statusList.remove(i);
            --i;
         }
      }

      System.out.println("异常状态的数量是:" + this.chapter.effectTypes.length);

      for(i = 0; i < this.chapter.effectTypes.length; ++i) {
         System.out.println("附加状态的问题:" + this.chapter.effectTypes[i]);
         switch(this.chapter.effectTypes[i]) {
         case -1:
            // -1 clears the status
            if (unit.statusActive[i]) {
               // Stat modifiers are reversed only if the status was active, so a clear never
               // subtracts a bonus that was never added. The turn count is zeroed either way.
               unit.statusList.removeElement(new Integer(i));
               unit.statusActive[i] = false;
               applyStatBonus(unit, i, false);
            }

            unit.statusTurns[i] = 0;
            break;
         case 1:
            int rand;
            // Enemies (side 1) go by resistance. With 0 no roll is made and actionType becomes 2.
            // With 1 the first roll must exceed 50 before the values[9] roll: with values[9] = 40
            // that is 50% × 40% = 20%. With 2 there is a single roll. The continue statements skip
            // the player branch below.
            if (unit.side == 1) {
               System.out.println("敌人的抗性是:" + unit.resistance[i]);
               switch(unit.resistance[i]) {
               case 0:
                  unit.actionType = 2;
                  continue;
               case 1:
                  if ((rand = ImageLoader.randomInRange(1, 100)) > 50) {
                     rand = ImageLoader.randomInRange(1, 100);
                     if (rand <= this.chapter.values[9]) {
                        // The bonus and list entry are added only on first application. A repeat
                        // hit just resets statusTurns, so stats never stack and statusList holds
                        // no duplicates.
                        if (!unit.statusActive[i]) {
                           unit.statusActive[i] = true;
                           applyStatBonus(unit, i, true);
                           unit.statusList.add(new Integer(i));
                        }

                        unit.statusTurns[i] = ItemTable.entries[i].label;
                        unit.actionType = 1;
                        unit.effectName = ItemTable.entries[i].name;
                     }
                  }
                  continue;
               case 2:
                  System.out.println("状态目中率为:" + this.chapter.values[9]);
                  rand = ImageLoader.randomInRange(1, 100);
                  if (rand <= this.chapter.values[9]) {
                     if (!unit.statusActive[i]) {
                        unit.statusActive[i] = true;
                        applyStatBonus(unit, i, true);
                        unit.statusList.add(new Integer(i));
                     }

                     unit.statusTurns[i] = ItemTable.entries[i].label;
                     unit.actionType = 1;
                     unit.effectName = ItemTable.entries[i].name;
                  }
                  continue;
               default:
                  continue;
               }
            }

            // Player units are rolled only when not immune. This branch sets no effectName.
            if (!unit.immune[i]) {
               rand = ImageLoader.randomInRange(1, 100);
               if (rand <= this.chapter.values[9]) {
                  if (!unit.statusActive[i]) {
                     unit.statusActive[i] = true;
                     applyStatBonus(unit, i, true);
                     unit.statusList.add(new Integer(i));
                  }

                  unit.statusTurns[i] = ItemTable.entries[i].label;
                  unit.actionType = 1;
               }
            }
         }
      }

   }

   /**
    * Same as applyStatusEffects, but driven by currentEntry.bytes and currentEntry.xs[9]. Here an
    * enemy resistance of 0 rolls once, 1 needs the extra >50 roll first, and any other value gives
    * no effect.
    */
   private void updateStatusEffects(BattleUnit unit) {
      int i;
      for(i = 0; i < unit.statusList.size(); ++i) {
         if (ItemTable.entries[((Integer)unit.statusList.get(i)).intValue()].kind) {
            unit.statusTurns[((Integer)unit.statusList.get(i)).intValue()] = 0;
            unit.statusActive[((Integer)unit.statusList.get(i)).intValue()] = false;
            unit.statusList.remove(i);
            --i;
         }
      }

      for(i = 0; i < this.currentEntry.bytes.length; ++i) {
         int rand;
         switch(this.currentEntry.bytes[i]) {
         case -1:
            // -1 clears the status
            if (unit.statusActive[i]) {
               unit.statusList.removeElement(new Integer(i));
               unit.statusActive[i] = false;
               applyStatBonus(unit, i, false);
            }

            unit.statusTurns[i] = 0;
            break;
         case 1:
            if (unit.side == 1) {
               switch(unit.resistance[i]) {
               case 0: {
                  rand = ImageLoader.randomInRange(1, 100);
                  int rate = this.currentEntry.tail;
                  if (rand <= this.currentEntry.xs[9]) {
                     if (!unit.statusActive[i]) {
                        unit.statusActive[i] = true;
                        applyStatBonus(unit, i, true);
                        unit.statusList.add(new Integer(i));
                     }

                     unit.statusTurns[i] = ItemTable.entries[i].label;
                     unit.actionType = 1;
                     unit.effectName = ItemTable.entries[i].name;
                  }
                  break;
               }
               case 1: {
                  if ((rand = ImageLoader.randomInRange(1, 100)) > 50) {
                     rand = ImageLoader.randomInRange(1, 100);
                     int rate = this.currentEntry.tail;
                     if (rand <= this.currentEntry.xs[9]) {
                        if (!unit.statusActive[i]) {
                           unit.statusActive[i] = true;
                           applyStatBonus(unit, i, true);
                           unit.statusList.add(new Integer(i));
                        }

                        unit.statusTurns[i] = ItemTable.entries[i].label;
                        unit.actionType = 1;
                        unit.effectName = ItemTable.entries[i].name;
                     }
                  }
               }
               }
            } else if (unit.immune[i]) {
               System.out.println("玩家免疫状态");
               unit.actionType = 2;
            } else {
               rand = ImageLoader.randomInRange(1, 100);
               int rate = this.currentEntry.tail;
               if (rand <= this.currentEntry.xs[9]) {
                  System.out.println("玩家中状态");
                  if (!unit.statusActive[i]) {
                     unit.statusActive[i] = true;
                     applyStatBonus(unit, i, true);
                     unit.statusList.add(new Integer(i));
                  }

                  unit.statusTurns[i] = ItemTable.entries[i].label;
               }
            }
         }
      }

   }

   // Adds (gain) or removes the stat modifiers of the status effect at index
   private static void applyStatBonus(BattleUnit unit, int index, boolean gain) {
      if (gain) {
         unit.attack += ItemTable.entries[index].indices[2];
         unit.defense += ItemTable.entries[index].indices[3];
         unit.magic += ItemTable.entries[index].indices[4];
         unit.speed += ItemTable.entries[index].indices[5];
         unit.luck += ItemTable.entries[index].indices[6];
         unit.evasion += ItemTable.entries[index].indices[7];
      } else {
         unit.attack -= ItemTable.entries[index].indices[2];
         unit.defense -= ItemTable.entries[index].indices[3];
         unit.magic -= ItemTable.entries[index].indices[4];
         unit.speed -= ItemTable.entries[index].indices[5];
         unit.luck -= ItemTable.entries[index].indices[6];
         unit.evasion -= ItemTable.entries[index].indices[7];
      }

   }

   private void applyStatusEffectsToAll(BattleUnit[] units) {
      for(int i = 0; i < units.length; ++i) {
         this.applyStatusEffects(units[i]);
      }

   }

   /**
    * Runs one frame of an area effect over every living unit in units. The round ends once the
    * caster sprite is visible, the effect has finished, no unit has queued pop-ups and the blink
    * has run out.
    */
   private void updateRound(BattleUnit[] units) {
      if (this.currentUnit.sprite.finished) {
         this.currentUnit.advanceTurn();
         this.currentUnit.sprite.visible = true;
      }

      int count = this.effect.animator.frameCount();

      int[] info;
      int j;
      // Frame fields 2 and 3 are offset by 10, so only values above 10 trigger anything. For
      // example, info[2] = 15 calls applyGrowth with 5.
      for(int i = 0; i < count; ++i) {
         info = this.effect.animator.frameAt(i);

         for(j = 0; j < units.length; ++j) {
            if (units[j].hp > 0) {
               if (info[2] - 10 > 0) {
                  this.applyGrowth(info[2] - 10, units[j]);
               }

               if (info[3] - 10 > 0) {
                  this.blinkCount = info[3] - 10;
                  this.blinkStep = 0;
               }
            }
         }
      }

      for(j = 0; j < units.length; ++j) {
         if (units[j].hp > 0) {
            this.advanceMoveQueue(units[j]);
         }
      }

      this.advanceBlink();
      // The reset returns the scene to the state it expects at the start of the next action:
      // firstFrame true and damageDealt false.
      if (this.currentUnit.sprite.visible && this.effect.finished && !anyPendingMoves(units) && this.blinkCount == 0) {
         this.firstFrame = true;
         this.isTransparent = false;
         this.bonus = 5;
         this.bossTimer = 0;
         this.flag = false;
         this.effect = null;
         this.currentUnit.sprite.visible = false;
         this.damageDealt = false;
      }

   }

   private static boolean hasPendingMoves(BattleUnit unit) {
      return unit.effects.size() > 0;
   }

   private static boolean anyPendingMoves(BattleUnit[] units) {
      for(int i = 0; i < units.length; ++i) {
         if (units[i].effects.size() > 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Each queued entry's [0] is a progress counter that grows by damageEffectSpeed per frame. The
    * entry is dropped once it passes cellWidth: with 3 and 20 it goes 0, 3 … 21, so it lasts 7
    * frames.
    */
   private void advanceMoveQueue(BattleUnit unit) {
      for(int i = 0; i < unit.effects.size(); ++i) {
         int[] entry = (int[])unit.effects.get(i);
         int[] current = entry;
         current[0] += this.damageEffectSpeed;
         if (current[0] > this.cellWidth) {
            unit.effects.remove(i);
            --i;
         }
      }

   }

   /**
    * A non-negative values[1] heals HP by the caster's attack × values[0] / 100, varied ±10%, then
    * scaled by amount / 10. Example: attack 50, values[0] 120 → 60 → random 54..66 → with amount
    * 5, +27..33. Otherwise MP rises by -values[1] with the same variation.
    */
   private void applyGrowth(int amount, BattleUnit unit) {
      int[] x = new int[3];
      int rate;
      if (this.chapter.values[1] >= 0) {
         rate = this.chapter.values[0];
         x[1] = this.currentUnit.attack * rate / 100;
         x[1] = ImageLoader.randomInRange(x[1] * 90 / 100, x[1] * 110 / 100);
         unit.hp += x[1] * amount / 10;
         x[2] = 0;
      } else {
         rate = this.chapter.values[1];
         x[1] = -rate;
         x[1] = ImageLoader.randomInRange(x[1] * 90 / 100, x[1] * 110 / 100);
         unit.mp += x[1] * amount / 10;
         x[2] = 1;
      }

      // x[0] starts at 0 as the progress counter and x[1] holds the value before the amount/10
      // scaling. x[2] is 0 for HP and 1 for MP.
      unit.effects.add(x);
      // Players clamp to GameState.events limits and enemies to ItemTable.limits, both indexed by
      // kind. Only the upper bound is enforced.
      if (unit.side == 0) {
         if (unit.hp > GameState.events[unit.kind].maxValues()[0]) {
            unit.hp = GameState.events[unit.kind].maxValues()[0];
         }

         if (unit.mp > GameState.events[unit.kind].maxValues()[1]) {
            unit.mp = GameState.events[unit.kind].maxValues()[1];
         }
      } else {
         if (unit.hp > ItemTable.limits[unit.kind].maxStats[0]) {
            unit.hp = ItemTable.limits[unit.kind].maxStats[0];
         }

         if (unit.mp > ItemTable.limits[unit.kind].maxStats[1]) {
            unit.mp = ItemTable.limits[unit.kind].maxStats[1];
         }
      }

   }

   /**
    * Acts only when the high nibble of flags is 16 or 32. The low nibble, 1 to 5, selects the
    * targeting mode. For players, a negative values[1] charges values[0] to HP instead of
    * values[1] to MP. Enemies always pay MP.
    */
   private void handleSkillInput() {
      if (this.currentUnit.side == 0 && ((this.chapter.flags & 240) == 16 || (this.chapter.flags & 240) == 32)) {
         switch(this.chapter.flags & 15) {
         case 1:
            this.currentUnit.resetPosition();
            if (this.chapter.values[1] < 0) {
               this.currentUnit.hp -= this.chapter.values[0];
            } else {
               this.currentUnit.mp -= this.chapter.values[1];
            }

            this.fadeLevel = 2;
            this.nextState = 22;
            this.canAttack = false;
            break;
         case 2:
            this.currentUnit.sprite.setOffset(this.currentUnit.x, this.currentUnit.y);
            this.canAttack = false;
            int i;
            // With a single living player there is nothing to choose. The last living index is
            // taken and the skill commits at once.
            if (countAlive(this.playerUnits) > 1) {
               this.selectNextTarget();
            } else {
               for(i = 0; i < this.playerUnits.length; ++i) {
                  if (this.playerUnits[i].hp > 0) {
                     this.selectedIndex = i;
                  }
               }

               this.currentUnit.resetPosition();
               if (this.chapter.values[1] < 0) {
                  this.currentUnit.hp -= this.chapter.values[0];
               } else {
                  this.currentUnit.mp -= this.chapter.values[1];
               }

               this.fadeLevel = 2;
               this.nextState = 22;
            }

            if (Input.consumeKey(16384)) {
               this.fadeLevel = 2;
               this.currentUnit.resetPosition();
               if (this.chapter.values[1] < 0) {
                  this.currentUnit.hp -= this.chapter.values[0];
               } else {
                  this.currentUnit.mp -= this.chapter.values[1];
               }

               this.nextState = 22;
            }

            if (Input.consumeKey(65536)) {
               this.useSelectedSkill();
               this.animator.deactivate();
               this.animator.visible = true;
               this.fadeLevel = 2;
               this.nextState = 20;
            }
            break;
         case 3:
            this.currentUnit.resetPosition();
            if (this.chapter.values[1] < 0) {
               this.currentUnit.hp -= this.chapter.values[0];
            } else {
               this.currentUnit.mp -= this.chapter.values[1];
            }

            this.fadeLevel = 2;
            this.nextState = 22;
            this.canAttack = false;
            break;
         case 4:
            this.canAttack = false;
            if (countAlive(this.enemyUnits) > 0) {
               this.cycleTarget();
            }

            if (Input.consumeKey(16384)) {
               this.fadeLevel = 2;
               this.currentUnit.resetPosition();
               this.currentUnit.mp -= this.chapter.values[1];
               this.nextState = 22;
            }

            if (Input.consumeKey(65536)) {
               this.useSelectedSkill();
               this.animator.deactivate();
               this.animator.visible = true;
               this.fadeLevel = 2;
               this.nextState = 20;
            }
            break;
         case 5:
            this.currentUnit.resetPosition();
            this.currentUnit.mp -= this.chapter.values[1];
            this.nextState = 22;
            this.fadeLevel = 2;
            this.canAttack = false;
         }
      }

      if (this.currentUnit.side == 1 && ((this.chapter.flags & 240) == 16 || (this.chapter.flags & 240) == 32)) {
         switch(this.chapter.flags & 15) {
         case 1:
            this.currentUnit.resetPosition();
            this.currentUnit.mp -= this.chapter.values[1];
            this.nextState = 22;
            break;
         case 2:
            // Retries random indices until it finds a unit with hp > 0. At least one must be
            // alive, or this loop never ends.
            for(this.selectedIndex = ImageLoader.randomInRange(0, this.enemyUnits.length - 1); this.enemyUnits[this.selectedIndex].hp <= 0; this.selectedIndex = ImageLoader.randomInRange(0, this.enemyUnits.length - 1)) {
            }

            this.currentUnit.resetPosition();
            this.currentUnit.mp -= this.chapter.values[1];
            this.nextState = 22;
            break;
         case 3:
            this.currentUnit.resetPosition();
            this.currentUnit.mp -= this.chapter.values[1];
            this.nextState = 22;
            break;
         case 4:
            for(this.selectedIndex = ImageLoader.randomInRange(0, this.playerUnits.length - 1); this.playerUnits[this.selectedIndex].hp <= 0; this.selectedIndex = ImageLoader.randomInRange(0, this.playerUnits.length - 1)) {
            }

            this.currentUnit.resetPosition();
            this.currentUnit.mp -= this.chapter.values[1];
            this.nextState = 22;
            break;
         case 5:
            this.currentUnit.resetPosition();
            this.currentUnit.mp -= this.chapter.values[1];
            this.nextState = 22;
         }
      }

   }

   /**
    * Moves the selection among player units with wrap-around. When xs[14] is nonzero only units
    * with hp <= 0 can be chosen, otherwise only living ones. The search loops forever if no unit
    * qualifies.
    */
   private void selectNextTarget() {
      // Shows the entry of the index selected before this frame's key press.
      this.overlay.showEntry(this.playerUnits[this.selectedIndex].chapter);
      if (Input.consumeKey(4112) || Input.consumeKey(2304)) {
         --this.selectedIndex;
         if (this.selectedIndex < 0) {
            this.selectedIndex = this.playerUnits.length - 1;
         }

         if (this.currentEntry.xs[14] != 0) {
            while(this.playerUnits[this.selectedIndex].hp > 0) {
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = this.playerUnits.length - 1;
               }
            }
         } else {
            while(this.playerUnits[this.selectedIndex].hp <= 0) {
               --this.selectedIndex;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = this.playerUnits.length - 1;
               }
            }
         }

         this.selectedTarget = this.playerUnits[this.selectedIndex];
      }

      if (Input.consumeKey(8256) || Input.consumeKey(1028)) {
         ++this.selectedIndex;
         if (this.selectedIndex > this.playerUnits.length - 1) {
            this.selectedIndex = 0;
         }

         if (this.currentEntry.xs[14] != 0) {
            while(this.playerUnits[this.selectedIndex].hp > 0) {
               ++this.selectedIndex;
               if (this.selectedIndex > this.playerUnits.length - 1) {
                  this.selectedIndex = 0;
               }
            }
         } else {
            while(this.playerUnits[this.selectedIndex].hp <= 0) {
               ++this.selectedIndex;
               if (this.selectedIndex > this.playerUnits.length - 1) {
                  this.selectedIndex = 0;
               }
            }
         }

         this.selectedTarget = this.playerUnits[this.selectedIndex];
      }

   }

   /**
    * Skipped while isReady is set. Checks the side opposing the current unit. Any survivor
    * advances its turn and sets nextState 0, but the loop still marks every downed unit dead
    * first.
    */
   private void finishWave() {
      int flag = 1;
      int j;
      if (!this.isReady) {
         if (this.currentUnit.side == 0) {
            for(j = 0; j < this.enemyUnits.length; ++j) {
               if (this.enemyUnits[j].hp <= 0) {
                  this.enemyUnits[j].dead = true;
                  this.enemyUnits[j].clearState();
               } else {
                  this.enemyUnits[j].advanceTurn();
                  this.nextState = 0;
                  flag = 0;
               }
            }

            if (flag == 0) {
               return;
            }

            // Reached only when every enemy has hp <= 0. tempE 0 records this outcome, and 1 below
            // records that all players are down.
            this.nextState = 12;
            this.animator.visible = false;
            GameState.tempE = 0;
         } else {
            for(j = 0; j < this.playerUnits.length; ++j) {
               if (this.playerUnits[j].hp <= 0) {
                  this.playerUnits[j].dead = true;
                  // Downed player units are clamped to hp 0; enemy hp is left as is.
                  this.playerUnits[j].hp = 0;
                  this.playerUnits[j].clearState();
               } else {
                  this.playerUnits[j].advanceTurn();
                  this.nextState = 0;
                  flag = 0;
               }
            }

            if (flag == 0) {
               return;
            }

            this.nextState = 12;
            System.out.println("失败了");
            this.animator.visible = false;
            GameState.tempE = 1;
         }
      }

   }

   /**
    * Runs one frame of a single-target attack from currentUnit on the unit at selectedIndex of the
    * opposing array.
    */
   private void updateBattle() {
      if (this.firstFrame) {
         // firstFrame ensures pendingDamage is cleared once per attack, not every frame.
         this.currentUnit.pendingDamage = 0;
         this.firstFrame = false;
      }

      if (this.currentUnit.sprite.finished) {
         this.currentUnit.advanceTurn();
         this.currentUnit.sprite.visible = true;
      }

      int count = this.currentUnit.sprite.animator.frameCount();

      int[] info;
      for(int i = 0; i < count; ++i) {
         if ((info = this.currentUnit.sprite.animator.frameAt(i))[2] - 10 > 0) {
            if (this.currentUnit.side == 0) {
               this.performAttack(info[2] - 10, this.enemyUnits[this.selectedIndex]);
               // Only player attacks queue {0, damage} on the attacker's commandQueue.
               this.currentUnit.commandQueue.add(new int[]{0, this.currentUnit.pendingDamage});
            } else {
               this.performAttack(info[2] - 10, this.playerUnits[this.selectedIndex]);
            }
         }

         if (info[3] - 10 > 0) {
            this.blinkCount = info[3] - 10;
            this.blinkStep = 0;
         }

         // Frame fields 0 and 1 shift the target sprite from its base position. For enemy
         // attackers the raw info[2] is added to x as well.
         if (this.currentUnit.side == 0) {
            this.enemyUnits[this.selectedIndex].sprite.setOffset(this.enemyUnits[this.selectedIndex].x + info[0], this.enemyUnits[this.selectedIndex].y + info[1]);
         } else {
            this.playerUnits[this.selectedIndex].sprite.setOffset(this.playerUnits[this.selectedIndex].x + info[0] + info[2], this.playerUnits[this.selectedIndex].y + info[1]);
         }
      }

      if (this.currentUnit.side == 0) {
         this.updateDamageEffects(this.enemyUnits[this.selectedIndex]);
         this.updateHealEffects(this.currentUnit);
      } else {
         this.updateDamageEffects(this.playerUnits[this.selectedIndex]);
      }

      this.advanceBlink();
      // damageDealt limits the status roll to once per attack. It happens only after some damage
      // has landed.
      if (!this.damageDealt && this.currentUnit.pendingDamage > 0) {
         this.damageDealt = true;
         if (this.currentUnit.side == 0) {
            BattleUnit unit = this.enemyUnits[this.selectedIndex];

            int i;
            for(i = 0; i < unit.statusList.size(); ++i) {
               if (ItemTable.entries[((Integer)unit.statusList.get(i)).intValue()].kind) {
                  unit.statusTurns[((Integer)unit.statusList.get(i)).intValue()] = 0;
                  unit.statusActive[((Integer)unit.statusList.get(i)).intValue()] = false;
                  unit.statusList.remove(i);
                  --i;
               }
            }

            // Player basic attacks use ItemTable.skills[0] as the status source. Only enemy
            // targets are rolled here, with the same resistance rules as applyStatusEffects.
            for(i = 0; i < ItemTable.skills[0].enabled.length; ++i) {
               int rand;
               if (ItemTable.skills[0].enabled[i] && unit.side == 1) {
                  switch(unit.resistance[i]) {
                  case 0:
                     unit.actionType = 2;
                     break;
                  case 1:
                     if ((rand = ImageLoader.randomInRange(1, 100)) > 50) {
                        rand = ImageLoader.randomInRange(1, 100);
                        if (rand <= ItemTable.skills[0].chances[9]) {
                           if (!unit.statusActive[i]) {
                              unit.statusActive[i] = true;
                              applyStatBonus(unit, i, true);
                              unit.statusList.add(new Integer(i));
                           }

                           unit.statusTurns[i] = ItemTable.entries[i].label;
                           unit.actionType = 1;
                           unit.effectName = ItemTable.entries[i].name;
                        }
                     }
                     break;
                  case 2:
                     rand = ImageLoader.randomInRange(1, 100);
                     if (rand <= ItemTable.skills[0].chances[9]) {
                        if (!unit.statusActive[i]) {
                           unit.statusActive[i] = true;
                           applyStatBonus(unit, i, true);
                           unit.statusList.add(new Integer(i));
                        }

                        unit.statusTurns[i] = ItemTable.entries[i].label;
                        unit.actionType = 1;
                        unit.effectName = ItemTable.entries[i].name;
                     }
                  }
               }
            }
         }
      }

      if (this.currentUnit.sprite.visible) {
         waitEffects: {
            if (this.currentUnit.side == 0) {
               if (hasEffects(this.enemyUnits[this.selectedIndex])) {
                  break waitEffects;
               }
            } else if (hasEffects(this.playerUnits[this.selectedIndex])) {
               break waitEffects;
            }

            // Moves to state 11 only after the target's effects are gone and the blink is done.
            // isReady is set when the enemy target ended with actionType 1 or 2.
            if (this.blinkCount == 0) {
               this.firstFrame = true;
               this.nextState = 11;
               this.currentUnit.sprite.visible = false;
               if (this.currentUnit.side == 0 && (this.enemyUnits[this.selectedIndex].actionType == 1 || this.enemyUnits[this.selectedIndex].actionType == 2)) {
                  this.isReady = true;
               }

               this.damageDealt = false;
            }
         }
      }

   }
}
