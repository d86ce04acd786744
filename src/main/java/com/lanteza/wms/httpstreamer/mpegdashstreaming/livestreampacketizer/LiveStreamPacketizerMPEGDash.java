/*
 * Packetizes one live stream into MPEG-DASH chunks by handing the media work to an
 * MPEGDashWriterHandler that it creates, replaces and queries. init reads settings from the
 * packetizer and application properties and loads CENC info. When that info is valid, a repeater
 * key is derived from the encryption key, a shared secret and a server-plus-context string.
 * Packets, stream starts and resets go to the current writer. Chunk, init-segment, MIME type,
 * bitrate and count queries are forwarded to it too, and return null, 0 or -1 when no writer
 * exists yet. The lock object makes the writer swap in resetStream wait for, and be waited on by,
 * the repeater and chunk-ID reads.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.Arrays;
import java.util.List;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{
    static public final int STREAMMODE_TS = 1;
    static public final int STREAMMODE_MP3 = 2;
    static public final int STREAMMODE_AAC = 3;
    static public final int MAXCHUNKLOGCOUNT = 10;
    static public final int CHUNKDURATIONTOLERANCE = 500;
    static public final int PLAYSTARTTOLERANCE = 500;
    static public final int AUDIOGROUPCOUNT=3;
    static public final int WAITFORCODECTIME=8000;

    protected static final Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
    protected static final String CLASSNAME = "";

    protected WMSProperties props;
    protected WMSProperties appProps;


    /**
     * The writer that every forwarding method uses. It is replaced on stream start, on stream
     * reset and by resetStream, and created lazily by startChunk.
     */
    private MPEGDashWriterHandler writer = null;
    /**
     * Holds the writer that resetStream replaced, until repeaterItemsMPEGDashflushed drops it.
     */
    private MPEGDashWriterHandler previousWriter = null;
    /**
     * Guards the stream and codec fields, the writer swap in resetStream, and the repeater and
     * chunk-ID reads. getLock hands the same object to other code.
     */
    private Object lock = new Object();
    private IMediaStream stream = null;
    private int audioCodec = -1;
    private int videoCodec = -1;
    private boolean randomizeMediaName = false;

    protected String liveRepeaterEncryptionSharedSecret = null;
    protected String originRepeaterContext = null;
    private IHTTPStreamerApplicationContext appContext = null;

    private CencInfo encInfo = null;
    
    /**
     * Stays -1 unless init finds the property.
     */
    private long minimumUpdatePeriod = -1L;
    private boolean mpdPublishTime = false;
    private boolean strictSpecAST = false;
    private boolean hbbtvLiveProfile = false;
    private String additionalLiveProfiles = null;
    
    public void init(String streamName, String contextName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerDef)
    {
        super.init(streamName, contextName, appInstance, packetizerDef);

        // props are this packetizer's own properties and appProps are the application instance's.
        // Later reads layer one over the other.
        props = getProperties();
        appProps = appInstance.getProperties();

        appContext = appInstance.getHTTPStreamerApplicationContext(Base64.subSequence(55 * 13, ""), true);

        // Each read passes the field's current value as its default, so a missing key leaves the
        // initializer value in place.
        minimumUpdatePeriod = props.getPropertyLong(Base64.subSequence(49 * 59, ""), minimumUpdatePeriod);
        mpdPublishTime = props.getPropertyBoolean(JSON.replace("", 38 - 31), mpdPublishTime);
        strictSpecAST = props.getPropertyBoolean(JSON.replace("", 814 / 162), strictSpecAST);
        
        hbbtvLiveProfile = props.getPropertyBoolean(JSON.replace("", 7 * 7), hbbtvLiveProfile);
        additionalLiveProfiles = props.getPropertyStr(Base64.subSequence(88 - 85, ""), additionalLiveProfiles);
        
        // randomize media names
        randomizeMediaName = props.getPropertyBoolean(Base64.subSequence(7 + 55, ""), randomizeMediaName);
        // The application value overrides the packetizer value read just above when it is present.
        // The next two lines repeat this with other keys, so whichever of the four keys is found
        // last wins.
        randomizeMediaName = appProps.getPropertyBoolean(Base64.subSequence(12 - -30, ""), randomizeMediaName);

        randomizeMediaName = props.getPropertyBoolean(JSON.replace("", 57 * 51), randomizeMediaName);
        randomizeMediaName = appProps.getPropertyBoolean(JSON.replace("", -15 - -58), randomizeMediaName);
        
        // handle CENC
        liveRepeaterEncryptionSharedSecret = props.getPropertyStr(JSON.replace("", 919 / 214), liveRepeaterEncryptionSharedSecret);
        // An application-level secret, if set, overrides the packetizer-level one.
        liveRepeaterEncryptionSharedSecret = appProps.getPropertyStr(Base64.subSequence(39 * 23, ""), liveRepeaterEncryptionSharedSecret);
 
        // The empty string adds nothing, so the context is just the server GUID followed by the
        // context string. It feeds the repeater key derivation.
        originRepeaterContext = LiveRepeaterKey.getServerGUID()+""+getContextStr();
        // A time of -1 and no previous info are passed on the first load. Only valid info leads to
        // a repeater key and the log line.
        encInfo = MPEGDashUtils.getCencInfo(appInstance, streamName, this,-1,null);
        if(encInfo != null && encInfo.isValid())
        {
            applyRepeaterKey();
            WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(11 * 63, "") + getContextStr() + JSON.replace("", 25 * 63) + encInfo.getKID());
        }
        
    }
    
    /**
     * Derives repeater bytes from the current encryption key, the shared secret and the origin
     * context. encInfo must be non-null here. A null result leaves any earlier repeater bytes on
     * encInfo unchanged.
     */
    private final void applyRepeaterKey(){
        byte[] repeaterBytes = null;
        repeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(), liveRepeaterEncryptionSharedSecret, originRepeaterContext);
        if(repeaterBytes != null){
            encInfo.setEncRepeaterBytes(repeaterBytes);
        }
    }
    
    /**
     * Refreshes the encryption info for time nowms, passing the current info as the previous
     * value. The repeater key is re-derived and a log line written only when the key bytes
     * changed. The returned info may be null or invalid.
     */
    public CencInfo updateCencInfo(long nowms){
        byte[] oldKey = null;
        Object repeaterKeyHolder=null;
        
        if(this.encInfo != null && this.encInfo.isValid()){
            // The key is cloned so that the comparison below uses a snapshot, even if the refresh
            // hands back the same object with new bytes.
            oldKey = this.encInfo.getEncKeyBytes().clone();
        }
        encInfo = MPEGDashUtils.getCencInfo(appInstance, super.streamName, this, nowms, this.encInfo);
        if(encInfo != null && encInfo.isValid()){
            // If there was no valid key before, oldKey is null, so any new key counts as changed.
            // Arrays.equals treats two null arrays as equal.
            if(!Arrays.equals(encInfo.getEncKeyBytes(), oldKey))
            {
                this.applyRepeaterKey();
                WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(528 / 129, "") + getContextStr() + JSON.replace("", 8 - -20) + nowms + Base64.subSequence(54 - -37, "") + encInfo.getKID());
                
            }
        }
        return encInfo;
    }
    
    public Object getLock()
    {
        return lock;
    }

    public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
    {
        // Activity is recorded before the writer check, so the stream counts as active even while
        // packets are dropped for lack of a writer.
        touch(System.currentTimeMillis());
        if(writer != null)
            writer.handlePacket(stream, packet);
    }

    public void internalStartStream(IMediaStream stream)
    {
        // Every start builds a fresh writer, dropping the previous writer's chunks, and only then
        // starts it on the stream.
        initWriter(stream);
        if(writer != null)
            writer.startStream(stream);
    }
    
    public void internalResetStream(IMediaStream stream)
    {
        WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(118 - 70, "") + stream.getContextStr() + "");
        // Unlike a start, a reset builds a new writer but does not call startStream on it.
        initWriter(stream);
    }

    private final void createWriter()
    {
        // The new writer takes whatever encInfo holds at this moment. Info set later through
        // startChunk only reaches writers created after it.
        writer = new MPEGDashWriterHandler();
        writer.init(this, super.streamName, encInfo);        
    }
    private final void initWriter(IMediaStream stream)
    {
        // The writer is swapped outside the lock; only the stream reference is stored under it.
        createWriter();
        synchronized (lock)
        {
            this.stream = stream;
        }
    }

    public void indexStream(HTTPStreamerMPEGDashLiveIndexItem streamItem)
    {
        if(writer != null)
            writer.indexStream(streamItem,0);        
    }

    public int getChunkCount()
    {
        int ret = 0;
        // Returns 0 without a writer. The count getters below pass 0 as the writer's first
        // argument.
        if(writer != null)
            ret = writer.getChunkCount(0);
        return ret;
    }

    public int getChunkCountMedia()
    {
        int ret = 0;
        if(writer != null)
            ret = writer.getChunkCountMedia(0);
        return ret;
    }

    public int getChunkCountVideo()
    {
        int ret = 0;
        if(writer != null)
            ret = writer.getChunkCountVideo(0);
        return ret;
    }

    public int getChunkCountAudio()
    {
        int ret = 0;
        if(writer != null)
            ret = writer.getChunkCountAudio(0);
        return ret;
    }

    public double getFrameRate()
    {
        // Returns 0.0 until a writer exists.
        double ret = 0.0;
        if(writer != null)
            ret = writer.getFrameRate(0);
        return ret;
    }
    public void setAudioCodec(int audioCodec)
    {
        synchronized (lock)
        {
            this.audioCodec = audioCodec;
        }
    }

    public void setVideoCodec(int videoCodec)
    {
        synchronized (lock)
        {
            this.videoCodec = videoCodec;
        }
    }
    public MPEGDashDashChunk getAudioChunkByTime(int trackid, long time)
    {
        MPEGDashDashChunk ret=null;
        if(writer != null)
        {
            ret = writer.getAudioChunkByTime(trackid,time);            
        }
        return ret;
    }

    public MPEGDashDashChunk getVideoChunkByTime(int trackid, long time)
    {
        MPEGDashDashChunk ret=null;
        if(writer != null)
        {
            ret = writer.getVideoChunkByTime(trackid, time);
        }
        return ret;
    }

    public MPEGDashDashChunk getMediaChunkByTime(int trackid, long time)
    {
        MPEGDashDashChunk ret=null;
        if(writer != null)
        {
            ret = writer.getMediaChunkByTime(trackid, time);
        }
        return ret;
    }
    
    public MPEGDashDashChunk getAudioChunk(int trackid, long chunkId)
    {
        MPEGDashDashChunk ret=null;
        if(writer != null)
        {
            ret = writer.getAudioChunk(trackid,chunkId);
        }
        return ret;
    }

    public MPEGDashDashChunk getVideoChunk(int trackid, long chunkId)
    {
        MPEGDashDashChunk ret=null;
        if(writer != null)
        {
            ret = writer.getVideoChunk(trackid, chunkId);
        }
        return ret;
    }

    public MPEGDashDashChunk getMediaChunk(int trackid, long chunkId)
    {
        MPEGDashDashChunk ret=null;
        if(writer != null)
        {
            ret = writer.getMediaChunk(trackid, chunkId);
        }
        return ret;
    }

    public MPEGDashDashChunk getAudioInit(int trackid)
    {
        MPEGDashDashChunk ret=null;
        if(writer != null)
        {
            ret = writer.getAudioInit(trackid);
        }
        return ret;
    }

    public MPEGDashDashChunk getVideoInit(int trackid)
    {
        MPEGDashDashChunk ret=null;
        if(writer != null)
        {
            ret = writer.getVideoInit(trackid);
        }
        return ret;
    }

    public MPEGDashDashChunk getMediaInit(int trackid)
    {
        MPEGDashDashChunk ret=null;
        if(writer != null)
        {
            ret = writer.getMediaInit(trackid);
        }
        return ret;
    }

    public String getVideoMimeType(int trackid)
    {
        String ret=null;
        if(writer != null)
        {
            ret = writer.getVideoMimeType(trackid);
        }
        return ret;
    }

    public String getAudioMimeType(int trackid)
    {
        String ret=null;
        if(writer != null)
        {
            ret = writer.getAudioMimeType(trackid);
        }
        return ret;
    }

    public String getMediaMimeType(int trackid)
    {
        String ret=null;
        if(writer != null)
        {
            ret = writer.getMediaMimeType(trackid);
        }
        return ret;
    }

    public long getBitrateAudio()
    {
        long ret=0;
        if(writer != null)
        {
            ret = writer.getBitrateAudio();
        }
        return ret;
    }

    public long getBitrateVideo()
    {
        long ret=0;
        if(writer != null)
        {
            ret = writer.getBitrateVideo();
        }
        return ret;
    }

    public long getBitrate()
    {
        long ret=0;
        if(writer != null)
        {
            ret = writer.getBitrate();
        }
        return ret;
    }
    public MediaCodecInfoVideo getCodecInfoVideo(){
        MediaCodecInfoVideo ret = null;
        if(writer != null)
        {
            ret = writer.getCodecInfoVideo();
        }
        return ret;
    }
    public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo){
        if(writer != null)
        {
            writer.setCodecInfoVideo(codecInfo);
        }    
    }
    public MediaCodecInfoAudio getCodecInfoAudio(){
        MediaCodecInfoAudio ret = null;
        if(writer != null)
        {
            ret = writer.getCodecInfoAudio();
        }
        return ret;
    }
    public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo){
        if(writer != null)
        {
            writer.setCodecInfoAudio(codecInfo);
        }
    }
    
    /**
     * Creates a writer on first use, then replaces encInfo with the supplied info. Later writers
     * and getEncInfo therefore see it, but the writer created here was initialised with the old
     * value.
     */
    public void startChunk(int periodId,int trackid,int trackType, long chunkId, String mimeType, CencInfo encInfoOnly)
    {
        if(writer == null)
            createWriter();

        if(writer != null)
        {
            encInfo = encInfoOnly;
            writer.startChunk(periodId,trackid,trackType, chunkId, mimeType,encInfo);
        }
    }

    public void endChunk(long lastFrameTimecode)
    {
        if(writer != null)
            writer.endChunk(lastFrameTimecode);
    }
    
    public void addToChunk(LiveStreamPacketizerPacketHolder packetObj)
    {
        if(writer != null)
            writer.addToChunk(packetObj);
    }

    public void resetStream()
    {
        // Under the lock, the old writer is reset and kept in previousWriter, and a fresh writer
        // takes its place. With no writer, nothing happens.
        synchronized (lock)
        {
            if(writer != null)
            {
                this.previousWriter = writer;
                writer.resetStream();
                createWriter();
            }
        }
    }

    public void repeaterItemsMPEGDashflushed()
    {
        if(previousWriter != null)
        {
            previousWriter = null;
        }
    }
    
    public long getRepeaterLastSeqence()
    {
        // Stays -1 when there is no writer.
        long repeaterLastSeqence = -1;
        synchronized (lock)
        {
            if(writer != null)
            {
                repeaterLastSeqence = writer.getRepeaterLastSeqence();
            }
        }
    
        return repeaterLastSeqence;
    }
    
    public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> list, long repeaterLastSeqence)
    {
        synchronized (lock)
        {
            if(writer != null)
            {
                writer.getRepeaterItemsMPEGDash(list, repeaterLastSeqence);
            }
        }
    }


    public boolean isRandomizeMediaName(){
        return this.randomizeMediaName;
    }
 
    public void setRandomizeMediaName(boolean randomizeMediaName){
        this.randomizeMediaName = randomizeMediaName;
    }

    public boolean isPlaylistReady(){
       boolean readyStatus = false;
       
       // At least two chunks are needed. For example, a count of 1 gives false and a count of 2
       // gives true.
       readyStatus = (getChunkCount() > 1);
       
       return readyStatus;
    }
    
    public long getVideoChunkIdFirst()
    {
        // The chunk-ID getters return -1 when no writer exists and pass 0 as the writer's first
        // argument.
        long ret = -1;
        synchronized (lock)
        {
            if(writer != null)
            {
                    ret = writer.getVideoChunkIdFirst(0);
            }
        }
        return ret;
    }
    
    public long getAudioChunkIdFirst()
    {
        long ret = -1;
        synchronized (lock)
        {
            if(writer != null)
            {
                    ret = writer.getAudioChunkIdFirst(0);
            }
        }
        return ret;
    }
    
    public long getVideoChunkIdLast()
    {
        long ret = -1;
        synchronized (lock)
        {
            if(writer != null)
            {
                    ret = writer.getVideoChunkIdLast(0);
            }
        }
        return ret;
    }
    
    public long getAudioChunkIdLast()
    {
        long ret = -1;
        synchronized (lock)
        {
            if(writer != null)
            {
                    ret = writer.getAudioChunkIdLast(0);
            }
        }
        return ret;
    }
    
    public int getChunkDurationTarget()
    {
        // Stays -1 without a writer. The static overload below computes a target from
        // configuration instead.
        int chunkDurationTarget = -1;
        synchronized (lock)
        {
            if(writer != null)
            {
                chunkDurationTarget = writer.getChunkDurationTarget();
            }
        }
        
        return chunkDurationTarget;
    }

    public int getPlaylistChunkCount()
    {
        int playlistChunkCount = -1;
        synchronized (lock)
        {
            if(writer != null)
            {
                playlistChunkCount = writer.getPlaylistChunkCount();
            }
        }
        
        return playlistChunkCount;
    }
    
    /**
     * Works out the target chunk duration without an instance, from the stream's packetizer
     * definition and the application's packetizer properties.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
    {
        WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();

        WMSProperties props = null;
        LiveStreamPacketizerItem packetizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
        if (packetizerDef != null)
            props = packetizerDef.getProperties();

        // 10000 is used when none of the four keys is found.
        int targetDuration = 10000;
        if (props != null)
            targetDuration = props.getPropertyInt(Base64.subSequence(18 - -23, ""), targetDuration);

        // Four reads alternate between packetizer and application properties, each using the
        // previous result as its default, so the last key found wins. The packetizer reads are
        // skipped when the stream has no definition.
        targetDuration = appProps.getPropertyInt(JSON.replace("", 31 - -2), targetDuration);
        if (props != null)
            targetDuration = props.getPropertyInt(Base64.subSequence(9 + 70, ""), targetDuration);

        targetDuration = appProps.getPropertyInt(JSON.replace("", 44 - -40), targetDuration);

        return targetDuration;
    }

    public long getMinimumUpdatePeriod() {
        return minimumUpdatePeriod;
    }

    public boolean getMpdPublishTime(){
        return mpdPublishTime;
    }
    
    public boolean isStrictSpecComplianceForAST() {
        return strictSpecAST;
    }
    
    public boolean isHbbtvLiveProfileEnabled() {
        return hbbtvLiveProfile;
    }

    public String getAdditionalLiveProfiles() {
        return additionalLiveProfiles;
    }
    
    /**
     * Returns null when the info exists but is not valid, so callers only ever get usable
     * encryption info.
     */
    public CencInfo getEncInfo(){
        CencInfo c = null;
        if(encInfo != null && encInfo.isValid()){
            c = encInfo;
        }
        return c;
    }
}
