/*
 * An Image that plays an AnimatedRegionActor by giving it the time gathered through act and
 * drawing it at the image's laid-out bounds. setAnimation does not reset the time, so a new
 * animation starts at the current elapsed time, not at zero.
 */
package com.peltedor.lr.screen.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class SpinningImage extends Image {
	private float elapsed = 0f;
	private AnimatedRegionActor frame;
	
	public SpinningImage(AnimatedRegionActor frame) {
		super(frame);
		this.frame = frame;
	}

	@Override
	public void act(float delta) {		
		super.act(delta);
		elapsed += delta;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		validate();
		Color color = getColor();
		// The batch colour carries this image's tint and parent alpha into the frame draw.
		batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
		float x = getX();
		float y = getY();
		float scaleX = getScaleX();
		float scaleY = getScaleY();
		
		if (frame != null) {
			frame.setFrameTime(elapsed);
			frame.draw(batch, x + getImageX(), y + getImageY(), getImageWidth() * scaleX, getImageHeight() * scaleY);
		}					
	}
	
	public void setAnimation(AnimatedRegionActor frame) {
		super.setDrawable(frame);
		this.frame = frame;
	}
}
