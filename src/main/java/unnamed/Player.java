package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled actor. Keeps a pixel position (pixelX/pixelY, the tile center) and a tile
 * position (posY/facing: column, row), and each frame turns key state into movement, collision push-back and
 * trigger activation.
 */
public final class Player extends Actor {

    // ========================
    // MOVEMENT
    // ========================

    private boolean tryMove(int dir) {
        // Direction codes: 0 down, 1 left, 2 up, 3 right. Only x changes for 1 and 3, and only y
        // for 0 and 2.
        int nx = posY + (dir == 3 ? 1 : dir == 1 ? -1 : 0);
        int ny = facing + (dir == 0 ? 1 : dir == 2 ? -1 : 0);
        if (!GameState.canMove)
            return false;
        if (!inBounds(nx, ny))
            return false;
        Grid grid = (Grid) LoadOptions.grid;
        // A nonzero cell blocks the step outright, and the caller then eases the actor back to its
        // current tile center.
        if (grid.mapData[ny][nx] != 0)
            return false;
        // Vertical moves also check the tiles under the left and right half-width edges. If one is
        // solid, pixelX is shifted to hug it and the move still goes ahead. With tileWidth 16 and
        // pixelX 20, bl is 0 and br is 1.
        if (dir == 0 || dir == 2) {
            int bl = (pixelX - TileMap.tileWidth / 2) / TileMap.tileWidth;
            if (inBounds(bl, ny) && grid.mapData[ny][bl] != 0) {
                // Puts the left edge on the right boundary of tile bl. With bl 0 and width 16,
                // pixelX becomes 24, which is the center of tile 1.
                pixelX = (bl + 1) * TileMap.tileWidth + TileMap.tileWidth / 2;
                return true;
            }
            int br = (pixelX + TileMap.tileWidth / 2) / TileMap.tileWidth;
            if (inBounds(br, ny) && grid.mapData[ny][br] != 0) {
                pixelX = br * TileMap.tileWidth - TileMap.tileWidth / 2;
                return true;
            }
        }
        // Horizontal moves do the same corner check on the top and bottom edges and adjust pixelY.
        if (dir == 1 || dir == 3) {
            int bt = (pixelY - TileMap.tileHeight / 2) / TileMap.tileHeight;
            if (inBounds(nx, bt) && grid.mapData[bt][nx] != 0) {
                pixelY = (bt + 1) * TileMap.tileHeight + TileMap.tileHeight / 2;
                return true;
            }
            int bb = (pixelY + TileMap.tileHeight / 2) / TileMap.tileHeight;
            if (inBounds(nx, bb) && grid.mapData[bb][nx] != 0) {
                pixelY = bb * TileMap.tileHeight - TileMap.tileHeight / 2;
                return true;
            }
        }
        return true;
    }

    // ========================
    // TILE SNAP
    // ========================

    public final void setTile(int x, int y) {
        super.setTile(x, y);
    }

    // ========================
    // SNAP TO TILE CENTER
    // ========================

    private void moveFacing() {
        // Steps pixelX toward the center of tile column posY by at most speed, without
        // overshooting. With width 16 and posY 2, the target is 40.
        int target = posY * TileMap.tileWidth + (TileMap.tileWidth >> 1);
        if (target > pixelX) {
            pixelX = (pixelX + speed < target) ? pixelX + speed : target;
        }
        if (target < pixelX) {
            pixelX = (pixelX - speed > target) ? pixelX - speed : target;
        }
    }

    private void pursue() {
        // Same as moveFacing, but on the y axis toward the center of tile row facing.
        int target = facing * TileMap.tileHeight + (TileMap.tileHeight >> 1);
        if (target > pixelY) {
            pixelY = (pixelY + speed < target) ? pixelY + speed : target;
        }
        if (target < pixelY) {
            pixelY = (pixelY - speed > target) ? pixelY - speed : target;
        }
    }

