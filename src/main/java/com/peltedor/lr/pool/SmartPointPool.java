/*
 * A libGDX pool of BezierCurve.CurveSegment objects that remembers its initial capacity. Calling
 * fill() stocks the free list with that many segments ahead of use; objects already free are taken
 * first, so only the shortfall is newly built.
 */
package com.peltedor.lr.pool;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.peltedor.lr.content.BezierCurve;

public final class SmartPointPool  extends Pool<BezierCurve.CurveSegment> {

	public static String poolName = "SmartPointPool";

	public static int poolTypeId = 1558825152;

	protected BezierCurve.CurveSegment newItem() {
        return new BezierCurve.CurveSegment();
    }
    
    int poolSize;
   	
    /**
     * initialCapacity is kept in poolSize, which is the count fill() takes and returns.
     */
    public SmartPointPool(int initialCapacity, int maxCapacity) {
		super (initialCapacity, maxCapacity);
		poolSize = initialCapacity;
	}

	@Override
    protected BezierCurve.CurveSegment newObject() {
		return newItem();
	}
 
    /**
     * All poolSize segments are taken before the batch is returned through freeAll(...), which prebuilds
     * them together.
     */
    public void fill() {
		Array<BezierCurve.CurveSegment> initialItems = new Array<BezierCurve.CurveSegment> (false, poolSize);
		for (int ii=0; ii < poolSize; ii++) {
			initialItems.add(obtain());
		}
		freeAll(initialItems);
	}

}
