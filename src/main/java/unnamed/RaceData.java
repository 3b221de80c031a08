package unnamed;

/**
 * Element rates of one race: 0 resists, 1 normal, 2 weak.
 */
public final class RaceData {
    /**
     * One entry per element; only the values 0, 1 and 2 are defined.
     */
    public byte[] elementRates;
}
