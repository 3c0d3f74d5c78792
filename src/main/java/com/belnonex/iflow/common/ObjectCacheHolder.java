package com.belnonex.iflow.common;

import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;

/**
 * An entry of the client's shared struct caches: one process instance or process definition
 * struct with the time it was cached. The natural order is oldest first, so sorting the entries
 * puts the ones to evict first.
 */
public class ObjectCacheHolder implements Comparable
{
    private ProcessInstanceStruct procInstStruct;
    private ProcessDefinitionStruct procDefStruct;
    private long time;

    public ObjectCacheHolder(ProcessInstanceStruct procInstStruct, ProcessDefinitionStruct procDefStruct)
    {
        this.procInstStruct = procInstStruct;
        this.procDefStruct = procDefStruct;
        // Stamped once, at construction, so caching a struct again needs a new holder.
        this.time = System.currentTimeMillis();
    }

    public ProcessInstanceStruct getProcInstStruct()
    {
        return procInstStruct;
    }

    public ProcessDefinitionStruct getProcDefStruct()
    {
        return procDefStruct;
    }

    /** Returns the time, in milliseconds, at which the struct was cached. */
    public long getTime()
    {
        return time;
    }

    public int compareTo(Object other)
    {
        // Long.compare, because subtracting two long times and casting to int can give the wrong
        // sign.
        return Long.compare(time, ((ObjectCacheHolder) other).time);
    }
}
