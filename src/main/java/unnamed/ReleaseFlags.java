package unnamed;

public final class ReleaseFlags {

	public boolean canEscape;
	public int backgroundIndex;
	public int[] partyIds;
	public int[] enemyIds;
	public boolean[] released;
	public Animation target;
	
	public ReleaseFlags() {
		released = new boolean[GameData.animSpecs.length];
	}
	
	/**
	 * Clears the drawable in MediaLoader at every released index; drawables must be at least as
	 * long as animSpecs.
	 */
	public final void releaseMarked() {
		for (int i = 0 ; i < released.length ; i++ ) {
			if (released[i]) {
				MediaLoader.drawables[i] = null;
			}				
		}			
	}
}
