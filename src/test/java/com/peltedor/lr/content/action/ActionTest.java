/*
 * Tests two rules of actions: a repeated sequence counts its passes, and a step with zero duration
 * finishes on its first act at its end value. act returns true once an action has finished.
 */
package com.peltedor.lr.content.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.math.Interpolation;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.entity.Entity;

import org.junit.Test;

/** Actions as IGRelativeMovementComponent builds them: looped sequences of steps. */
public class ActionTest {

    @Test
    public void aSequenceRepeatedTwiceEndsAfterItsSecondPass() {
        SequenceAction sequence = new SequenceAction();
        sequence.addAction(new DelayAction(1f));
        sequence.setRepeatCount(2);

        // One 1 s delay repeated twice: the first act(1) completes only the first pass and returns
        // false, and the second completes the second pass and returns true.
        assertFalse(sequence.act(1f));
        assertTrue(sequence.act(1f));
    }

    @Test
    public void stepsOfZeroDurationEndAtOnceAtTheirTarget() {
        new MainGame();
        Entity entity = new Entity();
        entity.angle = 30f;

        assertTrue(new RotateToAction(entity, 90f, 0f, 0f, Interpolation.linear).act(0.016f));
        // The 90 degrees are added to the starting angle: 30 + 90 = 120, reached after a single
        // 0.016 s step.
        assertEquals(120f, entity.angle, 0.001f);
        assertTrue(new InterpolateAction(entity, 0f, 0f, 10f, 5f, 0f, 0f, Interpolation.linear, false).act(0.016f));
        assertEquals(10f, entity.originX, 0.001f);
    }
}
