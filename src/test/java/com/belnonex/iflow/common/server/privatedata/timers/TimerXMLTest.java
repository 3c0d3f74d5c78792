package com.belnonex.iflow.common.server.privatedata.timers;

import static org.junit.Assert.*;

import com.belnonex.iflow.common.server.privatedata.PrivateDataException;
import org.junit.Test;

public class TimerXMLTest {

  @Test
  public void activityTimerKeepsTimeAndTasksInOrder() throws Exception {
    ActivityTimer at = new ActivityTimer();
    at.setTimeSpec(new TimerTimeSpec("3600000", 2));
    ScriptTimerTaskSpec stt = new ScriptTimerTaskSpec();
    // The script holds '<', "&&", quotes, a newline and non-ASCII text, and must read back
    // unchanged after XML escaping.
    stt.setScript("if (a < b && c) {\n  x = \"\u4e0b\u8f09\";\n}");
    SendMailTimerTaskSpec smt = new SendMailTimerTaskSpec();
    smt.setMailTo("bob");
    // CR LF line ends must survive as well.
    smt.setMailBody("line 1\r\nline 2 \u958b\u653e");
    EscalateTimerTaskSpec ett = new EscalateTimerTaskSpec();
    ett.setNameList("ann,bob");
    ExecuteJavaActionSetTimerTaskSpec jts = new ExecuteJavaActionSetTimerTaskSpec();
    // Markup inside a field must come back as the same text, not as nested elements.
    jts.setJavaActionSetField("<JavaActionSet><JavaAction name=\"a\"/></JavaActionSet>");
    CompleteTimerTaskSpec ctt = new CompleteTimerTaskSpec();
    ctt.setVotingChoiceField("approve");
    // The task order is kept, so the specs below are read and cast by position.
    at.setTaskSpecs(new TimerTaskSpec[] {stt, smt, ett, jts, ctt});

    ActivityTimer back = ActivityTimer.convertATFromXML(ActivityTimer.convertATToXML(at));

    assertEquals("3600000", back.getTimeSpec().getTimeInterval());
    assertEquals(2, back.getTimeSpec().getTimerType());
    TimerTaskSpec[] specs = back.getTaskSpecs();
    assertEquals(5, specs.length);
    assertEquals(stt.getScript(), ((ScriptTimerTaskSpec) specs[0]).getScript());
    SendMailTimerTaskSpec mail = (SendMailTimerTaskSpec) specs[1];
    assertEquals("bob", mail.getMailTo());
    assertEquals(smt.getMailBody(), mail.getMailBody());
    // Fields never set come back null, not as empty strings.
    assertNull(mail.getCCTo());
    assertEquals("ann,bob", ((EscalateTimerTaskSpec) specs[2]).getNameList());
    assertNull(((EscalateTimerTaskSpec) specs[2]).getGroupList());
    assertEquals(jts.getJavaActionSetField(), ((ExecuteJavaActionSetTimerTaskSpec) specs[3]).getJavaActionSetField());
    assertEquals("approve", ((CompleteTimerTaskSpec) specs[4]).getVotingChoiceField());
  }

  @Test
  public void rejectsAnotherTimersXmlAndUnknownTasks() throws Exception {
    ProcessTimer pt = new ProcessTimer();
    pt.setTimeSpec(new TimerTimeSpec("5000", 0));
    String ptXml = ProcessTimer.convertPTToXML(pt);
    // A timer with no tasks reads back as an empty array, not null.
    assertEquals(0, ProcessTimer.convertPTFromXML(ptXml).getTaskSpecs().length);
    try {
      // Process timer XML given to the activity reader fails with 10103.
      ActivityTimer.convertATFromXML(ptXml);
      fail();
    } catch (PrivateDataException e) {
      assertEquals(10103, e.getErrorCode());
    }
    try {
      // An unknown task element fails with 10107 instead of being skipped.
      ProcessTimer.convertPTFromXML("<PROCESSTIMER><FAXTASK/></PROCESSTIMER>");
      fail();
    } catch (PrivateDataException e) {
      assertEquals(10107, e.getErrorCode());
    }
  }
}
