/*
 * Runs child actions one after another. act ticks only the child at index and moves on once that
 * child reports done. After the last child, RepeatAction's advanceRepeat either ends the sequence
 * or restarts it and every child for another pass.
 */
package com.peltedor.lr.content.action;

import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.entity.Entity;

public class SequenceAction extends RepeatAction {

	private int index;
	public Array<Action> actions = new Array<Action>(4);

	@Override
	public void reset() {
		super.reset();
		index = 0;
		for (int i = 0, size = actions.size; i < size; i++)
			actions.get(i).reset();
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	@Override
	public void setActor(Entity actor) {
		// Only the children receive the actor.
		for (int i = 0, size = actions.size; i < size; i++)
			actions.get(i).setActor(actor);
	}

	@Override
	public boolean act(float delta) {
		if (super.act(delta) || actions.size == 0)
			return true;
		// The && chain stops early. A child that is still running returns false, and moving past a
		// child that is not the last also returns false, so the next child first acts on the
		// following frame.
		return actions.get(index).act(delta) && ++index >= actions.size && advanceRepeat();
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
		index = 0;
		for (int i = 0, size = actions.size; i < size; i++)
			actions.get(i).restart();
	}
}
