/*
 * Moves an orthographic camera to follow a target, smoothing x with a spring and adding a timed
 * shake. Mode 1 tracks the player and shifts the aim by the player's speed percent, mode 2 follows
 * whatever target the caller set, and mode 0 leaves the origin alone. Every update then copies the
 * entity origin into the camera, applies the shake, updates the camera and derives velocityX from
 * how far originX moved. onLateUpdate puts everything back to the starting state.
 */
package com.peltedor.lr.component;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.utils.Globals;

import org.nustaq.serialization.annotations.Transient;

@Transient
public class CameraComponent extends Component {
  private ShakeEffect shake;
  
  private Globals.Spring smoothing;
  
  /**
   * 0 means disabled, 1 means following the player and 2 means following a manually set target.
   * The constructor starts it at 1.
   */
  private int mode;
  
  public OrthographicCamera camera;
  
  public Vector2 target;
  
  public float velocityX;
  
  public float zoom;
  
  public CameraComponent() {
    this.zoom = 0.0F;
    this.target = new Vector2();
    this.camera = new OrthographicCamera();
    this.smoothing = new Globals.Spring(1.5F, 4.3982296F);
    this.shake = new ShakeEffect();
    this.mode = 1;
  }
  
  private void followTarget(float delta) {
    // The spring aims 80 units to the right of the target. With target.x 100 the aim is 180: from
    // a value of 0 the gap is 180 and the camera glides, but from -50 the gap is 230, which is
    // over 200, so it snaps.
    this.smoothing.target = this.target.x + 80.0F;
    if (Math.abs(this.smoothing.target - this.smoothing.value) > 200.0F) {
      snapTo(this.smoothing.target);
    } else {
      if (this.mode == 1) {
        // shift the target back when the player's value is low and ahead when it is high
        float percent = this.entity.world.playerComponent.getSpeedPercent();
        if (percent < 30.0F) {
          // The weight is 1 at 0% and 0 at 30% before going through exp10Out. Full weight pulls the
          // target back by 20 units, and speeds from 30% to 70% cause no shift.
          float weight = 1.0F - Globals.inverseLerp(percent, 0.0F, 30.0F);
          weight = Interpolation.exp10Out.apply(weight);
          this.smoothing.target -= weight * 20.0F;
        } else if (percent > 70.0F) {
          // This mirrors the slow case, with weight 0 at 70% and 1 at 100% before exp10Out, and it
          // pushes the aim ahead by up to 20 units. At 85% inverseLerp gives 0.5.
          float weight = Globals.inverseLerp(percent, 70.0F, 100.0F);
          weight = Interpolation.exp10Out.apply(weight);
          this.smoothing.target += weight * 20.0F;
        } 
      } 
      // Only rightward motion is smoothed. When the origin is already at or past the aim, the
      // value jumps straight to the aim, so a backward move lands in one frame.
      if (this.entity.originX < this.smoothing.target) {
        this.smoothing.update(delta);
      } else {
        this.smoothing.value = this.smoothing.target;
      } 
      this.entity.originX = this.smoothing.value;
    } 
  }
  
  /**
   * Setting target, value, origin and camera x together leaves the spring with no gap to close.
   */
  private void snapTo(float x) {
    this.smoothing.target = x;
    this.smoothing.value = this.smoothing.target;
    this.entity.originX = this.smoothing.target;
    this.camera.position.x = this.entity.originX;
  }
  
  /**
   * Pushes the origin into the camera immediately and seeds velocityX with 40 instead of a
   * measured value.
   */
  public void capture() {
    this.camera.position.x = this.entity.originX;
    this.camera.position.y = this.entity.originY;
    this.camera.update();
    this.velocityX = 40.0F;
  }
  
  /**
   * In mode 0, update skips following, so the origin stays put and velocityX becomes 0 on the next
   * update.
   */
  public void disable() {
    this.mode = 0;
    this.velocityX = 0.0F;
  }
  
  public boolean isFollowing() {
    return this.mode == 1;
  }
  
  @Override
  public void onDispose() {
    super.onDispose();
    this.camera = null;
    this.smoothing = null;
    this.shake = null;
  }
  
  @Override
  public void onLateUpdate() {
    this.camera.position.x = 80.0F;
    this.entity.originX = this.camera.position.x;
    this.mode = 1;
    this.velocityX = 0.0F;
    this.smoothing = new Globals.Spring(1.5F, 4.3982296F);
    this.shake.start(0.0F);
    this.target.set(0.0F, 0.0F);
  }
  
  public void setManual() {
    this.mode = 2;
  }
  
