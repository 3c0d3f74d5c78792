package com.belnonex.iflow.common.server.privatedata.definitionpd;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.server.privatedata.PrivateDataException;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The data mapping of a sub-process or chained-process node: DataMappingElements in order. It is
 * the whole content of those nodes' private data, whose XML form is
 * <pre>
 * &lt;SUBPROCESSPD&gt;
 *   &lt;MAPPING FROMTARGET="true"&gt;&lt;SOURCE&gt;a&lt;/SOURCE&gt;&lt;TARGET&gt;b&lt;/TARGET&gt;&lt;/MAPPING&gt;
 * &lt;/SUBPROCESSPD&gt;
 * </pre>
 * (root CHAINEDPROCESSPD for a chained process).
 */
public class DataMapping implements Serializable {

	private static DebugLog dLog = new DebugLog("DataMapping");

	/**
	 * Order is kept in the XML, one MAPPING per element.
	 */
	private Vector dataMappingElements = new Vector();

	/** The DataMappingElements, in order; the vector is the mapping's own, so adding to it adds a pair. */
	public Vector getDataMappingElements() {
		return dataMappingElements;
	}

	/**
	 * The caller chooses the root tag, SUBPROCESSPD or CHAINEDPROCESSPD. fromXML must then be
	 * given the same one.
	 */
	static String toXML(String rootTag, DataMapping dataMap) throws PrivateDataException {
		try {
			Document doc = DOMUtils.createDocument(rootTag);
			Element root = doc.getDocumentElement();
			for (int i = 0; i < dataMap.dataMappingElements.size(); i++) {
				DataMappingElement dme = (DataMappingElement) dataMap.dataMappingElements.elementAt(i);
				Element mele = DOMUtils.createChildElement(doc, root, "MAPPING");
				// FROMTARGET is always written, so a missing attribute only occurs in XML made
				// elsewhere.
				mele.setAttribute("FROMTARGET", String.valueOf(dme.fromTarget));
				// A null name is left out and read back as null.
				if (dme.sourceDataSetElementName != null)
					DOMUtils.createChildElement(doc, mele, "SOURCE", dme.sourceDataSetElementName);
				if (dme.targetDataSetElementName != null)
					DOMUtils.createChildElement(doc, mele, "TARGET", dme.targetDataSetElementName);
			}
			return DOMUtils.convertDomToString(doc);
		} catch (Exception e) {
			PrivateDataException pde = new PrivateDataException(10431, e);
			dLog.prn(0, "toXML: " + pde.getMessage());
			throw pde;
		}
	}

	/** Reads the mapping from xml, whose root must be rootTag. */
	static DataMapping fromXML(String xml, String rootTag) throws PrivateDataException {
		try {
			Element root = DOMUtils.convertStringToDom(xml);
			// The two root tags are not interchangeable. A mismatch fails with 10421.
			if (!root.getTagName().equals(rootTag))
				throw new PrivateDataException(10421, root.getTagName());
			DataMapping dataMap = new DataMapping();
			Enumeration mappings = DOMUtils.getChildElements(root);
			while (mappings.hasMoreElements()) {
				Element mele = (Element) mappings.nextElement();
				// Only MAPPING children are allowed here. Unknown tags inside a MAPPING are
				// ignored.
				if (!mele.getTagName().equals("MAPPING"))
					throw new PrivateDataException(10421, mele.getTagName());
				DataMappingElement dme = new DataMappingElement();
				// A missing or unrecognised value gives false.
				dme.fromTarget = Boolean.valueOf(mele.getAttribute("FROMTARGET")).booleanValue();
				Enumeration names = DOMUtils.getChildElements(mele);
				while (names.hasMoreElements()) {
					Element nele = (Element) names.nextElement();
					if (nele.getTagName().equals("SOURCE"))
						dme.sourceDataSetElementName = DOMUtils.textValueOf(nele, true);
					else if (nele.getTagName().equals("TARGET"))
						dme.targetDataSetElementName = DOMUtils.textValueOf(nele, true);
				}
				dataMap.dataMappingElements.addElement(dme);
			}
			return dataMap;
		} catch (PrivateDataException e) {
			dLog.prn(0, "fromXML: " + e.getMessage());
			throw e;
		} catch (Exception e) {
			PrivateDataException pde = new PrivateDataException(10421, e);
			dLog.prn(0, "fromXML: " + pde.getMessage());
			throw pde;
		}
	}
}
