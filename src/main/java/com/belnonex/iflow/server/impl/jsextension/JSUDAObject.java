/*
 * JSUDAObject exposes the process attributes (UDAs) of an enactment context to scripts as
 * properties of one JavaScript object. setEnactmentContext must run first: it stores the context,
 * fetches the attribute list and builds two name maps from it. get and put turn a script property
 * name into an attribute name through those maps, look up the attribute's type code in the list,
 * and convert between the stored string form and a script value. When no context is set, or any
 * lookup or conversion throws, both methods fall back to ScriptableObject's own property store.
 */
package com.belnonex.iflow.server.impl.jsextension;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.UdaNameSanitizer;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.DataTypeEnum;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Hashtable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;

public class JSUDAObject extends ScriptableObject {

  /**
   * Stays null until setEnactmentContext runs, and while it is null get and put use only the
   * inherited property store.
   */
  IflowEnactmentContextIntf iec = null;

  /**
   * Attribute list read once in initialize; getUdaType scans it to find each attribute's type
   * code.
   */
  AVLElement[] udaList = null;
  Hashtable udaNameMappings = null; // K=SanitizedName, V=OriginalName
  /**
   * Built from the same names by UdaNameSanitizer.getReverseLookup_old; get and put look a name up
   * here only after the current map misses, and always by the raw property name.
   */
  Hashtable oldUdaNameMappings = null;

  DebugLog dLog = new DebugLog("JSUDAObject");
  
  public JSUDAObject () {
	dLog.prn(2,"JSUDAObject()");
  }
 
  /**
   * Any exception from fetching the attribute list reaches the caller, and the object then keeps
   * working only as a plain property store.
   */
  public void setEnactmentContext(IflowEnactmentContextIntf theIec) throws Exception {
    dLog.prn(2,"setEnactmentContext(IflowEnactmentContextIntf)");
	initialize(theIec);
  }
	
/**
 * Return the name of the class.
 */
 public String getClassName () {
    dLog.prn(2,"getClassName()");

    return "JSUDAObject";
}

/**
 * Get the element specified by name.
 * The value is read from the matching process attribute when possible,
 * otherwise the default lookup is used.
 */
    public Object get (String name, Scriptable start) {
	    // A null result from the attribute path, whether from an unknown name, a failed conversion
	    // or a null stored value, hands the lookup to ScriptableObject.get.
	    dLog.prn(2,"get(Name:" + name + ":)");
	   
            Object val=null;
            if (iec != null) {
            	try {                      
            	    String strVal=null;
            		// The current map is keyed by sanitized names, so the name is sanitized before
            		// that lookup; the old map is tried with the name exactly as given.
            		String sUdaName = UdaNameSanitizer.getSanitizedString(name);
            		String orgUDAname = null; 
            	    if (udaNameMappings.containsKey(sUdaName)){
            	        orgUDAname = (String)udaNameMappings.get(sUdaName);
            	    }else if (oldUdaNameMappings.containsKey(name)){
            	        orgUDAname = (String)oldUdaNameMappings.get(name);
            	    }
            	    
                    // If neither map matched, orgUDAname is null; getUdaType then finds no
                    // attribute and throws, so the name falls through to the inherited store.
                    strVal = iec.getProcessAttribute(orgUDAname);
                    val = getValueAsJSObject(orgUDAname, strVal);
                } catch (Exception e) {
                    if (dLog.TRACE_INF) {
                        dLog.prn(2, "Failed to get value for attribute :" + name);
                        dLog.prn(e);
                    }
                }
            }
            if (val != null) {
            	return val;
            } else {
                return super.get(name, start);
            }  
 } // end get()

/**
* Put the element specified by name.
* The value is stored in the matching process attribute when possible,
* otherwise the default store is used.
*/
    public void put (String name, Scriptable start, Object value) {
    	// Unlike get, put looks the name up in the current map without sanitizing it first.
    	dLog.prn(2,"put(Name " + name + " Value " + value + ")");

        boolean success=false;
        if (iec != null) {
            try {        		
            	String orgUDAname = null; 
        	    if (udaNameMappings.containsKey(name)){
        	        orgUDAname = (String)udaNameMappings.get(name);        	    
        	    }else if (oldUdaNameMappings.containsKey(name)){ 
        	        orgUDAname = (String)oldUdaNameMappings.get(name);
                 }
            	
                // The type code is turned into its DataTypeEnum text for the call, and the value
                // is first converted to the stored string form for that type.
                iec.setProcessAttribute(orgUDAname, DataTypeEnum.from_int(getUdaType(orgUDAname)).toString(), getValueFromJSObject(orgUDAname, value));
                success=true;
            } catch (Exception e) {
                if (dLog.TRACE_INF) {
                    dLog.prn(2, "Failed to set value for attribute :" + name + " value :" + value + ":");
                    dLog.prn(e);
                }
            }
        }
        // success stays false when there is no context or when the name, the type lookup or the
        // conversion failed, and the value then lands in the inherited store.
        if (!success) {
            super.put(name, start, value);
        }
        } // end put()
 	
