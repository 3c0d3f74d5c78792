package com.belnonex.iflow.gui.actioneditor;

import com.belnonex.iflow.common.JSConversions;
import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.gui.planview.GVApplet;
import com.belnonex.iflow.gui.util.AppletList;
import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelException;
import com.belnonex.iflow.model.workflow.DataItemRef;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The WebServicesEditor class.  An editor for the plan action
 * type: WebService
 */
public class WebServicesEditor extends ActionEditorImpl implements ActionListener {
	
	private JPanel		assignPanel;
	private JLabel 		lblName;
	private JTextField 	txtName;
	private JLabel 		lblDesc;
	private JTextArea	txtDesc;
	private JLabel 		lblReqUda;
	private JComboBox 	cbxReqUda;
	private JLabel 		lblValue;
	private JComboBox 	cbxRespUda;
	private JButton btnOk;
	private JButton btnCancel;
	private JButton btnHelp;
	private JScrollPane descSpane;
	private JScrollPane inputSpane;		
	private JDialog		dlg;
	private JLabel 		lblWsdlLoc;	
	private JTextField 	txtWsdlLoc;
	private JButton 	btnBrw;
	private JLabel 		lblOpName;
	private JTextField 	txtOpName;
	private JLabel 		lblRespUda;
	private JLabel 		lblPortName;
	private JTextField 	txtPortName;
	
	private Hashtable udaTypeHash;
	
	
	 /** Performs showly procedures when the dialog/editor needs to be
     * displayed 
     * <p> <b>Post:</b>
     * <ul>
     * <li> The dialog has been created and components added.
     * <li> The action data has been populated in the controls.
     * <li> The dialog is visible.
     * </ul>
     */
	public void show(){
		//create the dialog and its contents
		buildUI();
		
		//set enable/disable
		enableControls();

		//init the values
		try {
			// Any failure while reading the stored arguments is reported and the dialog still
			// opens, so the fields filled before the failure keep their values.
			populateValues();	
		} catch (Exception ex) {
	   		WindowUtil.errDlg(19508, ex.getMessage());
		}

		//show the dialog
	    dlg.show();
	}
	
 	/** Populates the relevant dialog fields from the action object.
     * <p> <b>Post:</b>
     * <ul>
     * <li> The controls display the values of the action.
     * </ul>
     */
	private void populateValues()throws Exception {
		txtName.setText(action.getActionName());
		txtDesc.setText(action.getActionDescription());
		if(!brandNewAction){
		// The stored argument order is WSDL location, operation name, port name, request UDA,
		// response UDA; it must match the order written in updateAction.
		String [] list= Utils.getParametersList(action.getArgumentsUDANames());
		for (int i=0;i<list.length;i++){
			String token=list[i].trim();
			if (i==0)
				txtWsdlLoc.setText(JSConversions.unquote4JS(token));
			else if (i==1)
				txtOpName.setText(JSConversions.unquote4JS(token));
			else if (i==2)
				txtPortName.setText(JSConversions.unquote4JS(token));
			else if (i==3)
				cbxReqUda.setSelectedItem(JSConversions.unquote4JS(token));
			else if (i==4){
				// Because both combo boxes are editable in edit mode, a saved value that is not in
				// the list can still be shown as the selected text.
				cbxRespUda.setSelectedItem(JSConversions.unquote4JS(token));			}
		}
		}
	}
    /** Update method.  Set data values into appropriate places in the
     * model.
     * <p> <b>Post:</b>
     * <ul>
     * <li> The PlanAction stored in the action data member has been 
     * modified according to the contents of the controls.
     * </ul>
     */	
	private void updateAction() {
		//put dialog data into action object
		action.setActionName(txtName.getText());
		action.setActionDescription(txtDesc.getText());
		// Field order here defines the stored argument layout that populateValues reads back by
		// position, and the trailing "sec" entry is written with false.
		StringBuffer inputList=new StringBuffer();
		inputList.append(Utils.makeETags(txtWsdlLoc.getText().trim(),true));
		inputList.append(Utils.makeETags(txtOpName.getText().trim(),true));
		inputList.append(Utils.makeETags(txtPortName.getText().trim(),true));
		inputList.append(Utils.makeETags((String)cbxReqUda.getSelectedItem(),true));
		inputList.append(Utils.makeETags((String)cbxRespUda.getSelectedItem(),true));
		inputList.append(Utils.makeETags("sec", false));
		action.setArgumentsUDANames(inputList.toString().trim());
	}
	
