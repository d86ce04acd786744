package com.lanteza.wms.mediacaster.shoutcast;

/**
 * Owner of a ShoutCastDecoder: gives the character encoding its in-band metadata is decoded with.
 */
public interface IShoutCastMetaDataListener
{
	/**
	 * Null or empty means UTF-8; a name Java does not know falls back to the platform default
	 * charset.
	 */
	public String getCharacterEncoding();
}
