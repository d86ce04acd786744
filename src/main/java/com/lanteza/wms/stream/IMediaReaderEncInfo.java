package com.lanteza.wms.stream;

/**
 * A media reader that carries the encryption info of the file it reads.
 */
public interface IMediaReaderEncInfo
{
	public MediaReaderEncInfo getEncInfo();
	/**
	 * Codecs come as int ids alongside the encryption info.
	 */
	public int getVideoCodec();
	public int getAudioCodec();
}
