/*
 * A full-screen menu drawn over the game: update() runs once per frame, reads keys through
 * KeyState, and moves between screens by calling setState(). draw() paints whichever screen the
 * current state selects. setState() resets stateTimer and refreshes the shared text box for the
 * states that need it. reset() points SaveData's party, item and equipment arrays at the same
 * arrays GameState holds, so equipping, using items and buying change the running game's data in
 * place. Leaving the menu hands GameCanvas.scene back to parentScene, or to a new MainMenu when
 * returning to the title.
 */
package unnamed;

import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import cn.com.garrevel.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen in-game menu with four tabs: party (1), items (2), system menu (3) and shop (4). It
 * is driven by update() and draw(); `state` picks the sub-screen and `screenState` switches
 * between the menu (0) and the pause screen (1).
 */
public final class SaveMenu implements Renderable {
	/**
	 * Current sub-screen. Set through setState() except for the shop's states 33 and 34, which are
	 * assigned directly. update() and draw() both switch on this value.
	 */
	private byte state;
	private Renderable parentScene;
	/**
	 * Static, so every instance shares it. reset() rebinds its arrays to GameState's, and state 26
	 * sets it to null before leaving for the main menu.
	 */
	private static SaveData saveData;
	private Image numImage;
	private Image numSmallImage;
	/**
	 * Public and static, so it is shared across instances. It is loaded in reset() and set to null
	 * when the menu closes, so it can be null between a close and the next reset().
	 */
	public static Image highlightImage;
	private Image hpNumImage;
	private Image mpNumImage;
	private Image expNumImage;
	private Image hpSemiImage;
	private Image mpSemiImage;
	private Image expSemiImage;
	private Image upArrowImage;
	private Image downArrowImage;
	private Image num03Image;
	private BoxPainter boxPainter;
	private int animFrame;
	/**
	 * animFrame counts from 0 up to this value, then wraps back to 0, so it cycles through four
	 * values.
	 */
	private int animPeriod = 3;
	/**
	 * Selected tab, 1 to 4. The tab keys wrap it: after 4 comes 1, and before 1 comes 4. The tab's
	 * highlight is drawn at x = 40 + (tabIndex - 1) * 35.
	 */
	private byte tabIndex = 1;
	private ActionBar inventoryList;
	private ActionBar equipList;
	private ScrollList skillList;
	/**
	 * Remembers the inventory row between rebuilds of inventoryList. buildItemList() restores the
	 * selection from it, and it is reset to 0 when the last unit of an item is used up.
	 */
	private int listIndex;
	/**
	 * Maps each inventoryList row to its index in GameData.items. Row r shows item
	 * ((Integer)itemIndices.elementAt(r)).
	 */
	private Vector itemIndices = new Vector();
	/**
	 * Maps each equipList row to its index in GameData.equipment, ordered from the highest price
	 * down.
	 */
	private Vector equipIndices = new Vector();
	private int itemCursor;
	private int equipCursor;
	/**
	 * Party slots touched by the last item or skill. applyItemTo/applySkillTo add one per member,
	 * and updateSkillEffect removes them one popup at a time.
	 */
	private Vector affectedMembers = new Vector();
	private int skillCursor;
	private Vector skillIndices;
	/**
	 * Save-record row. Both the up and down keys wrap it within 0..3.
	 */
	private int recordIndex;
	private Image semiImage;
	private Image colonImage;
	private Image numBgImage;
	private Image moneyImage;
	private Image attrImage;
	/**
	 * Index into saveData.heroes of the member being viewed. The key handlers skip slots whose
	 * inParty flag is false.
	 */
	private int charIndex;
	/**
	 * Equipment slot 0..4, matching the five labels in drawEquipAttributes(). It wraps in
	 * updateEquipSlots().
	 */
	private int equipSlot;
	/**
	 * Sound choice while state 21 is open. It is copied to GameState.musicEnabled only on confirm.
	 */
	private boolean soundOn;
	/**
	 * Per-state frame counter. setState() zeroes it. Some states use it as a cycle counter
	 * (0..15), others as a message timeout (greater than 10).
	 */
	private byte stateTimer;
	/**
	 * Choice in state 20: 0 for the left option, 1 for the right. The left and right keys set it
	 * directly rather than toggling it.
	 */
	private int actionChoice;
	/**
	 * Base offsets for most menu drawing. Both constructors and reset() set them to 32 and 57.
	 */
	private int panelX;
	private int panelY;
	/**
	 * RGB colours for drawPanel(): the outer border, the 1-pixel inset border and the fill.
	 */
	private static int borderColor = 13631488;
	private static int innerBorderColor = 16770581;
	private static int fillColor = 16763538;
	/**
	 * Six system-menu rows. updateMainMenu() maps cursor positions 0..5 to states 6, 21, 22 and
	 * 26, to leaving the menu, and to state 27.
	 */
	private String[] menuItems = new String[]{"\u968f\u65f6\u5b58\u6863", "\u58f0\u97f3\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
			"\u8fd4\u56de\u4e3b\u83dc\u5355", "\u7ee7\u7eed\u6e38\u620f", "\u4ed9\u4eba\u6307\u8def"};
	private int menuCursor = 0;
	private ScrollingText textBox;
	private HelpText helpText;
	private HelpText noticeText;
	private HelpText dialogText;
	private int targetCursor;
	private int tick;
	private SpriteAnimation menuAnim0;
	private SpriteAnimation menuAnim1;
	private SpriteAnimation menuAnim2;
	private Image[] portraitImages;
	private SpriteAnimation headerAnim;
	private Image blackImage;
	private Image arrowImage;
	private byte screenState;
	/**
	 * Hint shown in the text box for each menuItems row, kept in the same order as menuItems.
	 */
	private String[] helpTexts = new String[]{"\u5acc\u56fa\u5b9a\u5b58\u6863\u70b9\u592a\u8fc7\u9065\u8fdc\u4e48\uff1f\u8bf7\u4f7f\u7528\u201c\u968f\u65f6\u5b58\u6863\u201d\u3002\u867d\u7136\u8fd9\u9700\u8981\u4e00\u4e9b\u91d1\u5e01\uff0c\u4f46\u786e\u5b9e\u662f\u5341\u5206\u7684\u65b9\u4fbf\u3002",
			"\u5f00\u542f\u6216\u5173\u95ed\u6e38\u620f\u4e2d\u7684\u58f0\u97f3\u3002",
			"\u4e00\u4e9b\u5173\u4e8e\u6e38\u620f\u7684\u64cd\u4f5c\u8bf4\u660e\u3002",
			"\u9700\u8981\u9000\u51fa\u6e38\u620f\u65f6\u624d\u9700\u4f7f\u7528\u8fd9\u4e00\u9879\u3002\u4f7f\u7528\u524d\u8bf7\u5148\u8fdb\u884c\u5b58\u6863\uff0c\u4ee5\u4fbf\u4e0b\u6b21\u7ee7\u7eed\u3002",
			"\u5173\u95ed\u672c\u83dc\u5355\uff0c\u7ee7\u7eed\u8fdb\u884c\u6e38\u620f\u3002",
			"\u5f53\u4e0d\u77e5\u9053\u8be5\u53bb\u54ea\u91cc\u65f6\uff0c\u8bf7\u4f7f\u7528\u8fd9\u4e00\u9879\u3002"};
	/**
	 * Text-box hint for each shop row. It is indexed by shopCursor, so it needs one entry per
	 * shopItemNames entry.
	 */
	private String[] shopTexts = new String[]{"\u4f7f\u7528\u8fd9\u4e2a\u9009\u9879\u4e00\u6b21\u53ef\u4ee5\u5f97\u523080000\u91d1\u5e01\uff0c\u53ea\u9700\u8981\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u3002\u800c\u4e14\u5982\u679c\u7ee7\u7eed\u7684\u8bdd\u8fd8\u53ef\u4ee5\u53c2\u52a0\u62bd\u5956\uff0c100\u4e07\u5956\u91d1\u6b63\u7b49\u7740\u60a8\u554a\uff01",
			"\u4e0e\u5176\u82e6\u5fc3\u4fee\u70bc\uff0c\u4e0d\u5982\u81ea\u52a8\u8fde\u5347\u3002\u6765\u5427\uff0c\u8fd9\u662f\u6210\u529f\u7684\u6377\u5f84\uff0c\u8fd9\u662f\u80dc\u5229\u7684\u51ef\u9014\uff01\u60a8\u8981\u505a\u7684\u53ea\u8f7b\u8f7b\u70b9\u51fb\uff0c\u5269\u4e0b\u7684\u6211\u66ff\u60a8\u505a\u597d\u3002",
			"\u60a8\u73b0\u5728\u662f\u4e0d\u662f\u61d2\u5f97\u7406\u4f1a\u90a3\u4e9b\u8def\u4e0a\u7684\u6742\u9c7c\u5c0f\u602a\uff1f\u8bf7\u5f00\u542f\u201c\u91d1\u8eab\u62a4\u4f53\u201d\u8fd9\u80fd\u4f7f\u60a8\u5728\u4e00\u5b9a\u65f6\u95f4\u5185\u8ba9\u6742\u5175\u65e0\u5904\u73b0\u884c\u3002\u5e76\u4e14\u8fd8\u80fd\u4f7f\u649e\u4e0a\u7684\u666e\u901a\u654c\u4eba\u77ac\u95f4\u5316\u4f5c\u91d1\u5e01\uff01",
			"\u4ec0\u4e48\uff0c\u5acc\u6253\u602a\u5f97\u5230\u7684\u7ecf\u9a8c\u503c\u592a\u5c11\uff1f\u8bf7\u5f00\u542f\u201c\u4e94\u500d\u7ecf\u9a8c\u201d\uff0c\u4e00\u65e6\u5f00\u542f\u7ec8\u751f\u53d7\u7528\u3002\u6253\u602a\u5237\u654c\u5f97\u5230\u7684\u7ecf\u9a8c\u7edf\u7edf\u4e58\u4e94\u500d\uff0c\u592a\u597d\u7528\u4e86\uff01",
			"\u91d1\u5e01\u4e0d\u8db3\u4e0d\u7528\u6101\u3002\u8bf7\u5f00\u542f\u201c\u5341\u500d\u91d1\u94b1\u201d\uff0c\u6d88\u706d\u654c\u4eba\u540e\u5f97\u5230\u7684\u91d1\u94b1\u5c45\u7136\u4f1a\u53d8\u6210\u5341\u500d\u5440\uff01\u5feb\u5f00\u542f\u5427\uff01"};
	private int blinkFrame = 0;
	/**
	 * Five shop rows. The update() switch on shopCursor handles cases 0 to 4, in this order.
	 */
	private String[] shopItemNames = new String[]{"\u5151\u6362\u91d1\u5e01", "\u7b49\u7ea7\u63d0\u5347", "\u91d1\u8eab\u62a4\u4f53",
			"\u4e94\u500d\u7ecf\u9a8c", "\u5341\u500d\u91d1\u94b1"};
	private int shopCursor = 0;
	/**
	 * Only nonzero entries are drawn as a price next to the row (rows 2 and 3). The gold checks in
	 * update() test their own 20000 and 50000 amounts.
	 */
	private int[] shopPrices = new int[]{0, 0, 20000, 50000, 0};
	private boolean showMessage = false;
	/**
	 * Indexed by messageIndex. update() sets it to 0 after shop row 4 succeeds, to 1 after row 3,
	 * and to 2 when the option is already on.
	 */
	private String[] shopMessages = new String[]{"\u5341\u500d\u91d1\u94b1\u5f00\u542f\u6210\u529f",
			"\u4e94\u500d\u7ecf\u9a8c\u5f00\u542f\u6210\u529f", "\u5df2\u7ecf\u5f00\u542f", "\u5df2\u7ecf\u5f00\u542f"};
	/**
	 * Which shopMessages entry the shop overlay shows while showMessage is true.
	 */
	private int messageIndex = 0;
	private int levelUpTimer = 0;
	/**
	 * State entered after the level-up popup is dismissed: 0 when bought from the shop, 11 when
	 * offered from the equipment list.
	 */
	private byte levelUpReturnState = 0;
	/**
	 * State that state 29 returns to on back: 0 (shop or message), 6 (save records) or 11
	 * (equipment list).
	 */
	private byte exchangeReturnState = 0;
	/**
	 * Number of successful exchanges in the current state-29 visit. It selects the dialog text and
	 * which lotteryRewards row is paid. Backing out resets it to 0.
	 */
	private int purchaseStep = 0;
	/**
	 * Prize tier 0..4 rolled on one exchange and paid on the next. For example, a roll of 3000
	 * falls in (1001, 4001], which gives tier 2.
	 */
	private int lotteryResult = 0;
	/**
	 * Bonus gold per tier. Row 0 is paid on the second exchange and row 1 on every later one. Tier
	 * 0 pays 1000000 and tier 4 pays 20000.
	 */
	private int[][] lotteryRewards = new int[][]{{1000000, 100000, 50000, 30000, 20000}, {1000000, 100000, 50000, 30000, 20000}};
	/**
	 * Cumulative upper bounds for a roll of 0..9999, read from row 1 only. Rolls 0 and 1 give tier
	 * 0, 2..1001 tier 1, 1002..4001 tier 2, 4002..8001 tier 3 and 8002..9999 tier 4.
	 */
	private int[][] lotteryOdds = new int[][]{{1, 1001, 4001, 8001, 10000}, {1, 1001, 4001, 8001, 10000}};
	private Random random = new Random();
	/**
	 * True when opened by the save-point constructor. It makes state 6 save for free and makes
	 * back leave the menu instead of returning to state 0.
	 */
	private boolean fromSave = false;
	/**
	 * Frames elapsed in state 10. drawItemEffect() lifts the effect number by one pixel per frame,
	 * and at 20 the item list is rebuilt.
	 */
	private int effectTick = 0;
	/**
	 * Set when an equipment purchase in state 11 fails for lack of gold. After the popup is
	 * dismissed it sends the menu to the exchange screen, state 29.
	 */
	private boolean insufficientMoney = false;
	private boolean cannotEquip = false;
	/**
	 * True while a DialogBubble is up. State 11, updateLevelUp and updateSkillEffect wait for it
	 * to complete before acting on keys.
	 */
	private boolean showingPopup;
	private DialogBubble popup;
	/**
	 * Counts 0..99 in draw(). The tab highlight and the state-0 arrow blink with cursorTick % 4,
	 * on for two frames and off for two.
	 */
	private int cursorTick = 0;
	/**
	 * Frames the "not enough gold" text has been shown in state 32. At 20 the menu moves to the
	 * exchange screen.
	 */
	private int moneyNoticeTick = 0;
	private boolean notEnoughMoney = false;

	/**
	 * Used for the full menu. Loads a first set of art, then reset() loads it all again and
	 * rebinds SaveData. parentScene stays null until setParent() is called, and leaving the menu
	 * assigns parentScene to GameCanvas.scene.
	 */
	public SaveMenu() {
		this.fromSave = false;
		saveData = new SaveData();
		this.arrowImage = GameUtil.loadImage("/fight/arrow.png");
		this.numImage = GameUtil.loadImage("/common/num.png");
		this.numSmallImage = GameUtil.loadImage("/common/num04.png");
		this.semiImage = GameUtil.loadImage("/common/semi.png");
		this.colonImage = GameUtil.loadImage("/common/maohao.png");
		this.panelX = 32;
		this.panelY = 57;
		this.helpText = new HelpText(125, 110, "/help.txt", (byte)0);
		// 100 - variables[0] indexes storyLines. When that index runs past the last line, the
		// notice text is left empty.
		if (100 - GameState.variables[0] > QuestScript.storyLines.length - 1) {
			this.noticeText = new HelpText(125, 110, "");
		} else {
			this.noticeText = new HelpText(125, 110, QuestScript.storyLines[100 - GameState.variables[0]]);
		}

		// reset() below replaces this box with a new ScrollingText of the same size, so the text
		// set at the end of the constructor lands in reset's box.
		this.textBox = new ScrollingText(5, 2, 227, 25);
		// Setting state 0 here only zeroes stateTimer. Case 0 has no work in setState(), so
		// calling it before reset() is harmless.
		this.setState((byte)0);
		this.reset();
		this.textBox.setText("\u4f7f\u7528\u4e0a\u4e0b\u952e\u9009\u62e9\u89d2\u8272,\u70b9\u51fb\u786e\u5b9a\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762.");
	}

