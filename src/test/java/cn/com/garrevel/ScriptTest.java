package cn.com.garrevel;

import static cn.com.garrevel.WorldTest.*;
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The event script commands, one event of scene 0 per family (row y 18, talked to from y 17;
 * tools/MakeResources.java scriptEvents): each test walks there, talks to it and checks what
 * the script changed. The move route commands (70-87) are also given to the walker by reflection
 * (route), on tiles and with behaviors the shipped world does not give it.
 */
public class ScriptTest {
    /** A new game, walked to the event at column x of row 18 and talked to. */
    static Phone talkTo(int x) {
        Phone phone = newGame();
        phone.waitFrames(5);
        // Walk right 20 frames, then down until row 17, then along the row to column x.
        hold(phone, Phone.RIGHT, 20);
        hold(phone, Phone.DOWN, () -> tileY(phone) == 17);
        // The direction depends on where the walk right ended, which may be on either side of x.
        int key = x < tileX(phone) ? Phone.LEFT : Phone.RIGHT;
        hold(phone, key, () -> tileX(phone) == x);
        // Pressing down faces the event on row 18; the event blocks the way, so the player stays
        // on row 17.
        hold(phone, Phone.DOWN, 6);
        assertEquals(17, tileY(phone));
        phone.tap(Phone.FIRE);
        return phone;
    }

    static int variable(Phone phone, int i) {
        return ((int[]) phone.get(STATE, "variables"))[i];
    }

    static boolean flag(Phone phone, String field) {
        return (Boolean) phone.get(STATE, field);
    }

    static Object member(Phone phone, int i) {
        return ((Object[]) phone.get(STATE, "heroes"))[i];
    }

    static int stat(Phone phone, int member, String field) {
        // The field must be an int; any other type fails the cast.
        return (Integer) Phone.field(member(phone, member), field);
    }

    @Test
    public void messagesAndChoices() {
        try (Phone phone = talkTo(2)) {
            // op 1 then op 2: a choice list of two rows
            assertTrue(phone.waitFor(() -> "甲\n乙".equals(message(phone)), 3000));
            assertTrue(flag(phone, "choiceActive"));
            // Compared as Byte: an int literal would box to Integer, and an Integer never equals a
            // Byte.
            assertEquals((byte) 0, phone.get("unnamed.DialogBubble", "defaultAlign"));
            assertEquals(3, phone.get("unnamed.DialogBubble", "defaultRows"));
            // Down and then fire picks the second row of the choice.
            phone.tap(Phone.DOWN);
            phone.tap(Phone.FIRE);
            assertTrue(phone.waitFor(() -> variable(phone, 10) == 2, 3000));
            // op 50: a bubble over the event, closed by confirm
            assertTrue(phone.waitFor(() -> flag(phone, "menuActive"), 3000));
            assertEquals("头顶的气泡。", Phone.field(phone.get(STATE, "messageBox"), "text"));
            assertEquals("路人", phone.get("unnamed.DialogBubble", "nameLabel"));
            phone.waitFrames(20);
            phone.tap(Phone.FIRE);
            // op 51: a timed message that closes by itself, then op 4
            assertTrue(phone.waitFor(() -> "第二种消息。".equals(message(phone)), 3000));
            assertTrue(flag(phone, "loaded"));
            assertTrue(phone.waitFor(() -> "完。".equals(message(phone)), 5000));
            phone.waitFrames(10);
            phone.tap(Phone.FIRE);
            assertTrue(phone.waitFor(() -> message(phone) == null, 3000));
            // The default alignment has changed from 0 to 2 by the end of the script.
            assertEquals((byte) 2, phone.get("unnamed.DialogBubble", "defaultAlign"));
        }
    }

