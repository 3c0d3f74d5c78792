/*
 * Works out how an edited process instance differs from its original, then applies that difference
 * to a process instance, or refits an instance to a new process definition. The constructor that
 * takes an edit struct clones the edited instance and plan, and setChangedIds fills the added,
 * deleted and modified lists and queues changed properties. getProcessEditStuct later applies
 * those lists to a given instance and returns a new ProcessEditStruct holding the result and the
 * ids to delete. getProcessEditStruct(newPds, oldPds) needs only the original instance and the two
 * proxies. It matches activities, timers, arrows, data items and custom fields of that instance
 * against the new plan by label, name or endpoints. Definition ids cross between the two
 * numberings through the old-to-new id map copied from the edit struct.
 */
package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.ActDeactStateStruct;
import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.server.dataobjects.ActivityInstanceStatesEnum;
import com.belnonex.iflow.server.dataobjects.HistoryEventCodeEnum;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceAVLElement;
import com.belnonex.iflow.server.dataobjects.ProcessInstanceFieldsEnum;
import com.belnonex.iflow.server.impl.common.NameValueSet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The instance fields are filled by the constructor and afterwards only read by the apply methods,
 * except for elements shared with _editedPis, which addActivities and addArrows renumber in place.
 */
public class StructerConverter
{	
	/**
	 * Instance before the edit, kept as the caller passed it; setChangedIds compares against it,
	 * and getProcessEditStruct(newPds, oldPds) clones it as its starting point.
	 */
	private ProcessInstanceStruct _originalPis = null;
	/**
	 * Clone of the edited instance, or null when the constructor got no edit struct; its
	 * activities let modifyArrow and updateActDeactActivity turn edited instance ids into
	 * definition ids.
	 */
	private ProcessInstanceStruct _editedPis = null;
	
	/**
	 * Clone of the edited plan; addArrows reads its arrow definitions for endpoints, and
	 * getProcessEditStuct returns it as the edit's definition.
	 */
	private ProcessDefinitionStruct _procDefStruct = null;
    /**
     * Activity instances of the edited instance whose instance id is absent from the original; the
     * elements are the same objects as in _editedPis.
     */
    private Vector _addedActivity = new Vector();
    /**
     * Original activity instances whose instance id no longer occurs in the edited instance.
     */
    private Vector _deletedActivity = new Vector(); 
    /**
     * Long ids copied from the edit struct's modifiedActivityId and returned unchanged as a long
     * array.
     */
    private Vector _modifedActivityDefIds = new Vector();
    /**
     * Arrow instances added in the edit, found by arrow instance id in the same way as activities;
     * the next list holds the original arrows that vanished.
     */
    private Vector _addedArrow = new Vector();    
    private Vector _deletedArrow = new Vector();
    private Vector _modifiedArrowIds = new Vector();
    /**
     * Timer instances added or removed in the edit, compared by timer instance id.
     */
    private Vector _addedTimer = new Vector();
    private Vector _deletedTimer = new Vector();
    /**
     * Edited data items that are new or differ from the original item with the same name, as
     * NameValueStruct entries.
     */
    private Vector _addedOrmodifiedDataItem = new Vector();
    /**
     * Original data items whose name is missing from a non-empty edited data set.
     */
    private Vector _deletedDataItem = new Vector();
    /**
     * Same pair of lists for custom fields, compared by name on the instance arrays.
     */
    private Vector _addedOrmodifiedCustomField = new Vector();
    private Vector _deletedCustomField = new Vector();
    /**
     * ActDeactStateStruct entries copied in order from the edit struct; updateActDeactActivity
     * replays those carrying one of the two edit event types.
     */
    private Vector _actDeactStructures = new Vector();
    /**
     * Queued ProcessInstanceAVLElement changes for label, title, description, priority and parent
     * URI, built in setChangedIds and applied by updateProcessInstanceProperties.
     */
    private Vector _piAvlList = new Vector();

    /**
     * Copied from the edit struct; these flags are only ever set to true, and the structure flag
     * decides whether getProcessEditStuct does its structural steps.
     */
    private boolean _dataSetModified = false;
  	private boolean _processStructureModified = false;
    /**
     * Copy of the edit struct's attachments, or null when it had none; returned to the caller as
     * it is.
     */
    private Hashtable _attachments = null;
    /**
     * Maps a Long old definition id to a Long new one, copied from the edit struct's timerIdMap;
     * getOldId and getNewId search it in the two directions.
     */
    private Hashtable _oldNewIdMap = new Hashtable();
    private int _ProcDefModificationState;
    /**
     * Supplies unique ids and activity definitions, while the user agent proxy converts data sets
     * to and from their stored form; both stay null with the no-argument constructor.
     */
    private ProcessDefinitionProxy _pdProxy = null;
    private UserAgentProxy _userAgentProxy = null;

    /**
     * Leaves the original instance and both proxies null, so methods that read them need the other
     * constructor.
     */
    public StructerConverter()
	{
        Log.println(2, "StructerConverter.StructerConverter()");
	}

	/**
	 * Records how the edit in pes differs from originalPis, working on clones of the edited
	 * instance and plan. modifedArrow is copied into a new Vector, so the caller may clear its own
	 * afterwards.
	 */
	public StructerConverter(ProcessEditStruct pes, ProcessInstanceStruct originalPis, ProcessDefinitionProxy procDefProxy, UserAgentProxy userAgentProxy, Vector modifedArrow) throws Exception
	{
        Log.println(2, "StructerConverter.StructerConverter(with param)");
        _pdProxy = procDefProxy;
        _userAgentProxy = userAgentProxy;
        _originalPis = originalPis;
        // With a null pes only the proxies and the original are stored: every diff list stays
        // empty and both modification flags stay false.
        if(pes != null)
        {
            _editedPis = (ProcessInstanceStruct)pes.procInstStruct.cloneStruct();
            _procDefStruct = (ProcessDefinitionStruct)pes.procDefStruct.cloneStruct();
            // Must run after the clones exist, because the diff walks _editedPis and
            // _procDefStruct.
            setChangedIds(pes, modifedArrow);
        }
	}

	/**
	 * Replays the recorded edit onto pis, which is changed in place and returned inside the new
	 * edit struct. Structural steps run only when the edit changed the structure; data items,
	 * properties and custom fields are applied on every call.
	 */
	public ProcessEditStruct getProcessEditStuct(ProcessInstanceStruct pis) throws Exception
	{
        Log.println(2, "StructerConverter.getProcessEditStuct(ProcessInstanceStruct)");
	    ProcessEditStruct pes = new ProcessEditStruct();
        pes.procDefStruct = _procDefStruct;
        pes.ProcDefModificationState = _ProcDefModificationState;
        // Modified activity ids, attachments and the id map come straight from the recorded edit,
        // not from pis.
        pes.modifiedActivityId = generateLongArray(_modifedActivityDefIds);
        pes.attachments = _attachments;
        pes.timerIdMap = _oldNewIdMap;
        pes.processStructureModified = _processStructureModified;
        pes.dataSetModified = _dataSetModified;
        // Deletions run before additions, so the definition-id searches in deleteActivities and
        // deleteArrows see only elements that pis already had.
        if(_processStructureModified)
        {
            Vector newDeletedActivityIds = new Vector();
            // Collects the instance ids of the activities removed from pis, in the order of
            // _deletedActivity.
            deleteActivities(pis, newDeletedActivityIds);
            pes.deletedActivityId = generateLongArray(newDeletedActivityIds);

            // Arrow removals report no ids; only the arrays in pis shrink.
            deleteArrows(pis);
            
            // deleteTimer leaves pis.timers as they are and only reports the timer instance ids to
            // delete.
            Vector newDeletedTimerInsIds = new Vector();
            deleteTimer(pis, newDeletedTimerInsIds);
            pes.deletedTimerInstId = generateLongArray(newDeletedTimerInsIds);
           
            // addArrows looks up endpoints among pis.activities, so the added activities must
            // already be in place.
            addActivities(pis);
            addArrows(pis);
            // Must come before modifyArrow, whose search in pis.arrows expects renumbered
            // definition ids.
            pis.updateDefinitionIds(_pdProxy);
            modifyArrow(pis); 
            pes.procInstStruct = pis;
            // pes.procInstStruct is set first; activation and deactivation append entries to
            // pes.actDeactState.
            updateActDeactActivity(pis, pes);
        }
       
        // These three run even without a structural change, each reading lists filled in
        // setChangedIds.
        updateDataItems(pis);
        updateProcessInstanceProperties(pis);
        updateCustomFields(pis);
        
        pes.procInstStruct = pis;
        return pes;
	}

