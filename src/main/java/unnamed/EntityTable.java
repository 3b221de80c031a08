package unnamed;

/**
 * Table of entity stats held as parallel arrays.
 */
public final class EntityTable {
	public short[] attacks;
	public short[] defenses;
	public short[] speeds;
	public short[] hitPoints;
	public short[] frames;
	short[] offsets;
	short[] sizes;
	public int[] costs;
	public int[] rewards;
	Object[] slots;
	public int[] linkedIds;
	public int[] levelsNeeded;
	
	protected EntityTable() {
		
	}
}
