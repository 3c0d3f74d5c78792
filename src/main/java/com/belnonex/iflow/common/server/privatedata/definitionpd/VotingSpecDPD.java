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
 * The private data of a voting activity: when the rules are evaluated (101 at every vote, 102
 * once everybody has responded), the rules (VotingRuleDPDs) in evaluation order, and the choice
 * taken when no rule wins. XML form:
 * <pre>
 * &lt;VOTINGSPECDPD EVALUATERULESMODE="101"&gt;
 *   &lt;DEFAULTCHOICE&gt;reject&lt;/DEFAULTCHOICE&gt;
 *   &lt;RULE THRESHOLD="60" TYPE="1"&gt;&lt;ARROWLABEL&gt;approve&lt;/ARROWLABEL&gt;&lt;/RULE&gt;
 * &lt;/VOTINGSPECDPD&gt;
 * </pre>
 */
public class VotingSpecDPD implements Serializable {

	private static DebugLog dLog = new DebugLog("VotingSpecDPD");

	public int evaluateRulesMode;
	public Vector votingRuleVec = new Vector();
	public String defaultChoice;

	public static String convertToXML(VotingSpecDPD spec) throws PrivateDataException {
		try {
			Document doc = DOMUtils.createDocument("VOTINGSPECDPD");
			Element root = doc.getDocumentElement();
			root.setAttribute("EVALUATERULESMODE", Integer.toString(spec.evaluateRulesMode));
			// A null default choice writes no DEFAULTCHOICE element, so it reads back as null.
			if (spec.defaultChoice != null)
				DOMUtils.createChildElement(doc, root, "DEFAULTCHOICE", spec.defaultChoice);
			// Rules are written in vector order and read back in document order, so evaluation
			// order survives a round trip.
			for (int i = 0; i < spec.votingRuleVec.size(); i++) {
				VotingRuleDPD rule = (VotingRuleDPD) spec.votingRuleVec.elementAt(i);
				Element rele = DOMUtils.createChildElement(doc, root, "RULE");
				rele.setAttribute("THRESHOLD", Integer.toString(rule.threshold));
				rele.setAttribute("TYPE", Integer.toString(rule.type));
				// A null label writes no ARROWLABEL, so the rule reads back with a null label.
				if (rule.arrowLabel != null)
					DOMUtils.createChildElement(doc, rele, "ARROWLABEL", rule.arrowLabel);
			}
			return DOMUtils.convertDomToString(doc);
		} catch (Exception e) {
			PrivateDataException pde = new PrivateDataException(10431, e);
			dLog.prn(0, "convertToXML: " + pde.getMessage());
			throw pde;
		}
	}

	public static VotingSpecDPD convertFromXML(String xml) throws PrivateDataException {
		try {
			Element root = DOMUtils.convertStringToDom(xml);
			if (!root.getTagName().equals("VOTINGSPECDPD"))
				throw new PrivateDataException(10470, root.getTagName());
			VotingSpecDPD spec = new VotingSpecDPD();
			// A missing or non-numeric attribute makes parseInt throw, which is reported as 10470.
			spec.evaluateRulesMode = Integer.parseInt(root.getAttribute("EVALUATERULESMODE"));
			Enumeration children = DOMUtils.getChildElements(root);
			while (children.hasMoreElements()) {
				Element ele = (Element) children.nextElement();
				// If there are several DEFAULTCHOICE elements, the last one wins.
				if (ele.getTagName().equals("DEFAULTCHOICE")) {
					spec.defaultChoice = DOMUtils.textValueOf(ele, true);
				} else if (ele.getTagName().equals("RULE")) {
					VotingRuleDPD rule = new VotingRuleDPD();
					rule.threshold = Integer.parseInt(ele.getAttribute("THRESHOLD"));
					rule.type = Integer.parseInt(ele.getAttribute("TYPE"));
					// Children of RULE other than ARROWLABEL are ignored, unlike unknown children
					// of the root. If there are several labels, the last one wins.
					Enumeration labels = DOMUtils.getChildElements(ele);
					while (labels.hasMoreElements()) {
						Element lele = (Element) labels.nextElement();
						if (lele.getTagName().equals("ARROWLABEL"))
							rule.arrowLabel = DOMUtils.textValueOf(lele, true);
					}
					spec.votingRuleVec.addElement(rule);
				} else {
					// One unknown child tag fails the whole read.
					throw new PrivateDataException(10470, ele.getTagName());
				}
			}
			return spec;
		} catch (PrivateDataException e) {
			dLog.prn(0, "convertFromXML: " + e.getMessage());
			throw e;
		} catch (Exception e) {
			PrivateDataException pde = new PrivateDataException(10470, e);
			dLog.prn(0, "convertFromXML: " + pde.getMessage());
			throw pde;
		}
	}
}
