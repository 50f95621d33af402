/*
 * Fades the alpha of a target entity's sprite tint from startAlpha to endAlpha through an
 * Interpolation. The fraction used is the TimedAction's elapsed time over duration.
 */
package com.peltedor.lr.content.action;

import com.badlogic.gdx.math.Interpolation;
import com.peltedor.lr.component.renderer.SpriteRendererComponent;
import com.peltedor.lr.entity.Entity;

public class FadeAction extends TimedAction {
	public float startAlpha = 0.0f, endAlpha = 1.0f;
	public Interpolation interpolation = Interpolation.fade;
	public Entity target;
	
	public FadeAction() {
		
	}
	
	public FadeAction(Entity actor, float startAlpha, float endAlpha, float duration, float delay) {
		// The delay becomes TimedAction's startTime, so elapsed begins there and the fade starts
		// part-way through.
		super(duration,delay);
		target = actor;
		this.startAlpha  = startAlpha;
		this.endAlpha = endAlpha;
	}
	
	@Override
	public void update(float delta) {
		// TimedAction.act has already clamped elapsed to [0, duration], so the fraction stays in
		// [0, 1]. For example, elapsed 0.25 of duration 1 gives 0.25.
		float alpha = (elapsed / duration);
		// This drives target, not the inherited actor from setActor, and it needs a
		// SpriteRendererComponent on that entity.
		target.getComponent(SpriteRendererComponent.class).m_tint.a = interpolation.apply(startAlpha, endAlpha, alpha);
		target.markUpdated();
	}
	
	@Override
	public void dispose() {
		super.dispose();
		target = null;
		interpolation = null;
	}
}
