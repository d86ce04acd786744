package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.List;

/**
 * A live transcoder attached to a published stream: it is handed the stream's packets and
 * metadata and publishes the transcoded renditions.
 */
public interface ILiveStreamTranscoder
{
	/**
	 * LiveStreamTranscoderBase stores the third argument as its stream extension, returned by
	 * getStreamExt.
	 */
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem item);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean inband);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
	public String getContextStr();
	public IApplicationInstance getAppInstance();
	public String getStreamName();
	public IMediaStream getStream();
	public WMSProperties getProperties();
	public LicenseHolder getLicenseHolder();
	public boolean isTemplateLoaded();
	public int getTranscoderType();
	public void setTranscoderType(int transcoderType);
	/**
	 * The publishers through which the transcoded renditions go out.
	 */
	public List<Publisher> getPublishers();
}
