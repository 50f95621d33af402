/*
 * Base for per-frame actions on an Entity: act fires onStart on its first call after construction,
 * reset or restart, then reports the done flag. setDone(true) also fires onDone, and subclasses
 * extend act and these hooks.
 */
package com.peltedor.lr.content.action;

import com.peltedor.lr.entity.Entity;

public class Action {
	protected Entity actor;
	protected boolean started = false;

	protected boolean done = false;

	public void reset() {
		started = false;
		done = false;
	}

	public void setActor(Entity actor) {
		this.actor = actor;
	}

	public void setDone(boolean _done) {
		done = _done;

		if (done)
			onDone();
	}

	protected void onStart() {

	}

	public boolean act(float delta) {
		if (!started) {
			started = true;
			onStart();
		}
		return done;
	}

	protected void onDone() {

	}

	public void dispose() {

	}

	public Entity getActor() {
		return actor;
	}

	public void restart() {
		started = false;
		done = false;
	}

	public boolean isDone() {
		return done;
	}
}
