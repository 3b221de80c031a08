package unnamed;

/**
 * Shared actor fields for position, facing, hit points and animation.
 */
public class Actor2 {
	public int index;
	public DataRecord[] parts;
	public Animation motion;
	public int posX;
	public int posY;
	public int facing;
	public boolean dead;
	public int hp;
	public int maxHp;

	public Actor2() {
	}

}
