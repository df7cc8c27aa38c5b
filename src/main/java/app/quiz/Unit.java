/*
 * Represents one ball or special item moving along the path in Game.pathPoints, linked to its
 * neighbours through prev and next. progress counts steps along the path, 16 per segment.
 * updatePosition turns it into screen coordinates, and setProgress skips over teleport segments.
 * kind selects the behaviour: 6 marks a removed unit, 5 plays a break animation and then removes
 * itself, 8 runs a three-stage freeze effect before becoming kind 0, and 1 is not moved while
 * drawing. updateState applies a pending change of kind stored in nextKind. The static counters
 * count units as they are initialized, and destroy decrements liveCount.
 */
package app.quiz;

import javax.microedition.lcdui.Graphics;

public final class Unit {
   public AnimationPlayer bodyAnim;
   public AnimationPlayer breakAnim;
   /**
    * A negative mode draws an indicator through drawIndicator; otherwise mode is the body frame to
    * show.
    */
   public int mode;
   public long readyTime;
   public int kind;
   public int posX;
   public int posY;
   public int nextKind;
   public Unit prev;
   public Unit next;
   public int progress;
   public static int liveCount = 0;
   public static int activeCount = 0;
   public int overlayIndex;
   public AnimationPlayer effectAnim;
   public static int frame = 0;
   /**
    * Freeze-effect stage for kind 8: 0, 1 and 2 while running, and -1 once done.
    */
   public int stage;
   public long phaseEnd;

   public Unit(int kind, int mode, int progress, int x, int y, int overlayIndex) {
      // frame is static, so building any unit resets the shared frame for all of them.
      frame = 0;
      this.initialize(kind, mode, progress, x, y, overlayIndex);
   }

   public final void initialize(int kind, int mode, int progress, int x, int y, int overlayIndex) {
      this.kind = kind;
      this.nextKind = kind;
      this.mode = mode;
      // Runs while progress still holds its old value, which setProgress reads.
      this.setProgress(progress);
      this.posX = x;
      this.posY = y;
      this.overlayIndex = overlayIndex;
      // The animation start time is offset by -999 to +999 ms so that units do not animate in
      // step.
      this.bodyAnim = new AnimationPlayer(GameContext.ballSprite, System.currentTimeMillis() + GameContext.random.nextInt() % 1000);
      this.breakAnim = new AnimationPlayer(GameContext.breakEffectSprite);
      this.effectAnim = new AnimationPlayer(GameContext.freezeSprite);
      // Counts again whenever initialize is called on a reused unit: liveCount for every kind
      // except 6, and activeCount also excluding kind 1.
      if (this.kind != 6) {
         ++liveCount;
         if (this.kind != 1) {
            ++activeCount;
         }
      }

   }

   public final void updatePosition() {
      // At or past the end, the unit snaps to the last x,y pair.
      if (this.progress >= Game.finishX - 1) {
         this.posX = 0 + Game.pathPoints[Game.pathPoints.length - 2];
         this.posY = 0 + Game.pathPoints[Game.pathPoints.length - 1];
      } else {
         // Position within the current 16-step segment, scaled to 0..1024
         int fraction = this.progress % 16 << 10;
         fraction /= 16;
         // pathPoints holds x,y pairs, so segment n begins at index 2n. For example, progress 37
         // gives index 4 and fraction 5·1024/16 = 320, which is passed to Game.lerp between the
         // points at index 4 and index 6.
         int segment = this.progress / 16 << 1;
         this.posX = 0 + Game.lerp(Game.pathPoints[segment], Game.pathPoints[segment + 2], 0L, 1024L, fraction);
         this.posY = 0 + Game.lerp(Game.pathPoints[segment + 1], Game.pathPoints[segment + 3], 0L, 1024L, fraction);
      }

   }

   public static final void drawIndicator(Graphics graphics, int x, int y, int type) {
      // Only types -3, -2 and -1 draw anything; any other value is ignored.
      switch(type) {
      case -3:
         GameContext.bombSprite.paintFrame(graphics, 0, GameContext.gameTimeMillis, x, y, 0, true);
         break;
      case -2:
         GameContext.ballBombSprite.paintFrame(graphics, 0, GameContext.gameTimeMillis, x, y, 0, true);
         break;
      case -1:
         GameContext.changerSprite.paintFrame(graphics, 0, GameContext.gameTimeMillis, x, y, 0, true);
      }

   }

