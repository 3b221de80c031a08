package unnamed;

/**
 * A movement script.
 */
public final class Script {
    /**
     * Looping scripts restart from command zero when they reach the end.
     */
    public boolean looping;
    public boolean ended;
    public DataRecord[] commands;
}
