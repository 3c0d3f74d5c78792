package com.belnonex.iflow.common.server.privatedata.definitionpd;

import java.io.Serializable;

/**
 * One pair of a data mapping: a data item of the source (calling) process and one of the target
 * (sub or chained) process. fromTarget marks a pair whose value comes back from the target.
 */
public class DataMappingElement implements Serializable {

	public String sourceDataSetElementName;
	public String targetDataSetElementName;
	/**
	 * Defaults to false, so a new pair carries no value back from the target.
	 */
	public boolean fromTarget;
}
