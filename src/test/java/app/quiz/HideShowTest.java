/*
 * Starts level 1 with sound on (answer 24) and waits for music. It then calls the canvas
 * visibility callbacks directly from the test thread.
 */
package app.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.bubbleboom.Mid;

/** Hiding the canvas in play pauses it and stops the music; showing it keeps it paused. */
public class HideShowTest {
    @Test
    public void hiddenPlayPausesAndStaysPaused() {
        Phone.toLevel(24);
        Phone.play();
        Phone.waitFor("world music", () -> !MusicPlayer.instance.stopped);

        Mid.gameCanvas.hideNotify();
        assertTrue(Game.paused);
        assertTrue(MusicPlayer.instance.stopped);
        Mid.gameCanvas.showNotify();
        // The wait gives the game loop time to act after showNotify, so the asserts prove it
        // stayed on menu 7 and paused instead of resuming.
        Phone.pause(500);
        assertEquals(1, GameContext.gameState);
        assertEquals(7, GameContext.menuState);
        assertTrue(Game.paused);
        Phone.choose(34);
        Phone.waitFor("play again", () -> GameContext.gameState == 2 && !Game.paused);
        Phone.waitFor("world music again", () -> !MusicPlayer.instance.stopped);
    }
}
