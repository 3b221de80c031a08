/*
 * Moves the player on a tile grid from KeyState masks and settles its contact with nearby actors.
 * checkProximity drives each frame: it reads keys, moves through the private moveX(int) wrappers,
 * and these ask tryMove about solid cells in LoadOptions.currentScene. It then recomputes tileX
 * and tileY and walks the nearby list to push the player back from blocking actors and to start
 * their motion when their trigger mode is met. GameState.canMove and nearby are reset at the end
 * of every call. initialize sets speed, diagonalSpeed, the spawn tile and the sprite, and draw
 * picks an animation from animFrame and spriteFacing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled actor. Keeps a pixel position (pixelX/pixelY, the tile center) and a tile
 * position (tileX/tileY: column, row), and each frame turns key state into movement, collision push-back and
 * trigger activation.
 */
public final class Player extends Actor {

    // ========================
    // MOVEMENT
    // ========================

    private boolean tryMove(int dir) {
        // The dir codes are 0 down, 1 left, 2 up and 3 right, and nx, ny is the neighbouring tile
        // that way; for example, dir 1 from tileX 5 gives nx 4.
        int nx = tileX + (dir == 3 ? 1 : dir == 1 ? -1 : 0);
        int ny = tileY + (dir == 0 ? 1 : dir == 2 ? -1 : 0);
        // While canMove is false, every direction is refused.
        if (!GameState.canMove)
            return false;
        if (!inBounds(nx, ny))
            return false;
        Grid grid = (Grid) LoadOptions.currentScene;
        // Any nonzero cell counts as solid. A false result here makes the calling wrapper ease
        // toward the current tile center instead of stepping.
        if (grid.mapData[ny][nx] != 0)
            return false;
        // Vertical moves also check the tiles under the left and right half-width edges. If one is
        // solid, pixelX is shifted to hug it and the move still goes ahead. With tileWidth 16 and
        // pixelX 20, leftColumn is 0 and rightColumn is 1.
        if (dir == 0 || dir == 2) {
            int leftColumn = (pixelX - TileMap.tileWidth / 2) / TileMap.tileWidth;
            if (inBounds(leftColumn, ny) && grid.mapData[ny][leftColumn] != 0) {
                // Puts the left edge on the right boundary of tile leftColumn. With leftColumn 0
                // and width 16, pixelX becomes 24, which is the center of tile 1.
                pixelX = (leftColumn + 1) * TileMap.tileWidth + TileMap.tileWidth / 2;
                return true;
            }
            // When pixelX is centered, for example 24 with width 16, the right edge sits on the
            // boundary, so rightColumn is 2; a solid tile there sets pixelX to 2*16-8 = 24, which
            // leaves it unchanged.
            int rightColumn = (pixelX + TileMap.tileWidth / 2) / TileMap.tileWidth;
            if (inBounds(rightColumn, ny) && grid.mapData[ny][rightColumn] != 0) {
                pixelX = rightColumn * TileMap.tileWidth - TileMap.tileWidth / 2;
                return true;
            }
        }
        // The same edge test for horizontal moves, using the rows under the top and bottom
        // half-height edges and moving pixelY instead.
        if (dir == 1 || dir == 3) {
            int topRow = (pixelY - TileMap.tileHeight / 2) / TileMap.tileHeight;
            if (inBounds(nx, topRow) && grid.mapData[topRow][nx] != 0) {
                pixelY = (topRow + 1) * TileMap.tileHeight + TileMap.tileHeight / 2;
                return true;
            }
            int bottomRow = (pixelY + TileMap.tileHeight / 2) / TileMap.tileHeight;
            if (inBounds(nx, bottomRow) && grid.mapData[bottomRow][nx] != 0) {
                pixelY = bottomRow * TileMap.tileHeight - TileMap.tileHeight / 2;
                return true;
            }
        }
        // Reached when neither edge touches a solid cell; the caller then applies its full step.
        return true;
    }

    // ========================
    // TILE SNAP
    // ========================

    public final void setTile(int x, int y) {
        // Only delegates to Actor.setTile.
        super.setTile(x, y);
    }

    // ========================
    // SNAP TO TILE CENTER
    // ========================

