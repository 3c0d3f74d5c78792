package com.belnonex.iflow.gui.planview;

import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.common.locale.MessageCatalog;
import com.belnonex.iflow.gui.api.GraphicalView;
import com.belnonex.iflow.gui.api.WFApp;
import com.belnonex.iflow.gui.trigger.TriggerTabPanel;
import com.belnonex.iflow.gui.util.AppletList;
import com.belnonex.iflow.gui.util.OKCancelApplyDlg;
import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.wfcore.NodeImpl;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * The plan view applet "GPUI": draws a plan's nodes and arrows at the positions the plan holds
 * (read as SVGGenerator reads them: a node's centre is its position plus an offset by type, an
 * arrow runs from its start over the bend points of its viewer script to its end), a process
 * instance's activities in the colour of their states, the selected activity outlined. Clicking
 * a node selects it. It zooms in steps and prints the plan on one page.
 * <p>
 * A double click, or Properties... of the context menu, opens the properties of the activity
 * selected, or of the plan when none is: its triggers. Actions... of the context menu opens the
 * actions of the activity selected. What the user applies there is written into the plan of the
 * application (WFApp), and goes to the server with the plan's save.
 */
public class GVApplet extends JApplet implements GraphicalView {

  /**
   * Each step multiplies or divides by 1.25 within 0.25..4. The clamp keeps the steps from
   * retracing: out of 4.0 six times gives 1.049, not 1.0. identity() resets to 1.0.
   */
  private static final double ZOOM_STEP = 1.25;
  private static final double MIN_SCALE = 0.25;
  private static final double MAX_SCALE = 4.0;

  private static final Color SELECTION = new Color(0, 0, 205);
  private static final Color ARROW = new Color(135, 206, 250);

  private ProcessDefinitionStruct pds;
  private ProcessInstanceStruct pis;
  /**
   * -1 means nothing is selected.
   */
  private long selectedId = -1;
  private double scale = 1.0;
  private PlanCanvas canvas;
  private WFApp app;
  private MessageCatalog msgCat = new MessageCatalog("com.belnonex.iflow.common.locale.DevMgrStrings");

  public void init() {
    Log.println(2, "GVApplet.init");
    AppletList.addApplet("GPUI", this);
    canvas = new PlanCanvas();
    getContentPane().add(new JScrollPane(canvas));
  }

  public void showPlan(ProcessDefinitionStruct pds, ProcessInstanceStruct pis) {
    Log.println(2, "GVApplet.showPlan");
    this.pds = pds;
    this.pis = pis;
    // A new plan clears the selection, firing the change if one was selected.
    select(-1);
    canvas.revalidate();
    canvas.repaint();
  }

  public long getSelectedActivityId() {
    return selectedId;
  }

  public void zoomIn() {
    setScale(Math.min(MAX_SCALE, scale * ZOOM_STEP));
  }

  public void zoomOut() {
    setScale(Math.max(MIN_SCALE, scale / ZOOM_STEP));
  }

  public void identity() {
    setScale(1.0);
  }

  public Printable getPrintable() {
    return canvas;
  }

  public void setWFApp(WFApp app) {
    this.app = app;
  }

  /**
   * Opens the properties dialog of the activity selected, or of the plan when none is, and
   * returns when the user closes it.
   */
  public void showProperties() {
    Plan plan = (app == null) ? null : app.getPlan();
    if (plan == null) return;
    NodeImpl node = selectedNode(plan);
    // A selected activity missing from the plan, or without triggers, opens nothing. Only no
    // selection opens the plan's properties.
    if (selectedId != -1 && (node == null || !node.supportTrigger())) return;
    String title = (node == null) ? msgCat.getMsg("Plan Properties") : msgCat.getMsg("Activity Properties") + " - " + node.getName();
    JFrame frame = WindowUtil.getFrame(this);
    TriggerTabPanel triggers = new TriggerTabPanel(frame, app, plan, node);
    triggers.setSize(560, 340);
    showDialog(title, triggers);
  }

  /** Opens the actions of the activity selected, if it has action sets; returns when the user closes them. */
  public void showActions() {
    Plan plan = (app == null) ? null : app.getPlan();
    NodeImpl node = (plan == null) ? null : selectedNode(plan);
    if (node == null || !hasActions(node)) return;
    ActionsTabPanel actions = new ActionsTabPanel(WindowUtil.getFrame(this), app, node);
    actions.setSize(560, 300);
    showDialog(msgCat.getMsg("Activity Actions") + " - " + node.getName(), actions);
  }

