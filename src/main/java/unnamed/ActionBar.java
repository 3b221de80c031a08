package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A paged, scrollable list of item rows.
 */
public final class ActionBar {
    public int selected;
    public int columnCount;
    private Image cursorImage;
    private Image numberBackImage;
    private int[] columnTypes;
    private int[] columnWidths;
    private int[] columnAnchors;
    private int rowSize;
    private int rowsPerPage;
    private int listHeight;
    private int page;
    private int firstVisible;
    private ChainList items = new ChainList();

    public ActionBar(int count, int x, int y, int[] columnTypes, int[] columnWidths, int[] columnAnchors, Image numberBackImage) {
        this.listHeight = 140;
        // Must follow the listHeight assignment, since it derives rowsPerPage from it: 140 / 20
        // gives 7 rows.
        setRowSize(20);
        setColumnTypes(columnTypes);
        setColumnWidths(columnWidths);
        setColumnAnchors(columnAnchors);
        this.numberBackImage = numberBackImage;
        this.cursorImage = GameUtil.loadImage("/fight/motion1.png");
    }

    public ActionBar(int count, int height, Image numberBackImage) {
        listHeight = height;
        this.numberBackImage = numberBackImage;
        cursorImage = GameUtil.loadImage("/fight/motion1.png");
    }

    public final int getCount() {
        return items.getSize();
    }

    public final void setColumnTypes(int[] types) {
        columnTypes = types;
        columnCount = types.length;
    }

    public final void setColumnWidths(int[] widths) {
        columnWidths = widths;
    }

    public final void setColumnAnchors(int[] anchors) {
        columnAnchors = anchors;
    }

    public final void setRowSize(int size) {
        rowSize = size;
        // Integer division; any leftover height below a full row stays unused.
        rowsPerPage = listHeight / rowSize;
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
     * @param x x coordinate of top-left corner
     * @param y y coordinate of top-left corner
     */
    public final void paintList(Graphics g, int x, int y, boolean selectable) {
        int cursorX, cursorY;
        // Number of full pages. A page before the last shows rowsPerPage rows, otherwise the
        // remainder.
        int fullPages = items.getSize() / rowsPerPage;
        // With 10 items and 7 per page, page 0 shows 7 rows and page 1 shows 3.
        int rowsShown = ((fullPages > page) ? rowsPerPage : (items.getSize() % rowsPerPage));
        // Nothing is drawn when the current page holds no rows, for example in an empty list.
        if (rowsShown <= 0) {
            return;
        }

        // Rows are rowSize + 3 apart, that is 23 pixels for a rowSize of 20.
        cursorY = y + ((selected - firstVisible) * (rowSize + 3));
        cursorX = x;

        // Draw the cursor behind the selected row
        if (cursorImage != null) {
            g.drawImage(cursorImage, cursorX, cursorY, 20);
            // The cursor is the 79-pixel image plus its mirror, making a 158-pixel bar.
            g.drawRegion(cursorImage, 0, 0, 79, 20, Sprite.TRANS_MIRROR, cursorX + 79, cursorY, 20);
        }

        ItemSlots item;
        g.setColor(0xFFFFFF);
        for (int row = 0; row < rowsShown; row++) {
            // Grab this row's item from the list.
            item = (ItemSlots) items.get(row + firstVisible);
            // White text on other rows; the selected row draws in black over the cursor.
            g.setColor(0xFFFFFF);
            if ((row + firstVisible) == selected) {
                g.setColor(0x000000);
            }

            // top of the row rendered
            int rowTop = y + ((rowSize + 3) * row);

            int baseY = rowTop - 1;
            int columnX = x;

            int width;
            int anchor;
            int align;
            int drawX;
            int drawY;

            // Loop through each of the columns.
            int i;
            for (i = 0; i < columnCount; i++) {
                width = columnWidths[i];
                anchor = columnAnchors[i];

                drawX = columnX;
                // 0x0D masks the horizontal anchor bits (LEFT, HCENTER, RIGHT) of the column's
                // anchor.
                if ((align = (anchor & 0x0D)) == Graphics.HCENTER) {
                    drawX += width / 2;
                } else if (align == Graphics.RIGHT) {
                    drawX += width;
                }

                drawY = baseY;
                // 0x32 masks the vertical anchor bits (TOP, VCENTER, BOTTOM).
                if ((align = (anchor & 0x32)) == Graphics.VCENTER) {
                    drawY += rowSize / 2;
                } else if (align == Graphics.BOTTOM) {
                    drawY += rowSize;
                }

                // Columns of type 2 take no horizontal space
                if (columnTypes[i] != 2) {
                    columnX += width;
                }

                // A type 3 column after a type 2 column is skipped while that column's value is positive
                if (columnTypes[i] == 3 && i - 1 >= 0 && columnTypes[i - 1] == 2
                        && ((Integer) item.items[i - 1]).intValue() > 0) {
                    continue;
                }

                // columnAnchors holds each column's text anchor and is passed on as such.
                item.drawItem(g, i, columnTypes[i], drawX, drawY, columnAnchors[i], numberBackImage);
            }
        }
    }
}
