package com.lanteza.wms.drm.module.verimatrix;

/**
 * What the key server answered: HTTP status, key bytes, key id, license URLs and the key location.
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String keyId = null;
	public String laurl = null;
	public String lauurl = null;
	public String location = null;
	public String locationBase = null;

	/**
	 * A key counts only with HTTP status 200 and at least one key byte; anything else is a miss.
	 */
	public boolean isGoodKey()
	{
		return code == 200 && key != null && key.length > 0;
	}
}