    //Implementing the ActionListener interface - this listens to button presses
	public void actionPerformed(ActionEvent event) {
		//determine what button was pressed
		Object obj = event.getSource();
		if (obj == btnOk) {
			//user has clicked the Ok button
			
			//perform validation on input data
			ModelException me = null;

			//set default name if none present
			if (txtName.getText().trim().length() == 0) {
				// An empty name is replaced with a time-based default such as
				// "WebServiceCall_1700000000000".
				String assignedName = "WebServiceCall_"+System.currentTimeMillis();
				txtName.setText(assignedName);
			}
			
			//mandatory Request UDA cmb box
			Object reqUda = cbxReqUda.getSelectedItem();
			if (reqUda == null || reqUda.toString().trim().length() == 0) {
				me = new ModelException(21101);
				me.setParam(0, "Request UDA");
				WindowUtil.errDlg("Invalid Data", me);
				cbxReqUda.requestFocus();
				return;
			}
			//mandatory WSDL Location txt field
			if (txtWsdlLoc.getText().trim().length() == 0) {
				me = new ModelException(21101);
				me.setParam(0, "WSDL Location");
				WindowUtil.errDlg("Invalid Data", me);
				txtWsdlLoc.requestFocus();
				return;
			}
				
			//mandatory Operation Name txt field
			if (txtOpName.getText().trim().length() == 0) {
				me = new ModelException(21101);
				me.setParam(0, "Operation Name");
				WindowUtil.errDlg("Invalid Data", me);
				txtOpName.requestFocus();
				return;
			}
				
			// Unlike the remote command editor, this response list has no "do not wait" entry, so
			// it can be empty when the plan has no UDAs or when nothing has been selected.
			Object respUda = cbxRespUda.getSelectedItem();
			if (respUda == null || respUda.toString().trim().length() == 0) {
				int retcode = WindowUtil.showMsgDlg(null, msgCat.getMsg("Response UDA field is empty")+". \n" + msgCat.getMsg("Would you like to save it anyway")+"?",
						msgCat.getMsg("Value field is empty"), 2, 4);
				// A return code of 3 returns focus to the response field; any other answer saves
				// anyway.
				if (retcode==3) {
					cbxRespUda.requestFocus();
					return;
				}
			}
			
			//data is valid at this point:
			//update the action
		    updateAction();
			//close the Dialog	
			dlg.dispose();
		} else if( obj == btnCancel ){
			dlg.dispose();	  	                          //close the dialog
		} else	if (obj == btnHelp) {
			//get the applet
			GVApplet ag = (GVApplet)AppletList.getApplet("GPUI");
			if (ag != null) {
				ag.showHelpSection("WebServicesActionEditor.html"); //show the help application
			}

		}
	}
    /** Enable/disable the controls.
     * <p> <b>Post:</b>
     * <ul>
     * <li> The controls are enabled or disabled as required.
     * </ul>
     */	
	private void enableControls()
	{
		txtName.setEnabled(inEditMode);
		txtDesc.setEnabled(inEditMode);
		// The combo boxes are editable in edit mode, so request and response UDA names can also be
		// typed in.
		cbxReqUda.setEditable(inEditMode);
		cbxRespUda.setEditable(inEditMode);
		cbxRespUda.setEnabled(inEditMode);
		cbxReqUda.setEnabled(inEditMode);
		cbxRespUda.setEnabled(inEditMode);
		txtWsdlLoc.setEnabled(inEditMode);;
		txtOpName.setEnabled(inEditMode);;
		txtPortName.setEnabled(inEditMode);
		btnOk.setEnabled(inEditMode);	
		// The browse button is always disabled, whatever the edit mode.
		btnBrw.setEnabled(false);
		txtName.setDisabledTextColor(Color.black);
		txtDesc.setDisabledTextColor(Color.black);
		txtWsdlLoc.setDisabledTextColor(Color.black);
		txtOpName.setDisabledTextColor(Color.black);
		txtPortName.setDisabledTextColor(Color.black);
	}
    /** Retrieves all UDAs in the plan for population on combo
     * box, recording the type of each UDA.
     * <p> <b>Post:</b>
     * <ul>
     * <li> UDAs are returned.  If the plan is null, no UDAs are
     * returned.
     * </ul>
     * @return Array of Plan UDAs.
     */
	private String[] getUDAList(){
		String[] udaList = new String[0];
		// The hashtable is recreated on each call and maps each UDA name to its type; a duplicate
		// name keeps the last type.
		udaTypeHash = new Hashtable();
		try{
		if(plan != null){
			DataItemRef[] drefs = plan.getDataItemRefs();
			if(drefs != null){
				// All UDAs are listed regardless of type. If an exception occurs partway through
				// the loop, the array may still contain null entries.
				udaList = new String[drefs.length];
				for(int i=0; i<drefs.length; i++){
					udaList[i] = drefs[i].getName();
					udaTypeHash.put(drefs[i].getName(), drefs[i].getType());
				}
			}
		}
		}catch(Exception e){
		    Log.println(0, "No UDAs will be populated.");
		}
		return udaList;
	}

