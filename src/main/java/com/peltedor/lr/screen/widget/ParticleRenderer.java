/*
 * Draws each running ParticleEmitter particle by repositioning and recolouring one shared Sprite
 * and drawing it once per particle. The emitter supplies its position, scale and combined alpha.
 * Each particle's tint, scale and horizontal offset are applied on top of those.
 */
package com.peltedor.lr.screen.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.utils.Array;

import java.util.Iterator;

public class ParticleRenderer extends BaseDrawable {
	
	private Sprite sprite;
	
	public ParticleRenderer(Sprite sprite) {
		this.sprite = sprite;
	}
	
		
	private void drawParticle(ParticleEmitter.Particle p, Batch batch, float x, float y, float scaleX, float scaleY, float parentAlpha) {
		Color c = p.tint;
		this.sprite.setColor(c.r, c.g, c.b, c.a * parentAlpha); 
    	this.sprite.setOriginCenter();
    	
    	
    	this.sprite.setScale(p.scale.x * scaleX, p.scale.y * scaleY);    
    	// Centers a particle 20 units left of and 2 units below the emitter, shifted further by
    	// its angle; emitter x 100 with angle -50 gives a center x of 30.
    	this.sprite.setCenterX(p.angle + x+ -20f);
    	this.sprite.setCenterY(y+ -2f);
    
    	this.sprite.draw(batch);                    								  
    }
	
	public void drawParticles(Array<ParticleEmitter.Particle> pool, Batch batch, float x, float y, float scaleX, float scaleY, float parentAlpha) {
		Iterator<ParticleEmitter.Particle> ps = pool.iterator();			
        while (ps.hasNext()) {
        	ParticleEmitter.Particle p = ps.next();
        	if (p.progress <= 1.0f) {
        		drawParticle(p, batch, x, y, scaleX, scaleY, parentAlpha);
        	}	           
        }
	}			            
}
