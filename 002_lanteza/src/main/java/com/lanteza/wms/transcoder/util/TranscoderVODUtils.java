package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

public class TranscoderVODUtils
{
	/**
	 * A transcode for a video on demand HTTP session; null where the transcoder is not licensed.
	 */
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		try
		{
			return new TranscoderVODSession(appInstance, new LiveStreamTranscoder());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODUtils.class).debug("createTranscoderVODSession: " + e.toString());
		}
		return null;
	}
}