   /**
    * Unboxes a Vector of Long into a long array of the same length and order; an empty Vector
    * gives an empty array, and a non-Long element fails with ClassCastException.
    */
   private long[] generateLongArray(Vector longVector)
    {
        Log.println(2, "StructerConverter.generateLongArray");
        long[] longArray = new long[  longVector.size()];
        for(int i = 0; i < longVector.size(); i++)
        {
            longArray[i] = ((Long)longVector.get(i)).longValue();
        }
        return longArray;

    }

    /**
     * Appends each added activity to pis. The definition id is mapped back through getOldId,
     * giving -1 when no map entry has that value, and a fresh proxy id replaces the instance id.
     * The element is shared with _editedPis, so the new ids show there too.
     */
    private void addActivities(ProcessInstanceStruct pis) throws Exception
	{
        Log.println(2, "StructerConverter.addActivities");
        for (int i = 0; i < _addedActivity.size(); i++) 
        {
            ActivityInstanceStruct ais = (ActivityInstanceStruct)_addedActivity.get(i);
            // The array grows by one per added activity: with 3 activities and 2 to add it goes
            // from 3 to 4 to 5 slots, each step copying the earlier elements.
            int len  = pis.activities.length;
            ActivityInstanceStruct[] actInstStruct = new ActivityInstanceStruct[len + 1];
            for (int j = 0; j < len; j++)
            {
            actInstStruct[j] = pis.activities[j];
            }
            actInstStruct[len] = ais;
            ais.setActivityDefinitionId(getOldId(ais.getActivityDefinitionId()));
            // The id comes from the definition proxy, so it is unique among the ids that proxy
            // hands out.
            ais.setActivityInstanceId(_pdProxy.getUniqueId());
            pis.activities = actInstStruct;
        }
	}

	/**
	 * For each deleted activity, finds the last activity in pis with the same definition id and
	 * removes it. If none matches, the deleted activity is skipped.
	 */
	private void deleteActivities(ProcessInstanceStruct pis, Vector newDeletedActivityIds) throws Exception
	{
        Log.println(2, "StructerConverter.deleteActivities");
	    for(int i = 0; i < _deletedActivity.size(); i++)
        {
            // Matching is by definition id, so the activity removed from pis may carry a different
            // instance id than orAis.
            ActivityInstanceStruct orAis = (ActivityInstanceStruct)_deletedActivity.get(i);
            long actDefId = orAis.getActivityDefinitionId();

            ActivityInstanceStruct ais = null;
            int pos = -1;
            for(int j = 0; j < pis.activities.length; j++)
            {
                if(actDefId == pis.activities[j].getActivityDefinitionId())
                {
                    ais = pis.activities[j];
                    pos = j;
                }
            }

            if(pos < 0)
            {
                continue;
            }
            int len = pis.activities.length;
            // Example: len 5 and pos 2 give a 4-slot array; slots 0 and 1 copy directly, and
            // elements 3 and 4 shift down to slots 2 and 3.
            ActivityInstanceStruct[] actInstStruct = new ActivityInstanceStruct[len - 1];
            int k = 0;
            for(;k < pos; k++){actInstStruct[k] = pis.activities[k];}
            for(k= pos + 1; k < len; k++){actInstStruct[k-1] = pis.activities[k];}
            pis.activities = actInstStruct;
            // The id reported is that of the pis element actually removed.
            newDeletedActivityIds.addElement(new Long(ais.getActivityInstanceId()));
        }
	}

	/**
	 * Appends added arrows in the same way as addActivities. The definition id is mapped through
	 * getOldId and the instance id comes from the proxy. The endpoints are the nodes of pis that
	 * the arrow's definition in the edited plan joins, found by their (old) definition ids.
	 */
	private void addArrows(ProcessInstanceStruct pis) throws Exception
	{
        Log.println(2, "StructerConverter.addArrows");
        for(int i = 0; i < _addedArrow.size(); i++)
        {
            ArrowInstanceStruct arrw = (ArrowInstanceStruct)_addedArrow.get(i);
            // The scan has no break; if no definition has the arrow's definition id, the endpoint
            // ids stay as the edited arrow had them.
            for(int j = 0; j < _procDefStruct.arrowDefinitions.length; j++)
            {
                ArrowDefinitionStruct arrDef = _procDefStruct.arrowDefinitions[j];
                if(arrDef.arrowDefinitionId == arrw.arrowDefinitionId)
                {
                    // Endpoint definition ids are mapped back with getOldId before the search, the
                    // same mapping that addActivities gave the added activities.
                    arrw.srcActivityInstanceId = getActivitInstance(getOldId(arrDef.srcActivityDefinitionId), pis).getActivityInstanceId();
                    arrw.targetActivityInstanceId = getActivitInstance(getOldId(arrDef.targetActivityDefinitionId), pis).getActivityInstanceId();
                }
            }
            // The array grows by one per added arrow, as in addActivities.
            int len  = pis.arrows.length;
            ArrowInstanceStruct[] arrowInstStruct = new ArrowInstanceStruct[len + 1];
            for (int j = 0; j < len; j++)
            {
                arrowInstStruct[j] = pis.arrows[j];
            }
            arrowInstStruct[len] = arrw;
            // The definition id is mapped only after the endpoint search, which compared it with
            // the edited plan's ids.
            arrw.arrowDefinitionId = getOldId(arrw.arrowDefinitionId);
            arrw.arrowInstanceId = _pdProxy.getUniqueId();
            pis.arrows = arrowInstStruct;
        } 
	}

	/**
	 * For each deleted arrow, removes the last pis arrow with its definition id; unmatched ones
	 * are skipped and, unlike activities, no removed ids are reported.
	 */
	private void deleteArrows(ProcessInstanceStruct pis) throws Exception
	{
	    Log.println(2, "StructerConverter.deleteArrows");
	    for(int i = 0; i < _deletedArrow.size(); i++)
        {
            ArrowInstanceStruct orgArwInst = (ArrowInstanceStruct)_deletedArrow.get(i);
            long arwDefId = orgArwInst.arrowDefinitionId;
            
            ArrowInstanceStruct arwInst = null;
            int pos = -1;
            // The loop has no break, so when several arrows share the definition id the last one
            // is removed.
            for(int j = 0; j < pis.arrows.length; j++)
            {
               if(arwDefId == pis.arrows[j].arrowDefinitionId)
               {
                   arwInst = pis.arrows[j];
                   pos = j;
               }
            }

            if(pos < 0)
            {
                continue;
            }
            int len = pis.arrows.length;
            ArrowInstanceStruct[] arwInstStruct = new ArrowInstanceStruct[len - 1];
            for(int k = 0; k < pos; k++){arwInstStruct[k] = pis.arrows[k];}
            for(int k= pos + 1; k < len; k++){arwInstStruct[k-1] = pis.arrows[k];}
            pis.arrows = arwInstStruct;
        }
    }

    /**
     * For each modified arrow, the stored id is the arrow's definition id before renumbering, a key
     * of _oldNewIdMap. getNewId converts it to the renumbered id, which both the edited instance
     * and pis (after updateDefinitionIds) use. The label and endpoints are copied from the edited
     * arrow. The endpoints are translated from edited instance ids to instance ids in pis through
     * the activity definition ids.
     */
    private void modifyArrow(ProcessInstanceStruct pis) throws Exception
    {
        Log.println(2, "StructerConverter.modifyArrow");
        for(int i = 0; i < _modifiedArrowIds.size(); i++)
        {
           // Each entry must be a Long definition id that is a key of _oldNewIdMap.
           long oldId = ((Long)_modifiedArrowIds.get(i)).longValue();
          
        	// getNewId returns -1 when the id is not a key of the map.
        	long newId = getNewId(oldId);
            
            ArrowInstanceStruct arrw = null;
            // First match wins here, unlike the last-match search in deleteArrows.
            for(int j = 0; j < pis.arrows.length; j++)
            {
               if(newId == pis.arrows[j].arrowDefinitionId)
               {
                   arrw = pis.arrows[j];
                   break;
               }
            }
            
            ArrowInstanceStruct nArrw = null;
            for(int j = 0; j < _editedPis.arrows.length; j++)
            {
               if(newId == _editedPis.arrows[j].arrowDefinitionId)
               {
                   nArrw = _editedPis.arrows[j];
                   break;
               }
            }
            
            // Example: an edited arrow leaving instance 71, whose activity has definition 12, is
            // pointed at the first pis activity with definition 12.
            long srcActDefinitionId = getActivtyDefinitionId(nArrw.srcActivityInstanceId, _editedPis);
            long tarActDefinitionId = getActivtyDefinitionId(nArrw.targetActivityInstanceId, _editedPis);
            
            ActivityInstanceStruct srcAis = getActivitInstance(srcActDefinitionId, pis);
            ActivityInstanceStruct tarAis = getActivitInstance(tarActDefinitionId, pis);
            
            arrw.label =  nArrw.label;
            arrw.srcActivityInstanceId = srcAis.getActivityInstanceId();
            arrw.targetActivityInstanceId = tarAis.getActivityInstanceId();
        }
    }
    
