package com.belnonex.iflow.apps.devclient;

import com.belnonex.iflow.common.locale.MessageCatalog;
import com.belnonex.iflow.gui.api.GraphicalView;
import com.belnonex.iflow.gui.util.AppletList;
import com.belnonex.iflow.gui.util.Resources;
import com.belnonex.iflow.gui.util.WindowUtil;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.utilities.TextEncrypter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

public class IflowUI extends JApplet implements ActionListener, Runnable {

	static final int FLOWLOGIN						= 110;
	static final int FLOWLOGOUT						= 120;
	static final int FLOWPRINT						= 130;
	static final int FLOWUSERPROF					= 140;
	static final int FLOWZOOMIN						= 150;
	static final int FLOWZOOMOUT					= 160;
	static final int FLOWIDENTITY					= 170;
	static final int FLOWZOOMBOX					= 180;

	static final int EDITUNDO						= 210;
	static final int EDITREDO						= 220;
	static final int EDITCUT						= 230;
	static final int EDITCOPY						= 240;
	static final int EDITPASTE						= 250;

	static final int VIEWDETAIL						= 610;
	static final int VIEWGRAPHICAL					= 620;
	static final int VIEWWIDEN						= 630;
	static final int VIEWHEIGHTEN					= 640;

	static final int PROCESSNEW						= 310;
	static final int PROCESSEDIT					= 320;
	static final int PROCESSSAVE					= 330;
	static final int PROCESSSAVEAS					= 340;
	static final int PROCESSPROPERTIES				= 350;
	static final int PROCESSHISTORY					= 360;
	static final int PROCESSCANCELEDIT				= 370;

	static final int ACTIVITYPROPERTIES				= 410;
	static final int ACTIVITYACTIVATE				= 420;
	static final int ACTIVITYDEACTIVATE				= 430;
	static final int ACTIVITYACCEPT					= 440;
	static final int ACTIVITYDECLINE				= 450;
	static final int ACTIVITYREASSIGN				= 460;
	static final int ACTIVITYSUBPROC				= 470;

	static final int TEMPLATENEW					= 510;
	static final int TEMPLATENEWFROM				= 520;
	static final int TEMPLATEEDIT					= 530;
	static final int TEMPLATECANCELEDIT				= 540;
	static final int TEMPLATESAVE					= 550;
	static final int TEMPLATECOPY					= 560;
	static final int TEMPLATEDELETE					= 570;
	static final int TEMPLATEPROPERTIES				= 580;
	static final int TEMPLATE_FROM_XPDL				= 590;
	static final int TEMPLATE_TO_XPDL				= 600;

	static final int TEMPLATE_FROM_BPEL				= 910;
	static final int TEMPLATE_TO_BPEL				= 920;

	static final int DOCCHECKIN						= 810;
	static final int DOCASSOC						= 820;
	static final int DOCSCAN						= 830;

	static final int HELP							= 700;
	static final int HELPCONTENTS					= 710;
	static final int HELPABOUT						= 720;

	static final int FLAGMB							= 1000;
	static final int GOTOPROCESS					= 1010;

	static final int TEMPLATE_DNLD_REMOTE           = 1020;
	static final int TEMPLATE_UPLD_REMOTE        	 = 1030;

	static final String TIPTEXT					= "tiptext";

	private static JApplet staticApplet;

	/**
	 * Stays an empty string unless init() runs under Netscape, where it becomes whatever ARCHIVE
	 * returns.
	 */
	private static String m_strArchive = new String();		// the archives used to instantiate the applet

	private boolean _initialized = false;
	private boolean _debug;

	// Launch arguments
	private int _debugInitialLevel = 0;

	private String _localeStr;

	private JFrame	_frame;
 	private JApplet _applet;


	private Object _commandObject;
	private Object _commandLock = new Object();

	private boolean bAppletRunning = false;
	private LocalInitializerThread initializerThread = null;
	protected Resources _resources;
	protected MessageCatalog msgCat;

    public IflowUIHelper _app;

    public String HelpCtxUrl= "";

    private boolean isAutoLoginDialog = true;
    private boolean isProcess = false;
    private boolean isEditing = false;

    public boolean isSaveValid = true;

    protected JToolBar toolbar;
    protected JButton _btnSave;
    protected JButton _btnCancelEdit;
    protected JButton _btnUserProf;
    protected JButton _btnProperties;
    protected JButton _btnViewGraph;
    protected JButton _btnViewDet;
    protected JButton _btnProcNew;
    protected JButton _btnLogo;
    protected JButton _btnPrint;
    protected JButton _btnZoomIn;
    protected JButton _btnZoomOut;
    protected JButton _btnIdentity;
    protected JButton _btnActivate;
    protected JButton _btnDeActivate;

