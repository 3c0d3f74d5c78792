package com.belnonex.iflow.server.impl.jsextension;

import com.belnonex.iflow.common.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script-visible cache of parsed config XML files, keyed by file name, bounded by an MRU list
 * whose head is the most recent entry.
 */
public class JSXMLObjCache extends ScriptableObject {

    private HashMap fileCache;
    private LinkedList mruList;
    private DebugLog dLog;

    // default max depth of Most Recently Used list
    private static final int MRU_CACHE_MAX_SIZE = 5;

    // Minimum frequency in seconds which determines how often to check for file modification
    // set to 0 to ignore this time, and instead check for file mod every access of the file.
    private static int fileModCheckFrequencySecs = 60;      // Check every 60 seconds
    /**
     * Static, so one setMaxMruSize call changes the bound for every instance.
     */
    private static int maxMruDepth = MRU_CACHE_MAX_SIZE;    // How many entries in the MRU cache

    /**
     * Must be set through setSysProperties before construction, since the constructor reads
     * DDAdapterHost from it.
     */
    private static Properties sysProp = new Properties();

    private boolean iFlowConfigFilesAreOnThisMachine = true;   // flag to indicate whether or not to use Disk IO or HTTP to
                                                       // read config xml files.

    public JSXMLObjCache () {

       dLog = new DebugLog("JSXMLObjCache");
       fileCache = new HashMap();
       mruList = new LinkedList();

       // Check if DMS is running on the same host as iFlow Engine - if not then Config Files are loaded by HTTP not file op
       dLog.prn("JSXMLObjCache()");
       try {                  	           
           String hostname = InetAddress.getLocalHost().getHostName();
           String dmsAdptrHost = sysProp.getProperty("DDAdapterHost");
           // Without a DDAdapterHost property, files are read from local disk; the host comparison
           // ignores case.
           if (dmsAdptrHost != null && !dmsAdptrHost.equalsIgnoreCase(hostname)) {
               dLog.prn("JSXMLObjCache() DMS running on different Host! host name ="+hostname+" DMS host name ="+dmsAdptrHost);
               iFlowConfigFilesAreOnThisMachine = false;
           }
       } catch (UnknownHostException netEx) {
           dLog.prnEx(netEx,"JSXMLObjCache: Unable to get local hostname");
       }
    } // end constructor

    /**
     * use this function to control the number of entries in the Most Recently Used (MRU) list
     * Note: this resets the limit immediately - so any entries above the limit will be dropped.
     * This is also a static so will affect the cache limit for all JSXMLObjCache objects.
     * @param maxSize
     */
    public void setMaxMruSize(int maxSize) {
        // Non-positive sizes are ignored; shrinking evicts from the tail so map and list stay in
        // step.
        if (maxSize > 0) {
            while (maxSize < mruList.size()) {
                String s = (String)mruList.removeLast();
                fileCache.remove(s);
            }
            JSXMLObjCache.maxMruDepth = maxSize;
        }
    }

    public int getMaxMruSize() {
        return maxMruDepth;
    }

    public String jsFunction_getConfigXMLData(String fileName, String xpath) throws Exception {

       dLog.prn("JSXMLObjCache.jsFunction_getConfigXMLData()");

       try {
            FileCacheEntry ent = this.findInCache(fileName);

            // On a miss the file is loaded before insertion, so a failed load adds nothing to the
            // cache.
            if (ent == null) {
                ent = getiFlowConfigFile(fileName);
                addFileToCache(fileName, ent);
            }

            debugPrintCache();

            // Reading the entry may trigger a modification check and reload first.
            return ent.getXmlFileObj().jsFunction_getXMLData(xpath);

       } catch (java.lang.Exception e) { dLog.prn(e); e.printStackTrace(); throw e; }
    }

