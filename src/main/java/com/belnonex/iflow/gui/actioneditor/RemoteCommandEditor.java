/*
 * Edits a remote-command plan action in a modal dialog. show() builds the controls, loads the
 * action's saved values, applies the edit-mode enabled state, and then shows the dialog. Saved
 * arguments are read by position into the command selection, additional input, host, port and
 * response selection. On OK, the handler validates the fields and writes them back to the action
 * in that same order. Both combo boxes list the plan's STRING-typed data items, and the response
 * list also gets a leading returnMsg entry.
 */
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
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The RemoteCommandEditor class.  An editor for the plan action
 * type: remotecommand
 */
public class RemoteCommandEditor extends ActionEditorImpl implements ActionListener {
	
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
	private JLabel 		lblInput;	
	private JTextField 	txtInput;
	private JLabel 		lblHostName;
	private JTextField 	txtHostName;
	private JLabel 		lblRespUda;
	private JLabel 		lblPortName;
	private JTextField 	txtPortNumber;
	
	/**
	 * Placed first in the response combo box, so that box starts with this entry selected unless a
	 * loaded value matches another entry; if chosen, this text itself is saved as the response
	 * argument.
	 */
	private String returnMsg = "DO NOT WAIT FOR RETURN"; 
	
	 /** Performs showly procedures when the dialog/editor needs to be displayed 
     * 
     */
	public void show(){
		//create the dialog and its contents
		buildUI();
		
		//init the values
		try {
			// Runs after buildUI, which creates the controls it fills. On a failure it shows error
			// 19508 and the dialog still opens with whatever fields were set.
			populateValues();	
		} catch (Exception ex) {
	   		WindowUtil.errDlg(19508, ex.getMessage());
		}
		//set enable/disable
		enableControls();

		//show the dialog
	    dlg.show();
	}
	
 	/** Populates the relevant dialog fields from the action object.
     * @throws Exception Operation failed.
     */
	private void populateValues()throws Exception {
		txtName.setText(action.getActionName());
		txtDesc.setText(action.getActionDescription());
		// New actions keep empty fields. Otherwise each token maps to a field by position: 0
		// command, 1 input, 2 host, 3 port, 4 response; any later token, such as the trailing
		// "sec" entry, matches no branch.
		if(!brandNewAction){
		String [] list= Utils.getParametersList(action.getArgumentsUDANames());
		for (int i=0;i<list.length;i++){
			String token=list[i].trim();
			// Each token is trimmed and passed through unquote4JS before it is displayed or
			// matched against combo entries.
			if (i==0)
				cbxReqUda.setSelectedItem(JSConversions.unquote4JS(token));
			else if (i==1)
				txtInput.setText(JSConversions.unquote4JS(token));
			else if (i==2)
				txtHostName.setText(JSConversions.unquote4JS(token));
			else if (i==3)
				txtPortNumber.setText(JSConversions.unquote4JS(token));
			else if (i==4){
				// On a non-editable combo box, an item that is not in the list leaves the current
				// selection in place.
				cbxRespUda.setSelectedItem(JSConversions.unquote4JS(token));
			}
		}
		}
	}
    /** Update method.  Set data values into appropriate places in the model.
     */	
	private void updateAction() {
		//put dialog data into action object
		action.setActionName(txtName.getText());
		action.setActionDescription(txtDesc.getText());
		// The append order must match the positions read in populateValues; reordering one without
		// the other loads values into the wrong fields.
		StringBuffer inputList=new StringBuffer();
		inputList.append(Utils.makeETags((String)cbxReqUda.getSelectedItem(),true));
		inputList.append(Utils.makeETags(txtInput.getText().trim(),true));
		inputList.append(Utils.makeETags(txtHostName.getText().trim(),true));
		inputList.append(Utils.makeETags(txtPortNumber.getText().trim(),true));
		String returnUda=(String)cbxRespUda.getSelectedItem();
		inputList.append(Utils.makeETags((String)cbxRespUda.getSelectedItem(),true));
		// Unlike the five field values, this sixth entry is built with the flag set to false.
		inputList.append(Utils.makeETags("sec", false));
		action.setArgumentsUDANames(inputList.toString().trim());
	}
    //Implementing the ActionListener interface - this listens to button presses

