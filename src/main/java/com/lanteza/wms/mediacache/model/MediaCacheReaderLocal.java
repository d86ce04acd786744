/*
 * Reads an item straight from a file at its local path, with no block or pending-write
 * bookkeeping. open() opens the file only if it exists. read() seeks to the reader's position and
 * fills the request. close() releases the handle and decrements the cache-wide open-file count.
 * When no file is open, reads return 0, and length and lastModified report 0 once the file
 * reference is null.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderLocal extends MediaCacheReaderBase implements IMediaCacheReader
{
	protected RandomAccessFile filePtr = null;
	protected File file = null;

	public MediaCacheReaderLocal()
	{
	}

	@Override
	public void open()
	{
		try
		{
			// Reopening closes the previous handle first, so the open-file counter stays balanced.
			if (this.filePtr != null)
				this.close();

			String localPath = this.getMediaCacheItem().getLocalPath();

			file = new File(localPath);
			if (file.exists())
			{
				filePtr = new WowzaRandomAccessFile(file, "");
				MediaCache.openFileCount.incrementAndGet();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", -49 - -28), e);
			file = null;
			filePtr = null;
		}
	}

	@Override
	public void close()
	{
		try
		{
			if (filePtr != null)
			{
				filePtr.close();
				MediaCache.openFileCount.decrementAndGet();
			}
			filePtr = null;
			file = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.replace("", 31 * 11), e);
		}
	}

	@Override
	public long length()
	{
		return file == null ? 0 : file.length();
	}

	@Override
	public long lastModified()
	{
		return file == null ? 0 : file.lastModified();
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		int count = 0;
		if (filePtr != null)
		{
			MediaCachePerformanceCounter performanceCount = this.mediaCacheItem.getMediaCacheSource().getMediaCache().getPerformanceCount();
			MediaCachePerformanceCounter mediaCacheSourcePerformanceCount = this.mediaCacheItem.getMediaCacheSource().getPerformanceCount();

			int rcount = 0;

			try
			{
				int _len = len;
				filePtr.seek(pos);

				// Loops until len bytes are read or end of file is reached. An exception ends the
				// loop without logging, keeping the bytes already read, and pos and the counters
				// advance by that count.
				do
				{
					int rlen = filePtr.read(b, off + rcount, _len);
					if (rlen < 0)
					{
						break;
					}
					rcount += rlen;
					_len -= rlen;
				} while (_len > 0);
			}
			catch (Exception e)
			{
			}

			pos += rcount;
			count = rcount;

			performanceCount.incReadCache(count);
			mediaCacheSourcePerformanceCount.incReadCache(count);
		}

		return count;
	}

}
