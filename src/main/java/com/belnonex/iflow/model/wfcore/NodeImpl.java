package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.server.privatedata.FileListElement;
import com.belnonex.iflow.common.server.privatedata.FileListPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ChainedProcessPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitBranchInfo;
import com.belnonex.iflow.common.server.privatedata.definitionpd.ConditionSplitDPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMapping;
import com.belnonex.iflow.common.server.privatedata.definitionpd.DataMappingElement;
import com.belnonex.iflow.common.server.privatedata.definitionpd.SubProcessPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.VotingRuleDPD;
import com.belnonex.iflow.common.server.privatedata.definitionpd.VotingSpecDPD;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TriggerDefinitionStruct;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.workflow.ConditionSpec;
import com.belnonex.iflow.model.workflow.DataItemMappingElement;
import com.belnonex.iflow.model.workflow.DataItemRef;
import com.belnonex.iflow.model.workflow.FormRef;
import com.belnonex.iflow.model.workflow.JavaActionSet;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.TriggerDef;
import com.belnonex.iflow.model.workflow.VotingRule;

import java.awt.Point;
import java.util.Vector;

/**
 * A node (activity definition) of a plan. Nothing is cached here: every getter reads the
 * ActivityDefinitionStruct that the plan's ProcessDefinitionProxy holds, and every setter writes
 * into that same struct (allowed only while the plan is edited, else 20016) and hands it back to
 * the proxy. So a change made through one NodeImpl is seen by the next NodeImpl of the node.
 * Node types: 0 start, 1 exit, 2 activity, 4 AND, 5 condition, 6 OR, 7 sub-process, 8 delay,
 * 9 chained process, 10 voting activity, 11 remote sub-process.
 */
public class NodeImpl implements Node {

  /** Data mapping directions of addDataMappingElement: parent to child, and back as well. */
  private static final int DIRECTION_INPUT = 1;
  /**
   * Only 1 and 3 are accepted, and 3 sets DataMappingElement.fromTarget.
   */
  private static final int DIRECTION_INPUT_OUTPUT = 3;

  /** Voting rules are evaluated at every vote (101) or once all voters have voted (102). */
  private static final int EVALUATE_RULES_FIRST = 101;
  /**
   * New voting nodes start in mode 101; see getDefaultPrivateData.
   */
  private static final int EXECUTE_FIRST = 102;

  private PlanImpl _plan;
  private long _nodeId;

  /**
   * Holds only the plan and the id. A NodeImpl of a removed node fails only when it is used
   * (18305).
   */
  NodeImpl(PlanImpl plan, long activityDefinitionId) {
    _plan = plan;
    _nodeId = activityDefinitionId;
  }

  /** Node names must be given and at most 30 characters long. */
  static void validateNodeName(String name) throws ModelException {
    // A name of only blanks is refused.
    if (name == null || name.trim().length() == 0) {
      throw failed("validateNodeName", new ModelInternalException(18041));
    }
    // The limit counts the untrimmed name: 30 characters pass, but 30 characters followed by a
    // blank do not.
    if (name.length() > 30) {
      throw tooLong("validateNodeName", "Node name", name, 30);
    }
  }

  static void validateNodeType(int type) throws ModelException {
    // Valid types are 0 to 11 except 3, as listed in the class comment.
    if (type < 0 || type > 11 || type == 3) {
      throw failed("validateNodeType", new ModelInternalException(18065, Integer.toString(type)));
    }
  }

  /**
   * The private data a new node of the type starts with: the empty condition of a condition node,
   * the voting spec of a voting node, the empty data mapping of a (chained or remote)
   * sub-process node, and nothing for the other types.
   */
  static byte[] getDefaultPrivateData(int type) throws ModelInternalException {
    try {
      String xml;
      switch (type) {
        case 5:
          // A new condition node has no tested data item (null).
          xml = ConditionSplitDPD.convertToXML(new ConditionSplitDPD(null));
          break;
        case 7:
        case 11:
          xml = SubProcessPD.convertToXML(new SubProcessPD());
          break;
        case 9:
          xml = ChainedProcessPD.convertToXML(new ChainedProcessPD());
          break;
        case 10:
          VotingSpecDPD spec = new VotingSpecDPD();
          spec.evaluateRulesMode = EVALUATE_RULES_FIRST;
          xml = VotingSpecDPD.convertToXML(spec);
          break;
        default:
          // No private data is an empty array, not null.
          return new byte[0];
      }
      // Stored as UTF-8 bytes, and every reader in this class decodes them as UTF-8.
      return xml.getBytes("UTF-8");
    }
    catch (Exception e) {
      throw failed("getDefaultPrivateData", new ModelInternalException(10431, e));
    }
  }

  /*****
   ***** The definition struct
   *****/

  /** The node's definition, as the plan's proxy holds it (18305 if the node is gone). */
  ActivityDefinitionStruct getMyStruct() throws ModelInternalException {
    try {
      return _plan.getProxy().getActivityDefinition(_nodeId);
    }
    catch (ModelInternalException e) {
      throw e;
    }
    catch (Exception e) {
      throw failed("getMyStruct", new ModelInternalException(e, 18305, Long.toString(_nodeId)));
    }
  }

  /** The definition to change: only while the plan is edited, and only where supported. */
  private ActivityDefinitionStruct getStructToChange(boolean supported, int notSupportedCode)
    throws ModelInternalException {
    // The support check comes before the edit check, so an unsupported change is reported even
    // when the plan is not being edited.
    if (!supported) {
      throw failed("getStructToChange", new ModelInternalException(notSupportedCode, getName()));
    }
    if (!_plan.isInEditMode()) {
      throw failed("getStructToChange", new ModelInternalException(20016));
    }
    // Changing the returned struct is not enough: the setter must still pass it to changed.
    return getMyStruct();
  }

