package com.peltedor.lr.content.action;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.peltedor.lr.entity.Entity;

public class ProjectileAction extends Action {

	public float gravity = 9.81f * 10, savedRotation;
	public Vector2 velocity = new Vector2(), startPosition = new Vector2();
	protected boolean rotateWithVelocity, stopAtGround;

	private Vector2 currentVelocity = new Vector2();
	protected Entity actor3;

	public ProjectileAction(Entity actor) {
		actor3 = actor;
		startPosition.set(actor3.originX, actor.originY);
	}

	@Override
	public void reset() {
		super.reset();
		savedRotation = actor3.angle;
		startPosition.set(actor3.originX, actor3.originY);
		currentVelocity.set(velocity);
	}

	@Override
	public boolean act(float delta) {
		// Once the entity falls to originY + sizeY / 2 <= -2.5 with stopAtGround set, it is left
		// where it is.
		if (super.act(delta) || (stopAtGround && !(actor3.originY + actor3.sizeY / 2.0f > -2.5f)))
			return true;
		actor3.originX += currentVelocity.x * delta;

		// Velocity Y
		currentVelocity.y -= gravity * delta;
		actor3.originY += currentVelocity.y * delta;

		// 57.295776 converts radians to degrees
		if (rotateWithVelocity)
			actor3.angle = (float) (MathUtils.atan2(currentVelocity.y, currentVelocity.x) * 57.295776F);
		actor3.markUpdated();
		return false;
	}

	@Override
	public void dispose() {
		super.dispose();
		actor3 = null;
		currentVelocity = null;
		velocity = null;
		startPosition = null;
	}

	@Override
	public void restart() {
		super.restart();
		actor3.angle = savedRotation;
		actor3.originX = startPosition.x;
		actor3.originY = startPosition.y;
		actor3.markUpdated();
		currentVelocity.set(velocity);
	}

}
