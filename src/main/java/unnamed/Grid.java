package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.garrevel.GameCanvas;

public final class Grid extends Scene {
	private Image bubbleImage = null;
	private Image numberImage = null;
	private Image moneyImage = null;
	private int bubbleX;
	private int bubbleY;
	private int bubbleWidth;
	private int bubbleHeight;

	/* how far the name bubble has opened */
	private int revealSize = 0;

	/* map array */
	public byte[][] mapData;
	/**
	 * These offsets are half the 240×320 screen, so the followed actor is centred.
	 */
	private int cameraOffsetX = 120;
	private int cameraOffsetY = 160;

	/**
	 * This can be negative when the map is smaller than the 240×320 screen. The max(0, …) clamps
	 * in updateCamera then pin the view at 0.
	 */
	private int maxScrollX;
	private int maxScrollY;

	public int scrollSpeed = 1;
	public Actor follower;
	private ChainList effects = new ChainList();
	private int phase = 0;
	private int phaseTimer = 0;
	private boolean initialized;
	private int currentSpeed;
	private int targetX;
	private int targetY;
	private int cameraTargetX;
	private int cameraTargetY;
	private int flashStep;

	/* particle engine kind 1 2 */
	private int particleSpeed;
	private int particleDx;
	private int particleDy;
	private int[][] particleOrigins = new int[100][2];
	private int[][] particlePos = new int[100][2];
	private boolean[] particleActive = new boolean[100];

	/**
	 * The stream is read in this fixed order: level row, then height×width map bytes row by row,
	 * then the actor count and each actor's fields. Every optional value is present only when the
	 * boolean before it is true, so reads must stay in step with the writer.
	 */
	public Grid(DataInputStream in) {
		particleSpeed = 3;
		particleDx = 8;
		particleDy = 16;
		try {
			int row = in.readInt();
			// Dropping the old map first means the previous TileMap is not still referenced while
			// the new one is being built.
			GameState.sceneManager = null;
			GameState.sceneManager = new TileMap(GameData.levels[row]);
			int n = GameData.levels[row].width;
			int m = GameData.levels[row].height;

			mapData = new byte[m][n];
			for (int k = 0; k < m; k++)
				for (int l = 0; l < n; l++) {
					mapData[k][l] = in.readByte();
				}
			MainMenu.progress = 20;
			try {
				int t = in.readInt();

				sprites = new Actor[t];
				System.out.println("eventN = " + t);
				for (int i = 0; i < t; i++) {
					DataRecord[] arrayOfData;
					sprites[i] = new Actor();
					sprites[i].index = in.readInt();
					sprites[i].tileX = in.readInt();
					sprites[i].tileY = in.readInt();
					sprites[i].enabledIfFlagG = in.readBoolean();
					if (sprites[i].enabledIfFlagG) {
						sprites[i].flagIndexG = in.readInt();
					}
					sprites[i].disabledIfFlagH = in.readBoolean();
					if (sprites[i].disabledIfFlagH) {
						sprites[i].flagIndexH = in.readInt();
					}
					sprites[i].enabledIfPowered = in.readBoolean();
					if (sprites[i].enabledIfPowered) {
						sprites[i].levelIndex = in.readInt();
						sprites[i].minLevel = in.readInt();
					}
					sprites[i].canMove = in.readBoolean();
					if (sprites[i].canMove) {
						// The value is read only to stay aligned with the stream and is then
						// discarded.
						in.readInt();
					}
					sprites[i].canAttack = in.readBoolean();
					if (sprites[i].canAttack) {
						// This value is also discarded, only to keep the stream aligned.
						in.readInt();
					}
					sprites[i].hasSprite = in.readBoolean();
					if (sprites[i].hasSprite) {
						sprites[i].spriteIndex = in.readInt();
					}
					int numSetting = in.readInt();

					// A count of 0 or 1 means no command records, and no looping/ended flags,
					// follow in the stream.
					sprites[i].autonomous = numSetting > 1;
					if (sprites[i].autonomous) {
						sprites[i].script.commands = new DataRecord[numSetting];
						for (int j = 0; j < numSetting; j++) {
							int type = in.readInt();

							sprites[i].script.commands[j] = new DataRecord();
							sprites[i].script.commands[j].opcode = type;
							sprites[i].script.commands[j].values = GameData.readPayload(
									in, type);
						}
						sprites[i].script.looping = in.readBoolean();
						sprites[i].script.ended = in.readBoolean();
					}
					sprites[i].trigger = in.readInt();
					sprites[i].standAnimated = in.readBoolean();
					sprites[i].walkAnimated = in.readBoolean();
					sprites[i].passThrough = in.readBoolean();
					sprites[i].fixedFacing = in.readBoolean();
					sprites[i].behavior = in.readInt();
					int kindN = in.readInt();
					arrayOfData = new DataRecord[kindN];
					sprites[i].commands = arrayOfData;
					for (int j = 0; j < kindN; j++) {
						int kind = in.readInt();
						arrayOfData[j] = new DataRecord();
						arrayOfData[j].opcode = kind;
						// A part of kind 2 or 4 marks the whole actor as talker.
						if ((kind == 2) || (kind == 4))
							sprites[i].talker = true;
						sprites[i].commands[j].values = GameData.readPayload(in,
								kind);
					}
					sprites[i].initialize();
					if (sprites[i].isEnabled())
						switch (sprites[i].trigger) {
						case 3:
							sprites[i].motion.start(sprites[i]);
							break;
						case 4:
							sprites[i].motion.start(sprites[i]);
						}
				}
			} catch (IOException e) {
				System.out.println("地图场景异常");
			}
		} catch (IOException localIOException2) {
			localIOException2.printStackTrace();
		}
		MainMenu.progress = 77;
		GameState.player = new Player();
		GameState.player.initialize();
		this.maxScrollX = (GameState.sceneManager.columns * TileMap.tileWidth - 240);
		this.maxScrollY = (GameState.sceneManager.rows * TileMap.tileHeight - 320);
		this.follower = GameState.player;
		updateCamera();
		this.numberImage = GameUtil.loadImage("/common/num03.png");
		GameUtil.loadImage("/common/menuExpNum.png");
		this.moneyImage = GameUtil.loadImage("/common/money.png");
		MainMenu.progress = 90;

		this.phase = 0;
		this.phaseTimer = 0;
		this.bubbleImage = GameUtil.loadImage("/ui/text_bubble.png");
		this.revealSize = 0;
		this.bubbleX = 35;
		this.bubbleWidth = 30;
	}

