/*
 * A modal Swing dialog edits one JavaAction: the user picks a compiled class from a document
 * repository, the class is loaded through ActionInfoDlgUtil.loadClass, and its own public methods
 * whose parameter and return types match plan data item types are offered in a combo. The
 * constructor stores its inputs and calls buildUI, which fills the fields and calls printClass. If
 * the action already names a class, the constructor then checks that class out, reloads it and
 * reselects the stored method and return item. Choosing a method runs printSelectedMethod and
 * populateTable, which rebuild the static data array that the table model reads directly. OK
 * copies the edits back into the action and sets _mapping.updated to true; Cancel or closing the
 * window sets it to false.
 */
package com.belnonex.iflow.gui.planview;

import com.belnonex.iflow.common.ErrorMessage;
import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.common.locale.MessageCatalog;
import com.belnonex.iflow.gui.dmsview.DirectoryDialog;
import com.belnonex.iflow.gui.util.ActionUDAMapping;
import com.belnonex.iflow.gui.util.AppletList;
import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.wfadapter.DocRepository;
import com.belnonex.iflow.model.wfcore.DMSImpl;
import com.belnonex.iflow.model.workflow.DataItemRef;
import com.belnonex.iflow.model.workflow.JavaAction;
import com.belnonex.iflow.model.workflow.Node;
import com.belnonex.iflow.model.workflow.NodeInstance;
import com.belnonex.iflow.model.workflow.Plan;
import com.belnonex.iflow.model.workflow.WFObjectFactory;
import com.belnonex.iflow.model.workflow.WFSession;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Registered as its own listener for window, button, combo, key and document events; each handler
 * tells its sources apart by comparing the event source with the component fields.
 */
public class ActionPropertyDtlsDlg extends JDialog implements ActionListener, WindowListener, ItemListener,TextListener, KeyListener, DocumentListener
{
	static MessageCatalog msgCat1 = new MessageCatalog("com.belnonex.iflow.common.locale.DevMgrStrings");
	/**
	 * Column headers for the mapping table, in the same column order as each row of data.
	 */
	static String names[] = {msgCat1.getMsg("UDA"), msgCat1.getMsg("PARAMETER"), msgCat1.getMsg("TYPE")};
    /**
     * Static, so every instance shares it. Each row holds data item name, "FIELDn" label and
     * parameter type. It is replaced by printClass and populateTable, read by MyTableModel, and
     * read again by the OK handler to build the argument list.
     */
    static Object data[][];

    /**
     * Compared with Class.getName() of a return type, which is "void" for methods that return
     * nothing.
     */
    final static String VOID="void";
	/**
	 * The plan's data items plus "sec" and "__IEC" entries added by getUDAs. Every type match and
	 * name lookup in this dialog searches this array.
	 */
	DataItemRef				udaList[];

    MyTableModel dataModel = new MyTableModel(this);
	JavaAction				_action;
	ActionUDAMapping 		_mapping;
	Plan					_plan;
	JFrame					_frame;
	FileDialog				fileDlg;
	DocRepository			_docRepos;
	/**
	 * Local copy of the selected class file returned by checkOut. It is null until a class is
	 * chosen or after a failed checkout.
	 */
	File 					fileLocal=null;
	/**
	 * Repository path of the selected class file. printClass and downloadUserDefinedClass take the
	 * class root as the part of this path before the package path.
	 */
	String 					dirStr="";
	/**
	 * Class root derived from dirStr by printClass and written to the action on OK. It is also the
	 * prefix used when reopening an existing action's class.
	 */
	String 					clsPath="";
	/**
	 * Action names already in use; OK refuses any name found among the keys. Only the
	 * seven-argument constructor replaces it, and it does so after the delegated constructor has
	 * finished.
	 */
	Hashtable				_availableActions=new Hashtable();
	Node 					_node;
	NodeInstance			_nodeInstance;
	boolean 				editMode;

    WFSession wfs;

    /**
     * Read from a server option in the constructor after buildUI has run. It joins package
     * segments into repository paths.
     */
    private String fileSeparator = null;
	private MessageCatalog msgCat =
	   new MessageCatalog("com.belnonex.iflow.common.locale.DevMgrStrings");

	/**
	 * Closing the window counts as a cancel, so the caller sees updated false.
	 */
	public void windowClosing(WindowEvent e)
	{
		Log.println(2, "ActionPropertyDtlsDlg: windowClosing(WindowEvent)");
		_mapping.updated=false;
		dispose();
	}

	public void windowOpened(WindowEvent e) {

	}
	public void windowClosed(WindowEvent e)
	{

	}
	public void windowIconified(WindowEvent e)
	{

	}
	public void windowDeiconified(WindowEvent e) {

	}
	public void windowActivated(WindowEvent e) {

	}
	public void windowDeactivated(WindowEvent e) {

	}

	public void textValueChanged(TextEvent e)
	{
		Log.println(2, "ActionPropertyDtlsDlg: textValueChanged(TextEvent)");
	}

	/**
	 * Turns OK on as soon as the action name field holds any text.
	 */
	public void insertUpdate(DocumentEvent event) {
		if(event.getDocument().getLength() > 0) {
			OKButton.setEnabled(true);
		}
	}

	/**
	 * Turns OK off only when the field becomes completely empty.
	 */
	public void removeUpdate(DocumentEvent event) {
		if(event.getDocument().getLength() == 0) {
			OKButton.setEnabled(false);
		}
	}

	public void changedUpdate(DocumentEvent event) {
		return;
	}

	public void keyPressed(KeyEvent event) {
		return;
	}

	public void keyReleased(KeyEvent event) {
		return;
	}

	/**
	 * Runs on every typed key. Unlike the document listener, it trims the text, so a name of only
	 * spaces turns OK off.
	 */
	public void keyTyped(KeyEvent event) {

		if(event.getSource() != actionNameField) {
			return;
		}

		String name =  actionNameField.getText();
		if(name == null || name.trim().equals("")) {
			OKButton.setEnabled(false);
			return;
		}
		OKButton.setEnabled(true);
	}

