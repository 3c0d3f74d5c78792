package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.impl.DbUtilities;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ArchivedProcessDefinitionFieldsEnum;
import com.belnonex.iflow.server.dataobjects.ArchivedProcessInstanceFieldsEnum;
import com.belnonex.iflow.server.dataobjects.FilterEnum;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.OrderByElement;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.SelectElement;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.dataobjects.UdaOrderByElement;
import com.belnonex.iflow.server.dataobjects.UdaSelectElement;
import com.belnonex.iflow.server.dataobjects.WorkItemStatesEnum;
import com.belnonex.iflow.server.impl.serverimpl.UdaFilterUtil;
import com.belnonex.iflow.serveree.intf.ElementIteratorSR;
import com.belnonex.iflow.serveree.intf.UserAgent;
import java.util.Hashtable;
import java.util.Vector;
import javax.ejb.SessionSynchronization;

public class UserAgentImpl implements UserAgent, SessionSynchronization {
	protected String userName;
	
	public String localClientContext;

	// Admin User Flag
	public boolean adminUser = false;

	public DebugLog dLog;
	public Hashtable iteratorTable;

	public long openListCompositeFilter(FilterEnum filterId, SelectElement[] listFieldFilters, 
			UdaSelectElement[] udaFilters, OrderByElement[] listFieldSortOrder, UdaOrderByElement[] udaSortOrder, String _context) throws ServerOperationFailed {

		if (DebugLog.TRACE_INF) dLog.prn("openListCompositeFilter filterid="+filterId);

		try {
			Hashtable orderSequences = new Hashtable();
			UdaFilterUtil udaFilterUtil = new UdaFilterUtil();
			int filter = filterId.value();

			AssertContextExists(localClientContext);

			// Admin users are switched to the admin variants of filters 8 and 9.
			if (adminUser && filterId.value() == 8)
				filter = 19;
			if (adminUser && filterId.value() == 9)
				filter = 20;

			TWFFilter twfFilter = new TWFFilter();
			TWFElementTypeEnum elementType = null;
			String dbObjects = "";
			Vector selectElementVector = new Vector();
			SelectElement selectElem = null;

			SelectElement[] selectList = null;

			int selectElementIndex = 0;
			int projectListCount = 0;
			int projectListIndex = 0;
			String quotedUserName = "'" + userName + "'";
			StringBuffer sbOwner = null;

			quotedUserName = DbUtilities.checkForIsolatedQuote (quotedUserName);
			switch (filter) {
			//////////////////////////////////////////////////////////////////////////////////
			// ProcessInstances
			//////////////////////////////////////////////////////////////////////////////////
			case 1:
				{
					StringBuffer sb = new StringBuffer();
					sb.append(" OR ");
					sb.append(" ( ");
					sb.append(ListFieldsEnum.LfProcessInstanceState.toString());
					sb.append("=");
					sb.append(Integer.toString(ProcessInstanceStatesEnum.PisError.value()));
					sb.append(" ) ");

					selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceState.value(), "=", ProcessInstanceStatesEnum.PisRunning.value() + sb.toString()));
				}
				break;
			case 2:
				{
					StringBuffer sb = new StringBuffer();
					sb.append(" OR ");
					sb.append(" ( ");
					sb.append(ListFieldsEnum.LfProcessInstanceState.toString());
					sb.append("=");
					sb.append(Integer.toString(ProcessInstanceStatesEnum.PisSuspend.value()));
					sb.append(" ) ");

					sb.append(" OR ");
					sb.append(" ( ");
					sb.append(ListFieldsEnum.LfProcessInstanceState.toString());
					sb.append("=");
					sb.append(Integer.toString(ProcessInstanceStatesEnum.PisError.value()));
					sb.append(" ) ");

					selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceState.value(), "=", ProcessInstanceStatesEnum.PisClosed.value() + sb.toString()));
				}
				break;

			case 3:
				{
					sbOwner = new StringBuffer();
					sbOwner.append(quotedUserName);
					sbOwner.append(" OR ");

					sbOwner.append(" ( ");
					sbOwner.append(ListFieldsEnum.LfProcessInstanceOwner.toString());
					sbOwner.append("=");
					sbOwner.append(quotedUserName);
					sbOwner.append(" ) ");

					selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceInitiator.value(), "=", sbOwner.toString()));
				}
				break;

			case 4:
				{
					sbOwner = new StringBuffer();
					sbOwner.append(quotedUserName);
					sbOwner.append(" OR ");

					sbOwner.append(" ( ");
					sbOwner.append(ListFieldsEnum.LfProcessInstanceOwner.toString());
					sbOwner.append("=");
					sbOwner.append(quotedUserName);
					sbOwner.append(" ) ");

					selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceInitiator.value(), "=", sbOwner.toString()));

					StringBuffer sb = new StringBuffer();
					sb.append(" OR ");
					sb.append(" ( ");
					sb.append(ListFieldsEnum.LfProcessInstanceState.toString());
					sb.append("=");
					sb.append(Integer.toString(ProcessInstanceStatesEnum.PisError.value()));
					sb.append(" ) ");

					selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceState.value(), "=", ProcessInstanceStatesEnum.PisRunning.value() + sb.toString()));
				}
				break;

			case 5:
				{
					sbOwner = new StringBuffer();
					sbOwner.append(quotedUserName);
					sbOwner.append(" OR ");

					sbOwner.append(" ( ");
					sbOwner.append(ListFieldsEnum.LfProcessInstanceOwner.toString());
					sbOwner.append("=");
					sbOwner.append(quotedUserName);
					sbOwner.append(" ) ");

					selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceInitiator.value(), "=", sbOwner.toString()));

					StringBuffer sb = new StringBuffer();
					sb.append(" OR ");
					sb.append(" ( ");
					sb.append(ListFieldsEnum.LfProcessInstanceState.toString());
					sb.append("=");
					sb.append(Integer.toString(ProcessInstanceStatesEnum.PisSuspend.value()));
					sb.append(" ) ");

					sb.append(" OR ");
					sb.append(" ( ");
					sb.append(ListFieldsEnum.LfProcessInstanceState.toString());
					sb.append("=");
					sb.append(Integer.toString(ProcessInstanceStatesEnum.PisError.value()));
					sb.append(" ) ");

					selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceState.value(), "=", ProcessInstanceStatesEnum.PisClosed.value() + sb.toString()));

				}
				break;

			//////////////////////////////////////////////////////////////////////////////////
			// WorkItems
			//////////////////////////////////////////////////////////////////////////////////
			case 6:
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemState.value(), "!=", Integer.toString(WorkItemStatesEnum.Voted.value())));
				break;
			case 7:
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemResponsible.value(), "=", quotedUserName));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemState.value(), "!=", Integer.toString(WorkItemStatesEnum.Voted.value())));
				break;
			case 10:
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemResponsible.value(), "=", quotedUserName));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemState.value(), "=", Integer.toString(WorkItemStatesEnum.Accepted.value())));
				break;
			case 11:
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemResponsible.value(), "=", quotedUserName));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemState.value(), "=", Integer.toString(WorkItemStatesEnum.Active.value())));
				break;
			case 12:
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemResponsible.value(), "=", quotedUserName));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemState.value(), "=", Integer.toString(WorkItemStatesEnum.Declined.value())));
				break;
			case 14:
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfWorkItemState.value(), "=", Integer.toString(WorkItemStatesEnum.Inactive.value())));
				break;

			//////////////////////////////////////////////////////////////////////////////////
			// ProcessDefinitions
			//////////////////////////////////////////////////////////////////////////////////
			case 8:
			{
				String stateFieldName = ListFieldsEnum.LfProcessDefinitionState.toString();
				String ownerFieldName = ListFieldsEnum.LfProcessDefinitionOwner.toString();

				StringBuffer sb = new StringBuffer();
				sb.append(" OR ");

				sb.append(" ( ");
				sb.append(" ( ");
				sb.append(stateFieldName);
				sb.append("=");
				sb.append(Integer.toString(ProcessDefinitionStatesEnum.Draft.value()));
				sb.append(" ) ");

				sb.append(" AND ");

				sb.append(" ( ");
				sb.append("upper");
				sb.append("(");
				sb.append(ownerFieldName);
				sb.append(")");
				sb.append("=");
				sb.append("upper");
				sb.append("(");
				sb.append(quotedUserName);
				sb.append(" ) ");
				sb.append(" ) ");



				sb.append(" ) ");
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionState.value(), "=", ProcessDefinitionStatesEnum.Published.value() + sb.toString()));
				break;
			}
			case 9:
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionOwner.value(), "=", quotedUserName));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionState.value(), "!=", Integer.toString(ProcessDefinitionStatesEnum.Private.value())));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionState.value(), "!=", Integer.toString(ProcessDefinitionStatesEnum.Obsoleted.value())));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionState.value(), "!=", Integer.toString(ProcessDefinitionStatesEnum.Deleted.value())));
				break;
			case 17:
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionOwner.value(), "=", quotedUserName));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionState.value(), "!=", Integer.toString(ProcessDefinitionStatesEnum.Draft.value())));
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionState.value(), "!=", Integer.toString(ProcessDefinitionStatesEnum.Published.value())));
				break;
			case 20:
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessDefinitionOwner.value(), "=", quotedUserName));
				break;
			case 21:
				selectElementVector.addElement(new SelectElement(ListFieldsEnum.LfProcessInstanceState.value(), "=", Integer.toString(ProcessInstanceStatesEnum.PisError.value())));
				break;
			//////////////////////////////////////////////////////////////////////////////////
			// Archived process definitions and instances
			//////////////////////////////////////////////////////////////////////////////////
			case 15:
			{
				if (listFieldFilters != null && listFieldFilters.length > 0) {
					for (int i = 0; i < listFieldFilters.length; i++) {
						if (listFieldFilters[i].fieldId == 0) {
							listFieldFilters[i].fieldId = 0;
						}
						else if (listFieldFilters[i].fieldId == 2) {
							listFieldFilters[i].fieldId = 1;
						}
						else {
							ServerOperationFailed sof = new ServerOperationFailed(18084);
							sof.setParam(0, ListFieldsEnum.from_int(listFieldFilters[i].fieldId).toString());
							dLog.prn(0,"openListCompositeFilter: "+sof);
							throw sof;
						}
					}
				}
				if (listFieldSortOrder != null && listFieldSortOrder.length > 0) {
					for (int i = 0; i < listFieldSortOrder.length; i++) {
						if (listFieldSortOrder[i].fieldId == 0) {
							listFieldSortOrder[i].fieldId = 0;
						}
						else if (listFieldSortOrder[i].fieldId == 2) {
							listFieldSortOrder[i].fieldId = 1;
						}
						else {
							ServerOperationFailed sof = new ServerOperationFailed(18084);
							sof.setParam(0, ListFieldsEnum.from_int(listFieldSortOrder[i].fieldId).toString());
							sof.setParam(1, FilterEnum.from_int(i).toString());
							dLog.prn(0,"openListCompositeFilter: "+sof);
							throw sof;
						}
					}
				}				
			}
				break;
			case 16:
			{
				if (listFieldFilters != null && listFieldFilters.length > 0) {
					for (int i = 0; i < listFieldFilters.length; i++) {
						if (listFieldFilters[i].fieldId == 5) {
							listFieldFilters[i].fieldId = 0;
						}
						else if (listFieldFilters[i].fieldId == 11) {
							listFieldFilters[i].fieldId = 1;
						}
						else if (listFieldFilters[i].fieldId == 0) {
							listFieldFilters[i].fieldId = 2;
						}
						else if (listFieldFilters[i].fieldId == 9) {
							listFieldFilters[i].fieldId = 3;
						}
						else if (listFieldFilters[i].fieldId == 10) {
							listFieldFilters[i].fieldId = 4;
						}
						else {
							ServerOperationFailed sof = new ServerOperationFailed(18084);
							sof.setParam(0, ListFieldsEnum.from_int(listFieldFilters[i].fieldId).toString());
							sof.setParam(1, FilterEnum.from_int(i).toString());
							dLog.prn(0,"openListCompositeFilter: "+sof);
							throw sof;
						}
					}
				}
				if (listFieldSortOrder != null && listFieldSortOrder.length > 0) {
					for (int i = 0; i < listFieldSortOrder.length; i++) {
						if (listFieldSortOrder[i].fieldId == 5) {
							listFieldSortOrder[i].fieldId = 0;
						}
						else if (listFieldSortOrder[i].fieldId == 11) {
							listFieldSortOrder[i].fieldId = 1;
						}
						else if (listFieldSortOrder[i].fieldId == 0) {
							listFieldSortOrder[i].fieldId = 2;
						}
						else if (listFieldSortOrder[i].fieldId == 9) {
							listFieldSortOrder[i].fieldId = 3;
						}
						else if (listFieldSortOrder[i].fieldId == 10) {
							listFieldSortOrder[i].fieldId = 4;
						}
						else {
							ServerOperationFailed sof = new ServerOperationFailed(18084);
							sof.setParam(0, ListFieldsEnum.from_int(listFieldSortOrder[i].fieldId).toString());
							sof.setParam(1, FilterEnum.from_int(i).toString());
							dLog.prn(0,"openListCompositeFilter: "+sof);
							throw sof;
						}
					}
				}
				
			}
			}


			boolean useUdaView = false;
			boolean useGroupsWithBatching = false;

			// Add listFieldFilters to SelectElementVector.
			if (listFieldFilters != null && listFieldFilters.length > 0) {
				for (int i = 0; i < listFieldFilters.length; i++)
					selectElementVector.addElement(listFieldFilters[i]);
			}

			int udaTypeValueColumn = -1;

			String udaDBObjects = "";
			Vector udaDBSelects = new Vector();

			if (udaFilters != null && udaFilters.length > 0) {
				boolean success = false;
				
				DbServiceSR dbServiceSR = null;
				try {
					dbServiceSR = LookupService.getDbService();
		  			// Try to construct the optimized UDA filtering query on the process data set
            		NameValueStruct[] udaColMapping = dbServiceSR.getAllUdaNameMapping();
            		
					if (udaColMapping != null && udaColMapping.length > 0) {
						udaDBObjects = "ProcessDataSet";
	            		success = udaFilterUtil.getOptmizedUdaDBSelects(filterId, udaDBObjects, udaFilters, udaDBSelects, udaColMapping);
	            	}
				}
				catch (Exception e) {
					dLog.prn(1, "Unable to construct the optimized UDA filtering query due to : "+e.getMessage());
				}
				finally {
					LookupService.releaseConnection(dbServiceSR);
					dbServiceSR = null;
				}
				
				// Otherwise join one UdaValues alias per UDA filter
				if (!success) {
		            for (int i = 0; i < udaFilters.length; i++) {
						String udaDBObject = "UdaValues" + i ;
						if (i == 0)
							udaDBObjects = "UdaValues " + udaDBObject;
						else
							udaDBObjects = udaDBObjects + "," + "UdaValues " + udaDBObject;
						udaDBSelects = udaFilterUtil.getUdaDBSelects(filterId, udaDBObject, udaFilters[i], udaDBSelects);
					}
		         }
			}

			boolean udaSort = false; 
			OrderByElement[] orderByList = null;
			if (listFieldSortOrder != null && listFieldSortOrder.length > 0 && filterId.value() != 15 && filterId.value() != 16) {
				orderByList = listFieldSortOrder;
				
				int first = -1;
				for(int k = 0; k < orderByList.length; k++){
					if(orderByList[k].getSequence() == 0){
					    first = k;
						break;	
					}
				}
				// Bound the first sort field so that the result can be batched in groups
				if(first >= 0){
					if ( !ListFieldsEnum.isPrimaryKey(listFieldSortOrder[first].fieldId) || (ListFieldsEnum.isPrimaryKey(listFieldSortOrder[first].fieldId) && (listFieldSortOrder[first].ascending == false))){				
						selectElementVector.addElement(new SelectElement(listFieldSortOrder[first].fieldId,
								(listFieldSortOrder[first].ascending == true)? ">=" : "<=" , "temporaryValue")) ;
						selectElementVector.addElement(new SelectElement(listFieldSortOrder[first].fieldId,
								(listFieldSortOrder[first].ascending == true)? "<=" : ">=" , "temporaryValue")) ;
						
						useGroupsWithBatching = true;
					}
				}				
			}
			

			//Set Uda OrderBy.
			OrderByStruct[] dbOrderByUda = null;
			if(udaSortOrder != null && udaSortOrder.length > 0){
				udaSort = true;
				StringBuffer udaDBObjectBuf = new StringBuffer();
				if(udaDBObjects != null && !udaDBObjects.trim().equals("")){
					udaDBObjectBuf.append(udaDBObjects);
				}
				
				dbOrderByUda = udaFilterUtil.getUdaOrderBys(filterId, udaDBObjectBuf, udaSortOrder, orderSequences, udaDBSelects);
				
				udaDBObjects = udaDBObjectBuf.toString();

				for(int k = 0; k < udaSortOrder.length; k++){
					if(udaSortOrder[k].getSequence() == 0){
					    useGroupsWithBatching = true;
						break;	
					}						
				}
			}

			// Project list
			int[] projectList = null;

			switch (filterId.value()) {
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 21 :

				elementType = TWFElementTypeEnum.ListFieldsEnum;
				projectListCount = 13;
				projectListIndex = 0;
				projectList = new int[projectListCount];
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceId.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceLabel.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceInitiator.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceState.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstancePriority.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceCreatedTime.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceParentId.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceClosedTime.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceTitle.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceDescription.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionLabel.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionIdentifier.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfUdaStringValue.value();
				
				dbObjects = "ProcessInstanceListView";

				// Set default Order By if none Order By specified
				if ((listFieldSortOrder != null && listFieldSortOrder.length > 0) || (udaSortOrder != null && udaSortOrder.length > 0)) {
					break;
				} else {
					orderByList = new OrderByElement[1];
					orderByList[0] = new OrderByElement (5, true);
				}
				break;
			case 7 :
			case 11 :
			case 10 :
			case 12 :
			case 14 :
			case 6 :

				elementType = TWFElementTypeEnum.ListFieldsEnum;
				projectListCount = 13;
				projectListIndex = 0;
				projectList = new int[projectListCount];
				projectList[projectListIndex++] = ListFieldsEnum.LfWorkItemId.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfWorkItemActivityInstanceId.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfWorkItemResponsible.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfWorkItemState.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfWorkItemLabel.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfWorkItemCreatedTime.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfWorkItemPriority.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceId.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceLabel.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessInstanceTitle.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionLabel.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionIdentifier.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfUdaStringValue.value();
				
				dbObjects = "WorkItemListView";

				// Set default Order By if none Order By specified
				if ((listFieldSortOrder != null && listFieldSortOrder.length > 0) || (udaSortOrder != null && udaSortOrder.length > 0)) {
					break;
				} else {
					orderByList = new OrderByElement[1];
					orderByList[0] = new OrderByElement (14, true);
				}
				break;
			case 8 :
			case 9 :
			case 17 :
			case 19 :
			case 20 :
				projectListCount = 6 ;
				projectListIndex = 0;
				projectList = new int[projectListCount];

				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionId.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionLabel.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionOwner.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionState.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionMajorVersion.value();
				projectList[projectListIndex++] = ListFieldsEnum.LfProcessDefinitionMinorVersion.value();

				elementType = TWFElementTypeEnum.ListFieldsEnum;
				dbObjects = "ProcessDefinitionListView";

				if ((listFieldSortOrder != null && listFieldSortOrder.length > 0) || (udaSortOrder != null && udaSortOrder.length > 0)) {
					break;
				} else {
					orderByList = new OrderByElement[1];
					orderByList[0] = new OrderByElement (0, true);
				}
				break;
			case 15:
				projectListCount = 2;
				projectListIndex = 0;
				projectList = new int[projectListCount];
				projectList[projectListIndex++] = ArchivedProcessDefinitionFieldsEnum.ApdfId.value();
				projectList[projectListIndex++] = ArchivedProcessDefinitionFieldsEnum.ApdfLabel.value();
				elementType = TWFElementTypeEnum.ArchivedProcessDefinitionElement;
				dbObjects = "ArchivedProcessDefinition";
				orderByList = new OrderByElement[1];
				orderByList[0] = new OrderByElement (ArchivedProcessDefinitionFieldsEnum.ApdfId.value(), true);				
				break;
			case 16:
				projectListCount = 5;
				projectListIndex = 0;
				projectList = new int[projectListCount];
				projectList[projectListIndex++] = ArchivedProcessInstanceFieldsEnum.ApifId.value();
				projectList[projectListIndex++] = ArchivedProcessInstanceFieldsEnum.ApifLabel.value();
				projectList[projectListIndex++] = ArchivedProcessInstanceFieldsEnum.ProcessDefinitionId.value();
				projectList[projectListIndex++] = ArchivedProcessInstanceFieldsEnum.TimeCreated.value();
				projectList[projectListIndex++] = ArchivedProcessInstanceFieldsEnum.TimeCompleted.value();
				elementType = TWFElementTypeEnum.ArchivedProcessInstanceElement;
				dbObjects = "ArchivedProcessInstance";
				orderByList = new OrderByElement[1];
				orderByList[0] = new OrderByElement (ArchivedProcessInstanceFieldsEnum.ApifId.value(), true);				
				break;
			default :
				break;
			}

			// Populate Filter Struct

			// Fill the Select Element Array
			selectList = new SelectElement[selectElementVector.size()];
			for (int i = 0; i < selectElementVector.size(); i++)
				selectList[i] = (SelectElement)selectElementVector.elementAt(i);

			if(filterId.value() == 22 || filterId.value() == 13){
				// completed work items are listed by getCompletedWorkItems
				return getCompletedWorkItems(filterId, listFieldFilters, listFieldSortOrder);
			}

			// filter is in object form now.
			twfFilter.select = selectList;
			twfFilter.project = projectList;
			twfFilter.orderBy = orderByList;

			ElementIteratorSR itera;
			try {
				itera = getDBIterator(filterId, dbObjects, twfFilter, elementType, useGroupsWithBatching, udaDBObjects, udaDBSelects, orderSequences);
			} catch (Exception e) {
				throw new ServerOperationFailed(10543, e);
			}
			long eiId = getIteratorObjectId();
			iteratorTable.put(new Long(eiId), itera);

			return eiId;

		} catch (Exception e) {
			ServerOperationFailed sof = new ServerOperationFailed(10428, e);
			dLog.prnEx(sof, "openListCompositeFilter");
			throw sof;
		}
	}

}
