package com.belnonex.iflow.apps.devclient;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.locale.MessageCatalog;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionElementStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataSetDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.DataTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.gui.api.GraphicalView;
import com.belnonex.iflow.gui.api.WFApp;
import com.belnonex.iflow.gui.planview.PropertyDataModel;
import com.belnonex.iflow.gui.planview.PropertyDialog;
import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;
import com.belnonex.iflow.model.wfcore.PlanImpl;
import com.belnonex.iflow.model.wfcore.ProcessDefinitionProxy;
import com.belnonex.iflow.model.wfcore.ProcessInstanceProxy;
import com.belnonex.iflow.model.wfcore.WFSessionImpl;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.WFSession;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * The work of the toolbar applet IflowUI, done through the client model: the session (log in with
 * the page's user and token, log out), the template or process instance the page names (opened
 * for display, or for edit with the server's lock; saved with a commit, the edit cancelled with
 * the lock released), their properties, and the plan view's print and zoom. While a process
 * instance is edited, the selected activity can be activated or deactivated; the change goes to
 * the server with the save. It is the plan view's application (WFApp): the plan view's dialogs
 * change the plan shown, and the save takes their changes to the server.
 * <p>
 * The log in and open calls come from IflowUI's command thread, the others from its buttons on
 * the event thread; every change to the view and the toolbar is made on the event thread.
 */
public class IflowUIHelper implements WFApp {

  /** Property rows for the fields of a template or process instance; the other rows are custom fields. */
  private static final String LABEL = "Label";
  private static final String TITLE = "Title";
  private static final String DESCRIPTION = "Description";

  private IflowUI ui;
  private GraphicalView viewer;
  private JApplet parentApplet;
  private JFrame parentFrame;
  private MessageCatalog msgCat = new MessageCatalog("com.belnonex.iflow.common.locale.DevMgrStrings");

  private WFSessionImpl session;
  /** The template shown, or the plan of the process instance shown; null before one is opened. */
  private ProcessDefinitionProxy plan;
  /** The process instance shown, or null. */
  private ProcessInstanceProxy process;
  private boolean editing = false;

  public IflowUIHelper(IflowUI ui) {
    Log.println(2, "IflowUIHelper");
    this.ui = ui;
  }

