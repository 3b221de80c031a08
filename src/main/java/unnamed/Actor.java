package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The Actor class takes care of positioning the sprite and handling selection.
 * The sprite carries out the animation.
 */
public class Actor extends Actor2 implements Filter {

    /** First command of the movement group; it makes no step itself. */
    static final int SCRIPT_MOVE_FIRST = 70;
    static final int SCRIPT_MOVE_DOWN = 71;
    static final int SCRIPT_MOVE_LEFT = 72;
    static final int SCRIPT_MOVE_UP = 73;
    static final int SCRIPT_MOVE_RIGHT = 74;
    static final int SCRIPT_MOVE_RANDOM = 75;
    static final int SCRIPT_MOVE_FORWARD = 76;
    static final int SCRIPT_MOVE_BACK = 77;
    static final int SCRIPT_DELAY = 78;
    static final int SCRIPT_FACE_DOWN = 79;
    static final int SCRIPT_FACE_LEFT = 80;
    static final int SCRIPT_FACE_UP = 81;
    static final int SCRIPT_FACE_RIGHT = 82;
    static final int SCRIPT_FACE_RANDOM = 83;
    static final int SCRIPT_FACE_PLAYER = 84;
    static final int SCRIPT_FACE_AWAY = 85;
    static final int SCRIPT_SPEED = 86;
    /** Reads its argument and otherwise does nothing. */
    static final int SCRIPT_UNUSED = 87;

    static final int BEHAVIOR_STATIC_SIMPLE = 1;
    static final int BEHAVIOR_DYNAMIC_CHASE = 2;
    static final int BEHAVIOR_DYNAMIC_FREE = 3;

    /**
     * If true, this actor can only appear while the switch requiredSwitch is on.
     */
    public boolean enabledIfSwitch;

    /**
     * If true, this actor cannot appear while the switch blockingSwitch is on.
     */
    public boolean disabledIfSwitch;

    /**
     * If true, this actor can only appear while the variable variableIndex is at
     * least minValue.
     */
    public boolean enabledIfVariable;

    public boolean canMove;

    public boolean canAttack;

    /**
     * The switch that enabledIfSwitch requires to be on.
     */
    public int requiredSwitch;

    /**
     * The switch that disabledIfSwitch requires to be off.
     */
    public int blockingSwitch;

    /**
     * The index into GameState.variables that is checked against minValue.
     */
    public int variableIndex;

    /**
     * If the variable is below this value AND enabledIfVariable
     * is set, then this actor will not appear.
     */
    public int minValue;

    /**
     * True if this actor has a sprite.
     */
    public boolean hasSprite;

    /**
     * The index of this actor's sprite in GameData.spriteImages.
     */
    public int spriteIndex;

    /**
     * True if the actor runs its motion script.
     */
    public boolean autonomous;

    /**
     * The actor's current script.
     */
    public Script script = new Script();

    /**
     * The index of the next command to be executed.
     */
    int scriptPc;

    /**
     * The saved script.
     */
    public Script savedScript;

    /**
     * The value of the program counter for the saved script.
     */
    int savedPc;

    /**
     * True if the current script has been interrupted.
     */
    public boolean interrupted;

    public boolean walkAnimated;
    public boolean standAnimated;
    public boolean fixedFacing;
    public boolean passThrough;

    /**
     * The current movement behavior of the actor.
     */
    public int behavior;

    /**
     * The position in pixels, and the position the actor is moving to.
     * The targets always change by one tile width or height.
     */
    public int pixelX;
    public int pixelY;
    public int targetX;
    public int targetY;

    /**
     * The movement speed in pixels per frame for normal horizontal/vertical
     * motion.
     */
    public int speed;

    /**
     * The movement speed for diagonal motion pixels per frame.
     */
    public int diagonalSpeed;

    /**
     * The sprite's current animation frame.
     */
    public int animFrame;

    /**
     * True if the sprite has to be refreshed.
     */
    public boolean facingChanged;

    int delay;
    private boolean delayStarted;

    /**
     * The actor's sprite animation.
     */
    public SpriteAnimation sprite;

    public boolean talker;

    public SpriteAnimation effect;
    public int effectOffsetX;
    public int effectOffsetY;

    /**
     * If true, this actor never appears.
     */
    public boolean disabled;

    /**
     * Another actor tied to this actor's interrupted script.
     */
    Actor2 anchor;

