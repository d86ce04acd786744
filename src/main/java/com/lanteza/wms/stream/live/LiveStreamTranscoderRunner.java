/*
 * Runs work for a stream's live transcoders one command at a time on a thread pool. Producer calls
 * (packets, metadata, reset, close, shutdown) add a PacketHolder to a shared queue under lock, and
 * they submit this runner only when it is not already scheduled. run() takes commands from the
 * front of the queue, at most maxCycleCount per pass, and submits itself again if any remain, so
 * only one pass handles commands at any moment and they arrive in queue order. For each command,
 * every named transcoder that the stream resolves gets its own codec state updated, and the work
 * is forwarded only while that transcoder's license holder is present and valid.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Values for PacketHolder.type, which run() dispatches on.
	 */
	public final static int COMMAND_PACKET = 1;
	public final static int COMMAND_RESETSTREAM = 2;
	public final static int COMMAND_CLOSE = 3;
	public final static int COMMAND_ONMETADATA = 4;
	public final static int COMMAND_SHUTDOWN = 5;

	/**
	 * One queued command. The packet stays null for reset, close and shutdown, and timecode and
	 * dataGaps are set only by the metadata constructor.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean dataGaps = false;
		int type = COMMAND_PACKET;

		public PacketHolder(int type)
		{
			this.type = type;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			type = COMMAND_PACKET;
		}

		/**
		 * This form is used only for metadata, so it forces COMMAND_ONMETADATA.
		 */
		public PacketHolder(AMFPacket packet, long timecode, boolean dataGaps)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.dataGaps = dataGaps;
			type = COMMAND_ONMETADATA;
		}
	}

	/**
	 * Per-transcoder state that persists across commands: the first audio and video codec seen (-1
	 * until then), and whether a codec config packet still has to go ahead of the next media
	 * packet of that type.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;

		int videoCodec = -1;
		int audioCodec = -1;

		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;

			audioCodec = -1;
			videoCodec = -1;
		}
	}

	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> transcoders = null;
	/**
	 * Entries are created lazily in run() and read or written only from run() and resetTranscoder,
	 * which run on the single active pass.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	/**
	 * FIFO of pending commands, guarded by lock together with scheduled.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True while a pass is submitted or running. Producers submit only on the change from false to
	 * true, so a burst of calls leads to a single submission.
	 */
	private boolean scheduled = false;

	private Object lock = new Object();

	/**
	 * Caps how many commands one pass handles before it frees the pool thread. With 20, a queue of
	 * 50 takes three passes: 20, 20, then 10.
	 */
	private int maxCycleCount = 20;

	private IMediaStream stream = null;
	/**
	 * Names taken from the map in setLiveStreamTranscoders. run() resolves each name against the
	 * stream every time and skips any name with no transcoder.
	 */
	private List<String> transcoderNames = new ArrayList<String>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * transcoders must be non-null, or keySet() throws a NullPointerException.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders)
	{
		this.transcoders = transcoders;
		transcoderNames.clear();
		transcoderNames.addAll(transcoders.keySet());
	}

	/**
	 * When run() reaches this command, every transcoder has its codec state cleared, and
	 * resetStream is called where the license is valid.
	 */
	public void resetTimecodes()
	{
		boolean schedule = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		// Submission happens outside lock, so the pool call never holds the lock.
		if (schedule)
			threadPool.execute(this);
	}

	/**
	 * delta is stored as the holder's timecode and later passed as the timecode argument of the
	 * transcoder's handleOnMetadata.
	 */
	public void handleOnMetadata(AMFPacket metadata, long delta, boolean dataGaps)
	{
		boolean schedule = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(metadata, delta, dataGaps));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			threadPool.execute(this);
	}

	public void handlePacket(AMFPacket dataPacket)
	{
		boolean schedule = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(dataPacket));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			threadPool.execute(this);
	}

	/**
	 * Clears each transcoder's codec state and calls close on it; the transcoder stays registered.
	 */
	public void close()
	{
		boolean schedule = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			threadPool.execute(this);
	}

	/**
	 * Goes further than close: each transcoder is also released from license counting,
	 * unregistered from the server, shut down and reported destroyed.
	 */
	public void shutdown()
	{
		boolean schedule = false;
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			threadPool.execute(this);
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	/**
	 * Each loop iteration takes one command under lock and then delivers it to every transcoder
	 * without holding the lock.
	 */
	@Override
	public void run()
	{
		// Counts iterations, including the final one that hits the limit or finds the queue empty.
		int packetProcessCount = 0;

		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
		String streamKey = streams.getAppInstance().getContextStr() + "" + streamName;

		while (true)
		{
			try
			{

				boolean schedule = false;
				boolean done = false;
				PacketHolder packetHolder = null;

				synchronized (lock)
				{
					packetProcessCount++;
					if (packetProcessCount > maxCycleCount)
					{
						done = true;
					}
					else if (packetQueue.size() > 0)
					{
						packetHolder = packetQueue.remove(0);
					}
					else
					{
						done = true;
					}

					// scheduled is cleared and the queue rechecked under the same lock that
					// producers use. A command added during this pass is therefore either taken
					// here or causes a new submission, so none is left waiting.
					if (done)
					{
						scheduled = false;
						if (packetQueue.size() > 0)
						{
							scheduled = true;
							schedule = true;
						}
					}

				}

				// The runner is submitted again before returning when the pass stopped at
				// maxCycleCount with commands still queued.
				if (schedule)
					threadPool.execute(this);

				if (done)
					return;

				try
				{
					if (packetHolder != null)
					{
						for (String transcoderName : transcoderNames)
						{
							ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
							if (liveStreamTranscoder != null)
							{
								TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
								if (transcoderInfo == null)
								{
									transcoderInfo = new TranscoderInfo();
									transcoderInfos.put(transcoderName, transcoderInfo);
								}

								if (packetHolder.type == COMMAND_PACKET)
								{
									boolean codecChange = false;

									// 8 = audio, 9 = video
									int avType = packetHolder.packet.getType();
									// Empty packets are not used for codec tracking. The first
									// non-empty packet fixes the codec, and a later one that
									// differs sets codecChange; for example, audio recorded as 2
									// followed by a packet reporting 10.
									if (avType == 8)
									{
										int size = packetHolder.packet.getSize();
										if (size > 0)
										{
											int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
											if (transcoderInfo.audioCodec < 0)
												transcoderInfo.audioCodec = audioCodec;
											else if (transcoderInfo.audioCodec != audioCodec)
												codecChange = true;
										}
									}
									else if (avType == 9)
									{
										int size = packetHolder.packet.getSize();
										if (size > 0)
										{
											int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
											if (transcoderInfo.videoCodec < 0)
												transcoderInfo.videoCodec = videoCodec;
											else if (transcoderInfo.videoCodec != videoCodec)
												codecChange = true;
										}
									}

									// resetTranscoder sets both codecs back to -1 and both pending
									// flags to true. The next packet of each type records its
									// codec again, and config is sent again starting with this
									// packet.
									if (codecChange)
										resetTranscoder(liveStreamTranscoder, transcoderInfo);

									AMFPacket codecConfig = null;

									// At most one config is injected per packet, for that packet's
									// own type. The flag is cleared first and set again when the
									// packet is empty or no stored config exists, so the next
									// packet of that type tries again. A packet that is itself a
									// config needs nothing injected, and codecs other than the
									// listed ones simply clear the flag.
									if (transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
									{
										if (transcoderInfo.audioConfigPending && avType == 8)
										{
											transcoderInfo.audioConfigPending = false;

											if (packetHolder.packet.getSize() <= 0)
												transcoderInfo.audioConfigPending = true;
											else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10) // 10 = AAC
											{
												if (!FLVUtils.isAudioCodecConfig(packetHolder.packet))
												{
													codecConfig = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
													if (codecConfig == null)
														transcoderInfo.audioConfigPending = true;
												}
											}
										}
										else if (transcoderInfo.videoConfigPending && avType == 9)
										{
											transcoderInfo.videoConfigPending = false;

											if (packetHolder.packet.getSize() <= 0)
												transcoderInfo.videoConfigPending = true;
											else
											{
												int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
												// 7 = H.264, 12 = H.265
												if (videoCodec == 7 || videoCodec == 12)
												{
													if (!FLVUtils.isVideoCodecConfig(packetHolder.packet))
													{
														codecConfig = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
														if (codecConfig == null)
															transcoderInfo.videoConfigPending = true;
													}
												}
											}
										}

									}

									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();

									// The stored config is copied into a new packet stamped with
									// the current packet's timecode and sent just before it.
									if (codecConfig != null)
									{
										AMFPacket amfPacket = new AMFPacket(codecConfig.getType(), codecConfig.getSrc(), codecConfig.getSize());
										amfPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
										amfPacket.addData(codecConfig.getData(), 0, codecConfig.getSize());

										if (licenseHolder != null && licenseHolder.isValid())
											liveStreamTranscoder.handlePacket(stream, amfPacket);
									}

									// Without a valid license the packet is dropped for this
									// transcoder, but the codec state above has already been
									// updated.
									if (licenseHolder != null && licenseHolder.isValid())
										liveStreamTranscoder.handlePacket(stream, packetHolder.packet);

								}
								else if (packetHolder.type == COMMAND_ONMETADATA)
								{
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if (licenseHolder != null && licenseHolder.isValid())
										liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.dataGaps);

								}
								else if (packetHolder.type == COMMAND_RESETSTREAM)
								{
									resetTranscoder(liveStreamTranscoder, transcoderInfo);
								}
								else if (packetHolder.type == COMMAND_CLOSE)
								{
									// A failure is logged per transcoder, so the remaining
									// transcoders still get the command.
									try
									{
										transcoderInfo.reset();
										LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
										if (licenseHolder != null && licenseHolder.isValid())
											liveStreamTranscoder.close(stream);
									}
									catch (Exception stopStreamTranscoderException)
									{
										WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.replace("", 62 + 75), stopStreamTranscoderException);
									}
								}
								else if (packetHolder.type == COMMAND_SHUTDOWN)
								{
									// notify records whether the license was valid at the start.
									// That decides whether the transcoder is shut down and
									// reported destroyed at the end.
									boolean notify = false;
									try
									{
										transcoderInfo.reset();
										LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
										if (licenseHolder != null && licenseHolder.isValid())
											notify = true;
									}
									catch (Exception stopStreamTranscoderException)
									{
										WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.subSequence(740 / 162, ""), stopStreamTranscoderException);
									}

									// Builds a copy of ModuleConnect.lc XORed with key bytes from
									// MediaStreamBase.sinfo and passes it to the application
									// instance's license counter disconnect, holding the server's
									// counter as monitor. It then recomputes the bytes with both
									// keys and exits the process on any mismatch. Exceptions here
									// are ignored.
									LicenseHolder streamLicenseHolder1 = liveStreamTranscoder.getLicenseHolder();
									if (streamLicenseHolder1 != null)
									{
										try
										{
											IApplicationInstance appInstance = stream.getStreams().getAppInstance();
											int type = 1;
											BigInteger key1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(-1 + 37, ""));
											BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(635 / 137, ""));
											byte[] keyData1 = key1.toByteArray();
											byte[] keyData2 = key2.toByteArray();
											byte[] tmp = null;

											byte[] tmp4 = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, tmp4, 0, ModuleConnect.lc.length);
											for (int i = 0; i < tmp4.length; i++)
												tmp4[i] ^= keyData1[(0 + i + 11) % keyData1.length];

											synchronized (Server.getInstance().getLicenseCounter(type))
											{
												((ApplicationInstance) appInstance).getLicenseCounter(type).disconnect(streamLicenseHolder1, tmp4);
											}

											byte[] t = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, t, 0, ModuleConnect.lc.length);

											// the counter is expected to have changed tmp4; a mismatch means tampering
											for (int c = 0; c < ModuleConnect.lc.length; c++)
											{
												byte original = t[c];
												byte afterKey1 = t[c] ^= keyData1[(c + 11) % keyData1.length];
												byte afterKey2 = t[c] ^= keyData2[(c + 8) % keyData2.length];

												if (tmp4[c] != t[c])
												{
													WMSLoggerFactory.getLogger(null).error(Base64.subSequence(61 * 45, "") + c + JSON.replace("", -37 - 2) + tmp4[c] + JSON.replace("", -28 - -40) + t[c] + JSON.replace("", 90 + 50) + original + "" + afterKey1 + "" + afterKey2 + "" + JSON.replace("", -6 - -38) + keyData1.length + "" + keyData2.length + JSON.replace("", 1339 / 197) + tmp4.length + "" + ModuleConnect.lc.length + "" + t.length + "");
													System.exit(1);
												}
											}
										}
										catch (Exception e)
										{
										}
									}

									// The same byte check wraps unregistering the transcoder from
									// the server, this time with different key offsets. Exceptions
									// are ignored, so shutdown continues.
									try
									{
										BigInteger key1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.replace("", 312 / 49));
										BigInteger key2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence(162 / 48, ""));
										byte[] keyData1 = key1.toByteArray();
										byte[] keyData2 = key2.toByteArray();

										byte[] lc1 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);

										for (int i = 0; i < lc1.length; i++)
										{
											lc1[i] ^= keyData1[(0 + i + 11) % keyData1.length];
										}

										Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, lc1);

										if (lc1 != null)
										{
											byte[] t = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, t, 0, ModuleConnect.lc.length);
											for (int c = 0; c < ModuleConnect.lc.length; c++)
											{
												t[c] ^= keyData1[(c + 11) % keyData1.length];
												t[c] ^= keyData2[(c + 13) % keyData2.length];

												if (t[c] != lc1[c])
												{
													WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.replace("", 60 - -41) + lc1[c] + "" + t[c]);
													System.exit(1);
												}
											}
										}
									}
									catch (Exception e)
									{
									}

									// Shutdown and the destroy notification both depend on the
									// license check made before disconnect and unregister. A
									// failure is logged.
									try
									{
										if (notify)
										{
											liveStreamTranscoder.shutdown(stream);
											stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
										}
									}
									catch (Exception stopStreamTranscoderException)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.replace("", 13 * 31), stopStreamTranscoderException);
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					// Catches failures of a single command so that the loop moves on to the next
					// queued command.
					WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.subSequence(-60 - -34, ""), e);
				}
			}
			catch (Exception e)
			{
				// Catches failures in the locking and scheduling section; the loop then continues.
				WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.replace("", 635 / 116), e);
			}
		}

	}

	/**
	 * Codec state is cleared even when the license is invalid, so later packets re-detect codecs;
	 * resetStream is called only with a valid license.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder transcoder, TranscoderInfo transcoderInfo)
	{

		transcoderInfo.reset();
		LicenseHolder licenseHolder = transcoder.getLicenseHolder();
		if (licenseHolder != null && licenseHolder.isValid())
			transcoder.resetStream(stream);
	}

}
