/*
 * Contract for a rule evaluated against current meta state, returning one of the int codes below;
 * these are EvaluateResult ordinals, so their values follow the enum order.
 */
package com.peltedor.lr.player.meta;

public interface MetaRule {
	public static enum EvaluateResult {
		EVALUATERESULT_NONE,
		EVALUATERESULT_IGNORE,
		EVALUATERESULT_TRUE,
		EVALUATERESULT_FALSE
	}
	
	// results values as int
	public static final int RESULT_NONE = EvaluateResult.EVALUATERESULT_NONE.ordinal();
	public static final int RESULT_IGNORE = EvaluateResult.EVALUATERESULT_IGNORE.ordinal();
	public static final int RESULT_TRUE = EvaluateResult.EVALUATERESULT_TRUE.ordinal();
	public static final int RESULT_FALSE = EvaluateResult.EVALUATERESULT_FALSE.ordinal();
	
	
	public int evaluate();
}
