package app.quiz;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.bubbleboom.Mid;

/** About shows the about text with the version in place of ~. */
public class AboutTest {
    @Test
    public void aboutDialogShowsTheVersion() {
        Phone.toMainMenu();
        Phone.choose(19);
        Phone.waitForDialog(0);
        String text = new String(GameContext.currentScreen.text);
        assertTrue(text, text.indexOf(Mid.version) >= 0 && text.indexOf('~') < 0);
        Phone.key(Phone.BACK);
        Phone.waitForMenu(0);
    }
}