	/**
	 * Dispatches on the event source. Only the OK branch writes to the action; the other branches
	 * change the UI or close the dialog.
	 */
	public void actionPerformed( ActionEvent e )
	{
		Object obj = e.getSource();
		String params = "";
        String methodName = "";
		Log.println(2, "ActionPropertyDtlsDlg: actionPerformed(ActionEvent e)");
		if( obj == OKButton )
		{
			// Set before the checks below, so an early return leaves updated true while the dialog
			// stays open.
			_mapping.updated=true;
			String actionName = new String();

			// A blank name falls back to the default name "ACTION", which is then checked for
			// duplicates like any other name.
			if(actionNameField.getText().trim().length()==0)
			{
				actionName="ACTION";
			}
			else
			{
				actionName=actionNameField.getText().trim();
			}

			// A duplicate name shows an error and returns without closing, so the user can pick
			// another name.
			if(_availableActions.containsKey(actionName))
			{
				Log.println(0, "ActionPropertyDtlsDlg.actionPerformed: "+actionName);
				WindowUtil.errDlg(18115,actionName);
				return;
			}

			_action.setActionName( actionName );
			_action.setClassName( classNameField.getText());
			_action.setClassPath( clsPath);
            // Combo entries have the form name(types). For example, "run(String, int)" is cut at
            // "(" to give "run". A null selection or an entry without "(" throws, and the catch
            // below reports an invalid method.
            methodName = (String)methodNameComboBox.getSelectedItem();
            try {
               methodName = methodName.substring(0,methodName.indexOf("("));
               methodName = methodName.trim();
               _action.setMethodName( methodName);
            }
            catch(Exception ex) {
				Log.println(0, "ActionPropertyDtlsDlg.actionPerformed: "+ex);
				WindowUtil.errDlg("Java Action", 18128); //Invalid method selected
               return;
            }
			_action.setReturnValueUDAName((String)returnValueComboBox.getSelectedItem());
			_action.setAbortSequenceOnError( true);
			// Appends column 0 of each row, in row order, through Utils.makeETags. Every non-blank
			// name, including "__IEC" and "sec", is appended the same way, and blank rows are
			// skipped.
			if (data.length > 0)
			   for(int i=0;i<data.length;i++){
					String mdata = (String) data[i][0];
					mdata=mdata.trim();
					if(mdata.equals("__IEC") ||(mdata.equals("sec"))){
						params = params + Utils.makeETags(mdata,false);
					}
					else if(!(mdata.equals(""))) {
						params = params + Utils.makeETags(mdata,false);
					}
					else continue;
			   }
			else
			params=null;
			// If every row was blank, the arguments become null rather than an empty string.
			if ("".equals(params))
				params=null;

            _action.setArgumentsUDANames( params);


			dispose();
		}
		else if( obj == CancelButton )
		{
			_mapping.updated=false;
			dispose();
		}
		else if(obj == actionNameField) {
			if(actionNameField.getText() == null || actionNameField.getText().trim().equals("")) {
				OKButton.setEnabled(false);
			}
			else OKButton.setEnabled(true);

		}
		else if( obj == PathButton )
		{

			// Lets the user browse the repository for a class file. A cancelled dialog returns
			// before any field changes.
			DirectoryDialog dirDlg=new DirectoryDialog(_frame, true, _docRepos, true);
		    dirDlg.setTitle(msgCat.getMsg("Select Java Class"));
		    WindowUtil.center(dirDlg);
			dirDlg.hideTitleField();
			dirDlg.show();
			if (dirDlg.isCancelled()) {
				return;
		    	}
			dirStr = dirDlg.getSelectedPath();
			if( dirStr == null )
			{
				dirStr="";
			}
			try
			{
				// Downloads the chosen file and reloads the class. On any failure fileLocal is
				// cleared, so later reloads see no class.
				fileLocal = _docRepos.checkOut( dirStr, false );
				printClass();
			}
			catch( Exception ex )
			{
				fileLocal = null;
				Log.println(0, "ActionPropertyDtlsDlg.actionPerformed: "+ex);
				WindowUtil.errDlg(14604,ex);
			}
		}
		else if( obj == HelpButton )
		{
			// Help opens only when the applet registered as "GPUI" is present.
			GVApplet ag = (GVApplet)AppletList.getApplet("GPUI");
			if(ag != null)
				ag.showHelpSection( "GenericActionEditor.html" );
		}

	}

	/**
	 * Only the method combo triggers work here. The return value combo is also registered, but its
	 * events just log. printMethods detaches this listener while it refills the method combo.
	 */
	public void itemStateChanged(ItemEvent _event)
	{
		Log.println(2, "ActionPropertyDtlsDlg: itemStateChanged(ItemEvent _event)");
		if(_event.getSource() == methodNameComboBox)
		{
			try{
				// Reloads the class and rebuilds the return combo and mapping table for the newly
				// selected method. Any failure is logged and shown as an error dialog.
				printSelectedMethod();
				}
			catch(Exception e){
				Log.println(0, "ActionPropertyDtlsDlg.itemStateChanged: "+e);
				WindowUtil.errDlg(18809,e);
				}
		repaint();
		}
	}

	public ActionPropertyDtlsDlg(JFrame parent,Plan p_plan,ActionUDAMapping mapping,JavaAction action,DocRepository docRepos,Hashtable availableActions,WFSession wfs) {
	   // Always opens in edit mode.
	   this(parent,p_plan,mapping,action,docRepos,true,wfs);
	   _availableActions=availableActions;
	}

