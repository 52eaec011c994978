import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * The packaged suite started on MicroEmulator's Headless phone, with record
 * stores kept in files as on a phone, and the phone's keys.
 */
class Phone {
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static MIDlet midlet;

    /** A phone whose record stores are empty. */
    static void fresh() throws Exception {
        // MicroEmulator keeps its file record stores under this folder; removing it empties them.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        start();
    }

    /** Starts the suite's MIDlet as the phone does. */
    static void start() throws Exception {
        // "--rms file" keeps record stores in files, so they outlast off() and start().
        Headless.main(new String[] {"--quiet", "--rms", "file", System.getProperty("suite")});
        midlet = MIDletBridge.getCurrentMIDlet();
        // MicroEmulator's own Timer can miss the wake-up for its first task
        // (its thread may start to wait just after the task came): give it one
        Object canvas = get(midlet, "canvas");
        Object tasks = get(get(canvas, "gameTicker"), "tasks");
        // At most 20 tries 50 ms apart, about a second, until the first frame sets frameClockTime.
        // notify needs the lock on tasks.
        for (int i = 0; i < 20 && (Long) get(canvas, "frameClockTime") == 0; i++) {
            synchronized (tasks) {
                tasks.notify();
            }
            sleep(50);
        }
    }

    /** Switches the phone off: the suite's threads and timers end. */
    static void off() {
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable screen() {
        return display().getCurrent();
    }

    static void down(int key) {
        display().keyPressed(key);
        // 150 ms after each key lets the game loop see both press and release.
        sleep(150);
    }

    static void up(int key) {
        display().keyReleased(key);
        sleep(150);
    }

    static void press(int... keys) {
        for (int key : keys) {
            down(key);
            up(key);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to ten seconds for the condition. */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        // Polled every 50 ms; after ten seconds the assert fails with the named wait.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); sleep(50)) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
        }
    }

    /** The demo screen that the MIDlet runs in a thread of its own, null if none. */
    static Object demo(int trialTime) throws Exception {
        // The Runnable a thread was built with sits in Thread's private field target.
        Field target = Thread.class.getDeclaredField("target");
        target.setAccessible(true);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Object demo = target.get(thread);
            if (demo != null && demo.getClass() == suiteClass("DemoScreen")) {
                set(demo, "time_wait", trialTime);
                return demo;
            }
        }
        return null;
    }

    /** A field of an object, or a static one of a class of the suite, by name. */
    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    /** A class of the suite, loaded by the phone. */
    static Class<?> suiteClass(String name) throws Exception {
        // The test's own loader would give a different DemoScreen class whose statics are not the
        // phone's.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Object owner, String name) throws Exception {
        // Superclasses are walked so StartGame's fields are found on the MIDlet; a Class owner
        // gives its statics.
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static void delete(File file) {
        // listFiles is null for a file or a missing folder; contents go first, as a non-empty
        // folder can't be deleted.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        file.delete();
    }
}