	/**
	 * Initializes the applet
	 */
 	public IflowUI() {
        setName("IflowUI");
 	}

 	/**
 	 * init method
 	 */
 	public void init() {
    	Log.println(2, "IflowUI.init");
	    _frame = WindowUtil.getFrame(this);
   		_applet = this;
   		// staticApplet is shared by all instances, so the most recent init() sets it.
   		staticApplet = _applet;
   		_resources = new Resources(this);
        // register the applet with the local AppletList
        if(_applet != null) {
            // Registered as "Toolbar" in the same AppletList that pInitialize searches for "GPUI".
            AppletList.addApplet("Toolbar", _applet);
	    }

		getParameters();
		// The catalog must exist before initToolbar, which looks up every button label in it.
		msgCat = new MessageCatalog("com.belnonex.iflow.common.locale.DevMgrStrings");

		initToolbar();
        setBackground(Color.white);

		// The look and feel is applied last, so updateComponentTreeUI restyles the toolbar that
		// has already been built.
		setLookAndFeel();
  	}

	/**
	 * Synchronized because the running flag is written on the browser's thread and read on
	 * ShutDownThread.
	 */
	protected synchronized void setAppletRunning(boolean b) {
    	Log.println(2, "IflowUI.setAppletRunning: " + b);
		bAppletRunning = b;
	}
	protected synchronized boolean isAppletRunning() {
    	Log.println(2, "IflowUI.isAppletRunning");
   		return bAppletRunning;
   	}


    public boolean isEditing() {
        return isEditing;
    }


    /**
     * Starts the initialization once; pInitialize() is run in a
     * background thread. Further calls do nothing.
     */
	public synchronized void initialize() {
    	Log.println(2, "IflowUI.initialize");
   	    if (_initialized) {
            return;
        }
   	    if (initializerThread == null) {
	        initializerThread = new LocalInitializerThread();
			new Thread(initializerThread).start();
   	    }
   	}

	/**
	 * Waits for the graphical viewer applet, starts the command thread and
	 * creates the helper.
	 */
	protected void pInitialize() {
    	Log.println(2, "IflowUI.pInitialize");
   		// Polls the shared AppletList for the graphical viewer registered as "GPUI", checking
   		// every 2 s. The check comes before each sleep, so it gives up when waitCount reaches 61,
   		// after about 122 s. The loop then exits with gviewer still null and initialization goes
   		// on with it.
   		GraphicalView gviewer = (GraphicalView) AppletList.getApplet("GPUI");
   		int waitCount = 0;
   		while (gviewer == null) {
   			if(waitCount > 60) {
   				WindowUtil.errDlg(19005, "Please try again");
   				break;
   			}
   			try {
				waitCount++;
	    		Thread.sleep(2000);
       		} catch(Exception e) {
				Log.println(0, "IflowUI.pInitialize: " + e);
       			WindowUtil.errDlg(19004, e);
       		}
   			if (gviewer == null) {
   				gviewer = (GraphicalView) AppletList.getApplet("GPUI");
   			}
   		}
   		// Start the command thread here
   		startCommandThread();
	    _app = new IflowUIHelper(this);
	    _app.setGraphicalViewer(gviewer);

  		_app.setParentApplet(_applet);
  	    _app.setParentFrame(_frame);
	    // _initialized is set only after the helper is created and wired to the viewer, applet and
	    // frame.
	    _initialized = true;
    }
	/**
	 * Gets the parameters sent to the applet
	 */
	private void getParameters() {
    	Log.println(2, "IflowUI.getParameters");
   		String strResult;

		//The following is the retrieval of the
		//archives from which the applet was instantiated.
		try {
        	// ARCHIVE is read only under Netscape. Otherwise m_strArchive keeps its empty string.
        	if(WindowUtil.isUsingNetscape())
                m_strArchive = _applet.getParameter("ARCHIVE");
		}
		catch(Exception e) {
			Log.println(0, "IflowUI.getParameters: " + e);
			WindowUtil.errDlg(19005, e);
		}

		strResult = getParameter("DebugLevel");
		if(strResult != null) {
			try {
    		    // A non-numeric DebugLevel shows a dialog and leaves the initial level at 0 and
    		    // the log output level unchanged.
    		    _debugInitialLevel = Integer.parseInt(strResult);
        		Log.setOutputLevel(_debugInitialLevel);
      	  	}
        	catch(NumberFormatException e) {
				Log.println(0, "IflowUI.getParameters: " + e);
        		WindowUtil.errDlg(19005, e);
        	}
       	}

		strResult = getParameter("DebugFile");
		if(strResult != null)
		    Log.setOutputFile(strResult);

		/*
		 * For auto login
		 */
	    strResult = getParameter("AutoLoginDialog");
	    // Only the value "false", in any case, turns the auto-login dialog off. A missing or
	    // different value keeps it on.
	    if(strResult != null && strResult.equalsIgnoreCase("false")) {
	    	isAutoLoginDialog = false;
	    }
   	}

