package com.lanteza.wms.util;

/**
 * Told when IdleWorkersUtil starts or halts a worker, and on registration about workers already
 * running.
 */
public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil worker);
	public void onIdleWorkerDestroy(IdleWorkerUtil worker);
}
