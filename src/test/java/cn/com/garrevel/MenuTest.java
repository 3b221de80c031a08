/*
 * Drives the in-game menu and the scene 0 save point through key taps, and checks the state fields
 * each step changes. The helpers build on one another: hurtWithGold walks the row and opens the
 * chest and then the thorns, and inTheMenu opens the menu on top of that. menuState reads the
 * menu's state byte, and the tests assert it after each tap to confirm which page or prompt is
 * showing.
 */
package cn.com.garrevel;

import static cn.com.garrevel.ShopTest.*;
import static cn.com.garrevel.WorldTest.*;
import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/**
 * [menu] The in-game menu (right soft key on the map) and the save point of scene 0 (28,12),
 * with the chest (22,12: 1000 gold, two 回春药, variable 90 + 1) and the thorns (24,12: 30 HP off
 * every member) beside them.
 */
public class MenuTest {
    /**
     * The first entry of the state's hero array; heroValues reads one of its int arrays, where
     * stats[0] is the HP the tests check.
     */
    static Object hero(Phone phone) {
        return ((Object[]) phone.get(STATE, "heroes"))[0];
    }

    static int[] heroValues(Phone phone, String field) {
        return (int[]) Phone.field(hero(phone), field);
    }

    /**
     * The current scene's state byte, boxed as Byte, so it only works while a scene with that
     * field is showing.
     */
    static int menuState(Phone phone) {
        return (Byte) Phone.field(phone.scene(), "state");
    }

    /** Examines the event below and closes its message. */
    static void open(Phone phone, int x) {
        // The direction comes from the target and the current column. The waitFor result is
        // ignored, so dismiss runs even if no message appeared within 3000 ms.
        hold(phone, x < tileX(phone) ? Phone.LEFT : Phone.RIGHT, () -> tileX(phone) == x);
        examine(phone);
        phone.waitFor(() -> message(phone) != null, 3000);
        dismiss(phone);
    }

    /** A new game with the chest opened and the thorns met: 1000 gold, two 回春药, 70 HP. */
    static Phone hurtWithGold() {
        // The chest at 22 comes before the thorns at 24, so both stops are reached walking right.
        // HP ends at 70, which is 100 less the thorns' 30.
        Phone phone = inTheMenusRow();
        open(phone, 22);
        open(phone, 24);
        return phone;
    }

    static Phone inTheMenu(Phone phone) {
        // The 3 frame wait lets the SaveMenu take input before the next tap.
        phone.tap(Phone.RIGHT_SOFT);
        until(phone, "SaveMenu");
        phone.waitFrames(3);
        return phone;
    }

    /** From the map: the system page's "返回主菜单", confirmed. */
    static void quitToTitle(Phone phone) {
        inTheMenu(phone);
        // LEFT twice reaches the system page, and DOWN three times reaches its return entry. FIRE
        // brings up state 26, which LEFT_SOFT confirms.
        phone.tap(Phone.LEFT, 2);
        phone.tap(Phone.DOWN, 3);
        phone.tap(Phone.FIRE);
        assertEquals(26, menuState(phone));
        phone.tap(Phone.LEFT_SOFT);
        until(phone, "MenuScreen");
    }

    @Test
    public void usingAnItemHealsTheMember() {
        try (Phone phone = inTheMenu(hurtWithGold())) {
            // RIGHT goes to the item page. FIRE picks the first item, which asks for a member
            // (state 12), and the second FIRE uses it. HP goes from 70 to 100 and the count of 回春药
            // from 2 to 1.
            assertEquals(70, heroValues(phone, "stats")[0]);
            phone.tap(Phone.RIGHT);
            phone.tap(Phone.FIRE);
            assertEquals(12, menuState(phone));
            phone.tap(Phone.FIRE);
            assertEquals(100, heroValues(phone, "stats")[0]);
            assertEquals(1, ((int[]) phone.get(STATE, "itemCounts"))[0]);
            phone.waitFor(() -> menuState(phone) == 0, 3000);
        }
    }

