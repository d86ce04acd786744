package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import java.util.List;

/**
 * A live stream packetizer bound by init to one stream name and application instance. It is fed
 * packets through handlePacket, and the packetize flags choose which of audio, video and data it
 * takes. touch, onIdle, isActive and the stream timeout carry its activity timing.
 */
public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void run();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IApplicationInstance getApplicationInstance();
	public String getContextStr();
	/**
	 * Results are added to the list the caller passes in, starting from segment sequence
	 * fromSegment.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> list, long fromSegment);
	public long getRepeaterLastSeqence();
	public WMSProperties getProperties();
	public void onIdle(long curTimeMillis);
	public void shutdown();
	public boolean isActive();
	public void touch(long curTimeMillis);
	public int getStreamTimeout();
	public void setStreamTimeout(int streamTimeout);
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
	public ILiveTimedTextProvider getCaptionProvider();
	public boolean isRepeaterEdge();
	public void setPacketizeAudio(boolean packetizeAudio);
	public void setPacketizeVideo(boolean packetizeVideo);
	public void setPacketizeData(boolean packetizeData);
}

