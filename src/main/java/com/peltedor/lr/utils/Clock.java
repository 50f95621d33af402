package com.peltedor.lr.utils;

import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;

import java.util.Date;

/**
 * Timing and synchronisation helpers.
 */
public final class Clock {

    /**
     * A Runnable carrying a label.
     */
    public static abstract class NamedRunnable implements Runnable {
        public String label;
    }

    /**
     * A "CountedLock" allows multiple things to acquire the lock at the same time and only run the
     * callback once, when all the threads, or actions use it have released it.
     * <p><strong>Note:</strong> This is acquired through acquire() and must be freed through release()
     * or the callback will never be called</p>
     */
    public static class CountedLock {

        private int count;
        private Runnable callback;

        /**
         * The callback is kept after it runs, so a later acquire and release cycle runs it again.
         */
        public void setCallback(Runnable callback) {
            this.callback = callback;
        }

        public boolean isHeld() {
            return count > 0;
        }

        public void acquire() {
            count += 1;
        }

        public void release() {

            // Releasing at zero does nothing. Extra releases never drive the count negative or
            // rerun the callback.
            if (count > 0) {
                count -= 1;
                // The callback runs only on the release that takes the count from 1 to 0.
                if (count == 0 && callback != null) {
                    callback.run();
                }
            }
        }

        /**
         * Resets the counter to 0 and sets callback to null.
         */
        public void reset() {
            // The callback is dropped without being run, even if the lock was held.
            count = 0;
            callback = null;
        }
    }

    /**
     * Wraps a CountedLock into an Action that frees its lock when finished.
     */
    public static class LockAction extends SequenceAction {

        private CountedLock lock;

        private void attachLock(CountedLock newLock) {
            if (newLock != null) {
                lock = newLock;
                newLock.acquire();
            }
        }

        private void detachLock() {
            if (lock != null) {
                lock.release();
                lock = null;
            }
        }

        @Override
        public void reset() {
            // detachLock clears the field. Whichever of the two overrides reaches it first
            // releases the lock, and the other then does nothing.
            super.reset();
            detachLock();
        }

        public void replaceLock(CountedLock newLock) {
            // Re-passing the current lock would otherwise count this action twice. A null argument
            // leaves the current lock held.
            if (newLock == null || lock == newLock) {
                return;
            }
            // The old lock is released exactly once before the new one is acquired.
            detachLock();
            attachLock(newLock);
        }

        @Override
        public boolean act(float delta) {
            boolean finished = super.act(delta);
            if (finished) {
                detachLock();
            }
            return finished;
        }

        @Override
        public void restart() {
            super.restart();
        }
    }

    /**
     * Subclass and implement isSatisfied
     */
    public static abstract class Condition {
        /**
         * @return true if the condition has been met
         */
        public abstract boolean isSatisfied();
    }

    /**
     * Simple time wrapper. Holds a start time and a duration, the elapsed time may be asked for at any
     * time and is computed from System.currentTimeMillis
     *
     * This timer can be run forever, or for a fixed duration
     * This timer can be "finished" or "restarted"
     */
    public static class Timer {

        /**
         * Wall-clock milliseconds from System.currentTimeMillis.
         */
        private long startMillis;
        private float duration;
        private boolean finished;

        public Timer() {
            reset();
        }

        public Timer(float duration) {
            this.start(duration);
        }

        /**
         *
         * @param duration the time duration to start the timer with
         */
        public void start(float duration) {
            startMillis = System.currentTimeMillis();
            this.duration = duration;
            this.finished = false;
        }

        /**
         * Marks the timer as finished
         * @param finished ignored; the timer is always marked finished
         */
        public void finish(boolean finished) {
            this.finished = true;
        }

        /**
         * Checks to see if the timer is idle
         * @return true if the timer is idle (doing nothing)
         */
        public boolean isIdle() {
            // -1 marks idle, and reset uses it. A real duration of -1 would read as idle and never
            // complete.
            return duration == -1;
        }

        /**
         * Restarts the timer without a duration, leaving it idle
         */
        public void reset() {
            start(-1);
        }

        /**
         * Checks if the timer has completed
         * @return true if the elapsed time is equal to or greater than its duration, or finish was explicitly called
         */
        public boolean isComplete() {
            if (this.finished) {
                return true;
            }
            if (this.isIdle()) {
                return false;
            }

            // Elapsed time is in seconds, so duration is in seconds too.
            return elapsedSeconds() >= this.duration;
        }

        /**
         *
         * @return the time, in seconds, elapsed since the clock started
         */
        public float elapsedSeconds() {
            long now = System.currentTimeMillis();
            // abs makes a backward clock jump count as elapsed time. Example: a 1500 ms difference
            // gives 1.5 seconds.
            long delta = Math.abs(now - startMillis);
            return (delta / 1000f);
        }

    }

    /**
     * This is null until start() and again after stop().
     */
    public static Date started;

    public static void start() {
        started = (new Date());
    }

    public static void stop() {
        started = null;
    }

}
