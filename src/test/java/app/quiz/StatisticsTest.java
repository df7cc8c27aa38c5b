/*
 * Walks the phone UI from the main menu into menu 9, picks entry 6 to open dialog 10, pages with
 * keys 6 and 4 while checking GameScreen.resultPage, then returns to menu 9 with BACK.
 */
package app.quiz;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Records, Statistics opens the three-page statistics dialog; back closes it. */
public class StatisticsTest {
    @Test
    public void statisticsDialogPagesAndCloses() {
        Phone.toMainMenu();
        Phone.choose(9);
        Phone.waitForMenu(9);
        Phone.choose(6);
        Phone.waitForDialog(10);
        Phone.key('6');
        Phone.key('6');
        Phone.key('6');
        assertEquals(2, GameScreen.resultPage);
        Phone.key('4');
        assertEquals(1, GameScreen.resultPage);
        Phone.key(Phone.BACK);
        Phone.waitForMenu(9);
    }
}
