package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The goods of one shop, set by the shop script command into ShopScene.shopData: parallel arrays
 * with one entry for each item on sale (kind 0 item, 1 equipment; index into that table; buy
 * price), and priceRate, the percent of the base price paid for what the player sells.
 */
public final class ShopData {
    /**
     * Drawn behind the shop; ShopScene clears it when the shop closes.
     */
    public static Image backgroundImage;

    /**
     * Selling pays base price × priceRate / 100: at 50, an item of 200 sells for 100.
     */
    public int priceRate;
    /**
     * kinds, indexes and prices run in parallel and keep one length.
     */
    public byte[] kinds;
    public int[] indexes;
    public int[] prices;
}
