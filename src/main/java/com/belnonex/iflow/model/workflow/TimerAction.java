package com.belnonex.iflow.model.workflow;

/**
 * One action of a timer. Types: 1 send mail, 2 script, 3 escalate, 5 Java action set,
 * 6 complete with a choice. Each type uses its own values.
 */
public interface TimerAction {

  /**
   * Which of the values below apply depends on this type; e.g. the send-mail values only for type
   * 1.
   */
  int getType();

  String getScriptAction();

  void setScriptAction(String script);

  String getSendMailActionFrom();

  void setSendMailActionFrom(String from);

  String getSendMailActionTo();

  void setSendMailActionTo(String to);

  String getSendMailActionSubject();

  void setSendMailActionSubject(String subject);

  String getSendMailActionBody();

  void setSendMailActionBody(String body);

  String getSendMailActionCc();

  void setSendMailActionCc(String cc);

  String getSendMailActionBcc();

  void setSendMailActionBcc(String bcc);

  String getEscalateActionNameList();

  void setEscalateActionNameList(String names);

  String getEscalateActionGroupList();

  void setEscalateActionGroupList(String groups);

  String getJavaActionSet();

  void setJavaActionSet(String javaActionSetXml);

  String getTimerChoice();

  void setTimerChoice(String choice);
}
