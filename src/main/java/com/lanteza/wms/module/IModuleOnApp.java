package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Hooks run as an application instance starts and stops.
 */
public interface IModuleOnApp
{
	public void onAppStart(IApplicationInstance appInstance);
	public void onAppStop(IApplicationInstance appInstance);
}