    /**
     * Moves by amount if tryMove allows it, otherwise eases back toward the tile center. Setting
     * animFrame to 1 marks the actor as walking for the sprite frame.
     */
    private void moveDown(int amount) {
        faceDown();
        if (tryMove(0)) {
            pixelY += amount;
        } else {
            pursue();
        }
        animFrame = 1;
    }

    private void moveLeft(int amount) {
        faceLeft();
        if (tryMove(1)) {
            pixelX -= amount;
        } else {
            moveFacing();
        }
        animFrame = 1;
    }

    private void moveUp(int amount) {
        faceUp();
        if (tryMove(2)) {
            pixelY -= amount;
        } else {
            pursue();
        }
        animFrame = 1;
    }

    private void moveRight(int amount) {
        faceRight();
        if (tryMove(3)) {
            pixelX += amount;
        } else {
            moveFacing();
        }
        animFrame = 1;
    }

    // Input Detection
    public final void checkProximity() {

        // Input is ignored while disabled, blocked, with a menu open, or while this actor is its
        // own anchor.
        if (GameState.resumable && !isBlocked() && !GameState.menuOpen && anchor != this) {

            boolean pressed;
            animFrame = 0;

            // Diagonal movement via the keypad corner keys
            if (KeyState.wasPressed(2)) {
                moveUp(diagonalSpeed);
                moveLeft(diagonalSpeed);
                // Diagonal directions are 4 up-left, 5 up-right, 6 down-left and 7 down-right.
                // They are set after the two moves because each move overwrites hp with a
                // cardinal value.
                hp = 4;
            } else if (KeyState.wasPressed(8)) {
                moveUp(diagonalSpeed);
                moveRight(diagonalSpeed);
                hp = 5;
            } else if (KeyState.wasPressed(128)) {
                moveDown(diagonalSpeed);
                moveLeft(diagonalSpeed);
                hp = 6;
            } else if (KeyState.wasPressed(512)) {
                moveDown(diagonalSpeed);
                moveRight(diagonalSpeed);
                hp = 7;
            } else if (KeyState.wasPressed(4112) && KeyState.wasPressed(1028)) { // UP + LEFT
                moveUp(diagonalSpeed);
                moveLeft(diagonalSpeed);
                hp = 4;
            } else if (KeyState.wasPressed(8256) && KeyState.wasPressed(1028)) { // UP + RIGHT
                moveUp(diagonalSpeed);
                moveRight(diagonalSpeed);
                hp = 5;
            } else if (KeyState.wasPressed(4112) && KeyState.wasPressed(2304)) { // DOWN + LEFT
                moveDown(diagonalSpeed);
                moveLeft(diagonalSpeed);
                hp = 6;
            } else if (KeyState.wasPressed(8256) && KeyState.wasPressed(2304)) { // DOWN + RIGHT
                moveDown(diagonalSpeed);
                moveRight(diagonalSpeed);
                hp = 7;
            }
            // CARDINAL MOVEMENT (private wrappers)
            else if (KeyState.wasPressed(2304)) {
                moveDown(speed);
            } else if (KeyState.wasPressed(1028)) {
                moveUp(speed);
            } else if (KeyState.wasPressed(4112)) {
                moveLeft(speed);
            } else if (KeyState.wasPressed(8256)) {
                moveRight(speed);
            }

            // Update tile position after movement
            posY = pixelX / TileMap.tileWidth;
            facing = pixelY / TileMap.tileHeight;

            // Collision with nearby actors
            nearby.reset();

            // Other actors collected in nearby for this frame. The list is replaced with a fresh
            // one at the end of the frame.
            int count = nearby.getSize();

            for (int i = 0; i < count; i++) {

                Actor other = (Actor) nearby.next();

                // AABB Collision Detection and Facing Direction
                Player p = this;

                // Every actor is treated as one tile in size and centered on its pixel position.
                int pHalfW = TileMap.tileWidth / 2;
                int pHalfH = TileMap.tileHeight / 2;

                int pLeft = p.pixelX - pHalfW;
                int pTop = p.pixelY - pHalfH;
                int pRight = p.pixelX + pHalfW;
                int pBottom = p.pixelY + pHalfH;

                int oLeft = other.pixelX - pHalfW;
                int oTop = other.pixelY - pHalfH;
                int oRight = other.pixelX + pHalfW;
                int oBottom = other.pixelY + pHalfH;

                // AABB Collision Detection
                if (pLeft < oRight &&
                        pTop < oBottom &&
                        pRight > oLeft &&
                        pBottom > oTop) {

                    // Push back unless the actor is removed or the script has ended
                    if (!other.removed &&
                            !p.script.ended) {

                        // Directional Adjustment
                        if (p.hp == 2) { // Up

                            // True only when moving one pixel in the facing direction brings the
                            // player closer to the other actor. In that case the player is set
                            // exactly one tile away and further movement is blocked for this
                            // frame.
                            if ((p.pixelY - 1 - other.pixelY) * (p.pixelY - 1 - other.pixelY)
                                    - (p.pixelY - other.pixelY) * (p.pixelY - other.pixelY) < 0) {
                                p.pixelY = other.pixelY + TileMap.tileHeight;
                                GameState.canMove = false;
                            }

                        } else if (p.hp == 0) { // Down
                            if ((p.pixelY + 1 - other.pixelY) * (p.pixelY + 1 - other.pixelY)
                                    - (p.pixelY - other.pixelY) * (p.pixelY - other.pixelY) < 0) {
                                p.pixelY = other.pixelY - TileMap.tileHeight;
                                GameState.canMove = false;
                            }

                        } else if (p.hp == 1) { // Left
                            if ((p.pixelX - 1 - other.pixelX) * (p.pixelX - 1 - other.pixelX)
                                    - (p.pixelX - other.pixelX) * (p.pixelX - other.pixelX) < 0) {
                                p.pixelX = other.pixelX + TileMap.tileWidth;
                                GameState.canMove = false;
                            }

                        } else if (p.hp == 3) { // Right
                            if ((p.pixelX + 1 - other.pixelX) * (p.pixelX + 1 - other.pixelX)
                                    - (p.pixelX - other.pixelX) * (p.pixelX - other.pixelX) < 0) {
                                p.pixelX = other.pixelX - TileMap.tileWidth;
                                GameState.canMove = false;
                            }

                        } else if (p.hp == 6) { // Down Left
                            // Diagonal directions resolve each axis on its own, using the same
                            // closer-by-one test.
                            if ((p.pixelX - 1 - other.pixelX) * (p.pixelX - 1 - other.pixelX)
                                    - (p.pixelX - other.pixelX) * (p.pixelX - other.pixelX) < 0) {
                                p.pixelX = other.pixelX + TileMap.tileWidth;
                                GameState.canMove = false;
                            }

                            if ((p.pixelY + 1 - other.pixelY) * (p.pixelY + 1 - other.pixelY)
                                    - (p.pixelY - other.pixelY) * (p.pixelY - other.pixelY) < 0) {
                                p.pixelY = other.pixelY - TileMap.tileHeight;
                                GameState.canMove = false;
                            }

                        } else if (p.hp == 4) { // Up Left
                            if ((p.pixelX - 1 - other.pixelX) * (p.pixelX - 1 - other.pixelX)
                                    - (p.pixelX - other.pixelX) * (p.pixelX - other.pixelX) < 0) {
                                p.pixelX = other.pixelX + TileMap.tileWidth;
                                GameState.canMove = false;
                            }

                            if ((p.pixelY - 1 - other.pixelY) * (p.pixelY - 1 - other.pixelY)
                                    - (p.pixelY - other.pixelY) * (p.pixelY - other.pixelY) < 0) {
                                p.pixelY = other.pixelY + TileMap.tileHeight;
                                GameState.canMove = false;
                            }

                        } else if (p.hp == 7) { // Down Right
                            if ((p.pixelX + 1 - other.pixelX) * (p.pixelX + 1 - other.pixelX)
                                    - (p.pixelX - other.pixelX) * (p.pixelX - other.pixelX) < 0) {
                                p.pixelX = other.pixelX - TileMap.tileWidth;
                                GameState.canMove = false;
                            }
                            if ((p.pixelY + 1 - other.pixelY) * (p.pixelY + 1 - other.pixelY)
                                    - (p.pixelY - other.pixelY) * (p.pixelY - other.pixelY) < 0) {
                                p.pixelY = other.pixelY - TileMap.tileHeight;
                                GameState.canMove = false;
                            }

                        } else { // Up Right

                            if ((p.pixelX + 1 - other.pixelX) * (p.pixelX + 1 - other.pixelX)
                                    - (p.pixelX - other.pixelX) * (p.pixelX - other.pixelX) < 0) {
                                p.pixelX = other.pixelX - TileMap.tileWidth;
                                GameState.canMove = false;
                            }

                            if ((p.pixelY - 1 - other.pixelY) * (p.pixelY - 1 - other.pixelY)
                                    - (p.pixelY - other.pixelY) * (p.pixelY - other.pixelY) < 0) {
                                p.pixelY = other.pixelY + TileMap.tileHeight;
                                GameState.canMove = false;
                            }
                        }

                        // Switch Trigger
                        if (other.parts.length > 1) {

                            // fx and fy are the tile in front of the player. For diagonal
                            // directions they stay on the player's own tile.
                            int fx = p.posY;
                            int fy = p.facing;

                            if (p.hp == 1)
                                fx--;
                            else if (p.hp == 3)
                                fx++;
                            if (p.hp == 0)
                                fy++;
                            else if (p.hp == 2)
                                fy--;

                            pressed = false;

                            switch (other.maxHp) {

                                // Kind 1 fires only when the player faces the actor and pushes
                                // toward it. Kind 2 fires on any contact.
                                case 1:
                                    if (fx == other.posY && fy == other.facing) {
                                        if (p.hp == 0) { // Down
                                            if (KeyState.wasPressed(2304)) {
                                                pressed = true;
                                            }
                                        }
                                        if (p.hp == 2) { // Up
                                            if (KeyState.wasPressed(1028)) {
                                                pressed = true;
                                            }
                                        }
                                        if (p.hp == 1) { // Left
                                            if (KeyState.wasPressed(4112)) {
                                                pressed = true;
                                            }
                                        }
                                        if (p.hp == 3) { // Right
                                            if (KeyState.wasPressed(8256)) {
                                                pressed = true;
                                            }
                                        }
                                    }
                                    break;

                                case 2:

                                    pressed = true;
                                    break;

                            }

                            if (pressed == true) {

                                // The trigger is not restarted while it is already active.
                                if (!other.motion.isRunning()) {
                                    other.motion.start(other);
                                }

                                if (other.hasSprite &&
                                        !other.dimmed &&
                                        other.selected) {

                                    other.faceTarget();
                                }
                            }
                        }

                    } else if (p.posY == other.posY &&
                            p.facing == other.facing) {

                        if (other.parts.length > 1) {

                            pressed = false;

                            switch (other.maxHp) {

                                case 0:

                                    if (KeyState.consumeKey(49184)) {
                                        pressed = true;
                                    }

                                    break;

                                case 1:

                                    pressed = true;

                                    break;

                                case 2:

                                    pressed = true;
                                    break;

                            }

                            if (pressed &&
                                    !other.motion.isRunning()) {

                                other.motion.start(other);
                            }
                        }
                    }
                } else {

                    // Switch Trigger
                    if (other.parts.length > 1) {

                        int fx = p.posY;
                        int fy = p.facing;

                        if (p.hp == 1)
                            fx--;
                        else if (p.hp == 3)
                            fx++;
                        if (p.hp == 0)
                            fy++;
                        else if (p.hp == 2)
                            fy--;

                        if (fx == other.posY &&
                                fy == other.facing) {

                            pressed = false;

                            if (other.maxHp == 0) {

                                if (KeyState.consumeKey(49184)) {
                                    pressed = true;
                                }
                            }

                            if (pressed) {

                                if (!other.motion.isRunning()) {

                                    other.motion.start(other);
                                }

                                if (other.hasSprite &&
                                        !other.dimmed &&
                                        other.selected) {

                                    other.faceTarget();
                                }
                            }
                        }
                    }
                }
            }

            // Soft key sets the request flag
            if (GameState.resumable &&
                    KeyState.consumeKey(65536)) {

                GameState.exitRequested = true;
            }

            // Freeze movement during lock, dialog, or menu
            if (GameState.dialogOpen && GameState.busy || GameState.locked || GameState.menuOpen) {
                animFrame = 0;
            }
        }

        // Reset Movement
        GameState.canMove = true;

        // Reset Nearby Objects
        nearby = new ChainList();

        // Dialog/Menu
        if (GameState.dialogOpen || GameState.menuOpen) {
            animFrame = 0;
        }

    }

