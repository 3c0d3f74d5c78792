package com.belnonex.iflow.common.server.privatedata.definitionpd;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;

import java.io.Serializable;

/**
 * The private data of a chained-process node: its data mapping, never null. XML root
 * CHAINEDPROCESSPD (see DataMapping).
 */
public class ChainedProcessPD implements Serializable {

	/**
	 * Set here and replaced only as a whole by convertFromXML, so it is never null.
	 */
	private DataMapping dataMapping = new DataMapping();

	public DataMapping getDataMapping() {
		return dataMapping;
	}

	public static String convertToXML(ChainedProcessPD pd) throws PrivateDataException {
		return DataMapping.toXML("CHAINEDPROCESSPD", pd.dataMapping);
	}

	public static ChainedProcessPD convertFromXML(String xml) throws PrivateDataException {
		ChainedProcessPD pd = new ChainedProcessPD();
		// The root must be CHAINEDPROCESSPD. A SUBPROCESSPD text fails with 10421.
		pd.dataMapping = DataMapping.fromXML(xml, "CHAINEDPROCESSPD");
		return pd;
	}
}
