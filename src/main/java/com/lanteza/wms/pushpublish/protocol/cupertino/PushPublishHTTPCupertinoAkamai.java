/*
 * Pushes a live stream's packetized chunks to an HTTP ingest endpoint. createOutputItem reads the
 * current chunklists and chunks of each enabled rendition from a Cupertino packetizer, parses each
 * chunk's tag lines out of the chunklist text, and wraps them as output chunks. sendOutput then
 * POSTs each chunk, rebuilds and POSTs every rendition's chunklist from the shared playlistMap,
 * POSTs the top-level playlist while it is still pending, and DELETEs entries that
 * addPlaylistEntry flagged as outside the window. The pending flag and the bitrate samples are
 * shared under lock, and the per-rendition entry lists are guarded by synchronizing on
 * playlistMap. The class also formats its own stream-info line and assembles a group playlist from
 * the descriptions of other group members.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

/**
 * One instance serves as both the output builder that produces and sends items and a member of an
 * adaptive group that contributes its rendition description to a group playlist.
 */
public class PushPublishHTTPCupertinoAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder {

	public static final Class<PushPublishHTTPCupertinoAkamai> CLASS = PushPublishHTTPCupertinoAkamai.class;
	public static final String CLASSNAME = "";
    
    public static final String LIVESTREAMPACKETIZER_NAME = "";
    public static final String HTTPADAPTER_NAME = "";
    /**
     * Digit count passed to padInt when the playlistSequence number is turned into a prefix for
     * chunk media names.
     */
    public static final int DIRINDEXPADDING = 8;
	
	public static final String CUPERTINO_PLAYLISTENTRY_KEY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_MAP = "";
	public static final String CUPERTINO_PLAYLISTENTRY_BYTERANGE = "";
	public static final String CUPERTINO_PLAYLISTENTRY_ITEM = "";
	public static final String CUPERTINO_PLAYLISTHEADER_TARGETDURATION = "";
	public static final String CUPERTINO_PLAYLISTHEADER_SEQUENCE = "";
	public static final String PLAYLISTNAME = "";
	public static final String CHUNKLISTNAME_AUDIOVIDEO = "";
	public static final String CHUNKLISTNAME_AUDIOONLY = "";
	public static final String CHUNKLISTNAME_VIDEOONLY = "";
	public static final String CHUNKLISTNAME_KEYFRAMEONLY = "";
	/**
	 * Indexed by RENDITIONINDEX_* (four entries, one per index). sendOutput uses it to name each
	 * rendition's chunklist upload, and getAkamaiPlaybackChunklistURL uses it to end the playback
	 * URL.
	 */
	public static final String[] CHUNKLISTNAMES = {Base64.subSequence(611 / 157, ""), JSON.replace("", -5 + 52), JSON.replace("", 111 + 105), Base64.subSequence(410 / 87, "")};
	
	/**
	 * These indices select slots in outputItem.chunkLists and CHUNKLISTNAMES and serve as keys in
	 * playlistMap. RENDITIONINDEX_COUNT bounds every per-rendition loop in this class.
	 */
	public static final int RENDITIONINDEX_AUDIOVIDEO = 0;
	public static final int RENDITIONINDEX_AUDIOONLY = 1;
	public static final int RENDITIONINDEX_VIDEOONLY = 2;
	public static final int RENDITIONINDEX_KEYFRAMEONLY = 3;
	public static final int RENDITIONINDEX_COUNT = 4;
	
	/**
	 * Each flag is 1 shifted by its index, so AUDIOVIDEO=1, AUDIOONLY=2, VIDEOONLY=4,
	 * KEYFRAMEONLY=8. The renditions field is an OR of these; for example, 3 enables audio-video
	 * plus audio-only.
	 */
	public static final int RENDITION_AUDIOVIDEO = 1 << RENDITIONINDEX_AUDIOVIDEO;
	public static final int RENDITION_AUDIOONLY = 1 << RENDITIONINDEX_AUDIOONLY;
	public static final int RENDITION_VIDEOONLY = 1 << RENDITIONINDEX_VIDEOONLY;
	public static final int RENDITION_KEYFRAMEONLY = 1 << RENDITIONINDEX_KEYFRAMEONLY;
	
	/**
	 * Created in connect and set back to null in disconnect. sendAdaptiveGroupPlaylist and
	 * getRenditionDescription dereference it, so they need connect to have run first.
	 */
	private PushPublishHTTPPusher pusher = null;
	private int renditions = RENDITION_AUDIOVIDEO;
	private String renditionsStr = null;
	/**
	 * Counts chunks sent within the current sequence. When it reaches chunksPerSequence it resets
	 * and playlistSequence advances. With chunksPerSequence 3, chunks 0–2 get sequence 0, chunks
	 * 3–5 get sequence 1, and so on across calls.
	 */
	private int chunkSlot = 0;
	private int playlistSequence = 0;
	/**
	 * Read at the end of every sendOutput to decide whether flagged playlist entries are removed
	 * and DELETEd.
	 */
	private boolean deleteSentChunks = true;

	/**
	 * Updated only by sendOutput, without a lock. A success is counted only for a 2xx status or a
	 * faked post. disconnect logs them as success/attempt pairs.
	 */
	private int counterPOSTChunkAttempts = 0;
	private int counterPOSTChunkSuccess = 0;
	private int counterDELETEChunkAttempts = 0;
	private int counterDELETEChunkSuccess = 0;
	private int counterPOSTChunklistAttempts = 0;
	private int counterPOSTChunklistSuccess = 0;
	private int counterPOSTPlaylistAttempts = 0;
	private int counterPOSTPlaylistSuccess = 0;
	private long bytesSent = 0;
	    
	/**
	 * Guards playlistPending, the two calculated bitrates and bitrateSampleCount, which
	 * createOutputItem, sendOutput, buildStreamInf and resetNewPacketizer all touch.
	 */
	private Object lock = new Object();
	/**
	 * -1 means no bitrate has been captured yet. createOutputItem records both values once, from
	 * its third call onward, and buildStreamInf falls back to the packetizer or the configured
	 * defaults while the value is not positive.
	 */
	private long calculatedVideoBitrate = -1;
	private long calculatedAudioBitrate = -1;
	private int bitrateSampleCount = 0;
	
	/**
	 * While true, createOutputItem builds the top-level playlist text and sendOutput POSTs it. The
	 * flag is cleared only after a 2xx POST and is set again by resetNewPacketizer.
	 */
	private boolean playlistPending = true;

