/*
 * Shows and edits the triggers of one activity, or of the whole plan when no activity is given, as
 * a sorted name list above a set of property tabs. In edit mode each trigger is wrapped in a
 * CacheTriggerDefImpl, so edits stay in that wrapper until applyChanges writes them back to the
 * model. Selecting a name first validates and saves the tabs' edits for the trigger on view, then
 * hands the new trigger to every tab through setTrigger. applyChanges flushes the visible trigger,
 * then reconcileCache matches cached triggers with the model's by id: it updates, removes or adds
 * triggers and notifies TriggerDefinitionListeners for each one written.
 */
package com.belnonex.iflow.gui.trigger;

import com.belnonex.iflow.common.locale.MessageCatalog;
import com.belnonex.iflow.gui.api.WFApp;
import com.belnonex.iflow.gui.planview.BasePropertyTabPane;
import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.TriggerDef;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Property tab pane that listens to its own Add and Remove buttons and to selection changes in the
 * trigger name list.
 */
public class TriggerTabPanel 
	extends BasePropertyTabPane
    implements ActionListener, ListSelectionListener
{        
    private Plan plan;
    private Node activity;
    private MessageCatalog msgCat;    
	/**
	 * Maps trigger name to its TriggerDef and is the single source of the list's entries; the
	 * case-insensitive order means "alpha" and "Alpha" are one key, so a lookup with either finds
	 * the same trigger, and names sort as "alpha", "Beta", "gamma".
	 */
	private TreeMap trigNameMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    /**
     * Every BaseTriggerPropTab built in buildUI, in tab order; setTrigger, clear, validation, save
     * and close are all fanned out over this list.
     */
    private ArrayList tabs = new ArrayList();
    private WFApp wfapp;
    /**
     * Trigger whose data the tabs currently show, or null when none is shown; it decides whether
     * there are tab edits to validate and save.
     */
    private TriggerDef viewingTrg = null;
    private EventTrigTab eventTab;
    /**
     * Created on the first addTriggerDefinitionListener call, so it stays null while nobody
     * listens.
     */
    private ArrayList lstnrs;
    
    private JTabbedPane trigTabPane = new JTabbedPane();
    private JList trigsList = new JList();
    private JButton newTrgBtn = new JButton();
    private JButton deleteTrgBtn = new JButton();
    

    
	/**
	 * The trigger source is chosen once here: the activity's triggers when an activity is given,
	 * otherwise the plan's; the same choice is repeated in reconcileCache and in actionPerformed.
	 */
	public TriggerTabPanel (JFrame frame, WFApp wfApp, Plan plan, Node activity)
	{
		this.plan = plan;
        this.activity = activity;
        wfapp = wfApp;
        msgCat = new MessageCatalog("com.belnonex.iflow.common.locale.DevMgrStrings");
        
        // buildUI must run first, because it creates the tabs that the selection of the first
        // trigger below passes the trigger to.
        buildUI();
        
        DefaultListModel listModel = new DefaultListModel();
        TriggerDef[] defs=null;
                
        try
        {
         // populate triggers and triggers list
            if (activity != null)
            {
                defs = activity.getTriggers();
            }
            else
            {
                defs = plan.getTriggers();
            }
            if (defs != null)
            {
                for (int i = 0; i < defs.length;i++)
                {
                    if (plan.isInEditMode())
                    {
                        // In edit mode a cached copy is stored instead of the model object, so tab
                        // edits do not reach the model before applyChanges.
                        TriggerDef one = new CacheTriggerDefImpl(defs[i], plan.getState());
                        trigNameMap.put(defs[i].getName(), one);
                    }
                    else
                    {
                        trigNameMap.put(defs[i].getName(), defs[i]);
                    }
                }
            }
            // Filling the list from the map's keys keeps the list in the map's case-insensitive
            // order; two model triggers whose names differ only in case end up as one entry.
            Iterator itr = trigNameMap.keySet().iterator();
            while (itr.hasNext())
            {
                listModel.addElement((String)itr.next());
            }
        }catch (ModelException mex)
        {
            Log.println(0, "TriggerTabPanel.<constructor>: " + mex);
            WindowUtil.errDlg(mex.getErrorCode(), mex);
        }

        trigsList.setModel(listModel);
        trigsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // This also disables the Add button, so edit mode switches it back on just after.
        setTabsEditable(false);
        if (plan.isInEditMode())
        {
            newTrgBtn.setEnabled(true);
        }

        if ((defs != null) && (defs.length > 0))
        {
            // Selecting index 0 fires valueChanged, which shows the first trigger in the tabs; the
            // tabs are then made editable only in edit mode.
            trigsList.setSelectedIndex(0);
            setTabsEditable(plan.isInEditMode());
        }
	}

    private void buildUI()
    {
        Dimension size;

        setToolTipText(msgCat.getMsg("Displays Activity Triggers"));
        setHelpFileName("MakeChoiceTriggers.html");
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

        trigsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        trigsList.addListSelectionListener(this);

        topPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        JScrollPane scrollPane = new JScrollPane(trigsList);
        // The list's scroll pane is fixed at 350 by 55 pixels so the BoxLayout neither stretches
        // nor shrinks it.
        size = new Dimension(350, 55);
        scrollPane.setMinimumSize(size); 
        scrollPane.setPreferredSize(size); 
        scrollPane.setMaximumSize(size); 
        topPanel.add(scrollPane);
        topPanel.add(Box.createRigidArea(new Dimension(5, 0)));        
        JPanel btnPanel = new JPanel();
        btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.Y_AXIS));
        newTrgBtn.setText(msgCat.getMsg("Add..."));
        deleteTrgBtn.setText(msgCat.getMsg("Remove"));
        // Both buttons take the Remove button's preferred size, so they line up with the same
        // width.
        size = deleteTrgBtn.getPreferredSize();
        newTrgBtn.setMinimumSize(size);
        newTrgBtn.setPreferredSize(size);
        newTrgBtn.addActionListener(this);
        deleteTrgBtn.setMinimumSize(size);
        deleteTrgBtn.setPreferredSize(size);
        deleteTrgBtn.addActionListener(this);
        btnPanel.add(newTrgBtn);
        btnPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        btnPanel.add(deleteTrgBtn);
        btnPanel.add(Box.createVerticalGlue());
        topPanel.add(btnPanel);
        topPanel.add(Box.createHorizontalGlue());

        add(Box.createRigidArea(new Dimension(0, 5)));
        add(topPanel);
        add(Box.createRigidArea(new Dimension(0, 10)));

        BaseTriggerPropTab generalTab = createGeneralTab();
        tabs.add(generalTab);
        trigTabPane.addTab(generalTab.getTabTitle(), null, 
                           generalTab, generalTab.getToolTipText());

        eventTab = createEventTab();
        tabs.add(eventTab);
        trigTabPane.addTab(eventTab.getTabTitle(), null, 
                           eventTab, eventTab.getToolTipText());              

		// General, event and data mapping tabs are always present, three tabs for a plan; the
		// correlation and choice tabs below are added only for an activity, giving five.
		DataMappingTrigTab varMapPnl = null;
        varMapPnl = new DataMappingTrigTab(this, true);
        tabs.add(varMapPnl);
        trigTabPane.addTab(varMapPnl.getTabTitle(), null, 
                           varMapPnl, varMapPnl.getToolTipText());   
    
       // data mapping tab listens to changes in the event type
        eventTab.addEventTypeChangeListener(varMapPnl);                

	    if (activity != null)
	    {
	    	CorrelationMapTab corrMapPnl = new CorrelationMapTab(this, activity);
	        tabs.add(corrMapPnl);
	        trigTabPane.addTab(corrMapPnl.getTabTitle(), null, 
	                           corrMapPnl, corrMapPnl.getToolTipText());   
	    }
    

         // add choice panel
        if (activity != null)
        {
            ChoiceSelectionTab choicePnl = new ChoiceSelectionTab(this, activity);
            tabs.add(choicePnl);
            trigTabPane.addTab(choicePnl.getTabTitle(), null, 
                               choicePnl, choicePnl.getToolTipText());

        }

        add(trigTabPane);
    }
    
    public int getEventTypeCount()
    {
        // eventTab is created in buildUI, so this works once the constructor has run.
        return eventTab.getEventTypeCount();
    }
    
	/**
	 * Flushes the trigger on view into its cache entry and forgets it, so validateChanges returns
	 * true until another trigger is selected, then writes the whole cache back to the model.
	 */
	public void applyChanges()
	{
        if (viewingTrg != null)
        {
            saveTabEditsToCache();
            viewingTrg = null;
        }
        reconcileCache();
    }    
    
    private void saveTabEditsToCache()
    {
        for (int i=0; i < tabs.size(); i++)
        {
            BaseTriggerPropTab one = (BaseTriggerPropTab)tabs.get(i);
            one.applyChanges();
        }
    }
    
	public void close()
	{
        for (int i=0; i < tabs.size(); i++)
        {
            BaseTriggerPropTab one = (BaseTriggerPropTab)tabs.get(i);
            one.close();
        }
        trigNameMap.clear();
	}
    
	/**
	 * Stops at the first tab that rejects its values; with no trigger on view there is nothing to
	 * check and the result is true.
	 */
	public boolean validateChanges()
	{
        boolean innocent = true;
        if (viewingTrg != null)
        {
            for (int i=0; i < tabs.size(); i++)
            {
                 BaseTriggerPropTab one = (BaseTriggerPropTab)tabs.get(i);
                 if (!one.validateChanges())
                 {
                     innocent = false;
                     break;
                 }
            }
        }
        return innocent;
	}

    private void clearAllTabs()
    {
        for (int i=0; i < tabs.size(); i++)
        {
            BaseTriggerPropTab one = (BaseTriggerPropTab)tabs.get(i);
            one.clear();
        }
    }

    private void setTrigger(TriggerDef showThis)
    {
        viewingTrg = showThis;
        for (int i=0; i < tabs.size(); i++)
        {
             BaseTriggerPropTab one = (BaseTriggerPropTab)tabs.get(i);
             one.setTrigger(showThis);
        }    
    }

    /**
     * Remove stays disabled while the list is empty, even when editable is true, since there is
     * nothing to remove.
     */
    private void setTabsEditable(boolean editable)
    {
        newTrgBtn.setEnabled(editable);

        //enable delete button
        if(trigsList.getModel().getSize()==0)
        {
        	deleteTrgBtn.setEnabled(false);
        }
        else
        {
        	deleteTrgBtn.setEnabled(editable);
        }
       
        for (int i=0; i < tabs.size(); i++)
        {
             BaseTriggerPropTab one = (BaseTriggerPropTab)tabs.get(i);
             one.setEditable(editable);
        }
    }
    
    /**
     * Adding a trigger first saves the current one; if the current tab values do not validate, no
     * name is asked for and nothing changes.
     */
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == newTrgBtn)
            {
                 if (!saveEditsInProgress())
                 {
                     return;
                 }
                 String nm = (String)JOptionPane.showInputDialog(
                                         null, 
                                         msgCat.getMsg("Please type trigger name"), 
                                         msgCat.getMsg("Name"), 
                                         JOptionPane.INFORMATION_MESSAGE);

                    // A cancelled dialog gives null and nothing is added; containsKey compares
                    // ignoring case.
                    if (nm != null && !trigNameMap.containsKey(nm))
                    {
                        // The type value 1 is used for activity triggers and 0 for plan triggers,
                        // matching the values passed to addTrigger in reconcileCache.
                        int trigType = (activity!= null) ? 1 : 0;
                        viewingTrg = new CacheTriggerDefImpl(trigType ,
                            plan.getState());
                        viewingTrg.setName(nm);
                        
                        // A new name that matches an existing one, ignoring case, is not added.
                        trigNameMap.put(nm, viewingTrg);                                               
                        // Tabs are cleared before the new empty trigger is shown, so no values
                        // from the previous trigger remain in them.
                        clearAllTabs();
                        setTrigger(viewingTrg);
                        setTabsEditable(true);                                        
                        
                        ((DefaultListModel)trigsList.getModel()).addElement(nm);
                        // The listener is detached while the new entry is selected, so
                        // valueChanged does not run saveEditsInProgress on the blank, just created
                        // trigger.
                        trigsList.removeListSelectionListener(this);
                        trigsList.setSelectedValue(nm, true);
                        trigsList.addListSelectionListener(this);
                    }
            }
            else if (e.getSource() == deleteTrgBtn)
            {
            	deleteSelectedTrigger();                
            }           
           
        } catch(ModelException mex)
        {
            Log.println(0, "TriggerTabPanel.New.actionPerformed(): " + mex);
            mex.printStackTrace();
            WindowUtil.errDlg(mex.getErrorCode(), mex);
        }
    }

    /**
     * If the tab values of the trigger on view do not validate, the list selection is put back on
     * that trigger, so the tabs and the highlighted name stay in step.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        // show selected
        try
        {
            String selName = (String)trigsList.getSelectedValue();
            if (selName != null)
            {
                if (saveEditsInProgress())
                {
                    setTrigger((TriggerDef)trigNameMap.get(selName));
                }
                else if (viewingTrg != null)
                {
                    // keep selection on the current trigger that is viewing
                    trigsList.removeListSelectionListener(this);
                    // The listener is detached around this call so that restoring the selection
                    // does not call valueChanged again.
                    trigsList.setSelectedValue(viewingTrg.getName(), true);
                    trigsList.addListSelectionListener(this);
                }                  
            }
        }catch (ModelException mex)
        {
            Log.println(0, "TriggerTabPanel.valueChanged(): " + mex);
            WindowUtil.errDlg(mex.getErrorCode(), mex);
        }
    }
    
    private BaseTriggerPropTab createGeneralTab()
    {
        return new GeneralTrigTab(this);
    }

    private EventTrigTab createEventTab()
    {
        return new EventTrigTab(this);
    }
    
	/**
	 * Returns false only when a trigger is on view and one of its tabs rejects its values; callers
	 * then leave the selection and the tabs as they are.
	 */
	private boolean saveEditsInProgress()
        throws ModelException
    {
    	boolean saved = true;
    	if (viewingTrg != null)
        {
    		if (validateChanges())
            {
                saveTabEditsToCache();
            }
            else
            {
                saved = false;
            }
        }
        return saved;
    }
    
    public EventBrowser getEventBrowser()
    {
        return eventTab.getEventBrowser();
    }
    
    /**
     * Only the cache and the list lose the trigger here; the model trigger is removed later by
     * reconcileCache, when applyChanges finds no cached entry with its id.
     */
    private void deleteSelectedTrigger()
    {
        String delTrgName = (String)trigsList.getSelectedValue();
        if (delTrgName == null)
        {
            return;
        }
        TriggerDef delTrg = (TriggerDef)trigNameMap.remove(delTrgName);
        ((DefaultListModel)trigsList.getModel()).removeElement(delTrgName);
        // Clearing viewingTrg before the new selection keeps valueChanged from validating and
        // saving the trigger just removed.
        viewingTrg = null;
        if (trigsList.getModel().getSize() > 0)
        {
            // The selection change calls valueChanged, which shows the new first trigger.
            trigsList.setSelectedIndex(0);
        }
        else
        {        	
            setTabsEditable(false);
            clearAllTabs();
            // The Add button is switched back on after setTabsEditable(false), so a first trigger
            // can still be added to an empty list.
            newTrgBtn.setEnabled(true);
        }        
    }
    
    /**
     * Runs in two passes over the model triggers and the cache; outside edit mode the map holds
     * model objects, not cached copies, and nothing is done.
     */
    private void reconcileCache()
    {
        // reconcile cache for writing out to real object
        if (plan.isInEditMode())
        {
            try
            {
                TriggerDef[] modelTrigs = null;
                if (activity != null)
                {
                    modelTrigs = activity.getTriggers();
                }
                else
                {
                    modelTrigs = plan.getTriggers();
                }

                // Keyed by object identity, so each cached trigger that matched a model trigger is
                // skipped in the second pass whatever its equals method does.
                IdentityHashMap matched = new IdentityHashMap();
                for (int i=0; modelTrigs != null && i < modelTrigs.length; i++)
                {                    
                    boolean found = false;
                    Iterator itr = trigNameMap.values().iterator();
                    while (itr.hasNext())
                    {
                        CacheTriggerDefImpl cachedTrig = (CacheTriggerDefImpl)
                            itr.next();
                        // For example, a model trigger and a cached one with the same id match;
                        // the cached data is copied into the model trigger and listeners are told
                        // about it.
                        if (modelTrigs[i].getId() == cachedTrig.getId())
                        {
                            // found it
                            found = true;
                            cachedTrig.populate(modelTrigs[i]);
                            fireTriggerDefEvent(
                                cachedTrig.getRelatedEventTypePnl(),
                                modelTrigs[i]);
                            // mark it so we do not add it
                            matched.put(cachedTrig, cachedTrig);
                            break;
                        }
                    }
                    // A model trigger with no cached entry of the same id was removed in the
                    // panel, so it is now removed from the model.
                    if (!found)
                    {
                        // to be removed since it no longer is in cache!
                        if (activity!= null)
                        {
                            activity.removeTrigger(modelTrigs[i].getId());
                        }
                        else
                        {
                            plan.removeTrigger(modelTrigs[i].getId());
                        }
                    }
                }

                // now we need to go through remaining triggers to be added
                // add each one and populate it with the cached one
                Iterator itr = trigNameMap.values().iterator();
                while (itr.hasNext())
                {
                    CacheTriggerDefImpl cachedTrig = (CacheTriggerDefImpl)
                            itr.next();
                    // Cached triggers left after the first pass were added in the panel and get a
                    // new model trigger here.
                    if (matched.containsKey(cachedTrig))
                    {
                        continue;
                    }
                    TriggerDef newOne = null;
                    try
                    {
                        if (activity != null)
                        {
                            newOne = activity.addTrigger(cachedTrig.getName(),
                                1);
                        }
                        else
                        {
                            newOne = plan.addTrigger(cachedTrig.getName(),
                                0);
                        }
                        //populate it with the cached trigger data
                        cachedTrig.populate(newOne);
                        fireTriggerDefEvent(cachedTrig.getRelatedEventTypePnl(),
                              newOne);

                    } catch(ModelException mee)
                    {
                        // A model trigger that was created but could not be filled is removed
                        // again, and its cache entry is dropped; rethrowing ends the loop, so
                        // later new triggers are not added.
                        if (newOne != null)
                        {
                            if (activity != null)
                            {
                                activity.removeTrigger(newOne.getId());
                            }
                            else
                            {
                                plan.removeTrigger(newOne.getId());
                            }
                        }
                        trigNameMap.remove(cachedTrig.getName());
                        throw mee;
                    }
                }

            }catch (ModelException mex)
            {
                Log.println(0, "TriggerTabPanel.reconcileCache():" + mex);
                WindowUtil.errDlg(mex.getErrorCode(), mex);
            }
        }
    }    
    
    protected Plan getPlan()
    {
        return plan;
    }
    
    public WFApp getWFApp()
    {
        return wfapp;
    }
    
    protected MessageCatalog getMsgCat()
    {
        return msgCat;
    }

    /** True when a trigger other than the viewed one has this name, ignoring case. */
    boolean isOtherTriggerName(String name)
    {
        Object named = trigNameMap.get(name);
        return named != null && named != viewingTrg;
    }

    /**
     * Renaming "Alpha" to "Beta" changes the list entry at the index of "Alpha" to "Beta", then
     * moves the map entry from key "Alpha" to key "Beta".
     */
    void triggerNameChanged(String newName)
    {
        if (viewingTrg != null)
        {
            try
            {
                 DefaultListModel dlm = (DefaultListModel)
                    trigsList.getModel();
                 // The list entry and the map key are found by the trigger's current name, so this
                 // must run before the trigger itself takes the new name.
                 int ind = dlm.indexOf(viewingTrg.getName());
                 if (ind != -1)
                 {
                    dlm.set(ind, newName);
                 }
                 trigNameMap.put(newName, trigNameMap.remove(viewingTrg.getName()));
            } catch(ModelException mex)
            {
                Log.println(0, "TriggerTabPanel.triggerNameChanged():" + mex);
                WindowUtil.errDlg(mex.getErrorCode(), mex);                
            }
        }
    }
    
    public void addTriggerDefinitionListener(
        TriggerDefinitionListener listener)
    {
        if (lstnrs == null)
        {
            lstnrs = new ArrayList();
        }
        lstnrs.add(listener);
    }
    
    public void removeTriggerDefinitionListener(
        TriggerDefinitionListener listener)
    {
        if (lstnrs != null)
        {
            lstnrs.remove(listener);
        }
    }
    
    /**
     * Each listener gets triggerAdded, both for model triggers that were updated and for ones
     * newly added; nothing is sent when definedBy is null.
     */
    private void fireTriggerDefEvent(EventTypePanel definedBy, TriggerDef trig)
    {
        if ((lstnrs != null) && (definedBy != null))
        {
            // The event names the EventTypePanel that defined the trigger, together with the model
            // trigger now holding the data.
            TriggerDefinitionEvent evt = new TriggerDefinitionEvent(definedBy, trig);
            Iterator itr = lstnrs.iterator();
            while (itr.hasNext())
            {
                TriggerDefinitionListener one = (TriggerDefinitionListener)itr.next();
                one.triggerAdded(evt);
            }
        }
    }

	@Override
	public String getTabTitle() {
		// The tab title is looked up in the message catalog, so it follows the locale of the
		// catalog's resource bundle.
		return msgCat.getMsg("Triggers");
	}    
    
}
