package com.belnonex.iflow.utilities;

import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Changes a document at the place an absolute location path names. The paths are those the
 * action editors build from a message: steps of element names as the message writes them
 * (with their prefixes, "/soapenv:Envelope/soapenv:Body/node()/ns:a"), node() or * for any
 * element, and a last step @name for an attribute.
 */
public class XPATHUtils {

  /**
   * Sets the value at the first place (in document order) the path names: an attribute's value,
   * or an element's own text, which replaces the element's text nodes and keeps its child
   * elements. A blank value leaves an element that has child elements as it is (its text is the
   * layout between them). A path that names nothing fails with 19508.
   */
  public static void updateDomUsingXPath(Document doc, String xpath, String value) throws ModelException {
    Log.println(3, "XPATHUtils.updateDomUsingXPath " + xpath);
    List steps = new ArrayList();
    // Empty steps are dropped, so "//" acts as "/" and no descendant search is made.
    StringTokenizer st = new StringTokenizer(xpath.trim(), "/");
    while (st.hasMoreTokens()) steps.add(st.nextToken().trim());
    // Only absolute paths; "/" alone names nothing.
    if (!xpath.trim().startsWith("/") || steps.isEmpty()) {
      throw notFound(xpath);
    }
    String last = (String) steps.get(steps.size() - 1);
    boolean attribute = last.startsWith("@");
    // The search starts at the Document, so the first step must name the root element, prefix
    // included.
    Element target = find(doc, steps, 0);
    // An attribute path never creates the attribute: a missing one fails like a missing element.
    if (target == null || (attribute && !target.hasAttribute(last.substring(1)))) {
      throw notFound(xpath);
    }
    if (attribute) {
      target.setAttribute(last.substring(1), value);
      return;
    }
    boolean hasChildElements = false;
    for (Node n = target.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) hasChildElements = true;
    }
    if (hasChildElements && value.trim().length() == 0) return;
    Node n = target.getFirstChild();
    while (n != null) {
      Node next = n.getNextSibling();
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) target.removeChild(n);
      n = next;
    }
    // E.g. <a>x<b/>y</a> set to "z" becomes <a>z<b/></a>.
    target.insertBefore(doc.createTextNode(value), target.getFirstChild());
  }

  /** The first element under the node that the steps from index on name, or null. */
  private static Element find(Node parent, List steps, int index) {
    if (index == steps.size()) return (Element) parent;
    String step = (String) steps.get(index);
    if (step.startsWith("@")) {
      return parent instanceof Element && ((Element) parent).hasAttribute(step.substring(1)) ? (Element) parent : null;
    }
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE) continue;
      // Names are compared with their prefixes, so "soapenv:Body" does not match "SOAP-ENV:Body".
      if (step.equals("node()") || step.equals("*") || step.equals(n.getNodeName())) {
        // Depth-first with backtracking: a dead end below one match goes on with its next sibling.
        Element found = find(n, steps, index + 1);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static ModelException notFound(String xpath) {
    ModelException me = new ModelException(19508L, "XPath " + xpath + " names nothing");
    Log.println(0, "XPATHUtils.updateDomUsingXPath: " + me);
    return me;
  }
}