	/**
	 * All fields must be assigned before buildUI, because buildUI reads _action and wfs and fills
	 * the table from udaList.
	 */
	public ActionPropertyDtlsDlg(JFrame parent,Plan p_plan,ActionUDAMapping mapping,JavaAction action,DocRepository docRepos,boolean inEditMode,WFSession wfs )
	{
		super( parent, true );
		this.wfs = wfs;

		_frame=parent;
		_mapping=mapping;
		_action=action;
		_plan=p_plan;
		_docRepos=docRepos;
		udaList = getUDAs(_plan);
		Log.println(2, "ActionPropertyDtlsDlg: ActionPropertyDtlsDlg(JFrame parent, ActionUDAMapping mapping, JavaAction action)");

		editMode=inEditMode;

		buildUI();
		addWindowListener( this );

		OKButton.addActionListener( this );
		// OK starts disabled when the stored action has no name, matching the rules of the key and
		// document listeners.
		if(_action.getActionName()==null || _action.getActionName().trim().equals("")) {
			OKButton.setEnabled(false);
		}
		else OKButton.setEnabled(true);
		// View-only mode locks every input except the name field, which is locked further below,
		// and leaves OK usable to close the dialog.
		if(!editMode)
		{
			CancelButton.setEnabled(false);
			PathButton.setEnabled(false);
			methodNameComboBox.setEnabled(false);
			returnValueComboBox.setEnabled(false);
		}
		// Class name and path are never typed in; only printClass fills them from the loaded
		// class.
		classNameField.setEnabled(false);
		classPathField.setEnabled(false);
		CancelButton.addActionListener( this );
		HelpButton.addActionListener( this );
		PathButton.addActionListener( this );
		methodNameComboBox.addItemListener( this );
		returnValueComboBox.addItemListener( this );
	actionNameField.addKeyListener( this );
	actionNameField.getDocument().addDocumentListener( this );

		setResizable( false );

        try {
            // The cast assumes the repository's DMS is a DMSImpl. Any failure in this block is
            // reported under one error code.
            this.fileSeparator  = ((DMSImpl)docRepos.getDMS()).getUserAgent().getServerOption("DMSFileSeparator");
            if(_action!=null)
            {
                String tmpClsName="";
                if(!editMode)
                {
                    actionNameField.setEnabled(false);
                }
                // Turns the stored dotted class name into a repository path. For example, "a.b.C"
                // with separator "/" builds "a/b/C/", drops the last character and becomes clsPath
                // + "a/b/C.class".
                if(_action.getClassName()!=null && !_action.getClassName().trim().equals(""))
                {
                    StringTokenizer st = new StringTokenizer(_action.getClassName(), ".");

                    while(st.hasMoreTokens())
                    {

                        tmpClsName = tmpClsName + st.nextToken() + this.fileSeparator;

                    }

                    dirStr=clsPath+tmpClsName.substring(0,tmpClsName.length()-1)+".class";
                    fileLocal = _docRepos.checkOut( dirStr, false );
                    printClass();

					// Rebuilds the stored method's signature from its argument item types and
					// selects the matching combo entry. This fires itemStateChanged, which refills
					// the return combo and the table.
					selectMethod(_action.getMethodName(),_action.getArgumentsUDANames());

					// Restores the stored return item. Nothing changes if that name is not in the
					// combo.
					returnValueComboBox.setSelectedItem(_action.getReturnValueUDAName());
                }
            }
        }
        catch( Exception e )
        {
			Log.println(0, "ActionPropertyDtlsDlg.<constructor>: "+e);
            WindowUtil.errDlg(14601,e);
        }
	}

	public ActionPropertyDtlsDlg()
	{
		// Passes nulls for every collaborator and view-only mode.
		this( (JFrame)null, null, null, null, null,false,null );
	}

	public ActionPropertyDtlsDlg(String sTitle)
	{
		this();
		setTitle(sTitle);
	}

	public static void main(String[] args) {
		new ActionPropertyDtlsDlg().setVisible( true );
	}

	public void addNotify()
	{
		// Record the size of the window prior to calling parents addNotify.
		Dimension size = getSize();

		// Peers and insets exist only after this call, so the insets can be read just below.
		super.addNotify();

		// Grows the window by its insets only once, even if addNotify runs again. The sizes set in
		// buildUI are therefore treated as the content area.
		if( frameSizeAdjusted )
			return;
		frameSizeAdjusted = true;

		// Adjust size of frame according to the insets
		Insets insets = getInsets();

		setSize( insets.left + insets.right + size.width, insets.top +
			insets.bottom + size.height );
	}

	// Used by addNotify
	boolean frameSizeAdjusted = false;
	JTextField actionNameField=new JTextField();
	JTextField classPathField=new JTextField();
	JTextField classNameField=new JTextField();
	JComboBox  methodNameComboBox= new JComboBox();
	JLabel actionNameText=new JLabel();
	JLabel classPathText=new JLabel();
	JLabel classNameText=new JLabel();
	JLabel methodNameText=new JLabel();
	JComboBox  returnValueComboBox= new JComboBox();
	JLabel returnValueText=new JLabel();
	JLabel UDAMappingText=new JLabel();
	/**
	 * Column 0 is edited through a combo of type-compatible data item names, built fresh on each
	 * request.
	 */
	JTable UDAMappingTable = new MyTable(this);
	JButton OKButton=new JButton();
	JButton CancelButton=new JButton();
	JButton HelpButton=new JButton();
	JButton PathButton=new JButton();

