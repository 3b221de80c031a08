/*
 * Keeps two parallel arrays of the same length: slot contents and an optional digit-strip image
 * per slot. drawItem casts each slot's content by the requested type and draws it either as text
 * or through GameUtil.drawNumber when a strip image is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemSlots
{

    public ItemSlots(int size)
    {
        items = new Object[size];
        images = new Image[size];
    }

    public final void setItem(int i, Object item)
    {
        items[i] = item;
        // Clearing the image makes drawItem fall back to drawString for numeric types.
        images[i] = null;
    }

    public final void setItemWithImage(int i, Object item, Image image)
    {
        items[i] = item;
        images[i] = image;
    }

    // type: 0 = text, 1 = image, 2 = number, 3 = number with icon
    final void drawItem(Graphics g, int index, int type, int drawX, int drawY, int anchor, Image iconImage)
    {
        // The cast must match the type: 0 needs a String, 1 an Image, 2 and 3 an Integer.
        // Otherwise a ClassCastException is thrown, and any other type draws nothing.
        switch(type)
        {
        case 0:
            // Anchor 36 is LEFT|BOTTOM, so the text's bottom edge sits at drawY + 22.
            g.drawString((String)items[index], drawX, drawY + 22, 36);
            break;

        case 1:
            g.drawImage((Image)items[index], drawX + 2, drawY + 2, anchor);
            break;

        case 2:
            if(images[index] == null)
                g.drawString(String.valueOf((Integer)items[index]), drawX, drawY + 2, anchor);
            else
                GameUtil.drawNumber(g, images[index], ((Integer)items[index]).intValue(), drawX + 20, drawY + 6, anchor, 0);
            break;

        case 3:
            if(iconImage != null)
                g.drawImage(iconImage, (drawX - 10) + 23, drawY + 3, anchor);
            if(images[index] == null)
                g.drawString(String.valueOf((Integer)items[index]), drawX + 20, drawY, anchor);
            else
                GameUtil.drawNumber(g, images[index], ((Integer)items[index]).intValue(), drawX + 23, drawY + 7, anchor, 0);
            break;
        }
    }

    Object items[];
    private Image images[];
}
