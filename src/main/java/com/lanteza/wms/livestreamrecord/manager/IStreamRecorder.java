package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import org.joda.time.DateTime;

/**
 * One recording kept by the manager under a stream name. Its stream stays null until that name is
 * published and the manager calls setStream.
 */
public interface IStreamRecorder
{
	public StreamRecorderParameters getRecorderParams();
	public IApplicationInstance getAppInstance();
	public String getStreamName();
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public int getRecorderState();
	public String getRecorderStateString();
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener);
	public boolean removeListener(IStreamRecorderActionNotify listener);
	public boolean isStartOnKeyFrame();
	public boolean isRecordData();
	public boolean isMoveFirstVideoFrameToZero();
	public boolean isSplitOnTcDiscontinuity();
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate();
	public String getSegmentationType();
	public String getFileFormat();
	public String getVersioningOption();
	public long getSegmentSize();
	public long getSegmentDuration();
	public String getSegmentScheduleString();
	public String getFilePath();
	public String getBaseFilePath();
	public String getCurrentFile();
	public long getCurrentSize();
	public long getCurrentDuration();
	public int getSegmentNumber();
	public DateTime getStartTime();
	public DateTime getEndTime();
	public String getErrorString();
	public CrontabEvent getSegmentSchedule();
	public boolean isVersionFile();
	public boolean isAppendFile();
	/**
	 * The manager calls createRecorder first, then setStream, then startRecorder once the stream
	 * exists.
	 */
	public void createRecorder();
	public void startRecorder();
	/**
	 * Called when the name is published again on a different stream object than the one being
	 * recorded.
	 */
	public void switchRecorder(IMediaStream newStream);
	public void stopRecorder();
	public void splitRecorder();
	public void setInternalRecorder(ILiveStreamRecord internalRecorder);
}