    /**
     * Sets a one-tile target from the current pixel position when canStepForward allows it. With
     * walking set, it also turns to face that way first.
     */
    public final void moveDown(boolean walking) {

        if (walking)
            faceDown();

        if (canStepForward()) {
            targetY = pixelY + TileMap.tileHeight;
        }
    }

    public final void moveLeft(boolean walking) {

        if (walking)
            faceLeft();

        if (canStepForward()) {
            targetX = pixelX - TileMap.tileWidth;
        }
    }

    public final void moveUp(boolean walking) {

        if (walking)
            faceUp();

        if (canStepForward()) {
            targetY = pixelY - TileMap.tileHeight;
        }
    }

    public final void moveRight(boolean walking) {

        if (walking)
            faceRight();

        if (canStepForward()) {
            targetX = pixelX + TileMap.tileWidth;
        }
    }

    // Collision
    public final boolean overlaps(Actor a) {

        // Removed actors never overlap.
        if (a.removed)
            return false;

        Player p = this;
        int pHalfW = TileMap.tileWidth / 2;
        int pHalfH = TileMap.tileHeight / 2;

        int pLeft = p.pixelX - pHalfW;
        int pTop = p.pixelY - pHalfH;
        int pRight = p.pixelX + pHalfW;
        int pBottom = p.pixelY + pHalfH;

        int aLeft = a.pixelX - pHalfW;
        int aTop = a.pixelY - pHalfH;
        int aRight = a.pixelX + pHalfW;
        int aBottom = a.pixelY + pHalfH;

        // Edges that touch still count as overlapping here, unlike the strict test in
        // checkProximity.
        if (pLeft > aRight ||
                pTop > aBottom ||
                pRight < aLeft ||
                pBottom < aTop)

            return false;

        // Beyond a plain box overlap, one of the leading corners of a, for its direction, must lie
        // inside the player's box.
        if (a.hp == 0) {

            if (aLeft >= pLeft &&
                    aLeft < pRight &&
                    aBottom >= pTop &&
                    aBottom <= pBottom)

                return true;

            if (aRight > pLeft &&
                    aRight <= pRight &&
                    aBottom >= pTop &&
                    aBottom <= pBottom)

                return true;
        }

        if (a.hp == 1) {

            if (aLeft >= pLeft &&
                    aLeft <= pRight &&
                    aTop >= pTop &&
                    aTop < pBottom)

                return true;

            if (aLeft >= pLeft &&
                    aLeft <= pRight &&
                    aBottom > pTop &&
                    aBottom <= pBottom)

                return true;
        }

        if (a.hp == 3) {

            if (aRight >= pLeft &&
                    aRight <= pRight &&
                    aTop >= pTop &&
                    aTop < pBottom)

                return true;

            if (aRight >= pLeft &&
                    aRight <= pRight &&
                    aBottom > pTop &&
                    aBottom <= pBottom)

                return true;
        }

        if (a.hp == 2) {

            if (aLeft >= pLeft &&
                    aLeft < pRight &&
                    aTop >= pTop &&
                    aTop <= pBottom)

                return true;

            if (aRight > pLeft &&
                    aRight <= pRight &&
                    aTop >= pTop &&
                    aTop <= pBottom)

                return true;
        }

        return false;

    }

