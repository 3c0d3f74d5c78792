package com.belnonex.iflow.common.server.archiving;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnonex.iflow.common.server.privatedata.instancepd.AndJoinIPD;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.HistoryStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.server.impl.common.NameValueSet;
import com.belnonex.iflow.server.impl.metamodel.instancedata.ProcessInstancePD;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

public class ProcessInstanceArchiveTest {

  /**
   * One millisecond value, used for every entry of type 9.
   */
  private static final String DAY = "1700000000000";

  /**
   * An instance archived with its plan, history and unhandled timer events comes back from the
   * XML with every value and type, and archiving it again gives the same XML.
   */
  @Test
  public void archiveRoundTripKeepsEverything() throws Exception {
    ProcessDefinitionStruct pds = plan();
    ProcessInstanceStruct pis = new ProcessInstanceStruct();
    pis.processInstanceId = 100;
    pis.processDefinitionId = 1;
    // A negative id must survive the XML unchanged.
    pis.parentId = -1;
    pis.state = 7;
    pis.priority = 2;
    pis.initiator = "ann";
    pis.createdTime = 1699999999999L;
    pis.label = "Order 7";
    pis.title = "Order";
    // A line break in a text field must survive the XML.
    pis.description = "two\nlines";
    // A space inside an owner name and the comma between owners must both come back unchanged.
    pis.owners = "John Smith,ann";
    ProcessInstancePD pd = new ProcessInstancePD();
    // Instance attachments are stored as a serialized ProcessInstancePD, not as a plain
    // NameValueSet.
    pd.attachments = set(nv("contract", "/docs/c.pdf", 1), nv("signed", DAY, 9));
    pis.attachments = ProcessInstancePD.convertProcessInstancePDToByteArray(pd);
    ArrowInstanceStruct arrow = new ArrowInstanceStruct();
    arrow.arrowInstanceId = 200;
    arrow.arrowDefinitionId = 20;
    arrow.state = 1;
    arrow.srcActivityInstanceId = 110;
    arrow.targetActivityInstanceId = 111;
    arrow.label = "go";
    pis.arrows = new ArrowInstanceStruct[] {arrow};
    ActivityInstanceStruct task = activity(111, 11, 3);
    task.setDueDateExpirationTime(1700000500000L);
    task.setAttachments(NameValueSet.convertToByteArray(set(nv("memo", "/m.txt", 1))));
    task.getDataSet().value = NameValueSet.convertToByteArray(set(nv("due", DAY, 9)));
    // Custom fields of both value types must come back with their types.
    task.setCustomFields(new NameValueStruct[] {nv("score", "5", 2), nv("when", DAY, 9)});
    ActivityInstanceStruct join = activity(112, 12, 3);
    AndJoinIPD ipd = new AndJoinIPD();
    // 200 is the arrow instance above, which enters the join.
    ipd.addHandled(200);
    // Join private data is its XML as UTF-8 bytes; the round trip compares its handled arrows.
    join.setPrivateData(AndJoinIPD.convertToXML(ipd).getBytes("UTF-8"));
    // Order matters: the checks below read index 1 as the task and index 2 as the join.
    pis.activities = new ActivityInstanceStruct[] {activity(110, 10, 5), task, join, activity(113, 13, 0)};
    pis.dataSet = new DataSetInstanceStruct();
    pis.dataSet.instanceId = 100;
    // One entry of each value type, so every type is written and read back.
    pis.dataSet.value = NameValueSet.convertToByteArray(set(nv("amount", "5", 2), nv("start", DAY, 9),
        nv("paid", "true", 0), nv("rate", "1.5", 3), nv("big", "12345678901", 4), nv("price", "10.25", 8)));
    pis.customFields = new NameValueStruct[] {nv("prio", "5", 2), nv("deadline", DAY, 9), nv("note", "x", 1)};
    Properties returned = new Properties();
    returned.setProperty("amount", "7");
    // History ids are 2 then 1 and come back as id 1 first, so the serialized Properties ends up
    // at index 1.
    HistoryStruct[] history = {history(2, 0, serialized(returned)), history(1, 1, new byte[0])};
    // Timer 300 belongs to the process (producer 100) and 301 to the task (111); the archive must
    // return 301 on the task's timers.
    TimedEvent[] timers = {timer(300, 31, 100), timer(301, 30, 111)};

    String xml = ProcessInstance.convertToXML(new ArchivedProcInstStruct(pis, pds, history, timers));
    ArchivedProcInstStruct back = ProcessInstance.convertFromXML(xml);
    // Archiving the restored struct must give identical XML, so no field may be dropped or
    // reformatted.
    assertEquals(xml, ProcessInstance.convertToXML(back));

    assertTrue(pds.equalsContent(back.getProcessDefinitionStruct()));
    ProcessInstanceStruct pis2 = back.getProcessInstanceStruct();
    assertEquals("John Smith,ann", pis2.owners);
    assertEquals("two\nlines", pis2.description);
    assertEquals(asSet(pis.customFields), asSet(pis2.customFields));
    assertEquals(asSet(NameValueSet.convertFromByteArray(pis.dataSet.value).getAll()),
        asSet(NameValueSet.convertFromByteArray(pis2.dataSet.value).getAll()));
    assertEquals(asSet(pd.attachments.getAll()),
        asSet(ProcessInstancePD.convertProcessInstancePDFromByteArray(pis2.attachments).attachments.getAll()));
    ActivityInstanceStruct task2 = pis2.activities[1];
    assertEquals(1700000500000L, task2.getDueDateExpirationTime());
    assertEquals(asSet(nv("memo", "/m.txt", 1)), asSet(NameValueSet.convertFromByteArray(task2.getAttachments()).getAll()));
    assertEquals(asSet(nv("due", DAY, 9)), asSet(NameValueSet.convertFromByteArray(task2.getDataSet().value).getAll()));
    assertEquals(asSet(task.getCustomFields()), asSet(task2.getCustomFields()));
    // The timer event is attached to its activity instance by producer id.
    assertEquals(301, task2.getTimers()[0].timerInstanceId);
    AndJoinIPD ipd2 = (AndJoinIPD) AndJoinIPD.convertFromXML(new String(pis2.activities[2].getPrivateData(), "UTF-8"));
    assertEquals(ipd.arrowsHandled, ipd2.arrowsHandled);

    HistoryStruct[] history2 = back.getHistory();
    assertEquals(1, history2[0].historyId);
    assertArrayEquals(history[0].eventData, history2[1].eventData);
    assertEquals(0, history2[0].eventData.length);
    // A consumerType left unset must come back as null.
    assertNull(history2[1].consumerType);
    Set<Long> timerIds = new HashSet<>();
    for (TimedEvent t : back.getUnhandledTimerEvents()) timerIds.add(t.timerInstanceId);
    assertEquals(new HashSet<>(Arrays.asList(300L, 301L)), timerIds);
  }

