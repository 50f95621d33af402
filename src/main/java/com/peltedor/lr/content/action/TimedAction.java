/*
 * Base for actions driven by elapsed time. act clamps elapsed to [0, duration], lets the
 * subclass's update apply the frame, then treats reaching duration as a finished pass for
 * RepeatAction.
 */
package com.peltedor.lr.content.action;

import com.badlogic.gdx.math.MathUtils;

public abstract class TimedAction extends RepeatAction {
	protected float duration = 1.0f, elapsed, startTime = 0.0f;

	public TimedAction() {
	}

	public TimedAction(float duration, float startTime) {
		this.duration = duration;
		this.startTime = startTime;
		elapsed = startTime;
	}

	@Override
	public void reset() {
		super.reset();
		this.elapsed = this.startTime;
	}

	public abstract void update(float delta);

	@Override
	public boolean act(float delta) {
		boolean done = super.act(delta);
		if (done)
			return true;

		// update sees the clamped elapsed, so the last frame lands exactly on the end value.
		elapsed = MathUtils.clamp(elapsed + delta, 0.0f, duration);

		update(delta);
		
		done = elapsed >= duration;
		
		// When advanceRepeat returns false, it has already restarted the action, so the next pass
		// runs from elapsed 0.
		if(done && advanceRepeat())
		return done;
		else
			return false;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	@Override
	public void restart() {
		super.restart();
		// restart starts from zero, while reset goes back to startTime.
		elapsed = 0.0f;
	}
}
