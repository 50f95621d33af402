package com.peltedor.lr.utils;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.peltedor.lr.content.HorizontalBounds;

import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Global utilities.
 */
public final class Globals {

    /**
     * Each constant is the ordinal of the matching InterpType. Reordering or inserting enum values
     * moves these indices and the matching slots in interpolations.
     */
    public static final int INTERP_NONE = InterpType.INTERPTYPE_NONE.ordinal();
    public static final int INTERP_LINEAR = InterpType.INTERPTYPE_LINEAR.ordinal();
    public static final int INTERP_POW2 = InterpType.INTERPTYPE_POW2.ordinal();
    public static final int INTERP_POW2_IN = InterpType.INTERPTYPE_POW2_IN.ordinal();
    public static final int INTERP_POW2_OUT = InterpType.INTERPTYPE_POW2_OUT.ordinal();
    public static final int INTERP_POW2_IN_INV = InterpType.INTERPTYPE_POW2_IN_INV.ordinal();
    public static final int INTERP_POW2_OUT_INV = InterpType.INTERPTYPE_POW2_OUT_INV.ordinal();
    public static final int INTERP_FADE = InterpType.INTERPTYPE_FADE.ordinal();
    public static final int INTERP_SMOOTH = InterpType.INTERPTYPE_SMOOTH.ordinal();
    public static final int INTERP_SMOOTH2 = InterpType.INTERPTYPE_SMOOTH2.ordinal();
    public static final int INTERP_POW3 = InterpType.INTERPTYPE_POW3.ordinal();
    public static final int INTERP_POW3_IN = InterpType.INTERPTYPE_POW3_IN.ordinal();
    public static final int INTERP_POW3_OUT = InterpType.INTERPTYPE_POW3_OUT.ordinal();
    public static final int INTERP_POW3_IN_INV = InterpType.INTERPTYPE_POW3_IN_INV.ordinal();
    public static final int INTERP_POW3_OUT_INV = InterpType.INTERPTYPE_POW3_OUT_INV.ordinal();
    public static final int INTERP_POW4 = InterpType.INTERPTYPE_POW4.ordinal();
    public static final int INTERP_POW4_IN = InterpType.INTERPTYPE_POW4_IN.ordinal();
    public static final int INTERP_POW4_OUT = InterpType.INTERPTYPE_POW4_OUT.ordinal();
    public static final int INTERP_POW5 = InterpType.INTERPTYPE_POW5.ordinal();
    public static final int INTERP_POW5_IN = InterpType.INTERPTYPE_POW5_IN.ordinal();
    public static final int INTERP_POW5_OUT = InterpType.INTERPTYPE_POW5_OUT.ordinal();
    public static final int INTERP_SIN = InterpType.INTERPTYPE_SIN.ordinal();
    public static final int INTERP_SIN_IN = InterpType.INTERPTYPE_SIN_IN.ordinal();
    public static final int INTERP_SIN_OUT = InterpType.INTERPTYPE_SIN_OUT.ordinal();
    public static final int INTERP_EXP10 = InterpType.INTERPTYPE_EXP10.ordinal();
    public static final int INTERP_EXP10_IN = InterpType.INTERPTYPE_EXP10_IN.ordinal();
    public static final int INTERP_EXP10_OUT = InterpType.INTERPTYPE_EXP10_OUT.ordinal();
    public static final int INTERP_EXP5 = InterpType.INTERPTYPE_EXP5.ordinal();
    public static final int INTERP_EXP5_IN = InterpType.INTERPTYPE_EXP5_IN.ordinal();
    public static final int INTERP_EXP5_OUT = InterpType.INTERPTYPE_EXP5_OUT.ordinal();
    public static final int INTERP_CIRCLE = InterpType.INTERPTYPE_CIRCLE.ordinal();
    public static final int INTERP_CIRCLE_IN = InterpType.INTERPTYPE_CIRCLE_IN.ordinal();
    public static final int INTERP_CIRCLE_OUT = InterpType.INTERPTYPE_CIRCLE_OUT.ordinal();
    public static final int INTERP_ELASTIC = InterpType.INTERPTYPE_ELASTIC.ordinal();
    public static final int INTERP_ELASTIC_IN = InterpType.INTERPTYPE_ELASTIC_IN.ordinal();
    public static final int INTERP_ELASTIC_OUT = InterpType.INTERPTYPE_ELASTIC_OUT.ordinal();
    public static final int INTERP_SWING = InterpType.INTERPTYPE_SWING.ordinal();
    public static final int INTERP_SWING_IN = InterpType.INTERPTYPE_SWING_IN.ordinal();
    public static final int INTERP_SWING_OUT = InterpType.INTERPTYPE_SWING_OUT.ordinal();
    public static final int INTERP_BOUNCE = InterpType.INTERPTYPE_BOUNCE.ordinal();
    public static final int INTERP_BOUNCE_IN = InterpType.INTERPTYPE_BOUNCE_IN.ordinal();
    public static final int INTERP_BOUNCE_OUT = InterpType.INTERPTYPE_BOUNCE_OUT.ordinal();


