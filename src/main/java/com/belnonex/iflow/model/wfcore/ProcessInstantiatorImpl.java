/*
 * Collects everything needed to start one process instance from a plan, then hands it to the
 * server by one of two routes. The constructor loads the plan and seeds data items from its data
 * item references and instance fields from its name, title and description. Callers then adjust
 * values, attachments and fields, which stay in memory. startNewProcess sends fields, data and
 * attachments in one server call and wraps the result. Otherwise commit creates an empty instance,
 * and startEdit, fillProcess and commitEdit push the same data into it before starting it;
 * _process and _inEditMode link these steps.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.workflow.AttachmentRef;
import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.DataItemRef;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.ProcessInstantiator;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceFieldsEnum;

import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

public class ProcessInstantiatorImpl implements ProcessInstantiator {
    
    /**
     * Stays -1 until commit reads the id from the process it created; startNewProcess does not
     * change it.
     */
    private long _processInstanceId = -1;
    private long _planId;
    /**
     * Set by startEdit once the server edit has begun, and cleared by commitEdit or cancelEdit;
     * both of those return without doing anything while it is false.
     */
    private boolean _inEditMode;

    /**
     * AttachmentRef objects in the order they were added; addAttachment keeps names unique,
     * ignoring case.
     */
    private Vector _attachments = new Vector();
    /**
     * Maps each data item name to its DataItem. Keys are added only in the constructor; later
     * setters change values but never add or remove names.
     */
    private Hashtable _data = new Hashtable();

    /**
     * Null until commit creates the server process, so startEdit, commitEdit and cancelEdit do
     * nothing before commit.
     */
    private ProcessInstanceProxy _process;
    private Plan _plan;

    private String _context;
    private WFSessionImpl _wfSession;
    private ProcessDefinitionProxy _processDef;

    /**
     * Name given to setName, held back from procInstFields until startNewProcess validates it;
     * isNameChanged records that setName was called.
     */
    private String tmpName = null;
    private boolean isNameChanged = false;
    /**
     * String values keyed by the constants below. PRIORITY is kept as a decimal string and parsed
     * by getPriority; PARENTPROCESSURI has no entry until setParentProcessURI is called.
     */
    private Hashtable procInstFields = new Hashtable();

    private static final String NAME = "NAME";
    private static final String TITLE = "TITLE";
    private static final String DESCRIPTION = "DESCRIPTION";
    private static final String PRIORITY = "PRIORITY";
    private static final String PARENTPROCESSURI = "PARENTPROCESSURI";

    /**
     * The session must be a WFSessionImpl, because it is cast below.
     */
    public ProcessInstantiatorImpl(long planId, WFSession wfSession) throws ModelInternalException {
        Log.println(2, "ProcessInstantiatorImpl.Vector");
        _planId = planId;
        try {
            // A ModelInternalException from the lookup is logged and rethrown unchanged; the two
            // WF exceptions are wrapped in code 18805, so callers only ever see
            // ModelInternalException here.
            _plan = WFObjectFactory.getPlan(planId, wfSession);
        } catch (ModelInternalException e) {
            Log.println(0, "ProcessInstantiatorImpl.Vector: " + e);
            throw e;
        } catch(WFInternalException e){
            ModelInternalException modelException = new ModelInternalException(18805, e);
            Log.println(0, "ProcessInstantiatorImpl.Vector: " + modelException);
            throw modelException;
        } catch(WFServerException e){
            ModelInternalException modelException = new ModelInternalException(18805, e);
            Log.println(0, "ProcessInstantiatorImpl.Vector: " + modelException);
            throw modelException;
        }
        _wfSession = (WFSessionImpl) wfSession;
        _context = _wfSession.getContext();
        // _plan must be set before these two calls, because both read it.
        setProcInstFields();
        createDataItems();
    }

    private void setProcInstFields(){
        Log.println(2, "ProcessInstantiatorImpl.setProcInstFields");
        procInstFields.put(NAME, _plan.getName());
        procInstFields.put(TITLE, _plan.getTitle());
        procInstFields.put(DESCRIPTION, _plan.getDesc());
        // Default priority is 8, one of the three levels that setPriority can produce.
        procInstFields.put(PRIORITY, new String("8"));
    }

    private void createDataItems() {
        Log.println(2, "ProcessInstantiatorImpl.createDataItems");
        Object[] tempData = null;
        DataItem diTemp = null;

        // Requires the plan to be a PlanImpl, since the references come from its getDataItemRefs.
        tempData = ((PlanImpl)_plan).getDataItemRefs();
        
        int iCount = tempData.length;
        for (int i = 0; i < iCount; i++) {
            String strName = ((DataItemRef)tempData[i]).getName();
            String strType = ((DataItemRef)tempData[i]).getType();
            String strValue = ((DataItemRef)tempData[i]).getValue();

            try {
                // If construction fails, the reference is logged and no item is stored under
                // this name.
                diTemp = new DataItemImpl(strName, strType, strValue);
            } catch (ModelInternalException e) {
                // this should not be the case
                Log.println(0, "ProcessInstantiatorImpl.createDataItems: " + e);
                continue;
            }

            // If two references share a name, the later one replaces the earlier one in the table.
            _data.put(strName, diTemp);
        }
    }


    /**
     * Start editing the Process Instance.
     */
    public void startEdit() throws WFServerException, WFInternalException,
            ModelInternalException {
        Log.println(2, "ProcessInstantiatorImpl.startEdit");
        try {
            // Does nothing until commit has set _process.
            if (_process!=null){
                _process.edit();
                _inEditMode = true;
                // fillProcess must run while the server process is being edited, and commitEdit
                // then commits and starts it. Any failure here, including a WFServerException from
                // those two calls, is rewrapped as ModelInternalException code 10300.
                fillProcess();
                commitEdit();
            }
        }  
        catch(Exception e){
            throwModelMethodFailed("ProcessInstantiatorImpl.startEdit", e);
        }
    }

    /**
     * Commit the changes to the Process Instance.
     */
    public void commitEdit() throws WFServerException, WFInternalException {
        Log.println(2, "ProcessInstantiatorImpl.commitEdit");
        // Calling this again after a successful commit is a no-op, because the flag is already
        // false.
        if(!_inEditMode)
            return;
        try {
            if (_process != null) {
                _process.commit();
                // The flag is cleared before start runs, so if start fails, a later cancelEdit
                // returns without calling cancel.
                _inEditMode = false;
                // Start the new process
                _process.start();
            }
        } catch (Exception e) {
            throwModelMethodFailed2("ProcessInstantiatorImpl.commitEdit", e);
        }
    }


    /**
     * Cancel the changes to the Process Instance.
     */
    public void cancelEdit()  throws WFServerException, WFInternalException{
        Log.println(2, "ProcessInstantiatorImpl.cancelEdit");
        if(!_inEditMode)
            return;
        try {
            if (_process != null) {
                // Discards the server edit and leaves edit mode. The in-memory data, attachments
                // and fields are kept.
                _process.cancel();
                _inEditMode = false;
            }
        } catch (Exception e) {
            throwModelMethodFailed2("ProcessInstantiatorImpl.cancelEdit: ", e);
        }
    }


    public void commit() throws WFServerException, WFInternalException, ModelInternalException {
        Log.println(2, "ProcessInstantiatorImpl.commit");
        try {
            // Gets a fresh proxy for the plan id from the session's user agent and context,
            // instead of reusing the plan's own proxy as startNewProcess does.
            ProcessDefinitionProxy processDef = ProcessDefinitionProxy.getProxy(_planId, _wfSession.getUserAgent(),_wfSession.getContext());
            _process = processDef.createProcess(_context);
            _processInstanceId = _process.getAllDetails().processInstanceId;
        }
        catch(Exception e){
            // The helper always throws, so startEdit is reached only after the process was created
            // and its id recorded.
            throwModelMethodFailed("ProcessInstantiatorImpl.commit", e);
        }
        startEdit();
    }


    /**
     * Retrieve the value of a data item.
     * 
     * @param dataItemName
     *            Name of the data.
     * @return Value of the data.
     * @throws ModelInternalException
     */
    public String getDataItemValue(String dataItemName) throws ModelInternalException{
        Log.println(2, "ProcessInstantiatorImpl.getDataItemValue");
        // Looks up the name exactly as given, case-sensitive, among the names loaded from the
        // plan.
        DataItem di = (DataItem) _data.get(dataItemName);
        return di.getValue();
    }

    /**
     * Null name or value is rejected with code 19508. For a DATE item the string goes through
     * Utils.getTimeForDateType; if that conversion fails, the error is logged and the unconverted
     * string is stored.
     */
    private void setDataItemValue(String dataItemName, String dataItemValue) throws ModelInternalException {
        Log.println(2, "ProcessInstantiatorImpl.setDataItemValue");
        if (dataItemName != null && dataItemValue != null) {
            DataItem di =  (DataItem) _data.get(dataItemName);
            
            //Convert the date string to long value if "DATE" type, else return the current string.
            if(di!= null && di.getType().equals("DATE")){
               try{
                     dataItemValue = Utils.getTimeForDateType(dataItemValue);
                 
                } catch (Exception e){
                    new ModelInternalException(19508, "Invalid dataItem." + dataItemName + " ," + dataItemValue);
                    Log.println(0, "ProcessInstantiatorImpl.setDataItemValue: " + e);
                }
                
            }
            di.setValue(dataItemValue);
            return;
        }
        ModelInternalException modelException = new ModelInternalException(19508, "Invalid dataItem." + dataItemName + " ," + dataItemValue);
        Log.println(0, "ProcessInstantiatorImpl.setDataItemValue: " + modelException);
        throw modelException;
    }

    /**
     * Check if there is a data item associated to the task with the given name.
     * 
     * @param dataItemName
     *            Name of the data item.
     * @return true if there is a data item with the given name associated to
     *         the task.
     */
    public boolean hasDataItem(String dataItemName) {
        Log.println(2, "ProcessInstantiatorImpl.hasDataItem");
        // Exact, case-sensitive key match against the names loaded from the plan.
        return _data.containsKey(dataItemName);
    }


    /**
     * Returns the data item with the given name.
     * 
     * @param name
     *            Name of the data item.
     * @return Data item or null if there is no data item with this name.
     */
    public DataItem getDataItem(String name) {
        Log.println(2, "ProcessInstantiatorImpl.getDataItem");
        // Returns null for a name the plan did not define.
        DataItem di = (DataItem) _data.get(name);
        return di;
    }


    /**
     * Retrieve the type of a data item.
     * 
     * @param name
     *            Name of the data item.
     * @return Type of the data.
     * @throws ModelInternalException
     */
    public String getDataItemType(String name) throws ModelInternalException {
        Log.println(2, "ProcessInstantiatorImpl.getDataItemType");
        DataItem di = (DataItem) _data.get(name);
        return di.getType();
    }


    public long getProcessInstanceId() {
        Log.println(2, "ProcessInstantiatorImpl.getProcessInstanceId");
        return _processInstanceId;
    }


    public Plan getPlan() throws ModelInternalException, WFInternalException, WFServerException {
        Log.println(2, "ProcessInstantiatorImpl.getPlan");
        return _plan;
    }

    public int getState() {
        Log.println(2, "ProcessInstantiatorImpl.getState");
        return 0;
    }

    /**
     * Returns a list of all data items
     * 
     * @return Array of all data items for the task
     */
    public DataItem[] getDataItems() {
        // Order follows Hashtable enumeration, not the plan's order. The DataItemImpl array type
        // matches because createDataItems stores only DataItemImpl objects.
        Log.println(2, "ProcessInstantiatorImpl.getDataItems");
        Enumeration sElements = _data.elements();
        DataItem[] data = new DataItemImpl[_data.size()];
        int i = 0;

        while (sElements.hasMoreElements()) {
            data[i++] = (DataItem)sElements.nextElement();
        }

        return data;
    }

    /**
     * Set data items properties of the task.
     * 
     * @param nvlist
     *            List of name/value properties of the data item. The values
     *            will be converted to the data item type.
     * @throws WFServerException 
     * @throws WFInternalException 
     * @throws ModelInternalException
     */
    public void setDataItemValues(Properties nvlist) throws WFInternalException, WFServerException, ModelInternalException {
        Log.println(2, "ProcessInstantiatorImpl.setDataItemValues");
        if(nvlist == null) {
            ModelInternalException modelException = new ModelInternalException(19508, "Invalid dataItem ." + nvlist);
            Log.println(0, "ProcessInstantiatorImpl.setDataItemValues: " + modelException);
            throw modelException;
        }

        // i only advances after a value is stored, and every other path throws, so the loop reads
        // exactly count names. The thrown 18203 for an unknown name is caught by the catch below
        // and rewrapped as 18203 around it. Items set before the failing name keep their new
        // values.
        int count = nvlist.size();
        Enumeration sElements = nvlist.propertyNames();

        for (int i = 0; i < count;) {
            try {
                String name = (String) sElements.nextElement();
                String value = nvlist.getProperty(name);

                DataItem di = (DataItem) _data.get(name);
                if (di != null) {
                    // For a DATE item, convTypeModelToServer yields 9 and the value string is
                    // replaced by Utils.getTimeForDateType's result before it is stored.
                    int type = DataItemRefImpl.convTypeModelToServer(di.getType());
                    // 9 is the server's date type
                    if(type == 9){
                        value = Utils.getTimeForDateType(value);
                    }
                    di.setValue(value);
                    i++;
                } else {
                    ModelInternalException modelException = new ModelInternalException(18203, name);
                    Log.println(0, "ProcessInstantiatorImpl.setDataItemValues: " + modelException);
                    throw modelException;
                }
            }catch(Exception e){
                ModelInternalException modelException = new ModelInternalException(18203, e);
                Log.println(0, "ProcessInstantiatorImpl.setDataItemValues: " + modelException);
                throw modelException;
            }
        }
    }

    /**
     * Add an attachment to be added to this process.
     * 
     * @param strName
     *            Logical name of the attachment.
     * @param strPath
     *            Path of this attachment
     * @throws WFInternalException 
     * @throws WFServerException 
     * @throws ModelInternalException
     */
    public void addAttachment(String strName, String strPath) throws WFServerException, WFInternalException, ModelInternalException {
        Log.println(2, "ProcessInstantiatorImpl.addAttachment");
        // Checks run in this order: null, name longer than 30 characters, path longer than 2048
        // characters, duplicate name. The length errors use code 18043, with the field label, the
        // value and the limit as parameters.
        if (strName == null || strPath ==null ){
            ModelInternalException modelException = new ModelInternalException(19508, "Invalid input parameter." + strName + " ," + strPath);
            Log.println(0, "ProcessInstantiatorImpl.addAttachment: " + modelException);
            throw modelException;
        }
        if(strName.length() > 30){
            ModelInternalException modelException  = new ModelInternalException(18043);
            modelException.setParam(0, "Attachment name");
            modelException.setParam(1, strName);
            modelException.setParam(2, Integer.toString(30));
            Log.println(0, "ProcessInstantiatorImpl.addAttachment: " + modelException);
            throw modelException;
        }
        if(strPath.length() > 2048){
            ModelInternalException modelException  = new ModelInternalException(18043);
            modelException.setParam(0, "Attachment path");
            modelException.setParam(1, strPath);
            modelException.setParam(2, Integer.toString(2048));
            Log.println(0, "ProcessInstantiatorImpl.addAttachment: " + modelException);
            throw modelException;
        }
        
        //Check for duplicate attachment names
        AttachmentRef[] attaches= this.getAttachments();
        if (attaches != null && attaches.length > 0){
            for(int i=0; i< attaches.length; i++){
                if (((attaches[i]).getName()).equalsIgnoreCase(strName)) {
                    ModelInternalException modelException = new ModelInternalException(10461, strName);
                    throw modelException;
                }
            }
        }
     
        AttachmentRef attachment = null;
            attachment = new AttachmentRefImpl(strName, strPath);
            _attachments.addElement(attachment);
    }

    /**
     * Remove an attachment from the list of attachments for this process.
     * 
     * @param strName
     *            Name of this attachment, as specified when added.
     * @throws WFInternalException 
     * @throws WFServerException 
     * @throws ModelInternalException
     */
    public void removeAttachment(String strName) throws WFServerException, WFInternalException, ModelInternalException {
        Log.println(2, "ProcessInstantiatorImpl.removeAttachment");
        if (strName == null){
            ModelInternalException modelException  = new ModelInternalException(19508, "Invalid input parameter." + strName);
            Log.println(0, "ProcessInstantiatorImpl.removeAttachment: " + modelException);
            throw modelException;
        }
        boolean found = false;
        // Matches the name with case-sensitive equals, unlike addAttachment: "REPORT" does not
        // remove "Report" and ends in 18216. It removes only the first match.
        for (int i = 0; i < _attachments.size(); i++) {
            if (((AttachmentRef) _attachments.elementAt(i)).getName().equals(strName)){
                found = true;
                _attachments.removeElementAt(i);
                break;
            }
        }
        if (!found){
            ModelInternalException modelException = new ModelInternalException(18216);
            Log.println(0, "ProcessInstantiatorImpl.removeAttachment: " + modelException);
            throw modelException;
        }
    }

    /**
     * Retrieve an attachment.
     * 
     * @param strName
     *            Name of this attachment, as set when added.
     * @return The requested attachment reference.
     * @throws ModelInternalException
     */
    public AttachmentRef getAttachment(String strName) throws ModelInternalException{
        Log.println(2, "ProcessInstantiatorImpl.getAttachment");
        // Case-sensitive match as in removeAttachment; if no name matches, 18213 is thrown.
        for (int i = 0; i < _attachments.size(); i++) {
            if (((AttachmentRef) _attachments.elementAt(i)).getName().equals(strName)){
                return  (AttachmentRef) _attachments.elementAt(i);
            }
        }
        ModelInternalException modelException = new ModelInternalException(18213, strName);
        Log.println(0, "ProcessInstantiatorImpl.getAttachment: " + modelException);
        throw modelException;
    }

    /**
     * Retrieve all the attachments of this process.
     * 
     * @return An array containing the references of all the attachments for
     *         this process.
     */
    public AttachmentRef[] getAttachments() {
        Log.println(2, "ProcessInstantiatorImpl.getAttachments");
        int iSize = _attachments.size();
        // Returns a new array each call, so changing the array does not change the pending list.
        AttachmentRef[] attachments = new AttachmentRef[iSize];
        _attachments.copyInto(attachments);
        return attachments;
    }

    /**
     * Fill process instance properties with DataItems and attachments that have been set.
     * 
     * @throws ModelException 
     */
    private void fillProcess()  throws ModelException {
        Log.println(2, "ProcessInstantiatorImpl.fillProcess");
        
        // Attachments are added to the server process one at a time. The first failure stops the
        // loop through the thrown WFServerException, and attachments already added stay on the
        // process.
        int size = _attachments.size(); 
        for(int i=0;i<size;i++){
            AttachmentRef att = (AttachmentRef)_attachments.elementAt(i);
            try { 
                _process.addAttachment(att.getName(), att.getPath());
            }catch(Exception e){
                throwModelMethodFailed2("ProcessInstantiatorImpl.fillProcess", e);
            }
        }

        // One slot per data item. The null check never leaves a gap, because Hashtable does not
        // accept null values.
        int count = _data.size();
        NameValueStruct[] avl = new NameValueStruct[count];

        Enumeration sElements = _data.keys();
        for (int i = 0; i < count; i++){
            try {
                String name = (String)sElements.nextElement();
                DataItem di = (DataItem)_data.get(name);
                if(di != null){
                    avl[i] = DataItemToAVLElement(di);
                }
            } catch (NoSuchElementException e) {
                break;
            }
        }

        // With no data items, the server call is skipped entirely.
        if (count > 0){
            try {
                _process.setProcessDataSetElements(avl);
            }catch(Exception e){
                throwModelMethodFailed2("ProcessInstantiatorImpl.fillProcess", e);
            }
        }
    }


  
    /**
     * Builds the server name/value entry for one item: it fills a default for an empty value, maps
     * the model type name to a numeric code, and copies the attribute from the plan's reference of
     * the same name.
     */
    private NameValueStruct DataItemToAVLElement(DataItem di) throws ModelException {
        Log.println(2, "ProcessInstantiatorImpl.DataItemToAVLElement");
        NameValueStruct nameValue = new NameValueStruct();
        nameValue.name = di.getName();
        String type = di.getType();
        String value = di.getValue();
        // Replace a missing or empty value with the type's default
        if (value == null || value.equals("")) {
            if (type.equals("BOOLEAN"))
                value = String.valueOf(false);
            else if (type.equals("FLOAT"))
                value = String.valueOf(0);
            else if (type.equals("INTEGER"))
                value = String.valueOf(0);
            else if (type.equals("STRING"))
                value = String.valueOf("");
            else if (type.equals("LONG"))
                value = String.valueOf(0);
            else if (type.equals("BIGDECIMAL")){
                //set up a zero bigdecimal.
                BigDecimal b = new BigDecimal("0.00");
                value =  b.toString();
            }
            else if(type.equals("DATE")){
                value =  String.valueOf(System.currentTimeMillis());
            }
        }

        // Type name to code: BOOLEAN 0, STRING 1, INTEGER 2, FLOAT 3, LONG 4, BIGDECIMAL 8, DATE
        // 9. A type not listed leaves ve.type as NameValueStruct set it.
        if (type.equals("BOOLEAN"))
        {
            nameValue.ve.type = 0;
        } else if (type.equals("FLOAT"))
        {
            nameValue.ve.type = 3;
            
        } else if (type.equals("INTEGER"))
        {
            nameValue.ve.type = 2;
            
        } else if (type.equals("STRING"))
        {
            nameValue.ve.type = 1;
            
        } else if (type.equals("LONG"))
        {
            nameValue.ve.type = 4;
            
        }else if (type.equals("BIGDECIMAL"))
        {
            nameValue.ve.type = 8;
            
        }else if (type.equals("DATE"))
        {
            nameValue.ve.type = 9;
            
        }

        // The reference is found by the item's name, which createDataItems took from this same
        // plan's references.
        DataItemRef dataRef = ((PlanImpl)_plan).getDataItemRef(nameValue.name);

        nameValue.attribute = ((DataItemRefImpl)dataRef).getAttribute();
        nameValue.ve.value = value;
        return nameValue;
    }

    /**
     * No-op apart from logging.
     */
    public void update() {
        Log.println(2, "ProcessInstantiatorImpl.update");
    }