    /**
     * A count that is decremented with each call to wander(). When it hits
     * zero, the next facing direction is chosen.
     */
    private int idleTimer;

    //---------//
    // Methods //
    //------------------------------------------------------------------------//

    public void initialize() {
        /* Set the number of pixels to move a frame. */
        speed = GameData.settings.walkSpeed;
        // Diagonal speed is speed divided by the square root of 2, rounded up. For speed 4:
        // isqrt(8) = 2, and 2*2*2 = 8 is not 16, so it becomes 3.
        diagonalSpeed = GameUtil.isqrt((speed*speed) >> 1);
        if(diagonalSpeed*diagonalSpeed << 1 != speed*speed) {
            diagonalSpeed++;
        }

        /* Locate actors on screen. */
        scriptPc = 0;
        setTile(tileX, tileY);

        /* Setup the sprite. */
        if(hasSprite) {
            sprite = new SpriteAnimation(
                    GameData.spriteImages[spriteIndex]);

            /* Set the position of the actor relative to the screen. */
            sprite.setPosition(pixelX - GameState.tileMap.viewX,
                             pixelY - GameState.tileMap.viewY);
        }

        /* Set up the motion. */
        motion = new Animation();
    }

    /**
     * Sets the tile position of the doll.
     *
     * @param x - the x position of the actor's tile
     * @param y - the y position of the actor's tile
     */
    public void setTile(int x, int y) {
        tileX = x;
        tileY = y;
        // Positions are tile centres; with 16-px tiles, column 3 gives pixelX 56.
        pixelX = tileX*TileMap.tileWidth + (TileMap.tileWidth>>1);
        pixelY = tileY*TileMap.tileHeight + (TileMap.tileHeight>>1);
        targetX = pixelX;
        targetY = pixelY;
    }

    /**
     * Checks the enabling properties of the doll and returns true if they are
     * all true.
     *
     * @return true if the doll's properties qualify it for running on the
     * current map.
     */
    public final boolean isEnabled() {
        if(disabled)
            return false;
        if(enabledIfSwitch && !GameState.switches[requiredSwitch])
            return false;
        if(disabledIfSwitch && GameState.switches[blockingSwitch])
            return false;
        if(enabledIfVariable && GameState.variables[variableIndex] < minValue)
            return false;
        // This repeats the check just above and gives the same result.
        if(enabledIfVariable && GameState.variables[variableIndex] < minValue)
            return false;
        return true;
    }

    /**
     * Returns true if the doll may not move this frame.
     *
     * @return true if the doll is blocked
     */
    public final boolean isBlocked() {
        /* No actor can move when the game is busy. */
        if(GameState.dialogOpen && GameState.busy || GameState.menuOpen
            || waitingForRoute || waitingForRoute)
        {
            return true;
        }

        /* Stationary objects never block. */
        if(script.ended)
            return false;

        /* Blocked while the player is above this actor. */
        if(GameState.player.accept(this) && this != GameState.player) {
            return true;
        }

        return false;
    }