  	public static String getArchive() {
    	Log.println(2, "IflowUI.getArchive");
		return m_strArchive;
	}

	protected JButton addButton(JToolBar toolbar, String label, String image, String tip) {
    	Log.println(2, "IflowUI.addButton");
		// A space is appended to every label. The label text is also stored as the TIPTEXT client
		// property and as the tooltip.
		JButton  button = new JButton(
									  (label + " "),
									  new ImageIcon(_resources.getImage(image)));
		button.setMargin(new Insets(0, 0, 1, 0));
   		button.putClientProperty(TIPTEXT, tip);
    	button.setToolTipText(tip);
    	button.setBorderPainted(true);
    	button.setFocusPainted(false);
    	button.setRolloverEnabled(true);
    	button.addActionListener(this);
    	toolbar.add(button);

    	return button;
  	}

  	/**
   * Initializes the toolbar.
 */
	protected synchronized void initToolbar() {
    	Log.println(2, "IflowUI.initToolbar");

   		toolbar = new JToolBar();
   		toolbar.setBorderPainted(true);
   		toolbar.setMargin(new Insets(4, 4, 4, 4));
   		toolbar.setFloatable(false);
    	toolbar.setBackground(Color.white);


    /*
    * Activate and Deactivate start hidden.
    */
   	String button = "Save";
   	_btnSave = addButton(toolbar,
    		                   msgCat.getMsg(button),
    		                   "icon_save.gif",
    		                   msgCat.getMsg(button));

  		button = "Properties";
   	_btnProperties = addButton(toolbar,
    		                   msgCat.getMsg(button),
    		                   "icon_properties.gif",
    		                   msgCat.getMsg(button));

   		button = "Print";
   		_btnPrint = addButton(toolbar,
    		                   msgCat.getMsg(button),
    		                   "icon_print.gif",
    		                   msgCat.getMsg(button));

   		button = "Zoom In";
   		_btnZoomIn = addButton(toolbar,
    		                   msgCat.getMsg(button),
    		                   "icon_zoom_in.gif",
    		                   msgCat.getMsg(button));

   		button = "Zoom Out";
   		_btnZoomOut = addButton(toolbar,
    		                   msgCat.getMsg(button),
    		                   "icon_zoom_out.gif",
    		                   msgCat.getMsg(button));

  		button = "Original Size";
   		_btnIdentity = addButton(toolbar,
    		                   msgCat.getMsg(button),
    		                   "icon_actual_size.gif",
    		                   msgCat.getMsg(button));

     	button = "Activate";
  		_btnActivate = addButton(toolbar,
 		                   msgCat.getMsg(button),
  		                   "icon_activate.gif",
  		                   msgCat.getMsg(button));
        // Activate and Deactivate start hidden and appear only through setCommandEnabled.
        _btnActivate.setVisible(false);

     	button = "Deactivate";
  		_btnDeActivate = addButton(toolbar,
 		                   msgCat.getMsg(button),
  		                   "icon_deactivate.gif",
  		                   msgCat.getMsg(button));
  		_btnDeActivate.setVisible(false);

   		button = "Cancel Edit";
   		_btnCancelEdit = addButton(toolbar,
    		                   msgCat.getMsg(button),
    		                   "icon_cancel.gif",
    		                   msgCat.getMsg(button));

   		// place the toolbar in the applet
   	    getContentPane().setLayout(new BorderLayout());
  		getContentPane().add("North", toolbar);
   }

