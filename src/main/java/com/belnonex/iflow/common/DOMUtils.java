package com.belnonex.iflow.common;

import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Static helpers over the JAXP DOM: building documents, parsing and writing them,
 * and reading element text.
 */
public class DOMUtils {

    /**
     * Not namespace-aware, and comments are kept.
     */
    public static Document createDocument() throws Exception {
        return newBuilder(false, false).newDocument();
    }

    /** A new document whose root element is named rootName. */
    public static Document createDocument(String rootName) throws Exception {
        Document doc = createDocument();
        doc.appendChild(doc.createElement(rootName));
        return doc;
    }

    public static Element createChildElement(Document doc, Element parent, String tag) {
        Element child = doc.createElement(tag);
        parent.appendChild(child);
        return child;
    }

    /** A child element holding text; a null text gives an empty element. */
    public static Element createChildElement(Document doc, Element parent, String tag, String text) {
        Element child = createChildElement(doc, parent, tag);
        if (text != null) child.appendChild(doc.createTextNode(text));
        return child;
    }

    public static Document convertStringToDocument(String xml) throws Exception {
        return convertStringToDocument(xml, false, false);
    }

    /**
     * Parses xml. A namespace-aware document can be addressed by prefixed XPaths; with
     * ignoreComments the comments are left out of the tree, so node() steps see no comment.
     */
    public static Document convertStringToDocument(String xml, boolean namespaceAware, boolean ignoreComments)
            throws Exception {
        // Parsed from characters, so an encoding named in the XML declaration has no effect.
        return newBuilder(namespaceAware, ignoreComments).parse(new InputSource(new StringReader(xml)));
    }

    /** The root element of the parsed xml. */
    public static Element convertStringToDom(String xml) throws Exception {
        return convertStringToDocument(xml).getDocumentElement();
    }

    /**
     * The text carries an XML declaration naming UTF-8, although it is returned as characters.
     */
    public static String convertDomToString(Document doc) throws Exception {
        StringWriter out = new StringWriter();
        write(doc, new StreamResult(out));
        return out.toString();
    }

    /** Writes the document to out as UTF-8. */
    public static void writeDom(Document doc, OutputStream out) throws Exception {
        write(doc, new StreamResult(out));
        out.flush();
    }

    /** The child elements of parent, in document order (text and other nodes are skipped). */
    public static Enumeration getChildElements(Element parent) {
        // A snapshot: later changes to parent's children do not change the enumeration.
        Vector children = new Vector();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) children.addElement(n);
        }
        return children.elements();
    }

    /**
     * The text of an element: with deep, the text of all its descendants; otherwise only its
     * own text children. Never null.
     */
    public static String textValueOf(Element ele, boolean deep) {
        // getTextContent joins the text of all descendants and leaves out comments and processing
        // instructions.
        if (deep) return ele.getTextContent();
        StringBuffer b = new StringBuffer();
        for (Node n = ele.getFirstChild(); n != null; n = n.getNextSibling()) {
            // CDATA sections count as text.
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) b.append(n.getNodeValue());
        }
        return b.toString();
    }

    /** Escapes the five XML special characters. */
    public static String xmlEscape(String s) {
        // null in, null out.
        if (s == null) return null;
        StringBuffer b = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '"': b.append("&quot;"); break;
            case '\'': b.append("&apos;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }

    /** The inverse of xmlEscape; also resolves numeric character references. */
    public static String xmlUnEscape(String s) {
        // Without '&' there is nothing to resolve, and the same string is returned.
        if (s == null || s.indexOf('&') < 0) return s;
        StringBuffer b = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Anything after '&' up to the next ';' is tried as an entity. An unknown or malformed
            // one keeps its '&', and the scan goes on at the next character, so "a & b;" stays as
            // it is. "&#65;" gives "A", and "&amp;lt;" gives "&lt;", with no second pass.
            int end = s.indexOf(';', i);
            if (c == '&' && end > i) {
                String ent = s.substring(i + 1, end);
                String rep = null;
                if (ent.equals("amp")) rep = "&";
                else if (ent.equals("lt")) rep = "<";
                else if (ent.equals("gt")) rep = ">";
                else if (ent.equals("quot")) rep = "\"";
                else if (ent.equals("apos")) rep = "'";
                else if (ent.startsWith("#x") || ent.startsWith("#X")) rep = codePoint(ent.substring(2), 16);
                else if (ent.startsWith("#")) rep = codePoint(ent.substring(1), 10);
                if (rep != null) {
                    b.append(rep);
                    i = end + 1;
                    continue;
                }
            }
            b.append(c);
            i++;
        }
        return b.toString();
    }

    /**
     * A code point above 0xFFFF gives a surrogate pair. Bad digits, or a value outside 0 to
     * 0x10FFFF, give null, and the reference is kept as text.
     */
    private static String codePoint(String digits, int radix) {
        try {
            return new String(Character.toChars(Integer.parseInt(digits, radix)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static DocumentBuilder newBuilder(boolean namespaceAware, boolean ignoreComments) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(namespaceAware);
        dbf.setIgnoringComments(ignoreComments);
        return dbf.newDocumentBuilder();
    }

    private static void write(Document doc, Result result) throws Exception {
        // the JDK's own transformer, whatever other one (xalan) the classpath registers
        Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
        // No indentation is set, so the output keeps the whitespace nodes of the tree as they are.
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.setOutputProperty(OutputKeys.METHOD, "xml");
        t.transform(new DOMSource(doc), result);
    }
}
