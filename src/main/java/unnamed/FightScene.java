package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class FightScene implements Scene
{
	public static FightState gameData;
	private int cursor;
	private BattleUnit currentUnit;
	private BattleUnit selectedTarget;
	private int selectedIndex;
	private BattleUnit[] playerUnits;
	private BattleUnit[] enemyUnits;
	private boolean isBusy;
	private BattleStatus animator;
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
	private int[] actionPoints;
	private int[] damageTable;
	private int turnCount;
	private int cursorRow = 0;
	private boolean flashActive;
	private boolean actionReady;
	private byte fadeLevel;
	private byte actionType;
	private boolean needsRefresh;
	private boolean blocked = false;
	private boolean damageDealt = false;
	private boolean escaping;
	private HudPanel overlay;
	private Panel battleMenu;
	private ItemList skillMenu;
	private ItemMenu itemMenu;
	private boolean canAttack;
	private int[] columnOrder = { 1, 0, 2, 3 };
	private int[] columnWidths = { 20, 85, 20, 0 };
	private int[] columnHeights = { 20, 20, 20, 20 };
	private int[] initialOffsets = { 0 };
	private int[] initialScales = { 75 };
	private int[] initialSpacing = { 20 };
	private SkillData[] rowEntries;
	private int cellWidth = 20;
	private int cellHeight = 20;
	private boolean chainedHit;
	private int damageEffectSpeed = 3;
	private int healEffectSpeed = 2;
	private SkillData currentEntry;
	private LevelConfig chapter;
	private StatusSource effect;
	private MessageBox messageBox;
	private int coinReward;
	private int baseReward;
	private Vector pendingQueue=new Vector();
	private Vector eventLog=new Vector();
	private Vector[] effectQueues;
	private Vector effectQueue=new Vector();
	private int[] cooldowns = new int[ 9 ];
	private int[] delays = new int[ 9 ];
	private boolean[] readyFlags = new boolean[ 9 ];
	private boolean[] doneFlags = new boolean[ 9 ];
	private int comboCount = 0;
	private StatusSource backgroundEffect;
	private StatusSource buttonCancel;
	private StatusSource barEffect;
	private StatusSource buttonRight;
	private StatusSource backdrop;
	private StatusSource buttonDown;
	private Image backgroundImage;
	private StatusSource buttonHelp;
	private Image overlayImage;
	private Image arrowImage3;
	private Image bannerImage2;
	private StatusSource buttonClose;
	private int buyChoice = 0;
	private int menuIndex = 0;
	private HelpText confirmDialog;
	private boolean battleStarted = false;
	private int levelIndex = 0;
	private int expGain = 0;
	private int goldGain = 0;
	private int coinPerLevel = 5;
	private int bonusRate = 10;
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
	private Sprite saveData;
	private int idleTicks;
	private int textHeight;
	private Scene nextScreen;
	private Image backgroundImage2;
	public static int defaultSpeed;
	private byte difficulty;
	private int blinkTicks = 0;
	private int dialogTicks = 0;
	private int lastTick;
	private int currentIndex;
	private boolean[] actedFlags;
	private boolean isDirty;
	private int blinkStep;
	private int blinkCount;
	private int avgDivisor = 7;
	private int divisorBase = 20;
	private boolean firstFrame = true;
	private int counterG = 0;
	private int counterH = 0;
	private int animStep = 0;
	private int animTick = 0;
	private int bounceOffset = 2;
	private int blinkTick = 0;
	private int flashCount = 0;
	private boolean floating = false;
	private int floatX = 0;
	private int floatY = 0;
	private boolean isReady = false;
	private Random random = new Random();
	private int deathFrame = 0;
	private int goldPoints = 0;
	private int pendingPoints = 0;
	private int offsetY = 0;
	private int penalty = 0;
	private int bonus = 0;
	private StatusSource battleBar;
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
	private byte mode = 0;
	private int lastIndex = 0;
	private int[][] costTable = { {
				1000000 , 100000 , 50000 , 30000 , 20000
			}
			, {
				1000000 , 100000 , 50000 , 30000 , 20000
			}
		};
	private int[][] rateTable = { {
				1 , 1001 , 4001 , 8001 , 10000
			}
			, {
				1 , 1001 , 4001 , 8001 , 10000
			}
		};

	static {
		short[] sinTable = { 0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024 };
		defaultSpeed = 7;
	}

	/**
	 * Builds the item list for the given side, sorted by level from highest to lowest, and fills
	 * effectQueue so that row i maps back to its ItemTable index.
	 */
	private void buildItemList(int side) {
		this.itemMenu = new ItemMenu(100, 140, 20, columnOrder, columnWidths, columnHeights,expImage);
		// Sized for every item, so slots after the last listed row stay null.
		this.rowEntries = new SkillData[ GameState.variableIds.length ];

		effectQueue=new Vector();

		int rowIndex = 0;
		// Clears the marks from any previous build, since a marked item is never picked again.
		for ( int index = 0; index < GameState.variableIds.length; index++ )
		{
			ItemTable.items[index].marked = false;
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
				if ( GameState.variableIds[ candidate ] >= -100 && ( ItemTable.items[candidate].kind & 0xF0 ) != 0 && ( ItemTable.items[candidate].kind & 0xF0 ) != 3 && ItemTable.items[candidate].values[12] >= GameState.partyStats[0] && ItemTable.items[candidate].values[10] == side && !ItemTable.items[candidate].marked && ItemTable.items[candidate].level >= bestLevel )
				{
					bestIndex = candidate;
					bestLevel = ItemTable.items[candidate].level;
				}
			}
			// No candidate is left, so the later passes of the outer loop add nothing.
			if ( bestIndex != -1 )
			{
				ItemTable.items[bestIndex].marked = true;
				this.effectQueue.addElement ( new Integer( bestIndex ) );
				ListRow row = new ListRow( this.itemMenu.itemCount );
				rowEntries[ rowIndex++ ] = ItemTable.items[bestIndex];
				String name = ItemTable.items[bestIndex].label;
				int value = GameState.variableIds[bestIndex];
				Image image;
				if ( ItemTable.items[bestIndex].imageIndex == -1 )
				{
					image = ItemIcons.getImage( 4, 0 );
				}
				else {
					image = ItemIcons.getImage( 4, ItemTable.items[bestIndex].imageIndex );
				}
				Image expNumImage = ImageLoader.loadImage( "/common/menuExpNum.png" );
				// Falls back to a default icon when the indexed icon cannot be loaded.
				if ( image == null )
				{
					image = ImageLoader.loadImage( "/common/tx3.png" );
				}
				row.setItem( 0, image );
				row.setItem( 1, name );
				Image numImage = ImageLoader.loadImage( "/common/num.png" );
				row.setItemWithImage( 2, new Integer( value ), numImage );
				row.setItemWithImage( 3, new Integer( ItemTable.items[bestIndex].level ), expNumImage );
				this.itemMenu.addItem( row );
			}
		}
	}

	private void useSelectedItem() {
		if ( this.itemMenu.getCount() > 0 )
		{

			// Relies on effectQueue matching the menu rows one to one, both filled in the same
			// order by buildItemList.
			this.overlay.setText( ItemTable.items[( ( Integer ) this.effectQueue.elementAt( this.itemMenu.selected ) ).intValue()].description );
		}
		else {
			this.overlay.setText( "无可用道具" );
		}
	}

	private void useSelectedSkill() {
		if ( this.skillMenu.size() > 0 )
		{

			// The skill menu cursor indexes the current unit's skillIds list in the same order.
			this.overlay.setText( ItemTable.skills[ ( ( Integer ) GameState.events[ this.currentUnit.index ].skillIds.itemAt( this.skillMenu.cursor ) ).intValue() ].description );
		}
		else {
			this.overlay.setText( "无可用技能" );
		}
	}

	public FightScene( Scene nextScreen )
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

}
