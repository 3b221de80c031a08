/*
 * Fields-only holder of a ChainList and two byte arrays, with no behavior.
 */
package unnamed;

public final class Route {
	public ChainList extras;
	public byte[] highs;
	public byte[] lows;
}
