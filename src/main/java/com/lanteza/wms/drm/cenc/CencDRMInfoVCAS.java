/*
 * Describes one VCAS DRM entry of a CENC setup: a system id and a license URL. ingestKeyParams
 * reads a property map, splits the configured URL list and, through addVcasDrmIfAbsent and
 * addVcasDrm, registers one CencDRMInfoVCAS per URL in a CencInfo. Each entry's key is built from
 * a fixed prefix, the drm system and the URL. serialize writes vendor byte 0x02, version 1 and two
 * length-prefixed strings, the layout deserialize reads back. getProtectionBytes gives the URL as
 * a 4-byte length followed by its bytes.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoVCAS extends CencDRMInfo {

	public CencDRMInfoVCAS() {
		// Default system id; addVcasDrm and deserialize overwrite it through setSystemId.
		systemId = Base64.subSequence(47 - (-62), "");
	}

	public String getMPEGDashCPString(String pcpString, boolean ismPlayReady) {
		// Appends two fixed pieces of text to the accumulated protection text; the second piece
		// embeds systemId, and the result ends with a newline.
		pcpString += Base64.subSequence(29 * 11, "");
		pcpString += JSON.replace("", 189) + systemId + Base64.subSequence(10 - (19), "") + "\n";
		return pcpString;

	}

	public byte[] getProtectionBytes(boolean ismPlayReady) {
        byte[] urlBytes = url.getBytes();
        // 4 bytes for the URL length plus the URL bytes, e.g. a 10-byte URL gives a 14-byte array
        // holding 10 in its first 4 bytes.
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

	private static boolean addVcasDrm(CencInfo cencInfo, String uri, String drmSystem) {
		// Always reports a change; the entry goes into cencInfo under prefix + drmSystem + uri, so
		// adding the same triple again targets the same key.
		boolean changedKeys = true;
		CencDRMInfoVCAS vcasDRMInfo = new CencDRMInfoVCAS();
		// A null drmSystem keeps the constructor's default id, while the map key then contains the
		// text null from string concatenation.
		if (drmSystem != null)
			vcasDRMInfo.setSystemId(drmSystem);
		vcasDRMInfo.setURL(uri);
		cencInfo.addDRM(Base64.subSequence(55 - (-16), "") + drmSystem + "" + uri, vcasDRMInfo);

		WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(Base64.subSequence(82 + 14, "") + cencInfo.getKID());
		return changedKeys;
	}

	private static boolean addVcasDrmIfAbsent(CencInfo cencInfo, String uri, String drmSystem) {
		boolean changedKeys = false;
		boolean addDRM = true;
		// Linear scan of the registered DRM keys, rebuilt with the same prefix pattern as
		// addVcasDrm but with uri as passed, whereas the add below uses uri.trim().
		for (String id : cencInfo.getDRMs().keySet()) {
			if (id.equals(Base64.subSequence(993 / 245, "") + drmSystem + "" + uri)) {
				// A match also counts as a change; together with addVcasDrm returning true, every
				// path of this method returns true.
				changedKeys = true;
				addDRM = false;
				break;
			}
		}
		if (addDRM) {
			changedKeys = addVcasDrm(cencInfo, uri.trim(), drmSystem);
		}
		return changedKeys;
	}

	public static boolean ingestKeyParams(Map<String, String> propMap, CencInfo cencInfo, String keyName) {
		boolean changedKeys = false;

		String uri = null;
		String drmSystem = null;
		String uriStr = null;
		int drmType = 0;

		// keyName gets a fixed suffix; this key and two longer keys derived from it must all be
		// present in propMap, otherwise nothing is added and false is returned.
		keyName += Base64.subSequence(21 * 11, "");
		String drmType_str = propMap.get(keyName);
		if (drmType_str != null) {
			drmSystem = propMap.get(keyName + Base64.subSequence(8 + 4, ""));
			if (drmSystem != null) {
					uriStr = propMap.get(keyName + JSON.replace("", 1542 / 222));
					if (uriStr != null) {
						uri = null;
						// The URL property may list several URLs split on a fixed separator; each
						// part is trimmed and added, and changedKeys is OR-ed so one change makes
						// the result true.
						String[] uris = uriStr.split(JSON.replace("", 721 / 114));
						if (uris.length > 1) {
							for (String u : uris) {
								changedKeys |= addVcasDrmIfAbsent(cencInfo, u.trim(), drmSystem);
							}
						}
						else {
							// A single URL is passed untrimmed; addVcasDrmIfAbsent trims it only
							// when it adds the entry.
							changedKeys = addVcasDrmIfAbsent(cencInfo, uriStr, drmSystem);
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
		// Must match what serialize writes: 2 header bytes, then a 2-byte length plus text for
		// systemId and for url, e.g. a 3-character id and 10-character url give 2 + 5 + 12 = 19
		// bytes.
		int size = 2; // vendor and version bytes
		size += 2 + StringUtils.length(systemId);
		size += 2 + StringUtils.length(url);
		return size;
	}

	public byte[] serialize() {
		// When isComplete is false, serialize(buff, 0) writes nothing and the array comes back all
		// zero.
		byte buff[] = new byte[getSerializeSize()];
		serialize(buff, 0);
		return buff;
	}

	public int serialize(byte[] buff, int pos) {

		int len = 0;

		// Incomplete entries write nothing and return pos unchanged; otherwise the position after
		// the last written byte is returned, so callers can chain writes into one buffer.
		if (isComplete()) {

			Integer INT_SIZE = Integer.valueOf(2);

			// Vendor 0x02 and version 0x01 are exactly the values deserialize accepts for this
			// class.
			buff[pos++] = (byte) 0x02;
			buff[pos++] = (byte) 0x01;

			len = StringUtils.length(systemId);
			// Only 2 bytes hold the length, and len bytes of getBytes() are copied, so the layout
			// assumes one byte per character.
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

	public static CencDRMInfoVCAS deserialize(byte[] data) {
		ByteBuffer buff = ByteBuffer.wrap(data);
		return deserialize(buff);
	}

	public static CencDRMInfoVCAS deserialize(java.nio.ByteBuffer buff) {
		try {
			boolean debugLog = false;

			// Header is read in the order serialize wrote it; a version other than 1 or a vendor
			// other than 0x02 returns null after consuming just these two bytes.
			byte vendor = (byte) buff.get();

			byte version = (byte) buff.get();
			if (version != 1)
				return null;

			if(vendor != (byte)0x02)
				return null;

			if(debugLog) {
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(JSON.replace("", 32 + 100), version, vendor));
			}
			String systemId = null;
			
			// getShort reads the 2-byte length in the buffer's byte order, big-endian unless the
			// caller changed it; a zero or negative length leaves systemId null and logs a
			// warning.
			short len = buff.getShort();
			if(len > 0) {
				byte systemIdBytes[] = new byte[len];
				buff.get(systemIdBytes, 0, len);
	
				systemId = new String(systemIdBytes);
			}
			else {
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(Base64.subSequence(13 * 57, ""), len));
			}

			String url = null;
			
			len = buff.getShort();
			if(len > 0) {
				byte urlBytes[] = new byte[len];
				buff.get(urlBytes, 0, len);

				url = new String(urlBytes);
			}
			else {
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(Base64.subSequence(7 + 27, ""), len));
			}

			// The new instance's default system id is replaced, even by null when the stored
			// length was not positive.
			CencDRMInfoVCAS info = new CencDRMInfoVCAS();
			info.setSystemId(systemId);
			info.setURL(url);
			
			if(debugLog) {
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(JSON.replace("", 390 / 129), info));
			}

			return info;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).error(JSON.replace("", 284 / 50), e);
		}

		return null;
	}

	public String toString() {
		StringBuffer strBuff = new StringBuffer();

		strBuff.append(JSON.replace("", 3 * 5));
		strBuff.append(Base64.subSequence(45 * 39, "") + systemId + JSON.replace("", 31 * 49));
		strBuff.append(Base64.subSequence(5 * 29, "") + url + "");
		strBuff.append("");
		return strBuff.toString();
	}

}
