package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belnonex.iflow.dbadapter.dataobjects.ValueElement;
import com.belnonex.iflow.server.dataobjects.IteratorElement;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.LinkedList;

import org.junit.Test;

public class IteratorTest {

  /**
   * The rows of an open list, sent as typed values in the server's column order, become the
   * list's objects: a process instance list row and a work item list row.
   */
  @Test
  public void listRowsBecomeInstancesAndWorkItems() throws Exception {
    WFSessionImpl wfs = new WFSessionImpl();
    Iterator instances = new Iterator(list(row(v("100", 4), v("Order 7", 1), v("ann", 1), v("3", 2), v("8", 2),
        v("1700000000000", 4), v("-1", 4), null, v("Order", 1), v("", 1), v("Plan", 1), v("P-1", 1), null)), 0);
    // Row values are read by position, for example id from column 0, name 1, state 3, priority 4.
    ProcessInstanceImpl pi = new ProcessInstanceImpl((Hashtable) instances.nextElement(), wfs, 0);
    assertEquals(100, pi.getId());
    assertEquals("Order 7", pi.getName());
    assertEquals(3, pi.getState());
    assertEquals(8, pi.getPriority());
    // The cursor sent one batch with one row; the next fetch returns an empty array, which ends
    // the list.
    assertFalse(instances.hasMoreElements());

    Iterator workItems = new Iterator(list(row(v("500", 4), v("111", 4), v("bob", 1), v("1", 2), v("Check", 1),
        v("1700000000000", 4), v("8", 2), v("100", 4), v("Order 7", 1), v("Order", 1), v("Plan", 1), v("P-1", 1), null)), 11);
    // A work item row reads id from column 0, node instance id from 1 and assignee from 2.
    WorkItemImpl wi = new WorkItemImpl(workItems.nextIterator(), workItems.getFileds(), wfs);
    assertEquals(500, wi.getId());
    assertEquals(111, wi.getNodeInstanceId());
    assertEquals("bob", wi.getAssignee());
  }

  /** A list cursor that hands out the given rows once, then nothing. */
  private static ElementIteratorProxy list(IteratorElement... rows) {
    LinkedList<IteratorElement[]> batches = new LinkedList<>();
    batches.add(rows);
    UserAgentProxy ua = (UserAgentProxy) Proxy.newProxyInstance(UserAgentProxy.class.getClassLoader(),
        new Class[] {UserAgentProxy.class}, (proxy, method, args) -> {
          if (!method.getName().equals("eiGetNextN")) throw new UnsupportedOperationException(method.getName());
          // The first fetch gets the rows; every later fetch gets an empty array.
          return batches.isEmpty() ? new IteratorElement[0] : batches.removeFirst();
        });
    return new ElementIteratorProxy(7, ua);
  }

  private static IteratorElement[] row(ValueElement... values) {
    return new IteratorElement[] {new IteratorElement(values)};
  }

  private static ValueElement v(String value, int type) {
    ValueElement ve = new ValueElement();
    ve.value = value;
    ve.type = type;
    return ve;
  }
}
