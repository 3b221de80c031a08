/*
 * Runs one battle as a screen. reset() builds the units, images and layout from battleSetup and a
 * packed resource, then update() advances a battlePhase state machine once per frame and draw()
 * paints the view for the same phase. A turn goes from the turn order (assignTurnOrder) through
 * phase 1 upkeep. From there it goes either to the five-way command menu for side 0 or to a random
 * choice for side 1, and then to the attack, skill or item phases. Those phases push damage and
 * heal numbers onto the units and finish in phase 11, which starts the next turn or ends the
 * battle. Shared fields such as currentUnit, selectedIndex, currentSkill, currentItem, effect,
 * firstFrame and damageDealt carry one action across frames and are reset when it ends. Phase 12
 * settles rewards, phase 17 pages through them, and the shop, gold exchange and paid revive run as
 * extra phases that return through returnPhase.
 */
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
 * 战斗运行界面
 */
/**
 * 战斗画面
 */
public final class FightScene implements Renderable
{
	/**
	 * Must be set before reset(), which reads partyIds, enemyIds, backgroundIndex, canEscape and target
	 * from it and writes released.
	 */
	public static ReleaseFlags battleSetup;
	/**
	 * Copied from battleSetup in reset(). A value of 2 takes the built-in background image and
	 * turns on the particle drawing in draw(). Any other value is used as an entry index into
	 * resourcePaths[1].
	 */
	private int backgroundIndex;
	/**
	 * The unit whose turn it is. It is taken from turnOrder[0] and turnIsPlayer[0] in phases -1
	 * and 0 and after a revive, and nearly every phase handler and draw pass reads it.
	 */
	private BattleUnit currentUnit;
	/**
	 * Set to the acting unit when a side 0 unit starts its turn, to the attacked player on an
	 * enemy basic attack, and to the new choice in cyclePartyTarget.
	 */
	private BattleUnit selectedTarget;
	/**
	 * Index of the chosen target. Whether it indexes enemyUnits or playerUnits depends on the
	 * action kind and the acting side. setPhase, the cycle methods and the random picks walk it to
	 * a living unit before it is used.
	 */
	private int selectedIndex;
	/**
	 * Side 0 units. After reset() only party members remain, packed from index 0, so the length
	 * can be smaller than battleSetup.partyIds.
	 */
	private BattleUnit[] playerUnits;
	/**
	 * Side 1 units, one per battleSetup.enemyIds entry, in the same order.
	 */
	private BattleUnit[] enemyUnits;
	/**
	 * Copied from battleSetup; it decides whether shop entry 1 may buy an escape or only shows a
	 * message.
	 */
	private boolean canEscape;
	/**
	 * Command menu shared by all phases. Its visible flag decides whether update() advances its
	 * animation and whether draw() runs the full-MP marker. It is set to null when the battle ends
	 * through reward step 4.
	 */
	private FightMenu commandMenu;
	/**
	 * Arrow drawn over the selected target in phases 2, 8 and 15; its y alternates by one pixel
	 * with arrowTimer.
	 */
	private Image targetArrowImage;
	/**
	 * Digit strip for HP heal numbers and for positive upkeep numbers in phase 1.
	 */
	private Image hpDigitsImage;
	/**
	 * Digit strip for MP heal numbers (heal entries with style 1).
	 */
	private Image mpDigitsImage;
	/**
	 * Digit strip for young damage numbers, negative upkeep numbers and the reward pages.
	 */
	private Image digitsImage;
	/**
	 * Digit strip for the HP values under the portraits on the bottom panel.
	 */
	private Image panelDigitsImage;
	/**
	 * Digit strip for prices in the shop list.
	 */
	private Image priceDigitsImage;
	/**
	 * Number background passed to each ActionBar item list.
	 */
	private Image numberBackImage;
	/**
	 * Gold icon drawn beside the gold total in the item list, the shop and the exchange dialog.
	 */
	private Image goldIcon;
	/**
	 * Marker drawn on the panel slot of the side 0 unit that is acting.
	 */
	private Image playerMarkerImage;
	/**
	 * Box drawn behind each non-zero shop price.
	 */
	private Image priceBackImage;
	/**
	 * Digit strip for damage numbers older than 7 and for the hit count.
	 */
	private Image bigDigitsImage;
	/**
	 * Portraits tx0 to tx4 loaded in reset(). drawPanel and the reward page draw index them by the
	 * member's dataIndex.
	 */
	private Image[] portraits;
	/**
	 * Sub-step of reward step 0 for the member at rewardIndex: 0 grants experience, 1 shows
	 * learned skills, 2 moves on to the next member.
	 */
	private byte rewardSubStep;
	/**
	 * Text of the reward pages: a learned skill name in step 0, or an item line such as a caption
	 * followed by " X 2" in steps 2 and 3.
	 */
	private String message;
	/**
	 * Label image drawn beside each queued hit count.
	 */
	private Image combatWordsImage;
	/**
	 * Shadow drawn under each living unit, anchored bottom-centre 5 px below it.
	 */
	private Image shadowImage;
	/**
	 * Per-slot entrance offset in pixels for players: 20 for the first member placed and 40 for
	 * later ones. drawLeftUnit adds it to x and phase -1 shrinks it to 0.
	 */
	private int[] playerShift;
	/**
	 * Per-slot entrance offset for enemies, set like playerShift but subtracted from x by
	 * drawRightUnit.
	 */
	private int[] enemyShift;
	/**
	 * Counts handler calls while the item or skill list is hidden; the list shows again once it
	 * reaches 4.
	 */
	private int listDelay;
	// flashStep, blinkCounter, arrowTimer, flashTimer and indicatorTicks are frame
	// counters of draw().
	private int flashStep = 0;
	/**
	 * Set by performAttack when a critical lands. draw() then runs a short screen flash and clears
	 * it, and drawDamageNumbers restarts the crit float on every frame it sees it set.
	 */
	private boolean criticalHit;
	/**
	 * Turns on the help-strip popup cycle at the end of draw(); the popup clears it when its
	 * closing delay ends.
	 */
	private boolean popupActive;
	/**
	 * Phase of the help-strip popup: 0 opening delay, 1 shown, 2 closing delay. The handlers set 2
	 * when they leave a list or start an action.
	 */
	private byte popupPhase;
	/**
	 * Frame count inside the current popup phase: 4 frames to open and 3 to close.
	 */
	private byte popupTicks;
	/**
	 * Decides whether the bottom party panel is drawn. The constructor sets it, and phase 0 sets
	 * it again if it was cleared.
	 */
	private boolean showPanel;
	/**
	 * Latch for phase 1: set when an active status of type 4 is found during upkeep. The unit then
	 * loses its action, and the flag is cleared straight away.
	 */
	private boolean blocked = false;
	/**
	 * Per-action latch so statuses are rolled on the first frame with at least one landed hit and
	 * not again. The action runners clear it when the action ends.
	 */
	private boolean damageDealt = false;
	/**
	 * Chooses phase 18's message. handleSkillMenu sets it to true for an MP shortfall and to false
	 * when the skill's HP cost would use up the unit's HP.
	 */
	private boolean mpShortage;
	/**
	 * Scrolling help text at the top. The menus write the selected item text, skill description or
	 * target label into it, and update() ticks it every frame.
	 */
	private ScrollingText overlay;
	private BoxPainter battleMenu;
	/**
	 * Skill list, rebuilt by handleMenuInput each time the skill command is chosen. Its cursor
	 * indexes skillIds.
	 */
	private ScrollList skillMenu;
	/**
	 * Item list, rebuilt by buildItemList. Its selected row also decides which
	 * GameState.itemCounts slot a consumable spends, through itemRowIds.
	 */
	private ActionBar itemMenu;
	/**
	 * Whether the item or skill list is drawn. The list handlers set it back to true a few frames
	 * after entering, and confirming or cancelling clears it.
	 */
	private boolean listVisible;
	/**
	 * Column settings passed to every ActionBar item list. buildItemList fills four columns per
	 * row: icon, caption, count and price.
	 */
	private int[] columnTypes = { 1, 0, 2, 3 };
	private int[] columnWidths = { 20, 85, 20, 0 };
	private int[] columnHeights = { 20, 20, 20, 20 };
	/**
	 * Single-column layout passed to ScrollList for the skill menu.
	 */
	private int[] skillColumnIcons = { 0 };
	/**
	 * Column width handed to ScrollList for the single skill-name column.
	 */
	private int[] skillColumnWidths = { 75 };
	private int[] skillColumnIconFlags = { 20 };
	/**
	 * Item data per list row, in the same order as itemRowIds. It is sized to the whole item
	 * table, so slots past the listed rows stay null.
	 */
	private FrameData[] rowEntries;
	/**
	 * These bound the life of floating numbers: damage entries are dropped at numberLife, hit-count
	 * entries once past hitCountLife.
	 */
	private int numberLife = 20;
	/**
	 * Damage and heal entries use numberLife; this bound applies to hit-count entries together
	 * with hitCountSpeed.
	 */
	private int hitCountLife = 20;
	// Age at which a floating item-effect number is removed.
	private int itemEffectLimit = 20;
	/**
	 * Set when an HP heal number has just been queued. The MP number queued right after it then
	 * starts at a random age of 4 to 8, which draws it higher than the HP number.
	 */
	private boolean hpPopupQueued;
	/**
	 * Amount added each frame to the age of damage, heal and upkeep numbers. With the default 3
	 * and a life of 20, an entry starting at 0 lasts 7 frames.
	 */
	private int numberSpeed = 3;
	/**
	 * Amount added each frame to the age of hit-count entries.
	 */
	private int hitCountSpeed = 2;
	/**
	 * Item used by the current action. Players pick it from the item list, and enemies from their
	 * item slots in phase 1.
	 */
	private FrameData currentItem;
	/**
	 * Skill used by the current action. It is also set from an item's skillIndex so that the item
	 * can borrow the skill's animation.
	 */
	private ItemData currentSkill;
	/**
	 * Effect animation of the current skill or item, or null when there is none. The runners read
	 * its marker frames each frame and set it to null when the action ends.
	 */
	private SpriteAnimation effect;
	/**
	 * Message bubble used by phases 16, 19 and 21 and by shop messages.
	 */
	private DialogBubble messageBox;
	/**
	 * Sum of every enemy's experience, computed in settleBattle. grantExp credits the whole sum to
	 * each living member.
	 */
	private int expReward;
	/**
	 * Sum of every enemy's gold, computed in settleBattle and credited once in reward step 1.
	 */
	private int goldReward;
	/**
	 * Pairs of item id and count plus one, built by settleBattle and drained by reward step 2.
	 */
	private Vector dropQueue=new Vector();
	/**
	 * Same pair layout as dropQueue, for equipment, built by collectRareDrops and drained by
	 * reward step 3.
	 */
	private Vector rareDropQueue=new Vector();
	// The skill ids of the skill menu's rows, in row order (the menu leaves some skills out).
	private Vector skillIds=new Vector();
	/**
	 * Per party slot, the skills learned during this reward's level-ups. Reward sub-step 1 drains
	 * it, and sub-step 2 sets the slot to null.
	 */
	private Vector[] learnedSkills;
	/**
	 * GameData.items index of each item list row, filled in the same order as the rows.
	 */
	private Vector itemRowIds=new Vector();
	/**
	 * Second turn order, filled alongside turnOrder in reset() and after a revive.
	 */
	private int[] previewOrder = new int[ 9 ];
	/**
	 * turnOrder[0] holds the index of the unit left out in state 13.
	 */
	private int[] turnOrder = new int[ 9 ];
	/**
	 * Companion of previewOrder: true where that slot indexes playerUnits.
	 */
	private boolean[] previewIsPlayer = new boolean[ 9 ];
	/**
	 * Companion of turnOrder: true where the slot indexes playerUnits, false for enemyUnits.
	 */
	private boolean[] turnIsPlayer = new boolean[ 9 ];
	private int comboCount = 0;
	/**
	 * Frame drawn over the tiled top strip behind the help text.
	 */
	private SpriteAnimation textStripFrame;
	/**
	 * Layer drawn over the HP arcs of the bottom panel.
	 */
	private SpriteAnimation panelTopLayer;
	/**
	 * Layer drawn between the MP arcs and the HP arcs of the bottom panel.
	 */
	private SpriteAnimation panelMidLayer;
	private SpriteAnimation buttonRight;
	/**
	 * Backdrop of the item list (phase 4) and of the shop.
	 */
	private SpriteAnimation backdrop;
	/**
	 * Backdrop of the reward pages, the defeat text and the exchange dialog.
	 */
	private SpriteAnimation messageBackdrop;
	/**
	 * Image that floats up beside a target after a critical hit.
	 */
	private Image critImage;
	/**
	 * Animation drawn while the command menu is visible and the acting hero's MP equals its
	 * maximum.
	 */
	private SpriteAnimation fullMpMarker;
	/**
	 * Title image drawn centred on the category bar of the item list.
	 */
	private Image menuTitleImage;
	/**
	 * Arrow on the category bar; it moves one pixel every two frames with blinkCounter.
	 */
	private Image arrowImage;
	/**
	 * Marker drawn above the acting side 0 unit once its upkeep numbers are gone.
	 */
	private Image turnMarkerImage;
	/**
	 * Cursor of the five-way command menu; handleMenuInput places it and draw() animates it in
	 * phase 20.
	 */
	private SpriteAnimation commandCursor;
	/**
	 * Exchange purchases made since the dialog was last opened. At 0 a flat amount is paid, at 1
	 * prize row 0 is used, and from 2 on prize row 1. Cancelling the dialog sets it back to 0.
	 */
	private int goldPurchases = 0;
	/**
	 * Item category 0 to 6 shown in the item list. buildItemList lists only items whose stats[10]
	 * equals it, and draw() highlights cell itemCategory of the bar.
	 */
	private int itemCategory = 0;
	/**
	 * Text box of the exchange dialog. draw() rebuilds it while goldPurchases is 0, and update()
	 * replaces it with the prize text after each purchase.
	 */
	private HelpText confirmDialog;
	/**
	 * Starts the short delayed switch at the top of update() after a command is confirmed in the
	 * command menu.
	 */
	private boolean commandChosen = false;
	private int levelIndex = 0;
	/**
	 * Frames counted since commandChosen was set. The phase switch happens when it reads 4.
	 */
	private int commandTicks = 0;
	/**
	 * Phase entered when the delayed command switch fires: 2 attack, 4 items, 3 skills, 11 instant
	 * win, 25 shop.
	 */
	private int commandPhase = 0;
	/**
	 * Experience factor applied when switches[350] is set, both when granting and when drawing the
	 * reward.
	 */
	private int expMultiplier = 5;
	/**
	 * Gold factor applied when switches[351] is set, both when crediting and when drawing the
	 * reward.
	 */
	private int goldMultiplier = 10;
	// Current battle phase; drives the phase switch in update().
	private int battlePhase =  -1;
	/**
	 * Tables read from the fight resource in reset(). Sprite ids and stat rows are indexed by each
	 * unit's dataIndex.
	 */
	private int[] playerCodes;
	private int[] playerSpriteIds;
	/**
	 * One 8-int row per playerSpriteIds entry; the row at the hero's dataIndex becomes the unit's
	 * statRow.
	 */
	private int[][] playerStats;
	private int[] enemySpriteIds;
	/**
	 * One 8-int row per enemy entry; the row at the enemy's dataIndex becomes the unit's statRow.
	 */
	private int[][] enemyStats;
	/**
	 * Battle centre read from the resource. It is static, so all instances share the last value
	 * read. Players stand at centre plus the slot offset, and enemies at centre minus the x
	 * offset.
	 */
	private static int centerX;
	private static int centerY;
	/**
	 * Per-slot offsets from the centre, three entries each, read in reset(). Both unit arrays
	 * index them by slot, so a side can have at most three units.
	 */
	private int[] slotOffsetX = new int[ 3 ];
	private int[] slotOffsetY = new int[ 3 ];
	/**
	 * Bar image passed with the HP values to drawNumberRightIcon on the panel.
	 */
	private Image barFill;
	/**
	 * Animation taken from battleSetup.target. Every battle exit sets its pendingJump.
	 */
	private Animation scriptRunner;
	/**
	 * Frames counted in phase -1. It is tested with a post-increment against 10, so the first turn
	 * starts on the 12th frame of that phase.
	 */
	private int idleTicks;
	/**
	 * Frames the phase 18 shortage notice has been shown.
	 */
	private int shortageTicks;
	/**
	 * Screen that becomes GameCanvas.scene when the battle ends by winning, escaping or accepting
	 * defeat.
	 */
	private Renderable nextScreen;
	/**
	 * Background image, drawn centred on centerX and moved down by the shared shake offset.
	 */
	private Image battleBackground;
	public static int defaultSpeed;
	// 0 = battle running, 1 = waiting for a key press.
	private byte sceneType;
	/**
	 * Frames the phase 24 gold notice has been shown.
	 */
	private int noticeTicks = 0;
	/**
	 * Frames the phase 23 no-target notice has been shown.
	 */
	private int dialogTicks = 0;
	/**
	 * Page of phase 17: 0 experience and skills per member, 1 gold, 2 item drops, 3 equipment
	 * drops, 4 leaving the battle.
	 */
	private int rewardStep;
	/**
	 * Party slot whose reward is shown in step 0. Step 0 sets it back to 0 when it finishes.
	 */
	private int rewardIndex;
	/**
	 * Per party slot, whether the last grant raised the level. The reward page uses it to show the
	 * new level, and sub-step 2 clears it.
	 */
	private boolean[] leveledUp;
	/**
	 * Latch shared by the reward steps and grantExp. False means the next item is applied and
	 * shown; true means the page waits for key 49184.
	 */
	private boolean stepShown;
	/**
	 * Half-swing counter of advanceShake: 1 after the first half and 2 after the second, when it
	 * is set back to 0.
	 */
	private int shakeStep;
	/**
	 * Current shake amplitude. Marker frames set it and advanceShake decays it to 0, and every
	 * action runner waits for 0 before finishing.
	 */
	private int shakeOffset;
	/**
	 * goldReward divided by divisorBase, raised to at least 1, set in settleBattle.
	 */
	private int avgDivisor = 7;
	private int divisorBase = 20;
	/**
	 * True before an action's first frame. The damage runners clear the actor's hits once and then
	 * set it false, and they set it true again when the action ends.
	 */
	private boolean firstFrame = true;
	private int blinkCounter = 0;
	private int arrowTimer = 0;
	/**
	 * Step 0 to 3 of the active portrait's bounce in drawPanel; it advances every third draw.
	 */
	private int animStep = 0;
	private int animTick = 0;
	/**
	 * Height in pixels of the active portrait's bounce: step 0 lifts it twice this much and step 2
	 * once.
	 */
	private int bounceOffset = 2;
	private int flashTimer = 0;
	/**
	 * Pixels risen by the crit image in drawDamageNumbers; it grows by 6 per call and stops at 30.
	 */
	private int floatRise = 0;
	/**
	 * Whether the crit image is rising; drawDamageNumbers sets and clears it.
	 */
	private boolean floating = false;
	/**
	 * Position where the crit float started, captured while criticalHit was set.
	 */
	private int floatX = 0;
	private int floatY = 0;
	/**
	 * Set when an action ends with a target whose effectType is 1 or 2. checkBattleEnd waits while
	 * it is set, and drawStatusText clears it when a timer runs out.
	 */
	private boolean showStatusText = false;
	/**
	 * Source of every random value drawn directly in this class: particles, effect lines and the
	 * exchange prize roll.
	 */
	private Random random = new Random();
	private int indicatorTicks = 0;
	private int goldPanelState = 0;
	private int goldPanelX = 0;
	private int goldPanelY = 0;
	private int startPhase = 0;
	/**
	 * Sub-step 0 to 5 of the phase 22 skill intro; update() advances it and draw() picks what to
	 * paint from it.
	 */
	private int introStage = 0;
	/**
	 * Animation played in intro stage 1. Phase 22 leaves that stage when it reaches its last frame
	 * and puts it back to frame 0.
	 */
	private SpriteAnimation introAnimation;
	/**
	 * Tile used to cover the screen during the skill intro and behind the help strip.
	 */
	private Image backgroundTile;
	/**
	 * Set during the skill intro so draw() leaves out the battle background. The skill runners
	 * clear it when the action ends.
	 */
	private boolean hideBackground = false;
	/**
	 * Counter reused by the intro stages: 5-frame steps waited in stages 0 and 5, and the text's x
	 * shift in stage 3.
	 */
	private int introCounter = 0;
	/**
	 * Asks draw() to paint the tile grid once in intro stage 0; draw() clears it after painting.
	 */
	private boolean gridPending = false;
	/**
	 * Forty rows of {x, y, speed, length, colour index} for the streaks drawn during the skill
	 * intro.
	 */
	private int[][] effectLines;
	/**
	 * While true, effect lines that leave the screen respawn on the right. The skill runners clear
	 * it when the action ends, so the streaks run out during stage 5.
	 */
	private boolean respawnLines = true;
	/**
	 * Characters of currentSkill.name, copied when intro stage 1 ends and revealed one by one in
	 * stage 2.
	 */
	private char[] charBuffer;
	/**
	 * Number of charBuffer characters drawn in the intro text. It is set back to 0 when stage 3
	 * ends.
	 */
	private int messageLength = 0;
	/**
	 * Frame counter for the 5-frame steps of intro stages 0, 2 and 5.
	 */
	private int introTicks = 0;
	/**
	 * Forty rows of {x, y, x step, rise speed, a value 0 or 1, colour index 0 to 2}. update()
	 * moves them in every phase and respawns rows that leave the screen, and draw() shows them
	 * only for background 2.
	 */
	private int[][] particles;
	/**
	 * Shop entries. The order must match the cases of handleShopInput and the rows of helpTexts.
	 */
	private String[] itemNames = { "兑换金币", "金蝉脱壳", "强身健体", "修炼眼神", "十倍金钱", "五倍经验" };
	/**
	 * Price drawn for each shop entry; 0 draws no price box. The amounts actually charged are
	 * written in handleShopInput.
	 */
	private int[] itemPrices = { 0, 5000, 60000, 45000, 0, 50000 };
	/**
	 * Highlighted shop row. It is clamped to 0..itemNames.length-1, not wrapped.
	 */
	private int shopCursor = 0;
	/**
	 * Help text for each shop entry, shown in the overlay when the cursor moves.
	 */
	private String[] helpTexts = { "使用这个选项一次可以得到80000金币，只需要发送一条短信。而且如果继续的话还可以参加抽奖，100万奖金正等着您啊！", "说明为：打不过？我还跑不过你么？扔掉5000金币，我撒腿就跑。", "怎么！有坏孩子欺负么？请使用“强身健体”增加全体队员的体力上限。用了以后是腰部酸腿不痛，一殴五不费劲。还能顺便加满体力！还等啥呢？快用吧！", "什么？那个二愣子总是回避您的攻击？请赶紧使用“修炼眼神”获得一双犀利的目光。不但能使您指哪打哪，更能迷倒一片青春少女!", "金币不足不用愁。请开启“十倍金钱”，消灭敌人后得到的金钱居然会变成十倍呀！而且永久有效，快开启吧！", "什么，嫌打怪得到的经验值太少？请开启“五倍经验”，一旦开启终生受用。打怪刷敌得到的经验统统乘五倍，太好用了！" };
	/**
	 * While set, the shop shows messageBox and its keys only advance or close the message, and
	 * draw() leaves out the panel and the command menu.
	 */
	private boolean shopMessageShown = false;
	// Phase to return to after the payment screens.
	private byte returnPhase = 0;
	/**
	 * Prize tier 0 to 4 rolled after each exchange purchase. The following purchase pays
	 * prizeTable[row][prizeTier].
	 */
	private int prizeTier = 0;
	/**
	 * Prize amounts by tier. Row 0 pays on the second purchase and row 1 from the third on.
	 */
	private int[][] prizeTable = { {
				1000000 , 100000 , 50000 , 30000 , 20000
			}
			, {
				1000000 , 100000 , 50000 , 30000 , 20000
			}
		};
	/**
	 * Upper bounds of the 0..9999 roll for tiers 0 to 4; only row 1 is read. A roll of 0 or 1 is
	 * tier 0, 2 to 1001 tier 1, and so on. Every roll lands in a tier because the last bound is
	 * 10000.
	 */
	private int[][] tierBounds = { {
				1 , 1001 , 4001 , 8001 , 10000
			}
			, {
				1 , 1001 , 4001 , 8001 , 10000
			}
		};
	// 0 centre, 1 up, 2 down, 3 left, 4 right: the cursor of the five-way command menu.
	private int commandChoice = 0;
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
	/**
	 * Number of party members placed in reset(); after trimming it equals playerUnits.length.
	 */
	private int playerCount;

	static {
		short[] sinTable = { 0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024 };
		defaultSpeed = 7;
	}

	/**
	 * Builds the item list for the given category, sorted by price from highest to lowest, and fills
	 * itemRowIds so that row i maps back to its GameData.items index.
	 */
	private void buildItemList(int category) {
		// The list and both row arrays are replaced on every call. rowEntries is sized for the
		// whole item table, so slots past the listed rows stay null.
		this.itemMenu = new ActionBar(100, 140, 20, columnTypes, columnWidths, columnHeights,numberBackImage);
		this.rowEntries = new FrameData[ GameState.itemCounts.length ];

		itemRowIds=new Vector();

		int rowIndex = 0;
		// Clears every flagged mark first. The selection loop below uses flagged to skip items
		// already listed, so a mark left over from an earlier call would hide an item.
		for ( int index = 0; index < GameState.itemCounts.length; index++ )
		{
			GameData.items[index].flagged = false;
		}
		// Repeatedly pick the highest-priced usable item not listed yet
		for ( int index = 0; index < GameState.itemCounts.length; index++ )
		{
			// Because bestPrice starts at 0, an item needs a price of at least 0 to be listed. On
			// equal prices the later index wins, because the test is >=.
			int bestIndex = -1;
			int bestPrice = 0;
			// An item qualifies when its count is at least -100, its mode's high nibble is neither
			// 0 nor 0x30, its stats[12] is at least variables[0], its stats[10] equals the
			// category and it is not yet flagged. Each outer pass adds at most one row, so the
			// outer loop bounds the list at one row per item.
			for ( int candidate = 0; candidate < GameState.itemCounts.length; candidate++ )
			{
				if ( GameState.itemCounts[ candidate ] >= -100 && ( GameData.items[candidate].mode & 0xF0 ) != 0 && ( GameData.items[candidate].mode & 0xF0 ) != 0x30 && GameData.items[candidate].stats[12] >= GameState.variables[0] && GameData.items[candidate].stats[10] == category && !GameData.items[candidate].flagged && GameData.items[candidate].price >= bestPrice )
				{
					bestIndex = candidate;
					bestPrice = GameData.items[candidate].price;
				}
			}
			// When no qualifying item is left, bestIndex stays -1 and the later passes find none
			// either, so they add nothing.
			if ( bestIndex != -1 )
			{
				// Flagging here is what removes the item from the following passes.
				GameData.items[bestIndex].flagged = true;
				this.itemRowIds.addElement ( new Integer( bestIndex ) );
				ItemSlots row = new ItemSlots( this.itemMenu.columnCount );
				// rowEntries, itemRowIds and the menu rows grow together, so row i of the menu,
				// rowEntries[i] and itemRowIds[i] describe the same item.
				rowEntries[ rowIndex++ ] = GameData.items[bestIndex];
				String name = GameData.items[bestIndex].caption;
				int count = GameState.itemCounts[bestIndex];
				Image image;
				// An icon of -1 falls back to image 0 of media group 4.
				if ( GameData.items[bestIndex].icon == -1 )
				{
					image = MediaLoader.getImage( 4, 0 );
				}
				else {
					image = MediaLoader.getImage( 4, GameData.items[bestIndex].icon );
				}
				Image priceNumImage = GameUtil.loadImage( "/common/menuExpNum.png" );
				// If the media lookup yields no image, a common portrait image is used instead.
				if ( image == null )
				{
					image = GameUtil.loadImage( "/common/tx3.png" );
				}
				row.setItem( 0, image );
				row.setItem( 1, name );
				Image numImage = GameUtil.loadImage( "/common/num.png" );
				// Counts and prices are drawn as numbers with their own digit images.
				row.setItemWithImage( 2, new Integer( count ), numImage );
				row.setItemWithImage( 3, new Integer( GameData.items[bestIndex].price ), priceNumImage );
				this.itemMenu.addItem( row );
			}
		}
	}

	/**
	 * Puts the selected item's text into the help overlay, or a fixed message when the list has no
	 * rows.
	 */
	private void showItemText() {
		if ( this.itemMenu.getCount() > 0 )
		{

			// Relies on itemRowIds matching the menu rows one to one, both filled in the same
			// order by buildItemList.
			this.overlay.setText( GameData.items[( ( Integer ) this.itemRowIds.elementAt( this.itemMenu.selected ) ).intValue()].text );
		}
		else {
			this.overlay.setText( "无可用道具" );
		}
	}

	/**
	 * Puts the selected skill's description into the help overlay, or a fixed message when the
	 * skill list is empty.
	 */
	private void showSkillText() {
		if ( this.skillMenu.size() > 0 )
		{

			// The skill menu cursor indexes skillIds, which holds the listed skills in row order.
			this.overlay.setText( GameData.skills[ ( ( Integer ) this.skillIds.elementAt( this.skillMenu.cursor ) ).intValue() ].description );
		}
		else {
			this.overlay.setText( "无可用技能" );
		}
	}

	/**
	 * Stores the next screen and turns the panel on. The battle itself is built by reset(), which
	 * must run before update(), because update() reads arrays that reset() creates.
	 */
	public FightScene( Renderable nextScreen )
	{
		System.gc();
		this.nextScreen = nextScreen;
		this.showPanel = true;
	}

