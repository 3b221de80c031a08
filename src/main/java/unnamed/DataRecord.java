package unnamed;

/**
 * One script command: its opcode and argument values; nothing here limits the length or contents
 * of values.
 */
public final class DataRecord {
	public int opcode;
	public Object[] values;
}
