/*
 * Holds the shared settings and plumbing for a live stream recorder, leaving the actual recording
 * to subclasses through the abstract start, stop, publish and work methods. init must run first:
 * it reads the application instance's properties, creates the cron event worker and picks a file
 * version delegate. Each setting found in properties raises a matching configured flag, and from
 * then on the matching public setter keeps the property value and only logs a debug message when
 * asked to change it. Segment size, segment duration and the split-now request are written under
 * writeLock, which subclasses reach through getWriteLock. Listeners are guarded by their own list
 * and copied before each notification.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler 
{
	private static final Class<LiveStreamRecorderBase> thisClass = LiveStreamRecorderBase.class;

	/**
	 * Default segment length in milliseconds: 1000 * 60 * 15 = 900000, i.e. 15 minutes.
	 */
	public static final int DEFAULT_SEGMENTDURATION = (1000 * 60 * 15);	// 15 mins
	/**
	 * Default segment size in bytes: 1024 * 1024 * 10 = 10485760.
	 */
	public static final int DEFAULT_SEGMENTSIZE = (1024 * 1024 * 10);	// 10 MB 
	public static final boolean DEFAULT_RECORDDATA = false;
	public static final boolean DEFAULT_STARTONKEYFRAME = true;
	public static final boolean DEFAULT_USESIMPLEFILEVERSIONNAMING = false;
	public static final String DEFAULT_BASEFILEDIR = null;
	
	public static final String DEFAULT_OPTION = null;
	
	public static final String DEFAULT_SEGMENTSCHEDULE = "";
	public static final boolean DEFAULT_SPLITONTCDISCONTINUITY = false;
	public static final boolean DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOTIMECODES = true;
	public static final boolean DEFAULT_DEBUG = false;
	
	// manager reference
	protected IStreamRecorder streamRecorder = null;
	
	// properties
	private boolean debug = DEFAULT_DEBUG;
	protected String contextStr = "";
	protected LiveStreamRecorderWorker worker = null;
	private boolean splitOnTcDiscontinuity = DEFAULT_SPLITONTCDISCONTINUITY;
	private boolean moveFirstVideoFrameToZero = DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO;
	private boolean useCalculatedAudioTimecodes = DEFAULT_USECALCULATEDAUDIOTIMECODES;

	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;

	/**
	 * Monitor guarding segmentSize, segmentDuration and splitNow; exposed through getWriteLock so
	 * subclass and worker code can share it.
	 */
	protected Object writeLock = new Object();
	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;

	private String filePath = null;

	/**
	 * Changed only by init's file option parsing, or by setVersionFile/setAppendFile while no file
	 * option was configured; both start false.
	 */
	private boolean versionFile = false;
	private boolean appendFile = false;
	
	// defaults
	private boolean startOnKeyFrame = DEFAULT_STARTONKEYFRAME;
	private boolean recordData = DEFAULT_RECORDDATA;
	private long segmentSize = DEFAULT_SEGMENTSIZE;
	private long segmentDuration = DEFAULT_SEGMENTDURATION;
	private String segmentScheduleString = JSON.replace("", 33 * 7);
	private String fileOption = DEFAULT_OPTION;
	
	protected String baseFilePath = null;
	/**
	 * Read by onCronEvent, which only acts when it equals 1; nothing in this class assigns it
	 * beyond its 0 default.
	 */
	protected int splitType = 0;
	/**
	 * Raised by splitRecordingNow under writeLock; this class never clears it.
	 */
	protected boolean splitNow = false;

	/**
	 * Segment counters returned by getCurrentSize and getCurrentDuration; this class only
	 * initialises them to 0.
	 */
	protected long currentSize = 0;
	protected long currentDuration = 0;

	protected LiveStreamRecordCronEventWorker cronEventWorker = null;
	private CrontabEvent segmentSchedule = null;
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();

	protected File file = null;
	protected int segmentNumber = 0;
	protected DateTime recordStartTime = null;
	protected String currentOutputFile = null;
	private String baseFileDir = DEFAULT_BASEFILEDIR;

	protected boolean useSimpleFileVersionNaming = DEFAULT_USESIMPLEFILEVERSIONNAMING;
	/**
	 * Starts at 0; init sets -1 with the exception message when loading a configured delegate
	 * class fails.
	 */
	private int recorderState = 0;
	private String errorString = null;

	/**
	 * Set by init when the matching property key is present; once true, the matching setter keeps
	 * the property value.
	 */
	private boolean filePathConfigured = false;
	private boolean fileOptionConfigured = false;
	
	// configuration override flags
	private boolean startOnKeyFrameConfigured = false;
	/**
	 * Same rule as the flags above, one flag per overridable setting.
	 */
	private boolean recordDataConfigured = false;
	private boolean segmentSizeConfigured = false;
	private boolean segmentDurationConfigured = false;
	private boolean segmentScheduleConfigured = false;
	private boolean fileVersionDelegateConfigured = false;

	
	/**
	 * Shortcut for init without a recorder manager, which leaves streamRecorder null.
	 */
	public void init(IApplicationInstance appInstance)
	{
		init(appInstance, null);
	}

	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder)
	{
		WMSProperties props = appInstance.getProperties();
		
		this.streamRecorder = streamRecorder;
		this.appInstance = appInstance;

		contextStr = appInstance.getContextStr();
		
		// The cron worker is created here, so onCronEvent must not fire before init has run.
		cronEventWorker = new LiveStreamRecordCronEventWorker(this);

		// The debug flag is read first so that the debug call right after it can already log.
		debug = props.getPropertyBoolean(JSON.replace("", 248 / 39), debug);
		debug(thisClass, JSON.replace("", 16 + 2));
		
		splitOnTcDiscontinuity = props.getPropertyBoolean(JSON.replace("", 53 + 68), splitOnTcDiscontinuity);
		useSimpleFileVersionNaming = props.getPropertyBoolean(Base64.subSequence(44 - 56, ""), useSimpleFileVersionNaming);
		useCalculatedAudioTimecodes = props.getPropertyBoolean(JSON.replace("", 33 * 37), useCalculatedAudioTimecodes);
		
		// Default delegate choice; a delegate class named in properties, read later in this
		// method, replaces it.
		if (useSimpleFileVersionNaming)
			this.fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		else
			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

		// The presence of the key, not its value, marks the base directory as configured;
		// setFilePath then rewrites any path into this directory.
		if (props.containsKey(Base64.subSequence(1388 / 231, "")))
		{
			baseFileDir = props.getPropertyStr(Base64.subSequence(25 * 23, ""), baseFileDir);
			filePathConfigured = true;
		}
		
		if (props.containsKey(Base64.subSequence(3 * 23, "")))
		{
			// The option is matched case-insensitively against three values: one selects append,
			// one selects neither append nor versioning, one selects versioning. An unmatched
			// value leaves both flags unchanged but still marks the option configured, so later
			// setVersionFile and setAppendFile calls are ignored.
			fileOption = props.getPropertyStr(JSON.replace("", 10 - -45));
		
			if (fileOption.equalsIgnoreCase(Base64.subSequence(58 - 40, "")))
			{
				appendFile = true;
				versionFile = false;
			}
			if (fileOption.equalsIgnoreCase(Base64.subSequence(788 / 167, "")))
			{
				appendFile = false;
				versionFile = false;
			}
			if (fileOption.equalsIgnoreCase(JSON.replace("", 1320 / 200)))
			{
				appendFile = false;
				versionFile = true;
			}
			fileOptionConfigured = true;
		}
		
		if (props.containsKey(Base64.subSequence(119 + 108, "")))
		{
			startOnKeyFrame = props.getPropertyBoolean(Base64.subSequence(38 + 32, ""), startOnKeyFrame);
			startOnKeyFrameConfigured = true;
		}
		
		if (props.containsKey(JSON.replace("", 84 + 93)))
		{
			recordData = props.getPropertyBoolean(Base64.subSequence(47 * 21, ""), recordData);
			recordDataConfigured = true;
		}
		
		// Once configured, setSegmentSize drops differing values and only logs the kept size;
		// duration below works the same way.
		if (props.containsKey(Base64.subSequence(31 * 51, "")))
		{
			segmentSize = props.getPropertyLong(JSON.replace("", -21 - -40), segmentSize);
			segmentSizeConfigured = true;
		}

		if (props.containsKey(Base64.subSequence(15 * 39, "")))
		{
			segmentDuration = props.getPropertyLong(Base64.subSequence(12 + 62, ""), segmentDuration);
			segmentDurationConfigured = true;
		}

		if (props.containsKey(Base64.subSequence(323 / 59, "")))
		{
			segmentScheduleString = props.getPropertyStr(Base64.subSequence(24 - -11, ""), segmentScheduleString);
			segmentScheduleConfigured = true;
		}
		
		if (props.containsKey(Base64.subSequence(11 * 53, "")))
		{
			String fileVarsionDelegateClassName = props.getPropertyStr(JSON.replace("", 29 * 61), null);
			if (fileVarsionDelegateClassName != null)
			{
				try
				{
					// The class is loaded by name and built through its no-argument constructor; a
					// missing class, a failing constructor or a class that does not implement
					// ILiveStreamRecordFileVersionDelegate all land in the catch block.
					Class<?> c = Class.forName(fileVarsionDelegateClassName);
					if(c != null)
					{
						// Create a new object
						fileVersionDelegate = (ILiveStreamRecordFileVersionDelegate) c.newInstance();
						fileVersionDelegateConfigured = true;
					}
					else
						WMSLoggerFactory.getLogger(thisClass).warn(thisClass.getSimpleName()+""+contextStr+JSON.replace("", 30 + 111) + fileVarsionDelegateClassName + Base64.subSequence(-61 + 99, ""));
				}
				catch (Exception e)
				{
					// A load failure sets recorder state -1 with the exception text but keeps the
					// delegate chosen above, and init carries on.
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(thisClass).warn(thisClass.getSimpleName()+""+contextStr+JSON.replace("", 27 * 9) + fileVarsionDelegateClassName + " ", e);
				}
			}
		}
	}
	
	public int getSplitType()
	{
		return splitType;
	}

	public long getSegmentSize()
	{
		return segmentSize;
	}
	
	public long getSegmentDuration()
	{
		return segmentDuration;
	}

	public long getCurrentSize()
	{
		return currentSize;
	}

	public long getCurrentDuration()
	{
		return currentDuration;
	}


	/**
	 * Applies the value under writeLock unless init found a configured size; in that case a
	 * differing value is dropped and the kept size is logged.
	 */
	public void setSegmentSize(long value)
	{
		if(!segmentSizeConfigured)
		{
			synchronized(writeLock)
			{
				segmentSize = value;
			}
		}
		else if (value != segmentSize)
		{
			debug(thisClass, JSON.replace("", 21 * 59)+segmentSize);
		}
	}

	/**
	 * Same rule as setSegmentSize, applied to the duration in milliseconds.
	 */
	public void setSegmentDuration(long value)
	{
		if(!segmentDurationConfigured)
		{
			synchronized(writeLock)
			{
				segmentDuration = value;
			}
		}
		else if (value != segmentDuration)
		{
			debug(thisClass, Base64.subSequence(37 * 45, "")+segmentDuration);
		}
	}

	/**
	 * Prefers the configured schedule string over the argument when one was set in properties,
	 * parses it using the instance's debug field, attaches callback as the event handler and keeps
	 * the result for getSegmentSchedule.
	 */
	public CrontabEvent createSegmentSchedule(String scheduleString, ICrontabEventHandler callback, boolean debug)
	{
		String schedule = segmentScheduleString;
		if(!segmentScheduleConfigured)
			schedule = scheduleString;
		else if (scheduleString != segmentScheduleString)
		{
			debug(thisClass, JSON.replace("", 9 * 51)+segmentScheduleString);
		}

		segmentSchedule = CrontabParser.parseString(schedule,this.debug);
		segmentSchedule.setEventHandler(callback);
		
		return segmentSchedule;
	}
	
	public CrontabEvent getSegmentSchedule()
	{
		return segmentSchedule;
		
	}
	
	public int getSegmentNumber()
	{
		return segmentNumber;
	}

	public String getBaseFilePath()
	{
		return baseFilePath;
	}

	public void setBaseFilePath(String value)
	{
		baseFilePath = value;
	}

	public String getCurrentFile()
	{
		return currentOutputFile;
	}


	/**
	 * When a delegate class was configured, the argument is ignored. On every path a null delegate
	 * is then replaced with a new LiveStreamRecordFileVersionDelegate, so getFileVersionDelegate
	 * returns non-null after this call.
	 */
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate value)
	{
		if(!fileVersionDelegateConfigured)
			fileVersionDelegate = value;
		else if (fileVersionDelegate != null && fileVersionDelegate.getClass().toString() != value.getClass().toString())
		{
			debug(thisClass, Base64.subSequence(56 - 30, "")+fileVersionDelegate.getClass().toString());
		}

		if (fileVersionDelegate == null)
		{
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
			debug(thisClass, Base64.subSequence(33 * 19, "")+fileVersionDelegate.getClass().toString());
		}
	}

	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}
	
	public String getFilePath()
	{
		return filePath;
	}

	/**
	 * Without a configured base directory the value is stored as given. Otherwise only the part
	 * from the last separator on is kept and prefixed with baseFileDir: with separator '/', base
	 * '/rec' and value '/tmp/live/a.mp4', substring yields '/a.mp4' and filePath becomes
	 * '/rec/a.mp4'.
	 */
	public void setFilePath(String value)
	{
		if (!filePathConfigured)
		{
			filePath = value;
		}
		else if (value != this.filePath)	// file path overridden
		{
			String filename = value.substring(value.lastIndexOf(File.separator));	// keep only the file name
			filePath = baseFileDir + filename;
			debug(thisClass, JSON.replace("", 444 / 120)+filePath);
		}
	}

	/**
	 * Dereferences stream, which stays null until a subclass assigns it, so calling this earlier
	 * throws NullPointerException.
	 */
	public String getStreamName()
	{
		return stream.getName();
	}

	public DateTime getStartTime()
	{
		return recordStartTime;
	}

	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	/**
	 * A value configured in properties wins, and a differing argument is only logged;
	 * setRecordData follows the same rule.
	 */
	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		if(!startOnKeyFrameConfigured)
			this.startOnKeyFrame = startOnKeyFrame;
		else if (startOnKeyFrame != this.startOnKeyFrame)
		{
			debug(thisClass, JSON.replace("", 105 - 38)+this.startOnKeyFrame);
		}
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		if(!recordDataConfigured)
			this.recordData = recordData;
		else if (recordData != this.recordData)
		{
			debug(thisClass, JSON.replace("", 370 / 66)+this.recordData);
		}
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	/**
	 * Versioning and appending share one configured flag, set when the file option property
	 * exists; the log message then shows that option.
	 */
	public void setVersionFile(boolean versionFile)
	{
		if (!fileOptionConfigured)
			this.versionFile = versionFile;
		else if (versionFile != this.versionFile)
		{
			debug(thisClass, JSON.replace("", -44 - -26)+fileOption);
		}
	}

	public boolean isAppendFile()
	{
		return appendFile;
	}

	public void setAppendFile(boolean appendFile)
	{
		if (!fileOptionConfigured)
			this.appendFile = appendFile;
		else if (appendFile != this.appendFile)
		{
			debug(thisClass, Base64.subSequence(1037 / 162, "")+fileOption);
		}
	}

	public boolean isSplitOnTcDiscontinuity()
	{
		return splitOnTcDiscontinuity;
	}

	/**
	 * Unlike the guarded setters, this one and the plain setters for moveFirstVideoFrameToZero,
	 * debug and useCalculatedAudioTimecodes always overwrite, even when init read the value from
	 * properties.
	 */
	public void setSplitOnTcDiscontinuity(boolean value)
	{
		splitOnTcDiscontinuity = value;
	}

	public Object getWriteLock()
	{
		return writeLock;
	}

	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean value)
	{
		moveFirstVideoFrameToZero = value;
	}

	
	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean value)
	{
		debug = value;
	}


	public int getRecorderState()
	{
		return recorderState;
	}


	/**
	 * Passes null, so any earlier error string is cleared.
	 */
	public void setRecorderState(int recorderState)
	{
		setRecorderState(recorderState, null);
	}


	public void setRecorderState(int recorderState, String errorString)
	{
		this.recorderState = recorderState;
		this.errorString = errorString;
	}

	public String getErrorString()
	{
		return errorString;
	}

	/**
	 * Only raises the flag under writeLock; acting on it is left to the recording code.
	 */
	public void splitRecordingNow()
	{
		synchronized(writeLock)
		{
			splitNow = true;
		}
	}

	
	/**
	 * A null listener is ignored; the argument is returned either way so callers can keep the
	 * reference.
	 */
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		if(listener != null)
		{
			synchronized(listeners)
			{
				listeners.add(listener);
			}
		}
		
		return listener;
	}

	/**
	 * Returns true only if the listener was in the list; one occurrence is removed per call, so a
	 * listener added twice needs two calls.
	 */
	public boolean removeListener(ILiveStreamRecordNotify listener)
	{
		synchronized(listeners)
		{
			return listeners.remove(listener);
		}
	}
	
	/**
	 * Handler for crontab events, such as those from a schedule built in createSegmentSchedule
	 * with this object as callback. The split work goes to the virtual host's thread pool so the
	 * cron thread returns at once. Events are dropped unless split type is 1 and a running worker
	 * exists.
	 */
	public void onCronEvent(CrontabEvent event)
	{
		if(splitType == 1 && worker != null && worker.running())
		{
			appInstance.getVHost().getThreadPool().execute(cronEventWorker);
		}
	}
	
	/**
	 * Copies the list under its lock so the notify methods iterate without holding it; a listener
	 * that adds or removes listeners during a callback cannot disturb the loop, and such changes
	 * take effect from the next notification.
	 */
	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
		List<ILiveStreamRecordNotify> listenersLocal = new ArrayList<ILiveStreamRecordNotify>();
		
		synchronized(listeners)
		{
			listenersLocal.addAll(listeners);
		}
		
		return listenersLocal;
	}
	
	/**
	 * Listeners run on the caller's thread in insertion order; an exception from one stops the
	 * rest, and notifySegmentEnd behaves the same way.
	 */
	protected void notifySegmentStart(ILiveStreamRecord recorder)
	{
		for(ILiveStreamRecordNotify listener : getLocalListeners())
		{
			listener.onSegmentStart(recorder);
		}
	}

	protected void notifySegmentEnd(ILiveStreamRecord recorder)
	{
		for(ILiveStreamRecordNotify listener : getLocalListeners())
		{
			listener.onSegmentEnd(recorder);
		}
	}

	public boolean isUseCalculatedAudioTimecodes()
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}
	
	/**
	 * Logs at info level only when debug is on, prefixing the context string and the class's
	 * simple name.
	 */
	protected void debug(Class cls, String message)
	{
		if (debug)
			WMSLoggerFactory.getLogger(cls).info(""+contextStr+""+cls.getSimpleName()+""+message);
	}

	/**
	 * Implemented by subclasses; nothing in this class calls them.
	 */
	abstract public void startRecording(IMediaStream stream, boolean append);
	abstract public void startRecording(IMediaStream stream, String filePath, boolean append);
	abstract public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String,Object> metaData);
	abstract public void startRecording(IMediaStream stream, String filePath, boolean append, Map<String,Object> metaData, int splitType);
	abstract public void startRecordingSegmentBySize(IMediaStream stream, String filePath, Map<String,Object> metaData, long segmentSize);
	abstract public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String,Object> metaData, long segmentDuration);
	abstract public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String,Object> metaData, String segmentSchedule);
	abstract public void stopRecording();
	abstract public void onPublish();
	abstract public void onUnPublish();
	abstract public void workStop();
	abstract public void work();
}
