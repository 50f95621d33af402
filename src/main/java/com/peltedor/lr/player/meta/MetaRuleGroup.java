/*
 * Combines a serialized list of sub-rules, which may themselves be groups, under one operator into
 * a single result code. AND stops at the first false and OR at the first true. Sub-rules returning
 * RESULT_IGNORE count toward neither outcome.
 */
package com.peltedor.lr.player.meta;

import com.badlogic.gdx.utils.Array;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class MetaRuleGroup implements MetaRule {

	/**
	 * used to define default logical operation : used to combine all stats / items / sub group evaluation values 
	 */ 
	public static enum ConditionalOp {
		CONDITIONNALOP_NONE,
		CONDITIONNALOP_AND,
		CONDITIONNALOP_OR,
		CONDITIONNALOP_NOT, // not evaluated here : results in RESULT_IGNORE
		CONDITIONNALOP_FORCETRUE,
		CONDITIONNALOP_FORCEFALSE
	}
	
	public static final int CONDITIONAL_OP_NONE = ConditionalOp.CONDITIONNALOP_NONE.ordinal();
	public static final int CONDITIONAL_OP_AND = ConditionalOp.CONDITIONNALOP_AND.ordinal();
	public static final int CONDITIONAL_OP_OR = ConditionalOp.CONDITIONNALOP_OR.ordinal();
	public static final int CONDITIONAL_OP_NOT = ConditionalOp.CONDITIONNALOP_NOT.ordinal();
	public static final int CONDITIONAL_OP_FORCETRUE = ConditionalOp.CONDITIONNALOP_FORCETRUE.ordinal();
	public static final int CONDITIONAL_OP_FORCEFALSE = ConditionalOp.CONDITIONNALOP_FORCEFALSE.ordinal();
	
	@Serialize
	private int m_conditionnalOperator;
	
	@Serialize
	private Array<MetaRule> m_metaRuleArray;
	
	
	@Override
	public int evaluate() {
		
		// combine sub rule results
		if (m_conditionnalOperator == CONDITIONAL_OP_AND){
			// With AND, true needs no false and at least one non-ignored result. For example,
			// [IGNORE, TRUE] gives TRUE, while [IGNORE, IGNORE] or an empty list falls through to
			// IGNORE.
			boolean allIgnoredResults = true;
			for (MetaRule rule : m_metaRuleArray) {
				int ruleResult = rule.evaluate();
				if (ruleResult == RESULT_FALSE) return RESULT_FALSE;
				if (ruleResult != RESULT_IGNORE) allIgnoredResults = false;
			}
			if (!allIgnoredResults) return RESULT_TRUE;
			
		} else if (m_conditionnalOperator == CONDITIONAL_OP_OR){
			boolean allIgnoredResults = true;
			for (MetaRule rule : m_metaRuleArray) {
				int ruleResult = rule.evaluate();
				if (ruleResult == RESULT_TRUE) return RESULT_TRUE;
				if (ruleResult != RESULT_IGNORE) allIgnoredResults = false;
			}
			if (!allIgnoredResults) return RESULT_FALSE;
		} 
		
		// Reached for all-ignored or empty lists and for every operator other than AND or OR,
		// including NOT and both force operators.
		return RESULT_IGNORE;
	}
	
}
