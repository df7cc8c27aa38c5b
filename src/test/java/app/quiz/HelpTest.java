package app.quiz;

import org.junit.Test;

/** The four help pages open from the Help menu and back closes each. */
public class HelpTest {
    @Test
    public void eachHelpPageOpensAndCloses() {
        Phone.toMainMenu();
        Phone.choose(5);
        int[] pages = {28, 29, 120, 243};
        int[] screens = {0, 0, 6, 11};
        for (int i = 0; i < pages.length; i++) {
            Phone.waitForMenu(5);
            Phone.choose(pages[i]);
            Phone.waitForDialog(screens[i]);
            Phone.key(Phone.BACK);
        }
        Phone.waitForMenu(5);
    }
}
