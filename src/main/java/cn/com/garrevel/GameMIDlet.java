package cn.com.garrevel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameState;

/**
 * Game entry point. Creates the canvas and hands control over to the event thread.
 */
public class GameMIDlet extends MIDlet {
    /**
     * Static handles to the single MIDlet, its canvas and display; the canvas reaches them without
     * passing references around.
     */
    public static GameMIDlet instance;
    public static GameCanvas canvas;
    public static Display display;

    public GameMIDlet() {
        instance = this;
        canvas = new GameCanvas();
        display = Display.getDisplay(this);
    }

    public void startApp() {
        System.out.println("startApp");
        display.setCurrent(canvas);
        canvas.startThread();
    }

    public void pauseApp() {
        System.out.println("startApp");
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Stops the music before notifyDestroyed, while the MIDlet is still alive; the instance is
     * cleared last.
     */
    public static void quitApp() {
        GameState.music.stop();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
