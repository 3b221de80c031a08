package cn.com.garrevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Issue 8 [start]: the boot, the title, the main menu and the pause, run through the real MIDlet
 * with keys as a player presses them. Main menu cursor: 6 new game (top), 5 continue, 4 help,
 * 3 sound, 2 about, 1 more games, 0 exit.
 */
public class StartTest {
    /**
     * Milliseconds, as passed to waitFor.
     */
    private static final long WAIT_MS = 10000;
    private Phone phone;

    /**
     * Each test keeps its phone in the field so it is closed even when an assertion fails. A test
     * that closes it itself sets the field to null so it is not closed twice.
     */
    @After
    public void close() {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void bootShowsBothLogosThenTheSoundPromptThenTheLoadingScreen() {
        phone = Phone.start("cn.com.garrevel.GameMIDlet");
        // The logos are centred on a white screen, one after the other.
        assertTrue(phone.waitFor(() -> rgb(phone.screen(), 120, 160) == 0xC0C0C0, WAIT_MS));
        assertEquals(0xFFFFFF, rgb(phone.screen(), 5, 5));
        assertTrue(phone.waitFor(() -> rgb(phone.screen(), 120, 160) == 0x808080, WAIT_MS));
        waitScene("SoundPromptScreen");
        phone.tap(Phone.RIGHT_SOFT);
        waitScene("PauseScreen");
        // Before the logos at most the boot's own loading screen, which loads nothing and may
        // be gone before the first frame; after the prompt the loading screen of the title.
        List<String> shown = phone.scenesShown();
        int splash = shown.indexOf("SplashScreen");
        // SplashScreen is first, or second when the boot's MainMenu was caught before it.
        assertTrue(shown.toString(), splash == 0 || splash == 1 && "MainMenu".equals(shown.get(0)));
        assertEquals(Arrays.asList("SplashScreen", "SoundPromptScreen", "MainMenu", "PauseScreen"),
                shown.subList(splash, shown.size()));
        // The loading screen: story text in white at the top of a black screen, progress at 100.
        BufferedImage loading = phone.firstFrameOf("MainMenu");
        assertEquals(0, rgb(loading, 120, 200));
        assertTrue(count(loading, 0, 0, 240, 40, 0xFFFFFF) > 50);
        assertEquals(100, phone.get("unnamed.MainMenu", "progress"));
    }

    @Test
    public void soundPromptLeftSoftOrConfirmTurnsTheMusicOn() {
        // Each key gets a fresh MIDlet, which is closed and cleared before the next round.
        for (int key : new int[] {Phone.LEFT_SOFT, Phone.FIRE}) {
            phone = Phone.start("cn.com.garrevel.GameMIDlet");
            waitScene("SoundPromptScreen");
            phone.waitFrames(2);
            BufferedImage prompt = phone.screen();
            assertTrue(count(prompt, 0, 160, 240, 60, 0xFFFFFF) > 20);
            assertTrue(count(prompt, 0, 185, 240, 40, 0xFF0000) > 20);
            phone.tap(key);
            waitScene("PauseScreen");
            assertEquals(true, phone.get("unnamed.GameState", "musicEnabled"));
            assertTrue(phone.waitFor(this::musicPlaying, WAIT_MS));
            phone.close();
            phone = null;
        }
    }

    @Test
    public void soundPromptRightSoftTurnsTheMusicOff() {
        toTitle(Phone.RIGHT_SOFT);
        phone.waitFrames(5);
        assertEquals(false, phone.get("unnamed.GameState", "musicEnabled"));
        assertFalse(musicPlaying());
    }

    @Test
    public void titleWaitsThenAnyKeyOpensTheMainMenu() {
        toTitle(Phone.RIGHT_SOFT);
        // The red line over the title picture blinks: hidden on every third frame.
        boolean shown = false, hidden = false;
        // The line is hidden on every third frame, so 15 frames must show both states.
        for (int i = 0; i < 15; i++) {
            phone.waitFrames(1);
            BufferedImage title = phone.screen();
            assertEquals(0x202040, rgb(title, 5, 5));
            if (count(title, 0, 270, 240, 30, 0xFF0000) > 20) {
                shown = true;
            } else {
                hidden = true;
            }
        }
        assertTrue(shown && hidden);
        assertEquals("PauseScreen", phone.sceneName());
        // The star key stands for any key.
        phone.tap(Phone.KEY_STAR);
        waitScene("MenuScreen");
        assertEquals(1, menu("state"));
        assertEquals(6, menu("menuIndex"));
    }

    @Test
    public void helpAndAboutScrollAndGoBack() {
        toMenu(Phone.RIGHT_SOFT);
        choose(4);
        assertEquals(4, menu("state"));
        // Both soft-key labels show: confirm bottom left, back bottom right.
        BufferedImage help = phone.screen();
        assertTrue(count(help, 0, 300, 40, 20, 0xECE7CB) > 10);
        assertTrue(count(help, 205, 300, 30, 20, 0xECE7CB) > 10);
        assertEquals(0, page("helpPage"));
        // Six frames of down scroll the page; twenty frames of up return to the top, and the
        // offset stays at 0 there.
        hold(Phone.DOWN, 6);
        assertTrue(page("helpPage") > 0);
        hold(Phone.UP, 20);
        assertEquals(0, page("helpPage"));
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(1, menu("state"));

        choose(2);
        assertEquals(5, menu("state"));
        // Key 8 scrolls like down.
        hold(Phone.KEY_8, 6);
        assertTrue(page("aboutPage") > 0);
        phone.tap(Phone.FIRE);
        phone.waitFrames(3);
        assertEquals(1, menu("state"));
    }

    @Test
    public void aHelpTextWithLineFeedLineEndsHasOneLinePerParagraph() throws Exception {
        toMenu(Phone.RIGHT_SOFT);
        // src/test/resources/lf.txt: "2", "Move", "Back", each ended by LF alone; the game's
        // class loader is given the test resources
        ((MIDletClassLoader) phone.midlet().getClass().getClassLoader())
                .addURL(StartTest.class.getResource("/lf.txt").toURI().resolve(".").toURL());
        Object text = phone.gameClass("unnamed.HelpText")
                .getConstructor(int.class, int.class, String.class, byte.class)
                .newInstance(125, 110, "/lf.txt", (byte) 0);
        assertArrayEquals(new String[] {"Move", "Back"}, (String[]) Phone.field(text, "lines"));
    }

    @Test
    public void soundSwitchConfirmSetsTheMusicBackLeavesIt() {
        toMenu(Phone.RIGHT_SOFT);
        choose(3);
        assertEquals(3, menu("state"));
        // Left picks on and right picks off. Confirm or key 5 applies the choice; the right soft
        // key drops it.
        phone.tap(Phone.LEFT);
        phone.tap(Phone.FIRE);
        // The dialog closes once and stays closed; the music starts.
        phone.waitFrames(5);
        assertEquals(1, menu("state"));
        assertEquals(true, phone.get("unnamed.GameState", "musicEnabled"));
        assertTrue(phone.waitFor(this::musicPlaying, WAIT_MS));

        choose(3);
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(1, menu("state"));
        assertEquals(true, phone.get("unnamed.GameState", "musicEnabled"));

        choose(3);
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.KEY_5);
        phone.waitFrames(3);
        assertEquals(1, menu("state"));
        assertEquals(false, phone.get("unnamed.GameState", "musicEnabled"));
        assertFalse(musicPlaying());
    }

