/*
 * Pushes a live San Jose packetizer's output to an Akamai HTTP ingest point and keeps a rolling
 * bootstrap and manifest set in step with the media. createOutputItem gathers the chunks newer
 * than a given index, plus set-level and stream-level F4M manifest text, into an output item.
 * sendOutput then posts that item over an HTTPByteReader in a fixed order: the set-level manifest
 * while an update is pending, each chunk's media, an ABST bootstrap box built from the playlist
 * list, the stream-level manifest, and finally deletes for entries pushed out of the window.
 * playlistLock guards playlistUpdatePending and lastPlaylistF4M; playlistMap guards the playlist
 * lists that addPlaylistEntry appends to and that buildAbst and the delete loop read. The
 * adaptive-group methods build and post a group manifest from each member's set-level rendition
 * description.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;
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

public class PushPublishHTTPSanJoseAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	
    public static final Class<PushPublishHTTPSanJoseAkamai> CLASS = PushPublishHTTPSanJoseAkamai.class;
    public static final String CLASSNAME = "";

	public static final String LIVESTREAMPACKETIZER_NAME = "";

	public static final String HTTPADAPTER_NAME = "";

	public static final String BITRATEKBPSPLACHOLDER = "";
	public static final String STREAMNAMEPLACHOLDER = "";

	
	public static final String SETLEVELPLAYLISTNAME = "";
	public static final String REPRESENTATIONID = "";
	public static final String STREAMLEVELPLAYLISTNAME = "";
	public static final String BOOTSTRAPURL = "";
	public static final String BOOTSTRAPINFOID = "";
	public static final String MEDIAURLFILENAME = "";
	public static final String CHUNKLISTNAME = "";
	public static final String CHUNKIDPLACEHOLDER = "";
	public static final String CHUNKMEDIANAME = "";
	
	public static final String TAB1 = "    ";
	public static final String TAB2 = "        ";
	

	public static final int AKAMAISANJOSECHUNKDURATION = 6000;	// 6 seconds.
	

	/**
	 * Created in connect and dropped in disconnect; sendAdaptiveGroupPlaylist reads its retry
	 * count, so that method needs connect to have run first.
	 */
	private PushPublishHTTPPusher pusher = null;
	/**
	 * When true, sendOutput ends by removing marked entries from the front of the playlist list
	 * and posting a delete for each one's media file.
	 */
	private boolean deleteSentChunks = true;
	/**
	 * Each Count/SuccessCount pair records attempted requests and those that returned a 2xx
	 * status; disconnect logs them as success and attempt pairs.
	 */
	private int chunkPostCount = 0;
	private int chunkPostSuccessCount = 0;
	private int deleteCount = 0;
	private int deleteSuccessCount = 0;
	private int listPostCount = 0;
	private int listPostSuccessCount = 0;
	private int setLevelPostCount = 0;
	private int setLevelPostSuccessCount = 0;
	private int streamLevelPostCount = 0;
	private int streamLevelPostSuccessCount = 0;
	/**
	 * Grows only on 2xx results, by the playlist string length or by the posted fragment list
	 * size.
	 */
	private long bytesSent = 0; 
	/**
	 * Guards playlistUpdatePending and lastPlaylistF4M, which createOutputItem, sendOutput and
	 * resetNewPacketizer can reach from different threads.
	 */
	private Object playlistLock = new Object(); 
	/**
	 * Cleared only after a set-level manifest post returns 2xx, so a failed post is attempted
	 * again with the next output item.
	 */
	private boolean playlistUpdatePending = true;	// update the manifest files the next time we post data
	/**
	 * Pre-incremented in buildAbst, so the first box carries 1 and every later box, built or not
	 * sent, takes the next value.
	 */
	private int sequenceNumber = 0;	// sequence number of the generated ABST boxes 
	
	/**
	 * Zero means not yet set; updateBitrate fills this and both strings once, on the first output
	 * item, and never changes them after.
	 */
	private int	bitrate = 0; 		/* avg bitrate for the stream */
	private String bitrateString = null;	/* Bits per second */
	private String bitrateKbpsString = null;	/* Kbits per second */
	/**
	 * The stream-level manifest last attached to an output item; createOutputItem attaches a new
	 * one only when its text differs from this.
	 */
	private String lastPlaylistF4M = "";
	/**
	 * When non-empty, every chunk, chunk list, bootstrap and manifest name is built from this id
	 * instead of the kbps bitrate string.
	 */
	private String representationId=null;

	
	/**
	 * Checks the server's license information held in MediaStreamBase.sinfo and refuses
	 * construction unless the derived key text contains one of two expected fragments.
	 */
	public PushPublishHTTPSanJoseAkamai() throws LicensingException
	{
		try
		{
		    boolean validated = false;
			String provider = (String) MediaStreamBase.sinfo.get("");
			String key = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), provider);

		    if(key.indexOf(JSON.replace("", -57 - -17)+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0)
		    	validated = true;
		    else if(key.indexOf(""+(String) MediaStreamBase.sinfo.get(Base64.subSequence(39 * 31, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) >= 0)
		    	validated = true;

		    if(!validated)
		    	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			// Every exception in the check, including the LicensingException thrown inside the try
			// and any failed lookup or cast, ends up as the same LicensingException.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String instanceName, IMediaStream stream, HashMap<String, String> dynPropName, HashMap<String, String> cronLookup, boolean allowUpdates)
	{
		// These three names are assigned before super.init runs; the ingress and playback settings
		// are read afterwards from the application properties.
		playlistCrossName = JSON.replace("", 1626 / 241)+appInstance.getContextStr()+""+instanceName;
		playlistName = Base64.subSequence(6 - -51, "");
		akamaiProtocolName = JSON.replace("", 61 + 49);
		super.init(appInstance, instanceName, stream, dynPropName, cronLookup, allowUpdates);
		
		WMSProperties props = appInstance.getProperties();
		
		// Both property keys feed the same field with the current value as default, so when both
		// are set the second lookup wins.
		httpIngressDomainSuffix = props.getPropertyStr(Base64.subSequence(1357 / 245, ""), httpIngressDomainSuffix);
		httpIngressDomainSuffix = props.getPropertyStr(Base64.subSequence(-92 + 98, ""), httpIngressDomainSuffix);
		httpIngressDomainOverride = props.getPropertyStr(JSON.replace("", 23 * 33), httpIngressDomainOverride);
		httpPlaybackDomainOverride = props.getPropertyStr(Base64.subSequence(842 / 231, ""), httpPlaybackDomainOverride);
		supportRedundancyManifests = props.getPropertyBoolean(Base64.subSequence(549 / 133, ""), supportRedundancyManifests);
	}
	
	/**
	 * Returns an empty string until updateBitrate has set bitrateKbpsString; otherwise one media
	 * element pointing at this rendition's chunk list playback URL with its kbps bitrate. Used for
	 * the set-level manifest and as this member's description in an adaptive group manifest.
	 */
	public String getSetLevelMediaElements()
	{
		String strSetLevelElems = "";
		if(bitrateKbpsString!=null)
		{
			StringBuffer sb = new StringBuffer();
			
			try
			{
				// The chunk list name comes from representationId when that is non-empty, and from
				// the kbps bitrate string otherwise, the same choice sendOutput makes when naming
				// the posted chunk list.
				String mediaUrl = getAkamaiPlaybackChunklistURL(!StringUtils.isEmpty(representationId) ? JSON.replace("", 155 / 40).replace("", representationId) : 
										JSON.replace("", 3 * 23).replace("", bitrateKbpsString));
				String mediaUrlStr = Base64.subSequence(31 + 109, "") + mediaUrl + "";
				String mediaBitrate = JSON.replace("", 16 + 32) + bitrateKbpsString + "";
				
				sb.append(JSON.replace("", 695 / 157) + mediaUrlStr + mediaBitrate + JSON.replace("", 297 / 51) + "\n");
			}
			catch (Exception e)
			{
				// On failure the error is logged and whatever the buffer holds is returned, which
				// is empty here because the element is appended in one step.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(639 / 121, ""), e);
			}
			
			strSetLevelElems = sb.toString();
		}
		
		return strSetLevelElems;
	}
	
	/**
	 * Builds the stream-level media element and, when the packetizer has a metadata chunk, an
	 * element holding that metadata as Base64 text; the width and height come from the
	 * packetizer's last chunk.
	 */
	public String getStreamLevelMediaElements(LiveStreamPacketizerSanJose liveStreamPacketizer)
	{
		StringBuffer sb = new StringBuffer();
		
		byte[] metaDataBlock = null;
		int metaDataLen = 0;
		int metaDataOffset = 0;
		
		try
		{
			SanJoseTSHolder metaDataChunk = liveStreamPacketizer.getMetaDataChunk();
			if(metaDataChunk != null)
			{
				metaDataBlock = metaDataChunk.getBlock();
				// The metadata payload skips 11 bytes at the front and drops 15 bytes overall; a
				// chunk at offset 100 with length 200 yields 185 bytes starting at offset 111.
				metaDataOffset = metaDataChunk.getOffset() + 5 + 6;
				metaDataLen = metaDataChunk.getLen() - 5 - 10;
				int skipCount = 0;
				if(metaDataBlock[metaDataOffset + skipCount] == 0)
					skipCount++;
			}
			
			String bootstrapInfoStr = null;
			if(metaDataBlock != null)
				bootstrapInfoStr = Base64.encodeBytes(metaDataBlock, metaDataOffset, metaDataLen, 8);
			
			int trackWidth = 0;
			int trackHeight = 0;
			
			// The last chunk id is looked up as an index; a missing chunk or missing video codec
			// info leaves width and height at zero.
			int chunkId = liveStreamPacketizer.getLastChunkId();
			LiveStreamPacketizerSanJoseChunk chunk = liveStreamPacketizer.getChunkByIndex(chunkId);
			if(chunk != null)
			{
				MediaCodecInfoVideo vInfo = chunk.getCodecInfoVideo();
				if(vInfo != null)
				{
					trackWidth = vInfo.getDisplayWidth();
					trackHeight = vInfo.getDisplayHeight();
				}
			}

			String streamId=!StringUtils.isEmpty(representationId) ? Base64.subSequence(33 - 58, "").replace("", representationId) : 
						JSON.replace("", -64 - 20).replace("", bitrateKbpsString);
			String streamIdStr = Base64.subSequence(20 - 2, "") + streamId + "";
			String drmStr = Base64.subSequence(18 - 1, "");
			String bitrateValue = !StringUtils.isEmpty(representationId) ? JSON.replace("", 1108 / 209).replace("", representationId) :
						JSON.replace("", 43 * 9).replace("", bitrateKbpsString);
			String bitrateAttrStr = Base64.subSequence(45 * 55, "") + bitrateValue + "";
 			
			sb.append(JSON.replace("", 192 / 42) + streamIdStr + drmStr + bitrateAttrStr + JSON.replace("", 35 + 70) + "\n");
			
			// Width and height attributes are written only when both values are positive, so an
			// audio-only stream gets neither.
			String widthHeightStr = "";
			if(trackWidth > 0 && trackHeight > 0)
				widthHeightStr = JSON.replace("", 31 * 35) + trackWidth + JSON.replace("", -21 - -39) + trackHeight + "";
			
			String bitrateAttr = JSON.replace("", 9 * 21) + bitrateKbpsString + "";	/* set this to be bandwidth / 1024 (kbps)*/

			String bootstrapUrlStr;
			if(!StringUtils.isEmpty(representationId))
			{
				String bootstrapUrlTemplate = JSON.replace("", 43 - 57);
				bootstrapUrlStr = bootstrapUrlTemplate.replace(bootstrapUrlTemplate, representationId);
			}
			else
				bootstrapUrlStr = JSON.replace("", 125 - 110).replace("", bitrateKbpsString);
			String bootstrapUrlAttrStr = Base64.subSequence(45 * 61, "") + bootstrapUrlStr + "";
			
			sb.append(Base64.subSequence(188 / 46, "") + streamId + "" + widthHeightStr + bitrateAttr + bootstrapUrlAttrStr + "" + "\n");
			if(bootstrapInfoStr != null)
				sb.append(Base64.subSequence(686 / 178, "") + bootstrapInfoStr + Base64.subSequence(42 + 108, "") + "\n");
			sb.append(JSON.replace("", 727 / 126));			
		}
		catch (Exception e)
		{
			// On failure the error is logged and the partly built buffer is returned, so the
			// caller may get a truncated element list.
			WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).error(JSON.replace("", 26 + 10), e);
		}

		return sb.toString();
	}
	
	/**
	 * Wraps either the set-level or the stream-level media elements in the manifest header and
	 * footer; the stream-level form gets one extra element before its body.
	 */
	public String getPlaylistF4M(LiveStreamPacketizerSanJose liveStreamPacketizer, boolean isSetLevelPlaylist)
	{
		StringBuffer sb = new StringBuffer();

		try
		{
			sb.append(Base64.subSequence(19 * 3, ""));
			sb.append(Base64.subSequence(-15 - 15, ""));
			
			// The id element is skipped when dstStreamName is null.
			if(dstStreamName != null)
				sb.append(Base64.subSequence(45 * 37, "") + dstStreamName + JSON.replace("", 43 - 20) + "\n");

			if(!isSetLevelPlaylist)
				sb.append(JSON.replace("", 115 - 40));
 			sb.append(isSetLevelPlaylist ? getSetLevelMediaElements() : getStreamLevelMediaElements(liveStreamPacketizer));
			sb.append(JSON.replace("", -64 - -40));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).error(Base64.subSequence(49 * 9, ""), e);
		}
		
		return sb.toString();
	}
	
	/**
	 * Builds an ABST bootstrap box describing the live, non-deleted entries of the playlist list
	 * stored under key 0, with one fragment entry per live chunk. Returns null when that list is
	 * missing, when every entry is marked for deletion, or when an exception is thrown before the
	 * buffer exists.
	 */
	private final byte[] buildAbst()
	{

		PushPublishHTTPPlaylistList ppPlaylistList = null;

		int length = 0;
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer ramp4 = null;
		long firstId = -1;
		long lastId = -1;

		try
		{
			// Get a list from the playlist map.
		    synchronized(playlistMap)
		    {
		    	// Only the list under key 0 is read here, while addPlaylistEntry files entries
		    	// under each chunk's renditionIndex.
		    	ppPlaylistList = playlistMap.map.get(0);
		    	if(ppPlaylistList != null)
		    	{
					// Get the first playlist entry id and the number of playlist entries
					// that are not marked for deletion.
					int firstLiveId = -1;
					int liveCount = 0;
			    	// Deleted entries are always marked from the front of the list, so the first
			    	// unmarked entry found here begins the contiguous live run.
			    	for(PushPublishHTTPPlaylistEntry entry : ppPlaylistList.entries)
			    	{
			    		if(!entry.delete)
			    		{
							liveCount++;
							if(firstLiveId == -1)
								firstLiveId = (int) ((PushPublishHTTPSanJosePlaylistEntry) entry).chunkListId;	// use the first non-deleted entry in the list.
			    		}
			    	}

					if(liveCount > 0 && firstLiveId != -1)
					{

						// ABST elements.
						int serverEntryCount = 1;
						String serverEntry = this.dstStreamName;
						String drmData = Base64.subSequence(57 + 68, "");
				    	String metadata = "";
				    	String qualityEntryModifier = "";
				    	String segmentRunTableEntry = "";
				    	String fragmentRunTableEntry = "";

						// The first list entry, deleted or not, supplies the box's start timecode
						// below.
						LiveStreamPacketizerSanJoseChunk firstChunk = ((PushPublishHTTPSanJosePlaylistEntry) ppPlaylistList.entries.get(0)).chunk;
						int fragmentEntryCount = liveCount;
		
						// Calculate the abst box size.
						length += 8;
						length += 4;
						length += 4;
						length += 1;
						length += 4;
						length += 8;
						length += 8;
						length += SanJoseUtilities.getABSTStringLength(serverEntry);	// Null terminated string.
						length += 1;
						length += 1;
						length += 1;
						length += SanJoseUtilities.getABSTStringLength(drmData);
						length += SanJoseUtilities.getABSTStringLength(metadata);
						length += SanJoseUtilities.getABSTStringLength(qualityEntryModifier);
						length += 1;
						length += 8;
						length += 4;
						length += 1;
						length += SanJoseUtilities.getABSTStringLength(segmentRunTableEntry);
						length += 4;
						length += 8 * serverEntryCount;
						length += 1;
						length += 8;
						length += 4;
						length += 4;
						length += 1;
						length += SanJoseUtilities.getABSTStringLength(fragmentRunTableEntry);
						length += 4;
						// Each fragment entry is 16 bytes: a 4-byte id, an 8-byte timestamp and a
						// 4-byte duration.
						length += 16 * fragmentEntryCount;
						
						ramp4 = new SanJoseRandomAccessBuffer(length);

						byte[] int32 = new byte[4];
						byte[] int64 = new byte[8];
						long atomSize = 0;
						
						// Write the box.
						
						atomSize = ramp4.getFilePointer();		// Inital size - will be fixed later.
						ramp4.write(int32);	// real length will get fixed up later.

						// 32 bit type
						ramp4.write(JSON.replace("", 80 + 115).getBytes());
						
						int version = 1;
						BufferUtils.longToByteArray(version, int32, 0, 1);
						ramp4.write(int32, 0, 1);
						
						// 24 bit flags.
						BufferUtils.longToByteArray(0, int32, 0, 3);
						ramp4.write(int32, 0, 3);

						BufferUtils.intToByteArray(++sequenceNumber, int32, 0, 4);
						ramp4.write(int32);
						
						int live = 1;	// live stream
						int updateFlag = 1;
	
						// The live bit sits at bit 5 and the update bit at bit 0, so with both set
						// the written profile byte is 0x20 + 0x01 = 0x21.
						BufferUtils.intToByteArray(
								(byte) (0x00 << 6) +	// profile data type 0
								(live != 0 ? 1 << 5 : 0) +		// profile live flag
								(updateFlag != 0 ? 1 << 0 : 0),	// bootstrap update flag
								int32, 0, 1);
						ramp4.write(int32, 0, 1);	// profile flags
	
						// The value 1000 matches the millisecond timecodes and durations the
						// chunks supply; the fragment run table writes the same value.
						BufferUtils.longToByteArray(1000, int64, 0, 4);
						ramp4.write(int64, 0, 4);

						// Falls back to 5000 only when the first entry has no chunk.
						long timecode = 5000;
						if (firstChunk != null)
							timecode = firstChunk.getStartTimecode();
						BufferUtils.longToByteArray(timecode, int64, 0, 8);
						ramp4.write(int64);
						
						BufferUtils.longToByteArray(0, int64, 0, 8);
						ramp4.write(int64);	// smpte_timeCode_offset
						
						ramp4.write(serverEntry.getBytes());
						ramp4.write(0);	// Null terminated string.
						
						ramp4.write(1);
						ramp4.write(0);
						ramp4.write(1);

						ramp4.write(drmData.getBytes());
						ramp4.write(0);	// Null terminated string.
						
						ramp4.write(metadata.getBytes());
						ramp4.write(0);	// Null terminated string.

						ramp4.write(qualityEntryModifier.getBytes());
						ramp4.write(0);	// Null terminated string.

						ramp4.write(1);

						// Segment run table box.
						long segmentAtomSize = ramp4.getFilePointer();
						ramp4.write(int32);	// real length will get fixed up later.
						ramp4.write(JSON.replace("", 31 * 59).getBytes());
						BufferUtils.longToByteArray(1, int32, 0, 1);
						ramp4.write(int32, 0, 1);
						BufferUtils.longToByteArray(updateFlag != 0 ? 1 : 0, int32, 0, 3);
						ramp4.write(int32, 0, 3);
						ramp4.write(1);
						ramp4.write(segmentRunTableEntry.getBytes());
						ramp4.write(0);	// Null terminated string.
						BufferUtils.longToByteArray(serverEntryCount, int32, 0, 4);
						ramp4.write(int32);

						int segmentEntryNumber = 1;
						for (int i = 0; i < serverEntryCount; i++)
						{
							BufferUtils.longToByteArray(segmentEntryNumber, int32, 0, 4);
							ramp4.write(int32);	// first_segment
	
							int fragmentsPerSegment = -1;	// -1 means 0xffffffff here
							BufferUtils.longToByteArray(fragmentsPerSegment, int32, 0, 4);
							ramp4.write(int32);	// fragments_per_segment

							segmentEntryNumber++;
						}
						// Inner sizes must be patched before the outer one so each measures from
						// its own saved offset to the current write position.
						ramp4.writeAtomSize(segmentAtomSize);
						
						ramp4.write(1);

						// Fragment run table box.
						long fragmentAtomSize = ramp4.getFilePointer();
						ramp4.write(int32);	// real length will get fixed up later.
						ramp4.write(Base64.subSequence(667 / 128, "").getBytes());
						BufferUtils.longToByteArray(1, int32, 0, 1);
						ramp4.write(int32, 0, 1);
						BufferUtils.longToByteArray(updateFlag != 0 ? 1 : 0, int32, 0, 3);
						ramp4.write(int32, 0, 3);
						BufferUtils.longToByteArray(1000, int32, 0, 4);
						ramp4.write(int32);
						ramp4.write(1);
						ramp4.write(fragmentRunTableEntry.getBytes());
						ramp4.write(0);	// Null terminated string.
						
						// The fragment count equals liveCount, which fixes the 16-byte-per-entry
						// part of the precomputed length.
						BufferUtils.longToByteArray(fragmentEntryCount, int32, 0, 4);
						ramp4.write(int32);
						
						if (pushPublishStreamDebug)
						{
							if (liveCount <= 1)
								WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(Base64.subSequence(4 - 49, "") + getContextStr() + Base64.subSequence(29 - -61, "") + firstLiveId);
							else
								WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(JSON.replace("", 242 / 56) + getContextStr() + JSON.replace("", 236 / 38) + liveCount + Base64.subSequence(4 + 10, "") + firstLiveId + "" + (firstLiveId + liveCount - 1));	
							
						}

						// Fragment ids are numbered upward from firstLiveId and the entries are
						// taken from the tail of the list, which assumes consecutive ids; with
						// five entries holding ids 10 to 14 and the first two marked, entries 2, 3
						// and 4 are written with ids 12, 13 and 14.
						for (int i = 0; i < liveCount; i++)
						{
							int currentID = firstLiveId + i;
							if (firstId < 0)
								firstId = currentID;

							lastId = currentID;
							
							PushPublishHTTPSanJosePlaylistEntry entry = (PushPublishHTTPSanJosePlaylistEntry) ppPlaylistList.entries.get(ppPlaylistList.entries.size() - liveCount + i);
							LiveStreamPacketizerSanJoseChunk chunk = entry.chunk;
							long duration = chunk.getDuration();
							long timestamp = chunk.getStartTimecode();
	
							BufferUtils.longToByteArray(currentID, int32, 0, 4);
							ramp4.write(int32);	// first_fragment
							BufferUtils.longToByteArray(timestamp, int64, 0, 8);
							ramp4.write(int64);	// first_fragment_timestamp
							BufferUtils.longToByteArray(duration, int32, 0, 4);
							ramp4.write(int32);	// duration
						}

						ramp4.writeAtomSize(fragmentAtomSize);
						// The outer box size is written last, after both nested tables are
						// complete.
						ramp4.writeAtomSize(atomSize);
						
						ramp4.close();
					}
		    	}
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(1200 / 219, ""), e);
		}

		// The buffer is converted to bytes after the playlistMap lock has been released; only the
		// byte array is returned to the caller.
		if (ramp4 != null)
		{
			abstData = new ABSTData();
			abstData.data = ramp4.toArray();
			abstData.firstChunkId = firstId;
			abstData.lastChunkId = lastId;
		}
		
		return abstData == null ? null : abstData.data;
	}
	

	/**
	 * Holds the built box bytes together with the first and last fragment ids that went into it.
	 */
	class ABSTData
	{
		byte data[] = null;
		long firstChunkId = -1;
		long lastChunkId = -1;
	}

	
	/**
	 * Returns null unless the application has a San Jose HTTP streamer context and the packetizer
	 * is a San Jose packetizer. Otherwise it returns an item holding the newer chunks, the
	 * set-level manifest while an update is pending, and the stream-level manifest when its text
	 * has changed.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int chunkIndex)
	{
		PushPublishHTTPOutputItem outputItem = null;

		HTTPStreamerApplicationContextSanJoseStreamer hsctx = (HTTPStreamerApplicationContextSanJoseStreamer) appInstance.getHTTPStreamerApplicationContext(Base64.subSequence(42 + 101, ""), false); 
		
		if(hsctx != null && liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
		{
			outputItem = new PushPublishHTTPOutputItem(null);
			outputItem.liveStreamPacketizer = liveStreamPacketizer;
			
			LiveStreamPacketizerSanJose lspList = (LiveStreamPacketizerSanJose) liveStreamPacketizer;

			// A chunk duration other than 6000 ms only produces a warning; the item is still
			// built.
			int duration = lspList.getChunkDurationTarget();
			if(duration != AKAMAISANJOSECHUNKDURATION)
				WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).warn(Base64.subSequence(1161 / 205, "")+getContextStr()+Base64.subSequence(1205 / 244, "")+AKAMAISANJOSECHUNKDURATION+Base64.subSequence(39 - 17, "")+duration+Base64.subSequence(72 + 17, ""));
			
			updateBitrate((LiveStreamPacketizerSanJose) liveStreamPacketizer);
			
			boolean localPlaylistUpdatePending = false;
			// The pending flag is copied under the lock so the set-level decision below uses one
			// consistent value.
			synchronized(playlistLock)
			{
				localPlaylistUpdatePending = playlistUpdatePending;
			}
			
			String playlistA = null;
			String playlistB = null;
			
			// Create the set level playlist only when an update is pending.
			if (localPlaylistUpdatePending)
			{
		    	playlistA = getPlaylistF4M(lspList, true);
			}
			
			playlistB = getPlaylistF4M(lspList, false);
			
			int chunkInfoCount = lspList.getChunkCount();
			int startChunkId = lspList.getFirstChunkId();
	    	
	    	// Walks chunkCount ids starting at the first chunk id and keeps only chunks whose
	    	// index is above chunkIndex; with first id 20, count 5 and chunkIndex 22, only chunks
	    	// 23 and 24 are added.
	    	for(int x=0; x<chunkInfoCount; x++)
	    	{
				LiveStreamPacketizerSanJoseChunk chunk = lspList.getChunkByIndex(startChunkId+x);
				if(chunk == null 
					|| chunk.getChunkIndex() <= chunkIndex)
	    			continue;
				
				PushPublishHTTPOutputItemChunk itemChunk = new PushPublishHTTPSanJoseOutputItemChunk();
					
				itemChunk.chunk = chunk;
				outputItem.chunks.add(itemChunk);
	    	}
	    	
	    	if (localPlaylistUpdatePending)
	    	{
				outputItem.playlistStrA = playlistA;
				
				if(pushPublishHTTPPlayListDebug)
				{
					String backup = redundant ? (sendToBackupServer ? Base64.subSequence(27 * 25, "") : JSON.replace("", 59 * 29)) : "";
					WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(Base64.subSequence(1158 / 178, "")+getContextStr()+JSON.replace("", 1 + 78)+backup+JSON.replace("", 56 + 93)+playlistA);
				}
	    	}
	    	
			// lastPlaylistF4M is updated as soon as the manifest is attached, before any post, so
			// an unchanged manifest is not attached again even if its post fails.
			if(!playlistB.equals(lastPlaylistF4M))
			{
				outputItem.playlistStrB = playlistB;

				synchronized(playlistLock)
				{
					lastPlaylistF4M = playlistB;
				}
				
				if(pushPublishHTTPPlayListDebug)
				{
					String backup = redundant ? (sendToBackupServer ? JSON.replace("", 580 / 139) : JSON.replace("", 21 * 11)) : "";
					WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(JSON.replace("", 251 / 42)+getContextStr()+Base64.subSequence(9 * 35, "")+backup+JSON.replace("", 5 * 45)+playlistB);
				}
			}
	    	
		}
		
		return outputItem;
	}
	
	/**
	 * Posts one output item. The pass of set-level manifest and chunk posts, which also adds
	 * playlist entries for the same chunks, repeats while buildAbst yields null and the item has
	 * chunks; after it come the bootstrap, the stream-level manifest and the deletes.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem output, HTTPByteReader httpByteReader, int expectCount)
	{
		String ingressPath = null;
		byte[] data = null;

		do
		{
			ingressPath = getIngressPath();

			boolean localPlaylistUpdatePending = false;
			synchronized(playlistLock)
			{
				localPlaylistUpdatePending = playlistUpdatePending;
			}
			
			// If there is a playlist - send it.
			if (output.playlistStrA != null && localPlaylistUpdatePending)
			{
				String ingressFile = ingressPath + "" + JSON.replace("", 55 * 43);
					
				String playlistStr = output.playlistStrA;
				HTTPByteReaderResult result = null;
				
	    		// With fakePosts set, nothing goes over the network and every request is treated
	    		// as a 200 result.
	    		if(fakePosts)
	    		{
	    			result = new HTTPByteReaderResult();
	    			result.status = 200;
	    		}
	    		else
	    		{
	    			result = httpByteReader.write(ingressFile, playlistStr);
	    			// Without socket reuse, the reader is closed after every request.
	    			if(!this.reuseSockets)
	    				httpByteReader.close();
	    		}
	    		
	    		setLevelPostCount++;
	    		
	    		if(result != null && (result.status >= 200 && result.status < 300))
	    		{
	    			synchronized(playlistLock)
	    			{
	    				playlistUpdatePending = false;
	    			}

	    			setLevelPostSuccessCount++;
	    			bytesSent += playlistStr.length();
	    		}
					
				if(pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(JSON.replace("", 61 * 51)+getContextStr()+Base64.subSequence(49 + 20, "")+ingressFile+Base64.subSequence(21 * 27, "")+(result == null ? Base64.subSequence(43 * 29, "") : result.status));
			}

			// The current playlist count is passed to addPlaylistEntry as the size of the window
			// of entries that stay live.
			int playlistIndex = getPlaylistCount();
			for(PushPublishHTTPOutputItemChunk itemChunk : output.chunks)
			{
				HTTPByteReaderResult result = null;

				// add the playlist entry for this chunk
				PacketFragmentList postData = getChunkFragments((LiveStreamPacketizerSanJoseChunk) itemChunk.chunk);
				// The entry is added before the media is posted, so the new chunk appears in the
				// bootstrap built below whether or not its post succeeds.
				PushPublishHTTPSanJosePlaylistEntry playlistEntry = this.addPlaylistEntry(itemChunk, playlistIndex);
				if(playlistEntry==null)
					continue;

				String chunkFilePath = ingressPath + "" + playlistEntry.playlistChunkMediaName;
				
	    		if(fakePosts)
	    		{
	    			result = new HTTPByteReaderResult();
	    			result.status = 200;
	    		}
	    		else
	    		{
	    			result = httpByteReader.write(chunkFilePath, postData);
	    			if(!this.reuseSockets)
	    				httpByteReader.close();
	    		}

	    		chunkPostCount++;
				if(result != null && (result.status >= 200 && result.status < 300))
				{
					chunkPostSuccessCount++;
					bytesSent += postData.size();
				}
				
				if(pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(JSON.replace("", -12 - 55)+getContextStr()+Base64.subSequence(49 * 5, "")+playlistEntry.chunkListId+Base64.subSequence(336 / 72, "")+chunkFilePath+Base64.subSequence(40 - -7, "")+(result == null ? JSON.replace("", 211 / 48) : result.status));
			}

			// Built after the chunk entries are added, so the bootstrap lists the chunks just
			// posted.
			data = buildAbst();
			
		} while (data == null && !output.chunks.isEmpty());

		// The bootstrap is posted under the chunk list name, chosen from representationId or the
		// kbps bitrate string like every other name.
		if (data != null)
		{
			PacketFragmentList postData = wrapBytes(data);

			HTTPByteReaderResult bresult = null;

			String chunkListName = !StringUtils.isEmpty(representationId) ? JSON.replace("", 876 / 216).replace("", representationId) : JSON.replace("", 18 - -41).replace("", bitrateKbpsString);
			String fn = ingressPath + "" + chunkListName;
 
	    	if(fakePosts)
	    	{
	    		bresult = new HTTPByteReaderResult();
	    		bresult.status = 200;
	    	}
	    	else
	    	{
	    		bresult = httpByteReader.write(fn, postData);
				if(!this.reuseSockets)
					httpByteReader.close();
	    	}
		
			listPostCount++;
			if(bresult != null && (bresult.status >= 200 && bresult.status < 300))
			{
				listPostSuccessCount++;
				bytesSent += postData.size();
			}
		
			if(pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(Base64.subSequence(-70 + 82, "")+getContextStr()+JSON.replace("", -54 - 52)+fn+JSON.replace("", 39 * 49)+(bresult == null ? JSON.replace("", 17 * 13) : bresult.status));
		}

		
		// Send the rolling playlist.
		if (output.playlistStrB != null)
		{
			String rollingName = !StringUtils.isEmpty(representationId) ? Base64.subSequence(1183 / 240, "").replace("", representationId) :
				Base64.subSequence(60 - 37, "").replace("", bitrateKbpsString);
			String ingressRollingFile = ingressPath + "" + rollingName;
				
			HTTPByteReaderResult result = null;
			
    		if(fakePosts)
    		{
    			result = new HTTPByteReaderResult();
    			result.status = 200;
    		}
    		else
    		{
    			result = httpByteReader.write(ingressRollingFile, output.playlistStrB);
    			if(!this.reuseSockets)
    				httpByteReader.close();
    		}
    		
    		streamLevelPostCount++;
    		if(result != null && (result.status >= 200 && result.status < 300))
    		{
    			streamLevelPostSuccessCount++;
    			bytesSent += output.playlistStrB.length();
    		}
				
			if(pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(Base64.subSequence(441 / 68, "")+getContextStr()+Base64.subSequence(63 - 62, "")+ingressRollingFile+Base64.subSequence(-54 - -37, "")+(result == null? JSON.replace("", -29 + 74) : result.status));
		}
		
		if(deleteSentChunks)
		{
		    // The whole delete loop, including the HTTP delete requests, runs while holding the
		    // playlistMap lock.
		    synchronized(playlistMap)
		    {
				PushPublishHTTPPlaylistList ppPlaylistList = playlistMap.map.get(0);
		    	if(ppPlaylistList != null)
		    	{
		    		// Removes entries from the front while they are marked and stops at the first
		    		// unmarked one; since marks are always set from the front, this clears exactly
		    		// the expired run.
		    		while(!ppPlaylistList.entries.isEmpty())
		    		{
		    			PushPublishHTTPSanJosePlaylistEntry playlistEntry = (PushPublishHTTPSanJosePlaylistEntry) ppPlaylistList.entries.get(0);
					
						if (playlistEntry.delete)
						{
							// The entry is removed from the list before its delete request, so a
							// failed delete leaves no entry to retry.
							ppPlaylistList.entries.remove(0);
							
							HTTPByteReaderResult result = null;
							
							String deleteFile = ingressPath + "" + playlistEntry.playlistChunkMediaName;
							
				    		if(fakePosts)
				    		{
				    			result = new HTTPByteReaderResult();
				    			result.status = 200;
				    		}
				    		else
				    		{
				    			result = httpByteReader.delete(deleteFile);
				    			if(!this.reuseSockets)
				    				httpByteReader.close();
				    		}
							
				    		deleteCount++;
				    		if(result != null && (result.status >= 200 && result.status < 300))
				    			deleteSuccessCount++;
					    	
					    	if(pushPublishStreamDebug)
					    		WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(JSON.replace("", 47 * 61)+getContextStr()+JSON.replace("", 37 - -27)+playlistEntry.chunkListId+Base64.subSequence(530 / 83, "")+deleteFile+JSON.replace("", 5 + 55)+(result == null? JSON.replace("", -25 - -55) : result.status));
						}
						else
							break;
		    		}
		    	}
		    }
			
		}
	}

	/**
	 * Builds a fragment list with one fragment per block of the chunk, taken from the block's
	 * buffer, offset and length; blocks with zero or negative length are skipped.
	 */
	private final PacketFragmentList getChunkFragments(LiveStreamPacketizerSanJoseChunk chunk)
	{
		List<LiveStreamingSanJoseBlock> chunkList = chunk.getBlockList();
		
		byte data[] = null;
		PacketFragmentList postData = new PacketFragmentList();
		for(LiveStreamingSanJoseBlock block : chunkList)
		{
			if(block.getLen() <=0 )
				continue;
			PacketFragment packet = new PacketFragment(block.getBuffer(), block.getOffset(),block.getLen());
			postData.addPacketFragment(packet);
		}
		
		return postData;
	}

	/**
	 * Wraps the whole array as a single fragment so a byte array can be posted with the same write
	 * call as chunk media.
	 */
	private final PacketFragmentList wrapBytes(byte[] bytes)
	{
		PacketFragmentList postData = new PacketFragmentList();
		PacketFragment packet = new PacketFragment(bytes,0,bytes.length);
		postData.addPacketFragment(packet);
		return postData;
	}

	/**
	 * Appends a playlist entry for the chunk to its rendition's list, creating that list on first
	 * use, and marks the oldest entries for deletion so at most playListAdditionalFileCount remain
	 * unmarked.
	 */
	private final PushPublishHTTPSanJosePlaylistEntry addPlaylistEntry(PushPublishHTTPOutputItemChunk itemChunk, int playListAdditionalFileCount)
	{
		PushPublishHTTPSanJosePlaylistEntry entry = null;
		
		long curTime = System.currentTimeMillis();
		
		Integer key = new Integer(itemChunk.renditionIndex);
	    synchronized(playlistMap)
	    {
			PushPublishHTTPPlaylistList ppPlaylistList = playlistMap.map.get(key);
	    	if(ppPlaylistList == null)
	    	{
	    		ppPlaylistList = new PushPublishHTTPPlaylistList();
	    		playlistMap.map.put(key, ppPlaylistList);
	    		if(pushPublishHTTPPlayListDebug)
	    			WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(JSON.replace("", 20 - 23)+getContextStr()+Base64.subSequence(5 * 25, "")+ppPlaylistList.nextChunkId);
	    	}

	    	entry = new PushPublishHTTPSanJosePlaylistEntry();
			// Set the entry file name - we substitute a unique identifier in the names for fragments.
			entry.playlistChunkMediaName = (!StringUtils.isEmpty(representationId) ? JSON.replace("", -3 - -10).replace("", this.representationId) :
				JSON.replace("", 25 * 47).replace("", this.bitrateKbpsString))
				.replace(JSON.replace("", 82 - 58), ppPlaylistList.nextChunkId+"");	// set the id in the name.
			// The id is taken before nextChunkId is incremented, so ids within one list run
			// consecutively, which buildAbst depends on.
			entry.chunkListId = ppPlaylistList.nextChunkId;
			entry.chunk = (LiveStreamPacketizerSanJoseChunk) itemChunk.chunk;
			
			ppPlaylistList.entries.add(entry);
			
			ppPlaylistList.nextChunkId++;

			playlistMap.lastUpdate = curTime;
			
			// Mark the oldest entries beyond the playlist size for deletion.
			int initialEntryCount =  ppPlaylistList.entries.size();
			int deleteIndex = 0;
			// Marks from the front until the count left is no more than the window; with 7 entries
			// and a window of 5, entries 0 and 1 are marked. A window of 0 marks every entry, the
			// new one included.
			for(int remaining = initialEntryCount; deleteIndex < initialEntryCount && remaining > playListAdditionalFileCount; remaining--, deleteIndex++)
			{
				PushPublishHTTPSanJosePlaylistEntry deleteEntry = (PushPublishHTTPSanJosePlaylistEntry) ppPlaylistList.entries.get(deleteIndex);
				deleteEntry.delete = true;
			}
	    }

		return entry;
	}

	/**
	 * Identifies this publisher in log lines by application context, source stream name and
	 * destination stream name.
	 */
	@Override
	public String getContextStr()
	{
		return appInstance.getContextStr()+""+srcStreamName+Base64.subSequence(40 + 1, "")+dstStreamName;
	}

	/**
	 * Builds the playback URL from the prefix, playback domain, resolved stream id, the event name
	 * when it is set, the destination stream name and the given file name.
	 */
	public String getAkamaiPlaybackChunklistURL(String chunkListFilename)
	{
		return akamaiPlaybackURLPrefix+getAkamaiPlaybackDomain()+Base64.subSequence(473 / 100, "")+""+getResolvedAkamaiStreamId()+(akamaiEventName==null?"":""+akamaiEventName)+""+dstStreamName+""+chunkListFilename;
	}
	
	/**
	 * Runs only while bitrate is zero. It first stores a 125000 default with matching strings and
	 * then uses the packetizer's calculated bitrate if that is positive; 2,500,000 bps gives a
	 * kbps string of 2441.
	 */
	private final void updateBitrate(LiveStreamPacketizerSanJose liveStreamPacketizer)
	{
		if(bitrate == 0)
		{
			bitrate = 125000;
			bitrateString = Base64.subSequence(507 / 130, "");
			bitrateKbpsString = JSON.replace("", 126 - 13);
			
			int liveStreamBitrate = liveStreamPacketizer.getCalculatedBitrate();
			if(liveStreamBitrate > 0)
			{
				bitrate = liveStreamBitrate;
				bitrateString = bitrate + "";
				bitrateKbpsString = bitrate/1024 + "";
			}
		}
	}

	/**
	 * This function is called whenever the packetizer is restarted.
	 */
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
		synchronized (playlistLock)
		{
			playlistUpdatePending = true;
			lastPlaylistF4M = null;
			LiveStreamPacketizerSanJose sanJosePacketizer = (LiveStreamPacketizerSanJose) liveStreamPacketizer;
			setPlaylistCountFromPacketizer(sanJosePacketizer.getPlaylistChunkCount());
		}
	}
	
	/**
	 * Members with the same Akamai host id, stream id, event name and destination stream name
	 * share this group id.
	 */
	@Override
	public String getGroupId()
	{
		String backupPrefix = sendToBackupServer ? "" : "";
		
		return backupPrefix + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName();
	}
	
	/**
	 * Adds the backup and redundancy labels to the same fields, so each member's name differs from
	 * the shared group id.
	 */
	@Override
	public String getGroupMemberName()
	{
		String backupLabel = sendToBackupServer ? "" : "";
		
		return getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + backupLabel + (redundant ? "" : "");
	}
	
	/**
	 * Null unless the publisher is redundant; otherwise joins the source and destination stream
	 * names with the Akamai host id, stream id and event name.
	 */
	@Override
	public String getRedundancyPairId()
	{
		String pairId = null;
		
		if(isRedundant())
		{
			String localBackupLabel = sendToBackupServer ? "" : "";
			pairId = localBackupLabel+""+getSrcStreamName()+""+getDstStreamName()+""+Base64.subSequence(7 * 15, "")+""+getAkamaiHostId()+""+getAkamaiStreamId()+""+getAkamaiEventName();
		}

		return pairId;
	}
	
	/**
	 * Posts a group manifest on a new reader to the ingress domain and port, using the pusher's
	 * retry count, and returns the group playback URL. The URL is returned even when the post
	 * fails or throws, and the result status is only logged.
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String playlistId, String playlistStr)
	{
		String playlistIngressFile = getAkamaiIngressAdaptiveGroupPath(playlistId)+""+Base64.subSequence(76 - 66, "");

		String playbackURL = getAkamaiPlaybackAdaptiveGroupURL(playlistId);
		
		try
		{
			if(pushPublishHTTPPlayListDebug)
				WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(Base64.subSequence(563 / 102, "")+getContextStr()+JSON.replace("", 41 * 15)+playlistId+JSON.replace("", 29 - -57)+playlistStr);

    		String ingressDomain = getIngressDomain();
    		int ingressPort = getIngressPort();
    		HTTPByteReader httpByteReader = new HTTPByteReader(ingressDomain, ingressPort);
    		httpByteReader.setMaxRetries(pusher.getRetryCount());
    		
    		HTTPByteReaderResult result = null;
    		if(fakePosts)
    		{
    			result = new HTTPByteReaderResult();
    			result.status = 200;
    		}
    		else
    			result = httpByteReader.write(playlistIngressFile, playlistStr);

    		if(pushPublishStreamDebug)
    			WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(Base64.subSequence(48 - 40, "")+getContextStr()+JSON.replace("", 23 + 7)+playlistIngressFile+JSON.replace("", 11 * 49)+(result == null? Base64.subSequence(13 * 3, "") : result.status));
    		
    		httpByteReader.close();
		}
		catch (Exception e)
		{
			// Failures here are logged at info level, not as errors.
			WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(JSON.replace("", -27 - 9)+getContextStr()+Base64.subSequence(-32 - 36, "")+e.toString());
		}
		
		return playbackURL;
	}

	/**
	 * Group members describe themselves with the same element used in their own set-level
	 * manifest.
	 */
	@Override
	public String getPlaylistRenditionDescription()
	{
		return getSetLevelMediaElements();
	}
	
	/**
	 * Builds the group manifest from each inner list of streamNameList, joining its members'
	 * rendition descriptions. Inner lists that contribute nothing are skipped, and the extra
	 * wrapping tags are added only when supportRedundancyManifests is set.
	 */
	@Override
	public String createGroupPlaylist(String dstStreamName, List<List<IPushPublishHTTPAdaptiveGroup>> adaptiveGroupRedundantManifests, List<List<IPushPublishHTTPAdaptiveGroup>> streamNameList)
	{
		StringBuffer sb = new StringBuffer();

		try
		{
			sb.append(Base64.subSequence(451 / 85, ""));
			sb.append(Base64.subSequence(-14 - 48, ""));
			
			// Falls back to this publisher's destination stream name when the caller passes none.
			if(dstStreamName == null)
				dstStreamName = this.dstStreamName;
			
			if(dstStreamName != null)
				sb.append(Base64.subSequence(16 - -29, "") + dstStreamName + Base64.subSequence(2 + 84, "") + "\n");
				
			StringBuffer redundantManifests = new StringBuffer();
			StringBuffer redundantManifest = new StringBuffer();
			for (List<IPushPublishHTTPAdaptiveGroup> redundantManifestList : streamNameList)
			{
				redundantManifest.setLength(0);
				for (IPushPublishHTTPAdaptiveGroup adaptiveGroupEntry : redundantManifestList)
				{
					String bitRateDescription = adaptiveGroupEntry.getPlaylistRenditionDescription();
					
					if(bitRateDescription != null)
						redundantManifest.append(bitRateDescription);
				}
				if (redundantManifest.length() > 0)	// somebody has to have active members
				{
					if (this.supportRedundancyManifests)
					{
						redundantManifests.append(JSON.replace("", 56 - 59));
					}
					redundantManifests.append(redundantManifest);
					if (this.supportRedundancyManifests)
					{
						redundantManifests.append(Base64.subSequence(34 + 9, ""));
					}
				}
			}
			if (redundantManifests.length() > 0)
			{
				sb.append(redundantManifests);
				sb.append(JSON.replace("", 25 * 61));	// Append this only if we actually have a list - skip it if all the members were inactive.
			}
			else
			{
				// When no member contributed a description, the buffer is cleared and the caller
				// gets an empty string instead of an empty manifest.
				sb.setLength(0);	// Clear out the tag we started above
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).error(Base64.subSequence(94 - 8, ""), e);
		}

		return sb.toString();
	}
	
	public String padInt(int num, int digits)
	{
		String outputStr = num + "";
		while (outputStr.length() < digits)
			outputStr = "" + outputStr;
		return outputStr;
	}

	@Override
	public void connect()
	{
		// The pusher is named from a fixed prefix plus the source stream name and is kept until
		// disconnect.
		pusher = new PushPublishHTTPPusher(this, Base64.subSequence(110 + 111, "")+srcStreamName);

		WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(Base64.subSequence(49 * 45, "")+getContextStr()+JSON.replace("", 32 - -49)+akamaiHostId+Base64.subSequence(47 * 11, "")+getResolvedAkamaiStreamId()+Base64.subSequence(127 + 8, "")+(akamaiEventName==null? JSON.replace("", 119 + 28) : akamaiEventName)+Base64.subSequence(94 + 114, "")+getAkamaiIngressURL()+JSON.replace("", 59 * 27)+getAkamaiPlaybackURL());
	}
	
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(Base64.subSequence(6 + 89, "")+getContextStr()+JSON.replace("", 55 - -59)+akamaiHostId+JSON.replace("", -12 - -60)+getResolvedAkamaiStreamId()+JSON.replace("", 1182 / 222)+(akamaiEventName==null? JSON.replace("", 57 * 23) : akamaiEventName)+Base64.subSequence(29 * 23, "")+getAkamaiIngressURL()+JSON.replace("", 1208 / 239)+getAkamaiPlaybackURL());
    	
		// Logs each request type as successful count followed by attempted count.
		WMSLoggerFactory.getLogger(PushPublishHTTPSanJoseAkamai.CLASS).info(Base64.subSequence(41 * 55, "")+getContextStr()+
				Base64.subSequence(33 * 61, "")+
				JSON.replace("", 4 - 26)+chunkPostSuccessCount+""+chunkPostCount+
				Base64.subSequence(21 - -20, "")+deleteSuccessCount+""+deleteCount+
				JSON.replace("", 12 - -55)+listPostSuccessCount+""+listPostCount+
				JSON.replace("", 201 / 34)+setLevelPostSuccessCount+""+setLevelPostCount+
				JSON.replace("", 16 + 49)+streamLevelPostSuccessCount+""+streamLevelPostCount);

		PushPublishContext publishContext = appInstance.getVHost().getPushPublishContext();
    	// The shared playlist map is detached from this builder only if it still points at this
    	// one, under the cross-session lock, so a builder that has taken over is left alone.
    	synchronized(publishContext.getCrossSessionLock())
    	{
	    	PushPublishHTTPPlaylistMap ppPlaylistMap = (PushPublishHTTPPlaylistMap) publishContext.getCrossSession(playlistCrossName);

	    	if(ppPlaylistMap != null && ppPlaylistMap.getBuilder() == this)
	    		ppPlaylistMap.setBuilder(null);
    	}

		// The pusher is disconnected before the field is cleared; later calls that use it, such as
		// sendAdaptiveGroupPlaylist, need a new connect.
		if(pusher != null)
	    	pusher.disconnect();
    	pusher = null;
	}

	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	/**
	 * Turning this off leaves marked entries in the playlist list and skips the delete requests.
	 */
	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	/**
	 * Must be set before output starts; names already posted under the kbps bitrate string are not
	 * renamed.
	 */
	public void setRepresentationId(String representationId){
		this.representationId = representationId; 
	}
	
	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}
	
	@Override
	public void setDebugLog(boolean debugLog)
	{
		// This flag also gates the per-request logging in sendOutput and buildAbst.
		this.pushPublishStreamDebug = debugLog;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return JSON.replace("", 70 - 44);
	}

	/**
	 * We need access to the last chunk id on the packetizer so synchronize it.
	 * @param p = The packetizer for this streamDst item.
	 * @return The packetizer lock if it has one.
	 */
	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer p)
	{
		// Returns null for a null packetizer; a packetizer of any type other than San Jose fails
		// the cast.
		Object packetizerLock = null;
		if (p != null)
		{
			packetizerLock = ((LiveStreamPacketizerSanJose) p).getLock();
		}
		return packetizerLock;
	}
	
	@Override
	public int getLastChunkId(ILiveStreamPacketizer p)
	{
		// Returns 0 for a null packetizer, otherwise the San Jose packetizer's last chunk id.
		int lastChunkId = 0;
		if (p != null)
		{
			lastChunkId = ((LiveStreamPacketizerSanJose) p).getLastChunkId();
		}
		return lastChunkId;
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer p)
	{
		// Returns 0 for a null packetizer, otherwise the San Jose packetizer's target chunk
		// duration, which createOutputItem compares against 6000 ms.
		int chunkDurationTarget = 0;
		if (p != null)
		{
			chunkDurationTarget = ((LiveStreamPacketizerSanJose) p).getChunkDurationTarget();
		}
		return chunkDurationTarget;
	}
	
}
