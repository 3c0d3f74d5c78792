package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.event.NtfxEvent;
import com.belnonex.iflow.model.event.NtfxListener;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.workflow.WFSession;
import com.belnonex.iflow.server.dataobjects.FilterEnum;
import com.belnonex.iflow.server.impl.notificationimpl.AllPDNFE;
import com.belnonex.iflow.server.impl.notificationimpl.AllPINFE;
import com.belnonex.iflow.server.impl.notificationimpl.AllWINFE;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationData;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationFilterExpression;
import com.belnonex.iflow.server.impl.notificationimpl.NotificationInfo;
import com.belnonex.iflow.server.impl.notificationimpl.OnePIAINFE;
import com.belnonex.iflow.server.impl.notificationimpl.OwnerIPDNFE;
import com.belnonex.iflow.server.impl.notificationimpl.OwnerPDNFE;
import com.belnonex.iflow.server.impl.notificationimpl.OwnerPINFE;
import com.belnonex.iflow.server.impl.notificationimpl.OwnerWINFE;
import com.belnonex.iflow.server.impl.notificationimpl.PDLNFE;
import com.belnonex.iflow.server.impl.notificationimpl.PILNFE;
import com.belnonex.iflow.server.impl.notificationimpl.TINFE;

import java.util.Enumeration;
import java.util.Vector;

public class NtfxFilterer {

    private Vector  listeners;
    private Vector  notificationFilterList     = null;
    private long createTime = -1;

    /**
     * <p>
     * This constructor creates a Notification filterer object.
     * </p> 
	 *
     */
   public NtfxFilterer() 
    {
        /**
         * Vector is initialized at the point of event registration because
         * this kind of model is used for casting event and invoking listener.
         * At the time of construction there is no listener added and will never
         * generate an event while no listener is added.
         */
       this.createTime = System.currentTimeMillis();
    }

    /**
	 * <p>
	 * This constructor creates a Notification filterer object.
	 * </p>
	 * 
     * @param _wfSession
     * @exception WFInternalException
     */
    public NtfxFilterer(WFSession _wfSession) throws WFInternalException  {
        // The session is handed this filterer as both arguments of saveNtfx; remove(WFSession)
        // undoes the registration.
        this();
        ((WFSessionImpl) _wfSession).saveNtfx(this, this);
    }
     
    /**
     * This constructor creates a filter Notification filterer object with specified filter to be added
     * 
     * @param filter
     * @param wfs
     * @exception WFInternalException
     */
    public NtfxFilterer(int filter, WFSession wfs) throws WFInternalException {
        // Chaining through this(wfs) sets createTime and registers with the session before the
        // listener Vector and filter list are built.
        this(wfs);

        listeners =  new Vector();

        // Empty strings for the three labels mean getNtfxFilterExp adds no TINFE, PDLNFE or PILNFE
        // expressions, leaving only the base expression for the filter kind.
        notificationFilterList = getNtfxFilterExp(filter, "", "", "", getUserName(wfs));
    }

    /**
     * This constructor creates a filter Notification filterer object with specified filter to be added
     * 
     * @param filter
     * @param templateIdentifier
     * @param processDefinitionLabel
     * @param processInstanceLabel
     * @param wfs
     * @exception WFInternalException
     */
   public NtfxFilterer(int filter, String templateIdentifier, String processDefinitionLabel, String processInstanceLabel, WFSession wfs) throws WFInternalException 
    {
        this(wfs);

        listeners =  new Vector();

        notificationFilterList = getNtfxFilterExp(filter, templateIdentifier, processDefinitionLabel, processInstanceLabel, getUserName(wfs));
    }

    /**
     * This constructor creates a filter Notification filterer object with specified filter to be added
     * 
     * @param processInstanceId
     * @param wfs
     * @exception WFInternalException
     */
   public NtfxFilterer(long processInstanceId, WFSession wfs) throws WFInternalException 
    {
        this(wfs);

        listeners =  new Vector();

        // Only the single OnePIAINFE expression is used here, so this filterer ignores filter
        // kinds and labels and keeps the one process instance id.
        notificationFilterList = new Vector();
        notificationFilterList.addElement(new OnePIAINFE(processInstanceId));

    }



