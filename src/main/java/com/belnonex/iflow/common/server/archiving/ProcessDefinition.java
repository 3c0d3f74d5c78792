package com.belnonex.iflow.common.server.archiving;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts a plan (ProcessDefinitionStruct with its activities, arrows, timers, triggers, data
 * set and custom fields) to XML and back. Every public field of a struct becomes a child
 * element of the same name: numbers, booleans and texts as text, byte arrays in Base64, arrays
 * as ITEM children, structs as nested elements; a null value is marked null="true".
 */
public class ProcessDefinition {

    private static DebugLog dLog = new DebugLog("ProcessDefinition");

    /** The package of the structs a plan is made of. */
    private static final Package STRUCTS = ProcessDefinitionStruct.class.getPackage();

    public static String convertToXML(ProcessDefinitionStruct pds) throws PrivateDataException {
        try {
            Document doc = DOMUtils.createDocument();
            doc.appendChild(convertToDom(doc, pds));
            return DOMUtils.convertDomToString(doc);
        } catch (PrivateDataException e) {
            throw e;
        } catch (Exception e) {
            throw failed(10431, e);
        }
    }

    /** The PROCESSDEFINITION element of pds, not yet attached to doc. */
    public static Element convertToDom(Document doc, ProcessDefinitionStruct pds) throws PrivateDataException {
        try {
            Element root = doc.createElement("PROCESSDEFINITION");
            writeValue(doc, root, pds);
            return root;
        } catch (Exception e) {
            throw failed(10431, e);
        }
    }

    public static ProcessDefinitionStruct convertFromXML(String xml) throws PrivateDataException {
        try {
            Element root = DOMUtils.convertStringToDom(xml);
            // A wrong root ends up as error 10212 through the catch below.
            if (!root.getTagName().equals("PROCESSDEFINITION")) throw new IllegalArgumentException(root.getTagName());
            return (ProcessDefinitionStruct) readValue(root, ProcessDefinitionStruct.class);
        } catch (Exception e) {
            throw failed(10212, e);
        }
    }

    private static void writeValue(Document doc, Element ele, Object value) throws Exception {
        if (value == null) {
            // The element is still written, so reading can tell null apart from an empty string or
            // an empty array.
            ele.setAttribute("null", "true");
            return;
        }
        Class type = value.getClass();
        // Must be checked before isArray. Otherwise every byte would be written as its own ITEM.
        if (type == byte[].class) {
            ele.appendChild(doc.createTextNode(Base64.getEncoder().encodeToString((byte[]) value)));
        } else if (type.isArray()) {
            // Each element gets its own ITEM, and a null element gets null="true" on its ITEM.
            for (int i = 0; i < Array.getLength(value); i++) {
                writeValue(doc, DOMUtils.createChildElement(doc, ele, "ITEM"), Array.get(value, i));
            }
        } else if (type == String.class || type == Boolean.class || value instanceof Number) {
            ele.appendChild(doc.createTextNode(value.toString()));
        } else {
            // The tag name is the field name, and readValue finds the field by tag. Renaming a
            // field makes older XML unreadable.
            Field[] fields = structFields(type);
            for (int i = 0; i < fields.length; i++) {
                writeValue(doc, DOMUtils.createChildElement(doc, ele, fields[i].getName()), fields[i].get(value));
            }
        }
    }

    private static Object readValue(Element ele, Class type) throws Exception {
        // getAttribute returns "" when the attribute is absent, so only null="true" means null.
        if (ele.getAttribute("null").equals("true")) return null;
        String text = DOMUtils.textValueOf(ele, false);
        if (type == String.class) return text;
        if (type == byte[].class) return Base64.getDecoder().decode(text);
        if (type.isPrimitive()) {
            // the wrapper class of the primitive, e.g. Long for long, parses the text
            Class wrapper = Array.get(Array.newInstance(type, 1), 0).getClass();
            // Boolean.valueOf turns any text but "true" (in any case) into false. The number
            // parsers throw on bad text, which becomes error 10212.
            return wrapper.getMethod("valueOf", String.class).invoke(null, text);
        }
        Vector children = new Vector();
        for (Enumeration e = DOMUtils.getChildElements(ele); e.hasMoreElements();) children.addElement(e.nextElement());
        if (type.isArray()) {
            // The array length is the number of child elements. Their tag names are not checked.
            Object array = Array.newInstance(type.getComponentType(), children.size());
            for (int i = 0; i < children.size(); i++) {
                Array.set(array, i, readValue((Element) children.elementAt(i), type.getComponentType()));
            }
            return array;
        }
        // Called only for its package check, so a type outside the struct package is refused
        // before its constructor runs.
        structFields(type);
        Object struct = newStruct(type);
        for (int i = 0; i < children.size(); i++) {
            Element child = (Element) children.elementAt(i);
            // A tag the class has no field for throws and fails the read. A field with no element
            // keeps the value newStruct gave it.
            Field f = type.getField(child.getTagName());
            f.set(struct, readValue(child, f.getType()));
        }
        return struct;
    }

    /** The public instance fields of a plan struct; other types cannot be converted. */
    private static Field[] structFields(Class type) {
        if (type.getPackage() != STRUCTS) throw new IllegalArgumentException("Cannot convert " + type.getName());
        Vector fields = new Vector();
        Field[] all = type.getFields();
        for (int i = 0; i < all.length; i++) {
            int m = all[i].getModifiers();
            // Static, final and transient fields are never written. getFields can return them in
            // any order, but reading goes by name, so the order does not matter.
            if (!Modifier.isStatic(m) && !Modifier.isFinal(m) && !Modifier.isTransient(m)) fields.addElement(all[i]);
        }
        return (Field[]) fields.toArray(new Field[fields.size()]);
    }

    /** A struct made by its constructor with the fewest parameters, given default values. */
    private static Object newStruct(Class type) throws Exception {
        Constructor[] ctors = type.getConstructors();
        // The type needs at least one public constructor. Otherwise ctors[0] throws.
        Constructor ctor = ctors[0];
        for (int i = 1; i < ctors.length; i++) {
            if (ctors[i].getParameterTypes().length < ctor.getParameterTypes().length) ctor = ctors[i];
        }
        Class[] params = ctor.getParameterTypes();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            // Primitive parameters get zero or false, and object parameters null. Fields present
            // in the XML are then set over whatever the constructor stored.
            if (params[i].isPrimitive()) args[i] = Array.get(Array.newInstance(params[i], 1), 0);
        }
        return ctor.newInstance(args);
    }

    /**
     * Returns rather than throws, so callers write "throw failed(...)" and the compiler sees the
     * path end there.
     */
    private static PrivateDataException failed(int code, Exception e) {
        PrivateDataException pde = new PrivateDataException(code, e);
        dLog.prn(0, "ProcessDefinition: " + pde.getMessage());
        return pde;
    }
}
