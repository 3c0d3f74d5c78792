package com.belnonex.iflow.model.wfcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belnonex.iflow.common.ProcessEditStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;
import com.belnonex.iflow.model.wfcore.ee.UserAgentProxyImpl;
import com.belnonex.iflow.server.impl.common.NameValueSet;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * Checks that StructerConverter replays one instance's edit on another instance.
 */
public class StructerConverterTest {

  /**
   * An edit of one instance (on the private, renumbered copy of its plan) is computed as a
   * difference and replayed on another instance of the same plan: the removed node and its
   * arrows, the changed arrow, the data items and the properties, matched by definition.
   */
  @Test
  public void replaysAnInstanceEditOnAnotherInstance() throws Exception {
    ProcessDefinitionStruct plan = plan();
    // privatePlan works on a clone, so its new ids never touch the plan struct.
    ProcessDefinitionProxy privatePlan = ProcessDefinitionProxy.makeArchivedProcessDefinition(plan.cloneStruct());
    ProcessDefinitionStruct renumbered = plan.cloneStruct();
    // The copy takes the new ids privatePlan hands out.
    renumbered.changeDefinitionIds(privatePlan);
    // Each old definition id, and the plan's 1, mapped to the new id privatePlan gives it.
    Hashtable oldToNew = new Hashtable();
    for (long id : new long[] {1, 10, 11, 12, 13, 20, 21, 22, 23})
      oldToNew.put(Long.valueOf(id), Long.valueOf(privatePlan.getNewId(id)));

    // The first instance has nodes 101 to 104 and arrows 201 to 204.
    ProcessInstanceStruct first = instance(100, "amount", "5", "note", "rush");
    ProcessInstanceStruct edited = first.cloneStruct();
    edited.updateDefinitionIds(privatePlan);
    // Drops node 103, the Review node of definition 12.
    edited.activities = new ActivityInstanceStruct[] {edited.activities[0], edited.activities[1], edited.activities[3]};
    // Keeps arrows 201 (definition 20) and 202 (definition 21) and drops the two arrows that touch
    // Review.
    edited.arrows = new ArrowInstanceStruct[] {edited.arrows[0], edited.arrows[1]};
    // The arrow of definition 21 is also listed in modifiedArrows by its old id.
    edited.arrows[1].label = "finish";
    // amount changes, approved is added and note is removed.
    edited.dataSet.value = data("amount", "9", "approved", "true");
    edited.title = "Big order";
    edited.priority = 16;
    ProcessEditStruct pes = new ProcessEditStruct();
    pes.procInstStruct = edited;
    pes.procDefStruct = renumbered;
    pes.processStructureModified = true;
    pes.dataSetModified = true;
    pes.timerIdMap = oldToNew;
    Vector modifiedArrows = new Vector();
    modifiedArrows.add(Long.valueOf(21));

    StructerConverter converter = new StructerConverter(pes, first, privatePlan, new UserAgentProxyImpl(null), modifiedArrows);
    // The second instance has nodes 301 to 304 and arrows 601 to 604.
    ProcessEditStruct replay = converter.getProcessEditStuct(instance(300, "amount", "7", "note", "slow"));

    ProcessInstanceStruct second = replay.procInstStruct;
    // 303 is the second instance's node of definition 12.
    assertArrayEquals(new long[] {303}, replay.deletedActivityId);
    assertEquals(3, second.activities.length);
    // The Exit node keeps its own instance id 304 and takes the new id of definition 13.
    assertEquals(304, second.activities[2].getActivityInstanceId());
    assertEquals(privatePlan.getNewId(13), second.activities[2].getActivityDefinitionId());
    assertEquals(2, second.arrows.length);
    ArrowInstanceStruct finish = second.arrows[1];
    // 602 is 300 * 2 + 2, the second instance's arrow of definition 21 from 302 to 304.
    assertEquals(602, finish.arrowInstanceId);
    assertEquals("finish", finish.label);
    assertEquals(privatePlan.getNewId(21), finish.arrowDefinitionId);
    assertEquals(302, finish.srcActivityInstanceId);
    assertEquals(304, finish.targetActivityInstanceId);
    NameValueSet items = NameValueSet.convertFromByteArray(second.dataSet.value);
    assertEquals("9", items.get("amount").ve.value);
    assertEquals("true", items.get("approved").ve.value);
    // An item removed in the edit is removed from the other instance too, not kept from its own
    // data.
    assertNull(items.get("note"));
    assertEquals("Big order", second.title);
    assertEquals(16, second.priority);
    // The label is not replayed, so the second instance keeps "order-300".
    assertEquals("order-300", second.label);
  }

