/*
 * Draws one white line of text inside a fixed clip box. Text that fits stays still, and wider text
 * scrolls left in a loop. setText measures the text and restarts the scroll, tick advances it, and
 * draw paints at the current offset and then resets the clip to 240 by 320.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 滚动文字
 * 
 */
public final class ScrollingText {
	// 裁剪区域
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	//文字
	private String text;
	//宽度
	private int textWidth;
	//滚动速度
	private int scrollSpeed;
	//偏移
	private int scrollOffset;
	//帧计数
	private int frameCounter;
	
	/**
	 * 构造（参数未使用）
	 */
	public ScrollingText(int ignoredFirst, int ignoredSecond, int ignoredThird, int ignoredFourth) {
		this.clipX = 5;
		this.clipY = 2;
		this.clipWidth = 227;
		this.clipHeight = 25;
		this.scrollOffset = 0;
		this.text = "";
		this.scrollSpeed = 4;
		this.frameCounter = 0;
		this.textWidth = 0;
	}
	/**
	 * 添加文字
	 * @param txt 文字
	 */
	public final void setText(String txt) {
		this.scrollOffset = 0;
		this.frameCounter = 0;
		this.text = txt;
		char[] chars = new char[this.text.length()];
		this.text.getChars(0, chars.length, chars, 0);
		this.textWidth = Fonts.font.charsWidth(chars, 0, chars.length);
	}
	/**
	 * 绘制文字（y未使用）
	 */
	public final void draw(Graphics g, int y) {
		g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		if (this.textWidth <= this.clipWidth) {
			g.setColor(0xffffff);
			g.drawString(this.text, this.clipX, this.clipY + 3, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0xffffff);
			g.drawString(this.text,
					this.clipX + this.scrollOffset,
					this.clipY + 3,
					Graphics.TOP | Graphics.LEFT);
			// A second copy follows textWidth + 20 pixels behind, so a new copy enters as the
			// first one leaves.
			g.drawString(this.text,
					this.clipX + this.scrollOffset + this.textWidth + 20,
					this.clipY + 3,
					Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 240, 320);
	}
	/**  
	 * 设置偏移
	 */
	public final void tick() {
		this.frameCounter++;
		if (this.frameCounter >= 2) {
			this.frameCounter = 0;
			this.scrollOffset -= this.scrollSpeed;
			// With textWidth 300, the offset drops by 4 every second tick: -320 stays, -324
			// exceeds 320 and resets to 0, where the trailing copy had just stood.
			if (-this.scrollOffset > this.textWidth + 20) {
				this.scrollOffset = 0;
			}
		}
	}
}
