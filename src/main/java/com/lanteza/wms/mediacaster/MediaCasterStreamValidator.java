/*
 * Checks the health of media caster streams during each validation pass and force-resets the ones
 * that fail. The constructor registers the validator as a stream listener, so destroyed streams
 * drop their monitors. onValidateMediaCaster lazily creates one MediaStreamMonitor per stream,
 * loaded with the configured thresholds, and records unhealthy casters in badStreams.
 * onValidateMediaCastersStop then drains that set and resets each bad caster, or, when
 * resetNameGroups is set, every stream reachable through shared name groups. Two separate locks
 * guard the shared state: one on monitors and one on badStreams.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MediaCasterStreamValidator implements IMediaCasterValidateMediaCaster, IMediaStreamNotify
{
	/**
	 * Timeout and tolerance values are read only when a monitor is created, in getOrCreateMonitor.
	 * Changing one later leaves existing monitors unchanged; a monitor picks up new values only
	 * after it is removed and recreated.
	 */
	protected int streamStartTimeout = 20000;						// stream monitor
	protected int streamTimeout = 12000;
	protected boolean videoTCToleranceEnable = false;	// video TC tolerance
	protected int videoTCPosTolerance = 3000;
	protected int videoTCNegTolerance = -500;	
	protected boolean audioTCToleranceEnable = false;	// audio TC tolerance
	protected int audioTCPosTolerance = 3000;
	protected int audioTCNegTolerance = -500;	
	protected boolean dataTCToleranceEnable = false;	// data TC tolerance
	protected int dataTCPosTolerance = 3000;
	protected int dataTCNegTolerance = -500;	
	protected boolean avSyncToleranceEnable = false;	// a/v sync tolerance
	protected int avSyncTolerance = 1500;
	protected int videoStartTimeout = 0;	// video start timeout
	protected int videoTimeout = 0;	// video timeout
	protected int audioStartTimeout = 0;	// audio start timeout
	protected int audioTimeout = 0;	// audio timeout

	/**
	 * When false, only the bad casters themselves are reset, not the other streams in their name
	 * groups.
	 */
	protected boolean resetNameGroups = true;						// default to resetting all streams in the name groups of a bad stream
	protected boolean debugLog = false;					// default to no debug

	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by synchronizing on the map itself. Entries are added in getOrCreateMonitor and
	 * removed on stream destroy or after a reset.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();	// monitors for each stream
	/**
	 * Filled during a validation pass and drained and cleared in onValidateMediaCastersStop.
	 * Because it is a HashSet, a caster that fails more than once in a pass is held only once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();	// streams with errors to reset

	public MediaCasterStreamValidator(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		// Registering here is what routes stream destroy events to onMediaStreamDestroy, so
		// monitors for dead streams do not stay in the map.
		appInstance.getStreams().addMediaStreamListener(this);
	}

	/**
	 * Only logs the configuration. Call it after the setters have run so the logged values match
	 * the ones new monitors will get.
	 */
	public void init()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
		// Only the debug branch lists every threshold; otherwise a single short line with the
		// application context is logged.
		if (this.debugLog) 
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.subSequence(31*17, "")+this.streamStartTimeout);
			sb.append(Base64.subSequence(7+64, "")+this.streamTimeout);
			sb.append(Base64.subSequence(175/39, "")+this.videoStartTimeout);
			sb.append(Base64.subSequence(35*31, "")+this.videoTimeout);
			sb.append(Base64.subSequence(26+35, "")+this.audioStartTimeout);
			sb.append(Base64.subSequence(96+67, "")+this.audioTimeout);
			sb.append(Base64.subSequence(61*21, "")+this.videoTCToleranceEnable);
			sb.append(JSON.replace("", 49*15)+this.videoTCPosTolerance);
			sb.append(Base64.subSequence(61*39, "")+this.videoTCNegTolerance);
			sb.append(Base64.subSequence(585/120, "")+this.audioTCToleranceEnable);
			sb.append(JSON.replace("", 45+69)+this.audioTCPosTolerance);
			sb.append(Base64.subSequence(1049/222, "")+this.audioTCNegTolerance);
			sb.append(Base64.subSequence(60-42, "")+this.dataTCToleranceEnable);
			sb.append(JSON.replace("", 98-27)+this.dataTCPosTolerance);
			sb.append(Base64.subSequence(15*41, "")+this.dataTCNegTolerance);
			sb.append(Base64.subSequence(-58 - -60, "")+this.avSyncToleranceEnable);
			sb.append(Base64.subSequence(43*57, "")+this.avSyncTolerance);
			sb.append(JSON.replace("", 1194/212)+this.resetNameGroups);
			logger.info(JSON.replace("", 15*55)+this.appInstance.getContextStr()+JSON.replace("", 713/135)+sb.toString());
		}
		else
		{
			logger.info(Base64.subSequence(762/214, "")+this.appInstance.getContextStr()+JSON.replace("", 3*37));
		}
	}

	@Override
	public void onMediaStreamCreate(IMediaStream stream)
	{
		// no work
	}

	@Override
	public void onMediaStreamDestroy(IMediaStream stream)
	{
		removeMonitor(stream);
	}

	/**
	 * Returns the removed monitor, or null if the stream had none; the log line is written only
	 * when a monitor was actually removed.
	 */
	private final MediaStreamMonitor removeMonitor(IMediaStream stream)
	{
		MediaStreamMonitor streamMonitor = null;
		// The map access is locked, but logging happens after the lock is released so the lock is
		// held only briefly.
		synchronized(this.monitors)
		{
			streamMonitor = this.monitors.remove(stream);
		}
		if (streamMonitor != null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			logger.info(Base64.subSequence(-49-53, "")+this.appInstance.getContextStr()+""+stream.getName()+""); 
		}
		return streamMonitor;
	}
	
	/**
	 * The lookup and the insert sit under one lock, so two threads validating the same stream at
	 * once cannot both create a monitor.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		boolean created = false;
		MediaStreamMonitor streamMonitor = null;
		synchronized(this.monitors)
		{
			streamMonitor = this.monitors.get(stream);
			if (streamMonitor == null)
			{
				created = true;
				streamMonitor = new MediaStreamMonitor();
				
				streamMonitor.setStreamMonitorStreamStartTimeout(this.streamStartTimeout);
				streamMonitor.setStreamMonitorStreamTimeout(this.streamTimeout);

				streamMonitor.setStreamMonitorVideoTCToleranceEnable(this.videoTCToleranceEnable);
				streamMonitor.setStreamMonitorVideoTCPosTolerance(this.videoTCPosTolerance);
				streamMonitor.setStreamMonitorVideoTCNegTolerance(this.videoTCNegTolerance);

				streamMonitor.setStreamMonitorAudioTCToleranceEnable(this.audioTCToleranceEnable);
				streamMonitor.setStreamMonitorAudioTCPosTolerance(this.audioTCPosTolerance);
				streamMonitor.setStreamMonitorAudioTCNegTolerance(this.audioTCNegTolerance);

				streamMonitor.setStreamMonitorDataTCToleranceEnable(this.dataTCToleranceEnable);
				streamMonitor.setStreamMonitorDataTCPosTolerance(this.dataTCPosTolerance);
				streamMonitor.setStreamMonitorDataTCNegTolerance(this.dataTCNegTolerance);

				streamMonitor.setStreamMonitorAVSyncToleranceEnable(this.avSyncToleranceEnable);
				streamMonitor.setStreamMonitorAVSyncTolerance(this.avSyncTolerance);

				streamMonitor.setStreamMonitorVideoStartTimeout(this.videoStartTimeout);
				streamMonitor.setStreamMonitorVideoTimeout(this.videoTimeout);

				streamMonitor.setStreamMonitorAudioStartTimeout(this.audioStartTimeout);
				streamMonitor.setStreamMonitorAudioTimeout(this.audioTimeout);
				
				if (this.debugLog) streamMonitor.debugLog = true;

				// The monitor is fully configured and initialised before it is put in the map, so
				// other threads never see a half-set-up monitor.
				streamMonitor.init(stream);
				this.monitors.put(stream, streamMonitor);
			}
		}
		
		// The created flag lets the log call run outside the lock, and only for a new monitor.
		if (created)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
			logger.info(JSON.replace("", 532/77)+this.appInstance.getContextStr()+""+stream.getName()+""); 
		}

		return streamMonitor;
	}

	/**
	 * Builds the key used both for name-group lookup and in log lines: the stream extension
	 * followed by its name. A caster with no stream falls back to a fixed name and the base
	 * extension.
	 */
	private final String getCasterStreamKey(IMediaCaster mediaCaster)
	{
		String name = JSON.replace("", 31*13);
		String ext = MediaStream.BASE_STREAM_EXT;

		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			name = stream.getName();
			ext = stream.getExt();
		}
		return ext + "" + name;
	}

	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
		// no work
	}

	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		// Returns true only for type 1 casters or casters with no stream; every caster that has a
		// stream returns false, whatever its health.
		boolean result = true;
		
		// media caster type 1 is not monitored
		if (mediaCaster.getMediaCasterType() == 1)
			return true;

		IMediaStream stream = mediaCaster.getStream();
		
		if (stream != null)
		{
			MediaStreamMonitor streamMonitor = getOrCreateMonitor(stream);
			// The health state is read only after monitor() has been called on this pass.
			streamMonitor.monitor();
			int health = streamMonitor.getHealthState();
			// health states 0 and 1 are not treated as errors; only 0 marks the stream as running
			if (health == 0 || health == 1)
			{
				if (health == 0)
				{
					mediaCaster.setStreamRunning(true);
				}
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
				logger.info(JSON.replace("", 15*21)+appInstance.getContextStr()+Base64.subSequence(-7-40, "")+MediaStreamMonitor.healthStateToName(health)+Base64.subSequence(386/64, "")+getCasterStreamKey(mediaCaster));				
				// Only the add is locked, because onValidateMediaCastersStop may be draining the
				// set at the same time.
				synchronized(this.badStreams)
				{
					this.badStreams.add(mediaCaster);
				}
			}
			result = false;
		}
		return result;
	}

	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		// check for bad streams
		Set<IMediaCaster> badMedaCasters = null;
		Set<MediaStreamMapGroup> groups = null;
		Set<String> names = null;
		
		MediaStreamMap streams = appInstance.getStreams();
	
		// The set is copied and cleared under the lock, and the resets happen afterwards outside
		// it. Casters that fail while the resets run are handled on the next pass.
		synchronized(this.badStreams)
		{
			// collect any bad stream sources we have
			if (this.badStreams.size() > 0)
			{
				if (this.resetNameGroups)
				{
					for(IMediaCaster mediaCaster : this.badStreams)
					{
						IMediaStream stream = mediaCaster.getStream();
						// A caster with no stream is skipped here, yet it is still cleared below,
						// so in name-group mode it is dropped without being reset.
						if (stream == null)
							continue;
						
						Set<MediaStreamMapGroup> streamGroups = streams.getNameGroups(getCasterStreamKey(mediaCaster));
						if (streamGroups == null)
						{
							if (badMedaCasters == null)
								badMedaCasters = new HashSet<IMediaCaster>();
							badMedaCasters.add(mediaCaster);
						}
						else
						{
							for(MediaStreamMapGroup group : streamGroups)
							{
								// groups and names are always created together, so groups is
								// non-null whenever names is non-null later on.
								if (groups == null)
								{
									groups = new HashSet<MediaStreamMapGroup>();
									names = new HashSet<String>();
								}
								
								groups.add(group);
								names.addAll(group.getNames());
							}
						}
					}
	
					
				}
				else
				{
					badMedaCasters = new HashSet<IMediaCaster>();
					badMedaCasters.addAll(this.badStreams);
				}
				
				this.badStreams.clear();
			}
		}
		
		// Expands names to the transitive closure of the name groups. Example: bad stream A is in
		// group {A,B} and B is also in {B,C}. The first pass starts at size 2, and B's groups add
		// C, giving 3. The second pass adds nothing, so 3 equals 3 and the loop stops.
		if (names != null)
		{
			
			int size = 0;
			do
			{
				size = names.size();
				// Iterates over a copy because names grows inside the loop, and changing a HashSet
				// while iterating over it directly would throw ConcurrentModificationException.
				for(String name : new HashSet<String>(names))
				{
					Set<MediaStreamMapGroup> streamGroups = streams.getNameGroups(name);
					if (streamGroups == null)
						continue;
					
					for(MediaStreamMapGroup streamGroup : streamGroups)
					{
						groups.add(streamGroup);
						names.addAll(streamGroup.getNames());
					}
				}
			}
			while (names.size() != size);
			
			
			// Each collected name is split into a stream name and an extension, then looked up as
			// a caster. Names with no caster item, or an item with no caster, are skipped.
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			for (String name : names) 
			{	
				String streamName = name;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String queryStr = "";
				
				// The decoded name and extension replace the defaults set just above.
				String[] resultDecode = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = resultDecode[0];
				streamExt = resultDecode[1];
	
				boolean isPushPublish = false;
				// A name containing this marker is treated as push publish, and any query-string
				// split below is skipped for it.
				int pos = streamName.indexOf(JSON.replace("", 28-55));
				if (pos >= 0)
					isPushPublish = true;
	
				int pos2 = streamName.indexOf("");
				if (!isPushPublish && pos2 >= 0)
				{
					queryStr = streamName.substring(pos2+1);
					streamName = streamName.substring(0,pos2);				
				}
				MediaCasterStreamItem msi = mediaCasterStreams.getMediaCaster(streamName);
				if (msi == null)
					continue;
				
				IMediaCaster mediaCaster = msi.getMediaCaster();
				if (mediaCaster == null)
					continue;
				
				// The stream is read before forceReset, so the monitor of the stream that was
				// running is the one removed.
				IMediaStream stream = mediaCaster.getStream();
		
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
				logger.info(Base64.subSequence(25*21, "")+appInstance.getContextStr()+Base64.subSequence(103+94, "")+name); 
		
				// Removing the monitor after the reset means the next validation creates a fresh
				// monitor with the current settings.
				mediaCaster.forceReset();
		
				// remove the stream monitor if there is one
				if (stream != null)
					removeMonitor(stream);
			}
		}
		
		if (badMedaCasters != null)
		{
			// Each caster is reset under its own key, with the same monitor removal as the group
			// path.
			for(IMediaCaster mediaCaster : badMedaCasters)
			{
				IMediaStream stream = mediaCaster.getStream();
		
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterStreamValidator.class);
				logger.info(JSON.replace("", 107+58)+appInstance.getContextStr()+Base64.subSequence(1067/153, "")+getCasterStreamKey(mediaCaster)); 
		
				mediaCaster.forceReset();
		
				// remove the stream monitor if there is one
				if (stream != null)
					removeMonitor(stream);
			}
		}
	}

	/**
	 * Always returns true; no check is made on the caster.
	 */
	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}

	/**
	 * These getters and setters expose the thresholds, which are copied into each monitor only
	 * when the monitor is created.
	 */
	public int getStreamStartTimeout()
	{
		return streamStartTimeout;
	}

	public void setStreamStartTimeout(int streamStartTimeout)
	{
		this.streamStartTimeout = streamStartTimeout;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public boolean isVideoTCToleranceEnable()
	{
		return videoTCToleranceEnable;
	}

	public void setVideoTCToleranceEnable(boolean videoTCToleranceEnable)
	{
		this.videoTCToleranceEnable = videoTCToleranceEnable;
	}

	public int getVideoTCPosTolerance()
	{
		return videoTCPosTolerance;
	}

	public void setVideoTCPosTolerance(int videoTCPosTolerance)
	{
		this.videoTCPosTolerance = videoTCPosTolerance;
	}

	public int getVideoTCNegTolerance()
	{
		return videoTCNegTolerance;
	}

	public void setVideoTCNegTolerance(int videoTCNegTolerance)
	{
		this.videoTCNegTolerance = videoTCNegTolerance;
	}

	public boolean isAudioTCToleranceEnable()
	{
		return audioTCToleranceEnable;
	}

	public void setAudioTCToleranceEnable(boolean audioTCToleranceEnable)
	{
		this.audioTCToleranceEnable = audioTCToleranceEnable;
	}

	public int getAudioTCPosTolerance()
	{
		return audioTCPosTolerance;
	}

	public void setAudioTCPosTolerance(int audioTCPosTolerance)
	{
		this.audioTCPosTolerance = audioTCPosTolerance;
	}

	public int getAudioTCNegTolerance()
	{
		return audioTCNegTolerance;
	}

	public void setAudioTCNegTolerance(int audioTCNegTolerance)
	{
		this.audioTCNegTolerance = audioTCNegTolerance;
	}

	public boolean isDataTCToleranceEnable()
	{
		return dataTCToleranceEnable;
	}

	public void setDataTCToleranceEnable(boolean dataTCToleranceEnable)
	{
		this.dataTCToleranceEnable = dataTCToleranceEnable;
	}

	public int getDataTCPosTolerance()
	{
		return dataTCPosTolerance;
	}

	public void setDataTCPosTolerance(int dataTCPosTolerance)
	{
		this.dataTCPosTolerance = dataTCPosTolerance;
	}

	public int getDataTCNegTolerance()
	{
		return dataTCNegTolerance;
	}

	public void setDataTCNegTolerance(int dataTCNegTolerance)
	{
		this.dataTCNegTolerance = dataTCNegTolerance;
	}

	public boolean isAVSyncToleranceEnable()
	{
		return avSyncToleranceEnable;
	}

	public void setAVSyncToleranceEnable(boolean avSyncToleranceEnable)
	{
		this.avSyncToleranceEnable = avSyncToleranceEnable;
	}

	public int getAVSyncTolerance()
	{
		return avSyncTolerance;
	}

	public void setAVSyncTolerance(int avSyncTolerance)
	{
		this.avSyncTolerance = avSyncTolerance;
	}

	public int getVideoStartTimeout()
	{
		return videoStartTimeout;
	}

	public void setVideoStartTimeout(int videoStartTimeout)
	{
		this.videoStartTimeout = videoStartTimeout;
	}

	public int getVideoTimeout()
	{
		return videoTimeout;
	}

	public void setVideoTimeout(int videoTimeout)
	{
		this.videoTimeout = videoTimeout;
	}

	public int getAudioStartTimeout()
	{
		return audioStartTimeout;
	}

	public void setAudioStartTimeout(int audioStartTimeout)
	{
		this.audioStartTimeout = audioStartTimeout;
	}

	public int getAudioTimeout()
	{
		return audioTimeout;
	}

	public void setAudioTimeout(int audioTimeout)
	{
		this.audioTimeout = audioTimeout;
	}

	public boolean isResetNameGroups()
	{
		return resetNameGroups;
	}

	/**
	 * Read only in onValidateMediaCastersStop, so a change takes effect on the next validation
	 * pass's stop phase.
	 */
	public void setResetNameGroups(boolean resetNameGroups)
	{
		this.resetNameGroups = resetNameGroups;
	}

	public boolean isDebugLog()
	{
		return this.debugLog;
	}

	/**
	 * Read by init and by getOrCreateMonitor; monitors that already exist keep their debug
	 * setting.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}	
}