    private FileCacheEntry getiFlowConfigFile(String iflowConfFileName) throws IOException {
        dLog.prn("JSXMLObjCache.getiFlowConfigFile()");

        if (iFlowConfigFilesAreOnThisMachine) {
            File f = getXmlConfigFile(iflowConfFileName);
            return new FileCacheEntry(f);
        } else {
            // The URL is built as ServerBaseURL + "Config/" + name, so ServerBaseURL must end with
            // a separator.
            StringBuffer httpUrl = new StringBuffer(sysProp.getProperty("ServerBaseURL"));
            httpUrl.append("Config").append("/");
            httpUrl.append(iflowConfFileName);

            return new FileCacheEntry(new URL(httpUrl.toString()));
        }
    }

    private File getXmlConfigFile(String configFileName) throws IOException {
        dLog.prn("JSXMLObjCache.getXmlConfigFile()");

        // Use iFlow property "DMSRoot" which will be a comma delimited string
        //  The FormsRepository used by this Engine will be the one with the "FormsRepository" for all its Forms
        //  The Config directory will be at the same directory level so use this as the file path

        StringTokenizer st = new StringTokenizer(sysProp.getProperty("DMSRoot"),",");
        int lenFormsRep;
        String fileSeparator=System.getProperty("file.separator");

        while (st.hasMoreTokens()) {
            String one = st.nextToken();
            // The Config directory is the sibling of the first DMSRoot entry containing
            // "FormsRepository"; the character before that marker is dropped as a separator, so a
            // marker at index 0 would make substring throw.
            lenFormsRep = one.indexOf("FormsRepository");
            if (lenFormsRep != -1) {
                String fPath = one.substring(0,lenFormsRep - 1) +
                                    fileSeparator +
                                        "Config";

                File baseDir = new File(fPath);
                File f = new File(baseDir,configFileName);

                // Names resolving outside the Config directory, e.g. "../x.xml", are rejected as
                // not found.
                if (!isInsideDirectory(baseDir, f)) {
                    throw new FileNotFoundException(configFileName);
                }

                if (f.exists()) {
                    return f;
                }
                // Only the first matching root is tried; later roots are never consulted.
                throw new FileNotFoundException(f.getCanonicalPath());
            }
        }
        // if we got here then we did not find the filename.
        throw new FileNotFoundException(sysProp.getProperty("DMSRoot")+" : "+configFileName);
    }

    private static boolean isInsideDirectory(File dir, File f) throws IOException {
        String dirPath = dir.getCanonicalPath();
        // The trailing separator prevents a sibling such as "Config2" from passing the prefix
        // test.
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return f.getCanonicalPath().startsWith(dirPath);
    }


    private FileCacheEntry findInCache(String fileName) {
        dLog.prn("JSXMLObjCache.findInCache()");

        FileCacheEntry ent = (FileCacheEntry)fileCache.get(fileName);
        if (ent != null) {
            // Cache and list hold the same names, so a hit implies the list is non-empty and
            // getFirst cannot throw.
            if (!((String)mruList.getFirst()).equals(fileName)) {
                // see if file name is already in MRU list
                int idx = mruList.indexOf(fileName);
                if (idx != -1) {
                    // file name exists in MRU list - first remove the name which we will add again
                    mruList.remove(idx);
                }
                // add the file name to the head of the list
                mruList.addFirst(fileName);
            }
        }
        return ent;
    }

    private FileCacheEntry addFileToCache (String fileName, FileCacheEntry entry) throws IOException {
        dLog.prn("JSXMLObjCache.addFileToCache()");

        fileCache.put(fileName,entry);
        // add the file name to the head of the list
        mruList.addFirst(fileName);

        // Each add exceeds the bound by at most one, so dropping a single tail entry restores it.
        if (mruList.size() > maxMruDepth) {
            // Need to drop the tail of the MRU list
            String s = (String)mruList.removeLast();
            fileCache.remove(s);
        }

        return entry;
    }

