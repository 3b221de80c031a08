package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A paged, scrollable list of item rows.
 */
public final class ActionBar {
    public int selected;
    public int itemCount;
    private Image background;
    private Image sheet;
    private int[] itemTypes;
    private int[] itemWidths;
    private int[] itemHeights;
    private int rowSize;
    private int rowsPerPage;
    private int rowHeight;
    private int page;
    private int firstVisible;
    private ChainList items = new ChainList();

    public ActionBar(int count, int x, int y, int[] itemTypes, int[] itemWidths, int[] itemHeights, Image sheet) {
        this.rowHeight = 140;
        // Must follow the rowHeight assignment, since it derives rowsPerPage from it: 140 / 20
        // gives 7 rows.
        setRowSize(20);
        setItemTypes(itemTypes);
        setItemWidths(itemWidths);
        setItemHeights(itemHeights);
        this.sheet = sheet;
        this.background = GameUtil.loadImage("/fight/motion1.png");
    }

    public ActionBar(int count, int height, Image img) {
        rowHeight = height;
        sheet = img;
        background = GameUtil.loadImage("/fight/motion1.png");
    }

    public final int getCount() {
        return items.getSize();
    }

    public final void setItemTypes(int[] types) {
        itemTypes = types;
        itemCount = types.length;
    }

    public final void setItemWidths(int[] widths) {
        itemWidths = widths;
    }

    public final void setItemHeights(int[] heights) {
        itemHeights = heights;
    }

    public final void setRowSize(int n) {
        rowSize = n;
        // Integer division; any leftover height below a full row stays unused.
        rowsPerPage = rowHeight / rowSize;
    }

    public final void addItem(ItemSlots item) {
        items.accept(item);
    }

    public final void selectPrevious() {
        // Stops at 0; moving above the page start goes back a whole page.
        selected -= selected > 0 ? 1 : 0;
        firstVisible = selected < firstVisible ? selected : firstVisible;
        if (selected < page * rowsPerPage) {
            page--;
            if (page < 0) {
                page = 0;
            }
            firstVisible = page * rowsPerPage;
        }
    }

    public final void selectNext() {
        // Stops at the last item; moving past the page end opens the next page.
        selected += selected < items.getSize() - 1 ? 1 : 0;
        if (selected >= (page + 1) * rowsPerPage) {
            page++;
            firstVisible = page * rowsPerPage;
        }
    }

    /**
     * Draws all the visible items in the list
     *
     * @param X16 x coordinate of top-left corner
     * @param Y16 y coordinate of top-left corner
     */
    public final void paintList(Graphics g, int X16, int Y16, boolean selectable) {
        int rowX, rowY;
        // Number of full pages. A page before the last shows rowsPerPage rows, otherwise the
        // remainder.
        int ACTs = items.getSize() / rowsPerPage;
        // With 10 items and 7 per page, page 0 shows 7 rows and page 1 shows 3.
        int rPP = ((ACTs > page) ? rowsPerPage : (items.getSize() % rowsPerPage));
        // Nothing is drawn when the current page holds no rows, for example in an empty list.
        if (rPP <= 0) {
            return;
        }

        // Rows are rowSize + 3 apart, that is 23 pixels for a rowSize of 20.
        rowY = Y16 + ((selected - firstVisible) * (rowSize + 3));
        rowX = X16;

        // Draw the cursor behind the selected row
        if (background != null) {
            g.drawImage(background, rowX, rowY, 20);
            // The cursor is the 79-pixel image plus its mirror, making a 158-pixel bar.
            g.drawRegion(background, 0, 0, 79, 20, Sprite.TRANS_MIRROR, rowX + 79, rowY, 20);
        }

        ItemSlots tSlot;
        g.setColor(0xFFFFFF);
        for (int t = 0; t < rPP; t++) {
            // Grab this slot from the list.
            tSlot = (ItemSlots) items.get(t + firstVisible);
            // White text on other rows; the selected row draws in black over the cursor.
            g.setColor(0xFFFFFF);
            if ((t + firstVisible) == selected) {
                g.setColor(0x000000);
            }

            // top of the row rendered
            int itemH = Y16 + ((rowSize + 3) * t);

            int tBaseY16 = itemH - 1;
            int tDrawX16 = X16;

            int tDrawWidth;
            int tAnchor;
            int tAlign;
            int tDrawX17;
            int tDrawY17;

            // Loop through each of the columns.
            int i;
            for (i = 0; i < itemCount; i++) {
                tDrawWidth = itemWidths[i];
                tAnchor = itemHeights[i];

                tDrawX17 = tDrawX16;
                // 0x0D masks the horizontal anchor bits (LEFT, HCENTER, RIGHT) of the column's
                // anchor.
                if ((tAlign = (tAnchor & 0x0D)) == Graphics.HCENTER) {
                    tDrawX17 += tDrawWidth / 2;
                } else if (tAlign == Graphics.RIGHT) {
                    tDrawX17 += tDrawWidth;
                }

                tDrawY17 = tBaseY16;
                // 0x32 masks the vertical anchor bits (TOP, VCENTER, BOTTOM).
                if ((tAlign = (tAnchor & 0x32)) == Graphics.VCENTER) {
                    tDrawY17 += rowSize / 2;
                } else if (tAlign == Graphics.BOTTOM) {
                    tDrawY17 += rowSize;
                }

                // Columns of type 2 take no horizontal space
                if (itemTypes[i] != 2) {
                    tDrawX16 += tDrawWidth;
                }

                // A type 3 column after a type 2 column is skipped while that column's value is positive
                if (itemTypes[i] == 3 && i - 1 >= 0 && itemTypes[i - 1] == 2
                        && ((Integer) tSlot.items[i - 1]).intValue() > 0) {
                    continue;
                }

                // itemHeights holds each column's text anchor and is passed on as such.
                tSlot.drawItem(g, i, itemTypes[i], tDrawX17, tDrawY17, itemHeights[i], sheet);
            }
        }
    }
}
