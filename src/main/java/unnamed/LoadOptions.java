package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.garrevel.GameCanvas;

/**
 * The in-game screen. It holds the current scene (a Grid map or an IntroScene story scene),
 * updates and draws it with the message box on top, and hands over to the loading screen, the
 * shop and the in-game menu when a script or the player asks for them. The loading screen runs
 * reset() on its worker thread: it sets up a new or a saved game, or builds the next scene.
 */
public final class LoadOptions implements Renderable {
    /**
     * Where a new game starts: scene id, tile column and row, and direction (0 down, 1 left,
     * 2 up, 3 right).
     */
    public static final int START_SCENE = 0;
    /**
     * Used only for a new game; a loaded game returns before these are set.
     */
    public static final int START_X = 7;
    public static final int START_Y = 10;
    public static final int START_DIR = 0;

    /**
     * Lengths of the script variables and switches. Both are saved without a length,
     * so these stay fixed; the code itself uses variables 0/5/49/56/97 and switches 375/380.
     */
    public static final int VARIABLE_COUNT = 100;
    public static final int SWITCH_COUNT = 400;

    /**
     * The current scene and the one it replaced.
     */
    public static Scene currentScene;
    /**
     * Keeps the scene that currentScene replaced; it changes only when a scene loads without
     * error.
     */
    public static Scene previousScene;

    /**
     * The running in-game screen.
     */
    public static LoadOptions current;

    /**
     * Draws the current scene without the message box. A box built with framed false copies
     * the part of this picture that lies behind it.
     */
    public static LoadOptions backdrop = new LoadOptions(false, false);

    /**
     * Id of the scene that currentScene holds. When GameState.sceneId differs, the map changes.
     */
    private static int shownSceneId = -1;

    /**
     * start: reset() sets up a game (new, or with load a saved one) instead of only building the
     * scene of GameState.sceneId.
     */
    private boolean start;
    /**
     * Read only while start is true; a reset without start ignores it.
     */
    private boolean load;

    public LoadOptions(boolean start, boolean load) {
        this.start = start;
        this.load = load;
    }

    /**
     * start is cleared at once, so only the first reset sets up the game; later calls only build
     * the scene of GameState.sceneId.
     */
    public final void reset() {
        if (this.start) {
            this.start = false;
            // This becomes the screen whose draw() adds the message box.
            current = this;
            // One member per hero of the database; hero 0 starts in the party.
            GameState.heroes = new Fighter[GameData.entities.length];
            GameState.inParty = new boolean[GameData.entities.length];
            for (int i = 0; i < GameState.heroes.length; i++) {
                GameState.heroes[i] = new Fighter(i);
                GameState.heroes[i].load();
            }
            GameState.inParty[0] = true;
            MainMenu.progress = 10;
            GameState.itemCounts = new int[GameData.items.length];
            GameState.equipCounts = new int[GameData.equipment.length];
            GameState.switches = new boolean[SWITCH_COUNT];
            GameState.variables = new int[VARIABLE_COUNT];
            GameState.gold = 0;
            // loadGame builds the saved scene itself and puts the player where it was saved.
            if (this.load) {
                GameState.loadGame(GameState.selectedSlot);
                // Skips the start position and the loadScene call below.
                return;
            }
            GameState.sceneId = START_SCENE;
            GameState.spawnX = START_X;
            GameState.spawnY = START_Y;
            GameState.spawnDir = START_DIR;
        }
        loadScene(GameState.sceneId);
    }

    /**
     * Builds scene id from /database/scenes/s<id> and makes it the current scene. The file holds
     * a byte mode (0 map, 1 story scene), the scene's name (UTF) and its weather kind (byte),
     * then the stream that the Grid or IntroScene constructor reads. A new Grid places the player
     * at GameState.spawnX/spawnY/spawnDir.
     */
    public static void loadScene(int id) {
        try {
            DataInputStream in = new DataInputStream(LoadOptions.class
                    .getResourceAsStream("/database/scenes/s" + id));
            // The reads must keep this order: mode, name, weather, then the scene body.
            GameState.sceneMode = in.readByte();
            String name = in.readUTF();
            byte weather = in.readByte();
            Scene scene;
            if (GameState.sceneMode == 0) {
                // Any mode other than 0 builds a story scene.
                scene = new Grid(in);
            } else {
                scene = new IntroScene(in);
            }
            in.close();
            // Set after the constructor returns, so the constructors cannot see the name or the
            // weather.
            scene.name = name;
            scene.weather = weather;
            // These are moved only after the whole file is read; on IOException both scenes and
            // shownSceneId stay as they were.
            previousScene = currentScene;
            currentScene = scene;
            shownSceneId = id;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void update() {
        // Checked every frame, so switching music on or off takes effect on the next update.
        if (GameState.musicEnabled) {
            GameState.music.play(GameState.music.track);
        } else {
            GameState.music.stop();
        }
        // Map change (script opcode 33): the loading screen builds the new scene through reset().
        if (GameState.sceneId != shownSceneId) {
            // Returns before the scene update, so the old scene runs no further frame once the
            // scene id has changed.
            GameCanvas.scene = new MainMenu(this);
            return;
        }
        // Shop (opcode 39, goods in ShopScene.shopData): it is drawn over a picture of this
        // screen and clears inShop when it closes.
        if (GameState.inShop) {
            // A full 240x320 screen image; the shop draws over this frame, with the box included
            // when this is the current screen.
            ShopData.backgroundImage = Image.createImage(240, 320);
            draw(ShopData.backgroundImage.getGraphics());
            GameCanvas.scene = new MainMenu(new ShopScene(this));
            return;
        }
        // In-game menu (right soft key); every way out of it clears menuOpen.
        if (GameState.exitRequested) {
            // Cleared first, so the menu opens once per request.
            GameState.exitRequested = false;
            GameState.menuOpen = true;
            SaveMenu menu = new SaveMenu();
            menu.setParent(this);
            GameCanvas.scene = menu;
            return;
        }
        // The box takes the keys while it is open; closing it clears both flags.
        if (GameState.messageActive || GameState.menuActive) {
            GameState.messageBox.update();
        }
        // The player reads keys only while no box is open.
        GameState.inputEnabled = !GameState.messageActive && !GameState.menuActive;
        currentScene.update();
    }

    public final void draw(Graphics g) {
        currentScene.render(g);
        // backdrop, and any screen other than current, draws the scene only.
        if (this != current) {
            return;
        }
        if (GameState.messageActive) {
            GameState.messageBox.paint(g);
        } else if (GameState.menuActive) {
            GameState.messageBox.paintWithTail(g);
        }
    }
}
