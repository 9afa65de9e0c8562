package GP;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.GameCanvas;

/** Drives GP running headless in MicroEmulator: starts it, presses keys on its canvas and waits on its state. */
public final class Game {
    /**
     * Negative codes, so they cannot collide with the Canvas.KEY_NUM0..KEY_NUM9, KEY_STAR and
     * KEY_POUND codes the tests also press.
     */
    public static final int UP = -1, DOWN = -2, FIRE = -5;
    /**
     * Milliseconds. This is the usual timeout for each waitFor.
     */
    public static final int MINUTE = 60000;
    /** Main menu entries; the register entry (6) is skipped once registered. */
    public static final int NEW_GAME = 0, LOAD_GAME = 1, PLAYERS = 2, SOUND = 3, LANGUAGE = 4, CONTROLS = 5, EXIT = 7;

    private Game() {
    }

    /** The running GP, started once for this JVM, waiting on its main menu. */
    public static synchronized MainPRG start() throws Exception {
        // One emulator host serves every test in the JVM. A test that leaves GP off its main menu
        // makes the next start time out at MainLoop.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof MainPRG)) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    // Headless.main blocks while the emulator runs, so it gets its own thread. The
                    // system class loader lets the cast to MainPRG below succeed. Record stores
                    // are kept in memory, so they last only as long as this JVM.
                    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "GP.MainPRG"});
                }
            });
            // A daemon thread, so the emulator does not keep the JVM alive after the tests.
            host.setDaemon(true);
            host.start();
        }
        waitFor("GP to start", MINUTE, new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() instanceof MainPRG;
            }
        });
        MainPRG app = (MainPRG) MIDletBridge.getCurrentMIDlet();
        waitAt(app, "MainLoop", MINUTE);
        return app;
    }

    /** Starts GP again in the same host, as a player does after Exit: the record stores stay. */
    public static MainPRG restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return start();
    }

    /**
     * Polls every 20 ms. A condition that already holds returns at once. An exception thrown by
     * the condition, an assertion included, leaves through here.
     */
    public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * The screen (a MainPRG method running its own frame loop) the game thread is in, once that loop waits for its
     * next frame or key; null while the game is between screens.
     */
    public static String screen(MainPRG app) {
        // Read once, since the game may replace or clear the field while the stack is walked.
        Thread thread = app.gameThread;
        if (thread == null)
            return null;
        StackTraceElement callee = null;
        // Stack frames run innermost first, so callee is the frame that the innermost MainPRG
        // frame called.
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getClassName().equals("GP.MainPRG")) {
                // Only a direct call into GameCanvas.throttle or waitForKey counts. Any other
                // callee, such as loading or drawing, means the screen is not ready for a key.
                boolean waiting = callee != null && callee.getClassName().equals("unnamed.GameCanvas")
                        && (callee.getMethodName().equals("throttle") || callee.getMethodName().equals("waitForKey"));
                return waiting ? frame.getMethodName() : null;
            }
            callee = frame;
        }
        return null;
    }

    /** Whether the game thread is anywhere inside the screen's method. */
    public static boolean inside(MainPRG app, String screen) {
        // Any MainPRG frame counts here, not only the innermost. gameThread must not be null.
        for (StackTraceElement frame : app.gameThread.getStackTrace())
            if (frame.getClassName().equals("GP.MainPRG") && frame.getMethodName().equals(screen))
                return true;
        return false;
    }

    public static void waitAt(final MainPRG app, final String screen, long millis) throws Exception {
        waitFor("screen " + screen, millis, new Callable<Boolean>() {
            public Boolean call() {
                return screen.equals(screen(app));
            }
        });
    }

    /**
     * Presses a key once the game waits on the screen, lets it go when the screen has taken it (or has been left), and
     * returns when the game waits on a screen again (or has ended).
     */
    public static void press(final MainPRG app, final String screen, final int key) throws Exception {
        // A key pressed while the game is between screens could be lost.
        waitAt(app, screen, MINUTE);
        final GameCanvas cx = app.Cx;
        cx.keyPressed(key);
        waitFor("key " + key + " on " + screen, MINUTE, new Callable<Boolean>() {
            public Boolean call() {
                // The key stays down until the canvas no longer reports it down or the screen has
                // returned. Letting it go sooner can lose the press.
                return !cx.isKeyDown(key) || !inside(app, screen);
            }
        });
        cx.keyReleased(key);
        waitFor("a screen after key " + key, MINUTE, new Callable<Boolean>() {
            public Boolean call() {
                // Null means between screens. A thread that has ended will never show one, so that
                // also ends the wait.
                return screen(app) != null || !app.gameThread.isAlive();
            }
        });
    }

    /** Moves the main menu's marker to an entry and chooses it. */
    public static void choose(MainPRG app, int entry) throws Exception {
        // Seven UPs start the count from the top entry wherever the marker stood.
        for (int k = 0; k < 7; k++)
            press(app, "MainLoop", UP);
        // The register entry is skipped, so EXIT (entry 7) is reached with 6 DOWNs.
        for (int k = 0; k < (entry == EXIT ? 6 : entry); k++)
            press(app, "MainLoop", DOWN);
        press(app, "MainLoop", FIRE);
    }

    /** New game in a mode (0 single race, 1 championship, 2 three random races), the first car on automatic gears. */
    public static void newGame(MainPRG app, int mode) throws Exception {
        choose(app, NEW_GAME);
        for (int k = 0; k < mode; k++)
            press(app, "selectMenu", DOWN);
        press(app, "selectMenu", FIRE);
        press(app, "selectCar", UP);
        press(app, "selectCar", FIRE);
        waitAt(app, "selectTrack", MINUTE);
    }

    /** Holds a key until the condition holds. */
    public static void hold(MainPRG app, int key, String what, long millis, Callable<Boolean> condition) throws Exception {
        // The finally block releases the key even on a timeout, so it does not stay down for the
        // next test.
        app.Cx.keyPressed(key);
        try {
            waitFor(what, millis, condition);
        } finally {
            app.Cx.keyReleased(key);
        }
    }
}
