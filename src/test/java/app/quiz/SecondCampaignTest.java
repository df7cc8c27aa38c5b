/*
 * Enters menu 11 through action 246 and starts the first level of menu 12. It checks that endless
 * mode is set at both points, and that the level opens in screen state 1 and later reaches state
 * 2.
 */
package app.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The second campaign opens its own map, and its levels play in endless mode. */
public class SecondCampaignTest {
    @Test
    public void levelStartsInEndlessMode() {
        Phone.toMainMenu();
        Phone.choose(246);
        Phone.waitForMenu(11);
        assertTrue(Game.endlessMode);
        Phone.key(Phone.SELECT);
        Phone.waitForMenu(12);
        Phone.choose(76);
        Phone.waitFor("the level", () -> GameContext.gameState == 2 && !GameContext.loading);
        assertTrue(Game.endlessMode);
        assertEquals(0, Game.levelIndex);
        assertEquals(1, GameContext.screenState);
        Phone.waitFor("play", () -> GameContext.screenState == 2);
    }
}