	/**
	 * With a follower, the view centres on it, clamped to 0..maxScroll. Without one, the camera
	 * pans toward originX/originY by currentSpeed per call and never overshoots. For example, at
	 * speed 3 with 5 px left it moves 3, then 2.
	 */
	private void updateCamera() {
		if (this.follower == null) {
			if (!this.initialized) {
				this.currentSpeed = this.scrollSpeed;
				this.targetX = this.originX;
				this.targetY = this.originY;
				this.cameraTargetX = (GameState.sceneManager.viewX + this.cameraOffsetX);
				this.cameraTargetY = (GameState.sceneManager.viewY + this.cameraOffsetY);
				this.initialized = true;
			}
			if (this.targetY > this.cameraTargetY) {
				this.cameraTargetY += (this.cameraTargetY + this.currentSpeed < this.targetY ? this.currentSpeed
						: this.targetY - this.cameraTargetY);
			}
			if (this.targetY < this.cameraTargetY) {
				this.cameraTargetY -= (this.cameraTargetY - this.currentSpeed > this.targetY ? this.currentSpeed
						: this.cameraTargetY - this.targetY);
			}
			if (this.targetX > this.cameraTargetX) {
				this.cameraTargetX += (this.cameraTargetX + this.currentSpeed < this.targetX ? this.currentSpeed
						: this.targetX - this.cameraTargetX);
			}
			if (this.targetX < this.cameraTargetX) {
				this.cameraTargetX -= (this.cameraTargetX - this.currentSpeed > this.targetX ? this.currentSpeed
						: this.cameraTargetX - this.targetX);
			}
			// The pan ends when both axes reach the target, or when one axis reaches it while the
			// other is pinned at an edge (0 or max scroll). The edge tests read the view from the
			// previous call, because the view is only recomputed below. Clearing initialized makes
			// the next pan take a fresh snapshot.
			if (((this.cameraTargetX == this.targetX) && (this.cameraTargetY == this.targetY))
					|| ((this.cameraTargetX == this.targetX) && (GameState.sceneManager.viewY == this.maxScrollY))
					|| ((GameState.sceneManager.viewX == this.maxScrollX) && (this.cameraTargetY == this.targetY))
					|| ((GameState.sceneManager.viewX == this.maxScrollX) && (GameState.sceneManager.viewY == this.maxScrollY))
					|| ((this.cameraTargetX == this.targetX) && (GameState.sceneManager.viewY == 0))
					|| ((GameState.sceneManager.viewX == 0) && (this.cameraTargetY == this.targetY))
					|| ((GameState.sceneManager.viewX == 0) && (GameState.sceneManager.viewY == 0))) {
				GameState.eventRunning = false;
				this.initialized = false;
			}
			GameState.sceneManager.viewX = Math.max(0,
					Math.min(this.cameraTargetX - this.cameraOffsetX, this.maxScrollX));
			GameState.sceneManager.viewY = Math.max(0,
					Math.min(this.cameraTargetY - this.cameraOffsetY, this.maxScrollY));
		} else {
			GameState.sceneManager.viewX = Math.max(0,
					Math.min(this.follower.pixelX - this.cameraOffsetX, this.maxScrollX));
			GameState.sceneManager.viewY = Math.max(0,
					Math.min(this.follower.pixelY - this.cameraOffsetY, this.maxScrollY));
		}
		GameState.sceneManager.refreshTiles();
	}

