package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void clear();
}
