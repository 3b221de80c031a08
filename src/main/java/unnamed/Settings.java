package unnamed;

/**
 * Game-wide settings of the database.
 */
public final class Settings {
    public int walkSpeed;
    public int defaultSpeed;
}
