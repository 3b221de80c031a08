package cn.com.garrevel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Fonts;
import unnamed.GameState;
import unnamed.GameSave;
import unnamed.KeyState;
import unnamed.MainMenu;
import unnamed.Renderable;
import unnamed.SplashScreen;

/**
 * The main game canvas.
 *
 * <p>
 * Handles the event loop, rendering and input. When the canvas is hidden, the music
 * is stopped and a pause screen is shown until a key is pressed.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Volatile so the loop in run() sees a replaced or cleared thread and stops.
     */
    private volatile Thread gameThread;
    private long lastFrameTime;
    public static Renderable scene;
    private boolean paused;
    public boolean pauseDisabled = false;
    private boolean savedInputEnabled = false;

    public GameCanvas() {
        GameState.music = new GameSave();
        setFullScreenMode(true);
        scene = new MainMenu(new SplashScreen());
        GameState.init();
    }

    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Event loop. Updates the game state, then renders the game.
     */
    public final void run() {
        Thread thread = Thread.currentThread();

        // The loop runs only while this thread is the current gameThread; starting a new thread
        // ends the old loop.
        while (thread == gameThread) {
            try {
                // Start time of the current frame
                lastFrameTime = System.currentTimeMillis();

                // While paused, the scene is not updated, but the pause screen is still repainted
                // every frame.
                if (paused) {
                    // In a paused state, check if we need to unpause.
                    if (KeyState.consumeKey(49184) || KeyState.consumeKey(1028)
                            || KeyState.consumeKey(2304) || KeyState.consumeKey(4112)
                            || KeyState.consumeKey(8256) || KeyState.consumeKey(2)
                            || KeyState.consumeKey(8) || KeyState.consumeKey(128)
                            || KeyState.consumeKey(512) || KeyState.consumeKey(1)
                            || KeyState.consumeKey(32768) || KeyState.consumeKey(65536)
                            || KeyState.consumeKey(524288) || KeyState.consumeKey(262144)
                            || KeyState.checkArea(0, 0, 240, 320)) {
                        // Some key was pressed, go back into the game and throw away all keypresses.
                        // Restores the inputEnabled flag that hideNotify saved and cleared, so the
                        // scene sees it only after the player returns.
                        GameState.inputEnabled = savedInputEnabled;
                        paused = false;
                        // Drops the key that ended the pause so it does not also act inside the
                        // game.
                        KeyState.reset();
                    }
                } else {
                    // Code to update each frame
                    scene.update();
                }

                // Redraw the scene and wait until painting has finished.
                repaint();
                // Blocks until paint() has run, so frame timing includes drawing and the scene is
                // not updated mid-paint.
                serviceRepaints();

                // Time spent on this frame
                lastFrameTime = System.currentTimeMillis() - lastFrameTime;

                // Attempt to limit the frame-rate so as to not use all the CPU.
                if (lastFrameTime < 50) {
                    // wait() must hold this object's monitor, otherwise it throws
                    // IllegalMonitorStateException.
                    synchronized (this) {
                        // Pads each frame to about 50 ms (about 20 frames a second); a 12 ms frame
                        // waits 38 ms.
                        wait(50 - lastFrameTime);
                    }
                } else {
                    // Frames of 50 ms or more skip the wait but still let other threads run.
                    Thread.yield();
                }
            } catch (Exception e) {
                // Errors are caught per frame so one failing update or paint does not end the
                // loop.
                e.printStackTrace();
            }
        }
    }

    /**
     * Render the game.
     *
     * @param g graphics
     */
    protected final void paint(Graphics g) {
        // The pause screen replaces the scene entirely; the scene is not drawn underneath.
        if (paused) {
            // Display the pause screen when paused.

            g.setFont(Fonts.font);

            // Screen centre of the 240x320 play area, here (120, 160); the two lines sit just
            // above and below it.
            int centerX = 240 >> 1;
            int centerY = 320 >> 1;

            g.setColor(0);
            g.fillRect(0, 0, 240, 320);

            g.setColor(0xFFFFFF);
            g.drawString("游戏中断", centerX, centerY, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString("按任意键恢复游戏", centerX, centerY, Graphics.HCENTER | Graphics.TOP);
        } else {
            scene.draw(g);
        }

        // black borders outside the 240x320 play area
        g.setClip(0, 0, 400, 400);
        g.setColor(0);
        // Covers a strip 32 wide right of x = 240 and 16 high below y = 320, out to 272x336.
        g.fillRect(240, 0, 32, 320);
        g.fillRect(0, 320, 272, 16);
    }

    /** A key was pressed */
    protected final void keyPressed(int keyCode) {
        // Both the raw key and its game action are set as masks, so either kind of check sees the
        // press.
        int mask = KeyState.keyCodeToMask(keyCode);
        KeyState.heldKeys |= mask;

        int gameAction = getGameAction(keyCode);

        if (gameAction != 0) {
            mask = KeyState.keyCodeToMask(gameAction);
            KeyState.heldKeys |= mask;
        }

        // pressedKeys takes a snapshot of everything currently held, not just the new key.
        KeyState.pressedKeys = KeyState.heldKeys;
    }

    /** A key was released */
    protected final void keyReleased(int keyCode) {
        int mask = KeyState.keyCodeToMask(keyCode);
        // Clears both masks set in keyPressed; pressedKeys is left unchanged here.
        KeyState.heldKeys &= ~mask;

        int gameAction = getGameAction(keyCode);

        if (gameAction != 0) {
            mask = KeyState.keyCodeToMask(gameAction);
            KeyState.heldKeys &= ~mask;
        }
    }

    public void showNotify() {
    }

    /** Called when the screen isn't active anymore. Stops the music and shows the pause screen. */
    public final void hideNotify() {

        // Runs once per pause: a second hide while paused, or with pauseDisabled set, changes
        // nothing.
        if (!pauseDisabled && !paused) {
            System.out.println("910940219401290");
            if (GameState.music != null) {
                GameState.music.stop();
            }
            // Keeps the inputEnabled flag aside and clears it so the player reads no keys while
            // hidden.
            savedInputEnabled = GameState.inputEnabled;
            GameState.inputEnabled = false;
            KeyState.reset();
            paused = true;
        }
    }
}
