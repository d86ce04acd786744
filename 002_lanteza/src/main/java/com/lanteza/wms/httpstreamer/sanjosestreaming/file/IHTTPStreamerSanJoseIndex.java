package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

public interface IHTTPStreamerSanJoseIndex
{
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
}
