/*
 * Serves byte-range reads of a cached media item block by block. For each block it takes one of
 * four paths: copy from another reader's in-flight fetch, read the locally stored block, fetch the
 * whole block from the source and hand it to waiters and the cache writer, or read the slice
 * straight from the source when no pending-write budget is left. When the item has no local media
 * file, the whole request goes straight to the source. The item's sync lock guards checking and
 * registering pending writes, while the private monitor guards the file handle and the close flag.
 * Call open() before reading, because read() clamps against the length that open() captures.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderCached extends MediaCacheReaderBase implements IMediaCacheReader
{
	/**
	 * Item length snapshot taken at open(). read() clamps requests against it, while length() asks
	 * the item again each time.
	 */
	protected long length = 0L;
	/**
	 * Handle onto the local media file. ensureOpen opens it lazily, and each open or close is
	 * mirrored in the cache-wide open-file counter.
	 */
	protected RandomAccessFile filePtr = null;

	/**
	 * Block id at which read-ahead was last triggered, so read-ahead fires at most once per block.
	 * -1 means it has not fired yet.
	 */
	protected long lastReadAheadBlockId = -1;

	/**
	 * Set by close(). A store read that finds it set closes the handle once it finishes, instead
	 * of leaving it open.
	 */
	protected boolean isClose = false;

	/**
	 * Monitor for filePtr and isClose. It is reentrant, so ensureOpen and closeFile can take it
	 * again inside read's synchronized block.
	 */
	protected Object lock = new Object();

	public MediaCacheReaderCached()
	{

	}

	@Override
	public void open()
	{
		// Until this runs, length stays 0, and every read() clamps to zero bytes and returns 0.
		this.length = this.mediaCacheItem.length();

		File mediaFile = this.mediaCacheItem.getMediaFile();

		openFile(mediaFile);
	}

	/**
	 * Closes any existing handle first, decrementing the counter, so a reopen does not leave the
	 * old handle counted. A null file leaves filePtr null.
	 */
	private final void openFile(File mediaFile)
	{
		synchronized (lock)
		{
			if (this.filePtr != null)
			{
				try
				{
					this.filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 411 / 64) + this.mediaCacheItem.getMediaName() + JSON.replace("", 28 - -58), e);
				}
				this.filePtr = null;
			}

			if (mediaFile != null)
			{
				try
				{
					this.filePtr = new WowzaRandomAccessFile(mediaFile, "");
					MediaCache.openFileCount.incrementAndGet();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 82 + 21) + this.mediaCacheItem.getMediaName() + JSON.replace("", 414 / 116), e);
				}
			}
		}
	}

	/**
	 * Returns true when a handle already exists or can be opened now. It returns false when the
	 * open fails or the file is null.
	 */
	private final boolean ensureOpen(File mediaFile)
	{
		boolean rVal = false;

		synchronized (lock)
		{
			if (this.filePtr == null)
				openFile(mediaFile);

			if (this.filePtr != null)
				rVal = true;
		}

		return rVal;
	}

	private final void closeFile()
	{
		synchronized (lock)
		{
			if (this.filePtr != null)
			{
				try
				{
					this.filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 131 / 40), e);
				}
			}

			// Cleared even when close() threw, so the next ensureOpen opens a new handle.
			this.filePtr = null;
		}
	}

	@Override
	public void close()
	{
		// Taking lock makes close wait until any store read that holds the handle has finished.
		synchronized (lock)
		{
			closeFile();
			this.isClose = true;
		}
	}

	@Override
	public long length()
	{
		return this.mediaCacheItem.length();
	}

	@Override
	public long lastModified()
	{
		return this.mediaCacheItem.lastModified();
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		IMediaCacheSource mediaCacheSource = null;
		MediaCache mediaCache = null;
		MediaCachePerformanceCounter performanceCount = null;
		MediaCachePerformanceCounter mediaCacheSourcePerformanceCount = null;

		File mediaFile = null;

		int rcount = 0;
		int _len = len;

		// Example: length 1000, pos 900, len 200 gives _len 100. A pos at or past the end gives
		// _len <= 0, and the method returns 0 without touching the source.
		if (pos + _len > this.length)
			_len = (int) (this.length - pos);

		if (_len <= 0)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(767 / 250, ""));
			return 0;
		}

		mediaCacheSource = this.mediaCacheItem.getMediaCacheSource();
		mediaCache = mediaCacheSource.getMediaCache();

		performanceCount = mediaCache.getPerformanceCount();
		mediaCacheSourcePerformanceCount = this.mediaCacheItem.getMediaCacheSource().getPerformanceCount();

		mediaFile = this.mediaCacheItem.getMediaFile();

		if (mediaFile != null)
		{
			// Describes the first block id and the number of blocks that cover [pos, pos + _len).
			MediaCacheBlockPtr mediaCacheBlock = this.mediaCacheItem.getBlockPtr(pos, _len);
			long blockId = mediaCacheBlock.getBlockId();
			long blockCount = mediaCacheBlock.getBlockCount();

			for (int i = 0; i < blockCount; i++)
			{
				long blockSize = mediaCacheBlock.getBlockSize();
				long _blockId = blockId + i;
				// Example with blockSize 262144, pos 300000 and _len 500000. Block 1 starts at
				// 262144, readPos is 300000, and readLen is capped to 262144 - 37856 = 224288.
				// Block 2 starts at 524288 and takes a full 262144. Block 3 gets the remaining
				// 13568.
				long mediaReadPos = _blockId * blockSize;
				long readPos = mediaReadPos;
				if (mediaReadPos < pos)
					readPos = pos;
				long readLen = _len - (readPos - pos);

				if (readLen > blockSize - (readPos - mediaReadPos))
					readLen = blockSize - (readPos - mediaReadPos);

				// Fetches cover whole blocks. Only the last block of the file is trimmed, to
				// length - mediaReadPos.
				long mediaReadLen = blockSize;
				if (mediaReadPos + mediaReadLen > this.length)
					mediaReadLen = this.length - mediaReadPos;

				// Set only when this block's whole slice reached b. Otherwise the loop stops, so
				// later blocks never leave a gap in b.
				boolean isBreak = false;

				boolean isStoreBlock = false;
				MediaCacheBlockPtr pendingWriteBlock = null;
				MediaCacheBlockPtr newWriteBlock = null;

				WMSReadWriteLock syncLock = this.mediaCacheItem.getSyncLock();
				// The write lock makes three steps one atomic step: the pending lookup, the stored
				// check and the registration of a new pending block. Two readers missing the same
				// block register it once, and the second finds it pending and waits.
				syncLock.writeLock().lock();
				try
				{
					// get block if it is in the pending query
					pendingWriteBlock = this.mediaCacheItem.getPendingWrites(_blockId);
					if (pendingWriteBlock == null)
					{
						isStoreBlock = this.mediaCacheItem.isBlockInCache(_blockId);
						if (!isStoreBlock)
						{
							MediaCachePendingRequestTracker mediaCachePendingRequestTracker = mediaCache.getPendingWriteRequestTracker();
							// Reserves mediaReadLen bytes of pending-write budget only if the
							// tracker allows it. When refused, newWriteBlock stays null and the
							// slice is read directly from the source without caching.
							if (mediaCachePendingRequestTracker.incPendingRequestSizeIfOK(mediaReadLen))
							{
								newWriteBlock = new MediaCacheBlockPtr();

								newWriteBlock.blockId = _blockId;
								newWriteBlock.blockSize = blockSize;
								newWriteBlock.blockCount = 1;
								newWriteBlock.bufferOffset = 0;
								newWriteBlock.bufferLen = mediaReadLen;
								// 0 = read still pending
								newWriteBlock.readResult = 0;
								newWriteBlock.setPendingRequestTracker(mediaCachePendingRequestTracker);

								// tell the item is has a pending item
								this.mediaCacheItem.addPendingWrites(newWriteBlock);

								// tell the item is will be writing
								this.mediaCacheItem.incPendingWriteCount();
							}
						}
					}
				}
				catch (Exception e)
				{
					// Builds a one-line description of the exception and its top stack frame for
					// the log.
					String trace = Base64.subSequence(203 / 65, "");
					Throwable currentException = e;
					if (currentException != null)
					{
						StackTraceElement[] stackTrace = currentException.getStackTrace();
						if (stackTrace != null && stackTrace.length > 0)
						{
							trace = stackTrace[0].getClassName() + "";
							trace = trace + stackTrace[0].getMethodName() + "";
							trace = trace + stackTrace[0].getFileName() + "";
							trace = trace + stackTrace[0].getLineNumber() + "";
						}
						trace = currentException.toString() + JSON.replace("", 20 + 81) + trace + "";
					}
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 22 - -30) + trace + Base64.subSequence(61 * 57, ""), e);
				}
				finally 
				{
					syncLock.writeLock().unlock();					
				}

				if (pendingWriteBlock != null)
				{
					// wait for the pending source read of this block and copy from its buffer

					performanceCount.incHitPendingWrites(readLen);
					mediaCacheSourcePerformanceCount.incHitPendingWrites(readLen);

					performanceCount.incReadCache(readLen);
					mediaCacheSourcePerformanceCount.incReadCache(readLen);

					int localCount = 0;
					byte[] buffer = null;
					long bufferOffset = 0;
					// Polls in 1 ms waits until the fetching reader sets readResult. A failed
					// result leaves buffer null, so the block is not delivered and the read ends
					// early.
					while (true)
					{
						synchronized (pendingWriteBlock)
						{
							if (pendingWriteBlock.getReadResult() == 0)
							{
								try
								{
									pendingWriteBlock.wait(1);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.replace("", 68 - 17), e);
								}
							}
						}

						synchronized (pendingWriteBlock)
						{
							// 0 = pending, 1 = success
							if (pendingWriteBlock.getReadResult() == 0)
								continue;
							if (pendingWriteBlock.getReadResult() == 1)
							{
								buffer = pendingWriteBlock.getBuffer();
								bufferOffset = pendingWriteBlock.getBufferOffset();
							}
						}
						break;
					}

					if (buffer != null)
					{
						// The source index is the buffer offset plus readPos's offset within the
						// block. The destination index is off plus the bytes the request needs
						// before readPos.
						System.arraycopy(buffer, (int) (bufferOffset + readPos - mediaReadPos), b, (int) (off + readPos - pos), (int) (readLen));
						rcount += (readLen);
						isBreak = true;
					}
				}
				else if (isStoreBlock)
				{
					int localCount = 0;

					performanceCount.incHitStore(readLen);
					mediaCacheSourcePerformanceCount.incHitStore(readLen);

					performanceCount.incReadCache(readLen);
					mediaCacheSourcePerformanceCount.incReadCache(readLen);

					// seek to the slice and read it from the local cache file
					int _localCount = (int) readLen;

					// Holding lock keeps the seek and the reads that follow together, so no other
					// use or close of the handle can come between them.
					synchronized (lock)
					{
						if (ensureOpen(mediaFile))
						{
							try
							{
								filePtr.seek(readPos);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.subSequence(22 + 1, "") + this.mediaCacheItem.getMediaName() + "" + this.filePtr + "" + b + Base64.subSequence(388 / 58, ""), e);
							}

							// Repeats until the slice is filled. A count of zero or less, whether
							// from end of file or a caught exception, stops it with localCount
							// short.
							while (true)
							{
								int rlen = 0;
								try
								{
									rlen = filePtr.read(b, (int) (off + (readPos - pos) + localCount), _localCount);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.replace("", 3 * 17) + this.mediaCacheItem.getMediaName() + "" + this.filePtr + "" + b + Base64.subSequence(-1 - 34, ""), e);
								}

								if (rlen > 0)
								{
									localCount += rlen;
									_localCount -= rlen;
									if (_localCount > 0)
										continue;
								}

								// If close() ran before this read reopened the handle, the handle
								// is released again here.
								if (isClose)
									closeFile();

								break;
							}
						}
					}

					rcount += localCount;

					// if the slice was read completely, go on with the next block
					if (localCount == readLen)
						isBreak = true;
				}
				else if (newWriteBlock != null)
				{
					boolean isSubmitWriteSuccess = false;

					try
					{
						performanceCount.incMissNotInCache(readLen);
						mediaCacheSourcePerformanceCount.incMissNotInCache(readLen);

						performanceCount.incReadSource(mediaReadLen);
						mediaCacheSourcePerformanceCount.incReadSource(mediaReadLen);

					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.replace("", 53 * 13), e);
					}

					MediaCacheReadResult readResult = null;
					boolean SUCCESS = false;

					try
					{
						// Fetches the whole block rather than just the slice, so the buffer can be
						// shared with waiters and written to the cache. Success needs exactly
						// mediaReadLen bytes.
						readResult = this.mediaCacheItem.read(new MediaCacheReadContext(this), mediaReadPos, (int) mediaReadLen);

						SUCCESS = readResult.len == mediaReadLen ? true : false;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.replace("", 71 + 46), e);
					}

					// data read return success
					if (SUCCESS)
					{
						try
						{
							// copy data to start bytes that were read
							System.arraycopy(readResult.buffer, (int) (readResult.offset + readPos - mediaReadPos), b, (int) (off + (readPos - pos)), (int) (readLen));

							rcount += (readLen);
							isBreak = true;

						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence(122 + 121, ""), e);
						}
					}

					// send read result to other blocked reads
					try
					{
						// Sets the result under the block's monitor and wakes any readers polling
						// this block. It also runs on failure, so waiters see 2 and stop waiting.
						synchronized (newWriteBlock)
						{
							// 1 = success, 2 = failed
							if (SUCCESS)
							{
								newWriteBlock.buffer = readResult.buffer;
								newWriteBlock.bufferOffset = readResult.offset;
								newWriteBlock.readResult = 1;
							}
							else
								newWriteBlock.readResult = 2;

							newWriteBlock.notifyAll();
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.subSequence(106 - 74, ""), e);
					}

					// submit to cache writer
					if (SUCCESS)
					{
						try
						{
							// When the submit succeeds, the block stays registered as pending and
							// its budget stays reserved, because the release below is skipped.
							mediaCache.submitWrite(this.mediaCacheItem, newWriteBlock);
							isSubmitWriteSuccess = true;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.replace("", 1117 / 179), e);
						}
					}

					// release pending write blocks
					if (!isSubmitWriteSuccess)
					{
						// After a failed fetch or submit, this returns the reserved budget and
						// unregisters the block under the item lock. A later read then finds the
						// block neither pending nor stored, and registers it again.
						try
						{
							MediaCachePendingRequestTracker mediaCachePendingRequestTracker = newWriteBlock.getPendingRequestTracker();
							if (mediaCachePendingRequestTracker != null)
								mediaCachePendingRequestTracker.decPendingRequestSize(newWriteBlock.getBufferLen());

							WMSReadWriteLock syncLock2 = this.mediaCacheItem.getSyncLock();
							syncLock2.writeLock().lock();
							try
							{
								this.mediaCacheItem.decPendingWriteCount();
								this.mediaCacheItem.removePendingWrites(_blockId);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.replace("", 2 - 13), e);
							}
							finally 
							{
								syncLock2.writeLock().unlock();								
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.replace("", 11 * 23), e);
						}
					}
				}
				else
				{
					// read directly from source
					performanceCount.incMissWriteFull(readLen);
					mediaCacheSourcePerformanceCount.incMissWriteFull(readLen);

					performanceCount.incReadSource(readLen);
					mediaCacheSourcePerformanceCount.incReadSource(readLen);

					// Reads only the requested slice from the source into b. A short count stops
					// the block loop.
					long lcount = this.mediaCacheItem.read(new MediaCacheReadContext(this), readPos, b, off + (int) (readPos - pos), (int) readLen);
					rcount += lcount;

					if (lcount == readLen)
						isBreak = true;
				}

				if (!isBreak)
					break;
			}

			// readAhead logic in here
			if (mediaCacheSource.isReadAhead())
			{
				// trigger read ahead at most once per block
				long currentPos = pos + (long) rcount;

				// Read-ahead is keyed to the block holding the next unread byte.
				// isReadAheadTrigger decides with the source's threshold whether to start it.
				blockId = this.mediaCacheItem.posToBlock(currentPos);

				if (blockId != this.lastReadAheadBlockId)
				{
					int readAheadThreshold = mediaCacheSource.getReadAheadThreshold();
					if (this.mediaCacheItem.isReadAheadTrigger(currentPos, readAheadThreshold))
					{
						this.lastReadAheadBlockId = blockId;
						this.mediaCacheItem.tiggerReadAhead(currentPos);
					}
				}
			}

		}
		else
		{
			// total passthru to source
			performanceCount.incMissStoreFull(_len);
			mediaCacheSourcePerformanceCount.incMissStoreFull(_len);

			performanceCount.incReadSource(_len);
			mediaCacheSourcePerformanceCount.incReadSource(_len);

			// No block bookkeeping or caching is done here. Whatever count the source returns is
			// taken as is.
			rcount += this.mediaCacheItem.read(new MediaCacheReadContext(this), pos, b, off, _len);
		}

		// update the discrete position
		pos += (long) rcount;

		// Compared with the requested len, so a read clamped at end of file is also logged.
		if (rcount != len)
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 5 + 76) + rcount + "" + len);

		return rcount;
	}
}
