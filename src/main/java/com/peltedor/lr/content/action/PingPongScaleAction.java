/*
 * Loops an entity's scale from start to end and back forever, as a sequence of two ScaleActions.
 * The first ScaleAction begins half its duration in.
 */
package com.peltedor.lr.content.action;

import com.peltedor.lr.entity.Entity;

public class PingPongScaleAction extends SequenceAction {
	public PingPongScaleAction() {
		
	}
	
	public PingPongScaleAction(Entity ent, float duration, float start, float end) {
		ScaleAction bigger = new ScaleAction(duration,duration / 2.0f);
		bigger.target = ent;
		bigger.startScale = start;
		bigger.endScale = end;
		addAction(bigger);
		
		ScaleAction smaller = new ScaleAction(duration,0.0f);
		smaller.target = ent;
		smaller.startScale = end;
		smaller.endScale = start;
		addAction(smaller);
		repeatForever();
	}
	
	@Override
	public void onStart() {
		// Before the first step, applyScale sets the first scale's elapsed time from the entity's
		// current scaleX, so the loop picks up from the present size.
		super.onStart();
		((ScaleAction)actions.get(0)).applyScale();
	}
}