	/**
	 * Save-only entry: opens straight on the record list (state 6) with fromSave set. It loads
	 * only the arrow image and the menu animations; the other images and the text box come from
	 * reset(), which the loading screen (MainMenu) runs before this menu is drawn.
	 */
	public SaveMenu(Renderable parentScene, byte mode) {
		System.out.println("\u5b58\u6863\u6a21\u5f0f");
		this.parentScene = parentScene;
		saveData = new SaveData();
		this.arrowImage = GameUtil.loadImage("/fight/arrow.png");
		Image menuImage = GameUtil.loadImage("/common/menuMotion0.png");
		Image[] anim0Images = new Image[1];
		anim0Images[0] = menuImage;
		this.menuAnim0 = new SpriteAnimation("/common/menuMotion0.anu", anim0Images);
		this.menuAnim0.setPosition(120, 160);
		this.menuAnim0.renderer.setLoopFrame(-1);
		Image[] anim2Images = new Image[1];
		anim2Images[0] = menuImage;
		this.menuAnim2 = new SpriteAnimation("/common/menuMotion2.anu", anim2Images);
		this.menuAnim2.setPosition(120, 160);
		this.menuAnim2.renderer.setLoopFrame(-1);
		Image[] anim1Images = new Image[3];
		anim1Images[0] = GameUtil.loadImage("/fight/motion0.png");
		anim1Images[1] = GameUtil.loadImage("/fight/motion2.png");
		anim1Images[2] = menuImage;
		this.menuAnim1 = new SpriteAnimation("/common/menuMotion1.anu", anim1Images);
		this.menuAnim1.setPosition(120, 60);
		this.menuAnim1.renderer.setLoopFrame(-1);
		// Animation 2 is the one tab 3 uses, since tabs 1..3 show animation tabIndex - 1.
		this.menuAnim1.setAnimation(2);
		this.tabIndex = 3;
		this.fromSave = true;
		// setState(6) calls showRecordHint(). This constructor never creates textBox, which is why
		// showRecordHint() checks textBox for null before writing to it.
		this.setState((byte)6);
	}

	/**
	 * Sets the scene restored when the menu closes. Without it, the no-argument constructor leaves
	 * parentScene null.
	 */
	public final void setParent(Renderable scene) {
		this.parentScene = scene;
	}

	/**
	 * Rebuilds equipList/equipIndices with pieces for the given slot that the class's equipment table
	 * allows, sorted by price from highest to lowest. It resets equipCursor to 0 and shows the
	 * first piece's description, or clears the text when the list is empty.
	 */
	private void loadEquipList(int classIndex, int equipSlotIndex) {
		this.equipIndices = new Vector();
		this.equipList = new ActionBar(160, 100, this.numBgImage);
		this.equipList.setRowSize(18);
		this.equipList.setColumnAnchors(new int[]{36, 20, 20, 20});
		this.equipList.setColumnTypes(new int[]{1, 0, 2, 3});
		this.equipList.setColumnWidths(new int[]{20, 85, 63, 0});

		int equipIndex;
		// Clears the flagged mark on every piece. The sort below uses it to remember pieces it has
		// already taken.
		for(equipIndex = 0; equipIndex < GameData.equipment.length; ++equipIndex) {
			GameData.equipment[equipIndex].flagged = false;
		}

		// Lists the equippable pieces from most to least expensive
		for(equipIndex = 0; equipIndex < GameData.equipment.length; ++equipIndex) {
			// Each pass takes the unflagged qualifying piece with the highest price. Because the
			// test is >=, the later index wins a tie. Pieces with a count of 0 still qualify, so
			// state 11 can offer them for sale.
			int highestPriceIndex = -1;
			int highestPrice = 0;

			for(int i = 0; i < GameData.equipment.length; ++i) {
				if (saveData.equipCounts[i] >= 0 && GameData.equipment[i].stats[12] >= GameState.variables[0] && GameData.equipment[i].slot == equipSlotIndex && canEquip(i, classIndex, equipSlotIndex) && !GameData.equipment[i].flagged && GameData.equipment[i].price >= highestPrice) {
					highestPriceIndex = i;
					highestPrice = GameData.equipment[i].price;
				}
			}

			// Once nothing qualifies, the remaining passes add nothing. The list ends up with as
			// many rows as there are qualifying pieces.
			if (highestPriceIndex != -1) {
				GameData.equipment[highestPriceIndex].flagged = true;
				this.equipIndices.addElement(new Integer(highestPriceIndex));
				ItemSlots row = new ItemSlots(4);
				String displayName = GameData.equipment[highestPriceIndex].name;
				int count = saveData.equipCounts[highestPriceIndex];
				row.setItem(0, MediaLoader.getImage(4, GameData.equipment[highestPriceIndex].icon));
				Image priceNumImage = GameUtil.loadImage("/common/menuExpNum.png");
				row.setItem(1, displayName);
				// Column 2 shows how many are owned, drawn with numImage digits. Column 3 shows
				// the price, drawn with the menuExpNum digits loaded for this row.
				row.setItemWithImage(2, new Integer(count), this.numImage);
				row.setItemWithImage(3, new Integer(GameData.equipment[highestPriceIndex].price), priceNumImage);
				this.equipList.addItem(row);
			}
		}

		// The cursor always restarts at row 0, so after equipping, the list is shown from its top
		// even if a lower row was chosen.
		if (this.equipIndices.size() > 0) {
			this.textBox.setText(GameData.equipment[((Integer)this.equipIndices.firstElement()).intValue()].description + "  ");
			this.equipCursor = 0;
			return;
		}

		this.textBox.setText("");
		this.equipCursor = 0;
	}

