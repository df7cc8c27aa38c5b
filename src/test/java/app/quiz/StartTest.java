package app.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import z.playw.bubbleboom.Mid;

/**
 * Logo, loading, language list on the first run, sound prompt, splash, main menu; a build
 * with the logo turned off starts too.
 */
public class StartTest {
    @Test
    public void firstStartLeadsThroughLanguageSoundAndSplashToTheMainMenu() {
        Phone.start();
        Phone.waitForMenu(4);
        assertEquals(1, GameContext.currentMenuItems.length);
        Phone.key(Phone.SELECT);
        Phone.waitForMenu(3);
        Phone.choose(25);
        assertFalse(Mid.musicEnabled);
        Phone.waitFor("the splash", () -> GameContext.gameState == 3);
        Phone.key('5');
        Phone.waitForMenu(0);
        assertEquals(1, GameContext.currentMenuItems[0]);

        Mid.logoEnabled = false;
        Phone.restart();
        Phone.waitForMenu(3);
    }
}
