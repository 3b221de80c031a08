import java.io.*;

/**
 * Writes the game's binary resources under src/main/resources: the database, the placeholder
 * art and the silent music. Run from the project's root with: java tools/MakeResources.java
 */
public class MakeResources {
    static final String ROOT = "src/main/resources";

    public static void main(String[] args) throws IOException {
        writeDatabase();
        writeArt();
        writeScenes();
    }

    // ---- database ----------------------------------------------------------------------------

    // Writes /database/d_data in the layout that GameData.load() documents. The smallest content
    // the jobs need: 8 attributes, 5 equipment slots, 4 elements, 1 status; 3 consumable items (HP,
    // MP, revive), 6 pieces of equipment, 3 skills (0 = the basic attack, 1 hurts, 2 heals), 2
    // heroes, 2 enemies. Every animation is m_d_anu entry 0 with m_g_anime image 0, each in its own
    // MediaLoader slot; every icon is m_g_icon image 0.
    static void writeDatabase() throws IOException {
        DataOutputStream out = open("/database/d_data");
        names(out, "生命", "魔法", "攻击", "防御", "魔力", "速度", "幸运", "闪避");   // attrNames
        names(out, "生命", "魔法", "攻击", "防御", "魔力", "速度", "幸运", "闪避");   // levelNames
        names(out, "武器", "衣服", "头盔", "鞋子", "饰品");                          // slotNames
        names(out, "标记0", "标记1");                                                // flagNames
        names(out, "火", "水", "风", "土");                                          // flagSlots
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
        item(out, "回春药", "恢复100点生命", 20, 0x12, xs(100, 0, 0));
        item(out, "清心散", "恢复50点魔法", 30, 0x12, xs(0, 50, 0));
        item(out, "还魂丹", "复活并恢复50点生命", 100, 0x22, xs(50, 0, 1));

        // equipment: name, description, icon, price, slot, stats[13] (0-7 bonus, 8 level, 12
        // story limit), category, flagBits[4]
        out.writeInt(6);
        equip(out, "木剑", "攻击+5", 50, 0, 2, 5, 1, false);
        equip(out, "布衣", "防御+3", 40, 1, 3, 3, 1, false);
        equip(out, "布帽", "防御+1", 20, 2, 3, 1, 1, false);
        equip(out, "布鞋", "速度+1", 20, 3, 5, 1, 1, false);
        equip(out, "护身符", "幸运+1,抗火", 60, 4, 6, 1, 1, true);
        equip(out, "铁剑", "攻击+12,火属性", 200, 0, 2, 12, 2, true);

        // skills: name, label, kind, indices[15] (0 heal/HP, 1 MP cost, 2 attack %, 9 status
        // chance, 14 revive), animation, count, statuses, elements, basic-attack statuses
        out.writeInt(3);
        skill(out, "攻击", "普通攻击", 0x24, 0, 0, 100, 0, 3, (byte) 0, false);
        skill(out, "火球术", "火焰伤害一个敌人,可能中毒", 0x24, 0, 5, 150, 30, 3, (byte) 1, true);
        skill(out, "治疗术", "恢复一个同伴60点生命", 0x12, 60, 4, 0, 0, 4, (byte) 0, false);

        // heroes: name, start level, max level, levelTable[8][10], exp, skill levels, skill ids,
        // start equipment, rank (class id), power (walking sprite), learned[5]
        out.writeInt(2);
        hero(out, "林风", 0, new int[] {1, 3}, new int[] {1, 2});
        hero(out, "苏月", 1, new int[] {1}, new int[] {2});

        // equipTables: per slot the equipment ids allowed
        out.writeInt(2);
        for (int c = 0; c < 2; c++) {
            out.writeInt(5);
            ints(out, 0, 5);
            ints(out, 1);
            ints(out, 2);
            ints(out, 3);
            ints(out, 4);
        }

        // enemies: name, level, exp, gold, stats[8], drops, dropFlags, rareDrops, rareDropFlags,
        // skillIds, itemIds, itemUsed
        out.writeInt(2);
        out.writeUTF("野狼");
        put(out, 1, 10, 15);
        ints(out, 60, 0, 12, 4, 2, 8, 3, 3);
        ints(out, 0);
        bools(out, true);
        ints(out);
        bools(out);
        ints(out);
        ints(out);
        bools(out);
        out.writeUTF("山贼");
        put(out, 2, 20, 30);
        ints(out, 90, 20, 16, 6, 8, 9, 4, 4);
        ints(out, 1);
        bools(out, true);
        ints(out, 5);
        bools(out, true);
        ints(out, 1);
        ints(out);
        bools(out);

        // races: elementRates[4]
        out.writeInt(2);
        bytes(out, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
        bytes(out, (byte) 1, (byte) 1, (byte) 2, (byte) 1);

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
        slot = ranges(out, slot, 1);
        slot = ranges(out, slot, 5);
        slot = ranges(out, slot, 2);
        slot = ranges(out, slot, 4);
        slot = ranges(out, slot, 1);
        slot = ranges(out, slot, 1);
        put(out, 0, -16);
        ranges(out, slot, 1);

        // effects: one common event holding one no-op command (100)
        out.writeInt(1);
        out.writeInt(1);
        out.writeInt(100);

        // levels: one 15 x 20 level without tiles or background (the map issues replace it)
        out.writeInt(1);
        put(out, 15, 20);
        out.writeBoolean(false);
        out.writeBoolean(false);
        put(out, 0, 0, 15, 20, 16, 16, 0);

        // descriptions
        out.writeInt(1);
        out.writeUTF("说明");
        out.close();
    }

    static int[] xs(int hp, int mp, int revive) {
        int[] xs = new int[15];
        xs[0] = hp;
        xs[1] = mp;
        xs[12] = 9999;
        xs[14] = revive;
        return xs;
    }

    static void item(DataOutputStream out, String name, String text, int price, int mode, int[] xs) throws IOException {
        out.writeUTF(name);
        out.writeUTF(text);
        out.writeInt(0);
        out.writeInt(price);
        out.writeByte(mode);
        ints(out, xs);
        out.writeBoolean(true);
        bools(out, false, false, false, false);
        bytes(out, (byte) 0);
        out.writeInt(-1);
        out.writeInt(0);
        out.writeInt(0);
    }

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
        out.writeByte(slot == 0 ? 0 : 1);
        bools(out, fire, false, false, false);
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
        bools(out, fire, false, false, false);
        bools(out, false);
    }

