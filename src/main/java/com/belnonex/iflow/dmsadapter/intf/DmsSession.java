package com.belnonex.iflow.dmsadapter.intf;

import com.belnonex.iflow.common.exceptions.DmsOperationFailed;
import com.belnonex.iflow.dmsadapter.dataobjects.Entity;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote session to a document store. The int handles returned by openForReading and
 * openForWritting are the ones readFile, writeToFile and closeFile take.
 */
public interface DmsSession extends Remote, Serializable {
  public Entity[] getDocuments(String key) throws RemoteException, DmsOperationFailed;

  /**
   * Copies the document key into the user folder checkoutDir (one folder name below the write
   * directory) and returns the path of the copy, which checkIn takes back. The document is not
   * locked by a check-out.
   */
  public String checkOut(String key, String checkoutDir) throws RemoteException, DmsOperationFailed;

  /**
   * Copies the checked-out copy localFile back over its document and removes the copy.
   * tmpFileHandle is -1, or a handle opened for writing on localFile (isCheckedOut true) whose
   * written content is committed first.
   */
  public void checkIn(String localFile, int tmpFileHandle) throws RemoteException, DmsOperationFailed;

  public String getReadDirectory() throws RemoteException, DmsOperationFailed;

  public String getWriteDirectory() throws RemoteException, DmsOperationFailed;

  /**
   * Stores localFile (a file in the write directory) as the document key. When isNew is true the
   * document must not exist yet; when false an existing document is replaced.
   */
  public void checkInNew(String localFile, String key, boolean isNew) throws RemoteException, DmsOperationFailed;

  public String[] getRootDirectories() throws RemoteException, DmsOperationFailed;

  public void destroyUserDirectory(String checkoutDir) throws RemoteException, DmsOperationFailed;

  public void deleteFile(String localWriteDir) throws RemoteException, DmsOperationFailed;

  /**
   * A lockFlag other than 0 locks the file for this session's user until closeFile with unlock
   * or unLock; readFile returns the content not read yet.
   */
  public int openForReading(String key, int lockFlag) throws RemoteException, DmsOperationFailed;

  /**
   * The int returned is the handle for later readFile/writeToFile calls. The caller ends its use
   * with closeFile, whose flags decide whether changes are committed and the lock released.
   * A lockFlag other than 0 locks the file as in openForReading. When isCheckedOut is true, key is
   * the path of a checked-out copy (see checkOut) rather than of a document of the store.
   */
  public int openForWritting(String key, int lockFlag, boolean isCheckedOut) throws RemoteException, DmsOperationFailed;

  public byte[] readFile(int fileHandle) throws RemoteException, DmsOperationFailed;

  /** Appends the first size bytes of buffer to the file. */
  public void writeToFile(int fileHandle, byte[] buffer, int size) throws RemoteException, DmsOperationFailed;

  /**
   * commit and unlock are independent, so a file can be closed and still stay locked.
   */
  public void closeFile(int fileHandle, boolean commit, boolean unlock) throws RemoteException, DmsOperationFailed;

  public void lock(String key) throws RemoteException, DmsOperationFailed;

  public void unLock(String key) throws RemoteException, DmsOperationFailed;
}