    private void initialize (IflowEnactmentContextIntf iec) throws ServerOperationFailed,RemoteException {
        this.iec = iec;
        udaList = iec.getAllProcessAttributes();
        // With an empty or null list both maps stay null, so later get and put calls throw inside
        // their try blocks and fall back.
        if (udaList != null && udaList.length > 0){
            udaNameMappings = getUdaNameMappings(udaList);
            oldUdaNameMappings = getUdaNameMappings_old(udaList);
        }
    }
    
    /**
     * Returns a hashtable of <sanitized_name, original_name> key value pairs
     * where <sanitized_name> is an alphanumeric name which is equivalent
     * to <original_name>. All <original_names> have been sanitized using UdaNameSanitizer.
     * @param udaList
     * @return
     */
    private Hashtable getUdaNameMappings(AVLElement[] udaList){
    	String[] unSanitizedNames = new String[udaList.length];
    	for (int i=0; i<udaList.length; i++){
    	     unSanitizedNames[i] = new String(udaList[i].name);
    	}
    	return UdaNameSanitizer.getReverseLookup(unSanitizedNames);
    }

    private Hashtable getUdaNameMappings_old(AVLElement[] udaList)
    {
        String[] unSanitizedNames = new String[udaList.length];
        for (int i=0; i<udaList.length; i++)
        {
             unSanitizedNames[i] = new String(udaList[i].name);
        }
        return UdaNameSanitizer.getReverseLookup_old(unSanitizedNames);
    }

    /**
     * Converts a JS value into the textual form stored for the UDA.
     */
    private String getValueFromJSObject (String udaName, Object jsObj) throws Exception {
        dLog.prn(2,"getValueFromJSObject("+jsObj+")");
        // An unknown udaName makes getUdaType throw before any conversion, and that exception
        // reaches put's catch block.
        int udaType = getUdaType(udaName);
        String value = null;
        try {
        	    Object pmtveObj = jsObj;
        		if (jsObj instanceof NativeJavaObject){
                   NativeJavaObject no = (NativeJavaObject) jsObj;
                   dLog.prn(2,"Got a NativeJavaObject : " + no);                   
                   // Scripts may hold Java objects wrapped by Rhino; unwrapping lets toString and
                   // the Double checks below see the real Java value.
                   pmtveObj = no.unwrap();
                   dLog.prn(2,"Unwrapped NativeJavaObject  = " + pmtveObj + "," + pmtveObj.getClass().getName());
               }            		
            	
            switch (udaType) {
                case 0 : // boolean
                case 1 : // string
                case 3 :
                case 8 : // big decimal, returned as String
                    value = pmtveObj.toString();
                    break;
                // Script numbers arrive as Double and are truncated toward zero, so 3.7 becomes
                // "3" and -3.7 becomes "-3"; values beyond int range saturate at Integer.MAX_VALUE
                // or MIN_VALUE.
                case 2 : // return as int
                    if (pmtveObj instanceof Double){
	                    int tmpVal = ((Double)pmtveObj).intValue();
	                    value = Integer.toString(tmpVal);
                    }else{
                    	value = pmtveObj.toString();
                    }
                   break;
                case 4 : // return as long
                    if (pmtveObj instanceof Double){
                    	 long tmpVal = ((Double)pmtveObj).longValue();
	                     value = Long.toString(tmpVal);
                    }else{
                    	value = pmtveObj.toString();
                    }
                    break;
                case 9 : // return date as milliseconds String
                    // The original jsObj is tested here, not the unwrapped one, because a native
                    // script Date is a ScriptableObject; its getTime() returns a Double, so 1.5E12
                    // is stored as "1500000000000".
                    if (jsObj instanceof ScriptableObject) {
                        ScriptableObject so = (ScriptableObject) jsObj;
                        dLog.prn(2,"Got a ScriptableObject : " + so);
                        Object[] args = new Object[0];
                        Object result = ScriptableObject.callMethod(so,"getTime",args);
                        dLog.prn(2,"result of getTime() : " + result + ", " + result.getClass().getName());
                        value = Long.toString(((Double) result).longValue());
                    }
                    else if (jsObj instanceof NativeJavaObject) { 

                        NativeJavaObject no = (NativeJavaObject) jsObj;
                        dLog.prn(2,"Got a NativeJavaObject : " + no);
                        // The cast throws ClassCastException when the wrapped object is not a
                        // Date, and the catch below logs it and rethrows it.
                        Date date = (Date) no.unwrap();
                        dLog.prn(2,"Unwrapped Date Object is : " + date);
                        value = Long.toString(date.getTime());
                    }
                    else {
                        value = jsObj.toString();
                    }
                    break;
                // An unknown type code yields null rather than an exception, so put passes null on
                // as the value.
                default :
                        dLog.prn(0,"Unknown data type : " + udaType + " for uda : " + udaName);
                        value = null;
            }
        }
        catch (Exception e) {
            dLog.prn(0,"Failed to convert value to JSObjectType.\n" +
                    "udaName = " + udaName +
                    " udaType = " + udaType +
                    " udaValue=:" + jsObj + ":");
            throw e;
        }
        dLog.prn(2,"Returning value :" + value + ":, for uda " + udaName);
        return value;
    } 
    
