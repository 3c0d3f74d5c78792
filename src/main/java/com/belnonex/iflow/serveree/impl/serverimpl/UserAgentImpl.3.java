package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.impl.DbUtilities;
import com.belnonex.iflow.server.dataobjects.ActivityTypeEnum;
import com.belnonex.iflow.server.dataobjects.FilterEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.OrderByElement;
import com.belnonex.iflow.server.dataobjects.SelectElement;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.dataobjects.UdaOrderByElement;
import com.belnonex.iflow.server.dataobjects.UdaSelectElement;
import com.belnonex.iflow.server.impl.metamodel.ProcessType;
import com.belnonex.iflow.server.impl.metamodel.Twf30;
import com.belnonex.iflow.serveree.intf.ElementIteratorSR;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;
import com.belnonex.iflow.serveree.intf.UserAgent;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;
import javax.ejb.SessionSynchronization;

/**
 * User Agent Server.
 *
 */
public class UserAgentImpl implements UserAgent, SessionSynchronization
{
    //------------------------------------------------------------------------
    // Instance Variables
    //------------------------------------------------------------------------
    protected String userName;

    public String localClientContext;
    
    protected static ServerEnvServices svcs;
        
    // used to cleanup the iterator that was closed in the
    // last transaction context.
    public transient ElementIteratorSR iteratorTobeRemoved = null;
    
    // Debug log
    public DebugLog dLog;
    
    // Iterator table
    public Hashtable iteratorTable;

