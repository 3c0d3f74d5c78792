package com.belnonex.iflow.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SVGGeneratorTest {

  /**
   * A plan is drawn with its nodes, labelled arrows, role and timer clock; an instance adds the
   * state colours of its nodes and colours a fired timer's clock.
   */
  @Test
  public void drawsPlanAndInstanceStates() throws Exception {
    ActivityDefinitionStruct task = node(11, 2, "Check");
    task.role = "Clerk";
    ActivityTimerDefinitionStruct timer = new ActivityTimerDefinitionStruct();
    timer.timerDefinitionId = 30;
    task.timerDefinitions = new ActivityTimerDefinitionStruct[] {timer};
    ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
    pds.activityDefinitions = new ActivityDefinitionStruct[] {node(10, 0, "Start"), task, node(12, 4, ""), node(13, 1, "End")};
    pds.arrowDefinitions = new ArrowDefinitionStruct[] {arrow(10, 11, "go"), arrow(11, 12, "done"), arrow(12, 13, "")};
    pds.arrowDefinitions[0].viewerScript = "100,20";

    Document plan = DOMUtils.convertStringToDocument(new SVGGenerator(pds).getSVG());
    assertEquals("svg", plan.getDocumentElement().getTagName());
    List<Element> arrows = elements(plan, "path", "marker-end", "url(#Triangle)");
    assertEquals(3, arrows.size());
    assertTrue(arrows.get(0).getAttribute("d").contains("L 100 20"));
    assertEquals(2, elements(plan, "circle", "r", "30").size());
    assertEquals(1, elements(plan, "rect", "height", "68").size());
    assertEquals("[go, done, Start, Check, Clerk, End]", texts(plan).toString());

    ProcessInstanceStruct pis = new ProcessInstanceStruct();
    ActivityInstanceStruct running = activity(11, 3);
    TimerInstanceStruct fired = new TimerInstanceStruct();
    fired.timerDefinitionId = 30;
    running.setTimers(new TimerInstanceStruct[] {fired});
    pis.activities = new ActivityInstanceStruct[] {activity(10, 5), running, activity(12, 10), activity(13, 0)};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new SVGGenerator(pis, pds).generateSVG(out);
    Document inst = DOMUtils.convertStringToDocument(out.toString("UTF-8"));
    assertEquals(1, elements(inst, "rect", "style", "stroke:black; fill:mediumspringgreen").size());
    assertEquals(1, elements(inst, "path", "style", "stroke:black; fill:crimson").size());
    assertEquals(1, elements(inst, "circle", "style", "stroke:black; fill:mediumspringgreen").size());
    assertEquals(1, elements(plan, "circle", "style", "stroke:black; fill:white").size());
  }

  private static List<Element> elements(Document doc, String tag, String attr, String value) {
    List<Element> found = new ArrayList<>();
    NodeList all = doc.getElementsByTagName(tag);
    for (int i = 0; i < all.getLength(); i++) {
      Element e = (Element) all.item(i);
      if (value.equals(e.getAttribute(attr))) found.add(e);
    }
    return found;
  }

  private static List<String> texts(Document doc) {
    List<String> found = new ArrayList<>();
    NodeList all = doc.getElementsByTagName("text");
    for (int i = 0; i < all.getLength(); i++) found.add(all.item(i).getTextContent());
    return found;
  }

  private static ActivityDefinitionStruct node(long id, long type, String label) {
    ActivityDefinitionStruct ads = new ActivityDefinitionStruct();
    ads.activityDefinitionId = id;
    ads.activityTypeId = type;
    ads.label = label;
    ads.posX = (int) (id - 10) * 150 + 20;
    ads.posY = 60;
    ads.timerDefinitions = new ActivityTimerDefinitionStruct[0];
    return ads;
  }

  private static ArrowDefinitionStruct arrow(long src, long target, String label) {
    ArrowDefinitionStruct a = new ArrowDefinitionStruct();
    a.srcActivityDefinitionId = src;
    a.targetActivityDefinitionId = target;
    a.label = label;
    return a;
  }

  private static ActivityInstanceStruct activity(long defId, int state) {
    ActivityInstanceStruct ais = new ActivityInstanceStruct();
    ais.setActivityDefinitionId(defId);
    ais.setState(state);
    ais.setTimers(new TimerInstanceStruct[0]);
    return ais;
  }
}