    /**
     * Converts the stored UDA value into a Javascript compatible object for its type.
     */
    private Object getValueAsJSObject (String udaName, String strVal) throws Exception {
        int udaType = getUdaType(udaName);

        Object value = null;
        try {
            switch (udaType) {
                case 0 :
                    // new Boolean gives true only for "true" in any letter case; any other text,
                    // and null, gives false.
                    value = new Boolean(strVal);
                   break;
                case 1 :
                    value = strVal;
                   break;
                case 2 :
                case 3 :
                case 4 : 
                    // Type codes 2, 3 and 4 all become Double so scripts see ordinary numbers;
                    // "12" gives 12.0, while text that is not a number throws
                    // NumberFormatException.
                    value = new Double(strVal);
                    break;
                case 9 :
                    // strVal must be epoch milliseconds, matching what getValueFromJSObject stores
                    // for type 9.
                    value = new Date(Long.parseLong(strVal));
                    // WrapFactory.wrap needs a current Context; the finally block pairs every
                    // Context.enter with an exit even when wrapping throws.
                    Context cx = Context.enter();
                    WrapFactory wrapper = new WrapFactory();
                    try {
                        // The Date is wrapped as a Java object under this object's parent scope,
                        // and the first use stores the Class in the static dateClass field for
                        // later calls.
                        value = wrapper.wrap(cx, this.getParentScope(),value ,dateClass == null ? (dateClass = classForName("java.util.Date")) : dateClass);
                    } finally {
                        Context.exit();
                    }
                    
                    break;
                case 8 :
                    // Going through BigDecimal keeps the full decimal precision that a Double
                    // would lose.
                    BigDecimal bd = new BigDecimal(strVal);
                    cx = Context.enter();
                    wrapper = new WrapFactory();
                    try {
                        value = wrapper.wrap(cx, this.getParentScope(),bd ,bigDecimalClass == null ? (bigDecimalClass = classForName("java.math.BigDecimal")) : bigDecimalClass);                    
                    } finally {
                        Context.exit();
                    }
                    break;                        
                default :
                    dLog.prn(0,"Unknown data type : " + udaType + " for uda : " + udaName);
                    value = null;
            }
        }
        catch (Exception e) {
            dLog.prn(0,"Failed to convert value to JSObjectType.\n" +
                    "udaName = " + udaName +
                    " udaType = " + udaType +
                    " udaValue=:" + strVal + ":");
            dLog.prnEx(e,"getValuesAsJSObject");
            throw e;
        }
        return value;
    }    

    /**
     * Names are matched exactly and the first match in list order wins; a name not in the list
     * raises ServerOperationFailed carrying that name and the process definition name as
     * parameters.
     */
    private int getUdaType(String udaName) throws ServerOperationFailed {
        boolean exists = false;
        int type = -1; 
        for (int i=0; i<udaList.length; i++) {
            String name = new String (udaList[i].name);
            if (name.equals(udaName)) {
                exists = true;
                type = udaList[i].ve.type;
                break;
            }
        }
        if (!exists) {
            ServerOperationFailed sof = new ServerOperationFailed(19503);
            sof.setParam(0,udaName);
            sof.setParam(1,iec.getProcessDefinitionName());
            dLog.prn(0,"getUdaType: "+sof); 
            throw sof;
        }
        return type;
    }       
    
    // cached class lookups used when wrapping values
    static Class bigDecimalClass;
    static Class dateClass;

    /**
     * ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError, so the callers
     * inside the wrap calls need no checked handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