    private void easeToColumn() {
        // Steps pixelX toward the center of tile column tileX by at most speed, without
        // overshooting. With width 16 and tileX 2, the target is 40.
        int target = tileX * TileMap.tileWidth + (TileMap.tileWidth >> 1);
        // Both ifs can be written in sequence, because after the first one pixelX is at most
        // target, so the second cannot undo it.
        if (target > pixelX) {
            pixelX = (pixelX + speed < target) ? pixelX + speed : target;
        }
        if (target < pixelX) {
            pixelX = (pixelX - speed > target) ? pixelX - speed : target;
        }
    }

    private void easeToRow() {
        // Same as easeToColumn, but on the y axis toward the center of tile row tileY.
        int target = tileY * TileMap.tileHeight + (TileMap.tileHeight >> 1);
        if (target > pixelY) {
            pixelY = (pixelY + speed < target) ? pixelY + speed : target;
        }
        if (target < pixelY) {
            pixelY = (pixelY - speed > target) ? pixelY - speed : target;
        }
    }

    /**
     * Faces down, then adds amount to pixelY or, when tryMove refuses, eases pixelY toward the
     * current row center, so the player settles on the tile instead of stopping part way.
     * animFrame 1 selects the walking set in draw.
     */
    private void moveDown(int amount) {
        faceDown();
        if (tryMove(0)) {
            pixelY += amount;
        } else {
            // The blocked axis is the one eased, so repeated refusals end with pixelY exactly on
            // the row center.
            easeToRow();
        }
        animFrame = 1;
    }

    /**
     * Same as moveDown on the x axis, subtracting amount.
     */
    private void moveLeft(int amount) {
        faceLeft();
        if (tryMove(1)) {
            pixelX -= amount;
        } else {
            easeToColumn();
        }
        animFrame = 1;
    }

    /**
     * Same as moveDown but subtracting amount from pixelY.
     */
    private void moveUp(int amount) {
        faceUp();
        if (tryMove(2)) {
            pixelY -= amount;
        } else {
            easeToRow();
        }
        animFrame = 1;
    }

    /**
     * Same as moveLeft but adding amount to pixelX.
     */
    private void moveRight(int amount) {
        faceRight();
        if (tryMove(3)) {
            pixelX += amount;
        } else {
            easeToColumn();
        }
        animFrame = 1;
    }

