package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * 滚动列表
 * 
 */
public final class ScrollList {
	//列表
	private ChainList items;
	// 列数
	public int columnCount;
	// 列表区域高度
	private int listHeight;
	// 列表项宽度
	private int[] itemWidths;
	// 总宽度
	private int totalWidth;
	// 列表项高度
	public int itemHeight;
	// 列类型
	private int[] columnTypes;
	// 列锚点
	private int[] columnAnchors;
	// 选择项
	public int cursor;
	// 滚动条位置
	public int scrollOffset;
	// 可视行数
	private int visibleRows;
	
	/**
	 * 构造
	 */
	public ScrollList(int ignoredFirst, int ignoredSecond) {
		this.items = new ChainList();
		this.listHeight = 120;
		// listHeight is fixed at 120 here, and itemHeight, column types, widths and anchors are
		// left unset, so they must be set before painting. Also replaces the shared
		// highlight image in SaveMenu.
		SaveMenu.highlightImage = GameUtil.loadImage("/fight/motion1.png");
	}
	/**
	 * 构造列表
	 * @param ignored  未使用
	 * @param listSize  列表尺寸
	 * @param itemHeight 项高度
	 * @param columnTypes  列类型
	 * @param itemWidths  项宽度
	 * @param columnAnchors 列锚点
	 */
	public ScrollList(int ignored, int listSize,
			int itemHeight,
			int[] columnTypes,
			int[] itemWidths,
			int[] columnAnchors) {
		this.items = new ChainList();
		this.listHeight = listSize;
		setItemHeight(itemHeight);
		setColumnTypes(columnTypes);
		setWidths(itemWidths);
		setColumnAnchors(columnAnchors);
		SaveMenu.highlightImage = GameUtil.loadImage("/fight/motion1.png");
	}
	/**
	 * 列表长度
	 * @return 列表长度
	 */
	public final int size() {
		return this.items.getSize();
	}
	/**
	 * 设置列类型
	 * @param columnTypes 列类型
	 */
	public final void setColumnTypes(int[] columnTypes) {
		this.columnTypes = columnTypes;
		// columnCount follows the type array length, so the widths and anchors arrays must be at
		// least that long.
		this.columnCount = this.columnTypes.length;
	}

