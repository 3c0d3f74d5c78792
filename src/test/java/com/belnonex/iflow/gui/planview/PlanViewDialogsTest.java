package com.belnonex.iflow.gui.planview;

import static com.belnonex.iflow.gui.GuiDriver.answer;
import static com.belnonex.iflow.gui.GuiDriver.button;
import static com.belnonex.iflow.gui.GuiDriver.click;
import static com.belnonex.iflow.gui.GuiDriver.dialog;
import static com.belnonex.iflow.gui.GuiDriver.find;
import static com.belnonex.iflow.gui.GuiDriver.findAll;
import static com.belnonex.iflow.gui.GuiDriver.later;
import static com.belnonex.iflow.gui.GuiDriver.menuItem;
import static com.belnonex.iflow.gui.GuiDriver.mouse;
import static com.belnonex.iflow.gui.GuiDriver.onEdt;
import static com.belnonex.iflow.gui.GuiDriver.waitClosed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belnonex.iflow.apps.devclient.DevClientLauncher;
import com.belnonex.iflow.apps.devclient.IflowUI;
import com.belnonex.iflow.common.BaseSystemEnvironment;
import com.belnonex.iflow.common.JSConversions;
import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.gui.GuiDriver;
import com.belnonex.iflow.gui.util.AppletList;
import com.belnonex.iflow.model.wfcore.ProcessDefinitionProxy;
import com.belnonex.iflow.model.wfcore.WFSessionImpl;
import com.belnonex.iflow.model.workflow.JavaAction;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.jar.JarOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.WebServicesStandIn;

/**
 * The plan view's dialogs of a plan's and an activity's triggers and actions, opened from the plan
 * view and driven through their controls (needs a display: Xvfb); what is applied goes to the
 * server with the plan's save.
 */
public class PlanViewDialogsTest {

  private static WFSessionImpl admin;

  @BeforeClass
  public static void session() throws Exception {
    admin = GuiDriver.adminSession();
  }

  @After
  public void closeWindows() throws Exception {
    GuiDriver.closeWindows();
  }

  /** The plan saved on the server under the label. */
  private static ProcessDefinitionStruct saved(String label) throws Exception {
    long id = admin.getUserAgent().getPlanVersionHistory(label, admin.getContext())[0].procDefId;
    return admin.getUserAgent().getProcessDefinitionStructFromServer(id, admin.getContext());
  }

  private static ActivityDefinitionStruct work(ProcessDefinitionStruct pds) {
    for (ActivityDefinitionStruct a : pds.activityDefinitions) {
      if ("Work".equals(a.label)) return a;
    }
    throw new AssertionError("no Work");
  }

  /** The sub-tabs of the triggers tab in the dialog (the tabbed pane inside its tab). */
  private static JTabbedPane triggerTabs(Dialog d) {
    return findAll(d, JTabbedPane.class).get(1);
  }

