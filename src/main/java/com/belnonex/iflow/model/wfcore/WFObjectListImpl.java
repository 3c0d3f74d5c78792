package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.event.NtfxEvent;
import com.belnonex.iflow.model.event.WFObjectListListener;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.WFObjectList;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.model.workflow.WorkItem;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.OrderByElement;
import com.belnonex.iflow.server.dataobjects.SelectElement;
import com.belnonex.iflow.server.dataobjects.UdaOrderByElement;
import com.belnonex.iflow.server.dataobjects.UdaSelectElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class WFObjectListImpl implements WFObjectList {

	private int _type = 0;
	private static final int PLAN   = 1;
	private static final int PROCESSINSTANCE	= 2;
	private static final int WORKITEM       	= 3;

	/**
	 * A value of -1 means the list has not been opened yet. closeList checks it to decide whether
	 * there is anything to release.
	 */
	private static final int INIT_FILTER = -1;
	private int _filter;

	private String _context;

	private Hashtable _objectTable = new Hashtable();
	private Vector _objectsVector;
	private Vector _wfObjectListListeners = new Vector();

	private NtfxFilterer _ntfxFilterer;
	private WFSession _wfSession;

	private Iterator _batchedIterator =null;

    //arrays to hold list selection criteria
	private Vector fieldSelectFilters = new Vector();
	private Vector udaSelectFilters = new Vector();
	private Vector fieldSortOrders = new Vector();
	private Vector udaSortOrders = new Vector();
	private int orderSequence = 0;

	// modes of operation of this class
	private static final int LIST_MODE_NONE = 0;
	private static final int LIST_MODE_NORMAL = 1;
	private static final int LIST_MODE_BATCH = 2;

	/**
	 * The mode decides whether reads and notifications use the local table (NORMAL), a server
	 * cursor (BATCH) or nothing (NONE).
	 */
	private int currentListMode = LIST_MODE_NONE;

	// types of batch
	private static final int BATCH_TYPE_NEXT		= 0;
	private static final int BATCH_TYPE_NEXT_ID		= 1;
	private static final int BATCH_TYPE_PREVIOUS	= 2;

	//these store valid filters/sortorders
	private static final int[] VALID_PLAN_FILTER_FIELDS = { 0, 2, 4, 1, 3 };
	
	private static final int[] VALID_ARCHIVED_PLAN_FILTER_FIELDS = { 0, 2 };

	private static final int[] VALID_ARCHIVED_PLAN_SORT_FIELDS = { 0 };
	
	private static final int[] VALID_PROCESS_SORT_FIELDS = 
	{ 0, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
	
	private static final int[] VALID_PROCESS_FILTER_FIELDS = 
	{ 0, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 31 };
	  
	private static final int[] VALID_ARCHIVED_PROC_FILTER_FIELDS = { 0, 5, 11, 9, 10 };
	
	private static final int[] VALID_ARCHIVED_PROC_SORT_FIELDS = { 5 };
	  
	private static final int[] VALID_WORKITEM_FILTER_FIELDS =
	{ 0, 2, 3, 5, 6, 11, 12, 7, 8, 9, 14, 15, 16, 17, 18, 19, 20, 34 };
	
	private static final int[] VALID_COMPLETED_WORKITEM_SORT_FIELDS = { 19 };

	/**
	 * Filters listed here reject any UDA select condition in checkFilterAndFields.
	 */
	private static final int[] INVALID_FILTER_FOR_UDA_SEARCH = {16, 22, 13, 8, 17, 9, 15};

	/**
	 * This constructor leaves the session and context unset. The list cannot be opened until a
	 * session is supplied through the other constructor.
	 */
	public WFObjectListImpl() {
        Log.println(2, "WFObjectListImpl.Hashtable");
    }

	public WFObjectListImpl(WFSession wfSession) {
		_wfSession = wfSession;
		// The session must be a WFSessionImpl, and it supplies the context that every server call
		// from this list uses.
		_context = ((WFSessionImpl)_wfSession).getContext();
		_filter = INIT_FILTER;
	}


    /**
     * Returns the object in the list with the given ID.
     * Returns null if the list is not open or is a batched list.
     *
     * @param     id         the identifier of the object to find
     * @return    the object with the specified identifier from the list
     */
    public synchronized Object getObject(long id) {
        Log.println(2, "WFObjectListImpl.getObject");

        Object obj = null;

        // Log an exception rather than throwing it.
        if (currentListMode == LIST_MODE_NORMAL) {
            obj = _objectTable.get(new Long(id));

        } else if (currentListMode == LIST_MODE_NONE) {
            ModelInternalException exception = new ModelInternalException(19505, "Object list is closed");

            Log.println(0, "WFObjectListImpl.getObject: " + exception);

        } else if (currentListMode == LIST_MODE_BATCH) {
            UnsupportedOperationException uoe = new UnsupportedOperationException("list mode = batch mode");

            Log.println(0, "WFObjectListImpl.getObject: " + uoe);
        }

        return obj;
    }

    /**
     * Returns all objects in this list.
     *
     * @return An array of all objects in the list, or null if the list is not open
     *         or is a batched list
     */
    public synchronized Object[] getAllObjects() {
        Log.println(2, "WFObjectListImpl.getAllObjects");
        Object [] list = null;
        // Log an exception rather than throwing it.
        if (currentListMode == LIST_MODE_NORMAL) {
        	// The array is a copy, so changing it does not change the list.
        	if (_objectsVector != null) {
        		list = new Object[_objectsVector.size()];
        		for (int i = 0; i < _objectsVector.size(); ++i) {
        			list[i] = _objectsVector.elementAt(i);
        		}
        	}
        } else if (currentListMode == LIST_MODE_NONE) {
            ModelInternalException exception = new ModelInternalException(19505, "Object list is closed");
            Log.println(0, "WFObjectListImpl.getObject: " + exception);
        } else if (currentListMode == LIST_MODE_BATCH) {
            UnsupportedOperationException uoe = new UnsupportedOperationException("list mode = batch mode");
            Log.println(0, "WFObjectListImpl.getObject: " + uoe);
        }
        return list;
    }

    /**
     * Opens a list of WFPlan, ProcessInstance or WorkItem objects, according to
     * the value of the <code>filter</code> parameter, and registers the listener
     * to be notified of objects added, modified or removed.
     *
     * @param filter Indicates the type of items to be listed.
     * @param listener The <code>WFObjectListListener</code> to receive notification of
     *                 changes to the list; must not be <code>null</code>.
     * @throws ModelInternalException If the filter is invalid or the listener is null
     * @throws WFInternalException Internal communication with the Server failed
     * @throws WFServerException The Server has delivered a negative return message.
     * @see #openList(int)
     */
	public synchronized void openListWithNotification(int filter, WFObjectListListener listener)
	 throws ModelInternalException, WFInternalException, WFServerException {
	 	openList(filter, listener, true);
	}

	/**
	 * Opens a list of <code>WFPlan</code>, <code>ProcessInstance</code> or <code>WorkItem</code> 
	 * objects, according to the value of the <code>filter</code> parameter.
	 *
	 * @param filter Indicates the type of items to be listed.
	 *
	 * @throws ModelInternalException If the filter is invalid
	 * @throws WFInternalException Internal communication with the Server failed
	 * @throws WFServerException The Server has delivered a negative return message.
	 * @see #openListWithNotification(int, WFObjectListListener)
	 */
	public synchronized void openList(int filter)
	 throws ModelInternalException, WFInternalException, WFServerException {
	 	openList(filter, null, false);
	}

	/**
	 * Opens a list of WFPlan, ProcessInstance or WorkItem objects, according to
	 * the value of the filter parameter.
	 *
	 * @param filter Indicates the type of items to be listed.
	 * @param listener The WFObjectListListener to whom to send updates to.
	 * @param withNotification whether to enable the notification mechanism
	 * @throws ModelInternalException If the filter is invalid or the listener is missing
	 * @throws WFInternalException Internal communication with the Server failed
	 * @throws WFServerException The Server has delivered a negative return message.
	 */
	private synchronized void openList(int filter, WFObjectListListener listener, boolean withNotification)
	 throws ModelInternalException, WFInternalException, WFServerException {
        String methodName = "WFObjectListImpl.openList";
        if (withNotification) {
            methodName = "WFObjectListImpl.openListWithNotification";
        }
        Log.println(2, methodName);

        if (!validFilter(filter)) {
    		ModelInternalException exception = new ModelInternalException(18084, "Filter = " + filter);
        	Log.println(0, methodName + ": " + exception);
            throw exception;
        } else if (withNotification && listener == null) {
    		ModelInternalException exception = new ModelInternalException(19508, "Invalid listener parameter. " + listener);
        	Log.println(0, methodName + ": " + exception);
            throw exception;
        }
        else {
        	// A normal list reads the whole result at once with no field filters or sort orders.
        	// Criteria added through addFilter or addSortOrder are not used here, and they stay
        	// pending for openBatchedList.
        	_filter = filter;
          	Iterator sElements = null;
          	ElementIteratorProxy elementIterator =null;
          	SelectElement fieldSelects[] = new SelectElement[0];
            UdaSelectElement[] udaSelects = new UdaSelectElement[0];
            OrderByElement fieldOrder[] = new OrderByElement[0];
            UdaOrderByElement[] udaOrder = new UdaOrderByElement[0];
            
            elementIterator = ((WFSessionImpl)_wfSession).openListCompositeFilter(filter, fieldSelects, udaSelects,
                                       fieldOrder, udaOrder, _context);
			sElements = new Iterator(elementIterator, filter);
	
	        setTypeAndObjectTable(sElements, filter);

			// Every element has already been copied into the table, so the server cursor is closed
			// straight away and the list lives only in memory from this point on.
			sElements.closeList(_context);
	        
	        // Notification is set up only after the table is filled, so events are applied to a
	        // complete list.
	        if (withNotification) {
	        	_ntfxFilterer = new NtfxFilterer(filter, _wfSession);
	        	_ntfxFilterer.addNtfxListener(this);
	    		addWFObjectListListener(listener);
	        }

			// The list becomes readable through getObject and getAllObjects only once loading has
			// succeeded. If any step throws, the mode is left as it was.
			currentListMode = LIST_MODE_NORMAL;

        }
    }

    /**
     * Opens a list of WFPlan, ProcessInstance or WorkItem objects,
     * according to the value of the <code>filter</code> parameter.
     * This list does not automatically get populated as with openList and only supports
     * pull logic.
     * @param filter the list filter
     * @throws ModelInternalException
     * @throws WFInternalException
     * @throws WFServerException
     * @see WFObjectList#getNextBatch(long, int)
     * @see WFObjectList#getPreviousBatch(long, int)
     */
    public synchronized void openBatchedList(int filter) throws ModelInternalException, WFInternalException, WFServerException {
		openBatchedList(filter, null, false);
	}

    /**
     * Opens a list of WFPlan, ProcessInstance or WorkItem objects,
     * according to the value of the <code>filter</code> parameter.
     * The listener is notified of changes to the list.
     * A batched list may support push and pull logic.
     * @param filter the list filter
     * @param listener The <code>WFObjectListListener</code> to receive notification of
     *                 changes to the list.
     * @throws ModelInternalException
     * @throws WFInternalException
     * @throws WFServerException
     * @see WFObjectList#getNextBatch(long, int)
     * @see WFObjectList#getPreviousBatch(long, int)
     */
    public synchronized void openBatchedListWithNotification(int filter, WFObjectListListener listener) throws ModelInternalException, WFInternalException, WFServerException {
		openBatchedList(filter, listener, true);
	}

    /**
     * Builds a server cursor from the filters and sort orders collected by addFilter and
     * addSortOrder. Objects are pulled later in batches and are not loaded here.
     */
    private synchronized void openBatchedList(int filter, WFObjectListListener listener, boolean withNotification) throws ModelInternalException, WFInternalException, WFServerException {
        String methodName = "WFObjectListImpl.openBatchedList";
        if (withNotification) {
            methodName = "WFObjectListImpl.openBatchedListWithNotification";
        }
        Log.println(2, methodName);

        if (!validFilter(filter)) {
        	ModelInternalException exception = new ModelInternalException(18090);
        	exception.setParam(0, filter);
        	Log.println(0, methodName + ": " + exception);
            throw exception;
        } else if (withNotification && listener == null) {
    		ModelInternalException exception = new ModelInternalException(19508, "Invalid listener parameter. " + listener);
        	Log.println(0, methodName + ": " + exception);
            throw exception;
        }
        else {
	        // setTypeAndObjectTable is called with no iterator only to set _type, so that
	        // receivedNtfx knows which handler to use. The table it creates is replaced straight
	        // after.
	        if (withNotification) {
	        	_ntfxFilterer = new NtfxFilterer(filter, _wfSession);
	        	_ntfxFilterer.addNtfxListener(this);
		        setTypeAndObjectTable(null, filter);
	    		addWFObjectListListener(listener);
	        }
	
	        _filter = filter;
	        // A batched list keeps no objects locally. These empty containers replace anything
	        // left over from a list opened earlier.
	        _objectTable = new Hashtable();
	        _objectsVector = new Vector();

            SelectElement fieldSelects[] = new SelectElement[fieldSelectFilters.size()];
            for (int i = 0; i< fieldSelectFilters.size(); i++)
              fieldSelects[i] = (SelectElement) fieldSelectFilters.elementAt(i);

            UdaSelectElement[] udaSelects = new UdaSelectElement[udaSelectFilters.size()];
            for (int i = 0; i< udaSelectFilters.size(); i++)
              udaSelects[i] = (UdaSelectElement) udaSelectFilters.elementAt(i);
              
            OrderByElement fieldOrder[] = new OrderByElement[fieldSortOrders.size()];
            for (int i = 0; i< fieldSortOrders.size(); i++)
              fieldOrder[i] = (OrderByElement) fieldSortOrders.elementAt(i);
              
            // udaSelects and the field selects are checked against the filter before the server
            // call. If the check fails, the exception is thrown before the criteria are cleared,
            // so they are still present for a later open. udaOrder is not part of this check.
            if (!checkFilterAndFields(filter, fieldSelects, udaSelects, fieldOrder))
            {              
              ModelInternalException exception = new ModelInternalException(18090);
              exception.setParam(0, filter);
              Log.println(0, methodName + ": " + exception);
              throw exception;
            }	              

            UdaOrderByElement[] udaOrder = new UdaOrderByElement[udaSortOrders.size()];
            for (int i = 0; i< udaSortOrders.size(); i++)
              udaOrder[i] = (UdaOrderByElement) udaSortOrders.elementAt(i);

            ElementIteratorProxy elementIterator =null;
            
            elementIterator = ((WFSessionImpl)_wfSession).openListCompositeFilter(filter, fieldSelects, udaSelects, 
                        fieldOrder, udaOrder, _context);
            
          	_batchedIterator = new Iterator(elementIterator, filter);
	
			// The criteria are used by this open only. Clearing them and resetting orderSequence
			// means the next batched list starts with no filters and with sequence 0.
			fieldSelectFilters.removeAllElements();
			udaSelectFilters.removeAllElements();
			fieldSortOrders.removeAllElements();
			udaSortOrders.removeAllElements();
			orderSequence = 0;
			
			// The mode is set last, so if any earlier step throws the list stays in its previous
			// mode.
			currentListMode = LIST_MODE_BATCH;
		}
    }

    /**
     * Retrieves the next batch of objects in a batched list opened with openBatchedList.
     * Returns null if there are no more objects. A subsequent call to this method
     * returns the batch following the previous one.
     *
     * @param     count         the size of the batch to be retrieved
     * @return    the next batch of objects from the list
     * @throws  ModelInternalException  
     *   1. if   the batched object list was not opened
     *   2. or closed before the method call
     *   3. or count <= 0 or count > 2000
     * @throws WFInternalException Internal communication with the Server failed
	 * @throws WFServerException The Server has delivered a negative return message.
     * @see       WFObjectList#openBatchedListWithNotification(int,WFObjectListListener)
     * @see       WFObjectList#closeList(WFObjectListListener)
     */
	public Object[] getNextBatch(int count) throws ModelInternalException, WFInternalException, WFServerException 
    {
        return getBatch(-1,count,BATCH_TYPE_NEXT);
	}

     /**
     * Retrieves the next batch of objects in a batched list opened with openBatchedList,
     * starting at the given object identifier.
     *
     * @param     start         The object from which the returned batch starts
     * @param     count         the size of the batch to be retrieved
     * @return    the next batch of objects from the list
     * @throws  ModelInternalException if the object list was not opened, or closed before the method call
     *     or count <= 0 or count > 2000 
     * @throws WFInternalException Internal communication with the Server failed
	 * @throws WFServerException The Server has delivered a negative return message.
     * @see       WFObjectList#openBatchedListWithNotification(int,WFObjectListListener)
     * @see       WFObjectList#closeList(WFObjectListListener)
     */
	public synchronized Object[] getNextBatch(long start, int count) throws ModelInternalException, WFInternalException, WFServerException 
    {
        return getBatch(start,count,BATCH_TYPE_NEXT_ID);
	}

     /**
     * Retrieves the previous batch of objects in a batched list opened with openBatchedList.
     *
     * @param     start         the identifier of the object to start from
     * @param     count         the size of the batch to be retrieved
     * @return    the previous batch of objects from the list
     * @throws  ModelInternalException if the object list was not opened, or closed before the method call
     *     or count <= 0 or count > 2000
     * @see com.belnonex.iflow.model.workflow.WFObjectList  #openBatchedList(int)
     * @see com.belnonex.iflow.model.workflow.WFObjectList  #getNextBatch(long, int)
     * @see com.belnonex.iflow.model.workflow.WFObjectList  #closeList(WFObjectListListener)
     */
	public synchronized Object[] getPreviousBatch(long start, int count) throws ModelInternalException, WFInternalException, WFServerException 
	{
        return getBatch(start,count,BATCH_TYPE_PREVIOUS);
	}

    /**
     * This is the shared body of the three batch getters. A batch size of 1 to 2000 is accepted,
     * and anything outside that range throws 19508 before any server call is made.
     */
    private synchronized Object[] getBatch(long startId, int count, int type)  throws ModelInternalException, WFInternalException, WFServerException 
    {
        String method = "WFObjectListImpl.getBatch";
        
        if (type == BATCH_TYPE_NEXT || type == BATCH_TYPE_NEXT_ID) 
        {
        	method = "WFObjectListImpl.getNextBatch";
        }
        else if (type == BATCH_TYPE_PREVIOUS) 
        {
       		method = "WFObjectListImpl.getPreviousBatch";
        }
        
        Log.println(2, method);


        // _batchedIterator is non-null only between openBatchedList and closeList. A normal list
        // leaves it null, so it is rejected here as closed.
        if (_batchedIterator == null)
        {
            ModelInternalException exception = new ModelInternalException(19505, "Object list is closed");

            Log.println(0, method + ": " + exception);

            throw exception;
        }
        if (count < 1 || count > 2000)
        {
            ModelInternalException exception = new ModelInternalException(19508, "Invalid batch size " + count);

            Log.println(0, method + ": " + exception);

            throw exception;
        }    
        
        Hashtable[] batchOfHashtables = null;
        
        // Only the plain next-batch call turns an empty result into null. The id-based calls
        // return an array of whatever length the iterator gives.
        if (type == BATCH_TYPE_NEXT)
        {
			batchOfHashtables = _batchedIterator.getNextN(count);   
            if(batchOfHashtables == null || batchOfHashtables.length <= 0) 
            	return null;
        }
        else if (type == BATCH_TYPE_NEXT_ID)
        {
	        batchOfHashtables = _batchedIterator.getNextBatch(startId, count);
        }
        else if (type == BATCH_TYPE_PREVIOUS)
        {
			batchOfHashtables = _batchedIterator.getPreviousBatch(startId, count);
        }
	        
        // convert hashtables to objects
        Object[] batchOfObjects = new Object[batchOfHashtables.length];
         
        // The objects are built from _filter in the same way as setTypeAndObjectTable. A filter
        // that appears in none of the branches leaves its array slot null.
        for (int i = 0; i < batchOfHashtables.length; i++) {
    		// Plan filters are 8, 9, 15 and 17. Process instance filters are 0 to 5, 16 and 21.
    		// Work item filters are 6, 7, 10, 11, 12 and 14. Completed work item filters are 13
    		// and 22.
    		if (_filter == 8 ||
    		    _filter == 9 ||
				_filter == 17 ||
				_filter == 15)
    		{
    			Plan plan = new PlanImpl(batchOfHashtables[i], _wfSession, _filter);
    			batchOfObjects[i] = plan;
    		} else if (_filter == 0 ||
    				_filter == 1 ||
					_filter == 2 ||
					_filter == 3 ||
					_filter == 4 ||
					_filter == 5 ||
					_filter == 21 ||
					_filter == 16
					 ) {
    			ProcessInstance pi = new ProcessInstanceImpl(batchOfHashtables[i], _wfSession, _filter);
    			batchOfObjects[i] = pi;
    		} else if (_filter == 6 ||
    				_filter == 7 ||
					_filter == 10 ||
					_filter == 11 ||
					_filter == 12 ||
    				_filter == 14) 
    		{
    			WorkItem wi = new WorkItemImpl(batchOfHashtables[i], _wfSession);
    			batchOfObjects[i] = wi;
    		} else if (_filter == 13) {
    			WorkItem wi = new CompletedWrkItmImpl(batchOfHashtables[i], _wfSession);
				((CompletedWrkItmImpl)wi).setState(-1);
      		    batchOfObjects[i] = wi; 
			} else if (_filter == 22) {
    			WorkItem wi = new CompletedWrkItmImpl(batchOfHashtables[i], _wfSession);
				((CompletedWrkItmImpl)wi).setState(-1);
      		    batchOfObjects[i] = wi; 
			}
   		}

        return batchOfObjects;
    }

    /**
     * Opens a list of <code>WorkItem</code> objects, depending on the value of the
     * <code>filter</code> parameter, restricting the search by the given parameters,
     * and registers the listener to be notified of changes to the list.
	 *
	 * @param filter Indicates the type of items to be listed.
	 * @param planIdentifier The plan identifier by which to filter the list.
	 * @param planName The plan name by which to filter the list.
	 * @param processInstanceName The process instance name by which to filter the list.
	 * @param listener The <code>WFObjectListListener</code> who wants to be notified of
	 *                 changes to the list; must not be <code>null</code>.
	 * @throws ModelInternalException If the filter is invalid or the listener is null
	 * @throws WFInternalException Internal communication with the Server failed
	 * @throws WFServerException The Server has delivered a negative return message.
	 * @see #openList(int, String, String, String)
	 */
	public synchronized void openListWithNotification(int filter, String planIdentifier, String planName, String processInstanceName, WFObjectListListener listener)
	 throws ModelInternalException, WFInternalException, WFServerException {
	 	openList(filter, planIdentifier, planName, processInstanceName, listener, true);
	}

	/**
	 * Opens a list of WorkItem objects, depending on the value of the filter
	 * parameter, restricting the search by the given parameters.
     *
     * @param filter Indicates the type of items to be listed.
	 * @param planIdentifier The plan identifier by which to filter the list.
	 * @param planName The plan name by which to filter the list.
	 * @param processInstanceName The process instance name by which to filter the list.
	 * @throws ModelInternalException If the filter is invalid
	 * @throws WFInternalException Internal communication with the Server failed
	 * @throws WFServerException The Server has delivered a negative return message.
	 * @see #openListWithNotification(int, String, String, String, WFObjectListListener)
	 */
	public synchronized void openList(int filter, String planIdentifier, String planName, String processInstanceName)
	 throws ModelInternalException, WFInternalException, WFServerException {
	 	openList(filter, planIdentifier, planName, processInstanceName, null, false);
	}

	/**
	 * Opens a list of WorkItem objects, depending on the value of the filter
	 * parameter, restricting the search by the given parameters.
	 *
	 * @param filter Indicates the type of items to be listed.
	 * @param planIdentifier The plan identifier by which to filter the list.
	 * @param planName The plan name by which to filter the list.
	 * @param processInstanceName The process instance name by which to filter the list.
	 * @param listener The WFObjectListListener to whom to send updates to.
	 * @param withNotification whether to enable notification mechanism
	 * @throws ModelInternalException If the filter is invalid or the listener is missing
	 * @throws WFInternalException Internal communication with the Server failed
	 * @throws WFServerException The Server has delivered a negative return message.
	 */
	private synchronized void openList(int filter, String planIdentifier, String planName, String processInstanceName, 
					   WFObjectListListener listener, boolean withNotification)
	 throws ModelInternalException, WFInternalException, WFServerException {
        String methodName = "WFObjectListImpl.openList";
        if (withNotification) {
            methodName = "WFObjectListImpl.openListWithNotification";
        }
        Log.println(2, methodName);

        // This overload accepts only work item filters 6, 7, 10, 11, 12 and 14, which is a
        // narrower set than validFilter.
        if (!validWorkItemFilter(filter)) {
    		ModelInternalException exception = new ModelInternalException(18084, "Filter = " + filter);
        	Log.println(0, methodName + ": " + exception);
            throw exception;
        } else if (withNotification && listener == null) {
    		ModelInternalException exception = new ModelInternalException(19508, "Invalid listener parameter. " + listener);
        	Log.println(0, methodName + ": " + exception);
            throw exception;
        }
        else {
	        _filter = filter;
	        Vector selectConditions = new Vector();
	        // Each non-empty argument adds a LIKE condition, and a null or empty argument adds
	        // none. The field ids used are 3 for the plan identifier, 2 for the plan name and 11
	        // for the process instance name.
	        if (planIdentifier != null && planIdentifier.length() > 0) {
	        	selectConditions.addElement(new SelectElement(3, "LIKE", ensureEnclosedByQuotes(planIdentifier)));
	        }
	        if (planName != null && planName.length() > 0) {
	        	selectConditions.addElement(new SelectElement(2, "LIKE", ensureEnclosedByQuotes(planName)));
			}
	        if (processInstanceName != null && processInstanceName.length() > 0) {
	        	selectConditions.addElement(new SelectElement(11, "LIKE", ensureEnclosedByQuotes(processInstanceName)));
	        }
	        
	        SelectElement fieldSelects[] = new SelectElement[selectConditions.size()];
	        for (int i = 0; i< selectConditions.size(); i++)
	        {
	          fieldSelects[i] = (SelectElement) selectConditions.elementAt(i);
	        }

            UdaSelectElement[] udaSelects = new UdaSelectElement[0];
            OrderByElement fieldOrder[] = new OrderByElement[0];
            UdaOrderByElement[] udaOrder = new UdaOrderByElement[0];
	        
	        Iterator sElements = null;
	        ElementIteratorProxy elementIterator =null;
	        
            elementIterator = ((WFSessionImpl)_wfSession).openListCompositeFilter(filter, fieldSelects, udaSelects, 
                        fieldOrder, udaOrder, _context);
            
          	
			sElements = new Iterator(elementIterator, filter);
	
			setTypeAndObjectTable(sElements, filter);
			
			sElements.closeList(_context);
			
			if (withNotification) {
				// The notification filter gets the same three restrictions, so that pushed events
				// match what the list was opened with.
				_ntfxFilterer = new NtfxFilterer(filter, planIdentifier, planName, processInstanceName, _wfSession);
				_ntfxFilterer.addNtfxListener(this);
			    addWFObjectListListener(listener);
			}
			
			selectConditions = null;
			
			currentListMode = LIST_MODE_NORMAL;

        }
    }

	/**
	 * Wraps a LIKE pattern in single quotes only where they are missing. For example abc becomes
	 * 'abc', abc' becomes 'abc', and 'abc' stays unchanged. Callers pass only non-null, non-empty
	 * strings, because charAt on an empty string would throw.
	 */
	private String ensureEnclosedByQuotes(String inString)
	{
	    Log.println(2, "WFObjectListImpl.ensureEnclosedByQuotes inputString:" + inString);
	    StringBuffer sb = new StringBuffer(inString);
	    // The closing quote is appended before the opening one is inserted. The end check
	    // therefore reads the caller's string and is not affected by the opening quote.
	    if (inString.charAt(inString.length() - 1) != '\'') {
	        sb.append('\'');
	    }
	    if (inString.charAt(0) != '\'') {
	        sb.insert(0, '\'');
	    }
	    return checkForIsolatedQuote(sb.toString());
	}


    /**
     * Sets _type from the filter and, when an iterator is given, loads every element into both the
     * id table and the ordered vector. With a null iterator, only _type is set and the containers
     * are left empty.
     */
    private void setTypeAndObjectTable(Iterator sElements, int filter)
			throws WFServerException, WFInternalException, ModelInternalException {

        Log.println(2, "WFObjectListImpl.createObjectTable");

        _objectTable = new Hashtable();
        _objectsVector = new Vector();

		if (filter == 8 ||
		    filter == 9 ||
			filter == 17 ||
    		filter == 15) {
			_type = PLAN;

			if (sElements != null) {
				Plan plan = null;
				while (sElements.hasMoreElements()) {
				    plan = new PlanImpl((Hashtable)sElements.nextElement(), _wfSession, filter);
				    // The table is keyed by object id, so a later element with a duplicate id
				    // replaces the earlier one in the table, while the vector keeps both.
				    _objectTable.put(new Long(plan.getId()), plan);
				    _objectsVector.addElement(plan);
				}
			}

		} else if (filter == 0 ||
				filter == 1 ||
				filter == 2 ||
				filter == 3 ||
				filter == 4 ||
				filter == 5 ||
				filter == 21 ||
				filter == 16
				 ) {
			_type = PROCESSINSTANCE;

			if (sElements != null) {
			    ProcessInstance pi = null;
			    while (sElements.hasMoreElements()) {
			        pi = new ProcessInstanceImpl((Hashtable)sElements.nextElement(), _wfSession, filter);
			        _objectTable.put(new Long(pi.getId()), pi);
			        _objectsVector.addElement(pi);
			    }
			}

		} else if (filter == 6 ||
				filter == 7 ||
				filter == 10 ||
				filter == 11 ||
				filter == 12 ||
				filter == 14) 
			    {
			_type = WORKITEM;
			if (sElements != null) {
				WorkItem wi = null;
				while (sElements.hasMoreElements()) {
				    // Live work items are built from the iterator's current row and its field
				    // list, whereas the other kinds are built from a single Hashtable element.
				    wi = new WorkItemImpl(sElements.nextIterator(), sElements.getFileds(), _wfSession);
				    _objectTable.put(new Long(wi.getId()), wi);
				    _objectsVector.addElement(wi);
				}
			}
		} else if (filter == 13) {
			_type = WORKITEM;
			if (sElements != null) {
				WorkItem wi = null;
				while (sElements.hasMoreElements()) {
				    wi = new CompletedWrkItmImpl((Hashtable) sElements.nextElement(), _wfSession);
				    ((CompletedWrkItmImpl)wi).setState(-1);
					_objectTable.put(new Long(wi.getId()), wi);
					_objectsVector.addElement(wi);
				}
			}
		} else if (filter == 22) {
			_type = WORKITEM;
			if (sElements != null) {
				WorkItem wi = null;
				while (sElements.hasMoreElements()) {
				    wi = new CompletedWrkItmImpl((Hashtable) sElements.nextElement(), _wfSession);
				    ((CompletedWrkItmImpl)wi).setState(-1);
				    _objectTable.put(new Long(wi.getId()), wi);
				    _objectsVector.addElement(wi);
				}
			}
		}
    }

    /**
     * Closes the list.
     * Closing a list also closes the remote cursor of a batched list.
     *
     * @throws WFInternalException Internal communication with the server failed
	 * @throws WFServerException The Server has delivered a negative return message.
     */
	public synchronized void closeList() throws WFInternalException, WFServerException {
		closeList(null, false);
	}

	/**
	 * Closes the list and removes the given listener.
	 * Same as closeListWithNotification(WFObjectListListener).
	 *
	 * @param listener the listener to be removed
     */
	public synchronized void close(WFObjectListListener listener) throws WFInternalException, WFServerException {
		Log.println(2, "WFObjectListImpl.close");
		closeListWithNotification(listener);
	}

	/**
     * Closes the list and stops the notification for it.
     *
     * @param listener The <code>WFObjectListListener</code> that is registered
     *        to receive notification of changes to the list; must not be null.
     * @throws WFInternalException if listener is null, or internal communication with the Server failed
	 * @throws WFServerException The Server has delivered a negative return message.
     */
	public synchronized void closeListWithNotification(WFObjectListListener listener)
		 throws WFInternalException, WFServerException {
		 closeList(listener, true);
	}

	/**
	 * Releases the server cursor, the notification registration and the cached objects.
	 */
	private synchronized void closeList(WFObjectListListener listener, boolean withNotification)
								throws WFInternalException, WFServerException {
        String methodName = "WFObjectListImpl.closeList";
        if (withNotification) {
            methodName = "WFObjectListImpl.closeListWithNotification";
        }
        Log.println(2, methodName);
		// closeListWithNotification needs the listener it should remove, and a null listener
		// throws before anything is closed.
		if (withNotification && listener == null) {
        	Log.println(0, methodName + ": invalid param");
			throw new WFInternalException(19508, "listener: " + listener);
        }
        // Nothing is released for a list that was never opened through the session constructor.
        // The no-arg constructor leaves _filter at 0, not at INIT_FILTER.
        if (_filter != INIT_FILTER) {
	        if(_batchedIterator != null)
	        {
	        	// Only a batched list still holds a server cursor at this point, because a normal
	        	// list closed its cursor while loading.
	        	_batchedIterator.closeList(_context);
	        }
	        if (withNotification) {
	            removeWFObjectListListener(listener);
	            if (_ntfxFilterer != null)
				   _ntfxFilterer.remove(_wfSession);
	            _ntfxFilterer = null;
	        }

			// After this, getObject and getAllObjects return null until the list is opened again.
			_objectTable = null;
			_objectsVector = null;
			_batchedIterator = null;
        }
        // since the iterator is closed set the mode to closed.
        currentListMode = LIST_MODE_NONE;
    }


   /**
     * Adds a listener to be notified whenever changes to the list occur.
     * A null listener is logged and ignored.
     *
     * @param listener The listener that wishes to be notified of list changes.
     *
     * @see com.belnonex.iflow.model.event.WFObjectListListener
     */
	public synchronized void addWFObjectListListener(WFObjectListListener listener) {
        Log.println(2, "WFObjectListImpl.addWFObjectListListener");
        if (listener == null) {
        	Log.println(0, "WFObjectListImpl.addWFObjectListListener: " + listener);
        } else {
            _wfObjectListListeners.addElement(listener);
        }
    }


   /**
     * Removes a <code>WFObjectListListener</code> from the object list.
     * A null listener is logged and ignored.
     *
     * @param   listener the listener to be removed
     *
     * @see com.belnonex.iflow.model.event.WFObjectListListener
     */
	public synchronized void removeWFObjectListListener(WFObjectListListener listener) {
        Log.println(2, "WFObjectListImpl.removeWFObjectListListener");

        if (listener == null) {
        	Log.println(0, "WFObjectListImpl.removeWFObjectListListener: " + listener);
        } else {
            _wfObjectListListeners.removeElement(listener);
        }
    }


	/**
	 * Method for NtfxListener
	 */
	public synchronized void receivedNtfx(NtfxEvent event) {
		// Events are dispatched by _type, which is set when the list is opened. Before any open,
		// _type is 0 and events are ignored.
		Log.println(2, "WFObjectListImpl.receivedNtfx");
		if (_type == WORKITEM) {
			handleWIEvent(event);
		} else if (_type == PROCESSINSTANCE) {
			handleProcessInstanceEvent(event);
		} else if (_type == PLAN) {
			handlePlanEvent(event);
		}
	}

    /**
     * Returns true if the object of the event is found in the list, else false.
     *
     * @param   event
     * @return boolean
     * @see #handlePlanEvent
     * @see #handleProcessInstanceEvent
     * @see #handleWIEvent
     */
    private boolean isObjectInList(NtfxEvent event) {
        // An event counts as listed when its id is a key in _objectTable. In batch mode the table
        // is empty, so this is always false there.
        boolean itemExistsInList = true;
        long id = event.getObjectId();

        Object obj = _objectTable.get(new Long(id));
        if (obj == null) {
            itemExistsInList = false;
        }
        return itemExistsInList;
    }

    /**
     * Lists obj under id, in place of the object listed under that id, or else at the end.
     * Returns the object replaced, or null.
     */
    private Object replaceInList(long id, Object obj) {
        Object old = _objectTable.put(new Long(id), obj);
        int i = (old == null) ? -1 : _objectsVector.indexOf(old);
        if (i >= 0) {
            _objectsVector.setElementAt(obj, i);
        } else {
            _objectsVector.addElement(obj);
        }
        return old;
    }

	
	private void handlePlanEvent(NtfxEvent event) {
		Log.println(2, "WFObjectListImpl.handlePlanEvent");
		try {		
			switch (event.getType()) {
				case 0:
						addPlanToList(event);
					break;
				case 1:
						removePlanFromList(event);
					break;
				case 2: 
					// Filter 9 applies every modification event.
					if (_filter == 9) {
						modifyPlanInList(event);
					}
					if (_filter == 8) {
					   	// For filter 8, the owner of a plan always sees its changes. Other users
					   	// see a plan added or updated when its state is 1 and removed when its
					   	// state is 3. Other states change nothing.
					   	String listUser = _wfSession.getUserName();
                        String planOwner = event.getObjectOwner();
                        // If you are the owner modify the list
                        if (planOwner.equals(listUser)) {
                        	modifyPlanInList(event);
                        } else {
                        	int state = event.getObjectState();
                        	if (state == 1) {
                                if (!isObjectInList(event)) {
                                    addPlanToList(event);
                                } else {
                                    modifyPlanInList(event);
                                }
                        	} else if (state == 3) {
                                removePlanFromList(event);
                        	}
                        }
					}
					if (_filter == 17) {
						// Filter 17 takes in plans in state 2 or 3 and drops them when they move
						// to state 1.
						int state = event.getObjectState();
						if (state == 3 || state == 2) {
                            if (!isObjectInList(event)) {
                                addPlanToList(event);
                            } else {
                                modifyPlanInList(event);
                            }
						} else if (state == 1) {
							removePlanFromList(event);
						}
					}	    	    	
					break;
				default:
					break;
			}
		} catch (ModelInternalException mie) {
			Log.println(0, "WFObjectListImpl.handlePlanEvent: " + mie);
		}
	}


	/**
	 * Returns null if construction throws ModelException. In that case, callers pass null on to
	 * the listeners.
	 */
	private Plan createPlan(NtfxEvent event) {
		Plan plan = null;
		
		try {
			plan = new PlanImpl(_wfSession, 
                    event.getObjectId(),
                    event.getObjectName(),
					event.getObjectState(),
			   		event.getObjectOwner(), 
					event.getMajorVersion(),
					event.getMinorVersion());
		}  catch (ModelException mie) {
			Log.println(0, "WFObjectListImpl.createPlan: " + mie);
		}
		return plan;
	}

	private void addPlanToList(NtfxEvent event) {
		Plan plan = createPlan(event);
		Object obj = null;
        long id = event.getObjectId();

        if (currentListMode == LIST_MODE_NORMAL) {
        	// replaceInList returns the object it replaced. Listeners are told of an add only when
        	// the id was not already present. In batch mode nothing is stored, so obj stays null
        	// and every add is reported.
        	obj = replaceInList(id, plan);
        }

		if (_wfObjectListListeners != null && obj == null) {
			for (int i =0; i < _wfObjectListListeners.size(); i++) {
				((WFObjectListListener)_wfObjectListListeners.elementAt(i)).objectAdded(plan);
			}
		}
	}

	private void removePlanFromList(NtfxEvent event) {
		Object obj = null;
        long id = event.getObjectId();

        // A batched list holds no objects, so listeners receive a new plan built from the event
        // data.
        if (currentListMode == LIST_MODE_BATCH) {
        	obj = createPlan(event);
        } else if (currentListMode == LIST_MODE_NORMAL) {  
			// In normal mode the table removal returns the cached plan, or null if the id was not
			// listed. That value is then passed to the listeners.
			obj = _objectTable.remove(new Long(id));
                _objectsVector.remove(obj);
        }

		if (_wfObjectListListeners != null) {
			for (int i =0; i < _wfObjectListListeners.size(); i++) {
				((WFObjectListListener)_wfObjectListListeners.elementAt(i)).objectRemoved(obj);
			}
		}
	}

	private void modifyPlanInList(NtfxEvent event) {
		Plan plan = createPlan(event);
		if (currentListMode == LIST_MODE_NORMAL) {
            replaceInList(event.getObjectId(), plan);
		}

		if (_wfObjectListListeners != null) {
			for (int i =0; i < _wfObjectListListeners.size(); i++) {
				((WFObjectListListener)_wfObjectListListeners.elementAt(i)).objectModified(plan);
			}
		}
	}
	
	private void handleProcessInstanceEvent(NtfxEvent event) {
		Log.println(2, "WFObjectListImpl.handleProcessInstanceEvent");
		int state = event.getObjectState();
		switch (event.getType()) {
			case 0: 
						// Filters 2, 5 and 21 ignore plain add events. Processes reach those lists
						// only through the state change events handled below.
						if ((_filter != 2) && 
                            (_filter != 21) &&
                            (_filter != 5)) {
							addProcessToList(event); 		
						}
					break;
				case 1:					
						removeProcessFromList(event);
					break;
				case 2:
						modifyProcessInList(event);
					break;

				case 5:
						// state changes that bring the process into the list
						if ((_filter == 5 && state == 8) || (_filter == 2 && state == 8) ||
								(_filter == 5 && state == 12) || (_filter == 2 && state == 12) ||
								(_filter == 4 && state == 7) || (_filter == 1 && state == 7) ||
								(_filter == 0 && state == 7) || (_filter == 0 && state == 12) ||
								(_filter == 3 && state == 7) || (_filter == 3 && state == 12) ||
								(_filter == 0 && state == 10) || (_filter == 1 && state == 10) ||
								(_filter == 2 && state == 10) || (_filter == 3 && state == 10) ||
								(_filter == 4 && state == 10) || (_filter == 5 && state == 10) ||
								(_filter == 21 && state == 10) || (_filter == 2 && state == 11) ||
								(_filter == 0 && state == 11) || (_filter == 5 && state == 11)) {
							if (isObjectInList(event)) {
								modifyProcessInList(event);
							} else {
								addProcessToList(event);
							}
						}
						// state changes that take the process out of the list
						else if ((_filter == 4 && state == 8) || (_filter == 1 && state == 8) ||
								(_filter == 1 && state == 11) || (_filter == 4 && state == 11) ||
								(_filter == 4 && state == 12) || (_filter == 1 && state == 12) ||
								(_filter == 5 && state == 7) || (_filter == 2 && state == 7) ||
								(_filter == 21 && state == 7)) {
							removeProcessFromList(event);
						}
						else if ((_filter == 0 && state == 8) || (_filter == 3 && state == 8)) {
							if (isObjectInList(event)) {
								modifyProcessInList(event);
							} else {
								addProcessToList(event);
							}
						}
					break;

				default:

					break;
		}
	}

	private ProcessInstance createProcessInstance(NtfxEvent event) {
		ProcessInstance pi= null;
		try {
			pi = new ProcessInstanceImpl(_wfSession,
					event.getObjectId(),
					event.getObjectName(),
					event.getObjectInitiator(),
			   		event.getObjectState(),
					event.getPriority());

		}catch (ModelException me) {
			Log.println(0, "WFObjectListImpl.createProcessInstance: " + me);
		}
		return pi;
	}

	private void addProcessToList(NtfxEvent event) {
        long id = event.getObjectId();
        ProcessInstance pi = createProcessInstance(event);
        Object obj = null;

        if (currentListMode == LIST_MODE_NORMAL) {
        	// As with plans, listeners hear of an add only when the id was not already in the
        	// table.
        	obj = replaceInList(id, pi);
        }
        if (_wfObjectListListeners != null && obj == null) {
			for (int i =0; i < _wfObjectListListeners.size(); i++) {
				((WFObjectListListener)_wfObjectListListeners.elementAt(i)).objectAdded(pi);
			}
		}
	}

	private void removeProcessFromList(NtfxEvent event) {
		Object obj = null;
        long id = event.getObjectId();

        if (currentListMode == LIST_MODE_NORMAL) {
			obj = _objectTable.remove(new Long(id));
			_objectsVector.remove(obj);
        }
        // Listeners always receive a non-null object. When the id was not cached, or the list is
        // batched, one is built from the event.
        if (obj == null) {
        	obj = createProcessInstance(event);
        }
		if (_wfObjectListListeners != null) {
			for (int i =0; i < _wfObjectListListeners.size(); i++) {
				((WFObjectListListener)_wfObjectListListeners.elementAt(i)).objectRemoved(obj);
			}
		}
	}

	private void modifyProcessInList(NtfxEvent event) {
		ProcessInstance pi = createProcessInstance(event);
        long id = event.getObjectId();

        if (currentListMode == LIST_MODE_NORMAL) {
			// The new instance replaces the cached one in the table and in the vector.
			replaceInList(id, pi);
		}

		if (_wfObjectListListeners != null) {
			for (int i =0; i < _wfObjectListListeners.size(); i++) {
				((WFObjectListListener)_wfObjectListListeners.elementAt(i)).objectModified(pi);
			}
		}
	}

    /**
       Applies a work item notification to the list.

       Add, remove and modify events are applied directly. For state change
       events (type 5) the item is modified, added or removed depending on
       the list filter and the new state of the work item.
    */
	private void handleWIEvent(NtfxEvent event) {
		Log.println(2, "WFObjectListImpl.handleWIEvent");
		int state = event.getObjectState();
		switch (event.getType()) {
				case 0:
						addWorkItemToList(event);
					break;
				case 1:
						removeWorkItemFromList(event);
					break;
				case 2:
						modifyWorkItemInList(event);
					break;
				case 5:
                        // For filters 6 and 7, state -1 or 16 removes the item and every other
                        // state updates it.
                        if (_filter == 6 || _filter == 7) {
					    	if (state != -1 && state != 16)
					    		modifyWorkItemInList(event);
					    	else
						    	removeWorkItemFromList(event);
						}
                        if (_filter == 11 && state == 3) {
                        	addWorkItemToList(event);
                        }
                        if (_filter == 10 && state == 8) {
                        	addWorkItemToList(event);
                        }
                        if (_filter == 12 && state == 6) {
                        	addWorkItemToList(event);
                        }
                        // Filters 10, 11 and 12 each add an item on one state (8, 3 and 6
                        // respectively) and remove it on a set of other states. The add and remove
                        // states never overlap for the same filter.
                        if (_filter == 11 && (state == -1 || state == 16 || state == 4 || state == 6
                        		|| state == 8 || state == 14 || state == 12)) {
                        	removeWorkItemFromList(event);
                        }
                        if (_filter == 10 && (state == -1 || state == 16 || state == 4 || state == 6
                        		|| state == 14 || state == 3)) {
                        	removeWorkItemFromList(event);
                        }
                        if (_filter == 12 && (state == -1 || state == 16 || state == 4 || state == 3
                        		|| state == 14 || state == 8)) {
                        	removeWorkItemFromList(event);
                        }
                        // Completed work item lists 13 and 22 only gain items, and they do so when
                        // the state changes to -1.
                        if (_filter == 13 && state == -1) {
                        	addWorkItemToList(event);
                        }
                        if (_filter == 22 && state == -1) {
                        	addWorkItemToList(event);
                        }
					break;
				default:
					break;

		}
	}

	/**
	 * Builds a work item entirely from the event fields. If the constructor throws, wi stays null
	 * and the setters that follow fail.
	 */
	private WorkItem createWorkItem(NtfxEvent event) {
		WorkItem wi = null;
		try {
			wi = new WorkItemImpl(_wfSession);
		}catch (Exception e) {
			Log.println(0, "WFObjectListImpl.createWorkItem: " + e);
		}
		try {
			wi.setName(event.getObjectName());
		}catch (ModelInternalException mie) {
			Log.println(0, "WFObjectListImpl.createWorkItem: " + mie);
		}
			((WorkItemImpl)wi).setId(event.getObjectId());
			((WorkItemImpl)wi).setCreationTime(event.getObjectTimeStamp());
			((WorkItemImpl)wi).setAssignee(event.getObjectAssignee());
			((WorkItemImpl)wi).setNodeInstanceId(event.getNodeInstanceId());
			((WorkItemImpl)wi).setProcessInstanceId(event.getProcessId());
			((WorkItemImpl)wi).setState(event.getObjectState());
			((WorkItemImpl)wi).setProcessInstanceName(event.getProcessInstanceName());
			((WorkItemImpl)wi).setProcessInstanceTitle(event.getProcessInstanceTitle());
			((WorkItemImpl)wi).setPlanName(event.getPlanName());
			((WorkItemImpl)wi).setPlanIdentifier(event.getPlanIdentifier());
			((WorkItemImpl)wi).setWiPriority(event.getPriority());
		return wi;
	}

	private void addWorkItemToList(NtfxEvent event) {
        Log.println(2, "WFObjectListImpl.addWorkItemToList");

        Object obj = null;
        WorkItem wi = createWorkItem(event);

		if (currentListMode == LIST_MODE_NORMAL) {
			// The id comes from the event, so an id that is already listed is replaced and is not
			// reported as a new add.
			obj = replaceInList(wi.getId(), wi);
		}
		if (_wfObjectListListeners != null && obj == null) {
			for (int i =0; i < _wfObjectListListeners.size(); i++) {
				((WFObjectListListener)_wfObjectListListeners.elementAt(i)).objectAdded(wi);
			}
		}
	}


	private void modifyWorkItemInList(NtfxEvent event) {
        Log.println(2, "WFObjectListImpl.modifyWorkItemInList");
		Object obj = null;
		// In batch mode, listeners get a work item built from the event. In normal mode, the
		// cached items are updated in place.
		if (currentListMode == LIST_MODE_BATCH) {
        	obj = createWorkItem(event);
		} else if (currentListMode == LIST_MODE_NORMAL) {
			obj = _objectTable.get(new Long(event.getObjectId()));

			Enumeration values = null;
			long piId = event.getProcessId();
			long niId = event.getNodeInstanceId();
			int state = event.getObjectState();
			int ePriority = event.getPriority();
			String assignee = event.getObjectAssignee();

			WorkItem wi = null;
			// If the event's id is not listed, nothing is updated and obj stays null for the
			// listeners.
			if (obj != null) {
				// update every listed work item of the same node instance and assignee
				values = _objectTable.elements();
				while (values.hasMoreElements()) {
					wi = (WorkItem)values.nextElement();
					// Every listed item with the same node instance and assignee is updated, not
					// only the item whose id is on the event. The listeners receive the last one
					// updated.
					if ((wi.equals(niId, assignee))) {
						try {
							wi.setName(event.getObjectName());

							((WorkItemImpl)wi).setCreationTime(event.getObjectTimeStamp());
							((WorkItemImpl)wi).setNodeInstanceId(niId);
							((WorkItemImpl)wi).setProcessInstanceId(piId);
							((WorkItemImpl)wi).setAssignee(assignee);
							((WorkItemImpl)wi).setState(state);
							((WorkItemImpl)wi).setWiPriority(ePriority);

							((WorkItemImpl)wi).populate();

							Long lwid = new Long(wi.getId());
							_objectTable.put(lwid, wi);

							// the updated item is passed to the listeners
							obj = _objectTable.get(lwid);

						} catch (ModelException mie) {
							Log.println(0, "WFObjectListImpl.modifyWorkItemInList: " + mie);
						}
					}
				}
			}
		}

		if (_wfObjectListListeners != null) {
			for (int i =0; i < _wfObjectListListeners.size(); i++) {
				((WFObjectListListener)_wfObjectListListeners.elementAt(i)).objectModified(obj);
			}
		}
	}

	 private void removeWorkItemFromList(NtfxEvent event) {
        Log.println(2, "WFObjectListImpl.removeWorkItemFromList");
		Object obj = null;
		if (currentListMode == LIST_MODE_BATCH) {
        	obj = createWorkItem(event);
        } else if (currentListMode == LIST_MODE_NORMAL) {
			long wiId = event.getObjectId();
			obj = _objectTable.remove(new Long(wiId));
			_objectsVector.remove(obj);
        }

		// Unlike process removal, listeners are skipped when no object was found.
		if (_wfObjectListListeners != null && obj != null) {
			for (int i =0; i < _wfObjectListListeners.size(); i++) {
				((WFObjectListListener)_wfObjectListListeners.elementAt(i)).objectRemoved(obj);
			}
		}
	}

	private boolean validFilter(int filter) {
        Log.println(2, "WFObjectListImpl.validFilter");
		// This accepts exactly the filters 0 to 22.
		if (filter != 0 && filter != 1 && filter != 2 && filter != 3 && filter != 4 &&
			filter != 5 && filter != 6 && filter != 7 && filter != 8 && filter != 9 &&
			filter != 10 && filter != 11 && filter != 12 && filter != 13 && filter != 14 &&
			filter != 15 && filter != 16 && filter != 17 && filter != 18 && filter != 19 &&
			filter != 20 && filter != 21 && filter != 22) {
				return false;
		}
		return true;
	}

	private boolean validWorkItemFilter(int filter) {
        Log.println(2, "WFObjectListImpl.validWorkItemFilter");
		if (filter != 6 &&
			filter != 7 &&
			filter != 10 &&
			filter != 12 &&
			filter != 11 &&
			filter != 14)
		{
				return false;
		}
		return true;
	}

    /**
     * 	Returns the constant value for the data item type.
     *
	 * @param dataItemRefType
	 * @throws ModelInternalException
	 */
	private int getDataTypeValueFromString(String dataItemRefType)
		  throws ModelInternalException {
          Log.println(2, "WFObjectListImpl.getDataTypeValueFromString");

          if (dataItemRefType.equals("BOOLEAN")) {
            return 0;
          } else if (dataItemRefType.equals("FLOAT")) {
            return 3;
          } else if (dataItemRefType.equals("INTEGER")) {
            return 2;
          } else if (dataItemRefType.equals("LONG")) {
            return 4;
          } else if (dataItemRefType.equals("STRING")) {
            return 1;
          } else if (dataItemRefType.equals("BIGDECIMAL")) {
            return 8;
          } else if (dataItemRefType.equals("DATE")) {
            return 9;
          } else {
            Log.println(0, "WFObjectListImpl.getDataTypeValueFromString: " +
                            "Invalid data type " + dataItemRefType);
        	throw new ModelInternalException(19508);
          }
	}

    /**
     * Adds a filter for a specific field for listing objects.
     * The filter is used by the next call of openBatchedList.
     * The method can be called repeatedly, each subsequent call resulting in
     * additional restriction of the list being created.
     * @param listField Constant which identifies one of the valid list fields
     * @param sqlOperator Acceptable operators are: <br>
     *
     *                      <code>=, >, >=, IN, <, <=, LIKE, !=, NOT LIKE </code> <br>
     * @param value Value to filter.
     * <p>
     * If the operator is not IN, the value <b>must</b> be enclosed in quotes e.g. 'abc'.
     * Isolated apostrophes within the string are doubled.
     * <p>
     * If the operator is IN, the value must be specified between () e.g. ('ABC','JOHN')
     * <p>
     * @throws ModelInternalException if an argument is missing or invalid
     */
	public void addFilter(int listField, String sqlOperator, String value) throws ModelInternalException {
        Log.println(2, "WFObjectListImpl.addFilter");

        // The null and empty checks must come first, because the charAt(0) calls below would throw
        // on an empty value.
        if (value == null || value.equals("") || sqlOperator == null || sqlOperator.equals("")) {
        	ModelInternalException exception = new ModelInternalException(19508);
        	Log.println(0, "WFObjectListImpl.addFilter: " + exception);
            throw exception;
        }
        // Besides, check whether the SqlOperator is one of the supported values
        if (!sqlOperator.equals("=") && !sqlOperator.equals(">") && !sqlOperator.equals(">=")
          && !sqlOperator.equals("IN") && !sqlOperator.equals("<") && !sqlOperator.equals("<=")
	      && !sqlOperator.equals("LIKE") && !sqlOperator.equals("!=") && !sqlOperator.equals("NOT LIKE")   )
        {
          ModelInternalException exception = new ModelInternalException(19508);
          Log.println(0, "WFObjectListImpl.addFilter: " + exception);
          throw exception;
        }
        // An IN value must be a parenthesised list, for example ('A','B'). Every other operator
        // needs a single quoted value. Both checks run before the list field is examined, so every
        // field is held to the same quoting rule.
        if(sqlOperator.equals("IN") && (value.charAt(0) != '(' || value.charAt(value.length()-1) != ')'))
        {
          ModelInternalException exception = new ModelInternalException(19509, "Value = " + value);
          Log.println(0, "WFObjectListImpl.addFilter: " + exception);
          throw exception;
        }
        if(!sqlOperator.equals("IN") && (value.charAt(0) != '\'' || value.charAt(value.length()-1) != '\''))
        {
          ModelInternalException exception = new ModelInternalException(19507, "Value = " + value);
          Log.println(0, "WFObjectListImpl.addFilter: " + exception);
          throw exception;
        }
		// handle apostrophe problem in value string
		if(!sqlOperator.equals("IN"))
        {
			value = checkForIsolatedQuote(value);
        }
        // Fields in this first group keep the value exactly as validated, with its quotes and
        // doubled apostrophes, and they accept LIKE and NOT LIKE.
        if (listField == 3 || listField == 2 || listField == 4 || listField == 7
            || listField == 11 || listField == 31 || listField == 12 || listField == 15
            || listField == 19) {
     	} else if (listField == 0 || listField == 1 || listField == 5 || listField == 6
            || listField == 8 || listField == 13 || listField == 9 || listField == 10
            || listField == 14 || listField == 16 || listField == 18 || listField == 20
            || listField == 17 || listField == 34) {
            // OK - valid listField.
			if(sqlOperator.equals("LIKE") || sqlOperator.equals("NOT LIKE"))
			{
				// NOT OK - interface method restriction
				ModelInternalException me =
						new ModelInternalException(14718);
				ListFieldsEnum lfe = ListFieldsEnum.from_int(listField);
          		me.setParam (0, sqlOperator);
          		me.setParam (1, lfe.toString());
				Log.println(0, me.getMessage());
				throw me;
			}

			// For example '42' is stored as 42. An IN value starts with '(' and is therefore
			// stored unchanged.
			if (value.length() >= 2)
			{
				if(value.charAt(0) == '\'')
				{
					// strip off the quotes
					value = value.substring(1, value.length()-1);
				}
			}
    	} else {
       	   ModelInternalException exception = new ModelInternalException(19508);
    	   Log.println(0, "WFObjectListImpl.addFilter: Invalid list field " + listField);
           throw exception;
    	}

		// Filters accumulate until the next openBatchedList, which uses them and then clears them.
		fieldSelectFilters.addElement(new SelectElement(listField, sqlOperator, value));
	}

    /**
     * Adds a filter for a user defined attribute to constrain a list search.
     * The filter is used by the next call of openBatchedList.
     * <p>
     * @param udaName the name of the user defined attribute (UDA)
     * @param udaType Type of the user defined attribute: <br>
     *          	  <code>'STRING', <br></code>
     *          	  <code>'INTEGER', <br></code>
     *          	  <code>'LONG', <br></code>
     *          	  <code>'FLOAT', <br></code>
     *          	  <code>'DATE', <br></code>
     *          	  <code>'BOOLEAN', <br></code>
     *          	  <code>'BIGDECIMAL'. <br></code>
     * @param sqlOperator Acceptable operators are: <br>
     *                      <code>=, >, >=, IN, <, <=, LIKE, !=, NOT LIKE </code> <br>
     * @param udaValue       Value to filter <br>
     *   for a single value use single quotes (i.e. 'putvaluehere') <br>
     *   for IN use round brackets and seperate the values with commas. <br>
     *   (i.e. ('valueOne', 'valueTwo'))
     * @throws ModelInternalException if an argument is null or not one of the defined values
     */
	public void addFilter(String udaName, String udaType, String sqlOperator, String udaValue) throws ModelInternalException {
	    Log.println(2, "WFObjectListImpl.addFilter");

        // Unlike the field variant, an empty udaName or udaType is not rejected here. Only null is
        // rejected.
        if (udaName == null || udaType == null ||
							udaValue == null || udaValue.equals("") ||
							sqlOperator == null || sqlOperator.equals("")) {
        	ModelInternalException exception = new ModelInternalException(19508);
        	Log.println(0, "WFObjectListImpl.addFilter: " + exception);
            throw exception;
        }
		// Besides, check whether the SqlOperator is one of the supported values
        if (!sqlOperator.equals("=") && !sqlOperator.equals(">") && !sqlOperator.equals(">=")
          && !sqlOperator.equals("IN") && !sqlOperator.equals("<") && !sqlOperator.equals("<=")
	  && !sqlOperator.equals("LIKE") && !sqlOperator.equals("!=") && !sqlOperator.equals("NOT LIKE"))
        {
          ModelInternalException exception = new ModelInternalException(19508);
          Log.println(0, "WFObjectListImpl.addFilter: " + exception);
          throw exception;
        }
		if(sqlOperator.equals("IN") && (udaValue.charAt(0) != '(' || udaValue.charAt(udaValue.length()-1) != ')'))
        {
          ModelInternalException exception = new ModelInternalException (19509, "Value = " + udaValue);
          Log.println(0, "WFObjectListImpl.addFilter: " + exception);
          throw exception;
        }
        if(!sqlOperator.equals("IN") && (udaValue.charAt(0) != '\'' || udaValue.charAt(udaValue.length()-1) != '\''))
        {
          ModelInternalException exception = new ModelInternalException(19507, "Value = " + udaValue);
          Log.println(0, "WFObjectListImpl.addFilter: " + exception);
          throw exception;
        }
		if(!sqlOperator.equals("IN"))
        {
			udaValue = checkForIsolatedQuote(udaValue);
        }

		// add to list
        udaSelectFilters.addElement(new UdaSelectElement(udaName, getDataTypeValueFromString(udaType), sqlOperator, udaValue));
	}

    /**
     * Adds a sort order for a specific field for listing objects.
     * The order in which the sort orders are added specifies the order in which the fields are sorted.
     * @param listField Constant which identifies the field to sort by
     * @param sortOrder the sort direction
     * @throws ModelInternalException if listField is not one of the valid fields
     */
	public void addSortOrder(int listField, boolean sortOrder) throws ModelInternalException {
        Log.println(2, "WFObjectListImpl.addSortOrder");

		if (listField == 0 || listField == 1 || listField == 3 || listField == 2
			|| listField == 4 || listField == 5 || listField == 6 || listField == 8
			|| listField == 13 || listField == 9 || listField == 10 || listField == 7
			|| listField == 11 || listField == 31 || listField == 12 || listField == 14
			|| listField == 16 || listField == 18 || listField == 20 || listField == 17
			|| listField == 34 || listField == 15 || listField == 19) {
			// valid listField
		} else {
        	Log.println(0, "WFObjectListImpl.addFilter: Invalid list field " + listField);
            throw new ModelInternalException(19508);
		}

        // orderSequence is shared with the UDA sort orders. Because of that, the sequence numbers
        // record the order in which field and UDA sorts were added across both vectors. For
        // example, adding a field sort, then a UDA sort, then a field sort gives them 0, 1 and 2.
        OrderByElement orderByElement = new OrderByElement(listField, sortOrder);
        orderByElement.setSequence(orderSequence++);
        fieldSortOrders.addElement( (Object)orderByElement);

	}

    /**
     * Adds a sort order for a user defined attribute for listing objects.
     * The order in which the sort orders are added specifies the order in which the fields are sorted.
     *
     * @param udaName the name of the user defined attribute (UDA)
     * @param udaType Type of user defined attribute. It can only be one of the values: <br>
     *          	  <code>'STRING', <br></code>
     *          	  <code>'INTEGER', <br></code>
     *          	  <code>'LONG', <br></code>
     *          	  <code>'FLOAT', <br></code>
     *          	  <code>'DATE', <br></code>
     *          	  <code>'BOOLEAN', <br></code>
     *          	  <code>'BIGDECIMAL'. <br></code>
     * @param sortOrder the sort direction
     * @throws ModelInternalException if an argument is null or the type is invalid
     */
	public void addSortOrder(String udaName, String udaType, boolean sortOrder) throws ModelInternalException {
        Log.println(2, "WFObjectListImpl.addSortOrder");

		if (udaName == null || udaType == null) {
        	ModelInternalException exception = new ModelInternalException(19508);
        	Log.println(0, "WFObjectListImpl.addSortOrder: " + exception);
            throw exception;
        }

        UdaOrderByElement orderByElement = new UdaOrderByElement(udaName,
							   getDataTypeValueFromString(udaType),
							   sortOrder);
        // This uses the same counter as the field sort orders, so field and UDA sorts keep one
        // common order.
        orderByElement.setSequence(orderSequence++);
        udaSortOrders.addElement( (Object)orderByElement);
	}

	/**
	 * Doubles every single apostrophe inside the enclosing quotes so the value can sit in a quoted
	 * SQL literal. The first and last characters are taken to be the enclosing quotes and are
	 * never touched. For example 'O'Brien' becomes 'O''Brien', while 'O''Brien' is left as it is
	 * because an existing pair is skipped over.
	 */
	private String checkForIsolatedQuote(String str)
	{
        Log.println(2, "WFObjectListImpl.checkForIsolatedQuote");
		// check through the string and check for isolated single quotes
		StringBuffer val = new StringBuffer(str);
		boolean valueChanged = false;
		int end = val.length();
		// The loop runs from index 1 to end-2, so the enclosing quotes are outside it. end grows
		// with every insert so the closing quote stays excluded as the buffer gets longer.
		for(int i=1; i<end-1; i++)
		{
			if(val.charAt(i) == '\'')
			{
				// An apostrophe just before the closing quote has no partner to check, so it is
				// always doubled. Nothing can follow it inside the quotes, so the loop stops
				// there.
				if(i == end-2)	// this is the last char
				{
					val.insert(i, '\'');
					i++;
                    end++;
                    valueChanged = true;
                    break;
				}
				// check the next one
				if(val.charAt(i+1) == '\'')
				{
					// do not insert anything just ignore one of them.
					i++;
				}
				else
				{
					val.insert(i, '\'');
					// take into account inserted quote
					i++;
                    end++;
                    valueChanged = true;
				}
			}
		}
		// When nothing was inserted, the caller gets back the very string it passed in.
		if (valueChanged) {
            return val.toString();
		}
        else {
	        return str;
        }
    }

   /**
     * Carries out the checking of the searchable fields and sort fields of the calling filter
     * @param filter     Indicates the type of items to be listed.
     * @param selects    The select fields to be used in the list
     * @param udaSelects The uda fields to be used in the list
     * @param fieldOrder The sort order fields to be used in the list
     * @return boolean   If list fields and search filter are mutually valid
     */
	private static boolean checkFilterAndFields(int filter, SelectElement[] selects,
	                                            UdaSelectElement[] udaSelects, OrderByElement[] fieldOrder)
	{
	    boolean isValid = true;
        // one of the filters that does not support searching on UDAs
	    if (udaSelects.length > 0)
	    {
	        // Filters 8, 9, 13, 15, 16, 17 and 22 reject any UDA select, whatever fields are used.
	        for (int i=0; i<INVALID_FILTER_FOR_UDA_SEARCH.length; i++)
	        {
	            if (filter == INVALID_FILTER_FOR_UDA_SEARCH[i])
	                return false;
	        }
	    }
	    switch (filter)
	    {
	        case 0:
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	        case 21:
	        
	        //check filter fields are OK for a process instance filter
	        for (int i=0; i<selects.length; i++)
	        {
	            if (!validFieldForFilter(VALID_PROCESS_FILTER_FIELDS, selects[i].fieldId))
	               {
	                    isValid = false;
	                    break;
	               }
	        }
	        if (isValid)
	        {
	            //check sort order fields are OK for a process instance filter
	            for (int i=0; i<fieldOrder.length; i++)
	            {
	               if (!validFieldForFilter(VALID_PROCESS_SORT_FIELDS, fieldOrder[i].fieldId))
	                   {
	                        isValid = false;
	                        break;
	                   }
	            }
	        }
	        break;
	        case 6:
	        case 7:
	        case 10:
	        case 11:
	        case 12:
	        case 14:
	                   
	        //check filter fields are OK for a WI filter
	        for (int i=0; i<selects.length; i++)
	        {
	            if (!validFieldForFilter(VALID_WORKITEM_FILTER_FIELDS, selects[i].fieldId))
	               {
	                    isValid = false;
	                    break;
	               }
	        }
	        if (isValid)
	        {
	            //check sort order fields are OK for a WI filter
	            for (int i=0; i<fieldOrder.length; i++)
	            {
	               // Work item sort fields are checked against the work item filter field list,
	               // because there is no separate sort list for them.
	               if (!validFieldForFilter(VALID_WORKITEM_FILTER_FIELDS, fieldOrder[i].fieldId))
	                   {
	                        isValid = false;
	                        break;
	                   }
	            }
	        }
	        break;
	        case 8:
	        case 9:
	        case 17:
	        // Plan filters never accept UDA selects. This repeats the check above for 8, 9 and 17.
	        if (udaSelects.length <= 0)
	        {
		        //check filter fields
	    	    for (int i=0; i<selects.length; i++)
	    	    {
    	            if (!validFieldForFilter(VALID_PLAN_FILTER_FIELDS, selects[i].fieldId))
    		        {
    		           isValid = false;
    		           break;
    		        }
    		    }
    		}
    		else
    		    isValid = false;
    		if (isValid)
    		{
    		    //check sort order fields are OK for a plan filter
    		    for (int i=0; i<fieldOrder.length; i++)
    		    {
    		        if (!validFieldForFilter(VALID_PLAN_FILTER_FIELDS, fieldOrder[i].fieldId))
    		        {
    		            isValid = false;
    		            break;
    		        }
                }
            }        	        
	        break;
	        case 13:
	            //check no filter fields
	            if (selects.length > 0)
	            {
	                isValid = false;
	                break;
	            }
	            //check completed workitem sort fields
	            for (int i=0; i<fieldOrder.length; i++)
	            {
	               if (!validFieldForFilter(VALID_COMPLETED_WORKITEM_SORT_FIELDS, fieldOrder[i].fieldId))
	                   {
	                        isValid = false;
	                        return isValid;
	                   }
	            }
	        return isValid;
	        
            case 15:
            
            //check filter fields are OK for an archived plan filter
	        for (int i=0; i<selects.length; i++)
	        {
	            if (!validFieldForFilter(VALID_ARCHIVED_PLAN_FILTER_FIELDS, selects[i].fieldId))
	               {
	                    isValid = false;
	                    break;
	               }
	        }
	        if (isValid)
	        {
	            //check sort order fields are OK for Archived plan filter
	            for (int i=0; i<fieldOrder.length; i++)
	            {
	               if (!validFieldForFilter(VALID_ARCHIVED_PLAN_SORT_FIELDS, fieldOrder[i].fieldId))
	                   {
	                        isValid = false;
	                        break;
	                   }
	            }
	        }
	        break;

	        case 16:
	        //check filter fields are OK for an Archived process instance filter
	        for (int i=0; i<selects.length; i++)
	        {
	            if (!validFieldForFilter(VALID_ARCHIVED_PROC_FILTER_FIELDS, selects[i].fieldId))
	               {
	                    isValid = false;
	                    break;
	               }
	        }
	        if (isValid)
	        {
	            //check sort order fields are OK for Archived process instance filter
	            for (int i=0; i<fieldOrder.length; i++)
	            {
	               if (!validFieldForFilter(VALID_ARCHIVED_PROC_SORT_FIELDS, fieldOrder[i].fieldId))
	                   {
	                        isValid = false;
	                        break;
	                   }
	            }
	        }
	        break;
	               
	        // Filters 18, 19, 20 and 22, and any other value not listed, cannot be used for a
	        // batched list.
	        default:
	            isValid = false;
	    }
	    
	    return isValid;
	}
	
	private static boolean validFieldForFilter(int[] validList, int toCheck)
	{
	    boolean isValid = false;
        for (int i=0; i<validList.length; i++)
        {
            if (validList[i] == toCheck)
            {
                isValid = true;
                break;
            }
         }
        return isValid;
	}

    /**
     * Estimates the number of items in a batched list. Caution - this is an estimate
     * not an exact figure
     * @return int An estimate of the number of items in the list
     * @throws ModelInternalException if the list is not a batched list
     */
    public int estimateCount() throws ModelInternalException
    {
	    // Only a batched list has a server cursor to ask for a count. In any other mode this
	    // throws 19512.
	    if(currentListMode != LIST_MODE_BATCH) {
	     	ModelInternalException mie = new ModelInternalException(19512);
			Log.println(0, "WFObjectListImpl.estimateCount: " + mie);
			throw mie;
	    }	
            
        return _batchedIterator.estimateCount();
    }
}