   /**
    * A failure to read the user name is logged and yields null, which is then passed to the
    * owner-based filter expressions instead of aborting construction.
    */
   private String getUserName(WFSession wfs)
    {
        Log.println(2, "NtfxFilterer.getUserName");
        try {
            return wfs.getUserName();
        }
        catch (ModelInternalException mie)
        {
            Log.println(0,"NtfxFilterer.getUserName: " + mie);
            // Owner filters built from this value receive null instead of a name.
            return null;
        }
    }
    
    /**
     * This method forwards all Notification data to event listeners as best suited.
     * 
     * @param data
     */
   public void forward(Vector data) 
    {
        Log.println(2, "NtfxFilterer.forward");
        // Index 0 carries the receive time for the whole batch when it is a Long; an empty Vector
        // throws ArrayIndexOutOfBoundsException here, since nothing in this method catches it.
        Object obj = data.elementAt(0);
        long time = -1;
        if (obj instanceof java.lang.Long)
        {
            time = ((java.lang.Long) obj).longValue();
        }
        
        Enumeration e = data.elements();
        while (e.hasMoreElements()) {
            Object tmpObj = e.nextElement();
            if (tmpObj instanceof NotificationInfo) 
            {
                NotificationInfo ni = (NotificationInfo) tmpObj;
                NotificationData nd = ni.data;
                // Every NotificationInfo in the batch is stamped with the same time, which
                // forward(NotificationData) then compares against createTime.
                nd.receivedTime = time;
                forward(nd);
            }
        }
    }
    

    /**
     * This method forwards all Notification data to event listeners as best suited.
     * 
     * @param nd
     */
   public void forward(NotificationData nd) 
    {
        Log.println(2, "NtfxFilterer.forward: "+nd);
        try {
            /**
             * Reject the notification which is created beforehand this NtfxFilterer.
             */
           if (this.createTime > nd.receivedTime) {
                return;
            }
    
            // Apply filter expressions to filter notification
           if (evaluateFilter(nd)) 
            {
    
                NtfxEvent event = new NtfxEvent(nd);
    
                // Listeners are read here without holding the lock that add and remove take.
                if (listeners != null && listeners.size() > 0) 
                {
                    Enumeration sElements = listeners.elements();
                    while (sElements.hasMoreElements()) 
                    {
                        NtfxListener currListener = (NtfxListener) sElements.nextElement();
                        // Each listener call is guarded separately so that one failing listener is
                        // logged and the rest still receive the event.
                        try {
                            if (currListener != null) {
                                currListener.receivedNtfx(event);
                            }
                        } 
                        catch (Exception e) 
                        {
                            Log.println(0, "NtfxFilterer.forward: " + e);
                        }
                    }
                }
            }
        } 
        catch (Exception e) 
        {
            // Any other exception while filtering or creating the event is logged and the
            // notification is discarded, so forward never throws to its caller.
            Log.println(0, "NtfxFilterer.forward: " + e);
        }
    }

    /**
     * This method causes "listener" to be added to the set of notification listeners that will
     * receive events reporting the notification of new.
     * 
     * @param listener NtfxListener
     */
   public synchronized void addNtfxListener(NtfxListener listener) 
    {
        Log.println(2, "NtfxFilterer.addNtfxListener");
        // The no-argument and session-only constructors leave listeners null, so it is created on
        // first registration.
        if (listeners == null) {
            listeners = new Vector();
        }
        listeners.addElement(listener);
    }

    /**
     * This method causes "listener" to be removed from the set of notification
     * listeners that will receive events reporting the Notification of new.
     * 
     * @param listener NtfxListener
     */
   public synchronized void removeNtfxListener(NtfxListener listener) {
        Log.println(2, "NtfxFilterer.removeNtfxListener");
        if (listeners != null) {
            listeners.removeElement(listener);
        }
    }
    
	/**
	 * <p>This method removes this Notification filterer object.</p>
	 * 
	 * @param _wfSession
	 * 
	 */
   public void remove(WFSession _wfSession)
   {
	   Log.println(2, "NtfxFilterer.remove");
	   ((WFSessionImpl)_wfSession).removeNtfx(this);
   }