	/**
	 * True only when the class's equipment table lists equipIndex for this slot.
	 */
	private static boolean canEquip(int equipIndex, int classIndex, int equipSlotIndex) {
		// equipIds holds one int array per slot, so for a given class and slot this scans that
		// slot's list of allowed equipment indices.
		int[] ids = (int[])GameData.equipTables[classIndex].equipIds.get(equipSlotIndex);

		for(int i = 0; i < ids.length; ++i) {
			if (ids[i] == equipIndex) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Rebuilds inventoryList and itemIndices from the current counts, then restores the selection
	 * from listIndex. Each row shows the icon, caption, owned count and price.
	 */
	private void buildItemList() {
		this.itemIndices = new Vector();
		this.inventoryList = new ActionBar(115, 140, this.numBgImage);
		this.inventoryList.setRowSize(20);
		this.inventoryList.setColumnAnchors(new int[]{36, 20, 20, 20});
		this.inventoryList.setColumnTypes(new int[]{1, 0, 2, 3});
		this.inventoryList.setColumnWidths(new int[]{20, 85, 75, 0});

		for(int i = 0; i < saveData.itemCounts.length; ++i) {
			System.out.println("1-----" + GameData.items[i].stats[12] + "===" + i);
			System.out.println("2-----" + GameState.variables[0] + "===" + i);
			// && binds tighter than ||. An item with stats[10] == 0 is therefore listed even when
			// none is owned, while stats[10] == 9 items appear only when the count is above 0.
			// Both kinds also need stats[12] >= variables[0].
			if (GameData.items[i].stats[12] >= GameState.variables[0] && (GameData.items[i].stats[10] == 0 || GameData.items[i].stats[10] == 9 && saveData.itemCounts[i] > 0)) {
				this.itemIndices.addElement(new Integer(i));
				ItemSlots row = new ItemSlots(4);
				String displayName = GameData.items[i].caption;
				int totalCount = saveData.itemCounts[i];
				// An icon of -1 is rewritten to 0 in GameData itself, so later lookups see icon 0
				// as well.
				if (GameData.items[i].icon == -1) {
					GameData.items[i].icon = 0;
				}

				row.setItem(0, MediaLoader.getImage(4, GameData.items[i].icon));
				Image priceNumImage = GameUtil.loadImage("/common/menuExpNum.png");
				row.setItem(1, displayName);
				row.setItemWithImage(2, new Integer(totalCount), this.numImage);
				row.setItemWithImage(3, new Integer(GameData.items[i].price), priceNumImage);
				this.inventoryList.addItem(row);
			}
		}

		// listIndex can point past the end if rows have dropped out since it was saved.
		// updateItemTargets sets it to 0 when an item runs out.
		this.inventoryList.selected = this.listIndex;
	}

	/**
	 * Paints one frame. Screen 0 draws the black background, the bottom soft-key bar, the tab
	 * strip, the gold amount and then the sub-screen for the current state. Screen 1 draws only
	 * the pause text. Anchor 17 is TOP|HCENTER, 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 40 is
	 * BOTTOM|RIGHT.
	 */
	public final void draw(Graphics g) {
		g.setFont(Fonts.main);
		switch(this.screenState) {
		case 0:
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(15259530);
			g.fillRect(0, 290, 240, 30);
			g.setColor(16313003);
			g.drawRect(0, 290, 240, 30);
			g.setColor(14568997);
			g.drawRect(1, 291, 238, 28);
			// cursorTick advances here in draw() rather than in update(), so its blink speed
			// follows the paint rate.
			++this.cursorTick;
			if (this.cursorTick >= 100) {
				this.cursorTick = 0;
			}

			g.setColor(14148607);
			g.fillRect(40, 63, 160, 15);
			g.setColor(16252691);
			if (this.cursorTick % 4 <= 1) {
				// Each tab is 35 pixels wide starting at x 40. For example, tabIndex 3 gives 40 +
				// 2 * 35 = 110.
				g.fillRect(40 + (this.tabIndex - 1) * 35, 63, 35, 15);
			}

			this.menuAnim1.render(g);
			if (this.state == 0) {
				if (this.cursorTick % 4 <= 1) {
					// The arrow moves between x 182 and 183 with the same two-on, two-off rhythm
					// as the tab highlight, which makes it twitch.
					g.drawImage(this.arrowImage, 182, 65, 20);
				} else {
					g.drawImage(this.arrowImage, 183, 65, 20);
				}
			}

			// Gold is drawn at x = panelX + 10 and y = panelY + 190, which is 42 and 247 with the
			// default offsets.
			g.drawImage(this.moneyImage, this.panelX + 120 - 110, this.panelY + 8 + 186, 20);
			g.setColor(255, 255, 0);
			g.drawString(GameState.gold + "", this.panelX + 165 - 125, this.panelY + 4 + 186, 20);
			switch(this.state) {
			case 0:
				this.drawTab(g);
				break;
			case 5:
				this.drawMenuText(g);
				break;
			case 6:
				this.drawSaveRecords(g);
				break;
			case 10:
				this.drawItemTargets(g);
				this.drawItemEffect(g);
				break;
			case 11:
				this.drawEquipAttributes(g);
				this.drawEquipCompare(g);
				drawSoftKeys(g, "\u66f4\u6362\u88c5\u5907", "\u8fd4\u56de");
				// States 11 and 30 paint the popup only while showingPopup is true. State 18
				// paints it whenever it exists.
				if (this.popup != null && this.showingPopup) {
					this.popup.paint(g);
				}
				break;
			case 12:
				this.drawItemTargets(g);
				break;
			case 14:
				this.drawItemTargets(g);
				break;
			case 15:
				this.drawSkillList(g);
				if (this.showingPopup) {
					this.popup.paint(g);
				}
				break;
			case 16:
				this.drawSaveRecords(g);
				// The overwrite prompt is drawn over the record list, so the chosen row stays
				// visible behind the panel.
				BoxPainter.drawPanel(g, 20, 100, 200, 120);
				g.setColor(0);
				g.drawString("\u786e\u5b9e\u8986\u76d6\u6b64\u8bb0\u5f55\uff1f", 120, 135, 17);
				g.drawString("\u786e\u5b9a", 62, 188, 36);
				g.drawString("\u53d6\u6d88", 178, 188, 40);
				break;
			case 17:
				BoxPainter.drawPanel(g, 60, 130, 120, 30);
				g.setColor(0);
				g.drawString("\u6b63\u5728\u4fdd\u5b58...", 120, 135, 17);
				break;
			case 18:
				this.drawEquipCompare(g);
				if (this.popup != null) {
					this.popup.paint(g);
				}
				break;
			case 19:
				this.drawSkillList(g);
				BoxPainter.drawPanel(g, 70, 145, 100, 30);
				g.setColor(0);
				g.drawString("\u6cd5\u529b\u4e0d\u8db3!", 120, 150, 17);
				break;
			case 20:
				this.drawEquipAttributes(g);
				drawPanel(g, 70, 130, 100, 60);
				g.setColor(0);
				g.drawString("\u9009\u62e9\u64cd\u4f5c", 120, 135, 17);
				// The chosen option is drawn outlined, and the other is drawn grey (10066329).
				if (this.actionChoice == 0) {
					GameUtil.drawOutlinedString(g, "\u66f4\u6362", 80, 183, 36, 16777215, 43520);
					g.setColor(10066329);
					g.drawString("\u8131\u4e0b", 160, 183, 40);
				} else {
					g.setColor(10066329);
					g.drawString("\u66f4\u6362", 80, 183, 36);
					GameUtil.drawOutlinedString(g, "\u8131\u4e0b", 160, 183, 40, 16777215, 43520);
				}

				drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
				break;
			case 21:
				g.setColor(0);
				g.drawString(this.menuItems[1], 120, this.panelY + 70, 17);
				// The highlight panel sits behind the left label (x 55) when sound is on, and
				// behind the right label (x 135) when it is off.
				if (this.soundOn) {
					drawPanel(g, 55, this.panelY + 100, 50, 30);
					g.setColor(0);
					g.drawString("\u5f00\u542f", 80, this.panelY + 110, 17);
					g.drawString("\u5173\u95ed", 160, this.panelY + 110, 17);
				} else {
					drawPanel(g, 135, this.panelY + 100, 50, 30);
					g.setColor(0);
					g.drawString("\u5f00\u542f", 80, this.panelY + 110, 17);
					g.drawString("\u5173\u95ed", 160, this.panelY + 110, 17);
				}

				drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
				break;
			case 22:
				g.setColor(0);
				g.drawString(this.menuItems[2], 120, this.panelY + 30, 17);
				this.helpText.paint(g, this.panelX + 30, this.panelY + 55);
				drawSoftKeys(g, "", "\u8fd4\u56de");
				break;
			case 23:
				this.drawTab(g);
				drawPanel(g, 80, 145, 80, 30);
				g.setColor(0);
				g.drawString("\u4e0d\u80fd\u4f7f\u7528", 120, 150, 17);
				break;
			case 24:
				this.drawEquipAttributes(g);
				drawSoftKeys(g, "\u67e5\u770b\u53ef\u66f4\u6362\u88c5\u5907", "\u8fd4\u56de");
				break;
			case 25:
				this.drawSkillList(g);
				drawPanel(g, 80, 145, 80, 30);
				g.setColor(0);
				g.drawString("\u4e0d\u80fd\u4f7f\u7528", 120, 150, 17);
				break;
			case 26:
				this.drawMenuText(g);
				BoxPainter.drawPanel(g, 60, 130, 120, 60);
				g.setColor(0);
				g.drawString("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 120, 135, 17);
				g.drawString("\u786e\u5b9a", 62, 188, 36);
				g.drawString("\u53d6\u6d88", 178, 188, 40);
				break;
			case 27:
				g.setColor(0);
				g.drawString(this.menuItems[5], 120, this.panelY + 30, 17);
				this.noticeText.paint(g, this.panelX + 30, this.panelY + 55);
				drawSoftKeys(g, "", "\u8fd4\u56de");
				break;
			case 28:
				this.drawTab(g);
				drawPanel(g, 80, 145, 80, 30);
				g.setColor(0);
				g.drawString("\u91d1\u94b1\u4e0d\u8db3", 120, 150, 17);
				break;
			case 29:
				this.menuAnim1.setAnimation(2);
				g.setColor(0);
				// At step 0 the prompt HelpText is rebuilt here on every frame. At later steps the
				// text that update() stored in dialogText after the last exchange is painted
				// instead.
				if (this.purchaseStep == 0) {
					this.dialogText = new HelpText(150, 150, "\u662f\u5426\u8d2d\u4e7080000\u91d1\u5e01?\uff08\u63d0\u793a\uff1a\u8fde\u7eed\u5151\u6362\u53ef\u83b7\u5f97\u66f4\u591a\uff09");
					this.dialogText.setTextColor(0);
					g.setColor(0);
					this.dialogText.paint(g, 45, 85);
					drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
				} else if (this.purchaseStep == 1) {
					this.dialogText.setTextColor(0);
					g.setColor(0);
					this.dialogText.paint(g, 45, 85);
					drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
				} else if (this.purchaseStep >= 2) {
					this.dialogText.setTextColor(0);
					g.setColor(0);
					this.dialogText.paint(g, 45, 85);
					drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
				}
				break;
			case 30:
				this.menuAnim1.setAnimation(0);
				this.drawCharacters(g);
				drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
				if (this.popup != null && this.showingPopup) {
					this.popup.paint(g);
				}
				break;
			case 31:
				this.drawEquipAttributes(g);
				this.drawEquipCompare(g);
				drawPanel(g, 40, 100, 160, 100);
				g.setColor(0, 0, 0);
				g.drawString("\u662f\u5426\u8981\u8d2d\u4e70\u7b49\u7ea7?", 120, 130, 17);
				g.drawString("\u662f", 80, 160, 17);
				g.drawString("\u5426", 160, 160, 17);
				break;
			case 32:
				BoxPainter.drawPanel(g, 45, 90, 150, 140);
				// notEnoughMoney is set by update() when the player confirms without enough gold.
				// The message then stays for 20 update frames before the exchange screen opens.
				if (this.notEnoughMoney) {
					this.dialogText = new HelpText(140, 150, "\u91d1\u94b1\u4e0d\u8db3!");
					this.dialogText.setTextColor(0);
					g.setColor(0);
					this.dialogText.paint(g, 55, 140);
				} else {
					g.setColor(0);
					this.dialogText = new HelpText(140, 150, "\u5b58\u6863\u9700\u898120000\u91d1\u5e01,\u662f\u5426\u5b58\u6863?");
					this.dialogText.setTextColor(0);
					g.setColor(0);
					this.dialogText.paint(g, 55, 95);
					g.drawString("\u786e\u5b9a", 62, 218, 36);
					g.drawString("\u53d6\u6d88", 178, 218, 40);
				}
				break;
			case 33:
				drawPanel(g, 40, 100, 160, 100);
				g.setColor(0, 0, 0);
				g.drawString("\u8d2d\u4e70\u91d1\u8eab\u62a4\u4f53\u9700\u89812", 120, 105, 17);
				g.drawString("\u4e07\u91d1\uff0c\u662f\u5426\u8981\u8d2d\u4e70?", 120, 130, 17);
				g.drawString("\u662f", 80, 160, 17);
				g.drawString("\u5426", 160, 160, 17);
				break;
			case 34:
				drawPanel(g, 40, 100, 160, 100);
				g.setColor(0, 0, 0);
				g.drawString("\u8d2d\u4e70\u4e94\u500d\u7ecf\u9a8c\u9700\u89815", 120, 105, 17);
				g.drawString("\u4e07\u91d1\uff0c\u662f\u5426\u8981\u8d2d\u4e70?", 120, 130, 17);
				g.drawString("\u662f", 80, 160, 17);
				g.drawString("\u5426", 160, 160, 17);
				break;
			default:
				break;
			}
			break;
		// Pause screen. update() leaves it on any key and clears the key state, so that press is
		// not seen by the menu.
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(16711680);
			g.drawString("\u6e38\u620f\u6682\u505c", 120, 145, 17);
			g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 120, 175, 17);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws one 56-pixel panel per in-party member, packed without gaps. For example, members in
	 * slots 0, 2 and 3 get panels 0, 1 and 2 at y offsets 0, 56 and 112. The panel for charIndex
	 * is framed with a blinking red rectangle.
	 */
	private void drawCharacters(Graphics g) {
		++this.blinkFrame;
		if (this.blinkFrame == 20) {
			this.blinkFrame = 0;
		}

		int panelIndex = 0;
		int cursorPanel = 0;

		// panelIndex counts only in-party members, so cursorPanel is the on-screen position of
		// charIndex rather than its array index.
		for(int slotIndex = 0; slotIndex < saveData.inParty.length; ++slotIndex) {
			if (saveData.inParty[slotIndex]) {
				if (slotIndex == this.charIndex) {
					cursorPanel = panelIndex;
				}

				this.menuAnim0.setPosition(120, 60 + panelIndex * 56);
				this.menuAnim0.render(g);
				g.setColor(16773467);
				// The bar covers the missing share of maximum HP and ends at x 176. For max 200
				// and current 150, the width is 73 * 50 / 200 = 18, so the bar is drawn from x
				// 158. The MP bar below it uses the same formula.
				g.fillRect(176 - 73 * (saveData.heroes[slotIndex].allValues()[0] - saveData.heroes[slotIndex].stats[0]) / saveData.heroes[slotIndex].allValues()[0], 95 + panelIndex * 56, 73 * (saveData.heroes[slotIndex].allValues()[0] - saveData.heroes[slotIndex].stats[0]) / saveData.heroes[slotIndex].allValues()[0], 3);
				g.setColor(6946729);
				g.fillRect(176 - 73 * (saveData.heroes[slotIndex].allValues()[1] - saveData.heroes[slotIndex].stats[1]) / saveData.heroes[slotIndex].allValues()[1], 115 + panelIndex * 56, 73 * (saveData.heroes[slotIndex].allValues()[1] - saveData.heroes[slotIndex].stats[1]) / saveData.heroes[slotIndex].allValues()[1], 3);
				if (slotIndex == this.charIndex && this.state != 30) {
					if (this.blinkFrame % 4 <= 1) {
						// The selected portrait is drawn 1 pixel higher on two frames of every
						// four, which makes it bob. In state 30 every member is framed instead, so
						// no portrait bobs.
						g.drawImage(this.portraitImages[saveData.heroes[slotIndex].heroIndex], this.panelX + 15, this.panelY - 1 + 27 + panelIndex * 56, 20);
					} else {
						g.drawImage(this.portraitImages[saveData.heroes[slotIndex].heroIndex], this.panelX + 15, this.panelY + 27 + panelIndex * 56, 20);
					}
				} else {
					g.drawImage(this.portraitImages[saveData.heroes[slotIndex].heroIndex], this.panelX + 15, this.panelY + 27 + panelIndex * 56, 20);
				}

				GameUtil.drawNumber(g, this.numSmallImage, saveData.heroes[slotIndex].level, this.panelX + 33, this.panelY + 60 + panelIndex * 56, 24, 0);

				// Row k = 0 is HP at panelY + 25, k = 1 is MP at panelY + 45, and k = 2 is
				// experience at panelY + 64. Experience uses the separate base of 34 plus 15 per
				// row.
				for(int k = 0; k < 3; ++k) {
					g.setColor(0);
					if (k == 2) {
						if (saveData.heroes[slotIndex].level >= 2) {
							// The experience shown is measured within the current level. Its span
							// runs from levelThresholds[level - 2] to levelThresholds[level - 1].
							GameUtil.drawNumberWithIcon(g, this.expNumImage, this.expSemiImage, saveData.heroes[slotIndex].exp - GameData.entities[saveData.heroes[slotIndex].heroIndex].levelThresholds[saveData.heroes[slotIndex].level - 2], GameData.entities[saveData.heroes[slotIndex].heroIndex].levelThresholds[saveData.heroes[slotIndex].level - 1] - GameData.entities[saveData.heroes[slotIndex].heroIndex].levelThresholds[saveData.heroes[slotIndex].level - 2], this.panelX + 176 - 45, this.panelY + 34 + panelIndex * 56 + k * 15, 24, 0);
						} else {
							// This branch covers levels below 2 and reads levelThresholds[level -
							// 1]; level 0 would index -1.
							GameUtil.drawNumberWithIcon(g, this.expNumImage, this.expSemiImage, saveData.heroes[slotIndex].exp, GameData.entities[saveData.heroes[slotIndex].heroIndex].levelThresholds[saveData.heroes[slotIndex].level - 1], this.panelX + 176 - 45, this.panelY + 34 + panelIndex * 56 + k * 15, 24, 0);
						}
					} else if (k == 0) {
						GameUtil.drawNumberWithIcon(g, this.hpNumImage, this.hpSemiImage, saveData.heroes[slotIndex].stats[k], saveData.heroes[slotIndex].allValues()[k], this.panelX + 176 - 45, this.panelY + 25 + panelIndex * 56 + k * 20, 24, 0);
					} else if (k == 1) {
						GameUtil.drawNumberWithIcon(g, this.mpNumImage, this.mpSemiImage, saveData.heroes[slotIndex].stats[k], saveData.heroes[slotIndex].allValues()[k], this.panelX + 176 - 45, this.panelY + 25 + panelIndex * 56 + k * 20, 24, 0);
					}
				}

				// Rising "+3" over each member after a level purchase
				if (this.showingPopup && this.state == 30 && this.levelUpTimer <= 20) {
					// levelUpTimer rises by one each frame, so the digit climbs 1 px per frame for
					// 20 frames.
					GameUtil.drawNumber(g, this.num03Image, 3, this.panelX + 33, this.panelY + 60 + panelIndex * 56 - this.levelUpTimer, 24, 0);
				}

				g.setColor(255, 0, 0);
				if (this.state == 30) {
					// In state 30 every panel gets a steady red frame. Otherwise only the cursor
					// panel gets a frame after the loop.
					g.drawRect(39, 79 + panelIndex * 56, 161, 53);
				}

				++panelIndex;
			}
		}

		g.setColor(255, 0, 0);
		// blinkFrame % 3 <= 1 holds for 14 of the 20 values 0..19, so the frame is visible about
		// two thirds of the time.
		if (this.blinkFrame % 3 <= 1 && this.state != 30) {
			g.drawRect(39, 79 + cursorPanel * 56, 161, 53);
		}
	}

	/**
	 * Shows the member's portrait, level, element icons and slot names. Outside states 11 and 29
	 * it also shows the computed values and element numbers. In those two states
	 * drawEquipCompare() draws the projected numbers in the same places instead.
	 */
	private void drawEquipAttributes(Graphics g) {
		g.drawImage(this.portraitImages[saveData.heroes[this.charIndex].heroIndex], this.panelX + 15, this.panelY + 8, 20);
		GameUtil.drawNumber(g, this.numSmallImage, saveData.heroes[this.charIndex].level, this.panelX + 33, this.panelY + 40, 24, 0);
		if (this.state != 11 && this.state != 29) {
			for(int i = 2; i < 4; ++i) {
				GameUtil.drawNumber(g, this.expNumImage, saveData.heroes[this.charIndex].computeValues()[i], this.panelX + 176 - 119, this.panelY + 57 + (i - 2) * 14, 24, 0);
			}

			for(int i = 4; i < 8; ++i) {
				// Values 4..7 form a 2 by 2 grid. (i - 4) % 2 picks the column, 60 pixels apart,
				// and (i - 4) / 2 picks the row, 18 pixels apart: 4 is top left, 5 top right, 6
				// bottom left, 7 bottom right.
				GameUtil.drawNumber(g, this.expNumImage, saveData.heroes[this.charIndex].computeValues()[i], this.panelX + 176 - 80 + (i - 4) % 2 * 60, this.panelY + 27 + (i - 4) / 2 * 18, 24, 0);
			}
		}

		for(int i = 0; i < 5; ++i) {
			// attrImage is a strip of 11-pixel icons, and icon i starts at x = i * 11. The first
			// row of icons goes at y 113 and the second at y 127.
			g.drawRegion(this.attrImage, i * 11, 0, 11, 11, 0, 106 + i * 19, 113, 20);
			if (this.state != 11 && this.state != 29) {
				GameUtil.drawNumber(g, this.expNumImage, saveData.heroes[this.charIndex].weaponElementValue(i), this.panelX + 92 + i * 19, this.panelY + 58, 24, 0);
			}
		}

		for(int i = 0; i < 5; ++i) {
			g.drawRegion(this.attrImage, i * 11, 0, 11, 11, 0, 106 + i * 19, 127, 20);
			if (this.state != 11 && this.state != 29) {
				GameUtil.drawNumber(g, this.expNumImage, saveData.heroes[this.charIndex].armourElementCount(i), this.panelX + 92 + i * 19, this.panelY + 58 + 14, 24, 0);
			}
		}

		String[] equipTypes = new String[]{"\u624b\u6301: ", "\u5934\u6234: ", "\u8eab\u7740: ", "\u6000\u63e3: ", "\u8db3\u8e6c: "};
		if (this.state != 11 && this.state != 29 && this.state != 31) {
			for(int i = 0; i < equipTypes.length; ++i) {
				g.setColor(255, 255, 255);
				if (this.equipSlot == i) {
					// The highlight bar is two 79-pixel halves. The second is drawn with transform
					// 2 (Sprite.TRANS_MIRROR), giving a symmetric bar 158 pixels wide behind the
					// selected slot.
					g.drawRegion(highlightImage, 0, 0, 79, 20, 0, this.panelX + 10, this.panelY + 84 + this.equipSlot * 21, 20);
					g.drawRegion(highlightImage, 0, 0, 79, 20, 2, this.panelX + 10 + 79, this.panelY + 84 + this.equipSlot * 21, 20);
					g.setColor(0, 0, 0);
				}

				g.drawString(equipTypes[i], this.panelX + 25, this.panelY + 105 + i * 21, 36);
			}

			for(int i = 0; i < saveData.heroes[this.charIndex].partIds.length; ++i) {
				g.setColor(255, 255, 255);
				if (this.equipSlot == i) {
					g.setColor(0, 0, 0);
				}

				// A negative part id means the slot is empty. Only the label is drawn for it.
				if (saveData.heroes[this.charIndex].partIds[i] >= 0) {
					g.drawString(GameData.equipment[saveData.heroes[this.charIndex].partIds[i]].name, this.panelX + 70, this.panelY + 105 + i * 21, 36);
				}
			}
		}
	}

	/**
	 * Fills the box, then draws an outer border and a second border inset by one pixel. drawRect
	 * covers width + 1 by height + 1 pixels, so the outer border extends one pixel past the fill
	 * on the right and bottom.
	 */
	public static void drawPanel(Graphics g, int x, int y, int width, int height) {
		g.setColor(fillColor);
		g.fillRect(x, y, width, height);
		g.setColor(borderColor);
		g.drawRect(x, y, width, height);
		g.setColor(innerBorderColor);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
	}

	/**
	 * Draws the menuAnim2 frame and the six system rows, 27 pixels apart. The row at menuCursor
	 * gets the highlight bar and orange text. Anchor 33 is BOTTOM|HCENTER.
	 */
	private void drawMenuText(Graphics g) {
		this.menuAnim2.setPosition(120, 60);
		this.menuAnim2.render(g);

		for(int i = 0; i < this.menuItems.length; ++i) {
			g.setColor(255, 255, 255);
			if (this.menuCursor == i) {
				g.drawRegion(highlightImage, 0, 0, 79, 20, 0, 41, this.panelY + 28 + this.menuCursor * 27, 20);
				g.drawRegion(highlightImage, 0, 0, 79, 20, 2, 120, this.panelY + 28 + this.menuCursor * 27, 20);
				g.setColor(255, 155, 0);
			}

			g.drawString(this.menuItems[i], 120, this.panelY + 49 + i * 27, 33);
		}
	}

	/**
	 * The highlight panel is drawn before the rows so the row text appears on top of it. An empty
	 * record shows its one-based number. A used record shows its date on one line and its hour and
	 * minute on the next.
	 */
	private void drawSaveRecords(Graphics g) {
		g.setColor(0);
		g.drawString(this.menuItems[0], 120, this.panelY + 30, 17);
		drawPanel(g, this.panelX + 30, this.panelY + 60 + this.recordIndex * 25, 110, 25);

		for(int k = 0; k < GameState.saveSlots.length; ++k) {
			g.setColor(0);
			if (!GameState.saveSlots[k].enabled) {
				g.drawString("\u8bb0\u5f55" + (k + 1), 120, this.panelY + 63 + k * 25, 17);
			} else {
				GameUtil.drawTwoNumbersWithIcons(g, this.numImage, this.semiImage, GameState.saveSlots[k].year, GameState.saveSlots[k].month, GameState.saveSlots[k].day, this.panelX + 50, this.panelY + 63 + k * 25, 20, 0);
				GameUtil.drawIconNumber(g, this.numImage, this.colonImage, GameState.saveSlots[k].hour, GameState.saveSlots[k].minute, this.panelX + 50, this.panelY + 74 + k * 25, 20, 0);
			}
		}

		drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
	}

	/**
	 * Draws the rising effect number for the item just used, over the target (type 2) or over
	 * every active member (type 3). The rise is driven by effectTick during state 10.
	 */
	private void drawItemEffect(Graphics g) {
		// Finds the on-screen panel of targetCursor the same way drawItemTargets() does, counting
		// only in-party members.
		int targetPanel = 0;
		int panelIndex = 0;

		for(int i = 0; i < saveData.inParty.length; ++i) {
			if (saveData.inParty[i]) {
				if (i == this.targetCursor) {
					targetPanel = panelIndex;
				}

				++panelIndex;
			}
		}

		// The low 4 bits of mode give the target kind: 2 = one member, 3 = the whole party. The
		// high 4 bits, checked elsewhere, must be 16 or 48 for the item to be usable here.
		switch(GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].mode & 15) {
		case 2:
			// The number is the item's stats[0] and starts at y = panelY + 60 - 33 + panel * 56.
			// For panel 0 that is 84, and it then rises by effectTick, reaching 65 at tick 19.
			GameUtil.drawNumber(g, this.num03Image, GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].stats[0], this.panelX + 130, this.panelY - this.effectTick + 60 + targetPanel * 56 - 33, 24, 0);
			break;
		case 3:
			int panel = 0;

			for(int j = 0; j < saveData.inParty.length; ++j) {
				if (saveData.inParty[j]) {
					GameUtil.drawNumber(g, this.num03Image, GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].stats[0], this.panelX + 130, this.panelY - this.effectTick + 60 + panel * 56 - 33, 24, 0);
					++panel;
				}
			}
			break;
		default:
			break;
		}

		if (this.showingPopup) {
			this.popup.paint(g);
		}
	}

	/**
	 * Draws the scrolling skill list for the selected member, with the header and description box
	 * above it. The small panel at the top is shown while stateTimer is below 7.
	 */
	private void drawSkillList(Graphics g) {
		if (this.stateTimer < 7) {
			drawPanel(g, this.panelX + 96, this.panelY + 1, 32, 15);
		}

		// drawBackground returns how many rows fit. Row i shows skill i + scrollOffset, so
		// scrollOffset + visibleCount must stay within skillIndices.
		int visibleCount = this.skillList.drawBackground(g, this.panelX + 30, this.panelY + 35);

		for(int i = 0; i < visibleCount; ++i) {
			// Skills whose low kind bits are 2 or 3 are drawn green (65280), and every other kind
			// grey (6710886). Those two kinds are the only ones updateSkillSelect() can use.
			if ((GameData.skills[((Integer)this.skillIndices.elementAt(i + this.skillList.scrollOffset)).intValue()].kind & 15) != 2 && (GameData.skills[((Integer)this.skillIndices.elementAt(i + this.skillList.scrollOffset)).intValue()].kind & 15) != 3) {
				g.setColor(6710886);
			} else {
				g.setColor(65280);
			}

			ItemSlots row = this.skillList.itemAt(i + this.skillList.scrollOffset);
			this.skillList.paintItems(g, row, this.panelX + 30, this.panelY + 35 + this.skillList.itemHeight * i);
		}

		this.drawHeader(g);
		this.textBox.draw(g, 16777215);
		drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
	}

	/**
	 * Shows what the member's values would become if the highlighted piece replaced the one in
	 * equipSlot, with an up or down arrow where a value would change. With no candidates it shows
	 * the current values and a notice instead.
	 */
	private void drawEquipCompare(Graphics g) {
		this.menuAnim1.setAnimation(3);
		if (this.equipIndices.size() <= 0) {
			for(int i = 2; i < 4; ++i) {
				GameUtil.drawNumber(g, this.expNumImage, saveData.heroes[this.charIndex].computeValues()[i], this.panelX + 176 - 119, this.panelY + 57 + (i - 2) * 14, 24, 0);
			}

			for(int i = 4; i < 8; ++i) {
				GameUtil.drawNumber(g, this.expNumImage, saveData.heroes[this.charIndex].computeValues()[i], this.panelX + 176 - 80 + (i - 4) % 2 * 60, this.panelY + 27 + (i - 4) / 2 * 18, 24, 0);
			}

			for(int i = 0; i < 5; ++i) {
				GameUtil.drawNumber(g, this.expNumImage, saveData.heroes[this.charIndex].weaponElementValue(i), this.panelX + 92 + i * 19, this.panelY + 58, 24, 0);
			}

			for(int i = 0; i < 5; ++i) {
				GameUtil.drawNumber(g, this.expNumImage, saveData.heroes[this.charIndex].armourElementCount(i), this.panelX + 92 + i * 19, this.panelY + 58 + 14, 24, 0);
			}

			g.setColor(255, 0, 0);
			g.drawString("\u65e0\u88c5\u5907\u53ef\u6362", 120, 160, 17);
		} else {
			int selectedEquip = ((Integer)this.equipIndices.elementAt(this.equipCursor)).intValue();
			// An empty slot (partIds == -1) has no current piece: it takes nothing off.
			int currentEquip = saveData.heroes[this.charIndex].partIds[this.equipSlot];
			int[] currentStats = currentEquip == -1 ? new int[GameData.equipment[selectedEquip].stats.length] : GameData.equipment[currentEquip].stats;

			// An arrow appears only when the value changes. For example, attack 120 with the
			// current piece giving 30 and the candidate 45 projects 120 - 30 + 45 = 135, which
			// gets an up arrow.
			for(int k = 2; k < 4; ++k) {
				// Projected value = current - current piece + candidate.
				if (saveData.heroes[this.charIndex].computeValues()[k] > saveData.heroes[this.charIndex].computeValues()[k] - currentStats[k] + GameData.equipment[selectedEquip].stats[k]) {
					g.drawImage(this.downArrowImage, this.panelX + 176 - 124 + 8, this.panelY + 57 + (k - 2) * 14, 20);
				} else if (saveData.heroes[this.charIndex].computeValues()[k] < saveData.heroes[this.charIndex].computeValues()[k] - currentStats[k] + GameData.equipment[selectedEquip].stats[k]) {
					g.drawImage(this.upArrowImage, this.panelX + 176 - 124 + 8, this.panelY + 55 + (k - 2) * 14, 20);
				}

				GameUtil.drawNumber(g, this.expNumImage, saveData.heroes[this.charIndex].computeValues()[k] - currentStats[k] + GameData.equipment[selectedEquip].stats[k], this.panelX + 176 - 119, this.panelY + 57 + (k - 2) * 14, 24, 0);
			}

			for(int k = 4; k < 8; ++k) {
				if (saveData.heroes[this.charIndex].computeValues()[k] > saveData.heroes[this.charIndex].computeValues()[k] - currentStats[k] + GameData.equipment[selectedEquip].stats[k]) {
					g.drawImage(this.downArrowImage, this.panelX + 2 + 176 - 80 + (k - 4) % 2 * 60, this.panelY + 27 + (k - 4) / 2 * 18, 20);
				} else if (saveData.heroes[this.charIndex].computeValues()[k] < saveData.heroes[this.charIndex].computeValues()[k] - currentStats[k] + GameData.equipment[selectedEquip].stats[k]) {
					g.drawImage(this.upArrowImage, this.panelX + 2 + 176 - 80 + (k - 4) % 2 * 60, this.panelY + 25 + (k - 4) / 2 * 18, 20);
				}

				GameUtil.drawNumber(g, this.expNumImage, saveData.heroes[this.charIndex].computeValues()[k] - currentStats[k] + GameData.equipment[selectedEquip].stats[k], this.panelX + 176 - 80 + (k - 4) % 2 * 60, this.panelY + 27 + (k - 4) / 2 * 18, 24, 0);
			}

			for(int k = 0; k < 5; ++k) {
				// The element numbers use the same swap: subtract the current piece's share and
				// add the candidate's, through Fighter's per-piece lookups.
				GameUtil.drawNumber(g, this.expNumImage, saveData.heroes[this.charIndex].weaponElementValue(k) - Fighter.weaponElementValueOf(k, saveData.heroes[this.charIndex].partIds[this.equipSlot]) + Fighter.weaponElementValueOf(k, selectedEquip), this.panelX + 92 + k * 19, this.panelY + 58, 24, 0);
			}

			for(int k = 0; k < 5; ++k) {
				GameUtil.drawNumber(g, this.expNumImage, saveData.heroes[this.charIndex].armourElementCount(k) - Fighter.armourElementOf(k, saveData.heroes[this.charIndex].partIds[this.equipSlot]) + Fighter.armourElementOf(k, selectedEquip), this.panelX + 92 + k * 19, this.panelY + 58 + 14, 24, 0);
			}

			// The list starts at panelY + 85, below the projected stats, and its rows are those
			// built by loadEquipList().
			this.equipList.paintList(g, this.panelX + 9, this.panelY + 85, true);
		}

		this.drawHeader(g);
		this.textBox.draw(g, 16777215);
	}

	/**
	 * Draws the party as targets for an item or skill, with targetCursor blinking. Calling
	 * System.gc() every frame keeps heap use down on small devices at the cost of frame time.
	 */
	private void drawItemTargets(Graphics g) {
		this.menuAnim1.setAnimation(4);
		++this.blinkFrame;
		if (this.blinkFrame == 20) {
			this.blinkFrame = 0;
		}

		// Frees memory before drawing the party panels on every frame of the target screens.
		System.gc();
		int panelIndex = 0;
		int cursorPanel = 0;

		for(int slotIndex = 0; slotIndex < saveData.inParty.length; ++slotIndex) {
			if (saveData.inParty[slotIndex]) {
				if (slotIndex == this.targetCursor) {
					cursorPanel = panelIndex;
				}

				this.menuAnim0.setPosition(120, 60 + panelIndex * 56);
				this.menuAnim0.render(g);
				g.setColor(16773467);
				// These are the same missing-HP and missing-MP bars as in drawCharacters(),
				// measured against allValues() for each member.
				g.fillRect(176 - 73 * (saveData.heroes[slotIndex].allValues()[0] - saveData.heroes[slotIndex].stats[0]) / saveData.heroes[slotIndex].allValues()[0], 95 + panelIndex * 56, 73 * (saveData.heroes[slotIndex].allValues()[0] - saveData.heroes[slotIndex].stats[0]) / saveData.heroes[slotIndex].allValues()[0], 3);
				g.setColor(6946729);
				g.fillRect(176 - 73 * (saveData.heroes[slotIndex].allValues()[1] - saveData.heroes[slotIndex].stats[1]) / saveData.heroes[slotIndex].allValues()[1], 115 + panelIndex * 56, 73 * (saveData.heroes[slotIndex].allValues()[1] - saveData.heroes[slotIndex].stats[1]) / saveData.heroes[slotIndex].allValues()[1], 3);
				if (slotIndex == this.targetCursor) {
					if (this.blinkFrame % 4 <= 1) {
						g.drawImage(this.portraitImages[saveData.heroes[slotIndex].heroIndex], this.panelX + 15, this.panelY - 1 + 27 + panelIndex * 56, 20);
					} else {
						g.drawImage(this.portraitImages[saveData.heroes[slotIndex].heroIndex], this.panelX + 15, this.panelY + 27 + panelIndex * 56, 20);
					}
				} else {
					g.drawImage(this.portraitImages[saveData.heroes[slotIndex].heroIndex], this.panelX + 15, this.panelY + 27 + panelIndex * 56, 20);
				}

				GameUtil.drawNumber(g, this.numSmallImage, saveData.heroes[slotIndex].level, this.panelX + 33, this.panelY + 60 + panelIndex * 56, 24, 0);

				for(int k = 0; k < 3; ++k) {
					g.setColor(0);
					if (k == 2) {
						if (saveData.heroes[slotIndex].level >= 2) {
							GameUtil.drawNumberWithIcon(g, this.expNumImage, this.expSemiImage, saveData.heroes[slotIndex].exp - GameData.entities[saveData.heroes[slotIndex].heroIndex].levelThresholds[saveData.heroes[slotIndex].level - 2], GameData.entities[saveData.heroes[slotIndex].heroIndex].levelThresholds[saveData.heroes[slotIndex].level - 1] - GameData.entities[saveData.heroes[slotIndex].heroIndex].levelThresholds[saveData.heroes[slotIndex].level - 2], this.panelX + 176 - 45, this.panelY + 34 + panelIndex * 56 + k * 15, 24, 0);
						} else {
							GameUtil.drawNumberWithIcon(g, this.expNumImage, this.expSemiImage, saveData.heroes[slotIndex].exp, GameData.entities[saveData.heroes[slotIndex].heroIndex].levelThresholds[saveData.heroes[slotIndex].level - 1], this.panelX + 176 - 45, this.panelY + 34 + panelIndex * 56 + k * 15, 24, 0);
						}
					} else if (k == 0) {
						GameUtil.drawNumberWithIcon(g, this.hpNumImage, this.hpSemiImage, saveData.heroes[slotIndex].stats[k], saveData.heroes[slotIndex].allValues()[k], this.panelX + 176 - 45, this.panelY + 25 + panelIndex * 56 + k * 20, 24, 0);
					} else if (k == 1) {
						GameUtil.drawNumberWithIcon(g, this.mpNumImage, this.mpSemiImage, saveData.heroes[slotIndex].stats[k], saveData.heroes[slotIndex].allValues()[k], this.panelX + 176 - 45, this.panelY + 25 + panelIndex * 56 + k * 20, 24, 0);
					}
				}

				++panelIndex;
			}
		}

		g.setColor(255, 0, 0);
		if (this.blinkFrame % 3 <= 1) {
			g.drawRect(39, 79 + cursorPanel * 56, 161, 53);
		}

		drawSoftKeys(g, "\u786e\u8ba4", "\u8fd4\u56de");
	}

	/**
	 * Both soft-key labels sit on y 318, inside the 30-pixel bar that draw() paints from y 290.
	 * The left label is anchored BOTTOM|LEFT at x 5, the right one BOTTOM|RIGHT at x 238.
	 */
	public static void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
		GameUtil.drawOutlinedString(g, leftLabel, 5, 318, Graphics.BOTTOM | Graphics.LEFT, 0, 15525835);
		GameUtil.drawOutlinedString(g, rightLabel, 238, 318, Graphics.BOTTOM | Graphics.RIGHT, 0, 15525835);
	}