	// Fills the upcoming turn order: each slot takes the unit with the earliest next turn
	private void assignTurnOrder(int[] order, boolean[] isPlayer) {
		// pick keeps its value between slots, so a slot with no living unit on either side repeats
		// the previous choice.
		int pick = 0;

		// Local copies of each unit's nextTurn. They are advanced as slots are filled, so the
		// units' own values stay unchanged.
		int[] playerTimes = new int[playerUnits.length];
		int[] enemyTimes = new int[enemyUnits.length];

		// Dead players keep 0 here and dead enemies copy their value, but both are skipped by the
		// hp tests below.
		for (int slot = 0; slot < playerUnits.length; slot++) {
			if (playerUnits[slot].hp > 0) {
				playerTimes[slot] = playerUnits[slot].nextTurn;
			}
		}

		for (int slot = 0; slot < enemyUnits.length; slot++) {
			enemyTimes[slot] = enemyUnits[slot].nextTurn;
		}

		boolean playerTurn = false;

		// Each slot takes the smallest time. Players are scanned first, and an enemy must be
		// strictly smaller to win, so ties go to the lowest-index player. Example: players at 0
		// and 5 with step 10 and one enemy at 3 with step 8 give player 0, the enemy, player 1,
		// player 0 (10), the enemy (11).
		for (int slot = 0; slot < order.length; slot++) {
			// A time of 100000 or more can never be chosen. If no unit is alive, playerTurn and
			// pick also keep their previous values.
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

			// The winner's local time moves on by its turnStep so it competes again for later
			// slots; the last slot's winner is not advanced.
			if (playerTurn && slot < (order.length - 1) && playerUnits[pick].hp > 0) {
				playerTimes[pick] += playerUnits[pick].turnStep;
			}

			if (!playerTurn && slot < (order.length - 1)) {
				enemyTimes[pick] += enemyUnits[pick].turnStep;
			}

			// isPlayer[slot] tells callers which array order[slot] indexes.
			order[slot] = pick;
			isPlayer[slot] = playerTurn;
		}
	}

