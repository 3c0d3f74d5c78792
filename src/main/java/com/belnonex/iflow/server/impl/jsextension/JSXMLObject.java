package com.belnonex.iflow.server.impl.jsextension;

import com.belnonex.iflow.common.DebugLog;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;

/**
 * One configuration XML file, parsed, whose values a script reads by XPath (through
 * JSXMLObjCache).
 */
public class JSXMLObject extends ScriptableObject {

    private Document doc;
    private DebugLog dLog = new DebugLog("JSXMLObject");

    /** Parses the file. */
    public JSXMLObject(String canonicalPath) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // With doctype declarations disallowed, a file containing a DOCTYPE fails to parse, and
        // the constructor throws.
        dbf.setExpandEntityReferences(false);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        doc = dbf.newDocumentBuilder().parse(new File(canonicalPath));
        dLog.prn(2, "JSXMLObject(" + canonicalPath + ")");
    }

    public String getClassName() {
        return "JSXMLObject";
    }

    /** @return the text value of the XPath expression on the file ("" when nothing matches) */
    public String jsFunction_getXMLData(String xpath) throws Exception {
        dLog.prn(2, "jsFunction_getXMLData(" + xpath + ")");
        // A new XPath is made on each call, so calls share no XPath state. The document is
        // namespace aware and no namespace context is set.
        return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
    }
}
