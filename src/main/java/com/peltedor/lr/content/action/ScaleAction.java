/*
 * Scales a target entity between startScale and endScale over the TimedAction's elapsed time. The
 * target keeps the sign of its current scale, so a mirrored entity stays mirrored.
 */
package com.peltedor.lr.content.action;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.utils.Globals;

public class ScaleAction extends TimedAction {
	public Entity target;
	public float startScale = 0.0f, endScale = 1.0f;
	public Interpolation interpolation = Interpolation.fade;

	public ScaleAction() {}

	public ScaleAction(float duration, float startTime) {
		super(duration, startTime);
	}

	@Override
	public void update(float delta) {
		float percent = (elapsed / duration);
		// When an actor is set, its absolute scale multiplies the result, so the size is relative
		// to the actor's scale on each axis.
		target.scaleX = (interpolation.apply(startScale, endScale, percent))
				* Math.signum(target.scaleX) * (actor != null ? Math.abs(actor.scaleX) : 1);
		target.scaleY = (interpolation.apply(startScale, endScale, percent))
				* Math.signum(target.scaleY) * (actor != null ? Math.abs(actor.scaleY) : 1);
		target.markUpdated();
	}

	@Override
	public void dispose() {
		super.dispose();
		target = null;
		interpolation = null;
	}

	public void applyScale() {
		float from = startScale, to = endScale;
		// Putting the bounds in order lets the clamp work whichever way the scale runs.
		if (from > to) {
			float t = from;
			from = to;
			to = t;
		}
		target.scaleX = MathUtils.clamp(target.scaleX, from, to);
		// elapsed and startTime are set from where the clamped scaleX lies between the bounds, as
		// computed by Globals.inverseLerp. Only scaleX is considered.
		startTime = (duration) * Globals.inverseLerp(target.scaleX, from, to);
		elapsed = startTime;		
	}
}