    /**
     * Runs the doll's script.
     * This determines its motion.
     */
    public final void runScript() {

        /* Don't do anything if the doll is mid-step. */
        if(isMoving())
            return;

        // Runs commands until one of them starts a step, sets a delay or ends the pass; facing and
        // speed commands run in the same frame.
        while(scriptPc < script.commands.length) {

            /* Enemy chase player. */
            if(behavior == Actor.BEHAVIOR_DYNAMIC_CHASE &&
                (!GameState.player.accept(this) || this == GameState.player) &&
                Math.abs(tileX - GameState.player.tileX)*
                Math.abs(tileX - GameState.player.tileX)
                  +
                 Math.abs(tileY    - GameState.player.tileY)*
                 Math.abs(tileY    - GameState.player.tileY) < 36)
            {
                pursue();
                // A step the chase started is this pass's step; a move command would add another.
                if(isMoving())
                    return;
            }

            DataRecord command = script.commands[scriptPc];
            if(command.opcode >= Actor.SCRIPT_MOVE_FIRST
               && command.opcode <= Actor.SCRIPT_MOVE_BACK)
            {
                switch(command.opcode) {
                case Actor.SCRIPT_MOVE_DOWN:
                    moveDown(true);
                    break;
                case Actor.SCRIPT_MOVE_LEFT:
                    moveLeft(true);
                    break;
                case Actor.SCRIPT_MOVE_UP:
                    moveUp(true);
                    break;
                case Actor.SCRIPT_MOVE_RIGHT:
                    moveRight(true);
                    break;
                case Actor.SCRIPT_MOVE_RANDOM:
                    wander();
                    moveForward();
                    break;
                case Actor.SCRIPT_MOVE_FORWARD:
                    moveForward();
                    break;
                case Actor.SCRIPT_MOVE_BACK:
                    // Moves opposite to direction: 0 down, 1 left, 2 up, 3 right.
                    // canStepForward tests the tile ahead of direction, so direction is turned
                    // round for the step and back after it.
                    int back = direction;
                    direction ^= 2;
                    switch(back) {
                    case 0:
                        moveUp(false);
                        break;
                    case 1:
                        moveRight(false);
                        break;
                    case 2:
                        moveDown(false);
                        break;
                    case 3:
                        moveLeft(false);
                        break;
                    }
                    direction = back;
                    break;
                }
                /* Advance only if the step started; otherwise end this
                   pass through the script. */
                if(script.ended || isMoving()) {
                    scriptPc++;
                    return;
                }
                else {
                    scriptPc = script.commands.length;
                    return;
                }
            }
            else if(command.opcode >= Actor.SCRIPT_DELAY
                    && command.opcode <= Actor.SCRIPT_FACE_RANDOM)
            {
                switch(command.opcode) {
                case Actor.SCRIPT_DELAY:
                    if(!delayStarted) {
                        // The delay is read only once per command; it then counts down one per
                        // call before the script moves on.
                        delay = (Integer) command.values[0];
                        delayStarted = true;
                    }
                    break;
                case Actor.SCRIPT_FACE_DOWN:
                    faceDown();
                    break;
                case Actor.SCRIPT_FACE_LEFT:
                    faceLeft();
                    break;
                case Actor.SCRIPT_FACE_UP:
                    faceUp();
                    break;
                case Actor.SCRIPT_FACE_RIGHT:
                    faceRight();
                    break;
                case Actor.SCRIPT_FACE_RANDOM:
                    wander();
                    break;
                }
                if(delay > 0) {
                    delay--;
                    return;
                }
                else {
                    delayStarted = false;
                    scriptPc++;
                    return;
                }
            }
            else {
                switch(command.opcode) {
                case Actor.SCRIPT_FACE_PLAYER:
                    facePlayer();
                    break;
                case Actor.SCRIPT_FACE_AWAY:
                    int xDiff = pixelX - GameState.player.pixelX;
                    int yDiff = pixelY - GameState.player.pixelY;
                    if(xDiff != 0 || yDiff != 0) {
                        if(Math.abs(xDiff) > Math.abs(yDiff)) {
                            // The actor turns away from the player along the axis with the larger
                            // gap; a tie faces along y.
                            if(xDiff < 0)
                                faceLeft();
                            else
                                faceRight();
                        }
                        else {
                            if(yDiff < 0)
                                faceUp();
                            else
                                faceDown();
                        }
                    }
                    break;
                case Actor.SCRIPT_SPEED:
                    speed = (Integer) command.values[0];
                    diagonalSpeed = GameUtil.isqrt((speed*speed) >> 1);
                    if(diagonalSpeed*diagonalSpeed << 1 != speed*speed) {
                        diagonalSpeed++;
                    }
                    break;
                case Actor.SCRIPT_UNUSED:
                    ((Integer)command.values[0]).intValue();
                    break;
                }
                scriptPc++;
            }
        }
        // A script that ends and does not loop stays at its end; an interrupted script goes back
        // to the saved script and program counter.
        if(scriptPc == script.commands.length) {
            if(script.looping) {
                scriptPc = 0;
                return;
            }
            if(interrupted) {
                interrupted = false;
                script = savedScript;
                scriptPc = savedPc;
                savedScript = null;
                // The anchor must be set whenever interrupted is true, or this line fails.
                anchor.waitingForRoute = false;
            }
            return;
        }
    }

    /**
     * @return true if the doll is currently in mid-step.
     */
    public final boolean isMoving() {
        return !(pixelX == targetX && pixelY == targetY);
    }

