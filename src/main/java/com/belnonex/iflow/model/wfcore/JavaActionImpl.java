package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.JavaAction;

/**
 * One action of a JavaActionSet: the method to call, the data items passed as its arguments
 * (a comma list of names) and the data item that takes its return value.
 */
public class JavaActionImpl implements JavaAction {

  private String _name;
  private String _description;
  private String _className;
  private String _classPath;
  private String _methodName;
  /**
   * Starts empty, not null, so an action built without arguments still gets an ARGUMENTS element
   * in toXML.
   */
  private String _arguments = "";
  /**
   * Fields left null are left out of the XML and read back as null.
   */
  private String _returnValue;
  /** Whether a failure of this action stops the rest of the set. */
  boolean _abortOnError;

  public String getActionName() {
    return _name;
  }

  public void setActionName(String name) {
    _name = name;
  }

  public String getActionDescription() {
    return _description;
  }

  public void setActionDescription(String description) {
    _description = description;
  }

  public String getClassName() {
    return _className;
  }

  public void setClassName(String className) {
    _className = className;
  }

  public String getClassPath() {
    return _classPath;
  }

  public void setClassPath(String classPath) {
    _classPath = classPath;
  }

  public String getMethodName() {
    return _methodName;
  }

  public void setMethodName(String methodName) {
    _methodName = methodName;
  }

  public String getArgumentsUDANames() {
    return _arguments;
  }

  public void setArgumentsUDANames(String names) {
    _arguments = names;
  }

  public String getReturnValueUDAName() {
    return _returnValue;
  }

  public void setReturnValueUDAName(String name) {
    _returnValue = name;
  }

  /**
   * There is no getter: toXML reads the package-private field directly, and only for
   * JavaActionImpl actions.
   */
  public void setAbortSequenceOnError(boolean abort) {
    _abortOnError = abort;
  }
}
