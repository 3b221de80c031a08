/*
 * Static helpers for a MIDP game: digit and text drawing, integer square root, random numbers,
 * image loading and record-store persistence. Digit rendering centres on drawNumber, which clips a
 * ten-cell image strip to show one digit per cell. The icon-and-number layout methods measure
 * cells from the same strip and give each icon one cell of space. randomInRange and
 * drawNumberShaken share one Random through nextRandom. accessRecord keeps one byte array as
 * record 1 of a named store.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil
{
    // Fills the given area with 8x8 tiles cut from the image
    public static void fillTiled(Graphics g, Image image, int srcX, int srcY, int tileWidth, int tileHeight, 
            int transform, int width, int height, int x, int y, int anchor)
    {
        // The caller's clip is saved here because setClip below replaces it, and it is put back
        // after the tiles are drawn.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Ceiling division by the fixed 8-pixel tile size: width 20 gives 2 + 1 = 3 columns, and
        // the third column is cropped to 4 pixels by the clip below.
        int cols = width / 8 + (width % 8 != 0 ? 1 : 0);
        int rows = height / 8 + (height % 8 != 0 ? 1 : 0);
        g.setClip(x, y, width, height);
        for(int row = 0; row < rows; row++)
        {
            for(int col = 0; col < cols; col++)
                g.drawRegion(image, srcX, srcY, 8, 8, 0, x + col * 8, y + row * 8, 20);

        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Draws the string in borderColor at all eight one-pixel neighbour positions, diagonals
     * included, and then once in fillColor on top. This gives a 1-pixel outline, and the caller's
     * colour is restored at the end.
     */
    public static void drawOutlinedString(Graphics graphics, String s, int x, int y, int align, int fillColor, int borderColor)
    {
        int saveColor = graphics.getColor();
        graphics.setColor(borderColor);
        graphics.drawString(s, x + 1, y, align);
        graphics.drawString(s, x - 1, y, align);
        graphics.drawString(s, x, y + 1, align);
        graphics.drawString(s, x, y - 1, align);
        graphics.drawString(s, x + 1, y + 1, align);
        graphics.drawString(s, x - 1, y - 1, align);
        graphics.drawString(s, x - 1, y + 1, align);
        graphics.drawString(s, x + 1, y - 1, align);
        graphics.setColor(fillColor);
        graphics.drawString(s, x, y, align);
        graphics.setColor(saveColor);
    }

    // Draws a number using an image strip holding the digits 0-9 side by side
    public static void drawNumber(Graphics g, Image numberImage, int num, int x, int y, int anchor, int pad)
    {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        String s = String.valueOf(num);
        int len = s.length();
        // pad only widens the box used for anchoring; the loop still draws just s.length() digits.
        // For example, 42 with pad 4 and 8-pixel cells gives a 32-pixel box.
        len = len > pad ? len : pad;
        int cellW = numberImage.getWidth() / 10;
        int cellH = numberImage.getHeight();
        int drawW = cellW * len;
        int drawH = cellH;
        int startX = 0;
        int startY = 0;
        // The Graphics anchor bits are split here: 0xd keeps HCENTER, LEFT and RIGHT (1, 4, 8),
        // and 0x32 keeps VCENTER, TOP and BOTTOM (2, 16, 32).
        int hAnchor = anchor & 0xd;
        anchor &= 0x32;
        // Right anchor (8) with x = 100 and drawW = 32 gives startX = 68. Any value other than 1
        // or 8 is placed from the left edge.
        startX = hAnchor == 1 ? x - drawW / 2 : hAnchor == 8 ? x - drawW : x;
        startY = anchor == 2 ? y - drawH / 2 : anchor == 32 ? y - drawH : y;
        for(int k = 0; k < s.length(); k++)
        {
            int digit = s.charAt(k) - 48;
            g.setClip(startX + k * cellW, startY, cellW, cellH);
            // The clip exposes only cell k, and the strip is shifted left by digit cells so that
            // digit's cell lands there. With k = 0, digit 3 and cellW 8, the strip starts at
            // startX - 24.
            g.drawImage(numberImage, startX + (k - digit) * cellW, startY, 20);
        }

        g.setClip(cx, cy, cw, ch);
    }

    // Like drawNumber, centered, with a random vertical jitter of 1-2 pixels
    public static void drawNumberShaken(Graphics g, Image numberImage, int num, int x, int y, int align, int pad)
    {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        String s = String.valueOf(num);
        int len = s.length();
        len = len > 0 ? len : 0;
        int cellW = numberImage.getWidth() / 10;
        int cellH = numberImage.getHeight();
        int drawW = cellW * len;
        int drawH = cellH;
        int startX = x - drawW / 2;
        int startY = y - drawH / 2;
        // The magnitude is 1 or 2 and the sign comes from the parity of another draw. One offset
        // is chosen per call, so all digits move together.
        int offset = randomInRange(1, 2);
        if(nextRandom() % 2 == 0)
            offset = -offset;
        for(int k = 0; k < len; k++)
        {
            int digit = s.charAt(k) - 48;
            g.setClip(startX + k * cellW, startY + offset, cellW, cellH);
            g.drawImage(numberImage, startX + (k - digit) * cellW, startY + offset, 20);
        }

        g.setClip(cx, cy, cw, ch);
    }

    // Bitwise integer square root
    public static int isqrt(int n)
    {
        int root = 0;
        // bit starts at 2^28, the highest power of four that fits in an int, and falls by four
        // each step. Tracing n = 10: at bit 4, root becomes 4 and n becomes 6; at bit 1, root
        // becomes 2 + 1 = 3; the result is 3.
        for(int bit = 0x10000000; bit != 0; bit >>= 2)
        {
            int trial = root + bit;
            root >>= 1;
            if(trial <= n)
            {
                n -= trial;
                root += bit;
            }
        }

        return root;
    }

    /**
     * Returns null instead of throwing when ImageLoader.load fails, so callers receive a null
     * image.
     */
    public static final Image loadImage(String name)
    {
        Image image = null;
        try
        {
            image = ImageLoader.load(name);
        }
        catch(Exception e)
        {
            new StringBuffer().append("Image :\"").append(name).append("\" load fail.").toString();
        }
        return image;
    }

    private static int nextRandom()
    {
        // The shift pair clears the sign bit, giving a value from 0 to Integer.MAX_VALUE, so the
        // modulo in randomInRange is never negative.
        return random.nextInt() << 1 >>> 1;
    }

    public static int randomInRange(int min, int max)
    {
        // Both bounds are inclusive: (1, 2) yields 1 or 2. If max is min - 1, the modulus is zero
        // and an ArithmeticException is thrown.
        return nextRandom() % (max - min + 1) + min;
    }

    // Reads record 1 when read is set, otherwise replaces the store's contents with data
    public static final byte[] accessRecord(boolean read, byte[] data, String recordStoreName)
    {
        byte[] result = null;
        // A write needs data, so a null write returns at once; every write returns null.
        if((data == null) && (!read))
            return null;
        if(!read)
            try
            {
                // Deleting first means the reopened store is empty, so data is stored through
                // addRecord and, as the store's first record, gets ID 1. A failure here, for
                // example when the store does not exist yet, is ignored.
                RecordStore.deleteRecordStore(recordStoreName);
            }
            catch(Exception e) { }
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            // Reading an empty or newly created store leaves result null.
            if(recordStore.getNumRecords() == 0)
            {
                if(!read)
                    recordStore.addRecord(data, 0, data.length);
            } else
            if(read)
                result = recordStore.getRecord(1);
            else
                recordStore.setRecord(1, data, 0, data.length);
        }
        catch(Exception e) { }
        finally
        {
            // Closing runs even after a failure; any exception is swallowed, so a failed read also
            // returns null.
            try
            {
                if(recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch(Exception e) { }
        }
        return result;
    }

    public static void drawNumberWithIcon(Graphics g, Image numberImage, Image iconImage, int num1, int num2, int x1, int y1, int x2, int y2)
    {
        // Anchor 24 is RIGHT|TOP, so num2 ends at x1. The icon and num1 are then laid out leftward
        // from num2's first digit.
        drawNumber(g, numberImage, num2, x1, y1, 24, 0);
        String s = String.valueOf(num2);
        int digits = s.length();
        digits = digits > 0 ? digits : 0;
        int digitWidth = numberImage.getWidth() / 10;
        int digitHeight = numberImage.getHeight();
        // The icon is placed one digit cell to the left of num2: with num2 = 150, 8-pixel cells
        // and x1 = 200, num2 covers 176 to 200 and the icon starts at 168.
        g.drawImage(iconImage, x1 - (digits + 1) * digitWidth, y1, 0);
        // num1 is right-anchored at the icon's left edge, so the row reads num1, icon, num2.
        drawNumber(g, numberImage, num1, x1 - (digits + 1) * digitWidth, y1, 24, 0);
    }

    public static void drawNumberRightIcon(Graphics g, Image numberImage, Image iconImage, int num1, int num2, int x, int y1, int x2, int y2)
    {
        String s1 = String.valueOf(num1);
        int digits = s1.length();
        digits = digits > 0 ? digits : 0;
        int digitWidth = numberImage.getWidth() / 10;
        int digitHeight = numberImage.getHeight();
        // The vertical position is fixed at 307. The icon's left edge sits at x, and the numbers
        // are laid out around it.
        g.drawImage(iconImage, x, 307, 0);
        drawNumber(g, numberImage, num2, x + iconImage.getWidth(), 307, 20, 0);
        // Left-anchored at x minus its own width, so num1's last digit ends exactly where the icon
        // begins.
        drawNumber(g, numberImage, num1, x - digits * digitWidth, 307, 20, 0);
    }

    public static void drawTwoNumbersWithIcons(Graphics g, Image numberImage, Image iconImage, int n1, int n2, int n3, int x1, int y1, int x2, int y2)
    {
        String s1 = String.valueOf(n1);
        int digits1 = s1.length();
        digits1 = digits1 > 0 ? digits1 : 0;
        int digitWidth = numberImage.getWidth() / 10;
        int h = numberImage.getHeight();
        String s2 = String.valueOf(n2);
        int digits2 = s2.length();
        digits2 = digits2 > 0 ? digits2 : 0;
        // Left to right from x1: n1, icon, n2, icon, n3, each icon given one digit cell. With n1 =
        // 12, n2 = 5 and 8-pixel cells, the icons start at x1 + 16 and x1 + 32, and n3 at x1 + 40.
        drawNumber(g, numberImage, n1, x1, y1, 20, 0);
        g.drawImage(iconImage, x1 + digits1 * digitWidth, y1, 0);
        drawNumber(g, numberImage, n2, x1 + (digits1 + 1) * digitWidth, y1, 20, 0);
        g.drawImage(iconImage, x1 + (digits2 + digits1 + 1) * digitWidth, y1, 0);
        drawNumber(g, numberImage, n3, x1 + (digits2 + digits1 + 2) * digitWidth, y1, 20, 0);
    }

    public static void drawIconNumber(Graphics g, Image numberImage, Image iconImage, int num1, int num2, int x1, int y1, int x2, int y2)
    {
        String s1 = String.valueOf(num1);
        int digits = s1.length();
        digits = digits > 0 ? digits : 0;
        int digitWidth = numberImage.getWidth() / 10;
        int h = numberImage.getHeight();
        // num1 is drawn left-anchored at x1, then the icon one cell wide, then num2 right after
        // it.
        drawNumber(g, numberImage, num1, x1, y1, 20, 0);
        g.drawImage(iconImage, x1 + digits * digitWidth, y1, 0);
        drawNumber(g, numberImage, num2, x1 + (digits + 1) * digitWidth, y1, 20, 0);
    }

    /**
     * One Random shared by nextRandom and, through it, by randomInRange and drawNumberShaken.
     */
    private static Random random = new Random();
}