   public final void draw(Graphics graphics, boolean move) {
      boolean hit = false;
      // Kind 1 keeps its last position.
      if (this.kind != 1 && move) {
         this.updatePosition();
      }

      switch(this.kind) {
      case 5:
         this.breakAnim.draw(graphics, 0, System.currentTimeMillis(), this.posX, this.posY, false);
         break;
      case 8:
         // An indicator replaces the body, so neither the overlay nor the freeze effect is drawn.
         if (this.mode < 0) {
            drawIndicator(graphics, this.posX, this.posY, this.mode);
            return;
         }

         for(int index = 0; index < Game.switches.size(); ++index) {
            MovingSprite fader = (MovingSprite)Game.switches.elementAt(index);
            if (Game.animHits(this.bodyAnim, this.posX, this.posY, frame, fader.behavior, fader.curX, fader.curY, fader.frame)) {
               hit = true;
            }
         }

         // Frame 6 is shown while the body overlaps any switch sprite; otherwise the frame given
         // by mode is shown.
         this.bodyAnim.track.setFrame(hit ? 6 : this.mode);
         this.bodyAnim.draw(graphics, frame, System.currentTimeMillis(), this.posX, this.posY, true);
         if (this.overlayIndex != -1) {
            GameContext.bonusSprite.paintFrame(graphics, this.overlayIndex, GameContext.gameTimeMillis, this.posX, this.posY, 0, true);
         }

         // Stage 1 draws only until phaseEnd, and stage -1 draws no effect.
         switch(this.stage) {
         case 0:
            this.effectAnim.draw(graphics, 2, GameContext.gameTimeMillis, this.posX, this.posY, false);
            break;
         case 1:
            if (GameContext.gameTimeMillis <= this.phaseEnd) {
               this.effectAnim.drawAt(graphics, 0, GameContext.gameTimeMillis, this.posX, this.posY, 0, true);
            }
            break;
         case 2:
            this.effectAnim.draw(graphics, 1, GameContext.gameTimeMillis, this.posX, this.posY, false);
         }
         break;
      default:
         if (this.mode < 0) {
            drawIndicator(graphics, this.posX, this.posY, this.mode);
            return;
         }

         for(int index = 0; index < Game.switches.size(); ++index) {
            MovingSprite fader = (MovingSprite)Game.switches.elementAt(index);
            if (Game.animHits(this.bodyAnim, this.posX, this.posY, frame, fader.behavior, fader.curX, fader.curY, fader.frame)) {
               hit = true;
            }
         }

         this.bodyAnim.track.setFrame(hit ? 6 : this.mode);
         this.bodyAnim.draw(graphics, frame, System.currentTimeMillis(), this.posX, this.posY, true);
         if (this.overlayIndex != -1) {
            GameContext.bonusSprite.paintFrame(graphics, this.overlayIndex, GameContext.gameTimeMillis, this.posX, this.posY, 0, true);
         }
      }

   }

   public final void destroy() {
      if (this.kind != 6) {
         // Neighbours that are already removed (kind 6) are not relinked.
         if (this.next != null && this.next.kind != 6) {
            this.next.prev = this.prev;
         }

         if (this.prev != null && this.prev.kind != 6) {
            this.prev.next = this.next;
         }

         // The head moves to the next live neighbour, then to the previous one, and becomes null
         // when neither is alive.
         if (Game.headBall == this) {
            if (this.next != null && this.next.kind != 6) {
               Game.headBall = this.next;
            } else if (this.prev != null && this.prev.kind != 6) {
               Game.headBall = this.prev;
            } else {
               Game.headBall = null;
            }
         }

         --liveCount;
         this.next = null;
         this.prev = null;
         this.bodyAnim = null;
         this.breakAnim = null;
         this.effectAnim = null;
         // Setting kind 6 makes any later destroy call do nothing, so liveCount is decremented
         // only once.
         this.kind = 6;
      }
   }

   public final void updateState() {
      // Work is done only when a change of kind is pending or readyTime has passed.
      if (this.kind != this.nextKind || this.readyTime <= GameContext.gameTimeMillis) {
         switch(this.kind) {
         case 5:
            if (this.breakAnim.isFinished()) {
               Game.showHint(1, true);
               // Activates the banner for string id 122, which is banner slot 0.
               Banner.activate(122);
               this.nextKind = 6;
               this.destroy();
               return;
            }
            break;
         case 8:
            // The effect plays stage 0 to its end, holds stage 1 until phaseEnd passes, and then
            // plays stage 2 to its end.
            switch(this.stage) {
            case 0:
               if (this.effectAnim.isFinished()) {
                  this.effectAnim.reset();
                  this.stage = 1;
               }
               break;
            case 1:
               if (this.phaseEnd < GameContext.gameTimeMillis) {
                  this.effectAnim.reset();
                  this.stage = 2;
               }
               break;
            case 2:
               if (this.effectAnim.isFinished()) {
                  this.stage = -1;
                  // Because kind is now 0, the check below applies nextKind in this same call.
                  this.kind = 0;
                  this.effectAnim.reset();
               }
            }
         }

         // Kind 8 keeps its kind while the effect runs. Kind 5 changes only when it is being
         // removed; otherwise it waits for its animation to finish.
         if (this.kind != 8 && (this.kind != 5 || this.nextKind == 6)) {
            this.kind = this.nextKind;
            if (this.kind == 6) {
               this.destroy();
            }
         }

      }
   }

   public final void setProgress(int value) {
      int segment = value / 16 << 1;
      // Teleport checks apply only when the segment index lies inside the path.
      if (segment >= 0 && segment < Game.pathPoints.length - 2) {
         // A teleport segment is skipped to the start of the following one
         for(int index = 0; index < Game.teleportIndices.length; ++index) {
            if (Game.teleportIndices[index] == segment) {
               if (value >= this.progress) {
                  // For example, value 40 gives segment index 4. If 4 is a teleport index, value
                  // becomes (2 + 1)·16 = 48, the first step of the next segment.
                  value = ((segment >> 1) + 1) * 16;
               } else {
                  value = ((segment >> 1) + 1) * 16;
               }
               break;
            }
         }
      }

      this.progress = value;
   }
}
