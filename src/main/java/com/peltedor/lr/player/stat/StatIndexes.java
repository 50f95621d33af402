/*
 * Defines numeric indexes for player statistics, how each stat is merged, per-stat bit flags and
 * set strategies. Each enum is paired with int constants read from its ordinals, so a stat can
 * index a flat array and several flags can be OR-ed into one int. The order of enum entries
 * decides every number: the constants are computed from ordinal() when the class initialises.
 * Reordering or inserting an entry renumbers every later constant, and any array or saved value
 * keyed by the old numbers would then point at a different stat.
 */
package com.peltedor.lr.player.stat;

public class StatIndexes
{
	/**
	 * Entry order fixes each stat's index, counting from 0: STAT_NONE is 0, STAT_COINS_TOTAL is 1
	 * and STAT_DIAMS_TOTAL is 5. A new stat placed just before STAT_MAX leaves every existing
	 * index unchanged.
	 */
	public static enum StatType
    {
        /**
         * Holds index 0, so an int left at its default value of 0 maps to no real stat.
         */
        STAT_NONE,
        STAT_COINS_TOTAL,
		STAT_COINS_L1_TOTAL,
		STAT_COINS_L2_TOTAL,
		STAT_COINS_L3_TOTAL,
        STAT_DIAMS_TOTAL,
        STAT_DIAMS_L1_TOTAL,
        STAT_DIAMS_L2_TOTAL,
        STAT_DIAMS_L3_TOTAL,
        STAT_SHIELD_TOTAL,
        STAT_STAR_TOTAL,
        STAT_WINWORLD_TIME,
        STAT_PLAYTIME_TOTAL,
        STAT_WINWORLD_DIST,
        STAT_RETRY_TOTAL,
        STAT_DEATH_TOTAL,
        STAT_JUMP_TOTAL,
        STAT_DASH_TOTAL,
        STAT_FLIP_TOTAL,
        STAT_CHANGESIZE_TOTAL,
        STAT_TELEPORT_TOTAL,
        STAT_WINWORLD_TOTAL,
        STAT_CANCEL_TOTAL,
        STAT_COINMAGNET_TOTAL,
        STAT_TUBE_TOTAL,
        STAT_PILS_TOTAL,
        STAT_PILS_L1_TOTAL,
        STAT_PILS_L2_TOTAL,
        STAT_KEY_TOTAL,
        STAT_KEY_L1_TOTAL,
        STAT_KEY_L2_TOTAL,
        STAT_SWITCH_TOTAL,
        STAT_INSTANTFLIP_TOTAL,
        STAT_PAUSED_TOTAL,
        STAT_PAUSEMENU_TOTAL,
        STAT_COINSHOWER_TOTAL,
        STAT_CURRENCY_TOTAL,
        STAT_SCORE_TOTAL,
        STAT_SCORE_MAX,
        STAT_DIAMS_MAX,
        STAT_COINS_MAX,    
        STAT_RETRY_MIN,
		STAT_DIAMS_L1_MAX,
		STAT_DIAMS_L2_MAX,
		STAT_DIAMS_L3_MAX,
		STAT_COMPLETION_PERCENT_TOTAL,
        STAT_COMPLETION_PERCENT_MAX,
		STAT_WORLD_UNSEALED_TOTAL,
		STAT_WORLD_UNLOCKED_TOTAL,
		STAT_CHAR_UNSEALED_TOTAL,
		STAT_CHAR_UNLOCKED_TOTAL,
        /**
         * Sentinel after the last real stat; its ordinal, 51, equals the number of entries before
         * it, STAT_NONE included.
         */
        STAT_MAX        
    }

    /**
     * These are static final but set by a method call, so they are not compile-time constants and
     * cannot be used as case labels in a switch.
     */
    public final static int statNone = StatIndexes.StatType.STAT_NONE.ordinal();
    public final static int statCoinsTotal = StatIndexes.StatType.STAT_COINS_TOTAL.ordinal();
    public final static int statCoinsL1Total = StatIndexes.StatType.STAT_COINS_L1_TOTAL.ordinal();
	public final static int statCoinsL2Total = StatIndexes.StatType.STAT_COINS_L2_TOTAL.ordinal();
	public final static int statCoinsL3Total = StatIndexes.StatType.STAT_COINS_L3_TOTAL.ordinal();
	
