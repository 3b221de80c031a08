package cn.com.garrevel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;

public class DatabaseTest {
    /** GameState.init() loads the shipped database at start-up into every table a caller reads. */
    @Test
    public void startUpLoadsEveryTable() {
        try (Phone phone = Phone.start("cn.com.garrevel.GameMIDlet")) {
            // Three frames give start-up time to load the database.
            phone.waitFrames(3);
            for (Field f : phone.gameClass("unnamed.GameData").getFields()) {
                // Only static fields hold tables; instance fields have no object to be read from.
                if (!Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object table = phone.get("unnamed.GameData", f.getName());
                assertNotNull(f.getName(), table);
                // A table must be non-empty with entry 0 set, so a lookup of index 0 never fails.
                if (table.getClass().isArray()) {
                    assertTrue(f.getName() + " is empty", Array.getLength(table) > 0);
                    assertNotNull(f.getName() + "[0]", Array.get(table, 0));
                }
            }
            // The media caches are sized from the tables, so they were built after the load.
            assertTrue(Array.getLength(phone.get("unnamed.MediaLoader", "drawables"))
                    == Array.getLength(phone.get("unnamed.GameData", "animSpecs")));
        }
    }
}
