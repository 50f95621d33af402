/*
 * Turns a target entity's angle by a fixed amount over duration seconds, easing by an
 * Interpolation of elapsed/duration. The turn amount stays the same across reset and restart, but
 * the start angle is re-read from the entity each time, so repeated runs add up.
 */
package com.peltedor.lr.content.action;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.peltedor.lr.entity.Entity;

public class RotateToAction extends Action {
	protected Entity target;
	protected float startRotation, endRotation, duration;
	private float progress;
	private final float startFraction;
	private Interpolation interpolation;
	private float elapsed;

	public RotateToAction(Entity actor, float deltaRotation, float duration, float startFraction,
			Interpolation interpolation) {
		target = actor;
		startRotation = actor.angle;
		endRotation = startRotation + deltaRotation;
		this.duration = duration;

		this.startFraction = startFraction;
		this.interpolation = interpolation;

		// startFraction sets how far in the run begins. For example, 0.25 with duration 2 starts
		// at elapsed 0.5.
		elapsed = startFraction * duration;
	}

	@Override
	public void reset() {
		super.reset();
		elapsed = this.startFraction * this.duration;
		progress = 0;
		// The turn amount is taken before startRotation is overwritten, so a 90 degree turn stays
		// 90 degrees from wherever the entity now points.
		float delta = endRotation - startRotation;
		startRotation = target.angle;
		endRotation = startRotation + delta;
	}

	@Override
	public boolean act(float delta) {
		if (super.act(delta))
			return true;
		elapsed = MathUtils.clamp(elapsed + delta, 0.0f, duration);
		// Zero duration gives progress 1, so the entity snaps to the end angle on the first act.
		progress = duration > 0 ? elapsed / this.duration : 1;
		target.angle = interpolation.apply(startRotation, endRotation, progress);
		target.markUpdated();
		if (progress >= 1.0F) {
			setDone(true);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		target = null;
		interpolation = null;
	}

	@Override
	public void restart() {
		super.restart();
		// Unlike reset, restart ignores startFraction and runs from the beginning.
		elapsed = 0.0f;
		progress = 0.0f;
		float delta = endRotation - startRotation;
		startRotation = target.angle;
		endRotation = startRotation + delta;
	}

}
