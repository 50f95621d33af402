/*
 * A drawable that draws the animation frame for a time set from outside, stretched to the bounds
 * it is given. Its holder, such as SpinningImage, calls setFrameTime before each draw.
 */
package com.peltedor.lr.screen.widget;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;

/**
 * Very basic renderable which renders a region at a specific timeslice
 */
public class AnimatedRegionActor extends BaseDrawable {
	public final Animation<TextureRegion> regions;
	private float frameTime;
	
	public AnimatedRegionActor(Animation<TextureRegion> regions) {		
		super();
		this.regions = regions;		
		// The minimum size comes from the frame at time 0, so frames of other sizes are scaled to
		// it by layout.
		this.setMinWidth(this.regions.getKeyFrame(0.0f).getRegionWidth());
		this.setMinHeight(this.regions.getKeyFrame(0.0f).getRegionHeight());
	}	

	@Override
	public void draw(Batch batch, float x, float y, float width, float height) {
		batch.draw(this.regions.getKeyFrame(frameTime), x, y, width, height);		
	}
	
	public void setFrameTime(float t) {
		this.frameTime = t;
	}
	
}
