package com.lanteza.wms.dvr.impl.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

/** Reads a text artifact (a manifest) of a dvr file system as UTF-8. */
public class DvrDefaultTextReader implements IDvrTextReader
{
	protected IDvrFileSystem fileSystem = null;
	protected String filePath = null;
	protected Reader reader = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath)
	{
		this.fileSystem = fileSystem;
		this.filePath = filePath;
	}

	protected File getFile()
	{
		return new File(fileSystem.getAbsolutePath(filePath));
	}

	public boolean exists()
	{
		return getFile().exists();
	}

	public void open() throws IOException
	{
		close();
		// Any open reader is closed first. The charset is fixed to UTF-8 so the text does not
		// depend on the platform default.
		reader = new InputStreamReader(new FileInputStream(getFile()), "UTF-8");
	}

	/** The size of the file; for the UTF-8 manifests (ASCII) the number of characters. */
	public long length()
	{
		return getFile().length();
	}

	/**
	 * Fills until length characters or end of file. Returns -1 when not open or on an error before
	 * any character, otherwise what was read.
	 */
	public int read(char[] data, int offset, int length)
	{
		if (reader == null)
			return -1;
		int total = 0;
		try
		{
			while (total < length)
			{
				int count = reader.read(data, offset + total, length - total);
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

	public void close() throws IOException
	{
		if (reader != null)
			reader.close();
		reader = null;
	}
}