    /**
     * For each deleted timer, collects the instance id of the first pis timer with the same
     * definition id; pis.timers itself is left as is, and a deleted timer with no match adds
     * nothing.
     */
    private void deleteTimer(ProcessInstanceStruct pis, Vector newDeletedTimerInsIds)
    {
        Log.println(2, "StructerConverter.deleteTimer");
        for(int i = 0; i < _deletedTimer.size(); i++)
        {
            // Matching uses the definition id, so the reported instance id is the one pis uses.
            long timerDefId = ((TimerInstanceStruct)_deletedTimer.get(i)).timerDefinitionId;
            for(int j = 0; j < pis.timers.length; j++)
            {
                if(timerDefId == pis.timers[j].timerDefinitionId)
                {
                    newDeletedTimerInsIds.add(new Long(pis.timers[j].timerInstanceId)) ;
                    break;
                }
            }
        }
    }
    
    /**
     * Returns the first activity of pis whose definition id is actDefId, or null when none matches
     * or the array is null or empty.
     */
    private ActivityInstanceStruct getActivitInstance(long actDefId, ProcessInstanceStruct pis)
    {
        Log.println(2, "StructerConverter.getActivitInstance");
        if(pis.activities != null && pis.activities.length > 0 )
        {
        	for(int i = 0; i<pis.activities.length; i++)
        	{
        		if(actDefId == pis.activities[i].getActivityDefinitionId())
        		{
              return(pis.activities[i]);
        		}
        	}
        }
        return null;
    }
    
    /**
     * Maps an activity instance id to its definition id within rpis, giving -1 when absent;
     * rpis.activities must not be null.
     */
    private long getActivtyDefinitionId(long aid, ProcessInstanceStruct rpis)
    {
        Log.println(2, "StructerConverter.getActivtyDefinitionId");
	    ActivityInstanceStruct ais = null;
		for(int i = 0; i < rpis.activities.length; i++)
		{
			if(aid == rpis.activities[i].getActivityInstanceId())
			{
				return rpis.activities[i].getActivityDefinitionId() ;
			}
		}
        return -1;
    }
    
    /**
     * The same lookup for arrows: instance id to definition id, or -1 when no arrow has that
     * instance id.
     */
    private long getArrowDefinitionId(long aid, ProcessInstanceStruct rpis)
    {
        Log.println(2, "StructerConverter.getArrowDefinitionId");
	    ArrowInstanceStruct arwis = null;
		for(int i = 0; i < rpis.arrows.length; i++)
		{
			if(aid == rpis.arrows[i].arrowInstanceId)
			{
				return rpis.arrows[i].arrowDefinitionId ;
			}
		}
        return -1;
    }

