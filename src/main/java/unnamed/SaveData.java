/*
 * Holds party flags, hero fighters, and item and equipment counts.
 */
package unnamed;

public final class SaveData {
    public boolean[] inParty;
    public Fighter[] heroes;
    public int[] itemCounts;
    public int[] equipCounts;

    public SaveData() {
    }
}
