/*
 * Fields-only data holder with no methods; callers set and read every field directly.
 */
package unnamed;

public final class Flags {

	public int kind;
    public String title;
    public boolean active;
    public String subtitle;
    public int score;
    public int total;
    public int[] counts;
    public boolean[] visited;
    public boolean[] locked;
}