    public final static int statDiamsTotal = StatIndexes.StatType.STAT_DIAMS_TOTAL.ordinal();
    public final static int statDiamsL1Total = StatIndexes.StatType.STAT_DIAMS_L1_TOTAL.ordinal();
    public final static int statDiamsL2Total = StatIndexes.StatType.STAT_DIAMS_L2_TOTAL.ordinal();
    public final static int statDiamsL3Total = StatIndexes.StatType.STAT_DIAMS_L3_TOTAL.ordinal();
    public final static int statShieldTotal = StatIndexes.StatType.STAT_SHIELD_TOTAL.ordinal();
    public final static int statStarTotal = StatIndexes.StatType.STAT_STAR_TOTAL.ordinal();
    public final static int statWinworldTime = StatIndexes.StatType.STAT_WINWORLD_TIME.ordinal();
    public final static int statPlaytimeTotal = StatIndexes.StatType.STAT_PLAYTIME_TOTAL.ordinal();
    public final static int statWinworldDist = StatIndexes.StatType.STAT_WINWORLD_DIST.ordinal();
    public final static int statRetryTotal = StatIndexes.StatType.STAT_RETRY_TOTAL.ordinal();
    public final static int statDeathTotal = StatIndexes.StatType.STAT_DEATH_TOTAL.ordinal();
    public final static int statJumpTotal = StatIndexes.StatType.STAT_JUMP_TOTAL.ordinal();
    public final static int statDashTotal = StatIndexes.StatType.STAT_DASH_TOTAL.ordinal();
    public final static int statFlipTotal = StatIndexes.StatType.STAT_FLIP_TOTAL.ordinal();
    public final static int statChangesizeTotal = StatIndexes.StatType.STAT_CHANGESIZE_TOTAL.ordinal();
    public final static int statTeleportTotal = StatIndexes.StatType.STAT_TELEPORT_TOTAL.ordinal();
    public final static int statWinworldTotal = StatIndexes.StatType.STAT_WINWORLD_TOTAL.ordinal();
    public final static int statCancelTotal = StatIndexes.StatType.STAT_CANCEL_TOTAL.ordinal();
    public final static int statCoinmagnetTotal = StatIndexes.StatType.STAT_COINMAGNET_TOTAL.ordinal();
    public final static int statTubeTotal = StatIndexes.StatType.STAT_TUBE_TOTAL.ordinal();
    public final static int statPilsTotal = StatIndexes.StatType.STAT_PILS_TOTAL.ordinal();
    public final static int statPilsL1Total = StatIndexes.StatType.STAT_PILS_L1_TOTAL.ordinal();
    public final static int statPilsL2Total = StatIndexes.StatType.STAT_PILS_L2_TOTAL.ordinal();
    public final static int statKeyTotal = StatIndexes.StatType.STAT_KEY_TOTAL.ordinal();
    public final static int statKeyL1Total = StatIndexes.StatType.STAT_KEY_L1_TOTAL.ordinal();
    public final static int statKeyL2Total = StatIndexes.StatType.STAT_KEY_L2_TOTAL.ordinal();
    public final static int statSwitchTotal = StatIndexes.StatType.STAT_SWITCH_TOTAL.ordinal();
    public final static int statInstantflipTotal = StatIndexes.StatType.STAT_INSTANTFLIP_TOTAL.ordinal();
    public final static int statPausedTotal = StatIndexes.StatType.STAT_PAUSED_TOTAL.ordinal();
    public final static int statPausemenuTotal = StatIndexes.StatType.STAT_PAUSEMENU_TOTAL.ordinal();
    public final static int statCoinshowerTotal = StatIndexes.StatType.STAT_COINSHOWER_TOTAL.ordinal();
    public final static int statCurrencyTotal = StatIndexes.StatType.STAT_CURRENCY_TOTAL.ordinal();
    public final static int statScoreTotal = StatIndexes.StatType.STAT_SCORE_TOTAL.ordinal();
    public final static int statScoreMax = StatIndexes.StatType.STAT_SCORE_MAX.ordinal();
    public final static int statDiamsMax = StatIndexes.StatType.STAT_DIAMS_MAX.ordinal();
    public final static int statCoinsMax = StatIndexes.StatType.STAT_COINS_MAX.ordinal();	
    public final static int statRetryMin = StatIndexes.StatType.STAT_RETRY_MIN.ordinal();
	