    /**
     * INTERPTYPE_MAX must stay last. Its ordinal sizes the interpolations array, so it gets no
     * slot of its own.
     */
    public static enum InterpType {
        INTERPTYPE_NONE,
        INTERPTYPE_LINEAR,
        INTERPTYPE_POW2,
        INTERPTYPE_POW2_IN,
        INTERPTYPE_POW2_OUT,
        INTERPTYPE_POW2_IN_INV,
        INTERPTYPE_POW2_OUT_INV,
        INTERPTYPE_FADE,
        INTERPTYPE_SMOOTH,
        INTERPTYPE_SMOOTH2,
        INTERPTYPE_POW3,
        INTERPTYPE_POW3_IN,
        INTERPTYPE_POW3_OUT,
        INTERPTYPE_POW3_IN_INV,
        INTERPTYPE_POW3_OUT_INV,
        INTERPTYPE_POW4,
        INTERPTYPE_POW4_IN,
        INTERPTYPE_POW4_OUT,
        INTERPTYPE_POW5,
        INTERPTYPE_POW5_IN,
        INTERPTYPE_POW5_OUT,
        INTERPTYPE_SIN,
        INTERPTYPE_SIN_IN,
        INTERPTYPE_SIN_OUT,
        INTERPTYPE_EXP10,
        INTERPTYPE_EXP10_IN,
        INTERPTYPE_EXP10_OUT,
        INTERPTYPE_EXP5,
        INTERPTYPE_EXP5_IN,
        INTERPTYPE_EXP5_OUT,
        INTERPTYPE_CIRCLE,
        INTERPTYPE_CIRCLE_IN,
        INTERPTYPE_CIRCLE_OUT,
        INTERPTYPE_ELASTIC,
        INTERPTYPE_ELASTIC_IN,
        INTERPTYPE_ELASTIC_OUT,
        INTERPTYPE_SWING,
        INTERPTYPE_SWING_IN,
        INTERPTYPE_SWING_OUT,
        INTERPTYPE_BOUNCE,
        INTERPTYPE_BOUNCE_IN,
        INTERPTYPE_BOUNCE_OUT,
        INTERPTYPE_MAX
    }

    /**
     * These fields are null until init() runs and again after dispose(). The methods below use
     * them without null checks.
     */
    public static HorizontalBounds contentManager;
    public static Random random;
    public static Checksum crc;
    /**
     * These are shared scratch vectors. Any caller may overwrite them, so a value held in one does
     * not last across calls into other code.
     */
    public static Vector2 tempVec1;
    public static Vector2 tempVec2;
    public static Vector2 tempVec3;
    public static Vector2 tempVec4;
    public static Vector2 tempVec5;
    public static Interpolation.ElasticOut defaultInterp;

