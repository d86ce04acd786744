package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import java.util.List;

/**
 * Named shared objects, the clients connected to them, and listeners told when objects are
 * created, destroyed, connected and disconnected.
 */
public interface ISharedObjects
{
	public WMSReadWriteLock getLock();
	public int size();
	public ISharedObject get(String name);
	public ISharedObject getOrCreate(String name);
	public List<String> getObjectNames();
	public void put(String name, ISharedObject obj);
	/**
	 * Unlike remove, this hands back an ISharedObject.
	 */
	public ISharedObject removeInternal(String name);
	public void remove(String name);
	public boolean exists(String name);
	public boolean exists(ISharedObject obj);
	public boolean isPersistent();
	public void setPersistent(boolean persistent);
	public void removeClient(IClient client);
	public void flush();
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify sharedObjectNotify);
	public void removeSharedObjectListener(ISharedObjectNotify sharedObjectNotify);
	public void notifySharedObjectCreate(ISharedObject sharedObj);
	public void notifySharedObjectDestroy(ISharedObject sharedObj);
	public void notifySharedObjectConnect(ISharedObject sharedObj, IClient client);
	public void notifySharedObjectDisconnect(ISharedObject sharedObj, IClient client);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
