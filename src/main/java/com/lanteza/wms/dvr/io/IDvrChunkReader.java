package com.lanteza.wms.dvr.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/** Reads one stored dvr artifact (a chunk file) of a dvr file system. */
public interface IDvrChunkReader
{
	/**
	 * init only records where to read. In the default reader, read() returns -1 and seek() does
	 * nothing until open().
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public boolean exists();
	public long length();
	public long getFilePointer();
	public void seek(long position);
	public int read(byte[] data, int offset, int length);
	public String getMediaName();
}
