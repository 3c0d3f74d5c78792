package com.belnonex.iflow.apps.devclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.belnonex.iflow.gui.GuiDriver.button;
import static com.belnonex.iflow.gui.GuiDriver.click;
import static com.belnonex.iflow.gui.GuiDriver.dialog;
import static com.belnonex.iflow.gui.GuiDriver.find;
import static com.belnonex.iflow.gui.GuiDriver.findAll;

import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.gui.GuiDriver;
import com.belnonex.iflow.gui.planview.GVApplet;
import com.belnonex.iflow.gui.util.AppletList;
import com.belnonex.iflow.model.wfcore.ProcessDefinitionProxy;
import com.belnonex.iflow.model.wfcore.ProcessInstanceProxy;
import com.belnonex.iflow.model.wfcore.WFSessionImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The developer client started as its launcher starts it, against the test server, driven through
 * its buttons and dialogs (needs a display: Xvfb).
 */
public class IflowUITest {

  /**
   * Upper bound in milliseconds for every polling loop below; each loop fails its assertion once
   * this much time has passed.
   */
  private static final long WAIT = 60000;

  /** The page's connection settings, which the client reads from the page. */
  private static List<String> connection;
  /** A session of the test, to set up plans and processes and to look at the server's side. */
  private static WFSessionImpl admin;

  /**
   * The client window of the current test, set by open; waitClosed polls it until it is no longer
   * displayable.
   */
  private JFrame frame;

  /**
   * Fetched once for the whole class: plans made by one test stay on the server for the others, so
   * each test uses a plan label of its own.
   */
  @BeforeClass
  public static void startServer() throws Exception {
    connection = GuiDriver.connection();
    admin = GuiDriver.adminSession();
  }

  /**
   * Closes whatever a test left open, so a leftover dialog cannot end dialogShown's wait in the
   * next test.
   */
  @After
  public void closeWindows() throws Exception {
    GuiDriver.closeWindows();
  }

