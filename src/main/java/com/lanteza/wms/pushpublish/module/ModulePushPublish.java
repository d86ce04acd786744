/*
 * Watches the application's published streams on a background thread and keeps push-publish
 * sessions for each one in step with a map file that lists targets per stream. On each pass,
 * checkPublishStreams compares the live publish streams with the runningStreams snapshot and
 * builds a changeset; processChanges then calls start, restart or stop for each entry, and
 * startSessions creates sessions from profile-named implementation classes. getMap reparses the
 * map file whenever its modification time changes, and loadMapFile turns it into per-stream alias
 * data plus adaptive groups and redundancy pairs. After each stream check, updatePlaylists builds
 * group playlists from the running sessions and hands the changed ones to the virtual host's
 * handler pool. watcherLock serialises watcher passes with session start and stop, streamsLock
 * guards runningStreams, and publishStopTimes records recent stops so that a quick republish waits
 * out the rest of stopWaitMs.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTP;
import com.lanteza.wms.pushpublish.protocol.rtp.PushPublishRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Module lifecycle: onAppStart loads properties and starts the watcher thread, and onAppStop
 * clears the running flags and then stops every session still open.
 */
public class ModulePushPublish extends ModuleBase
{
	/**
	 * Used as the logger key for the WMSLoggerFactory calls in map loading and playlist building.
	 */
	public static final Class<ModulePushPublish> CLASS = ModulePushPublish.class;	
	public static final String CLASSNAME = "";
	
	/**
	 * Change codes stored in ChangeStream.type. checkPublishStreams picks at most one per stream,
	 * and processChanges turns NEWSTREAM into a start, codes 2, 4, 5 and 6 into a restart, and 3
	 * into a stop.
	 */
	public static final int CHANGETYPE_UNKOWN = 0;
	public static final int CHANGETYPE_NEWSTREAM = 1;
	public static final int CHANGETYPE_IMEDIASTREAMCHANGE = 2;
	public static final int CHANGETYPE_STREAMNOLONGEREXISTS = 3;
	public static final int CHANGETYPE_ISMEDIACASTERCHANGE = 4;
	public static final int CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE = 5;
	public static final int CHANGETYPE_MEDIACASTERRUNNINGINDEX = 6;
	
	public static final String DESTINATION_SERVER_PLACEHOLDER = "";
	
	/**
	 * When a stream's sessions were last stopped. startPublishSession uses it to delay reconnects,
	 * and entries older than stopWaitMs are pruned on every insert or removal.
	 */
	class PublishStopTime
	{
		private String streamName = null;
		private long stopTime = -1;
	}
	
	/**
	 * Snapshot of a stream as last acted on, together with the sessions created for it.
	 * checkPublishStreams compares each new observation against these fields to decide whether
	 * anything changed.
	 */
	class RunningStream
	{
		private String streamName = null;
		private IMediaStream stream = null;
		private boolean hasMediaCaster = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterRunningIndex = -1;
		/**
		 * True once startSessions has run for this snapshot; both playlist session collectors skip
		 * streams where it is false.
		 */
		private boolean started = false;
		/**
		 * Filled by startSessions and walked by stopSessions; only restartPublishSession clears
		 * it, while stop and shutdown drop the whole item.
		 */
		private List<IPushPublishSession> sessions = new ArrayList<IPushPublishSession>();
	}

	/**
	 * Running flag and running index, read together under the caster's lock. A null reference in
	 * place of an instance means the stream has no media caster.
	 */
	class MediaCasterInfo
	{
		private boolean isRunning = false;
		private long runningIndex = -1;
	}
		
	/**
	 * One pending action for a stream name. hasInfo records whether the caster fields carry real
	 * values, so that processChanges can rebuild a MediaCasterInfo or pass null.
	 */
	class ChangeStream
	{
		private int type = 0;
		private String name = null;
		private IMediaStream stream = null;
		private boolean hasInfo = false;
		private boolean mediaCasterRunning = false;
		private long mediaCasterRunningIndex = -1;
		
		public ChangeStream(int type, String name, IMediaStream stream, boolean hasInfo, boolean running, long runningIndex)
		{
			this.type = type;
			this.name = name;
			this.stream = stream;
			this.hasInfo = hasInfo;
			this.mediaCasterRunning = running;
			this.mediaCasterRunningIndex = runningIndex;
		}

		/**
		 * hasInfo follows whether info was given; without it the running fields keep their
		 * defaults of false and -1.
		 */
		public ChangeStream(int type, String name, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
		{
			this.type = type;
			this.name = name;
			this.stream = stream;
			this.hasInfo = (mediaCasterInfo != null);
			if (mediaCasterInfo != null)
			{
				this.mediaCasterRunning = mediaCasterInfo.isRunning;
				this.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
			}
		}

		public ChangeStream(int type)
		{
			this.type = type;
		}

		/**
		 * Used for streams that have disappeared, so stream stays null and no caster info is
		 * carried.
		 */
		public ChangeStream(int type, String name)
		{
			this.type = type;
			this.name = name;
		}
	}
	
	/**
	 * Stored in PushPublishMap under its id. playlist caches the last generated playlist, so
	 * getRedundancySessions queues an upload only when the text changes.
	 */
	class RedundancyPair
	{
		private String id = null;
		private String name = null;
		private String playlist = null;
		private List<String> members = new ArrayList<String>();
	}
	
	/**
	 * Stored under a key made of the group name and its rendition and playlist settings. members
	 * holds the member names built in loadMapFile, and playlist, playlist1 and playlist2 cache the
	 * last queued playlists so that unchanged ones are not resent.
	 */
	class AdaptiveGroup
	{
		private String key = null;
		private String name = null;
		private String playlist = null;
		private String playlist1 = null;
		private String playlist2 = null;
		private List<String> members = new ArrayList<String>();
	}
	
	/**
	 * Parsed form of the map file. streamMaps can hold several alias maps for one stream name, one
	 * per target, and startSessions creates one session for each.
	 */
	class PushPublishMap
	{
		private MultiMap<String, HashMap<String,String>> streamMaps = new MultiMap<String, HashMap<String,String>>();
		private Map<String, AdaptiveGroup> adaptiveGroups = new HashMap<String, AdaptiveGroup>();
		private Map<String, RedundancyPair> redundancyPairs = new HashMap<String, RedundancyPair>();		
	}
	
	/**
	 * Polling thread. It wakes every watcherSleepMs and, once more than watcherIntervalMs has
	 * passed since the previous pass ended, runs a stream check and then a playlist update.
	 */
	class StreamWatcher extends Thread
	{
		private boolean running = true;
		private long lastRunTime = -1;
		public void run()
		{
			do
			{			
				long now = System.currentTimeMillis();
				// A negative lastRunTime makes the first loop run at once. After that, with the
				// defaults of 250 and 1000, the wake at exactly 1000 ms fails the strict test, so
				// passes land roughly 1250 ms apart.
				if (lastRunTime < 0 || (now - lastRunTime) > watcherIntervalMs)
				{
					boolean isTimedOut = lastRunTime >= 0;
					lastRunTime = now;
					
					// Each step takes watcherLock on its own, so public start and stop calls can
					// run between the stream check and the playlist update. An exception in one
					// step is logged and does not skip the other step.
					synchronized(watcherLock)
					{
						try
						{
							checkPublishStreams();
						}
						catch (Exception e)
						{
							getLogger().error(JSON.replace("", 7 + 19), e);
						}
					}
					
					synchronized(watcherLock)
					{
						try
						{
							updatePlaylists();
						}
						catch (Exception e)
						{
							getLogger().error(JSON.replace("", 933 / 208), e);
						}
					}

					// Set again after the work so that the interval is measured from the end of
					// the pass, not from its start.
					lastRunTime = System.currentTimeMillis();
				}
				
				// Checked before sleeping so that a stop seen during the pass exits without
				// another wait; the loop condition catches a stop that arrives while sleeping.
				if (!running)
					break;
				
				try
				{
					// Interruption is swallowed, so the loop ends only through the running flag.
					sleep(watcherSleepMs);
				}
				catch (Exception e)
				{
				}
			}
			while(this.running);
		}
	}
	
