/*
 * Opens the confirm dialog twice from the main menu. Back returns to menu 0, and select ends the
 * MIDlet, which shows as the emulator no longer holding a context for it.
 */
package app.quiz;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import z.playw.bubbleboom.Mid;

/** Exit asks first; no keeps the menu, yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAfterTheConfirmEndsTheMidlet() {
        Phone.toMainMenu();
        Phone.choose(20);
        Phone.waitForDialog(1);
        Phone.key(Phone.BACK);
        Phone.waitForMenu(0);
        Phone.choose(20);
        Phone.waitForDialog(1);
        Phone.key(Phone.SELECT);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Mid.midletRef) == null);
        assertNull(MIDletBridge.getMIDletContext(Mid.midletRef));
    }
}
