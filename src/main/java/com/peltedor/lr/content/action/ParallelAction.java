/*
 * Runs child actions side by side. Every act ticks each child with the same delta, and the group
 * counts as one finished pass only once every child reports done in the same frame. Passes are
 * counted by RepeatAction, whose advanceRepeat restarts every child for the next pass.
 */
package com.peltedor.lr.content.action;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.entity.Entity;

public class ParallelAction extends RepeatAction {

	public Array<Action> actions = new Array<Action>(4);

	@Override
	public void reset() {
		super.reset();

		for (int i = 0, size = actions.size; i < size; i++)
			actions.get(i).reset();
	}

	public void addAction(Action action) {
		actions.add(action);
	}
	
	@Override
	public void setActor(Entity actor) {
		// The actor is only forwarded to the children, and the group's own actor field stays
		// unset.
		for (int i = 0, size = actions.size; i < size; i++)
			actions.get(i).setActor(actor);
	}

	@Override
	public boolean act(float delta) {
		// An empty list counts as finished at once.
		if (super.act(delta) || actions.size == 0)
			return true;
		boolean complete = true;
		for (int i = 0, size = actions.size; i < size; i++) {
			if (!actions.get(i).act(delta))
				complete = false;
		}
		// On a finished pass, advanceRepeat either marks the group done and returns true, or
		// restarts all children and returns false so the next pass begins.
		if(complete && advanceRepeat())
		return complete;
		else
			return false;
	}

	@Override
	public void dispose() {
		super.dispose();
		if (actions != null) {
			for (int i = 0, size = actions.size; i < size; i++) {
				actions.get(i).dispose();

			}
			actions.clear();
			actions = null;
		}
	}

	@Override
	public void restart() {
		super.restart();
		for (int i = 0, size = actions.size; i < size; i++)
			actions.get(i).restart();
	}
}
