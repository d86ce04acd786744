package com.lanteza.wms.dvr.impl.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

/** Reads a chunk artifact ("container/artifact") from the folder of a dvr file system. */
public class DvrDefaultChunkReader implements IDvrChunkReader
{
	protected IDvrFileSystem fileSystem = null;
	protected String filePath = null;
	protected RandomAccessFile file = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath)
	{
		this.fileSystem = fileSystem;
		this.filePath = filePath;
	}

	/**
	 * The path is resolved anew on each call, so exists() and length() work without open().
	 */
	protected File getFile()
	{
		return new File(fileSystem.getAbsolutePath(filePath));
	}

	public void open() throws IOException
	{
		// Any file already open is closed first, so reopening does not leave a handle behind.
		close();
		file = new RandomAccessFile(getFile(), "r");
	}

	public void close() throws IOException
	{
		if (file != null)
			file.close();
		file = null;
	}

	public boolean isOpen()
	{
		return file != null;
	}

	public boolean exists()
	{
		return getFile().exists();
	}

	public long length()
	{
		return getFile().length();
	}

	/**
	 * Returns 0 when not open or on an I/O error.
	 */
	public long getFilePointer()
	{
		try
		{
			return file == null ? 0 : file.getFilePointer();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	/**
	 * Does nothing when not open. An I/O error leaves the position as it was.
	 */
	public void seek(long position)
	{
		try
		{
			if (file != null)
				file.seek(position);
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Reads until length bytes or end of file, so fewer come back only at the end. Returns -1 when
	 * not open or on an error before any byte. An error after some bytes returns those bytes.
	 */
	public int read(byte[] data, int offset, int length)
	{
		if (file == null)
			return -1;
		int total = 0;
		try
		{
			while (total < length)
			{
				int count = file.read(data, offset + total, length - total);
				if (count < 0)
					break;
				total += count;
			}
		}
		catch (IOException e)
		{
			return total > 0 ? total : -1;
		}
		return total;
	}

	public String getMediaName()
	{
		return filePath;
	}
}
