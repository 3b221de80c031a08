package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The static game database: every table the game reads, filled once by load() at start-up, and
 * the reader of the boxed arguments of one script or movement command.
 */
public final class GameData {
    // Name tables; only their lengths are read.
    public static String[] attrNames;
    public static String[] levelNames;
    public static String[] slotNames;
    public static String[] flagNames;
    public static String[] flagSlots;
    public static String[] animSpecs;
    public static String[] drawableSpecs;

    public static Settings settings;

    // Consumable items, indexed like GameState's item stock.
    public static FrameData[] items;
    public static EquipData[] equipment;
    public static ItemData[] skills;
    public static HeroData[] entities;
    public static EquipTable[] equipTables;
    public static EnemyData[] enemies;
    public static RaceData[] races;
    // Status effects, indexed by status id.
    public static StatusData[] statuses;

    public static RangeData[] animationRanges;
    public static RangeData[] spriteImages;
    public static RangeData[] sprites;
    public static RangeData[] spriteDefs;
    public static RangeData[] animPaths;
    public static RangeData[] effectInfo;
    public static RangeData[] storyAnimations;

    // Common-event scripts.
    public static FrameSet[] commonEvents;
    public static LevelData[] levels;
    public static Description[] descriptions;

    /**
     * Reads /database/d_data (DataInputStream, big-endian). The file holds the tables below one
     * after the other, in this order; a table is an int count followed by that many elements, and
     * an element is its fields in the order given. int[], boolean[] and byte[] are an int length
     * followed by the values; int[][] is an int length followed by that many int[]; a String is
     * writeUTF; a name table is an int count followed by that many Strings.
     *
     * attrNames, levelNames, slotNames, flagNames, flagSlots, animSpecs, drawableSpecs (name tables)
     * settings (one element, no count): walkSpeed, defaultSpeed
     * items (FrameData): caption, text, icon, price, mode (byte), stats, consumable, elements,
     *     statusChanges, skillIndex, bonusStat, bonusAmount
     * equipment (EquipData): name, description, icon, price, slot, stats, category (byte), flagBits
     * skills (ItemData): name, description, kind (byte), stats, animIndex, count, statusChanges,
     *     elements, enabled
     * entities (HeroData): name, startLevel, maxLevel, levelTable, levelThresholds, skillLevels,
     *     skillIds, startEquipment, classIndex, walkSprite, fixedSlots
     * equipTables (EquipTable): int slot count, then one int[] of equipment ids per slot
     * enemies (EnemyData): name, level, exp, gold, stats, drops, dropFlags, rareDrops,
     *     rareDropFlags, skillIds, itemIds, itemUsed
     * races (RaceData): elementRates (byte[])
     * statuses (StatusData): name, curedByHit (boolean), turns, stats, type, animIndex
     * animationRanges, spriteImages, sprites, spriteDefs, animPaths (RangeData): slot, dataIndex, imageIds
     * effectInfo (RangeData): slot, dataIndex, imageIds, offsetX, offsetY
     * storyAnimations (RangeData): slot, dataIndex, imageIds
     * commonEvents (FrameSet): int command count, then per command its int type and the arguments that
     *     readPayload reads for that type
     * levels (LevelData): width, height, hasTiles, hasBackground, tilesetId, mapId, columns, rows,
     *     tileWidth, tileHeight, backgroundId
     * descriptions (Description): text
     */
    public static void load() {
        // An IOException only prints a trace: tables read before the failure keep their data and
        // every later table stays null.
        try {
            DataInputStream in = new DataInputStream(GameData.class
                    .getResourceAsStream("/database/d_data"));
            // Tables are read strictly in file order with no markers between them, so one field
            // added, dropped or mistyped shifts every read after it.
            attrNames = readStrings(in);
            levelNames = readStrings(in);
            slotNames = readStrings(in);
            flagNames = readStrings(in);
            flagSlots = readStrings(in);
            animSpecs = readStrings(in);
            drawableSpecs = readStrings(in);

            // Settings has no count prefix: exactly two ints follow the name tables.
            settings = new Settings();
            settings.walkSpeed = in.readInt();
            settings.defaultSpeed = in.readInt();

            items = new FrameData[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                FrameData item = items[i] = new FrameData();
                item.caption = in.readUTF();
                item.text = in.readUTF();
                item.icon = in.readInt();
                item.price = in.readInt();
                item.mode = in.readByte();
                item.stats = readInts(in);
                item.consumable = in.readBoolean();
                item.elements = readBooleans(in);
                item.statusChanges = readBytes(in);
                item.skillIndex = in.readInt();
                item.bonusStat = in.readInt();
                item.bonusAmount = in.readInt();
            }

            equipment = new EquipData[in.readInt()];
            for (int i = 0; i < equipment.length; i++) {
                EquipData piece = equipment[i] = new EquipData();
                piece.name = in.readUTF();
                piece.description = in.readUTF();
                piece.icon = in.readInt();
                piece.price = in.readInt();
                piece.slot = in.readInt();
                piece.stats = readInts(in);
                piece.category = in.readByte();
                piece.flagBits = readBooleans(in);
            }

            skills = new ItemData[in.readInt()];
            for (int i = 0; i < skills.length; i++) {
                ItemData skill = skills[i] = new ItemData();
                skill.name = in.readUTF();
                skill.description = in.readUTF();
                skill.kind = in.readByte();
                skill.stats = readInts(in);
                skill.animIndex = in.readInt();
                skill.count = in.readInt();
                skill.statusChanges = readBytes(in);
                skill.elements = readBooleans(in);
                skill.enabled = readBooleans(in);
            }

            entities = new HeroData[in.readInt()];
            for (int i = 0; i < entities.length; i++) {
                HeroData hero = entities[i] = new HeroData();
                hero.name = in.readUTF();
                hero.startLevel = in.readInt();
                hero.maxLevel = in.readInt();
                // levelTable is read row by row; each row carries its own length, so rows may
                // differ in length.
                hero.levelTable = new int[in.readInt()][];
                for (int j = 0; j < hero.levelTable.length; j++) {
                    hero.levelTable[j] = readInts(in);
                }
                hero.levelThresholds = readInts(in);
                hero.skillLevels = readInts(in);
                hero.skillIds = readInts(in);
                hero.startEquipment = readInts(in);
                hero.classIndex = in.readInt();
                hero.walkSprite = in.readInt();
                hero.fixedSlots = readBooleans(in);
            }

            equipTables = new EquipTable[in.readInt()];
            for (int i = 0; i < equipTables.length; i++) {
                equipTables[i] = new EquipTable();
                equipTables[i].equipIds = new ChainList();
                // The slot count is consumed here and not kept; the number of slots is the
                // ChainList size.
                for (int j = in.readInt(); j > 0; j--) {
                    equipTables[i].equipIds.accept(readInts(in));
                }
            }

            enemies = new EnemyData[in.readInt()];
            for (int i = 0; i < enemies.length; i++) {
                EnemyData enemy = enemies[i] = new EnemyData();
                enemy.name = in.readUTF();
                enemy.level = in.readInt();
                enemy.exp = in.readInt();
                enemy.gold = in.readInt();
                enemy.stats = readInts(in);
                enemy.drops = readInts(in);
                enemy.dropFlags = readBooleans(in);
                enemy.rareDrops = readInts(in);
                enemy.rareDropFlags = readBooleans(in);
                enemy.skillIds = readInts(in);
                enemy.itemIds = readInts(in);
                enemy.itemUsed = readBooleans(in);
            }

            races = new RaceData[in.readInt()];
            for (int i = 0; i < races.length; i++) {
                races[i] = new RaceData();
                races[i].elementRates = readBytes(in);
            }

            statuses = new StatusData[in.readInt()];
            for (int i = 0; i < statuses.length; i++) {
                StatusData status = statuses[i] = new StatusData();
                status.name = in.readUTF();
                status.curedByHit = in.readBoolean();
                status.turns = in.readInt();
                status.stats = readInts(in);
                status.type = in.readInt();
                status.animIndex = in.readInt();
            }

            animationRanges = readRanges(in);
            spriteImages = readRanges(in);
            sprites = readRanges(in);
            spriteDefs = readRanges(in);
            animPaths = readRanges(in);
            effectInfo = readRanges(in);
            // The offsets are not part of each range: they come as a block after all effectInfo
            // ranges, one offsetX, offsetY pair per range in the same order.
            for (int i = 0; i < effectInfo.length; i++) {
                effectInfo[i].offsetX = in.readInt();
                effectInfo[i].offsetY = in.readInt();
            }
            storyAnimations = readRanges(in);

            commonEvents = new FrameSet[in.readInt()];
            for (int i = 0; i < commonEvents.length; i++) {
                commonEvents[i] = new FrameSet();
                commonEvents[i].commands = new DataRecord[in.readInt()];
                for (int j = 0; j < commonEvents[i].commands.length; j++) {
                    commonEvents[i].commands[j] = new DataRecord();
                    // The opcode must be read first because it decides how many bytes readPayload
                    // consumes.
                    commonEvents[i].commands[j].opcode = in.readInt();
                    commonEvents[i].commands[j].values = readPayload(in, commonEvents[i].commands[j].opcode);
                }
            }

            levels = new LevelData[in.readInt()];
            for (int i = 0; i < levels.length; i++) {
                LevelData level = levels[i] = new LevelData();
                level.width = in.readInt();
                level.height = in.readInt();
                level.hasTiles = in.readBoolean();
                level.hasBackground = in.readBoolean();
                level.tilesetId = in.readInt();
                level.mapId = in.readInt();
                level.columns = in.readInt();
                level.rows = in.readInt();
                level.tileWidth = in.readInt();
                level.tileHeight = in.readInt();
                level.backgroundId = in.readInt();
            }

            descriptions = new Description[in.readInt()];
            for (int i = 0; i < descriptions.length; i++) {
                descriptions[i] = new Description();
                descriptions[i].text = in.readUTF();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the arguments of one command: a script command (1-100) or a movement command (70-87).
     * Each argument is an int (Integer), a boolean (Boolean), a byte (Byte) or a UTF string
     * (String), in the order and of the types that Animation and Actor cast them to. A type with no
     * arguments gives an empty array.
     */
    public static Object[] readPayload(DataInputStream in, int type) throws IOException {
        // Arguments are collected in read order, including the counts that drive the loops below,
        // so each count stays in the result ahead of the elements it counts.
        Vector args = new Vector();
        switch (type) {
        case 1:
            read(in, args, "BBIZZIIII");
            break;
        case 2:
            // a choice count, then text, start and end of each choice
            read(in, args, "I");
            // last(args) is the choice count just read. Example: 2 choices give 1 + 2 × 3 = 7
            // values.
            for (int i = last(args); i > 0; i--) {
                read(in, args, "SII");
            }
            break;
        case 3:
            read(in, args, "SSIISII");
            break;
        case 4:
            read(in, args, "ZZSIZZIIBZIZS");
            break;
        case 5:
            // condition kind, else flag, two ranges, operand, then the compared value by kind and
            // the comparison code
            read(in, args, "IZIIIII");
            // firstElement is the condition kind from the first I; kinds 0, 4, 8 and 9 change the
            // type of the compared value, and every other kind reads an int.
            switch (((Integer) args.firstElement()).intValue()) {
            case 0:
                read(in, args, "ZB");
                break;
            case 4:
                read(in, args, "SB");
                break;
            case 8:
            case 9:
                read(in, args, "BB");
                break;
            default:
                read(in, args, "IB");
                break;
            }
            break;
        case 6:
        case 10:
        case 11:
        case 14:
        case 30:
        case 31:
            read(in, args, "II");
            break;
        case 8:
        case 32:
        case 45:
        case 78:
        case 86:
        case 87:
            read(in, args, "I");
            break;
        case 12:
            read(in, args, "B");
            break;
        case 13:
            read(in, args, "ZIII");
            break;
        case 16:
            read(in, args, "IZ");
            break;
        case 17:
            read(in, args, "IIIIII");
            break;
        case 18:
            read(in, args, "ZZI");
            break;
        case 19:
        case 20:
        case 24:
        case 25:
            read(in, args, "IZZI");
            break;
        case 21:
            read(in, args, "IZZ");
            break;
        case 22:
        case 26:
            read(in, args, "IIZZI");
            break;
        case 23:
        case 27:
            read(in, args, "IIZ");
            break;
        case 28:
        case 44:
            read(in, args, "III");
            break;
        case 29:
            read(in, args, "IS");
            break;
        case 33:
            read(in, args, "ZIIIB");
            break;
        case 34:
            // unit, move type, then the target by type
            read(in, args, "II");
            // Move type 0 or 1 adds three values, 2 adds two, and any other type adds none.
            switch (last(args)) {
            case 0:
            case 1:
                read(in, args, "IIB");
                break;
            case 2:
                read(in, args, "IB");
                break;
            }
            break;
        case 35:
            // follow a unit, or scroll to a tile at a speed
            read(in, args, "Z");
            // firstElement is the Boolean just read: true reads one int, false reads three.
            read(in, args, ((Boolean) args.firstElement()).booleanValue() ? "I" : "III");
            break;
        case 36:
            read(in, args, "IZZII");
            break;
        case 38:
            // escape flag, explicit party flag, party count and ids (0 and none when the party is
            // the active members), enemy count and ids, background, three start/end pairs
            read(in, args, "ZZI");
            // Here last(args) is the party count, the third value; the enemy loop below counts the
            // int read just before it.
            for (int i = last(args); i > 0; i--) {
                read(in, args, "I");
            }
            read(in, args, "I");
            for (int i = last(args); i > 0; i--) {
                read(in, args, "I");
            }
            read(in, args, "IIIIIII");
            break;
        case 39:
            // price rate, goods count, then kind, index and a third value per goods
            read(in, args, "II");
            // Each goods adds three values, so n goods give 2 + 3n in all; 4 goods give 14.
            for (int i = last(args); i > 0; i--) {
                read(in, args, "BII");
            }
            break;
        case 46:
            read(in, args, "ISSSIIII");
            break;
        case 47:
            read(in, args, "IZI");
            break;
        case 49:
            // a pair count (not kept), the x, y pairs, then the flag
            for (int i = in.readInt(); i > 0; i--) {
                read(in, args, "II");
            }
            read(in, args, "B");
            break;
        case 50:
            read(in, args, "ZZSIZIBIBBS");
            break;
        case 51:
            read(in, args, "ZZSIZIBZIZS");
            break;
        default:
            // An unlisted type reads nothing, so any arguments the file held for it would be read
            // as the next command.
            break;
        }
        // The array has exactly as many slots as values read; a type without arguments yields
        // length 0.
        Object[] values = new Object[args.size()];
        args.copyInto(values);
        return values;
    }

    /**
     * Reads one value per letter of types: I int, Z boolean, B byte, S string.
     */
    private static void read(DataInputStream in, Vector args, String types) throws IOException {
        for (int i = 0; i < types.length(); i++) {
            switch (types.charAt(i)) {
            case 'I':
                args.addElement(new Integer(in.readInt()));
                break;
            case 'Z':
                // Booleans, bytes and ints are boxed, so consumers cast to Boolean, Byte and
                // Integer.
                args.addElement(new Boolean(in.readBoolean()));
                break;
            case 'B':
                args.addElement(new Byte(in.readByte()));
                break;
            default:
                // Any letter other than I, Z and B reads a string, not only S.
                args.addElement(in.readUTF());
                break;
            }
        }
    }

    private static int last(Vector args) {
        // The last element must be an Integer, or the cast throws ClassCastException; an empty
        // Vector throws NoSuchElementException.
        return ((Integer) args.lastElement()).intValue();
    }

    private static String[] readStrings(DataInputStream in) throws IOException {
        // This and the other array readers throw NegativeArraySizeException on a negative length,
        // which load's IOException catch does not take.
        String[] values = new String[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readUTF();
        }
        return values;
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    private static boolean[] readBooleans(DataInputStream in) throws IOException {
        boolean[] values = new boolean[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readBoolean();
        }
        return values;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] values = new byte[in.readInt()];
        // readFully throws EOFException if the stream ends before length bytes; a zero length
        // reads nothing.
        in.readFully(values);
        return values;
    }

    private static RangeData[] readRanges(DataInputStream in) throws IOException {
        RangeData[] ranges = new RangeData[in.readInt()];
        for (int i = 0; i < ranges.length; i++) {
            ranges[i] = new RangeData();
            // Only slot, dataIndex and imageIds are read here; effectInfo's offsets are read
            // separately by load.
            ranges[i].slot = in.readInt();
            ranges[i].dataIndex = in.readInt();
            ranges[i].imageIds = readInts(in);
        }
        return ranges;
    }
}
