/*
 * Turns FLV-framed H.264 video packets into RTP payloads in the RFC 3984 formats and builds the
 * SDP description for the track. Each media packet either refreshes the stored AVC decoder
 * configuration or has its length-prefixed NAL units split into single-NAL, STAP-A aggregate or
 * FU-A fragment packets. Every payload is queued as a PendingBlock with twelve leading bytes left
 * for the RTP header, then written in one batch by writePendingBlocks. handleAMFPacket picks one
 * of two packing strategies from a stream property read once on the first packet.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the latest AVC configuration between calls, so a config packet must arrive before the NAL
 * length size is known; until then four-byte lengths are assumed.
 */
public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper bound on RTP payload bytes, not counting the 12-byte header; a single NAL packet or
	 * FU-A payload never exceeds it.
	 */
	protected int maxPacketSize = 1360;

	/**
	 * NAL units waiting to be packed by the multi strategy; flushPendingFragments empties it, and
	 * every call flushes it before returning.
	 */
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	/**
	 * Selects evenly sized FU-A chunks instead of maximum-size chunks followed by a short
	 * remainder.
	 */
	protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;

	protected long lastTimecode = -1;

	/**
	 * True uses handleAMFPacketSingleOptimization and false uses handleAMFPacketMultiOptimization;
	 * it can be overridden by a stream property.
	 */
	protected boolean singleOptimization = true;
	/**
	 * Guards the one-time property lookup; if the first packet arrives with a null stream, the
	 * default stays in force.
	 */
	protected boolean inited = false;

	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	public RTPPacketizerRFC3984H264()
	{
		// 97 lies in the RTP dynamic payload type range, 96 to 127, and is used for the rtpmap,
		// fmtp and framesize lines.
		sdpTypeId = 97;
	}

	@SuppressWarnings("resource")
	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket inPacket, long ctsUncorrected)
	{
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					singleOptimization = props.getPropertyBoolean(JSON.replace("", -35 - 30), singleOptimization);
			}
			inited = true;
		}

		// The choice is read per call but is fixed after the first packet, so one stream always
		// uses the same packing.
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, stream, track, inPacket, ctsUncorrected);

		return handleAMFPacketMultiOptimization(outputStream, stream, track, inPacket, ctsUncorrected);
	}

	/**
	 * Packs NAL units greedily: small units are batched into STAP-A packets that fit
	 * maxPacketSize, and oversized units are split into FU-A packets, with any open batch flushed
	 * first so send order matches input order.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket inPacket, long ctsUncorrected)
	{
		int outBytes = 0;

		// RTCP output is counted even when the packet is too short or parsing throws.
		outBytes += rtcpSender.sendRTCP(outputStream, this, stream, track, inPacket, ctsUncorrected);

		try
		{
			// Nine bytes is the 5-byte FLV AVC tag header plus at least one 4-byte NAL length.
			if (inPacket.getSize() >= 9)
			{
				byte[] inData = inPacket.getData();
				int inSize = inPacket.getSize();

				int firstByte = inPacket.getFirstByte();
				int secondByte = inPacket.getSecondByte();

				int videoCodecId = FLVUtils.getVideoCodec(firstByte);

				if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
				{
					// A second byte of 0 marks an AVC sequence header; the AVCC record starts
					// after the 5-byte FLV tag header.
					if (secondByte == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(inData, 5, inSize - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(inData, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(inPacket))
				{
					int timescale = track.getTimescale();
					// Converts milliseconds to track ticks; for example, a cts of 1000 with a 40
					// ms composition offset at 90000 Hz gives 1040 * 90000 / 1000 = 93600.
					long timecode = (ctsUncorrected + FLVUtils.getVideoTimecodeOffset(inData)) * timescale / 1000;
					lastTimecode = timecode;

					int nalUnitLenSize = 4;
					if (h264CodecConfigInfo != null)
						nalUnitLenSize = h264CodecConfigInfo.getNALUnitLen();

					int inOffset = 5;

					// Walks length-prefixed NAL units. A zero, negative or overrunning length
					// stops the walk, and the rest of the packet is dropped.
					while (inOffset + nalUnitLenSize <= inSize)
					{
						int nalUnitLen = BufferUtils.byteArrayToInt(inData, inOffset, nalUnitLenSize);

						inOffset += nalUnitLenSize;

						if (nalUnitLen <= 0 || inOffset + nalUnitLen > inSize)
							break;

						// Units larger than one payload must be fragmented, because STAP-A can
						// only carry whole units.
						if (nalUnitLen > maxPacketSize)
						{
							if (pendingCount > 0)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
								pendingCount = 0;
								pendingSize = 0;
							}

							// FU-A fragmentation with evenly sized chunks
							if (isBalanced)
							{
								// Two bytes per packet go to the FU indicator and FU header, and
								// the original one-byte NAL header is not copied, so source counts
								// only the bytes after it.
								int available = maxPacketSize - 2;
								int source = nalUnitLen - 1;
								// Ceiling division. With maxPacketSize 1360 and a 3000-byte NAL,
								// source is 2999, available is 1358, and packetCount is 3.
								int packetCount = (source / available) + ((source % available) > 0 ? 1 : 0);
								// Spreads the bytes evenly: 2999 over 3 packets gives chunkSize
								// 1000, so the chunks are 1000, 1000 and 999 instead of 1358, 1358
								// and 283.
								int chunkSize = (source / packetCount) + ((source % packetCount) > 0 ? 1 : 0);

								int chunkStart = 1;
								byte nalHeader = inData[inOffset];

								int packet = 0;
								do
								{
									int payloadLen = chunkSize;
									if (chunkStart + payloadLen > nalUnitLen)
										payloadLen = nalUnitLen - chunkStart;

									// 12 header bytes plus the FU indicator, FU header and chunk.
									int len = 14 + payloadLen;
									byte[] data = new byte[len];

									addPendingBlock(new PendingBlock(data, len, timecode));

									// FU indicator: the F and NRI bits of the original header with
									// type 28, which marks FU-A.
									data[12] = (byte) ((nalHeader & 0xE0) + 28);
									// FU header: the start bit (128) is set on the first chunk,
									// the end bit (64) is set when the chunk reaches the end of
									// the NAL, and the low five bits keep the original NAL type.
									data[13] = (byte) ((packet == 0 ? 128 : 0) + (chunkStart + payloadLen == nalUnitLen ? 64 : 0) + (nalHeader & 0x1F));

									System.arraycopy(inData, inOffset + chunkStart, data, 14, payloadLen);

									packet++;
									chunkStart += payloadLen;
								} while (chunkStart < nalUnitLen);
							}

							else
							{
								// Fixed-size fragmentation: every chunk but the last carries
								// maxPacketSize - 2 bytes.
								int chunkStart = 1;
								byte nalHeader = inData[inOffset];

								int packet = 0;
								do
								{
									int payloadLen = maxPacketSize - 2;
									if (chunkStart + payloadLen > nalUnitLen)
										payloadLen = nalUnitLen - chunkStart;

									int len = 14 + payloadLen;
									byte[] data = new byte[len];

									addPendingBlock(new PendingBlock(data, len, timecode));

									data[12] = (byte) ((nalHeader & 0xE0) + 28);
									data[13] = (byte) ((packet == 0 ? 128 : 0) + (chunkStart + payloadLen == nalUnitLen ? 64 : 0) + (nalHeader & 0x1F));

									System.arraycopy(inData, inOffset + chunkStart, data, 14, payloadLen);

									packet++;
									chunkStart += payloadLen;
								} while (chunkStart < nalUnitLen);
							}
						}
						else
						{
							// Size of a STAP-A if this unit joins the batch: one STAP-A header
							// byte, two length bytes per unit, and all unit bytes. If it would not
							// fit, the current batch is sent first.
							int predictedSize = 1 + (2 * (pendingCount + 1)) + (pendingSize + nalUnitLen);
							if (predictedSize > maxPacketSize)
							{
								flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
								pendingCount = 0;
								pendingSize = 0;
							}

							pendingFragments.add(new PacketFragment(inData, inOffset, nalUnitLen));
							pendingCount++;
							pendingSize += nalUnitLen;
						}

						inOffset += nalUnitLen;

						if (inOffset >= inSize)
							break;
					}

					// Sends the last batch so no fragments carry over into the next packet, which
					// would have a different timecode.
					if (pendingCount > 0)
					{
						flushPendingFragments(outputStream, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}

					// Everything queued for this packet goes out in one write using the track and
					// payload type.
					outBytes += writePendingBlocks(outputStream, track, sdpTypeId);

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.subSequence(1278 / 189, ""), e);
		}

		return outBytes;
	}

	// Emits pending NAL units as a single NAL packet or a STAP-A aggregate
	private final void flushPendingFragments(OutputStream outputStream, int pendingCount, int pendingSize, long timecode)
	{
		// The list size, not the pendingCount argument, decides between a single NAL packet and
		// STAP-A; the argument only sizes the STAP-A buffer, so both must agree.
		int packetSize = pendingFragments.size();

		if (packetSize > 0)
		{
			// A lone unit goes out as a single NAL unit packet, with its own header, directly
			// after the 12 RTP header bytes.
			if (packetSize == 1)
			{
				PacketFragment fragment = pendingFragments.remove(0);

				int len = 12 + fragment.getLen();
				byte[] data = new byte[len];

				addPendingBlock(new PendingBlock(data, len, timecode));

				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, 12, fragment.getLen());
			}
			else
			{
				// 12 header bytes, one STAP-A header byte, a two-byte size per unit, and the unit
				// bytes.
				int len = 13 + (2 * pendingCount) + pendingSize;
				byte[] data = new byte[len];

				addPendingBlock(new PendingBlock(data, len, timecode));

				// STAP-A type 24 with F and NRI left at zero.
				data[12] = 24;

				int dataOffset = 1;

				do
				{
					PacketFragment fragment = pendingFragments.remove(0);

					// dataOffset counts from the STAP-A header byte, hence the added 12; each unit
					// is stored as a big-endian 16-bit size followed by its bytes.
					BufferUtils.intToByteArray(fragment.getLen(), data, 12 + dataOffset, 2);
					dataOffset += 2;

					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, 12 + dataOffset, fragment.getLen());
					dataOffset += fragment.getLen();

					packetSize--;
				} while (packetSize > 0);
			}
		}
	}

	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		int outBytes = 0;

		return outBytes;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket avcMPacket, AMFPacket avcCPacket, int avcIndex, int timescale)
	{
		StringBuffer sb = new StringBuffer();

		String sdpFMTPStr = "";

		// A missing or non-positive timescale falls back to the 90 kHz clock used for H.264 over
		// RTP.
		if(timescale <= 0)
			timescale = 90000;

		boolean sendDisplayFrameSize = false;

		try
		{
			sdpFMTPStr = JSON.replace("", 88 + 94);

			String sdpFrameSize = null;
			String sdpImageAttrStr = null;

			double cdpFrameRate = 0;

			// Reads whether display dimensions should be advertised instead of coded dimensions; a
			// null track, stream or application keeps false.
			if(track != null)
			{
				RTPStream rtpStream = track.getRTPStream();
				if(rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if(appInstance != null)
					{
						sendDisplayFrameSize = appInstance.getRTPProperties().getPropertyBoolean(Base64.subSequence(18 + 33, ""), sendDisplayFrameSize);
					}
				}
			}

			long firstVideoTimecode = (avcMPacket == null) ? 0 : avcMPacket.getAbsTimecode();

			// Seven bytes is the 5-byte FLV tag header plus the first bytes of the AVCC record.
			if (avcCPacket != null && avcCPacket.getSize() >= 7)
			{
				int avccOffset = 5;

				H264CodecConfigParts h264CodecConfigPart = H264Utils.breakApartAVCC(avcCPacket.getData(),
						avccOffset, avcCPacket.getSize() - avccOffset);

				if(h264CodecConfigPart != null)
				{
					if(true)
					{
						// A decode failure is ignored, leaving frame size, image attributes and
						// frame rate unset, so the linked-track fallback below or omission
						// applies.
						try
						{
							H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(avcCPacket.getData(), avccOffset);
							if(h264CodecConfigInfo != null)
							{
								cdpFrameRate = h264CodecConfigInfo.frameRate;
								if(sendDisplayFrameSize)
								{
									sdpFrameSize = (h264CodecConfigInfo.displayWidth + "" + h264CodecConfigInfo.displayHeight);
									sdpImageAttrStr = Base64.subSequence(-17 - 20, "") + h264CodecConfigInfo.displayHeight + "" + h264CodecConfigInfo.displayWidth;
								}
								else
								{
									sdpFrameSize = (h264CodecConfigInfo.width + "" + h264CodecConfigInfo.height);
									sdpImageAttrStr = JSON.replace("", 499 / 161) + h264CodecConfigInfo.height + "" + h264CodecConfigInfo.width;
								}
							}
						}
						catch(Exception e)
						{
						}
					}


					String profileLevelId = h264CodecConfigPart.getProfileLevelIdStr();
					// The profile level ID is uppercased and appended to the fmtp parameters only
					// when non-empty; the parameter sets follow the same rule.
					if(profileLevelId.length() > 0)
					{
						sdpFMTPStr += (JSON.replace("", 6 + 78) + profileLevelId.toUpperCase());
					}

					String spropParamaterSets = h264CodecConfigPart.getSpropParameterSetsStr();
					if(spropParamaterSets.length() > 0)
					{
						sdpFMTPStr += (Base64.subSequence(14 + 18, "") + spropParamaterSets);
					}
				}
			}

			if(true)
			{
				// Values missing from the codec config are filled from the video track of the
				// stream's linked RTP stream, if there is one.
				if((sdpImageAttrStr == null || sdpFrameSize == null) && stream != null)
				{
					RTPStream linkedRTPStream = stream.getRTPStream();
					if(linkedRTPStream != null)
					{
						RTPTrack linkedVideoTrack = linkedRTPStream.getVideoTrack();
						if(linkedVideoTrack != null)
						{
							if(sdpImageAttrStr == null)
							{
								String sdpImageAttrStrLinked = linkedVideoTrack.getTrackInfo(Base64.subSequence(8 + 43, ""));
								if(sdpImageAttrStrLinked != null)
									sdpImageAttrStr = sdpImageAttrStrLinked;
							}

							if(sdpFrameSize == null)
							{
								int frameWidth = linkedVideoTrack.getFrameWidth();
								int frameHeight = linkedVideoTrack.getFrameHeight();

								if(sendDisplayFrameSize)
								{
									frameWidth = linkedVideoTrack.getDisplayWidth();
									frameHeight = linkedVideoTrack.getDisplayHeight();
								}

								// Frame size is advertised only when both dimensions are positive.
								if(frameWidth > 0 && frameHeight > 0)
								{
									sdpFrameSize = (frameWidth + "" + frameHeight);
								}
							}
						}
					}
				}
			}

			int sdpRefId = sdpTypeId;

			// Attribute lines are appended in a fixed order: rtpmap with the timescale, fmtp, then
			// the optional image attribute, frame size and frame rate lines.
			sb.append(JSON.replace("", 776 / 115)+sdpRefId+JSON.replace("", 1446 / 241)+timescale+Base64.subSequence(60 - 55, ""));
			sb.append(JSON.replace("", 553 / 159)+sdpRefId+" "+sdpFMTPStr+JSON.replace("", 107 + 27));

			if (sdpImageAttrStr != null)
				sb.append(Base64.subSequence(-24 + 100, "") + sdpImageAttrStr + JSON.replace("", 342 / 50));

			if (sdpFrameSize != null)
				sb.append(JSON.replace("", 3 * 41) + sdpRefId + " " + sdpFrameSize + Base64.subSequence(9 * 55, ""));

			if(cdpFrameRate > 0)
				sb.append(JSON.replace("", -18 - 17) + cdpFrameRate + JSON.replace("", 54 - 40));

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.replace("", 9 * 57), e);
		}

		// Built even after an exception, so the caller still gets the timescale and payload type
		// with whatever SDP text was appended.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

	/**
	 * Decides per packet in two passes: if there are at least two NAL units, none exceeds
	 * maxPacketSize and all fit together, they become one STAP-A; otherwise each unit becomes a
	 * single NAL packet or a series of FU-A packets.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket inPacket, long ctsUncorrected)
	{
		int outBytes = 0;

		outBytes += rtcpSender.sendRTCP(outputStream, this, stream, track, inPacket, ctsUncorrected);

		try
		{
			if (inPacket.getSize() >= 9)
			{
				byte[] inData = inPacket.getData();
				int inSize = inPacket.getSize();

				int firstByte = inPacket.getFirstByte();
				int secondByte = inPacket.getSecondByte();

				int videoCodecId = FLVUtils.getVideoCodec(firstByte);

				if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
				{
					if (secondByte == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(inData, 5, inSize - 5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(inData, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(inPacket))
				{
					int timescale = track.getTimescale();
					long timecode = (ctsUncorrected + FLVUtils.getVideoTimecodeOffset(inData)) * timescale / 1000;
					lastTimecode = timecode;

					int nalUnitLenSize = 4;
					if (h264CodecConfigInfo != null)
						nalUnitLenSize = h264CodecConfigInfo.getNALUnitLen();

					// Counters for the first pass; doSTAP becomes 1 when any unit exceeds
					// maxPacketSize, which rules the aggregate out.
					int inOffset = 5;
					int fragmentCount = 0;
					int doSTAP = 0;
					int sizeTotal = 0;
					// First pass: measure NAL units to decide between one STAP-A or separate packets
					while (inOffset + nalUnitLenSize <= inSize)
					{
						int nalUnitLen = BufferUtils.byteArrayToInt(inData, inOffset, nalUnitLenSize);

						inOffset += nalUnitLenSize;

						if (nalUnitLen <= 0 || inOffset + nalUnitLen > inSize)
							break;

						fragmentCount++;
						// Each unit costs its bytes plus a two-byte STAP-A size field.
						sizeTotal += (2 + nalUnitLen);

						if (nalUnitLen > maxPacketSize)
							doSTAP = 1;

						inOffset += nalUnitLen;

						if (inOffset >= inSize)
							break;
					}
					// Adds the STAP-A header byte. For units of 20, 30 and 400 bytes: 22 + 32 +
					// 402 + 1 = 457, which fits in 1360 and yields a 469-byte block.
					sizeTotal += 1;

					// A lone unit always takes the else branch, so it is sent without STAP-A
					// framing.
					if (doSTAP == 0 && fragmentCount > 1 && sizeTotal <= maxPacketSize)
					{
						int len = 12 + sizeTotal;
						byte[] data = new byte[len];

						addPendingBlock(new PendingBlock(data, len, timecode));

						int dataOffset = 0;
						data[12 + dataOffset] = 24;
						dataOffset++;

						// Second pass repeats the same parsing and stop rules as the first, so it
						// copies exactly the units that were counted.
						inOffset = 5;
						while (true)
						{
							if (inOffset + nalUnitLenSize > inSize)
								break;

							int nalUnitLen = BufferUtils.byteArrayToInt(inData, inOffset, nalUnitLenSize);

							inOffset += nalUnitLenSize;

							if (nalUnitLen <= 0 || inOffset + nalUnitLen > inSize)
								break;

							BufferUtils.intToByteArray(nalUnitLen, data, 12 + dataOffset, 2);
							dataOffset += 2;

							System.arraycopy(inData, inOffset, data, 12 + dataOffset, nalUnitLen);

							inOffset += nalUnitLen;

							dataOffset += nalUnitLen;

							if (inOffset >= inSize)
								break;
						}
					}
					else
					{
						inOffset = 5;
						while (true)
						{
							if (inOffset + nalUnitLenSize > inSize)
								break;

							int nalUnitLen = BufferUtils.byteArrayToInt(inData, inOffset, nalUnitLenSize);

							inOffset += nalUnitLenSize;

							if (nalUnitLen <= 0 || inOffset + nalUnitLen > inSize)
								break;

							// Units that fit travel alone, with their own NAL header as the first
							// payload byte.
							if (nalUnitLen <= maxPacketSize)
							{
								int len = 12 + nalUnitLen;
								byte[] data = new byte[len];

								addPendingBlock(new PendingBlock(data, len, timecode));

								System.arraycopy(inData, inOffset, data, 12, nalUnitLen);
							}
							else
							{
								// Fixed-size FU-A fragmentation starting after the NAL header
								// byte, whose F, NRI and type bits are carried in the FU indicator
								// and FU header.
								int chunkStart = 1;
								byte nalHeader = inData[inOffset];

								int packet = 0;
								do
								{
									int payloadLen = maxPacketSize - 2;
									if (chunkStart + payloadLen > nalUnitLen)
										payloadLen = nalUnitLen - chunkStart;

									int len = 14 + payloadLen;
									byte[] data = new byte[len];

									addPendingBlock(new PendingBlock(data, len, timecode));

									data[12] = (byte) ((nalHeader & 0xE0) | 28);
									// With ceilings of maxPacketSize - 2, the last chunk always
									// ends exactly at nalUnitLen, so the end bit is set only on
									// the final chunk.
									data[13] = (byte) ((packet == 0 ? 128 : 0) | (chunkStart + payloadLen >= nalUnitLen ? 64 : 0) | (nalHeader & 0x1F));

									System.arraycopy(inData, inOffset + chunkStart, data, 14, payloadLen);

									packet++;
									chunkStart += payloadLen;
								} while (chunkStart < nalUnitLen);
							}
							inOffset += nalUnitLen;

							if (inOffset >= inSize)
								break;
						}
					}

					// Writes the aggregate or the per-unit packets queued above in a single batch.
					outBytes += writePendingBlocks(outputStream, track, sdpTypeId);

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(JSON.replace("", 65 - 48), e);
		}

		return outBytes;
	}
}
