package cn.com.garrevel;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/** Issue 11: the battle the bandit of scene 0 starts (tools/MakeResources.java fightEvents). */
public class FightTest {
    static final String STATE = "unnamed.GameState";

    /** GameUtil's random source answering the values ks in turn: a roll is min + k % (max - min + 1). */
    static final class Fixed extends Random {
        /**
         * Only nextInt() answers from ks; the other Random methods keep their normal draws.
         */
        final int[] ks;
        int next;

        Fixed(int... ks) {
            this.ks = ks;
        }

        @Override
        public int nextInt() {
            // Wraps around: Fixed(30) answers 30 forever, and Fixed(60, 61) alternates. With min 1
            // and max 100, k = 30 rolls 1 + 30 % 100 = 31.
            return ks[next++ % ks.length];
        }
    }

    /** A new game, a walk to the bandit at 22,8, a talk: the battle starts (苏月 has joined). */
    static Phone battle() {
        Phone phone = WorldTest.newGame();
        phone.waitFrames(10);
        // Walks up to row 8, then right to column 21, next to the bandit at column 22.
        WorldTest.hold(phone, Phone.UP, () -> WorldTest.tileY(phone) == 8);
        WorldTest.hold(phone, Phone.RIGHT, () -> WorldTest.tileX(phone) == 21);
        // A tap right faces the bandit before FIRE starts the talk.
        phone.tap(Phone.RIGHT);
        phone.tap(Phone.FIRE);
        // Keeps pressing FIRE through the talk, at most ten times, until the loading screen or the
        // battle appears.
        for (int i = 0; i < 10 && !phone.sceneName().equals("MainMenu") && !phone.sceneName().equals("FightScene"); i++) {
            phone.waitFrames(15);
            phone.tap(Phone.FIRE);
        }
        WorldTest.until(phone, "FightScene");
        return phone;
    }

    static Object f(Object o, String name) {
        return Phone.field(o, name);
    }

