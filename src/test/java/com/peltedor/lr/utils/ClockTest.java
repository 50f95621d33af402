/*
 * Checks that a CountedLock shared by several LockAction sequences stays held while any of them
 * runs. Its callback must run each time the count falls to zero, whether the last sequence
 * finished or was cleared.
 */
package com.peltedor.lr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.peltedor.lr.utils.Clock.CountedLock;
import com.peltedor.lr.utils.Clock.LockAction;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** CountedLock shared by LockAction sequences, as LevelResultScreen and the menu pages use it. */
public class ClockTest {

    /**
     * Gets a pooled LockAction from Actions.action and points it at the shared lock. Its one delay
     * makes it end after duration seconds of act time.
     */
    private static LockAction animate(Actor actor, CountedLock lock, float duration) {
        LockAction sequence = Actions.action(LockAction.class);
        sequence.replaceLock(lock);
        sequence.addAction(Actions.delay(duration));
        actor.addAction(sequence);
        return sequence;
    }

    @Test
    public void theCallbackRunsOnceWhenTheLastSequenceFinishesOrIsCleared() {
        AtomicInteger calls = new AtomicInteger();
        CountedLock lock = new CountedLock();
        lock.setCallback(calls::incrementAndGet);
        Actor first = new Actor();
        Actor second = new Actor();

        animate(first, lock, 0.2f);
        animate(second, lock, 0.5f);
        // After 0.3 s the 0.2 s delay is done but the 0.5 s one has 0.2 s left, so the lock is
        // still held with no callback yet.
        first.act(0.3f);
        second.act(0.3f);
        assertTrue(lock.isHeld());
        assertEquals(0, calls.get());
        // At 0.6 s both delays are done, so the count reaches zero and the callback runs once.
        first.act(0.3f);
        second.act(0.3f);
        assertFalse(lock.isHeld());
        assertEquals(1, calls.get());

        // A sequence dropped before it ends (clearActions on re-animation) frees the lock as well.
        animate(first, lock, 1f);
        first.act(0.1f);
        assertTrue(lock.isHeld());
        first.clearActions();
        assertFalse(lock.isHeld());
        // The count reached zero a second time, so the callback runs again rather than only once.
        assertEquals(2, calls.get());
    }
}