    @Test
    public void conditionsLoopsCommonEventsAndExit() {
        try (Phone phone = talkTo(4)) {
            assertTrue(phone.waitFor(() -> variable(phone, 14) == 7, 3000));
            // condition kinds 0-12: 1 = then branch, 2 = else branch
            int[] expected = {1, 1, 2, 2, 1, 1, 2, 2, 1, 2, 2, 2, 2};
            for (int kind = 0; kind < expected.length; kind++) {
                assertEquals("condition kind " + kind, expected[kind], variable(phone, 20 + kind));
            }
            assertEquals(3, variable(phone, 13));
            // Five more frames in which the script could still set variable 15.
            phone.waitFrames(5);
            assertEquals(0, variable(phone, 15));
        }
    }

    @Test
    public void switchesAndVariables() {
        try (Phone phone = talkTo(6)) {
            assertTrue(phone.waitFor(() -> variable(phone, 54) == 250, 3000));
            boolean[] switches = (boolean[]) phone.get(STATE, "switches");
            assertTrue(switches[3]);
            assertFalse(switches[4]);
            // = + - * / %, a variable, a random number in 3..3, items held, level, exp, HP,
            // attack with equipment, the player's column, row and facing, gold, party size, gold
            int[][] expected = {{40, 1}, {41, 1}, {42, 3}, {43, 2}, {44, 1}, {45, 0}, {46, 100}, {47, 15},
                {48, 6}, {50, 17}, {51, 0}, {52, 250}, {53, 1}, {54, 250}};
            for (int[] e : expected) {
                assertEquals("variable " + e[0], e[1], variable(phone, e[0]));
            }
        }
    }

    @Test
    public void itemsGoldAndParty() {
        try (Phone phone = talkTo(8)) {
            assertTrue(phone.waitFor(() -> stat(phone, 0, "spriteIndex") == 1, 3000));
            assertEquals(300, phone.get(STATE, "gold"));
            assertArrayEquals(new int[] {0, 2, 0}, (int[]) phone.get(STATE, "itemCounts"));
            int[] stock = (int[]) phone.get(STATE, "equipCounts");
            // -1 in this slot, where held items are otherwise counted from 0.
            assertEquals(-1, stock[0]);
            assertEquals(1, stock[5]);
            assertTrue(((boolean[]) phone.get(STATE, "inParty"))[1]);
            // member 0: lowered below level 1 (stays 1, exp of level 1), HP -30, MP +5
            assertEquals(1, stat(phone, 0, "level"));
            assertEquals(20, stat(phone, 0, "exp"));
            int[] levels = (int[]) Phone.field(member(phone, 0), "stats");
            assertEquals(70, levels[0]);
            assertEquals(35, levels[1]);
            assertTrue(((boolean[]) Phone.field(member(phone, 0), "marked"))[1]);
            assertEquals(4, ((int[]) Phone.field(member(phone, 0), "bonus"))[6]);
            assertEquals(5, ((int[]) Phone.field(member(phone, 0), "partIds"))[0]);
            Object skills = Phone.field(member(phone, 0), "skills");
            assertEquals(1, Phone.field(skills, "size"));
            assertEquals(2, Phone.field(Phone.field(Phone.field(skills, "head"), "prev"), "value"));
            // member 1: joined, up two levels, refreshed
            assertEquals(3, stat(phone, 1, "level"));
            assertEquals(90, stat(phone, 1, "exp"));
            levels = (int[]) Phone.field(member(phone, 1), "stats");
            assertEquals(140, levels[0]);
            assertEquals(40, levels[1]);
        }
    }

