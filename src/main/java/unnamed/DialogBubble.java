/*
 * Shows script text as a typewriter-style bubble. parseText turns slash codes into a char array
 * plus colour and speed runs. Each update call types at most one character and handles page turns,
 * choices and closing, and paint or paintWithTail draw the frame and copy an offscreen text buffer
 * to the screen. Only the newest character is drawn each frame because earlier ones stay in the
 * buffer. The static defaults, portrait and nameLabel are read by new bubbles, and
 * resetDisplayState clears the shared GameState flags and the static portrait and label when the
 * bubble closes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBubble {
	/**
	 * Copied by the screen-wide constructor, so a change here only affects bubbles created
	 * afterwards; defaultRows is text rows per page and defaultAlign picks top (0), centre (1) or
	 * bottom (2) of the 240x320 screen.
	 */
	public static int defaultRows = 2;
	public static int defaultExtra = 0;
	public static byte defaultAlign = 2;
	public static byte defaultDirection = 0;
	// draws the framed bubble on an opaque background instead of over the backdrop
	public static boolean defaultFramed = true;
	// positions will be set automatically if false
	// boxX, boxY, boxWidth, boxHeight will be overridden if true
	public static boolean defaultFixedPosition = false;
	
	/**
	 * Text-area rectangle used when defaultFixedPosition is true; the frame is then grown by
	 * padding on every side.
	 */
	public static int defaultX = 0;
	public static int defaultY = 0;
	public static int defaultWidth = 0;
	public static int defaultHeight = 0;
	/**
	 * Static and read on every paint, so they stay until resetDisplayState clears them; a portrait
	 * exactly 44 px wide is laid out inside the frame, any other width outside it.
	 */
	public static String nameLabel;
	public static Image portrait;
	/**
	 * 0 left, 1 centre, 2 right; it also aligns the name label.
	 */
	public static byte portraitAlign = 0;
	private String text;
	/**
	 * Update calls per typed character; /T codes change it through speedRuns.
	 */
	private int charDelay = 0;
	private int textColor;
	/**
	 * Width of one wide sample character, the room a next character may need before the line
	 * wraps.
	 */
	private int cjkCharWidth;
	private int lineHeight;
	// index in this.chars
	private int charIndex;
	// ticks since the last character was typed
	private int frameTick;
	/**
	 * Each entry is {index in chars where the run starts, colour or speed}, appended in text order
	 * by parseText.
	 */
	private int[][] colorRuns;
	private int[][] speedRuns;
	private char[] chars;
	/**
	 * Box-sized image that keeps the typed characters across frames and is cleared only when a new
	 * page starts.
	 */
	private Image buffer;
	private Graphics bufferGraphics;
	private int cursorX;
	private int cursorY;
	/**
	 * pageFinished means the page is full or the text ended, and typing waits; needRedraw clears
	 * the buffer on the next draw; fastForward types the rest of the page in one frame.
	 */
	private boolean pageFinished;
	private boolean needRedraw;
	private boolean fastForward;
	private boolean textComplete;
	private boolean started;
	private int padding = 8;
	private int align;
	private boolean framed = true;
	private boolean fixedPosition;
	private int rows;
	/**
	 * box is the text area on screen; outer is the framed area, box plus padding on each side.
	 */
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int outerX;
	private int outerY;
	private int outerWidth;
	private int outerHeight;
	/**
	 * Initialised while outerX and outerY are still 0; anchor 36 is Graphics.BOTTOM|LEFT.
	 */
	private int portraitX = outerX;
	private int portraitY = outerY;
	private int portraitAnchor = 36;
	private int labelX;
	private int labelY;
	private int labelWidth;
	private int labelHeight;
	/**
	 * Highlighted row in choice mode, or 0 or 1 after a two-way prompt whose labels are choiceLeft
	 * and choiceRight.
	 */
	public int choiceIndex;
	public String choiceLeft;
	public String choiceRight;
	private Animation owner;
	private Image bubbleTiles;
	private Image bubbleTailTiles;
	private boolean followsActor;
	private Actor followedActor;
	/**
	 * Used as the Sprite transform for the tail image: 0 none, 1 vertical flip, 2 mirror, 3 both.
	 */
	private byte tailDirection;
	private int tailX;
	private int tailY;
	/**
	 * Update calls left in timedMode before a page turns or the bubble closes; defaultCountdown is
	 * reloaded after each page.
	 */
	public static int defaultCountdown = 0;
	public static int countdown = 0;
	public static boolean timedMode = false;
	public static boolean closeOnTimerOnly = false;
	
	/**
	 * Lays out a full-width bubble from the statics. With no portrait, rows 2 and a 16 px font:
	 * boxWidth 240-16 = 224, boxHeight 32, and bottom align gives boxY 320-32-8 = 280, outerY 272.
	 */
	public DialogBubble( String text) {
		this.text = text;
		this.lineHeight = Fonts.main.getHeight();
		this.cjkCharWidth = Fonts.main.charWidth( '\u7c73');
		this.bubbleTiles = GameUtil.loadImage( "/ui/text_bubble.png");
		this.bubbleTailTiles = GameUtil.loadImage( "/ui/text_bubblev.png");
		GameUtil.loadImage( "/fight/motion0.png");
		this.rows = defaultRows;
		this.align = defaultAlign;
		this.framed = defaultFramed;
		this.fixedPosition = defaultFixedPosition;
		// A 44 px wide portrait is placed inside the frame and narrows the text area; other
		// portraits are drawn outside the frame.
		final boolean portraitVisible = portrait != null && portrait.getWidth() == 44;
		if ( this.fixedPosition) {
			this.boxX = defaultX;
			this.boxY = defaultY;
			this.boxWidth = defaultWidth;
			this.boxHeight = defaultHeight;
			this.outerX = this.boxX - this.padding;
			this.outerY = this.boxY - this.padding;
			this.outerWidth = this.boxWidth + ( this.padding << 1);
			this.outerHeight = this.boxHeight + ( this.padding << 1);
		}
		else {  
			 final int portraitOffset = portraitVisible ? 44 : 0;
			this.boxWidth = 240 - ( this.padding << 1) - portraitOffset;
			this.boxHeight = this.rows * this.lineHeight;
			this.boxX = this.padding + portraitOffset;
			this.outerX = 0;
			this.outerWidth = 240;
			this.outerHeight = this.boxHeight + ( this.padding << 1);
			if ( portraitVisible) {
				// The frame must hold the portrait plus padding and the label row if any; after
				// the max both branches give boxHeight = outerHeight - 16, e.g. outer 48 against
				// minimum 60 becomes 60 with box 44.
				int minHeight = 44 + ( this.padding << 1) + ( ( nameLabel == null) ? 0 : this.lineHeight);
				this.outerHeight = ( this.outerHeight > minHeight) ? this.outerHeight : minHeight;
				this.boxHeight = ( this.outerHeight > minHeight) ? (this.outerHeight - ( this.padding << 1)) : (minHeight - ( this.padding << 1));
			}
			// Align values other than 0-2 leave boxY at 0.
			switch ( this.align) {
				case 0: {
					this.boxY = this.padding;
					break;
				}
				case 1: {
					this.boxY = ( 320 - this.boxHeight) / 2;
					break;
				}
				case 2: {
					this.boxY = 320 - this.boxHeight - this.padding;
					break;
				}
			}
			this.outerY = this.boxY - this.padding;
		}
		if ( portrait != null) {
			// An inner portrait is anchored TOP|LEFT inside the padding; otherwise the BOTTOM
			// anchors (36, 33, 40) stand it on the frame's top edge at left, centre or right.
			this.portraitY = this.outerY + ( portraitVisible ? this.padding : 0);
			switch ( portraitAlign) {
			case 0:
				this.portraitX = this.outerX + ( portraitVisible ? this.padding : 0);
				this.portraitAnchor = portraitVisible ? 20 : 36;
				break;
			case 1:
				this.portraitX = this.outerX + this.outerWidth / 2;
				this.portraitAnchor = 33;
				break;
			case 2:
				this.portraitX = this.outerX + this.outerWidth;
				this.portraitAnchor = 40;
				break;				
			}			
		}
		if ( nameLabel != null) {
			this.labelHeight = this.lineHeight + 4;
			this.labelWidth = Fonts.main.stringWidth( nameLabel) + 8;
			// The label sits directly above the text area, over the top padding and frame.
			this.labelY = this.boxY - this.labelHeight;
			switch ( portraitAlign) {
			case 0:
				this.labelX = this.boxX;
				break;
			case 1:
				this.labelX = this.boxX + ( this.boxWidth - this.labelWidth) / 2;
				break;
			case 2:
				this.labelX = this.boxX + this.boxWidth - this.labelWidth;
				break;
			}
		}
		this.buffer = Image.createImage( this.boxWidth, this.boxHeight);
		this.bufferGraphics = this.buffer.getGraphics();
		this.bufferGraphics.setFont( Fonts.main);
		this.drawBackground( this.bufferGraphics);
		this.started = false;
		// updateColor and updateSpeed then apply any run starting at index 0 before the first
		// character is typed.
		this.charDelay = GameData.settings.defaultSpeed;
		this.textColor = 0xEEEEEE;
		this.parseText();
		System.gc();
		this.choiceIndex = 0;
		this.updateColor();
		this.updateSpeed();
	}

	/**
	 * The owner gets pendingJump when a choice is confirmed in update.
	 */
	public DialogBubble( String text, Animation owner) {
		this( text);
		this.owner = owner;		
	}
	
	// event tile version that follows an actor around
	public DialogBubble( String text, byte columns, byte rows, Actor actor) {
		this.followsActor = true;
		this.text = text;
		this.lineHeight = Fonts.main.getHeight();
		this.cjkCharWidth = Fonts.main.charWidth( '\u658c');
		GameUtil.loadImage( "/fight/motion0.png");
		this.bubbleTiles = GameUtil.loadImage( "/ui/text_bubble.png");
		this.bubbleTailTiles = GameUtil.loadImage( "/ui/text_bubblev.png");
		this.rows = rows;
		final int widthLimit = ( 240 - ( this.padding << 1)) / this.cjkCharWidth;
		int charsPerLine = ( columns < widthLimit) ? columns : widthLimit;
		this.boxWidth = charsPerLine * this.cjkCharWidth;
		this.boxHeight = this.rows * this.lineHeight;
		this.outerWidth = this.boxWidth + ( this.padding << 1);
		this.outerHeight = this.outerWidth + ( this.padding << 1);
		if ( nameLabel != null) {
			this.labelHeight = this.lineHeight + 4;
			this.labelWidth = Fonts.main.stringWidth( nameLabel) + 8;
		}
		this.buffer = Image.createImage( this.boxWidth, this.boxHeight);
		this.bufferGraphics = this.buffer.getGraphics();
		this.bufferGraphics.setFont( Fonts.main);
		this.bufferGraphics.setColor( 0);
		this.bufferGraphics.fillRect( 0, 0, this.buffer.getWidth(), this.buffer.getHeight());
		this.started = false;
		this.charDelay = GameData.settings.defaultSpeed;
		this.textColor = 0xEEEEEE;
		this.parseText();
		System.gc();
		this.choiceIndex = 0;
		this.followedActor = actor;
		this.update();  // places the bubble next to the actor
		this.updateColor();
		this.updateSpeed();
		KeyState.reset();
	}

	/**
	 * Clears the text buffer for a new page. When framed is false the backdrop is drawn shifted
	 * by -boxX, -boxY so the buffer shows the part of the scene behind the box.
	 */
	private void drawBackground( Graphics graphics) {
		if ( this.framed) {
			graphics.setColor( 0x338AC3);
			graphics.fillRect( 0, 0, this.boxWidth, this.boxHeight);
			graphics.setColor( 0x000000);
		} else {
			// The backdrop is drawn into a new full-screen image on every call.
			final Image scene = Image.createImage( 240, 320);
			final Graphics sceneGfx = scene.getGraphics();
			LoadOptions.backdrop.draw( sceneGfx);
			graphics.drawImage( scene, -this.boxX, -this.boxY, 0x00000014);
		}
	}

	/**
	 * The frame uses a 24x24 sheet of 8x8 tiles: corner tiles at the sheet's corners, and each
	 * edge gets the middle tile of that side through GameUtil.fillTiled over the span between
	 * corners (outerWidth - 16 or outerHeight - 16).
	 */
	private void drawBubble( Graphics g) {
		if ( this.framed) {
			g.setColor( 0);
			g.fillRect( this.boxX, this.boxY, this.boxWidth, this.boxHeight);
			g.drawRegion( this.bubbleTiles, 0, 0, 8, 8, 0, this.outerX, this.outerY, 0x14);
			g.drawRegion( this.bubbleTiles, 16, 0, 8, 8, 0, this.outerX + this.outerWidth - 8, this.outerY, 0x14);
			GameUtil.fillTiled( g, this.bubbleTiles, 8, 0, 8, 8, 0, this.outerWidth - 16, 8, this.outerX + 8, this.outerY, 0x14);
			GameUtil.fillTiled( g, this.bubbleTiles, 0, 8, 8, 8, 0, 8, this.outerHeight - 16, this.outerX, this.outerY + 8, 0x14);
			GameUtil.fillTiled( g, this.bubbleTiles, 16, 8, 8, 8, 0, 8, this.outerHeight - 16, this.outerX + this.outerWidth - 8, this.outerY + 8, 0x14);
			GameUtil.fillTiled( g, this.bubbleTiles, 8, 16, 8, 8, 0, this.outerWidth - 16, 8, this.outerX + 8, ( this.outerY + this.outerHeight) - 8, 0x14);
			g.drawRegion( this.bubbleTiles, 0, 16, 8, 8, 0, this.outerX, ( this.outerY + this.outerHeight) - 8, 0x14);
			g.drawRegion( this.bubbleTiles, 16, 16, 8, 8, 0, ( this.outerX + this.outerWidth) - 8, ( this.outerY + this.outerHeight) - 8, 0x14);
		}
		if ( this.started) {
			// An open choice or two-way prompt forces the rest of the page to appear at once.
			if ( GameState.choiceActive || GameState.dialogActive) {
				fastForward = true;
			}
			if ( needRedraw) {
				drawBackground( this.bufferGraphics);
				needRedraw = false;
			}
			if ( !this.pageFinished) {
				if ( !fastForward) {
					// A newline has no glyph; its line break happens in advanceChar.
					if ( this.chars[this.charIndex] != '\n') {
						this.bufferGraphics.setColor( this.textColor);
						this.bufferGraphics.drawChar( this.chars[this.charIndex], this.cursorX, this.cursorY, 0x14);
					}
				}
				else {    
					// Fast-forward typing runs through the rest of the page in one frame and stops
					// when advanceChar sets pageFinished at a page end or the end of text.
					while ( !this.pageFinished && fastForward) {
						if ( this.chars[this.charIndex] != '\n') {
							this.bufferGraphics.setColor( this.textColor);
							this.bufferGraphics.drawChar( this.chars[this.charIndex], this.cursorX, this.cursorY, 0x14);
						}
						// Same order as update: speed, cursor step, index step, then colour for
						// the next character.
						this.updateSpeed();
						this.advanceChar();
						this.charIndex++;
						this.updateColor();
					}
				}
			}
			g.drawImage( this.buffer, this.boxX, this.boxY, 0x14);
		}
		if ( GameState.choiceActive) {
			g.setColor( 0xEEEEEE);
			// One highlight row per choiceIndex, offset by lineHeight from the box top.
			g.drawRect( this.boxX - 1, this.boxY - 1 + this.choiceIndex * this.lineHeight, this.boxWidth, this.lineHeight);
		}
		if ( GameState.dialogActive) {
			g.setFont( Fonts.main);
			g.setColor( 0);
			// Two prompt labels in black boxes at the bottom corners, anchored BOTTOM|LEFT (36)
			// and BOTTOM|RIGHT (40) at y 318.
			g.fillRect( 0, 320 - this.lineHeight - 4, Fonts.main.stringWidth( this.choiceLeft) + 8, this.lineHeight + 4);
			g.fillRect( 240 - Fonts.main.stringWidth( this.choiceRight) - 8, 320 - this.lineHeight - 4, Fonts.main.stringWidth( this.choiceRight) + 8, this.lineHeight + 4);
			g.setColor( 0xEEEEEE);
			g.drawString( this.choiceLeft, 2, 318, 36);
			g.drawString( this.choiceRight, 238, 318, 40);
		}	
	}

	/**
	 * Closes the bubble: clears the GameState flags, sets dialogReady, and drops the static
	 * portrait and label so the next bubble starts without them.
	 */
	private void resetDisplayState() {
		GameState.messageActive = false;
		GameState.dialogReady = true;
		GameState.choiceActive = false;
		GameState.dialogActive = false;
		GameState.menuActive = false;
		portrait = null;
		nameLabel = null;
		buffer = null;
		bufferGraphics = null;
		bubbleTiles = null;
		bubbleTailTiles = null;
	}
	
	/**
	 * Each call is one tick; the first only sets started. A bubble that follows an actor first
	 * recomputes its box and tail from the actor's screen position.
	 */
	public synchronized final void update() {
		if ( this.followsActor) {
			int refX = this.followedActor.pixelX - GameState.tileMap.viewX;
			int refY = this.followedActor.pixelY - GameState.tileMap.viewY;
			int curX = refX - this.boxWidth / 2;
			// Centres the box on the actor and ends it 60 px plus padding above it.
			int curY = refY - 60 - this.boxHeight - this.padding;
			this.tailDirection = 0;
			// With a portrait, the portrait stands on the screen bottom, the tail aims at its
			// inner edge or centre, and the box sits above the tail.
			if ( portrait != null) {
				this.portraitY = 320;
				switch ( portraitAlign) {
					case 0: {
						this.portraitX = 0;
						this.portraitAnchor = 36;
						refX = portrait.getWidth();
						curX = refX - this.boxWidth / 2 - this.padding;
						break;
					}
					case 1: {
						this.portraitX = 120;
						this.portraitAnchor = 33;
						refX = this.portraitX;
						curX = refX - this.boxWidth / 2;
						break;
					}
					case 2: {
						this.portraitX = 240;
						this.portraitAnchor = 40;
						refX = 240 - portrait.getWidth();
						curX = refX - this.boxWidth / 2 + this.padding;
						this.tailDirection = 2;
						break;
					}
				}
				// refY becomes the top of the tail image, and the box ends padding above it.
				curY = ( refY = 320 - portrait.getHeight() - this.bubbleTailTiles.getHeight()) - this.boxHeight - this.padding;
			}
			this.tailX = refX;
			// Keeps the box padding inside the screen; the vertical check counts the tail below
			// the box, and the top clamp runs last so it wins for a box too tall to fit.
			if ( curX < this.padding) {
				curX = this.padding;
			}
			if ( curX + this.boxWidth + this.padding > 240) {
				curX = 240 - this.boxWidth - this.padding;
			}
			if ( curY + this.boxHeight + this.padding + this.bubbleTailTiles.getHeight() > 320) {
				curY = 320 - ( this.boxHeight + this.padding + this.bubbleTailTiles.getHeight());
			}
			if ( curY < this.padding) {
				curY = this.padding;
			}
			// too close to the actor: move the bubble to the top of the screen
			if ( portrait == null) {
				// If the frame bottom plus 30 px reaches the actor, the box moves to y 19 with the
				// tail flipped above it at y 0.
				if ( refY < curY + this.boxHeight + ( this.padding << 1) + 30) {
					curY = 11 + this.padding;
					this.tailY = curY - 11 - this.padding;
					this.tailDirection = 1;
				}
			}
			if ( this.tailX < curX) {
				this.tailX = curX;
			}
			// At the right limit, adding 2 mirrors the tail: 0 becomes 2 and 1 becomes 3.
			if ( this.tailX > curX + this.boxWidth - 8) {
				this.tailX = curX + this.boxWidth - 8;
				this.tailDirection = (byte)(this.tailDirection + 2);
			}
			this.boxX = curX;
			this.boxY = curY;
			this.outerX = this.boxX - this.padding;
			this.outerY = this.boxY - this.padding;
			this.outerWidth = this.boxWidth + ( this.padding << 1);
			this.outerHeight = this.boxHeight + ( this.padding << 1);
			if ( this.tailDirection == 0 || this.tailDirection == 2) {
				// The tail overlaps the bottom frame by 3 px; tails pointing up keep the tailY set
				// above.
				this.tailY = this.outerY + this.outerHeight - 3;
			}
		}
		if ( this.started) {
			// One key mask picks 0, the other 1, and either closes; returning keeps typing paused
			// while the prompt is open.
			if ( GameState.dialogActive) {
				if ( KeyState.consumeKey( 32768)) {
					this.choiceIndex = 0;
					this.resetDisplayState();
				}
				else if ( KeyState.consumeKey( 65536)) {
					this.choiceIndex = 1;
					this.resetDisplayState();
				}
				return;
			}
			if ( GameState.choiceActive) {
				// Confirming closes and flags owner.pendingJump; the move keys keep choiceIndex in
				// 0 to rows-1, so with 2 rows index 1 stays 1.
				if ( KeyState.consumeKey( 49184)) {
					this.resetDisplayState();
					this.owner.pendingJump = true;
				}
				if ( KeyState.consumeKey( 2304)) {
					this.choiceIndex = (( this.choiceIndex + 1 == this.rows) ? (this.rows - 1) : (this.choiceIndex + 1));
				}
				else if ( KeyState.consumeKey( 1028)) {
					this.choiceIndex = (( this.choiceIndex - 1 < 0) ? 0 : (this.choiceIndex - 1));
				}
				return;
			}
			// frameTick counts calls since the last character; with charDelay 3 a character is
			// typed every third call, and 0 or 1 types one per call.
			if ( !this.pageFinished) {
				updateSpeed();
				this.frameTick++;
				if ( this.frameTick >= this.charDelay) {
					this.advanceChar();
					this.charIndex++;
					this.frameTick = 0;
				}
				updateColor();
			}			
			if ( timedMode) {
				System.out.println( "1-----------");
				if ( textComplete) {
					if ( closeOnTimerOnly) {
						// Post-decrement means countdown 2 closes on the third call.
						if ( countdown-- <= 0) {
							resetDisplayState();
							return;
						}
					}
					else if ( KeyState.consumeKey( 49184) || countdown-- <= 0) {
						resetDisplayState();
						return;							
					}
				} 
				else if ( pageFinished) {
					if ( countdown-- <= 0) {
						countdown = defaultCountdown;
						pageFinished = false;
						needRedraw = true;
						fastForward = false;
						return;
					}					
				}
			} 
			else {
				// A press closes finished text, otherwise fast-forwards the current page or turns
				// a full one; one press never does both, since pageFinished is still false when
				// fastForward is set.
				if ( KeyState.consumeKey( 49184)) {
					if ( textComplete) {
						resetDisplayState();
						return;
					}
					if ( !fastForward && !pageFinished) {
						fastForward = true;
					}
					if ( pageFinished) {
						pageFinished = false;
						needRedraw = true;
						fastForward = false;
						return;
					}
				}
			}
		} else {
			this.started = true;
		}
	}
	
	/**
	 * Order sets the layering: bubble, then portrait, then name label on top.
	 */
	public final void paint( Graphics graphics) {
		drawBubble( graphics);
		if ( portrait != null) {
			System.out.println( "1-----");
			graphics.drawImage( portrait, portraitX, portraitY, portraitAnchor);
		}
		if ( nameLabel != null) {
			System.out.println( "3-----");
			graphics.setFont( Fonts.main);
			graphics.setColor( 0);
			graphics.fillRect( labelX, labelY, labelWidth, labelHeight);
			graphics.setColor( 0xFFFFFF);
			graphics.drawRect( labelX, labelY, labelWidth - 1, labelHeight - 1);
			graphics.drawString( nameLabel, labelX + 4, labelY + 2, 0x14);
		}
	}
	
	/**
	 * Same as paint, with the tail drawn over the bubble and portrait but under the label.
	 */
	public final void paintWithTail( Graphics graphics) {
		drawBubble( graphics);
		if ( portrait != null) {
			graphics.drawImage( portrait, portraitX, portraitY, portraitAnchor);
		}
		graphics.drawRegion( bubbleTailTiles, 0, 0, bubbleTailTiles.getWidth(), bubbleTailTiles.getHeight(), tailDirection, tailX, tailY, 0x14);
		if ( nameLabel != null) {
			graphics.setFont( Fonts.main);
			graphics.setColor( 0);
			graphics.fillRect( labelX, labelY, labelWidth, labelHeight);
			graphics.setColor( 0xFFFFFF);
			graphics.drawRect( labelX, labelY, labelWidth - 1, labelHeight - 1);
			graphics.drawString( nameLabel, labelX + 4, labelY + 2, 0x14);
		}
	}
	
	/**
	 * Steps the cursor past the current character and wraps or ends the page. With boxHeight 32
	 * and lineHeight 16, cursorY goes 0 to 16, then 32, and since 32 + 16 > 32 the page ends and
	 * cursorY returns to 0.
	 */
	private void advanceChar() {
		if ( this.charIndex + 1 > 0) {
			this.cursorX += Fonts.main.charWidth( this.chars[this.charIndex]);
			// The last character ends the text here, so chars[charIndex + 1] below is always in
			// range.
			if ( this.charIndex + 1 == this.chars.length) {
				this.textComplete = true;
				this.pageFinished = true;
				return;
			}
		}
		if ( this.chars[this.charIndex] == '\n' || this.cursorX + this.cjkCharWidth > this.boxWidth) {
			// A following newline makes the break itself, so "a\n\nb" and an edge wrap before a
			// newline each give one break.
			if ( this.chars[this.charIndex + 1] == '\n') {
				return;
			}
			this.cursorY += this.lineHeight;
			this.cursorX = 0;
			if ( this.cursorY + this.lineHeight > this.boxHeight) {
				this.cursorY = 0;
				this.pageFinished = true;
			}
		}
	}

	/**
	 * Expands /E[n], /N[n] and /V[n] into text and records /T[n] and /C[hex] as runs. For
	 * "ab/C[FF0000]cd" chars is "abcd" and colorRuns is {{2, 0xFF0000}}. A slash before any other
	 * letter drops both characters.
	 */
	private void parseText() {
		String out = "";
		for ( int i = 0; i < this.text.length(); i++) {
			char ch;
			switch ( ch = this.text.charAt( i)) {
				case '/': {
					i++;
					char code;
					switch ( code = this.text.charAt( i)) {
					
						// /E[n]: inserts the text of description n
						case 'E': {
							// Skips the code letter and '['; after i = end, the loop's i++ steps
							// past ']'.
							i += 2;
							final int end = this.text.indexOf( ']', i);
							final String number = this.text.substring( i, end);
							i = end;
							out = out + GameData.descriptions[Integer.parseInt( number)].text;
							break;
						}
						// /N[n]: inserts the name of entry n
						case 'N': {
							i += 2;
							final int end = this.text.indexOf( ']', i);
							final String number = this.text.substring( i, end);
							i = end;
							out = out + GameData.entities[Integer.parseInt( number)].name;
							break;
						}
						// /T[n]: changes the typing speed from this point on
						case 'T': {
							i += 2;
							final int end = this.text.indexOf( ']', i);
							final String speedValue = this.text.substring( i, end);
							i = end;
							if ( null == this.speedRuns) {
								this.speedRuns = new int[1][2];
								// out.length() is the chars index of the next output character, so
								// text inserted earlier is already counted.
								this.speedRuns[0][0] = out.length();
								this.speedRuns[0][1] = Integer.parseInt( speedValue);
								break;
							}
							final int[][] grownSpeedRuns = new int[this.speedRuns.length + 1][2];
							System.arraycopy( this.speedRuns, 0, grownSpeedRuns, 0, this.speedRuns.length);
							grownSpeedRuns[this.speedRuns.length][0] = out.length();
							grownSpeedRuns[this.speedRuns.length][1] = Integer.parseInt( speedValue);
							this.speedRuns = grownSpeedRuns;
							break;
						}
						// /V[n]: inserts the value of variable n
						case 'V': {
							i += 2;
							final int end = this.text.indexOf( ']', i);
							final String number = this.text.substring( i, end);
							i = end;
							out = out + GameState.variables[Integer.parseInt( number)];
							break;
						} 
						// /C[hex]: changes the text colour from this point on
						case 'C': {
							i += 2;
							final int end = this.text.indexOf( ']', i);
							final String colorHex = this.text.substring( i, end);
							i = end;
							if ( null == this.colorRuns) {
								this.colorRuns = new int[1][2];
								this.colorRuns[0][0] = out.length();
								this.colorRuns[0][1] = Integer.parseInt( colorHex, 16);
								break;
							}
							final int[][] grownColorRuns = new int[this.colorRuns.length + 1][2];
							System.arraycopy( this.colorRuns, 0, grownColorRuns, 0, this.colorRuns.length);
							grownColorRuns[this.colorRuns.length][0] = out.length();
							grownColorRuns[this.colorRuns.length][1] = Integer.parseInt( colorHex, 16);
							this.colorRuns = grownColorRuns;
							break;
						}
					}
					break;
				}
				// every char not prefixed with slash just gets added to out
				default: {
					out = out + ch;
					break;
				}
			}
		}
		this.chars = out.toCharArray();
	}
	
	/**
	 * Uses the last run starting at or before charIndex, and 0xEEEEEE before the first. With runs
	 * at 2 and 5, index 3 takes run 2, index 6 takes run 5, and of two runs at one index the later
	 * wins. Without runs textColor is left as is.
	 */
	private void updateColor() {
		if ( this.colorRuns != null) {
			for ( int i = 0; i < this.colorRuns.length; i++) {
				if ( this.charIndex < this.colorRuns[i][0]) {
					if ( i == 0) {
						this.textColor = 0xEEEEEE;
						return;
					}
					this.textColor = this.colorRuns[i - 1][1];
					break;
				}
				else if ( this.charIndex >= this.colorRuns[i][0] && i == this.colorRuns.length - 1) {
					this.textColor = this.colorRuns[i][1];
					break;
				}
			}
		}
	}

	/**
	 * Same search as updateColor, falling back to the settings speed before the first run.
	 */
	private void updateSpeed() {
		if ( this.speedRuns != null) {
			for ( int i = 0; i < this.speedRuns.length; i++) {
				if ( this.charIndex < this.speedRuns[i][0]) {
					if ( i == 0) {
						this.charDelay = GameData.settings.defaultSpeed;
						return;
					}
					this.charDelay = this.speedRuns[i - 1][1];
					break;
				}
				else if ( this.charIndex >= this.speedRuns[i][0] && i == this.speedRuns.length - 1) {
					this.charDelay = this.speedRuns[i][1];
					break;
				}
			}
		}
	}

	/**
	 * True once the last character is typed, even while the bubble is still open.
	 */
	public final boolean isComplete() {
		return this.textComplete;
	}

}
