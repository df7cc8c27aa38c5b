package app.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Matching: a shot that makes three of a colour pops them for 1 + 1 + 1 points; when the gap
 * closes on three of another colour they pop as a combo at twice the points and count as one.
 */
public class MatchRulesTest {
    /** Colours along the chain: the shot (colour 0) can only join a pair of 0; the 1s round it meet after. */
    private static final int[] PATTERN = {0, 0, 1, 1, 2, 1};

    @Test
    public void threeOfAColourScoreAndTheClosingGapCombos() {
        Phone.toLevel();
        Phone.play();
        int before = Game.score;
        long end = System.currentTimeMillis() + 20000;
        while (Game.score == before) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for a match");
            }
            if (Game.player.phase == 0 && Game.player.posY < 50 && !settling()) {
                int i = 0;
                for (Unit u = Game.headBall; u != null; u = u.next) {
                    u.mode = PATTERN[i++ % PATTERN.length];
                    u.overlayIndex = -1;
                }
                Game.player.choice = 0;
            }
            Phone.pause(20);
        }
        assertEquals(before + 3, Game.score);
        assertEquals(0, Game.comboCounts[0]);
        Phone.waitForDialog(0);
        Phone.key(Phone.SELECT);
        Phone.waitFor("the combo", () -> Game.comboCounts[0] == 1);
        assertEquals(before + 3 + 6, Game.score);
    }

    /** True while a shot ball is still moving into its place in the chain. */
    private static boolean settling() {
        for (Unit u = Game.headBall; u != null; u = u.next) {
            if (u.kind == 1) {
                return true;
            }
        }
        return false;
    }
}