  private static ProcessDefinitionStruct plan() {
    ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
    pds.processDefinitionId = 1;
    pds.label = "Order";
    // The <, && and CRLF check XML escaping and line ends in scripts.
    pds.initScript = "if (a < b && c)\r\n  go();";
    ActivityDefinitionStruct task = node(11, 2, "Check");
    task.role = "Clerk";
    // Raw bytes in an activity definition must survive as well.
    task.privateData = new byte[] {1, 2, 3};
    ActivityTimerDefinitionStruct timer = new ActivityTimerDefinitionStruct();
    timer.timerDefinitionId = 30;
    timer.isDueDate = true;
    task.timerDefinitions = new ActivityTimerDefinitionStruct[] {timer};
    // Node 12 has an empty label, which must not turn into a missing one.
    pds.activityDefinitions = new ActivityDefinitionStruct[] {node(10, 0, "Start"), task, node(12, 4, ""), node(13, 1, "End")};
    pds.arrowDefinitions = new ArrowDefinitionStruct[] {arrow(20, 10, 11), arrow(21, 11, 12), arrow(22, 12, 13)};
    // Only the first arrow carries a viewer script.
    pds.arrowDefinitions[0].viewerScript = "150,40";
    pds.dataset = new DataSetDefinitionStruct();
    pds.dataset.elements = new DataSetDefinitionElementStruct[] {new DataSetDefinitionElementStruct("amount", 2, "5")};
    pds.customFields = new NameValueStruct[] {nv("region", "EU", 1)};
    return pds;
  }

