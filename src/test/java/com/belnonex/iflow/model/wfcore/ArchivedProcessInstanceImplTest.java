package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.iflow.common.server.archiving.ArchivedProcInstStruct;
import com.belnonex.iflow.common.server.archiving.ProcessInstance;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.model.util.IflowEnumeration;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.AttachmentRef;
import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ProcessInstancePD;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;

import java.util.Hashtable;

import org.junit.Test;

public class ArchivedProcessInstanceImplTest {

  /**
   * An instance archived as XML opens without a server: its nodes come back with their kinds,
   * names and states, its data items with value and type, its attachments by either reader.
   */
  @Test
  public void opensArchivedInstanceAndReadsNodesDataAndAttachments() throws Exception {
    // The session is new and never signed in, so everything read below comes from the archive XML
    // alone.
    ArchivedProcessInstanceImpl pi = new ArchivedProcessInstanceImpl(archiveXml(), new WFSessionImpl());

    assertEquals(100, pi.getId());
    assertEquals("Order 7", pi.getName());
    NodeInstance[] nodes = pi.getNodeInstances();
    // There is one node instance per activity instance. Its class follows the definition's type
    // id: 0 start, 2 activity, 11 remote sub-process, 1 exit.
    assertEquals(4, nodes.length);
    assertTrue(nodes[0] instanceof StartNodeInstanceImpl);
    assertTrue(nodes[1] instanceof ActivityNodeInstanceImpl);
    // This compares the exact class rather than using instanceof, so a type 11 node must come back
    // as the plain NodeInstanceImpl and not a subclass.
    assertEquals(NodeInstanceImpl.class, nodes[2].getClass()); // remote sub-process
    assertTrue(nodes[3] instanceof ExitNodeInstanceImpl);
    assertEquals("Check", nodes[1].getName());
    assertEquals(5, nodes[1].getState());
    // Arrow instance 200 leaves activity instance 110 (the Start), so it is found under that
    // source id and carries its own label.
    assertEquals("go", pi.getOutArrowInstances(110)[0].getName());

    DataItem amount = pi.getDataItem("amount");
    assertEquals("5", amount.getValue());
    // Data type 2 in the name-value set reads back as "INTEGER", while the value stays the string
    // "5".
    assertEquals("INTEGER", amount.getType());
    // Both entries of the data set, amount and note, are counted.
    assertEquals(2, pi.getDataItems().length);

    AttachmentRef[] attachments = pi.getAttachments();
    assertEquals(1, attachments.length);
    // Both readers return the one attachment built from the struct "contract" -> "/docs/c.pdf".
    assertEquals("/docs/c.pdf", attachments[0].getPath());
    assertEquals("contract", pi.getProcessAttachments()[0].getName());
  }

  /** The history is read from the archive, each row with the history id and the fields asked. */
  @Test
  public void historyRowsHoldTheIdAndTheRequestedFields() throws Exception {
    ArchivedProcessInstanceImpl pi = new ArchivedProcessInstanceImpl(archiveXml(), new WFSessionImpl());

    IflowEnumeration rows = pi.getHistory(new int[] {5, 6});
    Hashtable first = (Hashtable) rows.nextElement();
    // There are three keys: 0 holds the history id, and each requested field id holds its value (5
    // the event type, 6 the responsible).
    assertEquals(3, first.size());
    // The id comes back as a Long, so an Integer 1 would not be equal to it.
    assertEquals(Long.valueOf(1), first.get(0));
    assertEquals("__Start", first.get(5));
    assertEquals("ann", first.get(6));
    // Two history rows were archived, so a second one follows.
    assertTrue(rows.hasMoreElements());
  }

  /** An archived instance cannot change: a state change is refused with 19209. */
  @Test
  public void refusesToStart() throws Exception {
    ArchivedProcessInstanceImpl pi = new ArchivedProcessInstanceImpl(archiveXml(), new WFSessionImpl());
    try {
      pi.start();
      fail();
    } catch (ModelException e) {
      assertEquals(19209, e.getErrorCode());
    }
  }

