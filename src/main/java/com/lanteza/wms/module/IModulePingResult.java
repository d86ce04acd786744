package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

/**
 * Gets a client ping outcome: ping time, ping id and result flag.
 */
public interface IModulePingResult
{
	public void onResult(IClient client, long pingTime, int pingId, boolean result);
}
