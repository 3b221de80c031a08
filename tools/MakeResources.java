import java.io.*;

/**
 * Writes the game's binary resources under src/main/resources: the database, the placeholder
 * art and the silent music. Run from the project's root with: java tools/MakeResources.java
 */
public class MakeResources {
    /**
     * Relative to the working directory, so the tool must run from the project's root or it writes
     * a second src tree wherever it runs.
     */
    static final String ROOT = "src/main/resources";

    public static void main(String[] args) throws IOException {
        writeDatabase();
        writeArt();
        writeFight();
        writeWorld();
        writeMenu();
        writeShop();
    }

    // ---- database ----------------------------------------------------------------------------

    // Writes /database/d_data in the layout that GameData.load() documents. The smallest content
    // the jobs need: 8 attributes, 5 equipment slots, 5 elements, 1 status; 3 consumable items (HP,
    // MP, revive), 7 pieces of equipment, 3 skills (0 = the basic attack, 1 hurts, 2 heals), 2
    // heroes, 2 enemies. Every animation is m_d_anu entry 0 with m_g_anime image 0, each in its own
    // MediaLoader slot; every icon is m_g_icon image 0.
    static void writeDatabase() throws IOException {
        // Every write below must follow GameData.load's order exactly. The stream has no tags, so
        // one missing or extra field shifts every field after it.
        DataOutputStream out = open("/database/d_data");
        names(out, "生命", "魔法", "攻击", "防御", "魔力", "速度", "幸运", "闪避");   // attrNames
        names(out, "生命", "魔法", "攻击", "防御", "魔力", "速度", "幸运", "闪避");   // levelNames
        // [menus] the slots as the menu names them: hand, head, body, carried, feet
        names(out, "手持", "头戴", "身着", "怀揣", "足蹬");                          // slotNames
        names(out, "标记0", "标记1");                                                // flagNames
        // [menus] 5 elements: the menu's equipment page shows five (SaveMenu, shuxing.png)
        names(out, "火", "水", "风", "土", "雷");                                    // flagSlots
        // One name per MediaLoader slot. The range tables below use slots 0-14 (1 + 5 + 2 + 4 + 1
        // + 1 + 1 = 15), so this count must change with them.
        String[] slots = new String[15];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = "动画" + i;
        }
        names(out, slots);                                                           // animSpecs
        names(out, "图像0");                                                         // drawableSpecs
        out.writeInt(4);                                                             // walkSpeed
        out.writeInt(1);                                                             // defaultSpeed

        // items: caption, text, icon, price, mode, xs[15], consumed, elements, statuses, skill,
        // bonusStat, bonusAmount. xs: 0 HP, 1 MP, 10 list, 12 story limit, 14 revive.
        out.writeInt(3);
        // Items are ids 0-2 in this order. Item 0 (回春药) is what the chest, the shop and condition
        // kind 10 name.
        item(out, "回春药", "恢复100点生命", 20, 0x12, xs(100, 0, 0));
        item(out, "清心散", "恢复50点魔法", 30, 0x12, xs(0, 50, 0));
        item(out, "还魂丹", "复活并恢复50点生命", 100, 0x22, xs(50, 0, 1));

        // equipment: name, description, icon, price, slot, stats[13] (0-7 bonus, 8 level, 12
        // story limit), category, flagBits[5]
        out.writeInt(7);
        // Equipment ids follow this order. 0-4 fill the five slots in slot order and are every
        // hero's start equipment, 5 is a second hand weapon and 6 a second body armour, as the
        // equipTables below allow.
        equip(out, "木剑", "攻击+5", 50, 0, 2, 5, 1, false);
        equip(out, "布帽", "防御+1", 20, 1, 3, 1, 1, false);
        equip(out, "布衣", "防御+3", 40, 2, 3, 3, 1, false);
        equip(out, "护身符", "幸运+1,抗火", 60, 3, 6, 1, 1, true);
        equip(out, "布鞋", "速度+1", 20, 4, 5, 1, 1, false);
        equip(out, "铁剑", "攻击+12,火属性", 200, 0, 2, 12, 2, true);
        // [menus] a body armour any hero may wear from level 1 (the menu's equip job, the shop)
        equip(out, "皮甲", "防御+6", 80, 2, 3, 6, 1, false);

        // skills: name, label, kind, indices[15] (0 heal/HP, 1 MP cost, 2 attack %, 9 status
        // chance, 14 revive), animation, count, statuses, elements, basic-attack statuses
        out.writeInt(3);
        // Skill 0 must stay the basic attack. 火球术 is skill 1, which 山贼 casts and condition kind 5
        // tests.
        skill(out, "攻击", "普通攻击", 0x24, 0, 0, 100, 0, 3, (byte) 0, false);
        skill(out, "火球术", "火焰伤害一个敌人,可能中毒", 0x24, 0, 5, 150, 30, 3, (byte) 1, true);
        skill(out, "治疗术", "恢复一个同伴60点生命", 0x12, 60, 4, 0, 0, 4, (byte) 0, false);

        // heroes: name, start level, max level, levelTable[8][10], exp, skill levels, skill ids,
        // start equipment, rank (class id), power (walking sprite), learned[5]
        out.writeInt(2);
        // Hero ids are 0 and 1. The rank argument picks both the class (races, equipTables) and
        // the walking sprite, so it must stay below the two of each written here.
        hero(out, "林风", 0, new int[] {1, 3}, new int[] {1, 2});
        hero(out, "苏月", 1, new int[] {1}, new int[] {2});

        // equipTables: per slot the equipment ids allowed
        out.writeInt(2);
        // One table per rank, so this count must equal the number of ranks. Both ranks allow the
        // same ids: hand 0 and 5, body 2 and 6.
        for (int c = 0; c < 2; c++) {
            out.writeInt(5);
            ints(out, 0, 5);
            ints(out, 1);
            ints(out, 2, 6);
            ints(out, 3);
            ints(out, 4);
        }

        // enemies: name, level, exp, gold, stats[8], drops, dropFlags, rareDrops, rareDropFlags,
        // skillIds, itemIds, itemUsed
        out.writeInt(2);
        out.writeUTF("野狼");
        put(out, 1, 10, 15);
        ints(out, 60, 0, 12, 4, 2, 8, 90, 3);                                       // [fight] 6 = hit rate
        ints(out, 0);
        bools(out, true);
        ints(out);
        bools(out);
        ints(out);
        ints(out);
        bools(out);
        out.writeUTF("山贼");
        put(out, 2, 20, 30);
        ints(out, 90, 20, 16, 6, 8, 9, 90, 4);                                      // [fight] 6 = hit rate
        ints(out, 1);
        bools(out, true);
        ints(out, 5);
        bools(out, true);
        // Skill 1 and item 1 are what the AI bits 1 | 4 of this enemy's row in d_d_fight_240_320
        // let it use.
        ints(out, 1);
        ints(out, 1);                                                                // [fight] uses item 1
        bools(out, false);

        // races: elementRates[4]
        out.writeInt(2);
        bytes(out, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
        bytes(out, (byte) 1, (byte) 1, (byte) 2, (byte) 1, (byte) 1);

        // statuses: name, cured by a hit, turns, indices[8] (2-7 modifiers), type, animation
        out.writeInt(1);
        out.writeUTF("中毒");
        out.writeBoolean(false);
        out.writeInt(3);
        ints(out, 0, 0, -2, 0, 0, 0, 0, 0);
        out.writeInt(0);
        out.writeInt(0);

        // animation tables, slots 0-14 in order: animationRanges 1, spriteImages 5 (0 hero, 1 hero,
        // 2 person, 3 hit, 4 heal), sprites 2, spriteDefs 4 (heroes, then enemies), animPaths 1,
        // effectInfo 1 (with its offset), scripts 1
        int slot = 0;
        // Slot numbers run on across all tables. Each ranges call returns the next free slot, so
        // reordering the calls renumbers every later slot.
        slot = ranges(out, slot, 1);
        // [fight] hit and heal effects: m_d_anu 2 with m_g_anime 5 (writeFight, fightAnu)
        slot = ranges(out, slot, new int[][] {{0, 0}, {0, 0}, {0, 0}, {2, 5}, {2, 5}});
        slot = ranges(out, slot, 2);
        // [fight] battle sprites: m_d_anu 1 with m_g_anime 1-4; the status mark: m_d_anu 3, image 6
        slot = ranges(out, slot, new int[][] {{1, 1}, {1, 2}, {1, 3}, {1, 4}});
        slot = ranges(out, slot, new int[][] {{3, 6}});
        slot = ranges(out, slot, 1);
        // effectInfo's offset follows its ranges directly: x 0, y -16.
        put(out, 0, -16);
        // The last table, slot 14. The returned 15 is not needed.
        ranges(out, slot, 1);

        // effects: common event 0 holds one no-op command (100); 1 sets variable 14 to 7 ([script])
        out.writeInt(2);
        out.writeInt(1);
        out.writeInt(100);
        out.writeInt(2);
        writeCommand(out, cmd(17, 14, 0, 0, 7, 0, 0));
        writeCommand(out, cmd(100));

        // levels: 0 scene 0's map (40 x 30), 1 scene 1's (15 x 20); tiles from m_g_tiles 0, maps
        // m_d_map 0 and 1 (written by writeWorld), 16 px tiles, no background
        out.writeInt(2);
        // These sizes must match S0_W x S0_H and S1_W x S1_H, because mapScene writes the
        // collision rows with no size of their own.
        put(out, 40, 30);
        out.writeBoolean(true);
        out.writeBoolean(false);
        put(out, 0, 0, 40, 30, 16, 16, 0);
        put(out, 15, 20);
        out.writeBoolean(true);
        out.writeBoolean(false);
        put(out, 0, 1, 15, 20, 16, 16, 0);

        // descriptions
        out.writeInt(1);
        out.writeUTF("说明");
        out.close();
    }

