/*
 * Receives a live stream's audio, video and data messages in chunks, reassembles each into an
 * AMFPacket, and stamps it with a sequence number and relative and absolute timecodes. The
 * add*Data methods are the entry points. Once a message completes, they record codec config
 * packets by timecode, may rewrite H.264/H.265 payloads, queue the packet directly or through a
 * sorter, hand it to the packetizer, transcoder and DVR runners, and call checkFlush. A flush
 * trims the play list to the latency window and publishes a fresh copy that readers fetch through
 * getPlayPackets. Runner calls are held in a delay queue until the stream has a name.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Reader-facing state sits in AtomicReference/AtomicLong fields and in the two codec config maps,
 * which are guarded by synchronizing on the map. Most other fields are plain and are updated by
 * the add*Data, flush, reset and close paths.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Default second argument passed to LiveReceiverPacketSorter.getPackets on each flush when
	 * sorting is on; a stream property can override it.
	 */
	public static final int DEFAULT_SORTBUFFERSIZE = 250;

	/**
	 * With sorting off, completed packets go straight into pendingPackets in arrival order and
	 * take packetSeq as their seq.
	 */
	public static final boolean DEFAULT_SORTPACKETS = false;

	/**
	 * Per-type timecode debug anchors. The first 30 packets of a type each overwrite the
	 * wall-clock/timecode pair; every later packet logs how far its timecode has drifted from wall
	 * time since that last anchor.
	 */
	private class PacketTimecodeDebug
	{
		long videoWallMs = -1;
		long videoTc = -1;
		int videoCount = 0;

		long audioWallMs = -1;
		long audioTc = -1;
		int audioCount = 0;

		long dataWallMs = -1;
		long dataTc = -1;
		int dataCount = 0;

		/**
		 * Wall time of the previous debug flush log line, used to print the gap between flushes;
		 * -1 until the first one.
		 */
		long lastSeqTc = -1;
	}

	/*
	 * kinds of delayed packetizer calls
	 */
	private static final int CPTT_ONMETADATA = 0x01;
	/**
	 * Kinds stored in PacketizerDelayHolder.kind and replayed by flushDelayedCalls; each kind maps
	 * to one set of runner calls.
	 */
	private static final int CPTT_ONPACKET = 0x02;
	private static final int CPTT_RESETTIMECODE = 0x03;
	private static final int CPTT_CLOSE = 0x04;
	private static final int CPTT_SHUTDOWN = 0x05;

	/**
	 * One runner call recorded while delayActive holds calls back. Only the metadata kind uses
	 * timecode and flag, and only the metadata and packet kinds carry a packet.
	 */
	private class PacketizerDelayHolder
	{
		private int kind = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean flag = false;

		private PacketizerDelayHolder(int kind)
		{
			this.kind = kind;
		}

		private PacketizerDelayHolder(int kind, AMFPacket packet)
		{
			this.kind = kind;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int kind, AMFPacket packet, long timecode, boolean flag)
		{
			this.kind = kind;
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
		}
	}

	private IMediaStream stream = null;
	/**
	 * Completed packets not yet published, in arrival order; flushPackets moves them into the play
	 * list when sorting is off.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * Newest key frame added since the last flush; it moves to lastKeyFrameRef only when its
	 * packet is flushed, so the published key frame is always in the published list.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * Message currently being assembled for each type. It is null between messages and is created
	 * lazily by the ensure*Packet methods on the first chunk.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Incremented for every accepted audio, video and data packet. It is the packet seq when
	 * sorting is off and measures how old maxTimecodeRef is.
	 */
	private long packetSeq = 0;
	/**
	 * Sequence given to packets leaving the sorter; kept apart from packetSeq.
	 */
	private long playSeq = 0;
	/**
	 * Latency window in milliseconds of timecode. trim drops packets older than the newest
	 * packet's timecode minus this value.
	 */
	private int maxLatency = 8000;
	/**
	 * Together with maxLatency this caps the play list after an unstable trim: 200 * 8000 / 1000
	 * allows 1600 packets.
	 */
	private int maxPacketsPerSecond = 200;
	private int src = 0;
	/**
	 * Added to every incoming audio or video timecode before any other use; set from stream
	 * properties and logged at init when non-zero.
	 */
	private int audioTcOffset = 0;
	private int videoTcOffset = 0;

	/**
	 * Timecode of the last accepted packet of each type, -1 before the first; each packet's
	 * relative timecode is measured from it.
	 */
	private long lastRecvAudioTC = -1;
	private long lastRecvVideoTC = -1;
	private long lastRecvDataTC = -1;

	/**
	 * Copied from the lastFlush* values each time getPlayPackets is called.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;

	/**
	 * Snapshot of the lastRecv* values taken at each flush.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;

	private ThreadPool threadPool = null;
	/**
	 * When true, each flush queues a ThreadedNotify pass on the vhost thread pool.
	 */
	private boolean threadedNotifyEnabled = false;

	private boolean sortPackets = DEFAULT_SORTPACKETS;
	private int sortBufferSize = DEFAULT_SORTBUFFERSIZE;
	private LiveReceiverPacketSorter packetSorter = null;

	/**
	 * checkFlush uses this interval both as a timecode step and as a wall-clock step.
	 */
	private int flushIntervalMs = 50;
	/**
	 * Highest timecode seen by checkFlush, updated only by unforced calls; flushPackets also reads
	 * it to compute timecodeOffset.
	 */
	private long maxTimecode = -1;
	private long lastFlushTimecode = -1;
	private long lastTimeMs = -1;
	private long lastFlushTimeMs = -1;
	private boolean debugEnabled = false;
	/**
	 * Wall time and maxTimecode at the first flush after a reset or close. Later flushes measure
	 * drift from this pair into timecodeOffset.
	 */
	private long baseMaxTimecode = -1;
	private long baseTimecode = -1;
	private long lastFlushTime = -1;
	private long lastNotifyTimeMs = -1;
	private boolean debugTimecodes = false;
	private long timecodeOffset = 0;
	/**
	 * Counts consecutive trims that removed nothing from the head of the list; at 3 a deeper scan
	 * runs.
	 */
	private int unstableTrimCount = 0;
	private boolean trimmed = false;

	/**
	 * Highest recent timecode and the packetSeq at which it was set; getMaxTimecode reads it
	 * without locks.
	 */
	private AtomicLong maxTimecodeRef = new AtomicLong(-1);
	private AtomicLong maxSeqRef = new AtomicLong(-1);
	/**
	 * Published play list. Each flush builds a fresh copy, trims it and only then sets it here, so
	 * a list a reader already holds is not changed by later flushes.
	 */
	private AtomicReference<List> packetListRef = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> spareListRef = new AtomicReference<List>(new ArrayList());
	/**
	 * Last flushed key frame and the latest merged metadata packet, read by getLastKeyFrame and
	 * onStreamStart.
	 */
	private AtomicReference<AMFPacket> lastKeyFrameRef = new AtomicReference<AMFPacket>(null);
	private AtomicReference<AMFPacket> metadataPacketRef = new AtomicReference<AMFPacket>(null);

	private boolean sawFrameZero = false;
	private boolean sawFrameOne = false;

	/**
	 * Audio codec config packets keyed by timecode; a null value marks a point from which no
	 * config applies. Access is synchronized on the map itself.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int audioCodecConfigCount = 0;
	/**
	 * These flags make the first codec without config packets be reported once through
	 * notifyCodecInfoAudio or notifyCodecInfoVideo.
	 */
	private boolean audioCodecConfigPending = true;
	private boolean videoCodecInfoPending = true;
	private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);

	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);

	/**
	 * The load* methods create each runner only when at least one item was accepted; otherwise the
	 * runner stays null and every call skips it.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Each load step runs once. close can set needInit back to true so that transcoders are loaded
	 * again on the next runner call.
	 */
	private boolean needPacketizers = true;

	private boolean needDvr = true;
	private boolean needInit = true;

	/**
	 * Runner calls held while the stream name is empty; flushDelayedCalls replays them in order.
	 */
	private List<PacketizerDelayHolder> delayedCalls = new ArrayList<PacketizerDelayHolder>();
	/**
	 * Starts true and is cleared for good once the stream has a name or more than 100 calls are
	 * queued.
	 */
	private boolean delayActive = true;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean logKeyFrameTimecodes = false;

	private ThreadedNotify threadedNotify = null;
	private boolean fixFrameType = false;
	private boolean fixNalLength = false;
	/**
	 * Passed unchanged to H264Utils.fixH264VideoNALLenStartcodeMix when the NAL length option is
	 * on.
	 */
	private int nalStartcodeMode = 3;
	private boolean rebuildParamSets = false;
	private LicenseHolder licenseHolder = null;
	/**
	 * True means the next add*Data call runs the license check. The first caller flips it under
	 * licenseLock, so the check runs only once per receiver.
	 */
	private boolean licenseChecked = true;
	private Object licenseLock = new Object();
	private Object timeLock = new Object();
	private PacketTimecodeDebug timecodeDebug = null;
	private String debugStreamName = null;

	private boolean forwardSetDataFrame = false;
	private boolean replaceMetadataData = false;
	private boolean logPackets = false;

	/**
	 * Extra data to attach to the next packet of each type. ensure*Packet hands it over once and
	 * then clears it.
	 */
	private Map<String, IAMFPacketExtraData> audioExtraData = null;
	private Map<String, IAMFPacketExtraData> videoExtraData = null;
	private Map<String, IAMFPacketExtraData> dataExtraData = null;

	private boolean logVideoTypes = false;
	/**
	 * Set from the client referrer or a property. It makes close also shut down the transcoders
	 * and mark them for reloading.
	 */
	private boolean transcodedReferrer = false;

	/**
	 * Wakes idle processing for every play client and every RTSP play session that uses this
	 * stream's name. queueThreadedNotify adds a token; one run drains the tokens and exits when
	 * the queue is empty, setting processingCompleted so the next token submits a new run.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}

		public void run()
		{
			while (true)
			{
				// The empty check and the flag update share the lock with queueThreadedNotify's
				// add. A token added just before exit is therefore either drained here or sees
				// processingCompleted true and starts a new run.
				synchronized (notifyQueue)
				{
					if (notifyQueue.size() == 0)
					{
						this.processingCompleted = true;
						return;
					}
					// Tokens carry no data; several queued tokens simply mean several wake passes.
					notifyQueue.remove(0);
				}

				// Play streams are looked up again on every pass, so streams that joined since the
				// last pass are also woken.
				List playStreams = appInstance.getPlayStreamsByName(stream.getName());
				if (playStreams != null)
				{
					for (Iterator<IMediaStream> streams = playStreams.iterator(); streams.hasNext();)
					{
						IMediaStream playStream = streams.next();
						((Client)playStream.getClient()).doIdle();
					}
				}
				// RTP sessions are matched by their RTSP stream's name and play mode; sessions
				// without an RTSP stream are skipped.
				List rtpSessions = appInstance.getRTPSessions();
				if (rtpSessions.size() > 0)
				{
					String streamName = stream.getName();
					for (Iterator iterator = rtpSessions.iterator(); iterator.hasNext();)
					{
						RTPSession rtpSession = (RTPSession)iterator.next();
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null && rtspStream.isModePlay())
						{
							String strName = rtspStream.getStreamName();
							if (strName != null && strName.equals(streamName))
								rtpSession.doIdle();
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the transcoders named in the stream's transcoder list. An id is used only when the
	 * application's control allows it, a definition exists, transcoding is available and the
	 * factory returns an instance. Only instances that return a license holder are stored, and
	 * those go through the server and application license counters. The runner is created only
	 * when at least one transcoder was stored.
	 */
	private final void loadLiveStreamTranscoders()
	{
		int loadedTranscoders = 0;

		// create new transcoders based on the stream's spec
		IVHost vhost = null;
		Map liveStreamTranscoders = new HashMap();
		String transcoderList = stream.getLiveStreamTranscoderList();
		if (transcoderList != null && transcoderList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList transcoders = vhost.getLiveStreamTranscoderList();

				transcoderList = transcoderList.replace("", "");
				transcoderList = transcoderList.replace("", "");
				// Each id is trimmed and empty ones are skipped, so stray separators or spaces do
				// no harm.
				String[] transcoderIds = transcoderList.split(JSON.replace("", 30 + 66));
				for (int i = 0; i < transcoderIds.length; i++)
				{
					String transcoderId = transcoderIds[i].trim();
					if (transcoderId.length() > 0)
					{
						// make sure we should transcode
						if (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderId, stream))
						{
							LiveStreamTranscoderItem transDef = transcoders.getLiveStreamTranscoderDef(transcoderId);
							if (transDef != null && LiveStreamTranscoder.isTranscoderAvailable())
							{
								ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, transDef, 1);
								if (transcoder != null)
								{
									LicenseHolder licenseHolder = transcoder.getLicenseHolder();
									if (licenseHolder != null)
									{
										boolean licenseValid = false;
										if (transcoder.isTemplateLoaded())
										{
											// Derives byte arrays from ModuleConnect.lc and two
											// stored values, passes them to the application's
											// license counter, and exits the process with status 1
											// if bytes read back afterwards fail its comparisons.
											// Any exception in this block leaves licenseValid
											// false.
											try
											{
												int id = 1;
												BigInteger lsnC = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", -18 - 45));
												BigInteger lqtc = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", -50 - 29));
												byte[] lsnBytes = lsnC.toByteArray();
												byte[] lqtcBytes = lqtc.toByteArray();

												byte[] lbErr = new byte[ModuleConnect.lc.length];
												byte[] c1 = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, lbErr, 0, ModuleConnect.lc.length);
												System.arraycopy(ModuleConnect.lc, 0, c1, 0, ModuleConnect.lc.length);
												for (int i2 = 0; i2 < c1.length; i2++)
													c1[i2] ^= lsnBytes[(i2 + 11) % lsnBytes.length];

												LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(id);
												LicenseCounter contextCounter = ((ApplicationInstance)appInstance).getLicenseCounter(id);
												boolean validConnection;
												// The validate-then-accept or validate-then-reject
												// pair runs under the server-wide counter's lock, so
												// another caller holding the same lock cannot
												// interleave with it.
												synchronized (serverCounter)
												{
													validConnection = contextCounter.validateNewConnection(licenseHolder, lbErr);
													if (validConnection)
													{
														contextCounter.acceptConnection(licenseHolder, c1);
														licenseValid = true;
													}
													else
													{
														contextCounter.rejectConnection(licenseHolder, 0, c1);
													}
												}

												if (lbErr != null)
												{
													byte[] addTransBytes = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, addTransBytes, 0, ModuleConnect.lc.length);
													for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
													{
														addTransBytes[i2] ^= lqtcBytes[(i2 + 3) % lqtcBytes.length];
														addTransBytes[i2] ^= lsnBytes[(i2 + 8) % lsnBytes.length];

														addTransBytes[i2] ^= lqtcBytes[(i2 + 2) % lqtcBytes.length];
														addTransBytes[i2] ^= lsnBytes[(i2 + 1) % lsnBytes.length];
														if (addTransBytes[i2] != lbErr[i2])
														{
															WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.replace("", 553 / 106) + lbErr[i2] + "" + addTransBytes[i2]);
															System.exit(1);
														}
													}
												}

												if (c1 != null)
												{
													byte[] c2 = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, c2, 0, ModuleConnect.lc.length);
													for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
													{
														byte origByte = c2[i2];
														byte lsnByte = c2[i2] ^= lsnBytes[(i2 + 11) % lsnBytes.length];
														byte lqtcByte = c2[i2] ^= lqtcBytes[(i2 + 8) % lqtcBytes.length];
														if (c1[i2] != c2[i2])
														{
															WMSLoggerFactory.getLogger(null).error(Base64.subSequence(12 + 88, "") + i2 + JSON.replace("", 42 - 41) + c1[i2] + Base64.subSequence(5 * 47, "") + c2[i2]
																	+ JSON.replace("", 35 - 15) + origByte + "" + lsnByte + "" + lqtcByte + "" + Base64.subSequence(53 - -32, "") + lsnBytes.length + ""
																	+ lqtcBytes.length + JSON.replace("", 935 / 254) + c1.length + "" + ModuleConnect.lc.length + "" + c2.length + "");
															System.exit(1);
														}
													}
												}
												if (!validConnection)
													WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.replace("", 1362 / 230), appInstance.getContextStr() + "" + stream.getName()));
											}
											catch (Exception e)
											{
											}
										}

										// shut down and destroy the transcoder when the license is not valid
										if (!licenseValid)
										{
											try
											{
												transcoder.shutdown(stream);
												stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, stream);
											}
											catch (Exception e)
											{
											}
										}

										try
										{
											// Registers the transcoder with the server and exits
											// with status 1 if the bytes compared afterwards
											// differ. Exceptions here are ignored, and the
											// transcoder is still stored below.
											BigInteger lsnC = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(55 * 21, ""));
											BigInteger lqtcC = (BigInteger)MediaStreamBase.sinfo.get(JSON.replace("", 53 - -25));
											byte[] lsnBytes = lsnC.toByteArray();
											byte[] lsntcBytes = lqtcC.toByteArray();

											byte[] c1 = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, c1, 0, ModuleConnect.lc.length);
											for (int i2 = 0; i2 < c1.length; i2++)
												c1[i2] ^= lsnBytes[(i2 + 11) % lsnBytes.length];

											Server.getInstance().registerLiveStreamTranscoder(transcoder, c1);
											if (c1 != null)
											{
												byte[] c2 = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, c2, 0, ModuleConnect.lc.length);
												for (int i2 = 0; i2 < ModuleConnect.lc.length; i2++)
												{
													c2[i2] ^= lsnBytes[(i2 + 11) % lsnBytes.length];
													c2[i2] ^= lsntcBytes[(i2 + 13) % lsntcBytes.length];
													if (c2[i2] != c1[i2])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.replace("", 351 / 55) + c1[i2] + "" + c2[i2]);
														System.exit(1);
													}
												}
											}
										}
										catch (Exception e)
										{
										}

										stream.putLiveStreamTranscoder(transcoderId, transcoder);
										liveStreamTranscoders.put(transcoderId, transcoder);
										loadedTranscoders++;
									}
								}
							}
						}
					}
				}
			}
		}
		// vhost is set whenever the count is positive, because transcoders can only be counted
		// inside the branch that assigns it.
		if (loadedTranscoders > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);
		}
	}

	/**
	 * Collects ids from the stream's packetizer list that the application allows and that have a
	 * definition. Each accepted id maps to a null value in the map handed to the runner. The
	 * runner is created only when at least one id was accepted.
	 */
	private final void loadPacketizers()
	{
		int loadedPacketizers = 0;

		// create new packetizers based on the stream's spec
		IVHost vhost = null;
		Map liveStreamPacketizers = new HashMap();
		String packetizerList = stream.getLiveStreamPacketizerList();
		if (packetizerList != null && packetizerList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList packetizers = vhost.getLiveStreamPacketizerList();

				packetizerList = packetizerList.replace("", "");
				packetizerList = packetizerList.replace("", "");
				String[] packetizerIds = packetizerList.split(JSON.replace("", 5 * 37));

				for (int i = 0; i < packetizerIds.length; i++)
				{
					String packetizerId = packetizerIds[i].trim();
					if (packetizerId.length() > 0)
					{
						// make sure we should packetize
						if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerId, stream))
						{
							LiveStreamPacketizerItem packetizerDef = packetizers.getLiveStreamPacketizerDef(packetizerId);
							if (packetizerDef != null)
							{
								// Definitions that are repeaters, or that set a certain boolean
								// property, are left out of this map.
								boolean isAdaptive = (packetizerDef.isRepeater() || packetizerDef.getProperties().getPropertyBoolean(Base64.subSequence(-28 - -12, ""), false));
								if (!isAdaptive)
								{
									liveStreamPacketizers.put(packetizerId, null);
									loadedPacketizers++;
								}
							}
						}
					}
				}
			}
		}
		if (loadedPacketizers > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(liveStreamPacketizers);
		}
	}

	/**
	 * For each allowed id with a definition, asks the streams container for a recorder (the last
	 * argument is true) and stores it both on the stream and in the runner's map. The runner
	 * exists only when at least one recorder was returned.
	 */
	private final void loadDvrRecorders()
	{
		int loadedDvrRecorders = 0;

		// create new dvr recorders based on the stream's spec
		IVHost vhost = null;
		Map liveStreamDvrRecorders = new HashMap();
		String dvrRecorderList = stream.getDvrRecorderList();
		if (dvrRecorderList != null && dvrRecorderList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList dvrRecorders = vhost.getDvrRecorderList();

				dvrRecorderList = dvrRecorderList.replace("", "");
				dvrRecorderList = dvrRecorderList.replace("", "");
				String[] dvrRecorderIds = dvrRecorderList.split(JSON.replace("", 100 + 35));
				for (int i = 0; i < dvrRecorderIds.length; i++)
				{
					String dvrRecorderId = dvrRecorderIds[i].trim();
					if (dvrRecorderId.length() > 0)
					{
						// make sure we should dvr record
						if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderId, stream))
						{
							if (dvrRecorders.getDvrRecorderDef(dvrRecorderId) != null)
							{
								ILiveStreamDvrRecorder dvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrRecorderId, true);
								if (dvrRecorder != null)
								{
									stream.putDvrRecorder(dvrRecorderId, dvrRecorder);
									liveStreamDvrRecorders.put(dvrRecorderId, dvrRecorder);
									loadedDvrRecorders++;
								}
							}
						}
					}
				}
			}
		}
		if (loadedDvrRecorders > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(liveStreamDvrRecorders);
		}
	}

	/**
	 * Adds one wake token and submits ThreadedNotify only when no run is active, so each call adds
	 * at most one submission. With debug logging on, it also logs the published list size and the
	 * milliseconds since the previous call, which is 0 the first time.
	 */
	private final void queueThreadedNotify()
	{
		boolean needImmediateNotify = false;
		synchronized (threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				needImmediateNotify = true;
			}
		}
		if (needImmediateNotify)
			threadPool.execute(threadedNotify);

		if (debugEnabled)
		{
			long now = System.currentTimeMillis();
			long tmMs = 0;
			if (lastNotifyTimeMs == -1)
				tmMs = 0;
			else
				tmMs = now - lastNotifyTimeMs;
			lastNotifyTimeMs = now;
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 328 / 60) + stream.getContextStr() + JSON.replace("", 124 - 44) + packetListRef.get().size() + Base64.subSequence(-41 - -63, "") + tmMs);
		}
	}

	/**
	 * Must run before any other call. It stores the stream, creates the notifier, takes the vhost
	 * thread pool and reads optional stream properties, each defaulting to the field's current
	 * value. Timecode debugging is turned on by one property, or by debug logging together with
	 * debugTimecodes. A sorter is created here only when sorting is enabled.
	 */
	public void init(IMediaStream liveStream)
	{
		this.stream = liveStream;

		this.threadedNotify = new ThreadedNotify(stream);
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();

		this.debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

		WMSProperties props = liveStream.getProperties();
		if (props != null)
		{
			threadedNotifyEnabled = props.getPropertyBoolean(Base64.subSequence(39 + 77, ""), threadedNotifyEnabled);
			flushIntervalMs = props.getPropertyInt(Base64.subSequence(18 - 1, ""), flushIntervalMs);
			debugTimecodes = props.getPropertyBoolean(Base64.subSequence(37 * 61, ""), debugTimecodes);
			sortPackets = props.getPropertyBoolean(Base64.subSequence(125 - 34, ""), sortPackets);

			sortBufferSize = props.getPropertyInt(Base64.subSequence(9 - -47, ""), sortBufferSize);

			audioTcOffset = props.getPropertyInt(JSON.replace("", 7 * 23), audioTcOffset);
			videoTcOffset = props.getPropertyInt(JSON.replace("", 992 / 215), videoTcOffset);

			logKeyFrameTimecodes = props.getPropertyBoolean(JSON.replace("", 47 - 28), logKeyFrameTimecodes);
			fixFrameType = props.getPropertyBoolean(Base64.subSequence(42 + 1, ""), fixFrameType);
			fixNalLength = props.getPropertyBoolean(Base64.subSequence(56 + 27, ""), fixNalLength);
			nalStartcodeMode = props.getPropertyInt(Base64.subSequence(2 + 66, ""), nalStartcodeMode);
			rebuildParamSets = props.getPropertyBoolean(Base64.subSequence(45 - 48, ""), rebuildParamSets);
			forwardSetDataFrame = props.getPropertyBoolean(JSON.replace("", 31 * 11), forwardSetDataFrame);
			replaceMetadataData = props.getPropertyBoolean(JSON.replace("", 37 + 112), replaceMetadataData);
			logPackets = props.getPropertyBoolean(JSON.replace("", 93 + 80), logPackets);
			logVideoTypes = props.getPropertyBoolean(Base64.subSequence(8 - -63, ""), logVideoTypes);

			if (props.getPropertyBoolean(JSON.replace("", 37 * 7), false) || (debugEnabled && debugTimecodes))
			{
				this.timecodeDebug = new PacketTimecodeDebug();
				// An optional stream name restricts debug output to that stream; null means every
				// stream logs.
				this.debugStreamName = props.getPropertyStr(Base64.subSequence(302 / 60, ""), null);
			}

			if (audioTcOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.subSequence(830 / 152, "") + liveStream.getSrc() + Base64.subSequence(15 * 21, "") + audioTcOffset);

			if (videoTcOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.replace("", 23 - 55) + liveStream.getSrc() + JSON.replace("", 24 - 17) + videoTcOffset);

			if (sortPackets)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.subSequence(157 / 33, "") + liveStream.getSrc() + Base64.subSequence(727 / 154, "") + sortBufferSize);
			}
		}

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.subSequence(741 / 210, "") + stream.getContextStr() + Base64.subSequence(297 / 52, "") + threadedNotifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.replace("", 1337 / 244) + stream.getContextStr() + Base64.subSequence(5 * 29, "") + flushIntervalMs);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.replace("", 21 * 63) + stream.getContextStr() + JSON.replace("", 112 + 115) + debugTimecodes);
		}
	}

	/**
	 * Lazily loads packetizers, DVR recorders and transcoders, each only once. Every runner call
	 * goes through here first, so loading is deferred until calls are no longer held back. Before
	 * loading transcoders it decides whether this stream is a transcoder referrer, first from the
	 * client referrer and then from a property override. Loading also re-arms shutdownFlag so that
	 * the next shutdown reaches the new transcoders.
	 */
	protected void initPacketizers()
	{
		if (needPacketizers)
		{
			this.loadPacketizers();
			this.needPacketizers = false;
		}
		if (needDvr)
		{
			this.loadDvrRecorders();
			this.needDvr = false;
		}
		if (this.needInit)
		{
			IMediaStream stream = this.stream;
			if (stream != null)
			{
				IClient client = stream.getClient();
				if (client != null)
				{
					String referrer = client.getReferrer();
					// The property read below can override this result in either direction.
					if (referrer != null && Base64.subSequence(12 - 49, "").equals(referrer))
						this.transcodedReferrer = true;
				}
			}

			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					transcodedReferrer = props.getPropertyBoolean(JSON.replace("", 49 * 19), this.transcodedReferrer);
				}

				WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(1481 / 234, "") + stream.getContextStr() + Base64.subSequence(-22 - -18, "") + transcodedReferrer);
			}

			this.loadLiveStreamTranscoders();
			shutdownFlag.set(true);

			this.needInit = false;
		}
	}

	private final void addDelayedCall(PacketizerDelayHolder call)
	{
		delayedCalls.add(call);
	}

	/**
	 * Replays held calls in the order they were made. Each call is wrapped so that a failing one
	 * is logged and the rest still run; the list is cleared afterwards.
	 */
	private final void flushDelayedCalls()
	{
		if (delayedCalls.size() > 0)
		{
			for (Iterator iterator = delayedCalls.iterator(); iterator.hasNext();)
			{
				PacketizerDelayHolder call = (PacketizerDelayHolder)iterator.next();
				try
				{
					switch (call.kind)
					{
						case CPTT_ONMETADATA:
							if (transcoderRunner != null)
								transcoderRunner.handleOnMetadata(call.packet, call.timecode, call.flag);
							break;
						case CPTT_ONPACKET:
							if (packetizerRunner != null)
								packetizerRunner.handlePacket(call.packet);
							if (transcoderRunner != null)
								transcoderRunner.handlePacket(call.packet);
							if (dvrRunner != null)
								dvrRunner.handlePacket(call.packet);
							break;
						case CPTT_RESETTIMECODE:
							if (packetizerRunner != null)
								packetizerRunner.resetTimecodes();
							if (transcoderRunner != null)
								transcoderRunner.resetTimecodes();
							if (dvrRunner != null)
								dvrRunner.resetTimecodes();
							break;
						case CPTT_CLOSE:
							if (transcoderRunner != null)
								transcoderRunner.close();
							break;
						case CPTT_SHUTDOWN:
							if (transcoderRunner != null)
								transcoderRunner.shutdown();
							break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(788 / 210, "") + stream.getContextStr() + "" + call.kind + Base64.subSequence(498 / 93, ""), e);
				}
			}
			delayedCalls.clear();
		}
	}

	/**
	 * Shared pattern with newPacket, resetTimecodePacketizer, shutdown and close. While
	 * delayActive is set and the stream name is empty, the call is queued. Once a name exists, the
	 * queue is replayed first, so older calls reach the runners before this one. Example: three
	 * packets arrive unnamed and are queued; a fourth arrives named, the runners load, the three
	 * replay, then the fourth is handled.
	 */
	protected void newOnMetadata(AMFPacket metaDataPacket, long timecode, boolean modified)
	{
		boolean invokedMethods = true;

		if (delayActive)
		{
			// More than 100 queued calls forces the replay even without a name and logs a warning,
			// so the queue cannot grow without bound.
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 33 * 35) + stream.getContextStr() + JSON.replace("", -39 - 23));
				}
				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				delayActive = false;
			}
			else
			{
				addDelayedCall(new PacketizerDelayHolder(CPTT_ONMETADATA, metaDataPacket, timecode, modified));
				invokedMethods = false;
			}
		}

		if (invokedMethods)
		{
			initPacketizers();

			// Only the transcoders receive metadata here; packetizers and DVR runners receive
			// packets only.
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(metaDataPacket, timecode, modified);
		}
	}

	protected void newPacket(AMFPacket packet)
	{
		boolean invokedMethods = true;

		// Stream listeners hear about every completed packet at once, even while runner calls are
		// being held back.
		stream.notifyLivePacket(packet);

		if (delayActive)
		{
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 63 * 3) + stream.getContextStr() + Base64.subSequence(27 - -60, ""));
				}
				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				delayActive = false;
			}
			else
			{
				addDelayedCall(new PacketizerDelayHolder(CPTT_ONPACKET, packet));
				invokedMethods = false;
			}
		}

		if (invokedMethods)
		{
			initPacketizers();

			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);

			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);

			if (dvrRunner != null)
				dvrRunner.handlePacket(packet);
		}
	}

	/**
	 * Forwards a timecode reset to all three runners through the same delay queue as packets.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean invokedMethods = true;

		if (delayActive)
		{
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(4 - 13, "") + stream.getContextStr() + Base64.subSequence(-5 - -43, ""));
				}
				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				delayActive = false;
			}
			else
			{
				addDelayedCall(new PacketizerDelayHolder(CPTT_RESETTIMECODE));
				invokedMethods = false;
			}
		}

		if (invokedMethods)
		{
			initPacketizers();

			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();

			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();

			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}

	/**
	 * Forces a flush so pending packets reach the play list, then drops pending packets and resets
	 * timecode, sequence-age, codec config and trim state. Last, it forwards the reset to the
	 * runners. packetSeq and playSeq keep counting, unlike in close; maxSeqRef at -1 makes the
	 * next packet set a new maximum.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 15 * 51) + stream.getContextStr() + JSON.replace("", -51 - -19));
		checkFlush(0, true);
		pendingPackets.clear();
		// A fresh sorter is created whether or not sorting is on.
		this.packetSorter = new LiveReceiverPacketSorter();
		this.pendingKeyFrame = null;

		this.maxTimecode = -1;
		this.lastTimeMs = -1;
		this.lastFlushTimeMs = -1;

		this.lastFlushTime = -1;
		this.lastNotifyTimeMs = -1;
		this.lastFlushTimecode = -1;

		this.lastSentAudioTC = -1;
		this.lastSentVideoTC = -1;
		this.lastSentDataTC = -1;
		this.lastRecvAudioTC = -1;
		this.lastRecvVideoTC = -1;
		this.lastRecvDataTC = -1;
		this.lastFlushAudioTC = -1;
		this.lastFlushVideoTC = -1;
		this.lastFlushDataTC = -1;

		this.timecodeOffset = 0;

		this.maxTimecodeRef.set(-1);
		this.maxSeqRef.set(-1);

		this.unstableTrimCount = 0;
		this.trimmed = false;

		this.sawFrameZero = false;
		this.sawFrameOne = false;

		this.videoCodecId = -1;
		this.audioCodecId = -1;

		this.baseMaxTimecode = -1;
		this.baseTimecode = -1;
		// The published list is replaced, so readers lose the packets that were just flushed.
		this.packetListRef.set(new ArrayList());
		this.lastKeyFrameRef.set(null);
		this.metadataPacketRef.set(null);

		this.videoCodecConfigs.clear();
		this.videoCodecConfigCount = 0;
		this.lastVideoCodecConfig.set(null);

		this.audioCodecConfigs.clear();
		this.audioCodecConfigCount = 0;
		this.lastAudioCodecConfig.set(null);

		this.audioCodecConfigPending = true;
		this.videoCodecInfoPending = true;

		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();

		this.resetTimecodePacketizer();
	}

	/**
	 * Returns the getMissing() value of the video message being assembled, or the caller's value
	 * when no message is in progress.
	 */
	public int getVideoMissing(int lastMissing)
	{
		AMFPacket videoPacket = this.videoPacket;
		if (videoPacket != null)
			return videoPacket.getMissing();
		return lastMissing;
	}

	/**
	 * Same as getVideoMissing, for the data message being assembled.
	 */
	public int getDataMissing(int lastMissing)
	{
		AMFPacket dataPacket = this.dataPacket;
		if (dataPacket != null)
			return dataPacket.getMissing();
		return lastMissing;
	}

	/**
	 * Same as getVideoMissing, for the audio message being assembled.
	 */
	public int getAudioMissing(int lastMissing)
	{
		AMFPacket audioPacket = this.audioPacket;
		if (audioPacket != null)
			return audioPacket.getMissing();
		return lastMissing;
	}

	/**
	 * Creates the packet, sized for the whole message, on the first chunk; later chunks reuse it.
	 * Pending audio extra data is attached once and then cleared.
	 */
	private final void ensureAudioPacket(int size)
	{
		if (audioPacket == null)
		{
			// 8 is the audio packet type
			audioPacket = new AMFPacket(8, src, size);
			if (audioExtraData != null)
			{
				audioPacket.putAllExtraData(audioExtraData);
				audioExtraData = null;
			}
		}
	}

	/**
	 * Same as ensureAudioPacket, for video with packet type 9.
	 */
	private final void ensureVideoPacket(int size)
	{
		if (videoPacket == null)
		{
			// 9 is the video packet type
			videoPacket = new AMFPacket(9, src, size);
			if (videoExtraData != null)
			{
				videoPacket.putAllExtraData(videoExtraData);
				videoExtraData = null;
			}
		}
	}

	/**
	 * Same as ensureAudioPacket, except that the packet type comes from the stream's data type.
	 */
	private final void ensureDataPacket(int size)
	{
		if (dataPacket == null)
		{
			dataPacket = new AMFPacket(stream.getDataType(), src, size);

			if (dataExtraData != null)
			{
				dataPacket.putAllExtraData(dataExtraData);
				dataExtraData = null;
			}
		}
	}

	/**
	 * Discards a half-assembled video message with a warning, so the next chunk starts a new
	 * message.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(57 * 19, "") + stream.getContextStr() + Base64.subSequence(41 * 57, ""));
			videoPacket = null;
		}
	}

	/**
	 * Appends one chunk, where totalSize is the full message length and tc its absolute timecode.
	 * When addData returns 0 the message is complete: it is parsed, possibly rewritten, queued and
	 * forwarded, and videoPacket is cleared even if processing threw. While the license holder is
	 * invalid, chunks are not assembled at all.
	 */
	public void addVideoData(byte[] data, int offset, int size, int totalSize, long tc)
	{
		boolean checkLicense = false;
		synchronized (licenseLock)
		{
			if (licenseChecked)
			{
				checkLicense = true;
				licenseChecked = false;
			}
		}

		// Runs once per receiver. For transcoder output streams, a 31-bit hash of the stream's
		// extension, name, a stored value in hex and a suffix is compared with the stream's tss; a
		// match passes flag 8 to addLicense. A null holder lets all data through.
		if (checkLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int addTransFlag = 0;
			if (stream.isTranscodeResult())
			{
				byte[] lsnBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] lbSignature = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(lsnBytes) + Base64.subSequence(60 + 26, "")).getBytes();
				int tss = 0x7FFFFFFF;
				// Each step multiplies by 16777619 (1 + 2 + 16 + 128 + 256 + 2^24, written as
				// shifts) in 32-bit arithmetic and then XORs in the next byte.
				for (int i = 0; i < lbSignature.length; i++)
					tss = (tss + (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ lbSignature[i];
				// Clearing the sign bit keeps the hash non-negative so it can be compared with
				// getTss.
				tss = tss & 0x7FFFFFFF;
				if (tss == ((MediaStream)stream).getTss())
					addTransFlag = 8;
			}

			licenseHolder = stream.getStreams().addLicense(stream, addTransFlag);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(JSON.replace("", 12 - 49), appInstance.getContextStr() + "" + stream.getName()));
			}
		}

		if (licenseHolder == null || licenseHolder.isValid())
		{
			ensureVideoPacket(totalSize);
			int state = videoPacket.addData(data, offset, size);
			if (state == 0)
			// message is ready
			{
				try
				{
					// The offset is applied first, so config keys, relative timecodes and flush
					// decisions all see the shifted value.
					tc = tc + videoTcOffset;

					int frameType = 0;
					int codecNum = -1;
					boolean addPacket = true;
					boolean isCommandFrame = false;
					if (totalSize >= 1)
					{
						// In the FLV video tag byte, the upper nibble is the frame type and the
						// lower nibble the codec id. For H.264/H.265 the second byte is the packet
						// type: 0 for config and 1 for NAL units.
						frameType = videoPacket.getFirstByte();
						codecNum = frameType & 0x0F;
					}
					int nalByte = 0;
					if (totalSize >= 2)
					{
						nalByte = videoPacket.getSecondByte();
					}

					// A two-byte tag with frame-type bits 0x50 set and a second byte of 0 or 1 is
					// a command frame. After a 0, packets are dropped until a 1 arrives. The 1
					// itself is also dropped, because sawFrameZero is cleared only after the
					// check. Example: 0, A, 1, B yields only B.
					if (totalSize == 2 && ((frameType & 0x50) == 0x50) && (nalByte == 0 || nalByte == 1))
					{
						// video info/command frame
						isCommandFrame = true;
						boolean sendingZero = (nalByte == 0);
						boolean sendingOne = (nalByte == 1);
						if (sendingZero)
						{
							sawFrameZero = true;
							sawFrameOne = false;
						}
						else if (sendingOne)
						{
							sawFrameOne = true;
						}
					}
					if (sawFrameZero)
						addPacket = false;
					if (sawFrameOne)
						sawFrameZero = false;

					if (codecNum != -1)
					{
						// The codec id is written under the video config map's lock, which
						// getVideoCodecId also takes.
						synchronized (videoCodecConfigs)
						{
							this.videoCodecId = codecNum;
						}
					}

					if (totalSize >= 2 && codecNum != -1)
					{
						// 7 is H.264, 12 is H.265
						if (codecNum == 7 || codecNum == 12)
						{
							// Length of each NAL size prefix, taken from the config in force at
							// tc; it is 4 when none is known.
							int nalUnitLength = this.getNALUnitSizeLength(tc, codecNum);

							// Runs only for NAL-unit packets longer than the 5-byte header plus a
							// prefix; config and command packets skip all rewriting.
							if (!isCommandFrame && nalByte == 1 && totalSize > 13)
							{
								byte[] packetData = videoPacket.getData();
								int firstLen = BufferUtils.byteArrayToInt(packetData, 5, nalUnitLength);

								// a single length prefixed NAL unit that holds start code delimited NAL units
								int nalStart = 5 + nalUnitLength;
								// Detects a packet whose single length-prefixed unit really holds
								// start-code-delimited units: the first length covers all the rest
								// and the payload begins 00 00 00 01. The prefix is dropped and
								// each 4-byte start code is overwritten with a 4-byte length.
								if (firstLen == (totalSize - nalStart) && packetData[nalStart + 0] == 0 && packetData[nalStart + 1] == 0 && packetData[nalStart + 2] == 0 && packetData[nalStart + 3] == 1)
								{
									byte[] newData = new byte[totalSize - nalUnitLength];
									System.arraycopy(packetData, 0, newData, 0, 5);
									System.arraycopy(packetData, nalStart, newData, 5, totalSize - nalStart);
									videoPacket.setDataBuffer(newData);

									int startIndex = 5;
									// Scanning starts at 9, past the first start code at 5.
									// Example: a 30-byte buffer with start codes at 5 and 15 gets
									// 15 - 5 - 4 = 6 written at 5, and after the loop 30 - 15 - 4
									// = 11 at 15.
									for (int i = 9; i < (newData.length - 4); i++)
									{
										if (newData[i + 0] == 0 && newData[i + 1] == 0 && newData[i + 2] == 0 && newData[i + 3] == 1)
										{
											int nalUnitType = newData[i + 4] & 0x1f;
											BufferUtils.intToByteArray(i - startIndex - 4, newData, startIndex, 4);
											startIndex = i;

											// once a slice is reached the remaining data is left as one NAL unit
											if (nalUnitType == 1 || nalUnitType == 5)
												break;
										}
									}
									BufferUtils.intToByteArray(newData.length - startIndex - 4, newData, startIndex, 4);
								}

								int packetSize = videoPacket.getSize();
								// Only 4-byte prefixes go through the length/start-code mix
								// repair. If it throws, the old buffer stays and the error is
								// logged.
								if (nalUnitLength == 4 && fixNalLength && packetSize > 5)
								{
									try
									{
										byte[] outputData = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalStartcodeMode);
										videoPacket.setDataBuffer(outputData);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.subSequence(44 - 42, ""), e);
									}
									packetSize = videoPacket.getSize();
								}

								// Runs only when the tag's frame type and the one read from the
								// NAL units differ and both are valid. The high nibble is
								// replaced, the codec nibble is kept, and frameType follows so
								// later steps agree.
								if (fixFrameType && packetSize > 5)
								{
									int newFrameType = -1;

									try
									{
										newFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize() - 5, nalUnitLength);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.subSequence(2 - -57, ""), e);
									}

									// frame types 1 (key) to 3 (disposable inter)
									int playerFrameType = FLVUtils.getFrameType(frameType);
									if (playerFrameType != newFrameType && playerFrameType >= 1 && playerFrameType <= 3 && newFrameType >= 1 && newFrameType <= 3)
									{
										byte tagHeaderByte = videoPacket.getData()[0];
										tagHeaderByte = (byte)((tagHeaderByte & 0x0F) | (newFrameType << 4));
										videoPacket.getData()[0] = tagHeaderByte;
										frameType = tagHeaderByte;
									}
								}

								// Rebuilds the access unit so that it carries a delimiter and, for
								// key frames, an SPS and a PPS, adding only the ones that are
								// absent.
								if (rebuildParamSets && packetSize > 5)
								{
									int playerFrameType = FLVUtils.getFrameType(frameType);

									int spsIndex = -1;
									int ppsIndex = -1;
									int aubIndex = -1;
									// Points at a slice of an existing buffer, so each unit is
									// copied only once, into the new buffer.
									class NALPtr
									{
										byte[] bytes = null;
										int offset = 0;
										int length = 0;

										public NALPtr(byte[] bytes, int offset, int length)
										{
											this.bytes = bytes;
											this.offset = offset;
											this.length = length;
										}
									}
									;
									List nalList = new ArrayList();

									boolean modifiedNALs = false;

									int i = 5;
									// Walks the length-prefixed units and remembers the last
									// offset of each delimiter or parameter-set type. It stops
									// when a prefix plus type byte would run past the packet, or
									// when the next offset reaches the end.
									for (;;)
									{
										if ((i + nalUnitLength + 1) > packetSize)
											break;

										int nalLen = BufferUtils.byteArrayToInt(packetData, i, nalUnitLength);
										int nalUnitType = packetData[i + nalUnitLength];
										nalUnitType = (nalUnitType & 0x1F);

										// 9 is the access unit delimiter, 7 the SPS, 8 the PPS
										if (nalUnitType == 9)
											aubIndex = i;
										else if (nalUnitType == 7)
											spsIndex = i;
										else if (nalUnitType == 8)
											ppsIndex = i;

										nalList.add(new NALPtr(packetData, i, nalUnitLength + nalLen));

										i = nalLen + i + nalUnitLength;

										if (i >= packetSize)
											break;
									}

									// insert an access unit delimiter when there is none
									if (aubIndex < 0)
									{
										// A synthetic delimiter: a nalUnitLength-byte size of 2
										// (only its last byte is set), type byte 9, and one
										// payload byte chosen by the frame type.
										byte[] aud = new byte[nalUnitLength + 2];
										aud[nalUnitLength - 1] = 2;
										aud[nalUnitLength + 0] = 9;
										aud[nalUnitLength + 1] = 0x30;
										if (playerFrameType == 1)
											aud[nalUnitLength + 1] = 0x10;
										else if (playerFrameType == 3)
											aud[nalUnitLength + 1] = 0x50;
										// Inserted at position 0 so it comes before every other
										// unit.
										nalList.add(0, new NALPtr(aud, 0, aud.length));
										modifiedNALs = true;
									}

									// key frames get the SPS and PPS from the codec config when missing
									if (playerFrameType == 1 && (spsIndex < 0 || ppsIndex < 0))
									{
										// The SPS is inserted at list position 1 and the PPS at
										// position 2; only the first PPS in the config is used.
										AMFPacket amfCodecConfigPacket = this.getVideoCodecConfigPacket(tc);
										if (amfCodecConfigPacket != null)
										{
											byte[] amfCodecConfig = amfCodecConfigPacket.getData();
											if (amfCodecConfig != null)
											{
												int codecConfigSize = amfCodecConfigPacket.getSize();

												if (codecConfigSize > 5)
												{
													H264CodecConfigParts h264CodecInfo = H264Utils.breakApartAVCC(amfCodecConfig, 5, codecConfigSize - 5);
													if (h264CodecInfo.sps != null && h264CodecInfo.ppss != null)
													{
														if (spsIndex < 0)
														{
															byte[] sps = h264CodecInfo.sps;
															byte[] tmp = new byte[sps.length + nalUnitLength];
															BufferUtils.intToByteArray(sps.length, tmp, 0, nalUnitLength);
															tmp[nalUnitLength] = 7;
															System.arraycopy(sps, 0, tmp, nalUnitLength, sps.length);
															modifiedNALs = true;
															nalList.add(1, new NALPtr(tmp, 0, tmp.length));
														}

														if (ppsIndex < 0)
														{
															byte[] pps = (byte[])h264CodecInfo.ppss.get(0);
															byte[] tmp = new byte[pps.length + nalUnitLength];
															BufferUtils.intToByteArray(pps.length, tmp, 0, nalUnitLength);
															tmp[nalUnitLength] = 8;
															System.arraycopy(pps, 0, tmp, nalUnitLength, pps.length);
															modifiedNALs = true;
															nalList.add(2, new NALPtr(tmp, 0, tmp.length));
														}
													}
												}
											}
										}
									}

									// The new size is the 5-byte header plus the sum of unit
									// lengths. The header is copied from the original buffer and
									// the units follow back to back.
									if (modifiedNALs)
									{
										int newSize = 5;
										for (Iterator iterator = nalList.iterator(); iterator.hasNext();)
										{
											NALPtr tmp = (NALPtr)iterator.next();
											newSize = newSize + tmp.length;
										}

										byte[] newData = new byte[newSize];
										videoPacket.setDataBuffer(newData);

										videoPacket.getSize();

										int newPos = 0;

										// tag header
										System.arraycopy(packetData, 0, newData, newPos, 5);
										newPos = newPos + 5;
										for (Iterator iterator = nalList.iterator(); iterator.hasNext();)
										{
											NALPtr tmp = (NALPtr)iterator.next();
											System.arraycopy(tmp.bytes, tmp.offset, newData, newPos, tmp.length);
											newPos = newPos + tmp.length;
										}
									}
								}

								// Runs only when SEI listeners exist. The packet gets its
								// timecodes early so listeners can see them, and changed SEI
								// messages are written back into the packet.
								if (!stream.isVideoH264SEIListenerEmpty())
								{
									long duration = (lastRecvVideoTC == -1 ? 0 : tc - lastRecvVideoTC);
									videoPacket.setTimecodes(duration, tc);
									H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(videoPacket, nalUnitLength);
									if (seiMessages != null)
									{
										stream.notifyVideoH264Packet(videoPacket, seiMessages);
										if (seiMessages.isModified())
										{
											seiMessages.injectSEIMessages(videoPacket, nalUnitLength);
										}
									}
								}
							}
							// A second byte of 0 marks a config packet: it is stored under its
							// timecode and reported as codec info. MPEG-2, WebM and MPEG-4 below
							// follow the same rule.
							if (!isCommandFrame && nalByte == 0)
							{
								addVideoCodecConfigPacket(tc, videoPacket);
								notifyCodecInfoVideo(codecNum, videoPacket);
							}
						}
						else if (codecNum == 11) // MPEG-2
						{
							if (!isCommandFrame && nalByte == 0)
							{
								addVideoCodecConfigPacket(tc, videoPacket);
								notifyCodecInfoVideo(codecNum, videoPacket);
							}
						}
						else if (codecNum == 8) // WebM
						{
							if (!isCommandFrame && nalByte == 0)
							{
								addVideoCodecConfigPacket(tc, videoPacket);
								notifyCodecInfoVideo(codecNum, videoPacket);
							}
						}
						else if (codecNum == 10) // MPEG-4
						{
							if (!isCommandFrame && nalByte == 0)
							{
								addVideoCodecConfigPacket(tc, videoPacket);
								notifyCodecInfoVideo(codecNum, videoPacket);
							}
						}
						else
						{
							// For codecs without config packets, a null entry at tc records that
							// no config applies from here on, but only when a config was set last.
							// Codec info is reported once.
							if (lastVideoCodecConfig.get() != null)
							{
								addVideoCodecConfigPacket(tc, null);
							}
							if (videoCodecInfoPending)
							{
								notifyCodecInfoVideo(codecNum, videoPacket);
								videoCodecInfoPending = false;
							}
						}
					}

					// Relative timecode to the previous accepted video packet; it is 0 for the
					// first one.
					long deltaTC = (lastRecvVideoTC == -1 ? 0 : tc - lastRecvVideoTC);

					if (addPacket)
					{
						packetSeq++;
						this.lastRecvVideoTC = tc;
						// track the highest timecode, accepting a lower one after more than 10 packets
						if (packetSeq - maxSeqRef.get() > 10 || tc > maxTimecodeRef.get())
						{
							// Example: a maximum of 5000 set at seq 100, then a packet at seq 111
							// with tc 200 gives 11 > 10, so the maximum drops to 200. This lets
							// the maximum follow timecodes that restart lower.
							maxTimecodeRef.set(tc);
							maxSeqRef.set(packetSeq);
						}

						videoPacket.setTimecodes(deltaTC, tc);

						if (timecodeDebug != null)
						{
							if (debugStreamName == null || debugStreamName.equals(stream.getName()))
							{
								long now = System.currentTimeMillis();
								if (timecodeDebug.videoCount < 30)
								{
									timecodeDebug.videoWallMs = now;
									timecodeDebug.videoTc = tc;
									timecodeDebug.videoCount++;
								}
								else
								{
									String codecStr = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0xFF, 2);
									String lenStr = StringUtils.intToStr(totalSize, 5);

									// Drift is the anchor wall time plus timecode progress since
									// the anchor, minus now. A positive value means the packet's
									// timecode is ahead of wall time.
									long diffMs = (timecodeDebug.videoWallMs + (tc - timecodeDebug.videoTc)) - now;
									String diffStr = diffMs + "";

									if (diffMs > 0)
										diffStr = " " + diffMs;

									int tcOffset = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());

									String debug = Base64.subSequence(29 + 125, "") + stream.getContextStr() + Base64.subSequence(46 - -23, "") + codecStr + JSON.replace("", 33 * 49)
											+ lenStr + Base64.subSequence(17 * 9, "") + tc + "" + tcOffset + Base64.subSequence(66 - 43, "") + deltaTC
											+ JSON.replace("", 105 + 24) + now + "" + diffStr;

									if (debugEnabled)
										WMSLoggerFactory.getLogger(null).debug(debug);
									else
										WMSLoggerFactory.getLogger(null).info(debug);
								}
							}
						}

						// With sorting on, the sorter sets order and seq at flush time; otherwise
						// the packet takes packetSeq and goes straight to pendingPackets.
						if (sortPackets)
						{
							packetSorter.addVideo(videoPacket, System.currentTimeMillis());
						}
						else
						{
							videoPacket.setSeq(packetSeq);
							pendingPackets.add(videoPacket);
						}

						if (logVideoTypes && codecNum == 7)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.subSequence(55 + 108, "") + FLVUtils.frameTypeToString(FLVUtils.getFrameType(videoPacket.getFirstByte())) + JSON.replace("", 25 * 61) + tc + "" + deltaTC);
							byte[] nalData = videoPacket.getData();
							int videoDataStart = 5;
							H264Utils.debugNALUntits(nalData, videoDataStart, nalData.length - videoDataStart);
						}

						if (FLVUtils.isVideoKeyFrame(videoPacket))
						{
							// Remembered so the next flush publishes it together with its packet.
							this.pendingKeyFrame = videoPacket;

							if (logKeyFrameTimecodes)
							{
								long absTC = videoPacket.getAbsTimecode();
								long relTC = absTC;
								if ((codecNum == 7 || codecNum == 12) && totalSize >= 5)
								{
									// add the composition time offset
									long delta = BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
									relTC = relTC + delta;
								}
								WMSLoggerFactory.getLogger(null).info(JSON.replace("", 44 - 32) + stream.getContextStr() + JSON.replace("", 326 / 63) + absTC + JSON.replace("", 389 / 108) + relTC);
							}
						}

						// Runners get the packet before the flush check, so they see it even while
						// it is not yet in the play list.
						this.newPacket(videoPacket);

						this.checkFlush(tc, false);
					}
				}
				catch (Exception e)
				{
					// Errors are logged only at debug level; the message is lost, and videoPacket
					// is still cleared below.
					WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 15 + 37) + stream.getContextStr() + JSON.replace("", 78 + 22) + e.toString());
				}
				// Cleared on both paths, so the next chunk starts a new message.
				videoPacket = null;
			}

		}
	}

	/**
	 * Builds a MediaCodecInfoAudio from a config or first packet and passes it to the stream. AAC
	 * config starts after the 2-byte audio tag header; MP3 reads a frame header from bytes 1 to 4;
	 * WebM decodes from byte 2; other ids carry only the id. Parse failures are logged, and then
	 * nothing is reported.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket codecConfig)
	{
		MediaCodecInfoAudio codecInfo = null;

		switch (codecId)
		{
			case 9: // WebM
				try
				{
					byte[] frame = codecConfig.getData();
					codecInfo = WebMUtils.webmTrackToAudioCodecConfig(frame, 2, frame.length - 2);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", -44 - -22) + stream.getContextStr() + Base64.subSequence(49 * 47, ""), e);
				}
				break;
			case 10: // AAC
				try
				{
					byte[] frame = codecConfig.getData();
					int startIndex = 2;
					AACFrame frameInfo = AACUtils.decodeAACCodecConfig(frame, startIndex);
					if (frameInfo != null)
					{
						codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(10);

						codecInfo.setAudioObjectType(frameInfo.getProfileObjectType());
						codecInfo.setAudioSamplesPerFrame(frameInfo.getSampleCount());
						codecInfo.setAudioChannels(frameInfo.getChannels());
						codecInfo.setAudioSampleFrequency(frameInfo.getSampleRate());

						byte[] codecConfigData = new byte[frame.length - startIndex];
						System.arraycopy(frame, startIndex, codecConfigData, 0, codecConfigData.length);
						codecInfo.setCodecConfig(codecConfigData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 39 * 55) + stream.getContextStr() + JSON.replace("", 63 * 21), e);
				}
				break;
			case 2: // MP3
				try
				{
					byte[] frame = codecConfig.getData();
					// Needs the tag byte plus a 4-byte header; shorter frames report nothing.
					if (frame.length > (1 + 4))
					{
						byte[] mp3Header = new byte[4];
						MP3HeaderData mp3FrameInfo = new MP3HeaderData();
						System.arraycopy(frame, 1, mp3Header, 0, mp3Header.length);

						// SYNC
						int header = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3FrameInfo);
						// When no sync is found, break leaves codecInfo null, so nothing is
						// reported.
						if (header == 0)
							break;
						MP3BufferedDecoder.decodeHeader(header, 0, mp3FrameInfo);

						int channels = 2;
						// Only mode 3 reports one channel; every other mode reports two.
						switch (mp3FrameInfo.h_mode)
						{
							case 0: // stereo
								channels = 2;
								break;
							case 1: // joint stereo
								channels = 2;
								break;
							case 2: // dual channel
								channels = 2;
								break;
							case 3: // single channel
								channels = 1;
								break;
						}

						codecInfo = new MediaCodecInfoAudio();
						codecInfo.setCodecId(2);

						codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3FrameInfo.h_layer));
						codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3FrameInfo));
						codecInfo.setAudioChannels(channels);
						codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3FrameInfo));
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(82 - 46, "") + stream.getContextStr() + Base64.subSequence(1 + 78, ""), e);
				}
				break;
			default:
				codecInfo = new MediaCodecInfoAudio();
				codecInfo.setCodecId(codecId);
				break;
		}

		if (codecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(codecInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(96 + 62, "") + stream.getContextStr() + JSON.replace("", 28 - 16), e);
			}
		}
	}

	/**
	 * Same pattern for video, with config bytes starting after the 5-byte tag header. Those bytes
	 * are copied into the info, and decode failures are logged instead of reported.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket codecConfig)
	{
		MediaCodecInfoVideo codecInfo = null;
		switch (codecId)
		{
			case 7: // H.264
				try
				{
					byte[] frame = codecConfig.getData();
					H264CodecConfigInfo codecInfoH264 = H264Utils.decodeAVCC(frame, 5);
					if (codecInfoH264 != null)
					{
						codecInfo = new MediaCodecInfoVideo();

						byte[] codecConfigData = new byte[frame.length - 5];
						System.arraycopy(frame, 5, codecConfigData, 0, codecConfigData.length);
						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(codecInfoH264.levelIDC);
						codecInfo.setVideoProfile(codecInfoH264.profileIDC);
						codecInfo.setVideoWidth(codecInfoH264.width);
						codecInfo.setVideoHeight(codecInfoH264.height);
						codecInfo.setDisplayWidth(codecInfoH264.displayWidth);
						codecInfo.setDisplayHeight(codecInfoH264.displayHeight);
						codecInfo.setFrameRate(codecInfoH264.frameRate);
						codecInfo.setCodecConfig(codecConfigData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 49 * 29) + stream.getContextStr() + JSON.replace("", 23 * 7), e);
				}
				break;
			case 11: // MPEG-2
				try
				{

					byte[] frame = codecConfig.getData();
					MPEG2CodecConfigInfo codecInfoMpeg2 = MPEG2Utils.decodeConfigBytes(frame, 5, frame.length - 5);
					if (codecInfoMpeg2 != null)
					{
						codecInfo = new MediaCodecInfoVideo();

						byte[] codecConfigData = new byte[frame.length - 5];
						System.arraycopy(frame, 5, codecConfigData, 0, codecConfigData.length);
						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(codecInfoMpeg2.level);
						codecInfo.setVideoProfile(codecInfoMpeg2.profile);
						codecInfo.setVideoWidth(codecInfoMpeg2.frameWidth);
						codecInfo.setVideoHeight(codecInfoMpeg2.frameHeight);
						codecInfo.setDisplayWidth(codecInfoMpeg2.displayWidth);
						codecInfo.setDisplayHeight(codecInfoMpeg2.displayHeight);
						codecInfo.setFrameRate(codecInfoMpeg2.frameRate);
						codecInfo.setCodecConfig(codecConfigData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(902 / 190, "") + stream.getContextStr() + JSON.replace("", 11 * 17), e);
				}
				break;
			case 10: // MPEG-4
				try
				{
					byte[] frame = codecConfig.getData();
					MPEG4CodecConfigInfo codecInfoMpeg4 = MPEG4Utils.decodeConfigBytes(frame, 5, frame.length - 5);
					if (codecInfoMpeg4 != null)
					{
						codecInfo = new MediaCodecInfoVideo();

						byte[] codecConfigData = new byte[frame.length - 5];
						System.arraycopy(frame, 5, codecConfigData, 0, codecConfigData.length);
						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(codecInfoMpeg4.level);
						codecInfo.setVideoProfile(codecInfoMpeg4.profile);
						codecInfo.setVideoWidth(codecInfoMpeg4.frameWidth);
						codecInfo.setVideoHeight(codecInfoMpeg4.frameHeight);
						codecInfo.setDisplayWidth(codecInfoMpeg4.displayWidth);
						codecInfo.setDisplayHeight(codecInfoMpeg4.displayHeight);
						codecInfo.setFrameRate(codecInfoMpeg4.frameRate);
						codecInfo.setCodecConfig(codecConfigData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 202 / 61) + stream.getContextStr() + JSON.replace("", 89 + 23), e);
				}
				break;
			case 12: // H.265
				try
				{
					byte[] frame = codecConfig.getData();
					if (H265Utils.decodeHVCC(frame, 5) != null)
					{
						codecInfo = new MediaCodecInfoVideo();

						byte[] codecConfigData = new byte[frame.length - 5];
						System.arraycopy(frame, 5, codecConfigData, 0, codecConfigData.length);
						codecInfo.setCodecId(codecId);
						codecInfo.setVideoLevel(codecInfo.getLevel());
						codecInfo.setVideoProfile(codecInfo.getProfile());
						codecInfo.setVideoWidth(codecInfo.getFrameWidth());
						codecInfo.setVideoHeight(codecInfo.getFrameHeight());
						codecInfo.setDisplayWidth(codecInfo.getDisplayWidth());
						codecInfo.setDisplayHeight(codecInfo.getDisplayHeight());
						codecInfo.setFrameRate(codecInfo.getFrameRate());
						codecInfo.setCodecConfig(codecConfigData);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(114 - 105, "") + stream.getContextStr() + Base64.subSequence(547 / 83, ""), e);
				}
				break;
			case 8: // WebM
				try
				{
					byte[] frame = codecConfig.getData();
					codecInfo = WebMUtils.webmTrackToVideoCodecConfig(frame, 5, frame.length - 5);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(5 * 41, "") + stream.getContextStr() + JSON.replace("", 54 + 73), e);
				}
				break;
			default:
				codecInfo = new MediaCodecInfoVideo();
				codecInfo.setCodecId(codecId);
				break;
		}

		if (codecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(codecInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.replace("", 490 / 86) + stream.getContextStr() + JSON.replace("", 25 * 39), e);
			}
		}
	}

	/**
	 * Discards a half-assembled data message with a warning, so the next chunk starts a new
	 * message.
	 */
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 41 * 49) + stream.getContextStr() + Base64.subSequence(446 / 97, ""));
			dataPacket = null;
		}
	}

	/**
	 * Assembles a data message and then checks it for metadata. A leading 0x00 byte is skipped and
	 * the rest is parsed as an AMF list. A metadata object is merged with the previous one and
	 * republished as a type 18 packet. The original packet is still queued and forwarded, unless
	 * it was the wrapped form and forwarding of that form is off.
	 */
	public void addDataData(byte[] data, int offset, int size, int totalSize, long tc)
	{
		boolean checkLicense = false;
		synchronized (licenseLock)
		{
			if (licenseChecked)
			{
				checkLicense = true;
				licenseChecked = false;
			}
		}

		if (checkLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int addTransFlag = 0;
			if (stream.isTranscodeResult())
			{
				byte[] lsnBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] lbSignature = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(lsnBytes) + Base64.subSequence(1197 / 214, "")).getBytes();
				int tss = 0x7FFFFFFF;
				for (int i = 0; i < lbSignature.length; i++)
					tss = (tss + (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ lbSignature[i];
				tss = tss & 0x7FFFFFFF;
				if (tss == ((MediaStream)stream).getTss())
					addTransFlag = 8;
			}

			licenseHolder = stream.getStreams().addLicense(stream, addTransFlag);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.subSequence(22 + 52, ""), appInstance.getContextStr() + "" + stream.getName()));
			}
		}

		// Same one-time license gate as addVideoData.
		if (licenseHolder == null || licenseHolder.isValid())
		{

			ensureDataPacket(totalSize);
			int state = dataPacket.addData(data, offset, size);
			if (state == 0)
			// message is ready
			{
				if (logPackets)
				{
					WMSLoggerFactory.getLogger(null).info(Base64.subSequence(87 - 62, "") + stream.getContextStr() + JSON.replace("", 59 * 5) + tc + Base64.subSequence(113 - 37, "") + dataPacket.getSize());
				}

				boolean metaDataRecv = false;
				boolean invokeMethod = true;
				try
				{
					byte[] dataBuffer = dataPacket.getData();
					if (dataBuffer != null && dataBuffer.length > 0)
					{
						int dataIndex = 0;
						if (dataBuffer[dataIndex] == 0x00)
							dataIndex++;
						AMFDataList recvDataList = new AMFDataList(dataBuffer, dataIndex, dataBuffer.length - dataIndex);
						// 2 is the AMF string type
						if (recvDataList.size() > 1 && recvDataList.get(0).getType() == 2)
						{
							// The first string names the call. When it matches the wrapping call,
							// metaDataRecv is set and the real name is read from the next item.
							String methodName = recvDataList.getString(0);
							boolean mergeMetaData = stream.isMergeOnMetadata();
							int fidx = 0;
							if (methodName.equals(JSON.replace("", 37 - 10)))
							{
								metaDataRecv = true;
								fidx++;
							}

							// In the wrapping form, merging is forced and the wrapper name is
							// removed, so the object sits at index 1 in both forms.
							if (recvDataList.size() > 1 && recvDataList.get(fidx).getType() == 2 && recvDataList.getString(fidx).equalsIgnoreCase(Base64.subSequence(49 * 13, "")))
							{
								if (metaDataRecv)
								{
									if (!forwardSetDataFrame)
									{
										invokeMethod = false;
									}
									mergeMetaData = true;
									recvDataList.remove(0);
								}
								// 3 is an AMF object, 8 an AMF ECMA array
								int datatype = recvDataList.get(1).getType();
								if (datatype == 3 || datatype == 8)
								{
									AMFDataObj mdObj = new AMFDataObj();
									// copy the previous metadata first when merging
									if (mergeMetaData)
									{
										// Keys from the previous merged packet are copied first
										// and the new keys overwrite them. Example: previous
										// {width:640, fps:30} plus new {width:1280} gives
										// {width:1280, fps:30}.
										AMFPacket prevMetaDataPacket = metadataPacketRef.get();
										if (prevMetaDataPacket != null)
										{
											AMFDataList dataList = null;
											try
											{
												// A previous packet that fails to parse is skipped,
												// and only the new keys are used.
												dataList = new AMFDataList(prevMetaDataPacket.getData());
											}
											catch (Exception e)
											{
											}
											if (dataList != null && dataList.size() > 1)
											{
												int dt = dataList.get(1).getType();
												if (dt == 3)
												{
													AMFDataObj dataObj = (AMFDataObj)dataList.get(1);
													List keys = dataObj.getKeys();
													for (Iterator iterator = keys.iterator(); iterator.hasNext();)
													{
														String key = (String)iterator.next();
														mdObj.put(key, dataObj.get(key));
													}
												}
												else if (dt == 8)
												{
													AMFDataMixedArray dataObj = (AMFDataMixedArray)dataList.get(1);
													List keys = dataObj.getKeys();
													for (Iterator iterator = keys.iterator(); iterator.hasNext();)
													{
														String key = (String)iterator.next();
														mdObj.put(key, dataObj.get(key));
													}
												}
											}
										}
									}

									if (datatype == 3)
									{
										AMFDataObj dataObj = (AMFDataObj)recvDataList.get(1);
										List keys = dataObj.getKeys();
										for (Iterator iterator = keys.iterator(); iterator.hasNext();)
										{
											String key = (String)iterator.next();
											mdObj.put(key, dataObj.get(key));
										}
									}
									else if (datatype == 8)
									{
										AMFDataMixedArray dataObj = (AMFDataMixedArray)recvDataList.get(1);
										List keys = dataObj.getKeys();
										for (Iterator iterator = keys.iterator(); iterator.hasNext();)
										{
											String key = (String)iterator.next();
											mdObj.put(key, dataObj.get(key));
										}
									}

									AMFDataList newDataList = new AMFDataList();
									newDataList.add(new AMFDataItem(Base64.subSequence(51 * 55, "")));
									newDataList.add(mdObj);

									byte[] newData = newDataList.serialize();
									// 18 is the data packet type
									AMFPacket metaDataPacket = new AMFPacket(18, 0, newData.length);
									metaDataPacket.addData(newData, 0, newData.length);

									// Listeners get the merged packet first, then the transcoders.
									// It then becomes the packet that onStreamStart hands to new
									// players.
									stream.notifyActionOnMetaData(metaDataPacket);
									newOnMetadata(metaDataPacket, tc, metaDataRecv);
									metadataPacketRef.set(metaDataPacket);

									if (logPackets)
										WMSLoggerFactory.getLogger(null).info(Base64.subSequence(9 * 35, "") + stream.getContextStr() + Base64.subSequence(47 * 7, "") + tc + Base64.subSequence(76 + 56, "") + dataPacket.getSize());

									// Replaces the data packet's payload with the merged form and
									// forwards it, even when the wrapped form would otherwise be
									// held back.
									if (replaceMetadataData)
									{
										dataPacket.setDataBuffer(newData);
										invokeMethod = true;
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// A malformed payload only logs a warning; the packet is still queued below.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.replace("", 57 - 49), e);
				}

				try
				{
					long datarelTC = (lastRecvDataTC == -1 ? 0 : tc - lastRecvDataTC);

					if (timecodeDebug != null)
					{
						if (debugStreamName == null || debugStreamName.equals(stream.getName()))
						{
							long now = System.currentTimeMillis();
							if (timecodeDebug.dataCount < 30)
							{
								timecodeDebug.dataWallMs = now;
								timecodeDebug.dataTc = tc;
								timecodeDebug.dataCount++;
							}
							else
							{
								String codecStr = StringUtils.intToHexStr(dataPacket.getFirstByte() & 0xFF, 2);
								String lenStr = StringUtils.intToStr(totalSize, 5);

								long diffMs = (timecodeDebug.dataWallMs + (tc - timecodeDebug.dataTc)) - now;
								String diffStr = diffMs + "";

								if (diffMs > 0)
									diffStr = " " + diffMs;

								String debug = JSON.replace("", -46 - 34) + stream.getContextStr() + JSON.replace("", -50 - 14) + codecStr + Base64.subSequence(1213 / 180, "") + lenStr + Base64.subSequence(5 * 23, "") + tc + "" + datarelTC + Base64.subSequence(7 - -24, "") + now
										+ "" + diffStr;

								if (debugEnabled)
									WMSLoggerFactory.getLogger(null).debug(debug);
								else
									WMSLoggerFactory.getLogger(null).info(debug);
							}
						}
					}

					// Data packets always force a flush, so they reach the play list without
					// waiting for the interval. Unlike audio and video, they do not move
					// maxTimecodeRef.
					if (invokeMethod)
					{
						if (logPackets)
							WMSLoggerFactory.getLogger(null).info(Base64.subSequence(104 - 62, "") + stream.getContextStr() + JSON.replace("", -6 + 73) + datarelTC + "" + tc + Base64.subSequence(94 - 76, "") + dataPacket.getSize());

						lastRecvDataTC = tc;
						packetSeq++;
						dataPacket.setTimecodes(datarelTC, tc);

						if (sortPackets)
						{
							packetSorter.addData(dataPacket, System.currentTimeMillis());
						}
						else
						{
							dataPacket.setSeq(packetSeq);
							pendingPackets.add(dataPacket);
						}

						this.newPacket(dataPacket);
						this.checkFlush(tc, true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 21 * 59) + stream.getContextStr() + Base64.subSequence(35 * 47, "") + e.toString());
				}
				dataPacket = null;
			}
		}
	}

	public boolean isAAC(int frameType)
	{
		// True when the tag byte's upper nibble is 10, for example 0xAF.
		return (frameType & 0xF0) == 0xA0;
	}

	public boolean isH264(int frameType)
	{
		// True when the tag byte's lower nibble is 7, for example 0x17 or 0x27.
		return (frameType & 0xF) == 7;
	}

	/**
	 * Discards a half-assembled audio message with a warning, so the next chunk starts a new
	 * message.
	 */
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 53 * 61) + stream.getContextStr() + Base64.subSequence(17 * 31, ""));
			audioPacket = null;
		}
	}

	/**
	 * Same chunking and license gate as addVideoData. The codec id is the tag byte's upper nibble.
	 * For AAC (10) and WebM (9), a second byte of 0 marks a config packet, which is stored under
	 * its timecode and reported. There is no command-frame filter, so every completed audio
	 * message is queued and forwarded.
	 */
	public void addAudioData(byte[] data, int offset, int size, int totalSize, long tc)
	{
		boolean checkLicense = false;
		synchronized (licenseLock)
		{
			if (licenseChecked)
			{
				checkLicense = true;
				licenseChecked = false;
			}
		}

		if (checkLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int addTransFlag = 0;
			if (stream.isTranscodeResult())
			{
				byte[] lsnBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				byte[] lbSignature = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(lsnBytes) + Base64.subSequence(26 - 21, "")).getBytes();
				int tss = 0x7FFFFFFF;
				for (int i = 0; i < lbSignature.length; i++)
					tss = (tss + (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ lbSignature[i];
				tss = tss & 0x7FFFFFFF;
				if (tss == ((MediaStream)stream).getTss())
					addTransFlag = 8;
			}

			licenseHolder = stream.getStreams().addLicense(stream, addTransFlag);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.subSequence(25 + 7, ""), appInstance.getContextStr() + "" + stream.getName()));
			}
		}

		if (licenseHolder == null || licenseHolder.isValid())
		{

			ensureAudioPacket(totalSize);
			int state = audioPacket.addData(data, offset, size);
			if (state == 0)
			// message is ready
			{
				try
				{
					tc = tc + audioTcOffset;

					int codecNum = -1;
					boolean isCodecConfig = false;
					int nalByte = 0;
					if (totalSize >= 1)
					{
						codecNum = (audioPacket.getFirstByte() >> 4) & 0x0F;
					}
					if (totalSize >= 2)
					{
						nalByte = audioPacket.getSecondByte();
						isCodecConfig = (nalByte == 0x00);
					}
					if (codecNum != -1)
					{
						synchronized (audioCodecConfigs)
						{
							this.audioCodecId = codecNum;
						}
					}

					if (totalSize >= 2 && codecNum != -1)
					{
						if (codecNum == 10) // AAC
						{
							if (isCodecConfig)
							{
								synchronized (audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(tc), audioPacket);
									lastAudioCodecConfig.set(audioPacket);
									audioCodecConfigCount = audioCodecConfigs.size();
								}
								notifyCodecInfoAudio(codecNum, audioPacket);
								audioCodecConfigPending = false;
							}
						}
						else if (codecNum == 9) // WebM
						{
							if (isCodecConfig)
							{
								synchronized (audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(tc), audioPacket);
									lastAudioCodecConfig.set(audioPacket);
									audioCodecConfigCount = audioCodecConfigs.size();
								}
								notifyCodecInfoAudio(codecNum, audioPacket);
								audioCodecConfigPending = false;
							}
						}
						else
						{
							// For codecs without config packets, a null marker at tc ends the
							// previous config, but only when a config was set last. Codec info is
							// reported once.
							if (lastAudioCodecConfig.get() != null)
							{
								synchronized (audioCodecConfigs)
								{
									audioCodecConfigs.put(new Long(tc), null);
									lastAudioCodecConfig.set(null);
									audioCodecConfigCount = audioCodecConfigs.size();
								}
							}
							if (audioCodecConfigPending)
							{
								notifyCodecInfoAudio(codecNum, audioPacket);
								audioCodecConfigPending = false;
							}
						}
					}

					// Relative timecode to the previous audio packet; it is 0 for the first one.
					long relTC = (lastRecvAudioTC == -1 ? 0 : tc - lastRecvAudioTC);

					packetSeq++;
					lastRecvAudioTC = tc;
					// track the highest timecode, accepting a lower one after more than 10 packets
					if (packetSeq - maxSeqRef.get() > 10 || tc > maxTimecodeRef.get())
					{
						maxTimecodeRef.set(tc);
						maxSeqRef.set(packetSeq);
					}

					audioPacket.setTimecodes(relTC, tc);

					if (timecodeDebug != null)
					{
						if (debugStreamName == null || debugStreamName.equals(stream.getName()))
						{
							long now = System.currentTimeMillis();
							if (timecodeDebug.audioCount < 30)
							{
								timecodeDebug.audioWallMs = now;
								timecodeDebug.audioTc = tc;
								timecodeDebug.audioCount++;
							}
							else
							{
								String codecStr = StringUtils.intToHexStr(audioPacket.getFirstByte() & 0xFF, 2);
								String lenStr = StringUtils.intToStr(totalSize, 5);

								long diffMs = (timecodeDebug.audioWallMs + (tc - timecodeDebug.audioTc)) - now;
								String diffStr = diffMs + "";

								if (diffMs > 0)
									diffStr = " " + diffMs;

								String debug = JSON.replace("", -3 - -51) + stream.getContextStr() + JSON.replace("", 45 + 31) + codecStr + JSON.replace("", 11 * 31) + lenStr + JSON.replace("", 15 * 9) + tc + "" + relTC + Base64.subSequence(4 - -9, "") + now + ""
										+ diffStr;

								if (debugEnabled)
									WMSLoggerFactory.getLogger(null).debug(debug);
								else
									WMSLoggerFactory.getLogger(null).info(debug);
							}
						}
					}

					if (sortPackets)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(packetSeq);
						pendingPackets.add(audioPacket);
					}

					this.newPacket(audioPacket);

					this.checkFlush(tc, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(47 * 11, "") + stream.getContextStr() + JSON.replace("", 906 / 241) + e.toString());
				}
				audioPacket = null;
			}

		}

	}

	/**
	 * These getters read the currently published list, so they reflect the last flush, not packets
	 * still pending.
	 */
	public int getPacketCount()
	{
		return packetListRef.get().size();
	}

	/**
	 * Returns -1 when the published list is empty.
	 */
	public long getLastPacketTC()
	{
		long tc = -1;
		List pl = packetListRef.get();
		int plsize = pl.size();
		if (plsize > 0)
		{
			AMFPacket packet = (AMFPacket)pl.get(plsize - 1);
			tc = packet.getAbsTimecode();
		}
		return tc;
	}

	public long getFirstPacketTC()
	{
		long tc = -1;
		List pl = packetListRef.get();
		if (pl.size() > 0)
		{
			AMFPacket packet = (AMFPacket)pl.get(0);
			tc = packet.getAbsTimecode();
		}
		return tc;
	}

	public AMFPacket getLastPacket()
	{
		AMFPacket packet = null;
		List pl = packetListRef.get();
		int plsize = pl.size();
		if (plsize > 0)
			packet = (AMFPacket)pl.get(plsize - 1);

		return packet;
	}

	/**
	 * Also records the flush-time timecodes as sent, so each call updates what the getLastSent*
	 * getters return.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;

		return packetListRef.get();
	}

	/**
	 * Builds a new list from the published one plus the new packets, trims it and publishes it
	 * with one reference swap. With sorting on, packets come from the sorter and get playSeq;
	 * otherwise pendingPackets are moved over. The pending key frame moves to lastKeyFrameRef
	 * here.
	 */
	private final void flushPackets(long tc, boolean force, long now)
	{
		List oldPacketList = packetListRef.get();
		List packetList = new ArrayList();
		packetList.addAll(oldPacketList);

		int pendingPktCnt = 0;

		if (sortPackets)
		{
			List pkts = packetSorter.getPackets(now, sortBufferSize);

			AMFPacket keyFrame = null;

			for (Iterator iterator = pkts.iterator(); iterator.hasNext();)
			{
				AMFPacket packet = (AMFPacket)iterator.next();
				playSeq++;
				packet.setSeq(playSeq);
				// If a batch holds several key frames, the last one wins.
				if (FLVUtils.isVideoKeyFrame(packet))
					keyFrame = packet;

				packetList.add(packet);
				pendingPktCnt++;
			}
			if (keyFrame != null)
				this.lastKeyFrameRef.set(keyFrame);
		}
		else
		{
			packetList.addAll(pendingPackets);
			pendingPktCnt = pendingPackets.size();
			pendingPackets.clear();
			if (this.pendingKeyFrame != null)
			{
				this.lastKeyFrameRef.set(this.pendingKeyFrame);
				this.pendingKeyFrame = null;
			}
		}

		this.trim(packetList);

		int size = packetList.size();

		// The flushed timecodes are snapshotted before the list is published, and getPlayPackets
		// copies them into lastSent*.
		lastFlushAudioTC = lastRecvAudioTC;
		lastFlushVideoTC = lastRecvVideoTC;
		lastFlushDataTC = lastRecvDataTC;

		this.packetListRef.set(packetList);

		if (threadedNotifyEnabled)
			this.queueThreadedNotify();

		// timecodeOffset is the wall time elapsed since the base minus the timecode progress since
		// the base. Example: base set at now 10000 with maxTimecode 0; at now 12000 with
		// maxTimecode 1900 the offset is 2000 - 1900 = 100. The first flush after a reset sets the
		// base and yields 0.
		long maxTC = 0;
		if (this.baseTimecode == -1)
		{
			this.baseTimecode = now;
			this.baseMaxTimecode = this.maxTimecode;
		}
		else
		{
			long diffInterval = this.maxTimecode - this.baseMaxTimecode;
			maxTC = (now - this.baseTimecode) - diffInterval;
		}

		this.timecodeOffset = maxTC;

		if (timecodeDebug != null)
		{
			if (debugStreamName == null || debugStreamName.equals(stream.getName()))
			{

				long lastSeq = 0;
				int psize = packetList.size();

				if (packetList.size() > 0)
				{
					AMFPacket lp = (AMFPacket)packetList.get(psize - 1);
					lastSeq = lp.getSeq();
				}

				long diffTc = 0;
				if (timecodeDebug.lastSeqTc >= 0)
					diffTc = now - timecodeDebug.lastSeqTc;
				timecodeDebug.lastSeqTc = now;

				String dbgMsg = Base64.subSequence(19 + 51, "") + stream.getContextStr() + Base64.subSequence(70 + 100, "") + threadedNotifyEnabled + JSON.replace("", 46 + 41) + pendingPktCnt + JSON.replace("", 4 - -28) + size + JSON.replace("", 27 * 3) + maxTC
						+ Base64.subSequence(313 / 84, "") + now + "" + diffTc + Base64.subSequence(59 * 55, "") + lastSeq;

				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(dbgMsg);
				else
					WMSLoggerFactory.getLogger(null).info(dbgMsg);
			}
		}

	}

	/**
	 * Forces a flush only when unsorted pending packets exist; packets waiting in the sorter do
	 * not trigger it.
	 */
	public void flush()
	{
		int pendingPktCnt = pendingPackets.size();
		if (pendingPktCnt > 0)
		{
			checkFlush(0, true);
		}
	}

	/**
	 * Decides and performs a flush under timeLock. Unforced calls raise maxTimecode and flush once
	 * either the highest timecode or wall time has moved flushIntervalMs past the last flush.
	 * Example with 50 ms: last flush at tc 1000 and wall 5000; a packet at tc 1030 and wall 5020
	 * waits, while one at tc 1050 flushes. Forced calls flush without touching these markers.
	 */
	private final void checkFlush(long tc, boolean force)
	{
		long now = System.currentTimeMillis();

		synchronized (timeLock)
		{
			boolean doFlush = force;
			if (!doFlush)
			{
				maxTimecode = (tc > maxTimecode) ? tc : maxTimecode;
				// The first call seeds both markers with current values, so with a positive
				// interval it never flushes on its own.
				lastFlushTimecode = lastFlushTimecode == -1 ? maxTimecode : lastFlushTimecode;

				lastTimeMs = now;
				lastFlushTimeMs = lastFlushTimeMs == -1 ? lastTimeMs : lastFlushTimeMs;

				doFlush = (maxTimecode >= (lastFlushTimecode + flushIntervalMs)) || (lastTimeMs >= (lastFlushTimeMs + flushIntervalMs));

				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 7 + 38) + stream.getContextStr() + Base64.subSequence(28 + 6, "") + doFlush + "" + threadedNotifyEnabled + "" + flushIntervalMs + Base64.subSequence(124 + 5, "") + maxTimecode + "" + (lastFlushTimecode + flushIntervalMs) + Base64.subSequence(-32 - -48, "") + lastTimeMs + ""
							+ (lastFlushTimeMs + flushIntervalMs));

				if (doFlush)
				{
					lastFlushTimecode = maxTimecode;
					lastFlushTimeMs = lastTimeMs;
				}
			}

			if (doFlush)
				this.flushPackets(tc, force, now);
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrameRef.get();
	}

	public void trim()
	{
	}

	/**
	 * Trims the passed list in place: first by latency from the head, then by a deeper scan and a
	 * packet cap when head trims keep removing nothing. Afterwards it prunes the codec config
	 * maps.
	 */
	public void trim(List<AMFPacket> packetList)
	{
		int size = packetList.size();
		if (size != 0)
		{
			AMFPacket aPacket = null;
			// Example: with maxLatency 8000 and the last packet at 20000 this is 12000. Head
			// packets below 12000 are removed until the first one at or above it.
			long expectedTC = packetList.get(size - 1).getAbsTimecode() - maxLatency;

			int trimCount = 0;
			while (size > 0)
			{
				aPacket = packetList.get(0);
				if (aPacket.getAbsTimecode() < expectedTC)
				{
					packetList.remove(0);
					aPacket = null;
					--size;
					trimCount++;
					continue;
				}
				break;
			}

			// A trim that removed nothing counts as unstable; one that removed something resets
			// the count and sets trimmed.
			if (trimCount == 0)
				unstableTrimCount++;
			else
			{
				unstableTrimCount = 0;
				trimmed = true;
			}

			// After three non-trimming flushes in a row, older packets behind a newer head are
			// handled. Scanning back from the end finds the last packet below expectedTC, and it
			// and everything before it are removed. The list is then capped at maxPacketsPerSecond
			// * maxLatency / 1000 packets, which is 1600 with the defaults.
			if (unstableTrimCount >= 3)
			{
				if (size > 0)
				{
					// find the last packet from the end that is older than the expected timecode
					int i = (size - 1);
					for (; i >= 0; i--)
					{
						if (packetList.get(i).getAbsTimecode() >= expectedTC)
							continue;
						else
							break;
					}

					int removedCount = 0;
					for (int n = 0; n <= i; n++)
					{
						packetList.remove(0);
						--size;
						removedCount++;
					}

					if (maxPacketsPerSecond > 0)
					{
						int maxPkts = ((maxPacketsPerSecond * maxLatency) / 1000);
						if (size > maxPkts)
						{
							while (size > maxPkts)
							{
								packetList.remove(0);
								--size;
								removedCount++;
							}
						}
					}

					unstableTrimCount = 0;
				}
			}

			// With more than 10 stored configs, counts the configs keyed before the list's first
			// packet and removes all but 2 of them from the oldest end. Example: 12 configs with 8
			// older than the head removes 6, leaving 6.
			if (audioCodecConfigCount > 10)
			{
				// trim off the excess packets
				try
				{
					if (packetList.size() > 0)
					{
						int removeCount = 0;
						long expAudioConfigTC = packetList.get(0).getAbsTimecode();
						synchronized (audioCodecConfigs)
						{
							for (Iterator iterator = audioCodecConfigs.keySet().iterator(); iterator.hasNext();)
							{
								Long tc = (Long)iterator.next();
								if (tc < expAudioConfigTC)
									removeCount++;
								else
									break;
							}
							removeCount = removeCount - 2;

							for (int i = 0; i < removeCount; i++)
							{
								Long key = audioCodecConfigs.firstKey();
								audioCodecConfigs.remove(key);

								if (audioCodecConfigs.size() <= 0)
									break;
							}
							audioCodecConfigCount = audioCodecConfigs.size();
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.replace("", 11 * 39), e);
				}
			}
			// Same pruning for video configs. The two newest configs older than the head are kept,
			// so a lookup at the head's timecode still finds an earlier config.
			if (videoCodecConfigCount > 10)
			{
				// trim off the excess packets
				try
				{
					if (packetList.size() > 0)
					{
						int removeCount = 0;
						long expVideoConfigTC = packetList.get(0).getAbsTimecode();
						synchronized (videoCodecConfigs)
						{
							for (Iterator iterator = videoCodecConfigs.keySet().iterator(); iterator.hasNext();)
							{
								Long tc = (Long)iterator.next();
								if (tc < expVideoConfigTC)
									removeCount++;
								else
									break;
							}
							removeCount = removeCount - 2;

							for (int i = 0; i < removeCount; i++)
							{
								Long key = videoCodecConfigs.firstKey();
								videoCodecConfigs.remove(key);

								if (videoCodecConfigs.size() <= 0)
									break;
							}
							videoCodecConfigCount = videoCodecConfigs.size();
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(27 * 17, ""), e);
				}
			}
		}
	}

	public int getMaximumLiveLatency()
	{
		return maxLatency;
	}

	/**
	 * Takes effect at the next flush's trim, and also changes the packet cap computed there.
	 */
	public void setMaximumLiveLatency(int maxLatency)
	{
		this.maxLatency = maxLatency;
	}

	public int getSrc()
	{
		return src;
	}

	/**
	 * Used as the src of packets created after this call; a message already being assembled keeps
	 * its value.
	 */
	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Lets only one transcoder shutdown through per load: getAndSet(false) succeeds once, and
	 * initPacketizers sets the flag back to true after loading transcoders.
	 */
	private AtomicBoolean shutdownFlag = new AtomicBoolean(true);

	// This forwards the call to the transcoder and dvr items so they can be stopped
	public void shutdown()
	{
		// While calls are delayed, shutdownFlag allows at most one queued shutdown. Otherwise the
		// transcoder runner is shut down once per load and the DVR runner is closed; packetizers
		// are not touched.
		boolean invokedMethods = true;

		if (this.delayActive)
		{
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(22 + 107, "") + stream.getContextStr() + Base64.subSequence(45 * 43, ""));
				}
				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				this.delayActive = false;
			}
			else
			{
				if (shutdownFlag.getAndSet(false))
				{
					addDelayedCall(new PacketizerDelayHolder(CPTT_SHUTDOWN));
				}
				invokedMethods = false;
			}
		}

		if (invokedMethods)
		{
			if (transcoderRunner != null && shutdownFlag.getAndSet(false))
				transcoderRunner.shutdown();

			if (dvrRunner != null)
				dvrRunner.close();
		}
	}

	// This forwards the call to the transcoder so it can be stopped
	public void close()
	{
		// Forwards close to the transcoder runner, through the delay queue if needed. For a
		// transcoder referrer it also shuts the runner down once and sets needInit, so transcoders
		// load again on the next runner call. The receiver's own buffers are then flushed and
		// reset whatever the delay state.
		boolean invokedMethods = true;

		if (this.delayActive)
		{
			if (stream.getName().length() > 0 || delayedCalls.size() > 100)
			{
				if (delayedCalls.size() > 100)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 29 - 13) + stream.getContextStr() + Base64.subSequence(101 + 75, ""));
				}
				if (delayedCalls.size() > 0)
				{
					initPacketizers();
					flushDelayedCalls();
				}
				this.delayActive = false;
			}
			else
			{
				addDelayedCall(new PacketizerDelayHolder(CPTT_CLOSE));
				if (transcodedReferrer)
				{
					if (shutdownFlag.getAndSet(false))
					{
						addDelayedCall(new PacketizerDelayHolder(CPTT_SHUTDOWN));
						this.needInit = true;
					}
				}
				invokedMethods = false;
			}
		}

		if (invokedMethods)
		{
			if (transcoderRunner != null)
			{
				transcoderRunner.close();

				// if it's a referrer stream the object is closed and shutdown
				if (transcodedReferrer)
				{
					if (shutdownFlag.getAndSet(false))
					{
						transcoderRunner.shutdown();
						this.needInit = true;
					}
				}
			}
		}

		// need to clear the packets so the buffer refs are dropped
		checkFlush(0, true);
		// The forced flush above publishes any pending packets, and this line then drops the whole
		// list, so readers stop seeing old packets.
		packetListRef.set(new ArrayList());
		spareListRef.set(new ArrayList());
		this.lastKeyFrameRef.set(null);
		this.metadataPacketRef.set(null);
		this.videoCodecConfigs.clear();
		this.videoCodecConfigCount = 0;
		this.lastVideoCodecConfig.set(null);
		this.audioCodecConfigs.clear();
		this.audioCodecConfigCount = 0;
		this.lastAudioCodecConfig.set(null);

		this.pendingKeyFrame = null;
		this.pendingPackets.clear();
		// Unlike resetTimecodes, close restarts both sequences at 0.
		this.packetSeq = 0;
		this.playSeq = 0;

		this.lastRecvAudioTC = -1;
		this.lastRecvVideoTC = -1;
		this.lastRecvDataTC = -1;

		this.lastSentAudioTC = -1;
		this.lastSentVideoTC = -1;
		this.lastSentDataTC = -1;

		this.lastFlushAudioTC = -1;
		this.lastFlushVideoTC = -1;
		this.lastFlushDataTC = -1;

		this.sawFrameZero = false;
		this.sawFrameOne = false;

		this.baseMaxTimecode = -1;
		this.baseTimecode = -1;
		this.lastFlushTime = -1;
		this.lastNotifyTimeMs = -1;
		this.maxTimecode = -1;
		this.lastFlushTimecode = -1;

		this.timecodeOffset = 0;
		this.maxTimecodeRef.set(-1);
		this.maxSeqRef.set(-1);

		this.unstableTrimCount = 0;
		this.trimmed = false;

		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}

	public long getMaxTimecode()
	{
		return maxTimecodeRef.get();
	}

	/**
	 * Value computed at the last flush; see flushPackets.
	 */
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	/**
	 * Publishes the largest received timecode of any type, at least 0, as a global log value, but
	 * only when a global log value is not already set.
	 */
	public void updateLoggingValues()
	{
		long tc = Math.max(lastRecvAudioTC, Math.max(lastRecvVideoTC, lastRecvDataTC));
		if (tc < 0)
			tc = 0;

		if (WMSLoggerFactory.isGlobalLogValueSet(Base64.subSequence(65 + 34, "")) == false)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-52 - -54, ""), new Long(tc));
		}
	}

	public long getLastReceivedAudioTC()
	{
		return lastRecvAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastRecvVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastRecvDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}

	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}

	/**
	 * Returns the wall-clock time of the last unforced flush, not a timecode.
	 */
	public long getLastFlushRTTimecode()
	{
		return lastFlushTimeMs;
	}

	public long getLastFlushTime()
	{
		return lastFlushTime;
	}

	/**
	 * Returns the config in force at tc: the entry at exactly tc, else the closest earlier one,
	 * else the earliest stored. Example with keys 1000 and 5000: tc 5000 gives 5000, tc 3000 gives
	 * 1000, and tc 500 gives 1000. Returns null when a null marker applies or nothing is stored.
	 */
	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		AMFPacket configPacket = null;
		Long ltc = new Long(tc);
		synchronized (audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
				SortedMap m;
				m = audioCodecConfigs.tailMap(ltc);
				if (m.size() > 0 && ((Long)m.firstKey()).longValue() == tc)
				{
					// found exact match
					configPacket = (AMFPacket)m.get(m.firstKey());
				}
				else
				{
					m = audioCodecConfigs.headMap(ltc);
					if (m.size() > 0)
					{
						// closest earlier timecode
						configPacket = (AMFPacket)m.get(m.lastKey());
					}
					else
					{
						configPacket = (AMFPacket)audioCodecConfigs.get(audioCodecConfigs.firstKey());
					}
				}
				m = null;
			}
		}
		return configPacket;
	}

	/**
	 * An entry at the same timecode is replaced. The count tracks the map size for trim's pruning
	 * threshold.
	 */
	public void addAudioCodecConfigPacket(long tc, AMFPacket codecConfig)
	{
		synchronized (audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(tc), codecConfig);
			lastAudioCodecConfig.set(codecConfig);
			audioCodecConfigCount = audioCodecConfigs.size();
		}
	}

	/**
	 * Reads the prefix length from the H.264 or H.265 config in force at tc. It falls back to 4
	 * when there is no config, the config is 5 bytes or shorter, or it does not decode.
	 */
	public int getNALUnitSizeLength(long tc, int videoCodecId)
	{
		int nalUnitLength = 4;
		AMFPacket videoCodecConfigPacket = getVideoCodecConfigPacket(tc);
		if (videoCodecConfigPacket != null)
		{
			byte[] codecConfigBytes = videoCodecConfigPacket.getData();
			int codecConfigSize = videoCodecConfigPacket.getSize();

			if (codecConfigBytes != null && codecConfigSize > 5)
			{
				if (videoCodecId == 7) // H.264
				{
					H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(codecConfigBytes, 5);
					if (codecInfo != null)
						nalUnitLength = codecInfo.getNALUnitLen();
				}
				else if (videoCodecId == 12) // H.265
				{
					H265CodecConfigInfo codecInfo = H265Utils.decodeHVCC(codecConfigBytes, 5, codecConfigBytes.length - 5);
					if (codecInfo != null)
						nalUnitLength = codecInfo.getNALUnitLen();
				}
			}
		}
		return nalUnitLength;
	}

	/**
	 * Same lookup rule as getAudioCodecConfigPacket, over the video config map.
	 */
	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		AMFPacket configPacket = null;
		Long ltc = new Long(tc);
		synchronized (videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				SortedMap m;
				m = videoCodecConfigs.tailMap(ltc);
				if (m.size() > 0 && ((Long)m.firstKey()).longValue() == tc)
				{
					// found exact match
					configPacket = (AMFPacket)m.get(m.firstKey());
				}
				else
				{
					m = videoCodecConfigs.headMap(ltc);
					if (m.size() > 0)
					{
						// closest earlier timecode
						configPacket = (AMFPacket)m.get(m.lastKey());
					}
					else
					{
						configPacket = (AMFPacket)videoCodecConfigs.get(videoCodecConfigs.firstKey());
					}
				}
				m = null;
			}
		}
		return configPacket;
	}

	/**
	 * An entry at the same timecode is replaced; a null codecConfig marks the point from which no
	 * config applies.
	 */
	public void addVideoCodecConfigPacket(long tc, AMFPacket codecConfig)
	{
		synchronized (videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(tc), codecConfig);
			lastVideoCodecConfig.set(codecConfig);
			videoCodecConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Adds the latest merged metadata packet to the caller's list so a new player receives it.
	 * Nothing is added when no metadata has arrived since the last reset or close.
	 */
	public void onStreamStart(List packetList, long timecode)
	{
		AMFPacket metaDataPacket = metadataPacketRef.get();
		if (metaDataPacket != null)
		{
			packetList.add(metaDataPacket);
		}
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String ext)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), ext, false);
	}

	public int getVideoCodecId()
	{
		synchronized (videoCodecConfigs)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized (audioCodecConfigs)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int codecId)
	{
		synchronized (audioCodecConfigs)
		{
			this.videoCodecId = codecId;
		}
	}

	public void setAudioCodecId(int codecId)
	{
		synchronized (audioCodecConfigs)
		{
			this.audioCodecId = codecId;
		}
	}

	/**
	 * Returns true only when, for each enabled type, the codec id is known, a config is stored if
	 * the codec needs one (AAC, H.264, H.265), and the published list holds a non-config packet of
	 * that type. The scan walks back from the newest packet and stops once both kinds are found.
	 * Calling getPlayPackets here also updates lastSent*.
	 */
	public boolean isPublishStreamReady(boolean audioEnabled, boolean videoEnabled)
	{
		boolean ready = true;

		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;

		List packetList = this.getPlayPackets();
		if (packetList != null && packetList.size() > 0)
		{
			AMFPacket packet = null;
			int ptype = -1;

			for (int i = packetList.size() - 1; i >= 0; i--)
			{
				packet = (AMFPacket)packetList.get(i);
				ptype = packet.getType();
				if (ptype == 8) // audio
				{
					if (lastAudioPacket == null)
					{
						// skip audio codec config packet
						if (packet.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(packet))
							lastAudioPacket = packet;
					}
				}
				else if (ptype == 9) // video
				{
					if (lastVideoPacket == null)
					{
						// skip video codec config packet
						if (packet.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(packet))
							lastVideoPacket = packet;
					}
				}
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
		}

		if (audioEnabled)
		{
			int audioCodecId = this.getAudioCodecId();
			if (audioCodecId != -1)
			{
				// AAC needs a codec config packet
				if (audioCodecId == 10)
				{
					int codecSize = 0;
					synchronized (audioCodecConfigs)
					{
						codecSize = audioCodecConfigs.size();
					}

					if (codecSize <= 0)
						ready = false;
				}
			}
			else
			{
				ready = false;
			}

			if (lastAudioPacket == null)
			{
				ready = false;
			}
		}

		if (videoEnabled)
		{
			int videoCodecId = this.getVideoCodecId();
			if (videoCodecId != -1)
			{
				// H.264 and H.265 need a codec config packet
				if (videoCodecId == 7 || videoCodecId == 12)
				{
					int codecSize = 0;
					synchronized (videoCodecConfigs)
					{
						codecSize = videoCodecConfigs.size();
					}
					if (codecSize <= 0)
						ready = false;
				}
			}
			else
			{
				ready = false;
			}

			if (lastVideoPacket == null)
			{
				ready = false;
			}
		}

		return ready;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	/**
	 * A value of 0 or less turns off the packet cap in trim.
	 */
	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
		this.maxPacketsPerSecond = maxPacketsPerSecond;
	}

	/**
	 * Merges into the pending map, where later calls overwrite earlier values for the same key;
	 * null input is ignored. The map is attached to the next audio packet created and then
	 * dropped.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (this.audioExtraData == null)
				this.audioExtraData = new HashMap<String, IAMFPacketExtraData>();
			this.audioExtraData.putAll(extraData);
		}
	}

	/**
	 * Same as addAudioExtraData, for the next video packet.
	 */
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (this.videoExtraData == null)
				this.videoExtraData = new HashMap<String, IAMFPacketExtraData>();
			this.videoExtraData.putAll(extraData);
		}
	}

	/**
	 * Same as addAudioExtraData, for the next data packet.
	 */
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData != null)
		{
			if (this.dataExtraData == null)
				this.dataExtraData = new HashMap<String, IAMFPacketExtraData>();
			this.dataExtraData.putAll(extraData);
		}
	}
}
