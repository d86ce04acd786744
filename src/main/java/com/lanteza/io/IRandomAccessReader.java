package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IRandomAccessReader
{
	/**
	 * Values for setDirecton: the wrapper reads ahead to the next chunk only for 1 and to the
	 * previous chunk for anything else.
	 */
	public static final int FORWARD = 1;
	public static final int BACKWARD = -1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long position);

	public int read(byte[] data, int offset, int length);

	/**
	 * The method names are getDirecton and setDirecton; implementations must use the same
	 * spelling.
	 */
	public int getDirecton();

	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();
}
