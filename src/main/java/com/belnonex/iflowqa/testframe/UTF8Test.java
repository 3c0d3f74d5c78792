/*
 * Runs a UTF-8 round-trip check against a workflow engine. It loads a child plan and a parent plan
 * from XPDL files, starts a process from the parent plan, and compares names and values read back
 * from the process model with fixed non-ASCII string literals. After that it drives the parent
 * work item and then the sub-process work item, waits for the parent to finish, and deletes both
 * plans. validateUTFStrings must run before handlWorkItem because it stores the node in subPrNode
 * that handlWorkItem polls. Results are recorded through the inherited recorder tr, and every
 * failure also logs the process name kept in piName.
 */
package com.belnonex.iflowqa.testframe;

import com.belnonex.iflow.model.workflow.ArrowInstance;
import com.belnonex.iflow.model.workflow.ConditionSpec;
import com.belnonex.iflow.model.workflow.DataItem;
import com.belnonex.iflow.model.workflow.DataItemMappingElement;
import com.belnonex.iflow.model.workflow.FormRef;
import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.JavaActionSet;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.ProcessInstance;
import com.belnonex.iflow.model.workflow.TimerDef;
import com.belnonex.iflow.model.workflow.VotingRule;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WorkItem;

import java.util.Random;

/**
 * This test performs the following steps:
 *
 * Step 1: Creates the two sample plans
 *         (utf8test & utf8test_child) from XPDL files.
 *
 * Step 2: Creates the process from the parent plan.
 *
 * Step 3: Check UTF-8 strings present in xpdl are
 *         as expected.
 *
 * Step 4: Makes a choice on a work item of the parent process.
 *
 * Step 5: Makes a choice on the work item of the sub process.
 *
 * Step 6: Waits until the parent process completes, then deletes the two plans.
 *
 * Step 7: Mark test as passed/failed and logout.
 *
 */
public class UTF8Test extends BPMTestBase implements TestSet {

    private String            planName       = null;
    /**
     * Set in runTests once the process exists; markFailed logs it before every failure, so
     * failures recorded earlier pass null to getLit.
     */
    private String            piName           = null; 
    private String            userName       = null;
    private long              aiId           = -1;
    private Plan              parentPlan     = null;
    private Plan              childPlan      = null;
    /**
     * These hold the same name and value as expUDAName[0] and expUDAValues[0] in
     * validateUTFStrings. handlWorkItem checks the value again on a freshly fetched process
     * instance.
     */
    private String            uda1ExpectedName;
    private String            uda1ExpectedValue;
    /**
     * Kept as a field rather than a local so handlWorkItem can poll it for the child process id.
     * It stays null until validateUTFStrings finds a node instance whose type is 7.
     */
    private NodeInstance      subPrNode      = null;

    public UTF8Test() {
        uda1ExpectedName = "\u6210\u679c\u767c\u8868";        
        uda1ExpectedValue = "\u958b\u653e\u6587\u5b78\u4fee\u6539\u898f\u683c";        
    }

    /**
     * Every step after init(recorder) sits inside try/finally, so logout happens whether
     * validation fails, a step throws, or the test completes.
     */
    public void runTests(TestRecorder recorder) throws Exception {

         init(recorder);

         // The file names are built by plain concatenation, so getTestDir must end with a
         // separator; for example "/tests/" gives "/tests/utf8testV1.xpdl".
         String parentXPDLFileName = recorder.getTestDir() + "utf8testV1.xpdl";
        String childXPDLFileName = recorder.getTestDir() + "utf8test_childV1.xpdl";

        long                piId = -1;
        try {
            
            login();
            String args[];            
            args = tr.getCommandLineArgs();
            
            //  The XPDL files can be overridden from the command line.
            if (args.length>= 3) {
                // args[0] is not read here. Exactly two arguments leave both defaults in place,
                // while three or more replace both, with args[1] as the parent and args[2] as the
                // child.
                parentXPDLFileName = args[1];
                childXPDLFileName  = args[2];
            }

            // The child plan is created before the parent plan, and both are kept in fields so
            // handlWorkItem can delete them once the parent process finishes.
            childPlan = createPlanFromXPDL (childXPDLFileName);
            parentPlan = createPlanFromXPDL (parentXPDLFileName);

            // Create process and start it.
            ProcessInstance pi = createProcess (parentPlan);
            piName = pi.getName();
            debug ("Process created: " + getLit(piName));

            // A false result ends the test before any work item is acted on. On success, the call
            // has also filled subPrNode, which handlWorkItem needs.
            if (!validateUTFStrings (pi, parentPlan)) {
                markFailed ("UTF8 Test", "could not validate the strings in validateUTFStrings");
                return;
            }

            if (handlWorkItem (pi)) {
                markPassed("UTF8 Test");  
            } 
            else {
                markFailed("UTF8 Test","Handle workitem failed");
            }
        }
        catch (Exception e) {
            // Any exception from the steps above is wrapped with this label, and the finally block
            // still logs out.
            throw new ExceptionWrapper("Exception caught in main test level", e);
        }
        finally {
            logOutWithoutException();
        }
    }

