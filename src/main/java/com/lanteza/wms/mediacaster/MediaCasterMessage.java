package com.lanteza.wms.mediacaster;

/**
 * The bytes of one read of a media caster's socket, as MediaCasterDecoder hands them on.
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	/**
	 * Stores the array as given, not a copy.
	 */
	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
