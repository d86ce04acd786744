package com.lanteza.wms.drm.module.ezdrm;

/**
 * What the key service answered: content key and checksum (Base64), key id (hex, dashes allowed) and the
 * license URL.
 */
public class EZDRMKeyResponse
{
	/**
	 * Each field stays null when the answer has no line for it.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
}
