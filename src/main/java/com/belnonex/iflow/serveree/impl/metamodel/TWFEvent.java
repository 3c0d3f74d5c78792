package com.belnonex.iflow.serveree.impl.metamodel;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;

import java.io.Serializable;

/**
 * TWFEvent represents a workflow event.
 **/
public class TWFEvent implements Serializable {

    //===========================================================================
    //
    // Public attributes.
    //
    //===========================================================================

    /**
     * Specifies if this event has been handled.
     **/
    public int isHandled;

    /**
     * Numeric representation of the event code.
     **/
    public int eventCode;

    /**
     * Primary key of the history entry.
     **/
    public long historyId;

    /**
     * Time stamp of when the event entry was created.
     **/
    public long timeStamp;

    /**
     * Ref. to producer element (of type producerType).
     **/
    public long producerId;

    /**
     * Ref. to consumer element (of type consumerType).
     **/
    public long consumerId;

    /**
     * Ref. to process instance to which this event object belongs.
     **/
    public long processInstanceId;

    /**
     * Data field.
     **/
    public byte[] eventData;

    /**
     * Textual representation of the event type.
     **/
    public String eventType;

    /**
     * The person who invoked the event.
     **/
    public String responsible;

    /**
     * Edit flag.
     **/
    public boolean isEdit = false;

    /**
     * Producer (source) of the event. It will denote the meta type of the corresponding
     * producerId.
     **/
    public DbObjectTypeEnum producerType;

    /**
     * Consumer (destination) of the event. It will denote the meta type of the corresponding
     * consumerId.
     **/
    public DbObjectTypeEnum consumerType;

    /**
     * Reference to the database object representing the database history entry.
     **/
    public HistoryStruct dbObj;

    /**
     * Instance of the process to which this history entry belongs.
     **/
    public ProcessInstanceER procInst;

    /**
     * How many consecutive times the event has been processed unsuccessfully
     **/
    public int tryCount;

    /**
     * Error message stack of possible consecutive processing errors
     **/
    public String errMessage = new String();

    /**
     * True if this event has already been marked as error
     **/
    public boolean markedAserror = false;

    /**
     * Indicates if this event is done in the process transaction.
     **/
    public boolean inTxn = false;


    //===========================================================================
    //
    // Private attributes.
    //
    //===========================================================================

    // Provides access to the debug log.
    private DebugLog dLog = new DebugLog("TWFEvent");


    //===========================================================================
    //
    // Constructor methods.
    //
    //===========================================================================

    /**
     * Default constructor of TWFEvent class.
     */
    public TWFEvent() {

        super();

        if (dLog.TRACE_INF) dLog.prn("TWFEvent()");

        // Initialize the database data object.
        this.dbObj = new HistoryStruct();
        // Every instance has a non-null dbObj from construction, so updateDBObj and getDBObj can
        // write into it without a check.
        return;
    }

    /**
     * Constructor of TWFEvent class.
     *
     * @param dbObj the history entry this event is built from.
     */
    public TWFEvent(HistoryStruct dbObj) {

        if (dLog.TRACE_INF) dLog.prn("HistoryStruct()");

        // Set the DB peer object and its identification.
        this.dbObj = dbObj;
        // Copies every stored field except serverName. isEdit, procInst, tryCount and inTxn keep
        // their defaults and are not part of the history row.
        this.historyId = dbObj.historyId;
        this.eventType = dbObj.eventType;
        this.eventCode = dbObj.eventCode;
        this.eventData = dbObj.eventData;
        this.timeStamp = dbObj.timestamp;
        this.responsible = dbObj.responsible;
        this.isHandled = dbObj.isHandled;
        this.producerType = dbObj.producerType;
        this.producerId = dbObj.producerId;
        this.consumerType = dbObj.consumerType;
        this.consumerId = dbObj.consumerId;
        this.processInstanceId = dbObj.processInstanceId;
    }


    /**
     * This method copies the attributes of this event into its database object, truncating
     * the event type to 128 characters.
     */
    public void updateDBObj() {

        if (dLog.TRACE_INF) dLog.prn("updateDBObj()");

        // Update the database data object.
        this.dbObj.historyId = this.historyId;
        // eventType must not be null here, or length() throws. Types longer than 128 characters
        // are cut only in the stored copy; the field on the event is left unchanged.
        if (this.eventType.length() <= 128)
            this.dbObj.eventType = this.eventType;
        else
            this.dbObj.eventType = this.eventType.substring(0, 128);
        this.dbObj.eventCode = this.eventCode;
        this.dbObj.eventData = this.eventData;
        this.dbObj.timestamp = this.timeStamp;
        this.dbObj.responsible = this.responsible;
        this.dbObj.isHandled = this.isHandled;
        this.dbObj.producerType = this.producerType;
        this.dbObj.producerId = this.producerId;
        this.dbObj.consumerType = this.consumerType;
        this.dbObj.consumerId = this.consumerId;
        this.dbObj.processInstanceId = this.processInstanceId;
        // The server name is always stamped from this server's environment, not copied from the
        // event, so a row rebuilt from another server's struct is relabelled on its next write.
        this.dbObj.serverName = SystemEnvironment.vServerName;

    }

    /**
     * This method returns the database object peer that this cached object belongs to.
     *
     * @return reference to the database object of this cached object.
     */
    public HistoryStruct getDBObj() {

        if (dLog.TRACE_INF) dLog.prn("getDBObj()");

        // Syncs first, so the struct returned always reflects the event's current fields. Any
        // direct edit made to dbObj is overwritten.
        updateDBObj();

        // Return the reference to the database data object.
        return this.dbObj;
    }
} // TWFEvent
