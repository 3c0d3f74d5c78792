package com.belnonex.iflow.common;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Class: DebugLog
 * This class is used to control the creation of log 
 * information by the various services,  managers and objects in the suite
 */

public class  DebugLog implements Serializable
{
	/**
	 * When false, every logging method returns before writing anything, whatever the level or
	 * module filter.
	 */
	public static boolean LOGActive = true;
    public static boolean TRACE_INF = false;

    /**
     * A message is written when the current level is greater than or equal to its severity. AUDIT
     * is -1, so it passes at any level of -1 or higher.
     */
    final public static int  INF   = 2;
    final public static int  WRN   = 1;
    final public static int  ERR   = 0;
    final public static int  AUDIT = -1;
    
    final public static String TWFServerLog = "IBPMServer.log";
    final public static String DBAdapterLog = "DBAdapter.log";
    final public static String SMTPAdapterLog = "SMTPAdapter.log";
    final public static String SMSAdapterLog = "SMSAdapter.log";
    final public static String SMSConnectorLog = "SMSConnector.log";
    final public static String DDFrameWorkAdapterLog = "DDFrameWorkAdapter.log";
    final public static String DIRAdapterLog = "DIRAdapter.log";
    final public static String DMSAdapterLog = "DMSAdapter.log";
    final public static String JSInterpreterLog = "JSInterpreter.log";
    
    private static String debugModuleName = null;
    private static String logName = null;
    private static int maxSize = 0;
    
    private String moduleName;
    private static PrintWriter outStream = 
        new PrintWriter(System.out, true);
    /**
     * Defaults to warnings, so INF messages are dropped unless the level is raised or the module
     * matches the debug module prefix.
     */
    private static int DBGLevel = WRN;
    /**
     * Holds 60 blanks, matching MAX_MODULE_NAME_LEN, and is used to pad module names.
     */
    private static String blankString = 
        "                                                            ";
    private static int MAX_MODULE_NAME_LEN = 60;
    private static FileOutputStream fout = null;
 	private long memorySummaryNest = 0;
 	private static final DOMSource ds = new DOMSource();
	private static Transformer transformer = null;
	private static StreamResult sr = null;
	
	/**
	 * The one lock shared by all writes and by stream replacement, so lines from different threads
	 * do not interleave.
	 */
	private static final Boolean syncObj = new Boolean(true);
	
    /**
     * Pads or cuts the name to exactly 60 characters so the message text lines up in the log. For
     * example, "Mgr" gets 57 blanks, then ": " is added. A null name throws here.
     */
    public DebugLog(String dbgModule)
    {
        if (dbgModule.length() < MAX_MODULE_NAME_LEN)
        {
            dbgModule += blankString.substring(dbgModule.length());
        }
        else
            dbgModule = dbgModule.substring(0,MAX_MODULE_NAME_LEN);
        moduleName = dbgModule+": ";
    }

    /**
     * Leaves moduleName null.
     */
    public DebugLog()
    {
    }
    
    /**
     * Logs the given message to log stream.
     * The message is added to the current log file.
     * @param	severity 	0 = error, 1 = warning, 2 = informational
     * @param	msg 		message to log
     */
    public void prn(int severity, String msg)
    {
        prnInt(moduleName, severity, msg, null, null, null);
    }

    /**
     * Logs the given message to log stream.
     * The message is added to the current log file.
     * @param	severity 	0 = error, 1 = warning, 2 = informational
     * @param	msg 		message to log
     */
    public void prn(int severity, String msg, String msg1)
    {
        prnInt(moduleName, severity, msg, msg1, null, null);
    }

    /**
     * Logs the given message to log stream.
     * The message is added to the current log file.
     * @param	severity 	0 = error, 1 = warning, 2 = informational
     * @param	msg 		message to log
     */
    public void prn(int severity, String msg, String msg1, String msg2)
    {
        prnInt(moduleName, severity, msg, msg1, msg2, null);
    }
    
