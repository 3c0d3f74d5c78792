package com.belnonex.iflow.commonee;

import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;

/**
 * The flags of a process instance (ProcessInstanceStruct.flags): one bit for each script or
 * Java action set of its plan that the engine has to run, and one for the plan's timers.
 */
public class ProcessFlags {

    /**
     * These values are separate from ActivityFlags: 0x10 is TIMERS here but VALID_ROLE there.
     * Flags must be read with the class that built them.
     */
    private static final long INIT_SCRIPT    = 0x01;
    private static final long INIT_JACTION   = 0x02;
    private static final long COMMIT_SCRIPT  = 0x04;
    private static final long COMMIT_JACTION = 0x08;
    private static final long TIMERS         = 0x10;

    /** @return the flags of an instance of this plan */
    public static long flagsOf(ProcessDefinitionStruct pd) {
        long flags = 0;
        // Uses the activity test, so text that is null or only whitespace counts as unset.
        if (ActivityFlags.isSet(pd.initScript)) flags |= INIT_SCRIPT;
        if (ActivityFlags.isSet(pd.initJavaActionSet)) flags |= INIT_JACTION;
        if (ActivityFlags.isSet(pd.commitScript)) flags |= COMMIT_SCRIPT;
        if (ActivityFlags.isSet(pd.commitJavaActionSet)) flags |= COMMIT_JACTION;
        // Both a null and an empty timer array leave TIMERS clear.
        if (pd.timerDefinitions != null && pd.timerDefinitions.length > 0) flags |= TIMERS;
        return flags;
    }

    public static boolean hasTimers(long flags) {
        return (flags & TIMERS) != 0;
    }

    public static boolean hasInitScript(long flags) {
        return (flags & INIT_SCRIPT) != 0;
    }

    public static boolean hasInitJAction(long flags) {
        return (flags & INIT_JACTION) != 0;
    }

    public static boolean hasCommitScript(long flags) {
        return (flags & COMMIT_SCRIPT) != 0;
    }

    public static boolean hasCommitJAction(long flags) {
        return (flags & COMMIT_JACTION) != 0;
    }
}