  private static ActivityDefinitionStruct node(long id, long type, String label) {
    ActivityDefinitionStruct ads = new ActivityDefinitionStruct();
    ads.activityDefinitionId = id;
    ads.activityTypeId = type;
    ads.label = label;
    // Positions follow the id: 10 at x 20, 11 at 170, 12 at 320, 13 at 470.
    ads.posX = (int) (id - 10) * 150 + 20;
    ads.posY = 60;
    ads.timerDefinitions = new ActivityTimerDefinitionStruct[0];
    return ads;
  }

  private static ArrowDefinitionStruct arrow(long id, long src, long target) {
    ArrowDefinitionStruct a = new ArrowDefinitionStruct();
    a.arrowDefinitionId = id;
    a.srcActivityDefinitionId = src;
    a.targetActivityDefinitionId = target;
    a.label = "a" + id;
    return a;
  }

  private static ActivityInstanceStruct activity(long id, long defId, int state) {
    ActivityInstanceStruct ais = new ActivityInstanceStruct();
    ais.setActivityInstanceId(id);
    ais.setActivityDefinitionId(defId);
    ais.setState(state);
    // Every field is set empty rather than null, so each one is written to the archive.
    ais.setAttachments(new byte[0]);
    ais.setPrivateData(new byte[0]);
    ais.setDataSet(new DataSetInstanceStruct());
    ais.getDataSet().instanceId = id;
    ais.getDataSet().value = new byte[0];
    ais.setCustomFields(new NameValueStruct[0]);
    ais.setTimers(new com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct[0]);
    return ais;
  }

  private static HistoryStruct history(long id, int handled, byte[] data) {
    HistoryStruct h = new HistoryStruct();
    h.historyId = id;
    h.isHandled = handled;
    h.eventData = data;
    h.eventType = "__Start";
    h.eventCode = 4;
    // Offsetting by the id keeps the timestamps distinct.
    h.timestamp = 1700000000000L + id;
    h.responsible = "ann";
    h.producerType = DbObjectTypeEnum.ProcessType;
    h.producerId = 100;
    h.processInstanceId = 100;
    return h;
  }

  private static TimedEvent timer(long id, long defId, long producer) {
    TimedEvent t = new TimedEvent();
    t.timerInstanceId = id;
    t.timerDefinitionId = defId;
    t.producerId = producer;
    t.processInstanceId = 100;
    t.realTimeInMillis = 1700000900000L;
    t.eventType = "__TimerEvent";
    t.responsible = Long.toString(producer);
    // Producer 100 is the process instance; any other producer is an activity.
    t.producerType = producer == 100 ? DbObjectTypeEnum.ProcessType : DbObjectTypeEnum.ActivityType;
    t.consumerType = DbObjectTypeEnum.TimerType;
    t.eventData = new byte[0];
    return t;
  }

  private static NameValueStruct nv(String name, String value, int type) {
    return new NameValueStruct(name, value, type);
  }

  private static NameValueSet set(NameValueStruct... entries) throws Exception {
    NameValueSet nvs = new NameValueSet();
    for (NameValueStruct e : entries) nvs.add(e);
    return nvs;
  }

  private static Set<NameValueStruct> asSet(NameValueStruct... entries) {
    // Compared as sets, so the order of the entries is not checked.
    return new HashSet<>(Arrays.asList(entries));
  }

  /**
   * Java-serialized bytes used as event data, which must come back byte for byte.
   */
  private static byte[] serialized(Object o) throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(bos);
    oos.writeObject(o);
    oos.close();
    return bos.toByteArray();
  }
}
