package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The filters of the object lists (openListCompositeFilter, the notification filters of NtfxFilterer).
 * Ids 0-17 and 19-22 are the list filters; 18 is the date range query of the archiver.
 */
public final class FilterEnum implements Serializable {

    public static final FilterEnum AllProcesses = new FilterEnum(0, "AllProcesses");
    public static final FilterEnum AllRunningProcesses = new FilterEnum(1, "AllRunningProcesses");
    public static final FilterEnum AllClosedProcesses = new FilterEnum(2, "AllClosedProcesses");
    public static final FilterEnum MyProcesses = new FilterEnum(3, "MyProcesses");
    public static final FilterEnum MyRunningProcesses = new FilterEnum(4, "MyRunningProcesses");
    public static final FilterEnum MyClosedProcesses = new FilterEnum(5, "MyClosedProcesses");
    public static final FilterEnum AllWorkItems = new FilterEnum(6, "AllWorkItems");
    public static final FilterEnum MyWorkItems = new FilterEnum(7, "MyWorkItems");
    public static final FilterEnum AllPlans = new FilterEnum(8, "AllPlans");
    public static final FilterEnum MyPlans = new FilterEnum(9, "MyPlans");
    public static final FilterEnum MyAcceptedWorkItems = new FilterEnum(10, "MyAcceptedWorkItems");
    public static final FilterEnum MyActiveWorkItems = new FilterEnum(11, "MyActiveWorkItems");
    public static final FilterEnum MyDeclinedWorkItems = new FilterEnum(12, "MyDeclinedWorkItems");
    public static final FilterEnum MyCompletedWorkItems = new FilterEnum(13, "MyCompletedWorkItems");
    public static final FilterEnum AllInactiveWorkItems = new FilterEnum(14, "AllInactiveWorkItems");
    /**
     * The list fields of these two filters use the ArchivedProcessDefinitionFieldsEnum and
     * ArchivedProcessInstanceFieldsEnum ids, as UserAgentImpl maps them.
     */
    public static final FilterEnum ArchivedPlans = new FilterEnum(15, "ArchivedPlans");
    public static final FilterEnum ArchivedProcesses = new FilterEnum(16, "ArchivedProcesses");
    public static final FilterEnum MyInactivePlans = new FilterEnum(17, "MyInactivePlans");
    /**
     * from_int accepts 18 like any list filter, so a check through from_int alone does not tell a
     * list filter from this archiver query.
     */
    public static final FilterEnum AllClosedProcessesForDateRange = new FilterEnum(18, "AllClosedProcessesForDateRange");
    public static final FilterEnum AdminAllPlans = new FilterEnum(19, "AdminAllPlans");
    public static final FilterEnum AdminMyPlans = new FilterEnum(20, "AdminMyPlans");
    public static final FilterEnum AllErrorProcesses = new FilterEnum(21, "AllErrorProcesses");
    public static final FilterEnum AllCompletedWorkItems = new FilterEnum(22, "AllCompletedWorkItems");

    /**
     * Listed in value order, so values[i].value equals i for every i from 0 to 22. from_int still
     * scans, so nothing relies on that order.
     */
    private static final FilterEnum[] values = {
        AllProcesses, AllRunningProcesses, AllClosedProcesses, MyProcesses, MyRunningProcesses,
        MyClosedProcesses, AllWorkItems, MyWorkItems, AllPlans, MyPlans, MyAcceptedWorkItems,
        MyActiveWorkItems, MyDeclinedWorkItems, MyCompletedWorkItems, AllInactiveWorkItems, ArchivedPlans,
        ArchivedProcesses, MyInactivePlans, AllClosedProcessesForDateRange, AdminAllPlans, AdminMyPlans,
        AllErrorProcesses, AllCompletedWorkItems
    };

    private final int value;
    /**
     * The name is the same as the field name and is what toString returns.
     */
    private final String name;

    private FilterEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int value() {
        return value;
    }

    /**
     * Returns the constant with the given value.
     * @throws IllegalArgumentException if no constant has that value
     */
    public static FilterEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        // An id outside 0 to 22 throws rather than returning null. Code passing raw ints from the
        // client must expect IllegalArgumentException.
        throw new IllegalArgumentException("FilterEnum: unknown value " + value);
    }

    /** The name of the constant. */
    public String toString() {
        return name;
    }

    /** Keeps one instance per value, so that == holds after deserialization. */
    private Object readResolve() throws ObjectStreamException {
        return from_int(value);
    }
}