public boolean isLockedForEdit() throws WFInternalException, WFServerException {
    Log.println(2, "ProcessInstantiatorImpl.isLockedForEdit");
    // Always reports the instantiator as not locked.
    return false;
}

public String getName() {
    Log.println(2, "ProcessInstantiatorImpl.getName");
    // Returns the plan name set by the constructor until startNewProcess moves a pending setName
    // value in, so setName has no visible effect here before then.
    return (String)procInstFields.get(NAME);
}

public String getTitle() {
    Log.println(2, "ProcessInstantiatorImpl.getTitle");
    return (String)procInstFields.get(TITLE);
}

public String getDescription() {
    Log.println(2, "ProcessInstantiatorImpl.getDescription");
    return (String)procInstFields.get(DESCRIPTION);
}

public long getPriority() {
    Log.println(2, "ProcessInstantiatorImpl.getPriority");
    // Parses the decimal string stored by setProcInstFields or setPriority, for example "8" gives
    // 8.
    return Long.parseLong((String)procInstFields.get(PRIORITY));
}

public String getParentProcessURI() throws ModelException {
    Log.println(2, "ProcessInstantiatorImpl.getParentProcessURI");
    // Returns null until setParentProcessURI stores a value.
    return (String)procInstFields.get(PARENTPROCESSURI);
}

