package com.belnonex.iflow.common.server.privatedata.instancepd;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.server.privatedata.PrivateDataException;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instance private data of an AND-join: the incoming arrow instances that have fired in the
 * current round. Stored as UTF-8 XML:
 * &lt;ANDJOINIPD&gt;&lt;HANDLEDARROWINSTANCES arrowid="n"/&gt;...&lt;/ANDJOINIPD&gt;
 */
public class AndJoinIPD {

    private static DebugLog dLog = new DebugLog("AndJoinIPD");

    /** Ids (Long) of the arrow instances handled so far, each once. */
    public Vector arrowsHandled = new Vector();

    /**
     * Adding an id that is already there does nothing, so each id is held once. The contains check
     * is a linear scan.
     */
    public void addHandled(long arrowInstanceId) {
        Long id = Long.valueOf(arrowInstanceId);
        if (!arrowsHandled.contains(id)) arrowsHandled.addElement(id);
    }

    /** True when every id of arrowIds has been handled. */
    public boolean isAllHandled(long[] arrowIds) {
        for (int i = 0; i < arrowIds.length; i++) {
            if (!arrowsHandled.contains(Long.valueOf(arrowIds[i]))) return false;
        }
        return true;
    }

    public static String convertToXML(AndJoinIPD ipd) throws PrivateDataException {
        try {
            Document doc = DOMUtils.createDocument("ANDJOINIPD");
            Enumeration ids = ipd.arrowsHandled.elements();
            while (ids.hasMoreElements()) {
                Element ele = DOMUtils.createChildElement(doc, doc.getDocumentElement(), "HANDLEDARROWINSTANCES");
                // Each Long is written as its decimal text, which parseLong reads back.
                ele.setAttribute("arrowid", ids.nextElement().toString());
            }
            return DOMUtils.convertDomToString(doc);
        } catch (Exception e) {
            // Any failure, such as a non-Long element in arrowsHandled, is reported as 10431 with
            // its cause.
            PrivateDataException pde = new PrivateDataException(10431, e);
            dLog.prn(0, "convertToXML: " + pde.getMessage());
            throw pde;
        }
    }

    /** The AndJoinIPD held by xml (returned as Object, like the other private data readers). */
    public static Object convertFromXML(String xml) throws PrivateDataException {
        try {
            Element root = DOMUtils.convertStringToDom(xml);
            // A wrong root fails with 10203 and the tag found.
            if (!root.getTagName().equals("ANDJOINIPD")) throw new PrivateDataException(10203, root.getTagName());
            AndJoinIPD ipd = new AndJoinIPD();
            Enumeration children = DOMUtils.getChildElements(root);
            while (children.hasMoreElements()) {
                Element ele = (Element) children.nextElement();
                // Other child tags are skipped. Repeated ids collapse through addHandled. A
                // missing or non-numeric arrowid becomes 10203.
                if (ele.getTagName().equals("HANDLEDARROWINSTANCES")) ipd.addHandled(Long.parseLong(ele.getAttribute("arrowid")));
            }
            return ipd;
        } catch (PrivateDataException e) {
            // Rethrown unwrapped, so the root-tag error keeps its code and text.
            dLog.prn(0, "convertFromXML: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            PrivateDataException pde = new PrivateDataException(10203, e);
            dLog.prn(0, "convertFromXML: " + pde.getMessage());
            throw pde;
        }
    }
}
