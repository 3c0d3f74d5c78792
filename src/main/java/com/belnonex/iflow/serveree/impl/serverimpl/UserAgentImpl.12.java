package com.belnonex.iflow.serveree.impl.serverimpl;
import com.belnonex.iflow.common.BaseSystemEnvironment;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.ObjectIDRange;
import com.belnonex.iflow.common.exceptions.ForeignException;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.ServerEnvServices;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.CriteriaStruct;
import com.belnonex.iflow.dbadapter.dataobjects.IteratorSet;
import com.belnonex.iflow.dbadapter.dataobjects.KPIDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.NameValueStruct;
import com.belnonex.iflow.dbadapter.dataobjects.OrderByStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.SearchStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.IteratorElement;
import com.belnonex.iflow.server.intf.DashboardKPI;
import com.belnonex.iflow.serveree.intf.ProcessInstanceER;
import com.belnonex.iflow.serveree.intf.UserAgent;
import com.belnonex.iflow.utilities.MetaDataPublisher;
import com.belnonex.iflow.utilities.UDDIPublisher;
import java.rmi.RemoteException;
import java.util.Vector;
import javax.ejb.SessionSynchronization;

public class UserAgentImpl implements UserAgent, SessionSynchronization
{
    /**
     * BASE USERNAME
     */
    protected String userName;
    /**
     * PASSWORD
     */
    protected String password;
    /**
     * CLIENT CONTEXT
     */
    public String localClientContext;
    /**
     * SERVER ENVIRONMENT SERVICES
     */
    protected static ServerEnvServices svcs;
    /**
     * DEBUG LOG INSTANCE
     */
    public DebugLog dLog;

    //attribute indicating if will be post done for this call (used for object restore via post-processor)
    protected boolean bPost = false;

    // attribute holding the dashboard KPI object
    private transient DashboardKPI dashKPI = null;
    /**
     * Add a KPI definition to the system
     * @param kpiDefStruct
     * @throws ServerOperationFailed
     */
    public void addKPI(KPIDefinitionStruct kpiDefStruct)
            throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dashKPI = getDashboardKPI(dbServiceSR);

            int allocateIds = 1;

            int noOfthresholds = kpiDefStruct.thresholds.length;
            allocateIds += noOfthresholds;
            for (int i = 0; i < noOfthresholds; i++) {
                allocateIds += kpiDefStruct.thresholds[i].responses.length;
            }
            ObjectIDRange kpiIdsRange = getObjectIDRange(null, allocateIds);

            synchronized (kpiIdsRange) {
                kpiDefStruct.kpiId = kpiIdsRange.consume(); //for kpi
                for (int j = 0; j < noOfthresholds; j++) {
                    kpiDefStruct.thresholds[j].thresholdId = kpiIdsRange.consume(); //for threshold
                    kpiDefStruct.thresholds[j].kpiId = kpiDefStruct.kpiId;
                    for (int k = 0; k < kpiDefStruct.thresholds[j].responses.length; k++) {
                        kpiDefStruct.thresholds[j].responses[k].responseId = kpiIdsRange.consume(); //for responses
                        kpiDefStruct.thresholds[j].responses[k].thresholdId = kpiDefStruct.thresholds[j].thresholdId;
                    }
                }
            }