  /** Hands the changed definition back to the proxy, which marks the plan modified. */
  private void changed(ActivityDefinitionStruct ads) throws ModelInternalException {
    try {
      // Every proxy call of this class passes a null context.
      _plan.getProxy().modifyActivityDefinition(ads, null);
    }
    catch (Exception e) {
      throw failed("changed", new ModelInternalException(18067, e));
    }
  }

  private int getTypeE() throws ModelInternalException {
    return (int) getMyStruct().activityTypeId;
  }

  /** Whether the node is of one of the types; false if the node cannot be read. */
  private boolean isOfType(int[] types) {
    try {
      // Each support check costs one read of the definition from the proxy.
      int type = getTypeE();
      for (int i = 0; i < types.length; i++) {
        if (types[i] == type) return true;
      }
    }
    catch (ModelInternalException e) {
      // A node that cannot be read counts as supporting nothing, so setters then report their "not
      // supported" code with a null name instead of 18305.
      Log.println(0, "NodeImpl.isOfType: " + e);
    }
    return false;
  }

  private static ModelInternalException failed(String method, ModelInternalException mie) {
    Log.println(0, "NodeImpl." + method + ": " + mie);
    // Returned rather than thrown, so callers write throw failed(...) and the control flow stays
    // visible.
    return mie;
  }

  private static ModelInternalException tooLong(String method, String what, String value, int max) {
    ModelInternalException mie = new ModelInternalException(18043);
    mie.setParam(0, what);
    mie.setParam(1, value);
    mie.setParam(2, Integer.toString(max));
    return failed(method, mie);
  }

  private static ModelInternalException wrap(String method, int code, Exception e) {
    // Exceptions of this class keep their code; only others take the given code.
    if (e instanceof ModelInternalException) return (ModelInternalException) e;
    return failed(method, new ModelInternalException(code, e));
  }

  /*****
   ***** What the node type supports
   *****/

  public boolean supportConditionSpec() {
    return isOfType(new int[] {5});
  }

  public boolean supportPrologueScript() {
    return isOfType(new int[] {2, 5, 7, 8, 9, 10, 11});
  }

  public boolean supportEpilogueScript() {
    return isOfType(new int[] {2, 4, 5, 6, 7, 8, 9, 10, 11});
  }

  public boolean supportForm() {
    return isOfType(new int[] {2, 10});
  }

  public boolean supportRole() {
    return isOfType(new int[] {2, 10});
  }

  public boolean supportRoleScript() {
    return supportRole();
  }

  public boolean supportSubProcess() {
    return isOfType(new int[] {7});
  }

  public boolean supportRemoteSubProcess() throws ModelException {
    // Unlike the other support checks, this one throws if the node cannot be read.
    return getTypeE() == 11;
  }

  public boolean supportChainedProcess() {
    return isOfType(new int[] {9});
  }

  public boolean supportDelay() {
    return isOfType(new int[] {8});
  }

  public boolean supportTimer() {
    return isOfType(new int[] {2, 8, 10});
  }

  public boolean supportPrologueJavaActionSet() {
    return supportPrologueScript();
  }

  public boolean supportEpilogueJavaActionSet() {
    return supportEpilogueScript();
  }

  public boolean supportRoleJavaActionSet() {
    return supportRole();
  }

  public boolean supportVoting() {
    return isOfType(new int[] {10});
  }

  public boolean supportTrigger() {
    return isOfType(new int[] {2, 10});
  }

  /*****
   ***** Properties
   *****/

  public long getNodeId() {
    return _nodeId;
  }

  /** The node's name; null if the node cannot be read. */
  public String getName() {
    try {
      return getMyStruct().label;
    }
    catch (ModelInternalException e) {
      return null;
    }
  }

  /** The node's type; -1 if the node cannot be read. */
  public int getType() {
    try {
      return getTypeE();
    }
    catch (ModelInternalException e) {
      return -1;
    }
  }

  public Plan getPlan() {
    return _plan;
  }

  /** The same node of the same plan. */
  public boolean equals(Node node) {
    // Compares node ids only. It overloads rather than overrides Object.equals, so collections
    // that call equals(Object) do not use it.
    return node != null && node.getNodeId() == _nodeId;
  }

  public void setName(String name) throws ModelInternalException {
    try {
      validateNodeName(name);
    }
    catch (ModelException e) {
      // A ModelInternalException from validation keeps its code (18041 or 18043); any other
      // ModelException becomes 19508.
      throw wrap("setName", 19508, e);
    }
    // Every node type may be renamed, so the code 0 is never used.
    ActivityDefinitionStruct ads = getStructToChange(true, 0);
    ads.label = name;
    changed(ads);
  }

  public String getDesc() throws ModelInternalException {
    return getMyStruct().description;
  }

  /** Descriptions may be empty but at most 256 characters long. */
  public void setDesc(String description) throws ModelInternalException {
    // Null clears the description, and the limit counts the untrimmed text.
    if (description != null && description.length() > 256) {
      throw tooLong("setDesc", "Node description", description, 256);
    }
    ActivityDefinitionStruct ads = getStructToChange(true, 0);
    ads.description = description;
    changed(ads);
  }

  public void setNodeInTxn(boolean inTxn) throws ModelInternalException {
    ActivityDefinitionStruct ads = getStructToChange(true, 0);
    ads.inTxn = inTxn;
    changed(ads);
  }

  /** The position of the node in the plan's drawing. */
  public Point getPosition() throws ModelInternalException {
    ActivityDefinitionStruct ads = getMyStruct();
    // This is the node's anchor point, not its upper left corner; see getUpperLeftPoint.
    return new Point(ads.posX, ads.posY);
  }

