package com.belnonex.iflow.gui.planview;

import com.belnonex.iflow.common.locale.MessageCatalog;
import com.belnonex.iflow.gui.actioneditor.ActionEditorImpl;
import com.belnonex.iflow.gui.api.WFApp;
import com.belnonex.iflow.gui.util.ActionUDAMapping;
import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.wfadapter.DocRepository;
import com.belnonex.iflow.model.wfadaptercore.DocRepositoryImpl;
import com.belnonex.iflow.model.wfcore.DMSImpl;
import com.belnonex.iflow.model.wfcore.JavaActionImpl;
import com.belnonex.iflow.model.wfcore.JavaActionSetImpl;
import com.belnonex.iflow.model.wfcore.NodeImpl;
import com.belnonex.iflow.model.wfcore.WFSessionImpl;
import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.JavaActionSet;
import com.belnonex.iflow.model.workflow.Plan;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The actions of an activity, by the action sets the activity has (prologue, epilogue, role),
 * in the order they run. An action is added of a chosen type, and edited in the editor of its
 * type: a built-in action in its ActionEditorImpl, a Java method in ActionPropertyDtlsDlg. The
 * sets changed are written into the activity when the tab's changes are applied.
 */
public class ActionsTabPanel extends BasePropertyTabPane implements ActionListener {

  /** The sets: label, and the index used by actionSet/setActionSet. */
  private static final String[] SET_LABELS = {"Prologue Actions", "Epilogue Actions", "Role Actions"};
  /** The types an action can be added of: label and built-in type (null: a Java method). */
  private static final String[] TYPE_LABELS = {"Java Method", "Evaluate XPath to UDA", "Remote Command",
      "Web Service", "Web Service (UDDI)"};
  /**
   * Matches TYPE_LABELS index for index; the combo's selected index picks the type.
   */
  private static final String[] TYPES = {null, ActionEditorImpl.XPATH_TO_UDA, ActionEditorImpl.REMOTE_COMMAND,
      ActionEditorImpl.WEB_SERVICE, ActionEditorImpl.UDDI_WEB_SERVICE};

  private JFrame frame;
  private WFApp app;
  private Plan plan;
  private NodeImpl activity;
  private MessageCatalog msgCat = new MessageCatalog("com.belnonex.iflow.common.locale.DevMgrStrings");
  /** The actions of each set the activity has (a List of JavaAction), null for a set it has not. */
  private List[] sets = new List[SET_LABELS.length];
  private boolean[] changed = new boolean[SET_LABELS.length];
  private DocRepository docRepos;

  private JComboBox setCombo = new JComboBox();
  private DefaultListModel listModel = new DefaultListModel();
  private JList actionList = new JList(listModel);
  private JComboBox typeCombo = new JComboBox();
  private JButton addButton = new JButton();
  private JButton editButton = new JButton();
  private JButton removeButton = new JButton();

  public ActionsTabPanel(JFrame frame, WFApp app, NodeImpl activity) {
    this.frame = frame;
    this.app = app;
    this.plan = app.getPlan();
    this.activity = activity;
    setToolTipText(msgCat.getMsg("The actions the activity runs"));
    boolean[] has = {activity.supportPrologueJavaActionSet(), activity.supportEpilogueJavaActionSet(),
        activity.supportRoleJavaActionSet()};
    for (int i = 0; i < sets.length; i++) {
      // A set the activity lacks stays null and gets no combo entry. Combo indices can therefore
      // differ from set indices, and shownSet maps by label.
      if (!has[i]) continue;
      sets[i] = new ArrayList();
      try {
        JavaActionSet set = actionSet(i);
        // No set in the activity gives an empty list.
        JavaAction[] actions = (set == null) ? null : set.getJavaActions();
        for (int j = 0; actions != null && j < actions.length; j++) sets[i].add(actions[j]);
      }
      catch (ModelException me) {
        Log.println(0, "ActionsTabPanel: " + me);
        WindowUtil.errDlg(me.getErrorCode(), me);
      }
      setCombo.addItem(msgCat.getMsg(SET_LABELS[i]));
    }
    for (int i = 0; i < TYPE_LABELS.length; i++) typeCombo.addItem(msgCat.getMsg(TYPE_LABELS[i]));
    addButton.setText(msgCat.getMsg("Add"));
    editButton.setText(msgCat.getMsg("Edit"));
    removeButton.setText(msgCat.getMsg("Remove"));
    actionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    setCombo.addActionListener(this);
    addButton.addActionListener(this);
    editButton.addActionListener(this);
    removeButton.addActionListener(this);
    // Edit stays enabled out of edit mode, so actions can be viewed; edit() passes the mode to the
    // editor.
    boolean editable = plan.isInEditMode();
    addButton.setEnabled(editable);
    typeCombo.setEnabled(editable);
    removeButton.setEnabled(editable);

    JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
    top.add(setCombo);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    buttons.add(typeCombo);
    buttons.add(addButton);
    buttons.add(editButton);
    buttons.add(removeButton);
    setLayout(new BorderLayout());
    add(top, BorderLayout.NORTH);
    add(new JScrollPane(actionList), BorderLayout.CENTER);
    add(buttons, BorderLayout.SOUTH);
    showSet();
    // The tab tracks its changes, so the dialog applies it only after setModified(true).
    setModified(false);
  }

  public String getTabTitle() {
    return msgCat.getMsg("Actions");
  }

  public boolean validateChanges() {
    return true;
  }