   	// Enables or shows the toolbar button that belongs to the command.
   	void setCommandEnabled(int command, boolean b) {
   		switch (command) {
   		case FLOWPRINT:
    		if(_btnPrint != null)
   			_btnPrint.setEnabled(b);
   			return;
   		case FLOWZOOMIN:
   			if(_btnZoomIn != null)
    			_btnZoomIn.setEnabled(b);
   			return;
   		case FLOWZOOMOUT:
   			if(_btnZoomOut != null)
    			_btnZoomOut.setEnabled(b);
   			return;
  		case FLOWIDENTITY:
   			if(_btnIdentity != null)
    			_btnIdentity.setEnabled(b);
   			return;
   		case ACTIVITYACTIVATE:
   			if(_btnActivate != null)
    			_btnActivate.setVisible(b);
   			return;
   		case ACTIVITYDEACTIVATE:
   			if(_btnDeActivate != null)
    			_btnDeActivate.setVisible(b);
   			return;
   		default:
   			return;
   		}
   	}

  	String getLocaleName() {
   		return _localeStr;
   	}

  	public static JApplet getStaticApplet() {
    	Log.println(2, "IflowUI.getStaticApplet");
   		return staticApplet;
   	}

  	public void actionPerformed(java.awt.event.ActionEvent event) {
    	Log.println(2, "IflowUI.actionPerformed" + event.getSource());
   	    Object object = event.getSource();

	   	if(object == _btnSave) {
        // Button_Save
           if(isProcess) {
              _app.saveProcess();
           }
           else {
              _app.saveTemplate();
           }

           // isSaveValid is a public flag read after the save call. While it is false, Save,
           // Cancel Edit and the editing state stay as they were and the applet remains open.
           if(isSaveValid) {
              _btnSave.setEnabled(false);
              _btnCancelEdit.setEnabled(false);
              isEditing = false;
              appletClosed();
           }
           return;
        }

	   	if(object == _btnProperties) {
	   		// Button_Properties
            if(isProcess)
                _app.displayProcessProp();
            else
                _app.displayTemplateProp();
	   	}
	   	else if(object == _btnCancelEdit) {
        // The helper's cancel runs only while editing. In display modes this button acts as Back
        // and just closes the applet.
        if(isEditing) {
    		   if(isProcess)
        			_app.cancelProcessEdit();
        		else
        			_app.cancelTemplateEdit();
       }

       _btnCancelEdit.setEnabled(false);
       isEditing = false;
       appletClosed();
       return;
	   	}
	   	else if(object == _btnPrint) {
        	_app.printing();
	   	}
	   	else if(object == _btnZoomIn) {
        	_app.ZoomIn();
	   	}
	   	else if(object == _btnZoomOut) {
        	_app.ZoomOut();
	   	}
	   	else if(object == _btnIdentity) {
        	_app.Identity();
	   	}
	   	else if(object == _btnActivate) {
        	// Activate and Deactivate hide themselves after use. setCommandEnabled shows them
        	// again.
        	_app.activateActivity();
    		_btnActivate.setVisible(false);
    	}
	   	else if(object == _btnDeActivate) {
    		_app.deactivateActivity();
        	_btnDeActivate.setVisible(false);
    	}
	   	else {
    		Log.println(0, "IflowUI.performCommand: unknown action");
        	WindowUtil.errDlg(19602, object.toString());
       }

   		// WorkArround!!
       super.repaint();
  	}

  	public void fromOtherApplet(MouseEvent me)	{
    		Log.println(2, "IflowUI.fromOtherApplet" + me);
  	}

    public void handleProperties() {
           if(isProcess)
               _app.displayProcessProp();
           else
               _app.displayTemplateProp();
    }


    public void handleSave() {
          if(isProcess) {
              _app.saveProcess();
          }
          else {
              _app.saveTemplate();
          }

          if(isSaveValid) {
              _btnSave.setEnabled(false);
              _btnCancelEdit.setEnabled(false);
              isEditing = false;
              appletClosed();
          }
    }

    public void handleCancel() {
          if(isEditing) {
              if(isProcess) {
                  _app.cancelProcessEdit();
              }
              else {
                  _app.cancelTemplateEdit();
              }
          }

          _btnCancelEdit.setEnabled(false);
          isEditing = false;
          appletClosed();
    }


    /**
     * Called by the browser or applet viewer when leaving the web page to stop the applet.
     * Under Netscape the shutdown is delayed in a separate thread and skipped
     * if the applet has been started again meanwhile; otherwise
     * {@link #doRealShutdown} is called directly.
     */
    public void stop() {
      	// The flag is cleared before the shutdown is scheduled. A ShutDownThread started below
      	// reads it after its delay.
      	Log.println(2, "IflowUI.stop");
        setAppletRunning(false);
        if(WindowUtil.isUsingNetscape())
            (new ShutDownThread(this)).start();
        else
     		doRealShutdown();
  	}

