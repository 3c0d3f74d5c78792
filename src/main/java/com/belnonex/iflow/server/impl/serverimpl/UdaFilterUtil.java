package com.belnonex.iflow.server.impl.serverimpl;

import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.impl.DbUtilities;
import com.belnonex.iflow.server.dataobjects.FilterEnum;
import com.belnonex.iflow.server.dataobjects.ListFieldsEnum;
import com.belnonex.iflow.server.dataobjects.UdaOrderByElement;
import com.belnonex.iflow.server.dataobjects.UdaSelectElement;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the SQL criteria and sort orders of the list filters on data items (UDAs). A UDA is
 * found either in an optimized column of ProcessDataSet (UdaNameMapping) or in its UdaValues row;
 * both are joined to the list view by the process instance id.
 */
public class UdaFilterUtil {

  /**
   * @return the list view (or table) that the list of a filter reads
   * @throws ServerOperationFailed 18084 for a filter that is not listed from a view
   */
  public String getTableNamefromFilter(FilterEnum filterId) throws ServerOperationFailed {
    // Each view serves a group of filter ids. Ids not listed here, such as 13 and 18, fail with
    // INVALID_FILTER.
    switch (filterId.value()) {
      case 0: case 1: case 2: case 3: case 4: case 5: case 21:
        return "ProcessInstanceListView";
      case 6: case 7: case 10: case 11: case 12: case 14:
        return "WorkItemListView";
      case 8: case 9: case 17: case 19: case 20:
        return "ProcessDefinitionListView";
      case 15:
        return "ArchivedProcessDefinition";
      case 16:
        return "ArchivedProcessInstance";
      default:
        throw new ServerOperationFailed(ErrorMessage.INVALID_FILTER, filterId.toString());
    }
  }

  /**
   * Filters on the optimized UDA columns of dbObjects (ProcessDataSet), when every UDA of the
   * filters has one: adds the join to the list view and one criterion per filter to criteria.
   *
   * @return false (criteria unchanged) when a UDA has no optimized column
   */
  public boolean getOptmizedUdaDBSelects(FilterEnum filterId, String dbObjects, UdaSelectElement[] udaFilters,
      Vector criteria, NameValueStruct[] udaColumns) throws ServerOperationFailed {
    Vector selects = new Vector();
    // The join goes first but reaches criteria only after every UDA is found, so a false return
    // leaves criteria untouched.
    selects.addElement(new CriteriaStruct(dbObjects + ".processInstanceId", "=", instanceIdColumn(filterId)));
    for (int i = 0; i < udaFilters.length; i++) {
      String column = null;
      // The first mapping with the UDA's exact, case-sensitive name wins. ve.value holds the
      // column name.
      for (int k = 0; k < udaColumns.length && column == null; k++) {
        if (udaColumns[k].name.equals(udaFilters[i].name)) {
          column = udaColumns[k].ve.value;
        }
      }
      if (column == null) {
        return false;
      }
      // The operation and the value go in as given, so the value must already be in SQL form.
      selects.addElement(new CriteriaStruct(dbObjects + "." + column, udaFilters[i].operation, udaFilters[i].value));
    }
    // Added all at once, so a UDA without a column never leaves half the criteria behind.
    criteria.addAll(selects);
    return true;
  }

  /**
   * Adds the criteria of one UDA filter on the UdaValues row aliased udaTable: the join to the list
   * view, the UDA name and the condition on the value column of the UDA's type.
   *
   * @return criteria
   */
  public Vector getUdaDBSelects(FilterEnum filterId, String udaTable, UdaSelectElement udaFilter, Vector criteria)
      throws ServerOperationFailed {
    addUdaJoin(filterId, udaTable, udaFilter.name, criteria);
    // An unknown UDA type throws here, after addUdaJoin has already added its two criteria.
    criteria.addElement(new CriteriaStruct(udaTable + "." + valueColumn(udaFilter.type), udaFilter.operation,
        udaFilter.value));
    return criteria;
  }

  /**
   * Sorts by UDAs: joins one UdaValues row per sort order (aliases UdaSort0, UdaSort1, ...) to
   * dbObjects, adds their criteria, and files each sort order under its sequence.
   *
   * @return the sort orders, in the order given
   */
  public OrderByStruct[] getUdaOrderBys(FilterEnum filterId, StringBuffer dbObjects, UdaOrderByElement[] udaSorts,
      Hashtable sequences, Vector criteria) throws ServerOperationFailed {
    OrderByStruct[] orderBys = new OrderByStruct[udaSorts.length];
    for (int i = 0; i < udaSorts.length; i++) {
      // The alias comes from the index, so each sort order in one call has its own UdaValues row.
      String alias = "UdaSort" + i;
      // A comma goes only between entries, so an empty buffer gets none in front.
      if (dbObjects.length() > 0) {
        dbObjects.append(",");
      }
      dbObjects.append("UdaValues ").append(alias);
      addUdaJoin(filterId, alias, udaSorts[i].name, criteria);
      orderBys[i] = new OrderByStruct(alias + "." + valueColumn(udaSorts[i].type), udaSorts[i].ascending);
      // A later sort with the same sequence replaces the earlier one in sequences. The returned
      // array keeps them all.
      sequences.put(Integer.valueOf(udaSorts[i].getSequence()), orderBys[i]);
    }
    return orderBys;
  }

  private void addUdaJoin(FilterEnum filterId, String udaTable, String udaName, Vector criteria)
      throws ServerOperationFailed {
    criteria.addElement(new CriteriaStruct(udaTable + ".processInstanceId", "=", instanceIdColumn(filterId)));
    // The name is quoted as a SQL string literal and passed through checkForIsolatedQuote before
    // it goes into the criterion.
    criteria.addElement(new CriteriaStruct(udaTable + ".udaName", "=", DbUtilities.checkForIsolatedQuote("'" + udaName + "'")));
  }

  /** @return the instance id column of the filter's list view; plans and archives have UDAs of no instance */
  private String instanceIdColumn(FilterEnum filterId) throws ServerOperationFailed {
    String view = getTableNamefromFilter(filterId);
    // Plan and archive views have no process instance id column to join on, so they fail with
    // INVALID_FILTER.
    if (!view.equals("ProcessInstanceListView") && !view.equals("WorkItemListView")) {
      throw new ServerOperationFailed(ErrorMessage.INVALID_FILTER, filterId.toString());
    }
    // For example, WorkItemListView joined to the name of LfProcessInstanceId.
    return view + "." + ListFieldsEnum.LfProcessInstanceId.toString();
  }

  /** @return the UdaValues column holding values of a UDA type */
  private static String valueColumn(int udaType) throws ServerOperationFailed {
    // Types 1 and 8 share stringValue, and 4 and 9 share longValue. Any other type fails with
    // SPECIFIC_UDA_TYPE_REQUIRED.
    switch (udaType) {
      case 0: return "booleanValue";
      case 1: case 8: return "stringValue";
      case 2: return "intValue";
      case 3: return "floatValue";
      case 4: case 9: return "longValue";
      default: throw new ServerOperationFailed(ErrorMessage.SPECIFIC_UDA_TYPE_REQUIRED, Integer.toString(udaType));
    }
  }
}