  public void startShake(float time) {
    this.shake.start(time);
  }
  
  /**
   * This is the reverse of the copy in update, letting code that moved the camera directly write
   * that position back into the entity.
   */
  public void syncToEntity() {
    this.entity.originX = this.camera.position.x;
    this.entity.originY = this.camera.position.y;
  }
  
  @Override
  public void update(float delta) {
    // The x value is taken before following so that velocityX measures this frame's movement.
    float previousX = this.entity.originX;
    switch (this.mode) {
      case 1:
        Entity player = this.entity.world.playerComponent.entity;
        // Case 1 deliberately falls into case 2 after loading the player's position, so both modes
        // share followTarget. Mode 0 matches neither case.
        this.target.set(player.originX, player.originY);
        // falls through
      case 2:
        followTarget(delta);
        break;
    } 
    this.camera.position.x = this.entity.originX;
    this.camera.position.y = this.entity.originY;
    this.shake.apply(delta, this.camera);
    this.camera.update();
    // Gives units per second. For example, 2 units over a delta of 0.016 gives 125. Delta must be
    // above zero for a finite result.
    this.velocityX = (this.entity.originX - previousX) / delta;
  }
  
  /**
   * Shake driven by a 70-entry table of random values between -1 and 1, filled once at
   * construction. start sets the shake length, and apply uses the noise sampler.
   */
  private static class ShakeEffect {
    private final boolean active = true;
    
    private float duration;
    
    private final float[] noise = new float[70];
    
    private float remaining;
    
    public ShakeEffect() {
      for (int index = 0; index < 70; index++)
        this.noise[index] = Globals.randomFloatBetween(-1.0F, 1.0F); 
    }
    
    public void apply(float delta, OrthographicCamera camera) {
      applyNoise(delta, camera);
    }
    
    public void applyJitter(float delta, OrthographicCamera camera) {
      if (this.remaining > 0.0F) {
        float offsetX = Globals.randomFloatBetween(-1.0F, 1.0F) * 0.8F;
        float offsetY = Globals.randomFloatBetween(-1.0F, 1.0F) * 0.8F;
        camera.position.x += offsetX;
        camera.position.y += offsetY;
        this.remaining = Math.max(this.remaining - delta, 0.0F);
      } 
    }
    
    public void applyNoise(float delta, OrthographicCamera camera) {
      this.duration += delta;
      // The loop wraps duration into the range 0 to 2 so it acts as a phase. Multiplied by 35 it
      // gives a position from 0 up to 70, so index stays between 0 and 69, and the % 70 wraps next
      // and afterNext.
      while (this.duration >= 2.0F)
        this.duration -= 2.0F; 
      if (this.remaining > 0.0F) {
        this.remaining = Math.max(this.remaining - delta, 0.0F);
        // sample the noise table at the current phase, blending neighbouring entries
        float position = this.duration * 35.0F;
        int index = (int)position;
        int next = (index + 1) % 70;
        int afterNext = (index + 2) % 70;
        // For example, a phase of 0.5 gives position 17.5, index 17 and fraction 0.5. offsetX then
        // takes half of entry 17 and half of entry 18, and offsetY uses entries 18 and 19.
        float fraction = position - index;
        float offsetX = this.noise[index] * fraction + this.noise[next] * (1.0F - fraction);
        float offsetY = this.noise[next] * fraction + this.noise[afterNext] * (1.0F - fraction);
        // Amplitude is 10 units times min(remaining, 1). The shake runs at full strength while
        // more than one second is left and fades linearly to zero over the last second, so with
        // 0.5 left the offset reaches at most 5 units.
        camera.position.x += 10.0F * offsetX * Math.min(this.remaining, 1.0F);
        camera.position.y += 10.0F * offsetY * Math.min(this.remaining, 1.0F);
      } 
    }
    
    public void applyRandom(float delta, OrthographicCamera camera) {
      if (this.remaining > 0.0F) {
        float strength = camera.zoom * 5.0F * (this.remaining / this.duration);
        float offsetX = (Globals.random.nextFloat() - 0.5F) * strength;
        float offsetY = (Globals.random.nextFloat() - 0.5F) * strength;
        camera.position.x -= offsetX;
        camera.position.y -= offsetY;
        this.remaining = Math.max(this.remaining - delta, 0.0F);
      } 
    }
    
    public void start(float time) {
      // Both fields take the time, so the noise phase starts from it. start(0) stops any shake
      // because remaining is 0.
      this.duration = time;
      this.remaining = time;
    }
  }
}
