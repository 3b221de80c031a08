package unnamed;

/**
 * Holds the frames of one animation.
 */
public final class FrameSet {
    public DataRecord[] frames;
}
