package com.peltedor.lr.component;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.peltedor.lr.content.BezierCurve;
import com.peltedor.lr.content.BezierCurve.CurveSegment;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.utils.Globals;
import com.peltedor.lr.utils.container.Triple;

import org.nustaq.serialization.annotations.Transient;

@Transient
public class SplineMagnetComponent extends Component {
	public float signedDistance;
	/** Position along the ground spline */
	public float splinePosition = 0.f;
	public int segmentId;

	// caches from previous run
	public Vector2 position = new Vector2(), tangent = new Vector2(), normal = new Vector2();
	private GroundSplineComponent groundSpline;

	private void ensureSpline() {
		if (groundSpline == null) {
			groundSpline = entity.world.groundSplineComponent;
		}
	}

	/**
	 * Shares the cached ground spline reference with the target component.
	 */
	@Override
	public void onComponentAdded(Component component) {
		final SplineMagnetComponent to = (SplineMagnetComponent)component;

		to.groundSpline = groundSpline;
	}

	/** Snaps self to the nearest spline point, returns false if none was found
	 * @param fromPos position to snap from
	 */
	public boolean snapTo(final Vector2 fromPos) {
		return snapTo(fromPos, true);
	}

	/** Snaps self to the nearest spline point, returns false if none was found
	 * @param fromPos position to snap from
	 */
	public boolean snapTo(final Vector2 fromPos, final boolean mappedOnly) {
		// segmentid pertains to splinePosition always
		final Triple<CurveSegment, CurveSegment, Float> seg = groundSpline.findNearestPoints(fromPos, segmentId, mappedOnly);
		CurveSegment startCurve = seg.getFirst(), endCurve = seg.getSecond(); final float offsetTo = seg.getThird();

		if ( null == startCurve || null == endCurve ) {
			return false;
		}

		final Vector2 pointer = Globals.tempVec1;
		pointer.set(endCurve.velocity);
		final float lengthOfCurve = endCurve.length;
		final Vector2 nextNormal = Globals.tempVec2;
		// relative offset within the segment, clamped to [0..1]
		float offset = offsetTo/lengthOfCurve;
		if (offset < 0.f || offset > 1.f) {
			offset = MathUtils.clamp(offset, 0.f, 1.f);
		}

		position.set(pointer).scl(offsetTo).add(startCurve.position);
		pointer.set(fromPos).sub(position);
		// The sign comes only from the y component; when y is 0 the distance is 0 whatever the x
		// gap.
		signedDistance = Math.signum(pointer.y)*pointer.len();

		// interpolate between both segments
		splinePosition = startCurve.offset*(1.f-offset) + endCurve.offset*offset;
		tangent.set(startCurve.tangent).lerp(endCurve.tangent, offset);

		// normals of both tangents
		pointer.set(-startCurve.tangent.y,startCurve.tangent.x);
		nextNormal.set(-endCurve.tangent.y,endCurve.tangent.x);

		normal.set(pointer).lerp(nextNormal, offset);

		// Stored as the hint for the next findNearestPoints call.
		segmentId = startCurve.hashCode();
		return true;
	}

	/** Calculates and sets (only) position/tangent/normal data based on splineposition/spline */
	public boolean sampleSpline(boolean doTangentCalc, boolean doNormalCalc) {
		ensureSpline();
		final BezierCurve pCurve = groundSpline != null ? groundSpline.findSmartPointAt(splinePosition) : null;

		if (null != pCurve) {
			float tLocal = pCurve.findSegment(splinePosition-pCurve.speed, 0).getSecond();
			pCurve.evaluatePosition(position, tLocal);
			if (doTangentCalc) {
				pCurve.evaluateTangent(tangent, tLocal);
				tangent.nor();

				// The normal is only derived from a freshly computed tangent.
				if (doNormalCalc) {
					normal.set(-tangent.y, tangent.x);
				}
			}
			return true;
		}


        return false;
	}

	@Override
	public void onSpawned() {
		ensureSpline();
	}

	@Override
	public void onDispose() {
		super.onDispose();

		groundSpline = null;
		position = tangent = normal = null;
	}

	/**
	 * Every result is cleared after each frame, so values are valid only between a snap or sample
	 * and the late update.
	 */
	@Override
	public void onLateUpdate() {
		splinePosition = 0;
		signedDistance = 0;
		position.set(Vector2.Zero);
		tangent.set(Vector2.Zero);
		normal.set(Vector2.Zero);
		segmentId = 0;
	}
}
