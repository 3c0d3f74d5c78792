package com.belnonex.iflow.dmsadapter.impl;

import com.belnonex.iflow.common.BaseSystemEnvironment;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.DmsOperationFailed;
import com.belnonex.iflow.dmsadapter.dataobjects.Entity;
import com.belnonex.iflow.dmsadapter.dataobjects.EntityTypeEnum;
import com.belnonex.iflow.dmsadapter.intf.DmsSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.stream.Stream;

/**
 * Document store over plain folders. The documents lie below the folders of the comma list
 * DMSRoot (the first one is the read directory); the write directory &lt;ServerRoot&gt;/dmsusers
 * holds the user folders, in which checkOut puts its copies as
 * &lt;user folder&gt;/&lt;root index&gt;/&lt;path below the root&gt;, and the temporary files of
 * the handles open for writing. Locks belong to a user and are kept in memory for all sessions;
 * open handles belong to one session.
 */
public class DmsSessionImpl implements DmsSession {

  private static final String USER_FOLDERS = "dmsusers";

  private static DebugLog dLog = new DebugLog("DmsSessionImpl");

  /** The user name holding the lock of each locked file, by path. */
  private static final Hashtable locks = new Hashtable();

  private String user;
  private File[] roots;
  private File writeDir;
  /**
   * Handle number to OpenFile; a handle is valid only in the session that opened it.
   */
  private Hashtable openFiles = new Hashtable();
  /**
   * Handles start at 1 and are not reused within a session, so -1 never names one; checkIn takes
   * -1 as "no handle".
   */
  private int lastHandle = 0;

  /** A file opened by handle; temp is the file being written, null when opened for reading. */
  private static class OpenFile implements Serializable {
    File target;
    File temp;
    long position;
  }

  /**
   * @param password not checked: the user signed in through the directory already
   */
  public DmsSessionImpl(String user, String password) {
    this.user = user;
    // At least one root is expected: roots[0] is the read directory and the base of relative keys.
    StringTokenizer st = new StringTokenizer(BaseSystemEnvironment.vDMSRoot, ",");
    roots = new File[st.countTokens()];
    for (int i = 0; i < roots.length; i++) {
      // Made absolute and normalized so the startsWith checks in rootOf, inside and anyFile
      // compare like paths.
      roots[i] = normalize(new File(st.nextToken().trim()));
      roots[i].mkdirs();
    }
    writeDir = normalize(new File(BaseSystemEnvironment.vServerRoot, USER_FOLDERS));
    writeDir.mkdirs();
  }

  public Entity[] getDocuments(String key) throws DmsOperationFailed {
    File dir = storeFile("getDocuments", key);
    // listFiles gives null when dir is no directory or cannot be read; that is reported with
    // 14604.
    File[] files = dir.listFiles();
    if (files == null)
      throw fail("getDocuments", 14604, null, key);
    // Sorted so the listing comes in a fixed order by path; File order follows the platform's case
    // rules.
    Arrays.sort(files);
    Entity[] entities = new Entity[files.length];
    for (int i = 0; i < files.length; i++)
      entities[i] = new Entity(files[i].isDirectory() ? EntityTypeEnum.eteDIR : EntityTypeEnum.eteFILE,
          files[i].getPath());
    return entities;
  }

  public String[] getRootDirectories() {
    String[] paths = new String[roots.length];
    for (int i = 0; i < roots.length; i++)
      paths[i] = roots[i].getPath();
    return paths;
  }

  public String getReadDirectory() {
    return roots[0].getPath();
  }

  public String getWriteDirectory() {
    return writeDir.getPath();
  }

