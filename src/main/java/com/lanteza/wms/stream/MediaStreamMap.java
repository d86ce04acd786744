/*
 * Keeps the registry of one application instance's media streams and the objects tied to them.
 * Streams are keyed by a 64-bit value that holds the owning client or connection id in the upper
 * 32 bits and the stream index in the lower bits; alongside sit published names, name groups, live
 * stream packetizers, DVR recorders and license holders. getStreamClientless and the getStream
 * overloads with bWrite set create streams lazily, wire them to their owner and announce them to
 * module functions (and to listeners in the client and clientless paths); destroyStream undoes
 * this and releases the stream's licenses. The index allocators reserve keys by storing null
 * values, so readers of the stream map skip nulls. streamLock guards streams and both license
 * maps, streamNamesLock guards names, name groups and delayed removals, and the packetizer,
 * recorder and listener collections are guarded by synchronizing on themselves.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap {
	/**
	 * One entry in nameGroupDelayRemoveMap: the group parked for removal and the
	 * System.currentTimeMillis value at which it was parked, which doWatchdog compares against
	 * nameGroupRemoveDelayTime.
	 */
	class NameGroupHolder {
		long addedTime = -1;
		MediaStreamMapGroup group = null;
	}
	
	private static final Class<MediaStreamMap> logClass = MediaStreamMap.class;
	/**
	 * Equals 2^16; the clientless allocator masks its counter with 0xFFFF, so the indexes it hands
	 * out stay below this value.
	 */
	public static final int MAXSTREAMINDEX = 65536;
	/**
	 * Key is (owner id << 32) + stream index, or the bare index for clientless streams. A value
	 * may be null while an index is reserved by getNextStreamIndex but no stream has been stored
	 * yet.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * One stream per published name; setStreamName overwrites any earlier entry for the same name.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * Per stream key, one LicenseHolder per stream type. Guarded by streamLock's write lock,
	 * filled by addLicense(IMediaStream, int) and emptied by destroyStream.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Per packetizer instance, one LicenseHolder per stream type, also under streamLock; emptied
	 * by removeLiveStreamPacketizer.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	/**
	 * Stays null until ensureNameGroupCollections runs under streamNamesLock's write lock, so the
	 * read-only group methods check for null first.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id for name groups; starts at 1 and is only read and bumped under streamNamesLock's
	 * write lock, both by getNextNameGroupId and by addNameGroup when a group has no id.
	 */
	protected long nameGroupId = 1;
	/**
	 * Milliseconds, since doWatchdog adds it to System.currentTimeMillis values. Zero makes group
	 * removal immediate and a positive value parks removed groups.
	 */
	protected int nameGroupRemoveDelayTime = 0;
	/**
	 * Keyed by group name, so parking a second group under the same name replaces the first
	 * holder, and addNameGroup cancels a pending removal by name.
	 */
	protected Map<String, NameGroupHolder> nameGroupDelayRemoveMap = new HashMap<String, NameGroupHolder>();
	/**
	 * Guards streams, streamLicenses and packetizerLicenses; the write lock is taken for every
	 * insert or removal, the read lock for lookups and snapshots.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup, nameGroupDelayRemoveMap and the
	 * nameGroupId counter.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by synchronizing on the list itself; the notify methods copy it under that monitor
	 * and call listeners outside it.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	/**
	 * Counter for clientless stream indexes; only its low 16 bits are used by
	 * getNextStreamIndex().
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	/**
	 * Keys come from buildPacketizerKey. The map is its own monitor and
	 * getLiveStreamPacketizerLock hands it out so outside code can share that monitor.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Keys come from buildDvrRecorderKey; guarded by synchronizing on the map itself.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	public boolean debugDVRShutdown = false;

	public MediaStreamMap(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		// Reads a boolean from the application's DVR properties, falling back to the field's
		// initial false when the property is absent; it switches on the extra logging in
		// removeDvrRecorder.
		debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(JSON.replace("", 27 * 21), debugDVRShutdown);
	}

	/**
	 * Gets the stream list lock.
	 *
	 * @return the stream list lock
	 */
	public WMSReadWriteLock getStreamListLock() {
		// Exposes the lock the methods here take around the stream and license maps, so outside
		// code can coordinate with them.
		return streamLock;
	}

	/**
	 * Gets the stream name lock.
	 *
	 * @return the stream name lock
	 */
	public WMSReadWriteLock getStreamNameLock() {
		return streamNamesLock;
	}
	
	/**
	 * Returns the stream names published for this application
	 * @return List of stream names
	 */
	public List<String> getPublishStreamNames() {
		List<String> streamNameList = null;
		streamNamesLock.readLock().lock();
		try {
			// Copies the names while the read lock is held so the caller gets a snapshot it can
			// use after the lock is released; if the copy throws, the error is logged and null is
			// returned.
			streamNameList = new ArrayList<String>(this.streamNames.keySet());					
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 27 * 15) + e.toString());
		}
		finally {
			streamNamesLock.readLock().unlock();
		}
		return streamNameList;
	}
	
	/**
	 * Gets the streams.
	 *
	 * @return the streams
	 */
	public List<IMediaStream> getStreams() {
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try {
			// Snapshot taken under the read lock; the null filtering below runs on the copy
			// without holding the lock.
			streamList.addAll(this.streams.values());					
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 40 + 52) + e.toString());
		}
		finally {
			streamLock.readLock().unlock();
		}
		
		// Removes reserved-but-empty slots left by the getNextStreamIndex methods. It walks
		// backwards so removing an element does not shift the ones still to be checked.
		for (int i=streamList.size()-1; i>=0; i--) {
			if (streamList.get(i) == null)
				streamList.remove(i);
		}
		
		return streamList;
	}
	
	/**
	 * Gets the stream.
	 *
	 * @param client the client
	 * @param index the index
	 * @return the stream
	 */
	public IMediaStream getStream(IClient client, int index)
	{
		// Read-only lookup: with bWrite false no stream is created, and the value comes from the
		// client's stream cache.
		return getStream(client, index, false);
	}
	
	/**
	 * Gets the stream.
	 *
	 * @param index the index
	 * @param streamClassName the stream class name
	 * @return the stream
	 */
	public IMediaStream getStreamClientless(int index, String streamClassName)
	{
		// Uses the bare index as the key, with no owner bits, so clientless streams share the key
		// space used by getNextStreamIndex() and removeStream(int).
		IMediaStream ms = null;
		streamLock.readLock().lock();
		try{
			ms = streams.get(new Long(index));
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(4 - -50,"") + exception.toString());
		}
		finally {
			streamLock.readLock().unlock();
		}
		
		if (ms == null)
		{
			// On a miss, the stream is built by the factory from the given class name and stored
			// under the write lock.
			ms = MediaStreamFactory.createStream(streamClassName, this, index);
			streamLock.writeLock().lock();
			try {
				streams.put(new Long(index), ms);
			}
			catch (Exception exception)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", -18 - -55) + exception.toString());			
			}
			finally {
				streamLock.writeLock().unlock();
			}
		}
		
		if (appInstance != null)
		{
			// The module hook runs before the listeners.
			appInstance.getModFunctions().onStreamCreate(ms);
			notifyMediaStreamCreate(ms);
		}
		
		return ms;
	}
	
	/**
	 * Gets the stream.
	 *
	 * @param client the client
	 * @param index the index
	 * @param bWrite the b write
	 * @return the stream
	 */
	public IMediaStream getStream(IClient client, int index, boolean bWrite)
	{
		IMediaStream ms = null;
		// Builds the owner-qualified key. For client id 5 and index 3 it is 5 * 2^32 + 3 =
		// 21474836483; with a null client the key is just 3.
		long streamIndex = index;
		if (client != null)
			streamIndex+=((long)client.getClientId()<<32);
		
		streamLock.readLock().lock();
		try{
			ms = streams.get(streamIndex);
			// For a read the value from streams is replaced by the client's own cache, so only
			// streams cached for this client are returned. With a null client the cast call
			// throws, which is logged, and the value read from streams is kept.
			if (!bWrite)
			{
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				// The cache monitor is taken while streamLock's read lock is still held, so the
				// lock order here is streamLock first, then the client's cache.
				synchronized (streamCache) {
					ms = streamCache.get(streamIndex);
				}				
			}				
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(20 - 24,"") + exception.toString());
		}
		finally {
			streamLock.readLock().unlock();
		}
		
		if (ms == null) {
			if (bWrite)
			{
				// Default class for new streams; the client's stream type replaces it when set.
				// The client is read here before any null check, so this branch expects a non-null
				// client.
				String baseClassName = Base64.subSequence(37 - -22,"");
				String streamClassName = client.getStreamType();
				if (streamClassName != null)
					baseClassName = streamClassName;
				
				ms = MediaStreamFactory.createStream(baseClassName, this, index);
			
				streamLock.writeLock().lock();
				try {
					// Stored under the owner-qualified key, which replaces any null reservation
					// made for this index by getNextStreamIndex(IClient).
					streams.put(streamIndex, ms);
				}
				catch (Exception exception)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", -59 - -15) + exception.toString());			
				}
				finally {
					streamLock.writeLock().unlock();
				}
				
				if (client != null)
				{
					// Copies the client's buffer time and its packetizer and transcoder lists into
					// the new stream before it is registered and attached.
					ms.setBufferTime(client.getBufferTime());
					ms.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
					ms.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
					((Client)client).registerStream(ms);
					
					ms.setClient(client);
					Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();

					synchronized (streamCache) {
						// Caches the stream under the same key so that later read-only lookups for
						// this client find it; removeStream(IClient, int) takes it out again.
						streamCache.put(streamIndex, ms);
					}										
				}
				
				// Module and listener notifications run only when a stream was just created, not
				// on a plain lookup.
				if (appInstance != null)
				{
					appInstance.getModFunctions().onStreamCreate(ms);
					notifyMediaStreamCreate(ms);
				}
			}
		}
		return ms;
	}

	/**
	 * Gets the stream.
	 *
	 * @param connection the connection
	 * @param index the index
	 * @return the stream
	 */
	public IMediaStream getStream(INetConnection connection, int index)
	{
		// Read-only lookup: with bWrite false no stream is created.
		return getStream(connection, index, false);
	}
	
	/**
	 * Gets the stream.
	 *
	 * @param connection the connection
	 * @param index the index
	 * @param bWrite the b write
	 * @return the stream
	 */
	public IMediaStream getStream(INetConnection connection, int index, boolean bWrite)
	{
		IMediaStream ms = null;
		long streamIndex = index;
		// Same key layout as the client variant, using the net connection id for the upper 32
		// bits. This variant has no per-owner cache and reads streams directly.
		if (connection != null)
			streamIndex+=((long)connection.getNetConnectionId()<<32);
		
		streamLock.readLock().lock();
		try{
			ms = streams.get(streamIndex);
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(19 + 54,"") + exception.toString());
		}
		finally {
			streamLock.readLock().unlock();
		}
		
		if (ms == null) {
			if (bWrite)
			{
				if (connection != null)
				{
					// Default class for new streams; the connection's stream type replaces it when
					// set.
					String baseClassName = JSON.replace("", -7 - 62);
					String streamClassName = connection.getStreamType();
					if (streamClassName != null)
						baseClassName = streamClassName;
					
					ms = MediaStreamFactory.createStream(baseClassName, this, index);
				}
				else
				{
					try {
						// With no connection the stream is instantiated reflectively from a fixed
						// class name through its no-argument constructor. Any exception is
						// swallowed, and the index is then stored as the stream's src.
						Class<?> clazz = Class.forName(Base64.subSequence(5 * 49,""));
						if (clazz != null)
							ms = (IMediaStream)clazz.newInstance();
					}
					catch(Exception e) {}

					ms.setSrc(index);					
				}
				streamLock.writeLock().lock();
				try {
					streams.put(streamIndex, ms);
				}
				catch (Exception exception)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(33 * 19,"") + exception.toString());
				}
				finally {
					streamLock.writeLock().unlock();
				}
				
				if (connection != null)
				{
					// Registers the new stream with its connection; destroyStream unregisters it
					// through the stream's own getNetConnection.
					connection.registerStream(ms);
				}
				
				if (appInstance != null)
				{
					// Only the module hook is called in this path; notifyMediaStreamCreate is not.
					appInstance.getModFunctions().onStreamCreate(ms);
				}
			}
		}
		return ms;
	}
	
	/**
	 * Gets the stream.
	 *
	 * @param name the name
	 * @return the stream
	 */
	public IMediaStream getStream(String name)
	{
		IMediaStream ms = null;
		streamNamesLock.readLock().lock();
		try{
			// Returns the stream currently published under the name, or null if none.
			ms = streamNames.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", -57 - 20) + e.toString());			
		}
		finally {
			streamNamesLock.readLock().unlock();
		}
		return ms;
	}
	
	/**
	 * Sets the stream name.
	 *
	 * @param ms the ms
	 * @param name the name
	 */
	public void setStreamName(IMediaStream ms, String name)
	{
		streamNamesLock.writeLock().lock();
		try {
			// Overwrites any stream already mapped to this name.
			streamNames.put(name, ms);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(27 * 31,"") + e.toString());			
		}
		finally {
			streamNamesLock.writeLock().unlock();
		}

		return;
	}
	
	/**
	 * Clear stream name.
	 *
	 * @param name the name
	 */
	public void clearStreamName(String name)
	{
		streamNamesLock.writeLock().lock();
		try {
			// Removes the mapping whatever stream it points to; the two-argument form removes it
			// only for a matching stream.
			streamNames.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(-15 - -23,"") + e.toString());
		}
		finally {
			streamNamesLock.writeLock().unlock();
		}

		return;
	}

	/**
	 * Stream to index.
	 *
	 * @param ms the ms
	 * @return the long
	 */
	public long streamToIndex(IMediaStream ms)
	{
		// Rebuilds the key from the stream's src and its client id, as getStream(IClient, ...)
		// does. Only the client is considered, so a stream stored under a net-connection key maps
		// here to its bare index unless it also has a client.
		long streamIndex = ms.getSrc();
		IClient client = ms.getClient();
		if (client != null)
			streamIndex+=((long)client.getClientId()<<32);
		
		return streamIndex;
	}
	
	/**
	 * Clear stream name.
	 *
	 * @param name the name
	 * @param ms the ms
	 */
	public void clearStreamName(String name, IMediaStream ms)
	{
		streamNamesLock.writeLock().lock();
		try {
			// Removes the name only if it still maps to a stream with the same key, so a newer
			// publisher under this name is left in place.
			IMediaStream compareStream = streamNames.get(name);
			if (compareStream != null) {
				if (streamToIndex(ms) == streamToIndex(compareStream))
					streamNames.remove(name);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 18 + 78) + e.toString());
		}
		finally {
			streamNamesLock.writeLock().unlock();
		}

		return;
	}
	
	/**
	 * Gets the next stream index.
	 *
	 * @param connection the connection
	 * @return the next stream index
	 */
	public int getNextStreamIndex(INetConnection connection)
	{		
		Long id=null;
		// Probes indexes 1, 2, 3, ... for this connection until a free key is reserved. For
		// connection 7 with indexes 1 and 2 in use, it reserves (7 << 32) | 3 and returns 3. The
		// loop exits only through the return inside it.
		for(int i=0; id==null; i++)
		{
			id = Long.valueOf((long)connection.getNetConnectionId()<<32 | (long)(i+1));
			// A cheap check under the read lock skips taken keys without blocking other readers.
			streamLock.readLock().lock();
			try{
				if (streams.containsKey(id))
					id = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(250 / 38,"") + e.toString());
			}
			finally {
				streamLock.readLock().unlock();
			}
			
			if (id == null)
				continue;
			
			streamLock.writeLock().lock();
			try{
				// Checked again under the write lock because another thread may have taken the key
				// after the read lock was released; the null put reserves the slot until a stream
				// is stored there.
				if (streams.containsKey(id))
					id = null;
				else
					streams.put(id, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 981 / 248) + e.toString());
			}
			finally {
				streamLock.writeLock().unlock();
			}
			
			if (id != null)
				return i+1;
		}
		
		return -1;
	}	

	
	/**
	 * Gets the next stream index.
	 *
	 * @param client the client
	 * @return the next stream index
	 */
	public int getNextStreamIndex(IClient client)
	{
		Long id=null;
		for(int i=0; id==null; i++)
		{
			// Same probe as the connection variant, but keyed by the client id; a
			// getStream(IClient, index, true) call later replaces the null reservation.
			id = Long.valueOf((long)client.getClientId()<<32 | (long)(i+1));
			streamLock.readLock().lock();
			try{
				if (streams.containsKey(id))
					id = null;
			}
			catch (Exception exception)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(33 - 9,"") + exception.toString());
			}
			finally {
				streamLock.readLock().unlock();
			}
			
			if (id == null)
				continue;
			
			streamLock.writeLock().lock();
			try{
				if (streams.containsKey(id))
					id = null;
				else
					streams.put(id, null);
			}
			catch (Exception exception)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(86 + 48,"") + exception.toString());
			}
			finally {
				streamLock.writeLock().unlock();
			}

			if (id != null)
				return i+1;
		}
		
		return -1;
	}	
	
	/**
	 * Gets the next stream index.
	 *
	 * @return the next stream index
	 */
	public int getNextStreamIndex()
	{
		Long id=null;
		int retIdx = -1;
		for(int i=0; id==null; i++)
		{
			// Takes the low 16 bits of a shared counter, so indexes run up to 65535 and wrap. When
			// the counter reaches 65536 the result is 0, which is skipped, and the next call
			// yields 1.
			retIdx = (int)(nextStreamId.incrementAndGet()&0xFFFF);
			if (retIdx == 0)
				continue;
			// Keys carry no owner bits here, matching getStreamClientless and removeStream(int).
			id = Long.valueOf(retIdx);
			streamLock.readLock().lock();
			try{
				if (streams.containsKey(id))
					id = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 47 * 15) + e.toString());			
			}
			finally {
				streamLock.readLock().unlock();
			}
			
			if (id == null)
				continue;
			
			streamLock.writeLock().lock();
			try{
				// Rechecked under the write lock because another thread may have reserved this key
				// since the read check; the null put holds the slot.
				if (streams.containsKey(id))
					id = null;
				else
					streams.put(id, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(52 - 16,"") + e.toString());			
			}
			finally {
				streamLock.writeLock().unlock();
			}
			
			if (id != null)
				return retIdx;
		}
		
		return -1;
	}	
	
	/**
	 * Gets the count.
	 *
	 * @return the count
	 */
	public int getCount()
	{
		int ret = 0;
		streamLock.readLock().lock();
		try{
			// The count includes null reservations, so it can exceed the size of getStreams().
			ret = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 72 + 55) + e.toString());			
		}
		finally {
			streamLock.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Removes the stream.
	 *
	 * @param connection the connection
	 * @param index the index
	 */
	public void removeStream(INetConnection connection, int index)
	{
		long streamIndex = index;
		// Builds the connection-qualified key; the literal passed on is only used in the warning
		// logged when no stream is found.
		streamIndex+=((long)connection.getNetConnectionId()<<32);
		
		destroyStream(streamIndex, JSON.replace("", -32 - 18));
	}

	/**
	 * Removes the stream.
	 *
	 * @param client the client
	 * @param index the index
	 */
	public void removeStream(IClient client, int index)
	{
		long streamIndex = index;
		streamIndex+=((long)client.getClientId()<<32);

		// Drops the client's cached copy first, so read-only getStream calls stop returning it
		// while destruction goes on.
		Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
		synchronized (streamCache) {
			streamCache.remove(streamIndex);
		}				

		destroyStream(streamIndex, Base64.subSequence(-6 - 58,""));
	}
	
	/**
	 * Removes the stream.
	 *
	 * @param index the index
	 */
	public void removeStream(int index)
	{
		// Bare index key, as used for clientless streams.
		destroyStream(index, JSON.replace("", 20 - 63));
	}

	/**
	 * Destroy stream.
	 *
	 * @param streamIndex the stream index
	 * @param rpcNamespace the rpc namespace
	 */
	private final void destroyStream(long streamIndex, String rpcNamespace)
	{
		// Tears a stream down in a fixed order. Module functions and listeners are told while the
		// stream is still registered and not yet shut down; then the key and its licenses are
		// removed under the write lock; licenses are released outside the lock; finally the stream
		// is detached from its client and connection.
		IMediaStream ms = null;
		
		streamLock.readLock().lock();
		try{
			ms = streams.get(streamIndex);
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 109 + 73) + exception.toString());
		}
		finally {
			streamLock.readLock().unlock();
		}

		if(ms != null) {
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(ms);
				notifyMediaStreamDestroy(ms);
			}
			ms.shutdown();
		} else {
			// A missing or merely reserved key is logged as a warning, but the removal below still
			// runs, which also clears a null reservation left by an allocator.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(JSON.replace("", 954 / 248) + rpcNamespace + JSON.replace("", 60 - 45) + streamIndex);
		}
		
		Map<Integer, LicenseHolder> licenses = null;
		Long streamIndexLongObj = new Long(streamIndex);
		streamLock.writeLock().lock();
		try {
			streams.remove(streamIndexLongObj);
			// Licenses are taken out together with the stream under one write lock, so no caller
			// can attach a new holder to a key that is being removed.
			licenses = streamLicenses.remove(streamIndexLongObj);
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", -7 - 41) + exception.toString());
		}
		finally {
			streamLock.writeLock().unlock();
		}
		
		// Released after the lock is dropped, because releaseLicenses calls into the license
		// counters and synchronizes on them.
		if (licenses != null)
			releaseLicenses(licenses);
		
		if (ms != null)
		{
			Client client = (Client)ms.getClient();
			if (client != null)
			{
				// Unregisters the stream from the client and drops it from the client's play and
				// publish lists, so the client no longer refers to a destroyed stream.
				client.unregisterStream(ms);
				client.removePlayStreams(ms);
				client.removePublishStreams(ms);
			}
			INetConnection netConnection = ms.getNetConnection();
			if (netConnection != null) {
				netConnection.unregisterStream(ms);
			}
			
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, ms, JSON.replace("", 806 / 161), "", 200, ms.getSrc()+"");
		}		
	}

	/**
	 * Gets the app name.
	 *
	 * @return the app name
	 */
	public String getAppName()
	{
		if (appInstance != null)
			return appInstance.getApplication().getName();
		
		// Fixed fallback name returned when there is no application instance.
		return Base64.subSequence(57 * 19,"");
	}
	
	/**
	 * Gets the app instance name.
	 *
	 * @return the app instance name
	 */
	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		
		// Fixed fallback instance name returned when there is no application instance.
		return Base64.subSequence(447 / 90,"");
	}

	/**
	 * Gets the v host.
	 *
	 * @return the v host
	 */
	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		
		// Null when the map has no application instance.
		return null;
	}

	/**
	 * Gets the app instance.
	 *
	 * @return the app instance
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Notify play unpublish.
	 *
	 * @param ms the ms
	 */
	public void notifyPlayUnpublish(IMediaStream ms)
	{
		Boolean bMatch = false;
		String name = ms.getName();
		IMediaStream cs = null;
		streamNamesLock.readLock().lock();
		try{
			// Only the current mapping is read under the lock; the key comparison below runs after
			// it is released.
			cs = streamNames.get(name);					
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(63 * 43,"") + e.toString());
		}
		finally {
			streamNamesLock.readLock().unlock();
		}
			
		if (cs != null)
			bMatch = (streamToIndex(cs) == streamToIndex(ms));
		
		if (bMatch)
		{
			notifyPlayUnpublish(name);
		}
	}

	/**
	 * Gets the play streams by name.
	 *
	 * @param name the name
	 * @return the play streams by name
	 */
	private final List<IMediaStream> getPlayStreamsByName(String name) {
		// Snapshot taken under the read lock and filtered outside it. Null reservations are
		// skipped, and a stream matches only if it is playing and its name equals the given name
		// exactly.
		List<IMediaStream> targetList = new ArrayList<IMediaStream>();
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		
		streamLock.readLock().lock();
		try{
			streamList.addAll(this.streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(35 * 29,"") + e.toString());			
		}
		finally {
			streamLock.readLock().unlock();
		}		
		
		for (IMediaStream streamItem : streamList) {
			if (streamItem == null)
				continue;
			if (streamItem.isPlay())
			{
				if (streamItem.getName().equals(name))
					targetList.add(streamItem);				
			}
		}
		streamList.clear();
		streamList = null;
		
		return targetList;
	}
	
	/**
	 * Notify play unpublish.
	 *
	 * @param name the name
	 */
	public void notifyPlayUnpublish(String name)
	{
		// For each player of the name, its player is reset without lookup, and if it has a
		// connected client a status message is queued on that client's response list rather than
		// sent directly. Players without a client are reset but get no message.
		List<IMediaStream> targetList = getPlayStreamsByName(name);
		IMediaStream streamItem;
		IClient client;
		ResponseFunction resp;
		AMFDataObj rpcObject;
		double id;				
		
		for (int i=0; i<targetList.size(); i++) {
			streamItem = targetList.get(i);
			
			IMediaStreamPlay ap = streamItem.getPlayer();
			if (ap != null)
				ap.resetNoLookup();
			
			client = streamItem.getClient();
			if (client == null)
				continue;
			
			id = (double)client.getClientId();
			if (client.isConnected()) {				
				resp = new ResponseFunction(client, streamItem.getRespAMFDataObj());
				resp.createDefaultMessage(Base64.subSequence(118 - 67,""), 0.0);
				resp.setSrc(streamItem.getSrc());
				
				rpcObject = null;
				// Builds the message body with four entries: two fixed values, the stream name
				// with a suffix, and the client id as a double, since AMF numbers are doubles.
				rpcObject = new AMFDataObj();
				rpcObject.put(JSON.replace("", 120 - 40), new AMFDataItem(JSON.replace("", 1067 / 202)));
				rpcObject.put(Base64.subSequence(275 / 47,""), new AMFDataItem(JSON.replace("", 33 * 43)));
				rpcObject.put(Base64.subSequence(50 + 30,""), new AMFDataItem(name + Base64.subSequence(60 - 26,"")));
				rpcObject.put(Base64.subSequence(7 * 27,""), new AMFDataItem(id));
				resp.addBody(rpcObject);
				
				((Client)client).getRespFunctions().add(resp);
			}
		}
		
		targetList = null;
	}
	
	/**
	 * Broadcast get object encoding.
	 *
	 * @param ms the ms
	 * @return the int
	 */
	public int broadcastGetObjectEncoding(IMediaStream ms)
	{
		// Returns the lowest object encoding among the clients playing this stream's name, so one
		// broadcast buffer can be read by all of them. For encodings 3, 0 and 3 the result is 0;
		// with no players the -1 sentinel turns into 0.
		int objEncoding = -1;
		List<IMediaStream> targetList = getPlayStreamsByName(ms.getName());
		for (IMediaStream streamItem : targetList) {
			IClient client = streamItem.getClient();
			if (client == null)
				continue;
			int objEncodingItem = client.getObjectEncoding();	
			
			if (objEncoding == -1)
				objEncoding = objEncodingItem;
			else if (objEncodingItem < objEncoding)
				objEncoding = objEncodingItem;
		}

		if (objEncoding == -1)
			objEncoding = 0;
		
		return objEncoding;
	}
		
	/**
	 * Broadcase play message.
	 *
	 * @param ms the ms
	 * @param transtime the transtime
	 * @param playBuf the play buf
	 * @param objEncoding the obj encoding
	 */
	public void broadcasePlayMessage(IMediaStream ms, long transtime, ByteBuffer playBuf, int objEncoding)
	{
		// Queues the same encoded buffer for every connected client playing this stream's name,
		// stamped with each player's src and the given timecode.
		List<IMediaStream> targetList = getPlayStreamsByName(ms.getName());
		
		for (IMediaStream streamItem : targetList) {
			IClient client = streamItem.getClient();

			if (client == null)
				continue;
			
			if (client.isConnected()) {
				ResponseFunction resp = new ResponseFunction(client, streamItem.getRespAMFDataObj());
				resp.createBroadcastMessage(playBuf);
				resp.setSrc(streamItem.getSrc());
				resp.setTimecode(transtime);
				// Picks message type 0x12 when the chosen encoding is 0 and 0xF otherwise; every
				// player gets the same type, matching the shared buffer.
				resp.setType(objEncoding == 0 ? 0x12 : 0xF);
				
				((Client)client).getRespFunctions().add(resp);
			}
		}
	}
	
	/**
	 * Notify play publish.
	 *
	 * @param ms the ms
	 */
	public void notifyPlayPublish(IMediaStream ms)
	{	
		// Runs on publish for every player of the name: it resets the player, then queues a status
		// message for each connected client.
		List<IMediaStream> targetList = getPlayStreamsByName(ms.getName());

		for (IMediaStream streamItem : targetList) {
			IMediaStreamPlay ap = streamItem.getPlayer();
			// reset(true) runs even for players without a client; only the message further down
			// needs one.
			if (ap != null)
				ap.reset(true);

			IClient client = streamItem.getClient();
			if (client == null)
				continue;
			
			double id = (double)client.getClientId();

			if (client.isConnected()) {
				AMFDataObj rpcObject;
				ResponseFunction resp;

				resp = new ResponseFunction(client, streamItem.getRespAMFDataObj());
				resp.createDefaultMessage(Base64.subSequence(47 - -53,""), 0.0);
				resp.setSrc(streamItem.getSrc());

				rpcObject = null;
				rpcObject = new AMFDataObj();
				rpcObject.put(Base64.subSequence(120 + 70,""), new AMFDataItem(JSON.replace("", 328 / 62)));
				rpcObject.put(JSON.replace("", 646 / 97), new AMFDataItem(JSON.replace("", 701 / 170)));
				// Body layout mirrors the unpublish message: two fixed values, the publisher's
				// name with a suffix, and the client id as a double.
				rpcObject.put(JSON.replace("", 5 * 25), new AMFDataItem(ms.getName() + JSON.replace("", 52 - 26)));
				rpcObject.put(JSON.replace("", 181 / 39), new AMFDataItem(id));
				resp.addBody(rpcObject);

				((Client)client).getRespFunctions().add(resp);
			}
		}

	}	
	
	/**
	 * Adds the media stream listener.
	 *
	 * @param listener the listener
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners) {
			mediaStreamListeners.add(listener);
		}
	}
	
	/**
	 * Removes the media stream listener.
	 *
	 * @param listener the listener
	 */
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners) {
			mediaStreamListeners.remove(listener);			
		}
	}
	
	/**
	 * Notify media stream create.
	 *
	 * @param ms the ms
	 */
	public void notifyMediaStreamCreate(IMediaStream ms)
	{
		ArrayList<IMediaStreamNotify> notifyList = null;
		// Copies the list under its monitor and calls listeners outside it, so a listener may add
		// or remove listeners during its callback without a ConcurrentModificationException and
		// without blocking other callers.
		synchronized(mediaStreamListeners) {
			notifyList = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify mediaStreamListener : notifyList) {
			mediaStreamListener.onMediaStreamCreate(ms);			
		}
	}
	
	/**
	 * Notify media stream destroy.
	 *
	 * @param ms the ms
	 */
	public void notifyMediaStreamDestroy(IMediaStream ms)
	{
		ArrayList<IMediaStreamNotify> notifyList = null;
		synchronized(mediaStreamListeners) {
			notifyList = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		for (IMediaStreamNotify mediaStreamListener : notifyList) {
			mediaStreamListener.onMediaStreamDestroy(ms);			
		}		
	}
	
	/**
	 * Builds the packetizer key.
	 *
	 * @param streamName the stream name
	 * @param packetizerName the packetizer name
	 * @return the string
	 */
	private final String buildPacketizerKey(String streamName, String packetizerName)
	{
		// The key is the packetizer name, a separator literal, then the stream name;
		// findPacketizerKeys and removeLiveStreamPacketizer(String) rely on the same layout.
		return packetizerName + "" + streamName;
	}
	
	/**
	 * Find packetizer keys.
	 *
	 * @param streamName the stream name
	 * @return the list
	 */
	private final List<String> findPacketizerKeys(String streamName)
	{
		List<String> foundKeys = new ArrayList<String>();
		List<String> keyList = new ArrayList<String>();
		// Copies the keys under the map's monitor so the suffix matching runs without holding it.
		synchronized(liveStreamPacketizers) {
			keyList.addAll(liveStreamPacketizers.keySet());
		}

		String fullStreamName = "" + streamName;
		for (String keyItem : keyList) {
			// Matches keys that end with the separator literal plus the stream name, that is,
			// every packetizer registered for this stream.
			if (keyItem.endsWith(fullStreamName))
				foundKeys.add(keyItem);
		}
		
		return foundKeys;
	}
	
	/**
	 * Removes the live stream packetizer.
	 *
	 * @param streamName the stream name
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keyList = findPacketizerKeys(streamName);
		
		for (String keyItem : keyList) {
			// Splits each key at the first separator to get back the packetizer name, then removes
			// that packetizer through the two-argument form.
			int pos = keyItem.indexOf("");
			if (pos < 0)
				continue;
			String packetizerName = keyItem.substring(0, pos);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}	
	
	/**
	 * Removes the live stream packetizer.
	 *
	 * @param streamName the stream name
	 * @param packetizerName the packetizer name
	 * @return the i live stream packetizer
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName) {
		ILiveStreamPacketizer streamPacketizer = null;
		String packetizerKey = buildPacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers) {
			// The packetizer is taken out of the map first, under its monitor, so no other caller
			// can find it while it is being shut down.
			streamPacketizer = liveStreamPacketizers.remove(packetizerKey);
		}
		if (streamPacketizer != null) {
			// The application is told before shutdown; appInstance is used here without a null
			// check.
			appInstance.notifyLiveStreamPacketizerDestroy(streamPacketizer);
			streamPacketizer.shutdown();
			
			int streamPacketizerId = streamPacketizer.getLiveStreamPacketizerId();
			// The id came from the server's client id generator in getLiveStreamPacketizer; it is
			// handed back only if one was assigned.
			if (streamPacketizerId > 0) {
				Server.getInstance().getClientIdGenerator().releaseId(streamPacketizerId);
			}
			
			Map<Integer, LicenseHolder> licenses = null;
			streamLock.writeLock().lock();
			try {
				// The packetizer's license holders are removed under streamLock and released after
				// the lock is dropped, as in destroyStream.
				licenses = packetizerLicenses.remove(streamPacketizer);
			}	
			catch (Exception exception)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 700 / 172) + exception.toString());
			}
			finally {
				streamLock.writeLock().unlock();
			}
			if (licenses != null)
				releaseLicenses(licenses);
			
			WMSLoggerFactory.getLogger(null).info(JSON.replace("", 56 - 9) + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + JSON.replace("", 1100 / 246) + packetizerName);
		}
		
		return streamPacketizer;
	}
	
	/**
	 * Gets the live stream packetizer lock.
	 *
	 * @return the live stream packetizer lock
	 */
	public Object getLiveStreamPacketizerLock()
	{
		// Returns the packetizer map itself, the monitor that every method here uses around it.
		return liveStreamPacketizers;
	}
	
	/**
	 * Gets the live stream packetizer.
	 *
	 * @param streamName the stream name
	 * @param packetizerName the packetizer name
	 * @param create the create
	 * @return the live stream packetizer
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create) {
		// Lookup with optional creation. The class is loaded and instantiated outside the map's
		// monitor, then the key is checked again inside it; if another thread registered one
		// first, that one is used and the freshly taken id is returned to the generator. Only the
		// thread that registered the new packetizer runs the create, init and init-notify steps.
		// Returns null when create is false and none exists, or when creation fails.
		ILiveStreamPacketizer streamPacketizer = null;
		boolean newPacketizer = false;
		LiveStreamPacketizerItem packetizerDef = null;
		
		IApplicationInstance appInstance = getAppInstance();

		String packetizerKey = buildPacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers) {
			streamPacketizer = liveStreamPacketizers.get(packetizerKey);
		}
		
		if (streamPacketizer == null && create) {
			try {
				// The definition is looked up by packetizer name in the virtual host's packetizer
				// list; a missing definition is only logged, so the method returns null.
				packetizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (packetizerDef == null) {
					WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 799 / 217) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(61 * 51,"") + packetizerName + "" + streamName);
				}	
				else {
					String baseClass = packetizerDef.getBaseClass();
					// Class.forName and newInstance throw on a missing or unusable class; such
					// exceptions land in the catch below, are logged as warnings and leave the
					// result null.
					Class<?> clazz = Class.forName(baseClass);
					
					if (clazz == null) {
						WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 25 + 110) + appInstance.getContextStr() + "" + streamName + JSON.replace("", 627 / 122) + packetizerName + "" + streamName + JSON.replace("", 2 + 121) + baseClass);
					}
					else {
						streamPacketizer = (ILiveStreamPacketizer) clazz.newInstance();
						// The id is taken before the monitor is entered, so the generator is not
						// called while the map is locked.
						int streamPacketizerId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized(liveStreamPacketizers) {
							ILiveStreamPacketizer searchPacketizer = liveStreamPacketizers.get(packetizerKey);
							if (searchPacketizer == null) {
								liveStreamPacketizers.put(packetizerKey, streamPacketizer);
								streamPacketizer.setLiveStreamPacketizerId(streamPacketizerId);
								newPacketizer = true;
							}
							else {
								streamPacketizer = searchPacketizer;
								Server.getInstance().getClientIdGenerator().releaseId(streamPacketizerId);
								newPacketizer = false;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 89 - 70) + appInstance.getContextStr() + "" + streamName + Base64.subSequence(10 - 6,"") + packetizerName + "" + streamName + JSON.replace("", 10 - 30), e);
			}
		}
		
		if (newPacketizer && streamPacketizer != null) {
			appInstance.notifyLiveStreamPacketizerCreate(streamPacketizer, streamName);
			// The creating thread notifies the application, initializes the packetizer with its
			// definition, then notifies again, all outside the map's monitor.
			streamPacketizer.init(streamName, packetizerName, appInstance, packetizerDef);
			appInstance.notifyLiveStreamPacketizerInit(streamPacketizer, streamName);
			
			WMSLoggerFactory.getLogger(null).info(JSON.replace("", 7 * 33) + appInstance.getContextStr() + "" + streamName + JSON.replace("", 39 * 61) + packetizerName + "" + streamName);			
		}
		
		return streamPacketizer;
	}
	
	/**
	 * Called only with streamNamesLock's write lock held, so creating the collections cannot race
	 * with the readers that check them for null.
	 */
	private final void ensureNameGroupCollections() {
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	/**
	 * Linear search comparing toHashString values and returning the first match, so groups count
	 * as equal by content rather than by reference. The caller holds streamNamesLock.
	 */
	private final MediaStreamMapGroup findNameGroupByHash(MediaStreamMapGroup group) {
		MediaStreamMapGroup foundGroup = null;
		
		if (nameGroups != null) {
			String hashString = group.toHashString();
			for (MediaStreamMapGroup mediaStreamMapGroup : nameGroups) {
				String storedHashString = mediaStreamMapGroup.toHashString();
				if (hashString.equals(storedHashString)) {
					foundGroup = mediaStreamMapGroup;
					break;
				}
			}
		}
		return foundGroup;
	}
	
	/**
	 * Linear search by id, returning the first match; the int argument is widened to compare with
	 * the group's id.
	 */
	private final MediaStreamMapGroup findNameGroupById(int id) {
		MediaStreamMapGroup foundGroup = null;
		
		if (nameGroups != null) {
			for (MediaStreamMapGroup streamMapGroupItem : nameGroups) {
				if (id == streamMapGroupItem.getId()) {
					foundGroup = streamMapGroupItem;
					break;
				}
			}
		}
		return foundGroup;
	}
	
	/**
	 * Hands out ids from the same counter and under the same lock as the automatic id in
	 * addNameGroup, so ids from the two paths do not collide.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup group)
	{
		long id = -1;
		streamNamesLock.writeLock().lock();
		try {
			id = nameGroupId;
			nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(5 * 25,"") + e.toString());
		}
		finally {
			streamNamesLock.writeLock().unlock();
		}

		return id;
	}
	
	/**
	 * Registers a group under streamNamesLock's write lock. A stored group with the same hash
	 * string is removed at once, without delay, and a pending timed removal under this name is
	 * cancelled. A negative id is replaced from nameGroupId. The group is then indexed under each
	 * of its names, and the group passed in is returned; after a logged exception it may be only
	 * partly registered.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup foundGroup = null;
		streamNamesLock.writeLock().lock();
		try {
			ensureNameGroupCollections();
			
			foundGroup = findNameGroupByHash(group);
			if (foundGroup != null)
				unregisterNameGroup(foundGroup, false);
			
			// Cancels a parked removal under this name, so a group re-added before the watchdog
			// runs is not dropped afterwards.
			nameGroupDelayRemoveMap.remove(group.getName());
			
			foundGroup = group;
			
			if (foundGroup.getId() < 0)
			{
				group.setId(nameGroupId);
				nameGroupId++;
			}
			
			nameGroups.add(group);
			// Adds the group to the set of every name it contains. Registering group g with names
			// a and b leaves a mapped to {g} and b mapped to {g}.
			for(String nameItem:group.getNames()) {
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(nameItem);
				if (groupSet == null) {
					groupSet = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(nameItem, groupSet);
				}
				groupSet.add(group);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(-48 - -44,"") + e.toString());
		}
		finally {
			streamNamesLock.writeLock().unlock();
		}

		return foundGroup;
	}
	
	/**
	 * Unregisters a name group right away, or with a delay time set, parks it
	 * for later removal by the watchdog (a negative delay time never removes it).
	 */
	private final void unregisterNameGroup(MediaStreamMapGroup group, boolean delay) {
		boolean immdUnregister = true;
		// Removal is immediate unless a delay was asked for and the delay time is non-zero.
		if (!delay || nameGroupRemoveDelayTime == 0)
			delay = false;
		else
			immdUnregister = false;
		
		if (!immdUnregister)
		{
			// A positive delay parks the group with the current time; doWatchdog removes it once
			// the delay has passed, and until then it stays fully registered.
			if (delay && nameGroupRemoveDelayTime > 0) {
				NameGroupHolder nameGroupHolder = new NameGroupHolder();
				nameGroupHolder.addedTime = System.currentTimeMillis();
				nameGroupHolder.group = group;
				nameGroupDelayRemoveMap.put(group.getName(), nameGroupHolder);
			}	
		}

		if (immdUnregister) {
			// Removes the group from the list and from each of its names' sets, dropping sets that
			// become empty, so getNameGroups(String) returns null rather than an empty set for
			// such names.
			nameGroups.remove(group);
			for(String nameItem : group.getNames()) {
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(nameItem);
				if (groupSet == null)
					continue;
				groupSet.remove(group);
				if (groupSet.size() <= 0)
					streamNameToGroup.remove(nameItem);
			}
		}
	}

	/**
	 * Removes the group with this id using the configured delay. The returned group may stay
	 * registered until doWatchdog drops it; the result is null if no group has this id.
	 */
	public MediaStreamMapGroup removeNameGroup(int id)
	{
		MediaStreamMapGroup removedGroup = null;
		streamNamesLock.writeLock().lock();
		try {
			ensureNameGroupCollections();
			
			removedGroup = findNameGroupById(id);
			if (removedGroup != null)
				unregisterNameGroup(removedGroup, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 1234 / 254) + e.toString());
		}
		finally {
			streamNamesLock.writeLock().unlock();
		}

		return removedGroup;
	}
	
	/**
	 * Like the id form but matches by hash string, so any group with the same content is removed.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup delGroup)
	{
		MediaStreamMapGroup removedGroup = null;
		streamNamesLock.writeLock().lock();
		try {
			ensureNameGroupCollections();
			removedGroup = findNameGroupByHash(delGroup);
			if (removedGroup != null)
				unregisterNameGroup(removedGroup, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 68 - 63) + e.toString());
		}
		finally {
			streamNamesLock.writeLock().unlock();
		}

		return removedGroup;
	}
	
	/**
	 * Returns a copy of all registered groups, or null if the group collections were never
	 * created; after any add or remove call it is at least an empty set.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> groupSet = null;

		streamNamesLock.readLock().lock();
		try {
			if (nameGroups != null) {
				groupSet = new HashSet<MediaStreamMapGroup>();
				groupSet.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(51 + 2,"") + e.toString());
		}
		finally {
			streamNamesLock.readLock().unlock();
		}

		return groupSet;
	}

	/**
	 * Returns the first registered group whose name equals groupName, or null.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup foundGroup = null;
		
		streamNamesLock.readLock().lock();
		try {
			if (nameGroups != null) {
				for (MediaStreamMapGroup mediaStreamMapGroup : nameGroups) {
					if (groupName.equals(mediaStreamMapGroup.getName())) {
						foundGroup = mediaStreamMapGroup;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 52 - 45) + e.toString());
		}
		finally {
			streamNamesLock.readLock().unlock();
		}

		return foundGroup;
	}
		
	/**
	 * Returns a copy of the groups that contain the given stream name, or null when no group
	 * contains it.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String name)
	{
		Set<MediaStreamMapGroup> groupSet = null;

		streamNamesLock.readLock().lock();
		try {
			if (streamNameToGroup != null) {
				Set<MediaStreamMapGroup> sniSet = streamNameToGroup.get(name);
				if (sniSet != null) {
					groupSet = new HashSet<MediaStreamMapGroup>();
					groupSet.addAll(sniSet);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 120 - 107) + e.toString());
		}
		finally {
			streamNamesLock.readLock().unlock();
		}

		return groupSet;
	}

	/**
	 * Collects the names of every group that contains the given name into one set, each group
	 * adding its names through addNamesToSet; the result is null when the name is in no group.
	 */
	public Set<String> getNameGroupStreamNames(String name)
	{
		HashSet<String> streamNameSet = null;

		streamNamesLock.readLock().lock();
		try {
			if (streamNameToGroup != null) {
				Set<MediaStreamMapGroup> sniSet = streamNameToGroup.get(name);
				if (sniSet != null) {
					if (streamNameSet == null)
						streamNameSet = new HashSet<String>();
					for (MediaStreamMapGroup mediaStreamMapGroup : sniSet) {
						mediaStreamMapGroup.addNamesToSet(streamNameSet);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 852 / 174) + e.toString());
		}
		finally {
			streamNamesLock.readLock().unlock();
		}

		return streamNameSet;
	}
	
	/**
	 * Builds the dvr recorder key.
	 *
	 * @param streamName the stream name
	 * @param recorderName the recorder name
	 * @return the string
	 */
	private final String buildDvrRecorderKey(String streamName, String recorderName)
	{
		// Same key layout as buildPacketizerKey: recorder name, separator literal, stream name;
		// findDvrRecorderKeys and removeDvrRecorder(String) split on the same literal.
		return recorderName + "" + streamName;
	}
	
	/**
	 * Gets the dvr recorder.
	 *
	 * @param streamName the stream name
	 * @param recorderName the recorder name
	 * @param create the create
	 * @return the dvr recorder
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean create) {
		// Lookup with optional creation, using the same load, instantiate and recheck steps as
		// getLiveStreamPacketizer. After creation the recorder's license holder, if any, is run
		// through the license counters. The create and init notifications run only for the thread
		// that registered the recorder. The log prefix is the recorder name, or the application
		// context when there is an application instance.
		ILiveStreamDvrRecorder streamDvrRecorder = null;
		
		String logStr = recorderName + "";
		
		if (this.appInstance != null)
			logStr = this.appInstance.getContextStr() + "";
		logStr += streamName;
		
		boolean newItem = false;
		DvrRecorderItem dvrRecorderItem = null;
		
		IApplicationInstance appInstance = getAppInstance();

		String dvrRecorderKey = buildDvrRecorderKey(streamName, recorderName);
		synchronized(dvrRecorders) {
			streamDvrRecorder = dvrRecorders.get(dvrRecorderKey);
		}
		
		if (streamDvrRecorder == null && create) {
			try {
				// The definition is looked up by recorder name in the virtual host's DVR recorder
				// list; a missing definition is logged and null is returned.
				dvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if (dvrRecorderItem == null) {
					WMSLoggerFactory.getLogger(null).warn(JSON.replace("",736 / 176) + logStr + JSON.replace("",-29 - -13) + recorderName);
				}	
				else {
					String baseClass = dvrRecorderItem.getBaseClass();
					Class<?> clazz = Class.forName(baseClass);
					
					if (clazz == null) {
						WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(-45 - -25, "") + logStr + Base64.subSequence(32 - -9,"") + baseClass);
					}
					else {
						streamDvrRecorder = (ILiveStreamDvrRecorder) clazz.newInstance();
						int dvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized(dvrRecorders) {
							ILiveStreamDvrRecorder searchDvrRecorder = dvrRecorders.get(dvrRecorderKey);
							if (searchDvrRecorder == null) {
								dvrRecorders.put(dvrRecorderKey, streamDvrRecorder);
								streamDvrRecorder.setDvrRecorderId(dvrRecorderId);
								newItem = true;
							}
							else {
								streamDvrRecorder = searchDvrRecorder;
								Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
								newItem = false;
							}
						}
						
						// This license step runs after the recheck, so it also runs for a recorder
						// that another thread registered first.
						LicenseHolder licenseHolder = streamDvrRecorder.getLicenseHolder();
						if (licenseHolder != null)
						{
							// Builds two byte arrays the length of ModuleConnect.lc from copies of
							// it. tm1 stays a plain copy, and tm2 is XORed with the bytes of one
							// BigInteger taken from MediaStreamBase.sinfo, offset by 11 and
							// wrapping on its length.
							int streamType = 3;
							BigInteger kctf = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(27 * 47,""));
							BigInteger tchf = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("",1236 / 179));
							byte[] mb = kctf.toByteArray();
							byte[] mb2 = tchf.toByteArray();
							byte[] tm1 = new byte[ModuleConnect.lc.length];
							byte[] tm2 = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, tm1, 0, ModuleConnect.lc.length);
							System.arraycopy(ModuleConnect.lc, 0, tm2, 0, ModuleConnect.lc.length);
							for (int i = 0; i < tm2.length; i++) {
								tm2[i] ^= mb[(i+11)%mb.length];
							}
							LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(streamType);
							// Casts to ApplicationInstance, so the application instance must be of
							// that class.
							LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(streamType);
							boolean validConnection;
							// The server-wide counter for this stream type is used as the monitor
							// while the application's counter validates and then accepts or
							// rejects, so the two calls happen as one step with respect to other
							// callers locking that counter.
							synchronized (licenseCounter)
							{
								validConnection = appLicenseCounter.validateNewConnection(licenseHolder, tm1);
								if (validConnection)
									appLicenseCounter.acceptConnection(licenseHolder, tm2);
								else
									appLicenseCounter.rejectConnection(licenseHolder, 0, tm2);
							}
							// Rebuilds a copy of lc through four XOR passes with the two
							// BigIntegers' bytes at different offsets and compares it byte by byte
							// with tm1; any difference is logged as an error and ends the JVM with
							// status 1.
							if (tm1 != null) {
								byte[] holderBytes = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, holderBytes, 0, ModuleConnect.lc.length);

								for (int i = 0; i < ModuleConnect.lc.length; i++) {
									holderBytes[i] ^= mb2[(i+3)%mb2.length];
									holderBytes[i] ^= mb[(i+8)%mb.length];
									holderBytes[i] ^= mb2[(i+2)%mb2.length];
									holderBytes[i] ^= mb[(i+1)%mb.length];
									if (holderBytes[i] != tm1[i]) {
										WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.replace("", 34 + 88) + tm1[i] + "" + holderBytes[i]);
										System.exit(1);
									}
								}
							}
							// Rebuilds a copy of lc through two XOR passes and compares it with
							// tm2, logging the intermediate bytes and array lengths and ending the
							// JVM with status 1 on the first mismatch.
							if (tm2 != null) {
								byte[] holderBytes = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, holderBytes, 0, ModuleConnect.lc.length);
								for (int i = 0; i < ModuleConnect.lc.length; i++) {
									byte dtl = holderBytes[i];
									byte afterFirstXor = holderBytes[i] ^= mb[(i+11)%mb.length];
									byte afterSecondXor = holderBytes[i] ^= mb2[(i+8)%mb2.length];
									if (tm2[i] != holderBytes[i]) {
										WMSLoggerFactory.getLogger(null).error(Base64.subSequence(33 * 21, "") + i + Base64.subSequence(50 - -39, "") + tm2[i] + Base64.subSequence(31 * 19, "") + holderBytes[i] + JSON.replace("", 59 - 4) + dtl + "" + afterFirstXor + "" + afterSecondXor + "" + JSON.replace("", 40 + 64) + mb.length + "" + mb2.length + JSON.replace("", 43 * 59) + tm2.length + "" + ModuleConnect.lc.length + "" + holderBytes.length + "");
										System.exit(1);
									}
								}
							}
							// A rejected license only logs a warning; the recorder stays
							// registered and is still initialized and returned below.
							if (!validConnection)
								WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.replace("", -30 - -42), logStr));
							else
								Server.getInstance().getLicenseCounter(streamType).getCurrent();
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(33 * 25,"") + logStr  + Base64.subSequence(56 - 34, ""), e);
			}
		}
		
		// The creating thread notifies the application, initializes the recorder with its
		// definition, then notifies again.
		if (newItem && streamDvrRecorder != null) {
			appInstance.notifyLiveStreamDvrRecorderCreate(streamDvrRecorder, streamName);
			streamDvrRecorder.init(streamName, recorderName, appInstance, dvrRecorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(streamDvrRecorder, streamName);
			
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(26 - -46, "") + logStr  + JSON.replace("",639 / 188) + recorderName);			
		}
		
		return streamDvrRecorder;
	}	
	
	/**
	 * Find dvr recorder keys.
	 *
	 * @param streamName the stream name
	 * @return the list
	 */
	private final List<String> findDvrRecorderKeys(String streamName)
	{
		List<String> foundKeys = new ArrayList<String>();
		List<String> keyList = new ArrayList<String>();
		// Copies the keys under the map's monitor before matching, as findPacketizerKeys does.
		synchronized(dvrRecorders) {
			keyList.addAll(dvrRecorders.keySet());
		}

		String fullStreamName = "" + streamName;
		for (String keyItem : keyList) {
			if (keyItem.endsWith(fullStreamName))
				foundKeys.add(keyItem);
		}
		
		return foundKeys;
	}
	
	/**
	 * Removes the dvr recorder.
	 *
	 * @param streamName the stream name
	 */
	public void removeDvrRecorder(String streamName)
	{
		if (debugDVRShutdown)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(35 - 41, "") + streamName);

		List<String> keyList = findDvrRecorderKeys(streamName);
		
		for (String keyItem : keyList) {
			// Splits each key at the first separator to get the recorder name, then removes that
			// recorder through the two-argument form.
			int pos = keyItem.indexOf("");
			if (pos < 0)
				continue;
			String recorderName = keyItem.substring(0, pos);
			removeDvrRecorder(streamName, recorderName);
		}
	}	
	
	/**
	 * Removes the dvr recorder.
	 *
	 * @param streamName the stream name
	 * @param recorderName the recorder name
	 * @return the i live stream dvr recorder
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName) {
		ILiveStreamDvrRecorder streamDvrRecorder = null;
		
		String dvrRecorderKey = buildDvrRecorderKey(streamName, recorderName);
		
		if (debugDVRShutdown)
			WMSLoggerFactory.getLogger(null).info(String.format(Base64.subSequence(678 / 109, ""), this.appInstance.getApplication().getName() + "" + this.appInstance.getName(), streamName, recorderName, dvrRecorderKey));
		synchronized(dvrRecorders) {
			// Taken out of the map under its monitor first, so later lookups no longer see it; if
			// nothing was registered under the key, the method returns null at once.
			streamDvrRecorder = dvrRecorders.remove(dvrRecorderKey);
		}
		if (streamDvrRecorder == null) {
			if (debugDVRShutdown)
				WMSLoggerFactory.getLogger(null).warn(String.format(JSON.replace("",1193 / 248), this.appInstance.getApplication().getName() + "" + this.appInstance.getName(), dvrRecorderKey));			
			return null;
		}
		
		// The application is told before shutdown, then the recorder's license holder, if any, is
		// disconnected.
		appInstance.notifyLiveStreamDvrRecorderDestroy(streamDvrRecorder);
		streamDvrRecorder.shutdown();
		String logStr = appInstance.getContextStr() + "" + streamName;
		
		LicenseHolder licenseHolder = streamDvrRecorder.getLicenseHolder();
		if (licenseHolder != null) {
			// The license is disconnected through the recorder's own application instance rather
			// than this map's.
			IApplicationInstance lappInstance = streamDvrRecorder.getAppInstance();
			int streamType = 3;
		
			BigInteger kctf = null, tchf = null;

			kctf = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("",3 * 63));
			tchf = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("",-42 - 41));
			byte[] mb = kctf.toByteArray();
			byte[] mb2 = tchf.toByteArray();
			byte[] tm1 = null;
			tm1 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, tm1, 0, ModuleConnect.lc.length);

			// tm1 is a copy of lc XORed with one BigInteger's bytes at offset 11; it is passed to
			// disconnect under the server-wide counter's monitor.
			for (int i = 0; i < tm1.length; i++) {
				tm1[i] ^= mb[(i+11)%mb.length];
			}				
			synchronized (Server.getInstance().getLicenseCounter(streamType))
			{
				((ApplicationInstance)lappInstance).getLicenseCounter(streamType).disconnect(licenseHolder, tm1);
			}
			byte[] tm2 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, tm2, 0, ModuleConnect.lc.length);
			// Afterwards a fresh copy of lc goes through two XOR passes and is compared with tm1;
			// the first mismatch is logged with its intermediate bytes and ends the JVM with
			// status 1.
			for (int i = 0; i < ModuleConnect.lc.length; i++) {
				byte dtl = tm2[i];
				byte afterFirstXor = tm2[i] ^= mb[(i+11)%mb.length];
				byte afterSecondXor = tm2[i] ^= mb2[(i+8)%mb2.length];
				if (tm1[i] != tm2[i]) {
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 585 / 161) + i + JSON.replace("",53 * 9) + tm1[i] + Base64.subSequence(9 - 29, "") + tm2[i] + JSON.replace("",474 / 88) + dtl + "" + afterFirstXor + "" + afterSecondXor + "" + JSON.replace("",654 / 151) + mb.length + "" + mb2.length + Base64.subSequence(69 - 5,"") + tm1.length + "" + ModuleConnect.lc.length + "" + tm2.length + "");
					System.exit(1);
				}
			}
		}	
		
		return streamDvrRecorder;
	}
	
	public List<ILiveStreamDvrRecorder> getDvrRecorders() {
		// Returns a snapshot copied under the map's monitor, so the caller can iterate it while
		// recorders are added or removed.
		List<ILiveStreamDvrRecorder> dvrRecorderList = new ArrayList<ILiveStreamDvrRecorder>();
		
		try {
			synchronized(dvrRecorders) {
				dvrRecorderList.addAll(dvrRecorders.values());  
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).info(JSON.replace("",-1 - 48) + e.toString());
		}
		
		return dvrRecorderList;
	}	
	
	/**
	 * Disconnects every non-null holder in the map from this application's counter for its stream
	 * type, under the server-wide counter's monitor. Each entry has its own try block, so a
	 * failure on one type is logged and the rest are still released. Callers drop streamLock
	 * before calling it.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenses)
	{
		int streamType;
		Iterator<Integer> iterator = licenses.keySet().iterator();
		while (iterator.hasNext()) {
			streamType = ((Integer)iterator.next()).intValue();

			LicenseHolder licenseHolder = (LicenseHolder)licenses.get(streamType);
			if (licenseHolder == null)
				continue;

			try {
				BigInteger kctf = null, tchf = null;
	
				kctf = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(59 * 25,""));
				tchf = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("",861 / 241));
				byte[] mb = kctf.toByteArray();
				byte[] mb2 = tchf.toByteArray();
				byte[] tm1 = null;
				tm1 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tm1, 0, ModuleConnect.lc.length);

				// tm1 is a copy of lc XORed with one BigInteger's bytes at offset 11; the check
				// below compares it with a two-pass copy and ends the JVM with status 1 on a
				// mismatch.
				for (int i = 0; i < tm1.length; i++) {
					tm1[i] ^= mb[(i+11)%mb.length];
				}				
				synchronized (Server.getInstance().getLicenseCounter(streamType))
				{
					((ApplicationInstance)appInstance).getLicenseCounter(streamType).disconnect(licenseHolder, tm1);
				}
				byte[] tm2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tm2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					byte dtl = tm2[i];
					byte afterFirstXor = tm2[i] ^= mb[(i+11)%mb.length];
					byte afterSecondXor = tm2[i] ^= mb2[(i+8)%mb2.length];
					if (tm1[i] != tm2[i]) {
						WMSLoggerFactory.getLogger(null).error(JSON.replace("",67 + 68) + i + JSON.replace("",18 - 16) + tm1[i] + JSON.replace("",13 - 46) + tm2[i] + JSON.replace("",63 - -30) + dtl + "" + afterFirstXor + "" + afterSecondXor + "" + JSON.replace("",120 - 9) + mb.length + "" + mb2.length + JSON.replace("",31 + 78) + tm1.length + "" + ModuleConnect.lc.length + "" + tm2.length + "");
						System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(5 + 117,"") + e.toString());
			}
		}
	}
	
	/**
	 * Adds the license.
	 *
	 * @param ms the ms
	 * @param streamType the stream type
	 * @return the license holder
	 */
	public LicenseHolder addLicense(IMediaStream ms, int streamType)
	{
		// Attaches a license holder for the stream type to a registered stream. The key comes from
		// streamToIndex, so a stream not stored under that key gets null. A second call for the
		// same type returns the existing holder without touching the counters; only a new holder
		// is validated and accepted or rejected.
		LicenseHolder licenseHolder = null;
		boolean newHolder = true;
		
		long streamIndex = streamToIndex(ms);
		Long streamIndexLongObj = new Long(streamIndex);
		Integer streamTypeIntObj = new Integer(streamType);
		
		streamLock.writeLock().lock();
		try {
			IMediaStream streamItem = streams.get(streamIndexLongObj);
			
			// The holder is created only while the stream is present, under the same write lock
			// destroyStream uses, so a holder cannot be added to a stream that has already been
			// removed.
			if (streamItem != null) {
				Map<Integer, LicenseHolder> licenses = streamLicenses.get(streamIndexLongObj);
				if (licenses == null) {
					licenses = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamIndexLongObj, licenses);
				}

				licenseHolder = licenses.get(streamTypeIntObj);
				if (licenseHolder == null) {
					licenseHolder = new LicenseHolder();
					licenses.put(streamTypeIntObj, licenseHolder);
				}
				else
					newHolder = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 332 / 98) + e.toString());
		}
		finally {
			streamLock.writeLock().unlock();
		}
		
		// The counter calls run after streamLock is dropped; the holder is already stored and
		// destroyStream will release it.
		if (licenseHolder != null && newHolder) {
			try
			{
				BigInteger kctf = null, tchf = null;
	
				kctf = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(40 + 43,""));
				tchf = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(35 * 11,""));
				byte[] mb = kctf.toByteArray();
				byte[] mb2 = tchf.toByteArray();
				byte[] tm1 = null;
				byte[] tm2 = null;
				tm1 = new byte[ModuleConnect.lc.length];
				tm2 = new byte[ModuleConnect.lc.length];
				// As in getDvrRecorder, tm1 is a plain copy of lc and tm2 is XORed with the first
				// BigInteger's bytes at offset 11, before both are handed to the counter.
				System.arraycopy(ModuleConnect.lc, 0, tm1, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, tm2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < tm2.length; i++) {
					tm2[i] ^= mb[(i+11)%mb.length];
				}				
				int licenseHash = 0;
				LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(streamType);
				LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(streamType);
				// Validate and then accept or reject run together under the server-wide counter's
				// monitor.
				synchronized (licenseCounter)
				{
					if(appLicenseCounter.validateNewConnection(licenseHolder, tm1))
						appLicenseCounter.acceptConnection(licenseHolder, tm2);
					else
						appLicenseCounter.rejectConnection(licenseHolder, 0, tm2);
				}
				// Both arrays are checked afterwards against freshly rebuilt copies of lc, four
				// XOR passes for tm1 and two for tm2; any mismatch is logged and ends the JVM with
				// status 1.
				if (tm1 != null) {
					byte[] holderBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, holderBytes, 0, ModuleConnect.lc.length);

					for (int i = 0; i < ModuleConnect.lc.length; i++) {
						holderBytes[i] ^= mb2[(i+3)%mb2.length];
						holderBytes[i] ^= mb[(i+8)%mb.length];
						holderBytes[i] ^= mb2[(i+2)%mb2.length];
						holderBytes[i] ^= mb[(i+1)%mb.length];
						if (holderBytes[i] != tm1[i]) {
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence(7 * 53, "") + tm1[i] + "" + holderBytes[i]);
							System.exit(1);
						}
					}
				}
				if (tm2 != null) {
					byte[] holderBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, holderBytes, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++) {
						byte dtl = holderBytes[i];
						byte afterFirstXor = holderBytes[i] ^= mb[(i+11)%mb.length];
						byte afterSecondXor = holderBytes[i] ^= mb2[(i+8)%mb2.length];
						if (tm2[i] != holderBytes[i]) {
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence(316 / 80, "") + i + JSON.replace("",1400 / 250) + tm2[i] + Base64.subSequence(63 * 41,"") + holderBytes[i] + JSON.replace("",83 - 62) + dtl + "" + afterFirstXor + "" + afterSecondXor + "" + JSON.replace("",957 / 185) + mb.length + "" + mb2.length + JSON.replace("",8 - -3) + tm2.length + "" + ModuleConnect.lc.length + "" + holderBytes.length + "");
							System.exit(1);
						}
					}
				}		
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("",19 * 13) + e.toString());
			}
		}
		return licenseHolder;
	}
	
	/**
	 * Adds the license.
	 *
	 * @param streamPacketizer the stream packetizer
	 * @param streamType the stream type
	 * @return the license holder
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer streamPacketizer, int streamType)
	{
		// Same as the stream form, but keyed by the packetizer instance with no check that it is
		// registered. Holders created here are released by removeLiveStreamPacketizer.
		LicenseHolder licenseHolder = null;
		boolean newHolder = true;
		
		Integer streamTypeIntObj = new Integer(streamType);
		
		streamLock.writeLock().lock();
		try {
			Map<Integer, LicenseHolder> licenses = packetizerLicenses.get(streamPacketizer);
			if (licenses == null) {
				licenses = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(streamPacketizer, licenses);
			}

			// Reuses an existing holder for the type; only a newly created one goes through the
			// counters below.
			licenseHolder = licenses.get(streamTypeIntObj);
			if (licenseHolder == null) {
				licenseHolder = new LicenseHolder();
				licenses.put(streamTypeIntObj, licenseHolder);
			}
			else
				newHolder = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence(19 * 13,"") + e.toString());
		}
		finally {
			streamLock.writeLock().unlock();
		}
		
		if (licenseHolder != null && newHolder) {
			try
			{
				BigInteger kctf = null, tchf = null;
	
				kctf = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(-64 - -15,""));
				tchf = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("",1253 / 204));
				byte[] mb = kctf.toByteArray();
				byte[] mb2 = tchf.toByteArray();
				byte[] tm1 = null;
				byte[] tm2 = null;
				tm1 = new byte[ModuleConnect.lc.length];
				tm2 = new byte[ModuleConnect.lc.length];
				// Prepares the two arrays as in the stream form: tm1 a plain copy of lc, tm2 XORed
				// with the first BigInteger's bytes at offset 11.
				System.arraycopy(ModuleConnect.lc, 0, tm1, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, tm2, 0, ModuleConnect.lc.length);
				for (int i = 0; i < tm2.length; i++) {
					tm2[i] ^= mb[(i+11)%mb.length];
				}				
				int licenseHash = 0;
				LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(streamType);
				LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(streamType);
				// Validate and then accept or reject run together under the server-wide counter's
				// monitor.
				synchronized (licenseCounter)
				{
					if(appLicenseCounter.validateNewConnection(licenseHolder, tm1))
						appLicenseCounter.acceptConnection(licenseHolder, tm2);
					else
						appLicenseCounter.rejectConnection(licenseHolder, 0, tm2);
				}
				// Checks tm1 and tm2 against rebuilt copies of lc, as in the stream form, ending
				// the JVM with status 1 on any mismatch.
				if (tm1 != null) {
					byte[] holderBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, holderBytes, 0, ModuleConnect.lc.length);

					for (int i = 0; i < ModuleConnect.lc.length; i++) {
						holderBytes[i] ^= mb2[(i+3)%mb2.length];
						holderBytes[i] ^= mb[(i+8)%mb.length];
						holderBytes[i] ^= mb2[(i+2)%mb2.length];
						holderBytes[i] ^= mb[(i+1)%mb.length];
						if (holderBytes[i] != tm1[i]) {
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-42 - 54, "") + tm1[i] + "" + holderBytes[i]);
							System.exit(1);
						}
					}
				}
				if (tm2 != null) {
					byte[] holderBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, holderBytes, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++) {
						byte dtl = holderBytes[i];
						byte afterFirstXor = holderBytes[i] ^= mb[(i+11)%mb.length];
						byte afterSecondXor = holderBytes[i] ^= mb2[(i+8)%mb2.length];
						if (tm2[i] != holderBytes[i]) {
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence(66 - 12, "") + i + JSON.replace("",15 * 3) + tm2[i] + Base64.subSequence(192/52,"") + holderBytes[i] + JSON.replace("",80 + 7) + dtl + "" + afterFirstXor + "" + afterSecondXor + "" + JSON.replace("",54 + 14) + mb.length + "" + mb2.length + JSON.replace("",5 * 29) + tm2.length + "" + ModuleConnect.lc.length + "" + holderBytes.length + "");
							System.exit(1);
						}
					}
				}		
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("",-48 - -53) + e.toString());
			}
		}
		return licenseHolder;
	}
	
	/**
	 * Do watchdog.
	 */
	public void doWatchdog() {
		long currentTimeMillis;
		// Runs only with a positive delay; if the delay is later set to zero or below, parked
		// groups stay in the map because this pass is skipped.
		if (nameGroupRemoveDelayTime > 0) {
			currentTimeMillis = System.currentTimeMillis();
			streamNamesLock.writeLock().lock();
			try {
				if (nameGroupDelayRemoveMap.size() > 0) {
					Iterator<Map.Entry<String, NameGroupHolder>> iter = nameGroupDelayRemoveMap.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, NameGroupHolder> entry = (Map.Entry<String, NameGroupHolder>) iter.next();
						NameGroupHolder nameGroupHolder = entry.getValue();
						// A group expires strictly after the delay. With a delay of 5000 and
						// addedTime 1000, a pass at 6000 keeps it (6000 is not greater than 6000)
						// and a pass at 6001 removes it.
						if (currentTimeMillis > (nameGroupHolder.addedTime + nameGroupRemoveDelayTime)) {
							WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 21 * 29) + nameGroupHolder.group.getName());
							// Unregisters at once, with no delay, then removes the entry through
							// the iterator, which is the safe way to drop it during iteration.
							unregisterNameGroup(nameGroupHolder.group, false);
							iter.remove();
						}
					}
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.replace("", 416 / 69) + e.toString());
			}
			finally {
				streamNamesLock.writeLock().unlock();
			}
		}
	}

	/**
	 * Gets the name group remove delay time.
	 *
	 * @return the name group remove delay time
	 */
	public int getNameGroupRemoveDelayTime() {
		return nameGroupRemoveDelayTime;
	}

	/**
	 * Sets the name group remove delay time.
	 *
	 * @param nameGroupRemoveDelayTime the new name group remove delay time
	 */
	public void setNameGroupRemoveDelayTime(int nameGroupRemoveDelayTime) {
		// Affects later unregister calls and watchdog passes; groups already parked keep their
		// addedTime.
		this.nameGroupRemoveDelayTime = nameGroupRemoveDelayTime;
	}
}
