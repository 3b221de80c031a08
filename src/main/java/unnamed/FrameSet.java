package unnamed;

/**
 * Holds the command list of one common event (GameData.commonEvents).
 */
public final class FrameSet {
    public DataRecord[] commands;
}
