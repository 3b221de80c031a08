package cn.com.garrevel;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Test helper: runs a MIDlet in MicroEmulator without a window, inside the test JVM, on the
 * 240x320 device of src/main/resources/device/device.xml, and lets a test use it as a player
 * does: press and release keys, wait for frames, look at the screen.
 *
 * <p>The emulator's class loader loads the MIDlet's classes (it rewrites their resource reads),
 * so a test must not use the game's classes directly: their statics live in other copies. Read
 * them with {@link #get(String, String)} and {@link #field(Object, String)}.
 *
 * <pre>
 * try (Phone phone = Phone.start("cn.com.garrevel.GameMIDlet")) {
 *     phone.waitFor(() -&gt; "PauseScreen".equals(phone.sceneName()), 10000);
 *     phone.tap(Phone.FIRE);
 * }
 * </pre>
 */
public final class Phone implements AutoCloseable {
    /** Key codes as the device sends them (KeyState maps them). */
    public static final int LEFT_SOFT = -21, RIGHT_SOFT = -22;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int KEY_0 = '0', KEY_1 = '1', KEY_2 = '2', KEY_3 = '3', KEY_4 = '4',
            KEY_5 = '5', KEY_6 = '6', KEY_7 = '7', KEY_8 = '8', KEY_9 = '9',
            KEY_STAR = '*', KEY_POUND = '#';

    /** How long a key is held by {@link #tap(int)}, and how long waits may last. */
    public static final int HOLD_FRAMES = 2;
    public static final long FRAME_TIMEOUT_MS = 10000;

    /**
     * Guards frames, lastFrame, scenesShown and firstFrames; the painting thread calls notifyAll
     * on it after each frame so waiters wake.
     */
    private final Object frameLock = new Object();
    private long frames;
    private BufferedImage lastFrame;
    /**
     * Filled from the MIDlet's thread and read by the test; readers copy it while holding its own
     * lock.
     */
    private final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean destroyed;
    /**
     * Threads alive before launch, so close() stops only the MIDlet threads this phone started.
     */
    private Set<Thread> threadsBefore;
    private Common emulator;
    private MIDlet midlet;
    private Displayable hiddenScreen;
    /** The game's scenes painted, in order (consecutive repeats once), and the first frame of each. */
    private final List<String> scenesShown = new ArrayList<String>();
    private final List<BufferedImage> firstFrames = new ArrayList<BufferedImage>();
    /** The MIDlet's screens seen painted, for close(). */
    private final Set<Displayable> screens = Collections.synchronizedSet(new HashSet<Displayable>());

    private Phone() {
    }

    /** Starts the MIDlet class (found on the class path) and waits for its first frame. */
    public static Phone start(String midletClass) {
        Phone phone = new Phone();
        phone.launch(midletClass);
        return phone;
    }

    private void launch(String midletClass) {
        // Taken before the emulator exists, so none of the threads it starts are in the set.
        threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        Logger.setLocationEnabled(false);
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent() {
                // Runs on the painting thread. Everything is under frameLock, so a waiter never
                // sees a frame count without its image.
                public void repaintRequest(int x, int y, int width, int height) {
                    synchronized (frameLock) {
                        super.repaintRequest(x, y, width, height);
                        J2SEMutableImage image = (J2SEMutableImage) getDisplayImage();
                        if (image != null) {
                            // The emulator keeps painting into the same image, so only a copy
                            // holds this frame.
                            lastFrame = copy((BufferedImage) image.getImage());
                        }
                        // After lastFrame is set, so a new scene's first frame is this one.
                        recordScene();
                        MIDletAccess access = MIDletBridge.getMIDletAccess();
                        if (access != null && access.getDisplayAccess() != null
                                && access.getDisplayAccess().getCurrent() != null) {
                            screens.add(access.getDisplayAccess().getCurrent());
                        }
                        // Counted last: a woken waitFrames already finds this frame's image, scene
                        // and screen recorded.
                        frames++;
                        frameLock.notifyAll();
                    }
                }
            };
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Looked up through the MIDlet's class, so its class loader serves the game's
                // resources.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // The host is asked to open the address; here it is only recorded, never opened.
                platformRequests.add(url);
                // Under MIDP, false tells the MIDlet it need not exit for the request to be
                // served.
                return false;
            }
        };
        emulator = new Common(context) {
            public void notifyDestroyed(MIDletContext midletContext) {
                // Set before the emulator handles the ending, so destroyed() is already true while
                // it does.
                destroyed = true;
                super.notifyDestroyed(midletContext);
            }
        };
        // Record stores are kept in memory; the device is the game's 240x320 one.
        List<String> params = new ArrayList<String>(Arrays.asList(
                "--rms", "memory", "--device", "device/device.xml", midletClass));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // A failed load can leave no MIDlet or another one current; tests would then read the
        // wrong classes.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("the emulator did not start " + midletClass);
        }
        // After this wait, screen() has a frame to return.
        waitFrames(1);
    }

    // ---- keys ------------------------------------------------------------------------------

    public void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    public void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Presses the key, holds it for HOLD_FRAMES frames, releases it and waits HOLD_FRAMES more. */
    public void tap(int keyCode) {
        // Held for whole frames, so a game that reads keys once per frame sees the key down at
        // least once.
        press(keyCode);
        waitFrames(HOLD_FRAMES);
        release(keyCode);
        waitFrames(HOLD_FRAMES);
    }

    public void tap(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            tap(keyCode);
        }
    }

    // ---- frames and screen -----------------------------------------------------------------

    /** The number of frames painted so far. */
    public long frames() {
        synchronized (frameLock) {
            return frames;
        }
    }

    /** Waits until n more frames have been painted; fails if painting stops. */
    public void waitFrames(int n) {
        synchronized (frameLock) {
            // Counted from now: frames painted before the call do not count toward n.
            long target = frames + n;
            // One deadline for the whole wait; wait() may wake early or spuriously, and the loop
            // checks again.
            long end = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (frames < target) {
                long left = end - System.currentTimeMillis();
                // Checked before waiting, because wait(0) would wait with no limit.
                if (left <= 0) {
                    throw new AssertionError("no frame painted for " + FRAME_TIMEOUT_MS + " ms");
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Waits (frame by frame) until the condition holds; returns whether it did in time. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so a condition that holds at the end
            // still returns true; waitFrames may also throw if painting stops.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            waitFrames(1);
        }
        return true;
    }

    /** A copy of the last painted frame (240x320). */
    public BufferedImage screen() {
        synchronized (frameLock) {
            // A copy, so a caller drawing on it cannot change the recorded frame.
            return copy(lastFrame);
        }
    }

    /**
     * The simple class names of the game's scenes (GameCanvas.scene) painted so far, in order, a
     * scene painted on several frames in a row once; screens that show for a single frame count.
     */
    public List<String> scenesShown() {
        synchronized (frameLock) {
            return new ArrayList<String>(scenesShown);
        }
    }

    /** The first frame painted of the first showing of the named scene, or null. */
    public BufferedImage firstFrameOf(String sceneName) {
        synchronized (frameLock) {
            // indexOf gives the first showing; firstFrames holds one frame per entry of
            // scenesShown, in the same order.
            int i = scenesShown.indexOf(sceneName);
            return i < 0 ? null : copy(firstFrames.get(i));
        }
    }

    // Called on the painting thread, right after the frame: the scene that painted it.
    private void recordScene() {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        if (current == null) {
            return;
        }
        try {
            // The game's own loader holds the GameCanvas whose statics the MIDlet uses; false
            // leaves the class uninitialised here.
            Class<?> canvas = Class.forName("cn.com.garrevel.GameCanvas", false,
                    current.getClass().getClassLoader());
            Object scene = declared(canvas, "scene").get(null);
            String name = scene == null ? null : scene.getClass().getSimpleName();
            // Repeats in a row are recorded once, so a scene painted on many frames gives one
            // entry.
            if (name != null && (scenesShown.isEmpty()
                    || !name.equals(scenesShown.get(scenesShown.size() - 1)))) {
                scenesShown.add(name);
                // lastFrame is a fresh copy for each frame and is never painted into, so keeping
                // the reference keeps this frame.
                firstFrames.add(lastFrame);
            }
        } catch (Exception e) {
            // Another MIDlet than the game: nothing to record.
        }
    }

    // ---- what the MIDlet holds --------------------------------------------------------------

    public MIDlet midlet() {
        return midlet;
    }

    /** A class of the MIDlet, as the emulator's class loader loaded it. */
    public Class<?> gameClass(String name) {
        try {
            // true runs the class's static initialiser if it has not run yet.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** A static field of a class of the MIDlet (private ones too). */
    public Object get(String className, String fieldName) {
        try {
            // A static field, so no object is passed.
            return declared(gameClass(className), fieldName).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void set(String className, String fieldName, Object value) {
        try {
            declared(gameClass(className), fieldName).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of an object (private ones and those of its superclasses too). */
    public static Object field(Object object, String fieldName) {
        try {
            // A null object throws NullPointerException here.
            return declared(object.getClass(), fieldName).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The game's current screen: cn.com.garrevel.GameCanvas.scene. */
    public Object scene() {
        return get("cn.com.garrevel.GameCanvas", "scene");
    }

    /** The simple class name of the current screen, or null. */
    public String sceneName() {
        Object scene = scene();
        return scene == null ? null : scene.getClass().getSimpleName();
    }

    /** The addresses the MIDlet asked the host to open (platformRequest), in order. */
    public List<String> platformRequests() {
        // The same lock the synchronized list uses, so the copy sees no half-done add.
        synchronized (platformRequests) {
            return new ArrayList<String>(platformRequests);
        }
    }

    /** Whether the MIDlet has ended itself (notifyDestroyed). */
    public boolean destroyed() {
        return destroyed;
    }

    // ---- interruptions ---------------------------------------------------------------------

    /** Puts another screen over the MIDlet's, as an incoming call does (hideNotify). */
    public void hideScreen() {
        // Saved for showScreen. A second call before showScreen would save the blank canvas
        // instead.
        hiddenScreen = display().getCurrent();
        // An empty screen: nothing of the MIDlet shows while it is current.
        Display.getDisplay(midlet).setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        // The hidden MIDlet paints no frames: wait a few frames' time instead.
        try {
            // No frames arrive while hidden, so waitFrames would fail; a fixed sleep gives the
            // MIDlet time to react to hideNotify.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Gives the MIDlet its screen back (showNotify). */
    public void showScreen() {
        Display.getDisplay(midlet).setCurrent(hiddenScreen);
        // Returns only once painting has resumed.
        waitFrames(HOLD_FRAMES);
    }

    // ---- shutting down ---------------------------------------------------------------------

    /**
     * Ends the MIDlet and the threads it started, so that the next test starts afresh.
     */
    public void close() {
        // Taken before the MIDlet is ended.
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (!destroyed) {
            try {
                // Failures are ignored so that the context is destroyed and the threads are
                // stopped anyway.
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Throwable e) {
                // The MIDlet is ended below all the same.
            }
        }
        if (context != null) {
            emulator.destroyMIDletContext(context);
        }
        // A loop like "while (thread == gameThread)" ends when its screen drops the thread.
        for (Displayable screen : screens()) {
            // Thread fields declared on the screen's own classes up to Displayable; fields of
            // Displayable and its superclasses are not touched.
            for (Class<?> c = screen.getClass(); c != Displayable.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Only instance fields of type Thread; static fields and fields of other types
                    // keep their values.
                    if (f.getType() == Thread.class && !Modifier.isStatic(f.getModifiers())) {
                        try {
                            f.setAccessible(true);
                            f.set(screen, null);
                        } catch (Exception e) {
                            // Stopped below.
                        }
                    }
                }
            }
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only MIDletThreads that did not exist before launch; the test runner's threads are
            // left alone.
            if (t instanceof MIDletThread && !threadsBefore.contains(t)) {
                // Interrupted first and given a second to end, then stopped.
                t.interrupt();
                try {
                    t.join(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller still sees it.
                    Thread.currentThread().interrupt();
                }
                if (t.isAlive()) {
                    // A thread that ignored the interrupt and outlived the second is stopped.
                    stop(t);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void stop(Thread t) {
        try {
            t.stop();
            t.join(1000);
        } catch (Throwable e) {
            // Not supported on newer JVMs: the thread is left to end with the JVM.
        }
    }

    // ---- helpers ---------------------------------------------------------------------------

    private Displayable[] screens() {
        synchronized (screens) {
            // Copied under the set's lock, because the painting thread may add screens meanwhile.
            return screens.toArray(new Displayable[0]);
        }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static Field declared(Class<?> c, String name) {
        // The nearest class declaring the name wins, so a field hides one of the same name in a
        // superclass.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // Try the superclass.
            }
        }
        // Thrown only when no class up to Object declares the name.
        throw new IllegalArgumentException("no field " + name + " in " + c.getName());
    }

    private static BufferedImage copy(BufferedImage image) {
        if (image == null) {
            return null;
        }
        // Always ARGB, whatever type the source image has, so getRGB reads the same way on every
        // copy.
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return copy;
    }
}
