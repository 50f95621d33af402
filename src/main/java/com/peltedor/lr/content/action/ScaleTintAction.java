/*
 * Combines a scale and a fade on one target entity. Each update drives the scale with one
 * Interpolation and the sprite tint alpha with another, both from the same elapsed/duration
 * fraction.
 */
package com.peltedor.lr.content.action;

import com.badlogic.gdx.math.Interpolation;
import com.peltedor.lr.component.renderer.SpriteRendererComponent;
import com.peltedor.lr.entity.Entity;

public class ScaleTintAction extends TimedAction {
	public Entity target;
	public float startScale = 0.0f, endScale = 1.0f, startAlpha = 0.0f, endAlpha = 1.0f;
	public Interpolation scaleInterpolation = Interpolation.exp10Out, tintInterpolation = Interpolation.fade;

	public ScaleTintAction() {
	}

	public ScaleTintAction(float duration, float startTime) {
		// startTime sets where elapsed begins, so the effect can start part-way through.
		super(duration, startTime);
	}

	@Override
	public void update(float delta) {
		float percent = (elapsed / duration);
		// The scale keeps the sign of the target's current scale, and if an actor is set, it is
		// multiplied by the actor's absolute scale.
		target.scaleX = (scaleInterpolation.apply(startScale, endScale, percent))
				* Math.signum(target.scaleX) * (actor != null ? Math.abs(actor.scaleX) : 1);
		target.scaleY = (scaleInterpolation.apply(startScale, endScale, percent))
				* Math.signum(target.scaleY) * (actor != null ? Math.abs(actor.scaleY) : 1);
		// This step needs a SpriteRendererComponent on the target.
		target.getComponent(SpriteRendererComponent.class).m_tint.a = tintInterpolation.apply(startAlpha, endAlpha, percent);
		target.markUpdated();
	}

	@Override
	public void dispose() {
		super.dispose();
		target = null;
		scaleInterpolation = null;
		tintInterpolation = null;
	}
}
