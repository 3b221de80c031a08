/*
 * Subclass of Actor2 that adds nothing beyond its own distinct type.
 */
package unnamed;

public final class Monster extends Actor2 {

	public Monster() {
	}
}