	/**
	 * Called once per frame. sceneType 0 runs the background animations, the phase switch and the
	 * per-unit ticks. sceneType 1 waits for any key before going back to the battle.
	 */
	public final void update() {
		switch (sceneType) {
		default:
			break;

		case 0:
			// startPhase keeps the phase this frame started in. The checks at the end of update()
			// compare it with battlePhase to catch entering or leaving phases 20 and 25, so it must
			// be set before anything below changes battlePhase.
			startPhase = battlePhase;
			// Runs a short sequence on commandTicks: at 4 the commandMenu is activated but hidden, and the
			// phase jumps to commandPhase. At 9 the sequence stops.
			if (commandChosen) {
				// The end test comes before the switch test, so the sequence stops on the tick
				// after the counter has read 9.
				if (commandTicks == 9) {
					commandTicks = 0;
					commandChosen = false;
				}
				if (commandTicks == 4) {
					// The phase is changed here rather than by the menu handler, so the chosen
					// handler starts a few frames after the key press.
					commandMenu.activate();
					commandMenu.visible = false;
					battlePhase = commandPhase;
				}
				commandTicks++;
			}
			// Particles drift by column 2 and rise by column 3 each frame. A particle outside x
			// 0..240 or above y 0 respawns at x 0..239 and y 241..319 with fresh speeds. Example:
			// rise 5 from y 300 leaves the top after 61 frames.
			for (int i = 0; i < particles.length; i++) {
				if (particles[i][0] < 0 || particles[i][0] > 240 || particles[i][1] < 0) {
					particles[i][0] = Math.abs(random.nextInt() % 240);
					particles[i][1] = 280 + random.nextInt() % 40;
					particles[i][2] = random.nextInt() % 5;
					particles[i][3] = Math.abs(random.nextInt() % 5) + 1;
					particles[i][4] = Math.abs(random.nextInt() % 2);
					particles[i][5] = Math.abs(random.nextInt() % 3);
				} else {
					particles[i][0] += particles[i][2];
					particles[i][1] -= particles[i][3];
				}
			}

			// goldPanelState drives the gold panel slide: 0 is parked at -110, 1 rests at 0, 2 slides
			// out and 3 slides in. Sliding in from -110, y clamps to 0 on the 6th frame (-110 +
			// 6*20 = 10), and x reaches 0 on the 7th (-110 + 7*16 = 2), which is when the state
			// becomes 1. Sliding out, y passes -110 after 7 frames (7*16 = 112).
			if (goldPanelState == 0) {
				goldPanelX = -110;
				goldPanelY = -110;
			} else if (goldPanelState == 1) {
				goldPanelX = 0;
				goldPanelY = 0;
			} else if (goldPanelState == 2) {
				goldPanelX -= 20;
				goldPanelY -= 16;
				if (goldPanelY <= -110)
					goldPanelState = 0;
			} else if (goldPanelState == 3) {
				goldPanelX += 16;
				goldPanelY += 20;
				if (goldPanelY >= 0)
					goldPanelY = 0;
				if (goldPanelX >= 0) {
					goldPanelX = 0;
					goldPanelState = 1;
				}
			}
			// Follows GameState.musicEnabled every frame: the current track is played while it is
			// set, and music is stopped otherwise.
			if (GameState.musicEnabled)
				GameState.music.play(GameState.music.track);
			else
				GameState.music.stop();
			// Phase 22 runs a staged intro on introStage. Stage 0 waits 4 steps of 5 frames. Stage 1
			// plays introAnimation to its last frame and copies currentSkill.name. Stage 2 reveals one
			// character every 5 frames. Stage 3 lowers introCounter by 20 per frame and leaves after
			// 7 frames (-140 + 120 < 0). Stage 4 runs runSkill each frame. Stage 5 waits 3
			// steps of 5 frames, then goes to phase 11 and resets.
			if (battlePhase == 22) {
				for (int i = 0; i < effectLines.length; i++) {
					// A line fully past the left edge (x + length < 0) respawns at x 141..339 with
					// speed 10..29 and length 20..39 while respawnLines holds. Otherwise it is
					// parked at -10 with speed 0.
					if (effectLines[i][0] + effectLines[i][3] < 0) {
						if (respawnLines) {
							effectLines[i][0] = 240 + random.nextInt() % 100;
							effectLines[i][1] = Math.abs(random.nextInt() % 240);
							effectLines[i][2] = 10 + Math.abs(random.nextInt() % 20);
							effectLines[i][3] = 20 + Math.abs(random.nextInt() % 20);
							effectLines[i][4] = Math.abs(random.nextInt() % 3);
						} else {
							effectLines[i][0] = -10;
							effectLines[i][1] = -10;
							effectLines[i][2] = 0;
							effectLines[i][3] = 1;
						}
					} else
						effectLines[i][0] -= effectLines[i][2];
				}
				if (introStage == 0) {
					hideBackground = true;
					introTicks++;
					if (introTicks == 5) {
						introTicks = 0;
						// Each 5-frame step asks draw() to paint the tile grid once, and on the
						// fourth step the stage changes to 1 without painting.
						gridPending = true;
						introCounter++;
						if (introCounter == 4) {
							gridPending = false;
							introStage = 1;
							introCounter = 0;
						}
					}
				} else if (introStage == 1) {
					introAnimation.update();
					if (introAnimation.renderer.getFrame() == introAnimation.renderer.getFrameCount() - 1) {
						introAnimation.renderer.setFrame(0);
						// The intro animation is put back to its first frame, and the skill name
						// is copied so stage 2 can reveal it character by character.
						introStage = 2;
						String name = currentSkill.name;
						charBuffer = new char[name.length()];
						for (int i = 0; i < charBuffer.length; i++)
							charBuffer[i] = name.charAt(i);

					}
				} else if (introStage == 2) {
					System.out.println("第二阶段");
					introTicks++;
					if (introTicks == 5) {
						messageLength++;
						introTicks = 0;
						// messageLength can be one past the buffer length for a moment, but the
						// clamp runs in the same update, so draw() never sees that value.
						if (messageLength > charBuffer.length) {
							introStage = 3;
							messageLength = charBuffer.length;
						}
					}
				} else if (introStage == 3) {
					introCounter -= 20;
					if (introCounter + 120 < 0) {
						messageLength = 0;
						introStage = 4;
					}
				} else if (introStage == 4) {
					// The skill runners set introStage to 5 when the action ends, which hands
					// control to the closing stage below.
					runSkill();
				} else if (introStage == 5) {
					introTicks++;
					if (introTicks == 5) {
						introTicks = 0;
						introCounter++;
						if (introCounter == 3) {
							// Phase 11 then decides whether the battle goes on.
							battlePhase = 11;
							introStage = 0;
							introCounter = 0;
							respawnLines = true;
						}
					}
				}
			}
			switch (battlePhase) {
			case -1:
				// Phase -1 is the opening. Each frame shrinks the entrance offsets until idleTicks
				// passes 10, then the first actor from the order computed in reset() starts.
				if (idleTicks++ > 10) {
					if (turnIsPlayer[0]) {
						// turnOrder[0] is the next actor's index. turnIsPlayer[0] selects playerUnits
						// when true and enemyUnits when false.
						currentUnit = playerUnits[turnOrder[0]];
						currentUnit.prepare();
					} else {
						currentUnit = enemyUnits[turnOrder[0]];
						currentUnit.prepare();
					}
					// A player actor becomes its own selectedTarget, and pending key presses are
					// dropped so they do not act in the new turn.
					if (currentUnit.side == 0) {
						selectedTarget = currentUnit;
						KeyState.reset();
					}
					// Item effects carried on the unit are applied when its turn starts, and their
					// numbers are queued for phase 1 to show and age.
					applyItemEffects(currentUnit);
					battlePhase = 1;
					break;
				}
				// playerShift and enemyShift entries shrink by 8 per frame. At 0 the unit's
				// sprite goes back to x/y, so 20 → 12 → 4 → 0 takes three frames.
				for (int i = 0; i < playerShift.length; i++)
					if (playerShift[i] > 0) {
						playerShift[i] -= 8;
						if (playerShift[i] <= 0) {
							playerShift[i] = 0;
							playerUnits[i].sprite.setPosition(playerUnits[i].x, playerUnits[i].y);
						}
					}

				for (int i = 0; i < enemyShift.length; i++)
					if (enemyShift[i] > 0) {
						enemyShift[i] -= 8;
						if (enemyShift[i] <= 0) {
							enemyShift[i] = 0;
							enemyUnits[i].sprite.setPosition(enemyUnits[i].x, enemyUnits[i].y);
						}
					}
				break;

			case 0:
				// The order is recomputed from the units' current nextTurn values on every turn,
				// and only slot 0 is used.
				assignTurnOrder(turnOrder, turnIsPlayer);
				if (turnIsPlayer[0]) {
					currentUnit = playerUnits[turnOrder[0]];
					currentUnit.prepare();
				} else {
					currentUnit = enemyUnits[turnOrder[0]];
					currentUnit.prepare();
				}
				// Check if the unit is controlled by the player.
				if (currentUnit.side == 0) {
					selectedTarget = currentUnit;
					KeyState.reset();
				}
				if (!showPanel)
					showPanel = true;
				battlePhase = 1;
				// Phase -1 applies the carried effects before setting the phase and this case
				// after; both end in phase 1 with the effects queued.
				applyItemEffects(currentUnit);
				break;

			case 1:
				// The item or skill list is hidden whenever a turn begins.
				listVisible = false;
				// Age the floating item-effect numbers and drop the expired ones.
				for (int i = 0; i < currentUnit.itemEffects.getSize(); i++) {
					int[] effectEntry = (int[]) currentUnit.itemEffects.get(i);
					effectEntry[0] += numberSpeed;
					if (effectEntry[0] > itemEffectLimit) {
						currentUnit.itemEffects.removeAt(i);
						i--;
					}
				}
				// The turn goes on only after every item-effect number has expired. A unit with hp
				// returns to its idle pose and keeps the turn. Otherwise it is dead, and each unit of
				// its side either returns to idle if it has hp or is marked dead with hp zeroed. If no unit
				// on that side had hp, sideDown stays true and the battle ends in phase 12.
				// battleResult is 1 when the player side ran out and 0 for the enemy side.
				if (currentUnit.itemEffects.getSize() <= 0) {
					boolean sideDown = true;
					if (currentUnit.side == 0) {
						if (currentUnit.hp > 0) {
							currentUnit.beginAction();
							sideDown = false;
						} else {
							currentUnit.dead = true;
							for (int i = 0; i < playerUnits.length; i++)
								if (playerUnits[i].hp > 0) {
									playerUnits[i].beginAction();
									sideDown = false;
								} else {
									playerUnits[i].dead = true;
									playerUnits[i].hp = 0;
								}

							battlePhase = 0;
						}
						if (sideDown) {
							battlePhase = 12;
							GameState.battleResult = 1;
						}
					} else {
						if (currentUnit.hp > 0) {
							currentUnit.beginAction();
							sideDown = false;
						} else {
							currentUnit.dead = true;
							for (int i = 0; i < enemyUnits.length; i++)
								if (enemyUnits[i].hp > 0) {
									enemyUnits[i].beginAction();
									sideDown = false;
								} else {
									enemyUnits[i].dead = true;
									enemyUnits[i].hp = 0;
								}

							battlePhase = 0;
						}
						if (sideDown) {
							battlePhase = 12;
							GameState.battleResult = 0;
						}
					}
					if (battlePhase != 12 && battlePhase != 0) {
						// Statuses tick only when the turn continues. Each active status loses one
						// turn and is removed at 0. A type-4 status sets blocked before counting
						// down, so it still blocks on its last turn. i steps back after a removal
						// so the next entry is not skipped.
						for (int i = 0; i < currentUnit.statusList.getSize(); i++) {
							if (!currentUnit.statusActive[((Integer) currentUnit.statusList.get(i)).intValue()])
								continue;
							if (GameData.statuses[((Integer) currentUnit.statusList.get(i)).intValue()].type == 4)
								blocked = true;
							currentUnit.statusTurns[((Integer) currentUnit.statusList.get(i)).intValue()]--;
							if (currentUnit.statusTurns[((Integer) currentUnit.statusList.get(i)).intValue()] <= 0) {
								currentUnit.statusActive[((Integer) currentUnit.statusList.get(i)).intValue()] = false;
								currentUnit.statusList.removeAt(i);
								i--;
							}
						}

						// A blocked unit loses its turn, and phase 0 picks the next actor.
						if (blocked) {
							blocked = false;
							System.out.println("不能行动状态");
							battlePhase = 0;
							break;
						}
						// Player units open the command menu in phase 20. The tail of update()
						// sees phase 20 entered and starts the gold panel slide.
						if (currentUnit.side == 0) {
							commandMenu.visible = true;
							commandMenu.resetAll();
							battlePhase = 20;
						}
						if (currentUnit.side == 1) {
							// This is the enemy roll: 0..25 maps to 0, 26..50 to 1, and higher to
							// 2. Only 0 allows the first skill, which needs ability bit 1 and a
							// mp of at least that skill's stats[1]. 0 or 1 allows an item,
							// which needs ability bit 4. Anything else, or a failed check, falls
							// back to playAttack and phase 2.
							int roll = GameUtil.randomInRange(0, 100);
							if (roll <= 25)
								roll = 0;
							else if (roll <= 50)
								roll = 1;
							else if (roll <= 100)
								roll = 2;
							if (GameData.enemies[currentUnit.dataIndex].skillIds.length > 0 && (currentUnit.abilities & 1) == 1
									&& currentUnit.mp >= GameData.skills[GameData.enemies[currentUnit.dataIndex].skillIds[0]].stats[1]
									&& roll <= 0) {
								if (GameData.enemies[currentUnit.dataIndex].skillIds.length > 0
										&& currentUnit.mp >= GameData.skills[GameData.enemies[currentUnit.dataIndex].skillIds[0]].stats[1]) {
									// The cost checked above is paid here. For enemies, phase 3
									// runs handleSkillMenu, which chooses the skill and builds its
									// effect.
									currentUnit.mp -= GameData.skills[GameData.enemies[currentUnit.dataIndex].skillIds[0]].stats[1];
									currentUnit.playCast();
									battlePhase = 3;
								} else if ((currentUnit.abilities & 4) == 4) {
									if (GameData.enemies[currentUnit.dataIndex].itemIds.length > 0) {
										// Only item slots not yet marked used are collected, and
										// one is picked at random. stats[11] of the item is taken
										// from mp. Without enough mp, the enemy takes a normal
										// action instead.
										ChainList freeSlots = new ChainList();
										for (int i = 0; i < GameData.enemies[currentUnit.dataIndex].itemIds.length; i++)
											if (!GameData.enemies[currentUnit.dataIndex].itemUsed[i])
												freeSlots.accept(new Integer(i));

										// freeSlots holds slot numbers, not item ids, and the
										// random slot is mapped back through itemIds. The pick
										// needs at least one slot not marked in itemUsed.
										int itemId = GameData.enemies[currentUnit.dataIndex].itemIds[((Integer) freeSlots.get(GameUtil.randomInRange(0,
												freeSlots.getSize() - 1))).intValue()];
										currentItem = GameData.items[itemId];
										if (currentUnit.mp >= currentItem.stats[11]) {
											currentUnit.mp -= currentItem.stats[11];
											currentUnit.playItemCast();
											// For enemies, phase 4 runs handleItemMenu, whose side
											// 1 branch builds the effect for this currentItem.
											battlePhase = 4;
										} else {
											currentUnit.playAttack();
											battlePhase = 2;
										}
									} else {
										currentUnit.playAttack();
										battlePhase = 2;
									}
								} else {
									currentUnit.playAttack();
									battlePhase = 2;
								}
							} else if ((currentUnit.abilities & 4) == 4 && roll <= 1) {
								if (GameData.enemies[currentUnit.dataIndex].itemIds.length > 0) {
									ChainList freeSlots = new ChainList();
									for (int i = 0; i < GameData.enemies[currentUnit.dataIndex].itemIds.length; i++)
										if (!GameData.enemies[currentUnit.dataIndex].itemUsed[i])
											freeSlots.accept(new Integer(i));

									int itemId = GameData.enemies[currentUnit.dataIndex].itemIds[((Integer) freeSlots.get(GameUtil.randomInRange(0,
											freeSlots.getSize() - 1))).intValue()];
									currentItem = GameData.items[itemId];
									if (currentUnit.mp >= currentItem.stats[11]) {
										currentUnit.mp -= currentItem.stats[11];
										currentUnit.playItemCast();
										battlePhase = 4;
									} else {
										currentUnit.playAttack();
										battlePhase = 2;
									}
								} else {
									currentUnit.playAttack();
									battlePhase = 2;
								}
							} else {
								currentUnit.playAttack();
								battlePhase = 2;
							}
						}
					}
				}
				break;

			case 2:
				// Players choose an enemy with the keys, and enemies pick a living player at
				// random; both continue in phase 6.
				chooseAttackTarget();
				break;

			case 3:
				// Players use the skill list; enemies pick one of their skills at random. Both
				// continue in phase 8.
				handleSkillMenu();
				break;

			case 4:
				// Players use the item list; enemies use the item chosen in phase 1. Both continue
				// in phase 15.
				handleItemMenu();
				break;

			case 6:
				// Plays the attack animation and applies hits on its marker frames until the
				// action ends in phase 11.
				runAttack();
				break;

			case 8:
				// Target selection for the chosen skill. It pays the cost and moves on to the
				// phase 22 intro.
				chooseSkillTarget();
				break;

			case 14:
				// The current entry applies only when the high nibble of currentItem.mode is 0x10 or 0x20.
				// The low nibble picks the target relative to the acting side: 1 self, 2 ally at
				// selectedIndex, 3 all allies, 4 opponent at selectedIndex, 5 all opponents. For
				// example, mode 0x23 give group recovery on the actor's own side.
				if (currentUnit.side == 0) {
					if ((currentItem.mode & 0xf0) == 16 || (currentItem.mode & 0xf0) == 32)
						switch (currentItem.mode & 0xf) {
						case 1:
							applyRecovery(currentUnit);
							break;

						case 2:
							applyRecovery(playerUnits[selectedIndex]);
							break;

						case 3:
							applyGroupRecovery(playerUnits);
							break;

						case 4:
							runItemOnUnit(enemyUnits[selectedIndex]);
							break;

						case 5:
							System.out.println("abcdefg");
							runItemOnAllUnits(enemyUnits);
							break;
						}
				} else if ((currentItem.mode & 0xf0) == 16 || (currentItem.mode & 0xf0) == 32)
					switch (currentItem.mode & 0xf) {
					case 1:
						applyRecovery(currentUnit);
						break;

					case 2:
						applyRecovery(enemyUnits[selectedIndex]);
						break;

					case 3:
						applyGroupRecovery(enemyUnits);
						break;

					case 4:
						runItemOnUnit(playerUnits[selectedIndex]);
						break;

					case 5:
						runItemOnAllUnits(playerUnits);
						break;
					}
				// The handler reads the effect's current markers before this update moves the
				// animation to its next frame.
				if (effect != null)
					effect.update();
				break;

			case 15:
				// Item target selection, which moves on to phase 14.
				chooseItemTarget();
				break;

			case 11:
				// Starts the next turn (phase 0) or ends the battle (phase 12).
				checkBattleEnd();
				break;

			case 12:
				// Victory rewards, or the revive offer after a defeat.
				settleBattle();
				break;

			case 13:
				// Runs the current skill for one frame.
				runSkill();
				break;

			case 16:
				// Plays the message box until it completes, then returns to phase 11.
				messageBox.update();
				if (messageBox.isComplete())
					battlePhase = 11;
				break;

			case 17:
				switch (rewardStep) {
				case 0:
					// Step 0 walks playerUnits. Units with hp go through rewardSubStep 0, 1 and 2
					// before the index moves on, and others are skipped. Once the index runs past
					// the end, control falls through to the next reward step.
					if (rewardIndex < playerUnits.length)
						if (playerUnits[rewardIndex].hp > 0) {
							switch (rewardSubStep) {
							case 0:
								// grantExp itself advances rewardSubStep after key 49184.
								grantExp();
								break;

							case 1:
								// While learned skills remain, each frame takes the first one as
								// message and removes it. Once the list is empty and no name is
								// waiting, the sub-step advances. A shown name stays until key
								// 49184 clears stepShown.
								if (learnedSkills[rewardIndex] != null && learnedSkills[rewardIndex].size() > 0) {
									int skillId = ((Integer) learnedSkills[rewardIndex].firstElement()).intValue();
									message = GameData.skills[skillId].name;
									learnedSkills[rewardIndex].removeElementAt(0);
									if (!stepShown)
										stepShown = true;
								} else if (!stepShown) {
									message = "";
									rewardSubStep++;
								}
								if (stepShown && KeyState.consumeKey(49184)) {
									stepShown = false;
									KeyState.reset();
								}
								break;

							case 2:
								// Clears the per-member state and moves to the next party slot,
								// which the next frame handles.
								rewardSubStep = 0;
								if (leveledUp[rewardIndex])
									leveledUp[rewardIndex] = false;
								learnedSkills[rewardIndex] = null;
								rewardIndex++;
								stepShown = false;
								break;
							}
							break;
						}
						else {
							// A member without hp is skipped. Past the end of the array, control
							// drops to the step change below.
							rewardIndex++;
							if (rewardIndex < playerUnits.length)
								break;
						}
					rewardStep++;
					rewardIndex = 0;
					stepShown = false;
					break;

				case 1:
					if (!stepShown) {
						// The reward is credited once on entry, guarded by stepShown. Switch 351
						// multiplies it by goldMultiplier, so 150 becomes 1500. The step then waits for
						// key 49184.
						if (GameState.switches[351])
							GameState.gold += goldReward * goldMultiplier;
						else
							GameState.gold += goldReward;
						// Setting the latch here stops the gold from being credited again on the
						// frames that wait for the key.
						stepShown = true;
					} else if (KeyState.consumeKey(49184)) {
						stepShown = false;
						rewardStep++;
						KeyState.reset();
					}
					break;

				case 2:
					// dropQueue holds pairs of an item id followed by count plus one, so it
					// must have an even length. The pair (7, 3) shows "X 2" and adds 2.
					if (dropQueue.size() > 0) {
						// Only one pair is taken per key press. The latch keeps this page on
						// screen until key 49184 clears it.
						if (!stepShown) {
							int itemId = ((Integer) dropQueue.firstElement()).intValue();
							dropQueue.removeElementAt(0);
							int countPlusOne = ((Integer) dropQueue.firstElement()).intValue();
							dropQueue.removeElementAt(0);
							message = (new StringBuffer()).append(GameData.items[itemId].caption).append(" X ").append(countPlusOne - 1).toString();
							GameState.itemCounts[itemId] += countPlusOne - 1;
							stepShown = true;
						}
					} else if (!stepShown)
						rewardStep++;
					if (stepShown && KeyState.consumeKey(49184)) {
						stepShown = false;
						KeyState.reset();
					}
					break;

				case 3:
					// rareDropQueue uses the same pair layout, with equipment ids credited into equipCounts.
					if (rareDropQueue.size() > 0) {
						if (!stepShown) {
							int equipId = ((Integer) rareDropQueue.firstElement()).intValue();
							rareDropQueue.removeElementAt(0);
							int countPlusOne = ((Integer) rareDropQueue.firstElement()).intValue();
							rareDropQueue.removeElementAt(0);
							message = (new StringBuffer()).append(GameData.equipment[equipId].name).append(" X ").append(countPlusOne - 1).toString();
							GameState.equipCounts[equipId] = GameState.equipCounts[equipId] + (countPlusOne - 1);
							stepShown = true;
						}
					} else if (!stepShown)
						rewardStep++;
					if (stepShown && KeyState.consumeKey(49184)) {
						stepShown = false;
						KeyState.reset();
					}
					break;

				// Leaving the battle releases battleSetup and clears units and commandMenu. The tail of
				// update() null-checks these, so the rest of this frame skips them.
				case 4:
					rewardStep = 0;
					GameState.paused = false;
					scriptRunner.pendingJump = true;
					// releaseMarked is called on the setup before the static reference is cleared.
					// restoreSceneMusic then brings back the scene's track.
					battleSetup.releaseMarked();
					battleSetup = null;
					restoreSceneMusic();
					playerUnits = null;
					enemyUnits = null;
					commandMenu = null;
					System.gc();
					// From the next frame on, nextScreen runs instead of this battle.
					GameCanvas.scene = nextScreen;
					KeyState.reset();
					break;
				}
				break;

			case 18:
				// Closes after 21 frames or on key 16384 and goes to phase 1. KeyState.reset discards
				// other keys while the message is shown.
				if (shortageTicks++ > 20 || KeyState.wasPressed(16384)) {
					shortageTicks = 0;
					setPhase(1);
				}
				KeyState.reset();
				break;

			case 23:
				// Same timed notice as phase 18, for the no-valid-target message; it also goes
				// back to phase 1.
				if (dialogTicks++ > 20 || KeyState.wasPressed(16384)) {
					dialogTicks = 0;
					setPhase(1);
				}
				KeyState.reset();
				break;

			case 19:
				// After a successful escape the message plays out, then the battle ends with
				// battleResult 2.
				messageBox.update();
				if (messageBox.isComplete()) {
					GameState.paused = false;
					scriptRunner.pendingJump = true;
					GameState.battleResult = 2;
					battleSetup.releaseMarked();
					battleSetup = null;
					restoreSceneMusic();
					System.gc();
					GameCanvas.scene = nextScreen;
				}
				break;

			case 20:
				handleMenuInput();
				break;

			case 21:
				// Defeat message shown after the revive is declined. It leaves on key 49184 once
				// the message is complete, and battleResult keeps the value set when the party
				// fell.
				if (!messageBox.isComplete())
					messageBox.update();
				if (messageBox.isComplete() && KeyState.consumeKey(49184)) {
					GameState.paused = false;
					scriptRunner.pendingJump = true;
					battleSetup.releaseMarked();
					battleSetup = null;
					restoreSceneMusic();
					System.gc();
					GameCanvas.scene = nextScreen;
				}
				break;

			case 24:
				// If payment 0 is recorded, this moves to the exchange dialog after 21 frames or
				// on key 16384. Otherwise it returns to returnPhase. KeyState.reset drops other keys
				// in the meantime.
				if (SmsPayCanvas.isPaid((byte) 0)) {
					if (noticeTicks++ > 20 || KeyState.wasPressed(16384)) {
						noticeTicks = 0;
						setPhase(26);
					}
					KeyState.reset();
				} else {
					if (noticeTicks++ > 20 || KeyState.wasPressed(16384)) {
						noticeTicks = 0;
						battlePhase = returnPhase;
					}
					KeyState.reset();
				}
				break;

			case 25:
				// Shop input; the help text of entry 0 is set by the tail of update() on the frame
				// this phase is entered.
				handleShopInput();
				break;

			case 26:
				// Exchange dialog: keys 32768 or 16384 attempt purchase 1, and key 65536 leaves to
				// returnPhase.
				confirmDialog.scroll();
				if (KeyState.consumeKey(32768) || KeyState.consumeKey(16384)) {
					// A purchase that returns false changes nothing, and the dialog stays open for
					// another try.
					if (SmsPayCanvas.purchase((byte) 1))
						if (goldPurchases == 0) {
							// The first purchase pays only the flat 80000. variables[49] goes up
							// on every purchase.
							GameState.gold += 80000;
							GameState.variables[49]++;
							goldPurchases++;
							// The roll is 0..9999 and is mapped to a tier through row 1 of
							// tierBounds. It decides the prize of the next purchase, not this one.
							// Math.abs of Integer.MIN_VALUE stays negative, and such a roll also
							// maps to tier 0.
							prizeTier = Math.abs(random.nextInt()) % 10000;
							if(prizeTier <= tierBounds[1][0])
								prizeTier = 0;
							else if(prizeTier <= tierBounds[1][1])
								prizeTier = 1;
							else if(prizeTier <= tierBounds[1][2])
								prizeTier = 2;
							else if(prizeTier <= tierBounds[1][3])
								prizeTier = 3;
							else if(prizeTier <= tierBounds[1][4])
								prizeTier = 4;
							String text = "恭喜，您已经获得了80000金币。如果继续兑换可参加世纪大奖，一等奖多给100万，二等奖多给10万，三等奖多给5万，四等奖多给3万，五等奖多给2万。稳赚不赔啊！";
							confirmDialog = new HelpText(160, 110, text);
							battlePhase = 26;
						} else if (goldPurchases == 1) {
							// The second purchase pays the flat amount plus the row 0 prize rolled
							// on the first purchase.
							GameState.gold = GameState.gold + 80000 + prizeTable[0][prizeTier];
							GameState.variables[49]++;
							goldPurchases++;
							// The message shows the tier credited above; the next one is rolled below.
							int tier = prizeTier + 1;
							int total = 80000 + prizeTable[0][prizeTier];
							String text = "恭喜您获得了" + tier + "等奖，加上本金一共获得" + total + "金币。如果继续兑换可参加世纪大奖，一等奖多给100万，二等奖多给10万，三等奖多给5万，四等奖多给3万，五等奖多给2万。稳赚不赔啊！";
							confirmDialog = new HelpText(160, 110, text);
							prizeTier = Math.abs(random.nextInt()) % 10000;
							if(prizeTier <= tierBounds[1][0])
								prizeTier = 0;
							else if(prizeTier <= tierBounds[1][1])
								prizeTier = 1;
							else if(prizeTier <= tierBounds[1][2])
								prizeTier = 2;
							else if(prizeTier <= tierBounds[1][3])
								prizeTier = 3;
							else if(prizeTier <= tierBounds[1][4])
								prizeTier = 4;
							battlePhase = 26;
						} else if (goldPurchases >= 2) {
							// From the third purchase on, prizes come from row 1 of prizeTable.
							GameState.gold = GameState.gold + 80000 + prizeTable[1][prizeTier];
							GameState.variables[49]++;
							goldPurchases++;
							int tier = prizeTier + 1;
							int total = 80000 + prizeTable[1][prizeTier];
							String text = "恭喜您获得了" + tier + "等奖，加上本金一共获得" + total + "金币。如果继续兑换可参加世纪大奖，一等奖多给100万，二等奖多给10万，三等奖多给5万，四等奖多给3万，五等奖多给2万。稳赚不赔啊！";
							confirmDialog = new HelpText(160, 110, text);
							prizeTier = Math.abs(random.nextInt()) % 10000;
							if(prizeTier <= tierBounds[1][0])
								prizeTier = 0;
							else if(prizeTier <= tierBounds[1][1])
								prizeTier = 1;
							else if(prizeTier <= tierBounds[1][2])
								prizeTier = 2;
							else if(prizeTier <= tierBounds[1][3])
								prizeTier = 3;
							else if(prizeTier <= tierBounds[1][4])
								prizeTier = 4;
							battlePhase = 26;
						}
				} else if (KeyState.consumeKey(65536)) {
					// Going back to the command menu shows it again; other return phases leave the
					// menu as it is.
					if (returnPhase == 20) {
						commandMenu.visible = true;
						commandMenu.resetAll();
					}
					battlePhase = returnPhase;
					goldPurchases = 0;
				}
				break;

			case 27:
				offerRevive();
				break;
			}
			// Every unit's animation ticks once per frame in every phase, after the phase handler
			// has run.
			if (playerUnits != null)
				for (int i = 0; i < playerUnits.length; i++)
					playerUnits[i].tick();

			if (enemyUnits != null)
				for (int i = 0; i < enemyUnits.length; i++)
					enemyUnits[i].tick();

			// The command menu advances its animation until it is finished; a finished menu in
			// state 2 hides itself.
			if (commandMenu != null && commandMenu.visible)
				if (commandMenu.menu.finished) {
					if (commandMenu.state == 2)
						commandMenu.visible = false;
				} else
					commandMenu.menu.update();
			// The overlay is null only before reset() has run.
			if (overlay != null)
				overlay.tick();
			if (startPhase == 20 && battlePhase != 20)
				goldPanelState = 2;
			if (startPhase != 20 && battlePhase == 20)
				goldPanelState = 3;
			// Entering the shop shows the help text of entry 0.
			if (startPhase != 25 && battlePhase == 25)
				overlay.setText(helpTexts[0]);
			break;

		case 1:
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
    private static void restoreSceneMusic() {
        // The battle music is stopped and unloaded, then the scene track plays again; a track of
        // -1 means the scene has no music.
        GameState.music.stop();
        // Unloading follows the stop so the battle track is released before the scene track
        // starts.
        GameState.music.unload();
        if (GameState.music.track == -1) {
            return;
        } else {
            GameState.music.play(GameState.music.track, GameState.music.volume);
        }
    }

    /** 结算经验值并处理升级 */
    private void grantExp() {
        // Two-phase step. The first call grants exp, runs level-ups and sets stepShown. Later calls
        // only wait for KeyState.consumeKey(49184), then clear the flag and move rewardSubStep on to the
        // next entry.
        if (!stepShown) {
            // A fresh vector per member collects only the skills learned in this grant.
            learnedSkills[rewardIndex] = new Vector();
            // With switch 350 set, the reward is multiplied by expMultiplier: 40 becomes 200 at the
            // default of 5.
            if(GameState.switches[350]) {
                // Heroes are indexed by the unit's dataIndex, so the battle unit and its hero
                // entry must share that index.
                GameState.heroes[playerUnits[rewardIndex].dataIndex].exp +=
                        expReward * expMultiplier;
            }else{
                GameState.heroes[playerUnits[rewardIndex].dataIndex].exp +=
                        expReward;
            }
            // Levels up repeatedly while exp reaches the threshold for the current level, stored
            // at levelThresholds[level - 1], and level is below maxLevel. Exp is never subtracted, so
            // thresholds are cumulative: exp 250 with table {100, 200, 300} from level 1 ends at
            // level 3.
            while (GameState.heroes[playerUnits[rewardIndex].dataIndex].exp
                    >= GameData.entities[playerUnits[rewardIndex].dataIndex].levelThresholds[GameState.heroes[playerUnits[rewardIndex].dataIndex].level - 1]
                    && GameState.heroes[playerUnits[rewardIndex].dataIndex].level < GameData.entities[playerUnits[rewardIndex].dataIndex].maxLevel) {
                leveledUp[rewardIndex] = true;
                Fighter entry = GameState.heroes[playerUnits[rewardIndex].dataIndex];

                //升级
                entry.level++;
                // The level is raised and then clamped to maxLevel. Below the cap, each stat is
                // reloaded from levelTable at the new level's column, so stats are replaced, not
                // added to.
                if (entry.level > GameData.entities[entry.heroIndex].maxLevel) {
                    entry.level = GameData.entities[entry.heroIndex].maxLevel;
                } else {
                    for (int i = 0; i < entry.stats.length; i++) {
                        entry.stats[i] = GameData.entities[entry.heroIndex].levelTable[i][entry.level - 1];
                        entry.restoreHpMp();
                    }
                }
                // After each level the hero is refilled, and the battle unit's hp takes the hero's
                // first value, which is also the HP drawn on the panel.
                GameState.heroes[playerUnits[rewardIndex].dataIndex].restoreHpMp();
                playerUnits[rewardIndex].hp = GameState.heroes[playerUnits[rewardIndex].dataIndex].allValues()[0];
                // Skills whose unlock level equals the new level are added to the hero once. Only
                // ids that were newly added go to learnedSkills for display, and multi-level jumps
                // check every level passed.
                int[] levels = GameData.entities[playerUnits[rewardIndex].dataIndex].skillLevels;
                for (int i = 0; i < levels.length; i++) {
                    if (levels[i] == GameState.heroes[playerUnits[rewardIndex].dataIndex].level
                            && addIfAbsent(GameState.heroes[playerUnits[rewardIndex].dataIndex], GameData.entities[playerUnits[rewardIndex].dataIndex].skillIds[i])) {
                        learnedSkills[rewardIndex].addElement(new Integer(GameData.entities[playerUnits[rewardIndex].dataIndex].skillIds[i]));
                    }
                }
            }
            stepShown = true;
            return;
        }
        if (KeyState.consumeKey(49184)) {
            stepShown = false;
            rewardSubStep++;
            KeyState.reset();
        }
    }

    /** 添加唯一元素到列表，已存在时返回 false */
    private static boolean addIfAbsent(Fighter entry, int value) {
        // Linear scan over the hero's skills; found stays 1 once any entry matches, and the value
        // is added only when none did.
        int found = 0;
        for (int i = 0; i < entry.skills.getSize(); i++) {
            if (((Integer) entry.skills.get(i)).intValue() == value)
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
    private void settleBattle() {
        // Runs in phase 12. On a win it writes HP and MP back, sums the rewards and rolls the
        // drops before phase 17. Otherwise it waits until every player sprite has finished, writes
        // back, and offers the revive in phase 27.
        if (GameState.battleResult == 0) {
            for (int i = 0; i < playerUnits.length; i++) {
                syncUnitStats(i);
            }

            // 计算奖励
            int expSum = 0;
            for (int i = 0; i < enemyUnits.length; i++) {
                expSum += GameData.enemies[enemyUnits[i].dataIndex].exp;
            }
            expReward = expSum;

            int goldSum = 0;
            for (int i = 0; i < enemyUnits.length; i++) {
                goldSum += GameData.enemies[enemyUnits[i].dataIndex].gold;
            }
            goldReward = goldSum;
            // For example, goldReward 150 and divisorBase 20 give 7, and any reward under 20 gives
            // the minimum of 1.
            avgDivisor = goldReward / divisorBase;
            if (avgDivisor <= 0) avgDivisor = 1;

            // 统计掉落物品
            // Flat pair layout {itemId, count, itemId, count, ...}. Pair k is at indices 2k and
            // 2k+1.
            dropQueue = new Vector();
            for (int i = 0; i < enemyUnits.length; i++) {
                int[] drops = GameData.enemies[enemyUnits[i].dataIndex].drops;
                for (int j = 0; j < drops.length; j++) {
                    // Each drop slot first rolls 1..100. Above 50, collecting stops at once: the
                    // queue keeps only the drops gathered before this roll, later enemies add
                    // none, and rare drops are still rolled on this path.
                    if (GameUtil.randomInRange(1, 100) > 50) {
                        collectRareDrops();
                        KeyState.reset();
                        battlePhase = 17;
                        return;
                    }
                    // Only slots whose dropFlags entry is set can drop.
                    if (GameData.enemies[enemyUnits[i].dataIndex].dropFlags[j]) {
                        // An empty queue is seeded with the pair (id, 1). The loop below then
                        // finds that pair and raises it to 2, so a single drop shows as "X 1".
                        if (dropQueue.size() == 0) {
                            dropQueue.addElement(new Integer(drops[j]));
                            dropQueue.addElement(new Integer(1));
                        }
                        // Searches the pairs for the id. A match replaces its count with count + 1
                        // by inserting the new value after the old one and removing the old. A
                        // miss on the last pair appends (id, 1), which the next pass of this loop
                        // finds and raises, so every stored count is one more than the drops.
                        for (int k = 0; k < dropQueue.size() / 2; k++) {
                            if (((Integer) dropQueue.elementAt(k << 1)).intValue() == drops[j]) {
                                dropQueue.insertElementAt(new Integer(((Integer) dropQueue.elementAt((k << 1) + 1)).intValue() + 1),
                                        k * 2 + 2);
                                dropQueue.removeElementAt((k << 1) + 1);
                                break;
                            } else if (k >= dropQueue.size() / 2 - 1) {
                                dropQueue.addElement(new Integer(drops[j]));
                                dropQueue.addElement(new Integer(1));
                            }
                        }
                    }
                }
            }
            // Rare drops are rolled once per settlement, after all normal drops.
            collectRareDrops();
            KeyState.reset();
            battlePhase = 17;
        } else {
            for (int i = 0; i < playerUnits.length; i++) {
                // Defeat waits for every player sprite to finish. Members checked before an
                // unfinished sprite are already synced and are synced again on a later frame with
                // the same values.
                if (!playerUnits[i].sprite.finished) {
                    return;
                }
                syncUnitStats(i);
            }
            KeyState.reset();
            battlePhase = 27;
        }
    }

    /** 统计稀有掉落物品 */
    private void collectRareDrops() {
        // Same pair layout as dropQueue, filled from rareDrops and rareDropFlags.
        rareDropQueue = new Vector();
        for (int i = 0; i < this.enemyUnits.length; i++) {
            int[] drops = GameData.enemies[this.enemyUnits[i].dataIndex].rareDrops;
            // A roll above 50 ends collection for this enemy and every enemy after it.
            if (GameUtil.randomInRange(1, 100) > 50) {
                return;
            }
            for (int j = 0; j < drops.length; j++) {
                if (GameData.enemies[this.enemyUnits[i].dataIndex].rareDropFlags[j]) {
                    if (rareDropQueue.size() == 0) {
                        rareDropQueue.addElement(new Integer(drops[j]));
                        rareDropQueue.addElement(new Integer(1));
                    }
                    for (int k = 0; k < rareDropQueue.size() / 2; k++) {
                        if (((Integer) rareDropQueue.elementAt(k << 1)).intValue() == drops[j]) {
                            rareDropQueue.insertElementAt(new Integer(((Integer) rareDropQueue.elementAt((k << 1) + 1)).intValue() + 1),
                                    k * 2 + 2);
                            rareDropQueue.removeElementAt((k << 1) + 1);
                            break;
                        } else if (k >= rareDropQueue.size() / 2 - 1) {
                            rareDropQueue.addElement(new Integer(drops[j]));
                            rareDropQueue.addElement(new Integer(1));
                        }
                    }
                }
            }
        }
    }

    /** 同步单位状态（HP/MP 修正） */
    private void syncUnitStats(int index) {
        // Writes the battle hp and mp back into the hero's stats[0] and stats[1]. A fallen member
        // is stored with 1 HP, and MP at or below 0 is stored as 0.
        if (playerUnits[index].hp <= 0) {
            GameState.heroes[playerUnits[index].dataIndex].stats[0] = 1;
        } else {
            GameState.heroes[playerUnits[index].dataIndex].stats[0] = playerUnits[index].hp;
        }
        if (playerUnits[index].mp <= 0) {
            GameState.heroes[playerUnits[index].dataIndex].stats[1] = 0;
        } else {
            GameState.heroes[playerUnits[index].dataIndex].stats[1] = playerUnits[index].mp;
        }
    }

    /** 对单个目标执行行动 */
    private void runItemOnUnit(BattleUnit unit) {
        // hits counts the landed hits of this action for the hit-count display and for the status
        // latch below.
        if (firstFrame) {
            currentUnit.hits = 0;
            firstFrame = false;
        }
        // When the cast animation finishes, the actor returns to idle and sprite.enabled records
        // that the cast part is over; the finish test below requires it.
        if (currentUnit.sprite.finished) {
            currentUnit.beginAction();
            currentUnit.sprite.enabled = true;
        }

        // Each marker on the effect's current frame may deal damage, start a shake and move the
        // target by its offset.
        if (effect != null) {
            int count = effect.renderer.countMarkers();
            for (int i = 0; i < count; i++) {
                int[] marker;
                // Frame layout: [0] and [1] are position offsets, [2] - 10 is damage power and [3]
                // - 10 is a shake offset. Only values above 10 act: [2] = 25 calls applyItemDamage with
                // power 15.
                if ((marker = effect.renderer.findMarker(i))[2] - 10 > 0) {
                    applyItemDamage(marker[2] - 10, unit);
                    queueHitCount(currentUnit);
                }

                if (marker[3] - 10 > 0) {
                    shakeOffset = marker[3] - 10;
                    shakeStep = 0;
                }

                if (currentUnit.side == 0) {
                    unit.sprite.setPosition(unit.x + marker[0], unit.y + marker[1]);
                } else {
                    // For actors on a side other than 0, marker[2] is also added to the x offset.
                    unit.sprite.setPosition(unit.x + marker[0] + marker[2], unit.y + marker[1]);
                }
            }
            ageDamageNumbers(unit);
            ageHitCounts(currentUnit);
            advanceShake();
            // Statuses are rolled once per action, on the first frame on which a hit has landed.
            if (!damageDealt && currentUnit.hits > 0) {
                damageDealt = true;
                applyItemStatuses(unit);
            }

            // The action ends only when popups are drained, the sprite has started, the effect is
            // finished and the shake is over. Then state 11 follows and per-action flags are reset.
            if (!hasDamageNumbers(unit) && currentUnit.sprite.enabled && effect.finished && shakeOffset == 0) {
                if (currentItem.consumable && currentUnit.side != 1) {
                    // The consumed item id comes from itemRowIds at the item menu's selected
                    // index. Actors on side 1 consume nothing.
                    int itemId = (Integer) itemRowIds.elementAt(this.itemMenu.selected);
                    GameState.itemCounts[itemId]--;
                }
                if (unit.effectType == 1 || unit.effectType == 2) {
                    showStatusText = true;
                }
                firstFrame = true;
                battlePhase = 11;
                effect = null;
                currentUnit.sprite.enabled = false;
                damageDealt = false;
            }
        } else {
            // Without an effect nothing is dealt. The action only waits for the target's numbers
            // to expire and for the cast to end.
            ageDamageNumbers(unit);
            if (currentUnit.sprite.enabled && !hasDamageNumbers(unit)) {
                firstFrame = true;
                battlePhase = 11;
                currentUnit.sprite.enabled = false;
            }
        }
    }

    /** 对多个目标执行行动 */
    private void runItemOnAllUnits(BattleUnit[] units) {
        // Group version of runItemOnUnit. A multiple effect handles target i once delays[i] is 0
        // or less and reads that renderer's markers. A single effect reads markers by each unit's
        // dataIndex. With no effect, the item's stats[0] is dealt to every living unit at once.
        if (firstFrame) {
            currentUnit.hits = 0;
            firstFrame = false;
        }

        if (effect != null) {
            if (currentUnit.sprite.finished) {
                currentUnit.beginAction();
                currentUnit.sprite.enabled = true;
            }
            if (effect.multiple) {
                for (int i = 0; i < effect.renderers.length; i++) {
                    // A target whose delay has not reached 0 is not hit, moved or aged this frame.
                    if (effect.delays[i] <= 0) {
                        if (units[i].hp > 0) {
                            int markerCount = effect.countMarkers(i);
                            for (int j = 0; j < markerCount; j++) {
                                int[] marker = effect.findMarker(j, i);
                                if (units[i].hp > 0) {
                                    if (marker[2] - 10 > 0) {
                                        applyItemDamage(marker[2] - 10, units[i]);
                                        queueHitCount(currentUnit);
                                    }
                                    if (marker[3] - 10 > 0) {
                                        shakeOffset = marker[3] - 10;
                                        shakeStep = 0;
                                    }
                                    if (currentUnit.side == 0) {
                                        units[i].sprite.setPosition(units[i].x + marker[0], units[i].y + marker[1]);
                                    } else {
                                        units[i].sprite.setPosition(units[i].x + marker[0] + marker[2], units[i].y + marker[1]);
                                    }
                                }
                            }
                        }
                        ageDamageNumbers(units[i]);
                        if (!damageDealt && currentUnit.hits > 0) {
                            damageDealt = true;
                            // Both branches roll the item's statuses; only the log line differs.
                            if (currentItem.skillIndex >= 0) {
                                System.out.println("技能特效");
                                applyItemStatuses(units[i]);
                            } else {
                                System.out.println("物品特效");
                                applyItemStatuses(units[i]);
                            }
                        }
                    }
                }
                ageHitCounts(currentUnit);
                advanceShake();
            } else {
                for (int i = 0; i < units.length; i++) {
                    if (units[i].hp > 0) {
                        // In this branch countMarkers and findMarker take the unit's dataIndex;
                        // the multiple branch above passes the array position instead.
                        int markerCount = effect.countMarkers(units[i].dataIndex);
                        for (int j = 0; j < markerCount; j++) {
                            int[] marker = effect.findMarker(j, units[i].dataIndex);
                            if (units[i].hp > 0) {
                                if (marker[2] - 10 > 0) {
                                    applyItemDamage(marker[2] - 10, units[i]);
                                    queueHitCount(currentUnit);
                                }
                                if (marker[3] - 10 > 0) {
                                    shakeOffset = marker[3] - 10;
                                    shakeStep = 0;
                                }
                                if (currentUnit.side == 0) {
                                    units[i].sprite.setPosition(units[i].x + marker[0], units[i].y + marker[1]);
                                } else {
                                    units[i].sprite.setPosition(units[i].x + marker[0] + marker[2], units[i].y + marker[1]);
                                }
                            }
                        }
                    }
                }
                for (int i = 0; i < units.length; i++) {
                    ageDamageNumbers(units[i]);
                }
                ageHitCounts(currentUnit);
                advanceShake();
                // For a single effect, statuses are rolled on every target only when the item is
                // linked to a skill.
                if (!damageDealt && currentUnit.hits > 0) {
                    damageDealt = true;
                    if (currentItem.skillIndex >= 0) {
                        for (int i = 0; i < units.length; i++) {
                            applyItemStatuses(units[i]);
                        }
                    } else {
                        System.out.println("物品特效");
                    }
                }
            }
            // Finishes like the single-target version, over all targets at once.
            if (!anyHasDamageNumbers(units) && currentUnit.sprite.enabled && effect.finished && shakeOffset == 0) {
                if (currentItem.consumable && currentUnit.side != 1) {
                    int itemId = (Integer) itemRowIds.elementAt(this.itemMenu.selected);
                    GameState.itemCounts[itemId]--;
                }
                for (int i = 0; i < units.length; i++) {
                    if (units[i].effectType == 1 || units[i].effectType == 2) {
                        showStatusText = true;
                    }
                }
                firstFrame = true;
                battlePhase = 11;
                effect = null;
                currentUnit.sprite.enabled = false;
                damageDealt = false;
            }
        } else {
            // The flat amount lands once, on the first frame after the cast finishes; setting
            // sprite.enabled below stops it landing again.
            if (!currentUnit.sprite.enabled && currentUnit.sprite.finished) {
                currentUnit.beginAction();
                // The item is used up once for the whole group, as on the effect path, and the
                // stock slot comes from the item menu like every other consumer.
                if (this.currentItem.consumable) {
                    int itemId = (Integer) this.itemRowIds.elementAt(this.itemMenu.selected);
                    GameState.itemCounts[itemId]--;
                }
                for (int i = 0; i < units.length; i++) {
                    if (units[i].hp > 0) {
                        BattleUnit unit = units[i];
                        // Damage entries are {age, value, x, y}, as applyItemDamage records them.
                        int[] damageEntry = new int[4];
                        int amount = currentItem.stats[0];
                        // For a side 0 actor, each matching element with weakness 1 adds half and
                        // with weakness 2 doubles, compounding: 100 with two weakness-2 elements
                        // becomes 400.
                        for (int j = 0; j < currentUnit.weaknesses.length; j++) {
                            if (currentUnit.side == 0) {
                                if (currentItem.elements[j]) {
                                    switch (unit.weaknesses[j]) {
                                        case 1:
                                            amount += amount >> 1;
                                            break;
                                        case 2:
                                            amount += amount;
                                            break;
                                    }
                                }
                            } else if (currentSkill.elements[j]
                                    && (unit.weaknesses[j] & 2) == 2) { // a weak target (2) takes double
                                amount += amount;
                            }
                        }
                        damageEntry[1] = amount;
                        damageEntry[2] = unit.sprite.x;
                        damageEntry[3] = unit.sprite.y;
                        unit.damageEffects.accept(damageEntry);
                        // The weakness-adjusted amount shown in the popup is what is taken off.
                        unit.hp -= amount;
                        // MP also drops by stats[1]. Neither hp nor mp is clamped at 0 on this
                        // path.
                        unit.mp -= currentItem.stats[1];
                    }
                }
                currentUnit.sprite.enabled = true;
            }
            for (int i = 0; i < units.length; i++) {
                if (units[i].hp > 0) {
                    ageDamageNumbers(units[i]);
                }
            }
            // The action ends once the cast is over and no target has numbers left.
            if (currentUnit.sprite.enabled && !anyHasDamageNumbers(units)) {
                firstFrame = true;
                battlePhase = 11;
                currentUnit.sprite.enabled = false;
            }
        }
    }

    /** 单体伤害 */
    private void applyItemDamage(int power, BattleUnit target) {
        // Resolves one item hit on target. Damage comes from the actor's attack, the item's
        // stats[2] percent and its stats[13] bonus, minus defense. It is then scaled by element,
        // varied by 10% either way and scaled by power/10, and the target regains MP in
        // proportion. A miss queues -1, which is drawn as text instead of digits.
        int[] damageEntry = new int[4];
        byte bestWeakness = -1;
        int chance;
        // Hit chance is accuracy minus evasion, clamped to 0..100. The hit lands when the random
        // value is below it.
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
            // Base damage is attack * stats[2] / 100 + stats[13] - defense. With attack 80,
            // stats[2] 150, stats[13] 10 and defense 50 it is 80. A result of 0 or less records
            // no damage.
            if ((damage = currentUnit.attack * currentItem.stats[2] / 100 + currentItem.stats[13] - target.defense) <= 0) {
                target.lastDamage = 0;
            } else {
                // A player actor keeps the target's highest weakness among the item's elements and
                // applies it once: 0 halves, 2 doubles. Other actors apply the target hero's race
                // rate per element (0 halves, 2 doubles) and cut a quarter for each equipped part
                // in slots 1 to 4 flagged for that element, compounding.
                for (int i = 0; i < currentUnit.weaknesses.length; i++) {
                    if (currentUnit.side == 0) {
                        if (currentItem.elements[i]) {
                            if (target.weaknesses[i] > bestWeakness) {
                                bestWeakness = target.weaknesses[i];
                            }
                        }
                    } else if (currentItem.elements[i]) {
                        switch (GameData.races[GameState.heroes[target.dataIndex].race].elementRates[i]) {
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
                        for (int k = 1; k < 5; k++) {
                            if (GameData.equipment[GameState.heroes[target.dataIndex].partIds[k]].flagBits[i]) {
                                damage = damage * 3 / 4;
                            }
                        }
                    }
                }
                if (currentUnit.side == 0) {
                    if (bestWeakness == 0) {
                        damage /= 2;
                    } else if (bestWeakness != 1 && bestWeakness == 2) {
                        damage <<= 1;
                    }
                }
                // Example: damage 80 becomes 72..88 before scaling, and power 15 turns that into
                // 108..132.
                target.lastDamage = GameUtil.randomInRange(damage * 90 / 100, damage * 110 / 100) * power / 10;
            }
            damageEntry[1] = target.lastDamage;
            if (damageEntry[1] < 0) {
                damageEntry[1] = 0;
            }
            target.hp -= damageEntry[1];
            if (target.hp <= 0) {
                target.hp = 0;
            }
            if (target.side == 0) {
                // MP gained is damage times max MP over max HP: 30 damage with 200 MP and 600 HP
                // gives 10, capped at the maximum.
                int gain = damageEntry[1] * 100 * GameState.heroes[target.dataIndex].allValues()[1] / 100 / GameState.heroes[target.dataIndex].allValues()[0];
                target.mp += gain;
                if (target.mp > GameState.heroes[target.dataIndex].allValues()[1]) {
                    target.mp = GameState.heroes[target.dataIndex].allValues()[1];
                }
            } else {
                int gain = damageEntry[1] * 100 * GameData.enemies[target.dataIndex].stats[1] / 100 / GameData.enemies[target.dataIndex].stats[0];
                target.mp += gain;
                if (target.mp > GameData.enemies[target.dataIndex].stats[1]) {
                    target.mp = GameData.enemies[target.dataIndex].stats[1];
                }
            }
        } else {
            // -1 marks a miss for drawDamageNumbers.
            damageEntry[1] = -1;
        }
        damageEntry[2] = target.sprite.x;
        damageEntry[3] = target.sprite.y;
        target.damageEffects.accept(damageEntry);
    }

    /** 治疗 */
    private void applyRecovery(BattleUnit target) {
        // Item heal on one unit. The first frame after the cast finishes adds stats[0] HP and
        // stats[1] MP once, capped at the maximums, queues the numbers and may revive. Later
        // frames age the numbers and end in phase 11 when they are gone.
        if (!currentUnit.sprite.enabled && currentUnit.sprite.finished) {
            currentUnit.beginAction();
            // Only player-side targets spend the stock slot of the selected item row.
            if (currentItem.consumable && target.side == 0) {
                int itemId = (Integer) this.itemRowIds.elementAt(this.itemMenu.selected);
                GameState.itemCounts[itemId]--;
            }
            // Heal entries are {age, value, style}, with style 0 for HP and 1 for MP.
            int[] hpPopup = new int[3];
            hpPopup[1] = currentItem.stats[0];
            hpPopup[2] = 0;
            // A value of zero or less queues no number but is still added below.
            if (hpPopup[1] > 0) {
                target.healEffects.accept(hpPopup);
                hpPopupQueued = true;
            }
            int[] mpPopup = new int[3];
            mpPopup[1] = currentItem.stats[1];
            mpPopup[2] = 1;
            if (mpPopup[1] > 0) {
                if (hpPopupQueued) {
                    mpPopup[0] = GameUtil.randomInRange(4, 8);
                    hpPopupQueued = false;
                }
                target.healEffects.accept(mpPopup);
            }
            target.hp += currentItem.stats[0];
            target.mp += currentItem.stats[1];
            if (target.side == 0) {
                if (target.hp > GameState.heroes[target.dataIndex].allValues()[0]) {
                    target.hp = GameState.heroes[target.dataIndex].allValues()[0];
                }
                if (target.mp > GameState.heroes[target.dataIndex].allValues()[1]) {
                    target.mp = GameState.heroes[target.dataIndex].allValues()[1];
                }
            } else {
                if (target.hp > GameData.enemies[target.dataIndex].stats[0]) {
                    target.hp = GameData.enemies[target.dataIndex].stats[0];
                }
                if (target.mp > GameData.enemies[target.dataIndex].stats[1]) {
                    target.mp = GameData.enemies[target.dataIndex].stats[1];
                }
            }
            // A nonzero stats[14] revives the target: it clears dead and puts the sprite
            // back at the target's home position.
            if (currentItem.stats[14] != 0) {
                target.dead = false;
                target.sprite.setPosition(target.x, target.y);
                target.beginAction();
            }
            currentUnit.sprite.enabled = true;
        }

        ageHealNumbers(target);
        if (!damageDealt) {
            applyItemStatuses(target);
        }
        // The phase ends only after the heal numbers expire, which keeps them on screen for their
        // whole life.
        if (currentUnit.sprite.enabled && !hasHealNumbers(target)) {
            battlePhase = 11;
            currentUnit.sprite.enabled = false;
            if (target.effectType == 1 || target.effectType == 2) {
                showStatusText = true;
            }
            damageDealt = false;
        }
    }

   /**
    * Applies the status effects of currentSkill to one unit. Each index i of
    * currentSkill.statusChanges is also a status index into statusTurns, statusActive, resistance, immune and
    * GameData.statuses, so those arrays must be at least as long as currentSkill.statusChanges.
    */
   private void applySkillStatuses(BattleUnit unit) {
      System.out.println("异常状态!!!!!!");

      int i;
      // First drops every active status whose entry has curedByHit set. The --i after remove keeps the
      // next element, which shifts down into slot i, from being skipped.
      for(i = 0; i < unit.statusList.getSize(); ++i) {
         System.out.println("当前状态:" + GameData.statuses[((Integer)unit.statusList.get(i)).intValue()].name);
         if (GameData.statuses[((Integer)unit.statusList.get(i)).intValue()].curedByHit) {
            unit.statusTurns[((Integer)unit.statusList.get(i)).intValue()] = 0;
            unit.statusActive[((Integer)unit.statusList.get(i)).intValue()] = false;
            unit.statusList.removeAt(i);
            --i;
         }
      }

      System.out.println("异常状态的数量是:" + this.currentSkill.statusChanges.length);

      // statusChanges[i] is -1 to clear status i and 1 to try to inflict it; any other value
      // leaves it alone. The array index is the status id.
      for(i = 0; i < this.currentSkill.statusChanges.length; ++i) {
         System.out.println("附加状态的问题:" + this.currentSkill.statusChanges[i]);
         switch(this.currentSkill.statusChanges[i]) {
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
            int rand;
            // Enemies (side 1) go by resistance. With 0 no roll is made and effectType becomes 2.
            // With 1 the first roll must exceed 50 before the stats[9] roll: with stats[9] = 40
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
                     if (rand <= this.currentSkill.stats[9]) {
                        if (!unit.statusActive[i]) {
                           unit.statusActive[i] = true;
                           applyStatBonus(unit, i, true);
                           unit.statusList.accept(new Integer(i));
                        }

                        // A status that is already active keeps its single list entry and its
                        // bonus, but its turns are set back to the full count.
                        unit.statusTurns[i] = GameData.statuses[i].turns;
                        unit.effectType = 1;
                        unit.effectName = GameData.statuses[i].name;
                     }
                  }
                  continue;
               case 2:
                  System.out.println("状态目中率为:" + this.currentSkill.stats[9]);
                  rand = GameUtil.randomInRange(1, 100);
                  if (rand <= this.currentSkill.stats[9]) {
                     if (!unit.statusActive[i]) {
                        unit.statusActive[i] = true;
                        applyStatBonus(unit, i, true);
                        unit.statusList.accept(new Integer(i));
                     }

                     unit.statusTurns[i] = GameData.statuses[i].turns;
                     unit.effectType = 1;
                     unit.effectName = GameData.statuses[i].name;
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
               if (rand <= this.currentSkill.stats[9]) {
                  if (!unit.statusActive[i]) {
                     unit.statusActive[i] = true;
                     applyStatBonus(unit, i, true);
                     unit.statusList.accept(new Integer(i));
                  }

                  unit.statusTurns[i] = GameData.statuses[i].turns;
                  unit.effectType = 1;
                  unit.effectName = GameData.statuses[i].name;
               }
            }
         }
      }

   }

   /**
    * Same as applySkillStatuses, but driven by currentItem.statusChanges and currentItem.stats[9]. Here an
    * enemy resistance of 0 rolls once, 1 needs the extra >50 roll first, and any other value gives
    * no effect.
    */
   private void applyItemStatuses(BattleUnit unit) {
      int i;
      for(i = 0; i < unit.statusList.getSize(); ++i) {
         if (GameData.statuses[((Integer)unit.statusList.get(i)).intValue()].curedByHit) {
            unit.statusTurns[((Integer)unit.statusList.get(i)).intValue()] = 0;
            unit.statusActive[((Integer)unit.statusList.get(i)).intValue()] = false;
            unit.statusList.removeAt(i);
            --i;
         }
      }

      for(i = 0; i < this.currentItem.statusChanges.length; ++i) {
         int rand;
         switch(this.currentItem.statusChanges[i]) {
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
                  if (rand <= this.currentItem.stats[9]) {
                     if (!unit.statusActive[i]) {
                        unit.statusActive[i] = true;
                        applyStatBonus(unit, i, true);
                        unit.statusList.accept(new Integer(i));
                     }

                     unit.statusTurns[i] = GameData.statuses[i].turns;
                     unit.effectType = 1;
                     unit.effectName = GameData.statuses[i].name;
                  }
                  break;
               }
               case 1: {
                  if ((rand = GameUtil.randomInRange(1, 100)) > 50) {
                     rand = GameUtil.randomInRange(1, 100);
                     if (rand <= this.currentItem.stats[9]) {
                        if (!unit.statusActive[i]) {
                           unit.statusActive[i] = true;
                           applyStatBonus(unit, i, true);
                           unit.statusList.accept(new Integer(i));
                        }

                        unit.statusTurns[i] = GameData.statuses[i].turns;
                        unit.effectType = 1;
                        unit.effectName = GameData.statuses[i].name;
                     }
                  }
               }
               }
            } else if (unit.immune[i]) {
               System.out.println("玩家免疫状态");
               unit.effectType = 2;
            } else {
               rand = GameUtil.randomInRange(1, 100);
               if (rand <= this.currentItem.stats[9]) {
                  System.out.println("玩家中状态");
                  if (!unit.statusActive[i]) {
                     unit.statusActive[i] = true;
                     applyStatBonus(unit, i, true);
                     unit.statusList.accept(new Integer(i));
                  }

                  unit.statusTurns[i] = GameData.statuses[i].turns;
               }
            }
         }
      }

   }

