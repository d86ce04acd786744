package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

/**
 * Push publish session of an RTMP output.
 */
public class PushPublishSessionRTMP extends PushPublishSessionBase
{
	/**
	 * Type code kept in the base class; RTP sessions use 2.
	 */
	public static final int TYPE_RTMP = 1;

	public PushPublishSessionRTMP()
	{
		this.type = TYPE_RTMP;
	}
}