  public String checkOut(String key, String checkoutDir) throws DmsOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("checkOut(" + key + ", " + checkoutDir + ")");
    File doc = storeFile("checkOut", key);
    if (!doc.isFile())
      throw fail("checkOut", 14604, null, key);
    // storeFile already checked that doc lies below a root, so root is never -1 here.
    int root = rootOf(doc);
    // Example: roots[1] = /data/b, key /data/b/x/y.doc and checkoutDir u1 give
    // <writeDir>/u1/1/x/y.doc; checkIn reads the root index back from the middle part.
    File copy = new File(new File(userFolder("checkOut", checkoutDir), Integer.toString(root)),
        roots[root].toPath().relativize(doc.toPath()).toString());
    copy(doc, copy);
    return copy.getPath();
  }

  public void checkIn(String localFile, int tmpFileHandle) throws DmsOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("checkIn(" + localFile + ", " + tmpFileHandle + ")");
    File copy = resolve("checkIn", localFile, writeDir);
    File doc = null;
    // rel is user folder, root index, then the path below the root, so a checked-out copy has more
    // than 2 name parts.
    Path rel = writeDir.toPath().relativize(copy.toPath());
    if (inside(copy, writeDir) && copy.isFile() && rel.getNameCount() > 2) {
      try {
        // A non-numeric or out-of-range index throws here and is caught below, leaving doc null.
        doc = new File(roots[Integer.parseInt(rel.getName(1).toString())], rel.subpath(2, rel.getNameCount()).toString());
      }
      catch (RuntimeException e) {
        // not a copy made by checkOut
      }
    }
    if (doc == null)
      throw fail("checkIn", 14601, null, localFile, writeDir.getPath());
    // Checked before the handle is closed, so a refused check-in leaves the handle open.
    if (lockedByOther(doc))
      throw fail("checkIn", 14602, null, doc.getPath());
    // -1 means no handle. Otherwise the handle must be the one writing this very copy; closing it
    // commits its temp file onto the copy and releases this user's lock on the copy before the
    // copy goes into the store.
    if (tmpFileHandle != -1) {
      if (!copy.equals(handle("checkIn", tmpFileHandle).target))
        throw fail("checkIn", 14606, null, localFile);
      closeFile(tmpFileHandle, true, true);
    }
    // The copy is deleted only after the store file is written; a failed copy throws first and
    // keeps it.
    copy(copy, doc);
    copy.delete();
  }

  public void checkInNew(String localFile, String key, boolean isNew) throws DmsOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("checkInNew(" + localFile + ", " + key + ", " + isNew + ")");
    File src = resolve("checkInNew", localFile, writeDir);
    // The source must lie strictly below the write directory.
    if (!inside(src, writeDir))
      throw fail("checkInNew", 14610, null, localFile);
    if (!src.isFile())
      throw fail("checkInNew", 14604, null, localFile);
    File doc = storeFile("checkInNew", key);
    if (doc.isDirectory())
      throw fail("checkInNew", 14610, null, key);
    // With isNew an existing document is refused; without it, the document is overwritten.
    if (isNew && doc.exists())
      throw fail("checkInNew", 14611, null, key);
    if (lockedByOther(doc))
      throw fail("checkInNew", 14602, null, key);
    // Unlike checkIn, the source file stays where it is.
    copy(src, doc);
  }

  public void destroyUserDirectory(String checkoutDir) throws DmsOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("destroyUserDirectory(" + checkoutDir + ")");
    // userFolder accepts only a folder directly below the write directory, so neither writeDir
    // itself nor a store path is removed here.
    File dir = userFolder("destroyUserDirectory", checkoutDir);
    // A missing user folder is no error.
    if (dir.exists())
      deleteTree("destroyUserDirectory", dir);
  }

  public void deleteFile(String localWriteDir) throws DmsOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("deleteFile(" + localWriteDir + ")");
    File f = anyFile("deleteFile", localWriteDir);
    // Neither the write directory nor a root itself may be deleted; all are normalized, so equals
    // compares like paths.
    if (f.equals(writeDir) || Arrays.asList(roots).contains(f))
      throw fail("deleteFile", 14610, null, localWriteDir);
    if (!f.exists())
      throw fail("deleteFile", 14604, null, localWriteDir);
    // The whole tree goes, so a lock held by another user on any path below f refuses it.
    if (lockedByOtherBelow(f))
      throw fail("deleteFile", 14602, null, localWriteDir);
    // A failure stops at that path; what was deleted before stays deleted.
    deleteTree("deleteFile", f);
  }

  public int openForReading(String key, int lockFlag) throws DmsOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("openForReading(" + key + ", " + lockFlag + ")");
    File f = anyFile("openForReading", key);
    if (!f.isFile())
      throw fail("openForReading", 14607, null, key);
    // lockFlag 0 opens without a lock; any other value takes one and is refused while another user
    // holds it.
    if (lockFlag != 0 && !takeLock(f))
      throw fail("openForReading", 14608, null, key);
    // A null temp marks the handle as read-only.
    return open(f, null);
  }

  public int openForWritting(String key, int lockFlag, boolean isCheckedOut) throws DmsOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("openForWritting(" + key + ", " + lockFlag + ", " + isCheckedOut + ")");
    File f;
    if (isCheckedOut) {
      f = resolve("openForWritting", key, writeDir);
      if (!inside(f, writeDir) || !f.isFile())
        throw fail("openForWritting", 14601, null, key, writeDir.getPath());
    }
    else {
      // The store file need not exist yet; closeFile creates it and its folders on commit.
      f = storeFile("openForWritting", key);
      if (f.isDirectory())
        throw fail("openForWritting", 14610, null, key);
    }
    // With lockFlag set the lock is taken; without it, the open is refused only while another user
    // holds the lock.
    if (lockFlag != 0 ? !takeLock(f) : lockedByOther(f))
      throw fail("openForWritting", 14602, null, key);
    try {
      // Writes go to a temp file in the write directory; the target changes only on a committing
      // closeFile.
      return open(f, File.createTempFile("dms", ".tmp", writeDir));
    }
    catch (IOException e) {
      throw fail("openForWritting", 14606, e, key);
    }
  }

  public byte[] readFile(int fileHandle) throws DmsOperationFailed {
    OpenFile of = handle("readFile", fileHandle);
    // A handle opened for writing cannot be read.
    if (of.temp != null)
      throw fail("readFile", 14606, null, of.target.getPath());
    try (RandomAccessFile in = new RandomAccessFile(of.target, "r")) {
      // Reads everything from position to the end in one go, and an empty array at the end.
      // Example: a 10-byte file at position 4 gives 6 bytes, and position becomes 10.
      byte[] buffer = new byte[(int) Math.max(0, in.length() - of.position)];
      in.seek(of.position);
      in.readFully(buffer);
      of.position += buffer.length;
      return buffer;
    }
    catch (IOException e) {
      throw fail("readFile", 14606, e, of.target.getPath());
    }
  }

  public void writeToFile(int fileHandle, byte[] buffer, int size) throws DmsOperationFailed {
    OpenFile of = handle("writeToFile", fileHandle);
    if (of.temp == null)
      throw fail("writeToFile", 14606, null, of.target.getPath());
    // Each call appends to the temp file, so chunks land in call order.
    try (OutputStream out = new FileOutputStream(of.temp, true)) {
      out.write(buffer, 0, size);
    }
    catch (IOException | RuntimeException e) {
      throw fail("writeToFile", 14606, e, of.target.getPath());
    }
  }

  public void closeFile(int fileHandle, boolean commit, boolean unlock) throws DmsOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("closeFile(" + fileHandle + ", " + commit + ", " + unlock + ")");
    OpenFile of = handle("closeFile", fileHandle);
    // Removed first, so the handle is gone whatever happens below, a failure included.
    openFiles.remove(Integer.valueOf(fileHandle));
    try {
      if (of.temp != null && commit) {
        // A lock another user took since opening blocks the commit; the temp file is still deleted
        // below.
        if (lockedByOther(of.target))
          throw fail("closeFile", 14602, null, of.target.getPath());
        of.target.getParentFile().mkdirs();
        // Replaces the target in one move; a read handle has no temp, so committing it writes
        // nothing.
        Files.move(of.temp.toPath(), of.target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    catch (IOException e) {
      throw fail("closeFile", 14606, e, of.target.getPath());
    }
    finally {
      // After a move the temp no longer exists; otherwise an uncommitted or failed write is
      // discarded.
      if (of.temp != null)
        of.temp.delete();
      // Only this user's lock is released; another user's stays.
      if (unlock)
        releaseLock(of.target);
    }
  }

  public void lock(String key) throws DmsOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("lock(" + key + ")");
    if (!takeLock(anyFile("lock", key)))
      throw fail("lock", 14608, null, key);
  }

  public void unLock(String key) throws DmsOperationFailed {
    if (DebugLog.TRACE_INF) dLog.prn("unLock(" + key + ")");
    String path = anyFile("unLock", key).getPath();
    // Only the holder may unlock; the check and the removal run under the map's monitor.
    synchronized (locks) {
      if (!user.equals(locks.get(path)))
        throw fail("unLock", 14609, null, key);
      locks.remove(path);
    }
  }

  private int open(File f, File temp) {
    OpenFile of = new OpenFile();
    of.target = f;
    of.temp = temp;
    // Pre-increment: the first handle is 1.
    openFiles.put(Integer.valueOf(++lastHandle), of);
    return lastHandle;
  }

  private OpenFile handle(String method, int fileHandle) throws DmsOperationFailed {
    OpenFile of = (OpenFile) openFiles.get(Integer.valueOf(fileHandle));
    if (of == null)
      throw fail(method, 14606, null, "handle " + fileHandle);
    return of;
  }

  /** Takes the lock of f for this session's user; false when another user holds it. */
  private boolean takeLock(File f) {
    // Check and put run under one monitor, so two users cannot both take the lock.
    synchronized (locks) {
      if (lockedByOther(f))
        return false;
      // Taking a lock the user already holds succeeds again.
      locks.put(f.getPath(), user);
      return true;
    }
  }

  private boolean lockedByOther(File f) {
    // Keys are normalized paths, so a file reached through different spellings still has one key.
    Object owner = locks.get(f.getPath());
    return owner != null && !owner.equals(user);
  }

  /** True when another user holds the lock of f or of a path below it. */
  private boolean lockedByOtherBelow(File f) {
    synchronized (locks) {
      for (Object path : locks.keySet()) {
        File locked = new File((String) path);
        // Path.startsWith compares whole name parts: /a/bc is not below /a/b, while f itself
        // counts.
        if (locked.toPath().startsWith(f.toPath()) && lockedByOther(locked))
          return true;
      }
      return false;
    }
  }

  /** Releases the lock of f if this session's user holds it. */
  private void releaseLock(File f) {
    synchronized (locks) {
      if (user.equals(locks.get(f.getPath())))
        locks.remove(f.getPath());
    }
  }

  private static File normalize(File f) {
    return f.getAbsoluteFile().toPath().normalize().toFile();
  }

  private static boolean inside(File f, File dir) {
    // Strictly below: dir itself is not inside.
    return f.toPath().startsWith(dir.toPath()) && !f.equals(dir);
  }

  /** A relative path is taken below base. */
  private File resolve(String method, String path, File base) throws DmsOperationFailed {
    if (path == null)
      throw fail(method, 14610, null, path);
    File f = new File(path);
    // normalize drops . and .. parts, so the later checks see the real place: <root>/../x falls
    // outside the root.
    return normalize(f.isAbsolute() ? f : new File(base, path));
  }

  /** The index of the root holding f, or -1. */
  private int rootOf(File f) {
    for (int i = 0; i < roots.length; i++)
      if (f.toPath().startsWith(roots[i].toPath()))
        return i;
    return -1;
  }

  /** A root or a path below one; a relative key is taken below the first root. */
  private File storeFile(String method, String key) throws DmsOperationFailed {
    File f = resolve(method, key, roots[0]);
    if (rootOf(f) < 0)
      throw fail(method, 14610, null, key);
    return f;
  }

  /** A path of the store or of the write directory. */
  private File anyFile(String method, String key) throws DmsOperationFailed {
    File f = resolve(method, key, roots[0]);
    // Unlike storeFile, also accepts paths below the write directory and the write directory
    // itself.
    if (rootOf(f) < 0 && !f.toPath().startsWith(writeDir.toPath()))
      throw fail(method, 14610, null, key);
    return f;
  }

  /** The user folder of that name, directly below the write directory. */
  private File userFolder(String method, String name) throws DmsOperationFailed {
    File dir = resolve(method, name, writeDir);
    // Only a single name passes: "a/b", ".." or an empty name leave a parent other than writeDir.
    if (!writeDir.equals(dir.getParentFile()))
      throw fail(method, 14610, null, name);
    return dir;
  }

  private void copy(File from, File to) throws DmsOperationFailed {
    try {
      // The target's folders are made first; an existing target is replaced.
      to.getParentFile().mkdirs();
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e) {
      throw fail("copy", 14605, e, from.getPath());
    }
  }

  private void deleteTree(String method, File f) throws DmsOperationFailed {
    try (Stream<Path> paths = Files.walk(f.toPath())) {
      // Reverse order puts children before their parents, so each folder is empty when it is
      // deleted.
      for (Path p : paths.sorted(Comparator.reverseOrder()).toArray(Path[]::new))
        Files.delete(p);
    }
    catch (IOException e) {
      throw fail(method, 14606, e, f.getPath());
    }
  }

  private DmsOperationFailed fail(String method, int code, Throwable cause, String... params) {
    // params fill the message's parameters in order; every failure is logged at level 0 and
    // returned for the caller to throw.
    DmsOperationFailed dof = new DmsOperationFailed(code, cause);
    for (int i = 0; i < params.length; i++)
      dof.setParam(i, params[i]);
    dLog.prn(0, method + ": " + dof.getMessage());
    return dof;
  }
}