	/**
	 * Uses absolute positions; hightOffset shifts every row from the class path down by 30 pixels.
	 * With it, the class path row sits at y 92, below the unshifted class name row at y 58.
	 */
	private void buildUI()
	{
	    int hightOffset = 30;

		getContentPane().setLayout(null);
		setSize(485,383+hightOffset);
		setVisible(false);
		getContentPane().add(actionNameField);
		actionNameField.setBounds(204,24,207,24);
		getContentPane().add(classNameField);
		classNameField.setBounds(204,58,205,24);
		getContentPane().add(classPathField);
		classPathField.setBounds(204,62+hightOffset,205,24);
		getContentPane().add(methodNameComboBox);
		methodNameComboBox.setBounds(204,96+hightOffset,204,24);
		actionNameText.setText(msgCat.getMsg("Action Name"));
		getContentPane().add(actionNameText);
		actionNameText.setBackground(new Color(204,204,204));
		actionNameText.setBounds(60,24,109,22);
		PathButton.setText(msgCat.getMsg("..."));
		getContentPane().add(PathButton);
		PathButton.setBounds(425,58,40,25);
		classNameText.setText(msgCat.getMsg("Class Name"));
		getContentPane().add(classNameText);
		classNameText.setBackground(new Color(204,204,204));
		classNameText.setBounds(60,58,108,24);
		classPathText.setText(msgCat.getMsg("Class Path"));
		getContentPane().add(classPathText);
		classPathText.setBackground(new Color(204,204,204));
		classPathText.setBounds(60,62+hightOffset,108,24);
		methodNameText.setText(msgCat.getMsg("Method Name"));
		getContentPane().add(methodNameText);
		methodNameText.setBackground(new Color(204,204,204));
		methodNameText.setBounds(60,96+hightOffset,109,22);
		getContentPane().add(returnValueComboBox);
		returnValueComboBox.setBounds(204,132+hightOffset,136,22);
		returnValueText.setText(msgCat.getMsg("Return Value"));
		getContentPane().add(returnValueText);
		returnValueText.setBackground(new Color(204,204,204));
		returnValueText.setBounds(60,132+hightOffset,109,22);
		UDAMappingText.setText(msgCat.getMsg("UDA Mapping"));
		getContentPane().add(UDAMappingText);
		UDAMappingText.setBackground(new Color(204,204,204));
		UDAMappingText.setBounds(60,168+hightOffset,112,23);

		String actionName=_action.getActionName();
		try
		{

			 if(actionName==null)
			{
					actionName="";
			}
			  actionNameField.setText(actionName.trim());

			  clsPath = _action.getClassPath();

			// Reads a base URL from a server option and adds a trailing "/" if missing, so "x"
			// becomes "x/". It then downloads the named jar into a repository folder under the
			// user's home directory.
			String baseUrl = wfs.getServerOption("TWFServerEMailBaseURL");

			if (!baseUrl.endsWith("/")) {
				baseUrl += "/";
			}
			URL url = new URL(baseUrl + "iFlow.jar");

			URLConnection connection = url.openConnection();
			InputStream in = connection.getInputStream();

			String userHomeDir = System.getProperty("user.home");
			// Normalises Windows backslashes so the path can be joined with "/".
			userHomeDir = userHomeDir.replace('\\','/');
			if (!userHomeDir.endsWith("/")) {
				userHomeDir = userHomeDir + "/";
			}
			OutputStream out = new FileOutputStream(userHomeDir  + "TWFRepository/iFlow.jar");
			int bytesCopied = 0;

			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1. Both streams are closed in the
			// finally block, even when a read or write fails.
			try {
				int bytes;
				while ((bytes = in.read(buffer)) != -1) {
					out.write(buffer, 0, bytes);
					bytesCopied += bytes;
				}
			} finally {
				in.close();
				out.close();
			}


			// fileLocal is still null on first construction, so this only sets data to a single
			// blank row. If anything earlier in the try block throws, this step is skipped and
			// data keeps its previous value.
			printClass();


		}
		catch (Exception e) {
			Log.println(0, "ActionPropertyDtlsDlg.buildUI: "+e);
			WindowUtil.errDlg(18119,e);
		}

		// MyTableModel overrides the getters to read the static data and names, so these arguments
		// mainly trigger the model's change events.
		dataModel.setDataVector( data, names );
		UDAMappingTable.setModel( dataModel );
		JScrollPane UDAMappingScrollPane = new JScrollPane( UDAMappingTable );
		getContentPane().add(UDAMappingScrollPane);
		UDAMappingScrollPane.setBounds(60,204+hightOffset,354,109);
		OKButton.setText(msgCat.getMsg("OK"));
		getContentPane().add(OKButton);
		OKButton.setBounds(117,336+hightOffset,75,25);
		CancelButton.setText(msgCat.getMsg("Cancel"));
		getContentPane().add(CancelButton);
		CancelButton.setBounds(202,336+hightOffset,75,25);
		HelpButton.setText(msgCat.getMsg("Help"));
		getContentPane().add(HelpButton);
		HelpButton.setBounds(287,336+hightOffset,75,25);
		setTitle(msgCat.getMsg("Action Properties"));

	}

	/**
	 * Copies the plan's items and appends STRING items named "sec" and "__IEC" when no name
	 * matches ignoring case. For example, a plan holding a and SEC gets only __IEC appended,
	 * giving three entries. On any exception it falls back to the plan's own list without these
	 * extras.
	 */
	private DataItemRef[] getUDAs (Plan p) {
		DataItemRef uList[] = null;
		try {
			Vector vect = new Vector() ;
			DataItemRef actUdaList[] = p.getDataItemRefs();
			boolean iecUdaFound = false;
			boolean secUdaFound = false;

			for(int i=0 ; i < actUdaList.length ;  i++ ) {
				if (actUdaList[i].getName().equalsIgnoreCase("__IEC"))
					iecUdaFound = true;
				if (actUdaList[i].getName().equalsIgnoreCase("sec"))
					secUdaFound = true;
				vect.addElement(actUdaList[i]);
			}
			String secUdaName = "sec";
			if (!secUdaFound){
				DataItemRef secUda =  WFObjectFactory.getDataItem(secUdaName, "STRING" );
				vect.addElement(secUda);
			}
			String iecUdaName = "__IEC";
			if (!iecUdaFound){
				DataItemRef iecUda =  WFObjectFactory.getDataItem(iecUdaName, "STRING" );
				vect.addElement(iecUda);
			}

			uList= new DataItemRef[vect.size()];
			vect.copyInto(uList);
		}
		catch(Exception e) {
			uList = _plan.getDataItemRefs();
		}
		return uList;
	}

	/**
	 * Checks out a class that the loaded class needs but that could not be found. It returns false
	 * for a blank name or any failure, after showing an error dialog.
	 */
	private boolean downloadUserDefinedClass(String className, final String mainClassName) {
		boolean success = false;
		String dmsDir = dirStr;
		String tmpDir = "";

		int separatorPos = 0;
		String realClassName = "";

		Log.println(2, "ActionPropertyDtlsDlg: downloadUserDefinedClass(String className)");
	    if (className == null || className.equals("") )
	        return false;

		try {
			// Converts "/" separators to fileSeparator, so "x/y/Z" becomes "x", sep, "y", sep,
			// "Z.class". The loop stops at a "/" in position 0 because it requires an index
			// greater than 0.
			while((separatorPos = className.indexOf("/")) > 0) {
				realClassName = realClassName + className.substring(0,separatorPos) + this.fileSeparator ;
				className = className.substring(separatorPos + 1);
			}
			realClassName = realClassName + className + ".class"  ;

			StringTokenizer st = new StringTokenizer(mainClassName, ".");
			int tc = st.countTokens() ;
			String token = null;
			for(int n = 0 ; n < tc ; n++){
				token = st.nextToken();
				tmpDir = tmpDir + token + this.fileSeparator;
			}
			// Locates the class root by cutting the main class's own path out of dirStr. For main
			// class "a.b.C" and dirStr "root/a/b/C.class", the root is "root/" and
			// "root/x/y/Z.class" is checked out.
			tmpDir = tmpDir.substring(0, tmpDir.length() - 1) + ".class";
	        tmpDir = dmsDir.substring(0,dmsDir.indexOf(tmpDir));
			_docRepos.checkOut(tmpDir+realClassName, false );
			success = true;
		}
		catch( Exception e )
		{
			Log.println(0, "ActionPropertyDtlsDlg.downloadUserDefinedClass: "+e);
			WindowUtil.errDlg(18119,e);
		}
		return success;
	}