    /**
     * completed activities
     */
    public long getCompletedWorkItems(FilterEnum filterId, SelectElement[] listFieldFilters, OrderByElement[] listFieldSortOrder)
    throws RemoteException, ServerOperationFailed
    {
        Vector dbSelectVector = new Vector();
        // Select all the history entries for the completed activites
        String dbObjects = "";
        TWFFilter twfFilter = new TWFFilter();

        boolean ownerCriteria = false;
        if (listFieldFilters != null && listFieldFilters.length > 0) {
            for (int i = 0; i < listFieldFilters.length; i++) 
                if (listFieldFilters[i].fieldId == 31)
                    ownerCriteria = true;
        }
            
        if (ownerCriteria)
            dbObjects = "History, ActivityInstance, ActivityDefinition, ProcessInstance, ProcessInstanceOwner";
        else
            dbObjects = "History, ActivityInstance, ActivityDefinition, ProcessInstance";
            
        dbSelectVector .addElement(new CriteriaStruct("History.producerType", "=", new Integer(DbObjectTypeEnum.ProcessType.value()).toString()));
        dbSelectVector .addElement(new CriteriaStruct("History.eventCode", "=", new Integer(HistoryEventCodeEnum.MakeChoice.value()).toString()));
        dbSelectVector .addElement(new CriteriaStruct("History.consumerId", "=", "ActivityInstance.activityInstanceId"));
        dbSelectVector .addElement(new CriteriaStruct("ActivityInstance.activityDefinitionId", "=", "ActivityDefinition.activityDefinitionId"));
        
        String leftBrace = "(";
        String rightBrace = ")";
        StringBuffer sb = new StringBuffer();
        sb.append(Integer.toString(ActivityTypeEnum.ActivityNode.value()));
        sb.append(" OR ");
        sb.append("ActivityDefinition.activityTypeId");
        sb.append("=");
        sb.append(Integer.toString(ActivityTypeEnum.VotingActivityNode.value()));
        sb.append(rightBrace);
        
        dbSelectVector.addElement(new CriteriaStruct(
            new StringBuffer().append(leftBrace).append("ActivityDefinition.activityTypeId").toString(), "=", sb.toString()));
    
        dbSelectVector .addElement(new CriteriaStruct("ActivityInstance.processInstanceId", "=", "ProcessInstance.processInstanceId"));
            
        String quotedUserName = new StringBuffer().append("'").append(userName).append("'").toString();
        quotedUserName = DbUtilities.checkForIsolatedQuote(quotedUserName);
        
        switch(filterId.value())
        {
            case 13:
                dbSelectVector .addElement(new CriteriaStruct("History.responsible", "=", quotedUserName));
            break;
        default:
            break;
        }
        
        if (listFieldFilters != null && listFieldFilters.length > 0) {
            for (int i = 0; i < listFieldFilters.length; i++) {
                // check for process owner field
                if (listFieldFilters[i].fieldId == 31)
                {
                    dbSelectVector .addElement(new CriteriaStruct("ProcessInstance.processInstanceId", "=", "ProcessInstanceOwner.processInstanceId"));
                    dbSelectVector .addElement(new CriteriaStruct("ProcessInstanceOwner.owner" , listFieldFilters[i].operation,listFieldFilters[i].value));
                }
                else if (listFieldFilters[i].fieldId == 6) {
                    // the state value comes quoted; strip the surrounding quotes
                    dbSelectVector.addElement(new CriteriaStruct("ProcessInstance.state", listFieldFilters[i].operation,listFieldFilters[i].value.substring (1,listFieldFilters[i].value.length()-1)));
                } 
            } // for(i)
        } // if

        String dbProject[] = new String[10];
        dbProject[0] = "History.historyId";
        dbProject[1] = "History.eventType";
        dbProject[2] = "ActivityInstance.processInstanceId";
        dbProject[3] = "ActivityInstance.activityInstanceId";
        dbProject[4] = "ActivityDefinition.label";
        dbProject[5] = "History.responsible";
        dbProject[6] = "History.createdTime";
        dbProject[7] = "ProcessInstance.priority";
        dbProject[8] = "ProcessInstance.label";
        dbProject[9] = "ProcessInstance.title";
        
        OrderByStruct[] dbOrderBy;
        String firstField = "";
        boolean firstAscendingOrder = true;
        boolean useGroupsWithBatching  = false;
        if(listFieldSortOrder != null && listFieldSortOrder.length > 0) {
            // have to compute the sensible orderby fields
            useGroupsWithBatching = true;
          
            // march through the array of order by criteria.
            dbOrderBy = new OrderByStruct[listFieldSortOrder.length];
            for(int i=0; i<listFieldSortOrder.length; i++) {
                String thisField = "";
                switch (listFieldSortOrder[i].fieldId) {
	                case 5:
	                    thisField = "ActivityInstance.processInstanceId";
	                    break;
	                case 6:
	                    thisField = "ProcessInstance.state";
	                    break;
	                case 7:
	                    thisField = "ProcessInstance.initiator";
	                    break;
	                case 8:
	                    thisField = "ProcessInstance.priority";
	                    break;
	                case 9:
	                    thisField = "ProcessInstance.createdTime";
	                    break;
	                case 11:
	                    thisField = "ProcessInstance.label";
	                    break;
	                case 12:
	                    thisField = "ProcessInstance.title";
	                    break;
	                case 15:
	                    thisField = "History.responsible";     
	                    break;
	                case 19:
	                    thisField = "ActivityDefinition.label";
	                    break;
	                case 20:
	                    thisField = "ActivityInstance.activityInstanceId";
	                    break;
                    default:
                        break;
                } // switch(..)
                dbOrderBy[i] = new OrderByStruct(thisField, listFieldSortOrder[i].ascending);
                
                if(i==0) {
                    // make a note of the first orderby field and its direction as
                    // needed for the list construction logic
                    firstField = thisField;
                    firstAscendingOrder = listFieldSortOrder[i].ascending;
                }
            } // for(i... march through sort elements
            dbSelectVector.addElement(new CriteriaStruct(firstField, ((firstAscendingOrder)?">=":"<="), "temporaryValue"));
            dbSelectVector.addElement(new CriteriaStruct(firstField, ((firstAscendingOrder)?"<=":">="), "temporaryValue"));
        } else {
            dbOrderBy = new OrderByStruct[1];
            dbOrderBy[0] = new OrderByStruct("History.historyId", true);
		        useGroupsWithBatching  = false;
        }

        CriteriaStruct[] dbSelect = new CriteriaStruct[dbSelectVector.size()];
        for(int i=0; i<dbSelectVector.size(); i++)
        dbSelect[i] = (CriteriaStruct)dbSelectVector.elementAt(i);	

        
        // Set up the iterator using generic form as to be able to break up if it is too long. 
        ElementIteratorSR iter =
            LookupService.getElementIterator(dbObjects, dbSelect, dbProject, dbOrderBy, twfFilter);
        iter.useGroups(useGroupsWithBatching);
        
        long eiId = getIteratorObjectId();
        iteratorTable.put(new Long (eiId), iter);
        return eiId;
    }

    
    public long openListCompositeFilterWithNtfx(FilterEnum filterId, SelectElement[] listFieldFilters,
        UdaSelectElement[] udaFilters, OrderByElement[] listFieldSortOrder, UdaOrderByElement[] udaSortOrder,
        String notUsed)
    throws ServerOperationFailed {
        if(DebugLog.TRACE_INF) dLog.prn("openListCompositeFilterWithNtfx()");
        // The current implementation ignores 'notUsed'.
        return openListCompositeFilter(filterId, listFieldFilters, udaFilters, listFieldSortOrder, udaSortOrder, localClientContext);
    }
    
