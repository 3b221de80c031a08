/*
 * Declares a single test deciding whether an object is accepted.
 */
package unnamed;

public interface Filter {
    boolean accept(Object item);
}
