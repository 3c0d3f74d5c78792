package com.belnonex.iflow.common.wfapp;

import com.belnonex.iflow.common.DOMUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Description of a workflow application package: its name, the plans it holds and the mapping of
 * the virtual path patterns (WFAppConstants) to the real paths of a server.
 *
 * In a package the manifest is the XML file WFAppConstants.ARCHIVED_MANIFEST_FILE:
 * <pre>
 * &lt;WFAppManifest packageName="..."&gt;
 *   &lt;Template id="42"/&gt;
 *   &lt;Mapping virtual="%IBPM_SERVER_ROOT%" real="/srv/ibpm"/&gt;
 * &lt;/WFAppManifest&gt;
 * </pre>
 */
public class WFAppManifest implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String packageName;
    private String workingDir;
    private Vector templateIds = new Vector();
    private Hashtable virtualToReal = new Hashtable();

    /** Adds the id of a plan of the package. */
    public void addTemplateId(Long templateId)
    {
        if (!templateIds.contains(templateId))
            templateIds.addElement(templateId);
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    /** Sets the server folder in which the package is built or unpacked. */
    public void setWorkingDir(String workingDir)
    {
        this.workingDir = workingDir;
    }

    public Hashtable getVirtualToRealMapping()
    {
        return virtualToReal;
    }

    public void setVirtualToRealMapping(Hashtable virtualToReal)
    {
        this.virtualToReal = virtualToReal;
    }

    /** Returns the inverse of the virtual-to-real mapping: real path to virtual pattern. */
    public Hashtable getRealToVirtualMapping()
    {
        Hashtable realToVirtual = new Hashtable();
        for (Enumeration e = virtualToReal.keys(); e.hasMoreElements();) {
            Object virtual = e.nextElement();
            realToVirtual.put(virtualToReal.get(virtual), virtual);
        }
        return realToVirtual;
    }

    /**
     * Reads a manifest from its XML form (see the class comment).
     */
    public static WFAppManifest convertFromXML(InputStream in) throws Exception
    {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        WFAppManifest manifest = new WFAppManifest();
        if (root.hasAttribute("packageName"))
            manifest.setPackageName(root.getAttribute("packageName"));
        for (Enumeration e = DOMUtils.getChildElements(root); e.hasMoreElements();) {
            Element child = (Element) e.nextElement();
            if ("Template".equals(child.getTagName()))
                manifest.addTemplateId(Long.valueOf(child.getAttribute("id")));
            else if ("Mapping".equals(child.getTagName()))
                manifest.virtualToReal.put(child.getAttribute("virtual"), child.getAttribute("real"));
        }
        return manifest;
    }
}
