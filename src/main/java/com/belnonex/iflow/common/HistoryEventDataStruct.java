package com.belnonex.iflow.common;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The data carried by a history event. Most events carry none (an empty byte array); a
 * sub-process completion carries the returned data items as a serialized Properties.
 */
public class HistoryEventDataStruct implements Serializable {

    /** Data item name to value; empty for an event without data. */
    private Properties data = new Properties();

    /** The event data held in the bytes of a history entry (null or empty: no data). */
    public static HistoryEventDataStruct convertFromByteArray(byte[] bytes) throws ServerOperationFailed {
        HistoryEventDataStruct hs = new HistoryEventDataStruct();
        // Mirrors convertToByteArray, which stores an event without data as zero bytes.
        if (bytes == null || bytes.length == 0) return hs;
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // The bytes must hold a serialized Properties. Anything else fails the cast and
            // becomes error 10070.
            hs.data = (Properties) ois.readObject();
            ois.close();
            return hs;
        } catch (Exception e) {
            // Every failure becomes 10070, with the cause kept.
            throw new ServerOperationFailed(10070, e);
        }
    }

    /** The bytes of a history entry holding hs; an event without data gives an empty array. */
    public static byte[] convertToByteArray(HistoryEventDataStruct hs) throws ServerOperationFailed {
        // Zero bytes instead of a serialized empty Properties. convertFromByteArray reads both
        // back as no data.
        if (hs.data.isEmpty()) return new byte[0];
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(hs.data);
            oos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            throw new ServerOperationFailed(10070, e);
        }
    }

    /** A HistoryEventData element with one DATAITEM (name, value) per entry. */
    public static Element convertToDom(Document doc, HistoryEventDataStruct hs) {
        Element root = doc.createElement("HistoryEventData");
        // Hashtable order, so the DATAITEM order is not fixed.
        Enumeration names = hs.data.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Element item = DOMUtils.createChildElement(doc, root, "DATAITEM");
            item.setAttribute("name", name);
            item.setAttribute("value", hs.data.getProperty(name));
        }
        return root;
    }

    public static HistoryEventDataStruct convertFromDomXML(Element root) {
        HistoryEventDataStruct hs = new HistoryEventDataStruct();
        Enumeration items = DOMUtils.getChildElements(root);
        while (items.hasMoreElements()) {
            Element item = (Element) items.nextElement();
            // Other child elements are ignored. A missing attribute reads as an empty string, and
            // a repeated name keeps its last value.
            if (item.getTagName().equals("DATAITEM")) hs.data.setProperty(item.getAttribute("name"), item.getAttribute("value"));
        }
        return hs;
    }

    /**
     * The history fields to read for the requested ones: the history id (field 0) first, since
     * history rows are paged by the id in their first field, then the others in the requested
     * order without repeats. {5, 0, 5} gives {0, 5}.
     */
    public static int[] getAdjustedFields(int[] fields) {
        // Keeps the first occurrence of each field, in insertion order. An empty request gives
        // {0}.
        LinkedHashSet adjusted = new LinkedHashSet();
        adjusted.add(Integer.valueOf(0));
        for (int i = 0; i < fields.length; i++) adjusted.add(Integer.valueOf(fields[i]));
        int[] result = new int[adjusted.size()];
        int n = 0;
        for (Iterator it = adjusted.iterator(); it.hasNext();) result[n++] = ((Integer) it.next()).intValue();
        return result;
    }
}
