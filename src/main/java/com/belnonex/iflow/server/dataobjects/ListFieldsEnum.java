package com.belnonex.iflow.server.dataobjects;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The fields of the object lists. toString() is the name of the field's column in the list views
 * (ProcessDefinitionListView, ProcessInstanceListView, WorkItemListView, WorkItemUdaListView), which
 * the server uses unchanged in SQL. The ids are the client's list field numbers (WFObjectListImpl
 * addFilter/addSortOrder); JSProcessLocatorObject relies on LfWorkItemState 16, LfWorkItemLabel 19 and
 * LfProcessDefinitionId 0.
 */
public final class ListFieldsEnum implements Serializable {

    /**
     * The server puts these names unchanged into SQL. Changing a constant's string changes the
     * view column it queries, so it must match the column name in the list views.
     */
    public static final ListFieldsEnum LfProcessDefinitionId = new ListFieldsEnum(0, "LfProcessDefinitionId");
    public static final ListFieldsEnum LfProcessDefinitionState = new ListFieldsEnum(1, "LfProcessDefinitionState");
    public static final ListFieldsEnum LfProcessDefinitionLabel = new ListFieldsEnum(2, "LfProcessDefinitionLabel");
    public static final ListFieldsEnum LfProcessDefinitionIdentifier = new ListFieldsEnum(3, "LfProcessDefinitionIdentifier");
    public static final ListFieldsEnum LfProcessDefinitionOwner = new ListFieldsEnum(4, "LfProcessDefinitionOwner");
    public static final ListFieldsEnum LfProcessInstanceId = new ListFieldsEnum(5, "LfProcessInstanceId");
    public static final ListFieldsEnum LfProcessInstanceState = new ListFieldsEnum(6, "LfProcessInstanceState");
    public static final ListFieldsEnum LfProcessInstanceInitiator = new ListFieldsEnum(7, "LfProcessInstanceInitiator");
    public static final ListFieldsEnum LfProcessInstancePriority = new ListFieldsEnum(8, "LfProcessInstancePriority");
    public static final ListFieldsEnum LfProcessInstanceCreatedTime = new ListFieldsEnum(9, "LfProcessInstanceCreatedTime");
    public static final ListFieldsEnum LfProcessInstanceClosedTime = new ListFieldsEnum(10, "LfProcessInstanceClosedTime");
    public static final ListFieldsEnum LfProcessInstanceLabel = new ListFieldsEnum(11, "LfProcessInstanceLabel");
    public static final ListFieldsEnum LfProcessInstanceTitle = new ListFieldsEnum(12, "LfProcessInstanceTitle");
    public static final ListFieldsEnum LfProcessInstanceParentId = new ListFieldsEnum(13, "LfProcessInstanceParentId");
    public static final ListFieldsEnum LfWorkItemId = new ListFieldsEnum(14, "LfWorkItemId");
    public static final ListFieldsEnum LfWorkItemResponsible = new ListFieldsEnum(15, "LfWorkItemResponsible");
    public static final ListFieldsEnum LfWorkItemState = new ListFieldsEnum(16, "LfWorkItemState");
    public static final ListFieldsEnum LfWorkItemPriority = new ListFieldsEnum(17, "LfWorkItemPriority");
    public static final ListFieldsEnum LfWorkItemCreatedTime = new ListFieldsEnum(18, "LfWorkItemCreatedTime");
    public static final ListFieldsEnum LfWorkItemLabel = new ListFieldsEnum(19, "LfWorkItemLabel");
    public static final ListFieldsEnum LfWorkItemActivityInstanceId = new ListFieldsEnum(20, "LfWorkItemActivityInstanceId");
    public static final ListFieldsEnum LfProcessDefinitionMajorVersion = new ListFieldsEnum(21, "LfProcessDefinitionMajorVersion");
    public static final ListFieldsEnum LfProcessDefinitionMinorVersion = new ListFieldsEnum(22, "LfProcessDefinitionMinorVersion");
    public static final ListFieldsEnum LfProcessInstanceDescription = new ListFieldsEnum(23, "LfProcessInstanceDescription");
    /**
     * The UDA fields are the name and value columns of WorkItemUdaListView.
     * getUdaValueColumnFromType picks one of the value columns 25 to 29.
     */
    public static final ListFieldsEnum LfUdaName = new ListFieldsEnum(24, "LfUdaName");
    public static final ListFieldsEnum LfUdaStringValue = new ListFieldsEnum(25, "LfUdaStringValue");
    public static final ListFieldsEnum LfUdaBooleanValue = new ListFieldsEnum(26, "LfUdaBooleanValue");
    public static final ListFieldsEnum LfUdaIntValue = new ListFieldsEnum(27, "LfUdaIntValue");
    public static final ListFieldsEnum LfUdaFloatValue = new ListFieldsEnum(28, "LfUdaFloatValue");
    public static final ListFieldsEnum LfUdaLongValue = new ListFieldsEnum(29, "LfUdaLongValue");
    /**
     * No constant has 30, so from_int(30) throws. The ids are the client's numbers and must not be
     * closed up to fill the gap.
     */
    public static final ListFieldsEnum LfProcessInstanceOwner = new ListFieldsEnum(31, "LfProcessInstanceOwner");