    /**
     * Always 15 entries, because the layout reads a length-prefixed int[15]. Index 12 is 9999 for
     * every item.
     */
    static int[] xs(int hp, int mp, int revive) {
        int[] xs = new int[15];
        xs[0] = hp;
        xs[1] = mp;
        xs[12] = 9999;
        xs[14] = revive;
        return xs;
    }

    /**
     * Every item gets icon 0 and skill -1. The five element flags must match the five elements of
     * flagSlots.
     */
    static void item(DataOutputStream out, String name, String text, int price, int mode, int[] xs) throws IOException {
        out.writeUTF(name);
        out.writeUTF(text);
        out.writeInt(0);
        out.writeInt(price);
        out.writeByte(mode);
        ints(out, xs);
        out.writeBoolean(true);
        bools(out, false, false, false, false, false);
        bytes(out, (byte) 0);
        out.writeInt(-1);
        out.writeInt(0);
        out.writeInt(0);
    }

    /**
     * stat indexes the eight attributes in attrNames order (2 攻击, 3 防御, 5 速度, 6 幸运). fire sets
     * element flag 0, which is 火.
     */
    static void equip(DataOutputStream out, String name, String text, int price, int slot, int stat, int amount,
            int level, boolean fire) throws IOException {
        out.writeUTF(name);
        out.writeUTF(text);
        out.writeInt(0);
        out.writeInt(price);
        out.writeInt(slot);
        int[] stats = new int[13];
        stats[stat] = amount;
        stats[8] = level;
        stats[12] = 9999;
        ints(out, stats);
        // Category 0 for the hand slot, 1 for all others.
        out.writeByte(slot == 0 ? 0 : 1);
        bools(out, fire, false, false, false, false);
    }

    static void skill(DataOutputStream out, String name, String text, int kind, int heal, int mp, int attack,
            int chance, int animation, byte status, boolean fire) throws IOException {
        out.writeUTF(name);
        out.writeUTF(text);
        out.writeByte(kind);
        int[] indices = new int[15];
        indices[0] = heal;
        indices[1] = mp;
        indices[2] = attack;
        indices[9] = chance;
        ints(out, indices);
        out.writeInt(animation);
        out.writeInt(1);
        bytes(out, status);
        bools(out, fire, false, false, false, false);
        bools(out, false);
    }

    static void hero(DataOutputStream out, String name, int rank, int[] levels, int[] skills) throws IOException {
        out.writeUTF(name);
        out.writeInt(1);
        out.writeInt(10);
        // Row k holds base[k] + step[k] * l for levels 1-10. For example HP runs 100, 120 … 280,
        // and hit rate (index 6) stays at 95 because its step is 0.
        int[] base = {100, 30, 10, 8, 8, 10, 95, 5};                   // [fight] 6 = hit rate
        int[] step = {20, 5, 2, 2, 1, 1, 0, 0};
        out.writeInt(base.length);
        for (int k = 0; k < base.length; k++) {
            int[] row = new int[10];
            for (int l = 0; l < row.length; l++) {
                row[l] = base[k] + step[k] * l;
            }
            ints(out, row);
        }
        // Ten experience thresholds, one per level up to the max level 10.
        ints(out, 20, 50, 90, 140, 200, 270, 350, 440, 540, 650);
        ints(out, levels);
        ints(out, skills);
        // Start equipment ids 0-4, one per slot in slot order.
        ints(out, 0, 1, 2, 3, 4);
        out.writeInt(rank);                                                          // class: races, equipTables
        out.writeInt(rank);                                                          // walking sprite: sprites
        bools(out, false, false, false, false, false);
    }

