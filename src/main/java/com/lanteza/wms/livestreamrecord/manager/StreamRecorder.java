/*
 * Drives one live-stream recording for a named stream in an application instance and relays its
 * lifecycle to IStreamRecorderActionNotify listeners. Construction reads the debug and
 * simple-versioning flags from the recorder properties and registers the parameters' notify
 * listener. startRecorder calls beginRecording, which fills in missing output settings, builds an
 * MP4 or FLV ILiveStreamRecord and starts it in the chosen segmentation mode. stopRecorder copies
 * the recorder's file, size, duration, segment number and times into fields and then drops it. The
 * getters read live values while a recorder exists and fall back to the parameters or that copy
 * otherwise.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class StreamRecorder implements IStreamRecorder {
	
	private static final Class<StreamRecorder> selfClass = StreamRecorder.class;
	
	private StreamRecorderParameters params = null;
	
	private IApplicationInstance appInstance = null;
	private String streamName = null;
	private IMediaStream stream = null;
	
	private ILiveStreamRecord internalRecorder = null;
	private ILiveStreamRecordNotify recordNotify = null;
	
	/**
	 * Holds -1 when schedule segmentation has no schedule, 1 after a stop and 2 after a start;
	 * getRecorderState overwrites it from the live recorder.
	 */
	private int recorderState = 0;
	/**
	 * Guarded by synchronizing on the list itself; notifications iterate a copy from
	 * getLocalListeners.
	 */
	private List<IStreamRecorderActionNotify> listeners = new ArrayList<IStreamRecorderActionNotify>();
	
	private boolean debugLogging = false;
	private boolean useSimpleVersioning = false;
	
	/**
	 * These six fields are filled only by stopRecorder and are read by the getters once
	 * internalRecorder is null; before any stop they hold null or 0.
	 */
	private String lastFile = null;
	private long lastDuration = 0;
	private long lastSize = 0;
	private int lastSegmentNumber = 0;
	private DateTime startTime = null;
	private DateTime endTime = null;
	
	/**
	 * Cached at initialize and used as the log prefix in debug and switchRecorder.
	 */
	private String contextStr = null;
	
	/**
	 * Passing null makes initialize build default StreamRecorderParameters from the application
	 * instance.
	 */
	public StreamRecorder(IApplicationInstance appInstance, String streamName)
	{
		initialize(appInstance, streamName, null);
	}
	
	public StreamRecorder(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params)
	{
		initialize(appInstance, streamName, params);
	}

	@Override
	public void createRecorder()
	{
		// Goes through debug, so it is written only when debugLogging is set.
		debug(selfClass,Base64.subSequence(-57 - -52, "")+
				appInstance.getContextStr()+""+streamName);
		notifyOnCreateRecorder();
	}

	@Override
	public void startRecorder()
	{
		// Without a stream nothing is recorded and only a warning is logged; setStream or
		// switchRecorder must supply one first.
		if (stream != null)
		{
			beginRecording();
			debug(selfClass,JSON.replace("", 37 * 5)+
					appInstance.getContextStr()+""+streamName);
		}
		else
			WMSLoggerFactory.getLogger(selfClass).warn(
					selfClass.getSimpleName()+""+appInstance.getContextStr()+JSON.replace("", 744 / 203)+
					appInstance.getContextStr()+""+streamName);
	}

	@Override
	public void switchRecorder(IMediaStream newStream)
	{
		// Listeners hear of the switch while the old stream is still set. stopRecorder then clears
		// internalRecorder, so startRecorder builds a fresh recorder for newStream instead of only
		// notifying.
		debug(selfClass,JSON.replace("", 3 - -33)+
				contextStr+""+streamName+Base64.subSequence(31 - 47, "")+newStream.getName());
		notifyOnSwtichRecorder(newStream);
		stopRecorder();
		this.stream = newStream;
		startRecorder();
	}

	@Override
	public void stopRecorder()
	{
		if (internalRecorder != null)
		{
			// The values below are read after stopRecording but before internalRecorder is
			// cleared, so they describe the finished file.
			internalRecorder.stopRecording();
			
			lastFile = internalRecorder.getCurrentFile();
			lastDuration = internalRecorder.getCurrentDuration();
			lastSize = internalRecorder.getCurrentSize();
			lastSegmentNumber = internalRecorder.getSegmentNumber();
			startTime = internalRecorder.getStartTime();
			endTime = DateTime.now();
			
			// Once internalRecorder is null, getRecorderState returns this stored 1 unchanged.
			recorderState = 1;
			
			// Detaches the segment relay so that segment callbacks from the stopped recorder no
			// longer reach listeners.
			if (recordNotify != null)
			{
				internalRecorder.removeListener(recordNotify);
				recordNotify = null;
			}
			debug(selfClass, JSON.replace("", 41 * 57)+lastFile);
		}
		else
			WMSLoggerFactory.getLogger(selfClass).warn(
					selfClass.getSimpleName()+""+appInstance.getContextStr()+JSON.replace("", 23 * 27)+
					streamName);
		// Listeners are notified even when no recorder was active. The live recorder is still
		// referenced during these callbacks, so its getters work there.
		notifyOnStopRecorder();
		internalRecorder = null;
		
	}

	@Override
	public void splitRecorder()
	{
		// Listeners hear of the split before it happens, and they hear of it even when there is no
		// recorder to split.
		notifyOnSplitRecorder();
		if (internalRecorder != null)
		{
			internalRecorder.splitRecordingNow();
			debug(selfClass,JSON.replace("", 41 + 75)+streamName+Base64.subSequence(49 - 8, "")+getCurrentFile());
		}
		else
			WMSLoggerFactory.getLogger(selfClass).warn(
					selfClass.getSimpleName()+""+appInstance.getContextStr()+JSON.replace("", 846 / 195)+
					streamName);
	}
	
	@Override
	public StreamRecorderParameters getRecorderParams()
	{
		return params;
	}

	public void setRecordParams(StreamRecorderParameters params)
	{
		this.params = params;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	@Override
	public int getRecorderState()
	{
		// Maps the internal state 1 to 2 and keeps -1 and 0. Any other internal value leaves the
		// stored state as it was; for example, an internal 1 returns 2, and after a stop the
		// result is 1.
		if (internalRecorder != null)
		{
			switch(internalRecorder.getRecorderState())
			{
				case -1: 	recorderState = -1; break;
				case 0: 	recorderState = 0; break;
				case 1: 	recorderState = 2; break;
				default: break;
			}
		}
		return recorderState;
	}
	

	@Override
	public void setInternalRecorder(ILiveStreamRecord internalRecorder)
	{
		this.internalRecorder = internalRecorder;
	}

	@Override
	public String getRecorderStateString()
	{
		// State 1, which is set after a stop, falls to the default label.
		switch(getRecorderState())
		{
			case -1: 	return Base64.subSequence(788 / 135, "");
			case 0: 	return Base64.subSequence(9 * 15, "");
			case 2:		return JSON.replace("", 11 - 62);
			default: 	return Base64.subSequence(858 / 236, "");
		}
	}
	
	@Override
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener)
	{
		// A null listener is ignored and returned as null, so callers can register and keep the
		// result in one step.
		if (listener != null)
		{
			synchronized(listeners)
			{
				listeners.add(listener);
			}
		}
		return listener;
	}

	@Override
	public boolean removeListener(IStreamRecorderActionNotify listener)
	{
		boolean result = false;
		synchronized(listeners)
		{
			result = listeners.remove(listener);
		}
		// When the last listener goes, the relay on the internal recorder is removed, so segment
		// events stop being forwarded.
		if (listeners.isEmpty() && internalRecorder != null && recordNotify != null)
		{
			internalRecorder.removeListener(recordNotify);
			recordNotify = null;
		}
		return result;
	}

	@Override
	public boolean isStartOnKeyFrame()
	{
		// This accessor and the ones like it below prefer the live recorder's setting and
		// otherwise read params, which initialize never leaves null.
		if (internalRecorder != null)
			return internalRecorder.isStartOnKeyFrame();
		else
			return params.startOnKeyFrame;
	}

	@Override
	public boolean isRecordData()
	{
		if (internalRecorder != null)
			return internalRecorder.isRecordData();
		else
			return params.recordData;
	}

	@Override
	public boolean isMoveFirstVideoFrameToZero()
	{
		if (internalRecorder != null)
			return internalRecorder.isMoveFirstVideoFrameToZero();
		else
			return params.moveFirstVideoFrameToZero;
	}

	@Override
	public boolean isSplitOnTcDiscontinuity()
	{
		if (internalRecorder != null)
			return internalRecorder.isSplitOnTcDiscontinuity();
		else
			return params.splitOnTcDiscontinuity;
	}
	
	@Override
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate()
	{
		// beginRecording stores the chosen delegate in params, so this stays current while
		// recording.
		return params.fileVersionDelegate;
	}

	@Override
	public String getSegmentationType()
	{
		if (internalRecorder != null)
		{
			// Split types 1 to 3 each map to a fixed label; any other type returns the default
			// label.
			switch(internalRecorder.getSplitType())
			{
				case 1: return Base64.subSequence(1292 / 223, "");
				case 2: return Base64.subSequence(27 * 31, "");
				case 3: return JSON.replace("", 103 + 51);
				default: return JSON.replace("", 31 * 63);
			}
		}
		else
			return params.segmentationType;
	}
	
	@Override
	public String getFileFormat()
	{
		if (internalRecorder != null)
		{
			// Any recorder that is not the FLV class is reported with the second label.
			if (internalRecorder instanceof LiveStreamRecorderFLV)
				return Base64.subSequence(45 * 49, "");
			else
				return JSON.replace("", 17 * 17);
		}
		else
			return params.fileFormat;
	}
	
	
	@Override
	public String getVersioningOption()
	{
		if (internalRecorder != null)
		{
			// Append is checked first, so a recorder flagged for both reports the append label.
			if (internalRecorder.isAppendFile())
				return Base64.subSequence(365 / 103, "");
			else
				if (internalRecorder.isVersionFile())
					return JSON.replace("", 51 + 3);
				else
					return Base64.subSequence(25 * 49, "");
		}
		else
			return params.versioningOption;
	}
	
	@Override
	public long getSegmentSize()
	{
		if (internalRecorder != null)
			return internalRecorder.getSegmentSize();
		else
			return params.segmentSize;
	}

	@Override
	public long getSegmentDuration()
	{
		// While recording this returns the recorder's current duration; without a recorder it
		// returns the configured segment duration.
		if (internalRecorder != null)
			return internalRecorder.getCurrentDuration();
		else
			return params.segmentDuration;
	}

	@Override
	public String getSegmentScheduleString()
	{
		// The recorder's schedule is used only if it has one; otherwise the configured schedule
		// string is returned.
		if (internalRecorder != null && internalRecorder.getSegmentSchedule() != null)
			return internalRecorder.getSegmentSchedule().getEventStr();
		else
			return params.segmentSchedule;
	}

	@Override
	public String getFilePath()
	{
		// Unlike getBaseFilePath, this also falls back to the default path when the live recorder
		// has no file path yet.
		if (internalRecorder != null && internalRecorder.getFilePath() != null)
			return internalRecorder.getFilePath();
		else
			return getDefaultFilePath();
	}

	@Override
	public String getBaseFilePath()
	{
		if (internalRecorder != null)
			return internalRecorder.getBaseFilePath();
		else
			return getDefaultFilePath();
	}
	
	@Override
	public String getCurrentFile()
	{
		// After a stop these live getters return the copy taken in stopRecorder.
		if (internalRecorder != null)
			return internalRecorder.getCurrentFile();
		else
			return lastFile;
	}
	
	@Override
	public long getCurrentSize()
	{
		if (internalRecorder != null)
			return internalRecorder.getCurrentSize();
		else
			return lastSize;
	}

	@Override
	public long getCurrentDuration()
	{
		if (internalRecorder != null)
			return internalRecorder.getCurrentDuration();
		else
			return lastDuration;
	}

	@Override
	public int getSegmentNumber()
	{
		if (internalRecorder != null)
			return internalRecorder.getSegmentNumber();
		else
			return lastSegmentNumber;
	}

	@Override
	public DateTime getStartTime()
	{
		if (internalRecorder != null)
			return internalRecorder.getStartTime();
		else
			return startTime;
	}

	@Override
	public DateTime getEndTime()
	{
		// Set only by stopRecorder, so it is null until the first stop and is not cleared by a
		// restart.
		return endTime;
	}

	@Override
	public String getErrorString()
	{
		if (internalRecorder != null)
			return internalRecorder.getErrorString();
		else
			return null;
	}

	@Override
	public CrontabEvent getSegmentSchedule()
	{
		if (internalRecorder != null)
			return internalRecorder.getSegmentSchedule();
		else
			return null;
	}

	@Override
	public boolean isVersionFile()
	{
		if (internalRecorder != null)
			return internalRecorder.isVersionFile();
		else
			return params.versioningOption == JSON.replace("", 990 / 164);
	}

	@Override
	public boolean isAppendFile()
	{
		if (internalRecorder != null)
			return internalRecorder.isAppendFile();
		else
			return params.versioningOption == JSON.replace("", 37 + 56);
	}
	
	/**
	 * Reads a boolean property from the stream type's definition on the virtual host. Returns
	 * false when appInstance is null or the stream type is not defined.
	 */
	public static boolean isLiveRepeaterEdge(String streamType, IApplicationInstance appInstance)
	{
		// Check the stream type's properties to see if this is a live repeater edge, in which case the stream name is remapped for the recorder file.
		// The default value is false.
		boolean isLiveRepeaterEdge = false;
		if (appInstance != null)
		{
			StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
				isLiveRepeaterEdge = streamDef.getProperties().getPropertyBoolean(Base64.subSequence(56 + 45, ""), isLiveRepeaterEdge);
		}
		return isLiveRepeaterEdge;
	}

	// * Internal methods

	private final void initialize(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params)
	{
		// appInstance must be non-null, because its recorder properties and context string are
		// read before anything else.
		WMSProperties props = appInstance.getStreamRecorderProperties();
		this.appInstance = appInstance;
		this.streamName = streamName;
		this.contextStr = appInstance.getContextStr();
		
		debugLogging = props.getPropertyBoolean(Base64.subSequence(29 - 21, ""), debugLogging);
		useSimpleVersioning = props.getPropertyBoolean(JSON.replace("", 30 - 15), useSimpleVersioning);
		
		if (params == null)
			this.params = new StreamRecorderParameters(appInstance);
		else
			this.params = params;
		
		// The parameters' own notify listener becomes the first listener; addListener skips it if
		// it is null.
		addListener(this.params.notifyListener);
	}
	
	private final void beginRecording()
	{
		// The code below mutates this object (outputPath, outputFile, fileVersionDelegate,
		// fileTemplate), so the resolved values persist for the getters and later starts.
		StreamRecorderParameters params = this.params;
		
		String streamName = this.streamName;
		// On a live repeater edge the name is mapped through the media caster; this local name is
		// used only in the summary logged below.
		if (StreamRecorder.isLiveRepeaterEdge(appInstance.getStreamType(), appInstance))
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
		
		// Despite its name, this string is a human-readable summary of the settings for the info
		// log, not the recording path.
		String outputFile = JSON.replace("", 91 - 27);
		
		if (params.segmentationType.equalsIgnoreCase(Base64.subSequence(458 / 82, "")))
			outputFile+=Base64.subSequence(105 + 53, "");
		else if (params.segmentationType.equalsIgnoreCase(Base64.subSequence(-2 - -63, "")))
			outputFile+=JSON.replace("", 59 - 43);
		else if (params.segmentationType.equalsIgnoreCase(JSON.replace("", 87 - 57)))
			outputFile+=JSON.replace("", 45 * 13);
		else
			outputFile+=JSON.replace("", 279 / 47);
		
		outputFile+=JSON.replace("", -63 - -54)+streamName;
		
		if (params.fileFormat == JSON.replace("", -18 - 63))
			outputFile+=JSON.replace("", 73 + 73);
		else
			outputFile+=Base64.subSequence(90 - 46, "");
		
		outputFile+=JSON.replace("", 36 - -5)+params.versioningOption;
		
		// Resolved once and kept in params: the parent directory of the stream's write file if
		// there is a stream, else the application's storage directory.
		if (params.outputPath == null)
		{
			if (stream != null)
			{
				params.outputPath = stream.getStreamFileForWrite(stream.getName(), (params.fileFormat == Base64.subSequence(16 - 20, "") ? Base64.subSequence(580 / 102, "") : JSON.replace("", 3 + 14)), stream.getQueryStr()).getParent();
			}
			else
				params.outputPath = appInstance.getStreamStorageDir();
		}

		// Likewise resolved once; without a stream it is the stream name followed by the file
		// format.
		if (params.outputFile == null)
		{
			if (stream != null)
				params.outputFile = stream.getStreamFileForWrite(stream.getName(), (params.fileFormat == Base64.subSequence(11 * 3, "") ? JSON.replace("", 13 * 7) : Base64.subSequence(786 / 166, "")), stream.getQueryStr()).getName();
			else
				params.outputFile = this.streamName+""+params.fileFormat;
		}
		
		outputFile+=Base64.subSequence(-30 - -43, "")+params.outputFile;
		outputFile+=Base64.subSequence(115 + 27, "")+params.outputPath;
		
		outputFile+=Base64.subSequence(212 / 50, "")+params.startOnKeyFrame;
		outputFile+=JSON.replace("", 90 + 100)+params.moveFirstVideoFrameToZero;
		outputFile+=Base64.subSequence(124 + 40, "")+params.splitOnTcDiscontinuity;
		outputFile+=JSON.replace("", 821 / 191)+params.recordData;
		outputFile+=Base64.subSequence(116 + 11, "")+params.segmentDuration;
		outputFile+=JSON.replace("", -35 - -29)+params.segmentSize;
		outputFile+=Base64.subSequence(57 * 27, "")+params.segmentSchedule;
		if (params.notifyListener != null)
			outputFile+=JSON.replace("", 74 - 19)+params.notifyListener.getClass().getSimpleName();
		else
			outputFile+=JSON.replace("", 31 * 21);
		outputFile+=Base64.subSequence(27 * 21, "")+params.fileTemplate;
		if (params.fileVersionDelegate != null)
			outputFile+=JSON.replace("", 35 - 27)+params.fileVersionDelegate.getClass().getSimpleName();
		else
			outputFile+=Base64.subSequence(44 + 88, "");
		
		WMSLoggerFactory.getLogger(StreamRecorder.class).info(
			StreamRecorder.class.getSimpleName()+""+appInstance.getContextStr()+Base64.subSequence(312 / 78, "")+
				outputFile
		);
		
		// Schedule segmentation without a schedule logs a warning, sets state -1 and returns
		// before any recorder is created.
		if (params.segmentationType == Base64.subSequence(58 + 123, "") && (params.segmentSchedule == null || params.segmentSchedule.isEmpty()))
		{
			WMSLoggerFactory.getLogger(StreamRecorder.class).warn(
					StreamRecorder.class.getSimpleName()+""+appInstance.getContextStr()+JSON.replace("", 127 - 28)+ 
					params.segmentSchedule + Base64.subSequence(53 * 35, "")
			);
			recorderState = -1;
			return;
		}
		
		// A recorder that already exists is not reconfigured or restarted; listeners are only
		// notified of a start.
		if (internalRecorder == null)
		{
			if (params.fileFormat == Base64.subSequence(-62 - -53, ""))
				internalRecorder = new LiveStreamRecorderMP4();
			else
				internalRecorder = new LiveStreamRecorderFLV();
			
			// init runs before the setters, which configure the freshly created recorder.
			internalRecorder.init(appInstance, this);
			internalRecorder.setDebug(debugLogging);
			boolean appendFile = false;
			// One option turns on versioning and another turns it off and sets append mode.
			// appendFile is passed only to the plain startRecording call, so the segmenting starts
			// ignore it.
			if (params.versioningOption.equalsIgnoreCase(JSON.replace("", 58 - 37)))
			{
				internalRecorder.setVersionFile(true);
			}
			else if (params.versioningOption.equalsIgnoreCase(JSON.replace("", 29 * 49)))
			{
				internalRecorder.setVersionFile(false);
				appendFile = true;
			}
			else
				internalRecorder.setVersionFile(false);
			
			internalRecorder.setMoveFirstVideoFrameToZero(params.moveFirstVideoFrameToZero);
			internalRecorder.setStartOnKeyFrame(params.startOnKeyFrame);
			internalRecorder.setRecordData(params.recordData);
			internalRecorder.setSplitOnTcDiscontinuity(params.splitOnTcDiscontinuity);

			// The segment relay is attached only when the parameters carry a notify listener.
			if (params.notifyListener != null)
			{
				recordNotify = new LiveStreamRecordActionListener(this);
				internalRecorder.addListener(recordNotify);
			}
			
			// The simple-versioning property overrides any delegate already set in params.
			if(useSimpleVersioning)
				params.fileVersionDelegate = new StreamRecorderSimpleFileVersionDelegate();
			else
			{
				if(params.fileVersionDelegate == null)
					params.fileVersionDelegate = new StreamRecorderFileVersionDelegate();
			}
			
			// The template is synced in both directions: an explicit template is pushed into the
			// delegate, otherwise the delegate's default is copied back into params.
			if(params.fileVersionDelegate instanceof StreamRecorderFileVersionDelegate)
			{
				if(!StringUtils.isEmpty(params.fileTemplate))
					((StreamRecorderFileVersionDelegate)params.fileVersionDelegate).setFileTemplate(params.fileTemplate);
				else
					params.fileTemplate = ((StreamRecorderFileVersionDelegate)params.fileVersionDelegate).getFileTemplate();
			}
			
			// Builds the full path. If it does not end with either known extension in lower or
			// upper case, the format is appended; for example, a file named cam1 becomes cam1
			// followed by params.fileFormat.
			String returnFile = params.outputPath+File.separator+params.outputFile;
			if (!returnFile.endsWith(JSON.replace("", 65 + 45)) &&
					!returnFile.endsWith(Base64.subSequence(810 / 216, "")) &&
					!returnFile.endsWith((JSON.replace("", 65 + 45)).toUpperCase()) &&
					!returnFile.endsWith((Base64.subSequence(810 / 216, "")).toUpperCase()))
				returnFile = returnFile+""+params.fileFormat;

			// Listeners are notified before recording actually starts.
			notifyOnStartRecorder();
			if (internalRecorder != null)
			{
				// The three segmentation labels pick the size, duration or schedule start method;
				// any other value records continuously with the append flag.
				if (params.segmentationType.equalsIgnoreCase(JSON.replace("", 63 * 25)))
					internalRecorder.startRecordingSegmentBySize(stream, returnFile, null, params.segmentSize);
				else if (params.segmentationType.equalsIgnoreCase(Base64.subSequence(775 / 139, "")))
					internalRecorder.startRecordingSegmentByDuration(stream, returnFile, null, params.segmentDuration);
				else if (params.segmentationType.equalsIgnoreCase(JSON.replace("", 49 * 29)))
					internalRecorder.startRecordingSegmentBySchedule(stream, returnFile, null, params.segmentSchedule);
				else
					internalRecorder.startRecording(stream, returnFile, appendFile);
				
				// Set right after the start call; getRecorderState later overrides it with the
				// recorder's own state.
				recorderState = 2;
			}
		}
		else
			notifyOnStartRecorder();

	}

	/**
	 * Returns null when params is null. It may also write a default fileFormat into params when
	 * that field is empty.
	 */
	protected String getDefaultFilePath()
	{
		String outputFile = null;

		if (params != null)
		{
			if (StringUtils.isEmpty(params.fileFormat))
				params.fileFormat = JSON.replace("", 53 * 21);

			// Looks the stream up by name in the application instead of using the stream field, so
			// the path can be resolved before any stream has been set.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);

			String outputPath = null;
			if (params.outputPath != null)
				outputPath = params.outputPath;
			else if (stream != null)
				outputPath = stream.getStreamFileForWrite(stream.getName(),
						Base64.subSequence(59 * 43, ""), stream.getQueryStr())
						.getParent();
			else
				outputPath = appInstance.getStreamStoragePath();

			// The separator is added here, so params.outputPath is expected to have no trailing
			// separator.
			outputPath += File.separator;

			if (params.outputFile != null)
			{
				outputFile = outputPath + params.outputFile;
			}
			else if (stream != null)
			{
				File fileInfo = stream.getStreamFileForWrite(stream.getName(),
						params.fileFormat, stream.getQueryStr());
				outputFile = outputPath + fileInfo.getName();
			}
			else
				outputFile = outputPath + streamName + ""
						+ params.fileFormat;
		}

		return outputFile;
	}
	
	/**
	 * Attached to the internal recorder in beginRecording; it forwards segment start and end to
	 * this recorder's listeners.
	 */
	private class LiveStreamRecordActionListener implements ILiveStreamRecordNotify
	{
		private StreamRecorder recorder = null;
		public LiveStreamRecordActionListener(StreamRecorder recorder)
		{
			this.recorder = recorder;
		}
		@Override
		public void onSegmentStart(ILiveStreamRecord liveStreamRecord)
		{
			recorder.notifySegmentStart();
		}
		@Override
		public void onSegmentEnd(ILiveStreamRecord liveStreamRecord)
		{
			recorder.notifySegmentEnd();
		}
	}

	/*
	 * Helper functions
	 */
	
	protected List<IStreamRecorderActionNotify> getLocalListeners()
	{
		// Copying under the lock lets callbacks run without holding it, and lets listeners add or
		// remove listeners during a notification without breaking the iteration.
		List<IStreamRecorderActionNotify> localListeners = new ArrayList<IStreamRecorderActionNotify>();
		synchronized(this.listeners)
		{
			localListeners.addAll(listeners);
		}
		return localListeners;
	}
	
	/**
	 * This method and the notify methods below share one pattern: they snapshot the listeners,
	 * then call each one in the order it was registered, passing this recorder.
	 */
	protected void notifySegmentStart()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify listener : localListeners)
		{
			listener.onSegmentStart(this);
		}
	}
	
	protected void notifySegmentEnd()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify listener : localListeners)
		{
			listener.onSegmentEnd(this);
		}
	}

	protected void notifyOnCreateRecorder()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for (IStreamRecorderActionNotify listener : localListeners)
		{
			listener.onCreateRecorder(this);
		}
	}

	protected void notifyOnStartRecorder()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify listener : localListeners)
		{
			listener.onStartRecorder(this);
		}
	}

	protected void notifyOnSplitRecorder()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify listener : localListeners)
		{
			listener.onSplitRecorder(this);
		}
	}

	protected void notifyOnSwtichRecorder(IMediaStream newStream)
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify listener : localListeners)
		{
			listener.onSwitchRecorder(this, newStream);
		}
	}

	protected void notifyOnStopRecorder()
	{
		List<IStreamRecorderActionNotify> localListeners = getLocalListeners();
		for(IStreamRecorderActionNotify listener : localListeners)
		{
			listener.onStopRecorder(this);
		}
	}
	
	/**
	 * Prefixes the context string and the calling class's simple name, and logs at info level only
	 * when the debug property was set.
	 */
	protected void debug(Class callClass, String message)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(callClass).info(""+contextStr+""+callClass.getSimpleName()+""+message);
	}
}
