package app.quiz;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Lives: the chain reaching the path end loses a life and restarts the level; the last life ends the game. */
public class LivesRulesTest {
    @Test
    public void chainAtTheEndCostsALifeAndTheLastOneEndsTheGame() {
        Phone.toLevel();
        Phone.play();
        assertEquals(6, Game.lives);
        GameContext.gameplay.scrollSpeed = 30000;
        Phone.waitFor("the lost screen", () -> GameContext.screenState == 5);
        Phone.waitFor("the level's card again", () -> GameContext.screenState == 8);
        assertEquals(5, Game.lives);
        assertEquals(0, Game.levelIndex);

        Game.lives = 1;
        Phone.play();
        Phone.waitFor("the lost screen", () -> GameContext.screenState == 5);
        Phone.waitForDialog(1);
        assertEquals(6, Game.lives);
        assertEquals(0, Game.score);
        Phone.key(Phone.BACK);
        Phone.waitForMenu(0);
        assertEquals(-1, Game.levelIndex);
    }
}
