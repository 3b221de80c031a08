/*
 * Fields-only record with no methods; its callers fill and read each field directly.
 */
package unnamed;

public final class ItemInfo {
	public byte type;
	public byte level;
	public byte[] data;
	public int count;
	public boolean[] flags;
	public boolean enabled;
	public int[] values;
	public SpriteAnimation owner;
	public String label;
}
