package com.belnonex.iflow.serveree.impl.timerfactoryimpl;

import static org.junit.Assert.*;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.privatedata.timers.ActivityTimer;
import com.belnonex.iflow.common.server.privatedata.timers.TimerTaskSpec;
import com.belnonex.iflow.common.server.privatedata.timers.TimerTimeSpec;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.server.impl.timerfactoryimpl.TimedEvent;
import com.belnonex.iflow.serveree.impl.metamodel.EventSet;
import com.belnonex.iflow.serveree.impl.metamodel.TWFEvent;

import org.junit.Test;

/** When timers fire, from their time type and value (a number or a data item). */
public class ActivityTimerTypeTest {

  /**
   * wait holds 5000 and empty holds an empty value; both are looked up when a timer's time names a
   * data item.
   */
  private static final NameValueStruct[] DATA = {new NameValueStruct("wait", "5000", 4),
      new NameValueStruct("empty", "", 4)};

  /**
   * The time spec is turned into the XML that the timer type reads; the timer has no tasks.
   */
  static ActivityTimerDefinitionStruct timer(int type, String time) throws Exception {
    ActivityTimer at = new ActivityTimer();
    at.setTimeSpec(new TimerTimeSpec(time, type));
    at.setTaskSpecs(new TimerTaskSpec[0]);
    ActivityTimerDefinitionStruct atds = new ActivityTimerDefinitionStruct();
    atds.label = "t";
    atds.timerData = ActivityTimer.convertATToXML(at);
    return atds;
  }

  @Test
  public void timeTypesAndDataItems() throws Exception {
    ActivityTimerType tt = new ActivityTimerType();
    long before = System.currentTimeMillis();
    // Type 1 takes the number as it stands: 1234.
    assertEquals(1234L, tt.resolveTimerTime(timer(1, "1234"), DATA).realTimeInMillis);
    // Type 2 names a data item: wait gives 5000, due 5000 ms after now and repeating every 5000
    // ms.
    TimedEvent every = tt.resolveTimerTime(timer(2, "wait"), DATA);
    assertTrue(every.realTimeInMillis >= before + 5000);
    assertEquals(5000L, every.deltaTimeInMillis);
    // 36000000 ms is ten hours; the due time falls after now and within the next 24 hours.
    long atTen = tt.resolveTimerTime(timer(4, "36000000"), DATA).realTimeInMillis;
    assertTrue(atTen > before && atTen <= before + 24L * 3600 * 1000);
    // A delay node may have a timer without a time; an activity may not.
    assertNull(tt.resolveTimerTime(timer(0, "empty"), DATA, "DelayNode"));
    // An empty item, an item that does not exist and a negative number each fail with 20011 for
    // type 0.
    String[] wrong = {"empty", "nosuchitem", "-5"};
    for (int i = 0; i < wrong.length; i++) {
      try {
        tt.resolveTimerTime(timer(0, wrong[i]), DATA);
        fail(wrong[i]);
      } catch (ServerOperationFailed e) {
        assertEquals(20011, e.getErrorCode());
      }
    }
  }

  @Test
  public void repeatingTimersCountFromWhenTheyWereDueOrFromWhenTheyFired() throws Exception {
    ActivityTimerType tt = new ActivityTimerType();
    TWFEvent fired = new TWFEvent();
    long now = System.currentTimeMillis();
    // The timer fired 500 ms ago.
    fired.timeStamp = now - 500;
    // Type 2 counts from when the timer fired: now - 500 + 1000 = now + 500.
    assertEquals(now + 500, tt.resolveTimerTask(timer(2, "1000"), DATA, fired, new EventSet()).realTimeInMillis);
    // Type 3 counts from when it is resolved, so the result is at least now + 1000.
    assertTrue(tt.resolveTimerTask(timer(3, "1000"), DATA, fired, new EventSet()).realTimeInMillis >= now + 1000);
    // Type 0 does not repeat, so there is no next run.
    assertNull(tt.resolveTimerTask(timer(0, "1000"), DATA, fired, new EventSet()));
  }
}
