package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.PlanVersionHistoryElement;

/**
 * One version in the version history of a plan, filled from the server's history rows.
 */
public class PlanVersionHistoryElementImpl implements PlanVersionHistoryElement {

  /**
   * Fields keep their defaults, 0 or null, until the setters fill them. The setters are
   * package-private, so outside wfcore an element is read-only.
   */
  private long _planId;
  private int _majorVersion;
  private int _minorVersion;
  /**
   * The parent version is a single String, not a major and minor pair.
   */
  private String _parentVersion;
  private String _owner;
  private long _creationTime;
  private String _versionComment;
  private int _state;

  void setPlanId(long planId) {
    _planId = planId;
  }

  void setMajorVersion(int majorVersion) {
    _majorVersion = majorVersion;
  }

  void setMinorVersion(int minorVersion) {
    _minorVersion = minorVersion;
  }

  void setParentVersion(String parentVersion) {
    _parentVersion = parentVersion;
  }

  void setOwner(String owner) {
    _owner = owner;
  }

  void setCreationTime(long creationTime) {
    _creationTime = creationTime;
  }

  void setVersionComment(String versionComment) {
    _versionComment = versionComment;
  }

  void setState(int state) {
    _state = state;
  }

  public long getPlanId() {
    return _planId;
  }

  public int getMajorVersion() {
    return _majorVersion;
  }

  public int getMinorVersion() {
    return _minorVersion;
  }

  public String getParentVersion() {
    return _parentVersion;
  }

  public String getOwner() {
    return _owner;
  }

  public long getCreationTime() {
    return _creationTime;
  }

  public String getVersionComment() {
    return _versionComment;
  }

  public int getState() {
    return _state;
  }
}
