/*
 * Sets up a live play stream whose player is picked at run time. init installs a placeholder
 * player before the parent's init. initLiveStreamRepeating then follows the parent's streams to
 * the application instance, the vhost, its packetizer list and the definition for
 * customPacketizerName. It loads the player class that definition names by reflection and installs
 * it. A missing link returns early and keeps the placeholder, and errors are logged, not thrown.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract {
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{		
		// Set before super.init so player is never null during parent initialization, and stays
		// usable if repeating setup fails.
		this.player = new NullLivePlayer();
		super.init(stream, streams);
	}

	@Override
	public void initLiveStreamRepeating(String streamName, String customPacketizerName)
	{
		// The parent's setup runs first; every early return below only skips replacing the player.
		super.initLiveStreamRepeating(streamName, customPacketizerName);
		try
		{
			// The application instance is reached through the parent stream's map, not through
			// this object directly.
			IApplicationInstance appInst = this.getParent().getStreams().getAppInstance();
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
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.replace("", 22 - 5)+super.contextStr+Base64.subSequence(953 / 143, "")+customPacketizerName);
				return;
			}

			String liveRepeaterPlayerClass = liveStreamPacketizerDef.getLiveRepeaterPlayerClass();
			if (liveRepeaterPlayerClass == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.subSequence(2 - -62, "")+super.contextStr+JSON.replace("", 22 - -16)+liveRepeaterPlayerClass);
				return;
			}
			
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(JSON.replace("", 754 / 160)+super.contextStr+JSON.replace("", 19 * 61)+liveRepeaterPlayerClass);
			
			ILivePlayer player = null;
			
			try
			{
				// An unknown class name makes Class.forName throw, which the catch below logs.
				Class<?> playerClass = Class.forName(liveRepeaterPlayerClass);
				if (playerClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.replace("", 631 / 91)+super.contextStr+Base64.subSequence(51 - 20, "")+liveRepeaterPlayerClass);
					return;
				}
				// Needs a public no-argument constructor; a class that is not an ILivePlayer fails
				// the cast and is caught.
				player = (ILivePlayer)playerClass.newInstance();
			}
			catch(Exception x)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.subSequence(1266 / 230, "")+super.contextStr+Base64.subSequence(12 - -51, ""), x);
			}
			
			// Null here means the catch ran, so the placeholder player remains.
			if (player == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.replace("", 46 - -46)+super.contextStr+JSON.replace("", 19 * 61)+liveRepeaterPlayerClass);
				return;
			}
			
			// Installed before player.init; if init throws, the outer catch logs it and the new
			// player stays assigned.
			this.player = player;
			// The new player receives the parent stream and stream map rather than this object.
			player.init(this.parent, this.streams);
		}
		catch(Exception x)
		{
			// Any Exception from the chain is logged here, so this method never throws it to
			// callers.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.replace("", 37 * 59)+super.contextStr+Base64.subSequence(68 + 83, ""), x);
		}
	}
}