    static void set(Object o, String name, Object value) {
        try {
            // getDeclaredField sees only fields declared on the object's own class, not inherited
            // ones.
            Field field = o.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A ChainList's elements, as text. */
    static String list(Object chain) {
        return java.util.Arrays.toString(elements(chain));
    }

    static Object[] elements(Object chain) {
        try {
            // Called by reflection, since the test reaches game classes only through the phone.
            return (Object[]) chain.getClass().getMethod("toArray").invoke(chain);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int phase(Phone phone) {
        return (Integer) f(phone.scene(), "battlePhase");
    }

    static void untilPhase(Phone phone, int phase) {
        // The scene must still be a FightScene; six more frames pass before the test goes on.
        assertTrue("phase " + phase + " not reached, at " + phase(phone),
                phone.waitFor(() -> "FightScene".equals(phone.sceneName()) && phase(phone) == phase, 30000));
        phone.waitFrames(6);
    }

    static Object unit(Phone phone, String side, int i) {
        return ((Object[]) f(phone.scene(), side))[i];
    }

    static int actor(Phone phone) {
        return (Integer) f(f(phone.scene(), "currentUnit"), "dataIndex");
    }

    /** On the command cross (phase 20): back to the centre, then to arm 0 centre, 1 up, 2 down, 3 left, 4 right; confirm. */
    static void command(Phone phone, int arm) {
        // back[a] is the opposite key of to[a], so one tap returns from arm a to the centre; index
        // 0 is never tapped.
        int[] back = {0, Phone.DOWN, Phone.UP, Phone.RIGHT, Phone.LEFT};
        int[] to = {0, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT};
        int go = (Integer) f(phone.scene(), "commandChoice");
        if (go != 0) {
            phone.tap(back[go]);
        }
        if (arm != 0) {
            phone.tap(to[arm]);
        }
        phone.tap(Phone.FIRE);
        phone.waitFrames(8);
    }

    /** Hero 0's turn on the command cross (the other hero attacks when it is his). */
    static void untilHero(Phone phone, int hero) {
        for (int i = 0; i < 6; i++) {
            untilPhase(phone, 20);
            if (actor(phone) == hero) {
                return;
            }
            // Any other hero takes arm 0, then FIRE on the first target.
            command(phone, 0);
            phone.tap(Phone.FIRE);
        }
        fail("hero " + hero + " never acts");
    }

    /** Keys until the battle's message (gameOver) is closed. */
    static void closeMessage(Phone phone) {
        // At most five taps; shopMessageShown stays true while the message is open.
        for (int i = 0; i < 5 && (Boolean) f(phone.scene(), "shopMessageShown"); i++) {
            phone.tap(Phone.FIRE);
        }
        assertFalse((Boolean) f(phone.scene(), "shopMessageShown"));
    }

    static Object hero(Phone phone, int i) {
        return ((Object[]) phone.get(STATE, "heroes"))[i];
    }

    /** Entry i of a GameData table (items, skills). */
    static Object data(Phone phone, String table, int i) {
        return ((Object[]) phone.get("unnamed.GameData", table))[i];
    }

    @Test
    public void wonBattleGivesExperienceLevelsGoldAndDropsThenTheWinBranch() {
        try (Phone phone = battle()) {
            // every roll 30: attacks hit without criticals, the bandit drinks its MP potion, drops fall
            phone.set("unnamed.GameUtil", "random", new Fixed(30));
            untilPhase(phone, 20);
            // the battle shop's five-fold experience, bought for 50000 gold
            phone.set(STATE, "gold", 50045);
            command(phone, 4);
            untilPhase(phone, 25);
            // Five DOWN taps reach the experience offer; switch 350 records the purchase.
            phone.tap(Phone.DOWN, 5);
            phone.tap(Phone.FIRE);
            phone.waitFrames(5);
            assertTrue(((boolean[]) phone.get(STATE, "switches"))[350]);
            assertEquals(45, phone.get(STATE, "gold"));
            closeMessage(phone);
            // The right soft key leaves the shop for the command cross.
            phone.tap(Phone.RIGHT_SOFT);
            // attack until both enemies are down, reading the damage and the combo count
            for (int i = 0; i < 20 && phase(phone) != 17; i++) {
                // Phase 17 starts the result pages, and the loop ends there.
                phone.waitFor(() -> phase(phone) == 20 || phase(phone) == 17, 30000);
                if (phase(phone) == 17) {
                    break;
                }
                phone.waitFrames(6);
                command(phone, 0);
                Object attacker = f(phone.scene(), "currentUnit");
                Object enemy = unit(phone, "enemyUnits", (Integer) f(phone.scene(), "selectedIndex"));
                int hp = (Integer) f(enemy, "hp");
                // Damage per hit, read before the key is pressed: attack 12 against defense 4
                // takes an enemy from 30 HP to 14.
                int hit = (Integer) f(attacker, "attack") - (Integer) f(enemy, "defense");
                phone.tap(Phone.FIRE);
                // Phase 6 runs the attack; the HP is read once it ends.
                phone.waitFor(() -> phase(phone) != 6, 10000);
                // two hotspots of power 1.0: two hits, each attack - defense
                assertEquals(Math.max(0, hp - 2 * hit), f(enemy, "hp"));
                assertEquals(2, f(attacker, "hits"));
            }
            untilPhase(phone, 17);
            // one page per key: experience of each hero, 林风's new skill, gold, drops, the rare drop
            for (int i = 0; i < 12 && "FightScene".equals(phone.sceneName()); i++) {
                // At most twelve keys; after the last page the battle hands back to LoadOptions.
                phone.tap(Phone.FIRE);
                phone.waitFrames(6);
            }
            WorldTest.until(phone, "LoadOptions");
            Object lin = hero(phone, 0);
            assertEquals(150, f(lin, "exp"));
            assertEquals(5, f(lin, "level"));
            assertEquals(18, ((int[]) f(lin, "stats"))[2]);
            assertEquals("[1, 2]", list(f(lin, "skills")));
            assertEquals(5, f(hero(phone, 1), "level"));
            // 90 is the 45 left after the purchase plus 45 won.
            assertEquals(90, phone.get(STATE, "gold"));
            // Drops are one each of items 0 and 1; equipment 5 is the rare drop.
            assertArrayEquals(new int[] {1, 1, 0}, (int[]) phone.get(STATE, "itemCounts"));
            assertEquals(1, ((int[]) phone.get(STATE, "equipCounts"))[5]);
            // the win branch: the bandit's plea, then switch 100
            phone.waitFrames(20);
            phone.tap(Phone.FIRE);
            // Switch 100 marks the win branch once the plea is closed.
            assertTrue(phone.waitFor(() -> ((boolean[]) phone.get(STATE, "switches"))[100], 5000));
        }
    }

    static boolean switchOn(Phone phone, int i) {
        return ((boolean[]) phone.get(STATE, "switches"))[i];
    }

    @Test
    public void lostBattleRevivesForGoldOrTakesTheLoseBranch() {
        try (Phone phone = battle()) {
            // rolls 60 and 61: every unit attacks, every attack hits, no criticals
            phone.set("unnamed.GameUtil", "random", new Fixed(60, 61));
            untilPhase(phone, 20);
            set(unit(phone, "enemyUnits", 0), "attack", 500);
            set(unit(phone, "enemyUnits", 1), "attack", 500);
            // Round 0 revives for gold; round 1 has no gold left and refuses.
            for (int round = 0; round < 2; round++) {
                // Phase 27 is the revive offer after the party falls.
                for (int i = 0; i < 10 && phase(phone) != 27; i++) {
                    phone.waitFor(() -> phase(phone) == 20 || phase(phone) == 27, 30000);
                    if (phase(phone) == 20) {
                        phone.waitFrames(6);
                        command(phone, 0);
                        phone.tap(Phone.FIRE);
                    }
                }
                untilPhase(phone, 27);
                assertEquals(0, f(unit(phone, "playerUnits", 0), "hp"));
                assertEquals(0, f(unit(phone, "playerUnits", 1), "hp"));
                if (round == 0) {
                    // revive on the spot for 60000 gold: full HP, the battle goes on
                    phone.set(STATE, "gold", 60000);
                    // The exact price leaves gold at 0 and both heroes back at 100 HP.
                    phone.tap(Phone.FIRE);
                    assertEquals(0, phone.get(STATE, "gold"));
                    assertEquals(100, f(unit(phone, "playerUnits", 0), "hp"));
                    assertEquals(100, f(unit(phone, "playerUnits", 1), "hp"));
                }
            }
            // no gold: "金钱不足！", back to the offer; refusing ends the battle on the lose branch
            phone.tap(Phone.FIRE);
            // Phase 24 shows the notice, then the offer returns in phase 27.
            assertEquals(24, phase(phone));
            untilPhase(phone, 27);
            // Refusing leads to phase 21 and the end of the battle.
            phone.tap(Phone.RIGHT_SOFT);
            untilPhase(phone, 21);
            for (int i = 0; i < 5 && "FightScene".equals(phone.sceneName()); i++) {
                phone.tap(Phone.FIRE);
                phone.waitFrames(10);
            }
            WorldTest.until(phone, "LoadOptions");
            // battleResult 1 is the lose branch: switch 101 comes on and switch 100 stays off.
            assertEquals(1, phone.get(STATE, "battleResult"));
            phone.waitFrames(20);
            phone.tap(Phone.FIRE);
            assertTrue(phone.waitFor(() -> switchOn(phone, 101), 5000));
            assertFalse(switchOn(phone, 100));
        }
    }

    @Test
    public void escapeCostsGoldAndTakesTheEscapeBranch() {
        try (Phone phone = battle()) {
            untilPhase(phone, 20);
            command(phone, 4);
            untilPhase(phone, 25);
            // 金蝉脱壳 without 5000 gold: "金钱不足！", back to the shop
            phone.tap(Phone.DOWN);
            // One DOWN selects 金蝉脱壳; with too little gold, phase 24 shows the notice.
            phone.tap(Phone.FIRE);
            assertEquals(24, phase(phone));
            untilPhase(phone, 25);
            // Exactly 5000, so the escape leaves 0 gold.
            phone.set(STATE, "gold", 5000);
            phone.tap(Phone.FIRE);
            // Phase 19 is the escape.
            assertEquals(19, phase(phone));
            assertEquals(0, phone.get(STATE, "gold"));
            for (int i = 0; i < 5 && "FightScene".equals(phone.sceneName()); i++) {
                phone.tap(Phone.FIRE);
                phone.waitFrames(10);
            }
            // The escape branch then sets switch 102.
            WorldTest.until(phone, "LoadOptions");
            phone.waitFrames(20);
            phone.tap(Phone.FIRE);
            assertTrue(phone.waitFor(() -> switchOn(phone, 102), 5000));
        }
    }

    @Test
    public void aHealingSkillAndAHealingItemRestoreTheChosenAlly() {
        try (Phone phone = battle()) {
            // rolls 30: the wolf's attacks do no harm, the bandit drinks MP potions
            phone.set("unnamed.GameUtil", "random", new Fixed(30));
            untilHero(phone, 1);
            Object lin = unit(phone, "playerUnits", 0);
            Object su = unit(phone, "playerUnits", 1);
            set(lin, "hp", 40);
            // 苏月 also owns skill 0, made one the list leaves out (high nibble 0), before 治疗术
            set(data(phone, "skills", 0), "kind", (byte) 0x04);
            try {
                // A list of skills 0 and 2; with skill 0 left out, 治疗术 is the only row.
                Object skills = phone.gameClass("unnamed.ChainList").getConstructor().newInstance();
                skills.getClass().getMethod("accept", Object.class).invoke(skills, 0);
                skills.getClass().getMethod("accept", Object.class).invoke(skills, 2);
                set(hero(phone, 1), "skills", skills);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // 苏月's 治疗术 (MP 4), the list's only row, on 林风 (left moves to 林风)
            command(phone, 3);
            untilPhase(phone, 3);
            phone.tap(Phone.FIRE);
            untilPhase(phone, 8);
            phone.tap(Phone.LEFT);
            phone.tap(Phone.FIRE);
            phone.waitFor(() -> phase(phone) != 22, 20000);
            // 4 MP is spent on 治疗术, and 苏月 herself stays at 100 HP.
            assertEquals(26, f(su, "mp"));
            assertEquals(100, f(su, "hp"));
            int healed = (Integer) f(lin, "hp");
            assertTrue("healed to " + healed, healed > 40);
            // 还魂丹 with nobody down: bought for 100 gold, then "没有可以选择的目标!"
            untilPhase(phone, 20);
            // 120 gold pays 100 for 还魂丹 and 20 for 回春药, ending at 0.
            phone.set(STATE, "gold", 120);
            // while 清心散 is an item for the map only (high nibble 3), the list leaves it out
            set(data(phone, "items", 1), "mode", (byte) 0x32);
            command(phone, 1);
            untilPhase(phone, 4);
            assertEquals("[2, 0]", f(phone.scene(), "itemRowIds").toString());
            set(data(phone, "items", 1), "mode", (byte) 0x12);
            phone.tap(Phone.FIRE);
            assertEquals(23, phase(phone));
            // Phase 23 is the no-target notice; the bought 还魂丹 is kept, so itemCounts[2] is 1.
            assertArrayEquals(new int[] {0, 0, 1}, (int[]) phone.get(STATE, "itemCounts"));
            // 回春药 (HP +100) bought for the last 20 gold and given to 林风
            untilPhase(phone, 20);
            set(lin, "hp", 40);
            command(phone, 1);
            untilPhase(phone, 4);
            // Two DOWN taps reach 回春药.
            phone.tap(Phone.DOWN, 2);
            phone.tap(Phone.FIRE);
            untilPhase(phone, 15);
            phone.tap(Phone.LEFT);
            phone.tap(Phone.FIRE);
            phone.waitFor(() -> phase(phone) != 14, 10000);
            assertEquals(100, f(lin, "hp"));
            assertEquals(100, f(su, "hp"));
            assertEquals(0, phone.get(STATE, "gold"));
            // The counts are unchanged because the bought 回春药 was used at once.
            assertArrayEquals(new int[] {0, 0, 1}, (int[]) phone.get(STATE, "itemCounts"));
        }
    }

    @Test
    public void aGroupItemQueuesEachAllysHpAndMpNumbers() {
        try (Phone phone = battle()) {
            untilHero(phone, 0);
            // 回春药 made a group item (0x13) that restores 100 HP and 50 MP, bought for 20 gold
            Object item = data(phone, "items", 0);
            set(item, "mode", (byte) 0x13);
            ((int[]) f(item, "stats"))[1] = 50;
            // Exactly the price of 回春药.
            phone.set(STATE, "gold", 20);
            command(phone, 1);
            untilPhase(phone, 4);
            phone.tap(Phone.DOWN, 2);
            phone.tap(Phone.FIRE);
            // 林风's queue: one HP number of 100 and one MP number of 50
            Object lin = unit(phone, "playerUnits", 0);
            assertTrue(phone.waitFor(() -> elements(f(lin, "healEffects")).length > 0, 10000));
            Object[] queued = elements(f(lin, "healEffects"));
            // Each entry is an int[] with the amount at [1], and 0 for HP or 1 for MP at [2].
            assertEquals(2, queued.length);
            assertEquals(100, ((int[]) queued[0])[1]);
            assertEquals(0, ((int[]) queued[0])[2]);
            assertEquals(50, ((int[]) queued[1])[1]);
            assertEquals(1, ((int[]) queued[1])[2]);
        }
    }

    @Test
    public void anHpCostSkillOnAnEnemyChargesHp() {
        try (Phone phone = battle()) {
            untilHero(phone, 0);
            // 火球术 made a skill that costs 10 HP (values[1] negative) instead of 5 MP
            int[] cost = (int[]) f(data(phone, "skills", 1), "stats");
            cost[0] = 10;
            // A negative values[1] makes cost[0] an HP cost: 10 HP here, with MP untouched.
            cost[1] = -1;
            Object lin = unit(phone, "playerUnits", 0);
            int hp = (Integer) f(lin, "hp");
            int mp = (Integer) f(lin, "mp");
            command(phone, 3);
            untilPhase(phone, 3);
            phone.tap(Phone.FIRE);
            untilPhase(phone, 8);
            phone.tap(Phone.FIRE);
            // Phase 22 follows at once, and the HP is already charged.
            assertEquals(22, phase(phone));
            assertEquals(hp - 10, f(lin, "hp"));
            assertEquals(mp, f(lin, "mp"));
        }
    }

    @Test
    public void aMemberWhoHasNotJoinedGivesHisPlaceToTheNext() {
        try (Phone phone = battle()) {
            untilPhase(phone, 20);
            // the same battle again with 林风 away: the party is 苏月 alone
            ((boolean[]) phone.get(STATE, "inParty"))[0] = false;
            // A fresh FightScene with the same next screen, entered through the loading screen.
            try {
                Class<?> renderable = phone.gameClass("unnamed.Renderable");
                Object fight = phone.gameClass("unnamed.FightScene").getConstructor(renderable)
                        .newInstance(f(phone.scene(), "nextScreen"));
                phone.set("cn.com.garrevel.GameCanvas", "scene",
                        phone.gameClass("unnamed.MainMenu").getConstructor(renderable).newInstance(fight));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            WorldTest.until(phone, "FightScene");
            untilPhase(phone, 20);
            Object[] party = (Object[]) f(phone.scene(), "playerUnits");
            assertEquals(1, party.length);
            // 苏月, hero 1, takes the first place.
            assertEquals(1, f(party[0], "dataIndex"));
            assertEquals("苏月", f(party[0], "label"));
        }
    }

    @Test
    public void mpShortageShowsItsNotice() {
        try (Phone phone = battle()) {
            untilHero(phone, 1);
            set(unit(phone, "playerUnits", 1), "mp", 3);
            // 3 MP is below the cost of the first listed skill.
            command(phone, 3);
            untilPhase(phone, 3);
            phone.tap(Phone.FIRE);
            // "气力不足！" (escaping true; false would be "血量不足！"), then the turn goes on
            assertEquals(18, phase(phone));
            assertTrue((Boolean) f(phone.scene(), "mpShortage"));
            // The failed cast spends no MP.
            assertEquals(3, f(unit(phone, "playerUnits", 1), "mp"));
            untilPhase(phone, 20);
        }
    }

    @Test
    public void theGoldExchangeGoesThroughThePayScreenAndIsRefused() {
        try (Phone phone = battle()) {
            untilPhase(phone, 20);
            command(phone, 4);
            untilPhase(phone, 25);
            phone.tap(Phone.FIRE);
            untilPhase(phone, 26);
            // "是否购买80000金币?" yes: the game waits on the purchase screen (no frames meanwhile)
            phone.press(Phone.FIRE);
            // Press and release are sent apart, since the game runs no frames while the purchase
            // screen waits.
            phone.release(Phone.FIRE);
            PayTest.poll(() -> PayTest.payScreen(phone) != null);
            PayTest.payKey(phone, Phone.LEFT_SOFT);
            // The purchase is refused; a second key closes the notice.
            assertTrue(PayTest.payText(phone).startsWith("发送失败"));
            PayTest.payKey(phone, Phone.LEFT_SOFT);
            phone.waitFrames(5);
            // Back at the exchange offer in phase 26, with no gold added.
            assertEquals(26, phase(phone));
            assertEquals(0, phone.get(STATE, "gold"));
            phone.tap(Phone.RIGHT_SOFT);
            untilPhase(phone, 20);
        }
    }
}