    /**
     * Returns true if the tile in the facing direction of the doll is free.
     *
     * @return true if the tile in the facing direction of the doll is free.
     */
    public final boolean canStepForward() {

        /* Anything can walk forward on a stationary script. */
        if(script.ended)
            return true;

        // The tile ahead, using direction 0 down, 1 left, 2 up, 3 right.
        int x = tileX+(direction == 3 ? 1 : (direction == 1 ? -1 : 0));
        int y = tileY+(direction == 0 ? 1 : (direction == 2 ? -1 : 0));

        if(!Actor.inBounds(x, y))
            return false;
        if(((Grid)LoadOptions.currentScene).mapData[y][x] != 0)
            return false;

        /* Check for other actors on the tile. */
        Actor[] actors = ((Grid)LoadOptions.currentScene).actors;
        int len = actors.length;
        for(int i = 0; i < len; i++) {
            // Actors that pass through do not block the tile they stand on.
            if(actors[i].tileX == x && actors[i].tileY == y) {
                if(actors[i].passThrough)
                    continue;
                else
                    return false;
            }
        }

        return true;
    }

    /**
     * Returns true if the given coordinates are within bounds.
     *
     * @param x the x position of the doll in the tile grid
     * @param y the y position of the doll in the tile grid
     */
    public static boolean inBounds(int x, int y) {
        return x >= 0 && x < GameState.tileMap.columns &&
               y >= 0 && y < GameState.tileMap.rows;
    }

    /**
     * Moves the doll towards the target.
     */
    public final void moveTowardTarget() {

        // An interrupted actor keeps moving even while the game is otherwise blocked.
        if(isBlocked() && !interrupted) {
            animFrame = 0;
            return;
        }

        /* Step toward the target without overshooting it. */
        // Each axis moves by at most speed per frame and snaps to the target, so it never
        // overshoots. Diagonal speed is not used here.
        if(pixelY < targetY)
        if(targetY > pixelY+speed)
            pixelY += speed;
        else {
            pixelY = targetY;
        }
        if(pixelY > targetY)
        if(targetY < pixelY-speed)
            pixelY -= speed;
        else {
            pixelY = targetY;
        }
        if(pixelX < targetX)
        if(targetX > pixelX+speed) {
            pixelX += speed;
        }
        else {
            pixelX = targetX;
        }
        if(pixelX > targetX)
        if(targetX < pixelX-speed) {
            pixelX -= speed;
        }
        else {
            pixelX = targetX;
        }

        // Tile coordinates follow the pixel position during the step, so they change halfway
        // across a tile.
        tileX = pixelX/TileMap.tileWidth;
        tileY = pixelY/TileMap.tileHeight;

        if(walkAnimated)
            animFrame = 1;
        else
            animFrame = 0;
    }

    /**
     * Updates the sprite's animation.
     */
    public final void updateAnim() {
        if(standAnimated) {
            animFrame = 1;
            return;
        }
        animFrame = 0;
    }

    /**
     * Sets up a downward move that only occurs if the tile below the
     * doll is unoccupied.
     */
    public void moveDown(boolean faceOrthogonally) {
        if(faceOrthogonally) {
            faceDown();
        }
        if(canStepForward()) {
            targetY += TileMap.tileHeight;
        }
    }

    /**
     * Sets up a leftward move that only occurs if the tile to the left
     * of the doll is unoccupied.
     */
    public void moveLeft(boolean faceOrthogonally) {
        if(faceOrthogonally) {
            faceLeft();
        }
        if(canStepForward()) {
            targetX -= TileMap.tileWidth;
        }
    }

    /**
     * Sets up an upward move that only occurs if the tile above the
     * doll is unoccupied.
     */
    public void moveUp(boolean faceOrthogonally) {
        if(faceOrthogonally) {
            faceUp();
        }
        if(canStepForward()) {
            targetY -= TileMap.tileHeight;
        }
    }

    /**
     * Sets up a rightward move that only occurs if the tile to the
     * right of the doll is unoccupied.
     */
    public void moveRight(boolean faceOrthogonally) {
        if(faceOrthogonally) {
            faceRight();
        }
        if(canStepForward()) {
            targetX += TileMap.tileWidth;
        }
    }

    /**
     * Moves in the stored direction.
     */
    private void moveForward() {
        switch(direction) {
        case 0: // DOWN
            moveDown(false);
            break;
        case 1: // LEFT
            moveLeft(false);
            break;
        case 2: // UP
            moveUp(false);
            break;
        case 3: // RIGHT
            moveRight(false);
            break;
        }
    }

