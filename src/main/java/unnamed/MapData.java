/*
 * Plain data holder for a map: its size, name, colours and parallel per-entry arrays, with no
 * behaviour.
 */
package unnamed;

public final class MapData {
    public byte kind;

    public int width;

    public int height;

    public String name;

    public int[] colors;

    public byte[] data;
    public boolean[] visible;
    public int[] frameOffsets;
    public int[] frameIndices;
    public byte[] extra;
    public int[] widths;
    public boolean[] flags;
}
