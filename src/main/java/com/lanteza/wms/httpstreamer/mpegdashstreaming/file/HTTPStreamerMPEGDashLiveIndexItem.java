/*
 * Describes one live MPEG-DASH stream: its dimensions, bitrates, timescales, codec and encryption
 * info, and an ordered list of index items that callers address by position. Every init and media
 * chunk request is passed to an attached live packetizer, which must be set with setLivePacketizer
 * first. indexStream quietly does nothing without a packetizer. The chunk getters call it
 * directly, so a missing packetizer, like any other exception, is caught, logged, and returned as
 * a null chunk.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMPEGDashLiveIndexItem {

	protected static final Class<HTTPStreamerMPEGDashLiveIndexItem> CLASS = HTTPStreamerMPEGDashLiveIndexItem.class;
	protected static final String CLASSNAME = "";
	
	protected String metaData = null;
	
	/**
	 * Until a setter runs, dimensions and duration hold -1, and bitrates, rates and timescales
	 * hold 0.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;
	protected long timescaleVideo = 0;
	protected long timescaleAudio = 0;
	protected double frameRate = 0;
	protected int sampleRate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	/**
	 * The initial MIME type comes from a JSON.replace call, and setMimeType replaces it.
	 */
	protected String mimeType = JSON.replace("", -16 + 22);
	/**
	 * The list order gives the positions that addIndexItem returns and getIndexItem reads.
	 * Duplicates are kept.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	
	/**
	 * Back-reference to the owning index, assigned only by the constructor.
	 */
	protected HTTPStreamerMPEGDashLiveIndex index = null;
	
	/**
	 * Created eagerly. The getters return these same instances, so callers fill them in place
	 * instead of replacing them.
	 */
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();

	protected String audioLang = null;

	protected CencInfo encInfo = null;
	
	public HTTPStreamerMPEGDashLiveIndexItem(HTTPStreamerMPEGDashLiveIndex index) {
		this.index = index;
	}

	/**
	 * Stays null until setLivePacketizer is called. Every chunk getter below depends on it.
	 */
	protected LiveStreamPacketizerMPEGDash livePacketizerMPEGDash;
	
	/**
	 * Returns the new item's position, which is the size after appending minus one. The first item
	 * gets 0 and the third gets 2.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem indexItem) {
		items.add(indexItem);
		return items.size()-1;
	}

	public int getItemCount()
	{
		return items.size();
	}

	/**
	 * A position at or past the item count returns null instead of throwing. With 3 items, pos 3
	 * gives null.
	 */
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int pos)
	{
		if (pos < items.size())
			return items.get(pos);
		return null;
	}

	public void setEncInfo(CencInfo encInfo) {
		this.encInfo = encInfo;
	}
	
	public CencInfo getEncInfo() {
		return encInfo;
	}
	
	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public long getTimescaleAudio() {
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio) {
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo() {
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescaleVideo) {
		this.timescaleVideo = timescaleVideo;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}
	
	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public long getBitrate() {
		return bitrate;
	}

	public void setBitrate(long bitrate) {
		this.bitrate = bitrate;
	}

	public long getBitrateAudio() {
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio) {
		this.bitrateAudio = bitrateAudio;
	}

	public long getBitrateVideo() {
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo) {
		this.bitrateVideo = bitrateVideo;
	}
	
	public String getAudioLang() {
		return audioLang;
	}

	public void setAudioLang(String audioLang) {
		this.audioLang = audioLang;
	}

	public LiveStreamPacketizerMPEGDash getLivePacketizer() {
		return livePacketizerMPEGDash;
	}
	
	public void setLivePacketizer(LiveStreamPacketizerMPEGDash livePacketizer) {
		this.livePacketizerMPEGDash = livePacketizer;
	}
	
	/**
	 * Hands this item to the packetizer, which indexes the stream into it. Without a packetizer,
	 * no indexing happens.
	 */
	public void indexStream(IHTTPStreamerSession httpStreamerSession, String extension) {
		if (livePacketizerMPEGDash != null)
			livePacketizerMPEGDash.indexStream(this);
	}
	
	protected int nextVideoTimecodeIndex=0;
	protected int nextAudioTimecodeIndex=0;
	
	/**
	 * The packetizer picks the track's init segment by streamIndex. Any exception, including a
	 * missing packetizer, is logged and turns into a null return.
	 */
	public MPEGDashDashChunk getMediaInit(int streamIndex) {
		MPEGDashDashChunk chunk = null;
		try {
			chunk = livePacketizerMPEGDash.getMediaInit(streamIndex);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 23 * 45), e);
		}
		return chunk;
	}
	
	/**
	 * Fetches the chunk that starts at chunkStartTime. On any failure the error is logged and null
	 * comes back, so callers must check for null.
	 */
	public MPEGDashDashChunk getMediaChunk(int streamIndex, long chunkStartTime) {
		MPEGDashDashChunk chunk = null;
		try {
			chunk = livePacketizerMPEGDash.getMediaChunk(streamIndex, chunkStartTime);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(45 + 81, ""), e);
		}
		return chunk;
	}

	/**
	 * Passes an arbitrary time to the packetizer's by-time lookup rather than a chunk start time.
	 * Failures are logged and give null.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int streamIndex, long time) {
		MPEGDashDashChunk chunk = null;
		try {
			chunk = livePacketizerMPEGDash.getMediaChunkByTime(streamIndex, time);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(-24 - 44, ""), e);
		}
		return chunk;
	}

	/**
	 * Video-only counterpart of getMediaInit, with the same null-on-exception rule.
	 */
	public MPEGDashDashChunk getVideoInit(int streamIndex) {
		MPEGDashDashChunk chunk = null;
		try {
			chunk = livePacketizerMPEGDash.getVideoInit(streamIndex);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(-9 - 58, ""), e);
		}
		return chunk;
	}
	
	/**
	 * Video chunk by start time. Exceptions are logged and produce null.
	 */
	public MPEGDashDashChunk getVideoChunk(int streamIndex, long chunkStartTime) {
		MPEGDashDashChunk chunk = null;
		try {
			chunk = livePacketizerMPEGDash.getVideoChunk(streamIndex, chunkStartTime);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 62 + 57), e);
		}
		return chunk;
	}

	/**
	 * Video chunk by arbitrary time. Exceptions are logged and produce null.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(int streamIndex, long time) {
		MPEGDashDashChunk chunk = null;
		try {
			chunk = livePacketizerMPEGDash.getVideoChunkByTime(streamIndex, time);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(-10 - -24, ""), e);
		}
		return chunk;
	}

	/**
	 * Audio-only init segment. Exceptions are logged and produce null.
	 */
	public MPEGDashDashChunk getAudioInit(int streamIndex) {
		MPEGDashDashChunk chunk = null;
		try {
			chunk = livePacketizerMPEGDash.getAudioInit(streamIndex);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 36 + 89), e);
		}
		return chunk;
	}
	
	/**
	 * Audio chunk by start time. Exceptions are logged and produce null.
	 */
	public MPEGDashDashChunk getAudioChunk(int streamIndex, long chunkStartTime) {
		MPEGDashDashChunk chunk = null;
		try {
			chunk = livePacketizerMPEGDash.getAudioChunk(streamIndex, chunkStartTime);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(68 + 122, ""), e);
		}
		return chunk;
	}

	/**
	 * Audio chunk by arbitrary time. Exceptions are logged and produce null.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int streamIndex, long time) {
		MPEGDashDashChunk chunk = null;
		try {
			chunk = livePacketizerMPEGDash.getAudioChunkByTime(streamIndex, time);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.replace("", 32 + 17), e);
		}
		return chunk;
	}

}
