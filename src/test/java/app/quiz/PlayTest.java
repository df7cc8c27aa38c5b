/*
 * Runs Play on a fresh MIDlet through the four story pages to level 1 and quits. It unlocks all
 * levels with the cheat, then picks New game from menu 1 and confirms, which must reset the level
 * index and lastLevel.
 */
package app.quiz;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The first Play runs the opening story, then level 1; later Play offers Continue and New game. */
public class PlayTest {
    @Test
    public void firstPlayRunsTheStoryThenLevelOneAndNewGameResetsProgress() {
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.waitFor("the opening story", () -> GameContext.gameState == 4 && !GameContext.loading);
        assertEquals("cg1.ajo", GameContext.currentLevelFile);
        for (int page = 0; page < 4; page++) {
            Phone.key(Phone.SELECT);
        }
        Phone.waitFor("level 1", () -> GameContext.gameState == 2 && GameContext.screenState == 8);
        assertEquals(0, Game.levelIndex);
        Phone.play();
        Phone.quit();
        // The cheat sets lastLevel to 39, so the 0 checked at the end proves that New game reset
        // it.
        Phone.keys("97103");
        assertEquals(39, Game.lastLevel);
        Phone.choose(1);
        Phone.waitForMenu(1);
        Phone.choose(21);
        Phone.waitForDialog(1);
        Phone.key(Phone.SELECT);
        Phone.waitFor("the opening story again", () -> GameContext.gameState == 4);
        assertEquals(-1, Game.levelIndex);
        assertEquals(0, Game.lastLevel);
    }
}
