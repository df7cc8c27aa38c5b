/*
 * Plays one sequence of an Animation relative to a start time, which the first draw takes when it
 * is still UNSET. Each draw passes the elapsed time to the track, keeps the paint result and
 * returns it; -1 marks a finished sequence, which isFinished reports.
 */
package app.quiz;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {

	public Animation track;
	public long startTime;
	public int result;
	public static int UNSET = -1;
	
	public AnimationPlayer(Animation track) {
		this.track = track;
		startTime = UNSET;
	}

	public AnimationPlayer(Animation track, long startTime) {
		this.track = track;
		this.startTime = startTime;
	}

	public final int draw(Graphics g, int seqIndex, long time, int x, int y,
			boolean looping) {
		if (seqIndex != -1)
			return drawAt(g, seqIndex, time, x, y, 0, looping);
		return -1;
	}

	public final int drawAt(Graphics g, int seqIndex, long time, int x, int y,
			int transform, boolean looping) {

		if (startTime == UNSET)
			startTime = time;
		track.frameIndex(seqIndex, time - startTime, looping);

		result = track.paintFrame(g, seqIndex, time - startTime, x, y, transform,
				looping);
		// A looping sequence that ends is restarted, so the next draw takes its time as the new
		// start.
		if (result == -1 && looping)
			reset();
		return result;
	}

	public final void reset() {
		startTime = UNSET;
		result = 0;
	}

	public final boolean isFinished() {
		if (result == -1)
			return true;
		return false;
	}

	public final short[] getHitBox(long time, int seqIndex, boolean loop) {
		return track.hitBoxes[track.frameIndex(seqIndex, time - startTime, loop)];
	}

	public final int getDuration(int seqIndex) {
		if (track != null)
			return track.sequenceDurations[seqIndex] * 10;
		return 0;
	}
}
