package com.lanteza.wms.protocol.wowz;

// what a WOWZ message asks of the receiver: action 0 = go on, 1 = back off, 2 = drop the connection
public class WOWZProtocolMsgResponse
{
	/**
	 * Defaults to 0, so an untouched response lets the exchange go on.
	 */
	public int action = 0;
	public String description = null;
}
