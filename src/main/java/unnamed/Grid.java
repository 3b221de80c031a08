/*
 * Runs a tile-map scene. The constructor reads the level index, map bytes and actor definitions
 * from a stream into GameState, then creates the player and places the camera on it. Each update()
 * ticks a reward countdown, animates a name bubble through phases 0 to 3 and queues visible actors
 * for drawing. It then runs actor behaviours and proximity checks grouped by trigger kind and ends
 * with updateCamera(). render() draws the map, the draw queue, weather particles, margin masks,
 * the bubble, a paused-state band effect and rising coin numbers. State is shared through
 * GameState's static fields such as tileMap, player, drawQueue, switches and variables.
 */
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
	/**
	 * Bubble rectangle in screen pixels. update() sets it for each phase, and render() draws the
	 * frame and computes the text clip from it.
	 */
	private int bubbleX;
	private int bubbleY;
	private int bubbleWidth;
	private int bubbleHeight;

	/* how far the name bubble has opened */
	private int revealSize = 0;

	/* map array */
	public byte[][] mapData;
	/**
	 * Screen point the follower is kept at. 120 and 160 are half of the 240×320 area that render()
	 * clears.
	 */
	private int cameraOffsetX = 120;
	private int cameraOffsetY = 160;

	/**
	 * Largest view origin, set in the constructor as map pixel size minus 240 or 320. When the map
	 * is smaller than the screen it is negative, and the clamp to 0 in updateCamera() wins.
	 */
	private int maxScrollX;
	private int maxScrollY;

	/**
	 * Pan step per call, copied into panSpeed only when a new pan starts.
	 */
	public int scrollSpeed = 1;
	/**
	 * Actor the camera centres on. When it is null, updateCamera() pans toward originX/originY
	 * instead.
	 */
	public Actor follower;
	/**
	 * Coin effects, each an int pair {amount, rise in pixels}. update() adds them, and render()
	 * advances and removes them.
	 */
	private ChainList effects = new ChainList();
	/**
	 * Bubble phase: 0 opens, 1 waits 20 frames, 2 slides right off screen, 3 stops drawing it.
	 */
	private int phase = 0;
	private int phaseTimer = 0;
	/**
	 * True while a pan runs. targetX/Y and cameraX/Y hold that pan's snapshot until it ends.
	 */
	private boolean panning;
	private int panSpeed;
	private int targetX;
	private int targetY;
	private int cameraX;
	private int cameraY;
	/**
	 * Frame counter of the paused band effect in render(). It returns to 0 after passing 40.
	 */
	private int flashStep;

	/* particle engine for weather 1 (rain streaks) and 2 (falling dots) */
	private int particleSpeed;
	/**
	 * Per-frame step of a rain streak: x moves left by particleDx and y moves down by particleDy.
	 */
	private int particleDx;
	private int particleDy;
	/**
	 * Each of the 100 slots stores a particle's start point. particleActive marks slots in flight,
	 * and a cleared slot is respawned on the next render.
	 */
	private int[][] particleOrigins = new int[100][2];
	private int[][] particlePos = new int[100][2];
	private boolean[] particleActive = new boolean[100];

	/**
	 * The stream is read in this fixed order: level index, then height×width map bytes row by row,
	 * then the actor count and each actor's fields. Every optional value is present only when the
	 * boolean before it is true, so reads must stay in step with the writer.
	 */
	public Grid(DataInputStream in) {
		particleSpeed = 3;
		particleDx = 8;
		particleDy = 16;
		try {
			int levelIndex = in.readInt();
			// The old map reference is released before the new one is built.
			GameState.tileMap = null;
			GameState.tileMap = new TileMap(GameData.levels[levelIndex]);
			int width = GameData.levels[levelIndex].width;
			int height = GameData.levels[levelIndex].height;

			// Indexed [row][column]. The stream must hold width × height bytes, for example 300
			// for a 20×15 level.
			mapData = new byte[height][width];
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++) {
					mapData[y][x] = in.readByte();
				}
			// Loading progress is raised at fixed points: 20, 77 and 90.
			MainMenu.progress = 20;
			// An IOException while reading actors is only printed, and construction goes on to the
			// player and camera setup.
			try {
				int eventCount = in.readInt();

				actors = new Actor[eventCount];
				System.out.println("eventN = " + eventCount);
				for (int i = 0; i < eventCount; i++) {
					DataRecord[] eventCommands;
					actors[i] = new Actor();
					actors[i].index = in.readInt();
					actors[i].tileX = in.readInt();
					actors[i].tileY = in.readInt();
					// Each boolean flag gates the int or ints after it. A false flag means those
					// ints are absent from the stream.
					actors[i].enabledIfSwitch = in.readBoolean();
					if (actors[i].enabledIfSwitch) {
						actors[i].requiredSwitch = in.readInt();
					}
					actors[i].disabledIfSwitch = in.readBoolean();
					if (actors[i].disabledIfSwitch) {
						actors[i].blockingSwitch = in.readInt();
					}
					actors[i].enabledIfVariable = in.readBoolean();
					if (actors[i].enabledIfVariable) {
						actors[i].variableIndex = in.readInt();
						actors[i].minValue = in.readInt();
					}
					actors[i].canMove = in.readBoolean();
					if (actors[i].canMove) {
						// The value is read and discarded only to keep the stream aligned.
						in.readInt();
					}
					actors[i].canAttack = in.readBoolean();
					if (actors[i].canAttack) {
						in.readInt();
					}
					actors[i].hasSprite = in.readBoolean();
					if (actors[i].hasSprite) {
						actors[i].spriteIndex = in.readInt();
					}
					int commandCount = in.readInt();

					// Only a count above 1 builds a script. A count of 0 or 1 is followed by no
					// opcodes and no looping/ended flags.
					actors[i].autonomous = commandCount > 1;
					if (actors[i].autonomous) {
						actors[i].script.commands = new DataRecord[commandCount];
						for (int j = 0; j < commandCount; j++) {
							int opcode = in.readInt();

							actors[i].script.commands[j] = new DataRecord();
							actors[i].script.commands[j].opcode = opcode;
							// readPayload reads the opcode's arguments, so the stream position
							// afterwards depends on the opcode.
							actors[i].script.commands[j].values = GameData.readPayload(
									in, opcode);
						}
						actors[i].script.looping = in.readBoolean();
						actors[i].script.ended = in.readBoolean();
					}
					actors[i].trigger = in.readInt();
					actors[i].standAnimated = in.readBoolean();
					actors[i].walkAnimated = in.readBoolean();
					actors[i].passThrough = in.readBoolean();
					actors[i].fixedFacing = in.readBoolean();
					actors[i].behavior = in.readInt();
					// Event commands are always read, independent of the script above.
					int eventCommandCount = in.readInt();
					eventCommands = new DataRecord[eventCommandCount];
					actors[i].commands = eventCommands;
					for (int j = 0; j < eventCommandCount; j++) {
						int opcode = in.readInt();
						eventCommands[j] = new DataRecord();
						eventCommands[j].opcode = opcode;
						// A command with opcode 2 or 4 marks the whole actor as talker.
						if ((opcode == 2) || (opcode == 4))
							actors[i].talker = true;
						actors[i].commands[j].values = GameData.readPayload(in,
								opcode);
					}
					// initialize() runs once all fields are set. Enabled actors of kind 3 or 4
					// then start their motion at once.
					actors[i].initialize();
					if (actors[i].isEnabled())
						switch (actors[i].trigger) {
						case 3:
							actors[i].motion.start(actors[i]);
							break;
						case 4:
							actors[i].motion.start(actors[i]);
						}
				}
			} catch (IOException e) {
				System.out.println("地图场景异常");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		MainMenu.progress = 77;
		// The player is created after the actors and then becomes the camera's follower.
		GameState.player = new Player();
		GameState.player.initialize();
		// Map size in pixels minus the screen size. For example, if 30 columns of 16-pixel tiles,
		// 480 − 240 gives 240.
		this.maxScrollX = (GameState.tileMap.columns * TileMap.tileWidth - 240);
		this.maxScrollY = (GameState.tileMap.rows * TileMap.tileHeight - 320);
		this.follower = GameState.player;
		// With follower set, this first call centres the view on the player.
		updateCamera();
		this.numberImage = GameUtil.loadImage("/common/num03.png");
		GameUtil.loadImage("/common/menuExpNum.png");
		this.moneyImage = GameUtil.loadImage("/common/money.png");
		MainMenu.progress = 90;

		// The bubble starts closed in phase 0. The first update() moves bubbleX to 185.
		this.phase = 0;
		this.phaseTimer = 0;
		this.bubbleImage = GameUtil.loadImage("/ui/text_bubble.png");
		this.revealSize = 0;
		this.bubbleX = 35;
		this.bubbleWidth = 30;
	}

	/**
	 * With a follower, the view centres on it, clamped to 0..maxScroll. Without one, the camera
	 * pans toward originX/originY by panSpeed per call and never overshoots. For example, at
	 * speed 3 with 5 px left it moves 3, then 2.
	 */
	private void updateCamera() {
		if (this.follower == null) {
			if (!this.panning) {
				// The snapshot is taken once per pan. cameraX/Y start at the current view plus the
				// offsets, which is the screen-centre point in map pixels.
				this.panSpeed = this.scrollSpeed;
				this.targetX = this.originX;
				this.targetY = this.originY;
				this.cameraX = (GameState.tileMap.viewX + this.cameraOffsetX);
				this.cameraY = (GameState.tileMap.viewY + this.cameraOffsetY);
				this.panning = true;
			}
			// Each axis moves by at most panSpeed and lands exactly on the target. The two tests
			// for one axis never both fire in one call.
			if (this.targetY > this.cameraY) {
				this.cameraY += (this.cameraY + this.panSpeed < this.targetY ? this.panSpeed
						: this.targetY - this.cameraY);
			}
			if (this.targetY < this.cameraY) {
				this.cameraY -= (this.cameraY - this.panSpeed > this.targetY ? this.panSpeed
						: this.cameraY - this.targetY);
			}
			if (this.targetX > this.cameraX) {
				this.cameraX += (this.cameraX + this.panSpeed < this.targetX ? this.panSpeed
						: this.targetX - this.cameraX);
			}
			if (this.targetX < this.cameraX) {
				this.cameraX -= (this.cameraX - this.panSpeed > this.targetX ? this.panSpeed
						: this.cameraX - this.targetX);
			}
			// The pan ends when both axes reach the target, or when one axis reaches it while the
			// other is pinned at an edge (0 or max scroll). The edge tests read the view from the
			// previous call, because the view is only recomputed below. Clearing panning makes
			// the next pan take a fresh snapshot.
			if (((this.cameraX == this.targetX) && (this.cameraY == this.targetY))
					|| ((this.cameraX == this.targetX) && (GameState.tileMap.viewY == this.maxScrollY))
					|| ((GameState.tileMap.viewX == this.maxScrollX) && (this.cameraY == this.targetY))
					|| ((GameState.tileMap.viewX == this.maxScrollX) && (GameState.tileMap.viewY == this.maxScrollY))
					|| ((this.cameraX == this.targetX) && (GameState.tileMap.viewY == 0))
					|| ((GameState.tileMap.viewX == 0) && (this.cameraY == this.targetY))
					|| ((GameState.tileMap.viewX == 0) && (GameState.tileMap.viewY == 0))) {
				GameState.cameraScrolling = false;
				this.panning = false;
			}
			// The clamp keeps viewX within 0..maxScrollX. For example, cameraX 100 gives 100 − 120
			// = −20, which is clamped to 0.
			GameState.tileMap.viewX = Math.max(0,
					Math.min(this.cameraX - this.cameraOffsetX, this.maxScrollX));
			GameState.tileMap.viewY = Math.max(0,
					Math.min(this.cameraY - this.cameraOffsetY, this.maxScrollY));
		} else {
			// For example, a follower at pixelX 500 with maxScrollX 240 gives min(380, 240) = 240.
			GameState.tileMap.viewX = Math.max(0,
					Math.min(this.follower.pixelX - this.cameraOffsetX, this.maxScrollX));
			GameState.tileMap.viewY = Math.max(0,
					Math.min(this.follower.pixelY - this.cameraOffsetY, this.maxScrollY));
		}
		// Tiles are refreshed on every call, after viewX/viewY are final.
		GameState.tileMap.refreshTiles();
	}

	public final void update() {
		// While paused no game logic runs, but render() still steps the band effect.
		if (GameState.paused) {
			return;
		}
		/* playerIdle */
		if ((GameState.playerIdle) && (GameState.variables[56] > 0)) {
			// variables[56] is a countdown that drops by one on each idle frame. When switch 380
			// is set, that tick also pays 10 gold, clears the switch and queues a {10, 0} coin
			// effect.
			GameState.variables[56] -= 1;
			if (GameState.switches[380]) {
				GameState.switches[380] = false;
				GameState.gold += 10;
				int[] effect = { 10, 0 };
				this.effects.accept(effect);
			}
		}
		// Switch 375 is cleared whenever the countdown is at 0, on every such frame.
		if (GameState.variables[56] == 0) {
			GameState.switches[375] = false;
		}
		switch (this.phase) {
		// bubble
		case 0:
			// revealSize grows by 4 per frame and the bubble grows around y = 100. After 14 frames
			// it is 56, the bubble spans y 44..156, and phase 1 begins.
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
			// Holds the bubble open for 20 frames.
			this.phaseTimer += 1;
			if (this.phaseTimer == 20) {
				this.phase = 2;
			}
			break;
		case 2:
			// Slides 5 px per frame from 185. After 11 frames bubbleX reaches 240 and phase 3
			// stops drawing it.
			this.bubbleX += 5;
			if (this.bubbleX >= 240) {
				this.phase = 3;
			}
			break;
		}
		// A fresh queue each frame. Actors queue themselves first, then the player, and render()
		// draws what is queued.
		GameState.drawQueue = new ChainList();
		for (int i = 0; i < this.actors.length; i++) {
			this.actors[i].queueIfVisible();
		}

		GameState.player.queueIfVisible();
		// the first active kind 3 actor suppresses all other behaviours this frame
		behaviors: {
			for (int i = 0; i < this.actors.length; i++) {
				switch (this.actors[i].trigger) {
				case 3:
					if (this.actors[i].isEnabled()) {
						this.actors[i].updateBehavior();
						break behaviors;
					}
					break;
				}
			}
			// Kind 4 actors, then kinds 0 to 2, run their behaviour only when no enabled kind 3
			// actor was found.
			for (int i = 0; i < this.actors.length; i++) {
				switch (this.actors[i].trigger) {
				case 4:
					if (this.actors[i].isEnabled()) {
						this.actors[i].updateBehavior();
					}
					break;
				}
			}
			for (int i = 0; i < this.actors.length; i++) {
				switch (this.actors[i].trigger) {
				case 0:
				case 1:
				case 2:
					if (this.actors[i].isEnabled()) {
						this.actors[i].updateBehavior();
					}
					break;
				}
			}
		}
		// Stays true for the next frame only if the player has no move route below, so the counter
		// check at the top of update() ticks only on frames after one where the player was not
		// walking.
		GameState.playerIdle = true;
		// Enabled actors update in array order after all behaviour calls.
		for (int i = 0; i < this.actors.length; i++) {
			if (this.actors[i].isEnabled()) {
				this.actors[i].update();
			}
		}
		Player player = GameState.player;

		// An interrupted player runs its script. It then steps toward its target with animFrame
		// forced to 1, or animates in place, and the frame counts as not idle.
		if (player.interrupted) {
			player.runScript();
			if (player.isMoving()) {
				player.moveTowardTarget();
				player.animFrame = 1;
			} else {
				player.updateAnim();
			}
			GameState.playerIdle = false;
		}
		// Enabled kind 4 actors check proximity and get their stopped motion restarted. This runs
		// before the kind 3 loop, so it also happens on frames that end early.
		for (int i = 0; i < this.actors.length; i++) {
			switch (this.actors[i].trigger) {
			case 4:
				if (this.actors[i].isEnabled()) {
					this.actors[i].checkProximity();
					if (!this.actors[i].motion.isRunning()) {
						this.actors[i].motion.start(this.actors[i]);
					}
				}
				break;
			}
		}
		// The first enabled kind 3 actor ends the frame after the camera update. Kind 0–2 and
		// player proximity checks are then skipped for that frame.
		for (int i = 0; i < this.actors.length; i++) {
			switch (this.actors[i].trigger) {
			case 3:
				if (this.actors[i].isEnabled()) {
					this.actors[i].checkProximity();
					// A stopped motion is restarted, so kind 3 and 4 motions loop for as long as
					// the actor is enabled.
					if (!this.actors[i].motion.isRunning()) {
						this.actors[i].motion.start(this.actors[i]);
					}
					updateCamera();
					return;
				}
				break;
			}
		}
		// Proximity checks for kinds 0 to 2 run only when no kind 3 actor ended the frame.
		for (int i = 0; i < this.actors.length; i++) {
			switch (this.actors[i].trigger) {
			case 0:
			case 1:
			case 2:
				if (this.actors[i].isEnabled()) {
					this.actors[i].checkProximity();
				}
				break;
			}
		}
		// The player's proximity check comes after every actor's.
		GameState.player.checkProximity();
		updateCamera();
	}

	public final void render(Graphics g) {
		// A flashing scene draws only its background while duration is not negative.
		if (this.flashing) {
			drawBackground(g);
			if (this.duration >= 0) {
				return;
			}
		}
		// The screen is cleared to black before shake and map painting.
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (this.shaking) {
			shake(g);
		}
		GameState.tileMap.paint(g);

		// The cursor is reset before walking the queue with next().
		if (GameState.drawQueue != null) {
			GameState.drawQueue.reset();
			for (int i = 0; i < GameState.drawQueue.getSize(); i++) {
				Actor actor = (Actor) GameState.drawQueue.next();
				actor.draw(g);
			}
		}
		switch (this.weather) {
		// Weather 1 respawns inactive slots with x origin at randomInRange(0, 240) − 240 and y
		// origin at randomInRange(0, 640). The start y is raised by twice another randomInRange(0,
		// 240).
		case 1:
			for (int i = 0; i < this.particleActive.length; i++) {
				if (this.particleActive[i])
					continue;
				this.particleOrigins[i][0] = (GameUtil.randomInRange(0, 240) - 240);
				this.particleOrigins[i][1] = GameUtil.randomInRange(0, 640);

				this.particlePos[i][0] = this.particleOrigins[i][0];
				this.particlePos[i][1] = (this.particleOrigins[i][1] - 2 * GameUtil
						.randomInRange(0, 240));

				this.particleActive[i] = true;
			}
			for (int i = 0; i < this.particleOrigins.length; i++) {
				g.setColor(16777215);
				// Wrapping by 240 keeps particles within one screen width of viewX. The origin
				// moves too, so the retire test compares like with like.
				if (this.particlePos[i][0] - GameState.tileMap.viewX < 0) {
					this.particlePos[i][0] += 240;
					this.particleOrigins[i][0] += 240;
				}

				if (this.particlePos[i][0] - GameState.tileMap.viewX > 240) {
					this.particlePos[i][0] -= 240;
					this.particleOrigins[i][0] -= 240;
				}
				int streak = GameUtil.randomInRange(2, 8);
				g.drawLine(this.particlePos[i][0],
						this.particlePos[i][1],

						this.particlePos[i][0] + streak,
								this.particlePos[i][1]
								+ streak * 2);

				// Since x starts at its origin, the first step of 8 px already puts it left of the
				// origin, so each slot is respawned on the next render.
				this.particlePos[i][0] -= this.particleDx;
				this.particlePos[i][1] += this.particleDy;
				if (this.particlePos[i][0] < this.particleOrigins[i][0]) {
					this.particleActive[i] = false;
				}
			}
			break;
		case 2:
			// Weather 2 places origins relative to the current view. Each dot starts up to 320 px
			// above its origin and falls 2 to 3 px per frame until it passes the origin's y.
			for (int i = 0; i < this.particleActive.length; i++) {
				if (this.particleActive[i])
					continue;
				this.particleOrigins[i][0] = (GameUtil.randomInRange(0, 240) + GameState.tileMap.viewX);
				this.particleOrigins[i][1] = (GameUtil.randomInRange(0, 640) + GameState.tileMap.viewY);
				this.particlePos[i][0] = this.particleOrigins[i][0];
				this.particlePos[i][1] = (this.particleOrigins[i][1] - GameUtil
						.randomInRange(0, 320));
				this.particleActive[i] = true;
			}
			for (int i = 0; i < this.particleOrigins.length; i++) {
				g.setColor(16777215);
				if (this.particlePos[i][0] - GameState.tileMap.viewX < 0) {
					this.particlePos[i][0] += 240;
					this.particleOrigins[i][0] += 240;
				}
				if (this.particlePos[i][0] - GameState.tileMap.viewX > 240) {
					this.particlePos[i][0] -= 240;
					this.particleOrigins[i][0] -= 240;
				}
				// World position is turned into screen position by subtracting the view origin and
				// adding the screen offsets.
				g.fillRect(this.particlePos[i][0]
						- GameState.tileMap.viewX + GameState.screenOffsetX,
						this.particlePos[i][1] - GameState.tileMap.viewY
								+ GameState.screenOffsetY, 2, 2);

				this.particleSpeed = GameUtil.randomInRange(2, 3);
				this.particlePos[i][1] += this.particleSpeed;
				if (this.particlePos[i][1] > this.particleOrigins[i][1]) {
					this.particleActive[i] = false;
				}
			}
		}

		// Black strips mask the screenOffsetX/screenOffsetY margin that world drawing is shifted by.
		g.setColor(0);
		g.fillRect(0, 0, 240, GameState.screenOffsetY);
		g.fillRect(0, 0, GameState.screenOffsetX, 320);
		g.fillRect(240 - GameState.screenOffsetX, 0, GameState.screenOffsetX, GameState.screenOffsetY);
		g.fillRect(0, 320 - GameState.screenOffsetY, 240, GameState.screenOffsetY);
		g.setFont(Fonts.defaultFont);
		g.setColor(255, 255, 255);
		// The bubble is filled in colour (51,138,195), then framed from 8×8 tiles of bubbleImage:
		// corners at 0/16, with edges tiled between them.
		if (this.phase != 3) {

			g.setColor(51, 138, 195);
			g.fillRect(this.bubbleX, this.bubbleY, this.bubbleWidth,
					this.bubbleHeight);
			g.drawRegion(this.bubbleImage, 0, 0, 8, 8, 0,
					this.bubbleX, this.bubbleY, 20);

			g.drawRegion(this.bubbleImage, 16, 0, 8, 8, 0,
					this.bubbleX + this.bubbleWidth - 8, this.bubbleY, 20);
			GameUtil.fillTiled(g, this.bubbleImage, 8, 0, 8, 8, 0,
					this.bubbleWidth - 16, 8, this.bubbleX + 8, this.bubbleY,
					20);

			GameUtil.fillTiled(g, this.bubbleImage, 0, 8, 8, 8, 0, 8,
					this.bubbleHeight - 16, this.bubbleX,
					this.bubbleY + 8, 20);
			GameUtil.fillTiled(g, this.bubbleImage, 16, 8, 8, 8, 0, 8,
					this.bubbleHeight - 16, this.bubbleX + this.bubbleWidth - 8,
					this.bubbleY + 8, 20);

			GameUtil.fillTiled(g, this.bubbleImage, 8, 16, 8, 8, 0,
					this.bubbleWidth - 16, 8, this.bubbleX + 8,
					this.bubbleY + this.bubbleHeight - 8, 20);
			g.drawRegion(this.bubbleImage, 0, 16, 8, 8, 0,
					this.bubbleX, this.bubbleY + this.bubbleHeight - 8, 20);
			g.drawRegion(this.bubbleImage, 16, 16, 8, 8, 0,
					this.bubbleX + this.bubbleWidth - 8, this.bubbleY
							+ this.bubbleHeight - 8, 20);
			// The clip matches the opened height. With bubbleY = 100 − revealSize and height 2 ×
			// revealSize, it spans y 100 − revealSize to 100 + revealSize.
			g.setClip(0, this.bubbleY + this.bubbleHeight / 2 - this.revealSize, 240,
					this.revealSize << 1);
			// Names of 2, 3 or 4 characters are drawn one per row, 25 px apart, in the bubble's
			// column. Other lengths draw no text.
			if (this.name.length() == 2) {
				drawOutlinedString(g, this.name.charAt(0) + "",
						this.bubbleX - 3 + 8, 78, 16777215, 0);
				drawOutlinedString(g, this.name.charAt(1) + "",
						this.bubbleX - 3 + 8, 103, 16777215, 0);
			} else if (this.name.length() == 3) {
				drawOutlinedString(g, this.name.charAt(0) + "",
						this.bubbleX - 3 + 8, 68, 16777215, 0);
				drawOutlinedString(g, this.name.charAt(1) + "",
						this.bubbleX - 3 + 8, 93, 16777215, 0);
				drawOutlinedString(g, this.name.charAt(2) + "",
						this.bubbleX - 3 + 8, 118, 16777215, 0);
			} else if (this.name.length() == 4) {
				drawOutlinedString(g, this.name.charAt(0) + "",
						this.bubbleX - 3 + 8, 53, 16777215, 0);
				drawOutlinedString(g, this.name.charAt(1) + "",
						this.bubbleX - 3 + 8, 78, 16777215, 0);
				drawOutlinedString(g, this.name.charAt(2) + "",
						this.bubbleX - 3 + 8, 103, 16777215, 0);
				drawOutlinedString(g, this.name.charAt(3) + "",
						this.bubbleX - 3 + 8, 128, 16777215, 0);
			}
			g.setClip(0, 0, 240, 320);
		}
		// While paused, flashStep advances once per render. Steps 1 and 3 flash white, 5 leaves a
		// 112 px band around bandY, 6–13 leave 32 px, 14 leaves 4 px, and from 15 the screen is
		// black. Past 40, the scene becomes a MainMenu built around a FightScene that wraps this
		// scene.
		if (GameState.paused) {
			if ((this.flashStep == 1)
					|| (this.flashStep == 3)) {
				g.setColor(16777215);
				g.fillRect(0, 0, 240, 320);
			}
			int bandY = GameState.player.pixelY - 10;
			g.setColor(0);
			if (this.flashStep == 5) {
				g.fillRect(0, 0, 240, bandY - 16 - 40);
				g.fillRect(0, bandY + 16 + 40, 240, 320 - bandY
						- 16 - 40);
			}
			if ((this.flashStep > 5)
					&& (this.flashStep < 14)) {
				g.fillRect(0, 0, 240, bandY - 16);
				g.fillRect(0, bandY + 16, 240, 320 - bandY
						- 16);
			}
			if (this.flashStep == 14) {
				g.fillRect(0, 0, 240, bandY - 2);
				g.fillRect(0, bandY + 2, 240, 320 - bandY - 2);
			}
			if (this.flashStep > 14) {
				g.fillRect(0, 0, 240, 320);
			}
			this.flashStep += 1;
			if (this.flashStep > 40) {
				this.flashStep = 0;
				GameCanvas.scene = new MainMenu(
						new FightScene(GameCanvas.scene));

			}
		}
		// The countdown is shown above the player divided by 20, for example 85 shows 4. Coin
		// effects are drawn and advanced only while it is nonzero.
		if (GameState.variables[56] != 0) {
			GameUtil.drawNumber(
					g,
					this.numberImage,
					GameState.variables[56] / 20,
					GameState.screenOffsetX + GameState.player.pixelX
							- GameState.tileMap.viewX,
					GameState.screenOffsetY + GameState.player.pixelY
							- GameState.tileMap.viewY - 55,
					17, 0);

			/* auto paying coins */
			for (int i = 0; i < this.effects.getSize(); i++) {
				int[] effect = (int[]) this.effects.get(i);
				g
						.drawImage(
								this.moneyImage,
								GameState.screenOffsetX + GameState.player.pixelX
										- GameState.tileMap.viewX - 20,
								GameState.screenOffsetY + GameState.player.pixelY
										- GameState.tileMap.viewY
										- effect[1], 20);
				GameUtil.drawNumber(g, this.numberImage,
						effect[0], GameState.screenOffsetX + GameState.player.pixelX
								- GameState.tileMap.viewX, GameState.screenOffsetY
								+ GameState.player.pixelY - GameState.tileMap.viewY
								- effect[1], 17, 0);
				// Each effect rises 2 px per frame and is removed at 40 px, after 20 frames. The
				// i-- keeps the index on the element that moves into the removed slot.
				effect[1] += 2;
				if (effect[1] >= 40) {
					this.effects.removeAt(i--);
				}
			}
		}
		// Soft keys are drawn last so they sit on top.
		SaveMenu.drawSoftKeys(g, "", "菜单");
	}

	/**
	 * Draws eight black copies at one-pixel offsets around (x, y), then white text on top, giving
	 * a one-pixel outline.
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
