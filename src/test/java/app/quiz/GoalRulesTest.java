package app.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The level goals: type 2 is won when all its balls are spawned and gone, type 3 when the score
 * reaches the target, type 0 when enough balls of the objective colour are popped. Each win leads
 * through the won and result screens to the next level.
 */
public class GoalRulesTest {
    @Test
    public void eachGoalTypeEndsItsLevelWhenMet() {
        Phone.toLevel();
        Phone.play();
        Phone.key(Phone.BACK);
        Phone.waitForMenu(7);
        Phone.keys("97103");
        Phone.choose(34);
        Phone.waitFor("play", () -> GameContext.gameState == 2);
        Phone.key('7');
        next(1);

        assertEquals(2, Game.levelType);
        assertEquals(10, GameContext.gameplay.maxKills);
        Phone.play();
        assertEquals(10, Unit.activeCount);
        Phone.shootMatch(2);
        Phone.waitForDialog(0);
        Phone.key(Phone.SELECT);
        Phone.waitFor("no balls left", () -> Unit.liveCount <= 0 || GameContext.screenState == 3);
        assertEquals(10, Unit.activeCount);
        next(2);

        assertEquals(3, Game.levelType);
        Phone.play();
        assertTrue(Game.targetScore > 0);
        assertEquals(2, GameContext.screenState);
        Phone.shootMatch(1);
        assertTrue(Game.score >= Game.targetScore);
        next(3);

        // The shooter's ball flies in by itself and may pop balls of the goal colour, so the goal
        // can be met before the test steers a shot.
        assertEquals(0, Game.levelType);
        Phone.waitFor("the card to settle", () -> Game.letterboxOn);
        Phone.key('5');
        Phone.waitFor("play", () -> GameContext.screenState == 2 || GameContext.screenState == 3);
        Phone.closeDialogs();
        while (GameContext.screenState == 2 && Game.targetHits < Game.targetCount) {
            Phone.shootMatch(Game.objectiveBall);
        }
        assertTrue(Game.targetHits >= Game.targetCount);
        next(4);
    }

    /** Waits for the won screen, skips the bonus sweep and the result screen: the card of level n. */
    private static void next(final int n) {
        Phone.waitFor("the won screen", () -> GameContext.screenState == 3);
        Phone.key('5');
        Phone.waitFor("the result screen", () -> GameContext.screenState == 4);
        Phone.key('5');
        Phone.waitFor("level " + n, () -> Game.levelIndex == n && GameContext.screenState == 8);
    }
}
