/*
 * Plain holder of three public int values, with no behaviour.
 */
package unnamed;

public final class Triplet {
    public int first;
    public int second;

    public int third;
}
