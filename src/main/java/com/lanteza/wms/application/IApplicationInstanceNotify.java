package com.lanteza.wms.application;

/**
 * Listener told when an application instance is created and when it is destroyed.
 */
public interface IApplicationInstanceNotify
{
	public void onApplicationInstanceCreate(IApplicationInstance applicationInstance);
	public void onApplicationInstanceDestroy(IApplicationInstance applicationInstance);
}
