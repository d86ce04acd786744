package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0.0;

	public HTTPStreamerFileInfo(String streamName, long fileSize, double fileLength)
	{
		this.fileName = streamName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;
		if (streamName != null)
		{
			int pos = streamName.lastIndexOf('.');
			// A dot counts as an extension mark only when it comes after the last slash. So
			// "a/clip.mp4" gives "mp4", "dir.v1/clip" gives none, and "clip." gives an empty
			// string. In all other cases fileExt stays null.
			if (pos >= 0 && pos > streamName.lastIndexOf('/'))
				this.fileExt = streamName.substring(pos + 1);
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
