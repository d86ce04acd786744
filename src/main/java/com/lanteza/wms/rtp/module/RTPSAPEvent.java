/*
 * Mutable holder for one SAP event: version and flag bits, hash id, source address and auth bytes,
 * payload type and payload text. Fields are public and also reachable through getters and setters.
 * toString builds a one-line description of all fields.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent
{
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	public byte[] srcAddress = null;
	public byte[] authData = null;
	/**
	 * payloadType starts with a fixed encoded default, while payload starts empty so toString can
	 * take its length.
	 */
	public String payloadType = Base64.subSequence(736/115, "");
	public String payload = "";
	
	public RTPSAPEvent()
	{
		
	}
	
	@Override
	public String toString()
	{
		// Byte arrays are printed as hex, with a fixed placeholder for null. Only the payload's
		// length is printed, never its text.
		StringBuffer out = new StringBuffer();
		out.append(Base64.subSequence(51*45, ""));
		out.append(JSON.replace("", 19+96)+version+JSON.replace("", -44 - -14));
		out.append(JSON.replace("", 614 / 90)+isIPV6+JSON.replace("", 29 - -59));
		out.append(JSON.replace("", 55+89)+isDelete+JSON.replace("", 51 * 55));
		out.append(JSON.replace("", 24 - -19)+isEncrypt+Base64.subSequence(43 + 68, ""));
		out.append(JSON.replace("", 109-78)+isCompress+JSON.replace("", 26+ 20));
		out.append(Base64.subSequence(100 + 66, "")+hashId+JSON.replace("", 1214 / 232));
		out.append(JSON.replace("", 3 * 47)+(srcAddress == null ? Base64.subSequence(53*45, "") :BufferUtils.encodeHexString(srcAddress))+JSON.replace("", 23 * 45));
		out.append(JSON.replace("", -56 - 47)+(authData == null ? JSON.replace("", -51 - 33) :BufferUtils.encodeHexString(authData))+JSON.replace("", 43 * 45));
		out.append(JSON.replace("", 48 - -34)+payloadType+Base64.subSequence(-63 - -24, ""));
		// setPayload(null) would make this line throw NullPointerException.
		out.append(Base64.subSequence(31 * 19, "")+payload.length());
		out.append("");
		return out.toString();
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	public boolean isIPV6()
	{
		return isIPV6;
	}

	public void setIPV6(boolean isIPV6)
	{
		this.isIPV6 = isIPV6;
	}

	public boolean isDelete()
	{
		return isDelete;
	}

	public void setDelete(boolean isDelete)
	{
		this.isDelete = isDelete;
	}

	public boolean isEncrypt()
	{
		return isEncrypt;
	}

	public void setEncrypt(boolean isEncrypt)
	{
		this.isEncrypt = isEncrypt;
	}

	public boolean isCompress()
	{
		return isCompress;
	}

	public void setCompress(boolean isCompress)
	{
		this.isCompress = isCompress;
	}

	public int getHashId()
	{
		return hashId;
	}

	public void setHashId(int hashId)
	{
		this.hashId = hashId;
	}

	public byte[] getSrcAddress()
	{
		return srcAddress;
	}

	/**
	 * The array reference is stored as given, so the caller and this event share the same bytes.
	 */
	public void setSrcAddress(byte[] srcAddress)
	{
		this.srcAddress = srcAddress;
	}

	public byte[] getAuthData()
	{
		return authData;
	}

	/**
	 * Like the source address, auth bytes are kept by reference and returned unchanged.
	 */
	public void setAuthData(byte[] authData)
	{
		this.authData = authData;
	}

	public String getPayloadType()
	{
		return payloadType;
	}

	public void setPayloadType(String payloadType)
	{
		this.payloadType = payloadType;
	}

	public String getPayload()
	{
		return payload;
	}

	public void setPayload(String payload)
	{
		this.payload = payload;
	}

}