  public void setPosition(Point pos) throws ModelInternalException {
    if (pos == null) throw failed("setPosition", new ModelInternalException(19508, "position"));
    ActivityDefinitionStruct ads = getStructToChange(true, 0);
    ads.posX = pos.x;
    ads.posY = pos.y;
    changed(ads);
  }

  /**
   * The upper left corner of the node's figure, as utilities.SVGGenerator draws it around the
   * position: some figures hang from their position, others are centred on it.
   */
  public Point getUpperLeftPoint() throws ModelException {
    ActivityDefinitionStruct ads = getMyStruct();
    Point offset = upperLeftOffset((int) ads.activityTypeId);
    // For example, an activity (type 2) at (200, 150) has its upper left corner at (149, 106).
    return new Point(ads.posX + offset.x, ads.posY + offset.y);
  }

  public void setUpperLeftPoint(Point pos) throws ModelException {
    if (pos == null) throw failed("setUpperLeftPoint", new ModelInternalException(19508, "point"));
    ActivityDefinitionStruct ads = getStructToChange(true, 0);
    Point offset = upperLeftOffset((int) ads.activityTypeId);
    // The inverse of getUpperLeftPoint: setting (149, 106) on an activity stores the position
    // (200, 150).
    ads.posX = pos.x - offset.x;
    ads.posY = pos.y - offset.y;
    changed(ads);
  }

  /**
   * Types not listed here are drawn with their upper left corner at the position.
   */
  private static Point upperLeftOffset(int type) {
    switch (type) {
      case 0:
      case 1:
        return new Point(-30, -30);
      case 2:
      case 10:
        return new Point(-51, -44);
      case 5:
        return new Point(-9, 0);
      case 8:
        return new Point(-2, 5);
      default:
        return new Point(0, 0);
    }
  }

  public String getCustomNodeType() throws ModelInternalException {
    return getMyStruct().customNodeType;
  }

  /** The custom node type names the class that runs the node; null or empty for none. */
  public void setCustomNodeType(String customNodeType) throws ModelInternalException {
    if (customNodeType != null && customNodeType.length() > 256) {
      throw tooLong("setCustomNodeType", "Custom node type", customNodeType, 256);
    }
    ActivityDefinitionStruct ads = getStructToChange(true, 0);
    ads.customNodeType = customNodeType;
    changed(ads);
  }

  /** The data items the node defines for itself. */
  public DataItemRef[] getDataItemRefs() throws ModelInternalException {
    ActivityDefinitionStruct ads = getMyStruct();
    // A node without a dataset yields an empty array, never null.
    int count = (ads.dataset == null || ads.dataset.elements == null) ? 0 : ads.dataset.elements.length;
    DataItemRef[] refs = new DataItemRef[count];
    for (int i = 0; i < count; i++) {
      refs[i] = new DataItemRefImpl(ads.dataset.elements[i]);
    }
    return refs;
  }

  /*****
   ***** Scripts and role
   *****/

  public String getPrologueScript() throws ModelInternalException {
    return getMyStruct().bodyScript;
  }

  public void setPrologueScript(String script) throws ModelInternalException {
    // An unsupported type fails with its own code (here 18063) before edit mode is checked.
    ActivityDefinitionStruct ads = getStructToChange(supportPrologueScript(), 18063);
    ads.bodyScript = script;
    changed(ads);
  }

  public String getEpilogueScript() throws ModelInternalException {
    return getMyStruct().epilogueScript;
  }

  public void setEpilogueScript(String script) throws ModelInternalException {
    ActivityDefinitionStruct ads = getStructToChange(supportEpilogueScript(), 18060);
    ads.epilogueScript = script;
    changed(ads);
  }

  public String getRole() throws ModelInternalException {
    return getMyStruct().role;
  }

  public void setRole(String role) throws ModelInternalException {
    ActivityDefinitionStruct ads = getStructToChange(supportRole(), 18061);
    ads.role = role;
    changed(ads);
  }

  public String getRoleScript() throws ModelInternalException {
    return getMyStruct().roleScript;
  }

  public void setRoleScript(String script) throws ModelInternalException {
    ActivityDefinitionStruct ads = getStructToChange(supportRoleScript(), 18062);
    ads.roleScript = script;
    changed(ads);
  }

  /*****
   ***** Java action sets (kept as XML, see JavaActionSetImpl); null for none
   *****/

  public JavaActionSet getPrologueJavaActionSet() throws ModelInternalException {
    return JavaActionSetImpl.fromXML(getMyStruct().bodyJavaActionSet);
  }

  public void setPrologueJavaActionSet(JavaActionSet actionSet) throws ModelInternalException {
    ActivityDefinitionStruct ads = getStructToChange(supportPrologueJavaActionSet(), 18113);
    // Null removes the set, while a set with no actions is refused with 18208.
    ads.bodyJavaActionSet = JavaActionSetImpl.toXML(actionSet);
    changed(ads);
  }

  public JavaActionSet removePrologueJavaActionSet() throws ModelInternalException {
    // Read first, because once cleared the old set cannot be read back.
    JavaActionSet old = getPrologueJavaActionSet();
    setPrologueJavaActionSet(null);
    return old;
  }

  public JavaActionSet getEpilogueJavaActionSet() throws ModelInternalException {
    return JavaActionSetImpl.fromXML(getMyStruct().epilogueJavaActionSet);
  }

  public void setEpilogueJavaActionSet(JavaActionSet actionSet) throws ModelInternalException {
    ActivityDefinitionStruct ads = getStructToChange(supportEpilogueJavaActionSet(), 18114);
    ads.epilogueJavaActionSet = JavaActionSetImpl.toXML(actionSet);
    changed(ads);
  }

