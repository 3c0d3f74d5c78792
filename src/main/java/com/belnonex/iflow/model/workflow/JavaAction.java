package com.belnonex.iflow.model.workflow;

/**
 * One Java method call of a JavaActionSet: the class and method to call, the data items passed
 * as arguments and the data item that receives the return value.
 */
public interface JavaAction {

  String getActionName();

  void setActionName(String name);

  String getActionDescription();

  void setActionDescription(String description);

  String getClassName();

  void setClassName(String className);

  String getClassPath();

  void setClassPath(String classPath);

  String getMethodName();

  void setMethodName(String methodName);

  String getArgumentsUDANames();

  void setArgumentsUDANames(String names);

  String getReturnValueUDAName();

  void setReturnValueUDAName(String name);

  void setAbortSequenceOnError(boolean abort);
}
