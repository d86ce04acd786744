/*
 * Records a sample encryption method and a set of PlayReady decryption keys, indexed by the hex
 * form of each key ID.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderEncInfo {

	public static final int METHOD_NONE = 0;
	public static final int METHOD_SAMPLE_PLAYREADY = 1;
	
	private int encMethod = METHOD_NONE;
	private Map<String,PlayReadyKeyInfo> playReadyKeys = new HashMap<String,PlayReadyKeyInfo>();
	
	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo keyInfo) {
		// Keys without an ID all share this fallback entry, so each such add replaces the previous
		// one.
		String keyid = Base64.subSequence(23*5,"");
		byte[] keyIdBytes = keyInfo.getKeyId();
		if(keyIdBytes!=null) {
			keyid = BufferUtils.encodeHexString(keyIdBytes);
		}
		playReadyKeys.put(keyid, keyInfo);
	}
	
	public PlayReadyKeyInfo getPlayReadyDecryptorKey() {
		return getPlayReadyDecryptorKey(null);
	}
	
	public PlayReadyKeyInfo getPlayReadyDecryptorKey(String keyid) {
		PlayReadyKeyInfo keyInfo = null;
		
		// With no ID given, the first value in HashMap iteration order is returned. That is
		// deterministic only when a single key is stored, and null when none are.
		if(keyid==null) {
			if(playReadyKeys.size()>0) {
				keyInfo = playReadyKeys.values().iterator().next();
			}
		}
		else {
			keyInfo = playReadyKeys.get(keyid);
		}
		
		return keyInfo;
	}

	public int getEncMethod() {
		return encMethod;
	}

	public void setEncMethod(int encMethod) {
		this.encMethod = encMethod;
	}

}
