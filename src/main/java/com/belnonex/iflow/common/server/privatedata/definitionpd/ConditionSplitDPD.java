package com.belnonex.iflow.common.server.privatedata.definitionpd;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.server.privatedata.PrivateDataException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The private data of a condition split node: the data item the branches test and the branches
 * in order. Its XML form keeps the type of each comparison value (a Date as epoch milliseconds):
 * <pre>
 * &lt;CONDITIONSPLITDPD&gt;
 *   &lt;CONDITIONATTRIBUTE&gt;amount&lt;/CONDITIONATTRIBUTE&gt;
 *   &lt;BRANCH OPERAND="2" DEFAULT="false" VALUETYPE="Integer"&gt;
 *     &lt;ARROWLABEL&gt;small&lt;/ARROWLABEL&gt;&lt;VALUE&gt;100&lt;/VALUE&gt;
 *   &lt;/BRANCH&gt;
 * &lt;/CONDITIONSPLITDPD&gt;
 * </pre>
 */
public class ConditionSplitDPD implements Serializable {

	private static DebugLog dLog = new DebugLog("ConditionSplitDPD");

	private String conditionAttribute;
	/**
	 * The vector order is the branch order and is kept through the XML.
	 */
	private Vector branchInfos = new Vector();

	public ConditionSplitDPD(String conditionAttribute) {
		this.conditionAttribute = conditionAttribute;
	}

	public String getConditionAttribute() {
		return conditionAttribute;
	}

	/** The ConditionSplitBranchInfos, in order; the vector is this object's own. */
	public Vector getAllBranchInfos() {
		return branchInfos;
	}

	public static String convertToXML(ConditionSplitDPD dpd) throws PrivateDataException {
		try {
			Document doc = DOMUtils.createDocument("CONDITIONSPLITDPD");
			Element root = doc.getDocumentElement();
			// A null attribute is left out. Reading then keeps the null passed to the constructor.
			if (dpd.conditionAttribute != null)
				DOMUtils.createChildElement(doc, root, "CONDITIONATTRIBUTE", dpd.conditionAttribute);
			for (int i = 0; i < dpd.branchInfos.size(); i++) {
				ConditionSplitBranchInfo bi = (ConditionSplitBranchInfo) dpd.branchInfos.elementAt(i);
				Element bele = DOMUtils.createChildElement(doc, root, "BRANCH");
				bele.setAttribute("OPERAND", Integer.toString(bi.comparisionOperandValue));
				bele.setAttribute("DEFAULT", String.valueOf(bi.isDefault));
				if (bi.arrowLabel != null)
					DOMUtils.createChildElement(doc, bele, "ARROWLABEL", bi.arrowLabel);
				if (bi.comparisionValue != null) {
					Object value = bi.comparisionValue;
					String type;
					// toString output is what typedValue parses back. A BigDecimal may come out as
					// "1E+3", which new BigDecimal reads back to the same value.
					String text = value.toString();
					if (value instanceof Date) {
						type = "Date";
						// Stored as epoch milliseconds, so the text depends on no zone or locale.
						text = Long.toString(((Date) value).getTime());
					} else if (value instanceof Boolean)
						type = "Boolean";
					else if (value instanceof Integer)
						type = "Integer";
					else if (value instanceof Float)
						type = "Float";
					else if (value instanceof Long)
						type = "Long";
					else if (value instanceof BigDecimal)
						type = "BigDecimal";
					else if (value instanceof String)
						type = "String";
					else
						throw new PrivateDataException(10431, "comparison value of type " + value.getClass().getName());
					bele.setAttribute("VALUETYPE", type);
					DOMUtils.createChildElement(doc, bele, "VALUE", text);
				}
			}
			return DOMUtils.convertDomToString(doc);
		} catch (PrivateDataException e) {
			dLog.prn(0, "convertToXML: " + e.getMessage());
			throw e;
		} catch (Exception e) {
			PrivateDataException pde = new PrivateDataException(10431, e);
			dLog.prn(0, "convertToXML: " + pde.getMessage());
			throw pde;
		}
	}

	public static ConditionSplitDPD convertFromXML(String xml) throws PrivateDataException {
		try {
			Element root = DOMUtils.convertStringToDom(xml);
			if (!root.getTagName().equals("CONDITIONSPLITDPD"))
				throw new PrivateDataException(10404, root.getTagName());
			ConditionSplitDPD dpd = new ConditionSplitDPD(null);
			Enumeration children = DOMUtils.getChildElements(root);
			while (children.hasMoreElements()) {
				Element ele = (Element) children.nextElement();
				if (ele.getTagName().equals("CONDITIONATTRIBUTE")) {
					dpd.conditionAttribute = DOMUtils.textValueOf(ele, true);
				} else if (ele.getTagName().equals("BRANCH")) {
					ConditionSplitBranchInfo bi = new ConditionSplitBranchInfo();
					// OPERAND is required. A missing attribute reads as "" and parseInt throws,
					// which becomes 10404.
					bi.comparisionOperandValue = Integer.parseInt(ele.getAttribute("OPERAND"));
					// Anything but "true" (in any case), including a missing attribute, gives
					// false.
					bi.isDefault = Boolean.valueOf(ele.getAttribute("DEFAULT")).booleanValue();
					Enumeration values = DOMUtils.getChildElements(ele);
					while (values.hasMoreElements()) {
						Element vele = (Element) values.nextElement();
						if (vele.getTagName().equals("ARROWLABEL"))
							bi.arrowLabel = DOMUtils.textValueOf(vele, true);
						else if (vele.getTagName().equals("VALUE"))
							bi.comparisionValue = typedValue(ele.getAttribute("VALUETYPE"), DOMUtils.textValueOf(vele, true));
					}
					dpd.branchInfos.addElement(bi);
				} else {
					// Unknown tags are refused at the top level, but ignored inside a BRANCH.
					throw new PrivateDataException(10404, ele.getTagName());
				}
			}
			return dpd;
		} catch (PrivateDataException e) {
			dLog.prn(0, "convertFromXML: " + e.getMessage());
			throw e;
		} catch (Exception e) {
			PrivateDataException pde = new PrivateDataException(10404, e);
			dLog.prn(0, "convertFromXML: " + pde.getMessage());
			throw pde;
		}
	}

	private static Object typedValue(String type, String text) throws PrivateDataException {
		if (type.equals("Boolean"))
			return Boolean.valueOf(text);
		if (type.equals("Integer"))
			return Integer.valueOf(text);
		if (type.equals("Float"))
			return Float.valueOf(text);
		if (type.equals("Long"))
			return Long.valueOf(text);
		if (type.equals("BigDecimal"))
			return new BigDecimal(text);
		if (type.equals("Date"))
			return new Date(Long.parseLong(text));
		if (type.equals("String"))
			return text;
		// Only the seven names written by convertToXML are accepted.
		throw new PrivateDataException(10404, "VALUETYPE=" + type);
	}
}
