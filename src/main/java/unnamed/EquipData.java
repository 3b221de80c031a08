package unnamed;

/**
 * One piece of equipment in the database.
 */
public final class EquipData {
    public String name;
    public String description;
    public int icon;
    public int price;
    /**
     * GameData.load reads the fields from name through flagBits in declaration order; flagged is
     * not stored and starts false.
     */
    public int slot;
    /** Stat bonuses by attribute; [8] is the level needed, [12] the story limit. */
    public int[] stats;
    /** 0 for a weapon. */
    public byte category;
    /** One flag per element: the weapon's attack element, or an armour's resistance. */
    public boolean[] flagBits;
    /** Marks a piece already listed while a list is built. */
    public boolean flagged;
}
