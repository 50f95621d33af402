/*
 * Walks a cubic Bezier curve by arc length and emits one sample per step. recalculate fills a
 * 50-entry table of cumulative chord lengths over t, and findSegment turns a distance into t by
 * searching that table and interpolating. Each advance call fills a pooled CurveSegment at the
 * current distance, appends it to the caller's queue, and moves forward by delta, reduced where
 * the curve bends ahead. Control points must be set and recalculate called before advancing;
 * distance run past the end is returned so the caller can carry it into another curve.
 */
package com.peltedor.lr.content;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Queue;
import com.peltedor.lr.pool.SmartPointPool;
import com.peltedor.lr.utils.Globals;
import com.peltedor.lr.utils.container.Pair;

public final class BezierCurve implements Pool.Poolable {

    /**
     * One sample: position, derivative, unit tangent, unit direction and chord length from the
     * previous sample, two side points, curve parameter and the step scale chosen by advance.
     */
    public final static class CurveSegment implements Pool.Poolable {
        public Vector2 position = new Vector2();
        /**
         * Holds the curve derivative written by advance.
         */
        public Vector2 derivative = new Vector2();
        public Vector2 velocity = new Vector2();
        public Vector2 tangent = new Vector2();
        public Vector2 leftNormal = new Vector2();
        public Vector2 rightNormal = new Vector2();
        public float length;
        public float parameter;
        public float scale = 1f;
        public float offset;

        @Override
        public void reset() {
            position.set(0, 0);
            derivative.set(0, 0);
            tangent.set(0, 0);
            velocity.set(0, 0);
            length = 0.0f;
            leftNormal.set(0, 0);
            rightNormal.set(0, 0);
            scale = 1f;
            parameter = 0.0f;
            offset = 0.0f;
        }

        /**
         * A zero-length chord leaves velocity at zero. The side points lie 2 units on either side
         * of the position, along (-tangent.y, tangent.x). This overwrites Globals.tempVec1.
         */
        public void computeFrame(CurveSegment last) {
            tangent.set(derivative).nor();
            if (last != null) {
                velocity.set(position).sub(last.position);
                length = velocity.len();
                if (length > 0.0f) {
                    velocity.scl(1.0f / length);
                }
            }
            Vector2 normal = Globals.tempVec1;
            normal.x = this.tangent.y * -2.0f;
            normal.y = this.tangent.x * 2.0f;
            leftNormal.x = position.x + normal.x;
            leftNormal.y = position.y + normal.y;
            //right
            rightNormal.x = position.x - normal.x;
            rightNormal.y = position.y - normal.y;
        }
    }


    public float speed;

    /**
     * Entry i is the chord length summed from t = 0 to t = i/49.
     */
    public float[] lengthTable = new float[50];
    public Vector2[] controlPoints = new Vector2[4];
    public float totalLength;

    private float distance;
    public int cursor;
    private int lastSegment;
    private final Vector2 tempVector = new Vector2();
    /**
     * The pair is shared by every instance and reused by each findSegment call, so a result must
     * be read before the next call.
     */
    private static Pair<Integer, Float> segmentCache;


    public BezierCurve() {
        if (segmentCache == null) {
            segmentCache = new Pair<Integer, Float>();
        }
    }

    private void buildLengthTable(int intervals) {
        // Samples t from 0 to 1 inclusive, so 50 intervals step t by 1/49.
        float increment = 1.f / (intervals - 1);
        float distance = 0.f;
        Vector2 point1 = Globals.tempVec1;
        Vector2 point2 = Globals.tempVec2;

        totalLength = 0.f;
        for (int i = 0; i < intervals; i++) {
            evaluatePosition(point2, i * increment);
            if (i > 0) {
                distance += point1.dst(point2);
            }
            lengthTable[i] = distance;
            point1.set(point2);
        }
        totalLength = distance;
    }