   // Adds (gain) or removes the stat modifiers of the status effect at index
   private static void applyStatBonus(BattleUnit unit, int index, boolean gain) {
      // Status stats[2] to stats[7] map to attack, defense, magic, speed, accuracy and evasion.
      // Removal subtracts the same amounts that a gain added.
      if (gain) {
         unit.attack += GameData.statuses[index].stats[2];
         unit.defense += GameData.statuses[index].stats[3];
         unit.magic += GameData.statuses[index].stats[4];
         unit.speed += GameData.statuses[index].stats[5];
         unit.accuracy += GameData.statuses[index].stats[6];
         unit.evasion += GameData.statuses[index].stats[7];
      } else {
         unit.attack -= GameData.statuses[index].stats[2];
         unit.defense -= GameData.statuses[index].stats[3];
         unit.magic -= GameData.statuses[index].stats[4];
         unit.speed -= GameData.statuses[index].stats[5];
         unit.accuracy -= GameData.statuses[index].stats[6];
         unit.evasion -= GameData.statuses[index].stats[7];
      }

   }

   /**
    * Rolls the skill's statuses on each unit of the array, dead or alive.
    */
   private void applySkillStatusesToAll(BattleUnit[] units) {
      for(int i = 0; i < units.length; ++i) {
         this.applySkillStatuses(units[i]);
      }

   }

   /**
    * Runs one frame of an area effect over every living unit in units. The round ends once the
    * caster sprite is visible, the effect has finished, no unit has queued pop-ups and the shake
    * has run out.
    */
   private void runSkillHealOnAllUnits(BattleUnit[] units) {
      // Same cast hand-off as the damage runners: when the cast finishes the actor returns to idle
      // and sprite.enabled is set.
      if (this.currentUnit.sprite.finished) {
         this.currentUnit.beginAction();
         this.currentUnit.sprite.enabled = true;
      }

      int count = this.effect.renderer.countMarkers();

      int[] marker;
      int j;
      // Frame fields 2 and 3 are offset by 10, so only values above 10 trigger anything. For
      // example, marker[2] = 15 calls applySkillHeal with 5.
      for(int i = 0; i < count; ++i) {
         marker = this.effect.renderer.findMarker(i);

         // Every living unit receives each marker's heal, so two healing markers in one frame heal
         // each target twice.
         for(j = 0; j < units.length; ++j) {
            if (units[j].hp > 0) {
               if (marker[2] - 10 > 0) {
                  this.applySkillHeal(marker[2] - 10, units[j]);
               }

               if (marker[3] - 10 > 0) {
                  this.shakeOffset = marker[3] - 10;
                  this.shakeStep = 0;
               }
            }
         }
      }

      for(j = 0; j < units.length; ++j) {
         if (units[j].hp > 0) {
            this.ageHealNumbers(units[j]);
         }
      }

      this.advanceShake();
      // Ending sets introStage 5, so phase 22 plays its closing stage before phase 11. The lines
      // stop respawning and the background comes back.
      if (this.currentUnit.sprite.enabled && this.effect.finished && !anyHasHealNumbers(units) && this.shakeOffset == 0) {
         this.firstFrame = true;
         this.hideBackground = false;
         this.introStage = 5;
         this.introCounter = 0;
         this.respawnLines = false;
         this.effect = null;
         this.currentUnit.sprite.enabled = false;
         this.damageDealt = false;
      }

   }

   /**
    * True while the unit still has heal numbers on screen.
    */
   private static boolean hasHealNumbers(BattleUnit unit) {
      return unit.healEffects.getSize() > 0;
   }

   /**
    * True while any unit in the array still has heal numbers on screen.
    */
   private static boolean anyHasHealNumbers(BattleUnit[] units) {
      for(int i = 0; i < units.length; ++i) {
         if (units[i].healEffects.getSize() > 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Each queued entry's [0] is a progress counter that grows by numberSpeed per frame. The
    * entry is dropped once it passes numberLife: with 3 and 20 it goes 0, 3 … 21, so it lasts 7
    * frames.
    */
   private void ageHealNumbers(BattleUnit unit) {
      // Stepping i back after a removal keeps the next entry, which shifts into slot i, from being
      // skipped.
      for(int i = 0; i < unit.healEffects.getSize(); ++i) {
         int[] entry = (int[])unit.healEffects.get(i);
         entry[0] += this.numberSpeed;
         if (entry[0] > this.numberLife) {
            unit.healEffects.removeAt(i);
            --i;
         }
      }

   }

   /**
    * A non-negative stats[1] heals HP by the caster's attack × stats[0] / 100, varied ±10%, then
    * scaled by amount / 10. Example: attack 50, stats[0] 120 → 60 → random 54..66 → with amount
    * 5, +27..33. Otherwise MP rises by -stats[1] with the same variation.
    */
   private void applySkillHeal(int amount, BattleUnit unit) {
      // The popup holds the value before amount/10 scaling, while hp or mp changes by the scaled
      // value.
      int[] popup = new int[3];
      int rate;
      if (this.currentSkill.stats[1] >= 0) {
         rate = this.currentSkill.stats[0];
         popup[1] = this.currentUnit.attack * rate / 100;
         popup[1] = GameUtil.randomInRange(popup[1] * 90 / 100, popup[1] * 110 / 100);
         unit.hp += popup[1] * amount / 10;
         popup[2] = 0;
      } else {
         rate = this.currentSkill.stats[1];
         popup[1] = -rate;
         popup[1] = GameUtil.randomInRange(popup[1] * 90 / 100, popup[1] * 110 / 100);
         unit.mp += popup[1] * amount / 10;
         popup[2] = 1;
      }

      // popup[0] starts at 0 as the progress counter and popup[1] holds the value before the amount/10
      // scaling. popup[2] is 0 for HP and 1 for MP.
      unit.healEffects.accept(popup);
      // Players clamp to GameState.heroes limits and enemies to GameData.enemies, both indexed by
      // dataIndex. Only the upper bound is enforced.
      if (unit.side == 0) {
         if (unit.hp > GameState.heroes[unit.dataIndex].allValues()[0]) {
            unit.hp = GameState.heroes[unit.dataIndex].allValues()[0];
         }

         if (unit.mp > GameState.heroes[unit.dataIndex].allValues()[1]) {
            unit.mp = GameState.heroes[unit.dataIndex].allValues()[1];
         }
      } else {
         if (unit.hp > GameData.enemies[unit.dataIndex].stats[0]) {
            unit.hp = GameData.enemies[unit.dataIndex].stats[0];
         }

         if (unit.mp > GameData.enemies[unit.dataIndex].stats[1]) {
            unit.mp = GameData.enemies[unit.dataIndex].stats[1];
         }
      }

   }

   /**
    * Acts only when the high nibble of currentSkill.kind is 16 or 32. The low nibble, 1 to 5, selects the
    * targeting mode. For players, a negative stats[1] charges stats[0] to HP instead of
    * stats[1] to MP. Enemies always pay MP.
    */
   private void chooseSkillTarget() {
      // A player skill's cost is paid only once it actually starts. The branches that wait for a
      // key pay on confirm, and cancel returns to the command menu without paying.
      if (this.currentUnit.side == 0 && ((this.currentSkill.kind & 240) == 16 || (this.currentSkill.kind & 240) == 32)) {
         switch(this.currentSkill.kind & 15) {
         case 1:
            this.currentUnit.playCast();
            if (this.currentSkill.stats[1] < 0) {
               this.currentUnit.hp -= this.currentSkill.stats[0];
            } else {
               this.currentUnit.mp -= this.currentSkill.stats[1];
            }

            this.popupPhase = 2;
            this.battlePhase = 22;
            this.listVisible = false;
            break;
         case 2:
            this.currentUnit.sprite.setPosition(this.currentUnit.x, this.currentUnit.y);
            this.listVisible = false;
            int i;
            // With a single living ally the choice is made for the player and the skill starts
            // without waiting for a key.
            if (countAlive(this.playerUnits) > 1) {
               this.cyclePartyTarget();
            } else {
               for(i = 0; i < this.playerUnits.length; ++i) {
                  if (this.playerUnits[i].hp > 0) {
                     this.selectedIndex = i;
                  }
               }

               this.currentUnit.playCast();
               if (this.currentSkill.stats[1] < 0) {
                  this.currentUnit.hp -= this.currentSkill.stats[0];
               } else {
                  this.currentUnit.mp -= this.currentSkill.stats[1];
               }

               this.popupPhase = 2;
               this.battlePhase = 22;
            }

            // Confirm pays the cost and starts the phase 22 intro with the target currently
            // selected.
            if (KeyState.consumeKey(16384)) {
               this.popupPhase = 2;
               this.currentUnit.playCast();
               if (this.currentSkill.stats[1] < 0) {
                  this.currentUnit.hp -= this.currentSkill.stats[0];
               } else {
                  this.currentUnit.mp -= this.currentSkill.stats[1];
               }

               this.battlePhase = 22;
            }

            if (KeyState.consumeKey(65536)) {
               this.showSkillText();
               this.commandMenu.deactivate();
               this.commandMenu.visible = true;
               this.popupPhase = 2;
               this.battlePhase = 20;
            }
            break;
         case 3:
            this.currentUnit.playCast();
            if (this.currentSkill.stats[1] < 0) {
               this.currentUnit.hp -= this.currentSkill.stats[0];
            } else {
               this.currentUnit.mp -= this.currentSkill.stats[1];
            }

            this.popupPhase = 2;
            this.battlePhase = 22;
            this.listVisible = false;
            break;
         case 4:
            this.listVisible = false;
            if (countAlive(this.enemyUnits) > 0) {
               this.cycleEnemyTarget();
            }

            if (KeyState.consumeKey(16384)) {
               this.popupPhase = 2;
               this.currentUnit.playCast();
               if (this.currentSkill.stats[1] < 0) {
                  this.currentUnit.hp -= this.currentSkill.stats[0];
               } else {
                  this.currentUnit.mp -= this.currentSkill.stats[1];
               }
               this.battlePhase = 22;
            }

            if (KeyState.consumeKey(65536)) {
               this.showSkillText();
               this.commandMenu.deactivate();
               this.commandMenu.visible = true;
               this.popupPhase = 2;
               this.battlePhase = 20;
            }
            break;
         case 5:
            this.currentUnit.playCast();
            if (this.currentSkill.stats[1] < 0) {
               this.currentUnit.hp -= this.currentSkill.stats[0];
            } else {
               this.currentUnit.mp -= this.currentSkill.stats[1];
            }
            this.battlePhase = 22;
            this.popupPhase = 2;
            this.listVisible = false;
         }
      }

      // Enemy skills always pay MP and pick targets at random. Kind 2 draws until it hits a living
      // enemy ally and kind 4 a living player, so a living unit must exist on that side.
      if (this.currentUnit.side == 1 && ((this.currentSkill.kind & 240) == 16 || (this.currentSkill.kind & 240) == 32)) {
         switch(this.currentSkill.kind & 15) {
         case 1:
            this.currentUnit.playCast();
            this.currentUnit.mp -= this.currentSkill.stats[1];
            this.battlePhase = 22;
            break;
         case 2:
            for(this.selectedIndex = GameUtil.randomInRange(0, this.enemyUnits.length - 1); this.enemyUnits[this.selectedIndex].hp <= 0; this.selectedIndex = GameUtil.randomInRange(0, this.enemyUnits.length - 1)) {
            }

            this.currentUnit.playCast();
            this.currentUnit.mp -= this.currentSkill.stats[1];
            this.battlePhase = 22;
            break;
         case 3:
            this.currentUnit.playCast();
            this.currentUnit.mp -= this.currentSkill.stats[1];
            this.battlePhase = 22;
            break;
         case 4:
            for(this.selectedIndex = GameUtil.randomInRange(0, this.playerUnits.length - 1); this.playerUnits[this.selectedIndex].hp <= 0; this.selectedIndex = GameUtil.randomInRange(0, this.playerUnits.length - 1)) {
            }

            this.currentUnit.playCast();
            this.currentUnit.mp -= this.currentSkill.stats[1];
            this.battlePhase = 22;
            break;
         case 5:
            this.currentUnit.playCast();
            this.currentUnit.mp -= this.currentSkill.stats[1];
            this.battlePhase = 22;
         }
      }

   }

   /**
    * Moves the selection among player units with wrap-around. When the revive flag is set only
    * units with hp <= 0 can be chosen, otherwise only living ones. The search loops forever if no
    * unit qualifies.
    */
   private void cyclePartyTarget() {
      // The revive flag comes from the skill while a skill chooses its target (phase 8) and from
      // the item otherwise; reading the item's for skills failed with no item used yet, or
      // searched for dead allies after a revive item.
      boolean revive = this.battlePhase == 8 ? this.currentSkill.stats[14] != 0 : this.currentItem.stats[14] != 0;
      this.overlay.setText(this.playerUnits[this.selectedIndex].label);
      // Keys 4112 and 2304 step backward and 8256 and 1028 forward; cycleEnemyTarget pairs them
      // the other way round. The overlay shows the label read before the move and is not refreshed
      // after it.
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
    * Skipped while showStatusText is set. Checks the side opposing the current unit. Any survivor
    * advances its turn and sets battlePhase 0, but the loop still marks every downed unit dead
    * first.
    */
   private void checkBattleEnd() {
      int allDown = 1;
      int j;
      // While a status name is on screen the check waits; drawStatusText clears the flag when its
      // timer ends.
      if (!this.showStatusText) {
         if (this.currentUnit.side == 0) {
            for(j = 0; j < this.enemyUnits.length; ++j) {
               if (this.enemyUnits[j].hp <= 0) {
                  this.enemyUnits[j].dead = true;
                  this.enemyUnits[j].playDown();
               } else {
                  this.enemyUnits[j].beginAction();
                  this.battlePhase = 0;
                  allDown = 0;
               }
            }

            if (allDown == 0) {
               return;
            }

            // Reached only when every enemy has hp <= 0. battleResult 0 records this outcome, and 1 below
            // records that all players are down.
            this.battlePhase = 12;
            this.commandMenu.visible = false;
            GameState.battleResult = 0;
         } else {
            for(j = 0; j < this.playerUnits.length; ++j) {
               if (this.playerUnits[j].hp <= 0) {
                  this.playerUnits[j].dead = true;
                  this.playerUnits[j].hp = 0;
                  this.playerUnits[j].playDown();
               } else {
                  this.playerUnits[j].beginAction();
                  this.battlePhase = 0;
                  allDown = 0;
               }
            }

            if (allDown == 0) {
               return;
            }

            this.battlePhase = 12;
            System.out.println("失败了");
            this.commandMenu.visible = false;
            GameState.battleResult = 1;
         }
      }

   }

   /**
    * Runs one frame of a basic attack. Markers on the attacker's own frame hit the unit at
    * selectedIndex on the other side. A player's first landed hit also rolls the statuses of
    * skills[0] on the enemy, and the action ends in phase 11 once numbers and shake are gone.
    */
   private void runAttack() {
      if (this.firstFrame) {
         // firstFrame ensures hits is cleared once per attack, not every frame.
         this.currentUnit.hits = 0;
         this.firstFrame = false;
      }

      if (this.currentUnit.sprite.finished) {
         this.currentUnit.beginAction();
         this.currentUnit.sprite.enabled = true;
      }

      // Markers come from the attacker's sprite animation, while skills and items read the
      // separate effect animation.
      int count = this.currentUnit.sprite.renderer.countMarkers();

      int[] marker;
      for(int i = 0; i < count; ++i) {
         if ((marker = this.currentUnit.sprite.renderer.findMarker(i))[2] - 10 > 0) {
            if (this.currentUnit.side == 0) {
               this.performAttack(marker[2] - 10, this.enemyUnits[this.selectedIndex]);
               // Only player attacks queue {0, hits} on the attacker's comboEffects.
               this.currentUnit.comboEffects.accept(new int[]{0, this.currentUnit.hits});
            } else {
               this.performAttack(marker[2] - 10, this.playerUnits[this.selectedIndex]);
            }
         }

         if (marker[3] - 10 > 0) {
            this.shakeOffset = marker[3] - 10;
            this.shakeStep = 0;
         }

         // Frame fields 0 and 1 shift the target sprite from its base position. For enemy
         // attackers the raw marker[2] is added to x as well.
         if (this.currentUnit.side == 0) {
            this.enemyUnits[this.selectedIndex].sprite.setPosition(this.enemyUnits[this.selectedIndex].x + marker[0], this.enemyUnits[this.selectedIndex].y + marker[1]);
         } else {
            this.playerUnits[this.selectedIndex].sprite.setPosition(this.playerUnits[this.selectedIndex].x + marker[0] + marker[2], this.playerUnits[this.selectedIndex].y + marker[1]);
         }
      }

      // Only player attacks age the attacker's hit counts, matching the entries queued above.
      if (this.currentUnit.side == 0) {
         this.ageDamageNumbers(this.enemyUnits[this.selectedIndex]);
         this.ageHitCounts(this.currentUnit);
      } else {
         this.ageDamageNumbers(this.playerUnits[this.selectedIndex]);
      }

      this.advanceShake();
      if (!this.damageDealt && this.currentUnit.hits > 0) {
         this.damageDealt = true;
         if (this.currentUnit.side == 0) {
            BattleUnit unit = this.enemyUnits[this.selectedIndex];

            int i;
            // Statuses that a hit cures are dropped first, as in applySkillStatuses.
            for(i = 0; i < unit.statusList.getSize(); ++i) {
               if (GameData.statuses[((Integer)unit.statusList.get(i)).intValue()].curedByHit) {
                  unit.statusTurns[((Integer)unit.statusList.get(i)).intValue()] = 0;
                  unit.statusActive[((Integer)unit.statusList.get(i)).intValue()] = false;
                  unit.statusList.removeAt(i);
                  --i;
               }
            }

            // Player basic attacks use GameData.skills[0] as the status source. Only enemy
            // targets are rolled here, with the same resistance rules as applySkillStatuses.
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
                        if (rand <= GameData.skills[0].stats[9]) {
                           if (!unit.statusActive[i]) {
                              unit.statusActive[i] = true;
                              applyStatBonus(unit, i, true);
                              unit.statusList.accept(new Integer(i));
                           }

                           unit.statusTurns[i] = GameData.statuses[i].turns;
                           unit.effectType = 1;
                           unit.effectName = GameData.statuses[i].name;
                        }
                     }
                     break;
                  case 2:
                     rand = GameUtil.randomInRange(1, 100);
                     if (rand <= GameData.skills[0].stats[9]) {
                        if (!unit.statusActive[i]) {
                           unit.statusActive[i] = true;
                           applyStatBonus(unit, i, true);
                           unit.statusList.accept(new Integer(i));
                        }

                        unit.statusTurns[i] = GameData.statuses[i].turns;
                        unit.effectType = 1;
                        unit.effectName = GameData.statuses[i].name;
                     }
                  }
               }
            }
         }
      }

      if (this.currentUnit.sprite.enabled) {
         waitEffects: {
            if (this.currentUnit.side == 0) {
               if (hasDamageNumbers(this.enemyUnits[this.selectedIndex])) {
                  break waitEffects;
               }
            } else if (hasDamageNumbers(this.playerUnits[this.selectedIndex])) {
               break waitEffects;
            }

            // Moves to state 11 only after the target's effects are gone and the shake is done.
            // showStatusText is set when the enemy target ended with effectType 1 or 2.
            if (this.shakeOffset == 0) {
               this.firstFrame = true;
               this.battlePhase = 11;
               this.currentUnit.sprite.enabled = false;
               if (this.currentUnit.side == 0 && (this.enemyUnits[this.selectedIndex].effectType == 1 || this.enemyUnits[this.selectedIndex].effectType == 2)) {
                  this.showStatusText = true;
               }

               this.damageDealt = false;
            }
         }
      }

   }