    /**
     * Logs the given message to log stream.
     * The message is added to the current log file.
     * @param	severity 	0 = error, 1 = warning, 2 = informational
     * @param	msg 		message to log
     */
    public void prn(int severity, String msg, String msg1, 
    				String msg2, String msg3)
    {
        prnInt(moduleName, severity, msg, msg1, msg2, msg3);
    }
    
    /**
     * Logs the given message to log stream as informational.
     * The message is added to the current log file.
     * @param	msg 		message to log
     */
    public void prn(String msg)
    {
        prnInt(moduleName, INF, msg, null, null, null);
    }

    /**
     * Returns the exception it was given, so a caller can log and rethrow in one expression. Only
     * LOGActive is checked here, so the stack trace is written even when prnInt filters out the
     * ERR line.
     */
    public Exception prnEx(Exception e, String debugMsg)
    {
        if ( !DebugLog.LOGActive)
        	return e;
            
    	synchronized (DebugLog.syncObj)
        {
	        String timeInfo = ": TID="+Thread.currentThread().hashCode(); 
	        String errInfo = "ERR:";
	        // A null debugMsg is skipped by prnInt, giving " @() " followed by the exception text.
	        prnInt(moduleName, ERR, " @(", debugMsg,
	                ") ", e.toString());
	        // Runs under the same lock as prnInt, so the stack trace follows its header line. The
	        // lock is reentrant, so the nested prnInt call does not block.
	        e.printStackTrace(outStream);	        
	        outStream.println("");
	        outStream.flush();	        
        }
	    return e;
    }
    
    /**
     * Logs the given exception's stack backtrack, as well as the exception's toString.
     * The message is added to the current log file.
     * @param	e 			the exception.
     */
    public void prn(Exception e)
    {
        prnEx(e, null);
    }

    /**
     * Logs the given throwable's toString to log stream.
     * @param	severity 	0 = error, 1 = warning, 2 = informational
     * @param	e 			the throwable to log
     */
    public void prn(int severity, Throwable e) 
    {
      //if we're not going out to log, why do any work?
        if (DebugLog.DBGLevel < severity)
            return;
        prnInt(moduleName, severity, e.toString(), null, null, null);
    }

    public void prn(int severity, String debugMsg, Throwable e)
    {
        // if we're not going to log, why do any work?
    	if (DebugLog.DBGLevel < severity)
            return;        
            
        prnInt(moduleName, severity, debugMsg, e.toString(),
	            null, null);
    }

    
    /**
     * Logs the given system report to log stream.
     * The message is added to the current log file.
     * @param	severity 	0 = error, 1 = warning, 2 = informational
     * @param	ErrorCode 		report to log
     */
    public void prn(int severity, int ErrorCode) 
    {
        // The logged text is whatever ErrorMessage maps the code to. The level check happens in
        // prnInt.
        prnInt(moduleName, severity, 
                ErrorMessage.getErrorString(ErrorCode), null,null,null);
    }
    
    /**
     * Logs the given system report to log stream.
     * The variables are substituted for any number markers in the ErrorCode string.
     * The message is added to the current log file.
     * @param	severity 	0 = error, 1 = warning, 2 = informational
     * @param	ErrorCode 		report to log
     * @param	variable 	This may be a single string or a comma separated list of strings
     */
    public void prn(int severity, int ErrorCode, String variable) 
    {
        // The exception is built only to format the message text. It is never thrown.
        ServerOperationFailed sof 
    		= new ServerOperationFailed(ErrorCode, variable);
    	prnInt(moduleName, severity, sof.getMessage(), null,null,null);
    }

    /**
     * Logs the given system report to log stream.
     * The variables are substituted for any number markers in the ErrorCode string.
     * The message is added to the current log file.
     * @param	severity 	0 = error, 1 = warning, 2 = informational
     * @param	ErrorCode 		report to log
     * @param	e 				data source for the substitution values
     */
    public void prn(int severity, int ErrorCode, Throwable e) 
    {
        ServerOperationFailed sof 
			= new ServerOperationFailed(ErrorCode, e);
        prnInt(moduleName, severity, sof.getMessage(), null,null,null);
    }