    // count RangeData elements: slot, m_d_anu entry 0, m_g_anime image 0
    static int ranges(DataOutputStream out, int slot, int count) throws IOException {
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeInt(slot++);
            out.writeInt(0);
            ints(out, 0);
        }
        return slot;
    }

    // [fight] RangeData elements {m_d_anu entry, m_g_anime image}, one slot each
    static int ranges(DataOutputStream out, int slot, int[][] entries) throws IOException {
        out.writeInt(entries.length);
        for (int[] e : entries) {
            out.writeInt(slot++);
            out.writeInt(e[0]);
            ints(out, e[1]);
        }
        return slot;
    }

    /**
     * A count, then each name as writeUTF: a two-byte length and modified UTF-8, at three bytes
     * per Chinese character. A string over 65535 bytes throws UTFDataFormatException.
     */
    static void names(DataOutputStream out, String... names) throws IOException {
        out.writeInt(names.length);
        for (String name : names) {
            out.writeUTF(name);
        }
    }

    // plain ints, no length
    static void put(DataOutputStream out, int... values) throws IOException {
        for (int value : values) {
            out.writeInt(value);
        }
    }

    // an int[]: its length, then the values
    static void ints(DataOutputStream out, int... values) throws IOException {
        out.writeInt(values.length);
        for (int value : values) {
            out.writeInt(value);
        }
    }

    static void bools(DataOutputStream out, boolean... values) throws IOException {
        out.writeInt(values.length);
        for (boolean value : values) {
            out.writeBoolean(value);
        }
    }

    /**
     * Unlike ints, the values take one byte each after the int count.
     */
    static void bytes(DataOutputStream out, byte... values) throws IOException {
        out.writeInt(values.length);
        out.write(values);
    }

    // ---- art and music -----------------------------------------------------------------------

    static void writeArt() throws IOException {
        // Boot: two logos centred on a white screen (SplashScreen), the title background drawn at
        // 0,0 (PauseScreen), the menu music (SoundPromptScreen).
        png("/logo/logo_0.png", 120, 60, 0xFFC0C0C0);
        png("/logo/logo_1.png", 120, 60, 0xFF808080);
        png("/back.png", 240, 320, 0xFF202040);
        silentMidi("/menu/menu.mid");

        // Main menu (MenuScreen.reset): motion0 is the background tile, drawn whole and mirrored
        // around x 120 (85 wide fills the 170-wide frame, 8 rows of 30 its 240 height); motion1
        // is the cursor bar, drawn whole at x 40 and mirrored at 40 + width, and elsewhere cut
        // as 0,0,79,20; text_bubble is the frame, cut into a 3x3 grid of 8x8 cells; words holds
        // the seven entries at a 32-pixel pitch from y 75; selectPlayer is drawn whole at the top
        // and bottom edges; lizi is loaded and dropped.
        png("/fight/motion0.png", 85, 30, 0xFF303048);
        png("/fight/motion1.png", 79, 20, 0xFFC08040);
        png("/ui/text_bubble.png", 24, 24, 0xFFECE7CB);
        // The entries sit at a 32-pixel pitch: the seventh starts at 6 * 32 = 192, and 20 more
        // makes 212 px.
        png("/menu/words.png", 80, 6 * 32 + 20, 0);
        png("/fight/selectPlayer.png", 76, 20, 0);
        png("/fight/lizi.png", 16, 16, 0);

        // Help and about pages (HelpText through TokenReader).
        text("/help.txt",
                "方向键或2、4、6、8键：移动人物，选择菜单项。",
                "5键、确定键或左软键：确认、调查、对话。",
                "右软键：返回；在地图上打开游戏菜单。",
                "在帮助和关于页面中，按上、下键滚动文字。",
                "在存档点可以保存游戏，主菜单的“读取记录”可以继续游戏。");
        // About is longer than its 150-pixel page, so that it scrolls as help does.
        text("/about.txt",
                "一款角色扮演游戏：在各地行走，与人物对话，战斗中使用法术和物品，结识同伴。",
                "屏幕240x320，用手机按键操作。",
                "主菜单：开始游戏、读取记录、游戏帮助、声音开关、关于、更多游戏、退出游戏。",
                "在存档点保存游戏，最多四个记录。",
                "来电或切换到别的程序时游戏中断，按任意键恢复。",
                "本版本的图片和音乐都是空白的占位资源。");
    }

    /** A blank PNG of w x h pixels in one ARGB colour (0 = fully transparent). */
    static void png(String path, int w, int h, int argb) throws IOException {
        DataOutputStream out = open(path);
        out.write(pngBytes(w, h, argb));
        out.close();
    }

    /**
     * Each row is a filter byte 0, then w pixels of R, G, B, A. write(int) keeps the low 8 bits,
     * so argb >> 16 gives red and argb >>> 24 alpha. A 16x16 image is 16 * (1 + 64) = 1040 bytes
     * before deflate.
     */
    static byte[] pngBytes(int w, int h, int argb) throws IOException {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            rows.write(0); // filter: none
            for (int x = 0; x < w; x++) {
                rows.write(argb >> 16);
                rows.write(argb >> 8);
                rows.write(argb);
                rows.write(argb >>> 24);
            }
        }
        return encodePng(w, h, rows.toByteArray());
    }

    /** A PNG (8-bit RGBA, no interlace) of the given filtered pixel rows. */
    static byte[] encodePng(int w, int h, byte[] rows) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        ihdr.write(new byte[] {8, 6, 0, 0, 0}); // 8 bits, RGBA, deflate, no filter, no interlace
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // DeflaterOutputStream writes the zlib wrapper (header and Adler-32) that PNG's IDAT data
        // needs. The level only changes the size.
        java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(packed,
                new java.util.zip.Deflater(9));
        z.write(rows);
        // close finishes the deflate stream, so packed holds the whole stream only after this.
        z.close();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        pngChunk(out, "IHDR", header.toByteArray());
        pngChunk(out, "IDAT", packed.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    static void pngChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        // The CRC covers the chunk type and data but not the length, as PNG defines it.
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /**
     * A media pack as MediaLoader reads it (/media/m_*): the entry count, then per entry its
     * offset (counted from the end of its own index pair) and size, then the entries.
     */
    static void pack(String path, byte[]... entries) throws IOException {
        DataOutputStream out = open(path);
        out.writeInt(entries.length);
        // Entry i's index pair ends at 12 + 8 * i. For two entries of 100 and 50 bytes: entry 0
        // starts at 20 and stores 20 - 12 = 8; entry 1 starts at 120 and stores 120 - 20 = 100.
        int start = 4 + 8 * entries.length;
        for (int i = 0; i < entries.length; i++) {
            out.writeInt(start - (12 + 8 * i));
            out.writeInt(entries[i].length);
            start += entries[i].length;
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        out.close();
    }

    /** A silent standard MIDI file: one track with a tempo and two seconds of rest. */
    static void silentMidi(String path) throws IOException {
        DataOutputStream out = open(path);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);   // format 0
        out.writeShort(1);   // one track
        out.writeShort(96);  // ticks per quarter note
        // 0x83 0x00 is a variable-length delta: (3 << 7) | 0 = 384 ticks. That is four beats at 96
        // ticks each, 2 s at 0.5 s a beat.
        byte[] track = {
            0x00, (byte) 0xFF, 0x51, 0x03, 0x07, (byte) 0xA1, 0x20, // tempo: 500000 us a beat
            (byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00               // after 384 ticks: end
        };
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        out.close();
    }

    /**
     * A text in TokenReader's format: the paragraph count, then the paragraphs, each one token
     * (no space, TAB, CR or LF inside), all ended by CRLF, in UTF-8.
     */
    static void text(String path, String... paragraphs) throws IOException {
        // The count line ends with CRLF like every paragraph.
        StringBuilder s = new StringBuilder().append(paragraphs.length).append("\r\n");
        for (String p : paragraphs) {
            // This check runs before open, so a rejected paragraph leaves any existing file as it
            // was. Full-width punctuation passes, since only ASCII space, TAB, CR and LF are
            // refused.
            if (p.matches(".*[ \t\r\n].*")) {
                throw new IllegalArgumentException("space in a paragraph of " + path + ": " + p);
            }
            s.append(p).append("\r\n");
        }
        DataOutputStream out = open(path);
        out.write(s.toString().getBytes("UTF-8"));
        out.close();
    }

    // ---- fight ---------------------------------------------------------------------------------

    // The battle's own files (FightScene.reset, FightMenu): the layout file d_d_fight_240_320, the
    // interface animations and images under /fight and /common, the battle music. All art is flat
    // colour; sizes follow how the drawing code places and slices each image.
    static void writeFight() throws IOException {
        // d_d_fight_240_320, all ints: aiCodes (count, values), the heroes' sprite-def indices
        // (count, values) and an 8-int row per hero, the enemies' sprite-def indices (count,
        // values) and an 8-int row per enemy, centre x and y, three (x, y) offsets. Row [0] = AI
        // bits (1 may cast its first skill, 4 may use an item), [1] = critical rate in percent.
        DataOutputStream out = open("/database/fights/d_d_fight_240_320");
        // No AI codes: only the length 0 is written.
        ints(out);
        ints(out, 0, 1);                                  // heroes 0, 1 -> GameData.spriteDefs 0, 1
        put(out, 0, 10, 0, 0, 0, 0, 0, 0);
        put(out, 0, 10, 0, 0, 0, 0, 0, 0);
        ints(out, 2, 3);                                  // enemies 0, 1 -> spriteDefs 2, 3
        put(out, 0, 5, 0, 0, 0, 0, 0, 0);
        // 1 | 4 = 5: this enemy (山贼) may cast its first skill and use an item.
        put(out, 1 | 4, 5, 0, 0, 0, 0, 0, 0);
        put(out, 120, 150);                               // heroes stand right of x 120, enemies left
        put(out, 60, -30, 75, 20, 50, 60);
        out.close();

        silentMidi("/fight/fight.mid");

        // Interface animations, each one animation of one frame unless said: the header strip
        // (motion0, at 118,0), the bottom panel layers (motion1-3 over commond, at 120,320), the
        // list / shop panel (motion4) and the dimming panel (motion6), both at 120,30.
        png("/fight/motion2.png", 100, 100, 0xC0303048);
        png("/fight/commond.png", 16, 16, 0);
        // Module 0 (100x30) is drawn at x -100 and at x 0, so the strip spans x -100 to 100.
        byte[] strip = anu(new int[][] {{0, 0}}, new int[][] {{0, 0}},
                new int[][][] {{{0, -100, 0, 0}, {0, 0, 0, 0}}}, new int[][][] {{{0, 0, 100, 30}}}, new int[0][]);
        file("/fight/motion0.anu", strip);
        byte[] corner = anu(new int[][] {{0, 0}}, new int[][] {{0, 0}},
                new int[][][] {{{0, -8, -16, 0}}}, new int[][][] {{{0, 0, 16, 16}}}, new int[0][]);
        file("/fight/motion1.anu", corner);
        file("/fight/motion2.anu", corner);
        file("/fight/motion3.anu", corner);
        // Module 0 (100x100) is drawn in four quadrants, covering x -100 to 100 and y 0 to 200
        // around the origin.
        byte[] panel = anu(new int[][] {{0, 0}}, new int[][] {{0, 0}},
                new int[][][] {{{0, -100, 0, 0}, {0, 0, 0, 0}, {0, -100, 100, 0}, {0, 0, 100, 0}}},
                new int[][][] {{{0, 0, 100, 100}}, {{0, 0, 16, 16}}}, new int[0][]);
        file("/fight/motion4.anu", panel);
        file("/fight/motion6.anu", anu(new int[][] {{0, 0}}, new int[][] {{0, 0}},
                new int[][][] {{{0, -100, 0, 0}, {0, 0, 0, 0}, {0, -100, 100, 0}, {0, 0, 100, 0}}},
                new int[][][] {{{0, 0, 100, 100}}}, new int[0][]));

        // The command cross (FightMenu at 120,183): five 40x40 cells of fightMenu.png around the
        // centre 120,160; animation 0 opens it, 1 rests, 2 closes it (played once, then hidden).
        png("/fight/fightMenu.png", 200, 40, 0xFF6070C0);
        png("/fight/gang.png", 8, 12, 0xFFFFFFFF);
        // Part index i picks cell i, which lies at x 40 * i of the 200-wide image.
        int[][] cross = {{0, -20, -43, 0}, {1, -20, -87, 0}, {2, -20, 5, 0}, {3, -62, -43, 0}, {4, 23, -43, 0}};
        int[][] cells = {{0, 0, 40, 40}, {40, 0, 40, 40}, {80, 0, 40, 40}, {120, 0, 40, 40}, {160, 0, 40, 40}};
        // Animation 0 runs frames 0-1 (the centre arm, then all five). 1 holds frame 1, and 2 runs
        // frames 2-3 (all five, then the centre arm).
        file("/fight/fightMenu.anu", anu(new int[][] {{0, 1}, {1, 1}, {2, 3}},
                new int[][] {{0, 1}, {1, 0}, {1, 1}, {0, 1}},
                new int[][][] {{cross[0]}, cross}, new int[][][] {cells, {{0, 0, 8, 12}}}, new int[0][]));
        // The cursor of the cross (fightSelect at the chosen arm) and the "MP full" mark (fire, at
        // 80,160), both looping two frames.
        png("/fight/fightSelect.png", 44, 44, 0x60FFFF00);
        // Frame 1 shows the empty part list 1, so the cursor blinks every 3 ticks.
        file("/fight/fightSelect.anu", anu(new int[][] {{0, 1}}, new int[][] {{0, 3}, {1, 3}},
                new int[][][] {{{0, -22, -22, 0}}, {}}, new int[][][] {{{0, 0, 44, 44}}}, new int[0][]));
        png("/fight/fire.png", 16, 16, 0xFFFF8000);
        // Type 8 = 1 << 3 selects image 1. Module 1 is image 1's only cell, because modules are
        // numbered across images and image 0 has one.
        file("/fight/fire.anu", anu(new int[][] {{0, 1}}, new int[][] {{0, 3}, {1, 3}},
                new int[][][] {{{1, -8, -8, 8}}, {{1, -8, -10, 8}}}, new int[][][] {{{0, 0, 40, 40}}, {{0, 0, 16, 16}}},
                new int[0][]));
        // The flash before a skill (die, at 120,160): four frames, played once.
        png("/fight/die.png", 240, 8, 0xFFFFFFFF);
        // Frames alternate the 240x8 bar, placed at -120,-4 so it spans x 0-240 from 120, with the
        // empty list 1, one tick each.
        file("/fight/die.anu", anu(new int[][] {{0, 3}}, new int[][] {{0, 1}, {1, 1}, {0, 1}, {1, 1}},
                new int[][][] {{{0, -120, -4, 0}}, {}}, new int[][][] {{{0, 0, 240, 8}}}, new int[0][]));

        // Images drawn whole: critical float, grid tile, list label, list arrow, actor marker,
        // target arrow, shadow.
        png("/fight/baoji.png", 40, 20, 0xFFFF2020);
        png("/fight/black.png", 20, 20, 0xFF000000);
        png("/fight/fashu.png", 60, 20, 0xFF806040);
        png("/fight/arrow.png", 8, 12, 0xFFFFFFFF);
        png("/fight/select.png", 16, 8, 0xFFFFFF00);
        png("/fight/map_choose.png", 12, 12, 0xFFFF0000);
        png("/fight/shadow.png", 24, 6, 0x80000000);

        // Digit strips, ten 8x12 cells (GameUtil.drawNumber): num02 damage and rewards, num03 HP
        // gains, num04 MP gains, num08 late damage and the combo count, num09 hp/max, num and
        // menuExpNum item counts and prices; num06 and num10 are loaded and dropped.
        png("/common/num02.png", 80, 12, 0xFFFF4040);
        png("/common/num03.png", 80, 12, 0xFF40FF40);
        png("/common/num04.png", 80, 12, 0xFF4080FF);
        png("/common/num06.png", 80, 12, 0xFFFFFFFF);
        png("/common/num08.png", 80, 12, 0xFFFFA000);
        png("/common/num09.png", 80, 12, 0xFFFFFFFF);
        png("/common/num10.png", 80, 12, 0xFFFFFFFF);
        png("/common/num.png", 80, 12, 0xFFFFFFFF);
        png("/common/menuExpNum.png", 80, 12, 0xFFFFE080);
        // Price background, portraits (bottom panel and reward pages; tx3 also stands in for a
        // missing item icon), combo label, gold icon.
        png("/common/numbg.png", 40, 14, 0xFF404060);
        // The loop adds 0x10 to red and green per portrait. Up to i = 4 that gives 0xFFC0D0A0,
        // with no carry into the next channel.
        for (int i = 0; i < 5; i++) {
            png("/common/tx" + i + ".png", 36, 36, 0xFF8090A0 + i * 0x101000);
        }
        png("/common/combalwords.png", 40, 16, 0xFFFFA000);
        png("/common/money.png", 16, 16, 0xFFFFD700);
    }

    // The battle's entries in writeWorld's media packs: m_d_anu 1-3, m_g_anime 1-6,
    // m_g_background 1.
    static byte[][] fightAnu() throws IOException {
        // 1: battle sprite, one 24x32 image, feet at the origin. Animations: 0 idle (loops), 1
        // attack (two hits: hotspot 20x13 = power 1.0, shake 3, pushing the target 4 px), 2 cast,
        // 3 hit, 4 down (the lower half, lying).
        int[][] body = {{0, -12, -32, 0}};
        // Frames 3 and 5 show part list 3, whose type-15 part is hotspot 0 (20x13), so attack
        // (frames 2-6) strikes twice. Animation 4's part list 5 uses module 1, the image's lower
        // 24x16.
        byte[] battler = anu(new int[][] {{0, 1}, {2, 6}, {7, 9}, {10, 11}, {12, 12}},
                new int[][] {{0, 3}, {1, 3}, {2, 1}, {3, 0}, {0, 1}, {3, 0}, {0, 2}, {1, 2}, {2, 2}, {0, 1},
                        {4, 2}, {0, 1}, {5, 2}},
                new int[][][] {body, {{0, -12, -33, 0}}, {{0, -16, -32, 0}}, {{0, -16, -32, 0}, {0, -4, 0, 15}},
                        {{0, -8, -32, 0}}, {{1, -12, -16, 0}}},
                new int[][][] {{{0, 0, 24, 32}, {0, 16, 24, 16}}}, new int[][] {{20, 13}});
        // 2: effect, one 24x24 image: animation 0 flashes and strikes once (hotspot 20x14 = power
        // 1.0, shake 4, pushing the target 3 px).
        byte[] effect = anu(new int[][] {{0, 3}}, new int[][] {{0, 1}, {1, 0}, {0, 1}, {2, 1}},
                new int[][][] {{{0, -12, -28, 0}}, {{0, -12, -28, 0}, {0, -3, 0, 15}}, {}},
                new int[][][] {{{0, 0, 24, 24}}}, new int[][] {{20, 14}});
        // 3: status mark, one 8x8 image over the head, looping.
        byte[] status = anu(new int[][] {{0, 1}}, new int[][] {{0, 4}, {1, 4}},
                new int[][][] {{{0, -4, -44, 0}}, {{0, -4, -46, 0}}}, new int[][][] {{{0, 0, 8, 8}}}, new int[0][]);
        // This order gives m_d_anu 1, 2 and 3, because writeWorld puts anu() first as entry 0.
        // writeDatabase's range tables name these indices.
        return new byte[][] {battler, effect, status};
    }

    /**
     * m_g_anime 1-4 are the battlers of spriteDefs 0-3, 5 the effect and 6 the status mark, as
     * writeDatabase's {m_d_anu, m_g_anime} pairs expect.
     */
    static byte[][] fightAnime() throws IOException {
        return new byte[][] {pngBytes(24, 32, 0xFF3050D0), pngBytes(24, 32, 0xFFD050A0),
                pngBytes(24, 32, 0xFF808080), pngBytes(24, 32, 0xFF805020),
                pngBytes(24, 24, 0xC0FFFF40), pngBytes(8, 8, 0xFF40C040)};
    }

    static byte[][] fightBackgrounds() throws IOException {
        // This becomes m_g_background 1, after the 240x320 map background, and is the background 1
        // that op 38 names.
        return new byte[][] {pngBytes(240, 245, 0xFF305030)};
    }

    /**
     * An .anu animation as SpriteAnimation.load reads it: anims {first frame, last frame}; frames
     * {part list, duration in ticks}; part lists of {module, x, y, type} (type = image << 3 for an
     * image part, 15 for a hotspot whose module indexes hotspots); modules {x, y, w, h} per image
     * (numbered across images); hotspots {w, h}. No arcs, lines, rectangles.
     */
    static byte[] anu(int[][] anims, int[][] frames, int[][][] parts, int[][][] modules, int[][] hotspots)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The same header anu() below writes: a short 0 and an empty name.
        out.writeShort(0);
        out.writeUTF("");
        out.writeByte(anims.length);
        for (int[] a : anims) {
            out.writeShort(a[0]);
            out.writeShort(a[1]);
        }
        out.writeShort(frames.length);
        for (int[] f : frames) {
            out.writeShort(f[0]);
            out.writeByte(f[1]);
            out.writeShort(0);
            out.writeShort(0);
        }
        // The part total counts four values per part. For example 3 parts give 12, as anu()
        // writes.
        int total = 0;
        for (int[][] list : parts) {
            total += list.length * 4;
        }
        out.writeShort(total);
        out.writeShort(parts.length);
        for (int[][] list : parts) {
            out.writeShort(list.length);
            for (int[] p : list) {
                out.writeShort(p[0]);
                out.writeShort(p[1]);
                out.writeShort(p[2]);
                out.writeByte(p[3]);
            }
        }
        // The module total across all images comes before the image count, then each image's own
        // count and cells.
        int count = 0;
        for (int[][] m : modules) {
            count += m.length;
        }
        out.writeShort(count);
        out.writeByte(modules.length);
        for (int[][] m : modules) {
            out.writeShort(m.length);
            for (int[] r : m) {
                for (int v : r) {
                    out.writeShort(v);
                }
            }
        }
        // Four zero counts: no arcs, lines, rectangles or round rectangles.
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(hotspots.length);
        for (int[] h : hotspots) {
            out.writeShort(h[0]);
            out.writeShort(h[1]);
        }
        out.close();
        return bytes.toByteArray();
    }

    static void file(String path, byte[] data) throws IOException {
        DataOutputStream out = open(path);
        out.write(data);
        out.close();
    }

    // ---- menus: the in-game menu and the shop ----------------------------------------------

    /**
     * The in-game menu's art (SaveMenu; the digit strips, portraits, money icon, arrow, black
     * tile and /fight/motion0-2 are writeFight's and writeArt's). menuMotion0.png is the panel
     * sheet: menuMotion0.anu cuts a member's 162x54 panel from it (drawn at 120, 60 + 56 per
     * member, the red frame's box), menuMotion2.anu the 162x170 list panel of the system and pay
     * pages, menuMotion1.anu (images motion0, motion2, menuMotion0) the same panel as the
     * background of every page, as five animations, one per page.
     */
    static void writeMenu() throws IOException {
        // One 162x170 sheet: menuMotion0.anu cuts its top 162x54, and menuMotion2.anu and
        // menuMotion1.anu the whole.
        png("/common/menuMotion0.png", 162, 170, 0xFF405080);
        file("/common/menuMotion0.anu", anu(new int[][] {{0, 0}}, new int[][] {{0, 0}},
                new int[][][] {{{0, -81, 19, 0}}}, new int[][][] {{{0, 0, 162, 54}}}, new int[0][]));
        file("/common/menuMotion2.anu", anu(new int[][] {{0, 0}}, new int[][] {{0, 0}},
                new int[][][] {{{0, -81, 20, 0}}}, new int[][][] {{{0, 0, 162, 170}}}, new int[0][]));
        // Type 2 << 3 selects image 2. Images 0 and 1 have one module each, so module 2 is image
        // 2's 162x170 cut.
        file("/common/menuMotion1.anu", anu(new int[][] {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                new int[][] {{0, 0}}, new int[][][] {{{2, -81, 20, 2 << 3}}},
                new int[][][] {{{0, 0, 85, 30}}, {{0, 0, 100, 100}}, {{0, 0, 162, 170}}}, new int[0][]));
        // Digit strips of ten 8x12 cells (HP and MP of the party page), the separators drawn
        // between two numbers (one cell wide: "/" of HP, MP and experience, "-" of the save date,
        // ":" of its time), the five element icons cut as 11x11 cells, the arrows of the
        // equipment comparison.
        png("/common/menuHpNum.png", 80, 12, 0xFFFF6060);
        png("/common/menuMpNum.png", 80, 12, 0xFF6080FF);
        png("/common/menuHpSemi.png", 8, 12, 0xFFFF6060);
        png("/common/menuMpSemi.png", 8, 12, 0xFF6080FF);
        png("/common/menuExpSemi.png", 8, 12, 0xFFFFE080);
        png("/common/semi.png", 8, 12, 0xFFFFFFFF);
        png("/common/maohao.png", 8, 12, 0xFFFFFFFF);
        // Five element icons of 11x11: 5 * 11 = 55.
        png("/common/shuxing.png", 55, 11, 0xFFA0A0A0);
        png("/common/upArrow.png", 8, 8, 0xFF40FF40);
        png("/common/downArrow.png", 8, 8, 0xFFFF4040);
    }

    /**
     * The shop's art (ShopScene): the quantity arrows (two 10x6 frames stacked), the digit strips
     * of prices and counts (ten 8x12 cells), the buy and sell tab labels, the gold icon.
     */
    static void writeShop() throws IOException {
        // Two 10x6 frames stacked: 12 px high.
        png("/shop/tri.png", 10, 12, 0xFF202020);
        png("/common/num00.png", 80, 12, 0xFF202020);
        png("/common/num01.png", 80, 12, 0xFF204020);
        png("/shop/buy.png", 40, 16, 0xFFC08040);
        png("/shop/sell.png", 40, 16, 0xFF40A0C0);
        png("/common/goldfont.png", 16, 12, 0xFFFFD700);
    }

    // ---- shared ------------------------------------------------------------------------------

    static DataOutputStream open(String path) throws IOException {
        // ROOT is joined to a path that starts with '/', so the parent is never null. A folder
        // that cannot be made shows up as FileNotFoundException from FileOutputStream.
        File f = new File(ROOT + path);
        f.getParentFile().mkdirs();
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
    }

    // ---- world: media packs and scenes -------------------------------------------------------

    // Scene 0 (the new-game map, level 0) and scene 1 (a house, level 1): sizes in tiles.
    static final int S0_W = 40, S0_H = 30, S1_W = 15, S1_H = 20;
    // Tile ids of the m_g_tiles tileset (0 = nothing drawn): floor, wall, door.
    static final short FLOOR = 1, WALL = 2, DOOR = 3;

    /**
     * Writes the media packs (/media/m_*) and the scenes (/database/scenes/s<id>). Art is blank:
     * one flat colour per image. The battle's and the menus' scenes are written last.
     */
    static void writeWorld() throws IOException {
        // m_g_anime 0: the sheet of the universal animation (m_d_anu 0), a 16x24 figure at 0,0.
        // Entries after 0 are the battle's: m_g_anime 1-6, m_d_anu 1-3, m_g_background 1.
        pack("/media/m_g_anime", concat(new byte[][] {pngBytes(16, 24, 0xFF3050C0)}, fightAnime()));
        // The battle background must stay entry 1.
        pack("/media/m_g_background", pngBytes(240, 320, 0xFF304028), fightBackgrounds()[0]);
        pack("/media/m_g_face", pngBytes(44, 44, 0xFFC09070));
        pack("/media/m_g_head", pngBytes(44, 44, 0xFFC09070));
        pack("/media/m_g_icon", pngBytes(16, 16, 0xFFC0A040));
        // the tail of a speech bubble (DialogBubble, op 50), drawn whole
        png("/ui/text_bubblev.png", 16, 11, 0xFFECE7CB);
        pack("/media/m_g_tiles", tilesetBytes(0xFF4A7A3A, 0xFF707070, 0xFF8A5A2A));
        byte[][] walls0 = walls(S0_W, S0_H);
        // a short wall three tiles right of the start
        for (int y = 9; y <= 11; y++) {
            // Arrays are [row][column], so this is column 10, rows 9-11.
            walls0[y][10] = 1;
        }
        byte[][] walls1 = walls(S1_W, S1_H);
        short[][] tiles0 = tiles(walls0);
        // Column 7, row 4, under event 4's door at 7,4. Only the drawing changes; the collision
        // byte there stays 0.
        tiles0[4][7] = DOOR;
        short[][] tiles1 = tiles(walls1);
        // Column 7, row 18, under scene 1's door event at 7,18.
        tiles1[18][7] = DOOR;
        pack("/media/m_d_map", mapBytes(tiles0), mapBytes(tiles1));
        // anu() must stay entry 0, with fightAnu's three after it as 1-3.
        pack("/media/m_d_anu", concat(new byte[][] {anu()}, fightAnu()));

        // All four groups share scene 0 and one id space. The id and tile ranges in each method's
        // comment keep them apart.
        byte[][] events = concat(worldEvents(), scriptEvents(), fightEvents(), menuEvents());
        mapScene(0, "新村", 0, walls0, events);
        mapScene(1, "小屋", 1, walls1, new byte[][] {
            // the door back to scene 0, below the door there
            event(1, 7, 18, 1, -1,
                    cmd(33, true, 0, 7, 5, (byte) 0),
                    cmd(100)),
        });
        writeFightScenes();
        writeMenuScenes();
    }

    /**
     * Scene 0's own events (ids 1-49, tiles x 1-18, y 1-14; the new game starts at 7,10 facing
     * down).
     */
    static byte[][] worldEvents() {
        // Branch ranges are absolute indices into the event's command list; op 3 resumes at the
        // end of its last range and runs it once more, so each range ends with the no-op 100.
        Object[][] elder = {
            say("村长", "欢迎来到新村。"),
            cmd(3, "要听听村子的故事吗？", "是", 2, 3, "否", 4, 5),
            say("村长", "村子东边有一片森林，森林里住着野狼。野狼常在夜里出来，天黑以后千万不要进森林。"
                    + "北边的山上还有一伙山贼，他们占了山寨，过路的人都要交买路钱。你要是想去，先准备好药。"),
            cmd(100),
            say("村长", "那就下次再说吧。"),
            cmd(100),
        };
        Ev walker = new Ev(2, 13, 4, 0, 2);
        walker.route = new Object[][] {cmd(72), cmd(72), cmd(78, 10), cmd(74), cmd(74), cmd(78, 10)};
        walker.moving = true;
        walker.commands = new Object[][] {say("路人", "今天天气真好。"), cmd(100)};
        Object[][] title = {
            cmd(3, "回到标题画面吗？", "是", 1, 2, "否", 3, 4),
            cmd(43),
            cmd(100),
            say("老人", "那就继续冒险吧。"),
            cmd(100),
        };
        // Kind 3 with switchOff 5: the event runs only while switch 5 is off.
        Ev story = new Ev(6, 1, 1, 3, -1);
        story.switchOff = 5;
        // Op 16 turns switch 5 on, which fails the switchOff condition, so the autorun passes once
        // per game.
        story.commands = new Object[][] {cmd(17, 0, 0, 0, 100, 0, 0), cmd(16, 5, true), cmd(100)};
        return new byte[][] {
            // confirm: a message with name and portrait, then a two-way prompt
            event(1, 7, 12, 0, 2, elder),
            // walks left and right on its own
            event(walker),
            // touch: a stone that speaks when the player walks into it; sets switch 1
            event(3, 4, 10, 1, 2,
                    say("石碑", "石碑上刻着：新村。"),
                    cmd(16, 1, true),
                    cmd(100)),
            // the door to scene 1 (invisible, the player steps on it)
            event(4, 7, 4, 1, -1,
                    cmd(33, true, 1, 7, 16, (byte) 2),
                    cmd(100)),
            // back to the title
            event(5, 4, 7, 0, 2, title),
            // autorun once per game: the story stage (variable 0) starts at 100, which picks
            // QuestScript.storyLines[0] for the loading screen and the menu's hint
            event(story),
        };
    }

    /**
     * Scene 0's events of the script issue (ids 50-99, tiles x 1-18, y 16-28): one event per family
     * of commands, in a row at y 18 (the player talks to them from y 17), and two units at y 22
     * that event 54 moves. Together they use every command Animation runs except 3, 33 and 43
     * (worldEvents), 38 (fight), 39, 40 and 46 (menus).
     */
    static byte[][] scriptEvents() {
        // 50 messages and choices: box defaults, choice list, speech bubble, timed message
        Object[][] messages = {
            cmd(1, (byte) 0, (byte) 0, 3, true, false, 0, 0, 0, 0),
            cmd(2, 2, "甲", 2, 3, "乙", 4, 5),
            cmd(17, 10, 0, 0, 1, 0, 0),
            cmd(100),
            cmd(17, 10, 0, 0, 2, 0, 0),
            cmd(100),
            cmd(50, true, true, "路人", 0, false, 0, (byte) 0, -1, (byte) 8, (byte) 2, "头顶的气泡。"),
            cmd(51, true, true, "旁白", 0, false, 0, (byte) 0, false, 30, true, "第二种消息。"),
            say("旁白", "完。"),
            cmd(1, (byte) 2, (byte) 0, 2, true, false, 0, 0, 0, 0),
            cmd(100),
        };

        // 51 conditions: each kind 0-12 with an else branch sets variable 20 + kind to 1 (then) or
        // 2 (else); a loop counts variable 13 to 3; common event 1 sets variable 14; the event
        // ends before setting variable 15.
        java.util.List<Object[]> conditions = new java.util.ArrayList<>();
        // These four set switch 2, variables 11 and 12, and member 0's name, which condition kinds
        // 0, 1, 2 and 4 test.
        conditions.add(cmd(16, 2, true));
        conditions.add(cmd(17, 11, 0, 0, 5, 0, 0));
        conditions.add(cmd(17, 12, 0, 0, 7, 0, 0));
        conditions.add(cmd(29, 0, "阿风"));
        Object[][] operands = {
            {2, true, (byte) 0},           // 0 switch 2 is on
            {11, 5, (byte) 3},             // 1 variable 11 >= 5
            {11, 12, (byte) 1},            // 2 variable 11 > variable 12
            {1, 0, (byte) 0},              // 3 member 1 in the party
            {0, "阿风", (byte) 0},          // 4 member 0 is named 阿风
            {0, 1, (byte) 0},              // 5 member 0 knows skill 1
            {0, 5, (byte) 0},              // 6 member 0 wears equipment 5
            {0, 1, (byte) 0},              // 7 member 0's flag 1
            {-2, (byte) 0, (byte) 0},      // 8 the player faces down
            {100, (byte) 0, (byte) 0},     // 9 gold >= 100
            {0, 0, (byte) 0},              // 10 item 0 held
            {0, 0, (byte) 0},              // 11 equipment 0 in stock
            {2, 0, (byte) 0},              // 12 the fire key pressed
        };
        for (int kind = 0; kind < operands.length; kind++) {
            // at is this op 5's own index. For kind 0, at = 4, so then runs 5-6 and else 7-8.
            // Computing it keeps the ranges right when commands are added above.
            int at = conditions.size();
            conditions.add(cmd(5, kind, true, at + 1, at + 2, at + 3, at + 4,
                    operands[kind][0], operands[kind][1], operands[kind][2]));
            conditions.add(cmd(17, 20 + kind, 0, 0, 1, 0, 0));
            conditions.add(cmd(100));
            conditions.add(cmd(17, 20 + kind, 0, 0, 2, 0, 0));
            conditions.add(cmd(100));
        }
        // The loop and its inner test are also indexed from their own position: body loop + 1 to
        // loop + 5, then-range loop + 3 to loop + 4.
        int loop = conditions.size();
        conditions.add(cmd(6, loop + 1, loop + 5));
        conditions.add(cmd(17, 13, 1, 0, 1, 0, 0));
        conditions.add(cmd(5, 1, false, loop + 3, loop + 4, 0, 0, 13, 3, (byte) 3));
        conditions.add(cmd(7));
        conditions.add(cmd(100));
        conditions.add(cmd(100));
        conditions.add(cmd(8, 1));
        conditions.add(cmd(9));
        conditions.add(cmd(17, 15, 0, 0, 1, 0, 0));

        // 52 switches and variables: every operation and every value source of op 17
        Object[][] variables = {
            cmd(16, 3, true),
            cmd(16, 4, true),
            cmd(16, 4, false),
            cmd(17, 40, 0, 0, 10, 0, 0),
            cmd(17, 40, 1, 0, 5, 0, 0),
            cmd(17, 40, 2, 0, 3, 0, 0),
            cmd(17, 40, 3, 0, 2, 0, 0),
            cmd(17, 40, 4, 0, 5, 0, 0),
            cmd(17, 40, 5, 0, 3, 0, 0),
            cmd(17, 41, 0, 1, 40, 0, 0),
            cmd(17, 42, 0, 2, 3, 3, 0),
            cmd(19, 0, true, true, 2),
            cmd(17, 43, 0, 3, 0, 0, 0),
            cmd(17, 44, 0, 4, 0, 0, 0),
            cmd(17, 45, 0, 4, 0, 0, 1),
            cmd(17, 46, 0, 4, 0, 1, 0),
            cmd(17, 47, 0, 4, 0, 2, 2),
            cmd(17, 48, 0, 5, -2, 0, 0),
            cmd(17, 50, 0, 5, -2, 1, 0),
            cmd(17, 51, 0, 5, -2, 2, 0),
            cmd(18, true, true, 250),
            cmd(17, 52, 0, 6, 0, 0, 0),
            cmd(17, 53, 0, 6, 1, 0, 0),
            cmd(17, 54, 0, 6, 2, 0, 0),
            cmd(100),
        };

        // 53 items, gold and party
        Object[][] party = {
            cmd(17, 70, 0, 0, 300, 0, 0),
            cmd(18, true, true, 500),
            cmd(18, false, true, 100),
            cmd(18, false, true, 1000),
            cmd(18, true, false, 70),
            cmd(19, 0, true, true, 3),
            cmd(19, 0, false, true, 5),
            cmd(19, 1, true, true, 2),
            cmd(20, 5, true, true, 1),
            cmd(20, 0, false, true, 1),
            cmd(21, 1, true, true),
            cmd(24, 0, true, true, 30),
            cmd(25, 0, false, true, 5),
            cmd(25, 1, true, true, 2),
            cmd(22, 0, 0, false, true, 30),
            cmd(22, -1, 1, true, true, 5),
            cmd(32, 1),
            cmd(23, 0, 1, true),
            cmd(26, 0, 6, true, true, 3),
            cmd(27, 0, 2, true),
            cmd(27, 0, 1, false),
            cmd(28, 0, 0, 5),
            cmd(30, 1, 2),
            cmd(31, 0, 1),
            cmd(100),
        };

        // 54 actors and camera: units 56 and 57 are placed, swapped, walked through every move
        // command, animated, hidden and shown; the camera pans and follows the player again;
        // two tiles become walls and one floor again; the event erases itself.
        Object[][] actors = {
            cmd(14, 56, 0),
            cmd(17, 71, 0, 0, 13, 0, 0),
            cmd(17, 72, 0, 0, 23, 0, 0),
            cmd(34, 56, 0, 12, 22, (byte) 1),
            cmd(34, 56, 1, 71, 72, (byte) -1),
            cmd(34, 56, 2, 58, (byte) 3),
            cmd(35, false, 20, 25, 8),
            cmd(35, true, -2),
            cmd(47, 56, true, 1),
            cmd(36, 56, false, true, 10, 27),
            cmd(75), cmd(83), cmd(71), cmd(74), cmd(73), cmd(72), cmd(79), cmd(76), cmd(77),
            cmd(80), cmd(81), cmd(82), cmd(85), cmd(84), cmd(86, 2), cmd(87, 0), cmd(78, 2), cmd(70),
            cmd(37),
            cmd(47, 57, false, 2),
            cmd(44, 56, 3, -1),
            cmd(49, 2, 3, 20, 4, 20, (byte) 0),
            cmd(49, 1, 4, 20, (byte) 1),
            cmd(15),
            cmd(17, 73, 0, 0, 1, 0, 0),
            cmd(17, 74, 0, 0, 1, 0, 0),
            cmd(100),
        };

        // 55 screen, music and waits
        Object[][] screen = {
            cmd(10, 0xFFFFFF, 6),
            cmd(11, 5, 10),
            cmd(12, (byte) 2),
            cmd(13, true, 3, 0, 50),
            cmd(13, false, 0, 0, 0),
            cmd(41),
            cmd(42),
            cmd(45, 20),
            cmd(17, 75, 0, 0, 1, 0, 0),
            cmd(100),
        };
        // Events 56 and 57 have no commands: they are the units event 54 places and moves.
        return new byte[][] {
            event(50, 2, 18, 0, 2, messages),
            event(51, 4, 18, 0, 2, conditions.toArray(new Object[0][])),
            event(52, 6, 18, 0, 2, variables),
            event(53, 8, 18, 0, 2, party),
            event(54, 10, 18, 0, 2, actors),
            event(55, 12, 18, 0, 2, screen),
            event(56, 14, 22, 0, 2),
            event(57, 16, 22, 0, 2),
        };
    }

    /**
     * Scene 0's battle events (ids 100-149, tiles x 21-38, y 1-9): a battle and the door to the
     * story scene.
     */
    static byte[][] fightEvents() {
        // The bandit (confirm): 苏月 joins the party (op 21), then a battle of the party against
        // 野狼 and 山贼 on background 1 that may be escaped; op 38's ranges are the win (3-5), lose
        // (6-8) and escape (9-11) branches, which set switch 100, 101 and 102.
        Object[][] bandit = {
            say("山贼", "此山是我开，留下买路财！"),
            cmd(21, 1, true, false),
            cmd(38, true, false, 0, 2, 0, 1, 1, 3, 5, 6, 8, 9, 11),
            say("山贼", "好汉饶命，小的再也不敢了！"),
            cmd(16, 100, true),
            cmd(100),
            say("山贼", "哼，不自量力。"),
            cmd(16, 101, true),
            cmd(100),
            say("山贼", "跑得倒快！"),
            cmd(16, 102, true),
            cmd(100),
        };
        // Events 100 and 101 sit in x 21-38, y 1-9 of scene 0.
        return new byte[][] {
            event(100, 22, 8, 0, 2, bandit),
            // the way into the story scene 2 (invisible, the player steps on it)
            event(101, 21, 5, 1, -1,
                    cmd(33, true, 2, 0, 0, (byte) 0),
                    cmd(100)),
        };
    }

    /**
     * The battle's scene files (scene ids 2, 4-9). Scene 2 "山寨" is a story scene
     * (mode 1, IntroScene): the story animation GameData.storyAnimations[0] (contentType 0, contentId 0), then a
     * script: a message, the animation changes (op 44: unit 0 = the scene's animation, animation
     * 2, looping from frame 0), a message, a story battle that cannot be escaped (op 38: the party
     * against 山贼 on background 1; win 4-6 sets switch 103, lose 7-8), then back to scene 0 at 23,5
     * (op 33).
     */
    static void writeFightScenes() throws IOException {
        // Indices 0-10. Win is 4-6 and lose 7-8. Escape repeats lose's 7-8 because this battle
        // cannot be escaped. The op 33 at 9 follows the last range.
        Object[][] story = {
            say("旁白", "山寨里火光冲天，山贼头目正在等着你们。"),
            cmd(44, 0, 2, 0),
            say("山贼头目", "敢闯我的山寨，拿命来！"),
            cmd(38, false, false, 0, 1, 1, 1, 4, 6, 7, 8, 7, 8),
            say("山贼头目", "好厉害……我认输了。"),
            cmd(16, 103, true),
            cmd(100),
            say("旁白", "你们被赶出了山寨。"),
            cmd(100),
            cmd(33, true, 0, 23, 5, (byte) 0),
            cmd(100),
        };
        DataOutputStream out = open("/database/scenes/s2");
        // Mode 1 is the story scene. The two bytes after the name are contentType 0 and contentId
        // 0.
        out.writeByte(1);
        out.writeUTF("山寨");
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(0);
        // The command count, then the commands, with no length per command.
        out.writeInt(story.length);
        for (Object[] c : story) {
            writeCommand(out, c);
        }
        out.close();
    }

    /**
     * Scene 0's menu events (ids 150-199, tiles x 21-38, y 11-19): shop, save point, SMS send
     * screen.
     */
    static byte[][] menuEvents() {
        // In a row at y 12, each confirmed from the row above (y 11, reached through the passage
        // at x 19-20): a chest (1000 gold and two 回春药 each time; variable 90 counts), thorns (every active member
        // loses 30 HP, op 22), the shopkeeper (op 39: rate 50, goods 回春药, 清心散, 布衣, 皮甲;
        // when the shop closes the script goes on and sets switch 150), the save point (op 40),
        // the SMS post (op 46: sent -> switch 151, cancelled or failed -> switch 152). At the end
        // of the row, 36,11, the paid gate to scene 3 (op 33; refused, the player stays in scene 0
        // at 26,27).
        return new byte[][] {
            event(150, 22, 12, 0, 2,
                    cmd(18, true, true, 1000),
                    cmd(19, 0, true, true, 2),
                    cmd(17, 90, 1, 0, 1, 0, 0),
                    say("宝箱", "得到1000金钱和两个回春药。"),
                    cmd(100)),
            event(151, 24, 12, 0, 2,
                    cmd(22, -1, 0, false, true, 30),
                    say("荆棘", "被荆棘划伤了。"),
                    cmd(100)),
            event(152, 26, 12, 0, 2,
                    cmd(39, 50, 4, (byte) 0, 0, 0, (byte) 0, 1, 0, (byte) 1, 2, 0, (byte) 1, 6, 0),
                    cmd(16, 150, true),
                    cmd(100)),
            event(153, 28, 12, 0, 2,
                    cmd(40),
                    cmd(100)),
            event(154, 30, 12, 0, 2,
                    cmd(46, 10661234, "发送短信参加活动？", "", "", 1, 2, 3, 4),
                    cmd(16, 151, true),
                    cmd(100),
                    cmd(16, 152, true),
                    cmd(100)),
            event(155, 36, 11, 1, -1,
                    cmd(33, true, 3, 7, 16, (byte) 2),
                    cmd(100)),
        };
    }

    /** The menus' scene files (scene ids 3, 10-19). */
    static void writeMenuScenes() throws IOException {
        // Scene 3, behind the paid gate: the house of level 1 with a door back to the gate.
        mapScene(3, "万佛洞", 1, walls(S1_W, S1_H), new byte[][] {
            event(150, 7, 18, 1, -1,
                    cmd(33, true, 0, 35, 11, (byte) 1),
                    cmd(100)),
        });
    }

    /** A message (op 4): speaker name, portrait m_g_head 0 on the left, waits for a key. */
    static Object[] say(String name, String text) {
        // The (byte) casts matter: writeCommand writes one byte only for a Byte, and a bare
        // literal would box to Integer and take four.
        return cmd(4, true, true, name, 0, true, true, 0, 0, (byte) 0, true, 0, false, text);
    }

    /**
     * One script or movement command: its type, then its arguments exactly as
     * GameData.readPayload reads them, typed by class: Integer int, Boolean boolean, Byte byte,
     * String UTF.
     */
    static Object[] cmd(int type, Object... args) {
        // c[0] holds the type as an Integer, which writeCommand casts back.
        Object[] c = new Object[args.length + 1];
        c[0] = type;
        System.arraycopy(args, 0, c, 1, args.length);
        return c;
    }

    static void writeCommand(DataOutputStream out, Object[] c) throws IOException {
        out.writeInt((Integer) c[0]);
        for (int i = 1; i < c.length; i++) {
            Object a = c[i];
            // The Java class of each argument picks its width. Any other class, such as Short or
            // Long, throws IllegalArgumentException with the argument's index and the command
            // type.
            if (a instanceof Integer) {
                out.writeInt((Integer) a);
            } else if (a instanceof Boolean) {
                out.writeBoolean((Boolean) a);
            } else if (a instanceof Byte) {
                out.writeByte((Byte) a);
            } else if (a instanceof String) {
                out.writeUTF((String) a);
            } else {
                throw new IllegalArgumentException("argument " + i + " of command " + c[0] + ": " + a);
            }
        }
    }

    /**
     * An actor of the Grid scene stream, all fields. Defaults: no page conditions, no move
     * route, behavior 1 (stands, turns in 4 directions).
     */
    static final class Ev {
        /**
         * behavior 1 is the default for every event not given another.
         */
        int id, x, y, kind, sprite, behavior = 1;
        // page conditions: switch on, switch off, variable at least (-1 = none)
        int switchOn = -1, switchOff = -1, variable = -1, minimum;
        // move route (commands 70-87), looping, through (steps even when blocked)
        Object[][] route;
        /**
         * A route loops unless loop is cleared.
         */
        boolean loop = true, routeThrough;
        boolean stepping, moving, through, fixed;
        Object[][] commands = {};

        Ev(int id, int x, int y, int kind, int sprite) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.kind = kind;
            this.sprite = sprite;
            // an invisible event does not block: the player steps on it
            this.through = sprite < 0;
        }
    }

    /** A standing event: id, tile, trigger kind, sprite (GameData.spriteImages, -1 none). */
    static byte[] event(int id, int x, int y, int kind, int sprite, Object[]... commands) {
        Ev e = new Ev(id, x, y, kind, sprite);
        e.commands = commands;
        return event(e);
    }

    static byte[] event(Ev e) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            put(out, e.id, e.x, e.y);
            // Each optional field is a presence boolean, followed by its value only when present.
            // A negative number means none.
            out.writeBoolean(e.switchOn >= 0);
            if (e.switchOn >= 0) {
                out.writeInt(e.switchOn);
            }
            out.writeBoolean(e.switchOff >= 0);
            if (e.switchOff >= 0) {
                out.writeInt(e.switchOff);
            }
            out.writeBoolean(e.variable >= 0);
            if (e.variable >= 0) {
                put(out, e.variable, e.minimum);
            }
            out.writeBoolean(false);                                                 // canMove
            out.writeBoolean(false);                                                 // canAttack
            out.writeBoolean(e.sprite >= 0);
            if (e.sprite >= 0) {
                out.writeInt(e.sprite);
            }
            // The count is always written. loop and routeThrough follow whenever route is
            // non-null, even for an empty route.
            out.writeInt(e.route == null ? 0 : e.route.length);
            if (e.route != null) {
                for (Object[] c : e.route) {
                    writeCommand(out, c);
                }
                out.writeBoolean(e.loop);
                out.writeBoolean(e.routeThrough);
            }
            out.writeInt(e.kind);
            out.writeBoolean(e.stepping);
            out.writeBoolean(e.moving);
            out.writeBoolean(e.through);
            out.writeBoolean(e.fixed);
            out.writeInt(e.behavior);
            out.writeInt(e.commands.length);
            for (Object[] c : e.commands) {
                writeCommand(out, c);
            }
            out.close();
            return bytes.toByteArray();
        } catch (IOException x) {
            throw new UncheckedIOException(x);
        }
    }

    /**
     * A map scene file: mode 0, name, weather 0, then the Grid stream: level row, the collision
     * bytes (rows x columns, 1 = wall), the actors.
     */
    static void mapScene(int id, String name, int level, byte[][] walls, byte[]... events) throws IOException {
        // The collision rows go raw, with no sizes. The reader takes the size from the level, so
        // walls must match that level's columns and rows.
        DataOutputStream out = open("/database/scenes/s" + id);
        out.writeByte(0);
        out.writeUTF(name);
        out.writeByte(0);
        out.writeInt(level);
        for (byte[] row : walls) {
            out.write(row);
        }
        out.writeInt(events.length);
        for (byte[] e : events) {
            out.write(e);
        }
        out.close();
    }

    static byte[][] concat(byte[][]... lists) {
        java.util.List<byte[]> all = new java.util.ArrayList<>();
        for (byte[][] list : lists) {
            all.addAll(java.util.Arrays.asList(list));
        }
        return all.toArray(new byte[0][]);
    }

    /** A collision grid with walls on the edge. */
    static byte[][] walls(int w, int h) {
        // Edges are walls. For example 15x20 leaves a 13x18 floor inside.
        byte[][] walls = new byte[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                walls[y][x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 1 : 0);
            }
        }
        return walls;
    }

    static short[][] tiles(byte[][] walls) {
        short[][] tiles = new short[walls.length][walls[0].length];
        for (int y = 0; y < tiles.length; y++) {
            for (int x = 0; x < tiles[y].length; x++) {
                tiles[y][x] = walls[y][x] != 0 ? WALL : FLOOR;
            }
        }
        return tiles;
    }

    /** An m_d_map entry (TileMap): columns, rows, tile width and height, the tile ids. */
    static byte[] mapBytes(short[][] tiles) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Columns come first, from the row length, then rows.
        put(out, tiles[0].length, tiles.length, 16, 16);
        for (short[] row : tiles) {
            for (short t : row) {
                out.writeShort(t);
            }
        }
        return bytes.toByteArray();
    }

    /** A tileset of 16x16 tiles in one row, one flat colour each. */
    static byte[] tilesetBytes(int... argb) throws IOException {
        int w = 16 * argb.length;
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            rows.write(0);
            for (int x = 0; x < w; x++) {
                // Pixel column x takes colour x / 16, so each 16-pixel tile has the colour given
                // in that position.
                int c = argb[x / 16];
                rows.write(c >> 16);
                rows.write(c >> 8);
                rows.write(c);
                rows.write(c >>> 24);
            }
        }
        return encodePng(w, 16, rows.toByteArray());
    }

    /**
     * The universal animation (m_d_anu 0; SpriteAnimation.load), one image (m_g_anime 0) with one
     * 16x24 module drawn at -8,-20 of the unit's point. Frame 0 is that figure; frame 1 adds
     * hotspot 0 (20 x 12: power 10 tenths, shake 2). Animations: 0 idle, 1 attack (its middle
     * frame holds the hotspot), 2 cast, 3 hit, 4 down, 5 a second idle (map sprites use 0-5:
     * standing and walking, facing down, left, up).
     */
    static byte[] anu() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeUTF("");
        // animations: first and last animation frame
        int[][] animations = {{0, 0}, {1, 3}, {4, 5}, {6, 7}, {8, 8}, {9, 9}};
        out.writeByte(animations.length);
        for (int[] a : animations) {
            out.writeShort(a[0]);
            out.writeShort(a[1]);
        }
        // animation frames: frame, duration, two unused shorts
        int[][] aframes = {{0, 8}, {0, 3}, {1, 2}, {0, 3}, {0, 4}, {0, 4}, {0, 3}, {0, 3}, {0, 8}, {0, 8}};
        out.writeShort(aframes.length);
        for (int[] f : aframes) {
            out.writeShort(f[0]);
            out.writeByte(f[1]);
            out.writeShort(0);
            out.writeShort(0);
        }
        // 3 parts of 4 values: one part in frame 0 and two in frame 1.
        out.writeShort(4 * 3);                                                      // part total
        out.writeShort(2);                                                          // frames
        out.writeShort(1);
        part(out, 0, -8, -20, 0);
        out.writeShort(2);
        part(out, 0, -8, -20, 0);
        // Type 15 marks a hotspot, and index 0 names hotspot 0 (20x12) written at the end.
        part(out, 0, 0, -8, 15);
        out.writeShort(1);                                                          // modules
        out.writeByte(1);                                                           // images
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(16);
        out.writeShort(24);
        out.writeShort(0);                                                          // arcs
        out.writeShort(0);                                                          // lines
        out.writeShort(0);                                                          // rects
        out.writeShort(0);                                                          // round rects
        out.writeShort(1);                                                          // hotspots
        out.writeShort(20);
        out.writeShort(12);
        return bytes.toByteArray();
    }

    static void part(DataOutputStream out, int index, int x, int y, int type) throws IOException {
        out.writeShort(index);
        out.writeShort(x);
        out.writeShort(y);
        out.writeByte(type);
    }
}
