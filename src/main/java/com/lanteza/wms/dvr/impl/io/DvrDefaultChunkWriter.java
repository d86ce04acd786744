package com.lanteza.wms.dvr.impl.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

/** Writes a chunk artifact ("container/artifact") into the folder of a dvr file system. */
public class DvrDefaultChunkWriter implements IDvrChunkWriter
{
	protected IDvrFileSystem fileSystem = null;
	protected String filePath = null;
	protected OutputStream out = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath)
	{
		this.fileSystem = fileSystem;
		this.filePath = filePath;
	}

	/**
	 * Missing parent folders are created. The file is created or truncated, since the stream does
	 * not append.
	 */
	public void open() throws IOException
	{
		File file = new File(fileSystem.getAbsolutePath(filePath));
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		out = new FileOutputStream(file);
	}

	public void write(byte[] data, int offset, int length) throws IOException
	{
		out.write(data, offset, length);
	}

	/**
	 * Does nothing when called again or before open().
	 */
	public void close() throws IOException
	{
		if (out != null)
			out.close();
		out = null;
	}
}
