package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.JavaActionSet;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Java actions a node or plan runs in order at one point. A definition keeps the set as XML
 * text (ActivityDefinitionStruct.bodyJavaActionSet and the like):
 * <pre>
 * &lt;JAVAACTIONSET&gt;
 *   &lt;JAVAACTION ABORTONERROR="true"&gt;
 *     &lt;NAME&gt;..&lt;/NAME&gt;&lt;DESCRIPTION&gt;..&lt;/DESCRIPTION&gt;&lt;CLASSNAME&gt;..&lt;/CLASSNAME&gt;
 *     &lt;CLASSPATH&gt;..&lt;/CLASSPATH&gt;&lt;METHODNAME&gt;..&lt;/METHODNAME&gt;
 *     &lt;ARGUMENTS&gt;a,b&lt;/ARGUMENTS&gt;&lt;RETURNVALUE&gt;c&lt;/RETURNVALUE&gt;
 *   &lt;/JAVAACTION&gt;
 * &lt;/JAVAACTIONSET&gt;
 * </pre>
 */
public class JavaActionSetImpl implements JavaActionSet {

  private JavaAction[] _actions;

  /**
   * The array is kept as given, not copied, and getJavaActions returns that same array.
   */
  public JavaActionSetImpl(JavaAction[] actions) {
    _actions = actions;
  }

  public JavaAction[] getJavaActions() {
    return _actions;
  }

  /** Reads a set from its XML text; null for null or empty text. */
  static JavaActionSetImpl fromXML(String xml) throws ModelInternalException {
    // Empty text means no set, the same as null. toXML refuses an empty set, so it never writes
    // text that stands for one.
    if (xml == null || xml.length() == 0) return null;
    try {
      Element root = DOMUtils.convertStringToDom(xml);
      // The root must be JAVAACTIONSET; otherwise 10026 is thrown with the tag that was found.
      if (!root.getTagName().equals("JAVAACTIONSET")) {
        throw new ModelInternalException(10026, root.getTagName());
      }
      Vector actions = new Vector();
      Enumeration children = DOMUtils.getChildElements(root);
      while (children.hasMoreElements()) {
        Element ele = (Element) children.nextElement();
        // Any other child fails the whole read with 10030; nothing is skipped.
        if (!ele.getTagName().equals("JAVAACTION")) {
          throw new ModelInternalException(10030, ele.getTagName());
        }
        JavaActionImpl action = new JavaActionImpl();
        // A missing attribute, or any text other than "true" (in any case), reads as false.
        action.setAbortSequenceOnError(Boolean.valueOf(ele.getAttribute("ABORTONERROR")).booleanValue());
        Enumeration fields = DOMUtils.getChildElements(ele);
        while (fields.hasMoreElements()) {
          Element field = (Element) fields.nextElement();
          String tag = field.getTagName();
          String text = DOMUtils.textValueOf(field, true);
          // A field given twice keeps its last text.
          if (tag.equals("NAME")) action.setActionName(text);
          else if (tag.equals("DESCRIPTION")) action.setActionDescription(text);
          else if (tag.equals("CLASSNAME")) action.setClassName(text);
          else if (tag.equals("CLASSPATH")) action.setClassPath(text);
          else if (tag.equals("METHODNAME")) action.setMethodName(text);
          else if (tag.equals("ARGUMENTS")) action.setArgumentsUDANames(text);
          else if (tag.equals("RETURNVALUE")) action.setReturnValueUDAName(text);
          else throw new ModelInternalException(10030, tag);
        }
        actions.addElement(action);
      }
      // Document order is kept, and it is the order in which the actions run.
      JavaAction[] array = new JavaAction[actions.size()];
      actions.copyInto(array);
      return new JavaActionSetImpl(array);
    }
    catch (ModelInternalException e) {
      Log.println(0, "JavaActionSetImpl.fromXML: " + e);
      throw e;
    }
    catch (Exception e) {
      ModelInternalException mie = new ModelInternalException(10026, e);
      Log.println(0, "JavaActionSetImpl.fromXML: " + mie);
      throw mie;
    }
  }

  /** The XML text of a set; null for no set. A set without actions is refused (18208). */
  static String toXML(JavaActionSet set) throws ModelInternalException {
    // No set is stored as null text, which fromXML reads back as null.
    if (set == null) return null;
    JavaAction[] actions = set.getJavaActions();
    // An empty set is refused rather than written, because fromXML would read an empty
    // JAVAACTIONSET back as a set with no actions.
    if (actions == null || actions.length == 0) {
      ModelInternalException mie = new ModelInternalException(18208);
      Log.println(0, "JavaActionSetImpl.toXML: " + mie);
      throw mie;
    }
    try {
      Document doc = DOMUtils.createDocument("JAVAACTIONSET");
      Element root = doc.getDocumentElement();
      for (int i = 0; i < actions.length; i++) {
        JavaAction action = actions[i];
        Element ele = DOMUtils.createChildElement(doc, root, "JAVAACTION");
        // Other JavaAction implementations carry no abort flag and are written as false.
        boolean abort = (action instanceof JavaActionImpl) && ((JavaActionImpl) action)._abortOnError;
        ele.setAttribute("ABORTONERROR", String.valueOf(abort));
        addField(doc, ele, "NAME", action.getActionName());
        addField(doc, ele, "DESCRIPTION", action.getActionDescription());
        addField(doc, ele, "CLASSNAME", action.getClassName());
        addField(doc, ele, "CLASSPATH", action.getClassPath());
        addField(doc, ele, "METHODNAME", action.getMethodName());
        addField(doc, ele, "ARGUMENTS", action.getArgumentsUDANames());
        addField(doc, ele, "RETURNVALUE", action.getReturnValueUDAName());
      }
      return DOMUtils.convertDomToString(doc);
    }
    catch (Exception e) {
      ModelInternalException mie = new ModelInternalException(10031, e);
      Log.println(0, "JavaActionSetImpl.toXML: " + mie);
      throw mie;
    }
  }

  private static void addField(Document doc, Element parent, String tag, String value) {
    if (value != null) DOMUtils.createChildElement(doc, parent, tag, value);
  }
}