  private void showDialog(String title, BasePropertyTabPane tab) {
    OKCancelApplyDlg dlg = new OKCancelApplyDlg(WindowUtil.getFrame(this), title);
    dlg.addTab(tab.getTabTitle(), null, tab, tab.getToolTipText());
    if (tab.getHelpFileName() != null) {
      dlg.addHelpButton(tab.getHelpFileName());
    }
    WindowUtil.center(dlg);
    dlg.setVisible(true);
    // The dialog has returned, so the tab is dropped.
    tab.close();
  }

  private static boolean hasActions(NodeImpl node) {
    return node.supportPrologueJavaActionSet() || node.supportEpilogueJavaActionSet() || node.supportRoleJavaActionSet();
  }

  /** The plan's node selected in the view, or null. */
  private NodeImpl selectedNode(Plan plan) {
    if (selectedId == -1) return null;
    try {
      Node[] nodes = plan.getNodes();
      for (int i = 0; i < nodes.length; i++) {
        if (nodes[i].getNodeId() == selectedId) return (NodeImpl) nodes[i];
      }
    }
    catch (ModelException e) {
      Log.println(0, "GVApplet.selectedNode: " + e);
      WindowUtil.errDlg(e.getErrorCode(), e);
    }
    return null;
  }

  /** Opens a page of the developer help (help/devmgr/ under the code base) in a new window. */
  public void showHelpSection(String htmlFile) {
    Log.println(2, "GVApplet.showHelpSection " + htmlFile);
    try {
      URL helpURL = new URL(getCodeBase(), "help/devmgr/" + htmlFile);
      getAppletContext().showDocument(helpURL, "_blank");
    }
    catch (Exception e) {
      Log.println(0, "GVApplet.showHelpSection: " + e);
      WindowUtil.errDlg(18408, e);
    }
  }

  private void setScale(double newScale) {
    scale = newScale;
    canvas.revalidate();
    canvas.repaint();
  }

  private void select(long id) {
    long old = selectedId;
    selectedId = id;
    canvas.repaint();
    // Equal old and new values fire no event, so clicking the selected node again, or empty space
    // with nothing selected, tells no one.
    firePropertyChange(SELECTED_ACTIVITY, Long.valueOf(old), Long.valueOf(id));
  }

  /** The offset of a node's centre from its position, by activity type. */
  private static Point bias(long type) {
    // For example, a type 4 node at (100, 50) has its centre at (118, 68).
    if (type == 4 || type == 5 || type == 6 || type == 8) return new Point(18, 18);
    if (type == 7 || type == 9 || type == 11) return new Point(40, 25);
    return new Point(0, 0);
  }

  private static Point center(ActivityDefinitionStruct ads) {
    Point b = bias(ads.activityTypeId);
    return new Point(ads.posX + b.x, ads.posY + b.y);
  }

  /** The outline of a node, the shapes SVGGenerator draws. */
  private static Shape shape(ActivityDefinitionStruct ads) {
    Point c = center(ads);
    switch ((int) ads.activityTypeId) {
      case 0:
      case 1:
        return new Ellipse2D.Double(c.x - 30, c.y - 30, 60, 60);
      case 4:
        // Each string is pairs of steps from the start point. Type 5 gives a diamond 54 wide and
        // 36 high around the centre.
        return path(c.x - 18, c.y - 18, "9 0 9 5 9 -5 9 0 0 9 -5 9 5 9 0 9 -9 0 -9 -5 -9 5 -9 0 0 -9 5 -9 -5 -9 0 -9");
      case 5:
        return path(c.x - 27, c.y, "27 18 27 -18 -27 -18 -27 18");
      case 6:
        return path(c.x - 18, c.y - 12, "6 0 0 -6 24 0 0 6 6 0 0 24 -6 0 0 6 -24 0 0 -6 -6 0");
      case 7:
      case 9:
      case 11:
        return path(c.x - 40, c.y - 12, "16 -13 48 0 16 13 0 24 -16 13 -48 0 -16 -13");
      case 8:
        return path(c.x - 20, c.y - 13, "40 0 -13 25 -14 0");
      default:
        // A box 102 by 68 centred on the node; the labels are placed for this box.
        return new Rectangle2D.Double(c.x - 51, c.y - 34, 102, 68);
    }
  }

