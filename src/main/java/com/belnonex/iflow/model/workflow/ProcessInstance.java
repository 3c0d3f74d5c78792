package com.belnonex.iflow.model.workflow;

import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.util.WFServerException;

/**
 * One process instance: a running (or archived) copy of a plan, with its node instances, arrow
 * instances and data items.
 */
public interface ProcessInstance {

  long getId();

  String getName();

  int getState();

  Plan getPlan() throws WFServerException, WFInternalException, ModelInternalException;

  NodeInstance[] getNodeInstances();

  /** The node instance made from the given plan node. */
  NodeInstance getNodeInstance(Node node) throws ModelInternalException;

  /**
   * This overload reports every failure as ModelException; the one taking a type declares the WF
   * exceptions separately.
   */
  ArrowInstance addArrowInstance(String arrowInstanceName, NodeInstance sourceNodeInstance,
      NodeInstance targetNodeInstance) throws ModelException;

  ArrowInstance addArrowInstance(String arrowInstanceName, int arrowInstanceType,
      NodeInstance sourceNodeInstance, NodeInstance targetNodeInstance)
      throws WFInternalException, WFServerException, ModelInternalException;

  void removeArrowInstance(long arrowInstanceId)
      throws WFInternalException, WFServerException, ModelInternalException;

  ArrowInstance[] getInArrowInstances(long nodeInstanceId) throws ModelException;

  ArrowInstance[] getOutArrowInstances(long nodeInstanceId) throws ModelException;

  FormRef addForm(String name, String path, NodeInstance node)
      throws WFServerException, WFInternalException, ModelInternalException;

  void setForms(FormRef[] forms, NodeInstance node)
      throws WFServerException, WFInternalException, ModelInternalException;

  void removeForm(String form, NodeInstance node)
      throws WFServerException, WFInternalException, ModelInternalException;

  DataItem[] getDataItems();

  /** The data item of that name, or null. */
  DataItem getDataItem(String dataItemName);
}
