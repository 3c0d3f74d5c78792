package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.TimerAction;
import com.belnonex.iflow.model.workflow.TimerDef;

/**
 * One action of a timer definition. The type (1 send mail, 2 script, 3 escalate, 5 Java action
 * set, 6 complete with a choice) says which of the values the timer stores for it.
 */
public class TimerActionImpl implements TimerAction {

  /**
   * Only the type is fixed at construction. Every action value starts null, and the type does not
   * limit which setters may be called.
   */
  private int _type;
  /**
   * Null until the owning timer definition sets it through setTimerDef.
   */
  private TimerDef _timerDef;

  private String _script;
  private String _mailFrom;
  private String _mailTo;
  private String _mailSubject;
  private String _mailBody;
  private String _mailCc;
  private String _mailBcc;
  private String _escalateNames;
  private String _escalateGroups;
  private String _javaActionSet;
  private String _choice;

  TimerActionImpl(int type) {
    _type = type;
  }

  void setTimerDef(TimerDef timerDef) {
    _timerDef = timerDef;
  }

  TimerDef getTimerDef() {
    return _timerDef;
  }

  public int getType() {
    return _type;
  }

  public String getScriptAction() {
    return _script;
  }

  public void setScriptAction(String script) {
    _script = script;
  }

  public String getSendMailActionFrom() {
    return _mailFrom;
  }

  public void setSendMailActionFrom(String from) {
    _mailFrom = from;
  }

  public String getSendMailActionTo() {
    return _mailTo;
  }

  public void setSendMailActionTo(String to) {
    _mailTo = to;
  }

  public String getSendMailActionSubject() {
    return _mailSubject;
  }

  public void setSendMailActionSubject(String subject) {
    _mailSubject = subject;
  }

  public String getSendMailActionBody() {
    return _mailBody;
  }

  public void setSendMailActionBody(String body) {
    _mailBody = body;
  }

  public String getSendMailActionCc() {
    return _mailCc;
  }

  public void setSendMailActionCc(String cc) {
    _mailCc = cc;
  }

  public String getSendMailActionBcc() {
    return _mailBcc;
  }

  public void setSendMailActionBcc(String bcc) {
    _mailBcc = bcc;
  }

  public String getEscalateActionNameList() {
    return _escalateNames;
  }

  public void setEscalateActionNameList(String names) {
    _escalateNames = names;
  }

  public String getEscalateActionGroupList() {
    return _escalateGroups;
  }

  public void setEscalateActionGroupList(String groups) {
    _escalateGroups = groups;
  }

  public String getJavaActionSet() {
    return _javaActionSet;
  }

  public void setJavaActionSet(String javaActionSetXml) {
    _javaActionSet = javaActionSetXml;
  }

  public String getTimerChoice() {
    return _choice;
  }

  public void setTimerChoice(String choice) {
    _choice = choice;
  }
}