  public void setGraphicalViewer(GraphicalView gv) {
    viewer = gv;
    viewer.setWFApp(this);
    viewer.addPropertyChangeListener(GraphicalView.SELECTED_ACTIVITY, new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        setCommands();
      }
    });
  }

  /** The template shown, or the plan of the process instance shown; null before one is opened. */
  public Plan getPlan() {
    // A new PlanImpl is built on every call over the current plan and session.
    return (plan == null) ? null : new PlanImpl(plan, session);
  }

  public WFSession getWFSession() {
    return session;
  }

  public ProcessDefinitionStruct getPlanDetails() throws ModelException {
    try {
      // Before a plan is opened, the NullPointerException from here is reported the same way, as
      // error 18038.
      return plan.getAllDetails(null);
    }
    catch (Exception e) {
      ModelInternalException mie = new ModelInternalException(18038, e);
      Log.println(0, "IflowUIHelper.getPlanDetails: " + mie);
      throw mie;
    }
  }

  public void setParentApplet(JApplet applet) {
    parentApplet = applet;
  }

  public void setParentFrame(JFrame frame) {
    parentFrame = frame;
  }

  /**
   * Logs in to the server. The connection settings are the page's (NamingProviderURL and the
   * rest) when it gives them, else those of the client bundle iFlowClient.
   */
  public void logIn(String userID, String password, String hostName) throws WFServerException, WFInternalException {
    Log.println(2, "IflowUIHelper.logIn " + userID + "@" + hostName);
    WFSessionImpl wfs = new WFSessionImpl();
    if (parentApplet != null && parentApplet.getParameter("NamingProviderURL") != null) {
      wfs.initForApplet(parentApplet);
    } else {
      wfs.initForApplication();
    }
    wfs.logIn(hostName, userID, password);
    // The session is taken only after logIn succeeds, so a failed log in leaves the previous
    // session, or null, in place.
    session = wfs;
  }

  /** Opens a new, empty template for edit; it is created on the server when it is saved. */
  public void editNewTemplate() throws RemoteException, ServerOperationFailed, ModelException {
    Log.println(2, "IflowUIHelper.editNewTemplate");
    ProcessDefinitionProxy newPlan = ProcessDefinitionProxy.makeBrandNew();
    // Every list of the new template starts empty rather than null.
    ProcessDefinitionStruct pds = newPlan.getAllDetails(null);
    pds.activityDefinitions = new ActivityDefinitionStruct[0];
    pds.arrowDefinitions = new ArrowDefinitionStruct[0];
    pds.timerDefinitions = new ProcessTimerDefinitionStruct[0];
    pds.triggerDefinitions = new TriggerDefinitionStruct[0];
    pds.customFields = new NameValueStruct[0];
    pds.dataset = new DataSetDefinitionStruct();
    // The data set belongs to the new definition and carries its id.
    pds.dataset.definitionId = pds.processDefinitionId;
    pds.dataset.elements = new DataSetDefinitionElementStruct[0];
    // The session must be set before edit, so the edit runs in this user's session.
    newPlan.setWFSession(session);
    newPlan.edit(null);
    // The fields change only after edit succeeded; if it throws, the previous plan stays shown and
    // nothing is marked as being edited.
    plan = newPlan;
    process = null;
    editing = true;
    show(pds, null);
  }

  /** Shows the template; an unknown id fails here. */
  public void setCurrentPlan(int planId) throws RemoteException, ServerOperationFailed, ModelException {
    Log.println(2, "IflowUIHelper.setCurrentPlan " + planId);
    plan = ProcessDefinitionProxy.getProxy(planId, session.getUserAgent(), session.getContext());
    process = null;
    show(plan.getAllDetails(null), null);
  }

  /** Locks the template shown for edit. */
  public void editTemplate() throws RemoteException, ServerOperationFailed, ModelException {
    Log.println(2, "IflowUIHelper.editTemplate");
    plan.edit(null);
    editing = true;
    show(plan.getAllDetails(null), null);
  }

  /** Shows the process instance over its plan; an unknown id fails here. */
  public void setCurrentProcess(int processId) throws RemoteException, ServerOperationFailed, ModelException {
    Log.println(2, "IflowUIHelper.setCurrentProcess " + processId);
    process = ProcessInstanceProxy.getProcessInstanceHelper(session.getUserAgent(), processId, session.getContext());
    // The template shown is the instance's own plan, whatever was shown before.
    plan = process.getProcessDefinition();
    show(plan.getAllDetails(null), process.getAllDetails());
  }

  /** Locks the process instance shown for edit; its plan becomes the instance's private copy. */
  public void editProcess() throws RemoteException, ServerOperationFailed, ModelException {
    Log.println(2, "IflowUIHelper.editProcess");
    process.edit();
    editing = true;
    // The plan is read again after the lock, since during the edit the plan is the instance's
    // private copy.
    plan = process.getProcessDefinition();
    show(plan.getAllDetails(null), process.getAllDetails());
  }

  /**
   * Commits the template edit, or creates a new template on the server. A new template needs a
   * name (its Label property). IflowUI closes the page when isSaveValid is left true.
   */
  public void saveTemplate() {
    Log.println(2, "IflowUIHelper.saveTemplate");
    try {
      // A new template is created on the server rather than committed, and only with a non-blank
      // label. For example, a label of "  " is refused with error 18041.
      if (plan.brandNew) {
        String label = plan.getAllDetails(null).label;
        if (label == null || label.trim().length() == 0) {
          WindowUtil.errDlg(18041, msgCat.getMsg(LABEL));
          ui.isSaveValid = false;
          return;
        }
        // The new template's proxy replaces the unsaved one, so later calls work on the template
        // saved on the server.
        plan = plan.saveBrandNew();
      } else {
        plan.commit(null);
      }
      // The edit ends only on success; on any failure it stays open and isSaveValid false keeps
      // the page open.
      editing = false;
      ui.isSaveValid = true;
    }
    catch (Exception e) {
      Log.println(0, "IflowUIHelper.saveTemplate: " + e);
      WindowUtil.errDlg(18094, e);
      ui.isSaveValid = false;
    }
  }

  /** Commits the process instance edit, with the activations and deactivations made in it. */
  public void saveProcess() {
    Log.println(2, "IflowUIHelper.saveProcess");
    try {
      process.commit();
      editing = false;
      ui.isSaveValid = true;
    }
    catch (Exception e) {
      Log.println(0, "IflowUIHelper.saveProcess: " + e);
      WindowUtil.errDlg(18094, e);
      ui.isSaveValid = false;
    }
  }

  /** Drops the template's changes and releases its lock. */
  public void cancelTemplateEdit() {
    Log.println(2, "IflowUIHelper.cancelTemplateEdit");
    try {
      plan.cancel(null);
      // If cancel throws, editing stays true and the page keeps the edit.
      editing = false;
    }
    catch (Exception e) {
      Log.println(0, "IflowUIHelper.cancelTemplateEdit: " + e);
      WindowUtil.errDlg(18093, e);
    }
  }

  /** Drops the process instance's changes and releases its lock. */
  public void cancelProcessEdit() {
    Log.println(2, "IflowUIHelper.cancelProcessEdit");
    try {
      process.cancel();
      editing = false;
    }
    catch (Exception e) {
      Log.println(0, "IflowUIHelper.cancelProcessEdit: " + e);
      WindowUtil.errDlg(18093, e);
    }
  }

  /** The template's label, title, description and custom fields; changed ones are kept while editing. */
  public void displayTemplateProp() {
    Log.println(2, "IflowUIHelper.displayTemplateProp");
    try {
      ProcessDefinitionStruct pds = plan.getAllDetails(null);
      PropertyDataModel model = showProperties(msgCat.getMsg("Template Properties"), pds.label, pds.title,
          pds.description, pds.customFields);
      // A null model (Cancel, or not editing) leaves the template untouched.
      if (model != null) {
        pds.label = (String) propertyValue(model, LABEL, pds.label);
        pds.title = (String) propertyValue(model, TITLE, pds.title);
        pds.description = (String) propertyValue(model, DESCRIPTION, pds.description);
        pds.customFields = customFields(model, pds.customFields);
        // The whole struct is sent back, with the unchanged values as they were read.
        plan.modifyProcessDefinition(pds, null);
      }
    }
    catch (Exception e) {
      Log.println(0, "IflowUIHelper.displayTemplateProp: " + e);
      WindowUtil.errDlg(msgCat.getMsg("Template Properties"), e);
    }
  }

  /** The process instance's label, title, description and custom fields; changed ones are kept while editing. */
  public void displayProcessProp() {
    Log.println(2, "IflowUIHelper.displayProcessProp");
    try {
      ProcessInstanceStruct pis = process.getAllDetails();
      PropertyDataModel model = showProperties(msgCat.getMsg("Process Properties"), pis.label, pis.title,
          pis.description, pis.customFields);
      if (model != null) {
        // Only these values go to modifyProcessInstanceValues; priority and parent are copied so
        // they keep their current values.
        ProcessInstanceStruct values = new ProcessInstanceStruct();
        values.label = (String) propertyValue(model, LABEL, pis.label);
        values.title = (String) propertyValue(model, TITLE, pis.title);
        values.description = (String) propertyValue(model, DESCRIPTION, pis.description);
        values.priority = pis.priority;
        values.parentProcessURI = pis.parentProcessURI;
        // during the edit the struct is the instance's own copy, sent to the server on commit
        pis.customFields = customFields(model, pis.customFields);
        process.modifyProcessInstanceValues(values);
      }
    }
    catch (Exception e) {
      Log.println(0, "IflowUIHelper.displayProcessProp: " + e);
      WindowUtil.errDlg(msgCat.getMsg("Process Properties"), e);
    }
  }

  /**
   * Prints the plan view: through the print dialog of the printers there are (which can also
   * print to a file), or, with no printer, as PostScript into a file the user picks.
   */
  public void printing() {
    Log.println(2, "IflowUIHelper.printing");
    PrinterJob job = PrinterJob.getPrinterJob();
    job.setPrintable(viewer.getPrintable());
    PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
    try {
      // With any printer installed, the print dialog is used; cancelling it prints nothing.
      if (PrinterJob.lookupPrintServices().length > 0) {
        if (job.printDialog(attrs)) {
          job.print(attrs);
        }
        return;
      }
      StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
          DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript");
      JFileChooser chooser = new JFileChooser();
      chooser.setDialogTitle(msgCat.getMsg("Print"));
      // The proposed file is plan.ps, relative to the working directory.
      chooser.setSelectedFile(new File("plan.ps"));
      if (chooser.showSaveDialog(parentFrame) != JFileChooser.APPROVE_OPTION) {
        return;
      }
      OutputStream out = new FileOutputStream(chooser.getSelectedFile());
      try {
        job.setPrintService(factories[0].getPrintService(out));
        job.print(attrs);
      }
      finally {
        // The file is closed even when the print fails.
        out.close();
      }
    }
    catch (Exception e) {
      Log.println(0, "IflowUIHelper.printing: " + e);
      WindowUtil.errDlg(18809, e);
    }
  }

  public void ZoomIn() {
    viewer.zoomIn();
  }

  public void ZoomOut() {
    viewer.zoomOut();
  }

  public void Identity() {
    viewer.identity();
  }

  public void activateActivity() {
    Log.println(2, "IflowUIHelper.activateActivity");
    try {
      process.activateActivityInstance(selectedActivity().getActivityInstanceId());
    }
    catch (Exception e) {
      Log.println(0, "IflowUIHelper.activateActivity: " + e);
      WindowUtil.errDlg(msgCat.getMsg("Activate"), e);
    }
  }

  public void deactivateActivity() {
    Log.println(2, "IflowUIHelper.deactivateActivity");
    try {
      process.deactivateActivityInstance(selectedActivity().getActivityInstanceId());
    }
    catch (Exception e) {
      Log.println(0, "IflowUIHelper.deactivateActivity: " + e);
      WindowUtil.errDlg(msgCat.getMsg("Deactivate"), e);
    }
  }

  /**
   * Sets the toolbar for what is shown: print and zoom with a plan; while a process instance is
   * edited, Activate for a selected activity that is not running (states 3 and 4) and Deactivate
   * for one that is.
   */
  public void setCommands() {
    boolean shown = (plan != null);
    ui.setCommandEnabled(IflowUI.FLOWPRINT, shown);
    ui.setCommandEnabled(IflowUI.FLOWZOOMIN, shown);
    ui.setCommandEnabled(IflowUI.FLOWZOOMOUT, shown);
    ui.setCommandEnabled(IflowUI.FLOWIDENTITY, shown);
    // Outside an edit both activity commands are off, whatever is selected.
    ActivityInstanceStruct ais = editing ? selectedActivity() : null;
    boolean running = (ais != null) && (ais.getState() == 3 || ais.getState() == 4);
    ui.setCommandEnabled(IflowUI.ACTIVITYACTIVATE, ais != null && !running);
    ui.setCommandEnabled(IflowUI.ACTIVITYDEACTIVATE, running);
  }

  /** Logs out. */
  public void shutDown() throws WFInternalException, WFServerException {
    Log.println(2, "IflowUIHelper.shutDown");
    // The session is cleared before logOut, so a failing logOut still leaves none, and a second
    // shutDown does nothing.
    if (session != null) {
      WFSessionImpl wfs = session;
      session = null;
      wfs.logOut();
    }
  }

  /** The instance of the activity selected in the view, or null. */
  private ActivityInstanceStruct selectedActivity() {
    // An id of -1 means no activity is selected.
    if (process == null || viewer.getSelectedActivityId() == -1) {
      return null;
    }
    try {
      ActivityInstanceStruct[] activities = process.getAllDetails().activities;
      for (int i = 0; activities != null && i < activities.length; i++) {
        // Matched by definition id; the first instance of that definition is returned. A failed
        // lookup is logged and treated as no selection.
        if (activities[i].getActivityDefinitionId() == viewer.getSelectedActivityId()) {
          return activities[i];
        }
      }
    }
    catch (Exception e) {
      Log.println(0, "IflowUIHelper.selectedActivity: " + e);
    }
    return null;
  }

  /** Shows the plan in the view and sets the toolbar, on the event thread. */
  private void show(final ProcessDefinitionStruct pds, final ProcessInstanceStruct pis) throws WFInternalException {
    onEventThread(new Runnable() {
      public void run() {
        viewer.showPlan(pds, pis);
        setCommands();
      }
    });
  }

  private static void onEventThread(Runnable job) throws WFInternalException {
    // On the event thread the job runs directly, since invokeAndWait throws an Error when called
    // from that thread.
    if (EventQueue.isDispatchThread()) {
      job.run();
      return;
    }
    try {
      EventQueue.invokeAndWait(job);
    }
    catch (InvocationTargetException e) {
      // The job's own exception is passed on as the cause, not the wrapper.
      throw new WFInternalException(19004, e.getCause());
    }
    catch (InterruptedException e) {
      throw new WFInternalException(19004, e);
    }
  }

  /**
   * Shows the property dialog (modal) and returns its rows after OK while editing; null after
   * Cancel, or when nothing is edited (then the rows cannot be changed).
   */
  private PropertyDataModel showProperties(String title, String label, String titleValue, String description,
                                           NameValueStruct[] custom) {
    int count = (custom == null) ? 0 : custom.length;
    // Rows 0 to 2 are label, title and description, and the custom fields follow. Two custom
    // fields give 5 rows, the first at index 3.
    Object[][] rows = new Object[3 + count][];
    rows[0] = new Object[] {msgCat.getMsg(LABEL), label};
    rows[1] = new Object[] {msgCat.getMsg(TITLE), titleValue};
    rows[2] = new Object[] {msgCat.getMsg(DESCRIPTION), description};
    for (int i = 0; i < count; i++) {
      rows[3 + i] = new Object[] {custom[i].name, custom[i].ve.value};
    }
    final PropertyDataModel model = new PropertyDataModel(rows);
    final JTable table = new JTable(model);
    JButton add = new JButton();
    JButton delete = new JButton();
    JButton up = new JButton();
    JButton down = new JButton();
    JButton ok = new JButton();
    JButton cancel = new JButton();
    // A one-element array, so the OK listener can report back after the modal dialog closes.
    final boolean[] accepted = {false};
    add.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A new row has an empty name, and customFields drops it unless it is given one.
        model.addRow(new Object[] {"", ""});
      }
    });
    delete.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        model.deleteRow(table.getSelectedRow());
      }
    });
    up.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int row = table.getSelectedRow();
        if (row > 0) {
          model.moveUp(row);
          // The selection follows the moved row.
          table.setRowSelectionInterval(row - 1, row - 1);
        }
      }
    });
    down.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int row = table.getSelectedRow();
        // The last row cannot move down, and with no selection (-1) nothing moves.
        if (row >= 0 && row < model.getRowCount() - 1) {
          model.moveDown(row);
          table.setRowSelectionInterval(row + 1, row + 1);
        }
      }
    });
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (table.isEditing()) {
          // The cell being typed into is committed first; otherwise its text would be lost when
          // the dialog closes.
          table.getCellEditor().stopCellEditing();
        }
        accepted[0] = true;
        SwingUtilities.getWindowAncestor((JButton) e.getSource()).dispose();
      }
    });
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Window dialog = SwingUtilities.getWindowAncestor((JButton) e.getSource());
        dialog.dispose();
      }
    });
    table.setEnabled(editing);
    add.setEnabled(editing);
    delete.setEnabled(editing);
    up.setEnabled(editing);
    down.setEnabled(editing);
    // The dialog is modal, so this returns only after OK or Cancel has disposed it.
    new PropertyDialog(parentFrame, title, table, add, delete, up, down, ok, cancel);
    // An OK without editing is treated like Cancel.
    return (accepted[0] && editing) ? model : null;
  }

  /** The value of the row with the given field's name, or the old value if the row was removed. */
  private Object propertyValue(PropertyDataModel model, String field, Object oldValue) {
    String name = msgCat.getMsg(field);
    for (int i = 0; i < model.getRowCount(); i++) {
      // Rows are found by their shown, localised names, wherever they were moved. A custom row
      // given that same name counts as the field.
      if (name.equals(model.getValueAt(i, 0))) {
        return model.getValueAt(i, 1);
      }
    }
    return oldValue;
  }

  /**
   * The named rows other than the fields' rows, in their order; a field that existed keeps its
   * type, a new one is a string.
   */
  private NameValueStruct[] customFields(PropertyDataModel model, NameValueStruct[] old) {
    Vector fields = new Vector();
    for (int i = 0; i < model.getRowCount(); i++) {
      String name = (String) model.getValueAt(i, 0);
      // Blank names and the three fields' names are not custom fields.
      if (name == null || name.trim().length() == 0 || name.equals(msgCat.getMsg(LABEL))
          || name.equals(msgCat.getMsg(TITLE)) || name.equals(msgCat.getMsg(DESCRIPTION))) {
        continue;
      }
      int type = DataTypeEnum.String.value();
      // When an old field's name occurs more than once, the type of the last one wins.
      for (int j = 0; old != null && j < old.length; j++) {
        if (name.equals(old[j].name)) {
          type = old[j].ve.type;
        }
      }
      // The value is stored as the table's text; only the type comes from the old field.
      fields.addElement(new NameValueStruct(name, (String) model.getValueAt(i, 1), type));
    }
    NameValueStruct[] result = new NameValueStruct[fields.size()];
    fields.copyInto(result);
    return result;
  }
}