    public long openProcessInstanceWithNotification(long procInstId, String notUsed)
    throws ServerOperationFailed
    {
        // The current implementation ignores 'notUsed'.
        if(DebugLog.TRACE_INF) dLog.prn("openProcessInstanceWithNotification piid="+procInstId);
        ProcessInstanceER procInst = null;
        
        // Pass on the local client context as the second parameter
        return openProcessInstance(procInstId,localClientContext);
    }

    public void closeList(long observerId, String notUsed)
    throws ServerOperationFailed {
        // The current implementation ignores 'notUsed'.
        if(DebugLog.TRACE_INF) dLog.prn("closeList observerid="+observerId);
        try
        {
            ElementIteratorSR elItr = (ElementIteratorSR)iteratorTable.remove(new Long (observerId));
            if(SystemEnvironment.vServerType.equalsIgnoreCase("EE-WL"))
                elItr.remove();
            else
                iteratorTobeRemoved = elItr; 
        } catch (Exception e)
        {
            ServerOperationFailed sof = new ServerOperationFailed (18204, e);
            sof.setParam(1, observerId);
            dLog.prn (0, "closeList: "+sof);
        }
    
    }

    public long openProcessInstance(long procInstId,String notUsed)
        throws ServerOperationFailed {
        // The current implementation ignores 'notUsed'.
        if(DebugLog.TRACE_INF) dLog.prn("openProcessInstance piid="+procInstId);
        return getProcessInstance(procInstId,localClientContext);
    }
    
    public String validateProcessDefinition(ProcessDefinitionStruct procDefStruct,String notUsed) 
        throws ServerOperationFailed {
        // The current implementation ignores 'notUsed'.
        if(DebugLog.TRACE_INF) dLog.prn("validateProcessDefinition");
        try
        {
            AssertContextExists(localClientContext);
            ProcessType pt = new Twf30("TWF30", 0,"TWF30", true,true,true,null);
            return pt.validateDefinition(procDefStruct);
        } catch (Exception e)
        {
            ServerOperationFailed sof = new ServerOperationFailed (18828, e);
            dLog.prnEx(sof,"validateProcessDefinition");
            throw sof;
        }
    }
    
