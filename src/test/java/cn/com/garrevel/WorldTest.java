package cn.com.garrevel;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Issue 9: a new game on the shipped world (scene 0 of tools/MakeResources.java worldEvents), run
 * by keys. The helpers here (newGame, hold, message, event ...) serve the other tests too.
 */
public class WorldTest {
    /**
     * Class names for phone.get.
     */
    static final String STATE = "unnamed.GameState", OPTIONS = "unnamed.LoadOptions";

    /** From the start of the MIDlet to the map of a new game. */
    static Phone newGame() {
        Phone phone = Phone.start("cn.com.garrevel.GameMIDlet");
        until(phone, "SoundPromptScreen");
        tapOn(phone, Phone.FIRE, "SoundPromptScreen");
        until(phone, "PauseScreen");
        tapOn(phone, Phone.FIRE, "PauseScreen");
        until(phone, "MenuScreen");
        phone.waitFrames(5);
        tapOn(phone, Phone.FIRE, "MenuScreen");
        until(phone, "LoadOptions");
        return phone;
    }

    /**
     * Taps the key until the screen changes, as a player presses again: a screen that clears the
     * keys at the end of its update loses a press that arrives between its check and the clear.
     */
    static void tapOn(Phone phone, int key, String screen) {
        // At most 5 taps, each waiting up to 2 s. Nothing is asserted here, so the caller's until
        // reports a screen that never changed.
        for (int i = 0; i < 5 && screen.equals(phone.sceneName()); i++) {
            phone.tap(key);
            phone.waitFor(() -> !screen.equals(phone.sceneName()), 2000);
        }
    }

    static void until(Phone phone, String scene) {
        assertTrue(scene + " not reached, at " + phone.sceneName() + " " + phone.scenesShown(),
                phone.waitFor(() -> scene.equals(phone.sceneName()), 20000));
    }

    static Object player(Phone phone) {
        return phone.get(STATE, "player");
    }

    static int tileX(Phone phone) {
        return (Integer) Phone.field(player(phone), "tileX");
    }

    static int tileY(Phone phone) {
        return (Integer) Phone.field(player(phone), "tileY");
    }

    @Test
    public void newGameReachesTheMapAtTheStart() {
        try (Phone phone = newGame()) {
            phone.waitFrames(10);
            assertEquals("Grid", phone.get(OPTIONS, "currentScene").getClass().getSimpleName());
            assertEquals(7, tileX(phone));
            assertEquals(10, tileY(phone));
            // through the loading screen
            java.util.List<String> shown = phone.scenesShown();
            // The scene shown just before the last LoadOptions is the MainMenu loading screen.
            assertEquals("MainMenu", shown.get(shown.lastIndexOf("LoadOptions") - 1));
            // the opening autorun event puts the story at its first stage (hint line 0)
            assertEquals(100, ((int[]) phone.get("unnamed.GameState", "variables"))[0]);
            // the walker (event 2) walks on its own
            Object walker = event(phone, 2);
            int x = (Integer) Phone.field(walker, "pixelX");
            assertTrue(phone.waitFor(() -> (Integer) Phone.field(walker, "pixelX") != x, 5000));
        }
    }

    /** The actor of the current map with this event id. */
    static Object event(Phone phone, int id) {
        // An actor's "index" is its event id. An id with no actor fails the test.
        for (Object actor : (Object[]) Phone.field(phone.get(OPTIONS, "currentScene"), "actors")) {
            if ((Integer) Phone.field(actor, "index") == id) {
                return actor;
            }
        }
        throw new AssertionError("no event " + id);
    }

    /** Holds the key until the condition holds (or 5 s), then lets go. */
    static void hold(Phone phone, int key, java.util.function.BooleanSupplier until) {
        phone.press(key);
        // The wait's result is ignored, so callers check the position afterwards. The frames after
        // the release let the last step finish.
        phone.waitFor(until, 5000);
        phone.release(key);
        phone.waitFrames(3);
    }

    /** Holds the key for n frames. */
    static void hold(Phone phone, int key, int frames) {
        phone.press(key);
        phone.waitFrames(frames);
        phone.release(key);
        phone.waitFrames(3);
    }

    static int pixelX(Phone phone) {
        return (Integer) Phone.field(player(phone), "pixelX");
    }

    static int viewY(Phone phone) {
        return (Integer) Phone.field(phone.get(STATE, "tileMap"), "viewY");
    }

    @Test
    public void walkingMovesThePlayerAndAWallStopsIt() {
        try (Phone phone = newGame()) {
            phone.waitFrames(10);
            // the camera centres the player (pixel y 168) and stops at the top edge
            assertEquals(168 - 160, viewY(phone));
            hold(phone, Phone.KEY_2, () -> tileY(phone) == 9);
            // At row 9 the centred value, 152 - 160, would be negative and is held at 0.
            assertEquals(0, viewY(phone));
            hold(phone, Phone.KEY_8, () -> tileY(phone) == 10);
            hold(phone, Phone.RIGHT, 30);
            // the wall at column 10
            assertEquals(9, tileX(phone));
            // 152 is the centre of column 9: 9 * 16 + 8.
            assertEquals(9 * 16 + 8, pixelX(phone));
            hold(phone, Phone.KEY_4, () -> tileX(phone) == 8);
            assertEquals(8, tileX(phone));
            // the elder at 7,12 blocks the way down
            hold(phone, Phone.KEY_4, () -> tileX(phone) == 7);
            hold(phone, Phone.DOWN, 30);
            assertEquals(11, tileY(phone));
        }
    }

