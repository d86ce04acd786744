package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

public class TranscoderVODUtils
{
	/**
	 * A transcode for a video on demand HTTP session; null where the transcoder is not licensed.
	 */
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// Any failure building or initialising the transcoder is logged only at debug level and
		// ends in a null result, so callers must check for null.
		try
		{
			return createTranscoderVODSession(appInstance, httpSession, new LiveStreamTranscoder());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODUtils.class).debug("createTranscoderVODSession: " + e.toString());
		}
		return null;
	}

	/**
	 * The transcode around a licensed transcoder, initialised for the session's stream from the application's
	 * transcoder template as a live stream's is; null where the application has no template.
	 */
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, LiveStreamTranscoder transcoder)
	{
		// Without a template name there are no renditions to build, so the transcoder passed in is
		// left uninitialised.
		if (appInstance.getTranscoderApplicationContext().getTemplateName() == null)
			return null;
		IMediaStream stream = httpSession.getStream();
		transcoder.init(stream.getName(), stream, httpSession.getStreamExt(), appInstance, null);
		return new TranscoderVODSession(appInstance, transcoder);
	}
}
