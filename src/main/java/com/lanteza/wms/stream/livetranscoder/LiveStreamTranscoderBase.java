package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of the live transcoders: keeps what init is given (stream name and extension, the
 * source stream, the application instance and the transcoder's config item) and the
 * properties, which start as a copy of the config item's.
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String streamExt = null;
	protected IMediaStream sourceStream = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * init adds the config item's properties to this map and clears nothing first. With a null
	 * item, or an item with null properties, the map is left as it was.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem item)
	{
		this.streamName = streamName;
		this.sourceStream = stream;
		this.streamExt = streamExt;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = item;
		if (item != null && item.getProperties() != null)
			this.properties.putAll(item.getProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderItem()
	{
		return liveStreamTranscoderItem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IMediaStream getStream()
	{
		return sourceStream;
	}

	public String getContextStr()
	{
		// Example: instance context "live/_definst_" and stream "cam1" give "live/_definst_/cam1".
		// With no instance the result is just "cam1", and before init the name part reads "null".
		return (appInstance == null ? "" : appInstance.getContextStr() + "/") + streamName;
	}
}