	/**
	 * Loads the class from fileLocal, derives clsPath from dirStr, and shows the class name. It
	 * then lists methods, retrying after fetching any missing dependency. With no class, the table
	 * falls back to one blank row.
	 */
	private void printClass() throws java.lang.ClassNotFoundException
	{

		Vector classVec= new Vector();
		Class c = null;
		StringBuffer pathBuf=new StringBuffer();

		Log.println(2, "ActionPropertyDtlsDlg: printClass()");
		if(fileLocal!=null) {
			c = ActionInfoDlgUtil.loadClass(fileLocal, pathBuf);
			if(c != null) {
				String tmpPath="";
				classVec.addElement(c);
				StringTokenizer st = new StringTokenizer(c.getName(), ".");

				while(st.hasMoreTokens())
				{
					tmpPath = tmpPath + st.nextToken() + this.fileSeparator;
				}
				tmpPath = tmpPath.substring(0, tmpPath.length() -1) + ".class";
				// The root is whatever precedes the package path inside dirStr. For example,
				// "root/a/b/C.class" for class a.b.C gives "root/".
				clsPath=dirStr.substring(0,dirStr.indexOf(tmpPath));
				classPathField.setText(clsPath);
		   }
		}

		Class [] classes = new Class[classVec.size()];
		for( int i=0 ; i<classes.length ; i++ ) {
			classes[i] = (Class)classVec.elementAt(i);
		}
		if(classes.length>0)
		{
			// classVec holds at most one class, so c ends as that class.
			for(int i=0 ; i<classes.length ; i++ ) {
				c = classes[i];
				classNameField.setText(c.getName());
			}
			Method methods[] = null;

			// Retries getMethods each time a missing class is downloaded. If a download fails, the
			// loop breaks with methods still null, and printMethods then shows an empty table.
			while(true) {
				try {
					methods = c.getMethods();
					break;
				}
				catch( NoClassDefFoundError cnfe ) {
					String userDefinedClassName = cnfe.toString();
					int  colonPos = userDefinedClassName.indexOf(":");

					// toString will be displayed as  java.lang.NoClassDefFoundError: <class name here>
					// so we have to remove all to ':' charachter too.
					userDefinedClassName = userDefinedClassName.substring(colonPos + 1);
					userDefinedClassName = userDefinedClassName.trim();
					Log.println(0, "ActionPropertyDtlsDlg.printClass: Found unknown class "+userDefinedClassName);
					if (!downloadUserDefinedClass(userDefinedClassName, c.getName()))
						break;
				}
				catch( ClassFormatError cnfe ) {
					String userDefinedClassName = cnfe.toString();
					int  colonPos = userDefinedClassName.indexOf(":");

					// toString will be displayed as  java.lang.ClassFormatError: <class name here>
					// so we have to remove all to ':' charachter too.
					userDefinedClassName = userDefinedClassName.substring(colonPos + 1);
					userDefinedClassName = userDefinedClassName.trim();
					// Keeps only the first space-separated word after the colon. For example, "x/Y
					// (more text)" gives "x/Y".
					StringTokenizer st = new StringTokenizer(userDefinedClassName, " ");
					if(st.hasMoreTokens()) {
						userDefinedClassName = st.nextToken();
					}

					Log.println(0, "ActionPropertyDtlsDlg.printClass: Found unknown class "+userDefinedClassName);
					if (!downloadUserDefinedClass(userDefinedClassName, c.getName()))
						break;
				}
			}
			printMethods(methods,c);
		}
		else
		{
			data=new Object[1][3];
			data[0][0]="";
			data[0][1]="";
			data[0][2]="";
		}
	}

	/**
	 * Refills the method combo with the class's own methods that pass isInvalidMethod, labelled
	 * like "run(String, int)". It sorts them, then fills the return combo and table for the
	 * selected entry. The item listener is detached throughout and restored on both exit paths, so
	 * the refill does not trigger printSelectedMethod.
	 */
	private void printMethods(Method methods[], Class c) {
	int idx = 0;
	boolean done = false;
	methodNameComboBox.removeItemListener( this );
	Log.println(2, "ActionPropertyDtlsDlg: printMethods(Method methods[], Class c)");
	methodNameComboBox.removeAllItems();
	if(methods==null || methods.length == 0) {
		populateTable(null);
		methodNameComboBox.addItemListener( this );
		return;
	}

	for(int i=0;i<methods.length;i++) {
		// Inherited methods are excluded by requiring the declaring class to be c itself.
		if(methods[i].getDeclaringClass()==c) {
			// isInvalidMethod returns true for usable methods
			if(isInvalidMethod(methods[i])) {
				if(!done) {done = true;}
				methodNameComboBox.addItem(methods[i].getName()+getParameters(methods[i].getParameterTypes()));
			}
		}
	 }

	 returnValueComboBox.removeAllItems();
	 // A class with no usable method cannot be saved.
	 if(!done) {
		 OKButton.setEnabled(false);
	 }

	 if(methodNameComboBox.getItemCount() > 0) {
		 ActionInfoDlgUtil.sortJComboBox(methodNameComboBox);
		 // Maps the selected label back to its Method by rebuilding each method's label. If no
		 // label matches, idx is left at the last index.
		 for(int i=0;i<methods.length;i++) {
			 idx = i;
			 if(((String)methodNameComboBox.getSelectedItem()).equals(methods[i].getName()+getParameters(methods[i].getParameterTypes())))
			 {
				 if(methods[i].getReturnType().getName().equals(this.VOID)== false)//check for void
					addUDANamesIntoCombo(returnValueComboBox,methods[i].getReturnType().getName());
				 else
					returnValueComboBox.addItem("");
				 break;
			 }
		 }
		populateTable(methods[idx]);
	}
	else {
		populateTable(null);
	}
	methodNameComboBox.addItemListener( this );
	}