    public void debugPrintCache() {
        dLog.prn("========== JSXMLObjCache Cache snapshot ====");

        dLog.prn("");
        dLog.prn(" MRU List size:"+mruList.size()+
                 " - Map size:"+fileCache.size());

        Iterator itr = mruList.iterator();
        while (itr.hasNext()) {
            String nm = (String)itr.next();
            FileCacheEntry ent = (FileCacheEntry)fileCache.get(nm);

            dLog.prn("File Name:"+nm);
            if (ent != null) {
                dLog.prn("\tRead into Cache:"+(new Date(ent.getFileReadTimestamp())));
                dLog.prn("\tLast file Mod check:"+(new Date(ent.getLastFileModTimeCheckTimestamp())));
            }
            dLog.prn("");
        }
    }

    /**
     * Return the name of the class.
     */
    public String getClassName() {
	    dLog.prn("getClassName()JSXMLObjCache");

	    return "JSXMLObjCache";
    }

    /**
     * Get the element specified by name.
     */
 	public Object get(String name, Scriptable start) {
 		dLog.prn("JSXMLObjCache:get(Name "+name+")");
 		return  super.get(name, start);
 	}

     /**
     * Put the element specified by name/key.
     */
    public void put(String name, Scriptable start, Object value) {
		dLog.prn("JSXMLObjCache:put(Name " + name + " Value " + value + ")");
		super.put(name, start, value);
    }

    public static void setSysProperties (Properties prop) {
        sysProp = prop;
    }

    private static class FileCacheEntry {
        private long fileReadTimestamp;     // Record when file was read, in ms
        private long lastFileModTimeCheckTimestamp; // Record when file mod check was last performed
        private JSXMLObject xmlFileObj;        // The JSXMLObject constructed from file
        private File srcFile;
        private URL httpUrl;

        public FileCacheEntry(String fileName) throws IOException {
            // load file into JSXMLObject & record reading time
            readFile(new File(fileName));
        }

        public FileCacheEntry(File f) throws IOException {
            httpUrl = null;
            this.srcFile = f;
            readFile(srcFile);
        }

        /**
         * HTTP entries only store the URL; xmlFileObj and srcFile stay null, so getXmlFileObj on
         * them fails.
         */
        public FileCacheEntry(URL httpUrl) throws IOException {
            this.srcFile = null;
            fetchXmlFromHttp(httpUrl);
        }

        private void fetchXmlFromHttp(URL fromUrl) throws IOException {
            // just save the url
            this.httpUrl = fromUrl;
        }

        private void readFile(File f) throws IOException {
            if (f.exists() && f.canRead()) {
                this.srcFile = f;
                try {
                    xmlFileObj = new JSXMLObject(srcFile.getCanonicalPath());
                } catch (java.lang.Exception ex) {
                    IOException wrapper = new IOException("Error reading file:"+srcFile.getCanonicalPath());
                    throw wrapper;
                }
                // Set time stamps to reflect now
                fileReadTimestamp = System.currentTimeMillis();
                lastFileModTimeCheckTimestamp = fileReadTimestamp;

           } else {
                throw new FileNotFoundException(f.getCanonicalPath());

           }
        }

        public long getFileReadTimestamp() {
            return fileReadTimestamp;
        }
        public long getLastFileModTimeCheckTimestamp() {
            return lastFileModTimeCheckTimestamp;
        }
        public JSXMLObject getXmlFileObj() throws IOException {

            checkFileModTime();

            return this.xmlFileObj;
        }
        private void checkFileModTime () throws IOException {
            long now = System.currentTimeMillis();

            // With a frequency of 0 every access checks; otherwise at most one check per interval,
            // e.g. 60 s = 60000 ms.
            if ((now - lastFileModTimeCheckTimestamp) > (fileModCheckFrequencySecs * 1000)) {
                // Check for file modification and reload if necessary

                // check file last modified property
                if (srcFile.lastModified() > fileReadTimestamp) {
                    // RELOAD!!!
                    readFile(srcFile);
                }
                // Set new file mod check timestamp
                lastFileModTimeCheckTimestamp = now;
            }
        }
        public static int getFileModCheckFrequencySecs() {
            return fileModCheckFrequencySecs;
        }
        public static void setFileModCheckFrequencySecs(int seconds) {
            fileModCheckFrequencySecs = seconds;
        }

    } // inner class


} // end of class
