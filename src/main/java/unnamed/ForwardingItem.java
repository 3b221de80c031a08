/*
 * Passes FrameRenderer's end-of-animation callback and its flip and origin queries on to a
 * SpriteAnimation, advancing that animation when the renderer's own animation ends.
 */
package unnamed;

public final class ForwardingItem extends FrameRenderer {
	private SpriteAnimation delegate;

	public ForwardingItem( EntityTable table, SpriteAnimation delegate) {
		super( table);
		this.delegate = delegate;
	}
	
	public final void onAnimationEnd() {
		this.delegate.advance();
	}
	
	public final byte getFlipMode() {
		return this.delegate.getFlipMode();
	}
	
	public final int getOriginX() {
		return this.delegate.getX();
	}
	
	public final int getOriginY() {
		return this.delegate.getY();
	}
	
}