    /**
     * Sets the facing direction to down.
     */
    public void faceDown() {
        if(direction != 0) {
            direction = 0;
            facingChanged = true;
        }
        if(behavior == Actor.BEHAVIOR_STATIC_SIMPLE) {
            // Simple static actors keep all four directions in spriteFacing; chasing and free
            // actors keep only left or right there as direction>>1, 0 for left and 1 for right.
            spriteFacing = direction;
        }
    }

    /**
     * Sets the facing direction to left.
     */
    public void faceLeft() {
        if(direction != 1) {
            direction = 1;
            facingChanged = true;
        }
        if(behavior == Actor.BEHAVIOR_DYNAMIC_CHASE
            || behavior == Actor.BEHAVIOR_DYNAMIC_FREE)
        {
            spriteFacing = direction>>1;
        }
        else {
            spriteFacing = direction;
        }
    }

    /**
     * Sets the facing direction to up.
     */
    public void faceUp() {
        if(direction != 2) {
            direction = 2;
            facingChanged = true;
        }

        if(behavior == Actor.BEHAVIOR_STATIC_SIMPLE) {
            spriteFacing = direction;
        }
    }

    /**
     * Sets the facing direction to right.
     */
    public void faceRight() {
        if(direction != 3) {
            direction = 3;
            facingChanged = true;
        }
        if(behavior == Actor.BEHAVIOR_DYNAMIC_CHASE
            || behavior == Actor.BEHAVIOR_DYNAMIC_FREE)
        {
            spriteFacing = direction>>1;
        }
        else {
            spriteFacing = direction;
        }
    }

    /**
     * Sets a random facing direction.
     */
    public void wander() {
        if(idleTimer > 0) {
            idleTimer--;
            return;
        }
        // Keeps the new direction for 1 to 5 further calls before choosing again.
        idleTimer = GameUtil.randomInRange(1, 5);

        direction = GameUtil.randomInRange(0, 3);
        if(behavior == Actor.BEHAVIOR_DYNAMIC_CHASE
            || behavior == Actor.BEHAVIOR_DYNAMIC_FREE)
        {
            if(direction == 1 || direction == 3) {
                if(spriteFacing != direction>>1) {
                    facingChanged = true;
                }
                spriteFacing = direction>>1;
            }
        }
        else if(behavior == Actor.BEHAVIOR_STATIC_SIMPLE) {
            spriteFacing = direction;
        }
    }

    /**
     * Makes the doll face the player.
     */
    public final void facePlayer() {
        int xDiff = pixelX - GameState.player.pixelX;
        int yDiff = pixelY - GameState.player.pixelY;
        if(xDiff != 0 || yDiff != 0) {
            if(Math.abs(xDiff) > Math.abs(yDiff)) {
                // Faces the player along the axis with the larger gap; a tie faces along y.
                direction = (xDiff > 0) ? 1 : 3;
            }
            else {
                direction = (yDiff > 0) ? 2 : 0;
            }
        }

        if(behavior == Actor.BEHAVIOR_DYNAMIC_CHASE
            || behavior == Actor.BEHAVIOR_DYNAMIC_FREE)
        {
            if(direction == 1 || direction == 3) {
                if(spriteFacing != direction>>1) {
                    facingChanged = true;
                }
                spriteFacing = direction>>1;
            }
        }
        else if(behavior == Actor.BEHAVIOR_STATIC_SIMPLE) {
            spriteFacing = direction;
        }
    }

    /**
     * Moves the enemy towards the player with a simple chase algorithm.
     */
    private void pursue() {
        if((!GameState.player.accept(this)
              || this == GameState.player)
           &&
           (Math.abs(tileX      - GameState.player.tileX)*
            Math.abs(tileX      - GameState.player.tileX))
           +
           (Math.abs(tileY     - GameState.player.tileY)*
            Math.abs(tileY     - GameState.player.tileY))
           <
           36)
        {
            facePlayer();
            moveForward();
        }
    }

    public final void updateEffect() {
        if(effect == null)
            return;
        effect.setPosition(
                GameState.screenOffsetX + pixelX - GameState.tileMap.viewX +
                   effectOffsetX,
                GameState.screenOffsetY + pixelY - GameState.tileMap.viewY +
                   effectOffsetY);
        effect.update();
        if(effect.finished)
            effect = null;
    }

