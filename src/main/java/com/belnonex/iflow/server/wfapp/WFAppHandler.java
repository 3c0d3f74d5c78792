package com.belnonex.iflow.server.wfapp;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.common.server.archiving.ProcessDefinition;
import com.belnonex.iflow.common.server.privatedata.FileListElement;
import com.belnonex.iflow.common.server.privatedata.FileListPD;
import com.belnonex.iflow.common.wfapp.WFAppConstants;
import com.belnonex.iflow.common.wfapp.WFAppManifest;
import com.belnonex.iflow.commonee.LookupService;
import com.belnonex.iflow.commonee.SystemEnvironment;
import com.belnonex.iflow.dbadapter.dataobjects.DbObjectTypeEnum;
import com.belnonex.iflow.dbadapter.dataobjects.IdAllocator;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionVersionStruct;
import com.belnonex.iflow.dbadapteree.intf.DbServiceSR;
import com.belnonex.iflow.server.dataobjects.ProcessDefinitionStatesEnum;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Builds, checks, exports and installs workflow-application packages. A package is a zip file
 * holding the manifest (WFAppConstants.ARCHIVED_MANIFEST_FILE), each plan as archive XML
 * ("plans/&lt;n&gt;.xml", in the order of the manifest's templates) and each file of the plans
 * ("files/&lt;n&gt;", in the order of the manifest's files).
 */
public class WFAppHandler
{
	/**
	 * The index in an entry name is the item's position in the manifest's list. Import must walk
	 * the lists in the same order export wrote them.
	 */
	private static final String PLANS = "plans/";
	private static final String FILES = "files/";

	private static DebugLog dLog = new DebugLog("WFAppHandler:");

	/** Adds the forms of the plans' activities to the manifest's files. */
	public WFAppManifest getManifest(Vector plans, WFAppManifest manifest) throws ServerOperationFailed
	{
		try {
			for (int i = 0; i < plans.size(); i++) {
				ProcessDefinitionStruct pds = (ProcessDefinitionStruct) plans.elementAt(i);
				for (int j = 0; pds.activityDefinitions != null && j < pds.activityDefinitions.length; j++) {
					byte[] formPath = pds.activityDefinitions[j].formPath;
					if (formPath == null || formPath.length == 0)
						continue;
					// formPath holds UTF-8 file-list XML. Any parse failure ends in 22032.
					Vector forms = FileListPD.convertFromXML(new String(formPath, "UTF-8")).getFileListElements();
					for (int k = 0; k < forms.size(); k++) {
						String path = ((FileListElement) forms.elementAt(k)).path;
						// Empty or null paths are skipped and add nothing to the manifest.
						if (path != null && path.length() > 0)
							manifest.addFile(path);
					}
				}
			}
			return manifest;
		}
		catch (Exception e) {
			// A ServerOperationFailed that already carries 22032 passes through unchanged; any
			// other exception is wrapped in 22032.
			throw failed(22032, e, manifest);
		}
	}

	/** Fails (22028) when a plan or a file of the manifest is missing on this server. */
	public WFAppManifest checkManifest(WFAppManifest manifest) throws ServerOperationFailed
	{
		DbServiceSR db = LookupService.getDbService();
		try {
			Vector ids = manifest.getTemplateIds();
			for (int i = 0; i < ids.size(); i++) {
				// The 22028 thrown here passes through failed unchanged, so its "plan <id>" text
				// is kept.
				if (db.getProcessDefinition(((Long) ids.elementAt(i)).longValue()) == null)
					throw new ServerOperationFailed(22028, "plan " + ids.elementAt(i));
			}
			Vector files = manifest.getFiles();
			for (int i = 0; i < files.size(); i++) {
				// A folder fails this check just as a missing path does.
				if (!new File((String) files.elementAt(i)).isFile())
					throw new ServerOperationFailed(22028, "file " + files.elementAt(i));
			}
			return manifest;
		}
		catch (Exception e) {
			throw failed(22028, e, manifest);
		}
		finally {
			LookupService.releaseConnectionLogErrors(db);
		}
	}

	/**
	 * Writes the package of the manifest next to its working folder.
	 * @return the path of the package file
	 */
	public String exportPackage(WFAppManifest manifest) throws ServerOperationFailed
	{
		// The check runs before the package file is opened, so a missing plan or file leaves no
		// partial package.
		checkManifest(manifest);
		// For example, working folder /x/app gives the package /x/app.zip.
		File packageFile = new File(manifest.getWorkingDir() + ".zip");
		DbServiceSR db = LookupService.getDbService();
		try {
			packageFile.getParentFile().mkdirs();
			// Closing the stream writes the zip's central directory before the path is logged and
			// returned.
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(packageFile))) {
				put(zip, WFAppConstants.ARCHIVED_MANIFEST_FILE,
					new ByteArrayInputStream(WFAppManifest.convertToXML(manifest).getBytes("UTF-8")));
				Vector ids = manifest.getTemplateIds();
				for (int i = 0; i < ids.size(); i++) {
					// The entry name uses the position i, not the plan id: the third id of the
					// list becomes plans/2.xml.
					String xml = ProcessDefinition.convertToXML(db.getProcessDefinition(((Long) ids.elementAt(i)).longValue()));
					put(zip, PLANS + i + ".xml", new ByteArrayInputStream(xml.getBytes("UTF-8")));
				}
				Vector files = manifest.getFiles();
				for (int i = 0; i < files.size(); i++) {
					try (InputStream in = new FileInputStream((String) files.elementAt(i))) {
						put(zip, FILES + i, in);
					}
				}
			}
			dLog.prn(2, "exportPackage: " + packageFile);
			return packageFile.getPath();
		}
		catch (Exception e) {
			// The zip stream is already closed here, so the partly written package can be deleted.
			packageFile.delete();
			throw failed(22029, e, manifest);
		}
		finally {
			LookupService.releaseConnectionLogErrors(db);
		}
	}

	/**
	 * Installs a package: unpacks it into its working folder (below the server root), puts its
	 * files where its manifest says (the pattern %IBPM_SERVER_ROOT% stands for this server's root,
	 * another pattern for the path the package maps it to) and creates its plans as new draft
	 * versions.
	 * @return the class path of the application: the folder it was unpacked in
	 */
	public String importPackage(String packagePath) throws ServerOperationFailed
	{
		WFAppManifest manifest = null;
		try (ZipFile zip = new ZipFile(packagePath)) {
			// A package without a manifest fails in entry with 22012, which failed then wraps in
			// 22030.
			try (InputStream in = zip.getInputStream(entry(zip, WFAppConstants.ARCHIVED_MANIFEST_FILE))) {
				manifest = WFAppManifest.convertFromXML(in);
			}
			File workingDir = new File(new File(SystemEnvironment.vServerRoot, WFAppConstants.PACKAGE_FOLDER),
				manifest.getPackageName());
			// The package name comes from the archive. The canonical check keeps the working
			// folder strictly below the package folder. The trailing separator rejects the folder
			// itself and a sibling that shares its prefix, such as "pkgs2" next to "pkgs".
			if (!workingDir.getCanonicalPath().startsWith(
				new File(SystemEnvironment.vServerRoot, WFAppConstants.PACKAGE_FOLDER).getCanonicalPath() + File.separator))
				throw new ServerOperationFailed(22030, manifest.getPackageName());
			for (Enumeration e = zip.entries(); e.hasMoreElements();) {
				ZipEntry ze = (ZipEntry) e.nextElement();
				File target = new File(workingDir, ze.getName());
				// An entry name that leads out of the working folder, for example through "..",
				// fails with 22030 before anything is written.
				if (!target.getCanonicalPath().startsWith(workingDir.getCanonicalPath() + File.separator))
					throw new ServerOperationFailed(22030, ze.getName());
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(ze)) {
					// Existing files are replaced, so importing the same package again overwrites
					// its earlier copy.
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			Hashtable virtualToReal = manifest.getVirtualToRealMapping();
			// Hashtable.put replaces any value the package gave for this pattern, so it always
			// means this server's root.
			virtualToReal.put(WFAppConstants.IBPM_SERVER_ROOT_PATTERN, SystemEnvironment.vServerRoot);
			Vector files = manifest.getFiles();
			for (int i = 0; i < files.size(); i++) {
				File target = new File(realPath((String) files.elementAt(i), virtualToReal));
				if (target.getParentFile() != null)
					target.getParentFile().mkdirs();
				// The i-th manifest file is taken from its unpacked entry files/i.
				Files.copy(new File(workingDir, FILES + i).toPath(), target.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			}
			for (int i = 0; i < manifest.getTemplateIds().size(); i++) {
				String xml = new String(Files.readAllBytes(new File(workingDir, PLANS + i + ".xml").toPath()), "UTF-8");
				// Each plan is stored with new ids, so importing a package twice adds two more
				// draft versions.
				createPlan(ProcessDefinition.convertFromXML(xml));
			}
			dLog.prn(2, "importPackage: " + packagePath + " into " + workingDir);
			return workingDir.getPath();
		}
		catch (Exception e) {
			// manifest is still null when the failure happens before the manifest was read; the
			// log then shows "package null".
			throw failed(22030, e, manifest);
		}
	}

	/** Packages are zip files. */
	public ArchiveStrategy getArchiveStrategy() throws ServerOperationFailed
	{
		return new ZipArchive();
	}

	private static class ZipArchive implements ArchiveStrategy
	{
		/** The stream closes the archive when it is closed. */
		public InputStream getInputStream(File archive, String entryName) throws ServerOperationFailed
		{
			try {
				// The archive stays open while the stream is in use. It is closed when the stream
				// closes, or at once if the entry cannot be opened.
				final ZipFile zip = new ZipFile(archive);
				try {
					return new FilterInputStream(zip.getInputStream(entry(zip, entryName))) {
						public void close() throws IOException
						{
							super.close();
							zip.close();
						}
					};
				}
				catch (Exception e) {
					zip.close();
					throw e;
				}
			}
			catch (Exception e) {
				// The parameter names the place as "archive!entry".
				ServerOperationFailed sof = new ServerOperationFailed(22012, e);
				sof.setParam(0, archive + "!" + entryName);
				throw sof;
			}
		}
	}

	/**
	 * A missing entry fails with 22012 instead of returning null.
	 */
	private static ZipEntry entry(ZipFile zip, String name) throws ServerOperationFailed
	{
		ZipEntry ze = zip.getEntry(name);
		if (ze == null)
			throw new ServerOperationFailed(22012, zip.getName() + "!" + name);
		return ze;
	}

	/**
	 * transferTo reads in to its end and does not close it; the caller closes in.
	 */
	private static void put(ZipOutputStream zip, String name, InputStream in) throws IOException
	{
		zip.putNextEntry(new ZipEntry(name));
		in.transferTo(zip);
		zip.closeEntry();
	}

	/** The path with its leading pattern replaced by the pattern's real path. */
	private static String realPath(String path, Hashtable virtualToReal)
	{
		// Only the first key in the table's enumeration that prefixes the path applies; a path
		// matching no key is returned unchanged. For example, key %IBPM_SERVER_ROOT% with value
		// /srv turns %IBPM_SERVER_ROOT%/forms/a.html into /srv/forms/a.html.
		for (Enumeration e = virtualToReal.keys(); e.hasMoreElements();) {
			String virtual = (String) e.nextElement();
			if (path.startsWith(virtual))
				return virtualToReal.get(virtual) + path.substring(virtual.length());
		}
		return path;
	}

	/** Stores the plan with new ids as a new draft version of its name. */
	private static void createPlan(ProcessDefinitionStruct pds) throws Exception
	{
		final DbServiceSR db = LookupService.getDbService();
		try {
			pds.changeDefinitionIds(new IdAllocator() {
				private Hashtable newIds = new Hashtable();

				public long getUniqueId() throws Exception
				{
					return db.getNextObjectId(DbObjectTypeEnum.ProcessDefinition);
				}

				public long getNewId(long oldId) throws Exception
				{
					// The memo gives an old id that is met more than once the same new id.
					Long id = (Long) newIds.get(new Long(oldId));
					if (id == null) {
						id = new Long(getUniqueId());
						newIds.put(new Long(oldId), id);
					}
					return id.longValue();
				}
			});
			// A result of -1 means no version row exists for the label. This is read before the
			// new definition is stored.
			boolean exists = db.getPDMajorVersionWithLock(pds.label) != -1;
			ProcessDefinitionVersionStruct version = db.getProcessDefinitionVersionStruct(pds.label);
			pds.creationTime = System.currentTimeMillis();
			// For example, a latest major version of 3 gives 4.0; with no earlier version (0 or
			// less) the plan becomes 1.0.
			pds.majorVersion = version.latestMajorVersion > 0 ? version.latestMajorVersion + 1 : 1;
			pds.minorVersion = 0;
			LookupService.createProcessDefinition(pds, ProcessDefinitionStatesEnum.Draft.value(), pds.owner, null);
			// Only a label that is new gets a version row here; an existing row is left as it was.
			if (!exists) {
				version.label = pds.label;
				// -1 means no published version; the imported plan stays a draft.
				version.publishedProcessDefinitionId = -1;
				version.latestMajorVersion = pds.majorVersion;
				version.latestMinorVersion = pds.minorVersion;
				version.latestProcessDefinitionId = pds.processDefinitionId;
				db.createProcessDefinitionVersion(version, pds.label);
			}
		}
		finally {
			LookupService.releaseConnectionLogErrors(db);
		}
	}

	private static ServerOperationFailed failed(int code, Exception e, WFAppManifest manifest)
	{
		// An exception that already carries this code is kept, so its detail survives and it is
		// logged only where it was first wrapped.
		if (e instanceof ServerOperationFailed && ((ServerOperationFailed) e).getErrorCode() == code)
			return (ServerOperationFailed) e;
		ServerOperationFailed sof = new ServerOperationFailed(code, e);
		dLog.prn(0, "package " + (manifest == null ? null : manifest.getPackageName()) + ": " + sof);
		return sof;
	}
}
