package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

/**
 * Told when a DVR stream manager is created, initialised and destroyed.
 */
public interface IDvrStreamManagerActionNotify
{
	/**
	 * One callback per stage of a manager's life, each given the manager.
	 */
	public void onDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);
}
