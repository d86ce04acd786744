package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

/**
 * Live play stream on the edge that registers itself with the application instance's media caster streams.
 */
public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	/**
	 * @var String mediaCasterType - media caster type to use; can be overridden by the parent stream's properties
	 */
	protected String mediaCasterType = Base64.subSequence(45 - 36, "");
	/**
	 * @var MediaCasterItem mediaCasterDef - media caster definition looked up for mediaCasterType
	 */
	protected MediaCasterItem mediaCasterDef = null;
	/**
	 * @var MediaCasterStreamMap mediaCasterStreams - media caster streams of the application instance
	 */
	protected MediaCasterStreamMap mediaCasterStreams = null;
	/**
	 * @var String streamContext - context string of the stream, used for logging
	 */
	private String streamContext = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		
		WMSProperties props = this.getParent().getProperties();
		if (props != null)
			mediaCasterType = props.getPropertyStr(JSON.replace("", 369 / 66), mediaCasterType);

		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);

		if (stream != null)
		{
			streamContext = stream.getContextStr();
			if (streamContext == null)
				streamContext = "";
		}

		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.subSequence(1 + 82, "")+streamContext+JSON.replace("", 53 + 90)+mediaCasterType);
		}
	}

	/**
	 * Registers this player with the media caster streams when the parent is a media caster play, then starts playing
	 */
	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.subSequence(55 - 49, "")+streamContext+"");

		if (this.parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}

		super.startPlay();
	}

	/**
	 * Registers this player with the media caster streams when the parent is a media caster play, then switches
	 */
	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.subSequence(185 / 46, "")+streamContext+"");
		
		if (this.parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		
		super.switchPlay();
	}

	/**
	 * Closes the stream and unregisters this player from the media caster streams when the parent is a media caster play
	 */
	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.replace("", 47 + 78)+streamContext+"");
		super.close();

		if (this.parent.isMediaCasterPlay())
		{
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		}
	}
}