    /** UI elements builder.
     * <p> <b>Post:</b>
     * <ul>
     * <li> Dialog controls have been constructed.
     * </ul>
     */	
	private void buildUI(){
		//create the components
		dlg = new JDialog();
		dlg.setTitle(msgCat.getMsg("Action editor") + " - " + msgCat.getMsg("WebServices"));		
		assignPanel = new JPanel();
		assignPanel = new JPanel();		
		lblName = new JLabel();
		txtName = new JTextField();
		lblDesc = new JLabel();
		txtDesc = new JTextArea();
		

		String[] udaList = getUDAList();
		cbxReqUda = new JComboBox(udaList);
		// Both combo boxes receive the same array, so the request and response lists hold the same
		// entries.
		cbxRespUda = new JComboBox(udaList);
		lblReqUda = new JLabel(); 

		btnOk = new JButton();
		btnCancel = new JButton();
		btnHelp = new JButton();
		
		lblWsdlLoc = new JLabel();
		txtWsdlLoc = new JTextField();
		btnBrw = new JButton();
		lblOpName = new JLabel();
		txtOpName = new JTextField();		
		lblRespUda = new JLabel(); 
		lblPortName = new JLabel();
		txtPortName = new JTextField();
		descSpane = new JScrollPane();
		inputSpane = new JScrollPane();
	
		dlg.setSize(525, 475);
		//build the panels
		assignPanel.setLayout(null);
		dlg.getContentPane().add(assignPanel);
		assignPanel.setBounds(12,12,504, 432);

		//build the name label
		lblName.setText(msgCat.getMsg("Action name"));
		assignPanel.add(lblName);
		lblName.setBounds(10,4, 100, 25);
		assignPanel.add(txtName);
		txtName.setBounds(118,9, 280, 25);			

		//build the description label
		lblDesc.setText(msgCat.getMsg("Notes"));
		assignPanel.add(lblDesc);
		lblDesc.setBounds(10,39, 100, 25);
		assignPanel.add(descSpane);
		descSpane.getViewport().setView(txtDesc);
		descSpane.setBounds(118,44, 280, 75);
		
		lblReqUda.setText(msgCat.getMsg("Request UDA"));
		assignPanel.add(lblReqUda);
		lblReqUda.setBounds(10,124,100, 25);		
		assignPanel.add(cbxReqUda);
		cbxReqUda.setBounds(118,130, 280, 25);
		
		lblWsdlLoc.setText(msgCat.getMsg("WSDL Location"));
		assignPanel.add(lblWsdlLoc);
		lblWsdlLoc.setBounds(10,163, 100, 22);
		assignPanel.add(txtWsdlLoc);
		txtWsdlLoc.setBounds(118,165, 280, 25);
		btnBrw.setText(msgCat.getMsg("..."));
		assignPanel.add(btnBrw);
		btnBrw.setBounds(408,165, 70, 25);

		lblOpName.setText(msgCat.getMsg("Operation Name"));
		assignPanel.add(lblOpName);
		lblOpName.setBounds(10,199, 100, 22);
		assignPanel.add(txtOpName);
		txtOpName.setBounds(118,201, 280, 25);
		
		lblPortName.setText(msgCat.getMsg("Port Name"));
		assignPanel.add(lblPortName);
		lblPortName.setBounds(10,235, 100, 22);		
		assignPanel.add(txtPortName);
		txtPortName.setBounds(118,237, 280, 25);
		
		lblRespUda.setText(msgCat.getMsg("Response UDA"));
		assignPanel.add(lblRespUda);
		lblRespUda.setBounds(10,267, 100, 25);
		assignPanel.add(cbxRespUda);
		cbxRespUda.setBounds(118,272, 280, 27);

		btnOk.setText(msgCat.getMsg("OK"));
		assignPanel.add(btnOk);
		btnOk.setBounds(135,383, 74, 25);

		btnCancel.setText(msgCat.getMsg("Cancel"));
		assignPanel.add(btnCancel);
		btnCancel.setBounds(220,383, 74, 25);

		btnHelp.setText(msgCat.getMsg("Help"));
		assignPanel.add(btnHelp);
		btnHelp.setBounds(305,383, 74, 25);		
		btnBrw.addActionListener(this);
		btnOk.addActionListener(this);
		btnCancel.addActionListener(this);
		btnHelp.addActionListener(this);

		dlg.setVisible(false);
		dlg.setResizable(false);
		// The dialog is modal, so dlg.show() blocks until OK or Cancel disposes it.
		dlg.setModal(true);
		WindowUtil.center(dlg);			
	}
}
