/*
 * Builds a live stream transcoder by reflection from the class named in a transcoder item, then
 * wires it to the stream and its application instance. The three-argument method loads and
 * instantiates the class and sets the transcoder type. It then fires a create notification, runs
 * init, and fires an init notification, in that order. Any exception is caught and logged. For a
 * licensing failure, the stream's context string is put into the message. The caller then gets
 * null, or the instance if it was already created.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderItem)
	{
		// The two-argument form always passes transcoder type 1.
		return LiveStreamTranscoderFactory.createInstance(stream, transcoderItem, 1);
	}
	
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderItem, int transcoderType)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		
		try
		{
			String streamName = stream.getName();
			String transcoderName = transcoderItem.getName();
			String baseClassName = transcoderItem.getBaseClass();

			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			// A name that cannot be loaded makes Class.forName throw, so the catch block logs it
			// and null is returned.
			Class<?> liveStreamTranscoderClass = Class.forName(baseClassName);
			if (liveStreamTranscoderClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(-70, "") + baseClassName);
			}
			else
			{
				// The class needs an accessible no-argument constructor and must implement
				// ILiveStreamTranscoder, or the cast throws into the catch block.
				liveStreamTranscoder = (ILiveStreamTranscoder) liveStreamTranscoderClass.newInstance();
				if (liveStreamTranscoder == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(-8, "") + baseClassName);
				}
				else
				{
					liveStreamTranscoder.setTranscoderType(transcoderType);
					// Create listeners see the transcoder before init and init listeners see it
					// after; reordering these calls changes what each listener observes.
					appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
					liveStreamTranscoder.init(streamName, stream, transcoderName, appInstance, transcoderItem);		// initialize the transcoder
					appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
				}
			}
		}
		catch (Exception e)
		{
			if (e instanceof LicensingException)
			{
				// The licensing message has a placeholder replaced with the stream's context
				// string, so the log names the failing stream.
				String licErrorStr = RTMPRequestAdapter.decodeString(ModuleConnect.getN(171));
				licErrorStr = licErrorStr.replace(Base64.subSequence(2585, ""), stream.getContextStr());
				WMSLoggerFactory.getLogger(null).error(licErrorStr, e);
			}
			else
			{
				WMSLoggerFactory.getLogger(null).error(JSON.replace("", 2109), e);
			}
		}
		// If setTranscoderType, a notification or init throws, the instance already assigned above
		// is still returned.
		return liveStreamTranscoder;
	}
}