  public JavaActionSet removeEpilogueJavaActionSet() throws ModelInternalException {
    JavaActionSet old = getEpilogueJavaActionSet();
    setEpilogueJavaActionSet(null);
    return old;
  }

  public JavaActionSet getRoleJavaActionSet() throws ModelInternalException {
    return JavaActionSetImpl.fromXML(getMyStruct().roleJavaActionSet);
  }

  public void setRoleJavaActionSet(JavaActionSet actionSet) throws ModelInternalException {
    ActivityDefinitionStruct ads = getStructToChange(supportRoleJavaActionSet(), 18119);
    ads.roleJavaActionSet = JavaActionSetImpl.toXML(actionSet);
    changed(ads);
  }

  public JavaActionSet removeRoleJavaActionSet() throws ModelInternalException {
    JavaActionSet old = getRoleJavaActionSet();
    setRoleJavaActionSet(null);
    return old;
  }

  /*****
   ***** Forms (the node's form list, FileListPD XML in formPath)
   *****/

  FileListPD getFormList() throws ModelInternalException {
    byte[] formPath = getMyStruct().formPath;
    // A node without forms has an empty list, not null, so getForms returns an empty array.
    if (formPath == null || formPath.length == 0) return new FileListPD();
    try {
      return FileListPD.convertFromXML(new String(formPath, "UTF-8"));
    }
    catch (Exception e) {
      throw wrap("getFormList", 18103, e);
    }
  }

  public FormRef[] getForms() throws ModelInternalException {
    Vector elements = getFormList().getFileListElements();
    FormRef[] forms = new FormRef[elements.size()];
    for (int i = 0; i < forms.length; i++) {
      // Each ref keeps only the node and the form name; its path is looked up again whenever it is
      // asked for.
      forms[i] = new FormRefImpl(_plan, _nodeId, ((FileListElement) elements.elementAt(i)).name);
    }
    return forms;
  }

  /** The node's form of that name, or null if it has none. */
  public FormRef getForm(String formName) throws ModelInternalException {
    // Returns null when the form is missing, whereas FormRefImpl.getPath throws 18308.
    if (getFormList().getFileListElement(formName) == null) return null;
    return new FormRefImpl(_plan, _nodeId, formName);
  }

  /*****
   ***** Condition (condition nodes)
   *****/

  ConditionSplitDPD getConditionSplitData() throws ModelInternalException {
    if (!supportConditionSpec()) {
      throw failed("getConditionSplitData", new ModelInternalException(18071, getName()));
    }
    try {
      // Null private data throws here and is reported as 18071.
      return ConditionSplitDPD.convertFromXML(new String(getMyStruct().privateData, "UTF-8"));
    }
    catch (Exception e) {
      throw wrap("getConditionSplitData", 18071, e);
    }
  }

  private void setConditionSplitData(ConditionSplitDPD dpd) throws ModelInternalException {
    ActivityDefinitionStruct ads = getStructToChange(supportConditionSpec(), 18072);
    try {
      ads.privateData = ConditionSplitDPD.convertToXML(dpd).getBytes("UTF-8");
    }
    catch (Exception e) {
      throw wrap("setConditionSplitData", 18072, e);
    }
    changed(ads);
  }

  public ConditionSpec getConditionSpec() throws ModelInternalException {
    // Called only for its checks: a node that is not a condition node, or whose data cannot be
    // read, fails here instead of later.
    getConditionSplitData();
    return new ConditionSpecImpl(null, _plan, _nodeId);
  }

  /** Takes the spec's data item as the one the branches test; the branches stay. */
  public void setConditionSpec(ConditionSpec spec) throws ModelInternalException {
    if (spec == null) throw failed("setConditionSpec", new ModelInternalException(19508, "condition"));
    ConditionSplitDPD old = getConditionSplitData();
    ConditionSplitDPD dpd;
    try {
      // A fresh DPD testing the new data item. The old branches are copied into it below.
      dpd = new ConditionSplitDPD(spec.getConditionAttribute());
    }
    catch (ModelException e) {
      throw wrap("setConditionSpec", 18072, e);
    }
    dpd.getAllBranchInfos().addAll(old.getAllBranchInfos());
    setConditionSplitData(dpd);
  }

  /** A new outgoing arrow of a condition node gets a branch (18126 if it has one already). */
  void addBranchSpecForArrow(String arrowName) throws ModelInternalException {
    ConditionSplitDPD dpd = getConditionSplitData();
    // Branches are keyed by arrow label, so one label may have only one branch.
    if (findBranch(dpd, arrowName) != null) {
      throw failed("addBranchSpecForArrow", new ModelInternalException(18126, arrowName));
    }
    ConditionSplitBranchInfo branch = new ConditionSplitBranchInfo();
    branch.arrowLabel = arrowName;
    dpd.getAllBranchInfos().addElement(branch);
    setConditionSplitData(dpd);
  }

  /** The branch of a removed arrow goes with it (18304 if there is none). */
  void deleteBranchSpecForArrow(String arrowName) throws ModelInternalException {
    ConditionSplitDPD dpd = getConditionSplitData();
    ConditionSplitBranchInfo branch = findBranch(dpd, arrowName);
    if (branch == null) {
      throw failed("deleteBranchSpecForArrow", new ModelInternalException(18304, arrowName));
    }
    dpd.getAllBranchInfos().removeElement(branch);
    setConditionSplitData(dpd);
  }

