package com.lanteza.wms.stream;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * One stream of a stream map: a published (incoming) stream, a played (outgoing) stream or a
 * recording. Holds the stream's name, its client or session, the packets being received, the
 * player that sends it out, its listeners and the live packetizers, transcoders and DVR
 * recorders that hang off it.
 */
public interface IMediaStream
{
	// life cycle
	public void init(MediaStreamMap streams, int src, WMSProperties properties);
	public void publish();
	public void startPublishing();
	public void stopPublishing();
	public void close();
	public void shutdown();
	public void flush();
	public void trim();
	public boolean isOpen();
	public void setOpen(boolean open);

	// identity
	public String getName();
	public void setName(String name);
	/**
	 * setName, switchName and stopName take the same play request: new and old names, playlist
	 * name, query string, and the play's start, length and reset.
	 */
	public void setName(String name, String oldName, String playlistName, String queryStr, double playStart, double playLen, int playReset);
	public void switchName(String name, String oldName, String playlistName, String queryStr, double playStart, double playLen, int playReset);
	public void stopName(String name, String oldName, String playlistName, String queryStr, double playStart, double playLen, int playReset);
	public String getExt();
	public void setExt(String ext);
	public String getQueryStr();
	public void setQueryStr(String queryStr);
	public String getStreamType();
	public void setStreamType(String streamType);
	/**
	 * Pairs with the src argument of init.
	 */
	public int getSrc();
	public void setSrc(int src);
	public int getClientId();
	public String getContextStr();
	public String getUniqueStreamIdStr();
	/**
	 * Pairs with the stream map argument of init.
	 */
	public MediaStreamMap getStreams();
	public WMSProperties getProperties();
	/**
	 * Typed as plain Object, so holders can only synchronize on it or pass it on.
	 */
	public Object getStreamLock();
	public ElapsedTimer getElapsedTime();
	public IOPerformanceCounter getMediaIOPerformance();
	public void incrementMediaInBytes(int bytes);
	/**
	 * The long form suits byte totals past an int's limit of 2147483647.
	 */
	public void incrementMediaInBytes(long bytes);

	// who owns the stream
	public IClient getClient();
	public void setClient(IClient client);
	public INetConnection getNetConnection();
	public void setNetConnection(INetConnection netConnection);
	public RTPStream getRTPStream();
	public void setRTPStream(RTPStream rtpStream);
	public IHTTPStreamerSession getHTTPStreamerSession();
	public void setHTTPStreamerSession(IHTTPStreamerSession httpSession);
	public boolean isMediaCasterPlay();
	public void setMediaCasterPlay(boolean mediaCasterPlay);
	public boolean isPublisherStream();
	public void setPublisherStream(boolean publisherStream);
	public boolean isTranscodeResult();
	public void setTranscodeResult(boolean transcodeResult);
	public IMediaStreamFileMapper getStreamFileMapper();
	public File getStreamFileForRead();
	public File getStreamFileForRead(String name, String ext, String queryStr);
	public File getStreamFileForWrite();
	public File getStreamFileForWrite(String name, String ext, String queryStr);
	public boolean[] getAccess(IClient client, String name);

