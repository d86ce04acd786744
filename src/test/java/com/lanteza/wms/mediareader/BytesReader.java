package com.lanteza.wms.mediareader;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/** A media file in memory, read as the readers read their files (the server's own file reader opens with a hidden mode). */
public class BytesReader implements IRandomAccessReader
{
	private final byte[] bytes;
	private long position = 0;
	private boolean open = false;

	public BytesReader(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension) {}
	/**
	 * Open is only a flag: read and seek work whether or not the reader is open.
	 */
	public void open() { open = true; }
	public void close() { open = false; }
	public boolean isOpen() { return open; }
	public long getFilePointer() { return position; }
	public void seek(long position) { this.position = position; }
	public int getDirecton() { return 1; }
	public void setDirecton(int direction) {}
	public String getBasePath() { return ""; }
	public String getMediaName() { return ""; }
	public String getMediaExtension() { return ""; }
	public String getPath() { return ""; }
	public boolean exists() { return true; }
	public long lastModified() { return 0; }
	public long length() { return bytes.length; }

	public int read(byte[] data, int offset, int length)
	{
		// At or past the end, including after a seek beyond length, read gives -1.
		if (position >= bytes.length)
			return -1;
		// Capped at what remains. For example, 4170 bytes at position 4096 with length 4096 gives
		// 74.
		int count = (int)Math.min(length, bytes.length - position);
		System.arraycopy(bytes, (int)position, data, offset, count);
		position += count;
		return count;
	}
}
