package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IBuyDRMStreamNameToKeyInfo
{
	void init(IApplicationInstance appInstance);
	/**
	 * Maps a stream name, its request parameters and the session to the key info to use.
	 */
	BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String requestParams, IHTTPStreamerSession httpSession);
}
