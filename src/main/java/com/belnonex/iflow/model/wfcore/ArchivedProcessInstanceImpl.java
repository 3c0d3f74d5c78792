/*
 * Presents one archived workflow process instance, rebuilt from its archive XML, through the same
 * process-instance interface as a live instance. The constructor parses the XML once into a
 * process-instance struct, its history and its process definition, and every getter afterwards
 * reads only those in-memory structures: node, arrow, attachment and data-item wrappers are built
 * fresh on each call from the struct, and plan and timer data come from the definition struct.
 * Every method that would change the instance either throws an exception with code 19209 naming
 * the method, or only logs error 18240 and returns. Read failures are handled per method: some log
 * the error and return a default (null, -1, empty string or false), others wrap it in a
 * ModelInternalException.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.HistoryEventDataStruct;
import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.common.server.archiving.ArchivedProcInstStruct;
import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.model.event.ProcessInstanceListener;
import com.belnonex.iflow.model.util.IflowEnumeration;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.workflow.ArrowInstance;
import com.belnonex.iflow.model.workflow.AttachmentRef;
import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.FormRef;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.TimerStatus;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ProcessInstancePD;

import java.util.Properties;
import java.util.Vector;

/**
 * Holds the parsed archive in _pis and pds, which are set once in the constructor and never
 * reassigned afterwards. Every wrapper it creates (node, arrow, data item, plan, timer) is handed
 * this instance or pds, so those wrappers see the archived data rather than the server.
 */
public class ArchivedProcessInstanceImpl extends ProcessInstanceImpl implements com.belnonex.iflow.model.workflow.ProcessInstance {

  /**
   * Parsed archived instance: activities, arrows, attachment bytes, data-set bytes and, once the
   * constructor has run, the history events. All node, arrow, attachment and data-item lookups
   * scan this struct.
   */
  private ProcessInstanceStruct _pis = null;
  private ProcessInstanceListener _listener;
  private WFSession _wfSession;
  /**
   * Context string taken from the session; many getters pass it as the context label to
   * swallowException.
   */
  private String _context;
  /**
   * Process definition from the archive. The constructor refuses to finish without it, so the plan
   * and timer getters read it without a null check.
   */
  private ProcessDefinitionStruct pds = null;
  /**
   * Stays -1 until the constructor copies the instance id from the struct; swallowException prints
   * it in every log line.
   */
  private long processInstanceId = -1;

  /**
   * Any failure while parsing or copying the archive surfaces as a ModelException from this
   * constructor, so a half-built instance is never returned.
   */
  public ArchivedProcessInstanceImpl(String piXML, WFSession wfs) throws com.belnonex.iflow.model.util.ModelException {
    Log.println(2, "ArchivedProcessInstanceImpl.<constructor>");
    _wfSession = wfs;
    // This cast sits before the try, so a session that is not a WFSessionImpl fails with a
    // ClassCastException rather than a wrapped model exception.
    _context = ((WFSessionImpl)_wfSession).getContext();
    try {
        // One parse yields three parts: the instance struct, its history and its process
        // definition.
        ArchivedProcInstStruct _apis = com.belnonex.iflow.common.server.archiving.ProcessInstance.convertFromXML(piXML);
        _pis = _apis.getProcessInstanceStruct();
        // The history arrives separately from the instance struct; attaching it here is what lets
        // getHistory iterate _pis.historys later.
        _pis.historys = _apis.getHistory();
        // Cached so that getId and the error logging do not have to go through getStruct.
        processInstanceId = _pis.processInstanceId;
        // The definition supplies the plan and timer data, and the node type ids copied in the
        // loop below.
        pds = _apis.getProcessDefinitionStruct();
        // Check that Process Definition Struct is available
        if(pds == null)
            throw new ModelException(19205);
        // The archive keeps each node's type only in the definition; constructNodeInstance needs
        // it on the activity instance.
        for (int i = 0; i < _pis.activities.length; i++)
          for (int k = 0; k < pds.activityDefinitions.length; k++)
            if (pds.activityDefinitions[k].activityDefinitionId == _pis.activities[i].getActivityDefinitionId())
              _pis.activities[i].setTypeId(pds.activityDefinitions[k].activityTypeId);
    } catch(PrivateDataException pde) {
        // Remap to ModelException
        ModelException sof = new ModelException(19205,pde);
        Log.println(0, "ArchivedProcessInstanceImpl.<constructor>: " + sof);
        throw sof;
    }  catch (Exception e) {
      ModelInternalException wfie = new ModelInternalException(e, 10300, "ArchivedProcessInstanceImpl.<constructor>");
      Log.println(0, wfie.toString());
      throw wfie;
    }
  }


  /**
   * Every struct-based getter goes through this accessor. It returns the struct built by the
   * constructor; the catch only wraps an unexpected runtime failure into a ModelInternalException.
   */
  public ProcessInstanceStruct getStruct() throws com.belnonex.iflow.model.util.ModelException {
    try {
      return(_pis);
    } catch (Exception e) {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println(0, "ArchivedProcessInstanceImpl.<constructor>: " + sof);
      throw sof;
    }
  }


  /**
   * An archived instance can never be put into edit mode, so this is constant false.
   */
  public boolean isInEditMode() {
    Log.println(2,"ArchivedProcessInstanceImpl.isInEditMode");
    return(false);
  }


