/*
 * Creates the encryptor a CencInfo asks for, after registering the security provider once.
 * Algorithm 0x1 yields a CencEncryptorAESCTR initialized with the CencInfo as its key source; any
 * other value is logged and null is returned, so callers must check for null.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CencEncryptorFactory {
	
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	
	private static void addSecurityProvider() {
        // The lock makes checking and clearing initProvider atomic, so concurrent first calls
        // register the provider once; the flag is cleared even if registration threw.
        synchronized (initProviderLock) {
	        if (initProvider) {
	            try {
	                SystemUtils.addBouncyCastleSecurityProvider();
	            } catch (Exception e) {
	        		WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(JSON.replace("", 19 + 8) + e.toString());
	            }
	        	initProvider = false;
	        }
        }
	}

	public static ICencEncryptor createEncryptor(CencInfo cencInfo) {
		addSecurityProvider();
		ICencEncryptor encryptor = null;
		switch(cencInfo.getAlgorithm()) {
		case 0x1:
			encryptor = new CencEncryptorAESCTR();
			encryptor.init(cencInfo);
			break;
		default:
    		WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(JSON.replace("", 51 - (-8)) + cencInfo.getAlgorithm());
			break;
		}
		
		return encryptor;
	}


}
