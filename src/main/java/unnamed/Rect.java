package unnamed;

/**
 * Plain data holder with public fields.
 */
public final class Rect {
    public boolean enabled;
    public int amount;
    public int originX;
    public int originY;
    public int width;
    public int height;
    public Rect() { }
}
