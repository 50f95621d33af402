package com.peltedor.lr.content.action;

import com.badlogic.gdx.math.Interpolation;
import com.peltedor.lr.component.renderer.SpriteRendererComponent;
import com.peltedor.lr.entity.Entity;

public class ScaleTintAction extends TimedAction {
	public Entity actor6;
	public float startScale = 0.0f, endScale = 1.0f, startAlpha = 0.0f, endAlpha = 1.0f;
	public Interpolation scaleInterpolation = Interpolation.exp10Out, tintInterpolation = Interpolation.fade;

	public ScaleTintAction() {
	}

	public ScaleTintAction(float duration, float startTime) {
		super(duration, startTime);
	}

	@Override
	public void update(float delta) {
		float percent = (elapsed / duration);
		// Scale and alpha share one progress fraction but each has its own interpolation. A sign
		// flip on scale is kept, and a zero scale stays zero.
		actor6.scaleX = (scaleInterpolation.apply(startScale, endScale, percent))
				* Math.signum(actor6.scaleX) * (actor != null ? Math.abs(actor.scaleX) : 1);
		actor6.scaleY = (scaleInterpolation.apply(startScale, endScale, percent))
				* Math.signum(actor6.scaleY) * (actor != null ? Math.abs(actor.scaleY) : 1);
		// The entity must carry a SpriteRendererComponent.
		actor6.getComponent(SpriteRendererComponent.class).m_tint.a = tintInterpolation.apply(startAlpha, endAlpha, percent);
		actor6.markUpdated();
	}

	@Override
	public void dispose() {
		super.dispose();
		actor6 = null;
		scaleInterpolation = null;
		tintInterpolation = null;
	}
}
