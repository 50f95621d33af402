/*
 * Counts passes for subclasses that can loop. repeatCount is the number of passes, and repeatCount
 * -1 with repeatsDone -2 means the action repeats forever.
 */
package com.peltedor.lr.content.action;

public class RepeatAction extends Action {
	protected int repeatCount = 1, repeatsDone;

	@Override
	public void reset() {
		super.reset();

		if (repeatsDone > 0)
			repeatsDone = 0;
	}

	public void setRepeatCount(int count) {
		// A negative count loops forever, the same as repeatForever.
		if (count >= 0) {
			repeatCount = count;
			repeatsDone = 0;
		} else {
			repeatCount = -1;
			repeatsDone = -2;
		}
	}

	@Override
	public void restart() {
		super.restart();
		if (repeatsDone > 0)
			repeatsDone = 0;
	}

	public void repeatForever() {
		repeatCount = -1;
		repeatsDone = -2;
	}

	public boolean advanceRepeat() {
		if (repeatCount > -1) {
			// With repeatCount 2, the first finished pass restarts and returns false, and the
			// second sets done and returns true. A count of 0 behaves like 1.
			if (++repeatsDone >= repeatCount) {
				setDone(true);
				return true;
			}
		}
		// restart clears repeatsDone, so the passes done so far are kept across it.
		int passes = repeatsDone;
		restart();
		repeatsDone = passes;
		return false;
	}

}