  	/**
  	 * Waits 1 s, stops the applet, drops the helper, then calls the page's JavaScript function
  	 * appletClosed with no arguments. Exceptions from any step are only logged.
  	 */
  	public void appletClosed() {
  	    Log.println(2, "IflowUI.appletClosed");

        try {
            Thread.sleep(1000);
  		    stop();
            _app = null;

            Log.println(2, "IflowUI.appletClosed: Calling JavaScript");
  		    JSObject win = JSObject.getWindow(this);
	        win.call("appletClosed",  null);
        }
        catch (Exception ex) {
            Log.println(0, "IflowUI.appletClosed: " + ex);
        }
   	}

  /**
   * Called by the browser or applet viewer when the applet page again becomes the current web page.
   * Starts the initialization if it has not been started yet.
   */
  public void start() {
      Log.println(2, "IflowUI.start");
      // Marked running before anything else, so a ShutDownThread still waiting from an earlier
      // stop() skips its shutdown.
      setAppletRunning(true);
      super.start();
      if(initializerThread == null)
          initialize();

      // On the first start, _app is still null because the helper is created on the initializer
      // thread. Commands are refreshed only on later starts.
      if(_app != null)
          _app.setCommands();
  }

    private static class ShutDownThread extends Thread {
        private final IflowUI outer;

        private ShutDownThread(final IflowUI outer) {
            this.outer = outer;
        }

        public void run() {
            Log.println(2, "IflowUI.ShutDownThread.run");
            try {
                Thread.sleep(15000);
            }
            catch(Exception e) {
                Log.println(0, "IflowUI.ShutDownThread: " + e);
                WindowUtil.errDlg(18832, e);
            }
            // The real shutdown is skipped if start() set the running flag again during the 15 s
            // wait.
            if(!outer.isAppletRunning()) {
                outer.doRealShutdown();
            }
        }
    }

    private void doRealShutdown() {
       	Log.println(2, "IflowUI.doRealShutdown");

        try {
        	if(_app != null) {
           		_app.shutDown();
	        }
  		}catch (Exception e) {
       		Log.println(0, "IflowUI.doRealShutdown: " + e);
       		WindowUtil.errDlg(18832, e);
   		}
    }

    /**
    * Starts the background thread used to run commands
    */
    protected synchronized void startCommandThread() {
        Log.println(2, "IflowUI.startCommandThread");
        Thread commandThread = new Thread(this);
        commandThread.start();
    }

    /**
     * Runs on the command thread. It polls _app every 500 ms because the initializer thread
     * creates the helper after starting this thread.
     */
    public void run() {
        Log.println(2, "IflowUI.run");
        int retryCount = 0;

        while (_app == null) {
            try {
                Thread.sleep(500);
                retryCount++;
            }catch (Exception ex) {
                Log.println(2, "IflowUI.run Error Initilizing applet.");
            }

            // The test comes after the increment, so the loop stops after 241 sleeps, about 120.5
            // s. After that, an error dialog replaces the initial command.
            if(retryCount > 240)
                break;
        }

        if(_app != null)
            executeInitialCommand();
        else
            WindowUtil.errDlg(19005, "Could not initialize applet, Please try again");
    }

