/*
 * Interprets a script of DataRecord instructions for one owning actor: each record's opcode picks
 * an action on shared game state, and its values array holds the arguments by position. run() is
 * called again and again; each call executes records in order until one blocks, a global gate is
 * up (message, menu, shop, flash, shake, camera scroll, route wait or delay), or the code ends.
 * Branch bodies, common events and function bodies run in a nested runner held in subRunner, which
 * run() serves first, so a block finishes before its parent moves on. Jump targets in records are
 * absolute indexes into the owner's full command list, and baseOffset turns them into indexes in
 * this runner's slice. start must be called before run, because only start creates the nested
 * runner that run() uses on its first step.
 */
package unnamed;

import cn.com.garrevel.GameCanvas;

public final class Animation {
    /**
     * Index into code of the record to execute next. It is relative to this runner's slice, not to
     * the owner's full command list.
     */
    private int pc;
    /**
     * The actor whose commands are run. findUnit id -1 resolves to it, nested runners and routes
     * are started with it, and its waitingForRoute flag gates this runner.
     */
    private Actor2 owner;
    /**
     * The records being run. Null means the runner has finished or was never started, and
     * isRunning reports exactly that.
     */
    private DataRecord[] code;
    /**
     * Nested runner for branch bodies, common events and function bodies. clear() replaces it with
     * a fresh instance on every start, so a runner's nested runner exists only once the runner
     * itself has been started.
     */
    private Animation subRunner;
    /**
     * Rows of {first, last} absolute record indexes, one row for each possible outcome of the
     * pending choice, dialog, condition, fight or talk record. Row i is the body that runs for
     * outcome i.
     */
    private int[][] jumpTable;
    /**
     * Absolute index of code[0] within the owner's full command list. It is 0 for a runner started
     * on the whole list. A jump target t is found at code[t - baseOffset]; for example, with
     * baseOffset 20, target 23 is code[3].
     */
    private int baseOffset;
    /**
     * Relative pc to continue from once a pending branch has been dispatched. It is always derived
     * from the last index of one jumpTable row.
     */
    private int resumePc;
    /**
     * Set on a runner started by callFunction. At the end of its code such a runner loops back to
     * record 0 instead of finishing.
     */
    private boolean inFunction;
    /**
     * Set by opcode 7 in any runner and read by function runners when they reach the end of their
     * code. Because it is static, a return inside a nested branch still ends the enclosing
     * function, and a single flag is shared by every runner.
     */
    private static boolean returnPending;
    /**
     * The message box defaults kept aside while a choice box is built with its own rows and align.
     */
    private static int savedRows;
    /**
     * Holds DialogBubble.defaultAlign while beginDialog forces its own align. Like savedRows it is
     * static, and it is restored as soon as the box has been constructed.
     */
    private static byte savedAlign;
    /**
     * True while a branching record waits for its result. While it is set, run() does not
     * increment pc, so the same record executes again and takes its dispatch path. The field is
     * public, and opcode 2 itself only ever clears it.
     */
    public boolean pendingJump;
    /**
     * Remaining run() calls to skip after opcode 45. It counts down only on calls that get past
     * the other gates, so frames blocked by a message or shop are not counted.
     */
    private int delay;

    /**
     * Drops the old jump table and offsets and gives this runner a fresh nested runner. A restart
     * therefore abandons any block the old nested runner was still running.
     */
    private void clear() {
        this.jumpTable = null;
        this.baseOffset = 0;
        this.resumePc = 0;
        this.subRunner = new Animation();
    }

    /**
     * Runs the owner's whole command list from its first record. baseOffset stays 0, so the
     * absolute jump targets in those records equal code indexes.
     */
    public final void start(Actor2 owner) {
        this.clear();
        this.owner = owner;
        this.code = owner.commands;
        this.pc = 0;
    }

    /**
     * Runs a slice of records. clear() sets baseOffset to 0, so the caller must set it afterwards
     * to the slice's first absolute index. A null slice leaves the runner finished at once, which
     * beginChoice uses for a missing else branch.
     */
    private void start(Actor2 owner, DataRecord[] subCommands) {
        this.clear();
        this.owner = owner;
        this.code = subCommands;
        this.pc = 0;
    }

    public final boolean isRunning() {
        if (this.code != null) {
            return true;
        }
        return false;
    }