    @Test
    public void equippingChangesTheStats() {
        try (Phone phone = inTheMenu(hurtWithGold())) {
            // defence from 布帽 (+1) and 布衣 (+3)
            assertEquals(4, heroValues(phone, "bonus")[3]);
            phone.tap(Phone.FIRE);
            assertEquals(24, menuState(phone));
            // the body slot: 皮甲 (80, 防御+6) heads the list; it is bought, then worn
            phone.tap(Phone.DOWN, 2);
            phone.tap(Phone.FIRE);
            assertEquals(11, menuState(phone));
            phone.tap(Phone.FIRE);
            assertEquals(24, menuState(phone));
            assertEquals(6, heroValues(phone, "partIds")[2]);
            assertEquals(7, heroValues(phone, "bonus")[3]);
            assertEquals(920, phone.get(STATE, "gold"));
            // 布衣 went back to the stock
            assertEquals(1, ((int[]) phone.get(STATE, "equipCounts"))[2]);
        }
    }

    @Test
    public void quitToTitleReturnsToTheMainMenu() {
        try (Phone phone = inTheMenusRow()) {
            quitToTitle(phone);
            // Quitting clears both the heroes and the options' current object.
            assertNull(phone.get(STATE, "heroes"));
            assertNull(phone.get(OPTIONS, "current"));
        }
    }

    @Test
    public void aSaveAtTheSavePointIsLoadedFromTheMainMenu() {
        try (Phone phone = hurtWithGold()) {
            hold(phone, Phone.RIGHT, () -> tileX(phone) == 28);
            examine(phone);
            until(phone, "SaveMenu");
            phone.waitFrames(3);
            // State 6 is the save page opened from the save point.
            assertEquals(6, menuState(phone));
            phone.tap(Phone.FIRE);
            Object slot = ((Object[]) phone.get(STATE, "saveSlots"))[0];
            assertTrue((Boolean) Phone.field(slot, "enabled"));
            // The slot stores local time in GMT+08:00. Calendar months start at 0, hence the +1.
            // The one minute tolerance covers a minute boundary passing between the save and the
            // check.
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
            assertEquals(now.get(Calendar.YEAR), Phone.field(slot, "year"));
            assertEquals(now.get(Calendar.MONTH) + 1, Phone.field(slot, "month"));
            assertEquals(now.get(Calendar.DAY_OF_MONTH), Phone.field(slot, "day"));
            int minutes = (Integer) Phone.field(slot, "hour") * 60 + (Integer) Phone.field(slot, "minute");
            assertTrue(Math.abs(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - minutes) <= 1);
            phone.tap(Phone.RIGHT_SOFT);
            until(phone, "LoadOptions");
            // after the save: the chest again, and the SMS post cancelled (switch 152)
            open(phone, 22);
            hold(phone, Phone.RIGHT, () -> tileX(phone) == 30);
            examine(phone);
            until(phone, "SendScreen");
            phone.tap(Phone.RIGHT_SOFT);
            until(phone, "LoadOptions");
            phone.waitFrames(5);
            assertEquals(2000, phone.get(STATE, "gold"));
            assertTrue(((boolean[]) phone.get(STATE, "switches"))[152]);
            quitToTitle(phone);
            // "读取记录", the first record
            phone.waitFrames(5);
            // DOWN picks "读取记录" on the title menu; the second FIRE picks the first record.
            phone.tap(Phone.DOWN);
            phone.tap(Phone.FIRE);
            phone.tap(Phone.FIRE);
            until(phone, "LoadOptions");
            phone.waitFrames(5);
            assertEquals(0, phone.get(STATE, "sceneId"));
            assertEquals(28, tileX(phone));
            assertEquals(11, tileY(phone));
            assertEquals(1000, phone.get(STATE, "gold"));
            assertEquals(2, ((int[]) phone.get(STATE, "itemCounts"))[0]);
            assertEquals(1, ((int[]) phone.get(STATE, "variables"))[90]);
            assertFalse(((boolean[]) phone.get(STATE, "switches"))[152]);
            assertEquals(70, heroValues(phone, "stats")[0]);
            assertArrayEquals(new boolean[] {true, false}, (boolean[]) phone.get(STATE, "inParty"));
        }
    }

