package app.quiz;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import z.playw.bubbleboom.Mid;

/** The language chosen on the first run is kept, so the next start skips the list. */
public class LanguageTest {
    @Test
    public void chosenLanguageIsReadBackAtTheNextStart() {
        Phone.start();
        Phone.waitForMenu(4);
        Phone.key(Phone.SELECT);
        Phone.waitForMenu(3);
        Phone.restart();
        Phone.waitForMenu(3);
        assertEquals(0, Mid.currentLang);
    }
}