    public ChainList nearby = new ChainList();

    /**
     * Facing packed for a sprite frame: bit 1 set for up, bit 0 set for right (initialize and
     * the script's change-sprite command).
     */
    public int facingBits;

    // ========================
    // FACING
    // ========================

    public final void faceDown() {
        hp = 0;
        posX = hp;
    }

    /**
     * facingChanged is set on a left/right turn so that draw forces the new frame right away.
     */
    public final void faceLeft() {
        if (posX == 3) {
            facingChanged = true;
        }
        hp = 1;
        posX = hp;
    }

    public final void faceUp() {
        hp = 2;
        posX = hp;
    }

    public final void faceRight() {
        if (posX == 1) {
            facingChanged = true;
        }
        hp = 3;
        posX = hp;
    }

    /**
     * Picks a random cardinal direction from 0 to 3.
     */
    public final void wander() {
        hp = GameUtil.randomInRange(0, 3);
        posX = hp;
    }

    // ========================
    // INIT
    // ========================

    public final void initialize() {
        hasSprite = true;
        speed = GameData.settings.walkSpeed;
        // Diagonal speed is speed divided by the square root of 2, rounded up. With speed 3,
        // isqrt(4) is 2 and 2*2*2 is not 9, so it becomes 3. With speed 4, isqrt(8) is 2 and 8 is
        // not 16, so it becomes 3.
        diagonalSpeed = GameUtil.isqrt((speed * speed) >> 1);
        if ((diagonalSpeed * diagonalSpeed) << 1 != speed * speed) {
            diagonalSpeed++;
        }
        super.setTile(GameState.spawnX, GameState.spawnY);
        hp = GameState.spawnDir;
        posX = GameState.spawnDir;
        if (sprite == null) {
            // The sprite comes from the first set level flag, or entry 0 if none is set. No sprite
            // is built when imageIndex is negative.
            int entryIndex = 0;
            for (int i = 0; i < GameState.eventFlags.length; i++) {
                if (GameState.eventFlags[i]) {
                    entryIndex = i;
                    break;
                }
            }
            if (GameState.events[entryIndex].spriteIndex >= 0) {
                sprite = new SpriteAnimation(
                        GameData.sprites[GameState.events[entryIndex].spriteIndex]);
                if (hp == 1 || hp == 3) {
                    facingBits = 1;
                }
                if (hp == 2 || hp == 0) {
                    facingBits = (hp >> 1) << 1 | (facingBits & 1);
                }
                sprite.setFrame((animFrame * 3 << 1) + facingBits);
                sprite.setOffset(pixelX, pixelY);
            }
        } else {
            sprite.setOffset(pixelX, pixelY);
        }
        moving = true;
    }

    // ========================
    // DRAW
    // ========================

    public final void draw(Graphics g) {
        if (hasSprite && sprite != null) {
            Player p2 = this;
            if (p2.facingChanged) {
                // Frame index is animFrame*3 plus a column of 0 to 2. Right (3) reuses the left
                // column (1) and is mirrored through state 1.
                p2.sprite.forceFrame(p2.animFrame * 3 + (p2.posX - 2 > 0 ? p2.posX - 2 : p2.posX));
                p2.facingChanged = false;
            } else {
                p2.sprite.setFrame(p2.animFrame * 3 + (p2.posX - 2 > 0 ? p2.posX - 2 : p2.posX));
            }
            // Screen position is the map origin plus the world position, minus the map's view
            // scroll.
            p2.sprite.setOffset(GameState.screenOffsetX + pixelX - GameState.sceneManager.viewX,
                    GameState.screenOffsetY + pixelY - GameState.sceneManager.viewY);
            if (p2.posX == 3) {
                p2.sprite.state = 1;
            } else {
                p2.sprite.state = 0;
            }
            p2.sprite.update();
            updateEffect();
            sprite.render(g);
        }
        if (effect != null) {
            effect.render(g);
        }
    }

}