	/**
	 * 设置项宽度
	 * @param itemWidths 项宽度
	 */
	public final void setWidths(int[] itemWidths) {
		this.itemWidths = itemWidths;
		int total = 0; 		
        for (int i = 0; i < this.itemWidths.length; i++) 
            total += this.itemWidths[i];
        this.totalWidth = total;				
	}
	/**
	 * 设置项锚点标志
	 * @param columnAnchors 列锚点
	 */
	public final void setColumnAnchors (int[] columnAnchors) {
		this.columnAnchors = columnAnchors;
	}
	/**
	 * 计算可视长度
	 * @param itemHeight 项高度
	 */
	public final void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
		// Integer division; for example 120 / 20 gives 6 visible rows, and an itemHeight of 0
		// throws.
		this.visibleRows = this.listHeight / this.itemHeight;
	}
	/**
	 * 添加列表项
	 * @param item 列表项
	 */
	public final void addItem(ItemSlots item) {
		this.items.accept(item);
	}
	/**
	 * 复位滚动条
	 */
	public final void reset() {
		this.scrollOffset = 0;
		this.cursor = 0;
	}
	/**
	 * 选择上一项
	 */
	public final void moveUp() {
		// The cursor stops at 0, and the view scrolls up only when the cursor moves above the
		// first visible row.
		this.cursor -= this.cursor > 0 ? 1 : 0;
		this.scrollOffset = this.cursor < this.scrollOffset ? this.cursor
				: this.scrollOffset;
	}
	/**
	 * 选择下一项
	 */
	public final void moveDown() {
		this.cursor += this.cursor < items.getSize() - 1 ? 1 : 0;
		// The offset is recomputed from the cursor, so the cursor ends up on the bottom row:
		// cursor 7 with 6 visible rows gives offset 2.
		this.scrollOffset = this.cursor > this.visibleRows - 1 ? this.cursor
				- this.visibleRows + 1 : 0;
	}
	/**
	 * 绘制列表和滚动条（固定从左上角偏移3处绘制，x、y未使用）
	 */
	public final void paint(Graphics g, int x, int y) {
		int lines = items.getSize() < this.visibleRows ? items.getSize()
				: this.visibleRows;
		if (lines <= 0) {
			return;
		}
		if (items.getSize() > this.visibleRows) {
			// The scrollbar is shown only when there are more items than rows, and it sits just
			// right of the summed column widths.
			paintScrollbar(g, 3 + this.totalWidth, 3);
		}
		g.setColor(0xffffff);
		for (int i = 0; i < lines; i++) {
			g.setColor(255, 255, 255);
			// 选择框
			if (this.cursor - this.scrollOffset == i) {
				g.drawRegion(SaveMenu.highlightImage, 0, 0, 79, 20,
						0, -1, 3 + (this.cursor - this.scrollOffset)
								* this.itemHeight, Graphics.TOP
								| Graphics.LEFT);
				// The same 79-pixel highlight is drawn mirrored at x 78, which gives one symmetric
				// bar about 157 pixels wide.
				g.drawRegion(SaveMenu.highlightImage, 0, 0, 79, 20, Sprite.TRANS_MIRROR, 78, 3 + (this.cursor - this.scrollOffset)
						* this.itemHeight, Graphics.TOP
						| Graphics.LEFT);
				g.setColor(0, 0, 0);
			}
			// 项
			paintItems(g, itemAt(i + this.scrollOffset), 3, 3 + this.itemHeight * i);
		}
	}
	/**
	 * 绘制列表项
	 */
	public final void paintItems(Graphics g, ItemSlots item, int x, int y) {
		//项水平起点
		int xPos = x;
		// 项绘制横坐标
		int drawX;
		// 项绘制纵坐标
		int drawY;
		// 项宽度
		int width;
		// 项高度
		int height;
		// 水平锚
		int hAnchor;
		// 垂直锚
		int vAnchor;
		for (int i = 0; i < columnCount; i++) {
			// 项宽度
			width = itemWidths[i];
			// 水平锚
			hAnchor = columnAnchors[i] & 13;
			drawX = hAnchor == Graphics.HCENTER ? xPos + width / 2
					: hAnchor == Graphics.RIGHT ? xPos + width
					: xPos;  // 水平锚

			// 项高度
			height = itemHeight;
			// 垂直锚
			vAnchor = columnAnchors[i] & 50;
			drawY = vAnchor == Graphics.VCENTER ? y + height / 2
					: vAnchor == Graphics.BOTTOM ? y + height
					: y;
			// 偏移
			xPos += itemWidths[i];
			item.drawItem(g, i, columnTypes[i], drawX, drawY, columnAnchors[i], null);
		}
	}
	/**
	 * 绘制滚动条
	 */
	private void paintScrollbar(Graphics g, int x, int y) {
		int barHeight = this.itemHeight * this.visibleRows;
		g.setColor(0);
		g.fillRect(x, y, 4, barHeight);
		g.setColor(0xffffff);
		g.fillRect(x + 1, y, 2, barHeight);
		g.setColor(0x914110);
		// Thumb position and length are scaled by rows over items; for example 6 rows of 20 pixels
		// with 12 items give a 60-pixel thumb.
		g.fillRect(x, y + this.scrollOffset * barHeight / items.getSize(), 4, barHeight
				* this.visibleRows / items.getSize());
	}
	/**
	 * 设置颜色，需要时绘制滚动条
	 * @return 数量
	 */
	public final int drawBackground(Graphics g, int x, int y) {
		// 可见行数
		int lines = items.getSize() < this.visibleRows ? items.getSize()
				: this.visibleRows;
		if (lines <= 0) {
			return 0;
		}
		g.setColor(0xd66416);
		if (items.getSize() > this.visibleRows) {
			paintScrollbar(g, x + this.totalWidth, y);
		}
		return lines;
	}

	public final ItemSlots itemAt(int index) {
		return (ItemSlots) this.items.get(index);
	}
}
