/*
 * Checks the health of media-caster streams on each validation pass and force-resets the casters
 * whose streams are unhealthy. onAppStart reads tuning values from the application properties and
 * registers this object as the caster validator, and onAppStop clears the monitors and unregisters
 * it. Each stream gets a monitor on first use, kept in a shared map until the stream is destroyed.
 * During a pass, onValidateMediaCaster adds unhealthy casters to a shared set, which
 * onValidateMediaCastersStop drains and resets. When name-group reset is on, the reset spreads to
 * every stream linked through name groups.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements the validator callbacks; the caller runs onValidateMediaCastersStart, then
 * onValidateMediaCaster once per caster, then onValidateMediaCastersStop.
 */
public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * These defaults apply when a property is absent; onAppStart overwrites them, and
	 * getOrCreateMonitor copies them into each new monitor only once, when it creates it.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;

	/**
	 * Video, audio and data each have an enable flag plus a positive and a negative bound; the
	 * negative bounds default below zero.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance= 1500;
	
	/**
	 * The zero defaults for the per-track timeouts are handed to MediaStreamMonitor unchanged, and
	 * that class decides what zero means.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;

	/**
	 * The first flag picks which reset strategy onValidateMediaCastersStop uses. The second turns
	 * on logging of the loaded values and sets debugLog on new monitors.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;
	
	/**
	 * Stays null until onAppStart; getOrCreateMonitor reads it for log context.
	 */
	protected IApplicationInstance appInstance = null;
	/**
	 * Keyed by the stream object, so a new stream object always gets a new monitor; every access
	 * synchronizes on this map.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Collects the casters flagged during the current pass; as a set it holds each caster once,
	 * however often it is flagged.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();	
	
	public ModuleMediaCasterStreamMonitorAdvanced()
	{
		super();
	}

	/**
	 * Each property read passes the field's current value as its fallback, so an absent property
	 * keeps the default.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		getLogger().info(JSON.replace("", 1096 / 171)+appInstance.getContextStr()+"");

		WMSProperties props = appInstance.getProperties();
	
		streamMonitorStreamStartTimeout = props.getPropertyInt(JSON.replace("", -59 - -42), streamMonitorStreamStartTimeout); 
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.subSequence(43 * 13, ""), streamMonitorStreamTimeout); 
		
		streamMonitorVideoStartTimeout = props.getPropertyInt(JSON.replace("", 4 + 11), streamMonitorVideoStartTimeout); 
		streamMonitorVideoTimeout = props.getPropertyInt(JSON.replace("", 869 / 219), streamMonitorVideoTimeout); 

		streamMonitorAudioStartTimeout = props.getPropertyInt(Base64.subSequence(28 - 59, ""), streamMonitorAudioStartTimeout); 
		streamMonitorAudioTimeout = props.getPropertyInt(JSON.replace("", 53 * 63), streamMonitorAudioTimeout); 

		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(JSON.replace("", 503 / 106), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(JSON.replace("", -19 - 62), streamMonitorVideoTCPosTolerance); 
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(JSON.replace("", -4 - -2), streamMonitorVideoTCNegTolerance); 

		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(JSON.replace("", 1242 / 190), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(Base64.subSequence(-36 - -38, ""), streamMonitorAudioTCPosTolerance); 
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(JSON.replace("", 4 + 98), streamMonitorAudioTCNegTolerance); 

		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(Base64.subSequence(-22 - 30, ""), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(JSON.replace("", 21 * 5), streamMonitorDataTCPosTolerance); 
		streamMonitorDataTCNegTolerance = props.getPropertyInt(JSON.replace("", 29 * 41), streamMonitorDataTCNegTolerance); 

		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(JSON.replace("", 40 + 18), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(JSON.replace("", 3 * 39), streamMonitorAVSyncTolerance); 
		
		streamMonitorResetNameGroups = props.getPropertyBoolean(JSON.replace("", 23 * 35), streamMonitorResetNameGroups);
		streamMonitorDebug = props.getPropertyBoolean(Base64.subSequence(3 * 51, ""), streamMonitorDebug);
		
		// Logs each effective value so the result of the property overrides can be checked.
		if (streamMonitorDebug)
		{
			getLogger().info(Base64.subSequence(26 - -4, "")+streamMonitorStreamStartTimeout);
			getLogger().info(Base64.subSequence(564 / 173, "")+streamMonitorStreamTimeout);
			
			getLogger().info(Base64.subSequence(9 * 41, "")+streamMonitorVideoStartTimeout);
			getLogger().info(Base64.subSequence(889 / 151, "")+streamMonitorVideoTimeout);

			getLogger().info(JSON.replace("", 45 + 45)+streamMonitorAudioStartTimeout);
			getLogger().info(JSON.replace("", 632 / 98)+streamMonitorAudioTimeout);

			getLogger().info(Base64.subSequence(-3 - -14, "")+streamMonitorVideoTCToleranceEnable);
			getLogger().info(Base64.subSequence(-29 - 42, "")+streamMonitorVideoTCPosTolerance);
			getLogger().info(JSON.replace("", 47 * 3)+streamMonitorVideoTCNegTolerance);
		
			getLogger().info(JSON.replace("", 21 * 63)+streamMonitorAudioTCToleranceEnable);
			getLogger().info(JSON.replace("", 559 / 125)+streamMonitorAudioTCPosTolerance);
			getLogger().info(JSON.replace("", 771 / 243)+streamMonitorAudioTCNegTolerance);

			getLogger().info(JSON.replace("", 1273 / 201)+streamMonitorDataTCToleranceEnable);
			getLogger().info(JSON.replace("", 100 - 79)+streamMonitorDataTCPosTolerance);
			getLogger().info(Base64.subSequence(63 - -5, "")+streamMonitorDataTCNegTolerance);

			getLogger().info(Base64.subSequence(54 + 109, "")+streamMonitorAVSyncToleranceEnable);
			getLogger().info(JSON.replace("", -10 - 44)+streamMonitorAVSyncTolerance);

			getLogger().info(JSON.replace("", -54 - 8)+streamMonitorResetNameGroups);
		}
		
		// Registration comes last, so validation callbacks start only after every setting is
		// loaded.
		appInstance.setMediaCasterValidator(this);
	}

	/**
	 * The count is read under the same lock as the clear, so the logged number matches what was
	 * removed.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		int count = 0;
		synchronized(monitors)
		{
			count = monitors.size();
			monitors.clear();
		}
		getLogger().info(JSON.replace("", 950 / 170)+appInstance.getContextStr()+JSON.replace("", 21 + 10)+count);
		appInstance.setMediaCasterValidator(null);
	}

	/**
	 * Left empty because monitors are created lazily on the first validation of a stream.
	 */
	public void onStreamCreate(IMediaStream stream)
	{
	}
	
	
	/**
	 * Dropping the monitor here stops the map from keeping destroyed streams, and a later stream
	 * object starts with a fresh monitor.
	 */
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			monitors.remove(stream);
		}
	}	

	/**
	 * The lookup and the creation happen inside one synchronized block, so two concurrent
	 * validations of the same stream cannot create two monitors.
	 */
	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		MediaStreamMonitor streamMonitor = null;
		synchronized(monitors)
		{
			streamMonitor = monitors.get(stream);
			if (streamMonitor == null)
			{
				getLogger().info(JSON.replace("", 1232 / 205)+appInstance.getContextStr()+JSON.replace("", 23 - 6)+stream.getName());
				streamMonitor = new MediaStreamMonitor();
				streamMonitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				streamMonitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);

				streamMonitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				streamMonitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				streamMonitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				
				streamMonitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				streamMonitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				streamMonitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);

				streamMonitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				streamMonitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				streamMonitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				
				streamMonitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				streamMonitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				
				streamMonitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				streamMonitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);

				streamMonitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				streamMonitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				
				// debugLog is only ever set to true here and is never cleared.
				if (streamMonitorDebug)
					streamMonitor.debugLog = true;
				
				// The monitor is initialized before it is published in the map, so the map never
				// holds one that has not been initialized.
				streamMonitor.init(stream);
				monitors.put(stream, streamMonitor);
			}
		}
		return streamMonitor;
	}

	/**
	 * Builds the key as extension plus stream name. A caster without a stream falls back to a
	 * fixed name and the base extension. The key serves both for log lines and for name-group
	 * lookups.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{
		String name = Base64.subSequence(-59 - -30, "");
		String srcExt = MediaStream.BASE_STREAM_EXT;
		
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			name = stream.getName();
			srcExt = stream.getExt();
		}

		return srcExt + "" + name;
	}
	
	/**
	 * Nothing needs to be prepared here, because onValidateMediaCastersStop already empties the
	 * bad-caster set at the end of the previous pass.
	 */
	@Override
	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	/**
	 * Returns true without monitoring for type 1 casters and for casters that have no stream;
	 * every monitored caster returns false, whatever its health.
	 */
	@Override
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		if (mediaCaster.getMediaCasterType() == 1)
			return true;
		
		IMediaStream stream = mediaCaster.getStream();
		if (stream == null)
			return true;
		
		
		// monitor() runs on every pass before the state is read, so the health reflects this
		// pass's check.
		MediaStreamMonitor streamMonitor = getOrCreateMonitor(stream);
		streamMonitor.monitor();
		
		// State 0 marks the caster as running, state 1 leaves it untouched, and any other value,
		// for example 2, adds it to badStreams.
		int streamState = streamMonitor.getHealthState();
		// any state other than 0 and 1 marks the stream for a reset
		if (streamState != 0 && streamState != 1)
		{
			getLogger().info(Base64.subSequence(865 / 171, "")+appInstance.getContextStr()+JSON.replace("", 41 + 34)+MediaStreamMonitor.healthStateToName(streamState)+Base64.subSequence(55 * 7, "")+getCasterKey(mediaCaster));
			synchronized(badStreams)
			{
				badStreams.add(mediaCaster);
			}
		}
		else if (streamState == 0)
		{
			mediaCaster.setStreamRunning(true);
		}
		
		return false;
	}

	/**
	 * The sets are built under the badStreams lock, but the resets run after it is released, so
	 * forceReset never holds up validations that add to the set.
	 */
	@Override
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> casterSet = null;
		Set<MediaStreamMapGroup> groupSet = null;
		Set<String> nameSet = null;

		MediaStreamMap streams = appInstance.getStreams();
		
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				// Casters whose key belongs to no name group go to casterSet for a direct reset;
				// the others add their groups and every name in those groups.
				if (streamMonitorResetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						// In this branch a caster that has lost its stream since being flagged is
						// skipped, and it still gets dropped by the clear below.
						if (mediaCaster.getStream() == null)
							continue;
						
						Set<MediaStreamMapGroup> sgroupSet = streams.getNameGroups(getCasterKey(mediaCaster));
						if (sgroupSet == null)
						{
							if (casterSet == null)
								casterSet = new HashSet<IMediaCaster>();
							casterSet.add(mediaCaster);
							continue;
						}
					
						for(MediaStreamMapGroup streamMapGroup : sgroupSet)
						{
							// groupSet and nameSet are created together, so a non-null nameSet
							// guarantees the groupSet that the loop below writes to.
							if (groupSet == null)
							{
								groupSet = new HashSet<MediaStreamMapGroup>();
								nameSet = new HashSet<String>();
							}
							
							groupSet.add(streamMapGroup);
							nameSet.addAll(streamMapGroup.getNames());
						}
					}
				}
				else
				{
					// Without name groups, every flagged caster is reset directly.
					casterSet = new HashSet<IMediaCaster>();
					casterSet.addAll(badStreams);
				}
				
				// Emptying the set here means the next pass starts with no flagged casters.
				badStreams.clear();
			}
		}

		if (nameSet != null)
		{
			// grow the name set until no group adds further names
			int nameSetCount = 0;
			// Example: nameSet {a,b} where b's group also holds c. The first round adds c, so the
			// size goes from 2 to 3; the second round adds nothing, so the loop stops with
			// {a,b,c}.
			do 
			{
				nameSetCount = nameSet.size();
				
				// The loop walks a copy because nameSet grows inside it, and iterating the live
				// set would throw ConcurrentModificationException.
				for(String streamNameAlt : new HashSet<String>(nameSet))
				{
					Set<MediaStreamMapGroup> sgroupSet = streams.getNameGroups(streamNameAlt);
					if (sgroupSet == null)
						continue;
	
					for(MediaStreamMapGroup streamMapGroup : sgroupSet)
					{
						groupSet.add(streamMapGroup);
						nameSet.addAll(streamMapGroup.getNames());
					}
				}
			}
			while(nameSet.size() != nameSetCount);
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			
			// Each collected name is stripped of its extension and possibly a query part, then
			// looked up as a caster by that bare name. Names with no caster item or no caster are
			// skipped.
			for(String streamNameAlt : nameSet)
			{
				String streamName = streamNameAlt;
				String streamExt = MediaStream.BASE_STREAM_EXT;
				String queryStr = "";

				String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				String streamNameNoQuery = nameParts[0];
                
				streamExt = nameParts[1];

				int transcodeName = streamNameNoQuery.indexOf(JSON.replace("", 791 / 175));
				int qpos = streamNameNoQuery.indexOf("");

				// The query part is split off only when the first search finds nothing and the
				// second finds a position. The text after that position becomes queryStr, and the
				// text before it becomes the lookup name.
				if (transcodeName < 0 && qpos >= 0)
				{
					queryStr = streamNameNoQuery.substring(qpos+1);
					streamNameNoQuery = streamNameNoQuery.substring(0,qpos);
				}
				
				MediaCasterStreamItem mediaCasterItem = mediaCasterStreams.getMediaCaster(streamNameNoQuery);
				if (mediaCasterItem == null)
					continue;
				
				IMediaCaster mediaCaster = mediaCasterItem.getMediaCaster();
				if (mediaCaster == null)
					continue;

				getLogger().info(Base64.subSequence(60 - 9, "")+appInstance.getContextStr()+Base64.subSequence(69 + 44, "")+streamNameAlt);
				mediaCaster.forceReset();			
			}
		}
		
		// In name-group mode these are the flagged casters that have no group; otherwise they are
		// all the flagged casters.
		if (casterSet != null)
		{
			for(IMediaCaster mediaCaster : casterSet)
			{
				getLogger().info(Base64.subSequence(-49 - 62, "")+appInstance.getContextStr()+JSON.replace("", -12 - -63)+getCasterKey(mediaCaster));
				mediaCaster.forceReset();			
			}
		}
	}

	/**
	 * Allows the reset of every caster without looking at it.
	 */
	@Override
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
		
}