	void addVectorIntoCombo(JComboBox comboBox,Vector vector)
	{
		for(int i=0;i<vector.size();i++)
		{
			comboBox.addItem((String)vector.elementAt(i));
		}
	}
	/**
	 * Lists data item names whose type matches a Java type name. String, BigDecimal and Date are
	 * matched by substring, so both "java.lang.String" and the short "String" stored in column 2
	 * of the table select the STRING items. The two context interfaces offer only "__IEC" or
	 * "sec", and any other type gives one blank entry.
	 */
	void addUDANamesIntoCombo(JComboBox comboBox,String returnType)
	{
    	comboBox.removeAllItems();

		if(returnType.indexOf("String")>=0)
		{
			ActionUDAMapping mapping = _mapping;
			addVectorIntoCombo(comboBox,findUDAName("STRING"));
		}
		else if(returnType.equals("boolean"))
		{
			ActionUDAMapping mapping = _mapping;
			addVectorIntoCombo(comboBox,findUDAName("BOOLEAN"));
		}
		else if(returnType.equals("float"))
		{
			ActionUDAMapping mapping = _mapping;
			addVectorIntoCombo(comboBox,findUDAName("FLOAT"));
		}
		else if(returnType.equals("long"))
		{
			ActionUDAMapping mapping = _mapping;
			addVectorIntoCombo(comboBox,findUDAName("LONG"));
		}
		else if(returnType.equals("int"))
		{
			ActionUDAMapping mapping = _mapping;
			addVectorIntoCombo(comboBox,findUDAName("INTEGER"));
		}
		else if(returnType.indexOf("BigDecimal")>=0)
		{
			ActionUDAMapping mapping = _mapping;
			addVectorIntoCombo(comboBox,findUDAName("BIGDECIMAL"));
		}
		else if(returnType.indexOf("Date")>=0)
		{
			ActionUDAMapping mapping = _mapping;
			addVectorIntoCombo(comboBox,findUDAName("DATE"));
		}
		else if(returnType.equals("com.belnonex.iflow.server.intf.IflowEnactmentContextIntf"))
		{
			comboBox.addItem("__IEC");
		}
		else if(returnType.equals("com.belnonex.iflow.server.intf.ServerEnactmentContext"))
		{
			comboBox.addItem("sec");
		}
		else
			comboBox.addItem("");
	}
	/**
	 * Maps an exact Java type name to a data item type. Both context interfaces map to STRING,
	 * matching the STRING items that getUDAs adds. Unknown names come back unchanged, so they
	 * match only an item whose type string equals that class name.
	 */
	public String convToUDAType(String tmpJavaType) {

		String udaType=" ";

	if(tmpJavaType.equals("com.belnonex.iflow.server.intf.IflowEnactmentContextIntf"))
		{
			ActionUDAMapping mapping = _mapping;
			udaType="STRING";
		}
		else if(tmpJavaType.equals("com.belnonex.iflow.server.intf.ServerEnactmentContext"))
		{
			ActionUDAMapping mapping = _mapping;
			udaType="STRING";

		}
		else if(tmpJavaType.equals("java.lang.String"))
		{
			ActionUDAMapping mapping = _mapping;
			udaType="STRING";
		}
		else if(tmpJavaType.equals("boolean"))
		{
			ActionUDAMapping mapping = _mapping;
			udaType="BOOLEAN";
		}
		else if(tmpJavaType.equals("float"))
		{
			ActionUDAMapping mapping = _mapping;
			udaType="FLOAT";
		}
		else if(tmpJavaType.equals("long"))
		{
			ActionUDAMapping mapping = _mapping;
			udaType="LONG";
		}
		else if(tmpJavaType.equals("int"))
		{
			ActionUDAMapping mapping = _mapping;
			udaType="INTEGER";
		}
		else if(tmpJavaType.equals("java.math.BigDecimal"))
		{
			ActionUDAMapping mapping = _mapping;
			udaType="BIGDECIMAL";
		}
		else if(tmpJavaType.equals("java.util.Date"))
		{
			ActionUDAMapping mapping = _mapping;
			udaType="DATE";
		}
		else
			udaType=tmpJavaType;
		return udaType;
	}

	/**
	 * Returns true only when every parameter type, and any non-void return type, converts to a
	 * type present in udaList. For example, run(String, int) passes with a STRING and an INTEGER
	 * item present, while run(double) fails because "double" is returned unchanged. A context
	 * parameter also needs an item named exactly "__IEC" or "sec"; without one an error dialog
	 * appears and false is returned.
	 */
	private boolean isInvalidMethod(Method method) {
		boolean valid = true;
		boolean iflowContextFound = false;
		boolean iecUdaFound = false;
		Class [] params = method.getParameterTypes();
		String retType = null;
		for(int x = 0 ; x < params.length ; x++) {
			retType = params[x].getName();
			if ( retType.equals("com.belnonex.iflow.server.intf.IflowEnactmentContextIntf")
			     || retType.equals("com.belnonex.iflow.server.intf.ServerEnactmentContext")  ) {
					iflowContextFound = true;
					break;
			}
		}

		if (iflowContextFound) {
			String udaName = null;
			for(int y = 0 ; y < udaList.length ; y++) {
				udaName = udaList[y].getName();
				if(udaName.equals("__IEC") || udaName.equals("sec")) {
					iecUdaFound = true;
					break;
				}
			}
		}

		if (iflowContextFound && !(iecUdaFound)) {
			Log.println(0, "ActionPropertyDtlsDlg.isInvalidMethod(): "+ErrorMessage.getErrorString(19702));
			WindowUtil.errDlg("Java Action", 19702); //Neither 'sec' nor '__IEC' user data items exist on Workflow
			return false;
		}

		int j=0;
		for(int i=0;i<params.length;i++) {
			String type = convToUDAType(params[i].getName());
			j = 0;
			while ((j<udaList.length) && (!(type.equals(udaList[j].getType())))) {
				j++;
			}
			if(j==udaList.length) {
				valid=false;
				break;
			}
		}
		if(!method.getReturnType().getName().equals(this.VOID)) //check for void
			{
			j=0;
			while((j<udaList.length) && (!(convToUDAType(method.getReturnType().getName()).equals(udaList[j].getType()))) ) {
				j++;
			}
			if(j==udaList.length)
				valid=false;
		}
	return valid;
	}


	/**
	 * Leaves the current selection unchanged when no entry equals the rebuilt signature.
	 */
	private void selectMethod(String methodName, String UDANames) throws java.lang.ClassNotFoundException {
		Log.println(2, "ActionPropertyDtlsDlg: selectMethod(String methodName)");
		for (int i=0;i<methodNameComboBox.getItemCount();i++) {
			if(((String)methodNameComboBox.getItemAt(i)).equals(createMethodSignature(methodName, UDANames))) {
				methodNameComboBox.setSelectedIndex(i);
				break;
			}
		}
	}