	private IApplicationInstance appInstance = null;
	
	private int watcherSleepMs = 250;
	/**
	 * Minimum gap between watcher passes, in milliseconds.
	 */
	private int watcherIntervalMs = 1000;
	
	private StreamWatcher streamWatcher = null;
	private Map<String, RunningStream> runningStreams = new HashMap<String, RunningStream>();
	/**
	 * Window in milliseconds that counts as a quick republish. startPublishSession delays the
	 * reconnect by what is left of it, restarts pass the whole value, and stop times older than
	 * this are pruned. A property can override it.
	 */
	private int stopWaitMs = 3000;
	private Map<String, PublishStopTime> publishStopTimes = new HashMap<String, PublishStopTime>();
	
	/**
	 * Default map file path. loadProperties may replace it from a property and then expands
	 * variables in it.
	 */
	private String mapFilePath = Base64.subSequence(11 * 41, "");
	private boolean debugLogging = false;
	
	/**
	 * Current parsed map. getMap replaces it as a whole when the file changes, and the playlist
	 * update reads its groups and pairs.
	 */
	private PushPublishMap pushPublishMap = new PushPublishMap();
	/**
	 * Starts at -1 so that the first getMap call with an existing file always loads it, since
	 * lastModified of an existing file is never negative.
	 */
	private long mapFileModified = -1;
	
	/**
	 * Module-wide shutdown flag, cleared under watcherLock in onAppStop. checkPublishStreams and
	 * processChanges stop iterating once it is false.
	 */
	private boolean running = true;
	/**
	 * Serialises watcher passes with session start, restart and stop. Wherever both locks are
	 * held, this one is taken before streamsLock.
	 */
	private Object watcherLock = new Object();
	/**
	 * Guards the runningStreams map; the RTSP describe handler takes only this lock.
	 */
	private Object streamsLock = new Object();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		// Properties must be loaded before the thread starts, because the watcher's work reads the
		// map path, the stop wait and the logging flag.
		loadProperties();
	
		streamWatcher = new StreamWatcher();
		// A daemon thread does not keep the JVM alive. Its name carries the URL-encoded
		// application context, which tells watchers of different applications apart.
		streamWatcher.setDaemon(true);
		streamWatcher.setName(Base64.subSequence(20 + 126, "") + URLUtils.encodeValue(appInstance.getContextStr()));
		streamWatcher.start();
	}

	public void onAppStop(IApplicationInstance appInstance)
	{			
		// Taking watcherLock waits for the watcher step in progress to finish. Later steps then
		// see running as false and stop early.
		synchronized(watcherLock)
		{
			running = false;
		}
		
		if (streamWatcher != null)
			streamWatcher.running = false;
		streamWatcher = null;
	
		// The thread's own flag ends its loop at its next check, and shutdownAllStreams then stops
		// every session that is left.
		shutdownAllStreams();
	}

	/**
	 * Loads the module properties.
	 */
	private final void loadProperties()
	{
		WMSProperties props = appInstance.getProperties();

		// Two property keys control debug logging. The second is read with the first result as its
		// default, so it wins when both are set.
		debugLogging = props.getPropertyBoolean(JSON.replace("", -9 - -48), debugLogging);	
		debugLogging = props.getPropertyBoolean(Base64.subSequence(798 / 131, ""), debugLogging);	
		
		// Each property falls back to the field's current value when it is absent.
		stopWaitMs = props.getPropertyInt(JSON.replace("", -23 - -39), stopWaitMs);
		
		mapFilePath = props.getPropertyStr(Base64.subSequence(21 - 43, ""), mapFilePath);
		
		Map<String, String> envProp = new HashMap<String, String>();
		envProp.put(Base64.subSequence(61 * 61, ""), appInstance.getVHost().getName());
		envProp.put(Base64.subSequence(-10 - 55, ""), appInstance.getVHost().getHomePath());
		envProp.put(Base64.subSequence(27 * 59, ""), appInstance.getApplication().getName());
		envProp.put(Base64.subSequence(1194 / 246, ""), appInstance.getName());
		
		// Variables in the path are expanded from a map holding the virtual host name, its home
		// path, the application name and the instance name, so one path setting can resolve to a
		// different file per application instance.
		mapFilePath = SystemUtils.expandEnvironmentVariables(mapFilePath, envProp);
	}
	
	/**
	 * Used on stream names and on each name and value parsed from alias data, after trimming
	 * surrounding whitespace.
	 */
	private final String unquote(String s)
	{
		s = s.trim();
		if (s.startsWith(""))
			s = s.substring(1, s.length());
		if (s.endsWith(""))
			s = s.substring(0, s.length()-1);
		return s;
	}
	
	/**
	 * @param alias
	 * @return HashMap of alias data
	 */
	public HashMap<String,String> parseAlias(String alias)
	{
		// Stays null unless the trimmed input passes the opening check, so callers get null for
		// input that is not in the expected form.
		HashMap<String,String> aData = null;
		
		String data = alias.trim();
		if (data.startsWith(""))
		{
			// The do/while(false) runs its body exactly once.
			do
			{
				data = data.trim();
				aData = new HashMap<String,String>();
				
				if (data.startsWith(""))
					data = data.substring(1);
				if (data.endsWith(""))
					data = data.substring(0, data.length()-1);
					
				// Each non-empty item is split at the first occurrence of the separator into a
				// name and a value, and both are unquoted. Items without the separator are
				// ignored, and a later duplicate name overwrites an earlier one.
				String[] vitems = data.split("");
				for(int j=0; j<vitems.length; j++)
				{
					String vitem = vitems[j].trim();
					if (vitem.length() > 0)
					{
						int eqPos = vitem.indexOf("");
						if (eqPos >= 0)
						{
							String vname = vitem.substring(0, eqPos);
							String vvalue = vitem.substring(eqPos+1);
							
							vname = unquote(vname);
							vvalue = unquote(vvalue);
													
							aData.put(vname, vvalue);
						}
					}
				}
			}
			while(false);
		}
		
		return aData;
	}
	
