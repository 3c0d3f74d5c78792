package com.belnonex.iflow.common.server.privatedata.definitionpd;

import java.io.Serializable;

/**
 * One branch of a condition split: the arrow taken when the condition attribute compares with
 * comparisionValue by the operator comparisionOperandValue (0 ==, 1 !=, 2 &lt;, 3 &lt;=, 4 &gt;,
 * 5 &gt;=), or when no branch matches and isDefault is set. comparisionValue is a Boolean,
 * Integer, Float, Long, BigDecimal, Date or String.
 */
public class ConditionSplitBranchInfo implements Serializable {

	/**
	 * There is no constructor. A new branch has a null value, operator 0 and isDefault false.
	 */
	public Object comparisionValue;
	public int comparisionOperandValue;
	public String arrowLabel;
	public boolean isDefault;
}
