package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

/**
 * Reads a caption file (SRT, WebVTT, SCC...) into a timed text representation.
 */
public interface ITimedTextReader
{
	/**
	 * Call setMediaReaderItem first, because the base reader's init reads the file extension from
	 * that item.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public boolean exists();
	public void open();
	public void close();
	public boolean isOpen();
	public boolean hasValidContents();
	public String getPath();
	/**
	 * The VOD providers open the reader before this call and close it afterwards.
	 */
	public TimedTextRepresentation getTimedText();
}
