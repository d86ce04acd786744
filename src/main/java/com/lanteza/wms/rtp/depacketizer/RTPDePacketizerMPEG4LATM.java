/*
 * Depacketizes RTP audio carrying MPEG-4 LATM into individual AAC frames. On the first RTP packet
 * it looks for a hex StreamMuxConfig in the track info and parses it bit by bit, descending
 * through AudioSpecificConfig and GASpecificConfig, then derives a two-byte AAC codec config for
 * the track. If none is found it falls back to a default StreamMuxConfig. Each later packet is
 * split into frames using the parsed frame-length type, and each frame is written with an
 * RTCP-synchronized timecode. The codec config is written once before the first frame. The last
 * RTP timestamp is kept so getAdjTimecode can report the current position to the RTCP event
 * listener registered in startup.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.Locale;

/**
 * Per-track state: one instance holds the parsed config, the rollover-extended timestamp and the
 * pending-config flag, so it must not be shared between tracks.
 */
public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int DEFAULT_TIMESCALE = 32000;
	public static final int DEFAULT_CHANNELS = 2;
	
	public static final int MAX_LENTEST_COUNT = 10;
	
	// Tag for the AudioSpecificConfig
	class AudioSpecificConfig
	{
		/**
		 * Holds the result of parseAudioSpecificConfig; fields stay 0 for anything the bit reader
		 * did not reach before an exception.
		 */
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int psPresentFlag = 0;
		GASpecificConfig gaSpecificConfig = null;
		
		/**
		 * Builds a single-line debug dump of every field, each preceded by a label from the string
		 * helpers, and nests the GASpecificConfig dump when present.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.subSequence(21 + 17, ""));
			sb.append(JSON.replace("", 76 + 123) + audioObjectType);
			sb.append(Base64.subSequence(70 - 18, "") + extensionAudioObjectType);
			sb.append(JSON.replace("", 242 / 57) + samplingFrequencyIndex);
			sb.append(Base64.subSequence(-14 - 42, "") + samplingFrequency);
			sb.append(JSON.replace("", 48 + 7) + extensionSamplingFrequencyIndex);
			sb.append(JSON.replace("", 59 * 59) + extensionSamplingFrequency);
			sb.append(JSON.replace("", 123 + 62) + channelConfiguration);
			sb.append(JSON.replace("", -51 - 20) + sbrPresentFlag);
			sb.append(Base64.subSequence(57 + 21, "") + psPresentFlag);
			sb.append(JSON.replace("", 57 - -56) + (gaSpecificConfig == null ? Base64.subSequence(60 + 69, "") : gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}

	// Tag for the GASpecificConfig
	class GASpecificConfig
	{
		/**
		 * Filled by parseGASpecificConfig; coreCoderDelay and layerNumber stay 0 unless their
		 * conditional branches read them.
		 */
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNumber = 0;
		
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.subSequence(45 * 63, ""));
			sb.append(Base64.subSequence(-32 - 30, "") + frameLengthFlag);
			sb.append(JSON.replace("", 23 - 11) + dependsOnCoreCoder);
			sb.append(JSON.replace("", 287 / 83) + coreCoderDelay);
			sb.append(Base64.subSequence(-43 - -50, "") + extensionFlag);
			sb.append(JSON.replace("", 902 / 172) + layerNumber);
			sb.append("");
			return sb.toString();
		}
	}
	
	// Tag for the StreamMuxConfig
	class StreamMuxConfig
	{
		/**
		 * Filled by parseStreamMuxConfig; a default-constructed instance has frameLengthType 0, so
		 * the fallback path parses payload lengths as variable length.
		 */
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int latmValue = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLengthValue = 0;
		int taraBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.subSequence(47 - 11, ""));
			sb.append(JSON.replace("", 1710 / 248) + audioMuxVersion);
			sb.append(Base64.subSequence(694 / 141, "") + audioMuxVersionA);
			sb.append(Base64.subSequence(135 / 40, "") + latmValue);
			sb.append(JSON.replace("", 45 * 3) + allStreamsSameTimeFraming);
			sb.append(JSON.replace("", 3 * 37) + numSubFrames);
			sb.append(Base64.subSequence(40 - 21, "") + numProgram);
			sb.append(JSON.replace("", 403 / 71) + frameLengthType);
			sb.append(Base64.subSequence(14 + 92, "") + frameLengthValue);
			sb.append(JSON.replace("", 45 * 47) + taraBufferFullness);
			sb.append(JSON.replace("", 63 * 49) + (audioSpecificConfig == null ? JSON.replace("", 15 * 5) : audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		/**
		 * Packs the sampling-frequency index and channel configuration into a two-byte AAC config,
		 * defaulting to index 5 and 2 channels when no AudioSpecificConfig was parsed.
		 */
		public byte[] getCodecConfig()
		{
			byte[] codecConfig = new byte[2];
			
			int sampleRate = 5;
			int chConfig = 2;
			if (audioSpecificConfig != null)
			{
				sampleRate = audioSpecificConfig.samplingFrequencyIndex;
				chConfig = audioSpecificConfig.channelConfiguration;
			}
			
			codecConfig[0] = 0x10;// object type AAC LC
			// The upper three bits of the 4-bit index go into the low bits of byte 0, under the
			// 5-bit object type.
			codecConfig[0] += (sampleRate >> 1);
			
			codecConfig[1] = 0;
			// Compound assignment narrows to byte, so only the index's lowest bit survives, in bit
			// 7; with index 5 and 2 channels this gives 0x12, 0x90.
			codecConfig[1] += sampleRate << 0x07;
			codecConfig[1] += chConfig << 0x03;
			return codecConfig;
		}
	}

	/**
	 * Set until the codec config has been written once, immediately before the first frame; it is
	 * cleared even if the track has no config.
	 */
	private boolean codecConfigPending = true;

	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RTPSequence sequenceTracker = new RTPSequence();
	/**
	 * Timestamp after the last processed packet, or -1 before any packet; read by getAdjTimecode.
	 */
	private long lastTimecode = -1;
		
	/**
	 * Set on the first RTP packet and kept true afterward, because the fallback path also sets it.
	 */
	private boolean hasCodecConfig = false;
	private boolean usingFakeConfig = false;
	private int unusedCounterG = 0;
	private int unusedCounterH = 0;
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Extends the 32-bit RTP timestamp into a long so wraparound does not make timecodes jump
	 * backward.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);

	public RTPDePacketizerMPEG4LATM()
	{
		super();
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 33 * 55));
	}

	/**
	 * Accepts only audio tracks whose sample type, lowercased with the English locale, starts with
	 * the prefix returned by the string helper.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.replace("", -19 - -41)))
				return true;
		}
		return false;
	}

	/**
	 * After the base class and the debug dump, RTCP from an unexpected SSRC is dropped before it
	 * reaches the shared RTCP handler that supplies time sync.
	 */
	public void handleRTCPPacket(SocketAddress srcAddress, RTPTrack track, byte[] buffer, int offset, int len)
	{
		super.handleRTCPPacket(srcAddress, track, buffer, offset, len);

		if (debugLog)
		{
			int dlen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 46 + 31)+track.getTrackId()+""+len+JSON.replace("", -20 - 49)+DebugUtils.formatBytesShort(buffer, offset, dlen)+"");
		}

		if (!checkRTCPSSRC(srcAddress, track, buffer, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(srcAddress, track, buffer, offset, len);
	}

	// add up to 4 bytes of data into latm value
	private final int readLatmValue(BitReader bitReader)
	{
		// take length
		int lenSize = bitReader.getInt(2);
		
		// build value
		int latmValue = 0;
		// A 2-bit field n gives n+1 big-endian bytes; for example n=1 followed by bytes 0x01 0x02
		// yields 258.
		for(int i=0; i<=lenSize; i++)
			latmValue = (latmValue << 8) + bitReader.getInt(8);
		
		return latmValue;
	}

	/**
	 * Reads fields in bitstream order; any exception is logged and the partly filled object is
	 * still returned, so the caller continues with zeros.
	 */
	private final GASpecificConfig parseGASpecificConfig(BitReader bitReader, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		
		try
		{
			gaSpecificConfig.frameLengthFlag = bitReader.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = bitReader.getInt(1);
			
			// The 14-bit core coder delay is present only when dependsOnCoreCoder is set; skipping
			// it would misalign every later field.
			if(gaSpecificConfig.dependsOnCoreCoder == 1)
				gaSpecificConfig.coreCoderDelay = bitReader.getInt(14);
			
			gaSpecificConfig.extensionFlag = bitReader.getInt(1);
			
			if (audioSpecificConfig.channelConfiguration == 0)
			{
				// program_config_element is not parsed
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(36 + 29, ""));
			}
	
			// Object types 6 and 20 carry a 3-bit layer number at this point in the stream.
			if ((audioSpecificConfig.audioObjectType == 6) || (audioSpecificConfig.audioObjectType == 20))
			{
				gaSpecificConfig.layerNumber = bitReader.getInt(3);
			}
	
			if (gaSpecificConfig.extensionFlag == 1)
			{
				// extension data is not parsed
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(43 * 55, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(52 + 40, ""), e);
		}
   		
		return gaSpecificConfig;
	}

	/**
	 * Reads the object type, sampling frequency and channels, handles the type-5 extension prefix,
	 * and then parses GA config for the supported object types.
	 */
	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader bitReader)
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();

		try
		{
			audioSpecificConfig.audioObjectType = bitReader.getInt(5);
			// Object type 31 is an escape: the real type is 32 plus the next 6 bits, so 31
			// followed by 10 gives 42.
			if (audioSpecificConfig.audioObjectType == 31)
				audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);
	
			audioSpecificConfig.samplingFrequencyIndex = bitReader.getInt(4);
			// Index 15 means an explicit 24-bit frequency follows; any other index is looked up in
			// the AAC sample-rate table.
			if (audioSpecificConfig.samplingFrequencyIndex == 0x0f)
				audioSpecificConfig.samplingFrequency = bitReader.getInt(24);
			else
				audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];
	
			audioSpecificConfig.channelConfiguration = bitReader.getInt(4);
	
			// For object type 5, the extension frequency and then the underlying object type
			// follow, and the later switches work on that underlying type.
			if (audioSpecificConfig.audioObjectType == 5)
			{
				audioSpecificConfig.extensionAudioObjectType = audioSpecificConfig.audioObjectType;
				audioSpecificConfig.sbrPresentFlag = 1;
				audioSpecificConfig.extensionSamplingFrequencyIndex = bitReader.getInt(4);
				if (audioSpecificConfig.extensionSamplingFrequencyIndex == 0x0f)
					audioSpecificConfig.extensionSamplingFrequency = bitReader.getInt(24);
				else
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];

				audioSpecificConfig.audioObjectType = bitReader.getInt(5);
				if (audioSpecificConfig.audioObjectType == 31)
					audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);
			}

			// Only these object types are followed by a GASpecificConfig; for others, nothing more
			// is read and a warning with the type is logged.
			switch (audioSpecificConfig.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					audioSpecificConfig.gaSpecificConfig = parseGASpecificConfig(bitReader, audioSpecificConfig);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 59*59) + audioSpecificConfig.audioObjectType);
			}
		
			// These types only log a warning; no further fields are read for them.
			switch (audioSpecificConfig.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:	
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(109 + 34, ""));
					break;
				default:
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 714 / 103), e);
		}
		return audioSpecificConfig;
	}

	/**
	 * Parses the top-level LATM mux config; only the first layer of the first program is fully
	 * handled, and the loops stop after it with a warning.
	 */
	private final StreamMuxConfig parseStreamMuxConfig(BitReader bitReader)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();

		try
		{
			streamMuxConfig.audioMuxVersion = bitReader.getInt(1);
			streamMuxConfig.audioMuxVersionA = 0;
	
			if (streamMuxConfig.audioMuxVersion == 1)
				streamMuxConfig.audioMuxVersionA = bitReader.getInt(1);
		
			streamMuxConfig.latmValue = 0;
				
			// When audioMuxVersionA is 1, nothing beyond the version bits is read, so the result
			// keeps its defaults.
			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				if (streamMuxConfig.audioMuxVersion == 1)
					streamMuxConfig.latmValue = readLatmValue(bitReader);
				
				streamMuxConfig.allStreamsSameTimeFraming = bitReader.getInt(1) == 1;
				if (!streamMuxConfig.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(-2 - -36, "")+streamMuxConfig.allStreamsSameTimeFraming);
	
				streamMuxConfig.numSubFrames = bitReader.getInt(6);
				streamMuxConfig.numProgram = bitReader.getInt(4);
			
				for (int prog = 0; prog <= streamMuxConfig.numProgram; prog++)
				{
					int numLayer = bitReader.getInt(3);
					for (int lay = 0; lay <= numLayer; lay++)
					{
						// The first layer of the first program always carries its own config;
						// every later one reads a flag saying whether it reuses the previous
						// config.
						boolean useSameConfig = (prog > 0) | (lay > 0);
						if (useSameConfig)
						{
							useSameConfig = bitReader.getInt(1) == 1;
						}
	
						if (!useSameConfig)
						{
							// An AudioSpecificConfig is parsed only for audioMuxVersion 0; version
							// 1 configs are not read, so later fields are read from a misaligned
							// position.
							if (streamMuxConfig.audioMuxVersion == 0)
							{
								streamMuxConfig.audioSpecificConfig = parseAudioSpecificConfig(bitReader);
							}
							else
								WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 31*33));
						}
			
						streamMuxConfig.frameLengthType = bitReader.getInt(3);
						// Type 0 (variable-length frames) is followed by an 8-bit buffer fullness;
						// type 1 (fixed-length frames) by a 9-bit frame length. Other types are
						// left at their defaults and only logged.
						if (streamMuxConfig.frameLengthType == 0)
						{
							streamMuxConfig.taraBufferFullness = bitReader.getInt(8);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							streamMuxConfig.frameLengthValue = bitReader.getInt(9);
						}
						else
						{
		// need to handle these values
		// frameLengthType 2, 3, 4 are CELP frame lengths
		// frameLengthType 5, 6 ,7 are HVXC frame lengths
							WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(396 / 59, "")+streamMuxConfig.frameLengthType);
						}
					
						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.replace("", -24 - 3)+numLayer);
							break;
						}
					}
					
					if (streamMuxConfig.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 110 - 5)+streamMuxConfig.numProgram);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 101), e);
		}
		return streamMuxConfig;
	}

	/**
	 * Returns true whenever the track-info hex string decodes to bytes, because
	 * parseStreamMuxConfig catches its own errors and never returns null; on success it also
	 * stores the derived two-byte config on the track.
	 */
	private final boolean readCodecConfigFromTrack(RTPTrack track)
	{
		boolean result = false;
			
		String codecConfigHexString = track.getTrackInfo(Base64.subSequence(313 / 45, ""));
		if (codecConfigHexString != null)
		{
			byte codecConfig[] = BufferUtils.decodeHexString(codecConfigHexString);
			if (codecConfig != null)
			{
				BitReader bitReader = new BitReader(codecConfig);
				try
				{
					streamMuxConfig = parseStreamMuxConfig(bitReader);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(731 / 212, ""), e);
					return result;
				}

				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 32-11)+streamMuxConfig.toString());
					track.setCodecConfig(streamMuxConfig.getCodecConfig());
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Packs the same way as StreamMuxConfig.getCodecConfig, using the caller's index and channel
	 * count instead of parsed values.
	 */
	public byte[] getFakeCodecConfig(int sampleRate, int chConfig)
	{
		byte[] codecConfig = new byte[2];
		
		codecConfig[0] = 0x10;// object type AAC LC
		codecConfig[0] += (sampleRate >> 1);
		
		codecConfig[1] = 0;
		codecConfig[1] += sampleRate << 0x07;
		codecConfig[1] += chConfig << 0x03;
		return codecConfig;
	}

	public void handleRTPPacket(SocketAddress srcAddress, RTPTrack track, byte[] buffer, int offset, int len)
	{
		super.handleRTPPacket(srcAddress, track, buffer, offset, len);

		if (debugLog)
		{
			int dlen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 3*21)+track.getTrackId()+""+len+Base64.subSequence(25 * 31, "")+DebugUtils.formatBytesShort(buffer, offset, dlen)+"");
		}

		// Receiver reports see every packet, including ones later dropped by the SSRC check.
		receiverReportHandler.handleRTPPacket(srcAddress, track, buffer, offset, len);
		
		if (!checkRTPSSRC(srcAddress, track, buffer, offset, len))
			return;
		
		// Padding is stripped before the sequence tracker and the payload parser, so len covers
		// only the header and the data.
		len = removeRTPPadding(buffer, offset, len);
		
		sequenceTracker.handleRTPPacket(track, buffer, offset, len);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, which is extended through the
		// rollover counter.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		rtpTimestamp.set(timestamp);

		// 10 is the AAC audio codec id
		setAudioCodecId(track, 10);

		// Config lookup runs once, on the first packet; if the track has none, an empty
		// StreamMuxConfig is used so frames are still split and written.
		if (!hasCodecConfig)
		{
			hasCodecConfig = readCodecConfigFromTrack(track);

			if (!hasCodecConfig)
			{
				// if no config data is found then use "empty" config to get audio headers sent
				streamMuxConfig = new StreamMuxConfig();
				hasCodecConfig = true;
				usingFakeConfig = true;
			}
		}

		try
		{
			boolean marker = ((buffer[offset + 1] >> 0x07) & 0x01) == 1;
			// Payload parsing starts after the 12-byte fixed RTP header and any header extension.
			int dataPos = skipRTPExtensions(buffer, offset, len, 12);
			if (hasCodecConfig)
			{
				int dataPayloadPos = 0;
				int dataPayloadLen = len - dataPos;
				int timecodeScale = track.getTimescale();

				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, rtpTimestamp.get());
				// Until RTCP time sync is ready, the packet's frames are discarded and only the
				// missing-RTCP warning check runs; lastTimecode is still updated.
				if (!isTimeSyncReady)
				{
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else if (streamMuxConfig.frameLengthType <= 1)
				{
					do
					{
						int framePayloadLen = 0;
			
						// A variable frame length is the sum of length bytes, continuing while a
						// byte is 0xff; for example 0xff then 0x10 gives 271.
						if (streamMuxConfig.frameLengthType == 0)
						{
							int val;
							do
							{
								val = (int) (buffer[offset + dataPos + dataPayloadPos] & 0xff);
								framePayloadLen = framePayloadLen + val;
								dataPayloadPos++;
								dataPayloadLen--;
							} while (val == 0xff && framePayloadLen <= dataPayloadLen && dataPayloadLen > 0);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							framePayloadLen = streamMuxConfig.frameLengthValue ;
						}
			
						// A zero length, or one longer than the remaining payload, stops
						// processing of the rest of this packet.
						if (framePayloadLen == 0 || framePayloadLen > dataPayloadLen)
						{
							WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 61+122)+framePayloadLen+""+dataPayloadLen);
							break;
						}
						
						// The current RTP timestamp is converted to a timecode on the track's
						// timescale using the RTCP sync.
						long currentTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timecodeScale);
				
						if (codecConfigPending)
						{
							// Only a config already on the track is written; with the fallback
							// config none is set here, so this step may write nothing.
							byte[] codecConfig = track.getCodecConfig();
			
							if (codecConfig != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 86+9)+DebugUtils.formatBytesShort(codecConfig));
									AACFrame fd = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (fd != null)
									{
										WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(1218 / 212, "")+fd.toString());
									}
								}
								
								// write the codec config
								RTPUtils.writeCodecConfig(track, currentTimecode, codecConfig);
							}
			
							codecConfigPending = false;
						}
			
						RTPPacket rtpPacket = null;
						rtpPacket = new RTPPacket();
			
						// Every frame is emitted as an audio packet with codec id 10, matching
						// setAudioCodecId above.
						rtpPacket.setType(8);
						rtpPacket.setFrameType(15);
			
						// create a packet fragment pointing to the incoming RTP packet buffer
						rtpPacket.addFragment(new PacketFragment(buffer, offset + dataPos + dataPayloadPos, framePayloadLen));
			
						rtpPacket.setCodec(10);
						rtpPacket.setTimecode(rtpTimestamp.get());
			
						if (debugLog)
							rtpPacket.setDebugLog(true);
			
						rtpPacket.write(track, currentTimecode);
			
						// Each later frame in the same RTP packet gets its timestamp advanced by
						// one frame's sample count.
						long nextTimecode = rtpTimestamp.get() + track.getSamplesPerFrame();
						rtpTimestamp.setAbs(nextTimecode);
			
						// Advances past the frame; the loop ends when the payload is fully
						// consumed.
						dataPayloadPos = dataPayloadPos + framePayloadLen;
						dataPayloadLen = dataPayloadLen - framePayloadLen;
					} 
					while (dataPayloadLen > 0);
				}
			}
			// Records the timestamp after the last frame, advanced past it, for getAdjTimecode.
			lastTimecode = rtpTimestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence(1279 / 231, ""), e);
		}
	}
	
	/**
	 * Registers this depacketizer as the timecode provider of the RTCP listener, then adds that
	 * listener to the RTCP handler.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns -1 until a packet has been processed and time sync is ready; otherwise converts
	 * lastTimecode to the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long timecode = -1;
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
				timecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return timecode;
	}
}