    public PushPublishMap loadMapFile(String mapFilePath)
    {
    	// Builds a fresh map rather than changing the current one, so getMap can swap it in whole.
    	// A missing file yields an empty map, and after a read error whatever was parsed up to
    	// that point is returned.
    	PushPublishMap pushPublishMap = new PushPublishMap();
    	
    	try
		{
        	BufferedReader br = null;
    
    		try
    		{
    			File mapFile = new File(mapFilePath);
    			if (mapFile.exists())
    			{
    				br = new BufferedReader(new FileReader(mapFile));
    		
    				String line;
    				while ((line = br.readLine()) != null)
    				{
    					line = line.trim();
    					
    					// comment
    					if (line.startsWith("") || line.length() == 0)
    						continue;
    					
    					// get the stream name
    					int sepPos = line.indexOf("");
    					// Lines without the separator are skipped without logging.
    					if (sepPos >= 0)
    					{
    						// The text before the first separator is the unquoted stream name, and
    						// everything after it is alias data.
    						String streamName = unquote(line.substring(0, sepPos));  
    						String aliases = line.substring(sepPos+1).trim();
    	
    						if (streamName != null && aliases != null)
    						{						
    							HashMap<String, String> aliasData = parseAlias(aliases);
    							// An index taken from the virtual host's push-publish context is
    							// stored in the alias data under its own key, so each parsed line
    							// carries its own index.
    							int mapIndex = appInstance.getVHost().getPushPublishContext().getNextMapIndex();
    							aliasData.put(JSON.replace("", 78 + 97), ""+mapIndex);
    							  							
    							String sourceStream = PushPublishUtils.getMapString(aliasData, Base64.subSequence(56 - 62, ""));
    							if (sourceStream != null)
    								sourceStream = sourceStream.trim();
    							
    							// Set only when the redundancy setting equals its
    							// redundant-adaptive value, and it causes this line to be stored
    							// twice further down.
    							boolean isRedundantAdaptive = false;
    							
    							String adaptiveGroupName = PushPublishUtils.getMapString(aliasData, Base64.subSequence(831 / 161, ""));
    							String redundantId = PushPublishUtils.getMapString(aliasData, JSON.replace("", 289 / 84));
    							
    							// Group and pair bookkeeping happens only for lines that name an
    							// adaptive group or a redundancy setting; other lines go straight
    							// into streamMaps.
    							if (adaptiveGroupName != null || redundantId != null)
    							{
    								String destStreamName = PushPublishUtils.getMapString(aliasData, JSON.replace("", 1176 / 228));
    								if (destStreamName != null)
    									destStreamName = destStreamName.trim();
    								
    								String destServer = PushPublishUtils.getMapString(aliasData, JSON.replace("", 550 / 174));
    								if (destServer != null)
    								{
    									destServer = destServer.trim();
    									// A blank server is treated as absent, so member names do
    									// not gain an empty server part.
    									if (destServer.length() <= 0)
    										destServer = null;
    								}
    							
    								boolean isAdaptiveGroup = false;
    		
    								// An explicit redundancy setting decides both flags. Without
    								// it, only the adaptive-group flag can be set, based on a
    								// prefix test of another setting's lower-cased value.
    								if (redundantId != null)
    								{
    									redundantId = redundantId.toLowerCase(Locale.ENGLISH).trim();
    									isRedundantAdaptive = redundantId.equals(JSON.replace("", 16 + 15));
    									isAdaptiveGroup = redundantId.equals(Base64.subSequence(1012 / 199, ""));
    								}
    								else
    								{
    									String systemItem = PushPublishUtils.getMapString(aliasData, Base64.subSequence(59 * 5, ""));
    									if (systemItem != null)
    									{
    										systemItem = systemItem.toLowerCase(Locale.ENGLISH).trim();
    										isAdaptiveGroup = systemItem.startsWith("") || systemItem.startsWith("");
    									}
    								}
    							
    								// Chosen by the adaptive-group flag and used as the suffix of
    								// non-redundant member names.
    								String destMode = isAdaptiveGroup ? "" : "";
    							
    								String rendition = PushPublishUtils.getMapString(aliasData, JSON.replace("", 50 - 5));
    								if (rendition != null)
    									rendition = rendition.trim();
    							
    								// Rendition comes from one key, falling back to a second. A
    								// blank value counts as missing and a fixed default is used
    								// last, so the value is never null when the group key is
    								// built.
    								String adaptiveRendition = PushPublishUtils.getMapString(aliasData, JSON.replace("", 180 / 43));
    								if (adaptiveRendition == null)
    									adaptiveRendition = PushPublishUtils.getMapString(aliasData, Base64.subSequence(224 / 42, ""));
    								if (adaptiveRendition != null)
    								{
    									adaptiveRendition = adaptiveRendition.trim();
    									if (adaptiveRendition.length() <= 0)
    										adaptiveRendition = null;
    								}
    								if (adaptiveRendition == null)
    									adaptiveRendition = JSON.replace("", 63 * 31);

    								String adaptivePlaylist = PushPublishUtils.getMapString(aliasData, JSON.replace("", 47 - -61));
    								if (adaptivePlaylist != null)
    								{
    									adaptivePlaylist = adaptivePlaylist.trim();
    									if (adaptivePlaylist.length() <= 0)
    										adaptivePlaylist = null;
    								}
    							
    								if (adaptiveGroupName != null)
    								{
    									String agNames = adaptiveGroupName.trim();
    									if (agNames.length() > 0)
    									{
    										// The group setting may list several group names, and
    										// each name creates or joins its own AdaptiveGroup.
    										String[] agItems = agNames.split("");
    										for(int i=0; i<agItems.length; i++)
    										{
    											String agItem = agItems[i].trim();
    											if (agItem.length()>0)
    											{
    												// The key joins the group name, both rendition
    												// settings and the playlist setting, so one group
    												// name used with different settings forms separate
    												// groups. Null settings take part as the text null.
    												String key = agItem+""+adaptiveRendition+""+rendition+""+adaptivePlaylist;
    										
    												AdaptiveGroup adaptiveGroup = pushPublishMap.adaptiveGroups.get(key);
    												if (adaptiveGroup == null)
    												{
    													adaptiveGroup = new AdaptiveGroup();
    													adaptiveGroup.key = key;
    													adaptiveGroup.name = agItem;
    													pushPublishMap.adaptiveGroups.put(key, adaptiveGroup);
    												}
    										
    												String memberItem = null;
    												String memberItem2 = null;

    												// A redundant line adds two member names with
    												// different fixed suffixes, while other lines add
    												// one name ending in destMode. Each is built from
    												// the destination stream and the optional server,
    												// and must match the names running sessions report,
    												// because the playlist step looks sessions up by key
    												// plus member name.
    												if (isRedundantAdaptive)
    												{
    													memberItem = destStreamName+(destServer != null ? ""+destServer : "")+""+JSON.replace("", 49 * 21);
    													memberItem2 = destStreamName+(destServer != null ? ""+destServer : "")+""+JSON.replace("", 55 * 31);  
    												}
    												else
    												{
    													memberItem = destStreamName+(destServer != null ? ""+destServer : "")+""+destMode;
    												}
    										
    												adaptiveGroup.members.add(memberItem);
    												if (isRedundantAdaptive)
    													adaptiveGroup.members.add(memberItem2);
    											}
    										}
    									}
    								}
    	
    								if (isRedundantAdaptive)
    								{
    									String pairName = destStreamName+Base64.subSequence(26 - 14, "");
    									// The id joins a fixed prefix with the stream,
    									// destination, source, rendition and playlist settings, so
    									// repeated lines with the same settings reuse one pair.
    									String providerId = JSON.replace("", 46 + 77) + streamName + "" + destStreamName + "" + sourceStream + "" + adaptiveRendition + "" + rendition + "" + adaptivePlaylist;

    									RedundancyPair pp = pushPublishMap.redundancyPairs.get(providerId);
    									if (pp == null)
    									{
    										pp = new RedundancyPair();
    										pp.id = providerId;
    										pp.name = pairName;
    										pushPublishMap.redundancyPairs.put(providerId, pp);
    									}
    								}
    							}
	    								
    							/**
    							 * If it is a redundant pair, split the listing into two copies.
    							 **/
	   							if (isRedundantAdaptive)
	   							{
	        						// main
	   								HashMap<String, String> splitData1 = aliasData;

	        						// dup
	   								HashMap<String, String> splitData2 = new HashMap<String,String>();
	        						// splitData1 is aliasData itself, so the copy has to be taken
	        						// before the first put to keep it unaffected by that change.
	        						splitData2.putAll(aliasData);
	        	
	        						splitData1.put(Base64.subSequence(121 - 95, ""), "");
	        						splitData2.put(Base64.subSequence(115 + 88, ""), "");			
	        	
	        						// streamMaps is a multimap, so both copies are kept under the
	        						// same stream name and each gets its own session.
	        						pushPublishMap.streamMaps.put(streamName, splitData1);
    
    								if (debugLogging)
    	        					{
    		        					String logString = PushPublishUtils.getMapString(splitData1, JSON.replace("", 30 - -44));
    	        						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(101 + 52, "") + streamName + " " + (logString == null ? streamName : logString) + JSON.replace("", 1053 / 158) + appInstance.getContextStr());
    	        					}
	        						
	        						pushPublishMap.streamMaps.put(streamName, splitData2);
    	        					           								
    	        					if (debugLogging)
       	        					{
       		        					String logString = PushPublishUtils.getMapString(splitData2, JSON.replace("", 59 * 5));
       	        						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(86 + 113, "") + streamName + " " + (logString == null ? streamName : logString) + JSON.replace("", 56 - 32) + appInstance.getContextStr());
       	        					}
       							}
    							else
    							{		
    								// A stream name that appears on several lines collects several
    								// alias maps, and each becomes its own session.
    								pushPublishMap.streamMaps.put(streamName, aliasData);
    								
    								if (debugLogging)
    	        					{
    		        					String logString = PushPublishUtils.getMapString(aliasData, JSON.replace("", 108 + 56));
    	        						WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 38 - 8) + streamName + " " + sourceStream + " " + (logString == null ? streamName : logString) + Base64.subSequence(725 / 178, "") + appInstance.getContextStr());
    	        					}
    							}
    		    			}
    		    			else
    		    				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(53 * 53, "") + aliases);
    		    		}
    				}
    				
    				// Closes the reader on the normal path and nulls it, so the cleanup block
    				// below does nothing.
    				br.close();
    				br = null;
    		    }
				
				if (debugLogging)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 26 - 22) + mapFilePath + Base64.subSequence(120 + 5, "") + appInstance.getContextStr());
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(449 / 135, ""), e);
    		}
    		
    		try
    		{
    			// Closes the reader if an exception left it open; a failure to close is only
    			// logged.
    			if (br != null)
    			{
    				br.close();
    				br = null;
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 652 / 98), e);
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 422 / 80) + mapFilePath + Base64.subSequence(61 - -32, ""), e);
		}
		    
    	return pushPublishMap;
    }

    public PushPublishMap getMap(String streamName)
    {
    	File mapFile = new File(mapFilePath);
    	// Reloads only when the file exists and its modification time differs from the last load.
    	// If the file is deleted, the last parsed map stays in use.
    	if (mapFile.exists())
    	{
    		if (mapFile.lastModified() != mapFileModified)
    		{
	    		this.pushPublishMap = loadMapFile(mapFilePath);	
	    		mapFileModified = mapFile.lastModified();
    		}
    	}
    	
    	return this.pushPublishMap;
    }
    
	private final void addPublishStopTime(String streamName, long stopTime)
	{
		// A newer stop for the same stream replaces the older one. Each insert also prunes entries
		// more than stopWaitMs older than this stop time, so streams that never return do not pile
		// up.
		PublishStopTime pst = new PublishStopTime();
		pst.streamName = streamName;
		pst.stopTime = stopTime;
		synchronized(publishStopTimes)
		{
			publishStopTimes.put(streamName, pst);
			removeExpiredStopTimes(stopTime);
		}
	}
	
	private final PublishStopTime removePublishStopTime(String streamName)
	{
		PublishStopTime pst = null;
		
		synchronized(publishStopTimes)
		{
			// Removing the entry means one stop time can shorten the wait for at most one later
			// start.
			pst = publishStopTimes.remove(streamName);
			removeExpiredStopTimes(System.currentTimeMillis());
		}
		
		return pst;
	}
	
	private final void removeExpiredStopTimes(long now)
	{
		// Example: with stopWaitMs at 3000, an entry stopped at time 10000 is dropped once now
		// passes 13000. Callers already hold this monitor, and Java allows a thread to re-enter a
		// monitor it holds.
		synchronized(publishStopTimes)
		{
			Iterator<Map.Entry<String, PublishStopTime>> itEntries = publishStopTimes.entrySet().iterator();
			while (itEntries.hasNext())
			{
				Map.Entry<String, PublishStopTime> pstEntry = itEntries.next();
				PublishStopTime pst = pstEntry.getValue();
				if ((now - pst.stopTime) > stopWaitMs)
					itEntries.remove();
			}
		}
	}
		
	public MediaCasterInfo getMediaCasterInfo(IApplicationInstance appInstance, String streamName)
	{
		// Returns null when the stream has no media caster. Otherwise both values are read under
		// the caster's own lock so that they describe one state. An exception is logged and yields
		// null, which callers treat as no caster.
		MediaCasterInfo mediaCasterInfo = null;
		
		try
		{
		    if (appInstance.getStreams() != null)
		    {
			    MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			    if (mediaCasterStreams != null)
			    {
			    	MediaCasterStreamItem mediaCasterItem = mediaCasterStreams.getMediaCaster(streamName);
			    	if (mediaCasterItem != null)
			    	{
			    		IMediaCaster mediaCaster = mediaCasterItem.getMediaCaster();		
			    		if (mediaCaster != null)
			    		{
			    			mediaCasterInfo = new MediaCasterInfo();
			    			synchronized(mediaCaster.getLock())
			    			{
				                mediaCasterInfo.isRunning = mediaCaster.isStreamIsRunning();
				                mediaCasterInfo.runningIndex = mediaCaster.getStreamRunningIndex();
			    			}
			    		}
			    	}
			    }
			}
		}
	    catch(Exception e)
	    {
	    	getLogger().error(Base64.subSequence(39 * 13, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(669 / 203, ""), e);
	    }
		
	    return mediaCasterInfo;
	}
	
	private final void checkPublishStreams()
	{
		// Starts from a copy of the running names and removes each one as it is matched against a
		// live stream; whatever remains at the end has vanished and is queued for stopping.
		List<String> oldStreamNames = new ArrayList<String>();
		synchronized(streamsLock)
		{
			oldStreamNames.addAll(runningStreams.keySet());
		}
				
		Map<String, ChangeStream> changeset = new HashMap<String, ChangeStream>();
		MediaStreamMap streams = appInstance.getStreams();
		
		// During shutdown the live scan is skipped and every known stream ends up queued for
		// stopping, but processChanges also checks running and acts on none of them;
		// shutdownAllStreams handles them instead.
		if (running)
		{
			List<String> publishStreamNames = streams.getPublishStreamNames();
			if (publishStreamNames != null && !publishStreamNames.isEmpty())
			{
				Iterator<String> itStreamNames = publishStreamNames.iterator();
				while(itStreamNames.hasNext())
				{
					if (!running)
						break;
					
					String streamName = itStreamNames.next();
			   
					IMediaStream stream = streams.getStream(streamName);
					// A name whose stream object is gone is skipped. Because it was not removed
					// from oldStreamNames, it is queued for stopping if it was running.
					if (stream == null)
						continue;
		         
					// Read once per stream, and the same values are carried through to the start
					// or restart call.
					MediaCasterInfo mediaCasterInfo = getMediaCasterInfo(appInstance, streamName);
					
					ChangeStream changeStream = null;
					
					// List.remove returns true only for a name that is already running, so it
					// doubles as the new-stream test.
					if (!oldStreamNames.remove(streamName))
					{
						changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
					}
					else
					{
						RunningStream oldStream = null;
		            	
						synchronized(streamsLock)
		            	{
		            		oldStream = runningStreams.get(streamName);
		            	}
		            	
					    // Reached only if runningStreams changed after the key copy was taken. The
					    // stream is then treated as new and a warning is logged.
					    if (oldStream == null)
					    {
					    	getLogger().warn(Base64.subSequence(-30 - -26, "")+appInstance.getContextStr()+Base64.subSequence(46 + 52, "")+streamName);
					    	changeStream = new ChangeStream(CHANGETYPE_NEWSTREAM, streamName, stream, mediaCasterInfo);
		            	}
					    else if (oldStream.stream != stream)
						{
							changeStream = new ChangeStream(CHANGETYPE_IMEDIASTREAMCHANGE, streamName, stream, mediaCasterInfo);
						}
					    else if (oldStream.hasMediaCaster != (mediaCasterInfo != null))
						{
							changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERCHANGE, streamName, stream, mediaCasterInfo);
						}
					    else
					    {
					    	if (mediaCasterInfo != null)
					    	{		    	
					    		if (oldStream.mediaCasterRunning != mediaCasterInfo.isRunning)
					    		{
		            				changeStream = new ChangeStream(CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE, streamName, stream, mediaCasterInfo);
					    		}
		            			else if (oldStream.mediaCasterRunningIndex != mediaCasterInfo.runningIndex)
		            			{
		            				changeStream = new ChangeStream(CHANGETYPE_MEDIACASTERRUNNINGINDEX, streamName, stream, mediaCasterInfo);
		            			}
		            		}
					    }
					}

					if (changeStream != null)
						changeset.put(streamName, changeStream);
				}
			}
		}
		
		for(String streamName : oldStreamNames)
		{
			ChangeStream cs = new ChangeStream(CHANGETYPE_STREAMNOLONGEREXISTS, streamName);
			changeset.put(streamName, cs);
		}
		
		// An empty changeset skips processing entirely.
		if (changeset.size() > 0)
		{
			processChanges(changeset);
		}
	}
	
	private final void stopSessions(String streamName, IMediaStream stream, RunningStream item)
	{
		try
		{
			// For each session, the implementation is disconnected, the session is unregistered
			// from the application, and then listeners are notified. A disconnect failure is
			// logged, and the session is still removed and notified. Any other failure ends the
			// loop for the remaining sessions. The list itself is not cleared here.
			for(IPushPublishSession session : item.sessions)
			{		
				IPushPublish impl = session.getPushPublishImpl();

				getLogger().info(JSON.replace("", 96 + 120)+appInstance.getContextStr()+""+streamName+Base64.subSequence(29 - 11, "")+session.getContextStr());
				
				try
				{
					if (impl != null)
						impl.disconnect();
				}
				catch(Exception e)
				{
					getLogger().error(JSON.replace("", 649 / 149)+appInstance.getContextStr()+""+streamName+JSON.replace("", 952 / 237), e);
				}
				
				appInstance.removePushPublishSession(stream, session);
								
				notifySessionDestroy(streamName, stream, session);
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.subSequence(32 - 25, "")+appInstance.getContextStr()+""+streamName+JSON.replace("", 422 / 131), e);
		}
	}
	
	private final void startSessions(String streamName, IMediaStream stream, RunningStream item, int waitTime)
	{
		try
		{
			// Callers already hold watcherLock, and re-entering it also keeps the map reload
			// inside the lock.
			synchronized(watcherLock)
			{	
				PushPublishMap pushPublishMap = getMap(streamName);
				if (pushPublishMap == null)
				{
					return;
				}
	
				ArrayList<HashMap<String,String>> dataList = pushPublishMap.streamMaps.get(streamName);
				// No entry for this stream means nothing to publish, and the item keeps an empty
				// session list.
				if (dataList == null || dataList.isEmpty())
				{
					return;
				}
				
				PushPublishContext profileContext = appInstance.getVHost().getPushPublishContext();		
								
				Iterator<HashMap<String,String>> itDataList = dataList.iterator();
				while(itDataList.hasNext())
				{
					// Each alias map becomes at most one session: the profile named in it is
					// looked up, the profile's implementation class is built and initialised, and
					// a session is created, registered, announced and connected.
					HashMap<String,String> aliasData = itDataList.next();
	
					String profileName = PushPublishUtils.getMapString(aliasData, JSON.replace("", 53 * 39));
					if (profileName == null)
					{
						getLogger().warn(Base64.subSequence(183 / 57, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(592 / 136, ""));
						continue;
					}
						
					// The profile lookup uses the lower-cased name.
					HashMap<String,String> profileData = profileContext.getProfileData(profileName.toLowerCase(Locale.ENGLISH));
					if (profileData == null)
					{
						getLogger().warn(Base64.subSequence(1468 / 233, "")+appInstance.getContextStr()+""+streamName+JSON.replace("", 29 * 33)+profileName);
						continue;
					}
									
					String implClassName = PushPublishUtils.getMapString(profileData, JSON.replace("", 537 / 87));
					if (implClassName == null)
					{
						getLogger().warn(Base64.subSequence(-43 - -5, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(57 * 51, "")+profileName);
						continue;
					}
					
					IPushPublish impl = null;
					IPushPublishSession session = null;
					try
					{
						// Reflection requires a public no-argument constructor and a class that
						// implements IPushPublish. Any failure here, including one inside init or
						// session creation, is logged and the entry is skipped without registering
						// anything.
						impl = (IPushPublish)Class.forName(implClassName).newInstance();
						if (impl != null)
						{
							impl.init(appInstance, streamName, stream, profileData, aliasData, debugLogging);
							
							session = impl.createPushPublishSession();
							session.setStream(stream);
							session.setProfile(profileName);
							// Only a positive wait is passed on, so a start with no recent stop
							// leaves the implementation's own reconnect wait unchanged.
							if (waitTime > 0)
								impl.setReconnectWaitTime(waitTime);
						}
					}
					catch(Exception e)
					{
						getLogger().warn(JSON.replace("", 24 + 6)+appInstance.getContextStr()+""+streamName+Base64.subSequence(53 * 47, "")+implClassName+JSON.replace("", 340 / 55), e);
					}
					
					if (impl != null && session != null)
					{
						// The session is registered and listeners are notified before connect, so
						// a connect failure leaves it registered until the next stop or restart
						// removes it.
						item.sessions.add(session);
						appInstance.addPushPublishSession(session.getStream(), session);
			
						notifySessionCreate(streamName, stream, session);
						
						getLogger().info(Base64.subSequence(-28 - -16, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(77 - 3, "")+session.getContextStr());
						
						try
						{
							impl.connect();
						}
						catch(Exception e)
						{
							getLogger().warn(JSON.replace("", 118 - 113)+appInstance.getContextStr()+""+streamName+Base64.subSequence(57 * 13, ""), e);
						}
					}
				}	
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.replace("", 338 / 68)+appInstance.getContextStr()+""+streamName+JSON.replace("", 17 * 29), e);
		}
	}
	
	public void restartPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			// Reuses or creates the RunningStream and refreshes its snapshot with the new
			// observation, so the next watcher pass compares against it. Current sessions are
			// stopped and cleared, and new ones start only when there is no caster or the caster
			// is running.
			synchronized(watcherLock)
			{	
				RunningStream runStream = null;
            	
            	synchronized(streamsLock)
            	{
            		runStream = runningStreams.get(streamName);
            		if (runStream == null)
            		{
            			runStream = new RunningStream();
            			runningStreams.put(streamName, runStream);
            		}
            	}
	
            	runStream.streamName = streamName;
            	runStream.stream = stream;
            	runStream.hasMediaCaster = (mediaCasterInfo != null);
            	if (mediaCasterInfo != null)
            	{
            		runStream.mediaCasterRunning = mediaCasterInfo.isRunning;
            		runStream.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
            	}
            	else
            	{
            		runStream.hasMediaCaster = false;
            		runStream.mediaCasterRunning = false;
            		runStream.mediaCasterRunningIndex = -1;
            	}
            	
				if (runStream.sessions.size() > 0)
				{
					stopSessions(streamName, stream, runStream);
					runStream.sessions.clear();
					
					runStream.started = false;
				}
				
				// A caster that exists but is not running leaves the stream with no sessions; a
				// later change in its running flag triggers another restart, which starts them.
				if (!runStream.hasMediaCaster || runStream.mediaCasterRunning)
				{
					// Restarts pass the full stopWaitMs as the reconnect wait.
					startSessions(streamName, stream, runStream, stopWaitMs);
					runStream.started = true;
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.subSequence(98 + 69, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence(87 + 99, ""), e);
		}
	}
	
	public void startPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized(watcherLock)
			{	
				// Always replaces any RunningStream under this name with a new one.
				RunningStream runStream = new RunningStream();
		
				synchronized(streamsLock)
				{
					runningStreams.put(streamName, runStream);
				}
		
				runStream.streamName = streamName;
				runStream.stream = stream;
		  			
				runStream.hasMediaCaster = (mediaCasterInfo != null);
				if (mediaCasterInfo != null)
				{
					runStream.mediaCasterRunning = mediaCasterInfo.isRunning;
					runStream.mediaCasterRunningIndex = mediaCasterInfo.runningIndex;
				}
				else
				{
					runStream.hasMediaCaster = false;
					runStream.mediaCasterRunning = false;
					runStream.mediaCasterRunningIndex = -1;
				}
	
				int waitTime = 0;
				// If the stream stopped less than stopWaitMs ago, the wait is the remainder.
				// Example: with stopWaitMs at 3000 and a stop 1200 ms ago, the wait is 1800. An
				// older stop or none leaves 0, and no wait is set.
				PublishStopTime pst = removePublishStopTime(streamName);
				if (pst != null)
				{
					long now = System.currentTimeMillis();
					if ((now - pst.stopTime) < stopWaitMs)
						waitTime = (int)(stopWaitMs - (now - pst.stopTime));
				}
				
				if (!runStream.hasMediaCaster || runStream.mediaCasterRunning)
				{
					startSessions(streamName, stream, runStream, waitTime);
					runStream.started = true;
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.subSequence(-27 - 32, "")+appInstance.getContextStr()+""+streamName+JSON.replace("", 31 + 12), e);
		}
	}
	
	public void stopPublishSession(String streamName, IMediaStream stream, MediaCasterInfo mediaCasterInfo)
	{
		try
		{
			synchronized(watcherLock)
			{
				synchronized(streamsLock)
				{
					// The entry is removed first so the watcher no longer sees the stream. The
					// stop time is recorded for a quick restart, and sessions are stopped while
					// both locks are held. An unknown name does nothing.
					RunningStream runStream = runningStreams.remove(streamName);
			
					if (runStream != null)
					{
						addPublishStopTime(streamName, System.currentTimeMillis());

						stopSessions(streamName, stream, runStream);
						runStream.started = false;
					}
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.subSequence(63 * 37, "")+appInstance.getContextStr()+""+streamName+JSON.replace("", 25 + 126), e);
		}
	}
	
	public void shutdownAllStreams()
	{
		try
		{
			synchronized(watcherLock)
			{			
				synchronized(streamsLock)
				{
					// Stops every session of every running stream and empties the map without
					// recording stop times, so a later start does not wait.
					for(RunningStream item : runningStreams.values())
					{
						stopSessions(item.streamName, item.stream, item);
						item.started = false;
					}
					runningStreams.clear();
				}
			}
		}
		catch(Exception e)
		{
			getLogger().error(JSON.replace("", 485 / 79)+appInstance.getContextStr()+Base64.subSequence(33 + 65, ""), e);
		}
	}	

	class AdaptiveGroupPlaylistPush
	{
		/**
		 * One pending playlist upload: the session whose implementation sends it, the playlist
		 * text and the group name.
		 */
		IPushPublishSession session = null;
		String playlist = null;
		String name = null;
		
		public void updatePlaylist()
		{
			String status = null;
			
			try
			{
				// The implementation is cast to the adaptive-group interface, and the returned
				// status is logged. Any failure, including a failed cast, is only logged.
				IPushPublishHTTPAdaptiveGroup impl = (IPushPublishHTTPAdaptiveGroup)this.session.getPushPublishImpl();
				status = impl.sendAdaptiveGroupPlaylist(this.name, this.playlist);
				getLogger().info(JSON.replace("", 742 / 119)+appInstance.getContextStr()+""+this.name+JSON.replace("", 31 * 61)+status);
			}
			catch(Exception e)
			{
				getLogger().error(JSON.replace("", 2 + 85)+appInstance.getContextStr()+""+this.name+JSON.replace("", 439 / 64)+status, e);
			}
		}
	}
	
	/**
	 * Sends the queued uploads one after another on a pool thread, so network calls do not hold up
	 * the watcher.
	 */
	class AdaptiveGroupPlaylistPusher implements Runnable
	{
		List<AdaptiveGroupPlaylistPush> playlistPushes = null;
		
		public AdaptiveGroupPlaylistPusher(List<AdaptiveGroupPlaylistPush> playlistPushes)
		{
			this.playlistPushes = playlistPushes;
		}
		
		public void run()
		{
			for(AdaptiveGroupPlaylistPush playlistPush : this.playlistPushes) 
			{
				playlistPush.updatePlaylist();
			}
		}
	}
	
	private final void updatePlaylists()
	{
		Map<String, IPushPublishSession> rsessions = null;
		// Redundancy pairs go first because the group step needs their sessions, keyed by pair id,
		// to link each primary with its partner. rsessions stays null when there are no pairs.
		if (pushPublishMap.redundancyPairs.size() > 0)
			rsessions = getRedundancySessions();
		
		if (pushPublishMap.adaptiveGroups.size() > 0)
			updateAdaptiveGroupPlaylists(rsessions);
	}

	private final void updateAdaptiveGroupPlaylists(Map<String, IPushPublishSession> rsessions)
	{
		// For each group, this finds the running sessions of its members, sorts their
		// implementations into primary and backup lists, and asks the first running member's
		// implementation to build the playlist. Only playlists that differ from the cached copy
		// are queued.
		List<AdaptiveGroupPlaylistPush> playlistPushes = new ArrayList<AdaptiveGroupPlaylistPush>();
				
		if (pushPublishMap.adaptiveGroups.size() > 0)
		{
			Map<String, IPushPublishSession> asessions = getAdaptiveGroupSessions();
			if (asessions != null)
			{
				for(AdaptiveGroup adaptiveGroup : pushPublishMap.adaptiveGroups.values())
				{
					String key = adaptiveGroup.key;
					IPushPublishSession masterSession = null;
				
					List<List<IPushPublishHTTPAdaptiveGroup>> masterRedundancyEntries = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> groupEntries = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> redundantEntries1 = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
					List<List<IPushPublishHTTPAdaptiveGroup>> redundantEntries2 = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();

					List<IPushPublishHTTPAdaptiveGroup> redundantEntry1 = null;
					List<IPushPublishHTTPAdaptiveGroup> redundantEntry2 = null;
					
					// Set if any running member belongs to a redundancy pair; the members' entries
					// are then also collected for the combined redundancy playlist.
					Boolean isInRedundancyPair = false;
					
					// look for members that are in redundancy pairs
					for(String memberName : adaptiveGroup.members)
					{
						// Sessions are looked up by group key plus member name, the same
						// concatenation getAdaptiveGroupSessions builds. A member with no running
						// session is skipped.
						IPushPublishSession session = asessions.get(key+""+memberName);
						if (session == null)
							continue;
						
						IPushPublishHTTPAdaptiveGroup providerImpl = (IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl();
						// one member in a redundancy pair is enough, stop looking
						if (providerImpl.isInRedundancyPair())
						{
							isInRedundancyPair = true;
							break;
						}
					}
					
					for(String memberName : adaptiveGroup.members)
					{
						IPushPublishSession session = asessions.get(key+""+memberName);
						if (session == null)
							continue;
						
						IPushPublishHTTPAdaptiveGroup providerImpl = (IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl();
						
						IPushPublishHTTPAdaptiveGroup providerImpl1 = null;
						IPushPublishHTTPAdaptiveGroup providerImpl2 = null;

						if (providerImpl.isInRedundancyPair())
						{
							// skip paired backup providers
							if (providerImpl.isSendToBackupServer())
								continue;
							
							String id = providerImpl.getRedundancyPairId();
							// For a paired primary, the pair id must start with a marker. The
							// partner session is found under the id minus its first character, and
							// the two become the first and second providers. Ids without the
							// marker are logged and contribute no provider.
							if (id.startsWith(JSON.replace("", 9 - -42)))
							{
								IPushPublishSession mainSession = rsessions.get(""+id.substring(1));
								if (mainSession != null)
								{
									providerImpl2 = (IPushPublishHTTPAdaptiveGroup)mainSession.getPushPublishImpl();
									providerImpl1 = providerImpl;
								}
							}	
							else
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 88 - 70)+id);
						}
						else 
						{
							// Unpaired members go to the backup list when they send to a backup
							// server, and to the primary list otherwise.
							if (providerImpl.isSendToBackupServer())
								providerImpl2 = providerImpl;									
							else
								providerImpl1 = providerImpl;
						}
						
						// if one of the members of this group is redundant, add all entries
						if (isInRedundancyPair && providerImpl.supportsRedundancyPlaylists())
						{
							List<IPushPublishHTTPAdaptiveGroup> newRedundantEntry = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
							if (providerImpl1 != null)
								newRedundantEntry.add(providerImpl1);
							if (providerImpl2 != null)
								newRedundantEntry.add(providerImpl2);
							masterRedundancyEntries.add(newRedundantEntry);
						}
						
						if (providerImpl1 != null)
						{
							// All primary providers share one list and all backup providers share
							// another. Each list is added to groupEntries the first time it gets a
							// member, so groupEntries holds at most two lists.
							if (redundantEntry1 == null)
							{
								redundantEntry1 = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								groupEntries.add(redundantEntry1);
								redundantEntries1.add(redundantEntry1);
							}
							redundantEntry1.add(providerImpl1);
						}
						
						if (providerImpl2 != null)
						{
							if (redundantEntry2 == null)
							{
								redundantEntry2 = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
								groupEntries.add(redundantEntry2);
								redundantEntries2.add(redundantEntry2);
							}
							redundantEntry2.add(providerImpl2);
						}
					
						// The first member with a running session that was not skipped as a paired
						// backup becomes the master, whose implementation builds and sends the
						// playlist.
						if (masterSession == null)
							masterSession = session;
					}
					
					// no member of this group is running yet
					if (masterSession == null)
						continue;
					
					IPushPublishHTTPAdaptiveGroup providerMaster = (IPushPublishHTTPAdaptiveGroup)masterSession.getPushPublishImpl();
					
					// Implementations that support redundancy playlists build one combined
					// playlist. Others build two, one from primaries and one from backups, each
					// named by the group name with a fixed suffix and cached separately.
					if (providerMaster.supportsRedundancyPlaylists())
					{
						String playlist = providerMaster.createGroupPlaylist(adaptiveGroup.name, masterRedundancyEntries, groupEntries);
						if (!StringUtils.isEmpty(playlist) && !playlist.equals(adaptiveGroup.playlist))
						{
							addPlaylistPush(playlistPushes, playlist, masterSession, adaptiveGroup.name);
							adaptiveGroup.playlist = playlist;
						}
					}
					else
					{
						String playlist1 = providerMaster.createGroupPlaylist(adaptiveGroup.name+JSON.replace("", 63 - 6), null, redundantEntries1);
						if (!StringUtils.isEmpty(playlist1) && !playlist1.equals(adaptiveGroup.playlist1))
						{
							addPlaylistPush(playlistPushes, playlist1, masterSession, adaptiveGroup.name);					
							adaptiveGroup.playlist1 = playlist1;
						}
					
						String playlist2 = providerMaster.createGroupPlaylist(adaptiveGroup.name+JSON.replace("", 9 * 63), null, redundantEntries2);
						if (!StringUtils.isEmpty(playlist2) && !playlist2.equals(adaptiveGroup.playlist2))
						{
							addPlaylistPush(playlistPushes, playlist2, masterSession, adaptiveGroup.name);					
							adaptiveGroup.playlist2 = playlist2;
						}
					}
				}
			}
		}			
		
		if (playlistPushes != null)
		{
			appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(playlistPushes));
		}
	}
	
	private final void addPlaylistPush(List<AdaptiveGroupPlaylistPush> playlistPushes, String playlist, IPushPublishSession session, String name)
	{
		// Queues one upload sent through the given session's implementation.
		AdaptiveGroupPlaylistPush push = new AdaptiveGroupPlaylistPush();
		push.session = session;
		push.playlist = playlist;
		push.name = name;
		playlistPushes.add(push);
	}
	
	private final Map<String, IPushPublishSession> getAdaptiveGroupSessions()
	{
		// Maps group name plus member name to the session for every started session whose
		// implementation is an adaptive-group member; a session in several groups appears under
		// each. Returns null rather than an empty map when none qualify, which makes the caller
		// skip every group.
		Map<String, IPushPublishSession> asessions = null;
   	
        synchronized(streamsLock)	
        {
			for(RunningStream runningStream : runningStreams.values())
			{
				if (!runningStream.started)
					continue;
				
				for(IPushPublishSession session : runningStream.sessions)
				{
					if (!(session.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
						continue;
					
					IPushPublishHTTPAdaptiveGroup providerImpl = (IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl();
					
					if (!providerImpl.isInAdaptiveGroup())
						continue;
							
					String memberName = providerImpl.getGroupMemberName();
					List<String> groupItems = providerImpl.getAdaptiveGroupItems();
					for(String adaptiveGroupName : groupItems)
					{
						if (asessions == null)
							asessions = new HashMap<String, IPushPublishSession>();
							
						String key = adaptiveGroupName+""+memberName;
						asessions.put(key, session);
					}
				}
			}
        }
        
        return asessions;
	}
	
	private final Map<String, IPushPublishSession> getRedundancySessions()
	{
		// For each configured pair whose two sessions are both running, the master and redundant
		// ids are derived by replacing fixed markers in the pair id. The pair playlist is built
		// from both providers and queued when it differs from the cached one. The session map is
		// returned for the group step even if no playlist changed.
		Map<String, IPushPublishSession> sessions = null;
		List<AdaptiveGroupPlaylistPush> playlistPushes = null;
		
		if (this.pushPublishMap.redundancyPairs.size() > 0)
		{
			sessions = getRedundancyPairSessions();
			if (sessions != null)
			{
				for(RedundancyPair providerEntry : pushPublishMap.redundancyPairs.values())
				{
					String sessionId = providerEntry.id;
					String masterSessionId = null;
					
					masterSessionId = sessionId.replace(Base64.subSequence(57 * 5, ""), "");
					String redundantId = sessionId.replace(Base64.subSequence(40 - 12, ""), "");
					
					IPushPublishSession masterSession = sessions.get(masterSessionId);
					IPushPublishSession redundantSession = sessions.get(redundantId);						
					if (masterSession != null && redundantSession != null)
					{
						IPushPublishHTTPAdaptiveGroup providerImpl1 = (IPushPublishHTTPAdaptiveGroup)masterSession.getPushPublishImpl();
						IPushPublishHTTPAdaptiveGroup providerImpl2 = (IPushPublishHTTPAdaptiveGroup)redundantSession.getPushPublishImpl();
						
						// If the master implementation cannot produce redundancy playlists, the
						// pair is left alone.
						if (!providerImpl1.supportsRedundancyPlaylists())
							continue;
						
						List<IPushPublishHTTPAdaptiveGroup> redundantEntry = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
						redundantEntry.add(providerImpl1);
						redundantEntry.add(providerImpl2);
						List<List<IPushPublishHTTPAdaptiveGroup>> redundantEntries = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
						redundantEntries.add(redundantEntry);
						
						List<IPushPublishHTTPAdaptiveGroup> redundantEntry1 = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
						redundantEntry1.add(providerImpl1);
						List<IPushPublishHTTPAdaptiveGroup> redundantEntry2 = new ArrayList<IPushPublishHTTPAdaptiveGroup>();
						redundantEntry2.add(providerImpl2);
						List<List<IPushPublishHTTPAdaptiveGroup>> groupEntries = new ArrayList<List<IPushPublishHTTPAdaptiveGroup>>();
						groupEntries.add(redundantEntry1);
						groupEntries.add(redundantEntry2);
											
						String playlist = providerImpl1.createGroupPlaylist(providerEntry.name, redundantEntries, groupEntries);
						
						boolean update = false;
						if (!StringUtils.isEmpty(playlist) && !playlist.equals(providerEntry.playlist))
						{
							providerEntry.playlist = playlist;
							update = true;
						}
						
						if (update)
						{
							if (playlistPushes == null)
								playlistPushes = new ArrayList<AdaptiveGroupPlaylistPush>();
	
							AdaptiveGroupPlaylistPush playlistPush = new AdaptiveGroupPlaylistPush();
							playlistPush.session = masterSession;
							playlistPush.playlist = playlist;
							playlistPush.name = providerEntry.name;
							playlistPushes.add(playlistPush);
						}
					}
				}
			}
		}   
		
		if (playlistPushes != null)
		{
			appInstance.getVHost().getHandlerThreadPool().execute(new AdaptiveGroupPlaylistPusher(playlistPushes));
		}
		
		return sessions;
	}

	private final Map<String, IPushPublishSession> getRedundancyPairSessions()
	{
		// Maps pair id to session for started sessions that are in a redundancy pair. If two
		// sessions report the same id, the later one in iteration order wins. Returns null when
		// none qualify.
		Map<String, IPushPublishSession> rsessions = null;
    	
        synchronized(streamsLock)	
        {
			for(RunningStream runningStream : runningStreams.values())
			{
				if (!runningStream.started)
					continue;
				
				for(IPushPublishSession session : runningStream.sessions)
				{
					if (!(session.getPushPublishImpl() instanceof IPushPublishHTTPAdaptiveGroup))
						continue;
					
					IPushPublishHTTPAdaptiveGroup providerImpl = (IPushPublishHTTPAdaptiveGroup)session.getPushPublishImpl();
					if (!providerImpl.isInRedundancyPair())
						continue;

					String id = providerImpl.getRedundancyPairId();
					
					if (rsessions == null)
						rsessions = new HashMap<String, IPushPublishSession>();
						
					rsessions.put(id, session);
				}
			}
        }
        
        return rsessions;
	}

	private final void processChanges(Map<String, ChangeStream> changeset)
	{
		// Streams are handled one at a time in HashMap order, which is not fixed. The loop stops
		// at once on shutdown and leaves the remaining streams to shutdownAllStreams.
		Iterator<Map.Entry<String, ChangeStream>> itChangeset = changeset.entrySet().iterator();
		while(itChangeset.hasNext())
		{
			if (!running)
				break;
			
			Map.Entry<String,ChangeStream> entry = itChangeset.next();
			String name = entry.getKey();
			ChangeStream changeStream = entry.getValue();
			
			// Rebuilds the caster info captured during the check rather than reading it again, so
			// the action matches the state that caused it.
			MediaCasterInfo mediaCasterInfo = null;
			if (changeStream.hasInfo)
			{
				mediaCasterInfo = new MediaCasterInfo();
				mediaCasterInfo.isRunning = changeStream.mediaCasterRunning;
				mediaCasterInfo.runningIndex = changeStream.mediaCasterRunningIndex;
			}

			switch(changeStream.type)
			{
				case CHANGETYPE_NEWSTREAM:
					if (debugLogging)
						getLogger().info(Base64.subSequence(76 + 66, "")+appInstance.getContextStr()+Base64.subSequence(86 + 8, "")+name+"");	
					startPublishSession(name, changeStream.stream, mediaCasterInfo);
					break;
				case CHANGETYPE_IMEDIASTREAMCHANGE:
				case CHANGETYPE_ISMEDIACASTERCHANGE:
				case CHANGETYPE_ISMEDIACASTERRUNNINGCHANGE:
				case CHANGETYPE_MEDIACASTERRUNNINGINDEX:
					if (debugLogging)
						getLogger().info(JSON.replace("", 101 + 6)+appInstance.getContextStr()+JSON.replace("", 271 / 50)+name+"");
					restartPublishSession(name, changeStream.stream, mediaCasterInfo);
					break;
				case CHANGETYPE_STREAMNOLONGEREXISTS:
					if (debugLogging)
						getLogger().info(JSON.replace("", 84 - 25)+appInstance.getContextStr()+JSON.replace("", 95 + 27)+name+"");
					stopPublishSession(name, changeStream.stream, mediaCasterInfo);
					break;
			}
		}
	}
	
	private final void notifySessionCreate(String streamName, IMediaStream inStream, IPushPublishSession session)
	{  
		// Two listener channels are called, module functions first and then application listeners.
		// Each call has its own guard, so a failing listener does not block the other or the
		// session start.
		try
		{
			// call any listeners
			appInstance.getModFunctions().onPushPublishSessionCreate(streamName, inStream, session);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.subSequence(122 + 54, ""), e);
		}
	
		try
		{
			// call any listeners
			appInstance.notifyPushPublishSessionCreate(streamName, inStream, session);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.subSequence(555 / 176, ""), e);
		}
	}

	private final void notifySessionDestroy(String streamName, IMediaStream inStream, IPushPublishSession session)
	{
		// Same two channels and guards as on create, called after the session has been
		// unregistered.
		try
		{
			// call any listeners
			appInstance.getModFunctions().onPushPublishSessionDestroy(streamName, inStream, session);
		}
		catch (Exception e)
		{
			getLogger().error(JSON.replace("", 55 * 19), e);
		}
	
		try
		{
			// call any listeners
			appInstance.notifyPushPublishSessionDestroy(streamName, inStream, session);
		}
		catch (Exception e)
		{
			getLogger().error(JSON.replace("", 522 / 87), e);
		}
	}
	
	// PushPublishRTP
	public static final String QUERYSTRING_MULTICASTPLAY = "";
	
	public void onRTPDescribe(RTPSession inRtpSession, RTSPRequestMessage inRequest, RTSPResponseMessages inResponse)
	{	
		// When an RTSP describe carries the multicast-play parameter, the first session of the
		// stream that has type 2 and an RTP destination is found. If that destination is
		// multicast, it is set on the incoming RTP stream. The cast assumes type 2 sessions carry
		// a PushPublishRTP implementation.
		String queryStr = inRtpSession.getQueryStr();
		if (queryStr!= null)
		{
			Map<String,String> parameters = HTTPUtils.splitQueryStr(queryStr);
			if (parameters.containsKey(Base64.subSequence(13 * 57, "")))
			{
				RTPStream incomingStream = inRtpSession.getRTSPStream();
				if (incomingStream!=null)
				{
					String streamName = incomingStream.getStreamName();

					String multicastPlay = parameters.get(Base64.subSequence(-60 - -38, ""));
					
					// use the first RTP push destination of this stream
					RTPDestination rtpDestination = null;
					
					// Only streamsLock is taken, so this can run during a watcher pass, but not
					// while sessions are being stopped.
					synchronized(streamsLock)	
		            {
						RunningStream runningStream = runningStreams.get(streamName);
						if (runningStream != null)
						{
							for(IPushPublishSession session : runningStream.sessions)
							{
								if (session == null)
									continue;
							
								if (session.getType() != 2)
									continue;
					
								IPushPublish impl = session.getPushPublishImpl();
								if (impl == null)
									continue;
							
								PushPublishRTP providerImpl = (PushPublishRTP)impl;
								RTPDestination testDestination = providerImpl.getmRtpDestination();
								if (testDestination != null)
								{
									rtpDestination = testDestination;
									break;
								}
							}
		            	}
					}
					
					if (rtpDestination != null && rtpDestination.isMulticast())
					{
						getLogger().info(Base64.subSequence(-36 - 24, "")+appInstance.getContextStr()+Base64.subSequence(21 * 51, "")+streamName+JSON.replace("", 61 * 17)+rtpDestination.toString());						
						incomingStream.setRTPDestination(rtpDestination);
					}
				}
			}
		}
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		// Each new RTP session gets a listener bound to this module.
		PushPublishRTSPActionNotify actionNotify = new PushPublishRTSPActionNotify(this);
		rtpSession.addActionListener(actionNotify);
	}
}
