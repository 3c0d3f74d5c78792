package com.belnonex.iflow.dbadapteree.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.iflow.common.exceptions.DbOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.WorkItemStruct;
import com.belnonex.iflow.server.dataobjects.FilterEnum;
import com.belnonex.iflow.server.dataobjects.UdaSelectElement;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.serverimpl.UdaFilterUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Vector;

import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.Before;
import org.junit.Test;

public class DbServiceImplTest {

  /**
   * Each test gets its own in-memory database name. HSQLDB keeps a named memory database for the
   * life of the JVM, so a reused name would already hold the schema.
   */
  private static int dbCount;

  private DbServiceImpl db;

  /** A fresh in-memory database with the schema, handed to the service in place of the container's. */
  @Before
  public void setUp() throws Exception {
    JDBCDataSource ds = new JDBCDataSource();
    ds.setUrl("jdbc:hsqldb:mem:dbservicetest" + (++dbCount));
    ds.setUser("SA");
    try (Connection c = ds.getConnection(); Statement st = c.createStatement();
        BufferedReader in = new BufferedReader(new InputStreamReader(
            getClass().getResourceAsStream("/iflow-schema.sql"), StandardCharsets.UTF_8))) {
      StringBuilder sql = new StringBuilder();
      // Comment lines are dropped. A statement ends at the first line ending in ';', and text
      // after the last such line never runs.
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        if (!line.trim().startsWith("--")) {
          sql.append(line).append('\n');
        }
        if (line.trim().endsWith(";")) {
          // The statement is sent without its final ';'.
          st.execute(sql.substring(0, sql.lastIndexOf(";")));
          sql.setLength(0);
        }
      }
    }
    db = new DbServiceImpl();
    // The field is set directly from the same package.
    db.dataSource = ds;
  }

  @Test
  public void processInstanceRoundTripsThroughCreateGetUpdate() throws Exception {
    ProcessInstanceStruct pis = instance(100, "Order 1", "bob, ann");
    pis.activities = new ActivityInstanceStruct[] {activity(101, 0, "Start"), activity(102, 2, "Check")};
    ArrowInstanceStruct arrow = new ArrowInstanceStruct();
    arrow.arrowInstanceId = 103;
    arrow.srcActivityInstanceId = 101;
    arrow.targetActivityInstanceId = 102;
    arrow.label = "go";
    pis.arrows = new ArrowInstanceStruct[] {arrow};
    pis.dataSet = dataSet(104, "amount", "12", 2);
    db.createProcessInstance(pis);

    ProcessInstanceStruct read = db.getProcessInstanceStruct(100);
    assertEquals("Order 1", read.label);
    assertEquals(2, read.activities.length);
    assertEquals("Check", read.activities[1].getActivityLabel());
    assertEquals(102, read.arrows[0].targetActivityInstanceId);
    assertEquals("12", NameValueSet.convertFromByteArray(read.dataSet.value).get("amount").ve.value);

    read.state = 8;
    read.owners = "ann";
    read.activities[1].setState(5);
    // An empty arrow array on update removes the stored arrows, as the zero length below shows.
    read.arrows = new ArrowInstanceStruct[0];
    read.dataSet = dataSet(104, "amount", "13", 2);
    db.updateProcessInstance(read);

    ProcessInstanceStruct updated = db.getProcessInstanceStruct(100);
    assertEquals(8, updated.state);
    assertEquals(5, updated.activities[1].getState());
    assertEquals(0, updated.arrows.length);
    assertEquals("13", NameValueSet.convertFromByteArray(updated.dataSet.value).get("amount").ve.value);
    // Owners "bob, ann" became "ann", leaving one owner row, so the update replaces the owner
    // rows.
    assertEquals(1, db.estimateCount("ProcessInstanceOwner", new CriteriaStruct[0]));
    assertArrayEquals(new long[] {100}, db.getClosedProcessInstanceIds(7));

    db.deleteProcessInstance(100);
    assertNull(db.getProcessInstanceStruct(100));
  }

  /** The work list query as the list code builds it: a filter, a start key and a batch size. */
  @Test
  public void listViewQueryHonoursCriteriaStartKeyAndLimit() throws Exception {
    ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
    pds.processDefinitionId = 7;
    pds.label = "Orders";
    pds.title = "ORD";
    db.createProcessDefinition(pds);
    db.createProcessInstance(instance(100, "Order 1", "bob"));
    WorkItemStruct template = new WorkItemStruct();
    template.activityInstanceId = 102;
    template.processInstanceId = 100;
    template.state = 3;
    template.label = "Check";
    // The template is copied into four work items, pairing ids and responsibles by index.
    db.createWorkItem(template, new String[] {"201", "202", "203", "204"}, new String[] {"bob", "ann", "bob", "bob"});
    // Item 204 now has state 16 and is dropped by the "!=" criterion, leaving bob with 201 and
    // 203.
    db.setWorkItemState(204, 16);

    String[] project = {"WorkItemListView.LfWorkItemId AS LfWorkItemId",
        "WorkItemListView.LfWorkItemResponsible AS LfWorkItemResponsible",
        "WorkItemListView.LfProcessDefinitionIdentifier AS LfProcessDefinitionIdentifier"};
    // Criteria values are SQL literals, so the string value carries its own quotes.
    CriteriaStruct[] where = {new CriteriaStruct("WorkItemListView.LfWorkItemResponsible", "=", "'bob'"),
        new CriteriaStruct("WorkItemListView.LfWorkItemState", "!=", "16")};
    OrderByStruct[] order = {new OrderByStruct("WorkItemListView.LfWorkItemId", true)};

    // Start key -1 means from the beginning, and limit 1 returns only the first row. Column names
    // come from the AS aliases.
    IteratorSet first = db.getIteratorValues("WorkItemListView", project, -1, 1, order, where);
    assertEquals(1, first.rows.length);
    assertEquals("201", first.rows[0][0].value);
    assertEquals(4, first.rows[0][0].type);
    // The identifier column carries the definition's title "ORD", not its label.
    assertEquals("ORD", first.rows[0][2].value);
    assertEquals("LfWorkItemId", first.names[0]);

    // Start key 202 returns rows after it in sort order. Only 203 qualifies, so the key need not
    // be a row of the result.
    IteratorSet next = db.getIteratorValues("WorkItemListView", project, 202, 10, order, where);
    assertEquals(1, next.rows.length);
    assertEquals("203", next.rows[0][0].value);
    // The count ignores start key and limit: 201 and 203.
    assertEquals(2, db.estimateCount("WorkItemListView", where));

    Vector udaWhere = new Vector();
    // Appends the value criteria for alias UdaValues0. The responsible filter goes in front, and
    // the state filter is left out.
    new UdaFilterUtil().getUdaDBSelects(FilterEnum.MyWorkItems, "UdaValues0",
        new UdaSelectElement("amount", 2, ">", "10"), udaWhere);
    udaWhere.add(0, where[0]);
    IteratorSet byUda = db.getIteratorValues("WorkItemListView,UdaValues UdaValues0", project, -1, -1, order,
        (CriteriaStruct[]) udaWhere.toArray(new CriteriaStruct[0]));
    // Bob's 201, 203 and 204 all pass, since each instance's amount of 12 is above 10.
    assertEquals(3, byUda.rows.length);
  }

  /** The iterator's last group takes the rows whose sort field is null with "ORIS NULL". */
  @Test
  public void nullGroupJoinsTheLastRangeOnly() throws Exception {
    db.createProcessInstance(instance(100, "b", "bob"));
    db.createProcessInstance(instance(101, null, "bob"));
    db.createProcessInstance(instance(102, "z", "bob"));
    // "b" is in range and "z" is not. The null label joins only through the ORIS criterion.
    CriteriaStruct[] where = {new CriteriaStruct("ProcessInstance.label", ">=", "'a'"),
        new CriteriaStruct("ProcessInstance.label", "<=", "'c'"),
        new CriteriaStruct("ProcessInstance.label", "ORIS", "NULL")};
    IteratorSet rows = db.getIteratorValues("ProcessInstance", new String[] {"processInstanceId"}, -1, -1,
        new OrderByStruct[] {new OrderByStruct("ProcessInstance.label", true)}, where);
    assertEquals(2, rows.rows.length);
    // The null label sorts ahead of "b" in ascending order.
    assertEquals("101", rows.rows[0][0].value);
    assertEquals("100", rows.rows[1][0].value);
  }

  @Test
  public void idReservationsAreDisjoint() throws Exception {
    long a = db.reserveObjectIds(DbObjectTypeEnum.ArrowType, 20);
    // A null type still reserves ids from the same pool, so the two blocks must not overlap.
    long b = db.reserveObjectIds(null, 5);
    long c = db.getNextObjectId(DbObjectTypeEnum.WorkItem);
    assertTrue(b >= a + 20 || a >= b + 5);
    // A single next id comes after both reserved blocks.
    assertTrue(c >= Math.max(a + 20, b + 5));
    try {
      // Reserving zero ids fails with 14711.
      db.reserveObjectIds(DbObjectTypeEnum.History, 0);
      fail();
    } catch (DbOperationFailed e) {
      assertEquals(14711, e.getErrorCode());
    }
  }

  /** A new major version becomes the latest of its name, a published one the published. */
  @Test
  public void versionRecordFollowsTheDefinitions() throws Exception {
    ProcessDefinitionStruct v1 = new ProcessDefinitionStruct();
    v1.processDefinitionId = 7;
    v1.label = "Orders";
    v1.majorVersion = 1;
    db.createProcessDefinition(v1);
    ProcessDefinitionVersionStruct pdvs = db.getProcessDefinitionVersionStruct("Orders");
    // There is no version record yet, so -1 is returned even though the definition exists.
    assertEquals(-1, db.getPDMajorVersionWithLock("Orders"));
    // The caller fills in the record and creates it.
    pdvs.latestProcessDefinitionId = 7;
    pdvs.latestMajorVersion = 1;
    db.createProcessDefinitionVersion(pdvs, "Orders");

    // Version 2 is the stored version 1, read back and saved under a new id.
    ProcessDefinitionStruct v2 = db.getProcessDefinition(7);
    v2.processDefinitionId = 8;
    v2.majorVersion = 2;
    db.createProcessDefinition(v2);
    // Per the assertions below, state 1 makes definition 8 the published one.
    db.updatePFState(DbObjectTypeEnum.ProcessDefinition, 8, 1);

    assertEquals(2, db.getPDMajorVersionWithLock("Orders"));
    pdvs = db.getProcessDefinitionVersionStruct("Orders");
    assertEquals(8, pdvs.latestProcessDefinitionId);
    assertEquals(8, pdvs.publishedProcessDefinitionId);

    // Deleting 8 puts latest back to 7 and clears published to -1.
    db.deleteProcessDefinition(8);
    pdvs = db.getProcessDefinitionVersionStruct("Orders");
    assertEquals(7, pdvs.latestProcessDefinitionId);
    assertEquals(-1, pdvs.publishedProcessDefinitionId);
  }

  @Test
  public void missingWorkItemFailsWithRetrieveCode() throws Exception {
    try {
      // An unknown work item id fails with 14708 instead of returning null.
      db.getWorkItemWIId(999);
      fail();
    } catch (DbOperationFailed e) {
      assertEquals(14708, e.getErrorCode());
    }
  }

  /**
   * Every instance belongs to definition 7 with state 7, and its data set is keyed by its own id.
   */
  private static ProcessInstanceStruct instance(long id, String label, String owners) throws Exception {
    ProcessInstanceStruct pis = new ProcessInstanceStruct();
    pis.processInstanceId = id;
    pis.processDefinitionId = 7;
    pis.state = 7;
    pis.label = label;
    pis.initiator = "bob";
    pis.owners = owners;
    pis.dataSet = dataSet(id, "amount", "12", 2);
    return pis;
  }

  private static DataSetInstanceStruct dataSet(long id, String name, String value, int type) throws Exception {
    NameValueSet nvs = new NameValueSet();
    nvs.add(name, value, type, 0, null);
    DataSetInstanceStruct ds = new DataSetInstanceStruct();
    ds.instanceId = id;
    ds.value = NameValueSet.convertToByteArray(nvs);
    return ds;
  }

  private static ActivityInstanceStruct activity(long id, long typeId, String label) {
    ActivityInstanceStruct ai = new ActivityInstanceStruct();
    ai.setActivityInstanceId(id);
    ai.setTypeId(typeId);
    ai.setActivityLabel(label);
    return ai;
  }
}
