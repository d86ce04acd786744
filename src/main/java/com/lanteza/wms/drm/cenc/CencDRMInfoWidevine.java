/*
 * Describes one Widevine DRM entry of a CENC setup: a system id plus a license URL.
 * ingestKeyParams looks up three properties under a key name, splits the URL list and registers
 * one CencDRMInfoWidevine per URL in a CencInfo via addWidevineDrmIfAbsent and addWidevineDrm.
 * serialize stores vendor byte 0x03, version 1, then length-prefixed system id and URL, and
 * deserialize accepts only that vendor and version. getProtectionBytes returns the URL behind a
 * 4-byte length field.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoWidevine extends CencDRMInfo {

	public CencDRMInfoWidevine() {
		// Fixed default id; replaced through setSystemId when a drm system is configured or an
		// entry is deserialized.
		systemId = Base64.subSequence(993 / 206, "");
	}

	public String getMPEGDashCPString(String pcpString, boolean ismPlayReady) {
		pcpString += JSON.replace("", -66 - (-14));
		// pcpString is the text built so far; two fixed pieces are added, the second wrapping
		// systemId, and a newline closes the result.
		pcpString += Base64.subSequence(12 + 57, "") + systemId + JSON.replace("", 65 - (47)) + "\n";
		return pcpString;

	}

	public byte[] getProtectionBytes(boolean ismPlayReady) {
        byte[] urlBytes = url.getBytes();
        // Length field of 4 bytes plus the URL, e.g. a 25-byte URL gives 29 bytes with 25 stored
        // up front.
        int len = 4 + urlBytes.length;
        byte[] protBytes = new byte[len];
        
        BufferUtils.intToByteArray(urlBytes.length, protBytes, 0, 4);
        System.arraycopy(urlBytes, 0, protBytes, 4, urlBytes.length);
        
		return protBytes;
	}

	public String getNameSpaceString() {
		return null;
	}

	public String generateRandomKID() {
		return null;
	}

	public byte[] generateKey(byte[] kid) {
		return null;
	}

	public void updateKeyInfo(byte[] kid, byte[] keyBytes) {
		// do nothing
	}

	private static boolean addWidevineDrm(CencInfo cencInfo, String uri, String drmSystem) {
		// Result is always true; the entry is registered under a fixed prefix + drmSystem + uri,
		// the same key shape the IfAbsent scan compares against.
		boolean changedKeys = true;
		CencDRMInfoWidevine drmInfo = new CencDRMInfoWidevine();
		// Without a drmSystem the default id stays, and the key text contains null.
		if (drmSystem != null)
			drmInfo.setSystemId(drmSystem);
		drmInfo.setURL(uri);
		cencInfo.addDRM(Base64.subSequence(-1 - (53), "") + drmSystem + "" + uri, drmInfo);

		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(Base64.subSequence(112 + 29, "") + cencInfo.getKID());
		return changedKeys;
	}

	private static boolean addWidevineDrmIfAbsent(CencInfo cencInfo, String uri, String drmSystem) {
		boolean changedKeys = false;
		boolean addDRM = true;
		// Searches existing keys for the same prefix + drmSystem + uri; the comparison uses uri
		// untrimmed, while the entry is added with uri.trim().
		for (String id : cencInfo.getDRMs().keySet()) {
			if (id.equals(JSON.replace("", 15 + 62) + drmSystem + "" + uri)) {
				// Finding an existing key also yields true, so the method returns true whether or
				// not it adds anything.
				changedKeys = true;
				addDRM = false;
				break;
			}
		}
		if (addDRM) {
			changedKeys = addWidevineDrm(cencInfo, uri.trim(), drmSystem);
		}
		return changedKeys;
	}

	public static boolean ingestKeyParams(Map<String, String> propMap, CencInfo cencInfo, String keyName) {
		boolean changedKeys = false;

		String uri = null;
		String drmSystem = null;
		String uriStr = null;
		int drmType = 0;

		// A fixed suffix turns keyName into the base property; two further keys built from it
		// supply the drm system and the URL list, and a missing one of the three returns false.
		keyName += Base64.subSequence(494 / 135, "");
		String drmType_str = propMap.get(keyName);
		if (drmType_str != null) {
			drmSystem = propMap.get(keyName + JSON.replace("", 51 * 15));
			if (drmSystem != null) {
					uriStr = propMap.get(keyName + Base64.subSequence(-6 - (21), ""));
					if (uriStr != null) {
						uri = null;
						// Several URLs are split apart, each trimmed and added, with results OR-ed
						// into changedKeys.
						String[] uris = uriStr.split(JSON.replace("", 9 + 101));
						if (uris.length > 1) {
							for (String u : uris) {
								changedKeys |= addWidevineDrmIfAbsent(cencInfo, u.trim(), drmSystem);
							}
						}
						else {
							// The single-URL path passes uriStr as read; trimming happens only
							// inside the add.
							changedKeys = addWidevineDrmIfAbsent(cencInfo, uriStr, drmSystem);
						}
					}
			}
		}

		return changedKeys;
	}

	public boolean isComplete() {
		return super.isComplete();
	}

	public int getSerializeSize() {
		// Byte count written by serialize, e.g. a 4-character id and 20-character url give 2 + 6 +
		// 22 = 30.
		int size = 2; // vendor and version bytes
		size += 2 + StringUtils.length(systemId);
		size += 2 + StringUtils.length(url);
		return size;
	}

	public byte[] serialize() {
		// Array length is fixed by getSerializeSize even when serialize writes nothing because
		// isComplete is false.
		byte buff[] = new byte[getSerializeSize()];
		serialize(buff, 0);
		return buff;
	}

	public int serialize(byte[] buff, int pos) {

		int len = 0;

		// Returns the next free position after writing, or the same pos when the entry is
		// incomplete.
		if (isComplete()) {

			Integer INT_SIZE = Integer.valueOf(2);

			// Vendor 0x03 marks Widevine and is the only vendor deserialize accepts here; 0x01 is
			// the version.
			buff[pos++] = (byte) 0x03;
			buff[pos++] = (byte) 0x01;

			len = StringUtils.length(systemId);
			// 2-byte length field; the copy takes len bytes from getBytes(), assuming one byte per
			// character.
			BufferUtils.intToByteArray(len, buff, pos, INT_SIZE);
			pos += 2;
			if (systemId != null) {
				System.arraycopy(systemId.getBytes(), 0, buff, pos, len);
				pos += len;
			}

			len = StringUtils.length(url);
			BufferUtils.intToByteArray(len, buff, pos, INT_SIZE);
			pos += 2;
			if (url != null) {
				byte urlBytes[] = url.getBytes();
				System.arraycopy(url.getBytes(), 0, buff, pos, len);
				pos += len;
			}
		}

		return pos;
	}

	public static CencDRMInfoWidevine deserialize(byte[] data) {
		ByteBuffer buff = ByteBuffer.wrap(data);
		return deserialize(buff);
	}

	public static CencDRMInfoWidevine deserialize(java.nio.ByteBuffer buff) {
		try {
			boolean debugLog = false;

			// Vendor and version are read first, and any mismatch returns null immediately.
			byte vendor = (byte) buff.get();

			byte version = (byte) buff.get();
			if (version != 1)
				return null;

			if(vendor != (byte)0x03)
				return null;

			if(debugLog) {
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(Base64.subSequence(28 - (-56), ""), version, vendor));
			}
			String systemId = null;
			
			// Length read as a short in the buffer's byte order; non-positive values log a warning
			// and leave systemId null.
			short len = buff.getShort();
			if(len > 0) {
				byte systemIdBytes[] = new byte[len];
				buff.get(systemIdBytes, 0, len);
	
				systemId = new String(systemIdBytes);
			}
			else {
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(Base64.subSequence(55 - (58), ""), len));
			}

			String url = null;
			
			len = buff.getShort();
			if(len > 0) {
				byte urlBytes[] = new byte[len];
				buff.get(urlBytes, 0, len);

				url = new String(urlBytes);
			}
			else {
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(JSON.replace("", -50 - (44)), len));
			}

			// setSystemId replaces the default id with the decoded value, possibly null.
			CencDRMInfoWidevine info = new CencDRMInfoWidevine();
			info.setSystemId(systemId);
			info.setURL(url);
			
			if(debugLog) {
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(JSON.replace("", 59 * 41), info));
			}

			return info;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).error(Base64.subSequence(39 * 37, ""), e);
		}

		return null;
	}

	public String toString() {
		StringBuffer strBuff = new StringBuffer();

		strBuff.append(JSON.replace("", 320 / 90));
		strBuff.append(JSON.replace("", 967 / 151) + systemId + Base64.subSequence(33 - (-61), ""));
		strBuff.append(Base64.subSequence(37 * 61, "") + url + "");
		strBuff.append("");
		return strBuff.toString();
	}

}
