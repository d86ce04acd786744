/*
 * Plays a live stream through a media caster. init takes the caster type from the parent stream's
 * properties and resolves its definition from the virtual host. startPlay and switchPlay register
 * this player with the application instance's caster stream map before the live-play base class
 * runs, and close unregisters it afterwards. Both play methods read from a stream found under a
 * derived id rather than from the parent itself.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * This is the default type, used when the parent stream has no properties or lacks the
	 * property; init may replace it.
	 */
	protected String mediaCasterType = Base64.subSequence(518/122,""); 
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	public void init(IMediaStream parentStream, MediaStreamMap parent)
	{
		super.init(parentStream, parent);
		
		WMSProperties props = getParent().getProperties();
		if (props != null)
		{
			mediaCasterType = props.getPropertyStr(Base64.subSequence(20-11,""), mediaCasterType);
		}
		
		IApplicationInstance appInstance = parent.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// The lookup runs after the type is final, so a property override decides which definition
		// is used; a null result is only logged and stays in mediaCasterDef.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);

		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.replace("",961/139)+mediaCasterType);
	}
	
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.replace("",27*51));
				
		// Registration happens only for media caster play and before super.startPlay, so it
		// precedes the base class's start logic.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.replace("",40+58));
				
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.switchPlay();
	}
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.replace("",114-106));
				
		super.close();
		// Unregistering comes after super.close, the reverse of startPlay's order, and checks the
		// same condition as registration.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
	
	public int play(OutputStream out, AMFObj aObj, AMFObj vObj, AMFObj dObj, long[] counts)
	{
		IMediaStream mediaStream = getParent();
		String streamName = mediaStream.getName();
		// The id combines the parent's name with its packetizer and repeater settings; packets
		// come from the stream stored under that id.
		String renameStreamName = MediaCasterItem.getIdString(streamName, mediaStream.getLiveStreamPacketizer(), mediaStream.getLiveStreamRepeater());
		IMediaStream stream = getParent().getStreams().getStream(renameStreamName);
		// With no stream under the id, nothing is played and 0 is returned instead of delegating.
		if (stream == null)
			return 0;

		return super.play(stream, out, aObj, vObj, dObj, counts);
	}
	
	public boolean play()
	{
		IMediaStream mediaStream = getParent();
		String streamName = mediaStream.getName();
		String renameStreamName = MediaCasterItem.getIdString(streamName, mediaStream.getLiveStreamPacketizer(), mediaStream.getLiveStreamRepeater());
		IMediaStream stream = getParent().getStreams().getStream(renameStreamName);
		if (stream == null)
			return false;
		
		return super.play(stream);
	}

}
