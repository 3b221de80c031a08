package unnamed;

/**
 * A text that messages insert with /E[n].
 */
public final class Description {
    /**
     * Read with readUTF, so after GameData.load it is never null, though it may be empty.
     */
    public String text;
}
