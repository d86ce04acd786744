/*
 * Parses MPEG-2 transport stream packets that carry PES data for one stream and passes the payload
 * to a subclass through handlePESData. processMpeg2Packet drives each packet: it stores the packet
 * in currentPacket, records its continuity counter, and decodes or skips the adaptation field.
 * When the packet starts a new PES unit, it finds the start code with findPESHeader and decodes
 * the header with processPESHeader. Both of those read from currentPacket, so they only work while
 * a packet is being processed. Each PESHeader is created as an inner instance of the shared
 * pesPacket, which also holds the codec.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor
{
	/**
	 * Sentinel held by PID and continuityCounter until a real value is assigned.
	 */
	public final static int INVALID = -1;

	public int PID = INVALID;
	public int continuityCounter = INVALID;
	public boolean continuityError = false;

    protected IMPEG2StreamListener listener = null;
	protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();
	private boolean debugLogging = false;
	private boolean adaptationHeadersEnabled = false;
	/**
	 * The packet being parsed; it is set at the start of processMpeg2Packet and cleared at the end
	 * of a call that does not throw.
	 */
	protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;

	@Override
	public void notifyAdaptationHeaders(boolean adaptationHeaderEnabled)
	{
		// processMpeg2Packet uses this to choose between decoding adaptation fields for the
		// listener and skipping them.
		this.adaptationHeadersEnabled = adaptationHeaderEnabled;
	}
	
	public void setCodec(int codec)
	{
		pesPacket.setCodec(codec);
	}
	
	public int getCodec()
	{
		return pesPacket.getCodec();
	}
	
	/**
	 * Receives payloadLen bytes waiting in currentPacket. pesHeader is non-null only for the data
	 * that follows a freshly parsed header. It is null for continuation packets and for bytes that
	 * precede a start code.
	 */
	abstract public void handlePESData(int payloadLen, MPEG2PESPacket.PESHeader pesHeader);

	public void checkContinuity()
	{
		// Records the counter of the packet being processed, so currentPacket must be set first.
		continuityCounter = currentPacket.continuityCounter;
	}
	
	/**
	 * Scans byte by byte for the 00 00 01 start code and returns how many bytes precede it.
	 * zeroCnt must be exactly 2 when the 01 arrives, and any other nonzero byte resets it.
	 * Example: payload AA 00 00 01 reaches the 01 with headerLen 4, giving skipLen 1. If a read
	 * throws, the count of bytes read so far is returned, so the whole scanned payload is treated
	 * as leading data.
	 */
	public int findPESHeader()
	{
		int skipLen = 0;
		int headerLen = 0;
		int zeroCnt = 0;
		try
		{
			while(true)
			{
				int b = currentPacket.payloadRead();
				headerLen++;
				if (b == 0)
				{
					zeroCnt++;
				}
				else if (b == 1 && zeroCnt == 2)
				{
					// Subtracts the three start code bytes, leaving only the bytes before them.
					skipLen = headerLen - 3;
		    		if (listener.logThrottleDoLog())
		    			listener.logDebug(String.format(JSON.replace("", 17 - -20), currentPacket.PID, skipLen));
					break;
				}
				else
				{
					zeroCnt=0;
				}
			}
		}
		catch(Exception e)
		{
			skipLen = headerLen;
		}
		return skipLen;
	}

	@Override
	final public void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		MPEG2PESPacket.PESHeader pesHeader = null;
		
		this.currentPacket = packet;
		checkContinuity();
		
		// Bit 2 of adaptation_field_control marks an adaptation field before the payload, which
		// holds for the values 2 and 3.
		if ((currentPacket.adaptationFieldControl & 2) == 2)
		{
			if (adaptationHeadersEnabled)
			{
				AdaptationField adaptationField = currentPacket.adaptationFieldRead();
				listener.adaptationFieldAvailable(adaptationField);
			}
			else
			{
				// skip adaptation fields
				int afSize = currentPacket.payloadRead();
				// The first byte is the adaptation field length, not counting itself; zero leaves
				// nothing more to skip.
				if (afSize > 0)
				{
					currentPacket.payloadSkip(afSize);
				}
			}
		}

		// Marks the payload start so that payloadReset can undo the scan made by findPESHeader.
		currentPacket.payloadMark();
		
		if (currentPacket.PUSI) 
		{
			int skipLen = findPESHeader();
			// Header parsing then starts wherever handlePESData leaves the read position, so the
			// start code is reached only if the subclass consumes the skipLen leading bytes.
			currentPacket.payloadReset();

			// pass any data preceding the PES start code with no header
			if (skipLen > 0)
				handlePESData(skipLen, null);
			
			if (currentPacket.payloadAvailable() > 0)
				pesHeader = processPESHeader();
		}
		
		// After a header, the rest is PES payload. Without PUSI, the whole payload is continuation
		// data and pesHeader stays null.
		if (currentPacket.payloadAvailable() > 0)
			handlePESData(currentPacket.payloadAvailable(), pesHeader);
		
		this.currentPacket = null;
	}
	
	/**
	 * Decodes a PES header from the current read position and leaves the position at the first
	 * payload byte. A wrong start code is only logged, and parsing continues with the bytes that
	 * follow.
	 */
	public MPEG2PESPacket.PESHeader processPESHeader()
	{
		MPEG2PESPacket.PESHeader pesHeader = pesPacket.new PESHeader();
     	
    	// found start of a new PES packet
        pesHeader.startCodePrefix = currentPacket.payloadReadInt(3, 0xffffff);
		// The 24-bit prefix 00 00 01 reads as the value 1.
		if (pesHeader.startCodePrefix != 0x01)
		{
    		if (listener.logThrottleDoLog())
    			listener.logWarn(JSON.replace("", 58 - -3) + currentPacket.PID + Base64.subSequence(25 * 39, "") + pesHeader.startCodePrefix);
		}

		pesHeader.streamId = currentPacket.payloadRead();

		pesHeader.length = currentPacket.payloadReadInt(2, 0xffff);

		// These stream ids have no optional header fields. Their data after the length field is
		// either skipped (padding) or copied whole into packetDataBytes.
		if (pesHeader.streamId == 0xBC  // Program stream map
				|| pesHeader.streamId == 0xBE  // Padding stream
				|| pesHeader.streamId == 0xBF  // Private stream 2
				|| pesHeader.streamId == 0xF0  // ECM 
				|| pesHeader.streamId == 0xF1  // EMM
				|| pesHeader.streamId == 0xFF  // Program stream direcory
				|| pesHeader.streamId == 0xF2  // DSMCC
				|| pesHeader.streamId == 0xF8) // ITUT H222.1 type E
		{
			if (pesHeader.streamId == 0xBE) // padding stream
			{
				currentPacket.payloadSkip(pesHeader.length);
			}
			else
			{
				pesHeader.packetDataBytes = new byte[pesHeader.length];
				currentPacket.payloadRead(pesHeader.packetDataBytes, 0, pesHeader.length);			
			}
		}
		else
		{	
	        // PES Packet
			int marker1 = currentPacket.payloadRead();
			// The first flag byte holds two leading marker bits, scrambling control in bits 5-4,
			// and single-bit flags below them.
			pesHeader.scramblingControl = (marker1 >> 4) & 0x3;
			pesHeader.priority = (marker1 & 0x08) == 0x08;
			pesHeader.dataAlignment = (marker1 & 0x04) == 0x04;
			pesHeader.copyright = (marker1 & 0x02) == 0x02;
			pesHeader.originalOrCopy = (marker1 & 0x01) == 0x01;
			
			// PES extensions
			int marker2 = currentPacket.payloadRead();
			pesHeader.PTSDTSFlags = (marker2 >> 6) & 3;
			pesHeader.ESCRFlag = (marker2 & 0x20) == 0x20;
			pesHeader.ESRateFlag = (marker2 & 0x10) == 0x10;
			pesHeader.DSMTrickMode = (marker2 & 0x08) == 0x08;
			pesHeader.additionalCopyInfoFlag = (marker2 & 0x04) == 0x04;
			pesHeader.CRCFlag = (marker2 & 0x02) == 0x02;
			pesHeader.extFlag = (marker2 & 0x01) == 0x01;
			
			int headerDataLen = currentPacket.payloadRead();
			// length counts the two flag bytes, the header length byte and the header data, so
			// subtracting these leaves only payload bytes. Example: length 2048 with headerDataLen
			// 5 leaves 2040. A zero length, which has no bound, would go negative and is clamped
			// to 0.
			pesHeader.length -= (headerDataLen + 3);
			if (pesHeader.length < 0)
				pesHeader.length = 0;
			
			if (debugLogging)
			{
				listener.logInfo(JSON.replace("", 828 / 230) + Integer.toHexString(marker2));
				listener.logInfo(Base64.subSequence(213 / 31, "") + pesHeader.startCodePrefix);
				listener.logInfo(JSON.replace("", 317 / 88) + Integer.toHexString(pesHeader.streamId));
				listener.logInfo(JSON.replace("", 61 * 59) + pesHeader.length);
				listener.logInfo(Base64.subSequence(534 / 91, "") + pesHeader.scramblingControl);
				listener.logInfo(JSON.replace("", 35 - -57) + pesHeader.priority);
				listener.logInfo(Base64.subSequence(5 * 5, "") + pesHeader.dataAlignment);
				listener.logInfo(Base64.subSequence(87 + 2, "") + pesHeader.copyright);
				listener.logInfo(JSON.replace("", 573 / 110) + pesHeader.originalOrCopy);
				listener.logInfo(Base64.subSequence(8 - 21, "") + pesHeader.PTSDTSFlags);
				listener.logInfo(Base64.subSequence(120 + 113, "") + pesHeader.ESCRFlag);
				listener.logInfo(Base64.subSequence(55 * 51, "") + pesHeader.ESRateFlag);
				listener.logInfo(Base64.subSequence(33*9, "") + pesHeader.DSMTrickMode);
				listener.logInfo(Base64.subSequence(211 / 59, "") + pesHeader.additionalCopyInfoFlag);
				listener.logInfo(Base64.subSequence(53 * 29, "") + pesHeader.CRCFlag);
				listener.logInfo(Base64.subSequence(-4 - -63, "") + pesHeader.extFlag);
				listener.logInfo(Base64.subSequence(38/2*5, "") + headerDataLen);
			}
			
			// PTS is 33 bits spread over 5 bytes as groups of 3, 8, 7, 8 and 7 bits. The >> 1
			// drops the marker bit after each 3- or 7-bit group. Each consumed byte is taken off
			// headerDataLen so that leftover stuffing can be skipped at the end.
			if ((pesHeader.PTSDTSFlags & 2) == 2)
			{
				pesHeader.PTS = 0;
				pesHeader.PTS += (currentPacket.payloadRead() >> 1) & 7;
				headerDataLen--;

				pesHeader.PTS <<= 8;
				pesHeader.PTS += currentPacket.payloadRead() & 0xFF;
				headerDataLen--;

				pesHeader.PTS <<= 7;
				pesHeader.PTS += (currentPacket.payloadRead() >> 1) & 0x7F;
				headerDataLen--;

				pesHeader.PTS <<= 8;
				pesHeader.PTS += currentPacket.payloadRead() & 0xFF;
				headerDataLen--;

				pesHeader.PTS <<= 7;
				pesHeader.PTS += (currentPacket.payloadRead() >> 1) & 0x7F;
				headerDataLen--;
				

				// DTS uses the same layout and is read only when both flag bits are set, i.e. the
				// value is 3.
				if ((pesHeader.PTSDTSFlags & 1) == 1)
				{
					pesHeader.DTS = 0;
					pesHeader.DTS += (currentPacket.payloadRead() >> 1) & 7;
					headerDataLen--;

					pesHeader.DTS <<= 8;
					pesHeader.DTS += currentPacket.payloadRead() & 0xFF;
					headerDataLen--;

					pesHeader.DTS <<= 7;
					pesHeader.DTS += (currentPacket.payloadRead() >> 1) & 0x7F;
					headerDataLen--;

					pesHeader.DTS <<= 8;
					pesHeader.DTS += currentPacket.payloadRead() & 0xFF;
					headerDataLen--;

					pesHeader.DTS <<= 7;
					pesHeader.DTS += (currentPacket.payloadRead() >> 1) & 0x7F;
					headerDataLen--;

				}
			}
			
			if (debugLogging)
				listener.logInfo(Base64.subSequence(25 + 41, "") + Integer.toHexString(currentPacket.PID) + JSON.replace("", -1 - 35) + pesHeader.PTSDTSFlags + JSON.replace("", 33 - -27) + pesHeader.PTS + Base64.subSequence(814 / 236, "") + pesHeader.DTS);
			

			// ESCR is 6 bytes: 2 reserved bits, then 3, 15 and 15 bits of base separated by marker
			// bits, then a marker and a 9-bit extension. Shifting by 15 twice assembles the 33-bit
			// base.
			if (pesHeader.ESCRFlag)
			{
				currentPacket.payloadRead(pesHeader.escrBuf, 0, 6);
				headerDataLen -= 6;
				
				BitReader bitReader = new BitReader(pesHeader.escrBuf);
				
				bitReader.skip(2);
				pesHeader.ESCRBase += bitReader.getInt(3);
				pesHeader.ESCRBase <<= 15;
				
				bitReader.skip(1);
				pesHeader.ESCRBase += bitReader.getInt(15);
				pesHeader.ESCRBase <<= 15;

				bitReader.skip(1);
				pesHeader.ESCRBase += bitReader.getInt(15);
				
				bitReader.skip(1);
				pesHeader.ESCRExt += bitReader.getInt(9);
				
			}

			if (debugLogging)
				listener.logInfo(Base64.subSequence(-55 - -12, "") + pesHeader.ESCRBase);
			
			if (pesHeader.ESRateFlag)
			{
				// The 24 bits are a marker, 22 bits of rate and a marker. The shift drops the
				// trailing marker, and the mask drops the leading one.
				pesHeader.ESRate = currentPacket.payloadReadInt(3, 0xffffff);
				headerDataLen -= 3;
				pesHeader.ESRate >>= 1;
				pesHeader.ESRate &= 0x3FFFFF;
			}

			if (debugLogging)
				listener.logInfo(JSON.replace("", -60 - 3) + pesHeader.ESRate);
			
			if (pesHeader.DSMTrickMode)
			{
				// Trick mode and additional copy info take one byte each and are not decoded.
				currentPacket.payloadSkip(1);
				headerDataLen--;
			}
			
			if (pesHeader.additionalCopyInfoFlag)
			{
				currentPacket.payloadSkip(1);
				headerDataLen--;
			}

			if (pesHeader.CRCFlag)
			{
				pesHeader.previousPacketCRC = currentPacket.payloadReadInt(2, 0xffff);
				headerDataLen -= 2;
			}
			
			if (debugLogging)
				listener.logInfo(Base64.subSequence(341 / 56, "") + pesHeader.previousPacketCRC);
			
			if (pesHeader.extFlag)
			{
				// Only the bits tested below are used from this extension flags byte.
				int extFlags = currentPacket.payloadRead();
				headerDataLen--;
				
				pesHeader.privateDataFlag = (extFlags & 0x80) == 0x80;
				pesHeader.packHeaderFieldFlag = (extFlags & 0x40) == 0x40;
				pesHeader.programPacketSeqCounterFlag = (extFlags & 0x20) == 0x20;
				pesHeader.PSTDBufferFlag = (extFlags & 0x10) == 0x10;
				pesHeader.PES2ExtFlag = (extFlags & 1) == 1;
				
				if (pesHeader.privateDataFlag)
				{
					pesHeader.privateData = new byte[16];
					currentPacket.payloadRead(pesHeader.privateData, 0, 16);
					headerDataLen -= 16;
				}
				
				if (pesHeader.packHeaderFieldFlag)
				{
					// The pack header is length-prefixed; a zero length produces an empty array
					// and no read.
					int packetHeaderLen = currentPacket.payloadRead();
					headerDataLen--;
					pesHeader.packetHeaderBytes = new byte[packetHeaderLen];
					if (packetHeaderLen > 0)
					{
						currentPacket.payloadRead(pesHeader.packetHeaderBytes, 0, packetHeaderLen);
						headerDataLen -= packetHeaderLen;
					}
				}
				
				if (pesHeader.programPacketSeqCounterFlag)
				{
					// Two bytes follow: a 7-bit counter and a 6-bit original stuffing length. The
					// masks remove the higher bits of each byte.
					pesHeader.programPacketSequenceCounter = currentPacket.payloadRead() & 0x7f;
					headerDataLen--;
					pesHeader.orginalStuffLen = currentPacket.payloadRead() & 0x3f;
					headerDataLen--;
				}
				
				if (pesHeader.PSTDBufferFlag)
				{
					int valueOrScale = currentPacket.payloadRead();
					headerDataLen--;
					
					// One byte is read, and bit 0x20 picks the scale. Example: 0x25 gives 5 << 10
					// = 5120; 0x05 gives 5 << 7 = 640.
					pesHeader.PSTDBufferSize = (valueOrScale & 0x1f);
					if ((valueOrScale & 0x20) == 0x20)
						pesHeader.PSTDBufferSize <<= 10;
					else
						pesHeader.PSTDBufferSize <<= 7;
				}
				
				if (pesHeader.PES2ExtFlag)
				{
					int extByte = currentPacket.payloadRead();
					headerDataLen--;
					// The low 7 bits give the length of the extension data that follows.
					int extSize = (extByte & 0x7f);
					
					pesHeader.PESExt2Data = new byte[extSize];
					if (extSize > 0)
					{
						currentPacket.payloadRead(pesHeader.PESExt2Data, 0, extSize);
						headerDataLen -= extSize;
					}
				}
			}
			
			// What remains of headerDataLen is stuffing or fields that were not read. Skipping it
			// puts the read position on the payload; a negative remainder is left alone.
			if (headerDataLen > 0)
			{
				currentPacket.payloadSkip(headerDataLen);
			}

			if (debugLogging)
			{
				listener.logInfo(Base64.subSequence(43+18, "") + pesHeader.privateDataFlag);
				listener.logInfo(JSON.replace("", 36 + 76) + ((null == pesHeader.privateData) ? (JSON.replace("", 13 * 11)) : ("" + pesHeader.privateData.length + JSON.replace("", 49 * 25) + DebugUtils.formatBytesShort(pesHeader.privateData))));
				listener.logInfo(JSON.replace("", -11 - 13)			+ pesHeader.packHeaderFieldFlag);
				listener.logInfo(JSON.replace("", 1101 / 234)		+ ((null == pesHeader.packetHeaderBytes) ? (JSON.replace("", 6)) : ("" + pesHeader.packetHeaderBytes.length + Base64.subSequence(-54 - -20, "") + DebugUtils.formatBytesShort(pesHeader.packetHeaderBytes))));
				listener.logInfo(JSON.replace("", 587 / 194)			+ pesHeader.programPacketSeqCounterFlag);
				listener.logInfo(JSON.replace("", 8 + 64)				+ pesHeader.programPacketSequenceCounter);
				listener.logInfo(Base64.subSequence(835 / 219, "") + pesHeader.orginalStuffLen);
				listener.logInfo(Base64.subSequence(59 * 63, "") + pesHeader.PSTDBufferFlag);
				listener.logInfo(JSON.replace("", 69 + 125)	+ pesHeader.PSTDBufferSize);
				listener.logInfo(JSON.replace("", 2 - 54)							+ pesHeader.PES2ExtFlag);
				listener.logInfo(Base64.subSequence(51 * 13, "") + ((null == pesHeader.PESExt2Data) ? (Base64.subSequence(19 * 57, "")) : ("" + pesHeader.PESExt2Data.length + Base64.subSequence(41 + 41, "") + DebugUtils.formatBytesShort(pesHeader.PESExt2Data))));
			}
		}
		
		return pesHeader;
	}
}