  /** A closed polygon from a start point and relative steps "dx dy dx dy ...". */
  private static Shape path(int x, int y, String steps) {
    Path2D.Double p = new Path2D.Double();
    p.moveTo(x, y);
    StringTokenizer tok = new StringTokenizer(steps);
    while (tok.hasMoreTokens()) {
      // Steps are read in pairs. Every string in this class has an even count.
      x += Integer.parseInt(tok.nextToken());
      y += Integer.parseInt(tok.nextToken());
      p.lineTo(x, y);
    }
    p.closePath();
    return p;
  }

  /** The colour of an activity instance's state, as SVGGenerator gives it. */
  private static Color stateColor(int state) {
    switch (state) {
      case 0: return Color.white;
      case 3: return new Color(0, 250, 154);
      case 4: return new Color(255, 255, 224);
      case 5: return new Color(135, 206, 250);
      case 10: return new Color(220, 20, 60);
      default: return Color.orange;
    }
  }

  private ActivityDefinitionStruct activity(long id) {
    for (int i = 0; i < pds.activityDefinitions.length; i++) {
      if (pds.activityDefinitions[i].activityDefinitionId == id) return pds.activityDefinitions[i];
    }
    return null;
  }

  private Color fillColor(ActivityDefinitionStruct ads) {
    // Without an instance, every node is white.
    if (pis == null || pis.activities == null) return Color.white;
    for (int i = 0; i < pis.activities.length; i++) {
      ActivityInstanceStruct ais = pis.activities[i];
      // The first instance of the definition sets the colour.
      if (ais.getActivityDefinitionId() == ads.activityDefinitionId) return stateColor(ais.getState());
    }
    return Color.white;
  }

  /** The arrow's points: start, bend points, end; ends are pulled to the edges of their nodes. */
  private Point2D[] arrowPoints(ArrowDefinitionStruct arrow, ActivityDefinitionStruct src, ActivityDefinitionStruct tgt) {
    Vector points = new Vector();
    points.addElement(new Point(arrow.posX1, arrow.posY1));
    if (arrow.viewerScript != null) {
      StringTokenizer tok = new StringTokenizer(arrow.viewerScript, ",");
      // A trailing odd value is ignored. For example, "120,40, 160,40" gives two bend points.
      while (tok.countTokens() >= 2) {
        points.addElement(new Point(Integer.parseInt(tok.nextToken().trim()), Integer.parseInt(tok.nextToken().trim())));
      }
    }
    points.addElement(new Point(arrow.posX2, arrow.posY2));
    Point2D[] p = new Point2D[points.size()];
    points.copyInto(p);
    // There are always at least two points, so p[1] and p[last - 1] exist.
    int last = p.length - 1;
    // an end not on its node is moved to the node's centre before it is pulled to the edge
    if (!shape(src).contains(p[0])) p[0] = center(src);
    if (!shape(tgt).contains(p[last])) p[last] = center(tgt);
    // Each end is pulled along the segment to its neighbour. If the neighbour lies inside the
    // node, the end is left where it is.
    p[0] = edge(shape(src), p[0], p[1]);
    p[last] = edge(shape(tgt), p[last], p[last - 1]);
    return p;
  }

  /** Where the segment from a point inside the shape to a point outside it crosses the edge. */
  private static Point2D edge(Shape s, Point2D inside, Point2D outside) {
    if (s.contains(outside)) return inside;
    Point2D in = inside;
    Point2D out = outside;
    // Twenty halvings shrink the gap to 1/2^20 of the segment: under 0.0001 for 100 pixels. The
    // outer point is returned, so the line stops just on the outline.
    for (int i = 0; i < 20; i++) {
      Point2D mid = new Point2D.Double((in.getX() + out.getX()) / 2, (in.getY() + out.getY()) / 2);
      if (s.contains(mid)) in = mid; else out = mid;
    }
    return out;
  }

