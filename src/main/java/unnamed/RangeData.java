package unnamed;

/** 表格数据 */
public final class RangeData {
    /**
     * Holds a min and max bound and a list of values.
     */
    public int min;
    public int max;
    public int[] values;
    public int offsetX;
    public int offsetY;
}
