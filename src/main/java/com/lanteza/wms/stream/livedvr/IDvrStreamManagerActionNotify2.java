package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

/**
 * DVR stream manager listener that is also told the stream name a manager is set up for.
 */
public interface IDvrStreamManagerActionNotify2 extends IDvrStreamManagerActionNotify
{
	/**
	 * Adds the stream name to the init notice; the three base callbacks still apply.
	 */
	public void onDvrStreamManagerInitStreamName(IDvrStreamManager dvrStreamManager, String streamName);
}
