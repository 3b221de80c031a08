package unnamed;

import cn.com.garrevel.GameCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Battle scene: per-frame update of the battle phase state machine, turn order,
// enemy actions, rewards and the gold exchange dialog.
/**
 * 战斗场景
 */
/**
 * Battle scene: player units fight enemy units, and selectedIndex picks the target in whichever
 * array the current action aims at.
 */
/**
 * 战斗运行界面
 */
/**
 * Draws the battle screen for a 240x320 display; every full-screen fill and clip here uses those
 * sizes. Drawing also advances several frame counters (arrow bob, blink, flash steps, popup
 * delays, the tile grid pass, the random draws), so calling draw more or less often than once per
 * frame changes how fast those run.
 */
/**
 * 战斗画面
 */
public final class FightScene implements Renderable
{
	/**
	 * Must be set before reset(), which reads slotIds, slotCounts, pickedIndex, done and target
	 * from it and writes released.
	 */
	public static ReleaseFlags gameData;
	private int backgroundIndex;
	private BattleUnit currentUnit;
	private BattleUnit selectedTarget;
	private int selectedIndex;
	private BattleUnit[] playerUnits;
	private BattleUnit[] enemyUnits;
	private boolean isBusy;
	private FightMenu animator;
	private Image attackIcon;
	private Image attackIcon2;
	private Image cursorImage;
	private Image coinImage;
	private Image arrowImage;
	private Image coinImage2;
	private Image expImage;
	private Image goldIcon;
	private Image iconScroll;
	private Image arrowImage2;
	private Image bannerImage;
	private Image[] digitImages;
	private byte actorKind;
	private String message;
	private Image combatWordsImage;
	private Image iconCross;
	/**
	 * Per-slot rightward shift for player sprites.
	 */
	private int[] actionPoints;
	/**
	 * Per-slot leftward shift for enemy sprites.
	 */
	private int[] damageTable;
	private int turnCount;
	// deathSequenceStep, blinkCounter, arrowTimer, flashTimer and enemyAction are frame
	// counters of draw().
	private int deathSequenceStep = 0;
	private boolean flashActive;
	private boolean actionReady;
	private byte fadeLevel;
	private byte popupTicks;
	private boolean needsRefresh;
	private boolean blocked = false;
	private boolean damageDealt = false;
	private boolean escaping;
	private ScrollingText overlay;
	private BoxPainter battleMenu;
	private ScrollList skillMenu;
	private ActionBar itemMenu;
	private boolean canAttack;
	private int[] columnOrder = { 1, 0, 2, 3 };
	private int[] columnWidths = { 20, 85, 20, 0 };
	private int[] columnHeights = { 20, 20, 20, 20 };
	/**
	 * Single-column layout passed to ScrollList for the skill menu.
	 */
	private int[] initialOffsets = { 0 };
	private int[] initialScales = { 75 };
	private int[] initialSpacing = { 20 };
	private FrameData[] rowEntries;
	/**
	 * These also bound the life of floating numbers: damage entries are dropped at cellWidth, heal
	 * entries once past cellHeight.
	 */
	private int cellWidth = 20;
	private int cellHeight = 20;
	// Age at which a floating damage effect is removed.
	private int damageEffectLimit = 20;
	private boolean chainedHit;
	private int damageEffectSpeed = 3;
	private int healEffectSpeed = 2;
	private FrameData currentEntry;
	private ItemData chapter;
	private SpriteAnimation effect;
	private DialogBubble messageBox;
	private int coinReward;
	private int baseReward;
	private Vector pendingQueue=new Vector();
	private Vector eventLog=new Vector();
	// The skill ids of the skill menu's rows, in row order (the menu leaves some skills out).
	private Vector skillIds=new Vector();
	private Vector[] effectQueues;
	private Vector effectQueue=new Vector();
	/**
	 * These four arrays are sized 9 to match what assignTurnOrder fills.
	 */
	private int[] cooldowns = new int[ 9 ];
	/**
	 * delays[0] holds the index of the unit left out in state 13.
	 */
	private int[] delays = new int[ 9 ];
	private boolean[] readyFlags = new boolean[ 9 ];
	private boolean[] doneFlags = new boolean[ 9 ];
	private int comboCount = 0;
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
	private int buyChoice = 0;
	private int menuIndex = 0;
	private HelpText confirmDialog;
	private boolean battleStarted = false;
	private int levelIndex = 0;
	private int expGain = 0;
	private int goldGain = 0;
	private int coinPerLevel = 5;
	private int bonusRate = 10;
	// Current battle phase; drives the phase switch in update().
	private int nextState =  -1;
	private int[] aiCodes;
	private int[] aiIndices;
	private int[][] aiStats;
	private int[] enemyCodes;
	private int[][] enemyStats;
	private static int centerX;
	private static int centerY;
	private int[] offsetX = new int[ 3 ];
	private int[] offsetY2 = new int[ 3 ];
	private Image barFill;
	private Animation saveData;
	private int idleTicks;
	private int textHeight;
	private Renderable nextScreen;
	private Image battleBackground;
	public static int defaultSpeed;
	// 0 = battle running, 1 = waiting for a key press.
	private byte sceneType;
	private int blinkTicks = 0;
	private int dialogTicks = 0;
	private int rewardStep;
	private int currentIndex;
	private boolean[] actedFlags;
	private boolean isDirty;
	private int blinkStep;
	private int blinkCount;
	private int avgDivisor = 7;
	private int divisorBase = 20;
	private boolean firstFrame = true;
	private int blinkCounter = 0;
	private int arrowTimer = 0;
	private int animStep = 0;
	private int animTick = 0;
	/**
	 * This is the lift in pixels for the portrait bounce in drawPanel.
	 */
	private int bounceOffset = 2;
	private int flashTimer = 0;
	private int flashCount = 0;
	private boolean floating = false;
	private int floatX = 0;
	private int floatY = 0;
	private boolean isReady = false;
	private Random random = new Random();
	private int enemyAction = 0;
	private int goldPoints = 0;
	private int pendingPoints = 0;
	private int offsetY = 0;
	private int penalty = 0;
	private int bonus = 0;
	private SpriteAnimation battleBar;
	private Image backgroundTile;
	private boolean isTransparent = false;
	private int bossTimer = 0;
	private boolean backgroundDirty = false;
	private int[][] effectLines;
	private boolean firstFrame2 = true;
	private char[] charBuffer;
	private int messageLength = 0;
	private int frameTimer = 0;
	private int[][] hitBoxes;
	private String[] itemNames = { "兑换金币", "金蝉脱壳", "强身健体", "修炼眼神", "十倍金钱", "五倍经验" };
	private int[] itemPrices = { 0, 5000, 60000, 45000, 0, 50000 };
	private int extraPoints = 0;
	private String[] helpTexts = { "使用这个选项一次可以得到80000金币，只需要发送一条短信。而且如果继续的话还可以参加抽奖，100万奖金正等着您啊！", "说明为：打不过？我还跑不过你么？扔掉5000金币，我撒腿就跑。", "怎么！有坏孩子欺负么？请使用“强身健体”增加全体队员的体力上限。用了以后是腰部酸腿不痛，一殴五不费劲。还能顺便加满体力！还等啥呢？快用吧！", "什么？那个二愣子总是回避您的攻击？请赶紧使用“修炼眼神”获得一双犀利的目光。不但能使您指哪打哪，更能迷倒一片青春少女!", "金币不足不用愁。请开启“十倍金钱”，消灭敌人后得到的金钱居然会变成十倍呀！而且永久有效，快开启吧！", "什么，嫌打怪得到的经验值太少？请开启“五倍经验”，一旦开启终生受用。打怪刷敌得到的经验统统乘五倍，太好用了！" };
	private boolean gameOver = false;
	// Phase to return to after the payment screens.
	private byte mode = 0;
	private int lastIndex = 0;
	/**
	 * Prize per tier. Row 0 is used on the second purchase and row 1 afterwards.
	 */
	private int[][] costTable = { {
				1000000 , 100000 , 50000 , 30000 , 20000
			}
			, {
				1000000 , 100000 , 50000 , 30000 , 20000
			}
		};
	/**
	 * Upper bound of each tier on a 0..9999 roll. Only row 1 is read.
	 */
	private int[][] rateTable = { {
				1 , 1001 , 4001 , 8001 , 10000
			}
			, {
				1 , 1001 , 4001 , 8001 , 10000
			}
		};
	// 0 centre, 1 up, 2 down, 3 left, 4 right: the cursor of the five-way command menu.
	private int go = 0;
	private Image frameImage;
	private Image popupImage;
	private Image markerImage;
	private Image cellHighlightImage;
	private Image topLeftImage;
	private Image topRightImage;
	private Image bottomLeftImage;
	private Image bottomRightImage;
	private byte phase;
	private int blinkTimer = 0;
	private Image face0;
	private Image face1;
	private Image face2;
	private Image face3;
	private int frameCount = 0;
	private static int counter;
	private int bounceTick = 0;
	private int tickCount = 0;
	private int playerCount;

	static {
		short[] sinTable = { 0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024 };
		defaultSpeed = 7;
	}

	/**
	 * Builds the item list for the given side, sorted by level from highest to lowest, and fills
	 * effectQueue so that row i maps back to its GameData.items index.
	 */
	private void buildItemList(int side) {
		this.itemMenu = new ActionBar(100, 140, 20, columnOrder, columnWidths, columnHeights,expImage);
		// Sized for every item, so slots after the last listed row stay null.
		this.rowEntries = new FrameData[ GameState.variableIds.length ];

		effectQueue=new Vector();

		int rowIndex = 0;
		// Clears the marks from any previous build, since a marked item is never picked again.
		for ( int index = 0; index < GameState.variableIds.length; index++ )
		{
			GameData.items[index].dirty = false;
		}
		// Repeatedly pick the highest-level usable item not listed yet
		for ( int index = 0; index < GameState.variableIds.length; index++ )
		{
			// Because bestLevel starts at 0, an item needs a level of at least 0 to be listed. On
			// equal levels the later index wins, because the test is >=.
			int bestIndex = -1;
			int bestLevel = 0;
			for ( int candidate = 0; candidate < GameState.variableIds.length; candidate++ )
			{
				if ( GameState.variableIds[ candidate ] >= -100 && ( GameData.items[candidate].mode & 0xF0 ) != 0 && ( GameData.items[candidate].mode & 0xF0 ) != 0x30 && GameData.items[candidate].xs[12] >= GameState.partyStats[0] && GameData.items[candidate].xs[10] == side && !GameData.items[candidate].dirty && GameData.items[candidate].spacing >= bestLevel )
				{
					bestIndex = candidate;
					bestLevel = GameData.items[candidate].spacing;
				}
			}
			// No candidate is left, so the later passes of the outer loop add nothing.
			if ( bestIndex != -1 )
			{
				GameData.items[bestIndex].dirty = true;
				this.effectQueue.addElement ( new Integer( bestIndex ) );
				ItemSlots row = new ItemSlots( this.itemMenu.columnCount );
				rowEntries[ rowIndex++ ] = GameData.items[bestIndex];
				String name = GameData.items[bestIndex].caption;
				int value = GameState.variableIds[bestIndex];
				Image image;
				if ( GameData.items[bestIndex].count == -1 )
				{
					image = MediaLoader.getImage( 4, 0 );
				}
				else {
					image = MediaLoader.getImage( 4, GameData.items[bestIndex].count );
				}
				Image expNumImage = GameUtil.loadImage( "/common/menuExpNum.png" );
				// Falls back to a default icon when the indexed icon cannot be loaded.
				if ( image == null )
				{
					image = GameUtil.loadImage( "/common/tx3.png" );
				}
				row.setItem( 0, image );
				row.setItem( 1, name );
				Image numImage = GameUtil.loadImage( "/common/num.png" );
				row.setItemWithImage( 2, new Integer( value ), numImage );
				row.setItemWithImage( 3, new Integer( GameData.items[bestIndex].spacing ), expNumImage );
				this.itemMenu.addItem( row );
			}
		}
	}

	private void useSelectedItem() {
		if ( this.itemMenu.getCount() > 0 )
		{

			// Relies on effectQueue matching the menu rows one to one, both filled in the same
			// order by buildItemList.
			this.overlay.setText( GameData.items[( ( Integer ) this.effectQueue.elementAt( this.itemMenu.selected ) ).intValue()].text );
		}
		else {
			this.overlay.setText( "无可用道具" );
		}
	}

	private void useSelectedSkill() {
		if ( this.skillMenu.size() > 0 )
		{

			// The skill menu cursor indexes skillIds, which holds the listed skills in row order.
			this.overlay.setText( GameData.skills[ ( ( Integer ) this.skillIds.elementAt( this.skillMenu.cursor ) ).intValue() ].label );
		}
		else {
			this.overlay.setText( "无可用技能" );
		}
	}

	public FightScene( Renderable nextScreen )
	{
		// Runs a collection before the scene loads its images, to free memory from the previous
		// scene.
		System.gc();
		this.nextScreen = nextScreen;
		this.needsRefresh = true;
	}

	// Fills the upcoming turn order: each slot takes the unit with the earliest next turn
	private void assignTurnOrder(int[] order, boolean[] isPlayer) {
		int pick = 0;

		int[] playerTimes = new int[playerUnits.length];
		int[] enemyTimes = new int[enemyUnits.length];

		for (int slot = 0; slot < playerUnits.length; slot++) {
			if (playerUnits[slot].hp > 0) {
				playerTimes[slot] = playerUnits[slot].nextTurn;
			}
		}

		for (int slot = 0; slot < enemyUnits.length; slot++) {
			// Enemy times are copied whatever their hp, because the selection loop below skips
			// dead enemies anyway.
			enemyTimes[slot] = enemyUnits[slot].nextTurn;
		}

		boolean playerTurn = false;

		// Players are scanned before enemies and an enemy replaces the pick only with a strictly
		// earlier time, so ties go to the player side, and within a side to the lower index. If no
		// living unit is found, pick and playerTurn keep their values from the previous slot.
		// Example: player 0 with nextTurn 5 and turnStep 10 and enemy 0 with nextTurn 8 and
		// turnStep 6 give player(5), enemy(8), enemy(14), player(15).
		for (int slot = 0; slot < order.length; slot++) {
			int best = 100000;

			for (int unit = 0; unit < playerUnits.length; unit++) {
				if (playerUnits[unit].hp > 0 && playerTimes[unit] < best) {
					best = playerTimes[unit];
					pick = unit;
					playerTurn = true;
				}
			}

			for (int unit = 0; unit < enemyUnits.length; unit++) {
				if (enemyUnits[unit].hp > 0 && enemyTimes[unit] < best) {
					best = enemyTimes[unit];
					pick = unit;
					playerTurn = false;
				}
			}

			// The last slot's time is not advanced because no later slot reads it.
			if (playerTurn && slot < (order.length - 1) && playerUnits[pick].hp > 0) {
				playerTimes[pick] += playerUnits[pick].turnStep;
			}

			if (!playerTurn && slot < (order.length - 1)) {
				enemyTimes[pick] += enemyUnits[pick].turnStep;
			}

			// Order holds an index into playerUnits or enemyUnits, and isPlayer says which array
			// it refers to.
			order[slot] = pick;
			isPlayer[slot] = playerTurn;
		}
	}

	public final void update() {
		switch (sceneType) {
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
				pendingPoints = -110;
				offsetY = -110;
			} else if (goldPoints == 1) {
				pendingPoints = 0;
				offsetY = 0;
			} else if (goldPoints == 2) {
				pendingPoints -= 20;
				offsetY -= 16;
				if (offsetY <= -110)
					goldPoints = 0;
			} else if (goldPoints == 3) {
				pendingPoints += 16;
				offsetY += 20;
				if (offsetY >= 0)
					offsetY = 0;
				if (pendingPoints >= 0) {
					pendingPoints = 0;
					goldPoints = 1;
				}
			}
			if (GameState.musicEnabled)
				GameState.music.play(GameState.music.track);
			else
				GameState.music.stop();
			// Phase 22 runs a staged intro on bonus. Stage 0 waits 4 steps of 5 frames. Stage 1
			// plays battleBar to its last frame and copies chapter.name. Stage 2 reveals one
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
					battleBar.update();
					if (battleBar.renderer.getFrame() == battleBar.renderer.getFrameCount() - 1) {
						battleBar.renderer.setFrame(0);
						bonus = 2;
						String abc = chapter.name;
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
						KeyState.reset();
					}
					applyItemEffects(currentUnit);
					nextState = 1;
					break;
				}
				// actionPoints and damageTable entries shrink by 8 per frame. At 0 the unit's
				// sprite goes back to x/y, so 20 → 12 → 4 → 0 takes three frames.
				for (int j1 = 0; j1 < actionPoints.length; j1++)
					if (actionPoints[j1] > 0) {
						actionPoints[j1] -= 8;
						if (actionPoints[j1] <= 0) {
							actionPoints[j1] = 0;
							playerUnits[j1].sprite.setOffset(playerUnits[j1].x, playerUnits[j1].y);
						}
					}