    /** The text of the open message box, or null when none is open. */
    static String message(Phone phone) {
        // No open box gives null, whatever text the box still holds.
        if (!(Boolean) phone.get(STATE, "messageActive")) {
            return null;
        }
        return (String) Phone.field(phone.get(STATE, "messageBox"), "text");
    }

    /** Walks from the start to the elder below it and talks: its first message. */
    static void talkToElder(Phone phone) {
        hold(phone, Phone.DOWN, 20);
        phone.tap(Phone.FIRE);
        phone.waitFor(() -> message(phone) != null, 3000);
        assertEquals("欢迎来到新村。", message(phone));
        assertEquals("村长", phone.get("unnamed.DialogBubble", "nameLabel"));
        assertNotNull(phone.get("unnamed.DialogBubble", "portrait"));
        phone.waitFrames(15);
        phone.tap(Phone.FIRE);
        phone.waitFor(() -> "要听听村子的故事吗？".equals(message(phone)), 3000);
        assertTrue((Boolean) phone.get(STATE, "dialogActive"));
    }

    @Test
    public void talkingShowsTheMessageAndEachChoiceTakesItsBranch() {
        try (Phone phone = newGame()) {
            phone.waitFrames(10);
            talkToElder(phone);
            // The left soft key takes the first choice and the right soft key the other.
            phone.tap(Phone.LEFT_SOFT);
            assertTrue(phone.waitFor(() -> message(phone) != null && message(phone).startsWith("村子东边"), 3000));
            // it types out, one character a frame, two rows a page; confirm turns the page, then closes
            Object box = phone.get(STATE, "messageBox");
            int typed = (Integer) Phone.field(box, "charIndex");
            phone.waitFrames(5);
            assertTrue((Integer) Phone.field(box, "charIndex") > typed);
            phone.waitFrames(60);
            phone.tap(Phone.FIRE);
            phone.waitFrames(5);
            // The same box means confirm turned the page instead of opening a new box.
            assertSame(box, phone.get(STATE, "messageBox"));
            assertNotNull(message(phone));
            phone.waitFrames(60);
            phone.tap(Phone.FIRE);
            assertTrue(phone.waitFor(() -> message(phone) == null, 3000));
            phone.waitFrames(10);
            assertNull(message(phone));

            talkToElder(phone);
            phone.tap(Phone.RIGHT_SOFT);
            assertTrue(phone.waitFor(() -> "那就下次再说吧。".equals(message(phone)), 3000));
        }
    }

    static String sceneName(Phone phone) {
        return (String) Phone.field(phone.get(OPTIONS, "currentScene"), "name");
    }

    @Test
    public void touchingRunsTheTouchEvent() {
        try (Phone phone = newGame()) {
            phone.waitFrames(10);
            // Walking left stops at the touch event's message, at column 5.
            hold(phone, Phone.LEFT, () -> message(phone) != null);
            assertEquals("石碑上刻着：新村。", message(phone));
            assertEquals(5, tileX(phone));
            phone.waitFrames(20);
            phone.tap(Phone.FIRE);
            phone.waitFrames(5);
            assertTrue(((boolean[]) phone.get(STATE, "switches"))[1]);
        }
    }

    @Test
    public void theDoorChangesTheSceneAndPlacesThePlayer() {
        try (Phone phone = newGame()) {
            phone.waitFrames(10);
            // A door passes through the MainMenu loading screen before the new map.
            hold(phone, Phone.UP, () -> "MainMenu".equals(phone.sceneName()));
            until(phone, "LoadOptions");
            assertEquals("小屋", sceneName(phone));
            assertEquals(1, phone.get(STATE, "sceneId"));
            assertEquals(7, tileX(phone));
            assertEquals(16, tileY(phone));
            assertEquals(2, Phone.field(player(phone), "direction"));
            // the door back
            hold(phone, Phone.DOWN, () -> "MainMenu".equals(phone.sceneName()));
            until(phone, "LoadOptions");
            assertEquals("新村", sceneName(phone));
            assertEquals(7, tileX(phone));
            assertEquals(5, tileY(phone));
        }
    }

    @Test
    public void theBackToTitleEventReturnsToTheMainMenu() {
        try (Phone phone = newGame()) {
            phone.waitFrames(10);
            hold(phone, Phone.UP, () -> tileY(phone) == 7);
            hold(phone, Phone.LEFT, 20);
            assertEquals(5, tileX(phone));
            phone.tap(Phone.FIRE);
            assertTrue(phone.waitFor(() -> "回到标题画面吗？".equals(message(phone)), 3000));
            phone.tap(Phone.LEFT_SOFT);
            until(phone, "MenuScreen");
            // Leaving to the title clears the current map.
            assertNull(phone.get(OPTIONS, "currentScene"));
        }
    }

    @Test
    public void theRightSoftKeyOpensTheMenuAndItReturnsToTheMap() {
        try (Phone phone = newGame()) {
            phone.waitFrames(10);
            phone.tap(Phone.RIGHT_SOFT);
            until(phone, "SaveMenu");
            phone.waitFrames(10);
            phone.tap(Phone.RIGHT_SOFT);
            until(phone, "LoadOptions");
            // the map takes the keys again
            hold(phone, Phone.RIGHT, 10);
            // Any column past the start, 7, shows the map moved the player.
            assertTrue(tileX(phone) > 7);
        }
    }
}