  public boolean isInStructuralEditMode() {
    Log.println(2,"ArchivedProcessInstanceImpl.isInStructuralEditMode");
    return(false);
  }


  /**
   * Structural editing is refused outright: throwModelInternal always throws error 19209 tagged
   * with this method's name.
   */
  public void startStructuralEdit() throws WFInternalException, WFServerException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.startStructuralEdit");
    throwModelInternal("startStructuralEdit");
  }


  public void commitStructuralEdit() throws WFInternalException, WFServerException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.commitStructuralEdit");
    throwModelInternal("commitStructuralEdit");
  }


  public void cancelStructuralEdit() throws WFInternalException, WFServerException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.cancelStructuralEdit");
    throwModelInternal("cancelStructuralEdit");
  }



  public long getId() {
    Log.println(2,"ArchivedProcessInstanceImpl.getId");
    return(processInstanceId);
  }


  /**
   * Returns -1 only when reading the struct fails; otherwise it returns whatever parent id the
   * archive holds.
   */
  public long getParentProcessId() {
    Log.println(2,"ArchivedProcessInstanceImpl.getParentProcessId");
    long parentId = -1;
    try {
      parentId = getStruct().parentId;
    } catch (Exception e) {
      swallowException(e,_context);
    }
    return (parentId);
  }


  /**
   * The "" default is returned only on failure; a null label stored in the archive is returned as
   * null.
   */
  public String getName() {
    Log.println(2,"ArchivedProcessInstanceImpl.getName");
    String label = "";
    try {
      label = getStruct().label;
    } catch (Exception e) {
      swallowException(e,_context);
    }
    return(label);
  }


  public String getDescription() {
    Log.println(2,"ArchivedProcessInstanceImpl.getDescription");
    String desc = "";
    try {
      desc = getStruct().description;
    } catch (Exception e) {
      swallowException(e,_context);
    }
    return(desc);
  }


  public String getTitle() {
    Log.println(2,"ArchivedProcessInstanceImpl.getTitle");
    String title = "";
    try {
      title = getStruct().title;
    } catch (Exception e) {
      swallowException(e,_context);
    }
    return(title);
  }


  /**
   * The setters for name, description, title and priority do not throw: they log error 18240 and
   * leave the archived struct unchanged, so callers get no exception.
   */
  public void setName(String name) {
    Log.println(0, "ArchivedProcessInstanceImpl.setName: " + ErrorMessage.getErrorString(18240));
  }


  public void setDescription(String description) {
    Log.println(0, "ArchivedProcessInstanceImpl.setDescription: " + ErrorMessage.getErrorString(18240));
  }


  public void setTitle(String title) {
    Log.println(0, "ArchivedProcessInstanceImpl.setTitle: " + ErrorMessage.getErrorString(18240));
  }


  /**
   * throwWFInternal always throws, so the return below is never reached; it is there only because
   * the method must return a value.
   */
  public boolean isLockedForEdit() throws WFInternalException, WFServerException {
    Log.println(2,"ArchivedProcessInstanceImpl.isLockedForEdit");
    throwWFInternal("isLockedForEdit");
      return(false);
  }


  /**
   * Lifecycle calls (start, abort, suspend, resume) all throw 19209, since an archived instance
   * cannot run.
   */
  public void start() throws WFServerException, WFInternalException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.start");
    throwModelInternal("start");
  }


  public void abort() throws WFInternalException, WFServerException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.abort");
    throwModelInternal("abort");
  }


  public void suspend() throws WFInternalException, WFServerException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.suspend");
    throwModelInternal("suspend");
  }


  public void resume() throws WFInternalException, WFServerException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.resume");
    throwModelInternal("resume");
  }


  /**
   * The listener is neither stored nor used; the call only logs, so an archived instance never
   * notifies anyone.
   */
  public void addProcessInstanceListener(ProcessInstanceListener listener) throws WFServerException, WFInternalException, ModelInternalException {
    Log.println(0,"ArchivedProcessInstanceImpl.addProcessInstanceListener");
  }


  public void removeProcessInstanceListener(ProcessInstanceListener listener) throws WFInternalException, WFServerException, ModelInternalException {
    Log.println(0,"ArchivedProcessInstanceImpl.removeProcessInstanceListener");
  }


  public NodeInstance addNodeInstance(String name, int type) throws WFInternalException, WFServerException, com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.addNodeInstance");
    throwModelInternal("addNodeInstance");
    return null;
  }


  /**
   * Returns null instead of throwing if any activity has an unknown type id or the struct cannot
   * be read.
   */
  public NodeInstance[] getNodeInstances() {
    Log.println(2,"ArchivedProcessInstanceImpl.getNodeInstances");
    try {
      return(getMemberNodeInstances());
    } catch (Exception e) {
      swallowException(e,_context);
      return(null);
    }
  }


  /**
   * Linear search by activity instance id; a new NodeInstance wrapper is built on each call, so
   * two calls with the same id return distinct objects.
   */
  public NodeInstance getNodeInstance(long id) throws com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.getNodeInstance");
    try {
      ProcessInstanceStruct pis = getStruct();
      int size = pis.activities.length;
      for (int i=0; i<size; i++) {
        if (id == pis.activities[i].getActivityInstanceId()) return(constructNodeInstance(pis.activities[i]));
      }
      // This not-found exception is raised inside the try, so the catch below rewraps it: the
      // caller receives a 18105 exception with this 18232 one as its cause.
      ModelInternalException sof = new ModelInternalException(18232, Long.toString(id));
      Log.println(0, "ArchivedProcessInstanceImpl.getNodeInstance: " + sof);
      throw sof;
    } catch (Exception e) {
      ModelInternalException sof = new ModelInternalException(e, 18105, Long.toString(id));
      Log.println(0, "ArchivedProcessInstanceImpl.getNodeInstance: " + sof);
      throw sof;
    }
  }


  /**
   * Matches by definition id rather than instance id. If several activity instances share that
   * definition, the first one in array order is returned.
   */
  public NodeInstance getNodeInstance(Node node) throws com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.getNodeInstance");
    long actDefId = node.getNodeId();
    try {
      ProcessInstanceStruct pis = getStruct();
      int size = pis.activities.length;
      for (int i=0; i<size; i++) {
        if (pis.activities[i].getActivityDefinitionId() == actDefId) return(constructNodeInstance(pis.activities[i]));
      }
      // As in the id lookup, this not-found exception is caught by the catch below and rewrapped
      // as the caller-visible 18105 error.
      ModelInternalException sof = new ModelInternalException(18105, Long.toString(actDefId));
      Log.println(0, "ArchivedProcessInstanceImpl.getNodeInstance: " + sof);
      throw sof;
    } catch (Exception e) {
      ModelInternalException sof = new ModelInternalException(e, 18105, Long.toString(actDefId));
      Log.println(0, "ArchivedProcessInstanceImpl.getNodeInstance: " + sof);
      throw sof;
    }
  }


  public void removeNodeInstance(long niId) throws WFInternalException, WFServerException, com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.removeNodeInstance");
    throwModelInternal("removeNodeInstance");
  }


  public ArrowInstance addArrowInstance(String arrowInstanceName, int arrowInstanceType, NodeInstance sourceNodeInstance, NodeInstance targetNodeInstance) throws WFInternalException, WFServerException, com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.addArrowInstance");
    throwModelInternal("addArrowInstance");
    return null;
  }


  /**
   * Looks the id up only to confirm that it exists; the returned ArrowInstanceImpl is built from
   * this instance and the id. An unknown id is logged with 18222 and yields null, not an
   * exception.
   */
  public ArrowInstance getArrowInstance(long aiId) {
    Log.println(2,"ArchivedProcessInstanceImpl.getArrowInstance");
    try {
      ProcessInstanceStruct pis = getStruct();
      int last = pis.arrows.length;
      for(int i=0; i<last; i++) {
        if (pis.arrows[i].arrowInstanceId == aiId) return new ArrowInstanceImpl(this, aiId);
      }
      ModelInternalException sof = new ModelInternalException(18222, Long.toString(aiId));
      Log.println(0, "ArchivedProcessInstanceImpl.getArrowInstance: " + sof);
      throw sof;
    } catch (Exception e) {
      swallowException(e,"getArrowInstance");
      return(null);
    }
  }


  /**
   * Returns null instead of throwing when building the wrappers fails.
   */
  public ArrowInstance[] getArrowInstances() {
    Log.println(2,"ArchivedProcessInstanceImpl.getArrowInstances");
    try {
      return(getMemberArrowInstances());
    } catch (Exception e) {
      swallowException(e,"getArrowInstances");
      return(null);
    }
  }


  public void removeArrowInstance(long aiId) throws WFInternalException, WFServerException, com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.removeArrowInstance");
    throwModelInternal("removeArrowInstance");
  }


  public FormRef addForm(String formName, String formPath, NodeInstance nodeInstance) throws WFServerException, WFInternalException, com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.addForm");
    throwModelInternal("addForm");
    return null;
  }


  public void removeForm(String formName, NodeInstance nodeInstance) throws WFServerException, WFInternalException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.removeForm");
    throwModelInternal("removeForm");
  }

  public void setForms(FormRef[] forms, NodeInstance nodeInstance) throws WFServerException, WFInternalException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.setForms");
    throwModelInternal("setForms");
  }


  /**
   * Builds one AttachmentRef per name/value pair in the decoded attachment set, using the pair's
   * name and its value string.
   */
  public AttachmentRef[] getAttachments() {
    Log.println(2,"ArchivedProcessInstanceImpl.getAttachments");
    // Stays null if decoding fails, so callers of this method receive null rather than an
    // exception.
    AttachmentRef[] attachments = null;
    try {
        // getProcessAttachments decodes the same bytes; the two methods differ in how they report
        // failure.
        ProcessInstancePD tempPi = ProcessInstancePD.convertProcessInstancePDFromByteArray(_pis.attachments);
        NameValueSet nvs = tempPi.attachments;
        NameValueStruct[] attachmentNvs = nvs.getAll();
        int size = attachmentNvs.length;
        attachments = new AttachmentRef[size];
        for (int i=0; i<size; i++) {
            attachments[i] = new AttachmentRefImpl(attachmentNvs[i].name, attachmentNvs[i].ve.value);
        }
    } catch (Exception e) {
        swallowException(e,_context);
    }
    return(attachments);
  }


  public AttachmentRef addAttachment(String attachmentName, String attachmentPath) throws WFServerException, WFInternalException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.addAttachment");
    throwModelInternal("addAttachment");
    return null;
  }


  /**
   * The null check sits outside the try, so a null name reaches the caller as 19508 itself rather
   * than being rewrapped.
   */
  public AttachmentRef getAttachment(String attachmentName) throws com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.getAttachment");
    if (attachmentName == null) throw new ModelInternalException(19508);
    try {
      // If getAttachments returned null after a decode failure, refs.length throws here and the
      // catch reports it as 18213.
      AttachmentRef[] refs = getAttachments();
      int size = refs.length;
      for (int i=0; i<size; i++) {
        // Matching ignores case and stops at the first hit, so with stored names "Report" and
        // "REPORT", a lookup of "report" returns "Report".
        if (attachmentName.equalsIgnoreCase(refs[i].getName())) return(refs[i]);
      }
      // Raised inside the try, so the catch below rewraps it; the caller sees 18213 with this
      // 18309 exception as its cause.
      ModelInternalException sof = new ModelInternalException(18309,attachmentName);
      Log.println(0, "ArchivedProcessInstanceImpl.getAttachment: " + sof);
      throw sof;
    } catch (Exception e) {
      ModelInternalException sof = new ModelInternalException(e, 18213, "");
      Log.println(0, "ArchivedProcessInstanceImpl.getAttachment: " + sof);
      throw sof;
    }
  }


  public void setAttachments (AttachmentRef[] attachments) throws WFInternalException, WFServerException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.setAttachments");
    throwModelInternal("setAttachments");
  }


  public void removeAttachment(String attachmentName) throws WFServerException, WFInternalException, com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.removeAttachment");
    throwModelInternal("removeAttachment");
  }


  public DataItem addDataItem(String dataItemName, String dataItemType, String dataItemValue) throws WFServerException, WFInternalException, com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.addDataItem");
    throwModelInternal("addDataItem");
    return null;
  }


  public void setDataItems (DataItem[] dataItems) throws WFServerException, WFInternalException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.setDataItems");
    throwModelInternal("setDataItems");
  }


  /**
   * Name matching is case-sensitive and exact. The stored server-side type code is mapped to the
   * model's type string by DataItemRefImpl.convTypeServerToModel.
   */
  public String getDataItemType(String dataItemName) throws com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.getDataItemType");
    try {
        NameValueStruct[] dataItemNvs = getDataItemsFromProxy();
        int length = dataItemNvs.length;
        for(int i=0; i<length; i++) {
          if (dataItemName.equals(dataItemNvs[i].name)) {
            int type = dataItemNvs[i].ve.type;
            return (DataItemRefImpl.convTypeServerToModel(type));
          }
        }
        // A missing item is not an error here: it is logged and null is returned. A null name
        // instead fails on equals and is wrapped by the catch.
        Log.println(0,"ArchivedProcessInstanceImpl.getDataItemType: " + dataItemName + "): DataItem not found");
        return null;
    } catch (Exception e) {
        ModelInternalException sof = new ModelInternalException(e);
        Log.println(0, "ArchivedProcessInstanceImpl.getDataItemType: " + sof);
        throw sof;
    }
  }


  /**
   * Same case-sensitive scan as getDataItemType; returns the stored value string of the first item
   * with that name, or null if none matches.
   */
  public String getDataItemValue(String dataItemName) throws com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.getDataItemValue");
    try {
        NameValueStruct[] dataItemNvs = getDataItemsFromProxy();
        int length = dataItemNvs.length;
        for(int i=0; i<length; i++) {
          if (dataItemName.equals(dataItemNvs[i].name)) return(dataItemNvs[i].ve.value);
        }
        Log.println(0,"ArchivedProcessInstanceImpl.getDataItemValue: " + dataItemName + "): DataItem not found");
        return null;
    } catch (Exception e) {
        ModelInternalException sof = new ModelInternalException(e);
        Log.println(0, "ArchivedProcessInstanceImpl.getDataItemValue: " + sof);
        throw sof;
    }
  }


  public void removeDataItem (String dataItemName) throws WFServerException, WFInternalException, com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.removeDataItem");
    throwModelInternal("removeDataItem");
  }


  public void setDataItemValues (Properties nvlist) throws WFInternalException, WFServerException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.setDataItemValues");
    throwModelInternal("setDataItemValues");
  }

  /**
   * -1 signals a failed struct read; a successful read returns the archived creation time
   * unchanged.
   */
  public long getCreationTime() {
    Log.println(2, "ArchivedProcessInstanceImpl.getCreationTime");
    long cTime = -1;
    try {
      cTime = getStruct().createdTime;
    } catch (Exception e) {
      swallowException(e,_context);
    }
    return cTime;
  }


  public String getInitiator() {
    Log.println(2,"ArchivedProcessInstanceImpl.getInitiator");
    String initiator = "";
    try {
      initiator = getStruct().initiator;
    } catch (Exception e) {
      swallowException(e,_context);
    }
    return(initiator);
  }


  /**
   * Archived instances expose no owners: this always returns a new empty array, never null.
   */
  public String[] getOwners() {
    Log.println(2,"ArchivedProcessInstanceImpl.getOwners");
    return(new String[0]);
  }


  /**
   * -1 is returned only when the struct cannot be read.
   */
  public int getPriority() {
    Log.println(2,"ArchivedProcessInstanceImpl.getPriority");
    int priority = -1;
    try {
        priority = getStruct().priority;
    } catch(Exception e) {
      swallowException(e,_context);
    }
    return (priority);
  }


  public void setPriority(int priority) {
    Log.println(0, "ArchivedProcessInstanceImpl.setPriority: " + ErrorMessage.getErrorString(18240));
  }


  /**
   * Builds a field list for the requested history columns and returns an iterator over the history
   * events that the constructor attached to the struct.
   */
  public IflowEnumeration getHistory(int[] processHistoryFields) throws WFInternalException, WFServerException, com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.getHistory");
      IflowEnumeration en = null;
      try {
          // Thrown inside the try, but wrapAndThrow passes a ModelInternalException through
          // unchanged, so the caller still sees 19508.
          if (processHistoryFields == null) throw new ModelInternalException(19508);
          ListSpec processHistorySpec = new ListSpec();
          // The requested field ids are passed through HistoryEventDataStruct.getAdjustedFields
          // before they go into the list spec.
          processHistorySpec.setFields(HistoryEventDataStruct.getAdjustedFields(processHistoryFields));
          en = new ArchivedPIIterator(_pis.historys, processHistorySpec);
          return (en);
      } catch(Exception e) {
          // wrapAndThrow always throws, so the return null after the try block only satisfies the
          // compiler.
          wrapAndThrow(e);
      }
      return null;
  }


  public int getState() {
    Log.println(2,"ArchivedProcessInstanceImpl.getState");
    int state = -1;
    try {
      state = getStruct().state;
    } catch (Exception e) {
      swallowException(e,_context);
    }
    return(state);
  }


  /**
   * The plan getters read the archived definition directly; pds cannot be null here because the
   * constructor rejects archives without one.
   */
  public long getPlanId() {
    Log.println(2,"ArchivedProcessInstanceImpl.getPlanId");
    return pds.processDefinitionId;
  }


  public String getPlanName() {
    Log.println(2,"ArchivedProcessInstanceImpl.getPlanName");
    return pds.label;
  }


  public String getPlanTitle() {
    Log.println(2,"ArchivedProcessInstanceImpl.getPlanTitle");
    return pds.title;
  }


  public String getPlanDescription() {
    Log.println(2,"ArchivedProcessInstanceImpl.getPlanDescription");
    return pds.description;
  }


  /**
   * Builds a new PlanImpl from the archived definition on every call; nothing is cached, so
   * repeated calls return distinct plan objects.
   */
  public synchronized Plan getPlan() throws WFServerException, WFInternalException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.getPlan");
    return(new PlanImpl(pds));
  }


  public void activateNodeInstance(NodeInstance ni) throws WFServerException, WFInternalException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.activateNodeInstance");
    throwModelInternal("activateNodeInstance");
  }


  public void resetNodeInstance(NodeInstance ni) throws WFServerException, WFInternalException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.resetNodeInstance");
    throwModelInternal("resetNodeInstance");
  }


  public void deactivateArrowInstance(ArrowInstance ai) throws WFInternalException, WFServerException, com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.deactivateArrowInstance");
    throwModelInternal("deactivateArrowInstance");
  }


  /**
   * Two passes over the arrows: the first counts matches so the result array can be sized exactly,
   * the second fills it. Example: arrow targets [5, 7, 5] with niId 5 give a count of 2 and an
   * array holding wrappers for arrows 0 and 2.
   */
  public ArrowInstance[] getInArrowInstances(long niId) throws com.belnonex.iflow.model.util.ModelException {
    Log.println(2,"ArchivedProcessInstanceImpl.getInArrowInstances");
    try {
      ProcessInstanceStruct pis = getStruct();
      ArrowInstanceStruct[] arrows = pis.arrows;
      int size = arrows.length;
      int incomingCount = 0;
      for(int i=0; i<size; i++) {
       if (niId == arrows[i].targetActivityInstanceId) incomingCount++;
      }
      // An instance with no incoming arrows gets an empty array, not null.
      ArrowInstance[] aiArray = new ArrowInstance[incomingCount];
      // The counter is reused as the write index for the second pass, so it must be reset to zero
      // here.
      incomingCount = 0;
      for(int i=0; i<size; i++) {
        if (niId == arrows[i].targetActivityInstanceId) {
          aiArray[incomingCount] = new ArrowInstanceImpl(this, arrows[i].arrowInstanceId);
          incomingCount++;
        }
      }
      return (aiArray);
    } catch (Exception e) {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println(0, "ArchivedProcessInstanceImpl.getInArrowInstances: " + sof);
      throw sof;
    }
  }

  /**
   * Mirror of getInArrowInstances that matches on the source activity instedad of the target; the
   * same count-then-fill passes apply, and no matches give an empty array.
   */
  public ArrowInstance[] getOutArrowInstances(long niId) throws com.belnonex.iflow.model.util.ModelException {
    Log.println(2,"ArchivedProcessInstanceImpl.getOutArrowInstances");
    try {
      ProcessInstanceStruct pis = getStruct();
      ArrowInstanceStruct[] arrows = pis.arrows;
      int size = arrows.length;
      int outGoingCount = 0;
      for(int i=0; i<size; i++) {
        if (niId == arrows[i].srcActivityInstanceId) outGoingCount++;
      }
      ArrowInstance[] aiArray = new ArrowInstance[outGoingCount];
      outGoingCount = 0;
      for(int i=0; i<size; i++) {
        if (niId == arrows[i].srcActivityInstanceId) {
          aiArray[outGoingCount] = new ArrowInstanceImpl(this, arrows[i].arrowInstanceId);
          outGoingCount++;
        }
      }
      return (aiArray);
    } catch (Exception e) {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println(0, "ArchivedProcessInstanceImpl.getOutArrowInstances: " + sof);
      throw sof;
    }
  }


  /**
   * Delegates to getPriority, so failures show up as -1 rather than as the declared
   * ModelException.
   */
  public int getProcessPriority() throws com.belnonex.iflow.model.util.ModelException {
    return getPriority();
  }

  /**
   * Returns the same definition id as getPlanId; the "initial" getters below likewise mirror the
   * plan getters field for field.
   */
  public long getTemplateId() throws com.belnonex.iflow.model.util.ModelException {
    Log.println(2,"ArchivedProcessInstanceImpl.getTemplateId");
    return pds.processDefinitionId;
  }

  public String getInitialName() throws com.belnonex.iflow.model.util.ModelException {
    Log.println(2,"ArchivedProcessInstanceImpl.getInitialName");
    return pds.label;
  }

  public String getInitialTitle() throws com.belnonex.iflow.model.util.ModelException {
    Log.println(2,"ArchivedProcessInstanceImpl.getInitialTitle");
    return pds.title;
  }

  public String getInitialDescription() throws com.belnonex.iflow.model.util.ModelException {
    Log.println(2,"ArchivedProcessInstanceImpl.getInitialDescription");
    return pds.description;
  }

  /**
   * Archived instances report no timer status; this always returns an empty array.
   */
  public TimerStatus[] getStatusOfTimers() throws com.belnonex.iflow.model.util.ModelException {
      Log.println(2,"ArchivedProcessInstanceImpl.getStatusOfTimers");
      return(new TimerStatus[0]);
  }

  /**
   * The timer mutators use throwModel, whose exception type matches their narrower ModelException
   * throws clause.
   */
  public TimerDef addTimer(TimerDef timer) throws com.belnonex.iflow.model.util.ModelException {
    Log.println(2,"ArchivedProcessInstanceImpl.addTimer");
    throwModel("addTimer");
    return null;
  }


  public void removeTimer(TimerDef td) throws com.belnonex.iflow.model.util.ModelException {
    Log.println(2,"ArchivedProcessInstanceImpl.removeTimer");
    throwModel("removeTimer");
  }


  public void removeTimer(long timerInstanceId) throws com.belnonex.iflow.model.util.ModelException {
    Log.println(2,"ArchivedProcessInstanceImpl.removeTimer");
    throwModel("removeTimer");
  }


  /**
   * Wraps every timer definition of the archived definition in a TimerDefImpl, and all of them
   * share the single PlanImpl built by getPlan below.
   */
  public TimerDef[] getTimers () throws com.belnonex.iflow.model.util.ModelException {
      Log.println(2,"ArchivedProcessInstanceImpl.getTimers");
      try {
          // A null timerDefinitions array throws here, and wrapAndThrow reports it with code
          // 18350.
          int count = pds.timerDefinitions.length;
          TimerDef[] tdArray = new TimerDef[count];
          Plan myPlan = getPlan();
          for(int i=0;i<count;i++) {
              ProcessTimerDefinitionStruct ptds = pds.timerDefinitions[i];
              tdArray[i] = new TimerDefImpl((PlanImpl)myPlan,ptds);
          }
          return(tdArray);
      }catch (Exception e){
          wrapAndThrow(e);
      }
      return null;
  }


  /**
   * Calls getTimers, which rebuilds every timer wrapper and the plan, then scans them linearly. An
   * unknown id returns null, unlike the node and attachment lookups, which throw.
   */
  public TimerDef getTimer(long tdid) throws com.belnonex.iflow.model.util.ModelException {
      Log.println(2,"ArchivedProcessInstanceImpl.getTimer");
      try {
          TimerDef[] tdArray = getTimers();
          int length = tdArray.length;
          for(int i=0;i<length;i++) {
              if (tdid == tdArray[i].getId()) return(tdArray[i]);
          }
          return(null);
      } catch (Exception e) {
          wrapAndThrow(e);
      }
      return null;
  }


  /**
   * The three throw helpers raise the same code, 19209, with the calling method's name; they
   * differ only in exception type, to match the throws clauses of their callers.
   */
  private void throwWFInternal(String source) throws com.belnonex.iflow.model.util.WFInternalException {
    throw new WFInternalException(19209, source);
  }

  private void throwModelInternal(String source) throws com.belnonex.iflow.model.util.ModelInternalException {
    throw new ModelInternalException(19209, source);
  }

  /**
   * The long literal picks the ModelException constructor that takes a long code.
   */
  private void throwModel(String source) throws com.belnonex.iflow.model.util.ModelException {
    throw new com.belnonex.iflow.model.util.ModelException(19209L, source);
  }


  /**
   * Editing is refused: startEdit throws ModelInternalException, while commitEdit and cancelEdit
   * below throw WFInternalException, all with code 19209.
   */
  public void startEdit() throws WFServerException, WFInternalException, ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.startEdit");
    throwModelInternal("startEdit");
  }


  public void commitEdit() throws WFServerException, WFInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.commitEdit");
    throwWFInternal("commitEdit");
  }


  public void cancelEdit() throws WFServerException, WFInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.cancelEdit");
    throwWFInternal("cancelEdit");
  }


  /**
   * No catch here, so any failure from getStruct reaches the caller directly.
   */
  public int getSequenceId() throws com.belnonex.iflow.model.util.ModelException {
    Log.println(2,"ArchivedProcessInstanceImpl.getSequenceId");
    return(getStruct().sequenceId);
  }