	/**
	 * Fills the diff lists by comparing _originalPis with _editedPis, then copies the pass-through
	 * values from pes and queues property changes. Activities, arrows and timers share one scheme:
	 * every edited element starts as added, and each original element either cancels its match by
	 * instance id or is recorded as deleted.
	 */
	private void setChangedIds(ProcessEditStruct pes, Vector modifiedArrow) throws Exception
	{
        Log.println(2, "StructerConverter.setChangedIds");
		// Example: original activity instance ids {1, 2, 3} and edited {2, 3, 9} leave added = {9}
		// and deleted = {1}.
		if(_editedPis.activities != null && _editedPis.activities.length > 0 )
		{
			for(int k = 0; k<_editedPis.activities.length; k++)
			{
				_addedActivity.add(_editedPis.activities[k]);
			}
		}
		if(_originalPis.activities != null && _originalPis.activities.length > 0 )
		{
			for(int i = 0; i<_originalPis.activities.length; i++)
			{
        boolean found = false;

        if(_editedPis.activities != null && _editedPis.activities.length > 0 )
        {
          for(int j = 0; j<_editedPis.activities.length; j++)
          {
              if(_originalPis.activities[i].getActivityInstanceId() == _editedPis.activities[j].getActivityInstanceId())
              {
                  found = true;
                  // Vector.remove(Object) drops the first element equal to the edited one.
                  _addedActivity.remove(_editedPis.activities[j]);
                  break;
              }
          }
        }
        if(!found)
          _deletedActivity.add(_originalPis.activities[i]);
      }
    }

    // Arrows follow the same scheme, keyed on arrow instance id.
    if(_editedPis.arrows != null && _editedPis.arrows.length > 0 )
    {
      for(int k = 0; k<_editedPis.arrows.length; k++)
      {
          _addedArrow.add(_editedPis.arrows[k]);
      }
    }
    if(_originalPis.arrows != null && _originalPis.arrows.length > 0 )
    {
			for(int i = 0; i<_originalPis.arrows.length; i++)
			{
        boolean found = false;

        if(_editedPis.arrows != null && _editedPis.arrows.length > 0 )
        {
            for(int j = 0; j<_editedPis.arrows.length; j++)
            {
                if(_originalPis.arrows[i].arrowInstanceId == _editedPis.arrows[j].arrowInstanceId)
                {
                  found = true;
                  _addedArrow.remove(_editedPis.arrows[j]);
                  break;
                }
            }
        }
        if(!found)
          _deletedArrow.add(_originalPis.arrows[i]);
      }
    }

    // Timers follow it too, keyed on timer instance id.
    if(_editedPis.timers != null && _editedPis.timers.length > 0 )
    {
        for(int k = 0; k<_editedPis.timers.length; k++)
        {
            _addedTimer.add(_editedPis.timers[k]);
        }
    }
    if(_originalPis.timers != null && _originalPis.timers.length > 0 )
    {
			for(int i = 0; i<_originalPis.timers.length; i++)
			{
 			 boolean found = false;

        if(_editedPis.timers != null && _editedPis.timers.length > 0 )
        {
            for(int j = 0; j<_editedPis.timers.length; j++)
            {
                if(_originalPis.timers[i].timerInstanceId == _editedPis.timers[j].timerInstanceId)
                {
                    found = true;
                    _addedTimer.remove(_editedPis.timers[j]);
                    break;
                }
            }
        }
        if(!found)
          _deletedTimer.add(_originalPis.timers[i]);
			}
    }
    // Data items are compared by name after both data sets are decoded through the user agent
    // proxy. Any exception in this block is caught and ignored, so the two lists keep whatever was
    // added before it.
    try
    {
        NameValueStruct[] originalNvs = null;
        NameValueStruct[] editedNvs = null;
        // A null stored value leaves that side's array null, and the checks below treat it as
        // empty.
        if(_originalPis.dataSet.value != null)
        {
            NameValueSet originalDataItem = (NameValueSet)_userAgentProxy.convertFromByteArrayOrXML(_originalPis.dataSet.value);
            originalNvs = originalDataItem.getAll();
        }
        if(_editedPis.dataSet.value != null)
        {
            NameValueSet editedDataItem = (NameValueSet)_userAgentProxy.convertFromByteArrayOrXML(_editedPis.dataSet.value);
            editedNvs = editedDataItem.getAll();
        }
    
    // Every edited item starts as added or modified; unchanged ones are removed below.
    if(editedNvs != null && editedNvs.length > 0 )
    {
        for(int j = 0; j<editedNvs.length; j++)
        {
            _addedOrmodifiedDataItem.add(editedNvs[j]);
        }
    }
    
    if(originalNvs != null && originalNvs.length > 0 )
    {
			for(int i = 0; i<originalNvs.length; i++)
			{
    		// Originals are checked only when the edited set has items, so an empty or missing
    		// edited set marks nothing as deleted.
    		if(editedNvs != null && editedNvs.length > 0)
			    {
                boolean found = false;
                if(editedNvs != null && editedNvs.length > 0 )
                {
                    for(int j = 0; j<editedNvs.length; j++)
                    {
                        if(originalNvs[i].name.equals(editedNvs[j].name))
                        {
                           found = true;
                           // Same name and equal by NameValueStruct.equals counts as unchanged,
                           // while the same name with an unequal entry stays as a modification.
                           // Example: original {a=1, b=2} and edited {a=1, b=5, c=7} leave {b=5,
                           // c=7} as added or modified and nothing deleted.
                           if(originalNvs[i].equals(editedNvs[j]))
                           	_addedOrmodifiedDataItem.remove(editedNvs[j]) ;
                           break;
                        }
                    }
                }
                if(!found)
                   _deletedDataItem.add(originalNvs[i]);
    		}
      }
    }
    }
    catch(Exception ex)
    {
                    
    }
    
     // Custom fields get the same name-based comparison on the plain arrays, without decoding, and
     // any exception in this block is likewise ignored.
     try
    {
        NameValueStruct[] originalCNvs = _originalPis.customFields;
        NameValueStruct[] editedCNvs =  _editedPis.customFields;
    if(editedCNvs != null && editedCNvs.length > 0 )
    {
        for(int j = 0; j<editedCNvs.length; j++)
        {
            _addedOrmodifiedCustomField.add(editedCNvs[j]);
        }
    }
    
    if(originalCNvs != null && originalCNvs.length > 0 )
    {
			for(int i = 0; i<originalCNvs.length; i++)
			{
    		if(editedCNvs != null && editedCNvs.length > 0)
			    {
                boolean found = false;
                if(editedCNvs != null && editedCNvs.length > 0 )
                {
                    for(int j = 0; j<editedCNvs.length; j++)
                    {
                        if(originalCNvs[i].name.equals(editedCNvs[j].name))
                        {
                           found = true;
                           
                           if(originalCNvs[i].equals(editedCNvs[j]))
                           	_addedOrmodifiedCustomField.remove(editedCNvs[j]) ;
                           break;
                        }
                    }
                }
                if(!found)
                   _deletedCustomField.add(originalCNvs[i]);
    		}
      }
    }  
    }
    catch(Exception ex)
    {
                    
    }
	     	

        // Modified activity ids are boxed into Longs so that generateLongArray can unbox them
        // later.
        if(pes.modifiedActivityId != null && pes.modifiedActivityId.length > 0)
        {
            for(int i = 0; i < pes.modifiedActivityId.length; i++)
            {
                _modifedActivityDefIds.add(new Long(pes.modifiedActivityId[i])) ;
            }
        }
        
        
        // Copies the caller's Vector, which the caller clears once its commit is done. It must hold
        // Long definition ids for modifyArrow.
        _modifiedArrowIds = new Vector(modifiedArrow);
        if(pes.dataSetModified)
        {
            _dataSetModified = true;
        }
        if(pes.processStructureModified)
        {
            _processStructureModified = true;
        }
        
        // The target table is created only when there is something to copy; convertHashtable
        // ignores a null source, so a null _attachments is never written to.
        if(pes.attachments != null)
        {
            _attachments = new Hashtable();
        }
        convertHashtable(pes.attachments, _attachments);
        // _oldNewIdMap is created with the object, so this copy always has a target.
        convertHashtable(pes.timerIdMap, _oldNewIdMap);
        _ProcDefModificationState = pes.ProcDefModificationState;
         // Entries are cast to ActDeactStateStruct and kept in the edit struct's order.
         if(pes.actDeactState != null && pes.actDeactState.length > 0)
         {
           for(int i = 0; i<pes.actDeactState.length; i++)
           {
             _actDeactStructures.add((ActDeactStateStruct)pes.actDeactState[i]);
           }
         }
    	
    try
    {
        // Each property is queued when it differs. If the comparison throws, for example because
        // the original label is null, it is queued anyway. Strings go in with type 1, and priority
        // goes in as its decimal text with type 2.
        if(!_originalPis.label.equals(_editedPis.label))
	    	{
	    		populatepiAvlList(ProcessInstanceFieldsEnum.PifLabel, _editedPis.label,1);
	    	}
    }
    catch(Exception ex)
    {
    	// The queued value is the edited one, which may itself be null.
    	populatepiAvlList(ProcessInstanceFieldsEnum.PifLabel,_editedPis.label,1);
    }
    
    try
    {
	    	if(!_originalPis.title.equals(_editedPis.title))
 		{
 			populatepiAvlList(ProcessInstanceFieldsEnum.PifTitle,  _editedPis.title,1);
 		  
    	}	
    }
    catch(Exception ex)
    {
    	 populatepiAvlList(ProcessInstanceFieldsEnum.PifTitle, _editedPis.title,1);
    }
    
   try
   {
	    	if(!_originalPis.description.equals(_editedPis.description))
			  {
	    		populatepiAvlList(ProcessInstanceFieldsEnum.PifDescription,_editedPis.description,1);
	    	}	
   }
   catch(Exception ex)
    {
    	 populatepiAvlList(ProcessInstanceFieldsEnum.PifDescription, _editedPis.description,1);
    }
    
    try
    {
    		if(_originalPis.priority != _editedPis.priority)
	    	{
	    		populatepiAvlList(ProcessInstanceFieldsEnum.PifPriority,String.valueOf(_editedPis.priority),2);
	    	}
    }
    catch(Exception ex)
    {
    	populatepiAvlList(ProcessInstanceFieldsEnum.PifPriority,String.valueOf(_editedPis.priority),2);
    }
    
   try
    {
    	// Compares the text null-safely, so only a changed parent URI is queued.
    	if(!isStringEqual(_originalPis.parentProcessURI, _editedPis.parentProcessURI))
    	{
    		populatepiAvlList(ProcessInstanceFieldsEnum.PifParentProcessURI, _editedPis.parentProcessURI,1);
    	}
    }
   catch(Exception ex)
    {
    	populatepiAvlList(ProcessInstanceFieldsEnum.PifParentProcessURI, _editedPis.parentProcessURI,1);
    }

	}

  /**
   * Wraps the new value and its type code in a ValueElement and appends it, tagged with the field
   * enum, to _piAvlList for updateProcessInstanceProperties.
   */
  private void populatepiAvlList(ProcessInstanceFieldsEnum fenum, String value, int type)
  {
     Log.println(2, "StructerConverter.populatepiAvlList");
     ValueElement ve = new ValueElement();
     ve.value = value;
     ve.type = type;
	   ProcessInstanceAVLElement avl = new ProcessInstanceAVLElement(fenum,ve);
	   _piAvlList.add(avl);
  }

	/**
	 * Reverse lookup: scans all entries for the value newId and returns its key, or -1 when no
	 * value matches. Example: with the map {100→200}, 200 gives 100 and 300 gives -1. If several
	 * keys share the value, Hashtable enumeration order decides which one is returned.
	 */
	private long getOldId(long newId)
	{
        Log.println(2, "StructerConverter.getOldId");
		long oldId = -1;
		Enumeration sElements = _oldNewIdMap.keys();
		if (sElements != null)
		{
    		    while (sElements.hasMoreElements())
    		    {
    	                Long key = (Long)sElements.nextElement();
    	                long nid = ((Long)_oldNewIdMap.get(key)).longValue();
    	                if (newId == nid)
    	                {
    	                	oldId = key.longValue();
    	                	break;
    	                }
    	            }
    		}
        return oldId;
	}
	
	/**
	 * Forward lookup by scanning the keys, with the same result as a direct get: with {100→200},
	 * 100 gives 200 and any other id gives -1. Values must be Long.
	 */
	private long getNewId(long oldId)
	{
        Log.println(2, "StructerConverter.getNewId");
	long newId = -1;
	Enumeration sElements = _oldNewIdMap.keys();
	if (sElements != null)
	{
  		while (sElements.hasMoreElements())
  		{
                Long oKey = (Long)sElements.nextElement();
                long key = oKey.longValue();
                if (oldId == key)
                {
                	newId = ((Long)_oldNewIdMap.get(oKey)).longValue();
                	break;
                }
            }
		}
      return newId;
	}

  	/**
  	 * Copies every entry of oldTable into newTable, overwriting equal keys; a null oldTable copies
  	 * nothing, while a non-null one needs a non-null newTable.
  	 */
  	private void convertHashtable(Hashtable oldTable, Hashtable newTable)
  	{
        Log.println(2, "StructerConverter.convertHashtable");
  		if (oldTable != null)
  		{
  	   		Enumeration sElements = oldTable.keys();
  	   		if (sElements != null)
  	   		{
  			    while (sElements.hasMoreElements())
  			    {
  		                Object key = sElements.nextElement();
  		                Object elem = oldTable.get(key);
  		                newTable.put(key, elem);
  		            }
  			}
  		}
  	}
  	
