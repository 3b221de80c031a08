package unnamed;

/**
 * One hero in the database.
 */
public final class HeroData {
    public String name;
    /** The starting level. */
    public int startLevel;
    public int maxLevel;
    /** levelTable[stat][level - 1]. */
    public int[][] levelTable;
    /** Experience to reach the next level, by level - 1. */
    public int[] levelThresholds;
    /** The levels at which the skills in skillIds are learnt, pairwise. */
    public int[] skillLevels;
    /**
     * Same length as skillLevels: skillIds[i] is learnt at level skillLevels[i].
     */
    public int[] skillIds;
    /** The starting equipment, one id per slot. */
    public int[] startEquipment;
    /** The class: an index of GameData.races and GameData.equipTables. */
    public int classIndex;
    /** The walking sprite: an index of GameData.sprites. */
    public int walkSprite;
    /** One flag per equipment slot: true when its piece cannot be changed. */
    public boolean[] fixedSlots;
}
