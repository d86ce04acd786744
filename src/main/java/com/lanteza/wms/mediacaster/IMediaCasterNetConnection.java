package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.NetConnection;

/**
 * Implemented by casters that have a NetConnection to hand out.
 */
public interface IMediaCasterNetConnection
{
	public NetConnection getNetConnection();
}