    public void prn(int severity, int ErrorCode, String variable, 
    				Throwable e) 
    {
        ServerOperationFailed sof 
			= new ServerOperationFailed(ErrorCode, e);
        // Parameter 0 is set from the caller's string after construction, so the message carries
        // it rather than a value taken from e.
        sof.setParam(0, variable);
        prnInt(moduleName, severity, sof.getMessage(), null,null,null);
    }

    /**
     * Logs the given message to log stream.
     * The message is added to the current log file.
     * @param	severity 	0 = error, 1 = warning, 2 = informational
     * @param	msg 		message to log
     */
    public void prn(int severity, long objectID, String msg)
    {
        prn(moduleName, objectID, severity, msg);
    }

    /**
     * Logs the given message to log stream.
     * The message is added to the current log file.
     * @param	severity 	0 = error, 1 = warning, 2 = informational
     * @param	msg 		message to log
     */
    public static final void prn(String moduleName, long objectID, int severity, String msg)
    {
    	// Produces lines such as "ObjectID:42: msg" after the module name.
    	prnInt(moduleName, 
    			severity, 
    			"ObjectID:", 
    			Long.toString(objectID), 
    			": ", 
    			msg);
    }
  /**
   * Sets the logging outStream
    * @param  FileName log file to append to, or null for standard output
    * @param  Recycle whether the log file is archived once it exceeds the recycle size
    */
    public void  setOutput(String FileName, boolean Recycle) throws IOException
    {
    	// Stream replacement happens under the write lock, so no thread writes to a closed stream
    	// during the switch.
    	synchronized (DebugLog.syncObj)
        {
	    	if (Recycle)
	    	{
	        	// The recycle size is multiplied by 1000, for example 500 becomes 500000 bytes.
	        	// When Recycle is false, any earlier maxSize stays in effect.
	        	DebugLog.maxSize = 
	            SystemEnvironment.vLogFileRecycleSize *1000;
	    	}
	        // This only sets TRACE_INF. It never clears it.
	        if (DebugLog.DBGLevel >= DebugLog.INF)
	        {
	            DebugLog.TRACE_INF = true;
	        }
	        if (FileName!=null)
	        {
	            // Asking again for the current file keeps the open stream, and it also skips the
	            // old-log cleanup below.
	            if (FileName.equals(DebugLog.logName))
	                return;
	        		if (DebugLog.fout != null)
	                    	       fout.close(); 
                    
	            DebugLog.fout = new FileOutputStream(FileName, true);
	            DebugLog.outStream = new PrintWriter(fout,true);
	        }
	        else
	            DebugLog.outStream = new PrintWriter(System.out, true);
	        
	        // The previous log file is deleted only if it is empty. This runs after the switch, so
	        // the old stream is already closed when it is a file.
	        if (logName!=null)
	        {
	            File oldLog = new File(logName);
	            if (oldLog.length() <= 0)
	            	oldLog.delete();
	        }
	        DebugLog.logName = FileName;
        }
    }
    
    /**
     * Sets the logging output level
     * @param  int logging level, as per levels defined in DebugLog
     */
    public static void setOutputLevel(int level)
    {
        // Keeps TRACE_INF in step with the level: true exactly when INF messages pass.
        DebugLog.DBGLevel = level;
        if (DebugLog.DBGLevel >= DebugLog.INF)
        {
            DebugLog.TRACE_INF = true;
        }
        else
        {
            DebugLog.TRACE_INF = false;
        }
    }

    /**
     * Gets the logging output level
     * @return int level
     */
    public static int getOutputLevel()
    {
        return DebugLog.DBGLevel;
    }
    
    /**
     * sets the logging output level
     * @param int level
     */
    public static void setDebugLevel(int level, String name, String adapter)
    {
        // Modules whose padded name starts with this prefix are logged at every severity,
        // regardless of DBGLevel.
        DebugLog.debugModuleName = name;
        // At INF or above, only TRACE_INF is set and DBGLevel is left unchanged. Below INF, both
        // are updated through setOutputLevel.
        if (level >= DebugLog.INF)
        {
            DebugLog.TRACE_INF = true;
        }
        else
    		setOutputLevel(level);
       
    }
    
