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
    public int tail;
    /** Marks an item already listed while a list is built. */
    public boolean flagged = false;
    public String text;
    public String caption;
    public byte[] bytes;
    public int[] stats;
    public byte mode;
    public boolean[] enabled;
    public int bonusStat;
    public int bonusAmount;
}
