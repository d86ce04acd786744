package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	public static final boolean DEFAULT_CANRECORDAUDIO = true;
	public static final boolean DEFAULT_CANRECORDVIDEO = true;
	public static final boolean DEFAULT_CANRECORDDATA = true;
	
	// publicly defined listener events
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;

	private final static Class<LiveStreamDvrRecorderBase> loggerClass = LiveStreamDvrRecorderBase.class;
	
	class DvrRecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		public DvrRecorderEventHolder(int eventType,IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	protected int streamTimeout = 5 * 60 * 1000; // 5 minutes
	protected int streamStartupTimeout = 1 * 60 * 1000; // 1 minutes
	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;	// limit how often we check for timeout
	protected Object timeoutLock = new Object();

	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	
	protected boolean isActive = true;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected int maxEventCount = 10000;	///< maximum number of events, <=0 will not check
	protected int maxEventCountErrors = 0;	///< number of times we reached the max event queue limit
	protected long lastEventProcessTC = -1;	///< last event execution tc
	protected long eventProcessCount = 0;	///< number of events processed
	protected boolean inProcessEvent = false;	///< in the middle of processing an event
	protected boolean isRunning = false;
	protected Object	runnerLock = new Object();


	protected int id = 0;	///< id of this dvr recorder
	protected boolean canRecordAudio = DEFAULT_CANRECORDAUDIO;
	protected boolean canRecordVideo = DEFAULT_CANRECORDVIDEO;
	protected boolean canRecordData = DEFAULT_CANRECORDDATA;
	protected boolean shouldStartRecordingOnStartup = true;

	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	public boolean debugDVRShutdown = false;
	

	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try
		{
			String modSig = (String) MediaStreamBase.sinfo.get("");
			byte[] encMainCode = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String decodedCode = RTMPRequestAdapter.fS(encMainCode, modSig);
			int pos;
			pos = decodedCode.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.replace("", 19 * 57)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(135)));
			if (pos < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			pos = decodedCode.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.subSequence(70 + 112, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(141)));
			if (pos < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	@Override
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem packetizerItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		this.streamName = streamName;
		if (recordingStreamName == null)
			recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = packetizerItem;
		
		checkDvrConfig();

		// get recorder defaults from application config

		properties.putAll(packetizerItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		logger.info(String.format(Base64.subSequence(47 * 51, ""),
				JSON.replace("", 106 + 28), getContextStr(), properties));

		// read the timeout and event queue settings from the properties

		streamTimeout = properties.getPropertyInt(Base64.subSequence(456 / 118, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.replace("", 516 / 89), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.subSequence(253 / 59, ""), checkTimeoutInterval);

		maxEventsPerRun = properties.getPropertyInt(JSON.replace("", 17 * 55), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(Base64.subSequence(680 / 101, ""), maxEventCount);
		debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(Base64.subSequence(95 - 75, ""), debugDVRShutdown);

		// configure boolean flags

		shouldStartRecordingOnStartup = properties.getPropertyBoolean(JSON.replace("", 1611 / 232), shouldStartRecordingOnStartup);
		if (shouldStartRecordingOnStartup())
			startRecording();
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	@Override
	public IDvrStreamManager startRecording()
	{
		if (dvrManager != null)
		{
			if (!recordingStreamName.equals(dvrManager.getStreamBaseName()))
				dvrManager = null;
		}

		synchronized(lock)
		{
			if (dvrManager == null)
				createDvrManager();
			if (dvrManager != null)
			{
				if (dvrManager.isRecording())
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(51 * 9, ""),
							JSON.replace("", -33 - 41), getContextStr()));
				else
					dvrManager.startRecording();
			}
			else
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(21 * 29, ""),
						JSON.replace("", 19 * 39), getContextStr()));
		}

		return dvrManager;
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket dvrPacket);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	// verify DVR configuration patameters
	
	private final void checkDvrConfig()
	{
		WMSLogger	logger = WMSLoggerFactory.getLogger(loggerClass);

		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		String storeName = dvrApplicationContext.getStoreName();
		if (StringUtils.isEmpty(storeName))
			logger.error(String.format(JSON.replace("", 15 * 23),
				Base64.subSequence(1259 / 211, ""), getContextStr()));
		else if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			logger.error(String.format(JSON.replace("", 78 + 62),
					JSON.replace("", 118 - 42),
					getContextStr(), storeName));
		if (StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
			logger.error(String.format(JSON.replace("", 5 * 29),
					JSON.replace("", -48 - -19), getContextStr()));
	}
	
	private final ArrayList<String> getLiveStreamPacketizerNames()
	{
		ArrayList<String> packetizerNames = new ArrayList<String>();
		
		String packetizerNamesStr = appInstance.getLiveStreamPacketizerList();
		if (packetizerNamesStr != null)
		{
			// split the string in to a list of packetizer names
			packetizerNamesStr = packetizerNamesStr.replace("", "");
			packetizerNamesStr = packetizerNamesStr.replace("", "");
			String[] packetizerNamesArr = packetizerNamesStr.split(Base64.subSequence(14 + 3, ""));
			// keep each non-empty packetizer name
			for(int i=0; i<packetizerNamesArr.length; i++)
			{
				String packetizerName = packetizerNamesArr[i].trim();
				if (packetizerName.length()>0)
					packetizerNames.add(packetizerName);
			}
		}
		
		return packetizerNames;
	}
	
	protected IDvrStreamManager dvrManager;
	protected Object	lock = new Object();

	/**
	 * uses the last configured packetizer of the recording stream that is an IDvrStreamManager
	 */
	protected void createDvrManager()
	{
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;

		if (dvrManager != null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.replace("", 376 / 65),
					Base64.subSequence(6 - -63, ""), getContextStr()));
			return;
		}

		synchronized(lock)
		{
			try
			{
				MediaStreamMap streams = appInstance.getStreams();
				LiveStreamPacketizerList streamPacketizers = appInstance.getVHost().getLiveStreamPacketizerList();
				
				ArrayList<String> packetizerNames = getLiveStreamPacketizerNames();
				for (String packetizerName : packetizerNames)
				{
					if (streamPacketizers.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;
					
					IDvrStreamManager dvrManagerTmp = null;
					
					ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					if (streamPacketizer instanceof IDvrStreamManager)
						dvrManagerTmp = (IDvrStreamManager)streamPacketizer;
					
					if (dvrManagerTmp == null)
						continue;

					dvrManager = dvrManagerTmp;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.replace("", 407 / 100), e);
			}
		}

		if (dvrManager == null)
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.replace("", 57 + 29),
				JSON.replace("", 343 / 65), getContextStr()));
	}

	@Override
	public void run()
	{
		// pop each event off the queue and dispatch it
		int eventCount = 0;
		boolean reschedule = false;
		DvrRecorderEventHolder event = null;
		while(true)
		{
			if (event != null)
			{
				// set flag that we are in process event
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					// Dispatch the event based on the eventType
					switch (event.eventType)
					{
						case EVENT_PACKET:
							internalHandlePacket(event.stream, event.packet);
							break;
						case EVENT_STARTSTREAM:
							internalStartStream(event.stream);
							break;
						case EVENT_RESETSTREAM:
							internalResetStream(event.stream);
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.subSequence(33 * 3, ""), e);
				}
				
				// set flag that we are no longer processing an event
				inProcessEvent = false;
				
				// increment the local event count (used to check max events per run)
				eventCount++;
			}

			// pop the next event, or stop when the queue is empty or the per-run limit is reached
			long currTC = System.currentTimeMillis();
			synchronized(runnerLock)
			{
				// if there are events, start the next one
				if (events.size() > 0)
				{
					// if we have met our limit for the number of events per run, then just
					// reschedule and return
					if (eventCount > maxEventsPerRun)
					{
						reschedule = true;
						break;		// reschedule this runner
					}
					// get the next event to run
					lastEventProcessTC = currTC;	// set the last event process TC
					event = events.remove(0);		// set the event and continue
				}
				else	// no more events
				{
					// mark the runner as no longer running and return
					isRunning = false;
					break;	// no more events
				}
			}
		}	// while(true)

		if (reschedule)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}
	
	protected void addRecorderEvent(DvrRecorderEventHolder event)
	{
		boolean maxEventError = false;	// not to go over the max event count
		boolean startRunner = false;
		int eventQueueSize = 0;	// store this for logging purposes
		
		synchronized(runnerLock)
		{
			eventQueueSize = events.size();
			// if we have less than the maximum count possible, then continue, else report an error
			if (maxEventCount <= 0 || eventQueueSize <= maxEventCount)
			{
				events.add(event);
				maxEventCountErrors = 0;
			}
			else
				maxEventError = true;	// logged only every 250th time to not pollute the logs
			// start the runner if it is not currently running
			if (!isRunning)
			{
				isRunning = true;
				startRunner = true;
			}
		}	// synchronized(runnerLock)

		if (startRunner)
			appInstance.getVHost().getHandlerThreadPool().execute(this);

		if (maxEventError)
		{
			// log a warning that we have reached the max event count
			if ((maxEventCountErrors % 250) == 0)
			{
				WMSLogger	logger = WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class);
				logger.warn(JSON.replace("", 1024 / 213) + maxEventCountErrors + JSON.replace("", 57 * 41) +
						eventQueueSize + Base64.subSequence(33 - -57, "") + lastEventProcessTC +
						Base64.subSequence(19 * 47, "") + eventProcessCount + JSON.replace("", 49 - 47) + inProcessEvent);
			}
			maxEventCountErrors++;
		}
	}

	@Override
	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		return startStream.getAndSet(stream);
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(amfPacket, System.currentTimeMillis())));
	}
	
	@Override
	public IMediaStream getStream()
	{
		return startStream.get();
	}
	
	@Override
	public void startStream(IMediaStream stream)
	{
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream)); // queue the event for background execution
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream)); // queue the event for background execution
	}

	public String getContextStr()
	{
		String str = "";
		try
		{
			if (appInstance != null)
			{
				str += appInstance.getApplication().getName() + "";	//	the application name
				str += appInstance.getName() ;		//	- the application instance name
			}
			str += "" + streamName;
			if (!recordingStreamName.equals(streamName))
				str += "" + recordingStreamName;
		}
		catch(Exception e){}
		return str;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	@Override
	public void onIdle(long time)
	{
		if (lastCheckTime == -1 ||(time - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = time;
			checkTimeout(time);
		}
	}
	
	@Override
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.replace("", 19 * 11),  JSON.replace("", 37 * 35), getContextStr()));

		synchronized(timeoutLock)
		{
			isActive = false;
		}

		if (dvrManager != null)
			dvrManager.stopRecording();

		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	@Override
	public boolean isActive()
	{
		boolean result;
		synchronized(timeoutLock)
		{
			result = isActive;
		}
		return result;
	}
	
	@Override
	public void touch(long time)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = time;
		}
	}
	
	protected void checkTimeout(long time)
	{
		boolean close = false;
		String timeoutLog = "";

		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = time;
				else if ((time - lastStreamStartTime) > streamStartupTimeout)
				{
					close = true;
					if (debugDVRShutdown)
						timeoutLog = String.format(JSON.replace("", 674 / 187), time, lastStreamStartTime, (time-lastStreamStartTime), streamStartupTimeout);
				}
			}
			// the stream has been updated; check the time since the last update
			else if ((time - lastStreamUpdate) > streamTimeout)
			{
				close = true;
				if (debugDVRShutdown)
					timeoutLog = String.format(Base64.subSequence(660 / 202, ""),time, lastStreamUpdate, (time-lastStreamUpdate), streamTimeout);
			}
		}

		if (close)
		{
			if (debugDVRShutdown)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.replace("", 27 * 43),Base64.subSequence(88 + 70, ""),
					getContextStr(), hashCode(), timeoutLog));

			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	/**
	 * Returns the timeout value for a stream.  If a stream receives no updates for this number of milliseconds, it
	 * will be eligible to shut down.
	 */
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	/**
	 * Sets the timeout value for a stream.  If a stream receives no updates for this number of milliseconds, it
	 * will be eligible to shut down.
	 */
	public void setStreamTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			streamTimeout = timeout;
		}
	}

	/**
	 * Returns the timeout value for a stream.  If a stream is created an no data is published within this number of milliseconds, it
	 * will be eligible to shut down.
	 */
	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	/**
	 * Sets the timeout value for a stream.  If a stream is created an no data is published within this number of milliseconds, it
	 * will be eligible to shut down.
	 */
	public void setStreamStartupTimeout(int timeout)
	{
		synchronized(timeoutLock)
		{
			streamStartupTimeout = timeout;
		}
	}

	/**
	 * returns the dvr recorder id
	 *
	 * @return the id of this dvr recorder
	 */
	@Override
	public int getDvrRecorderId()
	{
		return id;
	}

	/**
	 * sets the unique id for this dvr recorder
	 *
	 * @param id of this dvr recorder
	 */
	@Override
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	/**
	 * returns true if the audio stream should be recorded
	 *
	 * @return true to record the audio stream
	 */
	@Override
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	/**
	 * sets if the audio stream should be recorded
	 *
	 * @param should should the audio stream be recorded
	 */
	@Override
	public void setRecordAudio(boolean should)
	{
		canRecordAudio = should;
	}

	/**
	 * returns true if the video stream should be recorded
	 *
	 * @return true to record the video stream
	 */
	@Override
	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}
	

	/**
	 * sets if the video stream should be recorded
	 *
	 * @param should should the video stream be recorded
	 */
	@Override
	public void setRecordVideo(boolean should)
	{
		canRecordVideo = should;
	}

	/**
	 * returns true if the data stream should be recorded
	 *
	 * @return true to record the data stream
	 */
	@Override
	public boolean canRecordData()
	{
		return canRecordData;
	}

	/**
	 * sets if the data stream should be recorded
	 * @param should should the data stream be recorded
	 */
	@Override
	public void setRecordData(boolean should)
	{
		canRecordData = should;
	}

	/**
	 * returns true if recording should start automatically when this object is initialized
	 *
	 * @return true to start automatically
	 */
	@Override
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	/**
	 * sets if the recording should start automatically when this object is initialized
	 *
	 * @param should should the recording start automatically
	 */
	@Override
	public void setStartRecordingOnStartup(boolean should)
	{
		shouldStartRecordingOnStartup = should;
	}

	/**
	 * set the recording stream name for this recorder
	 *
	 * @param name of the recording stream
	 */
	@Override
	public void setRecordingName(String name)
	{
		recordingStreamName = name;
	}

	@Override
	public String getRecordingName()
	{
		return recordingStreamName;
	}

	@Override
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecording();
	}

	@Override
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		return dvrManager.isRecordingPaused();
	}

	@Override
	public boolean stopRecording()
	{
		IDvrStreamStore storageDir = null;

		if (dvrManager != null)
			storageDir = dvrManager.stopRecording();

		return storageDir != null;
	}
	
	@Override
	public boolean pauseRecording()
	{
		IDvrStreamStore storageDir = null;

		if (dvrManager != null)
			storageDir = dvrManager.pauseRecording();

		return storageDir != null;
	}
	
	@Override
	public boolean resumeRecording()
	{
		IDvrStreamStore storageDir = null;

		if (dvrManager != null)
			storageDir = dvrManager.resumeRecording();

		return storageDir != null;
	}

	@Override
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}

}
