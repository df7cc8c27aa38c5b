/*
 * Plays background music from six MIDI resources that are loaded into memory once by a lazily
 * built singleton. Each track index has its own slot in the static players array. play either
 * resumes an existing Player or creates one from the cached bytes, and stopAll stops, closes and
 * clears every slot. currentPlayer records the last index started, and getCurrentPlayer clears it
 * once that player is no longer running. The static block must fill resourcePaths before the first
 * getInstance, because the constructor copies that array.
 */
package app.quiz;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
   /**
    * Index of the last track started, or -1 if none.
    */
   private static int currentPlayer = -1;
   public static byte volume = 50;
   public ByteArrayInputStream stream = null;
   /**
    * One Player per track index, kept so a paused track can be resumed without rebuilding it.
    */
   public static Player[] players = new Player[6];
   public static MusicPlayer instance;
   public final String[] paths;
   public final byte[][] midiData;
   public boolean stopped = true;
   public static String[] resourcePaths;
   /**
    * One number per track, in the same order as resourcePaths.
    */
   public static int[] durations;

   private MusicPlayer() throws Exception {
      this.paths = resourcePaths;
      this.midiData = new byte[this.paths.length][];

      // Loads every track eagerly. A failed load is stored as null by ResourceLoader.loadBytes.
      for(byte index = 0; index < this.midiData.length; ++index) {
         this.midiData[index] = loadBytes(this.paths[index]);
      }

   }

   private static byte[] loadBytes(String path) throws Exception {
      return ResourceLoader.getInstance().loadBytes(path);
   }

   public static MusicPlayer getInstance() {
      if (instance == null) {
         // If construction throws, instance stays null and the next call tries again.
         try {
            instance = new MusicPlayer();
         } catch (Exception ignored) {
            ;
         }
      }

      return instance;
   }

   public final void stopAll() {
      if (players != null) {
         // Set before the loop so the flag is updated even if stopping a player throws.
         this.stopped = true;

         try {
            for(int index = 0; index < 6; ++index) {
               if (players[index] != null) {
                  players[index].stop();
                  players[index].close();
                  players[index] = null;
               }
            }
         } catch (Exception ignored) {
            ;
         }

      }
   }

   /**
    * Linear search by equals, so path must not be null. Returns -1 when the path is not listed.
    */
   public static byte indexOfPath(String path) {
      for(byte index = 0; index < resourcePaths.length; ++index) {
         if (path.equals(resourcePaths[index])) {
            return index;
         }
      }

      return -1;
   }

   public static int getCurrentPlayer() {
      // Resets the stored index lazily: a closed slot or a player that is not in the STARTED state
      // no longer counts as current.
      if (currentPlayer != -1 && (players[currentPlayer] == null || players[currentPlayer].getState() != Player.STARTED)) {
         currentPlayer = -1;
      }

      return currentPlayer;
   }

   /**
    * An index outside midiData is ignored. Loop and volume apply only when a new Player is built,
    * not when an existing one is resumed.
    */
   public final void play(int index, boolean loop) {
      if (index >= 0 && index < this.midiData.length) {
         try {
            // An existing player is resumed if it is stopped and left alone if it is already
            // playing. Either way the method returns here unless an exception occurs.
            if (players[index] != null) {
               if (players[index].getState() != Player.STARTED) {
                  players[index].start();
                  currentPlayer = index;
               }

               return;
            }
         } catch (Exception e) {
            currentPlayer = -1;
         }

         try {
            // Only reached after the resume attempt threw, so the broken player is discarded
            // before a new one is made.
            if (players[index] != null) {
               players[index].stop();
               players[index].close();
               players[index] = null;
            }

            this.stream = new ByteArrayInputStream(this.midiData[index]);
            players[index] = Manager.createPlayer(this.stream, "audio/midi");
            if (loop) {
               players[index].setLoopCount(-1);
            }

            players[index].start();
            ((VolumeControl)players[index].getControl("javax.microedition.media.control.VolumeControl")).setLevel(volume);
            // The stream is held only while the Player is being created.
            this.stream = null;
            currentPlayer = index;
         } catch (Exception e) {
            currentPlayer = -1;
         }

      }
   }

   static {
      resourcePaths = new String[]{GameContext.enterMusicFile, GameContext.menuMusicFile, GameContext.world13MusicFile, GameContext.world24MusicFile, GameContext.winMusicFile, GameContext.loseMusicFile};
      durations = new int[]{1000, 8000, 9000, 8000, 1000, 1000};
   }
}
