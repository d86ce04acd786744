package com.lanteza.wms.stream;

/**
 * A saved read position of a media reader.
 */
public interface IMediaReaderStreamPosition
{
	/**
	 * Only validity is exposed, and restoring goes through IMediaReader.setStreamPosition.
	 */
	public boolean isValid();
}
