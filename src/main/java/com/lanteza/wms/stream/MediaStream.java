package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.util.StreamUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stream of a stream map (see IMediaStream). This base keeps the stream's state, its
 * listeners and callbacks and writes the RTMP status messages; the packets themselves are kept
 * by the subclasses (MediaStreamLive keeps a LiveReceiver, MediaStreamRecord a RecordReceiver)
 * and played out by the stream's player (IMediaStreamPlay).
 */
public class MediaStream extends MediaStreamBase implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";

	/**
	 * sendPlayStatus compares its code only with PLAYSTATUS_SWITCH, so every other code takes the
	 * completion branch.
	 */
	public static final int PLAYSTATUS_SWITCH = 1;
	public static final int PLAYSTATUS_COMPLETE = 2;

	/**
	 * Used when neither the client nor the connection reports a positive chunk size.
	 */
	protected static final int DEFAULT_CHUNKSIZE = 128;

	/**
	 * Guards name, open, playing, the incoming sizes and timecodes, and the lazily built headers;
	 * getStreamLock exposes it. The player and the stream map are called outside it.
	 */
	protected Object lock = new Object();

	protected MediaStreamMap streams = null;
	/**
	 * Stream id: written into every user control message and data message header, and part of
	 * getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected WMSProperties properties = new WMSProperties();

	protected String name = "";
	protected String ext = BASE_STREAM_EXT;
	protected String queryStr = "";
	protected String streamType = null;

	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	protected boolean open = false;
	protected boolean play = false;
	protected boolean playing = false;
	protected boolean record = false;
	protected boolean append = false;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	protected int bufferTime = 0;
	protected boolean mergeOnMetadata = true;
	protected boolean publisherStream = false;
	protected boolean transcodeResult = false;
	protected boolean mediaCasterPlay = false;
	protected int publishAudioCodecId = -1;
	protected int publishVideoCodecId = -1;
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected FastPlaySettings fastPlaySettings = null;

	// the packet being received, as the RTMP handler or a Publisher hands it over in chunks
	protected int headerSize = 0;
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * 18 is AMF0 data; processSendDirectMessages sets it back to 18 for each message it injects.
	 */
	protected int dataType = 18;
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;

	protected IMediaStreamPlay player = null;
	protected IMediaStreamMetaDataProvider metaDataProvider = null;

	// data, audio and video message headers of a stream that has neither client nor connection
	protected AMFObj respAMFDataObj = null;
	protected AMFObj respAMFAudioObj = null;
	protected AMFObj respAMFVideoObj = null;

	/**
	 * Copy-on-write lists let the notify loops iterate without a lock while listeners are added or
	 * removed.
	 */
	protected List<IMediaStreamActionNotify> clientListeners = new CopyOnWriteArrayList<IMediaStreamActionNotify>();
	protected List<IMediaStreamH264SEINotify> videoH264SEIListeners = new CopyOnWriteArrayList<IMediaStreamH264SEINotify>();
	/**
	 * Plain HashMap: every access is synchronized on the map itself.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	protected IMediaStreamCallback onStatusCallback = null;
	protected IMediaStreamCallback onPlayStatusCallback = null;
	/**
	 * Each entry is the handler name followed by its params; guarded by synchronizing on the list.
	 */
	protected List<Object[]> sendDirectMessages = new ArrayList<Object[]>();

	protected String liveStreamPacketizer = null;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamRepeater = null;
	protected String liveStreamTranscoderList = null;
	protected String dvrRecorderList = null;
	protected Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	// signature a transcoder gives the streams it publishes (checked by the licence code)
	protected int tss = -1;

	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	public MediaStream()
	{
	}

	/**
	 * A null properties leaves the stream's own empty set; the elapsed timer restarts on every
	 * init.
	 */
	public void init(MediaStreamMap streams, int src, WMSProperties properties)
	{
		this.streams = streams;
		this.src = src;
		if (properties != null)
			this.properties.putAll(properties);
		this.elapsedTime = new ElapsedTimer();
	}

	public void publish()
	{
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * Closes the stream: the player stops and a publish stream gives its name back to the map.
	 */
	public void close()
	{
		String oldName = null;
		// open is tested and cleared under the lock, so only the first close goes on and later
		// calls return at once.
		synchronized(lock)
		{
			if (!open)
				return;
			open = false;
			playing = false;
			oldName = this.name;
		}

		// The player is closed outside the lock.
		if (player != null)
			player.close();

		// Only a publish stream (play false) registered its name, so only it gives the name back;
		// this stream is passed so the map can check ownership.
		if (!play && oldName != null && streams != null)
			streams.clearStreamName(oldName, this);
	}

	public void shutdown()
	{
		// close comes first so the player is closed before it is shut down; the listeners and
		// callbacks are then dropped so none fires afterwards.
		close();
		if (player != null)
			player.shutdown();
		clientListeners.clear();
		videoH264SEIListeners.clear();
		synchronized(callbacks)
		{
			callbacks.clear();
		}
	}

	public void flush()
	{
	}

	public void trim()
	{
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Names the stream. A publish stream is registered under its name in the stream map (and
	 * its old name given back).
	 */
	public void setName(String name)
	{
		String oldName = null;
		// The old name is read and the new one stored in one locked step; the map is updated after
		// the lock is released.
		synchronized(lock)
		{
			oldName = this.name;
			this.name = name;
		}
		if (!play && streams != null)
		{
			// An unchanged name is not cleared, only registered again; a null name clears the old
			// one and registers nothing.
			if (oldName != null && !oldName.equals(name))
				streams.clearStreamName(oldName, this);
			if (name != null)
				streams.setStreamName(this, name);
		}
	}

	/**
	 * Changes the name only, without registering it (a live player switching streams).
	 */
	public void setJustName(String name)
	{
		// No lock and no map update: the map still holds this stream under any name it registered
		// before.
		this.name = name;
	}

	public void setName(String name, String oldName, String playlistName, String queryStr, double playStart, double playLen, int playReset)
	{
		synchronized(lock)
		{
			// The name changes only for playReset 1 or 3, or when none is set yet; a null
			// playlistName or queryStr keeps the current value.
			if (playReset == 1 || playReset == 3 || this.name == null)
				this.name = name;
			if (playlistName != null)
				this.ext = playlistName;
			if (queryStr != null)
				this.queryStr = queryStr;
		}
		if (player != null)
			player.setName(name, oldName, playlistName, queryStr, playStart, playLen, playReset);
	}

	public void switchName(String name, String oldName, String playlistName, String queryStr, double playStart, double playLen, int playReset)
	{
		if (player != null)
			player.switchName(name, oldName, playlistName, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String name, String oldName, String playlistName, String queryStr, double playStart, double playLen, int playReset)
	{
		if (player != null)
			player.stopName(name, oldName, playlistName, queryStr, playStart, playLen, playReset);
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Client first, then connection; -1 when the stream has neither.
	 */
	public int getClientId()
	{
		if (client != null)
			return client.getClientId();
		if (netConnection != null)
			return netConnection.getClientId();
		return -1;
	}

	public String getContextStr()
	{
		// For example app "live", instance "_definst_" and name "cam1" give "live/_definst_/cam1";
		// without a map only the name is given, and a null name appends "null".
		StringBuilder ret = new StringBuilder();
		if (streams != null)
			ret.append(streams.getAppName()).append('/').append(streams.getAppInstanceName()).append('/');
		ret.append(name);
		return ret.toString();
	}

	public String getUniqueStreamIdStr()
	{
		// For example client 12 and stream 3 give "12:3"; with neither client nor connection the
		// result is "-1:3".
		return getClientId() + ":" + src;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public Object getStreamLock()
	{
		return lock;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	public void incrementMediaInBytes(int bytes)
	{
		// The int form also passes a message count of 1; the long form passes only the bytes.
		mediaIOPerformance.incrementMessagesIn(bytes, 1);
	}

	public void incrementMediaInBytes(long bytes)
	{
		mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		this.httpStreamerSession = httpSession;
	}

	public boolean isMediaCasterPlay()
	{
		return mediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean mediaCasterPlay)
	{
		this.mediaCasterPlay = mediaCasterPlay;
	}

	public boolean isPublisherStream()
	{
		return publisherStream;
	}

	public void setPublisherStream(boolean publisherStream)
	{
		this.publisherStream = publisherStream;
	}

	public boolean isTranscodeResult()
	{
		return transcodeResult;
	}

	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		// With no map, instance or mapper, a new MediaStreamFileMapperBase is made on every call.
		IApplicationInstance appInstance = streams == null ? null : streams.getAppInstance();
		IMediaStreamFileMapper mapper = appInstance == null ? null : appInstance.getStreamFileMapper();
		return mapper == null ? new MediaStreamFileMapperBase() : mapper;
	}

	public File getStreamFileForRead()
	{
		return getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String name, String ext, String queryStr)
	{
		return getStreamFileMapper().streamToFileForRead(this, name, ext, queryStr);
	}

	public File getStreamFileForWrite()
	{
		return getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String name, String ext, String queryStr)
	{
		return getStreamFileMapper().streamToFileForWrite(this, name, ext, queryStr);
	}

	/**
	 * Read (play) and write (publish) access of a client to a stream name: an empty access list
	 * allows all names, else the name must start with one of its prefixes (split as SharedObject.getAccess splits).
	 */
	public boolean[] getAccess(IClient client, String name)
	{
		// access[0] is read and access[1] is write; a null client is checked against null lists
		// and so gets both.
		boolean[] access = new boolean[2];
		access[0] = hasAccess(client == null ? null : client.getStreamReadAccess(), name);
		access[1] = hasAccess(client == null ? null : client.getStreamWriteAccess(), name);
		return access;
	}

	protected static boolean hasAccess(String accessList, String name)
	{
		// A null or blank list allows every name; once the list has prefixes, a null name is
		// refused.
		if (accessList == null)
			return true;
		accessList = accessList.trim();
		if (accessList.equals(""))
			return true;
		if (name == null)
			return false;
		String[] prefixes = accessList.split(JSON.replace("", -19 - 8));
		for (int i = 0; i < prefixes.length; i++)
		{
			// Blank prefixes are skipped, so they match nothing. Matching is a case-sensitive
			// startsWith, so a prefix "live/" admits "live/cam1" but not "vod/live/x".
			String prefix = prefixes[i].trim();
			if (prefix.length() > 0 && name.startsWith(prefix))
				return true;
		}
		return false;
	}

	public boolean isPlay()
	{
		return play;
	}

	public void setPlay(boolean play)
	{
		this.play = play;
	}

	public boolean isPlaying()
	{
		return playing;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.playing = isPlaying;
	}

	public boolean isRecord()
	{
		return record;
	}

	public void setRecord(boolean record)
	{
		this.record = record;
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public boolean isPublishStreamReady(boolean waitForAudio, boolean waitForVideo)
	{
		return true;
	}

	public boolean isReceiveAudio()
	{
		return receiveAudio;
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		this.receiveAudio = receiveAudio;
	}

	public boolean isReceiveVideo()
	{
		return receiveVideo;
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		this.receiveVideo = receiveVideo;
	}

	public int getReceiveVideoFPS()
	{
		return receiveVideoFPS;
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		this.receiveVideoFPS = receiveVideoFPS;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		// Stored even when there is no player, so a player set later reads it only by asking.
		this.bufferTime = bufferTime;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public int getPublishAudioCodecId()
	{
		return publishAudioCodecId;
	}

	public void setPublishAudioCodecId(int codecId)
	{
		this.publishAudioCodecId = codecId;
	}

	public int getPublishVideoCodecId()
	{
		return publishVideoCodecId;
	}

	public void setPublishVideoCodecId(int codecId)
	{
		this.publishVideoCodecId = codecId;
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean value)
	{
		this.sendPlayStopLogEvent = value;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean value)
	{
		this.sendPublishStopLogEvent = value;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean value)
	{
		this.sendRecordStopLogEvent = value;
	}

	public void clearLoggingValues()
	{
		// Replaces the counter, so anyone holding an earlier getMediaIOPerformance result keeps
		// the old counts.
		mediaIOPerformance = new IOPerformanceCounter();
	}

	public void updateLoggingValues()
	{
		if (player != null)
			player.updateLoggingValues();
	}

	public void updateLoggingDuration()
	{
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public int getAudioSize()
	{
		return audioSize;
	}

	public void setAudioSize(int size)
	{
		synchronized(lock)
		{
			this.audioSize = size;
		}
	}

	public int getVideoSize()
	{
		return videoSize;
	}

	public void setVideoSize(int size)
	{
		synchronized(lock)
		{
			this.videoSize = size;
		}
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int size)
	{
		synchronized(lock)
		{
			this.dataSize = size;
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getAudioTC()
	{
		return audioTC;
	}

	public void setAudioTC(long timecode)
	{
		// The one-argument form is always absolute.
		setAudioTC(timecode, true);
	}

	/**
	 * An absolute timecode replaces the current one; else it is a delta added to it.
	 */
	public void setAudioTC(long timecode, boolean isAbsolute)
	{
		synchronized(lock)
		{
			// For example audioTC 1000 with a delta of 40 gives 1040; with isAbsolute it becomes
			// 40.
			this.audioTC = isAbsolute ? timecode : this.audioTC + timecode;
		}
	}

	public long getVideoTC()
	{
		return videoTC;
	}

	public void setVideoTC(long timecode)
	{
		setVideoTC(timecode, true);
	}

	public void setVideoTC(long timecode, boolean isAbsolute)
	{
		synchronized(lock)
		{
			this.videoTC = isAbsolute ? timecode : this.videoTC + timecode;
		}
	}

	public long getDataTC()
	{
		return dataTC;
	}

	public void setDataTC(long timecode)
	{
		setDataTC(timecode, true);
	}

	public void setDataTC(long timecode, boolean isAbsolute)
	{
		synchronized(lock)
		{
			this.dataTC = isAbsolute ? timecode : this.dataTC + timecode;
		}
	}

	public int getAudioMissing()
	{
		return 0;
	}

	public int getVideoMissing()
	{
		return 0;
	}

	public int getDataMissing()
	{
		return 0;
	}

	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void addAudioData(byte[] data, int offset, int size)
	{
	}

	public void addVideoData(byte[] data, int offset, int size)
	{
	}

	public void addDataData(byte[] data, int offset, int size)
	{
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	/**
	 * The message headers of the stream's data, audio and video: the client's or connection's
	 * slots when there is one, else the stream's own.
	 */
	public AMFObj getRespAMFDataObj()
	{
		if (client != null)
			return client.getRespAMFDataObj(this);
		if (netConnection != null)
			return netConnection.getRespAMFDataObj(this);
		// Built lazily under the lock, so concurrent first calls share one object; a client or
		// connection supplies its own instead.
		synchronized(lock)
		{
			if (respAMFDataObj == null)
				respAMFDataObj = new AMFObj(5, 0);
			return respAMFDataObj;
		}
	}

	public AMFObj getRespAMFAudioObj()
	{
		if (client != null)
			return client.getRespAMFAudioObj(this);
		if (netConnection != null)
			return netConnection.getRespAMFAudioObj(this);
		synchronized(lock)
		{
			if (respAMFAudioObj == null)
				respAMFAudioObj = new AMFObj(6, 0);
			return respAMFAudioObj;
		}
	}

	public AMFObj getRespAMFVideoObj()
	{
		if (client != null)
			return client.getRespAMFVideoObj(this);
		if (netConnection != null)
			return netConnection.getRespAMFVideoObj(this);
		synchronized(lock)
		{
			if (respAMFVideoObj == null)
				respAMFVideoObj = new AMFObj(7, 0);
			return respAMFVideoObj;
		}
	}

	protected int getSendChunkSize()
	{
		int chunkSize = 0;
		// A client's value wins even when it is 0 or less; the connection is asked only when there
		// is no client. For example, 0 from the client gives 128.
		if (client != null)
			chunkSize = client.getSendChunkSize();
		else if (netConnection != null)
			chunkSize = netConnection.getSendChunkSize();
		return chunkSize > 0 ? chunkSize : DEFAULT_CHUNKSIZE;
	}

	protected int getObjectEncoding()
	{
		if (client != null)
			return client.getObjectEncoding();
		if (netConnection != null)
			return netConnection.getObjectEncoding();
		return 0;
	}

	/**
	 * RTMP user control message (chunk stream 2, message type 4) with a stream id argument.
	 */
	protected byte[] userControlMessage(int eventType)
	{
		// 12-byte RTMP header followed by a 6-byte body. Header: fmt 0 on chunk stream 2,
		// timestamp 0, length 6, type 4, message stream id 0. Body: 2-byte event type and then the
		// 4-byte stream id, both big-endian. For example event 0 on stream 1 gives the body 00 00
		// 00 00 00 01.
		byte[] buf = new byte[18];
		buf[0] = 0x02;
		buf[6] = 6;
		buf[7] = 0x04;
		buf[12] = (byte)((eventType >> 8) & 0xff);
		buf[13] = (byte)(eventType & 0xff);
		buf[14] = (byte)((src >> 24) & 0xff);
		buf[15] = (byte)((src >> 16) & 0xff);
		buf[16] = (byte)((src >> 8) & 0xff);
		buf[17] = (byte)(src & 0xff);
		return buf;
	}

	/**
	 * Burst start and end markers of a smart pause: buffer empty (31) when the burst starts,
	 * buffer ready (32) when it ends.
	 */
	public byte[] getBurstStartStop(boolean isStart)
	{
		// User control events 31 and 32 are outside the published RTMP event set (0 to 7).
		return userControlMessage(isStart ? 31 : 32);
	}

	public int sendControlBytes(int type, OutputStream out)
	{
		// type is the user control event: this class sends 0 (stream begin), 1 (stream EOF) and 4
		// (stream is recorded).
		byte[] message = userControlMessage(type);
		try
		{
			out.write(message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error("MediaStream.sendControlBytes", e);
			// A failed write is logged rather than thrown, and counts 0 bytes; a successful one
			// counts 18.
			return 0;
		}
		return message.length;
	}

	/**
	 * Writes one AMF0 data message (handler name and parameters) on the stream's data channel.
	 */
	protected int writeDataMessage(OutputStream out, long timecode, int type, AMFDataList message)
	{
		// Without an output stream nothing is written and 0 bytes are counted.
		if (out == null)
			return 0;
		byte[] body = message.serialize();
		// The timecode is cast to int for the header.
		int[] headerValues = new int[]{type, body.length, (int)timecode};
		return StreamUtils.directOutput(body, headerValues, true, src, out, getRespAMFDataObj(), null, getSendChunkSize());
	}

	protected AMFDataObj statusInfo(String level, String code, String description, String details)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("", new AMFDataItem(level));
		info.put("", new AMFDataItem(code));
		info.put("", new AMFDataItem(description));
		if (details != null)
			info.put("", new AMFDataItem(details));
		// The client id goes in as a double because AMF0 numbers are doubles; details is added
		// only when not null.
		info.put("", new AMFDataItem((double)getClientId()));
		return info;
	}

	/**
	 * onStatus command (AMF0 command message, type 20) with transaction id 0.
	 */
	protected int sendStatus(OutputStream out, long timecode, String code, String description, String details)
	{
		// AMF0 command layout: name, transaction id 0, a command object item, then the info
		// object.
		AMFDataList message = new AMFDataList();
		message.add("");
		message.add(0.0);
		message.add(new AMFDataItem());
		message.add(statusInfo("", code, description, details));
		return writeDataMessage(out, timecode, 20, message);
	}

	/**
	 * Queues an onStatus message when no output stream is at hand (sent by the client's next write).
	 */
	protected int sendStatus(long timecode, String code, String description, String details)
	{
		// timecode is not passed on: processSendDirectMessages stamps the message with the larger
		// of the audio and video timecodes. It returns 0 because nothing is written to an output
		// stream here.
		sendDirect("", statusInfo("", code, description, details));
		return 0;
	}

	protected int sendDataNotify(OutputStream out, long timecode, String handler, AMFData param)
	{
		AMFDataList message = new AMFDataList();
		message.add(handler);
		message.add(param);
		return writeDataMessage(out, timecode, 18, message);
	}

	public int sendPlayStart(OutputStream out, String name, boolean isSwitch, long timecode, List<Integer> seekTypes)
	{
		// The switch flag becomes isReset, and the start status is always sent.
		return sendPlayStart(out, name, isSwitch, true, timecode, seekTypes);
	}

	public int sendPlayStart(OutputStream out, String name, boolean isReset, boolean isStart, long timecode, List<Integer> seekTypes)
	{
		int len = 0;
		// Stream is recorded, then stream begin, go ahead of the statuses; the result is the sum
		// of bytes from every step, and failed control writes add 0.
		len += sendControlBytes(4, out);
		len += sendControlBytes(0, out);
		if (isReset)
			len += sendStatus(out, timecode, "", "" + name + "", name);
		if (isStart)
			len += sendStatus(out, timecode, "", "" + name + "", name);
		AMFDataObj access = new AMFDataObj();
		access.put("", new AMFDataItem(false));
		access.put("", new AMFDataItem(false));
		len += sendDataNotify(out, timecode, "", access);
		AMFDataObj dataStart = new AMFDataObj();
		dataStart.put("", new AMFDataItem(""));
		len += sendDataNotify(out, timecode, "", dataStart);
		return len;
	}

	public int sendLivePlayStart(OutputStream out, String name, long timecode, long firstPacketTimecode)
	{
		int len = 0;
		// A live start sends only stream begin and no recorded event.
		len += sendControlBytes(0, out);
		len += sendStatus(out, timecode, "", "" + name + "", name);
		len += sendStatus(out, timecode, "", "" + name + "", name);
		AMFDataObj dataStart = new AMFDataObj();
		dataStart.put("", new AMFDataItem(""));
		len += sendDataNotify(out, timecode, "", dataStart);
		return len;
	}

	public int sendLivePlaySwitch(OutputStream out, String name, long timecode)
	{
		return sendStatus(out, timecode, "", "" + name + "", name);
	}

	public int sendLivePlaySeek(OutputStream out, String name, long timecode)
	{
		return sendStatus(out, timecode, "", "" + timecode + "" + src + "", name);
	}

	public int sendPlaySeek(OutputStream out, long seekLocation, long timecode, String name, List<Integer> seekTypes)
	{
		int len = 0;
		// Stream EOF and then stream begin bracket the seek, ahead of both statuses.
		len += sendControlBytes(1, out);
		len += sendControlBytes(0, out);
		len += sendStatus(out, timecode, "", "" + seekLocation + "" + src + "", name);
		len += sendStatus(out, timecode, "", "" + name + "", name);
		return len;
	}

	public int sendPlayReset(OutputStream out, String name)
	{
		return sendStatus(out, 0, "", "" + name + "", name);
	}

	public int sendPlayStop(OutputStream out, long timecode, String name)
	{
		int len = 0;
		len += sendControlBytes(1, out);
		// A negative timecode goes out as 0.
		len += sendStatus(out, timecode < 0 ? 0 : timecode, "", "" + name + "", name);
		return len;
	}

	public int sendPlayStop(long timecode, String name)
	{
		// This form queues the status through sendDirect and returns 0.
		return sendStatus(timecode, "", "" + name + "", name);
	}

	/**
	 * onPlayStatus data message: code 1 is a playlist switch, 2 the end of play.
	 */
	public int sendPlayStatus(OutputStream out, long timecode, int code, double bytes, double duration)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("", new AMFDataItem(""));
		info.put("", new AMFDataItem(code == PLAYSTATUS_SWITCH ? "" : ""));
		info.put("", new AMFDataItem(bytes));
		info.put("", new AMFDataItem(duration));
		return sendDataNotify(out, timecode, "", info);
	}

	public int sendVODPlaySwitch(OutputStream out, String name, long timecode)
	{
		return sendStatus(out, timecode, "", "" + name + "", name);
	}

	public int sendUnpauseNotify(OutputStream out, long timecode, String name, List<Integer> seekTypes)
	{
		int len = 0;
		len += sendControlBytes(0, out);
		len += sendStatus(out, timecode, "", "" + name + "", name);
		return len;
	}

	public int sendPauseNotify(long timecode, String name)
	{
		return sendStatus(timecode, "", "" + name + "", name);
	}

	public int sendStreamNotFound(String name)
	{
		return sendStatus(0, "", "" + name + "", name);
	}

	/**
	 * Sends a data message (handler name and parameters) to this stream's own client or
	 * connection, on this stream.
	 */
	public void send(String handlerName, Object ... params)
	{
		// The connection is preferred over the client; with neither, the message is dropped
		// without a log.
		if (netConnection != null)
			netConnection.call(handlerName, this, null, params);
		else if (client != null)
			client.call(handlerName, null, params);
	}

	/**
	 * Injects a data message into this published stream, so that every player of it gets it. A
	 * stream with a client queues it until the client's next pass (processSendDirectMessages), so
	 * it is not mixed into a packet being received.
	 */
	public void sendDirect(String handlerName, Object ... params)
	{
		// Slot 0 holds the handler name and the params follow; null params leave the handler name
		// alone.
		Object[] message = new Object[(params == null ? 0 : params.length) + 1];
		message[0] = handlerName;
		if (params != null)
			System.arraycopy(params, 0, message, 1, params.length);
		synchronized(sendDirectMessages)
		{
			sendDirectMessages.add(message);
		}
		// Without a client, the queue is processed at once on the calling thread.
		if (client == null)
			processSendDirectMessages();
	}

	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectMessages)
		{
			return sendDirectMessages.size() > 0;
		}
	}

	public void processSendDirectMessages()
	{
		List<Object[]> messages = null;
		// The queue is taken and emptied under its lock and then processed outside it, so messages
		// queued meanwhile wait for the next pass.
		synchronized(sendDirectMessages)
		{
			if (sendDirectMessages.size() == 0)
				return;
			messages = new ArrayList<Object[]>(sendDirectMessages);
			sendDirectMessages.clear();
		}

		for (Object[] message : messages)
		{
			Object[] params = new Object[message.length - 1];
			System.arraycopy(message, 1, params, 0, params.length);
			AMFDataList dataList = new AMFDataList();
			dataList.add((String)message[0]);
			AMFData[] amfParams = AMFUtils.convertParams(params);
			for (int i = 0; amfParams != null && i < amfParams.length; i++)
				dataList.add(amfParams[i]);
			byte[] body = dataList.serialize();

			synchronized(lock)
			{
				this.dataType = 18;
				// For example audio 5000 and video 4960 give 5000, so the injected message is not
				// stamped earlier than the media already received.
				this.dataTC = Math.max(this.videoTC, this.audioTC);
				this.dataSize = body.length;
			}
			// Each message is handed over as one whole packet: start, then all body bytes from
			// offset 0.
			startDataPacket();
			addDataData(body, 0, body.length);
		}
	}

	public List<Object[]> getSendDirectMessages()
	{
		synchronized(sendDirectMessages)
		{
			// A copy; the queue itself is left unchanged.
			return new ArrayList<Object[]>(sendDirectMessages);
		}
	}

	public void addClientListener(IMediaStreamActionNotify listener)
	{
		// null and duplicate listeners are ignored.
		if (listener != null && !clientListeners.contains(listener))
			clientListeners.add(listener);
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		clientListeners.remove(listener);
	}

	public List<IMediaStreamActionNotify> getClientListeners()
	{
		return clientListeners;
	}

	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		if (listener != null && !videoH264SEIListeners.contains(listener))
			videoH264SEIListeners.add(listener);
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		videoH264SEIListeners.remove(listener);
	}

	public boolean isVideoH264SEIListenerEmpty()
	{
		return videoH264SEIListeners.isEmpty();
	}

	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages seiMessages)
	{
		for (IMediaStreamH264SEINotify listener : videoH264SEIListeners)
		{
			try
			{
				// An exception from one listener is logged and the rest are still called; every
				// notify loop here works the same way.
				listener.onVideoH264Packet(this, packet, seiMessages);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error("MediaStream.notifyVideoH264Packet", e);
			}
		}
	}

	public void registerCallback(String handlerName, IMediaStreamCallback callback)
	{
		synchronized(callbacks)
		{
			callbacks.put(handlerName, callback);
		}
	}

	public void unregisterCallback(String handlerName)
	{
		synchronized(callbacks)
		{
			callbacks.remove(handlerName);
		}
	}

	public void registerOnStatus(IMediaStreamCallback callback)
	{
		// Replaces any earlier handler; null makes handleCallback fall back to the callbacks map.
		this.onStatusCallback = callback;
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		this.onPlayStatusCallback = callback;
	}

	/**
	 * A data or command message that arrived on this stream: onStatus and onPlayStatus go to the
	 * registered status handlers, any other name to the callback registered under it.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// A missing or empty message is ignored.
		if (params == null || params.size() == 0)
			return;
		String funcName = params.getString(0);
		IMediaStreamCallback callback = null;
		if ("".equals(funcName))
			callback = onStatusCallback;
		else if ("".equals(funcName))
			callback = onPlayStatusCallback;
		// With no status handler set, even a status name is looked up in the callbacks map.
		if (callback == null)
		{
			synchronized(callbacks)
			{
				callback = callbacks.get(funcName);
			}
		}
		if (callback != null)
			callback.onCallback(this, function, params);
		else
			WMSLoggerFactory.getLogger(MediaStream.class).debug("MediaStream.handleCallback[" + getContextStr() + "]: no handler: " + funcName);
	}

	public void notifyActionPlay(String name, double playStart, double playLen, int playReset)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
		{
			try
			{
				listener.onPlay(this, name, playStart, playLen, playReset);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error("MediaStream.notifyActionPlay", e);
			}
		}
	}

	public void notifyActionPublish(String name, boolean isRecord, boolean isAppend)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
		{
			try
			{
				listener.onPublish(this, name, isRecord, isAppend);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error("MediaStream.notifyActionPublish", e);
			}
		}
	}

	public void notifyActionUnPublish(String name, boolean isRecord, boolean isAppend)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
		{
			try
			{
				listener.onUnPublish(this, name, isRecord, isAppend);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error("MediaStream.notifyActionUnPublish", e);
			}
		}
	}

	public void notifyActionPause(boolean isPause, long location)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
		{
			try
			{
				listener.onPause(this, isPause, location);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error("MediaStream.notifyActionPause", e);
			}
		}
	}

	public void notifyActionPauseRaw(boolean isPause, long location)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
		{
			// Only IMediaStreamActionNotify3 listeners get raw pauses, metadata and codec info;
			// the others are skipped.
			if (!(listener instanceof IMediaStreamActionNotify3))
				continue;
			try
			{
				((IMediaStreamActionNotify3)listener).onPauseRaw(this, isPause, location);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error("MediaStream.notifyActionPauseRaw", e);
			}
		}
	}

	public void notifyActionSeek(double location)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
		{
			try
			{
				listener.onSeek(this, location);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error("MediaStream.notifyActionSeek", e);
			}
		}
	}

	public void notifyActionSeek(long location)
	{
		notifyActionSeek((double)location);
	}

	public void notifyActionStop()
	{
		for (IMediaStreamActionNotify listener : clientListeners)
		{
			try
			{
				listener.onStop(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error("MediaStream.notifyActionStop", e);
			}
		}
	}

	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
		{
			if (!(listener instanceof IMediaStreamActionNotify3))
				continue;
			try
			{
				((IMediaStreamActionNotify3)listener).onMetaData(this, metaDataPacket);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error("MediaStream.notifyActionOnMetaData", e);
			}
		}
	}

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
		{
			if (!(listener instanceof IMediaStreamActionNotify3))
				continue;
			try
			{
				((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, codecInfoVideo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error("MediaStream.notifyActionOnCodecInfoVideo", e);
			}
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		for (IMediaStreamActionNotify listener : clientListeners)
		{
			if (!(listener instanceof IMediaStreamActionNotify3))
				continue;
			try
			{
				((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, codecInfoAudio);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error("MediaStream.notifyActionOnCodecInfoAudio", e);
			}
		}
	}

	/**
	 * A packet of this live stream: H.264 video packets go to the SEI listeners.
	 */
	public void notifyLivePacket(AMFPacket packet)
	{
		// No work without SEI listeners; 9 is the RTMP video message type, and the SEI messages
		// are passed as null.
		if (packet == null || videoH264SEIListeners.isEmpty())
			return;
		if (packet.getType() == 9)
			notifyVideoH264Packet(packet, null);
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		// The lookup uses this stream's name; without a map or a name the result is null.
		if (streams == null || this.name == null)
			return null;
		return streams.getLiveStreamPacketizer(this.name, name, false);
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		synchronized(liveStreamTranscoders)
		{
			return liveStreamTranscoders.get(name);
		}
	}

	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder transcoder)
	{
		synchronized(liveStreamTranscoders)
		{
			// A null transcoder removes the entry; putDvrRecorder does the same.
			if (transcoder == null)
				liveStreamTranscoders.remove(name);
			else
				liveStreamTranscoders.put(name, transcoder);
		}
	}

	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		synchronized(liveStreamTranscoders)
		{
			// A copy made under the lock, so callers can iterate it without holding the lock.
			return new HashMap<String, ILiveStreamTranscoder>(liveStreamTranscoders);
		}
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	public ILiveStreamDvrRecorder getDvrRecorder(String name)
	{
		synchronized(dvrRecorders)
		{
			return dvrRecorders.get(name);
		}
	}

	public void putDvrRecorder(String name, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized(dvrRecorders)
		{
			if (dvrRecorder == null)
				dvrRecorders.remove(name);
			else
				dvrRecorders.put(name, dvrRecorder);
		}
	}

	public Map<String, ILiveStreamDvrRecorder> getDvrRecorders()
	{
		synchronized(dvrRecorders)
		{
			return new HashMap<String, ILiveStreamDvrRecorder>(dvrRecorders);
		}
	}

	public int getTss()
	{
		return tss;
	}

	public void setTss(int tss)
	{
		this.tss = tss;
	}

	public void reset()
	{
	}

	/**
	 * Play length and bytes of the stream's player (0 without one).
	 */
	public double length()
	{
		return player == null ? 0 : player.length();
	}

	public long size()
	{
		return player == null ? 0 : player.size();
	}

	/**
	 * A data message a Publisher puts into this stream goes to the callback registered for its
	 * handler name, as if a client had sent it (AMF0 data, type 18; AMF3 data, type 15, starts
	 * with a format byte).
	 */
	public void sendDataToCallback(int type, long timecode, byte[] data, int offset, int size)
	{
		// Message types other than AMF0 and AMF3 data are ignored.
		if (type != 18 && type != 15)
			return;
		if (type == 15 && size > 0)
		{
			// Skips the AMF3 format byte: for example offset 10 and size 50 become 11 and 49.
			offset++;
			size--;
		}
		AMFDataList params = new AMFDataList(data, offset, size);
		if (params.size() == 0)
			return;
		String funcName = params.getString(0);
		IMediaStreamCallback callback = null;
		// Unlike handleCallback, there is no onStatus handling, the function passed on is null,
		// and nothing is logged when no callback is registered.
		synchronized(callbacks)
		{
			callback = callbacks.get(funcName);
		}
		if (callback != null)
			callback.onCallback(this, null, params);
	}

	public String toString()
	{
		// For example "MediaStream[live/_definst_/cam1:3]".
		return "MediaStream[" + getContextStr() + ":" + src + "]";
	}
}
