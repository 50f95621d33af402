/*
 * Streams a chain of cubic Bezier ground curves through the spawning system's view window, one
 * step per update. Each update drops generated nodes left of the view and works out which control
 * points are visible from the loaded chunks. It then keeps pooled BezierCurve objects for the
 * segments in that range, and lets the current curve emit CurveSegment nodes into a queue until
 * the newest node lies right of the view. The queue, the curve list and both pools are state
 * shared by these steps, and findNearestPoints and findSmartPointAt read them afterwards.
 * onEnterWorld must run before update, since it supplies the view and the chunk source.
 */
package com.peltedor.lr.component;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Queue;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.content.BezierCurve;
import com.peltedor.lr.content.BezierCurve.CurveSegment;
import com.peltedor.lr.content.HorizontalBounds;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.entity.spawning.WorldChunk;
import com.peltedor.lr.pool.PoolDesc;
import com.peltedor.lr.pool.PoolGroupDesc;
import com.peltedor.lr.pool.SmartBezierPool;
import com.peltedor.lr.pool.SmartPointPool;
import com.peltedor.lr.system.SpawningSystem;
import com.peltedor.lr.utils.Globals;
import com.peltedor.lr.utils.container.Pair;
import com.peltedor.lr.utils.container.Triple;

import java.util.Iterator;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class GroundSplineComponent extends Component {

	/**
	 * Cubic chain: segment i uses points 3i to 3i+3, so neighbouring segments share an end point;
	 * 16 points give 5 segments.
	 */
	@Serialize
	public Array<Vector2> m_controlPoints = new Array<Vector2>();
	/**
	 * Indexed by chunk index; each pair holds the first and last control point index that chunk
	 * covers.
	 */
	@Serialize
	public Array<Pair<Integer, Integer>> m_controlPointIndexesPerChunk = new Array<Pair<Integer, Integer>>();
	/**
	 * Set in onInitialize and used to clamp segment indexes.
	 */
	public int segmentCount;

	/**
	 * Control point indexes around the visible points, widened by one on each side; -1 in both
	 * means nothing is visible.
	 */
	private final Pair<Integer, Integer> controlPointRange = new Pair<Integer, Integer>(0, 0);

	private Vector2 scratchVector = new Vector2();

	/**
	 * Live curves, one per segment, kept in ascending cursor order with no gaps.
	 */
	public Array<BezierCurve> smartPoints;
	private SmartBezierPool smartPointPool;
	/**
	 * Nodes in emission order; trimBehind takes from the front and extendSpline appends at the
	 * back.
	 */
	public Queue<CurveSegment> pendingPoints;
	private SmartPointPool nodePool;

	/**
	 * Curve currently emitting nodes; null when none remains.
	 */
	public BezierCurve currentPoint;
	/**
	 * Sum of the lengths of the curves dropped behind the view.
	 */
	public float distanceTravelled;

	/**
	 * Running sum of emitted distances, stamped onto each node's offset.
	 */
	public float spawnDistance;
	/**
	 * Carried across advance calls: each call takes the previous value and returns the next.
	 */
	public float cursorHeight;

	private SpawningSystem chunkSystem;
	private HorizontalBounds terrainQuery;

	/**
	 * In other launch modes the lists and pools stay null, which onEnterWorldFlagged and onDispose
	 * check for.
	 */
	public GroundSplineComponent() {
		// pools are only set up in the default launch mode
		if (MainGame.getLaunchMode() == 0) {
			smartPoints = new Array<BezierCurve>(7);

			// Pool sizes come from the world's pool group when it names one, otherwise from the
			// global pool config.
			PoolGroupDesc poolGroupDesc = MainGame.instance.worldDesc.m_poolGroupDescRef != null ? MainGame.instance.worldDesc.m_poolGroupDescRef
					.getTypedObject() : null;

			PoolDesc poolDesc = poolGroupDesc != null ? poolGroupDesc.findPoolDesc(SmartBezierPool.poolTypeId) : null;
			if (poolDesc == null) {
				poolDesc = MainGame.instance.getPoolConfig().getPool(SmartBezierPool.poolTypeId);
			}
			smartPointPool = new SmartBezierPool(poolDesc.m_initialSize, poolDesc.m_maxSize);

			// The node pool gets at least 40 initial and 80 maximum entries, raised to the
			// configured sizes when those are larger.
			int maxSize = 80;
			int initialSize = 40;

			poolDesc = poolGroupDesc != null ? poolGroupDesc.findPoolDesc(SmartPointPool.poolTypeId) : null;
			if (poolDesc == null) {
				poolDesc = MainGame.instance.getPoolConfig().getPool(SmartPointPool.poolTypeId);
			}
			if (poolDesc != null) {
				initialSize = Math.max(initialSize, poolDesc.m_initialSize);
				maxSize = Math.max(maxSize, poolDesc.m_maxSize);
			}

			pendingPoints = new Queue<CurveSegment>(initialSize);
			nodePool = new SmartPointPool(initialSize, maxSize);
		}
	}

	private void advanceDistance(float delta) {
		distanceTravelled += delta;
	}

	/**
	 * An empty queue counts as not beyond, so extension starts from nothing.
	 */
	private boolean isBeyondWindow() {
		CurveSegment pendingPoint = pendingPoints.size > 0 ? pendingPoints.last() : null;
		if (pendingPoint != null && pendingPoint.position.x > (terrainQuery.x + terrainQuery.width)) {
			return true;
		}
		return false;
	}

	/**
	 * Lets the current curve emit nodes until the newest node passes the view's right edge. At
	 * most one curve finishes per call: the next curve in the list then becomes current (or null
	 * after the last) and the loop stops.
	 */
	private void extendSpline() {
		if (currentPoint == null || currentPoint.isFinished())
			return;

		while (true) {
			if (isBeyondWindow()) {
				return;
			}
			// advance fills the queue from the node pool with a step of 8 and returns the height
			// to continue from.
			cursorHeight = currentPoint.advance(pendingPoints, nodePool, 8.0f, cursorHeight);
			CurveSegment pendingPoint = pendingPoints.last();
			if (pendingPoint != null) {
				// Offset records the distance emitted before this node; if earlier calls reported
				// 5 and 7, this node gets 12.
				pendingPoint.offset = spawnDistance;
			}
			spawnDistance += currentPoint.getDistance();

			// Guards the curve list against growing to 80 entries or more.
			if (smartPoints.size >= 80) {
				throw new IllegalArgumentException("MAX_SMARTPOINTS limit reached");
			}
			if (currentPoint.isFinished()) {
				int currentIndex = smartPoints.indexOf(currentPoint, true);
				currentPoint = currentIndex < smartPoints.size - 1 ? smartPoints
						.get(currentIndex + 1) : null;
				break;
			}
		}
	}

	/**
	 * Pops nodes off the front while they lie left of the view and returns them to the node pool.
	 * It stops at the first node that is not left of the view, so the queue is treated as ordered
	 * by x.
	 */
	private void trimBehind() {
		CurveSegment trailingPoint;
		trailingPoint = pendingPoints.size > 0 ? pendingPoints.first() : null;
		while (trailingPoint != null) {
			if (trailingPoint.position.x < terrainQuery.x) {
				pendingPoints.removeFirst();
				nodePool.free(trailingPoint);

				trailingPoint = pendingPoints.size > 0 ? pendingPoints.first() : null;
			} else {
				break;
			}
		}
	}

	/**
	 * Turns the visible control point range into segment indexes and keeps one curve per segment
	 * between them. Indexes are divided by 3 and clamped to the segment count: the range (5, 14)
	 * with 16 points gives segments 1 to 4. An empty list is filled from scratch; otherwise curves
	 * left of the range are freed and new ones are appended after the last cursor.
	 */
	private void updateSmartPoints() {
		// - check smart points within window -
		int initialSmartPointSize = smartPoints.size;

		int indexLeft = controlPointRange.getFirst();
		int indexRight = controlPointRange.getSecond();
		// A range of (-1, -1), or one ending at 0, goes to the clear-all branch below.
		if (indexLeft >= 0 && indexRight > 0) {
			indexLeft = MathUtils.clamp((int) (indexLeft / 3f), 0, segmentCount - 1);
			indexRight = MathUtils.clamp((int) (indexRight / 3f), 0, segmentCount - 1);

			if (initialSmartPointSize == 0) {

				int totalInitSize = indexRight - indexLeft + 1;
				for (int newSmartPointIt = 0; newSmartPointIt < totalInitSize; ++newSmartPointIt) {
					int pointIndex = indexLeft + newSmartPointIt;

					BezierCurve newPoint = smartPointPool.obtain();
					newPoint.cursor = pointIndex;
					newPoint.setControlPoints(
							m_controlPoints.get(newPoint.cursor * 3 + 0),
							m_controlPoints.get(newPoint.cursor * 3 + 1),
							m_controlPoints.get(newPoint.cursor * 3 + 2),
							m_controlPoints.get(newPoint.cursor * 3 + 3)
							);
					newPoint.recalculate();
					smartPoints.add(newPoint);

					int previousPointIndex = smartPoints.size - 2;
					if (previousPointIndex >= 0) {
						BezierCurve previousPoint = smartPoints.get(previousPointIndex);
						// speed holds the curve's start distance along the chain, which
						// findSmartPointAt tests x against.
						newPoint.speed = previousPoint.speed + previousPoint.totalLength;
					}

					if (this.currentPoint == null) {
						this.currentPoint = newPoint;
					}
				}
			} else {
				// Counts the leading curves whose segment lies left of the range; this works
				// because the list is sorted by cursor.
				int firstValidSmartPoint = 0;

				Iterator<BezierCurve> initialSmartPointsIt = smartPoints.iterator();
				while (initialSmartPointsIt.hasNext()) {
					BezierCurve point = initialSmartPointsIt.next();
					if (point.cursor < indexLeft) {
						firstValidSmartPoint++;
					} else {
						break;
					}
				}
				// A dropped current curve hands over to the first one kept, or to null.
				if (currentPoint != null && currentPoint.cursor < indexLeft)
					currentPoint = firstValidSmartPoint < smartPoints.size ? smartPoints.get(firstValidSmartPoint) : null;
				// Dropped curves add their length to distanceTravelled before going back to the
				// pool; the current curve was moved off them first.
				for (int pointIt = 0; pointIt < firstValidSmartPoint; ++pointIt) {
					BezierCurve point = smartPoints.get(pointIt);
					advanceDistance(point.totalLength);
					smartPointPool.free(point);
				}
				if (firstValidSmartPoint > 0) {
					smartPoints.removeRange(0, firstValidSmartPoint - 1);
				}
				// - create remaining points -
				if (smartPoints.size > 0) {

					int lastCursor = smartPoints.peek().cursor;
					// Appends the segments after the last kept cursor up to indexRight; a count of
					// zero or less adds none.
					int remainingSmartPoints = indexRight - lastCursor;
					for (int renewSmartPointIt = 0; renewSmartPointIt < remainingSmartPoints; ++renewSmartPointIt) {
						int pointIndex = lastCursor + 1 + renewSmartPointIt;

						BezierCurve newPoint = smartPointPool.obtain();
						newPoint.cursor = pointIndex;
						newPoint.setControlPoints(
								m_controlPoints.get(newPoint.cursor * 3 + 0),
								m_controlPoints.get(newPoint.cursor * 3 + 1),
								m_controlPoints.get(newPoint.cursor * 3 + 2),
								m_controlPoints.get(newPoint.cursor * 3 + 3)
								);
						newPoint.recalculate();
						smartPoints.add(newPoint);

						int previousPointIndex = smartPoints.size - 2;
						if (previousPointIndex >= 0) {
							BezierCurve previousPoint = smartPoints.get(previousPointIndex);
							newPoint.speed = previousPoint.speed + previousPoint.totalLength;
						}

						if (this.currentPoint == null) {
							this.currentPoint = newPoint;
						}
					}
				}
			}
		} else { // nothing on screen
			// Everything is dropped, and its length still counts toward distanceTravelled.
			for (int i = 0; i < initialSmartPointSize; ++i) {
				BezierCurve point = smartPoints.removeIndex(0);
				advanceDistance(point.totalLength);
				smartPointPool.free(point);
			}
			currentPoint = null;
		}
	}

	/**
	 * Takes the union of the control point ranges of the loaded chunks, stopping at the first
	 * chunk with no entry, then scans that union for the run of points inside the view. The result
	 * runs from one point before the first inside point to the first outside point after it, or to
	 * right + 1 if the run reaches the end; points 4 to 9 inside give (3, 10). Both ends are
	 * clamped to valid indexes when anything was found.
	 */
	private void updateControlPointRange() {
		int left = Integer.MAX_VALUE, right = 0;

		Iterator<WorldChunk> chunks = chunkSystem.getChunks().iterator();
		while (chunks.hasNext()) {
			WorldChunk chunk = chunks.next();
			int chunkIndex = chunk.getChunkIndex();
			if (chunkIndex >= m_controlPointIndexesPerChunk.size) {
				break;
			}
			Pair<Integer, Integer> chunkControlPoints = m_controlPointIndexesPerChunk
					.get(chunkIndex);

			left = Math.min(chunkControlPoints.getFirst(), left);
			right = Math.max(chunkControlPoints.getSecond(), right);
		}

		controlPointRange.setFirst(-1);
		controlPointRange.setSecond(-1);

		boolean foundLeftSeam = false;
		// With no chunks, left stays Integer.MAX_VALUE and the loop does not run, which leaves
		// (-1, -1).
		for (int i = left; i < right + 1; ++i) {
			if (terrainQuery.containsPoint(m_controlPoints.get(i))) {
				if (!foundLeftSeam) {
					controlPointRange.setFirst(i - 1);
					foundLeftSeam = true;
				}
				if (i == right) {
					controlPointRange.setSecond(i + 1);
				}
			} else {
				if (foundLeftSeam) {
					controlPointRange.setSecond(i);
					break;
				}
			}
		}

		if (controlPointRange.getFirst() > -1 || controlPointRange.getSecond() > -1) {
			controlPointRange.setFirst(MathUtils.clamp(controlPointRange.getFirst(), 0, m_controlPoints.size - 1));
			controlPointRange.setSecond(MathUtils.clamp(controlPointRange.getSecond(), 0, m_controlPoints.size - 1));
		}
	}

	/**
	 * Shared by every instance and overwritten on each call, so callers must read it before the
	 * next call.
	 */
	private static Triple<CurveSegment, CurveSegment, Float> nearestResult = new Triple<CurveSegment, CurveSegment, Float>(null, null, new Float(0));

	/**
	 * Walks the queue from the front and stops at the first node that is no closer than the
	 * closest so far; that node becomes next, and the node before the closest becomes previous.
	 * Each side is scored by the dot product of the point's offset from the segment start with a
	 * node's velocity. The result is (previous, closest, signPrev) when signNext is negative,
	 * signPrev is under closest.length, or only previous exists; otherwise it is (closest, next,
	 * signNext). No match gives (null, null, Float.MAX_VALUE).
	 */
	public Triple<CurveSegment, CurveSegment, Float> findNearestPoints(Vector2 point, int startPointHash, boolean allowAll) {
		nearestResult.set(null, null, 0.0f);

		CurveSegment segmentStart = null;

		float distSq = 0;
		float shortestDistance = Float.MAX_VALUE;

		CurveSegment closest = null;
		CurveSegment previous = null;
		CurveSegment next = null;

		float signPrev;
		float signNext;

		Vector2 tempVec = Globals.tempVec1;

		for (CurveSegment testPoint : pendingPoints) {
			// until a first point is taken, skip points that do not match the requested hash
			if (shortestDistance == Float.MAX_VALUE && startPointHash != 0
					&& startPointHash != testPoint.hashCode()) {
				continue;
			}
			// Squared distance is enough because only the ordering matters.
			distSq = scratchVector.set(point).sub(
					testPoint.position)
					.len2();
			if (closest != null) {
				if (!(distSq < shortestDistance)) {
					next = testPoint;
					break;
				}
				previous = closest;
			}
			closest = testPoint;
			shortestDistance = distSq;
		}

		if (next != null) {
			tempVec.set(point).sub(closest.position);
			signNext = tempVec.dot(next.velocity);
		} else {
			signNext = Float.MAX_VALUE;
		}

		if (previous != null) {
			tempVec.set(point).sub(previous.position);
			signPrev = tempVec.dot(closest.velocity);
		} else {
			signPrev = Float.MAX_VALUE;
		}

		if (signPrev != Float.MAX_VALUE && signNext != Float.MAX_VALUE) {
			if (signNext < 0 || signPrev < closest.length) {
				next = null;
				segmentStart = previous;
			}
		} else {
			segmentStart = previous;
		}

		if (segmentStart == null) {
			nearestResult.setFirst(closest);
			nearestResult.setSecond(next);
			nearestResult.setThird(signNext);
		} else {
			nearestResult.setFirst(segmentStart);
			nearestResult.setSecond(closest);
			nearestResult.setThird(signPrev);
		}

		return nearestResult;
	}

	@Override
	public void update(float delta) {
		trimBehind();
		updateControlPointRange();
		updateSmartPoints();
		extendSpline();
	}

	@Override
	public void onEnterWorld(World world) {
		registerSystem();
		chunkSystem = entity.getWorld().getEngine()
				.getSystem(SpawningSystem.class);
		terrainQuery = chunkSystem.getView();

		entity.world.groundSplineComponent = this;
	}

	@Override
	public void onEnterWorldFlagged(World world, boolean loadedScene) {
		if (smartPointPool != null) {
			smartPointPool.fill();
		}
		if (nodePool != null) {
			nodePool.fill();
		}
	}

	@Override
	public void onLeaveWorld(World world) {
		unregisterSystem();
	}

	@Override
	public void onInitialize(World world) {
		// Integer division: 16 points give 5 segments, and 1 to 3 points give 0.
		segmentCount = (m_controlPoints.size - 1) / 3;
	}

	@Override
	public void onLateUpdate() {
		pendingPoints.clear();
		smartPoints.clear();
		currentPoint = null;
		distanceTravelled = 0;

		spawnDistance = 0.0f;
		cursorHeight = 0.0f;

		controlPointRange.set(0, 0);
	}

	/**
	 * Returns the first curve whose span [speed, speed + totalLength) contains x, or null if none
	 * does.
	 */
	public BezierCurve findSmartPointAt(float x) {
		Iterator<BezierCurve> smartPointIterator = smartPoints.iterator();
		while (smartPointIterator.hasNext()) {
			BezierCurve curve = smartPointIterator.next();
			float delta = x - curve.speed;
			if (delta >= 0 && delta < curve.totalLength) {
				return curve;
			}
		}
		return null;
	}

	@Override
	public void onDispose() {
		super.onDispose();
		// The lists and pools are null outside launch mode 0.
		if (smartPoints == null)
			return;
		smartPoints.clear();
		smartPoints = null;
		smartPointPool.clear();
		smartPointPool = null;
		pendingPoints.clear();
		pendingPoints = null;
		nodePool.clear();
		nodePool = null;
	}

}
