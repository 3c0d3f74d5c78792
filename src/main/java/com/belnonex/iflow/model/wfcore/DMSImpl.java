package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.common.exceptions.IflowException;
import com.belnonex.iflow.dmsadapter.dataobjects.Entity;
import com.belnonex.iflow.dmsadapter.dataobjects.EntityTypeEnum;
import com.belnonex.iflow.model.util.DMSException;
import com.belnonex.iflow.model.util.Log;
import com.belnonex.iflow.model.util.ModelInternalException;
import com.belnonex.iflow.model.util.WFInternalException;
import com.belnonex.iflow.model.wfadapter.DMSObject;
import com.belnonex.iflow.model.wfadapter.DocRepository;
import com.belnonex.iflow.model.wfadapter.Document;
import com.belnonex.iflow.model.wfadaptercore.DocRepositoryImpl;
import com.belnonex.iflow.model.workflow.DMS;
import com.belnonex.iflow.model.workflow.DMSEntityValue;
import com.belnonex.iflow.model.workflow.WFSession;

import java.io.File;

/**
 * This class provides the client side interface to the Entity Documents
 * handler on the server side.
 */
public  class DMSImpl implements DMS
{    
	/** Number which is used as default specifier value. */
	private  long _id = -1;

	/** The user name. */
	private String _user;

	/** The URL of the remote DMS repository root. */
	private String _readURL;
	
	private  String _writeURL;

	/** The password. */
	private  String _password;

	/** Interface of the server side document handler. */
	private DmsServiceProxy _dso;
	
	private String UNIX_pathSeparator = "/";
	private WFSession wfs = null;
	private String serverName = null;

    /** Constructs a new DMSImpl object. */
    DMSImpl (DmsServiceProxy __dso, String __user, String __password)
        	throws DMSException, ModelInternalException
	{
		// The fields are assigned before the remote calls, so they stay set even when initialize
		// throws.
		initialize(__dso, __user, __password);
    }
    
    /** Constructs a new DMSImpl object. */
    public DMSImpl (WFSession _proxy, String __user, String __password)
        	throws WFInternalException, DMSException, ModelInternalException
	{
		// The session must be a WFSessionImpl or this cast throws. Only this constructor sets wfs,
		// which getUserAgent and getServerName need.
		initialize (((WFSessionImpl)_proxy).getDMS(), __user, __password);
		wfs = _proxy;
    }

	/**
	 * Leaves _dso null, so checkIn, checkInNew and checkOut fail with 18423 on this instance.
	 */
	public DMSImpl() {
	}

	/** Get user.
     *@return The user name.
     *
     */
    public String getUser()
    {
    	Log.println(2, "DMSImpl.getUser");
        return _user;
    }


    /** Get FTP login name.
     *@return always an empty string.
     *
     */
    public String getFTPuser()
    {
    	Log.println(2, "DMSImpl.getFTPuser");
        return "";
    }

	private boolean isFolder(String path) {
    	Log.println(2, "DMSImpl.isFolder");
		// Only a trailing '/' marks a folder; a path ending in '\\' counts as a document.
		return path.endsWith("/");
	}
	
    /** Check in. */
    public  void checkIn (DMSObject dmsObject)
        	throws ModelInternalException, DMSException
    {
    	Log.println(2, "DMSImpl.checkIn");
        
        // Check session state.
        if (_dso == null) {
            // The session is checked before the argument, so a null object with no session reports
            // 18423.
            ModelInternalException sof = new ModelInternalException (18423, "not found");
            Log.println(0, "DMSImpl.checkIn: " + sof);
            throw sof;
        }
        
        // Check parameter.
        if (dmsObject == null) {
            ModelInternalException sof = new ModelInternalException (19508, "Invalid DMSObject. " + dmsObject);
            Log.println(0, "DMSImpl.checkIn: " + sof);
            throw sof;
        }
        
		DocRepository docRepos = new DocRepositoryImpl (this);
		// The object must be a Document, or this cast throws ClassCastException.
		docRepos.checkIn (((Document)dmsObject).getPath());
     }


    /** Get read location.
     *@return The URL of from which the client can read the file.
     *
     */
    public String getReadURL()
    {
    	Log.println(2, "DMSImpl.getReadURL");
        return _readURL;
    }