    @Test
    public void actorsAndCamera() {
        try (Phone phone = talkTo(10)) {
            Object grid = phone.get(OPTIONS, "currentScene");
            // the camera pans away, then follows the player again
            assertTrue(phone.waitFor(() -> (Integer) Phone.field(phone.get(STATE, "tileMap"), "viewX") > 100, 5000));
            Object self = event(phone, 54);
            assertTrue(phone.waitFor(() -> (Boolean) Phone.field(self, "disabled"), 10000));
            assertSame(player(phone), Phone.field(grid, "follower"));
            assertEquals(0, variable(phone, 73));
            assertEquals(1, variable(phone, 74));
            // 57 took 56's place (13, 23) and is hidden; 56 walked its route, got sprite 1 and
            // animation 3, and the effect of op 14
            Object a56 = event(phone, 56), a57 = event(phone, 57);
            assertEquals(13, Phone.field(a57, "tileX"));
            assertEquals(23, Phone.field(a57, "tileY"));
            assertFalse((Boolean) Phone.field(a57, "hasSprite"));
            assertFalse((Boolean) Phone.field(a56, "interrupted"));
            assertEquals(2, Phone.field(a56, "speed"));
            assertEquals(1, Phone.field(a56, "spriteIndex"));
            assertEquals(3, Phone.field(Phone.field(Phone.field(a56, "sprite"), "renderer"), "animIndex"));
            assertEquals(-16, Phone.field(a56, "effectOffsetY"));
            byte[][] walls = (byte[][]) Phone.field(grid, "mapData");
            assertEquals(1, walls[20][3]);
            assertEquals(0, walls[20][4]);
        }
    }

    @Test
    public void screenMusicAndWaits() {
        try (Phone phone = talkTo(12)) {
            Object grid = phone.get(OPTIONS, "currentScene");
            assertTrue(phone.waitFor(() -> (Boolean) Phone.field(grid, "flashing"), 3000));
            phone.waitFrames(1);
            // & 0xFFFFFF drops the alpha byte, so only the colour of the pixel at 120,100 is
            // compared.
            assertEquals(0xFFFFFF, phone.screen().getRGB(120, 100) & 0xFFFFFF);
            assertTrue(phone.waitFor(() -> (Boolean) Phone.field(grid, "shaking"), 3000));
            assertTrue(phone.waitFor(() -> flag(phone, "fastMode"), 3000));
            // op 45 waits 20 frames of 50 ms before the next command
            long start = System.currentTimeMillis();
            assertEquals(0, variable(phone, 75));
            assertEquals((byte) 2, Phone.field(grid, "weather"));
            Object music = phone.get(STATE, "music");
            assertEquals(3, Phone.field(music, "track"));
            assertEquals(50, Phone.field(music, "volume"));
            assertTrue(phone.waitFor(() -> variable(phone, 75) == 1, 5000));
            // 20 frames of 50 ms make 1000 ms. 900 allows for frames of the wait that passed
            // before start was taken.
            assertTrue(System.currentTimeMillis() - start >= 900);
        }
    }

    /** Sets a field of a game object, one of its superclasses' too. */
    static void put(Object o, String name, Object value) throws Exception {
        Class<?> c = o.getClass();
        // Walks up the superclasses until one declares the name. A name declared nowhere ends in a
        // NullPointerException once the class is null.
        while (!java.util.Arrays.stream(c.getDeclaredFields()).anyMatch(f -> f.getName().equals(name))) {
            c = c.getSuperclass();
        }
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(o, value);
    }

    static int get(Object o, String name) {
        return (Integer) Phone.field(o, name);
    }

    /**
     * The walker (event 2), set at tile x, y with this behavior and a move route of commands
     * without arguments, run once: the state a scene's data gives an actor. It is taken out of the
     * map while it is set.
     */
    static Object route(Phone phone, int x, int y, int behavior, int... commands) throws Exception {
        Object walker = event(phone, 2);
        // Disabled for two frames, so the game does not move the walker while its fields are half
        // set.
        put(walker, "disabled", true);
        phone.waitFrames(2);
        Class<?> record = phone.gameClass("unnamed.DataRecord");
        // An array typed with the game's DataRecord class, so it can be stored in the script's
        // commands field; an Object[] could not.
        Object list = Array.newInstance(record, commands.length);
        for (int i = 0; i < commands.length; i++) {
            Object command = record.getDeclaredConstructor().newInstance();
            put(command, "opcode", commands[i]);
            // No arguments: only commands that take none can be given this way.
            put(command, "values", new Object[0]);
            Array.set(list, i, command);
        }
        Object script = Phone.field(walker, "script");
        put(script, "commands", list);
        put(script, "looping", false);
        // Restarts the route at its first command; with looping off it runs once.
        put(walker, "scriptPc", 0);
        walker.getClass().getMethod("setTile", int.class, int.class).invoke(walker, x, y);
        put(walker, "behavior", behavior);
        // Enabled last, after tile, route and behavior are all set.
        put(walker, "disabled", false);
        return walker;
    }

