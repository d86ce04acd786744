package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Handler for a named data/command call that arrives on a stream (IMediaStream.registerCallback).
 */
public interface IMediaStreamCallback
{
	/**
	 * Gets the call both as the RequestFunction and as its AMF parameter list.
	 */
	public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params);
}
