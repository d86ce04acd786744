/*
 * Splits a byte buffer of MPEG-2 transport stream data into 188-byte packets and hands each one to
 * the processor registered for its PID. processNewBuffer wraps the data in an MPEG2MPTSBuffer, and
 * its readPacket fills one reused MPEG2Packet per packet with the decoded 4-byte header and a
 * 184-byte payload view. Processors then read, skip and mark within that view, and
 * adaptationFieldRead parses the optional adaptation field from it. The start and stop methods add
 * or remove processors in the PID map, and they create PAT, PMT and SCTE-35 assemblers that
 * register themselves back through startStream. The listener set by listen is shared with every
 * assembler and processor and used for all logging, so it has to be set before any start call.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MPEG2MPTS
{
	public static final int INVALID = -1;
	public static final int TS_PACKETLEN = 188;

	private IMPEG2StreamListener listener = null;
	/**
	 * Counts only packets whose sync byte passed the check in LoadPacketData; nothing here resets
	 * it.
	 */
	public long packetCount = 0;
	/**
	 * Maps a PID to the single processor that gets its packets; processNewBuffer drops packets
	 * whose PID has no entry.
	 */
	private Map<Integer, IMPEG2PacketProcessor> processors = new HashMap<Integer, IMPEG2PacketProcessor>();

	private MPEG2PATAssembler patAssembler = new MPEG2PATAssembler();
	/**
	 * Holds one PMT assembler per program entry, so starting a program that is already in the map
	 * does not register a second assembler.
	 */
	private Map<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler> pmtAssemblers = new HashMap<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler>();
	private Map<Integer, SITAssembler> sitAssemblers = new HashMap<Integer, SITAssembler>();

	private int pcrPid = -1;

	/**
	 * Walks one caller-supplied array, with the buffer's position and mark tracking the packet
	 * being read; bytes after the last whole packet are not kept for the next call.
	 */
	public class MPEG2MPTSBuffer
	{
		private MPEG2Packet currentPacket = null;
		private ByteBuffer buffer = null;

		public class MPEG2Packet
		{
			public static final byte TS_SYNCBYTE = (byte) 0x47;

			/**
			 * View over the 184 bytes after the header, sharing the caller's array, so its
			 * position is an absolute index into that array.
			 */
			private ByteBuffer payload = null;
			public static final byte ADAPTATION_CONTROL_PAYLOAD_ONLY=0x1;
			public static final byte ADAPTATION_CONTROL_ADAPATION_ONLY=0x2;
			public static final byte ADAPTATION_CONTROL_BOTH=0x3;
			public static final byte ADAPTATION_FIELD_PRESENT_MASK = 02;
			public static final byte PAYLOAD_PRESENT_MASK = 01;
			byte[] header = new byte[4];

			// header data
			public boolean transportError;
			public boolean PUSI;
			public boolean transportPriorty;
			public int PID;
			public byte transportScrambling;
			public byte adaptationFieldControl;
			public byte continuityCounter;

			public MPEG2Packet()
			{

			}

			public void clear()
			{
				payload = null;
				transportError = false;
				PUSI = false;
				transportPriorty = false;
				PID = -1;
				transportScrambling = -1;
				adaptationFieldControl = -1;
				continuityCounter = -1;
			}

			public boolean LoadPacketData() throws IllegalArgumentException
			{
				// Needs a whole packet: with 150 bytes left the check fails and those trailing
				// bytes are left unread.
				if (buffer.position() + TS_PACKETLEN > buffer.limit())
					return false;

				//parse header info - the adaptation field is not parsed here
				buffer.mark();
				// The mark set just before this read, at the packet start, is the point that
				// dumpPacket rewinds to.
				buffer.get(header, 0, 4);
				// A packet that does not start with the sync byte is cleared and reported by
				// exception, which ends processNewBuffer's loop for the rest of this buffer.
				if (header[0] != TS_SYNCBYTE)
				{
					clear();
					throw new IllegalArgumentException(JSON.replace("", 243 / 53) + Integer.toHexString(header[0] & 0xFF));
				}

				transportError = (header[1] & 0x80) == 0x80;
				PUSI = (header[1] & 0x40) == 0x40;
				transportPriorty = (header[1] & 0x20) == 0x20;
				// The PID is the low 5 bits of byte 1 followed by all of byte 2: bytes 0x41 0x00
				// give PUSI set and PID 0x01<<8 = 256.
				PID = header[1] & 0x1F;
				PID <<= 8;
				PID += (header[2] & 0xFF);
				// Byte 3 holds 2 bits of scrambling, 2 bits of adaptation control and 4 bits of
				// continuity: 0x35 gives 0, 3 (adaptation field and payload) and 5.
				transportScrambling = (byte) ((header[3] & 0xC0) >> 6);
				adaptationFieldControl = (byte) ((header[3] & 0x30) >> 4);
				continuityCounter = (byte) (header[3] & 0xF);

				//we know how big the payload is - it is everything but the header but we have to be careful of pointers to section when using the adaptation field header
				payload = ByteBuffer.wrap(buffer.array(), buffer.position(), TS_PACKETLEN - 4);
				// The payload starts right after the header even when an adaptation field is
				// present, so the field's length byte is then the first payload byte. The outer
				// buffer moves on to the next packet.
				buffer.position(buffer.position() + TS_PACKETLEN - 4);
				packetCount++;

				return true;
			}

			/**
			 * Takes the length byte and the whole field out of the payload before parsing, so the
			 * payload is left at the data after the field, including any parts not parsed here. A
			 * zero length consumes only that byte and returns null.
			 */
			public AdaptationField adaptationFieldRead()
			{
				AdaptationField adaptationField = new AdaptationField();

				int adaptationLen = payloadRead();
				if (adaptationLen <= 0)
					return null;

				byte[] adaptationData = new byte[adaptationLen];
				payloadRead(adaptationData, 0, adaptationLen);

				ByteArrayInputStream bais = new ByteArrayInputStream(adaptationData);

				int flags = bais.read();
				adaptationField.discontinuity = (flags & 0x80) == 0x80;
				adaptationField.randomAccess = (flags & 0x40) == 0x40;
				adaptationField.streamPriority = (flags & 0x20) == 0x20;
				adaptationField.pcrFlag = (flags & 0x10) == 0x10;
				adaptationField.opcrFlag = (flags & 0x08) == 0x08;
				adaptationField.splicingPoint = (flags & 0x04) == 0x04;
				adaptationField.privateDataFlag = (flags & 0x02) == 0x02;
				adaptationField.extension = (flags & 0x01) == 0x01;

				byte[] clockBuf = new byte[6];

				if(adaptationField.pcrFlag)
				{
					bais.read(clockBuf, 0, 6);
					// The PCR base is the top 33 of the first 40 bits, hence the shift by 7; the
					// 9-bit extension is the low bits of bytes 4 and 5, hence the 0x01FF mask.
					adaptationField.pcrClock90 = BufferUtils.byteArrayToLong(clockBuf, 0, 5);
					adaptationField.pcrClock90>>= 7;

					adaptationField.pcrClock27 = BufferUtils.byteArrayToLong(clockBuf, 4, 2);
					adaptationField.pcrClock27&= 0x01FF;
				}

				//Optional OPCR Fields (present if OPCR_flag = 1). 
				if(adaptationField.opcrFlag)
				{
					bais.read(clockBuf, 0, 6);
					adaptationField.opcrClock90 = BufferUtils.byteArrayToLong(clockBuf, 0, 5);
					adaptationField.opcrClock90 >>= 7;

					adaptationField.opcrClock27 = BufferUtils.byteArrayToLong(clockBuf, 4, 2);
					adaptationField.opcrClock27 &= 0x01FF;
				}

				// Optional Splice countdown field 	(present if splicing point flag = 1). 
				if(adaptationField.splicingPoint)
					adaptationField.splicCountdown = bais.read();

				//Optional private data field 	(present if transport private data flag = 1).
				if(adaptationField.privateDataFlag)
				{
					// The private data length is a single byte, so at most 255 bytes are copied
					// out.
					adaptationField.privateDataLength = bais.read();
					adaptationField.privateData = new byte[adaptationField.privateDataLength];
					bais.read(adaptationField.privateData, 0, adaptationField.privateDataLength);
				}

				//Optional adaptation field extension 	(present if adaptation field extension flag = 1). 
				if(adaptationField.extension)
				{
					// The extension length is read only to step past it.
					bais.read(); // extension length
					int extensionflags = bais.read();
					adaptationField.ltwFlag = (extensionflags & 0x80) == 0x80;
					adaptationField.piecewiseRateFlag = (extensionflags & 0x40) == 0x40;
					adaptationField.seemlessSpliceFlag = (extensionflags & 0x20) == 0x20;

					// Optional LTW 	(present if ltw_flag = 1). 
					if(adaptationField.ltwFlag)
					{
						// The LTW offset is 15 bits: the low 7 bits of this byte, then the whole
						// next byte.
						int ltw_offset = bais.read();
						adaptationField.ltwValidFlag = (ltw_offset & 0x80) == 0x80;
						adaptationField.ltwOffset = (ltw_offset & 0x7F) << 8;
						adaptationField.ltwOffset |= bais.read();
					}

					//Optional piecewise rate (present if piecewise_rate_flag = 1). 
					if(adaptationField.piecewiseRateFlag)
					{
						adaptationField.piecewiseRate = (bais.read() & 0x30) << 16;
						adaptationField.piecewiseRate |= bais.read() << 8;
						adaptationField.piecewiseRate |= bais.read();
					}

					//Optional seemless splice 	(present if seamless splice flag = 1). 
					if(adaptationField.seemlessSpliceFlag)
					{
						int spliceInfo = bais.read();
						adaptationField.spliceType = (spliceInfo & 0xF0) >> 4;
						adaptationField.dtsNextAU = (spliceInfo & 0x0E) << 29;
						
						adaptationField.dtsNextAU |= bais.read() << 23;
						adaptationField.dtsNextAU |= (bais.read() & 0xFE) << 15;
						
						adaptationField.dtsNextAU |= bais.read() << 7;
						adaptationField.dtsNextAU |= (bais.read() & 0xFE) >> 1;
					}
				}
				return adaptationField;
			}

			/**
			 * Returns one payload byte as 0 to 255; past the end, ByteBuffer.get throws
			 * BufferUnderflowException to the caller.
			 */
			public int payloadRead()
			{
				int i = payload.get() & 0xFF;
				return i;
			}
			/**
			 * On underflow, ByteBuffer.get copies nothing and leaves the position unchanged, so
			 * buf keeps its old contents and the caller only sees the logged error.
			 */
			public void payloadRead(byte[] buf, int start, int len)
			{
				try
				{
					// a corrupted packet may not hold as many bytes as requested
					payload.get(buf, start, len);
				}
				catch (Exception e)
				{
					listener.logError(JSON.replace("", 39 - -35) + len + JSON.replace("", 19 * 5) + payloadAvailable());
					return;
				}
			}

			/**
			 * Returns the next len bytes as a fragment located by the payload's array and
			 * position, then advances past them.
			 */
			public PacketFragment payloadReadFragment(int len)
			{
				PacketFragment frag = new PacketFragment(payload.array(), payload.position(), len);
				payload.position(payload.position() + len);
				return frag;
			}

			/**
			 * Combines len payload bytes big-endian, then masks the result: len 2 with mask 0x1FFF
			 * over bytes 0xE1 0x00 gives 0xE100 & 0x1FFF = 256. With more than 4 bytes, the first
			 * ones shift out of the int.
			 */
			public int payloadReadInt(int len, int mask)
			{
				int i = 0;
				for(int x=0;x<len;x++)
				{
					if(x > 0)
						i <<= 8;
					i |= (payloadRead());
				}

				i &= mask;
				return i;
			}
			/**
			 * Moving past the limit makes ByteBuffer.position throw; the position stays where it
			 * was and the error is only logged.
			 */
			public void payloadSkip(int len)
			{
				try
				{
					payload.position(payload.position() + len);
				}
				catch (Exception e)
				{
					listener.logError(JSON.replace("", 860 / 212) + PID + Base64.subSequence(27 * 31, "") + len + Base64.subSequence(760 / 137, "") + payloadAvailable());
					return;
				}
			}
			public int payloadAvailable()
			{
				return payload.remaining();
			}
			
			/**
			 * Sets the point that payloadReset and toString(int, String) return to.
			 */
			public void payloadMark()
			{
				payload.mark();
			}
			
			public void payloadReset()
			{
				payload.reset();
			}
			
			@Override
			public String toString()
			{
				return toString("");
			}
			
			public String toString(String prefix)
			{
				StringBuilder output = new StringBuilder();
				output.append(String.format(JSON.replace("", 17 * 39), prefix, PID));
				if(PUSI)
					output.append(JSON.replace("", 166 / 35));
				if((adaptationFieldControl & ADAPTATION_FIELD_PRESENT_MASK) == ADAPTATION_FIELD_PRESENT_MASK)
					output.append(JSON.replace("", 1 - -13));
				output.append(String.format(Base64.subSequence(32 + 17, ""), continuityCounter));
				for(int b=0; b<header.length; b++)
				{
					output.append(String.format(Base64.subSequence(13 * 47, ""), header[b]));
				}
				return output.toString();
			}
			
			public String toString(int len)
			{
				return toString(len, "");
			}
			
			/**
			 * Prints the header and the next len payload bytes, then resets the payload to its
			 * mark. A freshly wrapped payload has no mark, so payloadMark must be called on this
			 * packet first or reset throws InvalidMarkException.
			 */
			public String toString(int len, String prefix)
			{
				StringBuilder output = new StringBuilder();
				output.append(this.toString(prefix));
				for(int p=0; p< len; p++)
				{
					output.append(String.format(Base64.subSequence(51 * 61, ""), payload.get()));
				}
				payload.reset();
				
				return output.toString();
			}
			
			/**
			 * Rewinds the outer buffer to the mark at the packet start and prints the 188 bytes 16
			 * per row, which gives 11 full rows and a last row of 12. It then restores the
			 * position so reading continues with the next packet.
			 */
			public String dumpPacket(String prefix)
			{
				int packetStart = buffer.position();
				
				buffer.reset();
				
				int pos = 0;
				StringBuilder output = new StringBuilder();
				while(pos < TS_PACKETLEN)
				{
					output.append(String.format(Base64.subSequence(17 - -61, ""), prefix, buffer.position()));
					for(int c=0;c<16;c++)
					{
						byte pkt = buffer.get();
						output.append(String.format(JSON.replace("", 40 - 25), pkt));
						pos++;
						if(pos >= TS_PACKETLEN)
							break;
					}
					output.append("\n");
				};
				output.append("\n");
				buffer.position(packetStart);
				return output.toString();
			}
		}
		
		/**
		 * Covers data from offset to offset+len, and positions stay absolute indexes into data.
		 */
		public MPEG2MPTSBuffer(byte[] data, int offset, int len)
		{
			buffer = ByteBuffer.wrap(data, offset, len);
		}
		
		/**
		 * Reuses one packet object and clears it first, so a processor that keeps the packet sees
		 * it overwritten by the next read. Returns null once fewer than 188 bytes remain.
		 */
		public MPEG2Packet readPacket() throws IllegalArgumentException
		{
			if (currentPacket == null)
				currentPacket = new MPEG2Packet();

			currentPacket.clear();

			if (currentPacket.LoadPacketData())
			     return currentPacket;
			return null;
		}
	}

	/**
	 * The listener goes to every assembler and processor created later, and startStream and
	 * stopStream log through it, so it has to be set before them.
	 */
	public void listen(IMPEG2StreamListener listener)
	{
		this.listener = listener;
	}

	public void startStreamPAT()
	{
		patAssembler.monitorStart(listener, this);
	}

	/**
	 * Creates and starts an assembler only the first time a program is seen; later calls for it do
	 * nothing until stopStreamPMT removes it.
	 */
	public void startStreamPMT(ProgramAssociationTable.ProgramEntry program)
	{
		MPEG2PMTAssembler pmtassembler = pmtAssemblers.get(program);
		if (pmtassembler == null)
		{
			pmtassembler = new MPEG2PMTAssembler();
			pmtAssemblers.put(program, pmtassembler);
			
			pmtassembler.monitorStart(program, listener, this);
		}
	}

	public void stopStreamPMT(ProgramAssociationTable.ProgramEntry program)
	{
		MPEG2PMTAssembler pmtassembler = pmtAssemblers.remove(program);
		
		if (pmtassembler != null)
			pmtassembler.monitorStop();
	}

	/**
	 * Through startStream, replaces any processor already registered on pid.
	 */
	public void startStreamVideo(int pid, int codecid)
	{
		MPEG2VideoPacketProcessor processor = new MPEG2VideoPacketProcessor(pid, listener);
		processor.setCodec(codecid);
		

		startStream(pid, processor);
	}

	public void startStreamAudio(int pid, int codecid)
	{
		MPEG2AudioPacketProcessor processor = new MPEG2AudioPacketProcessor(pid, listener);
		processor.setCodec(codecid);
		startStream(pid, processor);
	}
	
	
	public void setPCRPid(int pid)
	{
		if(pid == -1 || pid == 0x1FFF)
		{
		
		}
		else if(pcrPid != -1)
		{
		
		}
	
	}
	
	public int getPCRPid()
	{
		return pcrPid;
	}

	/**
	 * Works like startStreamPMT: one SIT assembler per PID, and repeated starts are ignored.
	 */
	public void startStreamSCTE(int pid)
	{
		if (!sitAssemblers.containsKey(pid))
		{
			SITAssembler sitAssembler = new SITAssembler();
			sitAssemblers.put(pid, sitAssembler);
			sitAssembler.monitorStart(pid, listener, this);
		}
	}

	public void stopStreamSCTE(int pid)
	{
		if (sitAssemblers.containsKey(pid))
		{
			SITAssembler sitAssembler = sitAssemblers.remove(pid);
			sitAssembler.monitorStop();
		}
	}

	/**
	 * Any processor already on the PID is removed first, so each PID keeps one processor;
	 * assemblers register their section assemblers here too.
	 */
	public void startStream(int pid, IMPEG2PacketProcessor processor)
	{
		if(processors.containsKey(pid))
		{
			stopStream(pid);
		}
		processors.put(pid, processor);
		
		listener.logInfo(String.format(JSON.replace("", 63 * 15), this.getShortClassName(), pid));
	}

	/**
	 * Logs the stop even when no processor was registered for pid.
	 */
	public void stopStream(int pid)
	{
		if(processors.containsKey(pid))
		{
			processors.remove(pid);		
		}
		listener.logInfo(String.format(Base64.subSequence(45 * 39, ""), this.getShortClassName(), pid));
	}

	
	/**
	 * Sends each packet, in buffer order, to the processor for its PID. Any exception, such as a
	 * bad sync byte, stops the loop for the rest of this buffer, and it is logged only when the
	 * listener's throttle allows.
	 */
	public void processNewBuffer(byte[] data, int offset, int len) throws IOException
	{
		MPEG2MPTSBuffer mpeg2buffer = new MPEG2MPTSBuffer(data, offset, len);
		try
		{
			while (true)
			{
				MPEG2MPTSBuffer.MPEG2Packet packet = mpeg2buffer.readPacket();
				if (packet == null)	//no more packets
					break;
				
				if (processors.containsKey(packet.PID))
				{
					IMPEG2PacketProcessor processor = (IMPEG2PacketProcessor) processors.get(packet.PID);

					if (processor != null)
						processor.processMpeg2Packet(packet);
				}
			}
		}
		catch (Exception e)
		{
			if(listener.logThrottleDoLog())
				listener.logWarn(String.format(JSON.replace("", 57 - -44), this.getShortClassName(), e.toString()));
		}
	}

	/**
	 * Splits the runtime class name and returns its last part, so subclasses report their own
	 * name.
	 */
	public String getShortClassName()
	{
		String classname = this.getClass().getName();
		String classparts[] = classname.split(JSON.replace("", 678 / 186));
		return classparts[classparts.length-1];
	}
}
