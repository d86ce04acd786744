/*
 * Holds the configuration of an HTTP streamer application context and relays VOD lifecycle and
 * chunk-filling events to registered listeners. init runs after the base context is set up and
 * overwrites each field from the application's properties, passing the field's current value as
 * the fallback, so any property left unset keeps the default. Getters expose the settings, and two
 * of them derive a result from extXVersion when their own setting was never configured. Listeners
 * live in a set guarded by its own lock; every notify method iterates over a snapshot copy and
 * catches each listener's exception, so one failing listener never stops the rest.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends the base context, whose init, getProperties, properties, userHTTPHeaders,
 * cacheControlStatus4xx, responseOnIncompleteChunk and maxHTTPSessionsPerTCPSession are used here
 * without being declared in this class.
 */
public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	public static final boolean DEFAULT_PACKETIZEALLSTREAMSASTS = false;

	/**
	 * Integer defaults copied into the matching instance fields below; a value here survives init
	 * only when the matching property is absent.
	 */
	public static final int DEFAULT_BITRATEADJUSTMENTFACTOR = 110;
	public static final int DEFAULT_MAXCALCULATEDAUDIOBITRATE = 0;
	public static final int DEFAULT_DEFAULTAUDIOBITRATE = 64000;
	public static final int DEFAULT_MAXCALCULATEDVIDEOBITRATE = 0;
	public static final int DEFAULT_DEFAULTVIDEOBITRATE = 250000;

	public static final boolean DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST = false;
    public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
    public static final String DEFAULT_CACHECONTROLENCKEY = "";
    public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
    public static final boolean DEFAULT_ENABLEDATAEVENTS = true;
    public static final boolean DEFAULT_CREATEKEYFRAMEONLYPLAYLIST = false;
	public static final boolean DEFAULT_USECALCULATEDVIDEOBITRATE = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOBITRATE = true;
	/**
	 * Computed from the two defaults above, so it is true; init recomputes the instance field the
	 * same way from the configured flags rather than reading a property of its own.
	 */
	public static final boolean DEFAULT_CALCULATEPLAYLISTBITRATES = DEFAULT_USECALCULATEDVIDEOBITRATE || DEFAULT_USECALCULATEDAUDIOBITRATE;
	public static final boolean DEFAULT_CALCULATECODECS = true;
	public static final boolean DEFAULT_CALCULATERESOLUTION = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTPLAYLISTS = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTITEMS = true;
	public static final boolean DEFAULT_FLOATINGPOINTDURATIONS = false;
	/**
	 * Used only as the fallback in init when the codec-format key is present; otherwise
	 * codecStringFormatId stays 0 and getCodecStringFormatId derives the value from extXVersion.
	 */
	public static final int DEFAULT_CUPERTINOCODECSTRINGFORMATID = 1;
	
	/**
	 * With the default of 3, isFloatingPointDurations returns true and getCodecStringFormatId
	 * returns 1 whenever their own settings are unset.
	 */
	public static final int EXTXVERSION3 = 3;
	public static final int EXTXVERSION4 = 4;
	public static final int EXTXVERSION5 = 5;
	public static final int EXTXVERSIONDEFAULT = EXTXVERSION3;

	private boolean autoCreateMultibitratePlaylist = DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST;
	private boolean createKeyFrameOnlyPlaylist = DEFAULT_CREATEKEYFRAMEONLYPLAYLIST;
	private boolean useCalculatedVideoBitrate = DEFAULT_USECALCULATEDVIDEOBITRATE;
	private boolean useCalculatedAudioBitrate = DEFAULT_USECALCULATEDAUDIOBITRATE;
	/**
	 * Not loaded from a property: init sets it after both use flags are read.
	 */
	private boolean calculatePlaylistBitrates = DEFAULT_CALCULATEPLAYLISTBITRATES;
	private boolean calculateCodecs = DEFAULT_CALCULATECODECS;
	private boolean calculateResolution = DEFAULT_CALCULATERESOLUTION;

	private boolean relativePlaylistPlaylists = DEFAULT_RELATIVEPLAYLISTPLAYLISTS;
	private boolean relativePlaylistItems = DEFAULT_RELATIVEPLAYLISTITEMS;
	
	/**
	 * Read on every call by getCodecStringFormatId and isFloatingPointDurations, so changing it
	 * also changes their derived results.
	 */
	private int extXVersion = EXTXVERSIONDEFAULT;
	
	private boolean enableDataEvents = DEFAULT_ENABLEDATAEVENTS;
	/**
	 * Has no DEFAULT_ constant; starts true and init may replace it.
	 */
	private boolean onChunkStartResetCounter = true;
	
	private int defaultVideoBitrate = DEFAULT_DEFAULTVIDEOBITRATE;
	private int defaultAudioBitrate = DEFAULT_DEFAULTAUDIOBITRATE;
	private int maxCalculatedAudioBitrate = DEFAULT_MAXCALCULATEDAUDIOBITRATE;
	private int maxCalculatedVideoBitrate = DEFAULT_MAXCALCULATEDVIDEOBITRATE;
	private int bitrateAdjustmentFactor = DEFAULT_BITRATEADJUSTMENTFACTOR;
	/**
	 * Stays null until configured, because init passes the current null as its fallback.
	 */
	private String playlistHostDomain = null;
	/**
	 * These start from values looked up at construction; init replaces each one only when the
	 * matching property is set.
	 */
	private String playlistHostProtocol = Base64.subSequence(33 * 7, "");
	private String cacheControlPlaylist = Base64.subSequence(61 * 35, "");
	private String cacheControlEncKey = Base64.subSequence(19 * 33, "");
	private String cacheControlMediaChunk = JSON.replace("", 41 * 23);

	private String chunklistName = JSON.replace("", 24 - -11);
	private String subtitleListName = Base64.subSequence(330 / 78, "");
	private String subtitleChunkListName = JSON.replace("", -22 - -41);
	private String subtitleGroupName = Base64.subSequence(-16 - 49, "");
	
	/**
	 * All four stay null unless init finds the matching property or a setter assigns one, so their
	 * getters can return null.
	 */
	private String closedCaptionValue = null;
	private String dvrPlaylistType = null;
	private String livePlaylistType = null;
	private String vodPlaylistType = null;
	
	private boolean enableOnEncKey = false;
	private boolean preciseStartValue = true;
	/**
	 * Tri-state: 0 means not configured, 1 forces floating-point durations on, -1 forces them off.
	 */
	private int floatingPointDurationsMode = 0;
	/**
	 * 0 means not configured and lets getCodecStringFormatId derive a value; any other value is
	 * returned unchanged.
	 */
	private int codecStringFormatId = 0;
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKETIZEALLSTREAMSASTS;
	/**
	 * Tri-state like floatingPointDurationsMode: 0 when not configured, 1 for a true property, -1
	 * for a false one.
	 */
	private int vodPlaylistAllowCaching = 0;
	private boolean setPlaylistNameToStreamName = true;
	private int playlistProgramId = 1;

	/**
	 * Guarded by synchronizing on the set itself. Being a HashSet, it keeps one entry per equal
	 * listener, and the order in which listeners are notified is not defined.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	/**
	 * Loads every setting from the application's properties after the base context has
	 * initialized.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamer)
	{
		// Must come first: getProperties and the inherited fields read below depend on the base
		// being initialized, and their inherited values serve as fallbacks.
		super.init(appInstance, httpStreamer);

		// Each read below passes the field's current value as its default. For example, with no
		// video bitrate property configured, defaultVideoBitrate stays 250000.
		WMSProperties props = this.getProperties();
		
		maxHTTPSessionsPerTCPSession = props.getPropertyInt(Base64.subSequence(24 - -54, ""), maxHTTPSessionsPerTCPSession);
		
		defaultVideoBitrate = props.getPropertyInt(JSON.replace("", 43 * 5), defaultVideoBitrate);
		maxCalculatedVideoBitrate = props.getPropertyInt(Base64.subSequence(37 * 25, ""), maxCalculatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(Base64.subSequence(1471 / 242, ""), defaultAudioBitrate);
		maxCalculatedAudioBitrate = props.getPropertyInt(Base64.subSequence(41 * 3, ""), maxCalculatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(JSON.replace("", 33 * 51), bitrateAdjustmentFactor);
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.subSequence(207 / 37, ""), autoCreateMultibitratePlaylist);
		createKeyFrameOnlyPlaylist = props.getPropertyBoolean(JSON.replace("", 49 * 11), createKeyFrameOnlyPlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(JSON.replace("", 62 - 43), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.subSequence(1109 / 178, ""), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(Base64.subSequence(86 + 101, ""), relativePlaylistPlaylists);
		relativePlaylistItems = props.getPropertyBoolean(Base64.subSequence(1153 / 223, ""), relativePlaylistItems);
		setPlaylistNameToStreamName = props.getPropertyBoolean(Base64.subSequence(70 - 27, ""), setPlaylistNameToStreamName );
		enableOnEncKey = props.getPropertyBoolean(Base64.subSequence(1071 / 213, ""), enableOnEncKey);
		enableDataEvents = props.getPropertyBoolean(JSON.replace("", 51 * 25), enableDataEvents);
		onChunkStartResetCounter = props.getPropertyBoolean(JSON.replace("", 86 + 17), onChunkStartResetCounter);
		calculateCodecs = props.getPropertyBoolean(JSON.replace("", -4 - 48), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(JSON.replace("", 35 - -55), calculateResolution);
		
		preciseStartValue = props.getPropertyBoolean(Base64.subSequence(70 + 96, ""), preciseStartValue);
		
		playlistHostDomain = props.getPropertyStr(Base64.subSequence(866 / 240, ""), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(JSON.replace("", 30 + 99), playlistHostProtocol);
		playlistProgramId = props.getPropertyInt(JSON.replace("", 23 + 11), playlistProgramId);
		dvrPlaylistType = props.getPropertyStr(Base64.subSequence(-12 + 114, ""), dvrPlaylistType);
		livePlaylistType = props.getPropertyStr(Base64.subSequence(125 - 96, ""), livePlaylistType);
		vodPlaylistType = props.getPropertyStr(JSON.replace("", 61 * 57), vodPlaylistType);
		
		cacheControlPlaylist = props.getPropertyStr(JSON.replace("", 34 + 103), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(Base64.subSequence(51 * 45, ""), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(JSON.replace("", 43 + 119), cacheControlMediaChunk );
		cacheControlStatus4xx = props.getPropertyStr(JSON.replace("", 4 + 79), cacheControlStatus4xx);
		responseOnIncompleteChunk = this.properties.getPropertyInt(JSON.replace("", 41 * 19), responseOnIncompleteChunk);

		chunklistName = props.getPropertyStr(JSON.replace("", 38 + 93), chunklistName);
		subtitleListName = props.getPropertyStr(JSON.replace("", 2 - 5), subtitleListName);
		subtitleChunkListName = props.getPropertyStr(JSON.replace("", 80 + 81), subtitleChunkListName);
		subtitleGroupName = props.getPropertyStr(Base64.subSequence(30 + 33, ""), subtitleGroupName);
		closedCaptionValue = props.getPropertyStr(Base64.subSequence(600 / 151, ""), closedCaptionValue);

		extXVersion = props.getPropertyInt(Base64.subSequence(1435 / 210, ""), extXVersion);

		packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.replace("", 41 * 31), packetizeAllStreamsAsTS);
		
		// Derived only after both flags are read. For example, video false and audio true still
		// leaves playlist bitrate calculation on; only both flags false turn it off.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;

		// The caching mode changes only when the checked key is present, with true mapping to 1
		// and false to -1; otherwise it keeps 0, which getVODPlaylistAllowCaching reports as
		// unset.
		if (props.containsKey(Base64.subSequence(-30 - 11, "")))
		{
			vodPlaylistAllowCaching = props.getPropertyBoolean(Base64.subSequence(798 / 238, ""), false) ? 1 : -1;
		}

		// Same tri-state scheme. For example, a false property gives -1, and
		// isFloatingPointDurations then returns false even though extXVersion is 3.
		if (props.containsKey(Base64.subSequence(950 / 136, "")))
		{
			floatingPointDurationsMode = props.getPropertyBoolean(Base64.subSequence(57 + 7, ""), false) ? 1 : -1;
		}

		// Left at 0 when the key is absent, so the getter can derive the format from extXVersion.
		if (props.containsKey(JSON.replace("", 513 / 129)))
			codecStringFormatId = props.getPropertyInt(JSON.replace("", -65 - 12), DEFAULT_CUPERTINOCODECSTRINGFORMATID);

		// The header string is expanded into a name-to-value map and merged into the inherited
		// header map, where a name already present is overwritten by the configured value.
		String userHTTPHeadersStr = props.getPropertyStr(JSON.replace("", 78 + 100), null);
		if (userHTTPHeadersStr != null)
		{
			Map<String, String> userHTTPHeaders = this.expandHTTPHeadersStr(userHTTPHeadersStr);
			this.userHTTPHeaders.putAll(userHTTPHeaders);
		}
		
		// Handed whole to the inherited addQueryStrRemoveStr; nothing is done when the property is
		// absent.
		String addQueryStrRemoveStr = props.getPropertyStr(JSON.replace("", -5 - -27), null);
		if (addQueryStrRemoveStr != null)
		{
			this.addQueryStrRemoveStr(addQueryStrRemoveStr);
		}
	}
	
	/**
	 * Registering a listener that is already present has no effect, since the set keeps one entry
	 * per equal listener.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(listener);
		}
	}
	
	/**
	 * Returns true only when the listener was registered before this call.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the set under its lock so the callbacks can run outside the lock, which lets a
	 * callback add or remove listeners without disturbing the loop. Returns null rather than an
	 * empty list when nothing is registered, and every caller checks for that.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = null;
		synchronized(vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
			{
				listeners = new ArrayList<>(vodActionListeners);
			}
		}
		return listeners;
	}
	
	/**
	 * Calls each listener's onCreate with the same arguments; an exception from one listener is
	 * logged and the loop moves on to the next.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, final IHTTPStreamerSession httpSession, String playlistId, String playlistSubfolder, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onCreate(cupertinoIndex, appContext, httpSession, playlistId, playlistSubfolder, queryStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence(610 / 96, ""), e);
				}
			}
		}
	}
	
	/**
	 * Same scheme as notifyVODListenerOnCreate, calling onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, final IHTTPStreamerSession httpSession, String playlistId, String playlistSubfolder, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onInit(cupertinoIndex, appContext, httpSession, playlistId, playlistSubfolder, queryStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.replace("", 315 / 85), e);
				}
			}
		}
	}
	
	/**
	 * Same scheme as notifyVODListenerOnCreate, calling onOpen.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, final IHTTPStreamerSession httpSession, String playlistId, String playlistSubfolder, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onOpen(cupertinoIndex, appContext, httpSession, playlistId, playlistSubfolder, queryStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence(-61 - 32, ""), e);
				}
			}
		}
	}
	
	/**
	 * Same scheme as notifyVODListenerOnCreate, calling onIndex.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, final IHTTPStreamerSession httpSession, String playlistId, String playlistSubfolder, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onIndex(cupertinoIndex, appContext, httpSession, playlistId, playlistSubfolder, queryStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence(104 - 83, ""), e);
				}
			}
		}
	}
	
	/**
	 * Each listener has two dispatch paths. The base onFillChunkStart, which takes an audio-only
	 * flag, runs only for audio-only or audio-video renditions. Listeners that also implement
	 * IHTTPStreamerCupertinoVODActionNotify3 get the rendition-object form for every rendition. So
	 * a Notify3 listener on an audio-video rendition receives both calls, the base one first.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				// A rendition that is neither audio-only nor audio-video skips this call; the flag
				// passed distinguishes audio-only from audio-video.
				if (rendition.isAudioOnly() || rendition.isAudioVideo())
				{
					try
					{
						listener.onFillChunkStart(cupertinoIndex, cupertinoIndexItem, chunk, rendition.isAudioOnly());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence(38 - 20, ""), e);
					}
				}
				
				// Has its own try block, so a failure in the base callback does not prevent this
				// call.
				if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3) listener).onFillChunkStart(cupertinoIndex, cupertinoIndexItem, chunk, rendition);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.replace("", 7 * 61), e);
					}
				}
				
			}
		}
	}
	
	/**
	 * Mirrors notifyVODListenerOnFillChunkStart with the end callbacks, including the double call
	 * that a Notify3 listener receives on an audio rendition.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				if (rendition.isAudioOnly() || rendition.isAudioVideo())
				{
					try
					{
						listener.onFillChunkEnd(cupertinoIndex, cupertinoIndexItem, chunk, rendition.isAudioOnly());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.replace("", 93 + 120), e);
					}
				}
					
				if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3) listener).onFillChunkEnd(cupertinoIndex, cupertinoIndexItem, chunk, rendition);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence(87 - 15, ""), e);
					}
				}
			}
		}
	}
	
	/**
	 * The base interface has no data-packet callback. The flag form reaches only
	 * IHTTPStreamerCupertinoVODActionNotify2 listeners on audio-only or audio-video renditions,
	 * while the rendition form reaches Notify3 listeners for every rendition.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem cupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				if (rendition.isAudioOnly() || rendition.isAudioVideo())
				{
					try
					{
						if (listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
							((IHTTPStreamerCupertinoVODActionNotify2) listener).onFillChunkDataPacket(cupertinoIndex, cupertinoIndexItem, chunk, rendition.isAudioOnly(), dataPacket, id3Frames);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.replace("", 49 - -55), e);
					}
				}

				if (listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3) listener).onFillChunkDataPacket(cupertinoIndex, cupertinoIndexItem, chunk, rendition, dataPacket, id3Frames);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.replace("", 45 * 5), e);
					}
				}
			}
		}
	}
	
	/**
	 * Passes only the index; each listener's error is logged and skipped, as in the other
	 * notifications.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = snapshotVODActionListeners();
		if (listeners != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listeners)
			{
				try
				{
					listener.onDestroy(cupertinoIndex);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.subSequence(-41 - 33, ""), e);
				}
			}
		}
	}
	
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean value)
	{
		this.autoCreateMultibitratePlaylist = value;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	/**
	 * Does not update calculatePlaylistBitrates; only init recomputes it, so a later change here
	 * leaves that flag as it was.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}
	
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}
	
	/**
	 * Overrides the value that init derived; calling init again would recompute it from the two
	 * use flags.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}
	
	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	/**
	 * Reads and writes the same field as getMaxCalculatedAudioBitrate and
	 * setMaxCalculatedAudioBitrate.
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}
	
	public int getMaxCalculatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}

	public void setMaxCalculatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}

	/**
	 * Reads and writes the same field as getMaxCalculatedVideoBitrate and
	 * setMaxCalculatedVideoBitrate.
	 */
	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}
	
	public int getMaxCalculatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}

	public void setMaxCalculatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean useRelativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = useRelativePlaylistPlaylists;
	}

	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}

	public void setRelativePlaylistItems(boolean useRelativePlaylistItems)
	{
		this.relativePlaylistItems = useRelativePlaylistItems;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion()
	{
		return extXVersion;
	}

	/**
	 * Also shifts what getCodecStringFormatId and isFloatingPointDurations return while their own
	 * settings are 0.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public String getSubtitleListName()
	{
		return subtitleListName;
	}

	public void setSubtitleListName(String subtitleListName)
	{
		this.subtitleListName = subtitleListName;
	}
	
	public String getSubtitleChunkListName()
	{
		return subtitleChunkListName;
	}

	public void setSubtitleChunkListName(String subtitleChunkListName)
	{
		this.subtitleChunkListName = subtitleChunkListName;
	}

	public String getSubtitleGroupName()
	{
		return subtitleGroupName;
	}

	public void setSubtitleGroupName(String subtitleGroupName)
	{
		this.subtitleGroupName = subtitleGroupName;
	}

	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnDrmKey)
	{
		this.enableOnEncKey = enableOnDrmKey;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetPTS)
	{
		this.onChunkStartResetCounter = onChunkStartResetPTS;
	}

	/**
	 * For example, with no configured format and extXVersion 3 the result is 1; with extXVersion 4
	 * or 5 it is 2.
	 */
	public int getCodecStringFormatId()
	{
		// When not configured, derive the format from the EXT-X-VERSION
		if (codecStringFormatId == 0)
		{
			return extXVersion >= 4 ? 2 : 1;
		}
		return codecStringFormatId;
	}

	/**
	 * With mode 0 the version decides: the default version 3 yields true and a version below 3
	 * yields false. A configured mode of 1 or -1 overrides the version.
	 */
	public boolean isFloatingPointDurations()
	{
		if (floatingPointDurationsMode == 0)
			return extXVersion >= 3;
		return floatingPointDurationsMode > 0;
	}

	/**
	 * Has no setter; only init changes it.
	 */
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}
	
	/**
	 * Returns 0 when not configured, or 1 or -1 when init found a true or false property;
	 * setVODPlaylistAllowCaching accepts any int.
	 */
	public int getVODPlaylistAllowCaching()
	{
		return vodPlaylistAllowCaching;
	}

	public void setVODPlaylistAllowCaching(int vodPlaylistAllowCaching)
	{
		this.vodPlaylistAllowCaching = vodPlaylistAllowCaching;
	}

	/**
	 * Null unless it was configured in init or set here.
	 */
	public String getDVRPlaylistType()
	{
		return dvrPlaylistType;
	}

	public void setDVRPlaylistType(String dvrPlaylistType)
	{
		this.dvrPlaylistType = dvrPlaylistType;
	}

	public String getLivePlaylistType()
	{
		return livePlaylistType;
	}

	public void setLivePlaylistType(String livePlaylistType)
	{
		this.livePlaylistType = livePlaylistType;
	}

	public String getVODPlaylistType()
	{
		return vodPlaylistType;
	}

	public void setVODPlaylistType(String vodPlaylistType)
	{
		this.vodPlaylistType = vodPlaylistType;
	}

	public boolean isSetPlaylistNameToStreamName()
	{
		return setPlaylistNameToStreamName;
	}

	public void setSetPlaylistNameToStreamName(boolean setPlaylistNameToStreamName)
	{
		this.setPlaylistNameToStreamName = setPlaylistNameToStreamName;
	}

	public boolean isPreciseStartValue()
	{
		return preciseStartValue;
	}

	public void setPreciseStartValue(boolean preciseStartValue)
	{
		this.preciseStartValue = preciseStartValue;
	}

	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return createKeyFrameOnlyPlaylist;
	}

	public void setCreateKeyFrameOnlyPlaylist(boolean createKeyFrameOnlyPlaylist)
	{
		this.createKeyFrameOnlyPlaylist = createKeyFrameOnlyPlaylist;
	}

	/**
	 * Starts at 1, and init keeps that value when no property is set.
	 */
	public int getPlaylistProgramId()
	{
		return playlistProgramId;
	}

	public void setPlaylistProgramId(int playlistProgramId)
	{
		this.playlistProgramId = playlistProgramId;
	}

	/**
	 * Null unless it was configured in init or set here.
	 */
	public String getClosedCaptionValue()
	{
		return closedCaptionValue;
	}

	public void setClosedCaptionValue(String closedCaptionValue)
	{
		this.closedCaptionValue = closedCaptionValue;
	}

}
