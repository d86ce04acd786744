/*
 * Serves reads of one cached media item straight from a file on disk. init builds the absolute
 * path by replacing the source prefix at the start of the item path with the source path, opens
 * the file once to record its length and modification time, then closes it again. acquireReader
 * attaches a fresh ReaderData to each reader. read opens that reader's file lazily under its lock
 * and retries up to maxReadAttempts times until the full length arrives. It closes the handle
 * afterwards if releaseReader has marked the ReaderData closed.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheItemFileImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	/**
	 * Per-reader file handle state. Every access to mediaFile goes through mediaLock, and once
	 * close sets isClose, later reads close the handle right after reading instead of keeping it
	 * open.
	 */
	class ReaderData
	{
		public RandomAccessFile mediaFile = null;
		public Object mediaLock = new Object();
		public boolean isClose = false;
		
		public boolean isOpen()
		{
			synchronized(mediaLock)
			{
				return mediaFile != null;
			}
		}		
		
		public Object getLock()
		{
			return mediaLock;
		}
		
		/**
		 * Rebuilds the same absolute path as init. When the source has a non-empty source path,
		 * the first prefix-length characters of path are replaced by it: prefix "media/" and
		 * source path "/data/" turn "media/a.mp4" into "/data/a.mp4". Otherwise path is used as
		 * is, and the prefix is empty for sources that are not MediaCacheSourceBasic.
		 */
		public File getFile()
		{
			IMediaCacheSource mediaCacheSource = MediaCacheItemFileImpl.this.getMediaCacheSource();
			MediaCacheSourceBasic mediaCacheSourceBasic = null;
			if (mediaCacheSource instanceof MediaCacheSourceBasic)
				mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;
			String sourcePathStr = mediaCacheSource.getSourcePath();
			String prefixStr = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix();
			String absPathStr = path;
			if (sourcePathStr != null && sourcePathStr.length()>0)
				absPathStr = sourcePathStr+path.substring(prefixStr.length());
			return new File(absPathStr);
		}
		
		/**
		 * Closes any handle already held before opening a new one, so MediaCache.openFileCount
		 * rises by one per live handle. If opening fails, the error is logged and mediaFile stays
		 * null, which isOpen then reports.
		 */
		public void open(File file)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 112+89)+file.getAbsolutePath());
			synchronized(mediaLock)
			{
				if (mediaFile!=null)
					closeInternal();

				try
				{
					mediaFile = new WowzaRandomAccessFile(file,"");
					MediaCache.openFileCount.incrementAndGet();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 1442/235)+file+JSON.replace("", 428/117),ex);
				}
			}
		}
		
		/**
		 * The count is decremented only after a successful close, but mediaFile is cleared either
		 * way, so a failed close is not attempted again.
		 */
		public void closeInternal()
		{
			synchronized(mediaLock)
			{
				if (mediaFile!=null)
				{
					try
					{
						mediaFile.close();
						MediaCache.openFileCount.decrementAndGet();
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.replace("", 73+5), ex);
					}
				}
				mediaFile=null;
			}
		}
		
		public void close()
		{
			synchronized(mediaLock)
			{
				closeInternal();
				isClose = true;
			}
		}
		
		/**
		 * Called after each read, so a reader released before or during a read does not keep the
		 * file open.
		 */
		public void closeIfClose()
		{
			synchronized(mediaLock)
			{
				if (isClose)
					closeInternal();
			}
		}

		/**
		 * Seeks to offset and loops until length bytes are copied into buffer at bufferOffset, or
		 * until a read returns zero or -1 or throws. If 100 bytes are asked for and arrive as 60
		 * then 40, the result is 100; if the end of the file comes after 60, the result is 60.
		 * Returns 0 when no file is open.
		 */
		public long read(long offset,byte[] buffer,long bufferOffset,long length)
		{
			long totalRead = 0;
			int readLen = (int)length;
			synchronized(mediaLock)
			{
				if (mediaFile!=null)
				{
					try
					{
						mediaFile.seek(offset);
						int readBytes = -1;
						do
						{
							try
							{
								readBytes = mediaFile.read(buffer,(int)(bufferOffset+totalRead), readLen);
							}
							catch(Exception ex)
							{
								readBytes = -1;
							}
							if (readBytes<=0)
								break;
							totalRead+=readBytes;
							readLen-=readBytes;
						}
						while(readLen > 0);
					}
					catch(Exception ex)
					{
					}
				}
			}
			
			return totalRead;
		}
	}
	
	/**
	 * Item path as given to init, still carrying the source prefix.
	 */
	private String path = null;
	/**
	 * Set only when init managed to open the file; exists reports it.
	 */
	private boolean fileExists = false;
	/**
	 * Upper bound on full read attempts per call; init may override it from the source properties.
	 */
	private int maxReadAttempts = 3;
	
	@Override
	public boolean init(String filePath, IMediaCacheStoreItem srItem)
	{
		boolean isGood = false;
		
		this.path = filePath;
		IMediaCacheSource mediaCacheSource = getMediaCacheSource();
		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if (mediaCacheSource instanceof MediaCacheSourceBasic)
			mediaCacheSourceBasic = (MediaCacheSourceBasic)mediaCacheSource;

		WMSProperties properties = mediaCacheSource.getProperties();
		if (properties != null)
			maxReadAttempts = properties.getPropertyInt(JSON.replace("", 164/38), maxReadAttempts);
		
		String sourcePathStr = mediaCacheSource.getSourcePath();
		String prefixStr = mediaCacheSourceBasic == null ? "" : mediaCacheSourceBasic.getPrefix();
		String absPathStr = path;
		if (sourcePathStr != null && sourcePathStr.length()>0)
			absPathStr = sourcePathStr+path.substring(prefixStr.length());
		
		WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-5-(-14), "")+absPathStr);
		
		File file = new File(absPathStr);
		
		RandomAccessFile mediaFile = null;
		try
		{
			mediaFile = new WowzaRandomAccessFile(file,"");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(1175/223, "")+file+JSON.replace("", 102-57),ex);
		}
		
		// Length and modification time stay -1 when the file cannot be opened.
		length = -1;
		lastModified = -1;
		
		if (mediaFile != null)
		{
			length = file.length();
			lastModified = file.lastModified();
			fileExists = true;
			isGood = true;
		}
		
		if (mediaFile != null)
		{
			try
			{
				mediaFile.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.replace("", -50-23)+file+JSON.replace("", 17+16),ex);
			}
		}
		
		// The base class init runs even on failure, but the result is forced to false when the
		// file could not be opened.
		boolean ret = super.init(filePath,srItem);
		if (!isGood)
			ret = false;
		
		return ret;
	}
	
	@Override 
	public boolean exists()
	{
		return fileExists;
	}
	
	@Override
	public IMediaCacheReader acquireReader()
	{
		IMediaCacheReader mediaCacheReader = super.acquireReader();
		// Each reader gets its own ReaderData, so file handles and locks are not shared between
		// readers.
		mediaCacheReader.setOpaqueObject(new ReaderData());
		return mediaCacheReader;
	}
	
	@Override
	public boolean releaseReader(IMediaCacheReader mediaCacheReader)
	{
		ReaderData readerData = (ReaderData)mediaCacheReader.getOpaqueObject();
		if (readerData != null)
			readerData.close();
		return super.releaseReader(mediaCacheReader);
	}

	@Override
	public MediaCacheReadResult read(MediaCacheReadContext readContext,long offset,long length)
	{
		MediaCacheReadResult readResult = new MediaCacheReadResult();
		
		// The buffer is sized to the requested length, while len may be smaller, or -1 when the
		// context has no reader or reader data.
		readResult.buffer = new byte[(int)length];
		readResult.len = read(readContext,offset,readResult.buffer,0,length);
		
		return readResult;
	}
	
	/**
	 * Returns -1 when the context lacks a reader or ReaderData, or when an exception escapes;
	 * otherwise it returns the byte count of the last attempt.
	 */
	@Override
	public long read(MediaCacheReadContext readContext,long offset,byte[] buffer,long bufferOffset,long length)
	{
		long totalRead = -1;
		
		try
		{
			long readLen = 0;
			IMediaCacheReader mediaCacheReader = readContext.getReader();
			if (mediaCacheReader != null)
			{
				ReaderData readerData = (ReaderData)mediaCacheReader.getOpaqueObject();
				if (readerData != null)
				{
					File file = readerData.getFile();
					if (file != null)
					{
						// Holding the reader lock across open, the retries and closeIfClose keeps
						// a concurrent releaseReader from closing the handle mid-read. Java
						// monitors are reentrant, so the nested synchronized calls inside
						// ReaderData do not block.
						synchronized(readerData.getLock())
						{
							if (readerData.isOpen() == false)
								readerData.open(file);

							if (readerData.isOpen() == true)
							{
								// retry until the requested length has been read or attempts run out
								for(int attempt=0;attempt<maxReadAttempts;attempt++)
								{
									try
									{
										readLen = readerData.read(offset, buffer, bufferOffset, length);
									}
									catch(Exception ex)
									{
										WMSLoggerFactory.getLogger(null).error(JSON.replace("", 83-42)+path+JSON.replace("", 924/169)+offset+Base64.subSequence(29*15, "")+length+Base64.subSequence(15+18, "")+attempt+Base64.subSequence(35*55, "")+ex.toString());
									}
									// Each attempt rereads from offset, so a short read is
									// replaced, not extended. With 3 attempts and a file shorter
									// than requested, all 3 attempts run and the shorter count is
									// returned.
									if (readLen >= length)
										break;
								}
							}
							
							readerData.closeIfClose();
							totalRead = readLen;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-42-12, "")+path+JSON.replace("", 39*49),ex);
		}
		
		return totalRead;
	}
}
