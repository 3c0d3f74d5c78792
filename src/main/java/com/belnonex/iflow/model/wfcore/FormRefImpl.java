package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.server.privatedata.FileListElement;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.workflow.FormRef;

/**
 * A form of a plan node, named by the node and the form name. The path is read from the node's
 * form list in the plan on every call, so it follows later changes of that list.
 */
public class FormRefImpl implements FormRef {

  private PlanImpl _plan;
  private long _nodeId;
  private String _name;

  /**
   * Keeps only the plan, the node id and the name. Nothing is checked until getPath is called.
   */
  FormRefImpl(PlanImpl plan, long nodeDefinitionId, String formName) {
    _plan = plan;
    _nodeId = nodeDefinitionId;
    _name = formName;
  }

  public String getName() {
    return _name;
  }

  /** The form's path; 18308 when the node no longer has a form of this name. */
  public String getPath() throws ModelException {
    // A fresh NodeImpl reads the node's current form list, so a form renamed or removed after this
    // ref was made is noticed here.
    FileListElement element = new NodeImpl(_plan, _nodeId).getFormList().getFileListElement(_name);
    if (element == null) {
      ModelInternalException mie = new ModelInternalException(18308, _name);
      Log.println(0, "FormRefImpl.getPath: " + mie);
      throw mie;
    }
    return element.path;
  }
}
