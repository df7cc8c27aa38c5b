package app.quiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A level shows its start card with the objective, the shooter is aimed and shot with the
 * keys, a match of a colour pops the balls and scores, and the timed goal ends in the won and
 * result screens, from which the next level starts. A level object on a diagonal reaches its end,
 * a compound sprite draws its named sub-sprite, and a palette sprite its colour.
 */
public class LevelTest {
    @Test
    public void cardAimShotMatchAndWon() throws IOException {
        Phone.toLevel();
        assertEquals(1, Game.levelType);
        assertNotNull(GameContext.dialogText);
        Phone.play();
        MovingSprite diagonal = new MovingSprite(8, 20, 20, 30, 30, 20, 20, 1000, GameContext.obstacleSprite);
        for (int i = 0; i < 10; i++) {
            diagonal.update();
        }
        assertEquals(1, diagonal.phase);
        Image arrow = Image.createImage(60, 60);
        GameContext.arrowSprite.drawFrame(arrow.getGraphics(), 0, 30, 30, 0);
        Image compound = Image.createImage(60, 60);
        assertEquals(0, compoundOf("Arrow.ajo").paintFrame(compound.getGraphics(), 0, 0L, 30, 30, 0, true));
        assertArrayEquals(pixels(arrow), pixels(compound));
        Image dot = Image.createImage(4, 4);
        Animation palette = new Animation(new byte[] {0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 0, (byte) 0xff, 0,
            0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1}, -1, true);
        assertEquals(0, palette.paintFrame(dot.getGraphics(), 0, 0L, 1, 1, 0, true));
        assertEquals(0xff0000, pixels(dot)[5] & 0xffffff);
        int x = Game.player.posX;
        Phone.hold('4', 300);
        assertTrue(Game.player.posX < x);

        Vector chain = new Vector();
        for (Unit u = Game.headBall; u != null; u = u.next) {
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

    /** Format 5: one name, one group holding sub-sprite 0 at its frame 0, one animation of it. */
    private static Animation compoundOf(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 5, 0, 1, (byte) name.length()});
        out.writeChars(name);
        out.write(new byte[] {1, 1, 0, 0, 0, 1, 1, 0, 1, 0, 0});
        return new Animation(bytes.toByteArray(), -1, true);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }
}
