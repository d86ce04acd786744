package com.lanteza.wms.server;

// told when the writing of a response to the socket starts and stops
public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage message);

	public void onResponseWriteStop(RtmpResponseMessage message);
}
