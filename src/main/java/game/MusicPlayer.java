/*
 * Plays MIDI tracks through the MIDP media API from bytes read in once. The singleton's
 * constructor reads every file in trackNames into midiData. play then builds or resumes one Player
 * per track index in the static players array and records currentTrack. getCurrentTrack clears
 * that value lazily once the player is no longer started, and stopAll closes and drops every
 * player.
 */
package game;

import java.io.ByteArrayInputStream;

import app.quiz.GameContext;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
   public static byte volume = 50;
   public ByteArrayInputStream stream = null;
   public final byte[][] midiData;
   public final String[] resourcePaths;
   /**
    * Indexed like trackNames and midiData; a slot is null until play first creates its player, and
    * null again after stopAll.
    */
   public static Player[] players = new Player[6];
   public static String[] trackNames = new String[]{
      GameContext.enterMusicFile, GameContext.menuMusicFile, GameContext.world13MusicFile, GameContext.world24MusicFile, GameContext.winMusicFile, GameContext.loseMusicFile
   };
   public static int[] trackLengths = new int[]{1000, 8000, 9000, 8000, 1000, 1000};
   public static MusicPlayer instance;

   public boolean stopped = true;
   private static int currentTrack = -1;

   private MusicPlayer() throws Exception {
      this.resourcePaths = trackNames;
      this.midiData = new byte[this.resourcePaths.length][];

      for(byte i = 0; i < this.midiData.length; ++i) {
         this.midiData[i] = loadData(this.resourcePaths[i]);
      }
   }

   private static byte[] loadData(String name) throws Exception {
      return ResourceLoader.getInstance().loadBytes(name);
   }

   /**
    * If the constructor throws, the exception is dropped and instance stays null, so this returns
    * null and the next call tries again.
    */
   public static MusicPlayer getInstance() {
      if (instance == null) {
         try {
            instance = new MusicPlayer();
         } catch (Exception e) {
         }
      }

      return instance;
   }

   public final void stopAll() {
      if (players != null) {
         this.stopped = true;

         try {
            for(int i = 0; i < 6; ++i) {
               if (players[i] != null) {
                  players[i].stop();
                  players[i].close();
                  players[i] = null;
               }
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Uses equals on name, so name must be non-null; returns the index as a byte, or -1 when no
    * entry matches.
    */
   public static byte findTrack(String name) {
      for(byte i = 0; i < trackNames.length; ++i) {
         if (name.equals(trackNames[i])) {
            return i;
         }
      }

      return -1;
   }

   public static int getCurrentTrack() {
      if (currentTrack != -1) {
         if (players[currentTrack] != null) {
            // A stopped or finished track is no longer reported as current.
            if (players[currentTrack].getState() != Player.STARTED) {
               currentTrack = -1;
            }
         } else {
            currentTrack = -1;
         }
      }

      return currentTrack;
   }

   public final void play(int track, boolean loop) {
      if (track >= 0 && track < this.midiData.length) {
         try {
            // An existing player is resumed rather than rebuilt, so the loop setting and volume it
            // was created with stay in force; an already started one is left alone.
            if (players[track] != null) {
               if (players[track].getState() != Player.STARTED) {
                  players[track].start();
                  currentTrack = track;
               }

               return;
            }
         } catch (Exception e) {
            currentTrack = -1;
         }

         // Reached when there is no player yet or the check above threw. Any leftover player is
         // closed first so the slot holds only one.
         try {
            if (players[track] != null) {
               players[track].stop();
               players[track].close();
               players[track] = null;
            }

            this.stream = new ByteArrayInputStream(this.midiData[track]);
            players[track] = Manager.createPlayer(this.stream, "audio/midi");
            if (loop) {
               // In the media API a loop count of -1 repeats the track until it is stopped.
               players[track].setLoopCount(-1);
            }

            // Volume is read from the static volume field when the player is created, on
            // VolumeControl's 0 to 100 scale.
            players[track].start();
            ((VolumeControl)players[track].getControl("javax.microedition.media.control.VolumeControl"))
               .setLevel(volume);
            this.stream = null;
            currentTrack = track;
         } catch (Exception e) {
            // Any failure, including a null midiData entry from a failed load
            // (ByteArrayInputStream throws on null), leaves no current track.
            currentTrack = -1;
         }
      }
   }
}
