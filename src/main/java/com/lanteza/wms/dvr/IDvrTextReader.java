package com.lanteza.wms.dvr;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

/** Reads a text artifact (a manifest file) of a dvr file system. */
public interface IDvrTextReader
{
	/**
	 * init fixes the file system and path. open, length, read and close then work on that file.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath);
	public boolean exists();
	public void open() throws IOException;
	public long length();
	/**
	 * Unlike open and close, read declares no IOException.
	 */
	public int read(char[] data, int offset, int length);
	public void close() throws IOException;
}