  private static String archiveXml() throws Exception {
    ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
    pds.processDefinitionId = 1;
    pds.label = "Order";
    pds.activityDefinitions = new ActivityDefinitionStruct[] {
        node(10, 0, "Start"), node(11, 2, "Check"), node(12, 11, "Remote"), node(13, 1, "End")};
    pds.arrowDefinitions = new ArrowDefinitionStruct[] {arrow(20, 10, 11)};

    ProcessInstanceStruct pis = new ProcessInstanceStruct();
    pis.processInstanceId = 100;
    pis.processDefinitionId = 1;
    pis.state = 5;
    pis.label = "Order 7";
    pis.title = "Order";
    pis.description = "";
    pis.owners = "ann";
    pis.initiator = "ann";
    ProcessInstancePD pd = new ProcessInstancePD();
    pd.attachments = set(new NameValueStruct("contract", "/docs/c.pdf", 1));
    // The instance carries its attachments as the byte form of a ProcessInstancePD.
    pis.attachments = ProcessInstancePD.convertProcessInstancePDToByteArray(pd);
    ArrowInstanceStruct go = new ArrowInstanceStruct();
    go.arrowInstanceId = 200;
    go.arrowDefinitionId = 20;
    // 110 and 111 are the instance ids of Start and Check, matching arrow definition 20 from 10 to
    // 11.
    go.srcActivityInstanceId = 110;
    go.targetActivityInstanceId = 111;
    go.label = "go";
    pis.arrows = new ArrowInstanceStruct[] {go};
    pis.activities = new ActivityInstanceStruct[] {
        activity(110, 10), activity(111, 11), activity(112, 12), activity(113, 13)};
    pis.dataSet = new DataSetInstanceStruct();
    pis.dataSet.value = NameValueSet.convertToByteArray(
        set(new NameValueStruct("amount", "5", 2), new NameValueStruct("note", "rush", 1)));
    pis.customFields = new NameValueStruct[0];
    HistoryStruct[] history = {history(1), history(2)};
    return ProcessInstance.convertToXML(new ArchivedProcInstStruct(pis, pds, history, new TimedEvent[0]));
  }

  private static ActivityDefinitionStruct node(long id, long type, String label) {
    ActivityDefinitionStruct ads = new ActivityDefinitionStruct();
    ads.activityDefinitionId = id;
    ads.activityTypeId = type;
    ads.label = label;
    ads.timerDefinitions = new ActivityTimerDefinitionStruct[0];
    return ads;
  }

  private static ArrowDefinitionStruct arrow(long id, long src, long target) {
    ArrowDefinitionStruct a = new ArrowDefinitionStruct();
    a.arrowDefinitionId = id;
    a.srcActivityDefinitionId = src;
    a.targetActivityDefinitionId = target;
    a.label = "go";
    return a;
  }

  private static ActivityInstanceStruct activity(long id, long defId) {
    ActivityInstanceStruct ais = new ActivityInstanceStruct();
    ais.setActivityInstanceId(id);
    ais.setActivityDefinitionId(defId);
    ais.setState(5);
    ais.setAttachments(new byte[0]);
    ais.setPrivateData(new byte[0]);
    ais.setDataSet(new DataSetInstanceStruct());
    ais.getDataSet().value = new byte[0];
    ais.setCustomFields(new NameValueStruct[0]);
    ais.setTimers(new TimerInstanceStruct[0]);
    return ais;
  }

  /**
   * The rows differ only in their id; everything else is the same for every row.
   */
  private static HistoryStruct history(long id) {
    HistoryStruct h = new HistoryStruct();
    h.historyId = id;
    h.eventType = "__Start";
    h.responsible = "ann";
    h.eventData = new byte[0];
    h.producerType = DbObjectTypeEnum.ProcessType;
    h.processInstanceId = 100;
    return h;
  }

  private static NameValueSet set(NameValueStruct... entries) throws Exception {
    NameValueSet nvs = new NameValueSet();
    for (NameValueStruct e : entries) nvs.add(e);
    return nvs;
  }
}