    /**
     * Appends an activate entry for the pis activity with the given instance id to
     * pes.actDeactState. It first checks that the activity exists, is not in state 3 or 4, and has
     * a definition whose type is not 4. Each failure, including those of the checks themselves,
     * leaves as ServerOperationFailed 10055 wrapping the cause.
     */
    private void activateActivityInstance(long activityInstanceId, ProcessInstanceStruct pis, ProcessEditStruct pes) throws Exception
    {
        Log.println(2, "StructerConverter.activateActivityInstance");
        try
        {
        		boolean actFound = false;
			      int len  = pis.activities.length;
			      ActivityInstanceStruct ais = null;
			      for (int i = 0; i < len; i++)
						{
							// The search is by instance id, so callers pass ids as numbered in
							// pis, not in the edited instance.
							if(activityInstanceId ==  pis.activities[i].getActivityInstanceId())
							{
							 ais = pis.activities[i];
							 actFound = true;
			         break;
						 }
						}
						
						
    	    	  if (!actFound)
                {
                    ServerOperationFailed sof = new ServerOperationFailed(10015);
                    Log.println(0, "ProcessInstanceProxy.activateActivityInstance: " + sof);
                    throw sof;
                }
                if (ais.getState() == 3 || ais.getState() == 4)
                {
                    ServerOperationFailed sof = new ServerOperationFailed(10052);
                    Log.println(0, "ProcessInstanceProxy.activateActivityInstance: " + sof);
                    throw sof;
                }
                ActivityDefinitionStruct ads = null;
                // The definition comes from the proxy by the activity's current definition id, so
                // the ids in pis must be ones the proxy knows.
                ads = _pdProxy.getActivityDefinition(ais.getActivityDefinitionId());
                if (ads.activityTypeId == 4)
                {
                    ServerOperationFailed sof = new ServerOperationFailed(10051);
                    Log.println(0, "ProcessInstanceProxy.activateActivityInstance: " + sof);
                    throw sof;
                }
                else
                {
                	// pes.actDeactState is rebuilt one entry longer: existing entries are copied
                	// field by field into new structs and the new entry goes last. Example: two
                	// entries become three, the third holding this instance id.
                	int actlen = 0;
									if(pes.actDeactState != null)
									{
										actlen = pes.actDeactState.length;
								  }
								  
                  ActDeactStateStruct[] actState= new ActDeactStateStruct[actlen + 1];
									int i = 0;
								  for(; i < actlen; i++)
								  {
								  	      actState[i] = new ActDeactStateStruct();
								  		    actState[i].actInstId = pes.actDeactState[i].actInstId;
								  		    actState[i].state = pes.actDeactState[i].state;
								  		    actState[i].eventType = pes.actDeactState[i].eventType;
								  }
								  
                  actState[i] = new ActDeactStateStruct();
				  		    actState[i].actInstId = activityInstanceId;
				  		    actState[i].state = HistoryEventCodeEnum.Activate.value();
				  		    actState[i].eventType = "__EditActivate";
		  		    
				  		    pes.actDeactState = actState;

                }
            }
        catch (Exception ex)
            {
                ServerOperationFailed sof = new ServerOperationFailed(10055, ex);
                Log.println(0, "ProcessInstanceProxy.activateActivityInstance: " + ex);
                throw sof;
            }
    }

