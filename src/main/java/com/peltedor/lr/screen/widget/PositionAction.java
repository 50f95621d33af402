package com.peltedor.lr.screen.widget;

import com.badlogic.gdx.g.a.b.i;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;

public class PositionAction extends TemporalAction {

	private i actor;
	private float targetX, targetY;	
	private float startX, startY;

	/**
	 * The start is not known yet. e captures it from wherever the actor is when that runs.
	 */
	public PositionAction(float targetX, float targetY, float duration) {
		super();
		setTarget(targetX, targetY);
		e(duration);		
	}

	public void setTarget(float targetX, float targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
	}

	@Override
	protected void b(float percent) {
		// Example: start 0, target 100 and percent 0.5 give 50.
		this.actor.f(startX + (targetX - startX)*percent, startY + (targetY - startY)*percent);		
	}

	@Override
	public void b(Actor actor) {
		super.b(actor);
		// Any other actor type throws ClassCastException. e with no actor set throws
		// NullPointerException.
		this.actor = (actor != null) ? (i)actor : null;
	}
	
	@Override
	protected void e() {	
		this.startX = actor.L();
		this.startY = actor.M();
	}

}
