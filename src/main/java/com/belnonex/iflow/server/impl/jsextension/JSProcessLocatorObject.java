/*
 * Lets a Rhino script find the process instances that have work items, other than those in the
 * Voted state, on one activity of one process definition, optionally narrowed by UDA name/value
 * pairs. A script calls setProcDef, which loads the definition and builds the UDA name lookup
 * maps, then setActDef and any number of addCorrelationMap calls, and finally
 * locateProcessInstances. That last call builds SQL criteria over a work item view joined to
 * ActivityInstance, adding one alias of the UDA values table for each correlation after the first.
 * It then pages through the resulting iterator and returns the distinct process instance ids as a
 * script array. The static svcs must be set before setProcDef runs.
 */
package com.belnonex.iflow.server.impl.jsextension;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.UdaNameSanitizer;
import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.OrderByElement;
import com.belnonex.iflow.server.dataobjects.SelectElement;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.TransportFactory;
import com.belnonex.iflow.server.impl.common.ServerEnvServices;
import com.belnonex.iflow.server.intf.BaseProcessDefinitionIntf;
import com.belnonex.iflow.server.intf.TWFElementIterator;
import com.belnonex.iflow.serveree.impl.serverimpl.IdlEnumToDBFieldName;

import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JSProcessLocatorObject extends ScriptableObject {
    /**
     * Table and view names and the alias prefix that getIterator writes directly into the FROM
     * list and the column references.
     */
    private static final String UDA_VALUES_TBL_NAME = "udaValues";
    private static final String UDA_VALUES_TBL_ALIAS_PREFIX = "u";
    private static final String WORKITEM_UDA_VIEW_NAME = "WorkItemUdaListView";
    private static final String WORKITEM_VIEW_NAME = "WorkItemListView";
    private static final String ACTIVITY_INSTANCE_TBL_NAME = "ActivityInstance";
    
    /**
     * Static and so shared by every instance; locateProcessDefinition dereferences it, so while it
     * is null the NullPointerException is caught there and reported as error 10410.
     */
    public static ServerEnvServices svcs = null;
    /**
     * Correlation pairs keyed by the UDA name as the script passed it; a repeated name replaces
     * the earlier value, and each entry adds two or three criteria in getIterator.
     */
    Hashtable corrMap = new Hashtable();
    
    /**
     * Replaced by setProcDef with a logger whose name carries the process definition id.
     */
    protected DebugLog dLog = new DebugLog("JSProcessLocatorObject");

    /**
     * Both ids stay -1 until their setters run; with actDefId at -1 no activity definition
     * matches, so getActivityLabel returns null.
     */
    protected long procDefId = -1;
    long actDefId = -1;
    /**
     * Filled by setProcDef and read while the query is built, so calling locateProcessInstances
     * before setProcDef fails with a NullPointerException.
     */
    BaseProcessDefinitionIntf procDef = null;
    ProcessDefinitionStruct procDefStruct = null;
    /**
     * Both map a sanitized UDA name back to its dataset name, one built by the current sanitizing
     * rules and one by the older rules; lookups try the current map first.
     */
    private Hashtable udaNameReverseLookupMap;
    private Hashtable oldudaNameReverseLookupMap;

    public JSProcessLocatorObject(long procDefId,long actDefId) throws Exception {
        dLog.prn(2, "jsConstructor()");
    }

    public JSProcessLocatorObject() {
        dLog.prn(2, "JSProcessLocatorObject()");
    }
    
    public void jsConstructor(String procDefId, String actDefId) throws Exception {
        dLog.prn(2, "jsConstructor()");
    }
    
    public void jsFunction_setProcDef(String pdId) throws Exception {
        dLog.prn(2, "jsFunction_setProcDef("+pdId+")");
        // Parsing comes first, so a non-numeric id throws NumberFormatException before any field
        // changes.
        this.procDefId = Long.parseLong(pdId);
        
        // If the lookup fails, ServerOperationFailed propagates and procDef, procDefStruct and the
        // maps keep their old values, although procDefId already holds the new id.
        this.procDef = (BaseProcessDefinitionIntf)locateProcessDefinition(pdId);
        procDefStruct = procDef.getAllDetails();
        
        // Names are collected in dataset order so that scripts can refer to a UDA by either
        // sanitized form.
        String[] udaNames = new String[procDefStruct.dataset.elements.length];
        for(int i=0;i<procDefStruct.dataset.elements.length;i++){
        	udaNames[i]=procDefStruct.dataset.elements[i].name;
        }
        udaNameReverseLookupMap = UdaNameSanitizer.getReverseLookup(udaNames);
        oldudaNameReverseLookupMap = UdaNameSanitizer.getReverseLookup_old(udaNames);
        
                
        // Redefine the DebugLog so the log messages are clearer.
        dLog = new DebugLog("JSProcessLocatorObject:"+pdId+":");
    }
    
    public void jsFunction_setActDef(String adId) throws Exception {
        dLog.prn(2, "jsFunction_setActDef("+adId+")");
        // Only stored here; getActivityLabel and the ActivityInstance criterion read it when the
        // query is built.
        this.actDefId = Long.parseLong(adId);
    }

    public void jsFunction_addCorrelationMap(String udaName, String udaValue) {
        dLog.prn(2, "jsFunction_addCorrelationMap(udaName:"+udaName+":, value:"+udaValue+":");
        // Hashtable rejects null, so a null name or value throws NullPointerException here.
        corrMap.put(udaName,udaValue);
    }

    /** @return a script array of the ids (Rhino 1.5 takes no Java array from a host function) */
    public Scriptable jsFunction_locateProcessInstances() throws Exception {
        dLog.prn(2, "jsFunction_locateProcessInstances()");
        // The ids arrive already deduplicated, in Hashtable enumeration order rather than any
        // query order.
        Double[] piIds = getProcessInstanceIds();
        // Wraps the Double[] in a script array created in this object's top-level scope, which
        // needs a Rhino Context entered on the current thread.
        return Context.getCurrentContext().newArray(getTopLevelScope(this), piIds);
    }
    
    public String getClassName() {
        dLog.prn(2, "getClassName()");
        return "JSProcessLocatorObject";
    }
   
    public Object get(String name, Scriptable start) {
        dLog.prn(2, "get(Name "+name+")");
        Object ret = super.get(name, start);
        return (ret);
    }

    public void put(String name, Scriptable start, Object val) {
        super.put(name, start, val);
    }
    
    protected BaseProcessDefinitionIntf locateProcessDefinition(String procDefId) throws ServerOperationFailed {
        try { 
            long processDefinitionId = Long.parseLong(procDefId);
            // Any exception from parsing or the lookup, including a NullPointerException from an
            // unset svcs, is handled by the catch below.
            return (BaseProcessDefinitionIntf)svcs.lc.getTWFElement(TWFElementTypeEnum.ProcessDefinitionElement,processDefinitionId,svcs.getServerContext());
        } catch(Exception e) {
            // Error 10410 carries the id string and is logged even when the original exception is
            // rethrown; a ServerOperationFailed from the lookup passes through unchanged and keeps
            // its own code.
            ServerOperationFailed sof = new ServerOperationFailed(10410,procDefId);
            dLog.prn(0, "locateProcessInstance: "+sof.getMessage());
            if(e instanceof ServerOperationFailed) {
                throw (ServerOperationFailed)e;
            } else  throw sof;
        }
    } 

    /**
     * Protected so that a subclass can supply a different iterator; getIterator passes both the
     * raw SQL parts and a TWFFilter.
     */
    protected TWFElementIterator getElementIterator(String dbObjects,CriteriaStruct[] dbSelect,String[] dbProject,OrderByStruct[] dbOrderBy,TWFFilter filter) throws ServerOperationFailed {
        return TransportFactory.createElementIterator(dbObjects, dbSelect, dbProject,dbOrderBy, filter);
    }

    /**
     * Resolves the script's UDA name through the current map, then the old one, and returns the
     * type of the dataset element with that original name. If neither map knows the name,
     * unMangledName stays null, no element equals it, and error 19503 is thrown with the name and
     * the process label.
     */
    private int getUdaType(String udaName) throws ServerOperationFailed {
        dLog.prn(2, "getUdaType("+udaName+")");
        boolean exists = false;
        int type = -1;
        
        // Look the UDA up under both the new and the old name mangling.
        String unMangledName=null;
        if (udaNameReverseLookupMap.containsKey(udaName))
        	unMangledName=(String)udaNameReverseLookupMap.get(udaName);
        else if(oldudaNameReverseLookupMap.containsKey(udaName))
        	unMangledName=(String)oldudaNameReverseLookupMap.get(udaName);
                
        for(int i=0;i<procDefStruct.dataset.elements.length;i++) {
            String name = new String(procDefStruct.dataset.elements[i].name);
            if(name.equals(unMangledName)) {
                exists = true;
                type = procDefStruct.dataset.elements[i].type;
                break;
            }
        }
        
        if(!exists) {
            ServerOperationFailed sof = new ServerOperationFailed(19503);
            sof.setParam(0,udaName);
            sof.setParam(1,procDefStruct.label);
            dLog.prn(0,"getUdaType: "+sof);
            throw sof;
        }
        return type;
    }

    private String getActivityLabel() throws Exception {
        dLog.prn(2,"getActivityLabel()");
        String activityLabel = null;
        // Reloads procDefStruct from procDef on each call, replacing the struct that setProcDef
        // stored and that getUdaType reads.
        procDefStruct = procDef.getAllDetails();
        // Returns the label of the first activity definition whose id equals actDefId, or null
        // when none matches.
        for( int i = 0; i < procDefStruct.activityDefinitions.length; i++) {
            if(procDefStruct.activityDefinitions[i].activityDefinitionId == actDefId) {
                activityLabel = procDefStruct.activityDefinitions[i].label;
                break;
            }
        }
        
        return activityLabel;
    }

    private Double[] getProcessInstanceIds() throws Exception {
        dLog.prn(2, "getProcessInstanceIds()");
        TWFElementIterator iter = getIterator();
        
        // Want only unique elements, so put them in a hashtable and transfer it to an array when we're done
        Hashtable ht = new Hashtable();
        
        // Set the default "chunk of work" bundle size, then set the number of current "chunks"
        // and the temporary work items that are circulated between client & server
        long fetchSize = 100;
        long fetchCount = 0;
        IteratorElement[] iterElems = null;
        
        // Each call asks for up to 100 rows, and paging stops after a short page. With 250
        // matching rows the calls return 100, 100 and 50; with exactly 200, a third call returns 0
        // and ends the loop.
        do {
            iterElems = iter.getNextN(fetchSize);
            fetchCount = iterElems.length;
            
            for(int i=0; i<iterElems.length; i++) {
                // values[0] is the only projected column, dbProject[0] from getIterator; several
                // work items of one instance give the same id, and the Hashtable keeps just one
                // copy.
                Double procId = new Double(iterElems[i].values[0].value);
                ht.put(procId, procId);
                dLog.prn(2, "got process instance id : "+procId);
            }
        } while(fetchCount == fetchSize);
        
        // We've got one complete set of instance ids, transfer them to an array to return them
        Double[] procInstIds = new Double[ht.size()];
        // The array length is the number of distinct ids, so each slot is filled exactly once.
        Enumeration keys = ht.keys();
        int index = 0;
        while(keys.hasMoreElements())
            procInstIds[index++] = (Double)keys.nextElement();

        return procInstIds;
    }

    // Quotes a value as an SQL string literal, doubling embedded single quotes.
    private static String quoteSqlString(String value) {
        // Java string concatenation turns null into the text null, so a null label or name becomes
        // the literal 'null' rather than SQL NULL; O'Brien becomes 'O''Brien'.
        if (value == null)
            return "'" + value + "'";
        return "'" + value.replace("'", "''") + "'";
    }

    // Returns a value as an unquoted SQL literal; it must be a number or a boolean literal.
    private static String numericSqlLiteral(String value) {
        // null passes through unchanged; otherwise the trimmed text is returned if it is true or
        // false in any case, or if BigDecimal accepts it, so " 12.50 " gives "12.50" and "12abc"
        // throws NumberFormatException, which ends the query build.
        if (value == null)
            return value;
        String v = value.trim();
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false"))
            return v;
        // The BigDecimal only validates the text; the return value is the trimmed input, not a
        // normalized number, so "1e3" stays "1e3".
        new BigDecimal(v);
        return v;
    }

    private TWFElementIterator getIterator() throws Exception {
        dLog.prn(2, "getIterator()");
        // Without correlations the plain work item view is used; any correlation switches to the
        // UDA view, whose columns hold the first UDA's name and value.
        String viewName = WORKITEM_VIEW_NAME;
        // Comma-separated list of the db views/tables (with aliases) the query runs on.
        StringBuffer dbObjects = new StringBuffer();
        
        if(corrMap.size() > 0)
            viewName = WORKITEM_UDA_VIEW_NAME;
        
        // The FROM list starts as two objects, for example "WorkItemListView, ActivityInstance";
        // each UDA after the first appends ", udaValues uN".
        dbObjects.append(viewName).append(", ").append(ACTIVITY_INSTANCE_TBL_NAME);

        TWFElementTypeEnum twfElemType = TWFElementTypeEnum.ListFieldsEnum;
        // Check that this is the TWFElementTypeEnum which is really required here.

        // dbSelect
        CriteriaStruct[] dbSelect = null;
        // There are five fixed criteria, two for the first UDA and three for each further UDA,
        // which also needs a join on processInstanceId. With three correlations this gives 5 + 2 +
        // 2*3 = 13, exactly the slots the loop fills (5–6, 7–9 and 10–12).
        int whereClauseElementCnt = 5;
        if(corrMap.size() > 0)
            whereClauseElementCnt += 2 + ((corrMap.size() - 1) * 3) ;
        dbSelect = new CriteriaStruct[whereClauseElementCnt];

        dbSelect[0] = new CriteriaStruct();
        dbSelect[0].field = this.getFieldName(twfElemType, ListFieldsEnum.LfWorkItemState.value());
        dbSelect[0].sqlOperator = "!=";
        dbSelect[0].value = Integer.toString(WorkItemStatesEnum.Voted.value());
        
        dbSelect[1] = new CriteriaStruct();
        dbSelect[1].field = this.getFieldName(twfElemType, ListFieldsEnum.LfWorkItemLabel.value());
        dbSelect[1].sqlOperator = "=";
        // Matches work items by the activity's label; a null label compares against the string
        // 'null'.
        dbSelect[1].value = quoteSqlString(getActivityLabel());
         
        dbSelect[2] = new CriteriaStruct();
        dbSelect[2].field = this.getFieldName(twfElemType, ListFieldsEnum.LfProcessDefinitionId.value());
        dbSelect[2].sqlOperator="=";
        dbSelect[2].value = new Long(procDefId).toString();
         
        dbSelect[3] = new CriteriaStruct();
        dbSelect[3].field = ACTIVITY_INSTANCE_TBL_NAME+".activityDefinitionId";
        dbSelect[3].sqlOperator = "=";
        dbSelect[3].value = new Long(actDefId).toString();

        // Join criterion: the value is a column reference rather than a literal, so it stays
        // unquoted and links each work item to its ActivityInstance row.
        dbSelect[4] = new CriteriaStruct();
        dbSelect[4].field = this.getFieldName(twfElemType, ListFieldsEnum.LfWorkItemActivityInstanceId.value());
        dbSelect[4].sqlOperator = "=";
        dbSelect[4].value = ACTIVITY_INSTANCE_TBL_NAME+".activityInstanceId";

        // Hashtable enumeration order is unspecified, so which correlation becomes the first UDA,
        // read from the view, can differ between runs.
        Enumeration keys = corrMap.keys();
        
        int udaCnt = 0;
        // Create a StringBuffer based on the UDA values table prefix.
        StringBuffer sb = new StringBuffer(UDA_VALUES_TBL_ALIAS_PREFIX);
        
        // Start at element 5 of the CriteriaStruct array since the first five are fields unrelated to the UDAs.
        int i = 5;
        while(keys.hasMoreElements()) {
            String udaName = (String)keys.nextElement();
            
            // Resolve the mangled UDA name back to its original name.
            String unMangledUdaName = null;
            if (udaNameReverseLookupMap.containsKey(udaName))
            	unMangledUdaName=(String)udaNameReverseLookupMap.get(udaName);
            else if(oldudaNameReverseLookupMap.containsKey(udaName))
            	unMangledUdaName=(String)oldudaNameReverseLookupMap.get(udaName);
            
            dbSelect[i] = new CriteriaStruct();
            if(udaCnt == 0)
                dbSelect[i].field = new StringBuffer().append(WORKITEM_UDA_VIEW_NAME).append(".").append(this.getFieldName(twfElemType, ListFieldsEnum.LfUdaName.value())).toString();
            else
            {
                // sb is reused; cutting it back to the length of the "u" prefix drops the previous
                // alias, so udaCnt 2 gives "u2.udaName".
                sb.setLength(UDA_VALUES_TBL_ALIAS_PREFIX.length());
                sb.append(udaCnt).append(".").append("udaName");
                dbSelect[i].field = sb.toString();
                // Adds the alias used by this field, so the third correlation adds ", udaValues
                // u2" to the FROM list.
                dbObjects.append(", ").append(UDA_VALUES_TBL_NAME).append(" ");
                dbObjects.append(UDA_VALUES_TBL_ALIAS_PREFIX).append(udaCnt);
            }
            dbSelect[i].sqlOperator = "=";
            // The name is matched in its original, unsanitized form.
            dbSelect[i].value = quoteSqlString(unMangledUdaName);
            i++;
            
            dbSelect[i] = new CriteriaStruct();
            // An unknown UDA name throws 19503 here, so one bad correlation aborts the whole
            // lookup.
            int udaType = getUdaType(udaName);
            // The first UDA's value column comes from the view through ListFieldsEnum; later ones
            // use udaValues column names from getUdaValueColumnFromTypeInUdaValuesTbl.
            if(udaCnt == 0)
                dbSelect[i].field = this.getFieldName(twfElemType, ListFieldsEnum.getUdaValueColumnFromType(udaType));
            else
            {
                sb.setLength(UDA_VALUES_TBL_ALIAS_PREFIX.length());
                sb.append(udaCnt).append(".");
                sb.append(getUdaValueColumnFromTypeInUdaValuesTbl(udaType));
                dbSelect[i].field = sb.toString();
            }
            dbSelect[i].sqlOperator = "=";
            // Types 1 and 8 are compared as quoted strings; a date (9) is compared as its
            // milliseconds, as stored; every other type is written unquoted and must parse as a
            // number or be true/false, otherwise numericSqlLiteral throws NumberFormatException.
            if(udaType == 1 || udaType == 8)
                dbSelect[i].value = quoteSqlString((String)corrMap.get(udaName));
            else if(udaType == 9)
                dbSelect[i].value = numericSqlLiteral(Utils.getTimeForDateType((String)corrMap.get(udaName)));
            else
                dbSelect[i].value = numericSqlLiteral((String)corrMap.get(udaName));
            
            // Ties each extra udaValues alias to the view row's process instance, so its name and
            // value are checked on that same instance.
            if (udaCnt > 0)
            {
                i++;
                dbSelect[i] = new CriteriaStruct();
                dbSelect[i].field = new StringBuffer().append(WORKITEM_UDA_VIEW_NAME).append(".").append(this.getFieldName(twfElemType, ListFieldsEnum.LfProcessInstanceId.value())).toString();
                dbSelect[i].sqlOperator = "=";
                sb.setLength(UDA_VALUES_TBL_ALIAS_PREFIX.length());
                sb.append(udaCnt).append(".").append("processInstanceId");
                dbSelect[i].value = sb.toString();
            }
            
            udaCnt++;
            i++;
        }
 
        // Each criterion is traced only when the TRACE_INF flag is on.
        if (dLog.TRACE_INF)
            for (int j = 0; j < dbSelect.length; ++j)
                dLog.prn(2, "dbSelect[i] = " + dbSelect[j].toString());
            
        // dbProject
        String[] dbProject = new String[1];
        // The single projected column is the process instance id, qualified by the chosen view;
        // getProcessInstanceIds reads it as values[0].
        dbProject[0] = new StringBuffer().append(viewName).append(".").append(this.getFieldName(twfElemType, ListFieldsEnum.LfProcessInstanceId.value())).toString();

        dLog.prn(2, "dbProject[0] = " + dbProject[0]);
         
        // dbOrderBy
        OrderByStruct[] dbOrderBy = new OrderByStruct[0];
        
        // The filter repeats the values and operators of the first three criteria, projects the
        // process instance id and requests no ordering; the join and UDA criteria are not in it.
        TWFFilter filter = new TWFFilter();
        filter.select = new SelectElement[3];
        filter.select[0] = new SelectElement();
        filter.select[0].fieldId = 16;
        filter.select[0].operation = "!=";
        filter.select[0].value = dbSelect[0].value;
        filter.select[1] = new SelectElement();
        filter.select[1].fieldId = 19;
        filter.select[1].operation = "=";
        filter.select[1].value = dbSelect[1].value;
        filter.select[2] = new SelectElement();
        filter.select[2].fieldId = 0;
        filter.select[2].operation = dbSelect[2].sqlOperator;
        filter.select[2].value = dbSelect[2].value;
        filter.project = new int[1];
        filter.project[0] = ListFieldsEnum.LfProcessInstanceId.value();
        filter.orderBy = new OrderByElement[0];

        // dbObjects is read only here, after the loop has appended every udaValues alias.
        TWFElementIterator iter = getElementIterator(dbObjects.toString(), dbSelect, dbProject, dbOrderBy, filter);
        return iter;
    }

    /**
     * Protected delegation to IdlEnumToDBFieldName, so a subclass can map field enums to other
     * column names.
     */
    protected String getFieldName(TWFElementTypeEnum elementTypeEnum, int fieldEnum) throws ServerOperationFailed {
        return IdlEnumToDBFieldName.getFieldName(elementTypeEnum, fieldEnum);
    }

    /**
     * Gives the udaValues column that holds a value of the given UDA type: types 1 and 8 share
     * stringValue, and 4 and 9 share longValue. Any other type returns null.
     */
    private String getUdaValueColumnFromTypeInUdaValuesTbl(int udaType) {
        switch(udaType) {
            case 0: return "booleanValue";
            case 1: return "stringValue";
            case 2: return "intValue";
            case 3: return "floatValue";
            case 4: return "longValue";
            case 8: return "stringValue";
            case 9: return "longValue";
            default: return null;
        }
    }
}
