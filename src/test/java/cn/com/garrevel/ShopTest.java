/*
 * Drives a new game by key presses to the shopkeeper of scene 0 and checks buying, selling, buying
 * with no gold and leaving the shop. inTheMenusRow walks a fixed route to the tile above the
 * chest. inTheShop can open the chest for its gold, then walks right to the shopkeeper and waits
 * for ShopScene, so every test starts inside the shop. The tests read the game state and the shop
 * scene's fields by reflection through Phone, and compare them with the shop's prices and rate.
 */
package cn.com.garrevel;

import static cn.com.garrevel.WorldTest.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * [shop] The shopkeeper of scene 0 (26,12; op 39: rate 50, 回春药 20, 清心散 30, 布衣 40, 皮甲 80);
 * the chest at 22,12 gives 1000 gold and two 回春药.
 */
public class ShopTest {
    /** A new game walked to the row y 11 above the chest (column 22). */
    static Phone inTheMenusRow() {
        Phone phone = newGame();
        phone.waitFrames(5);
        // Each hold keeps the key down until the tile check passes, so the route stops on exact
        // tiles rather than after a guessed number of frames; it ends at 22,11, just above the
        // chest.
        hold(phone, Phone.UP, () -> tileY(phone) == 8);
        hold(phone, Phone.RIGHT, () -> tileX(phone) == 21);
        hold(phone, Phone.DOWN, () -> tileY(phone) == 11);
        hold(phone, Phone.RIGHT, () -> tileX(phone) == 22);
        return phone;
    }

    /** Faces the event below and confirms. */
    static void examine(Phone phone) {
        // The short press turns the player to face down, so FIRE acts on the event below.
        hold(phone, Phone.DOWN, 3);
        phone.tap(Phone.FIRE);
    }

    /** Closes the open message box. */
    static void dismiss(Phone phone) {
        // At most ten confirms, each after ten frames so the text has time to type out; a box that
        // is already closed ends the loop at once.
        for (int i = 0; i < 10 && message(phone) != null; i++) {
            phone.waitFrames(10);
            phone.tap(Phone.FIRE);
        }
    }

    /** Opens the chest, then walks to the shopkeeper and opens the shop. */
    static Phone inTheShop(boolean chest) {
        Phone phone = inTheMenusRow();
        if (chest) {
            examine(phone);
            // Without this wait, dismiss could find no box open yet and return before the chest's
            // message shows.
            phone.waitFor(() -> message(phone) != null, 3000);
            dismiss(phone);
        }
        hold(phone, Phone.RIGHT, () -> tileX(phone) == 26);
        examine(phone);
        until(phone, "ShopScene");
        // A few frames pass so the shop scene has run before the tests read its fields.
        phone.waitFrames(3);
        return phone;
    }

    static int gold(Phone phone) {
        return (Integer) phone.get(STATE, "gold");
    }

    static int[] stock(Phone phone, String counts) {
        return (int[]) phone.get(STATE, counts);
    }

    /** The rows of one of the shop's lists, each as its columns. */
    static List<Object[]> rows(Phone phone, String list) throws Exception {
        // The list field holds a collection; calling toArray by reflection works whatever the
        // collection's class is. Each row's own items array holds its columns, such as name and
        // price.
        Object chain = Phone.field(Phone.field(phone.scene(), list), "items");
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Object row : (Object[]) chain.getClass().getMethod("toArray").invoke(chain)) {
            rows.add((Object[]) Phone.field(row, "items"));
        }
        return rows;
    }

    @Test
    public void buyingLowersTheGoldAndRaisesTheStock() throws Exception {
        try (Phone phone = inTheShop(true)) {
            List<Object[]> buy = rows(phone, "buyList");
            assertEquals(4, buy.size());
            assertEquals("皮甲", buy.get(3)[1]);
            assertEquals(80, buy.get(3)[2]);
            assertNotNull(buy.get(3)[0]);
            // Three taps down reach the fourth row (皮甲), whose text shows in the scene's message.
            phone.tap(Phone.DOWN, 3);
            assertEquals("防御+6", Phone.field(phone.scene(), "message"));
            phone.tap(Phone.FIRE);
            assertEquals(1, Phone.field(phone.scene(), "state"));
            // In the quantity state (1), UP raises buyCount; the test only needs more than one,
            // since the cost is checked as 80 times the count.
            phone.tap(Phone.UP);
            int count = (Integer) Phone.field(phone.scene(), "buyCount");
            assertTrue(count > 1);
            assertEquals(80 * count, Phone.field(phone.scene(), "totalCost"));
            phone.tap(Phone.LEFT_SOFT);
            assertEquals(1000 - 80 * count, gold(phone));
            assertEquals(count, stock(phone, "equipCounts")[6]);
            assertEquals("你购买了/C[4E0C05]皮甲X" + count, message(phone));
        }
    }

    @Test
    public void sellingRaisesTheGold() throws Exception {
        try (Phone phone = inTheShop(true)) {
            phone.tap(Phone.RIGHT);
            List<Object[]> sell = rows(phone, "sellList");
            assertEquals(1, sell.size());
            assertEquals("回春药", sell.get(0)[2]);
            assertEquals(2, sell.get(0)[1]);
            // the shop's rate, 50 %, of the price 20
            assertEquals(10, sell.get(0)[3]);
            phone.tap(Phone.FIRE);
            assertEquals(2, Phone.field(phone.scene(), "state"));
            phone.tap(Phone.LEFT_SOFT);
            // 1000 from the chest plus 10 for one 回春药; its count drops from 2 to 1.
            assertEquals(1010, gold(phone));
            assertEquals(1, stock(phone, "itemCounts")[0]);
            // the last one: nothing is left to sell, and select opens no quantity
            dismiss(phone);
            phone.tap(Phone.FIRE);
            phone.tap(Phone.LEFT_SOFT);
            assertEquals(1020, gold(phone));
            dismiss(phone);
            // Selling the second one leaves the list empty, so FIRE opens no quantity step and the
            // state stays 0.
            assertEquals(0, rows(phone, "sellList").size());
            phone.tap(Phone.FIRE);
            assertEquals(0, Phone.field(phone.scene(), "state"));
        }
    }

    @Test
    public void withoutTheGoldNothingIsBought() {
        try (Phone phone = inTheShop(false)) {
            // With no chest gold there are 0 coins, less than the first row's price, so FIRE only
            // shows the refusal.
            phone.tap(Phone.FIRE);
            assertEquals("你没有足够的金钱", message(phone));
            assertEquals(0, Phone.field(phone.scene(), "state"));
            dismiss(phone);
            assertEquals(0, gold(phone));
            assertEquals(0, stock(phone, "itemCounts")[0]);
        }
    }

    @Test
    public void theRightSoftKeyLeavesToTheMapAndTheScriptGoesOn() {
        try (Phone phone = inTheShop(false)) {
            phone.tap(Phone.RIGHT_SOFT);
            until(phone, "LoadOptions");
            phone.waitFrames(5);
            // Leaving puts the player back on the tile they stood on, above the shopkeeper.
            assertEquals(26, tileX(phone));
            assertEquals(11, tileY(phone));
            assertFalse((Boolean) phone.get(STATE, "inShop"));
            // the shopkeeper's command after op 39
            assertTrue(((boolean[]) phone.get(STATE, "switches"))[150]);
        }
    }
}
