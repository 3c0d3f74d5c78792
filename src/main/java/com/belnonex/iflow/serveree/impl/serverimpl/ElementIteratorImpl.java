/*
 * Serves an iterator over one database query as an EJB session bean, keeping paging state between
 * calls. Ungrouped reads go straight to the DbServiceSR obtained from LookupService. getNextN
 * advances a stored start key taken from the first column of the last row, while getNextBatch and
 * getPreviousBatch page from a key the caller supplies. After useGroups(true), getNextN runs
 * getNextNUsingGroups instead. That path fetches per-group row counts on the first order-by field
 * once, then keeps rewriting two placeholder conditions so each query covers a span of groups big
 * enough for a batch, and caches the surplus rows between calls. Each database call releases its
 * connection in a finally block.
 */
package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.dbadapter.impl.DbUtilities;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.dataobjects.TWFFilter;
import com.belnonex.iflow.server.intf.TWFElementIterator;

import java.util.Vector;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ElementIteratorImpl implements SessionBean, TWFElementIterator
{

    /**
     * Position in selectConditions of the first of the two placeholder conditions that receive
     * group bounds. It stays -1 until the first grouped batch finds them. Later calls reuse it,
     * because the placeholders no longer hold the marker text once they are overwritten.
     */
    protected int startTempIndex = -1;

    protected ServerEnvServices svcs;
    /**
     * Start key for the next ungrouped getNextN call. Its initial -1 is the same value
     * getNextNUsingGroups passes when it wants no start key, and each non-empty getNextN moves it
     * one past the last row's key.
     */
    protected long startId = -1;
    protected String[] projectionFieldNames = null;
    protected OrderByStruct[] orderByFields = null;
    /**
     * In grouped mode this array is expected to hold exactly two entries whose value is the marker
     * "temporaryValue". The rebuilt arrays are sized as length minus two on that assumption, and
     * modifySelectConditionsForBatch either replaces the array or edits these entries in place.
     */
    protected CriteriaStruct[] selectConditions = null;
    protected DebugLog dLog = new DebugLog("EI:");
    protected String dbObjects = null;
    protected TWFFilter filter = null;
    /**
     * Stored and returned exactly as given; nothing else in the bean reads it.
     */
    protected long objectId = -1;
    protected boolean useGroupsWithBatching = false;
    /**
     * Rows of group value and row count from getGroupCounts, with any null-valued group removed;
     * null means grouped mode has not queried yet.
     */
    protected IteratorSet groupCounts = null;
    /**
     * Index of the last group already included in a query; getNextNUsingGroups sets it to -1 so
     * that the first span begins at group 0.
     */
    protected int groupIndex = 0;
    protected int maxGroups = 0;
    protected Vector rowCache = null; //to hold extra data from db call, used if using groups
    /**
     * Row count of the null-valued group while its rows still need a query, otherwise -1. Only the
     * -1 test is ever used, so a count of 0 still counts as pending.
     */
    private int numOfNullData = -1;

    /**
     * Creates the iterator over one query (ElementIteratorSH.create).
     *
     * @param project the selected columns; the first one is the row key the iterator pages by
     */
    public void ejbCreate(String dbObjects, CriteriaStruct[] select, String[] project,
                          OrderByStruct[] orderBy, TWFFilter filter)
    {
        this.dbObjects = dbObjects;
        this.selectConditions = select;
        this.projectionFieldNames = project;
        this.orderByFields = orderBy;
        this.filter = filter;
    }

    public void setSessionContext(SessionContext context)
    {
    }

    public void ejbRemove()
    {
    }

    public void ejbActivate()
    {
    }

    public void ejbPassivate()
    {
    }

    public void useGroups(boolean useGroups)
    {
        if (DebugLog.TRACE_INF)
            dLog.prn("useGroups(" + useGroups + " )");
        useGroupsWithBatching = useGroups;
        rowCache = new Vector(); //get a new one, so old data isn't sent to the client when it is called
    }

    public void setObjectId(long objid) throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF)
            dLog.prn("setObjectId(" + objid + ")");
        objectId = objid;
    }

    public TWFFilter filter() throws ServerOperationFailed
    {
        return filter;
    }

    public long getObjectId() throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF)
            dLog.prn("getObjectId()");
        return objectId;
    }

    public IteratorElement[] getNextN(long howmany) throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF)
            dLog.prn("getNextN(howmany = " + howmany + " )");
        IteratorSet iterSet = null;
        DbServiceSR dbService = null;

        // Grouped mode ignores startId, and howmany, cast to int, becomes the batch size.
        if (useGroupsWithBatching)
            return getNextNUsingGroups((int) howmany);
        try
        {
                    dbService = LookupService.getDbService();
                    try
                    {
                        iterSet =
                            dbService.getIteratorValues(
                                dbObjects,
                                projectionFieldNames,
                                startId,
                                (int) howmany,
                                orderByFields,
                                selectConditions);
                    }
                    catch (DbOperationFailed db)
                    {
                        dLog.prn(0, "getNextN: " + db);
                        throw new ServerOperationFailed(db.getErrorCode(), db);
                    }
        }
        finally
        {
			// Runs even when the lookup or the query throws, so the connection is released on
			// every path; on the error path the exception has already left the method before
			// iterSet is read.
			LookupService.releaseConnectionLogErrors(dbService);
            dbService = null;
        }

        // Keyset paging: the first projected column of the last row is parsed as a long, so a last
        // key of "120" makes the next call start at 121, and a non-numeric key throws
        // NumberFormatException. An empty result leaves startId unchanged, so a later call retries
        // the same position.
        if (iterSet.rows.length <= 0)
            return new IteratorElement[0];
        //set new startId
        startId = Long.parseLong(iterSet.rows[iterSet.rows.length - 1][0].value) + 1;
        //Now create elements.
        IteratorElement[] elems = new IteratorElement[iterSet.rows.length];
        for (int i = 0; i < iterSet.rows.length; i++)
        {
            elems[i] = new IteratorElement(iterSet.rows[i]);
        }
        return elems;
    }

    /**
     * Returns a batch of data ending at the given id, in descending order of retrieval.
     */
    public IteratorElement[] getPreviousBatch(long batchEndId, int howmany)
        throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF)
            dLog.prn("getPreviousBatch(howmany = " + howmany + " )");

        DbServiceSR dbService = null;
        IteratorSet iterSet = null;

        try
        {
                    dbService = LookupService.getDbService();
                    try
                    {
                        iterSet =
                            dbService.getIteratorValuesDescending(
                                dbObjects,
                                projectionFieldNames,
                                batchEndId,
                                howmany,
                                orderByFields,
                                selectConditions);
                    }
                    catch (DbOperationFailed db)
                    {
                        dLog.prn(0, "getPreviousBatch: " + db);
                        throw new ServerOperationFailed(db.getErrorCode(), db);
                    }
        }
        finally
        {
			LookupService.releaseConnectionLogErrors(dbService);
            dbService = null;
        }

        if (iterSet.rows.length <= 0)
            return new IteratorElement[0];
        //Now create elements.
        IteratorElement[] elems = new IteratorElement[iterSet.rows.length];
        // Reverses the order the db service returned. With three rows, elems[0] is rows[2],
        // elems[1] is rows[1] and elems[2] is rows[0]. startId is not touched, so getNextN keeps
        // its position.
        int descendingIndex = 0;
        for (int i = 0; i < iterSet.rows.length; i++)
        {
            descendingIndex = iterSet.rows.length - 1 - i;
            elems[i] = new IteratorElement(iterSet.rows[descendingIndex]);

        }

        return elems;
    }

    public int estimateCount() throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF)
        {
            dLog.prn(
                "estimateCount(): selectConditions.length=" + selectConditions.length);
            for (int i = 0; i < selectConditions.length; i++)
            {
                dLog.prn(
                    2,
                    "selectConditions[" + i + "]=" + selectConditions[i].toString());
            }
        }
        //determine conditions for estimateCount (remove the temporaryValue conditions)
        CriteriaStruct[] tmpSelectConditions;
        if (useGroupsWithBatching)
        {
            // Grouped mode has two range conditions, and they are excluded from the count. They
            // are found by value before the first batch, and at startTempIndex once overwritten.
            Vector kept = new Vector();
            // Before the first grouped batch startTempIndex is -1, so only the marker test
            // applies. Afterwards, with startTempIndex 3, entries 3 and 4 are skipped even though
            // they now hold group values. Null conditions appended later are kept in the count.
            for (int i = 0; i < selectConditions.length; i++)
            {
                if (!selectConditions[i].value.equals("temporaryValue")
                    && (startTempIndex == -1 || (i != startTempIndex && i != startTempIndex + 1)))
                    kept.addElement(selectConditions[i]);
            }
            tmpSelectConditions = new CriteriaStruct[kept.size()];
            kept.copyInto(tmpSelectConditions);

        }
        else
        {
            tmpSelectConditions = selectConditions;

        }
        DbServiceSR dbService = null;
        try
        {
            dbService = LookupService.getDbService();

            return dbService.estimateCount(dbObjects, tmpSelectConditions);
        }
        catch (Exception e)
        {
            // Any failure, including a failed lookup, is rethrown as ServerOperationFailed with
            // one fixed code rather than the db error code that the other methods pass on.
            ServerOperationFailed sof = new ServerOperationFailed(19513, e);
            dLog.prn(0, "estimateCount: " + sof.getMessage());
            throw sof;
        }
        finally
        {
			LookupService.releaseConnectionLogErrors(dbService);
            dbService = null;
        }

    }

    /**
     * Provide method to support double linked list processing.
     */
    public IteratorElement[] getNextBatch(long batchStartId, int howmany)
        throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF)
            dLog.prn("getNextBatch(howmany = " + howmany + " )");
        DbServiceSR dbService = null;
        IteratorSet iterSet = null;

        try
        {
                    dbService = LookupService.getDbService();
                    try
                    {
                        // Same query as getNextN, but it starts at the caller's key and leaves
                        // startId alone, so batches fetched here do not move getNextN's position.
                        iterSet =
                            dbService.getIteratorValues(
                                dbObjects,
                                projectionFieldNames,
                                batchStartId,
                                howmany,
                                orderByFields,
                                selectConditions);
                    }
                    catch (DbOperationFailed db)
                    {
                        dLog.prn(0, "getNextBatch: " + db);
                        throw new ServerOperationFailed(db.getErrorCode(), db);
                    }
        }
        finally
        {
			LookupService.releaseConnectionLogErrors(dbService);
            dbService = null;
        }

        if (iterSet.rows.length <= 0)
            return new IteratorElement[0];
        //Now create elements.
        IteratorElement[] elems = new IteratorElement[iterSet.rows.length];
        for (int i = 0; i < iterSet.rows.length; i++)
        {
            elems[i] = new IteratorElement(iterSet.rows[i]);
        }
        return elems;
    }

    /**
     * Prepares selectConditions for the next grouped query and reports whether one is needed.
     * False means every group, plus any null group, has already been queried, so the caller only
     * drains rowCache. Otherwise it advances groupIndex across consecutive groups until their
     * counts plus the rows already cached reach batchSize or the last group is reached. It then
     * writes the first and last group values of that span into the two placeholders.
     */
    private boolean modifySelectConditionsForBatch(int batchSize)
    {
        if (DebugLog.TRACE_INF)
            dLog.prn("modifySelectConditionsForBatch(batchSize = " + batchSize + " )");

        //first if there groupCounts region, then check to see if temporaryValue in selectConditions
        //(this means it has been phased out)
        if (groupCounts != null && maxGroups == 0)
        {
            // With no non-null groups the placeholders are dropped instead of filled. When null
            // rows exist, the freed last slot gets an ANDIS NULL condition on the first order-by
            // field, so the query returns only those rows; the new array is one shorter in that
            // case and two shorter otherwise.
            boolean found = false;
            for (int i = 0; i < selectConditions.length; i++)
            {
                if (selectConditions[i].value.equals("temporaryValue"))
                {
                    found = true;
                    break;
                }
            }
            if (found)
            {
                CriteriaStruct[] tmpSelectConditions = null;
                if (numOfNullData != -1)
                    tmpSelectConditions = new CriteriaStruct[selectConditions.length - 1];
                else
                    tmpSelectConditions = new CriteriaStruct[selectConditions.length - 2];

                //rebuild selectConditions here without temp values (when out of groups for filtering,
                //and call getNextN())
                int groupCountIndex = 0;
                for (int i = 0; i < selectConditions.length; i++)
                {
                    if (!selectConditions[i].value.equals("temporaryValue"))
                        tmpSelectConditions[groupCountIndex++] = selectConditions[i];
                }

                //now we need to put back NULL data if it exists
                if (numOfNullData != -1)
                {
                    tmpSelectConditions[tmpSelectConditions.length - 1] =
                        new CriteriaStruct(orderByFields[0].field, "ANDIS", "NULL");
                    numOfNullData = -1; //put as false as well here
                }
                selectConditions = tmpSelectConditions;
            }
        }

        // Reached once the last group has been in a query; because -1 >= -1, an empty group list
        // also lands here. Pending null rows get one more query: the filled placeholders at
        // startTempIndex and the slot after it are dropped, and an ANDIS NULL condition takes the
        // last slot, leaving the array one shorter.
        if (groupCounts != null && groupIndex >= maxGroups -1)
        {
            //now we need to put back NULL data if it exists
            if (numOfNullData != -1)
            {
                CriteriaStruct[] tmpSelectConditions =
                    new CriteriaStruct[selectConditions.length - 1];

                //rebuild selectConditions here without temp values (when out of groups for filtering,
                //and call getNextN())
                int groupCountIndex = 0;
                for (int i = 0; i < selectConditions.length; i++)
                {
                    if (i != startTempIndex && i != startTempIndex + 1) //if within temp positions further on do not add here
                        tmpSelectConditions[groupCountIndex++] = selectConditions[i];
                }

                //now put back NULL data
                tmpSelectConditions[tmpSelectConditions.length - 1] =
                    new CriteriaStruct(orderByFields[0].field, "ANDIS", "NULL");
                selectConditions = tmpSelectConditions;
                numOfNullData = -1; //put as false as well here
                return true;
            }

            // Nothing remains to query, so the caller returns whatever is cached.
            return false;
        }
        // Example with batchSize 10, an empty cache, group counts 4, 3, 5, 2 and groupIndex -1.
        // Group 0 gives 4, the loop adds group 1 for 7 and group 2 for 12, then stops, so the span
        // is groups 0 to 2. The 12 fetched rows yield 10 now and 2 cached. The next call starts at
        // 2, adds group 3 for 4 and stops at the last group.
        int elementCount = 0;
        elementCount += rowCache.size();
        String beginVal = null, endVal = null;
        //move data ahead
        groupIndex++;
        beginVal = groupCounts.rows[groupIndex][0].value;
        elementCount += Integer.parseInt(groupCounts.rows[groupIndex][1].value);
        // The increment expression runs after groupIndex++ in the body, so each pass adds the
        // count of the group it just moved onto; parseInt throws on a non-numeric count.
        for (; elementCount < batchSize && groupIndex < maxGroups - 1;
            elementCount += Integer.parseInt(groupCounts.rows[groupIndex][1].value))
        {
            groupIndex++;
        }
        endVal = groupCounts.rows[groupIndex][0].value;

        //now create correct associated conditions to select data

        int selectConditionCount = selectConditions.length;

        // When the group value's type code is 1, both bounds are wrapped in single quotes and
        // passed through DbUtilities.checkForIsolatedQuote before they become condition values.
        // Other types are used as the plain value text.
        if (groupCounts.rows[groupIndex][0].type == 1)
        {
            beginVal = "'" + beginVal + "'";
            //put synbreak before any isolated quotes (' and ')
            beginVal = DbUtilities.checkForIsolatedQuote(beginVal);
            endVal = "'" + endVal + "'";
            endVal = DbUtilities.checkForIsolatedQuote(endVal);
        }
        //first find temp values
        int temporaryValueIndex = 0;
        // Only the first call finds the marker. After that the values have been overwritten, so
        // the loop finds nothing and startTempIndex keeps its earlier value.
        for (temporaryValueIndex = 0; temporaryValueIndex < selectConditions.length;
                temporaryValueIndex++)
        {
            if (selectConditions[temporaryValueIndex].value.equals("temporaryValue"))
            {
                startTempIndex = temporaryValueIndex;
                break;
            }
        }
        selectConditions[startTempIndex].value = beginVal;
        selectConditions[startTempIndex + 1].value = endVal;

        //now if NULL data is present, then add constraints to conditionSet
        if (numOfNullData != -1 && elementCount < batchSize)
        {
            //now make bigger conditionset and place extra constraint in there
            CriteriaStruct[] tmpSelectConditions =
                new CriteriaStruct[selectConditions.length + 1];
            // This branch runs only when the span ended at the last group short of batchSize. The
            // null rows are pulled into this same query by appending an ORIS NULL condition, and
            // numOfNullData drops to -1 so that the end branch never queries them again.
            for (int i = 0; i < selectConditions.length; i++)
            {
                tmpSelectConditions[i] = selectConditions[i];
            }
            tmpSelectConditions[selectConditions.length] =
                new CriteriaStruct(orderByFields[0].field, "ORIS", "NULL");
            selectConditions = tmpSelectConditions;
            numOfNullData = -1; //put as false as well here
        }

        return true;
    }

    /**
     * Takes up to batchSize elements from the front of rowCache and removes them, so results keep
     * query order. With 3 cached and batchSize 10 it returns 3 and empties the cache, and an empty
     * cache yields an empty array.
     */
    private IteratorElement[] getIteratorElementsFromRowCache(int batchSize)
    {
        if (DebugLog.TRACE_INF)
            dLog.prn("getIteratorElementsFromRowCache(batchSize = " + batchSize + " )");

        int numElemsToReturn = batchSize < rowCache.size() ? batchSize : rowCache.size();
        IteratorElement[] elems = new IteratorElement[numElemsToReturn];
        for (int i = 0; i < numElemsToReturn; i++)
        {
            elems[i] = (IteratorElement) rowCache.elementAt(0);
            rowCache.removeElementAt(0);
        }
        return elems;
    }

    /**
     * Requires useGroups to have created rowCache first. The first call always queries, because no
     * group counts exist yet. Later calls answer from the cache when it already holds a full
     * batch; otherwise they move the conditions to the next span and fetch it with no start key
     * and no row limit. Every fetched row is appended to the cache, and the first batchSize
     * elements are returned.
     */
    public IteratorElement[] getNextNUsingGroups(int batchSize) throws ServerOperationFailed
    {
        if (DebugLog.TRACE_INF)
            dLog.prn("getNextNUsingGroups(batchSize = " + batchSize + " )");

        DbServiceSR dbService = null;
        try
        {
            //firstly determine if we need to go to db for more data
            IteratorElement[] elems = null;
            if (groupCounts != null && rowCache.size() >= batchSize)
            {
                return getIteratorElementsFromRowCache(batchSize);
            }
            //satisfy/modify conditions for new batch
            if (groupCounts != null && !modifySelectConditionsForBatch(batchSize))
            {
                //if atEnd,  send remaining data 
                return getIteratorElementsFromRowCache(batchSize);
            }
            //need to go to db, get more data

            IteratorSet iterSet = null;
            try
            {
                dbService = LookupService.getDbService();
            }
            catch (ServerOperationFailed sof)
            {
                dLog.prn(0, "getNextNUsingGroups: " + sof);
                throw sof;
            }
            try
            {
                // Group counts on the first order-by field are taken only once, with both
                // placeholders left out of the criteria, which is why that array is two shorter.
                // The result of the first modifySelectConditionsForBatch call is ignored, so one
                // query runs even when there are no groups at all.
                if (groupCounts == null)
                {
                    //create temp criteria struct for calling getgroups
                    CriteriaStruct[] groupCountCriteria =
                        new CriteriaStruct[selectConditions.length - 2];
                    int groupCountIndex = 0;
                    for (int j = 0; j < selectConditions.length; j++)
                    {
                        if (!selectConditions[j].value.equals("temporaryValue"))
                            groupCountCriteria[groupCountIndex++] = selectConditions[j];
                    }
                    groupCounts =
                        dbService.getGroupCounts(
                            dbObjects,
                            groupCountCriteria,
                            orderByFields[0]);

                    // The null group is stripped before maxGroups is read, so maxGroups counts
                    // only non-null groups.
                    numOfNullData = checkGroupCountsForNullData();
                    groupIndex = -1;
                    maxGroups = groupCounts.rows.length;
                    
                    
                    //now modify conditions for the first batch
                    modifySelectConditionsForBatch(batchSize);
                }

                // Fetches every matching row in the current span. When enough groups remain, the
                // span was sized so that these rows plus the cache reach batchSize.
                iterSet =
                    dbService.getIteratorValues(
                        dbObjects,
                        projectionFieldNames,
                        -1, //no startkey so set to -1
                        -1, //no limit
                        orderByFields,
                        selectConditions);
            }
            catch (DbOperationFailed db)
            {
                dLog.prn(0, "getNextNUsingGroups: " + db);
                throw new ServerOperationFailed(db.getErrorCode(), db);
            }
            //cache new data
            for (int i = 0; i < iterSet.rows.length; i++)
            {
                rowCache.addElement(new IteratorElement(iterSet.rows[i]));
            }
            return getIteratorElementsFromRowCache(batchSize);
        }
        finally
        {
			// Also runs on the early cache-only returns, where no lookup has happened and
			// dbService is still null.
			LookupService.releaseConnectionLogErrors(dbService);
            dbService = null;
        }
    }

    //returns the count of the group whose value is null and strips that group out, or -1 if there is none
    private int checkGroupCountsForNullData()
    {
        if (groupCounts == null)
            return -1;
        int len = groupCounts.rows.length;
        if (len == 0)
            return -1;
        int nullDataNumber = -1;
        for (int i = 0; i < len; i++)
        {
            if (groupCounts.rows[i][0].value == null)
            {
                nullDataNumber = Integer.parseInt(groupCounts.rows[i][1].value);
                break;
            }
        }
        // Only the first null-valued row is counted, and the stripped copy is sized for exactly
        // one removal. It shares names and the remaining row arrays with the original. For
        // example, rows (A,4), (null,2), (B,3) return 2 and leave (A,4), (B,3).
        if (nullDataNumber != -1)
        {
            //if we found null data and must strip it out
            IteratorSet newGroupCounts = new IteratorSet();
            newGroupCounts.names = groupCounts.names;
            newGroupCounts.rows = new ValueElement[len - 1][];
            int newIndex = 0;
            for (int i = 0; i < len; i++)
            {
                if (groupCounts.rows[i][0].value != null)
                {
                    //our data has data in it
                    newGroupCounts.rows[newIndex++] = groupCounts.rows[i];
                }
            }
            groupCounts = newGroupCounts;
        }
        return nullDataNumber;

    }
}