    static boolean routeDone(Object walker) {
        // Done when every command has run and the walker has reached its target pixel, so its last
        // step is complete.
        return get(walker, "scriptPc") == ((Object[]) Phone.field(Phone.field(walker, "script"), "commands")).length
                && get(walker, "pixelX") == get(walker, "targetX") && get(walker, "pixelY") == get(walker, "targetY");
    }

    @Test
    public void moveRouteCommands() throws Exception {
        try (Phone phone = newGame()) {
            phone.waitFrames(10);
            // 85 at 13,4, the player at 7,10 (as far across as up): it turns away, up, and is
            // drawn so (frame column 2)
            Object walker = route(phone, 13, 4, 1, 85);
            assertTrue(phone.waitFor(() -> routeDone(walker), 3000));
            phone.waitFrames(3);
            assertEquals(2, get(walker, "direction"));
            assertEquals(2, get(Phone.field(walker, "sprite"), "animation"));
            // 77 twice, facing up: a step down (the wall above, ahead of it, does not stop it),
            // then the wall two below stops it
            byte[][] walls = (byte[][]) Phone.field(phone.get(OPTIONS, "currentScene"), "mapData");
            // mapData is indexed [row][column]: a wall above 13,4, open ground below it and a wall
            // two below.
            walls[3][13] = 1;
            walls[5][13] = 0;
            walls[6][13] = 1;
            route(phone, 13, 4, 1, 77, 77);
            assertTrue(phone.waitFor(() -> routeDone(walker), 3000));
            phone.waitFrames(10);
            assertEquals(5, get(walker, "tileY"));
            assertEquals(2, get(walker, "direction"));
            // a chaser (behavior 2) three tiles above the player, route 71: the chase's step down
            // alone, the route adds no second one
            route(phone, 7, 7, 2, 71);
            // Tiles are 16 pixels and a target is a tile's centre: row 7 is 7*16+8 = 120, row 8 is
            // 136.
            assertTrue(phone.waitFor(() -> get(walker, "targetY") != 7 * 16 + 8, 3000));
            assertEquals(8 * 16 + 8, get(walker, "targetY"));
            assertEquals(7 * 16 + 8, get(walker, "targetX"));
        }
    }

    @Test
    public void anActorFlippedBothWaysIsDrawnInItsPlace() throws Exception {
        try (Phone phone = newGame()) {
            // behavior 0 keeps all four facings as the sprite's flip: right (82) is both ways
            // (FrameRenderer.FLIP_HV), the 16x24 figure upside down over its point
            Object grid = phone.get(OPTIONS, "currentScene");
            // Waits for phase 3 of the scene before the walker is set.
            assertTrue(phone.waitFor(() -> get(grid, "phase") == 3, 10000));
            Object walker = route(phone, 13, 4, 0, 82);
            assertTrue(phone.waitFor(() -> routeDone(walker), 3000));
            phone.waitFrames(5);
            // 3 is the flip mode for both ways, as the opening comment of this test states.
            assertEquals(3, ((Byte) Phone.field(Phone.field(walker, "sprite"), "flipMode")).intValue());
            Object map = phone.get(STATE, "tileMap");
            // Screen position = screen offset + the walker's map pixel − the map's view.
            int x = (Integer) phone.get(STATE, "screenOffsetX") + get(walker, "pixelX") - get(map, "viewX");
            int y = (Integer) phone.get(STATE, "screenOffsetY") + get(walker, "pixelY") - get(map, "viewY");
            java.awt.image.BufferedImage screen = phone.screen();
            int figure = screen.getRGB(x, y);
            // The figure's colour is found 15 pixels below the walker's point and not 15 pixels
            // above it.
            assertEquals(figure, screen.getRGB(x, y + 15));
            assertNotEquals(figure, screen.getRGB(x, y - 15));
        }
    }
}
