/*
 * A unit that walks a path of 37-frame segments, is kept in a doubly linked list and is drawn from
 * up to three animations. flags and changeTime hold the x and y it is drawn at, recomputed from
 * frameIndex by updatePosition; setFrame skips hazard segments. update drives temporary types:
 * type 5 plays its effect, then triggers a message and removes itself, and type 8 plays a
 * three-phase shadow sequence. Other type changes revert to prevType. Type 6 marks a removed
 * sprite.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
   public int type;
   public int frameIndex;
   public int mode;
   public int phase;
   public int overlayIcon;
   public Sprite nextSprite;
   public Sprite prevSprite;
   public int prevType;
   public AnimationFrames bodyAnim;
   public AnimationFrames effectAnim;
   public AnimationFrames shadowAnim;
   /**
    * Static and shared by every sprite; each constructor call resets it to 0.
    */
   public static int tick = 0;
   /**
    * aliveCount counts sprites of any type but 6 and drops in remove. spawnedCount also skips type
    * 1 and is never lowered here.
    */
   public static int aliveCount = 0;
   public static int spawnedCount = 0;
   public int flags;
   public int changeTime;
   public int reserved;
   public long deadline;
   public long phaseEnd;

   public Sprite(int type, int mode, int frame, int flags, int changeTime, int overlayIcon) {
      tick = 0;
      this.init(type, mode, frame, flags, changeTime, overlayIcon);
   }

   public final void init(int type, int mode, int frame, int flags, int changeTime, int overlayIcon) {
      this.type = type;
      this.prevType = this.type;
      this.mode = mode;
      this.setFrame(frame);
      this.flags = flags;
      this.changeTime = changeTime;
      this.overlayIcon = overlayIcon;
      // Random.nextInt() % 1000 lies in -999..999, so the body animation's start time shifts by up
      // to about a second and sprites created together do not animate in step.
      this.bodyAnim = new AnimationFrames(GameContext.bodyAnimData, System.currentTimeMillis() + GameContext.random.nextInt() % 1000);
      this.effectAnim = new AnimationFrames(GameContext.effectAnimData);
      this.shadowAnim = new AnimationFrames(GameContext.shadowAnimData);
      if (this.type != 6) {
         ++aliveCount;
         if (this.type != 1) {
            ++spawnedCount;
         }
      }
   }

   // Places the sprite on the path, interpolating between the two path points around frameIndex.
   public final void updatePosition() {
      // At or past finishX - 1, the sprite is pinned to the last x,y pair at the end of
      // pathPoints.
      if (this.frameIndex >= GameWorld.finishX - 1) {
         this.flags = 0 + GameWorld.pathPoints[GameWorld.pathPoints.length - 2];
         this.changeTime = 0 + GameWorld.pathPoints[GameWorld.pathPoints.length - 1];
      } else {
         // The offset inside a segment is scaled to 0..1023 of 1024. For frameIndex 80: segment 2,
         // remainder 6, fraction 6144 / 37 = 166 and pointIndex 4. The point therefore lies
         // 166/1024 of the way from pathPoints[4..5] to pathPoints[6..7].
         int scaled = this.frameIndex % 37 << 10;
         int fraction = scaled / 37;
         int segment = this.frameIndex / 37;
         int pointIndex = segment << 1;
         this.flags = 0
            + GameWorld.lerp(GameWorld.pathPoints[pointIndex], GameWorld.pathPoints[pointIndex + 2], 0L, 1024L, fraction);
         this.changeTime = 0
            + GameWorld.lerp(GameWorld.pathPoints[pointIndex + 1], GameWorld.pathPoints[pointIndex + 3], 0L, 1024L, fraction);
      }
   }

   /**
    * Modes -1 to -3 each select one marker sprite drawn anchored at x,y; any other mode draws
    * nothing.
    */
   public static final void drawMarker(Graphics graphics, int x, int y, int mode) {
      switch(mode) {
         case -3:
            GameContext.markerSprite3.drawWithAnchor(graphics, 0, GameContext.frameTime, x, y, 0, true);
            return;
         case -2:
            GameContext.markerSprite2.drawWithAnchor(graphics, 0, GameContext.frameTime, x, y, 0, true);
            return;
         case -1:
            GameContext.markerSprite1.drawWithAnchor(graphics, 0, GameContext.frameTime, x, y, 0, true);
         default:
      }
   }

   public final void draw(Graphics graphics, boolean move) {
      // Type 1 sprites keep their position; other types are repositioned only when move is true.
      if (this.type != 1 && move) {
         this.updatePosition();
      }

      switch(this.type) {
         case 5:
            this.effectAnim.draw(graphics, 0, System.currentTimeMillis(), this.flags, this.changeTime, false);
            break;
         case 8:
            if (this.mode < 0) {
               drawMarker(graphics, this.flags, this.changeTime, this.mode);
               return;
            } else {
               boolean touching = false;

               // An overlap with any Hazard in fadeObjects switches the body to animation 6 for
               // this frame instead of mode. The test uses each side's animation, position and
               // tick.
               for(int i = 0; i < GameWorld.fadeObjects.size(); ++i) {
                  Hazard hazard = (Hazard)GameWorld.fadeObjects.elementAt(i);
                  if (GameWorld.intersectAnimated(this.bodyAnim, this.flags, this.changeTime, tick, hazard.anim, hazard.x, hazard.y, hazard.tick)) {
                     touching = true;
                  }
               }

               int animation = touching ? 6 : this.mode;
               this.bodyAnim.animator.setAnimation(animation);
               this.bodyAnim.draw(graphics, tick, System.currentTimeMillis(), this.flags, this.changeTime, true);
               if (this.overlayIcon != -1) {
                  // In this branch the overlay is drawn 7 pixels up and left of the sprite
                  // position, unlike the default branch.
                  GameContext.overlayIcons.drawWithAnchor(graphics, this.overlayIcon, GameContext.frameTime, this.flags - 7, this.changeTime - 7, 0, true);
               }

               // The shadow depends on phase: 0 plays animation 2, 1 draws frame 0 until phaseEnd,
               // and 2 plays animation 1; other phases draw none.
               switch(this.phase) {
                  case 0:
                     this.shadowAnim.draw(graphics, 2, GameContext.frameTime, this.flags, this.changeTime, false);
                     return;
                  case 1:
                     if (GameContext.frameTime > this.phaseEnd) {
                        return;
                     }

                     this.shadowAnim.drawWithAnchor(graphics, 0, GameContext.frameTime, this.flags, this.changeTime, 0, true);
                     return;
                  case 2:
                     this.shadowAnim.draw(graphics, 1, GameContext.frameTime, this.flags, this.changeTime, false);
                  default:
                     return;
               }
            }
         default:
            if (this.mode < 0) {
               drawMarker(graphics, this.flags, this.changeTime, this.mode);
               return;
            } else {
               boolean touching = false;

               for(int i = 0; i < GameWorld.fadeObjects.size(); ++i) {
                  Hazard hazard = (Hazard)GameWorld.fadeObjects.elementAt(i);
                  if (GameWorld.intersectAnimated(this.bodyAnim, this.flags, this.changeTime, tick, hazard.anim, hazard.x, hazard.y, hazard.tick)) {
                     touching = true;
                  }
               }

               this.bodyAnim.animator.setAnimation(touching ? 6 : this.mode);
               this.bodyAnim.draw(graphics, tick, System.currentTimeMillis(), this.flags, this.changeTime, true);
               if (this.overlayIcon != -1) {
                  GameContext.overlayIcons.drawWithAnchor(graphics, this.overlayIcon, GameContext.frameTime, this.flags, this.changeTime, 0, true);
               }
               break;
            }
      }
   }

   public final void remove() {
      if (this.type != 6) {
         // Neighbours already of type 6 are not relinked. The type 6 guard above makes a second
         // call do nothing.
         if (this.nextSprite != null && this.nextSprite.type != 6) {
            this.nextSprite.prevSprite = this.prevSprite;
         }

         if (this.prevSprite != null && this.prevSprite.type != 6) {
            this.prevSprite.nextSprite = this.nextSprite;
         }

         // headEnemy moves to the next live neighbour, else the previous one, else null.
         if (GameWorld.headEnemy == this) {
            GameWorld.headEnemy = this.nextSprite != null && this.nextSprite.type != 6
               ? this.nextSprite
               : (this.prevSprite != null && this.prevSprite.type != 6 ? this.prevSprite : null);
         }

         --aliveCount;
         this.nextSprite = null;
         this.prevSprite = null;
         this.bodyAnim = null;
         this.effectAnim = null;
         this.shadowAnim = null;
         this.type = 6;
      }
   }

   public final void update() {
      // Runs only while the type differs from prevType or once deadline has passed.
      if (this.type != this.prevType || this.deadline <= GameContext.frameTime) {
         switch(this.type) {
            case 5:
               if (this.effectAnim.isFinished()) {
                  // When the effect ends, message 1 is shown, banner slot 0 (text 122) is
                  // triggered and prevType is set to 6, so the revert below keeps the sprite
                  // removed.
                  GameWorld.showMessage(1, true);
                  MessageBanner.trigger(122);
                  this.prevType = 6;
                  this.remove();
               }
               break;
            case 8:
               // Shadow sequence: play in, hold until phaseEnd, play out, then return to type 0.
               switch(this.phase) {
                  case 0:
                     if (this.shadowAnim.isFinished()) {
                        this.phase = 1;
                        this.shadowAnim.reset();
                     }
                     break;
                  case 1:
                     if (this.phaseEnd < GameContext.frameTime) {
                        this.shadowAnim.reset();
                        this.phase = 2;
                     }
                     break;
                  case 2:
                     if (this.shadowAnim.isFinished()) {
                        this.phase = -1;
                        this.type = 0;
                        this.shadowAnim.reset();
                     }
                     break;
                  default:
                     break;
               }
               break;
         }

         // Type 8 stays until its sequence ends, and type 5 stays until its effect finishes. Any
         // other type reverts to prevType, including the 0 left by a finished type 8, and a revert
         // to 6 removes the sprite.
         if (this.type != 8 && (this.type != 5 || this.prevType == 6)) {
            this.type = this.prevType;
            switch(this.type) {
               case 6:
                  this.remove();
               default:
            }
         }
      }
   }

   // Frames falling on a hazard segment are moved to the start of the next segment.
   public final void setFrame(int frame) {
      // Each point takes two array entries, so segment n starts at pathPoints[2n]. The last point
      // starts no segment, hence the length - 2 bound.
      int pointIndex = frame / 37 << 1;

      if (pointIndex >= 0 && pointIndex < GameWorld.pathPoints.length - 2) {
         for(int i = 0; i < GameWorld.hazardIndices.length; ++i) {
            // For frame 80, pointIndex is 4. If 4 is a hazard index, the frame becomes 3 * 37 =
            // 111, the first frame of the next segment.
            if (GameWorld.hazardIndices[i] == pointIndex) {
               if (frame >= this.frameIndex) {
                  frame = ((pointIndex >> 1) + 1) * 37;
               } else {
                  frame = ((pointIndex >> 1) + 1) * 37;
               }
               break;
            }
         }
      }

      this.frameIndex = frame;
   }
}