    // Input Detection
    public final void checkProximity() {

        // Keys are read only while input is enabled, the actor is not blocked, no menu is open and
        // anchor is not this actor. The resets after this block run in every case.
        if (GameState.inputEnabled && !isBlocked() && !GameState.menuOpen && anchor != this) {

            boolean triggered;
            // Starts on the idle frame; any move wrapper below sets it back to 1.
            animFrame = 0;

            // Diagonal movement via the keypad corner keys
            if (KeyState.wasPressed(2)) {
                // Masks 2, 8, 128 and 512 are the NUM1, NUM3, NUM7 and NUM9 bits. The wrappers set
                // direction to 0-3, so direction is overwritten with 4-7 afterwards, while
                // spriteFacing keeps the last side the wrappers set, here left.
                moveUp(diagonalSpeed);
                moveLeft(diagonalSpeed);
                direction = 4;
            } else if (KeyState.wasPressed(8)) {
                moveUp(diagonalSpeed);
                moveRight(diagonalSpeed);
                direction = 5;
            } else if (KeyState.wasPressed(128)) {
                moveDown(diagonalSpeed);
                moveLeft(diagonalSpeed);
                direction = 6;
            } else if (KeyState.wasPressed(512)) {
                moveDown(diagonalSpeed);
                moveRight(diagonalSpeed);
                direction = 7;
            } else if (KeyState.wasPressed(4112) && KeyState.wasPressed(1028)) { // UP + LEFT
                moveUp(diagonalSpeed);
                moveLeft(diagonalSpeed);
                direction = 4;
            } else if (KeyState.wasPressed(8256) && KeyState.wasPressed(1028)) { // UP + RIGHT
                moveUp(diagonalSpeed);
                moveRight(diagonalSpeed);
                direction = 5;
            } else if (KeyState.wasPressed(4112) && KeyState.wasPressed(2304)) { // DOWN + LEFT
                moveDown(diagonalSpeed);
                moveLeft(diagonalSpeed);
                direction = 6;
            } else if (KeyState.wasPressed(8256) && KeyState.wasPressed(2304)) { // DOWN + RIGHT
                moveDown(diagonalSpeed);
                moveRight(diagonalSpeed);
                direction = 7;
            }
            // CARDINAL MOVEMENT (private wrappers)
            else if (KeyState.wasPressed(2304)) {
                // Single directions use the full speed. Down is tested first, then up, left and
                // right, so the first match wins.
                moveDown(speed);
            } else if (KeyState.wasPressed(1028)) {
                moveUp(speed);
            } else if (KeyState.wasPressed(4112)) {
                moveLeft(speed);
            } else if (KeyState.wasPressed(8256)) {
                moveRight(speed);
            }

            // Update tile position after movement
            tileX = pixelX / TileMap.tileWidth;
            tileY = pixelY / TileMap.tileHeight;

            // Collision with nearby actors
            nearby.reset();

            // nearby is rewound and then read count times with next(). After the loop it is
            // replaced by a new ChainList.
            int count = nearby.getSize();

            for (int i = 0; i < count; i++) {

                // Every entry is cast to Actor, so the list must hold only actors.
                Actor other = (Actor) nearby.next();

                // AABB Collision Detection and Facing Direction

                int halfWidth = TileMap.tileWidth / 2;
                int halfHeight = TileMap.tileHeight / 2;

                int pLeft = pixelX - halfWidth;
                int pTop = pixelY - halfHeight;
                int pRight = pixelX + halfWidth;
                int pBottom = pixelY + halfHeight;

                int oLeft = other.pixelX - halfWidth;
                int oTop = other.pixelY - halfHeight;
                int oRight = other.pixelX + halfWidth;
                int oBottom = other.pixelY + halfHeight;

                // AABB Collision Detection
                if (pLeft < oRight &&
                        pTop < oBottom &&
                        pRight > oLeft &&
                        pBottom > oTop) {

                    // Push back unless the actor passes through or the script has ended
                    if (!other.passThrough &&
                            !script.ended) {

                        // Directional Adjustment
                        if (direction == 2) { // Up

                            // True when a one-pixel step up would shrink the squared y distance,
                            // that is, when other.pixelY is above pixelY; the player is then
                            // placed one tile below it. With pixelY 30, other.pixelY 20 and height
                            // 16, 81 - 100 < 0, so pixelY becomes 36.
                            if ((pixelY - 1 - other.pixelY) * (pixelY - 1 - other.pixelY)
                                    - (pixelY - other.pixelY) * (pixelY - other.pixelY) < 0) {
                                pixelY = other.pixelY + TileMap.tileHeight;
                                // canMove goes back to true at the end of every call.
                                GameState.canMove = false;
                            }

                        } else if (direction == 0) { // Down
                            // Mirror of the up case: true when other is below, which puts the
                            // player one tile above it.
                            if ((pixelY + 1 - other.pixelY) * (pixelY + 1 - other.pixelY)
                                    - (pixelY - other.pixelY) * (pixelY - other.pixelY) < 0) {
                                pixelY = other.pixelY - TileMap.tileHeight;
                                GameState.canMove = false;
                            }

                        } else if (direction == 1) { // Left
                            // Same test on x for moving left: true when other is to the left,
                            // which puts the player one tile to its right.
                            if ((pixelX - 1 - other.pixelX) * (pixelX - 1 - other.pixelX)
                                    - (pixelX - other.pixelX) * (pixelX - other.pixelX) < 0) {
                                pixelX = other.pixelX + TileMap.tileWidth;
                                GameState.canMove = false;
                            }

                        } else if (direction == 3) { // Right
                            if ((pixelX + 1 - other.pixelX) * (pixelX + 1 - other.pixelX)
                                    - (pixelX - other.pixelX) * (pixelX - other.pixelX) < 0) {
                                pixelX = other.pixelX - TileMap.tileWidth;
                                GameState.canMove = false;
                            }

                        } else if (direction == 6) { // Down Left
                            // Diagonals run the horizontal and vertical tests on their own, so
                            // both axes can be pushed back in one frame.
                            if ((pixelX - 1 - other.pixelX) * (pixelX - 1 - other.pixelX)
                                    - (pixelX - other.pixelX) * (pixelX - other.pixelX) < 0) {
                                pixelX = other.pixelX + TileMap.tileWidth;
                                GameState.canMove = false;
                            }

                            if ((pixelY + 1 - other.pixelY) * (pixelY + 1 - other.pixelY)
                                    - (pixelY - other.pixelY) * (pixelY - other.pixelY) < 0) {
                                pixelY = other.pixelY - TileMap.tileHeight;
                                GameState.canMove = false;
                            }

                        } else if (direction == 4) { // Up Left
                            if ((pixelX - 1 - other.pixelX) * (pixelX - 1 - other.pixelX)
                                    - (pixelX - other.pixelX) * (pixelX - other.pixelX) < 0) {
                                pixelX = other.pixelX + TileMap.tileWidth;
                                GameState.canMove = false;
                            }

                            if ((pixelY - 1 - other.pixelY) * (pixelY - 1 - other.pixelY)
                                    - (pixelY - other.pixelY) * (pixelY - other.pixelY) < 0) {
                                pixelY = other.pixelY + TileMap.tileHeight;
                                GameState.canMove = false;
                            }

                        } else if (direction == 7) { // Down Right
                            if ((pixelX + 1 - other.pixelX) * (pixelX + 1 - other.pixelX)
                                    - (pixelX - other.pixelX) * (pixelX - other.pixelX) < 0) {
                                pixelX = other.pixelX - TileMap.tileWidth;
                                GameState.canMove = false;
                            }
                            if ((pixelY + 1 - other.pixelY) * (pixelY + 1 - other.pixelY)
                                    - (pixelY - other.pixelY) * (pixelY - other.pixelY) < 0) {
                                pixelY = other.pixelY - TileMap.tileHeight;
                                GameState.canMove = false;
                            }

                        } else { // Up Right

                            // This final else handles direction 5 and any value not matched above.
                            if ((pixelX + 1 - other.pixelX) * (pixelX + 1 - other.pixelX)
                                    - (pixelX - other.pixelX) * (pixelX - other.pixelX) < 0) {
                                pixelX = other.pixelX - TileMap.tileWidth;
                                GameState.canMove = false;
                            }

                            if ((pixelY - 1 - other.pixelY) * (pixelY - 1 - other.pixelY)
                                    - (pixelY - other.pixelY) * (pixelY - other.pixelY) < 0) {
                                pixelY = other.pixelY + TileMap.tileHeight;
                                GameState.canMove = false;
                            }
                        }

                        // Switch Trigger
                        if (other.commands.length > 1) {

                            // fx, fy is the tile in front for the cardinal directions. For 4-7
                            // neither branch changes them, so they stay on the player's own tile.
                            int fx = tileX;
                            int fy = tileY;

                            if (direction == 1)
                                fx--;
                            else if (direction == 3)
                                fx++;
                            if (direction == 0)
                                fy++;
                            else if (direction == 2)
                                fy--;

                            triggered = false;

                            // Mode 1 fires only when other is on the tile in front and the
                            // matching direction key is pressed or held. Mode 2 fires on any
                            // contact, and other modes do not fire here.
                            switch (other.trigger) {

                                case 1:
                                    if (fx == other.tileX && fy == other.tileY) {
                                        if (direction == 0) { // Down
                                            if (KeyState.wasPressed(2304)) {
                                                triggered = true;
                                            }
                                        }
                                        if (direction == 2) { // Up
                                            if (KeyState.wasPressed(1028)) {
                                                triggered = true;
                                            }
                                        }
                                        if (direction == 1) { // Left
                                            if (KeyState.wasPressed(4112)) {
                                                triggered = true;
                                            }
                                        }
                                        if (direction == 3) { // Right
                                            if (KeyState.wasPressed(8256)) {
                                                triggered = true;
                                            }
                                        }
                                    }
                                    break;

                                // Mode 2 ignores facing and keys.
                                case 2:

                                    triggered = true;
                                    break;

                            }

                            if (triggered == true) {

                                // motion is started only when it is not running, so repeated
                                // contact frames do not restart it.
                                if (!other.motion.isRunning()) {
                                    other.motion.start(other);
                                }

                                // The actor turns toward the player only when it has a sprite, its
                                // facing is not fixed and talker is set.
                                if (other.hasSprite &&
                                        !other.fixedFacing &&
                                        other.talker) {

                                    other.facePlayer();
                                }
                            }
                        }

                    } else if (tileX == other.tileX &&
                            tileY == other.tileY) {

                        // Reached when other is passThrough or the script has ended, and only when
                        // both are on one tile. Mode 0 needs a fresh press in mask 49184 (the -21
                        // soft key, FIRE or NUM5 bits); a held key alone does not count. Modes 1
                        // and 2 fire at once, and the actor is not turned.
                        if (other.commands.length > 1) {

                            triggered = false;

                            switch (other.trigger) {

                                case 0:

                                    if (KeyState.consumeKey(49184)) {
                                        triggered = true;
                                    }

                                    break;

                                case 1:

                                    triggered = true;

                                    break;

                                case 2:

                                    triggered = true;
                                    break;

                            }

                            if (triggered &&
                                    !other.motion.isRunning()) {

                                other.motion.start(other);
                            }
                        }
                    }
                } else {

                    // Switch Trigger
                    if (other.commands.length > 1) {

                        // Without overlap, only an actor on the tile in front can be triggered,
                        // and only in mode 0 with a fresh confirm press; fx, fy are built as in
                        // the blocking case.
                        int fx = tileX;
                        int fy = tileY;

                        if (direction == 1)
                            fx--;
                        else if (direction == 3)
                            fx++;
                        if (direction == 0)
                            fy++;
                        else if (direction == 2)
                            fy--;

                        // For diagonal directions fx, fy is the player's own tile, so this matches
                        // only an actor on that same tile.
                        if (fx == other.tileX &&
                                fy == other.tileY) {

                            triggered = false;

                            if (other.trigger == 0) {

                                if (KeyState.consumeKey(49184)) {
                                    triggered = true;
                                }
                            }

                            if (triggered) {

                                if (!other.motion.isRunning()) {

                                    other.motion.start(other);
                                }

                                if (other.hasSprite &&
                                        !other.fixedFacing &&
                                        other.talker) {

                                    other.facePlayer();
                                }
                            }
                        }
                    }
                }
            }

            // Soft key sets the request flag
            if (GameState.inputEnabled &&
                    KeyState.consumeKey(65536)) {

                // 65536 is the -22 soft key bit, and consumeKey answers once per press.
                GameState.exitRequested = true;
            }

            // Freeze movement during lock, dialog, or menu
            if (GameState.dialogOpen && GameState.busy || GameState.locked || GameState.menuOpen) {
                // && binds tighter than ||, so an open dialog freezes only while busy, while
                // locked or menuOpen freeze on their own.
                animFrame = 0;
            }
        }

        // Reset Movement
        GameState.canMove = true;

        // Reset Nearby Objects
        nearby = new ChainList();

        // Dialog/Menu
        if (GameState.dialogOpen || GameState.menuOpen) {
            // This runs even when keys were skipped, so an open dialog or menu always ends the
            // call on the idle frame.
            animFrame = 0;
        }

    }