    /** Get write location.
     *@return The URL of the directory to which the client can write,
     * (passing the full path below this URL)
     */
    public String getWriteURL()
    {
    	Log.println(2, "DMSImpl.getWriteURL");
        return _writeURL;
    }


    /** Get the password.
     *@return the password
     *
     */
    public String getPassword()
    {
    	Log.println(2, "DMSImpl.getPassword");
        return _password;
    }

    /** Get FTP login password.
     *@return always an empty string.
     *
     */
    public String getFTPpassword()
    {
    	Log.println(2, "DMSImpl.getFTPpassword");
        return "";
    }

    /** Check in new.
     * Checks in a file that does not yet exist in the repository.
     * @param dmsObject - The item to check in
     * @param override - Specifies whether an existing file on the server side should be overwritten
     */
    public void checkInNew (DMSObject dmsObject,boolean override)throws ModelInternalException, DMSException
    {
    	Log.println(2, "DMSImpl.checkInNew");
        
        // Check session state.
        if (_dso == null) {
            ModelInternalException sof = new ModelInternalException (18423, "not found");
            Log.println(0, "DMSImpl.checkInNew: " + sof);
            throw sof;
        }
        
        // Check parameter.
        if (dmsObject == null) {
            ModelInternalException sof = new ModelInternalException (19508, "Invalid DMSObject: " + dmsObject);
            Log.println(0, "DMSImpl.checkInNew: " + sof);
            throw sof;
        }
        
		DocRepository docRepos = new DocRepositoryImpl (this);
		// Unlike checkIn, this uses only the DMSObject interface, so no Document cast is needed.
		docRepos.checkInNew (dmsObject.getName(), dmsObject.getPath(),override );
    }

    /**
     * Opens the indicated folder and creates a list of the
     * folder's contents so that the references to files,
     * subdirectories and subfolders can be retrieved from it.
     */
    public  DMSEntityValue getFolderContents (String pathName)
        	throws DMSException, ModelInternalException
    {
    	Log.println(2, "DMSImpl.getFolderContents");
    	DMSEntityValueImpl ev = null;
    	
        // Check parameter.
        if (pathName == null) {
            ModelInternalException sof = new ModelInternalException (19508, "Invalid path: " + pathName);
            Log.println(0, "DMSImpl.getFolderContents: " + sof);
            throw sof;
        }
        
        // Empty and null paths fail with different codes: 18437 here and 19508 above.
        if (pathName.equalsIgnoreCase("")) {
            ModelInternalException sof = new ModelInternalException (18437, "not found");
            Log.println(0, "DMSImpl.getFolderContents: " + sof);
            throw sof;
        }
        
        // isDMSPath asks the server for the root list, so its failures surface here as
        // ModelInternalException, outside the try below.
        if (!isDMSPath(pathName)) {
        	ModelInternalException sof = new ModelInternalException (18444);
        	Log.println(0, "DMSImpl.getFolderContents: " + sof);
        	throw sof;
        }
        
        try {
        	// get the folder list
        	Entity[] list = _dso.getDocuments(pathName);
            
        	// create an EntityValues wrapper
        	ev = new DMSEntityValueImpl(list);
        }
        catch (Exception t) {
        	// An IflowException is wrapped with its own code kept; anything else becomes 18403.
        	if(t instanceof IflowException)
    	        	throw new DMSException (t);
            else {
            	Log.println(0, "DMSImpl.getFolderContents: " + t);
            	throw new DMSException (18403, t);
        	}
        }            
        
        return ev;
    }

	/** Check out. */
    public  DMSEntityValue checkOut (String pathName, boolean ifNewer)
        	throws ModelInternalException, DMSException
    {
		Log.println(2, "DMSImpl.checkOut");
		// Check session state.
		if (_dso == null) {
		    ModelInternalException sof = new ModelInternalException (18423, "not found");
		    Log.println(0, "DMSImpl.checkOut: " + sof);
		    throw sof;
		}
        
		// Check parameter.
		if (pathName == null) {
		    ModelInternalException sof = new ModelInternalException (19508, "Invalid path name. " + pathName);
		    Log.println(0, "DMSImpl.checkOut: " + sof);
		    throw sof;
		}
			
		// Any path ending in '/' returns the root list, not that folder's contents.
		if (isFolder(pathName)) {
			// A folder path returns the root folders
			return getRootFolderContents(ifNewer);
		} else {
		    return checkOutDocument(pathName, ifNewer);
		}
    }
    
