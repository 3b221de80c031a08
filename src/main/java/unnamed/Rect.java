package unnamed;

/**
 * The summary of one save slot: whether it holds a save, and when it was saved.
 */
public final class Rect {
    public boolean enabled;
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public Rect() { }
}
