package unnamed;

import cn.com.garrevel.GameCanvas;

/**
 * This runs one script's command list and can nest branch bodies in subRunner.
 */
public final class Animation {
    private int pc;
    private Actor2 owner;
    private DataRecord[] code;
    private Animation subRunner;
    /**
     * Each row is an inclusive pair of absolute command indices for one branch. For example, a row
     * of {12, 15} with baseOffset 10 copies local code[2..5] as a 4-instruction branch body.
     */
    private int[][] jumpTable;
    /**
     * This is the absolute index of code[0] in the owner's full command list. Jump targets in the
     * arguments are absolute, so each one has baseOffset subtracted before it indexes code.
     */
    private int baseOffset;
    private int resumePc;
    private boolean inFlag;
    /**
     * This flag is static, so it is shared by every runner. Opcode 7 on any runner ends whichever
     * function-call runner next reaches the end of its code.
     */
    private static boolean waiting;
    /**
     * The message box defaults kept aside while a choice box is built with its own rows and align.
     */
    private static int savedRows;
    private static byte savedAlign;
    public boolean pendingJump;
    private int delay;

    /**
     * A fresh subRunner replaces any nested run still in progress.
     */
    private void clear() {
        this.jumpTable = null;
        this.baseOffset = 0;
        this.resumePc = 0;
        this.subRunner = new Animation();
    }

    public final void start(Actor2 script) {
        this.clear();
        this.owner = script;
        this.code = script.parts;
        this.pc = 0;
    }

    /**
     * This is used for branch bodies. The caller sets baseOffset afterwards, because clear()
     * zeroes it.
     */
    private void start(Actor2 script, DataRecord[] subCommands) {
        this.clear();
        this.owner = script;
        this.code = subCommands;
        this.pc = 0;
    }

    /**
     * A runner counts as running while it holds code, including while it is blocked.
     */
    public final boolean isRunning() {
        if (this.code != null) {
            return true;
        }
        return false;
    }

