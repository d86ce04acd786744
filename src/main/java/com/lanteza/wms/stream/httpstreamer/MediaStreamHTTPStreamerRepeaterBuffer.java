/*
 * Sets up a live stream whose receiver is picked at run time. init installs a placeholder receiver
 * before the parent's init runs. initLiveStreamRepeating then walks from the application instance
 * to the vhost, to its packetizer list, to the definition named by customPacketizerName. It loads
 * the receiver class that definition names by reflection and swaps it in. Each missing link logs
 * or simply returns and leaves the placeholder in use, and failures are logged rather than thrown.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract {

	@Override
	public void init(MediaStreamMap streams, int streamIndex, WMSProperties props)
	{
		// Set before super.init so liveReceiver is never null while the parent initializes, and
		// stays usable if repeating setup later fails.
		this.liveReceiver = new NullLiveReceiver();
		super.init(streams, streamIndex, props);
	}

	@Override
	public void initLiveStreamRepeating(String streamName, String customPacketizerName)
	{
		// The parent's repeating setup always runs first; every early return below only skips
		// replacing the receiver.
		super.initLiveStreamRepeating(streamName, customPacketizerName);
		try
		{
			IApplicationInstance appInst = this.getStreams().getAppInstance();
			if (appInst == null)
				return;
			
			IVHost vhost = appInst.getVHost();
			if (vhost == null)
				return;

			LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
			if (liveStreamPacketizerList == null)
				return;

			LiveStreamPacketizerItem liveStreamPacketizerDef = liveStreamPacketizerList.getLiveStreamPacketizerDef(customPacketizerName);
			if (liveStreamPacketizerDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.subSequence(872 / 127, "")+getContextStr()+Base64.subSequence(339 / 79, "")+customPacketizerName);
				return;
			}

			String liveRepeaterReceiverClass = liveStreamPacketizerDef.getLiveRepeaterReceiverClass();
			if (liveRepeaterReceiverClass == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.replace("", 113 - 68)+getContextStr()+JSON.replace("", 39 * 37)+liveRepeaterReceiverClass);
				return;
			}
			
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.subSequence(376 / 70, "")+getContextStr()+JSON.replace("", 560 / 155)+liveRepeaterReceiverClass);
			
			ILiveReceiver receiver = null;
			
			try
			{
				// Class.forName throws for an unknown name, so that case is handled by the catch
				// below.
				Class<?> receiverClass = Class.forName(liveRepeaterReceiverClass);
				if (receiverClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.subSequence(57 * 33, "")+getContextStr()+JSON.replace("", -7 - -48)+liveRepeaterReceiverClass);
					return;
				}
				// Needs a public no-argument constructor; a class that does not implement
				// ILiveReceiver fails the cast and is caught too.
				receiver = (ILiveReceiver)receiverClass.newInstance();
			}
			catch(Exception x)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.replace("", -47 - -61)+getContextStr()+JSON.replace("", 61 - 53), x);
			}
			
			// Still null when the catch above ran, so the placeholder receiver is kept.
			if (receiver == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.replace("", 16 + 21)+getContextStr()+Base64.subSequence(-37 + 92, "")+liveRepeaterReceiverClass);
				return;
			}
			
			// The field is replaced before receiver.init; if init throws, the outer catch logs it
			// and the new receiver stays installed.
			this.liveReceiver = receiver;
			receiver.init(this);
		}
		catch(Exception x)
		{
			// Any Exception from the lookup chain ends up here as a log entry, so callers never
			// get one from this method.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.subSequence(478 / 96, "")+getContextStr()+Base64.subSequence(53 * 35, ""), x);
		}
	}
}
