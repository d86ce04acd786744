package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import java.util.List;

/**
 * Builds the MPEG-DASH live chunks of one stream for the packetizer. Packets come in through
 * handlePacket, and chunks, init segments and mime types are looked up per stream index.
 */
public interface ILiveStreamPacketizerChunkWriter
{
	long getBitrateAudio();
	long getBitrateVideo();
	long getBitrate();
	void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer,String streamName,CencInfo cencInfo);
	void handlePacket(IMediaStream stream, AMFPacket packet);
	void startStream(IMediaStream stream);
	void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);
	MediaCodecInfoAudio getCodecInfoAudio();
	void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);
	MediaCodecInfoVideo getCodecInfoVideo();
	void setEncInfo(CencInfo encInfo);
	CencInfo getEncInfo();
	boolean isPacketizeAudio();
	boolean isPacketizeVideo();
	boolean isPacketizeData();
	long getRepeaterLastSeqence();
	/**
	 * Adds to items the repeater entries from fromSequence on.
	 */
	void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> items, long fromSequence);
	void resetStream();
	/**
	 * A chunk is built in three steps: startChunk, then addToChunk for each packet, then endChunk
	 * with the last timecode.
	 */
	void startChunk(int chunkType,int videoCodecId,int audioCodecId,long startTimecode,String repeaterContext,CencInfo cencInfo);
	void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);
	boolean isValidAudioCodec(int codecId);
	boolean isValidVideoCodec(int codecId);
	void endChunk(long lastChunkTimecode);
	void createChunkM4S(long startTimecode,long lastChunkTimecode);
	MPEGDashDashChunk getAudioChunkByTime(int streamIndex,long videoTimecode);
	MPEGDashDashChunk getVideoChunkByTime(int streamIndex,long videoTimecode);
	MPEGDashDashChunk getMediaChunkByTime(int streamIndex,long videoTimecode);
	MPEGDashDashChunk getAudioChunk(int streamIndex,long chunkId);
	MPEGDashDashChunk getVideoChunk(int streamIndex,long chunkId);
	MPEGDashDashChunk getMediaChunk(int streamIndex,long chunkId);
	MPEGDashDashChunk getAudioInit(int streamIndex);
	MPEGDashDashChunk getVideoInit(int streamIndex);
	MPEGDashDashChunk getMediaInit(int streamIndex);
	String getVideoMimeType(int streamIndex);
	String getAudioMimeType(int streamIndex);
	String getMediaMimeType(int streamIndex);
	int getChunkDurationTarget();
	int getPlaylistChunkCount();
	long getChunkId();
	long getVideoChunkIdFirst(int streamIndex);
	long getAudioChunkIdFirst(int streamIndex);
	long getVideoChunkIdLast(int streamIndex);
	long getAudioChunkIdLast(int streamIndex);
	int getChunkCount(int streamIndex);
	int getChunkCountMedia(int streamIndex);
	int getChunkCountVideo(int streamIndex);
	int getChunkCountAudio(int streamIndex);
	double getFrameRate(int streamIndex);
	void indexStream(HTTPStreamerMPEGDashLiveIndexItem liveIndexItem,int streamIndex);
}
