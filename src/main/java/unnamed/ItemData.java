package unnamed;

/**
 * A plain record of item fields with no behaviour of its own.
 */
public final class ItemData
{
    public String name;
    public String label;
    public int count;
    public byte[] data;
    public byte kind;
    public int offset;
    public int[] indices;
    public boolean[] flags;
    public boolean[] enabled;
}