    public DMSEntityValue getRootFolderContents(boolean ifNewer) throws DMSException, ModelInternalException {
		Log.println(2, "DMSImpl.getRootFolderContents");
    	try {
    		// Get the list of root folders, removing A and B (floppy disks)
        	int count = 0;
        	// The first pass counts and the second fills, so the array has no null slots. Example:
        	// roots {"A:\\", "C:\\", "D:\\"} give 2 entries.
        	String[] roots = _dso.getRootDirectories();
    		for (int i = 0; i < roots.length; i++) {
    			// The match is exact and case-sensitive, so "a:\\" or "A:" is kept.
    			if (!roots[i].equals("A:\\") && !roots[i].equals("B:\\")) {
    				count++;
    			}
    		}
        	Entity[] list = new Entity[count];
        	int listIndex = 0;
    		for (int i = 0; i < roots.length; i++) {
    			if (!roots[i].equals("A:\\") && !roots[i].equals("B:\\")) {
    				list[listIndex++] = new Entity(EntityTypeEnum.eteDIR, roots[i]);
    			}
    		}
           
        	// create an EntityValues wrapper
        	DMSEntityValueImpl ev = new DMSEntityValueImpl(list);
        	return ev;
    	} catch (Exception t) {
        	Log.println(0, "DMSImpl.getRootFolderContents: " + t);
    		if(t instanceof IflowException) {
            	throw new DMSException(t);
    		} else {
            	throw new DMSException(18404, t);
    		}
    	}
    }
    
    public String[] getRootFolderNames() throws ModelInternalException {
		Log.println(2, "DMSImpl.getRootFolderContentsNames");
    	try {
    		String[] roots = _dso.getRootDirectories();
    		// Unlike getRootFolderContents, A: and B: are not filtered out here.
    		return roots;
    	} catch (Exception t) {
        	Log.println(0, "DMSImpl.getRootFolderNames: " + t);
    		if(t instanceof IflowException) {
            	throw new ModelInternalException(t);
    		} else {
            	throw new ModelInternalException(18404, t);
    		}
    	}   	
    }

    /**
     * Helper for checkOut(). This method is used if the path is a file and not a folder.
     */
	private  DMSEntityValue checkOutDocument (String pathName, boolean ifNewer)
		throws DMSException, ModelInternalException
    {
    	Log.println(2, "DMSImpl.checkOutDocument");
		DocRepository docRepos = new DocRepositoryImpl (this);
		File clientFile = docRepos.checkOut (pathName, ifNewer);
			
		DMSEntityValueImpl ev = new DMSEntityValueImpl(clientFile.getPath(), -1);
		ev.getNames(); // cache names
		ev.getTypes(); // and types
		return ev;
    }

    /**
     * Private method to initialize local data member with the DMS location info.
     * @param __dso The interface to the Entity DocService handler.
     * @param __user The user name.
     * @param __password The password.
     */
    private  void initialize (DmsServiceProxy __dso, String __user, String __password)
        	throws DMSException, ModelInternalException
    {
    	Log.println(2, "DMSImpl.initialize");
    	// Intitialize integer for error checking during exception stage
    	int errorCode = 18426;
    	// Get the location where the client can read the remote files
        try {
        	// initialize instance data
			_dso = __dso;
	        _user = __user;
		    _password = __password;
			// A failure here reports 18426.
			_readURL = _dso.getReadDirectory();
			// Update integer for error checking during exception stage
			errorCode = 18427;
			// errorCode was raised to 18427 just before, so a write-directory failure is told
			// apart from a read-directory failure.
			_writeURL = _dso.getWriteDirectory();
        }
        catch (Exception t) {
        	Log.println(0, "DMSImpl.initialize: " + t);
            if(t instanceof IflowException)
                throw new DMSException(t);
            else
                throw new DMSException(errorCode, t);
    	}
	}