	public final void update() {
		if (GameState.paused) {
			return;
		}
		/* nightMode */
		if ((GameState.nightMode) && (GameState.partyStats[56] > 0)) {
			GameState.partyStats[56] -= 1;
			if (GameState.switches[380]) {
				GameState.switches[380] = false;
				GameState.gold += 10;
				int[] array = { 10, 0 };
				this.effects.accept(array);
			}
		}
		if (GameState.partyStats[56] == 0) {
			GameState.switches[375] = false;
		}
		// Name bubble: it opens 4 px per frame around y=100 until revealSize is 56 (14 frames,
		// giving y 44 and height 112). It then holds for 20 frames and slides right 5 px per frame
		// from 185 to 240 (11 frames). Phase 3 hides it.
		switch (this.phase) {
		// bubble
		case 0:
			this.bubbleX = 185;
			this.bubbleWidth = 30;
			this.revealSize += 4;
			this.bubbleY = (100 - this.revealSize);
			this.bubbleHeight = (this.revealSize << 1);
			if (this.revealSize >= 56) {
				this.phase = 1;
			}
			break;
		case 1:
			this.phaseTimer += 1;
			if (this.phaseTimer == 20) {
				this.phase = 2;
			}
			break;
		case 2:
			this.bubbleX += 5;
			if (this.bubbleX >= 240) {
				this.phase = 3;
			}
			break;
		}
		// Rebuilt every frame, so render draws only actors queued this frame, in queue order, with
		// the player last.
		GameState.messageList = new ChainList();
		for (int i = 0; i < this.sprites.length; i++) {
			this.sprites[i].queueIfVisible();
		}

		GameState.player.queueIfVisible();
		// the first active kind 3 actor suppresses all other behaviours this frame
		behaviors: {
			for (int i = 0; i < this.sprites.length; i++) {
				switch (this.sprites[i].trigger) {
				case 3:
					if (this.sprites[i].isEnabled()) {
						this.sprites[i].updateBehavior();
						break behaviors;
					}
					break;
				}
			}
			for (int i = 0; i < this.sprites.length; i++) {
				switch (this.sprites[i].trigger) {
				case 4:
					if (this.sprites[i].isEnabled()) {
						this.sprites[i].updateBehavior();
					}
					break;
				}
			}
			for (int i = 0; i < this.sprites.length; i++) {
				switch (this.sprites[i].trigger) {
				case 0:
				case 1:
				case 2:
					if (this.sprites[i].isEnabled()) {
						this.sprites[i].updateBehavior();
					}
					break;
				}
			}
		}
		// Stays true for the next frame only if the player has no move route below, so the counter
		// check at the top of update() ticks only on frames after one where the player was not
		// walking.
		GameState.nightMode = true;
		for (int i = 0; i < this.sprites.length; i++) {
			if (this.sprites[i].isEnabled()) {
				this.sprites[i].update();
			}
		}
		Player player = GameState.player;

		if (player.interrupted) {
			player.runScript();
			if (player.isMoving()) {
				player.moveTowardTarget();
				player.animFrame = 1;
			} else {
				player.updateAnim();
			}
			GameState.nightMode = false;
		}
		for (int i = 0; i < this.sprites.length; i++) {
			switch (this.sprites[i].trigger) {
			case 4:
				if (this.sprites[i].isEnabled()) {
					this.sprites[i].checkProximity();
					if (!this.sprites[i].motion.isRunning()) {
						this.sprites[i].motion.start(this.sprites[i]);
					}
				}
				break;
			}
		}
		// The first passable kind 3 actor ends the frame after the camera update. Kind 0–2 and
		// player proximity checks are then skipped for that frame.
		for (int i = 0; i < this.sprites.length; i++) {
			switch (this.sprites[i].trigger) {
			case 3:
				if (this.sprites[i].isEnabled()) {
					this.sprites[i].checkProximity();
					// A stopped motion is restarted, so kind 3 and 4 motions loop for as long as
					// the actor is passable.
					if (!this.sprites[i].motion.isRunning()) {
						this.sprites[i].motion.start(this.sprites[i]);
					}
					updateCamera();
					return;
				}
				break;
			}
		}
		for (int i = 0; i < this.sprites.length; i++) {
			switch (this.sprites[i].trigger) {
			case 0:
			case 1:
			case 2:
				if (this.sprites[i].isEnabled()) {
					this.sprites[i].checkProximity();
				}
				break;
			}
		}
		GameState.player.checkProximity();
		updateCamera();
	}

