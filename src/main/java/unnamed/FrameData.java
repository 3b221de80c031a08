package unnamed;

/**
 * Plain holder of per-frame fields; it has no behaviour of its own.
 */
public final class FrameData {
    public int count;
    public int top;
    public int bottom;
    public boolean looping;
    public int spacing;
    public int tail;
    public boolean dirty = false;
    public String text;
    public String caption;
    public byte[] bytes;
    public int[] xs;
    public byte mode;
    public boolean[] enabled;
    public int bonusStat;
    public int bonusAmount;
}