  private static ConditionSplitBranchInfo findBranch(ConditionSplitDPD dpd, String arrowName) {
    Vector branches = dpd.getAllBranchInfos();
    for (int i = 0; i < branches.size(); i++) {
      ConditionSplitBranchInfo branch = (ConditionSplitBranchInfo) branches.elementAt(i);
      // A branch without a label never matches, not even a null arrowName.
      if (branch.arrowLabel != null && branch.arrowLabel.equals(arrowName)) return branch;
    }
    return null;
  }

  /*****
   ***** Voting (voting nodes): one rule per outgoing arrow, in evaluation order
   *****/

  private VotingSpecDPD getVotingSpec() throws ModelException {
    if (!supportVoting()) {
      // An unsupported node gives 18108; unreadable voting data gives 18100.
      throw failed("getVotingSpec", new ModelInternalException(18108, getName()));
    }
    try {
      return VotingSpecDPD.convertFromXML(new String(getMyStruct().privateData, "UTF-8"));
    }
    catch (Exception e) {
      throw wrap("getVotingSpec", 18100, e);
    }
  }

  private void setVotingSpec(VotingSpecDPD spec) throws ModelInternalException {
    ActivityDefinitionStruct ads = getStructToChange(supportVoting(), 18108);
    try {
      ads.privateData = VotingSpecDPD.convertToXML(spec).getBytes("UTF-8");
    }
    catch (Exception e) {
      throw wrap("setVotingSpec", 18100, e);
    }
    changed(ads);
  }

  private static VotingRuleDPD findRule(VotingSpecDPD spec, String arrowName) {
    for (int i = 0; i < spec.votingRuleVec.size(); i++) {
      VotingRuleDPD rule = (VotingRuleDPD) spec.votingRuleVec.elementAt(i);
      if (rule.arrowLabel != null && rule.arrowLabel.equals(arrowName)) return rule;
    }
    return null;
  }

  private static VotingRuleDPD getRule(VotingSpecDPD spec, String arrowName) throws ModelInternalException {
    VotingRuleDPD rule = findRule(spec, arrowName);
    if (rule == null) throw failed("getRule", new ModelInternalException(18109, arrowName));
    return rule;
  }

  public void setEvaluateRulesMode(int mode) throws ModelException {
    // Checked before the node is read, so a bad mode fails even on a node that is not a voting
    // node.
    if (mode != EVALUATE_RULES_FIRST && mode != EXECUTE_FIRST) {
      throw failed("setEvaluateRulesMode", new ModelInternalException(19508, "mode " + mode));
    }
    VotingSpecDPD spec = getVotingSpec();
    spec.evaluateRulesMode = mode;
    setVotingSpec(spec);
  }

  public int getEvaluateRulesMode() throws ModelException {
    return getVotingSpec().evaluateRulesMode;
  }

  /** The arrow taken when no rule wins; it must have a voting rule (18106). */
  public void setDefaultChoice(String arrowName) throws ModelException {
    VotingSpecDPD spec = getVotingSpec();
    // The default must name an arrow that has a rule, and deleteVotingRuleForArrow clears it when
    // that arrow goes.
    if (findRule(spec, arrowName) == null) {
      throw failed("setDefaultChoice", new ModelInternalException(18106, arrowName));
    }
    spec.defaultChoice = arrowName;
    setVotingSpec(spec);
  }

  public String getDefaultChoice() throws ModelException {
    return getVotingSpec().defaultChoice;
  }

  /**
   * Sets the rule of an outgoing arrow: type 0 majority, 1 percent of the voters (threshold up to
   * 100), 2 number of votes.
   */
  public void setVotingRule(String arrowName, int votingRuleType, int votingRuleThreshNum) throws ModelException {
    // Thresholds must not be negative, and type 1 caps them at 100. Type 1 with 101 fails with
    // 19508, while type 2 with 101 passes.
    if (votingRuleType < 0 || votingRuleType > 2 || votingRuleThreshNum < 0
        || (votingRuleType == 1 && votingRuleThreshNum > 100)) {
      throw failed("setVotingRule",
        new ModelInternalException(19508, "type " + votingRuleType + ", threshold " + votingRuleThreshNum));
    }
    VotingSpecDPD spec = getVotingSpec();
    VotingRuleDPD rule = getRule(spec, arrowName);
    rule.type = votingRuleType;
    rule.threshold = votingRuleThreshNum;
    setVotingSpec(spec);
  }

  public VotingRule getVotingRule(String arrowName) throws ModelException {
    return new VotingRuleImpl(getRule(getVotingSpec(), arrowName));
  }

  /** The rules in evaluation order; null if the node has none. */
  public VotingRule[] getVotingRules() throws ModelException {
    Vector rules = getVotingSpec().votingRuleVec;
    // Returns null, not an empty array, when there are no rules; getEvaluationOrder returns an
    // empty array instead.
    if (rules.size() == 0) return null;
    VotingRule[] array = new VotingRule[rules.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = new VotingRuleImpl((VotingRuleDPD) rules.elementAt(i));
    }
    return array;
  }

  /** Orders the rules; the names must be exactly the arrows that have rules. */
  public void setEvaluationOrder(String[] arrowNameList) throws ModelException {
    VotingSpecDPD spec = getVotingSpec();
    // A matching count, no repeats and getRule for each name together mean the list must be a
    // reordering of exactly the arrows that have rules.
    if (arrowNameList == null || arrowNameList.length != spec.votingRuleVec.size()) {
      throw failed("setEvaluationOrder", new ModelInternalException(18100));
    }
    Vector ordered = new Vector();
    for (int i = 0; i < arrowNameList.length; i++) {
      VotingRuleDPD rule = getRule(spec, arrowNameList[i]);
      // A name given twice finds the same rule again and is refused.
      if (ordered.contains(rule)) {
        throw failed("setEvaluationOrder", new ModelInternalException(18100));
      }
      ordered.addElement(rule);
    }
    // Replaced only after every name is checked, so a refused order writes nothing.
    spec.votingRuleVec = ordered;
    setVotingSpec(spec);
  }

