/*
 * Runs a player entity along a spline: every update first handles ground squash, blink and effect
 * timers, then runs the step for the integer state, then measures the frame's movement. The
 * movement steps push the entity along the spline tangent and pull it along the normal to a wanted
 * signed distance, which jumps, gravity and flips change. State changes go through changeState,
 * which asks canTransition, sends a repeat of the current state to resumeState, and otherwise runs
 * that state's entry setup; keyDown and keyUp are the exception and write state directly. Lethal
 * physics contacts arrive through onBodyAdded and lead to state 8 unless a tag, a platform, a
 * bound bubble or a lock absorbs them. The timed bubble, bound bubble, magnet and star each end
 * the others when started, share one looping sound id, and feed a lock counter that isFree reads.
 * onLateUpdate sets everything back to state 0, after which update reattaches to the spline.
 */
package com.peltedor.lr.player;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.bootstrap.config.TagConfig;
import com.peltedor.lr.component.PhysicComponent;
import com.peltedor.lr.component.SplineMagnetComponent;
import com.peltedor.lr.component.ingredient.IGBindingComponent;
import com.peltedor.lr.component.ingredient.IGBubbleComponent;
import com.peltedor.lr.component.ingredient.IGPlatformComponent;
import com.peltedor.lr.component.ingredient.IGStandingItemComponent;
import com.peltedor.lr.component.renderer.AnimationRendererComponent;
import com.peltedor.lr.component.renderer.MagnetEffectRendererComponent;
import com.peltedor.lr.component.renderer.SpriteBaseRendererComponent;
import com.peltedor.lr.component.renderer.TrailEffectRendererComponent;
import com.peltedor.lr.content.PhysicListener;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;
import com.peltedor.lr.screen.game.GameScreen;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.SoundResource;
import com.peltedor.lr.sound.SoundManager;
import com.peltedor.lr.utils.Globals;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class PlayerComponent extends Component implements InputProcessor, PhysicListener {
   /**
    * Selects the branch in update's switch. previousState keeps the state before the last accepted
    * change, and the end of state 9 uses it to choose between returning to state 4 or state 3.
    */
   public int state = 0;
   public int previousState = 0;
   /**
    * -1 means no state is blocked; canTransition refuses the blocked state and plays
    * m_blockedStateSound.
    */
   private int blockedState = -1;
   private float magnetTimer = 0.0F;
   private float bubbleTimer = 0.0F;
   /**
    * Tag stored by enterBubble. A lethal contact with a body carrying this tag extends the timed
    * bubble and does no harm. It is 0 when there is none, and onBodyAdded never compares a zero
    * tag.
    */
   private int bubbleTagId = 0;
   /**
    * Counts down from 0.08 during a flip; stepFlip reads it in state 7 and also in state 2 when a
    * flip is still running.
    */
   private float flipTimer;
   /**
    * Counts 0.5 down to 0 in state 4, and its value selects the shrink, hold and regrow phases in
    * updateSquash.
    */
   private float squashTimer;
   /**
    * While set, lethal contacts are ignored, state 4 skips gravity, and state 4 changes to state 8
    * once the regrow phase starts.
    */
   private boolean disabled;
   private final Color savedTint = new Color();
   /**
    * An alpha of 0, as constructed, tells updateStarFlash to pick the next palette color before
    * fading.
    */
   private final Color targetColor = new Color();
   private final Color startColor = new Color();
   private int paletteIndex = 0;
   private float flashTimer = 0.0F;
   private float invincibilityTimer = 0.0F;
   /**
    * Ids of linked entities, with 0 meaning none. Each is looked up through the world every time
    * it is used.
    */
   private int attachedBubbleId;
   private int magnetEntityId;
   private int bubbleEntityId;
   private int standingItemId;
   /**
    * Number of holds that make isFree false: one per star activation and one on entry to each of
    * states 8, 9 and 10. Only endStarPower and the end of state 9 decrement it, and onLateUpdate
    * zeroes it.
    */
   private int lockCount = 0;
   // Shared id of the currently looping star or coin magnet sound
   private long starLoopSoundId;
   private final Vector2 velocity = new Vector2();
   /**
    * Copied into velocity on entry to state 8: 25 units backward along x and 90 units up.
    */
   private final Vector2 deathKick = new Vector2(-25.0F, 90.0F);
   private final float spinSpeed = 120.0F;
   private float animTimer;
   private final Vector2 targetPos = new Vector2();
   private final Vector2 startPos = new Vector2();
   private final Vector2 startScale = new Vector2();
   /**
    * Stays null until the first successful attachToSpline; launch and updateMovement read it, so
    * they depend on that call having run.
    */
   private Vector2 originOffset;
   /**
    * Side of the spline as 1 or -1. It scales groundOffset, the gravity sign and scaleY.
    */
   private float direction = 1.0F;
   /**
    * Distance from the spline at rest; setGroundOffset changes it and onLateUpdate sets it back to
    * 1.7.
    */
   private float groundOffset = 1.7F;
   /**
    * Used as the wanted signed distance from the spline. Its rest value is direction * groundOffset.
    */
   private float splineOffset = 1.7F;
   /**
    * Rate of change of splineOffset; its product with direction is positive while moving away from
    * the spline.
    */
   private float verticalVelocity;
   private boolean buttonHeld;
   public boolean grounded;
   /**
    * Frame count at which the player started moving back toward the spline, or 0 when not.
    * updateVelocity maintains it and canTransition reads it.
    */
   private int fallStartFrame = 0;
   private final Vector2 lastPosition = new Vector2();
   public Vector2 moveDirection = new Vector2();
   public float actualSpeed;
   /**
    * Multiplies the deceleration in updateMovement while currentSpeed is above targetSpeed. State
    * 2 sets it to 4 and state 11 sets it back to 1.
    */
   private float speedScale = 1.0F;
   /**
    * updateMovement eases currentSpeed toward targetSpeed along the tangent; 40 is the normal
    * running value.
    */
   private float targetSpeed = 40.0F;
   private float currentSpeed = 40.0F;
   /**
    * The origin shifted by originOffset in the spline's frame using the current scale; states 8
    * and 10 and beginWinAnimation start from it.
    */
   public Vector2 renderPosition = new Vector2();
   private boolean controllable = true;
   /**
    * Id of the entity whose TrailEffectRendererComponent is started, stopped, tinted, shown and
    * hidden by this component.
    */
   @Serialize
   private int m_playerTrailEntityId;
   /**
    * Duration used by activateStar when it is given 0 or less.
    */
   @Serialize
   private float m_starInvincibilityDuration;
   /**
    * Configured sound references, copied onto added components by onComponentAdded.
    */
   @Serialize
   private GDBObjectRefTyped<SoundResource> m_jumpSound;
   @Serialize
   private GDBObjectRefTyped<SoundResource> m_flipSound;
   @Serialize
   private GDBObjectRefTyped<SoundResource> m_changeSizeSound;
   @Serialize
   private GDBObjectRefTyped<SoundResource> m_dieSound;
   @Serialize
   private GDBObjectRefTyped<SoundResource> m_winSound;
   @Serialize
   private GDBObjectRefTyped<SoundResource> m_teleportSound;
   @Serialize
   private GDBObjectRefTyped<SoundResource> m_coinMagnetLoopSound;
   @Serialize
   private GDBObjectRefTyped<SoundResource> m_starLoopSound;
   @Serialize
   private GDBObjectRefTyped<SoundResource> m_pauseSound;
   @Serialize
   private GDBObjectRefTyped<SoundResource> m_blockedStateSound;
   /**
    * A positive blinkDuration runs the alpha blink in updateBlink and also makes isFree false.
    */
   private float blinkTime;
   private float blinkDuration;
   /**
    * Ordered array of the eight star colors, shuffled again after each full pass in
    * updateStarFlash.
    */
   private final Array<Color> flashPalette = new Array<>(true, 8);

   /**
    * Fills the palette once per instance and shuffles it, so the first star pass already uses a
    * random order.
    */
   public PlayerComponent() {
      this.flashPalette.add(Color.RED);
      this.flashPalette.add(Color.GREEN);
      this.flashPalette.add(Color.BLUE);
      this.flashPalette.add(Color.CYAN);
      this.flashPalette.add(Color.ORANGE);
      this.flashPalette.add(Color.BROWN);
      this.flashPalette.add(Color.YELLOW);
      this.flashPalette.add(Color.PURPLE);
      this.flashPalette.shuffle();
   }

   @Override
   public boolean keyDown(int keycode) {
      // Writes state directly, which skips canTransition and the entry setup that changeState runs
      // for state 3.
      if (keycode == Input.Keys.RIGHT) {
         this.state = 3;
      }

      return false;
   }

   @Override
   public boolean keyUp(int keycode) {
      // Same direct write as keyDown, so releasing the key also sets state 3 without the
      // transition checks.
      if (keycode == Input.Keys.RIGHT) {
         this.state = 3;
      }

      return false;
   }

   @Override
   public boolean keyTyped(char character) {
      return false;
   }

   @Override
   public boolean mouseMoved(int screenX, int screenY) {
      return false;
   }

   /**
    * Returning true reports the touch as handled, and libGDX then stops it from reaching later
    * processors. The jump touch itself is read by polling in pollJumpButton.
    */
   @Override
   public boolean touchDown(int screenX, int screenY, int pointer, int button) {
      return true;
   }

   @Override
   public boolean touchUp(int screenX, int screenY, int pointer, int button) {
      return true;
   }

   @Override
   public boolean touchDragged(int screenX, int screenY, int pointer) {
      return false;
   }

   @Override
   public boolean scrolled(float amountX, float amountY) {
      return false;
   }

   @Override
   public void onBodyAdded(PhysicComponent source, boolean noOtherContacts) {
      // Only bodies with a lethal collide flag matter here; all other contacts are ignored.
      if ((source.m_collideTypeFlags & PhysicComponent.COLLIDE_LETHAL_MASK) != 0) {
         if (!this.disabled) {
            int tagId = source.entity.tagId;
            // An untagged body skips the tag checks and goes straight to the harm handling below.
            if (tagId != 0) {
               TagConfig tagConfig = MainGame.instance.getTagConfig();
               // Touching the current bubble's tag gives the player the jello tag and keeps the
               // timed bubble for at least 3 s. updateTimers keeps renewing the bubble while that
               // tag remains.
               if (tagId == this.bubbleTagId) {
                  this.entity.tagId = tagConfig.m_isJelloTagId;
                  this.bubbleTimer = Math.max(3.0F, this.bubbleTimer);
                  return;
               }

               // A platform whose updateActive accepts the player absorbs the contact; otherwise
               // the platform harms like any other lethal body.
               if (tagId == tagConfig.m_platformId) {
                  IGPlatformComponent platformComp = source.entity.getComponent(IGPlatformComponent.class);
                  if (platformComp != null && platformComp.updateActive(this)) {
                     return;
                  }
               }
            }

            // A bound bubble takes the hit: it bursts and a 1 s blink starts, and isFree stays
            // false during the blink, so further lethal contacts do nothing. Without a bubble, the
            // player enters state 8 only when isFree.
            if (this.attachedBubbleId != 0) {
               this.clearAttachedBubble(false);
            } else if (this.isFree()) {
               this.changeState(8);
            }
         }
      }
   }

   @Override
   public void onBodyRemoved(PhysicComponent source, boolean noOtherContacts) {
      int tagId = source.entity.tagId;
      // Leaving a red or blue jello body clears the player's tag. The timed bubble then bursts at
      // its next expiry instead of being renewed.
      if (tagId != 0 && this.entity.tagId != 0) {
         TagConfig tagConfig = MainGame.instance.getTagConfig();
         if (tagId == tagConfig.m_jelloRedTagId || tagId == tagConfig.m_jelloBlueTagId) {
            this.entity.tagId = 0;
         }
      }
   }

   @Override
   public void onComponentAdded(Component component) {
      // The cast throws ClassCastException unless the added component is a PlayerComponent. Only
      // configured fields are copied; the target's runtime state is left as it is.
      PlayerComponent playerComponent = (PlayerComponent)component;
      playerComponent.m_jumpSound = this.m_jumpSound;
      playerComponent.m_flipSound = this.m_flipSound;
      playerComponent.m_changeSizeSound = this.m_changeSizeSound;
      playerComponent.m_dieSound = this.m_dieSound;
      playerComponent.m_winSound = this.m_winSound;
      playerComponent.m_teleportSound = this.m_teleportSound;
      playerComponent.m_coinMagnetLoopSound = this.m_coinMagnetLoopSound;
      playerComponent.m_starLoopSound = this.m_starLoopSound;
      playerComponent.m_pauseSound = this.m_pauseSound;
      playerComponent.m_blockedStateSound = this.m_blockedStateSound;
      playerComponent.m_playerTrailEntityId = this.m_playerTrailEntityId;
      playerComponent.m_starInvincibilityDuration = this.m_starInvincibilityDuration;
   }

   @Override
   public void onEnterWorld(World world) {
      InputMultiplexer inputProcessor = (InputMultiplexer)Gdx.input.getInputProcessor();
      // Drops any bound bubble id still held by this instance before entering the world.
      this.attachedBubbleId = 0;
      // Registers for contacts so onBodyAdded and onBodyRemoved are called, then publishes itself
      // as the world's player component.
      PhysicComponent physicComponent = this.entity.getComponent(PhysicComponent.class);
      physicComponent.addListener(this);
      this.entity.world.playerComponent = this;
   }

   @Override
   public void onLeaveWorld(World world) {
      // Mirrors the addListener in onEnterWorld so the physics component stops calling this
      // instance.
      PhysicComponent physicComponent = this.entity.getComponent(PhysicComponent.class);
      physicComponent.removeListener(this);
      InputMultiplexer inputProcessor = (InputMultiplexer)Gdx.input.getInputProcessor();
   }

   @Override
   public void onLateUpdate() {
      // Returns every runtime value to its starting point. State 0 makes the next update reattach
      // to the spline.
      this.state = 0;
      this.previousState = 0;
      this.blockedState = -1;
      this.animTimer = 0.0F;
      this.flipTimer = 0.0F;
      this.buttonHeld = false;
      this.renderPosition.set(Vector2.Zero);
      this.entity.originX = 0.0F;
      this.entity.originY = 0.0F;
      this.entity.angle = 0.0F;
      this.direction = 1.0F;
      this.entity.scaleY = 1.0F;
      this.entity.scaleX = 1.0F;
      this.velocity.set(Vector2.Zero);
      this.targetPos.set(Vector2.Zero);
      this.startPos.set(Vector2.Zero);
      this.startScale.set(Vector2.Zero);
      this.speedScale = 1.0F;
      this.disabled = false;
      this.grounded = false;
      this.squashTimer = 0.0F;
      this.targetSpeed = 40.0F;
      this.currentSpeed = 40.0F;
      this.groundOffset = 1.7F;
      this.splineOffset = 1.7F;
      this.verticalVelocity = 0.0F;
      this.fallStartFrame = 0;
      this.clearEffects(true);
      // Zeroed after clearEffects, whose star ending releases the star's lock.
      this.lockCount = 0;
      // Shows the trail again, because updateWin hides it late in the win animation.
      Entity playerTrailEntity = this.entity.getWorld().getEntityById(this.m_playerTrailEntityId);
      if (playerTrailEntity != null) {
         playerTrailEntity.setFlag(true, Entity.VISIBLE_MASK);
      }

      this.lastPosition.set(Vector2.Zero);
      this.moveDirection.set(Vector2.Zero);
      this.actualSpeed = 0.0F;
      // Restores full alpha in case a blink was cut off while the sprite was hidden.
      if (this.blinkDuration != 0.0F) {
         AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
         animationRendererComp.m_tint.a = 1.0F;
         this.blinkDuration = 0.0F;
         this.blinkTime = 0.0F;
      }

      // clearEffects(true) pauses a star loop and keeps its id, so this stops whatever loop id
      // remains and forgets it.
      if (this.starLoopSoundId != 0L) {
         MainGame.instance.getSoundManager().stopSoundById(this.starLoopSoundId);
         this.starLoopSoundId = 0L;
      }
   }

   /**
    * Returns false when canTransition refuses. A request for the current state goes to resumeState
    * instead of repeating entry setup. Otherwise state is set before onStateChanged and the entry
    * switch, so any nested calls see the new state, and previousState is written last.
    */
   public boolean changeState(int newState) {
      if (!this.canTransition(this.state, newState)) {
         return false;
      } else {
         int oldState = this.state;
         if (newState == oldState) {
            return this.resumeState(newState);
         } else {
            this.state = newState;
            this.onStateChanged(newState, oldState);
            MainGame game = MainGame.instance;
            switch(this.state) {
               // Stops the trail and lowers targetSpeed to 0 with speedScale 4. Coming from state
               // 7, the speed is cut to 0 at once. updateRecoil moves on to state 11 once the
               // speed is near zero.
               case 2: {
                  this.controllable = false;
                  this.animTimer = 0.0F;
                  Entity playerTrailEntity = this.entity.getWorld().getEntityById(this.m_playerTrailEntityId);
                  TrailEffectRendererComponent trailRenderer = null;
                  if (playerTrailEntity != null) {
                     trailRenderer = playerTrailEntity.getComponent(TrailEffectRendererComponent.class);
                  }

                  if (trailRenderer != null) {
                     trailRenderer.stopEmitting();
                  }

                  if (oldState == 7) {
                     this.currentSpeed = 0.0F;
                  }

                  if (this.m_pauseSound != null) {
                     this.m_pauseSound.getTypedObject().playAt(SoundManager.INGAME_CHANNEL_MASK);
                  }

                  this.speedScale = 4.0F;
                  this.targetSpeed = 0.0F;
                  AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
                  animationRendererComp.setAnimation(2);
                  break;
               }
               // Turns physics back on and makes scaleY follow direction. The &= -4 clears the two
               // low sprite flag bits that states 8 and 10 set.
               case 3: {
                  this.controllable = true;
                  this.targetSpeed = 40.0F;
                  AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
                  animationRendererComp.setAnimation(0);
                  PhysicComponent physicComp = this.entity.getComponent(PhysicComponent.class);
                  physicComp.setPhysicsEnabled(true);
                  this.entity.scaleX = 1.0F;
                  this.entity.scaleY = Math.signum(this.direction);
                  SpriteBaseRendererComponent spriteRenderComp = this.entity.getComponent(SpriteBaseRendererComponent.class);
                  spriteRenderComp.m_flags &= -4;
                  break;
               }
               // squashTimer starts at 0.5 only when not grounded. On a grounded entry it is left
               // as it is, and updateSquash pins it at 0.13.
               case 4: {
                  this.controllable = true;
                  if (!this.grounded) {
                     this.squashTimer = 0.5F;
                  }

                  this.targetSpeed = 40.0F;
                  this.entity.scaleX = 1.0F;
                  this.entity.scaleY = Math.signum(this.direction);
                  AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
                  animationRendererComp.setAnimation(0);
                  PhysicComponent physicComp = this.entity.getComponent(PhysicComponent.class);
                  physicComp.setPhysicsEnabled(true);
                  if (this.m_changeSizeSound != null) {
                     this.m_changeSizeSound.getTypedObject().playAt(SoundManager.INGAME_CHANNEL_MASK);
                  }
                  break;
               }
               // Vertical velocity is 87 away from the spline, and the wanted offset starts at the
               // measured distance, so there is no snap. The immediate updateAirborne with started
               // true makes applyGravity integrate even though the player is still at rest
               // distance.
               case 5: {
                  this.controllable = true;
                  SplineMagnetComponent splineMagnetComp = this.entity.getComponent(SplineMagnetComponent.class);
                  this.verticalVelocity = this.direction * 87.0F;
                  this.splineOffset = splineMagnetComp.signedDistance;
                  this.entity.scaleX = 1.0F;
                  this.entity.scaleY = Math.signum(this.direction);
                  if (this.m_jumpSound != null) {
                     this.m_jumpSound.getTypedObject().playAt(SoundManager.INGAME_CHANNEL_MASK);
                  }

                  this.updateAirborne(game.frameDelta, true);
                  AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
                  animationRendererComp.setAnimation(3);
                  break;
               }
               // Adds 100 to currentSpeed with a target of 40. updateRecover eases it back and
               // returns to state 3 when the two meet.
               case 6: {
                  this.controllable = true;
                  this.targetSpeed = 40.0F;
                  this.currentSpeed += 100.0F;
                  this.entity.scaleX = 1.0F;
                  this.entity.scaleY = Math.signum(this.direction);
                  AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
                  animationRendererComp.setAnimation(0);
                  PhysicComponent physicComp = this.entity.getComponent(PhysicComponent.class);
                  physicComp.setPhysicsEnabled(true);
                  break;
               }
               // Cancels vertical motion, then starts a 0.08 s flip that stepFlip plays out.
               case 7: {
                  this.verticalVelocity = 0.0F;
                  this.controllable = true;
                  this.flipTimer = 0.08F;
                  this.entity.scaleX = 1.0F;
                  this.entity.scaleY = Math.signum(this.direction);
                  AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
                  animationRendererComp.setAnimation(0);
                  if (this.m_flipSound != null) {
                     this.m_flipSound.getTypedObject().playAt(SoundManager.INGAME_CHANNEL_MASK);
                  }
                  break;
               }
               // The lock is taken first so isFree stays false. Effects are then cleared silently,
               // physics is disabled, and the entity starts at renderPosition with deathKick for
               // updateDeath to fly. activeScreen must be a GameScreen for the cast.
               case 8: {
                  game.getSoundManager().setMusicVolume(0.0F);
                  game.getSoundManager().clearChannels(SoundManager.ALL_CHANNELS_MASK);
                  game.getAnalytics().getPosition().set(this.entity.originX, this.entity.originY);
                  ++this.lockCount;
                  this.controllable = false;
                  this.clearAttachedBubble(true);
                  this.stopMagnet(true);
                  this.clearBubble(true);
                  this.releaseStandingItem(true, true);
                  this.entity.world.cameraComponent.disable();
                  this.velocity.set(this.deathKick);
                  this.entity.originX = this.renderPosition.x;
                  this.entity.originY = this.renderPosition.y;
                  this.entity.scaleY = Math.signum(this.direction);
                  this.entity.scaleX = 1.0F;
                  AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
                  animationRendererComp.setAnimation(1);
                  PhysicComponent physicComp = this.entity.getComponent(PhysicComponent.class);
                  physicComp.setPhysicsEnabled(false);
                  this.entity.world.cameraComponent.startShake(0.5F);
                  SpriteBaseRendererComponent spriteRenderComp = this.entity.getComponent(SpriteBaseRendererComponent.class);
                  spriteRenderComp.m_flags |= 3;
                  this.entity.markUpdated();
                  GameScreen gameScreen = (GameScreen)game.activeScreen;
                  gameScreen.requestState(5);
                  if (this.m_dieSound != null) {
                     this.m_dieSound.getTypedObject().play();
                  }
                  break;
               }
               // Takes a lock that update releases after 1/30 s. Speed is set to 16, vertical
               // motion is cleared, and the offset is set to the rest value for the current
               // direction.
               case 9: {
                  ++this.lockCount;
                  this.controllable = false;
                  this.animTimer = 0.0F;
                  this.entity.scaleY = this.entity.scaleY * Math.signum(this.direction);
                  this.splineOffset = this.direction * this.groundOffset;
                  this.verticalVelocity = 0.0F;
                  this.currentSpeed = 16.0F;
                  AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
                  animationRendererComp.setAnimation(0);
                  if (this.m_teleportSound != null) {
                     this.m_teleportSound.getTypedObject().playAt(SoundManager.INGAME_CHANNEL_MASK);
                  }
                  break;
               }
               // Stops the speed and pins the origin to renderPosition, which beginWinAnimation
               // has already copied into startPos; updateWin animates from there.
               case 10: {
                  ++this.lockCount;
                  this.controllable = false;
                  this.currentSpeed = 0.0F;
                  this.animTimer = 0.0F;
                  this.entity.originX = this.renderPosition.x;
                  this.entity.originY = this.renderPosition.y;
                  SpriteBaseRendererComponent spriteRenderComp = this.entity.getComponent(SpriteBaseRendererComponent.class);
                  spriteRenderComp.m_flags |= 3;
                  AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
                  animationRendererComp.setAnimation(0);
                  if (this.m_winSound != null) {
                     this.m_winSound.getTypedObject().playAt(SoundManager.INGAME_CHANNEL_MASK);
                  }
                  break;
               }
               // Resets speedScale and vertical motion, then waits until update sees a touch on
               // pointer 0 and changes to state 3.
               case 11: {
                  this.controllable = true;
                  this.speedScale = 1.0F;
                  this.animTimer = 0.0F;
                  this.targetSpeed = 40.0F;
                  this.verticalVelocity = 0.0F;
                  AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
                  animationRendererComp.setAnimation(2);
                  break;
               }
               default:
                  break;
            }

            this.previousState = oldState;
            return true;
         }
      }
   }

   /**
    * Enters state 9, then places the player on the spline at position. Direction is set before
    * changeState so case 9 uses it for scaleY and splineOffset, and the placement runs even if the
    * change is refused. lastPosition is reset so updateVelocity does not count the jump as
    * movement, and the final snapTo resyncs the magnet to the placed origin.
    */
   public void launch(Vector2 position, boolean directionSign, float newDirection) {
      this.direction = newDirection;
      this.changeState(9);
      SplineMagnetComponent splineMagnetComp = this.entity.getComponent(SplineMagnetComponent.class);
      splineMagnetComp.snapTo(position);
      Vector2 offsetVec = Globals.tempVec3.set(Vector2.Zero);
      offsetVec.set(splineMagnetComp.normal);
      offsetVec.scl(this.direction * this.groundOffset);
      this.entity.originX = splineMagnetComp.position.x + offsetVec.x;
      this.entity.originY = splineMagnetComp.position.y + offsetVec.y;
      Vector2 baseVec = Globals.tempVec4.set(Vector2.Zero);
      baseVec.set(1.0F, 0.0F);
      float dot = splineMagnetComp.tangent.dot(baseVec);
      // With base (1, 0), the dot product is the tangent's x and this term is its y, so the angle
      // equals the tangent's own angle.
      float cross = splineMagnetComp.tangent.y * baseVec.x;
      // radians to degrees
      this.entity.angle = MathUtils.atan2(cross, dot) * MathUtils.radiansToDegrees;
      baseVec.set(splineMagnetComp.tangent).scl(this.originOffset.x * this.entity.scaleX);
      offsetVec.set(splineMagnetComp.normal).scl(this.originOffset.y * this.entity.scaleY);
      this.renderPosition.x = this.entity.originX + baseVec.x + offsetVec.x;
      this.renderPosition.y = this.entity.originY + baseVec.y + offsetVec.y;
      this.entity.markUpdated();
      this.lastPosition.set(this.entity.originX, this.entity.originY);
      this.moveDirection.set(Vector2.Zero);
      this.actualSpeed = 0.0F;
      baseVec.set(this.entity.originX, this.entity.originY);
      splineMagnetComp.snapTo(baseVec);
   }

   /**
    * Returns false when the spline cannot be sampled, which leaves state 0 to retry on the next
    * frame. On success it places the player at the rest offset direction * groundOffset along the
    * normal.
    */
   private boolean attachToSpline() {
      SplineMagnetComponent splineMagnetComp = this.entity.getComponent(SplineMagnetComponent.class);
      // Sampling starts from splinePosition 10.
      splineMagnetComp.splinePosition = 10.0F;
      if (!splineMagnetComp.sampleSpline(true, true)) {
         return false;
      } else {
         Vector2 offsetVec = Globals.tempVec3;
         offsetVec.set(splineMagnetComp.normal);
         offsetVec.scl(this.direction * this.groundOffset);
         this.entity.originX = splineMagnetComp.position.x + offsetVec.x;
         this.entity.originY = splineMagnetComp.position.y + offsetVec.y;
         Vector2 baseVec = Globals.tempVec4;
         baseVec.set(1.0F, 0.0F);
         float dot = splineMagnetComp.tangent.dot(baseVec);
         float cross = splineMagnetComp.tangent.y * baseVec.x;
         this.entity.angle = MathUtils.atan2(cross, dot) * MathUtils.radiansToDegrees;
         // For example, a 4 by 4 sprite with origin (1, 3) gives an offset of (1, -1). Without a
         // configured origin the offset stays (0, 0).
         if (this.originOffset == null) {
            // Offset between the sprite center and its configured origin, computed once
            this.originOffset = new Vector2();
            SpriteBaseRendererComponent spriteRenderComp = this.entity.getComponent(SpriteBaseRendererComponent.class);
            if (spriteRenderComp.m_originPos != null) {
               this.originOffset.x = this.entity.sizeX * 0.5F - spriteRenderComp.m_originPos.x;
               this.originOffset.y = this.entity.sizeY * 0.5F - spriteRenderComp.m_originPos.y;
            }
         }

         // The offset is applied in the spline's frame and scaled, so flips and squashes mirror
         // and shrink it with the sprite.
         baseVec.set(splineMagnetComp.tangent).scl(this.originOffset.x * this.entity.scaleX);
         offsetVec.set(splineMagnetComp.normal).scl(this.originOffset.y * this.entity.scaleY);
         this.renderPosition.x = this.entity.originX + baseVec.x + offsetVec.x;
         this.renderPosition.y = this.entity.originY + baseVec.y + offsetVec.y;
         this.entity.markUpdated();
         return true;
      }
   }

   @Override
   public void update(float delta) {
      // Runs in this order: a set grounded flag forces state 4 first, then blink and effect timers
      // (which may end effects), then the state step, and last updateVelocity, which measures this
      // frame's movement in every state.
      this.checkGroundSquash();
      this.updateBlink(delta);
      this.updateTimers(delta);
      switch(this.state) {
         case 0:
            // Retries each frame until the spline can be sampled.
            if (this.attachToSpline()) {
               this.changeState(3);
            }
            break;
         case 2:
            this.updateRecoil(delta);
            break;
         case 3:
            this.applyGravity(delta, false);
            this.updateMovement(delta);
            break;
         case 4:
            if (!this.disabled) {
               this.applyGravity(delta, false);
            }

            this.updateSquash(delta);
            break;
         case 5:
            this.updateAirborne(delta, false);
            break;
         case 6:
            this.updateRecover(delta);
            break;
         case 7:
            this.updateFlipState(delta);
            break;
         case 8:
            this.updateDeath(delta);
            break;
         case 9:
            // Holds for 1/30 s, then releases the lock taken on entry before leaving the state.
            if (this.animTimer < 0.033333335F) {
               this.animTimer = MathUtils.clamp(this.animTimer + delta, 0.0F, 0.033333335F);
            } else {
               --this.lockCount;
               this.animTimer = 0.0F;
               // previousState is the state before 9, so a squash that was running resumes.
               if (this.previousState == 4) {
                  this.changeState(4);
               } else {
                  this.changeState(3);
               }
            }
            break;
         case 10:
            this.updateWin(delta);
            break;
         case 11:
            this.pollJumpButton();
            // Needs both a held touch and controllable, which case 11 set to true.
            if (this.buttonHeld && this.controllable && this.state == 11) {
               this.changeState(3);
            }
            break;
         default:
            break;
      }

      this.updateVelocity(delta);
   }

   /**
    * Re-entering 4 restarts the squash at a point that matches the current size: squashTimer = 0.5
    * - (1 - p) * 0.13, so p of 1 gives 0.5 and p of 0 gives 0.37, the start of the half-size hold.
    * Re-entering 5 jumps again only within 1.5 of rest distance: with groundOffset 1.7, a
    * signedDistance of 3.0 gives 1.3 and jumps, while 3.5 gives 1.8 and returns false.
    */
   private boolean resumeState(int newState) {
      if (this.state == 4) {
         float scaleProgress = Globals.inverseLerp(this.entity.scaleX, 0.5F, 1.0F);
         this.squashTimer = 0.5F - (1.0F - scaleProgress) * 0.13F;
         return true;
      }

      if (this.state == 5) {
         SplineMagnetComponent splineMagnetComp = this.entity.getComponent(SplineMagnetComponent.class);
         if (Math.abs(splineMagnetComp.signedDistance) - this.groundOffset < 1.5F) {
            this.verticalVelocity = this.direction * 87.0F;
            this.splineOffset = splineMagnetComp.signedDistance;
            return true;
         }
      }

      return false;
   }

   /**
    * The blocked-state check comes first, so even a request for the current state is refused with
    * a sound when it is blocked. Apart from that, the current state is always allowed. The switch
    * on the current state only refuses; any pair not listed is allowed.
    */
   private boolean canTransition(int currentState, int newState) {
      boolean transitionAllowed = true;
      if (newState != this.blockedState) {
         if (newState == this.state) {
            return true;
         } else {
            switch(this.state) {
               case 3:
                  // A positive fallStartFrame means moving back toward the spline. A jump is
                  // refused after more than 6 frames of falling if the player is more than 1.5
                  // beyond rest distance; for example, groundOffset 1.7 and distance 3.5 give 1.8.
                  // A flip is refused for the whole fall.
                  if (this.fallStartFrame > 0) {
                     if (newState == 5) {
                        int fallDuration = MainGame.instance.frameCount - this.fallStartFrame;
                        if (fallDuration > 6) {
                           SplineMagnetComponent splineMagnetComp = this.entity.getComponent(SplineMagnetComponent.class);
                           if (Math.abs(splineMagnetComp.signedDistance) - this.groundOffset > 1.5F) {
                              transitionAllowed = false;
                           }
                        }
                     } else if (newState == 7) {
                        transitionAllowed = false;
                     }
                  }
                  break;
               case 4:
                  // Refuses jumps and flips during the first part of a squash, while squashTimer
                  // is above 0.065.
                  if ((newState == 5 || newState == 7) && this.squashTimer > 0.065F) {
                     transitionAllowed = false;
                  }
                  break;
               case 5:
                  // While airborne, a squash or flip is refused when the player is more than 2.0
                  // beyond rest distance.
                  if ((newState == 4 || newState == 7) && Math.abs(this.entity.getComponent(SplineMagnetComponent.class).signedDistance) - this.groundOffset > 2.0F) {
                     transitionAllowed = false;
                  }
                  break;
               case 6:
                  if (newState == 5 || newState == 4 || newState == 7) {
                     transitionAllowed = false;
                  }
                  break;
               case 7:
                  if (newState == 5 || newState == 4 || newState == 6) {
                     transitionAllowed = false;
                  }
                  break;
               // States 8 and 10 allow only themselves; onLateUpdate leaves them by writing state
               // directly.
               case 8:
               case 10:
                  transitionAllowed = false;
                  break;
               default:
                  break;
            }
         }
      } else {
         if (this.m_blockedStateSound != null) {
            this.m_blockedStateSound.getTypedObject().playAt(SoundManager.INGAME_CHANNEL_MASK);
         }

         transitionAllowed = false;
      }

      return transitionAllowed;
   }

   /**
    * Leaving 2 or 11 restarts the trail that state 2 stopped. Leaving 4 clears grounded unless the
    * new state is 9, which can return to 4 afterward with grounded kept.
    */
   private void onStateChanged(int newState, int oldState) {
      switch(oldState) {
         case 2:
         case 11:
            Entity playerTrailEntity = this.entity.getWorld().getEntityById(this.m_playerTrailEntityId);
            TrailEffectRendererComponent trailRenderer = null;
            if (playerTrailEntity != null) {
               trailRenderer = playerTrailEntity.getComponent(TrailEffectRendererComponent.class);
            }

            if (trailRenderer != null) {
               trailRenderer.startEmitting();
            }
            break;
         case 4:
            if (newState != 9) {
               this.grounded = false;
            }
      }
   }

   /**
    * Each timer is clamped at exactly 0, and its end action runs on the frame it gets there. The
    * star timer counts down inside updateStarFlash.
    */
   private void updateTimers(float delta) {
      if (this.invincibilityTimer > 0.0F) {
         this.updateStarFlash(delta);
      }

      if (this.bubbleTimer > 0.0F) {
         this.bubbleTimer = Math.max(this.bubbleTimer - delta, 0.0F);
         // If the player still has the jello tag at expiry, the bubble is renewed for 3 s;
         // otherwise it bursts.
         if (this.bubbleTimer == 0.0F) {
            if (this.entity.tagId != MainGame.instance.getTagConfig().m_isJelloTagId) {
               this.clearBubble(false);
            } else {
               this.bubbleTimer = 3.0F;
            }
         }
      }

      if (this.magnetTimer > 0.0F) {
         this.magnetTimer = Math.max(this.magnetTimer - delta, 0.0F);
         if (this.magnetTimer == 0.0F) {
            this.stopMagnet(false);
         }
      }
   }

   /**
    * Alpha toggles on frames where blinkTime mod 0.05 is under 0.01, so how often it toggles
    * depends on the frame step. blinkTime is clamped to blinkDuration, so the end is reached
    * exactly and full alpha is restored.
    */
   private void updateBlink(float delta) {
      if (this.blinkDuration > 0.0F) {
         this.blinkTime = MathUtils.clamp(this.blinkTime + delta, 0.0F, this.blinkDuration);
         float blinkAnimTimer = this.blinkTime % 0.05F;
         AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
         if (this.blinkTime != this.blinkDuration) {
            if (blinkAnimTimer < 0.01F) {
               if (animationRendererComp.m_tint.a == 0.0F) {
                  animationRendererComp.m_tint.a = 1.0F;
               } else {
                  animationRendererComp.m_tint.a = 0.0F;
               }
            }
         } else {
            animationRendererComp.m_tint.a = 1.0F;
            this.blinkTime = 0.0F;
            this.blinkDuration = 0.0F;
         }
      }
   }

   /**
    * Gravity runs first and movement then uses the updated offset. A landing reported by
    * applyGravity switches to state 3 after the move.
    */
   private void updateAirborne(float delta, boolean started) {
      boolean landed = this.applyGravity(delta, started);
      this.updateMovement(delta);
      if (landed) {
         this.changeState(3);
      }
   }

   /**
    * Uses splineOffset as the wanted signed distance from the spline and verticalVelocity as its
    * rate of change. Gravity pulls the offset back toward direction * groundOffset at 451.26 per
    * second squared. A jump of 87 peaks after about 0.19 s, roughly 8.4 units past the rest
    * offset, and comes back after about 0.39 s. Returns true on the landing frame, after pinning
    * the offset to its rest value.
    */
   private boolean applyGravity(float delta, boolean started) {
      // Integrates only while beyond rest distance, while moving away, or on the jump frame, so
      // resting on the spline adds no motion.
      if (Math.abs(this.splineOffset) > this.groundOffset || this.direction * this.verticalVelocity > 0.0F || started) {
         this.splineOffset += this.verticalVelocity * delta;
         this.verticalVelocity = this.verticalVelocity - this.direction * 451.26F * delta;
      }

      if (Math.abs(this.splineOffset) <= this.groundOffset && this.verticalVelocity * this.direction <= 0.0F) {
         this.splineOffset = this.direction * this.groundOffset;
         this.verticalVelocity = 0.0F;
         return true;
      } else {
         return false;
      }
   }

   /**
    * A flip still running from state 7 finishes here before gravity resumes. After 0.5 s, once
    * speed is within 0.005 of zero, the state changes to 11.
    */
   private void updateRecoil(float delta) {
      if (this.flipTimer > 0.0F) {
         this.stepFlip(delta);
      } else {
         this.applyGravity(delta, false);
      }

      this.updateMovement(delta);
      if (this.animTimer < 0.5F) {
         this.animTimer = MathUtils.clamp(this.animTimer + delta, 0.0F, 0.5F);
      } else if (MathUtils.isEqual(this.currentSpeed, 0.0F, 0.005F)) {
         this.changeState(11);
      }
   }

   /**
    * When currentSpeed comes within 0.01 of its target, it is set exactly to the target before
    * returning to state 3.
    */
   private void updateRecover(float delta) {
      this.applyGravity(delta, false);
      this.updateMovement(delta);
      if (MathUtils.isEqual(this.currentSpeed, this.targetSpeed, 0.01F)) {
         this.currentSpeed = this.targetSpeed;
         this.changeState(3);
      }
   }

   /**
    * Taking inverseLerp as 0 at its first bound and 1 at its second: from a timer of 0.5 down to
    * 0.37 the scale goes from 1 to 0.5. While grounded, the timer is pinned at 0.13 and the scale
    * at 0.5. Airborne below 0.13, it grows back to 1 by the time the timer reaches 0. Airborne
    * between 0.37 and 0.13, the scale is left unchanged. Left alone, the whole cycle takes 0.5 s.
    */
   private void updateSquash(float delta) {
      float scale = this.entity.scaleX;
      this.squashTimer = MathUtils.clamp(this.squashTimer - delta, 0.0F, 0.5F);
      if (this.squashTimer > 0.37F) {
         float stretchProgress = Globals.inverseLerp(this.squashTimer, 0.37F, 0.5F);
         scale = Interpolation.swingIn.apply(0.5F, 1.0F, stretchProgress);
      } else if (!this.grounded) {
         if (this.squashTimer < 0.13F) {
            // scaleX is still exactly 0.5 only on the first regrow frame, so the sound plays
            // there.
            if (scale == 0.5F) {
               this.m_changeSizeSound.getTypedObject().playAt(SoundManager.INGAME_CHANNEL_MASK);
            }

            // A disabled player enters state 8 at the start of the regrow; state 4 allows that
            // change.
            if (this.disabled) {
               this.changeState(8);
            }

            float shrinkProgress = Globals.inverseLerp(this.squashTimer, 0.0F, 0.13F);
            scale = Interpolation.swingIn.apply(1.0F, 0.5F, shrinkProgress);
         }
      } else {
         this.squashTimer = 0.13F;
         scale = 0.5F;
      }

      this.entity.scaleX = scale;
      // scaleY carries the side sign so the sprite stays mirrored on the negative side.
      this.entity.scaleY = scale * this.direction;
      this.updateMovement(delta);
      if (this.squashTimer <= 0.0F) {
         this.changeState(3);
      }
   }

   /**
    * Fades the tint to the next palette color over 0.15 s. A target alpha of 0 marks that the next
    * color must be picked. Eight colors give a 1.2 s cycle, after which the index wraps and shuffle() is
    * called on the palette. The trail copies each tint.
    */
   private void updateStarFlash(float delta) {
      this.invincibilityTimer = Math.max(this.invincibilityTimer - delta, 0.0F);
      if (this.invincibilityTimer > 0.0F) {
         AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
         // The pick frame only sets up the fade; blending starts on the next frame.
         if (this.targetColor.a == 0.0F) {
            this.targetColor.set(this.flashPalette.get(this.paletteIndex));
            this.startColor.set(animationRendererComp.m_tint);
            this.flashTimer = 0.0F;
         } else {
            float flashDuration = 0.15F;
            if (this.flashTimer < flashDuration) {
               this.flashTimer = MathUtils.clamp(this.flashTimer + delta, 0.0F, flashDuration);
            }

            float t = Globals.inverseLerp(this.flashTimer, 0.0F, flashDuration);
            float finalRed = Interpolation.linear.apply(this.startColor.r, this.targetColor.r, t);
            float finalGreen = Interpolation.linear.apply(this.startColor.g, this.targetColor.g, t);
            float finalBlue = Interpolation.linear.apply(this.startColor.b, this.targetColor.b, t);
            animationRendererComp.m_tint.set(finalRed, finalGreen, finalBlue, 1.0F);
            Entity playerTrailEntity = this.entity.getWorld().getEntityById(this.m_playerTrailEntityId);
            TrailEffectRendererComponent trailRenderer = null;
            if (playerTrailEntity != null) {
               trailRenderer = playerTrailEntity.getComponent(TrailEffectRendererComponent.class);
            }

            if (trailRenderer != null) {
               trailRenderer.m_tint.set(animationRendererComp.m_tint);
            }

            if (t == 1.0F) {
               this.targetColor.a = 0.0F;
               ++this.paletteIndex;
               if (this.paletteIndex >= this.flashPalette.size) {
                  this.paletteIndex = 0;
                  this.flashPalette.shuffle();
               }
            }
         }
      } else {
         // When the timer runs out, the star ends non-silently, which stops the loop and starts a
         // 1 s blink.
         this.endStarPower(false);
      }
   }

   private void updateFlipState(float delta) {
      SplineMagnetComponent splineMagnetComp = this.entity.getComponent(SplineMagnetComponent.class);
      if (this.stepFlip(delta)) {
         this.changeState(3);
      }

      // Movement runs after the flip step, so the new offset applies in the same frame.
      this.updateMovement(delta);
   }

   /**
    * Over 0.08 s the wanted offset slides across to the opposite side and scaleY mirrors with it.
    * With groundOffset 1.7 the offset goes from 1.7 to -1.7. Returns true on the frame direction is
    * negated.
    */
   private boolean stepFlip(float delta) {
      // For example, with direction 1 and a 0.04 s step, the timer falls to 0.04 and stepT is 0.5,
      // so both the offset and scaleY pass through 0.
      if (this.flipTimer > 0.0F) {
         this.flipTimer = MathUtils.clamp(this.flipTimer - delta, 0.0F, 0.08F);
         float stepT = (0.08F - this.flipTimer) / 0.08F;
         this.splineOffset = Interpolation.linear.apply(this.direction * this.groundOffset, -this.direction * this.groundOffset, stepT);
         this.entity.scaleY = Interpolation.linear.apply(this.direction, -this.direction, stepT);
      }

      if (this.flipTimer == 0.0F) {
         // On completion, direction is negated, and the offset and scaleY are set exactly to the
         // new side's values.
         this.splineOffset = (this.direction = -this.direction) * this.groundOffset;
         this.entity.scaleY = this.direction;
         this.flipTimer = 0.0F;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Projectile flight from deathKick under gravity of 294.3 per second squared: the upward speed
    * of 90 peaks after about 0.31 s, about 13.8 units higher, while the sprite spins 120 degrees
    * per second. Below y -20 the motion stops, but the position is still published each frame.
    */
   private void updateDeath(float delta) {
      if (this.entity.originY > -20.0F) {
         this.entity.originX += this.velocity.x * delta;
         this.velocity.y -= 294.30002F * delta;
         this.entity.originY += this.velocity.y * delta;
         this.entity.angle += delta * 120.0F;
      }

      this.renderPosition.x = this.entity.originX;
      this.renderPosition.y = this.entity.originY;
      this.entity.markUpdated();
   }

   /**
    * Over 2 s, the position eases out toward targetPos, the scale shrinks linearly to 0, alpha
    * fades, and the spin runs from 359 to 1000 degrees per second against direction. After 65
    * percent, 1.3 s, the trail is hidden. At 2 s the game screen is sent state 6 once, and
    * animTimer of -1 stops further steps while the scale stays 0.
    */
   private void updateWin(float delta) {
      if (this.animTimer >= 0.0F) {
         this.animTimer = MathUtils.clamp(this.animTimer + delta, 0.0F, 2.0F);
         AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
         if (this.animTimer < 2.0F) {
            float complete = this.animTimer / 2.0F;
            this.entity.originX = Interpolation.exp10Out.apply(this.startPos.x, this.targetPos.x, complete);
            this.entity.originY = Interpolation.exp10Out.apply(this.startPos.y, this.targetPos.y, complete);
            this.entity.scaleX = Interpolation.linear.apply(this.startScale.x, 0.0F, complete);
            this.entity.scaleY = Interpolation.linear.apply(this.startScale.y, 0.0F, complete);
            animationRendererComp.m_tint.a = Interpolation.exp10In.apply(1.0F, 0.0F, complete);
            float speed = Interpolation.swing.apply(-359.0F, -1000.0F, complete);
            this.entity.angle += this.direction * speed * delta;
            if (complete > 0.65F) {
               Entity playerTrailEntity = this.entity.getWorld().getEntityById(this.m_playerTrailEntityId);
               if (playerTrailEntity != null) {
                  playerTrailEntity.setFlag(false, Entity.VISIBLE_MASK);
               }
            }
         } else {
            GameScreen gameScreen = (GameScreen)MainGame.instance.activeScreen;
            gameScreen.requestState(6);
            this.animTimer = -1.0F;
            animationRendererComp.m_tint.a = 1.0F;
         }
      }

      this.renderPosition.x = this.entity.originX;
      this.renderPosition.y = this.entity.originY;
      this.entity.markUpdated();
   }

   /**
    * Above target, the deceleration grows with speed: in state 2 with speed 40, target 0 and
    * speedScale 4, the gap of 40 gives 4 × 120 = 480 per second squared. Below target, a gap of 40
    * gives 100, falling toward 1 as the gap closes.
    */
   private void updateMovement(float delta) {
      SplineMagnetComponent splineMagnetComp = this.entity.getComponent(SplineMagnetComponent.class);
      Vector2 displacement = Globals.tempVec4.set(Vector2.Zero);
      float newAcceleration;
      if (this.currentSpeed > this.targetSpeed) {
         float scaledSpeed = this.currentSpeed - this.targetSpeed;
         float lerpT = Globals.inverseLerp(scaledSpeed, 0.0F, 40.0F);
         newAcceleration = this.speedScale * Interpolation.exp10Out.apply(1.0F, this.currentSpeed * 3.0F, lerpT);
      } else {
         float speedDiff = this.targetSpeed - this.currentSpeed;
         float lerpT = Globals.inverseLerp(speedDiff, 0.0F, 40.0F);
         newAcceleration = Interpolation.exp10Out.apply(1.0F, 100.0F, lerpT);
      }

      this.currentSpeed = Globals.approach(this.currentSpeed, this.targetSpeed, newAcceleration * delta);
      displacement.set(splineMagnetComp.tangent).scl(this.currentSpeed * delta);
      Vector2 offsetVec = Globals.tempVec3.set(Vector2.Zero);
      // Moves along the normal by the difference between the wanted and measured distance, so
      // afterward the distance equals splineOffset. For example, a wanted 1.7 with a measured 2.5
      // moves 0.8 against the normal.
      float normalOffset = this.splineOffset - splineMagnetComp.signedDistance;
      offsetVec.set(splineMagnetComp.normal).scl(normalOffset);
      this.entity.originX += displacement.x + offsetVec.x;
      this.entity.originY += displacement.y + offsetVec.y;
      this.entity.angle = MathUtils.atan2(splineMagnetComp.tangent.y, splineMagnetComp.tangent.x) * MathUtils.radiansToDegrees;
      displacement.set(splineMagnetComp.tangent).scl(this.originOffset.x * this.entity.scaleX);
      offsetVec.set(splineMagnetComp.normal).scl(this.originOffset.y * this.entity.scaleY);
      this.renderPosition.x = this.entity.originX + displacement.x + offsetVec.x;
      this.renderPosition.y = this.entity.originY + displacement.y + offsetVec.y;
      this.entity.markUpdated();
      // Resamples the spline at the new origin so the next frame's tangent, normal and signed
      // distance match it.
      offsetVec.set(this.entity.originX, this.entity.originY);
      splineMagnetComp.snapTo(offsetVec);
   }

   private void updateVelocity(float delta) {
      // Starts the fall count on the first frame the player moves back toward the spline, and
      // clears it otherwise.
      if (this.direction * this.verticalVelocity < 0.0F) {
         if (this.fallStartFrame == 0) {
            this.fallStartFrame = MainGame.instance.frameCount;
         }
      } else {
         this.fallStartFrame = 0;
      }

      Vector2 displacement = Globals.tempVec5;
      displacement.set(this.entity.originX, this.entity.originY).sub(this.lastPosition);
      float distance = displacement.len();
      // A zero displacement leaves moveDirection at zero instead of dividing by zero.
      this.moveDirection.set(displacement).scl(distance > 0.0F ? 1.0F / distance : 1.0F);
      this.actualSpeed = distance / delta;
      this.lastPosition.set(this.entity.originX, this.entity.originY);
   }

   /**
    * grounded is public, and this class clears it only when leaving state 4 for any state but 9.
    * While it is set, every update re-enters state 4 if the player is in another state.
    */
   private void checkGroundSquash() {
      if (this.grounded && this.state != 4) {
         this.changeState(4);
      }
   }

   /**
    * Copies whether pointer 0 is touching into buttonHeld.
    */
   private void pollJumpButton() {
      if (Gdx.input.isTouched(0)) {
         if (!this.buttonHeld) {
            this.buttonHeld = true;
         }
      } else if (this.buttonHeld) {
         this.buttonHeld = false;
      }
   }

   /**
    * Ends the bound bubble, the magnet and the star first, then starts a 6 s timed bubble, stores
    * its tag for onBodyAdded, and tells the bubble entity about the tag.
    */
   public void enterBubble(int bubblePlatformId, int newTagIndex) {
      if (this.attachedBubbleId != 0) {
         this.clearAttachedBubble(true);
      }

      if (this.magnetEntityId != 0 || this.magnetTimer > 0.0F) {
         this.stopMagnet(true);
      }

      if (this.invincibilityTimer > 0.0F) {
         this.endStarPower(true);
      }

      this.bubbleTimer = 6.0F;
      this.bubbleTagId = newTagIndex;
      this.bubbleEntityId = bubblePlatformId;
      Entity bubblePlatformEntity = this.entity.getWorld().getEntityById(this.bubbleEntityId);
      IGBubbleComponent bubblePlatformComp = null;
      if (bubblePlatformEntity != null) {
         bubblePlatformComp = bubblePlatformEntity.getComponent(IGBubbleComponent.class);
      }

      if (bubblePlatformComp != null) {
         bubblePlatformComp.onTagTouched(this.entity, newTagIndex);
      }
   }

   /**
    * Ends the magnet, the star and the timed bubble, then binds only if no bubble is already
    * bound; an existing binding is left as it is.
    */
   public void bindBubble(int newPlatformId) {
      if (this.magnetEntityId != 0 || this.magnetTimer > 0.0F) {
         this.stopMagnet(true);
      }

      if (this.invincibilityTimer > 0.0F) {
         this.endStarPower(true);
      }

      if (this.bubbleTimer > 0.0F) {
         this.clearBubble(true);
      }

      if (this.attachedBubbleId == 0) {
         if (this.invincibilityTimer == 0.0F) {
            this.attachedBubbleId = newPlatformId;
            Entity bubblePlatformEntity = this.entity.getWorld().getEntityById(this.attachedBubbleId);
            IGBubbleComponent bubblePlatformComp = null;
            if (bubblePlatformEntity != null) {
               bubblePlatformComp = bubblePlatformEntity.getComponent(IGBubbleComponent.class);
            }

            if (bubblePlatformComp != null) {
               bubblePlatformComp.onTagTouched(this.entity, 0);
            }
         }
      }
   }

   /**
    * Starts an 8 s magnet; a call while one is active restarts the 8 s and triggers it again. The
    * loop sound starts only when no loop id is held, so loops are not doubled.
    */
   public void enterMagnet(int newMagnetId) {
      if (this.attachedBubbleId != 0) {
         this.clearAttachedBubble(true);
      }

      if (this.invincibilityTimer > 0.0F) {
         this.endStarPower(true);
      }

      if (this.bubbleTimer > 0.0F) {
         this.clearBubble(true);
      }

      this.magnetTimer = 8.0F;
      this.magnetEntityId = newMagnetId;
      Entity magnetEntity = this.entity.getWorld().getEntityById(this.magnetEntityId);
      MagnetEffectRendererComponent magnetRen = null;
      if (magnetEntity != null) {
         magnetRen = magnetEntity.getComponent(MagnetEffectRendererComponent.class);
      }

      if (magnetRen != null) {
         magnetRen.trigger();
      }

      if (this.m_coinMagnetLoopSound != null && this.starLoopSoundId == 0L) {
         this.starLoopSoundId = this.m_coinMagnetLoopSound.getTypedObject().loopAt(SoundManager.INGAME_CHANNEL_MASK);
      }
   }

   public boolean isMagnetActive() {
      return this.magnetTimer > 0.0F;
   }

   /**
    * Clears the magnet whether or not it was active. The shared loop id is stopped and zeroed,
    * whichever effect started it.
    */
   public void stopMagnet(boolean silent) {
      this.magnetTimer = 0.0F;
      Entity magnetEntity = this.entity.getWorld().getEntityById(this.magnetEntityId);
      MagnetEffectRendererComponent magnetRen = null;
      if (magnetEntity != null) {
         magnetRen = magnetEntity.getComponent(MagnetEffectRendererComponent.class);
      }

      if (magnetRen != null) {
         magnetRen.deactivate(silent);
      }

      if (this.m_coinMagnetLoopSound != null && this.starLoopSoundId != 0L) {
         this.m_coinMagnetLoopSound.getTypedObject().stop(this.starLoopSoundId);
         this.starLoopSoundId = 0L;
      }

      this.magnetEntityId = 0;
   }

   /**
    * Any current item is released before the new id is stored. The id is kept even when no entity
    * exists for it.
    */
   public void attachStandingItem(int id) {
      if (this.standingItemId != 0) {
         this.releaseStandingItem(true, true);
      }

      this.standingItemId = id;
      Entity standingItemEntity = this.entity.getWorld().getEntityById(this.standingItemId);
      if (standingItemEntity != null) {
         IGStandingItemComponent standingItemComp = standingItemEntity.getComponent(IGStandingItemComponent.class);
         standingItemComp.activate();
         // The shared bindingEvent points at this entity only for the dispatchEvent call. It is
         // cleared afterwards so it keeps no entity.
         IGBindingComponent.bindingEvent.setEntity(this.entity);
         IGBindingComponent.bindingEvent.bound = true;
         standingItemEntity.dispatchEvent(IGBindingComponent.bindingEvent);
         IGBindingComponent.bindingEvent.setEntity(null);
      }
   }

   /**
    * Tells the item it is unbound, then forgets the id even if the entity no longer exists.
    */
   public void releaseStandingItem(boolean dropItem, boolean stomp) {
      Entity standingItemEntity = this.entity.getWorld().getEntityById(this.standingItemId);
      if (standingItemEntity != null) {
         IGBindingComponent.bindingEvent.setEntity(this.entity);
         IGBindingComponent.bindingEvent.bound = false;
         standingItemEntity.dispatchEvent(IGBindingComponent.bindingEvent);
         IGBindingComponent.bindingEvent.setEntity(null);
      }

      this.standingItemId = 0;
   }

   /**
    * Ends the other effects first. A refresh while the star is active only resets the timer: the
    * lock, loop sound and saved tint are taken once, so savedTint never holds a flash color and
    * each star adds one lock.
    */
   public void activateStar(float duration) {
      if (this.attachedBubbleId != 0) {
         this.clearAttachedBubble(true);
      }

      if (this.magnetEntityId != 0 || this.magnetTimer > 0.0F) {
         this.stopMagnet(true);
      }

      if (this.bubbleTimer > 0.0F) {
         this.clearBubble(true);
      }

      if (duration <= 0.0F) {
         duration = this.m_starInvincibilityDuration;
      }

      boolean wasAlreadyInvincible = this.invincibilityTimer > 0.0F;
      this.invincibilityTimer = duration;
      if (!wasAlreadyInvincible) {
         if (this.m_starLoopSound != null && this.starLoopSoundId == 0L) {
            this.starLoopSoundId = this.m_starLoopSound.getTypedObject().loopAt(SoundManager.INGAME_CHANNEL_MASK);
         }

         ++this.lockCount;
         AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
         this.savedTint.set(animationRendererComp.m_tint);
      }
   }

   /**
    * Pairs with the lock taken in activateStar; callers here check invincibilityTimer first, so
    * the count stays balanced. Silent mode pauses the loop and keeps its id. Non-silent mode stops
    * the loop, clears the id and starts a 1 s blink.
    */
   public void endStarPower(boolean silent) {
      this.invincibilityTimer = 0.0F;
      --this.lockCount;
      this.paletteIndex = 0;
      this.flashTimer = 0.0F;
      AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
      animationRendererComp.m_tint.set(this.savedTint);
      Entity playerTrailEntity = this.entity.getWorld().getEntityById(this.m_playerTrailEntityId);
      TrailEffectRendererComponent trailRenderer = null;
      if (playerTrailEntity != null) {
         trailRenderer = playerTrailEntity.getComponent(TrailEffectRendererComponent.class);
      }

      if (trailRenderer != null) {
         trailRenderer.m_tint.set(animationRendererComp.m_tint);
      }

      if (this.m_starLoopSound != null && this.starLoopSoundId != 0L) {
         SoundResource soundRes = this.m_starLoopSound.getTypedObject();
         if (silent) {
            soundRes.pause(this.starLoopSoundId);
         } else {
            soundRes.stop(this.starLoopSoundId);
            this.starLoopSoundId = 0L;
         }
      }

      if (!silent) {
         this.blinkDuration = 1.0F;
         this.blinkTime = 0.0F;
      }
   }

   /**
    * Each effect ends only if it is active, so the lock decrement in endStarPower runs only for a
    * real star.
    */
   public void clearEffects(boolean silent) {
      if (this.standingItemId != 0) {
         this.releaseStandingItem(true, true);
      }

      if (this.attachedBubbleId != 0) {
         this.clearAttachedBubble(silent);
      }

      if (this.magnetEntityId != 0 || this.magnetTimer > 0.0F) {
         this.stopMagnet(silent);
      }

      if (this.invincibilityTimer > 0.0F) {
         this.endStarPower(silent);
      }

      if (this.bubbleTimer > 0.0F) {
         this.clearBubble(silent);
      }
   }

   /**
    * Sets the animation back to 0 and bursts the bound bubble. Non-silent mode starts a 1 s blink,
    * during which isFree is false.
    */
   public void clearAttachedBubble(boolean silent) {
      AnimationRendererComponent animationRendererComp = this.entity.getComponent(AnimationRendererComponent.class);
      animationRendererComp.setAnimation(0);
      Entity platformEntity = this.entity.getWorld().getEntityById(this.attachedBubbleId);
      IGBubbleComponent bubblePlatform = null;
      if (platformEntity != null) {
         bubblePlatform = platformEntity.getComponent(IGBubbleComponent.class);
      }

      if (bubblePlatform != null) {
         bubblePlatform.burst();
      }

      this.attachedBubbleId = 0;
      if (!silent) {
         this.blinkTime = 0.0F;
         this.blinkDuration = 1.0F;
      }
   }

   /**
    * startPos comes from renderPosition because state 10 pins the origin there. Scale is forced to
    * 1 before startScale is recorded, so the shrink always starts from full size. All sound
    * channels are cleared and effects end non-silently before the state change.
    */
   public void beginWinAnimation(float x, float y) {
      MainGame.instance.getSoundManager().clearChannels(SoundManager.ALL_CHANNELS_MASK);
      this.startPos.set(this.renderPosition.x, this.renderPosition.y);
      this.targetPos.set(x, y);
      this.entity.scaleX = 1.0F;
      this.entity.scaleY = 1.0F;
      this.startScale.set(this.entity.scaleX, this.entity.scaleY);
      this.clearEffects(false);
      this.changeState(10);
   }

   public void setCurrentSpeed(float newSpeed) {
      this.currentSpeed = newSpeed;
   }

   public void setTargetSpeed(float newSpeed) {
      this.targetSpeed = newSpeed;
   }

   /**
    * Does not move splineOffset; the new rest value takes effect at the next landing or flip.
    */
   public void setGroundOffset(float offset) {
      this.groundOffset = offset;
   }

   /**
    * Only one state can be blocked at a time; a new call replaces the previous one.
    */
   public void setBlockedState(int state) {
      this.blockedState = state;
   }

   public void clearBlockedState() {
      this.blockedState = -1;
   }

   public boolean isBlockedState(int state) {
      return this.blockedState == state;
   }

   public void setDisabled(boolean disabled) {
      this.disabled = disabled;
   }

   public boolean isInvincible() {
      return this.invincibilityTimer > 0.0F;
   }

   public float getGroundOffset() {
      return this.groundOffset;
   }

   public float getCurrentSpeed() {
      return this.currentSpeed;
   }

   /**
    * currentSpeed as a percentage of 80, clamped to 0..100: a normal run of 40 gives 50, a dash
    * gives 100.
    */
   public float getSpeedPercent() {
      return MathUtils.clamp(this.currentSpeed / 80.0F * 100.0F, 0.0F, 100.0F);
   }

   public boolean isDisabled() {
      return this.disabled;
   }

   public boolean isControllable() {
      return this.controllable;
   }

   public void setControllable(boolean controllable) {
      this.controllable = controllable;
   }

   public int getStandingItemId() {
      return this.standingItemId;
   }

   public void clearBubble(boolean silent) {
      this.bubbleTimer = 0.0F;
      this.bubbleTagId = 0;
      Entity bubblePlatformEntity = this.entity.getWorld().getEntityById(this.bubbleEntityId);
      IGBubbleComponent bubblePlatformComp = null;
      if (bubblePlatformEntity != null) {
         bubblePlatformComp = bubblePlatformEntity.getComponent(IGBubbleComponent.class);
      }

      if (bubblePlatformComp != null) {
         bubblePlatformComp.burst();
      }

      this.bubbleEntityId = 0;
   }

   /**
    * Mirrors at once, without the 0.08 s slide that stepFlip uses, and always returns true.
    */
   public boolean flipDirection() {
      this.direction = -this.direction;
      this.entity.scaleY = -this.entity.scaleY;
      this.splineOffset = this.direction * this.groundOffset;
      return true;
   }

   /**
    * False while a blink runs or any lock is held.
    */
   public boolean isFree() {
      boolean hasLock = this.blinkDuration > 0.0 || this.lockCount > 0;
      return !hasLock;
   }
}