    /** Rebuilds the path, keeping '/' as separator. */
    private String pathToNT (String arg) throws ModelInternalException
    {
        Log.println(2, "DMSImpl.pathToNT");
        int start=0, end=0;
		StringBuffer strBuf = new StringBuffer();
		while (true){
			end = arg.indexOf(UNIX_pathSeparator, start);
			if (end==-1){
				strBuf.append(arg.substring(start));
				break;
			}
			else{
				strBuf.append(arg.substring(start, end));
				strBuf.append("/");
			}
			start = end + 1;
		}
		
		return strBuf.toString();
	}
    
	public DMSEntityValue getUserFolderContents(String userId) throws DMSException, ModelInternalException {
		Log.println(2, "DMSImpl.getUserFolderContents");
    	// A null userId throws 19508 without a message and without logging.
    	if (userId == null) {
            // Invalid parameter.
            throw new ModelInternalException (19508);
		}
    
    	try {
    		// Get the list of user folders
    		String[] userDir = _dso.getUserDirectories(userId);
    		
    		// No folders gives null rather than an empty value, so callers must check.
    		if (userDir == null || userDir.length == 0 ) {
        		return null;
    		}
       
        	Entity[] list = new Entity[userDir.length];

        	for (int i=0; i < userDir.length; i++) {
        		list[i] = new Entity(EntityTypeEnum.eteDIR, userDir[i]);
        	}
           
        	// create an EntityValues wrapper
        	DMSEntityValueImpl ev = new DMSEntityValueImpl(list);
        	return ev;
    	} catch (Exception t) {
        	Log.println(0, "DMSImpl.getUserFolderContents: " + t);
    		if( t instanceof IflowException) {
            	throw new DMSException(t);
    		} else {
            	throw new DMSException(19612, t);
    		}
    	}
	}
	
	public UserAgentProxy getUserAgent() throws ModelInternalException {
		return ((WFSessionImpl)wfs).getUserAgent();
	}
	
	public String getServerName() {
		return ((WFSessionImpl)wfs).getServerName();
	}

	/**
	 * Returns the file / folder separator for the given directory,
	 * or an empty string for a null or empty directory.
	 * 
	 * @param getDirectory
	 * @return the separator
	 */
	private static String getFileSeparator(String getDirectory){
        if (getDirectory == null || getDirectory.length() == 0){
			return "";
        }
		
		String dfs = "/";
		if (getDirectory.toUpperCase().indexOf("HTTP://") != -1 || getDirectory.toUpperCase().indexOf("HTTPS://") != -1){
            // Reference is an HTTP (e.g. WebDAV folder)
            // Paths are always separated with a /  regardless of platform
            dfs = "/";
        } 
		
		return dfs;
	}
	
	
	
	/**
	 * Checks whether the path lies in one of the root directories of the DMS service.
	 * The check is a simple substring search and may yield false results.
	 * 
	 * @param path the path to check
	 * 
	 * @return true if the path contains one of the root folders
	 * 
	 * @throws ModelInternalException 
	 */
	private boolean isDMSPath(String path) throws ModelInternalException {
		boolean isDMSPath = false;
		
		String dfs = "/";
		
		//the path name must end in a '/'.
		if (!path.endsWith(dfs)){
			// Both sides end in '/', so root "/data" does not match "/database/".
			path = path.concat(dfs);
		}
		
		// convert all '\\' separators to '/'
		path = path.replace('\\', '/');
		// Makes a server round trip on every check.
		String[] rootFolders = getRootFolderNames();
		
		for (int i=0;i < rootFolders.length;i++){
			
			String rootFolderPath = rootFolders[i];
			// convert all '\\' separators to '/'
			rootFolderPath = rootFolderPath.replace('\\', '/');
			
			// the path name must end in a '/'.
			if (!rootFolderPath.endsWith(dfs)){
				rootFolderPath = rootFolderPath.concat(dfs);
			}
			
			// is it in the rootFolder
			if (path.indexOf(rootFolderPath) > -1){
				isDMSPath = true;
				break;
			}
		}
		
		return isDMSPath;
	}
}