    public float advance(Queue<CurveSegment> segments, SmartPointPool segmentPool, float delta, float carryover) {
        // Distance along this curve, including leftover passed in from the previous curve.
        float patchedDistance = carryover + distance;

        // A step is never negative or longer than the whole curve.
        float patchedDelta = MathUtils.clamp(delta, 0, totalLength);

        // Once the end is reached, no segment is added and 0 is returned.
        if (patchedDistance < totalLength) {
            CurveSegment segment = segmentPool.obtain();
            CurveSegment last = segments.size > 0 ? segments.last() : null;
            segments.addLast(segment);

            // Both values are read from the shared pair before findSegment is called again below.
            Pair<Integer, Float> pair = findSegment(patchedDistance, lastSegment);
            float t = pair.getSecond();
            lastSegment = pair.getFirst();

            evaluatePosition(segment.position, t);
            evaluateTangent(segment.derivative, t);

            segment.parameter = t;
            segment.computeFrame(last);
            segment.scale = 1f;
            if (last != null) {
                Vector2 temp = Globals.tempVec1, aheadTangent = Globals.tempVec2;
                // The look-ahead point is where the curve will be after a full step, or just
                // behind the previous sample's parameter when that step runs past the end.
                float prevT = last.parameter - 0.1f;
                float dt2 = patchedDistance + patchedDelta;
                if (dt2 < totalLength) {
                    prevT = findSegment(dt2, lastSegment).getSecond();
                }
                evaluateTangent(aheadTangent, prevT);
                temp.set(segment.tangent.x, segment.tangent.y);
                // aheadTangent is not normalized, so the dot divided by its length is the cosine
                // of the turn; turns of 90 degrees or more fail the positive-dot test and keep
                // scale 1.
                float dot = aheadTangent.dot(temp);
                if (dot > 0.000001f) {
                    float aheadLength = aheadTangent.len();
                    if (aheadLength > 0.000001f) {
                        // Math.acos gives radians, so the limits below are degrees. The argument
                        // is capped at 1.
                        double angle = Math.acos(Math.min(dot / aheadLength, 1));
                        angle *= MathUtils.radiansToDegrees;
                        if (angle > 2.5 && angle <= 10) {
                            segment.scale = 2f;
                        } else if (angle > 10) {
                            segment.scale = 3f;
                        }
                    }
                }
            }

            // A larger scale means a shorter step: delta 1 at a 12 degree turn gives scale 3 and
            // moves only 0.333, so samples crowd on sharp bends.
            distance = patchedDistance + patchedDelta / segment.scale;
            // Overshoot is returned as carry-over: a total of 10 and a distance of 10.4 return
            // 0.4.
            float leftOver = distance - totalLength;
            if (leftOver > 0.000001f) {
                return leftOver;
            }
        }

        return 0f;
    }

    /**
     * Bernstein form (1-t)^3 P0 + 3(1-t)^2 t P1 + 3(1-t) t^2 P2 + t^3 P3; result must not be
     * tempVector, which holds the later terms.
     */
    public Vector2 evaluatePosition(Vector2 result, float t) {
        float u = 1 - t;
        float tt = t * t;
        float uu = u * u;

        //first term
        result.set(controlPoints[0]).scl(uu * u);
        //second term
        result.add(tempVector.set(controlPoints[1]).scl(uu * 3 * t));
        //third term
        result.add(tempVector.set(controlPoints[2]).scl(u * 3 * tt));
        //fourth term
        result.add(tempVector.set(controlPoints[3]).scl(tt * t));

        return result;
    }

    /**
     * Keeps references to the first four points, so moving a passed vector changes the curve and
     * needs a recalculate.
     */
    public BezierCurve setControlPoints(Vector2... points) {
        for (int i = 0; i < 4; i++) {
            controlPoints[i] = points[i];
        }
        return this;
    }

    public Pair<Integer, Float> findSegment(float patchedDistance, int lastSegment) {
        if (patchedDistance > totalLength) {
            return segmentCache.set(lastSegment, 1f);
        }
        if (patchedDistance < 0) {
            return segmentCache.set(0, 0f);
        }
        // With a known start index the table is scanned forward only, so the distance must not be
        // below lengthTable[lastSegment]; -1 selects a binary search.
        int index = lastSegment;
        if (index != -1) {
            while (index < 49) {
                if (patchedDistance >= lengthTable[index] && patchedDistance < lengthTable[index + 1]) {
                    break;
                }
                index++;
            }
            if (index >= 49) {
                index = 49;
            }
        } else {
            int startIndex = 0;
            int endIndex = 49;

            while (startIndex < endIndex) {
                // Finds the first entry not below the distance, then steps back one if that entry
                // is above it.
                index = ((endIndex - startIndex) / 2) + startIndex;
                if (lengthTable[index] < patchedDistance) {
                    startIndex = index + 1;
                } else {
                    endIndex = index;
                }
            }

            if (lengthTable[index] > patchedDistance)
                index--;
        }

        if (index < 49) {
            // Interpolates inside the interval: entries 6 and 8 at index 3 with distance 7 give
            // 0.5 and t = 3.5 / 49, about 0.071.
            float segmentDistance = (patchedDistance - lengthTable[index]) / (lengthTable[index + 1] - lengthTable[index]);

            return segmentCache.set(index, (index + segmentDistance) / 49);
        } else {
            return segmentCache.set(lastSegment, 1f);
        }
    }

    @Override
    public void reset() {
        // Control points and the length table are kept; with totalLength 0, isFinished reports
        // true until recalculate runs.
        lastSegment = 0;
        distance = 0.0f;

        cursor = 0;

        totalLength = 0;
        speed = 0.0f;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * Unnormalized derivative 3(1-t)^2 (P1-P0) + 6(1-t)t (P2-P1) + 3t^2 (P3-P2).
     */
    public Vector2 evaluateTangent(Vector2 result, float t) {
        float u = 1 - t;

        //first term
        result = result
                .set(controlPoints[1])
                .sub(controlPoints[0])
                .scl(3 * (u * u));
        //second term
        result.add(tempVector.set(controlPoints[2])
                .sub(controlPoints[1])
                .scl(6 * (u * t)));
        //third term
        result.add(tempVector.set(controlPoints[3])
                .sub(controlPoints[2])
                .scl(3 * (t * t)));

        return result;
    }


    public boolean isFinished() {
        return distance >= totalLength;
    }

    public void recalculate() {
        buildLengthTable(50);
    }
}