    /**
     * Appends a deactivate entry for the given pis activity. It is accepted only in state 3 or 4
     * with a definition of type 2, 7, 8 or 10. State 0 and other states fail with 10053 naming the
     * state, and other types fail with 10054. Every failure is rethrown as 10056 wrapping the
     * cause.
     */
    private void deactivateActivityInstance(long activityInstanceId, ProcessInstanceStruct pis, ProcessEditStruct pes) throws Exception
    {
        Log.println(2, "StructerConverter.deactivateActivityInstance");
        try
            {
            	
            	boolean actFound = false;
			      int len  = pis.activities.length;
			      ActivityInstanceStruct ais = null;
			      for (int i = 0; i < len; i++)
						{
						 	if(activityInstanceId ==  pis.activities[i].getActivityInstanceId())
							{
							 ais = pis.activities[i];
							 actFound = true;
			         break;
						 	}
						}
						
						
    	    	  if (!actFound)
                {
                    ServerOperationFailed sof = new ServerOperationFailed(10015);
                    Log.println(0, "ProcessInstanceProxy.deactivateActivityInstance: " + sof);
                    throw sof;
                }

                // from_int turns the numeric state into the enum whose text goes into the message.
                if (ais.getState() == 0)
                {
                    ServerOperationFailed sof = new ServerOperationFailed(10053, ActivityInstanceStatesEnum.from_int(ais.getState()).toString());
                    Log.println(0, "ProcessInstanceProxy.deactivateActivityInstance: " + sof);
                    throw sof;
                }
                if (ais.getState() == 3 || ais.getState() == 4)
                {
                    // Only certain activity types can be deactivated

                    ActivityDefinitionStruct ads = null;
                    ads = _pdProxy.getActivityDefinition(ais.getActivityDefinitionId());
			              if (ads.activityTypeId == 2 ||
                    	  ads.activityTypeId ==  10 ||
			                ads.activityTypeId ==  7  || 
			                ads.activityTypeId ==  8)
                    {
    									  
    							int actlen = 0;
									if(pes.actDeactState != null)
									{
										actlen = pes.actDeactState.length;
								  }
								  
                  // The growth step matches the one in activateActivityInstance.
                  ActDeactStateStruct[] actState = new ActDeactStateStruct[actlen + 1];
									int i = 0;
								  for(;i<actlen; i++)
								  {
								  	      actState[i] = new ActDeactStateStruct();
								  		    actState[i].actInstId = pes.actDeactState[i].actInstId;
								  		    actState[i].state = pes.actDeactState[i].state;
								  		    actState[i].eventType = pes.actDeactState[i].eventType;
								  }
								  
								  // Only the instance id and the event type are set on the new
								  // entry.
								  actState[i] = new ActDeactStateStruct();
						  		    actState[i].actInstId = activityInstanceId;
						  		    actState[i].eventType = "__EditDeActivate";
						  		    
						  		    pes.actDeactState = actState;
                    }
                    else
                    {
                        ServerOperationFailed sof = new ServerOperationFailed(10054);
                        Log.println(0, "ProcessInstanceProxy.deactivateActivityInstance: " + sof);
                        throw sof;
                    }
                }
                else
                    {
                        ServerOperationFailed sof = new ServerOperationFailed(10053, ActivityInstanceStatesEnum.from_int(ais.getState()).toString());
                        Log.println(0, "ProcessInstanceProxy.deactivateActivityInstance: " + sof);
                        throw sof;
                    }
            
            }
        catch (Exception ex)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10056, ex);
            Log.println(0, "ProcessInstanceProxy.deactivateActivityInstance: " + ex);
            throw sof;
        }
    }

    /**
     * Decodes the data set of pis, deletes the removed names, writes each added or modified item
     * with its value and type, and stores the re-encoded result back. The two lists never share a
     * name, because a deleted name is one missing from the edited set.
     */
    private void updateDataItems (ProcessInstanceStruct pis) throws Exception
    {
        Log.println(2, "StructerConverter.updateDataItems");
        NameValueSet nvset = (NameValueSet)_userAgentProxy.convertFromByteArrayOrXML(pis.dataSet.value);
        for(int i =0; i<_deletedDataItem.size();i++)
		    {
		    	NameValueStruct nvst = (NameValueStruct)_deletedDataItem.get(i);
		    	nvset.delete(nvst.name); 
		  	}
		  	
		    for(int i =0; i<_addedOrmodifiedDataItem.size();i++)
		    {
		    	NameValueStruct nvst = (NameValueStruct)_addedOrmodifiedDataItem.get(i);
		    	nvset.modify(nvst.name,nvst.ve.value,nvst.ve.type); 
		  	}
		  pis.dataSet.value = _userAgentProxy.convertToByteArrayOrXML(nvset);
    }
    
    /**
     * Rebuilds pis.customFields through a name-keyed table: existing fields minus deleted names,
     * with added or modified fields replacing or joining by name. The rebuilt array follows
     * Hashtable enumeration order, not the old order, and duplicate names in pis collapse to the
     * last one.
     */
    private void updateCustomFields (ProcessInstanceStruct pis) throws Exception
    {
        Log.println(2, "StructerConverter.updateCustomFields");
        Hashtable tmpCustomFieldList = new Hashtable();
        if(pis.customFields != null && pis.customFields.length > 0)
		    {
		    	for(int i = 0; i<pis.customFields.length; i++)
		      {
           tmpCustomFieldList.put(pis.customFields[i].name,pis.customFields[i]);
        	}
        }
		    for(int i =0; i<_deletedCustomField.size();i++)
		    {
		    	NameValueStruct nvst = (NameValueStruct)_deletedCustomField.get(i);
		    	tmpCustomFieldList.remove(nvst.name); 
		  	}
		  	
		    for(int i =0; i<_addedOrmodifiedCustomField.size();i++)
		    {
		    	NameValueStruct nvst = (NameValueStruct)_addedOrmodifiedCustomField.get(i);
		    	tmpCustomFieldList.put(nvst.name,nvst); 
		  	}
		  	
		  	 // The array length equals the table size, so the enumeration fills every slot.
		  	 NameValueStruct[] cf = new NameValueStruct[tmpCustomFieldList.size()];
       
			 Enumeration sElements = tmpCustomFieldList.keys();
			 if (sElements != null)
			 {
			  int i = 0; 
      		 	while (sElements.hasMoreElements())
  			    {
					  cf[i++] = (NameValueStruct)tmpCustomFieldList.get(sElements.nextElement());
					}
			 }
			 pis.customFields = cf;
        
		  	
    }
    
    /**
     * For each recorded entry with an edit event type, maps its edited instance id to a definition
     * id through _editedPis, finds the pis activity with that definition id, and activates or
     * deactivates it. Entries with any other event type are skipped. It runs after the structural
     * steps so that pis already holds its final activities.
     */
    private void updateActDeactActivity(ProcessInstanceStruct pis, ProcessEditStruct pes) throws Exception
    {
        Log.println(2, "StructerConverter.updateActDeactActivity");
        for(int i = 0; i < _actDeactStructures.size(); i++)
        {
        	ActDeactStateStruct ads = (ActDeactStateStruct)_actDeactStructures.get(i);
        	if(ads.eventType.equals("__EditActivate"))
        	{
        		long acDefId = getActivtyDefinitionId(ads.actInstId, _editedPis);
        		ActivityInstanceStruct ais = getActivitInstance(acDefId, pis);
        		activateActivityInstance(ais.getActivityInstanceId(), pis, pes);
        	}
        	else if(ads.eventType.equals("__EditDeActivate"))
        	{
        		long acDefId = getActivtyDefinitionId(ads.actInstId, _editedPis);
        		ActivityInstanceStruct ais = getActivitInstance(acDefId, pis);
        		deactivateActivityInstance(ais.getActivityInstanceId(), pis, pes);
        	}
        }
    }
    
    /**
     * Applies the queued property changes to pis, then copies the owners from the edited instance
     * when they differ or the comparison throws. Any other failure, such as a priority text that
     * is not an integer, becomes ServerOperationFailed 10072 carrying the instance id.
     */
    private synchronized void updateProcessInstanceProperties(ProcessInstanceStruct pis) throws Exception
    {
        Log.println(2, "StructerConverter.updateProcessInstanceProperties");
        // Works on an array copy of the queue, so the loop reads a fixed snapshot.
        ProcessInstanceAVLElement[] avl = new ProcessInstanceAVLElement[_piAvlList.size()];
        _piAvlList.copyInto(avl);
        try
        {
            for (int i = 0; i < avl.length; i++)
            {
                // Cases select by the field's numeric enum value; an element whose value matches
                // no case changes nothing.
                switch (avl[i].fieldId.value())
                {
                case 4:
                    pis.priority = Integer.parseInt((String)avl[i].ve.value);
                    break;
                case 6:
                    pis.label = (String)avl[i].ve.value;
                    break;
                case 7:
                    pis.title = (String)avl[i].ve.value;
                    break;
                case 8:
                    pis.description = (String)avl[i].ve.value;
                    break;
                case 10:
                    pis.parentProcessURI = (String)avl[i].ve.value;
                    break;
                    
                }
            }
            
            try
            {
            		if(!_editedPis.owners.equals(_originalPis.owners))
            		{
        					pis.owners = _editedPis.owners;
      					}
     			}
    			catch(Exception ex)
   			{
      				pis.owners = _editedPis.owners;
   			}
        }
        catch (Exception ex)
        {
            ServerOperationFailed sof = new ServerOperationFailed(10072, ex);
            sof.setParam (0, pis.processInstanceId);
            Log.println(0, "ProcessInstanceProxy.modifyProcessInstanceProperties: " + ex);
            throw sof;
        }
    }
    
    /**
   	 * Returns a ProcessEditStruct object 
   	 * 
   	 * @param newPds
   	 *            the new process definition
         * @param oldPds
   	 *            the previous process definition
   	 * 
   	 * @return a ProcessEditStruct object
   	 * 
   	 * @exception ServerOperationFailed
   	 * @exception Exception
   	 *  
   	 */
    public ProcessEditStruct getProcessEditStruct(ProcessDefinitionStruct newPds, ProcessDefinitionStruct oldPds) throws Exception
    {
    	Log.println(2, "StructureConverter.getProcessEditStruct(newPds, oldPds)");
    	             
        // Starts from a clone of the original instance and points it at newPds; the edit struct
        // built here reports what the clone lost and gained on the way.
        ProcessInstanceStruct pis =   (ProcessInstanceStruct)_originalPis.cloneStruct();
        pis.processDefinitionId = newPds.processDefinitionId;
        
        ProcessEditStruct pes = new ProcessEditStruct();
        
        //Timers
        ProcessTimerDefinitionStruct[] newTds = newPds.timerDefinitions;
        ProcessTimerDefinitionStruct[] oldTds = oldPds.timerDefinitions;
        // Maps the old timer definition id to the new one wherever labels match. When either plan
        // has no timer array the map stays empty, so every timer instance is removed below.
        // Example: old timer 'Escalate' with id 40 and new 'Escalate' with id 91 give {40→91}.
        Hashtable timerIdMap = new Hashtable();
        if(newTds != null && oldTds != null)
        {        
            for(int i = 0; i < newTds.length; i++)
            {
                ProcessTimerDefinitionStruct newTimerDef = newTds[i];
                boolean found = false;
                for(int j = 0; j < oldTds.length; j++)
                {
                    ProcessTimerDefinitionStruct oldTimerDef = oldTds[j];
                    if(newTimerDef.label.equals(oldTimerDef.label))
                    {
                        found = true;
                        timerIdMap.put(new Long(oldTimerDef.timerDefinitionId), new Long (newTimerDef.timerDefinitionId));
                        break;
                    }
                }
            }
        }

        // Remove the process timer instances as well as from the activity timer instances
        Vector removedTiList = new Vector();
        TimerInstanceStruct[] tis = pis.timers;
        Vector newTiList = new Vector();
        if(tis != null)
        {
            for(int i = 0; i < tis.length; i++)
            {
                // Timers with a mapped definition are renumbered in place and kept, and the rest
                // are collected for deletion. Example: with {40→91}, a timer of definition 40 now
                // has 91, while one of definition 55 is removed.
                Long newTid = (Long)timerIdMap.get(new Long(tis[i].timerDefinitionId));
                if(newTid != null)
                {
                    tis[i].timerDefinitionId = newTid.longValue();
                    newTiList.add(tis[i]);
                }
                else
                {
                    removedTiList.add(tis[i]);
                }
            }
            // An empty result still replaces the array, with a zero-length one.
            if(newTiList.size() > 0)
            {
                TimerInstanceStruct[] ftis = new TimerInstanceStruct[newTiList.size()];
                newTiList.copyInto(ftis);
                pis.timers = ftis;
            }
            else
            {
                pis.timers = new TimerInstanceStruct[0];
            }
        }
        
        
        // Activities
        Vector removedAisList = new Vector();
        // Every activity starts as removed, and each one matched to a new definition leaves that
        // list.
        Vector modifiedAisList = new Vector();
        Vector finalAisList = new Vector();
          
        ActivityDefinitionStruct[] ads = newPds.activityDefinitions;
        ActivityInstanceStruct[] ais = pis.activities;
        for(int k = 0; k < ais.length; k++)
        {
            removedAisList.add(ais[k]);
        }
          
        for(int i = 0; i < ads.length; i++)
        {
            ActivityDefinitionStruct actDef = ads[i];
            boolean found = false;
            for(int j = 0; j < ais.length; j++)
            {
                ActivityInstanceStruct actInst = ais[j];
                // An activity matches by label and type id; for each new definition the first
                // fitting instance in pis order is taken.
                if(actDef.label.equals(actInst.getActivityLabel()) && actDef.activityTypeId == actInst.getTypeId())
                {
                    found = true;
                    actInst.setActivityDefinitionId(actDef.activityDefinitionId);
                    
                    // Remove the activity timer instances
                    TimerInstanceStruct[] atis = actInst.getTimers();
                    Vector newActTiList = new Vector();
                    if(atis != null)
                    {
                        for(int k = 0; k < atis.length; k++)
                        {
                            Long actTid = (Long)timerIdMap.get(new Long(atis[k].timerDefinitionId));
                            if(actTid != null)
                            {
                                // Activity timers are remapped with the same map as the process
                                // timers, and unmapped ones join the same deletion list.
                                atis[k].timerDefinitionId = actTid.longValue();
                                newActTiList.add(atis[k]);
                            }
                            else
                            {
                                removedTiList.add(atis[k]);
                            }
                        }
                        if(newActTiList.size() > 0)
                        {
                            TimerInstanceStruct[] fatis = new TimerInstanceStruct[newActTiList.size()];
                            newActTiList.copyInto(fatis);
                            actInst.setTimers(fatis);
                        }
                        else
                        {
                            actInst.setTimers(new TimerInstanceStruct[0]);
                        }
                    }
                    // Matched activities not in state 5 are also reported as modified.
                    if(actInst.getState() != 5)
                    {
                        modifiedAisList.add(actInst);
                    }
                    // The instance leaves the removed list and joins the final list in the
                    // position of its definition.
                    removedAisList.remove(actInst);  
                    finalAisList.add(actInst);
                    break;
                }
            }
            // A definition with no matching instance gets a fresh, empty instance in state 0,
            // whose data set id equals its new instance id.
            if(!found)
            {
            	ActivityInstanceStruct activityInstance = new ActivityInstanceStruct();
                activityInstance.setActivityInstanceId(_pdProxy.getUniqueId());
                activityInstance.setActivityDefinitionId(actDef.activityDefinitionId);
                activityInstance.setProcessInstanceId(pis.processInstanceId);
    			activityInstance.setState(0);
    			activityInstance.setAttachments(new byte[0]);
    			activityInstance.setPrivateData(new byte[0]);
                activityInstance.setDataSet(new DataSetInstanceStruct());
    			activityInstance.getDataSet().value = new byte[0];
                activityInstance.setCustomFields(new NameValueStruct[0]);
                activityInstance.setTimers(new TimerInstanceStruct[0]);
    			activityInstance.getDataSet().instanceId = activityInstance.getActivityInstanceId();
                activityInstance.setActivityLabel(actDef.label);
                activityInstance.setTypeId(actDef.activityTypeId);
                
                finalAisList.add(activityInstance);
            }
        }
        // The activity list is replaced whole: its order follows newPds.activityDefinitions, and
        // instances matching no definition drop out and are reported by id. Example: instances
        // 'Review' and 'Ship' against definitions 'Review' and 'Pack' of the same types keep
        // Review, drop Ship and create Pack.
        ActivityInstanceStruct[] fais = new ActivityInstanceStruct[finalAisList.size()];
        finalAisList.copyInto(fais);
        pis.activities = fais;
        long[] removedActivityIds = new long[removedAisList.size()];
        for(int i = 0; i < removedAisList.size(); i++)
        {
            removedActivityIds[i] = ((ActivityInstanceStruct)removedAisList.get(i)).getActivityInstanceId();
        }
        pes.deletedActivityId = removedActivityIds;
      
        long[] modifiedActivityIds = new long[modifiedAisList.size()];
        for(int i = 0; i < modifiedAisList.size(); i++)
        {
            modifiedActivityIds[i] = ((ActivityInstanceStruct)modifiedAisList.get(i)).getActivityInstanceId();               
        }
        pes.modifiedActivityId = modifiedActivityIds;
        	
        // Timer deletions cover process timers and timers of matched activities; timers of dropped
        // activities are not listed.
        long[] deletedTIds = new long[removedTiList.size()];
        for(int i = 0; i < deletedTIds.length; i++)
        {
            deletedTIds[i] = ((TimerInstanceStruct)removedTiList.get(i)).timerInstanceId;
        }
        pes.timerIdMap = timerIdMap;
        pes.deletedTimerInstId = deletedTIds;

                                   
        // Process Arrows
        ArrowDefinitionStruct[] arrds = newPds.arrowDefinitions;
        // Arrows are handled after pis.activities holds the new definition ids, which
        // isInstanceOfDefinition compares with newPds.
        ArrowInstanceStruct[] arris = pis.arrows;
        Vector finalArrowInstList = new Vector();
        for(int i=0; i < arrds.length; i++) {
            ArrowDefinitionStruct arrDef = arrds[i];
            ArrowInstanceStruct arrInst = null;
            boolean found = false;
            for(int j = 0; j < arris.length; j++) {
                arrInst = arris[j];
                // An existing instance is reused only if no earlier definition took it. Example:
                // two instances and two definitions between the same pair of activities give one
                // instance to each, and a third such definition gets a new arrow.
                if(isInstanceOfDefinition(arrInst, arrDef, pis, newPds)) {
                    // arrow instance with same definition and source & target activity definition was found  
                    if(finalArrowInstList.isEmpty() || !finalArrowInstList.contains(arrInst))
                    {
                        found = true;
                        break;
                    }
                }
            }
            // The reused instance keeps its id and endpoints; only its definition id and label
            // follow the new plan.
            if(found) {
                arrInst.arrowDefinitionId = arrDef.arrowDefinitionId;
                arrInst.label = arrDef.label;
            } else {
                try
                {
                    arrInst = new ArrowInstanceStruct();
                    boolean foundTargetActivity = false;
                    boolean foundSourceActivity = false;
                    // A new arrow's endpoints are the pis activities whose definition ids are the
                    // arrow's ends, the last such activity winning; a missing end fails with 10059
                    // naming that definition id.
                    for(int j = 0; j < pis.activities.length; j++)
                    {
                        ActivityInstanceStruct aisForArrw = pis.activities[j];
                        if(aisForArrw.getActivityDefinitionId() == arrDef.srcActivityDefinitionId)
                        {            
                            arrInst.srcActivityInstanceId = aisForArrw.getActivityInstanceId();
                            foundSourceActivity = true;
                        }
    
                        if(aisForArrw.getActivityDefinitionId() == arrDef.targetActivityDefinitionId)
                        {        
                            arrInst.targetActivityInstanceId = aisForArrw.getActivityInstanceId();
                            foundTargetActivity = true;
                        }
                    }
    
                    if(!foundSourceActivity)
                    {
                        ServerOperationFailed sof5 = new ServerOperationFailed(10059);
                        sof5.setParam(0, Long.toString(arrDef.srcActivityDefinitionId));
                        throw sof5;
                    }

                    if(!foundTargetActivity)
                    {
                        ServerOperationFailed sof6 = new ServerOperationFailed(10059);
                        sof6.setParam(0, Long.toString(arrDef.targetActivityDefinitionId));
                        throw sof6;
                    }
    
                    arrInst.arrowInstanceId = _pdProxy.getUniqueId();
                    arrInst.arrowDefinitionId = arrDef.arrowDefinitionId;

                    arrInst.processInstanceId = pis.processInstanceId;
                    arrInst.label = arrDef.label;
                }
                        
                catch(Exception ex)
                {
                    // Every failure while building the arrow, the two above included, is rethrown
                    // as 10059 carrying only the message text.
                    ServerOperationFailed sof = new ServerOperationFailed(10059, ex.getMessage());
                    Log.println(0, "ProcessInstanceProxy.addArrow: " + ex);
                    throw sof;
                }
            } // if(found)/else
            
            finalArrowInstList.add(arrInst);
        } // for
        // Arrow instances matching no new definition are left out of pis.arrows and are not listed
        // in pes.
        ArrowInstanceStruct[] newArrows = new ArrowInstanceStruct[finalArrowInstList.size()];
        finalArrowInstList.copyInto(newArrows);
        pis.arrows = newArrows;
        
        // dataset
        Vector removedDataSetList = new Vector();
        // Old data item definitions start as removed, and each new one is matched by name and
        // type.
        Vector addedDataSetList = new Vector();     
        DataSetDefinitionElementStruct[] newDsd = newPds.dataset.elements;
        DataSetDefinitionElementStruct[] oldDsd = oldPds.dataset.elements;
     
        if(oldDsd != null)
        {
            for(int i = 0; i < oldDsd.length; i++)
            {
                removedDataSetList.add(oldDsd[i]);
            }
        }
     
        if(newDsd != null)
        {
            for(int i = 0; i < newDsd.length; i++)
            {
                DataSetDefinitionElementStruct newDataSetDef = newDsd[i];
                boolean found = false;
                if(oldDsd != null)
                {
                    for(int j = 0; j < oldDsd.length; j++)
                    {
                        DataSetDefinitionElementStruct oldDataSetDef = oldDsd[j];
                        if(newDataSetDef.name.equals(oldDataSetDef.name) && newDataSetDef.type == oldDataSetDef.type)
                        {
                            found = true;
                            
                            // always add this UDA
                            if("__usedWithLists".equals(newDataSetDef.name))
                            {
                                // This name is always re-added while its old entry stays in the
                                // removed list, so it is deleted and then added afresh.
                                addedDataSetList.add(newDataSetDef);
                                break;
                            }
                            
                            // Equivalent attributes leave the item untouched. Otherwise the old
                            // item is deleted and re-added with the new definition but with the
                            // value the original instance held.
                            if(isEquivalentUda(newDataSetDef, oldDataSetDef))
                            {
                                removedDataSetList.remove(oldDataSetDef);
                            } else {
                                 DataSetDefinitionElementStruct tmpDs =
                                        (DataSetDefinitionElementStruct)newDataSetDef.cloneStruct();
                                tmpDs.value = getPIUdavalue(oldDataSetDef.name);
                                addedDataSetList.add(tmpDs);
                            }
                            break;
                        }
                    }
                }
                // New names, or names whose type changed, come in with the new definition's own
                // value, while an old item of that name and another type stays in the removed
                // list. Example: old 'note' of type 1 and new 'note' of type 2 delete 'note' and
                // add it again with the definition's value.
                if(!found) 
                {
                    addedDataSetList.add(newDataSetDef);
                }                
            }
        }

        // Deletions run before additions, so a name that is removed and re-added ends with the
        // added definition.
        NameValueSet nvset = new NameValueSet();
        if(pis.dataSet != null)
        {
            nvset = (NameValueSet)_userAgentProxy.convertFromByteArrayOrXML(pis.dataSet.value);
        }
        boolean dataSetIsUpdated = false;
        for(int i = 0; i < removedDataSetList.size(); i++)
        {
            dataSetIsUpdated = true;
            DataSetDefinitionElementStruct des = (DataSetDefinitionElementStruct)removedDataSetList.get(i);                         
            nvset.delete(des.name);                      
        }
        for(int i = 0; i < addedDataSetList.size(); i++)
        {
            dataSetIsUpdated = true;
            DataSetDefinitionElementStruct des = (DataSetDefinitionElementStruct)addedDataSetList.get(i);               
            nvset.add(des.name,des.value,des.type,des.attribute,des.extendedAttributes);
        }           
                                        
        // The data set is re-encoded only when either list had entries.
        if(dataSetIsUpdated)
        {
            pis.dataSet.value = _userAgentProxy.convertToByteArrayOrXML(nvset);
        }          
        
        // custom field
        NameValueStruct[] pdsNvs = newPds.customFields;
        // Only the instance's custom fields whose names the new plan also defines are kept, with
        // the instance's values; fields new in the plan are not added, and when none are kept the
        // result is an empty array.
        NameValueStruct[] pisNvs = pis.customFields;
        Vector newCustomFilelds = new Vector(); 

        if(pisNvs != null)
        {
            for(int i = 0; i < pisNvs.length; i++)
            {
                NameValueStruct piNameValueStuct = pisNvs[i];
                
                if(pdsNvs != null)
                {
                    for(int k = 0; k < pdsNvs.length; k++)
                    {
                        if(piNameValueStuct.name.equals(pdsNvs[k].name))
                        {
                            newCustomFilelds.add(pisNvs[i]);
                            break;
                        }
                    }
                }
            }
        }
        
        if(newCustomFilelds.size() > 0)
        {
            NameValueStruct[] newNvs = new NameValueStruct[newCustomFilelds.size()];
            newCustomFilelds.copyInto(newNvs);
            pis.customFields = newNvs;
        }
        else
        {
            pis.customFields = new NameValueStruct[0];
        }
 
        pes.procInstStruct = pis;
        pes.procDefStruct = newPds; 
        // The result is marked as both a structural and a data set change, with the modification
        // state set to 2.
        pes.ProcDefModificationState = 2;
        pes.processStructureModified = true;
        pes.dataSetModified = true;
        
        return pes;
    }    

   /**
    * Checks whether the given arrow INSTANCE is an instance object of the
    * given arrow DEFINITION.
    * 
    * @param arrowInst the arrow instance to check
    * @param arrowDef the arrow definition to check
    * @param procInst the process instance containing the arrow instance
    * @param procDef the process definition containing the arrow definition
    * 
    * @return true if the arrow instance is an instance of the arrow definition
    */
   private boolean isInstanceOfDefinition(ArrowInstanceStruct arrowInst,
            ArrowDefinitionStruct arrowDef,
            ProcessInstanceStruct procInst, ProcessDefinitionStruct procDef)
   {
       //get the source and target activity instance 
       ActivityInstanceStruct[] activityInsts = procInst.activities;
       // Finds the arrow instance's endpoint activities by instance id and the arrow definition's
       // endpoint definitions by id, ending each scan once both ends are found.
       ActivityInstanceStruct srcActivityInst = null;
       ActivityInstanceStruct targetActivityInst = null;
       for(int i = 0; i < activityInsts.length; i++)
       {
          if(activityInsts[i].getActivityInstanceId() == arrowInst.srcActivityInstanceId)
              srcActivityInst = activityInsts[i];
          if(activityInsts[i].getActivityInstanceId() == arrowInst.targetActivityInstanceId)
              targetActivityInst = activityInsts[i];
          if(srcActivityInst != null && targetActivityInst != null)
              break;
       }
       // get the source and target activity definition 
       ActivityDefinitionStruct[] activityDefs = procDef.activityDefinitions;
       ActivityDefinitionStruct srcActivityDef = null;
       ActivityDefinitionStruct targetActivityDef = null;
       for(int i = 0; i < activityDefs.length; i++)
       {
          if(activityDefs[i].activityDefinitionId == arrowDef.srcActivityDefinitionId)
              srcActivityDef = activityDefs[i];
          if(activityDefs[i].activityDefinitionId == arrowDef.targetActivityDefinitionId)
              targetActivityDef = activityDefs[i];
          if(srcActivityDef != null && targetActivityDef != null)
              break;
       }
       
       // True only when all four are found and each instance endpoint carries its definition
       // endpoint's id. The arrow's own definition id is not compared, so any arrow between the
       // same two activities qualifies.
       if(srcActivityInst != null && srcActivityDef != null &&
               targetActivityInst != null && targetActivityDef != null &&
               srcActivityDef.activityDefinitionId == srcActivityInst.getActivityDefinitionId()&&
               targetActivityDef.activityDefinitionId == targetActivityInst.getActivityDefinitionId())
           return true;

       return false;  
       
   }

  /**
   * Compares seven attributes of two data item definitions already matched by name and type,
   * leaving the value aside; a single difference makes them non-equivalent, and the caller then
   * re-adds the item.
   */
  private boolean isEquivalentUda(DataSetDefinitionElementStruct newDataSetDef,
		 DataSetDefinitionElementStruct oldDataSetDef) {
		if(newDataSetDef.isDimension != oldDataSetDef.isDimension){
	        return false;
	    }
	    
	    if(newDataSetDef.isMeasure != oldDataSetDef.isMeasure){
	        return false;
	    }
	    
	    if(!isStringEqual(newDataSetDef.cubeNames, oldDataSetDef.cubeNames)){
	        return false;
	    }
	    
	    if(!isStringEqual(newDataSetDef.aggregates, oldDataSetDef.aggregates)){
	        return false;
	    }
	    if(newDataSetDef.isWorkItemUDA != oldDataSetDef.isWorkItemUDA){
	        return false;
	    }
	    if(newDataSetDef.isReadOnly != oldDataSetDef.isReadOnly){
	        return false;
	    }
	    if(newDataSetDef.isUdaTracking != oldDataSetDef.isUdaTracking){
	        return false;
	    }
	    
	    return true;
	}
	
	/**
	 * Two nulls are equal and a single null is not; otherwise the result is String.equals.
	 */
	private boolean isStringEqual(String s1, String s2)
	{
	    if(s1 == null && s2 == null)
	    {
	        return true;
	    }
	    else if((s1 == null && s2 != null) || (s2 == null && s1 != null) || !s1.equals(s2))
	    {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Reads the named item's value from the original instance's data set, decoding it on every
	 * call, so re-added items keep the value they had before the change.
	 */
	private String getPIUdavalue(String udaname) throws Exception
	{
	     NameValueSet originalDataItem = (NameValueSet)_userAgentProxy.convertFromByteArrayOrXML(_originalPis.dataSet.value);
			return originalDataItem.get(udaname).ve.value;	
	}
	
}
