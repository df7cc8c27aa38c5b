package app.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

import z.playw.bubbleboom.Mid;

/** Back in play opens the pause menu: continue resumes, restart starts the level over, quit saves. */
public class PauseTest {
    @Test
    public void continueRestartAndQuit() throws IOException {
        Phone.toLevel();
        Phone.play();
        Phone.key(Phone.BACK);
        Phone.waitForMenu(7);
        assertTrue(Game.paused);
        Phone.choose(34);
        Phone.waitFor("play again", () -> GameContext.gameState == 2 && GameContext.screenState == 2);
        assertFalse(Game.paused);

        Phone.key(Phone.BACK);
        Phone.waitForMenu(7);
        Phone.choose(121);
        Phone.waitForDialog(1);
        Phone.key(Phone.SELECT);
        Phone.waitFor("the level's card again", () -> GameContext.gameState == 2 && GameContext.screenState == 8);
        assertNull(Game.headBall);
        assertEquals(0, Game.levelIndex);

        Phone.play();
        assertEquals(69, valueInSave(0));
        Phone.quit();
        assertEquals(-1, valueInSave(0));
    }

    /** Reads the saved hint flag i, after the 225 ints of progress, stats and achievements. */
    private static int valueInSave(int i) throws IOException {
        DataInputStream in = Mid.readSave("gdbbc2");
        in.skipBytes((225 + i) * 4);
        return in.readInt();
    }
}
