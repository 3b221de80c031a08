package unnamed;

/**
 * One item in the database.
 */
public final class FrameData {
    public int icon;
    public int top;
    public int bottom;
    public boolean consumable;
    public int price;
    public int skillIndex;
    /** Marks an item already listed while a list is built. */
    public boolean flagged = false;
    public String text;
    public String caption;
    public byte[] statusChanges;
    public int[] stats;
    public byte mode;
    public boolean[] elements;
    public int bonusStat;
    public int bonusAmount;
}