    /**
     * Does the work of logging the actual message
     * to the log stream.
     * The message is added to the current log file.
     * The following are written to the log file
     * 	string representation of message severity
     * 	"Name of the Module"
     * 	the message
     * 	up to three optional further message parts
     * Errors and audit messages are also written to standard output.
     * @param	moduleName 	System module sending message
     * @param	severity 	-1 = audit, 0 = error, 1 = warning, 2 = informational
     * @param	msg1 		First part of message
     * @param	msg2 		Optional second part of message
     * @param	msg3 		Optional third part of message
     * @param	msg4 		Optional fourth part of message
     */
    private static final void prnInt(String moduleName, int severity, String msg1,
                String msg2,
                String msg3,
                String msg4)
    {
    	// A message is written if its severity is within the level or its module matches the debug
    	// prefix.
    	if ( !DebugLog.LOGActive)
    		return;
        // if we're not going to log, why do any work?
        if ((DebugLog.DBGLevel >= severity) 
                || ((DebugLog.debugModuleName!=null) && (moduleName!=null)
                        && moduleName.startsWith(DebugLog.debugModuleName)))
        {
        	synchronized (DebugLog.syncObj)
		    {
	            String severityMsg = null;
	            // Any severity other than -1, 0 or 1 is labelled INF.
	            if (severity == DebugLog.AUDIT)
	                severityMsg = "AUDIT:";
                else if (severity == DebugLog.ERR)
                    severityMsg = "ERR:";
                else if (severity == DebugLog.WRN)
                    severityMsg = "WRN:";
                else
                    severityMsg = "INF:";
                // The thread's hash code only tells lines from different threads apart. It is not
                // a thread id.
                String timeInfo = ": TID="+Thread.currentThread().hashCode();
                //always trim on log write time.
                chkRecycleSize();
	            // always print to specified log file
	            outStream.print(severityMsg);
	            outStream.print(new Date().toString());
	            outStream.print(timeInfo);
		        outStream.print(": ");
		        outStream.print(moduleName);

                outStream.print(msg1);
                if (msg2 != null)
                    outStream.print(msg2);
                if (msg3 != null)
                    outStream.print(msg3);
                if (msg4 != null)
                    outStream.print(msg4);
		        
                outStream.println();
			    // ERR and AUDIT are also echoed to standard output. When the log stream is itself
			    // standard output, they appear twice.
			    if (severity < WRN)
	            {
                    System.out.print(severityMsg);
			        System.out.print(new Date().toString());
			        System.out.print(timeInfo);
			        System.out.print(": ");
			        System.out.print(moduleName);
                    System.out.print(msg1);
                    if (msg2 != null)
                        System.out.print(msg2);
                    if (msg3 != null)
                        System.out.print(msg3);
                    if (msg4 != null)
                        System.out.print(msg4);			        
			        System.out.println();
	            }
		    }                
        }
    }