    @Test
    public void continueListsFourEmptySlotsAndShowsNoRecord() {
        toMenu(Phone.RIGHT_SOFT);
        choose(5);
        assertEquals(2, menu("state"));
        Object[] slots = (Object[]) phone.get("unnamed.GameState", "saveSlots");
        assertEquals(4, slots.length);
        for (Object slot : slots) {
            assertEquals(false, Phone.field(slot, "enabled"));
        }
        // Down and up wrap within the four slots.
        phone.tap(Phone.DOWN, 4);
        assertEquals(0, menu("subIndex"));
        phone.tap(Phone.UP);
        assertEquals(3, menu("subIndex"));
        // An empty slot shows "无记录" (its panel at 60,145), which goes back by itself or by a key.
        phone.tap(Phone.FIRE);
        assertEquals(8, menu("state"));
        // The alpha is masked off, since rgb drops it too.
        assertEquals(0xFFFFFF & (Integer) phone.get("unnamed.SaveMenu", "fillColor"),
                rgb(phone.screen(), 65, 170));
        // The "无记录" panel returns to the slot list by itself within WAIT_MS.
        assertTrue(phone.waitFor(() -> menu("state") == 2, WAIT_MS));
        phone.tap(Phone.FIRE);
        assertEquals(8, menu("state"));
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(2, menu("state"));
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(1, menu("state"));
    }

    @Test
    public void moreGamesAsksTheHostOnce() {
        toMenu(Phone.RIGHT_SOFT);
        choose(1);
        phone.waitFrames(10);
        List<String> asked = phone.platformRequests();
        assertEquals(1, asked.size());
        // Only the scheme of the requested URL is checked.
        assertTrue(asked.get(0).startsWith("http://"));
        assertEquals("MenuScreen", phone.sceneName());
        assertEquals(1, menu("state"));
    }