  /** Start -> Task -> Exit, and Task -> Review -> Exit. */
  private static ProcessDefinitionStruct plan() {
    ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
    pds.processDefinitionId = 1;
    pds.label = "Order";
    pds.activityDefinitions = new ActivityDefinitionStruct[] {
        node(10, 0), node(11, 2), node(12, 2), node(13, 1)};
    pds.arrowDefinitions = new ArrowDefinitionStruct[] {
        arrow(20, 10, 11), arrow(21, 11, 13), arrow(22, 11, 12), arrow(23, 12, 13)};
    return pds;
  }

  /** An instance of the plan: node instances id+1..id+4, arrow instances id*2+1..id*2+4. */
  private static ProcessInstanceStruct instance(long id, String... data) throws Exception {
    ProcessInstanceStruct pis = new ProcessInstanceStruct();
    pis.processInstanceId = id;
    pis.processDefinitionId = 1;
    pis.label = "order-" + id;
    pis.title = "Order";
    pis.description = "";
    pis.priority = 8;
    pis.activities = new ActivityInstanceStruct[4];
    for (int i = 0; i < 4; i++) {
      pis.activities[i] = new ActivityInstanceStruct();
      // Node instance i has definition 10 + i, so the ids id + 1 to id + 4 match definitions 10 to
      // 13.
      pis.activities[i].setActivityInstanceId(id + 1 + i);
      pis.activities[i].setActivityDefinitionId(10 + i);
      pis.activities[i].setTimers(new TimerInstanceStruct[0]);
    }
    // Arrow instances follow arrow definitions 20 to 23 between the matching node instances, e.g.
    // id 100 gives 201 from 101 to 102.
    pis.arrows = new ArrowInstanceStruct[] {
        arrowInstance(id * 2 + 1, 20, id + 1, id + 2), arrowInstance(id * 2 + 2, 21, id + 2, id + 4),
        arrowInstance(id * 2 + 3, 22, id + 2, id + 3), arrowInstance(id * 2 + 4, 23, id + 3, id + 4)};
    pis.timers = new TimerInstanceStruct[0];
    pis.dataSet = new DataSetInstanceStruct();
    pis.dataSet.value = data(data);
    pis.customFields = new NameValueStruct[0];
    return pis;
  }

  private static byte[] data(String... namesAndValues) throws Exception {
    NameValueSet nvs = new NameValueSet();
    // Takes names and values in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
    // last name.
    for (int i = 0; i < namesAndValues.length; i += 2)
      nvs.add(new NameValueStruct(namesAndValues[i], namesAndValues[i + 1], 1));
    return NameValueSet.convertToByteArray(nvs);
  }

  private static ActivityDefinitionStruct node(long id, long type) {
    ActivityDefinitionStruct ads = new ActivityDefinitionStruct();
    ads.activityDefinitionId = id;
    ads.activityTypeId = type;
    ads.label = "n" + id;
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

  private static ArrowInstanceStruct arrowInstance(long id, long defId, long src, long target) {
    ArrowInstanceStruct a = new ArrowInstanceStruct();
    a.arrowInstanceId = id;
    a.arrowDefinitionId = defId;
    a.srcActivityInstanceId = src;
    a.targetActivityInstanceId = target;
    a.label = "a" + defId;
    return a;
  }
}
