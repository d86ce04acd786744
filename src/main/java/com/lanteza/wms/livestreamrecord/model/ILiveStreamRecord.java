package com.lanteza.wms.livestreamrecord.model;

import java.util.Map;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.util.crontab.CrontabEvent;
import org.joda.time.DateTime;

/**
 * A recorder writing one stream to files, either whole or split into segments by size, duration or
 * a cron schedule.
 */
public interface ILiveStreamRecord
{
	public void init(IApplicationInstance appInstance);
	/**
	 * streamRecorder may be null; init(appInstance) passes null.
	 */
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder);
	public int getSplitType();
	public long getSegmentSize();
	public long getSegmentDuration();
	public long getCurrentSize();
	public long getCurrentDuration();
	public void setSegmentSize(long value);
	public void setSegmentDuration(long value);
	public CrontabEvent getSegmentSchedule();
	public int getSegmentNumber();
	public String getBaseFilePath();
	public String getCurrentFile();
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
	public String getFilePath();
	public String getStreamName();
	public DateTime getStartTime();
	public boolean isStartOnKeyFrame();
	public void setStartOnKeyFrame(boolean startOnKeyFrame);
	public boolean isRecordData();
	public void setRecordData(boolean recordData);
	public boolean isVersionFile();
	public void setVersionFile(boolean versionFile);
	public boolean isAppendFile();
	public boolean isSplitOnTcDiscontinuity();
	public void setSplitOnTcDiscontinuity(boolean value);
	public boolean isMoveFirstVideoFrameToZero();
	public void setMoveFirstVideoFrameToZero(boolean value);
	public boolean isDebug();
	public void setDebug(boolean value);
	public int getRecorderState();
	public String getErrorString();
	/**
	 * In the base class this only sets a flag under the write lock; the writing code does the
	 * split.
	 */
	public void splitRecordingNow();
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);
	public boolean removeListener(ILiveStreamRecordNotify listener);
	public void onCronEvent(CrontabEvent event);
	public void startRecording(IMediaStream stream, boolean append);
	public void startRecording(IMediaStream stream, String filePath, boolean append);
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> metaData);
	/**
	 * In the base class, only splitType 1 lets cron events cause splits.
	 */
	public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String, Object> metaData, int splitType);
	public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String, Object> metaData, long segmentSize);
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> metaData, long segmentDuration);
	public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> metaData, String segmentSchedule);
	public void stopRecording();
}
