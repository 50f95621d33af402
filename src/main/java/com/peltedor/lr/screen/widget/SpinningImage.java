package com.peltedor.lr.screen.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

/**
 * The animation frame comes from time accumulated since creation. setAnimation does not reset it,
 * so a new animation starts mid-sequence.
 */
public class SpinningImage extends Image {
	private float elapsed = 0f;
	private AnimatedRegionActor frame;
	
	public SpinningImage(AnimatedRegionActor frame) {
		super(frame);
		this.frame = frame;
	}

	@Override
	public void a(float delta) {		
		super.a(delta);
		elapsed += delta;
	}

	@Override
	public void a(Batch batch, float parentAlpha) {
		p_();
		Color color = C();
		// The actor's alpha is multiplied by the parent's, so a fading parent fades this too.
		batch.a(color.r, color.g, color.b, color.a * parentAlpha);
		float x = n();
		float y = o();
		float scaleX = z();
		float scaleY = A();
		
		if (frame != null) {
			frame.setFrameTime(elapsed);
			frame.a(batch, x + J(), y + K(), L() * scaleX, M() * scaleY);
		}					
	}
	
	public void setAnimation(AnimatedRegionActor frame) {
		super.a(frame);
		this.frame = frame;
	}
}
