package unnamed;

/**
 * One hero in the database.
 */
public final class HeroData {
    public String name;
    /** The starting level. */
    public int kind;
    public int maxLevel;
    /** levelTable[stat][level - 1]. */
    public int[][] levelTable;
    /** Experience to reach the next level, by level - 1. */
    public int[] levelThresholds;
    /** The levels at which the skills in levelsNeeded are learnt, pairwise. */
    public int[] linkedIds;
    public int[] levelsNeeded;
    /** The starting equipment, one id per slot. */
    public int[] bonus;
    /** The class: an index of GameData.races and GameData.equipTables. */
    public int rank;
    /** The walking sprite: an index of GameData.sprites. */
    public int power;
    /** One flag per equipment slot. */
    public boolean[] learned;
}
