package com.lanteza.wms.module;

/**
 * Told when a module item is loaded or unloaded.
 */
public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem module);
	public void onModuleUnload(ModuleItem module);
}
