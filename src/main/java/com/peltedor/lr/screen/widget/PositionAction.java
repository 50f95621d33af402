package com.peltedor.lr.screen.widget;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;

public class PositionAction extends TemporalAction {

	private Label actor;
	private float targetX, targetY;	
	private float startX, startY;

	/**
	 * The start is not known yet. begin captures it from wherever the actor is when that runs.
	 */
	public PositionAction(float targetX, float targetY, float duration) {
		super();
		setTarget(targetX, targetY);
		setDuration(duration);		
	}

	public void setTarget(float targetX, float targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
	}

	@Override
	protected void update(float percent) {
		// Example: start 0, target 100 and percent 0.5 give 50.
		this.actor.setFontScale(startX + (targetX - startX)*percent, startY + (targetY - startY)*percent);		
	}

	@Override
	public void setTarget(Actor actor) {
		super.setTarget(actor);
		// Any other actor type throws ClassCastException. begin with no actor set throws
		// NullPointerException.
		this.actor = (actor != null) ? (Label)actor : null;
	}
	
	@Override
	protected void begin() {	
		this.startX = actor.getFontScaleX();
		this.startY = actor.getFontScaleY();
	}

}
