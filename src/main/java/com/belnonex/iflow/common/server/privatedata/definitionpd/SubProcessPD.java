package com.belnonex.iflow.common.server.privatedata.definitionpd;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;

import java.io.Serializable;

/**
 * The private data of a sub-process (or remote sub-process) node: its data mapping, never null.
 * XML root SUBPROCESSPD (see DataMapping).
 */
public class SubProcessPD implements Serializable {

	/**
	 * Starts as an empty mapping, so getDataMapping never returns null; convertFromXML replaces it
	 * with the parsed one.
	 */
	private DataMapping dataMapping = new DataMapping();

	public DataMapping getDataMapping() {
		return dataMapping;
	}

	public static String convertToXML(SubProcessPD pd) throws PrivateDataException {
		// A null pd throws NullPointerException.
		return DataMapping.toXML("SUBPROCESSPD", pd.dataMapping);
	}

	public static SubProcessPD convertFromXML(String xml) throws PrivateDataException {
		SubProcessPD pd = new SubProcessPD();
		// This uses the same root tag convertToXML writes, so a written pd reads back.
		pd.dataMapping = DataMapping.fromXML(xml, "SUBPROCESSPD");
		return pd;
	}
}
