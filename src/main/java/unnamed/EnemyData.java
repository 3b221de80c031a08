package unnamed;

/**
 * One enemy in the database.
 */
public final class EnemyData {
    public String name;
    public int level;
    public int exp;
    public int gold;
    /** [0] HP, [1] MP, then the other attributes. */
    public int[] stats;
    /**
     * Each of these arrays carries its own length in d_data, so nothing here forces their lengths
     * to match.
     */
    public int[] drops;
    public boolean[] dropFlags;
    public int[] rareDrops;
    public boolean[] rareDropFlags;
    public int[] skillIds;
    public int[] itemIds;
    public boolean[] itemUsed;
}
