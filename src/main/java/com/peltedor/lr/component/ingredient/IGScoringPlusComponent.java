/*
 * Plays a score popup. On entering the world it sizes the entity to m_size times m_sizeScale,
 * zeroes its angle, sets scale to 1 and makes its sprite fully transparent. It then runs a
 * sequence: a parallel step that rises 10 units over 0.4 s with swingOut while fading in over 0.1
 * s, then a 0.1 s delay and a 0.3 s fade out. The tree is built once, and later entries only reset
 * it.
 */
package com.peltedor.lr.component.ingredient;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Interpolation;
import com.peltedor.lr.component.renderer.SpriteRendererComponent;
import com.peltedor.lr.content.action.Action;
import com.peltedor.lr.content.action.DelayAction;
import com.peltedor.lr.content.action.FadeAction;
import com.peltedor.lr.content.action.InterpolateAction;
import com.peltedor.lr.content.action.ParallelAction;
import com.peltedor.lr.content.action.SequenceAction;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.World;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient 
public final class IGScoringPlusComponent extends Component {
	@Serialize private Vector2 m_size;
	@Serialize private Vector2 m_sizeScale;
	
	private Action sequence;

	private void buildAnimation() {
		SequenceAction sequenceAction = new SequenceAction();
		ParallelAction parallelAction = new ParallelAction();
		sequenceAction.addAction(parallelAction);
		// Its reset rereads the current origin, so a reused popup rises 10 units from its new
		// spawn point instead of its first one.
		InterpolateAction moveAction = new InterpolateAction( entity, entity.originX, entity.originY, entity.originX, entity.originY+10f, 0.4f, 0f, Interpolation.swingOut, false){
			@Override
			public void reset(){	        
				   startX = target.originX;        
				   startY = target.originY;
				   endX = target.originX;
				   endY = target.originY + 10f;
				   super.reset();};
				};
		parallelAction.addAction(moveAction);
		
		FadeAction pFadeInAction = new FadeAction( entity, 0f, 1f, 0.1f , 0f);
		// Set after construction, so only the fade-in eases with pow2Out; the final fade uses the
		// FadeAction default.
		pFadeInAction.interpolation =  Interpolation.pow2Out;

		parallelAction.addAction(pFadeInAction);
		sequenceAction.addAction( new DelayAction(0.1f));		
		sequenceAction.addAction( new FadeAction( entity, 1f, 0f, 0.3f, 0f));
		
		sequence = sequenceAction;
	}

	@Override
	public void update(float elapsedTime) {
		if (sequence != null) {
			sequence.act(elapsedTime);
		}
	}

	@Override
	public void onComponentAdded(Component component) {
		IGScoringPlusComponent comp = (IGScoringPlusComponent)component;
		// Both vectors are assigned by reference, so the two components share the same Vector2
		// objects.
		comp.m_size = m_size;
		comp.m_sizeScale = m_sizeScale;
	}

	@Override
	public void onEnterWorld(World world) {
		
		// m_size and m_sizeScale must be non-null here: size (20,10) with scale (2,0.5) gives 40
		// by 5.
		entity.sizeX = m_size.x * m_sizeScale.x;
		entity.sizeY = m_size.y * m_sizeScale.y;
		entity.angle = 0;
		entity.scaleX = 1f;
		entity.scaleY = 1f;
		// Requires a SpriteRendererComponent on the entity; alpha 0 hides the sprite until the
		// fade-in raises it.
		entity.getComponent( SpriteRendererComponent.class).m_tint.a = 0f;
		
        
		if (sequence == null)
			buildAnimation();
		else
			sequence.reset();
		
		registerSystem();
	}

	@Override
	public void onEnterWorldFlagged(World world, boolean loadedScene) {
		// Prepares the animation without registering, so it does not advance until onEnterWorld
		// registers it.
		if (sequence == null)
			buildAnimation();

	}

	@Override
	public void onLeaveWorld(World world) {
		unregisterSystem();
	}
}
