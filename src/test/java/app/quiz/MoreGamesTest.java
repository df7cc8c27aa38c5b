package app.quiz;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

import z.playw.bubbleboom.Mid;

/** More games lists Mid's pages and the info page; left and right page, select
 * opens the link, after which the unpaid build closes. */
public class MoreGamesTest {
    @Test
    public void moreGamesPagesTurnAndSelectOpensTheLink() {
        Phone.toMainMenu();
        Phone.choose(17);
        Phone.waitFor("the pages", () -> GameContext.gameState == 5);
        assertEquals(Mid.pageCount + 1, GameContext.moreGamesPages.length);
        Phone.key('6');
        assertEquals(1, GameContext.moreGamesIndex);
        Phone.key('6');
        assertEquals(1, GameContext.moreGamesIndex);
        Phone.key('4');
        assertEquals(0, GameContext.moreGamesIndex);
        Phone.key(Phone.SELECT);
        Phone.waitFor("the app to close after the link", () -> MIDletBridge.getMIDletContext(Mid.midletRef) == null);
    }
}