    /**
     * Each call executes as many records as it can and returns at the first gate or at the first
     * record that does not advance. When a record advances, pc moves on by one unless pendingJump
     * is set; in that case the loop runs the same record again within the same call.
     */
    public final void run() {
        while (true) {
            // The parent's own pc is left alone while the nested runner is still running. Once the
            // nested runner has finished, the parent continues in the same call, so a short branch
            // and the record after it can run in one frame.
            if (this.subRunner.isRunning()) {
                this.subRunner.run();
                if (this.subRunner.isRunning()) {
                    return;
                }
            }
            // These global flags are set by opcodes below or by other code and are cleared
            // elsewhere. While any of them is set this runner makes no progress at all.
            if (LoadOptions.currentScene.flashing) {
                return;
            }
            if (LoadOptions.currentScene.shaking) {
                return;
            }
            if (GameState.inShop) {
                return;
            }
            if (GameState.messageActive || GameState.menuActive || this.owner.waitingForRoute || GameState.cameraScrolling) {
                return;
            }
            // Example: opcode 45 with value 3 sets delay to 3, and the loop at once decrements it
            // to 2. The next two calls decrement it to 1 and then 0. The fourth call, counting the
            // one that ran the opcode, executes the next record.
            if (this.delay > 0) {
                this.delay--;
                return;
            }
            boolean advance;
            if (this.code != null) {
                if (this.pc >= this.code.length) {
                    // A runner started by callFunction repeats its body from pc 0 until opcode 7
                    // has set returnPending. Other runners finish at the end of their code.
                    if (this.inFunction) {
                        if (returnPending) {
                            this.code = null;
                            // The flag is cleared once this function runner has consumed it, so
                            // the next function call does not inherit it.
                            returnPending = false;
                        } else {
                            this.pc = 0;
                        }
                    } else {
                        this.code = null;
                    }
                    advance = false;
                } else {
                    // Each case sets advance. True moves pc on by one and keeps looping. False
                    // returns, and the same record runs again on the next call unless the case has
                    // changed pc itself.
                    switch (this.code[this.pc].opcode) {
                        case 1:
                            // Opcode 1 sets the defaults that later DialogBubble constructions
                            // read, and it never blocks. Each value is cast to its exact wrapper
                            // type, so a record holding another type throws ClassCastException.
                            DialogBubble.defaultAlign = ((Byte) this.code[this.pc].values[0]).byteValue();
                            ((Byte) this.code[this.pc].values[1]).byteValue();
                            DialogBubble.defaultRows = ((Integer) this.code[this.pc].values[2]).intValue();
                            DialogBubble.defaultFramed = ((Boolean) this.code[this.pc].values[3]).booleanValue();
                            DialogBubble.defaultFixedPosition = ((Boolean) this.code[this.pc].values[4]).booleanValue();
                            DialogBubble.defaultX = ((Integer) this.code[this.pc].values[5]).intValue();
                            DialogBubble.defaultY = ((Integer) this.code[this.pc].values[6]).intValue();
                            DialogBubble.defaultWidth = ((Integer) this.code[this.pc].values[7]).intValue();
                            DialogBubble.defaultHeight = ((Integer) this.code[this.pc].values[8]).intValue();
                            advance = true;
                            break;
                        case 2: {
                            // A box still open from an earlier record blocks here. So does this
                            // record's own box while the player has not yet chosen.
                            if (GameState.messageActive) {
                                advance = false;
                                break;
                            }
                            if (this.pendingJump) {
                                // Dispatch: the chosen index picks a row. For example, with
                                // baseOffset 10 and row {15, 18}, the body is code[5] to code[8],
                                // and the nested runner gets baseOffset 15 so that its own jump
                                // targets resolve. pc then jumps to resumePc and the call returns,
                                // and the parent runs code[resumePc] once the body has finished.
                                int choice = GameState.messageBox.choiceIndex;
                                DataRecord[] body = new DataRecord[this.jumpTable[choice][1] - this.jumpTable[choice][0] + 1];
                                for (int i = 0; i < body.length; i++) {
                                    body[i] = this.code[this.jumpTable[choice][0] + i - this.baseOffset];
                                }
                                this.subRunner.start(this.owner, body);
                                this.subRunner.baseOffset = this.jumpTable[choice][0];
                                this.pc = this.resumePc;
                                this.pendingJump = false;
                                advance = false;
                                break;
                            }
                            // Setup: values[0] holds the option count, and each option i has its
                            // text, first index and last index at 3i+1, 3i+2 and 3i+3. For
                            // example, two options use values 1 to 6, and resumePc comes from
                            // values[6], the last index of the final option.
                            GameState.messageActive = true;
                            GameState.choiceActive = true;
                            int count = ((Integer) this.code[this.pc].values[0]).intValue();
                            this.jumpTable = new int[count][2];
                            // The options are joined one per line, with no newline after the last
                            // one.
                            StringBuffer optionText = new StringBuffer();
                            for (int i = 0; i < count; i++) {
                                optionText.append((String) this.code[this.pc].values[i * 3 + 1]);
                                if (i < count - 1) {
                                    optionText.append('\n');
                                } else {
                                    this.resumePc = ((Integer) this.code[this.pc].values[i * 3 + 3]).intValue() - this.baseOffset;
                                }
                                this.jumpTable[i][0] = ((Integer) this.code[this.pc].values[i * 3 + 2]).intValue();
                                this.jumpTable[i][1] = ((Integer) this.code[this.pc].values[i * 3 + 3]).intValue();
                            }
                            // The DialogBubble constructor reads the static defaultRows value, so it
                            // equals the option count only while the box is built. It is then
                            // restored.
                            savedRows = DialogBubble.defaultRows;
                            DialogBubble.defaultRows = count;
                            // The box receives this runner. This path leaves pendingJump unset and
                            // returns false, so the record runs again on each call, and it waits
                            // at the messageActive check until pendingJump is true.
                            GameState.messageBox = new DialogBubble(optionText.toString(), this);
                            DialogBubble.defaultRows = savedRows;
                            advance = false;
                            break;
                        }
                        case 3:
                            // Opcode 3 is a two-button dialog. beginDialog both sets it up and
                            // later dispatches it, and it always returns false.
                            advance = this.beginDialog();
                            break;
                        case 4: {
                            // Opcode 4 shows a message and advances at once. On the next loop pass
                            // the messageActive gate at the top returns until the box closes, so
                            // later records wait for it without this record running again.
                            if (GameState.messageActive) {
                                advance = false;
                                break;
                            }
                            GameState.messageActive = true;
                            // When the flags are off, nameLabel and portrait keep whatever an
                            // earlier message set, since both are static and are not cleared here.
                            if (((Boolean) this.code[this.pc].values[0]).booleanValue()) {
                                if (((Boolean) this.code[this.pc].values[1]).booleanValue()) {
                                    DialogBubble.nameLabel = (String) this.code[this.pc].values[2];
                                } else {
                                    DialogBubble.nameLabel = GameData.entities[((Integer) this.code[this.pc].values[3]).intValue()].name;
                                }
                            }
                            // The portrait needs both values[4] and values[5], and values[6]
                            // indexes image set 3. values[7] is not read.
                            if (((Boolean) this.code[this.pc].values[4]).booleanValue() && ((Boolean) this.code[this.pc].values[5]).booleanValue()) {
                                DialogBubble.portrait = MediaLoader.getImage(3, ((Integer) this.code[this.pc].values[6]).intValue());
                            }
                            DialogBubble.portraitAlign = ((Byte) this.code[this.pc].values[8]).byteValue();
                            // values[9] is stored inverted: true turns timedMode off. The
                            // countdown and its default both come from values[10] and are set
                            // before the box is built, so the constructor can read them.
                            DialogBubble.timedMode = !((Boolean) this.code[this.pc].values[9]).booleanValue();
                            DialogBubble.defaultCountdown = DialogBubble.countdown = ((Integer) this.code[this.pc].values[10]).intValue();
                            DialogBubble.closeOnTimerOnly = ((Boolean) this.code[this.pc].values[11]).booleanValue();
                            String text = (String) this.code[this.pc].values[12];
                            GameState.messageBox = new DialogBubble(text);
                            advance = true;
                            break;
                        }
                        case 5:
                            advance = this.beginChoice();
                            break;
                        case 6:
                            advance = this.callFunction();
                            break;
                        case 7:
                            // Opcode 7 only raises the flag. The function runner keeps executing
                            // its remaining records and ends the next time it reaches the end of
                            // its code.
                            returnPending = true;
                            advance = true;
                            break;
                        // A common event with no entry in the table is skipped. Otherwise its code
                        // runs in the nested runner from index 0, before the next instruction.
                        case 8: {
                            // The id is used directly as an index, so it must lie within
                            // commonEvents. The nested runner keeps baseOffset 0 from clear(), so
                            // the event's own jump targets index its command list directly.
                            FrameSet commonEvent = GameData.commonEvents[((Integer) this.code[this.pc].values[0]).intValue()];
                            if (commonEvent != null) {
                                this.subRunner.start(this.owner, commonEvent.commands);
                            }
                            advance = true;
                            break;
                        }
                        case 9:
                            this.owner.motion.code = null;
                            advance = true;
                            break;
                        // Setting flashing makes the gate at the top return on the next loop pass.
                        // The runner stays paused until that flag is cleared.
                        case 10:
                            LoadOptions.currentScene.flashing = true;
                            LoadOptions.currentScene.bgColor = ((Integer) this.code[this.pc].values[0]).intValue();
                            LoadOptions.currentScene.duration = ((Integer) this.code[this.pc].values[1]).intValue();
                            advance = true;
                            break;
                        case 11:
                            LoadOptions.currentScene.shaking = true;
                            LoadOptions.currentScene.shakeRange = ((Integer) this.code[this.pc].values[0]).intValue();
                            // The shake range is capped at 3; for example, 5 becomes 3. Negative
                            // values are not raised.
                            if (LoadOptions.currentScene.shakeRange > 3) {
                                LoadOptions.currentScene.shakeRange = 3;
                            }
                            LoadOptions.currentScene.shakeTime = ((Integer) this.code[this.pc].values[1]).intValue();
                            advance = true;
                            break;
                        case 12:
                            LoadOptions.currentScene.weather = ((Byte) this.code[this.pc].values[0]).byteValue();
                            advance = true;
                            break;
                        case 13: {
                            // With values[0] true, values[1] is the track and values[3] the
                            // volume, and values[2] is not used. Track -1 stops and unloads. A
                            // different track restarts playback, and the same track only changes
                            // the volume when that differs. With values[0] false, playback stops
                            // and the stored track and volume stay as they were.
                            if (((Boolean) this.code[this.pc].values[0]).booleanValue()) {
                                int track = ((Integer) this.code[this.pc].values[1]).intValue();
                                ((Integer) this.code[this.pc].values[2]).intValue();
                                int volume = ((Integer) this.code[this.pc].values[3]).intValue();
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
                                // The stored track and volume are written on every path of the
                                // true branch, so a -1 track is remembered too, and the next
                                // comparison is made against it.
                                GameState.music.track = track;
                                GameState.music.volume = volume;
                            } else {
                                GameState.music.stop();
                            }
                            advance = true;
                            break;
                        }
                        case 14: {
                            int id = ((Integer) this.code[this.pc].values[0]).intValue();
                            int effectId = ((Integer) this.code[this.pc].values[1]).intValue();
                            // The unit must exist, because findUnit returns null for an unknown id
                            // and the result is used directly. The new effect's renderer gets
                            // setLoopFrame(-1).
                            Actor unit = this.findUnit(id);
                            unit.effect = new SpriteAnimation(GameData.effectInfo[effectId]);
                            unit.effectOffsetX = GameData.effectInfo[effectId].offsetX;
                            unit.effectOffsetY = GameData.effectInfo[effectId].offsetY;
                            unit.effect.renderer.setLoopFrame(-1);
                            advance = true;
                            break;
                        }
                        case 15:
                            ((Actor) this.owner).disabled = true;
                            this.pc++;
                            advance = true;
                            break;
                        case 16:
                            // Opcode 16 writes a switch directly, and condition kind 0 in
                            // evaluateCondition reads these switches.
                            GameState.switches[((Integer) this.code[this.pc].values[0]).intValue()] = ((Boolean) this.code[this.pc].values[1]).booleanValue();
                            advance = true;
                            break;
                        case 17:
                            advance = this.assignVariable();
                            break;
                        case 18: {
                            boolean increase = ((Boolean) this.code[this.pc].values[0]).booleanValue();
                            boolean literal = ((Boolean) this.code[this.pc].values[1]).booleanValue();
                            int amount = ((Integer) this.code[this.pc].values[2]).intValue();
                            // The increase flag chooses the sign and the literal flag chooses the
                            // amount itself or the variable it names. For example, increase=true,
                            // literal=false, amount=4 adds variables[4], and increase=false,
                            // literal=true subtracts 4. The total is clamped at 0.
                            if ((GameState.gold += increase ? (literal ? amount : GameState.variables[amount]) : (literal ? -amount : -GameState.variables[amount])) < 0) {
                                // Example: with gold 10, subtracting a literal 25 gives -15, which
                                // is then set to 0.
                                GameState.gold = 0;
                            }
                            advance = true;
                            break;
                        }
                        case 19: {
                            int itemId = ((Integer) this.code[this.pc].values[0]).intValue();
                            boolean increase = ((Boolean) this.code[this.pc].values[1]).booleanValue();
                            boolean literal = ((Boolean) this.code[this.pc].values[2]).booleanValue();
                            int amount = ((Integer) this.code[this.pc].values[3]).intValue();
                            // This uses the same encoding as the gold opcode, and the item count is
                            // clamped at 0.
                            GameState.itemCounts[itemId] += increase ? (literal ? amount : GameState.variables[amount]) : (literal ? -amount : -GameState.variables[amount]);
                            // Example: a count of 1 with increase false and literal 3 becomes -2
                            // and is then set to 0.
                            if (GameState.itemCounts[itemId] < 0) {
                                GameState.itemCounts[itemId] = 0;
                            }
                            advance = true;
                            break;
                        }
                        case 20: {
                            int equipId = ((Integer) this.code[this.pc].values[0]).intValue();
                            boolean increase = ((Boolean) this.code[this.pc].values[1]).booleanValue();
                            boolean literal = ((Boolean) this.code[this.pc].values[2]).booleanValue();
                            int amount = ((Integer) this.code[this.pc].values[3]).intValue();
                            // This uses the same encoding, but equipment counts are not clamped and
                            // can go below 0.
                            GameState.equipCounts[equipId] += increase ? (literal ? amount : GameState.variables[amount]) : (literal ? -amount : -GameState.variables[amount]);
                            advance = true;
                            break;
                        }
                        case 21: {
                            int memberId = ((Integer) this.code[this.pc].values[0]).intValue();
                            boolean active = ((Boolean) this.code[this.pc].values[1]).booleanValue();
                            boolean reload = ((Boolean) this.code[this.pc].values[2]).booleanValue();
                            // Opcode 21 sets party membership, and reload also calls load() on
                            // that hero. Membership decides which members negative member ids
                            // affect, who joins a fight without an explicit party, and the party
                            // count that variable source 6 type 1 returns.
                            GameState.inParty[memberId] = active;
                            if (reload) {
                                GameState.heroes[memberId].load();
                            }
                            advance = true;
                            break;
                        }
                        case 22:
                            // Opcodes 22 to 27 edit party members through helper methods. Each
                            // helper always returns true, so none of them blocks.
                            advance = this.adjustMemberStat();
                            break;
                        case 23:
                            advance = this.setMemberMarks();
                            break;
                        case 24:
                            advance = this.adjustMemberExp();
                            break;
                        case 25:
                            advance = this.adjustMemberLevel();
                            break;
                        case 26:
                            advance = this.adjustMemberBonus();
                            break;
                        case 27:
                            advance = this.updateMemberSkills();
                            break;
                        case 28: {
                            int memberId = ((Integer) this.code[this.pc].values[0]).intValue();
                            int index = ((Integer) this.code[this.pc].values[1]).intValue();
                            int value = ((Integer) this.code[this.pc].values[2]).intValue();
                            // partIds is what condition kind 6 searches. The index must fit that
                            // member's array.
                            GameState.heroes[memberId].partIds[index] = value;
                            advance = true;
                            break;
                        }
                        case 29: {
                            int memberId = ((Integer) this.code[this.pc].values[0]).intValue();
                            // Opcode 29 replaces the name that condition kind 4 compares.
                            GameState.heroes[memberId].name = (String) this.code[this.pc].values[1];
                            advance = true;
                            break;
                        }
                        case 30:
                            ((Integer) this.code[this.pc].values[0]).intValue();
                            ((Integer) this.code[this.pc].values[1]).intValue();
                            advance = true;
                            break;
                        case 31: {
                            int memberId = ((Integer) this.code[this.pc].values[0]).intValue();
                            // Opcode 31 stores the sprite index on the given member and, when the
                            // index is 0 or more, rebuilds the player's sprite from it whichever
                            // member was given. A negative index is only stored, and the player's
                            // current sprite stays.
                            GameState.heroes[memberId].spriteIndex = ((Integer) this.code[this.pc].values[1]).intValue();
                            if (GameState.heroes[memberId].spriteIndex >= 0) {
                                // The new sprite starts from its own defaults, so its animation
                                // and position are set again from the player's state.
                                GameState.player.sprite = new SpriteAnimation(GameData.sprites[GameState.heroes[memberId].spriteIndex]);
                                // Facings 1 and 3 put direction>>1 into bit 0 and keep the other
                                // bits. Facings 0 and 2 put it into bit 1 and keep bit 0. For
                                // example, facingBits 2 with direction 3 gives 3.
                                if (GameState.player.direction == 1) {
                                    GameState.player.facingBits = GameState.player.facingBits >> 1 << 1 | GameState.player.direction >> 1;
                                }
                                if (GameState.player.direction == 3) {
                                    GameState.player.facingBits = GameState.player.facingBits >> 1 << 1 | GameState.player.direction >> 1;
                                }
                                if (GameState.player.direction == 2) {
                                    GameState.player.facingBits = GameState.player.facingBits & 1 | GameState.player.direction >> 1 << 1;
                                }
                                if (GameState.player.direction == 0) {
                                    GameState.player.facingBits = GameState.player.facingBits & 1 | GameState.player.direction >> 1 << 1;
                                }
                                // The frame packs the animation frame above the two facing bits. For
                                // example, animFrame 1 with facingBits 3 gives frame 7.
                                GameState.player.sprite.setAnimation(GameState.player.animFrame << 2 | GameState.player.facingBits);
                                GameState.player.sprite.setPosition(GameState.player.pixelX, GameState.player.pixelY);
                            }
                            advance = true;
                            break;
                        }
                        case 32:
                            advance = this.restoreMembers();
                            break;
                        case 33: {
                            // Opcode 33 moves to another scene. When direct is true the values are
                            // literal, otherwise each one is a variable index. The normal paths
                            // return false, so this runner stays on the record; only the
                            // refused-purchase path advances past it.
                            int prevScene = GameState.sceneId;
                            boolean direct = ((Boolean) this.code[this.pc].values[0]).booleanValue();
                            int nextScene = ((Integer) this.code[this.pc].values[1]).intValue();
                            int nextX = ((Integer) this.code[this.pc].values[2]).intValue();
                            int nextY = ((Integer) this.code[this.pc].values[3]).intValue();
                            byte nextDir = ((Byte) this.code[this.pc].values[4]).byteValue();
                            GameState.sceneId = direct ? nextScene : GameState.variables[nextScene];
                            // These println calls only write to standard output.
                            System.out.println(new StringBuffer().append("GlobalControl.sceneNextId = ").append(GameState.sceneId).toString());
                            System.out.println(new StringBuffer().append("x = ").append(nextX).toString());
                            System.out.println(new StringBuffer().append("y = ").append(nextY).toString());
                            // Scene 3 requires SmsPayCanvas.isPaid for key 0. When it is not yet
                            // paid, purchase is tried, and the transfer goes ahead only if
                            // purchase returns true.
                            if (GameState.sceneId == 3) {
                                System.out.println("\u5267\u60c5\u70b9");
                                if (SmsPayCanvas.isPaid((byte) 0)) {
                                    System.out.println("\u5df2\u7ecf\u4ed8\u8d39");
                                    GameState.spawnX = direct ? nextX : GameState.variables[nextX];
                                    GameState.spawnY = direct ? nextY : GameState.variables[nextY];
                                    // A negative direction keeps the player's current facing.
                                    GameState.spawnDir = nextDir < 0 ? GameState.player.direction : (int) nextDir;
                                } else {
                                    System.out.println("\u6ca1\u6709\u4ed8\u8d39");
                                    if (!SmsPayCanvas.purchase((byte) 0)) {
                                        System.out.println("\u4ed8\u8d39\u5931\u8d25");
                                        System.out.println(new StringBuffer().append("sceneId = ").append(prevScene).toString());
                                        // purchase refused: stay in the previous scene at a fixed tile
                                        GameState.sceneId = prevScene;
                                        GameState.player.tileY = 27;
                                        GameState.player.tileX = 26;
                                        System.out.println(new StringBuffer().append("GlobalControl.game_Player.x = ").append(GameState.player.tileX).toString());
                                        System.out.println(new StringBuffer().append("GlobalControl.game_Player.y = ").append(GameState.player.tileY).toString());
                                        // Each pixel position is the centre of its tile. For
                                        // example, with 16-pixel tiles, tile (26, 27) gives pixel
                                        // (424, 440), and the target is set to the same point.
                                        GameState.player.pixelX = GameState.player.tileX * TileMap.tileWidth + (TileMap.tileWidth >> 1);
                                        GameState.player.pixelY = GameState.player.tileY * TileMap.tileHeight + (TileMap.tileHeight >> 1);
                                        GameState.player.targetX = GameState.player.pixelX;
                                        GameState.player.targetY = GameState.player.pixelY;
                                        KeyState.reset();
                                        advance = true;
                                        break;
                                    }
                                    System.out.println("\u4ed8\u8d39\u6210\u529f");
                                    GameState.spawnX = direct ? nextX : GameState.variables[nextX];
                                    GameState.spawnY = direct ? nextY : GameState.variables[nextY];
                                    GameState.spawnDir = nextDir < 0 ? GameState.player.direction : (int) nextDir;
                                }
                            } else if (GameState.sceneId == 34 && nextX == 1 && nextY == 1) {
                                GameState.spawnX = direct ? 5 : GameState.variables[5];
                                GameState.spawnY = direct ? 97 : GameState.variables[97];
                                GameState.spawnDir = nextDir < 0 ? GameState.player.direction : (int) nextDir;
                            } else {
                                GameState.spawnX = direct ? nextX : GameState.variables[nextX];
                                GameState.spawnY = direct ? nextY : GameState.variables[nextY];
                                GameState.spawnDir = nextDir < 0 ? GameState.player.direction : (int) nextDir;
                            }
                            advance = false;
                            break;
                        }
                        case 34: {
                            int unitId = ((Integer) this.code[this.pc].values[0]).intValue();
                            int type = ((Integer) this.code[this.pc].values[1]).intValue();
                            // Type 0 uses literal tiles, type 1 reads both tiles from variables,
                            // and type 2 swaps places with another unit. Any other type only
                            // advances.
                            switch (type) {
                                case 0:
                                case 1: {
                                    int x = ((Integer) this.code[this.pc].values[2]).intValue();
                                    int y = ((Integer) this.code[this.pc].values[3]).intValue();
                                    byte dir = ((Byte) this.code[this.pc].values[4]).byteValue();
                                    this.findUnit(unitId).setTile(type == 0 ? x : GameState.variables[x], type == 0 ? y : GameState.variables[y]);
                                    this.findUnit(unitId).direction = dir < 0 ? this.findUnit(unitId).direction : (int) dir;
                                    break;
                                }
                                case 2: {
                                    // The other unit's id is stored one higher than its findUnit
                                    // id. For example, 3 names unit 2, and 0 gives -1, the owner.
                                    int otherId = ((Integer) this.code[this.pc].values[2]).intValue() - 1;
                                    byte dir = ((Byte) this.code[this.pc].values[3]).byteValue();
                                    // The other unit's tile is saved first, because it is
                                    // overwritten before the first unit moves there.
                                    int tx = this.findUnit(otherId).tileX;
                                    int ty = this.findUnit(otherId).tileY;
                                    this.findUnit(otherId).setTile(this.findUnit(unitId).tileX, this.findUnit(unitId).tileY);
                                    this.findUnit(unitId).setTile(tx, ty);
                                    this.findUnit(unitId).direction = dir < 0 ? this.findUnit(unitId).direction : (int) dir;
                                    break;
                                }
                                default:
                                    break;
                            }
                            advance = true;
                            break;
                        }
                        // Following a unit does not block. Scrolling sets cameraScrolling, which
                        // makes every runner return at the top until something else clears it.
                        // Both paths require the current scene to be a Grid.
                        case 35: {
                            if (GameState.cameraScrolling) {
                                advance = false;
                                break;
                            }
                            if (((Boolean) this.code[this.pc].values[0]).booleanValue()) {
                                int unitId = ((Integer) this.code[this.pc].values[1]).intValue();
                                Grid map = (Grid) LoadOptions.currentScene;
                                map.follower = this.findUnit(unitId);
                                advance = true;
                                break;
                            }
                            Grid map = (Grid) LoadOptions.currentScene;
                            // Targets are tile coordinates converted to pixels; for example, tile
                            // 4 with 16-pixel tiles gives 64. The follower is cleared before the
                            // scroll is set up.
                            int targetX = ((Integer) this.code[this.pc].values[1]).intValue() * TileMap.tileWidth;
                            int targetY = ((Integer) this.code[this.pc].values[2]).intValue() * TileMap.tileHeight;
                            int speed = ((Integer) this.code[this.pc].values[3]).intValue();
                            map.follower = null;
                            map.originX = targetX;
                            map.originY = targetY;
                            map.scrollSpeed = speed;
                            GameState.cameraScrolling = true;
                            advance = true;
                            break;
                        }
                        case 36:
                            advance = this.moveUnit();
                            break;
                        case 37:
                            // This flag blocks the owner's runner at the top gate until it is
                            // cleared elsewhere.
                            this.owner.waitingForRoute = true;
                            advance = true;
                            break;
                        case 38:
                            advance = this.startFight();
                            break;
                        case 39:
                            advance = this.openShop();
                            break;
                        case 40:
                            // The save menu wraps the current scene together with mode 6, and the
                            // runner advances at once.
                            GameCanvas.scene = new MainMenu(new SaveMenu(GameCanvas.scene, (byte) 6));
                            advance = true;
                            break;
                        case 41:
                            GameState.fastMode = true;
                            advance = true;
                            break;
                        case 42:
                            // Opcode 42 does nothing and advances.
                            advance = true;
                            break;
                        case 43:
                            GameState.music.stop();
                            GameState.music.unload();
                            LoadOptions.currentScene = null;
                            LoadOptions.previousScene = null;
                            GameCanvas.scene = new MainMenu(new MenuScreen());
                            // The scene is gone: the runner stops here (continuing would read the
                            // null scene at the top of the loop).
                            advance = false;
                            break;
                        // In mode 1 only unit id 0 drives the scene animator, and it requires an
                        // IntroScene. Other modes only advance.
                        case 44: {
                            switch (GameState.sceneMode) {
                                case 0: {
                                    int unitId = ((Integer) this.code[this.pc].values[0]).intValue();
                                    // Mode 0 sets the unit sprite's animation from values[1] and
                                    // its loop frame from values[2].
                                    this.findUnit(unitId).sprite.renderer.setAnimation(((Integer) this.code[this.pc].values[1]).intValue());
                                    this.findUnit(unitId).sprite.renderer.setLoopFrame(((Integer) this.code[this.pc].values[2]).intValue());
                                    break;
                                }
                                case 1:
                                    if (((Integer) this.code[this.pc].values[0]).intValue() == 0) {
                                        ((IntroScene) LoadOptions.currentScene).storyAnimation.renderer.setAnimation(((Integer) this.code[this.pc].values[1]).intValue());
                                        ((IntroScene) LoadOptions.currentScene).storyAnimation.renderer.setLoopFrame(((Integer) this.code[this.pc].values[2]).intValue());
                                    }
                                    break;
                                default:
                                    break;
                            }
                            advance = true;
                            break;
                        }
                        case 45:
                            // The value is a count of run() calls to skip, as traced at the delay
                            // check above.
                            if (this.delay <= 0) {
                                this.delay = ((Integer) this.code[this.pc].values[0]).intValue();
                            }
                            advance = true;
                            break;
                        case 46:
                            advance = this.openTalk();
                            break;
                        // A hidden unit is removed from the animation list. A visible unit is
                        // rebuilt only when its sprite index changes.
                        case 47: {
                            int unitId = ((Integer) this.code[this.pc].values[0]).intValue();
                            boolean visible = ((Boolean) this.code[this.pc].values[1]).booleanValue();
                            int spriteIndex = ((Integer) this.code[this.pc].values[2]).intValue();
                            this.findUnit(unitId).hasSprite = visible;
                            if (this.findUnit(unitId).hasSprite) {
                                if (this.findUnit(unitId).spriteIndex != spriteIndex) {
                                    this.findUnit(unitId).spriteIndex = spriteIndex;
                                    this.findUnit(unitId).initialize();
                                }
                            } else {
                                GameState.drawQueue.remove(this.findUnit(unitId));
                            }
                            advance = true;
                            break;
                        }
                        case 49:
                            advance = this.setTileFlags();
                            break;
                        case 50: {
                            // Opcode 50 follows opcode 4 but uses the menu flag, so it waits on
                            // menuActive instead of messageActive. The box gets its columns and
                            // rows from values 8 and 9 and the unit found through values[7], and
                            // the portrait needs only values[4].
                            if (GameState.menuActive) {
                                advance = false;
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
                            byte columns = ((Byte) this.code[this.pc].values[8]).byteValue();
                            byte rows = ((Byte) this.code[this.pc].values[9]).byteValue();
                            String text = (String) this.code[this.pc].values[10];
                            GameState.messageBox = new DialogBubble(text, columns, rows, this.findUnit(((Integer) this.code[this.pc].values[7]).intValue()));
                            advance = true;
                            break;
                        }
                        case 51: {
                            if (GameState.messageActive) {
                                advance = false;
                                break;
                            }
                            GameState.messageActive = true;
                            // The name and portrait follow the same layout as opcode 50.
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
                            // Here timedMode and the countdowns are set after the box is built.
                            // Unlike opcode 4, the constructor therefore sees the values left by
                            // the previous message.
                            String text = (String) this.code[this.pc].values[10];
                            GameState.messageBox = new DialogBubble(text);
                            boolean skip = ((Boolean) this.code[this.pc].values[7]).booleanValue();
                            DialogBubble.timedMode = !skip;
                            if (!skip) {
                                DialogBubble.countdown = DialogBubble.defaultCountdown = ((Integer) this.code[this.pc].values[8]).intValue();
                                // GameState.loaded is written only for a timed message.
                                GameState.loaded = ((Boolean) this.code[this.pc].values[9]).booleanValue();
                            }
                            advance = true;
                            break;
                        }
                        case 100:
                            // Opcode 100 does nothing and advances.
                            advance = true;
                            break;
                        default:
                            // An opcode not listed here, 48 included, returns false without moving
                            // pc, so every later call stops on that same record.
                            advance = false;
                            break;
                    }
                }
            } else {
                // A runner with no code does nothing on each call.
                advance = false;
            }
            if (!advance) {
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
                Actor[] actors = ((Grid) LoadOptions.currentScene).actors;
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].index == id) {
                        return actors[i];
                    }
                }
                return null;
        }
    }

    /**
     * Opcode 3: a message with two buttons. Setup sets both flags, takes row 0 from values 2 and 3
     * and row 1 from values 5 and 6, and returns with pendingJump set. Later calls wait while the
     * box is open, then dispatch on choiceIndex, where 0 runs row 0 and 1 runs row 1. pc then
     * jumps to row 1's last index, and that record runs in the parent after the chosen body.
     */
    private boolean beginDialog() {
        if (GameState.messageActive) {
            return false;
        }
        if (this.pendingJump) {
            int branch = GameState.messageBox.choiceIndex;
            DataRecord[] body = new DataRecord[((this.jumpTable[branch][1] - this.jumpTable[branch][0]) + 1)];
            for (int j = 0; j < body.length; j++) {
                body[j] = this.code[(this.jumpTable[branch][0] + j) - this.baseOffset];
            }
            this.subRunner.start(this.owner, body);
            this.subRunner.baseOffset = this.jumpTable[branch][0];
            this.pc = this.resumePc;
            this.pendingJump = false;
            return false;
        }
        GameState.messageActive = true;
        GameState.dialogActive = true;
        this.jumpTable = new int[2][2];
        this.jumpTable[0][0] = ((Integer) this.code[this.pc].values[2]).intValue();
        this.jumpTable[0][1] = ((Integer) this.code[this.pc].values[3]).intValue();
        this.jumpTable[1][0] = ((Integer) this.code[this.pc].values[5]).intValue();
        this.jumpTable[1][1] = ((Integer) this.code[this.pc].values[6]).intValue();
        this.resumePc = this.jumpTable[1][1] - this.baseOffset;
        // The box is built with one row and align 1, and then the saved defaults are restored, so
        // later boxes again use the values set by opcode 1.
        savedRows = DialogBubble.defaultRows;
        savedAlign = DialogBubble.defaultAlign;
        DialogBubble.defaultRows = 1;
        DialogBubble.defaultAlign = (byte) 1;
        GameState.messageBox = new DialogBubble((String) this.code[this.pc].values[0]);
        // The two button labels are set on the box after it has been constructed.
        GameState.messageBox.choiceLeft = (String) this.code[this.pc].values[1];
        GameState.messageBox.choiceRight = (String) this.code[this.pc].values[4];
        DialogBubble.defaultRows = savedRows;
        DialogBubble.defaultAlign = savedAlign;
        this.pendingJump = true;
        return false;
    }

    /**
     * Tests the condition of the current opcode 5 record. values[0] is the kind, the operands are
     * at 6 and 7, and for kinds 1 and 2 the comparison code is at 8. It is called only on the
     * dispatch pass, so it reads state as it is at that moment.
     */
    private boolean evaluateCondition() {
        int kind = ((Integer) this.code[this.pc].values[0]).intValue();
        switch (kind) {
            case 0:
                if (GameState.switches[((Integer) this.code[this.pc].values[6]).intValue()] == ((Boolean) this.code[this.pc].values[7]).booleanValue()) {
                    return true;
                }
                return false;
            case 1:
                // Comparison codes: 0 equal, 1 greater, 2 less, 3 at least, 4 at most, 5 not
                // equal. For example, variables[2] = 5 with values[7] = 5 and code 3 is true. Any
                // other code tests party membership of the member at values[6].
                switch (((Byte) this.code[this.pc].values[8]).byteValue()) {
                    case 0:
                        if (GameState.variables[((Integer) this.code[this.pc].values[6]).intValue()] == ((Integer) this.code[this.pc].values[7]).intValue()) {
                            return true;
                        }
                        return false;
                    case 1:
                        if (GameState.variables[((Integer) this.code[this.pc].values[6]).intValue()] > ((Integer) this.code[this.pc].values[7]).intValue()) {
                            return true;
                        }
                        return false;
                    case 2:
                        if (GameState.variables[((Integer) this.code[this.pc].values[6]).intValue()] < ((Integer) this.code[this.pc].values[7]).intValue()) {
                            return true;
                        }
                        return false;
                    case 3:
                        if (GameState.variables[((Integer) this.code[this.pc].values[6]).intValue()] >= ((Integer) this.code[this.pc].values[7]).intValue()) {
                            return true;
                        }
                        return false;
                    case 4:
                        if (GameState.variables[((Integer) this.code[this.pc].values[6]).intValue()] <= ((Integer) this.code[this.pc].values[7]).intValue()) {
                            return true;
                        }
                        return false;
                    case 5:
                        if (GameState.variables[((Integer) this.code[this.pc].values[6]).intValue()] != ((Integer) this.code[this.pc].values[7]).intValue()) {
                            return true;
                        }
                        return false;
                    default:
                        return GameState.inParty[((Integer) this.code[this.pc].values[6]).intValue()];
                }
            case 2:
                // These are the same codes, but values[7] is also a variable index, so two
                // variables are compared.
                switch (((Byte) this.code[this.pc].values[8]).byteValue()) {
                    case 0:
                        if (GameState.variables[((Integer) this.code[this.pc].values[6]).intValue()] == GameState.variables[((Integer) this.code[this.pc].values[7]).intValue()]) {
                            return true;
                        }
                        return false;
                    case 1:
                        if (GameState.variables[((Integer) this.code[this.pc].values[6]).intValue()] > GameState.variables[((Integer) this.code[this.pc].values[7]).intValue()]) {
                            return true;
                        }
                        return false;
                    case 2:
                        if (GameState.variables[((Integer) this.code[this.pc].values[6]).intValue()] < GameState.variables[((Integer) this.code[this.pc].values[7]).intValue()]) {
                            return true;
                        }
                        return false;
                    case 3:
                        if (GameState.variables[((Integer) this.code[this.pc].values[6]).intValue()] >= GameState.variables[((Integer) this.code[this.pc].values[7]).intValue()]) {
                            return true;
                        }
                        return false;
                    case 4:
                        if (GameState.variables[((Integer) this.code[this.pc].values[6]).intValue()] <= GameState.variables[((Integer) this.code[this.pc].values[7]).intValue()]) {
                            return true;
                        }
                        return false;
                    case 5:
                        if (GameState.variables[((Integer) this.code[this.pc].values[6]).intValue()] != GameState.variables[((Integer) this.code[this.pc].values[7]).intValue()]) {
                            return true;
                        }
                        return false;
                    default:
                        return GameState.inParty[((Integer) this.code[this.pc].values[6]).intValue()];
                }
            case 3:
                return GameState.inParty[((Integer) this.code[this.pc].values[6]).intValue()];
            case 4:
                // the member's current name, the one opcode 29 changes
                return GameState.heroes[((Integer) this.code[this.pc].values[6]).intValue()].name.equals(this.code[this.pc].values[7]);
            case 5: {
                // Kind 5 scans the member's skill list for the id in values[7].
                ChainList skills = GameState.heroes[((Integer) this.code[this.pc].values[6]).intValue()].skills;
                for (int i = 0; i < skills.getSize(); i++) {
                    if (((Integer) skills.get(i)).intValue() == ((Integer) this.code[this.pc].values[7]).intValue()) {
                        return true;
                    }
                }
                return false;
            }
            case 6: {
                // Kind 6 is true when any part id of the member equals values[7].
                int[] partIds = GameState.heroes[((Integer) this.code[this.pc].values[6]).intValue()].partIds;
                for (int i = 0; i < partIds.length; i++) {
                    if (partIds[i] == ((Integer) this.code[this.pc].values[7]).intValue()) {
                        return true;
                    }
                }
                return false;
            }
            case 7: {
                // Kind 7 is true when the member's mark at index values[7] is set. Opcode 23 sets
                // these marks.
                boolean[] marked = GameState.heroes[((Integer) this.code[this.pc].values[6]).intValue()].marked;
                for (int i = 0; i < marked.length; i++) {
                    if (marked[((Integer) this.code[this.pc].values[7]).intValue()]) {
                        return true;
                    }
                }
                return false;
            }
            case 8:
                // Kind 8 compares a unit's direction with the byte in values[7]. The unit must
                // exist, since findUnit's result is used directly.
                if (findUnit(((Integer) this.code[this.pc].values[6]).intValue()).direction == ((Byte) this.code[this.pc].values[7]).byteValue()) {
                    return true;
                }
                return false;
            // Kind 9 reads its comparison from args[7]: 0 means gold >= args[6] and 1 means
            // gold <= args[6].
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
                // other comparisons fall through to the item count check
            case 10: {
                // Kind 10 is true when the item count at values[6] is above 0. It is also reached
                // from kind 9 when the comparison code is neither 0 nor 1.
                int[] itemCounts = GameState.itemCounts;
                for (int i = 0; i < itemCounts.length; i++) {
                    if (itemCounts[((Integer) this.code[this.pc].values[6]).intValue()] > 0) {
                        return true;
                    }
                }
                return false;
            }
            // This is true when the equipment count at args[6] is positive.
            case 11: {
                int[] equipCounts = GameState.equipCounts;
                for (int i = 0; i < equipCounts.length; i++) {
                    if (equipCounts[((Integer) this.code[this.pc].values[6]).intValue()] > 0) {
                        return true;
                    }
                }
                return false;
            }
            case 12: {
                // Kind 12 passes one key bit to KeyState.consumeKey, chosen by the button index in
                // values[6]. Indexes 0 to 18 each have a bit, and any other index is false.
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
            // Any other kind is false, so the else branch runs if there is one.
            default:
                return false;
        }
    }

    /**
     * Opcode 5: an if with an optional else. values[1] says whether the else exists, row 0 is the
     * then body (values 2 and 3) and row 1 the else body (values 4 and 5). Setup returns true with
     * pendingJump set, so run() does not increment pc and executes this record again in the same
     * call; that second pass evaluates the condition and dispatches.
     */
    private boolean beginChoice() {
        DataRecord[] body;
        // After dispatch run() adds 1 to resumePc, so the parent continues after the whole
        // construct. For example, with then 5 to 8, else 9 to 12 and baseOffset 0, resumePc is 12
        // and the parent goes on at 13.
        if (this.pendingJump) {
            if (((Boolean) this.code[this.pc].values[1]).booleanValue()) {
                int branch = evaluateCondition() ? 0 : 1;
                body = new DataRecord[((this.jumpTable[branch][1] - this.jumpTable[branch][0]) + 1)];
                for (int j = 0; j < body.length; j++) {
                    body[j] = this.code[(this.jumpTable[branch][0] + j) - this.baseOffset];
                }
                this.subRunner.start(this.owner, body);
                this.subRunner.baseOffset = this.jumpTable[branch][0];
                this.pc = this.resumePc;
            } else {
                int branch = evaluateCondition() ? 0 : 1;
                if (branch == 0) {
                    body = new DataRecord[((this.jumpTable[0][1] - this.jumpTable[0][0]) + 1)];
                    for (int j = 0; j < body.length; j++) {
                        body[j] = this.code[(this.jumpTable[0][0] + j) - this.baseOffset];
                    }
                    this.subRunner.start(this.owner, body);
                    this.subRunner.baseOffset = this.jumpTable[0][0];
                    this.pc = this.resumePc;
                } else {
                    // A false condition without an else starts the nested runner on null code.
                    // That runner is finished at once, so nothing runs.
                    this.subRunner.start(this.owner, null);
                    this.subRunner.baseOffset = this.baseOffset;
                    this.pc = this.resumePc;
                }
            }
            this.pendingJump = false;
            return true;
        }
        this.jumpTable = new int[2][2];
        this.jumpTable[0][0] = ((Integer) this.code[this.pc].values[2]).intValue();
        this.jumpTable[0][1] = ((Integer) this.code[this.pc].values[3]).intValue();
        this.jumpTable[1][0] = ((Integer) this.code[this.pc].values[4]).intValue();
        this.jumpTable[1][1] = ((Integer) this.code[this.pc].values[5]).intValue();
        if (((Boolean) this.code[this.pc].values[1]).booleanValue()) {
            // With an else, resumePc is the else body's last index; otherwise it is the then
            // body's last index.
            this.resumePc = ((Integer) this.code[this.pc].values[5]).intValue() - this.baseOffset;
        } else {
            this.resumePc = ((Integer) this.code[this.pc].values[3]).intValue() - this.baseOffset;
        }
        this.pendingJump = true;
        return true;
    }

    /**
     * Opcode 6: values[0] and values[1] are the first and last absolute indexes of the function
     * body. The body runs in the nested runner with inFunction set and repeats until a return is
     * pending. pc is set to the body's last index and false is returned, so the parent executes
     * that record once the function ends. For example, body 30 to 34 with baseOffset 0 copies five
     * records and resumes at code[34].
     */
    private boolean callFunction() {
        DataRecord[] body = new DataRecord[((((Integer) this.code[this.pc].values[1]).intValue() - ((Integer) this.code[this.pc].values[0]).intValue()) + 1)];
        for (int i = 0; i < body.length; i++) {
            body[i] = this.code[(((Integer) this.code[this.pc].values[0]).intValue() + i) - this.baseOffset];
        }
        this.subRunner.start(this.owner, body);
        this.subRunner.baseOffset = ((Integer) this.code[this.pc].values[0]).intValue();
        // clear() resets the branch state but not inFunction or delay.
        this.subRunner.inFunction = true;
        // The flag is cleared before the call, so a return left over from an earlier function does
        // not end this one at once.
        returnPending = false;
        this.pc = ((Integer) this.code[this.pc].values[1]).intValue() - this.baseOffset;
        return false;
    }

    /**
     * Opcode 17: computes a value from the source in values[2], with that source's arguments at 3
     * to 5, then applies the operator in values[1] to the variable indexed by values[0]. An
     * unknown source gives 0, and an unknown operator leaves the variable unchanged. For example,
     * source 0 with values[3] = 7 and operator 1 on a variable holding 2 gives 9.
     */
    private boolean assignVariable() {
        int source = ((Integer) this.code[this.pc].values[2]).intValue();
        int value = 0;
        switch (source) {
            case 0:
                value = ((Integer) this.code[this.pc].values[3]).intValue();
                break;
            case 1:
                value = GameState.variables[((Integer) this.code[this.pc].values[3]).intValue()];
                break;
            case 2:
                // randomInRange takes its bounds from values 3 and 4.
                value = GameUtil.randomInRange(((Integer) this.code[this.pc].values[3]).intValue(), ((Integer) this.code[this.pc].values[4]).intValue());
                break;
            case 3: {
                int itemId = ((Integer) this.code[this.pc].values[3]).intValue();
                value = GameState.itemCounts[itemId];
                break;
            }
            case 4: {
                int memberId = ((Integer) this.code[this.pc].values[3]).intValue();
                int type = ((Integer) this.code[this.pc].values[4]).intValue();
                int index = ((Integer) this.code[this.pc].values[5]).intValue();
                switch (type) {
                    case 0:
                        // Type 0 gives the level when index is 0 and the experience for any other
                        // index.
                        if (index == 0) {
                            value = GameState.heroes[memberId].level;
                            break;
                        }
                        value = GameState.heroes[memberId].exp;
                        break;
                    case 1:
                        value = GameState.heroes[memberId].stats[index];
                        break;
                    case 2:
                        // computeValues() is called afresh here and indexed by values[5].
                        value = GameState.heroes[memberId].computeValues()[index];
                        break;
                    default:
                        break;
                }
                break;
            }
            case 5: {
                int unitId = ((Integer) this.code[this.pc].values[3]).intValue();
                int type = ((Integer) this.code[this.pc].values[4]).intValue();
                // Types 0, 1 and 2 read tileX, tileY and direction. Any other type leaves 0, and
                // the unit must exist.
                if (type == 0) {
                    value = this.findUnit(unitId).tileX;
                }
                if (type == 1) {
                    value = this.findUnit(unitId).tileY;
                }
                if (type == 2) {
                    value = this.findUnit(unitId).direction;
                }
                break;
            }
            case 6: {
                int type = ((Integer) this.code[this.pc].values[3]).intValue();
                // Types 0 and 2 both read gold, and type 1 counts the active party members.
                if (type == 0) {
                    value = GameState.gold;
                }
                if (type == 1) {
                    int count = 0;
                    for (int i = 0; i < GameState.inParty.length; i++) {
                        if (GameState.inParty[i]) {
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
        switch (((Integer) this.code[this.pc].values[1]).intValue()) {
            case 0:
                GameState.variables[((Integer) this.code[this.pc].values[0]).intValue()] = value;
                break;
            case 1:
                GameState.variables[((Integer) this.code[this.pc].values[0]).intValue()] += value;
                break;
            case 2:
                GameState.variables[((Integer) this.code[this.pc].values[0]).intValue()] -= value;
                break;
            case 3:
                GameState.variables[((Integer) this.code[this.pc].values[0]).intValue()] *= value;
                break;
            case 4:
                // Operators 4 and 5 use integer arithmetic, so a value of 0 throws
                // ArithmeticException, and the quotient truncates toward zero; for example, -7 / 2
                // gives -3.
                GameState.variables[((Integer) this.code[this.pc].values[0]).intValue()] /= value;
                break;
            case 5:
                GameState.variables[((Integer) this.code[this.pc].values[0]).intValue()] %= value;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A negative member id applies the change to every active member. The increase and literal
     * flags encode the sign and the source as in the gold opcode.
     */
    private boolean adjustMemberStat() {
        int memberId = ((Integer) this.code[this.pc].values[0]).intValue();
        int index = ((Integer) this.code[this.pc].values[1]).intValue();
        boolean increase = ((Boolean) this.code[this.pc].values[2]).booleanValue();
        boolean literal = ((Boolean) this.code[this.pc].values[3]).booleanValue();
        int amount = ((Integer) this.code[this.pc].values[4]).intValue();
        // Example: member -1, index 2, increase false, literal false and amount 4 subtract
        // variables[4] from stats[2] of each active member. Stats are not clamped.
        if (memberId < 0) {
            for (int i = 0; i < GameState.inParty.length; i++) {
                if (GameState.inParty[i]) {
                    if (increase) {
                        if (literal) {
                            GameState.heroes[i].stats[index] += amount;
                        } else {
                            GameState.heroes[i].stats[index] += GameState.variables[amount];
                        }
                    } else if (literal) {
                        GameState.heroes[i].stats[index] -= amount;
                    } else {
                        GameState.heroes[i].stats[index] -= GameState.variables[amount];
                    }
                }
            }
        } else if (increase) {
            if (literal) {
                GameState.heroes[memberId].stats[index] += amount;
            } else {
                GameState.heroes[memberId].stats[index] += GameState.variables[amount];
            }
        } else if (literal) {
            GameState.heroes[memberId].stats[index] -= amount;
        } else {
            GameState.heroes[memberId].stats[index] -= GameState.variables[amount];
        }
        return true;
    }

    /**
     * Opcode 23: sets the mark at values[1] to values[2] for one member, or for every active
     * member when the id is negative. Condition kind 7 reads these marks.
     */
    private boolean setMemberMarks() {
        int memberId = ((Integer) this.code[this.pc].values[0]).intValue();
        if (memberId < 0) {
            for (int i = 0; i < GameState.inParty.length; i++) {
                if (GameState.inParty[i]) {
                    int flagIndex = ((Integer) this.code[this.pc].values[1]).intValue();
                    boolean value = ((Boolean) this.code[this.pc].values[2]).booleanValue();
                    GameState.heroes[i].marked[flagIndex] = value;
                }
            }
        } else {
            int flagIndex = ((Integer) this.code[this.pc].values[1]).intValue();
            boolean value = ((Boolean) this.code[this.pc].values[2]).booleanValue();
            GameState.heroes[memberId].marked[flagIndex] = value;
        }
        return true;
    }

    /**
     * Opcode 24: adds or subtracts experience with the gold opcode's encoding, for one member or
     * for every active member when the id is negative. Experience is not clamped, and level, stats
     * and skills stay as they are.
     */
    private boolean adjustMemberExp() {
        int memberId = ((Integer) this.code[this.pc].values[0]).intValue();
        if (memberId < 0) {
            for (int i = 0; i < GameState.inParty.length; i++) {
                if (GameState.inParty[i]) {
                    boolean increase = ((Boolean) this.code[this.pc].values[1]).booleanValue();
                    boolean literal = ((Boolean) this.code[this.pc].values[2]).booleanValue();
                    int amount = ((Integer) this.code[this.pc].values[3]).intValue();
                    GameState.heroes[i].exp += increase ? (literal ? amount : GameState.variables[amount]) : (literal ? -amount : -GameState.variables[amount]);
                }
            }
        } else {
            boolean increase = ((Boolean) this.code[this.pc].values[1]).booleanValue();
            boolean literal = ((Boolean) this.code[this.pc].values[2]).booleanValue();
            int amount = ((Integer) this.code[this.pc].values[3]).intValue();
            GameState.heroes[memberId].exp += increase ? (literal ? amount : GameState.variables[amount]) : (literal ? -amount : -GameState.variables[amount]);
        }
        return true;
    }

    /**
     * The level changes by the signed amount. Going below 1 clamps to 1. Going above maxLevel
     * clamps and skips the stat and exp update; on the single-member path it returns at once.
     */
    private boolean adjustMemberLevel() {
        int memberId = ((Integer) this.code[this.pc].values[0]).intValue();
        if (memberId < 0) {
            for (int i = 0; i < GameState.inParty.length; i++) {
                if (GameState.inParty[i]) {
                    boolean increase = ((Boolean) this.code[this.pc].values[1]).booleanValue();
                    boolean literal = ((Boolean) this.code[this.pc].values[2]).booleanValue();
                    int amount = ((Integer) this.code[this.pc].values[3]).intValue();
                    GameState.heroes[i].level += increase ? (literal ? amount : GameState.variables[amount]) : (literal ? -amount : -GameState.variables[amount]);
                    // Levels are one-based columns of the tables: the lowest is 1.
                    if (GameState.heroes[i].level < 1) {
                        GameState.heroes[i].level = 1;
                    }
                    // The entity data for member i is read from GameData.entities at the same
                    // index as the hero.
                    if (GameState.heroes[i].level > GameData.entities[i].maxLevel) {
                        GameState.heroes[i].level = GameData.entities[i].maxLevel;
                    } else {
                        // A valid level reloads every stat from the level table column for that
                        // level, replacing earlier stat changes. For example, level 3 reads
                        // levelTable[k][2] and sets exp to levelThresholds[2].
                        for (int k = 0; k < GameState.heroes[i].stats.length; k++) {
                            GameState.heroes[i].stats[k] = GameData.entities[i].levelTable[k][GameState.heroes[i].level - 1];
                            GameState.heroes[i].restoreHpMp();
                        }
                        if (GameState.heroes[i].level > 0) {
                            GameState.heroes[i].exp = GameData.entities[i].levelThresholds[GameState.heroes[i].level - 1];
                        } else {
                            GameState.heroes[i].exp = 0;
                        }
                        // When increase is set, every skill whose unlock level is at or below
                        // the new level is added once.
                        if (increase) {
                            int[] unlockLevels = GameData.entities[i].skillLevels;
                            for (int j = 0; j < unlockLevels.length; j++) {
                                if (unlockLevels[j] <= GameState.heroes[i].level) {
                                    addSkill(GameState.heroes[i], GameData.entities[i].skillIds[j]);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            boolean increase = ((Boolean) this.code[this.pc].values[1]).booleanValue();
            boolean literal = ((Boolean) this.code[this.pc].values[2]).booleanValue();
            int amount = ((Integer) this.code[this.pc].values[3]).intValue();
            GameState.heroes[memberId].level += increase ? (literal ? amount : GameState.variables[amount]) : (literal ? -amount : -GameState.variables[amount]);
            // Levels are one-based columns of the tables: the lowest is 1.
            if (GameState.heroes[memberId].level < 1) {
                GameState.heroes[memberId].level = 1;
            }
            // A lowered level keeps every skill the member already has, because skills are only
            // added when increase is set.
            if (GameState.heroes[memberId].level > GameData.entities[memberId].maxLevel) {
                GameState.heroes[memberId].level = GameData.entities[memberId].maxLevel;
                return true;
            }
            for (int k = 0; k < GameState.heroes[memberId].stats.length; k++) {
                GameState.heroes[memberId].stats[k] = GameData.entities[memberId].levelTable[k][GameState.heroes[memberId].level - 1];
                GameState.heroes[memberId].restoreHpMp();
            }
            if (GameState.heroes[memberId].level > 0) {
                GameState.heroes[memberId].exp = GameData.entities[memberId].levelThresholds[GameState.heroes[memberId].level - 1];
            } else {
                GameState.heroes[memberId].exp = 0;
            }
            if (increase) {
                int[] unlockLevels = GameData.entities[memberId].skillLevels;
                for (int j = 0; j < unlockLevels.length; j++) {
                    if (unlockLevels[j] <= GameState.heroes[memberId].level) {
                        addSkill(GameState.heroes[memberId], GameData.entities[memberId].skillIds[j]);
                    }
                }
            }
        }
        return true;
    }

    /**
     * This keeps skills free of duplicates by scanning the whole list before adding.
     */
    private static void addSkill(Fighter hero, int skillId) {
        boolean exists = false;
        for (int i = 0; i < hero.skills.getSize(); i++) {
            if (((Integer) hero.skills.get(i)).intValue() == skillId) {
                exists = true;
            }
        }
        if (!exists) {
            // The list holds Integer objects that are compared by intValue, so the id is wrapped
            // before it is added.
            hero.skills.accept(new Integer(skillId));
        }
    }

    /**
     * Opcode 26: changes bonus[values[1]] with the gold opcode's encoding, for one member or for
     * every active member when the id is negative. No clamp applies.
     */
    private boolean adjustMemberBonus() {
        int memberId = ((Integer) this.code[this.pc].values[0]).intValue();
        if (memberId < 0) {
            for (int i = 0; i < GameState.inParty.length; i++) {
                if (GameState.inParty[i]) {
                    int bonusIndex = ((Integer) this.code[this.pc].values[1]).intValue();
                    boolean increase = ((Boolean) this.code[this.pc].values[2]).booleanValue();
                    boolean literal = ((Boolean) this.code[this.pc].values[3]).booleanValue();
                    int amount = ((Integer) this.code[this.pc].values[4]).intValue();
                    GameState.heroes[i].bonus[bonusIndex] += increase ? (literal ? amount : GameState.variables[amount]) : (literal ? -amount : -GameState.variables[amount]);
                }
            }
        } else {
            int bonusIndex = ((Integer) this.code[this.pc].values[1]).intValue();
            boolean increase = ((Boolean) this.code[this.pc].values[2]).booleanValue();
            boolean literal = ((Boolean) this.code[this.pc].values[3]).booleanValue();
            int amount = ((Integer) this.code[this.pc].values[4]).intValue();
            GameState.heroes[memberId].bonus[bonusIndex] += increase ? (literal ? amount : GameState.variables[amount]) : (literal ? -amount : -GameState.variables[amount]);
        }
        return true;
    }

    /**
     * Opcode 27: values[2] chooses between adding and removing the skill id at values[1]. Adding
     * skips an id already present, as addSkill does, and stores the record's own Integer. Removing
     * hands that same Integer to ChainList.remove.
     */
    private boolean updateMemberSkills() {
        int memberId = ((Integer) this.code[this.pc].values[0]).intValue();
        boolean adding = ((Boolean) this.code[this.pc].values[2]).booleanValue();
        int skillId = ((Integer) this.code[this.pc].values[1]).intValue();
        boolean exists = false;
        if (adding) {
            for (int i = 0; i < GameState.heroes[memberId].skills.getSize(); i++) {
                if (((Integer) GameState.heroes[memberId].skills.get(i)).intValue() == skillId) {
                    exists = true;
                }
            }
            if (!exists) {
                GameState.heroes[memberId].skills.accept(this.code[this.pc].values[1]);
            }
        } else {
            GameState.heroes[memberId].skills.remove(this.code[this.pc].values[1]);
        }
        return true;
    }

    /**
     * Opcode 32: calls restoreHpMp on one member, or on every active member.
     */
    private boolean restoreMembers() {
        int memberId = ((Integer) this.code[this.pc].values[0]).intValue();
        // Only -1 selects all active members here, while the other member opcodes treat any
        // negative id that way.
        if (memberId == -1) {
            for (int i = 0; i < GameState.inParty.length; i++) {
                if (GameState.inParty[i]) {
                    GameState.heroes[i].restoreHpMp();
                }
            }
        } else {
            GameState.heroes[memberId].restoreHpMp();
        }
        return true;
    }

    /**
     * Opcode 36: gives a unit a route made of the records from values[3] to values[4], and the
     * parent skips those records. The parent pc becomes the route's last index and run() adds 1,
     * so with baseOffset 0 and a route of 12 to 15 the parent continues at 16. This runner does
     * not wait for the route; opcode 37 is what blocks it.
     */
    private boolean moveUnit() {
        Script moveScript = new Script();
        int unitId = ((Integer) this.code[this.pc].values[0]).intValue();
        boolean looping = ((Boolean) this.code[this.pc].values[1]).booleanValue();
        boolean ended = ((Boolean) this.code[this.pc].values[2]).booleanValue();
        int first = ((Integer) this.code[this.pc].values[3]).intValue();
        int last = ((Integer) this.code[this.pc].values[4]).intValue();
        DataRecord[] body = new DataRecord[((last - first) + 1)];
        for (int i = 0; i < body.length; i++) {
            body[i] = this.code[(first + i) - this.baseOffset];
        }
        moveScript.looping = looping;
        moveScript.ended = ended;
        moveScript.commands = body;
        Actor unit = this.findUnit(unitId);
        // Only the first override saves the unit's own script and its position in it, so a second
        // route given before the first is done still leaves the original saved.
        if (unit.savedScript == null) {
            unit.savedScript = unit.script;
            unit.savedPc = unit.scriptPc;
        }
        unit.script = moveScript;
        unit.scriptPc = 0;
        unit.interrupted = true;
        unit.anchor = this.owner;
        // The unit snaps to the tile under its pixel position; for example, pixelX 40 with
        // 16-pixel tiles gives tile 2.
        unit.setTile(unit.pixelX / TileMap.tileWidth, unit.pixelY / TileMap.tileHeight);
        unit.delay = 0;
        this.pc = last - this.baseOffset;
        return true;
    }

    /**
     * Opcode 38: starts a battle and later branches on its result. Setup fills
     * FightScene.battleSetup, switches to the battle music at the current volume, builds three
     * result rows and returns false with pendingJump set. The next call that reaches this record
     * uses GameState.battleResult to pick the row to run.
     */
    private boolean startFight() {
        if (this.pendingJump) {
            int branch = GameState.battleResult;
            DataRecord[] body = new DataRecord[((this.jumpTable[branch][1] - this.jumpTable[branch][0]) + 1)];
            for (int j = 0; j < body.length; j++) {
                body[j] = this.code[(this.jumpTable[branch][0] + j) - this.baseOffset];
            }
            this.subRunner.start(this.owner, body);
            this.subRunner.baseOffset = this.jumpTable[branch][0];
            this.pc = this.resumePc;
            this.pendingJump = false;
            return false;
        }
        FightScene.battleSetup = new ReleaseFlags();
        FightScene.battleSetup.canEscape = ((Boolean) this.code[this.pc].values[0]).booleanValue();
        int partyCount;
        // Argument layout with an explicit party: the count is at 2 and the ids follow from 3. The
        // enemy count comes next, then the enemies, the background and three start/end pairs. For
        // example, a party of 2 and 1 enemy gives party ids at 3–4, the enemy count at 5, the
        // enemy at 6, idCount 3, the background at 7 and the pairs at 8–13.
        if (((Boolean) this.code[this.pc].values[1]).booleanValue()) {
            partyCount = ((Integer) this.code[this.pc].values[2]).intValue();
            FightScene.battleSetup.partyIds = new int[partyCount];
            for (int i = 0; i < FightScene.battleSetup.partyIds.length; i++) {
                FightScene.battleSetup.partyIds[i] = ((Integer) this.code[this.pc].values[i + 3]).intValue();
            }
        } else {
            // Without an explicit party, every active member joins in index order and partyCount
            // stays 0, so the enemy count is read at values[3] and values[2] is not used. For
            // example, two enemies sit at 4 and 5, the background at 6 and the pairs at 7 to 12.
            partyCount = 0;
            int memberCount = 0;
            for (int i = 0; i < GameState.inParty.length; i++) {
                if (GameState.inParty[i]) {
                    memberCount++;
                }
            }
            FightScene.battleSetup.partyIds = new int[memberCount];
            int j = 0;
            for (int i = 0; i < GameState.inParty.length; i++) {
                if (GameState.inParty[i]) {
                    FightScene.battleSetup.partyIds[j] = i;
                    j++;
                }
            }
        }
        int enemyCount = ((Integer) this.code[this.pc].values[partyCount + 3]).intValue();
        FightScene.battleSetup.enemyIds = new int[enemyCount];
        for (int i = 0; i < FightScene.battleSetup.enemyIds.length; i++) {
            FightScene.battleSetup.enemyIds[i] = ((Integer) this.code[this.pc].values[i + partyCount + 4]).intValue();
        }
        int idCount = partyCount + enemyCount;
        // idCount is the count of party and enemy ids that come before the background.
        FightScene.battleSetup.backgroundIndex = ((Integer) this.code[this.pc].values[idCount + 4]).intValue();
        // The battle setup keeps a reference to this runner as its target.
        FightScene.battleSetup.target = this;
        GameState.paused = true;
        GameState.music.stop();
        GameState.music.unload();
        GameState.music.play("/fight/fight.mid", GameState.music.volume);
        this.jumpTable = new int[3][2];
        this.jumpTable[0][0] = ((Integer) this.code[this.pc].values[idCount + 5]).intValue();
        this.jumpTable[0][1] = ((Integer) this.code[this.pc].values[idCount + 6]).intValue();
        this.jumpTable[1][0] = ((Integer) this.code[this.pc].values[idCount + 7]).intValue();
        this.jumpTable[1][1] = ((Integer) this.code[this.pc].values[idCount + 8]).intValue();
        this.jumpTable[2][0] = ((Integer) this.code[this.pc].values[idCount + 9]).intValue();
        this.jumpTable[2][1] = ((Integer) this.code[this.pc].values[idCount + 10]).intValue();
        // With escape allowed, resumePc is row 2's last index, otherwise row 1's. The parent runs
        // that record after the branch body.
        if (FightScene.battleSetup.canEscape) {
            this.resumePc = ((Integer) this.code[this.pc].values[idCount + 10]).intValue() - this.baseOffset;
        } else {
            this.resumePc = ((Integer) this.code[this.pc].values[idCount + 8]).intValue() - this.baseOffset;
        }
        this.pendingJump = true;
        return false;
    }

    /**
     * Opcode 39: builds ShopScene.shopData from a price rate at values[0], an entry count at
     * values[1] and entries spaced three values apart starting at 2, each with its kind and index
     * read. For example, entry 1 reads its kind from values[5] and its index from values[6]. Kind
     * 0 takes the item price, kind 1 the equipment price, and any other kind 0.
     */
    private boolean openShop() {
        ShopScene.shopData = new ShopData();
        ShopScene.shopData.priceRate = ((Integer) this.code[this.pc].values[0]).intValue();
        int count = ((Integer) this.code[this.pc].values[1]).intValue();
        ShopScene.shopData.kinds = new byte[count];
        ShopScene.shopData.indexes = new int[count];
        ShopScene.shopData.prices = new int[count];
        for (int i = 0; i < count; i++) {
            ShopScene.shopData.kinds[i] = ((Byte) this.code[this.pc].values[(i * 3) + 2]).byteValue();
            ShopScene.shopData.indexes[i] = ((Integer) this.code[this.pc].values[(i * 3) + 3]).intValue();
            int index = ShopScene.shopData.indexes[i];
            int price;
            switch (ShopScene.shopData.kinds[i]) {
                case 0:
                    price = GameData.items[index].price;
                    break;
                case 1:
                    price = GameData.equipment[index].price;
                    break;
                default:
                    price = 0;
                    break;
            }
            ShopScene.shopData.prices[i] = price;
        }
        // inShop makes every runner return at the top until it is cleared.
        GameState.inShop = true;
        return true;
    }

    /**
     * Opcode 46: opens a SendScreen with a Record built from values 0 and 1, sets two result rows
     * from values 4 to 7 and waits with pendingJump set. When the record runs again,
     * GameState.lastChoice picks the row, and pc resumes at row 1's last index.
     */
    private boolean openTalk() {
        if (this.pendingJump) {
            int branch = GameState.lastChoice;
            DataRecord[] body = new DataRecord[((this.jumpTable[branch][1] - this.jumpTable[branch][0]) + 1)];
            for (int j = 0; j < body.length; j++) {
                body[j] = this.code[(this.jumpTable[branch][0] + j) - this.baseOffset];
            }
            this.subRunner.start(this.owner, body);
            this.subRunner.baseOffset = this.jumpTable[branch][0];
            this.pc = this.resumePc;
            this.pendingJump = false;
            return false;
        }
        SendScreen.record = new Record();
        SendScreen.record.offset = ((Integer) this.code[this.pc].values[0]).intValue();
        SendScreen.record.label = this.code[this.pc].values[1].toString();
        this.code[this.pc].values[2].toString();
        this.code[this.pc].values[3].toString();
        this.jumpTable = new int[2][2];
        this.jumpTable[0][0] = ((Integer) this.code[this.pc].values[4]).intValue();
        this.jumpTable[0][1] = ((Integer) this.code[this.pc].values[5]).intValue();
        this.jumpTable[1][0] = ((Integer) this.code[this.pc].values[6]).intValue();
        this.jumpTable[1][1] = ((Integer) this.code[this.pc].values[7]).intValue();
        this.resumePc = ((Integer) this.code[this.pc].values[7]).intValue() - this.baseOffset;
        this.pendingJump = true;
        // The SendScreen scene wraps the current scene, and this runner blocks until the next visit
        // takes the branch.
        GameCanvas.scene = new MainMenu(new SendScreen(GameCanvas.scene));
        return false;
    }

    /**
     * The last argument is the flag and the rest are x, y pairs, so the coordinate count must be
     * even. For example, (3, 4, 7, 2, flag 0) sets mapData[4][3] and mapData[2][7] to 1.
     */
    private boolean setTileFlags() {
        // A record that holds only the flag has flagIndex 0, so the loop does not run.
        int flagIndex = this.code[this.pc].values.length - 1;
        byte flag = ((Byte) this.code[this.pc].values[flagIndex]).byteValue();
        // arguments are (x, y) pairs followed by the flag value
        for (int i = 0; i < flagIndex; i++) {
            int x = ((Integer) this.code[this.pc].values[i]).intValue();
            i++;
            int y = ((Integer) this.code[this.pc].values[i]).intValue();
            // Scenes other than a Grid leave collision untouched.
            if (LoadOptions.currentScene instanceof Grid) {
                ((Grid) LoadOptions.currentScene).mapData[y][x] = (byte) (flag == 0 ? 1 : 0);
            }
        }
        return true;
    }
}
