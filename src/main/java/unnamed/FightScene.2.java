package unnamed;

import cn.com.garrevel.GameCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

// Battle scene: per-frame update of the battle phase state machine, turn order,
// enemy actions, rewards and the gold exchange dialog.
public final class FightScene implements Scene {
	public static FightState gameData;
	private int cursor;
	private Unit currentUnit;
	private Unit selectedTarget;
	private int selectedIndex;
	private Unit[] playerUnits;
	private Unit[] enemyUnits;
	private boolean isBusy;
	private BattleStatus animator;
	private Image attackIcon;
	private Image attackIcon2;
	private Image cursorImage;
	private Image arrowImage;
	private Image coinImage2;
	private Image expImage;
	private Image arrowImage2;
	private Image bannerImage;
	private Image[] digitImages;
	private byte actorKind;
	private String message;
	private int[] actionPoints;
	private int[] damageTable;
	private int turnCount;
	private int cursorRow = 0;
	private boolean needsRefresh;
	private boolean blocked = false;
	private HudPanel overlay;
	private Panel battleMenu;
	private boolean canAttack;
	// Age at which a floating damage effect is removed.
	private int damageEffectLimit = 20;
	private int damageEffectSpeed = 3;
	private SkillData currentEntry;
	private LevelConfig chapter;
	private StatusSource effect;
	private MessageBox messageBox;
	private int baseReward;
	private Vector pendingQueue = new Vector();
	private Vector eventLog = new Vector();
	private Vector[] effectQueues;
	private int[] delays = new int[9];
	private boolean[] doneFlags = new boolean[9];
	private Image backgroundImage;
	private Image arrowImage3;
	private int buyChoice = 0;
	private HelpText confirmDialog;
	private boolean battleStarted = false;
	private int expGain = 0;
	private int goldGain = 0;
	private int coinPerLevel = 5;
	private int bonusRate = 10;
	// Current battle phase; drives the phase switch in update().
	private int nextState = -1;
	private static int centerX;
	private static int centerY;
	private Sprite saveData;
	private int idleTicks;
	private int textHeight;
	private Scene nextScreen;
	// 0 = battle running, 1 = waiting for a key press.
	private byte mode;
	private int dialogTicks = 0;
	private int blinkTicks = 0;
	private int rewardStep;
	private int currentIndex;
	private boolean[] actedFlags;
	private boolean isDirty;
	private Random random = new Random();
	private int goldPoints = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	private int penalty = 0;
	private int bonus = 0;
	private StatusSource battleBar;
	private boolean isTransparent = false;
	private int bossTimer = 0;
	private boolean backgroundDirty = false;
	private int[][] effectLines;
	private boolean firstFrame2 = true;
	private char[] charBuffer;
	private int messageLength = 0;
	private int frameTimer = 0;
	private int[][] hitBoxes;
	// Phase to return to after the payment screens.
	private byte returnState = 0;
	private int lastIndex = 0;
	/**
	 * Prize per tier. Row 0 is used on the second purchase and row 1 afterwards.
	 */
	private int[][] costTable = { { 1000000, 100000, 50000, 30000, 20000 }, { 1000000, 100000, 50000, 30000, 20000 } };
	/**
	 * Upper bound of each tier on a 0..9999 roll. Only row 1 is read.
	 */
	private int rateTable[][] = { { 1, 1001, 4001, 8001, 10000 }, { 1, 1001, 4001, 8001, 10000 } };