  public String[] getEvaluationOrder() throws ModelException {
    Vector rules = getVotingSpec().votingRuleVec;
    String[] names = new String[rules.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = ((VotingRuleDPD) rules.elementAt(i)).arrowLabel;
    }
    return names;
  }

  /** A new outgoing arrow of a voting node gets a majority rule, evaluated last. */
  void addVotingRuleForArrow(String arrowName) throws ModelException {
    VotingSpecDPD spec = getVotingSpec();
    if (findRule(spec, arrowName) != null) {
      throw failed("addVotingRuleForArrow", new ModelInternalException(18126, arrowName));
    }
    VotingRuleDPD rule = new VotingRuleDPD();
    rule.arrowLabel = arrowName;
    // Appended, so the new arrow's rule is evaluated after all existing ones.
    spec.votingRuleVec.addElement(rule);
    setVotingSpec(spec);
  }

  /** The rule of a removed arrow goes with it; so does the default choice of that arrow. */
  void deleteVotingRuleForArrow(String arrowName) throws ModelException {
    VotingSpecDPD spec = getVotingSpec();
    // getRule fails with 18109 when the arrow has no rule, before anything changes.
    spec.votingRuleVec.removeElement(getRule(spec, arrowName));
    // arrowName cannot be null here, because getRule never finds a rule for null.
    if (arrowName.equals(spec.defaultChoice)) spec.defaultChoice = null;
    setVotingSpec(spec);
  }

  /*****
   ***** Sub-process, chained and remote sub-process nodes
   *****/

  public void setSubPlanId(long planId) throws ModelInternalException {
    // Sub-process nodes (type 7) only; a remote sub-process node (11) takes a URI instead.
    ActivityDefinitionStruct ads = getStructToChange(supportSubProcess(), 18236);
    ads.subProcessDefinitionId = planId;
    changed(ads);
  }

  public long getSubPlanId() throws ModelInternalException {
    return getSubPlanStruct(supportSubProcess(), 18236).subProcessDefinitionId;
  }

  public void setSubPlanName(String planName) throws ModelInternalException {
    ActivityDefinitionStruct ads = getStructToChange(supportSubProcess(), 18236);
    ads.subProcessDefinitionName = planName;
    changed(ads);
  }

  public String getSubPlanName() throws ModelInternalException {
    return getSubPlanStruct(supportSubProcess(), 18236).subProcessDefinitionName;
  }

  /** The URI of a remote plan starts with its protocol, "asap:" or "swap:" (10225). */
  public void setSubPlanURI(String subPlanURI) throws ModelException {
    // The URI is checked before the node type, so a bad URI on any node gives 10225.
    if (subPlanURI == null || !(subPlanURI.startsWith("asap:") || subPlanURI.startsWith("swap:"))) {
      throw failed("setSubPlanURI", new ModelInternalException(10225, subPlanURI));
    }
    ActivityDefinitionStruct ads = getStructToChange(supportRemoteSubProcess(), 18242);
    ads.subProcessDefinitionURI = subPlanURI;
    changed(ads);
  }

  public String getSubPlanURI() throws ModelException {
    return getSubPlanStruct(supportRemoteSubProcess(), 18242).subProcessDefinitionURI;
  }

  public void setChainedPlanId(long planId) throws ModelInternalException {
    // Chained and sub-process plans share the subProcessDefinitionId field, and the node type
    // tells which one is meant.
    ActivityDefinitionStruct ads = getStructToChange(supportChainedProcess(), 19103);
    ads.subProcessDefinitionId = planId;
    changed(ads);
  }

  public long getChainedPlanId() throws ModelInternalException {
    return getSubPlanStruct(supportChainedProcess(), 19103).subProcessDefinitionId;
  }

  public void setChainedPlanName(String planName) throws ModelInternalException {
    ActivityDefinitionStruct ads = getStructToChange(supportChainedProcess(), 19103);
    ads.subProcessDefinitionName = planName;
    changed(ads);
  }

  public String getChainedPlanName() throws ModelInternalException {
    return getSubPlanStruct(supportChainedProcess(), 19103).subProcessDefinitionName;
  }

  private ActivityDefinitionStruct getSubPlanStruct(boolean supported, int notSupportedCode)
    throws ModelInternalException {
    // Reading needs only the type check, not edit mode.
    if (!supported) {
      throw failed("getSubPlanStruct", new ModelInternalException(notSupportedCode, getName()));
    }
    return getMyStruct();
  }

  /*****
   ***** Data mapping of sub-process, chained and remote sub-process nodes
   *****/

  private DataMapping getDataMapping() throws ModelInternalException {
    ActivityDefinitionStruct ads = getMyStruct();
    try {
      // Missing private data reads as an empty mapping.
      String xml = (ads.privateData == null) ? "" : new String(ads.privateData, "UTF-8");
      switch ((int) ads.activityTypeId) {
        case 7:
        case 11:
          return (xml.length() == 0) ? new SubProcessPD().getDataMapping()
            : SubProcessPD.convertFromXML(xml).getDataMapping();
        case 9:
          return (xml.length() == 0) ? new ChainedProcessPD().getDataMapping()
            : ChainedProcessPD.convertFromXML(xml).getDataMapping();
        default:
          // Thrown inside the try, but wrap keeps its code 18236 rather than 18096.
          throw failed("getDataMapping", new ModelInternalException(18236, ads.label));
      }
    }
    catch (Exception e) {
      throw wrap("getDataMapping", 18096, e);
    }
  }

