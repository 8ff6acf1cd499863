import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode inside the test JVM, with MicroEmulator's own
 * MIDlet class loader, and drives it as a player would: keys go through the display's event
 * queue, state is read by reflection.
 */
public class GameHarness {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** Bounded wait for a condition; every wait in the tests goes through it. */
    static final long TIMEOUT = 30000;

    public MIDlet midlet;
    public Canvas canvas;

    /**
     * Starts the MIDlet as a new user would, with an empty record store. The first call starts
     * the emulator; later calls in the same JVM end the running MIDlet and start it afresh.
     */
    public static GameHarness start() throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            inThread(() -> Headless.main(new String[] {"--resizableDevice", "176", "208", "EgyptQuest2"}));
            return new GameHarness().attach();
        }
        exitRunning();
        ((Common)MIDletBridge.getMicroEmulator()).getRecordStoreManager().deleteStores();
        return relaunch();
    }

    /** Ends the MIDlet and starts it again in the same emulator, which keeps its record store. */
    public GameHarness restart() throws Exception {
        exitRunning();
        return relaunch();
    }

    private static void exitRunning() throws Exception {
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        if (running.getClass().getName().equals("EgyptQuest2")) {
            try {
                MIDletBridge.getMIDletAccess(running).destroyApp(true);
            } catch (RuntimeException e) {
                // ended during play: the host's hideNotify comes after destroyApp has let the level go
            }
            waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != running);
        }
    }

    private static GameHarness relaunch() throws Exception {
        Common emulator = (Common)MIDletBridge.getMicroEmulator();
        inThread(() -> emulator.initMIDlet(true));
        return new GameHarness().attach();
    }

    private static void inThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private GameHarness attach() throws Exception {
        waitFor("the game's canvas", () -> {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            return current != null && current.getClass().getName().equals("EgyptQuest2")
                    && Display.getDisplay(current).getCurrent() instanceof Canvas;
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (Canvas)Display.getDisplay(midlet).getCurrent();
        return this;
    }

    /** Picks the first language on the chooser and waits for the main menu. */
    public GameHarness toMainMenu() throws Exception {
        if (state() == 15) {
            press(SOFT_LEFT);
        }
        waitForState(4);
        return this;
    }

    // ------------------------------------------------------------ keys

    /** Presses and releases a key, and returns once the game has handled both. */
    public void press(int keyCode) throws Exception {
        hold(keyCode);
        release(keyCode);
    }

    public void hold(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        sync();
    }

    public void release(int keyCode) throws Exception {
        if (MIDletBridge.getCurrentMIDlet() != midlet) {
            return; // the key ended the MIDlet
        }
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        sync();
    }

    /**
     * Waits until the display's event queue has run everything posted before this call, or the
     * MIDlet has ended.
     */
    public void sync() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        waitFor("the event queue", () -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
    }

    public int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    public void pressAction(int gameAction) throws Exception {
        press(key(gameAction));
    }

    /** Plays a solution as GameData notes it: U D L R step, F pushes. */
    public void play(String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            if (c == 'F') {
                press(SOFT_LEFT);
            } else {
                pressAction(c == 'U' ? Canvas.UP : c == 'D' ? Canvas.DOWN : c == 'L' ? Canvas.LEFT : Canvas.RIGHT);
            }
            waitIdle();
        }
    }

    /** Waits until the hero has taken its input and landed and no pushed block is moving. */
    public void waitIdle() throws Exception {
        waitFor("the board to settle", () -> {
            Object level = get(canvas, "level");
            if (level == null || state() != 2) {
                return true;
            }
            Object hero = get(level, "hero");
            if ((Integer)call(get(hero, "inputQueue"), "getSize") > 0 || !(Boolean)get(hero, "ready")
                    || (Integer)get(hero, "offsetX") != 0 || (Integer)get(hero, "offsetY") != 0) {
                return false;
            }
            for (Object npc : (Object[])get(level, "npcSlots")) {
                if (npc != null && (Boolean)get(npc, "moving")) {
                    return false;
                }
            }
            return true;
        });
    }

    /** From the main menu: Start, then the first row (the picker once a level above 1 is reached). */
    public Object startLevel(int level) throws Exception {
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitFor("level " + level, () -> state() == 2 && (Integer)get(canvas, "currentLevel") == level);
        return get(canvas, "level");
    }

    /** Runs code on the display's event thread, between two frames, and returns its result. */
    public Object onEventThread(java.util.concurrent.Callable<Object> code) throws Exception {
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                result[0] = code.call();
            } catch (Exception e) {
                result[1] = e;
            }
            done.countDown();
        });
        waitFor("the event thread", () -> done.getCount() == 0);
        if (result[1] != null) {
            throw (Exception)result[1];
        }
        return result[0];
    }

    // ------------------------------------------------------------ state

    public int state() throws Exception {
        return (Integer)get(canvas, "gameState");
    }

    public void waitForState(int state) throws Exception {
        waitFor("game state " + state, () -> state() == state);
    }

    public static Object get(Object target, String name) throws Exception {
        Field field = field(target.getClass(), name);
        return field.get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** Calls a method of target, or a static one where target is a Class. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        boolean isStatic = target instanceof Class;
        for (Class<?> type = isStatic ? (Class<?>)target : target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(isStatic ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** One of the game's classes, as the MIDlet's class loader holds it (for its static members). */
    public Class<?> gameClass(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
