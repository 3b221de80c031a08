/*
 * Runs a shop screen with a buy tab and a sell tab that both act on the shared GameState gold,
 * itemCounts and equipCounts. The static shopData must be assigned and reset() called before
 * update() or draw() run: reset() loads the images, builds the sell side from what the player owns
 * and the buy side from shopData's parallel arrays, and paints the offscreen list panel. update()
 * runs a small state machine: browsing (state 0) leads to a buy quantity picker (1) or a sell
 * quantity picker (2), and confirming a picker calls transact, rebuilds the sell side and repaints
 * the panel. draw() reads the same fields to show the panel, gold, ticker message and picker
 * dialog, and phase 1 replaces all of this with a pause screen.
 */
package unnamed;

import cn.com.garrevel.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScene implements Renderable {
    /**
     * Shared shop definition that reset() reads: priceRate plus the parallel kinds, indexes and
     * prices arrays that describe each entry offered for sale.
     */
    public static ShopData shopData;

    private Renderable parentScene;

    /**
     * Percentage applied to base prices on the sell side, copied from shopData in reset(); for
     * example, a base price of 35 at a rate of 50 gives 35 * 50 / 100 = 17 after integer division.
     */
    private int priceRate;
    /**
     * currentList is always either buyList or sellList, chosen by tabIndex in refreshPanel; each
     * list's rows are added in step with the matching ChainList, so the list's cursor also indexes
     * the right MotionLoader.
     */
    private ScrollList currentList, buyList, sellList;
    /**
     * Column layouts passed to ScrollList: buy rows are icon, name and price. Sell rows are icon,
     * count, name and price, which is why the sell arrays have four entries and the buy arrays
     * three.
     */
    private int[] buyColumns = {1, 0, 2};
    private int[] buyWidths = {20, 120, 20};
    private int[] buyAnchors = {20, 20, 20};

    private int[] sellColumns = {1, 2, 0, 2};
    private int[] sellWidths = {20, 20, 80, 50};
    private int[] sellAnchors = {20, 20, 36, 10};

    private ChainList sellItems, buyItems;
    private ChainList currentItems;
    /**
     * 0 selects the buy side and 1 the sell side; it is also passed to transact as the buying
     * flag.
     */
    private int tabIndex;
    private Image numberFont, countFont;
    private Image buyIcon, sellIcon;
    private Image panelImage;
    private Graphics panelGraphics;
    private BoxPainter panel;
    /**
     * Pixel offset of the ticker message, lowered by 2 on each update and put back to 0 by draw()
     * once one full copy of the text has scrolled past.
     */
    private int scrollOffset;
    private String message = "";
    private Image goldIcon;
    /**
     * 0 means browsing, 1 the buy quantity picker and 2 the sell quantity picker; draw() shows a
     * picker dialog for 1 and 2.
     */
    private int state;
    /**
     * Quantities chosen in the pickers; each starts at 1 when its picker opens, can go down to 0,
     * and is what transact adds to or takes from the owned count.
     */
    private int sellCount, buyCount;
    /**
     * Unit price times the current quantity, recomputed on every quantity change so the dialog
     * always shows the live figure.
     */
    private int totalCost;
    private SpriteView arrowCursor;
    /**
     * Vertical offset from 0 to 3 that moves the picker arrows apart and together.
     */
    private int cursorBob;
    private boolean cursorDown;

    /**
     * 0 is the normal shop and 1 is the pause screen, which waits for any key.
     */
    private byte phase;

    public ShopScene(Renderable next) {
        this.parentScene = next;
        this.state = 0;
    }

    /**
     * Rebuilds only the sell side from scratch, so it also runs after each trade to pick up new
     * counts. It adds a row only for owned entries with a positive base price, items first and
     * then equipment. Each MotionLoader is added in the same iteration as its row, which keeps
     * sellItems and sellList in the same order.
     */
    private void buildLists() {
        ItemSlots row;
        this.sellItems = new ChainList();
        this.sellList = new ScrollList(150, 120, 22, this.sellColumns, this.sellWidths, this.sellAnchors);
        int i;
        for (i = 0; i < GameState.itemCounts.length; i++) {
            if (GameState.itemCounts[i] > 0 && GameData.items[i].price > 0) {
                // The MotionLoader stores the already reduced sell price, so the pickers and
                // transact use that price and never read the base price again.
                this.sellItems.accept(new MotionLoader(this, (byte) 0, i, GameData.items[i].price * this.priceRate / 100));
                row = new ItemSlots(this.sellList.columnCount);
                Image image = MediaLoader.getImage(4, GameData.items[i].icon);
                String name = GameData.items[i].caption;
                int price = GameData.items[i].price * this.priceRate / 100;
                row.setItem(0, image);
                row.setItemWithImage(1, new Integer(GameState.itemCounts[i]), this.countFont);
                row.setItem(2, name);
                row.setItemWithImage(3, new Integer(price), this.numberFont);
                this.sellList.addItem(row);
            }
        }
        for (i = 0; i < GameState.equipCounts.length; i++) {
            if (GameState.equipCounts[i] > 0 && GameData.equipment[i].price > 0) {
                this.sellItems.accept(new MotionLoader(this, (byte) 1, i, GameData.equipment[i].price * this.priceRate / 100));
                row = new ItemSlots(this.sellList.columnCount);
                Image image = MediaLoader.getImage(4, GameData.equipment[i].icon);
                String name = GameData.equipment[i].name;
                int price = GameData.equipment[i].price * this.priceRate / 100;
                row.setItem(0, image);
                row.setItemWithImage(1, new Integer(GameState.equipCounts[i]), this.countFont);
                row.setItem(2, name);
                row.setItemWithImage(3, new Integer(price), this.numberFont);
                this.sellList.addItem(row);
            }
        }
    }

    /**
     * amount is the total gold involved and is only checked when buying; the change to the owned
     * count comes from buyCount or sellCount, not from amount. A purchase that costs more than the
     * gold on hand only shows a message and changes nothing.
     */
    private void transact(int kind, int index, int amount, boolean buying) {
        if (buying && GameState.gold < amount) {
            GameState.messageActive = true;
            GameState.messageBox = new DialogBubble("你没有足够的金钱");
            return;
        }
        // For example, buying 3 at 20 each with 100 gold passes amount 60, leaving 40 gold and
        // adding 3 to the count; selling adds amount instead.
        GameState.gold += buying ? -amount : amount;
        switch (kind) {
            case 0:
                // kind 0 indexes itemCounts and kind 1 indexes equipCounts; any other kind changes
                // gold but no count.
                GameState.itemCounts[index] += buying ? this.buyCount : -this.sellCount;
                break;
            case 1:
                GameState.equipCounts[index] += buying ? this.buyCount : -this.sellCount;
                break;
        }
        GameState.messageActive = true;
        // The confirmation names the entry and the quantity and is still shown when the quantity
        // is 0, in which case gold and counts are left unchanged.
        GameState.messageBox = new DialogBubble("你" + (buying ? "购买" : "卖出") + "了/C[4E0C05]" + (kind == 0 ? GameData.items[index].caption : GameData.equipment[index].name) + "X" + (buying ? this.buyCount : this.sellCount));
    }

    /**
     * Called once per frame. Input only reaches the state machine when no message box is showing,
     * and each branch returns or breaks as soon as it has acted.
     */
    public final void update() {
        switch (this.phase) {
            case 0:
                if (GameState.musicEnabled) {
                    // While sound is on, the current music track keeps playing; otherwise the
                    // music is stopped.
                    GameState.music.play(GameState.music.track);
                } else {
                    GameState.music.stop();
                }
                // While a message box is up it takes every update, so no key reaches the shop
                // until GameState.messageActive is cleared.
                if (GameState.messageActive) {
                    GameState.messageBox.update();
                    return;
                }
                this.scrollOffset -= 2;
                // bob the arrow cursor up and down
                if (!this.cursorDown) {
                    // The offset climbs 0, 1, 2, 3, holds for one frame while the direction flips,
                    // then falls back to 0, giving a cycle of eight updates.
                    if (this.cursorBob < 3) {
                        this.cursorBob++;
                    } else {
                        this.cursorDown = true;
                    }
                } else if (this.cursorBob > 0) {
                    this.cursorBob--;
                } else {
                    this.cursorDown = false;
                }
                // The three states read keys by fixed key codes; in state 0 several codes are
                // checked in turn, so more than one of them can act in the same frame.
                switch (this.state) {
                    case 0:
                        // Leaving clears the inShop flag, drops the shared background image and
                        // puts parentScene back as the active scene.
                        if (KeyState.consumeKey(65536)) {
                            GameState.inShop = false;
                            ShopData.backgroundImage = null;
                            GameCanvas.scene = this.parentScene;
                            return;
                        }
                        // Switching to the buy side resets the list and repaints it; refreshPanel
                        // is what actually swaps currentItems and currentList to the buy side.
                        if (KeyState.consumeKey(4112)) {
                            this.tabIndex = 0;
                            this.currentList.reset();
                            this.refreshPanel(this.panelGraphics);
                            // An empty list shows a no-items message and skips reading an entry,
                            // since the cursor would have nothing to point at.
                            if (this.currentItems.getSize() <= 0) {
                                this.message = "无道具";
                                return;
                            }
                            // The cursor of currentList indexes currentItems directly, because
                            // both were filled in the same order.
                            MotionLoader item = (MotionLoader) this.currentItems.get(this.currentList.cursor);
                            this.message = itemDescription(item.index, item.kind);
                        }
                        if (KeyState.consumeKey(8256)) {
                            this.tabIndex = 1;
                            this.currentList.reset();
                            this.refreshPanel(this.panelGraphics);
                            if (this.currentItems.getSize() <= 0) {
                                this.message = "无道具";
                                return;
                            }
                            MotionLoader item = (MotionLoader) this.currentItems.get(this.currentList.cursor);
                            this.message = itemDescription(item.index, item.kind);
                        }
                        // Select key: opens the quantity picker, on a list that is not empty.
                        // Buying is refused up front if even one unit costs more than the gold on
                        // hand.
                        if (KeyState.consumeKey(49184) && this.currentItems.getSize() > 0) {
                            if (this.tabIndex == 0) {
                                MotionLoader item = (MotionLoader) this.currentItems.get(this.currentList.cursor);
                                // On the buy tab, item.price holds the unit price taken from
                                // shopData.prices.
                                if (GameState.gold < item.price) {
                                    GameState.messageActive = true;
                                    GameState.messageBox = new DialogBubble("你没有足够的金钱");
                                    return;
                                }
                            }
                            // The tab decides which picker opens: buying goes to state 1 and
                            // selling to state 2.
                            this.state = this.tabIndex == 0 ? 1 : 2;
                            switch (this.state) {
                                case 1:
                                    this.message = "上下方向键增减数量";
                                    this.buyCount = 1;
                                    this.totalCost = ((MotionLoader) this.currentItems.get(this.currentList.cursor)).price * this.buyCount;
                                    break;
                                case 2:
                                    this.message = "上下方向键增减数量";
                                    this.sellCount = 1;
                                    this.totalCost = ((MotionLoader) this.currentItems.get(this.currentList.cursor)).price * this.sellCount;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The panel is repainted before the empty check so the image still matches
                        // the list when the break leaves the state switch early.
                        if (KeyState.consumeKey(1028)) {
                            this.refreshPanel(this.panelGraphics);
                            // This break exits the state switch, not just the if, so the remaining
                            // key checks for this frame are skipped.
                            if (this.currentItems.getSize() <= 0) {
                                break;
                            }
                            this.currentList.moveUp();
                            MotionLoader item = (MotionLoader) this.currentItems.get(this.currentList.cursor);
                            this.message = itemDescription(item.index, item.kind);
                            this.refreshPanel(this.panelGraphics);
                        }
                        if (KeyState.consumeKey(2304) && this.currentItems.getSize() > 0) {
                            this.currentList.moveDown();
                            MotionLoader item = (MotionLoader) this.currentItems.get(this.currentList.cursor);
                            this.message = itemDescription(item.index, item.kind);
                            this.refreshPanel(this.panelGraphics);
                            return;
                        }
                        break;
                    case 1: {
                        // wasPressed is used here instead of consumeKey, so the quantity changes
                        // while the key is pressed. The count only rises if one more unit is still
                        // affordable; for example, at price 30 with 100 gold and buyCount 3, 30 *
                        // 4 = 120 exceeds 100, so the count stays 3.
                        if (KeyState.wasPressed(1028) && shopData.prices[this.currentList.cursor] * (this.buyCount + 1) <= GameState.gold) {
                            this.buyCount++;
                            this.totalCost = ((MotionLoader) this.currentItems.get(this.currentList.cursor)).price * this.buyCount;
                        }
                        // The quantity can drop to 0 but never below it.
                        if (KeyState.wasPressed(2304) && this.buyCount > 0) {
                            this.buyCount--;
                            this.totalCost = ((MotionLoader) this.currentItems.get(this.currentList.cursor)).price * this.buyCount;
                        }
                        // Cancelling only returns to browsing; buyCount and totalCost keep their
                        // values until the picker opens again.
                        if (KeyState.consumeKey(65536)) {
                            this.state = 0;
                        }
                        // Confirming charges the unit price times buyCount and then returns to
                        // browsing.
                        if (KeyState.consumeKey(32768)) {
                            this.refreshPanel(this.panelGraphics);
                            if (this.currentItems.getSize() <= 0) {
                                this.message = "无道具";
                                return;
                            }
                            MotionLoader item = (MotionLoader) this.currentItems.get(this.currentList.cursor);
                            this.transact(item.kind, item.index, item.price * this.buyCount, this.tabIndex == 0);
                            // Only the sell side is rebuilt, since owned counts just changed; the
                            // buy side stays as reset() built it.
                            this.buildLists();
                            this.refreshPanel(this.panelGraphics);
                            this.state = 0;
                            return;
                        }
                        break;
                    }
                    case 2: {
                        if (KeyState.wasPressed(1028)) {
                            MotionLoader item = (MotionLoader) this.currentItems.get(this.currentList.cursor);
                            // The sell quantity is capped at the owned count, read from
                            // equipCounts for kind 1 and from itemCounts otherwise; with 2 owned
                            // and sellCount already 2, the press leaves it at 2.
                            if (this.sellCount < (item.kind == 1 ? GameState.equipCounts[item.index] : GameState.itemCounts[item.index])) {
                                this.sellCount++;
                            }
                            this.totalCost = item.price * this.sellCount;
                        }
                        if (KeyState.wasPressed(2304) && this.sellCount > 0) {
                            this.sellCount--;
                            this.totalCost = ((MotionLoader) this.currentItems.get(this.currentList.cursor)).price * this.sellCount;
                        }
                        if (KeyState.consumeKey(65536)) {
                            this.state = 0;
                        }
                        if (KeyState.consumeKey(32768)) {
                            this.refreshPanel(this.panelGraphics);
                            if (this.currentItems.getSize() <= 0) {
                                this.message = "无道具";
                                return;
                            }
                            MotionLoader item = (MotionLoader) this.currentItems.get(this.currentList.cursor);
                            // tabIndex is 1 on this path, so tabIndex == 0 is false and transact
                            // treats the trade as a sale.
                            this.transact(item.kind, item.index, item.price * this.sellCount, this.tabIndex == 0);
                            this.buildLists();
                            this.refreshPanel(this.panelGraphics);
                            this.state = 0;
                        }
                        break;
                    }
                }
                break;
            case 1:
                GameState.music.stop();
                // In the pause phase any pressed key returns to the shop, and KeyState.reset()
                // clears the keys so that same press is not also read as a shop command.
                if (KeyState.pressedKeys != 0) {
                    this.phase = 0;
                }
                KeyState.reset();
                break;
        }
    }

    /**
     * Gives the text shown in the message line for an entry: the item's text for kind 0, the
     * equipment description for kind 1 and an empty string for any other kind.
     */
    private static String itemDescription(int index, byte kind) {
        switch (kind) {
            case 0:
                return GameData.items[index].text;
            case 1:
                return GameData.equipment[index].description;
            default:
                return "";
        }
    }

    public final void draw(Graphics graphics) {
        graphics.setFont(Fonts.defaultFont);
        switch (this.phase) {
            case 0:
                // Anchor 20 is TOP|LEFT in MIDP, so the background is drawn from the top-left
                // corner of the screen.
                graphics.drawImage(ShopData.backgroundImage, 0, 0, 20);
                graphics.setColor(6103808);
                graphics.fillRect(120, 0, 120, 20);
                BoxPainter.drawPanel(graphics, -5, 295, 250, 25);
                // The tab that is not selected has its icon drawn first and 3 pixels lower, so the
                // panel drawn next partly covers it; the selected tab's icon is drawn after the
                // panel, 1 pixel lower, so it sits on top.
                if (this.tabIndex == 1) {
                    graphics.drawImage(this.buyIcon, 240 - this.panelImage.getWidth() >> 1, (320 - this.panelImage.getHeight() >> 1) + 3, 36);
                } else {
                    graphics.drawImage(this.sellIcon, (240 - this.panelImage.getWidth() >> 1) + 160, (320 - this.panelImage.getHeight() >> 1) + 3, 40);
                }
                // The 160x126 panel is centred on the 240x320 screen: (240 - 160) >> 1 = 40 and
                // (320 - 126) >> 1 = 97. The subtraction happens before the shift because shift
                // binds more loosely.
                graphics.drawImage(this.panelImage, 240 - this.panelImage.getWidth() >> 1, 320 - this.panelImage.getHeight() >> 1, 20);
                if (this.tabIndex == 0) {
                    graphics.drawImage(this.buyIcon, 240 - this.panelImage.getWidth() >> 1, (320 - this.panelImage.getHeight() >> 1) + 1, 36);
                } else {
                    graphics.drawImage(this.sellIcon, (240 - this.panelImage.getWidth() >> 1) + 160, (320 - this.panelImage.getHeight() >> 1) + 1, 40);
                }
                graphics.setColor(16777215);
                graphics.drawImage(this.goldIcon, 124, 6, 20);
                // Anchor 40 is BOTTOM|RIGHT, so the gold amount is right-aligned to x 236 next to
                // the gold icon.
                graphics.drawString("" + GameState.gold, 236, 18, 40);
                String s = this.message;
                int textWidth;
                // a message wider than the screen scrolls as a ticker
                if ((textWidth = Fonts.defaultFont.charsWidth(s.toCharArray(), 0, s.length())) <= 240) {
                    graphics.setColor(0);
                    graphics.drawString(s, 4, 300, 20);
                } else {
                    // Two copies are drawn textWidth + 20 apart, and the offset is put back once
                    // it passes that distance. For textWidth 300 the offset steps down by 2 to
                    // -322, which exceeds 320, and returns to 0.
                    if (-this.scrollOffset > textWidth + 20) {
                        this.scrollOffset = 0;
                    }
                    graphics.setColor(0);
                    graphics.drawString(s, 4 + this.scrollOffset, 300, 20);
                    graphics.drawString(s, 4 + this.scrollOffset + textWidth + 20, 300, 20);
                }
                // The message box is painted after the ticker so it covers the message line.
                if (GameState.messageActive) {
                    GameState.messageBox.paint(graphics);
                }
                switch (this.state) {
                    case 0:
                        break;
                    case 1: {
                        // Buy dialog: the chosen quantity, its total cost and the owned count,
                        // read from equipCounts for kind 1 and from itemCounts otherwise.
                        BoxPainter.drawPanel(graphics, 32, 110, 176, 100);
                        graphics.setColor(1118481);
                        graphics.drawString("购买数量:", 42, 135, 36);
                        graphics.drawString("花费金钱:", 42, 160, 36);
                        graphics.drawString("携带数量:", 42, 185, 36);
                        TextUtil.drawTwoStrings(graphics, "确定", "取消", 1118481, 34, 210, 206, 210, 36, 40);
                        GameUtil.drawNumber(graphics, this.numberFont, this.buyCount, 198, 130, 40, 0);
                        GameUtil.drawNumber(graphics, this.numberFont, this.totalCost, 198, 155, 40, 0);
                        MotionLoader item = (MotionLoader) this.currentItems.get(this.currentList.cursor);
                        GameUtil.drawNumber(graphics, this.numberFont, item.kind == 1 ? GameState.equipCounts[item.index] : GameState.itemCounts[item.index], 198, 180, 40, 0);
                        // The two arrow frames move apart and together with cursorBob, one going
                        // up as the other goes down.
                        this.arrowCursor.drawFrame(0, graphics, 188, 115 - this.cursorBob, false);
                        this.arrowCursor.drawFrame(1, graphics, 188, 135 + this.cursorBob, false);
                        break;
                    }
                    case 2: {
                        BoxPainter.drawPanel(graphics, 32, 110, 176, 100);
                        graphics.setColor(1118481);
                        graphics.drawString("出售数量:", 42, 135, 36);
                        graphics.drawString("获得金钱:", 42, 160, 36);
                        graphics.drawString("携带数量:", 42, 185, 36);
                        TextUtil.drawTwoStrings(graphics, "确定", "取消", 1118481, 34, 210, 206, 210, 36, 40);
                        GameUtil.drawNumber(graphics, this.numberFont, this.sellCount, 198, 130, 40, 0);
                        GameUtil.drawNumber(graphics, this.numberFont, this.totalCost, 198, 155, 40, 0);
                        MotionLoader item = (MotionLoader) this.currentItems.get(this.currentList.cursor);
                        GameUtil.drawNumber(graphics, this.numberFont, item.kind == 1 ? GameState.equipCounts[item.index] : GameState.itemCounts[item.index], 198, 180, 40, 0);
                        this.arrowCursor.drawFrame(0, graphics, 188, 115 - this.cursorBob, false);
                        this.arrowCursor.drawFrame(1, graphics, 188, 135 + this.cursorBob, false);
                        break;
                    }
                }
                break;
            // Pause screen: a black fill with two centred lines; anchor 17 is TOP|HCENTER, centred
            // on x 120.
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16711680);
                graphics.drawString("游戏暂停", 120, 145, 17);
                graphics.drawString("按任意键继续", 120, 175, 17);
                break;
        }
    }

    /**
     * draw() blits panelImage each frame rather than painting the list, so any change to the
     * cursor, the tab or the rows shows up only after this repaints the offscreen image. It first
     * reselects currentItems and currentList from tabIndex, which is how tab switches take effect.
     */
    private void refreshPanel(Graphics graphics) {
        this.currentItems = this.tabIndex == 0 ? this.buyItems : this.sellItems;
        this.currentList = this.tabIndex == 0 ? this.buyList : this.sellList;
        graphics.setFont(Fonts.defaultFont);
        BoxPainter.drawPanel(graphics, 0, 0, this.panelImage.getWidth(), this.panelImage.getHeight());
        this.currentList.paint(graphics, 3, 3);
    }

    /**
     * Loads assets and builds both lists, advancing MainMenu.progress from 0 to 100 as it goes.
     * buildLists needs priceRate set first and uses countFont and numberFont, so those assets are
     * loaded before it is called.
     */
    public final void reset() {
        MainMenu.progress = 0;
        // The arrow sprite and the two digit fonts are loaded here because the pickers and
        // buildLists need them.
        this.arrowCursor = new SpriteView("/shop/tri.png", 2, 0, 0, (byte) 0);
        this.numberFont = GameUtil.loadImage("/common/num00.png");
        this.countFont = GameUtil.loadImage("/common/num01.png");
        this.buyIcon = GameUtil.loadImage("/shop/buy.png");
        this.sellIcon = GameUtil.loadImage("/shop/sell.png");
        MainMenu.progress = 30;
        // priceRate must be set before buildLists, which computes every sell price from it.
        this.priceRate = shopData.priceRate;
        this.buildLists();
        this.buyItems = new ChainList();
        this.buyList = new ScrollList(150, 120, 22, this.buyColumns, this.buyWidths, this.buyAnchors);
        MainMenu.progress = 50;
        this.panelImage = Image.createImage(160, 126);
        this.panelGraphics = this.panelImage.getGraphics();
        this.goldIcon = GameUtil.loadImage("/common/goldfont.png");
        this.panel = new BoxPainter();
        MainMenu.progress = 70;
        ItemSlots row;
        // The buy side follows shopData entry by entry, and its length comes from prices. Each
        // entry's MotionLoader carries the listed price unchanged, so shopData.prices and buyItems
        // line up by index, which the buy picker's affordability check relies on.
        for (int i = 0; i < shopData.prices.length; i++) {
            byte kind = shopData.kinds[i];
            int index = shopData.indexes[i];
            int price = shopData.prices[i];
            // The MotionLoader is added before the switch, so it is added whatever the kind; a row
            // is only added for kinds 0 and 1.
            this.buyItems.accept(new MotionLoader(this, kind, index, price));
            switch (kind) {
                case 0: {
                    row = new ItemSlots(this.buyList.columnCount);
                    Image image = MediaLoader.getImage(4, GameData.items[index].icon);
                    String name = GameData.items[index].caption;
                    row.setItem(0, image);
                    row.setItem(1, name);
                    row.setItemWithImage(2, new Integer(price), this.numberFont);
                    this.buyList.addItem(row);
                    break;
                }
                case 1: {
                    row = new ItemSlots(this.buyList.columnCount);
                    Image image = MediaLoader.getImage(4, GameData.equipment[index].icon);
                    String name = GameData.equipment[index].name;
                    row.setItem(0, image);
                    row.setItem(1, name);
                    row.setItemWithImage(2, new Integer(price), this.numberFont);
                    this.buyList.addItem(row);
                    break;
                }
            }
        }
        // Opening on the buy side: after the panel is painted, the message line shows the
        // description of the entry under the cursor.
        this.tabIndex = 0;
        this.currentItems = this.tabIndex == 0 ? this.buyItems : this.sellItems;
        this.currentList = this.tabIndex == 0 ? this.buyList : this.sellList;
        this.refreshPanel(this.panelGraphics);
        MotionLoader item = (MotionLoader) this.currentItems.get(this.currentList.cursor);
        this.message = itemDescription(item.index, item.kind);
        MainMenu.progress = 100;
    }
}
