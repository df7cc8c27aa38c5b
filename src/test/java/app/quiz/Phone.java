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
                && GameContext.currentScreen == null && !GameContext.loading);
        pause(100);
    }

    static void waitForDialog(final int screenId) {
        waitFor("dialog " + screenId, () -> GameContext.currentScreen != null
                && GameContext.currentScreen.screenId == screenId);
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
        toMainMenu(25);
    }

    /** The same with the sound prompt answered by action 24 (on) or 25 (off). */
    static void toMainMenu(int soundAnswer) {
        start();
        waitForMenu(4);
        key(SELECT);
        waitForMenu(3);
        choose(soundAnswer);
        waitFor("the splash", () -> GameContext.gameState == 3);
        key('5');
        waitForMenu(0);
    }

    /** Holds a key down for ms, so play sees it as held, then releases it. */
    static void hold(int code, long ms) {
        Mid.gameCanvas.keyPressed(code);
        pause(ms);
        Mid.gameCanvas.keyReleased(code);
        pause(60);
    }

    /** Closes the dialogs the program opens by itself (hints), if any is open. */
    static void closeDialogs() {
        pause(150);
        while (GameContext.currentScreen != null) {
            key(SELECT);
            pause(150);
        }
    }

    /** From a fresh MIDlet: main menu, Play, the opening story skipped, level 1's objective card. */
    static void toLevel() {
        toLevel(25);
    }

    /** The same with the sound prompt answered by action 24 (on) or 25 (off). */
    static void toLevel(int soundAnswer) {
        toMainMenu(soundAnswer);
        choose(1);
        waitFor("the opening story", () -> GameContext.gameState == 4 && !GameContext.loading);
        key(BACK);
        waitFor("the objective card", () -> GameContext.gameState == 2 && GameContext.screenState == 8);
    }

    /** From the objective card: continue, wait for play and close the level's hint. */
    static void play() {
        waitFor("the card to settle", () -> Game.letterboxOn);
        key('5');
        waitFor("play", () -> GameContext.screenState == 2);
        closeDialogs();
    }

    /** From play: pause menu, quit, yes; the main menu. */
    static void quit() {
        key(BACK);
        waitForMenu(7);
        choose(35);
        waitForDialog(1);
        key(SELECT);
        waitForMenu(0);
    }

    /**
     * Paints the chain and the shooter's next ball one colour, through the game's own state, and
     * holds the shot down (key 8) until the score rises.
     */
    static void shootMatch(int colour) {
        int score = Game.score;
        long end = System.currentTimeMillis() + 20000;
        while (Game.score == score) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for a match");
            }
            for (Unit u = Game.headBall; u != null; u = u.next) {
                u.mode = colour;
            }
            if (Game.player.phase == 0) {
                Game.player.choice = colour;
            }
            hold('8', 100);
        }
    }
}
