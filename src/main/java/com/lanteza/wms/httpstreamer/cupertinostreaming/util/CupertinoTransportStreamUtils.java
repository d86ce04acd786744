package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FramePrivate;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

import java.util.List;

public class CupertinoTransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int TS_DEFAULT_PATPMT_LEN = 2 * TS_PACKETLEN;
	public static final int TS_MAXLEN_PES = 65535;
	public static final int TS_HEADER_LEN = 4;
	public static final int CALCTS_COUNT = 0;
	public static final int CALCTS_MAXSUBSIZE0 = 1;
	public static final int CALCTS_MAXSUBSIZEN = 2;
	public static final int CALCTS_TOTAL = 3;
	public static final int DEFAULT_VIDEOPID = 256;
	public static final int DEFAULT_AUDIOPID = 257;
	public static final int DEFAULT_DATAPID = 258;
	public static final byte DEFAULT_STREAMID_VIDEO = (byte) 0xe0;
	public static final byte DEFAULT_STREAMID_AUDIO = (byte) 0xc0;
	public static final byte DEFAULT_STREAMID_DATA = (byte) 0xbd;

	private static int[] computeTsPacketLayout(int frameLength, int headerLen0, int headerLen, boolean sendZeroLengthPES)
	{
		int maxSubSize0 = Integer.MAX_VALUE;
		int maxSubSize = Integer.MAX_VALUE;
		int pktCount = 0;
		int subSize0;
		int subSize;
		if (!sendZeroLengthPES)
		{
			subSize0 = TS_PACKETLEN - headerLen0;
			subSize = TS_PACKETLEN - TS_HEADER_LEN;
			int maxPackets0 = (TS_MAXLEN_PES - subSize0) / subSize;

			int subSizeN = TS_PACKETLEN - headerLen;
			int maxPackets = (TS_MAXLEN_PES - subSizeN) / subSize;

			maxSubSize0 = subSize0 + ((maxPackets0) * (TS_PACKETLEN - TS_HEADER_LEN));
			maxSubSize = subSizeN + ((maxPackets) * (TS_PACKETLEN - TS_HEADER_LEN));

			if (frameLength > maxSubSize0)
			{
				pktCount += maxPackets0 + 1;
				int tmpPacketlength = frameLength - maxSubSize0;
				if (tmpPacketlength > maxSubSize)
				{
					int subCount = tmpPacketlength / maxSubSize;
					pktCount += subCount * (maxPackets + 1);
					tmpPacketlength = tmpPacketlength - (subCount * maxSubSize);
				}
				if (tmpPacketlength > 0)
				{
					pktCount++;
					tmpPacketlength = tmpPacketlength - (TS_PACKETLEN - headerLen);
					if (tmpPacketlength > 0)
					{
						pktCount += tmpPacketlength / (TS_PACKETLEN - TS_HEADER_LEN) + ((tmpPacketlength % (TS_PACKETLEN - TS_HEADER_LEN)) > 0 ? 1 : 0);
					}
				}
			}
			else
			{
				pktCount += 1;
				int tmpPacketlength = frameLength - (TS_PACKETLEN - headerLen0);
				if (tmpPacketlength > 0)
				{
					pktCount += tmpPacketlength / (TS_PACKETLEN - TS_HEADER_LEN) + ((tmpPacketlength % (TS_PACKETLEN - TS_HEADER_LEN)) > 0 ? 1 : 0);
				}
			}
		}
		else
		{
			pktCount += 1;
			int tmpPacketlength = frameLength - (TS_PACKETLEN - headerLen0);
			if (tmpPacketlength > 0)
			{
				pktCount += tmpPacketlength / (TS_PACKETLEN - TS_HEADER_LEN) + ((tmpPacketlength % (TS_PACKETLEN - TS_HEADER_LEN)) > 0 ? 1 : 0);
			}
		}

		return new int[] { pktCount, maxSubSize0, maxSubSize };
	}

	public static long estimatePacketizationOverheadVideo(int frameLength)
	{
		boolean hasDTS = true;
		boolean hasPCR = true;
		boolean signalDiscontinuity = true;
		boolean sendZeroLengthPES = false;

		int tsPcrLen = (hasPCR || signalDiscontinuity ? 2 + ((hasPCR ? 6 : 0)) : 0);
		int tsPtsLen = 5; // pts only
		int pesHeaderLen = 9 + ((hasDTS ? tsPtsLen + 5 : tsPtsLen)); // pes + pts/dts
		int tsHeaderLen0 = TS_HEADER_LEN + pesHeaderLen + tsPcrLen; // header + pes + pts/dts + pcr
		int tsHeaderLen = TS_HEADER_LEN + pesHeaderLen + 0; // header + pes + pts/dts + 0

		int[] tsPacketGeom = computeTsPacketLayout(frameLength, tsHeaderLen0, tsHeaderLen, sendZeroLengthPES);
		int pktCount = tsPacketGeom[CALCTS_COUNT];
		int extra = TS_PACKETLEN / 2;
		return tsHeaderLen0 + ((pktCount - 1) * tsHeaderLen) + extra;
	}

	public static long estimatePacketizationOverheadOther(int frameLength)
	{
		boolean hasDTS = false;
		boolean hasPCR = false;
		boolean signalDiscontinuity = true;
		boolean sendZeroLengthPES = false;

		int tsPcrLen = (hasPCR || signalDiscontinuity ? 2 + ((hasPCR ? 6 : 0)) : 0);
		int tsPtsLen = 5; // pts only
		int pesHeaderLen = 9 + ((hasDTS ? tsPtsLen + 5 : tsPtsLen)); // pes + pts/dts
		int tsHeaderLen0 = TS_HEADER_LEN + pesHeaderLen + tsPcrLen; // header + pes + pts/dts + pcr
		int tsHeaderLen = TS_HEADER_LEN + pesHeaderLen + 0; // header + pes + pts/dts + 0

		int[] tsPacketGeom = computeTsPacketLayout(frameLength, tsHeaderLen0, tsHeaderLen, sendZeroLengthPES);
		int pktCount = tsPacketGeom[CALCTS_COUNT];
		int extra = TS_PACKETLEN / 2;
		return tsHeaderLen0 + ((pktCount - 1) * tsHeaderLen) + extra;
	}

	public static byte[] tsWrap(CupertinoTransportStreamPIDContext cupertinoTransportStreamPIDContext, List<PacketFragment> tsFragmentsList, int frameLength)
	{
		boolean hasDTS = cupertinoTransportStreamPIDContext.dts >= 0 ? true : false;
		boolean hasPCR = cupertinoTransportStreamPIDContext.pcr >= 0 ? true : false;

		int tsPcrLen = 2 + ((hasPCR ? 6 : 0)); // pcr info
		int tsPtsLen = 5; // pts only
		int pesHeaderLen = 9 + ((hasDTS ? tsPtsLen + 5 : tsPtsLen)); // pes + pts/dts
		int tsHeaderLen0 = TS_HEADER_LEN + pesHeaderLen + ((hasPCR || cupertinoTransportStreamPIDContext.signalDiscontinuity) ? tsPcrLen : 0); // header + pes + pts/dts + pcr
		int tsHeaderLen = TS_HEADER_LEN + pesHeaderLen; // header + pes + pts/dts + 0

		int[] tsPacketGeom = computeTsPacketLayout(frameLength, tsHeaderLen0, tsHeaderLen, cupertinoTransportStreamPIDContext.sendZeroLengthPES);
		int pktCount = tsPacketGeom[CALCTS_COUNT];
		int maxSubSize0 = tsPacketGeom[CALCTS_MAXSUBSIZE0];
		int maxSubSize = tsPacketGeom[CALCTS_MAXSUBSIZEN];

		byte[] tsFrame = new byte[pktCount * TS_PACKETLEN];

		int fragSize = 0;
		int fragOffset = 0;
		int sequenceNum = 0;
		int pktPartIndex = 0;
		PacketFragment packetFrag = tsFragmentsList.remove(0);
		int packetFragCurLen = 0;
		int packetFragOffset = packetFrag.getOffset();
		int packetFragLen = packetFrag.getLen();
		byte[] packetFragBuffer = packetFrag.getBuffer();

		do
		{
			int payloadLength = 0;
			boolean pesHeaderNeeded = true;
			int compareSize = frameLength - fragSize;
			int compareVal = (sequenceNum > 0) ? maxSubSize : maxSubSize0;
			if (compareSize > compareVal)
				compareSize = compareVal;
			sequenceNum++;
			do
			{
				int offset = 0;

				tsFrame[fragOffset + offset++] = (byte) 0x47; // packet_sync_byte
				tsFrame[fragOffset + offset++] = (byte) ((pesHeaderNeeded ? 0x40 : 0x00) | (0x1f & (cupertinoTransportStreamPIDContext.pid >> 8))); // transport_error_indicator bit set to 0 * and payload_unit_start_indicator
				tsFrame[fragOffset + offset++] = (byte) (0xff & cupertinoTransportStreamPIDContext.pid); // PID 8
				if (cupertinoTransportStreamPIDContext.continuityCounter == -1)
					cupertinoTransportStreamPIDContext.continuityCounter = 1;
				else
					cupertinoTransportStreamPIDContext.continuityCounter++; // Continuity count
				tsFrame[fragOffset + offset++] = (byte) (0x10 + (0xf & cupertinoTransportStreamPIDContext.continuityCounter)); // adaptation_field_ctrl byte that contds payload only

				// payload space
				int payloadSpace = (TS_PACKETLEN - offset);
				if (pesHeaderNeeded)
					payloadSpace -= pesHeaderLen;
				compareVal = (compareSize - payloadLength);
				if (payloadSpace > compareVal)
					payloadSpace = compareVal;

				if (hasPCR || cupertinoTransportStreamPIDContext.signalDiscontinuity)
				{
					tsFrame[fragOffset + 3] |= 0x20; // set adaptation bit

					// payload space
					payloadSpace = (TS_PACKETLEN - offset - (pesHeaderNeeded ? pesHeaderLen : 0) - tsPcrLen);
					compareVal = (compareSize - payloadLength);
					if (payloadSpace > compareVal)
						payloadSpace = compareVal;

					int fillSpace = 0;
					if ((offset + payloadSpace + (pesHeaderNeeded ? pesHeaderLen : 0) + tsPcrLen) < TS_PACKETLEN)
						fillSpace = TS_PACKETLEN - (offset + payloadSpace + (pesHeaderNeeded ? pesHeaderLen : 0) + tsPcrLen);
					tsFrame[fragOffset + offset++] = (byte) (((tsPcrLen - 1) + fillSpace) & 0xff); // adaptation field length
					tsFrame[fragOffset + offset++] = (byte) ((hasPCR ? 0x10 : 0x00) // pcr flag
							| (cupertinoTransportStreamPIDContext.signalDiscontinuity ? 0x80 : 0x00) // discontinuity flag
							| (cupertinoTransportStreamPIDContext.signalSyncFrame ? 0x40 : 0x00) // randomaccess indicator
					);
					if (hasPCR)
					{
						byte[] pcrBytes = BufferUtils.longToByteArray((cupertinoTransportStreamPIDContext.pcr) << 7);
						tsFrame[fragOffset + offset + 0 + 4] = (byte) ((pcrBytes[7] & 0x80) + 0x7e); // 1 reserved
						tsFrame[fragOffset + offset + 0 + 3] = (byte) (pcrBytes[6] & 0xff); // 8
						tsFrame[fragOffset + offset + 0 + 2] = (byte) (pcrBytes[5] & 0xff); // 8
						tsFrame[fragOffset + offset + 0 + 1] = (byte) (pcrBytes[4] & 0xff); // 8
						tsFrame[fragOffset + offset + 0 + 0] = (byte) (pcrBytes[3] & 0xff); // 8
						offset += 6;
					}
					if (fillSpace > 0)
					{
						System.arraycopy(RTPMPEGTSFill.FILL, 0, tsFrame, fragOffset + offset, fillSpace);
						offset += fillSpace;
					}

					payloadSpace = (TS_PACKETLEN - offset - (pesHeaderNeeded ? pesHeaderLen : 0));
					compareVal = (compareSize - payloadLength);
					if (payloadSpace > compareVal)
						payloadSpace = compareVal;

					hasPCR = false;
					cupertinoTransportStreamPIDContext.signalDiscontinuity = false;
				}
				else if ((offset + payloadSpace + (pesHeaderNeeded ? pesHeaderLen : 0)) < TS_PACKETLEN)
				{
					// Fill space needed
					int fillSpace = 0;

					fillSpace = TS_PACKETLEN - (offset + payloadSpace + (pesHeaderNeeded ? pesHeaderLen : 0));
					tsFrame[fragOffset + 3] |= 0x20; // set adaptation bit
					if (fillSpace > 1)
					{
						fillSpace--;
						tsFrame[fragOffset + offset++] = (byte) (fillSpace & 0xff); // adaptation field length
						tsFrame[fragOffset + offset++] = (byte) ((0)); // adaptation ctrl byte
						fillSpace--;
						if (fillSpace > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, tsFrame, fragOffset + offset, fillSpace);
						}
						offset += fillSpace;
					}
					else
					{
						tsFrame[fragOffset + offset++] = (byte) 0;
					}
				}

				if (pesHeaderNeeded)
				{
					// Write pes header
					tsFrame[fragOffset + offset++] = 0;
					tsFrame[fragOffset + offset++] = 0;
					tsFrame[fragOffset + offset++] = 1;
					tsFrame[fragOffset + offset++] = cupertinoTransportStreamPIDContext.streamId; // stream id

					int ptslen = 5;
					int dtslen = 5;

					int packetLength = compareSize + ptslen + (hasDTS ? dtslen : 0) + 3;
					if (cupertinoTransportStreamPIDContext.sendZeroLengthPES)
						BufferUtils.intToByteArray(0, tsFrame, fragOffset + offset, 2);
					else
					{
						if (packetLength >= 65536)
							System.out.println(JSON.replace("qihdfdl6-", 508 / 94) + packetLength);
						BufferUtils.intToByteArray(packetLength, tsFrame, fragOffset + offset, 2);
					}
					offset += 2;
					tsFrame[fragOffset + offset++] = (byte) (sequenceNum > 1 ? 0x80 : 0x84);
					tsFrame[fragOffset + offset++] = (byte) (hasDTS ? 0xc0 : 0x80); // pts and dts
					tsFrame[fragOffset + offset++] = (byte) (ptslen + (hasDTS ? dtslen : 0)); // pes header length from here on -- no stuffing atm

					long longPTS = cupertinoTransportStreamPIDContext.pts;
					tsFrame[fragOffset + offset + 4] = (byte) ((((longPTS & 0x7fL) << 1) + 1));
					longPTS >>= 7; // 7 bits

					tsFrame[fragOffset + offset + 3] = (byte) (longPTS & 0xffL); // 8 bits
					longPTS >>= 8;

					tsFrame[fragOffset + offset + 2] = (byte) ((((longPTS & 0x7fL) << 1) + 1));
					longPTS >>= 7; // 7 bits

					tsFrame[fragOffset + offset + 1] = (byte) (longPTS & 0xffL); // 8 bits
					longPTS >>= 8;

					tsFrame[fragOffset + offset + 0] = (byte) ((((longPTS & 0x07L) << 1) + 1) + (hasDTS ? 0x30 : 0x20));
					offset += 5;

					if (hasDTS)
					{
						longPTS = cupertinoTransportStreamPIDContext.dts;
						tsFrame[fragOffset + offset + 4] = (byte) ((((longPTS & 0x7fL) << 1) + 1));
						longPTS >>= 7; // 7 bits

						tsFrame[fragOffset + offset + 3] = (byte) (longPTS & 0xffL); // 8 bits
						longPTS >>= 8;

						tsFrame[fragOffset + offset + 2] = (byte) ((((longPTS & 0x7fL) << 1) + 1));
						longPTS >>= 7; // 7 bits

						tsFrame[fragOffset + offset + 1] = (byte) (longPTS & 0xffL); // 8 bits
						longPTS >>= 8;

						tsFrame[fragOffset + offset + 0] = (byte) ((((longPTS & 0x07L) << 1) + 1) + (hasDTS ? 0x10 : 0x20));
						offset += 5;
					}
				}

				do
				{
					int tmpPayloadLength = payloadSpace;
					compareVal = packetFragLen - packetFragCurLen;
					if (tmpPayloadLength > compareVal)
						tmpPayloadLength = compareVal;
					System.arraycopy(packetFragBuffer, packetFragOffset + packetFragCurLen, tsFrame, fragOffset + offset, tmpPayloadLength);
					packetFragCurLen += tmpPayloadLength;
					offset += tmpPayloadLength;
					fragSize += tmpPayloadLength;
					payloadSpace -= tmpPayloadLength;
					payloadLength += tmpPayloadLength;
					if (packetFragCurLen >= packetFragLen)
					{
						packetFragCurLen = 0;
						if (tsFragmentsList.size() > 0)
						{
							packetFrag = tsFragmentsList.remove(0);
							packetFragOffset = packetFrag.getOffset();
							packetFragLen = packetFrag.getLen();
							packetFragBuffer = packetFrag.getBuffer();
						}
					}
					if ((offset < TS_PACKETLEN))
						if (payloadLength < compareSize)
							if (fragSize < frameLength)
								continue;
							else
								break;
						else
							break;
					else
						break;
				}
				while (true);
				fragOffset += TS_PACKETLEN;

				pesHeaderNeeded = false;
				pktPartIndex++;

				if ((payloadLength < compareSize) && (fragSize < frameLength))
				{
					continue;
				}
				else
				{
					break;
				}
			}
			while (true);
		}
		while (fragSize < frameLength);

		return tsFrame;
	}

	private static LiveStreamingCupertinoBlock copyBaselineNalUnit(byte[] fragBuffer, int fragOffset, int fragLen)
	{
		byte[] h264PacketFrag = new byte[fragLen];
		System.arraycopy(fragBuffer, fragOffset, h264PacketFrag, 0, fragLen);

		if (h264PacketFrag.length > 1)
			h264PacketFrag[1] = 66; // baseline profile

		if ((h264PacketFrag.length > 3) && (h264PacketFrag[3] > 30))
			h264PacketFrag[3] = 30; // level 3.0

		return new LiveStreamingCupertinoBlock(h264PacketFrag, 0, fragLen);
	}
	
	public static CupertinoTransportStreamVideoFrameResult prepareVideoFrame(CupertinoTransportStreamVideoFrameContext cupertinoTransportStreamVideoFrameContext, AMFPacket amfPacket)
	{
		CupertinoTransportStreamVideoFrameResult cupertinoTransportStreamVideoFrameResult = new CupertinoTransportStreamVideoFrameResult();
		
		if (amfPacket.getSize() < 2)
			return cupertinoTransportStreamVideoFrameResult;

		int videoData = amfPacket.getFirstByte();
		int videoCodec = FLVUtils.getVideoCodec(videoData);
		// only H.264 (7) and H.265 (12) NAL unit packets are handled
		if ((videoCodec == 7 || videoCodec == 12) && amfPacket.getSecondByte() != 1)
			return cupertinoTransportStreamVideoFrameResult;
		if (videoCodec != 7 && videoCodec != 12)
			return cupertinoTransportStreamVideoFrameResult;

		byte[] naluArrayHeader = {
				0x00, 0x00, 0x00, 0x01,
		};
		byte[] buf = amfPacket.getData();
		int totalSize = amfPacket.getSize();
		int offset = 5; // skip the video tag header

		int nalLen = 4;
		if (cupertinoTransportStreamVideoFrameContext.h26xCodecConfigInfo != null)
			nalLen = cupertinoTransportStreamVideoFrameContext.h26xCodecConfigInfo.getNALUnitLen();

		boolean hasSPS = false;
		boolean hasPPS = false;
		boolean hasAUD = false;

		boolean hasVPS = false;
		boolean hasH265SPS = false;
		boolean hasH265PPS = false;

		do
		{
			if (offset + nalLen > totalSize)
				break;

			// next chunk size
			int chunkSize = BufferUtils.byteArrayToInt(buf, offset, nalLen);
			offset += nalLen;
			if (chunkSize <= 0)
				break;

			if (offset + chunkSize > totalSize)
				break;

			int nalType = 0;
			switch (videoCodec)
			{
				case 7: // H.264
					nalType = (buf[offset] & 0x1f);
					if (nalType == 7)
					{
						hasSPS = true;
					}
					else if (nalType == 8)
					{
						hasPPS = true;
					}
					else if (nalType == 9)
					{
						hasAUD = true;
					}
					break;
				case 12: // H.265
					nalType = ((buf[offset] >> 1) & 0x3f);
					if (nalType == 32)
					{
						hasVPS = true;
					}
					else if (nalType == 33)
					{
						hasH265SPS = true;
					}
					else if (nalType == 34)
					{
						hasH265PPS = true;
					}
					else if (nalType == 35)
					{
						hasAUD = true;
					}
					break;
			}

			cupertinoTransportStreamVideoFrameResult.pendingFragments.add(new PacketFragment(naluArrayHeader, 0, naluArrayHeader.length));

			byte[] h264PacketFrag = buf;
			int h264PacketFragOffset = offset;
			int h264PacketFragLen = chunkSize;
			if (videoCodec == 7 && nalType == 7 && cupertinoTransportStreamVideoFrameContext.forceH264BaselineProfile)
			{
				LiveStreamingCupertinoBlock h264PacketTypeBlock = copyBaselineNalUnit(h264PacketFrag, h264PacketFragOffset, h264PacketFragLen);
				
				h264PacketFrag = h264PacketTypeBlock.getBuffer();
				h264PacketFragOffset = h264PacketTypeBlock.getOffset();
				h264PacketFragLen = h264PacketTypeBlock.getLen();
			}
			
			if (cupertinoTransportStreamVideoFrameContext.encryptor != null)
			{
				byte[] newFrame = null;
				if ((videoCodec == 7 && (nalType == 1 || nalType == 5)) || (videoCodec == 12 && (nalType == 0 || (nalType == 1 || nalType == 19 || nalType == 20))))
				{
					newFrame = cupertinoTransportStreamVideoFrameContext.encryptor.encryptVideoNALUnit(h264PacketFrag, h264PacketFragOffset, h264PacketFragLen);
	
					if (newFrame != null)
					{
						h264PacketFrag = newFrame;
						h264PacketFragOffset = 0;
						h264PacketFragLen = newFrame.length;
					}
				}
			}

			cupertinoTransportStreamVideoFrameResult.pendingFragments.add(new PacketFragment(h264PacketFrag, h264PacketFragOffset, h264PacketFragLen));
			
			cupertinoTransportStreamVideoFrameResult.fragSize += 4 + h264PacketFragLen;
			cupertinoTransportStreamVideoFrameResult.fragCount++;

			offset += chunkSize;
			if (offset >= totalSize)
				break;
		}
		while (true);

		boolean isKeyFrame = false;

		int frameType = FLVUtils.getFrameType(videoData);
		// insertion index for the added NAL units
		offset = 0;
		byte[] audFrame = null;
		if (!hasAUD)
		{
			if (!hasAUD)
			{
				// AUD
				byte[] audFrameArrayHeader = {
						0x00, 0x00, 0x00, 0x01
				};

				switch (videoCodec)
				{
					case 7: // H.264
						audFrame = new byte[audFrameArrayHeader.length + 2];
						System.arraycopy(audFrameArrayHeader, 0, audFrame, 0, audFrameArrayHeader.length);
						audFrame[4] = (byte) 0x09;
						if (frameType == 1)
							audFrame[5] = (byte) 0x10; // IDR NAL
						else if (frameType == 3)
							audFrame[5] = (byte) 0x50; // Disposable
						else
							audFrame[5] = (byte) 0x30; // Regular
						break;
					case 12: // H.265
						audFrame = new byte[audFrameArrayHeader.length + 3];
						System.arraycopy(audFrameArrayHeader, 0, audFrame, 0, audFrameArrayHeader.length);
						audFrame[4] = (byte) 0x46;
						audFrame[5] = (byte) 0x01;
						if (frameType == 1)
							audFrame[6] = (byte) 0x10; // IDR NAL
						else if (frameType == 3)
							audFrame[6] = (byte) 0x50; // Disposable
						else
							audFrame[6] = (byte) 0x30; // Regular
						break;
				}
			}
		}
		else
			offset += 2;

		if (audFrame != null)
		{
			cupertinoTransportStreamVideoFrameResult.pendingFragments.add(offset++, new PacketFragment(audFrame, 0, audFrame.length));
			cupertinoTransportStreamVideoFrameResult.fragSize += audFrame.length;
			cupertinoTransportStreamVideoFrameResult.fragCount++;
		}

		switch (videoCodec)
		{
			// Insert PPS/SPS into the stream if the list
			// does not already have that
			case 7: // H.264
				if (frameType == 1 && (!hasPPS || !hasSPS)) // must insert into the stream
				{
					if (frameType == 1 && !hasSPS && (cupertinoTransportStreamVideoFrameContext.h264CodecConfigPart != null && cupertinoTransportStreamVideoFrameContext.h264CodecConfigPart.sps != null))
					{
						byte[] spsFrameArrayHeader = {
								0x00, 0x00, 0x00, 0x01
						};
						cupertinoTransportStreamVideoFrameResult.pendingFragments.add(offset++, new PacketFragment(spsFrameArrayHeader, 0, spsFrameArrayHeader.length));

						PacketFragment spsPacketFrag = null;
						byte[] pktBuf = cupertinoTransportStreamVideoFrameContext.h264CodecConfigPart.sps;
						int pktBufOffset = 0;
						int pktBufLen = cupertinoTransportStreamVideoFrameContext.h264CodecConfigPart.sps.length;
						if (cupertinoTransportStreamVideoFrameContext.forceH264BaselineProfile)
						{
							LiveStreamingCupertinoBlock h264PacketTypeBlock = copyBaselineNalUnit(pktBuf, pktBufOffset, pktBufLen);
							
							pktBuf = h264PacketTypeBlock.getBuffer();
							pktBufOffset = h264PacketTypeBlock.getOffset();
							pktBufLen = h264PacketTypeBlock.getLen();

							spsPacketFrag = new PacketFragment(pktBuf, pktBufOffset, pktBufLen);
						}
						else
							spsPacketFrag = new PacketFragment(pktBuf, pktBufOffset, pktBufLen);

						cupertinoTransportStreamVideoFrameResult.pendingFragments.add(offset++, spsPacketFrag);

						cupertinoTransportStreamVideoFrameResult.fragSize += cupertinoTransportStreamVideoFrameContext.h264CodecConfigPart.sps.length + spsFrameArrayHeader.length;
						cupertinoTransportStreamVideoFrameResult.fragCount++;

						hasSPS = true;
					}

					if (frameType == 1 && !hasPPS && (cupertinoTransportStreamVideoFrameContext.h264CodecConfigPart != null && cupertinoTransportStreamVideoFrameContext.h264CodecConfigPart.ppss != null))
					{
						for (byte[] pktBuf : cupertinoTransportStreamVideoFrameContext.h264CodecConfigPart.ppss)
						{
							byte[] ppsFrameArrayHeader = {
									0x00, 0x00, 0x00, 0x01
							};
							cupertinoTransportStreamVideoFrameResult.pendingFragments.add(offset++, new PacketFragment(ppsFrameArrayHeader, 0, ppsFrameArrayHeader.length));

							PacketFragment ppsPacketFrag = new PacketFragment(pktBuf, 0, pktBuf.length);
							cupertinoTransportStreamVideoFrameResult.pendingFragments.add(offset++, ppsPacketFrag);

							cupertinoTransportStreamVideoFrameResult.fragSize += pktBuf.length + ppsFrameArrayHeader.length;
							cupertinoTransportStreamVideoFrameResult.fragCount++;
						}
					}
				}
				break;
			case 12: // H.265
				if (frameType == 1 && (hasVPS == false || hasH265SPS == false || hasH265PPS == false)) // must insert into the stream
				{
					if (frameType == 1)
					{
						if (hasVPS)
							offset += 2; // skip over VPS
						else if (cupertinoTransportStreamVideoFrameContext.h265CodecConfigPart != null && cupertinoTransportStreamVideoFrameContext.h265CodecConfigPart.vps != null)
						{
							byte[] vpsFrameArrayHeader = {
									0x00, 0x00, 0x00, 0x01
							};
							cupertinoTransportStreamVideoFrameResult.pendingFragments.add(offset++, new PacketFragment(vpsFrameArrayHeader, 0, vpsFrameArrayHeader.length));

							PacketFragment spsPacketFrag = new PacketFragment(cupertinoTransportStreamVideoFrameContext.h265CodecConfigPart.vps, 0, cupertinoTransportStreamVideoFrameContext.h265CodecConfigPart.vps.length);
							cupertinoTransportStreamVideoFrameResult.pendingFragments.add(offset++, spsPacketFrag);

							cupertinoTransportStreamVideoFrameResult.fragSize += cupertinoTransportStreamVideoFrameContext.h265CodecConfigPart.vps.length + vpsFrameArrayHeader.length;
							cupertinoTransportStreamVideoFrameResult.fragCount++;
						}
					}

					if (frameType == 1)
					{
						if (hasH265SPS)
							offset += 2; // skip over H265SPS
						else if (cupertinoTransportStreamVideoFrameContext.h265CodecConfigPart != null && cupertinoTransportStreamVideoFrameContext.h265CodecConfigPart.psps != null)
						{
							for (byte[] pktBuf : cupertinoTransportStreamVideoFrameContext.h265CodecConfigPart.psps)
							{
								byte[] spsFrameArrayHeader = {
										0x00, 0x00, 0x00, 0x01
								};
								cupertinoTransportStreamVideoFrameResult.pendingFragments.add(offset++, new PacketFragment(spsFrameArrayHeader, 0, spsFrameArrayHeader.length));

								PacketFragment spsPacketFrag = new PacketFragment(pktBuf, 0, pktBuf.length);
								cupertinoTransportStreamVideoFrameResult.pendingFragments.add(offset++, spsPacketFrag);

								cupertinoTransportStreamVideoFrameResult.fragSize += pktBuf.length + spsFrameArrayHeader.length;
								cupertinoTransportStreamVideoFrameResult.fragCount++;
							}
						}
					}
				}
				if (frameType == 1)
				{
					if (hasH265PPS)
						offset += 2; // skip over H265PPS
					else if (cupertinoTransportStreamVideoFrameContext.h265CodecConfigPart != null && cupertinoTransportStreamVideoFrameContext.h265CodecConfigPart.ppss != null)
					{
						for (byte[] pktBuf : cupertinoTransportStreamVideoFrameContext.h265CodecConfigPart.ppss)
						{
							byte[] ppsFrameArrayHeader = {
									0x00, 0x00, 0x00, 0x01
							};
							cupertinoTransportStreamVideoFrameResult.pendingFragments.add(offset++, new PacketFragment(ppsFrameArrayHeader, 0, ppsFrameArrayHeader.length));

							PacketFragment ppsPacketFrag = new PacketFragment(pktBuf, 0, pktBuf.length);
							cupertinoTransportStreamVideoFrameResult.pendingFragments.add(offset++, ppsPacketFrag);

							cupertinoTransportStreamVideoFrameResult.fragSize += pktBuf.length + ppsFrameArrayHeader.length;
							cupertinoTransportStreamVideoFrameResult.fragCount++;
						}
					}
				}
				break;
		}

		return cupertinoTransportStreamVideoFrameResult;
	}
	
	public static final String PRIV_TRANSPORTSTREAMTIMESTAMP = "com.apple.streaming.transportStreamTimestamp";
	public static final String PRIV_AUDIODESCRIPTION = "com.apple.streaming.audioDescription";
	
	public static byte[] getAudioID3TagHeader(long pts, int audioCodec, MediaCodecInfoAudio mediaCodecInfoAudio, boolean b)
	{
		ID3Frames ID3Frames = new ID3Frames();
		
		ID3V2FramePrivate id3FrameTimestamp = new ID3V2FramePrivate();
		id3FrameTimestamp.setOwnerIdentifier(JSON.replace("\"-.j$67$,d88?+.=8<4z!$66**4.)\r+2$#.\u0010,+\";=+&<", 81 - 16));
		id3FrameTimestamp.setData(BufferUtils.longToByteArray(pts & 0x1ffffffffl));
		ID3Frames.putFrame(id3FrameTimestamp);

		if(b && mediaCodecInfoAudio != null)
		{
		
			ID3V2FramePrivate id3FrameAudio = new ID3V2FramePrivate();
			id3FrameAudio.setOwnerIdentifier(Base64.subSequence(17 * 57, "*%&b,>?<4|  '36504<r<+;).\u0006&7&4.8=#$\""));
			byte[] data = mediaCodecInfoAudio.getCodecConfig();
			
			if(data == null)
				data = new byte[0];
			else if(audioCodec == 1) // AC-3
			{
				byte[] convData = AC3Utils.codecConfigToAppleHLSConfig(data);
				if(convData != null)
					data = convData;
			}

			byte[] buffer = new byte[8 + data.length];
			int p = 0;
			if(audioCodec == 10) // AAC
			{
				switch (mediaCodecInfoAudio.getAudioObjectType())
				{
	   				case 5: // SBR
	   					buffer[p++]='z';
	   					buffer[p++]='a';
	   					buffer[p++]='c';
	   					buffer[p++]='h';
	   					break;
	   				case 29: // PS
	   					buffer[p++]='z';
	   					buffer[p++]='a';
	   					buffer[p++]='c';
	   					buffer[p++]='p';
	   					break;
					default:
						buffer[p++]='z';
						buffer[p++]='a';
						buffer[p++]='a';
						buffer[p++]='c';
				}
			}
			else if(audioCodec == 1) // AC-3
			{
				buffer[p++]='z';
				buffer[p++]='a';
				buffer[p++]='c';
				buffer[p++]='3';
			}
			buffer[p++] = 0;
			buffer[p++] = 0;
			buffer[p++] = 1;

			buffer[p++] = (byte)(data.length);
			if(data.length > 0)
			{
				System.arraycopy(data, 0, buffer, p, data.length); p += data.length;
			}
			id3FrameAudio.setData(buffer);
			ID3Frames.putFrame(id3FrameAudio);
		
		}
		return ID3Frames.serialize(true, false, 0);
	}
}
