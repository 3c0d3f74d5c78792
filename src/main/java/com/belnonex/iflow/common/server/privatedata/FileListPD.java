package com.belnonex.iflow.common.server.privatedata;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DebugLog;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The list of forms of a node, in order, keyed by form name. Its XML form (sent to the server as
 * UTF-8 bytes) is
 * <pre>
 * &lt;FILELIST&gt;&lt;FILE&gt;&lt;NAME&gt;...&lt;/NAME&gt;&lt;PATH&gt;...&lt;/PATH&gt;&lt;/FILE&gt;...&lt;/FILELIST&gt;
 * </pre>
 */
public class FileListPD implements Serializable {

	private static DebugLog dLog = new DebugLog("FileListPD");

	/**
	 * Vector order is the order of the forms and is kept in the XML.
	 */
	private Vector elements = new Vector();

	public void addFileListElement(FileListElement element) {
		// Duplicate names are not checked. A lookup finds only the first entry of a name.
		elements.addElement(element);
	}

	/** The FileListElements, in order; the vector is the list's own. */
	public Vector getFileListElements() {
		return elements;
	}

	/** The entry of that name, or null if there is none. */
	public FileListElement getFileListElement(String name) {
		for (int i = 0; i < elements.size(); i++) {
			FileListElement fle = (FileListElement) elements.elementAt(i);
			// A null name argument finds nothing and returns null.
			if (fle.name.equals(name))
				return fle;
		}
		return null;
	}

	/** Replaces the entry of the same name in its place; appends the element if there is none. */
	public void modifyFileListElement(FileListElement element) {
		// indexOf compares with equals, which FileListElement keeps as identity, so it finds
		// exactly the entry returned here.
		FileListElement old = getFileListElement(element.name);
		if (old == null)
			elements.addElement(element);
		else
			elements.setElementAt(element, elements.indexOf(old));
	}

	public static String convertToXML(FileListPD fileList) throws PrivateDataException {
		try {
			Document doc = DOMUtils.createDocument("FILELIST");
			Element root = doc.getDocumentElement();
			for (int i = 0; i < fileList.elements.size(); i++) {
				FileListElement fle = (FileListElement) fileList.elements.elementAt(i);
				Element fele = DOMUtils.createChildElement(doc, root, "FILE");
				DOMUtils.createChildElement(doc, fele, "NAME", fle.name);
				// A null path is left out and is read back as null.
				if (fle.path != null)
					DOMUtils.createChildElement(doc, fele, "PATH", fle.path);
			}
			return DOMUtils.convertDomToString(doc);
		} catch (Exception e) {
			PrivateDataException pde = new PrivateDataException(10431, e);
			dLog.prn(0, "convertToXML: " + pde.getMessage());
			throw pde;
		}
	}

	public static FileListPD convertFromXML(String xml) throws PrivateDataException {
		try {
			Element root = DOMUtils.convertStringToDom(xml);
			if (!root.getTagName().equals("FILELIST"))
				throw new PrivateDataException(10108, root.getTagName());
			FileListPD fileList = new FileListPD();
			Enumeration files = DOMUtils.getChildElements(root);
			while (files.hasMoreElements()) {
				String name = null;
				String path = null;
				// The children of FILELIST are taken as entries whatever their tag. Unknown tags
				// inside an entry are ignored.
				Enumeration values = DOMUtils.getChildElements((Element) files.nextElement());
				while (values.hasMoreElements()) {
					Element vele = (Element) values.nextElement();
					if (vele.getTagName().equals("NAME"))
						name = DOMUtils.textValueOf(vele, true);
					else if (vele.getTagName().equals("PATH"))
						path = DOMUtils.textValueOf(vele, true);
				}
				// NAME is required because it is the key used for lookup.
				if (name == null)
					throw new PrivateDataException(10108, "FILE without NAME");
				fileList.addFileListElement(new FileListElement(name, path));
			}
			return fileList;
		} catch (PrivateDataException e) {
			dLog.prn(0, "convertFromXML: " + e.getMessage());
			throw e;
		} catch (Exception e) {
			PrivateDataException pde = new PrivateDataException(10108, e);
			dLog.prn(0, "convertFromXML: " + pde.getMessage());
			throw pde;
		}
	}
}
