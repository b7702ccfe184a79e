import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.app.Headless;

/**
 * Drives the real program in MicroEmulator's Headless mode: starts Init,
 * presses keys on its canvas and reads MainCanvas's state.  Record stores
 * are files in a fresh home folder, so that a restart, started with fresh
 * classes, reads what the first start saved.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CONFIRM = -6, CANCEL = -7;

    /** MainCanvas of the running start: the test's own class on the first start. */
    private static Class<?> main = MainCanvas.class;

    static {
        try {
            // Set before the first start, so the record-store files go to a new, empty folder and
            // no earlier run's scores or settings show up.
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Starts the program and waits for the first screen after the intro. */
    public static void start() {
        // The system class loader lets the tests use MainCanvas, KeyInput and Strings directly.
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Init"});
        // State 12, the language list, shows when no language has been saved; otherwise the menu,
        // state 1, shows.
        waitFor("screenState", 12, 1);
    }

    /** Starts the program and chooses the first language: the main menu shows. */
    public static void startAtMenu() {
        start();
        press(FIRE);
        waitFor("screenState", 1);
    }

    /** Quits through the main menu's Quit, then starts the program again with fresh classes. */
    public static void restart() throws Exception {
        // Quit ends the game loop; the join gives it up to 5 s to finish before the next start.
        choose(5);
        Thread gameThread = (Thread) get("gameThread");
        gameThread.join(5000);
        // Without the system class loader the program gets fresh classes and fresh statics; only
        // the record-store files carry over.
        Headless.main(new String[] {"--rms", "file", "Init"});
        long end = System.currentTimeMillis() + 10000;
        // Waits for a MIDlet whose class loader differs from the previous run's.
        while (MIDletBridge.getCurrentMIDlet() == null
                || MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() == main.getClassLoader()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no restart");
            }
            Thread.sleep(20);
        }
        // From here on, fields and methods are read from the new run's classes.
        main = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("MainCanvas");
        waitFor("screenState", 12, 1);
    }

    /** @return MainCanvas's screen state */
    public static int state() {
        return num("screenState");
    }

    /**
     * Reads a numeric static field, as for {@link #get}.
     *
     * @param name field name
     * @return its value as an int
     */
    public static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    /**
     * Reads a static field of MainCanvas, or of another class as "Class.field".
     *
     * @param name field name
     * @return its value
     */
    public static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sets a static field of MainCanvas, or of another class as "Class.field".
     *
     * @param name  field name
     * @param value new value
     */
    public static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Calls a static method of MainCanvas, or of another class as "Class.method".
     *
     * @param name method name
     * @param args its arguments
     * @return what it returns
     */
    public static Object call(String name, Object... args) {
        try {
            for (Method m : owner(name).getDeclaredMethods()) {
                // The first method with this name and argument count wins; overloads with the same
                // count are not told apart.
                if (m.getName().equals(member(name)) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        throw new AssertionError(name);
    }

    /**
     * Lists a mode's hi-score table, read through PageCache.
     *
     * @param mode 0 to 2
     * @return "name score" entries separated by ", "
     */
    public static String scores(int mode) throws Exception {
        // Reflection, because after a restart the tables belong to another class loader's
        // PageCache.
        Object table = ((Object[]) get("hiScoreTables"))[mode];
        Class<?> c = table.getClass();
        StringBuffer sb = new StringBuffer();
        int count = ((Integer) c.getMethod("getCount").invoke(table)).intValue();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "" : ", ").append(c.getMethod("getPage", int.class).invoke(table, i))
                    .append(' ').append(c.getMethod("getPriority", int.class).invoke(table, i));
        }
        return sb.toString();
    }

    private static Field field(String name) throws Exception {
        Field f = owner(name).getDeclaredField(member(name));
        f.setAccessible(true);
        return f;
    }

    private static Class<?> owner(String name) throws Exception {
        int dot = name.indexOf('.');
        // A name without a dot means the current MainCanvas; other classes come from its loader,
        // so after a restart they are the new run's.
        return dot < 0 ? main : main.getClassLoader().loadClass(name.substring(0, dot));
    }

    private static String member(String name) {
        return name.substring(name.indexOf('.') + 1);
    }

    /**
     * Calls MainCanvas's keyPressed or keyReleased, as the emulator does.
     *
     * @param method "keyPressed" or "keyReleased"
     * @param key    key code
     */
    public static void key(String method, int key) {
        try {
            main.getMethod(method, int.class).invoke(get("instance"), key);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Clicks one of the emulator's soft buttons, as its window does, and
     * waits until the game loop has handled the key it gives.
     *
     * @param name "SOFT1" (left) or "SOFT2" (right)
     */
    public static void soft(String name) {
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            SoftButton soft = (SoftButton) button;
            if (soft.getName().equals(name)) {
                DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
                // Goes through the command bound to the button, as a click in the emulator window
                // does.
                da.commandAction(soft.getCommand(), da.getCurrent());
                settle();
                return;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Presses a key and waits until the game loop has handled it.
     *
     * @param key key code
     */
    public static void press(int key) {
        key("keyPressed", key);
        key("keyReleased", key);
        settle();
    }

    /** Waits until the game loop has handled the last key. */
    private static void settle() {
        long end = System.currentTimeMillis() + 5000;
        int settled = 0;
        // Three polls in a row, 10 ms apart, must see no pending key and no input lock, so a short
        // gap between the loop's steps is not taken as done.
        while (settled < 3) {
            settled = num("lastKey") == 0 && !((Boolean) get("inputLocked")).booleanValue() ? settled + 1 : 0;
            pause(end, 10);
        }
    }

    /**
     * Moves the main-menu cursor to an entry and chooses it.
     *
     * @param item the entry, such as 5 for Quit
     */
    public static void choose(int item) {
        long end = System.currentTimeMillis() + 5000;
        // Steps DOWN until the entry is under the cursor; an entry not in menuItems times out
        // after 5 s.
        while (((byte[]) get("menuItems"))[num("cursor")] != item) {
            press(DOWN);
            pause(end, 0);
        }
        press(FIRE);
    }

    /**
     * Waits until a static field holds one of the given values.
     *
     * @param name   field name, as for {@link #get}
     * @param values accepted values
     */
    public static void waitFor(String name, int... values) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            int now = num(name);
            for (int v : values) {
                if (now == v) {
                    return;
                }
            }
            pause(end, 20);
        }
    }

    private static void pause(long end, long ms) {
        // Checks the deadline before sleeping, so a zero pause still times out.
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
