package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import java.util.List;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/**
 * Index of one MPEG-DASH stream or stream group. It is kept per session and supplies manifests and
 * chunks to the adapter.
 */
public interface IHTTPStreamerMPEGDashIndex
{
	/**
	 * The adapter builds playStart, playDuration and playSeek from the session, the manifest name
	 * and the query. With none of them set, it passes 0 for start and -1 for duration and seek.
	 */
	void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String appName, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);
	WMSProperties getProperties();
	IHTTPStreamerApplicationContext getApplicationContext();
	void init();
	IHTTPStreamerSession getHttpStreamerSession();
	String getStreamName();
	long getMaxSMILFileSize();
	void setMaxSMILFileSize(long maxFileSize);
	IHTTPStreamerApplicationContext getAppContext();
	IApplicationInstance getAppInstance();
	String getStreamExt();
	IMediaStream getStream();
	String xmlCleanStr(String str);
	long getPlayStart();
	void setPlayStart(long playStart);
	long getPlayDuration();
	void setPlayDuration(long playDuration);
	long getPlaySeek();
	void setPlaySeek(long playSeek);
	TimedTextRequest getCaptionRequest();
	void setCaptionRequest(TimedTextRequest timedTextRequest);
	String getVODTranscodeNGRP();
	void setVODTranscodeNGRP(String vodTranscodeNGRP);
	boolean isReloadMediaList();
	int getNumStreams();
	List<String> getStreamNamesRaw();
	List<String> getStreamNames();
	List<Long> getBitratesLongs();
	List<String> getBitratesStrings();
	List<String> getBitratesAudio();
	List<String> getBitratesVideo();
	/**
	 * Map a bitrate string back to the stream name it belongs to.
	 */
	String bitrateStrToStreamName(String bitrateStr);
	String bitrateAudioStrToStreamName(String bitrateStr);
	String bitrateVideoStrToStreamName(String bitrateStr);
	boolean indexFile(IHTTPStreamerSession httpSession, String fileExt);
	void close();
	void open();
	/**
	 * The adapter answers 404 when this gives null or an empty manifest, except that a repeater
	 * request is parked.
	 */
	MPEGDashProfileManifest getManifest(int profile, int trackType);
	/**
	 * May throw; the adapter logs the error and answers 404.
	 */
	MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId);
}