    /**
     * Unlike the int overloads, these set targetX or targetY one tile from the current pixel, and
     * only when canStepForward allows it; walking only decides whether facing changes. For
     * example, pixelY 24 with height 16 gives targetY 40.
     */
    public final void moveDown(boolean walking) {

        if (walking)
            faceDown();

        if (canStepForward()) {
            targetY = pixelY + TileMap.tileHeight;
        }
    }

    /**
     * Same as moveDown(boolean), aiming one tile to the left.
     */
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

        // Actors that pass through never overlap.
        if (a.passThrough)
            return false;

        // Uses the same one-tile boxes as checkProximity, but the rejection uses > and <, so boxes
        // that only touch pass it, unlike the strict test there.
        int halfWidth = TileMap.tileWidth / 2;
        int halfHeight = TileMap.tileHeight / 2;

        int pLeft = pixelX - halfWidth;
        int pTop = pixelY - halfHeight;
        int pRight = pixelX + halfWidth;
        int pBottom = pixelY + halfHeight;

        int aLeft = a.pixelX - halfWidth;
        int aTop = a.pixelY - halfHeight;
        int aRight = a.pixelX + halfWidth;
        int aBottom = a.pixelY + halfHeight;

        if (pLeft > aRight ||
                pTop > aBottom ||
                pRight < aLeft ||
                pBottom < aTop)