            dashKPI.addKPI(kpiDefStruct);
        } catch (Exception ex) {
            throw new ServerOperationFailed(ex);
        } finally {
            if (dbServiceSR != null) {
                LookupService.releaseConnectionLogErrors(dbServiceSR);
            }
        }
    }

    /**
     * Get all KPI definitions from the system
     * @return Array of KPIDefinitionStructs
     * @throws ServerOperationFailed
     */
    public KPIDefinitionStruct[] getKPIThresholdDefs()
            throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dashKPI = getDashboardKPI(dbServiceSR);

            return dashKPI.getKPIThresholdDefs();
        } catch (Exception ex) {
            throw new ServerOperationFailed(ex);
        } finally {
            if (dbServiceSR != null) {
                LookupService.releaseConnectionLogErrors(dbServiceSR);
            }
        }
    }

    /**
     * Update KPI definition
     * @param kpiDefStruct - KPI to update
     * @throws ServerOperationFailed
     */
    public void updateKPIDef(KPIDefinitionStruct kpiDefStruct)
            throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dashKPI = getDashboardKPI(dbServiceSR);
            dashKPI.updateKPIDef(kpiDefStruct);
        } catch (Exception ex) {
            throw new ServerOperationFailed(ex);
        } finally {
            if (dbServiceSR != null) {
                LookupService.releaseConnectionLogErrors(dbServiceSR);
            }
        }
    }

    /**
     * Delete KPI definition
     * @param kpiId - KPI to delete
     * @throws ServerOperationFailed
     */
    public void deleteKPIDef(long kpiId) throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dashKPI = getDashboardKPI(dbServiceSR);
            dashKPI.deleteKPIDef(kpiId);
        } catch (Exception ex) {
            throw new ServerOperationFailed(ex);
        } finally {
            if (dbServiceSR != null) {
                LookupService.releaseConnectionLogErrors(dbServiceSR);
            }
        }
    }

    /**
     * Get KPI value
     * @param kpiId - KPI Id
     * @return value of KPI
     * @throws ServerOperationFailed
     */
    public long getKPIValue(long kpiId) throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dashKPI = getDashboardKPI(dbServiceSR);

            return dashKPI.getKPIValue(kpiId);
        } catch (Exception ex) {
            throw new ServerOperationFailed(ex);
        } finally {
            if (dbServiceSR != null) {
                LookupService.releaseConnectionLogErrors(dbServiceSR);
            }
        }
    }

    /**
     *
     * @return boolean: True: User is a member of the admin role.
     * @throws ServerOperationFailed
     */
    public boolean isAdmin() throws ServerOperationFailed {
        try {
            String[] adminUsers = dirGetUserList(SystemEnvironment.vAdminRole);
            if (adminUsers != null) {
                for (int i = 0; i < adminUsers.length; i++) {
                    if (adminUsers[i].equalsIgnoreCase(userName))
                        return true;
                }
                return false;
            }

            return false;
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(10603, e);

            //Serious exception - log this.
            dLog.prn(0, "isProcessOwnerOrAdmin: " + sof);
            throw sof;
        }
    }

    /**
     * Publish WSDL.
     *
     * @param      wsdlURL
     * @throws      ServerOperationFailed
     */
    private void publishWSDL(String wsdlURL) throws ServerOperationFailed {
        // the URL may carry a password parameter, which is not to be logged
        String loggableURL = wsdlURL == null ? null : wsdlURL.replaceAll("([?&]p=)[^&]*", "$1****");
        dLog.prn(2, "publishWSDL() : " + loggableURL);

        AssertAdminUser("publishWSDL");


        if ((wsdlURL != null) && (wsdlURL.length() > 0)) {
            if (UDDIPublisher.isUDDIPublishingEnabled()) {
                try {
                    UDDIPublisher up = new UDDIPublisher(userName, password);
                    if (!up.isWSDLPublished(wsdlURL)) {
                        up.publishWSDL(wsdlURL);
                    } else {
                        dLog.prn(2,
                                "WSDL '" + loggableURL + "' was already published so it can't be published again");
                    }
                } catch (Exception e) {
                    ServerOperationFailed sof = new ServerOperationFailed(22103, e);
                    sof.setParam(0, loggableURL);
                    sof.setParam(1, "");
                    sof.setParam(2, userName);
                    dLog.prn(0, "publishWSDL: " + sof.getMessage());
                    throw sof;
                }
            }
        }

    }

    /**
     * unPublish WSDL.
     *
     * @param      wsdlURL
     * @throws      ServerOperationFailed
     */
    private void unPublishWSDL(String wsdlURL) throws ServerOperationFailed {
        // the URL may carry a password parameter, which is not to be logged
        String loggableURL = wsdlURL == null ? null : wsdlURL.replaceAll("([?&]p=)[^&]*", "$1****");
        dLog.prn(2, "unPublishWSDL() : " + loggableURL);

        AssertAdminUser("unPublishWSDL ");

        if ((wsdlURL != null) && (wsdlURL.length() > 0)) {
            if (UDDIPublisher.isUDDIPublishingEnabled()) {
                try {
                    UDDIPublisher up = new UDDIPublisher(userName, password);
                    if (up.isWSDLPublished(wsdlURL)) {
                        up.unPublishWSDL(wsdlURL);
                    } else {
                        dLog.prn(2,
                                "WSDL '" + loggableURL + "' is not published so it can't be unpublished");
                    }
                } catch (Exception e) {
                    ServerOperationFailed sof = new ServerOperationFailed(22104, e);
                    sof.setParam(0, loggableURL);
                    sof.setParam(1, "");
                    sof.setParam(2, userName);
                    dLog.prn(0, "unPublishWSDL: " + sof.getMessage());
                    throw sof;
                }
            }
        }
    }

    /**
     * Sync up MD Publishing repository and UDDI repository with latest process definitions
     *
     * @throws ServerOperationFailed
     */
    public void syncUpWithRepository() throws ServerOperationFailed {
        AssertAdminUser("syncUpWithRepository ");

        DbServiceSR dbServiceSR = null;
        ProcessDefinitionStruct[] pdsList = null;
        String[] mdPlans = null;
        String[] fieldList = {"processDefinitionId", "label",
                "state",
                "majorVersion", "minorVersion"};
                CriteriaStruct[] criteriaStruct = {new CriteriaStruct("state", "=", String.valueOf(1))};
        OrderByStruct[] order = {new OrderByStruct("processDefinitionId", true)};


        try {
            dbServiceSR = LookupService.getDbService();
            IteratorSet iteratorSet =
                    dbServiceSR.getIteratorValues("ProcessDefinition", fieldList, -1L, -1, order, criteriaStruct);
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;

            // Iterate through all aggregates in iterator
            IteratorElement[] iteratorElements = new IteratorElement[iteratorSet.rows.length];

            pdsList = new ProcessDefinitionStruct[iteratorElements.length];
            for (int i = 0; i < iteratorElements.length; i++) {
                iteratorElements[i] = new IteratorElement(iteratorSet.rows[i]);
                ProcessDefinitionStruct pds = new ProcessDefinitionStruct();
                pds.processDefinitionId = Long.parseLong(iteratorElements[i].values[0].value);
                pds.label = iteratorElements[i].values[1].value;
                pds.state = Integer.parseInt(iteratorElements[i].values[2].value);
                pds.majorVersion = Integer.parseInt(iteratorElements[i].values[3].value);
                pds.minorVersion = Integer.parseInt(iteratorElements[i].values[4].value);
                pdsList[i] = pds;
            }

            //Try to sync up MD publishing repository
            String mdrPath = svcs.sysEnv.vMetaDataRepositoryURL;
            if (MetaDataPublisher.isMetaDataPublishingEnabled()) {
                MetaDataPublisher mdp = new MetaDataPublisher(this, userName, password);

                //We have our publisher - lets publish all the plans that not published
                // (for example after clean up of the repository)
                dbServiceSR = LookupService.getDbService();
                for (int i = 0; i < pdsList.length; i++) {
                    if (!mdp.isMetaDataPublished(pdsList[i])) {
                        // Now we have to get here full definition of the plan
                        // pdsList[i] has only minimal data set
                        pdsList[i] = dbServiceSR.getProcessDefinition(pdsList[i].processDefinitionId);
                        mdp.publishMetaData(pdsList[i]);
                        dLog.prn(2,
                                "Performed MD repository Sync up for plan id :" + pdsList[i].processDefinitionId);
                    }
                }

                LookupService.releaseConnectionLogErrors(dbServiceSR);
                dbServiceSR = null;

                //Lets try to remove from repository NOT existing plans
                //first of all - lets get all published plans from MDR
                mdPlans = mdp.getAllPublishedPlanNames();
                for (int i = 0; i < mdPlans.length; i++) {
                    boolean unPublishPlan = true;
                    for (int j = 0; j < pdsList.length; j++) {
                        // if latest version of a plan seems to exist in DB
                        // we are not going to unpublish it
                        if (mdPlans[i].equalsIgnoreCase(pdsList[j].label)) {
                            unPublishPlan = false;
                            break;
                        }
                    }

                    if (unPublishPlan) {
                        //unpublish
                        if (unPublishPlan) {
                            String planToUnpublish = mdPlans[i];
                            mdp.unPublishMetaData(planToUnpublish);
                        }
                    }
                }
            }

            // Process UDDI repository
            if (UDDIPublisher.isUDDIPublishingEnabled()) {
                String uddiUser = userName;
                if (BaseSystemEnvironment.vUddiPublisherUserName.length() > 0) {
                    uddiUser = BaseSystemEnvironment.vUddiPublisherUserName;
                }

                // Publish BPM Services WSDL
                String bpmCLWsWsdlURL =
                        UDDIPublisher.getCLWebservicesWsdlURL(svcs.sysEnv.vServerEMailBaseURL);
                publishWSDL(bpmCLWsWsdlURL);

                // Publish service registration WSDL
                String wfXmlRegWsdlURL =
                        UDDIPublisher.getEmailBaseURL(svcs.sysEnv.vServerEMailBaseURL) + "ServReg.jsp?wsdl&u=" + userName +
                        "&p=" + password;
                publishWSDL(wfXmlRegWsdlURL);

                for (int i = 0; i < pdsList.length; i++) {
                    UDDIPublisher uddip = new UDDIPublisher(pdsList[i], userName, password);
                    String wsdlURL =
                            uddip.getPdWsdlURL(svcs.sysEnv.vServerEMailBaseURL, pdsList[i].label, pdsList[i].processDefinitionId,
                            "" + pdsList[i].majorVersion + "." + pdsList[i].minorVersion);
                    try {
                        if (!uddip.isWSDLPublished(wsdlURL)) {
                            uddip.publishWSDL(wsdlURL);
                            dLog.prn(2,
                                    "Performed UDDI Sync up for plan id :" + pdsList[i].processDefinitionId);
                        }
                    } catch (Exception e) {
                        dLog.prn(0,
                                "Error while Performing UDDI Sync up for plan id :" + pdsList[i].processDefinitionId + " : " +
                                e.getMessage());
                        ServerOperationFailed sof = new ServerOperationFailed(22103, e);
                        sof.setParam(0, wsdlURL);
                        sof.setParam(1, pdsList[i].label);
                        sof.setParam(2, uddiUser);
                        throw sof;
                    }
                }

                //Lets try to remove from repository NOT existing plans
                //first of all - lets get all published plans from UDDI
                UDDIPublisher uddip = new UDDIPublisher(userName, password);
                String[][] planDtls = uddip.getAllBPMServices();
                for (int i = 0; i < planDtls.length; i++) {
                    String pName = planDtls[i][0];
                    String pVersion = planDtls[i][1];

                    boolean unPublishPlan = true;
                    for (int j = 0; j < pdsList.length; j++) {
                        // if latest version of a plan seems to exist in DB
                        // we are not going to unpublish it
                        if (pName.equalsIgnoreCase(pdsList[j].label) &&
                                pVersion.equals(pdsList[j].majorVersion + "." + pdsList[j].minorVersion)) {
                            unPublishPlan = false;
                            break;
                        }
                    }

                    if (unPublishPlan) {
                        try {
                            uddip.unPublishPlanFromUDDI(pName, pVersion);
                        } catch (Exception e) {
                            ServerOperationFailed sof = new ServerOperationFailed(22104, e);
                            sof.setParam(0, "NON WSDL");
                            sof.setParam(1, pName);
                            sof.setParam(2, uddiUser);
                            dLog.prn(0, "unPublishWSDL: " + sof.getMessage());
                            throw sof;
                        }

                    }
                }
            }
        } catch (Exception e) {
            dLog.prnEx(e, "syncUpWithRepository");
            ForeignException fe = new ForeignException(e.getClass().getName(), -1, e.getMessage(), null);
            fe.setStackTrace(e.getStackTrace());
            ServerOperationFailed sof = new ServerOperationFailed(22105, fe);
            dLog.prn(0, "syncUpWithRepository: " + sof.getMessage());
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }
    /**
     * refresh worklist item for process
     *
     * @param   piId process instance id
     * @param   role How to refresh (e.g. by role or by activity or by role in activity?)
     * @param   ignoreActivityWithRoleScript
     * @param   clientContext
     * @return   XML string with refreshed work item iformation
     */
    public String refreshWIforProcess(long piId, String role,
            boolean ignoreActivityWithRoleScript,
            String clientContext)
            throws ServerOperationFailed {
        if (DebugLog.TRACE_INF) {
            dLog.prn("piReassign piid=" + piId + " role=" + role);
        }

        try {
            ProcessInstanceER pi = getProcInstFromCache(piId, localClientContext);
            String xmlString =
                    pi.refreshWIforProcess(role, ignoreActivityWithRoleScript, localClientContext);

            updateEventVector(pi.getNotificationsToPost(), pi.getEnactmentsToPost(), null,
                    pi.getSQNotificationsToPost(), pi.getTimerInstanceToPost());

            bPost = true; // Will have a change here always by definition
            return xmlString;
        } catch (Exception e) {
            setTxOutcome(0);

            ServerOperationFailed sof = new ServerOperationFailed(10506, e, Long.toString(piId));

            //Minor exception log it.  It could be used by server clients with no erro handling
            // on client side - log such errors also to the server.
            dLog.prnEx(sof, "piReassign");
            throw sof;
        }
    }

    /**
     * Get the IDs of all Active Process Instances for a process definition
     *
     * @param planId - ID of the process definition to get instances for
     * @return array of underying process instances
     * @throws ServerOperationFailed - Problems getting specified instances
     */
    public long[] getActiveProcessInstancesForProcDef(long planId)
            throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();

            // only executing instances
            int[] processStates = new int[1];
            processStates[0] = 7;

            return dbServiceSR.getProcInstIdsForProcDef(planId, processStates);
        } catch (Exception e) {
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw new ServerOperationFailed(18808, "ProcessDef:" + planId);
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public long[] getAllProcessDefinitionIds() throws ServerOperationFailed {
        Vector objDefIds = new Vector();
        DbServiceSR dbServiceSR = null;
        long[] ids = null;

        try {
            dbServiceSR = LookupService.getDbService();

            return dbServiceSR.getAllProcessDefinitionIds();
        } catch (Exception e) {
            if (e instanceof ServerOperationFailed)
                throw (ServerOperationFailed) e;
            else
                throw new ServerOperationFailed(18814, "getAllProcessDefinitionIds");
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }
    public NameValueStruct[] getOptimizedUDAList() throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            return dbServiceSR.getAllUdaNameMapping();
        } catch (Exception e) {
            throw new ServerOperationFailed(18317, e);
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public void replaceOptimizedUDA(String newUdaName, String oldUdaName, int type)
            throws ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dbServiceSR.replaceOptimizedUDA(newUdaName, oldUdaName, type);
        } catch (Exception e) {
            throw new ServerOperationFailed(22506, e);
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public void deleteSearch(String userId, String queryName, String queryType)
            throws RemoteException, ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dbServiceSR.deleteSearch(userId, queryName, queryType);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(18330, e);

            //Serious exception - log this.
            dLog.prn(0, "deleteSearch: " + sof);
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public SearchStruct getSearch(String userId, String queryName, String queryType)
            throws RemoteException, ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();

            return dbServiceSR.getSearch(userId, queryName, queryType);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(18333, e);

            //Serious exception - log this.
            dLog.prn(0, "getSearch: " + sof);
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public void createSearch(SearchStruct sStruct) throws RemoteException, ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dbServiceSR.createSearch(sStruct);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(18331, e);

            //Serious exception - log this.
            dLog.prn(0, "createSearch: " + sof);
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public void updateSearch(SearchStruct sStruct) throws RemoteException, ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();
            dbServiceSR.updateSearch(sStruct);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(18332, e);

            //Serious exception - log this.
            dLog.prn(0, "updateSearch: " + sof);
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public SearchStruct[] getAllSearchs(String userId, String queryType)
            throws RemoteException, ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();

            return dbServiceSR.getAllSearchs(userId, queryType);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(18334, e);

            //Serious exception - log this.
            dLog.prn(0, "getAllSearchs: " + sof);
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    public SearchStruct getDefaultSearchQuery(String userId, String queryType)
            throws RemoteException, ServerOperationFailed {
        DbServiceSR dbServiceSR = null;

        try {
            dbServiceSR = LookupService.getDbService();

            return dbServiceSR.getDefaultSearchQuery(userId, queryType);
        } catch (Exception e) {
            ServerOperationFailed sof = new ServerOperationFailed(18333, e);

            //Serious exception - log this.
            dLog.prn(0, "getAllSearchs: " + sof);
            throw sof;
        } finally {
            LookupService.releaseConnectionLogErrors(dbServiceSR);
            dbServiceSR = null;
        }
    }

    // performs no check
    private void checkMaxEvents(String methodName) throws ServerOperationFailed {}

}