public void setName(String name) {
    Log.println(2, "ProcessInstantiatorImpl.setName");
    // Truncates to 30 characters, so a 35-character name keeps its first 30. The result is checked
    // only later, by PlanImpl.validateName in startNewProcess.
    isNameChanged = true;
    if(name.length()>30)
        tmpName = name.substring(0, 30);
    else
        tmpName = name;
}

public void setTitle(String title) {
    Log.println(2, "ProcessInstantiatorImpl.setTitle");
    // A null title is ignored and the previous value kept; a longer title is cut to 80 characters.
    if(title!= null){
        if(title.length()>80)
            title = title.substring(0,80);
        procInstFields.put(TITLE, title);
    }
}

public void setDescription(String description) {
    Log.println(2, "ProcessInstantiatorImpl.setDescription");
    // A null description is ignored; a longer description is cut to 256 characters.
    if(description != null){
        if(description.length()>256)
            description = description.substring(0,256);
        procInstFields.put(DESCRIPTION, description);
    }
}

public void setPriority(long priority) {
    Log.println(2, "ProcessInstantiatorImpl.setPriority");
    // Rounds down to one of three levels: 16 or more gives 16, 8 to 15 gives 8, and anything below
    // 8, negatives included, gives 0. For example, 12 is stored as "8".
    if (priority >= 16L) {
        priority = 16L;
    }
    else if (priority >= 8L) {
        priority = 8L;
    }
    else {
        priority = 0L;
    }
    procInstFields.put(PRIORITY, String.valueOf(priority));
}