	// state
	public boolean isPlay();
	/**
	 * isPlay and isPlaying are two flags, each with its own setter.
	 */
	public void setPlay(boolean play);
	public boolean isPlaying();
	public void setIsPlaying(boolean isPlaying);
	public boolean isRecord();
	public void setRecord(boolean record);
	public boolean isAppend();
	public void setAppend(boolean append);
	/**
	 * waitForAudio and waitForVideo choose which media the readiness check takes into account.
	 */
	public boolean isPublishStreamReady(boolean waitForAudio, boolean waitForVideo);
	public boolean isReceiveAudio();
	public void setReceiveAudio(boolean receiveAudio);
	public boolean isReceiveVideo();
	public void setReceiveVideo(boolean receiveVideo);
	public int getReceiveVideoFPS();
	public void setReceiveVideoFPS(int receiveVideoFPS);
	public int getBufferTime();
	public void setBufferTime(int bufferTime);
	public FastPlaySettings getFastPlaySettings();
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings);
	public boolean isMergeOnMetadata();
	public void setMergeOnMetadata(boolean mergeOnMetadata);
	public int getPublishAudioCodecId();
	public void setPublishAudioCodecId(int codecId);
	public int getPublishVideoCodecId();
	public void setPublishVideoCodecId(int codecId);
	public boolean isSendPlayStopLogEvent();
	public void setSendPlayStopLogEvent(boolean value);
	public boolean isSendPublishStopLogEvent();
	public void setSendPublishStopLogEvent(boolean value);
	public boolean isSendRecordStopLogEvent();
	public void setSendRecordStopLogEvent(boolean value);
	public void clearLoggingValues();
	public void updateLoggingValues();
	public void updateLoggingDuration();

	// incoming packets (chunked as the RTMP handler receives them)
	public void setHeaderSize(int headerSize);
	public int getAudioSize();
	public void setAudioSize(int size);
	public int getVideoSize();
	public void setVideoSize(int size);
	public int getDataSize();
	public void setDataSize(int size);
	public int getDataType();
	public void setDataType(int dataType);
	public long getAudioTC();
	public void setAudioTC(long timecode);
	/**
	 * Audio, video and data each have a form without isAbsolute and a form with it.
	 */
	public void setAudioTC(long timecode, boolean isAbsolute);
	public long getVideoTC();
	public void setVideoTC(long timecode);
	public void setVideoTC(long timecode, boolean isAbsolute);
	public long getDataTC();
	public void setDataTC(long timecode);
	public void setDataTC(long timecode, boolean isAbsolute);
	public int getAudioMissing();
	public int getVideoMissing();
	public int getDataMissing();
	/**
	 * For each media type, a packet is begun here and then filled by the add calls, each taking
	 * part of a byte array by offset and size.
	 */
	public void startAudioPacket();
	public void startVideoPacket();
	public void startDataPacket();
	public void addAudioData(byte[] data, int offset, int size);
	public void addVideoData(byte[] data, int offset, int size);
	public void addDataData(byte[] data, int offset, int size);
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData);
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData);
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData);
	public AMFPacket getLastPacket();
	public AMFPacket getLastKeyFrame();
	public List<AMFPacket> getPlayPackets();
	/**
	 * Codec config packets are looked up by timecode.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public IMediaStreamMetaDataProvider getMetaDataProvider();
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider);

	// the player
	public IMediaStreamPlay getPlayer();
	public void setPlayer(IMediaStreamPlay player);

	// responses sent to the client
	public AMFObj getRespAMFAudioObj();
	public AMFObj getRespAMFVideoObj();
	public AMFObj getRespAMFDataObj();
	public byte[] getBurstStartStop(boolean isStart);
	/**
	 * send and sendDirect both take a handler name and any number of parameters, none included.
	 */
	public void send(String handlerName, Object ... params);
	public void sendDirect(String handlerName, Object ... params);
	public int sendControlBytes(int type, OutputStream out);
	public int sendPlayStart(OutputStream out, String name, boolean isSwitch, long timecode, List<Integer> seekTypes);
	public int sendPlayStart(OutputStream out, String name, boolean isReset, boolean isStart, long timecode, List<Integer> seekTypes);
	public int sendLivePlayStart(OutputStream out, String name, long timecode, long firstPacketTimecode);
	public int sendLivePlaySwitch(OutputStream out, String name, long timecode);
	public int sendLivePlaySeek(OutputStream out, String name, long timecode);
	public int sendPlaySeek(OutputStream out, long seekLocation, long timecode, String name, List<Integer> seekTypes);
	public int sendPlayReset(OutputStream out, String name);
	public int sendPlayStop(OutputStream out, long timecode, String name);
	/**
	 * This sendPlayStop form takes no output stream.
	 */
	public int sendPlayStop(long timecode, String name);
	public int sendPlayStatus(OutputStream out, long timecode, int code, double bytes, double duration);
	public int sendVODPlaySwitch(OutputStream out, String name, long timecode);
	public int sendUnpauseNotify(OutputStream out, long timecode, String name, List<Integer> seekTypes);
	public int sendPauseNotify(long timecode, String name);
	public int sendStreamNotFound(String name);

	// listeners and callbacks
	public void addClientListener(IMediaStreamActionNotify listener);
	public void removeClientListener(IMediaStreamActionNotify listener);
	public List<IMediaStreamActionNotify> getClientListeners();
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener);
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener);
	/**
	 * Lets a caller check whether anyone listens before building SEI messages.
	 */
	public boolean isVideoH264SEIListenerEmpty();
	public void notifyVideoH264Packet(AMFPacket packet, com.lanteza.wms.media.h264.H264SEIMessages seiMessages);
	public void registerCallback(String handlerName, IMediaStreamCallback callback);
	public void unregisterCallback(String handlerName);
	public void registerOnStatus(IMediaStreamCallback callback);
	public void registerOnPlayStatus(IMediaStreamCallback callback);
	public void handleCallback(RequestFunction function);
	public void notifyActionPlay(String name, double playStart, double playLen, int playReset);
	public void notifyActionPublish(String name, boolean isRecord, boolean isAppend);
	public void notifyActionUnPublish(String name, boolean isRecord, boolean isAppend);
	/**
	 * location is a long here, while IMediaStreamActionNotify.onPause reports a double.
	 */
	public void notifyActionPause(boolean isPause, long location);
	/**
	 * Pairs with IMediaStreamActionNotify3.onPauseRaw.
	 */
	public void notifyActionPauseRaw(boolean isPause, long location);
	public void notifyActionSeek(double location);
	/**
	 * Seek comes in double and long forms, while onSeek takes a double.
	 */
	public void notifyActionSeek(long location);
	public void notifyActionStop();
	public void notifyActionOnMetaData(AMFPacket metaDataPacket);
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void notifyLivePacket(AMFPacket packet);

	// live packetizers, repeaters, transcoders and DVR recorders
	public String getLiveStreamPacketizer();
	/**
	 * Packetizers, transcoders and DVR recorders are each configured through one String, and
	 * single instances are then fetched by name.
	 */
	public void setLiveStreamPacketizer(String liveStreamPacketizer);
	/**
	 * This overload shares its name with the String getter. Without arguments it returns the
	 * setting, and given a name it returns the packetizer object.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	public String getLiveStreamPacketizerList();
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);
	public String getLiveStreamRepeater();
	public void setLiveStreamRepeater(String liveStreamRepeater);
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public String getLiveStreamTranscoderList();
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);
	public ILiveStreamTranscoder getLiveStreamTranscoder(String name);
	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder transcoder);
	/**
	 * Returned as a Map keyed by name, as is getDvrRecorders.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders();
	public String getDvrRecorderList();
	public void setDvrRecorderList(String dvrRecorderList);
	public ILiveStreamDvrRecorder getDvrRecorder(String name);
	public void putDvrRecorder(String name, ILiveStreamDvrRecorder dvrRecorder);
	public Map<String, ILiveStreamDvrRecorder> getDvrRecorders();
}
