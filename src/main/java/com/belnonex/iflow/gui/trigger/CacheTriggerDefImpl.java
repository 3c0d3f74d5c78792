package com.belnonex.iflow.gui.trigger;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.TriggerDef;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The copy of a trigger that the triggers tab edits, written into the plan's trigger (populate)
 * when the tab's changes are applied. Besides its name it holds the trigger's definition: the
 * type of the event it takes (the name of the event document's root element), the data mapping
 * (event field to UDA), and for an activity trigger the correlation (event field that must equal
 * a UDA of the waiting process) and the choice (the label of the outgoing arrow to take). The
 * definition is kept as
 * <pre>
 * &lt;Trigger event="OrderPlaced"&gt;
 *   &lt;DataMapping&gt;&lt;Map field="/OrderPlaced/amount" uda="amount"/&gt;&lt;/DataMapping&gt;
 *   &lt;Correlation&gt;&lt;Map field="/OrderPlaced/id" uda="orderId"/&gt;&lt;/Correlation&gt;
 *   &lt;Choice arrow="Approve"/&gt;
 * &lt;/Trigger&gt;
 * </pre>
 */
public class CacheTriggerDefImpl implements TriggerDef {

  /** Ids of new triggers, which no trigger of the plan has. */
  private static long nextNewId = -2;

  private long id;
  private String name;
  private String eventType = "";
  /** Rows {event field, UDA name}. */
  private List dataMapping = new ArrayList();
  private List correlation = new ArrayList();
  private String choice = "";
  private EventTypePanel relatedEventTypePnl;

  /**
   * A copy of the plan's trigger.
   *
   * @param planState the plan's state; the copy does not depend on it
   */
  public CacheTriggerDefImpl(TriggerDef model, int planState) throws ModelException {
    // Throws when the trigger's definition cannot be read.
    id = model.getId();
    name = model.getName();
    setDefinition(model.getDefinition());
  }

  /**
   * A new trigger, not in the plan yet.
   *
   * @param type 0 for a plan trigger, 1 for an activity trigger; the copy does not depend on it
   */
  public CacheTriggerDefImpl(int type, int planState) {
    // The counter is static, so copies made on different threads still get distinct ids: -2, then
    // -3, and so on.
    synchronized (CacheTriggerDefImpl.class) {
      id = nextNewId--;
    }
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getEventType() {
    return eventType;
  }

  public void setEventType(String eventType) {
    // Null is stored as "", so the emptiness checks in getDefinition never see null.
    this.eventType = (eventType == null) ? "" : eventType;
  }

  /** The data mapping rows, {event field, UDA name}; the list itself is changed by the tabs. */
  public List getDataMapping() {
    return dataMapping;
  }

  /** The correlation rows, {event field, UDA name}; the list itself is changed by the tabs. */
  public List getCorrelation() {
    return correlation;
  }

  public String getChoice() {
    return choice;
  }

  public void setChoice(String choice) {
    this.choice = (choice == null) ? "" : choice;
  }

  /** The event tab's panel that set this trigger's event in this dialog, or null. */
  public EventTypePanel getRelatedEventTypePnl() {
    return relatedEventTypePnl;
  }

  public void setRelatedEventTypePnl(EventTypePanel panel) {
    relatedEventTypePnl = panel;
  }

  /** The definition as XML; null when it holds nothing. */
  public String getDefinition() throws ModelException {
    // With no event type, no rows and no choice, there is no definition at all rather than an
    // empty Trigger element.
    if (eventType.length() == 0 && dataMapping.isEmpty() && correlation.isEmpty() && choice.length() == 0) {
      return null;
    }
    try {
      Document doc = DOMUtils.createDocument("Trigger");
      Element root = doc.getDocumentElement();
      // All sections are written, even empty ones, and the event attribute is written even when it
      // is "".
      root.setAttribute("event", eventType);
      writeRows(doc, DOMUtils.createChildElement(doc, root, "DataMapping"), dataMapping);
      writeRows(doc, DOMUtils.createChildElement(doc, root, "Correlation"), correlation);
      DOMUtils.createChildElement(doc, root, "Choice").setAttribute("arrow", choice);
      return DOMUtils.convertDomToString(doc);
    }
    catch (Exception e) {
      // Parameters are the kind of object and the trigger's name.
      ModelException me = new ModelException(21032L, e);
      me.setParam(0, "Trigger");
      me.setParam(1, name);
      Log.println(0, "CacheTriggerDefImpl.getDefinition: " + me);
      throw me;
    }
  }

  /** Reads the definition's XML; null clears it. */
  public void setDefinition(String xml) throws ModelException {
    // Everything is reset first, so a null or blank definition, or one lacking a section, keeps
    // nothing of the earlier one.
    eventType = "";
    dataMapping.clear();
    correlation.clear();
    choice = "";
    if (xml == null || xml.trim().length() == 0) return;
    try {
      Element root = DOMUtils.convertStringToDom(xml);
      // By the DOM standard a missing attribute reads as "", so a missing event, field, uda or
      // arrow becomes "".
      eventType = root.getAttribute("event");
      Enumeration parts = DOMUtils.getChildElements(root);
      while (parts.hasMoreElements()) {
        Element part = (Element) parts.nextElement();
        // Child elements with other tag names are ignored.
        if (part.getTagName().equals("DataMapping")) readRows(part, dataMapping);
        else if (part.getTagName().equals("Correlation")) readRows(part, correlation);
        else if (part.getTagName().equals("Choice")) choice = part.getAttribute("arrow");
      }
    }
    catch (Exception e) {
      ModelException me = new ModelException(19508L, "trigger definition of " + name + ": " + e.getMessage());
      Log.println(0, "CacheTriggerDefImpl.setDefinition: " + me);
      throw me;
    }
  }

  /** Writes the name and the definition into the plan's trigger. */
  public void populate(TriggerDef target) throws ModelException {
    Log.println(2, "CacheTriggerDefImpl.populate " + name);
    // The name is set only when it differs, so an unrenamed trigger is not renamed in the plan.
    if (!name.equals(target.getName())) target.setName(name);
    // A definition that holds nothing is written as null.
    target.setDefinition(getDefinition());
  }

  private static void writeRows(Document doc, Element parent, List rows) {
    for (int i = 0; i < rows.size(); i++) {
      // Each row is a String array of {event field, UDA name}.
      String[] row = (String[]) rows.get(i);
      Element map = DOMUtils.createChildElement(doc, parent, "Map");
      map.setAttribute("field", row[0]);
      map.setAttribute("uda", row[1]);
    }
  }

  private static void readRows(Element parent, List rows) {
    Enumeration maps = DOMUtils.getChildElements(parent);
    while (maps.hasMoreElements()) {
      Element map = (Element) maps.nextElement();
      // Every child element is taken as a row, whatever its tag name.
      rows.add(new String[] {map.getAttribute("field"), map.getAttribute("uda")});
    }
  }
}
