package app.quiz;

import static org.junit.Assert.fail;

import java.io.File;

import org.microemu.app.Headless;

import z.playw.bubbleboom.Mid;

/**
 * Runs the real MIDlet in MicroEmulator's Headless runner inside the test JVM and plays it through
 * the canvas keys. Each test class runs in a JVM of its own (see the pom), with its record store
 * under target/home.
 */
final class Phone {
    static final int SELECT = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet with an empty record store. */
    static void start() {
        clear(new File(System.getProperty("user.home"), ".microemulator"));
        launch();
    }

    /**
     * Stops the running MIDlet and starts it again over the same record store, with the statics a
     * fresh VM would hold for the start.
     */
    static void restart() {
        GameContext.running = false;
        pause(600);
        Mid.gameCanvas = null;
        Mid.currentLang = -1;
        GameContext.menuPhase = 0;
        launch();
    }

    private static void launch() {
        new Thread(() -> Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "--resizableDevice", "240", "300", "z.playw.bubbleboom.Mid"})).start();
        waitFor("the canvas", () -> Mid.gameCanvas != null);
    }

    private static void clear(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            clear(files[i]);
        }
        dir.delete();
    }

    /** Presses and releases a key, then lets the loop read it. */
    static void key(int code) {
        Mid.gameCanvas.keyPressed(code);
        Mid.gameCanvas.keyReleased(code);
        pause(120);
    }

    static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to 20 s for the condition, failing with what was awaited. */
    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void waitForMenu(final int menu) {
        waitFor("menu " + menu, () -> GameContext.gameState == 1 && GameContext.menuState == menu
                && GameContext.soundManager == null && !GameContext.loading);
        pause(100);
    }

    static void waitForDialog(final int screenId) {
        waitFor("dialog " + screenId, () -> GameContext.soundManager != null
                && GameContext.soundManager.screenId == screenId);
        pause(100);
    }

    /** Moves the menu selection to the row holding action id and selects it. */
    static void choose(int action) {
        int row = -1;
        for (int i = 0; i < GameContext.currentMenuItems.length; i++) {
            if (GameContext.currentMenuItems[i] == action) {
                row = i;
            }
        }
        if (row < 0) {
            fail("no row " + action + " in menu " + GameContext.menuState);
        }
        while (GameContext.selectedItem > row) {
            key('2');
        }
        while (GameContext.selectedItem < row) {
            key('8');
        }
        key(SELECT);
    }

    /** From the start of a fresh MIDlet: language, sound off, splash, main menu. */
    static void toMainMenu() {
        start();
        waitForMenu(4);
        key(SELECT);
        waitForMenu(3);
        choose(25);
        waitFor("the splash", () -> GameContext.gameState == 3);
        key('5');
        waitForMenu(0);
    }
}
