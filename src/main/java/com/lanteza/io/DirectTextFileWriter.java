/*
 * Writes characters to a text file at basePath/mediaName through a FileWriter that open creates
 * and close releases. The append flag in effect at open decides whether existing contents are kept
 * or the file is truncated. Char and String writes all go through two locked methods. Those
 * methods do nothing while closed and log write failures rather than rethrowing them.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	/**
	 * Guards fileWriter so open, close and the writes cannot interleave.
	 */
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;
	/**
	 * Only open reads this, so setAppend after open has no effect until the next open.
	 */
	protected boolean append = false;
	
	
	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#init(com.lanteza.wms.application.IApplicationInstance, com.lanteza.wms.stream.IMediaStream, java.lang.String, java.lang.String)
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
	 * @see com.lanteza.io.ITextWriter#open()
	 */
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
	    	// Reopening closes the old writer first; with append false, the reopen empties the
	    	// file again.
	    	if (fileWriter != null)
	    		close();
	    	// With append false an existing file is truncated, and with true writing continues at
	    	// its end. A missing file is created, but a missing parent directory makes this throw.
	    	fileWriter = new FileWriter(file.getAbsolutePath(), append);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#close()
	 */
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
	    	if (fileWriter != null)
	    		fileWriter.close();
	    	// Cleared after closing, so later writes are ignored until the next open.
	    	fileWriter = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#isOpen()
	 */
	public boolean isOpen()
	{
		boolean b;
		synchronized(fileLock)
		{
			b = (fileWriter != null);
		}
		
		return b;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#getBasePath()
	 */
	public String getBasePath()
	{
		return basePath;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#getMediaName()
	 */
	public String getMediaName()
	{
		return mediaName;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#exists()
	 */
	public boolean exists()
	{
		return file.exists();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#lastModified()
	 */
	public long lastModified()
	{
		try
		{
			// A missing file gives 0, as does a logged failure.
			return file.lastModified();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(55 * 31, ""), e);
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#length()
	 */
	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", 53 * 5), e);
		}
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#getPath()
	 */
	public String getPath()
	{
		return fullPath;
	}
	
	
	public void write(byte[] data, int offset, int length)
	{}

	
	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#isAppend()
	 */
	public boolean isAppend()
	{
		return append;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#setAppend(boolean)
	 */
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	
	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#write(char[])
	 */
	public void write(char[] chars) throws IOException
	{
		// chars.length is evaluated before the guarded write, so a null array throws
		// NullPointerException to the caller instead of being logged.
		write(chars, 0, chars.length);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#write(char[], int, int)
	 */
	public void write(char[] chars, int offset, int length) throws IOException
	{
		try 
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
				{
					// FileWriter buffers internally, so written text may reach the file only when
					// close runs.
					fileWriter.write(chars, offset, length);
				}
			}
		} 
		catch (Exception e) 
		{
			// IOException from the writer is logged here and not passed on, despite the method's
			// throws clause.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(33 - -24, ""), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#write(java.lang.String)
	 */
	public void write(String str) throws IOException
	{
		// str.length() runs outside the try, so a null string raises NullPointerException to the
		// caller.
		write(str, 0, str.length());
	}

	/* (non-Javadoc)
	 * @see com.lanteza.io.ITextWriter#write(java.lang.String, int, int)
	 */
	public void write(String str, int offset, int length) throws IOException
	{
		try 
		{
			synchronized(fileLock)
			{
				if (fileWriter != null)
				{
					fileWriter.write(str, offset, length);
				}
			}
		} 
		catch (Exception e) 
		{
			// As with the char version, a failure is logged and the caller sees no exception.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", 78 - 36), e);
		}		
	}

	
}