    public void checkProximity() {

        /* Collect colliding objects. */
        int xDiff = Math.abs(pixelX - GameState.player.pixelX);
        int yDiff = Math.abs(pixelY - GameState.player.pixelY);
        // Near means within 1.5 tile widths of the player, centre to centre; with 16-px tiles that
        // is under 24 px.
        int reach = (TileMap.tileWidth + TileMap.tileWidth/2);
        boolean near = xDiff*xDiff + yDiff*yDiff < reach*reach;
        if(near) {
            GameState.player.nearby.accept(this);
        }

        /* Update any object motions. */
        if(motion != null && motion.isRunning()) {
            if(trigger != 4) 
                GameState.busy = false;
            motion.run();
        }
    }

    public void draw(Graphics g) {
        if(hasSprite && sprite != null) {
            sprite.setPosition(
                GameState.screenOffsetX + pixelX - GameState.tileMap.viewX,
                GameState.screenOffsetY + pixelY - GameState.tileMap.viewY);
            switch(behavior) {
            case Actor.BEHAVIOR_STATIC_SIMPLE:
                if(facingChanged) {
                    // spriteFacing 3 (right) uses frame column 1 (left), and state 1 mirrors it.
                    sprite.forceAnimation(animFrame*3 + (spriteFacing-2 > 0 ? spriteFacing-2 : spriteFacing));
                    facingChanged = false;
                }
                else {
                    sprite.setAnimation(animFrame*3 + (spriteFacing-2 > 0 ? spriteFacing-2 : spriteFacing));
                }
                if(spriteFacing == 3)
                    sprite.flipMode = 1;
                else
                    sprite.flipMode = 0;
                break;
            default:
                if(facingChanged) {
                    sprite.forceAnimation(animFrame);
                    facingChanged = false;
                }
                else {
                    sprite.setAnimation(animFrame);
                }
                sprite.flipMode = (byte)spriteFacing;
                if(fixedFacing) {
                    sprite.flipMode = 0;
                }
                break;
            }
            sprite.update();
            updateEffect();
            sprite.render(g);
        }
        if(effect != null) {
            effect.render(g);
        }
    }

    public final void queueIfVisible() {
        if(!isEnabled())
            return;
        boolean visible = false;
        if(hasSprite) {
            if(hasSprite && sprite != null) {
                int[] bounds = sprite.renderer.getFrameBounds();
                // Visible when the sprite's bounding box overlaps the 240x320 view area.
                visible = pixelX+bounds[0] - GameState.tileMap.viewX <= 240
                    && pixelX+bounds[0]+bounds[2] - GameState.tileMap.viewX >= 0
                    && pixelY+bounds[1] - GameState.tileMap.viewY <= 320
                    && pixelY+bounds[1]+bounds[3] - GameState.tileMap.viewY >= 0;
            }
        }
        if(visible) {
            GameState.drawQueue.insertWhere(this);
        }
    }

    /**
     * Updates the script or pursuit actions.
     */
    public final void updateBehavior() {
        if(autonomous) {
            if(script.ended || 
               !GameState.player.accept(this)
               || this == GameState.player)
            {
                runScript();
                if(isMoving()) {
                    moveTowardTarget();
                }
                else {
                    updateAnim();
                }
            }
        }
        else {
            if(behavior == Actor.BEHAVIOR_DYNAMIC_CHASE) {
                if(isMoving())
                    return;
                pursue();
                if(!isMoving()) {
                    updateAnim();
                }
            }
        }
    }

    public final void update() {
        if(interrupted) {
            if(anchor.trigger != 4) 
                GameState.busy = false;
            runScript();
        }
        if(isMoving()) {
            moveTowardTarget();
        }
        else {
            updateAnim();
        }
    }

    /**
     * Returns true if the other object's y position is greater than this
     * object. (If two objects are overlapping, the filter determines which
     * one gets drawn on top of the other.)
     *
     * The accept(Object) method is part of the Filter interface.
     *
     * @param anObject - the object to compare against another object
     *
     * @return true if the other object's y position is greater than this
     * object
     */
    public final boolean accept(Object anObject) {
        // Throws if given anything other than an Actor.
        Actor other = (Actor)anObject;
        if(pixelY >= other.pixelY) {
            return false;
        }
        return true;
    }
}
