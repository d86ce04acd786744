package com.lanteza.wms.netconnection;

/**
 * Gets a ping outcome: ping time, ping id and result flag.
 */
public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long pingTime, int pingId, boolean result);
}
