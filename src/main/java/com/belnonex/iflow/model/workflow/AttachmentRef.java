package com.belnonex.iflow.model.workflow;

/**
 * A named document attached to a process instance.
 */
public interface AttachmentRef {

  String getName();

  String getPath();
}
