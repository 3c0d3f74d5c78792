package com.belnonex.iflow.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnonex.iflow.apps.server.TestServer;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.gui.api.WFApp;
import com.belnonex.iflow.gui.planview.GVApplet;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.wfcore.PlanImpl;
import com.belnonex.iflow.model.wfcore.ProcessDefinitionProxy;
import com.belnonex.iflow.model.wfcore.WFSessionImpl;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.WFSession;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.openejb.server.ServerService;
import org.apache.openejb.server.ServiceManager;
import org.apache.openejb.server.SimpleServiceManager;

/**
 * Drives the client's windows as a user does (needs a display: Xvfb), and sets up what the GUI
 * tests work on: a client session with the test server and plans that are not saved yet.
 */
public class GuiDriver {

  /**
   * Upper bound in milliseconds (60 s) for every wait on a window, a dialog or a menu item.
   */
  public static final long WAIT = 60000;

  /** The client's connection settings for the test server. */
  public static List<String> connection() throws Exception {
    // The server is booted first, because the ejbd port is only known from its running daemons.
    // With no daemon named ejbd, port stays -1 and the URL carries -1.
    TestServer.boot();
    int port = -1;
    for (ServerService s : ((SimpleServiceManager) ServiceManager.get()).getDaemons()) {
      if ("ejbd".equals(s.getName())) port = s.getPort();
    }
    List<String> c = new ArrayList<String>();
    c.add("TWFTransportType=EE");
    c.add("NamingProvider=org.apache.openejb.client.RemoteInitialContextFactory");
    c.add("NamingProviderURL=ejbd://127.0.0.1:" + port);
    c.add("UserAgentServiceName=iflow/UserAgentService");
    c.add("JmsNamingProvider=org.apache.activemq.jndi.ActiveMQInitialContextFactory");
    // create=false makes the client join the broker already running in this JVM rather than start
    // one of its own.
    c.add("JmsNamingProviderURL=vm://localhost?create=false");
    c.add("JmsFactory=ConnectionFactory");
    c.add("JmsNotificationTopic=NotificationTopic");
    c.add("JmsSQNotificationTopic=SQNotificationTopic");
    return c;
  }

  /** A new client session of admin with the test server. */
  public static WFSessionImpl adminSession() throws Exception {
    Properties props = new Properties();
    for (String p : connection()) props.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
    WFSessionImpl wfs = new WFSessionImpl();
    wfs.initForApplication(new String[0], props);
    wfs.logIn("iflow", "admin", "admin");
    return wfs;
  }

  /**
   * A new plan, edited and not saved yet: Start (50,100) -> Work (200,100, role admin) -> Exit
   * (400,100), the arrow from Work labelled "done"; the UDAs named are strings.
   */
  public static ProcessDefinitionProxy newPlan(WFSessionImpl wfs, String label, String... udas) throws Exception {
    ProcessDefinitionProxy plan = ProcessDefinitionProxy.makeBrandNew();
    ProcessDefinitionStruct pds = plan.getAllDetails(null);
    pds.label = label;
    // Lists start empty, not null. Activities and arrows come only from the add calls below.
    pds.activityDefinitions = new ActivityDefinitionStruct[0];
    pds.arrowDefinitions = new ArrowDefinitionStruct[0];
    pds.timerDefinitions = new ProcessTimerDefinitionStruct[0];
    pds.triggerDefinitions = new TriggerDefinitionStruct[0];
    pds.customFields = new NameValueStruct[0];
    pds.dataset = dataset();
    // One String element per UDA name, each with an empty initial value; with no names the dataset
    // stays empty.
    pds.dataset.elements = new DataSetDefinitionElementStruct[udas.length];
    for (int i = 0; i < udas.length; i++) {
      pds.dataset.elements[i] = new DataSetDefinitionElementStruct(udas[i], DataTypeEnum.String.value(), "");
    }
    // With a null session the plan has none, as the XPath editor tests use it.
    if (wfs != null) plan.setWFSession(wfs);
    plan.edit(null);
    // Arrows refer to the ids these adds return, so each arrow is added after both of its
    // activities.
    long start = plan.addActivityDefinition(node(0, "Start", 50), null);
    long work = plan.addActivityDefinition(node(2, "Work", 200), null);
    long exit = plan.addActivityDefinition(node(1, "Exit", 400), null);
    plan.addArrowDefinition(arrow(start, work, ""), null);
    // Only the Work -> Exit arrow has a label; the tests pick it as "done".
    plan.addArrowDefinition(arrow(work, exit, "done"), null);
    return plan;
  }

