package cn.com.garrevel;

import static cn.com.garrevel.WorldTest.*;
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * [pay] SMS purchases against the billing stand-in, through the paid gate of scene 0 (op 33 to
 * scene 3, item 0), and the SMS send screen (op 46). While the purchase screen is up the game
 * thread waits and paints nothing, so these steps poll instead of waiting for frames.
 */
public class PayTest {
    static final String PAY = "unnamed.SmsPayCanvas";

    /** Polls (not frames: the game thread may be waiting) until the condition holds. */
    static void poll(BooleanSupplier condition) {
        // The wait is capped at ten seconds and the condition is checked every 50 ms. The timeout
        // fails only after a false check.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting the poll carry on.
                throw new AssertionError(e);
            }
        }
    }

    /** The purchase screen when it is shown, else null. */
    static Object payScreen(Phone phone) {
        Object current = Display.getDisplay(phone.midlet()).getCurrent();
        // This is null whenever any other displayable is current.
        return current.getClass().getName().equals(PAY) ? current : null;
    }

    static byte payState(Phone phone) {
        return (Byte) Phone.field(payScreen(phone), "state");
    }

    static String payText(Phone phone) {
        return String.join("", (String[]) Phone.field(payScreen(phone), "lines"));
    }

    /**
     * Presses and releases a key on the purchase screen, then waits for its next page (past
     * state 1, sending) or for the game's screen.
     */
    static void payKey(Phone phone, int key) {
        byte before = payState(phone);
        phone.press(key);
        phone.release(key);
        // The state is taken before the press. A page in state 1 (sending) is passed over, so only
        // the following page or the game's screen ends the wait.
        poll(() -> payScreen(phone) == null || payState(phone) != before && payState(phone) != 1);
    }

    /** A new game, walked to the paid gate at the end of the row y 11: its purchase screen. */
    static Phone atTheGate() {
        Phone phone = ShopTest.inTheMenusRow();
        // The key is held, not tapped, until the purchase screen appears and is released only
        // there; the accepted case relies on this to find the player standing.
        phone.press(Phone.RIGHT);
        poll(() -> payScreen(phone) != null);
        phone.release(Phone.RIGHT);
        // State 3 is the offer page, which shows the price text.
        assertEquals(3, payState(phone));
        assertTrue(payText(phone).startsWith("原想葡萄老主是个糟老头"));
        assertTrue(payText(phone).contains("该服务需支付信息费2元"));
        return phone;
    }

    /** The paid counts as the game stored them (record 1 of store "2528"). */
    static byte[] storedCounts() throws Exception {
        // With false the store is not created: a missing store throws. The finally closes it even
        // when getRecord throws.
        RecordStore store = RecordStore.openRecordStore("2528", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static boolean paid(Phone phone) {
        // A purchase counts once the first sent count reaches 2, the same value read back from
        // record 1.
        return ((byte[]) phone.get(PAY, "sentCounts"))[0] >= 2;
    }

    @Test
    public void aRefusedPurchaseGrantsNothing() throws Exception {
        try (Phone phone = atTheGate()) {
            payKey(phone, Phone.LEFT_SOFT);
            assertEquals(2, payState(phone));
            assertTrue(payText(phone).startsWith("发送失败！手机卡过期"));
            payKey(phone, Phone.LEFT_SOFT);
            phone.waitFrames(5);
            // no scene 3: the player stays in scene 0, put at 26,27
            assertEquals(0, phone.get(STATE, "sceneId"));
            assertEquals(26, tileX(phone));
            assertEquals(27, tileY(phone));
            assertFalse(paid(phone));
            // Nothing stored means all eight counts are still zero.
            assertArrayEquals(new byte[8], storedCounts());
        }
    }

    @Test
    public void theRightSoftKeyCancels() throws Exception {
        try (Phone phone = atTheGate()) {
            payKey(phone, Phone.RIGHT_SOFT);
            assertEquals("发送失败！用户取消。", payText(phone));
            payKey(phone, Phone.RIGHT_SOFT);
            phone.waitFrames(5);
            assertEquals(0, phone.get(STATE, "sceneId"));
            assertEquals(27, tileY(phone));
            assertFalse(paid(phone));
            assertArrayEquals(new byte[8], storedCounts());
        }
    }

    @Test
    public void anAcceptedPurchaseIsGrantedStoredAndReadBack() throws Exception {
        try (Phone phone = atTheGate()) {
            // This must be set before the key so the send succeeds.
            phone.set("wymskphnpk.Connector", "accept", true);
            payKey(phone, Phone.LEFT_SOFT);
            assertTrue(payText(phone).startsWith("发送成功！"));
            payKey(phone, Phone.LEFT_SOFT);
            // the loading screen builds the new scene, then hands back to the map screen
            assertTrue(phone.waitFor(() -> "万佛洞".equals(sceneName(phone))
                    && "LoadOptions".equals(phone.sceneName()), 20000));
            assertEquals(3, phone.get(STATE, "sceneId"));
            assertEquals(16, tileY(phone));
            // the key that walked onto the gate was let go on the pay screen: the player stands
            phone.waitFrames(20);
            assertEquals(7, tileX(phone));
            assertEquals(2, storedCounts()[0]);
            assertTrue(paid(phone));
            // back through the door, and through the gate again: no purchase screen this time
            phone.set("wymskphnpk.Connector", "accept", false);
            hold(phone, Phone.DOWN, () -> (Integer) phone.get(STATE, "sceneId") == 0);
            until(phone, "LoadOptions");
            phone.waitFor(() -> tileX(phone) == 35, 10000);
            hold(phone, Phone.RIGHT, () -> (Integer) phone.get(STATE, "sceneId") == 3);
            assertNull(payScreen(phone));
        }
    }

    /** A new game, walked to the SMS post (30,12) and spoken to: its send screen. */
    static Phone atThePost() {
        Phone phone = ShopTest.inTheMenusRow();
        hold(phone, Phone.RIGHT, () -> tileX(phone) == 30);
        return talkToThePost(phone);
    }

    static Phone talkToThePost(Phone phone) {
        ShopTest.examine(phone);
        until(phone, "SendScreen");
        assertEquals("发送短信参加活动？", Phone.field(phone.get("unnamed.SendScreen", "record"), "label"));
        return phone;
    }

    static boolean switchOn(Phone phone, int i) {
        return ((boolean[]) phone.get(STATE, "switches"))[i];
    }

    static int sendState(Phone phone) {
        // This send screen keeps its state as an Integer, unlike the purchase screen's byte.
        return (Integer) Phone.field(phone.scene(), "state");
    }

    @Test
    public void cancellingTheSendScreenTakesTheSecondBranch() {
        try (Phone phone = atThePost()) {
            phone.tap(Phone.RIGHT_SOFT);
            until(phone, "LoadOptions");
            phone.waitFrames(5);
            // Choice 1 is the second branch: switch 152 on and 151 off.
            assertEquals(1, phone.get(STATE, "lastChoice"));
            assertTrue(switchOn(phone, 152));
            assertFalse(switchOn(phone, 151));
        }
    }

    @Test
    public void sendingShowsTheResultOfTheSendAndItPicksTheBranch() {
        try (Phone phone = atThePost()) {
            // refused by the stand-in: the failure page, then any key: the second branch
            phone.tap(Phone.FIRE);
            assertEquals(3, sendState(phone));
            phone.tap(Phone.KEY_1);
            until(phone, "LoadOptions");
            phone.waitFrames(5);
            assertTrue(switchOn(phone, 152));
            assertFalse(switchOn(phone, 151));
            // accepted: the success page, then the first branch
            phone.set("wymskphnpk.Connector", "accept", true);
            // The player is still at 30, so the post is spoken to again without walking. Switch
            // 152 stays on from the first send, so only 151 is checked.
            talkToThePost(phone);
            phone.tap(Phone.FIRE);
            assertEquals(2, sendState(phone));
            phone.tap(Phone.KEY_1);
            until(phone, "LoadOptions");
            phone.waitFrames(5);
            assertEquals(0, phone.get(STATE, "lastChoice"));
            assertTrue(switchOn(phone, 151));
        }
    }
}
