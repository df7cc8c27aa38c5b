package app.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 6: a level shows its start card with the objective, the shooter is aimed and shot with the
 * keys, a match of a colour pops the balls and scores, and the timed goal ends in the won and
 * result screens, from which the next level starts. A level object on a diagonal reaches its end.
 */
public class LevelTest {
    @Test
    public void cardAimShotMatchAndWon() {
        Phone.toLevel();
        assertEquals(1, Game.levelType);
        assertNotNull(GameContext.dialogText);
        Phone.play();
        MovingSprite diagonal = new MovingSprite(8, 20, 20, 30, 30, 20, 20, 1000, GameContext.obstacleSprite);
        for (int i = 0; i < 10; i++) {
            diagonal.update();
        }
        assertEquals(1, diagonal.phase);
        int x = Game.player.posX;
        Phone.hold('4', 300);
        assertTrue(Game.player.posX < x);

        Vector chain = new Vector();
        for (Unit u = Game.headEnemy; u != null; u = u.next) {
            chain.addElement(u);
        }
        Phone.shootMatch(0);
        assertTrue(Game.score > 0);
        int popped = 0;
        for (int i = 0; i < chain.size(); i++) {
            int kind = ((Unit) chain.elementAt(i)).kind;
            popped += kind == 5 || kind == 6 ? 1 : 0;
        }
        assertTrue(popped >= 3);

        Phone.waitForDialog(0);
        Phone.key(Phone.SELECT);
        Phone.pause(8000);
        Phone.waitFor("the won screen", () -> GameContext.screenState == 3);
        Phone.key('5');
        Phone.waitFor("the result screen", () -> GameContext.screenState == 4);
        Phone.key('5');
        Phone.waitFor("level 2", () -> GameContext.screenState == 8);
        assertEquals(1, Game.levelIndex);
    }
}