  /** The application of a plan view of the plan, as IflowUIHelper is one. */
  public static WFApp app(final ProcessDefinitionProxy plan, final WFSessionImpl wfs) {
    // Each getPlan call builds a new PlanImpl over the same proxy and session. Changes made
    // through the dialogs are therefore seen by later getPlan calls.
    return new WFApp() {
      public Plan getPlan() {
        return new PlanImpl(plan, wfs);
      }

      public WFSession getWFSession() {
        return wfs;
      }

      public ProcessDefinitionStruct getPlanDetails() throws ModelException {
        try {
          return plan.getAllDetails(null);
        } catch (Exception e) {
          // Failures of getAllDetails come out as ModelException, the only checked exception the
          // method declares.
          throw new ModelException(e);
        }
      }
    };
  }

  /**
   * Type 2 (Work) gets the role admin and types 0 and 1 none. posY is always 100, so the three
   * boxes lie on one row at x 50, 200 and 400.
   */
  private static ActivityDefinitionStruct node(int type, String label, int x) {
    ActivityDefinitionStruct a = new ActivityDefinitionStruct();
    a.activityTypeId = type;
    a.label = label;
    a.posX = x;
    a.posY = 100;
    a.role = (type == 2) ? "admin" : null;
    a.timerDefinitions = new ActivityTimerDefinitionStruct[0];
    a.triggerDefinitions = new TriggerDefinitionStruct[0];
    a.dataset = dataset();
    return a;
  }

  private static ArrowDefinitionStruct arrow(long from, long to, String label) {
    ArrowDefinitionStruct a = new ArrowDefinitionStruct();
    a.srcActivityDefinitionId = from;
    a.targetActivityDefinitionId = to;
    a.label = label;
    return a;
  }

  private static DataSetDefinitionStruct dataset() {
    DataSetDefinitionStruct ds = new DataSetDefinitionStruct();
    ds.elements = new DataSetDefinitionElementStruct[0];
    return ds;
  }

