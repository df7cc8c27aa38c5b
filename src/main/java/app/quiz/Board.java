/*
 * Keeps one board position, picked from the shared mode in reset, and draws an indicator, a ball
 * animation or a break effect there depending on choice and phase. reset builds a mask of the
 * modes found in the Game.headBall list and uses it to accept the queued nextChoice or draw a
 * random one. tick adds trail entries in phase 0 while keys are held, and returns from phase 1
 * through a fresh reset once the break effect finishes. Trail entries live in a ring of three star
 * slots and are painted only while choice is negative.
 */
package app.quiz;

import javax.microedition.lcdui.Graphics;

public final class Board {
	public int posX;
	public int posY;
	public int drawX;
	public int drawY;
	public int allowedMask;

	public AnimationPlayer ballAnim;
	public AnimationPlayer breakAnim;
	public AnimationPlayer[] slots;
	public int slotIndex;
	public int[] slotValues;
	public int[] slotPositions;
	public long lastSpawnTime;
	public int phase;
	public int delay;
	public int choice, nextChoice;
	public static int mode = 0;

	public Board() {
		slots = new AnimationPlayer[3];
		slotValues = new int[3];
		slotPositions = new int[3];
		ballAnim = new AnimationPlayer(GameContext.ballSprite,System.currentTimeMillis());
		breakAnim = new AnimationPlayer(GameContext.breakEffectSprite,System.currentTimeMillis());
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new AnimationPlayer(GameContext.starSprite);
			slotValues[i] = -1;
			slotPositions[i] = -1;
		}
		slotIndex = 0;
		lastSpawnTime = -1;
		// posX and posY are still 0 here, so slot 1 gets the first trail entry at (0, 0).
		advance();
	}

	public final void reset() {
		phase = 0;
		delay = 1000;
		ballAnim.reset();
		breakAnim.reset();
		slotIndex =0;
		lastSpawnTime = -1;
		for (int i = 0; i < slots.length; i++) {
			slots[i].reset();
			slotValues[i] = -1;
			slotPositions[i] = -1;
		}

		switch (mode) {
		case 0:
		case 4:
			posX = 120;
			posY = 21;
			break;
		case 1:
			posX = 21;
			posY = 150;
			break;
		case 2:
			posX = 218;
			posY = 150;
			break;
		case 3:
			posX = 120;
			posY = 278;
			break;
		}
		drawX = posX;
		drawY = posY;

		// Must run before isAllowed below, which reads allowedMask.
		computeAllowed();
		// The previously drawn next choice is used only if a unit with that mode still exists;
		// nextChoice is then drawn afresh for the following reset.
		if (isAllowed(nextChoice))
			choice = nextChoice;
		else
			choice = pickRandom();
		nextChoice = pickRandom();

		advance();
	}

	public final void paint(Graphics g) {
		if (choice < 0 && phase == 0)
			Unit.drawIndicator(g, posX, posY, choice);

		else
			switch (phase) {
			case 0:
				boolean anyHit = false;
				for (int i = 0; i < Game.switches.size(); i++) {
					MovingSprite fader = (MovingSprite) Game.switches
							.elementAt(i);
					boolean hit = Game.animHits(ballAnim, posX, posY,
							Unit.frame, fader.behavior, fader.curX, fader.curY,
							fader.frame);
					if (hit)
						anyHit = true;

				}

				// Frame 6 shows that the ball overlaps at least one switch; otherwise the frame
				// index equals choice.
				ballAnim.track.setFrame(anyHit ? 6 : choice);
				ballAnim.drawAt(g, 0, System.currentTimeMillis(), posX, posY, 0,
						true);
				break;
			case 1:
				breakAnim.draw(g, 0, System.currentTimeMillis(), posX, posY, false);
				break;
			}
		
			if (choice < 0) {
			
			for (int i = 0; i < slots.length; i++) {
				// Slots never filled keep -1 coordinates and are skipped, as are slots whose
				// animation has ended.
				if (slotValues[i] == -1 || slotPositions[i] == -1)
					continue;
				if (slots[i].isFinished())
					continue;
				slots[i].drawAt(g, 4, GameContext.gameTimeMillis, slotValues[i], slotPositions[i], 0, false);
			}
			GameContext.starSprite.paintFrame(g, 4, GameContext.gameTimeMillis, drawX, drawY, 0,true);
		}
	}

	// collects the modes of the units in the list, stopping once all six are set
	private void computeAllowed() {
		allowedMask = 0;
		Unit u = Game.headBall;
		while (u != null) {
			if (allowedMask == 63)
				return;
			// Bit n stands for mode n; units with modes 0 and 3 give a mask of 9.
			allowedMask |= (1 << u.mode);
			u = u.prev;
		}

	}

	private boolean isAllowed(int candidate) {
		// Negative choices carry no mask bit and are always accepted.
		if (candidate == -3 || candidate == -2
				|| candidate == -1)
			return true;
		return (((1 << candidate) & allowedMask) != 0);
	}

	public final int pickRandom() {
		int val = 0, attempts = 0, modeCount = 6;
		// Levels up to 2 draw from 0..3, levels 3 to 5 from 0..4, later levels from 0..5.
		if (Game.levelIndex <= 2)
			modeCount -= 2;
		else if (Game.levelIndex <= 5)
			modeCount -= 1;

		do {
			val = Math.abs(GameContext.random.nextInt() % modeCount);
			// After 10 rejected draws the last value is returned even if it is not allowed.
			attempts++;
		} while ((!isAllowed(val)) && attempts < 10);

		return val;
	}

	public final void tick() {
		switch (phase) {
		case 0:
			maybeAdvance();
			break;
		case 1:
			if (breakAnim.isFinished()) {
				reset();
				phase = 0;
			}
			break;
		}
		drawX = posX;
		drawY = posY;
	}

	private void maybeAdvance() {
		// A new trail entry needs a set key flag and more than 100 ms since the previous one.
		if ((GameContext.gameTimeMillis - lastSpawnTime) > 100 && Game.keyFlags != 0)
			advance();
	}

	private void advance() {
		slotIndex++;
		// Wrapping from 2 to 0 keeps three entries and overwrites the oldest.
		if(slotIndex == slots.length)
			slotIndex = 0;
		slots[slotIndex].reset();
		slotValues[slotIndex] = posX;
		slotPositions[slotIndex] = posY;
		lastSpawnTime = GameContext.gameTimeMillis;
	}

}
