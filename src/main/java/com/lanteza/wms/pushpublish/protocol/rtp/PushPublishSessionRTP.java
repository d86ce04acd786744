package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

/**
 * Push publish session of an RTP (MPEG-TS over UDP or RTP) output.
 */
public class PushPublishSessionRTP extends PushPublishSessionBase
{
	/**
	 * Type code kept in the base class; RTMP sessions use 1.
	 */
	public static final int TYPE_RTP = 2;

	public PushPublishSessionRTP()
	{
		this.type = TYPE_RTP;
	}
}
