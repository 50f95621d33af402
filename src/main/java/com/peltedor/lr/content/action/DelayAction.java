/*
 * Waits a set time. Each act adds delta to an accumulator clamped to [0, duration], and the action
 * finishes once the accumulator reaches duration.
 */
package com.peltedor.lr.content.action;

import com.badlogic.gdx.math.MathUtils;

public class DelayAction extends Action {

	protected float duration = 1.0F;
	private final float startDelay;
	private float remaining;
	private boolean resetOnRestart = true;

	public DelayAction() {
		this.startDelay = 0.0F;
	}
	
	public DelayAction(float duration) {
		this.startDelay = 0.0F;
		this.remaining = 0.0f;
		this.duration = Math.max(0.0F, duration);
	}
	
	public DelayAction(float duration, float delay) {
		this.startDelay = Math.max(0.0F, delay);
		// The accumulator starts at the delay value, so the wait is shortened. For example,
		// duration 2 with delay 0.5 finishes after 1.5 seconds of deltas.
		this.remaining = this.startDelay;
		this.duration = Math.max(0.0F, duration);
	}

	public DelayAction(float duration, float delay, boolean reset) {
		this(duration, delay);
		resetOnRestart = reset;
	}

	@Override
	public void reset() {
		super.reset();
		// reset puts the accumulator back to the delay value.
		this.remaining = startDelay;
	}

	@Override
	public boolean act(float delta) {
		if (super.act(delta))
			return true;

		remaining = MathUtils.clamp(remaining + delta, 0.0f, duration);
		if (remaining >= duration) {
			setDone(true);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void restart() {
		super.restart();
		// With resetOnRestart false the accumulator keeps its value. After a finished run that
		// value is already duration, so the next act ends at once.
		if (resetOnRestart)
			remaining = 0;
	}

}
