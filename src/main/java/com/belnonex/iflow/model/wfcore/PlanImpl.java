package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.server.archiving.ProcessDefinition;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.workflow.DataItemRef;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.TriggerDef;
import com.belnonex.iflow.model.workflow.WFSession;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A plan (process definition). Everything is read from, and written into, the struct held by the
 * plan's ProcessDefinitionProxy, the one proxy of the plan per client context (its private copy
 * while a process instance edits it). A plan made from a list row or a notification holds only
 * the row's id, name and state until another value is asked for; then it connects to the proxy.
 */
public class PlanImpl implements Plan {

  /** The list filter of archived plans, whose definition comes from the archive. */
  private static final int ARCHIVED_PLANS = 15;

  /**
   * Stays null until getProxy connects it for a plan made from a list row or notification; getId,
   * getName and getState test it to decide whether the row values still serve.
   */
  private ProcessDefinitionProxy _proxy;
  private WFSessionImpl _wfSession;
  /**
   * -1 unless the plan comes from a list row; only ARCHIVED_PLANS changes where getProxy reads the
   * definition.
   */
  private int _filter = -1;

  // values of a list row or notification, served until the proxy is connected
  private long _id = -1;
  private String _name;
  private int _state = -1;

  public PlanImpl(ProcessDefinitionProxy proxy, WFSession wfs) {
    _proxy = proxy;
    // wfs must be a WFSessionImpl; any other WFSession fails here with ClassCastException.
    _wfSession = (WFSessionImpl) wfs;
  }

  /** A plan of its struct alone (archived or read from XML), with no server behind it. */
  PlanImpl(ProcessDefinitionStruct pds) throws ModelInternalException {
    try {
      // _wfSession stays null, which is fine because _proxy is already set and getProxy never
      // needs the session.
      _proxy = ProcessDefinitionProxy.makeArchivedProcessDefinition(pds);
    }
    catch (Exception e) {
      ModelInternalException mie = new ModelInternalException(18038, e);
      Log.println(0, "PlanImpl.<constructor>: " + mie);
      throw mie;
    }
  }

  /**
   * A plan of a list row, keyed like the rows of the other lists: 1 the id (Long), 2 the name
   * (String), 7 the state (Integer).
   */
  PlanImpl(Hashtable values, WFSession wfs, int filter) throws ModelInternalException {
    // Checks the session and keeps the filter before the row is read.
    this(wfs, filter);
    Object id = values.get(new Integer(1));
    if (id == null) {
      ModelInternalException mie = new ModelInternalException(18210, "null plan id");
      Log.println(0, "PlanImpl.<constructor>: " + mie);
      throw mie;
    }
    // The id must be a Long and the state an Integer, or the cast throws. A missing name leaves
    // _name null, so getName then goes to the proxy.
    _id = ((Long) id).longValue();
    _name = (String) values.get(new Integer(2));
    Object state = values.get(new Integer(7));
    // Without a state, _state stays -1 and getState asks the proxy.
    if (state != null) _state = ((Integer) state).intValue();
  }

  /** A plan of a plan notification; owner and version are not kept. */
  PlanImpl(WFSession wfs, long id, String name, int state, String owner, int majorVersion, int minorVersion)
    throws ModelException {
    // A filter of -1 means getProxy reads the definition from the server, not the archive.
    this(wfs, -1);
    _id = id;
    _name = name;
    _state = state;
  }

  private PlanImpl(WFSession wfs, int filter) throws ModelInternalException {
    if (wfs == null) {
      ModelInternalException mie = new ModelInternalException(18207, "PlanImpl");
      Log.println(0, "PlanImpl.<constructor>: " + mie);
      throw mie;
    }
    _wfSession = (WFSessionImpl) wfs;
    _filter = filter;
  }

