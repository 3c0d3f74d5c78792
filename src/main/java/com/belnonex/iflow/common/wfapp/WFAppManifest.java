package com.belnonex.iflow.common.wfapp;

import com.belnonex.iflow.common.DOMUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Description of a workflow application package: its name, the plans it holds, the files of the
 * plans (their forms) and the mapping of the virtual path patterns (WFAppConstants) to the real
 * paths of a server.
 *
 * In a package the manifest is the XML file WFAppConstants.ARCHIVED_MANIFEST_FILE, the files'
 * paths there made virtual (their real start replaced by its pattern):
 * <pre>
 * &lt;WFAppManifest packageName="..."&gt;
 *   &lt;Template id="42"/&gt;
 *   &lt;File path="%IBPM_SERVER_ROOT%/forms/review.html"/&gt;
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
    private Vector files = new Vector();
    private Hashtable virtualToReal = new Hashtable();

    /** Adds the id of a plan of the package. */
    public void addTemplateId(Long templateId)
    {
        if (!templateIds.contains(templateId))
            templateIds.addElement(templateId);
    }

    /** The ids (Long) of the plans of the package, in the order they were added. */
    public Vector getTemplateIds()
    {
        return templateIds;
    }

    /** Adds the path of a file of the package's plans. */
    public void addFile(String path)
    {
        if (!files.contains(path))
            files.addElement(path);
    }

    /** The paths (String) of the files of the package's plans, in the order they were added. */
    public Vector getFiles()
    {
        return files;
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

    public String getWorkingDir()
    {
        return workingDir;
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
     * Reads a manifest from its XML form (see the class comment); one that declares a DOCTYPE is
     * refused.
     */
    public static WFAppManifest convertFromXML(InputStream in) throws Exception
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = dbf.newDocumentBuilder().parse(in).getDocumentElement();
        WFAppManifest manifest = new WFAppManifest();
        if (root.hasAttribute("packageName"))
            manifest.setPackageName(root.getAttribute("packageName"));
        for (Enumeration e = DOMUtils.getChildElements(root); e.hasMoreElements();) {
            Element child = (Element) e.nextElement();
            if ("Template".equals(child.getTagName()))
                manifest.addTemplateId(Long.valueOf(child.getAttribute("id")));
            else if ("File".equals(child.getTagName()))
                manifest.addFile(child.getAttribute("path"));
            else if ("Mapping".equals(child.getTagName()))
                manifest.virtualToReal.put(child.getAttribute("virtual"), child.getAttribute("real"));
        }
        return manifest;
    }

    /**
     * Writes the manifest in its XML form (see the class comment); a file path that starts with
     * the real path of a mapping is written with the pattern of the longest such path instead.
     */
    public static String convertToXML(WFAppManifest manifest) throws Exception
    {
        Document doc = DOMUtils.createDocument("WFAppManifest");
        Element root = doc.getDocumentElement();
        if (manifest.packageName != null)
            root.setAttribute("packageName", manifest.packageName);
        for (int i = 0; i < manifest.templateIds.size(); i++)
            DOMUtils.createChildElement(doc, root, "Template").setAttribute("id", manifest.templateIds.elementAt(i).toString());
        for (int i = 0; i < manifest.files.size(); i++) {
            String path = (String) manifest.files.elementAt(i);
            String real = null;
            for (Enumeration e = manifest.virtualToReal.elements(); e.hasMoreElements();) {
                String r = e.nextElement().toString();
                if (r.length() > 0 && path.startsWith(r) && (real == null || r.length() > real.length()))
                    real = r;
            }
            if (real != null)
                path = manifest.getRealToVirtualMapping().get(real) + path.substring(real.length());
            DOMUtils.createChildElement(doc, root, "File").setAttribute("path", path);
        }
        for (Enumeration e = manifest.virtualToReal.keys(); e.hasMoreElements();) {
            Object virtual = e.nextElement();
            Element mapping = DOMUtils.createChildElement(doc, root, "Mapping");
            mapping.setAttribute("virtual", virtual.toString());
            mapping.setAttribute("real", manifest.virtualToReal.get(virtual).toString());
        }
        return DOMUtils.convertDomToString(doc);
    }
}
