/*
 * Stand-in for the JDK's netscape.javascript.JSObject (module jdk.jsobject), not part of the
 * product. JDK 17 dropped the static getWindow of the browser plug-in; this copy keeps the
 * JDK 17 class as it is and adds getWindow back. It is patched into the module:
 *   javac/java --patch-module jdk.jsobject=<stubs source or compiled classes>
 * Outside a browser there is no page window, so getWindow throws JSException, as the plug-in
 * did when the applet had no page.
 */
package netscape.javascript;

public abstract class JSObject {

    protected JSObject() {
    }

    public abstract Object call(String methodName, Object... args) throws JSException;

    public abstract Object eval(String s) throws JSException;

    public abstract Object getMember(String name) throws JSException;

    public abstract void setMember(String name, Object value) throws JSException;

    public abstract void removeMember(String name) throws JSException;

    public abstract Object getSlot(int index) throws JSException;

    public abstract void setSlot(int index, Object value) throws JSException;

    /** The window of the page that holds the applet; there is none outside a browser. */
    public static JSObject getWindow(Object applet) throws JSException {
        throw new JSException("No browser window for " + applet);
    }
}
