package com.belnonex.iflow.dbadapter.dataobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProcessDefinitionStructTest {

  /** Renumbering a plan and then its instance keeps every reference between them. */
  @Test
  public void renumberedPlanAndInstanceStayLinked() throws Exception {
    ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
    pds.processDefinitionId = 1;
    pds.activityDefinitions = new ActivityDefinitionStruct[] {activity(10), activity(11)};
    ArrowDefinitionStruct arrow = new ArrowDefinitionStruct();
    arrow.arrowDefinitionId = 20;
    arrow.srcActivityDefinitionId = 10;
    arrow.targetActivityDefinitionId = 11;
    pds.arrowDefinitions = new ArrowDefinitionStruct[] {arrow};
    // The clone keeps the old ids. The last assertion shows renumbering left its first activity at
    // 10.
    ProcessDefinitionStruct saved = pds.cloneStruct();
    assertTrue(pds.equalsContent(saved));

    ProcessInstanceStruct pis = new ProcessInstanceStruct();
    pis.processDefinitionId = 1;
    ActivityInstanceStruct ais = new ActivityInstanceStruct();
    ais.setActivityDefinitionId(11);
    pis.activities = new ActivityInstanceStruct[] {ais};
    ArrowInstanceStruct arrowInst = new ArrowInstanceStruct();
    arrowInst.arrowDefinitionId = 20;
    pis.arrows = new ArrowInstanceStruct[] {arrowInst};

    // The same old id always gets the same new id, counting up from 100. This is what lets the
    // instance pass reach the numbers the plan pass chose.
    IdAllocator ids = new IdAllocator() {
      private final Map<Long, Long> map = new HashMap<>();
      private long next = 100;

      public long getUniqueId() {
        return next++;
      }

      public long getNewId(long oldId) {
        return map.computeIfAbsent(oldId, k -> getUniqueId());
      }
    };
    pds.changeDefinitionIds(ids);
    // The plan is renumbered first and the instance second, with one shared allocator, so both
    // passes see the same map.
    pis.updateDefinitionIds(ids);

    assertFalse(pds.equalsContent(saved));
    // The arrow object is the one held by the plan, so its ends were changed in place to follow
    // the renumbered activities.
    assertEquals(pds.activityDefinitions[0].activityDefinitionId, arrow.srcActivityDefinitionId);
    assertEquals(pds.activityDefinitions[1].activityDefinitionId, arrow.targetActivityDefinitionId);
    assertEquals(pds.processDefinitionId, pds.activityDefinitions[1].processDefinitionId);
    assertEquals(pds.processDefinitionId, pis.processDefinitionId);
    assertEquals(pds.activityDefinitions[1].activityDefinitionId, ais.getActivityDefinitionId());
    assertEquals(arrow.arrowDefinitionId, arrowInst.arrowDefinitionId);
    assertEquals(10, saved.activityDefinitions[0].activityDefinitionId);
  }

  private static ActivityDefinitionStruct activity(long id) {
    ActivityDefinitionStruct ads = new ActivityDefinitionStruct();
    ads.activityDefinitionId = id;
    return ads;
  }
}