	/**
	 * Reads two entries from MediaStreamBase.sinfo, passes them through RTMPRequestAdapter.fS, and
	 * requires the result to contain one of two composed substrings; if neither is found the
	 * constructor throws LicensingException.
	 */
	public PushPublishHTTPCupertinoAkamai()
	throws LicensingException
	{
		try
		{
			String c = (String)MediaStreamBase.sinfo.get("");
			String sD = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), c);
			if(sD.indexOf(Base64.subSequence(17 - -34, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
			{
				if(sD.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.replace("", 4 - 47)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
			
		}
		catch (Exception e) {
			// Any failure inside the try is turned into a LicensingException with the same
			// message. This includes a missing entry, a failed cast, or the explicit throw above.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * After super.init, application properties can override the ingress domain suffix, the ingress
	 * and playback domain overrides and the redundancy-manifest flag. Each lookup defaults to the
	 * value already held, so an absent property changes nothing.
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> streamParams, HashMap<String, String> paramMap, boolean redundant){
		// setup cross-session playlist name before super.init
		playlistCrossName = JSON.replace("", 461 / 72) + appInstance.getContextStr() + "" + srcStreamName;
		playlistName = Base64.subSequence(-48 - 17, "");
		akamaiProtocolName = JSON.replace("", 43 * 47);
		httpIngressDomainSuffix = JSON.replace("", -5 - -42);

		super.init(appInstance, srcStreamName, stream, streamParams, paramMap, redundant);

    	WMSProperties appProps = appInstance.getProperties();
    	// The second suffix lookup takes the first result as its default, so when both keys are
    	// set the second key wins.
    	httpIngressDomainSuffix = appProps.getPropertyStr(JSON.replace("", 11 * 13), httpIngressDomainSuffix);
    	httpIngressDomainSuffix = appProps.getPropertyStr(JSON.replace("", 509 / 169), httpIngressDomainSuffix);
    	
    	httpIngressDomainOverride = appProps.getPropertyStr(JSON.replace("", 115 - 23), httpIngressDomainOverride);
    	httpPlaybackDomainOverride = appProps.getPropertyStr(JSON.replace("", 52 - -22), httpPlaybackDomainOverride);
    	supportRedundancyManifests = appProps.getPropertyBoolean(JSON.replace("", 739 / 144), supportRedundancyManifests);

	}
    
    /**
	 * @see IPushPublishHTTPOutputBuilder#createOutputItem
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastChunkId)
	{
    	// Stays null, and is returned as null, when the Cupertino streamer context is missing or
    	// the packetizer is not a LiveStreamPacketizerCupertino.
    	PushPublishHTTPOutputItem outputItem = null;
    	
		HTTPStreamerApplicationContextCupertinoStreamer mc = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.subSequence(23 - 52, ""), false);
    	
    	if (mc != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
    	{
    		// One chunklist slot per rendition index. Slots for renditions that are disabled or
    		// yield no chunklist stay null, and sendOutput checks for that before splitting.
    		outputItem = new PushPublishHTTPOutputItem(new String[RENDITIONINDEX_COUNT]);
    		outputItem.liveStreamPacketizer = liveStreamPacketizer;

    		LiveStreamPacketizerCupertino lp = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
    		
    		// A local snapshot taken under lock, so the whole method works from one value even if
    		// sendOutput clears the field meanwhile.
    		boolean playlistPending = false;
	        synchronized(lock)
	        {
	        	bitrateSampleCount++;
	        	// Bitrates are captured once, on the third call or later, giving the packetizer
	        	// time to measure. Calls 1 and 2 skip this; call 3 records the values. If the
	        	// packetizer still reports a negative video rate, sampling repeats on the next
	        	// call.
	        	if (bitrateSampleCount >= 3 && calculatedVideoBitrate < 0)
	        	{
	        		calculatedVideoBitrate = lp.getCalculatedBitrate();
	        		calculatedAudioBitrate = lp.getCalculatedAudioBitrate();
	        	}
	        	playlistPending = this.playlistPending;
	        }
	        
	        // Left null when no playlist is pending. The null also tells each rendition case below
	        // to skip its stream-info and URL lines.
	        StringBuffer playlistStrA = null;
	        if (playlistPending)
	        {
	        	playlistStrA = new StringBuffer();
            	playlistStrA.append(Base64.subSequence(53 * 3, ""));
            	
        		int extXVersion = mc.getExtXVersion();
        		// The version line is added only for a positive version.
        		if (extXVersion > 0)
        			playlistStrA.append(Base64.subSequence(17 * 33, "").replace("", extXVersion + "") + "\n");
	        }
	        
	        int chunkCount = lp.getChunkCount();
	        int firstChunkSampl = lp.getFirstChunkId();
			// Each index is tested against its bit in renditions. KEYFRAMEONLY has no case in the
			// switch, so even with its bit set playlistStr stays null and that rendition gets no
			// chunklist or chunks.
			for(int renditionIndex=0; renditionIndex < RENDITIONINDEX_COUNT; renditionIndex++)
		    {
		    	if ((renditions & (1 << renditionIndex)) == (1 << renditionIndex))
		    	{
		    		String playlistStr = null;
		    		// Substitute for one tag during the stripping below. It stays empty for
		    		// audio-video, so there that tag is simply removed.
		    		String replaceTag = "";
		    		switch(renditionIndex)
		    		{
		    			case RENDITIONINDEX_AUDIOVIDEO: {
		    				playlistStr = lp.getPlaylistStr();
			        		if (playlistStrA != null)
			        		{
			        			// Each enabled rendition adds a stream-info line followed by its
			        			// playback chunklist URL. The master playlist therefore lists
			        			// renditions in index order.
			        			playlistStrA.append(buildStreamInf(1 << renditionIndex, mc, lp) + "\n");
			        			playlistStrA.append(getAkamaiPlaybackChunklistURL(1 << renditionIndex) + "\n");
			        		}
		    				break;
		    			}
		    			case RENDITIONINDEX_AUDIOONLY: {
		    				playlistStr = lp.getPlaylistAudioStr();
			        		if (playlistStrA != null)
			        		{
			        			playlistStrA.append(buildStreamInf(1 << renditionIndex, mc, lp) + "\n");
			        			playlistStrA.append(getAkamaiPlaybackChunklistURL(1 << renditionIndex) + "\n");
			        		}
			        		replaceTag = Base64.subSequence(127 / 33, "");
		    				break;
		    			}
			    		case RENDITIONINDEX_VIDEOONLY: {
		    				playlistStr = lp.getPlaylistVideoStr();
			        		if (playlistStrA != null)
			        		{
			        			playlistStrA.append(buildStreamInf(1 << renditionIndex, mc, lp) + "\n");
			        			playlistStrA.append(getAkamaiPlaybackChunklistURL(1 << renditionIndex) + "\n");
			        		}
			        		replaceTag = Base64.subSequence(125 - 35, "");
			    			break;
			    		}
		    		}
		    		// Null when the packetizer returns no chunklist for this rendition; that
		    		// rendition then produces no chunks.
		    		if (playlistStr != null)
		    		{
			    		// strip tags from the packetizer's chunklist
			    		playlistStr = playlistStr.replace(JSON.replace("", 1420 / 230), "");
			    		playlistStr = playlistStr.replace(JSON.replace("", 50 + 64), "");
			    		playlistStr = playlistStr.replace(JSON.replace("", 90 - 62), "");
			    		playlistStr = playlistStr.replace(JSON.replace("", 30 + 40), "");
			    		playlistStr = playlistStr.replace(Base64.subSequence(51 * 21, ""), "");
			    		playlistStr = playlistStr.replace(JSON.replace("", 116 + 29), "");
			    		playlistStr = playlistStr.replace(Base64.subSequence(51 + 22, ""), replaceTag);
			    		playlistStr = playlistStr.replace(Base64.subSequence(-48 - 4, ""), "");
			    		playlistStr = playlistStr.replace(Base64.subSequence(1031 / 210, ""), "");
			    		playlistStr = playlistStr.replace(Base64.subSequence(53 * 21, ""), "");
			    		playlistStr = playlistStr.replace(Base64.subSequence(35 * 57, ""), "");
			        		
			    		// The stripped chunklist is kept so sendOutput can find each chunk's media
			    		// line by its index.
			    		outputItem.chunkLists[renditionIndex] = playlistStr;
			    		
			    		// generate PushPublishHTTPOutputItemChunk's for this chunklist (each chunk needs to be POSTed)
			    		String[] playlistA = playlistStr.split("\n");
				        // Chunk ids run consecutively from firstChunkId for chunkCount entries;
				        // for example, first 10 and count 3 give 10, 11 and 12.
				        for(int chunkSamplIndex=0; chunkSamplIndex < chunkCount; chunkSamplIndex++)
				        {
				        	LiveStreamPacketizerCupertinoChunk chunk = null;
				        	int chunkSampl = chunkSamplIndex + firstChunkSampl;
				        	switch(renditionIndex)
				        	{
				        		case RENDITIONINDEX_AUDIOVIDEO: {
						        	chunk = lp.getChunkById(chunkSampl);
						        	break;
				        		}
				    			case RENDITIONINDEX_AUDIOONLY: {
                                	chunk = lp.getChunkAudioById(chunkSampl);
				        			break;
				    			}
				    			case RENDITIONINDEX_VIDEOONLY: {
                                	chunk = lp.getChunkVideoById(chunkSampl);
				    				break;
				    			}
				        	}
				        	if (chunk != null)
				        	{
				        		// A chunk whose own index disagrees with the id it was fetched by
				        		// is logged and skipped rather than sent.
				        		if (chunkSampl != chunk.getChunkIndex())
				        		{
				        			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(20 - -1, "") + getContextStr() + Base64.subSequence(43 * 63, "") + chunkSampl + "" + chunk.getChunkIndex() + "");
				        			continue;
				        		}
				        		
				        		// filter out chunks that have already been sent
				        		if (chunk.getChunkIndex() <= lastChunkId)
				        			continue;
				        		
				        		// Created for every candidate chunk but added to the output only
				        		// when a matching media line is found. Its playlistEntry is cast
				        		// to PushPublishHTTPCupertinoPlaylistEntry below.
				        		PushPublishHTTPOutputItemChunk chunkWrapper = new PushPublishHTTPCupertinoOutputItemChunk(0);
		    					
		    		    		String playlistChunkKey = null;
		    		    		String playlistChunkDiscontinuity = null;
		    		    		String playlistChunkMap = null;
		    		    		String playlistChunkByteRange = null;
		    		    		String playlistChunkDescription = null;
		    		    		String playlistChunkMediaName = null;
		    		    		// Collects every line before the first one accepted by
		    		    		// isPlaylistTag, joined with newlines. addPlaylistEntry later
		    		    		// rewrites two of these header lines.
		    		    		String playlistHeader = "";
		    		    		boolean header = true;
		    		    		double duration = 0.0;
		    		    	    long chunkIndexForPlaylist = chunk.getChunkIndexForPlaylist();
		    		    	    // Walks the chunklist top to bottom, keeping the most recent line
		    		    	    // of each of four tag kinds, until it reaches the media line
		    		    	    // naming this chunk's playlist index. The tags remembered at that
		    		    	    // point belong to this chunk.
		    		    	    for(int i=0; i < playlistA.length; i++)
		    		    	    {
		    		    	    	String line = playlistA[i];
		    		    	    	if(header)
		    		    	    	{
		    		    	    		// The first tag line ends the header and is not added to
		    		    	    		// it. The scan restarts for each chunk, so every chunk of
		    		    	    		// a rendition gets the same header text.
		    		    	    		if(isPlaylistTag(line))
		    		    	    			header = false;
		    		    	    		else
		    		    	    		{
		    		    	    			if(playlistHeader.length() > 0)
		    		    	    				playlistHeader += "\n";
		    		    	    			playlistHeader += line;
		    		    	    		}
		    		    	    	}
		    		    	    	if(line.startsWith(JSON.replace("", 106 + 36)))
		    		    	    		playlistChunkKey = line;
		    		    	    	if(line.startsWith(Base64.subSequence(83 - 17, "")))
		    		    	    		playlistChunkDiscontinuity = line;
		    		    	    	if(line.startsWith(JSON.replace("", 25 * 41)))
		    		    	    		playlistChunkMap = line;
		    		    	    	if(line.startsWith(Base64.subSequence(789 / 224, "")))
		    		    	    		playlistChunkByteRange = line;
		    		    	    	// A media line matches when it has the expected prefix and
		    		    	    	// contains the chunk's playlist index as text. The line before
		    		    	    	// it is taken as the chunk's description, and the scan stops
		    		    	    	// there.
		    		    	    	if (line.startsWith(Base64.subSequence(84 + 66, "")) && line.indexOf("" + chunkIndexForPlaylist + "") >= 0)
		    		    	    	{
		    		    	    		// A match on the very first line has no preceding
		    		    	    		// description. The chunk is then left without one and is
		    		    	    		// logged as an error below.
		    		    	    		if (i > 0)
		    		    	    		{
		    		    	    			playlistChunkDescription = playlistA[i - 1];
		    		    	    			playlistChunkMediaName = playlistA[i];
		    		    	    			
		    		    	    			// The duration is cut from the description line, after
		    		    	    			// the located marker and before the end marker when
		    		    	    			// present. A parse failure leaves duration at 0.0,
		    		    	    			// which adds nothing to the target-duration maximum in
		    		    	    			// addPlaylistEntry.
		    		    	    			int extInfIndex = playlistChunkDescription.indexOf("");
			    						    if (extInfIndex >= 0)
			    						    {
			    						    	final String duration_end = "";
			    						    	String sub = playlistChunkDescription.substring(extInfIndex+1);
			    						    	extInfIndex = sub.indexOf(duration_end);
			    						    	if (extInfIndex >= 0)
			    						    		sub = sub.substring(0, extInfIndex);
			    						    	try
			    						    	{
			    						    		duration = Double.parseDouble(sub);
			    						    	}
			    						    	catch(Exception e){}
			    						    }
		    		    	    		}
		    		    	    		break;
		    		    	    	}
		    		    	    	// reset the tags collected so far
		    		    	    	if(line.startsWith(JSON.replace("", 11 * 59)))
		    		    	    	{
		    		    	    		playlistChunkKey = null;
		    		    	    		playlistChunkDiscontinuity = null;
		    		    	    		playlistChunkMap = null;
		    		    	    		playlistChunkByteRange = null;
		    		    	    	}
		    		    	    }
		    		    	    // Only chunks with both a description and a media line become
		    		    	    // output. Any other chunk is logged together with the whole
		    		    	    // chunklist.
		    		    	    if (playlistChunkDescription != null && playlistChunkMediaName != null)
		    		    	    {
		    				    	chunkWrapper.chunk = chunk;
		    				    	chunkWrapper.renditionIndex = renditionIndex;
		    				    	PushPublishHTTPCupertinoPlaylistEntry playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)chunkWrapper.playlistEntry;
		    				    	playlistEntry.playlistChunkDescription = playlistChunkDescription;
		    				    	playlistEntry.playlistChunkMediaName = playlistChunkMediaName;
		    				    	playlistEntry.playlistDuration = duration;
		    				    	playlistEntry.playlistChunkKey = playlistChunkKey;
		    				    	playlistEntry.playlistChunkDiscontinuity = playlistChunkDiscontinuity;
		    				    	playlistEntry.playlistChunkMap = playlistChunkMap;
		    				    	playlistEntry.playlistChunkByteRange = playlistChunkByteRange;
		    				    	playlistEntry.playlistHeader = playlistHeader;
		    				    	// Holds the packetizer's playlist index for now.
		    				    	// addPlaylistEntry replaces it, inside the media name too,
		    				    	// with the list's own running id.
		    				    	playlistEntry.chunkListId = chunkIndexForPlaylist;
				        		
				        		    outputItem.chunks.add(chunkWrapper);
		    		    	    }
		    		    	    else
		    		    	    {
		    		        			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 37 - 36) + getContextStr() + Base64.subSequence(88 + 122, "") + chunkIndexForPlaylist + Base64.subSequence(16 + 54, "") + playlistStr);
		    		    	    }
				        	}
				        }
		    		}
		    	}
		    }
			
			// The playlist text is attached only when this call saw the flag pending. sendOutput
			// checks the flag again before posting it.
			if (playlistPending && playlistStrA != null)
    		{
				outputItem.playlistStrA = playlistStrA.toString();
				
    			if (pushPublishHTTPPlayListDebug)
    			{
    				// The debug label tells primary from backup only for redundant pushes;
    				// otherwise it is empty.
    				String backupStr = redundant?(sendToBackupServer?Base64.subSequence(23 * 23, ""):Base64.subSequence(74 - 25, "")):"";
    				WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 27 * 49) + getContextStr() + JSON.replace("", 91 - 51) + backupStr + JSON.replace("", 55 + 72) + outputItem.playlistStrA);
    			}
    		}
    	}
    	return outputItem;
    }
	
	/**
	 * @see IPushPublishHTTPOutputBuilder#sendOutput
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteReader byteReader, int chunksPerSequence)
	{
		// break the output chunklists into String[] so we can index the chunklist based on chunklist id within the stream
	    String[][] renditionChunkLists = new String[RENDITIONINDEX_COUNT][];
	    for(int renditionIndex=0; renditionIndex < RENDITIONINDEX_COUNT; renditionIndex++)
	    {
	    	if (outputItem.chunkLists[renditionIndex] != null)
	    		renditionChunkLists[renditionIndex] = outputItem.chunkLists[renditionIndex].split("\n");
	    }
		
		// Computed once and used as the prefix of every chunk, chunklist, playlist and DELETE
		// request in this call.
		String ingressPath = getIngressPath();
		// Maximum number of live entries per rendition chunklist. Passed to addPlaylistEntry,
		// which flags older entries for deletion.
		int playlistCount = getPlaylistCount();

	    // send POST chunk data for audio, video
		for (PushPublishHTTPOutputItemChunk outputItemChunk : outputItem.chunks)
		{
	    	LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)outputItemChunk.chunk;

		    // One fragment per non-empty block, in block order.
		    PacketFragmentList packetFragmentList = buildPacketFragments(chunk);

        	// get the media name as of the current chunklist
		    String playlistChunkMediaName = Base64.subSequence(48 + 108, "") + chunk.getChunkIndexForPlaylist() + Base64.subSequence(223 / 40, "");
		    String chunkIndexString = "" + chunk.getChunkIndexForPlaylist() + "";
		    // The rendition's split chunklist is non-null for items from createOutputItem, since a
		    // chunk is only added after its rendition's chunklist was stored.
		    for(int i=0; i < renditionChunkLists[outputItemChunk.renditionIndex].length; i++)
		    {
		    	if (renditionChunkLists[outputItemChunk.renditionIndex][i].indexOf(chunkIndexString) >= 0)
		    	{
		    		playlistChunkMediaName = renditionChunkLists[outputItemChunk.renditionIndex][i];
		    		break;
		    	}
		    }
		    
		    // addPlaylistEntry rewrites the entry's media name to begin with the padded sequence
		    // and to use the list's running id. When it returns an entry, the POST uses that
		    // rewritten name.
		    String mediaName = ingressPath + "" + padInt(playlistSequence, DIRINDEXPADDING);
		    String chunkStr = padInt(playlistSequence, DIRINDEXPADDING);
		    mediaName = mediaName + "" + playlistChunkMediaName;
		    
		    // The entry joins the rendition's list before the POST is attempted, so it appears in
		    // the next chunklist even if the chunk upload fails.
		    PushPublishHTTPCupertinoPlaylistEntry chunkEntry = addPlaylistEntry(outputItemChunk.renditionIndex, (PushPublishHTTPCupertinoPlaylistEntry )outputItemChunk.playlistEntry, chunkStr, playlistCount);
		    if (chunkEntry != null)
		    	mediaName = ingressPath + "" + chunkEntry.playlistChunkMediaName;

		    HTTPByteReaderResult byteReaderResult = null;
	    	// With fakePosts a 200 result is made up without any network request, so counters,
	    	// bytesSent and the pending flag change as if every request succeeded.
	    	if (fakePosts)
	    	{
	    		byteReaderResult = new HTTPByteReaderResult();
	    		byteReaderResult.status = 200;
	    	}
	    	else
	    	{
		    	byteReaderResult = byteReader.write(mediaName, packetFragmentList);
			    // Without socket reuse, the connection is closed after every single request.
			    if (!reuseSockets)
			    	byteReader.close();
	    	}

	    	counterPOSTChunkAttempts++;
	        // Only a 2xx status counts as success; bytesSent then adds the fragment list's size.
	        if (byteReaderResult != null && byteReaderResult.status >= 200 && byteReaderResult.status < 300)
	        {
	        	counterPOSTChunkSuccess++;
	        	bytesSent += packetFragmentList.size();
		    }
				    
		    if (pushPublishStreamDebug)
		    {
		    		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(31 * 45, "") + getContextStr() + JSON.replace("", 52 + 71) + getRenditionLabel(outputItemChunk.renditionIndex) + JSON.replace("", 71 + 49) + chunk.getChunkIndex() + JSON.replace("", 50 - 45) + mediaName + JSON.replace("", 94 - 91) + ((byteReaderResult == null) ? JSON.replace("", 3 * 13) : Integer.valueOf(byteReaderResult.status)));
		    }
		    
		    // The slot advances for every chunk whether or not its POST succeeded, so sequence
		    // numbering depends only on the number of chunks sent.
		    chunkSlot++;
		    if (chunkSlot >= chunksPerSequence)
		    {
		    	chunkSlot = 0;
		    	playlistSequence++;
		    }	    
		}
    
		// send chunklists for each rendition
		for(int renditionIndex=0; renditionIndex < RENDITIONINDEX_COUNT; renditionIndex++)
	    {
			// Chunklists are posted after all chunks, so they only name media already uploaded in
			// this call. buildPlaylist returns null for a rendition that never had an entry, and
			// that rendition is skipped.
			String playlistStr = buildPlaylist(renditionIndex);
			if (playlistStr != null)
			{
				String mediaName = ingressPath + "" + CHUNKLISTNAMES[renditionIndex];

		        HTTPByteReaderResult byteReaderResult = null;
		    	if (fakePosts)
		    	{
		    		byteReaderResult = new HTTPByteReaderResult();
		    		byteReaderResult.status = 200;
		    	}
		    	else
		    	{ 
			        byteReaderResult = byteReader.write(mediaName, playlistStr);
                	if (!reuseSockets)
                		byteReader.close();
            	}
                					
                counterPOSTChunklistAttempts++;
	            if (byteReaderResult != null && byteReaderResult.status >= 200 && byteReaderResult.status < 300)
	            {
		        	counterPOSTChunklistSuccess++;
		        	// The chunklist's size is counted as its String length.
		        	bytesSent += playlistStr.length();
	            }
		    	if (pushPublishStreamDebug)
		    	{
		    		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(1277 / 227, "") + getContextStr() + Base64.subSequence(91 + 8, "") + getRenditionLabel(renditionIndex) + Base64.subSequence(44 - -35, "") + mediaName + Base64.subSequence(31 * 11, "") + ((byteReaderResult == null) ? Base64.subSequence(67 - 36, "") : Integer.valueOf(byteReaderResult.status)));
		    	
		    	}
			}
	    }

		// Read again under lock, because an earlier sendOutput may have cleared the flag after
		// this item was built.
		boolean playlistPending = false;
		synchronized(lock)
		{
			playlistPending = this.playlistPending;
		}
		
		// send the playlist while it is pending
		if (outputItem.playlistStrA != null && playlistPending)
		{
			String mediaName = ingressPath + "" + JSON.replace("", 36 - 41);
			
	        HTTPByteReaderResult byteReaderResult = null;
	    	if (fakePosts)
	    	{
	    		byteReaderResult = new HTTPByteReaderResult();
	    		byteReaderResult.status = 200;
	    	}
	    	else
	    	{		    
	            byteReaderResult = byteReader.write(mediaName, outputItem.playlistStrA);
	       		if (!reuseSockets)
	       			byteReader.close();
	        }
	        
        	counterPOSTPlaylistAttempts++;
            if (byteReaderResult != null && byteReaderResult.status >= 200 && byteReaderResult.status < 300)
            {
	            synchronized(lock)
                {
            		// Cleared only on a 2xx reply, so after a failed POST the next item still
            		// carries and retries the playlist.
            		this.playlistPending = false;
	            }
            		
            	counterPOSTPlaylistSuccess++;
            	bytesSent += outputItem.playlistStrA.length();
            }

			if (pushPublishStreamDebug)
			{
	    		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(45 * 5, "") + getContextStr() + Base64.subSequence(27 * 21, "") + mediaName + Base64.subSequence(-53 - 37, "") + ((byteReaderResult == null) ? JSON.replace("", 510 / 167) : Integer.valueOf(byteReaderResult.status)));
			}
		}
		
		// delete sent chunks if enabled
		if (deleteSentChunks)
		{
			// The whole DELETE pass holds the playlistMap lock, including its network requests,
			// which blocks addPlaylistEntry and buildPlaylist until it ends.
			synchronized(playlistMap)
			{
				for(int renditionIndex=0; renditionIndex < RENDITIONINDEX_COUNT; renditionIndex++)
			    {
					Integer playlistKey = new Integer(renditionIndex);
					PushPublishHTTPPlaylistList playlistList = (PushPublishHTTPPlaylistList)playlistMap.map.get(playlistKey);
					if (playlistList != null)
					{
				        HTTPByteReaderResult byteReaderResult = null;
						PushPublishHTTPCupertinoPlaylistEntry playlistEntry = null;
						// addPlaylistEntry flags the oldest entries first, so flagged entries form
						// a prefix of the list and are taken from its head. Each entry is removed
						// before its DELETE is sent, so a failed DELETE is not retried.
						while((playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)playlistList.entries.get(0)).delete)
						{
							playlistList.entries.remove(0);
							String mediaName = ingressPath + "" + playlistEntry.playlistChunkMediaName;

					    	if (fakePosts)
					    	{
					    		byteReaderResult = new HTTPByteReaderResult();
					    		byteReaderResult.status = 200;
					    	}
					    	else
					    	{		    
						    	byteReaderResult = byteReader.delete(mediaName);
	            		    	if (!reuseSockets)
	            		    		byteReader.close();
					    	}
					    	
				        	counterDELETEChunkAttempts++;
			                if (byteReaderResult != null && byteReaderResult.status >= 200 && byteReaderResult.status < 300)
			                	counterDELETEChunkSuccess++;

		                    if (pushPublishStreamDebug)
					    	{	
					    		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(481 / 143, "") + getContextStr() + JSON.replace("", 15 * 27) + getRenditionLabel(renditionIndex) + JSON.replace("", -18 - 59) + mediaName + Base64.subSequence(49 - -28, "") + ((byteReaderResult == null) ? JSON.replace("", -63 - 46) : Integer.valueOf(byteReaderResult.status)));
					    	}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Wraps each block's buffer, offset and length as a PacketFragment without joining them, so
	 * the request body is the blocks in order.
	 */
	private final PacketFragmentList buildPacketFragments(LiveStreamPacketizerCupertinoChunk chunk)
	{
		List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
		PacketFragmentList packetFragmentList = new PacketFragmentList();

		// empty blocks are skipped
		for(LiveStreamingCupertinoBlock block : blockList)
		{
			if (block.getLen() <= 0)
				continue;
	        packetFragmentList.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
		}
		
		return packetFragmentList;
	}
	
	/*
	 * creates a HLS rendition playlist for the specified rendition index (0..3)
	 * @return HLS chunk playlist for the given rendition/track, or null if there are no entries for it
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private final String buildPlaylist(int renditionIndex)
	{
		// Stays null only when the rendition has no list yet. If a list exists but every entry is
		// flagged, the result is an empty string, and sendOutput still posts it.
		String playlistBuilt = null;
		
		Integer playlistKey = new Integer(renditionIndex);
	    synchronized(playlistMap)
	    {
	        PushPublishHTTPPlaylistList playlistList = (PushPublishHTTPPlaylistList)playlistMap.map.get(playlistKey);
	        if (playlistList != null)
	        {
	        	playlistBuilt = "";
	        	int index = 0;
			    for(PushPublishHTTPCupertinoPlaylistEntry playlistEntry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)playlistList.entries)
			    {
			    	if (playlistEntry.delete)
			    		continue;
			    	// The header comes from the first entry not flagged for deletion.
			    	// addPlaylistEntry rewrites the header on that same entry, so the target
			    	// duration and sequence reflect the current window.
			    	if (playlistBuilt.length() <= 0)
			    		playlistBuilt += playlistEntry.playlistHeader + "\n";
			    	// index counts emitted entries, so a discontinuity line is never written
			    	// before the first entry in the window.
			    	if (index > 0 && playlistEntry.playlistChunkDiscontinuity != null)
			    		playlistBuilt += playlistEntry.playlistChunkDiscontinuity + "\n";
			    	if (playlistEntry.playlistChunkKey != null)
			    		playlistBuilt += playlistEntry.playlistChunkKey + "\n";
			    	if (playlistEntry.playlistChunkMap != null)
			    		playlistBuilt += playlistEntry.playlistChunkMap + "\n";
			    	if (playlistEntry.playlistChunkByteRange != null)
			    		playlistBuilt += playlistEntry.playlistChunkByteRange + "\n";
			    	if (playlistEntry.playlistChunkDescription != null)
			    		playlistBuilt += playlistEntry.playlistChunkDescription + "\n";
			    	if (playlistEntry.playlistChunkMediaName != null)
			    		playlistBuilt += playlistEntry.playlistChunkMediaName + "\n";
			    	index++;
			    }	        	
	        }
	    }

		return playlistBuilt;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private final PushPublishHTTPCupertinoPlaylistEntry addPlaylistEntry(int renditionIndex, PushPublishHTTPCupertinoPlaylistEntry chunkEntry, String mediaNamePrefix, int maxChunks)
	{
		// Appends the entry to its rendition's list, renumbers it, trims the window to maxChunks
		// entries, and rewrites the header of the first live entry. The same entry is returned
		// with its media name changed.
		int size = 0;
		int extinfcount = 0;
		String chunkHeader = null;
		long updateTime = System.currentTimeMillis();
		Integer playlistKey = new Integer(renditionIndex);
		PushPublishHTTPPlaylistList playlistList = null;
		
	    synchronized(playlistMap)
	    {
	        playlistList = (PushPublishHTTPPlaylistList)playlistMap.map.get(playlistKey);
	        // Lists are created lazily, one per rendition key, on the first entry.
	        if (playlistList == null)
	        {
	        	playlistList = new PushPublishHTTPPlaylistList();
	        	playlistMap.map.put(playlistKey, playlistList);
	        	if (pushPublishHTTPPlayListDebug)
	        		WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 110 + 61) + getContextStr() + Base64.subSequence(543 / 170, "") + playlistList.nextChunkId);
	        }
	
	        playlistList.entries.add(chunkEntry);
	        // Marks the shared map as updated at the time this entry was added.
	        playlistMap.lastUpdate = updateTime;

		    // Every occurrence of the old id text in the media name is replaced by the list's next
		    // id, and the sequence prefix is prepended. For example, with chunkListId 57 and
		    // nextChunkId 3, each "57" becomes "3".
		    chunkEntry.playlistChunkMediaName = mediaNamePrefix + "" + chunkEntry.playlistChunkMediaName.replace("" + chunkEntry.chunkListId + "", "" + playlistList.nextChunkId + "");
		    chunkEntry.chunkListId = playlistList.nextChunkId;
		    
		    // A one-time request held on the list. The first entry added afterwards gets a
		    // discontinuity line, and the flag is cleared.
		    if (playlistList.markEntryAsDiscontinuity)
		    {
		    	playlistList.markEntryAsDiscontinuity = false;
		    	chunkEntry.playlistChunkDiscontinuity = Base64.subSequence(7 * 63, "");
		    }
		    playlistList.nextChunkId++;
	
		    // flag the oldest entries beyond maxChunks for deletion, handing their key on to the next entry
		    PushPublishHTTPCupertinoPlaylistEntry listEntry;
		    size = playlistList.entries.size();
		    int cnt = size;
		    // Flags the oldest entries until the remaining count equals maxChunks. With size 7 and
		    // maxChunks 5, entries 0 and 1 are flagged. Entries flagged earlier but not yet
		    // removed are counted again.
		    for(int i=0; i < size && cnt > maxChunks; i++, cnt--)
		    {
		    	listEntry = (PushPublishHTTPCupertinoPlaylistEntry)playlistList.entries.get(i);
	    		listEntry.delete = true;
	    		// A key line on a flagged entry is handed to the next entry if that one has none,
	    		// so the first surviving entry still carries a key.
	    		if (listEntry.playlistChunkKey != null)
	    		{
	    			PushPublishHTTPCupertinoPlaylistEntry nextListEntry = null;
	    			if (i+1 < size)
	    				nextListEntry = (PushPublishHTTPCupertinoPlaylistEntry)playlistList.entries.get(i+1);
	    			if (nextListEntry != null && nextListEntry.playlistChunkKey == null)
	    				nextListEntry.playlistChunkKey = listEntry.playlistChunkKey;
	    		}
		    }
		    double tst = 0;
		    PushPublishHTTPCupertinoPlaylistEntry lastActiveEntry = null;
		    // The target duration is the largest rounded-up duration among live entries; for
		    // example, 5.2, 6.0 and 5.9 give 6. The first live entry is the one whose header is
		    // rewritten.
		    for(PushPublishHTTPCupertinoPlaylistEntry activePlaylistEntry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)playlistList.entries)
		    {
	        	if (activePlaylistEntry.delete == false)
	        	{
	        		tst = Math.ceil(activePlaylistEntry.playlistDuration);
	        		if (tst > extinfcount)
	        			extinfcount = (int)tst;
	        		if (lastActiveEntry == null)
	        			lastActiveEntry = activePlaylistEntry;
	        	}
		    }
			String[] headerA = lastActiveEntry.playlistHeader.split("\n");
			chunkHeader = "";
			for(int idx=0; idx < headerA.length; idx++)
			{
				String line = headerA[idx];
				// One header line is replaced with a tag plus the computed maximum duration.
				// Another is replaced with a tag plus the first live entry's chunkListId, so the
				// header's numbering starts at the oldest entry still listed.
				if (line.startsWith(Base64.subSequence(-13 - -30, "")))
					line = JSON.replace("", 54 - 62) + extinfcount;
				if (line.startsWith(JSON.replace("", 63 * 37)))
					line = Base64.subSequence(53 * 5, "") + lastActiveEntry.chunkListId;
				if(chunkHeader.length() > 0)
					chunkHeader += "\n";
				chunkHeader += line;
			}
			lastActiveEntry.playlistHeader = chunkHeader;
	    }

		return chunkEntry;
	}
	
	/**
	 * A line counts as a tag when it starts with any of six prefixes. createOutputItem uses the
	 * first such line to end the chunklist header.
	 */
	private final boolean isPlaylistTag(String line)
	{
		if (line.startsWith(JSON.replace("", 488 / 100)))
			return true;
		if (line.startsWith(Base64.subSequence(-61 - -50, "")))
			return true;
		if (line.startsWith(JSON.replace("", -28 - -18)))
			return true;
		if (line.startsWith(JSON.replace("", 49 * 25)))
			return true;
		if (line.startsWith(Base64.subSequence(-94 + 109, "")))
			return true;
		if (line.startsWith(Base64.subSequence(9 * 15, "")))
			return true;
		
		return false;
	}
	
	@Override
	public String getContextStr()
	{
        // Joins the application context, source stream name and destination stream name into the
        // prefix used by log lines.
        return appInstance.getContextStr()+""+srcStreamName+JSON.replace("", 45 * 25)+dstStreamName;
	}
	
	@Override
	public String getIngressPath()
	{
        // The resolved stream id, then the event name if set, then the destination stream name.
        // Every ingest request in sendOutput starts with this path.
        return "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? ("") : ("" + akamaiEventName)) + "" + dstStreamName;
	}
	
    @Override
    public String getAkamaiIngressAdaptiveGroupPath(String akamaiAdaptiveGroupName)
    {
    	// Same layout as getIngressPath, but ends with the adaptive group name instead of the
    	// destination stream.
    	return "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? ("") : ("" + akamaiEventName)) + "" + akamaiAdaptiveGroupName;
    }
    
    @Override
    public String getIngressDomain()
    {
    	// An override takes precedence, with a placeholder in it replaced by the host id.
    	// Otherwise the domain is a primary or backup prefix, then the host id, then the
    	// configured suffix.
    	String server = null;
    	if (httpIngressDomainOverride != null)
    		server = httpIngressDomainOverride.replace(JSON.replace("", 11 - -26), akamaiHostId);
    	else
	    	server = (sendToBackupServer?Base64.subSequence(57 * 15, ""):JSON.replace("", 40 - 23)) + akamaiHostId + "" + httpIngressDomainSuffix;
    	return server;
    }

	/**
	 * Returns the lowest of the four known flags set in the mask, or 0 when none is set. For
	 * example, 6 gives AUDIOONLY (2). Bits above 8 are ignored.
	 */
	private final int lowestRenditionBit(int renditions)
	{
		int t = 0;
		if ((renditions & RENDITION_AUDIOVIDEO) == RENDITION_AUDIOVIDEO)
			t = RENDITION_AUDIOVIDEO;
		else if ((renditions & RENDITION_AUDIOONLY) == RENDITION_AUDIOONLY)
			t = RENDITION_AUDIOONLY;
		else if ((renditions & RENDITION_VIDEOONLY) == RENDITION_VIDEOONLY)
			t = RENDITION_VIDEOONLY;
		else if ((renditions & RENDITION_KEYFRAMEONLY) == RENDITION_KEYFRAMEONLY)
			t = RENDITION_KEYFRAMEONLY;
		return t;
	}
	
	/**
	 * Maps exactly one known flag to its index; any other value, including a mask of several
	 * flags, gives -1.
	 */
	private final int renditionToIndex(int rendition)
	{
		int index = -1;

		if (rendition == RENDITION_AUDIOVIDEO)
			index = RENDITIONINDEX_AUDIOVIDEO;
		else if (rendition == RENDITION_AUDIOONLY)
			index = RENDITIONINDEX_AUDIOONLY;
		else if (rendition == RENDITION_VIDEOONLY)
			index = RENDITIONINDEX_VIDEOONLY;
		else if (rendition == RENDITION_KEYFRAMEONLY)
			index = RENDITIONINDEX_KEYFRAMEONLY;	
		
		return index;
	}

	/**
	 * For a mask of several flags only the lowest one is used; for example, 6 gives AUDIOONLY,
	 * index 1, ending in CHUNKLISTNAMES[1]. The result is null when no known flag is set.
	 */
	public String getAkamaiPlaybackChunklistURL(int renditions)
	{
		String url = null;
    	
		renditions = lowestRenditionBit(renditions);
		if (renditions > 0)
		{
			int index = renditionToIndex(renditions);
			url = akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + Base64.subSequence(51 * 27, "") + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? ("") : ("" + akamaiEventName)) + "" + dstStreamName + "" + CHUNKLISTNAMES[index];
		}
		
		return url;
	}
	
    @Override
    public void resetNewPacketizer(ILiveStreamPacketizer packetizer)
    {
    	// clear bitrate info and mark the playlist as pending again
        synchronized(lock)
        {
        	playlistPending = true;
        	calculatedVideoBitrate = -1;
        	calculatedAudioBitrate = -1;
        	bitrateSampleCount = 0;
        	// The chunklist window size is taken from the new packetizer. The cast assumes a
        	// LiveStreamPacketizerCupertino.
        	setPlaylistCountFromPacketizer(((LiveStreamPacketizerCupertino)packetizer).getPlaylistChunkCount());
        }
    }
    
    @Override
    public String getGroupId()
    {
    	// The group is identified by the host id, stream id, event name, destination stream and
    	// renditions string. The backup term adds whatever its chosen branch holds.
    	String groupId = (sendToBackupServer?"":"") + "" + this.getAkamaiHostId() + "" + this.getAkamaiStreamId() + "" + this.getAkamaiEventName() + "" + this.getDstStreamName() + "" + this.getRenditionsStr();
    	return groupId;
    }
    
    @Override
    public String getGroupMemberName()
    {
		String server = sendToBackupServer?"":"";
    	// Like the group id, plus the server and redundancy markers, so primary and backup members
    	// of one group have distinct names.
    	String groupMemberName = this.getAkamaiHostId() + "" + this.getAkamaiStreamId() + "" + this.getAkamaiEventName() + "" + this.getDstStreamName() + "" + this.getRenditionsStr() + "" + server + (redundant?"":"");
    	return groupMemberName;
    }

    @Override
    public String getRedundancyPairId()
    {
    	// Null unless this push is redundant.
    	String pairId = null;
    	if (isRedundant())
    	{
    		String server = sendToBackupServer?"":"";
    		pairId = server + "" + this.getSrcStreamName() + "" + this.getDstStreamName() + "" + JSON.replace("", 13 * 49) + "" + this.getAkamaiHostId() + "" + this.getAkamaiStreamId() + "" + this.getAkamaiEventName();
    	}
    	return pairId;
    }
    
	@Override
	public String sendAdaptiveGroupPlaylist(String akamaiAdaptiveGroupName, String playlist)
	{
		// Opens a new HTTPByteReader for each call and uses the pusher's retry count. Failures are
		// only logged, and the playback URL is returned either way.
		String request = getAkamaiIngressAdaptiveGroupPath(akamaiAdaptiveGroupName) + "" + Base64.subSequence(88 + 4, "");
		
		String playbackURL = getAkamaiPlaybackAdaptiveGroupURL(akamaiAdaptiveGroupName);
		try
		{
        	if (pushPublishHTTPPlayListDebug)
        	{
        		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(349 / 53, "") + getContextStr() + JSON.replace("", 35 * 37) + akamaiAdaptiveGroupName + JSON.replace("", 37 - -29) + playlist);
        	}

    		HTTPByteReader httpByteReader = new HTTPByteReader(getIngressDomain(), getIngressPort());
    		httpByteReader.setMaxRetries(pusher.getRetryCount());

	        HTTPByteReaderResult byteReaderResult = null;
	        
	    	if (fakePosts)
	    	{
	    		byteReaderResult = new HTTPByteReaderResult();
	    		byteReaderResult.status = 200;
	    	}
	    	else
	    	{		    
	            byteReaderResult = httpByteReader.write(request, playlist);
	    	}

        	if (pushPublishStreamDebug)
        	{
        		WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 108 - 54) + getContextStr() + Base64.subSequence(678 / 151, "") + request + JSON.replace("", 768 / 177) + ((byteReaderResult == null)?JSON.replace("", 69 - 54):Integer.valueOf(byteReaderResult.status)));
        	}

	    	// Reached only when no exception was thrown.
	    	httpByteReader.close();
    	}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 600 / 198) + getContextStr() + JSON.replace("", -52 - -48), e);
        }
		
		return playbackURL;
	}
	
	/*
	 * for master playlist to use 'manually'
	 */
	@Override
	public String getPlaylistRenditionDescription()
	{
		// Null when there is no stream-info line or no chunklist URL. Otherwise the result is the
		// two as consecutive lines, ready to be concatenated into a group playlist.
		String rd = null;
		String rdesc = getRenditionDescription();
		if (rdesc != null)
		{
			String playlistURL = getAkamaiPlaybackChunklistURL(renditions);
			if (playlistURL != null)
				rd = rdesc + "\n" + playlistURL + "\n";
		}

		return rd;
	}
	
	/**
	 * manually create master playlist
	 */
	@Override
	public String createGroupPlaylist(String akamaiAdaptiveGroupName, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveRenditions, List<List<IPushPublishHTTPAdaptiveGroup>> backupRenditions)
	{
		// Uses the adaptive renditions if there are any, otherwise the backup renditions. The
		// descriptions in each inner list are concatenated. If no member contributes a
		// description, the buffer is cleared and an empty string is returned.
		StringBuffer gpl = new StringBuffer();
		
		try
		{
			List<List<IPushPublishHTTPAdaptiveGroup>> renditions = null;
			if (adaptiveRenditions != null && adaptiveRenditions.size() > 0)
				renditions = adaptiveRenditions;
			else if (backupRenditions != null && backupRenditions.size() > 0)
				renditions = backupRenditions;
			
			if (renditions != null && renditions.size() > 0)
			{
		    	// generate playlist
				gpl.append(Base64.subSequence(119 - 60, ""));

        		int extXVersion = 0;
        		HTTPStreamerApplicationContextCupertinoStreamer mc = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.subSequence(1372 / 238, ""), false);
        		if (mc != null)
            		extXVersion = mc.getExtXVersion();
        		if (extXVersion > 0)
        			gpl.append(JSON.replace("", 63 * 55).replace("", Integer.toString(extXVersion)) + "\n");
        		
        		StringBuffer rposBuffer = new StringBuffer();
        		StringBuffer rendBuffer = new StringBuffer();

				for(List<IPushPublishHTTPAdaptiveGroup> l : renditions)
				{
					// A newline separates groups once at least one earlier group added text.
					if (rposBuffer.length() > 0)
						rposBuffer.append("\n");
					
					rendBuffer.setLength(0);
					for(IPushPublishHTTPAdaptiveGroup e : l)
					{
						String rd = e.getPlaylistRenditionDescription();
						if (rd != null)
							rendBuffer.append(rd);
					}
					if (rendBuffer.length() > 0)
						rposBuffer.append(rendBuffer);
				}
				if (rposBuffer.length() > 0)
					gpl.append(rposBuffer);
				else
					gpl.setLength(0);
			}
		}
		catch (Exception e)
		{
			// Any exception is logged, and whatever was built so far is returned.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 679 / 222), e);
		}

		return gpl.toString();
    }
    
    public String getRenditionDescription()
    {
    	String line = null;
        
    	// Uses the pusher's last packetizer. The result is null when there is no packetizer, no
    	// known rendition flag, or no streamer context.
    	LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)pusher.getLastPacketizer();
    	if (packetizer != null)
    	{
	    	// build for lowest rendition
			int rendition = lowestRenditionBit(this.renditions);
			if (rendition != 0)
	    	{
				HTTPStreamerApplicationContextCupertinoStreamer mc = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.subSequence(1061 / 208, ""), false);
		    	if (mc != null)
		    		line = buildStreamInf(rendition, mc, packetizer);
	    	}
    	}
    	return line;
    }
    
	/**
	 * format a known rendition as a renditionDescription string for 'master playlist' construction
	 * 
	 * @param rid		rendition bit
	 * @param mc		configuration info for this request (like codec string format)
	 * @param lp		information about this stream's media
	 * @return			playlist description line for this rendition, or null for an empty playlist
	 */
    private final String buildStreamInf(int rid, HTTPStreamerApplicationContextCupertinoStreamer mc, LiveStreamPacketizerCupertino lp)
    {
    	String bitrate = null;
    	String resolution = null;
    	String extInfCodec = null;
    	String suffix = "";
    	
		// An empty packetizer playlist gives no stream-info line at all.
		if (lp.isEmptyPlaylist())
			return null;
		
		int extInfCodecId = mc.getCodecStringFormatId();
		int defaultVideoDataRate = mc.getDefaultVideoBitrate();
		int defaultAudioDataRate = mc.getDefaultAudioBitrate();
	    int programIndex = mc.getPlaylistProgramId();
		
	    long rate;
		// For audio-video, the bitrate is the captured sample if positive, else the packetizer's
		// current value, else the configured default. With a sample of -1 and a packetizer value
		// of 0, the default video rate is used.
		switch(rid)
		{
		case RENDITION_AUDIOVIDEO:
			resolution = lp.getResolutionStr();
			extInfCodec = lp.getCodecsStr(extInfCodecId);

	        synchronized(lock)
	        {
	        	rate = calculatedVideoBitrate;
	        }
			if (rate <= 0)
    			rate = lp.getCalculatedBitrate();
			bitrate = (rate > 0 ? rate : defaultVideoDataRate) + "";
    		break;
			
		// Audio-only has no resolution and uses the configured default audio rate when no positive
		// rate is found.
		case RENDITION_AUDIOONLY:
			extInfCodec = lp.getCodecsAudioStr(extInfCodecId);
			
	        synchronized(lock)
	        {
	        	rate = calculatedAudioBitrate;
	        }
			if (rate <= 0)
    			rate = lp.getCalculatedBitrate();
			bitrate = (rate > 0 ? rate : defaultAudioDataRate) + "";
    		break;
			
    	default:
    		break;
		}
		
		if (extInfCodec != null)
			extInfCodec = Base64.subSequence(14 + 70, "") + extInfCodec + "";
		else
			extInfCodec = "";
		if (resolution != null)
			resolution = Base64.subSequence(91 + 78, "") + resolution;
		else
			resolution = "";
		
        String programTag = "";
        // The program tag is added only for a non-negative program id.
        if (programIndex >= 0)
        	programTag = JSON.replace("", 6 - -62) + programIndex + "";
		
		return Base64.subSequence(733 / 112, "") + programTag + JSON.replace("", 955 / 151) + bitrate + extInfCodec + resolution + suffix;
    }

	public String padInt(int x, int digits)
	{
		String str = x + "";
		while(str.length() < digits)
			str = "" + str;
		return str;
	}

	
	// IPushPublishHTTPOutputBuilder methods
	@Override
	public String getLiveStreamPacketizerName()
	{
		return Base64.subSequence(-55 - -23, "");
	}
    
    @Override
    public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer)
    {
    	// Null for a null packetizer; otherwise the packetizer's own lock object. The cast assumes
    	// a Cupertino packetizer.
    	Object packetizerLock = null;
    	if (liveStreamPacketizer != null)
    	{
    		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
    		packetizerLock = packetizer.getLock();
    	}
    	return packetizerLock;
    }
    
    @Override
    public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
    {
    	// Returns 0 when no packetizer is given; otherwise the packetizer's last chunk id, which
    	// createOutputItem compares against chunk indices.
    	int lastChunkId = 0;
    	if (liveStreamPacketizer != null)
    	{
    		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
    		lastChunkId = packetizer.getLastChunkId();
    	}
    	return lastChunkId;
    }
    
    @Override
    public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
    {
    	// Returns 0 when no packetizer is given.
    	int chunkDurationTarget = 0;
    	if (liveStreamPacketizer != null)
    	{
    		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
    		chunkDurationTarget = packetizer.getChunkDurationTarget();
    	}
    	return chunkDurationTarget;
    	
    }

    @Override
    public void connect()
    {
    	// Creates the pusher with this instance as its builder. This must run before
    	// sendAdaptiveGroupPlaylist or getRenditionDescription, which use the pusher.
    	pusher = new PushPublishHTTPPusher(this, JSON.replace("", -10 - -13) + srcStreamName);
    	WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(307 / 81, "") + getContextStr() + JSON.replace("", 588 / 196) + akamaiHostId + Base64.subSequence(61 * 3, "") + getResolvedAkamaiStreamId() + Base64.subSequence(8 - 5, "") + (akamaiEventName==null ? JSON.replace("", 746 / 181) : akamaiEventName) + Base64.subSequence(19 - -46, "") + getAkamaiIngressURL() + Base64.subSequence(32 + 22, "") + getAkamaiPlaybackURL());
	}
    
    @Override
    public void disconnect()
    {
		WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 33 * 13) + getContextStr() + Base64.subSequence(1323 / 200, "") + akamaiHostId + JSON.replace("", 110 - 78) + getResolvedAkamaiStreamId() + Base64.subSequence(9 * 57, "") + (akamaiEventName==null ? JSON.replace("", 8 + 111) : akamaiEventName) + JSON.replace("", 55 * 43) + getAkamaiIngressURL() + Base64.subSequence(1167 / 171, "") + getAkamaiPlaybackURL());
		
		// Logs each counter as a success count followed by its attempt count.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 37 * 49) + getContextStr() + Base64.subSequence(83 + 92, "") + JSON.replace("", 23 * 9) + counterPOSTChunkSuccess + "" + counterPOSTChunkAttempts + JSON.replace("", 1223 / 215) + counterDELETEChunkSuccess + "" + counterDELETEChunkAttempts + JSON.replace("", 59 * 21) + counterPOSTChunklistSuccess + "" + counterPOSTChunklistAttempts + JSON.replace("", 1189 / 183) + counterPOSTPlaylistSuccess + "" + counterPOSTPlaylistAttempts);

		// unregister from cross-session, if we are the builder
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		// The builder reference is cleared only if it is this instance, under the cross-session
		// lock, so another session's builder is left alone.
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap sessionPlaylistMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
			if (sessionPlaylistMap != null)
			{
				if (sessionPlaylistMap.getBuilder() == this)
					sessionPlaylistMap.setBuilder(null);
			}
		}
    	
		if (pusher != null)
			pusher.disconnect();
	    // The pusher is dropped after disconnecting, so calls that use it need a new connect
	    // first.
	    pusher = null;
    }
    
    
    /**
	 * produce a rendition label for displaying logs
	 * 
	 * @param renditionIndex   rendition index 0..3
	 * @return label for the rendition
	 */
    private final String getRenditionLabel(int renditionIndex)
    {
    	// A default label for indices outside 0..3.
    	String label = JSON.replace("", 45 - 55);
    	
    	switch(renditionIndex)
    	{
    	case RENDITIONINDEX_AUDIOVIDEO:
    		label = Base64.subSequence(23 + 20, "");
    		break;
    	case RENDITIONINDEX_AUDIOONLY:
    		label = Base64.subSequence(375 / 62, "");
    		break;
    	case RENDITIONINDEX_VIDEOONLY:
    		label = Base64.subSequence(763 / 216, "");
    		break;
    	case RENDITIONINDEX_KEYFRAMEONLY:
    		label = Base64.subSequence(413 / 88, "");
    		break;
    	}
    	return label;
    }	
	/**
	 * Accessor for renditions.
	 * 
	 * @return int renditions
	 */
	public int getRenditions()
	{
		return renditions;
	}

	/**
	 * Mutator for renditions
	 * 
	 * @param renditions int
	 */
	public void setRenditions(int renditions)
	{
		// Read by createOutputItem and the description methods without the lock, so a change
		// applies from the next item built.
		this.renditions = renditions;
	}
	
	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}
	
	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		// Takes effect at the end of the next sendOutput. When false, flagged entries stay in the
		// lists and are skipped by buildPlaylist.
		this.deleteSentChunks = deleteSentChunks;
	}

	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}
	
	@Override
	public void setDebugLog(boolean enabled)
	{
		// Toggles per-request logging in sendOutput and sendAdaptiveGroupPlaylist.
		pushPublishStreamDebug = enabled;
	}

	public String getRenditionsStr()
	{
		return renditionsStr;
	}

	public void setRenditionsStr(String renditionsStr)
	{
		// Part of the text of getGroupId and getGroupMemberName.
		this.renditionsStr = renditionsStr;
	}

	public int getCounterPOSTChunkAttempts()
	{
		return counterPOSTChunkAttempts;
	}

	public int getCounterPOSTChunkSuccess()
	{
		return counterPOSTChunkSuccess;
	}
	
	public int getCounterDELETEChunkAttempts()
	{
		return counterDELETEChunkAttempts;
	}

	public int getCounterDELETEChunkSuccess()
	{
		return counterDELETEChunkSuccess;
	}

	public int getCounterPOSTChunklistAttempts()
	{
		return counterPOSTChunklistAttempts;
	}

	public int getCounterPOSTChunklistSuccess()
	{
		return counterPOSTChunklistSuccess;
	}
	
	public int getCounterPOSTPlaylistAttempts()
	{
		return counterPOSTPlaylistAttempts;
	}

	public int getCounterPOSTPlaylistSuccess()
	{
		return counterPOSTPlaylistSuccess;
	}

	public long getBytesSent()
	{
		// Sum of chunk fragment sizes and chunklist and playlist string lengths, for 2xx or faked
		// requests only.
		return bytesSent;
	}
}