				for (int k1 = 0; k1 < damageTable.length; k1++)
					if (damageTable[k1] > 0) {
						damageTable[k1] -= 8;
						if (damageTable[k1] <= 0) {
							damageTable[k1] = 0;
							enemyUnits[k1].sprite.setOffset(enemyUnits[k1].x, enemyUnits[k1].y);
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
					KeyState.reset();
				}
				if (!needsRefresh)
					needsRefresh = true;
				nextState = 1;
				applyItemEffects(currentUnit);
				break;

			case 1:
				canAttack = false;
				// Age the floating damage effects and drop the expired ones.
				for (int l1 = 0; l1 < currentUnit.itemEffects.getSize(); l1++) {
					int[] effectEntry = (int[]) currentUnit.itemEffects.get(l1);
					// With speed 3 and limit 20, an entry starting at 0 is dropped on its 7th
					// frame (21 > 20). The index steps back after a removal so the next entry is
					// not skipped.
					effectEntry[0] += damageEffectSpeed;
					if (effectEntry[0] > damageEffectLimit) {
						currentUnit.itemEffects.removeAt(l1);
						l1--;
					}
				}
				// The turn goes on only after every damage effect has expired. A unit with hp
				// returns to its idle pose and keeps the turn. Otherwise it is dead, and each unit of
				// its side either returns to idle if it has hp or is marked dead with hp zeroed. If no unit
				// on that side had hp, flag stays true and the battle ends in phase 12.
				// tempE is 1 when the player side ran out and 0 for the enemy side.
				if (currentUnit.itemEffects.getSize() <= 0) {
					boolean flag = true;
					if (currentUnit.side == 0) {
						if (currentUnit.hp > 0) {
							currentUnit.beginAction();
							flag = false;
						} else {
							currentUnit.dead = true;
							for (int l1 = 0; l1 < playerUnits.length; l1++)
								if (playerUnits[l1].hp > 0) {
									playerUnits[l1].beginAction();
									flag = false;
								} else {
									playerUnits[l1].dead = true;
									playerUnits[l1].hp = 0;
								}

							nextState = 0;
						}
						if (flag) {
							nextState = 12;
							GameState.tempE = 1;
						}
					} else {
						if (currentUnit.hp > 0) {
							currentUnit.beginAction();
							flag = false;
						} else {
							currentUnit.dead = true;
							for (int i2 = 0; i2 < enemyUnits.length; i2++)
								if (enemyUnits[i2].hp > 0) {
									enemyUnits[i2].beginAction();
									flag = false;
								} else {
									enemyUnits[i2].dead = true;
									enemyUnits[i2].hp = 0;
								}

							nextState = 0;
						}
						if (flag) {
							nextState = 12;
							GameState.tempE = 0;
						}
					}
					if (nextState != 12 && nextState != 0) {
						// Statuses tick only when the turn continues. Each active status loses one
						// turn and is removed at 0. A type-4 status sets blocked before counting
						// down, so it still blocks on its last turn. l2 steps back after a removal
						// so the next entry is not skipped.
						for (int l2 = 0; l2 < currentUnit.statusList.getSize(); l2++) {
							if (!currentUnit.statusActive[((Integer) currentUnit.statusList.get(l2)).intValue()])
								continue;
							if (GameData.animatedItems[((Integer) currentUnit.statusList.get(l2)).intValue()].type == 4)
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
							// mp of at least that skill's values[1]. 0 or 1 allows an item,
							// which needs ability bit 4. Anything else, or a failed check, falls
							// back to playAttack and phase 2.
							int i = GameUtil.randomInRange(0, 100);
							if (i <= 25)
								i = 0;
							else if (i <= 50)
								i = 1;
							else if (i <= 100)
								i = 2;
							if (GameData.unitData[currentUnit.dataIndex].skillIds.length > 0 && (currentUnit.abilities & 1) == 1
									&& currentUnit.mp >= GameData.skills[GameData.unitData[currentUnit.dataIndex].skillIds[0]].indices[1]
									&& i <= 0) {
								if (GameData.unitData[currentUnit.dataIndex].skillIds.length > 0
										&& currentUnit.mp >= GameData.skills[GameData.unitData[currentUnit.dataIndex].skillIds[0]].indices[1]) {
									currentUnit.mp -= GameData.skills[GameData.unitData[currentUnit.dataIndex].skillIds[0]].indices[1];
									currentUnit.playCast();
									nextState = 3;
								} else if ((currentUnit.abilities & 4) == 4) {
									if (GameData.unitData[currentUnit.dataIndex].itemIds.length > 0) {
										// Only item slots not yet marked used are collected, and
										// one is picked at random. values[11] of the item is taken
										// from mp. Without enough mp, the enemy takes a normal
										// action instead.
										ChainList vector = new ChainList();
										for (int l3 = 0; l3 < GameData.unitData[currentUnit.dataIndex].itemIds.length; l3++)
											if (!GameData.unitData[currentUnit.dataIndex].itemUsed[l3])
												vector.accept(new Integer(l3));

										int j3 = GameData.unitData[currentUnit.dataIndex].itemIds[((Integer) vector.get(GameUtil.randomInRange(0,
												vector.getSize() - 1))).intValue()];
										currentEntry = GameData.items[j3];
										if (currentUnit.mp >= currentEntry.xs[11]) {
											currentUnit.mp -= currentEntry.xs[11];
											currentUnit.playItemCast();
											nextState = 4;
										} else {
											currentUnit.playAttack();
											nextState = 2;
										}
									} else {
										currentUnit.playAttack();
										nextState = 2;
									}
								} else {
									currentUnit.playAttack();
									nextState = 2;
								}
							} else if ((currentUnit.abilities & 4) == 4 && i <= 1) {
								if (GameData.unitData[currentUnit.dataIndex].itemIds.length > 0) {
									ChainList vector1 = new ChainList();
									for (int l4 = 0; l4 < GameData.unitData[currentUnit.dataIndex].itemIds.length; l4++)
										if (!GameData.unitData[currentUnit.dataIndex].itemUsed[l4])
											vector1.accept(new Integer(l4));

									int i5 = GameData.unitData[currentUnit.dataIndex].itemIds[((Integer) vector1.get(GameUtil.randomInRange(0,
											vector1.getSize() - 1))).intValue()];
									currentEntry = GameData.items[i5];
									if (currentUnit.mp >= currentEntry.xs[11]) {
										currentUnit.mp -= currentEntry.xs[11];
										currentUnit.playItemCast();
										nextState = 4;
									} else {
										currentUnit.playAttack();
										nextState = 2;
									}
								} else {
									currentUnit.playAttack();
									nextState = 2;
								}
							} else {
								currentUnit.playAttack();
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
					if ((currentEntry.mode & 0xf0) == 16 || (currentEntry.mode & 0xf0) == 32)
						switch (currentEntry.mode & 0xf) {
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
				} else if ((currentEntry.mode & 0xf0) == 16 || (currentEntry.mode & 0xf0) == 32)
					switch (currentEntry.mode & 0xf) {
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
					effect.update();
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
					// Step 0 walks playerUnits. Units with hp go through actorKind 0, 1 and 2
					// before the index moves on, and others are skipped. Once the index runs past
					// the end, control falls through to the next reward step.
					if (currentIndex < playerUnits.length)
						if (playerUnits[currentIndex].hp > 0) {
							switch (actorKind) {
							case 0: // '\0'
								advanceCharge();
								break;

							case 1: // '\001'
								if (effectQueues[currentIndex] != null && effectQueues[currentIndex].size() > 0) {
									int l6 = ((Integer) effectQueues[currentIndex].firstElement()).intValue();
									message = GameData.skills[l6].name;
									effectQueues[currentIndex].removeElementAt(0);
									if (!isDirty)
										isDirty = true;
								} else if (!isDirty) {
									message = "";
									actorKind++;
								}
								if (isDirty && KeyState.consumeKey(49184)) {
									isDirty = false;
									KeyState.reset();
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
							GameState.gold += baseReward * bonusRate;
						else
							GameState.gold += baseReward;
						isDirty = true;
					} else if (KeyState.consumeKey(49184)) {
						isDirty = false;
						rewardStep++;
						KeyState.reset();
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
							message = (new StringBuffer()).append(GameData.items[j6].caption).append(" X ").append(l7 - 1).toString();
							GameState.variableIds[j6] += l7 - 1;
							isDirty = true;
						}
					} else if (!isDirty)
						rewardStep++;
					if (isDirty && KeyState.consumeKey(49184)) {
						isDirty = false;
						KeyState.reset();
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
							message = (new StringBuffer()).append(GameData.equipment[k6].name).append(" X ").append(i8 - 1).toString();
							GameState.switchIds[k6] = GameState.switchIds[k6] + (i8 - 1);
							isDirty = true;
						}
					} else if (!isDirty)
						rewardStep++;
					if (isDirty && KeyState.consumeKey(49184)) {
						isDirty = false;
						KeyState.reset();
					}
					break;

				// Leaving the battle releases gameData and clears units and animator. The tail of
				// update() null-checks these, so the rest of this frame skips them.
				case 4: // '\004'
					rewardStep = 0;
					GameState.paused = false;
					saveData.pendingJump = true;
					gameData.releaseMarked();
					gameData = null;
					pickNextTurn();
					playerUnits = null;
					enemyUnits = null;
					animator = null;
					System.gc();
					GameCanvas.scene = nextScreen;
					KeyState.reset();
					break;
				}
				break;

			case 18: // '\022'
				// Closes after 21 frames or on key 16384 and goes to phase 1. KeyState.reset discards
				// other keys while the message is shown.
				if (textHeight++ > 20 || KeyState.wasPressed(16384)) {
					textHeight = 0;
					setPhase(1);
				}
				KeyState.reset();
				break;

			case 23: // '\027'
				if (dialogTicks++ > 20 || KeyState.wasPressed(16384)) {
					dialogTicks = 0;
					setPhase(1);
				}
				KeyState.reset();
				break;

			case 19: // '\023'
				messageBox.update();
				if (messageBox.isComplete()) {
					GameState.paused = false;
					saveData.pendingJump = true;
					GameState.tempE = 2;
					gameData.releaseMarked();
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
				if (messageBox.isComplete() && KeyState.consumeKey(49184)) {
					GameState.paused = false;
					saveData.pendingJump = true;
					gameData.releaseMarked();
					gameData = null;
					pickNextTurn();
					System.gc();
					GameCanvas.scene = nextScreen;
				}
				break;

			case 24: // '\030'
				// If payment 0 is recorded, this moves to the exchange dialog after 21 frames or
				// on key 16384. Otherwise it returns to mode. KeyState.reset drops other keys
				// in the meantime.
				if (SmsPayCanvas.isPaid((byte) 0)) {
					if (blinkTicks++ > 20 || KeyState.wasPressed(16384)) {
						blinkTicks = 0;
						setPhase(26);
					}
					KeyState.reset();
				} else {
					if (blinkTicks++ > 20 || KeyState.wasPressed(16384)) {
						blinkTicks = 0;
						nextState = mode;
					}
					KeyState.reset();
				}
				break;

			case 25: // '\031'
				updateInput();
				break;

			case 26: // '\032'
				confirmDialog.scroll();
				if (KeyState.consumeKey(32768) || KeyState.consumeKey(16384)) {
					if (SmsPayCanvas.purchase((byte) 1))
						if (buyChoice == 0) {
							// The first purchase pays only the flat 80000. partyStats[49] goes up
							// on every purchase.
							GameState.gold += 80000;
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
							GameState.gold = GameState.gold + 80000 + costTable[0][lastIndex];
							GameState.partyStats[49]++;
							buyChoice++;
							// The message shows the tier credited above; the next one is rolled below.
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
							GameState.gold = GameState.gold + 80000 + costTable[1][lastIndex];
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
				} else if (KeyState.consumeKey(65536)) {
					if (mode == 20) {
						animator.visible = true;
						animator.resetAll();
					}
					nextState = mode;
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
				if (animator.menu.finished) {
					if (animator.state == 2)
						animator.visible = false;
				} else
					animator.menu.update();
			if (overlay != null)
				overlay.tick();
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
			GameState.music.stop();
			// sceneType 1 resumes the battle on any key. KeyState.reset keeps that key from reaching the
			// battle on the next frame.
			if (KeyState.pressedKeys != 0) {
				sceneType = 0;
			}
			KeyState.reset();
			break;
		}
	}

    /** 恢复场景音乐 */
    private static void pickNextTurn() {
        // The battle music is stopped and unloaded, then the scene track plays again; a track of
        // -1 means the scene has no music.
        GameState.music.stop();
        GameState.music.unload();
        if (GameState.music.track == -1) {
            return;
        } else {
            GameState.music.play(GameState.music.track, GameState.music.volume);
        }
    }

    /** 结算经验值并处理升级 */
    private void advanceCharge() {
        // Two-phase step. The first call grants exp, runs level-ups and sets isDirty. Later calls
        // only wait for KeyState.consumeKey(49184), then clear the flag and move actorKind on to the
        // next entry.
        if (!isDirty) {
            effectQueues[currentIndex] = new Vector();
            // With switch 350 set, the reward is multiplied by coinPerLevel: 40 becomes 200 at the
            // default of 5.
            if(GameState.switches[350]) {
                GameState.events[playerUnits[currentIndex].dataIndex].exp +=
                        coinReward * coinPerLevel;
            }else{
                GameState.events[playerUnits[currentIndex].dataIndex].exp +=
                        coinReward;
            }
            // Levels up repeatedly while exp reaches the threshold for the current level, stored
            // at levelThresholds[kind - 1], and kind is below maxLevel. Exp is never subtracted, so
            // thresholds are cumulative: exp 250 with table {100, 200, 300} from level 1 ends at
            // level 3.
            while (GameState.events[playerUnits[currentIndex].dataIndex].exp
                    >= GameData.entities[playerUnits[currentIndex].dataIndex].levelThresholds[GameState.events[playerUnits[currentIndex].dataIndex].level - 1]
                    && GameState.events[playerUnits[currentIndex].dataIndex].level < GameData.entities[playerUnits[currentIndex].dataIndex].maxLevel) {
                actedFlags[currentIndex] = true;
                Fighter entry = GameState.events[playerUnits[currentIndex].dataIndex];
                Fighter entry2 = entry;

                //升级
                entry2.level++;
                if (entry2.level > GameData.entities[entry2.heroIndex].maxLevel) {
                    entry2.level = GameData.entities[entry2.heroIndex].maxLevel;
                } else {
                    for (int i = 0; i < entry2.stats.length; i++) {
                        entry2.stats[i] = GameData.entities[entry2.heroIndex].levelTable[i][entry2.level - 1];
                        entry2.restoreHpMp();
                    }
                }
                GameState.events[playerUnits[currentIndex].dataIndex].restoreHpMp();
                // Each level gained refills HP to the new maximum.
                playerUnits[currentIndex].hp = GameState.events[playerUnits[currentIndex].dataIndex].allValues()[0];
                int[] levels = GameData.entities[playerUnits[currentIndex].dataIndex].linkedIds;
                for (int i = 0; i < levels.length; i++) {
                    // A skill is learned when its listed level equals the new level. addIfAbsent
                    // appends it to the hero's skills as a side effect, so only newly added ids
                    // reach the queue.
                    if (levels[i] == GameState.events[playerUnits[currentIndex].dataIndex].level
                            && addIfAbsent(GameState.events[playerUnits[currentIndex].dataIndex], new Integer(GameData.entities[playerUnits[currentIndex].dataIndex].levelsNeeded[i]).intValue())) {
                        effectQueues[currentIndex].addElement(new Integer(GameData.entities[playerUnits[currentIndex].dataIndex].levelsNeeded[i]));
                    }
                }
            }
            isDirty = true;
            return;
        }
        if (KeyState.consumeKey(49184)) {
            isDirty = false;
            actorKind++;
            KeyState.reset();
        }
    }

    /** 添加唯一元素到列表，已存在时返回 false */
    private static boolean addIfAbsent(Fighter entry, int value) {
        // Scans the whole list without stopping early. Appends only when no match is found, and
        // returns true exactly in that case.
        int found = 0;
        for (int i = 0; i < entry.skills.getSize(); i++) {
            int intValue;
            if ((intValue = ((Integer) entry.skills.get(i)).intValue()) == value)
                found = 1;
        }
        if (found == 0) {
            entry.skills.accept(new Integer(value));
        }
        if (found == 0)
            return true;
        else
            return false;
    }

    /** 同步单位状态并结算奖励 */
    private void prepareBattle() {
        if (GameState.tempE == 0) {
            FightScene self = this;
            for (int i = 0; i < self.playerUnits.length; i++) {
                self.syncUnitStats(i);
            }

            // 计算奖励
            FightScene self2 = self;
            int sum = 0;
            for (int i = 0; i < self2.enemyUnits.length; i++) {
                sum += GameData.unitData[self2.enemyUnits[i].dataIndex].exp;
            }
            self2.coinReward = sum;

            FightScene self3 = self;
            int sum2 = 0;
            for (int i = 0; i < self3.enemyUnits.length; i++) {
                sum2 += GameData.unitData[self3.enemyUnits[i].dataIndex].gold;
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
                int[] c = GameData.unitData[self4.enemyUnits[i].dataIndex].drops;
                for (int j = 0; j < c.length; j++) {
                    // Each drop slot rolls 1..100. Above 50 the whole tally stops, the rare list
                    // is built, and the scene goes to state 17 with only what was counted so far.
                    if (GameUtil.randomInRange(1, 100) > 50) {
                        self.buildTargetList();
                        KeyState.reset();
                        nextState = 17;
                        return;
                    }
                    if (GameData.unitData[self4.enemyUnits[i].dataIndex].dropFlags[j]) {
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
            KeyState.reset();
            nextState = 17;
        } else {
            // Returns on the first unit whose sprite is not ready, so this runs again on later
            // calls until all are ready. Units before it are synced on every call.
            for (int i = 0; i < playerUnits.length; i++) {
                if (!playerUnits[i].sprite.finished) {
                    return;
                }
                syncUnitStats(i);
            }
            KeyState.reset();
            nextState = 27;
        }
    }

    /** 统计稀有掉落物品 */
    private void buildTargetList() {
        // Same pair layout as pendingQueue, filled from rareDrops and rareDropFlags.
        eventLog = new Vector();
        for (int i = 0; i < this.enemyUnits.length; i++) {
            int[] targets = GameData.unitData[this.enemyUnits[i].dataIndex].rareDrops;
            // Rolled once per enemy. Above 50 it stops collecting for this and every later enemy.
            if (GameUtil.randomInRange(1, 100) > 50) {
                return;
            }
            for (int j = 0; j < targets.length; j++) {
                if (GameData.unitData[this.enemyUnits[i].dataIndex].rareDropFlags[j]) {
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
            GameState.events[playerUnits[index].dataIndex].stats[0] = 1;
        } else {
            GameState.events[playerUnits[index].dataIndex].stats[0] = playerUnits[index].hp;
        }
        if (playerUnits[index].mp <= 0) {
            GameState.events[playerUnits[index].dataIndex].stats[1] = 0;
        } else {
            GameState.events[playerUnits[index].dataIndex].stats[1] = playerUnits[index].mp;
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
        if (currentUnit.sprite.finished) {
            currentUnit.beginAction();
            currentUnit.sprite.enabled = true;
        }

        if (effect != null) {
            int count = effect.renderer.countMarkers();
            for (int i = 0; i < count; i++) {
                int[] values;
                // Frame layout: [0] and [1] are position offsets, [2] - 10 is damage power and [3]
                // - 10 is a blink count. Only values above 10 act: [2] = 25 calls applyDamage with
                // power 15.
                if ((values = effect.renderer.findMarker(i))[2] - 10 > 0) {
                    applyDamage(values[2] - 10, unit);
                    sendUnitStatus(currentUnit);
                }

                if (values[3] - 10 > 0) {
                    blinkCount = values[3] - 10;
                    blinkStep = 0;
                }

                if (currentUnit.side == 0) {
                    unit.sprite.setOffset(unit.x + values[0], unit.y + values[1]);
                } else {
                    // For actors on a side other than 0, values[2] is also added to the x offset.
                    unit.sprite.setOffset(unit.x + values[0] + values[2], unit.y + values[1]);
                }
            }
            updateDamageEffects(unit);
            updateHealEffects(currentUnit);
            advanceBlink();
            // Status effects are applied at most once per action, and only after at least one hit.
            if (!damageDealt && currentUnit.hits > 0) {
                damageDealt = true;
                int entryValue = currentEntry.tail;
                updateStatusEffects(unit);
            }

            // The action ends only when popups are drained, the sprite has started, the effect is
            // finished and blinking is over. Then state 11 follows and per-action flags are reset.
            if (!hasEffects(unit) && currentUnit.sprite.enabled && effect.finished && blinkCount == 0) {
                if (currentEntry.looping && currentUnit.side != 1) {
                    ActionBar menu;
                    // The consumed item id comes from effectQueue at the item menu's selected
                    // index. Actors on side 1 consume nothing.
                    int intValue = (Integer) effectQueue.elementAt((menu = this.itemMenu).selected);
                    GameState.variableIds[intValue]--;
                }
                if (unit.effectType == 1 || unit.effectType == 2) {
                    isReady = true;
                }
                firstFrame = true;
                nextState = 11;
                effect = null;
                currentUnit.sprite.enabled = false;
                damageDealt = false;
            }
        } else {
            updateDamageEffects(unit);
            if (currentUnit.sprite.enabled && !hasEffects(unit)) {
                firstFrame = true;
                nextState = 11;
                currentUnit.sprite.enabled = false;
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
            if (currentUnit.sprite.finished) {
                currentUnit.beginAction();
                currentUnit.sprite.enabled = true;
            }
            // Per-target effects index frames by slot i and honour delays. Otherwise frames are
            // looked up by each unit's id.
            if (effect.multiple) {
                for (int i = 0; i < effect.renderers.length; i++) {
                    if (effect.delays[i] <= 0) {
                        if (units[i].hp > 0) {
                            int frameCount = effect.getFrameCount(i);
                            for (int j = 0; j < frameCount; j++) {
                                int[] values = effect.getFrameData(j, i);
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
                                        units[i].sprite.setOffset(units[i].x + values[0], units[i].y + values[1]);
                                    } else {
                                        units[i].sprite.setOffset(units[i].x + values[0] + values[2], units[i].y + values[1]);
                                    }
                                }
                            }
                        }
                        updateDamageEffects(units[i]);
                        if (!damageDealt && currentUnit.hits > 0) {
                            damageDealt = true;
                            if (currentEntry.tail >= 0) {
                                System.out.println("技能特效");
                                updateStatusEffects(units[i]);
                            } else {
                                System.out.println("物品特效");
                                updateStatusEffects(units[i]);
                            }
                        }
                    }
                }
                updateHealEffects(currentUnit);
                advanceBlink();
            } else {
                for (int i = 0; i < units.length; i++) {
                    if (units[i].hp > 0) {
                        int frameCount = effect.getFrameCount(units[i].dataIndex);
                        for (int j = 0; j < frameCount; j++) {
                            int[] values = effect.getFrameData(j, units[i].dataIndex);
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
                                    units[i].sprite.setOffset(units[i].x + values[0], units[i].y + values[1]);
                                } else {
                                    units[i].sprite.setOffset(units[i].x + values[0] + values[2], units[i].y + values[1]);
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
                    if (currentEntry.tail >= 0) {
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
            if (!anyHasEffects(units) && currentUnit.sprite.enabled && effect.finished && blinkCount == 0) {
                if (currentEntry.looping && currentUnit.side != 1) {
                    ActionBar menu;
                    int intValue = (Integer) effectQueue.elementAt((menu = this.itemMenu).selected);
                    GameState.variableIds[intValue]--;
                }
                for (int i = 0; i < units.length; i++) {
                    if (units[i].effectType == 1 || units[i].effectType == 2) {
                        isReady = true;
                    }
                }
                firstFrame = true;
                nextState = 11;
                effect = null;
                currentUnit.sprite.enabled = false;
                damageDealt = false;
            }
        } else {
            // With no effect, the action is applied once, on the first call where the sprite is
            // ready and not yet started.
            if (!currentUnit.sprite.enabled && currentUnit.sprite.finished) {
                currentUnit.beginAction();
                // The item is used up once for the whole group, as on the effect path, and the
                // stock slot comes from the item menu like every other consumer.
                if (this.currentEntry.looping) {
                    ActionBar list;
                    int intValue = (Integer) this.effectQueue.elementAt((list = this.itemMenu).selected);
                    GameState.variableIds[intValue]--;
                }
                for (int i = 0; i < units.length; i++) {
                    if (units[i].hp > 0) {
                        BattleUnit unit = units[i];
                        FightScene self2 = this;
                        // Damage entries are {age, value, x, y}, as applyDamage records them.
                        int[] values = new int[4];
                        int amount = self2.currentEntry.xs[0];
                        for (int j = 0; j < self2.currentUnit.weaknesses.length; j++) {
                            if (self2.currentUnit.side == 0) {
                                if (self2.currentEntry.enabled[j]) {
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
                            } else if (self2.chapter.flags[j]
                                    && (unit.weaknesses[j] & 2) == 2) { // a weak target (2) takes double
                                amount += amount;
                            }
                        }
                        values[1] = amount;
                        values[2] = unit.sprite.x;
                        values[3] = unit.sprite.y;
                        unit.damageEffects.accept(values);
                        // The weakness-adjusted amount shown in the popup is what is taken off.
                        unit.hp -= amount;
                        unit.mp -= self2.currentEntry.xs[1];
                    }
                }
                currentUnit.sprite.enabled = true;
            }
            for (int i = 0; i < units.length; i++) {
                if (units[i].hp > 0) {
                    updateDamageEffects(units[i]);
                }
            }
            if (currentUnit.sprite.enabled && !anyHasEffects(units)) {
                firstFrame = true;
                nextState = 11;
                currentUnit.sprite.enabled = false;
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
        if (GameUtil.randomInRange(0, 100) < chance) {
            currentUnit.hits++;
            target.onHit();
            int damage;
            // Base damage is attack * values[2] / 100 + values[13] - defense. With attack 80,
            // values[2] 150, values[13] 10 and defense 50 it is 80. A result of 0 or less records
            // no damage.
            if ((damage = currentUnit.attack * currentEntry.xs[2] / 100 + currentEntry.xs[13] - target.defense) <= 0) {
                target.lastDamage = 0;
            } else {
                // A player-side actor keeps only the highest target weakness among its elements
                // and applies it once after the loop. Any other actor applies job affinity and
                // equipment resists for every matching element.
                for (int i = 0; i < currentUnit.weaknesses.length; i++) {
                    if (currentUnit.side == 0) {
                        if (currentEntry.enabled[i]) {
                            if (target.weaknesses[i] > bestSide) {
                                bestSide = target.weaknesses[i];
                            }
                        }
                    } else if (currentEntry.enabled[i]) {
                        switch (GameData.races[GameState.events[target.dataIndex].race].elementRates[i]) {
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
                            if (GameData.equipment[GameState.events[target.dataIndex].partIds[k]].flagBits[i]) {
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
                target.lastDamage = GameUtil.randomInRange(damage * 90 / 100, damage * 110 / 100) * power / 10;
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
                int gain = values[1] * 100 * GameState.events[target.dataIndex].allValues()[1] / 100 / GameState.events[target.dataIndex].allValues()[0];
                target.mp += gain;
                if (target.mp > GameState.events[target.dataIndex].allValues()[1]) {
                    target.mp = GameState.events[target.dataIndex].allValues()[1];
                }
            } else {
                int gain = values[1] * 100 * GameData.unitData[target.dataIndex].stats[1] / 100 / GameData.unitData[target.dataIndex].stats[0];
                target.mp += gain;
                if (target.mp > GameData.unitData[target.dataIndex].stats[1]) {
                    target.mp = GameData.unitData[target.dataIndex].stats[1];
                }
            }
        } else {
            // -1 marks a miss for the popup. The target's position is still recorded below.
            values[1] = -1;
        }
        values[2] = target.sprite.x;
        values[3] = target.sprite.y;
        target.damageEffects.accept(values);
    }

    /** 治疗 */
    private void applyRecovery(BattleUnit unit) {
        // Healing is applied once per action, when the sprite is ready and not yet started. Later
        // calls only play popups.
        if (!currentUnit.sprite.enabled && currentUnit.sprite.finished) {
            currentUnit.beginAction();
            BattleUnit target = unit;
            FightScene self = this;
            // Here consumption depends on the target being on side 0, not on the actor's side.
            if (currentEntry.looping && target.side == 0) {
                ActionBar menu;
                int intValue = (Integer) self.effectQueue.elementAt((menu = self.itemMenu).selected);
                GameState.variableIds[intValue]--;
            }
            int[] heal;
            (heal = new int[3])[1] = self.currentEntry.xs[0];
            heal[2] = 0;
            if (heal[1] > 0) {
                target.effects.accept(heal);
                self.chainedHit = true;
            }
            int[] heal2;
            (heal2 = new int[3])[1] = self.currentEntry.xs[1];
            heal2[2] = 1;
            if (heal2[1] > 0) {
                // The MP popup gets a random 4..8 in slot [0] only when an HP popup was pushed for
                // the same heal.
                if (self.chainedHit) {
                    heal2[0] = GameUtil.randomInRange(4, 8);
                    self.chainedHit = false;
                }
                target.effects.accept(heal2);
            }
            // Amounts are added first, then clamped to the hero's current maximums or the enemy
            // table maximums.
            target.hp += self.currentEntry.xs[0];
            target.mp += self.currentEntry.xs[1];
            if (target.side == 0) {
                if (target.hp > GameState.events[target.dataIndex].allValues()[0]) {
                    target.hp = GameState.events[target.dataIndex].allValues()[0];
                }
                if (target.mp > GameState.events[target.dataIndex].allValues()[1]) {
                    target.mp = GameState.events[target.dataIndex].allValues()[1];
                }
            } else {
                if (target.hp > GameData.unitData[target.dataIndex].stats[0]) {
                    target.hp = GameData.unitData[target.dataIndex].stats[0];
                }
                if (target.mp > GameData.unitData[target.dataIndex].stats[1]) {
                    target.mp = GameData.unitData[target.dataIndex].stats[1];
                }
            }
            // A nonzero values[14] revives the target: it clears dead and puts the sprite
            // back at the unit's home position.
            if (self.currentEntry.xs[14] != 0) {
                target.dead = false;
                target.sprite.setOffset(target.x, target.y);
                target.beginAction();
            }
            currentUnit.sprite.enabled = true;
        }

        advanceMoveQueue(unit);
        if (!damageDealt) {
            updateStatusEffects(unit);
        }
        if (currentUnit.sprite.enabled && !hasPendingMoves(unit)) {
            nextState = 11;
            currentUnit.sprite.enabled = false;
            if (unit.effectType == 1 || unit.effectType == 2) {
                isReady = true;
            }
            damageDealt = false;
        }
    }

   /**
    * Applies the status effects of the current chapter's skill to one unit. Each index i of
    * effectTypes is also a status index into statusTurns, statusActive, resistance, immune and
    * GameData.animatedItems, so those arrays must be at least as long as effectTypes.
    */
   private void applyStatusEffects(BattleUnit unit) {
      System.out.println("异常状态!!!!!!");

      int i;
      // First drops every active status whose entry has kind set. The --i after remove keeps the
      // next element, which shifts down into slot i, from being skipped.
      for(i = 0; i < unit.statusList.getSize(); ++i) {
         System.out.println("当前状态:" + GameData.animatedItems[((Integer)unit.statusList.get(i)).intValue()].name);
         if (GameData.animatedItems[((Integer)unit.statusList.get(i)).intValue()].kind) {
            unit.statusTurns[((Integer)unit.statusList.get(i)).intValue()] = 0;
            unit.statusActive[((Integer)unit.statusList.get(i)).intValue()] = false;
            unit.statusList.removeAt(i);
            --i;
         }
      }

      System.out.println("异常状态的数量是:" + this.chapter.data.length);

      for(i = 0; i < this.chapter.data.length; ++i) {
         System.out.println("附加状态的问题:" + this.chapter.data[i]);
         switch(this.chapter.data[i]) {
         case -1:
            // -1 clears the status
            if (unit.statusActive[i]) {
               // Stat modifiers are reversed only if the status was active, so a clear never
               // subtracts a bonus that was never added. The turn count is zeroed either way.
               unit.statusList.remove(new Integer(i));
               unit.statusActive[i] = false;
               applyStatBonus(unit, i, false);
            }

            unit.statusTurns[i] = 0;
            break;
         case 1:
            int rand;
            // Enemies (side 1) go by resistance. With 0 no roll is made and effectType becomes 2.
            // With 1 the first roll must exceed 50 before the values[9] roll: with values[9] = 40
            // that is 50% × 40% = 20%. With 2 there is a single roll. The continue statements skip
            // the player branch below.
            if (unit.side == 1) {
               System.out.println("敌人的抗性是:" + unit.resistance[i]);
               switch(unit.resistance[i]) {
               case 0:
                  unit.effectType = 2;
                  continue;
               case 1:
                  if ((rand = GameUtil.randomInRange(1, 100)) > 50) {
                     rand = GameUtil.randomInRange(1, 100);
                     if (rand <= this.chapter.indices[9]) {
                        // The bonus and list entry are added only on first application. A repeat
                        // hit just resets statusTurns, so stats never stack and statusList holds
                        // no duplicates.
                        if (!unit.statusActive[i]) {
                           unit.statusActive[i] = true;
                           applyStatBonus(unit, i, true);
                           unit.statusList.accept(new Integer(i));
                        }

                        unit.statusTurns[i] = GameData.animatedItems[i].label;
                        unit.effectType = 1;
                        unit.effectName = GameData.animatedItems[i].name;
                     }
                  }
                  continue;
               case 2:
                  System.out.println("状态目中率为:" + this.chapter.indices[9]);
                  rand = GameUtil.randomInRange(1, 100);
                  if (rand <= this.chapter.indices[9]) {
                     if (!unit.statusActive[i]) {
                        unit.statusActive[i] = true;
                        applyStatBonus(unit, i, true);
                        unit.statusList.accept(new Integer(i));
                     }

                     unit.statusTurns[i] = GameData.animatedItems[i].label;
                     unit.effectType = 1;
                     unit.effectName = GameData.animatedItems[i].name;
                  }
                  continue;
               default:
                  continue;
               }
            }

            // Player units are rolled only when not immune. A landed status also gets its name, as in
            // the enemy branches, since effectType 1 draws effectName over the unit.
            if (!unit.immune[i]) {
               rand = GameUtil.randomInRange(1, 100);
               if (rand <= this.chapter.indices[9]) {
                  if (!unit.statusActive[i]) {
                     unit.statusActive[i] = true;
                     applyStatBonus(unit, i, true);
                     unit.statusList.accept(new Integer(i));
                  }

                  unit.statusTurns[i] = GameData.animatedItems[i].label;
                  unit.effectType = 1;
                  unit.effectName = GameData.animatedItems[i].name;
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
      for(i = 0; i < unit.statusList.getSize(); ++i) {
         if (GameData.animatedItems[((Integer)unit.statusList.get(i)).intValue()].kind) {
            unit.statusTurns[((Integer)unit.statusList.get(i)).intValue()] = 0;
            unit.statusActive[((Integer)unit.statusList.get(i)).intValue()] = false;
            unit.statusList.removeAt(i);
            --i;
         }
      }

      for(i = 0; i < this.currentEntry.bytes.length; ++i) {
         int rand;
         switch(this.currentEntry.bytes[i]) {
         case -1:
            // -1 clears the status
            if (unit.statusActive[i]) {
               unit.statusList.remove(new Integer(i));
               unit.statusActive[i] = false;
               applyStatBonus(unit, i, false);
            }

            unit.statusTurns[i] = 0;
            break;
         case 1:
            if (unit.side == 1) {
               switch(unit.resistance[i]) {
               case 0: {
                  rand = GameUtil.randomInRange(1, 100);
                  int rate = this.currentEntry.tail;
                  if (rand <= this.currentEntry.xs[9]) {
                     if (!unit.statusActive[i]) {
                        unit.statusActive[i] = true;
                        applyStatBonus(unit, i, true);
                        unit.statusList.accept(new Integer(i));
                     }

                     unit.statusTurns[i] = GameData.animatedItems[i].label;
                     unit.effectType = 1;
                     unit.effectName = GameData.animatedItems[i].name;
                  }
                  break;
               }
               case 1: {
                  if ((rand = GameUtil.randomInRange(1, 100)) > 50) {
                     rand = GameUtil.randomInRange(1, 100);
                     int rate = this.currentEntry.tail;
                     if (rand <= this.currentEntry.xs[9]) {
                        if (!unit.statusActive[i]) {
                           unit.statusActive[i] = true;
                           applyStatBonus(unit, i, true);
                           unit.statusList.accept(new Integer(i));
                        }

                        unit.statusTurns[i] = GameData.animatedItems[i].label;
                        unit.effectType = 1;
                        unit.effectName = GameData.animatedItems[i].name;
                     }
                  }
               }
               }
            } else if (unit.immune[i]) {
               System.out.println("玩家免疫状态");
               unit.effectType = 2;
            } else {
               rand = GameUtil.randomInRange(1, 100);
               int rate = this.currentEntry.tail;
               if (rand <= this.currentEntry.xs[9]) {
                  System.out.println("玩家中状态");
                  if (!unit.statusActive[i]) {
                     unit.statusActive[i] = true;
                     applyStatBonus(unit, i, true);
                     unit.statusList.accept(new Integer(i));
                  }

                  unit.statusTurns[i] = GameData.animatedItems[i].label;
               }
            }
         }
      }

   }

   // Adds (gain) or removes the stat modifiers of the status effect at index
   private static void applyStatBonus(BattleUnit unit, int index, boolean gain) {
      if (gain) {
         unit.attack += GameData.animatedItems[index].indices[2];
         unit.defense += GameData.animatedItems[index].indices[3];
         unit.magic += GameData.animatedItems[index].indices[4];
         unit.speed += GameData.animatedItems[index].indices[5];
         unit.accuracy += GameData.animatedItems[index].indices[6];
         unit.evasion += GameData.animatedItems[index].indices[7];
      } else {
         unit.attack -= GameData.animatedItems[index].indices[2];
         unit.defense -= GameData.animatedItems[index].indices[3];
         unit.magic -= GameData.animatedItems[index].indices[4];
         unit.speed -= GameData.animatedItems[index].indices[5];
         unit.accuracy -= GameData.animatedItems[index].indices[6];
         unit.evasion -= GameData.animatedItems[index].indices[7];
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
         this.currentUnit.beginAction();
         this.currentUnit.sprite.enabled = true;
      }

      int count = this.effect.renderer.countMarkers();

      int[] info;
      int j;
      // Frame fields 2 and 3 are offset by 10, so only values above 10 trigger anything. For
      // example, info[2] = 15 calls applyGrowth with 5.
      for(int i = 0; i < count; ++i) {
         info = this.effect.renderer.findMarker(i);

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
      if (this.currentUnit.sprite.enabled && this.effect.finished && !anyPendingMoves(units) && this.blinkCount == 0) {
         this.firstFrame = true;
         this.isTransparent = false;
         this.bonus = 5;
         this.bossTimer = 0;
         this.firstFrame2 = false;
         this.effect = null;
         this.currentUnit.sprite.enabled = false;
         this.damageDealt = false;
      }

   }

   private static boolean hasPendingMoves(BattleUnit unit) {
      return unit.effects.getSize() > 0;
   }

   private static boolean anyPendingMoves(BattleUnit[] units) {
      for(int i = 0; i < units.length; ++i) {
         if (units[i].effects.getSize() > 0) {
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
      for(int i = 0; i < unit.effects.getSize(); ++i) {
         int[] entry = (int[])unit.effects.get(i);
         int[] current = entry;
         current[0] += this.damageEffectSpeed;
         if (current[0] > this.cellWidth) {
            unit.effects.removeAt(i);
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
      if (this.chapter.indices[1] >= 0) {
         rate = this.chapter.indices[0];
         x[1] = this.currentUnit.attack * rate / 100;
         x[1] = GameUtil.randomInRange(x[1] * 90 / 100, x[1] * 110 / 100);
         unit.hp += x[1] * amount / 10;
         x[2] = 0;
      } else {
         rate = this.chapter.indices[1];
         x[1] = -rate;
         x[1] = GameUtil.randomInRange(x[1] * 90 / 100, x[1] * 110 / 100);
         unit.mp += x[1] * amount / 10;
         x[2] = 1;
      }

      // x[0] starts at 0 as the progress counter and x[1] holds the value before the amount/10
      // scaling. x[2] is 0 for HP and 1 for MP.
      unit.effects.accept(x);
      // Players clamp to GameState.events limits and enemies to GameData.unitData, both indexed by
      // kind. Only the upper bound is enforced.
      if (unit.side == 0) {
         if (unit.hp > GameState.events[unit.dataIndex].allValues()[0]) {
            unit.hp = GameState.events[unit.dataIndex].allValues()[0];
         }

         if (unit.mp > GameState.events[unit.dataIndex].allValues()[1]) {
            unit.mp = GameState.events[unit.dataIndex].allValues()[1];
         }
      } else {
         if (unit.hp > GameData.unitData[unit.dataIndex].stats[0]) {
            unit.hp = GameData.unitData[unit.dataIndex].stats[0];
         }

         if (unit.mp > GameData.unitData[unit.dataIndex].stats[1]) {
            unit.mp = GameData.unitData[unit.dataIndex].stats[1];
         }
      }

   }

   /**
    * Acts only when the high nibble of flags is 16 or 32. The low nibble, 1 to 5, selects the
    * targeting mode. For players, a negative values[1] charges values[0] to HP instead of
    * values[1] to MP. Enemies always pay MP.
    */
   private void handleSkillInput() {
      if (this.currentUnit.side == 0 && ((this.chapter.kind & 240) == 16 || (this.chapter.kind & 240) == 32)) {
         switch(this.chapter.kind & 15) {
         case 1:
            this.currentUnit.playCast();
            if (this.chapter.indices[1] < 0) {
               this.currentUnit.hp -= this.chapter.indices[0];
            } else {
               this.currentUnit.mp -= this.chapter.indices[1];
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

               this.currentUnit.playCast();
               if (this.chapter.indices[1] < 0) {
                  this.currentUnit.hp -= this.chapter.indices[0];
               } else {
                  this.currentUnit.mp -= this.chapter.indices[1];
               }

               this.fadeLevel = 2;
               this.nextState = 22;
            }

            if (KeyState.consumeKey(16384)) {
               this.fadeLevel = 2;
               this.currentUnit.playCast();
               if (this.chapter.indices[1] < 0) {
                  this.currentUnit.hp -= this.chapter.indices[0];
               } else {
                  this.currentUnit.mp -= this.chapter.indices[1];
               }

               this.nextState = 22;
            }

            if (KeyState.consumeKey(65536)) {
               this.useSelectedSkill();
               this.animator.deactivate();
               this.animator.visible = true;
               this.fadeLevel = 2;
               this.nextState = 20;
            }
            break;
         case 3:
            this.currentUnit.playCast();
            if (this.chapter.indices[1] < 0) {
               this.currentUnit.hp -= this.chapter.indices[0];
            } else {
               this.currentUnit.mp -= this.chapter.indices[1];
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

            if (KeyState.consumeKey(16384)) {
               this.fadeLevel = 2;
               this.currentUnit.playCast();
               if (this.chapter.indices[1] < 0) {
                  this.currentUnit.hp -= this.chapter.indices[0];
               } else {
                  this.currentUnit.mp -= this.chapter.indices[1];
               }
               this.nextState = 22;
            }

            if (KeyState.consumeKey(65536)) {
               this.useSelectedSkill();
               this.animator.deactivate();
               this.animator.visible = true;
               this.fadeLevel = 2;
               this.nextState = 20;
            }
            break;
         case 5:
            this.currentUnit.playCast();
            if (this.chapter.indices[1] < 0) {
               this.currentUnit.hp -= this.chapter.indices[0];
            } else {
               this.currentUnit.mp -= this.chapter.indices[1];
            }
            this.nextState = 22;
            this.fadeLevel = 2;
            this.canAttack = false;
         }
      }

      if (this.currentUnit.side == 1 && ((this.chapter.kind & 240) == 16 || (this.chapter.kind & 240) == 32)) {
         switch(this.chapter.kind & 15) {
         case 1:
            this.currentUnit.playCast();
            this.currentUnit.mp -= this.chapter.indices[1];
            this.nextState = 22;
            break;
         case 2:
            // Retries random indices until it finds a unit with hp > 0. At least one must be
            // alive, or this loop never ends.
            for(this.selectedIndex = GameUtil.randomInRange(0, this.enemyUnits.length - 1); this.enemyUnits[this.selectedIndex].hp <= 0; this.selectedIndex = GameUtil.randomInRange(0, this.enemyUnits.length - 1)) {
            }

            this.currentUnit.playCast();
            this.currentUnit.mp -= this.chapter.indices[1];
            this.nextState = 22;
            break;
         case 3:
            this.currentUnit.playCast();
            this.currentUnit.mp -= this.chapter.indices[1];
            this.nextState = 22;
            break;
         case 4:
            for(this.selectedIndex = GameUtil.randomInRange(0, this.playerUnits.length - 1); this.playerUnits[this.selectedIndex].hp <= 0; this.selectedIndex = GameUtil.randomInRange(0, this.playerUnits.length - 1)) {
            }

            this.currentUnit.playCast();
            this.currentUnit.mp -= this.chapter.indices[1];
            this.nextState = 22;
            break;
         case 5:
            this.currentUnit.playCast();
            this.currentUnit.mp -= this.chapter.indices[1];
            this.nextState = 22;
         }
      }

   }

   /**
    * Moves the selection among player units with wrap-around. When the revive flag is set only
    * units with hp <= 0 can be chosen, otherwise only living ones. The search loops forever if no
    * unit qualifies.
    */
   private void selectNextTarget() {
      // The revive flag comes from the skill while a skill chooses its target (phase 8) and from
      // the item otherwise; reading the item's for skills failed with no item used yet, or
      // searched for dead allies after a revive item.
      boolean revive = this.nextState == 8 ? this.chapter.indices[14] != 0 : this.currentEntry.xs[14] != 0;
      // Shows the entry of the index selected before this frame's key press.
      this.overlay.setText(this.playerUnits[this.selectedIndex].label);
      if (KeyState.consumeKey(4112) || KeyState.consumeKey(2304)) {
         --this.selectedIndex;
         if (this.selectedIndex < 0) {
            this.selectedIndex = this.playerUnits.length - 1;
         }

         if (revive) {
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

      if (KeyState.consumeKey(8256) || KeyState.consumeKey(1028)) {
         ++this.selectedIndex;
         if (this.selectedIndex > this.playerUnits.length - 1) {
            this.selectedIndex = 0;
         }

         if (revive) {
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
                  this.enemyUnits[j].playDown();
               } else {
                  this.enemyUnits[j].beginAction();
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
                  this.playerUnits[j].playDown();
               } else {
                  this.playerUnits[j].beginAction();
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
         // firstFrame ensures hits is cleared once per attack, not every frame.
         this.currentUnit.hits = 0;
         this.firstFrame = false;
      }

      if (this.currentUnit.sprite.finished) {
         this.currentUnit.beginAction();
         this.currentUnit.sprite.enabled = true;
      }

      int count = this.currentUnit.sprite.renderer.countMarkers();

      int[] info;
      for(int i = 0; i < count; ++i) {
         if ((info = this.currentUnit.sprite.renderer.findMarker(i))[2] - 10 > 0) {
            if (this.currentUnit.side == 0) {
               this.performAttack(info[2] - 10, this.enemyUnits[this.selectedIndex]);
               // Only player attacks queue {0, damage} on the attacker's comboEffects.
               this.currentUnit.comboEffects.accept(new int[]{0, this.currentUnit.hits});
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
      if (!this.damageDealt && this.currentUnit.hits > 0) {
         this.damageDealt = true;
         if (this.currentUnit.side == 0) {
            BattleUnit unit = this.enemyUnits[this.selectedIndex];

            int i;
            for(i = 0; i < unit.statusList.getSize(); ++i) {
               if (GameData.animatedItems[((Integer)unit.statusList.get(i)).intValue()].kind) {
                  unit.statusTurns[((Integer)unit.statusList.get(i)).intValue()] = 0;
                  unit.statusActive[((Integer)unit.statusList.get(i)).intValue()] = false;
                  unit.statusList.removeAt(i);
                  --i;
               }
            }

            // Player basic attacks use GameData.skills[0] as the status source. Only enemy
            // targets are rolled here, with the same resistance rules as applyStatusEffects.
            for(i = 0; i < GameData.skills[0].enabled.length; ++i) {
               int rand;
               if (GameData.skills[0].enabled[i] && unit.side == 1) {
                  switch(unit.resistance[i]) {
                  case 0:
                     unit.effectType = 2;
                     break;
                  case 1:
                     if ((rand = GameUtil.randomInRange(1, 100)) > 50) {
                        rand = GameUtil.randomInRange(1, 100);
                        if (rand <= GameData.skills[0].indices[9]) {
                           if (!unit.statusActive[i]) {
                              unit.statusActive[i] = true;
                              applyStatBonus(unit, i, true);
                              unit.statusList.accept(new Integer(i));
                           }

                           unit.statusTurns[i] = GameData.animatedItems[i].label;
                           unit.effectType = 1;
                           unit.effectName = GameData.animatedItems[i].name;
                        }
                     }
                     break;
                  case 2:
                     rand = GameUtil.randomInRange(1, 100);
                     if (rand <= GameData.skills[0].indices[9]) {
                        if (!unit.statusActive[i]) {
                           unit.statusActive[i] = true;
                           applyStatBonus(unit, i, true);
                           unit.statusList.accept(new Integer(i));
                        }

                        unit.statusTurns[i] = GameData.animatedItems[i].label;
                        unit.effectType = 1;
                        unit.effectName = GameData.animatedItems[i].name;
                     }
                  }
               }
            }
         }
      }

      if (this.currentUnit.sprite.enabled) {
         waitEffects: {
            if (this.currentUnit.side == 0) {
               if (hasEffects(this.enemyUnits[this.selectedIndex])) {
                  break waitEffects;
               }
            } else if (hasEffects(this.playerUnits[this.selectedIndex])) {
               break waitEffects;
            }

            // Moves to state 11 only after the target's effects are gone and the blink is done.
            // isReady is set when the enemy target ended with effectType 1 or 2.
            if (this.blinkCount == 0) {
               this.firstFrame = true;
               this.nextState = 11;
               this.currentUnit.sprite.enabled = false;
               if (this.currentUnit.side == 0 && (this.enemyUnits[this.selectedIndex].effectType == 1 || this.enemyUnits[this.selectedIndex].effectType == 2)) {
                  this.isReady = true;
               }

               this.damageDealt = false;
            }
         }
      }

   }

    // Shakes the screen: the offset flips sign every frame and shrinks after each full swing.
    private void advanceBlink() {
        // Offset 3 gives tempL 3, -3, 2, -2, 1, -1, then 0 on every later frame. Reaching 0 also
        // resets tempL.
        if (this.blinkCount == 0) {
            GameState.tempL = 0;
            return;
        }
        GameState.tempL = this.blinkCount;
        this.blinkStep++;
        if (this.blinkStep == 1) {
            this.blinkCount = this.blinkCount > 0 ? -this.blinkCount : this.blinkCount;
        }
        if (this.blinkStep == 2) {
            this.blinkCount = this.blinkCount < 0 ? -this.blinkCount : this.blinkCount;
            this.blinkStep = 0;
            this.blinkCount--;
        }
    }

    private void updateDamageEffects(BattleUnit effects) {
        // The index steps back after a removal so the next entry is not skipped. An entry starting
        // at 0 goes 0, 3, ... 18, 21 and is dropped on its seventh update.
        for (int effect = 0; effect < effects.damageEffects.getSize(); ++effect) {
            int effectd[] = (int[]) effects.damageEffects.get(effect);
            effectd[0] += damageEffectSpeed;
            if (effectd[0] >= cellWidth) {
                effects.damageEffects.removeAt(effect);
                --effect;
            }
        }
    }

    private void updateHealEffects(BattleUnit effects) {
        // Heal entries use a strict bound. At speed 2, one starting at 0 survives at 20 and is
        // dropped at 22, on its eleventh update.
        for (int effect = 0; effect < effects.comboEffects.getSize(); ++effect) {
            int effectd[] = (int[]) effects.comboEffects.get(effect);
            effectd[0] += healEffectSpeed;
            if (effectd[0] > cellHeight) {
                effects.comboEffects.removeAt(effect);
                --effect;
            }
        }
    }

    private static void applyItemEffects(BattleUnit effects) {
        // Each item that restores HP gets a display entry offset 5 less than the previous one (-5,
        // -10, ...). Items whose indices[0] is 0 add neither HP nor MP.
        for (int y = 0, item = 0; item < effects.itemIds.getSize(); ++item) {
            int effect[] = new int[2];
            int itemIdx = ((Integer) effects.itemIds.get(item));
            if (GameData.items[itemIdx].xs[0] != 0) {
                effect[1] = GameData.items[itemIdx].xs[0];
                effect[0] = y -= 5;
                effects.hp += GameData.items[itemIdx].xs[0];
                effects.mp += GameData.items[itemIdx].xs[1];
                effects.itemEffects.accept(effect);
            }
        }
    }

    /**
     * Only damage entries count; heal and item entries are ignored.
     */
    private static boolean hasEffects(BattleUnit effects) {
        if (effects.damageEffects.getSize() <= 0) return false;
        else return true;
    }

    /**
     * Only damage entries are checked, stopping at the first unit that has any.
     */
    private static boolean anyHasEffects(BattleUnit[] units) {
        for (int unit = 0; unit < units.length; ++unit) {
            if (units[unit].damageEffects.getSize() > 0) {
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
        if (GameUtil.randomInRange(0, 100) < chance) {
            currentUnit.hits++;
            // An attack below the target's defense deals 0 without rolling for a critical.
            if (currentUnit.attack - unit.defense < 0) {
                damageInfo[1] = unit.lastDamage = 0;
            } else {
                int critChance;
                if ((critChance = currentUnit.critRate) < 0) {
                    critChance = 0;
                }
                if (critChance > 100) {
                    critChance = 100;
                }

                // flashActive ends true only after a critical hit. A normal hit resets it to
                // false, and a miss or an attack below defense leaves it unchanged.
                flashActive = false;
                if (GameUtil.randomInRange(0, 99) < critChance) {
                    damageInfo[1] = unit.lastDamage = (currentUnit.attack << 1);

                    // Weakness ends as the highest resistance the target has among the elements
                    // active on the attacker's first part. It stays -1 when none apply, so no
                    // modifier is used. Only side 0 attackers get this lookup.
                    for (int i = 0; i < currentUnit.weaknesses.length; i++) {
                        if (currentUnit.side == 0) {
                            if (GameData.equipment[GameState.events[currentUnit.dataIndex].partIds[0]].flagBits[i]) {
                                if (unit.weaknesses[i] > weakness) {
                                    weakness = unit.weaknesses[i];
                                }
                            }
                        }
                    }

                    // 0 resist 1 neutral 2 weak
                    if (currentUnit.side == 0) {
                        if (weakness == 0)
                            damageInfo[1] = unit.lastDamage = (damageInfo[1] / 2);
                        else if (weakness == 1)
                            damageInfo[1] = unit.lastDamage = unit.lastDamage;
                        else if (weakness == 2) {
                            damageInfo[1] = unit.lastDamage = (damageInfo[1] << 1);
                        }
                    }
                    flashActive = true;
                    // Critical damage doubles the attack, applies the element modifier, subtracts
                    // twice the defense, then scales by power in tenths. With attack 30, defense
                    // 10, power 10 and neutral resistance: (60 - 20) * 10 / 10 = 40.
                    damageInfo[1] = unit.lastDamage = (((damageInfo[1] - (unit.defense << 1)) * power)) / 10;
                } else {
                    damageInfo[1] = unit.lastDamage = (currentUnit.attack);

                    for (int i = 0; i < currentUnit.weaknesses.length; i++) {
                        if (currentUnit.side == 0) {
                            if (GameData.equipment[GameState.events[currentUnit.dataIndex].partIds[0]].flagBits[i]) {
                                if (unit.weaknesses[i] > weakness) {
                                    weakness = unit.weaknesses[i];
                                }
                            }
                        }
                    }
                    // 0 resist 1 neutral 2 weak
                    if (currentUnit.side == 0) {
                        if (weakness == 0)
                            damageInfo[1] = unit.lastDamage = (damageInfo[1] / 2);
                        else if (weakness == 1)
                            damageInfo[1] = unit.lastDamage = unit.lastDamage;
                        else if (weakness == 2) {
                            damageInfo[1] = unit.lastDamage = (damageInfo[1] << 1);
                        }
                    }
                    // Normal damage subtracts defense once. Attack 30, defense 10, power 10 gives
                    // (30 - 10) * 10 / 10 = 20, and power 15 gives 30.
                    damageInfo[1] = unit.lastDamage = (((damageInfo[1] - unit.defense) * power)) / 10;
                }
            }

            damageInfo[1] = unit.lastDamage;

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
                final int pct1 = (((damageInfo[1] * 100) * (GameState.events[unit.dataIndex]).allValues()[1]) / 100);
                final int pct2 = pct1 / (GameState.events[unit.dataIndex]).allValues()[0];
                unit.mp += pct2;
                if (unit.mp > (GameState.events[unit.dataIndex]).allValues()[1]) {
                    unit.mp = (GameState.events[unit.dataIndex]).allValues()[1];
                }
            } else {
                // Side 1 units get the same MP gain, with growth[1] as the cap and growth[0] as
                // the divisor.
                final int pct1 = (((damageInfo[1] * 100) * (GameData.unitData[unit.dataIndex]).stats[1]) / 100);
                final int pct2 = pct1 / (GameData.unitData[unit.dataIndex]).stats[0];
                unit.mp += pct2;
                if (unit.mp > (GameData.unitData[unit.dataIndex]).stats[1]) {
                    unit.mp = (GameData.unitData[unit.dataIndex]).stats[1];
                }
            }
        } else {
            // -1 marks a miss for the floating-number entry. A hit stores its damage, floored at
            // 0.
            damageInfo[1] = -1;
        }

        // Slot 0 is the age that updateDamageEffects advances from 0. Slots 2 and 3 place the
        // number at the target.
        damageInfo[2] = unit.sprite.x;
        damageInfo[3] = unit.sprite.y;
        unit.damageEffects.accept(damageInfo);
    }

    private void chooseTargetAction() {
        if (this.currentUnit.side == 0) {
            cycleTarget();
            // confirm
            if (KeyState.consumeKey(49184)) {
                this.fadeLevel = 2;
                // The attacker's sprite moves to the chosen enemy's position before state 6.
                // selectedTarget is only set on the side 1 path.
                this.currentUnit.sprite.setOffset(this.enemyUnits[this.selectedIndex].x, this.enemyUnits[this.selectedIndex].y);
                this.currentUnit.playAttack();
                this.nextState = 6;
            }
            // cancel
            if (KeyState.consumeKey(65536)) {
                this.animator.deactivate();
                this.animator.visible = true;
                this.fadeLevel = 2;
                this.nextState = 20;
            }
        }
        if (this.currentUnit.side == 1) {
            // Random party members are drawn until a living one comes up. At least one unit must
            // have hp above 0, or this loop never ends.
            this.selectedIndex = GameUtil.randomInRange(0, this.playerUnits.length - 1);
            while (this.playerUnits[this.selectedIndex].hp <= 0) {
                this.selectedIndex = GameUtil.randomInRange(0, this.playerUnits.length - 1);
            }
            this.currentUnit.sprite.setOffset(this.playerUnits[this.selectedIndex].x, this.playerUnits[this.selectedIndex].y);
            this.selectedTarget = this.playerUnits[this.selectedIndex];
            this.nextState = 6;
        }
    }

    private void cycleTarget() {
        // The label is refreshed on every call, so the panel matches selectedIndex even when no
        // key is pressed.
        this.overlay.setText(this.enemyUnits[this.selectedIndex].label);
        // left or up: previous living enemy
        if (KeyState.consumeKey(4112) || KeyState.consumeKey(1028)) {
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
            this.overlay.setText(this.enemyUnits[this.selectedIndex].label);
        }
        // right or down: next living enemy
        if (KeyState.consumeKey(8256) || KeyState.consumeKey(2304)) {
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
            this.overlay.setText(this.enemyUnits[this.selectedIndex].label);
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
            if (KeyState.consumeKey(1028)) {
                itemMenu.selectPrevious();
                useSelectedItem();
            } else if (KeyState.consumeKey(2304)) {
                itemMenu.selectNext();
                useSelectedItem();
            } else if (KeyState.consumeKey(4112)) {

                // menuIndex wraps over seven categories, 0 to 6, and the list is rebuilt on each
                // change.
                menuIndex--;
                if (menuIndex < 0)
                    menuIndex = 6;

                buildItemList(menuIndex);

                useSelectedItem();

            } else if (KeyState.consumeKey(8256)) {

                menuIndex++;
                if (menuIndex > 6)
                    menuIndex = 0;

                buildItemList(menuIndex);

                useSelectedItem();

            }
            if (KeyState.consumeKey(49184)) {
                int ss = itemMenu.selected;
                currentEntry = rowEntries[ss];
                // A null slot in rowEntries leaves through state 1 instead of using an entry.
                if (currentEntry == null) {
                    nextState = 1;
                    return;
                }
                // effectQueue runs parallel to rowEntries: the same selected index gives the
                // GameState.variableIds slot.
                int sloty = ((Integer) effectQueue.elementAt(ss)).intValue();

                // A count of 0 or less means the entry must be bought. Its spacing is taken from
                // GameState.gold and the count is raised. If gold is too small, notice 4 is
                // shown in phase 24. A positive count skips the payment.
                if (GameState.variableIds[sloty] <= 0) {
                    if (GameState.gold >= currentEntry.spacing) {

                        GameState.variableIds[sloty]++;

                        GameState.gold -= currentEntry.spacing;

                        if (currentEntry.tail == -1) {
                            effect = null;
                        } else {
                            chapter = GameData.skills[currentEntry.tail];
                            // Low nibble 5 passes the enemy count to the animation; every other
                            // kind gets a plain one.
                            if ((currentEntry.mode & 15) == 5) {
                                effect = new SpriteAnimation(GameData.spriteImages[chapter.offset], true, enemyUnits.length);
                            } else {
                                effect = new SpriteAnimation(GameData.spriteImages[chapter.offset]);
                            }

                            effect.forceFrame(0);
                            effect.stop(-1);
                            effect.state = 0;
                        }

                        currentUnit.playItemCast();

                        // Only high nibble 16 or 32 chooses a target. With xs[14] set, kind 2
                        // picks the highest dead party member, and phase 23 follows if there is
                        // none. Otherwise it picks the highest living member, or the last unit
                        // when xs[10] is set. Kind 4 picks the highest living enemy.
                        if ((currentEntry.mode & 0xf0) == 16 || (currentEntry.mode & 0xf0) == 32) {
                            switch (currentEntry.mode & 15) {
                                case 2:
                                    selectedIndex = -1;
                                    if (currentEntry.xs[14] != 0) {
                                        for (int i = 0; i < playerUnits.length; i++) {
                                            if (playerUnits[i].dead) selectedIndex = i;
                                        }
                                        if (selectedIndex == -1) {
                                            canAttack = false;
                                            fadeLevel = 2;
                                            setPhase(23);
                                            return;
                                        }
                                    } else {
                                        for (int i = 0; i < playerUnits.length; i++) {
                                            if (playerUnits[i].hp > 0 || currentEntry.xs[10] != 0)
                                                selectedIndex = i;
                                        }
                                    }
                                    break;
                                case 3:
                                    selectedIndex = -1;
                                    if (currentEntry.xs[14] != 0) {
                                        for (int i = 0; i < playerUnits.length; i++) {
                                            if (playerUnits[i].dead) selectedIndex = i;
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

                    mode = 4;
                    setPhase(24);
                    return;
                }

                if (currentEntry.tail == -1) {
                    effect = null;
                } else {
                    chapter = GameData.skills[currentEntry.tail];
                    if ((currentEntry.mode & 15) == 5) {
                        effect = new SpriteAnimation(GameData.spriteImages[chapter.offset], true, enemyUnits.length);
                    } else {
                        effect = new SpriteAnimation(GameData.spriteImages[chapter.offset]);
                    }
                    effect.forceFrame(0);
                    effect.stop(-1);
                    effect.state = 0;
                }

                currentUnit.playItemCast();

                if ((currentEntry.mode & 0xf0) == 16 || (currentEntry.mode & 0xf0) == 32) {
                    switch (currentEntry.mode & 15) {
                        case 2:
                            selectedIndex = -1;
                            if (currentEntry.xs[14] != 0) {
                                for (int i = 0; i < playerUnits.length; i++) {
                                    if (playerUnits[i].dead) selectedIndex = i;
                                }
                                if (selectedIndex == -1) {
                                    canAttack = false;
                                    fadeLevel = 2;
                                    setPhase(23);
                                    return;
                                }
                            } else {
                                for (int i = 0; i < playerUnits.length; i++) {
                                    if (playerUnits[i].hp > 0 || currentEntry.xs[10] != 0) selectedIndex = i;
                                }
                            }
                            break;
                        case 3:
                            selectedIndex = -1;
                            if (currentEntry.xs[14] != 0) {
                                for (int i = 0; i < playerUnits.length; i++) {
                                    if (playerUnits[i].dead) selectedIndex = i;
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
            } else if (KeyState.consumeKey(65536)) {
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
                chapter = GameData.skills[currentEntry.tail];
                if ((currentEntry.mode & 15) == 5) {
                    effect = new SpriteAnimation(GameData.spriteImages[chapter.offset], true, playerUnits.length);
                } else {
                    effect = new SpriteAnimation(GameData.spriteImages[chapter.offset]);
                }
                effect.forceFrame(0);
                effect.stop(-1);
                effect.state = 1;
            }
            setPhase(15);
        }
    }

    private void handleSkillInput2() {
        if (this.currentUnit.side == 0) {
            if (!canAttack) {

                if (this.turnCount >= 4) {
                    canAttack = true;
                    this.turnCount = 0;
                } else if (!canAttack) {
                    this.turnCount++;
                }
            }

            // The skill list waits for the player as the item list does (phase 3 had no key
            // handling and used the first skill at once): up and down move the cursor and show
            // the skill's text, cancel goes back to the command menu, confirm uses the skill.
            if (KeyState.consumeKey(1028)) {
                skillMenu.moveUp();
                useSelectedSkill();
            } else if (KeyState.consumeKey(2304)) {
                skillMenu.moveDown();
                useSelectedSkill();
            } else if (KeyState.consumeKey(65536)) {
                canAttack = false;
                this.animator.visible = true;
                this.animator.resetAll();
                this.nextState = 20;
                fadeLevel = 2;
                return;
            }
            if (!KeyState.consumeKey(49184)) {
                return;
            }

            int sw = skillMenu.cursor;

            // The size guard keeps an empty skill list from being indexed by the cursor.
            if (skillIds.size() > 0) {
                chapter = GameData.skills[((Integer) skillIds.elementAt(sw)).intValue()];
                if (chapter.offset == -1) {
                    effect = null;
                } else {
                    if ((chapter.kind & 15) == 5 && chapter.count == 0) {
                        effect = new SpriteAnimation(GameData.spriteImages[chapter.offset], true, enemyUnits.length);
                    } else {
                        effect = new SpriteAnimation(GameData.spriteImages[chapter.offset]);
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
                                for (int i = 0; i < playerUnits.length; i++) {
                                    if (playerUnits[i].hp > 0) selectedIndex = i;
                                }
                                break;
                            case 3:
                                selectedIndex = -1;
                                if (chapter.indices[14] != 0) {
                                    for (int i = 0; i < playerUnits.length; i++) {
                                        if (playerUnits[i].dead) selectedIndex = i;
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
                                overlay.setText(enemyUnits[selectedIndex].label);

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
            int rand = GameUtil.randomInRange(0, GameData.unitData[this.currentUnit.dataIndex].skillIds.length - 1);
            int skillid = GameData.unitData[this.currentUnit.dataIndex].skillIds[rand];
            chapter = GameData.skills[skillid];
            if ((chapter.kind & 15) == 5 && chapter.count == 0) {
                effect = new SpriteAnimation(GameData.spriteImages[chapter.offset], true, playerUnits.length);
            } else {
                effect = new SpriteAnimation(GameData.spriteImages[chapter.offset]);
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
        if (KeyState.consumeKey(1028)) {
            // Up while on the down arm (2) returns to the centre. From any other position it moves
            // to the up arm. The other directions mirror this.
            if (go != 2) {
                go = 1;
            } else {
                go = 0;
            }
        // down
        } else if (KeyState.consumeKey(2304)) {
            if (go != 1) {
                go = 2;
            } else {
                go = 0;
            }
        // left
        } else if (KeyState.consumeKey(4112)) {
            if (go != 4) {
                go = 3;
            } else {
                go = 0;
            }
        // right
        } else if (KeyState.consumeKey(8256)) {
            if (go != 3) {
                go = 4;
            } else {
                go = 0;
            }
        // confirm
        } else if (KeyState.consumeKey(49184)) {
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
                // dead, and partyStats[49] is incremented.
                if (SmsPayCanvas.purchase((byte) 4)) {
                    GameState.partyStats[49]++;
                    for (int i = 0; i < enemyUnits.length; i++) {
                        enemyUnits[i].hp = 0;
                        enemyUnits[i].dead = true;
                    }
                    battleStarted = true;
                    goldGain = 11;
                }
            } else if (go == 3) {
                // The skill list keeps only skills whose kind's high nibble is neither 0 nor 0x30.
                this.skillMenu = new ScrollList(100, 140, 20, initialOffsets, initialScales, initialSpacing);
                this.skillIds = new Vector();

                int sz = GameState.events[currentUnit.dataIndex].skills.getSize();
                for (int i = 0; i < sz; ++i) {
                    int idx = ((Integer) (GameState.events[currentUnit.dataIndex]).skills.get(i)).intValue();
                    if ((GameData.skills[idx].kind & 0xf0) != 0 && (GameData.skills[idx].kind & 0xf0) != 0x30) {
                        ItemSlots row = new ItemSlots(this.skillMenu.count);
                        row.setItem(0, GameData.skills[idx].name);
                        this.skillMenu.addItem(row);
                        this.skillIds.addElement(new Integer(idx));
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
                            while (this.playerUnits[this.selectedIndex].hp <= 0) {
                                this.selectedIndex--;
                                if (this.selectedIndex < 0) {
                                    this.selectedIndex = this.playerUnits.length - 1;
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

    /**
     * Draws the shop list one row per item, 23 pixels apart, with the gold total at the bottom.
     * The row at index extraPoints is the highlighted one, framed by the same region drawn once
     * plain and once mirrored (transform 2).
     */
    private void drawShop(Graphics graphics) {
        backdrop.render(graphics);
        graphics.drawImage(goldIcon, 50, 220, 20);
        graphics.setColor(16774656);
        graphics.drawString(GameState.gold + "", 70, 218, 20);
        for (int i = 0; i < itemNames.length; i++) {
            graphics.setColor(255, 255, 255);
            if (extraPoints == i) {
                graphics.setColor(255, 155, 0);
                graphics.drawRegion(SaveMenu.highlightImage, 0, 0, 79, 20, 0, 41, 52 + i * 23, 20);
                graphics.drawRegion(SaveMenu.highlightImage, 0, 0, 79, 20, 2, 120, 52 + i * 23, 20);
            }
            graphics.drawString(itemNames[i], 60, 73 + i * 23, 36);
            // A price of 0 draws no price, so those rows show only the name.
            if (itemPrices[i] != 0) {
                graphics.drawImage(arrowImage2, 145, 54 + i * 23, 20);
                GameUtil.drawNumber(graphics, coinImage2, itemPrices[i], 185, 59 + i * 23, 24, 0);
            }
        }
        if (gameOver) {
            messageBox.paint(graphics);
        }
        drawBackground(graphics);
        overlay.draw(graphics, 16777215);
    }

    /**
     * Both confirm keys try to buy. Key 65536 gives up instead, showing the defeat message and
     * moving to state 21.
     */
    private void buyGold() {
        if (KeyState.consumeKey(32768)
                || KeyState.consumeKey(16384)) {
            // Paying 60000 gold revives the party and restarts the turn order
            if (GameState.gold >= 60000) {
                for (int i = 0; i < playerUnits.length; i++) {
                    playerUnits[i].dead = false;
                    playerUnits[i].hp = GameState.events[playerUnits[i].dataIndex].allValues()[0];
                }
                GameState.gold -= 60000;
                // All 9 turn slots and every unit's progress are cleared before the turn order is
                // rebuilt, so nothing from the lost fight carries over.
                for (int i = 0; i < 9; i++) {
                    cooldowns[i] = 0;
                    delays[i] = 0;
                    readyFlags[i] = false;
                    doneFlags[i] = false;
                }
                for (int i = 0; i < playerUnits.length; i++) {
                    playerUnits[i].nextTurn = 0;
                }
                for (int i = 0; i < enemyUnits.length; i++) {
                    enemyUnits[i].nextTurn = 0;
                }
                assignTurnOrder(delays, doneFlags);
                assignTurnOrder(cooldowns, readyFlags);
                // doneFlags[0] tells which array delays[0] indexes: player units when set, enemy
                // units otherwise.
                if (doneFlags[0]) {
                    currentUnit = playerUnits[delays[0]];
                    currentUnit.prepare();
                } else {
                    currentUnit = enemyUnits[delays[0]];
                    currentUnit.prepare();
                }
                if (currentUnit.side == 0) {
                    selectedTarget = currentUnit;
                }
                applyItemEffects(currentUnit);
                nextState = 1;
                KeyState.reset();
                System.out.println("买金了");
                return;
            }
            // Too little gold to revive leads to mode 27 and phase 24.
            mode = 27;
            setPhase(24);
            return;
        }
        if (KeyState.consumeKey(65536)) {
            messageBox = new DialogBubble("战斗失败,大侠请再接再厉！");
            nextState = 21;
        }
    }

    /**
     * True only if the highest level among enabled entries is exactly 2. With no enabled entry the
     * result stays -1, so it returns false.
     */
    private boolean isMaxLevel(int i) {
        byte maxPriority = -1;
        for (int j = 0; j < currentUnit.weaknesses.length; j++) {
            if (currentEntry.enabled[j]
                    && enemyUnits[i].weaknesses[j] > maxPriority) {
                maxPriority = enemyUnits[i].weaknesses[j];
            }
        }
        return maxPriority == 2;
    }

    /**
     * Applies the current entry's HP/MP change to the given units once, then advances their
     * movement queues. It sets nextState to 11 when all movement has ended.
     */
    private void applyGroupRecovery(BattleUnit[] units) {
        // This block runs once per use: the attacker's sprite is made visible at its end, which
        // closes this guard.
        if (!currentUnit.sprite.enabled && currentUnit.sprite.finished) {
            currentUnit.beginAction();
            // A looping entry used by the player side spends one unit of the stock that the
            // selected menu row maps to through effectQueue.
            if (currentEntry.looping && units[0].side == 0) {
                int iii = itemMenu.selected;
                iii = (Integer) effectQueue.elementAt(iii);
                GameState.variableIds[iii]--;
            }
            for (int i = 0; i < units.length; i++) {
                int[] values = new int[3];
                // When xs[14] is non-zero, only units flagged dead are affected, and their flag
                // is cleared. Otherwise only units without the flag are affected.
                if (currentEntry.xs[14] != 0) {
                    if (units[i].dead) {
                        values[1] = currentEntry.xs[0];
                        values[2] = 0;
                        if (values[1] > 0) {
                            units[i].effects.accept(values);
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
                            units[i].effects.accept(values);
                        }

                        // Values are capped only from above: player units use the event's
                        // allValues(), and others use unitData.
                        units[i].hp += currentEntry.xs[0];
                        units[i].mp += currentEntry.xs[1];
                        if (units[i].side == 0) {
                            if (units[i].hp > GameState.events[units[i].dataIndex].allValues()[0]) {
                                units[i].hp = GameState.events[units[i].dataIndex].allValues()[0];
                            }
                            if (units[i].mp > GameState.events[units[i].dataIndex].allValues()[1]) {
                                units[i].mp = GameState.events[units[i].dataIndex].allValues()[1];
                            }
                        } else {
                            if (units[i].hp > GameData.unitData[units[i].dataIndex].stats[0]) {
                                units[i].hp = GameData.unitData[units[i].dataIndex].stats[0];
                            }
                            if (units[i].mp > GameData.unitData[units[i].dataIndex].stats[1]) {
                                units[i].mp = GameData.unitData[units[i].dataIndex].stats[1];
                            }
                        }
                        units[i].dead = false;
                        // The sprite is moved back to the unit's home position before its motion
                        // restarts.
                        units[i].sprite.setOffset(units[i].x, units[i].y);
                        units[i].beginAction();

                    }
                } else {
                    if (!units[i].dead) {
                        values[1] = currentEntry.xs[0];
                        values[2] = 0;
                        if (values[1] > 0) {
                            units[i].effects.accept(values);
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
                            units[i].effects.accept(values);
                        }

                        units[i].hp += currentEntry.xs[0];
                        units[i].mp += currentEntry.xs[1];
                        if (units[i].side == 0) {
                            if (units[i].hp > GameState.events[units[i].dataIndex].allValues()[0]) {
                                units[i].hp = GameState.events[units[i].dataIndex].allValues()[0];
                            }
                            if (units[i].mp > GameState.events[units[i].dataIndex].allValues()[1]) {
                                units[i].mp = GameState.events[units[i].dataIndex].allValues()[1];
                            }
                        } else {
                            if (units[i].hp > GameData.unitData[units[i].dataIndex].stats[0]) {
                                units[i].hp = GameData.unitData[units[i].dataIndex].stats[0];
                            }
                            if (units[i].mp > GameData.unitData[units[i].dataIndex].stats[1]) {
                                units[i].mp = GameData.unitData[units[i].dataIndex].stats[1];
                            }
                        }
                    }
                }
            }
            currentUnit.sprite.enabled = true;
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
        if (currentUnit.sprite.enabled && !anyPendingMoves(units)) {
            this.nextState = 11;
            currentUnit.sprite.enabled = false;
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
                        currentUnit.playCast();
                        this.canAttack = false;
                        this.fadeLevel = 2;
                        this.nextState = 14;
                        return;
                    }
                    case 2: {
                        this.canAttack = false;
                        // In this mode, downed allies are the valid targets. With one or fewer,
                        // the last matching index is picked automatically and the turn ends.
                        if (currentEntry.xs[14] != 0) {
                            BattleUnit[] units = this.playerUnits;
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
                                currentUnit.playCast();
                                this.fadeLevel = 2;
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
                                currentUnit.playCast();
                                this.fadeLevel = 2;
                                this.nextState = 14;
                            }
                        }
                        // The keys are still checked after an automatic pick, so a press in the
                        // same frame can act on it.
                        if (KeyState.consumeKey(49184)) {
                            currentUnit.playCast();
                            this.fadeLevel = 2;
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
                        currentUnit.playCast();
                        this.canAttack = false;
                        this.fadeLevel = 2;
                        this.nextState = 14;
                        return;
                    }
                    case 4: {
                        this.canAttack = false;
                        if (countAlive(this.enemyUnits) > 0) {
                            cycleTarget();
                        } else {
                            for (int i = 0; i < this.enemyUnits.length; i++) {
                                if (this.enemyUnits[i].hp > 0) {
                                    this.selectedIndex = i;
                                }
                            }
                            currentUnit.playCast();
                            this.fadeLevel = 2;
                            this.nextState = 14;
                        }
                        if (KeyState.consumeKey(49184)) {
                            currentUnit.playCast();
                            this.fadeLevel = 2;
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
                        this.canAttack = false;
                        currentUnit.playCast();
                        this.fadeLevel = 2;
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
                        currentUnit.playCast();
                        this.nextState = 14;
                        return;
                    }
                    case 2: {
                        this.canAttack = false;
                        // The retry loop only ends if at least one unit in the array has HP above
                        // 0.
                        this.selectedIndex = GameUtil.randomInRange(0, enemyUnits.length - 1);
                        while (enemyUnits[this.selectedIndex].hp <= 0) {
                            this.selectedIndex = GameUtil.randomInRange(0, enemyUnits.length - 1);
                        }
                        currentUnit.playCast();
                        this.nextState = 14;
                        return;
                    }
                    case 3: {
                        currentUnit.playCast();
                        this.nextState = 14;
                        return;
                    }
                    case 4: {
                        this.canAttack = false;
                        this.selectedIndex = GameUtil.randomInRange(0, playerUnits.length - 1);
                        while (playerUnits[this.selectedIndex].hp <= 0) {
                            this.selectedIndex = GameUtil.randomInRange(0, playerUnits.length - 1);
                        }
                        currentUnit.playCast();
                        this.nextState = 14;
                        return;
                    }
                    case 5: {
                        currentUnit.playCast();
                        this.nextState = 14;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the chosen action once per frame, using the same nibble layout on chapter.kind. Kinds 1
     * to 3 run growth through runItemOnUnit or updateRound, and kinds 4 and 5 run damage.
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
                        updateRound(playerUnits);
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
                        updateRound(enemyUnits);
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

    private void runSkillOnUnit(BattleUnit target) {
        // The hit count is reset only at the start of an action. firstFrame is set back to true
        // when the action completes.
        if (this.firstFrame) {
            currentUnit.hits = 0;
            this.firstFrame = false;
        }

        if (currentUnit.sprite.finished) {
            currentUnit.beginAction();
            currentUnit.sprite.enabled = true;
        }

        int count = effect.renderer.countMarkers();
        for (int i = 0; i < count; i++) {
            int[] values = effect.renderer.findMarker(i);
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
            if (currentUnit.hits > 0) {
                this.damageDealt = true;
                applyStatusEffects(target);
            }
        }

        // The action ends only when the target's effects are drained, the attacker is shown, the
        // animation is finished and the blink has run out. The reset then clears effect, so this
        // must not be called again until a new effect is assigned.
        if (!hasEffects(target) && currentUnit.sprite.enabled && effect.finished) {
            if (this.blinkCount == 0) {
                currentUnit.hits = 0;
                if (target.effectType == 1 || target.effectType == 2) {
                    this.isReady = true;
                }
                this.firstFrame = true;
                this.isTransparent = false;
                this.bonus = 5;
                this.bossTimer = 0;
                this.firstFrame2 = false;
                effect = null;
                currentUnit.sprite.enabled = false;
                this.damageDealt = false;
            }
        }
    }

    private void runSkillOnAllUnits(BattleUnit[] units) {
        System.out.println("全体魔法");
        if (this.firstFrame) {
            currentUnit.hits = 0;
            this.firstFrame = false;
        }
        if (currentUnit.sprite.finished) {
            currentUnit.beginAction();
            currentUnit.sprite.enabled = true;
        }
        // With one animation per target, animation k drives units[k], so there must be no more
        // animations than units. Each animation only starts once its delay reaches zero.
        if (effect.multiple) {
            for (int k = 0; k < effect.renderers.length; k++) {
                if (effect.delays[k] <= 0) {
                    int count = effect.renderers[k].countMarkers();
                    for (int i = 0; i < count; i++) {
                        int[] values = effect.renderers[k].findMarker(i);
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
                    if (!this.damageDealt) {
                        if (currentUnit.hits > 0) {
                            this.damageDealt = true;
                            applyStatusEffectsToAll(units);
                        }
                    }
                }
            }
            updateHealEffects(currentUnit);
            advanceBlink();
        } else {
            // A single shared animation moves every unit by the same frame offset.
            int count = effect.renderer.countMarkers();
            for (int i = 0; i < count; i++) {
                int[] values = effect.renderer.findMarker(i);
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
                if (currentUnit.hits > 0) {
                    this.damageDealt = true;
                    applyStatusEffectsToAll(units);
                }
            }
        }

        // isReady becomes true if any target ends with effectType 1 or 2.
        if (!anyHasEffects(units) && currentUnit.sprite.enabled && effect.finished) {
            if (this.blinkCount == 0) {
                for (int j = 0; j < units.length; j++) {
                    if (units[j].effectType == 1 || units[j].effectType == 2) {
                        this.isReady = true;
                    }
                }
                this.firstFrame = true;
                this.isTransparent = false;
                this.bonus = 5;
                this.bossTimer = 0;
                this.firstFrame2 = false;
                effect = null;
                currentUnit.sprite.enabled = false;
                this.damageDealt = false;
            }
        }
    }

    /**
     * Rolls a hit against the target; on a hit computes the damage (scaled by
     * the given factor / 10), lets the target gain MP from it and queues the
     * damage number. A miss queues -1.
     */
    private void applyDamage2(int scale, BattleUnit target) {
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
            currentUnit.hits++;
            target.onHit();
            // Base damage is attack scaled by the chapter's indices[2] percent, minus defense. For
            // example, attack 50 at 120% is 60, and defense 20 leaves 40. A negative base still
            // counts as a hit (hits and onHit) but deals 0.
            if (currentUnit.attack * chapter.indices[2] / 100 - target.defense < 0) {
                target.lastDamage = 0;
            } else {
                int damage = currentUnit.attack * chapter.indices[2] / 100 - target.defense;
                // A player attacker keeps the highest affinity the target has among the chapter's
                // elements and applies it once after the loop. Any other attacker applies the race
                // rate and armour cuts separately for every element the chapter carries, so they
                // compound across elements.
                for (int i = 0; i < currentUnit.weaknesses.length; i++) {
                    if (currentUnit.side == 0) {
                        if (chapter.flags[i] && target.weaknesses[i] > affinity) {
                            affinity = target.weaknesses[i];
                        }
                    } else if (chapter.flags[i]) {
                        // Race rate 0 halves the damage and 2 doubles it. Equipment slots 1 to 4
                        // are checked, and each resisting piece multiplies by 3/4, so two
                        // resisting pieces leave 9/16.
                        switch (GameData.races[GameState.events[target.dataIndex].race].elementRates[i]) {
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
                            if (GameData.equipment[GameState.events[target.dataIndex].partIds[slot]].flagBits[i]) {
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
                int mpGain = values[1] * 100 * GameState.events[target.dataIndex].allValues()[1] / 100 / GameState.events[target.dataIndex].allValues()[0];
                target.mp += mpGain;
                if (target.mp > GameState.events[target.dataIndex].allValues()[1]) {
                    target.mp = GameState.events[target.dataIndex].allValues()[1];
                }
            } else {
                int mpGain = values[1] * 100 * GameData.unitData[target.dataIndex].stats[1] / 100 / GameData.unitData[target.dataIndex].stats[0];
                target.mp += mpGain;
                if (target.mp > GameData.unitData[target.dataIndex].stats[1]) {
                    target.mp = GameData.unitData[target.dataIndex].stats[1];
                }
            }
        } else {
            // A value of -1 marks a miss in the damage-number queue. The screen offsets are still
            // recorded, so the miss is shown at the target.
            values[1] = -1;
        }
        values[2] = target.sprite.x;
        values[3] = target.sprite.y;
        target.damageEffects.accept(values);
    }

    /** Queues the unit's current hit count for display. */
    private static void sendUnitStatus(BattleUnit unit) {
        int[] values = new int[2];
        values[1] = unit.hits;
        unit.comboEffects.accept(values);
    }

    /**
     * Like a damage skill, but frame field 2 feeds applyGrowth, and completion also waits for the
     * target's movement queue to empty.
     */
    private void runItemOnUnit(BattleUnit target) {
        if (currentUnit.sprite.finished) {
            currentUnit.beginAction();
            currentUnit.sprite.enabled = true;
        }
        int count = effect.renderer.countMarkers();
        for (int i = 0; i < count; i++) {
            int[] values = effect.renderer.findMarker(i);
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
        if (currentUnit.sprite.enabled && effect.finished && !hasPendingMoves(target)) {
            if (this.blinkCount == 0) {
                this.firstFrame = true;
                this.isTransparent = false;
                this.bonus = 5;
                this.bossTimer = 0;
                this.firstFrame2 = false;
                effect = null;
                currentUnit.sprite.enabled = false;
                this.damageDealt = false;
            }
        }
    }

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
                if (!this.isTransparent) {
                    // Anchor 17 is HCENTER | TOP, so centerX is the horizontal centre of
                    // the texture. The offset is static, so every FightScene shares the same
                    // value.
                    graphics2.drawImage(this.battleBackground, 0 + centerX, GameState.tempL, 17);
                }
                // The marker shows only for a side-0 unit whose itemEffects list is empty, and never
                // during state 22. Leaving currentUnit null skips it safely.
                if (this.currentUnit != null && this.currentUnit.side == 0 && this.currentUnit.itemEffects.getSize() == 0 && this.nextState != 22) {
                    graphics2.drawImage(this.bannerImage2, this.currentUnit.x, this.currentUnit.y - 10, 17);
                }
                // Background 2 draws each hitBoxes row as a one-pixel marker at columns 0 and 1,
                // coloured by column 5. A row with any other column-5 value keeps the colour of
                // the previous row, or the initial 255,0,0 for the first row. hitBoxes must be
                // non-null whenever backgroundIndex is 2.
                if (this.backgroundIndex == 2) {
                    Graphics graphics3 = graphics2;
                    graphics3.setColor(255, 0, 0);
                    for (int i = 0; i < this.hitBoxes.length; i++) {
                        switch (this.hitBoxes[i][5]) {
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
                        graphics3.drawRect(this.hitBoxes[i][0], this.hitBoxes[i][1], 1, 1);
                    }
                }
                Graphics graphics4 = graphics2;
                // The flash sequence runs six frames: steps 0 to 4 fill the whole screen, and step
                // 5 draws nothing and resets.
                if (this.flashActive) {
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
                        this.flashActive = false;
                    }
                }
                Graphics graphics5 = graphics2;
                // In state 22, bonus picks a sub-step from 0 to 5. The 12 x 13 grid of
                // 20-pixel tiles, anchored top-left, covers 240 x 260 pixels.
                if (this.nextState == 22) {
                    // Sub-step 0 paints the grid once, on the frame where backgroundDirty is set, and
                    // then clears the flag. Later frames in this sub-step draw no grid.
                    if (this.bonus == 0) {
                        if (this.backgroundDirty) {
                            for (int i3 = 0; i3 < 12; i3++) {
                                for (int i4 = 0; i4 < 13; i4++) {
                                    graphics5.drawImage(this.backgroundTile, 0 + (i3 * 20), 0 + (i4 * 20), 20);
                                }
                            }
                            this.backgroundDirty = false;
                        }
                    } else if (this.bonus == 1) {
                        for (int i5 = 0; i5 < 12; i5++) {
                            for (int i6 = 0; i6 < 13; i6++) {
                                graphics5.drawImage(this.backgroundTile, 0 + (i5 * 20), 0 + (i6 * 20), 20);
                            }
                        }
                        drawLines(graphics5);
                        this.battleBar.render(graphics5);
                    } else if (this.bonus == 2) {
                        for (int i7 = 0; i7 < 12; i7++) {
                            for (int i8 = 0; i8 < 13; i8++) {
                                graphics5.drawImage(this.backgroundTile, 0 + (i7 * 20), 0 + (i8 * 20), 20);
                            }
                        }
                        drawLines(graphics5);
                        Graphics graphics6 = graphics5;
                        // white outline drawn around the red text
                        graphics6.setColor(255, 255, 255);
                        // messageLength is the number of characters drawn from charBuffer. It must not
                        // exceed charBuffer.length, or drawChars throws. The eight one-pixel
                        // offsets around (120, 60) form the outline before the centred red copy is
                        // drawn on top.
                        graphics6.drawChars(this.charBuffer, 0, this.messageLength, 121, 60, 17);
                        graphics6.drawChars(this.charBuffer, 0, this.messageLength, 119, 60, 17);
                        graphics6.drawChars(this.charBuffer, 0, this.messageLength, 120, 61, 17);
                        graphics6.drawChars(this.charBuffer, 0, this.messageLength, 120, 59, 17);
                        graphics6.drawChars(this.charBuffer, 0, this.messageLength, 121, 61, 17);
                        graphics6.drawChars(this.charBuffer, 0, this.messageLength, 121, 59, 17);
                        graphics6.drawChars(this.charBuffer, 0, this.messageLength, 119, 61, 17);
                        graphics6.drawChars(this.charBuffer, 0, this.messageLength, 119, 59, 17);
                        graphics6.setColor(255, 0, 0);
                        graphics6.drawChars(this.charBuffer, 0, this.messageLength, 120, 60, 17);
                    } else if (this.bonus == 3) {
                        for (int i9 = 0; i9 < 12; i9++) {
                            for (int i10 = 0; i10 < 13; i10++) {
                                graphics5.drawImage(this.backgroundTile, 0 + (i9 * 20), 0 + (i10 * 20), 20);
                            }
                        }
                        drawLines(graphics5);
                        Graphics graphics7 = graphics5;
                        graphics7.setColor(255, 255, 255);
                        // This is the same outline as sub-step 2, shifted right by
                        // bossTimer pixels. For example, an index of 2 centres the
                        // text at x 122.
                        graphics7.drawChars(this.charBuffer, 0, this.messageLength, 121 + this.bossTimer, 60, 17);
                        graphics7.drawChars(this.charBuffer, 0, this.messageLength, 119 + this.bossTimer, 60, 17);
                        graphics7.drawChars(this.charBuffer, 0, this.messageLength, 120 + this.bossTimer, 61, 17);
                        graphics7.drawChars(this.charBuffer, 0, this.messageLength, 120 + this.bossTimer, 59, 17);
                        graphics7.drawChars(this.charBuffer, 0, this.messageLength, 121 + this.bossTimer, 61, 17);
                        graphics7.drawChars(this.charBuffer, 0, this.messageLength, 121 + this.bossTimer, 59, 17);
                        graphics7.drawChars(this.charBuffer, 0, this.messageLength, 119 + this.bossTimer, 61, 17);
                        graphics7.drawChars(this.charBuffer, 0, this.messageLength, 119 + this.bossTimer, 59, 17);
                        graphics7.setColor(255, 0, 0);
                        graphics7.drawChars(this.charBuffer, 0, this.messageLength, 120 + this.bossTimer, 60, 17);
                    } else if (this.bonus == 4) {
                        for (int i11 = 0; i11 < 12; i11++) {
                            for (int i12 = 0; i12 < 13; i12++) {
                                graphics5.drawImage(this.backgroundTile, 0 + (i11 * 20), 0 + (i12 * 20), 20);
                            }
                        }
                        drawLines(graphics5);
                    } else if (this.bonus == 5) {
                        // The whole grid is drawn 3 - bossTimer times over the same
                        // area. With an index of 3 or more, nothing is drawn.
                        for (int i13 = 0; i13 < 3 - this.bossTimer; i13++) {
                            for (int i14 = 0; i14 < 12; i14++) {
                                for (int i15 = 0; i15 < 13; i15++) {
                                    graphics5.drawImage(this.backgroundTile, 0 + (i14 * 20), 0 + (i15 * 20), 20);
                                }
                            }
                        }
                    }
                }
                Graphics graphics8 = graphics2;
                if (this.nextState == 22) {
                    if (this.bonus == 4) {
                        // In sub-step 4, a unit is left out only when it sits exactly on the
                        // active unit's position and the item's useType is 1. Any other useType
                        // draws every unit. chapter must be non-null here.
                        if (this.playerUnits.length >= 3 && (this.playerUnits[2].x != this.currentUnit.x || this.playerUnits[2].y != this.currentUnit.y || this.chapter.count != 1)) {
                            drawLeftUnit(graphics8, 2);
                        }
                        // Slot 0 is read without a length check, so both playerUnits and enemyUnits must
                        // hold at least one unit in state 22. Slots 1 and 2 are guarded by length.
                        if (this.playerUnits[0].x != this.currentUnit.x || this.playerUnits[0].y != this.currentUnit.y || this.chapter.count != 1) {
                            drawLeftUnit(graphics8, 0);
                        }
                        if (this.playerUnits.length >= 2 && (this.playerUnits[1].x != this.currentUnit.x || this.playerUnits[1].y != this.currentUnit.y || this.chapter.count != 1)) {
                            drawLeftUnit(graphics8, 1);
                        }
                        if (this.enemyUnits.length >= 3 && (this.enemyUnits[2].x != this.currentUnit.x || this.enemyUnits[2].y != this.currentUnit.y || this.chapter.count != 1)) {
                            drawRightUnit(graphics8, 2);
                        }
                        if (this.enemyUnits[0].x != this.currentUnit.x || this.enemyUnits[0].y != this.currentUnit.y || this.chapter.count != 1) {
                            drawRightUnit(graphics8, 0);
                        }
                        if (this.enemyUnits.length >= 2 && (this.enemyUnits[1].x != this.currentUnit.x || this.enemyUnits[1].y != this.currentUnit.y || this.chapter.count != 1)) {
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
                if (this.nextState == 22 && this.bonus == 4) {
                    Graphics graphics9 = graphics2;
                    drawEffects(graphics9);
                    drawSkillTargets(graphics9);
                }
                // Two values are taken from the Random each frame the background shows. This
                // advances the sequence, so later draws from this Random depend on how many such
                // frames have passed.
                if (!this.isTransparent) {
                    this.random.nextInt();
                    this.random.nextInt();
                }
                // The clip is reset to the full screen so that the state overlays below can reach
                // any part of the 240x320 area.
                graphics2.setClip(0, 0, 240, 320);
                switch (this.nextState) {
                    case 1:
                        Graphics graphics10 = graphics2;
                        if (this.currentUnit != null) {
                            // Each itemEffects entry is read as {height, value}. A negative value is
                            // drawn as its absolute value with coinImage, and any other value with
                            // attackIcon2. For example, {12, -35} draws 35 at y = y - 42.
                            // Integer.MIN_VALUE stays negative after negation.
                            for (int i16 = 0; i16 < this.currentUnit.itemEffects.getSize(); i16++) {
                                int[] iArr = (int[]) this.currentUnit.itemEffects.get(i16);
                                GameUtil.drawNumber(graphics10, iArr[1] < 0 ? this.coinImage : this.attackIcon2, iArr[1] < 0 ? -iArr[1] : iArr[1], this.currentUnit.x, (this.currentUnit.y - iArr[0]) - 30, 3, 0);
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
                        // The arrow is drawn only for side 0 and only while selectedIndex is a
                        // valid enemyUnits index.
                        if (this.currentUnit.side == 0 && this.selectedIndex < this.enemyUnits.length) {
                            graphics11.drawImage(this.attackIcon, this.enemyUnits[this.selectedIndex].x + 15, (this.enemyUnits[this.selectedIndex].y - 17) + (this.arrowTimer % 2), 17);
                        }
                        break;
                    case 4:
                        Graphics graphics14 = graphics2;
                        // blinkCounter cycles from 0 to 19. The test % 4 < 2 gives two frames on
                        // and two frames off for both the cell highlight and the one-pixel nudge
                        // of arrowImage3.
                        if (this.currentUnit.side != 1) {
                            this.blinkCounter++;
                            if (this.blinkCounter == 20) {
                                this.blinkCounter = 0;
                            }
                            this.backdrop.render(graphics14);
                            graphics14.setColor(13808887);
                            graphics14.fillRect(40, 33, 160, 20);
                            graphics14.setColor(15457023);
                            graphics14.setColor(16776192);
                            if (this.blinkCounter % 4 < 2) {
                                // Cells are 20 pixels wide starting at x 40, so a menuIndex of
                                // 0 to 7 stays within the 160-pixel bar.
                                graphics14.fillRect(40 + (this.menuIndex * 20), 33, 20, 20);
                            }
                            graphics14.drawImage(this.overlayImage, 120, 33, 17);
                            if (this.blinkCounter % 4 < 2) {
                                graphics14.drawImage(this.arrowImage3, 182, 37, 20);
                            } else {
                                graphics14.drawImage(this.arrowImage3, 183, 37, 20);
                            }
                            graphics14.drawImage(this.goldIcon, 50, 220, 20);
                            graphics14.setColor(16774656);
                            graphics14.drawString(new StringBuffer().append("").append(GameState.gold).toString(), 70, 218, 20);
                        }
                        break;
                    case 6:
                        Graphics graphics12 = graphics2;
                        // selectedIndex indexes enemyUnits when side 0 acts and playerUnits when side 1
                        // acts. It must be valid for whichever array is read.
                        if (this.currentUnit.side == 0) {
                            drawDamageNumbers(graphics12, this.enemyUnits[this.selectedIndex].x, this.enemyUnits[this.selectedIndex].y, this.enemyUnits[this.selectedIndex]);
                            drawComboCount(graphics12, this.currentUnit);
                        }
                        if (this.currentUnit.side == 1) {
                            drawDamageNumbers(graphics12, this.playerUnits[this.selectedIndex].x, this.playerUnits[this.selectedIndex].y, this.playerUnits[this.selectedIndex]);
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
                        if (this.currentUnit.side == 0 && ((this.chapter.kind & 0xf0) == 16 || (this.chapter.kind & 0xf0) == 32)) {
                            switch (this.chapter.kind & 0xf) {
                                case 2:
                                    if (this.selectedIndex < this.playerUnits.length) {
                                        graphics13.drawImage(this.attackIcon, this.playerUnits[this.selectedIndex].x + 15, (this.playerUnits[this.selectedIndex].y - 17) + (this.arrowTimer % 2), 17);
                                    }
                                    break;
                                case 4:
                                    if (this.selectedIndex < this.enemyUnits.length) {
                                        graphics13.drawImage(this.attackIcon, this.enemyUnits[this.selectedIndex].x + 15, (this.enemyUnits[this.selectedIndex].y - 17) + (this.arrowTimer % 2), 17);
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
                        // the other side, and 5 is all of the other side. For side 1, playerUnits and
                        // enemyUnits swap roles.
                        if (this.effect != null) {
                            if (this.currentUnit.side == 0 && ((this.currentEntry.mode & 0xf0) == 16
                                    || (this.currentEntry.mode & 0xf0) == 32 && !this.effect.finished)) {
                                switch (this.currentEntry.mode & 0xf) {
                                    case 1:
                                        this.effect.setOffset(this.currentUnit.x, this.currentUnit.y);
                                        this.effect.render(graphics15);
                                        break;
                                    case 2:
                                        this.effect.setOffset(this.playerUnits[this.selectedIndex].x, this.playerUnits[this.selectedIndex].y);
                                        this.effect.render(graphics15);
                                        break;
                                    case 3:
                                        for (int i = 0; i < this.playerUnits.length; i++) {
                                            this.effect.setOffset(this.playerUnits[i].x, this.playerUnits[i].y);
                                            // skills with params[14] set are drawn on dead allies only
                                            if (this.currentEntry.xs[14] != 0) {
                                                if (this.playerUnits[i].dead) {
                                                    this.effect.render(graphics15);
                                                }
                                            } else if (!this.playerUnits[i].dead) {
                                                this.effect.render(graphics15);
                                            }
                                        }
                                        break;
                                    case 4:
                                        this.effect.setOffset(this.enemyUnits[this.selectedIndex].x, this.enemyUnits[this.selectedIndex].y);
                                        this.effect.render(graphics15);
                                        break;
                                    case 5:
                                        // Only enemyUnits lengths of 1, 2 and 3 are handled. Each
                                        // living foe gets renderFrame with its own slot number,
                                        // and dead foes are skipped.
                                        if (this.enemyUnits.length == 3) {
                                            this.effect.setOffset(this.enemyUnits[2].x, this.enemyUnits[2].y);
                                            if (!this.enemyUnits[2].dead) {
                                                this.effect.renderLayer(graphics15, 2);
                                            }
                                            this.effect.setOffset(this.enemyUnits[0].x, this.enemyUnits[0].y);
                                            if (!this.enemyUnits[0].dead) {
                                                this.effect.renderLayer(graphics15, 0);
                                            }
                                            this.effect.setOffset(this.enemyUnits[1].x, this.enemyUnits[1].y);
                                            if (!this.enemyUnits[1].dead) {
                                                this.effect.renderLayer(graphics15, 1);
                                            }
                                            break;
                                        }
                                        if (this.enemyUnits.length == 2) {
                                            this.effect.setOffset(this.enemyUnits[0].x, this.enemyUnits[0].y);
                                            if (!this.enemyUnits[0].dead) {
                                                this.effect.renderLayer(graphics15, 0);
                                            }
                                            this.effect.setOffset(this.enemyUnits[1].x, this.enemyUnits[1].y);
                                            if (!this.enemyUnits[1].dead) {
                                                this.effect.renderLayer(graphics15, 1);
                                            }
                                            break;
                                        }
                                        if (this.enemyUnits.length == 1) {
                                            this.effect.setOffset(this.enemyUnits[0].x, this.enemyUnits[0].y);
                                            if (!this.enemyUnits[0].dead) {
                                                this.effect.renderLayer(graphics15, 0);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // On the side-1 path, case 3 and case 5 skip dead units, while cases
                            // 1, 2 and 4 draw whatever unit is selected.
                            if (this.currentUnit.side == 1 && ((this.currentEntry.mode & 0xf0) == 16 || (this.currentEntry.mode & 0xf0) == 32)) {
                                switch (this.currentEntry.mode & 0xf) {
                                    case 1:
                                        this.effect.setOffset(this.currentUnit.x, this.currentUnit.y);
                                        this.effect.render(graphics15);
                                        break;
                                    case 2:
                                        this.effect.setOffset(this.enemyUnits[this.selectedIndex].x, this.enemyUnits[this.selectedIndex].y);
                                        this.effect.render(graphics15);
                                        break;
                                    case 3:
                                        for (int i = 0; i < this.enemyUnits.length; i++) {
                                            this.effect.setOffset(this.enemyUnits[i].x, this.enemyUnits[i].y);
                                            if (!this.enemyUnits[i].dead) {
                                                this.effect.render(graphics15);
                                            }
                                        }
                                        break;
                                    case 4:
                                        this.effect.setOffset(this.playerUnits[this.selectedIndex].x, this.playerUnits[this.selectedIndex].y);
                                        this.effect.render(graphics15);
                                        break;
                                    case 5:
                                        for (int i = 0; i < this.playerUnits.length; i++) {
                                            this.effect.setOffset(this.playerUnits[i].x, this.playerUnits[i].y);
                                            if (!this.playerUnits[i].dead) {
                                                this.effect.renderLayer(graphics15, i);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        Graphics graphics16 = graphics2;
                        // The number pass runs whether or not effect is null. Unlike the
                        // effect pass, it also draws over dead units in the all-target cases.
                        if (this.currentUnit.side == 0 && ((this.currentEntry.mode & 0xf0) == 16 || (this.currentEntry.mode & 0xf0) == 32)) {
                            switch (this.currentEntry.mode & 0xf) {
                                case 1:
                                    drawHitDigits(graphics16, this.currentUnit.x, this.currentUnit.y, this.currentUnit);
                                    break;
                                case 2:
                                    drawHitDigits(graphics16, this.playerUnits[this.selectedIndex].x, this.playerUnits[this.selectedIndex].y, this.playerUnits[this.selectedIndex]);
                                    break;
                                case 3:
                                    for (int i = 0; i < this.playerUnits.length; i++) {
                                        drawHitDigits(graphics16, this.playerUnits[i].x, this.playerUnits[i].y, this.playerUnits[i]);
                                    }
                                    break;
                                case 4:
                                    drawDamageNumbers(graphics16, this.enemyUnits[this.selectedIndex].x, this.enemyUnits[this.selectedIndex].y, this.enemyUnits[this.selectedIndex]);
                                    // drawComboCount is called only on the side-0 damage paths,
                                    // never on the side-1 paths.
                                    drawComboCount(graphics16, this.currentUnit);
                                    break;
                                case 5:
                                    for (int i = 0; i < this.enemyUnits.length; i++) {
                                        drawDamageNumbers(graphics16, this.enemyUnits[i].x, this.enemyUnits[i].y, this.enemyUnits[i]);
                                    }
                                    drawComboCount(graphics16, this.currentUnit);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (this.currentUnit.side == 1 && ((this.currentEntry.mode & 0xf0) == 16 || (this.currentEntry.mode & 0xf0) == 32)) {
                            switch (this.currentEntry.mode & 0xf) {
                                case 1:
                                    drawHitDigits(graphics16, this.currentUnit.x, this.currentUnit.y, this.currentUnit);
                                    break;
                                case 2:
                                    drawHitDigits(graphics16, this.enemyUnits[this.selectedIndex].x, this.enemyUnits[this.selectedIndex].y, this.enemyUnits[this.selectedIndex]);
                                    break;
                                case 3:
                                    for (int i = 0; i < this.enemyUnits.length; i++) {
                                        drawHitDigits(graphics16, this.enemyUnits[i].x, this.enemyUnits[i].y, this.enemyUnits[i]);
                                    }
                                    break;
                                case 4:
                                    drawDamageNumbers(graphics16, this.playerUnits[this.selectedIndex].x, this.playerUnits[this.selectedIndex].y, this.playerUnits[this.selectedIndex]);
                                    break;
                                case 5:
                                    for (int i = 0; i < this.playerUnits.length; i++) {
                                        drawDamageNumbers(graphics16, this.playerUnits[i].x, this.playerUnits[i].y, this.playerUnits[i]);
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
                        // marks every foe. The label drawn for isMaxLevel sits at the
                        // arrow's unbobbed position.
                        if (this.currentUnit.side == 0 && ((this.currentEntry.mode & 0xf0) == 16 || (this.currentEntry.mode & 0xf0) == 32)) {
                            switch (this.currentEntry.mode & 0xf) {
                                case 2:
                                    if (this.selectedIndex < this.playerUnits.length) {
                                        graphics17.drawImage(this.attackIcon, this.playerUnits[this.selectedIndex].x + 15, (this.playerUnits[this.selectedIndex].y - 17) + (this.arrowTimer % 2), 17);
                                    }
                                    break;
                                case 4:
                                    if (this.selectedIndex < this.enemyUnits.length) {
                                        graphics17.drawImage(this.attackIcon, this.enemyUnits[this.selectedIndex].x + 15, (this.enemyUnits[this.selectedIndex].y - 17) + (this.arrowTimer % 2), 17);
                                        if (isMaxLevel(this.selectedIndex)) {
                                            graphics17.setColor(255, 0, 0);
                                            graphics17.drawString("\u514b\u5236", this.enemyUnits[this.selectedIndex].x + 15, this.enemyUnits[this.selectedIndex].y - 17, 20);
                                        }
                                    }
                                    break;
                                case 5:
                                    for (int i = 0; i < this.enemyUnits.length; i++) {
                                        graphics17.drawImage(this.attackIcon, this.enemyUnits[i].x + 15, (this.enemyUnits[i].y - 17) + (this.arrowTimer % 2), 17);
                                        if (isMaxLevel(i)) {
                                            graphics17.setColor(255, 0, 0);
                                            graphics17.drawString("\u514b\u5236", this.enemyUnits[i].x + 15, this.enemyUnits[i].y - 17, 20);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 16:
                        this.messageBox.paint(graphics2);
                        break;
                    case 17:
                        this.buttonDown.render(graphics2);
                        if (this.needsRefresh) {
                            drawPanel(graphics2);
                        }
                        Graphics graphics18 = graphics2;
                        // rewardStep selects the page: 0 shows experience or a learned skill
                        // depending on actorKind, 1 shows gold, 2 and 3 show message, and 4
                        // blacks out the screen. Pages 0 to 3 draw text only once isDirty is
                        // set.
                        switch (this.rewardStep) {
                            case 0:
                                if (this.currentIndex < this.playerUnits.length) {
                                    graphics18.drawImage(this.digitImages[this.playerUnits[this.currentIndex].dataIndex], 120, 80, 3);
                                }
                                switch (this.actorKind) {
                                    case 0:
                                        if (this.isDirty) {
                                            graphics18.setColor(16777215);
                                            // Text rows hang off the portrait height. With a
                                            // 64-pixel portrait, the label's bottom is at 154
                                            // (anchor 33 is HCENTER | BOTTOM) and the number's top
                                            // is at 166.
                                            graphics18.drawString("\u83b7\u5f97\u7ecf\u9a8c", 120,
                                                    150 + this.digitImages[this.currentIndex].getHeight() - 60, 33);
                                            // When switches[350] is set, the shown experience is
                                            // multiplied by coinPerLevel. For example, 40 with
                                            // the default multiplier of 5 shows 200.
                                            if (GameState.switches[350]) {
                                                GameUtil.drawNumber(graphics18, this.coinImage, this.coinReward * this.coinPerLevel, 120,
                                                        150 + this.digitImages[this.currentIndex].getHeight() + 10 + 2 - 60, 17, 0);
                                            } else {
                                                GameUtil.drawNumber(graphics18, this.coinImage, this.coinReward, 120,
                                                        150 + this.digitImages[this.currentIndex].getHeight() + 10 + 2 - 60, 17, 0);
                                            }
                                            if (this.actedFlags[this.currentIndex]) {
                                                graphics18.drawString("\u7b49\u7ea7\u5347\u81f3", 120,
                                                        150 + this.digitImages[this.currentIndex].getHeight() + 53 - 60, 33);
                                                // The level number is always placed at y 195,
                                                // whatever the portrait height.
                                                GameUtil.drawNumber(graphics18, this.coinImage, GameState.events[this.playerUnits[this.currentIndex].dataIndex].level, 120, 195,
                                                        17, 0);
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (this.isDirty) {
                                            graphics18.setColor(16777215);
                                            graphics18.drawString("\u4e60\u5f97\u6280\u80fd", 120,
                                                    150 + this.digitImages[this.currentIndex].getHeight() - 60, 33);
                                            graphics18.setClip(0, 0, 240, 320);
                                            graphics18.setColor(8599602);
                                            graphics18.drawString(this.message, 120,
                                                    150 + this.digitImages[this.currentIndex].getHeight() + 10 + 2 - 60, 17);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                if (this.isDirty) {
                                    graphics18.setColor(16777215);
                                    graphics18.drawString("\u83b7\u5f97\u91d1\u94b1", 120,
                                            150 + this.digitImages[this.currentIndex].getHeight() - 60, 33);
                                    // When switches[351] is set, the shown gold is multiplied by
                                    // bonusRate. For example, 25 with the default multiplier
                                    // of 10 shows 250.
                                    if (GameState.switches[351]) {
                                        GameUtil.drawNumber(graphics18, this.coinImage, this.baseReward * this.bonusRate, 120,
                                                150 + this.digitImages[this.currentIndex].getHeight() + 10 + 2 - 60, 17, 0);
                                    } else {
                                        GameUtil.drawNumber(graphics18, this.coinImage, this.baseReward, 120,
                                                150 + this.digitImages[this.currentIndex].getHeight() + 10 + 2 - 60, 17, 0);
                                    }
                                }
                                break;
                            case 2:
                                if (this.isDirty) {
                                    graphics18.setClip(0, 0, 240, 320);
                                    graphics18.setColor(16777215);
                                    graphics18.drawString("\u83b7\u5f97\u7269\u54c1", 120,
                                            150 + this.digitImages[this.currentIndex].getHeight() - 60, 33);
                                    graphics18.setColor(8599602);
                                    graphics18.drawString(this.message, 120,
                                            150 + this.digitImages[this.currentIndex].getHeight() + 10 + 2 - 60, 17);
                                }
                                break;
                            case 3:
                                if (this.isDirty) {
                                    graphics18.setClip(0, 0, 240, 320);
                                    graphics18.setColor(16777215);
                                    graphics18.drawString("\u83b7\u5f97\u7269\u54c1", 120,
                                            150 + this.digitImages[this.currentIndex].getHeight() - 60, 33);
                                    graphics18.setColor(8599602);
                                    graphics18.drawString(this.message, 120,
                                            150 + this.digitImages[this.currentIndex].getHeight() + 10 + 2 - 60, 17);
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
                        // escaping chooses which of the two shortage messages appears.
                        graphics19.drawString(this.escaping ? "\u6c14\u529b\u4e0d\u8db3\uff01"
                                : "\u8840\u91cf\u4e0d\u8db3\uff01", 120, 150, 17);
                        break;
                    case 19:
                        this.messageBox.paint(graphics2);
                        break;
                    case 21:
                        this.buttonDown.render(graphics2);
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
                        drawShop(graphics2);
                        break;
                    case 27:
                        Graphics graphics21 = graphics2;
                        BoxPainter.drawPanel(graphics2, 20, 65, 200, 200);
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
                // The command menu and move menu draw in every state except 16, unless gameOver
                // is set.
                if (this.nextState != 16 && !this.gameOver) {
                    if (this.needsRefresh) {
                        drawPanel(graphics2);
                    }
                    this.animator.paintMenu(graphics2);
                    graphics2.setColor(255, 255, 255);
                    if (this.animator.visible) {
                        // enemyAction counts frames while animator is visible and wraps from 4
                        // back to 0, so it stays between 0 and 3 after each frame.
                        this.enemyAction++;
                        // The indicator animates only while the active unit's energy equals the
                        // second entry of allValues() for its events record.
                        if (GameState.events[this.currentUnit.dataIndex].allValues()[1] == this.currentUnit.mp) {
                            this.buttonHelp.update();
                            this.buttonHelp.render(graphics2);
                        }
                        System.out.println("\u5fc5\u6740\u6ee1\u4e86!!!!");
                        if (this.enemyAction == 4) {
                            this.enemyAction = 0;
                        }
                    }
                }
                // The skill list is hidden while one of the state 23 or 24 messages is shown.
                if (this.canAttack && this.nextState != 23 && this.nextState != 24) {
                    // Phase 3 shows the skill list (ScrollList draws at 3,3) where the item list goes.
                    if (this.nextState == 3) {
                        graphics2.translate(38, 53);
                        this.skillMenu.paint(graphics2, 0, 0);
                        graphics2.translate(-38, -53);
                    } else {
                        this.itemMenu.paintList(graphics2, 41, 56, true);
                    }
                }
                if (this.nextState == 24) {
                    Graphics graphics22 = graphics2;
                    graphics22.setClip(0, 0, 240, 320);
                    BoxPainter.drawPanel(graphics22, 70, 145, 100, 30);
                    graphics22.setColor(2236962);
                    graphics22.drawString("\u91d1\u94b1\u4e0d\u8db3\uff01", 120, 150, 17);
                }
                if (this.nextState == 26) {
                    Graphics graphics23 = graphics2;
                    this.buttonDown.render(graphics23);
                    graphics23.setColor(255, 255, 255);
                    if (this.buyChoice == 0) {
                        // The panel is rebuilt only when buyChoice is 0. Values of 1 and above reuse
                        // the panel built on that frame.
                        this.confirmDialog = new HelpText(160, 110, "\u662f\u5426\u8d2d\u4e7080000\u91d1\u5e01?");
                        this.confirmDialog.setTextColor(16777215);
                        this.confirmDialog.paint(graphics23, 40, 65);
                        graphics23.drawString("\u662f", 80, 180, 17);
                        graphics23.drawString("\u5426", 160, 180, 17);
                    } else if (this.buyChoice == 1) {
                        this.confirmDialog.setTextColor(16777215);
                        this.confirmDialog.paint(graphics23, 40, 65);
                        graphics23.drawString("\u662f", 80, 180, 17);
                        graphics23.drawString("\u5426", 160, 180, 17);
                    } else if (this.buyChoice >= 2) {
                        this.confirmDialog.setTextColor(16777215);
                        this.confirmDialog.paint(graphics23, 40, 65);
                        graphics23.drawString("\u662f", 80, 180, 17);
                        graphics23.drawString("\u5426", 160, 180, 17);
                    }
                    graphics23.drawImage(this.goldIcon, 50, 220, 20);
                    graphics23.setColor(16774656);
                    graphics23.drawString(new StringBuffer().append("").append(GameState.gold).toString(), 70, 218, 20);
                }
                if (this.actionReady) {
                    Graphics graphics24 = graphics2;
                    // popup phases: 0 opening delay, 1 shown, 2 closing delay
                    switch (this.fadeLevel) {
                        // The opening delay lasts four frames before the dialog appears.
                        case 0:
                            this.popupTicks++;
                            if (this.popupTicks >= 4) {
                                this.popupTicks = 0;
                                this.fadeLevel = 1;
                            }
                            break;
                        case 1:
                            drawBackground(graphics24);
                            this.overlay.draw(graphics24, 16777215);
                            break;
                        // The closing delay lasts three frames. It then hides the popup and resets
                        // the phase to 0, so the next showing starts with the opening delay again.
                        case 2:
                            this.popupTicks++;
                            if (this.popupTicks >= 3) {
                                this.popupTicks = 0;
                                this.fadeLevel = 0;
                                this.actionReady = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The transition is updated and drawn last so it covers everything drawn earlier
                // this frame.
                if (this.nextState == 20) {
                    this.buttonClose.update();
                    this.buttonClose.render(graphics2);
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
            g.fillArc(10 + i * 78, 247, 62, 62, 10, (GameState.events[playerUnits[i].dataIndex].allValues()[1] - playerUnits[i].mp) * 360 / GameState.events[playerUnits[i].dataIndex].allValues()[1]);
            g.setColor(0x3343A3);
        }
        barEffect.render(g);
        g.setColor(0xF7FFCC);
        for (i = 0; i < playerUnits.length; i++) {
            // A negative sweep runs clockwise from 215 degrees over the lost share of HP. For
            // example, max 100 and hp 75 give -90.
            g.fillArc(23 + i * 78 - 1, 259, 46, 46, 215, -(GameState.events[playerUnits[i].dataIndex].allValues()[0] - playerUnits[i].hp) * 360 / GameState.events[playerUnits[i].dataIndex].allValues()[0]);
            System.out.println(new StringBuffer().append(-(GameState.events[playerUnits[i].dataIndex].allValues()[0] - playerUnits[i].hp) * 360 / GameState.events[playerUnits[i].dataIndex].allValues()[0]).append("这个是第").append(i).append("个血圆的值").toString());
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
            // The active unit is matched by dataIndex, so every slot sharing that type bounces.
            if ((currentUnit != null) && (currentUnit.dataIndex == playerUnits[i].dataIndex)) {
                // The cycle is 12 frames. Step 0 lifts the portrait by twice bounceOffset (4 px),
                // step 2 by bounceOffset (2 px), and steps 1 and 3 rest.
                if (animStep == 0) {
                    // digitImages is indexed by dataIndex here.
                    g.drawImage(digitImages[playerUnits[i].dataIndex], 26 + i * 78, 265 - (bounceOffset << 1), 20);
                } else {
                    if (animStep == 1) {
                        g.drawImage(digitImages[playerUnits[i].dataIndex], 26 + i * 78, 265, 20);
                    } else {
                        if (animStep == 2) {
                            g.drawImage(digitImages[playerUnits[i].dataIndex], 26 + i * 78, 265 - bounceOffset, 20);
                        } else {
                            if (animStep == 3) {
                                g.drawImage(digitImages[playerUnits[i].dataIndex], 26 + i * 78, 265, 20);
                            }
                        }
                    }
                }
            } else {
                g.drawImage(digitImages[playerUnits[i].dataIndex], 26 + i * 78, 265, 20);
            }
        }
        for (i = 0; i < playerUnits.length; i++) {
            GameUtil.drawNumberRightIcon(g, arrowImage, barFill, playerUnits[i].hp, GameState.events[playerUnits[i].dataIndex].allValues()[0], 40 + i * 78, 307, 20, 0);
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
                    drawDamageNumbers(g, enemyUnits[selectedIndex].sprite.x, enemyUnits[selectedIndex].sprite.y, enemyUnits[selectedIndex]);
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
     * Dead units draw their own effect and are skipped, except in the per-target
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
                        if (!(playerUnits[i].dead)) {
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
                                if (!(enemyUnits[2].dead)) {
                                    effect.renderLayer(g, 2);
                                }
                                effect.setOffset(enemyUnits[0].x, enemyUnits[0].y);
                                if (!(enemyUnits[0].dead)) {
                                    effect.renderLayer(g, 0);
                                }
                                effect.setOffset(enemyUnits[1].x, enemyUnits[1].y);
                                if (!(enemyUnits[1].dead)) {
                                    effect.renderLayer(g, 1);
                                }
                            } else {
                                if (enemyUnits.length == 2) {
                                    effect.setOffset(enemyUnits[0].x, enemyUnits[0].y);
                                    if (!(enemyUnits[0].dead)) {
                                        effect.renderLayer(g, 0);
                                    }
                                    effect.setOffset(enemyUnits[1].x, enemyUnits[1].y);
                                    if (!(enemyUnits[1].dead)) {
                                        effect.renderLayer(g, 1);
                                    }
                                } else {
                                    if (enemyUnits.length == 1) {
                                        effect.setOffset(enemyUnits[0].x, enemyUnits[0].y);
                                        if (!(enemyUnits[0].dead)) {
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
                        if (!(enemyUnits[i].dead)) {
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
                                if (!(playerUnits[2].dead)) {
                                    effect.renderLayer(g, 2);
                                }
                                effect.setOffset(playerUnits[0].x, playerUnits[0].y);
                                if (!(playerUnits[0].dead)) {
                                    effect.renderLayer(g, 0);
                                }
                                effect.setOffset(playerUnits[1].x, playerUnits[1].y);
                                if (!(playerUnits[1].dead)) {
                                    effect.renderLayer(g, 1);
                                }
                            } else {
                                if (playerUnits.length == 2) {
                                    effect.setOffset(playerUnits[0].x, playerUnits[0].y);
                                    if (!(playerUnits[0].dead)) {
                                        effect.renderLayer(g, 0);
                                    }
                                    effect.setOffset(playerUnits[1].x, playerUnits[1].y);
                                    if (!(playerUnits[1].dead)) {
                                        effect.renderLayer(g, 1);
                                    }
                                } else {
                                    if (playerUnits.length == 1) {
                                        effect.setOffset(playerUnits[0].x, playerUnits[0].y);
                                        if (!(playerUnits[0].dead)) {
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
    private void drawDamageNumbers(Graphics g, int x, int y, BattleUnit unit) {
		
        if (flashActive) {
            floating = true;
            flashCount = 0;
            floatX = x;
            floatY = y;
        }
        if (floating) {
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
                floating = false;
                flashCount = 0;
            }
        }
        for (int i = 0; i < unit.damageEffects.getSize(); i++) {
            int[] arr;
            // Entry layout is {rise, value, x, y}. A negative value draws the dodge text instead
            // of digits. A rise above 7 switches to the bannerImage digits. x moves left by half
            // the rise, e.g. rise 10 gives 5 px.
            if ((arr = (int[]) unit.damageEffects.get(i))[1] >= 0) {
                GameUtil.drawNumberShaken(g, arr[0] > 7 ? bannerImage : coinImage, arr[1], arr[2] - (arr[0] >> 1), arr[3] - arr[0] - 30, 3, 0);
            } else {
                GameUtil.drawOutlinedString(g, "闪避", arr[2], arr[3] - arr[0] - 30, 20, 0xff00, 0);
            }
        }
    }

    private void drawComboCount(Graphics g, BattleUnit unit) {
        System.out.println(new StringBuffer().append("连击数!!!!!!!!!!").append(unit.comboEffects.getSize()).toString());
        int[] arr;
        // Every entry is drawn at the same spot (180, 40), so only the last one stays visible.
        // Anchor 6 is VCENTER|LEFT.
        for (int i = 0; i < unit.comboEffects.getSize(); i++) {
            arr = (int[]) unit.comboEffects.get(i);
            GameUtil.drawNumber(g, bannerImage, arr[1], 180, 40, 10, 0);
            g.drawImage(combatWordsImage, 180, 40, 6);
        }
    }

    private void drawHitDigits(Graphics g, int x, int y, BattleUnit unit) {
        for (int i = 0; i < unit.effects.getSize(); i++) {
            int[] damageInfo;
            damageInfo = (int[]) unit.effects.get(i);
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
    private void drawComboText(Graphics g, int effectType, BattleUnit unit) {
		
        switch (effectType) {
            case 1: {
                if (unit.effectTimer > 3) {
                    // Eight black copies at 1 px offsets form an outline, and the white copy is
                    // drawn last on top. Anchor 0x41 is BASELINE|HCENTER, 80 px above the unit.
                    g.setColor(0, 0, 0);
                    g.drawString(unit.effectName, unit.x + 1, unit.y - 80, 0x41);
                    g.drawString(unit.effectName, unit.x, unit.y - 80 + 1, 0x41);
                    g.drawString(unit.effectName, unit.x - 1, unit.y - 80, 0x41);
                    g.drawString(unit.effectName, unit.x, unit.y - 80 - 1, 0x41);
                    g.drawString(unit.effectName, unit.x + 1, unit.y - 80 + 1, 0x41);
                    g.drawString(unit.effectName, unit.x - 1, unit.y - 80 - 1, 0x41);
                    g.drawString(unit.effectName, unit.x + 1, unit.y - 80 - 1, 0x41);
                    g.drawString(unit.effectName, unit.x - 1, unit.y - 80 + 1, 0x41);
                    g.setColor(255, 255, 255);
                    g.drawString(unit.effectName, unit.x, unit.y - 80, 0x41);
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
     * An index past the array end is ignored. damageTable shifts enemies left. The offset is set
     * only when the shift is positive, so a zero shift keeps the sprite's earlier offset.
     */
    private void drawRightUnit(Graphics g, int i) {
        if (i >= enemyUnits.length) {
            return;
        }
        BattleUnit unit;
        // Dead units skip every state check below and advance one frame per render.
        if ((unit = enemyUnits[i]).dead) {
            unit.deadSprite.setOffset(unit.x - damageTable[i], unit.y);
            unit.deadSprite.setBaseY(0, GameState.tempL);
            unit.deadSprite.render(g);
            unit.deadSprite.update();
        } else {
            if (nextState != 13) {
                if (damageTable[i] > 0) {
                    unit.sprite.setOffset(unit.x - damageTable[i], unit.y);
                }
                unit.sprite.setBaseY(0, GameState.tempL);
                // In state 6 the shadow under the acting unit is hidden. The unit is matched by
                // position, not by reference.
                if (currentUnit == null || nextState != 6 || currentUnit.x != unit.x || currentUnit.y != unit.y) {
                    g.drawImage(iconCross, unit.sprite.x, unit.sprite.y + 5, 33);
                }
				
                if (isReady) {
                    drawComboText(g, unit.effectType, unit);
                }
                if (nextState != 6 && nextState != 13 && nextState != 14) {
                    // Status animations are hidden in states 6, 13 and 14. They are drawn before
                    // the sprite so the sprite covers them.
                    for (int j = 0; j < unit.statusList.getSize(); j++) {

                        // One animation object is shared per status id. It is moved, drawn and
                        // advanced for each unit carrying it, so two units with one status advance
                        // it twice a frame. Enemy status sits 30 px right of the unit.
                        GameData.animatedItems[((Integer) unit.statusList.get(j)).intValue()].animation.setOffset(unit.x + 30, unit.y);
                        GameData.animatedItems[((Integer) unit.statusList.get(j)).intValue()].animation.render(g);
                        GameData.animatedItems[((Integer) unit.statusList.get(j)).intValue()].animation.update();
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
                        unit.sprite.setBaseY(0, GameState.tempL);
                        g.drawImage(iconCross, unit.sprite.x, unit.y + 5, 33);

                        unit.sprite.render(g);
                    }
                } else {
                    if (damageTable[i] > 0) {
                        unit.sprite.setOffset(unit.x - damageTable[i], unit.y);
                    }
                    unit.sprite.setBaseY(0, GameState.tempL);
                    g.drawImage(iconCross, unit.sprite.x, unit.y + 5, 33);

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

    /**
     * This mirrors drawRightUnit, except that actionPoints shifts player units to the right.
     */
    private void drawLeftUnit(Graphics g, int pos) {
        BattleUnit unit;
        if (pos >= playerUnits.length) {
            return;
        }
        if ((unit = playerUnits[pos]).dead) {
            unit.deadSprite.setOffset(unit.x + actionPoints[pos], unit.y);
            unit.deadSprite.setBaseY(0, GameState.tempL);
            unit.deadSprite.render(g);
            unit.deadSprite.update();
        } else {
            if (nextState != 13) {
                if (actionPoints[pos] > 0) {
                    unit.sprite.setOffset(unit.x + actionPoints[pos], unit.y);
                }
                unit.sprite.setBaseY(0, GameState.tempL);
                if (currentUnit == null || nextState != 6 || currentUnit.x != unit.x || currentUnit.y != unit.y) {
                    g.drawImage(iconCross, unit.sprite.x, unit.y + 5, 33);
                }
				
                if (isReady) {
                    drawComboText(g, unit.effectType, unit);
                }
                if (nextState != 6 && nextState != 13 && nextState != 14) {
                    for (int i = 0; i < unit.statusList.getSize(); i++) {
                        GameData.animatedItems[((Integer) unit.statusList.get(i)).intValue()].animation.setOffset(unit.x, unit.y);
                        GameData.animatedItems[((Integer) unit.statusList.get(i)).intValue()].animation.render(g);
                        GameData.animatedItems[((Integer) unit.statusList.get(i)).intValue()].animation.update();
                    }
                }
                unit.sprite.render(g);
            } else {
                if (currentUnit.side == 0) {
                    if (delays[0] != pos) {
                        if (actionPoints[pos] > 0) {
                            unit.sprite.setOffset(unit.x + actionPoints[pos], unit.y);
                        }
                        unit.sprite.setBaseY(0, GameState.tempL);
                        if (nextState != 6) {
                            g.drawImage(iconCross, unit.sprite.x, unit.y + 5, 33);
                        }
                        unit.sprite.render(g);
                    }
                } else {
                    if (actionPoints[pos] > 0) {
                        unit.sprite.setOffset(unit.x + actionPoints[pos], unit.y);
                    }

                    unit.sprite.setBaseY(0, GameState.tempL);

                    if (nextState != 6) {
                        g.drawImage(iconCross, unit.sprite.x, unit.y + 5, 33);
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
        battleBar.renderer.setLoopFrame(-1);

        for (int i = 0; i < dieFrames.length; i++) {
            dieFrames[i] = null;
        }

        Image[] motion0Frames;
        (motion0Frames = new Image[1])[0] = GameUtil.loadImage("/fight/motion2.png");
        backgroundEffect = new SpriteAnimation("/fight/motion0.anu", motion0Frames);
        backgroundEffect.setOffset(118, 0);
        backgroundEffect.renderer.setLoopFrame(-1);

        for (int i = 0; i < motion0Frames.length; i++) {
            motion0Frames[i] = null;
        }

        Image[] motion1Frames;
        (motion1Frames = new Image[1])[0] = commandImage;
        buttonCancel = new SpriteAnimation("/fight/motion1.anu", motion1Frames);
        buttonCancel.setOffset(120, 320);
        buttonCancel.renderer.setLoopFrame(-1);

        for (int i = 0; i < motion1Frames.length; i++) {
            motion1Frames[i] = null;
        }

        Image[] motion2Frames;
        (motion2Frames = new Image[1])[0] = commandImage;
        barEffect = new SpriteAnimation("/fight/motion2.anu", motion2Frames);
        barEffect.setOffset(120, 320);
        barEffect.renderer.setLoopFrame(-1);

        for (int i = 0; i < motion2Frames.length; i++) {
            motion2Frames[i] = null;
        }

        Image[] motion3Frames;
        (motion3Frames = new Image[1])[0] = commandImage;
        buttonRight = new SpriteAnimation("/fight/motion3.anu", motion3Frames);
        buttonRight.setOffset(120, 320);
        buttonRight.renderer.setLoopFrame(-1);

        for (int i = 0; i < motion3Frames.length; i++) {
            motion3Frames[i] = null;
        }

        Image[] motion4Frames;
        (motion4Frames = new Image[2])[0] = GameUtil.loadImage("/fight/motion2.png");
        motion4Frames[1] = commandImage;
        backdrop = new SpriteAnimation("/fight/motion4.anu", motion4Frames);
        backdrop.setOffset(120, 30);
        backdrop.renderer.setLoopFrame(-1);

        for (int i = 0; i < motion4Frames.length; i++) {
            motion4Frames[i] = null;
        }

        Image[] motion6Frames;
        (motion6Frames = new Image[1])[0] = GameUtil.loadImage("/fight/motion2.png");
        buttonDown = new SpriteAnimation("/fight/motion6.anu", motion6Frames);
        buttonDown.setOffset(120, 30);
        buttonDown.renderer.setLoopFrame(-1);

        for (int i = 0; i < motion6Frames.length; i++) {
            motion6Frames[i] = null;
        }

        Image fightMenuImage = GameUtil.loadImage("/fight/fightMenu.png");
        Image[] fireFrames;
        (fireFrames = new Image[2])[0] = fightMenuImage;
        fireFrames[1] = GameUtil.loadImage("/fight/fire.png");
        buttonHelp = new SpriteAnimation("/fight/fire.anu", fireFrames);
        buttonHelp.setOffset(80, 160);
        buttonHelp.renderer.setLoopFrame(0);

        for (int i = 0; i < fireFrames.length; i++) {
            fireFrames[i] = null;
        }

        Image[] fightSelectFrames;
        (fightSelectFrames = new Image[1])[0] = GameUtil.loadImage("/fight/fightSelect.png");
        buttonClose = new SpriteAnimation("/fight/fightSelect.anu", fightSelectFrames);
        buttonClose.setOffset(120, 160);
        buttonClose.renderer.setLoopFrame(0);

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
        this.selectedIndex = 0;

        // 初始化玩家单位
        this.playerUnits = new BattleUnit[gameData.partyIds.length];
        this.enemyUnits = new BattleUnit[gameData.enemyIds.length];
        for (int i = 0; i < this.playerUnits.length; i++) {
            this.playerUnits[i] = new BattleUnit();
            this.playerUnits[i].dataIndex = gameData.partyIds[i];
        }

        for (int i = 0; i < this.enemyUnits.length; i++) {
            this.enemyUnits[i] = new BattleUnit();
            this.enemyUnits[i].dataIndex = gameData.enemyIds[i];
        }
        this.backgroundIndex = gameData.backgroundIndex;
        this.isBusy = gameData.canEscape;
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
        this.attackIcon = GameUtil.loadImage("/fight/map_choose.png");
        this.attackIcon2 = GameUtil.loadImage("/common/num03.png");
        this.cursorImage = GameUtil.loadImage("/common/num04.png");
        this.coinImage = GameUtil.loadImage("/common/num02.png");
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
        this.coinImage2 = GameUtil.loadImage("/common/menuExpNum.png");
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
            if (GameState.eventFlags[(this.playerUnits[i]).dataIndex]) {
                (this.playerUnits[this.playerCount]).dataIndex = (this.playerUnits[i]).dataIndex;

                // init position
                (this.playerUnits[this.playerCount]).side = 0;
                (this.playerUnits[this.playerCount]).level = GameState.events[(this.playerUnits[this.playerCount]).dataIndex].level;
                (this.playerUnits[this.playerCount]).x = centerX + this.offsetX[i];
                (this.playerUnits[this.playerCount]).y = centerY + this.offsetY2[i];

                // init stats/sprites/action
                (this.playerUnits[this.playerCount]).statRow = this.aiStats[(this.playerUnits[this.playerCount]).dataIndex];
                (this.playerUnits[this.playerCount]).sprite = new SpriteAnimation(GameData.spriteDefs[aiIndices[(this.playerUnits[this.playerCount]).dataIndex]]);
                gameData.released[GameData.spriteDefs[aiIndices[(this.playerUnits[this.playerCount]).dataIndex]].min] = true;
                (this.playerUnits[this.playerCount]).prepare();
                (this.playerUnits[this.playerCount]).setStats(GameState.events[(this.playerUnits[this.playerCount]).dataIndex].computeValues());
                (this.playerUnits[this.playerCount]).refreshStats();
                GameState.events[(this.playerUnits[this.playerCount]).dataIndex].restoreHpMp();
                (this.playerUnits[this.playerCount]).label = GameState.events[(this.playerUnits[this.playerCount]).dataIndex].name;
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
        // The slots left over by members who have not joined are dropped.
        BattleUnit[] joined = new BattleUnit[this.playerCount];
        System.arraycopy(this.playerUnits, 0, joined, 0, this.playerCount);
        this.playerUnits = joined;

        // 设置敌人位置
        MainMenu.progress = 70;
        this.damageTable = new int[this.enemyUnits.length];
        // Enemies mirror the players across centerX at the same heights; with centerX 120 and
        // offset 50, player slot 0 stands at x 170 and enemy 0 at x 70. slotCounts must also have
        // at most three entries.
        for (int i = 0; i < this.enemyUnits.length; i++) {

            // init position
            (this.enemyUnits[i]).side = 1;
            (this.enemyUnits[i]).level = GameData.unitData[(this.enemyUnits[i]).dataIndex].level;
            (this.enemyUnits[i]).x = centerX - this.offsetX[i];
            (this.enemyUnits[i]).y = centerY + this.offsetY2[i];

            // init stats/sprites/action
            (this.enemyUnits[i]).statRow = this.enemyStats[(this.enemyUnits[i]).dataIndex];
            (this.enemyUnits[i]).sprite = new SpriteAnimation(GameData.spriteDefs[enemyCodes[(this.enemyUnits[i]).dataIndex]]);
            gameData.released[GameData.spriteDefs[enemyCodes[(this.enemyUnits[i]).dataIndex]].min] = true;
            (this.enemyUnits[i]).prepare();
            (this.enemyUnits[i]).setStats(GameData.unitData[(this.enemyUnits[i]).dataIndex].stats);
            (this.enemyUnits[i]).jumpY = 0;
            (this.enemyUnits[i]).refreshStats();
            (this.enemyUnits[i]).sprite.state = 1;
            (this.enemyUnits[i]).label = GameData.unitData[(this.enemyUnits[i]).dataIndex].name;
            (this.enemyUnits[i]).exp = GameData.unitData[(this.enemyUnits[i]).dataIndex].exp;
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
            // Costs are tested with >=, so the exact amount is enough and leaves gold at 0.
            // Cases 1, 2, 3 and 5 fall back to mode 25 and phase 24 when gold is short; case 4
            // has no fallback.
            switch (extraPoints) {
                case 0:
                    mode = 20;
                    nextState = 26;
                    break;
                case 1:
                    //逃跑
                    if(isBusy){
                        if (GameState.gold >= 5000) {
                            GameState.gold -= 5000;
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
                    if (GameState.gold >= 60000) {
                        GameState.gold -= 60000;
                        for (int i = 0; i < playerUnits.length; i++) {
                            // The stored stat is raised first, so the hp refill below reads the
                            // new maximum; swapping the loops would refill to the old value.
                            GameState.events[playerUnits[i].dataIndex].bonus[0] += 1000;
                        }
                        for (int i = 0; i < playerUnits.length; i++) {
                            playerUnits[i].hp = GameState.events[playerUnits[i].dataIndex].valueAt(0);
                        }
                        messageBox = new DialogBubble("所有角色的体力上限增加了1000!");
                        gameOver = true;
                    } else {
                        mode = 25;
                        setPhase(24);
                    }
                    break;
                case 3:
                    if (GameState.gold >= 45000) {
                        GameState.gold -= 45000;
                        for (int i = 0; i < playerUnits.length; i++) {
                            // Stored stat 6 and each unit's accuracy are raised by the same 100 to
                            // keep them in step.
                            GameState.events[playerUnits[i].dataIndex].bonus[6] += 100;
                        }
                        for (int i = 0; i < playerUnits.length; i++) {
                            playerUnits[i].accuracy += 100;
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
                        GameState.switches[351] = true;
                        messageBox = new DialogBubble("十倍金钱已经开启,祝您游戏愉快!");
                        gameOver = true;
                    }
                    break;
                case 5:
                    // The switch is tested before charging, so a second attempt costs nothing.
                    if (GameState.switches[350]) {
                        messageBox = new DialogBubble("五倍经验已经被开启了,无法再次开启!");
                        gameOver = true;
                    } else if (GameState.gold >= 50000) {
                        GameState.gold -= 50000;
                        GameState.switches[350] = true;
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
            animator.resetAll();
            nextState = 20;
            fadeLevel = 2;
        }
    }

}