  /** Names must be given; with checkLength also at most 30 characters. */
  static void validateName(String name, boolean checkLength) throws ModelException {
    if (name == null || name.trim().length() == 0) {
      ModelInternalException mie = new ModelInternalException(18041);
      Log.println(0, "PlanImpl.validateName: " + mie);
      throw mie;
    }
    // The length is counted untrimmed, so spaces count toward the 30; a name of only spaces has
    // already failed the first check. A 31-character name gives 18043 with params "Plan name", the
    // name and "30".
    if (checkLength && name.length() > 30) {
      ModelInternalException mie = new ModelInternalException(18043);
      mie.setParam(0, "Plan name");
      mie.setParam(1, name);
      mie.setParam(2, Integer.toString(30));
      Log.println(0, "PlanImpl.validateName: " + mie);
      throw mie;
    }
  }

  /** The plan's proxy, connected on first use for a plan made from a list row. */
  synchronized ProcessDefinitionProxy getProxy() throws ModelInternalException {
    // The method is synchronized, so concurrent first calls connect only one proxy.
    if (_proxy == null) {
      try {
        UserAgentProxy ua = _wfSession.getUserAgent();
        if (_filter == ARCHIVED_PLANS) {
          // An archived definition arrives as XML and is parsed into a struct before the proxy is
          // made.
          String xml = ua.getArchivedProcDef(_id, _wfSession.getContext());
          _proxy = ProcessDefinitionProxy.makeArchivedProcessDefinition(ProcessDefinition.convertFromXML(xml));
        } else {
          _proxy = ProcessDefinitionProxy.getProxy(_id, ua, _wfSession.getContext());
        }
      }
      catch (Exception e) {
        // Any failure becomes 18038. _proxy stays null, so the next call tries to connect again.
        ModelInternalException mie = new ModelInternalException(18038, e);
        Log.println(0, "PlanImpl.getProxy: " + mie);
        throw mie;
      }
    }
    return _proxy;
  }

  /** The plan's struct, as its proxy holds it. */
  ProcessDefinitionStruct getMyStruct() throws ModelInternalException {
    try {
      return getProxy().getAllDetails(null);
    }
    catch (ModelInternalException e) {
      // Already logged by getProxy, so it is passed on unwrapped.
      throw e;
    }
    catch (Exception e) {
      ModelInternalException mie = new ModelInternalException(18038, e);
      Log.println(0, "PlanImpl.getMyStruct: " + mie);
      throw mie;
    }
  }

  public long getId() {
    // Before the proxy is connected, the row id serves without connecting; if reading the struct
    // fails, the row id serves too.
    if (_proxy == null) return _id;
    try {
      return getMyStruct().processDefinitionId;
    }
    catch (ModelInternalException e) {
      return _id;
    }
  }

  public String getName() {
    // Only a non-null row name serves without connecting; otherwise this call connects the proxy.
    if (_proxy == null && _name != null) return _name;
    try {
      return getMyStruct().label;
    }
    catch (ModelInternalException e) {
      return _name;
    }
  }

  public String getTitle() {
    try {
      // Title and description have no row value, so they always connect the proxy, giving null on
      // failure.
      return getMyStruct().title;
    }
    catch (ModelInternalException e) {
      return null;
    }
  }

  public String getDesc() {
    try {
      return getMyStruct().description;
    }
    catch (ModelInternalException e) {
      return null;
    }
  }

  /** 0 draft, 1 published, 2 private, 3 retired; -1 if it cannot be read. */
  public int getState() {
    // A row state of -1 means none was given, so the proxy is asked.
    if (_proxy == null && _state != -1) return _state;
    try {
      return getMyStruct().state;
    }
    catch (ModelInternalException e) {
      return _state;
    }
  }

  public boolean isInEditMode() {
    try {
      return getProxy().isInEditMode(null);
    }
    catch (Exception e) {
      Log.println(0, "PlanImpl.isInEditMode: " + e);
      return false;
    }
  }

  public Node[] getNodes() throws ModelException {
    ProcessDefinitionStruct pds = getMyStruct();
    // A null node array counts as no nodes.
    int count = (pds.activityDefinitions == null) ? 0 : pds.activityDefinitions.length;
    Node[] nodes = new Node[count];
    for (int i = 0; i < count; i++) {
      nodes[i] = new NodeImpl(this, pds.activityDefinitions[i].activityDefinitionId);
    }
    return nodes;
  }

