package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import java.util.List;

public interface ISanJoseChunkWriter
{
	void init(String streamName, String name, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem);
	byte[] getEncryptionKeyBytes();
	String getEncryptionURL();
	SanJoseEncInfo getEncryptionInfo();
	void internalStartStream(IMediaStream stream);
	void internalResetStream(IMediaStream stream);
	void resetStream();
	void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket);
	void setMetaData(SanJosePacketHolder holder);
	void setMetaData(SanJoseTSHolder holder);
	void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	void debugDumpRepeater();
	void startChunk(int streamMode, int audioMode, int videoMode, long chunkStartTime);
	void endChunk(long chunkEndTime);
	void sortTS(SanJoseTSHolder holder, boolean flushSort);
	void encryptTS(SanJoseTSHolder holder);
	void addToChunk(SanJosePacketHolder holder);
	void startChunkTS(int chunkIndex, boolean decodeRepeater, int streamMode, int audioMode, int videoMode, long chunkStartTimecode, String encUrl, byte[] encRepeaterBytes, String originContext);
	void endChunkTS(long chunkEndTimecode);
	void addToChunkTS(SanJoseTSHolder holder);
	long getRepeaterLastSeqence();
	void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItemList, long repeaterSeq);
	LiveStreamPacketizerSanJoseChunk getChunkByFilename(String chunkName);
	long[] getChunkRange();
	LiveStreamPacketizerSanJoseChunk getChunkByIndex(long dataId);
	boolean isPlaylistReady();
	String getPlaylistStr();
	String getPlaylistFragmentStr();
	byte[] getABSTFullData();
	byte[] getABSTStartData();
	int getABSTBoostrapVersion();
	Object getLock();
	String getTitleStr();
	void setTitleStr(String titleStr);
	SanJoseTSHolder getMetaDataChunk();
	int getProfileIDC();
	int getDebugRepeaterItemsSize();
	int getFirstChunkId();
	int getLastChunkId();
	int getChunkCount();
	int getCalculatedBitrate();
	int getChunkDurationTarget();
	int getPlaylistChunkCount();
	String getRandomSessionStr();
}
