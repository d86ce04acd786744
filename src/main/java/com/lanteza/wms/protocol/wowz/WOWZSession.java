/*
 * Tracks one connection's framing state: it encodes and decodes variable-width chunk headers,
 * counts data messages and bytes in each direction, and interleaves control messages that report
 * those counts. wrapWrite takes fixed-layout records and turns each into a header plus payload. It
 * surrounds each one with sendStart, which emits the one-time start message and periodic receive
 * reports, and sendStop, which emits periodic send reports. On the read side, parseHeader frames
 * incoming chunks, handleMessage counts data, and handleProtocolMessage stores the peer's
 * intervals and reported totals.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.OutputStream;

public class WOWZSession
{
	// params from client or server
	public int version = 0;
	public int type = 0;
	public long startTime = -1;
	/**
	 * These stay -1 until a start message from the peer is parsed.
	 */
	public int otherSideSendMsgInterval = -1;
	public int otherSideSendTimeInterval = -1;
	public int otherSideRecvMsgInterval = -1;
	public int otherSideRecvTimeInterval = -1;
	
	/**
	 * -1 means no report timer has started yet. The first sendStop call only stores the time, so
	 * the first send report comes at the earliest one interval later.
	 */
	public long sendLastSentTime = -1;
	public long sendLastSentCount = 0;
	/**
	 * Last totals the peer reported with direction 1; -1 until one arrives.
	 */
	public long sendLastProtocolIndex = -1;
	public long sendLastProtocolTime = -1;
	public long sendLastProtocolCount = -1;
	public long sendLastProtocolBytes = -1;

	public int sendMsgInterval = 250;
	public int sendTimeInterval = 1000*5 / 2;

	/**
	 * Running send totals: the index increments once per report, and count and bytes grow with
	 * each non-protocol chunk written.
	 */
	public long sendTotalIndex = 0;
	public long sendTotalCount = 0;
	public long sendTotalBytes = 0;

	public long recvLastSentTime = -1;
	public long recvLastSentCount = 0;
	public long recvLastProtocolIndex = -1;
	public long recvLastProtocolTime = -1;
	public long recvLastProtocolCount = -1;
	public long recvLastProtocolBytes = -1;
	
	public int recvMsgInterval = 250;
	public int recvTimeInterval = 1000*5 / 2;

	public long recvTotalIndex = 0;
	public long recvTotalCount = 0;
	public long recvTotalBytes = 0;

	/**
	 * The first sendStart call clears this flag before writing, so the start message goes out only
	 * once, even if writing it fails.
	 */
	public boolean sendStartMessage = true;
	

	public WOWZSession(int version, int type)
	{
		this.type = type;
		this.version = version;
		startTime = System.currentTimeMillis();
	}
	
	// returns null if the header is not complete
	public WOWZHeader parseHeader(byte[] b, int offset, int size)
	{
		WOWZHeader h = null;
		// off is relative to offset. The first byte is flags, so getHeaderSize can tell whether
		// the whole header is present before any field is read. Example: flags 0x08 needs 10
		// bytes; with size 9 the method returns null and the caller must wait for more data.
		int off = 0;
		if (off+1 <= size)
		{
			byte flags = b[offset+off];
			if (off+getHeaderSize(flags) <= size)
			{
				h = new WOWZHeader();
				h.flags = flags;
				off++;
				
				h.type = b[offset+off];
				off++;
		
				if ((flags&0x01) == 0x01)
				{
					h.cid = BufferUtils.byteArrayToInt(b, offset+off, 3);
					off += 3;
				}
				else
				{
					// A small cid or src is masked with 0xFF so that byte values above 127 are not
					// read as negative.
					h.cid = b[offset+off]&0xFF;
					off++;
				}
				
				if (((flags>>1)&0x01) == 0x01)
				{
					h.size = BufferUtils.byteArrayToInt(b, offset+off, 3);
					off += 3;
				}
				else
				{
					h.size = BufferUtils.byteArrayToInt(b, offset+off, 2);
					off += 2;
				}
				
				// Bits 2-3 pick the timecode width: 0 and 1 are relative (1 or 3 bytes), and 2 and
				// 3 are absolute (4 or 8 bytes), matching what updateFlags sets.
				switch((flags>>2)&0x03)
				{
					case 0:
						h.isTimecodeAbs = false;
						h.timecode = b[offset+off]&0xFF;
						off += 1;
						break;
	
					case 1:
						h.isTimecodeAbs = false;
						h.timecode = BufferUtils.byteArrayToLong(b, offset+off, 3);
						off += 3;
						break;
						
					case 2:
						h.isTimecodeAbs = true;
						h.timecode = BufferUtils.byteArrayToLong(b, offset+off, 4);
						off += 4;
						break;

					case 3:
						h.isTimecodeAbs = true;
						h.timecode = BufferUtils.byteArrayToLong(b, offset+off, 8);
						off += 8;
						break;
				}
				
				if (((flags>>4)&0x01) == 0x01)
				{
					h.src = BufferUtils.byteArrayToInt(b, offset+off, 4);
					off += 4;
				}
				else
				{
					h.src = b[offset+off]&0xFF;
					off++;
				}
	
				if (((flags>>5)&0x01) == 0x01)
				{
					h.isProtocol = true;
				}
				
			}
		}

		return h;
	}
	
	public int getHeaderSize(int flags)
	{
		// The minimum header is 7 bytes: flags, type, a one-byte cid, a two-byte size, a one-byte
		// timecode and a one-byte src. Each flag adds the extra width of its wide form, so the
		// largest header is 7+2+1+7+3 = 20 bytes.
		int s = 1+1+1+2+1+1;
		
		if ((flags&0x01) == 0x01)
			s += 2;

		if (((flags>>1)&0x01) == 0x01)
			s += 1;
		
		switch((flags>>2)&0x03)
		{
			case 1:
				s += 2;
				break;
			case 2:
				s += 3;
				break;
			case 3:
				s += 7;
				break;
		}

		if (((flags>>4)&0x01) == 0x01)
			s += 3;

		return s;
	}
	
	// write the header and the data to the stream
	// return the sum of the header and the data size
	public int writeData(OutputStream os, WOWZHeader h, byte[] b, int offset, int size) throws IOException
	{
		byte[] headerBA = new byte[20];
		
		// Protocol chunks are left out of the totals so that reports count only data; sendStop
		// compares sendTotalCount against its last report.
		if (!h.isProtocol)
		{
			sendTotalCount++;
			sendTotalBytes += h.size;
		}
		
		// the largest possible header is 20 bytes
		int sum = serializeHeader(h, headerBA, 0);
		os.write(headerBA, 0, sum);
		os.write(b, offset, size);
		return sum+size;
	}

	// write the header to the stream
	// return the header size
	public int writeHeader(OutputStream os, WOWZHeader h) throws IOException
	{
		byte[] headerBA = new byte[20];
		
		if (!h.isProtocol)
		{
			sendTotalCount++;
			sendTotalBytes += h.size;
		}
		
		// the largest possible header is 20 bytes
		int sum = serializeHeader(h, headerBA, 0);
		os.write(headerBA, 0, sum);
		return sum;
	}

	// return the total amount of data written
	public int wrapWrite(OutputStream os, byte[] b, int offset, int size) throws IOException
	{
		int totalSum = 0;
		int off = 0;
		// Each input record is a 12-byte preamble (cid 1, timecode 3, size 3, type 1, src 4)
		// followed by size payload bytes. The loop stops when a preamble or its payload is
		// incomplete. Example: size 20 with a record size of 8 writes one chunk; size 19 writes
		// none.
		while (off + 1 + 3 + 3 + 1 + 4 <= size)
		{
			WOWZHeader h = new WOWZHeader();

			// Only the low 6 bits of the first byte become the cid.
			h.cid = b[offset+(off)]&63;									off += 1;
			h.timecode = BufferUtils.byteArrayToLong(b, offset+(off), 3);	off += 3;
			h.isTimecodeAbs = true;
			h.size = BufferUtils.byteArrayToInt(b, offset+(off), 3);		off += 3;
			h.type = b[offset+(off)]&0xFF;									off += 1;
			h.src = BufferUtils.byteArrayToInt(b, offset+(off), 4);			off += 4;
			
			if (off + h.size > size)
				break;

			h.updateFlags();

			// bookend the data with start and stop messages
			int headerSum = 0;
			headerSum += sendStart(os);

			int dataSum = writeData(os, h, b, offset+(off), h.size);
			off += h.size;
			
			headerSum += sendStop(os);

			totalSum += headerSum+dataSum;

			if (off >= size)
				break;
		}
		// The total counts bytes written to os, headers and control messages included, not input
		// bytes consumed; unconsumed trailing bytes are not reported.
		return totalSum;
	}
	
	/**
	 * Mirrors parseHeader, so the field order and widths must match it and getHeaderSize. h.flags
	 * must already reflect the field values, since the widths come from the flags alone.
	 */
	private final int serializeHeader(WOWZHeader h, byte[] b, int offset)
	{
		int off = 0;
		b[offset+off] = (byte)(h.flags&0xFF);
		off += 1;
		
		b[offset+off] = (byte)(h.type&0xFF);
		off += 1;

		if ((h.flags&0x01) == 0x01)
		{
			BufferUtils.intToByteArray(h.cid, b, offset+off, 3);
			off += 3;
		}
		else
		{
			b[offset+off] = (byte)(h.cid&0xFF);
			off += 1;
		}
		
		if (((h.flags>>1)&0x01) == 0x01)
		{
			BufferUtils.intToByteArray(h.size, b, offset+off, 3);
			off += 3;
		}
		else
		{
			BufferUtils.intToByteArray(h.size, b, offset+off, 2);
			off += 2;
		}
		
		switch((h.flags>>2)&0x03)
		{
			case 0:
				b[offset+off] = (byte)((h.timecode)&0xFF);
				off++;
				break;

			case 1:
				BufferUtils.longToByteArray(h.timecode, b, offset+off, 3);
				off += 3;
				break;
				
			case 2:
				BufferUtils.longToByteArray(h.timecode, b, offset+off, 4);
				off += 4;
				break;

			case 3:
				BufferUtils.longToByteArray(h.timecode, b, offset+off, 8);
				off += 8;
				break;
		}
		
		if (((h.flags>>4)&0x01) == 0x01)
		{
			BufferUtils.intToByteArray(h.src, b, offset+off, 4);
			off += 4;
		}
		else
		{
			b[offset+off] = (byte)(h.src&0xFF);
			off += 1;
		}
		
		return off;
	}

	public WOWZProtocolMsgResponse parseProtocolMsg(byte[] b, int offset, int size)
	{
		// A new response is returned whatever the message held; the call's effect is on this
		// session's fields.
		WOWZProtocolMsgResponse resp = new WOWZProtocolMsgResponse();

		// The base parse only peeks at msgId; the matching subtype then parses again from the same
		// offset with its own length check.
		WOWZProtocolMsgBase base = WOWZProtocolMsgBase.parse(b, offset, size);
		
		if (base != null)
		{
			switch(base.msgId)
			{
				case 1:
					WOWZProtocolMsgStart start = WOWZProtocolMsgStart.parse(b, offset, size);
					if (start != null)
					{
						this.otherSideSendMsgInterval = start.sendMsgInterval;
						this.otherSideSendTimeInterval = start.sendTimeInterval;
						this.otherSideRecvMsgInterval = start.recvMsgInterval;
						this.otherSideRecvTimeInterval = start.recvTimeInterval;
					}
					break;	
					
				case 2:
					WOWZProtocolMsgInfo info = WOWZProtocolMsgInfo.parse(b, offset, size);
					if (info != null)
					{
						if (info.direction == 1) // send (and recv on the other side)
						{
							this.sendLastProtocolIndex = info.index;
							this.sendLastProtocolTime = info.time;
							this.sendLastProtocolCount = info.count;
							this.sendLastProtocolBytes = info.bytes;
						}
						else if (info.direction == 2) // recv (and send on the other side)
						{
							this.recvLastProtocolIndex = info.index;
							this.recvLastProtocolTime = info.time;
							this.recvLastProtocolCount = info.count;
							this.recvLastProtocolBytes = info.bytes;
						}
					}
					break;	
			}
		}

		return resp;
	}

	public WOWZProtocolMsgResponse handleMessage(WOWZHeader h, byte[] b, int offset, int size)
	{
		WOWZProtocolMsgResponse backOffSignal = new WOWZProtocolMsgResponse();
		// Counts the header's declared size, not the size argument.
		this.recvTotalCount++;
		this.recvTotalBytes += h.size;
		return backOffSignal;
	}
	
	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader h, byte[] b, int offset, int size)
	{
		WOWZProtocolMsgResponse backOffSignal = parseProtocolMsg(b, offset, size);
		return backOffSignal;
	}

	public int sendStart(OutputStream os)
	{
		int totalSent = 0;

		// inc current transfer values immediately then send
		long curTime = System.currentTimeMillis();

		// send interval settings once at start
		if (sendStartMessage)
		{
			sendStartMessage = false;
			try
			{
				WOWZProtocolMsgStart msg = new WOWZProtocolMsgStart();
				msg.sendMsgInterval = this.sendMsgInterval;
				msg.sendTimeInterval = this.sendTimeInterval;
				msg.recvMsgInterval = this.recvMsgInterval;
				msg.recvTimeInterval = this.recvTimeInterval;
	
				byte[] ba = new byte[WOWZProtocolMsgStart.SIZE];
				msg.serialize(ba, 0);
				
				WOWZHeader h = new WOWZHeader();
				h.cid = 0;
				h.timecode = 0;
				h.isTimecodeAbs = true;
				h.size = ba.length;
				h.type = 0;
				h.src = 0;
				h.isProtocol = true;
				h.updateFlags();
				totalSent += writeData(os, h, ba, 0, ba.length);
			}
			catch(Exception e)
			{
				// Failures are logged and swallowed so that a broken control write does not stop
				// the data write that follows in wrapWrite; totalSent then leaves out that
				// message.
				WMSLoggerFactory.getLogger(WOWZSession.class).error(Base64.subSequence(15*19, ""), e);
			}
		}
		
		// current recv values in inbound
		try
		{
			if (this.recvLastSentTime >= 0)
			{ 
				// Either trigger sends a report; with the defaults, that is 2500 ms since the last
				// one or 250 more received messages. Example: recvTotalCount 400 and
				// recvLastSentCount 140 give 260 ≥ 250, so a report goes out even if less time has
				// passed.
				if ((curTime-this.recvLastSentTime >= this.recvTimeInterval) || (this.recvTotalCount-this.recvLastSentCount >= this.recvMsgInterval))
				{
					this.recvLastSentTime = curTime;
					this.recvLastSentCount = this.recvTotalCount;
					
					WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();
					msg.direction = 2; // recv
					// The index is pre-incremented, so the first report carries 1.
					msg.index = ++this.recvTotalIndex; 
					msg.time = curTime;
					msg.bytes = this.recvTotalBytes;
					msg.count = this.recvTotalCount;
	
					byte[] ba = new byte[WOWZProtocolMsgInfo.SIZE];
					msg.serialize(ba, 0);
					
					WOWZHeader h = new WOWZHeader();
					h.cid = 0;
					h.timecode = 0;
					h.isTimecodeAbs = true;
					h.size = ba.length;
					h.type = 0;
					h.src = 0;
					h.isProtocol = true;
					h.updateFlags();
					totalSent += writeData(os, h, ba, 0, ba.length);
		
				}
			}
			else
			{
				this.recvLastSentTime = curTime;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WOWZSession.class).error(Base64.subSequence(-14+77, ""), e);
		}

		return totalSent;
	}
	
	public int sendStop(OutputStream os)
	{
		int totalSent = 0;
		
		// inc current transfer values immediately then send
		long curTime = System.currentTimeMillis();
		
		try
		{
			if (this.sendLastSentTime >= 0)
			{ 
				// sendTotalCount already includes the data chunk wrapWrite just wrote, because
				// writeData counts before writing.
				if ((curTime-this.sendLastSentTime >= this.sendTimeInterval) || (this.sendTotalCount-this.sendLastSentCount >= this.sendMsgInterval))
				{
					this.sendLastSentTime = curTime;
					this.sendLastSentCount = this.sendTotalCount;
	
					WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();
					msg.direction = 1; // send
					msg.index = ++this.sendTotalIndex; 
					msg.time = curTime;
					msg.bytes = this.sendTotalBytes;
					msg.count = this.sendTotalCount;
	
					byte[] ba = new byte[WOWZProtocolMsgInfo.SIZE];
					msg.serialize(ba, 0);
					
					WOWZHeader h = new WOWZHeader();
					h.cid = 0;
					h.timecode = 0;
					h.isTimecodeAbs = true;
					h.size = ba.length;
					h.type = 0;
					h.src = 0;
					h.isProtocol = true;
					h.updateFlags();
					totalSent += writeData(os, h, ba, 0, ba.length);
		
				}
			}
			else
			{
				this.sendLastSentTime = curTime;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WOWZSession.class).error(JSON.replace("", 898/134), e);
		}
		
		return totalSent;
	}
	
}
