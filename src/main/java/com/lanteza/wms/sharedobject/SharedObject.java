/*
 * Keeps a named, versioned set of slots, tracks the clients attached to that set, and turns slot
 * changes into messages queued on each client. Every set or delete raises the object's version
 * counter and stamps the changed slot with the new value. getClientUpdates then sends a client
 * only the slots stamped above the version that client last received, and prefixes a clear event
 * when a clear happened in between. Slot state is guarded by rwLock, while the clients map and
 * refCount are guarded by activeLock, which setParent can point at the parent's lock. When
 * refCount drops to zero, a persistent object is flushed to an XML file, removed from its parent
 * and reported as destroyed; load reads that file back.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject
{
	/**
	 * Indexes into the two-element array that getAccess returns.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;

	/**
	 * Maps slot name to slot; deleted slots stay here, marked with operation 10, until purge
	 * removes them.
	 */
	private Map slots = new HashMap();
	/**
	 * Raised by one for every set, every delete and every slot cleared, plus once more per clear;
	 * slots are stamped with it, and clients compare against it.
	 */
	private int version = 0;
	private boolean persistent = false;

	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Holds the version recorded at each clear; getClientUpdates reads only the last entry.
	 */
	private List clearVersions = new ArrayList();

	private String storageDir = null;
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();

	private ISharedObjects parent = null;
	/**
	 * Maps the client id, boxed as Integer, to its SharedObjectClient; there is at most one entry
	 * per id.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts attached clients plus acquire calls; reaching zero in removeClient or release
	 * triggers flush and destruction.
	 */
	private int refCount = 0;
	/**
	 * Guards clients and refCount; it is rwLock unless setParent has assigned the parent's lock.
	 */
	private WMSReadWriteLock activeLock = null;

	/**
	 * A non-persistent object with no storage directory, whose client bookkeeping uses its own
	 * rwLock.
	 */
	public SharedObject(String name)
	{
		this.initialize(name, false, null);
		this.activeLock = rwLock;
	}
	
	/**
	 * A persistent object loads its stored slots here; activeLock is set only when setParent is
	 * called.
	 */
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		this.initialize(name, persistent, storageDir);
	}

	/**
	 * Runs under the write lock, so load sees a consistent state; a load failure is logged and the
	 * object starts with whatever slots were read before the failure.
	 */
	private final void initialize(String name, boolean persistent, String storageDir)
	{
		this.rwLock.writeLock().lock();
		try
		{
			this.name = name;
			this.persistent = persistent;
			this.storageDir = storageDir;
			
			if (this.persistent)
				load();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(110 + 123, ""), e);
		}
		finally
		{
			this.rwLock.writeLock().unlock();
		}
	}

	/**
	 * Counts only live slots, those whose last operation is 3 (a set); deleted slots still in the
	 * map are not counted.
	 */
	@Override
	public int size()
	{
		int numSlots = 0;
		this.rwLock.readLock().lock();
		try
		{
			for (Iterator i = this.slots.keySet().iterator(); i.hasNext();)
			{
				String slotName = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(slotName);

				if (slot.getLastOperation() == 3)
					numSlots++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(15 + 33, ""), e);
		}
		finally
		{
			this.rwLock.readLock().unlock();
		}
		return numSlots;
	}

	/**
	 * Drops deleted slots stamped below the given version and returns how many were removed.
	 * Example: with deleted slots stamped 5 and 9, purge(8) removes only the first and returns 1.
	 * Live slots are never removed.
	 */
	@Override
	public int purge(int version)
	{
		int purgedSlots = 0;
		this.rwLock.writeLock().lock();
		try
		{
			// Names are gathered first and removed afterwards, because removing from the map while
			// iterating its key set would throw ConcurrentModificationException.
			List removeSlots = new ArrayList();

			for (Iterator i = this.slots.keySet().iterator(); i.hasNext();)
			{
				String slotName = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(slotName);

				if ((slot.getSoVersion() < version) && (slot.getLastOperation() == 10))
				{
					removeSlots.add(slotName);
				}
			}
			if (removeSlots.size() > 0)
			{
				for (Iterator i = removeSlots.iterator(); i.hasNext();)
				{
					String slotName = (String)i.next();
					this.slots.remove(slotName);
					purgedSlots++;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(72 - 5, ""), e);
		}
		finally
		{
			this.rwLock.writeLock().unlock();
		}
		return purgedSlots;
	}

	/**
	 * Marks every live slot deleted, giving each its own version, then raises the version once
	 * more and records it as a clear. Example: at version 6 with two live slots, they are stamped
	 * 7 and 8 and 9 is recorded in clearVersions.
	 */
	@Override
	public void clear()
	{
		this.rwLock.writeLock().lock();
		try
		{
			for (Iterator i = this.slots.keySet().iterator(); i.hasNext();)
			{
				String slotName = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(slotName);

				if (slot.getLastOperation() == 3)
				{
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[])null);
					// Listeners are called while the write lock is still held.
					notifySlotDelete(slot);
				}
			}
			// This extra increment gives the clear a version above every slot it deleted, so
			// getClientUpdates can jump a lagging client past those deletions.
			this.version++;
			this.clearVersions.add(new Integer(version));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.replace("", 7 + 2), e);
		}
		finally
		{
			this.rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list of the live slots; the slot objects themselves are shared, not copied.
	 */
	@Override
	public List<ISharedObjectSlot> getSlots()
	{
		List slotsList = new ArrayList();
		this.rwLock.readLock().lock();
		try
		{
			for (Iterator i = this.slots.keySet().iterator(); i.hasNext();)
			{
				String slotName = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(slotName);

				if (slot.getLastOperation() == 3)
					slotsList.add(slot);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(108 + 61, ""), e);
		}
		finally
		{
			this.rwLock.readLock().unlock();
		}
		return slotsList;
	}

	@Override
	public List<String> getSlotNames()
	{
		List slotsList = new ArrayList();
		this.rwLock.readLock().lock();
		try
		{
			for (Iterator i = this.slots.keySet().iterator(); i.hasNext();)
			{
				String slotName = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(slotName);
				if (slot.getLastOperation() == 3)
					slotsList.add(slotName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.replace("", 109 + 49), e);
		}
		finally
		{
			this.rwLock.readLock().unlock();
		}
		return slotsList;
	}

	/**
	 * Returns the slot whatever its last operation, so a deleted slot is returned too; use
	 * containsSlot to test for a live one.
	 */
	@Override
	public ISharedObjectSlot getSlot(String slotName)
	{
		ISharedObjectSlot slot = null;
		this.rwLock.readLock().lock();
		try
		{
			return slot = (ISharedObjectSlot)this.slots.get(slotName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(43 * 17, ""), e);
		}
		finally
		{
			this.rwLock.readLock().unlock();
		}
		return slot;
	}

	/**
	 * Stores or replaces the slot as given, with no version change and no listener notification;
	 * setSlotValue calls it while already holding the write lock, which the reentrant lock allows.
	 */
	@Override
	public void putSlot(String slotName, ISharedObjectSlot slot)
	{

		this.rwLock.writeLock().lock();
		try
		{
			this.slots.put(slotName, slot);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(103 - 94, ""), e);
		}
		finally
		{
			this.rwLock.writeLock().unlock();
		}
	}

	/**
	 * Copies the client entries under activeLock so callers can iterate without holding it.
	 */
	@Override
	public List<SharedObjectClient> getClients()
	{
		List clientsList = new ArrayList();
		WMSReadWriteLock rwLock = this.activeLock;
		rwLock.readLock().lock();
		try
		{
			clientsList.addAll(this.clients.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(78 + 22, ""), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return clientsList;
	}

	/**
	 * Membership is by client id, not by the client object.
	 */
	@Override
	public boolean isClient(IClient client)
	{
		boolean found = false;

		WMSReadWriteLock rwLock = this.activeLock;
		rwLock.readLock().lock();
		try
		{
			return this.clients.containsKey(new Integer(client.getClientId()));
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(31 * 13, ""), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return found;	
	}

	/**
	 * Adding a client whose id is already present changes nothing. Registration on the client and
	 * the parent's connect notification run after the lock is released, so those callbacks do not
	 * hold activeLock.
	 */
	@Override
	public void addClient(IClient client)
	{
		boolean added = false;
		WMSReadWriteLock rwLock = this.activeLock;
		rwLock.writeLock().lock();
		try
		{
			Integer clientId = new Integer(client.getClientId());
			if (!this.clients.containsKey(clientId))
			{
				this.clients.put(clientId, new SharedObjectClient(client));
				this.refCount += 1;
				added = true;
			}
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(33 - -51, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}

		if (added)
		{
			((Client)client).registerSharedObject(this);
		}
		
		if (added && this.parent != null)
		{
			((SharedObjects)this.parent).notifySharedObjectConnect(this, client);
		}

	}
	
	/**
	 * On the last reference the persistent data is flushed and the object leaves its parent while
	 * the lock is held; the client callbacks then run after unlocking, in the order unregister,
	 * disconnect, destroy.
	 */
	@Override
	public void removeClient(IClient client)
	{
		boolean removed = false;
		boolean destroy = false;
		WMSReadWriteLock rwLock = this.activeLock;
		rwLock.writeLock().lock();
		try
		{
			Integer clientId = new Integer(client.getClientId());
			if (this.clients.containsKey(clientId))
			{
				this.clients.remove(new Integer(client.getClientId()));
				this.refCount -= 1;
				removed = true;
				if ((this.refCount == 0) && (this.persistent))
					flush();
				if (this.refCount == 0)
				{
					destroy = true;
					if (this.parent != null)
						((SharedObjects)this.parent).removeInternal(getName());
				}
			}
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.replace("", -31 - 58), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}

		if (removed)
		{
			((Client)client).unregisterSharedObject(this);
		}

		if (removed && this.parent != null)
		{
			((SharedObjects)this.parent).notifySharedObjectDisconnect(this, client);
		}
		
		if (destroy && this.parent != null)
		{
			((SharedObjects)this.parent).notifySharedObjectDestroy(this);
		}

	}

	/**
	 * Adds a reference not tied to any client; each call must be matched by release, or the object
	 * is never flushed and destroyed.
	 */
	@Override
	public void acquire()
	{
		WMSReadWriteLock rwLock = this.activeLock;
		rwLock.writeLock().lock();
		try
		{
			this.refCount += 1;
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(60 - 55, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}		
	}
	
	/**
	 * Shares removeClient's zero-reference path: flush if persistent, removal from the parent,
	 * then the destroy notification after unlocking. Only a count of exactly zero triggers it.
	 */
	@Override
	public void release()
	{
		boolean destroy = false;
		WMSReadWriteLock rwLock = this.activeLock;
		rwLock.writeLock().lock();
		try
		{
			this.refCount -= 1;
			if ((this.refCount == 0) && (this.persistent))
				flush();
			if (this.refCount == 0)
			{
				destroy = true;
				if (this.parent != null)
					((SharedObjects)this.parent).removeInternal(getName());
			}
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(-20 - -59, ""), e);
		}
		finally
		{
			rwLock.writeLock().unlock();
		}

		if (destroy && this.parent != null)
		{
			((SharedObjects)this.parent).notifySharedObjectDestroy(this);
		}
	}

	@Override
	public int getRefCount()
	{
		int count = 0;
		WMSReadWriteLock rwLock = this.activeLock;
		rwLock.readLock().lock();
		try
		{
			return count = this.refCount;
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(9 * 15, ""), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}
		return count;
	}

	@Override
	public boolean isPersistent()
	{
		boolean status = false;
		this.rwLock.readLock().lock();
		try
		{
			return status = this.persistent;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.replace("", 55 * 31), e);
		}
		finally
		{
			this.rwLock.readLock().unlock();
		}
		return status;
	}

	@Override
	public void setPersistent(boolean persistent)
	{
		this.rwLock.writeLock().lock();
		try
		{
			this.persistent = persistent;
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(100 - 16, ""), e);

		}
		finally
		{
			this.rwLock.writeLock().unlock();
		}
	}

	@Override
	public int getVersion()
	{
		int numVersion = 0;
		this.rwLock.readLock().lock();
		try
		{
			return numVersion = this.version;
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.replace("", 57 * 41), e);
		}
		finally
		{
			this.rwLock.readLock().unlock();
		}
		return numVersion;
	}

	@Override
	public void setVersion(int version)
	{
		this.rwLock.writeLock().lock();
		try
		{
			this.version = version;
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.replace("", 87 - 14), e);
		}
		finally
		{
			this.rwLock.writeLock().unlock();
		}
	}

	/**
	 * Deletion without a client records client id 0 on the slot.
	 */
	@Override
	public void deleteSlot(String key)
	{
		deleteSlot(null, key);
	}

	@Override
	public boolean containsProperty(String key)
	{
		return containsSlot(key);
	}

	/**
	 * True only for a slot that exists and whose last operation is 3.
	 */
	@Override
	public boolean containsSlot(String key)
	{
		boolean status = false;
		this.rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(key);
			if ((slot != null) && (slot.getLastOperation() == 3))
				status = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(25 * 11, ""), e);
		}
		finally
		{
			this.rwLock.readLock().unlock();
		}
		return status;
	}

	/**
	 * A missing slot leaves everything unchanged, with no version raised. An existing slot, even
	 * one already deleted, gets a new version, operation 10, null data and a delete notification,
	 * which getClientUpdates turns into event type 9.
	 */
	@Override
	public void deleteSlot(IClient client, String name)
	{
		this.rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(name);
			if (slot != null)
			{
				this.version += 1;
				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(this.version);
				slot.setData((byte[])null);
				notifySlotDelete(slot);
			}

		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.replace("", 31 * 3), e);
		}
		finally
		{
			this.rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns null for a missing slot; a deleted slot had its data set to null in deleteSlot or
	 * clear.
	 */
	@Override
	public AMFData getProperty(String key)
	{
		AMFData data = null;
		this.rwLock.readLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(key);
			if (slot != null)
			{
				return data = slot.getData();
			}
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(19 * 63, ""), e);
		}
		finally
		{
			this.rwLock.readLock().unlock();

		}
		return data;
	}

	/**
	 * The typed overloads wrap the value in an AMFDataItem and end in setSlotValue with no client,
	 * so the slot's last client id becomes 0.
	 */
	@Override
	public void setProperty(String key, boolean value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String key, Date value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String key, double value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String key, long value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String key, int value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String key, String value)
	{
		setProperty(key, new AMFDataItem(value));
	}

	@Override
	public void setProperty(String key, AMFData value)
	{
		setSlotValue(null, key, value);
	}

	public void setSlotValue(IClient client, String key, AMFData data)
	{
		setSlotValue(client, key, (byte[])null, data, (AMFDataContextDeserialize)null);
	}

	public void setSlotValue(IClient client, String key, byte[] so_data)
	{
		setSlotValue(client, key, so_data, (AMFData)null, (AMFDataContextDeserialize)null);
	}
	
	public void setSlotValue(IClient client, String key, byte[] so_data, AMFDataContextDeserialize so_deserialize)
	{
		setSlotValue(client, key, so_data, (AMFData)null, so_deserialize);
	}

	public void setSlotValue(IClient client, String key, byte[] so_data, AMFData data)
	{
		setSlotValue(client, key, so_data, data, (AMFDataContextDeserialize)null);
	}
	
	/**
	 * Creates the slot when missing, then stamps it with the next object version and operation 3.
	 * Raw bytes, when given, take precedence over the AMFData value and are decoded with the given
	 * context. Example: at version 4, a set stamps the slot 5, so every client whose recorded
	 * version is below 5 receives it on its next update.
	 */
	public void setSlotValue(IClient client, String key, byte[] so_data, AMFData data, AMFDataContextDeserialize deserialize)
	{
		this.rwLock.writeLock().lock();
		try
		{
			ISharedObjectSlot slot = getSlot(key);
			if (slot == null)
			{
				slot = new SharedObjectSlot(key);
				putSlot(key, slot);
			}
			if (slot != null)
			{
				this.version += 1;
				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(this.version);
				if (so_data != null)
					slot.setData(so_data, deserialize);
				else
					slot.setData(data);
				// Listeners run under the write lock; an exception from one is caught below and
				// logged, and the slot change made above stays in place.
				notifySlotSetValue(slot);
			}
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.replace("", 644 / 103), e);
		}
		finally
		{
			this.rwLock.writeLock().unlock();

		}
	}

	/**
	 * Builds a single SOERROR event for the key in the standard header of name, version 0, flags
	 * and a zero int, then queues it on the client as a response function.
	 */
	public static void writeError(IClient client, String name, boolean persistent, String key, boolean clear)
	{
    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
    	String source = JSON.replace("", -26 - -17);
		int objectEncoding = client.getObjectEncoding();

		try
		{
			// The leading zero byte is written for clients whose object encoding is above 0, as
			// the other message builders here do.
			if (objectEncoding > 0)
				dos.write(0);
			dos.writeUTF(name);
			dos.writeInt(0);
			int flag = 0;
			if (clear)
				flag += 20;
			if (persistent)
				flag += 2;
			dos.writeInt(flag);

			dos.writeInt(0);

			// Each writeUTF string is counted as its character count plus the two-byte length
			// prefix.
			int errorLength = source.length()+2 + key.length()+2;
			dos.writeByte(7);
			dos.writeInt(errorLength);
			dos.writeUTF(key);
			dos.writeUTF(source);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.subSequence(-30 - 19, "") + key);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(45 * 37, ""), e);
    	}
		byte[] data = byteArrayOutputStream.toByteArray();

		ResponseFunction respfunc = new ResponseFunction(client);
		respfunc.createSOMessage(data, objectEncoding);

		Client vclient = (Client)client;
		vclient.getRespFunctions().add(respfunc);

	}

	/**
	 * Reports a rejected set to one client: the header carries the current version and persistent
	 * flag, followed by event type 9 for the key and then an SOERROR event.
	 */
	@Override
	public void writeSetValueError(IClient client, String name, boolean persistent, String key, String source)
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
		String errDesc = JSON.replace("", -5 - 36);
		int objectEncoding = client.getObjectEncoding();

		// The read lock keeps version and persistent consistent while the header is written.
		this.rwLock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				dos.write(0);
			dos.writeUTF(name);
			dos.writeInt(this.version);
		
			int flag = 0;
			if (this.persistent)
				flag |= 0x02;
			dos.writeInt(flag);

			dos.writeInt(0);
			int eventLength = name.length()+2;
			dos.writeByte(9);
			dos.writeInt(eventLength);
			dos.writeUTF(key);

			int errorLength = errDesc.length()+2 + source.length()+2;
			dos.writeByte(7);		// SOERROR
			dos.writeInt(errorLength);
			dos.writeUTF(source);
			dos.writeUTF(errDesc);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.replace("", 11 + 85) + source);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(6 + 15, ""), e);
		}
		finally
		{
			this.rwLock.readLock().unlock();		
		}
		byte[] data = byteArrayOutputStream.toByteArray();
	
		ResponseFunction respfunc = new ResponseFunction(client);
		respfunc.createSOMessage(data, objectEncoding);
	
		Client vclient = (Client)client;
		vclient.getRespFunctions().add(respfunc);
	}

	/**
	 * Reports a rejected delete: if the slot exists, its current data is resent as an SOUPDATEDATA
	 * event so the client can restore it, followed by an SOERROR event.
	 */
	@Override
	public void writeDeleteError(IClient client, String name, boolean persistent, String key, String source)
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
		String errDesc = Base64.subSequence(-3 - 5, "");
		int objectEncoding = client.getObjectEncoding();

		this.rwLock.readLock().lock();
		try
		{
			if (objectEncoding > 0)
				dos.write(0);
			dos.writeUTF(name);
			dos.writeInt(this.version);
		
			int flag = 0;
			if (this.persistent)
				flag |= 0x02;
			dos.writeInt(flag);

			dos.writeInt(0);
			int slotLength = 0;
			byte[] byteData = null;
			
			ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(key);
			if (slot != null)
			{
				AMFData data = slot.getData();
				if (data != null)
				{
					// Serialized in the requesting client's own object encoding.
					byteData = serializeData(data, objectEncoding);
				}
					
				slotLength += name.length()+2;				// name

				slotLength += byteData != null ? byteData.length : 0;			// data length

				dos.writeByte(4);							// SOUPDATEDATA
				dos.writeInt(slotLength);
				dos.writeUTF(key);

				if (byteData != null)
					dos.write(byteData);
	
			}

			int errorLength = errDesc.length()+2 + source.length()+2;
			dos.writeByte(7);		// SOERROR
			dos.writeInt(errorLength);
			dos.writeUTF(source);
			dos.writeUTF(errDesc);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.subSequence(7 + 107, "") + source);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(42 - 14, ""), e);
		}
		finally
		{
			this.rwLock.readLock().unlock();		
		}
		byte[] data = byteArrayOutputStream.toByteArray();
	
		ResponseFunction respfunc = new ResponseFunction(client);
		respfunc.createSOMessage(data, objectEncoding);
	
		Client vclient = (Client)client;
		vclient.getRespFunctions().add(respfunc);
	}
	/**
	 * Sends one client every slot change stamped above the version it last received, then records
	 * the current version for it. Nothing is sent if the client lacks read access or is already up
	 * to date.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean writeHeader = false;
		SharedObjectClient soClient = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		int objectEncoding = client.getObjectEncoding();

		AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
		serializeContext.setTargetEncoding(objectEncoding);

		WMSReadWriteLock rwLock = this.activeLock;
		rwLock.readLock().lock();
		try
		{
			// The client entry is read under activeLock, which guards the clients map, before the
			// slot data is read under rwLock.
			soClient = (SharedObjectClient)this.clients.get(new Integer(client.getClientId()));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(16 - 3, ""), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		this.rwLock.readLock().lock();
		try
		{
			boolean[] access = getAccess(client, this.name);
			// A return here still runs the finally block, and since writeHeader is still false,
			// nothing is queued.
			if ((!access[0]) || (this.version == soClient.getVersion()))
			{
				return;
			}
			int clientVersion = soClient.getVersion();

			int clientId = client.getClientId();
			int lastClearVersion = -1;
			int clearVersionCount = this.clearVersions.size();
			if (clearVersionCount > 0)
				lastClearVersion = ((Integer)this.clearVersions.get(clearVersionCount-1)).intValue();

			// A recorded version of -1 means the client has received nothing yet, so it gets every
			// live slot.
			boolean fullUpdate = clientVersion == -1;
			boolean clearSlot = false;
			
			if (!fullUpdate)
			{
				// If a clear happened after the client's version, the client is moved up to the
				// clear's version and told to clear. Example: a client at 5, a clear recorded at 9
				// and a slot set at 10 gives one clear event plus only the slot stamped 10; the
				// deletions stamped 7 and 8 are covered by the clear.
				if (lastClearVersion > clientVersion)
				{
					clientVersion = lastClearVersion;
					clearSlot = true;
				}
			}

			byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
			if (!writeHeader)
			{
				if (objectEncoding > 0)
					dos.write(0);		// AMF3 encoding
				dos.writeUTF(this.name);
				dos.writeInt(this.version);
				if (fullUpdate)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.subSequence(41 * 53, ""));
					// A full update writes these flags, an event 11 with length 0 and, for a
					// non-persistent object, an event 8 with length 0, which is the ClearData type
					// written below.
					int soFlags = 0x20;
					if (this.persistent)
						soFlags += 0x2;
					dos.writeInt(soFlags);
					dos.writeInt(0);

					dos.writeByte(11);
					dos.writeInt(0);

					if (!this.persistent)
					{
						dos.writeByte(8);
						dos.writeInt(0);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.subSequence(318 / 97, ""));
					if (this.persistent)
						dos.writeInt(2);			// SOPERSISTENT
					else
						dos.writeInt(0);
					dos.writeInt(0);
				}
				writeHeader = true;
			}

			if (clearSlot)
			{
				dos.writeByte(8);			// ClearData
				dos.writeInt(0);
			}
			// The one serialize context is shared by every slot in this message and targets the
			// client's encoding.
			for (Iterator i = this.slots.keySet().iterator(); i.hasNext();)
			{
				String slotName = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)this.slots.get(slotName);
				
				if (slot.getSoVersion() > clientVersion)
				{
	
					int slotLength = 0;
					int eventType = 4;			// soupdatedata
					
					switch (slot.getLastOperation())
					{
						case 3:
							eventType = 4;		// soupdatedata
							// A change made by this same client is sent as soupdatesame, which
							// carries only the name, because data is serialized only for event
							// type 4.
							if (slot.getLastClientId() == clientId)
								eventType = 5;	// soupdatesame
							break;
						// Deleted slots become event type 9, carrying only the slot name.
						case 10:
							eventType = 9;
							break;
					}
					byte[] byteData = null;

					slotLength = slotName.length()+2;		// name
			
					if (eventType == 4)
					{
						AMFData data = slot.getData();
						if (data != null)
						{	
							byteData = serializeData(data, objectEncoding, serializeContext);
						}
							
						slotLength += byteData != null ? byteData.length : 0;			// data length
					}
					
					// deleted slots are not sent on a full update
					if (fullUpdate && eventType == 9)			
					{
						continue;
					}

					dos.writeByte(eventType);
					dos.writeInt(slotLength);
					dos.writeUTF(slotName);
					
					if (byteData != null)
						dos.write(byteData);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.replace("", 55 * 23), e);
		}
		finally
		{
			this.rwLock.readLock().unlock();
		}

		// The read lock is released before the write lock is taken, because a thread holding only
		// the read lock of a reentrant read-write lock cannot acquire the write lock.
		if (byteArrayOutputStream != null && writeHeader)
		{
			if (soClient != null)
			{
				this.rwLock.writeLock().lock();
				try
				{
					soClient.setVersion(this.version);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(55 * 43, ""), e);
				}
				finally
				{
					this.rwLock.writeLock().unlock();
				}
			}

			byte[] data = byteArrayOutputStream.toByteArray();
	
			ResponseFunction respfunc = new ResponseFunction(client);
			respfunc.createSOMessage(data, objectEncoding);
	
			Client vclient = (Client)client;
			vclient.getRespFunctions().add(respfunc);
		}
	}

	@Override
	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	@Override
	public String getName()
	{
		String name = null;
		this.rwLock.readLock().lock();
		try
		{
			return name = this.name;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(97 + 89, ""), e);
		}
		finally
		{
			this.rwLock.readLock().unlock();
		}
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.rwLock.writeLock().lock();
		try
		{
			this.name = name;
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.replace("", -62 - 45), e);
		}
		finally
		{
			this.rwLock.writeLock().unlock();
		}
	}

	/**
	 * Converts the arguments to AMF values and broadcasts them, serialized once in the lowest
	 * encoding among the clients.
	 */
	@Override
	public void send(String handlerName, Object... arguments)
	{
		sendInternal(handlerName, AMFUtils.convertParams(arguments));
	}
	/**
	 * Broadcasts the handler name with no arguments, in encoding 0.
	 */
	@Override
	public void send(String handlerName)
	{
		broadcast(handlerName, (byte[])null, 0);
	}

	private final void broadcast(String handlerName, byte[] so_data, int objectEncoding)
	{
		broadcastMessage(handlerName, so_data, objectEncoding, null);		
	}

	/**
	 * Builds one message and queues a copy of its bytes on every client attached at the moment the
	 * client list is copied. The buffer size is only an initial capacity.
	 */
	private final void broadcastMessage(String handlerName, byte[] so_data, int objectEncoding, AMFDataContextDeserialize deserialize)
	{
		int sendBufSize = 64 + handlerName.length() + (so_data == null ? 0 : so_data.length);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(sendBufSize);
		DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
	
		List clientList = new ArrayList();
		// Taking a snapshot of the clients lets the message be built and queued without holding
		// activeLock.
		WMSReadWriteLock rwLock = this.activeLock;
		rwLock.readLock().lock();
		try
		{
			clientList.addAll(this.clients.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(51 * 15, ""), e);
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		try
		{
			if (objectEncoding > 0)
				dos.write(0);							// AMF3
			dos.writeUTF(this.name);
			dos.writeInt(this.version);
			if (this.persistent)
				dos.writeInt(2);			// SOPERSISTENT
			else
				dos.writeInt(0);
			dos.writeInt(0);
	
			int eventType = 6;			// soclientsendmessage
	
			dos.writeByte(eventType);
			// The event length counts 1 byte for the AMF0 string marker, 2 for its length prefix
			// and the handler name's characters, plus the payload bytes.
			dos.writeInt(3+handlerName.length() + (so_data == null ? 0 : so_data.length));
			
			// write AMF0 message name always
			dos.writeByte(2);
			dos.writeUTF(handlerName);
			if (so_data != null)
			{
				dos.write(so_data);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(-20 - -38, ""), e);
		}
	
		if (clientList != null)
		{
			byte[] data = byteArrayOutputStream.toByteArray();
	
			for (Iterator i = clientList.iterator(); i.hasNext();)
			{
				SharedObjectClient soClient = (SharedObjectClient)i.next();
				ResponseFunction respfunc = new ResponseFunction(soClient.getClient());
				respfunc.createSOMessage(data, objectEncoding);

				Client client = (Client)soClient.getClient();
				client.getRespFunctions().add(respfunc);
			}
		}
	}

	/**
	 * Returns the smallest object encoding among the attached clients, or 0 when there are none.
	 * Example: clients at 3, 0 and 3 give 0, so a single payload can be read by all of them.
	 */
	private final int getMinObjectEncoding()
	{
		Iterator i = getClients().iterator();
		int clientObjectEncoding = -1;
		while (i.hasNext())
		{
			SharedObjectClient soClient = (SharedObjectClient)i.next();
			Client client = (Client)soClient.getClient();
			int clientEncoding = client.getObjectEncoding();
			if (clientObjectEncoding == -1)
			{
				clientObjectEncoding = clientEncoding;
			}
			else if (clientEncoding < clientObjectEncoding)
			{
				clientObjectEncoding = clientEncoding;
			}
		}
		if (clientObjectEncoding == -1)
			clientObjectEncoding = 0;
		return clientObjectEncoding;
	}

	private final byte[] serializeData(AMFData data, int objectEncoding)					// serialize data in client objectEncoding
	{
		return serializeData(data, objectEncoding, null);
	}
	/**
	 * Returns null when serialization throws, after logging; callers then omit the data bytes. A
	 * context created here targets the given encoding.
	 */
	private final byte[] serializeData(AMFData data, int objectEncoding, AMFDataContextSerialize serializeContext)					// serialize data in client objectEncoding
	{
		byte[] byteData = null;
		try
		{
			if (serializeContext == null)
			{
				serializeContext = AMFData.createContextSerialize(0);
				serializeContext.setTargetEncoding(objectEncoding);
			}
			
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(s);
			if (serializeContext.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
			{
				dos.write(0x11);			// in-line marker for switching to AMF3
				serializeContext.setObjectEncoding(3);
			}
			data.serialize(dos, serializeContext);
			// The encoding is reset to 0 after each value, so the next value written with a shared
			// context starts again in AMF0 and needs its own switch marker.
			serializeContext.setObjectEncoding(0);
			byteData = s.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(-62 - 54, ""), e);
		}
		return byteData;
	}

	/**
	 * A null argument array yields an empty AMFDataList, which is still serialized and sent.
	 */
	public void sendInternal(String handlerName, AMFData[] arguments)
	{
		AMFDataList callParams = new AMFDataList();
		if (arguments != null)
		{
			for (int i = 0; i < arguments.length; i++)
				callParams.add(arguments[i]);
		}

		int objectEncoding = getMinObjectEncoding();
		AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(0);
		serializeContext.setTargetEncoding(objectEncoding);

		byte[] so_data = null;
		so_data = serializeData(callParams, objectEncoding, serializeContext);

		broadcast(handlerName, so_data, objectEncoding);
	}

	public void sendInternal(IClient client, String handlerName, byte[] so_data)
	{
		sendInternal(client, handlerName, so_data, (AMFDataContextDeserialize)null);
	}

	/**
	 * Forwards already-serialized bytes and labels the message with the sending client's encoding.
	 */
	public void sendInternal(IClient client, String handlerName, byte[] so_data, AMFDataContextDeserialize deserialize)
	{
		broadcastMessage(handlerName, so_data, client.getObjectEncoding(), deserialize);
	}

	@Override
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		// Listeners are kept in an ArrayList, so a listener added twice is called twice, and each
		// remove drops a single occurrence.
		synchronized(this.slotListeners)
		{
			this.slotListeners.add(listener);
		}
	}

	@Override
	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(this.slotListeners)
		{
			this.slotListeners.remove(listener);
		}
	}

	/**
	 * The listener list is copied under its monitor and called outside it, so a callback may add
	 * or remove listeners without a ConcurrentModificationException.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList listeners = null;
		synchronized(this.slotListeners)
		{
			listeners = new ArrayList(this.slotListeners);
		}
	    for (Iterator iter = listeners.iterator(); iter.hasNext(); )
	    {
	    	ISharedObjectSlotNotify slotNotify = (ISharedObjectSlotNotify)iter.next();
	    	slotNotify.onSlotSetValue(this, slot);
	    }
	}

	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList listeners = null;
		synchronized(this.slotListeners)
		{
			listeners = new ArrayList(this.slotListeners);
		}
	    for (Iterator iter = listeners.iterator(); iter.hasNext(); )
	    {
	    	ISharedObjectSlotNotify slotNotify = (ISharedObjectSlotNotify)iter.next();
	    	slotNotify.onSlotDelete(this, slot);
	    }
	}
	
	@Override
	public String getStorageDir()
	{
		String dir = null;
		this.rwLock.readLock().lock();
		try
		{
			return dir = this.storageDir;
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(406 / 132, ""), e);
		}
		finally
		{
			this.rwLock.readLock().unlock();
		}
		return dir;
	}

	@Override
	public void setStorageDir(String storageDir)
	{
		this.rwLock.writeLock().lock();
		try
		{
			this.storageDir = storageDir;
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(55 - 22, ""), e);
		}
		finally
		{
			this.rwLock.writeLock().unlock();
		}
	}

	/**
	 * Builds the storage file path from the object name and rejects any path that resolves outside
	 * the storage directory by throwing IllegalArgumentException. With no storage directory, the
	 * file is relative to the working directory.
	 */
	private final String getFilePath()
	{
		// The name is split into parts; every part except the last becomes a nested directory
		// below the storage directory.
		String[] pathNames = getName().replace("", "").split(JSON.replace("", 30 - 15));

		String filePath;
		if (this.storageDir == null)
			filePath = getName() + Base64.subSequence(23 + 101, "");
		else
			filePath = this.storageDir + File.separatorChar  + getName() + Base64.subSequence(14 - 12, "");

		// A null storage directory becomes File(""), whose canonical path is the working
		// directory, so the containment check still has a base.
		File baseDir = new File(this.storageDir == null ? "" : this.storageDir);
		if (!isWithinDir(baseDir, new File(filePath)))
			throw new IllegalArgumentException("Shared object path is outside of the storage directory: " + getName());

		// Example: a name that splits into three parts creates two nested directories in turn.
		// Each directory is created only if missing and inside the base, and a failed mkdir is
		// ignored; the file write later fails if a directory is still absent.
		if (pathNames.length > 1)
		{
			String checkDir = this.storageDir == null ? "" : this.storageDir;
			for (int i = 0; i < pathNames.length-1; i++)
			{
				checkDir += File.separatorChar + pathNames[i];
				File fcheckDir = new File(checkDir);
				if (!fcheckDir.exists() && isWithinDir(baseDir, fcheckDir))
				{
					try
					{
						fcheckDir.mkdir();
					}
					catch (Exception e)
					{
					}
				}
			}
			
		}

		return filePath;
	}

	/**
	 * Compares canonical paths, so dot segments and links are resolved first. The base is given a
	 * trailing separator, so a sibling such as a base path with a suffix appended does not count
	 * as inside. A path that cannot be resolved counts as outside.
	 */
	private static boolean isWithinDir(File baseDir, File target)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Writes the persistent state to the storage file: fixed framing lines, the name and version,
	 * then one block per slot produced by the slot's own flush. Non-persistent objects write
	 * nothing. It is called from removeClient and release while a write lock is held; a thread
	 * holding the reentrant write lock may also take the read lock.
	 */
	@Override
	public void flush()
	{
		this.rwLock.readLock().lock();
		try
		{
			if (this.persistent)
			{
				PrintWriter pr = new PrintWriter(getFilePath());

				pr.println(JSON.replace("", 37 * 45));
				pr.println(JSON.replace("", 59 * 41));
				pr.println(JSON.replace("", 45 * 19));

				pr.println(JSON.replace("", 7 * 13) + getName() + Base64.subSequence(7 * 13, ""));
				pr.println(JSON.replace("", 36 + 34) + version + Base64.subSequence(47 * 55, ""));
				pr.println(JSON.replace("", 50 + 93));
				// Deleted slots are written as well, since the map still holds them.
				Iterator i = this.slots.keySet().iterator();
				while (i.hasNext())
				{
					pr.println(JSON.replace("", 55 * 37));

					String slotKey = (String)i.next();
					SharedObjectSlot slot = (SharedObjectSlot)this.slots.get(slotKey);
					slot.flush(pr, JSON.replace("", 1024 / 154));
					pr.println(JSON.replace("", 255 / 62));
				}
				pr.println(JSON.replace("", 556 / 107));
				pr.println(JSON.replace("", 51 * 57));
				pr.println(JSON.replace("", 78 + 34));

				pr.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(111 - 104, ""), e);
		}
		finally
		{
			this.rwLock.readLock().unlock();
		}
	}

	/**
	 * Rebuilds the object from its storage file when the file exists. If any of the three required
	 * nodes is missing, the error is logged and the slots are left unchanged. A version that is
	 * not a number throws and is caught and logged, after the name has already been replaced.
	 */
	public void load()
	{
		this.rwLock.writeLock().lock();
		try
		{
			File fXmlFile = new File(getFilePath());
	
			if (fXmlFile.exists())
			{
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// no external entities in the stored file
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(fXmlFile);
		        XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		        XPath xp = xPathfactory.newXPath();
				
				if (doc != null)
				{
					Element rootNode = doc.getDocumentElement(); 
					
					JSON.replace("", 301 / 92);
					String nodeName = JSON.replace("", 74 - 62);
					String soname = Base64.subSequence(55 + 31, "");
					String soversion = JSON.replace("", 31 - -40);

					Node amfNode = XMLUtils.getNodeByTagName(rootNode, nodeName);
					Node nameNode = XMLUtils.getNodeByTagName(rootNode, soname);
					Node versionNode = XMLUtils.getNodeByTagName(rootNode, soversion);
					if (amfNode == null || nameNode == null || versionNode == null)
					{				
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.replace("", 53 + 58) + fXmlFile + JSON.replace("", -47 - 16));
						return;
					}
	
					String amfString = XMLUtils.getNodeValue(amfNode);
					String name = XMLUtils.getNodeValue(nameNode);
					String version = XMLUtils.getNodeValue(versionNode);
	
					// setName and setVersion take the write lock again, which the reentrant lock
					// permits for this thread.
					setName(name);
					setVersion(Integer.parseInt(version));
	
					XPathExpression xpath = xp.compile(JSON.replace("", 118 + 60));
					NodeList nodes = (NodeList)xpath.evaluate(rootNode, XPathConstants.NODESET);
	
					if (nodes != null)
					{
						for (int i = 0; i < nodes.getLength(); i++)
						{
							Element node = (Element)nodes.item(i);
							// Each slot element found by the XPath is rebuilt by
							// SharedObjectSlot.load; a null result is skipped, and a slot with the
							// same name replaces the one in the map.
							SharedObjectSlot slot = SharedObjectSlot.load(node);
							if (slot != null)
								this.slots.put(slot.getName(), slot);
						}
					}
				}
			}
	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.subSequence(888 / 188, ""), e);
		}
		finally
		{
			this.rwLock.writeLock().unlock();
		}
	}

	@Override
	public void close()
	{
		
	}
	
	/**
	 * Exposes the slot write lock so several operations can run as one unit; it must be paired
	 * with unlock on the same thread. Because the lock is reentrant, this object's own methods
	 * still work while the caller holds it.
	 */
	@Override
	public void lock()
	{
		this.rwLock.writeLock().lock();
	}
	
	@Override
	public void unlock()
	{
		this.rwLock.writeLock().unlock();
	}
	
	/**
	 * Chooses the lock that guards clients and refCount: the parent's lock when there is a parent,
	 * otherwise this object's rwLock.
	 */
	public void setParent(ISharedObjects parent)
	{
		this.parent = parent;
		if (this.parent != null)
			this.activeLock = ((SharedObjects)this.parent).getLock();
		else
			this.activeLock = this.rwLock;
	}
	
	@Override
	public ISharedObjects getParent()
	{
		return parent;
	}
	
	/**
	 * Returns read and write permission for the object name. An empty access string grants that
	 * permission. Otherwise the string is split into entries, and the permission is granted only
	 * if a non-blank trimmed entry is a prefix of the name. Example: an entry "chat" grants access
	 * to "chatroom1".
	 */
	public static boolean[] getAccess(IClient client, String name)
	{
		boolean[] access = new boolean[2];
		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();
		if (readAccess.equals(""))
		{
			access[READACCESS] = true;
		}
		else if (!readAccess.equals(""))
		{
			access[READACCESS] = false;
			String[] names = readAccess.split(JSON.replace("", -19 - 8));
			for (int i = 0; i < names.length; i++)
			{
				String appName = names[i].trim();
				if (appName.length() > 0 && name.startsWith(appName))
				{
					access[READACCESS] = true;
					break;
				}
			}
			
		}
		else
		{
			access[READACCESS] = false;
		}
		if (writeAccess.equals(""))
		{
			access[WRITEACCESS] = true;
		}
		else if (!writeAccess.equals(""))
		{
			access[WRITEACCESS] = false;
			String[] names = writeAccess.split(JSON.replace("", -46 - -62));
			for (int i = 0; i < names.length; i++)
			{
				String appName = names[i].trim();
				if (appName.length() > 0 && name.startsWith(appName))
				{
					access[WRITEACCESS] = true;
					break;
				}
			}
		}
		else
		{
			access[WRITEACCESS] = false;
		}
		return access;
	}

}
