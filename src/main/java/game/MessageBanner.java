/*
 * Shows one timed text banner at a time out of 60 slots and queues the rest. trigger marks a slot
 * pending and shows it at once if nothing is on screen. update expires the shown slot after 3000
 * ms and, on its next call, shows the lowest-numbered pending slot. draw slides the shown banner.
 * All of this state is static and shared.
 */
package game;

import javax.microedition.lcdui.Graphics;

import app.quiz.GameContext;

public final class MessageBanner {
   /**
    * Per slot: 0 never triggered, 1 pending or showing, 2 done. This class never sets a slot back
    * to 0, so trigger here starts each slot only once.
    */
   public static byte[] states = new byte[60];
   public static int currentIndex = -1;
   public static long shownAt = -1L;
   public static int centerX;
   public static int maxY;
   public static int width;
   public static int textHeight;
   public static int scrollOffset = 0;

   public static void update() {
      if (currentIndex != -1) {
         switch(states[currentIndex]) {
            case 0:
               return;
            case 1:
               if (GameContext.gameTimeMillis - shownAt > 3000L) {
                  states[currentIndex] = 2;
                  return;
               }
               break;
            case 2:
               currentIndex = -1;

               for(int i = 0; i < states.length; ++i) {
                  if (states[i] == 1) {
                     show(i);
                     return;
                  }
               }
         }
      }
   }

   public static void draw(Graphics graphics) {
      if (currentIndex != -1) {
         // Slides up for the first 1.5 seconds, then back down.
         if (GameContext.gameTimeMillis - shownAt < 1500L) {
            // The banner moves 2 pixels per draw call rather than per millisecond, so slide speed
            // follows the frame rate. Rising stops once scrollOffset reaches -textHeight, and
            // falling stops when it is back at 0.
            if (maxY + textHeight + scrollOffset > 800) {
               scrollOffset -= 2;
            }
         } else if (maxY + scrollOffset < 800) {
            scrollOffset += 2;
         }

         GameContext.achievementSprite.paintFrame(graphics, 0, GameContext.gameTimeMillis, centerX, scrollOffset + maxY, 0, true);
         GameContext.fontBig.layoutAndDraw(graphics, GameContext.langStrings[122 + currentIndex], 0, scrollOffset + maxY, width, textHeight, 3);
      }
   }

   private static void show(int index) {
      currentIndex = index;
      shownAt = GameContext.gameTimeMillis;
      centerX = 240;
      maxY = 800;
      width = 480;
      textHeight = GameContext.achievementSprite.getBoundsHeight(0);
      scrollOffset = 0;
   }

   public static void trigger(int textIndex) {
      // Callers pass the text index, and 122 maps to slot 0; for example, 125 maps to slot 3. This
      // matches the 122 + currentIndex lookup in draw.
      textIndex -= 122;
      if (states[textIndex] == 0) {
         states[textIndex] = 1;
         if (currentIndex == -1) {
            show(textIndex);
         }
      }
   }
}
