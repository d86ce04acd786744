/*
 * Contract for the object that turns packetizer output into HTTP pushes. It supplies the app
 * instance, the stream names and the ingress domain, port and path, and gives a lock, last chunk
 * id and chunk duration target for each packetizer. It then creates an output item for a chunk id,
 * which sendOutput pushes with an HTTP reader.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IPushPublishHTTPOutputBuilder
{
	IApplicationInstance getAppInstance();
	boolean isDebugLog();
	String getSrcStreamName();
	String getDstStreamName();
    String getLiveStreamPacketizerName();
    Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer);
    int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer);
	int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer);
	String getIngressDomain();
	int getIngressPort();
	String getIngressPath();
	void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer);
    PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int chunkId);
    void sendOutput(PushPublishHTTPOutputItem item, HTTPByteReader httpReader, int uriChunkId);
}
