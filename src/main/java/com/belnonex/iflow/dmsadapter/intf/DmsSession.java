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

  public String checkOut(String key, String checkoutDir) throws RemoteException, DmsOperationFailed;

  public void checkIn(String localFile, int tmpFileHandle) throws RemoteException, DmsOperationFailed;

  public String getReadDirectory() throws RemoteException, DmsOperationFailed;

  public String getWriteDirectory() throws RemoteException, DmsOperationFailed;

  public void checkInNew(String localFile, String key, boolean isNew) throws RemoteException, DmsOperationFailed;

  public String[] getRootDirectories() throws RemoteException, DmsOperationFailed;

  public void destroyUserDirectory(String checkoutDir) throws RemoteException, DmsOperationFailed;

  public void deleteFile(String localWriteDir) throws RemoteException, DmsOperationFailed;

  public int openForReading(String key, int lockFlag) throws RemoteException, DmsOperationFailed;

  /**
   * The int returned is the handle for later readFile/writeToFile calls. The caller ends its use
   * with closeFile, whose flags decide whether changes are committed and the lock released.
   */
  public int openForWritting(String key, int lockFlag, boolean isCheckedOut) throws RemoteException, DmsOperationFailed;

  public byte[] readFile(int fileHandle) throws RemoteException, DmsOperationFailed;

  public void writeToFile(int fileHandle, byte[] buffer, int size) throws RemoteException, DmsOperationFailed;

  /**
   * commit and unlock are independent, so a file can be closed and still stay locked.
   */
  public void closeFile(int fileHandle, boolean commit, boolean unlock) throws RemoteException, DmsOperationFailed;

  public void lock(String key) throws RemoteException, DmsOperationFailed;

  public void unLock(String key) throws RemoteException, DmsOperationFailed;
}
