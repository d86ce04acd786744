package com.lanteza.wms.vhost;

/**
 * ThreadPoolExecutorReinit calls clear() on its worker thread after every task.
 */
public interface IWorkerThreadClear
{
	public void reset();
	public void clear();
}
