/*
 * Turns a live stream's audio and video packets into MPEG-DASH fragmented MP4 chunks and keeps
 * them for lookup. init reads settings from the packetizer, adopts its lock and registers this
 * object as the chunk writer of a LiveStreamPacketizerPacketHandler. handlePacket feeds that
 * handler, which calls back startChunk, addToChunk (many times) and endChunk for each chunk.
 * endChunk calls createChunkM4S, which merges the buffered packets by time and builds combined,
 * audio-only and video-only media segments plus matching init segments, then stores them in chunk
 * set 0. Most steps also append an MPEGDashRepeaterHolder with a rising sequence number, so
 * getRepeaterItemsMPEGDash can replay the stream from any retained sequence.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	/**
	 * Used as the logger key for every log call in this class.
	 */
	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	protected static final String CLASSNAME = "";
	/**
	 * Taken from the packetizer in init.
	 */
	protected IApplicationInstance appInstance = null;

    public static final int BITRATE_DEFAULT_AUDIO = 96000;
    public static final int BITRATE_DEFAULT_VIDEO = 500000;
    
    protected static final int VIDEOTRACKID = 2;
    protected static final int AUDIOTRACKID = 1;
    
    protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;
    protected MediaCodecInfoAudio codecInfoAudio = null;
    protected MediaCodecInfoVideo codecInfoVideo = null;
    /**
     * Receives the raw packets, orders them and decides chunk boundaries, then calls back into
     * startChunk, addToChunk and endChunk on this object.
     */
    protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();
    protected IMediaStream stream = null;
	/**
	 * Replaced by init and again by startStream with the stream's own name.
	 */
	protected String streamName = JSON.replace("", 53 + 68);
	/**
	 * Guards the packet lists, chunk sets, codec info, bitrates and repeater holders. init swaps
	 * in the packetizer's lock, so both objects serialize on one monitor, and createChunkSet hands
	 * it to each chunk set.
	 */
	protected Object lock = new Object();
   
    /**
     * Start time of the chunk being collected, as passed to startChunk; -1 until the first chunk
     * starts or after doReset.
     */
    protected long startTimecode = -1;
    protected int audioCodecId = -1;
    protected int videoCodecId = -1;
    /**
     * Media packets of the current chunk, in arrival order. Codec config packets never enter these
     * lists. getSortedPackets drains both.
     */
    protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
    protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
    
    /**
     * Number of the chunk being built, starting at 1. endChunk increments it, and it is stamped on
     * every repeater holder and chunk object.
     */
    protected long chunkId = 1;
    /**
     * Slots for chunk sets addressed through mapChunkSetIndex. Only slot 0 is ever created by this
     * class.
     */
    protected MPEGDashChunkSet[] chunkSets = new MPEGDashChunkSet[4];
    /**
     * Passed to chunkSet.trim after each stored chunk to bound how many chunks the set keeps.
     */
    private int trimChunkSets = 5;
    /**
     * createChunkM4S logs info only for chunk ids up to this value; zero or less logs every chunk.
     */
    private int logChunkIdLimit = 10;
    private boolean debugLog = false;
    private boolean debugIndexLog = false;
    /**
     * Upper bound on how many of the newest chunks indexStream lists.
     */
    private int playlistChunkCount = 5;
    /**
     * Repeater holders whose chunk id is more than this many chunks behind the current one are
     * dropped by trimRepeaterHolders.
     */
    private int repeaterRetainChunks = 5;
    /**
     * -1 means not measured yet. createChunkM4S sets each bitrate once, from the first chunk with
     * a positive play duration. The getters report 0 until then.
     */
    private long bitrateAudio = -1;
    private long bitrateVideo = -1;
    /**
     * Units per second of the chunk end timecode passed to endChunk; used to convert it into the
     * 90 kHz video timescale.
     */
    private int timeBase = 1000;
    /**
     * Measured once from the first chunk that has video; -1 until then.
     */
    private double frameRate = -1.0f;
    /**
     * Handed to the packet handler as its chunk duration target.
     */
    private int chunkDurationTarget = 10000;
    private CencInfo encInfo = null;
    /**
     * Rebuilt at the start of every endChunk from encInfo; null means samples are written in the
     * clear.
     */
    private ICencEncryptor encryptor = null;
    /**
     * KID last logged by startChunk, so the key change message appears only when the KID differs
     * from the previous chunk's.
     */
    private String lastKid = null;
    
    /**
     * Next sequence number to give a repeater holder. Every add path uses it and then increments
     * it by one, so the list holds consecutive numbers.
     */
    private long repeaterSequence = 0;
    private List<MPEGDashRepeaterHolder> repeaterHolders = new ArrayList<MPEGDashRepeaterHolder>();
    /**
     * Largest size the holder list has had after a trim.
     */
    private int repeaterHolderPeak = 0;
	private String encryptionSharedSecret = null;
	protected String originRepeaterContext = null;

    /**
     * Prefix for log messages; needs init to have set liveStreamPacketizer first.
     */
    protected String getContextStr()
    {
    	return liveStreamPacketizer.getContextStr();
    }

    /**
     * Reports 0 while the audio bitrate is still unmeasured (-1).
     */
    public long getBitrateAudio()
    {
    	synchronized(lock)
    	{
    		return bitrateAudio >= 0?bitrateAudio:0;
    	}
    }
    
    public long getBitrateVideo()
    {
    	synchronized(lock)
    	{
    		return bitrateVideo >= 0?bitrateVideo:0;
    	}
    }
    
    /**
     * The nested getters take the same lock again, which Java monitors allow.
     */
    public long getBitrate()
    {
    	synchronized(lock)
    	{
    		return getBitrateAudio()+getBitrateVideo();
    	}
    }
    
    /**
     * Replaces whatever chunk set sat in the slot and gives the new one the shared lock. Only slot
     * 0 gets audio, video and media MIME types; any other slot is left without them.
     */
    private final MPEGDashChunkSet createChunkSet(int streamIndex)
    {
    	MPEGDashChunkSet chunkSet = chunkSets[streamIndex] = new MPEGDashChunkSet();
    	chunkSet.setLock(lock);
        switch(streamIndex)
    	{
    	case 0:
    		chunkSet.setAudioMimeType(JSON.replace("", -55 - -12));
    	    chunkSet.setVideoMimeType(JSON.replace("", 592 / 132));
    	    chunkSet.setMediaMimeType(JSON.replace("", -64 - 4));
    		break;
    	default:
    		break;
    	}
    	return chunkSet;
    }

    
    /**
     * Clears the current chunk and restarts numbering at 1. A fresh chunk set 0 drops every stored
     * chunk. The repeater holders and their sequence counter are kept.
     */
    protected void doReset()
    {
    	synchronized(lock)
    	{
        	startTimecode = -1;
	        audioPackets.clear();
	        videoPackets.clear();
	        chunkId = 1;
	        
	    	this.createChunkSet(0);
    	}
    }

    /**
     * Must run before any packet arrives. It replaces the lock first, so later synchronized blocks
     * use the packetizer's monitor. The property reads below keep the field defaults when a
     * property is absent. Only chunk set 0 is created.
     */
    public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer,String streamName,CencInfo cencInfo)
    {
    	this.liveStreamPacketizer = liveStreamPacketizer;
    	
        this.lock = liveStreamPacketizer.getLock();

    	trimChunkSets = liveStreamPacketizer.props.getPropertyInt(JSON.replace("", 244 / 75), this.trimChunkSets);
    	playlistChunkCount = liveStreamPacketizer.props.getPropertyInt(JSON.replace("", 31 * 27), this.playlistChunkCount);
    	repeaterRetainChunks = liveStreamPacketizer.props.getPropertyInt(Base64.subSequence(55 * 27, ""), this.repeaterRetainChunks);
    	
    	chunkDurationTarget = liveStreamPacketizer.props.getPropertyInt(JSON.replace("", 880 / 141), this.chunkDurationTarget);
    	logChunkIdLimit = liveStreamPacketizer.props.getPropertyInt(Base64.subSequence(-27 - -56, ""), this.logChunkIdLimit);
    	// The second property read uses the result of the first as its default, so it wins
    	// whenever it is present.
    	logChunkIdLimit = liveStreamPacketizer.props.getPropertyInt(JSON.replace("", 86 + 96), this.logChunkIdLimit);
    	debugLog = liveStreamPacketizer.props.getPropertyBoolean(Base64.subSequence(-13 + 122, ""), debugLog);
    	debugIndexLog = liveStreamPacketizer.props.getPropertyBoolean(JSON.replace("", 47 * 31), debugIndexLog);
		encryptionSharedSecret = liveStreamPacketizer.liveRepeaterEncryptionSharedSecret;
		originRepeaterContext = liveStreamPacketizer.originRepeaterContext;
	
		this.encInfo = cencInfo;
        this.appInstance = liveStreamPacketizer.getApplicationInstance();
        this.streamName=streamName;
        this.packetHandler.setChunkWriter(this);   
        // Sort window handed to the packet handler for ordering incoming packets before they reach
        // addToChunk.
        this.packetHandler.setPacketSortTime(600);
        this.packetHandler.setChunkDurationTarget(chunkDurationTarget);
        
        int streamIndex = 0;
    	this.createChunkSet(streamIndex);
    }

    
    /**
     * Only forwards; chunk building happens when the handler calls back into this object.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
	    if(packetHandler != null)
		    packetHandler.handlePacket(stream, packet);
    }

    
    /**
     * The name is taken from the stream under the lock. The handler is started outside the lock.
     */
    public void startStream(IMediaStream stream)
    {
    	synchronized(lock)
    	{
	        this.stream = stream;
	        this.streamName = stream.getName();
    	}
        if(packetHandler != null)
            packetHandler.startStream(stream);
    }
    
    
    /**
     * Besides storing the codec info, this records it as a repeater holder of type 6 at the
     * current sequence and chunk id, so a repeater sees the codec change at the same point in the
     * packet order.
     */
    public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
    {
    	synchronized(lock)
    	{
    		this.codecInfoAudio = codecInfo;
    	}

        // The holder takes the current sequence value; addRepeaterHolder then advances the
        // counter.
        MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
        repeaterHolder.setRepeaterType(6);
        repeaterHolder.setCodecInfoAudio(codecInfo);
        addRepeaterHolder(repeaterHolder);
    }
    
    public MediaCodecInfoAudio getCodecInfoAudio()
    {
    	synchronized(lock)
    	{
	    	return codecInfoAudio;
    	}
    }

    /**
     * Like setCodecInfoAudio, but it records a holder of type 5 carrying the video codec info.
     */
    public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
    {
    	synchronized(lock)
    	{
    		this.codecInfoVideo = codecInfo;
    	}
    	
        MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
        repeaterHolder.setRepeaterType(5);
        repeaterHolder.setCodecInfoVideo(codecInfo);
        addRepeaterHolder(repeaterHolder);
    }

    public MediaCodecInfoVideo getCodecInfoVideo()
    {
    	synchronized(lock)
    	{
    		return codecInfoVideo;
    	}
    }

    public void setEncInfo(CencInfo encInfo)
    {
    	synchronized(lock)
    	{
			this.encInfo = encInfo;
		}
    }

    public CencInfo getEncInfo()
    {
    	synchronized(lock)
    	{
	    	return encInfo;
    	}
    }

    /**
     * All three return true, so the handler passes audio, video and data packets to this writer.
     */
    public boolean isPacketizeAudio()
    {
    	return true;
    }
    
    public boolean isPacketizeVideo()
    {
    	return true;
    }
    
    public boolean isPacketizeData()
    {
        return true;
    }
    
    /**
     * Advances the sequence counter, then appends under the lock. Callers build the holder with
     * the current counter value first. For example, with the counter at 7 the holder gets 7 and
     * the counter becomes 8.
     */
    private final void addRepeaterHolder(MPEGDashRepeaterHolder repeaterHolder)
    {
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterHolders.add(repeaterHolder);
		}
    }
    
    /**
     * Returns the newest holder's sequence, or -1 when no holder is retained.
     */
    public long getRepeaterLastSeqence()
    {
    	long ret = -1;
    	
    	synchronized(lock)
    	{
	    	int size = this.repeaterHolders.size();
	    	if (size > 0)
	    	{
	    		ret = this.repeaterHolders.get(size-1).getSequence();
	    	}
    	}
    	return ret;
    }
    
    /**
     * A negative fromSequence returns every retained holder. Otherwise the start index is the
     * distance from the oldest retained sequence; this relies on the sequences being consecutive.
     * For example, with the oldest at 100 and fromSequence 103, holders from index 3 are added. A
     * sequence already trimmed gives a negative index and adds nothing; one past the newest also
     * adds nothing.
     */
    public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> items, long fromSequence) {

		synchronized (lock) {
			if (fromSequence < 0) {
				items.addAll(repeaterHolders);
			} else {
				int size = repeaterHolders.size();
				if (size > 0) {
					int idx = (int) (fromSequence - repeaterHolders.get(0).getSequence());
					if (idx >= 0) {
						for(int i = idx; i < size; i++)
							items.add(repeaterHolders.get(i));
					}
				}
			}
		}
	}

    /**
     * Called from endChunk under the lock with the chunk just finished. It removes holders from
     * the front while their chunk id is below chunkId minus repeaterRetainChunks. For example,
     * chunk 12 with a retention of 5 drops chunks 1 to 6 and keeps 7 onward. The loop stops at the
     * first holder that is kept, so it relies on chunk ids never decreasing along the list.
     */
    private final void trimRepeaterHolders(long chunkId)
    {
    	int size = repeaterHolders.size();
		while(size > 0)
		{
			MPEGDashRepeaterHolder repeaterHolder = repeaterHolders.get(0);
			if(repeaterHolder.getChunkId() < chunkId-repeaterRetainChunks)
			{
				repeaterHolders.remove(0);
				size--;
			}
			else
				break;
		}
		
		if(repeaterHolders.size() > repeaterHolderPeak)
			repeaterHolderPeak = repeaterHolders.size();
    }

    /**
     * Records a holder with only the sequence and chunk id, marking a reset point in the repeater
     * stream.
     */
    public void resetStream()
    {
    	this.addRepeaterHolder(new MPEGDashRepeaterHolder(repeaterSequence, chunkId));
    }
    
    /**
     * Starts a new chunk: empties the packet lists and records the codec ids that endChunk later
     * checks. With cencInfo given, it is adopted, and if it carries repeater key bytes, a key is
     * derived from them with the shared secret and repeater context. When no key comes back, the
     * existing key bytes stay. Without cencInfo, the packetizer supplies the info for this chunk
     * id.
     */
    public void startChunk(int chunkType,int videoCodecId,int audioCodecId,long startTimecode,String repeaterContext,CencInfo cencInfo)
    {
    	synchronized(lock)
    	{
	    	this.startTimecode = startTimecode;
	        audioPackets.clear();
	        videoPackets.clear();
	        this.audioCodecId = audioCodecId;
	        this.videoCodecId = videoCodecId;
	        
	        if(cencInfo != null)
	        {
	        	this.encInfo = cencInfo;
	        	
	        	byte[] encBytes = this.encInfo.getEncRepeaterBytes();
				if (encBytes != null) {
					byte[] keyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encBytes, this.encryptionSharedSecret, repeaterContext);

					// check for a valid repeater key
					if (keyBytes != null)
						this.encInfo.setEncKeyBytes(keyBytes);
				}

				// getKID must not return null here, because equals is called on it.
				String kid = cencInfo.getKID();
				if (!kid.equals(lastKid))
				{
					WMSLoggerFactory.getLogger(MPEGDashWriterHandler.class).info(JSON.replace("", 104 + 17)+getContextStr()+Base64.subSequence(11 * 23, "")+chunkId+JSON.replace("", -36 - -19)+kid);
					lastKid = kid;
				}
	        }
	        else
	        {
	        	this.encInfo = this.liveStreamPacketizer.updateCencInfo(chunkId);
	        }
	        
	        // The chosen context only goes into the repeater holder created below.
	        if (repeaterContext == null)
	        	repeaterContext = this.originRepeaterContext;
    	}
        
        // Built outside the lock and reads encInfo as set just above. The holder carries
        // everything a repeater needs to start the same chunk.
        this.addRepeaterHolder(new MPEGDashRepeaterHolder(repeaterSequence,chunkId,chunkType,videoCodecId, audioCodecId, startTimecode, repeaterContext, encInfo));
    }
    
    /**
     * Type 8 is audio and 9 is video. Codec config packets go neither into the lists nor into a
     * repeater holder, since the codec info reaches repeaters through setCodecInfoAudio and
     * setCodecInfoVideo. Any other packet type skips the lists but is still recorded as a holder,
     * because codecConfig stays false.
     */
    public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
    {
    	int pktType = packetHolder.getType();
    	AMFPacket amfPacket = packetHolder.getPacket();
        boolean codecConfig = false;
        
    	synchronized(lock)
    	{
    		switch(pktType)
    		{
			case 8:
			{
		        codecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
		        if(!codecConfig)
		        	audioPackets.add(packetHolder);
    			break;
			}
			case 9:
			{
				codecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				if(!codecConfig)
					videoPackets.add(packetHolder);
    			break;
			}
    		}
    	}
        
        if(!codecConfig)
        	this.addRepeaterHolder(new MPEGDashRepeaterHolder(repeaterSequence,chunkId,packetHolder));
    }
    
    
    /**
     * Merges the two lists by each head's timecode, taking audio on ties, and empties them. For
     * example, audio at 0, 23 and 46 with video at 0 and 33 comes out as a0, v0, a23, v33, a46. An
     * empty list counts as Long.MAX_VALUE so the other list drains.
     */
    protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
    {
        List<LiveStreamPacketizerPacketHolder> outputPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
        
        synchronized(lock)
        {
        	int audioPacketCount = audioPackets.size();
        	int videoPacketCount = videoPackets.size();

	        while(audioPacketCount != 0 || videoPacketCount != 0)
	        {
	        	LiveStreamPacketizerPacketHolder packet = null;
	
	            long audioTimecode = Long.MAX_VALUE;
	            long videoTimecode = Long.MAX_VALUE;
	            
	            if(audioPacketCount > 0)
	            	audioTimecode = audioPackets.get(0).getTimecode();
	            if(videoPacketCount > 0)
	            	videoTimecode = videoPackets.get(0).getTimecode();
	    			
	            if(audioTimecode <= videoTimecode)
	            {
	            	packet = audioPackets.remove(0);
	            	audioPacketCount--;
	            }
	            else
	            {
	            	packet = videoPackets.remove(0);
	            	videoPacketCount--;
	            }
	            outputPackets.add(packet);
	            
	            if(audioPacketCount == 0 && videoPacketCount == 0)
	                break;
	        }
        }
        
        return outputPackets;
    }
    
    /**
     * Id 7 is handled as H.264 and 12 as H.265 when createChunkM4S builds the track config.
     */
    private final boolean isVideoCodecId(int codecId)
    {
    	return codecId == 7 || codecId == 12;
    }

    /**
     * Id 10 gets the AAC timing and a two-byte FLV audio header in createChunkM4S; ids 2 and 1 use
     * a one-byte header.
     */
    private final boolean isAudioCodecId(int codecId)
    {
    	return codecId == 10 || codecId == 2 || codecId == 1;
    }

    public boolean isValidAudioCodec(int codecId)
    {
    	return isAudioCodecId(codecId);
    }
    
    public boolean isValidVideoCodec(int codecId)
    {
    	return isVideoCodecId(codecId);
    }
    
    /**
     * The encryptor is built from encInfo, which startChunk has just set, so each chunk can use a
     * new key. A chunk is written only if startChunk reported a supported codec id. The end holder
     * records the last timecode. Trimming uses the finished chunk's id before the increment. An
     * empty chunk still advances chunkId.
     */
    public void endChunk(long lastChunkTimecode)
    {
    	encryptor = null;
    	if(encInfo != null)
    	{
    		encryptor = CencEncryptorFactory.createEncryptor(encInfo);
    	}
    	if(isVideoCodecId(videoCodecId) || isAudioCodecId(audioCodecId))
    	{    		
    		this.createChunkM4S(startTimecode,lastChunkTimecode);
    	}
    	MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, lastChunkTimecode);
    	// Incremented inline because this holder is added directly, not through addRepeaterHolder.
    	repeaterSequence++;

    	synchronized(lock)
    	{
    		repeaterHolders.add(repeaterHolder);
        	trimRepeaterHolders(chunkId);

        	chunkId++;
	        audioPackets.clear();
	        videoPackets.clear();
    	}
    }
    
    /**
     * AAC timing state that survives from chunk to chunk. aacTimecode counts audio samples,
     * aacSampleCount is the frame length in samples from the decoded config, and aacSampleRate is
     * the rate that state belongs to (-1 until the first AAC frame).
     */
    private AACFrame aacFrame = null;
    private int aacSampleRate = -1;
    private long aacTimecode = -1;
    private int aacSampleCount = -1;
    private boolean traceAac = false;
    

    /**
     * Builds all output for one chunk. Packets are merged by time and turned into MP4 samples in a
     * 90 kHz video timescale and an audio timescale equal to the sample rate, encrypting them when
     * an encryptor exists. Per-track fragment descriptions are then filled and written three ways:
     * combined, audio-only and video-only, first as media segments and then as init segments.
     * Finally the chunk timing is set, the first bitrates and frame rate are measured, and the
     * chunks go into chunk set 0.
     */
    public void createChunkM4S(long startTimecode,long lastChunkTimecode)
    {
        List<LiveStreamPacketizerPacketHolder> outputPackets = getSortedPackets();
        long basetime = -1;
        MP4FragmentWriterMedia audioMoof = null;
        MP4FragmentWriterMedia videoMoof = null;
        
        // Chunk id and codec info are copied under the lock so the rest of the method works on one
        // consistent snapshot.
        long chunkId = 0;
        MediaCodecInfoAudio codecInfoAudio = null;
        MediaCodecInfoVideo codecInfoVideo = null;
        	
        synchronized(lock)
        {
        	chunkId = this.chunkId;
        	codecInfoAudio = this.codecInfoAudio;
        	codecInfoVideo = this.codecInfoVideo;
        }
        Long chunkIdObj = new Long(chunkId);
        boolean bLogInfo = logChunkIdLimit <= 0 || chunkId <= logChunkIdLimit;
        
        // With no packets, only a warning is logged. No chunk is stored, although endChunk still
        // moves on to the next chunk id.
        if (outputPackets.size() <= 0)
        {
    		if (bLogInfo)
    			WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 611 / 194)+getContextStr()+JSON.replace("", 946 / 189)+chunkId+JSON.replace("", 628 / 102));
    		return;
        }

        // Chunk type 0 holds both tracks, 2 the audio and 1 the video. Each chunk object owns the
        // fragment list its bytes are appended to.
        MPEGDashDashChunk mpegDashChunkMedia = new MPEGDashDashChunk(0, chunkId);
        PacketFragmentList mediaMoofListData = mpegDashChunkMedia.getFragments();

        MPEGDashDashChunk mpegDashChunkAudio = new MPEGDashDashChunk(2, chunkId);
        PacketFragmentList audioMoofListData = mpegDashChunkAudio.getFragments();

        MPEGDashDashChunk mpegDashChunkVideo = new MPEGDashDashChunk(1, chunkId);
        PacketFragmentList videoMoofListData = mpegDashChunkVideo.getFragments();
        

        // Only the fragment list of this combined init chunk is kept.
        PacketFragmentList mediaInitData = new MPEGDashDashChunk(0, chunkId).getFragments();

        MPEGDashDashChunk mpegDashChunkAudioInit = new MPEGDashDashChunk(2, chunkId);
        PacketFragmentList audioInitData = mpegDashChunkAudioInit.getFragments();

        MPEGDashDashChunk mpegDashChunkVideoInit = new MPEGDashDashChunk(1, chunkId);
        PacketFragmentList videoInitData = mpegDashChunkVideoInit.getFragments();

        HTTPStreamerPendingFragment pendingFragmentVideo = new HTTPStreamerPendingFragment();
        HTTPStreamerPendingFragment pendingFragmentAudio = new HTTPStreamerPendingFragment();
        long lastVideoTimecode = -1;
        long maxVideoFrameDuration = -1;
        long lastAudioTimecode = -1;
        long maxAudioFrameDuration = -1;
        
        // Video always uses 90000 units per second. Audio falls back to 48000 unless an AAC config
        // gives a sample rate.
        int timescaleVideo = 90000;
        int timescaleAudio = 48000;
        int audioSampleRate = timescaleAudio;
        
        int audioFrameCount = 0;
        int videoFrameCount = 0;
        int keyframeCount = 0;
        int bytesSizeAudio = 0;
        int bytesSizeVideo = 0;
        
        int audioCodecId = -1;
        int videoCodecId = -1;

        // The AAC config is decoded into the aacFrame field, which the AAC timing below and later
        // chunks use for the rate and frame length. Without a config, the audio codec id stays -1
        // and the track codec later defaults to 10.
        if(codecInfoAudio != null)
        {
        	byte[] audioConfig = codecInfoAudio.getCodecConfig();
        	if(audioConfig != null)
        	{
                audioCodecId = codecInfoAudio.getCodecId();
                if(audioCodecId == 10)
                {
                	aacFrame = AACUtils.decodeAACCodecConfig(audioConfig,0);
                	if(aacFrame != null)
                		audioSampleRate = aacFrame.getSampleRate();
                }
        	}
        }
        // The video codec id is taken only when a config exists; otherwise it stays -1 and the
        // track codec defaults to 7.
        if(codecInfoVideo != null && codecInfoVideo.getCodecConfig() != null)
        {
            videoCodecId = codecInfoVideo.getCodecId();
        }
        
        timescaleAudio = audioSampleRate;
        
        List<MPEGDashSampleAuxiliaryData> videoSampleAuxDataList = new ArrayList<MPEGDashSampleAuxiliaryData>();
        List<MPEGDashSampleAuxiliaryData> audioSampleAuxDataList = new ArrayList<MPEGDashSampleAuxiliaryData>();

        // The packet's absolute time in milliseconds is converted into both timescales. For
        // example, 2000 ms gives 180000 video units and 88200 audio units at 44100 Hz.
        for(LiveStreamPacketizerPacketHolder packetHolder : outputPackets)
        {
            AMFPacket amfPacket = packetHolder.getPacket();
            int packetType = amfPacket.getType();
            int packetLen = amfPacket.getSize();
            byte[] packetData = amfPacket.getData();
            int dataPos = 0;  
            long timecode = amfPacket.getAbsTimecode();
            long videoTimecode = (timecode * timescaleVideo)/1000;
            long audioTimecode = (timecode * timescaleAudio)/1000;
            

            // For AAC frames, the position is tracked in samples so frame times stay exact. The
            // prediction is (aacTimecode plus the previous frame length) times 1000 over the rate,
            // in ms. For example, at 44100 Hz with aacTimecode 44100 and 1024 samples,
            // round(45124000/44100) is 1023 ms. A packet within 1 ms of that advances by one
            // frame; otherwise the position is resynced from the packet time.
            if (packetType == 8)
            {
    			if(FLVUtils.getAudioCodec(amfPacket) == 10)
    			{
    				if (!FLVUtils.isAudioCodecConfig(amfPacket))
    				{
    					if(aacFrame != null)
    					{
	    					// just process AAC audio packets, skip audio codec config
	    					if ((aacSampleRate != -1) && (aacSampleRate == audioSampleRate))
	    					{
	    						long calculatedMs = aacTimecode; 
	    						calculatedMs += this.aacSampleCount;
	    						calculatedMs = Math.round(calculatedMs*1000.0/aacSampleRate);
	    						
	    						int msDiff = (int)Math.abs(calculatedMs - timecode);
	    						
	    						if (traceAac)
	    							System.out.println(Base64.subSequence(15 * 49, "")+msDiff+Base64.subSequence(859 / 158, "")+calculatedMs+""+timecode+""+aacSampleRate);
	    						
	    						if (msDiff <= 1)
	    						{
	    							aacTimecode += this.aacSampleCount;
	    							// The advanced sample position is converted to 90 kHz and
	    							// stored in videoTimecode.
	    							videoTimecode = Math.round((double)(aacTimecode*90000L)/aacSampleRate);
	    						}
	    						else
	    						{
	    							// resync the aacTimecode from the packet timecode
	    							aacTimecode = Math.round((audioTimecode*audioSampleRate)/1000.0);
	    							if (traceAac)
	    								System.out.println(JSON.replace("", -58 - -13)+aacTimecode);
	    						}
	    					}
	    					else
	    					{
	    						aacSampleRate = audioSampleRate;
	    						aacTimecode = Math.round((audioTimecode*audioSampleRate)/1000.0);
	    					}
	    					
    						// Frame length for the next prediction, taken from the config-decoded
    						// frame.
    						this.aacSampleCount = this.aacFrame.getSampleCount(); 
    					}
    				}
    			}
    		}

            // Video samples: codec config packets are skipped, because their content reaches the
            // init segment through codecInfoVideo.
            if (packetType == 9)
            {
				if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
	                // composition time offset in the video timescale
	                int timecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket);
	                // The composition offset arrives in ms and is scaled to the video timescale;
	                // for example, 40 ms becomes 3600.
	                timecodeOffset = (timecodeOffset * timescaleVideo)/1000;
	
	                int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());
	                // skip the FLV video tag header
	    			dataPos += 5;
	
	                PacketFragmentList packetData2 = new PacketFragmentList();
	    			// For encryption, each sample gets a fresh IV and the payload is walked as NAL
	    			// units with 4-byte length prefixes. Each unit becomes one subsample. A length
	    			// that is zero, negative or runs past the packet ends the walk, and the
	    			// remaining bytes are recorded as clear.
	    			if(encryptor != null)
	    			{
		        		MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
		    			sampleAuxData.iv = encryptor.startEncryption();
		        		
		    			int nalSize = 4;
		    			while(true)
		    			{
			        		MPEGDashSampleAuxiliaryData.MPEGDashSubSample auxSubSample = sampleAuxData.new MPEGDashSubSample();

		    				if (dataPos >= packetLen || (dataPos + nalSize) > packetLen)
		    					break;
		    		    	int nalLen = BufferUtils.byteArrayToInt(packetData, dataPos, nalSize);
			        		int blockSize = encryptor.getBlockSize();
		    		    	if (nalLen <= 0 || (dataPos + nalLen + nalSize) > packetLen)
		    		    	{
		    		    		// record the remaining bytes as clear data
		    		    		auxSubSample.clearDataSize = packetLen - dataPos;
		    		    		auxSubSample.encryptedDataSize = 0;
		    		    		sampleAuxData.subSamples.add(auxSubSample);
		    		    		break;
		    		    	}

		    		    	// The type is taken from the low five bits of the first byte after the
		    		    	// length prefix.
		    		    	int nalType = packetData[dataPos + nalSize] & 0x1f;
			    			switch(nalType)
			    			{
			    			// Slice units longer than 12 plus one block keep a clear head and
			    			// encrypt whole blocks. For example, with 16-byte blocks and a
			    			// 100-byte unit (104 bytes with prefix), (104-12)/16 is 5 blocks, so
			    			// 80 bytes are encrypted and the first 24 stay clear. Shorter slices
			    			// and every other unit type stay fully clear.
			    			case 1:
			    				// non-IDR slice
			    			case 5:
			    				// IDR slice
				    			if(nalSize+nalLen <= 12+blockSize)
				    			{
			    					// send clear
			    					auxSubSample.clearDataSize = nalSize+nalLen;
			    					auxSubSample.encryptedDataSize = 0;
				    				packetData2.addPacketFragment(new PacketFragment(packetData, dataPos, auxSubSample.clearDataSize));
				    				dataPos += auxSubSample.clearDataSize;
				    			}
				    			else
				    			{
			    					// encrypt data
			    	        		auxSubSample.encryptedDataSize = ((nalSize+nalLen-12)/blockSize)*blockSize;
			    	        		auxSubSample.clearDataSize = (nalSize+nalLen) - auxSubSample.encryptedDataSize;
			    					
			    	        		packetData2.addPacketFragment(new PacketFragment(packetData, dataPos, auxSubSample.clearDataSize));
			    	        		dataPos += auxSubSample.clearDataSize;

			    	        		// Only the encrypted span is replaced with encryptor output;
			    	        		// the clear head still points into the packet buffer.
			    	        		packetData2.addPacketFragment(new PacketFragment(encryptor.encryptData(packetData, dataPos, auxSubSample.encryptedDataSize), 0, auxSubSample.encryptedDataSize));

			    	        		dataPos += auxSubSample.encryptedDataSize;
				    			}
				    			break;
			    			default:
		    					// send clear
		    					auxSubSample.clearDataSize = nalSize+nalLen;
		    					auxSubSample.encryptedDataSize = 0;
			    				packetData2.addPacketFragment(new PacketFragment(packetData, dataPos, auxSubSample.clearDataSize));
			    	        	dataPos += auxSubSample.clearDataSize;
			    				break;
			    			}
		    				sampleAuxData.subSamples.add(auxSubSample);
		    			}
			        	videoSampleAuxDataList.add(sampleAuxData);
	    			}
	    			else
	    			{
	    				// Unencrypted samples use the whole payload after the tag header as one
	    				// fragment.
	    				packetData2.addPacketFragment(new PacketFragment(packetData, dataPos, packetLen-dataPos));
	    			}
	
	                
	                MP4MediaPacket tmpMediaPacket = new MP4MediaPacket();
	                tmpMediaPacket.setType(9);
	                tmpMediaPacket.getFragmentList().addPacketFragments(packetData2);
	                tmpMediaPacket.setTimecode(videoTimecode);
	                tmpMediaPacket.setCTTS(timecodeOffset);
	                tmpMediaPacket.setFrameType(frameType);
	                // Frame type 1 counts as a keyframe for the log line.
	                if(frameType == 1)
	                	keyframeCount++;
	                
	                pendingFragmentVideo.frames.add(tmpMediaPacket);
	                // The fragment size counts the bytes actually emitted after any encryption,
	                // which is what the trun and mdat describe.
	                pendingFragmentVideo.size += packetData2.size();
	
	                if(pendingFragmentVideo.startTime == -1)
	        		{
	            		pendingFragmentVideo.startTime = videoTimecode;
	            		if (bLogInfo && debugLog)
	            			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(180 / 54, "")+getContextStr()+JSON.replace("", 898 / 130)+chunkId+JSON.replace("", 41 + 29)+timecode+JSON.replace("", 86 + 122)+pendingFragmentVideo.startTime);
	        		}
	                // From the second video frame on (for non-negative timecodes), this becomes
	                // non-negative. Only that is tested later, and it switches the fragment end to
	                // the chunk end timecode.
	                if(lastVideoTimecode >= 0 && videoTimecode > maxVideoFrameDuration)
	                	maxVideoFrameDuration = videoTimecode-lastVideoTimecode;
	                lastVideoTimecode = videoTimecode;
	                videoFrameCount++;
	                // Payload bytes without the five-byte tag header, used only for the bitrate
	                // estimate.
	                bytesSizeVideo += packetLen-5;
				}
            }
            else if(packetType == 8)
            {
            	if (!FLVUtils.isAudioCodecConfig(amfPacket))
            	{
	                // The FLV audio tag header is two bytes for most codecs and one byte for codec
	                // ids 2 and 1.
	                int headerLen = 2;
	                if(FLVUtils.getAudioCodec(amfPacket) == 2 ||
	                	FLVUtils.getAudioCodec(amfPacket) == 1)
	                    headerLen = 1;
	
	                MP4MediaPacket tmpMediaPacket = new MP4MediaPacket();
	                
	                tmpMediaPacket.setType(8);
	                tmpMediaPacket.setTimecode(audioTimecode);
	                tmpMediaPacket.setFrameType(0);
	                // Audio is encrypted as one block with no subsamples, so the aux data carries
	                // only the IV. It is listed only when the encryptor returns data.
	                if(encryptor != null)
	                {
	        			MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
	        			sampleAuxData.iv = encryptor.startEncryption();

	    				byte[] audioEncData = encryptor.encryptData(packetData, headerLen, packetLen-headerLen);
	    				if(audioEncData != null)
	    					audioSampleAuxDataList.add(sampleAuxData);
	                    tmpMediaPacket.getFragmentList().addPacketFragment(new PacketFragment(audioEncData, 0, audioEncData.length));
	                }
	                else
	                {
	                	tmpMediaPacket.getFragmentList().addPacketFragment(new PacketFragment(packetData, headerLen, packetLen-headerLen));
	                }
	
	                pendingFragmentAudio.frames.add(tmpMediaPacket);
	                pendingFragmentAudio.size += tmpMediaPacket.getSize();

	                if(pendingFragmentAudio.startTime == -1)
	        		{
	                	pendingFragmentAudio.startTime = audioTimecode;
	            		if (bLogInfo && debugLog)
	            			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(617 / 112, "")+getContextStr()+JSON.replace("", 1320 / 249)+chunkId+JSON.replace("", 13 * 15)+timecode+JSON.replace("", -57 - 23)+pendingFragmentAudio.startTime);
	        		}
	                // Keeps the most recent positive gap between audio timecodes, later used as
	                // the length of the last frame.
	                if(lastAudioTimecode >= 0 && audioTimecode > lastAudioTimecode)
	                	maxAudioFrameDuration = audioTimecode-lastAudioTimecode;
	                lastAudioTimecode = audioTimecode;
	                audioFrameCount++;
	                // Header-free payload bytes, used only for the audio bitrate estimate.
	                bytesSizeAudio += packetLen-headerLen;
            	}
            }
        }

        int trackCount = 0;

        MP4FragmentWriterContext dashFragmentDataContext = new MP4FragmentWriterContext();
        
        // A track counts as present only when its samples hold at least one byte.
        boolean hasVideo = pendingFragmentVideo.size > 0;
        boolean hasAudio = pendingFragmentAudio.size > 0;

        if (bLogInfo && debugLog)
		{
    		// Start times of the two tracks are compared in seconds, rounded to ms; a gap above
    		// 1.021 s logs a warning.
    		double avTimeDiff = Math.round(Math.abs(((double)pendingFragmentVideo.startTime / (double)timescaleVideo) - ((double)pendingFragmentAudio.startTime / (double)timescaleAudio)) * 1000.0) / 1000.0;
    		if (avTimeDiff > 1.021)
    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(13 - -48, "")+getContextStr()+Base64.subSequence(33 * 47, "")+chunkId+JSON.replace("", 799 / 147)+avTimeDiff);
		}
        
        // The video fragment ends at the chunk end time converted to 90 kHz. For example, an end
        // of 10000 ms with a start of 0 gives a duration of 900000 units, which is 10 s. A chunk
        // with a single video frame ends at that frame's time instead.
        if(hasVideo)
        {
        	if (maxVideoFrameDuration >= 0)
        		lastVideoTimecode = (lastChunkTimecode*timescaleVideo)/timeBase;
        	
            pendingFragmentVideo.duration = lastVideoTimecode-pendingFragmentVideo.startTime;

            if (bLogInfo && debugLog)
            	WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 119 - 9)+getContextStr()+Base64.subSequence(35 * 29, "")+chunkId+Base64.subSequence(-59 - 36, "")+pendingFragmentVideo.duration);

            // Describes the video track for both the moof and the moov writers. The same object is
            // reused by every pass below, which renumber its trackId.
            videoMoof = new MP4FragmentWriterMedia();
            videoMoof.cencInfo = encInfo;
            videoMoof.sampleAuxData = videoSampleAuxDataList;
            
            videoMoof.packets = pendingFragmentVideo.frames;
            videoMoof.lastTimecode = lastVideoTimecode;
            videoMoof.writeUUID = false;
            videoMoof.timescaleAdjust = 1L;
            videoMoof.timescale = timescaleVideo;

            
            // The fragment sequence number is the chunk id.
            videoMoof.sequenceNumber = (int)chunkId;
            videoMoof.playReadySampleData = null;
            
            videoMoof.startTimecode = pendingFragmentVideo.startTime;
            videoMoof.duration = pendingFragmentVideo.duration;
        	videoMoof.trunFlags = 2821;
        	
            videoMoof.trackId = ++trackCount;
            videoMoof.trackType = 9;
            videoMoof.trackCodec = videoCodecId!=-1?videoCodecId:7;
            videoMoof.trackTimescale = timescaleVideo;
            videoMoof.trackDuration = pendingFragmentVideo.duration;
            videoMoof.trackWidth = 0;
            videoMoof.trackHeight = 0;
            videoMoof.trackAVCCBytes = null;
            // Fragment header flags; the 0x20000 bit is added only when the encryption info is
            // valid.
            videoMoof.tfhdFlags = 58;
            if(encInfo != null && encInfo.isValid())
            	videoMoof.tfhdFlags |= 0x20000;
            videoMoof.tfhdSampleDescriptionIndex = 1;
            videoMoof.tfhdDefaultSampleDuration = 0;
            videoMoof.tfhdDefaultSampleSize = 0;
            videoMoof.tfhdDefaultSampleFlags = 0;
            videoMoof.mediaSize = pendingFragmentVideo.size;
            
            // For H.264, the avcC is split into SPS and PPS and rebuilt with its profile level,
            // then decoded for the display size. H.265 does the same with VPS, SPS and PPS into an
            // hvcC. Any step that returns null stops there, leaving width and height 0 and the
            // config bytes as far as they were set.
            if(codecInfoVideo != null)
            {
            	byte[] videoConfig = codecInfoVideo.getCodecConfig();
            	if(videoConfig != null)
            	{
            		switch(videoCodecId)
            		{
	            		case 7:
	            		{
	                		H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(videoConfig, 0, videoConfig.length);
	                		if(h264CodecConfigParts == null)
	                			break;
	                    	RTPPacketCodecConfigInfo packetCodecConfigInfo = new RTPPacketCodecConfigInfo();
	                    	packetCodecConfigInfo.sps = h264CodecConfigParts.sps;
	                    	packetCodecConfigInfo.ppss = new ArrayList<byte[]>();
	                    	packetCodecConfigInfo.ppss.addAll(h264CodecConfigParts.ppss);
	                    	byte[] tmpByteBuffer = H264Utils.codecConfigInfoToAVCC(packetCodecConfigInfo, h264CodecConfigParts.profileLevel);
	                    	if(tmpByteBuffer == null)
	                    		break;
	                    	videoMoof.trackAVCCBytes = tmpByteBuffer;
	                    	
	                		H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(videoMoof.trackAVCCBytes);
	                		if(codecConfigInfo == null)
	                			break;
	                		videoMoof.trackWidth = codecConfigInfo.getDisplayWidth();
	                		videoMoof.trackHeight = codecConfigInfo.getDisplayHeight();
	            			break;
	            		}
	            		case 12:
	            		{
	                		H265CodecConfigParts h265CodecConfigParts = H265Utils.breakApartHVCC(videoConfig, 0, videoConfig.length);
	                		if(h265CodecConfigParts == null)
	                			break;
	                    	RTPPacketCodecConfigInfo packetCodecConfigInfo = new RTPPacketCodecConfigInfo();
	                    	packetCodecConfigInfo.vps = h265CodecConfigParts.vps;
	                    	packetCodecConfigInfo.sps = h265CodecConfigParts.sps;
	                    	packetCodecConfigInfo.ppss = new ArrayList<byte[]>();
	                    	packetCodecConfigInfo.ppss.addAll(h265CodecConfigParts.ppss);
	                    	byte[] tmpByteBuffer = H265Utils.codecConfigInfoToHVCC(packetCodecConfigInfo);
	                    	if(tmpByteBuffer == null)
	                    		break;
	                    	videoMoof.trackHVCCBytes = tmpByteBuffer;
	                    	
	            			H265CodecConfigInfo codecConfigInfo = H265Utils.decodeHVCC(videoMoof.trackHVCCBytes);
	                		if(codecConfigInfo == null)
	                			break;
	                		videoMoof.trackWidth = codecConfigInfo.getDisplayWidth();
	                		videoMoof.trackHeight = codecConfigInfo.getDisplayHeight();
	            			break;
	            		}
            		}
            	}
            }
        }
        
        // The audio fragment ends one frame past its last sample. For example, samples at 0, 1024
        // and 2048 give 2048+1024, so the duration is 3072 units.
        if(hasAudio)
        {
            if (maxAudioFrameDuration >= 0)
            	lastAudioTimecode += maxAudioFrameDuration;

        	pendingFragmentAudio.duration = lastAudioTimecode-pendingFragmentAudio.startTime;

            if (bLogInfo && debugLog)
            	WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(98 - 74, "")+getContextStr()+Base64.subSequence(29 + 110, "")+chunkId+Base64.subSequence(5 * 25, "")+pendingFragmentAudio.duration);

            audioMoof = new MP4FragmentWriterMedia();
            audioMoof.cencInfo = encInfo;
            audioMoof.sampleAuxData = audioSampleAuxDataList;
            
            audioMoof.packets = pendingFragmentAudio.frames;
            audioMoof.lastTimecode = lastAudioTimecode;
            audioMoof.writeUUID = false;
            audioMoof.timescaleAdjust = 1L;
            audioMoof.timescale = timescaleAudio;
            
            audioMoof.sequenceNumber = (int)chunkId;
            audioMoof.playReadySampleData = null;
            
            audioMoof.startTimecode = pendingFragmentAudio.startTime;
            audioMoof.duration = pendingFragmentAudio.duration;
        	audioMoof.trunFlags = 769;
            
            audioMoof.trackId = ++trackCount;
            audioMoof.trackType = 8;
            audioMoof.trackCodec = audioCodecId!=-1?audioCodecId:10;
            audioMoof.trackTimescale = timescaleAudio;
            audioMoof.trackAudioSampleRate = audioSampleRate;
            audioMoof.trackDuration = pendingFragmentAudio.duration;
            audioMoof.trackWidth = 0;
            audioMoof.trackHeight = 0;
            audioMoof.trackAVCCBytes = null;
            audioMoof.tfhdFlags = 58;
            if(encInfo != null && encInfo.isValid())
            	audioMoof.tfhdFlags |= 0x20000;
            audioMoof.tfhdSampleDescriptionIndex = 1;
            audioMoof.tfhdDefaultSampleDuration = 0;
            audioMoof.tfhdDefaultSampleSize = 0;
            audioMoof.tfhdDefaultSampleFlags = 0;
            audioMoof.mediaSize = pendingFragmentAudio.size;

            // Channel count and the raw codec config go into the audio sample description.
            if(codecInfoAudio != null)
            {
            	audioMoof.trackAudioChannelCount = codecInfoAudio.getAudioChannels();
            	
            	byte[] audioConfig = codecInfoAudio.getCodecConfig();
            	if(audioConfig != null)
            		audioMoof.trackAudioCodecConfigBytes = audioConfig;
            }
        }  

        // Brand values for the media segments, with two compatible brands per track.
        if(hasAudio)
        {
            audioMoof.majorBrand = JSON.replace("", 543 / 98);
            audioMoof.compatibleBrands = new String[2];

            audioMoof.compatibleBrands[0] = JSON.replace("", 25 + 97);
            audioMoof.compatibleBrands[1] = Base64.subSequence(958 / 203, "");
        }

        if(hasVideo)
        {
            videoMoof.majorBrand = Base64.subSequence(13 * 15, "");
            videoMoof.compatibleBrands = new String[2];

            videoMoof.compatibleBrands[0] = Base64.subSequence(49 - -20, "");
            videoMoof.compatibleBrands[1] = Base64.subSequence(39 - -38, "");
        }
        
        // Writes the media segments: pass 0 is combined (video as track 1, audio as track 2), pass
        // 1 is audio only and pass 2 video only, each as track 1. Each pass sizes one header
        // buffer from the writer, then writes styp, sidx, moof and the mdat start into it. A pass
        // with no matching track is skipped.
        for (int j = 0 ; j < 3; j++)
        {
        	PacketFragmentList packetMoofList = null;
        	List<MP4FragmentWriterMedia> sourceMoofList = null;
        	MP4FragmentWriterMedia tmpMoofVideo = null;
        	MP4FragmentWriterMedia tmpMoofAudio = null;
        	int nextTrackNumber = 1;
        	
            switch(j)
            {
            case 0:
            {
            	if (!hasVideo && !hasAudio)
            		continue;
            	
            	sourceMoofList = new ArrayList<MP4FragmentWriterMedia>();
            	if(hasVideo)
            	{
            		tmpMoofVideo = videoMoof;
            		videoMoof.trackId = nextTrackNumber++;
            		sourceMoofList.add(videoMoof);
            	}
            	if(hasAudio)
            	{
            		tmpMoofAudio = audioMoof;
            		audioMoof.trackId = nextTrackNumber++;
            		sourceMoofList.add(audioMoof);
            	}
            	packetMoofList = mediaMoofListData;            
            	break;
            }
            case 1:
            {
        		if (!hasAudio)
        			continue;
        		tmpMoofAudio = audioMoof;
        		audioMoof.trackId = nextTrackNumber++;
            	
            	sourceMoofList = new ArrayList<MP4FragmentWriterMedia>();
        		sourceMoofList.add(audioMoof);
            	packetMoofList = audioMoofListData;
            	break;
            }
            case 2:
            {
        		if (!hasVideo)
        			continue;
        		tmpMoofVideo = videoMoof;
        		videoMoof.trackId = nextTrackNumber++;
            	
            	sourceMoofList = new ArrayList<MP4FragmentWriterMedia>();
        		sourceMoofList.add(videoMoof);
            	packetMoofList = videoMoofListData;
            	break;
            }
            }

            // Fragment-wide boxes (mfhd, pssh) take their values from the video description when
            // present, otherwise from audio.
            MP4FragmentWriterMedia tmpMoof = tmpMoofVideo!=null?tmpMoofVideo:tmpMoofAudio;
        	int segmentHeaderSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(tmpMoofAudio,tmpMoofVideo);
        	int fragmentHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(tmpMoofAudio,tmpMoofVideo);
            byte[] fragmentStr = new byte[segmentHeaderSize+fragmentHeaderSize];
            int pos = 0;
            
            pos = MP4FragmentWriter.writeAtomSTYP(fragmentStr,pos,dashFragmentDataContext,tmpMoofAudio,tmpMoofVideo);
            pos = MP4FragmentWriter.writeAtomSIDX(fragmentStr,pos,dashFragmentDataContext,tmpMoofAudio,tmpMoofVideo,fragmentHeaderSize);
            // start of the moof atom, referenced by saio
            int moofPos = pos;
            pos = MP4FragmentWriter.writeStartMOOF(fragmentStr,pos,dashFragmentDataContext);
            pos = MP4FragmentWriter.writeAtomMFHD(fragmentStr,pos, dashFragmentDataContext,tmpMoof);
            
            // One pssh box per DRM system, written only for valid encryption info.
            if (tmpMoof.cencInfo != null && tmpMoof.cencInfo.isValid())
            {
            	Collection<CencDRMInfo> drms = tmpMoof.cencInfo.getDRMs().values();

            	for(CencDRMInfo drm : drms)
            		pos = MP4FragmentWriter.writeAtomPSSH(fragmentStr,pos, dashFragmentDataContext,tmpMoof.cencInfo,drm);
            }
            // Starts at the header size and grows by each track's media size, so the second
            // track's trun points past the first track's samples. For example, a 900-byte header
            // and 50000 bytes of video give the audio track an offset of 50900.
            long dataOffset = fragmentHeaderSize;
            
            for(MP4FragmentWriterMedia segmentMoof : sourceMoofList)
            {
                pos = MP4FragmentWriter.writeStartTRAF(fragmentStr,pos, dashFragmentDataContext);
                pos = MP4FragmentWriter.writeAtomTFHD(fragmentStr,pos, dashFragmentDataContext,segmentMoof);
                pos = MP4FragmentWriter.writeAtomTFDT(fragmentStr,pos, dashFragmentDataContext,segmentMoof);
                pos = MP4FragmentWriter.writeAtomTRUNDASH(fragmentStr,pos, dashFragmentDataContext,segmentMoof,dataOffset);
		        if(segmentMoof.writeUUID)
		        	pos = MP4FragmentWriter.writeAtomUUID(fragmentStr,pos, dashFragmentDataContext,segmentMoof);

				// With encryption info, each traf gets saiz, saio and senc. saio receives the moof
				// start and the position just past itself, where senc is written next.
				if(encInfo != null)
				{
			    	pos = MP4FragmentWriter.writeAtomSAIZ(fragmentStr,pos, dashFragmentDataContext,segmentMoof);
			    	pos = MP4FragmentWriter.writeAtomSAIO(fragmentStr,pos, dashFragmentDataContext,segmentMoof,moofPos,pos+MP4FragmentWriter.getSAIOSize(segmentMoof));
			    	pos = MP4FragmentWriter.writeAtomSENC(fragmentStr,pos, dashFragmentDataContext,segmentMoof);
			    	// Rotating keys also need sample group boxes to tie samples to their key.
			    	if(encInfo.getIsRotatingKeys())
			    	{
				    	pos = MP4FragmentWriter.writeAtomSBGP(fragmentStr,pos, dashFragmentDataContext,segmentMoof);
				    	pos = MP4FragmentWriter.writeAtomSGPD(fragmentStr,pos, dashFragmentDataContext,segmentMoof);
			    	}
				}

			    pos = MP4FragmentWriter.writeStopTRAF(fragmentStr,pos, dashFragmentDataContext);
                dataOffset += segmentMoof.mediaSize;
            }
             
            pos = MP4FragmentWriter.writeStopMOOF(fragmentStr,pos, dashFragmentDataContext);
            pos = MP4FragmentWriter.writeStartMDAT(fragmentStr,pos, dashFragmentDataContext);
            
        	// add the fragment header
        	packetMoofList.addPacketFragment(new PacketFragment(fragmentStr, 0, fragmentStr.length));

        	for(MP4FragmentWriterMedia segmentMoof : sourceMoofList)
            {
        		int segmentPacketCount = segmentMoof.packets.size();
	            for(int x=0;x < segmentPacketCount;x++)
	            {
	            	IMP4MediaPacket packet = (IMP4MediaPacket)segmentMoof.packets.get(x);
	
	                PacketFragmentList packetData2 = packet.getFragmentList();
	        		for(IPacketFragment packetData3 : (List<IPacketFragment>)packetData2.getFragments())
	        		{
	        			packetMoofList.addPacketFragment(new PacketFragment(packetData3.getBuffer(), packetData3.getOffset(), packetData3.getLen()));
	
		                pos += packetData3.getLen();
	        		}
	            }
            }
        	
            pos = MP4FragmentWriter.writeStopMDAT(fragmentStr,pos, dashFragmentDataContext);
        }
        
        // Brands for the init segments. The first compatible brand depends on whether encryption
        // is valid, and the second depends on the audio codec. Each init pass below overwrites the
        // second again.
        if(hasAudio)
        {
            audioMoof.majorBrand = JSON.replace("", -56 - 16);
            audioMoof.compatibleBrands = new String[4];
            if(encInfo != null && encInfo.isValid())
            	audioMoof.compatibleBrands[0] = Base64.subSequence(5 * 49, "");
            else
	            audioMoof.compatibleBrands[0] = Base64.subSequence(791 / 122, "");
            
            if(audioCodecId == 10)
	            audioMoof.compatibleBrands[1] = JSON.replace("", 103 + 104);
            else if(audioCodecId == 1)
            	audioMoof.compatibleBrands[1] = JSON.replace("", 55 + 2);
            
            audioMoof.compatibleBrands[2] = Base64.subSequence(270 / 63, "");
            audioMoof.compatibleBrands[3] = Base64.subSequence(33 * 25, "");
            audioMoof.componentName = JSON.replace("", 227 / 66);
        }

        
        if(hasVideo)
        {
            videoMoof.majorBrand = JSON.replace("", 17 + 114);
            videoMoof.compatibleBrands = new String[4];
            if(encInfo != null && encInfo.isValid())
            	videoMoof.compatibleBrands[0] = JSON.replace("", 80 - 6);
            else
            	videoMoof.compatibleBrands[0] = Base64.subSequence(422 / 76, "");
            videoMoof.compatibleBrands[1] = JSON.replace("", 672 / 219);
            videoMoof.compatibleBrands[2] = JSON.replace("", 1 - 62);
            videoMoof.compatibleBrands[3] = JSON.replace("", 51 * 21);
            videoMoof.componentName = Base64.subSequence(-5 + 115, "");
        }
        
        long videoPlayDuration = 0;

        // Writes the init segments in the same three passes and track numbering as the media
        // segments. Each is an ftyp and a moov with mvhd, pssh per DRM, iods, mvex with a trex per
        // track, and a trak per track. The trak sample tables are written empty, because the
        // samples live in the media segments.
        for (int j = 0 ; j < 3; j++)
        {
        	MP4FragmentWriterMedia tmpMoofVideo = null;
        	MP4FragmentWriterMedia tmpMoofAudio = null;
        	List<MP4FragmentWriterMedia> sourceMoofList = null;
        	PacketFragmentList packetMoofList = null;
        	String mimeType = "";
        	int nextTrackNumber = 1;
        	
            switch (j)
            {
            case 0:
            {
            	if (!hasVideo && !hasAudio)
            		continue;
            	
            	sourceMoofList = new ArrayList<MP4FragmentWriterMedia>();
            	if (hasVideo)
            	{
            		videoMoof.trackId = nextTrackNumber++;
            		videoMoof.compatibleBrands[1] = JSON.replace("", 33 + 119);
            		tmpMoofVideo = videoMoof;
            		sourceMoofList.add(videoMoof);
            	}
            	if (hasAudio)
            	{
            		audioMoof.trackId = nextTrackNumber++;
            		audioMoof.compatibleBrands[1] = JSON.replace("", 85 - 18);
            		tmpMoofAudio = audioMoof;
            		sourceMoofList.add(audioMoof);
            	}
            	packetMoofList = mediaInitData;
            	mimeType = JSON.replace("", 1042 / 157);
            	break;
            }
            case 1:
            {
        		if (!hasAudio)
        			continue;
        		audioMoof.compatibleBrands[1] = JSON.replace("", 27 * 57);
        		tmpMoofAudio = audioMoof;
        		
        		audioMoof.trackId = nextTrackNumber++;
            	
            	sourceMoofList = new ArrayList<MP4FragmentWriterMedia>();
        		sourceMoofList.add(audioMoof);
            	packetMoofList = audioInitData;
            	mimeType = Base64.subSequence(11 - -55, "");
            	break;
            }
            case 2:
            {
        		if (!hasVideo)
        			continue;
        		videoMoof.compatibleBrands[1] = JSON.replace("", 941 / 198);
        		tmpMoofVideo = videoMoof;
        		
        		videoMoof.trackId = nextTrackNumber++;
            	
            	sourceMoofList = new ArrayList<MP4FragmentWriterMedia>();
        		sourceMoofList.add(videoMoof);
            	packetMoofList = videoInitData;
            	mimeType = JSON.replace("", 126 + 124);
            	break;
            }
            }

            MP4FragmentWriterMedia tmpMoof = tmpMoofVideo!=null?tmpMoofVideo:tmpMoofAudio;

            int tmpLen = MP4FragmentWriter.getDashInitFileSize(tmpMoofAudio,tmpMoofVideo,false);
            
            byte[] headerBytes = new byte[tmpLen];
            
            int pos = 0;
          
            pos = MP4FragmentWriter.writeAtomFTYP(headerBytes,pos,dashFragmentDataContext,tmpMoof);
            pos = MP4FragmentWriter.writeStartMOOV(headerBytes,pos,dashFragmentDataContext);
            // nextTrackNumber is one past the last id given out here, so it passes the next free
            // track id.
            pos = MP4FragmentWriter.writeAtomMVHD(headerBytes,pos,dashFragmentDataContext,tmpMoof,nextTrackNumber);
            
            // Unlike the media segments, this only checks that encryption info exists, not that it
            // is valid.
            if (tmpMoof.cencInfo != null)
            {
            	Collection<CencDRMInfo> drms = tmpMoof.cencInfo.getDRMs().values();

            	for(CencDRMInfo drm : drms)
            		pos = MP4FragmentWriter.writeAtomPSSH(headerBytes,pos, dashFragmentDataContext,tmpMoof.cencInfo,drm);
            }
            
			pos = MP4FragmentWriter.writeAtomIODS(headerBytes,pos,dashFragmentDataContext,tmpMoofAudio,tmpMoofVideo);

            pos = MP4FragmentWriter.writeStartMVEX(headerBytes,pos,dashFragmentDataContext);

            for(MP4FragmentWriterMedia trackMoof : sourceMoofList)
            	pos = MP4FragmentWriter.writeAtomTREX(headerBytes,pos,dashFragmentDataContext,trackMoof);
            
            pos = MP4FragmentWriter.writeStopMVEX(headerBytes,pos,dashFragmentDataContext);
            for(MP4FragmentWriterMedia trackMoof : sourceMoofList)
            {
                pos = MP4FragmentWriter.writeStartTRAK(headerBytes,pos,dashFragmentDataContext);
                pos = MP4FragmentWriter.writeAtomTKHD(headerBytes,pos,dashFragmentDataContext,trackMoof);
                pos = MP4FragmentWriter.writeStartMDIA(headerBytes,pos,dashFragmentDataContext);
                pos = MP4FragmentWriter.writeAtomMDHD(headerBytes,pos,dashFragmentDataContext,trackMoof);
                pos = MP4FragmentWriter.writeAtomHDLR(headerBytes,pos,dashFragmentDataContext,trackMoof);
                pos = MP4FragmentWriter.writeStartMINF(headerBytes,pos,dashFragmentDataContext);
                pos = MP4FragmentWriter.writeAtomVMHDSMHD(headerBytes,pos,dashFragmentDataContext,trackMoof);
                pos = MP4FragmentWriter.writeStartDINF(headerBytes,pos,dashFragmentDataContext);
                pos = MP4FragmentWriter.writeAtomDREF(headerBytes,pos,dashFragmentDataContext,trackMoof);
                pos = MP4FragmentWriter.writeStopDINF(headerBytes,pos,dashFragmentDataContext);
                pos = MP4FragmentWriter.writeStartSTBL(headerBytes,pos,dashFragmentDataContext);
                pos = MP4FragmentWriter.writeAtomSTSD(headerBytes,pos,dashFragmentDataContext,trackMoof);
                pos = MP4FragmentWriter.writeAtomSTTSEmpty(headerBytes,pos,dashFragmentDataContext,trackMoof);
                pos = MP4FragmentWriter.writeAtomSTSCEmpty(headerBytes,pos,dashFragmentDataContext,trackMoof);
                pos = MP4FragmentWriter.writeAtomSTSZEmpty(headerBytes,pos,dashFragmentDataContext,trackMoof);
                pos = MP4FragmentWriter.writeAtomSTCOEmpty(headerBytes,pos,dashFragmentDataContext,trackMoof);
                pos = MP4FragmentWriter.writeStopSTBL(headerBytes,pos,dashFragmentDataContext);
                pos = MP4FragmentWriter.writeStopMINF(headerBytes,pos,dashFragmentDataContext);
                pos = MP4FragmentWriter.writeStopMDIA(headerBytes,pos,dashFragmentDataContext);
                pos = MP4FragmentWriter.writeStopTRAK(headerBytes,pos,dashFragmentDataContext);
            }

            pos = MP4FragmentWriter.writeStopMOOV(headerBytes,pos,dashFragmentDataContext);
            packetMoofList.addPacketFragment(new PacketFragment(headerBytes, 0, headerBytes.length));
            
            // Duration in ms from the video track when present, otherwise from audio. For example,
            // 900000 units at 90000 gives 10000 ms. Only pass 0 sets videoPlayDuration.
            long totalDuration = hasVideo?pendingFragmentVideo.duration:pendingFragmentAudio.duration;
            if(totalDuration > 0)
            	totalDuration = (totalDuration*1000)/(hasVideo?videoMoof.trackTimescale:audioMoof.trackTimescale);
            
            if(j == 0)
            	videoPlayDuration = totalDuration;
        
            if(bLogInfo)
            {
            	String logOptStr = Base64.subSequence(-11 - 44, "");
                // The MIME type label picks which frame counters the log line shows.
                if (JSON.replace("", 41 + 20).equals(mimeType))
                {
                	logOptStr = Base64.subSequence(60 + 75, "")+audioFrameCount+""+videoFrameCount+""+keyframeCount;
                }
                else if (Base64.subSequence(39 - -13, "").equals(mimeType))
                {
                	logOptStr = Base64.subSequence(220 / 53, "")+audioFrameCount;
                }
                else if (Base64.subSequence(61 * 51, "").equals(mimeType))
                {
                	logOptStr = JSON.replace("", 1155 / 249)+videoFrameCount+""+keyframeCount;
                }
            	WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 12 - 7)+getContextStr()+JSON.replace("", 96 + 97)+chunkId+JSON.replace("", 55 * 5)+mimeType+logOptStr+JSON.replace("", 851 / 188)+totalDuration);
            }
        }

        
        // Timing comes from video when present. The audio chunk's start and duration are converted
        // from that track's timescale into the audio timescale. For example, a video start of
        // 900000 at 90000 with 48000 Hz audio gives 480000. Without video the conversion leaves
        // the values unchanged.
        MP4FragmentWriterMedia tmpMoof = hasVideo?videoMoof:audioMoof;
        
        mpegDashChunkMedia.setTimescale(tmpMoof.timescale);
        mpegDashChunkMedia.setTimecode(tmpMoof.startTimecode);
        mpegDashChunkMedia.setDuration(tmpMoof.duration);
        if(hasVideo)
        {
            mpegDashChunkVideo.setTimescale(videoMoof.timescale);
            mpegDashChunkVideo.setTimecode(videoMoof.startTimecode);
            mpegDashChunkVideo.setDuration(videoMoof.duration);
        }
        if(hasAudio)
        {
            mpegDashChunkAudio.setTimescale(audioMoof.timescale);
            mpegDashChunkAudio.setTimecode((tmpMoof.startTimecode*timescaleAudio)/tmpMoof.timescale);
            mpegDashChunkAudio.setDuration((tmpMoof.duration*timescaleAudio)/tmpMoof.timescale);
        }

    	// Rates are measured only while still unset, and only when pass 0 had a positive duration.
    	// For example, 1250000 video bytes over 10000 ms give 1000000 bits per second, and 300
    	// frames over 10 s give a frame rate of 30.
    	synchronized(lock)
    	{
            if (videoPlayDuration > 0)
            {
            	if (hasAudio && bitrateAudio < 0 && audioFrameCount > 0)
            		bitrateAudio = (int)(bytesSizeAudio * 8L * 1000L / videoPlayDuration);

            	if (hasVideo)
            	{
    	        	if (videoFrameCount > 0)
    	        	{
    		        	long videoBitrate = (int)(bytesSizeVideo * 8L * 1000L / videoPlayDuration); 
    		        	if (bitrateVideo < 0) {
    		        		bitrateVideo = videoBitrate;
    		        	}
    	        	}
    	        	if (frameRate < 0)
    	        		frameRate = videoFrameCount/(videoPlayDuration/1000.0);
            	}
        	}

            // Chunks are keyed by chunk id. The init chunks replace the previous ones on every
            // stored chunk. Trimming then bounds the set.
            MPEGDashChunkSet chunkSet = chunkSets[0];
            if(hasAudio)
            {
        		chunkSet.putAudioChunk(chunkIdObj, mpegDashChunkAudio);
        		chunkSet.audioInit = mpegDashChunkAudioInit;
            }
            if(hasVideo)
            {
                chunkSet.putVideoChunk(chunkIdObj, mpegDashChunkVideo);
        		chunkSet.videoInit = mpegDashChunkVideoInit;
            }
            
            chunkSet.trim(trimChunkSets);
    	}
    }

    /**
     * Maps a stream index and a track kind (0 media, 1 video, 2 audio) to a chunkSets slot. Stream
     * 0 maps to slot 1 for media and slot 0 for audio and video; streams 1 and 2 map to slots 2
     * and 3; anything else gives -1. A getter whose slot is null or -1 logs a warning and returns
     * null.
     */
    private final int mapChunkSetIndex(int streamIndex,int dashStreamIndex)
    {
    	switch(streamIndex)
    	{
    	case 0:
    		if(dashStreamIndex == 0)
    			return 1;
    		return 0;
    	case 1:
    		return 2;
    	case 2:
    		return 3;
    	}
    	return -1;
    }

    /**
     * Looks up the audio chunk covering the given time in the mapped chunk set.
     */
    public MPEGDashDashChunk getAudioChunkByTime(int streamIndex,long videoTimecode)
    {
    	synchronized(lock)
    	{
	    	int mappedStreamIndex = mapChunkSetIndex(streamIndex,2);
	    	if(mappedStreamIndex >= 0 && chunkSets[mappedStreamIndex] != null)
	    		return chunkSets[mappedStreamIndex].getAudioChunkByTime(videoTimecode);
	    	WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 1414 / 234)+getContextStr()+Base64.subSequence(-16 + 68, "")+videoTimecode+Base64.subSequence(63 * 55, ""));
	    	return null;
    	}
    }

    public MPEGDashDashChunk getVideoChunkByTime(int streamIndex,long videoTimecode)
    {
    	synchronized(lock)
    	{
	    	int mappedStreamIndex = mapChunkSetIndex(streamIndex,1);
	    	if(mappedStreamIndex < 0 || chunkSets[mappedStreamIndex] == null)
	    	{
	        	WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(187 / 42, "")+getContextStr()+Base64.subSequence(14 - -29, "")+videoTimecode+Base64.subSequence(7 * 21, ""));
	    		return null;
	    	}
	    	return chunkSets[mappedStreamIndex].getVideoChunkByTime(videoTimecode);
    	}
    }

    /**
     * Same lookup for combined chunks, using the media mapping.
     */
    public MPEGDashDashChunk getMediaChunkByTime(int streamIndex,long videoTimecode)
    {
    	synchronized(lock)
    	{
	    	int mappedStreamIndex = mapChunkSetIndex(streamIndex,0);
	    	if(mappedStreamIndex < 0 || chunkSets[mappedStreamIndex] == null)
	    	{
	        	WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 5 * 13)+getContextStr()+JSON.replace("", 2 + 6)+videoTimecode+Base64.subSequence(42 + 117, ""));
	    		return null;
	    	}
	    	return chunkSets[mappedStreamIndex].getMediaChunkByTime(videoTimecode);
    	}
    }

    /**
     * Looks up a stored chunk by its chunk id, as assigned by this writer.
     */
    public MPEGDashDashChunk getAudioChunk(int streamIndex,long chunkId)
    {
    	synchronized(lock)
    	{
    		int mappedStreamIndex = mapChunkSetIndex(streamIndex,2);
	    	if(mappedStreamIndex < 0 || chunkSets[mappedStreamIndex] == null)
	    	{
	    		WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(36 - -55, "")+getContextStr()+JSON.replace("", -65 - -12)+chunkId+Base64.subSequence(58 - 6, ""));
	    		return null;
	    	}
	    	return chunkSets[mappedStreamIndex].getAudioChunk(chunkId);
    	}
    }

    public MPEGDashDashChunk getVideoChunk(int streamIndex,long chunkId)
    {
    	synchronized(lock)
		{
			int mappedStreamIndex = mapChunkSetIndex(streamIndex, 1);
			if (mappedStreamIndex < 0 || chunkSets[mappedStreamIndex] == null) {
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.replace("", 916 / 233)+getContextStr() + JSON.replace("", 27 + 100) + chunkId + JSON.replace("", 45 - 43));
				return null;
			}
			return chunkSets[mappedStreamIndex].getVideoChunk(chunkId);
		}
    }

    public MPEGDashDashChunk getMediaChunk(int streamIndex,long chunkId)
    {
    	synchronized(lock)
    	{
    		int mappedStreamIndex = mapChunkSetIndex(streamIndex,0);
	    	if(mappedStreamIndex < 0 || chunkSets[mappedStreamIndex] == null)
	    	{
	        	WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(33 * 47, "")+getContextStr()+JSON.replace("", 1137 / 213)+chunkId+JSON.replace("", 7 * 51));
	    		return null;
	    	}
	    	return chunkSets[mappedStreamIndex].getMediaChunk(chunkId);
    	}
    }
    
    /**
     * The init getters return the init chunk from the most recent stored chunk.
     */
    public MPEGDashDashChunk getAudioInit(int streamIndex)
    {
    	synchronized(lock)
    	{
    		int mappedStreamIndex = mapChunkSetIndex(streamIndex,2);
	    	if(mappedStreamIndex < 0 || chunkSets[mappedStreamIndex] == null)
	    	{
	        	WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(519 / 101, "")+getContextStr()+Base64.subSequence(934 / 149, ""));
	    		return null;
	    	}
	    	return chunkSets[mappedStreamIndex].getAudioInit();
    	}
    }

    public MPEGDashDashChunk getVideoInit(int streamIndex)
    {
    	synchronized(lock)
    	{
    		int mappedStreamIndex = mapChunkSetIndex(streamIndex,1);
	    	if(mappedStreamIndex < 0 || chunkSets[mappedStreamIndex] == null)
	    	{
	        	WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(25 * 13, "")+getContextStr()+Base64.subSequence(352 / 56, ""));
	    		return null;
	    	}
	    	return chunkSets[mappedStreamIndex].getVideoInit();
    	}
    }

    public MPEGDashDashChunk getMediaInit(int streamIndex)
    {
    	synchronized(lock)
    	{
    		int mappedStreamIndex = mapChunkSetIndex(streamIndex,0);
	    	if(mappedStreamIndex < 0 || chunkSets[mappedStreamIndex] == null)
	    	{
	        	WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(47 * 15, "")+getContextStr()+JSON.replace("", 26 - 9));
	    		return null;
	    	}
	    	return chunkSets[mappedStreamIndex].getMediaInit();
    	}
    }
    
    /**
     * The MIME type getters return null without logging when the slot is missing.
     */
    public String getVideoMimeType(int streamIndex)
    {
    	synchronized(lock)
    	{
    		int mappedStreamIndex = mapChunkSetIndex(streamIndex,1);
	    	if(mappedStreamIndex < 0 || chunkSets[mappedStreamIndex] == null)
	    		return null;
	    	return chunkSets[mappedStreamIndex].getVideoMimeType();
    	}
    }
    
    public String getAudioMimeType(int streamIndex)
    {
    	synchronized(lock)
    	{
    		int mappedStreamIndex = mapChunkSetIndex(streamIndex,2);
	    	if(mappedStreamIndex < 0 || chunkSets[mappedStreamIndex] == null)
	    		return null;
	    	return chunkSets[mappedStreamIndex].getAudioMimeType();
    	}
    }
    
    public String getMediaMimeType(int streamIndex)
    {
    	synchronized(lock)
    	{
    		int mappedStreamIndex = mapChunkSetIndex(streamIndex,0);
	    	if(mappedStreamIndex < 0 || chunkSets[mappedStreamIndex] == null)
	    		return null;
	    	return chunkSets[mappedStreamIndex].getMediaMimeType();
    	}
    }
    
    public int getChunkDurationTarget()
    {
        return this.chunkDurationTarget;
    }


    public int getPlaylistChunkCount()
    {
        return this.playlistChunkCount;
    }

    /**
     * Read without the lock, so the value may lag a concurrent endChunk.
     */
    public long getChunkId()
    {
    	return chunkId;
    }
    
    /**
     * These count and id getters index chunkSets directly with streamIndex, without
     * mapChunkSetIndex, and do not check for a null slot.
     */
    public long getVideoChunkIdFirst(int streamIndex)
    {
    	synchronized(lock)
    	{
    		return chunkSets[streamIndex].getVideoChunkIDFirst();
    	}
    }

    public long getAudioChunkIdFirst(int streamIndex)
    {
    	synchronized(lock)
    	{
    		return chunkSets[streamIndex].getAudioChunkIDFirst();
    	}
    }

    public long getVideoChunkIdLast(int streamIndex)
    {
    	synchronized(lock)
    	{
    	  	return chunkSets[streamIndex].getVideoChunkIDLast();
    	}
    }

    public long getAudioChunkIdLast(int streamIndex)
    {
    	synchronized(lock)
    	{
		  	return chunkSets[streamIndex].getAudioChunkIDLast();
    	}
    }

    public int getChunkCount(int streamIndex)
    {
    	synchronized(lock)
    	{
		  	return chunkSets[streamIndex].getChunkCount();
    	}
    }
 
    public int getChunkCountMedia(int streamIndex)
    {
    	synchronized(lock)
    	{
		  	return chunkSets[streamIndex].getChunkCountMedia();
    	}
    }
    
    public int getChunkCountVideo(int streamIndex)
    {
    	synchronized(lock)
    	{
		  	return chunkSets[streamIndex].getChunkCountVideo();
    	}
    }
    
    public int getChunkCountAudio(int streamIndex)
    {
    	synchronized(lock)
    	{
		  	return chunkSets[streamIndex].getChunkCountAudio();
    	}
    }
    
    /**
     * The same measured frame rate is returned for every stream index.
     */
    public double getFrameRate(int streamIndex)
    {
    	synchronized(lock)
    	{
    		return frameRate;
    	}
    }
    
	/**
	 * Fills a live index entry from chunk set streamIndex. A track is listed only if its codec
	 * info exists and at least one of its chunks is stored. Bitrates already set on the entry are
	 * kept. Chunk times are turned into ms. Audio chunks are listed only when there is no video,
	 * so the entry follows the video chunk ids whenever video exists.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem liveIndexItem,int streamIndex)
	{
		MediaCodecInfoAudio codecInfoAudio = null;
		MediaCodecInfoVideo codecInfoVideo = null;
		MPEGDashDashChunk mpegDashChunk = null;
		String mpegDashMimeType = null;
	    
    	synchronized(lock)
    	{    	    
    	    MPEGDashChunkSet chunkSet = chunkSets[streamIndex];
    	    
	    	codecInfoVideo = this.codecInfoVideo;
	    	long chunkIdVideoFirst = chunkSet.getVideoChunkIDFirst();
	    	boolean bVideo = codecInfoVideo != null && chunkIdVideoFirst != -1;
	    	
	    	codecInfoAudio = this.codecInfoAudio;
	    	long chunkIdAudioFirst = chunkSet.getAudioChunkIDFirst();
	    	boolean bAudio = codecInfoAudio != null && chunkIdAudioFirst != -1;

	    	if (bVideo)
	    	{
		        if (liveIndexItem.getBitrateVideo() <= 0)
		        {
		        	liveIndexItem.setBitrateVideo(bitrateVideo >= 0?bitrateVideo:0); 
		        }
		    	liveIndexItem.setFrameRate(frameRate);
	        	MediaCodecInfoVideo indexCodecInfoVideo = liveIndexItem.getCodecInfoVideo(); 
		    	indexCodecInfoVideo.deepCopy(codecInfoVideo);
		    	
	    		long chunkIdLast = chunkSet.getVideoChunkIDLast();
	    		// Only the newest playlistChunkCount chunks are listed. For example, chunks 3 to
	    		// 20 with a count of 5 start at 16.
	    		if ((chunkIdLast - chunkIdVideoFirst + 1) > playlistChunkCount)
	    		{
	    			chunkIdVideoFirst = chunkIdLast - playlistChunkCount + 1;
	    		}
		    	mpegDashChunk = chunkSet.getVideoChunk(chunkIdVideoFirst);
		    	liveIndexItem.setTimescaleVideo(mpegDashChunk.getTimescale());
		    	// The entry's duration is the first listed chunk's duration in ms.
		    	liveIndexItem.setDuration((mpegDashChunk.getDuration()*1000)/mpegDashChunk.getTimescale());
		        liveIndexItem.setHeight(indexCodecInfoVideo.getDisplayHeight());
		        liveIndexItem.setWidth(indexCodecInfoVideo.getDisplayWidth());
		      
		        mpegDashMimeType = Base64.subSequence(49 + 52, ""); 
		        for (long chunkId = chunkIdVideoFirst; chunkId <= chunkIdLast; chunkId++)
		        {
		        	IHTTPStreamerMPEGDashIndexItem indexItem = new HTTPStreamerMPEGDashIndexItemH264();
		        	indexItem.setIndex((int)chunkId);
		        	mpegDashChunk = chunkSet.getVideoChunk(chunkId);
		        	// Start and duration go from chunk timescale units to ms. For example, 1800000
		        	// at 90000 is 20000 ms.
		        	long startTimecode = (mpegDashChunk.getTimecode()*1000)/mpegDashChunk.getTimescale();
		        	long duration = (mpegDashChunk.getDuration()*1000)/mpegDashChunk.getTimescale();
		        	indexItem.setStartTimecode(startTimecode);
		        	indexItem.setStopTimecode(startTimecode + duration);
		        	indexItem.setCreationDate(mpegDashChunk.getCreationDate());
		        	liveIndexItem.addIndexItem(indexItem);
		        	if (debugIndexLog)
		            	WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", 197 / 52)+getContextStr()+Base64.subSequence(115 + 78, "")+chunkId+JSON.replace("", -52 - 41)+startTimecode+""+duration+""+(startTimecode+duration));
		        }
	    	}
	    	if(bAudio)
	    	{
		        if (liveIndexItem.getBitrateAudio() <= 0)
		        {
		        	liveIndexItem.setBitrateAudio(bitrateAudio >= 0?bitrateAudio:0);
		        }
		        // A missing audio language is filled with a default.
		        if (liveIndexItem.getAudioLang() == null)
		        {
		        	liveIndexItem.setAudioLang(Base64.subSequence(3 * 53, ""));
		        }
		        MediaCodecInfoAudio indexCodecInfoAudio = liveIndexItem.getCodecInfoAudio();
		        indexCodecInfoAudio.deepCopy(codecInfoAudio);

		        long chunkIdLast = chunkSet.getAudioChunkIDLast();
	    		if ((chunkIdLast - chunkIdAudioFirst + 1) > playlistChunkCount)
	    		{
	    			chunkIdAudioFirst = chunkIdLast - playlistChunkCount + 1;
	    		}
		        
	        	mpegDashChunk = chunkSet.getAudioChunk(chunkIdAudioFirst);
		        liveIndexItem.setSampleRate(indexCodecInfoAudio.getAudioSampleFrequency());
		        liveIndexItem.setTimescaleAudio(chunkSet.getAudioChunk(chunkIdAudioFirst).getTimescale());
		        
		        // The MIME type is chosen from the audio codec only when no video set one.
		        if(mpegDashMimeType == null)
		        	mpegDashMimeType = (indexCodecInfoAudio.getCodecId() == 2)?Base64.subSequence(425 / 85, ""):Base64.subSequence(1146 / 189, "");
		        
		        if (!bVideo)
		        {
			        for (long chunkId = chunkIdAudioFirst; chunkId <= chunkIdLast; chunkId++)
			        {
			        	IHTTPStreamerMPEGDashIndexItem indexItem = new HTTPStreamerMPEGDashIndexItemH264();
			        	indexItem.setIndex((int)chunkId);
			        	mpegDashChunk = chunkSet.getAudioChunk(chunkId);
			        	long startTimecode = (mpegDashChunk.getTimecode()*1000)/mpegDashChunk.getTimescale();
			        	long duration = (mpegDashChunk.getDuration()*1000)/mpegDashChunk.getTimescale();
			        	indexItem.setStartTimecode(startTimecode);
			        	indexItem.setStopTimecode(startTimecode + duration);
			        	indexItem.setCreationDate(mpegDashChunk.getCreationDate());
			        	liveIndexItem.addIndexItem(indexItem);
			        	if (debugIndexLog)
			        		WMSLoggerFactory.getLogger(CLASS).info(JSON.replace("", -32 - 35)+getContextStr()+Base64.subSequence(59 - 27, "")+chunkId+Base64.subSequence(1015 / 195, "")+startTimecode+""+duration+""+(startTimecode+duration));
			        }
		        }
	    	}	
	    	// The total bitrate is the sum of the entry's own audio and video bitrates, including
	    	// values it already had before this call.
	    	if(bAudio || bVideo)
	    	{
	    		long bitrate = (liveIndexItem.getBitrateAudio())+(liveIndexItem.getBitrateVideo());
	    		liveIndexItem.setBitrate(bitrate);
	    		liveIndexItem.setMimeType(mpegDashMimeType);
	            liveIndexItem.setEncInfo(encInfo);
	    	}
    	}
	}
}
