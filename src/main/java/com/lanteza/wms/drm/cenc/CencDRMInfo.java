package com.lanteza.wms.drm.cenc;

/**
 * One DRM system of a common encryption (CENC) stream: its system id, license URL and pssh data.
 * Serialized forms start with a vendor byte (1 PlayReady, 2 VCAS, 3 Widevine).
 */
public abstract class CencDRMInfo
{
	public static final int DRMINFOTYPE_UNKNOWN = 0;
	public static final int DRMINFOTYPE_PLAYREADY = 1;
	public static final int DRMINFOTYPE_VCAS = 2;
	public static final int DRMINFOTYPE_WIDEVINE = 3;

	protected String systemId = null;
	protected String url = null;
	protected byte[] pssh = null;

	/**
	 * A null or empty array gives DRMINFOTYPE_UNKNOWN. Any other first byte comes back unchecked,
	 * and a byte above 127 becomes a negative int.
	 */
	public static int getDrmInfoType(byte[] drmInfoBytes)
	{
		if (drmInfoBytes == null || drmInfoBytes.length < 1)
			return DRMINFOTYPE_UNKNOWN;
		return drmInfoBytes[0];
	}

	public abstract String getMPEGDashCPString(String pcpString, boolean ismPlayReady);

	public abstract byte[] getProtectionBytes(boolean ismPlayReady);

	public abstract String getNameSpaceString();

	public abstract String generateRandomKID();

	public abstract byte[] generateKey(byte[] kid);

	public abstract void updateKeyInfo(byte[] kid, byte[] keyBytes);

	public abstract int getSerializeSize();

	public abstract byte[] serialize();

	public abstract int serialize(byte[] buff, int pos);

	/**
	 * A system id is all that is needed to count as complete.
	 */
	public boolean isComplete()
	{
		return systemId != null;
	}

	public String getSystemId()
	{
		return systemId;
	}

	public void setSystemId(String systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * The system id (a UUID, with or without dashes) as its 16 bytes.
	 */
	public byte[] getSystemIdBytes()
	{
		// An unset or short id leaves the remaining bytes zero. Example: "ab-cd" becomes "abcd",
		// giving 0xAB, 0xCD and fourteen zero bytes. An odd trailing digit is dropped, and a
		// non-hex digit throws NumberFormatException.
		byte[] bytes = new byte[16];
		if (systemId == null)
			return bytes;
		String hex = systemId.replace("-", "").trim();
		for (int i = 0; i < 16 && (i * 2 + 2) <= hex.length(); i++)
			bytes[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return bytes;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public byte[] getPssh()
	{
		return pssh;
	}

	public void setPssh(byte[] pssh)
	{
		this.pssh = pssh;
	}
}