    /**
     * Value order up to 29, then values[30] holds 31. from_int matches on value, so this offset
     * does no harm.
     */
    private static final ListFieldsEnum[] values = {
        LfProcessDefinitionId, LfProcessDefinitionState, LfProcessDefinitionLabel,
        LfProcessDefinitionIdentifier, LfProcessDefinitionOwner, LfProcessInstanceId, LfProcessInstanceState,
        LfProcessInstanceInitiator, LfProcessInstancePriority, LfProcessInstanceCreatedTime,
        LfProcessInstanceClosedTime, LfProcessInstanceLabel, LfProcessInstanceTitle,
        LfProcessInstanceParentId, LfWorkItemId, LfWorkItemResponsible, LfWorkItemState, LfWorkItemPriority,
        LfWorkItemCreatedTime, LfWorkItemLabel, LfWorkItemActivityInstanceId,
        LfProcessDefinitionMajorVersion, LfProcessDefinitionMinorVersion, LfProcessInstanceDescription,
        LfUdaName, LfUdaStringValue, LfUdaBooleanValue, LfUdaIntValue, LfUdaFloatValue, LfUdaLongValue,
        LfProcessInstanceOwner
    };

    private final int value;
    private final String name;

    private ListFieldsEnum(int value, String name) {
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
    public static ListFieldsEnum from_int(int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value)
                return values[i];
        }
        throw new IllegalArgumentException("ListFieldsEnum: unknown value " + value);
    }

    /**
     * Returns the id of the UDA value column of WorkItemUdaListView that holds values of the given
     * UDA data type: booleans, integers, floats and longs have their own columns, strings and big
     * decimals are held as text, dates as milliseconds in the long column.
     * @throws IllegalArgumentException for an unknown data type
     */
    public static int getUdaValueColumnFromType(int udaType) {
        // Two columns are shared: types 1 and 8 both give LfUdaStringValue 25, and types 4 and 9
        // both give LfUdaLongValue 29. Types 5 to 7 and anything above 9 throw.
        switch (udaType) {
            case 0: return LfUdaBooleanValue.value;
            case 1: return LfUdaStringValue.value;
            case 2: return LfUdaIntValue.value;
            case 3: return LfUdaFloatValue.value;
            case 4: return LfUdaLongValue.value;
            case 8: return LfUdaStringValue.value;
            case 9: return LfUdaLongValue.value;
            default:
                throw new IllegalArgumentException("ListFieldsEnum: no UDA value column for type " + udaType);
        }
    }

    /**
     * Tells whether a list sorted ascending on the field can be paged by the id in the first column
     * of its rows, without grouping. That holds for the work item id, the key of the only lists that
     * sort on it. The plan and instance ids also key their own lists, but the work item and instance
     * lists may sort on them too, where the first column is another id.
     */
    public static boolean isPrimaryKey(int fieldId) {
        // Only 14 returns true. isPrimaryKey(0) is false even though the plan id keys the plan
        // list, because the instance lists may also sort on it.
        return fieldId == LfWorkItemId.value;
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