  private void setDataMapping(Vector elements) throws ModelInternalException {
    // There is no type check here; callers read the mapping first, and that read fails for other
    // node types.
    ActivityDefinitionStruct ads = getStructToChange(true, 0);
    try {
      String xml;
      // Any type but 9 is written as a SubProcessPD, which covers 7 and 11. The private data is
      // rebuilt from a new PD that holds only the mapping.
      if (ads.activityTypeId == 9) {
        ChainedProcessPD pd = new ChainedProcessPD();
        pd.getDataMapping().getDataMappingElements().addAll(elements);
        xml = ChainedProcessPD.convertToXML(pd);
      } else {
        SubProcessPD pd = new SubProcessPD();
        pd.getDataMapping().getDataMappingElements().addAll(elements);
        xml = SubProcessPD.convertToXML(pd);
      }
      ads.privateData = xml.getBytes("UTF-8");
    }
    catch (Exception e) {
      throw wrap("setDataMapping", 18096, e);
    }
    changed(ads);
  }

  private static DataMappingElement findMapping(Vector elements, String parentName, String childName) {
    for (int i = 0; i < elements.size(); i++) {
      DataMappingElement dme = (DataMappingElement) elements.elementAt(i);
      // Matches the exact pair, so one parent item mapped to two child items makes two elements.
      if (parentName.equals(dme.sourceDataSetElementName) && childName.equals(dme.targetDataSetElementName)) {
        return dme;
      }
    }
    return null;
  }

  /**
   * Maps a data item of the parent process to one of the child process. Direction 1 copies it
   * to the child when the child starts, 3 also copies it back when the child completes (18124
   * for any other). The same pair may be mapped once (18125).
   */
  public DataItemMappingElement addDataMappingElement(String parentDataItemRefName, String childDataItemRefName,
    int direction) throws ModelException {
    if (parentDataItemRefName == null || childDataItemRefName == null) {
      throw failed("addDataMappingElement", new ModelInternalException(19508, "data item name"));
    }
    if (direction != DIRECTION_INPUT && direction != DIRECTION_INPUT_OUTPUT) {
      throw failed("addDataMappingElement", new ModelInternalException(18124, Integer.toString(direction)));
    }
    Vector elements = getDataMapping().getDataMappingElements();
    if (findMapping(elements, parentDataItemRefName, childDataItemRefName) != null) {
      throw failed("addDataMappingElement", new ModelInternalException(18125, parentDataItemRefName));
    }
    DataMappingElement dme = new DataMappingElement();
    dme.sourceDataSetElementName = parentDataItemRefName;
    dme.targetDataSetElementName = childDataItemRefName;
    // Direction 1 leaves fromTarget false.
    dme.fromTarget = (direction == DIRECTION_INPUT_OUTPUT);
    elements.addElement(dme);
    setDataMapping(elements);
    return new DataItemMappingElementImpl(dme);
  }

  public DataItemMappingElement[] getDataMappingElements() throws ModelException {
    Vector elements = getDataMapping().getDataMappingElements();
    DataItemMappingElement[] array = new DataItemMappingElement[elements.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = new DataItemMappingElementImpl((DataMappingElement) elements.elementAt(i));
    }
    return array;
  }

  /** Removes the mapping of the element's pair of data items (18123 if there is none). */
  public void removeDataMappingElement(DataItemMappingElement dataItem) throws ModelException {
    if (dataItem == null) throw failed("removeDataMappingElement", new ModelInternalException(19508, "mapping"));
    Vector elements = getDataMapping().getDataMappingElements();
    DataMappingElement dme = findMapping(elements, dataItem.getParentDataItemName(), dataItem.getChildDataItemName());
    if (dme == null) {
      throw failed("removeDataMappingElement", new ModelInternalException(18123, dataItem.getParentDataItemName()));
    }
    elements.removeElement(dme);
    setDataMapping(elements);
  }

  /*****
   ***** Timers: the node's timers, and the one timer that gives its work items their due date
   *****/

  /** The node's timers, without its due-date timer. */
  public TimerDef[] getTimers() throws ModelException {
    ActivityTimerDefinitionStruct[] timers = getMyStruct().timerDefinitions;
    Vector defs = new Vector();
    // Due-date timers are skipped here; getDueDateDef returns the first one found.
    for (int i = 0; timers != null && i < timers.length; i++) {
      if (!timers[i].isDueDate) defs.addElement(new TimerDefImpl(_plan, timers[i]));
    }
    TimerDef[] array = new TimerDef[defs.size()];
    defs.copyInto(array);
    return array;
  }

  /** Puts the node's timers in the given order; it must hold each of them once (18622). */
  public void reorderTimers(TimerDef[] tds) throws ModelException {
    if (tds == null) throw failed("reorderTimers", new ModelInternalException(19508, "timers"));
    ActivityDefinitionStruct ads = getStructToChange(true, 0);
    ActivityTimerDefinitionStruct[] timers = (ads.timerDefinitions == null)
      ? new ActivityTimerDefinitionStruct[0] : ads.timerDefinitions;
    Vector ordered = new Vector();
    for (int i = 0; i < tds.length; i++) {
      ActivityTimerDefinitionStruct atds = null;
      // Matched by id among the timers that are not due-date timers. A null entry, an unknown id
      // or a due-date timer's id is refused.
      for (int k = 0; tds[i] != null && k < timers.length; k++) {
        if (!timers[k].isDueDate && timers[k].timerDefinitionId == tds[i].getId()) atds = timers[k];
      }
      if (atds == null || ordered.contains(atds)) {
        throw failed("reorderTimers", new ModelInternalException(18622));
      }
      ordered.addElement(atds);
    }
    // Due-date timers keep their place at the end, after the ordered ones.
    for (int k = 0; k < timers.length; k++) {
      if (timers[k].isDueDate) ordered.addElement(timers[k]);
    }
    // Catches timers left out of tds. Timers A and B plus due-date D make 3 entries, but tds {B}
    // gives only B and D, so 18622.
    if (ordered.size() != timers.length) throw failed("reorderTimers", new ModelInternalException(18622));
    ads.timerDefinitions = new ActivityTimerDefinitionStruct[timers.length];
    ordered.copyInto(ads.timerDefinitions);
    changed(ads);
  }