  @Test
  public void newTemplateIsSavedUnderTheNameSetInItsProperties() throws Exception {
    open("AppletCommand=NewTemplate");
    // Saving before the properties are set shows this error and leaves the window open.
    click(frame, "Save");
    click(dialog("Error 18041"), "OK");
    assertTrue(frame.isDisplayable());

    click(frame, "Properties");
    Dialog props = dialog("Template Properties");
    click(props, "Add");
    // Table edits go through the event thread, as Swing requires; row 3, filled after Add, becomes
    // the plan's first custom field, as checked below.
    final JTable table = find(props, JTable.class);
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        table.setValueAt("NewPlan", 0, 1);
        table.setValueAt("Owner", 3, 0);
        table.setValueAt("Clerks", 3, 1);
      }
    });
    click(props, "OK");
    click(frame, "Save");
    waitClosed();

    // Element 0 of the history is taken as the version just saved.
    long id = admin.getUserAgent().getPlanVersionHistory("NewPlan", admin.getContext())[0].procDefId;
    ProcessDefinitionStruct pds = admin.getUserAgent().getProcessDefinitionStructFromServer(id, admin.getContext());
    assertEquals("Owner", pds.customFields[0].name);
    assertEquals("Clerks", pds.customFields[0].ve.value);
  }

  @Test
  public void editedTemplateIsCommitted() throws Exception {
    long id = newPlan("EditPlan");
    open("AppletCommand=EditTemplate", "ItemID=" + id);
    // Opening for edit locks the plan on the server; both Save and Cancel Edit must release the
    // lock.
    assertTrue(admin.getUserAgent().pdIsLockedForEdit(id, admin.getContext()));
    click(frame, "Properties");
    Dialog props = dialog("Template Properties");
    final JTable table = find(props, JTable.class);
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        // Row 1, column 1 is the title, which is read back from the server below.
        table.setValueAt("Edited title", 1, 1);
      }
    });
    click(props, "OK");
    click(frame, "Save");
    waitClosed();

    assertEquals("Edited title", admin.getUserAgent().getProcessDefinitionStructFromServer(id, admin.getContext()).title);
    assertFalse(admin.getUserAgent().pdIsLockedForEdit(id, admin.getContext()));
  }

  @Test
  public void cancelledEditReleasesTheTemplate() throws Exception {
    long id = newPlan("CancelPlan");
    open("AppletCommand=EditTemplate", "ItemID=" + id);
    click(frame, "Cancel Edit");
    waitClosed();
    assertFalse(admin.getUserAgent().pdIsLockedForEdit(id, admin.getContext()));
  }

  @Test
  public void displayedTemplateZoomsPrintsAndShowsReadOnlyProperties() throws Exception {
    // Runs only on a machine with no print services.
    Assume.assumeTrue(PrinterJob.lookupPrintServices().length == 0);
    long id = newPlan("ShownPlan");
    open("AppletCommand=DisplayTemplate", "ItemID=" + id);
    Component canvas = canvas();
    int width = canvas.getPreferredSize().width;
    click(frame, "Zoom In");
    // Each zoom step scales by 1.25 and truncates to int: a width of 400 becomes 500, and two Zoom
    // Outs from there give 320, which is 400 / 1.25.
    assertEquals((int) (width * 1.25), waitWidth(canvas, (int) (width * 1.25)));
    click(frame, "Zoom Out");
    click(frame, "Zoom Out");
    assertEquals((int) (width / 1.25), waitWidth(canvas, (int) (width / 1.25)));
    click(frame, "Original Size");
    assertEquals(width, waitWidth(canvas, width));

    click(frame, "Properties");
    Dialog props = dialog("Template Properties");
    assertFalse(find(props, JTable.class).isEnabled());
    assertEquals("ShownPlan", find(props, JTable.class).getValueAt(0, 1));
    click(props, "OK");

    // Only an unused name is needed; the file is deleted so that its length stays 0 until the
    // print writes it.
    final File file = File.createTempFile("plan", ".ps");
    file.delete();
    click(frame, "Print");
    final JFileChooser chooser = find(dialog("Print"), JFileChooser.class);
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        chooser.setSelectedFile(file);
        chooser.approveSelection();
      }
    });
    long end = System.currentTimeMillis() + WAIT;
    // Waits for the end marker as well as a non-zero length, because the print can still be
    // writing when the file first has content.
    while (!(file.length() > 0 && new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("%%EOF"))) {
      assertTrue("nothing printed", System.currentTimeMillis() < end);
      Thread.sleep(200);
    }
    assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("%!PS"));
    click(frame, "Back");
    waitClosed();
  }

  @Test
  public void activityOfAnEditedProcessIsDeactivatedAndAnotherActivated() throws Exception {
    long processId = newProcess(newPlan("ActPlan"));
    open("AppletCommand=EditProcess", "ItemID=" + processId);
    // Work (at 200,100) is running: it can be deactivated only
    select(200, 100);
    // Only one of Activate and Deactivate is visible for the selected activity.
    assertFalse(button(frame, "Activate").isVisible());
    click(frame, "Deactivate");
    // Exit (at 400,100) has not started: it can be activated
    select(400, 100);
    assertFalse(button(frame, "Deactivate").isVisible());
    click(frame, "Activate");
    click(frame, "Save");
    waitClosed();

    // the server handles the saved changes on its own: a deactivated activity is closed (state 5)
    long end = System.currentTimeMillis() + WAIT;
    // Exit's state leaving 0 is taken as the sign that the activation was handled.
    ProcessInstanceStruct pis;
    while (state(pis = ProcessInstanceProxy.getProcessInstanceHelper(admin.getUserAgent(), processId,
        admin.getContext()).getAllDetails(), "Work") != 5 || state(pis, "Exit") == 0) {
      // On timeout the message shows both states as they were last read.
      assertTrue("Work is " + state(pis, "Work") + ", Exit " + state(pis, "Exit"), System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  @Test
  public void processPropertiesAreCommittedWithTheEdit() throws Exception {
    long processId = newProcess(newPlan("PropPlan"));
    open("AppletCommand=EditProcess", "ItemID=" + processId);
    click(frame, "Properties");
    Dialog props = dialog("Process Properties");
    final JTable table = find(props, JTable.class);
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        // Row 2, column 1 is the description, which is read back from the server below.
        table.setValueAt("Edited process", 2, 1);
      }
    });
    click(props, "OK");
    click(frame, "Save");
    waitClosed();
    assertEquals("Edited process", ProcessInstanceProxy.getProcessInstanceHelper(admin.getUserAgent(), processId,
        admin.getContext()).getAllDetails().description);
  }

  @Test
  public void displayedProcessShowsTheStatesOfItsActivitiesAndNoActivation() throws Exception {
    long processId = newProcess(newPlan("ShownProcess"));
    open("AppletCommand=DisplayProcess", "ItemID=" + processId);
    Component canvas = canvas();
    // inside Work's box (running: state 3), clear of its texts
    Point at = canvas.getLocationOnScreen();
    // Robot reads the screen rather than the component, so the frame must be showing and
    // uncovered; the loop also waits for the drawing to finish.
    Robot screen = new Robot();
    long end = System.currentTimeMillis() + WAIT;
    while (!screen.getPixelColor(at.x + 240, at.y + 95).equals(new Color(0, 250, 154))) {
      assertTrue("Work is not shown running", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    select(200, 100);
    // A displayed process offers neither button, even for a running activity.
    assertFalse(button(frame, "Activate").isVisible());
    assertFalse(button(frame, "Deactivate").isVisible());
    click(frame, "Back");
    waitClosed();
  }

  @Test
  public void unknownItemGivesItsErrorAndCloses() throws Exception {
    // 987654 is taken to be an id that no test creates.
    open("AppletCommand=EditTemplate", "ItemID=987654");
    click(dialog("Error 19607"), "OK");
    waitClosed();
  }

  /** Starts the client with the page parameters and waits until its first command is done or shows an error. */
  private void open(String... command) throws Exception {
    // The token is the user name, DES-encrypted and base64-encoded, and it is passed next to
    // UserID.
    Cipher des = Cipher.getInstance("DES");
    des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("Need to ".getBytes(StandardCharsets.UTF_8), "DES"));
    String token = Base64.getEncoder().encodeToString(des.doFinal("admin".getBytes(StandardCharsets.UTF_8)));
    // Copied so that the shared connection list does not grow with every open.
    List<String> params = new ArrayList<String>(connection);
    params.add("HostName=iflow");
    params.add("UserID=admin");
    params.add("Token=" + token);
    for (String c : command) params.add(c);
    frame = DevClientLauncher.open(params.toArray(new String[0]));
    long end = System.currentTimeMillis() + WAIT;
    // Done when the Toolbar applet has its app and no IflowUI.run frame is left on any thread; a
    // showing dialog (an error) also ends the wait, so the test can click it.
    while ((((IflowUI) AppletList.getApplet("Toolbar")).getApp() == null || commandRunning()) && !dialogShown()) {
      assertTrue("the command did not finish", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  /** Whether IflowUI's command thread (log in and the page's command) is still at work. */
  private static boolean commandRunning() {
    // Scans the stacks of all live threads for a frame of IflowUI.run.
    for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement e : t.getValue()) {
        if (e.getClassName().equals(IflowUI.class.getName()) && e.getMethodName().equals("run")) return true;
      }
    }
    return false;
  }

  private static boolean dialogShown() {
    for (Window w : Window.getWindows()) {
      // Any showing dialog counts, whichever window owns it.
      if (w instanceof Dialog && w.isShowing()) return true;
    }
    return false;
  }

  private void waitClosed() throws Exception {
    long end = System.currentTimeMillis() + WAIT;
    // isDisplayable turns false only once the frame is disposed, not when it is merely hidden.
    while (frame.isDisplayable()) {
      assertTrue("the window stays open", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  /** The plan view's drawing. */
  private static Component canvas() {
    GVApplet gv = (GVApplet) AppletList.getApplet("GPUI");
    // The drawing is the viewport view of the JScrollPane found in the GPUI applet.
    return find(gv.getContentPane(), JScrollPane.class).getViewport().getView();
  }

  private static int waitWidth(Component canvas, int width) throws Exception {
    long end = System.currentTimeMillis() + WAIT;
    while (canvas.getPreferredSize().width != width && System.currentTimeMillis() < end) Thread.sleep(100);
    return canvas.getPreferredSize().width;
  }

  /** Clicks the plan view at a point of the plan (original size). */
  private static void select(final int x, final int y) throws Exception {
    final Component canvas = canvas();
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        // Coordinates are those of the plan at original size; only a press is sent, with no
        // release or click.
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false));
      }
    });
  }

  private static int state(ProcessInstanceStruct pis, String label) {
    for (ActivityInstanceStruct a : pis.activities) {
      // Activities are matched by label, so labels within a plan must differ.
      if (label.equals(a.getActivityLabel())) return a.getState();
    }
    throw new AssertionError("no activity " + label);
  }

  /** A plan Start (50,100) -> Work (200,100, role admin) -> Exit (400,100) on the server. */
  private static long newPlan(String label) throws Exception {
    // Every array of the new plan is set empty before the plan is edited and saved.
    ProcessDefinitionProxy plan = ProcessDefinitionProxy.makeBrandNew();
    ProcessDefinitionStruct pds = plan.getAllDetails(null);
    pds.label = label;
    pds.activityDefinitions = new ActivityDefinitionStruct[0];
    pds.arrowDefinitions = new ArrowDefinitionStruct[0];
    pds.timerDefinitions = new ProcessTimerDefinitionStruct[0];
    pds.triggerDefinitions = new TriggerDefinitionStruct[0];
    pds.customFields = new NameValueStruct[0];
    pds.dataset = dataset();
    plan.setWFSession(admin);
    plan.edit(null);
    // Type ids are 0 for Start, 2 for Work and 1 for Exit; arrows below use the ids returned here.
    long start = plan.addActivityDefinition(node(0, "Start", 50), null);
    long work = plan.addActivityDefinition(node(2, "Work", 200), null);
    long exit = plan.addActivityDefinition(node(1, "Exit", 400), null);
    plan.addArrowDefinition(arrow(start, work), null);
    plan.addArrowDefinition(arrow(work, exit), null);
    long id = plan.saveBrandNew().getAllDetails(null).processDefinitionId;
    // Confirms the plan reached the server before any test opens it by id.
    assertNotNull(admin.getUserAgent().getProcessDefinitionStructFromServer(id, admin.getContext()));
    return id;
  }

  /** A started process instance of the plan: Start done, Work running, Exit not started. */
  private static long newProcess(long planId) throws Exception {
    ProcessInstanceProxy process = ProcessDefinitionProxy.getProxy(planId, admin.getUserAgent(), admin.getContext())
        .createProcess(null);
    process.start();
    long id = process.getAllDetails().processInstanceId;
    // the engine runs the instance on its own: wait until Work is running
    long end = System.currentTimeMillis() + WAIT;
    // The details are fetched again on every round.
    while (state(ProcessInstanceProxy.getProcessInstanceHelper(admin.getUserAgent(), id, admin.getContext())
        .getAllDetails(), "Work") != 3) {
      assertTrue("Work does not start", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    return id;
  }

  private static ActivityDefinitionStruct node(int type, String label, int x) {
    ActivityDefinitionStruct a = new ActivityDefinitionStruct();
    a.activityTypeId = type;
    a.label = label;
    a.posX = x;
    // Every node sits at y 100, which the select calls rely on.
    a.posY = 100;
    // Only type-2 nodes get a role.
    a.role = (type == 2) ? "admin" : null;
    a.timerDefinitions = new ActivityTimerDefinitionStruct[0];
    a.triggerDefinitions = new TriggerDefinitionStruct[0];
    a.dataset = dataset();
    return a;
  }

  private static ArrowDefinitionStruct arrow(long from, long to) {
    ArrowDefinitionStruct a = new ArrowDefinitionStruct();
    a.srcActivityDefinitionId = from;
    a.targetActivityDefinitionId = to;
    // Arrows carry an empty label rather than none.
    a.label = "";
    return a;
  }

  private static DataSetDefinitionStruct dataset() {
    DataSetDefinitionStruct ds = new DataSetDefinitionStruct();
    ds.elements = new DataSetDefinitionElementStruct[0];
    return ds;
  }
}
