/*
 * A libGDX pool of BezierCurve objects that remembers its initial capacity. fill() takes that many
 * curves at once and frees them together, so the free list is stocked before use.
 */
package com.peltedor.lr.pool;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.peltedor.lr.content.BezierCurve;

public final class SmartBezierPool extends Pool<BezierCurve> {
    
	public static String poolName = "SmartBezierPool";

	public static int poolTypeId = 2083925221;	

	protected BezierCurve newItem() {
        return new BezierCurve();
    }

    int poolSize;

   	public SmartBezierPool(int initialCapacity, int maxCapacity) {
		super (initialCapacity, maxCapacity);
		poolSize = initialCapacity;
	}

	@Override
    protected BezierCurve newObject() {
		return newItem();
	}
 
    /**
     * If maxCapacity is below poolSize, freeAll keeps only up to the maximum.
     */
    public void fill() {
		Array<BezierCurve> initialItems = new Array<BezierCurve> (false, poolSize);
		for (int ii=0; ii < poolSize; ii++) {
			initialItems.add(obtain());
		}
		freeAll(initialItems);
	}
}
