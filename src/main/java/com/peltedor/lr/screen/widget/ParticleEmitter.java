/*
 * An Image that keeps a trail of short-lived particles in a ring of 20 reusable slots and hands
 * them all to a ParticleRenderer to draw. While emitting is on, act launches the next ring slot
 * once the head particle is older than 0.06 seconds and that slot has finished. act then advances
 * every particle, and each one lives one second while drifting, fading and shrinking. Turning
 * emitting off stops new launches and lets the live particles run out.
 */
package com.peltedor.lr.screen.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;

public class ParticleEmitter extends Image {
	/**
	 * Number of ring slots; a slot is relaunched only after its previous particle has finished.
	 */
	private static final int PARTICLE_COUNT = 20;
	
	private ParticleRenderer renderer;	
	
	
	// Particle scale and alpha from head to tail.
	private static final Interpolation alphaInterpolation = Interpolation.pow2Out;
    private static final Interpolation scaleInterpolation = Interpolation.sineOut;    
	
	public boolean emitting = true;

	private Array<Particle> particles;
	
	/**
	 * Index of the most recently launched ring slot, kept in 0 to 19. It starts at 0, an idle
	 * slot, so the first act launches slot 1.
	 */
	private int head;
	
	public ParticleEmitter(ParticleRenderer renderer) {
		super(renderer);
		this.renderer = renderer;
		
		if (this.particles == null) {
			// Holds PARTICLE_COUNT idle slots plus one launched particle appended after them. The
			// ring uses only indices 0..19; the update loop runs the appended one too.
			this.particles = new Array<Particle>(true,PARTICLE_COUNT);
			for (int i=0;i < PARTICLE_COUNT;i++) {
				this.particles.add(new Particle());
			}			
			Particle first = new Particle();
			first.launch(0);
			this.particles.add(first);
		}
	}
	
	
	@Override
	public void act(float delta) {		
		if (emitting) {
			int head0 = head;
			int head1 = (head0 + 1) % PARTICLE_COUNT;
			Particle p0 = this.particles.get(head0);
			Particle p1 = this.particles.get(head1);
				
			// An idle slot has life Float.MAX_VALUE, which passes the age test, and progress 1.1,
			// which passes the finished test.
			if( p0.life > 0.06f && p1.progress >= 1) {
				p1.launch(0);
				// If the next slot is still alive, the head stays put and launching pauses rather
				// than cutting that particle short.
				head = (head + 1) % PARTICLE_COUNT;
			}
		}
        
		// Particles keep being advanced even when emitting is off, so the trail still fades out.
		for (int i=0;i < this.particles.size;i++) {
			Particle p = this.particles.get(i);
			p.update(delta);
		}		
		
		super.act(delta);	
	}
	
	@Override	
	public void draw(Batch batch, float parentAlpha) {

		
		validate();
		
		// Folding in this actor's alpha makes actor-level fades apply to every particle.
		parentAlpha *= getColor().a;
		float x = getX();
		float y = getY();
		float scaleX = getScaleX();
		float scaleY = getScaleY();
		
		if (renderer != null) {
			renderer.drawParticles(this.particles, batch, x, y, scaleX, scaleY, parentAlpha);
		} 
	}		
	
	static final class Particle {
		public float angle;
		public float life;
		public float progress;
		public Vector2 scale = new Vector2();
		public Color tint = new Color(Color.WHITE);
		
		public Particle() {
			this.reset();
		}
		
		public void reset() {
			this.angle = 0;
			this.scale.setZero();
			this.tint.set(Color.WHITE);
			// Float.MAX_VALUE fails the life < 1 check in update, and act treats an idle head as
			// old enough.
			this.life = Float.MAX_VALUE; // not started		
			// A value above 1 makes the renderer skip the slot and act treat it as free.
			this.progress = 1.1f; // not started
		}
		
		public void launch(float offset) {
			this.angle = 0;
			this.scale.x = 1;
			this.scale.y = 1;
			this.tint.set(Color.WHITE);			
			// Negative offsets clamp to 0; an offset of 0.3 starts the particle 0.3 seconds into
			// its one-second life.
			this.life = Math.max(0, offset);
			this.progress = this.life / 1; // progress is [0->1]
		}
		
		public void update(float delta) {
			// Example: at life 0.5 the angle is -100, alpha is 1 - pow2Out(0.5) = 0.25, and scale
			// is 1 - sineOut(0.5), about 0.29.
			if (this.life <  1) {  // still alive				
				this.life = MathUtils.clamp(this.life + delta, 0, 1);
				this.progress = this.life / 1; // progress is [0->1]
				
				// The renderer uses the angle as a horizontal offset, so each particle drifts 200
				// units left over its life.
				this.angle =  this.progress * -200;
				
                tint.a = 1 - alphaInterpolation.apply(this.progress);
                this.scale.x = 1 - scaleInterpolation.apply(progress);
                this.scale.y = this.scale.x;
			} else {
				// Finished particles get 1.1, and the renderer draws only progress of 1 or less.
				this.progress = 1.1f;
			}
		}
	}
}
