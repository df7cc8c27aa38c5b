/*
 * Walks a fresh MIDlet into a 60-row menu and back, then starts the first level of the map page
 * and checks that one scored shot raises banner flag 0 from 0 to 1 and makes banner 0 the active
 * one.
 */
package app.quiz;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Records, Achievements lists all 60; popping balls in play unlocks one and shows its banner. */
public class AchievementsTest {
    @Test
    public void listAndBannerInPlay() {
        Phone.toMainMenu();
        Phone.choose(9);
        Phone.waitForMenu(9);
        Phone.choose(10);
        Phone.waitForMenu(10);
        assertEquals(60, GameContext.currentMenuItems.length);
        Phone.key(Phone.BACK);
        Phone.waitForMenu(9);
        Phone.key(Phone.BACK);
        Phone.waitForMenu(0);

        Phone.choose(246);
        Phone.waitForMenu(11);
        Phone.key(Phone.SELECT);
        Phone.waitForMenu(12);
        Phone.choose(76);
        Phone.waitFor("play", () -> GameContext.gameState == 2 && GameContext.screenState == 2);
        // This is checked before any shot, so the later value of 1 can only come from this play.
        assertEquals(0, Banner.flags[0]);
        Phone.shootMatch(1);
        Phone.waitFor("the first banner", () -> Banner.activeIndex == 0);
        assertEquals(1, Banner.flags[0]);
    }
}
