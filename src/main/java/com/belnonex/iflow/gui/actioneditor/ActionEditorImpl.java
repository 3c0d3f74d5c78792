package com.belnonex.iflow.gui.actioneditor;

import com.belnonex.iflow.common.locale.MessageCatalog;
import com.belnonex.iflow.model.wfcore.JavaActionImpl;
import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.WFSession;

/**
 * The base of the editors of the built-in plan actions. A built-in action is a Java action whose
 * class is the server's BUILT_IN_ACTIONS and whose method names its type; its arguments (see
 * Utils.makeETags) are what its editor writes. The editor of an action is chosen by that type,
 * given the action and what it needs, and shown with show(), which returns when the user closes
 * it: after OK the action holds the user's values, after Cancel it is as it was.
 */
public abstract class ActionEditorImpl {

  /** The class whose static methods the server runs for the built-in actions. */
  public static final String BUILT_IN_ACTIONS = "com.belnonex.iflow.server.impl.actions.BuiltInActions";

  /** The built-in action types: the method of BUILT_IN_ACTIONS that runs each. */
  public static final String XPATH_TO_UDA = "evaluateXPathToUDA";
  public static final String REMOTE_COMMAND = "executeRemoteCommand";
  public static final String WEB_SERVICE = "invokeWebService";
  public static final String UDDI_WEB_SERVICE = "callWebService";

  /** The action edited; the editor writes the user's values into it on OK. */
  protected JavaAction action;
  /** The plan of the action, for its UDAs; may be null (no UDAs then). */
  protected Plan plan;
  /** The session, for the server's options (the web service editor). */
  protected WFSession wfs;
  /** The action was just made and holds no arguments yet. */
  protected boolean brandNewAction;
  /** The plan is edited: the values can be changed. */
  protected boolean inEditMode;
  protected MessageCatalog msgCat = new MessageCatalog("com.belnonex.iflow.common.locale.DevMgrStrings");

  /** Shows the editor (modal) on the action. */
  public abstract void show();

  /** A new built-in action of the type, with no name and no arguments. */
  public static JavaAction newAction(String type) {
    // The class and method names mark the action as built-in; forAction picks the editor from
    // them.
    JavaAction action = new JavaActionImpl();
    action.setClassName(BUILT_IN_ACTIONS);
    action.setMethodName(type);
    // Built-in actions start with abort-sequence-on-error set.
    action.setAbortSequenceOnError(true);
    return action;
  }

  /**
   * The editor of the action's type, set up to edit it; null when the action is no built-in one
   * (a plain Java action, edited in ActionPropertyDtlsDlg).
   */
  public static ActionEditorImpl forAction(JavaAction action, Plan plan, WFSession wfs, boolean brandNewAction,
                                           boolean inEditMode) {
    // Compared exactly; an action with a null class name also gets no editor.
    if (!BUILT_IN_ACTIONS.equals(action.getClassName())) {
      return null;
    }
    ActionEditorImpl editor;
    String type = action.getMethodName();
    if (XPATH_TO_UDA.equals(type)) {
      editor = new EvaluateXPathToUDA();
    } else if (REMOTE_COMMAND.equals(type)) {
      editor = new RemoteCommandEditor();
    } else if (WEB_SERVICE.equals(type)) {
      editor = new WebServicesEditor();
    } else if (UDDI_WEB_SERVICE.equals(type)) {
      editor = new UDDIWebServicesEditor();
    } else {
      // An unknown method of the built-in class has no editor.
      return null;
    }
    // Set after construction: the subclasses' constructors still see these fields as null or
    // false.
    editor.action = action;
    editor.plan = plan;
    editor.wfs = wfs;
    editor.brandNewAction = brandNewAction;
    editor.inEditMode = inEditMode;
    return editor;
  }
}
