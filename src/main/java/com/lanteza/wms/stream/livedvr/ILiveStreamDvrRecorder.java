package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Records one live stream for DVR. It is set up with init and fed packets through handlePacket,
 * with separate switches for audio, video and data.
 */
public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem packetizerItem);
	public IDvrStreamManager startRecording();
	public void run();
	public IMediaStream getAndSetStartStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket);
	public IMediaStream getStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public String getContextStr();
	public WMSProperties getProperties();
	public IDvrStreamManager getDvrManager();
	public IApplicationInstance getAppInstance();
	/**
	 * onIdle and touch take a time value; the stream timeout is held as an int.
	 */
	public void onIdle(long time);
	public void shutdown();
	public boolean isActive();
	public void touch(long time);
	public int getStreamTimeout();
	public void setStreamTimeout(int timeout);
	public void setDvrRecorderId(int id);
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setRecordData(boolean should);
	public boolean isRecording();
	public boolean isRecordingPaused();
	/**
	 * stop, pause and resume report their result as a boolean, while isRecording and
	 * isRecordingPaused report the current state.
	 */
	public boolean stopRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public LicenseHolder getLicenseHolder();
	public int getDvrRecorderId();
	public void setRecordAudio(boolean should);
	public void setRecordVideo(boolean should);
	public boolean shouldStartRecordingOnStartup();
	public void setStartRecordingOnStartup(boolean should);
	public void setRecordingName(String name);
	public String getRecordingName();
}

