/*
 * Walks a new game into story scene 2 and checks its name, its first message, and the switch of
 * the story animation from 0 to 2. It then enters the story battle, where escape is refused, and
 * wins it with one attack on an enemy set to 1 HP. Finally it checks the win branch, which sets
 * switch 103, and the return to scene 0 at 23,5.
 */
package cn.com.garrevel;

import static cn.com.garrevel.FightTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 15: the story scene 2 "山寨" (tools/MakeResources.java writeFightScenes). */
public class IntroTest {
    /**
     * The options' current scene object; its class simple name tells the story scene (IntroScene)
     * from the map (Grid).
     */
    static Object story(Phone phone) {
        return phone.get(WorldTest.OPTIONS, "currentScene");
    }

    @Test
    public void theStorySceneRunsItsScriptAndLeadsToItsBattle() {
        // Each wait here is in frames, so the steps depend on the game advancing frame by frame.
        try (Phone phone = WorldTest.newGame()) {
            phone.waitFrames(10);
            // the way in at 21,5
            WorldTest.hold(phone, Phone.UP, () -> WorldTest.tileY(phone) == 8);
            WorldTest.hold(phone, Phone.RIGHT, () -> WorldTest.tileX(phone) == 21);
            // Holding UP from 21,8 crosses the way in; the hold ends once the state reports scene
            // 2.
            WorldTest.hold(phone, Phone.UP, () -> (Integer) phone.get(STATE, "sceneId") == 2);
            // Both checks are needed: the scene object must be the story scene and the loader
            // screen must be back, within 20000 ms.
            assertTrue(phone.waitFor(() -> "IntroScene".equals(story(phone).getClass().getSimpleName())
                    && "LoadOptions".equals(phone.sceneName()), 20000));
            assertEquals("山寨", f(story(phone), "name"));
            assertEquals(1, phone.get(STATE, "sceneMode"));
            // the first message, then op 44 switches the story animation to animation 2
            phone.waitFrames(20);
            assertTrue((Boolean) phone.get(STATE, "messageActive"));
            // The renderer is read once; the same object is checked before and after FIRE, so its
            // animIndex must change in place.
            Object renderer = f(f(story(phone), "storyAnimation"), "renderer");
            assertEquals(0, f(renderer, "animIndex"));
            phone.tap(Phone.FIRE);
            phone.waitFrames(10);
            assertEquals(2, f(renderer, "animIndex"));
            // the second message, then the story battle (flash, bars, loading)
            phone.tap(Phone.FIRE);
            WorldTest.until(phone, "FightScene");
            // GameUtil's random is replaced only after FightScene is up and before the command
            // phase 20 is reached.
            phone.set("unnamed.GameUtil", "random", new Fixed(30));
            untilPhase(phone, 20);
            // a story battle cannot be escaped
            command(phone, 4);
            untilPhase(phone, 25);
            phone.tap(Phone.DOWN);
            phone.tap(Phone.FIRE);
            // The refusal shows a message instead of leaving, and after it closes the phase is
            // still 25.
            assertTrue((Boolean) f(phone.scene(), "shopMessageShown"));
            closeMessage(phone);
            assertEquals(25, phase(phone));
            phone.tap(Phone.RIGHT_SOFT);
            // win: the bandit chief is nearly down, one attack
            untilPhase(phone, 20);
            set(unit(phone, "enemyUnits", 0), "hp", 1);
            command(phone, 0);
            phone.tap(Phone.FIRE);
            untilPhase(phone, 17);
            // FIRE pages through the result screens; the cap of 12 taps stops the loop if
            // FightScene never ends.
            for (int i = 0; i < 12 && "FightScene".equals(phone.sceneName()); i++) {
                phone.tap(Phone.FIRE);
                phone.waitFrames(6);
            }
            // back in the story scene: the win branch, then the map again at 23,5
            WorldTest.until(phone, "LoadOptions");
            assertEquals(2, phone.get(STATE, "sceneId"));
            phone.waitFrames(20);
            phone.tap(Phone.FIRE);
            assertTrue(phone.waitFor(() -> switchOn(phone, 103), 5000));
            assertTrue(phone.waitFor(() -> (Integer) phone.get(STATE, "sceneId") == 0, 5000));
            assertTrue(phone.waitFor(() -> "Grid".equals(story(phone).getClass().getSimpleName())
                    && "LoadOptions".equals(phone.sceneName()), 20000));
            phone.waitFrames(10);
            assertEquals(23, WorldTest.tileX(phone));
            assertEquals(5, WorldTest.tileY(phone));
        }
    }
}