    // Shakes the screen: the offset flips sign every frame and shrinks after each full swing.
    private void advanceShake() {
        // Offset 3 gives shakeOffset 3, -3, 2, -2, 1, -1, then 0 on every later frame. Reaching 0 also
        // resets GameState.shakeOffset.
        if (this.shakeOffset == 0) {
            // Keeping the shared offset at 0 lets draw() place sprites and the background without
            // a shake.
            GameState.shakeOffset = 0;
            return;
        }
        GameState.shakeOffset = this.shakeOffset;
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

    /**
     * Ages damage entries like ageHealNumbers but removes them once the age reaches numberLife. At
     * the defaults an entry starting at 0 reaches 21 and is removed on the 7th call.
     */
    private void ageDamageNumbers(BattleUnit unit) {
        for (int i = 0; i < unit.damageEffects.getSize(); ++i) {
            int entry[] = (int[]) unit.damageEffects.get(i);
            entry[0] += numberSpeed;
            if (entry[0] >= numberLife) {
                unit.damageEffects.removeAt(i);
                --i;
            }
        }
    }

    /**
     * Ages hit-count entries by hitCountSpeed and removes them once past hitCountLife. From 0 at 2
     * per frame, an entry reaches 22 and is removed on the 11th call.
     */
    private void ageHitCounts(BattleUnit unit) {
        for (int i = 0; i < unit.comboEffects.getSize(); ++i) {
            int entry[] = (int[]) unit.comboEffects.get(i);
            entry[0] += hitCountSpeed;
            if (entry[0] > hitCountLife) {
                unit.comboEffects.removeAt(i);
                --i;
            }
        }
    }

    /**
     * Called when a unit's turn begins; phase 1 ages and draws the entries. HP and MP are raised
     * here without a cap. The entries start below 0 to stagger them: one at -10 is removed on the
     * 11th phase 1 frame, when its height first passes 20.
     */
    private static void applyItemEffects(BattleUnit unit) {
        // Each item that restores HP gets a display entry offset 5 less than the previous one (-5,
        // -10, ...). Items whose stats[0] is 0 add neither HP nor MP.
        for (int offset = 0, i = 0; i < unit.itemIds.getSize(); ++i) {
            int entry[] = new int[2];
            int itemIdx = ((Integer) unit.itemIds.get(i));
            if (GameData.items[itemIdx].stats[0] != 0) {
                entry[1] = GameData.items[itemIdx].stats[0];
                entry[0] = offset -= 5;
                unit.hp += GameData.items[itemIdx].stats[0];
                unit.mp += GameData.items[itemIdx].stats[1];
                unit.itemEffects.accept(entry);
            }
        }
    }

    /**
     * True while the unit still has damage numbers on screen.
     */
    private static boolean hasDamageNumbers(BattleUnit unit) {
        if (unit.damageEffects.getSize() <= 0) return false;
        else return true;
    }

    /**
     * True while any unit in the array still has damage numbers on screen.
     */
    private static boolean anyHasDamageNumbers(BattleUnit[] units) {
        for (int i = 0; i < units.length; ++i) {
            if (units[i].damageEffects.getSize() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves one basic-attack hit on unit. The target's stats are refreshed before the roll, and
     * a hit uses the attacker's attack, an optional critical, and weapon-element weakness for
     * players. It then subtracts defense, scales by power/10, lowers HP and grants the target MP
     * in proportion.
     */
    private void performAttack(int power, BattleUnit unit) {

        int damageInfo[] = new int[4];
        byte weakness = -1;
        unit.refreshStats();
        int chance;
        if ((chance = (this.currentUnit.accuracy - unit.evasion)) < 0) {
            chance = 0;
        }
        if (chance > 100) {
            chance = 100;
        }
        if (GameUtil.randomInRange(0, 100) < chance) {
            currentUnit.hits++;
            // An attack below defense counts as a hit with 0 damage and leaves criticalHit as it
            // was.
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

                // criticalHit ends true only after a critical hit. A normal hit resets it to
                // false, and a miss or an attack below defense leaves it unchanged.
                criticalHit = false;
                // The critical roll is 0..99 against critRate clamped to 0..100, so a rate of 100
                // always crits.
                if (GameUtil.randomInRange(0, 99) < critChance) {
                    // A critical starts from twice the attack and later subtracts twice the
                    // defense: attack 50, defense 20 and power 10 give (100 - 40) × 10 / 10 = 60.
                    damageInfo[1] = unit.lastDamage = (currentUnit.attack << 1);

                    // A player's elements come from its equipment part 0. The target's highest
                    // weakness among them halves (0) or doubles (2) the base before defense is
                    // taken off.
                    for (int i = 0; i < currentUnit.weaknesses.length; i++) {
                        if (currentUnit.side == 0) {
                            if (GameData.equipment[GameState.heroes[currentUnit.dataIndex].partIds[0]].flagBits[i]) {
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
                    criticalHit = true;
                    damageInfo[1] = unit.lastDamage = (((damageInfo[1] - (unit.defense << 1)) * power)) / 10;
                } else {
                    // A normal hit: attack 50, defense 20 and power 15 give (50 - 20) × 15 / 10 =
                    // 45.
                    damageInfo[1] = unit.lastDamage = (currentUnit.attack);

                    for (int i = 0; i < currentUnit.weaknesses.length; i++) {
                        if (currentUnit.side == 0) {
                            if (GameData.equipment[GameState.heroes[currentUnit.dataIndex].partIds[0]].flagBits[i]) {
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
                    damageInfo[1] = unit.lastDamage = (((damageInfo[1] - unit.defense) * power)) / 10;
                }
            }

            // A negative result, possible when weakness halving drops the base below defense, is
            // recorded in lastDamage but taken as 0 below.
            damageInfo[1] = unit.lastDamage;

            if (damageInfo[1] < 0) {
                damageInfo[1] = 0;
            }

            unit.hp -= damageInfo[1];

            if (unit.hp <= 0) {
                unit.hp = 0;
            }

            // A player who is hit regains MP in proportion to the damage, as in applyItemDamage.
            if (unit.side == 0) {
                final int scaled = (((damageInfo[1] * 100) * (GameState.heroes[unit.dataIndex]).allValues()[1]) / 100);
                final int gain = scaled / (GameState.heroes[unit.dataIndex]).allValues()[0];
                unit.mp += gain;
                if (unit.mp > (GameState.heroes[unit.dataIndex]).allValues()[1]) {
                    unit.mp = (GameState.heroes[unit.dataIndex]).allValues()[1];
                }
            } else {
                // Side 1 units get the same MP gain, with stats[1] as the cap and stats[0] as
                // the divisor.
                final int scaled = (((damageInfo[1] * 100) * (GameData.enemies[unit.dataIndex]).stats[1]) / 100);
                final int gain = scaled / (GameData.enemies[unit.dataIndex]).stats[0];
                unit.mp += gain;
                if (unit.mp > (GameData.enemies[unit.dataIndex]).stats[1]) {
                    unit.mp = (GameData.enemies[unit.dataIndex]).stats[1];
                }
            }
        } else {
            damageInfo[1] = -1;
        }

        // Slot 0 is the age that ageDamageNumbers advances from 0. Slots 2 and 3 place the
        // number at the target.
        damageInfo[2] = unit.sprite.x;
        damageInfo[3] = unit.sprite.y;
        unit.damageEffects.accept(damageInfo);
    }

    /**
     * Phase 2. Player attacks wait for keys; enemy attacks pick at random and go to phase 6 on the
     * same frame.
     */
    private void chooseAttackTarget() {
        if (this.currentUnit.side == 0) {
            cycleEnemyTarget();
            // confirm
            if (KeyState.consumeKey(49184)) {
                this.popupPhase = 2;
                // The attacker's sprite moves to the chosen enemy's position before state 6.
                // selectedTarget is only set on the side 1 path.
                this.currentUnit.sprite.setPosition(this.enemyUnits[this.selectedIndex].x, this.enemyUnits[this.selectedIndex].y);
                this.currentUnit.playAttack();
                this.battlePhase = 6;
            }
            // cancel
            if (KeyState.consumeKey(65536)) {
                this.commandMenu.deactivate();
                this.commandMenu.visible = true;
                this.popupPhase = 2;
                this.battlePhase = 20;
            }
        }
        if (this.currentUnit.side == 1) {
            // Enemy attacks draw random slots until a living player comes up, so at least one
            // player must be alive.
            this.selectedIndex = GameUtil.randomInRange(0, this.playerUnits.length - 1);
            while (this.playerUnits[this.selectedIndex].hp <= 0) {
                this.selectedIndex = GameUtil.randomInRange(0, this.playerUnits.length - 1);
            }
            this.currentUnit.sprite.setPosition(this.playerUnits[this.selectedIndex].x, this.playerUnits[this.selectedIndex].y);
            this.selectedTarget = this.playerUnits[this.selectedIndex];
            this.battlePhase = 6;
        }
    }

    /**
     * Moves selectedIndex among living enemies with wrap-around and refreshes the overlay label
     * after each move. The skip loops would not end if no enemy had hp.
     */
    private void cycleEnemyTarget() {
        this.overlay.setText(this.enemyUnits[this.selectedIndex].label);
        // left or up: previous living enemy
        if (KeyState.consumeKey(4112) || KeyState.consumeKey(1028)) {
            this.selectedIndex--;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.enemyUnits.length - 1;
            }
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

    /**
     * Phase 4. Players browse, change category, buy or use items; enemies build the effect for the
     * item chosen in phase 1 and go straight to phase 15.
     */
    private void handleItemMenu() {
        if (this.currentUnit.side == 0) {
            // While listVisible is false, listDelay counts calls. From 0, the fifth call (count 4)
            // restores listVisible and clears the count, which delays input after entering this
            // menu.
            if (!listVisible) {

                if (this.listDelay >= 4) {
                    listVisible = true;
                    this.listDelay = 0;
                } else if (!listVisible) {
                    this.listDelay++;
                }
            }
            if (KeyState.consumeKey(1028)) {
                itemMenu.selectPrevious();
                showItemText();
            } else if (KeyState.consumeKey(2304)) {
                itemMenu.selectNext();
                showItemText();
            } else if (KeyState.consumeKey(4112)) {

                // itemCategory wraps over seven categories, 0 to 6, and the list is rebuilt on each
                // change.
                itemCategory--;
                if (itemCategory < 0)
                    itemCategory = 6;

                buildItemList(itemCategory);

                showItemText();

            } else if (KeyState.consumeKey(8256)) {

                itemCategory++;
                if (itemCategory > 6)
                    itemCategory = 0;

                buildItemList(itemCategory);

                showItemText();

            }
            if (KeyState.consumeKey(49184)) {
                int row = itemMenu.selected;
                currentItem = rowEntries[row];
                // A null slot in rowEntries leaves through state 1 instead of using an entry.
                if (currentItem == null) {
                    battlePhase = 1;
                    return;
                }
                // itemRowIds runs parallel to rowEntries: the same selected index gives the
                // GameState.itemCounts slot.
                int itemId = ((Integer) itemRowIds.elementAt(row)).intValue();

                // A count of 0 or less means the entry must be bought. Its price is taken from
                // GameState.gold and the count is raised. If gold is too small, notice 4 is
                // shown in phase 24. A positive count skips the payment.
                if (GameState.itemCounts[itemId] <= 0) {
                    if (GameState.gold >= currentItem.price) {

                        GameState.itemCounts[itemId]++;

                        GameState.gold -= currentItem.price;

                        // skillIndex -1 means the item plays no effect animation. Otherwise the
                        // effect comes from the linked skill's animation, with one renderer per
                        // enemy for all-enemy items (low nibble 5).
                        if (currentItem.skillIndex == -1) {
                            effect = null;
                        } else {
                            currentSkill = GameData.skills[currentItem.skillIndex];
                            if ((currentItem.mode & 15) == 5) {
                                effect = new SpriteAnimation(GameData.spriteImages[currentSkill.animIndex], true, enemyUnits.length);
                            } else {
                                effect = new SpriteAnimation(GameData.spriteImages[currentSkill.animIndex]);
                            }

                            effect.forceAnimation(0);
                            effect.stop(-1);
                            effect.flipMode = 0;
                        }

                        currentUnit.playItemCast();

                        // Only high nibble 16 or 32 chooses a target. With stats[14] set, kind 2
                        // picks the highest dead party member, and phase 23 follows if there is
                        // none. Otherwise it picks the highest living member, or the last unit
                        // when stats[10] is set. Kind 4 picks the highest living enemy.
                        if ((currentItem.mode & 0xf0) == 16 || (currentItem.mode & 0xf0) == 32) {
                            switch (currentItem.mode & 15) {
                                case 2:
                                    selectedIndex = -1;
                                    if (currentItem.stats[14] != 0) {
                                        for (int i = 0; i < playerUnits.length; i++) {
                                            if (playerUnits[i].dead) selectedIndex = i;
                                        }
                                        if (selectedIndex == -1) {
                                            listVisible = false;
                                            popupPhase = 2;
                                            setPhase(23);
                                            return;
                                        }
                                    } else {
                                        for (int i = 0; i < playerUnits.length; i++) {
                                            if (playerUnits[i].hp > 0 || currentItem.stats[10] != 0)
                                                selectedIndex = i;
                                        }
                                    }
                                    break;
                                case 3:
                                    selectedIndex = -1;
                                    if (currentItem.stats[14] != 0) {
                                        for (int i = 0; i < playerUnits.length; i++) {
                                            if (playerUnits[i].dead) selectedIndex = i;
                                        }
                                        if (selectedIndex == -1) {
                                            listVisible = false;
                                            popupPhase = 2;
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
                        commandMenu.activate();
                        setPhase(15);
                        return;
                    }

                    // Not enough gold: the notice in phase 24 returns to this item list.
                    returnPhase = 4;
                    setPhase(24);
                    return;
                }

                // A stocked item skips the payment but otherwise goes through the same setup as a
                // bought one.
                if (currentItem.skillIndex == -1) {
                    effect = null;
                } else {
                    currentSkill = GameData.skills[currentItem.skillIndex];
                    if ((currentItem.mode & 15) == 5) {
                        effect = new SpriteAnimation(GameData.spriteImages[currentSkill.animIndex], true, enemyUnits.length);
                    } else {
                        effect = new SpriteAnimation(GameData.spriteImages[currentSkill.animIndex]);
                    }
                    effect.forceAnimation(0);
                    effect.stop(-1);
                    effect.flipMode = 0;
                }

                currentUnit.playItemCast();

                if ((currentItem.mode & 0xf0) == 16 || (currentItem.mode & 0xf0) == 32) {
                    switch (currentItem.mode & 15) {
                        case 2:
                            selectedIndex = -1;
                            if (currentItem.stats[14] != 0) {
                                for (int i = 0; i < playerUnits.length; i++) {
                                    if (playerUnits[i].dead) selectedIndex = i;
                                }
                                if (selectedIndex == -1) {
                                    listVisible = false;
                                    popupPhase = 2;
                                    setPhase(23);
                                    return;
                                }
                            } else {
                                for (int i = 0; i < playerUnits.length; i++) {
                                    if (playerUnits[i].hp > 0 || currentItem.stats[10] != 0) selectedIndex = i;
                                }
                            }
                            break;
                        case 3:
                            selectedIndex = -1;
                            if (currentItem.stats[14] != 0) {
                                for (int i = 0; i < playerUnits.length; i++) {
                                    if (playerUnits[i].dead) selectedIndex = i;
                                }
                                if (selectedIndex == -1) {
                                    listVisible = false;
                                    popupPhase = 2;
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
                commandMenu.activate();
                setPhase(15);
            } else if (KeyState.consumeKey(65536)) {
                // Cancel hides the list and reopens the command menu; the popup closes with phase
                // 2.
                listVisible = false;
                this.commandMenu.visible = true;
                this.commandMenu.resetAll();
                this.battlePhase = 20;
                popupPhase = 2;
            }
        }
        if (this.currentUnit.side == 1) {

            // Side 1 reuses currentItem as it already stands. Its animation gets state 1 and the
            // party size instead of the enemy count.
            if (currentItem.skillIndex == -1) {
                effect = null;
            } else {
                currentSkill = GameData.skills[currentItem.skillIndex];
                if ((currentItem.mode & 15) == 5) {
                    effect = new SpriteAnimation(GameData.spriteImages[currentSkill.animIndex], true, playerUnits.length);
                } else {
                    effect = new SpriteAnimation(GameData.spriteImages[currentSkill.animIndex]);
                }
                effect.forceAnimation(0);
                effect.stop(-1);
                effect.flipMode = 1;
            }
            setPhase(15);
        }
    }

    /**
     * Phase 3. Players browse the skill list and confirm a skill, which checks its cost and
     * pre-selects a target before phase 8. Enemies get a random skill of their own.
     */
    private void handleSkillMenu() {
        if (this.currentUnit.side == 0) {
            if (!listVisible) {

                if (this.listDelay >= 4) {
                    listVisible = true;
                    this.listDelay = 0;
                } else if (!listVisible) {
                    this.listDelay++;
                }
            }

            // The skill list waits for the player as the item list does: up and down move the
            // cursor and show the skill's text, cancel goes back to the command menu, confirm uses
            // the skill.
            if (KeyState.consumeKey(1028)) {
                skillMenu.moveUp();
                showSkillText();
            } else if (KeyState.consumeKey(2304)) {
                skillMenu.moveDown();
                showSkillText();
            } else if (KeyState.consumeKey(65536)) {
                listVisible = false;
                this.commandMenu.visible = true;
                this.commandMenu.resetAll();
                this.battlePhase = 20;
                popupPhase = 2;
                return;
            }
            if (!KeyState.consumeKey(49184)) {
                return;
            }

            // Confirming on an empty list does nothing, because skillIds is empty as well.
            int row = skillMenu.cursor;

            if (skillIds.size() > 0) {
                currentSkill = GameData.skills[((Integer) skillIds.elementAt(row)).intValue()];
                if (currentSkill.animIndex == -1) {
                    effect = null;
                } else {
                    // A group skill with count 0 gets one renderer per enemy, and drawSkillEffects
                    // then draws each enemy's layer.
                    if ((currentSkill.kind & 15) == 5 && currentSkill.count == 0) {
                        effect = new SpriteAnimation(GameData.spriteImages[currentSkill.animIndex], true, enemyUnits.length);
                    } else {
                        effect = new SpriteAnimation(GameData.spriteImages[currentSkill.animIndex]);
                    }
                    effect.forceAnimation(0);
                    effect.stop(-1);
                    effect.flipMode = 0;
                }
                // stats[1] is compared with MP. A negative value also needs HP above stats[0],
                // or phase 18 follows with mpShortage false. Too little MP also leads to phase 18,
                // with mpShortage true, so mpShortage tells the two cases apart.
                if (currentSkill.stats[1] <= currentUnit.mp) {
                    if (currentSkill.stats[1] < 0) {
                        if (currentUnit.hp <= currentSkill.stats[0]) {
                            mpShortage = false;
                            this.commandMenu.activate();
                            listVisible = false;
                            popupPhase = 2;
                            setPhase(18);
                            return;
                        }
                    }

                    // Before phase 8, kind 2 pre-selects the highest-index living ally and kind 4
                    // the highest-index living enemy. Kind 3 with stats[14] needs a dead ally, or
                    // phase 23 is shown.
                    if ((currentSkill.kind & 0xf0) == 16 || (currentSkill.kind & 0xf0) == 32) {
                        switch (currentSkill.kind & 15) {
                            case 2:
                                for (int i = 0; i < playerUnits.length; i++) {
                                    if (playerUnits[i].hp > 0) selectedIndex = i;
                                }
                                break;
                            case 3:
                                selectedIndex = -1;
                                if (currentSkill.stats[14] != 0) {
                                    for (int i = 0; i < playerUnits.length; i++) {
                                        if (playerUnits[i].dead) selectedIndex = i;
                                    }
                                    if (selectedIndex == -1) {
                                        popupPhase = 2;
                                        setPhase(23);
                                        return;
                                    }
                                }
                                break;
                            case 4:
                                for (int i = 0; i < enemyUnits.length; i++) {
                                    if (enemyUnits[i].hp > 0) selectedIndex = i;
                                }

                                overlay.setText(enemyUnits[selectedIndex].label);

                                break;
                        }
                    }

                    // Choosing the skill only reserves it; the cost is paid in chooseSkillTarget.
                    commandMenu.activate();
                    listVisible = false;
                    setPhase(8);
                } else {
                    listVisible = false;
                    mpShortage = true;
                    popupPhase = 2;
                    this.commandMenu.activate();
                    setPhase(18);
                    return;
                }
            }
        }

        if (this.currentUnit.side == 1) {
            // The enemy's skill is drawn at random from its skillIds.
            int rand = GameUtil.randomInRange(0, GameData.enemies[this.currentUnit.dataIndex].skillIds.length - 1);
            int skillId = GameData.enemies[this.currentUnit.dataIndex].skillIds[rand];
            currentSkill = GameData.skills[skillId];
            if ((currentSkill.kind & 15) == 5 && currentSkill.count == 0) {
                effect = new SpriteAnimation(GameData.spriteImages[currentSkill.animIndex], true, playerUnits.length);
            } else {
                effect = new SpriteAnimation(GameData.spriteImages[currentSkill.animIndex]);
            }
            effect.forceAnimation(0);
            effect.stop(-1);
            effect.flipMode = 1;
            // battlePhase is assigned directly, so the living-target walk in setPhase(8) is not run
            // for side 1.
            battlePhase = 8;
        }
    }

    /**
     * Phase 20. Moves the five-way cursor and, on confirm, prepares the chosen command and starts
     * the delayed switch to its phase through commandChosen and commandPhase.
     */
    private void handleMenuInput() {

        // commandChoice is the cursor of a five-way menu: 0 centre, 1 up, 2 down, 3 left, 4 right. The marker
        // is placed at the matching offset.
        switch (commandChoice) {
            case 0:
                commandCursor.setPosition(120, 160);
                break;
            case 1:
                commandCursor.setPosition(120, 116);
                break;
            case 2:
                commandCursor.setPosition(120, 208);
                break;
            case 3:
                commandCursor.setPosition(78, 160);
                break;
            case 4:
                commandCursor.setPosition(163, 160);
                break;
        }
        // up
        if (KeyState.consumeKey(1028)) {
            if (commandChoice != 2) {
                commandChoice = 1;
            } else {
                commandChoice = 0;
            }
        // down
        } else if (KeyState.consumeKey(2304)) {
            if (commandChoice != 1) {
                commandChoice = 2;
            } else {
                commandChoice = 0;
            }
        // left
        } else if (KeyState.consumeKey(4112)) {
            if (commandChoice != 4) {
                commandChoice = 3;
            } else {
                commandChoice = 0;
            }
        // right
        } else if (KeyState.consumeKey(8256)) {
            if (commandChoice != 3) {
                commandChoice = 4;
            } else {
                commandChoice = 0;
            }
        // confirm
        } else if (KeyState.consumeKey(49184)) {
            // The centre starts a basic attack. The highest-index living enemy is pre-selected,
            // and phase 2 follows after the delay at the top of update().
            if (commandChoice == 0) {
                commandChosen = true;
                if (countAlive(enemyUnits) > 0) {

                    for (int i = 0; i < enemyUnits.length; i++) {
                        if (enemyUnits[i].hp > 0) selectedIndex = i;
                    }

                    popupActive = true;
                    commandPhase = 2;
                } else {
                    for (int i = 0; i < enemyUnits.length; i++) {
                        if (enemyUnits[i].hp > 0) selectedIndex = i;
                    }

                    popupActive = true;
                    commandPhase = 2;
                }
            } else if (commandChoice == 1) {
                // Up opens the item list for the current category.
                buildItemList(itemCategory);
                popupActive = true;
                showItemText();
                popupPhase = 1;
                commandChosen = true;
                commandPhase = 4;
            } else if (commandChoice == 2) {
                // Only a successful purchase ends the fight. Every enemy is set to 0 HP and marked
                // dead, and variables[49] is incremented.
                if (SmsPayCanvas.purchase((byte) 4)) {
                    GameState.variables[49]++;
                    for (int i = 0; i < enemyUnits.length; i++) {
                        enemyUnits[i].hp = 0;
                        enemyUnits[i].dead = true;
                    }
                    commandChosen = true;
                    commandPhase = 11;
                }
            } else if (commandChoice == 3) {
                // The skill list keeps only skills whose kind's high nibble is neither 0 nor 0x30.
                this.skillMenu = new ScrollList(100, 140, 20, skillColumnIcons, skillColumnWidths, skillColumnIconFlags);
                this.skillIds = new Vector();

                int count = GameState.heroes[currentUnit.dataIndex].skills.getSize();
                for (int i = 0; i < count; ++i) {
                    int skillId = ((Integer) (GameState.heroes[currentUnit.dataIndex]).skills.get(i)).intValue();
                    if ((GameData.skills[skillId].kind & 0xf0) != 0 && (GameData.skills[skillId].kind & 0xf0) != 0x30) {
                        ItemSlots row = new ItemSlots(this.skillMenu.columnCount);
                        row.setItem(0, GameData.skills[skillId].name);
                        this.skillMenu.addItem(row);
                        this.skillIds.addElement(new Integer(skillId));
                    }
                }
                popupActive = true;
                showSkillText();
                this.commandMenu.resetAll();
                this.commandMenu.visible = false;
                commandChosen = true;
                commandPhase = 3;

            } else if (commandChoice == 4) {
                // Right opens the shop (phase 25).
                commandChosen = true;
                commandPhase = 25;
            }
        }
    }

    /**
     * Counts units with hp above 0; dead flags are not consulted.
     */
    private static int countAlive(BattleUnit[] units) {
        int alive = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].hp > 0) alive++;
        }
        return alive;
    }

    /**
     * battlePhase is set before any adjustment. Phase 2 walks selectedIndex down with wrap-around to
     * a living enemy. Phase 8 does the same over the party for target kind 2 and over the enemies
     * for kind 4, while kind 3 keeps the index. A living unit must exist on that side, and
     * selectedIndex must start inside the array.
     */
    private void setPhase(int phase) {
        battlePhase = phase;
        switch (battlePhase) {
            case 2:
                while (this.enemyUnits[this.selectedIndex].hp <= 0) {
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.enemyUnits.length - 1;
                    }
                }
                break;

            case 8:
                if ((currentSkill.kind & 0xf0) == 16 || (currentSkill.kind & 0xf0) == 32) {
                    switch (currentSkill.kind & 15) {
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
     * The row at index shopCursor is the highlighted one, framed by the same region drawn once
     * plain and once mirrored (transform 2).
     */
    private void drawShop(Graphics graphics) {
        backdrop.render(graphics);
        graphics.drawImage(goldIcon, 50, 220, 20);
        graphics.setColor(16774656);
        graphics.drawString(GameState.gold + "", 70, 218, 20);
        for (int i = 0; i < itemNames.length; i++) {
            graphics.setColor(255, 255, 255);
            if (shopCursor == i) {
                graphics.setColor(255, 155, 0);
                graphics.drawRegion(SaveMenu.highlightImage, 0, 0, 79, 20, 0, 41, 52 + i * 23, 20);
                graphics.drawRegion(SaveMenu.highlightImage, 0, 0, 79, 20, 2, 120, 52 + i * 23, 20);
            }
            graphics.drawString(itemNames[i], 60, 73 + i * 23, 36);
            // Free entries (price 0) show no price box.
            if (itemPrices[i] != 0) {
                graphics.drawImage(priceBackImage, 145, 54 + i * 23, 20);
                GameUtil.drawNumber(graphics, priceDigitsImage, itemPrices[i], 185, 59 + i * 23, 24, 0);
            }
        }
        if (shopMessageShown) {
            messageBox.paint(graphics);
        }
        drawTextStrip(graphics);
        overlay.draw(graphics, 16777215);
    }

    /**
     * Phase 27 after a defeat: keys 32768 or 16384 accept the paid revive, and key 65536 declines
     * and shows the defeat message.
     */
    private void offerRevive() {
        if (KeyState.consumeKey(32768)
                || KeyState.consumeKey(16384)) {
            // Paying 60000 gold revives the party and restarts the turn order
            if (GameState.gold >= 60000) {
                for (int i = 0; i < playerUnits.length; i++) {
                    playerUnits[i].dead = false;
                    // Revived members get full HP from their hero values; MP is left as it was.
                    playerUnits[i].hp = GameState.heroes[playerUnits[i].dataIndex].allValues()[0];
                }
                GameState.gold -= 60000;
                // Both turn orders are cleared and every unit's nextTurn is set to 0 before
                // recomputing, so the order starts over.
                for (int i = 0; i < 9; i++) {
                    previewOrder[i] = 0;
                    turnOrder[i] = 0;
                    previewIsPlayer[i] = false;
                    turnIsPlayer[i] = false;
                }
                for (int i = 0; i < playerUnits.length; i++) {
                    playerUnits[i].nextTurn = 0;
                }
                for (int i = 0; i < enemyUnits.length; i++) {
                    enemyUnits[i].nextTurn = 0;
                }
                assignTurnOrder(turnOrder, turnIsPlayer);
                assignTurnOrder(previewOrder, previewIsPlayer);
                // turnIsPlayer[0] tells which array turnOrder[0] indexes: player units when set, enemy
                // units otherwise.
                if (turnIsPlayer[0]) {
                    currentUnit = playerUnits[turnOrder[0]];
                    currentUnit.prepare();
                } else {
                    currentUnit = enemyUnits[turnOrder[0]];
                    currentUnit.prepare();
                }
                if (currentUnit.side == 0) {
                    selectedTarget = currentUnit;
                }
                // As at the start of a turn, carried item effects are applied and phase 1 shows
                // them.
                applyItemEffects(currentUnit);
                battlePhase = 1;
                KeyState.reset();
                System.out.println("买金了");
                return;
            }
            // Too little gold to revive leads to returnPhase 27 and phase 24.
            returnPhase = 27;
            setPhase(24);
            return;
        }
        if (KeyState.consumeKey(65536)) {
            messageBox = new DialogBubble("战斗失败,大侠请再接再厉！");
            battlePhase = 21;
        }
    }

    /**
     * True only if the highest weakness among the item's elements is exactly 2. With no element set the
     * result stays -1, so it returns false.
     */
    private boolean isWeakTarget(int index) {
        byte bestWeakness = -1;
        for (int j = 0; j < currentUnit.weaknesses.length; j++) {
            if (currentItem.elements[j]
                    && enemyUnits[index].weaknesses[j] > bestWeakness) {
                bestWeakness = enemyUnits[index].weaknesses[j];
            }
        }
        return bestWeakness == 2;
    }

    /**
     * Applies the current item's HP/MP change to the given units once, then advances their
     * heal-number queues. It sets battlePhase to 11 when all of them have expired.
     */
    private void applyGroupRecovery(BattleUnit[] units) {
        if (!currentUnit.sprite.enabled && currentUnit.sprite.finished) {
            currentUnit.beginAction();
            // A consumable entry used by the player side spends one unit of the stock that the
            // selected menu row maps to through itemRowIds.
            if (currentItem.consumable && units[0].side == 0) {
                int itemId = (Integer) itemRowIds.elementAt(itemMenu.selected);
                GameState.itemCounts[itemId]--;
            }
            for (int i = 0; i < units.length; i++) {
                int[] popup = new int[3];
                // When stats[14] is non-zero, only units flagged dead are affected, and their flag
                // is cleared. Otherwise only units without the flag are affected.
                if (currentItem.stats[14] != 0) {
                    if (units[i].dead) {
                        popup[1] = currentItem.stats[0];
                        popup[2] = 0;
                        if (popup[1] > 0) {
                            units[i].healEffects.accept(popup);
                            this.hpPopupQueued = true;
                        }

                        popup = new int[3];
                        popup[1] = currentItem.stats[1];
                        popup[2] = 1;
                        if (popup[1] > 0) {
                            if (this.hpPopupQueued) {
                                popup[0] = GameUtil.randomInRange(4, 8);
                                this.hpPopupQueued = false;
                            }
                            units[i].healEffects.accept(popup);
                        }

                        // Values are capped only from above: player units use their hero's
                        // allValues(), and others use enemies.
                        units[i].hp += currentItem.stats[0];
                        units[i].mp += currentItem.stats[1];
                        if (units[i].side == 0) {
                            if (units[i].hp > GameState.heroes[units[i].dataIndex].allValues()[0]) {
                                units[i].hp = GameState.heroes[units[i].dataIndex].allValues()[0];
                            }
                            if (units[i].mp > GameState.heroes[units[i].dataIndex].allValues()[1]) {
                                units[i].mp = GameState.heroes[units[i].dataIndex].allValues()[1];
                            }
                        } else {
                            if (units[i].hp > GameData.enemies[units[i].dataIndex].stats[0]) {
                                units[i].hp = GameData.enemies[units[i].dataIndex].stats[0];
                            }
                            if (units[i].mp > GameData.enemies[units[i].dataIndex].stats[1]) {
                                units[i].mp = GameData.enemies[units[i].dataIndex].stats[1];
                            }
                        }
                        units[i].dead = false;
                        units[i].sprite.setPosition(units[i].x, units[i].y);
                        units[i].beginAction();

                    }
                } else {
                    if (!units[i].dead) {
                        popup[1] = currentItem.stats[0];
                        popup[2] = 0;
                        if (popup[1] > 0) {
                            units[i].healEffects.accept(popup);
                            this.hpPopupQueued = true;
                        }

                        popup = new int[3];
                        popup[1] = currentItem.stats[1];
                        popup[2] = 1;
                        if (popup[1] > 0) {
                            if (this.hpPopupQueued) {
                                popup[0] = GameUtil.randomInRange(4, 8);
                                this.hpPopupQueued = false;
                            }
                            units[i].healEffects.accept(popup);
                        }

                        units[i].hp += currentItem.stats[0];
                        units[i].mp += currentItem.stats[1];
                        if (units[i].side == 0) {
                            if (units[i].hp > GameState.heroes[units[i].dataIndex].allValues()[0]) {
                                units[i].hp = GameState.heroes[units[i].dataIndex].allValues()[0];
                            }
                            if (units[i].mp > GameState.heroes[units[i].dataIndex].allValues()[1]) {
                                units[i].mp = GameState.heroes[units[i].dataIndex].allValues()[1];
                            }
                        } else {
                            if (units[i].hp > GameData.enemies[units[i].dataIndex].stats[0]) {
                                units[i].hp = GameData.enemies[units[i].dataIndex].stats[0];
                            }
                            if (units[i].mp > GameData.enemies[units[i].dataIndex].stats[1]) {
                                units[i].mp = GameData.enemies[units[i].dataIndex].stats[1];
                            }
                        }
                    }
                }
            }
            currentUnit.sprite.enabled = true;
        }
        // With stats[14] non-zero every unit's queue advances. Otherwise downed units are frozen.
        for (int i = 0; i < units.length; i++) {
            if (currentItem.stats[14] != 0) {
                ageHealNumbers(units[i]);
            } else {
                if (units[i].hp > 0) {
                    ageHealNumbers(units[i]);
                }
            }
        }
        if (currentUnit.sprite.enabled && !anyHasHealNumbers(units)) {
            this.battlePhase = 11;
            currentUnit.sprite.enabled = false;
        }
    }

    /**
     * Phase 15. Chooses the target of the current item in the same way chooseSkillTarget does for
     * skills, but no cost is paid here, and cancel returns to the item list (phase 4) instead of
     * the command menu.
     */
    private void chooseItemTarget() {
        if (currentUnit.side == 0) {
            if ((currentItem.mode & 240) == 16 || (currentItem.mode & 240) == 32) {
                switch (currentItem.mode & 15) {
                    case 1: {
                        currentUnit.playCast();
                        this.listVisible = false;
                        this.popupPhase = 2;
                        this.battlePhase = 14;
                        return;
                    }
                    case 2: {
                        this.listVisible = false;
                        // A revive item cycles only when more than one member is down; with one
                        // down it is chosen at once. Cycling relies on cyclePartyTarget's revive
                        // mode to skip living members.
                        if (currentItem.stats[14] != 0) {
                            int downed = 0;
                            for (int i = 0; i < this.playerUnits.length; i++) {
                                if (this.playerUnits[i].hp <= 0) {
                                    downed++;
                                }
                            }
                            if (downed > 1) {
                                cyclePartyTarget();
                            } else {
                                for (int i = 0; i < this.playerUnits.length; i++) {
                                    if (this.playerUnits[i].hp <= 0) {
                                        this.selectedIndex = i;
                                    }
                                }
                                currentUnit.playCast();
                                this.popupPhase = 2;
                                this.battlePhase = 14;
                            }
                        } else {
                            if (countAlive(this.playerUnits) > 1) {
                                cyclePartyTarget();
                            } else {
                                for (int i = 0; i < this.playerUnits.length; i++) {
                                    if (this.playerUnits[i].hp > 0) {
                                        this.selectedIndex = i;
                                    }
                                }
                                currentUnit.playCast();
                                this.popupPhase = 2;
                                this.battlePhase = 14;
                            }
                        }
                        // Confirm starts the item on the unit currently selected by the cycle.
                        if (KeyState.consumeKey(49184)) {
                            currentUnit.playCast();
                            this.popupPhase = 2;
                            this.battlePhase = 14;
                        }
                        if (KeyState.consumeKey(65536)) {
                            showItemText();
                            this.popupActive = true;
                            this.battlePhase = 4;
                            return;
                        }
                        break;
                    }
                    case 3: {
                        currentUnit.playCast();
                        this.listVisible = false;
                        this.popupPhase = 2;
                        this.battlePhase = 14;
                        return;
                    }
                    case 4: {
                        this.listVisible = false;
                        if (countAlive(this.enemyUnits) > 0) {
                            cycleEnemyTarget();
                        } else {
                            for (int i = 0; i < this.enemyUnits.length; i++) {
                                if (this.enemyUnits[i].hp > 0) {
                                    this.selectedIndex = i;
                                }
                            }
                            currentUnit.playCast();
                            this.popupPhase = 2;
                            this.battlePhase = 14;
                        }
                        if (KeyState.consumeKey(49184)) {
                            currentUnit.playCast();
                            this.popupPhase = 2;
                            this.battlePhase = 14;
                        }
                        if (KeyState.consumeKey(65536)) {
                            showItemText();
                            this.popupActive = true;
                            this.battlePhase = 4;
                            return;
                        }
                        break;
                    }
                    case 5: {
                        this.listVisible = false;
                        currentUnit.playCast();
                        this.popupPhase = 2;
                        this.battlePhase = 14;
                        break;
                    }
                }
                return;
            }
        } else {
            // Enemy items pick random living targets, as enemy skills do.
            if ((currentItem.mode & 240) == 16 || (currentItem.mode & 240) == 32) {
                switch (currentItem.mode & 15) {
                    case 1: {
                        currentUnit.playCast();
                        this.battlePhase = 14;
                        return;
                    }
                    case 2: {
                        this.listVisible = false;
                        this.selectedIndex = GameUtil.randomInRange(0, enemyUnits.length - 1);
                        while (enemyUnits[this.selectedIndex].hp <= 0) {
                            this.selectedIndex = GameUtil.randomInRange(0, enemyUnits.length - 1);
                        }
                        currentUnit.playCast();
                        this.battlePhase = 14;
                        return;
                    }
                    case 3: {
                        currentUnit.playCast();
                        this.battlePhase = 14;
                        return;
                    }
                    case 4: {
                        this.listVisible = false;
                        this.selectedIndex = GameUtil.randomInRange(0, playerUnits.length - 1);
                        while (playerUnits[this.selectedIndex].hp <= 0) {
                            this.selectedIndex = GameUtil.randomInRange(0, playerUnits.length - 1);
                        }
                        currentUnit.playCast();
                        this.battlePhase = 14;
                        return;
                    }
                    case 5: {
                        currentUnit.playCast();
                        this.battlePhase = 14;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the chosen action once per frame, using the same nibble layout on currentSkill.kind. Kinds 1
     * to 3 run healing through runSkillHealOnUnit or runSkillHealOnAllUnits, and kinds 4 and 5 run damage.
     * For a non-player actor, the sides are mirrored.
     */
    private void runSkill() {
        if (currentUnit.side == 0) {
            if ((this.currentSkill.kind & 240) == 16 || (this.currentSkill.kind & 240) == 32) {
                switch (this.currentSkill.kind & 15) {
                    case 1: {
                        System.out.println("使用者");
                        runSkillHealOnUnit(currentUnit);
                        break;
                    }
                    case 2: {
                        System.out.println("我方单体");
                        runSkillHealOnUnit(playerUnits[selectedIndex]);
                        break;
                    }
                    case 3: {
                        System.out.println("我方全体");
                        runSkillHealOnAllUnits(playerUnits);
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
            if ((this.currentSkill.kind & 240) == 16 || (this.currentSkill.kind & 240) == 32) {
                switch (this.currentSkill.kind & 15) {
                    case 1: {
                        runSkillHealOnUnit(currentUnit);
                        break;
                    }
                    case 2: {
                        runSkillHealOnUnit(enemyUnits[selectedIndex]);
                        break;
                    }
                    case 3: {
                        runSkillHealOnAllUnits(enemyUnits);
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
        // The effect moves on after the runner has read its markers. A runner that finished has
        // set effect to null, so no update runs on that frame.
        if (effect != null) {
            effect.update();
        }
    }

    /**
     * One frame of a single-target damage skill. Markers deal hits and move the target, statuses
     * are rolled on the first landed hit, and the end hands phase 22 over to intro stage 5.
     */
    private void runSkillOnUnit(BattleUnit target) {
        if (this.firstFrame) {
            currentUnit.hits = 0;
            this.firstFrame = false;
        }

        if (currentUnit.sprite.finished) {
            currentUnit.beginAction();
            currentUnit.sprite.enabled = true;
        }

        // The skill must have an effect here; effect is dereferenced without a null check.
        int count = effect.renderer.countMarkers();
        for (int i = 0; i < count; i++) {
            int[] marker = effect.renderer.findMarker(i);
            if (currentUnit.side == 0) {
                target.sprite.setPosition(target.x + marker[0], target.y + marker[1]);
            } else {
                target.sprite.setPosition(target.x + marker[0] + marker[2], target.y + marker[1]);
            }
            // Frame fields 2 and 3 are stored offset by 10. A value of 25 in field 2 means a hit
            // scaled by 15/10, and values of 10 or less mean no hit. Field 3 above 10 restarts the
            // shake with that offset.
            if (marker[2] - 10 > 0) {
                applySkillDamage(marker[2] - 10, target);
                queueHitCount(currentUnit);
            }
            if (marker[3] - 10 > 0) {
                this.shakeOffset = marker[3] - 10;
                this.shakeStep = 0;
            }
        }
        ageDamageNumbers(target);
        ageHitCounts(currentUnit);
        advanceShake();

        if (!this.damageDealt) {
            if (currentUnit.hits > 0) {
                this.damageDealt = true;
                applySkillStatuses(target);
            }
        }

        // The action ends only when the target's effects are drained, the attacker is shown, the
        // animation is finished and the shake has run out. The reset then clears effect, so this
        // must not be called again until a new effect is assigned.
        if (!hasDamageNumbers(target) && currentUnit.sprite.enabled && effect.finished) {
            if (this.shakeOffset == 0) {
                currentUnit.hits = 0;
                if (target.effectType == 1 || target.effectType == 2) {
                    this.showStatusText = true;
                }
                this.firstFrame = true;
                this.hideBackground = false;
                this.introStage = 5;
                this.introCounter = 0;
                this.respawnLines = false;
                effect = null;
                currentUnit.sprite.enabled = false;
                this.damageDealt = false;
            }
        }
    }

    /**
     * One frame of a group damage skill. With a multiple effect each target follows its own
     * renderer and delay. With a single effect every marker hits every living target and moves all
     * targets by the marker offset, with no side 1 adjustment.
     */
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
        if (effect.multiple) {
            for (int k = 0; k < effect.renderers.length; k++) {
                if (effect.delays[k] <= 0) {
                    int count = effect.renderers[k].countMarkers();
                    for (int i = 0; i < count; i++) {
                        int[] marker = effect.renderers[k].findMarker(i);
                        if (currentUnit.side == 0) {
                            units[k].sprite.setPosition(units[k].x + marker[0], units[k].y + marker[1]);
                        } else {
                            units[k].sprite.setPosition(units[k].x + marker[0] + marker[2], units[k].y + marker[1]);
                        }
                        // Downed units still follow the animation offset but take no damage and do
                        // not change the shake.
                        if (units[k].hp > 0) {
                            if (marker[2] - 10 > 0) {
                                applySkillDamage(marker[2] - 10, units[k]);
                                queueHitCount(currentUnit);
                            }
                            if (marker[3] - 10 > 0) {
                                this.shakeOffset = marker[3] - 10;
                                this.shakeStep = 0;
                            }
                        }
                    }
                    ageDamageNumbers(units[k]);
                    if (!this.damageDealt) {
                        if (currentUnit.hits > 0) {
                            this.damageDealt = true;
                            // The first landed hit rolls statuses on every target in the array,
                            // not only those hit.
                            applySkillStatusesToAll(units);
                        }
                    }
                }
            }
            ageHitCounts(currentUnit);
            advanceShake();
        } else {
            int count = effect.renderer.countMarkers();
            for (int i = 0; i < count; i++) {
                int[] marker = effect.renderer.findMarker(i);
                for (int k = 0; k < units.length; k++) {
                    units[k].sprite.setPosition(units[k].x + marker[0], units[k].y + marker[1]);
                    if (units[k].hp > 0) {
                        if (marker[2] - 10 > 0) {
                            applySkillDamage(marker[2] - 10, units[k]);
                            queueHitCount(currentUnit);
                        }
                        if (marker[3] - 10 > 0) {
                            this.shakeOffset = marker[3] - 10;
                            this.shakeStep = 0;
                        }
                    }
                }
            }
            for (int i = 0; i < units.length; i++) {
                ageDamageNumbers(units[i]);
            }
            ageHitCounts(currentUnit);
            advanceShake();

            if (!this.damageDealt) {
                if (currentUnit.hits > 0) {
                    this.damageDealt = true;
                    applySkillStatusesToAll(units);
                }
            }
        }

        // showStatusText becomes true if any target ends with effectType 1 or 2.
        if (!anyHasDamageNumbers(units) && currentUnit.sprite.enabled && effect.finished) {
            if (this.shakeOffset == 0) {
                for (int j = 0; j < units.length; j++) {
                    if (units[j].effectType == 1 || units[j].effectType == 2) {
                        this.showStatusText = true;
                    }
                }
                this.firstFrame = true;
                this.hideBackground = false;
                this.introStage = 5;
                this.introCounter = 0;
                this.respawnLines = false;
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
    private void applySkillDamage(int scale, BattleUnit target) {
        int[] damageEntry = new int[4];
        byte affinity = -1;
        int hitChance;
        if ((hitChance = currentUnit.accuracy - target.evasion) < 0) {
            hitChance = 0;
        }
        if (hitChance > 100) {
            hitChance = 100;
        }
        if (GameUtil.randomInRange(0, 100) < hitChance) {
            currentUnit.hits++;
            target.onHit();
            // Base damage is attack scaled by the currentSkill's stats[2] percent, minus defense. For
            // example, attack 50 at 120% is 60, and defense 20 leaves 40. A negative base still
            // counts as a hit (hits and onHit) but deals 0.
            if (currentUnit.attack * currentSkill.stats[2] / 100 - target.defense < 0) {
                target.lastDamage = 0;
            } else {
                int damage = currentUnit.attack * currentSkill.stats[2] / 100 - target.defense;
                // A player attacker keeps the highest affinity the target has among the currentSkill's
                // elements and applies it once after the loop. Any other attacker applies the race
                // rate and armour cuts separately for every element the currentSkill carries, so they
                // compound across elements.
                for (int i = 0; i < currentUnit.weaknesses.length; i++) {
                    if (currentUnit.side == 0) {
                        if (currentSkill.elements[i] && target.weaknesses[i] > affinity) {
                            affinity = target.weaknesses[i];
                        }
                    } else if (currentSkill.elements[i]) {
                        switch (GameData.races[GameState.heroes[target.dataIndex].race].elementRates[i]) {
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
                            if (GameData.equipment[GameState.heroes[target.dataIndex].partIds[slot]].flagBits[i]) {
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
                target.lastDamage = GameUtil.randomInRange(damage * 90 / 100, damage * 110 / 100) * scale / 10;
            }
            damageEntry[1] = target.lastDamage;
            if (damageEntry[1] < 0) {
                damageEntry[1] = 0;
            }
            target.hp -= damageEntry[1];
            if (target.hp <= 0) {
                target.hp = 0;
            }
            if (target.side == 0) {
                int mpGain = damageEntry[1] * 100 * GameState.heroes[target.dataIndex].allValues()[1] / 100 / GameState.heroes[target.dataIndex].allValues()[0];
                target.mp += mpGain;
                if (target.mp > GameState.heroes[target.dataIndex].allValues()[1]) {
                    target.mp = GameState.heroes[target.dataIndex].allValues()[1];
                }
            } else {
                int mpGain = damageEntry[1] * 100 * GameData.enemies[target.dataIndex].stats[1] / 100 / GameData.enemies[target.dataIndex].stats[0];
                target.mp += mpGain;
                if (target.mp > GameData.enemies[target.dataIndex].stats[1]) {
                    target.mp = GameData.enemies[target.dataIndex].stats[1];
                }
            }
        } else {
            damageEntry[1] = -1;
        }
        damageEntry[2] = target.sprite.x;
        damageEntry[3] = target.sprite.y;
        target.damageEffects.accept(damageEntry);
    }

    /** Queues the unit's current hit count for display. */
    private static void queueHitCount(BattleUnit unit) {
        int[] entry = new int[2];
        entry[1] = unit.hits;
        unit.comboEffects.accept(entry);
    }

    /**
     * Like a damage skill, but frame field 2 feeds applySkillHeal, and completion also waits for the
     * target's heal-number queue to empty.
     */
    private void runSkillHealOnUnit(BattleUnit target) {
        if (currentUnit.sprite.finished) {
            currentUnit.beginAction();
            currentUnit.sprite.enabled = true;
        }
        int count = effect.renderer.countMarkers();
        for (int i = 0; i < count; i++) {
            int[] marker = effect.renderer.findMarker(i);
            if (marker[2] - 10 > 0) {
                applySkillHeal(marker[2] - 10, target);
            }
            if (marker[3] - 10 > 0) {
                this.shakeOffset = marker[3] - 10;
                this.shakeStep = 0;
            }
        }
        ageHealNumbers(target);
        advanceShake();
        if (currentUnit.sprite.enabled && effect.finished && !hasHealNumbers(target)) {
            if (this.shakeOffset == 0) {
                this.firstFrame = true;
                this.hideBackground = false;
                this.introStage = 5;
                this.introCounter = 0;
                this.respawnLines = false;
                effect = null;
                currentUnit.sprite.enabled = false;
                this.damageDealt = false;
            }
        }
    }

    /**
     * Paints one frame: background, turn marker, particles, critical flash, skill intro and units,
     * then the phase's own view, the panel and command menu, the lists, the popup and the cursor,
     * in that order. Several counters (flashStep, arrowTimer, blinkCounter, indicatorTicks,
     * popupTicks) advance here, so their speed follows the draw rate.
     */
    public final void draw(Graphics graphics) {
        graphics.setFont(Fonts.defaultFont);
        switch (this.sceneType) {
            case 0:
                graphics.setFont(Fonts.defaultFont);
                if (!this.hideBackground) {
                    // Anchor 17 is HCENTER | TOP, so centerX is the horizontal centre of
                    // the texture. The offset is static, so every FightScene shares the same
                    // value.
                    graphics.drawImage(this.battleBackground, 0 + centerX, GameState.shakeOffset, 17);
                }
                // The marker shows only for a side-0 unit whose itemEffects list is empty, and never
                // during state 22. Leaving currentUnit null skips it safely.
                if (this.currentUnit != null && this.currentUnit.side == 0 && this.currentUnit.itemEffects.getSize() == 0 && this.battlePhase != 22) {
                    graphics.drawImage(this.turnMarkerImage, this.currentUnit.x, this.currentUnit.y - 10, 17);
                }
                // Background 2 draws each particles row as a one-pixel marker at columns 0 and 1,
                // coloured by column 5. A row with any other column-5 value keeps the colour of
                // the previous row, or the initial 255,0,0 for the first row. particles must be
                // non-null whenever backgroundIndex is 2.
                if (this.backgroundIndex == 2) {
                    graphics.setColor(255, 0, 0);
                    for (int i = 0; i < this.particles.length; i++) {
                        switch (this.particles[i][5]) {
                            case 0:
                                graphics.setColor(16776741);
                                break;
                            case 1:
                                graphics.setColor(16776130);
                                break;
                            case 2:
                                graphics.setColor(16659973);
                                break;
                            default:
                                break;
                        }
                        graphics.drawRect(this.particles[i][0], this.particles[i][1], 1, 1);
                    }
                }
                // The flash runs six draws: black, red, red, black, black, then one with no fill
                // as flashStep reaches 5, after which criticalHit clears.
                if (this.criticalHit) {
                    switch (this.flashStep) {
                        case 0:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            break;
                        case 1:
                            graphics.setColor(16711680);
                            graphics.fillRect(0, 0, 240, 320);
                            break;
                        case 2:
                            graphics.setColor(16711680);
                            graphics.fillRect(0, 0, 240, 320);
                            break;
                        case 3:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            break;
                        case 4:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                            break;
                        default:
                            break;
                    }
                    if (this.flashStep++ > 4) {
                        this.flashStep = 0;
                        this.flashTimer = 0;
                        this.criticalHit = false;
                    }
                }
                // In state 22, introStage picks a sub-step from 0 to 5. The 12 x 13 grid of
                // 20-pixel tiles, anchored top-left, covers 240 x 260 pixels.
                if (this.battlePhase == 22) {
                    // Sub-step 0 paints the grid once, on the frame where gridPending is set, and
                    // then clears the flag. Later frames in this sub-step draw no grid.
                    if (this.introStage == 0) {
                        if (this.gridPending) {
                            for (int col = 0; col < 12; col++) {
                                for (int row = 0; row < 13; row++) {
                                    graphics.drawImage(this.backgroundTile, 0 + (col * 20), 0 + (row * 20), 20);
                                }
                            }
                            this.gridPending = false;
                        }
                    } else if (this.introStage == 1) {
                        for (int col = 0; col < 12; col++) {
                            for (int row = 0; row < 13; row++) {
                                graphics.drawImage(this.backgroundTile, 0 + (col * 20), 0 + (row * 20), 20);
                            }
                        }
                        drawLines(graphics);
                        this.introAnimation.render(graphics);
                    } else if (this.introStage == 2) {
                        for (int col = 0; col < 12; col++) {
                            for (int row = 0; row < 13; row++) {
                                graphics.drawImage(this.backgroundTile, 0 + (col * 20), 0 + (row * 20), 20);
                            }
                        }
                        drawLines(graphics);
                        // white outline drawn around the red text
                        graphics.setColor(255, 255, 255);
                        // messageLength is the number of characters drawn from charBuffer. It must not
                        // exceed charBuffer.length, or drawChars throws. The eight one-pixel
                        // offsets around (120, 60) form the outline before the centred red copy is
                        // drawn on top.
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 121, 60, 17);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 119, 60, 17);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 120, 61, 17);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 120, 59, 17);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 121, 61, 17);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 121, 59, 17);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 119, 61, 17);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 119, 59, 17);
                        graphics.setColor(255, 0, 0);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 120, 60, 17);
                    } else if (this.introStage == 3) {
                        for (int col = 0; col < 12; col++) {
                            for (int row = 0; row < 13; row++) {
                                graphics.drawImage(this.backgroundTile, 0 + (col * 20), 0 + (row * 20), 20);
                            }
                        }
                        drawLines(graphics);
                        graphics.setColor(255, 255, 255);
                        // This is the same outline as sub-step 2, shifted right by
                        // introCounter pixels. For example, an index of 2 centres the
                        // text at x 122.
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 121 + this.introCounter, 60, 17);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 119 + this.introCounter, 60, 17);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 120 + this.introCounter, 61, 17);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 120 + this.introCounter, 59, 17);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 121 + this.introCounter, 61, 17);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 121 + this.introCounter, 59, 17);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 119 + this.introCounter, 61, 17);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 119 + this.introCounter, 59, 17);
                        graphics.setColor(255, 0, 0);
                        graphics.drawChars(this.charBuffer, 0, this.messageLength, 120 + this.introCounter, 60, 17);
                    } else if (this.introStage == 4) {
                        for (int col = 0; col < 12; col++) {
                            for (int row = 0; row < 13; row++) {
                                graphics.drawImage(this.backgroundTile, 0 + (col * 20), 0 + (row * 20), 20);
                            }
                        }
                        drawLines(graphics);
                    } else if (this.introStage == 5) {
                        // The whole grid is drawn 3 - introCounter times over the same
                        // area. With an index of 3 or more, nothing is drawn.
                        for (int pass = 0; pass < 3 - this.introCounter; pass++) {
                            for (int col = 0; col < 12; col++) {
                                for (int row = 0; row < 13; row++) {
                                    graphics.drawImage(this.backgroundTile, 0 + (col * 20), 0 + (row * 20), 20);
                                }
                            }
                        }
                    }
                }
                if (this.battlePhase == 22) {
                    if (this.introStage == 4) {
                        // In sub-step 4, a unit is left out only when it sits exactly on the
                        // active unit's position and currentSkill.count is 1. Any other count
                        // draws every unit. currentSkill must be non-null here.
                        if (this.playerUnits.length >= 3 && (this.playerUnits[2].x != this.currentUnit.x || this.playerUnits[2].y != this.currentUnit.y || this.currentSkill.count != 1)) {
                            drawLeftUnit(graphics, 2);
                        }
                        // Slot 0 is read without a length check, so both playerUnits and enemyUnits must
                        // hold at least one unit in state 22. Slots 1 and 2 are guarded by length.
                        if (this.playerUnits[0].x != this.currentUnit.x || this.playerUnits[0].y != this.currentUnit.y || this.currentSkill.count != 1) {
                            drawLeftUnit(graphics, 0);
                        }
                        if (this.playerUnits.length >= 2 && (this.playerUnits[1].x != this.currentUnit.x || this.playerUnits[1].y != this.currentUnit.y || this.currentSkill.count != 1)) {
                            drawLeftUnit(graphics, 1);
                        }
                        if (this.enemyUnits.length >= 3 && (this.enemyUnits[2].x != this.currentUnit.x || this.enemyUnits[2].y != this.currentUnit.y || this.currentSkill.count != 1)) {
                            drawRightUnit(graphics, 2);
                        }
                        if (this.enemyUnits[0].x != this.currentUnit.x || this.enemyUnits[0].y != this.currentUnit.y || this.currentSkill.count != 1) {
                            drawRightUnit(graphics, 0);
                        }
                        if (this.enemyUnits.length >= 2 && (this.enemyUnits[1].x != this.currentUnit.x || this.enemyUnits[1].y != this.currentUnit.y || this.currentSkill.count != 1)) {
                            drawRightUnit(graphics, 1);
                        }
                    } else {
                        // Units draw back to front by slot (2, 0, 1), alternating sides, so lower
                        // slots overlap higher ones.
                        drawRightUnit(graphics, 2);
                        drawLeftUnit(graphics, 2);
                        drawRightUnit(graphics, 0);
                        drawLeftUnit(graphics, 0);
                        drawRightUnit(graphics, 1);
                        drawLeftUnit(graphics, 1);
                    }
                } else {
                    drawRightUnit(graphics, 2);
                    drawLeftUnit(graphics, 2);
                    drawRightUnit(graphics, 0);
                    drawLeftUnit(graphics, 0);
                    drawRightUnit(graphics, 1);
                    drawLeftUnit(graphics, 1);
                }
                // The skill's effect and numbers draw over the units only during intro stage 4.
                if (this.battlePhase == 22 && this.introStage == 4) {
                    drawSkillEffects(graphics);
                    drawSkillNumbers(graphics);
                }
                // Two values are drawn from the generator per frame while the background is shown,
                // which changes the later particle and line rolls.
                if (!this.hideBackground) {
                    this.random.nextInt();
                    this.random.nextInt();
                }
                // Resets the clip so the phase views below can draw over the whole 240 × 320
                // screen.
                graphics.setClip(0, 0, 240, 320);
                switch (this.battlePhase) {
                    case 1:
                        if (this.currentUnit != null) {
                            // Each itemEffects entry is read as {height, value}. A negative value is
                            // drawn as its absolute value with digitsImage, and any other value with
                            // hpDigitsImage. For example, {12, -35} draws 35 at y = y - 42.
                            // Integer.MIN_VALUE stays negative after negation.
                            for (int i = 0; i < this.currentUnit.itemEffects.getSize(); i++) {
                                int[] entry = (int[]) this.currentUnit.itemEffects.get(i);
                                GameUtil.drawNumber(graphics, entry[1] < 0 ? this.digitsImage : this.hpDigitsImage, entry[1] < 0 ? -entry[1] : entry[1], this.currentUnit.x, (this.currentUnit.y - entry[0]) - 30, 3, 0);
                            }
                        }
                        break;
                    case 2:
                        this.arrowTimer++;
                        if (this.arrowTimer >= 100) {
                            this.arrowTimer = 0;
                        }
                        // The arrow is drawn only for side 0 and only while selectedIndex is a
                        // valid enemyUnits index.
                        if (this.currentUnit.side == 0 && this.selectedIndex < this.enemyUnits.length) {
                            graphics.drawImage(this.targetArrowImage, this.enemyUnits[this.selectedIndex].x + 15, (this.enemyUnits[this.selectedIndex].y - 17) + (this.arrowTimer % 2), 17);
                        }
                        break;
                    case 4:
                        // blinkCounter cycles from 0 to 19. The test % 4 < 2 gives two frames on
                        // and two frames off for both the cell highlight and the one-pixel nudge
                        // of arrowImage.
                        if (this.currentUnit.side != 1) {
                            this.blinkCounter++;
                            if (this.blinkCounter == 20) {
                                this.blinkCounter = 0;
                            }
                            this.backdrop.render(graphics);
                            graphics.setColor(13808887);
                            graphics.fillRect(40, 33, 160, 20);
                            graphics.setColor(15457023);
                            graphics.setColor(16776192);
                            if (this.blinkCounter % 4 < 2) {
                                // Cells are 20 pixels wide starting at x 40, so an itemCategory of
                                // 0 to 7 stays within the 160-pixel bar.
                                graphics.fillRect(40 + (this.itemCategory * 20), 33, 20, 20);
                            }
                            graphics.drawImage(this.menuTitleImage, 120, 33, 17);
                            if (this.blinkCounter % 4 < 2) {
                                graphics.drawImage(this.arrowImage, 182, 37, 20);
                            } else {
                                graphics.drawImage(this.arrowImage, 183, 37, 20);
                            }
                            graphics.drawImage(this.goldIcon, 50, 220, 20);
                            graphics.setColor(16774656);
                            graphics.drawString(new StringBuffer().append("").append(GameState.gold).toString(), 70, 218, 20);
                        }
                        break;
                    case 6:
                        // selectedIndex indexes enemyUnits when side 0 acts and playerUnits when side 1
                        // acts. It must be valid for whichever array is read.
                        if (this.currentUnit.side == 0) {
                            drawDamageNumbers(graphics, this.enemyUnits[this.selectedIndex].x, this.enemyUnits[this.selectedIndex].y, this.enemyUnits[this.selectedIndex]);
                            drawComboCount(graphics, this.currentUnit);
                        }
                        if (this.currentUnit.side == 1) {
                            drawDamageNumbers(graphics, this.playerUnits[this.selectedIndex].x, this.playerUnits[this.selectedIndex].y, this.playerUnits[this.selectedIndex]);
                        }
                        break;
                    case 8:
                        this.arrowTimer++;
                        if (this.arrowTimer >= 100) {
                            this.arrowTimer = 0;
                        }
                        // The arrow shows only when the high nibble of currentSkill.kind is 0x10 or
                        // 0x20. The low nibble decides the target: 2 marks an ally and 4 marks a
                        // foe.
                        if (this.currentUnit.side == 0 && ((this.currentSkill.kind & 0xf0) == 16 || (this.currentSkill.kind & 0xf0) == 32)) {
                            switch (this.currentSkill.kind & 0xf) {
                                case 2:
                                    if (this.selectedIndex < this.playerUnits.length) {
                                        graphics.drawImage(this.targetArrowImage, this.playerUnits[this.selectedIndex].x + 15, (this.playerUnits[this.selectedIndex].y - 17) + (this.arrowTimer % 2), 17);
                                    }
                                    break;
                                case 4:
                                    if (this.selectedIndex < this.enemyUnits.length) {
                                        graphics.drawImage(this.targetArrowImage, this.enemyUnits[this.selectedIndex].x + 15, (this.enemyUnits[this.selectedIndex].y - 17) + (this.arrowTimer % 2), 17);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 13:
                        // Phase 13 runs runSkill without the intro, so its effects and numbers are
                        // drawn here.
                        drawSkillEffects(graphics);
                        drawSkillNumbers(graphics);
                        break;
                    case 14:
                        // The low nibble of currentItem.mode is read as follows: 1 is the actor, 2 is
                        // one unit on the actor's side, 3 is all of that side, 4 is one unit on
                        // the other side, and 5 is all of the other side. For side 1, playerUnits and
                        // enemyUnits swap roles.
                        if (this.effect != null) {
                            if (this.currentUnit.side == 0 && ((this.currentItem.mode & 0xf0) == 16
                                    || (this.currentItem.mode & 0xf0) == 32 && !this.effect.finished)) {
                                switch (this.currentItem.mode & 0xf) {
                                    case 1:
                                        this.effect.setPosition(this.currentUnit.x, this.currentUnit.y);
                                        this.effect.render(graphics);
                                        break;
                                    case 2:
                                        this.effect.setPosition(this.playerUnits[this.selectedIndex].x, this.playerUnits[this.selectedIndex].y);
                                        this.effect.render(graphics);
                                        break;
                                    case 3:
                                        for (int i = 0; i < this.playerUnits.length; i++) {
                                            this.effect.setPosition(this.playerUnits[i].x, this.playerUnits[i].y);
                                            // items with stats[14] set are drawn on dead allies only
                                            if (this.currentItem.stats[14] != 0) {
                                                if (this.playerUnits[i].dead) {
                                                    this.effect.render(graphics);
                                                }
                                            } else if (!this.playerUnits[i].dead) {
                                                this.effect.render(graphics);
                                            }
                                        }
                                        break;
                                    case 4:
                                        this.effect.setPosition(this.enemyUnits[this.selectedIndex].x, this.enemyUnits[this.selectedIndex].y);
                                        this.effect.render(graphics);
                                        break;
                                    case 5:
                                        // Only enemyUnits lengths of 1, 2 and 3 are handled. Each
                                        // living foe gets renderLayer with its own slot number,
                                        // and dead foes are skipped.
                                        if (this.enemyUnits.length == 3) {
                                            this.effect.setPosition(this.enemyUnits[2].x, this.enemyUnits[2].y);
                                            if (!this.enemyUnits[2].dead) {
                                                this.effect.renderLayer(graphics, 2);
                                            }
                                            this.effect.setPosition(this.enemyUnits[0].x, this.enemyUnits[0].y);
                                            if (!this.enemyUnits[0].dead) {
                                                this.effect.renderLayer(graphics, 0);
                                            }
                                            this.effect.setPosition(this.enemyUnits[1].x, this.enemyUnits[1].y);
                                            if (!this.enemyUnits[1].dead) {
                                                this.effect.renderLayer(graphics, 1);
                                            }
                                            break;
                                        }
                                        if (this.enemyUnits.length == 2) {
                                            this.effect.setPosition(this.enemyUnits[0].x, this.enemyUnits[0].y);
                                            if (!this.enemyUnits[0].dead) {
                                                this.effect.renderLayer(graphics, 0);
                                            }
                                            this.effect.setPosition(this.enemyUnits[1].x, this.enemyUnits[1].y);
                                            if (!this.enemyUnits[1].dead) {
                                                this.effect.renderLayer(graphics, 1);
                                            }
                                            break;
                                        }
                                        if (this.enemyUnits.length == 1) {
                                            this.effect.setPosition(this.enemyUnits[0].x, this.enemyUnits[0].y);
                                            if (!this.enemyUnits[0].dead) {
                                                this.effect.renderLayer(graphics, 0);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (this.currentUnit.side == 1 && ((this.currentItem.mode & 0xf0) == 16 || (this.currentItem.mode & 0xf0) == 32)) {
                                switch (this.currentItem.mode & 0xf) {
                                    case 1:
                                        this.effect.setPosition(this.currentUnit.x, this.currentUnit.y);
                                        this.effect.render(graphics);
                                        break;
                                    case 2:
                                        this.effect.setPosition(this.enemyUnits[this.selectedIndex].x, this.enemyUnits[this.selectedIndex].y);
                                        this.effect.render(graphics);
                                        break;
                                    case 3:
                                        for (int i = 0; i < this.enemyUnits.length; i++) {
                                            this.effect.setPosition(this.enemyUnits[i].x, this.enemyUnits[i].y);
                                            if (!this.enemyUnits[i].dead) {
                                                this.effect.render(graphics);
                                            }
                                        }
                                        break;
                                    case 4:
                                        this.effect.setPosition(this.playerUnits[this.selectedIndex].x, this.playerUnits[this.selectedIndex].y);
                                        this.effect.render(graphics);
                                        break;
                                    case 5:
                                        for (int i = 0; i < this.playerUnits.length; i++) {
                                            this.effect.setPosition(this.playerUnits[i].x, this.playerUnits[i].y);
                                            if (!this.playerUnits[i].dead) {
                                                this.effect.renderLayer(graphics, i);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // The number pass runs whether or not effect is null. Unlike the
                        // effect pass, it also draws over dead units in the all-target cases.
                        if (this.currentUnit.side == 0 && ((this.currentItem.mode & 0xf0) == 16 || (this.currentItem.mode & 0xf0) == 32)) {
                            switch (this.currentItem.mode & 0xf) {
                                case 1:
                                    drawHealNumbers(graphics, this.currentUnit.x, this.currentUnit.y, this.currentUnit);
                                    break;
                                case 2:
                                    drawHealNumbers(graphics, this.playerUnits[this.selectedIndex].x, this.playerUnits[this.selectedIndex].y, this.playerUnits[this.selectedIndex]);
                                    break;
                                case 3:
                                    for (int i = 0; i < this.playerUnits.length; i++) {
                                        drawHealNumbers(graphics, this.playerUnits[i].x, this.playerUnits[i].y, this.playerUnits[i]);
                                    }
                                    break;
                                case 4:
                                    drawDamageNumbers(graphics, this.enemyUnits[this.selectedIndex].x, this.enemyUnits[this.selectedIndex].y, this.enemyUnits[this.selectedIndex]);
                                    // drawComboCount is called only on the side-0 damage paths,
                                    // never on the side-1 paths.
                                    drawComboCount(graphics, this.currentUnit);
                                    break;
                                case 5:
                                    for (int i = 0; i < this.enemyUnits.length; i++) {
                                        drawDamageNumbers(graphics, this.enemyUnits[i].x, this.enemyUnits[i].y, this.enemyUnits[i]);
                                    }
                                    drawComboCount(graphics, this.currentUnit);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (this.currentUnit.side == 1 && ((this.currentItem.mode & 0xf0) == 16 || (this.currentItem.mode & 0xf0) == 32)) {
                            switch (this.currentItem.mode & 0xf) {
                                case 1:
                                    drawHealNumbers(graphics, this.currentUnit.x, this.currentUnit.y, this.currentUnit);
                                    break;
                                case 2:
                                    drawHealNumbers(graphics, this.enemyUnits[this.selectedIndex].x, this.enemyUnits[this.selectedIndex].y, this.enemyUnits[this.selectedIndex]);
                                    break;
                                case 3:
                                    for (int i = 0; i < this.enemyUnits.length; i++) {
                                        drawHealNumbers(graphics, this.enemyUnits[i].x, this.enemyUnits[i].y, this.enemyUnits[i]);
                                    }
                                    break;
                                case 4:
                                    drawDamageNumbers(graphics, this.playerUnits[this.selectedIndex].x, this.playerUnits[this.selectedIndex].y, this.playerUnits[this.selectedIndex]);
                                    break;
                                case 5:
                                    for (int i = 0; i < this.playerUnits.length; i++) {
                                        drawDamageNumbers(graphics, this.playerUnits[i].x, this.playerUnits[i].y, this.playerUnits[i]);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 15:
                        this.arrowTimer++;
                        if (this.arrowTimer >= 100) {
                            this.arrowTimer = 0;
                        }
                        // Item targeting arrows follow the same nibble rules as skills, and case 5
                        // marks every foe. The label drawn for isWeakTarget sits at the
                        // arrow's unbobbed position.
                        if (this.currentUnit.side == 0 && ((this.currentItem.mode & 0xf0) == 16 || (this.currentItem.mode & 0xf0) == 32)) {
                            switch (this.currentItem.mode & 0xf) {
                                case 2:
                                    if (this.selectedIndex < this.playerUnits.length) {
                                        graphics.drawImage(this.targetArrowImage, this.playerUnits[this.selectedIndex].x + 15, (this.playerUnits[this.selectedIndex].y - 17) + (this.arrowTimer % 2), 17);
                                    }
                                    break;
                                case 4:
                                    if (this.selectedIndex < this.enemyUnits.length) {
                                        graphics.drawImage(this.targetArrowImage, this.enemyUnits[this.selectedIndex].x + 15, (this.enemyUnits[this.selectedIndex].y - 17) + (this.arrowTimer % 2), 17);
                                        if (isWeakTarget(this.selectedIndex)) {
                                            graphics.setColor(255, 0, 0);
                                            graphics.drawString("\u514b\u5236", this.enemyUnits[this.selectedIndex].x + 15, this.enemyUnits[this.selectedIndex].y - 17, 20);
                                        }
                                    }
                                    break;
                                case 5:
                                    for (int i = 0; i < this.enemyUnits.length; i++) {
                                        graphics.drawImage(this.targetArrowImage, this.enemyUnits[i].x + 15, (this.enemyUnits[i].y - 17) + (this.arrowTimer % 2), 17);
                                        if (isWeakTarget(i)) {
                                            graphics.setColor(255, 0, 0);
                                            graphics.drawString("\u514b\u5236", this.enemyUnits[i].x + 15, this.enemyUnits[i].y - 17, 20);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 16:
                        // The message bubble is the only extra layer in phase 16; the panel and
                        // menu are also left out below.
                        this.messageBox.paint(graphics);
                        break;
                    case 17:
                        // The reward pages draw over their own backdrop, with the party panel when
                        // showPanel is set.
                        this.messageBackdrop.render(graphics);
                        if (this.showPanel) {
                            drawPanel(graphics);
                        }
                        // rewardStep selects the page: 0 shows experience or a learned skill
                        // depending on rewardSubStep, 1 shows gold, 2 and 3 show message, and 4
                        // blacks out the screen. Pages 0 to 3 draw text only once stepShown is
                        // set.
                        switch (this.rewardStep) {
                            case 0:
                                if (this.rewardIndex < this.playerUnits.length) {
                                    graphics.drawImage(this.portraits[this.playerUnits[this.rewardIndex].dataIndex], 120, 80, 3);
                                }
                                switch (this.rewardSubStep) {
                                    case 0:
                                        if (this.stepShown) {
                                            graphics.setColor(16777215);
                                            graphics.drawString("\u83b7\u5f97\u7ecf\u9a8c", 120,
                                                    150 + this.portraits[this.rewardIndex].getHeight() - 60, 33);
                                            // When switches[350] is set, the shown experience is
                                            // multiplied by expMultiplier. For example, 40 with
                                            // the default multiplier of 5 shows 200.
                                            if (GameState.switches[350]) {
                                                GameUtil.drawNumber(graphics, this.digitsImage, this.expReward * this.expMultiplier, 120,
                                                        150 + this.portraits[this.rewardIndex].getHeight() + 10 + 2 - 60, 17, 0);
                                            } else {
                                                GameUtil.drawNumber(graphics, this.digitsImage, this.expReward, 120,
                                                        150 + this.portraits[this.rewardIndex].getHeight() + 10 + 2 - 60, 17, 0);
                                            }
                                            if (this.leveledUp[this.rewardIndex]) {
                                                graphics.drawString("\u7b49\u7ea7\u5347\u81f3", 120,
                                                        150 + this.portraits[this.rewardIndex].getHeight() + 53 - 60, 33);
                                                GameUtil.drawNumber(graphics, this.digitsImage, GameState.heroes[this.playerUnits[this.rewardIndex].dataIndex].level, 120, 195,
                                                        17, 0);
                                            }
                                        }
                                        break;
                                    case 1:
                                        if (this.stepShown) {
                                            graphics.setColor(16777215);
                                            graphics.drawString("\u4e60\u5f97\u6280\u80fd", 120,
                                                    150 + this.portraits[this.rewardIndex].getHeight() - 60, 33);
                                            graphics.setClip(0, 0, 240, 320);
                                            graphics.setColor(8599602);
                                            graphics.drawString(this.message, 120,
                                                    150 + this.portraits[this.rewardIndex].getHeight() + 10 + 2 - 60, 17);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                if (this.stepShown) {
                                    graphics.setColor(16777215);
                                    graphics.drawString("\u83b7\u5f97\u91d1\u94b1", 120,
                                            150 + this.portraits[this.rewardIndex].getHeight() - 60, 33);
                                    // When switches[351] is set, the shown gold is multiplied by
                                    // goldMultiplier. For example, 25 with the default multiplier
                                    // of 10 shows 250.
                                    if (GameState.switches[351]) {
                                        GameUtil.drawNumber(graphics, this.digitsImage, this.goldReward * this.goldMultiplier, 120,
                                                150 + this.portraits[this.rewardIndex].getHeight() + 10 + 2 - 60, 17, 0);
                                    } else {
                                        GameUtil.drawNumber(graphics, this.digitsImage, this.goldReward, 120,
                                                150 + this.portraits[this.rewardIndex].getHeight() + 10 + 2 - 60, 17, 0);
                                    }
                                }
                                break;
                            case 2:
                                if (this.stepShown) {
                                    graphics.setClip(0, 0, 240, 320);
                                    graphics.setColor(16777215);
                                    graphics.drawString("\u83b7\u5f97\u7269\u54c1", 120,
                                            150 + this.portraits[this.rewardIndex].getHeight() - 60, 33);
                                    graphics.setColor(8599602);
                                    graphics.drawString(this.message, 120,
                                            150 + this.portraits[this.rewardIndex].getHeight() + 10 + 2 - 60, 17);
                                }
                                break;
                            case 3:
                                if (this.stepShown) {
                                    graphics.setClip(0, 0, 240, 320);
                                    graphics.setColor(16777215);
                                    graphics.drawString("\u83b7\u5f97\u7269\u54c1", 120,
                                            150 + this.portraits[this.rewardIndex].getHeight() - 60, 33);
                                    graphics.setColor(8599602);
                                    graphics.drawString(this.message, 120,
                                            150 + this.portraits[this.rewardIndex].getHeight() + 10 + 2 - 60, 17);
                                }
                                break;
                            case 4:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 18:
                        graphics.setClip(0, 0, 240, 320);
                        BoxPainter.drawPanel(graphics, 70, 145, 100, 30);
                        graphics.setColor(2236962);
                        // mpShortage chooses which of the two shortage messages appears.
                        graphics.drawString(this.mpShortage ? "\u6c14\u529b\u4e0d\u8db3\uff01"
                                : "\u8840\u91cf\u4e0d\u8db3\uff01", 120, 150, 17);
                        break;
                    case 19:
                        // Escape message played out in phase 19.
                        this.messageBox.paint(graphics);
                        break;
                    case 21:
                        // Defeat text over the message backdrop in phase 21.
                        this.messageBackdrop.render(graphics);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("\u6218\u6597\u5931\u8d25", 120, 90, 17);
                        break;
                    case 23:
                        // Notice for a targeting step with no valid unit.
                        graphics.setClip(0, 0, 240, 320);
                        BoxPainter.drawPanel(graphics, 20, 145, 200, 30);
                        graphics.setColor(2236962);
                        graphics.drawString("\u6ca1\u6709\u53ef\u4ee5\u9009\u62e9\u7684\u76ee\u6807!", 120,
                                150, 17);
                        break;
                    case 25:
                        // The shop draws its own list, gold, message and help strip.
                        drawShop(graphics);
                        break;
                    case 27:
                        // Revive offer with yes and no labels; offerRevive reads the keys.
                        BoxPainter.drawPanel(graphics, 20, 65, 200, 200);
                        graphics.setColor(0);
                        graphics.drawString("\u5bf9\u4e0d\u8d77\u4f60\u88ab\u51fb\u8d25\u4e86", 120, 90, 17);
                        graphics.drawString("\u590d\u6d3b\u9700\u8981\u6d88\u801760000\u91d1\u5e01", 120, 120,
                                17);
                        graphics.drawString("\u662f\u5426\u539f\u5730\u590d\u6d3b?", 120, 150, 17);
                        graphics.drawString("\u662f", 80, 190, 17);
                        graphics.drawString("\u5426", 160, 190, 17);
                        break;
                    default:
                        break;
                }
                // The panel and the command menu draw in every state except 16, unless shopMessageShown
                // is set.
                if (this.battlePhase != 16 && !this.shopMessageShown) {
                    if (this.showPanel) {
                        drawPanel(graphics);
                    }
                    this.commandMenu.paintMenu(graphics);
                    graphics.setColor(255, 255, 255);
                    if (this.commandMenu.visible) {
                        // indicatorTicks counts frames while commandMenu is visible and wraps from 4
                        // back to 0, so it stays between 0 and 3 after each frame.
                        this.indicatorTicks++;
                        // The indicator animates only while the active unit's mp equals its hero's
                        // maximum MP, the second entry of allValues().
                        if (GameState.heroes[this.currentUnit.dataIndex].allValues()[1] == this.currentUnit.mp) {
                            this.fullMpMarker.update();
                            this.fullMpMarker.render(graphics);
                        }
                        System.out.println("\u5fc5\u6740\u6ee1\u4e86!!!!");
                        if (this.indicatorTicks == 4) {
                            this.indicatorTicks = 0;
                        }
                    }
                }
                // The item or skill list is hidden while one of the state 23 or 24 messages is shown.
                if (this.listVisible && this.battlePhase != 23 && this.battlePhase != 24) {
                    // Phase 3 shows the skill list (ScrollList draws at 3,3) where the item list goes.
                    if (this.battlePhase == 3) {
                        graphics.translate(38, 53);
                        this.skillMenu.paint(graphics, 0, 0);
                        graphics.translate(-38, -53);
                    } else {
                        this.itemMenu.paintList(graphics, 41, 56, true);
                    }
                }
                if (this.battlePhase == 24) {
                    // Phase 24 draws its gold notice over everything drawn so far this frame.
                    graphics.setClip(0, 0, 240, 320);
                    BoxPainter.drawPanel(graphics, 70, 145, 100, 30);
                    graphics.setColor(2236962);
                    graphics.drawString("\u91d1\u94b1\u4e0d\u8db3\uff01", 120, 150, 17);
                }
                if (this.battlePhase == 26) {
                    // Exchange dialog over the message backdrop, with the gold total below.
                    this.messageBackdrop.render(graphics);
                    graphics.setColor(255, 255, 255);
                    if (this.goldPurchases == 0) {
                        // The panel is rebuilt only when goldPurchases is 0. Values of 1 and above reuse
                        // the panel built on that frame.
                        this.confirmDialog = new HelpText(160, 110, "\u662f\u5426\u8d2d\u4e7080000\u91d1\u5e01?");
                        this.confirmDialog.setTextColor(16777215);
                        this.confirmDialog.paint(graphics, 40, 65);
                        graphics.drawString("\u662f", 80, 180, 17);
                        graphics.drawString("\u5426", 160, 180, 17);
                    } else if (this.goldPurchases == 1) {
                        this.confirmDialog.setTextColor(16777215);
                        this.confirmDialog.paint(graphics, 40, 65);
                        graphics.drawString("\u662f", 80, 180, 17);
                        graphics.drawString("\u5426", 160, 180, 17);
                    } else if (this.goldPurchases >= 2) {
                        this.confirmDialog.setTextColor(16777215);
                        this.confirmDialog.paint(graphics, 40, 65);
                        graphics.drawString("\u662f", 80, 180, 17);
                        graphics.drawString("\u5426", 160, 180, 17);
                    }
                    graphics.drawImage(this.goldIcon, 50, 220, 20);
                    graphics.setColor(16774656);
                    graphics.drawString(new StringBuffer().append("").append(GameState.gold).toString(), 70, 218, 20);
                }
                if (this.popupActive) {
                    // popup phases: 0 opening delay, 1 shown, 2 closing delay
                    switch (this.popupPhase) {
                        case 0:
                            this.popupTicks++;
                            if (this.popupTicks >= 4) {
                                this.popupTicks = 0;
                                this.popupPhase = 1;
                            }
                            break;
                        case 1:
                            drawTextStrip(graphics);
                            this.overlay.draw(graphics, 16777215);
                            break;
                        case 2:
                            this.popupTicks++;
                            if (this.popupTicks >= 3) {
                                this.popupTicks = 0;
                                this.popupPhase = 0;
                                this.popupActive = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The command cursor is updated and drawn last so it covers everything drawn
                // earlier this frame.
                if (this.battlePhase == 20) {
                    this.commandCursor.update();
                    this.commandCursor.render(graphics);
                }
                return;
            case 1:
                // Pause view for sceneType 1; update() returns to the battle on any key.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16711680);
                graphics.drawString("\u6e38\u620f\u6682\u505c", 120, 145, 17);
                graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 175, 17);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the top 32 pixels with backgroundTile under a clip, then draws the strip frame. The
     * clip is put back to the full 240 × 320 screen.
     */
    private void drawTextStrip(Graphics g) {
        g.setClip(0, 0, 240, 32);
        // 20 × 2 tiles of 20 px cover 400 × 40, more than the clipped 240 × 32 area.
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 2; j++) {
                g.drawImage(backgroundTile, 0 + i * 20, 0 + j * 20, 20);
            }
        }
        g.setClip(0, 0, 240, 320);
        textStripFrame.render(g);
    }

    /**
     * Bottom party panel. For each member it draws the MP arc, the middle layer, the HP arc, the
     * top layer, the portrait and the HP number, then the marker on the acting member's slot.
     */
    private void drawPanel(Graphics g) {
        int i;
        g.setColor(89, 103, 234);
        g.fillRect(0, 245, 240, 80);
        g.setColor(0x3343A3);
        for (i = 0; i < playerUnits.length; i++) {
            // The MP arc sweeps the missing share from 10 degrees: (max - mp) × 360 / max, so 50
            // missing of 200 gives 90.
            g.fillArc(10 + i * 78, 247, 62, 62, 10, (GameState.heroes[playerUnits[i].dataIndex].allValues()[1] - playerUnits[i].mp) * 360 / GameState.heroes[playerUnits[i].dataIndex].allValues()[1]);
            g.setColor(0x3343A3);
        }
        panelMidLayer.render(g);
        g.setColor(0xF7FFCC);
        for (i = 0; i < playerUnits.length; i++) {
            // The HP arc angle is negative, so it sweeps clockwise from 215 degrees by the missing
            // share.
            g.fillArc(23 + i * 78 - 1, 259, 46, 46, 215, -(GameState.heroes[playerUnits[i].dataIndex].allValues()[0] - playerUnits[i].hp) * 360 / GameState.heroes[playerUnits[i].dataIndex].allValues()[0]);
            System.out.println(new StringBuffer().append(-(GameState.heroes[playerUnits[i].dataIndex].allValues()[0] - playerUnits[i].hp) * 360 / GameState.heroes[playerUnits[i].dataIndex].allValues()[0]).append("这个是第").append(i).append("个血圆的值").toString());
        }
        panelTopLayer.render(g);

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
                if (animStep == 0) {
                    // portraits is indexed by dataIndex here.
                    g.drawImage(portraits[playerUnits[i].dataIndex], 26 + i * 78, 265 - (bounceOffset << 1), 20);
                } else {
                    if (animStep == 1) {
                        g.drawImage(portraits[playerUnits[i].dataIndex], 26 + i * 78, 265, 20);
                    } else {
                        if (animStep == 2) {
                            g.drawImage(portraits[playerUnits[i].dataIndex], 26 + i * 78, 265 - bounceOffset, 20);
                        } else {
                            if (animStep == 3) {
                                g.drawImage(portraits[playerUnits[i].dataIndex], 26 + i * 78, 265, 20);
                            }
                        }
                    }
                }
            } else {
                g.drawImage(portraits[playerUnits[i].dataIndex], 26 + i * 78, 265, 20);
            }
        }
        for (i = 0; i < playerUnits.length; i++) {
            // drawNumberRightIcon receives the current and maximum HP of each member.
            GameUtil.drawNumberRightIcon(g, panelDigitsImage, barFill, playerUnits[i].hp, GameState.heroes[playerUnits[i].dataIndex].allValues()[0], 40 + i * 78, 307, 20, 0);
        }
        System.out.println(new StringBuffer().append("step = ").append(battlePhase).toString());
        if (battlePhase != 22) {
            // playerMarkerImage marks the side 0 slot at the acting unit's position, unless battlePhase is
            // 22.
            if ((currentUnit != null) && (currentUnit.side == 0) && (battlePhase != 22)) {
                for (i = 0; i < playerUnits.length; i++) {
                    if ((playerUnits[i].x == currentUnit.x) && (playerUnits[i].y == currentUnit.y)) {
                        g.drawImage(playerMarkerImage, 4 + i * 78, 251, 20);
                    }
                }
            }
        }
    }

    /**
     * Numbers for the current skill: heal numbers for kinds 1 to 3, and damage numbers with the
     * hit count for kinds 4 and 5. Side 1 swaps the arrays and draws no hit count.
     */
    private void drawSkillNumbers(Graphics g) {
        if ((currentUnit.side == 0) && (((currentSkill.kind & 240) == 16) || ((currentSkill.kind & 240) == 32))) {
            switch (currentSkill.kind & 15) {
                case 1: {
                    drawHealNumbers(g, currentUnit.x, currentUnit.y, currentUnit);
                    break;
                }
                case 2: {
                    drawHealNumbers(g, playerUnits[selectedIndex].x, playerUnits[selectedIndex].y, playerUnits[selectedIndex]);
                    break;
                }
                case 3: {
                    for (int i = 0; i < playerUnits.length; i++) {
                        drawHealNumbers(g, playerUnits[i].x, playerUnits[i].y, playerUnits[i]);
                    }
                    break;
                }
                case 4: {
                    // Unlike the other cases, this one uses the sprite offset rather than the unit
                    // position. A sprite shifted by enemyShift moves the numbers with it.
                    drawDamageNumbers(g, enemyUnits[selectedIndex].sprite.x, enemyUnits[selectedIndex].sprite.y, enemyUnits[selectedIndex]);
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
        if ((currentUnit.side == 1) && (((currentSkill.kind & 240) == 16) || ((currentSkill.kind & 240) == 32))) {
            switch (currentSkill.kind & 15) {
                case 1: {
                    drawHealNumbers(g, currentUnit.x, currentUnit.y, currentUnit);
                    break;
                }
                case 2: {
                    drawHealNumbers(g, enemyUnits[selectedIndex].x, enemyUnits[selectedIndex].y, enemyUnits[selectedIndex]);
                    break;
                }
                case 3: {
                    for (int i = 0; i < enemyUnits.length; i++) {
                        drawHealNumbers(g, enemyUnits[i].x, enemyUnits[i].y, enemyUnits[i]);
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
     * effect is one object moved before each draw, so every render needs its own setPosition first.
     * Dead units draw their own effect and are skipped, except in the per-target
     * case 2.
     */
    private void drawSkillEffects(Graphics g) {
        if (effect == null) {
            return;
        }
        if ((currentUnit.side == 0) && (((currentSkill.kind & 240) == 16) || ((currentSkill.kind & 240) == 32))) {
            switch (currentSkill.kind & 15) {
                case 1: {
                    effect.setPosition(currentUnit.x, currentUnit.y);
                    effect.render(g);
                    break;
                }
                case 2: {
                    effect.setPosition(playerUnits[selectedIndex].x, playerUnits[selectedIndex].y);
                    effect.render(g);
                    break;
                }
                case 3: {
                    for (int i = 0; i < playerUnits.length; i++) {
                        effect.setPosition(playerUnits[i].x, playerUnits[i].y);
                        if (!(playerUnits[i].dead)) {
                            effect.render(g);
                        }
                    }
                    break;
                }
                case 4: {
                    effect.setPosition(enemyUnits[selectedIndex].x, enemyUnits[selectedIndex].y);
                    effect.render(g);
                    break;
                }
                case 5: {
                    int i, x, y;
                    switch (currentSkill.count) {
                        case 0: {//多个目标使用同一效果
                            if (enemyUnits.length == 3) {
                                effect.setPosition(enemyUnits[2].x, enemyUnits[2].y);
                                if (!(enemyUnits[2].dead)) {
                                    effect.renderLayer(g, 2);
                                }
                                effect.setPosition(enemyUnits[0].x, enemyUnits[0].y);
                                if (!(enemyUnits[0].dead)) {
                                    effect.renderLayer(g, 0);
                                }
                                effect.setPosition(enemyUnits[1].x, enemyUnits[1].y);
                                if (!(enemyUnits[1].dead)) {
                                    effect.renderLayer(g, 1);
                                }
                            } else {
                                if (enemyUnits.length == 2) {
                                    effect.setPosition(enemyUnits[0].x, enemyUnits[0].y);
                                    if (!(enemyUnits[0].dead)) {
                                        effect.renderLayer(g, 0);
                                    }
                                    effect.setPosition(enemyUnits[1].x, enemyUnits[1].y);
                                    if (!(enemyUnits[1].dead)) {
                                        effect.renderLayer(g, 1);
                                    }
                                } else {
                                    if (enemyUnits.length == 1) {
                                        effect.setPosition(enemyUnits[0].x, enemyUnits[0].y);
                                        if (!(enemyUnits[0].dead)) {
                                            effect.renderLayer(g, 0);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // The effect is centred on the enemies' average position by integer
                        // division: x values 40, 60 and 80 give 60.
                        case 1: {//效果集中在所有目标的中心
                            x = 0;
                            y = 0;
                            for (i = 0; i < enemyUnits.length; i++) {
                                x += enemyUnits[i].x;
                                y += enemyUnits[i].y;
                            }
                            effect.setPosition(x / enemyUnits.length, y / enemyUnits.length);
                            effect.render(g);
                            break;
                        }
                        case 2: {//每个目标独立使用一个效果
                            for (i = 0; i < enemyUnits.length; i++) {
                                effect.setPosition(enemyUnits[i].x, enemyUnits[i].y);
                                effect.renderLayer(g, i);
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        if ((currentUnit.side == 1) && (((currentSkill.kind & 240) == 16) || ((currentSkill.kind & 240) == 32))) {
            switch (currentSkill.kind & 15) {
				
                case 1: {
                    effect.setPosition(currentUnit.x, currentUnit.y);
                    effect.render(g);
                    break;
                }
                case 2: {
                    effect.setPosition(enemyUnits[selectedIndex].x, enemyUnits[selectedIndex].y);
                    effect.render(g);
                    break;
                }
                case 3: {
                    for (int i = 0; i < enemyUnits.length; i++) {
                        effect.setPosition(enemyUnits[i].x, enemyUnits[i].y);
                        if (!(enemyUnits[i].dead)) {
                            effect.render(g);
                        }
                    }
                    break;
                }
                case 4: {
                    effect.setPosition(playerUnits[selectedIndex].x, playerUnits[selectedIndex].y);
                    effect.render(g);
                    break;
                }
                case 5: {
                    int i, x;
                    switch (currentSkill.count) {
                        case 0: {   //多个目标使用同一效果
                            if (playerUnits.length == 3) {
                                effect.setPosition(playerUnits[2].x, playerUnits[2].y);
                                if (!(playerUnits[2].dead)) {
                                    effect.renderLayer(g, 2);
                                }
                                effect.setPosition(playerUnits[0].x, playerUnits[0].y);
                                if (!(playerUnits[0].dead)) {
                                    effect.renderLayer(g, 0);
                                }
                                effect.setPosition(playerUnits[1].x, playerUnits[1].y);
                                if (!(playerUnits[1].dead)) {
                                    effect.renderLayer(g, 1);
                                }
                            } else {
                                if (playerUnits.length == 2) {
                                    effect.setPosition(playerUnits[0].x, playerUnits[0].y);
                                    if (!(playerUnits[0].dead)) {
                                        effect.renderLayer(g, 0);
                                    }
                                    effect.setPosition(playerUnits[1].x, playerUnits[1].y);
                                    if (!(playerUnits[1].dead)) {
                                        effect.renderLayer(g, 1);
                                    }
                                } else {
                                    if (playerUnits.length == 1) {
                                        effect.setPosition(playerUnits[0].x, playerUnits[0].y);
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
                            effect.setPosition(x / playerUnits.length, currentUnit.y);
                            effect.render(g);
                            break;
                        }
                        case 2: {//每个目标独立使用一个效果
                            for (i = 0; i < playerUnits.length; i++) {
                                effect.setPosition(playerUnits[i].x, playerUnits[i].y);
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
     * Setting criticalHit starts a float from (x, y). Each call then lifts the image 6 px. While
     * criticalHit stays true, each call restarts the float, so it only rises once criticalHit is
     * false.
     */
    private void drawDamageNumbers(Graphics g, int x, int y, BattleUnit unit) {
		
        if (criticalHit) {
            floating = true;
            floatRise = 0;
            floatX = x;
            floatY = y;
        }
        if (floating) {
            floatRise += 6;

            // The crit image is set 20 px toward the middle: to the right of units left of x 128
            // and to the left of the others.
            if (floatX < 128) {
                g.drawImage(critImage, floatX + 20, (floatY - 50) - floatRise, 20);
            } else {
                g.drawImage(critImage, floatX - 20, (floatY - 50) - floatRise, 20);
            }
            // floatRise reaches 30 after five calls of 6, which ends the float.
            if (floatRise == 30) {
                floating = false;
                floatRise = 0;
            }
        }
        for (int i = 0; i < unit.damageEffects.getSize(); i++) {
            int[] entry;
            // Entry layout is {rise, value, x, y}. A negative value draws the dodge text instead
            // of digits. A rise above 7 switches to the bigDigitsImage digits. x moves left by half
            // the rise, e.g. rise 10 gives 5 px.
            if ((entry = (int[]) unit.damageEffects.get(i))[1] >= 0) {
                GameUtil.drawNumberShaken(g, entry[0] > 7 ? bigDigitsImage : digitsImage, entry[1], entry[2] - (entry[0] >> 1), entry[3] - entry[0] - 30, 3, 0);
            } else {
                GameUtil.drawOutlinedString(g, "闪避", entry[2], entry[3] - entry[0] - 30, 20, 0xff00, 0);
            }
        }
    }

    /**
     * Draws each queued hit count at the same spot (180, 40), so later entries overdraw earlier
     * ones, each followed by the combo label image.
     */
    private void drawComboCount(Graphics g, BattleUnit unit) {
        System.out.println(new StringBuffer().append("连击数!!!!!!!!!!").append(unit.comboEffects.getSize()).toString());
        int[] entry;
        for (int i = 0; i < unit.comboEffects.getSize(); i++) {
            entry = (int[]) unit.comboEffects.get(i);
            GameUtil.drawNumber(g, bigDigitsImage, entry[1], 180, 40, 10, 0);
            g.drawImage(combatWordsImage, 180, 40, 6);
        }
    }

    /**
     * Heal numbers are placed from the x and y passed in, not from the unit's sprite.
     */
    private void drawHealNumbers(Graphics g, int x, int y, BattleUnit unit) {
        for (int i = 0; i < unit.healEffects.getSize(); i++) {
            int[] entry;
            entry = (int[]) unit.healEffects.get(i);
            // Entry layout is {rise, value, style}. Style 0 picks hpDigitsImage digits, any other
            // style mpDigitsImage. The number sits 30 px plus the rise above the unit.
            GameUtil.drawNumber(g, entry[2] == 0 ? hpDigitsImage : mpDigitsImage, entry[1], x, y - entry[0] - 30, 3, 0);
        }
    }

    /**
     * Draws a unit's status text and, when its timer runs out, ends it and clears the shared
     * showStatusText flag, which stops the text for every unit at once. Type 1 ends effectType; type 2 also does; any other type only resets the
     * timer.
     */
    private void drawStatusText(Graphics g, int effectType, BattleUnit unit) {
		
        switch (effectType) {
            case 1: {
                // The name appears only once the timer passes 3 and is outlined in black by eight
                // one-pixel offsets. Type 1 lasts until the timer passes 20.
                if (unit.effectTimer > 3) {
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
                if (unit.effectTimer++ > 20) {
                    unit.effectTimer = 0;
                    unit.effectType = 0;
                    showStatusText = false;
                }
                break;
            }
            case 2: {
                // Type 2 draws nothing and ends on the fourth call.
                if (unit.effectTimer++ > 2) {
                    unit.effectTimer = 0;
                    unit.effectType = 0;
                    showStatusText = false;
                }
                break;
            }
            default: {
                if (unit.effectTimer++ > 20) {
                    unit.effectTimer = 0;
                    showStatusText = false;
                }
                break;
            }
        }
    }

    /**
     * An index past the array end is ignored. enemyShift shifts enemies left. The offset is set
     * only when the shift is positive, so a zero shift keeps the sprite's earlier offset.
     */
    private void drawRightUnit(Graphics g, int i) {
        if (i >= enemyUnits.length) {
            return;
        }
        BattleUnit unit;
        // Dead units skip every state check below and advance one frame per render.
        if ((unit = enemyUnits[i]).dead) {
            unit.deadSprite.setPosition(unit.x - enemyShift[i], unit.y);
            unit.deadSprite.setOffset(0, GameState.shakeOffset);
            unit.deadSprite.render(g);
            unit.deadSprite.update();
        } else {
            if (battlePhase != 13) {
                if (enemyShift[i] > 0) {
                    unit.sprite.setPosition(unit.x - enemyShift[i], unit.y);
                }
                unit.sprite.setOffset(0, GameState.shakeOffset);
                // The shadow is left out for a unit standing on the actor's spot during phase 6.
                if (currentUnit == null || battlePhase != 6 || currentUnit.x != unit.x || currentUnit.y != unit.y) {
                    g.drawImage(shadowImage, unit.sprite.x, unit.sprite.y + 5, 33);
                }
				
                if (showStatusText) {
                    drawStatusText(g, unit.effectType, unit);
                }
                // Status animations are left out during the attack, skill and item phases (6, 13,
                // 14). Each draw call also advances them, so a status shared by several units
                // advances once per unit drawn.
                if (battlePhase != 6 && battlePhase != 13 && battlePhase != 14) {
                    for (int j = 0; j < unit.statusList.getSize(); j++) {

                        // Enemies draw status animations 30 px right of the unit; drawLeftUnit
                        // draws them at the unit itself.
                        GameData.statuses[((Integer) unit.statusList.get(j)).intValue()].animation.setPosition(unit.x + 30, unit.y);
                        GameData.statuses[((Integer) unit.statusList.get(j)).intValue()].animation.render(g);
                        GameData.statuses[((Integer) unit.statusList.get(j)).intValue()].animation.update();
                    }
                }
                unit.sprite.render(g);
            } else {
                // In state 13 the acting side leaves out its unit at index turnOrder[0]. The other
                // side draws the kind 4 effect over its selected unit after the sprite.
                if (currentUnit.side == 1) {
                    if (turnOrder[0] != i) {
                        if (enemyShift[i] > 0) {
                            unit.sprite.setPosition(unit.x - enemyShift[i], unit.y);
                        }
                        unit.sprite.setOffset(0, GameState.shakeOffset);
                        g.drawImage(shadowImage, unit.sprite.x, unit.y + 5, 33);

                        unit.sprite.render(g);
                    }
                } else {
                    if (enemyShift[i] > 0) {
                        unit.sprite.setPosition(unit.x - enemyShift[i], unit.y);
                    }
                    unit.sprite.setOffset(0, GameState.shakeOffset);
                    g.drawImage(shadowImage, unit.sprite.x, unit.y + 5, 33);

                    unit.sprite.render(g);
                    // The kind 4 effect is drawn right after the selected unit's sprite, so it
                    // sits over that unit and under units drawn later.
                    if ((currentSkill.kind & 15) == 4) {
                        if (selectedIndex == i) {
                            effect.setPosition(enemyUnits[selectedIndex].x, enemyUnits[selectedIndex].y);
                            effect.render(g);
                        }
                    }
                }
            }
        }
    }

    /**
     * This mirrors drawRightUnit, except that playerShift shifts player units to the right.
     */
    private void drawLeftUnit(Graphics g, int pos) {
        BattleUnit unit;
        if (pos >= playerUnits.length) {
            return;
        }
        if ((unit = playerUnits[pos]).dead) {
            unit.deadSprite.setPosition(unit.x + playerShift[pos], unit.y);
            unit.deadSprite.setOffset(0, GameState.shakeOffset);
            unit.deadSprite.render(g);
            unit.deadSprite.update();
        } else {
            if (battlePhase != 13) {
                if (playerShift[pos] > 0) {
                    unit.sprite.setPosition(unit.x + playerShift[pos], unit.y);
                }
                unit.sprite.setOffset(0, GameState.shakeOffset);
                if (currentUnit == null || battlePhase != 6 || currentUnit.x != unit.x || currentUnit.y != unit.y) {
                    g.drawImage(shadowImage, unit.sprite.x, unit.y + 5, 33);
                }
				
                if (showStatusText) {
                    drawStatusText(g, unit.effectType, unit);
                }
                if (battlePhase != 6 && battlePhase != 13 && battlePhase != 14) {
                    for (int i = 0; i < unit.statusList.getSize(); i++) {
                        GameData.statuses[((Integer) unit.statusList.get(i)).intValue()].animation.setPosition(unit.x, unit.y);
                        GameData.statuses[((Integer) unit.statusList.get(i)).intValue()].animation.render(g);
                        GameData.statuses[((Integer) unit.statusList.get(i)).intValue()].animation.update();
                    }
                }
                unit.sprite.render(g);
            } else {
                if (currentUnit.side == 0) {
                    if (turnOrder[0] != pos) {
                        if (playerShift[pos] > 0) {
                            unit.sprite.setPosition(unit.x + playerShift[pos], unit.y);
                        }
                        unit.sprite.setOffset(0, GameState.shakeOffset);
                        if (battlePhase != 6) {
                            g.drawImage(shadowImage, unit.sprite.x, unit.y + 5, 33);
                        }
                        unit.sprite.render(g);
                    }
                } else {
                    if (playerShift[pos] > 0) {
                        unit.sprite.setPosition(unit.x + playerShift[pos], unit.y);
                    }

                    unit.sprite.setOffset(0, GameState.shakeOffset);

                    if (battlePhase != 6) {
                        g.drawImage(shadowImage, unit.sprite.x, unit.y + 5, 33);
                    }
                    unit.sprite.render(g);

                    if ((currentSkill.kind & 15) == 4) {
                        if (selectedIndex == pos) {
                            effect.setPosition(playerUnits[selectedIndex].x, playerUnits[selectedIndex].y);
                            effect.render(g);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws each effect line as two stacked one-pixel lines whose colour pair depends on column 4
     * (0, 1 or 2); other values draw nothing.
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

        // Particles and effect lines are seeded here with the same ranges that update() uses when
        // respawning them.
        this.particles = new int[40][6];
        for (int i = 0; i < particles.length; i++) {
            particles[i][0] = Math.abs(random.nextInt() % 240);
            particles[i][1] = 280 + random.nextInt() % 40;
            particles[i][2] = random.nextInt() % 5;
            particles[i][3] = Math.abs(random.nextInt() % 5) + 1;
            particles[i][4] = Math.abs(random.nextInt() % 2);
            particles[i][5] = Math.abs(random.nextInt() % 3);
        }
        this.effectLines = new int[40][5];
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
        this.respawnLines = true;


        // 初始化动画精灵
        Image commandImage = GameUtil.loadImage("/fight/commond.png");
        // Also sets SaveMenu.highlightImage, which drawShop uses for the row highlight.
        SaveMenu.highlightImage = GameUtil.loadImage("/fight/motion1.png");
        Image[] dieFrames;

        (dieFrames = new Image[1])[0] = GameUtil.loadImage("/fight/die.png");
        // Intro animation for phase 22, centred on the screen. Stage 1 plays it to its last frame.
        introAnimation = new SpriteAnimation("/fight/die.anu", dieFrames);
        introAnimation.setPosition(120, 160);
        introAnimation.renderer.setLoopFrame(-1);

        for (int i = 0; i < dieFrames.length; i++) {
            dieFrames[i] = null;
        }

        Image[] motion0Frames;
        (motion0Frames = new Image[1])[0] = GameUtil.loadImage("/fight/motion2.png");
        textStripFrame = new SpriteAnimation("/fight/motion0.anu", motion0Frames);
        textStripFrame.setPosition(118, 0);
        textStripFrame.renderer.setLoopFrame(-1);

        for (int i = 0; i < motion0Frames.length; i++) {
            motion0Frames[i] = null;
        }

        Image[] motion1Frames;
        (motion1Frames = new Image[1])[0] = commandImage;
        // Panel layers and the right button share the command image and sit at the bottom centre
        // (120, 320).
        panelTopLayer = new SpriteAnimation("/fight/motion1.anu", motion1Frames);
        panelTopLayer.setPosition(120, 320);
        panelTopLayer.renderer.setLoopFrame(-1);

        for (int i = 0; i < motion1Frames.length; i++) {
            motion1Frames[i] = null;
        }

        Image[] motion2Frames;
        (motion2Frames = new Image[1])[0] = commandImage;
        panelMidLayer = new SpriteAnimation("/fight/motion2.anu", motion2Frames);
        panelMidLayer.setPosition(120, 320);
        panelMidLayer.renderer.setLoopFrame(-1);

        for (int i = 0; i < motion2Frames.length; i++) {
            motion2Frames[i] = null;
        }

        Image[] motion3Frames;
        (motion3Frames = new Image[1])[0] = commandImage;
        buttonRight = new SpriteAnimation("/fight/motion3.anu", motion3Frames);
        buttonRight.setPosition(120, 320);
        buttonRight.renderer.setLoopFrame(-1);

        for (int i = 0; i < motion3Frames.length; i++) {
            motion3Frames[i] = null;
        }

        Image[] motion4Frames;
        (motion4Frames = new Image[2])[0] = GameUtil.loadImage("/fight/motion2.png");
        motion4Frames[1] = commandImage;
        // Backdrop of the item list and the shop, drawn from two images near the top.
        backdrop = new SpriteAnimation("/fight/motion4.anu", motion4Frames);
        backdrop.setPosition(120, 30);
        backdrop.renderer.setLoopFrame(-1);

        for (int i = 0; i < motion4Frames.length; i++) {
            motion4Frames[i] = null;
        }

        Image[] motion6Frames;
        (motion6Frames = new Image[1])[0] = GameUtil.loadImage("/fight/motion2.png");
        messageBackdrop = new SpriteAnimation("/fight/motion6.anu", motion6Frames);
        messageBackdrop.setPosition(120, 30);
        messageBackdrop.renderer.setLoopFrame(-1);

        for (int i = 0; i < motion6Frames.length; i++) {
            motion6Frames[i] = null;
        }

        Image fightMenuImage = GameUtil.loadImage("/fight/fightMenu.png");
        Image[] fireFrames;
        (fireFrames = new Image[2])[0] = fightMenuImage;
        fireFrames[1] = GameUtil.loadImage("/fight/fire.png");
        // Full-MP marker placed left of the centre, built from the fight menu image and the fire
        // image.
        fullMpMarker = new SpriteAnimation("/fight/fire.anu", fireFrames);
        fullMpMarker.setPosition(80, 160);
        fullMpMarker.renderer.setLoopFrame(0);

        for (int i = 0; i < fireFrames.length; i++) {
            fireFrames[i] = null;
        }

        Image[] fightSelectFrames;
        (fightSelectFrames = new Image[1])[0] = GameUtil.loadImage("/fight/fightSelect.png");
        commandCursor = new SpriteAnimation("/fight/fightSelect.anu", fightSelectFrames);
        commandCursor.setPosition(120, 160);
        commandCursor.renderer.setLoopFrame(0);

        for (int i = 0; i < fightSelectFrames.length; i++) {
            fightSelectFrames[i] = null;
        }

        this.critImage = GameUtil.loadImage("/fight/baoji.png");
        this.backgroundTile = GameUtil.loadImage("/fight/black.png");
        this.menuTitleImage = GameUtil.loadImage("/fight/fashu.png");
        this.arrowImage = GameUtil.loadImage("/fight/arrow.png");
        this.turnMarkerImage = GameUtil.loadImage("/fight/select.png");
        this.priceBackImage = GameUtil.loadImage("/common/numbg.png");

        // MainMenu.progress is raised in steps up to 100 as loading goes on.
        MainMenu.progress = 0;
        this.selectedIndex = 0;

        // 初始化玩家单位
        this.playerUnits = new BattleUnit[battleSetup.partyIds.length];
        this.enemyUnits = new BattleUnit[battleSetup.enemyIds.length];
        for (int i = 0; i < this.playerUnits.length; i++) {
            this.playerUnits[i] = new BattleUnit();
            this.playerUnits[i].dataIndex = battleSetup.partyIds[i];
        }

        for (int i = 0; i < this.enemyUnits.length; i++) {
            this.enemyUnits[i] = new BattleUnit();
            this.enemyUnits[i].dataIndex = battleSetup.enemyIds[i];
        }
        this.backgroundIndex = battleSetup.backgroundIndex;
        this.canEscape = battleSetup.canEscape;
        // Kept so every battle exit can set the runner's pendingJump.
        this.scriptRunner = battleSetup.target;


        // 加载战斗数据
        MainMenu.progress = 5;
        try {
            // 读取我方单位数据
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
                    "/database/fights/d_d_fight_240_320"));
            // Resource layout, all big-endian ints: playerCodes count and values, playerSpriteIds count and
            // values, one 8-int playerStats row per playerSpriteIds entry, enemy count with that many codes,
            // one 8-int enemyStats row per enemy, then centerX, centerY and three slotOffsetX/slotOffsetY
            // pairs read interleaved.
            int i = in.readInt();
            this.playerCodes = new int[i];
            // i holds the count and is then reused as the loop index.
            for (i = 0; i < this.playerCodes.length; i++) {
                this.playerCodes[i] = in.readInt();
            }
            i = in.readInt();
            this.playerSpriteIds = new int[i];
            for (int j = 0; j < this.playerSpriteIds.length; j++) {
                this.playerSpriteIds[j] = in.readInt();
            }

            // 读取我方单位属性
            this.playerStats = new int[i][8];
            for (i = 0; i < this.playerStats.length; i++) {
                for (int k = 0; k < 8; k++) {
                    this.playerStats[i][k] = in.readInt();
                }
            }

            // 读取敌人数据
            int enemyCount = in.readInt();
            this.enemySpriteIds = new int[enemyCount];
            for (i = 0; i < this.enemySpriteIds.length; i++) {
                this.enemySpriteIds[i] = in.readInt();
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
                this.slotOffsetX[i] = in.readInt();
                this.slotOffsetY[i] = in.readInt();
            }
            // After the centre and the three offset pairs nothing more is read from the stream.
            in.close();
        } catch (IOException e) {
        }

        // 加载战斗UI图片
        MainMenu.progress = 10;
        this.battleMenu = new BoxPainter();
        this.targetArrowImage = GameUtil.loadImage("/fight/map_choose.png");
        this.hpDigitsImage = GameUtil.loadImage("/common/num03.png");
        this.mpDigitsImage = GameUtil.loadImage("/common/num04.png");
        this.digitsImage = GameUtil.loadImage("/common/num02.png");
        GameUtil.loadImage("/common/num06.png");
        MainMenu.progress = 20;
        // drawPanel indexes these by dataIndex, so party dataIndex values must stay below 5.
        this.portraits = new Image[5];
        for (int i = 0; i < this.portraits.length; i++) {
            this.portraits[i] = GameUtil.loadImage("/common/tx" + i + ".png");
        }
        MainMenu.progress = 30;
        this.bigDigitsImage = GameUtil.loadImage("/common/num08.png");
        this.combatWordsImage = GameUtil.loadImage("/common/combalwords.png");
        MainMenu.progress = 40;
        this.panelDigitsImage = GameUtil.loadImage("/common/num09.png");
        GameUtil.loadImage("/common/num10.png");
        this.barFill = GameUtil.loadImage("/fight/gang.png");
        this.shadowImage = GameUtil.loadImage("/fight/shadow.png");
        this.numberBackImage = GameUtil.loadImage("/common/numbg.png");
        this.goldIcon = GameUtil.loadImage("/common/money.png");
        this.playerMarkerImage = GameUtil.loadImage("/fight/selectPlayer.png");
        this.priceDigitsImage = GameUtil.loadImage("/common/menuExpNum.png");
        MainMenu.progress = 50;
        // Overlay area at the top, matching the strip that drawTextStrip paints.
        this.overlay = new ScrollingText(5, 2, 227, 25);

        this.leveledUp = new boolean[this.playerUnits.length];
        this.learnedSkills = new Vector[this.playerUnits.length];
        this.playerShift = new int[this.playerUnits.length];

        // 设置玩家位置（只保留已加入的角色，依次排在数组前部）
        MainMenu.progress = 55;
        // Positions come from slot i's offsets, and slotOffsetX/slotOffsetY hold three entries, so
        // partyIds must have at most three entries.
        for (int i = 0; i < this.playerUnits.length; i++) {
            // Members not in the party are skipped. Joined members are packed from index 0 but
            // keep the slot offsets of their original position i.
            if (GameState.inParty[(this.playerUnits[i]).dataIndex]) {
                (this.playerUnits[this.playerCount]).dataIndex = (this.playerUnits[i]).dataIndex;

                // init position
                (this.playerUnits[this.playerCount]).side = 0;
                (this.playerUnits[this.playerCount]).level = GameState.heroes[(this.playerUnits[this.playerCount]).dataIndex].level;
                (this.playerUnits[this.playerCount]).x = centerX + this.slotOffsetX[i];
                (this.playerUnits[this.playerCount]).y = centerY + this.slotOffsetY[i];

                // init stats/sprites/action
                (this.playerUnits[this.playerCount]).statRow = this.playerStats[(this.playerUnits[this.playerCount]).dataIndex];
                (this.playerUnits[this.playerCount]).sprite = new SpriteAnimation(GameData.spriteDefs[playerSpriteIds[(this.playerUnits[this.playerCount]).dataIndex]]);
                // Marks the sprite's slot in battleSetup.released; the battle exits call
                // releaseMarked on the setup.
                battleSetup.released[GameData.spriteDefs[playerSpriteIds[(this.playerUnits[this.playerCount]).dataIndex]].slot] = true;
                (this.playerUnits[this.playerCount]).prepare();
                (this.playerUnits[this.playerCount]).setStats(GameState.heroes[(this.playerUnits[this.playerCount]).dataIndex].computeValues());
                (this.playerUnits[this.playerCount]).refreshStats();
                // The hero is refilled, so the battle starts from full HP and MP values.
                GameState.heroes[(this.playerUnits[this.playerCount]).dataIndex].restoreHpMp();
                (this.playerUnits[this.playerCount]).label = GameState.heroes[(this.playerUnits[this.playerCount]).dataIndex].name;
                // The first unit placed gets a shift of 20, every later one 40; enemies get the
                // same 20/40 split in enemyShift.
                if (this.playerCount == 0) {
                    this.playerShift[this.playerCount] = 20;
                } else {
                    this.playerShift[this.playerCount] = 40;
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
        this.enemyShift = new int[this.enemyUnits.length];
        // Enemies mirror the players across centerX at the same heights; with centerX 120 and
        // offset 50, player slot 0 stands at x 170 and enemy 0 at x 70. enemyIds must also have
        // at most three entries.
        for (int i = 0; i < this.enemyUnits.length; i++) {

            // init position
            (this.enemyUnits[i]).side = 1;
            (this.enemyUnits[i]).level = GameData.enemies[(this.enemyUnits[i]).dataIndex].level;
            (this.enemyUnits[i]).x = centerX - this.slotOffsetX[i];
            (this.enemyUnits[i]).y = centerY + this.slotOffsetY[i];

            // init stats/sprites/action
            (this.enemyUnits[i]).statRow = this.enemyStats[(this.enemyUnits[i]).dataIndex];
            (this.enemyUnits[i]).sprite = new SpriteAnimation(GameData.spriteDefs[enemySpriteIds[(this.enemyUnits[i]).dataIndex]]);
            battleSetup.released[GameData.spriteDefs[enemySpriteIds[(this.enemyUnits[i]).dataIndex]].slot] = true;
            (this.enemyUnits[i]).prepare();
            (this.enemyUnits[i]).setStats(GameData.enemies[(this.enemyUnits[i]).dataIndex].stats);
            (this.enemyUnits[i]).jumpY = 0;
            (this.enemyUnits[i]).refreshStats();
            (this.enemyUnits[i]).sprite.flipMode = 1;
            (this.enemyUnits[i]).label = GameData.enemies[(this.enemyUnits[i]).dataIndex].name;
            (this.enemyUnits[i]).exp = GameData.enemies[(this.enemyUnits[i]).dataIndex].exp;
            if (i == 0) {
                this.enemyShift[i] = 20;
            } else {
                this.enemyShift[i] = 40;
            }


        }

        // 初始化命令菜单
        MainMenu.progress = 90;
        // The command menu is built from the same fight menu image as the full-MP marker.
        this.commandMenu = new FightMenu(fightMenuImage);

        MainMenu.progress = 93;
        // Background 2 comes from media group 0, entry 101. Other indices decode that entry of
        // resourcePaths[1] as an image.
        if (this.backgroundIndex == 2) {
            this.battleBackground = MediaLoader.getImage(0, 101);
        } else {
            byte[] imgData;
            this.battleBackground = Image.createImage(imgData = MediaLoader.readMediaEntry(MediaLoader.resourcePaths[1], this.backgroundIndex), 0, imgData.length);
        }

        MainMenu.progress = 95;
        // Both orders start from the units' nextTurn values at this point, and phase -1 uses
        // turnOrder[0] for the first actor.
        this.assignTurnOrder(this.turnOrder, this.turnIsPlayer);

        this.assignTurnOrder(this.previewOrder, this.previewIsPlayer);

        this.battlePhase = -1;

        // An empty item list, so the menu exists before the first buildItemList call.
        this.itemMenu = new ActionBar(100, 140, 20, this.columnTypes, this.columnWidths, this.columnHeights, this.numberBackImage);
        MainMenu.progress = 100;
        // Every status gets a fresh animation on each reset; drawLeftUnit and drawRightUnit render
        // and advance them.
        for (int i = 0; i < GameData.statuses.length; i++) {
            GameData.statuses[i].animation = new SpriteAnimation(GameData.animPaths[GameData.statuses[i].animIndex]);
        }
    }

    /**
     * While shopMessageShown is set, keys only advance or close the message; otherwise they move the item
     * cursor and run the chosen item.
     */
    private void handleShopInput() {
        overlay.tick();
        if (shopMessageShown == true) {
            if (messageBox.isComplete() == false) {
                // 吞掉确认键，文字仍在滚动
                if (KeyState.consumeKey(16384) == true || KeyState.consumeKey(32768) == true) {
                }
                messageBox.update();
            }
            if ((messageBox.isComplete() == true) && ((KeyState.consumeKey(16384) == true) || (KeyState.consumeKey(32768) == true))) {
                shopMessageShown = false;
            }
            return;
        }
        // Up and down clamp at the ends and show the entry's help text.
        if (KeyState.consumeKey(1028) == true) {
            shopCursor--;
            if(shopCursor<0)
                shopCursor = 0;
            overlay.setText(helpTexts[shopCursor]);
            return;
        }
        if (KeyState.consumeKey(2304) == true) {
            shopCursor++;
            if(shopCursor>itemNames.length-1)
                shopCursor = itemNames.length-1;
            overlay.setText(helpTexts[shopCursor]);
            return;
        }
        if (KeyState.consumeKey(16384) == true) {
            // Costs are tested with >=, so the exact amount is enough and leaves gold at 0.
            // Cases 1, 2, 3 and 5 fall back to returnPhase 25 and phase 24 when gold is short; case 4
            // has no fallback.
            switch (shopCursor) {
                case 0:
                    // Entry 0 opens the exchange dialog, which returns to the command menu.
                    returnPhase = 20;
                    battlePhase = 26;
                    break;
                case 1:
                    //逃跑
                    if(canEscape){
                        if (GameState.gold >= 5000) {
                            GameState.gold -= 5000;
                            for (int i = 0; i < this.playerUnits.length; i++) {
                                // Every unit is synced before leaving through state 19.
                                this.syncUnitStats(i);
                            }
                            // Escape writes HP and MP back first. Phase 19 then ends the battle
                            // with battleResult 2 once the message completes.
                            messageBox = new DialogBubble("跑的比兔子还快!");
                            currentUnit.prepare();
                            battlePhase = 19;
                        } else {
                            returnPhase = 25;
                            setPhase(24);
                        }
                    }else{
                        // A story battle shows a message and stays in the shop.
                        messageBox = new DialogBubble("剧情战斗，不能逃跑。");
                        currentUnit.prepare();
                        shopMessageShown = true;
                    }
                    break;
                case 2:
                    if (GameState.gold >= 60000) {
                        GameState.gold -= 60000;
                        for (int i = 0; i < playerUnits.length; i++) {
                            // bonus[0] of each hero goes up by 1000, then each unit's hp is set to
                            // its hero's valueAt(0).
                            GameState.heroes[playerUnits[i].dataIndex].bonus[0] += 1000;
                        }
                        for (int i = 0; i < playerUnits.length; i++) {
                            playerUnits[i].hp = GameState.heroes[playerUnits[i].dataIndex].valueAt(0);
                        }
                        messageBox = new DialogBubble("所有角色的体力上限增加了1000!");
                        shopMessageShown = true;
                    } else {
                        returnPhase = 25;
                        setPhase(24);
                    }
                    break;
                case 3:
                    if (GameState.gold >= 45000) {
                        GameState.gold -= 45000;
                        for (int i = 0; i < playerUnits.length; i++) {
                            // Stored stat 6 and each unit's accuracy are raised by the same 100 to
                            // keep them in step.
                            GameState.heroes[playerUnits[i].dataIndex].bonus[6] += 100;
                        }
                        for (int i = 0; i < playerUnits.length; i++) {
                            playerUnits[i].accuracy += 100;
                        }
                        messageBox = new DialogBubble("所有角色的命中率增加了100!");
                        shopMessageShown = true;
                    } else {
                        returnPhase = 25;
                        setPhase(24);
                    }
                    break;
                case 4:
                    // Entry 4 is purchase 3, which sets switches[351]; isPaid stops a second
                    // purchase.
                    if (SmsPayCanvas.isPaid((byte) 3) == true) {
                        messageBox = new DialogBubble("十倍金钱已经被开启了,无法再次开启!");
                        shopMessageShown = true;
                    } else if (SmsPayCanvas.purchase((byte) 3) == true) {
                        GameState.switches[351] = true;
                        messageBox = new DialogBubble("十倍金钱已经开启,祝您游戏愉快!");
                        shopMessageShown = true;
                    }
                    break;
                case 5:
                    // switches[350] turns on the experience multiplier in grantExp and on the
                    // reward page.
                    if (GameState.switches[350]) {
                        messageBox = new DialogBubble("五倍经验已经被开启了,无法再次开启!");
                        shopMessageShown = true;
                    } else if (GameState.gold >= 50000) {
                        GameState.gold -= 50000;
                        GameState.switches[350] = true;
                        messageBox = new DialogBubble("五倍经验已经开启,祝您游戏愉快!");
                        shopMessageShown = true;
                    } else {
                        returnPhase = 25;
                        setPhase(24);
                    }
                    break;
                default:
                    break;
            }
            return;
        } else if (KeyState.consumeKey(65536) == true) {
            // Cancel leaves the shop for the command menu and closes the popup.
            commandMenu.visible = true;
            commandMenu.resetAll();
            battlePhase = 20;
            popupPhase = 2;
        }
    }

}
