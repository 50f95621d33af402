/*
 * Checks that GrowArray.clear resets every slot that was set, and that equals on Pair and Triple
 * copes with null fields.
 */
package com.peltedor.lr.utils.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The containers the entity and spline code keep their state in. */
public class ContainerTest {

    @Test
    public void clearEmptiesEveryIndexSetNotOnlyUpToTheLast() {
        GrowArray<String> array = new GrowArray<>();
        // Writing index 10 and then 2 makes 2 the last index written, so a clear that stopped
        // there would leave index 10 set.
        array.set(10, "base");
        array.set(2, "sub");
        array.clear();
        assertNull(array.get(10));
    }

    @Test
    public void pairsAndTriplesHoldingNullCompare() {
        assertEquals(new Pair<String, String>(), new Pair<String, String>());
        // A null against a non-null in the same slot must compare unequal rather than throw.
        assertNotEquals(new Pair<>(null, 1), new Pair<>("a", 1));
        assertEquals(new Triple<>(null, null, 0f), new Triple<>(null, null, 0f));
        assertNotEquals(new Triple<>("a", null, 0f), new Triple<>("a", "b", 0f));
    }
}
