/*
 * Base for live packetizers. Packet, start and reset calls are queued as events, and run() drains
 * them on the vhost handler thread pool, dispatching each to the subclass's abstract internal
 * handlers. runnerLock guards the event list and the isRunning flag, so addPacketizerEvent
 * schedules at most one drain at a time; a drain stops after a batch of events and resubmits
 * itself. Separately, idle-worker callbacks check for stream timeouts under timeoutLock and remove
 * the packetizer from the application's streams when touches stop arriving. init must run first,
 * because it sets appInstance, merges properties, reads tuning values and registers for idle
 * callbacks; shutdown unregisters.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextUtils;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{	
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;

	protected IApplicationInstance appInstance = null;

	/**
	 * Milliseconds allowed between touches, once the first touch has arrived, before checkTimeout
	 * removes this packetizer.
	 */
	protected int streamTimeout = 40000;
	/**
	 * Derived once at construction from the default, so 40000 << 1 = 80000 ms; a streamTimeout
	 * read in init does not change it, only its own property does.
	 */
	protected int streamStartupTimeout = streamTimeout << 1;
	/**
	 * Per-pass cap in run. Because the test is eventsPerRun <= maxEventsPerRun after each event,
	 * one pass handles up to maxEventsPerRun + 1 events, which is 21 with the default of 20.
	 */
	protected int maxEventsPerRun = 20;
	/**
	 * -1 means not yet set for these three timestamps; checkTimeout and onIdle branch on it.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum milliseconds between timeout checks made from onIdle.
	 */
	protected int checkTimeoutInterval = 250;

	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and the timeout getters and setters
	 * across the idle-worker and caller threads.
	 */
	protected Object timeoutLock = new Object();

	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;

	public static final int EVENT_PACKET = 0; 
	public static final int EVENT_STARTSTREAM = 1; 
	public static final int EVENT_RESETSTREAM = 2; 

	public static final int MAXEVENTSPERRUN = 20; 
	public static final int DEFAULT_STREAMTIMEOUT = 1000 * 40;
	
	/**
	 * One queued call. Start and reset events leave packet null, and run dispatches on eventType.
	 */
	class PacketizerEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		AMFPacket packet = null;

		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}
	
	/**
	 * FIFO of pending events; it and isRunning are read and changed only under runnerLock.
	 * isRunning stays true from scheduling until a drain finds the queue empty.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();

	protected int id = -1;
	
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	
	/**
	 * Queue limit. When it is positive and the queue already holds more than this, new events are
	 * dropped; 0 or less disables it. Because the test is size > limit, the queue can reach limit
	 * + 1 entries.
	 */
	protected int maxEventCount = 10000;
	/**
	 * Counts consecutive drops, and a successful add resets it to 0. It and the next three fields
	 * feed only the overflow warning.
	 */
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	/**
	 * Holds the stream swapped by getAndSetStartStream; starts null.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);
	
	// timed text information
	protected ILiveTimedTextProvider liveTimedTextProvider = null;
	/**
	 * Caption defaults that initLiveCaptionIngestor uses unless a text rendition overrides them.
	 * The language default is the JVM locale's three-letter code.
	 */
	protected String captionDefaultLanguages = Locale.getDefault().getISO3Language();
	protected String captionIngestType = Base64.subSequence(5 + 95, "");
	protected boolean captionsEnabled = false;
	protected boolean captionUseStreamNameGroups = true;

	/**
	 * Must run before any event is queued, since scheduling a drain goes through appInstance.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = liveStreamPacketizerItem.isRepeater();
		// Item properties go in first and the application instance's second, so on equal keys the
		// application value wins.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		// Each tuning value keeps its current field value when its property is absent.
		streamTimeout = properties.getPropertyInt(JSON.replace("", 53 - -6), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.replace("", 58 - 47), streamStartupTimeout);

		checkTimeoutInterval = properties.getPropertyInt(JSON.replace("", 28 + 68), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.subSequence(949 / 148, ""), maxEventsPerRun);
		
		maxEventCount = properties.getPropertyInt(Base64.subSequence(15 * 17, ""), maxEventCount);
		
		// Registers for the onIdle callbacks that drive checkTimeout; shutdown unregisters.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);


	/**
	 * Each loop first processes the event taken on the previous loop, then, under runnerLock,
	 * takes the next one. When the queue is empty it clears isRunning and stops. The first loop
	 * has no event yet, so it only fetches.
	 */
	@Override
	public void run()
	{
		int eventsPerRun = 0;
		PacketizerEventHolder event = null;
		boolean rescheduleRun = false;
		while (true)
		{
			if (event != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				try
				{
					switch (event.eventType)
					{
						case EVENT_PACKET:
							internalHandlePacket(event.stream,event.packet);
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
					// A failing handler is logged, and the drain goes on with the next event.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.replace("", 67 - 10),e);					
				}
				inProcessEvent = false;
				eventsPerRun++;
			}
			
			long curTC = System.currentTimeMillis();
			synchronized(runnerLock)
			{
				if (events.size() > 0)
				{
					// Past the per-pass cap the loop exits with isRunning still true, so
					// addPacketizerEvent does not schedule a second drain while this one resubmits
					// itself below.
					if (eventsPerRun <= maxEventsPerRun)
					{
						lastEventProcessTC = curTC;
						event = events.remove(0);
					}
					else
					{
						rescheduleRun = true;
						break;
					}
				}
				else
				{
					isRunning = false;
					break;
				}
			}
		}
		
		// Resubmitting after the cap lets the pool thread return between batches.
		if (rescheduleRun)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}
	
	/**
	 * Queues an event, or drops it when the queue is over maxEventCount, and schedules a drain if
	 * none is pending. The scheduling check runs even for a dropped event.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder event)
	{
		boolean scheduleRun = false;
		boolean postMaxEventCountLog = false;
		int eventsSize = 0;
		synchronized(runnerLock)
		{
			eventsSize = events.size();
			if (maxEventCount > 0 && eventsSize > maxEventCount)
			{
				postMaxEventCountLog = true;
			}
			else
			{
				events.add(event);
				maxEventCountErrors = 0;
			}
			
			if (!isRunning)
			{
				isRunning = true;
				scheduleRun = true;
			}
		}

		// Submitted after releasing runnerLock, so a drain that starts at once can take the lock.
		if (scheduleRun)
		{
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		}
		
		if (postMaxEventCountLog)
		{
			// Logs on the 1st, 251st, 501st drop and so on, counting from the last successful add.
			if ((maxEventCountErrors % 250) == 0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(JSON.replace("", 441 / 68)+maxEventCountErrors+JSON.replace("", 100 - 70)+eventsSize+JSON.replace("", 57 * 33)+lastEventProcessTC+JSON.replace("", 40 + 100)+eventProcessCount+JSON.replace("", -62 - -2)+inProcessEvent);
			maxEventCountErrors++;
		}
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		PacketizerEventHolder event = new PacketizerEventHolder(EVENT_PACKET,stream,packet);
		addPacketizerEvent(event);
	}

	/**
	 * Atomically installs the given stream and returns the previous one, which is null on the
	 * first call.
	 */
	@Override
	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		return startStream.getAndSet(stream);
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		PacketizerEventHolder event = new PacketizerEventHolder(EVENT_STARTSTREAM,stream);
		addPacketizerEvent(event);
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		PacketizerEventHolder event = new PacketizerEventHolder(EVENT_RESETSTREAM,stream);
		addPacketizerEvent(event);
	}
	
	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	/**
	 * Without an application instance this is the stream name, or empty; with one it joins the
	 * application name, instance name and stream name.
	 */
	public String getContextStr()
	{
		String contextStr = streamName == null ? "" : streamName;
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		return contextStr;
	}

	/**
	 * No-op hooks for subclasses that serve repeater segments; the base class adds nothing to the
	 * list.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> list, long fromSegment)
	{
		// do nothing
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> list, long fromSegment)
	{
		// do nothing
	}
	
	/**
	 * The base class reports -1, meaning no sequence.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		return -1;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Throttles timeout checks. The first call always checks, and later ones check only once
	 * checkTimeoutInterval has passed: with lastCheckTime 1000 and 250 ms, a call at 1200 is
	 * skipped and one at 1250 checks.
	 */
	@Override
	public void onIdle(long curTimeMillis)
	{
		if (lastCheckTime == -1 || (curTimeMillis - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = curTimeMillis;
			checkTimeout(curTimeMillis);
		}
	}

	/**
	 * Clears isActive under timeoutLock so isActive() readers see the change, then stops idle
	 * callbacks.
	 */
	@Override
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}

		this.appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	@Override
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}

	/**
	 * The first touch moves checkTimeout from the startup limit to the steady streamTimeout.
	 */
	@Override
	public void touch(long curTimeMillis)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = curTimeMillis;
		}
	}

	/**
	 * Repeaters and repeater edges never time out here. Before the first touch, the first check
	 * stamps lastStreamStartTime, and later checks time out once more than streamStartupTimeout
	 * has passed; after that, the gap since the last touch is compared to streamTimeout. With the
	 * defaults, a start stamped at 0 times out at the first check after 80000 ms.
	 */
	protected void checkTimeout(long curTimeMillis)
	{
		boolean streamTimedout = false;

		if (isRepeater)
			return;

		if (isRepeaterEdge)
			return;
		
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = curTimeMillis;
				else if (curTimeMillis - lastStreamStartTime > streamStartupTimeout)
					streamTimedout = true;
			}
			else if (curTimeMillis - lastStreamUpdate > streamTimeout)
				streamTimedout = true;
		}

		// Removal happens after leaving timeoutLock, so the streams call is not made while holding
		// it.
		if (streamTimedout)
		{
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
	
	@Override
	public int getLiveStreamPacketizerId()
	{
		return id;
	}
	
	@Override
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}
	
	@Override
	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}
	
	@Override
	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
	
	@Override
	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	@Override
	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	@Override
	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	@Override
	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	@Override
	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	@Override
	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}

	public int getMaxEventCount()
	{
		return maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount)
	{
		this.maxEventCount = maxEventCount;
	}
	
	/**
	 * Null until initLiveCaptionIngestor creates a provider.
	 */
	public ILiveTimedTextProvider getCaptionProvider()
	{
		return this.liveTimedTextProvider;
	}
	
	/**
	 * Picks and creates the caption provider for a stream, starting from the field defaults. With
	 * stream-name groups on, a text rendition that has properties supplies the ingest type and its
	 * language list. A provider is created only when one is determined and the languages parse to
	 * a non-empty list; otherwise a warning is logged and the provider field keeps its prior
	 * value.
	 */
	protected void initLiveCaptionIngestor(String streamName, IApplicationInstance appInstance)
	{
		String captionIngestType = this.captionIngestType;
		String captionDefaultLanguages = this.captionDefaultLanguages;
		
		if (captionUseStreamNameGroups)
		{
			MediaListRendition rendition = LiveTimedTextUtils.getTextStreamRendition(appInstance, streamName);
			
			if (rendition != null)
			{
				WMSProperties renditionProps = rendition.getProperties();
				if (renditionProps != null)
				{
					captionIngestType = renditionProps.getPropertyStr(JSON.replace("", 41 - -47), captionIngestType);
					captionDefaultLanguages = rendition.getLanguage();
				}
			}
		}
		
		LiveTimedTextProviderItem liveTimedTextProviderItem = LiveTimedTextUtils.determineLiveCaptionProvider(appInstance, streamName, captionIngestType, captionUseStreamNameGroups);
		if (liveTimedTextProviderItem != null)
		{
			List<String> captionDefaultLangaugeList = MediaListRendition.parseCommaSeparatedLanguages(captionDefaultLanguages);
			if (captionDefaultLangaugeList != null && !captionDefaultLangaugeList.isEmpty())
			{
				liveTimedTextProvider = LiveTimedTextProviderFactory.createInstance(new TimedTextLiveContext(appInstance, streamName), liveTimedTextProviderItem);
				liveTimedTextProvider.setExpectedLanguages(captionDefaultLangaugeList);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence(5 * 27, ""), Base64.subSequence(34 + 126, ""), appInstance.getContextStr(), captionIngestType));
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.replace("", 207 / 61), JSON.replace("", 98 + 109),  appInstance.getContextStr(), captionIngestType));
		}
	}
	
	/**
	 * True when any installed module's base class equals one fixed class name; the scan stops at
	 * the first match.
	 */
	protected boolean isCEA608IngestModuleInstalled()
	{
		boolean cea608ModuleInstalled = false;
		Collection<ModuleItem> installedModules = appInstance.getModuleList().getModuleItems().values();
		for (ModuleItem mi : installedModules)
		{
			if (Base64.subSequence(548 / 145, "").equals(mi.getBaseClass()))
			{
				cea608ModuleInstalled = true;
				break;
			}
		}
		
		return cea608ModuleInstalled;
	}
}
