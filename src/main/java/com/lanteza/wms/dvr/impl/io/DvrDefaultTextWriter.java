package com.lanteza.wms.dvr.impl.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

/** Writes or appends to a text artifact (a manifest) of a dvr file system as UTF-8. */
public class DvrDefaultTextWriter implements IDvrTextWriter
{
	protected IDvrFileSystem fileSystem = null;
	protected String filePath = null;
	/**
	 * Appends by default. setAppend(false) before open() truncates the file instead, and the flag
	 * only affects the next open().
	 */
	protected boolean append = true;
	protected Writer writer = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath)
	{
		this.fileSystem = fileSystem;
		this.filePath = filePath;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	/**
	 * Missing parent folders are created, and the text is encoded as UTF-8.
	 */
	public void open() throws IOException
	{
		File file = new File(fileSystem.getAbsolutePath(filePath));
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
	}

	public void write(String text) throws IOException
	{
		writer.write(text);
	}

	public void close() throws IOException
	{
		if (writer != null)
			writer.close();
		writer = null;
	}
}