    /**
     * Call this before any other method here. Calling it again replaces every instance, so
     * references taken earlier go stale.
     */
    public static void init() {
        contentManager = new HorizontalBounds();
        random = new Random();
        crc = new CRC32();
        tempVec1 = new Vector2();
        tempVec2 = new Vector2();
        tempVec3 = new Vector2();
        tempVec4 = new Vector2();
        tempVec5 = new Vector2();
        defaultInterp = new Interpolation.ElasticOut(2f,10.f,6,2f);

        // The length is INTERPTYPE_MAX's ordinal, so every other InterpType has a slot. The
        // INTERP_NONE slot holds null, so callers must check before using an entry.
        interpolations = new Interpolation[InterpType.INTERPTYPE_MAX.ordinal()];
        interpolations[INTERP_NONE] = null;
        interpolations[INTERP_LINEAR] = Interpolation.linear;
        interpolations[INTERP_POW2] = Interpolation.pow2;
        interpolations[INTERP_POW2_IN] = Interpolation.pow2In;
        interpolations[INTERP_POW2_OUT] = Interpolation.pow2Out;
        interpolations[INTERP_POW2_IN_INV] = Interpolation.pow2InInverse;
        interpolations[INTERP_POW2_OUT_INV] = Interpolation.pow2OutInverse;
        interpolations[INTERP_FADE] = Interpolation.fade;
        interpolations[INTERP_SMOOTH] = Interpolation.smooth;
        interpolations[INTERP_SMOOTH2] = Interpolation.smooth2;
        interpolations[INTERP_POW3] = Interpolation.pow3;
        interpolations[INTERP_POW3_IN] = Interpolation.pow3In;
        interpolations[INTERP_POW3_OUT] = Interpolation.pow3Out;
        interpolations[INTERP_POW3_IN_INV] = Interpolation.pow3InInverse;
        interpolations[INTERP_POW3_OUT_INV] = Interpolation.pow3OutInverse;
        interpolations[INTERP_POW4] = Interpolation.pow4;
        interpolations[INTERP_POW4_IN] = Interpolation.pow4In;
        interpolations[INTERP_POW4_OUT] = Interpolation.pow4Out;
        interpolations[INTERP_POW5] = Interpolation.pow5;
        interpolations[INTERP_POW5_IN] = Interpolation.pow5In;
        interpolations[INTERP_POW5_OUT] = Interpolation.pow5Out;
        interpolations[INTERP_SIN] = Interpolation.sine;
        interpolations[INTERP_SIN_IN] = Interpolation.sineIn;
        interpolations[INTERP_SIN_OUT] = Interpolation.sineOut;
        interpolations[INTERP_EXP10] = Interpolation.exp10;
        interpolations[INTERP_EXP10_IN] = Interpolation.exp10In;
        interpolations[INTERP_EXP10_OUT] = Interpolation.exp10Out;
        interpolations[INTERP_EXP5] = Interpolation.exp5;
        interpolations[INTERP_EXP5_IN] = Interpolation.exp5In;
        interpolations[INTERP_EXP5_OUT] = Interpolation.exp5Out;
        interpolations[INTERP_CIRCLE] = Interpolation.circle;
        interpolations[INTERP_CIRCLE_IN] = Interpolation.circleIn;
        interpolations[INTERP_CIRCLE_OUT] = Interpolation.circleOut;
        interpolations[INTERP_ELASTIC] = Interpolation.elastic;
        interpolations[INTERP_ELASTIC_IN] = Interpolation.elasticIn;
        interpolations[INTERP_ELASTIC_OUT] = Interpolation.elasticOut;
        interpolations[INTERP_SWING] = Interpolation.swing;
        interpolations[INTERP_SWING_IN] = Interpolation.swingIn;
        interpolations[INTERP_SWING_OUT] = Interpolation.swingOut;
        interpolations[INTERP_BOUNCE] = Interpolation.bounce;
        interpolations[INTERP_BOUNCE_IN] = Interpolation.bounceIn;
        interpolations[INTERP_BOUNCE_OUT] = Interpolation.bounceOut;
    }

    public static void reseedRandom() {
        // Seeding uses the current millisecond. Two reseeds in the same millisecond give the same
        // sequence.
        Globals.random.setSeed(System.currentTimeMillis());
    }

    public static float randomSign() {
        // nextFloat is in [0, 1), so results up to and including 0.5 give -1.
        return Globals.random.nextFloat() > 0.5f ? 1f : -1f;
    }

    public static Interpolation[] interpolations;

    /**
     * Moves a value by a specified number of units and stops once the target value has been reached
     * @param source - The value to approach the target value
     * @param target - The value to stop approaching
     * @param deltaMove = The number of units to move
     * @return source value approached by deltaMove once
     */
    public static float approach(float source, float target, float deltaMove) {
        // This assumes deltaMove is non-negative. With source 2, target 5 and deltaMove 1 the
        // result is 3. With source 4.5 it snaps to 5 because the gap of 0.5 is within deltaMove,
        // so it never overshoots.
        float diff = target - source;
        if (Math.abs(diff) <= deltaMove){
            return target;
        }else {
            return source + Math.signum(diff) * deltaMove;
        }
    }

