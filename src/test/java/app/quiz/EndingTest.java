/*
 * Plays level 1 once so that Continue is offered, then unlocks every level with the cheat. It
 * moves along the map to the page holding action 115 and starts that level. Pressing '7' in play
 * leads to the won screen, and the test follows the result screen, the closing story and two
 * dialogs back to menu 11.
 */
package app.quiz;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Winning the last level runs the closing story, the congratulations and About dialogs, then the map. */
public class EndingTest {
    @Test
    public void lastLevelLeadsThroughTheEndingToTheMap() {
        Phone.toLevel();
        Phone.play();
        Phone.quit();
        Phone.keys("97103");
        Phone.choose(1);
        Phone.waitForMenu(1);
        Phone.choose(22);
        Phone.waitForMenu(11);
        // With every world open, the three '6' presses move the map selection, so select opens
        // menu 15 rather than the first page, menu 12.
        Phone.keys("666");
        Phone.key(Phone.SELECT);
        Phone.waitForMenu(15);
        Phone.choose(115);
        Phone.waitFor("level 40", () -> GameContext.gameState == 2 && GameContext.screenState == 8);
        // Index 39 is level 40, the highest index the cheat opens.
        assertEquals(39, Game.levelIndex);
        Phone.play();
        Phone.key('7');
        Phone.waitFor("the won screen", () -> GameContext.screenState == 3);
        Phone.key('5');
        Phone.waitFor("the result screen", () -> GameContext.screenState == 4);
        Phone.key('5');
        Phone.waitFor("the closing story", () -> GameContext.gameState == 4 && !GameContext.loading);
        assertEquals("cg2.ajo", GameContext.currentLevelFile);
        // Four selects page through the closing story, as PlayTest does for the opening one.
        for (int page = 0; page < 4; page++) {
            Phone.key(Phone.SELECT);
        }
        Phone.waitFor("congratulations", () -> GameContext.currentScreen != null
                && GameContext.currentScreen.buttons == 1);
        // The short pause before the key gives the dialog time after it appears, like the settle
        // pause in waitForDialog.
        Phone.pause(100);
        Phone.key(Phone.SELECT);
        Phone.waitFor("About", () -> GameContext.currentScreen != null
                && GameContext.currentScreen.buttons == 4);
        Phone.pause(100);
        Phone.key(Phone.BACK);
        Phone.waitForMenu(11);
    }
}
