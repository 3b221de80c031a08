package unnamed;

/**
 * Animation data of one file held as parallel arrays (see SpriteAnimation.load).
 */
public final class EntityTable {
	public short[] animFrames;
	public short[] frameParts;
	public short[] modules;
	public short[] animFrameRanges;
	public short[] markerSizes;
	short[] framePartRanges;
	short[] frameBounds;
	public int[] arcs;
	public int[] lines;
	Object[] images;
	public int[] roundRects;
	public int[] rects;
	
	protected EntityTable() {
		
	}
}
