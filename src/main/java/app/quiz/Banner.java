/*
 * Shows one banner at a time for up to sixty entries, each keyed to a string id 122 and up. Each
 * entry has a state in flags: 0 means never triggered, 1 means pending or showing, and 2 means
 * finished. activate marks an entry pending and shows it at once if nothing is on screen. update,
 * run once per tick, retires the shown entry after three seconds and then starts the
 * lowest-numbered pending one. draw slides the active banner in and back out.
 */
package app.quiz;

import javax.microedition.lcdui.Graphics;

public final class Banner {
   public static int bannerHeight;
   public static int bannerWidth;
   public static int slideOffset = 0;
   public static long startTime = -1L;
   public static int activeIndex = -1;
   public static int bannerLimit;
   public static int bannerX;
   /**
    * One state byte per entry, indexed by label id minus 122.
    */
   public static byte[] flags = new byte[60];

   public static void update() {
      if (activeIndex != -1) {
         // A shown entry keeps state 1 until it times out. It is then set to 2, and the next call
         // moves on.
         switch(flags[activeIndex]) {
         case 0:
            return;
         case 1:
            if (GameContext.gameTimeMillis - startTime > 3000L) {
               flags[activeIndex] = 2;
            }
            break;
         case 2:
            activeIndex = -1;

            // Show the next pending banner, if any
            for(int index = 0; index < flags.length; ++index) {
               // Finished entries stay at 2 and are never picked again, so each banner is shown at
               // most once.
               if (flags[index] == 1) {
                  show(index);
                  return;
               }
            }
         }

      }
   }

   public static void draw(Graphics graphics) {
      if (activeIndex != -1) {
         // Slide in during the first 1.5 seconds, then slide back out
         if (GameContext.gameTimeMillis - startTime < 1500L) {
            // With bannerLimit 300, the offset drops by 2 per draw until the banner's bottom edge
            // reaches y = 300. For example, a height of 40 takes 20 frames to reach -40. Speed is
            // per frame, not per millisecond.
            if (bannerLimit + bannerHeight + slideOffset > 300) {
               slideOffset -= 2;
            }
         } else if (bannerLimit + slideOffset < 300) {
            slideOffset += 2;
         }

         GameContext.achievementSprite.paintFrame(graphics, 0, GameContext.gameTimeMillis, bannerX, slideOffset + bannerLimit, 0, true);
         GameContext.fontBig.layoutAndDraw(graphics, GameContext.langStrings[122 + activeIndex], 0, slideOffset + bannerLimit, bannerWidth, bannerHeight, 3);
      }
   }

   private static void show(int index) {
      activeIndex = index;
      startTime = GameContext.gameTimeMillis;
      bannerX = 120;
      bannerLimit = 300;
      bannerWidth = 240;
      // Height comes from frame 0 of the sprite and is used both for the slide distance and for
      // the text box.
      bannerHeight = GameContext.achievementSprite.getBoundsHeight(0);
      slideOffset = 0;
   }

   public static void activate(int labelId) {
      // Converts the string id to an index, so labelId must be between 122 and 181. A repeated
      // activation does nothing because the flag is already nonzero.
      labelId -= 122;
      if (flags[labelId] == 0) {
         flags[labelId] = 1;
         if (activeIndex == -1) {
            show(labelId);
         }
      }

   }
}
