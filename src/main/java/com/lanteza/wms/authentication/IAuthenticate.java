package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

/**
 * Set up either for one application instance or for a whole vhost, each with an
 * AuthenticationItem.
 */
public interface IAuthenticate
{
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem);
	public void init(IVHost vhost, AuthenticationItem authenticationItem);
}