    /**
     * Calculates random float between 0 and given value
     * @param value the max value of the random value
     * @return a random value between 0 and value
     */
    public static float randomFloat(float value) {
        // The result is in [0, value). A negative value gives a result in (value, 0].
        return random.nextFloat() * (value);
    }

    /**
     * Calculates random float from given minimum to given maximum
     * @param min the lower end of the randomly computed value
     * @param max the upper end of the randomly computed value
     * @return a random value between min and max
     */
    public static float randomFloatBetween(float min, float max) {
        // The result is in [min, max). If max is below min, the result lies in (max, min].
        return random.nextFloat() * (max - min) + min;
    }

    /**
     * Calculates a random integer between min (inclusive) and max (exclusive)
     * @param min The lower bound
     * @param max The upper bound
     * @return a random integer value between min and max
     */
    public static int randomInt(int min, int max) {
        // For example, randomInt(2, 5) yields 2, 3 or 4. An empty or inverted range returns min,
        // and so does a range whose int subtraction overflows to a negative number.
        int range = max - min;

        if (range <= 0) {
            return min;
        }
        return min + random.nextInt(range);
    }

    /**
     * Computes the CRC32 checksum of a string.
     * NOT FOR SECURITY REASONS. Use something like sha256 for that
     * @param text The string to generate a checksum for. If the string is the same hopefully there should be the same checksum
     * @return A Checksum of the text string
     */
    public static int hashString(String text) {
        // crc is shared, so it must be reset first. Otherwise the result would also cover every
        // string hashed before.
        crc.reset();
        byte[] bytes = text.getBytes();
        crc.update(bytes, 0, bytes.length);
        // getValue holds an unsigned 32-bit value in a long. The cast keeps the low 32 bits, so
        // values above 2^31-1 come out negative.
        return (int)crc.getValue();
    }


    /**
     * Damped spring that moves value towards target. Damping and frequency may be passed to the
     * constructor.
     */
    static public class Spring {
        public float value;
        public float velocity;
        public float target;
        public float damping = 1.5f;
        public float frequency = 4.3982296f;

        public Spring() {}

        public Spring(float damping, float frequency) {
            this.damping = damping;
            this.frequency = frequency;
        }

        /**
         * Advances value and velocity one implicit step towards target
         * @param dt The deltaTime of an update
         */

        public void update(float dt) {
            // This is an implicit step that solves for the new value and velocity together. For
            // non-negative dt, damping and frequency the divisor a + kdt2 is at least 1. Example:
            // damping 0.5, frequency 1, dt 1, value 0, target 1 gives a 2, kdt2 1, new value 1/3
            // and new velocity 1/3.
            float a = 2 * dt * damping * frequency + 1;
            float kdt = frequency * frequency * dt;
            float kdt2 = dt * kdt;
            float invA = 1 / (a + kdt2);
            // Both new values depend on the state before the step. Writing value first and then
            // reading it for velocity would change the result.
            float oldValue = value;
            float oldVelocity = velocity;

            value = (a * oldValue + dt * oldVelocity + kdt2 * target) * invA;
            velocity = (oldVelocity + kdt * (target - oldValue)) * invA;
        }
    }

    /**
     * Clamps start into [min, max] and returns its relative position in that range
     * @return 0 at min, 1 at max
     */
    public static float inverseLerp(float start, float min, float max) {
        float clamped = MathUtils.clamp(start, min, max);
        // Example: min 10, max 20 and a point of 15 give 0.5. When min equals max the float
        // division is by zero and yields NaN or infinity, not an exception.
        return (clamped - min) / (max - min);
    }

    /**
     * This will nullify all static references. This is generally unnecessary in a well described
     * game, but the static references here could hang onto user or game data and prevent it from
     * being GC'd when it is unloaded.
     */
    public static void dispose() {
        // After this call, any method here that touches these fields throws NullPointerException
        // until init() runs again.
        contentManager = null;
        random = null;
        crc = null;
        tempVec1 = null;
        tempVec2 = null;
        tempVec3 = null;
        tempVec4 = null;
        tempVec5 = null;
        interpolations = null;
        defaultInterp = null;
    }

}
