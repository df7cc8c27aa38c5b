/*
 * Moves a sprite along a two-leg path: from its start point to its end point, then back and forth
 * between the end point and the turn point. It steps whole pixels as a speed counted in
 * thousandths of a pixel builds up. Each update first scans Game.objects for a kind-4 sprite whose
 * hit box covers this sprite's point, and on a new overlap holds it still for that sprite's speed
 * in updates. kind selects extra work per update: kind 8 recomputes animTick from the clock, and
 * kind 10 picks its frame from the time since GameContext.resumeTime.
 */
package app.quiz;

import javax.microedition.lcdui.Graphics;

/** Moving sprite with path animation and collision */
public final class MovingSprite {

    public int kind;
    public int startX, startY;
    public int endX, endY;
    public int turnX, turnY;
    public int curX, curY;
    public AnimationPlayer behavior;
    public int speed;
    /**
     * Sub-pixel movement in thousandths of a pixel; moveToward turns each full 1000 into one pixel
     * step and keeps the remainder.
     */
    public int progress;
    /**
     * 0 is the start-to-end leg, 1 heads to the turn point, 2 heads back to the end point.
     */
    public int phase;
    /**
     * -1 means no pause is armed; a positive value counts down the updates left to stay still.
     */
    public int pauseFrames;
    public int animTick;
    public int frame;

    public MovingSprite(int kind, int startX, int startY, int endX, int endY, int turnX, int turnY, int speed, Animation anim) {
        this.kind = kind;
        this.startX = startX;
        this.curX = startX;
        this.startY = startY;
        this.curY = startY;
        this.endX = endX;
        this.endY = endY;
        this.turnX = turnX;
        this.turnY = turnY;
        this.speed = speed;
        this.progress = 0;
        this.phase = 0;
        this.pauseFrames = -1;
        this.behavior = new AnimationPlayer(anim);
        this.frame = 0;
        this.animTick = 0;
    }

    /** Moves sprite toward (targetX, targetY) along the current segment, returns true if reached */
    private boolean moveToward(int targetX, int targetY) {
        // With speed 1500, one call yields 1 step and leaves 500, and the next call yields 2 steps
        // and leaves 0.
        progress += speed;
        int steps = 0;
        while (progress >= 1000) {
            steps++;
            progress -= 1000;
        }
        if (steps > 0) {
            int dx = Math.abs(curX - targetX);
            int dy = Math.abs(curY - targetY);
            int spanX;
            int spanY;
            if (phase == 0) {
                spanX = startX - endX;
                spanY = startY - endY;
            } else {
                spanX = endX - turnX;
                spanY = endY - turnY;
            }
            // Steps go along the axis with more distance left, capped at that distance so the
            // target is not passed. The other coordinate is then recomputed on the line through
            // the target with the current leg's slope: target (100,50), span (40,20) and curX now
            // 90 give curY = 50 - 10*20/40 = 45.
            if (dx > dy) {
                if (steps > dx) steps = dx;
                curX += steps * (targetX - curX > 0 ? 1 : -1);
                curY = targetY - (targetX - curX) * spanY / spanX;
            } else if (dy > 0) {
                if (steps > dy) steps = dy;
                curY += steps * (targetY - curY > 0 ? 1 : -1);
                curX = targetX - (targetY - curY) * spanX / spanY;
            }
        }
        // Arrival is reported only when both coordinates equal the target exactly.
        return (curX == targetX) && (curY == targetY);
    }

    /** Updates position phase and collision check */
    public final void update() {
        updatePhase();
        switch (kind) {
            case 8:
                updateAnimFrame();
                break;
            case 4:
                break;
            case 10:
                long now = GameContext.gameTimeMillis;
                // After five seconds from resumeTime the lightsOff flag is set and the frame
                // switches between 1 and 0 once frame 1's duration has passed.
                if (now - GameContext.resumeTime > 5000L) {
                    GameContext.lightsOff = true;
                    frame = (now - GameContext.resumeTime - 5000L > behavior.getDuration(1)) ? 0 : 1;
                } else {
                    // Before the five seconds, frame 3 shows until frame 3's duration has passed,
                    // then frame 2.
                    frame = (now - GameContext.resumeTime > behavior.getDuration(3)) ? 2 : 3;
                }
            // Kind 10 falls through into case 1, which only breaks.
            case 1:
                break;
            case 9:
                break;
        }
    }

    /** Draws the sprite at current position. Kind 4 is not drawn. */
    public final void render(Graphics g) {
        if (kind != 4) {
            // The track is reset to frame 0 before every draw, and the animation time is the wall
            // clock.
            behavior.track.setFrame(0);
            behavior.draw(g, frame, System.currentTimeMillis(), curX, curY, true);
        }
    }

    /** Updates animation tick: advances every 5 seconds, cycling over the type count */
    private void updateAnimFrame() {
        long now = System.currentTimeMillis();
        int period = Game.colorCount() * 5000;
        // With colorCount 3 the period is 15000 ms, so animTick runs 0, 1, 2 and then wraps,
        // changing every 5000 ms.
        animTick = (int) (now % period) / 5000;
    }

    /** Checks collision with kind 4 items and moves along path */
    private void updatePhase() {
        boolean hit = false;
        MovingSprite other = null;
        int count = Game.objects.size();
        for (int i = 0; i < count; i++) {
            other = (MovingSprite) Game.objects.elementAt(i);
            if (other.kind == 4) {
                short[] bounds = other.behavior.getHitBox(System.currentTimeMillis(), other.frame, true);
                if (Game.rectsOverlap(curX, curY, 1, 1, other.curX + bounds[0], other.curY + bounds[1], bounds[2], bounds[3])) {
                    hit = true;
                    break;
                }
            }
        }
        if (hit) {
            // The pause length comes from the overlapped sprite's speed and is armed only from -1,
            // so a continuing overlap does not re-arm it. Once the count reaches 0, movement
            // resumes even while the sprites still overlap, and only leaving the overlap resets it
            // to -1.
            if (pauseFrames == -1) pauseFrames = other.speed;
        } else {
            pauseFrames = -1;
        }
        if (pauseFrames > 0) {
            pauseFrames--;
            return;
        }
        // After the first leg, phases 1 and 2 alternate endlessly between the turn point and the
        // end point.
        if (phase == 0) {
            if (moveToward(endX, endY)) phase = 1;
        } else if (phase == 1) {
            if (moveToward(turnX, turnY)) phase = 2;
        } else if (phase == 2) {
            if (moveToward(endX, endY)) phase = 1;
        }
    }
}
