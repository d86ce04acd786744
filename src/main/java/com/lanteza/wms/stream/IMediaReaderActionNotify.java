package com.lanteza.wms.stream;

/**
 * Told when a media reader is created, initialised, opened, has read its metadata and is closed.
 */
public interface IMediaReaderActionNotify
{
	/**
	 * This is the only callback that gets no stream.
	 */
	public void onMediaReaderCreate(IMediaReader mediaReader);
	public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
}
