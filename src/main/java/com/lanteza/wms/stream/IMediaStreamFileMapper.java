package com.lanteza.wms.stream;

import java.io.File;

/**
 * Maps a stream (and an optional name, extension and query) to the file it is read from or
 * written to.
 */
public interface IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream);
	/**
	 * The name, ext and query forms let a caller map a name other than the stream's own.
	 */
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query);
}
