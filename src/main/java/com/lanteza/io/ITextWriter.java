package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface ITextWriter
{
	/**
	 * Like ITextReader, init takes no media extension.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public String getBasePath();

	public String getMediaName();

	public boolean exists();

	public long lastModified();

	public long length();

	public String getPath();

	public boolean isAppend();

	public void setAppend(boolean append);

	/**
	 * There are four write overloads, for char arrays and strings, each whole or as an offset and
	 * length range.
	 */
	public void write(char[] chars) throws IOException;

	public void write(char[] chars, int offset, int length) throws IOException;

	public void write(String str) throws IOException;

	public void write(String str, int offset, int length) throws IOException;
}
