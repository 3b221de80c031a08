/*
 * Plain data holder for one database entry, with public fields and no behaviour.
 */
package unnamed;

/**
 * One skill in the database.
 */
public final class ItemData
{
    public String name;
    public String description;
    public int count;
    public byte[] statusChanges;
    public byte kind;
    public int animIndex;
    public int[] stats;
    public boolean[] elements;
    public boolean[] enabled;
}
