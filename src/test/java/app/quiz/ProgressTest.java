package app.quiz;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Progress is kept in the record store, so a new start continues where the last one left off. */
public class ProgressTest {
    @Test
    public void progressIsReadBackAfterARestart() {
        Phone.toLevel();
        Phone.play();
        Phone.quit();
        Game.levelIndex = -1;
        Arrays.fill(Game.hintTextIds, 0);
        Phone.restart();
        Phone.waitForMenu(3);
        Phone.choose(25);
        Phone.waitFor("the splash", () -> GameContext.gameState == 3);
        Phone.key('5');
        Phone.waitForMenu(0);
        assertEquals(0, Game.levelIndex);
        assertEquals(-1, Game.hintTextIds[0]);
        Phone.choose(1);
        Phone.waitForMenu(1);
    }
}
