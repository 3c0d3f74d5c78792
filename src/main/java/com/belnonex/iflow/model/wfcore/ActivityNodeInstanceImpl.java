package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.ActivityNodeInstance;
import com.belnonex.iflow.model.workflow.ProcessInstance;

import java.util.Date;

public class ActivityNodeInstanceImpl extends NodeInstanceImpl implements ActivityNodeInstance {
    ActivityNodeInstanceImpl (ProcessInstance pi, long niId) { super (pi, niId); }

    /**
     * This method is used to determine the Due Date of this NodeInstance.
     * @return Date if the node has a due date, otherwise null.
     * @throws ModelException
    */
    public Date getDueDate () throws ModelException {
    	// The expiration time is passed to Date(long) as milliseconds since the epoch. Zero or a
    	// negative value means no due date and yields null.
    	ActivityInstanceStruct ais = getMyStructE();
    	
    	// if 'due time' is > 0 we know that its set.
    	if (ais.getDueDateExpirationTime() > 0)
    		return new Date(ais.getDueDateExpirationTime());
    	else
    		return null;
    }
    
    /**
     * Not supported; always throws UnsupportedOperationException.
     * @param newDueDate the date to set
     * @throws ModelException
     */
    public void setDueDate (Date newDueDate) throws ModelException {
    	// Always throws regardless of the argument, null included. Callers must not expect due
    	// dates to be settable here.
    	throw new UnsupportedOperationException("setDueDate() not supported");
    }
}