	/**
	 * Rebuilds a combo label from a method name and its stored argument item names, using the same
	 * short type names as getParameters. For example, "run" with items a (STRING) and n (INTEGER)
	 * gives "run(String, int)". An unknown item contributes an empty type, as in "run(, int)", and
	 * null names give "run()".
	 */
	String  createMethodSignature(String methodName, String UDANames) {
		String paramStr = "";
		int cnt = 0;
		paramStr += methodName + "(";

		String udaParamList[] = null;
		if ( UDANames != null )
			udaParamList = Utils.getParametersList(UDANames);

		for(int k = 0 ; udaParamList!=null && k < udaParamList.length ; k++) {
			String UDAName;
			try{
				UDAName = udaParamList[k];
			}
			catch(Exception ee) {
				UDAName = "";
			}
			String UDAType = "";
			String javaType = "";
			for(int i=0;i<udaList.length;i++)
			{
				if(udaList[i].getName().equals(UDAName))
				{
					UDAType = udaList[i].getType();
					javaType = convToJavaType(UDAName,UDAType);
					break;
				}
			}
			if(cnt!=0)
			{
				paramStr += ", ";
			}
			paramStr += javaType;
			cnt++;
		}
		paramStr += ")";
		return paramStr;
	}

	/**
	 * Inverse of convToUDAType, but it returns the short Java names that getParameters produces.
	 * "__IEC" and "sec" of type STRING map to the full context interface names, and unknown types
	 * come back unchanged.
	 */
	public String convToJavaType(String UDAName,String tmpUDAType) {
		String javaType = "";

		if(UDAName.equals("__IEC"))
		{
			ActionUDAMapping mapping = _mapping;
			if(tmpUDAType.equals("STRING"))
			{
				javaType="com.belnonex.iflow.server.intf.IflowEnactmentContextIntf";
				return javaType;
			}
		}

		if(UDAName.equals("sec"))
		{
			ActionUDAMapping mapping = _mapping;
			if(tmpUDAType.equals("STRING"))
			{
				javaType="com.belnonex.iflow.server.intf.ServerEnactmentContext";
				return javaType;
			}
		}

		ActionUDAMapping mapping = _mapping;
		if(tmpUDAType.equals("STRING")) {
			javaType = "String";
			return javaType;
		}

		ActionUDAMapping mapping1 = _mapping;
		if(tmpUDAType.equals("BOOLEAN")) {
			javaType = "boolean";
			return javaType;
		}

		ActionUDAMapping mapping2 = _mapping;
    	if(tmpUDAType.equals("FLOAT")) {
			javaType = "float";
			return javaType;
		 }

		ActionUDAMapping mapping3 = _mapping;
	    if(tmpUDAType.equals("LONG")) {
			javaType = "long";
			return javaType;
		}

		ActionUDAMapping mapping4 = _mapping;
		if(tmpUDAType.equals("INTEGER")) {
			javaType="int";
			return javaType;
		}

		ActionUDAMapping mapping5 = _mapping;
		if(tmpUDAType.equals("BIGDECIMAL")) {
			javaType="BigDecimal";
			return javaType;
		 }

		ActionUDAMapping mapping6 = _mapping;
		if(tmpUDAType.equals("DATE")) {
			javaType="Date";
			return javaType;
		}

		javaType=tmpUDAType;

		return javaType;
	}

	/**
	 * Reloads the class from fileLocal on each selection and finds the selected method among all
	 * public methods. It rebuilds the return combo, preselecting the stored return item when it is
	 * listed, and then fills the table.
	 */
	private void printSelectedMethod() throws java.lang.ClassNotFoundException {
		Method methods[] = null;

		Log.println(2, "ActionPropertyDtlsDlg: printSelectedMethod()");
		Class c = ActionInfoDlgUtil.loadClass(fileLocal,new StringBuffer());

		// Same retry as in printClass, but it catches only NoClassDefFoundError.
		while(true) {
			try {
				methods = c.getMethods();
				break;
			}
			catch( NoClassDefFoundError cnfe ) {
				String userDefinedClassName = cnfe.toString();
				int  colonPos = userDefinedClassName.indexOf(":");

				// toString will be displayed as  java.lang.NoClassDefFoundError: <class name here>
				// so we have to remove all to ':' charachter too.
				userDefinedClassName = userDefinedClassName.substring(colonPos + 1);
				userDefinedClassName = userDefinedClassName.trim();
				Log.println(0, "ActionPropertyDtlsDlg.printSelectedMethod: Found unknown class "+userDefinedClassName);
				if (!downloadUserDefinedClass(userDefinedClassName, c.getName()))
					break;
			}
		}
		returnValueComboBox.removeAllItems();

		if(methods.length == 0) {
			populateTable(null);
			return;
		}
		int idx = 0;
		for(int i=0;i<methods.length;i++) {
			if(((String)methodNameComboBox.getSelectedItem()).equals(methods[i].getName()+getParameters(methods[i].getParameterTypes()))) {
				idx = i;
				if(methods[i].getReturnType().getName().equals(this.VOID)== false) {
					addUDANamesIntoCombo(returnValueComboBox,methods[i].getReturnType().getName());
					// When the stored return item is offered, it is selected and the table is
					// filled right away. Otherwise the combo keeps its first entry.
					for(int k = 0; k < returnValueComboBox.getItemCount(); k++) {
						String xtime = (String)returnValueComboBox.getItemAt(k);
						if( xtime.equals( _action.getReturnValueUDAName() ) ) {
							returnValueComboBox.setSelectedIndex(k);
							populateTable(methods[idx]);
							return;
						}
					}
					break;
				 }
				else
				  {
					returnValueComboBox.addItem("");
					break;
				}
			 }
		}
		populateTable(methods[idx]);
	}

	/**
	 * Offers, for column 0 only, a new combo of data item names matching the row's type in column
	 * 2. Other columns get the default editor, although the model makes them read-only.
	 */
	static class MyTable extends JTable {
		private final ActionPropertyDtlsDlg dialog;

