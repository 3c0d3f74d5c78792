package com.belnonex.iflow.server.impl.metamodel;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.JSConversions;
import com.belnonex.iflow.common.Utils;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.DataTypeEnum;
import com.belnonex.iflow.server.dataobjects.AVLElement;
import com.belnonex.iflow.server.impl.LegacyIEC;
import com.belnonex.iflow.server.impl.ServerEnactmentContextImpl;
import com.belnonex.iflow.server.intf.IflowEnactmentContextIntf;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.Enumeration;

import org.w3c.dom.Element;

/**
 * Runs the Java action sets of plans. A set is the XML text that model.wfcore.JavaActionSetImpl
 * writes: JAVAACTIONSET with one JAVAACTION (attribute ABORTONERROR) per action, giving
 * CLASSNAME, CLASSPATH (a folder of classes; optional), METHODNAME, ARGUMENTS (the data item
 * names of the arguments, each in &lt;E&gt;..&lt;/E&gt;; __IEC stands for the enactment context,
 * IflowEnactmentContextIntf, sec for the ServerEnactmentContextImpl, and a quoted entry, see
 * Utils.makeETags, for its text) and RETURNVALUE (the data item that takes the result; optional).
 * <p>
 * The actions run in order. Each calls the public method of that name and number of parameters
 * whose parameters take the argument values (String, boolean, int, long, float, double, their
 * wrappers, BigDecimal, Date), on a new instance of the class (made with its public no-argument
 * constructor) unless the method is static.
 */
public class JavaActionEngine {

    private static DebugLog dLog = new DebugLog("JavaActionEngine");

    /**
     * @throws ServerOperationFailed 10026 for a set that cannot be read, 18117 for an action that
     *         fails with ABORTONERROR true (an action that fails otherwise is logged and skipped)
     */
    public static void executeJavaActionSet(String javaActionSetXml, ServerEnactmentContextImpl sec)
            throws ServerOperationFailed {
        Element root;
        try {
            root = DOMUtils.convertStringToDom(javaActionSetXml);
        } catch (Exception e) {
            throw new ServerOperationFailed(10026, e);
        }
        if (!root.getTagName().equals("JAVAACTIONSET"))
            throw new ServerOperationFailed(10026, root.getTagName());
        // One context wraps sec for the whole set. A data item written by an action's RETURNVALUE
        // is therefore seen by later actions' ARGUMENTS.
        IflowEnactmentContextIntf iec = new LegacyIEC(sec);
        Enumeration actions = DOMUtils.getChildElements(root);
        while (actions.hasMoreElements()) {
            Element action = (Element) actions.nextElement();
            // NAME is used only in the log line, and is "" when absent.
            String name = field(action, "NAME");
            try {
                execute(action, iec, sec);
            } catch (Exception e) {
                // Method.invoke wraps an exception thrown by the action in
                // InvocationTargetException. Unwrapping logs and reports the action's own
                // exception.
                Throwable cause = e instanceof InvocationTargetException
                        ? ((InvocationTargetException) e).getTargetException() : e;
                dLog.prn(0, "Java action " + name + ": " + cause);
                // Only "true", in any case, aborts. An absent attribute gives "", so the set goes
                // on.
                if (Boolean.valueOf(action.getAttribute("ABORTONERROR")).booleanValue())
                    throw new ServerOperationFailed(18117, cause);
            }
        }
    }

    private static void execute(Element action, IflowEnactmentContextIntf iec, ServerEnactmentContextImpl sec)
            throws Exception {
        String className = field(action, "CLASSNAME");
        String classPath = field(action, "CLASSPATH");
        String methodName = field(action, "METHODNAME");
        String[] args = Utils.getParametersList(field(action, "ARGUMENTS"));
        String returnValue = field(action, "RETURNVALUE");
        if (DebugLog.TRACE_INF)
            dLog.prn("execute " + className + "." + methodName + " (" + args.length + " arguments)");

        // A loader of its own is made only when CLASSPATH is set and vURLClassLoaderForJavaActions
        // is on; otherwise CLASSPATH is ignored. It delegates to this class's loader first, so a
        // class found there wins over the folder's copy.
        URLClassLoader urlLoader = classPath.length() > 0 && SystemEnvironment.vURLClassLoaderForJavaActions
                ? new URLClassLoader(new URL[] { new File(classPath).toURI().toURL() },
                        JavaActionEngine.class.getClassLoader()) : null;
        try {
            // Initializing here runs the class's static initializers under the chosen loader.
            Class cls = Class.forName(className, true,
                    urlLoader != null ? urlLoader : JavaActionEngine.class.getClassLoader());
            Method[] methods = cls.getMethods();
            // The first method whose name, parameter count and argument values fit is called.
            // getMethods has no fixed order, so it is not fixed which of two fitting overloads
            // runs.
            for (int i = 0; i < methods.length; i++) {
                if (!methods[i].getName().equals(methodName) || methods[i].getParameterTypes().length != args.length)
                    continue;
                Object[] values = argumentValues(methods[i].getParameterTypes(), args, iec, sec);
                // Values that do not fit move on to the next method; they do not fail the action.
                if (values == null)
                    continue;
                // A void method with a RETURNVALUE is never called; it fails with 18141 first.
                if (returnValue.length() > 0 && methods[i].getReturnType() == Void.TYPE)
                    throw new ServerOperationFailed(18141);
                Object target = Modifier.isStatic(methods[i].getModifiers()) ? null
                        : cls.getConstructor().newInstance();
                Object result = methods[i].invoke(target, values);
                if (returnValue.length() > 0)
                    iec.setProcessAttribute(returnValue, typeName(returnValue, iec), result instanceof Date
                            ? Long.toString(((Date) result).getTime()) : String.valueOf(result));
                // Exactly one method runs per action.
                return;
            }
            throw new ServerOperationFailed(18136, className + "." + methodName);
        } finally {
            // Closed in finally, so the loader is released when the action fails too.
            if (urlLoader != null)
                urlLoader.close();
        }
    }