    /**
     * All expressions must match (logical AND); an empty or null list lets every notification
     * through. The loop does not stop at the first failure, so every expression's evaluate runs
     * each time.
     */
    private boolean evaluateFilter(NotificationData data) {
        Log.println(2, "NtfxFilterer.evaluateFilter");
        boolean flag = true;
        NotificationFilterExpression nfe;

        if (notificationFilterList != null) 
        {
            int size = notificationFilterList.size();
            for (int i = 0; i < size; i++) 
            {
                nfe = (NotificationFilterExpression) notificationFilterList.elementAt(i);
                if (!nfe.evaluate(data)) {
                    flag = false;
                }
            }
        }
        return flag;
    }

    // Builds the filter expressions matching the given FilterEnum value.
    private Vector getNtfxFilterExp(int filter,
                                    String templateIdentifier,
                                    String processDefinitionLabel,
                                    String processInstanceLabel,
                                    String userName) 
    {
        Log.println(2, "NtfxFilterer.getNtfxFilterExp");
        Vector notificationFilterList = new Vector();

        // The int is converted to FilterEnum and then switched on its value; any value without a
        // case below yields an empty list, which lets every notification pass evaluateFilter.
        FilterEnum filterId = FilterEnum.from_int(filter);
        switch (filterId.value()) 
        {
            case 0:
                notificationFilterList.addElement(new AllPINFE());
                break;
            case 1:
                notificationFilterList.addElement(new AllPINFE());
                break;
            case 2:
                notificationFilterList.addElement(new AllPINFE());
                break;
            case 3:
                notificationFilterList.addElement(new OwnerPINFE(userName));
                break;
            case 4:
                notificationFilterList.addElement(new OwnerPINFE(userName));
                break;
            case 5:
                notificationFilterList.addElement(new OwnerPINFE(userName));
                break;
            // The label expressions are added only for non-null, non-empty strings, so a blank
            // label places no restriction. Each one added narrows the result, because
            // evaluateFilter requires all to match.
            case 6:
            case 14:
            case 22:
                 notificationFilterList.addElement(new AllWINFE());
                 if (templateIdentifier != null && templateIdentifier.length() != 0)
                     notificationFilterList.addElement(new TINFE(templateIdentifier));
                 if (processDefinitionLabel != null && processDefinitionLabel.length() != 0)
                     notificationFilterList.addElement(new PDLNFE(processDefinitionLabel));
                 if (processInstanceLabel != null && processInstanceLabel.length() != 0)
                     notificationFilterList.addElement(new PILNFE(processInstanceLabel));
                 break;
            // These kinds share the same owner work-item expression plus the same optional label
            // narrowing as the case above.
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
                 notificationFilterList.addElement(new OwnerWINFE(userName)); 
                 if (templateIdentifier != null && templateIdentifier.length() != 0)
                     notificationFilterList.addElement(new TINFE(templateIdentifier));
                 if (processDefinitionLabel != null && processDefinitionLabel.length() != 0)
                     notificationFilterList.addElement(new PDLNFE(processDefinitionLabel));
                 if (processInstanceLabel != null && processInstanceLabel.length() != 0)
                     notificationFilterList.addElement(new PILNFE(processInstanceLabel));
                 break;
            // AllPDNFE and OwnerPDNFE both take the user name.
            case 8:
                notificationFilterList.addElement(new AllPDNFE(userName));
                break;
            case 9: 
                notificationFilterList.addElement(new OwnerPDNFE(userName));
                break;
            case 17:
                notificationFilterList.addElement(new OwnerIPDNFE(userName));
                break;
            case 21: 
                notificationFilterList.addElement(new AllPINFE());
                break;
            // No live notification changes the archived plans and processes.
            case 15:
            case 16:
                notificationFilterList.addElement(new NotificationFilterExpression() {
                    public boolean evaluate(NotificationData data) { return false; }
                });
                break;
            default:
                break;
        }

        return notificationFilterList;
    }
}
