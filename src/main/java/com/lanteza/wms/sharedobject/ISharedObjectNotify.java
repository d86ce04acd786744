package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * Callbacks for a shared object being created or destroyed and for each client connecting or
 * disconnecting.
 */
public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject sharedObject);
	public void onSharedObjectDestroy(ISharedObject sharedObject);
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client);
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client);
}