    /**
     * Most checks report through testAndReport, markPassed or markFailed and then continue. The
     * method throws only when a whole collection (data items, node instances, outgoing arrows,
     * chained mappings, role java actions) comes back null, or when a java action, timer, voting,
     * condition or mapping check raises an exception. It returns true on both exits at the end.
     */
    public boolean validateUTFStrings (ProcessInstance pi, Plan parentPlan) throws Exception {
        
        //Ensure these strings are the same as in the parent XPDL file!
        String planName = "\u958b\u653e\u6587\u5b78\u4fee\u6539\u898f\u683c";
        String  piName     = "\u958b\u653e\u6587\u5b78\u4fee\u6539\u898f\u683c";
        
        // Parallel arrays: index j pairs an expected data item name with its expected value, so
        // expUDAValues[1] and [2] expect "0" for the two names at the same indexes.
        String[] expUDAName = new String [3];
        String[] expUDAValues = new String [3];
        expUDAName[0] = "\u6210\u679c\u767c\u8868";
        expUDAName[1] = "a.\u958b\u653e\u6587\u5b78\u4fee\u6539\u898f\u683c";
        expUDAName[2] = "\u958b\u653e\u6587\u5b78\u4fee\u6539\u898f\u683c";
        
        expUDAValues[0] = "\u958b\u653e\u6587\u5b78\u4fee\u6539\u898f\u683c";
        expUDAValues[1] = "0";
        expUDAValues[2] = "0";
        
        String  ai1Name    = "\u4e0b\u8f09\u5730\u5740";          
        String  javaActionName = "\u4e0b\u8f09\u5730\u5740";
        
        String  inputUDA1 = "\u958b\u653e\u6587\u5b78\u4fee\u6539\u898f\u683c";
        String  inputUDA2 = "Hello - \u4e0b\u8f09\u5730\u5740";
        
        String  timerLabel = "\u4e0b\u8f09\u5730\u5740";          
        String  timerDescr = "\u4e0b\u8f09\u5730\u5740 - akljkldjklajkldf";
        
        String  formName1   = "\u4e0b\u8f09\u5730\u5740";        
        String  formName2   = "\u958b\u653e\u6587\u5b78";   
        String formPath2 = "What is left here ? \u958b\u653e\u6587\u5b78";
                
        //Condition
        String  condUdaNmae = "\u6210\u679c\u767c\u8868";
        String  condArrLabel = "\u6210\u679c\u767c\u8868";
        
       
        String  votingActName = "\u4e0b\u8f09\u5730\u5740";
        String  vtRuleArrowlevel = "\u6210\u679c\u767c\u8868";
        
        String  sourceDataSetElementName = "\u958b\u653e\u6587\u5b78\u4fee\u6539\u898f\u683c";
        String  andNodeName              = "\u6210\u679c\u767c\u8868";
        
        //For Chained
        String  chainSourceDataSetElementName = "\u958b\u653e\u6587\u5b78\u4fee\u6539\u898f\u683c";        
        String  rulesJaSet                    = "\u6210\u679c\u767c\u8868";
        
        testAndReport ("Test UTF-8 Plan_Name",     parentPlan.getName(), planName);
        testAndReport ("Test UTF-8 Process_Name",  pi.getName(),      piName);
        
        // Data items and node instances are read only after this wait returns a work item named
        // ai1Name for the session user in this process.
        waitForWorkItem (ai1Name, wfSession.getUserName(), 11, null, pi.getId(), tr);

        DataItem dit[] = pi.getDataItems();        
        boolean isdataItemValuePassed = false;
        
        String gotUdaValue     = null;
        
        if (dit == null) {
            throw new Exception ("Test UTF-8 UDA_Name failed because NO UDA AVAILABLE");
        }
        int count = 0;
        String gotNames = "";

        boolean[] found = new boolean[3];
        
        // Each data item is compared against all three expected names. A match sets found[j] and
        // reports both the name and the value. A data item matching no expected name is ignored,
        // and two data items with the same expected name report twice.
        for (int i=0; i<dit.length; ++i) {
            
            String thisUDAName = dit[i].getName();
                
            for (int j=0;j<3;++j) {
                if(thisUDAName.equals(expUDAName[j])) {
                    found[j] = true;
                    testAndReport ("Test UTF-8 UDA Name "+j,  thisUDAName, expUDAName[j]);
                    testAndReport ("Test UTF-8 UDA Value "+j, dit[i].getValue(),expUDAValues[j]);           
                }
            }
        }
        // An expected name that was never seen records two failures, one for its name and one for
        // its value, mirroring the two reports a match would have produced.
        for (int j=0;j<3;++j) {
            if (!found[j]) {
                markFailed ("Test UTF-8 UDA Name "+j, "Never found uda named "+getLit(expUDAName[j]));           
                markFailed ("Test UTF-8 UDA Value "+j, "Never found the uda with this name");                               
            }
        }
        
        NodeInstance  nis[] = pi.getNodeInstances();
        NodeInstance  actNode = null;
        NodeInstance  actNode2 = null;
        NodeInstance  actNode3 = null;
        NodeInstance  votingNode = null;
        NodeInstance  condNode = null;
        NodeInstance  chainPrNode = null;
        NodeInstance  andNode = null;      
        
        if (nis == null)  {
            throw new Exception ("Test UTF-8 Activity failed -- NO Activity AVAILABLE");
        }
        
        // Sort the node instances by node type
        for (int i=0; i<nis.length; ++i) {
            // Type-2 nodes are split further by name: "Act_2" and "Act_3" get their own variables,
            // and any other type-2 node becomes actNode. When several node instances share a slot,
            // the last one in the array wins, and node types not listed here are skipped.
            if (nis[i].getType() == 2) {
                if (nis[i].getName().equals("Act_2")) {
                    actNode2 = nis[i];
                }
                else if (nis[i].getName().equals("Act_3")) {
                    actNode3 = nis[i];                    
                }
                else {
                    actNode = nis[i];
                }
            }
            else if (nis[i].getType() == 10) {
                votingNode = nis[i];
            }
            else if (nis[i].getType() == 5) {
                condNode = nis[i];
            }
            else if (nis[i].getType() == 7) {
                subPrNode = nis[i];
            }
            else if (nis[i].getType() == 9) {
                chainPrNode = nis[i];
            }
            
            else if (nis[i].getType() == 4) {
                andNode = nis[i];
            }
            
        }
        
        // actNode is the type-2 node not named Act_2 or Act_3, and it carries the forms, prologue
        // actions and timers checked below.
        testAndReport ("Test UTF-8 Regular_Activity_Name",  actNode.getName(), ai1Name);
        aiId = actNode.getNodeInstanceId();
        
        try {

            boolean form1pass = false;
            boolean form2pass = false;
            
            // Both expected forms are looked for in one pass, and each form's path is compared
            // with a fixed literal. A null forms array leaves both flags false, so both forms are
            // reported missing.
            FormRef[] forms =  actNode.getForms();
            if (forms != null) {                
                for (int i = 0; i < forms.length; i++) {
                    FormRef aForm = forms[i];
                    if (aForm.getName().equals(formName1)) {
                        form1pass = true;
                        markPassed ("Test UTF-8 Form1_Name");
                        testAndReport ("Test UTF-8 Form1_Path", aForm.getPath(), "C:/iflow_attachments/abc.xml");
                    }
                    else if (aForm.getName().equals(formName2)){
                        form2pass = true;
                        markPassed ("Test UTF-8 Form2_Name");
                        testAndReport ("Test UTF-8 Form2_Path", aForm.getPath(), "What is left here ? \u958b\u653e\u6587\u5b78");
                    }
                }
            }

            // A missing form fails both its name check and its path check, so the report has the
            // same entries whether or not the form was found.
            if (!form1pass) {
                markFailed ("Test UTF-8 Form1_Name", "Never found form named "+getLit(formName1));
                markFailed ("Test UTF-8 Form1_Path", "Never found form named "+getLit(formName1));                
            }
            if (!form2pass) {
                markFailed ("Test UTF-8 Form2_Name", "Never found form named "+getLit(formName2));
                markFailed ("Test UTF-8 Form2_Path", "Never found form named "+getLit(formName2));                                
            }

        }
        catch (Exception e) {
            // Unlike the java action and timer blocks below, an exception while reading forms is
            // recorded as a failure and validation goes on.
            markFailed ("Test UTF-8 Form failed", " Got Exception: "+e);            
        }
            
        String  gotJAname = null;
        try {
            boolean isJaNamePassed = false;            
            
            // The prologue actions are scanned without a break, so each action whose name matches
            // calls markPassed again.
            JavaActionSet jas =  actNode.getPrologueJavaActionSet();
            JavaAction[]    ja  = jas.getJavaActions();
             if (ja != null) {     
                 for (int i=0; i<ja.length; ++i) {
                     
                    if (ja[i].getActionName().equals(javaActionName)) {
                        markPassed ("Test UTF-8 JavaAction_Name");                        
                         isJaNamePassed = true;
                    }
                 }
             }
            if (!isJaNamePassed) {
                markFailed ("Test UTF-8 JavaAction_Name", "Never found java action named "+getLit(javaActionName));                
            }
        }
        catch (Exception jae) {            
             throw new ExceptionWrapper("Test UTF-8 JavaAction failed ", jae);
        }
        
        boolean isTimerNamePassed = false;
        try {
            
            TimerDef[]  td = actNode.getTimers();
            
            if (td != null) {  
                // Only the first timer whose name matches timerLabel is used, and its description
                // is then compared with timerDescr.
                for (int i=0; i<td.length; ++i) {
                    if (td[i].getName().equals(timerLabel)) {
                        isTimerNamePassed = true;
                        markPassed ("Test UTF-8 TimeDef_Name");
                        testAndReport ("Test UTF-8 Timer_Desc", td[i].getDescription(), timerDescr);                    
                        break;
                    }
                }
            }
            
            if (!isTimerNamePassed) {
                markFailed ("Test UTF-8 Timer_Name", "Never found timer named  "+ getLit(timerLabel)); 
                markFailed ("Test UTF-8 Timer_Desc", "Never found timer named  "+ getLit(timerLabel));                 
            }
          }
        catch (Exception te) {            
             throw new ExceptionWrapper("Test UTF-8 TimerDef failed ", te);
        }
        
        testAndReport ("Test UTF-8 And_Activity_Name",  andNode.getName(), andNodeName);
        testAndReport ("Test UTF-8 Voting_Activity_Name",  votingNode.getName(), votingActName);        
        
        try {
            // The rule is looked up by the arrow label, and the arrow name on the returned rule
            // must equal that same label. A null rule is recorded as a failure instead of being
            // thrown.
            VotingRule vr =  votingNode.getVotingRule(vtRuleArrowlevel);
            if (vr == null ) {                
                markFailed ("Test UTF-8 Voting_Activity_RulesArrow_Name", "Voting rule is missing (null)");
            }
            else {
                testAndReport ("Test UTF-8 Voting_Activity_RulesArrow_Name",  
                               vr.getArrowName(), vtRuleArrowlevel);
            }
        }        
        catch (Exception e) {
            throw new Exception ("Test UTF-8 Voting_Activity_RulesArrow_Name", e);
        }
        

        try {
            ConditionSpec  conSp =  condNode.getConditionSpec();
            testAndReport ("Test UTF-8 Condition_Activity_Attribute_Name", conSp.getConditionAttribute(), condUdaNmae);
        }
        catch (Exception e) {
            throw new ExceptionWrapper ("Test UTF-8 Condition_Activity_Attribute_Name", e);
        }
        
        // A null arrow array throws, while an empty one falls through to the not-found failure
        // below.
        ArrowInstance   arw[] = condNode.getOutgoingArrowInstances();
        boolean arrowNamePassed = false;
        
        if (arw == null) {
            throw new Exception ("Test UTF-8 Condition_Activity_outgoingArrow_Name failed - NO OUTGOING ARROWS");
        }
        
        for (int i=0; i<arw.length; ++i) {
            if (arw[i].getName().equals(condArrLabel)) {
                arrowNamePassed = true;
                break;
            }
        }
        if (arrowNamePassed) {
            markPassed ("Test UTF-8 Condition_Activity_outgoingArrow_Name");
        }
        else {
            markFailed ("Test UTF-8 Condition_Activity_outgoingArrow_Name", "Never found arrow named "+ getLit(condArrLabel));
        }
       
        try {
            // For the sub-process node, a null or empty mapping array counts as an ordinary
            // failure. The chained-process block below throws on null, and its catch wraps that
            // exception.
            DataItemMappingElement[] dsm =  subPrNode.getDataMappingElements();
            boolean subpDataItemNamePasssed = false;
            
            if ((dsm != null) && (dsm.length > 0))  {
                
                for (int  i=0; i< dsm.length; ++i) {
                    DataItemMappingElement ds = dsm[i];
                    
                     if (ds.getParentDataItemName().equals(sourceDataSetElementName)){
                         subpDataItemNamePasssed = true;
                         break;
                     }
                }
            }
            if (subpDataItemNamePasssed) {
                markPassed ("Test UTF-8 SubProcess_sourceDataSetElement_Name");
            }
            else {
                markFailed ("Test UTF-8 SubProcess_sourceDataSetElement_Name", "Never found  "+getLit(sourceDataSetElementName));
            }
                 
        }
        catch (Exception  e) {
            throw new ExceptionWrapper ("Test UTF-8 SubProcess_sourceDataSetElement_Name", e);
        }
       
        try {
            // A mapping passes when its parent data item name equals
            // chainSourceDataSetElementName, and the search stops at the first such mapping.
            DataItemMappingElement[] dsm =  chainPrNode.getDataMappingElements();
            boolean subpDataItemNamePasssed = false;
            
            if (dsm == null) {
                throw new Exception ("no Data Mapping Elements");
            }
            
            for (int  i=0; i< dsm.length; ++i) {
                DataItemMappingElement ds = dsm[i];
                
                 if (ds.getParentDataItemName().equals(chainSourceDataSetElementName)) {
                     subpDataItemNamePasssed = true;
                     break;
                 }
            }
            if (subpDataItemNamePasssed) {
                markPassed ("Test UTF-8 ChainedProcess_sourceDataSetElement_Name");
            }
            else {
                markFailed ("Test UTF-8 ChainedProcess_sourceDataSetElement_Name", "Never found chained node with name "+ getLit (sourceDataSetElementName));
            }
                 
        }
        catch (Exception  e) {
            throw new ExceptionWrapper ("Test UTF-8 ChainedProcess_sourceDataSetElement_Name fatal error", e);
        }
       
        
        boolean ruleNamePassed=false;
        try {
            // The role java actions are taken from the node named "Act_2", not from actNode.
            JavaActionSet jas =  actNode2.getRoleJavaActionSet();            
            JavaAction[]  ja  = jas.getJavaActions();
            
             if (ja == null) {     
                throw new Exception ("Test UTF-8 Rules_Name failed -- NO JavaAction AVAILABLE");
             }
             for (int i=0; i<ja.length; ++i) {
                 if (ja[i].getActionName().equals(rulesJaSet))     {
                     ruleNamePassed = true;
                     break;
                 }
             }
             if (ruleNamePassed) {
                 markPassed ("Test UTF-8 Rules_Name");                 
                 // A match returns here, and the not-found path also returns true at the end once
                 // markFailed has recorded the failure.
                 return true;                 
             }
             markFailed ("Test UTF-8 Rules_Name", "Never found java action with name "+ getLit(rulesJaSet));                               
        }
        catch (Exception jae) {            
             throw new ExceptionWrapper("Test UTF-8 Rules_Name", jae);
        }
            
         return true;
    } 

