/*
 * Reads characters from a text file at basePath/mediaName through a FileReader that open creates
 * and close releases, all under fileLock. init only builds the path, so open must be called before
 * read or ready return anything. While closed, read reports 0 characters and ready reports false
 * instead of throwing.
 */
package com.lanteza.io;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> loggerClass = DirectTextFileReader.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;
	
	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextReader#init(com.lanteza.wms.application.IApplicationInstance, com.lanteza.wms.stream.IMediaStream, java.lang.String, java.lang.String)
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
    	// The path is built directly from basePath and mediaName, with no lookup through the
    	// stream.
    	file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextReader#open()
	 */
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
	    	// Opening again closes the current reader first, so the new one starts at the
	    	// beginning of the file.
	    	if (fileReader != null)
	    		close();
	    	
	    	// FileReader decodes with the default charset and throws if the file is missing or
	    	// cannot be read.
	    	fileReader = new FileReader(file);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextReader#read(char[], int, int)
	 */
	public int read(char[] buffer, int offset, int length) throws IOException
	{
		synchronized(fileLock)
		{
			// A closed reader yields 0 here, whereas an open reader at end of file yields -1.
			if (fileReader == null)
				return 0;
	    	return fileReader.read(buffer, offset, length);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextReader#ready()
	 */
	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader == null)
				return false;
	    	return fileReader.ready();
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextReader#close()
	 */
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
	    	if (fileReader != null)
	    		fileReader.close();
	    	// Cleared after closing so isOpen turns false and read returns 0.
	    	fileReader = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextReader#isOpen()
	 */
	public boolean isOpen()
	{
		boolean b;
		synchronized(fileLock)
		{
			b = (fileReader != null);
		}
		
		return b;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextReader#getBasePath()
	 */
	public String getBasePath()
	{
		return basePath;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextReader#getMediaName()
	 */
	public String getMediaName()
	{
		return mediaName;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextReader#exists()
	 */
	public boolean exists()
	{
		return file.exists();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextReader#lastModified()
	 */
	public long lastModified()
	{
		try
		{
			// A missing file gives 0, the same value as a logged failure.
			return file.lastModified();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", 125 + 28), e);
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextReader#length()
	 */
	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", 9 * 17), e);
		}
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextReader#getPath()
	 */
	public String getPath()
	{
		return fullPath;
	}
	
}
