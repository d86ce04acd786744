package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import java.util.List;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/**
 * Per-session index for one stream, set up through the long init with the play window, caption
 * request and transcode setting.
 */
public interface IHTTPStreamerSanJoseIndex
{
	/**
	 * The adapter passes playStart, playDuration and playSeek taken from the session and
	 * overridden by query parameters, so -1 can arrive for duration and seek.
	 */
	void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String requestPath, String streamExt, String streamName,long playStart, long playDuration, long playSeek,TimedTextRequest timedTextRequest,String vodTranscodeNGRP);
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
	String xmlCleanStr(String value);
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
	List<String> getStreamNamesRaw();
	List<String> getStreamNames();
	List<Long> getBitrates();
	/**
	 * The adapter passes the bitrate text parsed from a fragment URL and treats a null result as
	 * no matching rendition.
	 */
	String bitrateStrToStreamName(String qualityStr);
	void indexFile(IHTTPStreamerSession session);
	void close();
	void open();
	byte[] getABSTData(String qualityStr);
	String getPlaylistStr();
	/**
	 * The adapter passes the fragment URL's bitrate and fragment id unchanged, with no minus-one
	 * adjustment as on the DVR path.
	 */
	LiveStreamPacketizerSanJoseChunk getChunk(int qualityLevel, long chunkNumber);
}