	/**
	 * Cases 1 and 2 draw their own header and soft keys, then return. Cases 3 and 4 break out to
	 * the shared header, text box and soft keys at the end. A tab outside 1..4 draws nothing.
	 */
	private void drawTab(Graphics g) {
		switch(this.tabIndex) {
		case 1:
			this.drawHeader(g);
			this.textBox.draw(g, 16777215);
			this.drawCharacters(g);
			drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
			return;
		case 2:
			this.menuAnim1.setAnimation(1);
			this.inventoryList.paintList(g, this.panelX + 10, this.panelY + 28, true);
			this.drawHeader(g);
			this.textBox.draw(g, 16777215);
			drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
			return;
		case 3:
			this.drawMenuText(g);
			break;
		case 4:
			this.menuAnim2.setPosition(120, 60);
			this.menuAnim2.render(g);

			for(int i = 0; i < this.shopItemNames.length; ++i) {
				g.setColor(255, 255, 255);
				if (this.shopCursor == i) {
					g.drawRegion(highlightImage, 0, 0, 79, 20, 0, 41, this.panelY + 28 + this.shopCursor * 27, 20);
					g.drawRegion(highlightImage, 0, 0, 79, 20, 2, 120, this.panelY + 28 + this.shopCursor * 27, 20);
					g.setColor(255, 155, 0);
				}

				// Only rows with a nonzero shopPrices entry get the price plate and digits. The
				// other rows show just the name.
				if (this.shopPrices[i] != 0) {
					g.drawString(this.shopItemNames[i], 85, this.panelY + 49 + i * 27, 33);
					g.drawImage(this.numBgImage, 145, this.panelY + 31 + i * 27, 20);
					GameUtil.drawNumber(g, this.expNumImage, this.shopPrices[i], 185, this.panelY + 36 + i * 27, 24, 0);
				} else {
					g.drawString(this.shopItemNames[i], 85, this.panelY + 49 + i * 27, 33);
				}
			}

			// The shop message panel overlays the list until update() clears showMessage on a
			// confirm key.
			if (this.showMessage) {
				drawPanel(g, 40, 145, 160, 30);
				g.setColor(0);
				g.drawString(this.shopMessages[this.messageIndex], 120, 150, 17);
			}
			break;
		default:
			return;
		}

		this.drawHeader(g);
		this.textBox.draw(g, 16777215);
		drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
	}