	public final void update() {
		switch (mode) {
		default:
			break;

		case 0: // '\0'
			// penalty keeps the phase this frame started in. The checks at the end of update()
			// compare it with nextState to catch entering or leaving phases 20 and 25, so it must
			// be set before anything below changes nextState.
			penalty = nextState;
			// Runs a short sequence on expGain: at 4 the animator is activated but hidden, and the
			// phase jumps to goldGain. At 9 the sequence stops.
			if (battleStarted) {
				if (expGain == 9) {
					expGain = 0;
					battleStarted = false;
				}
				if (expGain == 4) {
					animator.activate();
					animator.visible = false;
					nextState = goldGain;
				}
				expGain++;
			}
			// A particle that leaves x 0..240 or passes above y 0 respawns at y 241..319, since
			// nextInt() % 40 may be negative. It gets an x drift of -4..4 and a rise of 1..5 per
			// frame.
			for (int l1 = 0; l1 < hitBoxes.length; l1++) {
				if (hitBoxes[l1][0] < 0 || hitBoxes[l1][0] > 240 || hitBoxes[l1][1] < 0) {
					hitBoxes[l1][0] = Math.abs(random.nextInt() % 240);
					hitBoxes[l1][1] = 280 + random.nextInt() % 40;
					hitBoxes[l1][2] = random.nextInt() % 5;
					hitBoxes[l1][3] = Math.abs(random.nextInt() % 5) + 1;
					hitBoxes[l1][4] = Math.abs(random.nextInt() % 2);
					hitBoxes[l1][5] = Math.abs(random.nextInt() % 3);
				} else {
					hitBoxes[l1][0] += hitBoxes[l1][2];
					hitBoxes[l1][1] -= hitBoxes[l1][3];
				}
			}

			// goldPoints drives the gold panel slide: 0 is parked at -110, 1 rests at 0, 2 slides
			// out and 3 slides in. Sliding in from -110, y clamps to 0 on the 6th frame (-110 +
			// 6*20 = 10), and x reaches 0 on the 7th (-110 + 7*16 = 2), which is when the state
			// becomes 1. Sliding out, y passes -110 after 7 frames (7*16 = 112).
			if (goldPoints == 0) {
				offsetX = -110;
				offsetY = -110;
			} else if (goldPoints == 1) {
				offsetX = 0;
				offsetY = 0;
			} else if (goldPoints == 2) {
				offsetX -= 20;
				offsetY -= 16;
				if (offsetY <= -110)
					goldPoints = 0;
			} else if (goldPoints == 3) {
				offsetX += 16;
				offsetY += 20;
				if (offsetY >= 0)
					offsetY = 0;
				if (offsetX >= 0) {
					offsetX = 0;
					goldPoints = 1;
				}
			}
			if (GameState.musicEnabled)
				GameState.hud.updateLayer(GameState.hud.activeLayer);
			else
				GameState.hud.update();
			// Phase 22 runs a staged intro on bonus. Stage 0 waits 4 steps of 5 frames. Stage 1
			// plays battleBar to its last frame and copies chapter.introText. Stage 2 reveals one
			// character every 5 frames. Stage 3 lowers bossTimer by 20 per frame and leaves after
			// 7 frames (-140 + 120 < 0). Stage 4 runs executeCommand each frame. Stage 5 waits 3
			// steps of 5 frames, then goes to phase 11 and resets.
			if (nextState == 22) {
				for (int l1 = 0; l1 < effectLines.length; l1++) {
					// A line fully past the left edge (x + length < 0) respawns at x 141..339 with
					// speed 10..29 and length 20..39 while firstFrame2 holds. Otherwise it is
					// parked at -10 with speed 0.
					if (effectLines[l1][0] + effectLines[l1][3] < 0) {
						if (firstFrame2) {
							effectLines[l1][0] = 240 + random.nextInt() % 100;
							effectLines[l1][1] = Math.abs(random.nextInt() % 240);
							effectLines[l1][2] = 10 + Math.abs(random.nextInt() % 20);
							effectLines[l1][3] = 20 + Math.abs(random.nextInt() % 20);
							effectLines[l1][4] = Math.abs(random.nextInt() % 3);
						} else {
							effectLines[l1][0] = -10;
							effectLines[l1][1] = -10;
							effectLines[l1][2] = 0;
							effectLines[l1][3] = 1;
						}
					} else
						effectLines[l1][0] -= effectLines[l1][2];
				}
				if (bonus == 0) {
					isTransparent = true;
					frameTimer++;
					if (frameTimer == 5) {
						frameTimer = 0;
						backgroundDirty = true;
						bossTimer++;
						if (bossTimer == 4) {
							backgroundDirty = false;
							bonus = 1;
							bossTimer = 0;
						}
					}
				} else if (bonus == 1) {
					battleBar.advance();
					if (battleBar.a.getFrame() == battleBar.a.getFrameCount() - 1) {
						battleBar.a.setFrame(0);
						bonus = 2;
						String abc = chapter.introText;
						charBuffer = new char[abc.length()];
						for (int k1 = 0; k1 < charBuffer.length; k1++)
							charBuffer[k1] = abc.charAt(k1);

					}
				} else if (bonus == 2) {
					System.out.println("第二阶段");
					frameTimer++;
					if (frameTimer == 5) {
						messageLength++;
						frameTimer = 0;
						// messageLength can reach length + 1 once, so it is clamped back to the
						// buffer length.
						if (messageLength > charBuffer.length) {
							bonus = 3;
							messageLength = charBuffer.length;
						}
					}
				} else if (bonus == 3) {
					bossTimer -= 20;
					if (bossTimer + 120 < 0) {
						messageLength = 0;
						bonus = 4;
					}
				} else if (bonus == 4) {
					executeCommand();
				} else if (bonus == 5) {
					frameTimer++;
					if (frameTimer == 5) {
						frameTimer = 0;
						bossTimer++;
						if (bossTimer == 3) {
							nextState = 11;
							bonus = 0;
							bossTimer = 0;
							firstFrame2 = true;
						}
					}
				}
			}
			switch (nextState) {
			case -1: // '\377'
				// The idle phase waits until idleTicks passes 10, comparing before the increment.
				// It then seats the next actor as phase 0 does, without recomputing turn order.
				if (idleTicks++ > 10) {
					if (doneFlags[0]) {
						// delays[0] is the next actor's index. doneFlags[0] selects playerUnits
						// when true and enemyUnits when false.
						currentUnit = playerUnits[delays[0]];
						currentUnit.prepare();
					} else {
						currentUnit = enemyUnits[delays[0]];
						currentUnit.prepare();
					}
					// Side 0 units start targeting themselves, and input is cleared so a key from
					// the previous phase does not pick an action.
					if (currentUnit.side == 0) {
						selectedTarget = currentUnit;
						Input.reset();
					}
					applyItemEffects(currentUnit);
					nextState = 1;
					break;
				}
				// actionPoints and damageTable entries shrink by 8 per frame. At 0 the unit's
				// sprite goes back to posX/posY, so 20 → 12 → 4 → 0 takes three frames.
				for (int j1 = 0; j1 < actionPoints.length; j1++)
					if (actionPoints[j1] > 0) {
						actionPoints[j1] -= 8;
						if (actionPoints[j1] <= 0) {
							actionPoints[j1] = 0;
							playerUnits[j1].sprite.setPosition(playerUnits[j1].posX, playerUnits[j1].posY);
						}
					}

				for (int k1 = 0; k1 < damageTable.length; k1++)
					if (damageTable[k1] > 0) {
						damageTable[k1] -= 8;
						if (damageTable[k1] <= 0) {
							damageTable[k1] = 0;
							enemyUnits[k1].sprite.setPosition(enemyUnits[k1].posX, enemyUnits[k1].posY);
						}
					}
				break;

			case 0: // '\0'
				assignTurnOrder(delays, doneFlags);
				if (doneFlags[0]) {
					currentUnit = playerUnits[delays[0]];
					currentUnit.prepare();
				} else {
					currentUnit = enemyUnits[delays[0]];
					currentUnit.prepare();
				}
				// Check if the unit is controlled by the player.
				if (currentUnit.side == 0) {
					selectedTarget = currentUnit;
					Input.reset();
				}
				if (!needsRefresh)
					needsRefresh = true;
				nextState = 1;
				applyItemEffects(currentUnit);
				break;

			case 1:
				canAttack = false;
				// Age the floating damage effects and drop the expired ones.
				for (int l1 = 0; l1 < currentUnit.effects.size(); l1++) {
					int[] effectEntry = (int[]) currentUnit.effects.get(l1);
					// With speed 3 and limit 20, an entry starting at 0 is dropped on its 7th
					// frame (21 > 20). The index steps back after a removal so the next entry is
					// not skipped.
					effectEntry[0] += damageEffectSpeed;
					if (effectEntry[0] > damageEffectLimit) {
						currentUnit.effects.removeAt(l1);
						l1--;
					}
				}
				// The turn goes on only after every damage effect has expired. A unit with charge
				// spends it and keeps the turn. Otherwise it is stunned, and each unit of its side
				// either spends charge if it has any or is stunned with charge zeroed. If no unit
				// on that side had charge, flag stays true and the battle ends in phase 12.
				// battleResult is 1 when the player side ran out and 0 for the enemy side.
				if (currentUnit.effects.size() <= 0) {
					boolean flag = true;
					if (currentUnit.side == 0) {
						if (currentUnit.charge > 0) {
							currentUnit.spendCharge();
							flag = false;
						} else {
							currentUnit.stunned = true;
							for (int l1 = 0; l1 < playerUnits.length; l1++)
								if (playerUnits[l1].charge > 0) {
									playerUnits[l1].spendCharge();
									flag = false;
								} else {
									playerUnits[l1].stunned = true;
									playerUnits[l1].charge = 0;
								}

							nextState = 0;
						}
						if (flag) {
							nextState = 12;
							GameState.battleResult = 1;
						}
					} else {
						if (currentUnit.charge > 0) {
							currentUnit.spendCharge();
							flag = false;
						} else {
							currentUnit.stunned = true;
							for (int i2 = 0; i2 < enemyUnits.length; i2++)
								if (enemyUnits[i2].charge > 0) {
									enemyUnits[i2].spendCharge();
									flag = false;
								} else {
									enemyUnits[i2].stunned = true;
									enemyUnits[i2].charge = 0;
								}

							nextState = 0;
						}
						if (flag) {
							nextState = 12;
							GameState.battleResult = 0;
						}
					}
					if (nextState != 12 && nextState != 0) {
						// Statuses tick only when the turn continues. Each active status loses one
						// turn and is removed at 0. A type-4 status sets blocked before counting
						// down, so it still blocks on its last turn. l2 steps back after a removal
						// so the next entry is not skipped.
						for (int l2 = 0; l2 < currentUnit.statusList.size(); l2++) {
							if (!currentUnit.statusActive[((Integer) currentUnit.statusList.get(l2)).intValue()])
								continue;
							if (ItemTable.statusTable[((Integer) currentUnit.statusList.get(l2)).intValue()].type == 4)
								blocked = true;
							currentUnit.statusTurns[((Integer) currentUnit.statusList.get(l2)).intValue()]--;
							if (currentUnit.statusTurns[((Integer) currentUnit.statusList.get(l2)).intValue()] <= 0) {
								currentUnit.statusActive[((Integer) currentUnit.statusList.get(l2)).intValue()] = false;
								currentUnit.statusList.removeAt(l2);
								l2--;
							}
						}

						// A blocked unit skips its action, and the turn order moves on (phase 0).
						if (blocked) {
							blocked = false;
							System.out.println("不能行动状态");
							nextState = 0;
							break;
						}
						if (currentUnit.side == 0) {
							animator.visible = true;
							animator.resetAll();
							nextState = 20;
						}
						if (currentUnit.side == 1) {
							// This is the enemy roll: 0..25 maps to 0, 26..50 to 1, and higher to
							// 2. Only 0 allows the first skill, which needs ability bit 1 and a
							// gauge of at least that skill's values[1]. 0 or 1 allows an item,
							// which needs ability bit 4. Anything else, or a failed check, falls
							// back to chooseAction and phase 2.
							int i = ImageLoader.randomInRange(0, 100);
							if (i <= 25)
								i = 0;
							else if (i <= 50)
								i = 1;
							else if (i <= 100)
								i = 2;
							if (ItemTable.actorTypes[currentUnit.kindId].skillIds.length > 0 && (currentUnit.abilities & 1) == 1
									&& currentUnit.gauge >= ItemTable.skillTable[ItemTable.actorTypes[currentUnit.kindId].skillIds[0]].values[1]
									&& i <= 0) {
								if (ItemTable.actorTypes[currentUnit.kindId].skillIds.length > 0
										&& currentUnit.gauge >= ItemTable.skillTable[ItemTable.actorTypes[currentUnit.kindId].skillIds[0]].values[1]) {
									currentUnit.gauge -= ItemTable.skillTable[ItemTable.actorTypes[currentUnit.kindId].skillIds[0]].values[1];
									currentUnit.performSkill();
									nextState = 3;
								} else if ((currentUnit.abilities & 4) == 4) {
									if (ItemTable.actorTypes[currentUnit.kindId].itemIds.length > 0) {
										// Only item slots not yet marked used are collected, and
										// one is picked at random. values[11] of the item is taken
										// from mana. Without enough mana, the enemy takes a normal
										// action instead.
										ItemCollection vector = new ItemCollection();
										for (int l3 = 0; l3 < ItemTable.actorTypes[currentUnit.kindId].itemIds.length; l3++)
											if (!ItemTable.actorTypes[currentUnit.kindId].itemUsed[l3])
												vector.add(new Integer(l3));

										int j3 = ItemTable.actorTypes[currentUnit.kindId].itemIds[((Integer) vector.get(ImageLoader.randomInRange(0,
												vector.size() - 1))).intValue()];
										currentEntry = ItemTable.itemTable[j3];
										if (currentUnit.mana >= currentEntry.values[11]) {
											currentUnit.mana -= currentEntry.values[11];
											currentUnit.useSkill();
											nextState = 4;
										} else {
											currentUnit.chooseAction();
											nextState = 2;
										}
									} else {
										currentUnit.chooseAction();
										nextState = 2;
									}
								} else {
									currentUnit.chooseAction();
									nextState = 2;
								}
							} else if ((currentUnit.abilities & 4) == 4 && i <= 1) {
								if (ItemTable.actorTypes[currentUnit.kindId].itemIds.length > 0) {
									ItemCollection vector1 = new ItemCollection();
									for (int l4 = 0; l4 < ItemTable.actorTypes[currentUnit.kindId].itemIds.length; l4++)
										if (!ItemTable.actorTypes[currentUnit.kindId].itemUsed[l4])
											vector1.add(new Integer(l4));

									int i5 = ItemTable.actorTypes[currentUnit.kindId].itemIds[((Integer) vector1.get(ImageLoader.randomInRange(0,
											vector1.size() - 1))).intValue()];
									currentEntry = ItemTable.itemTable[i5];
									if (currentUnit.mana >= currentEntry.values[11]) {
										currentUnit.mana -= currentEntry.values[11];
										currentUnit.useSkill();
										nextState = 4;
									} else {
										currentUnit.chooseAction();
										nextState = 2;
									}
								} else {
									currentUnit.chooseAction();
									nextState = 2;
								}
							} else {
								currentUnit.chooseAction();
								nextState = 2;
							}
						}
					}
				}
				break;

			case 2: // '\002'
				chooseTargetAction();
				break;

			case 3: // '\003'
				handleSkillInput2();
				break;

			case 4: // '\004'
				handleCommandInput();
				break;

			case 6: // '\006'
				updateBattle();
				break;

			case 8: // '\b'
				handleSkillInput();
				break;

			case 14: // '\016'
				// The current entry applies only when the high nibble of flags is 0x10 or 0x20.
				// The low nibble picks the target relative to the acting side: 1 self, 2 ally at
				// selectedIndex, 3 all allies, 4 opponent at selectedIndex, 5 all opponents. For
				// example, flags 0x23 give group recovery on the actor's own side.
				if (currentUnit.side == 0) {
					if ((currentEntry.flags & 0xf0) == 16 || (currentEntry.flags & 0xf0) == 32)
						switch (currentEntry.flags & 0xf) {
						case 1: // '\001'
							applyRecovery(currentUnit);
							break;

						case 2: // '\002'
							applyRecovery(playerUnits[selectedIndex]);
							break;

						case 3: // '\003'
							applyGroupRecovery(playerUnits);
							break;

						case 4: // '\004'
							runActorTurn(enemyUnits[selectedIndex]);
							break;

						case 5: // '\005'
							System.out.println("abcdefg");
							runGroupAction(enemyUnits);
							break;
						}
				} else if ((currentEntry.flags & 0xf0) == 16 || (currentEntry.flags & 0xf0) == 32)
					switch (currentEntry.flags & 0xf) {
					case 1: // '\001'
						applyRecovery(currentUnit);
						break;

					case 2: // '\002'
						applyRecovery(enemyUnits[selectedIndex]);
						break;

					case 3: // '\003'
						applyGroupRecovery(enemyUnits);
						break;

					case 4: // '\004'
						runActorTurn(playerUnits[selectedIndex]);
						break;

					case 5: // '\005'
						runGroupAction(playerUnits);
						break;
					}
				if (effect != null)
					effect.advance();
				break;

			case 15: // '\017'
				handleUnitCommand();
				break;

			case 11: // '\013'
				finishWave();
				break;

			case 12: // '\f'
				prepareBattle();
				break;

			case 13: // '\r'
				executeCommand();
				break;

			case 16: // '\020'
				messageBox.update();
				if (messageBox.isComplete())
					nextState = 11;
				break;

			case 17: // '\021'
				switch (rewardStep) {
				case 0: // '\0'
					// Step 0 walks playerUnits. Units with charge go through actorKind 0, 1 and 2
					// before the index moves on, and others are skipped. Once the index runs past
					// the end, control falls through to the next reward step.
					if (currentIndex < playerUnits.length)
						if (playerUnits[currentIndex].charge > 0) {
							switch (actorKind) {
							case 0: // '\0'
								advanceCharge();
								break;

							case 1: // '\001'
								if (effectQueues[currentIndex] != null && effectQueues[currentIndex].size() > 0) {
									int l6 = ((Integer) effectQueues[currentIndex].firstElement()).intValue();
									message = ItemTable.skillTable[l6].name;
									effectQueues[currentIndex].removeElementAt(0);
									if (!isDirty)
										isDirty = true;
								} else if (!isDirty) {
									message = "";
									actorKind++;
								}
								if (isDirty && Input.consumeKey(49184)) {
									isDirty = false;
									Input.reset();
								}
								break;

							case 2: // '\002'
								actorKind = 0;
								if (actedFlags[currentIndex])
									actedFlags[currentIndex] = false;
								effectQueues[currentIndex] = null;
								currentIndex++;
								isDirty = false;
								break;
							}
							break;
						}
						else {
							currentIndex++;
							if (currentIndex < playerUnits.length)
								break;
						}
					rewardStep++;
					currentIndex = 0;
					isDirty = false;
					break;

				case 1: // '\001'
					if (!isDirty) {
						// The reward is credited once on entry, guarded by isDirty. Switch 351
						// multiplies it by bonusRate, so 150 becomes 1500. The step then waits for
						// key 49184.
						if (GameState.switches[351])
							GameState.variant += baseReward * bonusRate;
						else
							GameState.variant += baseReward;
						isDirty = true;
					} else if (Input.consumeKey(49184)) {
						isDirty = false;
						rewardStep++;
						Input.reset();
					}
					break;

				case 2: // '\002'
					// pendingQueue holds pairs of an item id followed by count plus one, so it
					// must have an even length. The pair (7, 3) shows "X 2" and adds 2.
					if (pendingQueue.size() > 0) {
						if (!isDirty) {
							int j6 = ((Integer) pendingQueue.firstElement()).intValue();
							pendingQueue.removeElementAt(0);
							int l7 = ((Integer) pendingQueue.firstElement()).intValue();
							pendingQueue.removeElementAt(0);
							message = (new StringBuffer()).append(ItemTable.itemTable[j6].name).append(" X ").append(l7 - 1).toString();
							GameState.variableIds[j6] += l7 - 1;
							isDirty = true;
						}
					} else if (!isDirty)
						rewardStep++;
					if (isDirty && Input.consumeKey(49184)) {
						isDirty = false;
						Input.reset();
					}
					break;

				case 3: // '\003'
					// eventLog uses the same pair layout, crediting bonusItems into switchIds.
					if (eventLog.size() > 0) {
						if (!isDirty) {
							int k6 = ((Integer) eventLog.firstElement()).intValue();
							eventLog.removeElementAt(0);
							int i8 = ((Integer) eventLog.firstElement()).intValue();
							eventLog.removeElementAt(0);
							message = (new StringBuffer()).append(ItemTable.bonusItems[k6].name).append(" X ").append(i8 - 1).toString();
							GameState.switchIds[k6] = GameState.switchIds[k6] + (i8 - 1);
							isDirty = true;
						}
					} else if (!isDirty)
						rewardStep++;
					if (isDirty && Input.consumeKey(49184)) {
						isDirty = false;
						Input.reset();
					}
					break;

				// Leaving the battle releases gameData and clears units and animator. The tail of
				// update() null-checks these, so the rest of this frame skips them.
				case 4: // '\004'
					rewardStep = 0;
					GameState.paused = false;
					saveData.saveRequested = true;
					gameData.release();
					gameData = null;
					pickNextTurn();
					playerUnits = null;
					enemyUnits = null;
					animator = null;
					System.gc();
					GameCanvas.scene = nextScreen;
					Input.reset();
					break;
				}
				break;

			case 18: // '\022'
				// Closes after 21 frames or on key 16384 and goes to phase 1. Input.reset discards
				// other keys while the message is shown.
				if (textHeight++ > 20 || Input.wasPressed(16384)) {
					textHeight = 0;
					setPhase(1);
				}
				Input.reset();
				break;

			case 23: // '\027'
				if (dialogTicks++ > 20 || Input.wasPressed(16384)) {
					dialogTicks = 0;
					setPhase(1);
				}
				Input.reset();
				break;

			case 19: // '\023'
				messageBox.update();
				if (messageBox.isComplete()) {
					GameState.paused = false;
					saveData.saveRequested = true;
					GameState.battleResult = 2;
					gameData.release();
					gameData = null;
					pickNextTurn();
					System.gc();
					GameCanvas.scene = nextScreen;
				}
				break;

			case 20: // '\024'
				handleMenuInput();
				break;

			case 21: // '\025'
				// The message finishes first, then the battle ends on key 49184.
				if (!messageBox.isComplete())
					messageBox.update();
				if (messageBox.isComplete() && Input.consumeKey(49184)) {
					GameState.paused = false;
					saveData.saveRequested = true;
					gameData.release();
					gameData = null;
					pickNextTurn();
					System.gc();
					GameCanvas.scene = nextScreen;
				}
				break;

			case 24: // '\030'
				// If payment 0 is recorded, this moves to the exchange dialog after 21 frames or
				// on key 16384. Otherwise it returns to returnState. Input.reset drops other keys
				// in the meantime.
				if (Payment.isPaid((byte) 0)) {
					if (blinkTicks++ > 20 || Input.wasPressed(16384)) {
						blinkTicks = 0;
						setPhase(26);
					}
					Input.reset();
				} else {
					if (blinkTicks++ > 20 || Input.wasPressed(16384)) {
						blinkTicks = 0;
						nextState = returnState;
					}
					Input.reset();
				}
				break;

			case 25: // '\031'
				updateInput();
				break;

			case 26: // '\032'
				confirmDialog.scroll();
				if (Input.consumeKey(32768) || Input.consumeKey(16384)) {
					if (Payment.purchase((byte) 1))
						if (buyChoice == 0) {
							// The first purchase pays only the flat 80000. partyStats[49] goes up
							// on every purchase.
							GameState.variant += 80000;
							GameState.partyStats[49]++;
							buyChoice++;
							lastIndex = Math.abs(random.nextInt()) % 10000;
							// The tier roll runs over 0..9999. A roll up to 1 gives tier 0, up to
							// 1001 tier 1, up to 4001 tier 2, up to 8001 tier 3, and the rest tier
							// 4. A roll of 5000 gives tier 3. The tier is paid on the following
							// purchase, not this one.
							if(lastIndex <= rateTable[1][0])
								lastIndex = 0;
							else if(lastIndex <= rateTable[1][1])
								lastIndex = 1;
							else if(lastIndex <= rateTable[1][2])
								lastIndex = 2;
							else if(lastIndex <= rateTable[1][3])
								lastIndex = 3;
							else if(lastIndex <= rateTable[1][4])
								lastIndex = 4;
							String a = "恭喜，您已经获得了80000金币。如果继续兑换可参加世纪大奖，一等奖多给100万，二等奖多给10万，三等奖多给5万，四等奖多给3万，五等奖多给2万。稳赚不赔啊！";
							confirmDialog = new HelpText(160, 110, a);
							nextState = 26;
						} else if (buyChoice == 1) {
							// Credits the flat 80000 plus the prize for the tier rolled on the
							// previous purchase. Tier 3 from row 0 gives 80000 + 30000 = 110000.
							GameState.variant = GameState.variant + 80000 + costTable[0][lastIndex];
							GameState.partyStats[49]++;
							buyChoice++;
							lastIndex = Math.abs(random.nextInt()) % 3;
							int aa = lastIndex + 1;
							int bb = 80000 + costTable[0][lastIndex];
							String a = "恭喜您获得了" + aa + "等奖，加上本金一共获得" + bb + "金币。如果继续兑换可参加世纪大奖，一等奖多给100万，二等奖多给10万，三等奖多给5万，四等奖多给3万，五等奖多给2万。稳赚不赔啊！";
							confirmDialog = new HelpText(160, 110, a);
							lastIndex = Math.abs(random.nextInt()) % 10000;
							if(lastIndex <= rateTable[1][0])
								lastIndex = 0;
							else if(lastIndex <= rateTable[1][1])
								lastIndex = 1;
							else if(lastIndex <= rateTable[1][2])
								lastIndex = 2;
							else if(lastIndex <= rateTable[1][3])
								lastIndex = 3;
							else if(lastIndex <= rateTable[1][4])
								lastIndex = 4;
							nextState = 26;
						} else if (buyChoice >= 2) {
							// From the third purchase on, prizes come from row 1 of costTable.
							GameState.variant = GameState.variant + 80000 + costTable[1][lastIndex];
							GameState.partyStats[49]++;
							buyChoice++;
							int aa = lastIndex + 1;
							int bb = 80000 + costTable[1][lastIndex];
							String a = "恭喜您获得了" + aa + "等奖，加上本金一共获得" + bb + "金币。如果继续兑换可参加世纪大奖，一等奖多给100万，二等奖多给10万，三等奖多给5万，四等奖多给3万，五等奖多给2万。稳赚不赔啊！";
							confirmDialog = new HelpText(160, 110, a);
							lastIndex = Math.abs(random.nextInt()) % 10000;
							if(lastIndex <= rateTable[1][0])
								lastIndex = 0;
							else if(lastIndex <= rateTable[1][1])
								lastIndex = 1;
							else if(lastIndex <= rateTable[1][2])
								lastIndex = 2;
							else if(lastIndex <= rateTable[1][3])
								lastIndex = 3;
							else if(lastIndex <= rateTable[1][4])
								lastIndex = 4;
							nextState = 26;
						}
				} else if (Input.consumeKey(65536)) {
					if (returnState == 20) {
						animator.visible = true;
						animator.resetAll();
					}
					nextState = returnState;
					buyChoice = 0;
				}
				break;

			case 27: // '\033'
				buyGold();
				break;
			}
			if (playerUnits != null)
				for (int j2 = 0; j2 < playerUnits.length; j2++)
					playerUnits[j2].tick();

			if (enemyUnits != null)
				for (int k2 = 0; k2 < enemyUnits.length; k2++)
					enemyUnits[k2].tick();

			if (animator != null && animator.visible)
				if (animator.menu.visible) {
					if (animator.state == 2)
						animator.visible = false;
				} else
					animator.menu.advance();
			if (overlay != null)
				overlay.update();
			// Leaving phase 20 slides the gold panel out, and entering it slides the panel in.
			if (penalty == 20 && nextState != 20)
				goldPoints = 2;
			if (penalty != 20 && nextState == 20)
				goldPoints = 3;
			// Entering phase 25 loads the first help text into overlay.
			if (penalty != 25 && nextState == 25)
				overlay.setText(helpTexts[0]);
			break;

		case 1: // '\001'
			GameState.hud.update();
			// Mode 1 resumes the battle on any key. Input.reset keeps that key from reaching the
			// battle on the next frame.
			if (Input.pressedKeys != 0) {
				mode = 0;
			}
			Input.reset();
			break;
		}
	}
}
