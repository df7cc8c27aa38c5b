/*
 * Types the digit sequence on the main menu, then checks that the cheat flag is set and that the
 * last open level index is now 39.
 */
package app.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Typing 9-7-1-0-3 on a menu unlocks all 40 levels. */
public class CheatTest {
    @Test
    public void cheatCodeUnlocksTheLastLevel() {
        Phone.toMainMenu();
        Phone.keys("97103");
        assertTrue(GameContext.cheatActivated);
        assertEquals(39, Game.lastLevel);
    }
}