    /** The argument values for those parameter types, or null when a value does not fit. */
    private static Object[] argumentValues(Class[] types, String[] args, IflowEnactmentContextIntf iec,
                                           ServerEnactmentContextImpl sec) throws Exception {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // These entries are matched exactly, so "__IEC" and "sec" are never read as data item
            // names.
            if (args[i].equals("__IEC")) {
                // The parameter must be the interface or a supertype such as Object, not a
                // subclass.
                if (!types[i].isAssignableFrom(IflowEnactmentContextIntf.class))
                    return null;
                values[i] = iec;
                continue;
            }
            if (args[i].equals("sec")) {
                if (!types[i].isAssignableFrom(ServerEnactmentContextImpl.class))
                    return null;
                values[i] = sec;
                continue;
            }
            // A quoted entry can only fill a String parameter.
            if (args[i].startsWith("\"")) {
                if (types[i] != String.class)
                    return null;
                values[i] = JSConversions.unquote4JS(args[i]);
                continue;
            }
            // Any other entry is a data item name, read as text and then converted.
            String text = iec.getProcessAttribute(args[i]);
            try {
                values[i] = convert(types[i], text);
            } catch (NumberFormatException e) {
                // Unparsable text means this method does not fit.
                return null;
            }
            // Null covers unsupported types and a String data item whose text is null. Either way,
            // the method does not fit.
            if (values[i] == null)
                return null;
        }
        return values;
    }

    /** The value of a data item's text as the type, null for a type that takes no data item. */
    private static Object convert(Class type, String text) {
        if (type == String.class)
            return text;
        if (type == Boolean.TYPE || type == Boolean.class)
            return Boolean.valueOf(text);
        // Trimmed, so " 42 " gives 42. "4.2" throws NumberFormatException.
        if (type == Integer.TYPE || type == Integer.class)
            return Integer.valueOf(text.trim());
        if (type == Long.TYPE || type == Long.class)
            return Long.valueOf(text.trim());
        if (type == Float.TYPE || type == Float.class)
            return Float.valueOf(text.trim());
        if (type == Double.TYPE || type == Double.class)
            return Double.valueOf(text.trim());
        if (type == BigDecimal.class)
            return new BigDecimal(text.trim());
        // The text is milliseconds since the epoch, the same form RETURNVALUE writes for a Date.
        if (type == Date.class)
            return new Date(Long.parseLong(text.trim()));
        return null;
    }

    private static String typeName(String udaName, IflowEnactmentContextIntf iec) throws Exception {
        // All data items are scanned on each call.
        AVLElement[] all = iec.getAllProcessAttributes();
        for (int i = 0; i < all.length; i++) {
            if (all[i].name.equals(udaName))
                return DataTypeEnum.from_int(all[i].ve.type).toString();
        }
        // This runs after the method has been called, so a RETURNVALUE that names no data item
        // fails with 10075 once the action's effects are done.
        throw new ServerOperationFailed(10075, udaName);
    }

    /** The text of the action's field, "" when it is absent. */
    private static String field(Element action, String tag) {
        Enumeration fields = DOMUtils.getChildElements(action);
        while (fields.hasMoreElements()) {
            Element f = (Element) fields.nextElement();
            // The first child with the tag is used; its text is trimmed.
            if (f.getTagName().equals(tag))
                return DOMUtils.textValueOf(f, true).trim();
        }
        return "";
    }
}
