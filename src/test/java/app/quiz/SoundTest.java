/*
 * Answers the sound prompt with 24, then checks that music is enabled and menu music player 1
 * exists. Through Options (menu 2) it reaches the same prompt as menu 3 and answers 25, which must
 * stop the music and clear player 1.
 */
package app.quiz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.bubbleboom.Mid;

/** Sound on at the start prompt plays music; Options, Sound, off stops it. */
public class SoundTest {
    @Test
    public void soundPromptTurnsMusicOnAndOptionsTurnItOff() {
        Phone.toMainMenu(24);
        assertTrue(Mid.musicEnabled);
        Phone.waitFor("menu music", () -> MusicPlayer.players[1] != null);
        Phone.choose(2);
        Phone.waitForMenu(2);
        Phone.choose(3);
        Phone.waitForMenu(3);
        Phone.choose(25);
        Phone.waitForMenu(2);
        assertFalse(Mid.musicEnabled);
        assertTrue(MusicPlayer.instance.stopped);
        assertNull(MusicPlayer.players[1]);
    }
}
