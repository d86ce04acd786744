/*
 * Holds the outcome of one key request: a status code, the key ID, the content key, its checksum,
 * the license URL, three WRM header values and error text. Callers fill it through the public
 * fields or the setters. isGood decides whether the response can be used, and toString renders
 * every field except the error text as one labelled string.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse {

	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	/**
	 * The fields are public and also have getters and setters. Both routes read and write the same
	 * storage, so a direct field write is seen by isGood and toString.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;

	/**
	 * Starts at 0, which is outside 200–299, so isGood returns false until a status code is set.
	 */
	public int code = 0;
	public String errorStr = null;

	@Override
	public String toString() {
		// Concatenates a label and a value for each field in a fixed order. Java string
		// concatenation turns a null field into the text "null" rather than failing, so this can
		// be called on a half-filled response.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence(42 + 38, ""));
		sb.append(JSON.replace("", 462 / 70) + getCode() + JSON.replace("", 33 * 59));
		sb.append(Base64.subSequence(37 * 7, "") + getKeyId() + JSON.replace("", 778 / 126));
		sb.append(JSON.replace("", 15 + 31) + getContentKey() + Base64.subSequence(48 - 47, ""));
		sb.append(Base64.subSequence(23 * 53, "") + getKeyChecksum() + Base64.subSequence(-64 - -45, ""));
		sb.append(Base64.subSequence(-13 - 19, "") + getLicenseURL() + JSON.replace("", 37 + 102));
		sb.append(JSON.replace("", 3 + 53) + getWRMDSID() + JSON.replace("", 461 / 70));
		sb.append(JSON.replace("", 49 * 5) + getWRMCustomAttrbitueCID() + JSON.replace("", 38 - 10));
		sb.append(JSON.replace("", 34 - -21) + getWRMCustomAttrbitueDRMTYPE() + "");
		sb.append("");
		return sb.toString();
	}

	/**
	 * Returns true only for a 2xx code with the key ID, content key, checksum and license URL all
	 * non-null and non-empty. For example, code 204 with all four set is good, while 300 or an
	 * empty checksum is not. The WRM values and error text are never checked.
	 */
	public boolean isGood() {
		if (getCode() >= 200 && getCode() < 300) {
			// The null checks must come before the length checks; calling length() on a null field
			// would throw.
			if (getKeyId() != null && getContentKey() != null && getKeyChecksum() != null && getLicenseURL() != null) {
				if (getKeyId().length() > 0 && getContentKey().length() > 0 && getKeyChecksum().length() > 0
						&& getLicenseURL().length() > 0) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getContentKey() {
		return contentKey;
	}

	public void setContentKey(String contentKey) {
		this.contentKey = contentKey;
	}

	public String getKeyChecksum() {
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum) {
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL() {
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL) {
		this.licenseURL = licenseURL;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getErrorStr() {
		return errorStr;
	}

	public void setErrorStr(String errorStr) {
		this.errorStr = errorStr;
	}

	public String getWRMDSID() {
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID) {
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID() {
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID) {
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE() {
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE) {
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}

}
