/*
 * Plays level 1 once and quits so that Continue is offered. It then goes through menu 1 and the
 * map (menu 11) to the level page, menu 12, whose ten rows are actions 76 to 85.
 */
package app.quiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue opens the world map; a level page lists its ten levels; locked ones do not start. */
public class MapTest {
    @Test
    public void levelPageStartsOpenLevelsOnly() {
        Phone.toLevel();
        Phone.play();
        Phone.quit();
        Phone.choose(1);
        Phone.waitForMenu(1);
        Phone.choose(22);
        Phone.waitForMenu(11);
        Phone.key(Phone.SELECT);
        Phone.waitForMenu(12);
        assertArrayEquals(new short[] {76, 77, 78, 79, 80, 81, 82, 83, 84, 85}, GameContext.currentMenuItems);
        Phone.choose(77);
        // The pause, followed by the check that menu 12 is still showing, proves the locked row
        // started nothing.
        Phone.pause(300);
        assertEquals(1, GameContext.gameState);
        assertEquals(12, GameContext.menuState);
        Phone.choose(76);
        Phone.waitFor("level 1", () -> GameContext.gameState == 2 && GameContext.screenState == 8);
        assertEquals(0, Game.levelIndex);
    }
}
