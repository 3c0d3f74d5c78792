package com.belnonex.iflow.commonee;

import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;

/**
 * The flags of an activity instance (ActivityInstanceStruct.getFlags()): one bit for each part
 * of its activity definition that the engine has to run, so that the definition is read only
 * when one is set.
 */
public class ActivityFlags {

    /**
     * These bits are what ActivityInstanceStruct.getFlags() holds, so flags built with one set of
     * values can only be read with the same values.
     */
    private static final long BODY_SCRIPT    = 0x01;
    private static final long BODY_JACTION   = 0x02;
    private static final long ROLE_SCRIPT    = 0x04;
    private static final long ROLE_JACTION   = 0x08;
    private static final long VALID_ROLE     = 0x10;
    private static final long TIMERS         = 0x20;
    private static final long EPILOG_SCRIPT  = 0x40;
    private static final long EPILOG_JACTION = 0x80;

    /** @return the flags of an activity instance of this definition */
    public static long flagsOf(ActivityDefinitionStruct ad) {
        // Starts at 0, so a definition with nothing set gives 0, and every has* check on it is
        // false.
        long flags = 0;
        if (isSet(ad.bodyScript)) flags |= BODY_SCRIPT;
        if (isSet(ad.bodyJavaActionSet)) flags |= BODY_JACTION;
        if (isSet(ad.roleScript)) flags |= ROLE_SCRIPT;
        if (isSet(ad.roleJavaActionSet)) flags |= ROLE_JACTION;
        if (isSet(ad.role)) flags |= VALID_ROLE;
        // Both a null and an empty timer array leave TIMERS clear.
        if (ad.timerDefinitions != null && ad.timerDefinitions.length > 0) flags |= TIMERS;
        if (isSet(ad.epilogueScript)) flags |= EPILOG_SCRIPT;
        if (isSet(ad.epilogueJavaActionSet)) flags |= EPILOG_JACTION;
        return flags;
    }

    /**
     * Null text and text of only whitespace both count as unset. ProcessFlags uses the same test.
     */
    static boolean isSet(String s) {
        return s != null && s.trim().length() > 0;
    }

    /**
     * Each check tests its own bit, so bits set for other parts do not change the answer.
     */
    public static boolean hasBodyScript(long flags) {
        return (flags & BODY_SCRIPT) != 0;
    }

    public static boolean hasBodyJAction(long flags) {
        return (flags & BODY_JACTION) != 0;
    }

    public static boolean hasRoleScript(long flags) {
        return (flags & ROLE_SCRIPT) != 0;
    }

    public static boolean hasRoleJAction(long flags) {
        return (flags & ROLE_JACTION) != 0;
    }

    public static boolean hasValidRole(long flags) {
        return (flags & VALID_ROLE) != 0;
    }

    public static boolean hasTimers(long flags) {
        return (flags & TIMERS) != 0;
    }

    public static boolean hasEpilogScript(long flags) {
        return (flags & EPILOG_SCRIPT) != 0;
    }

    public static boolean hasEpilogJAction(long flags) {
        return (flags & EPILOG_JACTION) != 0;
    }
}
