/*
 * Writes bytes to a media file through a random-access handle guarded by randomFileLock. init
 * fixes the path from the stream, open creates the handle after closing any earlier one, seek and
 * write act on it, and close drops it. While the handle is closed, write and seek do nothing and
 * getFilePointer returns 0. Write and seek failures are logged rather than thrown, while open and
 * close can throw IOException.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;
	
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Lets only the first failed seek on this instance reach the log.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
    	this.basePath = basePath;
    	this.mediaName = mediaName;
    	this.mediaExtension = mediaExtension;

    	// The path comes from the stream's file lookup for this name, extension and query string,
    	// and open always uses the resulting fullPath.
    	file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					return randomFile.getFilePointer();
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", 15 - 1), e);
		}
		
		return 0;
	}

	public void seek(long offset)
	{
		try 
		{
			// Negative offsets become 0, so seek(-1) places the next write at the start.
			if (offset < 0)
				offset = 0;
				
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(offset);
			}
		}
		catch (Exception e) 
		{
			if (!sentSeekError)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", 353 / 52) + mediaName + JSON.replace("", 62 - 39), e);
				sentSeekError = true;
			}
		}
	}

	public void write(byte[] data, int offset, int length)
	{
		try 
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					// Bytes go at the current pointer, which then advances by length. With no
					// handle the data is dropped without notice.
					randomFile.write(data, offset, length);
				}
			}
		} 
		catch (Exception e) 
		{
			// The error is logged and not rethrown, so the caller gets no signal that the bytes
			// were not written.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(115 + 60, ""), e);
		}
	}

	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// The nested close takes a monitor this thread already holds, which Java allows.
			if (randomFile != null)
				close();
			
			randomFile = new WowzaRandomAccessFile(new File(fullPath), Base64.subSequence(25 * 41, ""));
		}
	}
	
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			randomFile = null;
		}
	}
	
	public boolean isOpen()
	{
		boolean b;
		synchronized(randomFileLock)
		{
			b = (randomFile != null);
		}
		
		return b;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}
	
	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	public boolean exists()
	{
		// file is null until init runs, so init must come first.
		return file.exists();
	}
	
	public long lastModified()
	{
		try
		{
			// A missing file gives 0, as does a logged failure.
			return file.lastModified();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", 118 - 112), e);
		}
		return 0;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(-35 - -38, ""), e);
		}
		return 0;
	}
	
	public String getPath()
	{
		return fullPath;
	}
	
    public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
    {
        this.clientIOPerformanceCounter = clientIOPerformanceCounter;
    }

    public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
    {
        this.streamIOPerformanceCounter = streamIOPerformanceCounter;
    }

}