  private void paintPlan(Graphics2D g) {
    if (pds == null || pds.activityDefinitions == null) return;
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    ArrowDefinitionStruct[] arrows = (pds.arrowDefinitions == null) ? new ArrowDefinitionStruct[0] : pds.arrowDefinitions;
    for (int i = 0; i < arrows.length; i++) {
      ActivityDefinitionStruct src = activity(arrows[i].srcActivityDefinitionId);
      ActivityDefinitionStruct tgt = activity(arrows[i].targetActivityDefinitionId);
      if (src != null && tgt != null) paintArrow(g, arrows[i], arrowPoints(arrows[i], src, tgt));
    }
    // Nodes are drawn after the arrows, so they cover the arrows' ends.
    for (int i = 0; i < pds.activityDefinitions.length; i++) {
      paintNode(g, pds.activityDefinitions[i]);
    }
  }

  private void paintArrow(Graphics2D g, ArrowDefinitionStruct arrow, Point2D[] p) {
    g.setColor(ARROW);
    g.setStroke(new BasicStroke(2));
    Path2D.Double line = new Path2D.Double();
    line.moveTo(p[0].getX(), p[0].getY());
    for (int i = 1; i < p.length; i++) line.lineTo(p[i].getX(), p[i].getY());
    g.draw(line);
    // the head: a triangle 12 long and 8 wide at the end of the last segment
    Point2D a = p[p.length - 2];
    Point2D b = p[p.length - 1];
    double angle = Math.atan2(b.getY() - a.getY(), b.getX() - a.getX());
    Path2D.Double head = new Path2D.Double();
    head.moveTo(b.getX(), b.getY());
    head.lineTo(b.getX() - 12 * Math.cos(angle) + 4 * Math.sin(angle), b.getY() - 12 * Math.sin(angle) - 4 * Math.cos(angle));
    head.lineTo(b.getX() - 12 * Math.cos(angle) - 4 * Math.sin(angle), b.getY() - 12 * Math.sin(angle) + 4 * Math.cos(angle));
    head.closePath();
    g.fill(head);
    g.setColor(Color.black);
    // The label sits at the middle of the last segment.
    drawCentered(g, arrow.label, (int) ((a.getX() + b.getX()) / 2), (int) ((a.getY() + b.getY()) / 2));
  }

  private void paintNode(Graphics2D g, ActivityDefinitionStruct ads) {
    Shape s = shape(ads);
    Point c = center(ads);
    int type = (int) ads.activityTypeId;
    g.setStroke(new BasicStroke(1));
    if (type == 0 || type == 1) {
      g.setColor(Color.black);
      g.fill(s);
      g.setColor(Color.white);
      // The +5 drops the baseline so the text sits about on the centre.
      drawCentered(g, type == 0 ? "Start" : ads.label, c.x, c.y + 5);
    } else {
      if (type == 10) {
        // A bar 10 high sits right above the box, whose top is c.y - 34.
        Rectangle2D bar = new Rectangle2D.Double(c.x - 51, c.y - 44, 102, 10);
        g.setColor(new Color(176, 224, 230));
        g.fill(bar);
        g.setColor(Color.black);
        g.draw(bar);
      }
      g.setColor(fillColor(ads));
      g.fill(s);
      g.setColor(Color.black);
      g.draw(s);
      // Only the box (the default shape) gets labels. Types 2 and 10 also show the role near the
      // top.
      if (s instanceof Rectangle2D) {
        drawClipped(g, ads.label, c.x - 50, c.y + 12);
        if (type == 2 || type == 10) drawClipped(g, ads.role, c.x - 50, c.y - 23);
      } else if (type == 11) {
        drawCentered(g, "Remote", c.x, c.y + 5);
      }
    }
    // The outline is drawn last so that it lies over the fill and border.
    if (ads.activityDefinitionId == selectedId) {
      g.setColor(SELECTION);
      g.setStroke(new BasicStroke(3));
      g.draw(s);
    }
  }

  private static void drawCentered(Graphics2D g, String text, int x, int y) {
    if (text == null || text.length() == 0) return;
    g.drawString(text, x - g.getFontMetrics().stringWidth(text) / 2, y);
  }

  /** Text in a box's width of 100, cut where it would run over. */
  private static void drawClipped(Graphics2D g, String text, int x, int y) {
    if (text == null || text.length() == 0) return;
    FontMetrics fm = g.getFontMetrics();
    while (text.length() > 1 && fm.stringWidth(text) > 98) text = text.substring(0, text.length() - 1);
    g.drawString(text, x + 1, y);
  }

