/*
 * Splits a string into lines narrower than maxWidth in the main font and draws them from the top
 * of a clipped area; paintLines draws nothing until wrapText has run.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextWrapper {

	private int maxWidth = 230;
	private int maxHeight = 290;
	private String[] lines;
	private int lineHeight = Fonts.main.getHeight();
	/**
	 * Rows that fit in maxHeight, plus 2.
	 */
	private int visibleLines =  maxHeight / lineHeight + 2;
	private Vector lineList;
	
	public TextWrapper( int width, int height) {
		
	}

	/**
	 * Grows each line one character at a time; when it reaches maxWidth the line ends before that
	 * character and k-- makes it start the next line. Spaces and newlines are not break points,
	 * and an empty string gives no lines.
	 */
	public final void wrapText( String source) {
		lineList = new Vector();
		char[] chars = new char[source.length()];
		int start = 0, len = 0;
		source.getChars( 0, chars.length, chars, 0);
		for ( int k = 0; k < chars.length; k++) {
			len += 1;
			if ( Fonts.main.charsWidth( chars, start, len) >= maxWidth) {
				String line = new String( chars, start, len - 1);
				start += len - 1;
				len = 0;
				lineList.addElement( line);
				k--;
			}
		}
		if ( chars.length > 0) {
			String line = new String( chars, start, len);
			lineList.addElement( line);
		}
		lines = new String[ lineList.size()];
		for ( int k = 0; k < lines.length; k++) {
			lines[k] = ( ( String)lineList.elementAt(k));
		}
	}
	
	public final void paintLines( Graphics graphics, int x, int y, int anchor) {
		if ( lines != null) {
			graphics.setColor( 0xFFFFFF);
			// Rows start at (5, 5) one lineHeight apart, and the clip is reset to the full 240x320
			// screen afterwards.
			graphics.setClip( 5, 5, maxWidth, maxHeight);
			int firstLine = 0 / lineHeight;
			for ( int row = 0; row < visibleLines; row++) {
				if ( ( row + firstLine) < lines.length) {
					graphics.drawString( lines[( row + firstLine)], 5, 5 - (0 - firstLine * lineHeight) + row * lineHeight, 0x00000014);
				}
			}
			graphics.setClip( 0, 0, 240, 320);
		}
	}
	
}