            return false;

        // A hit needs a corner on a's leading side inside the player's box: the bottom corners for
        // direction 0, the left corners for 1, the right corners for 3 and the top corners for 2.
        // Other directions fall through to false. With size 16, the player at (24,24) and a at
        // (24,10) facing down, aBottom 18 lies in 16..32 and aLeft 16 in 16..31, so the result is
        // true.
        if (a.direction == 0) {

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

        if (a.direction == 1) {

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

        if (a.direction == 3) {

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

        if (a.direction == 2) {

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

    /**
     * The actors checked by checkProximity. It is rewound before the loop and swapped for a new
     * ChainList at the end of every call.
     */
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
        direction = 0;
        spriteFacing = direction;
    }

    public final void faceLeft() {
        // Left and right share one animation index in draw and differ only by flipMode, so a
        // switch between them sets facingChanged to make draw use forceAnimation for that frame.
        if (spriteFacing == 3) {
            facingChanged = true;
        }
        direction = 1;
        spriteFacing = direction;
    }

    public final void faceUp() {
        direction = 2;
        spriteFacing = direction;
    }

    public final void faceRight() {
        // Sets the same flag for a switch from left to right.
        if (spriteFacing == 1) {
            facingChanged = true;
        }
        direction = 3;
        spriteFacing = direction;
    }

    public final void wander() {
        // No facingChanged is set here, so a left or right switch made this way goes through
        // setAnimation.
        direction = GameUtil.randomInRange(0, 3);
        spriteFacing = direction;
    }

    // ========================
    // INIT
    // ========================

    public final void initialize() {
        hasSprite = true;
        speed = GameData.settings.walkSpeed;
        // diagonalSpeed is isqrt(speed*speed >> 1), plus one unless its square doubled equals
        // speed squared. With speed 4, speed*speed >> 1 is 8; a root of 2 gives (2*2) << 1 = 8,
        // not 16, so diagonalSpeed becomes 3.
        diagonalSpeed = GameUtil.isqrt((speed * speed) >> 1);
        if ((diagonalSpeed * diagonalSpeed) << 1 != speed * speed) {
            diagonalSpeed++;
        }
        // Position and facing come from the GameState spawn tile and direction.
        super.setTile(GameState.spawnX, GameState.spawnY);
        direction = GameState.spawnDir;
        spriteFacing = GameState.spawnDir;
        if (sprite == null) {
            // The sprite comes from the first active party member, or member 0 if none is active.
            // No sprite is built when that member's spriteIndex is negative.
            int memberId = 0;
            for (int i = 0; i < GameState.inParty.length; i++) {
                if (GameState.inParty[i]) {
                    memberId = i;
                    break;
                }
            }
            if (GameState.heroes[memberId].spriteIndex >= 0) {
                sprite = new SpriteAnimation(
                        GameData.sprites[GameState.heroes[memberId].spriteIndex]);
                // Direction 1 or 3 sets facingBits to 1. Direction 0 or 2 keeps bit 0 of the
                // current value and sets bit 1 only for 2. The index is animFrame*6 + facingBits,
                // so animFrame 0 with direction 3 gives 1.
                if (direction == 1 || direction == 3) {
                    facingBits = 1;
                }
                if (direction == 2 || direction == 0) {
                    facingBits = (direction >> 1) << 1 | (facingBits & 1);
                }
                sprite.setAnimation((animFrame * 3 << 1) + facingBits);
                sprite.setPosition(pixelX, pixelY);
            }
        } else {
            // An existing sprite is only moved, so its current animation stays.
            sprite.setPosition(pixelX, pixelY);
        }
        walkAnimated = true;
    }

    // ========================
    // DRAW
    // ========================

    public final void draw(Graphics g) {
        if (hasSprite && sprite != null) {
            if (facingChanged) {
                // The index is animFrame*3 plus a column from spriteFacing: 0 down, 1 left, 2 up,
                // with right (3) mapped to 1. For example, animFrame 1 facing right gives 3 + 1 =
                // 4, drawn mirrored through flipMode 1.
                sprite.forceAnimation(animFrame * 3 + (spriteFacing - 2 > 0 ? spriteFacing - 2 : spriteFacing));
                facingChanged = false;
            } else {
                sprite.setAnimation(animFrame * 3 + (spriteFacing - 2 > 0 ? spriteFacing - 2 : spriteFacing));
            }
            // World pixels become screen pixels as the offset plus pixel minus the map view
            // origin; for example, offset 0, pixelX 100 and viewX 60 draw at x 40.
            sprite.setPosition(GameState.screenOffsetX + pixelX - GameState.tileMap.viewX,
                    GameState.screenOffsetY + pixelY - GameState.tileMap.viewY);
            if (spriteFacing == 3) {
                sprite.flipMode = 1;
            } else {
                sprite.flipMode = 0;
            }
            sprite.update();
            updateEffect();
            sprite.render(g);
        }
        // The effect renders even when there is no sprite to draw.
        if (effect != null) {
            effect.render(g);
        }
    }

}