  /** The drawing surface in the scroll pane; also the plan's printable page. */
  private class PlanCanvas extends JComponent implements Printable {

    PlanCanvas() {
      setBackground(Color.white);
      setOpaque(true);
      final JPopupMenu menu = new JPopupMenu();
      final JMenuItem properties = new JMenuItem(msgCat.getMsg("Properties..."));
      final JMenuItem actions = new JMenuItem(msgCat.getMsg("Actions..."));
      properties.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          showProperties();
        }
      });
      actions.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          showActions();
        }
      });
      menu.add(properties);
      menu.add(actions);
      addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          if (pds == null || pds.activityDefinitions == null) return;
          // Turns screen pixels into plan units. At scale 2, a click at (200, 100) is (100, 50) in
          // the plan.
          Point2D p = new Point2D.Double(e.getX() / scale, e.getY() / scale);
          long id = -1;
          // the node drawn last is on top
          for (int i = pds.activityDefinitions.length - 1; i >= 0 && id == -1; i--) {
            if (shape(pds.activityDefinitions[i]).contains(p)) id = pds.activityDefinitions[i].activityDefinitionId;
          }
          // A press on empty space selects nothing, so Properties... then opens the plan's.
          select(id);
          // The popup trigger comes on press on some platforms and on release on others, so both
          // are checked.
          popup(e);
        }

        public void mouseReleased(MouseEvent e) {
          popup(e);
        }

        public void mouseClicked(MouseEvent e) {
          // The press of the first click has already selected the node.
          if (e.getClickCount() == 2 && !e.isPopupTrigger()) showProperties();
        }

        private void popup(MouseEvent e) {
          if (!e.isPopupTrigger() || app == null || app.getPlan() == null) return;
          NodeImpl node = selectedNode(app.getPlan());
          // The same rule as in showProperties and showActions.
          properties.setEnabled(selectedId == -1 || (node != null && node.supportTrigger()));
          actions.setEnabled(node != null && hasActions(node));
          menu.show(PlanCanvas.this, e.getX(), e.getY());
        }
      });
    }

    /** The plan's extent: at least 290 by 290, each node adding 60 to its right and 45 below, plus 100. */
    private Dimension planSize() {
      int xmax = 290;
      int ymax = 290;
      if (pds != null && pds.activityDefinitions != null) {
        for (int i = 0; i < pds.activityDefinitions.length; i++) {
          xmax = Math.max(xmax, pds.activityDefinitions[i].posX + 60);
          ymax = Math.max(ymax, pds.activityDefinitions[i].posY + 45);
        }
      }
      // For example, a single node at (500, 200) gives xmax 560 and ymax 290, so the size is 660
      // by 390.
      return new Dimension(xmax + 100, ymax + 100);
    }

    public Dimension getPreferredSize() {
      Dimension d = planSize();
      // Scaled so that the scroll pane's extent follows the zoom; setScale revalidates.
      return new Dimension((int) (d.width * scale), (int) (d.height * scale));
    }

    protected void paintComponent(Graphics g) {
      g.setColor(getBackground());
      // Fills the whole component, including the part beyond the plan.
      g.fillRect(0, 0, getWidth(), getHeight());
      // A copy, so the scale does not stay on the caller's Graphics.
      Graphics2D g2 = (Graphics2D) g.create();
      g2.scale(scale, scale);
      paintPlan(g2);
      g2.dispose();
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) {
      // Everything goes on page 0.
      if (pageIndex > 0) return NO_SUCH_PAGE;
      Dimension d = planSize();
      Graphics2D g2 = (Graphics2D) g.create();
      g2.translate(pf.getImageableX(), pf.getImageableY());
      // Shrinks to fit but never enlarges, and ignores the view's zoom. For example, 660 by 390 on
      // a 468 by 648 area gives 0.709.
      double fit = Math.min(1.0, Math.min(pf.getImageableWidth() / d.width, pf.getImageableHeight() / d.height));
      g2.scale(fit, fit);
      paintPlan(g2);
      g2.dispose();
      return PAGE_EXISTS;
    }
  }
}
