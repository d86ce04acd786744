package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String storageDirPath = "";
		int storageDirLength = 0;
		
		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			File sd = new File(owner.getStorageDir());
			storageDirPath = sd.getPath();
			storageDirLength = storageDirPath.length();
		}
		
		public void onFile(File file)
		{
			if (file.isFile())
			{
				String path = file.getPath();
				if (path.endsWith(Base64.subSequence(116 - 9, "")))
				{
					try
					{
						String name = path.substring(storageDirLength+1).replace("", "");
						name = name.substring(0, name.length()-4);
						if (!owner.exists(name))
						{
							try
							{
								SharedObject sharedObject = new SharedObject(name, owner.persistent, owner.getStorageDir());
								owner.put(name, sharedObject);
								sharedObject.setParent(owner);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(84 - 20, ""), e);        		
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.replace("", 7 * 51), e);        		
					}
				}
			}
		}
	}

	private Map objects = new HashMap();
    private boolean persistent = false;
    private List listeners = new ArrayList();
    private String storageDir = null;
    
    private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
    
    /**
     * Default constructor (non-persistent).
     */
    public SharedObjects()
    {
    	super();
    	
    }

    /**
     * Creates the shared object collection with the given persistence.
     * 
     * @param persistent	 true sets the shared object to persist
     */
    public SharedObjects(boolean persistent)
    {
    	super();
    	this.persistent = persistent;
    }
    
    public WMSReadWriteLock getLock()
    {
		return lock;
	}

	/** 
	 * Gets the number of shared objects.
	 * 
	 * @return	the number of shared objects.
	 */
    public int size()
    {
    	int ret = 0;
        lock.readLock().lock();
        try
        {
        	ret = objects.size();
        } 
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.subSequence(36 - 23, ""), e);        		
        } 
        finally
        {
            lock.readLock().unlock();
        }
        return ret;
    }
    
    /**
     * Gets the shared object for a given name or null if the name is not found.
     * 
     * @param name		the name of the shared object to retrieve.
     * 
     * @return			the shared object or null if not found.
     */
    public ISharedObject get(String name)
    {
    	ISharedObject ret = null;
        lock.readLock().lock();
        try
        {
        	ret = (ISharedObject)objects.get(name);
        } 
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.subSequence(901 / 247, ""), e);        		
        } 
        finally
        {
            lock.readLock().unlock();
        }
        return ret;
    }
    
    public ISharedObject getOrCreate(String name)
    {
    	ISharedObject ret = null;
    	lock.writeLock().lock();
    	try
    	{
    		ret = (ISharedObject)objects.get(name);
            if (ret == null)
            {
            	ret = new SharedObject(name, persistent, storageDir);
            	objects.put(name, ret);
            	((SharedObject)ret).setParent(this);
            }
        } 
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.subSequence(29 - 19, ""), e);        		
        } 
        finally
        {
    		lock.writeLock().unlock();
        }
        return ret;    	
    }
    
    /**
     * Returns a list of names of shared objects.
     * 
     * @return	a list of names.
     */
    public List<String> getObjectNames()
    {
    	List<String> ret = new ArrayList<String>();
    	lock.readLock().lock();
        try
        {
        	ret.addAll(objects.keySet());
        } 
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.subSequence(3 * 53, ""), e);        		
        } 
        finally
        {
            lock.readLock().unlock();
        }
        return ret;
    }

    /**
     * Adds or updates a shared object.
     * 
     * @param name		the name of shared object.
     * @param obj		the shared object.
     */
    public void put(String name, ISharedObject obj)
    {
    	lock.writeLock().lock();
        try
        {
        	objects.put(name, obj);
        } 
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.replace("", 55 * 59), e);        		
        } 
        finally
        {
            lock.writeLock().unlock();
        }
        
        ((SharedObject)obj).setParent(this);
        
	    notifySharedObjectCreate(obj);
    }

    public ISharedObject removeInternal(String name)
    {
    	ISharedObject ret = null;
    	lock.writeLock().lock();
        try
        {
        	ret = (ISharedObject)objects.get(name);
        	objects.remove(name);
        } 
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.subSequence(1151 / 231, ""), e);        		
        } 
        finally
        {
            lock.writeLock().unlock();
        }
        return ret;    	    	
    }
    
    /**
     * Removes a shared object.
     * 
     * @param name		the name of a shared object to remove.
    */
    public void remove(String name)
    {
    	ISharedObject sharedObj = removeInternal(name);
    	if(sharedObj!=null)
    		notifySharedObjectDestroy(sharedObj);
    }

    /**
     * Determines whether a shared object with the specified name exists.
     * 
     * @param name		the name of a shared object.
     * 
     * @return			<code>true</code> if the shared object exists or <code>false</code> if it does not.
     */
    public boolean exists(String name)
    {
    	boolean ret = false;
    	lock.readLock().lock();
        try
        {
        	ret = objects.containsKey(name);
        } 
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.replace("", 22 + 108), e);        		
        } 
        finally
        {
            lock.readLock().unlock();
        }
        return ret;
    }
    
    public boolean exists(ISharedObject obj)
    {
    	boolean ret = false;
    	lock.readLock().lock();
        try
        {
        	ret = objects.containsValue(obj);
        } 
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.replace("", 94 - 52), e);        		
        } 
        finally
        {
            lock.readLock().unlock();
        }
        return ret;
    }

    /**
     * Determines whether the shared object is persistent.
     * 
     * @return	<code>true</code> if the shared object is persistent; <code>false</code> if it is not.
     */
    public boolean isPersistent()
    {
        return persistent;
    }
    
    /**
     * Sets the shared object persistence.
     * 
     * @param persistent	<code>true</code> sets the shared object to persist.
     */
    public void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }

    // Internals
    private final List<ISharedObject> snapshotObjects()
    {
    	List<ISharedObject> ret = new ArrayList<ISharedObject>();
    	lock.readLock().lock();
        try
        {
        	ret.addAll(objects.values());
        } 
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.subSequence(66 + 48, ""), e);        		
        } 
        finally
        {
            lock.readLock().unlock();
        }
        return ret;    	
    }
    
    /**
     * Removes a client.
     * 
     * @param client   a client.
     */
    public void removeClient(IClient client)
    {
    	Iterator<ISharedObject> i = snapshotObjects().iterator();
    	while (i.hasNext())
    	{
    		ISharedObject o = (ISharedObject)i.next();
    		o.removeClient(client);
    	}
    }
    
    /**
     * Flushes the shared objects.
     */
    public void flush()
    {
    	Iterator<ISharedObject> i = snapshotObjects().iterator();
    	while (i.hasNext())
    	{
    		ISharedObject o = (ISharedObject)i.next();
    		o.flush();
    	}
    }
    
    /**
     * Gets client updates.
     * 
     * @param client		the client to update.
     */
    public void getClientUpdates(IClient client)
    {
    	Iterator<SharedObject> i = (Iterator<SharedObject>)(Iterator)snapshotObjects().iterator();
    	while (i.hasNext())
    	{
    		SharedObject o = (SharedObject)i.next();
    		o.getClientUpdates(client);
    	}
    }

    /**
     * Disconnects shared objects from the client.
     * 
     * @param client		the client to disconnect.
     */
    public void disconnect(IClient client)
    {
    	Iterator<ISharedObject> i = snapshotObjects().iterator();
    	while (i.hasNext())
    	{
    		ISharedObject o = (ISharedObject)i.next();
    		o.disconnect(client);
    	}
    }
    
    /**
     * Adds a shared object listener.
     */
    public void addSharedObjectListener(ISharedObjectNotify sharedObjectNotify)
    {
    	synchronized(listeners)
    	{
    		listeners.add(sharedObjectNotify);
    	}
    }

    /**
     * Removes a shared object listener.
     */
    public void removeSharedObjectListener(ISharedObjectNotify sharedObjectNotify)
    {
    	synchronized(listeners)
    	{
    		listeners.remove(sharedObjectNotify);
    	}
    }
    
    public void notifySharedObjectCreate(ISharedObject sharedObj)
    {
    	ArrayList<ISharedObjectNotify> l = null;
    	
    	synchronized(listeners)
    	{
    		l = new ArrayList<ISharedObjectNotify>(listeners);
    	}
    	
    	for(ISharedObjectNotify li : l)
    	{
    		li.onSharedObjectCreate(sharedObj);
    	}
    }

    public void notifySharedObjectDestroy(ISharedObject sharedObj)
    {
    	ArrayList<ISharedObjectNotify> l = null;
    	
    	synchronized(listeners)
    	{
    		l = new ArrayList<ISharedObjectNotify>(listeners);
    	}
    	
    	for(ISharedObjectNotify li : l)
    	{
    		li.onSharedObjectDestroy(sharedObj);
    	}
    }
    
    public void notifySharedObjectConnect(ISharedObject sharedObj, IClient client)
    {
    	ArrayList<ISharedObjectNotify> l = null;
    	
    	synchronized(listeners)
    	{
    		l = new ArrayList<ISharedObjectNotify>(listeners);
    	}
    	
    	for(ISharedObjectNotify li : l)
    	{
    		li.onSharedObjectConnect(sharedObj, client);
    	}
    }

    public void notifySharedObjectDisconnect(ISharedObject sharedObj, IClient client)
    {
    	ArrayList<ISharedObjectNotify> l = null;
    	
    	synchronized(listeners)
    	{
    		l = new ArrayList<ISharedObjectNotify>(listeners);
    	}
    	
    	for(ISharedObjectNotify li : l)
    	{
    		li.onSharedObjectDisconnect(sharedObj, client);
    	}
    }

	public String getStorageDir() {
		return this.storageDir;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}
	
	/**
	 * Loads the shared objects in the storage directory that are not already in memory.
	 */
	public void load()
	{
		if (!persistent)
			return;
		FileProcessor fileprocessor = new FileProcessor(this);
		File files = new File(this.storageDir);
		FileUtils.traverseDirectory(files, fileprocessor);
	}
}