    @Test
    public void aHintWithALineBreakShowsOnTwoLines() {
        try (Phone phone = inTheMenusRow()) {
            String[] hints = (String[]) phone.get("unnamed.QuestScript", "storyLines");
            // The hint index counts down from 100 by variable 0. For example, with variable 0 at 3
            // the line at index 97 is replaced.
            hints[100 - ((int[]) phone.get(STATE, "variables"))[0]] = "先去村口。\n再回来。";
            inTheMenu(phone);
            // the system page's "仙人指路"
            phone.tap(Phone.LEFT, 2);
            // UP from the first entry of the system page selects "仙人指路", which opens notice state
            // 27.
            phone.tap(Phone.UP);
            phone.tap(Phone.FIRE);
            assertEquals(27, menuState(phone));
            assertArrayEquals(new String[] {"先去村口。", "再回来。"},
                    (String[]) Phone.field(Phone.field(phone.scene(), "noticeText"), "lines"));
        }
    }

    @Test
    public void theLastOfAWholePartyItemLeavesTheListAtItsFirstRow() throws Exception {
        try (Phone phone = inTheMenusRow()) {
            // 还魂丹, the last row, made an item for the whole party listed only while owned
            Object item = ((Object[]) phone.get("unnamed.GameData", "items"))[2];
            item.getClass().getField("mode").setByte(item, (byte) 0x13);
            ((int[]) Phone.field(item, "stats"))[10] = 9;
            // One each of 还魂丹 and 回春药, so the list has rows for both and DOWN twice lands on the
            // last row.
            stock(phone, "itemCounts")[2] = 1;
            stock(phone, "itemCounts")[0] = 1;
            inTheMenu(phone);
            phone.tap(Phone.RIGHT);
            phone.tap(Phone.DOWN, 2);
            phone.tap(Phone.FIRE);
            // State 10 uses the item on the whole party without a member prompt. Once the last one
            // is gone the cursor must be back on row 0, which is why the next FIRE reaches the
            // member prompt (12).
            assertEquals(10, menuState(phone));
            assertTrue(phone.waitFor(() -> menuState(phone) == 0, 3000));
            assertEquals(0, stock(phone, "itemCounts")[2]);
            // the first row, 回春药, is chosen for a member
            phone.tap(Phone.FIRE);
            assertEquals(12, menuState(phone));
        }
    }

    @Test
    public void aPieceGoesIntoAnEmptySlotAndAFixedSlotKeepsItsPiece() {
        try (Phone phone = inTheMenusRow()) {
            // 200 gold is enough to buy both 皮甲 and 布帽.
            phone.set(STATE, "gold", 200);
            // a script (op 28) emptied the body slot; the head slot is fixed
            heroValues(phone, "partIds")[2] = -1;
            ((boolean[]) Phone.field(((Object[]) phone.get("unnamed.GameData", "entities"))[0], "fixedSlots"))[1] = true;
            inTheMenu(phone);
            phone.tap(Phone.FIRE);
            phone.tap(Phone.DOWN, 2);
            phone.tap(Phone.FIRE);
            assertEquals(11, menuState(phone));
            // 皮甲 is bought and worn; nothing goes back to the stock
            phone.tap(Phone.FIRE);
            assertEquals(24, menuState(phone));
            assertEquals(6, heroValues(phone, "partIds")[2]);
            // The body slot was empty, so nothing is returned to the stock.
            assertEquals(0, stock(phone, "equipCounts")[2]);
            phone.tap(Phone.UP);
            phone.tap(Phone.FIRE);
            assertEquals(11, menuState(phone));
            // 布帽 is bought, then refused with a message
            phone.tap(Phone.FIRE);
            // State 18 is the refusal message for the fixed head slot. After it the menu returns
            // to state 1 and the head piece stays 1.
            assertEquals(18, menuState(phone));
            assertTrue(phone.waitFor(() -> menuState(phone) == 1, 5000));
            assertEquals(1, heroValues(phone, "partIds")[1]);
        }
    }
}