    /**AcionPerformed
     * @param event Button event
     */	
	public void actionPerformed(ActionEvent event) {
		//determine what button was pressed
		Object obj = event.getSource();
		// Checks run in this order; the first failure shows an error, focuses the field and
		// returns, so the dialog stays open and the action is not updated.
		if (obj == btnOk) {
			//user has clicked the Ok button
			
			//perform validation on input data
			ModelException me = null;

			//set default name if none present
			if (txtName.getText().trim().length() == 0) {
				// A blank name is replaced, for example "RemoteCommandExecution_12345" if the
				// clock reads 12345 ms.
				String assignedName = "RemoteCommandExecution_"+System.currentTimeMillis();
				txtName.setText(assignedName);
			}


			//mandatory Command UDA cmb box
			if (cbxReqUda.getSelectedIndex() == -1) {
				// Index -1 means nothing is selected, for instance when the plan has no STRING
				// items and the list is empty; error 21101 takes the field label as its parameter.
				me = new ModelException(21101);
				me.setParam(0, "Command UDA");
				WindowUtil.errDlg("Invalid Data", me);
				cbxReqUda.requestFocus();
				return;
			}
	
			if (txtHostName.getText().trim().length()==0) {
				me = new ModelException(21101);
				me.setParam(0, "Host Name");
				WindowUtil.errDlg("Invalid Data", me);
				txtHostName.requestFocus();
				return;
			}
			
			if (txtPortNumber.getText().trim().length()==0) {
				me = new ModelException(21101);
				me.setParam(0, "Port Number");
				WindowUtil.errDlg("Invalid Data", me);
				txtPortNumber.requestFocus();
				return;
			}
	
			// check that the port number is an integer
			String port = txtPortNumber.getText().trim();
			// This only checks the format; the text itself is saved. "8080" and "-1" pass, while
			// "80a" fails with error 18097 and no range is checked.
			try {
				Integer.parseInt(port);
			} catch (Exception e) {
				me = new ModelException(18097,e);
				me.setParam(0, "Port Number");
				WindowUtil.errDlg("Invalid Data", me);
				txtPortNumber.requestFocus();
				return;			
			}

			if (cbxRespUda.getSelectedIndex() == -1) {
				// Asks whether to save without a response selection; return code 3 keeps the
				// dialog open on that box, and any other code goes on to save.
				int retcode = WindowUtil.showMsgDlg(null, msgCat.getMsg("Response UDA field is empty")+". \n" + msgCat.getMsg("Would you like to save it anyway")+"?",
						msgCat.getMsg("Value field is empty"), 2, 4);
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
			// Cancel skips updateAction, so the action keeps its previous values.
			dlg.dispose();	  	                          //close the dialog
		} else	if (obj == btnHelp) {
			//get the applet
			GVApplet ag = (GVApplet)AppletList.getApplet("GPUI");
			// Help is shown only when an applet is registered under "GPUI".
			if (ag != null) {
				ag.showHelpSection("RemoteCommandEditor.html"); //show the help application
			}

		}
	}
    /** Enable/disable the controls
     */	
	private void enableControls()
	{
		// In view mode every input and OK are disabled, which leaves only Cancel and Help working.
		txtName.setEnabled(inEditMode);
		txtDesc.setEnabled(inEditMode);
		// Non-editable combo boxes allow only names from the plan's list, with no typed-in values.
		cbxReqUda.setEditable(false);
		cbxRespUda.setEditable(false);
		cbxReqUda.setEnabled(inEditMode);
		cbxRespUda.setEnabled(inEditMode);
		txtInput.setEnabled(inEditMode);
		txtHostName.setEnabled(inEditMode);
		txtPortNumber.setEnabled(inEditMode);

		btnOk.setEnabled(inEditMode);
		// Disabled fields keep black text so that values stay readable in view mode.
		txtName.setDisabledTextColor(Color.black);
		txtDesc.setDisabledTextColor(Color.black);
		txtInput.setDisabledTextColor(Color.black);
		txtHostName.setDisabledTextColor(Color.black);
		txtPortNumber.setDisabledTextColor(Color.black);
	}

    /** Retrieves type STRING UDAs in the plan for population on combo box.
     * @return Array of Plan UDAs.
     */
	private String[] getUDAList(){
		// Keeps only data items whose type equals "STRING" ignoring case, in plan order; for
		// example A(STRING), B(INTEGER), C(string) gives {A, C}.
		String[] udaList = new String[0];
		Vector udaListVector = new Vector();
		try{
		if(plan != null){
			DataItemRef[] drefs = plan.getDataItemRefs();
			if(drefs != null){
				udaList = new String[drefs.length];
				for(int i=0; i<drefs.length; i++){
				    if (drefs[i].getType().equalsIgnoreCase("STRING")){
					udaListVector.add(drefs[i].getName());
				    }
				}
			    udaList = new String[udaListVector.size()];
			    udaListVector.copyInto(udaList);
			}
		}
		}catch(Exception e){
		    // Any exception is logged rather than thrown, so the dialog can still be built.
		    Log.println(0, "No UDAs will be populated.");
		}
		return udaList;
	}

    /** UI elements builder
     */	
	private void buildUI(){
		//create the components
		dlg = new JDialog();
		dlg.setTitle(msgCat.getMsg("Action editor") + " - " + msgCat.getMsg("Remote Command"));		
		assignPanel = new JPanel();
		assignPanel = new JPanel();		
		lblName = new JLabel();
		txtName = new JTextField();
		lblDesc = new JLabel();
		txtDesc = new JTextArea();
		

		// The list must exist before the combo boxes are constructed; the response list is derived
		// from it.
		String[] udaList = getUDAList();

	
		cbxReqUda = new JComboBox(udaList);
		// the response list starts with the "do not wait" entry
		String [] respUdaList = new String[1];
		// Names shift up by one behind returnMsg: {A, C} becomes {returnMsg, A, C}, and an empty
		// list becomes {returnMsg}.
		if (udaList.length > 0)
		{
		    respUdaList = new String[udaList.length + 1];
		    respUdaList[0] = returnMsg;
			for (int i=0; i< udaList.length; i++)
			{
				respUdaList[i+1] = udaList[i];
			}
		}
		else
		{
			respUdaList[0] = returnMsg;
		}
		cbxRespUda = new JComboBox(respUdaList);

		lblReqUda = new JLabel(); 

		btnOk = new JButton();
		btnCancel = new JButton();
		btnHelp = new JButton();
		
		lblInput = new JLabel();
		txtInput = new JTextField();
		lblHostName = new JLabel();
		txtHostName = new JTextField();
		lblRespUda = new JLabel(); 
		lblPortName = new JLabel();
		txtPortNumber = new JTextField();
		descSpane = new JScrollPane();
		inputSpane = new JScrollPane();
	
		// With the null layout below, every control is placed by its pixel bounds inside this
		// fixed size.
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
		
		lblInput.setText(msgCat.getMsg("Additional Input"));
   		assignPanel.add(lblInput);
		lblInput.setBounds(10,163, 100, 22);
		assignPanel.add(txtInput);
		txtInput.setBounds(118,165, 280, 25);

		lblHostName.setText(msgCat.getMsg("Host Name"));
		assignPanel.add(lblHostName);
		lblHostName.setBounds(10,199, 100, 22);
		assignPanel.add(txtHostName);
		txtHostName.setBounds(118,201, 280, 25);
		
		lblPortName.setText(msgCat.getMsg("Port Number"));
		assignPanel.add(lblPortName);
		lblPortName.setBounds(10,235, 100, 22);		
		assignPanel.add(txtPortNumber);
		txtPortNumber.setBounds(118,237, 280, 25);
		
		lblReqUda.setText(msgCat.getMsg("Command UDA"));
		assignPanel.add(lblReqUda);
		lblReqUda.setBounds(10,124,100, 25);		
		assignPanel.add(cbxReqUda);
		cbxReqUda.setBounds(118,130, 280, 27);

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
		// All three buttons share this listener, and actionPerformed tells them apart by comparing
		// the event source.
		btnOk.addActionListener(this);
		btnCancel.addActionListener(this);
		btnHelp.addActionListener(this);

		dlg.setVisible(false);
		dlg.setResizable(false);
		// Because the dialog is modal, dlg.show() in show() blocks until OK or Cancel disposes of
		// it.
		dlg.setModal(true);
		WindowUtil.center(dlg); 
				
	}
}
