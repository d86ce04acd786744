/*
 * Packages a live stream into fragments and a client manifest for smooth-streaming HTTP delivery.
 * A packet handler receives every incoming packet and drives this class through start, add-packet,
 * end and header calls for each audio or video fragment. Pending fragments wait in maps keyed by
 * start timecode until their header arrives, then move into per-track fragment lists, and every
 * such change rebuilds a cached manifest under ismcXMLLock. Each step is also recorded as a
 * repeater item in sequenced audio and video lists under reapeaterItemsLock, which callers read
 * back by sequence. Data fragments, PlayReady key state and bounded read-ahead timecode lists sit
 * beside this flow and are served through getters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	public static final int DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION = 2000; // 2 secs
	public static final int DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHMANIFESTTARGETDURATION = 24000;
	public static final int DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHREPEATERTARGETDURATION = 24000;
	public static final int DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT = 4;
	public static final boolean DEFAULT_ALIGNAUDIOWITHVIDEO = false;
	public static final int DEFAULT_PACKETSORTTIME = 0;
	
	/**
	 * Factor of 10000 between a millisecond value and the fragment timecode scale; the code below
	 * uses the same factor inline for manifest durations and log output.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	public static final long SECONDSTOSILVERLIGHT = 10000000L; 
	
	// values of the timecode duration (timecodes)
	public static final long MAXTIMECODE_BIGINTEGER = 922337203685L;
	
	/**
	 * Default cap for each read-ahead timecode list; setMaxReadAheadTimecodes can change it at
	 * runtime.
	 */
	public static final int MAX_READAHEAD_TIMECODES = 100;
	
	/**
	 * Finished fragments per track. The constructor argument matches the type code carried by that
	 * track's repeater items: 9 for video and 8 for audio.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Fragments that have been started but have no header yet, keyed by start timecode, so every
	 * later call for a fragment must pass the same start value it was started with.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	/**
	 * Bounded first-in-first-out lists without duplicates; each is used as its own lock.
	 */
	protected List<Long> readAheadTimecodesVideo = new ArrayList<Long>();
	protected List<Long> readAheadTimecodesAudio = new ArrayList<Long>();
	
	
	// server manifest values
	protected String xmlISMC = Base64.subSequence(230 / 63, "");
	/**
	 * This field and the xml fields below it hold the last manifest pieces built by updateISMCXML;
	 * they are only read or replaced while ismcXMLLock is held.
	 */
	protected String xmlSmoothStreamingMedia = ""; // all of the SmoothStreamingMedia header attributes
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = ""; // Video
	protected String xmlQualityLevelVideo = ""; // VideoQualityLevel
	protected String xmlSamplesVideo = ""; // VideoSamples
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = ""; // Audio
	protected String xmlQualityLevelAudio = ""; // AudioQualityLevel
	protected String xmlSamplesAudio = ""; // AudioSamples
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = ""; // Protection 

	/**
	 * Guards the cached manifest strings and is shared with dataTracks, so data track updates and
	 * manifest swaps exclude each other.
	 */
	protected Object ismcXMLLock = new Object();
	
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	
	//iis property settings
	
	protected int readAheadSize = 2; 
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration = 50000; // in miliseconds (10000 silverlight)
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT;
	protected int smoothManifestTargetDuration = DEFAULT_SMOOTHMANIFESTTARGETDURATION;
	protected int smoothManifestMinFragmentCount = DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT;
	protected int smoothRepeaterTargetDuration = DEFAULT_SMOOTHREPEATERTARGETDURATION;
	protected int smoothRepeaterMinFragmentCount = DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT;
	protected int smoothPlayReadyH264ClearSize = 5;

	protected int smoothFragmentTargetAudioDuration = DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION;
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Monotonic per-track ids handed to each new pending fragment; they are not reset when a track
	 * is cleared.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;

	/**
	 * Negative disables the per-fragment info log, 0 logs every fragment, and a positive N logs
	 * fragment ids 0 through N.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = DEFAULT_PACKETSORTTIME;
	
	protected boolean alignAudioWithVideo = DEFAULT_ALIGNAUDIOWITHVIDEO;
	
	/**
	 * Guards both repeater lists, repeaterSeq and the PlayReady key info and encryptors.
	 */
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counts every repeater item added to either track, so it grows by one per audio or video item
	 * combined.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	
	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;

	private String randomId = "";
	private long manifestDurationSeconds = 0;
	/**
	 * Starts at MAX_READAHEAD_TIMECODES.
	 */
	private int maxReadAheadTimecodes = MAX_READAHEAD_TIMECODES;

	/**
	 * Exposes ismcXMLLock so outside code can hold it across several getXML calls and read a
	 * consistent set of manifest pieces.
	 */
	public Object getManifestLock()
	{
		return ismcXMLLock;
	}
	
	/**
	 * Both repeater lists share reapeaterItemsLock so that repeaterSeq and the two lists change
	 * together.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}
	
	/**
	 * Reads the configuration, pushes the buffer and manifest limits into all three fragment
	 * lists, sets up optional PlayReady protection and then initialises the packet handler.
	 * Property reads pass the current value as the default, so a later read of another key only
	 * overrides when that key is set.
	 */
	@Override
	public void init(String streamName, String extension, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(streamName, extension, appInstance, item);
		
		// Looks up the streamer context for this format; passing true asks for it to be created
		// when absent.
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.subSequence(27 * 35, ""), true);
		// Prefix used in logs and passed to the fragment lists.
		contextStr = appInstance.getContextStr()+""+streamName;
		
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();

		// Read-ahead count; updateISMCXML writes it into the manifest header.
		readAheadSize = props.getPropertyInt(Base64.subSequence(204 / 47, ""), readAheadSize);
		
		smoothBufferTargetDuration = props.getPropertyInt(Base64.subSequence(120 + 63, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(JSON.replace("", 25 * 19), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(Base64.subSequence(-4 - 44, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(JSON.replace("", 52 - 62), smoothRepeaterTargetDuration);

		smoothBufferMinFragmentCount = props.getPropertyInt(JSON.replace("", 681 / 166), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.subSequence(829 / 130, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(JSON.replace("", -9 - 3), smoothRepeaterMinFragmentCount);
		manifestDurationSeconds = props.getPropertyLong(JSON.replace("", 305 / 74), manifestDurationSeconds);
		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.subSequence(57 * 53, ""), smoothPlayReadyH264ClearSize);
		
		smoothFragmentTargetAudioDuration = props.getPropertyInt(JSON.replace("", 44 + 25), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(JSON.replace("", 44 - 31), smoothFragmentMaximumAudioDuration);
		alignAudioWithVideo = props.getPropertyBoolean(JSON.replace("", 21 * 51), alignAudioWithVideo);

		maxChunkLogCount = props.getPropertyInt(Base64.subSequence(57 * 27, ""), maxChunkLogCount);
		// A second key for the same setting is read afterwards, so it wins when both are present.
		maxChunkLogCount = props.getPropertyInt(Base64.subSequence(880 / 155, ""), maxChunkLogCount);

		packetSortTime = props.getPropertyInt(Base64.subSequence(19 * 33, ""), packetSortTime);
		// As with maxChunkLogCount, the second key overrides the first.
		packetSortTime = props.getPropertyInt(JSON.replace("", 835 / 198), packetSortTime);
		
		enableDataEvents = props.getPropertyBoolean(JSON.replace("", 113 + 123), enableDataEvents);
		// Application-level properties are read after stream properties, so the application value
		// wins when it is set.
		enableDataEvents = appProps.getPropertyBoolean(JSON.replace("", 21 * 43), enableDataEvents);
		dataEventFrequency = props.getPropertyInt(JSON.replace("", 119 - 68), dataEventFrequency);
		dataEventFrequency = appProps.getPropertyInt(Base64.subSequence(-25 - -47, ""), dataEventFrequency);

		// Video, audio and data lists get identical buffer and manifest limits, which keeps their
		// trimming and manifest windows comparable.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(this.contextStr);
		
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(this.contextStr);

		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(this.contextStr);
		
		smoothStreamingMediaMajorVersion = props.getPropertyInt(JSON.replace("", 112 - 52), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(JSON.replace("", 119 + 90), smoothStreamingMediaMinorVersion);
		// Application properties are read last and override the stream-level version numbers.
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.subSequence(78 + 62, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(JSON.replace("", 19 * 47), smoothStreamingMediaMinorVersion);

		// The flag can come from two keys at each of two levels; the reads run stream,
		// application, stream, application, and the last one that is set decides.
		boolean guidValue = props.getPropertyBoolean(Base64.subSequence(31 * 57, ""), false);
		guidValue = appProps.getPropertyBoolean(JSON.replace("", 55 * 63), guidValue);
		guidValue = props.getPropertyBoolean(JSON.replace("", 14 + 94), guidValue);
		guidValue = appProps.getPropertyBoolean(Base64.subSequence(7 - -7, ""), guidValue);
		if (guidValue)
		{
			// When enabled, a fixed text plus 8 random characters becomes randomId, which is
			// inserted into each stream index in the manifest.
			randomId = JSON.replace("", 78 - 20) + HTTPStreamerUtils.getRandomString(8) + "";
		}

		// Falls back to an empty key info so the module hook below always receives an object it
		// can fill in.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
		{
			keyInfo = new  PlayReadyKeyInfo();
		}
		// Lets application modules add or replace PlayReady key data before the completeness
		// check.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
		// Incomplete key data disables protection entirely instead of leaving partial encryptors
		// in place.
		if (!keyInfo.isComplete())
		{
			keyInfo = null;
		}
		
		if (keyInfo != null)
			setPlayReadKeyInfo(keyInfo);
		
		// Runs last so the handler sees the fully configured packetizer.
		packetHandler.init(this);
	}
	
	/**
	 * Swaps the key info and rebuilds both encryptors under reapeaterItemsLock; passing null
	 * removes both encryptors. Audio and video each get a separate encryptor instance built from
	 * the same key info.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			this.playReadyKeyInfo = keyInfo;
			if (keyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		
		if (keyInfo != null)
		{
			// Logs the algorithm and key id only when protection was turned on, not when it was
			// cleared.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence(42 + 108, "") + contextStr + JSON.replace("", 7 * 55)+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+Base64.subSequence(687 / 190, "")+keyInfo.getKeyIdAsString());
		}
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}

	/**
	 * Delegates start handling to the current packet handler.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Swaps in a fresh packet handler and clears audio and video fragments, so no per-stream state
	 * from the old handler survives. Data fragments are left as they are.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence(25 + 35, "")+stream.getContextStr()+"");

		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		// Each clear also writes a clear repeater item, so readers of the repeater lists see the
		// reset as well.
		clearFragmentAudio();
		clearFragmentVideo();
	}
	
	/**
	 * The timecode handed to the handler is the current wall clock in milliseconds, not a timecode
	 * taken from the packet; the same value refreshes the idle timestamp through touch.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		long packetTimecode = System.currentTimeMillis();
		touch(packetTimecode);

		packetHandler.handlePacket(packetTimecode, stream, packet);
	}

	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> hlsRepeaterItems, long repeaterSinceSeq)
	{
		repeaterListAudio.getRepeaterItems(hlsRepeaterItems, repeaterSinceSeq);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * The combined sequence across audio and video, read under the lock that the add methods
	 * increment it under.
	 */
	public long getRepeaterLastSeqence()
	{
		long seqId = -1;
		synchronized (reapeaterItemsLock)
		{
			seqId = repeaterSeq;
		}
		return seqId;
	}
	
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> hlsRepeaterItems, long repeaterSinceSeq)
	{
		repeaterListVideo.getRepeaterItems(hlsRepeaterItems, repeaterSinceSeq);
	}
		
	/**
	 * Appends an item and bumps repeaterSeq in a single locked step. Only end-of-fragment items
	 * pass allowTrim as true, so trimming happens once per finished fragment instead of once per
	 * packet.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder item, boolean allowTrim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(item);
			repeaterSeq++;
			if (allowTrim)
			{
				// Trims to the repeater count and duration limits, with getMinLastStartTimecode as
				// a floor.
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
			}
		}
	}

	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder item, boolean allowTrim)
	{
		synchronized (reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(item);
			repeaterSeq++;
			if (allowTrim)
			{
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getMinLastStartTimecode());
			}
		}
	}

	/**
	 * Turns a pending fragment into a stored one: the header bytes come first, then each frame's
	 * packet fragments in arrival order, giving the byte sequence served for that start timecode.
	 * The list is trimmed with a floor the caller computed before this fragment was added, and the
	 * manifest is rebuilt afterwards.
	 */
	private final void addFragment(SmoothStreamingFragments fragmentList, SmoothStreamingPendingFragment segment, SmoothStreamingFragmentHeader fragmentHeader, long minLastStartTimecode)
	{
		SmoothStreamingFragment fragmentHLS = new SmoothStreamingFragment();
		fragmentHLS.setStartTimecode(segment.startTime);
		fragmentHLS.setStopTimecode(segment.startTime + segment.duration);
		fragmentHLS.setMediaInfoAudio(segment.mediaInfoAudio);
		fragmentHLS.setMediaInfoVideo(segment.mediaInfoVideo);
		fragmentHLS.setDuration(segment.duration);
	
		PacketFragmentList fragmentList2 = fragmentHLS.getFragmentList();
		fragmentList2.addPacketFragment(fragmentHeader.getHeaderData());
		
		// The frames list is cast to the MP4 packet interface; each element must implement
		// IMP4MediaPacket or the loop fails.
		for(IMP4MediaPacket frame : (List<IMP4MediaPacket>) (List) segment.frames)
		{
			fragmentList2.addPacketFragments(frame.getFragmentList());
		}
		
		fragmentList.addFragment(fragmentHLS.getStartTimecode(), fragmentHLS);
		fragmentList.trim(minLastStartTimecode);
		
		updateISMCXML();

	}

	/**
	 * Drops both pending and finished audio and rebuilds the manifest. If video and data are empty
	 * too, updateISMCXML changes nothing, so the cached strings keep their old content.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();

		updateISMCXML();

		// add a clear repeater item to reset the audio on the player
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		// Type 8 marks audio; repeater type 5 is the clear item, while start, packet, header and
		// end items use 1, 2, 3 and 4 below.
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(5);
		
		addAudioRepeaterItem(repeaterItem, false);
	}
		
	/**
	 * Opens a pending audio fragment under a new id. A second start with the same timecode
	 * replaces the earlier pending entry in the map.
	 */
	public void startFragmentAudio(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingSegment = new SmoothStreamingPendingFragment();
		pendingSegment.startTime = startTimecode;
		pendingSegment.fragmentId = nextFragmentIdAudio;

		nextFragmentIdAudio++;
		
		pendingAudioFragments.put(new Long(startTimecode), pendingSegment);
		
		// add the repeater item
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingSegment.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(startTimecode);

		addAudioRepeaterItem(repeaterItem, false);
	}

	/**
	 * A null packet is ignored silently. A packet for an unknown start timecode is only logged and
	 * does not reach the repeater list either.
	 */
	public void addFragmentAudioMediaPacket(long startTimecode, SmoothStreamingMediaPacket packet)
	{
		if (packet != null)
		{
			SmoothStreamingPendingFragment pendingSegment = pendingAudioFragments.get(new Long(startTimecode));
			if (pendingSegment != null)
			{
				pendingSegment.frames.add(packet);
			
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingSegment.fragmentId);
				repeaterItem.setType(8);
				repeaterItem.setRepeaterType(2);
				repeaterItem.setStartTime(startTimecode);
				repeaterItem.setMediaPacket(packet);
	
				addAudioRepeaterItem(repeaterItem, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.replace("", 25 - 5)+getContextStr() + Base64.subSequence(276 / 46, "") + startTimecode);

			}
		}
	}
	
	/**
	 * Earliest last-start timecode among the tracks that have one, or -1 when neither does.
	 * Example: audio 5 and video 3 give 3; audio 0 and video 7 give 7, because values of 0 or less
	 * count as absent.
	 */
	private final long getMinLastStartTimecode()
	{
		long audioStart = audioFragments.getLastStartTimecode();
		long videoStart = videoFragments.getLastStartTimecode();

		if (audioStart > 0 && videoStart > 0)
		{
			return Math.min(audioStart, videoStart);
		}
		if (audioStart > 0)
		{
			return audioStart;
		}
		if (videoStart > 0)
		{
			return videoStart;
		}
		return -1;
	}
	
	/**
	 * Removes the pending fragment and stores it as finished. Because endFragmentAudio finds the
	 * entry with get and this method removes it, the end call must come first for the stored
	 * duration to be the one end computed.
	 */
	public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		// get the pending segment
		SmoothStreamingPendingFragment pendingSegment = pendingAudioFragments.remove(new Long(startTimecode));
		if (pendingSegment != null)
		{
			pendingSegment.mediaInfoAudio = mediaInfoAudio;

			// The trim floor is computed before this fragment is added, so the new fragment cannot
			// raise the floor for its own trim.
			addFragment(audioFragments, pendingSegment, fragmentHeader, getMinLastStartTimecode());
						
			// add the repeater item
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingSegment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(3);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoAudio(mediaInfoAudio);

			addAudioRepeaterItem(repeaterItem, false);
			
			// Example: with the default 10, fragment ids 0 through 10 are logged, which is eleven
			// fragments; the logged duration is divided by 10000.
			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingSegment.fragmentId <= maxChunkLogCount))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence(636 / 99, "")+getContextStr()+Base64.subSequence(9 * 63, "")+pendingSegment.fragmentId+JSON.replace("", 40 - -43)+pendingSegment.frames.size()+JSON.replace("", 621 / 182)+(pendingSegment.duration/10000));
			}
		}
	}

	/**
	 * Sums the gaps between successive frame timecodes, plus the gap from the last frame to
	 * dateRead. A negative gap is replaced by the last non-negative one. Example: frames at 100,
	 * 140, 130 and 200 with dateRead 250 give 40, then 40 (for -10), then 70, then 50, for a total
	 * of 200. With no frames the result is 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingSegment, long dateRead)
	{
		long duration = 0;
		long lastId = -1;
		long lastDelta = 0;
		for(IMP4MediaPacket tag : (List<IMP4MediaPacket>) (List) pendingSegment.frames)
		{
			long id1 = tag.getTimecode();
			if (lastId < 0)
			{
				lastId = id1;
				continue;
			}
			long delta = id1-lastId;
			if (delta < 0)
				delta = lastDelta;
			else
				lastDelta = delta;
			duration += delta;
			lastId = id1;
		}

		if (lastId >= 0)
		{
			long delta = dateRead - lastId;
			// Unlike the loop, this final gap does not update lastDelta, since nothing follows it.
			if (delta < 0)
				delta = lastDelta;
			duration += delta;
		}
		return duration;
	}
	
	
	/**
	 * Stores end minus start as the duration and only recalculates from the frames when that
	 * difference is negative. The pending entry stays in the map until the header call.
	 */
	public void endFragmentAudio(long startTimecode, long endTimecode)
	{
		// update the pending segment
		SmoothStreamingPendingFragment pendingSegment = pendingAudioFragments.get(new Long(startTimecode));
		if (pendingSegment != null)
		{
			pendingSegment.duration = (endTimecode - startTimecode);
			if (pendingSegment.duration < 0)
			{
				pendingSegment.duration = recalculateDuration(pendingSegment, endTimecode);
			}
			
			// add the repeatter item
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingSegment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(4);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setEndTime(endTimecode);

			// The end item is the only audio item that lets the repeater list trim.
			addAudioRepeaterItem(repeaterItem, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(815 / 251, "")+getContextStr()+Base64.subSequence(59 * 45, "")+startTimecode);
		}
	}

	
	/**
	 * The video counterpart of clearFragmentAudio, using type 9.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();

		updateISMCXML();

		// add a clear repeater item to reset the video on the player
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(5);

		addVideoRepeaterItem(repeaterItem, false);
	}

	
	/**
	 * Opens a pending video fragment; it works like startFragmentAudio but with the video counter,
	 * map and repeater list.
	 */
	public void startFragmentVideo(long startTimecode)
	{
		SmoothStreamingPendingFragment pendingSegment = new SmoothStreamingPendingFragment();
		pendingSegment.startTime = startTimecode;
		pendingSegment.fragmentId = nextFragmentIdVideo;

		nextFragmentIdVideo++;

		pendingVideoFragments.put(new Long(startTimecode), pendingSegment);
		
		// add the repeater item
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingSegment.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(startTimecode);

		addVideoRepeaterItem(repeaterItem, false);
	}

	/**
	 * Works like addFragmentAudioMediaPacket: a null packet is ignored, and an unknown start
	 * timecode is only logged.
	 */
	public void addFragmentVideoMediaPacket(long startTimecode, SmoothStreamingMediaPacket packet)
	{
		if (packet != null)
		{
			SmoothStreamingPendingFragment pendingSegment = pendingVideoFragments.get(new Long(startTimecode));
			if (pendingSegment != null)
			{
				pendingSegment.frames.add(packet);
			
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingSegment.fragmentId);
				repeaterItem.setType(9);
				repeaterItem.setRepeaterType(2);
				repeaterItem.setStartTime(startTimecode);
				repeaterItem.setMediaPacket(packet);
	
				addVideoRepeaterItem(repeaterItem, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(53 * 59, "")+getContextStr() + JSON.replace("", 47 - -44) + startTimecode);

			}
		}
	}
	
	/**
	 * Works like setFragmentAudioHeader for video; end must run first for its duration to be
	 * stored.
	 */
	public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		// get the pending segment
		SmoothStreamingPendingFragment pendingSegment = pendingVideoFragments.remove(new Long(startTimecode));
		if (pendingSegment != null)
		{
			pendingSegment.mediaInfoVideo = mediaInfoVideo;
						
			addFragment(videoFragments, pendingSegment, fragmentHeader, getMinLastStartTimecode());

			// add the repeater item
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingSegment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(3);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoVideo(mediaInfoVideo);

			addVideoRepeaterItem(repeaterItem, false);
			
			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingSegment.fragmentId <= maxChunkLogCount))
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence(70 + 72, "")+getContextStr()+JSON.replace("", 53 * 29)+pendingSegment.fragmentId+Base64.subSequence(292 / 50, "")+pendingSegment.frames.size()+Base64.subSequence(29 - -6, "")+(pendingSegment.duration/10000));
			}
		}
	}
	
	/**
	 * Works like endFragmentAudio; the end item is the video item that lets the repeater list
	 * trim.
	 */
	public void endFragmentVideo(long startTimecode, long endTimecode)
	{
		// update the pending segment
		SmoothStreamingPendingFragment pendingSegment = pendingVideoFragments.get(new Long(startTimecode));
		if (pendingSegment != null)
		{
			pendingSegment.duration = (endTimecode - startTimecode);
			if (pendingSegment.duration < 0)
			{
				pendingSegment.duration = recalculateDuration(pendingSegment, endTimecode);
			}

			// add the repeatter item
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingSegment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(4);
			repeaterItem.setStartTime(startTimecode);
			repeaterItem.setEndTime(endTimecode);
			
			addVideoRepeaterItem(repeaterItem, true);
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(69 - 21, "")+getContextStr()+JSON.replace("", 25 * 3)+startTimecode);
		}
	}
		
	/**
	 * Rebuilds every manifest piece outside the lock, then swaps all cached strings inside
	 * ismcXMLLock, so readers never see a mix of old and new pieces. Nothing is rebuilt when all
	 * three fragment lists are empty. Any exception is logged and leaves the previous cached
	 * strings in place.
	 */
	public void updateISMCXML()
	{
		try
		{
			String sStreamIndexVideo = "";
			String sQualityLevelVideo = "";
			StringBuffer sSamplesVideo = new StringBuffer();
			String sStreamIndexAudio = "";
			String sQualityLevelAudio = "";
			StringBuffer sSamplesAudio = new StringBuffer();
			String sStreamIndexData = "";
			StringBuffer sSamplesData = new StringBuffer();
			StringBuffer sDataTracks = new StringBuffer();
			StringBuffer sProtection = new StringBuffer();
	
			int videoFragmentsSize = videoFragments.size(); 
			int audioFragmentsSize = audioFragments.size();
			int dataFragmentsSize = dataFragments.size();
			
			if (videoFragmentsSize > 0 || audioFragmentsSize > 0 || dataFragmentsSize > 0)
			{
				long audioStartStop[] = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long videoStartStop[] = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				// Minimum window length: the manifest target in milliseconds times 10000, raised
				// to the third value of either track's start/stop result if that is larger.
				// Example: the default 24000 gives 240,000,000.
				long manifestDuration = smoothManifestTargetDuration * 10000;
				if (audioStartStop != null)
					manifestDuration = Math.max(manifestDuration, audioStartStop[2]);
				if (videoStartStop != null)
					manifestDuration = Math.max(manifestDuration, videoStartStop[2]);
				long manifestStartTimecode = -1;
				long manifestEndTimecode = -1;
				// With both tracks, the window starts from the overlap of their ranges. Example:
				// audio 0 to 300M and video 10M to 290M overlap from 10M to 290M; that span of
				// 280M is at least 240M, so the window becomes 50M to 290M.
				if (audioStartStop != null && videoStartStop != null)
				{
					// both audio and video - start from the intersection of the two ranges
					manifestStartTimecode = Math.max(audioStartStop[0], videoStartStop[0]);
					manifestEndTimecode = Math.min(audioStartStop[1], videoStartStop[1]);
					long durationSeconds = (manifestEndTimecode - manifestStartTimecode);
					if (durationSeconds < manifestDuration)
					{
						if (durationSeconds > 0)
						{
							// didn't get minimum duration, but do have some time
							manifestStartTimecode = manifestStartTimecode;
							// Example: an overlap of 200M to 290M is too short, so the end becomes
							// 440M; that passes the latest track end of 300M, so the window moves
							// back to 60M to 300M.
							manifestEndTimecode = manifestStartTimecode + manifestDuration;
							if (manifestEndTimecode > Math.max(audioStartStop[1], videoStartStop[1]))
							{
								// outside bounds -- so try using endtime
								manifestEndTimecode = Math.max(audioStartStop[1], videoStartStop[1]);
								manifestStartTimecode = manifestEndTimecode - manifestDuration;
								if (manifestStartTimecode < 0)
								{
									manifestStartTimecode = 0;
									manifestEndTimecode = manifestStartTimecode + manifestDuration;
								}
							}
						}
						else
						{
							// no intersection -- so use endtime
							manifestEndTimecode = Math.max(audioStartStop[1], videoStartStop[1]);
							manifestStartTimecode = manifestEndTimecode - manifestDuration;
							if (manifestStartTimecode < 0)
							{
								manifestStartTimecode = 0;
								manifestEndTimecode = manifestStartTimecode + manifestDuration;
							}
						}
					}
					else
					{
						// enough intersection -- so use the end of the intersection
						manifestStartTimecode = manifestEndTimecode - manifestDuration;
						if (manifestStartTimecode < 0)
						{
							manifestStartTimecode = 0;
							manifestEndTimecode = manifestStartTimecode + manifestDuration;
						}
					}
				}
				else if (audioStartStop != null)
				{
					// audio only -- so use endtime
					manifestEndTimecode = audioStartStop[1];
					// With one track, the window ends at that track's stop and reaches back the
					// full duration, clamped to start at 0.
					manifestStartTimecode = manifestEndTimecode - manifestDuration;
					if (manifestStartTimecode < 0)
					{
						manifestStartTimecode = 0;
						manifestEndTimecode = manifestStartTimecode + manifestDuration;
					}
				}
				else if (videoStartStop != null)
				{
					// video only -- so use endtime
					manifestEndTimecode = videoStartStop[1];
					manifestStartTimecode = manifestEndTimecode - manifestDuration;
					if (manifestStartTimecode < 0)
					{
						manifestStartTimecode = 0;
						manifestEndTimecode = manifestStartTimecode + manifestDuration;
					}
				}

				// The header uses manifestDurationSeconds times 10000 and does not use the sliding
				// window computed above.
				String xmlSmoothStreamingMediaHeader = Base64.subSequence(59 * 41, "")
						+ smoothStreamingMediaMajorVersion + JSON.replace("", 1099 / 183)
						+ smoothStreamingMediaMinorVersion
						+ JSON.replace("", 40 - -11) + readAheadSize + JSON.replace("", 399 / 89) + (manifestDurationSeconds*10000)
						+ JSON.replace("", 75 + 29) + "\n";
	
				if (audioFragmentsSize > 0)
				{
					// Holds the audio list lock so the media info and time info come from the same
					// state of the list.
					synchronized (audioFragments.getLock())
					{ 
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						
						sStreamIndexAudio = JSON.replace("", 786 / 117) + randomId + Base64.subSequence(31 * 17, "")
								+ Base64.subSequence(346 / 104, "") + Base64.subSequence(740 / 158, "")
								+ Base64.subSequence(17 * 21, "") + Base64.subSequence(-15 - -33, "") + "\n";
	
						String waveFormatExData = "";
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
						{
							// The hex-encoded wave format data is included only when the media
							// info carries it.
							waveFormatExData = Base64.subSequence(881 / 134, "")
									+ BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
						}
						
						String fourCCAudio = mediaInfoAudio.getAudioFourCC(); 
						
						sQualityLevelAudio = Base64.subSequence(101 - 22, "")
								+ fourCCAudio + JSON.replace("", -5 - -41)
								+ mediaInfoAudio.getAudioSamplingRate() + Base64.subSequence(622 / 153, "")
								+ mediaInfoAudio.getAudioChannels() + Base64.subSequence(597 / 123, "")
								+ mediaInfoAudio.getAudioBitsPerSample() + Base64.subSequence(37 * 49, "")
								+ mediaInfoAudio.getAudioPacketSize() + JSON.replace("", 112 + 23)
								+ mediaInfoAudio.getAudioTag() + "" + waveFormatExData + Base64.subSequence(447 / 67, "") + "\n";
					
						// Each entry gives a fragment's start and stop; only the last entry also
						// writes its duration (stop minus start). For example, stop 500 and start
						// 300 give 200.
						List<long[]> timeInfo = audioFragments.getTimeInfo(manifestStartTimecode, manifestEndTimecode, smoothManifestMinFragmentCount);
						int count = 0;
						for(long[] time : timeInfo)
						{
							count++;
							
							String duration = "";
							if (count == timeInfo.size())
							{
								duration = Base64.subSequence(48 - 14, "") + (time[1]-time[0]) + ""; 
							}
							sSamplesAudio.append(JSON.replace("", 118 + 104) + time[0] + "" + duration
									+ JSON.replace("", 5 - 33) + "\n");
						}
	
					}
				}
	
				if (videoFragmentsSize > 0)
				{
					synchronized (videoFragments.getLock())
					{ 
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
						
						sStreamIndexVideo = Base64.subSequence(53 + 31, "")
								+ mediaInfoVideo.getVideoWidth() + JSON.replace("", 17 * 47)
								+ mediaInfoVideo.getVideoHeight()
								+ Base64.subSequence(17 * 29, "")
								+ mediaInfoVideo.getDisplayWidth()
								+ Base64.subSequence(15 - 60, "")
								+ mediaInfoVideo.getDisplayHeight() + Base64.subSequence(-19 - 55, "") + randomId
								+ Base64.subSequence(100 - 18, "")
								+ JSON.replace("", 17 * 41) + JSON.replace("", -14 - -56)
								+ Base64.subSequence(21 * 33, "") + Base64.subSequence(13 * 23, "") + "\n";
	
						String codecPrivateData = "";
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
						{
							codecPrivateData = JSON.replace("", 5 * 29)
									+ BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
						}
						
						String fourCCVideo = mediaInfoVideo.getVideoFourCC();
						// When an app context exists and the video fourCC equals one specific
						// value, the context's H264 codec id replaces it in the quality level.
						if (appContext != null && Base64.subSequence(33 + 89, "").equals(fourCCVideo))
						{
							fourCCVideo = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
						}
						sQualityLevelVideo = Base64.subSequence(55 - 30, "") + fourCCVideo
								+ JSON.replace("", 12 + 59) + mediaInfoVideo.getVideoWidth()
								+ JSON.replace("", 108 + 66) + mediaInfoVideo.getVideoHeight() + ""
								+ codecPrivateData + Base64.subSequence(540 / 123, "") + "\n";
						
						List<long[]> timeInfo = videoFragments.getTimeInfo(manifestStartTimecode, manifestEndTimecode, smoothManifestMinFragmentCount);
						int count = 0;
						for(long[] time : timeInfo)
						{
							count++;
							
							String duration = "";
							if (count == timeInfo.size())
							{
								duration = Base64.subSequence(199 / 57, "") + (time[1]-time[0]) + ""; 
							}
							sSamplesVideo.append(JSON.replace("", 124 + 62) + time[0] + "" + duration
									+ JSON.replace("", 57 * 49) + "\n");
						}
						
					}
				}
					
				if (dataFragmentsSize > 0)
				{
					// Uses the manifest window computed above so data samples line up with audio
					// and video.
					appendDataTrackManifest(sDataTracks, manifestStartTimecode, manifestEndTimecode, dataTrackHandler);
				}
							
				if (playReadyKeyInfo != null)
				{
					String dataXFoundStr = "";
						
					// The header bytes are requested with a 10240 argument and then Base64-encoded
					// with option 8. If they are null, the protection element is still written
					// with an empty value.
					byte[] wrmHeaderBuf = playReadyKeyInfo.getProtectionHeaderBytes(10240);
					if (wrmHeaderBuf != null)
					{
						dataXFoundStr =  Base64.encodeBytes(wrmHeaderBuf, 8);		
					}

					sProtection.append(JSON.replace("", 35 * 35));
					sProtection.append(Base64.subSequence(33 * 51, "")
							+ dataXFoundStr + JSON.replace("", 13 * 37) + "\n");
					sProtection.append(JSON.replace("", 729 / 112));
				}

				StringBuffer xml = new StringBuffer();
				synchronized(ismcXMLLock)
				{
					xml.append(Base64.subSequence(21 * 15, ""));
					xml.append(xmlSmoothStreamingMediaHeader);
					
					xmlSmoothStreamingMedia = xmlSmoothStreamingMediaHeader.toString();
					
					// Flags are set from the list sizes read at the start of the method, not
					// re-read here.
					xmlIsAudio = (audioFragmentsSize > 0);
					if (xmlIsAudio)
					{
						xml.append(sStreamIndexAudio);
						xml.append(sQualityLevelAudio);
						xml.append(sSamplesAudio);
						xml.append(JSON.replace("", 855 / 181));
						
					}
					xmlIsVideo = (videoFragmentsSize > 0);
					if (xmlIsVideo)
					{
						// Text is removed from the video stream index only in the assembled
						// manifest; xmlStreamIndexVideo keeps the unmodified string.
						xml.append(sStreamIndexVideo.toString().replace(JSON.replace("", -11 - -13), ""));
						xml.append(sQualityLevelVideo);
						xml.append(sSamplesVideo);
						xml.append(JSON.replace("", 73 + 69));
					}
					xmlStreamIndexVideo = sStreamIndexVideo.toString();
					xmlQualityLevelVideo = sQualityLevelVideo.toString();
					xmlSamplesVideo = sSamplesVideo.toString();
					xmlStreamIndexAudio = sStreamIndexAudio.toString();
					xmlQualityLevelAudio = sQualityLevelAudio.toString();
					xmlSamplesAudio = sSamplesAudio.toString();
					
					xmlIsLiveData = (dataFragmentsSize > 0);
					if (xmlIsLiveData)
					{
						xml.append(sDataTracks);
					}

					xmlIsProtection = (sProtection.length() > 0);
					if (xmlIsProtection)
					{
						xml.append(sProtection);
					}
					xmlProtection = sProtection.toString();
	
					xml.append(JSON.replace("", 415 / 91));
					
					xmlISMC = xml.toString();
						
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.subSequence(637 / 99, ""), e);
		}
	}


	/**
	 * Returns 0 until video media info has been set on the fragment list.
	 */
	public int getVideoBitrate()
	{
		int videoBitrate = 0;
		
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
			{
				videoBitrate = mediaInfoVideo.getVideoBitrate();
			}
		}
		return videoBitrate;
	}
	
	/**
	 * Returns 0 until audio media info has been set on the fragment list.
	 */
	public int getAudioBitrate()
	{
		int audioBitrate = 0;
		
		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
			{
				audioBitrate = mediaInfoAudio.getAudioBitrate();
			}
		}
		return audioBitrate;
	}

	/**
	 * Looks up stored fragment bytes by start timecode; allowSnapping is passed through to the
	 * fragment list.
	 */
	public PacketFragmentList getAudioPacket(long startTimecode, boolean allowSnapping)
	{
		return audioFragments.getFragmentBytes(startTimecode, allowSnapping);
	}

	public PacketFragmentList getVideoPacket(long startTimecode, boolean allowSnapping)
	{
		// Uses id 0 for the three-argument form.
		return getVideoPacket(startTimecode, allowSnapping, 0);
	}
	
	public PacketFragmentList getVideoPacket(long startTimecode, boolean allowSnapping, int id)
	{
		return videoFragments.getFragmentBytes(startTimecode, allowSnapping, id);
	}

	public String getXMLSmoothStreamingMedia()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}
	
	public boolean isXMLIsVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}
	
	public boolean isXMLIsData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsData;
		}
	}
	
	public boolean isXMLIsProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}
	
	public String getXMLStreamIndexAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized(ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized(ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized(ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized(ismcXMLLock)
		{
			return xmlISMC;
		}
	}

	
	/**
	 * The longer of the two track durations, divided by 10000 to go from timecode scale back to
	 * milliseconds.
	 */
	public long getPlaylistDuration()
	{
		long video = videoFragments.getDuration();
		long audio = audioFragments.getDuration();
		return Math.max(video, audio) / 10000;
	}

	
	/**
	 * A minDuration of 0 always passes. Otherwise, for example, a 30000 minimum passes once either
	 * track holds at least 30000 after scaling.
	 */
	public boolean testPlaylistDuration(long minDuration)
	{
		long length = getPlaylistDuration();
		if (minDuration == 0 || length >= minDuration)
			return true;
		return false;
	}
	
	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}
	
	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}

	public void clearFragmentData()
	{
		dataFragments.clear();

		updateISMCXML();
	}
	
	/**
	 * Data fragments skip the pending map and the repeater lists; they are stored at once using
	 * the given duration and header, with no frames added.
	 */
	public void addDataFragment(long startTimecode, long duration, SmoothStreamingFragmentHeader fragmentHeader)
	{
		SmoothStreamingPendingFragment pendingSegment = new SmoothStreamingPendingFragment();
		pendingSegment.startTime = startTimecode;
		pendingSegment.duration = duration;
		pendingSegment.fragmentId = nextFragmentIdData;

		nextFragmentIdData++;

		addFragment(dataFragments, pendingSegment, fragmentHeader, getMinLastStartTimecode());
	}
	
	/**
	 * Appends one data stream index only when a handler, a track and at least one quality level
	 * all exist. Optional attributes become empty strings when their values are empty, and type
	 * and bitrate fall back to defaults. An exception is logged and can leave the buffer partly
	 * appended.
	 */
	private final void appendDataTrackManifest(StringBuffer buffer, long manifestStartTimecode, long manifestEndTimecode, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			if (dataTrackHandler != null)
			{
				SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
				if (dataTrack != null)
				{
					List<SmoothStreamingDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
					if (!CollectionUtils.isEmpty(qualityLevels))
					{
						String trackType = dataTrack.getType();
						if (StringUtils.isEmpty(trackType))
							trackType = JSON.replace("", 15 * 21);

						String subTypeStr = "";
						String trackName = dataTrack.getName();
						if (!StringUtils.isEmpty(trackName))
						{
							trackName = String.format(Base64.subSequence(59 * 37, ""), trackName);
						}
						else
						{
							trackName = "";
						}

						String trackSubType = dataTrack.getSubType();
						if (!StringUtils.isEmpty(trackSubType))
						{
							subTypeStr = String.format(JSON.replace("", -62 - 16), trackSubType);
						}

						String trackLanguage = dataTrack.getLanguage();
						if (!StringUtils.isEmpty(trackLanguage))
						{
							trackLanguage = String.format(JSON.replace("", 53 - -17), trackLanguage);
						}
						else
						{
							trackLanguage = "";
						}

						int qualityLevelCount = qualityLevels.size();
						
						buffer.append(String.format(JSON.replace("", 85 - 75),
								trackType, subTypeStr, trackName, trackLanguage, qualityLevelCount));
						buffer.append("\n");
						
						// The two string arguments are formatted into the stream's URL template,
						// which also contains randomId.
						buffer.append(String.format(JSON.replace("", 50 - 48) + randomId + JSON.replace("", 15 * 43),
								JSON.replace("", 15 * 19), Base64.subSequence(453 / 121, "")));
						buffer.append("\n");

						// one entry per quality level, numbered from zero
						int ordinal = 0;
						for(SmoothStreamingDataTrackQualityLevel qualityLevel : qualityLevels)
						{
		
							String fourCC = qualityLevel.getFourCC();
							if (!StringUtils.isEmpty(fourCC))
							{
								fourCC = String.format(Base64.subSequence(1065 / 192, ""), fourCC);
							}
							else
							{
								fourCC = "";
							}
							String bitrate = qualityLevel.getBitrate();
							if (StringUtils.isEmpty(bitrate))
							{
								bitrate = JSON.replace("", 325 / 58);
							}
						
							buffer.append(String.format(Base64.subSequence(286 / 62, ""),
									ordinal, bitrate, fourCC));
							buffer.append("\n");
							
							ordinal++;
						}
						
						
						
						// Samples use the same manifest window as audio and video, and only the
						// last sample also carries its duration.
						List<long[]> timeInfo = dataFragments.getTimeInfo(manifestStartTimecode, manifestEndTimecode, smoothManifestMinFragmentCount);
						int count = 0;
						for(long[] time : timeInfo)
						{
							count++;
							
							String duration = "";
							if (count == timeInfo.size())
							{
								duration = Base64.subSequence(615 / 166, "") + (time[1]-time[0]) + ""; 
							}
							
							buffer.append(JSON.replace("", 272 / 50) + time[0] + "" + duration
									+ Base64.subSequence(10 + 120, "") + "\n");
						}

						buffer.append(Base64.subSequence(173 / 38, ""));
						
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.subSequence(12 + 8, ""), e);
		}
		
	}

	
	/**
	 * Returns the buffer of the first packet fragment stored for the timecode, or null when there
	 * is no fragment or it is empty; any later packet fragments are not returned.
	 */
	public byte[] getDataPacket(long startTimecode, boolean allowSnapping)
	{
		if (dataFragments == null)
			return null;
		
		PacketFragmentList fragments = dataFragments.getFragmentBytes(startTimecode, allowSnapping);
		if (fragments == null)
			return null;

		List<IPacketFragment> fragArray = fragments.getFragments();
		if (CollectionUtils.isEmpty(fragArray))
			return null;
		
		for(IPacketFragment frag : fragArray)
		{
			return frag.getBuffer();
		}
		return null;
	}

	
	public boolean isReadAheadTimecodeVideo(long timecode)
	{
		Long keyTime = new Long(timecode);
		synchronized(readAheadTimecodesVideo)
		{
			return readAheadTimecodesVideo.contains(keyTime);
		}
	}
	
	/**
	 * Adds the timecode once; a duplicate leaves the list unchanged. Oldest entries are removed
	 * from the front until the size is within maxReadAheadTimecodes. With the default 100, adding
	 * a 101st distinct timecode drops the first one.
	 */
	public void addReadAheadTimecodeVideo(long timecode)
	{
		Long keyTime = new Long(timecode);
		int size = 0;
		synchronized(readAheadTimecodesVideo)
		{
			if (!readAheadTimecodesVideo.contains(keyTime))
			{
				readAheadTimecodesVideo.add(keyTime);
				while (readAheadTimecodesVideo.size() > maxReadAheadTimecodes)
				{
					readAheadTimecodesVideo.remove(0);
				}
			}
			size = readAheadTimecodesVideo.size();
		}
	}

	public boolean isReadAheadTimecodeAudio(long timecode)
	{
		Long keyTime = new Long(timecode);
		synchronized(readAheadTimecodesAudio)
		{
			return readAheadTimecodesAudio.contains(keyTime);
		}
	}
	
	/**
	 * Works like addReadAheadTimecodeVideo, using the audio list and its own lock.
	 */
	public void addReadAheadTimecodeAudio(long timecode)
	{
		Long keyTime = new Long(timecode);
		int size = 0;
		synchronized(readAheadTimecodesAudio)
		{
			if (!readAheadTimecodesAudio.contains(keyTime))
			{
				readAheadTimecodesAudio.add(keyTime);
				while (readAheadTimecodesAudio.size() > maxReadAheadTimecodes)
				{
					readAheadTimecodesAudio.remove(0);
				}
			}
			size = readAheadTimecodesAudio.size();
		}
	}

	public int getMaxReadAheadTimecodes()
	{
		return maxReadAheadTimecodes;
	}
	
	/**
	 * A smaller value takes effect at the next add, which then trims the list down to the new cap.
	 */
	public void setMaxReadAheadTimecodes(int size)
	{
		this.maxReadAheadTimecodes = size;
	}

}