  /** The plan's data item of that name; 18307 if it has none. */
  public DataItemRef getDataItemRef(String name) throws ModelException {
    DataSetDefinitionElementStruct[] elements = getDataSetElements();
    for (int i = 0; i < elements.length; i++) {
      // Exact, case-sensitive match; among equal names the first wins. Unlike getDataItemRefs,
      // this also finds __usedWithLists.
      if (elements[i].name.equals(name)) return new DataItemRefImpl(elements[i]);
    }
    ModelInternalException mie = new ModelInternalException(18307, name);
    Log.println(0, "PlanImpl.getDataItemRef: " + mie);
    throw mie;
  }

  /** The plan's data items; none if the plan cannot be read. */
  public DataItemRef[] getDataItemRefs() {
    try {
      DataSetDefinitionElementStruct[] elements = getDataSetElements();
      Vector refs = new Vector();
      for (int i = 0; i < elements.length; i++) {
        // __usedWithLists only records which items the work lists show
        if (!elements[i].name.equals("__usedWithLists")) refs.addElement(new DataItemRefImpl(elements[i]));
      }
      DataItemRef[] array = new DataItemRef[refs.size()];
      refs.copyInto(array);
      return array;
    }
    catch (ModelInternalException e) {
      Log.println(0, "PlanImpl.getDataItemRefs: " + e);
      return new DataItemRef[0];
    }
  }

  private DataSetDefinitionElementStruct[] getDataSetElements() throws ModelInternalException {
    ProcessDefinitionStruct pds = getMyStruct();
    // A plan without a data set or its elements has an empty list, never null.
    if (pds.dataset == null || pds.dataset.elements == null) return new DataSetDefinitionElementStruct[0];
    return pds.dataset.elements;
  }

  /**
   * Adds a plan trigger; only type 0 (start a process) exists for plans. The name must be given
   * and at most 64 characters, and the plan must be in edit mode.
   */
  public TriggerDef addTrigger(String name, int type) throws ModelException {
    Log.println(2, "PlanImpl.addTrigger(" + name + ", " + type + ")");
    // The name is checked before the type, so a bad name fails first even with a bad type.
    TriggerDefImpl.validateName(name);
    if (type != 0) {
      ModelException me = new ModelException(21030L, Integer.toString(type));
      me.setParam(1, "Plans");
      Log.println(0, "PlanImpl.addTrigger: " + me);
      throw me;
    }
    TriggerDefinitionStruct tds = new TriggerDefinitionStruct();
    tds.label = name;
    tds.typeId = type;
    try {
      // ModelExceptions from the proxy pass through unwrapped; any other failure becomes 21032
      // with the plan's name.
      long id = getProxy().addTriggerDefinition(tds, null);
      return new StartProcessTriggerDefImpl(this, id);
    }
    catch (ModelException e) {
      throw e;
    }
    catch (Exception e) {
      ModelException me = new ModelException(21032, e);
      me.setParam(0, "Plan");
      me.setParam(1, name);
      Log.println(0, "PlanImpl.addTrigger: " + me);
      throw me;
    }
  }

  public TriggerDef[] getTriggers() throws ModelException {
    TriggerDefinitionStruct[] triggers = getMyStruct().triggerDefinitions;
    int count = (triggers == null) ? 0 : triggers.length;
    TriggerDef[] defs = new TriggerDef[count];
    for (int i = 0; i < count; i++) {
      // Every plan trigger is built as a start process trigger, whose constructor rejects any type
      // but 0 with 21030.
      defs[i] = new StartProcessTriggerDefImpl(this, triggers[i].id);
    }
    return defs;
  }

  /** Removes a plan trigger; the plan must be in edit mode. */
  public void removeTrigger(long triggerId) throws ModelException {
    Log.println(2, "PlanImpl.removeTrigger(" + triggerId + ")");
    try {
      // ModelExceptions pass through unwrapped; any other failure becomes 21034 with the trigger
      // id.
      getProxy().deleteTriggerDefinition(triggerId, null);
    }
    catch (ModelException e) {
      throw e;
    }
    catch (Exception e) {
      ModelException me = new ModelException(21034, e);
      me.setParam(0, triggerId);
      Log.println(0, "PlanImpl.removeTrigger: " + me);
      throw me;
    }
  }
}
