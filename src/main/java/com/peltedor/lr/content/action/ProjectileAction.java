/*
 * Flies a target entity on a ballistic path. Each act moves its origin by a working velocity,
 * while gravity lowers the vertical velocity every frame. reset records the start position and
 * angle, restart restores them, and both copy velocity into the working velocity.
 */
package com.peltedor.lr.content.action;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.peltedor.lr.entity.Entity;

public class ProjectileAction extends Action {

	public float gravity = 9.81f * 10, savedRotation;
	public Vector2 velocity = new Vector2(), startPosition = new Vector2();
	protected boolean rotateWithVelocity, stopAtGround;

	private Vector2 currentVelocity = new Vector2();
	protected Entity target;

	public ProjectileAction(Entity actor) {
		target = actor;
		startPosition.set(target.originX, actor.originY);
	}

	@Override
	public void reset() {
		super.reset();
		savedRotation = target.angle;
		startPosition.set(target.originX, target.originY);
		// act only reads currentVelocity, which is zero from construction until reset or restart
		// copies velocity into it.
		currentVelocity.set(velocity);
	}

	@Override
	public boolean act(float delta) {
		// With stopAtGround, act returns true once originY plus half sizeY is no longer above
		// -2.5. done is not set, so the check repeats every frame.
		if (super.act(delta) || (stopAtGround && !(target.originY + target.sizeY / 2.0f > -2.5f)))
			return true;
		target.originX += currentVelocity.x * delta;

		// Velocity Y
		currentVelocity.y -= gravity * delta;
		// Velocity is lowered before the position moves, so this frame's gravity already counts.
		// For example, vy 10, gravity 98.1 and delta 0.1 give vy 0.19 and a rise of 0.019.
		target.originY += currentVelocity.y * delta;

		// The angle follows the velocity direction in degrees, so straight up gives 90.
		if (rotateWithVelocity)
			target.angle = MathUtils.atan2(currentVelocity.y, currentVelocity.x) * MathUtils.radiansToDegrees;
		target.markUpdated();
		return false;
	}

	@Override
	public void dispose() {
		super.dispose();
		target = null;
		currentVelocity = null;
		velocity = null;
		startPosition = null;
	}

	@Override
	public void restart() {
		super.restart();
		// restart restores the angle and position saved by the last reset. If reset never ran, the
		// angle is 0 and the position is the one from construction.
		target.angle = savedRotation;
		target.originX = startPosition.x;
		target.originY = startPosition.y;
		target.markUpdated();
		currentVelocity.set(velocity);
	}

}