// Interface internal methods
  public NodeInstance[] getMemberNodeInstances() throws com.belnonex.iflow.model.util.ModelException {
    // Produces one wrapper per activity, in struct order. An activity with an unmapped type id
    // makes the whole call fail.
    Log.println(2,"ArchivedProcessInstanceImpl.getMemberNodeInstances");
    try {
      ProcessInstanceStruct pis = getStruct();
      int size = pis.activities.length;
      NodeInstance[] niArray = new NodeInstance[size];
      for (int i=0; i<size; i++) {
        niArray[i] = constructNodeInstance(pis.activities[i]);
      }
      return(niArray);
    } catch (Exception e) {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println(0, "ArchivedProcessInstanceImpl.getMemberNodeInstances: " + sof);
      throw sof;
    }
  }


  // Builds the node instance implementation matching the activity's type id
  NodeInstance constructNodeInstance(ActivityInstanceStruct ais) throws com.belnonex.iflow.model.util.ModelInternalException {
    // The type id comes from the definition copy made in the constructor; an activity whose
    // definition id matched no definition keeps whatever type id the archive gave it.
    int nodeType = (int)ais.getTypeId();
    long niId = ais.getActivityInstanceId();
    NodeInstanceImpl ni = null;
    // Type id 3 has no case and falls to default, so for example typeId 5 yields a
    // ConditionNodeInstanceImpl, while typeId 3 or 12 throws 18065 with that number.
    switch (nodeType) {
      case 0:
        ni = new StartNodeInstanceImpl(this, niId);
        break;
      case 1:
        ni = new ExitNodeInstanceImpl(this, niId);
        break;
      case 2:
        ni = new ActivityNodeInstanceImpl(this, niId);
        break;
      case 4:
        ni = new AndNodeInstanceImpl(this, niId);
        break;
      case 5:
        ni = new ConditionNodeInstanceImpl(this, niId);
        break;
      case 6:
        ni = new OrNodeInstanceImpl(this, niId);
        break;
      case 7:
        ni = new SubProcessNodeInstanceImpl(this, niId);
        break;
      case 8:
        ni = new DelayNodeInstanceImpl(this, niId);
        break;
      case 9:
        ni = new ChainedProcessNodeInstanceImpl(this, niId);
        break;
      case 10:
        ni = new VotingActivityNodeInstanceImpl(this, niId);
        break;
      case 11:
        ni = new NodeInstanceImpl(this, niId);
        break;
      default:
        ModelInternalException sof = new ModelInternalException(18065, Integer.toString(nodeType));
        Log.println(0, "ArchivedProcessInstanceImpl.getMemberNodeInstances: " + sof);
        throw sof;
    }
    return(ni);
  }


  /**
   * Produces one ArrowInstanceImpl per archived arrow, in struct order, each identified by its
   * arrow instance id.
   */
  public ArrowInstance[] getMemberArrowInstances() throws com.belnonex.iflow.model.util.ModelException {
    Log.println(2,"ArchivedProcessInstanceImpl.getMemberArrowInstances");
    try {
      ProcessInstanceStruct pis = getStruct();
      int size =  pis.arrows.length;
      ArrowInstance[] arrowInstanceArray = new ArrowInstanceImpl[size];
      for (int i=0; i<size; i++) arrowInstanceArray[i] = new ArrowInstanceImpl(this, pis.arrows[i].arrowInstanceId);
      return(arrowInstanceArray);
    } catch (Exception e) {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println(0, "ArchivedProcessInstanceImpl.getMemberArrowInstances: " + sof);
      throw sof;
    }
  }


  /**
   * Returns false both when no item has that exact, case-sensitive name and when the data set
   * cannot be decoded, so a false result does not show which of the two happened.
   */
  public boolean hasDataItem(String dataItemName) {
    Log.println(2,"ArchivedProcessInstanceImpl.hasDataItem");
    try {
        NameValueStruct[] dataItemNvs = getDataItemsFromProxy();
        int length = dataItemNvs.length;
        DataItem[] data = new DataItemImpl[length];
        for (int i=0; i<length; i++) {
          if (dataItemName.equals(dataItemNvs[i].name)) return(true);
        }
        return(false);
    } catch (Exception e) {
      swallowException(e,"hasDataItem");
      return(false);
    }
  }


  /**
   * Decodes the same attachment bytes as getAttachments but propagates failures as a
   * ModelInternalException instead of returning null.
   */
  public AttachmentRef[] getProcessAttachments() throws com.belnonex.iflow.model.util.ModelException {
    Log.println(2,"ArchivedProcessInstanceImpl.getProcessAttachments");
    try {
      NameValueSet nvs = ProcessInstancePD.convertProcessInstancePDFromByteArray(_pis.attachments).attachments;
      NameValueStruct[] attachmentNvs = nvs.getAll();
      int size = attachmentNvs.length;
      AttachmentRef[] attachments = new AttachmentRef[size];
      for (int i=0; i<size; i++) {
        attachments[i] = new AttachmentRefImpl(attachmentNvs[i].name, attachmentNvs[i].ve.value);
      }
      return(attachments);
    } catch (Exception e) {
      ModelInternalException sof = new ModelInternalException(e);
      Log.println(0, "ArchivedProcessInstanceImpl.getProcessAttachments: " + sof);
      throw sof;
    }
  }


  /**
   * Each DataItemImpl gets only this instance and the item name. On a decode failure the error is
   * logged and null is returned.
   */
  public DataItem[] getDataItems() {
    Log.println(2,"ArchivedProcessInstanceImpl.getDataItems");
    try {
        NameValueStruct[] dataItemNvs = getDataItemsFromProxy();
        int length = dataItemNvs.length;
        DataItem[] data = new DataItemImpl[length];
        for (int i=0; i<length; i++) {
          data[i] = new DataItemImpl(this, dataItemNvs[i].name);
        }
        return(data);
    } catch (Exception e) {
      swallowException(e,"getDataItems");
      return(null);
    }
  }


  /**
   * A missing name and a decode failure both lead to null; only the log line tells them apart.
   */
  public DataItem getDataItem(String dataItemName) {
    Log.println(2,"ArchivedProcessInstanceImpl.getDataItem");
    try {
        NameValueStruct[] dataItemNvs = getDataItemsFromProxy();
        int length = dataItemNvs.length;
        for (int i=0; i<length; i++) {
          if (dataItemName.equals(dataItemNvs[i].name)) return(new DataItemImpl(this, dataItemNvs[i].name));
        }
        Log.println(0,"ArchivedProcessInstanceImpl.getDataItem: " + dataItemName + "): DataItem not found");
        return(null);
    } catch (Exception e) {
      swallowException(e,"getDataItem");
    }
    return(null);
  }


