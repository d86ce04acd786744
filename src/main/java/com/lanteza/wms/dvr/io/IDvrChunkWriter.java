package com.lanteza.wms.dvr.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/** Writes one dvr artifact (a chunk file) to a dvr file system. */
public interface IDvrChunkWriter
{
	/**
	 * Call init, then open, write and close. The default writer truncates an existing artifact on
	 * open.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath);
	public void open() throws IOException;
	public void write(byte[] data, int offset, int length) throws IOException;
	public void close() throws IOException;
}
