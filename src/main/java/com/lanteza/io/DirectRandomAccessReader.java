/*
 * Reads bytes from one media file through a random-access handle and counts what it reads. init
 * resolves the file from the stream once. open creates the handle; seek, read and getFilePointer
 * then act on it, and close drops it. Each use of the handle happens under randomFileLock, and
 * these methods do nothing or return 0 while the handle is closed. read reports its byte counts to
 * optional stream and client counters set through the tracker setters, and to this instance's own
 * readCount and readBytes.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Every access to randomFile goes through this monitor, so open, close, seek and read cannot
	 * interleave on the handle.
	 */
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Set after the first failed seek so later seek failures on this instance are not logged;
	 * nothing in this class clears it.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	/**
	 * Number of completed read calls since the last open or close, since both reset it to 0.
	 */
	protected long readCount = 0;
	/**
	 * Total bytes returned by read over the object's life; unlike readCount, open and close leave
	 * it alone.
	 */
	protected long readBytes = 0;
    
	public DirectRandomAccessReader()
	{
	}
	
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#init(com.lanteza.wms.application.IApplicationInstance, com.lanteza.wms.stream.IMediaStream, java.lang.String, java.lang.String, java.lang.String)
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
    {
    	this.basePath = basePath;
    	this.mediaName = mediaName;
    	this.mediaExtension = mediaExtension;

    	// The stream resolves the location from the name, the extension and its query string.
    	// fullPath is fixed here, so init must run before open or exists.
    	file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getFilePointer()
     */
    public long getFilePointer()
    {
    	try
    	{
    		synchronized(randomFileLock)
    		{
    			// While closed this falls through to return 0, the same value as an open handle at
    			// the start of the file.
    			if (randomFile != null)
    				return randomFile.getFilePointer();
    		}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.subSequence(19 - 45, ""), e);
		}
		
		return 0;
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#seek(long)
     */
    public void seek(long offset)
    {
		try 
		{
			// Negative offsets are clamped, so seek(-5) positions at byte 0.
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
				String ses = Base64.subSequence(109 + 68, "");
				Throwable ex = e;
	            if (ex != null)
	            {
	                StackTraceElement[] elements = ex.getStackTrace();
	                // The logged text is the exception string plus the top stack frame's class,
	                // method, file and line run together, which shows where the seek failed.
	                if (elements != null && elements.length > 0)
	                {
						ses = ""+elements[0].getClassName(); 
						ses += "" + elements[0].getMethodName(); 
						ses += "" + elements[0].getFileName(); 
						ses += "" + elements[0].getLineNumber(); 
						ses += "";
	                }
	                ses = ex.toString() + Base64.subSequence(9 * 25, "") + ses + "";
	            }
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.replace("", 13 - 48) + mediaName + ses + JSON.replace("", 75 + 9), e);
				sentSeekError = true;
			}
		}    	
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#read(byte[], int, int)
     */
    public int read(byte[] data, int offset, int length)
    {
		try 
		{
			long fp = 0;
			long size = 0;

			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					// Pointer and length are captured once under the lock, and the loop below
					// compares against these snapshots.
					fp = randomFile.getFilePointer();
					size = randomFile.length();
				}
			}
				
			if (size <= 0)	// returns -1 at end otherwise
			{
				// An empty file and an unopened reader both leave size at 0, so both give 0 here.
				return 0;
			}
			
			
			long readSize = 0;
			int len = length;
			// Reads until the request is filled, the snapshot end is reached or a read returns
			// nothing. For example, with fp 90, size 100 and length 32, the first read returns 10,
			// fp+readSize reaches 100, and the call returns 10.
			do
			{
				int readLen = 0;
				synchronized(randomFileLock)
				{
					if (randomFile != null)
					{
						// Each pass fills the buffer after the bytes already read, at
						// offset+readSize, and asks only for the remaining len.
						readLen = randomFile.read(data, offset+(int)readSize, len);
					}
				}
				// End of file (-1), or a handle closed by another thread during the loop, ends it
				// with what was read so far.
				if (readLen <= 0)
				{
					break;
				}
				
				readSize += readLen;
				len -= readLen;

			}
			while(len > 0 && fp+readSize < size);
			
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn((int)readSize);

			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn((int)readSize);
				
			readCount++;
			readBytes += readSize;
			
			return (int)readSize;
		} 
		catch (Exception e) 
		{
			// A failure is logged and reported as 0 bytes, and the counters are left unchanged.
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.replace("", 71 + 10), e);
		}
    	
    	return 0;
    }

	/* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#open()
     */
    public void open() throws IOException
    {
    	synchronized(randomFileLock)
    	{
	    	// close takes the same monitor, which this thread already holds, so the reentrant call
	    	// does not block.
	    	if (randomFile != null)
	    		close();
	    	
	    	randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
	    	readCount = 0;
    	}
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#close()
     */
    public void close() throws IOException
    {
    	synchronized(randomFileLock)
    	{
    		if (randomFile != null)
    			randomFile.close();
    		// After this, isOpen is false and read, seek and getFilePointer act as closed.
    		randomFile = null;
	    	readCount = 0;

    	}
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#isOpen()
     */
    public boolean isOpen()
    {
    	boolean b;
    	synchronized(randomFileLock)
    	{
    		b = (randomFile != null);
    	}
    	
    	return b;
    }

    
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getDirecton()
     */
    public int getDirecton()
    {
    	return direction;
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#setDirecton(int)
     */
    public void setDirecton(int direction)
    {
    	this.direction = direction;
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getBasePath()
     */
    public String getBasePath()
    {
    	return basePath;
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getMediaName()
     */
    public String getMediaName()
    {
    	return mediaName;
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getMediaExtension()
     */
    public String getMediaExtension()
    {
    	return mediaExtension;
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#exists()
     */
    public boolean exists()
    {
    	return file.exists();
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#lastModified()
     */
    public long lastModified()
    {
    	try
    	{
    		// File gives 0 for a missing file, so a missing file and a logged failure both return
    		// 0.
    		return file.lastModified();
    	}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.subSequence(49 - 17, ""), e);
    	}
    	return 0;
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#length()
     */
    public long length()
    {
    	try
    	{
    		// Asks the file system directly, so this works while the handle is closed.
    		return file.length();
    	}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.replace("", 1516 / 222), e);
    	}
    	return 0;
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.io.IRandomAccessReader#getPath()
     */
    public String getPath()
    {
    	return fullPath;
    }
    
    
    /* (non-Javadoc)
     * @see com.lanteza.io.ITrackRandomAccessReaderPerformance#setClientIOTracker(com.lanteza.util.IOPerformanceCounter)
     */
    public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter)
    {
        this.clientIOPerformanceCounter = clientIOPerformanceCounter;
    }

    /* (non-Javadoc)
     * @see com.lanteza.io.ITrackRandomAccessReaderPerformance#setStreamIOTracker(com.lanteza.util.IOPerformanceCounter)
     */
    public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter)
    {
        this.streamIOPerformanceCounter = streamIOPerformanceCounter;
    }
    

    public long getReadCount()
    {
    	return readCount;
    }

    public long getReadBytes()
    {
    	return readBytes;
    }
}