	/**
	 * Runs one frame of input and logic for the current state. Most branches call
	 * KeyState.consumeKey with a key mask and change state only through setState(), so stateTimer
	 * restarts at each change. Screen 1 is the pause screen.
	 */
	public final void update() {
		switch(this.screenState) {
		case 0:
			// The music setting is applied on every frame, so a change confirmed in state 21 takes
			// effect on the next update.
			if (GameState.musicEnabled) {
				GameState.music.play(GameState.music.track);
			} else {
				GameState.music.stop();
			}

			switch(this.state) {
			case 0:
				// Post-increment: when stateTimer reads 15 the test passes and it is set back to
				// 0, so it cycles through 16 values.
				if (this.stateTimer++ >= 15) {
					this.stateTimer = 0;
				}

				++this.animFrame;
				if (this.animFrame > this.animPeriod) {
					this.animFrame = 0;
				}

				// Next-tab keys. The tab wraps from 4 to 1, the text box gets that tab's opening
				// hint, and both cursors restart at 0. The previous-tab branch below mirrors this.
				if (KeyState.consumeKey(8256)) {
					this.stateTimer = 0;
					++this.tabIndex;
					if (this.tabIndex > 4) {
						this.tabIndex = 1;
					}

					if (this.tabIndex != 4) {
						// Tabs 1 to 3 show animation tabIndex - 1. Tab 4 reuses animation 2, the
						// same one tab 3 uses.
						this.menuAnim1.setAnimation(this.tabIndex - 1);
					} else {
						this.menuAnim1.setAnimation(2);
					}

					this.setTab(this.tabIndex);
					if (this.tabIndex == 1) {
						this.textBox.setText("\u4f7f\u7528\u4e0a\u4e0b\u952e\u9009\u62e9\u89d2\u8272,\u70b9\u51fb\u786e\u5b9a\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762.");
					}

					if (this.tabIndex == 3) {
						this.textBox.setText(this.helpTexts[0]);
					}

					if (this.tabIndex == 4) {
						this.textBox.setText(this.shopTexts[0]);
					}

					this.menuCursor = 0;
					this.shopCursor = 0;
				}

				if (KeyState.consumeKey(4112)) {
					this.stateTimer = 0;
					--this.tabIndex;
					if (this.tabIndex <= 0) {
						this.tabIndex = 4;
					}

					if (this.tabIndex != 4) {
						this.menuAnim1.setAnimation(this.tabIndex - 1);
					} else {
						this.menuAnim1.setAnimation(2);
					}

					this.setTab(this.tabIndex);
					if (this.tabIndex == 1) {
						this.textBox.setText("\u4f7f\u7528\u4e0a\u4e0b\u952e\u9009\u62e9\u89d2\u8272,\u70b9\u51fb\u786e\u5b9a\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762.");
					}

					if (this.tabIndex == 3) {
						this.textBox.setText(this.helpTexts[0]);
					}

					if (this.tabIndex == 4) {
						this.textBox.setText(this.shopTexts[0]);
					}

					this.menuCursor = 0;
					this.shopCursor = 0;
				}

				switch(this.tabIndex) {
				case 1:
					this.textBox.tick();
					// Down moves to the next party slot, wrapping to 0 and skipping slots not in
					// the party. The loop ends only when it finds an in-party member, so at least
					// one member must be in the party.
					if (KeyState.consumeKey(2304)) {
						++this.charIndex;
						if (this.charIndex > saveData.heroes.length - 1) {
							this.charIndex = 0;
						}

						while(!saveData.inParty[this.charIndex]) {
							++this.charIndex;
							if (this.charIndex > saveData.heroes.length - 1) {
								this.charIndex = 0;
							}
						}
					}

					if (KeyState.consumeKey(1028)) {
						--this.charIndex;
						if (this.charIndex < 0) {
							this.charIndex = saveData.heroes.length - 1;
						}

						while(!saveData.inParty[this.charIndex]) {
							--this.charIndex;
							if (this.charIndex < 0) {
								this.charIndex = saveData.heroes.length - 1;
							}
						}
					}

					// Confirm enters state 24 for the member at charIndex, where setState() builds
					// that member's skill list. KeyState.reset() clears this press first so state
					// 24 does not also act on it.
					if (KeyState.consumeKey(49184)) {
						while(!saveData.inParty[this.charIndex]) {
							++this.charIndex;
							if (this.charIndex > saveData.heroes.length - 1) {
								this.charIndex = 0;
							}
						}

						KeyState.reset();
						this.menuAnim1.setAnimation(3);
						this.setState((byte)24);
					}
					break;
				case 2:
					// With no listed items, the tab ignores its keys and shows no description
					// scrolling.
					if (this.itemIndices.size() > 0) {
						this.textBox.tick();
						if (KeyState.consumeKey(2304)) {
							this.inventoryList.selectNext();
							this.showItemDescription();
							this.listIndex = this.inventoryList.selected;
							this.itemCursor = this.inventoryList.selected;
						}

						if (KeyState.consumeKey(1028)) {
							this.inventoryList.selectPrevious();
							this.showItemDescription();
							this.listIndex = this.inventoryList.selected;
							this.itemCursor = this.inventoryList.selected;
						}

						if (KeyState.consumeKey(49184)) {
							this.itemCursor = this.inventoryList.selected;
							// An item with a count of 0 can be bought on the spot for its price,
							// but only if its high mode bits are 16 or 48. For example, price 300
							// with 1000 gold leaves 700 gold and a count of 1, and the item is
							// then used like an owned one.
							if (saveData.itemCounts[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()] <= 0) {
								if ((GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].mode & 240) != 16 && (GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].mode & 240) != 48) {
									this.setState((byte)23);
								} else if (GameState.gold >= GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].price) {
									GameState.gold -= GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].price;
									saveData.itemCounts[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()] = 1;
									// Low bits 2 mean the item targets one member, so the menu
									// enters target selection (state 12). Low bits 3 mean the
									// whole party, so it is applied at once and state 10 plays the
									// effect.
									switch(GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].mode & 15) {
									case 2:
										this.menuAnim1.setAnimation(4);
										this.setState((byte)12);
										break;
									case 3:
										if (GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].consumable) {
											--saveData.itemCounts[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()];
										}

										this.affectedMembers = new Vector();

										for(int i = 0; i < saveData.inParty.length; ++i) {
											if (saveData.inParty[i]) {
												this.applyItemTo(i);
											}
										}

										this.setState((byte)10);
										break;
									default:
										break;
									}
								} else {
									// Not enough gold: state 28 shows its message for about 11
									// frames, then may open the exchange screen.
									this.setState((byte)28);
								}
							} else if ((GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].mode & 240) != 16 && (GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].mode & 240) != 48) {
								this.setState((byte)23);
							} else {
								switch(GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].mode & 15) {
								case 2:
									this.menuAnim1.setAnimation(4);
									this.setState((byte)12);
									break;
								case 3:
									if (GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].consumable) {
										--saveData.itemCounts[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()];
									}

									// Using the last one resets listIndex, as updateItemTargets
									// does, so the rebuilt list starts at its first row.
									if (saveData.itemCounts[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()] <= 0) {
										this.listIndex = 0;
									}

									this.affectedMembers = new Vector();

									for(int i = 0; i < saveData.inParty.length; ++i) {
										if (saveData.inParty[i]) {
											this.applyItemTo(i);
										}
									}

									this.setState((byte)10);
									break;
								default:
									break;
								}
							}
						}
					}
					break;
				case 3:
					this.updateMainMenu();
					break;
				case 4:
					this.textBox.tick();
					if (this.showMessage) {
						// While the message is up, the first confirm or 32768 press clears it and
						// the list keys are ignored.
						if (KeyState.consumeKey(49184) || KeyState.consumeKey(32768)) {
							this.showMessage = false;
						}
					} else {
						if (KeyState.consumeKey(2304)) {
							++this.shopCursor;
							if (this.shopCursor > this.shopItemNames.length - 1) {
								this.shopCursor = 0;
							}

							this.textBox.setText(this.shopTexts[this.shopCursor]);
						}

						if (KeyState.consumeKey(1028)) {
							--this.shopCursor;
							if (this.shopCursor < 0) {
								this.shopCursor = this.shopItemNames.length - 1;
							}

							this.textBox.setText(this.shopTexts[this.shopCursor]);
						}

						if (KeyState.consumeKey(49184)) {
							switch(this.shopCursor) {
							case 0:
								this.exchangeReturnState = 0;
								this.setState((byte)29);
								break;
							case 1:
								// The level purchase goes through SmsPayCanvas, and state 30 runs
								// only when purchase() returns true. After the popup,
								// levelUpReturnState 0 brings the menu back to the shop.
								if (SmsPayCanvas.purchase((byte)2)) {
									this.levelUpReturnState = 0;
									this.setState((byte)30);
								}
								break;
							case 2:
								// Row 2 needs 20000 gold, then checks switch 375. If the option is
								// already on, shopMessages[2] is shown. Otherwise the confirm
								// prompt, state 33, opens. That state is assigned directly, so
								// stateTimer keeps its value.
								if (GameState.gold >= 20000) {
									if (GameState.switches[375]) {
										this.messageIndex = 2;
										this.showMessage = true;
									} else {
										this.state = 33;
									}
								} else {
									this.setState((byte)28);
								}
								break;
							case 3:
								// Row 3 checks switch 350 before gold, so an option already bought
								// reports itself even when gold is short.
								if (GameState.switches[350]) {
									this.messageIndex = 2;
									this.showMessage = true;
								} else if (GameState.gold >= 50000) {
									this.state = 34;
								} else {
									this.setState((byte)28);
								}
								break;
							case 4:
								// Row 4 reports shopMessages[2] if payment 3 has already been
								// made. Otherwise a successful purchase sets switch 351 and shows
								// shopMessages[0].
								if (SmsPayCanvas.isPaid((byte)3)) {
									this.messageIndex = 2;
									this.showMessage = true;
								} else if (SmsPayCanvas.purchase((byte)3)) {
									GameState.switches[351] = true;
									this.messageIndex = 0;
									this.showMessage = true;
								}
								break;
							default:
								break;
							}
						}
					}
					break;
				default:
					break;
				}

				// Back on the main tabs drops every image, animation and list reference, then
				// returns to parentScene. draw() needs these images, so reset() has to reload them
				// before this instance is shown again.
				if (KeyState.consumeKey(65536)) {
					this.numImage = null;
					this.numSmallImage = null;
					highlightImage = null;
					this.hpNumImage = null;
					this.mpNumImage = null;
					this.expNumImage = null;
					this.hpSemiImage = null;
					this.mpSemiImage = null;
					this.expSemiImage = null;
					this.upArrowImage = null;
					this.downArrowImage = null;
					this.num03Image = null;
					this.menuAnim0 = null;
					this.menuAnim1 = null;
					this.menuAnim2 = null;
					this.semiImage = null;
					this.colonImage = null;
					this.numBgImage = null;
					this.moneyImage = null;
					this.attrImage = null;

					for(int i = 0; i < this.portraitImages.length; ++i) {
						this.portraitImages[i] = null;
					}

					this.portraitImages = null;
					this.headerAnim = null;
					this.blackImage = null;
					this.arrowImage = null;
					this.inventoryList = null;
					this.equipList = null;
					GameState.menuOpen = false;
					System.gc();
					GameCanvas.scene = this.parentScene;
				}
				break;
			case 1:
				this.updateEquipSlots();
				break;
			case 4:
				this.updateSkillSelect();
				break;
			case 5:
				this.updateMainMenu();
				break;
			case 6:
				// The record list always shows tab 3 and its animation, whichever tab it was
				// reached from.
				this.menuAnim1.setAnimation(2);
				this.tabIndex = 3;
				if (KeyState.consumeKey(2304)) {
					++this.recordIndex;
					if (this.recordIndex > 3) {
						this.recordIndex = 0;
					}

					this.showRecordHint();
				}

				if (KeyState.consumeKey(1028)) {
					--this.recordIndex;
					if (this.recordIndex < 0) {
						this.recordIndex = 3;
					}

					this.showRecordHint();
				}

				if (KeyState.consumeKey(49184)) {
					// Saving from the menu ("随时存档") costs 20000 gold (state 32, then 17); a save
					// point saves for free, asking first before it overwrites a used record.
					if (!this.fromSave) {
						this.setState((byte)32);
					} else if (GameState.saveSlots[this.recordIndex].enabled) {
						this.setState((byte)16);
					} else {
						this.setState((byte)17);
					}
				}

				// From the full menu, back returns to state 0. In save-point mode there is no
				// other screen to return to, so the menu closes and its animations are released.
				if (KeyState.consumeKey(65536)) {
					if (!this.fromSave) {
						this.setState((byte)0);
					} else {
						GameState.menuOpen = false;
						GameCanvas.scene = this.parentScene;
						this.menuAnim0 = null;
						this.menuAnim1 = null;
						this.menuAnim2 = null;
						System.gc();
					}
				}
				break;
			case 10:
				// After 20 frames of the rising number, the list is rebuilt because item counts
				// may have changed. listIndex keeps the previous row unless the item ran out.
				++this.effectTick;
				if (this.effectTick == 20) {
					this.effectTick = 0;
					this.menuAnim1.setAnimation(1);
					this.setState((byte)0);
					this.buildItemList();
					this.itemCursor = 0;
				}
				break;
			case 11:
				this.textBox.tick();
				// While a popup is up, list keys are ignored. Once it completes, the 16384 key
				// dismisses it, and the flags set when it opened choose the next screen: the gold
				// exchange (returning here) or the level purchase offer.
				if (this.showingPopup) {
					if (!this.popup.isComplete()) {
						this.popup.update();
					}

					if (this.popup.isComplete() && KeyState.consumeKey(16384)) {
						this.showingPopup = false;
						if (this.insufficientMoney) {
							this.insufficientMoney = false;
							this.exchangeReturnState = 11;
							this.setState((byte)29);
						}

						if (this.cannotEquip) {
							this.cannotEquip = false;
							this.setState((byte)31);
						}
					}
				} else {
					if (KeyState.consumeKey(65536)) {
						this.setState((byte)24);
					}

					if (this.equipIndices.size() > 0) {
						if (KeyState.consumeKey(2304)) {
							this.equipList.selectNext();
							this.textBox.setText(GameData.equipment[((Integer)this.equipIndices.elementAt(this.equipList.selected)).intValue()].description + "  ");
							this.equipCursor = this.equipList.selected;
						}

						if (KeyState.consumeKey(1028)) {
							this.equipList.selectPrevious();
							this.textBox.setText(GameData.equipment[((Integer)this.equipIndices.elementAt(this.equipList.selected)).intValue()].description + "  ");
							this.equipCursor = this.equipList.selected;
						}

						if (KeyState.consumeKey(49184)) {
							int selectedEquip = ((Integer)this.equipIndices.elementAt(this.equipCursor)).intValue();
							// A piece with a count of 0 is bought first. The gold is taken and the
							// count set to 1 before the fixed-slot and level checks, so a refused
							// piece stays in stock.
							if (saveData.equipCounts[selectedEquip] <= 0) {
								if (GameState.gold >= GameData.equipment[selectedEquip].price) {
									GameState.gold -= GameData.equipment[selectedEquip].price;
									saveData.equipCounts[selectedEquip] = 1;
									// fixedSlots is read from GameData.entities indexed by
									// charIndex, the party slot, per equipment slot.
									if (GameData.entities[this.charIndex].fixedSlots[this.equipSlot]) {
										// A fixed slot keeps its piece; state 18 shows why.
										this.popup = new DialogBubble("\u8be5\u90e8\u4f4d\u7684\u88c5\u5907\u65e0\u6cd5\u66f4\u6362!");
										this.setState((byte)18);
									} else if (saveData.heroes[this.charIndex].level >= GameData.equipment[selectedEquip].stats[8]) {
										// The replaced piece goes back into the stock before the
										// bonuses are swapped; an empty slot (-1) has none.
										if (saveData.heroes[this.charIndex].partIds[this.equipSlot] != -1) {
											saveData.equipCounts[saveData.heroes[this.charIndex].partIds[this.equipSlot]] = saveData.equipCounts[saveData.heroes[this.charIndex].partIds[this.equipSlot]] + 1;
										}
										saveData.heroes[this.charIndex].removeBonus(saveData.heroes[this.charIndex].partIds[this.equipSlot]);
										saveData.heroes[this.charIndex].addBonus(selectedEquip);
										// After the old piece is returned and the bonuses swapped,
										// one unit of the new piece leaves stock. For example, old
										// piece count 2 becomes 3 and new piece count 1 becomes 0.
										// The list is then rebuilt so its count column matches.
										--saveData.equipCounts[selectedEquip];
										saveData.heroes[this.charIndex].partIds[this.equipSlot] = selectedEquip;
										this.loadEquipList(saveData.heroes[this.charIndex].race, this.equipSlot);
										this.setState((byte)24);
									} else {
										this.loadEquipList(saveData.heroes[this.charIndex].race, this.equipSlot);
										this.showingPopup = true;
										this.cannotEquip = true;
										this.popup = new DialogBubble("\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907!");
									}
								} else {
									this.insufficientMoney = true;
									this.showingPopup = true;
									this.popup = new DialogBubble("\u91d1\u94b1\u4e0d\u8db3!");
								}
							} else if (GameData.entities[this.charIndex].fixedSlots[this.equipSlot]) {
								this.popup = new DialogBubble("\u8be5\u90e8\u4f4d\u7684\u88c5\u5907\u65e0\u6cd5\u66f4\u6362!");
								this.setState((byte)18);
							} else if (saveData.heroes[this.charIndex].level >= GameData.equipment[selectedEquip].stats[8]) {
								if (saveData.heroes[this.charIndex].partIds[this.equipSlot] != -1) {
									saveData.equipCounts[saveData.heroes[this.charIndex].partIds[this.equipSlot]] = saveData.equipCounts[saveData.heroes[this.charIndex].partIds[this.equipSlot]] + 1;
								}
								saveData.heroes[this.charIndex].removeBonus(saveData.heroes[this.charIndex].partIds[this.equipSlot]);
								saveData.heroes[this.charIndex].addBonus(selectedEquip);
								--saveData.equipCounts[selectedEquip];
								saveData.heroes[this.charIndex].partIds[this.equipSlot] = selectedEquip;
								this.loadEquipList(saveData.heroes[this.charIndex].race, this.equipSlot);
								this.setState((byte)24);
							} else {
								this.cannotEquip = true;
								this.showingPopup = true;
								this.popup = new DialogBubble("\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907!");
							}
						}
					}
				}
				break;
			case 12:
				this.updateItemTargets();
				break;
			case 14:
				this.updateSkillTargets();
				break;
			case 15:
				this.updateSkillEffect();
				break;
			case 16:
				// Confirms overwriting a used record: saveRecord() stamps and writes the slot
				// table, then GameState.saveGame writes the game to recordIndex.
				if (KeyState.consumeKey(32768)) {
					this.saveRecord();
					GameState.saveGame(this.recordIndex);
					this.setState((byte)6);
				}

				if (KeyState.consumeKey(65536)) {
					this.setState((byte)6);
				}
				break;
			case 17:
				// An empty record, or a paid save, is written on the first update in this state,
				// then the list is shown again.
				this.saveRecord();
				GameState.saveGame(this.recordIndex);
				this.setState((byte)6);
				break;
			case 18:
				this.textBox.tick();
				KeyState.reset();
				this.popup.update();
				// Input is cleared on every frame until the popup completes, then the menu moves
				// to state 1, where updateEquipSlots() handles keys.
				if (this.popup.isComplete()) {
					this.setState((byte)1);
				}
				break;
			case 19:
				// Any held key closes the not-enough-MP notice and returns to the member screen.
				if (KeyState.heldKeys != 0) {
					this.setState((byte)24);
					KeyState.reset();
				}
				break;
			case 20:
				// The else-if chain handles only one key per frame, and back takes priority over
				// the option keys.
				if (KeyState.consumeKey(65536)) {
					this.setState((byte)24);
				} else if (KeyState.consumeKey(4112)) {
					this.actionChoice = 0;
				} else if (KeyState.consumeKey(8256)) {
					this.actionChoice = 1;
				} else if (KeyState.consumeKey(49184)) {
					switch(this.actionChoice) {
					case 0:
						this.loadEquipList(saveData.heroes[this.charIndex].race, this.equipSlot);
						this.showEquipDescription();
						this.setState((byte)11);
						break;
					case 1:
						// Taking off an empty slot does nothing. Otherwise the piece goes back
						// into stock, its bonus is removed and the slot is marked empty with -1.
						if (saveData.heroes[this.charIndex].partIds[this.equipSlot] == -1) {
							this.setState((byte)24);
						} else {
							++saveData.equipCounts[saveData.heroes[this.charIndex].partIds[this.equipSlot]];
							saveData.heroes[this.charIndex].removeBonus(saveData.heroes[this.charIndex].partIds[this.equipSlot]);
							saveData.heroes[this.charIndex].partIds[this.equipSlot] = -1;
							// Unlike other callers, this passes charIndex instead of the member's
							// race as the class index.
							this.loadEquipList(this.charIndex, this.equipSlot);
							this.actionChoice = 0;
							this.setState((byte)24);
						}
						break;
					default:
						break;
					}
				}
				break;
			case 21:
				// The sound choice is held in soundOn and only written to GameState on confirm;
				// backing out keeps the old setting.
				if (KeyState.wasPressed(4112)) {
					this.soundOn = true;
				}

				if (KeyState.wasPressed(8256)) {
					this.soundOn = false;
				}

				if (KeyState.wasPressed(65536)) {
					this.soundOn = GameState.musicEnabled;
					this.setState((byte)0);
					this.textBox.setText("\u4f7f\u7528\u4e0a\u4e0b\u952e\u9009\u62e9\u89d2\u8272,\u70b9\u51fb\u786e\u5b9a\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762.");
				}

				if (KeyState.wasPressed(49184)) {
					GameState.musicEnabled = this.soundOn;
					this.setState((byte)0);
					this.textBox.setText("\u4f7f\u7528\u4e0a\u4e0b\u952e\u9009\u62e9\u89d2\u8272,\u70b9\u51fb\u786e\u5b9a\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762.");
				}
				break;
			case 22:
				this.helpText.scroll();
				if (KeyState.wasPressed(65536)) {
					this.setState((byte)0);
					this.textBox.setText("\u4f7f\u7528\u4e0a\u4e0b\u952e\u9009\u62e9\u89d2\u8272,\u70b9\u51fb\u786e\u5b9a\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762.");
				}
				break;
			case 23:
			case 28:
				// States 23 and 28 show their notice until stateTimer passes 10, about 11 updates.
				// State 28 then opens the exchange screen when isPaid(0) is true; otherwise both
				// states return to the tabs.
				++this.stateTimer;
				if (this.stateTimer > 10) {
					this.stateTimer = 0;
					KeyState.reset();
					if (SmsPayCanvas.isPaid((byte)0)) {
						if (this.state == 28) {
							this.exchangeReturnState = 0;
							this.setState((byte)29);
						} else {
							this.setState((byte)0);
						}
					} else {
						this.setState((byte)0);
					}

					this.textBox.setText("\u4f7f\u7528\u4e0a\u4e0b\u952e\u9009\u62e9\u89d2\u8272,\u70b9\u51fb\u786e\u5b9a\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762.");
				}
				break;
			case 24:
				// The member screen keeps the same 16-value cycle as state 0. Slot keys go to
				// updateEquipSlots(), and back returns to the party tab.
				if (this.stateTimer++ >= 15) {
					this.stateTimer = 0;
				}

				++this.animFrame;
				if (this.animFrame > this.animPeriod) {
					this.animFrame = 0;
				}

				this.updateEquipSlots();
				if (KeyState.consumeKey(65536)) {
					this.menuAnim1.setAnimation(0);
					this.setState((byte)0);
					this.textBox.setText("\u4f7f\u7528\u4e0a\u4e0b\u952e\u9009\u62e9\u89d2\u8272,\u70b9\u51fb\u786e\u5b9a\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762.");
				}
				break;
			case 25:
				++this.stateTimer;
				if (this.stateTimer > 10) {
					this.stateTimer = 0;
					KeyState.reset();
					this.setState((byte)24);
				}
				break;
			case 26:
				// Confirming leaves for the title. The menu closes, the shared game data is
				// released and a new MainMenu becomes the scene. Back returns to the tabs instead.
				if (KeyState.consumeKey(32768)) {
					GameState.menuOpen = false;
					saveData = null;
					GameState.mapData = null;
					GameState.tileMap = null;
					GameState.heroes = null;
					GameState.monsters = null;
					LoadOptions.current = null;
					highlightImage = null;
					System.gc();
					GameCanvas.scene = new MainMenu(new MenuScreen());
				}

				if (KeyState.consumeKey(65536)) {
					this.setState((byte)0);
					this.textBox.setText("\u4f7f\u7528\u4e0a\u4e0b\u952e\u9009\u62e9\u89d2\u8272,\u70b9\u51fb\u786e\u5b9a\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762.");
				}
				break;
			case 27:
				this.noticeText.scroll();
				if (KeyState.wasPressed(65536)) {
					this.setState((byte)0);
					this.textBox.setText("\u4f7f\u7528\u4e0a\u4e0b\u952e\u9009\u62e9\u89d2\u8272,\u70b9\u51fb\u786e\u5b9a\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762.");
				}
				break;
			case 29:
				this.dialogText.scroll();
				// consumeKey short-circuits: if 32768 is consumed, 16384 is not checked. Back is
				// tested only when neither confirm key was pressed.
				if (!KeyState.consumeKey(32768) && !KeyState.consumeKey(16384)) {
					if (KeyState.consumeKey(65536)) {
						this.purchaseStep = 0;
						// Leaving restarts the exchange sequence, so the next visit begins with
						// the step-0 prompt and no prize pending.
						this.setState(this.exchangeReturnState);
					}
				} else if (SmsPayCanvas.purchase((byte)1)) {
					// Each further exchange adds the prize tier rolled on the previous one
					if (this.purchaseStep == 0) {
						// First exchange: 80000 gold and no prize. A tier is rolled now and paid
						// on the next exchange.
						GameState.gold += 80000;
						GameState.variables[49]++;
						++this.purchaseStep;
						// Math.abs(Integer.MIN_VALUE) stays negative (-3648 after % 10000); such a
						// roll passes the first <= test and gives tier 0. The tier is paid on the
						// next exchange.
						this.lotteryResult = Math.abs(this.random.nextInt()) % 10000;
						if (this.lotteryResult <= this.lotteryOdds[1][0]) {
							this.lotteryResult = 0;
						} else if (this.lotteryResult <= this.lotteryOdds[1][1]) {
							this.lotteryResult = 1;
						} else if (this.lotteryResult <= this.lotteryOdds[1][2]) {
							this.lotteryResult = 2;
						} else if (this.lotteryResult <= this.lotteryOdds[1][3]) {
							this.lotteryResult = 3;
						} else if (this.lotteryResult <= this.lotteryOdds[1][4]) {
							this.lotteryResult = 4;
						}

						System.out.println(this.lotteryResult + "------------");
						this.dialogText = new HelpText(150, 150, "\u606d\u559c\uff0c\u60a8\u5df2\u7ecf\u83b7\u5f97\u4e8680000\u91d1\u5e01\u3002\u5982\u679c\u7ee7\u7eed\u5151\u6362\u53ef\u53c2\u52a0\u4e16\u7eaa\u5927\u5956\uff0c\u4e00\u7b49\u5956\u591a\u7ed9100\u4e07\uff0c\u4e8c\u7b49\u5956\u591a\u7ed910\u4e07\uff0c\u4e09\u7b49\u5956\u591a\u7ed95\u4e07\uff0c\u56db\u7b49\u5956\u591a\u7ed93\u4e07\uff0c\u4e94\u7b49\u5956\u591a\u7ed92\u4e07\u3002\u7a33\u8d5a\u4e0d\u8d54\u554a\uff01");
						this.setState((byte)29);
					} else if (this.purchaseStep == 1) {
						// Second exchange: 80000 plus lotteryRewards[0] for the tier rolled last
						// time. For tier 2 that is 80000 + 50000 = 130000. The text shows
						// prizeTier (tier + 1, here 3) and the total, and a new tier is rolled for
						// next time.
						GameState.gold = GameState.gold + 80000 + this.lotteryRewards[0][this.lotteryResult];
						GameState.variables[49]++;
						++this.purchaseStep;
						System.out.println(this.lotteryResult + "------------");
						int prizeTier = this.lotteryResult + 1;
						int totalGold = this.lotteryRewards[0][this.lotteryResult] + 80000;
						this.dialogText = new HelpText(150, 150, "\u606d\u559c\u60a8\u83b7\u5f97\u4e86" + prizeTier + "\u7b49\u5956\uff0c\u52a0\u4e0a\u672c\u91d1\u4e00\u5171\u83b7\u5f97" + totalGold + "\u91d1\u5e01\u3002\u5982\u679c\u7ee7\u7eed\u5151\u6362\u53ef\u53c2\u52a0\u4e16\u7eaa\u5927\u5956\uff0c\u4e00\u7b49\u5956\u591a\u7ed9100\u4e07\uff0c\u4e8c\u7b49\u5956\u591a\u7ed910\u4e07\uff0c\u4e09\u7b49\u5956\u591a\u7ed95\u4e07\uff0c\u56db\u7b49\u5956\u591a\u7ed93\u4e07\uff0c\u4e94\u7b49\u5956\u591a\u7ed92\u4e07\u3002\u7a33\u8d5a\u4e0d\u8d54\u554a\uff01");
						this.lotteryResult = Math.abs(this.random.nextInt()) % 10000;
						if (this.lotteryResult <= this.lotteryOdds[1][0]) {
							this.lotteryResult = 0;
						} else if (this.lotteryResult <= this.lotteryOdds[1][1]) {
							this.lotteryResult = 1;
						} else if (this.lotteryResult <= this.lotteryOdds[1][2]) {
							this.lotteryResult = 2;
						} else if (this.lotteryResult <= this.lotteryOdds[1][3]) {
							this.lotteryResult = 3;
						} else if (this.lotteryResult <= this.lotteryOdds[1][4]) {
							this.lotteryResult = 4;
						}

						this.setState((byte)29);
					} else if (this.purchaseStep >= 2) {
						// Third and later exchanges pay from lotteryRewards[1]. The tier and total
						// are taken before the new roll replaces lotteryResult.
						GameState.gold = GameState.gold + 80000 + this.lotteryRewards[1][this.lotteryResult];
						GameState.variables[49]++;
						++this.purchaseStep;
						int prizeTier = this.lotteryResult + 1;
						int totalGold = this.lotteryRewards[1][this.lotteryResult] + 80000;
						this.lotteryResult = Math.abs(this.random.nextInt()) % 10000;
						if (this.lotteryResult <= this.lotteryOdds[1][0]) {
							this.lotteryResult = 0;
						} else if (this.lotteryResult <= this.lotteryOdds[1][1]) {
							this.lotteryResult = 1;
						} else if (this.lotteryResult <= this.lotteryOdds[1][2]) {
							this.lotteryResult = 2;
						} else if (this.lotteryResult <= this.lotteryOdds[1][3]) {
							this.lotteryResult = 3;
						} else if (this.lotteryResult <= this.lotteryOdds[1][4]) {
							this.lotteryResult = 4;
						}

						this.dialogText = new HelpText(150, 150, "\u606d\u559c\u60a8\u83b7\u5f97\u4e86" + prizeTier + "\u7b49\u5956\uff0c\u52a0\u4e0a\u672c\u91d1\u4e00\u5171\u83b7\u5f97" + totalGold + "\u91d1\u5e01\u3002\u5982\u679c\u7ee7\u7eed\u5151\u6362\u53ef\u53c2\u52a0\u4e16\u7eaa\u5927\u5956\uff0c\u4e00\u7b49\u5956\u591a\u7ed9100\u4e07\uff0c\u4e8c\u7b49\u5956\u591a\u7ed910\u4e07\uff0c\u4e09\u7b49\u5956\u591a\u7ed95\u4e07\uff0c\u56db\u7b49\u5956\u591a\u7ed93\u4e07\uff0c\u4e94\u7b49\u5956\u591a\u7ed92\u4e07\u3002\u7a33\u8d5a\u4e0d\u8d54\u554a\uff01");
						this.setState((byte)29);
					}
				}
				break;
			case 30:
				this.updateLevelUp();
				break;
			case 31:
				// Level purchase offered after a failed equip. On a successful purchase,
				// levelUpReturnState 11 brings the menu back to the equipment list. Back returns
				// there directly.
				if (!KeyState.consumeKey(32768) && !KeyState.consumeKey(16384)) {
					if (KeyState.consumeKey(65536)) {
						this.setState((byte)11);
					}
				} else if (SmsPayCanvas.purchase((byte)2)) {
					this.levelUpReturnState = 11;
					this.setState((byte)30);
				}
				break;
			case 32:
				// A save from the menu costs 20000 gold. With enough gold it is taken and state 17
				// writes the record. Otherwise the notice shows for 20 frames and then the
				// exchange screen opens, returning to the record list.
				if (!KeyState.consumeKey(32768) && !KeyState.consumeKey(49184)) {
					if (KeyState.consumeKey(65536)) {
						this.setState((byte)6);
					}
				} else if (GameState.gold >= 20000) {
					GameState.gold -= 20000;
					this.setState((byte)17);
				} else {
					this.notEnoughMoney = true;
				}

				if (this.notEnoughMoney) {
					++this.moneyNoticeTick;
				}

				if (this.notEnoughMoney && this.moneyNoticeTick >= 20) {
					this.notEnoughMoney = false;
					this.moneyNoticeTick = 0;
					this.exchangeReturnState = 6;
					this.setState((byte)29);
				}
				break;
			case 33:
				// Confirming takes 20000 gold, counts a purchase in variables[49] and turns on
				// switch 375. Only then does the shop show this option as already on.
				if (KeyState.consumeKey(32768) || KeyState.consumeKey(49184)) {
					GameState.gold -= 20000;
					GameState.variables[49]++;
					GameState.switches[375] = true;
					// Starts the protection option's timer; variables[56] holds 3600.
					GameState.variables[56] = 3600;
					GameState.menuOpen = false;
					this.state = 0;
				} else if (KeyState.consumeKey(65536)) {
					this.state = 0;
				}
				break;
			case 34:
				// Confirming takes 50000 gold, turns on switch 350 and shows shopMessages[1] back
				// on the shop tab.
				if (KeyState.consumeKey(32768) || KeyState.consumeKey(49184)) {
					GameState.gold -= 50000;
					GameState.switches[350] = true;
					this.messageIndex = 1;
					this.showMessage = true;
					this.state = 0;
				} else if (KeyState.consumeKey(65536)) {
					this.state = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 1:
			// The pause screen stops the music every frame. Any pressed key returns to the menu,
			// and the key state is cleared so that press does nothing else.
			GameState.music.stop();
			if (KeyState.pressedKeys != 0) {
				this.screenState = 0;
			}

			KeyState.reset();
			break;
		default:
			break;
		}
	}

	/**
	 * Adds 3 levels to every active member, capped at 99. Each member's experience is set to the
	 * threshold for the new level, and HP and MP are refilled. If all members are already at 99, a
	 * refusal is shown instead, and levelUpTimer starts above 20 so no "+3" is drawn.
	 */
	private void updateLevelUp() {
		if (!this.showingPopup) {
			boolean leveled = false;

			// Members already at 99 are skipped. leveled records whether any member actually
			// gained levels, which decides the popup text below.
			for(int i = 0; i < saveData.inParty.length; ++i) {
				if (saveData.inParty[i]) {
					if (saveData.heroes[i].level == 99) {
						KeyState.reset();
						this.showingPopup = true;
					} else {
						leveled = true;
						KeyState.reset();
						this.showingPopup = true;
						// The cap applies after adding, so level 97 becomes 100 and is then set to
						// 99.
						saveData.heroes[i].level = saveData.heroes[i].level + 3;
						if (saveData.heroes[i].level > 99) {
							saveData.heroes[i].level = 99;
						}

						// levelThresholds[level - 2] is the experience where the current level
						// starts, so the bar shows zero progress.
						saveData.heroes[i].exp = GameData.entities[saveData.heroes[i].heroIndex].levelThresholds[saveData.heroes[i].level - 2];
						// HP and MP are refilled to the new maximums from allValues(), which
						// reflect the raised level.
						saveData.heroes[i].stats[0] = saveData.heroes[i].allValues()[0];
						saveData.heroes[i].stats[1] = saveData.heroes[i].allValues()[1];
					}
				}
			}

			if (leveled) {
				GameState.variables[49]++;
				this.popup = new DialogBubble("\u5168\u4f53\u961f\u5458\u7684\u7b49\u7ea7\u4e0a\u5347\u4e863!");
			} else {
				this.levelUpTimer = 21;
				this.popup = new DialogBubble("\u5168\u4f53\u961f\u5458\u7684\u7b49\u7ea7\u5df2\u7ecf\u8fbe\u5230\u4e86\u4e0a\u9650,\u65e0\u6cd5\u8d2d\u4e70!");
			}
		}

		if (this.showingPopup) {
			// levelUpTimer counts frames while the popup is up. drawCharacters() lifts the "+3" by
			// this many pixels until it passes 20.
			++this.levelUpTimer;
			if (!this.popup.isComplete()) {
				this.popup.update();
			}

			// Once the popup is dismissed, the state saved in levelUpReturnState takes over (shop 0 or
			// equipment 11).
			if (this.popup.isComplete() && KeyState.consumeKey(16384)) {
				this.showingPopup = false;
				this.levelUpTimer = 0;
				this.setState(this.levelUpReturnState);
			}
		}
	}

	/**
	 * Only the item tab needs its description refreshed here. The callers set the hint text for
	 * the other tabs themselves.
	 */
	private void setTab(byte tab) {
		switch(tab) {
		case 2:
			this.showItemDescription();
			break;
		default:
			break;
		}
	}

	/**
	 * Up and down move menuCursor with wrap-around and show the matching helpTexts hint. Confirm
	 * opens the chosen screen.
	 */
	private void updateMainMenu() {
		this.textBox.tick();
		if (KeyState.consumeKey(2304)) {
			++this.menuCursor;
			if (this.menuCursor > this.menuItems.length - 1) {
				this.menuCursor = 0;
			}

			this.textBox.setText(this.helpTexts[this.menuCursor]);
		}

		if (KeyState.consumeKey(1028)) {
			--this.menuCursor;
			if (this.menuCursor < 0) {
				this.menuCursor = this.menuItems.length - 1;
			}

			this.textBox.setText(this.helpTexts[this.menuCursor]);
		}

		if (KeyState.consumeKey(49184)) {
			switch(this.menuCursor) {
			case 0:
				this.setState((byte)6);
				return;
			case 1:
				this.setState((byte)21);
				return;
			case 2:
				this.setState((byte)22);
				return;
			case 3:
				this.setState((byte)26);
				return;
			case 4:
				// Continuing hands control back to parentScene without releasing the menu's
				// images, unlike the back key on the tabs.
				GameState.menuOpen = false;
				GameCanvas.scene = this.parentScene;
				return;
			case 5:
				this.setState((byte)27);
				break;
			default:
				break;
			}
		}
	}

	private void saveRecord() {
		// The record time is Beijing time (GMT+8), hour 0..23. ("Asia/Beijing" is no zone id: it
		// fell back to GMT, and HOUR + 8 then gave 12-hour GMT times plus 8 with GMT's date.)
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
		GameState.saveSlots[this.recordIndex].year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to store months 1..12.
		GameState.saveSlots[this.recordIndex].month = calendar.get(Calendar.MONTH) + 1;
		GameState.saveSlots[this.recordIndex].day = calendar.get(Calendar.DAY_OF_MONTH);
		GameState.saveSlots[this.recordIndex].hour = calendar.get(Calendar.HOUR_OF_DAY);
		GameState.saveSlots[this.recordIndex].minute = calendar.get(Calendar.MINUTE);
		GameState.saveSlots[this.recordIndex].enabled = true;
		// Writes the slot table, with its timestamps and enabled flags. The game itself is written
		// afterwards by GameState.saveGame in the calling state.
		GameState.saveRecords();
	}

	/**
	 * Shows one popup per member in affectedMembers. When no popup is up, it removes the first
	 * member and raises a popup. When the list is empty and the last popup has completed, it
	 * returns to state 24.
	 */
	private void updateSkillEffect() {
		if (this.affectedMembers.size() > 0) {
			if (!this.showingPopup) {
				for(int i = 0; i < GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].stats.length; ++i) {
					((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue();
				}

				this.affectedMembers.removeElementAt(0);
				this.showingPopup = true;
			}
		} else if (!this.showingPopup) {
			this.setState((byte)24);
		}

		// Keys are cleared every frame the popup is up, so nothing reaches the member screen until
		// it completes.
		if (this.showingPopup) {
			KeyState.reset();
			this.popup.update();
			if (this.popup.isComplete()) {
				this.showingPopup = false;
			}
		}
	}

	/**
	 * Target selection for a one-member skill. Left and right move targetCursor over in-party
	 * slots with wrap-around. Confirm checks the caster's MP and applies the skill. Back returns
	 * to state 24.
	 */
	private void updateSkillTargets() {
		if (KeyState.consumeKey(8256)) {
			++this.targetCursor;
			if (this.targetCursor > saveData.heroes.length - 1) {
				this.targetCursor = 0;
			}

			while(!saveData.inParty[this.targetCursor]) {
				++this.targetCursor;
				if (this.targetCursor > saveData.heroes.length - 1) {
					this.targetCursor = 0;
				}
			}
		}

		if (KeyState.consumeKey(4112)) {
			--this.targetCursor;
			if (this.targetCursor < 0) {
				this.targetCursor = saveData.heroes.length - 1;
			}

			while(!saveData.inParty[this.targetCursor]) {
				--this.targetCursor;
				if (this.targetCursor < 0) {
					this.targetCursor = saveData.heroes.length - 1;
				}
			}
		}

		if (KeyState.consumeKey(49184)) {
			if ((GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].kind & 240) == 16 || (GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].kind & 240) == 48) {
				switch(GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].kind & 15) {
				case 2:
					// The cost is the skill's stats[1], paid from the caster at charIndex, not
					// from the target. For example, cost 12 with 10 MP goes to state 19 and
					// nothing is applied.
					if (GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].stats[1] <= saveData.heroes[this.charIndex].stats[1]) {
						saveData.heroes[this.charIndex].stats[1] -= GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].stats[1];
						this.affectedMembers = new Vector();
						this.applySkillTo(this.targetCursor);
						this.setState((byte)15);
						break;
					}

					this.setState((byte)19);
					break;
				case 3:
					if (GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].stats[1] <= saveData.heroes[this.charIndex].stats[1]) {
						saveData.heroes[this.charIndex].stats[1] -= GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].stats[1];
						this.affectedMembers = new Vector();

						for(int i = 0; i < saveData.inParty.length; ++i) {
							if (saveData.inParty[i]) {
								this.applySkillTo(i);
							}
						}

						this.setState((byte)15);
						break;
					}

					this.setState((byte)19);
					break;
				default:
					break;
				}
			}

			// Cleared after any confirm, so the same press cannot also trigger back or a cursor
			// move this frame.
			KeyState.reset();
		}

		if (KeyState.consumeKey(65536)) {
			this.setState((byte)24);
		}
	}

	// Restores the member's values by the selected skill's amounts (index 1 is its MP cost)
	private void applySkillTo(int memberIndex) {
		this.affectedMembers.addElement(new Integer(memberIndex));
		int[] memberStats = saveData.heroes[memberIndex].stats;
		int[] effect = GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].stats;

		for(int i = 0; i < memberStats.length; ++i) {
			// Index 1 holds the cost, so it is not added. The cap still runs for every index. For
			// example, HP 80 with max 100 and an effect of 30 ends at 100.
			if (i != 1) {
				memberStats[i] += effect[i];
			}

			if (memberStats[i] > saveData.heroes[memberIndex].allValues()[i]) {
				memberStats[i] = saveData.heroes[memberIndex].allValues()[i];
			}
		}
	}

	/**
	 * Target selection for items. Up and down move targetCursor over in-party slots with
	 * wrap-around. Confirm uses the item if its high mode bits are 16 or 48. Back, or the 4112
	 * key, returns to the item tab.
	 */
	private void updateItemTargets() {
		if (KeyState.consumeKey(2304)) {
			++this.targetCursor;
			if (this.targetCursor > saveData.heroes.length - 1) {
				this.targetCursor = 0;
			}

			while(!saveData.inParty[this.targetCursor]) {
				++this.targetCursor;
				if (this.targetCursor > saveData.heroes.length - 1) {
					this.targetCursor = 0;
				}
			}
		}

		if (KeyState.consumeKey(1028)) {
			--this.targetCursor;
			if (this.targetCursor < 0) {
				this.targetCursor = saveData.heroes.length - 1;
			}

			while(!saveData.inParty[this.targetCursor]) {
				--this.targetCursor;
				if (this.targetCursor < 0) {
					this.targetCursor = saveData.heroes.length - 1;
				}
			}
		}

		if (KeyState.consumeKey(49184) && ((GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].mode & 240) == 16 || (GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].mode & 240) == 48)) {
			switch(GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].mode & 15) {
			case 2:
				// One unit is used only when the item is consumable. Running out resets listIndex,
				// so the rebuilt list in state 10 starts at row 0.
				if (GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].consumable) {
					--saveData.itemCounts[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()];
				}

				if (saveData.itemCounts[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()] <= 0) {
					this.listIndex = 0;
				}

				this.affectedMembers = new Vector();
				this.applyItemTo(this.targetCursor);
				this.setState((byte)10);
				break;
			case 3:
				if (GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].consumable) {
					--saveData.itemCounts[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()];
				}

				if (saveData.itemCounts[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()] <= 0) {
					this.listIndex = 0;
				}

				this.affectedMembers = new Vector();

				for(int i = 0; i < saveData.inParty.length; ++i) {
					if (saveData.inParty[i]) {
						this.applyItemTo(i);
					}
				}

				// The party-wide branch applies to every in-party member and then stays in target
				// selection (state 12), instead of playing state 10.
				this.setState((byte)12);
				break;
			default:
				break;
			}
		}

		if (KeyState.consumeKey(65536) || KeyState.consumeKey(4112)) {
			this.menuAnim1.setAnimation(1);
			this.setState((byte)0);
			this.textBox.setText("\u4f7f\u7528\u4e0a\u4e0b\u952e\u9009\u62e9\u89d2\u8272,\u70b9\u51fb\u786e\u5b9a\u952e\u8fdb\u5165\u88c5\u5907\u754c\u9762.");
		}
	}

	/**
	 * Records the member for the effect display. When bonusStat is above 0, it adds bonusAmount to
	 * the hero's bonus[bonusStat - 1]. The item's values are added to the member's stats, each
	 * capped at the maximum from allValues().
	 */
	private void applyItemTo(int memberIndex) {
		this.affectedMembers.addElement(new Integer(memberIndex));
		int[] memberStats = saveData.heroes[memberIndex].stats;
		int[] effect = GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].stats;
		if (GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].bonusStat > 0) {
			// The bonus is written through GameState.heroes. After reset() this is the same array
			// as saveData.heroes, so the bonus applies to the member whose stats are changed
			// below.
			GameState.heroes[memberIndex].bonus[GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].bonusStat - 1] += GameData.items[((Integer)this.itemIndices.elementAt(this.itemCursor)).intValue()].bonusAmount;
		}

		for(int i = 0; i < memberStats.length; ++i) {
			memberStats[i] += effect[i];
			// Each value is capped at its maximum after adding. For example, MP 40 with max 50 and
			// an item giving 20 ends at 50.
			if (memberStats[i] > saveData.heroes[memberIndex].allValues()[i]) {
				memberStats[i] = saveData.heroes[memberIndex].allValues()[i];
			}
		}
	}

	/**
	 * Moves through the selected member's skill list and shows each description. On confirm, a
	 * one-target skill opens state 14 and a party-wide skill is paid and applied at once. Any
	 * other kind shows the unusable notice.
	 */
	private void updateSkillSelect() {
		// With no skills, keys are not read here at all.
		if (this.skillIndices.size() <= 0) {
			return;
		}

		this.textBox.tick();
		if (KeyState.consumeKey(2304)) {
			this.skillList.moveDown();
			this.textBox.setText(GameData.skills[((Integer)this.skillIndices.elementAt(this.skillList.cursor)).intValue()].description + "  ");
			this.skillCursor = this.skillList.cursor;
		}

		if (KeyState.consumeKey(1028)) {
			this.skillList.moveUp();
			this.textBox.setText(GameData.skills[((Integer)this.skillIndices.elementAt(this.skillList.cursor)).intValue()].description + "  ");
			this.skillCursor = this.skillList.cursor;
		}

		if (KeyState.consumeKey(49184)) {
			this.skillCursor = this.skillList.cursor;
			System.out.println(GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].name);
			if ((GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].kind & 240) == 16 || (GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].kind & 240) == 48) {
				switch(GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].kind & 15) {
				case 2:
					// One-target skills check MP only later, in updateSkillTargets(), once a
					// target is confirmed.
					this.setState((byte)14);
					return;
				case 3:
					// Party-wide skills are paid from the caster's current MP before being applied
					// to each in-party member. Too little MP opens the state-19 notice.
					if (GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].stats[1] <= saveData.heroes[this.charIndex].stats[1]) {
						saveData.heroes[this.charIndex].stats[1] -= GameData.skills[((Integer)this.skillIndices.elementAt(this.skillCursor)).intValue()].stats[1];
						this.affectedMembers = new Vector();

						for(int i = 0; i < saveData.inParty.length; ++i) {
							if (saveData.inParty[i]) {
								this.applySkillTo(i);
							}
						}

						this.setState((byte)15);
						return;
					}

					this.setState((byte)19);
					break;
				default:
					break;
				}

				return;
			}

			// Skills whose high kind bits are not 16 or 48 are shown as unusable.
			this.setState((byte)25);
		}
	}

	/**
	 * Rebuilds skillList and skillIndices from the member's skill collection, one name per row and
	 * 23 pixels per row. It shows the first skill's description, or clears the text when the
	 * member has none.
	 */
	private void buildSkillList(int memberIndex) {
		this.skillList = new ScrollList(115, 120);
		this.skillIndices = new Vector();
		this.skillList.setItemHeight(23);
		this.skillList.setColumnAnchors(new int[]{36});
		this.skillList.setColumnTypes(new int[]{0});
		this.skillList.setWidths(new int[]{110});

		for(int i = 0; i < saveData.heroes[memberIndex].skills.getSize(); ++i) {
			int skillId = ((Integer)saveData.heroes[memberIndex].skills.get(i)).intValue();
			this.skillIndices.addElement(saveData.heroes[memberIndex].skills.get(i));
			ItemSlots row = new ItemSlots(2);
			row.setItem(0, GameData.skills[skillId].name);
			this.skillList.addItem(row);
		}

		if (this.skillIndices.size() > 0) {
			this.textBox.setText(GameData.skills[((Integer)this.skillIndices.firstElement()).intValue()].description + "  ");
			return;
		}

		this.textBox.setText("");
	}

	/**
	 * Up and down move equipSlot through 0..4 with wrap-around and show the equipped piece's
	 * description. Confirm loads that slot's candidates for the member's race and opens the list.
	 */
	private void updateEquipSlots() {
		if (KeyState.consumeKey(2304)) {
			++this.equipSlot;
			if (this.equipSlot > 4) {
				this.equipSlot = 0;
			}

			this.showEquipDescription();
		}

		if (KeyState.consumeKey(1028)) {
			--this.equipSlot;
			if (this.equipSlot < 0) {
				this.equipSlot = 4;
			}

			this.showEquipDescription();
		}

		if (KeyState.consumeKey(49184)) {
			this.loadEquipList(saveData.heroes[this.charIndex].race, this.equipSlot);
			this.showEquipDescription();
			this.setState((byte)11);
		}
	}

	/**
	 * Every state change goes through here unless the state is assigned directly. stateTimer
	 * restarts at 0, and some states refresh the text box or rebuild a list on entry.
	 */
	private void setState(byte newState) {
		this.stateTimer = 0;
		this.state = newState;
		switch(this.state) {
		case 1:
			this.showEquipDescription();
			return;
		case 2:
			if (this.itemIndices.size() > 0) {
				this.textBox.setText(GameData.items[((Integer)this.itemIndices.firstElement()).intValue()].text + "  ");
				break;
			}

			this.textBox.setText("\u6ca1\u6709\u7269\u54c1");
			return;
		case 6:
			this.showRecordHint();
			return;
		case 11:
			// With no candidates the text says so. Otherwise it shows the description of the row
			// equipList has selected.
			if (this.equipIndices.size() == 0) {
				this.textBox.setText("\u65e0\u53ef\u66f4\u6362\u88c5\u5907");
				break;
			}

			this.textBox.setText(GameData.equipment[((Integer)this.equipIndices.elementAt(this.equipList.selected)).intValue()].description + "  ");
			return;
		case 23:
			this.stateTimer = 0;
			return;
		// Entering the member screen rebuilds the skill list for charIndex, so it reflects the
		// member chosen on the party tab.
		case 24:
			this.buildSkillList(this.charIndex);
			break;
		default:
			break;
		}
	}

	private void showEquipDescription() {
		// A negative part id marks an empty slot, which gets the "no equipment" text instead of a
		// description.
		if (saveData.heroes[this.charIndex].partIds[this.equipSlot] < 0) {
			this.textBox.setText("\u6ca1\u6709\u88c5\u5907");
			return;
		}

		this.textBox.setText(GameData.equipment[saveData.heroes[this.charIndex].partIds[this.equipSlot]].description + "  ");
	}

	private void showItemDescription() {
		if (this.itemIndices.size() == 0) {
			this.textBox.setText("\u6ca1\u6709\u7269\u54c1");
			return;
		}

		this.textBox.setText(GameData.items[((Integer)this.itemIndices.elementAt(this.inventoryList.selected)).intValue()].text + "  ");
	}

	/**
	 * Only an empty record changes the text. A used record leaves whatever text was shown before.
	 */
	private void showRecordHint() {
		new StringBuffer().append("\u8bb0\u5f55").append(this.recordIndex + 1).toString();
		if (!GameState.saveSlots[this.recordIndex].enabled && this.textBox != null) {
			this.textBox.setText("\u8bb0\u5f55\u4e3a\u7a7a");
		}
	}

	/**
	 * Reloads all shared art and rebinds SaveData to the global party, item and equipment arrays.
	 * Both SaveData and GameState then refer to the same arrays, so changes made in the menu apply
	 * to the game directly.
	 */
	public final void reset() {
		saveData = new SaveData();
		this.numBgImage = GameUtil.loadImage("/common/numbg.png");
		Image menuImage = GameUtil.loadImage("/common/menuMotion0.png");
		Image[] anim0Images = new Image[1];
		anim0Images[0] = menuImage;
		this.menuAnim0 = new SpriteAnimation("/common/menuMotion0.anu", anim0Images);
		this.menuAnim0.setPosition(120, 160);
		this.menuAnim0.renderer.setLoopFrame(-1);
		// The header animation draws the strip at the top of the screen. drawHeader() paints it
		// over the tiled black band.
		Image[] headerImages = new Image[1];
		headerImages[0] = GameUtil.loadImage("/fight/motion2.png");
		this.headerAnim = new SpriteAnimation("/fight/motion0.anu", headerImages);
		this.headerAnim.setPosition(118, 0);
		this.headerAnim.renderer.setLoopFrame(-1);

		// Only the local array's slots are cleared; headerAnim keeps its own reference from
		// construction.
		for(int i = 0; i < headerImages.length; ++i) {
			headerImages[i] = null;
		}

		this.blackImage = GameUtil.loadImage("/fight/black.png");
		Image[] anim1Images = new Image[3];
		anim1Images[0] = GameUtil.loadImage("/fight/motion0.png");
		anim1Images[1] = GameUtil.loadImage("/fight/motion2.png");
		anim1Images[2] = menuImage;
		this.menuAnim1 = new SpriteAnimation("/common/menuMotion1.anu", anim1Images);
		this.menuAnim1.setPosition(120, 60);
		this.menuAnim1.renderer.setLoopFrame(-1);
		Image[] anim2Images = new Image[1];
		anim2Images[0] = menuImage;
		this.menuAnim2 = new SpriteAnimation("/common/menuMotion2.anu", anim2Images);
		this.menuAnim2.setPosition(120, 160);
		this.menuAnim2.renderer.setLoopFrame(-1);
		// Five portraits, loaded from tx0 to tx4, indexed by each hero's heroIndex, so heroIndex
		// must be 0..4 for the draw code.
		this.portraitImages = new Image[5];

		for(int i = 0; i < this.portraitImages.length; ++i) {
			this.portraitImages[i] = GameUtil.loadImage("/common/tx" + i + ".png");
		}

		this.moneyImage = GameUtil.loadImage("/common/money.png");
		this.attrImage = GameUtil.loadImage("/common/shuxing.png");
		this.hpNumImage = GameUtil.loadImage("/common/menuHpNum.png");
		this.mpNumImage = GameUtil.loadImage("/common/menuMpNum.png");
		this.expNumImage = GameUtil.loadImage("/common/menuExpNum.png");
		this.num03Image = GameUtil.loadImage("/common/num03.png");
		this.hpSemiImage = GameUtil.loadImage("/common/menuHpSemi.png");
		this.mpSemiImage = GameUtil.loadImage("/common/menuMpSemi.png");
		this.expSemiImage = GameUtil.loadImage("/common/menuExpSemi.png");
		this.upArrowImage = GameUtil.loadImage("/common/upArrow.png");
		this.downArrowImage = GameUtil.loadImage("/common/downArrow.png");
		highlightImage = GameUtil.loadImage("/fight/motion1.png");
		this.numImage = GameUtil.loadImage("/common/num.png");
		this.numSmallImage = GameUtil.loadImage("/common/num04.png");
		this.semiImage = GameUtil.loadImage("/common/semi.png");
		this.colonImage = GameUtil.loadImage("/common/maohao.png");
		this.panelX = 32;
		this.panelY = 57;
		this.helpText = new HelpText(125, 110, "/help.txt", (byte)0);
		if (100 - GameState.variables[0] > QuestScript.storyLines.length - 1) {
			this.noticeText = new HelpText(125, 110, "");
		} else {
			this.noticeText = new HelpText(125, 110, QuestScript.storyLines[100 - GameState.variables[0]]);
		}

		this.textBox = new ScrollingText(5, 2, 227, 25);
		saveData.inParty = GameState.inParty;
		saveData.heroes = GameState.heroes;
		saveData.itemCounts = GameState.itemCounts;
		saveData.equipCounts = GameState.equipCounts;
		this.boxPainter = new BoxPainter();
		this.buildItemList();
		// The skill list starts with member 0. Entering state 24 rebuilds it for the chosen
		// member.
		this.buildSkillList(0);
		this.tabIndex = 1;
		this.tick = 0;
		// Starts the sound screen from the current game setting, so opening and backing out
		// changes nothing.
		this.soundOn = GameState.musicEnabled;
	}

	/**
	 * Restricts drawing to the top 32 rows and tiles blackImage in a 20 by 2 grid of 20-pixel
	 * cells. That grid covers more than the clip, so the band is fully black. The clip is then
	 * reset to the full 240 by 320 screen before the animation is drawn on top.
	 */
	private void drawHeader(Graphics g) {
		g.setClip(0, 0, 240, 32);

		for(int i = 0; i < 20; ++i) {
			for(int j = 0; j < 2; ++j) {
				g.drawImage(this.blackImage, 0 + i * 20, 0 + j * 20, 20);
			}
		}

		g.setClip(0, 0, 240, 320);
		this.headerAnim.render(g);
	}
}