    static void hero(DataOutputStream out, String name, int rank, int[] levels, int[] skills) throws IOException {
        out.writeUTF(name);
        out.writeInt(1);
        out.writeInt(10);
        int[] base = {100, 30, 10, 8, 8, 10, 5, 5};
        int[] step = {20, 5, 2, 2, 1, 1, 0, 0};
        out.writeInt(base.length);
        for (int k = 0; k < base.length; k++) {
            int[] row = new int[10];
            for (int l = 0; l < row.length; l++) {
                row[l] = base[k] + step[k] * l;
            }
            ints(out, row);
        }
        ints(out, 20, 50, 90, 140, 200, 270, 350, 440, 540, 650);
        ints(out, levels);
        ints(out, skills);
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
        text("/about.txt",
                "一款角色扮演游戏：在各地行走，与人物对话，战斗中使用法术和物品，结识同伴。",
                "屏幕240x320，用手机按键操作。",
                "本版本的图片和音乐都是空白的占位资源。");
    }

    /** A blank PNG of w x h pixels in one ARGB colour (0 = fully transparent). */
    static void png(String path, int w, int h, int argb) throws IOException {
        DataOutputStream out = open(path);
        out.write(pngBytes(w, h, argb));
        out.close();
    }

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
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        ihdr.write(new byte[] {8, 6, 0, 0, 0}); // 8 bits, RGBA, deflate, no filter, no interlace
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(packed,
                new java.util.zip.Deflater(9));
        z.write(rows.toByteArray());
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
        StringBuilder s = new StringBuilder().append(paragraphs.length).append("\r\n");
        for (String p : paragraphs) {
            if (p.matches(".*[ \t\r\n].*")) {
                throw new IllegalArgumentException("space in a paragraph of " + path + ": " + p);
            }
            s.append(p).append("\r\n");
        }
        DataOutputStream out = open(path);
        out.write(s.toString().getBytes("UTF-8"));
        out.close();
    }

    // ---- shared ------------------------------------------------------------------------------

    static DataOutputStream open(String path) throws IOException {
        File f = new File(ROOT + path);
        f.getParentFile().mkdirs();
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
    }

    // ---- scenes ------------------------------------------------------------------------------

    // Writes /database/scenes/s<id>, read by LoadOptions.setSceneId: byte mode (0 map, 1 story
    // scene), UTF name, byte weather kind, then the stream that Grid(DataInputStream) or
    // IntroScene(DataInputStream) reads. Scene 0 is the new-game map: level 0 (15 x 20), walls
    // around the edge, no actors (the world issue replaces it).
    static void writeScenes() throws IOException {
        DataOutputStream out = open("/database/scenes/s0");
        out.writeByte(0);
        out.writeUTF("新村");
        out.writeByte(0);
        out.writeInt(0);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 15; x++) {
                out.writeByte(x == 0 || y == 0 || x == 14 || y == 19 ? 1 : 0);
            }
        }
        out.writeInt(0);
        out.close();
    }
}