  /** The timer that gives the node's work items their due date; null if it has none. */
  public TimerDef getDueDateDef() throws ModelException {
    ActivityTimerDefinitionStruct atds = findDueDateTimer(getMyStruct());
    return (atds == null) ? null : new TimerDefImpl(_plan, atds);
  }

  /**
   * Makes a detached timer the node's due-date timer, replacing the one it has. The timer then
   * belongs to the node: it takes the node's id, the plan and its new id.
   */
  public TimerDef setDueDateDef(TimerDef dd) throws ModelException {
    if (dd == null) throw failed("setDueDateDef", new ModelInternalException(19508, "timer"));
    ActivityDefinitionStruct ads = getStructToChange(supportTimer(), 18618);
    // Only a TimerDefImpl can be attached; any other TimerDef fails with ClassCastException, not a
    // model code.
    TimerDefImpl timer = (TimerDefImpl) dd;
    ActivityTimerDefinitionStruct atds = timer.toActivityTimerIdl();
    atds.activityDefinitionId = _nodeId;
    atds.isDueDate = true;
    try {
      ActivityTimerDefinitionStruct old = findDueDateTimer(ads);
      if (old != null) {
        // Deleted before the new one is added, so the node never holds two due-date timers.
        _plan.getProxy().deleteActivityTimerDefinition(_nodeId, old.timerDefinitionId, null);
      }
      // This goes through the proxy's timer calls, not changed; ads is only read here.
      long id = _plan.getProxy().addActivityTimerDefinition(atds, null);
      // The TimerDefImpl passed in is itself updated and returned, not copied.
      timer.setId(id);
      timer.setNodeId(_nodeId);
      timer.setPlan(_plan);
    }
    catch (Exception e) {
      throw wrap("setDueDateDef", 18618, e);
    }
    return timer;
  }

  private static ActivityTimerDefinitionStruct findDueDateTimer(ActivityDefinitionStruct ads) {
    for (int i = 0; ads.timerDefinitions != null && i < ads.timerDefinitions.length; i++) {
      if (ads.timerDefinitions[i].isDueDate) return ads.timerDefinitions[i];
    }
    return null;
  }

  /*****
   ***** Triggers of the node (type 1)
   *****/

  /** Adds a node trigger (type 1); the node must support triggers and the plan be edited. */
  public TriggerDef addTrigger(String name, int type) throws ModelException {
    Log.println(2, "NodeImpl.addTrigger(" + name + ", " + type + ")");
    TriggerDefImpl.validateName(name);
    // Checked after the name, so a bad name fails first; 21030 names both the refused type and the
    // node's type.
    if (type != 1 || !supportTrigger()) {
      ModelException me = new ModelException(21030L, Integer.toString(type));
      me.setParam(1, "Nodes of type " + getType());
      Log.println(0, "NodeImpl.addTrigger: " + me);
      throw me;
    }
    TriggerDefinitionStruct tds = new TriggerDefinitionStruct();
    tds.label = name;
    tds.typeId = type;
    try {
      // Added through the proxy directly, not through getStructToChange.
      long id = _plan.getProxy().addTriggerDefinition(tds, _nodeId, null);
      return new TriggerDefImpl(_plan, _nodeId, id);
    }
    catch (Exception e) {
      ModelException me = new ModelException(21032, e);
      me.setParam(0, "Node");
      me.setParam(1, _nodeId);
      Log.println(0, "NodeImpl.addTrigger: " + me);
      throw me;
    }
  }

  public TriggerDef getTrigger(long triggerId) throws ModelException {
    TriggerDefImpl trigger = new TriggerDefImpl(_plan, _nodeId, triggerId);
    // Read once so that an id the node lacks fails here rather than on first use.
    trigger.getMyStruct();
    return trigger;
  }

  public TriggerDef[] getTriggers() throws ModelException {
    return getTriggers(-1);
  }

  /** The node's triggers of the type, or all of them for type -1. */
  public TriggerDef[] getTriggers(int type) throws ModelException {
    TriggerDefinitionStruct[] triggers = getMyStruct().triggerDefinitions;
    Vector defs = new Vector();
    for (int i = 0; triggers != null && i < triggers.length; i++) {
      if (type == -1 || triggers[i].typeId == type) defs.addElement(new TriggerDefImpl(_plan, _nodeId, triggers[i].id));
    }
    TriggerDef[] array = new TriggerDef[defs.size()];
    defs.copyInto(array);
    return array;
  }

  public void removeTrigger(long triggerId) throws ModelException {
    Log.println(2, "NodeImpl.removeTrigger(" + triggerId + ")");
    try {
      // The proxy decides whether the trigger belongs to this node, and any failure becomes 21034.
      _plan.getProxy().deleteTriggerDefinition(triggerId, _nodeId, null);
    }
    catch (Exception e) {
      ModelException me = new ModelException(21034, e);
      me.setParam(0, triggerId);
      Log.println(0, "NodeImpl.removeTrigger: " + me);
      throw me;
    }
  }
}