    /**
     * Logs in first, then applies AppletCommand. Any exception here, including a failed login or
     * decryption, shows a dialog and closes the applet.
     */
    private void executeInitialCommand() {
    	Log.println(2, "IflowUI.executeInitialCommand");

        String hostName = getParameter("HostName");
        String userID = getParameter("UserID");
        String token = getParameter("Token");

        try {
            // A present Token is decrypted with TextEncrypter("DES") before login. A missing token
            // is passed to logIn as null.
            if(token != null) {
                TextEncrypter decrypter = new TextEncrypter("DES");
                token = decrypter.decrypt(token);
            }

            _app.logIn(userID,token,hostName);

            String appletCommand = getParameter("AppletCommand");

            // Without AppletCommand, only the login happens. Commands are matched ignoring case.
            // An unrecognized command that has a numeric ItemID does nothing further.
            if(appletCommand != null) {
                // user is requesting new template
                if(appletCommand.equalsIgnoreCase("NewTemplate")) {
                    isProcess = false;
                    isEditing = true;
                    Log.println(2, "IflowUI.run Editing new template");
                    _app.editNewTemplate();
                }
                else {
                    //Get item ID
                    String itemIDStr = getParameter("ItemID");

                    // Every command except NewTemplate needs ItemID. If it is missing or not
                    // numeric, Integer.parseInt throws, which closes the applet through the catch
                    // below.
                    int itemID = Integer.parseInt(itemIDStr);

                    // user is requesting edit of template
                    if(appletCommand.equalsIgnoreCase("EditTemplate")) {
                        isProcess = false;
                        isEditing = true;
                        _app.setCurrentPlan(itemID);
         			    _app.editTemplate();
                    } else if(appletCommand.equalsIgnoreCase("DisplayTemplate")) {
                        isProcess = false;
                        isEditing = false;

             		    // Display modes leave isEditing false, turn Save off and relabel Cancel
             		    // Edit as "Back " with the back icon. The trailing space matches the
             		    // labels made by addButton.
             		    _btnSave.setEnabled(false);
             		    _btnCancelEdit.setText("Back ");
				        _btnCancelEdit.setIcon(new ImageIcon(_resources.getImage("icon_back.gif")));
                        _app.setCurrentPlan(itemID);
        		    }
        		    // user is requesting edit of process
	   				else if(appletCommand.equalsIgnoreCase("EditProcess")) {
                        isProcess = true;
                        isEditing = true;
                        _app.setCurrentProcess(itemID);
                        _app.editProcess();
                    } else if(appletCommand.equalsIgnoreCase("DisplayProcess")) {
                        isProcess = true;
                        isEditing = false;

    			        _btnCancelEdit.setText("Back ");
				        _btnCancelEdit.setIcon(new ImageIcon(_resources.getImage("icon_back.gif")));
                        _btnSave.setEnabled(false);
        	            _app.setCurrentProcess(itemID);
                    }
                }
            }
       	}
        catch(Exception e) {
           	Log.println(0, "IflowUI.executeInitialCommand: " + e);
            WindowUtil.errDlg(19607, e);

            // Stop the Applet
            appletClosed();
        }
   	}

    /**
     * Runs pInitialize() when started in a background thread.
     */
    private class LocalInitializerThread implements Runnable {
		public void run() {
        	Log.println(2, "IflowUI.LocalInitializerThread.run");
    		pInitialize();
		}
	}

    /**
     * Returns object of IflowUIHelper class.
     */
    public IflowUIHelper getApp() {
        Log.println(2, "IflowUI.getApp");
   		return _app;
   	}

    /**
     * Sets object of IflowUIHelper class.
     * @param   App IflowUIHelper class object
     */
    public void setApp(IflowUIHelper App) {
        Log.println(2, "IflowUI.setApp");
   		_app = App;
   	}

    /**
     * Sets the initialize flag.
     * @param   state Initialize flag
     */
    public void setInitialized(boolean state) {
        Log.println(2, "IflowUI.setInitialized");
        _initialized = state;
    }

    /**
     * Returns applet object.
     * @return Applet object
     */
    public JApplet getApplet() {
        Log.println(2, "IflowUI.getApplet");
        return _applet;
    }

    /**
     * Returns frame object.
     * @return Frame object
     */
    public JFrame getFrame() {
        Log.println(2, "IflowUI.getFrame");
        return _frame;
    }

    /**
     * Set Look&Feel .
       When the method* setLookAndFeel() is called, the 'L&F' of this applet is changed
       to Look&Feel of OS
       ** update Component to select Look&Feel.
       This updating is done by last call of the staticmethod,  SwingUtilities.updateComponentTreeUI 
     */
    public void setLookAndFeel(){
		Log.println(2, "IflowUI.setLookAndFeel");
		try {
	 		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			SwingUtilities.updateComponentTreeUI (this);
		} catch(Exception e) {
			Log.println(0, "IflowUI.setLookAndFeel: " + e);
			WindowUtil.errDlg(18001, e);
		}
    }

    public void showHelpSection(String HelpCtx) {
        Log.println(2, "IflowUI.showHelpSection");

        try {
            // The help context is appended under help/devmgr/ and resolved against the code base.
            // For example, "a.html" becomes codebase + "help/devmgr/a.html", opened in a new
            // browser window.
            HelpCtxUrl = "help/devmgr/" + HelpCtx;

            // The help page is resolved relative to the code base.
            URL url = getCodeBase();
            URL helpURL = new URL(url, HelpCtxUrl);
            getAppletContext().showDocument(helpURL, "_blank");
        }
        catch(Exception e) {
            Log.println(0, "IflowUI.showHelpSection: " + e);
            WindowUtil.errDlg(18408, e);
        }
    }

}
