package unnamed;

/**
 * Plain holder with no logic; all four arrays stay null until assigned.
 */
public final class SaveData {
    public boolean[] flags;
    public Fighter[] events;
    public int[] ids;
    public int[] values;

    public SaveData() {
    }
}
