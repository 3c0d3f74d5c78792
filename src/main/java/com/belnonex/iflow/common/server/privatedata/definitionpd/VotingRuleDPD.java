package com.belnonex.iflow.common.server.privatedata.definitionpd;

import java.io.Serializable;

/**
 * One voting rule: the arrow chosen once its votes reach threshold. type says how threshold
 * counts: 0 majority, 1 percent of the voter pool, 2 absolute number of votes.
 */
public class VotingRuleDPD implements Serializable {

	public String arrowLabel;
	/**
	 * With type 1, a threshold of 60 means 60 percent of the voter pool.
	 */
	public int threshold;
	public int type;
}
