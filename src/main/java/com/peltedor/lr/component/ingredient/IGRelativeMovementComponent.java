/*
 * Moves and/or spins an entity with looping actions. On entering the world, updateDirection turns
 * m_dirType into a direction in m_customDir. startMovement then builds one ParallelAction holding
 * a translation sequence chosen by m_transBehavior and, when m_rotBehavior is 2, a rotation
 * sequence; update advances that tree each frame unless paused. Every nested action overrides
 * reset to re-read the serialized fields and the entity's current origin or angle, so a later
 * reset restarts movement from wherever the entity now stands. ActivationEvent calls
 * registerSystem and CoinEvent calls unregisterSystem.
 */
package com.peltedor.lr.component.ingredient;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.peltedor.lr.content.action.Action;
import com.peltedor.lr.content.action.DelayAction;
import com.peltedor.lr.content.action.InterpolateAction;
import com.peltedor.lr.content.action.ParallelAction;
import com.peltedor.lr.content.action.ProjectileAction;
import com.peltedor.lr.content.action.RotateToAction;
import com.peltedor.lr.content.action.SequenceAction;
import com.peltedor.lr.entity.Component;
import com.peltedor.lr.entity.ComponentEvent;
import com.peltedor.lr.entity.Entity;
import com.peltedor.lr.entity.World;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class IGRelativeMovementComponent extends Component {
	

	/**
	 * The ordinals are bit positions for the flags below: rotAlignVelocityFlag is 1 << 0 = 1 and
	 * stopWhenOutOfScreenFlag is 1 << 1 = 2, so reordering the constants changes the meaning of
	 * serialized m_transExtraOptionFlags values.
	 */
	public enum TransExtraOption
	{
		TRANS_EXTRAOPTION_ROTALIGNVELOCITY,
		TRANS_EXTRAOPTION_STOPWHENOUTOFSCREEN
	}	
	
	
	public static final int rotAlignVelocityFlag = 1 << TransExtraOption.TRANS_EXTRAOPTION_ROTALIGNVELOCITY.ordinal();
	public static final int stopWhenOutOfScreenFlag = 1 << TransExtraOption.TRANS_EXTRAOPTION_STOPWHENOUTOFSCREEN.ordinal();

	@Serialize public int m_transBehavior = 0;
	@Serialize public int m_rotBehavior = 0;
	/**
	 * Passed to setRepeatCount when each looping sequence is built. The tracked, ping-pong and
	 * rotation sequences also re-read it on every reset; buildMoveToPoint ignores it and runs
	 * once.
	 */
	@Serialize public int m_numLoops = -1;
	/**
	 * Values 0-7, 9 and 10 make updateDirection rewrite m_customDir; 8 and any other value keep
	 * the configured direction.
	 */
	@Serialize public int m_dirType = 0;
	@Serialize public Vector2 m_customDir = new Vector2();
	/**
	 * Negative values leave the component unregistered on entering the world until an
	 * ActivationEvent arrives. Most delay actions clamp it to 0 on reset, but the linear move uses
	 * it raw.
	 */
	@Serialize public float m_startDelay;
	//Translation
	@Serialize public int m_transExtraOptionFlags;
	/**
	 * Distance per step for behaviors 1-3; for the linear move it instead scales m_customDir into
	 * a velocity.
	 */
	@Serialize public float m_stepTransDistance;
	/**
	 * m_transStepDuration becomes the ProjectileAction gravity in the linear move when non-zero;
	 * m_transInitRatio is used only as the ping-pong speed.
	 */
	@Serialize public float m_transInitRatio,m_transStepDuration,m_transBetweenStepDuration;
	//Rotation
	@Serialize public float m_stepRotationAngle,m_rotStepDuration,m_rotBetweenStepDuration;
	
	/**
	 * Null until startMovement builds it; startMovement refuses to rebuild while it is non-null,
	 * so a later entry resets this tree instead.
	 */
	protected ParallelAction action;
	
	public boolean paused = false;

	@Override
	public void update(final float delta)
	{
		// action stays null when both behaviors are 0, because startMovement then returns without
		// building.
		if (!paused && action != null)
			action.act(delta);
	}

	/**
	 * Does nothing when m_transBehavior is 0, so rotation-only setups keep m_customDir. Cases 0-3
	 * use the entity angle offset by +90, -90, 180 and 0 degrees, each axis multiplied by the sign
	 * of the matching scale: angle 0, scale (1,1), type 0 gives (0,1); with scaleY -1 it gives
	 * (0,-1), and a zero scale zeroes that axis. Cases 4-7 are fixed up, down, left and right.
	 */
	private void updateDirection()
	{
		if(m_transBehavior ==0) return;
		
		Entity parent;
	    switch(m_dirType)
	    {
	        case 0:
	        	m_customDir.set(
	            MathUtils.cosDeg(entity.angle + 90) * Math.signum(entity.scaleX),
	            MathUtils.sinDeg(entity.angle + 90) * Math.signum(entity.scaleY)
	        );
	        break;
	        case 1:
	        	m_customDir.set(
	            MathUtils.cosDeg(entity.angle - 90) * Math.signum(entity.scaleX),
	            MathUtils.sinDeg(entity.angle - 90) * Math.signum(entity.scaleY)
	        );
	        break;
	        case 2:
	        	m_customDir.set(
	            MathUtils.cosDeg(entity.angle + 180) * Math.signum(entity.scaleX),
	            MathUtils.sinDeg(entity.angle + 180) * Math.signum(entity.scaleY)
	        );
	        break;
	        case 3:
	        	m_customDir.set(
	            MathUtils.cosDeg(entity.angle) * Math.signum(entity.scaleX),
	            MathUtils.sinDeg(entity.angle) * Math.signum(entity.scaleY)
	        );
	        break;
	        case 4:
	        	m_customDir.set(0, 1);
	        break;
	        case 5:
	        	m_customDir.set(0, -1);
	        break;
	        case 6:
	        	m_customDir.set(-1, 0);
	        break;
	        case 7:
	        	m_customDir.set(1, 0);
	        break;
	        // Types 10 and 9 follow the entity whose id equals parentId. When none is found they fall
	        // back to (1,0) and (-1,0). Case 9 also tolerates a null world field.
	        case 10:
	            parent = entity.getWorld().getEntityById(entity.parentId);
	            if(parent != null)
	            	m_customDir.set(
	                MathUtils.cosDeg(parent.angle)*Math.signum(parent.scaleX),
	                MathUtils.sinDeg(parent.angle)*Math.signum(parent.scaleY)
	            );
	            else
	            	m_customDir.set(1, 0);
	        break;
	        case 9:
	        	parent = null;
	            if(entity.world != null)
	                parent = entity.world.getEntityById(entity.parentId);
	            if(parent!=null)
	            	m_customDir.set(
	                MathUtils.cosDeg(parent.angle+180)*Math.signum(parent.scaleX),
	                MathUtils.sinDeg(parent.angle+180)*Math.signum(parent.scaleY)
	            );
	            else
	            	m_customDir.set(-1, 0);
	        break;

	    }
	}



	@Override
	public void onEnterWorld(World world)
	{
		// Runs before building or resetting, because the overridden reset methods read m_customDir
		// to place their endpoints.
		updateDirection();
		
		// A first entry builds the tree; later entries reset it, which recomputes start points
		// from the current origin and angle.
		if( action == null )
		    startMovement();
		else
		    action.reset();

		// With no action, or with a negative start delay, the component is not registered here.
		if( action != null && m_startDelay >= 0)
		    registerSystem();
	}

	@Override
	public void onLeaveWorld(World world)
	{
		if( action != null )
		    unregisterSystem();
	}

	@Override
	public void onEvent(ComponentEvent evt)
	{
		if (evt != null) {
			if ( evt instanceof IGActivationComponent.ActivationEvent){
				registerSystem();
			} else if ( evt instanceof IGCoinComponent.CoinEvent){
				unregisterSystem();
			}

		}
	}
	
	@Override
	public void onComponentAdded(Component other)
	{
		// The other component must be an IGRelativeMovementComponent or the cast throws.
		// Translation and rotation settings are copied only when the just-copied behavior is
		// non-zero, so a zero behavior keeps the target's own values.
		IGRelativeMovementComponent movement = (IGRelativeMovementComponent)other;

	    movement.m_transBehavior = m_transBehavior;
	    movement.m_rotBehavior = m_rotBehavior;
	    movement.paused = false;
	    movement.m_numLoops = m_numLoops;
	    movement.m_startDelay = m_startDelay;
	    if(movement.m_transBehavior != 0)
	    {
	    	movement.m_stepTransDistance = m_stepTransDistance;
	    	movement.m_transStepDuration = m_transStepDuration;
	    	movement.m_transInitRatio = m_transInitRatio;
	    	movement.m_transBetweenStepDuration = m_transBetweenStepDuration;
	    	movement.m_dirType = m_dirType;
	    	movement.m_transExtraOptionFlags = m_transExtraOptionFlags;
	    }
	    
	    if(movement.m_rotBehavior != 0)
	    {
	    	movement.m_stepRotationAngle = m_stepRotationAngle;
	    	movement.m_rotStepDuration = m_rotStepDuration;
	    	movement.m_rotBetweenStepDuration = m_rotBetweenStepDuration;
	    }
	    
	    // Because m_dirType is copied only inside the translation block, this test sees this
	    // component's type only when translation is enabled.
	    if(movement.m_dirType == 8)//Custom
	    	movement.m_customDir.set( m_customDir );
	}

	/**
	 * Called by the tracked move's step action when it starts and when it is done; empty here, so
	 * subclasses can override them.
	 */
	public void onActionStart( Action action ) {}
	public void onActionStop( Action action ) {}
	
	/**
	 * Returns false when a tree already exists or both behaviors are 0. Otherwise it returns true
	 * even if nothing is added: m_transBehavior 5 with m_rotBehavior 0 leaves an empty
	 * ParallelAction.
	 */
	public boolean startMovement() {

		    if( action != null || (m_transBehavior == 0 && m_rotBehavior == 0 ) )
		        return false;

		    action = new ParallelAction();

		    switch(m_transBehavior) {
		        case 1:
		            buildTrackedMove();
		            break;
		        case 2:
		            buildPingPongMove();
		            break;
		        case 3:
		            buildMoveToPoint();
		            break;
		        case 4:
		            buildLinearMove();
		            break;
		    }
		    
		    if( m_rotBehavior == 2 ) {
		        buildRotation();
		    }
		    return true;
	}


	/**
	 * Builds start delay, step, then between-step delay, repeated m_numLoops times. The step's
	 * reset measures from the target's current origin, so each reset moves a further full
	 * distance: direction (0,1), distance 2 and origin y 5 give 5 to 7.
	 */
	void buildTrackedMove() {

		//Creates a loop of dist/step actions each endpos taking duration to reach
		    SequenceAction sequence = new SequenceAction(){
			  @Override
			  public void reset(){	        
			        // Re-reading m_numLoops here means a changed loop count takes effect on the
			        // next reset.
			        setRepeatCount(m_numLoops);
			        super.reset();
			    }
		    };

		    sequence.addAction( new DelayAction(m_startDelay, 0f, false){			    
			    @Override
			    public void reset() {
		        	// The constructor receives m_startDelay unclamped; only a reset clamps a
		        	// negative value to 0.
		        	this.duration = Math.max( 0.0f, m_startDelay);
		        	super.reset();
		        	}
		        });
		    InterpolateAction step_action = new InterpolateAction( entity, entity.originX, entity.originY, m_customDir.x*m_stepTransDistance+entity.originX, m_customDir.y*m_stepTransDistance+entity.originY, m_transStepDuration, 0.0f, Interpolation.exp10, true){
			    @Override
			    public void reset() {
			    	startX = target.originX;
			        startY = target.originY;
			        endX = m_customDir.x*m_stepTransDistance + startX;
			        endY = m_customDir.y*m_stepTransDistance + startY;
			        duration = m_transStepDuration;	
			        super.reset();
			    	} 
			    @Override
			    protected void onStart() {
			    	onActionStart(this);
			    }
			    @Override
			    protected void onDone() {
			    	onActionStop(this);
			    }
			};
			sequence.addAction( step_action );

			DelayAction delay = new DelayAction(m_transBetweenStepDuration, 0f){
				@Override
				public void reset() {	        	
			        this.duration = m_transBetweenStepDuration;
			        super.reset();}
			};
			sequence.addAction( delay );

		    sequence.setRepeatCount(m_numLoops);    

		    action.addAction( sequence );
	}

	void buildPingPongMove() {

		//Creates a loop of (dist*2)/step actions from A to B. speed param defines time it takes to reach A from pos (0->1f)
		    
		    SequenceAction sequence = new SequenceAction(){
				  @Override
				  public void reset(){	        
				        setRepeatCount(m_numLoops);
				        super.reset();
				    }
			    };		    

		    sequence.addAction( new DelayAction(m_startDelay, 0f, false){			    
			    @Override
			    public void reset() {
		        	this.duration = Math.max( 0.0f, m_startDelay);
		        	super.reset();
		        	}
		        });
		    
		    
		    // Swings between origin minus and origin plus the direction times the distance: origin
		    // (0,0), direction (1,0) and distance 3 give (-3,0) to (3,0), a span of 6.
		    sequence.addAction( new InterpolateAction( entity, -m_customDir.x*m_stepTransDistance+entity.originX, -m_customDir.y*m_stepTransDistance+entity.originY, m_customDir.x*m_stepTransDistance+entity.originX,  m_customDir.y*m_stepTransDistance+entity.originY, m_transStepDuration, m_transInitRatio, Interpolation.exp5, true){
				    @Override
				    public void reset() {
				    	startX = -m_customDir.x*m_stepTransDistance + target.originX;
				        startY = -m_customDir.y*m_stepTransDistance + target.originY;
				        endX = m_customDir.x*m_stepTransDistance + target.originX;
				        endY = m_customDir.y*m_stepTransDistance + target.originY;
				        duration = m_transStepDuration;
				        speed = m_transInitRatio;	
				        super.reset();
				    	} 
				});
		    
		    sequence.addAction( new DelayAction(m_transBetweenStepDuration, 0f){
				@Override
				public void reset() {	        	
			        this.duration = m_transBetweenStepDuration;
			        super.reset();}
			});
		    
		    sequence.setRepeatCount(m_numLoops);
		
		    action.addAction( sequence );
	}

	/**
	 * Runs once with linear interpolation. The sequence has no reset override, so its repeat count
	 * stays 1.
	 */
	void buildMoveToPoint() {

		//Move to target position, once	    
		    SequenceAction sequence = new SequenceAction();
		    sequence.addAction( new DelayAction(m_startDelay, 0f, false){			    
					    @Override
					    public void reset() {
				        	this.duration = Math.max( 0.0f, m_startDelay);
				        	super.reset();
				        	}
				        });
		    sequence.addAction(  new InterpolateAction( entity, entity.originX, entity.originY, m_customDir.x*m_stepTransDistance+entity.originX, m_customDir.y*m_stepTransDistance+entity.originY, m_transStepDuration, 0f, Interpolation.linear, false){
				    @Override
				    public void reset() {
				    	startX = target.originX;
				        startY = target.originY;
				        endX = m_customDir.x*m_stepTransDistance + target.originX;
				        endY = m_customDir.y*m_stepTransDistance + target.originY;
				        duration = m_transStepDuration;	
				        super.reset();
				    	} 				    
				});
		    
		    sequence.setRepeatCount(1);
		    action.addAction( sequence );
	}

	/**
	 * Unlike the other builders, the start delay is not clamped here, and the sequence keeps the
	 * m_numLoops value read at build time.
	 */
	void buildLinearMove() {
		//Only using custom values
		    
		    SequenceAction sequence = new SequenceAction();
		    sequence.addAction(  new DelayAction(m_startDelay, 0f, false){			    
	            @Override
	            public void reset() {
	            	duration = m_startDelay;
	            	super.reset();
            }});

		    ProjectileAction pAction = new ProjectileAction( entity){
		    												@Override
		    												public void reset() {
	            													// Maps the option bits onto the projectile: bit 1
	            													// aligns rotation with velocity and bit 2 sets
	            													// stopAtGround.
	            													rotateWithVelocity = (m_transExtraOptionFlags & rotAlignVelocityFlag) != 0;
	            													stopAtGround = (m_transExtraOptionFlags & stopWhenOutOfScreenFlag) != 0;
	            													// Direction (0,1) with m_stepTransDistance 4 gives
	            													// velocity (0,4).
	            													velocity.set(m_customDir).scl( m_stepTransDistance);
	            													if(m_transStepDuration != 0f)
	            													   gravity = m_transStepDuration;
	            													super.reset();
	            												 }};
		    // Called at once so the overridden fields hold their values before the first act; the
		    // constructor alone does not set them.
		    pAction.reset();
		    sequence.addAction( pAction );

		    sequence.setRepeatCount(m_numLoops);
		    sequence.addAction( new DelayAction(m_transBetweenStepDuration, 0f){
			        @Override
			        public void reset() {
			        	duration = m_transBetweenStepDuration;
			        	super.reset();}});
		    action.addAction( sequence);
	}

	/**
	 * Each rotation reset starts from the current angle: angle 30 with step 45 turns from 30 to
	 * 75, so repeated steps keep adding.
	 */
	void buildRotation() {
		    
		    SequenceAction sequence = new SequenceAction(){
				@Override
				public void reset(){	        
				        setRepeatCount(m_numLoops);
				        super.reset();
				 }
			 };
		    
		    sequence.addAction(  new DelayAction(m_startDelay, 0f, false){			    
	            @Override
	            public void reset() {
	            	duration = Math.max( 0.0f, m_startDelay);
	            	super.reset();
            }});

		    // With a pause between steps the rotation is followed by a delay, else the rotation itself repeats
		    Action step_action;
		    if(m_rotBetweenStepDuration > 0) {
		    	sequence.addAction( new RotateToAction(entity, m_stepRotationAngle, m_rotStepDuration, 0f, Interpolation.exp5){
              @Override
              public void reset() {
      	    	startRotation = target.angle;
      	        endRotation = startRotation + m_stepRotationAngle;
      	        duration = m_rotStepDuration;
      	        super.reset();
      	    	}
		    }						    
		    );
		    	step_action = new DelayAction(m_rotBetweenStepDuration, 0f){
		        @Override
		        public void reset() {
		        	duration = m_rotBetweenStepDuration;
		        	super.reset();}};
		    }
		    else step_action = new RotateToAction(entity, m_stepRotationAngle, m_rotStepDuration, 0f, Interpolation.linear){
	              @Override
	              public void reset() {
	      	    	startRotation = target.angle;
	      	        endRotation = startRotation + m_stepRotationAngle;
	      	        duration = m_rotStepDuration;
	      	        super.reset();
	      	    	}
			    };
		    
		    sequence.addAction( step_action );

		    sequence.setRepeatCount(m_numLoops);
		    action.addAction( sequence );
	}

	@Override
	public void onEnterWorldFlagged(World world, boolean loadedScene) {
		updateDirection();
		startMovement();
	}

	@Override
	public void onDispose() {
		super.onDispose();
		// After disposal m_customDir is null, so the component must not enter a world again.
		m_customDir = null;
		if( action != null )
		{
			action.dispose();
			action = null;
		}
	}
	
}
