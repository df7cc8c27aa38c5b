package app.quiz;

import org.junit.Test;

public class ScratchTest {
    static void dump(String tag) {
        System.out.println(tag + " gs=" + GameContext.gameState + " ms=" + GameContext.menuState + " ss=" + GameContext.screenState
            + " lives(next)=" + GameContext.lives + " dlg=" + (GameContext.soundManager == null ? "-" : "" + GameContext.soundManager.screenId)
            + " lvl=" + Game.levelIndex + " last=" + Game.lastLevel + " score=" + Game.score + " glives=" + Game.lives
            + " story=" + GameContext.storyPage + " head=" + (Game.headEnemy != null) + " live=" + Unit.liveCount + " act=" + Unit.activeCount
            + (Game.player != null ? " p=" + Game.player.posX + "," + Game.player.posY + " ch=" + Game.player.choice + " ph=" + Game.player.phase : ""));
    }
    @Test
    public void explore() {
        Phone.toMainMenu();
        dump("main");
        Phone.choose(1);
        for (int i = 0; i < 10; i++) { Phone.pause(200); dump("a" + i); }
        Phone.key(Phone.SELECT); dump("s1");
        Phone.key(Phone.SELECT); dump("s2");
        Phone.key(Phone.SELECT); dump("s3");
        Phone.key(Phone.SELECT); dump("s4");
        for (int i = 0; i < 20; i++) { Phone.pause(300); dump("b" + i); }
        Phone.key('5');
        for (int i = 0; i < 40; i++) { Phone.pause(300); dump("c" + i); }
    }
}
