package com.belnonex.iflow.serveree.impl.serverimpl;

import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.TWFElementTypeEnum;

/**
 * Maps the field ids of a list filter to database column names: the list fields to the columns
 * of the list views (their ListFieldsEnum names), the archive fields to the columns of the archive
 * tables, and for the plain plan, instance and work item lists the list fields to the columns of
 * ProcessDefinition, ProcessInstance and WorkItem.
 */
public class IdlEnumToDBFieldName {

  /**
   * The index is the field id: 0 gives "id", 1 gives "label".
   */
  private static final String[] ARCHIVED_PD_COLUMNS = {"id", "label"};
  /**
   * For example, field 3 gives "timeCreated".
   */
  private static final String[] ARCHIVED_PI_COLUMNS = {"id", "label", "processDefinitionId", "timeCreated", "timeCompleted"};

  /**
   * @throws ServerOperationFailed 18084 for a field that the element type does not have
   */
  public static String getFieldName(TWFElementTypeEnum elementType, int fieldId) throws ServerOperationFailed {
    String column = null;
    if (elementType.equals(TWFElementTypeEnum.ListFieldsEnum)) {
      try {
        // The column is the name of the enum constant. An id that from_int rejects leaves the
        // column null and fails below.
        column = ListFieldsEnum.from_int(fieldId).toString();
      } catch (IllegalArgumentException e) {
        column = null;
      }
    } else if (elementType.equals(TWFElementTypeEnum.ArchivedProcessDefinitionElement)) {
      column = fieldId >= 0 && fieldId < ARCHIVED_PD_COLUMNS.length ? ARCHIVED_PD_COLUMNS[fieldId] : null;
    } else if (elementType.equals(TWFElementTypeEnum.ArchivedProcessInstanceElement)) {
      column = fieldId >= 0 && fieldId < ARCHIVED_PI_COLUMNS.length ? ARCHIVED_PI_COLUMNS[fieldId] : null;
    } else if (elementType.equals(TWFElementTypeEnum.ProcessDefinitionElement)) {
      column = processDefinitionColumn(fieldId);
    } else if (elementType.equals(TWFElementTypeEnum.ProcessInstanceElement)) {
      column = processInstanceColumn(fieldId);
    } else if (elementType.equals(TWFElementTypeEnum.WorkItemElement)) {
      column = workItemColumn(fieldId);
    }
    // This also covers element types not handled above, which always fail here.
    if (column == null) {
      ServerOperationFailed sof = new ServerOperationFailed(ErrorMessage.INVALID_FILTER, "field " + fieldId);
      sof.setParam(1, "element type " + elementType.value());
      throw sof;
    }
    return column;
  }

  /**
   * Field ids are shared across the plan, instance and work item lists. For example, 0 is
   * processDefinitionId for plans and instances, and 5 is processInstanceId for instances and work
   * items. Ids that a list does not have, such as 24 to 30, give null.
   */
  private static String processDefinitionColumn(int fieldId) {
    switch (fieldId) {
      case 0: return "processDefinitionId";
      case 1: return "state";
      case 2: return "label";
      case 3: return "title";
      case 4: return "owner";
      case 21: return "majorVersion";
      case 22: return "minorVersion";
      default: return null;
    }
  }

  private static String processInstanceColumn(int fieldId) {
    switch (fieldId) {
      case 0: return "processDefinitionId";
      case 5: return "processInstanceId";
      case 6: return "state";
      case 7: return "initiator";
      case 8: return "priority";
      case 9: return "createdTime";
      case 10: return "closedTime";
      case 11: return "label";
      case 12: return "title";
      case 13: return "parentId";
      case 23: return "description";
      case 31: return "owners";
      default: return null;
    }
  }

  private static String workItemColumn(int fieldId) {
    switch (fieldId) {
      case 5: return "processInstanceId";
      case 14: return "workItemId";
      case 15: return "responsible";
      case 16: return "state";
      case 17: return "priority";
      case 18: return "createdTime";
      case 19: return "label";
      case 20: return "activityInstanceId";
      default: return null;
    }
  }
}