    /**
     * Each call runs instructions until one blocks by returning false, a gate below returns, or
     * the code runs out. The nested branch runner always goes first, and while it is still running
     * this runner does not advance in that call. A runner needs start() before its first run(),
     * because only clear() creates subRunner.
     */
    public final void run() {
        while (true) {
            if (this.subRunner.isRunning()) {
                this.subRunner.run();
                if (this.subRunner.isRunning()) {
                    return;
                }
            }
            // These gates are checked after the nested runner, which checks them itself. A gate
            // set by one instruction stops the loop before the next instruction in the same call.
            if (LoadOptions.grid.finished) {
                return;
            }
            if (LoadOptions.grid.shaking) {
                return;
            }
            if (GameState.framesLoading) {
                return;
            }
            if (GameState.messageActive || GameState.menuActive || this.owner.dead || GameState.eventRunning) {
                return;
            }
            // Opcode 45 sets delay and advances, and the next loop pass already counts down. With
            // a delay of 3, this call and the next two return, and the following instruction runs
            // on the fourth call.
            if (this.delay > 0) {
                this.delay--;
                return;
            }
            boolean execute;
            if (this.code != null) {
                if (this.pc >= this.code.length) {
                    // A runner started by callFunction repeats its body from pc 0 until opcode 7
                    // has set waiting. Other runners finish at the end of their code.
                    if (this.inFlag) {
                        if (waiting) {
                            this.code = null;
                            waiting = false;
                        } else {
                            this.pc = 0;
                        }
                    } else {
                        this.code = null;
                    }
                    execute = false;
                } else {
                    switch (this.code[this.pc].index) {
                        case 1:
                            DialogBubble.defaultAlign = ((Byte) this.code[this.pc].values[0]).byteValue();
                            ((Byte) this.code[this.pc].values[1]).byteValue();
                            DialogBubble.defaultRows = ((Integer) this.code[this.pc].values[2]).intValue();
                            DialogBubble.defaultAutoClose = ((Boolean) this.code[this.pc].values[3]).booleanValue();
                            DialogBubble.defaultFixedPosition = ((Boolean) this.code[this.pc].values[4]).booleanValue();
                            DialogBubble.defaultX = ((Integer) this.code[this.pc].values[5]).intValue();
                            DialogBubble.defaultY = ((Integer) this.code[this.pc].values[6]).intValue();
                            DialogBubble.defaultWidth = ((Integer) this.code[this.pc].values[7]).intValue();
                            DialogBubble.defaultHeight = ((Integer) this.code[this.pc].values[8]).intValue();
                            execute = true;
                            break;
                        case 2: {
                            if (GameState.messageActive) {
                                execute = false;
                                break;
                            }
                            // Nothing in this case sets pendingJump. The box receives this runner,
                            // and the branch is taken only after pendingJump has been set from
                            // outside; until then each visit with no message open builds the
                            // choice box again. The chosen row comes from choiceIndex.
                            if (this.pendingJump) {
                                int i2 = GameState.messageBox.choiceIndex;
                                DataRecord[] instructionArr = new DataRecord[this.jumpTable[i2][1] - this.jumpTable[i2][0] + 1];
                                for (int i3 = 0; i3 < instructionArr.length; i3++) {
                                    instructionArr[i3] = this.code[this.jumpTable[i2][0] + i3 - this.baseOffset];
                                }
                                this.subRunner.start(this.owner, instructionArr);
                                this.subRunner.baseOffset = this.jumpTable[i2][0];
                                // pc stops on the end of the last option. That instruction runs
                                // after the branch body has finished.
                                this.pc = this.resumePc;
                                this.pendingJump = false;
                                execute = false;
                                break;
                            }
                            GameState.messageActive = true;
                            GameState.choiceActive = true;
                            // Each option takes three arguments after the count: the text at 3i+1,
                            // the start at 3i+2 and the end at 3i+3. With two options, the texts
                            // are at 1 and 4, the ranges at 2–3 and 5–6, and resumePc comes from
                            // args[6].
                            int count = ((Integer) this.code[this.pc].values[0]).intValue();
                            this.jumpTable = new int[count][2];
                            StringBuffer stringBuffer = new StringBuffer();
                            for (int i4 = 0; i4 < count; i4++) {
                                stringBuffer.append((String) this.code[this.pc].values[i4 * 3 + 1]);
                                if (i4 < count - 1) {
                                    stringBuffer.append('\n');
                                } else {
                                    this.resumePc = ((Integer) this.code[this.pc].values[i4 * 3 + 3]).intValue() - this.baseOffset;
                                }
                                this.jumpTable[i4][0] = ((Integer) this.code[this.pc].values[i4 * 3 + 2]).intValue();
                                this.jumpTable[i4][1] = ((Integer) this.code[this.pc].values[i4 * 3 + 3]).intValue();
                            }
                            // The DialogBubble constructor reads the static defaultRows value, so it
                            // equals the option count only while the box is built. It is then
                            // restored.
                            savedRows = DialogBubble.defaultRows;
                            DialogBubble.defaultRows = count;
                            GameState.messageBox = new DialogBubble(stringBuffer.toString(), this);
                            DialogBubble.defaultRows = savedRows;
                            execute = false;
                            break;
                        }
                        case 3:
                            execute = this.beginDialog();
                            break;
                        case 4: {
                            if (GameState.messageActive) {
                                execute = false;
                                break;
                            }
                            GameState.messageActive = true;
                            // When a flag is false, the static speakerName or portrait keeps the
                            // value left by the previous message.
                            if (((Boolean) this.code[this.pc].values[0]).booleanValue()) {
                                if (((Boolean) this.code[this.pc].values[1]).booleanValue()) {
                                    DialogBubble.nameLabel = (String) this.code[this.pc].values[2];
                                } else {
                                    DialogBubble.nameLabel = GameData.entities[((Integer) this.code[this.pc].values[3]).intValue()].name;
                                }
                            }
                            // A portrait is loaded only when both args[4] and args[5] are true.
                            if (((Boolean) this.code[this.pc].values[4]).booleanValue() && ((Boolean) this.code[this.pc].values[5]).booleanValue()) {
                                DialogBubble.portrait = MediaLoader.getImage(3, ((Integer) this.code[this.pc].values[6]).intValue());
                            }
                            DialogBubble.portraitAlign = ((Byte) this.code[this.pc].values[8]).byteValue();
                            DialogBubble.debugMode = !((Boolean) this.code[this.pc].values[9]).booleanValue();
                            DialogBubble.defaultCountdown = DialogBubble.countdown = ((Integer) this.code[this.pc].values[10]).intValue();
                            DialogBubble.debugAutoAdvance = ((Boolean) this.code[this.pc].values[11]).booleanValue();
                            String text = (String) this.code[this.pc].values[12];
                            GameState.messageBox = new DialogBubble(text);
                            execute = true;
                            break;
                        }
                        case 5:
                            execute = this.beginChoice();
                            break;
                        case 6:
                            execute = this.callFunction();
                            break;
                        case 7:
                            waiting = true;
                            execute = true;
                            break;
                        // An effect with no entry in the table is skipped. Otherwise its code runs
                        // in the nested runner from index 0, before the next instruction.
                        case 8: {
                            FrameSet effect = GameData.effects[((Integer) this.code[this.pc].values[0]).intValue()];
                            if (effect != null) {
                                this.subRunner.start(this.owner, effect.frames);
                            }
                            execute = true;
                            break;
                        }
                        // When this runner is the owner's animation, the next loop pass finds code
                        // null and stops.
                        case 9:
                            this.owner.motion.code = null;
                            execute = true;
                            break;
                        // Setting finished makes the gate at the top return on the next loop pass.
                        // The runner stays paused until that flag is cleared.
                        case 10:
                            LoadOptions.grid.finished = true;
                            LoadOptions.grid.bgColor = ((Integer) this.code[this.pc].values[0]).intValue();
                            LoadOptions.grid.duration = ((Integer) this.code[this.pc].values[1]).intValue();
                            execute = true;
                            break;
                        case 11:
                            LoadOptions.grid.shaking = true;
                            LoadOptions.grid.shakeRange = ((Integer) this.code[this.pc].values[0]).intValue();
                            // The shake range is capped at 3; there is no lower bound.
                            if (LoadOptions.grid.shakeRange > 3) {
                                LoadOptions.grid.shakeRange = 3;
                            }
                            LoadOptions.grid.shakeTime = ((Integer) this.code[this.pc].values[1]).intValue();
                            execute = true;
                            break;
                        case 12:
                            LoadOptions.grid.kind = ((Byte) this.code[this.pc].values[0]).byteValue();
                            execute = true;
                            break;
                        case 13: {
                            if (((Boolean) this.code[this.pc].values[0]).booleanValue()) {
                                int track = ((Integer) this.code[this.pc].values[1]).intValue();
                                ((Integer) this.code[this.pc].values[2]).intValue();
                                int volume = ((Integer) this.code[this.pc].values[3]).intValue();
                                // A track of -1 stops and unloads. A different track reloads. The
                                // same track only adjusts the volume when it differs.
                                if (track == -1) {
                                    GameState.music.stop();
                                    GameState.music.unload();
                                } else if (GameState.music.track != track) {
                                    GameState.music.stop();
                                    GameState.music.unload();
                                    GameState.music.play(track, volume);
                                } else if (GameState.music.volume != volume) {
                                    GameState.music.setVolume(volume);
                                }
                                // The track is recorded even when it is -1, so any later real
                                // track counts as a change. A later request with the same track
                                // and volume makes no music call, so music stopped by the else
                                // branch stays stopped.
                                GameState.music.track = track;
                                GameState.music.volume = volume;
                            } else {
                                GameState.music.stop();
                            }
                            execute = true;
                            break;
                        }
                        case 14: {
                            int id = ((Integer) this.code[this.pc].values[0]).intValue();
                            int i5 = ((Integer) this.code[this.pc].values[1]).intValue();
                            Actor actorById = this.findUnit(id);
                            actorById.effect = new SpriteAnimation(GameData.effectInfo[i5]);
                            actorById.effectOffsetX = GameData.effectInfo[i5].offsetX;
                            actorById.effectOffsetY = GameData.effectInfo[i5].offsetY;
                            actorById.effect.renderer.setLoopFrame(-1);
                            execute = true;
                            break;
                        }
                        // The extra pc++ plus the loop's own increment skip the next instruction.
                        // owner must be an Actor, or the cast throws ClassCastException.
                        case 15:
                            ((Actor) this.owner).disabled = true;
                            this.pc++;
                            execute = true;
                            break;
                        case 16:
                            GameState.switches[((Integer) this.code[this.pc].values[0]).intValue()] = ((Boolean) this.code[this.pc].values[1]).booleanValue();
                            execute = true;
                            break;
                        case 17:
                            execute = this.assignVariable();
                            break;
                        case 18: {
                            boolean var = ((Boolean) this.code[this.pc].values[0]).booleanValue();
                            boolean add = ((Boolean) this.code[this.pc].values[1]).booleanValue();
                            int num = ((Integer) this.code[this.pc].values[2]).intValue();
                            // The var flag chooses the sign and the add flag chooses literal or
                            // variable. For example, var=true, add=false, num=4 adds variables[4],
                            // and var=false, add=true subtracts 4. The total is clamped at 0.
                            if ((GameState.gold += var ? (add ? num : GameState.partyStats[num]) : (add ? -num : -GameState.partyStats[num])) < 0) {
                                GameState.gold = 0;
                            }
                            execute = true;
                            break;
                        }
                        case 19: {
                            int num2 = ((Integer) this.code[this.pc].values[0]).intValue();
                            boolean var2 = ((Boolean) this.code[this.pc].values[1]).booleanValue();
                            boolean add2 = ((Boolean) this.code[this.pc].values[2]).booleanValue();
                            int num3 = ((Integer) this.code[this.pc].values[3]).intValue();
                            // This uses the same encoding as the points opcode, and the counter is
                            // clamped at 0.
                            GameState.variableIds[num2] += var2 ? (add2 ? num3 : GameState.partyStats[num3]) : (add2 ? -num3 : -GameState.partyStats[num3]);
                            if (GameState.variableIds[num2] < 0) {
                                GameState.variableIds[num2] = 0;
                            }
                            execute = true;
                            break;
                        }
                        case 20: {
                            int id = ((Integer) this.code[this.pc].values[0]).intValue();
                            boolean var3 = ((Boolean) this.code[this.pc].values[1]).booleanValue();
                            boolean add3 = ((Boolean) this.code[this.pc].values[2]).booleanValue();
                            int num4 = ((Integer) this.code[this.pc].values[3]).intValue();
                            // This uses the same encoding, but item counts are not clamped and can
                            // go below 0.
                            GameState.switchIds[id] += var3 ? (add3 ? num4 : GameState.partyStats[num4]) : (add3 ? -num4 : -GameState.partyStats[num4]);
                            execute = true;
                            break;
                        }
                        case 21: {
                            int id2 = ((Integer) this.code[this.pc].values[0]).intValue();
                            boolean active = ((Boolean) this.code[this.pc].values[1]).booleanValue();
                            boolean redo = ((Boolean) this.code[this.pc].values[2]).booleanValue();
                            GameState.eventFlags[id2] = active;
                            if (redo) {
                                GameState.events[id2].load();
                            }
                            execute = true;
                            break;
                        }
                        case 22:
                            execute = this.adjustSlotArray();
                            break;
                        case 23:
                            execute = this.setSlotFlags();
                            break;
                        case 24:
                            execute = this.adjustSlotValue();
                            break;
                        case 25:
                            execute = this.adjustSlotLevel();
                            break;
                        case 26:
                            execute = this.adjustSlotCounter();
                            break;
                        case 27:
                            execute = this.updateSlotList();
                            break;
                        case 28: {
                            int id3 = ((Integer) this.code[this.pc].values[0]).intValue();
                            int index = ((Integer) this.code[this.pc].values[1]).intValue();
                            int value = ((Integer) this.code[this.pc].values[2]).intValue();
                            GameState.events[id3].partIds[index] = value;
                            execute = true;
                            break;
                        }
                        case 29: {
                            int id4 = ((Integer) this.code[this.pc].values[0]).intValue();
                            GameState.events[id4].name = (String) this.code[this.pc].values[1];
                            execute = true;
                            break;
                        }
                        case 30:
                            ((Integer) this.code[this.pc].values[0]).intValue();
                            ((Integer) this.code[this.pc].values[1]).intValue();
                            execute = true;
                            break;
                        case 31: {
                            int id5 = ((Integer) this.code[this.pc].values[0]).intValue();
                            GameState.events[id5].spriteIndex = ((Integer) this.code[this.pc].values[1]).intValue();
                            // A negative sprite index is stored but leaves the player's current
                            // sprite in place.
                            if (GameState.events[id5].spriteIndex >= 0) {
                                GameState.player.sprite = new SpriteAnimation(GameData.sprites[GameState.events[id5].spriteIndex]);
                                // Facings 1 and 3 put hp>>1 into bit 0 and keep the other
                                // bits. Facings 0 and 2 put it into bit 1 and keep bit 0. For
                                // example, facingBits 2 with hp 3 gives 3.
                                if (GameState.player.hp == 1) {
                                    GameState.player.facingBits = GameState.player.facingBits >> 1 << 1 | GameState.player.hp >> 1;
                                }
                                if (GameState.player.hp == 3) {
                                    GameState.player.facingBits = GameState.player.facingBits >> 1 << 1 | GameState.player.hp >> 1;
                                }
                                if (GameState.player.hp == 2) {
                                    GameState.player.facingBits = GameState.player.facingBits & 1 | GameState.player.hp >> 1 << 1;
                                }
                                if (GameState.player.hp == 0) {
                                    GameState.player.facingBits = GameState.player.facingBits & 1 | GameState.player.hp >> 1 << 1;
                                }
                                // The frame packs the animation frame above the two facing bits. For
                                // example, animFrame 1 with facingBits 3 gives frame 7.
                                GameState.player.sprite.setFrame(GameState.player.animFrame << 2 | GameState.player.facingBits);
                                GameState.player.sprite.setOffset(GameState.player.pixelX, GameState.player.pixelY);
                            }
                            execute = true;
                            break;
                        }
                        case 32:
                            execute = this.resetSlots();
                            break;
                        case 33: {
                            // With direct set, the scene and coordinates are literals; otherwise
                            // they are indices into GameState.partyStats. A negative direction
                            // keeps the player's current facing.
                            int prevScene = GameState.sceneId;
                            boolean direct = ((Boolean) this.code[this.pc].values[0]).booleanValue();
                            int nextScene = ((Integer) this.code[this.pc].values[1]).intValue();
                            int nextX = ((Integer) this.code[this.pc].values[2]).intValue();
                            int nextY = ((Integer) this.code[this.pc].values[3]).intValue();
                            byte nextDir = ((Byte) this.code[this.pc].values[4]).byteValue();
                            // sceneId is assigned before the purchase check, so the refused path
                            // below has to write prevScene back.
                            GameState.sceneId = direct ? nextScene : GameState.partyStats[nextScene];
                            System.out.println(new StringBuffer().append("GlobalControl.sceneNextId = ").append(GameState.sceneId).toString());
                            System.out.println(new StringBuffer().append("x = ").append(nextX).toString());
                            System.out.println(new StringBuffer().append("y = ").append(nextY).toString());
                            if (GameState.sceneId == 3) {
                                System.out.println("\u5267\u60c5\u70b9");
                                if (SmsPayCanvas.isPaid((byte) 0)) {
                                    System.out.println("\u5df2\u7ecf\u4ed8\u8d39");
                                    GameState.spawnX = direct ? nextX : GameState.partyStats[nextX];
                                    GameState.spawnY = direct ? nextY : GameState.partyStats[nextY];
                                    GameState.spawnDir = nextDir < 0 ? GameState.player.hp : (int) nextDir;
                                } else {
                                    System.out.println("\u6ca1\u6709\u4ed8\u8d39");
                                    if (!SmsPayCanvas.purchase((byte) 0)) {
                                        System.out.println("\u4ed8\u8d39\u5931\u8d25");
                                        System.out.println(new StringBuffer().append("sceneId = ").append(prevScene).toString());
                                        // purchase refused: stay in the previous scene at a fixed tile
                                        GameState.sceneId = prevScene;
                                        GameState.player.facing = 27;
                                        GameState.player.posY = 26;
                                        System.out.println(new StringBuffer().append("GlobalControl.game_Player.x = ").append(GameState.player.posY).toString());
                                        System.out.println(new StringBuffer().append("GlobalControl.game_Player.y = ").append(GameState.player.facing).toString());
                                        // This places the player on the tile centre. For example,
                                        // tile 26 with a tileWidth of 16 gives 26*16+8 = 424.
                                        GameState.player.pixelX = GameState.player.posY * TileMap.tileWidth + (TileMap.tileWidth >> 1);
                                        GameState.player.pixelY = GameState.player.facing * TileMap.tileHeight + (TileMap.tileHeight >> 1);
                                        GameState.player.targetX = GameState.player.pixelX;
                                        GameState.player.targetY = GameState.player.pixelY;
                                        KeyState.reset();
                                        // This path advances past the instruction, unlike a
                                        // completed scene change, which returns false below.
                                        execute = true;
                                        break;
                                    }
                                    System.out.println("\u4ed8\u8d39\u6210\u529f");
                                    GameState.spawnX = direct ? nextX : GameState.partyStats[nextX];
                                    GameState.spawnY = direct ? nextY : GameState.partyStats[nextY];
                                    GameState.spawnDir = nextDir < 0 ? GameState.player.hp : (int) nextDir;
                                }
                            } else if (GameState.sceneId == 34 && nextX == 1 && nextY == 1) {
                                GameState.spawnX = direct ? 5 : GameState.partyStats[5];
                                GameState.spawnY = direct ? 97 : GameState.partyStats[97];
                                GameState.spawnDir = nextDir < 0 ? GameState.player.hp : (int) nextDir;
                            } else {
                                GameState.spawnX = direct ? nextX : GameState.partyStats[nextX];
                                GameState.spawnY = direct ? nextY : GameState.partyStats[nextY];
                                GameState.spawnDir = nextDir < 0 ? GameState.player.hp : (int) nextDir;
                            }
                            // pc stays on this instruction, so it is still current on the next
                            // call.
                            execute = false;
                            break;
                        }
                        case 34: {
                            int id6 = ((Integer) this.code[this.pc].values[0]).intValue();
                            int type = ((Integer) this.code[this.pc].values[1]).intValue();
                            // Type 0 takes literal coordinates and type 1 takes variable indices.
                            // Other types only advance.
                            switch (type) {
                                case 0:
                                case 1: {
                                    int nextX2 = ((Integer) this.code[this.pc].values[2]).intValue();
                                    int nextY2 = ((Integer) this.code[this.pc].values[3]).intValue();
                                    byte dir = ((Byte) this.code[this.pc].values[4]).byteValue();
                                    this.findUnit(id6).setTile(type == 0 ? nextX2 : GameState.partyStats[nextX2], type == 0 ? nextY2 : GameState.partyStats[nextY2]);
                                    this.findUnit(id6).hp = dir < 0 ? this.findUnit(id6).hp : (int) dir;
                                    break;
                                }
                                case 2: {
                                    // This stored id is one higher than findUnit expects. For
                                    // example, a stored 0 means -1, the owner.
                                    int id7 = ((Integer) this.code[this.pc].values[2]).intValue() - 1;
                                    byte dir2 = ((Byte) this.code[this.pc].values[3]).byteValue();
                                    // The second unit's tile is saved before it is overwritten, so
                                    // the two units swap places.
                                    int tx = this.findUnit(id7).posY;
                                    int ty = this.findUnit(id7).facing;
                                    this.findUnit(id7).setTile(this.findUnit(id6).posY, this.findUnit(id6).facing);
                                    this.findUnit(id6).setTile(tx, ty);
                                    this.findUnit(id6).hp = dir2 < 0 ? this.findUnit(id6).hp : (int) dir2;
                                    break;
                                }
                                default:
                                    break;
                            }
                            execute = true;
                            break;
                        }
                        // Following a unit does not block. Scrolling sets eventRunning, which
                        // makes every runner return at the top until something else clears it.
                        // Both paths require the current scene to be a Grid.
                        case 35: {
                            if (GameState.eventRunning) {
                                execute = false;
                                break;
                            }
                            if (((Boolean) this.code[this.pc].values[0]).booleanValue()) {
                                int id8 = ((Integer) this.code[this.pc].values[1]).intValue();
                                Grid map = (Grid) LoadOptions.grid;
                                Actor follower = this.findUnit(id8);
                                map.follower = follower;
                                execute = true;
                                break;
                            }
                            Grid map = (Grid) LoadOptions.grid;
                            // Targets are given in tiles and converted to pixels. For example,
                            // tile 5 with a tileWidth of 16 gives 80.
                            int targetX = ((Integer) this.code[this.pc].values[1]).intValue() * TileMap.tileWidth;
                            int targetY = ((Integer) this.code[this.pc].values[2]).intValue() * TileMap.tileHeight;
                            int speed = ((Integer) this.code[this.pc].values[3]).intValue();
                            map.follower = null;
                            map.originX = targetX;
                            map.originY = targetY;
                            map.scrollSpeed = speed;
                            GameState.eventRunning = true;
                            execute = true;
                            break;
                        }
                        case 36:
                            execute = this.moveUnit();
                            break;
                        case 37:
                            this.owner.dead = true;
                            execute = true;
                            break;
                        case 38:
                            execute = this.startFight();
                            break;
                        case 39:
                            execute = this.loadFrames();
                            break;
                        case 40:
                            GameCanvas.scene = new MainMenu(new SaveMenu(GameCanvas.scene, (byte) 6));
                            execute = true;
                            break;
                        case 41:
                            GameState.fastMode = true;
                            execute = true;
                            break;
                        case 42:
                            execute = true;
                            break;
                        case 43:
                            GameState.music.stop();
                            GameState.music.unload();
                            LoadOptions.grid = null;
                            LoadOptions.previousScene = null;
                            GameCanvas.scene = new MainMenu(new MenuScreen());
                            // The scene is gone: the runner stops here (continuing would read the
                            // null scene at the top of the loop).
                            execute = false;
                            break;
                        // In mode 1 only unit id 0 drives the scene animator, and it requires an
                        // IntroScene. Other modes only advance.
                        case 44: {
                            switch (GameState.mode) {
                                case 0: {
                                    int id9 = ((Integer) this.code[this.pc].values[0]).intValue();
                                    this.findUnit(id9).sprite.renderer.setAnimation(((Integer) this.code[this.pc].values[1]).intValue());
                                    this.findUnit(id9).sprite.renderer.setLoopFrame(((Integer) this.code[this.pc].values[2]).intValue());
                                    break;
                                }
                                case 1:
                                    if (((Integer) this.code[this.pc].values[0]).intValue() == 0) {
                                        ((IntroScene) LoadOptions.grid).storyScene.renderer.setAnimation(((Integer) this.code[this.pc].values[1]).intValue());
                                        ((IntroScene) LoadOptions.grid).storyScene.renderer.setLoopFrame(((Integer) this.code[this.pc].values[2]).intValue());
                                    }
                                    break;
                                default:
                                    break;
                            }
                            execute = true;
                            break;
                        }
                        case 45:
                            if (this.delay <= 0) {
                                this.delay = ((Integer) this.code[this.pc].values[0]).intValue();
                            }
                            execute = true;
                            break;
                        case 46:
                            execute = this.openTalk();
                            break;
                        // A hidden unit is removed from the animation list. A visible unit is
                        // rebuilt only when its sprite index changes.
                        case 47: {
                            int id10 = ((Integer) this.code[this.pc].values[0]).intValue();
                            boolean visible = ((Boolean) this.code[this.pc].values[1]).booleanValue();
                            int mark = ((Integer) this.code[this.pc].values[2]).intValue();
                            this.findUnit(id10).hasSprite = visible;
                            if (this.findUnit(id10).hasSprite) {
                                if (this.findUnit(id10).spriteIndex != mark) {
                                    this.findUnit(id10).spriteIndex = mark;
                                    this.findUnit(id10).initialize();
                                }
                            } else {
                                GameState.messageList.remove(this.findUnit(id10));
                            }
                            execute = true;
                            break;
                        }
                        case 49:
                            execute = this.setTileFlags();
                            break;
                        case 50: {
                            if (GameState.menuActive) {
                                execute = false;
                                break;
                            }
                            GameState.menuActive = true;
                            if (((Boolean) this.code[this.pc].values[0]).booleanValue()) {
                                if (((Boolean) this.code[this.pc].values[1]).booleanValue()) {
                                    DialogBubble.nameLabel = (String) this.code[this.pc].values[2];
                                } else {
                                    DialogBubble.nameLabel = GameData.entities[((Integer) this.code[this.pc].values[3]).intValue()].name;
                                }
                            }
                            if (((Boolean) this.code[this.pc].values[4]).booleanValue()) {
                                DialogBubble.portrait = MediaLoader.getImage(3, ((Integer) this.code[this.pc].values[5]).intValue());
                            }
                            DialogBubble.portraitAlign = ((Byte) this.code[this.pc].values[6]).byteValue();
                            byte first = ((Byte) this.code[this.pc].values[8]).byteValue();
                            byte second = ((Byte) this.code[this.pc].values[9]).byteValue();
                            String text = (String) this.code[this.pc].values[10];
                            GameState.messageBox = new DialogBubble(text, first, second, this.findUnit(((Integer) this.code[this.pc].values[7]).intValue()));
                            execute = true;
                            break;
                        }
                        case 51: {
                            if (GameState.messageActive) {
                                execute = false;
                                break;
                            }
                            GameState.messageActive = true;
                            if (((Boolean) this.code[this.pc].values[0]).booleanValue()) {
                                if (((Boolean) this.code[this.pc].values[1]).booleanValue()) {
                                    DialogBubble.nameLabel = (String) this.code[this.pc].values[2];
                                } else {
                                    DialogBubble.nameLabel = GameData.entities[((Integer) this.code[this.pc].values[3]).intValue()].name;
                                }
                            }
                            if (((Boolean) this.code[this.pc].values[4]).booleanValue()) {
                                DialogBubble.portrait = MediaLoader.getImage(3, ((Integer) this.code[this.pc].values[5]).intValue());
                            }
                            DialogBubble.portraitAlign = ((Byte) this.code[this.pc].values[6]).byteValue();
                            // Here debugMode and the countdowns are set after the box is built.
                            // Unlike opcode 4, the constructor therefore sees the values left by
                            // the previous message.
                            String text = (String) this.code[this.pc].values[10];
                            GameState.messageBox = new DialogBubble(text);
                            // The countdown and GameState.loaded are only updated when skip is
                            // false.
                            boolean skip = ((Boolean) this.code[this.pc].values[7]).booleanValue();
                            DialogBubble.debugMode = !skip;
                            if (!skip) {
                                DialogBubble.countdown = DialogBubble.defaultCountdown = ((Integer) this.code[this.pc].values[8]).intValue();
                                GameState.loaded = ((Boolean) this.code[this.pc].values[9]).booleanValue();
                            }
                            execute = true;
                            break;
                        }
                        // These opcodes advance without any other effect.
                        case 100:
                            execute = true;
                            break;
                        // An unknown opcode blocks without advancing, so the runner stays on it on
                        // every call.
                        default:
                            execute = false;
                            break;
                    }
                }
            } else {
                execute = false;
            }
            // A blocking instruction leaves pc where it was. That instruction, or the one a branch
            // handler moved pc to, runs first on the next call.
            if (!execute) {
                return;
            }
            // a pending branch keeps the program counter until its result is known
            if (!this.pendingJump) {
                this.pc++;
            }
        }
    }

