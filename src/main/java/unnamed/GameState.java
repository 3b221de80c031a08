/*
 * Holds the game's shared runtime state as static fields and moves it to and from the record store
 * through GameUtil.accessRecord. init loads the database, which loadGame needs for the hero count
 * and sprite images, and then reads four slot summaries from the record RPGRecord; each slot's
 * full state lives in RPGRecord followed by the slot number. saveGame and loadGame walk the same
 * fields in the same order, with no marker between them, so a field added to one must be added to
 * the other at the same place. loadGame also needs player, tileMap, variables and switches set up
 * beforehand, and switches the scene through LoadOptions.loadScene partway through reading.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameState {
    /**
     * Set from player.tileY by loadGame, as playerX is set from tileX; spawnX and spawnY take the
     * pixel position instead.
     */
    public static int playerY;
    public static int mapSection;
    public static boolean musicEnabled = true;
    public static int gold;
    /**
     * loadGame passes this id to LoadOptions.loadScene before it reads any player or actor state.
     */
    public static int sceneId;
    /**
     * Must be allocated before loadGame, which fills the existing array in place rather than
     * replacing it; switches works the same way.
     */
    public static int[] variables;
    public static boolean[] switches;
    public static int battleResult;
    public static boolean paused;
    public static int tempF;
    public static TileMap tileMap;
    /**
     * Only its tile and pixel position are saved, and a follower that is this object is stored
     * under a special id.
     */
    public static Player player;
    public static GameSave music;
    /**
     * Indexed like GameData.entities; loadGame rebuilds it with that length, and inParty runs
     * parallel to it, index for index.
     */
    public static Fighter[] heroes;
    public static boolean[] inParty;
    /**
     * Stock counts for items and for equipment; both are saved with a length prefix, so loadGame
     * sizes them from the save.
     */
    public static int[] itemCounts;
    public static int[] equipCounts;
    public static ChainList drawQueue = new ChainList();
    public static int spawnX;
    public static int spawnY;
    public static int playerX;
    public static boolean battleEnabled;
    public static boolean fastMode;
    public static boolean cheatsOn;
    public static boolean shopOpen;
    public static boolean dialogOpen;
    public static DialogBubble messageBox;
    public static boolean menuOpen;
    public static boolean loaded;
    /**
     * Four slot summaries, each an enabled flag plus the save time in year, month, day, hour and
     * minute; loadRecords fills them and saveRecords writes them.
     */
    public static Rect[] saveSlots;
    public static int tempK2;
    public static boolean extraFlag;
    public static boolean spareFlag;
    public static int spareValue;
    public static int extraValue;
    public static int auxValue;
    public static boolean optionEnabled = true;
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static int spawnDir;
    public static int selectedSlot;
    public static int lastChoice;
    public static int sceneMode;
    public static int shakeOffset;
    public static boolean inputEnabled = true;
    public static boolean canMove;
    public static boolean busy;
    public static boolean locked;
    public static boolean exitRequested;
    public static boolean messageActive;
    public static boolean choiceActive;
    public static boolean dialogActive;
    public static boolean dialogReady;
    public static boolean menuActive;
    public static boolean cameraScrolling;
    public static boolean inShop;
    public static boolean playerIdle;
    public static Object mapData;
    public static Object monsters;
    public GameState() {
    }

    // 作用：启动时读取数据库、建立媒体缓存并读取存档槽摘要。
    public static void init() {
        // The database must load first, because loadGame reads GameData.entities for the hero
        // count and GameData.spriteImages for actor sprites.
        GameData.load();
        MediaLoader.initCaches();
        loadRecords();
    }

    // 作用：初始化 4 个存档槽对象数组，并读取其摘要信息。
    public static void loadRecords() {
        // Slots are rebuilt on each call, so when accessRecord returns null no slot is read and
        // all four keep the values of a new Rect.
        saveSlots = new Rect[4];
        for (int i = 0; i < 4; i++) {
            saveSlots[i] = new Rect();
        }
        byte data[] = null;
        // true selects reading the record; saveRecords passes false together with the bytes to
        // write.
        data = GameUtil.accessRecord(true, null, "RPGRecord");

        try {
            if (data != null) {
                ByteArrayInputStream saveIs = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(saveIs);
                for (int j = 0; j < 4; j++) {
                    saveSlots[j].enabled = dis.readBoolean();
                    // A disabled slot stores only its flag, so the layout varies: with slot 0
                    // enabled and the other three empty, the record is 1 + 20 + 3 = 24 bytes.
                    if (saveSlots[j].enabled) {
                        saveSlots[j].year = dis.readInt();
                        saveSlots[j].month = dis.readInt();
                        saveSlots[j].day = dis.readInt();
                        saveSlots[j].hour = dis.readInt();
                        saveSlots[j].minute = dis.readInt();
                    }
                }

                dis.close();
            }
        } 
        catch (IOException e) {
            // A truncated record ends the loop early; slots not yet reached keep their new values.
            e.printStackTrace();
        }
        
    }

    // 作用：读取指定槽位存档并反序列化恢复游戏运行时状态。
    public static void loadGame(int slotId) {
        byte data[] = null;
        // When the slot has no record, data is null and nothing in the state changes.
        data = GameUtil.accessRecord(true, null, "RPGRecord" + slotId);

        try {
            if (data != null) {
                ByteArrayInputStream saveIs = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(saveIs);
                // From here on, fields are overwritten as they are read; if reading fails midway,
                // the catch returns with the earlier fields already replaced.
                heroes = null;
                // The hero count comes from GameData.entities, not from the stream, so it must
                // equal the heroes.length used when saving.
                heroes = new Fighter[GameData.entities.length];
                inParty = null;
                inParty = new boolean[GameData.entities.length];
                for (int i = 0; i < heroes.length; i++) {
                    inParty[i] = dis.readBoolean();
                    // Each new Fighter is filled field by field, in exactly the order saveGame
                    // writes them.
                    heroes[i] = new Fighter(0);
                    heroes[i].name = dis.readUTF();
                    heroes[i].heroIndex = dis.readInt();
                    // Per-hero arrays are length-prefixed, so their sizes may differ between
                    // saves.
                    int markedLen = dis.readInt();
                    heroes[i].marked = new boolean[markedLen];
                    for (int k = 0; k < markedLen; k++) {
                        heroes[i].marked[k] = dis.readBoolean();
                    }

                    int skillsLen = dis.readInt();
                    heroes[i].skills = new ChainList();
                    for (int k = 0; k < skillsLen; k++) {
                        // skills is rebuilt from Integer values; saveGame casts each element back
                        // to Integer.
                        heroes[i].skills.accept(new Integer(dis.readInt()));
                    }

                    heroes[i].exp = dis.readInt();
                    heroes[i].level = dis.readInt();
                    int statsLen = dis.readInt();
                    heroes[i].stats = new int[statsLen];
                    for (int k = 0; k < statsLen; k++) {
                        heroes[i].stats[k] = dis.readInt();
                    }

                    int bonusLen = dis.readInt();
                    heroes[i].bonus = new int[bonusLen];
                    for (int k = 0; k < bonusLen; k++) {
                        heroes[i].bonus[k] = dis.readInt();
                    }

                    int partIdsLen = dis.readInt();
                    heroes[i].partIds = new int[partIdsLen];
                    for (int k = 0; k < partIdsLen; k++) {
                        heroes[i].partIds[k] = dis.readInt();
                    }

                    heroes[i].race = dis.readInt();
                    heroes[i].spriteIndex = dis.readInt();
                }

                // Unlike variables and switches, the stock arrays take their lengths from the save
                // itself.
                itemCounts = new int[dis.readInt()];
                for (int i = 0; i < itemCounts.length; i++) {
                    itemCounts[i] = dis.readInt();
                }

                equipCounts = new int[dis.readInt()];
                for (int i = 0; i < equipCounts.length; i++) {
                    equipCounts[i] = dis.readInt();
                }

                // variables and switches carry no length prefix. Their current lengths decide how
                // many values are read, so they must already be allocated with the lengths used
                // when saving.
                for (int i = 0; i < variables.length; i++) {
                    variables[i] = dis.readInt();
                }

                for (int i = 0; i < switches.length; i++) {
                    switches[i] = dis.readBoolean();
                }

                gold = dis.readInt();
                sceneId = dis.readInt();
                // The scene is applied before the player and actor fields are read; the actor loop
                // below reads LoadOptions.currentScene.
                LoadOptions.loadScene(sceneId);
                player.tileX = dis.readInt();
                player.tileY = dis.readInt();
                player.pixelX = dis.readInt();
                player.pixelY = dis.readInt();
                // The tile position feeds playerX and playerY, and the pixel position feeds spawnX
                // and spawnY, so these globals match the restored player.
                playerX = player.tileX;
                playerY = player.tileY;
                spawnX = player.pixelX;
                spawnY = player.pixelY;

                // The loop count comes from the loaded scene, not from the stream, so the scene
                // must hold the same actors in the same order as when it was saved.
                for (int i = 0; i < LoadOptions.currentScene.actors.length; i++) {
                    LoadOptions.currentScene.actors[i].disabled = dis.readBoolean();
                    LoadOptions.currentScene.actors[i].hasSprite = dis.readBoolean();
                    LoadOptions.currentScene.actors[i].pixelX = dis.readInt();
                    LoadOptions.currentScene.actors[i].pixelY = dis.readInt();
                    LoadOptions.currentScene.actors[i].targetX = dis.readInt();
                    LoadOptions.currentScene.actors[i].targetY = dis.readInt();
                    LoadOptions.currentScene.actors[i].direction = dis.readInt();
                    LoadOptions.currentScene.actors[i].spriteFacing = dis.readInt();
                    LoadOptions.currentScene.actors[i].trigger = dis.readInt();
                    // The sprite fields are read only for actors that have a sprite in the freshly
                    // loaded scene. saveGame writes them under the same test, so the two must
                    // agree for every actor.
                    if (LoadOptions.currentScene.actors[i].sprite != null) {
                        int spriteIdx = dis.readInt();
                        // A different index means the saved sprite sheet replaces the scene's own.
                        // The new sprite is placed at the actor's map position minus the view
                        // offset; for example, pixelX 200 with viewX 64 gives screen x 136.
                        if (spriteIdx != LoadOptions.currentScene.actors[i].spriteIndex) {
                            LoadOptions.currentScene.actors[i].spriteIndex = spriteIdx;
                            LoadOptions.currentScene.actors[i].sprite =
                                new SpriteAnimation(GameData.spriteImages[spriteIdx]);
                            LoadOptions.currentScene.actors[i].sprite.setPosition(
                                LoadOptions.currentScene.actors[i].pixelX - tileMap.viewX,
                                LoadOptions.currentScene.actors[i].pixelY - tileMap.viewY);
                        }

                        // Animation and loop frame are restored whether or not the sprite was just
                        // replaced.
                        LoadOptions.currentScene.actors[i].sprite.renderer.setAnimation(dis.readInt());
                        LoadOptions.currentScene.actors[i].sprite.renderer.setLoopFrame(dis.readInt());
                    }

                    LoadOptions.currentScene.actors[i].speed = dis.readInt();
                }

                // saveGame writes weather with writeInt, so it is read as an int and narrowed back
                // to a byte.
                LoadOptions.currentScene.weather = (byte) dis.readInt();
                // True is followed by the follower's id (-2 for the player); false is followed by
                // originX, originY and scrollSpeed.
                if (dis.readBoolean()) {
                    ((Grid)LoadOptions.currentScene).follower =
                        findActorById(dis.readInt());
                } else {
                    ((Grid)LoadOptions.currentScene).originX = dis.readInt();
                    ((Grid)LoadOptions.currentScene).originY = dis.readInt();
                    ((Grid)LoadOptions.currentScene).scrollSpeed = dis.readInt();
                }

                // Last field of the save: the message box row count, a static shared by
                // DialogBubble.
                DialogBubble.defaultRows = dis.readInt();
                dis.close();
            }
        } catch (Exception ex) {
            // Any error, including a failed cast or an index past an array's end, ends loading
            // silently with whatever was already applied.
            return;
        }
        
    }

    // 作用：把 4 个存档槽的摘要信息写入持久化存储。
    public static void saveRecords() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Same layout that loadRecords reads: per slot an enabled flag, then five ints only
            // when the slot is enabled.
            for (int i = 0; i < 4; i++) {
                dos.writeBoolean(saveSlots[i].enabled);
                if (saveSlots[i].enabled) {
                    dos.writeInt(saveSlots[i].year);
                    dos.writeInt(saveSlots[i].month);
                    dos.writeInt(saveSlots[i].day);
                    dos.writeInt(saveSlots[i].hour);
                    dos.writeInt(saveSlots[i].minute);
                }
            }

            // The whole buffer is written as one record; false selects writing.
            GameUtil.accessRecord(false, bos.toByteArray(), "RPGRecord");
            dos.close();
        } 
        catch (IOException e) {
            e.printStackTrace();
        }
        
    }

    // 作用：把当前完整运行状态序列化并写入指定槽位存档。
    public static void saveGame(int slotId) {
        try {
            // The state is built in memory first, so an exception before accessRecord leaves the
            // slot's previous record untouched.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(bos);

            // Each hero is written as party flag, name and heroIndex, then length-prefixed marked,
            // skills, stats, bonus and partIds, then race and spriteIndex; loadGame reads them back
            // in this order.
            for (int i = 0; i < heroes.length; i++) {
                dataOutputStream.writeBoolean(inParty[i]);
                dataOutputStream.writeUTF(heroes[i].name);
                dataOutputStream.writeInt(heroes[i].heroIndex);
                dataOutputStream.writeInt(heroes[i].marked.length);
                for (int k = 0; k < heroes[i].marked.length; k++) {
                    dataOutputStream.writeBoolean(heroes[i].marked[k]);
                }

                dataOutputStream.writeInt(heroes[i].skills.getSize());
                for (int k = 0; k < heroes[i].skills.getSize(); k++) {
                    // Every skills element must be an Integer, or the cast fails and nothing is
                    // saved.
                    dataOutputStream.writeInt((int)((Integer)heroes[i].skills.get(k)));
                }

                dataOutputStream.writeInt(heroes[i].exp);
                dataOutputStream.writeInt(heroes[i].level);
                dataOutputStream.writeInt(heroes[i].stats.length);
                for (int k = 0; k < heroes[i].stats.length; k++) {
                    dataOutputStream.writeInt(heroes[i].stats[k]);
                }

                dataOutputStream.writeInt(heroes[i].bonus.length);
                for (int k = 0; k < heroes[i].bonus.length; k++) {
                    dataOutputStream.writeInt(heroes[i].bonus[k]);
                }

                dataOutputStream.writeInt(heroes[i].partIds.length);
                for (int k = 0; k < heroes[i].partIds.length; k++) {
                    dataOutputStream.writeInt(heroes[i].partIds[k]);
                }

                dataOutputStream.writeInt(heroes[i].race);
                dataOutputStream.writeInt(heroes[i].spriteIndex);
            }

            // The stock arrays carry their lengths, so loadGame sizes them from the save rather
            // than from existing arrays.
            dataOutputStream.writeInt(itemCounts.length);
            for (int i = 0; i < itemCounts.length; i++) {
                dataOutputStream.writeInt(itemCounts[i]);
            }

            dataOutputStream.writeInt(equipCounts.length);
            for (int i = 0; i < equipCounts.length; i++) {
                dataOutputStream.writeInt(equipCounts[i]);
            }

            // variables and switches are written without length prefixes; loadGame relies on
            // their allocated lengths.
            for (int i = 0; i < variables.length; i++) {
                dataOutputStream.writeInt(variables[i]);
            }

            for (int i = 0; i < switches.length; i++) {
                dataOutputStream.writeBoolean(switches[i]);
            }

            dataOutputStream.writeInt(gold);
            // The scene id comes before the positions because loadGame must load that scene before
            // it can read the actor data.
            dataOutputStream.writeInt(sceneId);
            dataOutputStream.writeInt(player.tileX);
            dataOutputStream.writeInt(player.tileY);
            dataOutputStream.writeInt(player.pixelX);
            dataOutputStream.writeInt(player.pixelY);

            // Actors are written in array order with no count; loadGame depends on the scene it
            // loads having the same actors.
            for (int i = 0; i < LoadOptions.currentScene.actors.length; i++) {
                dataOutputStream.writeBoolean(LoadOptions.currentScene.actors[i].disabled);
                dataOutputStream.writeBoolean(LoadOptions.currentScene.actors[i].hasSprite);
                dataOutputStream.writeInt(LoadOptions.currentScene.actors[i].pixelX);
                dataOutputStream.writeInt(LoadOptions.currentScene.actors[i].pixelY);
                dataOutputStream.writeInt(LoadOptions.currentScene.actors[i].targetX);
                dataOutputStream.writeInt(LoadOptions.currentScene.actors[i].targetY);
                dataOutputStream.writeInt(LoadOptions.currentScene.actors[i].direction);
                dataOutputStream.writeInt(LoadOptions.currentScene.actors[i].spriteFacing);
                dataOutputStream.writeInt(LoadOptions.currentScene.actors[i].trigger);
                // Sprite data is written only for actors that have a sprite, and loadGame mirrors
                // this with the same test.
                if (LoadOptions.currentScene.actors[i].sprite != null) {
                    dataOutputStream.writeInt(LoadOptions.currentScene.actors[i].spriteIndex);
                    dataOutputStream.writeInt(LoadOptions.currentScene.actors[i].sprite.renderer.getAnimation());
                    dataOutputStream.writeInt(LoadOptions.currentScene.actors[i].sprite.renderer.getLoopFrame());
                }

                dataOutputStream.writeInt(LoadOptions.currentScene.actors[i].speed);
            }

            // weather is widened to an int here, and loadGame narrows it back.
            dataOutputStream.writeInt(LoadOptions.currentScene.weather);
            // Both branches cast currentScene to Grid, so saving works only from a Grid scene; the
            // flag written first tells loadGame which branch to read.
            if (((Grid)LoadOptions.currentScene).follower != null) {
                dataOutputStream.writeBoolean(true);
                if (((Grid)LoadOptions.currentScene).follower == player) {
                    // -2 marks the player, and findActorById maps it back.
                    dataOutputStream.writeInt(-2);
                } else {
                    // findActorById looks this index up again on load and returns null when no
                    // actor in the loaded scene has it.
                    dataOutputStream.writeInt(((Grid)LoadOptions.currentScene).follower.index);
                }

                System.out.println("dataOutputStream.writeInt(((Scene_Map)GameScreen.currentScene).focus_event.id);="
                                + ((Grid)LoadOptions.currentScene).follower.index);
            } else {
                dataOutputStream.writeBoolean(false);
                dataOutputStream.writeInt(((Grid)LoadOptions.currentScene).originX);
                dataOutputStream.writeInt(((Grid)LoadOptions.currentScene).originY);
                dataOutputStream.writeInt(((Grid)LoadOptions.currentScene).scrollSpeed);
            }

            dataOutputStream.writeInt(DialogBubble.defaultRows);
            GameUtil.accessRecord(false, bos.toByteArray(), "RPGRecord" + slotId);
            dataOutputStream.close();
        } catch (Exception ex) {
            // Errors are swallowed, so the caller gets no sign that the slot was not written.
            return;
        }
    }

    // 作用：根据存档中的实体标识恢复目标 Actor 引用。
    private static Actor findActorById(int id) {
        // Any id other than -2 is matched against each actor's index in the current Grid scene.
        // The first match wins, and an unmatched id gives null, which leaves the scene with no
        // follower.
        switch (id) {
            case -2:
                return player;
            default: {
                Actor[] actors = ((Grid)LoadOptions.currentScene).actors;
                for (int j = 0; j < actors.length; j++) {
                    if (actors[j].index == id) {
                        return actors[j];
                    }
                }

                return null;
            }
        }
    }
}
