/*
 * Moves a target entity's origin from a start point to an end point over duration seconds, easing
 * the position by an Interpolation of elapsed/duration. With yoyo set, each restart flips
 * direction, so the next run goes from the end point back to the start.
 */
package com.peltedor.lr.content.action;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.peltedor.lr.entity.Entity;

public class InterpolateAction extends Action {
	protected Entity target = null;
	protected float startX = 0, startY = 0, endX = 1, endY = 1, duration = 1, speed = 0, elapsed, progress;
	private Interpolation interpolation = Interpolation.exp5;
	public boolean forward = true;
	private final boolean yoyo;

	public InterpolateAction() {
		yoyo = false;
	}

	public InterpolateAction(Entity target, float startX, float startY, float endX, float endY, float duration,
			float speed, Interpolation interpolation, boolean yoyo) {
		this.target = target;
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.duration = duration;
		this.speed = speed;
		this.interpolation = interpolation;
		// speed acts as a start fraction, and elapsed begins at speed times duration. For example,
		// speed 0.5 with duration 2 starts one second in, halfway along.
		elapsed = speed * duration;
		this.yoyo = yoyo;
	}

	@Override
	public void reset() {
		super.reset();
		// reset always goes back to the forward direction, whatever yoyo flips did.
		forward = true;
		elapsed = speed * duration;
		progress = duration > 0.0f ? elapsed / duration : 0.0f;
	}

	@Override
	public boolean act(float delta) {
		if (super.act(delta))
			return true;

		elapsed = MathUtils.clamp(elapsed + delta, 0.0f, duration);
		// A zero duration gives progress 1, so the target jumps to the end point and the action
		// finishes on its first act.
		progress = duration > 0 ? elapsed / duration : 1;

		// When forward is false the start and end points swap, moving the target back along the
		// same path.
		target.originX = interpolation.apply(forward ? startX : endX, forward ? endX : startX, progress);
		target.originY = interpolation.apply(forward ? startY : endY, forward ? endY : startY, progress);
		target.markUpdated();

		if (progress >= 1.0f) {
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
		if (yoyo)
			forward = !forward;
		// Unlike reset, restart begins from elapsed 0 and ignores the speed fraction.
		elapsed = 0.0f;
		progress = 0.0f;
	}
}
