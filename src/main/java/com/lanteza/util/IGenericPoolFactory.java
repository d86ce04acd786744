package com.lanteza.util;

// makes the objects a GenericPool hands out
public interface IGenericPoolFactory<T>
{
	/**
	 * Called while the pool holds its lock, so a slow create delays every acquire and release.
	 */
	public T create();
}
