package com.lanteza.wms.vhost;

import java.util.Map;

/**
 * VHost calls both while holding its acceptors monitor; destroy can receive a null map.
 */
public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map acceptorContext);
	public void onAcceptorDestroy(HostPort hostPort, Map acceptorContext);
}
