package unnamed;

/**
 * Shared fields of an event owner: id, command list, runner, tile position, facing and trigger.
 */
public class Actor2 {
	public int index;
	public DataRecord[] commands;
	public Animation motion;
	public int spriteFacing;
	public int tileX;
	public int tileY;
	public boolean waitingForRoute;
	public int direction;
	public int trigger;

	public Actor2() {
	}

}