		MyTable(ActionPropertyDtlsDlg dialog) {
					this.dialog = dialog;
		}
		public TableCellEditor getCellEditor( int row, int column ) {
			JComboBox comboBox2 = new JComboBox();
			if( column == 0 ) {
				dialog.addUDANamesIntoCombo( comboBox2, (String) getValueAt( row, 2 ) );
			}
			TableCellEditor weirdEditor = new DefaultCellEditor( comboBox2 );
			if( column == 0 ) {
				return weirdEditor;
			}
			return super.getCellEditor( row, column );
		}
	}
	/**
	 * Builds one row per parameter; a null method or a method with no parameters gives a single
	 * blank row. fireTableDataChanged is called on every path, so the table redraws from the new
	 * static array.
	 */
	private void populateTable( Method method ) {
		Log.println(2, "ActionPropertyDtlsDlg: populateTable(Method method)");
		if(method == null ) {
			data = new Object[1][3];
			data[0][0] = "";
			data[0][1] = "";
			data[0][2] = "";
			dataModel.fireTableDataChanged();
			return;
		}

		Class params[] = method.getParameterTypes();
		if(params.length > 0) { // parameter list is not empty
			data = new Object[params.length][3];
			boolean updatedAction = false;
			String udaParamList[] = null;
			if ( _action.getArgumentsUDANames() != null)
				udaParamList = Utils.getParametersList(_action.getArgumentsUDANames());

			// Reuses the stored argument names only when the stored signature equals this method's
			// signature. For example, stored "run" with a and n gives "run(String, int)", which
			// matches a method run(String, int).
			if ( _action.getActionName() != null &&
					(createMethodSignature(_action.getMethodName(), _action.getArgumentsUDANames()).equals(_action.getMethodName()+getParameters(params)))) {
				updatedAction = true;
			}

			for(int i = 0; i < params.length ; i++) { // Populate Table with Parameter details
				String UDAName = "";
				// Stored names are taken by position. A parameter beyond the stored list is left
				// blank.
				if(updatedAction) {
					if ( udaParamList != null ) {
						if(udaParamList.length > i) {
							try {

								UDAName = udaParamList[i];
							}
							catch( Exception ee ) {
							}
						}
					}
				}
				else if(params[i].getName().equals("com.belnonex.iflow.server.intf.IflowEnactmentContextIntf"))
				  {
					UDAName = "__IEC";
				  }
				else if(params[i].getName().equals("com.belnonex.iflow.server.intf.ServerEnactmentContext"))
				  {
					UDAName = "sec";
				  }
				else {
					   // By default, the first data item of the matching type in udaList order is
					   // used.
					   UDAName = (String) findUDAName(convToUDAType(params[i].getName())).elementAt(0);
				}
				data[i][0] = UDAName;
				// Labels the parameters "FIELD0", "FIELD1" and so on by position.
				data[i][1] = "FIELD" + (new Integer(i));

				if(params[i].getName().indexOf("java.lang.String")>=0)
					data[i][2] = "String";
				else
					data[i][2] = params[i].getName();
			}
		}

		else { // parameter list is empty
			data = new Object[1][3];
			data[0][0] = "";
			data[0][1] = "";
			data[0][2] = "";
		}
		dataModel.fireTableDataChanged();
		return;
	}
	/**
	 * Builds the parenthesised type list used in combo labels, shortening String, BigDecimal and
	 * Date. For example, {String, int, java.util.Date} gives "(String, int, Date)", and no
	 * parameters give "()".
	 */
	public static String getParameters(Class params[]){
      String paramStr = "";
      String tmpStr = "";
      Log.println(2, "ActionPropertyDtlsDlg: getParameters(Class params[])");

      paramStr += "(";
      for(int i = 0; i < params.length ; i++) {
         if(i != 0)
            paramStr += ", ";
         tmpStr = params[i].getName();
         if(tmpStr.indexOf("java.lang.String") >= 0) {
            tmpStr = "String";
           }
         if(tmpStr.indexOf("java.math.BigDecimal") >= 0) {
           tmpStr = "BigDecimal";
           }
         if(tmpStr.indexOf("java.util.Date") >= 0) {
          tmpStr = "Date";
          }
         paramStr += tmpStr;
      }
      paramStr += ")";
      return paramStr;
   }

	/**
	 * Returns the names of items of the given type in udaList order, or an empty vector when none
	 * match.
	 */
	private Vector findUDAName(String type)
	{
		Vector names = new Vector();
		for(int i=0;i<udaList.length;i++)
		{
			if( udaList[i].getType().equals(type) )
			{
				names.addElement(udaList[i].getName());
			}
		}
		return names;
	}

	/**
	 * Only stores the action; fields built by the constructor are not refreshed.
	 */
	public void setJavaAction( JavaAction action )
	{
		this._action = action;
	}

	public void setEditMode( boolean value )
	{
		this.editMode = value;
	}

	public void setSession( WFSession wfs )
	{
		this.wfs = wfs;
	}

	public void setDocRepository( DocRepository docRespos )
	{
		this._docRepos = docRespos;
	}

	public void setPlan( Plan plan )
	{
		this._plan = plan;
	}

	public void setNode( Node node )
	{
		this._node = node;
	}

	public void setNodeInstance( NodeInstance nInstance )
	{
		this._nodeInstance = nInstance;
	}

	/**
	 * Backed by the dialog's static data and names rather than DefaultTableModel's own storage.
	 * Reassigning data followed by fireTableDataChanged is therefore how the table is refreshed.
	 */
	static class MyTableModel extends DefaultTableModel {
		private final ActionPropertyDtlsDlg dialog;

		MyTableModel(ActionPropertyDtlsDlg dialog) {
			this.dialog = dialog;
		}

		public int getColumnCount() { return names==null ? 0 : names.length; }
		 public int getRowCount() { return data==null ? 0 :  data.length;}
		 public Object getValueAt(int row, int col) {return data[row][col];}
		 public String getColumnName(int column) { return names[column].toString(); }
		 /**
		  * Takes the class from row 0; populateTable and printClass always create at least one
		  * row.
		  */
		 public Class getColumnClass(int c) {return getValueAt(0, c).getClass();}
		 /**
		  * Only the data item column can be edited; the label and type columns are fixed.
		  */
		 public boolean isCellEditable(int row, int col) {
			if(col==1 || col==2)
				return false;
			return true;
		 }
		 public void setValueAt(Object new_value, int row, int column)
		 {
			// Edits land directly in the static array, where the OK handler reads column 0.
			data[row][column]=new_value;
		 }
	public void fireTableRowsInserted(int firstRow, int lastRow) {
			super.fireTableRowsInserted(firstRow, lastRow);
		}
	 public void fireTableRowsDeleted(int firstRow, int lastRow) {
			super.fireTableRowsDeleted( firstRow, lastRow);
		}
   }

	}