  @Test
  public void triggerAddedToANewTemplateInThePlanViewIsSavedByTheToolbar() throws Exception {
    Cipher des = Cipher.getInstance("DES");
    des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("Need to ".getBytes(StandardCharsets.UTF_8), "DES"));
    List<String> page = new ArrayList<String>(GuiDriver.connection());
    page.add("HostName=iflow");
    page.add("UserID=admin");
    page.add("Token=" + Base64.getEncoder().encodeToString(des.doFinal("admin".getBytes(StandardCharsets.UTF_8))));
    page.add("AppletCommand=NewTemplate");
    JFrame frame = DevClientLauncher.open(page.toArray(new String[0]));
    long end = System.currentTimeMillis() + GuiDriver.WAIT;
    IflowUI ui = (IflowUI) AppletList.getApplet("Toolbar");
    while (ui.getApp() == null || ui.getApp().getPlan() == null) {
      assertTrue("the template does not open", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    GVApplet gv = (GVApplet) AppletList.getApplet("GPUI");
    Component canvas = find(gv.getContentPane(), JScrollPane.class).getViewport().getView();
    mouse(canvas, MouseEvent.MOUSE_CLICKED, 20, 20, 2, false);
    final Dialog props = dialog("Plan Properties");
    click(props, "Add...");
    answer("Name", "OrderIn");
    onEdt(() -> {
      triggerTabs(props).setSelectedIndex(1);
      find((java.awt.Container) triggerTabs(props).getComponentAt(1), JTextField.class).setText("OrderPlaced");
      return null;
    });
    click(props, "OK");
    waitClosed(props);

    click(frame, "Properties");
    Dialog templ = dialog("Template Properties");
    final JTable table = find(templ, JTable.class);
    onEdt(() -> {
      table.setValueAt("TrigPlan", 0, 1);
      return null;
    });
    click(templ, "OK");
    click(frame, "Save");
    GuiDriver.waitClosed(frame);

    ProcessDefinitionStruct pds = saved("TrigPlan");
    assertEquals(1, pds.triggerDefinitions.length);
    assertEquals("OrderIn", pds.triggerDefinitions[0].label);
    assertTrue(pds.triggerDefinitions[0].definition, pds.triggerDefinitions[0].definition.contains("event=\"OrderPlaced\""));
  }

  @Test
  public void activityTriggersAreAddedChangedAndDeleted() throws Exception {
    ProcessDefinitionProxy plan = GuiDriver.newPlan(admin, "ActTrigPlan", "orderId");
    Component canvas = GuiDriver.planView(GuiDriver.app(plan, admin));
    // Work's box is at (200,100)
    mouse(canvas, MouseEvent.MOUSE_PRESSED, 200, 100, 1, false);
    mouse(canvas, MouseEvent.MOUSE_CLICKED, 200, 100, 2, false);
    final Dialog d = dialog("Activity Properties - Work");
    click(d, "Add...");
    answer("Name", "Approve");
    onEdt(() -> {
      triggerTabs(d).setSelectedIndex(4);
      find((java.awt.Container) triggerTabs(d).getComponentAt(4), JComboBox.class).setSelectedItem("done");
      return null;
    });
    click(d, "Add...");
    answer("Name", "Reject");
    click(d, "OK");
    waitClosed(d);

    mouse(canvas, MouseEvent.MOUSE_CLICKED, 200, 100, 2, false);
    final Dialog again = dialog("Activity Properties - Work");
    final JList list = find(again, JList.class);
    assertEquals(2, list.getModel().getSize());
    final JTextField name = onEdt(() -> {
      list.setSelectedValue("Approve", true);
      triggerTabs(again).setSelectedIndex(0);
      JTextField field = find((java.awt.Container) triggerTabs(again).getComponentAt(0), JTextField.class);
      field.setText("reject");
      return field;
    });
    // another trigger's name is refused
    later(() -> list.setSelectedValue("Reject", true));
    click(dialog("Error 21039"), "OK");
    onEdt(() -> {
      name.setText("Approved");
      list.setSelectedValue("Reject", true);
      return null;
    });
    click(again, "Remove");
    click(again, "OK");
    waitClosed(again);

    plan.saveBrandNew();
    ActivityDefinitionStruct work = work(saved("ActTrigPlan"));
    assertEquals(1, work.triggerDefinitions.length);
    assertEquals("Approved", work.triggerDefinitions[0].label);
    assertTrue(work.triggerDefinitions[0].definition.contains("arrow=\"done\""));
  }

  @Test
  public void remoteCommandActionIsAddedAndTheDialogsOkGoesOnWithTheChange() throws Exception {
    ProcessDefinitionProxy plan = GuiDriver.newPlan(admin, "ActionPlan", "cmd", "out");
    Component canvas = GuiDriver.planView(GuiDriver.app(plan, admin));
    mouse(canvas, MouseEvent.MOUSE_PRESSED, 200, 100, 1, true);
    later(() -> {
      try {
        menuItem("Actions...").doClick();
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    final Dialog d = dialog("Activity Actions - Work");
    assertFalse(button(d, "OK").isEnabled());
    onEdt(() -> {
      findAll(d, JComboBox.class).get(1).setSelectedItem("Remote Command");
      return null;
    });
    click(d, "Add");
    final Dialog editor = dialog("Action editor - Remote Command");
    onEdt(() -> {
      List<JTextField> fields = findAll(editor, JTextField.class);
      fields.get(0).setText("ping");
      fields.get(2).setText("127.0.0.1");
      fields.get(3).setText("x");
      findAll(editor, JComboBox.class).get(0).setSelectedItem("cmd");
      findAll(editor, JComboBox.class).get(1).setSelectedItem("out");
      return null;
    });
    click(editor, "OK");
    click(dialog("Invalid Data"), "OK");
    onEdt(() -> {
      findAll(editor, JTextField.class).get(3).setText("7");
      return null;
    });
    click(editor, "OK");
    waitClosed(editor);
    assertTrue(button(d, "OK").isEnabled());
    click(d, "OK");
    waitClosed(d);

    JavaAction action = GuiDriver.app(plan, admin).getPlan().getNodes()[1].getPrologueJavaActionSet().getJavaActions()[0];
    assertEquals("ping", action.getActionName());
    String[] args = Utils.getParametersList(action.getArgumentsUDANames());
    assertEquals("7", JSConversions.unquote4JS(args[3]));
    assertEquals("out", JSConversions.unquote4JS(args[4]));
    plan.saveBrandNew();
    assertTrue(work(saved("ActionPlan")).bodyJavaActionSet.contains("executeRemoteCommand"));
  }

  @Test
  public void javaActionIsPickedFromAClassInTheDocumentStore() throws Exception {
    File dir = Files.createTempDirectory("javaaction").toFile();
    File dms = new File(dir, "dms");
    File files = new File(dir, "files");
    File home = new File(dir, "home");
    new File(home, "TWFRepository").mkdirs();
    files.mkdirs();
    new JarOutputStream(new FileOutputStream(new File(files, "iFlow.jar"))).close();
    File src = new File(dir, "Greeter.java");
    Files.write(src.toPath(), "public class Greeter { public String greet(String who) { return who; } }".getBytes("UTF-8"));
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dms.getPath(), src.getPath()));
    String dmsRoot = BaseSystemEnvironment.vDMSRoot;
    String baseUrl = BaseSystemEnvironment.vServerEMailBaseURL;
    String userHome = System.getProperty("user.home");
    WebServicesStandIn web = WebServicesStandIn.start(0, files);
    try {
      BaseSystemEnvironment.vDMSRoot = dms.getPath();
      BaseSystemEnvironment.vServerEMailBaseURL = web.getBaseUrl() + "files/";
      System.setProperty("user.home", home.getPath());
      WFSessionImpl wfs = GuiDriver.adminSession();
      ProcessDefinitionProxy plan = GuiDriver.newPlan(wfs, "JavaPlan", "who", "greeting");
      Component canvas = GuiDriver.planView(GuiDriver.app(plan, wfs));
      mouse(canvas, MouseEvent.MOUSE_PRESSED, 200, 100, 1, true);
      later(() -> {
        try {
          menuItem("Actions...").doClick();
        } catch (Exception e) {
          throw new AssertionError(e);
        }
      });
      final Dialog actions = dialog("Activity Actions - Work");
      click(actions, "Add");
      final Dialog dlg = dialog("Action Properties");
      click(dlg, "...");
      final Dialog chooser = dialog("Select Java Class");
      onEdt(() -> {
        JTree tree = find(chooser, JTree.class);
        tree.expandRow(0);
        tree.setSelectionRow(1);
        return null;
      });
      click(chooser, "OK");
      waitClosed(chooser);
      onEdt(() -> {
        assertEquals("greet(String)", findAll(dlg, JComboBox.class).get(0).getSelectedItem());
        findAll(dlg, JComboBox.class).get(1).setSelectedItem("greeting");
        findAll(dlg, JTextField.class).get(0).setText("greet");
        return null;
      });
      click(dlg, "OK");
      waitClosed(dlg);
      click(actions, "OK");
      waitClosed(actions);

      JavaAction action = GuiDriver.app(plan, wfs).getPlan().getNodes()[1].getPrologueJavaActionSet().getJavaActions()[0];
      assertEquals("Greeter", action.getClassName());
      assertEquals(new File(dms.getPath()).getCanonicalPath(), new File(action.getClassPath()).getCanonicalPath());
      assertEquals("greet", action.getMethodName());
      assertEquals(Utils.makeETags("who", false), action.getArgumentsUDANames());
      assertEquals("greeting", action.getReturnValueUDAName());
    } finally {
      BaseSystemEnvironment.vDMSRoot = dmsRoot;
      BaseSystemEnvironment.vServerEMailBaseURL = baseUrl;
      System.setProperty("user.home", userHome);
      web.stop();
    }
  }
}