// Errorhandling Methods
  private void swallowException(Exception e, String context) {
    Log.println(0,"ArchivedProcessInstanceImpl.swallowException: " + processInstanceId + ") in " + context +  ": "  + e);
  }


  /**
   * The checks run in order and the first match wins. For example, a ModelInternalException is
   * rethrown as is, a ModelException or IflowException is wrapped with no error code, and anything
   * else, such as a NullPointerException, becomes 18350 with an empty argument.
   */
  private static void wrapAndThrow (Exception e)  throws com.belnonex.iflow.model.util.ModelInternalException {
    ModelInternalException newEx = null;
    if (e instanceof ModelInternalException) newEx = (ModelInternalException)e;
    else if (e instanceof ModelException) newEx = new ModelInternalException(e);
    else if (e instanceof IflowException) newEx = new ModelInternalException(e);
    else newEx = new ModelInternalException(e, 18350, ""); // unknown errortype
    throw newEx;
  }


  /**
   * Decodes the data-item bytes again on every call, with no caching. Any failure, including a
   * missing data set, becomes 18317. It replaces the server read of ProcessInstanceImpl, so the
   * inherited getDataItemValue and getDataItemType read the archive too.
   */
  NameValueStruct[] getDataItemsFromProxy () throws com.belnonex.iflow.model.util.ModelInternalException {
    Log.println(2,"ArchivedProcessInstanceImpl.getDataItemsFromProxy");
    try {
        // The data set's value holds the serialized name/value set; it is decoded from bytes on
        // every call.
        NameValueSet nvs = NameValueSet.convertNameValueSetFromByteArray(_pis.dataSet.value);
        return(nvs.getAll());
    } catch (Exception e) {
        ModelInternalException sof = new ModelInternalException(18317,e);
        Log.println(0, "ArchivedProcessInstanceImpl.getDataItemsFromProxy: " + sof);
        throw sof;
    }
  }

  /**
   * Keeps only the items that report isWorkListUDA, preserving their order, and copies them into
   * an array sized to the number of matches.
   */
  public DataItem[] getWorklistDataItems() throws com.belnonex.iflow.model.util.ModelException {
      Log.println(0, "ArchivedProcessInstanceImpl.getWorklistDataItems");

      try {
          // getDataItems returns null on failure; dataItems.length then throws, and the catch
          // below reports that as 10037.
          DataItem[] dataItems = getDataItems();
          Vector objects = new Vector();
          for (int i=0; i < dataItems.length; i++) {
			  if (dataItems[i].isWorkListUDA()) {
				  objects.addElement(dataItems[i]);
			  }
          }
          // Sizing the array from the Vector afterwards avoids a second pass over the data items.
          DataItem[] worklistUDAs = new DataItem[objects.size()];
          objects.copyInto(worklistUDAs);
          return worklistUDAs;
      } catch (Exception e) {
          Log.println(0,"ArchivedProcessInstanceImpl.getWorklistDataItems: " + e);
          ModelInternalException sof = new ModelInternalException(10037, e);
          Log.println(0, "ArchivedProcessInstanceImpl.getWorklistDataItems: " + sof);
          throw sof;
      }
  }

}
