/*
 * Plain holder pairing an integer offset with a text label.
 */
package unnamed;

public final class Record {
    public int offset;

    public String label;
}
