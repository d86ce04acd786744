/*
 * Pulls a live MP3 or AAC audio feed over a socket connection, decodes it, and republishes it as a
 * server-side stream with timecodes and metadata packets. init resolves the source address and
 * schedules a Reconnector on the virtual host's thread pool, which opens the connection through
 * connect(). Incoming bytes arrive in onData and go to a decoder, which calls back into
 * FrameReceiver; FrameReceiver writes audio and data packets into the stream. The watchdog checks
 * whether new packets keep arriving and forces a reconnect after streamTimeout, and sessionClosed
 * schedules one when the current connection drops. Most mutable state is guarded by the inherited
 * lock, while the reconnect and watchdog flags use watchdogLock.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Where both locks are held, lock is taken first and watchdogLock second, as in Reconnector.run
 * and in every caller of scheduleReconnect; doWatchdog releases watchdogLock before
 * doWatchdogInternal takes lock.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	private static final Class logClass = ShoutCastReceiver.class;

	/**
	 * onFrameMP3 buffers frames only when the group count is above 1, so this default sends every
	 * MP3 frame as its own audio packet.
	 */
	public static final int DEFAULT_SHOUTCASTMP3GROUPCOUNT = 1;
	public static final int DEFAULT_SHOUTCASTAACGROUPCOUNT = 1;
	
	public static final String DEFAULT_CHARACTERENCODING = "";
	/**
	 * With the default false, the first frame of each connection gets timecode 0 rather than a
	 * wall-clock value.
	 */
	public static final boolean DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK = false;
	
	/*
	 * with 40 bits
	 */
	public static final long SYSTEMCLOCK_TIMECODEMASK = 0x000000FFFFFFFFFFL;
	
	/**
	 * connect() sets this to null, and onData builds a new decoder on the next data, so each
	 * connection is parsed from fresh decoder state.
	 */
	private ShoutCastDecoder decoder = null;

	/**
	 * resetStream drops this receiver, so the next onData creates one with firstFrame true and its
	 * timing restarts.
	 */
	private FrameReceiver frameReceiver = null;

	private ShoutCastURL sourceUrl = null;
	/**
	 * Set by doRedirect. connect() uses it in place of sourceUrl until tearDown clears both.
	 */
	private ShoutCastURL redirectUrl = null;

	private ShoutCastSessionHandler sessionHandler = null;

	/**
	 * Gates reconnects in sessionClosed, resetConnection and Reconnector. tearDown sets it false,
	 * so a closed session no longer triggers a new connection.
	 */
	private boolean urlValid = false;
	/**
	 * Guarded by watchdogLock. It is true from scheduleReconnect until the Reconnector exits.
	 * While true, no second Reconnector is queued and doWatchdog returns without checking.
	 */
	private boolean reconnectPending = false;
	/**
	 * True only while doWatchdog runs. Reconnector skips its connection attempt during that time
	 * and sleeps again.
	 */
	private boolean watchdogActive = false;
	private Object watchdogLock = new Object();

	/**
	 * Latest header-data packet, handed first to every player that starts the stream. connect()
	 * clears it so a new source never reuses the old header.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Metadata packets in arrival order with absolute timecodes, guarded by lock. onStreamStart
	 * prunes the list and connect() clears it.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();

	private String characterEncoding = Base64.subSequence(41 * 57, "");

	private int mp3GroupCount = DEFAULT_SHOUTCASTMP3GROUPCOUNT;
	private int aacGroupCount = DEFAULT_SHOUTCASTAACGROUPCOUNT;

	/**
	 * Guarded by its own monitor. As a HashSet, it ignores a second registration of an equal
	 * listener.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	
	/**
	 * When false, onMetaData and onHeaderData still notify listeners but write and store no
	 * packets.
	 */
	private boolean sendOnMetaDataEvents = true;
	private boolean setTimecodesBasedOnSystemClock = DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK;

	/**
	 * Handed to the session handler before each connect. init may replace the default from the
	 * stream properties.
	 */
	private boolean icyMetaData = true;

	/**
	 * Runs on the virtual host's thread pool. reconnectPending keeps at most one instance queued
	 * or running. It loops until a connection succeeds or the source is no longer valid.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver owner = null;

		public Reconnector(ShoutCastReceiver owner)
		{
			this.owner = owner;
		}

		public void run()
		{
			try
			{
				// Decoder state, the frame receiver and the stream timecodes are cleared before
				// any attempt, so frames from the new connection start again with a first-frame
				// timecode.
				resetStream();
				resetStreamTimecodes();

				synchronized (lock)
				{
					setStreamRunning(false);
				}
				while (true)
				{
					long now = System.currentTimeMillis();
					// The delay is floored at 100 ms so the loop never spins; for example, a
					// computed delay of 0 becomes a 100 ms sleep.
					int delay = Math.max(getReconnectDelay(now), 100);
					
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(44 - -30, "")+delay);

					if (delay > 0)
						Thread.sleep(delay);

					// A running watchdog may itself reset the connection, so this round is skipped
					// rather than racing it. The loop then sleeps again.
					synchronized (watchdogLock)
					{
						if (watchdogActive)
							continue;
					}
					boolean hasMediaCaster = getMediaCasterStreamItem().isValid();

					now = System.currentTimeMillis();
					setConnectLastAttempt(now);

					resetStreamTimeout();

					synchronized (lock)
					{
						// Exits without connecting after tearDown, when the URL did not resolve,
						// or when the media caster item is no longer valid. Clearing the flag lets
						// a later scheduleReconnect start a fresh Reconnector.
						if ((sourceUrl == null) || !urlValid || !hasMediaCaster)
						{
							synchronized (watchdogLock)
							{
								reconnectPending = false;
							}
							return;
						}

						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(owner);

						// connect() takes lock again, which is allowed because Java monitors are
						// reentrant and this thread already holds it.
						IoSession session = connect();
						if (session != null)
						{
							setConnectLastSuccess(now);
							// Registering the session makes it the last session, which
							// getLastSession returns to the watchdog, resetConnection and
							// tearDown.
							addSession(session);
							synchronized (watchdogLock)
							{
								reconnectPending = false;
							}
							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(owner);
							return;
						}

						((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(owner);
					}
				}
			}
			catch (Exception e)
			{
				// An exception ends the loop after it is logged.
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 57 + 26), Base64.subSequence(-38 - -61, ""), getContextStr(), e.toString()), e);
			}
		}
	}

	/**
	 * Format of the last grouped MP3 frame. A value of -1 means unset, so isSet stays false until
	 * the first grouped frame is recorded.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		public boolean isSet()
		{
			return mp3Frequency != -1 || aacFrequency != -1;
		}

		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
		}

		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int frequency)
		{
			this.mp3Frequency = frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int samplesPerFrame)
		{
			this.mp3SamplesPerFrame = samplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int channels)
		{
			this.mp3Channels = channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int frequency)
		{
			this.aacFrequency = frequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int samplesPerFrame)
		{
			this.aacSamplesPerFrame = samplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int channels)
		{
			this.aacChannels = channels;
		}
	}

	/**
	 * Collects several MP3 frames into one audio packet. onFrameMP3 builds it with mp3GroupCount
	 * as the samplesPerFrame argument, and that value scales the buffer size.
	 */
	class PacketBuffer
	{
		byte buffer[] = null;
		int bufferLength = 0;
		int packetCount = 0;
		long frameTimecode = 0;
		int samplesPerFrame = 0;

		/**
		 * pendingTimecode holds the timecode of the first frame in the current group, or -1 when
		 * the group is empty. lastFlushedTimecode holds the previous group's start, or -1 before
		 * the first flush.
		 */
		long pendingTimecode = -1;
		long lastFlushedTimecode = -1;

		public PacketBuffer(int samplesPerFrame)
		{
			this.samplesPerFrame = samplesPerFrame;
		}

		/**
		 * Writes one audio packet: the header once, then all buffered frame and trailer bytes. The
		 * first flush uses absolute timecode 0 and later flushes use the gap between group starts.
		 * For example, 3-frame groups of 26 ms frames starting at 0, 78 and 156 give 0 (absolute),
		 * then 78 and 78. The counters reset even when nothing was buffered, and the array is kept
		 * for reuse.
		 */
		public void flush(IMediaStream stream, byte httpHeader[])
		{
			if (buffer != null && bufferLength > 0)
			{
				if (lastFlushedTimecode < 0)
				{
					stream.setAudioTC((long) 0, true);
				}
				else
				{
					stream.setAudioTC(pendingTimecode - lastFlushedTimecode, false);
				}
				lastFlushedTimecode = pendingTimecode;
				pendingTimecode = -1;

				stream.setAudioSize(httpHeader.length + bufferLength);
				stream.startAudioPacket();
				stream.addAudioData(httpHeader, (int) 0, httpHeader.length);
				stream.addAudioData(buffer, (int) 0, bufferLength);
			}
			bufferLength = 0;
			packetCount = 0;
		}

		/**
		 * Only the first call per group takes effect, so the packet carries the timecode of its
		 * earliest frame.
		 */
		public void setTimecode(long timecode)
		{
			if (pendingTimecode < 0)
				pendingTimecode = timecode;
		}

		/**
		 * Allocates once; later calls do nothing, so the first frame sets the capacity. For
		 * example, a group count of 3 and a first frame of 418 bytes give max(418,512)*3<<1 = 3072
		 * bytes.
		 */
		public void setSize(int size)
		{
			if (buffer == null)
			{
				buffer = new byte[Math.max(size, 512) * samplesPerFrame << 1];
			}
		}

		public void inc()
		{
			packetCount++;
		}

		/**
		 * Appends at bufferLength. If setSize was never called, the array is sized the same way
		 * from this length.
		 */
		public void add(byte data[], int offset, int length)
		{
			if (buffer == null)
			{
				buffer = new byte[Math.max(length, 512) * samplesPerFrame << 1];
			}

			System.arraycopy(data, offset, buffer, bufferLength, length);
			bufferLength += length;

		}
	}
	
	/**
	 * Supplies the packets a new player receives when it starts the stream at timecode tc.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{

		@Override
		public void onStreamStart(List packets, long tc)
		{
			AMFPacket headerPacket = (AMFPacket) headerMetaDataPacket.get();
			if(headerPacket != null)
			{
				packets.add(headerPacket);
			}
			
			synchronized (lock)
			{
				AMFPacket lastPacket = null;

				long lastTC = -1;
				// The scan expects ascending timecodes and stops at the first packet later than
				// tc. With packets at 0, 200000, 500000 and 950000 ms and tc 900000, it picks the
				// packet at 500000.
				for (AMFPacket pkt : metaDataPackets)
				{
					if (tc < pkt.getAbsTimecode())
						break;
					lastPacket = pkt;
					lastTC = pkt.getAbsTimecode();
				}

				if (lastPacket != null)
				{
					packets.add(lastPacket);

					/*
					 * Drop packets older than ten minutes, up to the one just sent
					 */
					Iterator<AMFPacket> iterator = metaDataPackets.iterator();
					// Removes packets from the front while they are over ten minutes older than
					// tc, and stops at the packet just sent. In the example above, the packets at
					// 0 and 200000 are removed and the one at 500000 stops the loop.
					while (iterator.hasNext())
					{
						AMFPacket pkt = iterator.next();
						long ptc = tc - ((AMFPacket) pkt).getAbsTimecode();
						if (((AMFPacket) pkt).getAbsTimecode() == lastTC || ptc <= 10 * 60 * 1000)
							break;
						iterator.remove();
					}
				}
			}
		}
		
	}
	/**
	 * One instance per connection, created in onData. timecode and sampleCount are shared by the
	 * AAC and MP3 paths, and timecode is the running absolute time in milliseconds.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long startTimecode = 0;
		long sampleCount = 0;
		long timecode = 0;
		int packetCount = 0;

		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;

		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;

		public FrameReceiver()
		{
		}
		
		/**
		 * Integer division truncates; for example, 1152 samples at 44100 Hz give 1152000/44100 =
		 * 26 ms. A rate of 0 would throw ArithmeticException.
		 */
		private final long samplesToMillis(long samples, int sampleRate)
		{
			return (samples * 1000L) / ((long) sampleRate);
		}
		
		/**
		 * Builds an AMF list of eventName followed by a mixed array of every key. Four specific
		 * keys are parsed as integers and sent as numbers, with any unparseable value becoming 0
		 * (for example, "128" becomes 128.0 and "abc" becomes 0.0). All other values are sent as
		 * strings.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String, String> kvMap, String eventName, int streamId)
		{
			AMFDataList amfDataList = new AMFDataList();
			AMFDataMixedArray params = new AMFDataMixedArray();
			WMSLogger shoutCastLogger = null;
			// The debug check happens once per call, so the per-key logging below costs nothing
			// when debug is off.
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
			{
				shoutCastLogger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			}

			if (shoutCastLogger != null)
				shoutCastLogger.debug(JSON.replace("", 23 * 29));
			
			Iterator<String> iterator = kvMap.keySet().iterator();
			while (iterator.hasNext())
			{
				String key = (String) iterator.next();
				String value = (String) kvMap.get(key);

				if (shoutCastLogger != null)
					shoutCastLogger.debug(Base64.subSequence(59 * 27, "") + key + Base64.subSequence(-13 - 11, "") + value);

				if (key.equals(Base64.subSequence(86 - 57, "")))
				{
					int ival = 0;
					try
					{
						ival = Integer.parseInt(value);
					}
					catch (Exception e)
					{
						ival = 0;
					}
					params.put(key, new AMFDataItem((double) ival));
				}
				else if (key.equals(Base64.subSequence(22 - 4, "")))
				{
					int ival = 0;
					try
					{
						ival = Integer.parseInt(value);
					}
					catch (Exception e)
					{
						ival = 0;
					}
					params.put(key, new AMFDataItem((double) ival));
				}
				else if (key.equals(Base64.subSequence(93 - 2, "")))
				{
					int ival = 0;
					try
					{
						ival = Integer.parseInt(value);
					}
					catch (Exception e)
					{
						ival = 0;
					}
					params.put(key, new AMFDataItem((double) ival));
				}
				else if (key.equals(JSON.replace("", -11 - 29)))
				{
					int ival = 0;
					try
					{
						ival = Integer.parseInt(value);
					}
					catch (Exception e)
					{
						ival = 0;
					}
					params.put(key, new AMFDataItem((double) ival));
				}
				else
				{
					params.put(key, new AMFDataItem(value));
				}
			}

			amfDataList.add(new AMFDataItem(eventName));
			amfDataList.add(params);

			byte body[] = amfDataList.serialize();
			AMFPacket amfPacket = new AMFPacket(18, streamId, body.length);
			amfPacket.addData(body, 0, body.length);

			return amfPacket;
		}

		/**
		 * Listener failures are logged and do not stop the packet from being written to the
		 * stream.
		 */
		public void onMetaData(Map<String, String> kvMap)
		{
			try
			{
				notifyMetaDataMetaData(kvMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 87 + 13), Base64.subSequence(17 * 51, ""), getContextStr(), e.toString()), e);
			}

			synchronized (lock)
			{
				IMediaStream mediaStream = getStream();
				if (sendOnMetaDataEvents && (mediaStream != null))
				{
					// Two packets are built from the same map under different event names. The
					// first is stored with the current timecode for replay by MetaDataProvider,
					// and the second is written into the live stream.
					AMFPacket resultPacket = buildMetaDataPacket(kvMap, Base64.subSequence(22 + 97, ""), mediaStream.getSrc());
					resultPacket.setAbsTimecode(timecode);

					metaDataPackets.add(resultPacket);
					
					resultPacket = buildMetaDataPacket(kvMap, JSON.replace("", 50 - 61), mediaStream.getSrc());

					new AMFDataList(resultPacket.getData());

					// The live data packet uses the same type as the built packet and the current
					// absolute timecode.
					mediaStream.setDataType(18);
					mediaStream.setDataTC(timecode, true);
					mediaStream.setDataSize(resultPacket.getSize());
					mediaStream.startDataPacket();
					mediaStream.addDataData(resultPacket.getData(), 0, resultPacket.getSize());
				}
			}
		}

		/**
		 * Header data is only stored for replay to players that start later; nothing is written to
		 * the live stream here.
		 */
		public void onHeaderData(Map<String, String> kvMap)
		{
			try
			{
				notifyMetaDataHeaderData(kvMap);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(715 / 203, ""), JSON.replace("", 51 * 13), getContextStr(), e.toString()), e);
			}

			synchronized (lock)
			{
				IMediaStream mediaStream = getStream();
				if (sendOnMetaDataEvents && (mediaStream != null))
				{
					AMFPacket resultPacket = buildMetaDataPacket(kvMap, JSON.replace("", 21 * 9), mediaStream.getSrc());
					headerMetaDataPacket.set(resultPacket);
				}
			}
		}

		/**
		 * Writes the codec configuration as a 4-byte audio packet at absolute timecode 0. AACUtils
		 * fills bytes 2 and 3 after the two-byte prefix.
		 */
		public void onCodecConfigAAC(AACFrame frame, byte[] data, long timecode)
		{
			synchronized (lock)
			{
				IMediaStream mediaStream = getStream();
				if (mediaStream != null)
				{
					mediaStream.setAudioTC((long) 0, true);

					int frequencyIndex = frame.getRateIndex();
					int channelCount = frame.getChannelIndex();

					byte[] body = new byte[4];
					body[0] = (byte) 0xAF;
					body[1] = (byte) 0;

					AACUtils.encodeAACCodecConfig(frame, body, 2);

					mediaStream.setAudioSize(body.length);
					mediaStream.startAudioPacket();
					mediaStream.addAudioData(body, (int) 0, body.length);
				}
			}

		}

		public void onFrameAAC(AACFrame frame, byte[] data, long offset)
		{
			/*
			 * When the frame format changes, the sample count restarts from the current timecode.
			 */
			synchronized (lock)
			{
				IMediaStream mediaStream = getStream();
				if (mediaStream != null)
				{
					int frameSampleCount = frame.getSampleCount();
					int frameFrequency = frame.getSampleRate();
					int frameChannels = frame.getChannels();

					if (aacFrequency == -1)
					{
						aacFrequency = frameFrequency;
						aacChannels = frameChannels;
						aacSamplesPerFrame = frameSampleCount;
						notifyAACEncodeInfo(frameFrequency, frameChannels, frameSampleCount);
					}

					// On a format change, timing restarts from the current timecode, with
					// sampleCount counting only frames since the change.
					if (aacFrequency != frameFrequency || aacSamplesPerFrame != frameSampleCount || aacChannels != frameChannels)
					{
						aacFrequency = frameFrequency;
						aacSamplesPerFrame = frameSampleCount;
						aacChannels = frameChannels;
						notifyAACEncodeInfo(frameFrequency, frameChannels, frameSampleCount);
						aacBaseTimecode = timecode;
						sampleCount = 0;
					}

					/*
					 * Calculate the timestamp for this frame
					 */
					long msFrameTC = (long)0;
					// With system-clock timecodes, toff is the wall-clock time in ms masked to 40
					// bits. sampleCount is preloaded so that samplesToMillis(sampleCount) is about
					// toff, which keeps the next delta close to one frame duration. The mask keeps
					// toff times a rate such as 48000 well inside a long.
					if (firstFrame)
					{
						long toff = setTimecodesBasedOnSystemClock?(System.currentTimeMillis()&ShoutCastReceiver.SYSTEMCLOCK_TIMECODEMASK):(long)0;
						sampleCount = toff * (long) aacFrequency / 1000L;
						timecode = toff;
						msFrameTC = toff;
					}
					else
					{
						// Each delta comes from the total sample count rather than from summed
						// rounded frame lengths, so rounding never accumulates. At 44100 Hz and
						// 1152 samples, the deltas are 26 ms, with a 27 ms step after nine frames
						// because 9*1152000/44100 = 235.
						sampleCount += (long) frameSampleCount;
						msFrameTC = aacBaseTimecode + samplesToMillis(sampleCount, frameFrequency) - timecode;
						timecode += msFrameTC;
					}

					mediaStream.setAudioTC(msFrameTC, firstFrame);

					byte[] body = new byte[2];
					body[0] = (byte) 0xAF;
					body[1] = (byte) 1;

					// skip the 7-byte ADTS header
					mediaStream.setAudioSize(body.length + frame.getSize() - 7);
					mediaStream.startAudioPacket();
					mediaStream.addAudioData(body, (int) 0, body.length);
					// The payload starts 7 bytes into the frame, so frame.getSize() must include
					// that header.
					mediaStream.addAudioData(data, (int) (offset + 7), frame.getSize() - 7);

					firstFrame = false;
				}
			}
		}

		/**
		 * The MP3 format is tracked even when no stream is set, unlike the AAC path, which checks
		 * for a stream first.
		 */
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte data[], byte httpHeader[], byte httpTrailer[])
		{
			synchronized (lock)
			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}

				if ((mp3Frequency != frequency) || (mp3SamplesPerFrame != samplesPerFrame) || (mp3Channels != channels))
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
					mp3BaseTimecode = timecode;
					sampleCount = 0;
				}

				IMediaStream mediaStream = getStream();
				if (mediaStream != null)
				{
					/*
					 * Calculate the timestamp for this frame
					 */
					long msFrameTC = 0;
					if (firstFrame)
					{
						long toff = setTimecodesBasedOnSystemClock?(System.currentTimeMillis()&ShoutCastReceiver.SYSTEMCLOCK_TIMECODEMASK):0;
						sampleCount = toff * (long) mp3Frequency / 1000L;
						timecode = toff;
						msFrameTC = toff;
					}
					else
					{
						sampleCount += (long) samplesPerFrame;
						msFrameTC = mp3BaseTimecode + samplesToMillis(sampleCount, frequency) - timecode;
						timecode += msFrameTC;
					}

					// With grouping, msFrameTC is not used; the buffer takes the running absolute
					// timecode and derives its own deltas at flush.
					if (mp3GroupCount > 1)
					{
						if (packetBuffer == null)
						{
							packetBuffer = new PacketBuffer(mp3GroupCount);
						}

						// packetInfo still describes the previous frame, so frames of the old
						// format are flushed before this frame is added.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
						{
							packetBuffer.flush(mediaStream, httpHeader);
						}
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(data.length + httpTrailer.length);
						packetBuffer.add(data, 0, data.length);
						packetBuffer.add(httpTrailer, 0, httpTrailer.length);
						packetBuffer.inc();

						// A full group becomes one packet. For example, with a group count of 3,
						// frames 1 to 3 go out together behind a single header, with each frame's
						// trailer kept.
						if (packetBuffer.packetCount >= mp3GroupCount)
						{
							packetBuffer.flush(mediaStream, httpHeader);
						}

						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						// Without grouping, each frame becomes one packet: header, frame data,
						// then trailer.
						mediaStream.setAudioTC(msFrameTC, firstFrame);
						mediaStream.setAudioSize(data.length + httpHeader.length + httpTrailer.length);
						mediaStream.startAudioPacket();
						mediaStream.addAudioData(httpHeader, 0, httpHeader.length);
						mediaStream.addAudioData(data, 0, data.length);
						mediaStream.addAudioData(httpTrailer, 0, httpTrailer.length);
					}
					
					firstFrame = false;
				}
			}
		}

		/**
		 * The lock is held only around trim, after the stream has been read.
		 */
		public void onTrim()
		{
			IMediaStream mediaStream = getStream();
			if (mediaStream != null)
			{
				synchronized (lock)
				{
					mediaStream.trim();
				}
			}
		}

	}

	public ShoutCastReceiver()
	{
		super();
		this.mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.replace("", 596 / 86));
	}

	/**
	 * Builds the output stream and then starts the source connection. setStream must come before
	 * resolveSourceUrl because scheduleReconnect reaches the thread pool through getStream().
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String sourceUri)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, streamName, sourceUri);

		ShoutCastStreamContext ctx = new ShoutCastStreamContext();
		ctx.loadSettings(getProperties());
		applySettings(ctx);
		
		// Read after applySettings, so a property value here overrides the current ICY setting.
		icyMetaData = getProperties().getPropertyBoolean(JSON.replace("", -4 - 32), icyMetaData);

		MediaStreamMap streams = appInstance.getStreams();
		int streamId = streams.getNextStreamIndex();
		String streamType = mediaCasterDef.getStreamType();
		// Uses a clientless stream at the next free index, so the stream has no client connection
		// of its own.
		IMediaStream stream = streams.getStreamClientless(streamId, streamType);

		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.subSequence(24 + 83, ""), "", 200, null);

		String streamId2 = mediaCasterDef.idStringToName(streamName);
		String queryStr = "";
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();

		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(sourceUri);
		stream.setQueryStr(queryStr);

		// From here on, every player that starts this stream gets the stored header and metadata
		// packets.
		stream.setMetaDataProvider(new MetaDataProvider());

		streams.notifyPlayPublish(stream);

		stream.startPublishing();

		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 883 / 147), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 29 * 41), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.replace("", 832 / 240), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info((String) null, stream, JSON.replace("", -25 - -19), "", 200, streamName);
		stream.notifyActionPublish(streamName, isRecord, isAppend);

		setStream(stream);

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.replace("", 519 / 102)+mp3GroupCount);
		
		resolveSourceUrl(streamId2);
	}
	
	/**
	 * Each setting's get receives the current field value as its argument, so values loaded later,
	 * such as from an alias, are applied over the earlier ones.
	 */
	private final void applySettings(ShoutCastStreamContext ctx)
	{
		setCharacterEncoding(ctx.characterEncoding.get(getCharacterEncoding()));
		mp3GroupCount = ctx.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = ctx.aacGroupCount.get(aacGroupCount);
		setTimecodesBasedOnSystemClock = ctx.setTimecodesBasedOnSystemClock.get(setTimecodesBasedOnSystemClock);
		setStreamTimeout(ctx.streamTimeout.get(streamTimeout));
		setReconnectWaitTime(ctx.reconectWaitTime.get(reconnectWaitTime));
	}

	/**
	 * Returns null when no source is resolved or the connection attempt throws; the caller then
	 * retries. The lock covers the whole setup, so onData and metadata callbacks cannot interleave
	 * with the reset.
	 */
	private final IoSession connect()
	{
		IoSession session = null;

		synchronized (lock)
		{
			if (sourceUrl == null)
			{
				return null;
			}

			// A redirect target, once set, is used for every later connect until tearDown.
			ShoutCastURL url = (redirectUrl == null) ? (sourceUrl) : (redirectUrl);
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.replace("", -30 - 33)+url.toLogString() );

			headerMetaDataPacket.set(null);
			metaDataPackets.clear();

			VHost vhost = (VHost) getStream().getStreams().getVHost();
			MediaCasterConnection connection = vhost.getMediaCasterConnection();

			sessionHandler.setICYMetadata(icyMetaData);
			sessionHandler.setPath(url.getPathWithQuery());
			sessionHandler.setAuthority(url.getAuthority());

			// Clearing the decoder makes onData build a new one for this connection.
			decoder = null;

			int connectTimeout = getMediaCasterDef().getConnectionTimeout();

			try
			{
				session = connection.connect(sessionHandler, url.getIp(), url.getPort(), connectTimeout);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(1102 / 169, ""), JSON.replace("", 753 / 168), contextStr, e.toString()), e);
			}

		}

		return session;
	}

	private final ShoutCastURL parseUrl(String urlStr)
	{
		String ip = null;
		int port = -1;
		String path = null;
		String query = null;
		String user = null;

		URI url = null;

		try
		{
			url = new URI(urlStr);

			ip = url.getHost();
			port = url.getPort();
			path = url.getPath();
			query = url.getQuery();

			String authority = url.getAuthority();
			if (authority != null)
			{
				int atPos = authority.indexOf("");
				if (atPos >= 0)
				{
					user = authority.substring(0, atPos);
				}
			}
		}
		catch (Exception e)
		{
			ip = null;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(72 + 114, ""), Base64.subSequence(702 / 133, ""), contextStr, urlStr, e.toString()), e);
		}

		if (port == -1)
		{
			port = 80;
		}

		if (path == null)
		{
			path = "";
		}
		else if (path.length() == 0)
		{
			path = "";
		}

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.replace("", 110 + 91)+urlStr + JSON.replace("", 57 - -54) + ip + Base64.subSequence(-49 - -2, "") + port
				+ Base64.subSequence(393 / 95, "") + path);

		if (ip != null)
		{
			ShoutCastURL shoutCastUrl = new ShoutCastURL(ip, port, path, user);
			if (query != null)
				shoutCastUrl.setQuery(query);
			return shoutCastUrl;
		}

		return null;
	}

	/**
	 * The flag is set under watchdogLock and the task is queued outside it, so two concurrent
	 * callers queue one Reconnector. Requires a current stream.
	 */
	private final void scheduleReconnect()
	{
		boolean scheduleIt = false;
		synchronized (watchdogLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				scheduleIt = true;
			}
		}

		if (scheduleIt)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Returns true only when a source URL was parsed and a reconnect scheduled. When the alias
	 * resolves to nothing, urlValid still becomes true but sourceUrl stays as it was.
	 */
	private final boolean resolveSourceUrl(String streamId)
	{
		String srcUrlStr = null;

		synchronized (lock)
		{
			String originUrl = streamId;

			boolean change = false;
			srcUrlStr = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamId, this);
			if (srcUrlStr != null && srcUrlStr.trim().startsWith(""))
			{
			    try
			    {
			        String srcJson = srcUrlStr;
	                // Settings carried in the alias JSON are applied after the property settings
	                // from init, so they take precedence. If the JSON fails to parse, the alias is
	                // treated as unresolved.
	                JSON json = new JSON(srcJson);
	                srcUrlStr = ShoutCastStreamContext.getURI(json);
	                if (srcUrlStr != null)
	                {
	                    ShoutCastStreamContext ctx = new ShoutCastStreamContext();
	                    ctx.loadSettings(json);
	                    applySettings(ctx);
	                }
	                else
	                {
                        WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 16 - 60), Base64.subSequence(52 + 46, ""), contextStr, srcJson));
	                }
			    }
			    catch(Exception e)
			    {
			        srcUrlStr = null;
			        WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-48 - 24, ""), JSON.replace("", 671 / 101), contextStr, e.toString()), e);
			    }
			}
			
			if (srcUrlStr != null)
			{
				sourceUrl = parseUrl(srcUrlStr);
				if (sourceUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.replace("", 32 - -56) + sourceUrl.toLogString());
					urlValid = true;
					change = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.replace("", 56 - 34));
					urlValid = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(JSON.replace("", 239 / 38) + originUrl);
				urlValid = true;
			}

			return change;
		}
	}

	/**
	 * Stops all reconnects by clearing the URLs and urlValid before the session closes, so
	 * sessionClosed does not schedule a new one. It then unpublishes the stream and removes it
	 * from the map.
	 */
	private final void tearDown()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.replace("", 44 - -9) + sourceUrl);
			sourceUrl = null;
			redirectUrl = null;

			urlValid = false;

			setStreamRunning(false);

			IoSession session = getLastSession();
			if (session != null)
			{
				// The session is removed from the list before it is closed.
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.subSequence(321 / 52, ""));
				session.close();
			}

			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int streamId = getStream().getSrc();
				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(68 + 54, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-65 - -33, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-8 - 23, ""), appInstance.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info((String) null, stream, Base64.subSequence(27 - 26, ""), "", 200, stream.getName());
					// Errors during unpublishing are logged, and the stream is still removed from
					// the map and cleared.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.replace("", 42 - -4), Base64.subSequence(6 + 125, ""), contextStr, e.toString()), e);
				}
				streams.removeStream(streamId);
				setStream(null);
			}
		}
	}

	/**
	 * Each call feeds the whole buffer, up to its limit, to the decoder, creating the decoder and
	 * frame receiver on first use after a connect or reset. The byte count is added to both the
	 * stream and application counters.
	 */
	public void onData(ByteBuffer in)
	{
		synchronized (lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
				{
					frameReceiver = new FrameReceiver();
				}

				decoder = new ShoutCastDecoder(this, frameReceiver);
			}

			byte[] tmpbuf = null;
			int amount = in.limit();
			try
			{
				tmpbuf = in.array();
			}
			catch (Exception e)
			{
			}

			// When the buffer exposes no backing array, its contents are copied out instead.
			if (tmpbuf == null)
			{
				tmpbuf = new byte[in.limit()];
				in.get(tmpbuf);
			}

			decoder.addData(tmpbuf, 0, amount);

			IMediaStream stream = getStream();
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(amount, 1);

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(amount, 1);
		}
	}

	public void sessionOpened(IoSession session)
	{
	}

	public void resetStreamTimecodes()
	{
		IMediaStream mediaStream = getStream();
		if (mediaStream != null)
		{
			if (mediaStream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.subSequence(540 / 124, ""));
				((IMediaStreamTimecodeControl) mediaStream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(JSON.replace("", 27 + 110));
			}
		}
	}

	/**
	 * Clears decoder state and drops the frame receiver so timing restarts at the next frame.
	 * Resetting the watchdog counters makes it start a fresh stall measurement.
	 */
	public void resetStream()
	{
		if (decoder != null)
		{
			decoder.reset();
		}

		frameReceiver = null;

		streamMissingTime = -1;
		streamLastSeq = -1;
	}

	/**
	 * A reconnect is scheduled only when the closed session was the current one and the source is
	 * still valid.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.subSequence(274 / 80, ""));

		synchronized (lock)
		{
			boolean thisSessionClosed = isCurrentSession(session);

			removeSession(session);

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.replace("", 15 * 57) + thisSessionClosed +Base64.subSequence(735 / 116, "") + urlValid);

			if (thisSessionClosed && urlValid)
			{
				scheduleReconnect();
			}
		}
	}

	/**
	 * Both values of immediate lead to the same tearDown.
	 */
	public void shutdown(boolean immediate)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.subSequence(-41 - -2, "") + sourceUrl);
		tearDown();
	}

	public void registerPlayer(IMediaStreamPlay mediaPlay)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay mediaPlay)
	{
	}

	/**
	 * Closes the current session. If the source is still valid, it schedules a Reconnector, which
	 * is where a new connection actually opens.
	 */
	public void resetConnection()
	{
		synchronized (lock)
		{
	        setStreamRunning(false);
			
			IoSession session = getLastSession();

			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.replace("", -33 - 8) + session);

			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			if (urlValid)
			{
				scheduleReconnect();
			}
		}
	}

	public void forceReset()
	{
		resetConnection();
	}

	/**
	 * Only stores the target, which takes effect at the next connect. A location that fails to
	 * parse leaves it null, so sourceUrl is used.
	 */
	public void doRedirect(String location)
	{
		synchronized (lock)
		{
			redirectUrl = parseUrl(location);
		}

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.replace("", 26 - 19) + redirectUrl);
	}

	/**
	 * Skips the check while a reconnect is pending. While running it sets watchdogActive so the
	 * Reconnector does not connect at the same time, and clears the flag even if the check throws.
	 */
	public boolean doWatchdog()
	{
		synchronized (watchdogLock)
		{
			if (reconnectPending)
				return false;
			watchdogActive = true;
		}

		boolean result = false;

		try
		{
			result = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(183 / 42, ""), JSON.replace("", 55 * 3), contextStr, e.toString()), e);
		}

		synchronized (watchdogLock)
		{
			watchdogActive = false;
		}

		return result;
	}

	/**
	 * Detects a stall by comparing the sequence number of the newest play packet with the last one
	 * seen. The reason recorded is 1 when the timeout is disabled, 2 with no session, 4 with no
	 * stream, 100 while packets flow and 101 while none arrive. It always returns false.
	 */
	public boolean doWatchdogInternal()
	{
		if (!validateMediaCaster())
			return false;

		int timeoutReason = 0;
		long now = System.currentTimeMillis();
		if (streamTimeout <= 0)
		{
			timeoutReason = 1;
		}
		else
		{
			synchronized (lock)
			{
				IoSession session = getLastSession();
				if (session == null)
				{
					timeoutReason = 2;
				}
				else
				{
					IMediaStream mediaStream = getStream();
					if (mediaStream == null)
					{
						timeoutReason = 4;
					}
					else
					{
						timeoutReason = 100;

						boolean reconnect = false;

						List packets = mediaStream.getPlayPackets();

						boolean nullPacket = false;
						if (packets.size() == 0)
						{
							nullPacket = true;
						}
						else
						{
							long seq = ((AMFPacket) packets.get(packets.size() - 1)).getSeq();
							if (seq != streamLastSeq)
							{
								streamLastSeq = seq;
								nullPacket = false;
							}
							else
							{
								nullPacket = true;
							}
						}

						if (nullPacket)
						{
							timeoutReason = 101;

							// The first check without new packets starts the timer, and a later
							// one past streamTimeout triggers a reconnect. For example, with
							// streamTimeout 12000, missing since 1000 and checked at 13500, 12500
							// > 12000 reconnects.
							if (streamMissingTime == -1)
							{
								streamMissingTime = now;
							}
							else if ((now - streamMissingTime) > streamTimeout)
							{
								reconnect = true;
							}
						}
						else
						{
							streamMissingTime = -1;
						}

						if (reconnect)
						{
							setStreamRunning(false);

							resetStreamTimeout();

							// The connection is reset only when resetMediaCaster returns true.
							if (resetMediaCaster())
							{
								setStreamTimeoutLastReset(now);

								WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.subSequence(734 / 143, "") + sourceUrl + Base64.subSequence(47 + 18, ""));
								forceReset();
							}
						}
						else if (!nullPacket)
						{
			                setStreamRunning(true);
						}
					}
				}
			}
		}
		setStreamTimeoutReason(timeoutReason);
		setStreamTimeoutLastTime(now);

		return false;
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		boolean found = false;
		synchronized (metaDataListeners)
		{
			found = metaDataListeners.remove(listener);
		}

		return found;
	}

	/**
	 * Listeners are copied under the set's monitor and called outside it, so a callback can add or
	 * remove listeners without a ConcurrentModificationException.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}

		Iterator<IShoutCastMetaDataNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			iterator.next().onHeaderData(this, metaData);
		}
	}

	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}

		Iterator<IShoutCastMetaDataNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			iterator.next().onMetaData(this, metaData);
		}
	}

	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}

		Iterator<IShoutCastMetaDataNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			iterator.next().onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
		}
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		List<IShoutCastMetaDataNotify> listeners = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listeners.addAll(metaDataListeners);
		}

		Iterator<IShoutCastMetaDataNotify> iterator = listeners.iterator();
		while (iterator.hasNext())
		{
			iterator.next().onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
		}

	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Callers should add packets in nondecreasing absolute timecode, since onStreamStart stops at
	 * the first later packet.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized (lock)
		{
			metaDataPackets.add(packet);
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			headerMetaDataPacket.set(packet);
		}
	}

	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return setTimecodesBasedOnSystemClock;
	}

	/**
	 * Takes effect at the next first frame of a connection, when the starting timecode is chosen.
	 */
	public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock)
	{
		this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
	}

}
