package com.lanteza.wms.application;

/**
 * Listener told when an application is created and when it is destroyed.
 */
public interface IApplicationNotify
{
	public void onApplicationCreate(IApplication application);
	public void onApplicationDestroy(IApplication application);
}