    /**
     * Acts on one randomly chosen parent work item, checks a data item value on a re-fetched
     * process, and makes a random choice. It then waits for the child process, chooses on its work
     * item, and waits for the parent to finish before deleting both plans. Exceptions before the
     * sub-process wait are wrapped; later steps record failures or throw directly.
     */
    private boolean handlWorkItem (ProcessInstance pi) throws Exception {
        
        int count = 0;
        int noWorkListGuard = 300;
        Random randNo = new Random();
        
        try {            
            Object [] workItemList = getProcessWorkitems (11, null, pi.getId());
            
            // An empty list is recorded as a failure, and the nextInt(0) call below then throws
            // IllegalArgumentException, which the catch wraps.
            if (workItemList.length > 0) {
                markPassed ("workItemList.length  : "+workItemList.length);
            }
            else {
                markFailed ("handlWorkItem", "Workitem for first node not found");
            }
            
            // nextInt(n) returns 0 to n-1, so with three work items any of indexes 0, 1 or 2 may
            // be chosen.
            WorkItem workItem =(WorkItem) workItemList[randNo.nextInt(workItemList.length)];

            //  Re-fetch the process instance to read the current UDA value.
            long piId = pi.getId();            
            // pi now refers to the re-fetched instance, and the completion loop further down polls
            // that object.
            pi = WFObjectFactory.getProcessInstance (piId, wfSession);
            String gotUda1FinalValue = pi.getDataItem(uda1ExpectedName).getValue();

            testAndReport ("Test UTF-8 UDA_VALUE_ASSIGNMENT_JavaScript", gotUda1FinalValue, uda1ExpectedValue);
            
            String[] choices    = workItem.getChoices();                
            // The parent choice is random; with a single choice the index is always 0.
            workItem.makeChoice(choices[(randNo.nextInt(choices.length))]);                               
        }
        catch (Exception e) {
            e.printStackTrace();            
            throw new ExceptionWrapper("handleWorkItems() - Possibly because of WorkItem.makeChoice()", e);
        }
  
        String msg = "SafeSleeping till sub process is created";
        debug (msg);

        SafeSleep sleeper = new SafeSleep (msg );
        
        // getSubProcessId returns -1 until the engine has started the child process; the loop naps
        // until then, and SafeSleep.nap ends the test when a child never starts.
        long subProcId = subPrNode.getSubProcessId();
        while (subProcId == -1) {
            sleeper.nap();
            subProcId = subPrNode.getSubProcessId();    
        }
        
        // The child work item is matched by the name "utf8test_child" within the sub-process id
        // found above, for the same session user.
        WorkItem  subProcWi = waitForWorkItem ("utf8test_child", wfSession.getUserName(), 11, null, subProcId, tr);        
        
        String[]  choices    = subProcWi.getChoices(); 
        // The child always takes its first choice, unlike the random choice made on the parent
        // work item.
        subProcWi.makeChoice(choices[0]);
        markPassed ("Choice made on sub process workitem");
        
        String msg2 = "SafeSleeping till parent process id "+pi.getId()+" completes" ;
        debug (msg2);
        
        SafeSleep sleeper2 = new SafeSleep (msg2);
        // The state value the completion loop waits for before deleting plans.
        final int PROCESS_FINISHED = 8;                
        // The loop reads pi.getState() on the same object each pass, so it ends when that object
        // reflects the engine's current state, or when SafeSleep.nap gives up.
        while (pi.getState() != PROCESS_FINISHED) {
            sleeper2.nap();
        }
        markPassed ("Parent process has completed.");
        // A failed deletion is recorded instead of thrown, so the method still returns true after
        // the parent has finished.
        try {
            // The parent plan is deleted before the child plan.
            wfSession.deletePlan (parentPlan.getId());
            wfSession.deletePlan (childPlan.getId());
            markPassed ("Parent and child plans deleted.");
        }
        catch (Exception e) {
            markFailed ("Parent and child plans deleted.", e.toString());
        }
        
        return true;
    }

    public void debug (String msg) {
        // Messages go to the recorder log and are not recorded as passes or failures.
        tr.log(msg);
    }
    /**
     * Every failure recorded by this class passes through here, so each one is preceded by a log
     * line naming the process.
     */
    public void markFailed(String message1, String message2) {
        tr.log ("Process "+getLit(piName));        
        tr.markFailed (message1, message2);
    }

    public void markPassed(String message1) {
        // Passes go straight to the recorder, without the process-name log line that failures get.
        tr.markPassed (message1);
    }

}
