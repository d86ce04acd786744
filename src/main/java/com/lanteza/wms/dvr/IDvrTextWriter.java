package com.lanteza.wms.dvr;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

/** Writes (or appends to) a text artifact (a manifest file) of a dvr file system. */
public interface IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath);
	/**
	 * Set this before open. It chooses between appending to the file and writing it afresh.
	 */
	public void setAppend(boolean append);
	public void open() throws IOException;
	public void write(String text) throws IOException;
	public void close() throws IOException;
}