    /**
     * -2 is the player and -1 is the owner, which must be an Actor. Other ids need the current
     * scene to be a Grid. The first actor with a matching id wins, and null is returned when none
     * matches.
     */
    private Actor findUnit(int id) {
        switch (id) {
            case -2:
                return GameState.player;
            case -1:
                return (Actor) this.owner;
            default:
                Actor[] actors = ((Grid) LoadOptions.grid).sprites;
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].index == id) {
                        return actors[i];
                    }
                }
                return null;
        }
    }

    /**
     * The prompt is a two-way choice. The left branch is at args[2..3] and the right branch at
     * args[5..6], and the runner resumes at the right branch's end.
     */
    private boolean beginDialog() {
        Animation anim = this;
        if (GameState.messageActive) {
            return false;
        }
        if (anim.pendingJump) {
            int i = GameState.messageBox.choiceIndex;
            DataRecord[] instructionArr = new DataRecord[((anim.jumpTable[i][1] - anim.jumpTable[i][0]) + 1)];
            for (int i2 = 0; i2 < instructionArr.length; i2++) {
                instructionArr[i2] = anim.code[(anim.jumpTable[i][0] + i2) - anim.baseOffset];
            }
            anim.subRunner.start(anim.owner, instructionArr);
            anim.subRunner.baseOffset = anim.jumpTable[i][0];
            anim.pc = anim.resumePc;
            anim.pendingJump = false;
            return false;
        }
        GameState.messageActive = true;
        GameState.dialogActive = true;
        // Both rows are absolute pairs.
        anim.jumpTable = new int[2][2];
        anim.jumpTable[0][0] = ((Integer) anim.code[anim.pc].values[2]).intValue();
        anim.jumpTable[0][1] = ((Integer) anim.code[anim.pc].values[3]).intValue();
        anim.jumpTable[1][0] = ((Integer) anim.code[anim.pc].values[5]).intValue();
        anim.jumpTable[1][1] = ((Integer) anim.code[anim.pc].values[6]).intValue();
        anim.resumePc = anim.jumpTable[1][1] - anim.baseOffset;
        savedRows = DialogBubble.defaultRows;
        savedAlign = DialogBubble.defaultAlign;
        // The constructor reads the static rows and align values, so a one-row, align-1 layout is
        // forced only while the box is built. The saved values are put back afterwards.
        DialogBubble.defaultRows = 1;
        DialogBubble.defaultAlign = (byte) 1;
        GameState.messageBox = new DialogBubble((String) anim.code[anim.pc].values[0]);
        GameState.messageBox.choiceLeft = (String) anim.code[anim.pc].values[1];
        GameState.messageBox.choiceRight = (String) anim.code[anim.pc].values[4];
        DialogBubble.defaultRows = savedRows;
        DialogBubble.defaultAlign = savedAlign;
        anim.pendingJump = true;
        return false;
    }

    /**
     * The kind is args[0]. Operands are at args[6] and args[7], and for kinds 1 and 2 the
     * comparison is at args[8]: 0 ==, 1 >, 2 <, 3 >=, 4 <=, 5 !=.
     */
    private boolean evaluateCondition() {
        int id = ((Integer) this.code[this.pc].values[0]).intValue();
        switch (id) {
            case 0:
                if (GameState.switches[((Integer) this.code[this.pc].values[6]).intValue()] == ((Boolean) this.code[this.pc].values[7]).booleanValue()) {
                    return true;
                }
                return false;
            case 1:
                switch (((Byte) this.code[this.pc].values[8]).byteValue()) {
                    case 0:
                        if (GameState.partyStats[((Integer) this.code[this.pc].values[6]).intValue()] == ((Integer) this.code[this.pc].values[7]).intValue()) {
                            return true;
                        }
                        return false;
                    case 1:
                        if (GameState.partyStats[((Integer) this.code[this.pc].values[6]).intValue()] > ((Integer) this.code[this.pc].values[7]).intValue()) {
                            return true;
                        }
                        return false;
                    case 2:
                        if (GameState.partyStats[((Integer) this.code[this.pc].values[6]).intValue()] < ((Integer) this.code[this.pc].values[7]).intValue()) {
                            return true;
                        }
                        return false;
                    case 3:
                        if (GameState.partyStats[((Integer) this.code[this.pc].values[6]).intValue()] >= ((Integer) this.code[this.pc].values[7]).intValue()) {
                            return true;
                        }
                        return false;
                    case 4:
                        if (GameState.partyStats[((Integer) this.code[this.pc].values[6]).intValue()] <= ((Integer) this.code[this.pc].values[7]).intValue()) {
                            return true;
                        }
                        return false;
                    case 5:
                        if (GameState.partyStats[((Integer) this.code[this.pc].values[6]).intValue()] != ((Integer) this.code[this.pc].values[7]).intValue()) {
                            return true;
                        }
                        return false;
                    // Any other comparison code falls back to whether member args[6] is active.
                    default:
                        return GameState.eventFlags[((Integer) this.code[this.pc].values[6]).intValue()];
                }
            // This is the same as kind 1, but args[7] names a variable instead of a literal.
            case 2:
                switch (((Byte) this.code[this.pc].values[8]).byteValue()) {
                    case 0:
                        if (GameState.partyStats[((Integer) this.code[this.pc].values[6]).intValue()] == GameState.partyStats[((Integer) this.code[this.pc].values[7]).intValue()]) {
                            return true;
                        }
                        return false;
                    case 1:
                        if (GameState.partyStats[((Integer) this.code[this.pc].values[6]).intValue()] > GameState.partyStats[((Integer) this.code[this.pc].values[7]).intValue()]) {
                            return true;
                        }
                        return false;
                    case 2:
                        if (GameState.partyStats[((Integer) this.code[this.pc].values[6]).intValue()] < GameState.partyStats[((Integer) this.code[this.pc].values[7]).intValue()]) {
                            return true;
                        }
                        return false;
                    case 3:
                        if (GameState.partyStats[((Integer) this.code[this.pc].values[6]).intValue()] >= GameState.partyStats[((Integer) this.code[this.pc].values[7]).intValue()]) {
                            return true;
                        }
                        return false;
                    case 4:
                        if (GameState.partyStats[((Integer) this.code[this.pc].values[6]).intValue()] <= GameState.partyStats[((Integer) this.code[this.pc].values[7]).intValue()]) {
                            return true;
                        }
                        return false;
                    case 5:
                        if (GameState.partyStats[((Integer) this.code[this.pc].values[6]).intValue()] != GameState.partyStats[((Integer) this.code[this.pc].values[7]).intValue()]) {
                            return true;
                        }
                        return false;
                    default:
                        return GameState.eventFlags[((Integer) this.code[this.pc].values[6]).intValue()];
                }
            case 3:
                return GameState.eventFlags[((Integer) this.code[this.pc].values[6]).intValue()];
            case 4:
                // the member's current name, the one opcode 29 changes
                return GameState.events[((Integer) this.code[this.pc].values[6]).intValue()].name.equals(this.code[this.pc].values[7]);
            case 5: {
                ChainList extras = GameState.events[((Integer) this.code[this.pc].values[6]).intValue()].skills;
                for (int i = 0; i < extras.getSize(); i++) {
                    if (((Integer) extras.get(i)).intValue() == ((Integer) this.code[this.pc].values[7]).intValue()) {
                        return true;
                    }
                }
                return false;
            }
            case 6: {
                int[] iArr = GameState.events[((Integer) this.code[this.pc].values[6]).intValue()].partIds;
                for (int i3 = 0; i3 < iArr.length; i3++) {
                    if (iArr[i3] == ((Integer) this.code[this.pc].values[7]).intValue()) {
                        return true;
                    }
                }
                return false;
            }
            case 7: {
                boolean[] zArr = GameState.events[((Integer) this.code[this.pc].values[6]).intValue()].marked;
                for (int i4 = 0; i4 < zArr.length; i4++) {
                    if (zArr[((Integer) this.code[this.pc].values[7]).intValue()]) {
                        return true;
                    }
                }
                return false;
            }
            case 8:
                if (findUnit(((Integer) this.code[this.pc].values[6]).intValue()).hp == ((Byte) this.code[this.pc].values[7]).byteValue()) {
                    return true;
                }
                return false;
            // Kind 9 reads its comparison from args[7]: 0 means points >= args[6] and 1 means
            // points <= args[6].
            case 9:
                switch (((Byte) this.code[this.pc].values[7]).byteValue()) {
                    case 0:
                        if (GameState.gold >= ((Integer) this.code[this.pc].values[6]).intValue()) {
                            return true;
                        }
                        return false;
                    case 1:
                        if (GameState.gold <= ((Integer) this.code[this.pc].values[6]).intValue()) {
                            return true;
                        }
                        return false;
                    default:
                        break;
                }
                // other comparisons fall through to the counter check
            case 10: {
                int[] iArr2 = GameState.variableIds;
                for (int i5 = 0; i5 < iArr2.length; i5++) {
                    if (iArr2[((Integer) this.code[this.pc].values[6]).intValue()] > 0) {
                        return true;
                    }
                }
                return false;
            }
            // This is true when the item count at args[6] is positive.
            case 11: {
                int[] iArr3 = GameState.switchIds;
                for (int i6 = 0; i6 < iArr3.length; i6++) {
                    if (iArr3[((Integer) this.code[this.pc].values[6]).intValue()] > 0) {
                        return true;
                    }
                }
                return false;
            }
            case 12: {
                // Each button index 0–18 maps to one key mask, and any other index is false.
                int button = ((Integer) this.code[this.pc].values[6]).intValue();
                switch (button) {
                    case 0:
                        return KeyState.consumeKey(32768);
                    case 1:
                        return KeyState.consumeKey(65536);
                    case 2:
                        return KeyState.consumeKey(16384);
                    case 3:
                        return KeyState.consumeKey(4096);
                    case 4:
                        return KeyState.consumeKey(8192);
                    case 5:
                        return KeyState.consumeKey(1024);
                    case 6:
                        return KeyState.consumeKey(2048);
                    case 7:
                        return KeyState.consumeKey(2);
                    case 8:
                        return KeyState.consumeKey(4);
                    case 9:
                        return KeyState.consumeKey(8);
                    case 10:
                        return KeyState.consumeKey(16);
                    case 11:
                        return KeyState.consumeKey(32);
                    case 12:
                        return KeyState.consumeKey(64);
                    case 13:
                        return KeyState.consumeKey(128);
                    case 14:
                        return KeyState.consumeKey(256);
                    case 15:
                        return KeyState.consumeKey(512);
                    case 16:
                        return KeyState.consumeKey(1);
                    case 17:
                        return KeyState.consumeKey(262144);
                    case 18:
                        return KeyState.consumeKey(524288);
                    default:
                        return false;
                }
            }
            default:
                return false;
        }
    }

    /**
     * On the first visit this records the branches and sets pendingJump. Because it returns true
     * without advancing, the same call evaluates the condition at once unless a gate returns
     * first.
     */
    private boolean beginChoice() {
        DataRecord[] instructionArr;
        if (this.pendingJump) {
            if (((Boolean) this.code[this.pc].values[1]).booleanValue()) {
                // With an else part, row 0 runs when the condition holds and row 1 runs when it
                // does not. Without an else part, only row 0 exists, and a false condition jumps
                // straight to its end.
                int i = evaluateCondition() ? 0 : 1;
                instructionArr = new DataRecord[((this.jumpTable[i][1] - this.jumpTable[i][0]) + 1)];
                for (int i2 = 0; i2 < instructionArr.length; i2++) {
                    instructionArr[i2] = this.code[(this.jumpTable[i][0] + i2) - this.baseOffset];
                }
                this.subRunner.start(this.owner, instructionArr);
                this.subRunner.baseOffset = this.jumpTable[i][0];
                this.pc = this.resumePc;
            } else {
                int i = evaluateCondition() ? 0 : 1;
                if (i == 0) {
                    instructionArr = new DataRecord[((this.jumpTable[0][1] - this.jumpTable[0][0]) + 1)];
                    for (int i4 = 0; i4 < instructionArr.length; i4++) {
                        instructionArr[i4] = this.code[(this.jumpTable[0][0] + i4) - this.baseOffset];
                    }
                    this.subRunner.start(this.owner, instructionArr);
                    this.subRunner.baseOffset = this.jumpTable[0][0];
                    this.pc = this.resumePc;
                } else {
                    // Starting with null code leaves the nested runner idle. The if-body is
                    // skipped entirely.
                    this.subRunner.start(this.owner, null);
                    this.subRunner.baseOffset = this.baseOffset;
                    this.pc = this.resumePc;
                }
            }
            // Returning true lets the loop add one to resumePc. The instruction at the branch end
            // is therefore stepped over here, unlike the dialog, fight and talk branches, which
            // stop on it.
            this.pendingJump = false;
            return true;
        }
        this.jumpTable = new int[2][2];
        this.jumpTable[0][0] = ((Integer) this.code[this.pc].values[2]).intValue();
        this.jumpTable[0][1] = ((Integer) this.code[this.pc].values[3]).intValue();
        this.jumpTable[1][0] = ((Integer) this.code[this.pc].values[4]).intValue();
        this.jumpTable[1][1] = ((Integer) this.code[this.pc].values[5]).intValue();
        // The resume point is the end of the else branch when there is one, otherwise the end of
        // the if branch.
        if (((Boolean) this.code[this.pc].values[1]).booleanValue()) {
            this.resumePc = ((Integer) this.code[this.pc].values[5]).intValue() - this.baseOffset;
        } else {
            this.resumePc = ((Integer) this.code[this.pc].values[3]).intValue() - this.baseOffset;
        }
        this.pendingJump = true;
        return true;
    }

    /**
     * The function body is the absolute range args[0]..args[1], run in the nested runner, which
     * loops until opcode 7. This runner returns false and waits on the body's last index until the
     * nested runner stops.
     */
    private boolean callFunction() {
        DataRecord[] instructionArr = new DataRecord[((((Integer) this.code[this.pc].values[1]).intValue() - ((Integer) this.code[this.pc].values[0]).intValue()) + 1)];
        for (int i = 0; i < instructionArr.length; i++) {
            instructionArr[i] = this.code[(((Integer) this.code[this.pc].values[0]).intValue() + i) - this.baseOffset];
        }
        this.subRunner.start(this.owner, instructionArr);
        this.subRunner.baseOffset = ((Integer) this.code[this.pc].values[0]).intValue();
        // clear() resets the branch state but not inFlag or delay.
        this.subRunner.inFlag = true;
        waiting = false;
        this.pc = ((Integer) this.code[this.pc].values[1]).intValue() - this.baseOffset;
        return false;
    }

    /**
     * args[0] is the target variable, args[1] the operation (0 set, 1 add, 2 sub, 3 mul, 4 div, 5
     * mod) and args[2] the source. An unknown source yields 0.
     */
    private boolean assignVariable() {
        Animation animation = this;
        int source = ((Integer) animation.code[animation.pc].values[2]).intValue();
        int value = 0;
        switch (source) {
            case 0:
                value = ((Integer) animation.code[animation.pc].values[3]).intValue();
                break;
            case 1:
                value = GameState.partyStats[((Integer) animation.code[animation.pc].values[3]).intValue()];
                break;
            case 2:
                value = GameUtil.randomInRange(((Integer) animation.code[animation.pc].values[3]).intValue(), ((Integer) animation.code[animation.pc].values[4]).intValue());
                break;
            case 3: {
                int id = ((Integer) animation.code[animation.pc].values[3]).intValue();
                value = GameState.variableIds[id];
                break;
            }
            case 4: {
                int id2 = ((Integer) animation.code[animation.pc].values[3]).intValue();
                int type = ((Integer) animation.code[animation.pc].values[4]).intValue();
                int index = ((Integer) animation.code[animation.pc].values[5]).intValue();
                switch (type) {
                    // For type 0, index 0 reads the level and any other index reads exp.
                    case 0:
                        if (index == 0) {
                            value = GameState.events[id2].level;
                            break;
                        }
                        value = GameState.events[id2].exp;
                        break;
                    case 1:
                        value = GameState.events[id2].stats[index];
                        break;
                    case 2:
                        value = GameState.events[id2].computeValues()[index];
                        break;
                    default:
                        break;
                }
                break;
            }
            case 5: {
                int id3 = ((Integer) animation.code[animation.pc].values[3]).intValue();
                int type = ((Integer) animation.code[animation.pc].values[4]).intValue();
                if (type == 0) {
                    value = animation.findUnit(id3).posY;
                }
                if (type == 1) {
                    value = animation.findUnit(id3).facing;
                }
                if (type == 2) {
                    value = animation.findUnit(id3).hp;
                }
                break;
            }
            case 6: {
                int type = ((Integer) animation.code[animation.pc].values[3]).intValue();
                if (type == 0) {
                    value = GameState.gold;
                }
                if (type == 1) {
                    int count = 0;
                    for (int i = 0; i < GameState.eventFlags.length; i++) {
                        if (GameState.eventFlags[i]) {
                            count++;
                        }
                    }
                    value = count;
                }
                if (type == 2) {
                    value = GameState.gold;
                }
                break;
            }
            default:
                break;
        }
        // Division and remainder truncate toward zero: -7/2 gives -3 and -7%2 gives -1. A value of
        // 0 with operation 4 or 5 throws ArithmeticException, and an unknown operation leaves the
        // variable unchanged.
        switch (((Integer) animation.code[animation.pc].values[1]).intValue()) {
            case 0:
                GameState.partyStats[((Integer) animation.code[animation.pc].values[0]).intValue()] = value;
                break;
            case 1:
                GameState.partyStats[((Integer) animation.code[animation.pc].values[0]).intValue()] += value;
                break;
            case 2:
                GameState.partyStats[((Integer) animation.code[animation.pc].values[0]).intValue()] -= value;
                break;
            case 3:
                GameState.partyStats[((Integer) animation.code[animation.pc].values[0]).intValue()] *= value;
                break;
            case 4:
                GameState.partyStats[((Integer) animation.code[animation.pc].values[0]).intValue()] /= value;
                break;
            case 5:
                GameState.partyStats[((Integer) animation.code[animation.pc].values[0]).intValue()] %= value;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A negative slot id applies the change to every active member. The var and add flags encode
     * the sign and the source as in the points opcode.
     */
    private boolean adjustSlotArray() {
        Animation animation = this;
        int id2 = ((Integer) animation.code[animation.pc].values[0]).intValue();
        int index = ((Integer) animation.code[animation.pc].values[1]).intValue();
        boolean var = ((Boolean) animation.code[animation.pc].values[2]).booleanValue();
        boolean add = ((Boolean) animation.code[animation.pc].values[3]).booleanValue();
        int num = ((Integer) animation.code[animation.pc].values[4]).intValue();
        if (id2 < 0) {
            for (int id = 0; id < GameState.eventFlags.length; id++) {
                if (GameState.eventFlags[id]) {
                    if (var) {
                        if (add) {
                            GameState.events[id].stats[index] += num;
                        } else {
                            GameState.events[id].stats[index] += GameState.partyStats[num];
                        }
                    } else if (add) {
                        GameState.events[id].stats[index] -= num;
                    } else {
                        GameState.events[id].stats[index] -= GameState.partyStats[num];
                    }
                }
            }
        } else if (var) {
            if (add) {
                GameState.events[id2].stats[index] += num;
            } else {
                GameState.events[id2].stats[index] += GameState.partyStats[num];
            }
        } else if (add) {
            GameState.events[id2].stats[index] -= num;
        } else {
            GameState.events[id2].stats[index] -= GameState.partyStats[num];
        }
        return true;
    }

    private boolean setSlotFlags() {
        Animation animation = this;
        int id2 = ((Integer) animation.code[animation.pc].values[0]).intValue();
        if (id2 < 0) {
            for (int id = 0; id < GameState.eventFlags.length; id++) {
                if (GameState.eventFlags[id]) {
                    int id3 = ((Integer) animation.code[animation.pc].values[1]).intValue();
                    boolean var = ((Boolean) animation.code[animation.pc].values[2]).booleanValue();
                    GameState.events[id].marked[id3] = var;
                }
            }
        } else {
            int id4 = ((Integer) animation.code[animation.pc].values[1]).intValue();
            boolean var = ((Boolean) animation.code[animation.pc].values[2]).booleanValue();
            GameState.events[id2].marked[id4] = var;
        }
        return true;
    }

    private boolean adjustSlotValue() {
        Animation animation = this;
        int id2 = ((Integer) animation.code[animation.pc].values[0]).intValue();
        if (id2 < 0) {
            for (int id = 0; id < GameState.eventFlags.length; id++) {
                if (GameState.eventFlags[id]) {
                    boolean var = ((Boolean) animation.code[animation.pc].values[1]).booleanValue();
                    boolean add = ((Boolean) animation.code[animation.pc].values[2]).booleanValue();
                    int num2 = ((Integer) animation.code[animation.pc].values[3]).intValue();
                    GameState.events[id].exp += var ? (add ? num2 : GameState.partyStats[num2]) : (add ? -num2 : -GameState.partyStats[num2]);
                }
            }
        } else {
            boolean var = ((Boolean) animation.code[animation.pc].values[1]).booleanValue();
            boolean add = ((Boolean) animation.code[animation.pc].values[2]).booleanValue();
            int num2 = ((Integer) animation.code[animation.pc].values[3]).intValue();
            GameState.events[id2].exp += var ? (add ? num2 : GameState.partyStats[num2]) : (add ? -num2 : -GameState.partyStats[num2]);
        }
        return true;
    }

    /**
     * The level changes by the signed amount. Going below 1 clamps to 1. Going above maxLevel
     * clamps and skips the stat and exp update; on the single-slot path it returns at once.
     */
    private boolean adjustSlotLevel() {
        Animation animation = this;
        int id = ((Integer) animation.code[animation.pc].values[0]).intValue();
        if (id < 0) {
            for (int num2 = 0; num2 < GameState.eventFlags.length; num2++) {
                if (GameState.eventFlags[num2]) {
                    boolean var = ((Boolean) animation.code[animation.pc].values[1]).booleanValue();
                    boolean add = ((Boolean) animation.code[animation.pc].values[2]).booleanValue();
                    int num3 = ((Integer) animation.code[animation.pc].values[3]).intValue();
                    GameState.events[num2].level += var ? (add ? num3 : GameState.partyStats[num3]) : (add ? -num3 : -GameState.partyStats[num3]);
                    // Levels are one-based columns of the tables: the lowest is 1.
                    if (GameState.events[num2].level < 1) {
                        GameState.events[num2].level = 1;
                    }
                    if (GameState.events[num2].level > GameData.entities[num2].maxLevel) {
                        GameState.events[num2].level = GameData.entities[num2].maxLevel;
                    } else {
                        // Stats and exp are read at column level-1. For example, level 5 reads
                        // column 4.
                        for (int k = 0; k < GameState.events[num2].stats.length; k++) {
                            GameState.events[num2].stats[k] = GameData.entities[num2].levelTable[k][GameState.events[num2].level - 1];
                            GameState.events[num2].restoreHpMp();
                        }
                        if (GameState.events[num2].level > 0) {
                            GameState.events[num2].exp = GameData.entities[num2].levelThresholds[GameState.events[num2].level - 1];
                        } else {
                            GameState.events[num2].exp = 0;
                        }
                        // When var is set, every skill whose unlock level is at or below the new
                        // level is added once.
                        if (var) {
                            int[] iArr = GameData.entities[num2].linkedIds;
                            for (int i = 0; i < iArr.length; i++) {
                                if (iArr[i] <= GameState.events[num2].level) {
                                    addToList(GameState.events[num2], new Integer(GameData.entities[num2].levelsNeeded[i]).intValue());
                                }
                            }
                        }
                    }
                }
            }
        } else {
            boolean var = ((Boolean) animation.code[animation.pc].values[1]).booleanValue();
            boolean add = ((Boolean) animation.code[animation.pc].values[2]).booleanValue();
            int i2 = ((Integer) animation.code[animation.pc].values[3]).intValue();
            GameState.events[id].level += var ? (add ? i2 : GameState.partyStats[i2]) : (add ? -i2 : -GameState.partyStats[i2]);
            // Levels are one-based columns of the tables: the lowest is 1.
            if (GameState.events[id].level < 1) {
                GameState.events[id].level = 1;
            }
            if (GameState.events[id].level > GameData.entities[id].maxLevel) {
                GameState.events[id].level = GameData.entities[id].maxLevel;
                return true;
            }
            for (int k = 0; k < GameState.events[id].stats.length; k++) {
                GameState.events[id].stats[k] = GameData.entities[id].levelTable[k][GameState.events[id].level - 1];
                GameState.events[id].restoreHpMp();
            }
            if (GameState.events[id].level > 0) {
                GameState.events[id].exp = GameData.entities[id].levelThresholds[GameState.events[id].level - 1];
            } else {
                GameState.events[id].exp = 0;
            }
            if (var) {
                int[] iArr2 = GameData.entities[id].linkedIds;
                for (int i = 0; i < iArr2.length; i++) {
                    if (iArr2[i] <= GameState.events[id].level) {
                        addToList(GameState.events[id], new Integer(GameData.entities[id].levelsNeeded[i]).intValue());
                    }
                }
            }
        }
        return true;
    }

    /**
     * This keeps skills free of duplicates by scanning the whole list before adding.
     */
    private static void addToList(Fighter data, int value) {
        boolean exists = false;
        for (int i = 0; i < data.skills.getSize(); i++) {
            if (((Integer) data.skills.get(i)).intValue() == value) {
                exists = true;
            }
        }
        if (!exists) {
            data.skills.accept(new Integer(value));
        }
    }

    private boolean adjustSlotCounter() {
        Animation animation = this;
        int id = ((Integer) animation.code[animation.pc].values[0]).intValue();
        if (id < 0) {
            for (int num2 = 0; num2 < GameState.eventFlags.length; num2++) {
                if (GameState.eventFlags[num2]) {
                    int num = ((Integer) animation.code[animation.pc].values[1]).intValue();
                    boolean var = ((Boolean) animation.code[animation.pc].values[2]).booleanValue();
                    boolean add = ((Boolean) animation.code[animation.pc].values[3]).booleanValue();
                    int num3 = ((Integer) animation.code[animation.pc].values[4]).intValue();
                    GameState.events[num2].bonus[num] += var ? (add ? num3 : GameState.partyStats[num3]) : (add ? -num3 : -GameState.partyStats[num3]);
                }
            }
        } else {
            int num = ((Integer) animation.code[animation.pc].values[1]).intValue();
            boolean var = ((Boolean) animation.code[animation.pc].values[2]).booleanValue();
            boolean add = ((Boolean) animation.code[animation.pc].values[3]).booleanValue();
            int num3 = ((Integer) animation.code[animation.pc].values[4]).intValue();
            GameState.events[id].bonus[num] += var ? (add ? num3 : GameState.partyStats[num3]) : (add ? -num3 : -GameState.partyStats[num3]);
        }
        return true;
    }

    /**
     * Adding stores the argument object itself, only if no equal value is present. Removal passes
     * the same object to remove.
     */
    private boolean updateSlotList() {
        Animation animation = this;
        int id = ((Integer) animation.code[animation.pc].values[0]).intValue();
        boolean var = ((Boolean) animation.code[animation.pc].values[2]).booleanValue();
        int item = ((Integer) animation.code[animation.pc].values[1]).intValue();
        boolean exists = false;
        if (var) {
            for (int i2 = 0; i2 < GameState.events[id].skills.getSize(); i2++) {
                if (((Integer) GameState.events[id].skills.get(i2)).intValue() == item) {
                    exists = true;
                }
            }
            if (!exists) {
                GameState.events[id].skills.accept(animation.code[animation.pc].values[1]);
            }
        } else {
            GameState.events[id].skills.remove(animation.code[animation.pc].values[1]);
        }
        return true;
    }

    private boolean resetSlots() {
        int id = ((Integer) this.code[this.pc].values[0]).intValue();
        // Only -1 selects all active members here, while the other slot opcodes treat any negative
        // id that way.
        if (id == -1) {
            for (int i = 0; i < GameState.eventFlags.length; i++) {
                if (GameState.eventFlags[i]) {
                    GameState.events[i].restoreHpMp();
                }
            }
        } else {
            GameState.events[id].restoreHpMp();
        }
        return true;
    }

    /**
     * This hands the absolute range args[3]..args[4] to the unit as a move script. This runner
     * then jumps past that range instead of executing it.
     */
    private boolean moveUnit() {
        Script moveState = new Script();
        Animation animation = this;
        int id = ((Integer) animation.code[animation.pc].values[0]).intValue();
        boolean var = ((Boolean) animation.code[animation.pc].values[1]).booleanValue();
        boolean end = ((Boolean) animation.code[animation.pc].values[2]).booleanValue();
        int s = ((Integer) animation.code[animation.pc].values[3]).intValue();
        int e = ((Integer) animation.code[animation.pc].values[4]).intValue();
        DataRecord[] instructionArr = new DataRecord[((e - s) + 1)];
        for (int i = 0; i < instructionArr.length; i++) {
            instructionArr[i] = animation.code[(s + i) - animation.baseOffset];
        }
        moveState.looping = var;
        moveState.ended = end;
        moveState.commands = instructionArr;
        Actor actor2 = animation.findUnit(id);
        Actor2 anchor = animation.owner;
        Script template = moveState;
        // Only the first override saves the unit's own script and position. A later override keeps
        // that original rather than saving another override.
        if (actor2.savedScript == null) {
            actor2.savedScript = actor2.script;
            actor2.savedPc = actor2.scriptPc;
        }
        actor2.script = template;
        actor2.scriptPc = 0;
        actor2.interrupted = true;
        actor2.anchor = anchor;
        // This snaps the unit's tile to its current pixel position. For example, pixelX 424 with a
        // tileWidth of 16 gives tile 26.
        actor2.setTile(actor2.pixelX / TileMap.tileWidth, actor2.pixelY / TileMap.tileHeight);
        actor2.delay = 0;
        // The loop adds one after this returns true, so execution continues just after the move
        // range.
        animation.pc = e - animation.baseOffset;
        return true;
    }

    /**
     * On the first visit this sets up the fight and blocks. On the next visit, the row indexed by
     * GameState.tempE (0 to 2) is started, so battleResult must hold the outcome before
     * this runner is run again.
     */
    private boolean startFight() {
        Animation animation = this;
        if (animation.pendingJump) {
            int i = GameState.tempE;
            DataRecord[] instructionArr2 = new DataRecord[((animation.jumpTable[i][1] - animation.jumpTable[i][0]) + 1)];
            for (int i2 = 0; i2 < instructionArr2.length; i2++) {
                instructionArr2[i2] = animation.code[(animation.jumpTable[i][0] + i2) - animation.baseOffset];
            }
            animation.subRunner.start(animation.owner, instructionArr2);
            animation.subRunner.baseOffset = animation.jumpTable[i][0];
            animation.pc = animation.resumePc;
            animation.pendingJump = false;
            return false;
        }
        // FightScene keeps this runner as its owner.
        FightScene.gameData = new ReleaseFlags();
        FightScene.gameData.canEscape = ((Boolean) animation.code[animation.pc].values[0]).booleanValue();
        int partyCount;
        // Argument layout with an explicit party: the count is at 2 and the ids follow from 3. The
        // enemy count comes next, then the enemies, the background and three start/end pairs. For
        // example, a party of 2 and 1 enemy gives party ids at 3–4, the enemy count at 5, the
        // enemy at 6, num 3, the background at 7 and the pairs at 8–13.
        if (((Boolean) animation.code[animation.pc].values[1]).booleanValue()) {
            partyCount = ((Integer) animation.code[animation.pc].values[2]).intValue();
            FightScene.gameData.partyIds = new int[partyCount];
            for (int i3 = 0; i3 < FightScene.gameData.partyIds.length; i3++) {
                FightScene.gameData.partyIds[i3] = ((Integer) animation.code[animation.pc].values[i3 + 3]).intValue();
            }
        } else {
            // When the party is taken from the active members, partyCount stays 0, so the enemy
            // count is read from args[3].
            partyCount = 0;
            int num = 0;
            for (int i5 = 0; i5 < GameState.eventFlags.length; i5++) {
                if (GameState.eventFlags[i5]) {
                    num++;
                }
            }
            FightScene.gameData.partyIds = new int[num];
            int j = 0;
            for (int i6 = 0; i6 < GameState.eventFlags.length; i6++) {
                if (GameState.eventFlags[i6]) {
                    FightScene.gameData.partyIds[j] = i6;
                    j++;
                }
            }
        }
        int num2 = ((Integer) animation.code[animation.pc].values[partyCount + 3]).intValue();
        FightScene.gameData.enemyIds = new int[num2];
        for (int i7 = 0; i7 < FightScene.gameData.enemyIds.length; i7++) {
            FightScene.gameData.enemyIds[i7] = ((Integer) animation.code[animation.pc].values[i7 + partyCount + 4]).intValue();
        }
        int num = partyCount + num2;
        // num is the count of party and enemy ids that come before the background.
        FightScene.gameData.backgroundIndex = ((Integer) animation.code[animation.pc].values[num + 4]).intValue();
        FightScene.gameData.target = animation;
        GameState.paused = true;
        GameState.music.stop();
        GameState.music.unload();
        // The fight track starts at the volume already stored, so the scene's volume carries into
        // the fight.
        GameState.music.play("/fight/fight.mid", GameState.music.volume);
        animation.jumpTable = new int[3][2];
        animation.jumpTable[0][0] = ((Integer) animation.code[animation.pc].values[num + 5]).intValue();
        animation.jumpTable[0][1] = ((Integer) animation.code[animation.pc].values[num + 6]).intValue();
        animation.jumpTable[1][0] = ((Integer) animation.code[animation.pc].values[num + 7]).intValue();
        animation.jumpTable[1][1] = ((Integer) animation.code[animation.pc].values[num + 8]).intValue();
        animation.jumpTable[2][0] = ((Integer) animation.code[animation.pc].values[num + 9]).intValue();
        animation.jumpTable[2][1] = ((Integer) animation.code[animation.pc].values[num + 10]).intValue();
        // Without escape, the resume point is the end of the second branch; with escape, it is the
        // end of the third.
        if (FightScene.gameData.canEscape) {
            animation.resumePc = ((Integer) animation.code[animation.pc].values[num + 10]).intValue() - animation.baseOffset;
        } else {
            animation.resumePc = ((Integer) animation.code[animation.pc].values[num + 8]).intValue() - animation.baseOffset;
        }
        animation.pendingJump = true;
        return false;
    }

    /**
     * Each good takes a kind at 3i+2 and an index at 3i+3; for two goods, the kinds are at 2 and 5
     * and the indices at 3 and 6. Kind 0 prices from the item table, kind 1 from the part table,
     * and any other kind is 0.
     */
    private boolean loadFrames() {
        ShopScene.shopData = new ShopData();
        ShopScene.shopData.priceRate = ((Integer) this.code[this.pc].values[0]).intValue();
        int num = ((Integer) this.code[this.pc].values[1]).intValue();
        ShopScene.shopData.kinds = new byte[num];
        ShopScene.shopData.indexes = new int[num];
        ShopScene.shopData.prices = new int[num];
        for (int i = 0; i < num; i++) {
            ShopScene.shopData.kinds[i] = ((Byte) this.code[this.pc].values[(i * 3) + 2]).byteValue();
            ShopScene.shopData.indexes[i] = ((Integer) this.code[this.pc].values[(i * 3) + 3]).intValue();
            int[] iArr = ShopScene.shopData.prices;
            int i2 = i;
            int index = ShopScene.shopData.indexes[i];
            int result;
            switch (ShopScene.shopData.kinds[i]) {
                case 0:
                    result = GameData.items[index].spacing;
                    break;
                case 1:
                    result = GameData.equipment[index].price;
                    break;
                default:
                    result = 0;
                    break;
            }
            iArr[i2] = result;
        }
        // framesLoading makes every runner return at the top until it is cleared.
        GameState.framesLoading = true;
        return true;
    }

    /**
     * The branch is chosen by GameState.lastChoice between two rows from args[4..7]. The resume
     * point is always the end of the second row.
     */
    private boolean openTalk() {
        Animation animation = this;
        if (animation.pendingJump) {
            int i = GameState.lastChoice;
            DataRecord[] instructionArr = new DataRecord[((animation.jumpTable[i][1] - animation.jumpTable[i][0]) + 1)];
            for (int i2 = 0; i2 < instructionArr.length; i2++) {
                instructionArr[i2] = animation.code[(animation.jumpTable[i][0] + i2) - animation.baseOffset];
            }
            animation.subRunner.start(animation.owner, instructionArr);
            animation.subRunner.baseOffset = animation.jumpTable[i][0];
            animation.pc = animation.resumePc;
            animation.pendingJump = false;
            return false;
        }
        // args[2] and args[3] are converted to strings but not stored.
        SendScreen.record = new Record();
        SendScreen.record.offset = ((Integer) animation.code[animation.pc].values[0]).intValue();
        SendScreen.record.label = animation.code[animation.pc].values[1].toString();
        animation.code[animation.pc].values[2].toString();
        animation.code[animation.pc].values[3].toString();
        animation.jumpTable = new int[2][2];
        animation.jumpTable[0][0] = ((Integer) animation.code[animation.pc].values[4]).intValue();
        animation.jumpTable[0][1] = ((Integer) animation.code[animation.pc].values[5]).intValue();
        animation.jumpTable[1][0] = ((Integer) animation.code[animation.pc].values[6]).intValue();
        animation.jumpTable[1][1] = ((Integer) animation.code[animation.pc].values[7]).intValue();
        animation.resumePc = ((Integer) animation.code[animation.pc].values[7]).intValue() - animation.baseOffset;
        animation.pendingJump = true;
        // The SendScreen scene wraps the current scene, and this runner blocks until the next visit
        // takes the branch.
        GameCanvas.scene = new MainMenu(new SendScreen(GameCanvas.scene));
        return false;
    }

    /**
     * The last argument is the flag and the rest are x, y pairs, so the coordinate count must be
     * even. For example, (3, 4, 7, 2, flag 0) sets collision[4][3] and collision[2][7] to 1.
     */
    private boolean setTileFlags() {
        int s = this.code[this.pc].values.length - 1;
        byte var2 = ((Byte) this.code[this.pc].values[s]).byteValue();
        // arguments are (x, y) pairs followed by the flag value
        for (int i = 0; i < s; i++) {
            int x = ((Integer) this.code[this.pc].values[i]).intValue();
            i++;
            int y = ((Integer) this.code[this.pc].values[i]).intValue();
            // Scenes other than a Grid leave collision untouched.
            if (LoadOptions.grid instanceof Grid) {
                ((Grid) LoadOptions.grid).mapData[y][x] = (byte) (var2 == 0 ? 1 : 0);
            }
        }
        return true;
    }
}