	public final void render(Graphics paramGraphics) {
		// A finished scene draws only its background while duration is not negative.
		if (this.finished) {
			drawBackground(paramGraphics);
			if (this.duration >= 0) {
				return;
			}
		}
		paramGraphics.setColor(0);
		paramGraphics.fillRect(0, 0, 240, 320);
		if (this.shaking) {
			shake(paramGraphics);
		}
		GameState.sceneManager.paint(paramGraphics);

		if (GameState.messageList != null) {
			GameState.messageList.reset();
			for (int n = 0; n < GameState.messageList.getSize(); n++) {
				Actor localObject = (Actor) GameState.messageList.next();
				((Actor) localObject).draw(paramGraphics);
			}
		}
		Graphics g = paramGraphics;
		Grid localObject = this;
		switch (this.kind) {
		case 1:
			for (int i1 = 0; i1 < this.particleActive.length; i1++) {
				if (this.particleActive[i1])
					continue;
				this.particleOrigins[i1][0] = (GameUtil.randomInRange(0, 240) - 240);
				this.particleOrigins[i1][1] = GameUtil.randomInRange(0, 640);

				this.particlePos[i1][0] = this.particleOrigins[i1][0];
				this.particlePos[i1][1] = (this.particleOrigins[i1][1] - 2 * GameUtil
						.randomInRange(0, 240));

				this.particleActive[i1] = true;
			}
			for (int i1 = 0; i1 < localObject.particleOrigins.length; i1++) {
				g.setColor(16777215);
				// Shifting the position and origin together keeps their gap, so wrapping by a
				// screen width does not end the particle.
				if (localObject.particlePos[i1][0] - GameState.sceneManager.viewX < 0) {
					localObject.particlePos[i1][0] += 240;
					localObject.particleOrigins[i1][0] += 240;
				}

				if (localObject.particlePos[i1][0] - GameState.sceneManager.viewX > 240) {
					localObject.particlePos[i1][0] -= 240;
					localObject.particleOrigins[i1][0] -= 240;
				}
				int streak = GameUtil.randomInRange(2, 8);
				g.drawLine(localObject.particlePos[i1][0],
						localObject.particlePos[i1][1],

						localObject.particlePos[i1][0] + streak, localObject
								.particlePos[i1][1]
								+ streak * 2);

				localObject.particlePos[i1][0] -= localObject.particleDx;
				localObject.particlePos[i1][1] += localObject.particleDy;
				if (localObject.particlePos[i1][0] < localObject.particleOrigins[i1][0]) {
					localObject.particleActive[i1] = false;
				}
			}
			break;
		case 2:
			for (int i1 = 0; i1 < this.particleActive.length; i1++) {
				if (this.particleActive[i1])
					continue;
				// Kind 2 dots start within the current view, up to 320 px above their origin, and
				// fall 2–3 px per frame until they pass it. For example, origin y 400 and start
				// 250 takes about 60 frames.
				this.particleOrigins[i1][0] = (GameUtil.randomInRange(0, 240) + GameState.sceneManager.viewX);
				this.particleOrigins[i1][1] = (GameUtil.randomInRange(0, 640) + GameState.sceneManager.viewY);
				this.particlePos[i1][0] = this.particleOrigins[i1][0];
				this.particlePos[i1][1] = (this.particleOrigins[i1][1] - GameUtil
						.randomInRange(0, 320));
				this.particleActive[i1] = true;
			}
			for (int i1 = 0; i1 < localObject.particleOrigins.length; i1++) {
				g.setColor(16777215);
				if (localObject.particlePos[i1][0] - GameState.sceneManager.viewX < 0) {
					localObject.particlePos[i1][0] += 240;
					localObject.particleOrigins[i1][0] += 240;
				}
				if (localObject.particlePos[i1][0] - GameState.sceneManager.viewX > 240) {
					localObject.particlePos[i1][0] -= 240;
					localObject.particleOrigins[i1][0] -= 240;
				}
				g.fillRect(localObject.particlePos[i1][0]
						- GameState.sceneManager.viewX + GameState.screenOffsetX,
						localObject.particlePos[i1][1] - GameState.sceneManager.viewY
								+ GameState.screenOffsetY, 2, 2);

				// This overwrites the value of 3 set in the constructor on every particle.
				localObject.particleSpeed = GameUtil.randomInRange(2, 3);
				localObject.particlePos[i1][1] += localObject.particleSpeed;
				if (localObject.particlePos[i1][1] > localObject.particleOrigins[i1][1]) {
					localObject.particleActive[i1] = false;
				}
			}
		}

		// Black strips mask the tempM/tempN margin that world drawing is shifted by.
		paramGraphics.setColor(0);
		paramGraphics.fillRect(0, 0, 240, GameState.screenOffsetY);
		paramGraphics.fillRect(0, 0, GameState.screenOffsetX, 320);
		paramGraphics.fillRect(240 - GameState.screenOffsetX, 0, GameState.screenOffsetX, GameState.screenOffsetY);
		paramGraphics.fillRect(0, 320 - GameState.screenOffsetY, 240, GameState.screenOffsetY);
		paramGraphics.setFont(Fonts.defaultFont);
		paramGraphics.setColor(255, 255, 255);
		if (this.phase != 3) {

			Graphics g3 = paramGraphics;
			Grid localObject3 = this;
			// Nine-slice from 8×8 cells of bubbleImage: corners at 0 and 16, edges tiled from the
			// middle cells, and the body filled with the solid colour. Anchor 20 is TOP|LEFT.
			g3.setColor(51, 138, 195);
			g3.fillRect(localObject3.bubbleX, localObject3.bubbleY, localObject3.bubbleWidth,
					localObject3.bubbleHeight);
			g3.drawRegion(localObject3.bubbleImage, 0, 0, 8, 8, 0,
					localObject3.bubbleX, localObject3.bubbleY, 20);

			g3.drawRegion(localObject3.bubbleImage, 16, 0, 8, 8, 0,
					localObject3.bubbleX + localObject3.bubbleWidth - 8, localObject3.bubbleY, 20);
			GameUtil.fillTiled(g3, localObject3.bubbleImage, 8, 0, 8, 8, 0,
					localObject3.bubbleWidth - 16, 8, localObject3.bubbleX + 8, localObject3.bubbleY,
					20);

			GameUtil.fillTiled(g3, localObject3.bubbleImage, 0, 8, 8, 8, 0, 8,
					localObject3.bubbleHeight - 16, localObject3.bubbleX,
					localObject3.bubbleY + 8, 20);
			GameUtil.fillTiled(g3, localObject3.bubbleImage, 16, 8, 8, 8, 0, 8,
					localObject3.bubbleHeight - 16, localObject3.bubbleX + localObject3.bubbleWidth - 8,
					localObject3.bubbleY + 8, 20);

			GameUtil.fillTiled(g3, localObject3.bubbleImage, 8, 16, 8, 8, 0,
					localObject3.bubbleWidth - 16, 8, localObject3.bubbleX + 8,
					localObject3.bubbleY + localObject3.bubbleHeight - 8, 20);
			g3.drawRegion(localObject3.bubbleImage, 0, 16, 8, 8, 0,
					localObject3.bubbleX, localObject3.bubbleY + localObject3.bubbleHeight - 8, 20);
			g3.drawRegion(localObject3.bubbleImage, 16, 16, 8, 8, 0,
					localObject3.bubbleX + localObject3.bubbleWidth - 8, localObject3.bubbleY
							+ localObject3.bubbleHeight - 8, 20);
			// This band equals the bubble's own span (100−revealSize to 100+revealSize), so the
			// name letters appear as the bubble opens.
			paramGraphics.setClip(0, this.bubbleY + this.bubbleHeight / 2 - this.revealSize, 240,
					this.revealSize << 1);
			Graphics g4 = paramGraphics;
			Grid localObject4 = this;
			// Names of 2–4 characters are stacked vertically 25 px apart around the bubble's
			// middle. Any other length draws no text.
			if (localObject4.name.length() == 2) {
				drawOutlinedString(g4, localObject4.name.charAt(0) + "",
						localObject4.bubbleX - 3 + 8, 78, 16777215, 0);
				drawOutlinedString(g4, localObject4.name.charAt(1) + "",
						localObject4.bubbleX - 3 + 8, 103, 16777215, 0);
			} else if (localObject4.name.length() == 3) {
				drawOutlinedString(g4, localObject4.name.charAt(0) + "",
						localObject4.bubbleX - 3 + 8, 68, 16777215, 0);
				drawOutlinedString(g4, localObject4.name.charAt(1) + "",
						localObject4.bubbleX - 3 + 8, 93, 16777215, 0);
				drawOutlinedString(g4, localObject4.name.charAt(2) + "",
						localObject4.bubbleX - 3 + 8, 118, 16777215, 0);
			} else if (localObject4.name.length() == 4) {
				drawOutlinedString(g4, localObject4.name.charAt(0) + "",
						localObject4.bubbleX - 3 + 8, 53, 16777215, 0);
				drawOutlinedString(g4, localObject4.name.charAt(1) + "",
						localObject4.bubbleX - 3 + 8, 78, 16777215, 0);
				drawOutlinedString(g4, localObject4.name.charAt(2) + "",
						localObject4.bubbleX - 3 + 8, 103, 16777215, 0);
				drawOutlinedString(g4, localObject4.name.charAt(3) + "",
						localObject4.bubbleX - 3 + 8, 128, 16777215, 0);
			}
			paramGraphics.setClip(0, 0, 240, 320);
		}
		if (GameState.paused) {
			// The transition runs off flashStep, which advances once per render. Steps 1 and 3
			// flash white. Steps 5–14 close black bars to a band around the player (112, then 32,
			// then 4 px tall). After step 14 the screen is black, and after step 40 the scene
			// switches. update() is skipped while paused, so the world stays frozen.
			Graphics g1 = paramGraphics;
			Grid localObject1 = this;
			if ((localObject1.flashStep == 1)
					|| (localObject1.flashStep == 3)) {
				g1.setColor(16777215);
				g1.fillRect(0, 0, 240, 320);
			}
			int i2 = GameState.player.pixelY - 10;
			g1.setColor(0);
			if (localObject1.flashStep == 5) {
				g1.fillRect(0, 0, 240, i2 - 16 - 40);
				g1.fillRect(0, i2 + 16 + 40, 240, 320 - i2
						- 16 - 40);
			}
			if ((localObject1.flashStep > 5)
					&& (localObject1.flashStep < 14)) {
				g1.fillRect(0, 0, 240, i2 - 16);
				g1.fillRect(0, i2 + 16, 240, 320 - i2
						- 16);
			}
			if (localObject1.flashStep == 14) {
				g1.fillRect(0, 0, 240, i2 - 2);
				g1.fillRect(0, i2 + 2, 240, 320 - i2 - 2);
			}
			if (localObject1.flashStep > 14) {
				g1.fillRect(0, 0, 240, 320);
			}
			localObject1.flashStep += 1;
			if (localObject1.flashStep > 40) {
				localObject1.flashStep = 0;
				MainMenu localObject2;
				GameCanvas.scene = localObject2 = new MainMenu(
						new FightScene(GameCanvas.scene));

			}
		}
		if (GameState.partyStats[56] != 0) {
			GameUtil.drawNumber(
					paramGraphics,
					this.numberImage,
					GameState.partyStats[56] / 20,
					GameState.screenOffsetX + GameState.player.pixelX
							- GameState.sceneManager.viewX,
					GameState.screenOffsetY + GameState.player.pixelY
							- GameState.sceneManager.viewY - 55,
					17, 0);

			/* auto paying coins */
			for (int j3 = 0; j3 < this.effects.getSize(); j3++) {
				// Entry [1] is the rise offset: it grows 2 px per frame and the entry is removed
				// at 40, after 20 frames.
				int[] arrayOfInt = (int[]) this.effects.get(j3);
				paramGraphics
						.drawImage(
								this.moneyImage,
								GameState.screenOffsetX + GameState.player.pixelX
										- GameState.sceneManager.viewX - 20,
								GameState.screenOffsetY + GameState.player.pixelY
										- GameState.sceneManager.viewY
										- arrayOfInt[1], 20);
				GameUtil.drawNumber(paramGraphics, this.numberImage,
						arrayOfInt[0], GameState.screenOffsetX + GameState.player.pixelX
								- GameState.sceneManager.viewX, GameState.screenOffsetY
								+ GameState.player.pixelY - GameState.sceneManager.viewY
								- arrayOfInt[1], 17, 0);
				arrayOfInt[1] += 2;
				if (arrayOfInt[1] >= 40) {
					this.effects.removeAt(j3--);
				}
			}
		}
		SaveMenu.drawSoftKeys(paramGraphics, "", "菜单");
	}

	/**
	 * Black copies at the eight neighbouring pixels, then white on top, give a one-pixel outline.
	 */
	private static void drawOutlinedString(Graphics g,
			String s, int x, int y, int color, int outlineColor) {
		g.setColor(0);
		g.drawString(s, x + 1, y, 20);
		g.drawString(s, x, y - 1, 20);
		g.drawString(s, x - 1, y, 20);
		g.drawString(s, x, y + 1, 20);
		g.drawString(s, x + 1, y + 1, 20);
		g.drawString(s, x - 1, y - 1, 20);
		g.drawString(s, x + 1, y - 1, 20);
		g.drawString(s, x - 1, y + 1, 20);
		g.setColor(16777215);
		g.drawString(s, x, y, 20);
	}
}
