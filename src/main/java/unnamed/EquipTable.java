package unnamed;

/**
 * The equipment a class of heroes may wear: one int[] of equipment ids per slot.
 */
public final class EquipTable {
    /**
     * Each element is an int[] of equipment ids; element j is slot j, in file order.
     */
    public ChainList equipIds;
}