  /** Writes each changed set into the activity; a set left without actions is removed. */
  public void applyChanges() {
    for (int i = 0; i < sets.length; i++) {
      // Only a set that was shown can be changed, so sets[i] is not null here.
      if (!changed[i]) continue;
      JavaActionSet set = null;
      // An empty list becomes a null set, which takes the set out of the activity.
      if (!sets[i].isEmpty()) set = new JavaActionSetImpl((JavaAction[]) sets[i].toArray(new JavaAction[0]));
      try {
        if (i == 0) activity.setPrologueJavaActionSet(set);
        else if (i == 1) activity.setEpilogueJavaActionSet(set);
        else activity.setRoleJavaActionSet(set);
        // Cleared only on success, so a set that failed is written again on the next apply.
        changed[i] = false;
      }
      catch (ModelException me) {
        Log.println(0, "ActionsTabPanel.applyChanges: " + me);
        WindowUtil.errDlg(me.getErrorCode(), me);
      }
    }
  }

  public void close() {
    for (int i = 0; i < sets.length; i++) sets[i] = null;
    listModel.clear();
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == setCombo) {
      showSet();
      return;
    }
    int set = shownSet();
    // No set shown means the activity has none, and the buttons do nothing.
    if (set < 0) return;
    int index = actionList.getSelectedIndex();
    if (e.getSource() == addButton) {
      String type = TYPES[typeCombo.getSelectedIndex()];
      JavaAction action = (type == null) ? new JavaActionImpl() : ActionEditorImpl.newAction(type);
      // A new action joins the set only when the user took the editor's values.
      if (edit(action, true, set)) {
        sets[set].add(action);
        setChanged(set);
      }
    } else if (e.getSource() == editButton && index >= 0) {
      JavaAction action = (JavaAction) sets[set].get(index);
      // The editor changes the action in place. Comparing its fields before and after marks the
      // set changed only when something differs.
      String before = describe(action);
      edit(action, false, set);
      if (!describe(action).equals(before)) setChanged(set);
    } else if (e.getSource() == removeButton && index >= 0) {
      sets[set].remove(index);
      setChanged(set);
    }
  }

  /**
   * Shows the action in the editor of its type; true when the user took the editor's values
   * (always so for an existing built-in action, whose editor keeps the action as it was on Cancel).
   */
  private boolean edit(JavaAction action, boolean brandNew, int set) {
    boolean editable = plan.isInEditMode();
    ActionEditorImpl editor = ActionEditorImpl.forAction(action, plan, app.getWFSession(), brandNew, editable);
    if (editor != null) {
      editor.show();
      // every editor names the action on OK
      return action.getActionName() != null;
    }
    try {
      ActionUDAMapping mapping = new ActionUDAMapping();
      ActionPropertyDtlsDlg dlg;
      if (brandNew) {
        // Names of the set's actions already there, handed to the dialog for the new action.
        Hashtable names = new Hashtable();
        for (int i = 0; i < sets[set].size(); i++) {
          JavaAction other = (JavaAction) sets[set].get(i);
          names.put(other.getActionName(), other);
        }
        dlg = new ActionPropertyDtlsDlg(frame, plan, mapping, action, docRepository(), names, app.getWFSession());
      } else {
        dlg = new ActionPropertyDtlsDlg(frame, plan, mapping, action, docRepository(), editable, app.getWFSession());
      }
      WindowUtil.center(dlg);
      dlg.setVisible(true);
      // The dialog reports through mapping.updated whether its values were taken.
      return mapping.updated;
    }
    catch (ModelException me) {
      Log.println(0, "ActionsTabPanel.edit: " + me);
      WindowUtil.errDlg(me.getErrorCode(), me);
      return false;
    }
  }

  /** The document store the Java action dialog takes its classes from. */
  private DocRepository docRepository() throws ModelException {
    // Made on first use, then reused for the tab's life.
    if (docRepos == null) {
      WFSessionImpl wfs = (WFSessionImpl) app.getWFSession();
      docRepos = new DocRepositoryImpl(new DMSImpl(wfs, wfs.getUserName(), null));
    }
    return docRepos;
  }

  private JavaActionSet actionSet(int set) throws ModelException {
    if (set == 0) return activity.getPrologueJavaActionSet();
    if (set == 1) return activity.getEpilogueJavaActionSet();
    return activity.getRoleJavaActionSet();
  }

  /** The index of the set shown, or -1. */
  private int shownSet() {
    String label = (String) setCombo.getSelectedItem();
    for (int i = 0; label != null && i < SET_LABELS.length; i++) {
      // Compared with the translated label, since that is what the combo holds.
      if (sets[i] != null && label.equals(msgCat.getMsg(SET_LABELS[i]))) return i;
    }
    return -1;
  }

  private void showSet() {
    listModel.clear();
    int set = shownSet();
    for (int i = 0; set >= 0 && i < sets[set].size(); i++) {
      JavaAction action = (JavaAction) sets[set].get(i);
      String type = action.getMethodName();
      // Starts at 1 because TYPES[0] is null. A built-in action shows its type's label; a Java
      // method shows its method name.
      for (int t = 1; t < TYPES.length; t++) {
        if (ActionEditorImpl.BUILT_IN_ACTIONS.equals(action.getClassName()) && TYPES[t].equals(type)) {
          type = msgCat.getMsg(TYPE_LABELS[t]);
        }
      }
      listModel.addElement(action.getActionName() + " (" + type + ")");
    }
  }

  private void setChanged(int set) {
    changed[set] = true;
    showSet();
    setModified(true);
  }

  /**
   * Null fields print as "null", so before and after still compare alike.
   */
  private static String describe(JavaAction a) {
    return a.getActionName() + "\n" + a.getActionDescription() + "\n" + a.getClassName() + "\n" + a.getClassPath()
        + "\n" + a.getMethodName() + "\n" + a.getArgumentsUDANames() + "\n" + a.getReturnValueUDAName();
  }
}