  /** Runs the job on the event thread and returns its result. */
  public static <T> T onEdt(final Callable<T> job) throws Exception {
    // The Runnable can neither return a value nor throw a checked exception, so both pass out
    // through one-element arrays. The job's exception is rethrown on the calling thread.
    // invokeAndWait must not be called from the event thread itself.
    final Object[] result = new Object[1];
    final Exception[] failure = new Exception[1];
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        try {
          result[0] = job.call();
        } catch (Exception e) {
          failure[0] = e;
        }
      }
    });
    if (failure[0] != null) throw failure[0];
    @SuppressWarnings("unchecked")
    T t = (T) result[0];
    return t;
  }

  /** Starts the job later on the event thread, as a user's click does: it may open a modal dialog. */
  public static void later(Runnable job) throws Exception {
    // invokeLater keeps a modal dialog opened by the job from blocking the test thread. The 300 ms
    // pause gives the job time to start before the caller looks for windows.
    EventQueue.invokeLater(job);
    Thread.sleep(300);
  }

  /** The dialog showing with that title (or, with a trailing *, a title starting so). */
  public static Dialog dialog(String title) throws Exception {
    // Polls every 100 ms and fails with the title once WAIT runs out. "Action editor*" matches
    // "Action editor - WebServices"; a dialog with no title never matches.
    long end = System.currentTimeMillis() + WAIT;
    while (true) {
      for (Window w : Window.getWindows()) {
        if (w instanceof Dialog && w.isShowing()) {
          String t = ((Dialog) w).getTitle();
          if (title.endsWith("*") ? t != null && t.startsWith(title.substring(0, title.length() - 1)) : title.equals(t)) {
            return (Dialog) w;
          }
        }
      }
      assertTrue("no dialog " + title, System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  /**
   * Returns at once if the window is not showing, and fails after WAIT.
   */
  public static void waitClosed(Window w) throws Exception {
    long end = System.currentTimeMillis() + WAIT;
    while (w.isShowing()) {
      assertTrue("the window stays open", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  /** Presses the button later on the event thread. */
  public static void click(Container c, String text) throws Exception {
    final AbstractButton b = button(c, text);
    // Checked on the test thread before the click, so a disabled or hidden button fails here with
    // its text.
    assertTrue(text + " is off", b.isEnabled() && b.isShowing());
    later(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }

  /** Types the text into the input dialog showing with that title and presses its OK. */
  public static void answer(String title, final String text) throws Exception {
    Dialog d = dialog(title);
    final JTextField field = find(d, JTextField.class);
    // The text is set on the event thread. OK goes through click, started later, because it closes
    // a modal dialog.
    onEdt(() -> {
      field.setText(text);
      return null;
    });
    click(d, "OK");
  }

  /** The menu item of that text in a popup menu showing. */
  public static JMenuItem menuItem(String text) throws Exception {
    long end = System.currentTimeMillis() + WAIT;
    while (true) {
      for (Window w : Window.getWindows()) {
        for (JMenuItem m : findAll(w, JMenuItem.class)) {
          // Items of popups that are not showing are skipped, so a menu left over from earlier
          // cannot match.
          if (text.equals(m.getText()) && m.isShowing()) return m;
        }
      }
      assertTrue("no menu item " + text, System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  /**
   * A window with a plan view of the application's plan, as the page shows it; returns the
   * view's drawing, which the mouse events go to.
   */
  public static Component planView(final WFApp app) throws Exception {
    return onEdt(() -> {
      JFrame frame = new JFrame("plan");
      GVApplet gv = new GVApplet();
      frame.getContentPane().add(gv);
      gv.init();
      gv.setWFApp(app);
      gv.showPlan(app.getPlanDetails(), null);
      frame.setSize(700, 400);
      frame.setVisible(true);
      // The first JScrollPane's view is the drawing; mouse events sent there reach the plan view.
      return find(gv.getContentPane(), JScrollPane.class).getViewport().getView();
    });
  }

  /** Sends a mouse event of the kind to the component, later on the event thread: it may open a modal dialog. */
  public static void mouse(final Component c, final int id, final int x, final int y, final int clicks, final boolean popup)
      throws Exception {
    // No modifiers and the current time. popup marks the event as a popup trigger, which opens the
    // context menu.
    later(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, clicks, popup)));
  }

  public static AbstractButton button(Container c, String text) {
    for (AbstractButton b : findAll(c, AbstractButton.class)) {
      // Texts are trimmed before comparing, and the first match in depth-first order wins.
      if (b.getText() != null && b.getText().trim().equals(text)) return b;
    }
    throw new AssertionError("no button " + text);
  }

  public static <T> T find(Container c, Class<T> type) {
    List<T> all = findAll(c, type);
    assertFalse("no " + type.getSimpleName(), all.isEmpty());
    // The first match in depth-first order: a container before its children, children in their
    // order. Index picks such as get(1) in the tests depend on this order.
    return all.get(0);
  }

  public static <T> List<T> findAll(Container c, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) found.add(type.cast(k));
      // A matching container is added before its own matching descendants.
      if (k instanceof Container) found.addAll(findAll((Container) k, type));
    }
    return found;
  }

  /** Closes every window. */
  public static void closeWindows() throws Exception {
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        // Disposed windows no longer show, and the lookups above take only showing ones, so the
        // next test starts clear.
        for (Window w : Window.getWindows()) w.dispose();
      }
    });
  }
}