    /**
     * Checks the current size of the log file against the max size
     * of what it can be before a recycle is required.
     */
    private static void chkRecycleSize()
    {
        // A maxSize of zero or less turns recycling off, and so does logging to standard output.
        if (maxSize <= 0)
            return;
        if (logName == null)
            return;
        File currLog = new File(logName);
        // The size is checked before each write, so the line that triggers recycling lands in the
        // fresh file.
        if (currLog.length() > maxSize)
        {
            try
            {
                String typeName = "";
                String fileName = logName;
                // Example: "IBPMServer.log" is archived as "IBPMServer_<stamp>.log".
                String timeStamp = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
                													DateFormat.LONG).format(new Date());
                // ':', '/' and ' ' are replaced because they can appear in the formatted date but
                // not in file names.
                timeStamp = "_"+timeStamp.replace(':','_').replace('/','_').replace(' ','_');
                int typeLoc = logName.lastIndexOf(".");
                // Only a dot after the first character counts as an extension. A name without one
                // gets the stamp appended at the end.
                if (typeLoc > 0)
                {
                    typeName = logName.substring(typeLoc);
                    fileName = logName.substring(0,typeLoc);
                }
                DebugLog.outStream.close();
                File archive = new File(fileName+timeStamp+typeName);
                // The result of the rename is ignored. The file is reopened in append mode either
                // way.
                currLog.renameTo(archive);
                DebugLog.fout = new FileOutputStream(logName, true);
                DebugLog.outStream = new PrintWriter(fout, true);
            }
            catch (Exception e)
            {
                // Recycle failures are reported only on standard output, so this never goes
                // through the logger itself.
                System.out.println("Exception during log recycle: "+e);
            }
        }
    }

    ///////////////////////////////////////////////////////////////
    ///// routines for logging xml documents
    
    /**
     * Logs the given message and XML document to log stream.
     * The message is added to the current log file.
     * @param	severity 	0 = error, 1 = warning, 2 = informational
     * @param	msg 		message to log
     * @param	doc 		XML document to log
     */
    public void prn(int severity, String msg, Document doc) 
    {
       // Uses the same level and module filter as plain messages.
       prnXml(moduleName, 
        		severity, 
        		msg, 
                doc);
    }

    /**
     * Does the work of logging the message followed by the
     * serialized XML document to the log stream.
     * The message is added to the current log file.
     * Errors and audit messages are also written to standard output.
     * Any failure while logging is itself logged as an exception.
     * @param	moduleName 	System module sending message
     * @param	severity 	-1 = audit, 0 = error, 1 = warning, 2 = informational
     * @param	msg 		Optional message
     * @param	doc 		XML document to log
     */
    private final void prnXml(String moduleName, 
			        		int severity, 
			        		String msg,
			        		Document doc) 
	{
		// Any failure, including in the XML transform, is logged as an exception with its stack
		// trace.
		try
		{
			if ( !DebugLog.LOGActive)
				return;

			// if we're not going to log, why do any work?
	        if ((DebugLog.DBGLevel >= severity) 
	                || ((DebugLog.debugModuleName!=null) && (moduleName!=null)
	                        && moduleName.startsWith(DebugLog.debugModuleName)))
	        {
	        	// The DOMSource and StreamResult are static and shared, so they are used only
	        	// inside the lock.
	        	synchronized (DebugLog.syncObj)
			    {
		            String severityMsg = null;
                    if (severity == DebugLog.AUDIT)
                        severityMsg = "AUDIT:";
                    else if (severity == DebugLog.ERR)
                        severityMsg = "ERR:";
                    else if (severity == DebugLog.WRN)
                        severityMsg = "WRN:";
                    else
                        severityMsg = "INF:";
		            String timeInfo = ": TID="+Thread.currentThread().hashCode(); 
                    //always trim on log write time.
                    chkRecycleSize();
		            // always print to specified log file
		            outStream.print(severityMsg);
		            outStream.print(new Date().toString());
		            outStream.print(timeInfo);
			        outStream.print(": ");
			        outStream.print(moduleName);
			        
		            if (msg != null)
		                outStream.print(msg);
		            
				    outStream.println(":");
				    
			      	// The same source is transformed twice, to the log and then to standard
			      	// output, without being reset.
			      	ds.setNode(doc);
			        sr = new StreamResult(outStream);
			        // A new identity transformer is created on each call. It writes the document
			        // unchanged.
			        transformer = TransformerFactory.newInstance().newTransformer(); 		
			        transformer.transform(ds, sr);    
				    outStream.println();
				    // As in prnInt, ERR and AUDIT documents are also written to standard output.
				    if (severity < WRN)
		            {
                        System.out.print(severityMsg);
				        System.out.print(new Date().toString());
				        System.out.print(timeInfo);
				        System.out.print(": ");
				        System.out.print(moduleName);
	                    if (msg != null)
	                        System.out.print(msg);
	                    
				        System.out.println(":");
				        sr = new StreamResult(System.out);
				        transformer.transform(ds, sr);
				        System.out.println();
		            }
			    }                
	        }
	    }
	    catch (Exception e)
	    {
	       prn(e);   
	    }
	
	  }
}
