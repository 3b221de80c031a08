package unnamed;

/**
 * A record of indexed values; nothing here limits the length or contents of values.
 */
public final class DataRecord {
	public int index;
	public Object[] values;
}