    @Test
    public void exitBackCancelsConfirmQuits() {
        toMenu(Phone.LEFT_SOFT);
        // Up from the top entry wraps to exit, at the bottom.
        phone.tap(Phone.UP);
        assertEquals(0, menu("menuIndex"));
        phone.tap(Phone.FIRE);
        assertEquals(6, menu("state"));
        phone.tap(Phone.RIGHT_SOFT);
        assertEquals(1, menu("state"));
        assertFalse(phone.destroyed());
        phone.tap(Phone.FIRE);
        assertEquals(6, menu("state"));
        // Once the MIDlet has ended, nothing more is painted: wait by the clock.
        phone.press(Phone.FIRE);
        for (int i = 0; i < 100 && !phone.destroyed(); i++) {
            sleep(50);
        }
        assertTrue(phone.destroyed());
        assertFalse(musicPlaying());
    }

    @Test
    public void hidingTheScreenPausesAndAnyKeyResumesWhereItWas() {
        toMenu(Phone.LEFT_SOFT);
        assertTrue(phone.waitFor(this::musicPlaying, WAIT_MS));
        // Two downs from new game (6) leave the cursor at 4, which must survive the pause.
        phone.tap(Phone.DOWN, 2);
        phone.hideScreen();
        assertEquals(true, Phone.field(phone.get("cn.com.garrevel.GameMIDlet", "canvas"), "paused"));
        assertFalse(musicPlaying());
        phone.showScreen();
        // "游戏中断" and "按任意键恢复游戏" in white, just above and below the centre of a black screen.
        BufferedImage pause = phone.screen();
        assertEquals(0, rgb(pause, 5, 5));
        assertTrue(count(pause, 0, 130, 240, 30, 0xFFFFFF) > 20);
        assertTrue(count(pause, 0, 160, 240, 30, 0xFFFFFF) > 20);
        assertFalse(musicPlaying());
        // The key that resumes (confirm here) does not act on the menu.
        phone.tap(Phone.KEY_5);
        assertEquals(false, Phone.field(phone.get("cn.com.garrevel.GameMIDlet", "canvas"), "paused"));
        assertEquals("MenuScreen", phone.sceneName());
        assertEquals(1, menu("state"));
        assertEquals(4, menu("menuIndex"));
        assertTrue(phone.waitFor(this::musicPlaying, WAIT_MS));
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** Starts the game, answers the sound prompt with the key, waits for the title. */
    private void toTitle(int soundKey) {
        phone = Phone.start("cn.com.garrevel.GameMIDlet");
        waitScene("SoundPromptScreen");
        WorldTest.tapOn(phone, soundKey, "SoundPromptScreen");
        waitScene("PauseScreen");
    }

    private void toMenu(int soundKey) {
        toTitle(soundKey);
        WorldTest.tapOn(phone, Phone.FIRE, "PauseScreen");
        waitScene("MenuScreen");
    }

    private void waitScene(String name) {
        assertTrue("no " + name + " in " + phone.scenesShown(),
                phone.waitFor(() -> name.equals(phone.sceneName()), WAIT_MS));
    }

    /** Moves the main menu cursor down to the entry and confirms it. */
    private void choose(int entry) {
        // Seven downs reach any of the seven entries from wherever the cursor is, since the menu
        // wraps.
        for (int i = 0; i < 7 && menu("menuIndex") != entry; i++) {
            phone.tap(Phone.DOWN);
        }
        assertEquals(entry, menu("menuIndex"));
        phone.tap(Phone.FIRE);
    }

    private int menu(String field) {
        return ((Number) Phone.field(phone.scene(), field)).intValue();
    }

    private int page(String page) {
        return ((Number) Phone.field(Phone.field(phone.scene(), page), "scrollOffset")).intValue();
    }

    private void hold(int key, int frames) {
        phone.press(key);
        phone.waitFrames(frames);
        phone.release(key);
        phone.waitFrames(2);
    }

    private boolean musicPlaying() {
        // No player yet counts as not playing.
        Player player = (Player) Phone.field(phone.get("unnamed.GameState", "music"), "player");
        return player != null && player.getState() == Player.STARTED;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption fails the test rather than shortening the wait.
            throw new AssertionError(e);
        }
    }

    private static int rgb(BufferedImage image, int x, int y) {
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    /** Pixels of the area near the colour (text is drawn smoothed): each channel within 64. */
    private static int count(BufferedImage image, int x, int y, int w, int h, int rgb) {
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                int p = rgb(image, i, j);
                // rgb must carry no alpha bits for rgb >> 16 to be the red channel. The bound is
                // strict: 0xECE7CB counts as near 0xC0C0C0, since its channels differ by 44, 39
                // and 11.
                if (Math.abs((p >> 16) - (rgb >> 16)) < 64
                        && Math.abs((p >> 8 & 0xFF) - (rgb >> 8 & 0xFF)) < 64
                        && Math.abs((p & 0xFF) - (rgb & 0xFF)) < 64) {
                    n++;
                }
            }
        }
        return n;
    }
}