    public String getServerOption(String parmName)
    throws ServerOperationFailed  {
        if(DebugLog.TRACE_INF) dLog.prn("getServerOption parmName = "+parmName);
        if(parmName.equalsIgnoreCase("ServerAcceptRequired") ||               
            parmName.equalsIgnoreCase("TWFServerAcceptRequired")) {
            return String.valueOf(svcs.sysEnv.vServerAcceptRequired);
        } else if(parmName.equalsIgnoreCase("ServerReassignMode") ||               
            parmName.equalsIgnoreCase("TWFServerReassignMode")) {             
            return svcs.sysEnv.vServerReassignMode;
        } else if(parmName.equalsIgnoreCase("SecuritySwitch") ) {               
            return String.valueOf(svcs.sysEnv.vSecuritySwitch);
        } else if(parmName.equalsIgnoreCase("DMSRoot") ) {               
            return svcs.sysEnv.vDMSRoot;
        } else if(parmName.equalsIgnoreCase("LDAPServer") ) {               
            return svcs.sysEnv.vLDAPProviderUrl;
        } else if(parmName.equalsIgnoreCase("LDAPAccessUserID") ) {               
            return svcs.sysEnv.vLDAPAccessUserID;
        } else if(parmName.equalsIgnoreCase("LDAPAccessUserPassword") ) {               
            return svcs.sysEnv.vLDAPAccessUserPassword;
        } else if(parmName.equalsIgnoreCase("ServerRoot") ||               
            parmName.equalsIgnoreCase("TWFServerRoot")) {             
            return svcs.sysEnv.vServerRoot;
        } else if(parmName.equalsIgnoreCase("ServerBaseURL") ||               
            parmName.equalsIgnoreCase("TWFServerBaseURL")) {             
            return svcs.sysEnv.vServerBaseURL;
        } else if(parmName.equalsIgnoreCase("ProactiveNotificationEnabled") ||               
            parmName.equalsIgnoreCase("TWFServerProactiveNotification")) {         
            return String.valueOf(svcs.sysEnv.vProactiveNotificationEnabled);
        } else if(parmName.equalsIgnoreCase("AnalyticsServerName")) {             
            return svcs.sysEnv.vAnalyticsServerName;
        } else if(parmName.equalsIgnoreCase("AnalyticsCubeNames")) {             
            return svcs.sysEnv.vAnalyticsCubeNames;
        } else if(parmName.equalsIgnoreCase("ValidateProcessNameLength")) {             
            return String.valueOf(svcs.sysEnv.vValidateProcessNameLength);
        } else if(parmName.equalsIgnoreCase("ValidateFormPathLength")) {             
            return String.valueOf(svcs.sysEnv.vValidateFormPathLength);
        } else if(parmName.equalsIgnoreCase("ServerName") ||
            parmName.equalsIgnoreCase("TWFServerName")) {
            return svcs.sysEnv.vServerName;
        } else if(parmName.equalsIgnoreCase("AdminRole") ||
            parmName.equalsIgnoreCase("TWFAdminRole")) {
            return svcs.sysEnv.vAdminRole;
        } else if(parmName.equalsIgnoreCase("DMSFileTransferProtocol")) {             
            return svcs.sysEnv.vDMSFileTransferProtocol;
        }else if(parmName.equalsIgnoreCase("ServerEmailAddress") ||
            parmName.equalsIgnoreCase("TWFServerEmailAddress")) {
            return svcs.sysEnv.vServerEmailAddress;
        }else if (parmName.equalsIgnoreCase("ServerEMailBaseURL") ||
            parmName.equalsIgnoreCase("TWFServerEMailBaseURL")) {
            return svcs.sysEnv.vServerEMailBaseURL;
        }else if (parmName.toLowerCase().startsWith("client.")){
            // pick-up client properties
            return svcs.sysEnv.getClientProperty(parmName);
        }else if (parmName.equalsIgnoreCase("SwapLinkageUserName")){
        	return svcs.sysEnv.vSwapLinkageUserName;
        }else if (parmName.equalsIgnoreCase("SwapLinkagePassword")){
        	return svcs.sysEnv.vSwapLinkagePassword;
        }else if (parmName.equalsIgnoreCase("DMSFileSeparator")){
        	return svcs.sysEnv.vDMSFileSeparator;
        }else if (parmName.equalsIgnoreCase("ServerType")) {          
            return svcs.sysEnv.vServerType;
        }else if (parmName.equalsIgnoreCase("UDDIInquiryURL")) {          
            return svcs.sysEnv.vUddiInquiryURL;
        }else if (parmName.equalsIgnoreCase("WIResponsible")) {          
            return svcs.sysEnv.vWIResponsible;
        }else if (parmName.equalsIgnoreCase("SupportGroupWorkItem")) {          
            return String.valueOf(svcs.sysEnv.vSupportGroupWorkItem);
        }else if (parmName.equalsIgnoreCase("ServerInGlobalTxn")) {          
            return String.valueOf(svcs.sysEnv.vServerInGlobalTxn);
        }else if (parmName.equalsIgnoreCase(SystemEnvironment.kWSHttpProxyHost)) {          
            return String.valueOf(svcs.sysEnv.vWSHttpProxyHost);
        }else if (parmName.equalsIgnoreCase(SystemEnvironment.kWSHttpProxyPort)) {          
            return String.valueOf(svcs.sysEnv.vWSHttpProxyPort);
        } else {
            dLog.prn(0, "Trying to get an invalid server option = "+parmName);
            ServerOperationFailed sof = new ServerOperationFailed (11005, parmName);
            dLog.prn (0, "getServerOption: "+sof);
            throw sof;
        }
    }
    
}
