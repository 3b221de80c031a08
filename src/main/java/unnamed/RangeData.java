package unnamed;

/** 表格数据 */
public final class RangeData {
    /**
     * An animation reference for MediaLoader.getAnimation: its cache slot, its entry in the
     * animation data and the ids of its images; effect entries also carry an offset.
     */
    public int slot;
    public int dataIndex;
    public int[] imageIds;
    public int offsetX;
    public int offsetY;
}