public void setParentProcessURI(String parentProcessURI) throws ModelException {
    Log.println(2, "ProcessInstantiatorImpl.setParentProcessURI");
    // Hashtable rejects null values with NullPointerException, so a null URI cannot be stored.
    procInstFields.put(PARENTPROCESSURI, parentProcessURI);
}

public ProcessInstance startNewProcess() throws WFServerException, WFInternalException, ModelInternalException {
    Log.println(2, "ProcessInstantiatorImpl.startNewProcess");
    try{
        // The name is validated before anything is built or sent, so an invalid name fails without
        // contacting the server for the instance.
        if(isNameChanged){
            PlanImpl.validateName(tmpName, false);
            procInstFields.put(NAME, tmpName);
        }

        // Attachments travel as name/value pairs: the attachment name and its path as a value of
        // type 1, the same code DataItemToAVLElement uses for STRING.
        int size = _attachments.size(); 
        NameValueStruct[] attachments = new NameValueStruct[size];
        String any =null;

        for(int i=0; i<size; i++){
            AttachmentRef att = (AttachmentRef)_attachments.elementAt(i);

            attachments[i] = new NameValueStruct();
            attachments[i].name= att.getName();
            any = att.getPath();
            attachments[i].ve.value = any;
            attachments[i].ve.type = 1;
        }

        //Get the data properties
        int count = _data.size();
        // Data items are converted exactly as in fillProcess, including the empty-value defaults.
        NameValueStruct[] avlElement = new NameValueStruct[count];

        Enumeration sElements = _data.keys();
        for (int i = 0; i < count; i++){
            try {
                String name = (String)sElements.nextElement();
                DataItem di = (DataItem)_data.get(name);
                if(di != null){
                    avlElement[i] = DataItemToAVLElement(di);
                }
            } catch (NoSuchElementException e) {
                break;
            }
        }

        //Get the process instance properties
        int procInstFieldsSize = procInstFields.size();
        // One element per stored field. There are normally four, or five once setParentProcessURI
        // has been called. Each key picks its ProcessInstanceFieldsEnum slot; PRIORITY goes as
        // type 2, the INTEGER code, and the others as type 1.
        ProcessInstanceAVLElement[] piAVLElems = new 
            ProcessInstanceAVLElement[procInstFieldsSize]; 

        Enumeration procInstFieldsKeys = procInstFields.keys();
        for(int k = 0; k < procInstFieldsSize; k++){
            ValueElement ve = new ValueElement();
            String fieldName = (String)procInstFieldsKeys.nextElement();

            if(fieldName.equals(NAME)){
                ve.value =(String) procInstFields.get(fieldName);
                ve.type = 1;
                piAVLElems[k] = new ProcessInstanceAVLElement(
                        ProcessInstanceFieldsEnum.PifLabel, ve); 
            }
            else if(fieldName.equals(TITLE)){
                ve.value =(String) procInstFields.get(fieldName);
                ve.type = 1;
                piAVLElems[k] = new ProcessInstanceAVLElement(
                        ProcessInstanceFieldsEnum.PifTitle, ve); 
            } 
            else if(fieldName.equals(DESCRIPTION)){
                ve.value =(String) procInstFields.get(fieldName);
                ve.type = 1;
                piAVLElems[k] = new ProcessInstanceAVLElement(
                        ProcessInstanceFieldsEnum.PifDescription, ve); 
            } 
            else if(fieldName.equals(PRIORITY)){
                ve.value =(String) procInstFields.get(fieldName);
                ve.type = 2;
                piAVLElems[k] = new ProcessInstanceAVLElement(
                        ProcessInstanceFieldsEnum.PifPriority, ve); 
            } 
            // This test is a separate if rather than else-if; because the keys differ, each field
            // still matches only one branch.
            if(fieldName.equals(PARENTPROCESSURI)){
                ve.value = (String) procInstFields.get(fieldName);
                ve.type = 1;
                piAVLElems[k] = new ProcessInstanceAVLElement(
                        ProcessInstanceFieldsEnum.PifParentProcessURI, ve); 
            } 
        }

        // Fields, data and attachments go to the server in a single call through the plan's own
        // proxy, with no separate edit, commit or start steps.
        ProcessDefinitionProxy procDefProxy = ((PlanImpl)_plan).getProxy();
        ProcessInstanceProxy procInstProxy = procDefProxy.startNewProcessWithData(
                piAVLElems, avlElement, attachments, _context);

        ProcessInstanceStruct piStruct = procInstProxy.getAllDetails();
        //Retry a few times if piStruct is null
        int retryCounter = 10;
        int i = 0;
        // getAllDetails is called up to ten more times, with no pause between calls, while it
        // keeps returning null.
        while(piStruct == null && i < retryCounter){
            piStruct = procInstProxy.getAllDetails();
            i++;
        }

        // Copies id, label, created time, title, description, initiator, state and priority from
        // the server's details into an Integer-keyed table. ProcessInstanceImpl receives this
        // table with filter value 4.
        Hashtable piProps = new Hashtable();
        
        int filter = 4;
        piProps.put(new Integer(1), new Long(piStruct.processInstanceId));
        piProps.put(new Integer(2), piStruct.label);
        piProps.put(new Integer(9), new Long(piStruct.createdTime));
        piProps.put(new Integer(3), piStruct.title);
        piProps.put(new Integer(4), piStruct.description);
        piProps.put(new Integer(6), piStruct.initiator);
        piProps.put(new Integer(7), new Integer(piStruct.state));
        piProps.put(new Integer(8), new Integer(piStruct.priority));

        return new ProcessInstanceImpl(piProps, _wfSession, filter);
    }catch(Exception e){
        // Every failure, validation included, becomes ModelInternalException code 10300 with this
        // method's name as parameter 0. The helper always throws, so the null return below is
        // never reached.
        throwModelMethodFailed("ProcessInstantiatorImpl.startNewProcess", e);
    }
  
    return null;
}
    /**
     * Wraps the cause in code 10300 with the calling method's name as parameter 0. The second
     * helper does the same with WFServerException, for methods whose throws clause allows that
     * type.
     */
    private void throwModelMethodFailed(String methodName, Exception e) throws ModelInternalException{
        ModelInternalException modelException = new ModelInternalException(10300, e);
        modelException.setParam(0, methodName);
        throw modelException;
    }
    private void throwModelMethodFailed2(String methodName, Exception e) throws WFServerException{
        WFServerException modelException = new WFServerException(10300, e);
        modelException.setParam(0, methodName);
        throw modelException;
    }

}
