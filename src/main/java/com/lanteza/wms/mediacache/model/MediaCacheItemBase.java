/*
 * Tracks which fixed-size blocks of one source media file have been copied into a cache store
 * file, using a bit mask that follows a 16-byte header, and drives the fetching and saving of
 * those blocks. init either builds a fresh mask and property set from the source length and the
 * default block size and allocates a store item, or adopts an existing store item after checking
 * its recorded length and last-modified against the current values. tiggerReadAhead, addReadAhead
 * and preload queue block ids and call startReadAhead, which submits this item to the MediaCache
 * only while no read-ahead is running. Each readAhead call picks one block, registers it as a
 * pending write, reads it through a reader, wakes threads waiting on the block pointer and submits
 * it for writing; saveBlock then writes it with throttling, sets the mask bits and clears the
 * pending state. A read-write lock guards most mutable state, while a separate monitor guards only
 * the reader list; subclasses supply exists() and read().
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class MediaCacheItemBase implements IMediaCacheItem
{
	/**
	 * Offset of the first bit byte in blockMask; every block's bit position is shifted by this
	 * amount.
	 */
	public static final int MASK_HEADERSIZE=16;
	/**
	 * One bit per block, so N blocks need ceil(N/8) bytes after the header; for example, 20 blocks
	 * need 3 bytes, making a 19-byte mask.
	 */
	public static final int MASK_BLOCKSPERBYTE=8;
	/**
	 * Extra bytes that calculateStoreSize adds on top of the media and mask sizes when it requests
	 * a store item.
	 */
	public static final int STORESIZE_PROPSEXTRA=3072;

	protected IMediaCacheSource mediaCacheSource = null;

	/**
	 * Guards the mask, the pending map and queue, the counters and the store item reference;
	 * saveBlock holds the write lock for each chunk it writes.
	 */
	protected WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	/**
	 * Usage counter raised by lock() and lowered by unlock(); it is separate from the read-write
	 * lock, and any value above zero marks the item active in getInfo.
	 */
	protected int lockCount=0;
	/**
	 * Time of the last unlock or reader release; it stays -1 until the first one, and getInfo
	 * treats a value of zero or less as active.
	 */
	protected long lastRelease = -1;

	protected List<IMediaCacheReader> readers = new ArrayList<IMediaCacheReader>();
	/**
	 * Monitor used only for the readers list, so acquiring and releasing readers never takes the
	 * read-write lock.
	 */
	protected Object readerLock = new Object();

	protected String mediaName = null;
	protected IMediaCacheStoreItem mediaCacheStoreItem = null;
	protected Properties props = new Properties();
	protected byte[] blockMask = null;
	protected long blockSize = 0;
	protected long blockCount = 0;
	/**
	 * Blocks that have been fetched or are being fetched but are not yet saved, keyed by block id;
	 * the read-ahead paths skip any id found here.
	 */
	protected Map<Long, MediaCacheBlockPtr> pendingWrites = new HashMap<Long, MediaCacheBlockPtr>();
	protected String localPath = null;
	protected boolean isLocal = false;
	/**
	 * Queue of block ids requested for read-ahead; readAhead takes entries from index 0 and puts a
	 * refused block back at index 0.
	 */
	protected List<Long> pendingReadAheads = new ArrayList<Long>();
	/**
	 * Next block for sequential preload, or -1 for none; preload sets it to 0 and readAhead
	 * advances it until it reaches blockCount.
	 */
	protected long preloadBlock = -1;
	/**
	 * Set by startReadAhead and cleared by readAhead once no work remains, so the item is never
	 * submitted twice while it is still running.
	 */
	protected boolean isReadAheadRunning = false;
	/**
	 * Cleared by close(); once it is false, readAhead chooses no new blocks.
	 */
	protected boolean isOpen = true;
	
	protected long pendingWriteCount = 0;
	/**
	 * Both values are in milliseconds (20 minutes and 1 minute); they are only stored here and
	 * reported through getInfo.
	 */
	protected long maxTimeToLive = 20*60*1000;
	protected long minTimeToLive = 60*1000;

	/**
	 * init warns about a missing or empty source only the first time, then clears this flag.
	 */
	protected boolean reportMissing = true;
	protected long length = -1;
	protected long lastModified = -1;
	

	protected boolean debugLog = false;
	/**
	 * Time of the last throughput log written in saveBlock; it limits that log to one entry every
	 * 5 seconds.
	 */
	protected long lastDebugLog = -1;


	public String getMediaName()
	{
		return mediaName;
	}

	public WMSReadWriteLock getSyncLock()
	{
		return lock;
	}

	public IMediaCacheSource getMediaCacheSource()
	{
		return mediaCacheSource;
	}

	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource)
	{
		this.mediaCacheSource = mediaCacheSource;
	}

	/**
	 * Paired with the direct decrements in saveBlock and in the revocation path of readAhead, both
	 * of which run after a block is finished or abandoned.
	 */
	public void incPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			pendingWriteCount++;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(59 * 5, ""), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void decPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			pendingWriteCount--;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 1129 / 204), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public long getPendingWriteCount()
	{
		long ret = 0;
		lock.readLock().lock();
		try
		{
			ret = pendingWriteCount;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-7 - 25, ""), ex);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Keyed by block id, so a second pointer for the same id replaces the first.
	 */
	public void addPendingWrites(MediaCacheBlockPtr blockPtr)
	{
		lock.writeLock().lock();
		try
		{
			pendingWrites.put(new Long(blockPtr.getBlockId()), blockPtr);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 98 - 52), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns the removed pointer, or null when no write was pending for that id.
	 */
	public MediaCacheBlockPtr removePendingWrites(long blockId)
	{
		MediaCacheBlockPtr ret = null;
		lock.writeLock().lock();
		try
		{
			ret = pendingWrites.remove(new Long(blockId));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 76 + 106), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public boolean isPendingWrites(long blockId)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = pendingWrites.containsKey(new Long(blockId));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(801 / 157, ""), ex);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Lets callers find the pointer of a block that is still in flight; readAhead calls notifyAll
	 * on that pointer once it has set readResult.
	 */
	public MediaCacheBlockPtr getPendingWrites(long blockId)
	{
		MediaCacheBlockPtr ret = null;
		lock.readLock().lock();
		try
		{
			ret = pendingWrites.get(new Long(blockId));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 40 + 120), ex);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Returns the new count; the read-write lock is held only while the counter changes, so the
	 * item is not locked exclusively afterwards.
	 */
	public int lock()
	{
		int ret = 0;
		lock.writeLock().lock();
		try
		{
			lockCount++;
			ret = lockCount;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 1 - 48), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Also stamps lastRelease, which getInfo reports and uses in its activity test.
	 */
	public int unlock()
	{
		int ret = 0;
		lock.writeLock().lock();
		try
		{
			lockCount--;
			ret = lockCount;
			lastRelease = System.currentTimeMillis();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(99 - 63, ""), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public int getLockCount()
	{
		int ret = 0;
		lock.readLock().lock();
		try
		{
			ret = lockCount;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(569 / 119, ""), ex);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * When the source names a reader class, the reader is created reflectively through its
	 * no-argument constructor; otherwise the choice between the local and cached readers depends
	 * on isLocal. A created reader is bound to this item and added to readers, and the caller must
	 * later pass it to releaseReader. On failure the method logs the error and returns null.
	 */
	protected IMediaCacheReader acquireReader()
	{
		IMediaCacheReader ret = null;
		synchronized(readerLock)
		{
			String clsName = mediaCacheSource.getReaderClass();
			if (clsName != null)
			{
				try
				{
					Class<? extends IMediaCacheReader> cls = (Class<? extends IMediaCacheReader>) Class.forName(clsName);
					if (cls == null)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.subSequence(46 - 28, "") + clsName);
						return null;
					}

					ret = cls.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 57 * 15), e);
				}
			}
			else
			{
				if (isLocal)
					ret = new MediaCacheReaderLocal();
				else
					ret = new MediaCacheReaderCached();
			}

			if (ret == null)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.replace("", 41 - 3) + clsName);
			}
			else
			{
				ret.setMediaCacheItem(this);
				readers.add(ret);
			}
		}
		
		return ret;
	}

	/**
	 * Closes the reader under the write lock but leaves it in the readers list; only releaseReader
	 * removes it.
	 */
	protected void closeReader(IMediaCacheReader reader)
	{
		lock.writeLock().lock();
		try
		{
			reader.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(36 - 50, ""), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns true only if the reader was in the list, and stamps lastRelease even when it was
	 * not.
	 */
	protected boolean releaseReader(IMediaCacheReader reader)
	{
		boolean ret = false;
		synchronized(readerLock)
		{
			lastRelease = System.currentTimeMillis();
			ret = readers.remove(reader);
		}
		
		return ret;
	}


	/**
	 * The reader count is read under readerLock first and everything else under the read lock, so
	 * this method never holds both locks at once.
	 */
	public MediaCacheItemInfo getInfo()
	{
		MediaCacheItemInfo ret = new MediaCacheItemInfo();

		boolean isActive = false;
		boolean inStore = false;

		int readerSize = 0; 

		synchronized(readerLock)
		{
			readerSize = readers.size();
		}
		
		lock.readLock().lock();
		try
		{
			// An item counts as active when any counter or queue is non-zero, or when nothing has
			// been released yet; a new item with no users is therefore active because lastRelease
			// is -1.
			isActive = lockCount > 0 || readerSize > 0 || pendingWriteCount > 0 || pendingReadAheads.size() > 0 || (lastRelease <= 0);
			long lastRelease = this.lastRelease;
			inStore = mediaCacheStoreItem != null;
			long length = length();

			ret.setPendingReadAheadCount(pendingReadAheads.size());
			ret.setReaderSize(readerSize);
			ret.setPendingWriteCount(pendingWriteCount);
			ret.setActive(isActive);
			ret.setLastRelease(lastRelease);
			ret.setInStore(inStore);
			ret.setLength(length);
			ret.setMinTimeToLive(minTimeToLive);
			ret.setMaxTimeToLive(maxTimeToLive);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 21 * 59), ex);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * Adopts an existing store item: it loads the item's properties, requires four keys to be
	 * present and a mask longer than the header, reads the block size and count from the header,
	 * then validates against the current length and last-modified values. It returns false, with a
	 * debug log, at the first check that fails, and the store item reference is kept even then.
	 */
	private final boolean initFromStoreItem(IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean ret = false;
		lock.writeLock().lock();
		try
		{
			this.mediaCacheStoreItem = mediaCacheStoreItem;
			props = mediaCacheStoreItem.getProperties();
			if (props == null)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(17 * 25, "")+mediaCacheStoreItem+JSON.replace("", 40 + 12));
			}
			else if (!props.containsKey(Base64.subSequence(18 - -1, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 131 / 35)+mediaCacheStoreItem+Base64.subSequence(91 - 54, ""));
			}
			else if (!props.containsKey(JSON.replace("", 361 / 66)))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 52 + 75)+mediaCacheStoreItem+Base64.subSequence(-9 - 12, ""));
			}
			else if (!props.containsKey(Base64.subSequence(102 - 88, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 32 + 116)+mediaCacheStoreItem+Base64.subSequence(41 + 36, ""));
			}
			else if (!props.containsKey(JSON.replace("", 17 + 90)))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(25 - 9, "")+mediaCacheStoreItem+Base64.subSequence(15 * 7, ""));
			}
			else
			{
				blockMask = mediaCacheStoreItem.getBlockMask();
				if (blockMask == null)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 10 + 58)+mediaCacheStoreItem+Base64.subSequence(931 / 167, ""));
				}
				else if (blockMask.length <= MASK_HEADERSIZE)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 60 - -55)+mediaCacheStoreItem+JSON.replace("", 195 / 40));
				}
				else
				{
					// The first 8 bytes hold the block size and the next 8 bytes the block count,
					// matching the layout that init writes.
					blockSize = BufferUtils.byteArrayToLong(blockMask, 0, 8);
					blockCount = BufferUtils.byteArrayToLong(blockMask, 8, 8);
					
					ret = validate();
					if (!ret)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(25 * 15, "")+mediaCacheStoreItem+Base64.subSequence(35 * 31, ""));
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(282 / 65, ""), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return ret;
	}
	
	public IMediaCacheStoreItem getStoreItem()
	{
		return getStoreItem(false);
	}
	
	/**
	 * Also overwrites blockSize and blockCount from the source's default block size. For a length
	 * of 10,000,000 and a block size of 1,048,576 this gives 10 blocks and an 18-byte mask, so it
	 * returns 10,000,000 + 18 + 3072 = 10,003,090.
	 */
	private final long calculateStoreSize()
	{
		long size = length();
		blockSize = mediaCacheSource.getDefaultBlockSize();
		blockCount = (size / blockSize) + ((size % blockSize) > 0 ? 1 : 0);
		return size + (MASK_HEADERSIZE + ((int)((blockCount / MASK_BLOCKSPERBYTE) + ((blockCount % MASK_BLOCKSPERBYTE) > 0 ? 1 : 0)))) + STORESIZE_PROPSEXTRA;
	}
	
	/**
	 * When create is false or a store item already exists, the current reference is returned,
	 * which may be null. Otherwise the cache is asked for a store item of the calculated size; the
	 * current mask and properties are pushed into it, and it is initialized with the length. The
	 * result is null if the cache supplies no item.
	 */
	public IMediaCacheStoreItem getStoreItem(boolean create)
	{
		IMediaCacheStoreItem ret = null;
		lock.writeLock().lock();
		try
		{
			if (!create || mediaCacheStoreItem != null)
				ret = mediaCacheStoreItem;
			else
			{
				MediaCache mediaCache = mediaCacheSource.getMediaCache();
				long length = length();
				// calculateStoreSize resets blockSize and blockCount as a side effect.
				ret = mediaCache.getNextStoreItem(calculateStoreSize());
				if (ret != null)
				{
					mediaCacheStoreItem = ret;
					mediaCacheStoreItem.setBlockMask(blockMask);
					mediaCacheStoreItem.setProperties(props);
					mediaCacheStoreItem.initMedia(length);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-47 - 26, ""), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return ret;
	}

	/*
	 * blockMask layout
	 * blockSize: [0 - 7]
	 * blockCount: [8 - 15]
	 * blockMask: [16 - remaining]
	 */
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		// Returns true only after a fresh build or a successful adoption; a missing or empty
		// source leaves it false.
		boolean ret = false;

		this.mediaName = mediaName;
		this.debugLog = this.mediaCacheSource.getMediaCache().isDebugLog();
		// The per-source property overrides the cache-wide debug flag.
		this.debugLog = this.mediaCacheSource.getProperties().getPropertyBoolean(JSON.replace("", 43 * 3), this.debugLog);
		
		lock.writeLock().lock();
		try
		{
			boolean validFile = exists();

			long length = length();
			long lastModified = lastModified();
			
			if (!validFile)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(17 * 33, "")+mediaName);
					reportMissing = false;
				}
			}
			else if (length <= 0)
			{
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 33 * 35)+length+Base64.subSequence(13 - 26, "")+mediaName);
					reportMissing = false;
				}
			}
			else if (mediaCacheStoreItem == null)
			{
				blockSize = mediaCacheSource.getDefaultBlockSize();
				// Ceiling division: a length of 3,000,000 with blocks of 1,048,576 gives 2 full
				// blocks plus a remainder, so 3 blocks and a mask of 16 + 1 = 17 bytes.
				blockCount = (length / blockSize) + ((length % blockSize) > 0 ? 1 : 0);
				blockMask = new byte[MASK_HEADERSIZE+((int)((blockCount / MASK_BLOCKSPERBYTE) + ((blockCount % MASK_BLOCKSPERBYTE) > 0 ? 1 : 0)))];
				
				BufferUtils.longToByteArray(blockSize, blockMask, 0, 8);
				BufferUtils.longToByteArray(blockCount, blockMask, 8, 8);

				// The recorded length and last-modified strings are what validate later compares
				// against the current values.
				props.setProperty(JSON.replace("", 407 / 99), length+"");
				props.setProperty(JSON.replace("", 75 + 10), lastModified+"");
				props.setProperty(Base64.subSequence(1315 / 211, ""), mediaName);
				props.setProperty(Base64.subSequence(47 * 59, ""), mediaCacheSource.getName());
				// Allocates the store item now and copies the new mask and properties into it; ret
				// becomes true whether or not an item was obtained.
				getStoreItem(true);
				ret = true;
			}
			else
				ret = initFromStoreItem(mediaCacheStoreItem);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-83 + 89, ""), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return ret;
	}
	
	public boolean validate()
	{
		return validate(null);
	}
	
	/**
	 * Both recorded strings must be present and equal the current length() and lastModified()
	 * written in decimal, or the result is false. A null argument means this item's own properties
	 * are checked.
	 */
	public boolean validate(Properties props)
	{
		boolean ret = false;

		lock.readLock().lock();
		try
		{
			long length = length();
			long lastModified = lastModified();
			
			if (props == null)
				props = this.props;
			
			String propLength = props.getProperty(Base64.subSequence(1289 / 238, ""));
			if (propLength != null)
			{
				String propLastModified = props.getProperty(JSON.replace("", 57 * 19));
				if (propLastModified != null)
				{
					if (propLength.equals(length+"") && propLastModified.equals(lastModified+""))
						ret = true;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 13 - -9), ex);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public long blockSize()
	{
		return blockSize;
	}

	/**
	 * Tests bit blockId % 8 of byte 16 + blockId / 8; for block 10 that is byte 17 with mask 0x04.
	 * An id outside the mask throws inside the try, is logged, and yields false.
	 */
	public boolean isBlockInCache(long blockId)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			long pos = MASK_HEADERSIZE+(blockId / MASK_BLOCKSPERBYTE);
			byte b = (byte)(1 << (int)(blockId % MASK_BLOCKSPERBYTE));
			ret = (blockMask[(int) pos] & b) == b;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 47 * 35), ex);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Sets the bit without taking the lock itself, then persists just that one byte through the
	 * store item, creating the item if it is missing.
	 */
	protected void setBlockMask(long blockId)
	{
		long pos = MASK_HEADERSIZE+(blockId / MASK_BLOCKSPERBYTE);
		blockMask[(int) pos] |= (1 << (int)(blockId % MASK_BLOCKSPERBYTE));
		
		IMediaCacheStoreItem sourceStoreItem = getStoreItem(true);
		if (sourceStoreItem != null)
			sourceStoreItem.updateBlockMask(blockMask, pos, 1);
	}

	/**
	 * endPos tracks the last byte touched, so only the changed byte range is pushed. For blockId 6
	 * and a count of 4, blocks 6 to 9 touch bytes 16 and 17, so the update starts at 16 with
	 * length 2.
	 */
	protected void setBlockMask(long blockId, long blockCount)
	{
		long startPos = MASK_HEADERSIZE+(blockId / MASK_BLOCKSPERBYTE);
		long endPos = startPos;
		for (int i = 0; i < blockCount; i++)
		{
			endPos = MASK_HEADERSIZE+((blockId+i) / MASK_BLOCKSPERBYTE);
			blockMask[(int) endPos] |= (1 << (int)((blockId+i) % MASK_BLOCKSPERBYTE));
		}
		
		IMediaCacheStoreItem sourceStoreItem = getStoreItem(true);
		if (sourceStoreItem != null)
			sourceStoreItem.updateBlockMask(blockMask, startPos, (endPos-startPos)+1);
	}
	
	/**
	 * Maps a byte range onto blocks: offset 1,500,000 and length 1,000,000 with blocks of
	 * 1,048,576 give first block 1 and last block 2,499,999 / 1,048,576 = 2, so a count of 2. It
	 * takes no lock and fills no buffer fields.
	 */
	public MediaCacheBlockPtr getBlockPtr(long offset, long length)
	{
		MediaCacheBlockPtr ret = new MediaCacheBlockPtr();
		long blockId1 = offset / blockSize;
		long blockId2 = (offset + length - 1 ) / blockSize;
		ret.blockId = blockId1;
		ret.blockSize = blockSize();
		ret.blockCount = blockId2-blockId1+1;
		return ret;
	
	}
	
	/**
	 * The flag is tested and set under the write lock, and submission happens after the lock is
	 * released, so only the caller that found read-ahead idle submits.
	 */
	public void startReadAhead()
	{
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();

		boolean isKickOff = false;
		lock.writeLock().lock();
		try
		{
			if (!isReadAheadRunning)
			{
				isReadAheadRunning = true;
				isKickOff = true;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-57 - -53, ""), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (isKickOff)
			mediaCache.submitReadAhead(this);
	}
	
	public boolean isPendingReadAhead(long blockId)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = pendingReadAheads.contains(new Long(blockId));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-57 - 38, ""), ex);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}
	
	/**
	 * Duplicate ids are not filtered here; tiggerReadAhead checks for them before calling, and
	 * readAhead skips blocks that are already cached or pending.
	 */
	public void addReadAhead(long blockId)
	{
		Long blockIdK = new Long(blockId);
		lock.writeLock().lock();
		try
		{
			pendingReadAheads.add(blockIdK);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(50 - -6, ""), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		startReadAhead();
	}
	
	/**
	 * Restarts sequential preload from block 0; readAhead walks forward from there and skips
	 * blocks that are cached or pending.
	 */
	public void preload()
	{
		
		lock.writeLock().lock();
		try
		{
			preloadBlock = 0;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(500 / 127, ""), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		startReadAhead();
	}
	
	public long posToBlock(long pos)
	{
		return pos/getBlockSize();
	}
	
	/**
	 * True when pos lies past the given percentage of its block: with a block size of 1000, 75
	 * percent and pos 2800, the base is 2000 and the threshold 2750, so the result is true.
	 */
	public boolean isReadAheadTrigger(long pos, int readAheadTriggerPct)
	{
		long blockSize = getBlockSize();
		long basePos = (pos / blockSize) * blockSize;
		return pos > basePos + (blockSize * readAheadTriggerPct / 100);
	}
	
	/**
	 * Targets the block after the one holding pos and skips it when it is past the last block,
	 * already queued, pending a write or cached. The read lock is released before addReadAhead
	 * takes the write lock.
	 */
	public void tiggerReadAhead(long pos)
	{
		long blockId = posToBlock(pos) + 1;
		Long blockIdK = new Long(blockId);
		
		boolean startReadAhead = false;
		
		if (blockId < getBlockCount())
		{
			lock.readLock().lock();
			try
			{
				if (!pendingReadAheads.contains(blockIdK) && !pendingWrites.containsKey(blockIdK) && !isBlockInCache(blockId))
					startReadAhead = true;
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.replace("", 55 * 53), ex);
			}
			finally
			{
				lock.readLock().unlock();
			}
		}
		
		if (startReadAhead)
			addReadAhead(blockId);
	}

	/**
	 * Handles one block per call: it chooses the block under the write lock, reads it without that
	 * lock, hands it to the write queue, and resubmits itself if work remains.
	 */
	public void readAhead()
	{
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();

		MediaCacheBlockPtr cacheBlockPtr = null;
		long blockId = -1;
		long blockOffset = 0;
		long readLen = 0;
		
		boolean ret = false;

		lock.writeLock().lock();
		try
		{
			if (isOpen && getMediaFile() != null)
			{
				// Queued requests come first; entries that are already cached or being written are
				// dropped.
				while (pendingReadAheads.size() > 0)
				{
					blockId = pendingReadAheads.remove(0).longValue();
					if (isBlockInCache(blockId) || isPendingWrites(blockId))
						blockId = -1;
					else
						break;
				}
				
				// Used only when no queued block was usable; reaching blockCount sets preloadBlock
				// to -1, which ends the preload.
				if (blockId < 0 && preloadBlock >= 0)
				{
					do
					{
						blockId = preloadBlock++;
						if (preloadBlock >= getBlockCount())
							preloadBlock = -1;
						
						if (isBlockInCache(blockId) || isPendingWrites(blockId))
							blockId = -1;
						else
							break;
					}
					while(preloadBlock >= 0);
				}
			}
			
			if (blockId >= 0)
			{
				long length = length();
				long blocksize = getBlockSize();
				blockOffset = blockId * blocksize;
				readLen = blocksize;
				// The last block can be shorter: with a length of 2,500,000 and blocks of
				// 1,048,576, block 2 starts at 2,097,152 and reads 402,848 bytes.
				if ((blockOffset + readLen) > length)
					readLen = length - blockOffset;

				MediaCachePendingRequestTracker pendingReadAheadRequestTracker = mediaCache.getPendingReadAheadRequestTracker();
				// The tracker caps the bytes of read-ahead in flight; a refused block goes back to
				// the head of the queue for a later run.
				boolean pendingRequestQueued = pendingReadAheadRequestTracker.incPendingRequestSizeIfOK(readLen);
				if (pendingRequestQueued)
				{
					cacheBlockPtr = new MediaCacheBlockPtr();
					cacheBlockPtr.blockId = blockId;
					cacheBlockPtr.blockSize = blocksize;
					cacheBlockPtr.blockCount = 1;
					cacheBlockPtr.bufferOffset = 0;
					cacheBlockPtr.bufferLen = readLen;
					cacheBlockPtr.readResult = 0;
					cacheBlockPtr.setPendingRequestTracker(pendingReadAheadRequestTracker);

					// Registered before the read so that concurrent read-ahead checks skip the
					// block and other threads can look up its pointer.
					addPendingWrites(cacheBlockPtr);
					incPendingWriteCount();
				}
				else
					pendingReadAheads.add(0,new Long(blockId));
				
				// Running continues while the queue or the preload has work; a refused block keeps
				// the queue non-empty, so the item is resubmitted.
				ret = pendingReadAheads.size() > 0 || preloadBlock >= 0;
			}
			
			// When no block was chosen or no work remains, the flag is cleared so the next
			// startReadAhead submits again.
			if (!ret)
				isReadAheadRunning = false;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 28 - 4), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (cacheBlockPtr != null)
		{
			MediaCachePerformanceCounter mediaCachePerf = mediaCache.getPerformanceCount();
			MediaCachePerformanceCounter mediaCacheSrcPerf = getMediaCacheSource().getPerformanceCount();
			mediaCachePerf.incReadSource(readLen);
			mediaCacheSrcPerf.incReadSource(readLen);

			// The usage counter keeps the item active in getInfo while the source read is in
			// progress.
			lock();
			try
			{
				boolean readOk = false;
				boolean isQueued = false;
				IMediaCacheReader reader = null;
				try
				{
					reader = acquireReader();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 27 - -57), ex);
				}
				
				if (reader != null)
				{
					boolean readerOpen = false;
					try
					{
						reader.open();
						readerOpen = true;
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.subSequence(36 + 9, ""), ex);
					}
					
					if (readerOpen)
					{
						MediaCacheReadResult result = null;
						try
						{
							result = read(new MediaCacheReadContext(reader), blockOffset, (int)readLen);
							// Only a full-length read counts as success.
							readOk = result.len == readLen;
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence(235 / 55, ""), ex);
						}
						
						try
						{
							synchronized(cacheBlockPtr)
							{
								// readResult 1 means the buffer is filled and 2 means failure;
								// notifyAll wakes any thread waiting on this pointer.
								if (readOk)
								{
									cacheBlockPtr.buffer = result.buffer;
									cacheBlockPtr.bufferOffset = result.offset;
									cacheBlockPtr.readResult = 1;
								}
								else
									cacheBlockPtr.readResult = 2;
								cacheBlockPtr.notifyAll();
							}
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence(416 / 64, ""), ex);
						}
						
						// Only a successfully read block reaches submitWrite; in every other case
						// isQueued stays false and the pending entries are undone below.
						if (readOk)
						{
							// schedule block save
							try
							{
								
								mediaCache.submitWrite(this, cacheBlockPtr);
								isQueued = true;
							}
							catch (Exception ex)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.replace("", 21 * 25), ex);
							}
						}
					}
					
					if (readerOpen)
					{
						try
						{
							closeReader(reader);
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence(466 / 80, ""), ex);
						}						
					}
					
					try
					{
						releaseReader(reader);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.subSequence(37 - 5, ""), ex);
					}
				}
				
				// Undoes the tracker bytes, the pending write count and the map entry, the same
				// cleanup saveBlock performs after a completed write.
				if (!isQueued)
				{
					// revoke pending write request
					try
					{
						MediaCachePendingRequestTracker pendingRequestTracker = cacheBlockPtr.getPendingRequestTracker();
						if (pendingRequestTracker != null)
							pendingRequestTracker.decPendingRequestSize(cacheBlockPtr.getBufferLen());
						pendingWriteCount--;
						removePendingWrites(cacheBlockPtr.getBlockId());
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.subSequence(47 * 15, ""), ex);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.replace("", -30 - -14), ex);
			}
			finally
			{
				unlock();
			}
		}
		
		// Resubmits after every lock has been released.
		if (ret)
			mediaCache.submitReadAhead(this);
		
	}
	
	/**
	 * Writes the block buffer into the store's media file at the block's offset, in chunks sized
	 * by the throttler, syncing after each chunk and sleeping between chunks. Once every byte is
	 * written, it sets the mask bits, returns the bytes to the tracker, and clears the pending
	 * count and map entry. It stops early if there is no store item or if the file could not be
	 * opened.
	 */
	public void saveBlock(MediaCacheBlockPtr blockPtr)
	{
		long blockId = -1;
		boolean isComplete = false;
		getMediaCacheSource().getMediaCache();
		MediaCacheStore sourceStore = getStoreItem().getStore();
		IBandwidthThrottler throttler = sourceStore.getWriteRateThrottler();
		
		byte[] buffer = blockPtr.getBuffer();
		int offset = (int) blockPtr.getBufferOffset();
		long pos = blockPtr.getBlockOffset();
		
		int written = 0;
		int len = (int) blockPtr.getBufferLen();
		// The sleep is half the fill frequency, or 50 when the result is not positive: 100 gives
		// 50, and 1 gives 0, which becomes 50.
		int sleepMs = sourceStore.getWriteRateFillFrequency();
		if (sleepMs > 0)
			sleepMs /= 2;
		if (sleepMs<=0)
			sleepMs=50;

		RandomAccessFile raFile = null;

		File mediaFile = new File(mediaCacheStoreItem.getMediaPath());
		try
		{
			raFile = new WowzaRandomAccessFile(mediaFile, Base64.subSequence(12 + 46, ""));
			MediaCache.openFileCount.incrementAndGet();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(127 + 108, "")+mediaFile+JSON.replace("", 480 / 89), ex);
		}

		do
		{
			// The lock is taken per chunk, so other threads can use the item while this one
			// sleeps.
			lock.writeLock().lock();
			try
			{
				if (getStoreItem(true) == null)
				{
					isComplete = true;
					break;
				}

				if (raFile == null)
				{
					isComplete = true;
					break;
				}
				
				int writeLen = len;
				if (throttler != null)
					writeLen = (int) throttler.getByteAllocation(writeLen);
				if (writeLen > 0)
				{
					try
					{
						raFile.seek(pos+written);
						raFile.write(buffer, offset+written, writeLen);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.subSequence(485 / 129, "")+mediaFile.getAbsolutePath()+Base64.subSequence(-22 - -14, "")+offset+JSON.replace("", 188 / 35)+written+""+writeLen+JSON.replace("", 44 - 2)+buffer.length+JSON.replace("", 123 + 121)+pos+JSON.replace("", 13 * 5)+raFile.length()+Base64.subSequence(46 - -7, "")+blockPtr.getBufferLen()+" ", ex);
					}
					FileDescriptor fdObj = raFile.getFD();
					if (fdObj != null)
						fdObj.sync();
				}

				// written advances even if the write threw, so a failed chunk is not retried.
				written += writeLen;
				len -= writeLen;

				// Reached once the whole buffer is consumed.
				if (len <= 0)
				{
					try
					{
						blockId = blockPtr.getBlockId();
						setBlockMask(blockId, blockPtr.getBlockCount());
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.subSequence(4 - 62, "")+mediaFile.getAbsolutePath()+Base64.subSequence(41 * 21, "")+offset+Base64.subSequence(77 + 55, "")+written+""+writeLen+JSON.replace("", 661 / 97)+buffer.length+JSON.replace("", 264 / 53)+pos+JSON.replace("", 9 * 15)+raFile.length()+Base64.subSequence(37 * 3, "")+blockPtr.getBufferLen()+Base64.subSequence(113 + 103, "")+blockId+JSON.replace("", 57 * 49)+blockPtr.getBlockCount()+" ", ex);
					}
					
					try
					{
						MediaCachePendingRequestTracker pendingRequestTracker = blockPtr.getPendingRequestTracker();
						if (pendingRequestTracker != null)
							pendingRequestTracker.decPendingRequestSize(blockPtr.getBufferLen());
						pendingWriteCount--;
						removePendingWrites(blockId);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.subSequence(1 + 43, "")+mediaFile.getAbsolutePath()+Base64.subSequence(1195 / 228, "")+offset+JSON.replace("", 109 - 107)+written+""+writeLen+Base64.subSequence(626 / 130, "")+buffer.length+Base64.subSequence(-57 - -22, "")+pos+JSON.replace("", -5 - -18)+raFile.length()+JSON.replace("", 45 - -52)+blockPtr.getBufferLen()+Base64.subSequence(41 * 63, "")+blockId+Base64.subSequence(707 / 197, "")+blockPtr.getBlockCount()+" ", ex);
					}

					isComplete = true;
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.replace("", 13 * 15), ex);
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			if (!isComplete)
			{
				try
				{
					Thread.sleep(sleepMs);
				}
				catch (Exception ex)
				{
					
				}
			}
		}
		while (!isComplete);
		
		if (raFile != null)
		{
			try
			{
				raFile.close();
				MediaCache.openFileCount.decrementAndGet();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-36 - 62, "")+mediaFile+Base64.subSequence(43 - 61, ""), ex);
			}
			finally
			{
				raFile = null;
			}
		}
		
		
		if (debugLog)
		{
			if (throttler != null && (throttler instanceof BandwidthThrottlerTokenBased))
			{
				long now = System.currentTimeMillis();
				if (lastDebugLog < 0 || now-lastDebugLog > 5000)
				{
					lastDebugLog = now;
					// The logged figure is throughput as a percentage of the rate with two
					// decimals: 512 KB/s against 1024 gives 512 * 100 * 100 / 1024 = 5000, then
					// 50.0.
					double bytesPerSecond = ((BandwidthThrottlerTokenBased)throttler).getThroughput();
					double KBPerSecond = bytesPerSecond / 1024;
					double KBPerSecondRate = ((BandwidthThrottlerTokenBased)throttler).getRate() / 1024;
					WMSLoggerFactory.getLogger(null).info(Base64.subSequence(-18 - -57, "")+mediaCacheSource.getName()+JSON.replace("", 18 + 39)+((BandwidthThrottlerTokenBased)throttler).getBucketSize()+JSON.replace("", 1059 / 243)+((BandwidthThrottlerTokenBased)throttler).getMaxBucketSize()+JSON.replace("", -16 - 16)+KBPerSecond+JSON.replace("", 47 * 21)+KBPerSecondRate+JSON.replace("", 325 / 57)+((long)(KBPerSecond*100*100/KBPerSecondRate))/100.0+"");
				}
			}
		}

	}
	
	/**
	 * May create the store item as a side effect; readAhead proceeds only when this returns
	 * non-null.
	 */
	public File getMediaFile()
	{
		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if (storeItem != null)
			return new File(storeItem.getMediaPath()); 
		return null;
	}
	
	/**
	 * Only stops readAhead from choosing new blocks; readers, pending writes and the store item
	 * are left as they are.
	 */
	public void close()
	{
		lock.writeLock().lock();
		try
		{
			isOpen = false;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 11 + 121), ex);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	/**
	 * Checked first by init; a false result leaves the item uninitialized.
	 */
	public abstract boolean exists();

	public long getBlockSize()
	{
		return blockSize;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	public String getLocalPath()
	{
		return localPath;
	}

	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}

	public boolean isLocal()
	{
		return isLocal;
	}

	public void setLocal(boolean isLocal)
	{
		this.isLocal = isLocal;
	}

	/**
	 * length and lastModified stay -1 until their setters are called; init, validate and the block
	 * arithmetic all read them.
	 */
	public long length()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long lastModified()
	{
		return lastModified;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}

	/**
	 * readAhead treats a result whose len equals the requested length as success and takes
	 * result.buffer and result.offset as the block data.
	 */
	public abstract MediaCacheReadResult read(MediaCacheReadContext readContext, long offset, long length);

}
