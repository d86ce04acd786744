package com.lanteza.wms.sharedobject;

/**
 * Callbacks when a slot of a shared object is set or deleted.
 */
public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(ISharedObject sharedObject, ISharedObjectSlot slot);
	public void onSlotDelete(ISharedObject sharedObject, ISharedObjectSlot slot);
}
