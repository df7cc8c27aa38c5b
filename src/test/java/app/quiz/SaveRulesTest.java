package app.quiz;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

import z.playw.bubbleboom.Mid;

/**
 * The save record and the locks it sets: saveProgress writes the progress, stats, achievements
 * and hint flags in a fixed order and loadProgress reads them back; story levels are open up to
 * lastLevel, worlds up to lastLevel / 10, and second-campaign levels up to unlockedLevel.
 */
public class SaveRulesTest {
    @Test
    public void saveBytesReadBackAndLockLevels() throws IOException {
        Phone.toMainMenu();
        Game.levelIndex = 12;
        Game.lastLevel = 5;
        Game.unlockedLevel = 3;
        Game.lives = 4;
        Game.slotScores[39] = 77;
        Game.powerUpCounts[2] = 3;
        Banner.flags[59] = 2;
        Game.hintTextIds[3] = -1;
        Game.saveProgress();
        DataInputStream in = Mid.readSave("gdbbc2");
        assertEquals(12, in.readInt());
        assertEquals(12, in.readInt());
        assertEquals(12, in.readInt());
        assertEquals(4, in.readInt());
        in.skipBytes(39 * 4);
        assertEquals(77, in.readInt());
        in.skipBytes(40 * 4 * 2 + 2 * 4);
        assertEquals(3, in.readInt());
        in.skipBytes(37 * 4 + 4 + 59 * 4);
        assertEquals(2, in.readInt());
        in.skipBytes(3 * 4);
        assertEquals(-1, in.readInt());

        Game.resetProgress();
        Game.loadProgress();
        assertEquals(12, Game.levelIndex);
        assertEquals(12, Game.lastLevel);
        assertEquals(4, Game.lives);
        assertEquals(77, Game.slotScores[39]);
        assertEquals(3, Game.powerUpCounts[2]);
        assertEquals(2, Banner.flags[59]);
        assertEquals(-1, Game.hintTextIds[3]);

        // a game over in world 2 sets lastLevel back to 10 and leaves unlockedLevel at 12

        Game.lastLevel = 10;
        Phone.choose(246);
        Phone.waitForMenu(11);
        Phone.keys("666");
        assertEquals(1, GameContext.selectedItem);
        Phone.key(Phone.SELECT);
        Phone.waitForMenu(13);
        Phone.choose(89);
        Phone.pause(300);
        assertEquals(13, GameContext.menuState);
        Phone.choose(88);
        Phone.waitFor("level 13 in endless mode", () -> GameContext.gameState == 2);
        assertEquals(12, Game.levelIndex);
    }
}
