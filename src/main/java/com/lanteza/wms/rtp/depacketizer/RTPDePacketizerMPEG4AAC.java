/*
 * Turns RTP audio packets carrying MPEG-4 AAC into timed audio packets for the track.
 * handleRTPPacket reads the AU header settings from the track info, parses each packet's AU header
 * section bit by bit, and cuts each access unit out of the payload. It strips an ADTS header when
 * one is present, then writes the unit at a timecode converted through the RTCP time sync. A
 * 32-bit rolling RTP timestamp is shared across calls, along with a pending packet and a one-time
 * codec-config flag; getAdjTimecode reads the last timestamp reached. startup must run first so
 * RTCP events can ask this object for timecodes.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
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

/**
 * Acts as the depacketizer and also as the timecode provider that startup registers with the RTCP
 * event handler.
 */
public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Stays true until the first time-synced AU is written, so any codec config goes out once
	 * before the first media packet.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Holds the AU being assembled; it is cleared after it is written or when time sync is not
	 * ready, so it never spans packets.
	 */
	private RTPPacket pendingPacket = null;

	/**
	 * Set only once a nonzero AU index width is read; until then the track info is re-read on
	 * every packet.
	 */
	private boolean parametersReady = false;
	private int sizeLength = 0;
	private int auHeaderBytes = 0;
	private int fixedAuSize = 0;
	private int frameDuration = 0;
	private int auxDataBits = 0;
	private int sizeDeltaBits = 0;
	private int auIndexBits = 0;
	private int firstAuIndexBits = 0;
	private int indexDeltaBits = 0;
	private int ctsDeltaBits = 0;
	private int dtsDeltaBits = 0;
	private int randomAccessBits = 0;
	private int auxBits = 0;

	private long lastTimecode = -1L;
	/**
	 * Widens the 32-bit RTP timestamp so values keep increasing across a wrap instead of jumping
	 * back to zero.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean strictAuHeaders = false;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if(debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 23 * 33));
		}
		// The current field value, false, is the default when the property is absent.
		strictAuHeaders = properties.getPropertyBoolean(Base64.subSequence(114 + 95, ""),strictAuHeaders);
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return rtpTrack.isAudio();
	}

	public void handleRTCPPacket(SocketAddress fromSocketAddress, RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		super.handleRTCPPacket(fromSocketAddress, rtpTrack, buf, offset, len);
		if (debugLog)
		{
			int dumplen = len;
			// Caps the debug dump at 16 bytes.
			if (dumplen > 0x10)
				dumplen = 0x10;
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(29 * 25, "") + rtpTrack.getTrackId() + "" + len + JSON.replace("", 11 * 47) + DebugUtils.formatBytesShort(buf, offset, dumplen) + "");
		}
		// Packets whose SSRC fails the check are dropped before they reach the RTCP handler.
		if (!checkRTCPSSRC(fromSocketAddress, rtpTrack, buf, offset, len))
			return;
		rtcpHandler.handleRTCPPacket(fromSocketAddress, rtpTrack, buf, offset, len);
	}

	/**
	 * Returns defValue when the key is missing or its value does not parse, e.g. "abc" gives 0.
	 */
	private final int getTrackInfoInt(RTPTrack rtpTrack, String key, int defValue)
	{
		String value = rtpTrack.getTrackInfo(key);
		if (value != null)
		{
			try
			{
				return Integer.parseInt(value);
			}
			catch (Exception ex)
			{
				// not a number: fall back to the default
			}
		}
		return defValue;
	}

	public void handleRTPPacket(SocketAddress fromSocketAddress, RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		super.handleRTPPacket(fromSocketAddress, rtpTrack, buf, offset, len);
		if (debugLog)
		{
			int dumplen = len;
			if (dumplen > 0x10)
				dumplen = 0x10;
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 18 - 5) + rtpTrack.getTrackId() + "" + len + JSON.replace("", 82 + 90) + DebugUtils.formatBytesShort(buf, offset, dumplen) + "");
		}
		// The receiver report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(fromSocketAddress, rtpTrack, buf, offset, len);
		if (!checkRTPSSRC(fromSocketAddress, rtpTrack, buf, offset, len))
			return;
		// Padding is removed first so the sequence tracker and the payload parsing use the real
		// length.
		len = removeRTPPadding(buf, offset, len);
		rtpSequence.handleRTPPacket(rtpTrack, buf, offset, len);
		// Bytes 4 to 7 of the RTP header hold the 32-bit big-endian timestamp.
		long timecode = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		timestamp.set(timecode);

		setAudioCodecId(rtpTrack, 10);

		try
		{
			// The marker is the top bit of byte 1; here it is only logged.
			boolean marker = ((buf[offset + 1] >> 7) & 0x01) == 1;

			// Returns the offset past the 12-byte fixed header and any header extension.
			int headerSize = skipRTPExtensions(buf, offset, len, 0xc);				// Skip RTP Header

			if (!parametersReady)
			{
				sizeLength = getTrackInfoInt(rtpTrack, Base64.subSequence(9 * 19, ""), 0x0);
				fixedAuSize = getTrackInfoInt(rtpTrack, JSON.replace("", -26 - 59), 0x0);
				frameDuration = getTrackInfoInt(rtpTrack, JSON.replace("", -40 - 43), 0x0);
				auxDataBits = getTrackInfoInt(rtpTrack, Base64.subSequence(113 + 6, ""), 0x0);
				sizeDeltaBits = getTrackInfoInt(rtpTrack, JSON.replace("", 83 - 51), 0x0);
				auIndexBits = getTrackInfoInt(rtpTrack, Base64.subSequence(37 * 37, ""), 0x0);
				firstAuIndexBits = getTrackInfoInt(rtpTrack, JSON.replace("", 769 / 116), 0x0);
				indexDeltaBits = getTrackInfoInt(rtpTrack, Base64.subSequence(23 * 11, ""), 0x0);
				ctsDeltaBits = getTrackInfoInt(rtpTrack, JSON.replace("", 789 / 252), 0x0);
				dtsDeltaBits = getTrackInfoInt(rtpTrack, Base64.subSequence(57 * 15, ""), 0x0);
				randomAccessBits = getTrackInfoInt(rtpTrack, Base64.subSequence(-37 - 53, ""), 0x0);
				auxBits = getTrackInfoInt(rtpTrack, Base64.subSequence(735 / 222, ""), 0x0);
				// Size field bytes rounded up plus 2, e.g. sizeLength 13 gives 1 + 1 + 2 = 4.
				if (sizeLength > 0)
					auHeaderBytes = (sizeLength / 8) + (((sizeLength % 8) > 0) ? 1 : 0) + 2;
				// If both index widths are zero, no AU is ever extracted and the settings are read
				// again on the next packet.
				if (auIndexBits + firstAuIndexBits > 0)
					parametersReady = true;

				if (parametersReady && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(508 / 86, "") + sizeLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 1044 / 200) + fixedAuSize);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(505 / 84, "") + frameDuration);
					WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 219 / 63) + auxDataBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(51 * 27, "") + sizeDeltaBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-39 - -19, "") + auIndexBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(30 - 11, "") + auIndexBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(86 + 109, "") + indexDeltaBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(20 + 86, "") + ctsDeltaBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(61 * 35, "") + dtsDeltaBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(33 * 37, "") + randomAccessBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(1465 / 234, "") + auxBits);
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(227 / 70, "") + sizeLength);
				}
			}

			if (parametersReady)
			{
				int rtpDataLen = 0;
				// The first two payload bytes give the AU header section length in bits,
				// big-endian.
				int avHeadersLen = (buf[offset + headerSize] & 0xff) << 8;
				avHeadersLen = avHeadersLen + (buf[offset + headerSize + 1] & 0xff);
				// Converts bits to whole bytes plus the 2-byte length field, e.g. 16 bits gives 2
				// + 0 + 2 = 4.
				int auHeadersSize = (avHeadersLen / 8) + (((avHeadersLen % 8) > 0) ? 1 : 0) + 2;
				int i = 0;
				int lastIndex = 0;
				BitReader bitReader = null;
				// A declared section longer than the packet leaves bitReader null, so the loop
				// below is skipped.
				if (auHeadersSize <= len - headerSize)
				{
					byte[] bdata = new byte[auHeadersSize - 2];
					System.arraycopy(buf, offset + headerSize + 2, bdata, 0, bdata.length);
					bitReader = new BitReader(bdata);
				}
				
				int timescale = rtpTrack.getTimescale();
				boolean tryNext = true;
				long baseTimestamp = timestamp.get();

				// Each pass reads one AU header in a fixed field order; any field lacking enough
				// bits ends the loop.
				while (bitReader != null)
				{
					int currentIndex = 0;
					// The value read here is used as the AU's byte size; without an index width,
					// the fixed size stands in for it.
					if (auIndexBits > 0)
					{
						if(bitReader.remaining() < auIndexBits)
							break;
						currentIndex = bitReader.getInt(auIndexBits);
					}
					else if(fixedAuSize > 0)
					{
						currentIndex = fixedAuSize;
					}

					// The first header reads the full first index, and each later one adds a delta
					// to it.
					if(tryNext && (firstAuIndexBits>0))
					{
						if(bitReader.remaining() < firstAuIndexBits)
							break;
						lastIndex = bitReader.getInt(firstAuIndexBits);
					}
					else if(!tryNext && indexDeltaBits>0)
					{
						if(bitReader.remaining() < indexDeltaBits)
							break;
						lastIndex += bitReader.getInt(indexDeltaBits);
					}

					int ctsDeltaValue = 0;
					int ctsDeltaFlag = 0;
					if (ctsDeltaBits > 0)
					{
						if(bitReader.remaining() < 1)
							break;

						ctsDeltaFlag = bitReader.getBit();
						if (ctsDeltaFlag > 0)
						{
							if(bitReader.remaining() < ctsDeltaBits)
								break;

							ctsDeltaValue = bitReader.getIntSigned(ctsDeltaBits);
						}
					}

					int dtsDeltaValue = 0;
					int dtsDeltaFlag = 0;
					if (dtsDeltaBits > 0)
					{
						if(bitReader.remaining() < 1)
							break;

						dtsDeltaFlag = bitReader.getBit();
						if (dtsDeltaFlag > 0)
						{
							if(bitReader.remaining() < dtsDeltaBits)
								break;

							dtsDeltaValue = bitReader.getIntSigned(dtsDeltaBits);
						}
					}

					int randomAccessValue = 0;
					if (randomAccessBits > 0)
					{
						if(bitReader.remaining() < 1)
							break;

						randomAccessValue = bitReader.getBit();
					}
					int auxDataValue = 0;
					if (auxBits > 0)
					{
						if(bitReader.remaining() < auxBits)
							break;

						auxDataValue = bitReader.getInt(auxBits);
					}

					// Later AUs advance the timestamp by frameDuration, or by samples per frame
					// when that is 0, e.g. 1024. A CTS delta instead sets it to the packet's base
					// timestamp plus the delta; the first AU keeps the RTP timestamp.
					if(!tryNext)
					{
						long newTimestamp = timestamp.get();
						if(ctsDeltaFlag==0)
							newTimestamp += frameDuration>0?frameDuration:rtpTrack.getSamplesPerFrame();
						else
							newTimestamp = baseTimestamp+ctsDeltaValue;

						timestamp.setAbs(newTimestamp);
					}

					// A DTS delta is applied on top of whatever timestamp the step above produced.
					if(dtsDeltaFlag>0)
					{
						long newTimestamp = timestamp.get();
						newTimestamp += dtsDeltaValue;
						timestamp.setAbs(newTimestamp);
					}

					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 63 + 28) + marker + Base64.subSequence(905 / 156, "") + timestamp.get() + Base64.subSequence(37 - 35, "") + currentIndex + Base64.subSequence(11 - -60, "") + lastIndex
								+ JSON.replace("", -3 - -10) + ctsDeltaValue + Base64.subSequence(15 * 41, "") + dtsDeltaValue
								+ JSON.replace("", 100 + 6) + randomAccessValue + Base64.subSequence(59 * 43, "") + auxDataValue);
					}


					if (currentIndex > 0)
					{
						// Payload start plus the AU header section, plus auHeaderBytes, plus the
						// sizes of earlier AUs in this packet.
						int rtpDataOffset = offset + headerSize + auHeadersSize + auHeaderBytes + rtpDataLen;
						// An AU is taken only if all of its bytes are in this packet; otherwise it
						// is skipped.
						if ((offset + len - rtpDataOffset) >= currentIndex)
						{
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								// The packet takes the timestamp of the AU that created it.
								pendingPacket.setTimecode(timestamp.get());
							}
							PacketFragment fragment = new PacketFragment(buf, rtpDataOffset, currentIndex);

							pendingPacket.addFragment(fragment);

							// If the first fragment decodes as an AAC frame whose size equals the
							// whole packet, the 7-byte ADTS header is cut from the fragment and
							// the packet size. The frame also supplies a 2-byte codec config when
							// the track has none.
							IPacketFragment firstFragment = (IPacketFragment) pendingPacket.getFragments().get(0);
							if (firstFragment != null && firstFragment.getLen() >= 7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(firstFragment.getBuffer(), firstFragment.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(JSON.replace("", -4 - 4) + pendingPacket.getSize() + JSON.replace("", 498 / 114) + aacFrame.toString());

									if (aacFrame.getSize() == pendingPacket.getSize())
									{
										// strip off ADTS header
										if (rtpTrack.getCodecConfig() == null)
										{
											byte[] codecConfig = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
											rtpTrack.setCodecConfig(codecConfig);
										}

										firstFragment.setOffset(firstFragment.getOffset() + 7);
										firstFragment.setLen(firstFragment.getLen() - 7);
										pendingPacket.setSize(pendingPacket.getSize() - 7);
									}
								}
							}

							// Without time sync the AU is discarded rather than kept.
							boolean timecodeReady = rtcpHandler.isTimeSyncReady(rtpTrack, pendingPacket.getTimecode());
							if (!timecodeReady)
							{
								pendingPacket = null;
								if (timecodeReady != true)
									this.checkRTCPMissingWarning();
							}
							else
							{
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

								// Writes the config at the same timecode as the first packet; the
								// flag clears even when the track has no config.
								if (codecConfigPending)
								{
									byte[] codecConfig = rtpTrack.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.subSequence(37 * 3, "") + DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(Base64.subSequence(61 * 25, "") + aacFrame.toString());
										}
										RTPUtils.writeCodecConfig(rtpTrack, adjTimecode, codecConfig);
									}
									codecConfigPending = false;
								}

								if (debugLog)
									pendingPacket.setDebugLog(true);

								pendingPacket.write(rtpTrack, adjTimecode);
								pendingPacket = null;
							}
						}
					}
					// The size is counted even for skipped AUs so that later AU offsets stay
					// aligned with the payload.
					rtpDataLen += currentIndex;

					i++;
					tryNext = false;

					// Stops once the bits consumed reach the declared section length, so trailing
					// padding bits are never parsed as a header.
					if(bitReader.count()>=avHeadersLen)		// all AU headers have been read
						break;
				}
			}
			// Updated after every packet, even one where no AU was extracted.
			lastTimecode = timestamp.get();
		}
		catch (Exception ex)
		{
			// Any parsing error drops the rest of the packet and is logged as a warning.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence(36 - -56, ""), ex);
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Sets this object as the timecode provider before adding the listener, so events can
		// never reach a handler that has no provider.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack );
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a packet has set lastTimecode and time sync is ready for it; otherwise it
	 * returns the synced timecode at the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1L;
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		}
		return adjTimecode;
	}
}
