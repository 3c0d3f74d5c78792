package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.event.NtfxListener;
import com.belnonex.iflow.model.event.WFObjectListListener;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;

/**
 * A list of plans, process instances or work items chosen by a list filter (a FilterEnum value).
 * A normal list is read whole when it is opened; a batched list is read from a server cursor in
 * batches, with the filters and sort orders added before it is opened. A list opened with
 * notification is kept up to date by the server's notifications, which it receives as an
 * NtfxListener, and tells its WFObjectListListeners of each object added, removed or changed.
 */
public interface WFObjectList extends NtfxListener {

  /**
   * Looks up one object of the open list by its id.
   */
  Object getObject(long id);

  Object[] getAllObjects();

  /**
   * filter is the id of a FilterEnum constant, for example 7 for MyWorkItems.
   */
  void openList(int filter)
      throws ModelInternalException, WFInternalException, WFServerException;

  /**
   * The listener given here is told of each object the server's notifications add, remove or
   * change while the list stays open.
   */
  void openListWithNotification(int filter, WFObjectListListener listener)
      throws ModelInternalException, WFInternalException, WFServerException;

  void openList(int filter, String planIdentifier, String planName, String processInstanceName)
      throws ModelInternalException, WFInternalException, WFServerException;

  void openListWithNotification(int filter, String planIdentifier, String planName,
      String processInstanceName, WFObjectListListener listener)
      throws ModelInternalException, WFInternalException, WFServerException;

  /**
   * Filters and sort orders must already be added; rows are then read with getNextBatch and
   * getPreviousBatch.
   */
  void openBatchedList(int filter)
      throws ModelInternalException, WFInternalException, WFServerException;

  void openBatchedListWithNotification(int filter, WFObjectListListener listener)
      throws ModelInternalException, WFInternalException, WFServerException;

  Object[] getNextBatch(int count)
      throws ModelInternalException, WFInternalException, WFServerException;

  Object[] getNextBatch(long start, int count)
      throws ModelInternalException, WFInternalException, WFServerException;

  Object[] getPreviousBatch(long start, int count)
      throws ModelInternalException, WFInternalException, WFServerException;

  int estimateCount() throws ModelInternalException;

  /**
   * listField is a ListFieldsEnum id, for example 19 for LfWorkItemLabel. Add filters before a
   * batched list is opened.
   */
  void addFilter(int listField, String sqlOperator, String value) throws ModelInternalException;

  void addFilter(String udaName, String udaType, String sqlOperator, String udaValue)
      throws ModelInternalException;

  /**
   * listField is a ListFieldsEnum id, as in addFilter, and is likewise added before a batched list
   * is opened.
   */
  void addSortOrder(int listField, boolean sortOrder) throws ModelInternalException;

  void addSortOrder(String udaName, String udaType, boolean sortOrder) throws ModelInternalException;

  void closeList() throws WFInternalException, WFServerException;

  void close(WFObjectListListener listener) throws WFInternalException, WFServerException;

  void closeListWithNotification(WFObjectListListener listener)
      throws WFInternalException, WFServerException;

  void addWFObjectListListener(WFObjectListListener listener);

  void removeWFObjectListListener(WFObjectListListener listener);
}