	public final static int statDiamsL1Max = StatIndexes.StatType.STAT_DIAMS_L1_MAX.ordinal();
	public final static int statDiamsL2Max = StatIndexes.StatType.STAT_DIAMS_L2_MAX.ordinal();
	public final static int statDiamsL3Max = StatIndexes.StatType.STAT_DIAMS_L3_MAX.ordinal();
	public final static int statCompletionPercentTotal = StatIndexes.StatType.STAT_COMPLETION_PERCENT_TOTAL.ordinal();
    public final static int statCompletionPercentMax = StatIndexes.StatType.STAT_COMPLETION_PERCENT_MAX.ordinal();
	public final static int statWorldUnsealedTotal = StatIndexes.StatType.STAT_WORLD_UNSEALED_TOTAL.ordinal();
	public final static int statWorldUnlockedTotal = StatIndexes.StatType.STAT_WORLD_UNLOCKED_TOTAL.ordinal();
	public final static int statCharUnsealedTotal = StatIndexes.StatType.STAT_CHAR_UNSEALED_TOTAL.ordinal();
	public final static int statCharUnlockedTotal = StatIndexes.StatType.STAT_CHAR_UNLOCKED_TOTAL.ordinal();
	
    /**
     * Equals 51, so an array of length statMax has one slot for every index from statNone to
     * statCharUnlockedTotal.
     */
    public final static int statMax = StatIndexes.StatType.STAT_MAX.ordinal();
    
    /**
     * Numbered 0 to 4 in this order; the constants below keep these ordinals as plain values, not
     * bits, so one int holds one behavior rather than a combination.
     */
    public static enum StatBehavior
    {
        BEHAVIOR_NONE,
        BEHAVIOR_KEEPSUM,
        BEHAVIOR_KEEPMAX,
        BEHAVIOR_KEEPMIN,
        BEHAVIOR_KEEPNEWEST
    }

    /**
     * behaviorNone is 0, like statNone and setstrategySkipall, so a bare 0 does not by itself show
     * which kind of index it holds.
     */
    public final static int behaviorNone = StatBehavior.BEHAVIOR_NONE.ordinal();
    public final static int behaviorKeepsum = StatBehavior.BEHAVIOR_KEEPSUM.ordinal();
    public final static int behaviorKeepmax = StatBehavior.BEHAVIOR_KEEPMAX.ordinal();
    public final static int behaviorKeepmin = StatBehavior.BEHAVIOR_KEEPMIN.ordinal();
    public final static int behaviorKeepnewest = StatBehavior.BEHAVIOR_KEEPNEWEST.ordinal();

    /**
     * Each ordinal here becomes a bit position in the constants below.
     */
    public static enum StatFlag
    {
        FLAG_ISENABLED,
        FLAG_RESET_FAILRETRY,
        FLAG_RESET_PAUSERETRY,
        FLAG_RESET_WINRETRY,
        FLAG_ISDIRTY,
    }

    /**
     * Bit values are 1, 2, 4, 8 and 16 in enum order; a stat that is enabled and dirty holds 1 |
     * 16 = 17 and is tested with (flags & flagIsdirty) != 0. Java masks int shift counts to five
     * bits, so an entry with ordinal 32 would give 1 << 32 = 1 and share flagIsenabled's bit.
     */
    public final static int flagIsenabled = 1 << StatFlag.FLAG_ISENABLED.ordinal();
    public final static int flagResetFailretry = 1 << StatFlag.FLAG_RESET_FAILRETRY.ordinal();
    public final static int flagResetPauseretry = 1 << StatFlag.FLAG_RESET_PAUSERETRY.ordinal();
    public final static int flagResetWinretry = 1 << StatFlag.FLAG_RESET_WINRETRY.ordinal();
    public final static int flagIsdirty = 1 << StatFlag.FLAG_ISDIRTY.ordinal();

    /**
     * Ordinals 0 and 1, kept as plain ints like the behaviors, not as bit masks.
     */
    public static enum SetStrategy
    {
        SETSTRATEGY_SKIPALL,
        SETSTRATEGY_FORCEALL,
    }

    public final static int setstrategySkipall = SetStrategy.SETSTRATEGY_SKIPALL.ordinal();
    public final static int setstrategyForceall = SetStrategy.SETSTRATEGY_FORCEALL.ordinal();
}
