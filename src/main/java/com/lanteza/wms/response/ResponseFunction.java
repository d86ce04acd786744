package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

// One RTMP message to a client: a command (AMF values), data, a shared object message or bytes already framed.
// It is written as a chunk stream message with a full (type 0) header and the body cut in chunks.
public class ResponseFunction
{
	/**
	 * Defaults are chunk stream 3, a command (type 20) and stream 0, in AMF0 unless a client or
	 * connection gives its encoding.
	 */
	private int objectEncoding = 0;
	private int cid = 3;
	private int type = 20;
	private int src = 0;
	private long timecode = 0;
	private boolean forceAMF0 = false;
	private AMFDataList body = new AMFDataList();
	private byte[] rawBody = null;
	private ByteArrayOutputStream preformatted = null;

	// stop the output of the pending functions after this one
	public boolean doBreak = false;

	public ResponseFunction(IClient client)
	{
		// A null client keeps AMF0.
		if (client != null)
			objectEncoding = client.getObjectEncoding();
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this(client);
		if (amfObj != null)
			cid = amfObj.getId();
	}

	public ResponseFunction(INetConnection netConnection)
	{
		if (netConnection != null)
			objectEncoding = netConnection.getObjectEncoding();
	}

	public ResponseFunction(INetConnection netConnection, AMFObj amfObj)
	{
		this(netConnection);
		if (amfObj != null)
			cid = amfObj.getId();
	}

	public void createDefaultMessage(String name, double transactionId)
	{
		type = 20;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(transactionId));
		// Holds the name, the transaction id and a null command object; result values follow with
		// addBody.
		body.add(new AMFDataItem());
	}

	// a data message that starts with the handler name (values follow with addBody)
	public void createSeekMessage(String name)
	{
		type = 18;
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	// a data message whose body is already AMF (the remaining bytes of the buffer)
	public void createBroadcastMessage(ByteBuffer buffer)
	{
		// Uses a duplicate so the caller's buffer position does not move; the remaining bytes are
		// copied.
		ByteBuffer b = buffer.duplicate();
		rawBody = new byte[b.remaining()];
		b.get(rawBody);
		type = objectEncoding == 3 ? 15 : 18;
	}

	public void createBroadcastMessage(org.apache.mina.common.ByteBuffer buffer)
	{
		createBroadcastMessage(buffer.buf());
	}

	public void createSOMessage(byte[] data, int objectEncoding)
	{
		rawBody = data;
		// The array is kept, not copied, so later changes to it go out with the message.
		type = objectEncoding == 3 ? 16 : 19;
	}

	public void addBody(AMFData data)
	{
		body.add(data == null ? new AMFDataItem() : data);
	}

	public void setBody(int index, AMFDataObj data)
	{
		// Pads with nulls until index exists: with 1 value, setBody(3, x) adds three nulls and
		// sets the last.
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	public AMFDataList getBody()
	{
		return body;
	}

	// bytes that already are a framed message: written as they are
	public void addBytes(byte[] bytes)
	{
		if (preformatted == null)
			preformatted = new ByteArrayOutputStream();
		preformatted.write(bytes, 0, bytes.length);
	}

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public int getSrc() { return src; }
	public void setSrc(int src) { this.src = src; }
	public long getTimecode() { return timecode; }
	public void setTimecode(long timecode) { this.timecode = timecode; }
	public void setTimecode(int timecode) { this.timecode = timecode; }
	public boolean isForceAMF0() { return forceAMF0; }
	public void setForceAMF0(boolean forceAMF0) { this.forceAMF0 = forceAMF0; }
	// the chunk stream id the message goes on
	public int getRetAMFNumber() { return cid; }
	public void setRetAMFNumber(int cid) { this.cid = cid; }

	public byte[] getBodyBytes()
	{
		if (rawBody != null)
			return rawBody;
		// Only commands go out as AMF3, with a leading 0 byte; getMessageType must report 17 for
		// exactly these cases.
		boolean amf3 = objectEncoding == 3 && !forceAMF0 && type == 20;
		if (amf3)
		{
			AMFDataContextSerialize context = AMFData.createContextSerialize(3);
			return body.serialize(context, new byte[] {0});
		}
		return body.serialize(AMFData.createContextSerialize(0));
	}

	public int getMessageType()
	{
		if (rawBody == null && type == 20 && objectEncoding == 3 && !forceAMF0)
			return 17;
		return type;
	}

	// writes the message; returns the bytes written
	public int write(OutputStream out, boolean fullHeader, int chunkSize)
	{
		try
		{
			int count = 0;
			if (preformatted != null)
			{
				byte[] b = preformatted.toByteArray();
				out.write(b);
				count += b.length;
				// Preformatted bytes alone end the write; a body, if present, follows them as its
				// own message.
				if (rawBody == null && body.size() == 0)
					return count;
			}
			return count + writeMessage(out, cid, getMessageType(), src, timecode, getBodyBytes(), chunkSize);
		}
		catch (IOException e)
		{
			// A write failure returns 0 even when some bytes already went out.
			return 0;
		}
	}

	// a chunk basic header of the given format for a chunk stream id
	static int writeBasicHeader(OutputStream out, int fmt, int cid) throws IOException
	{
		// Ids below 64 take one byte and 64 to 319 take two (id minus 64). Larger ids take three,
		// with id minus 64 little-endian: 400 gives 0x50, 0x01.
		if (cid < 64)
		{
			out.write((fmt << 6) | cid);
			return 1;
		}
		if (cid < 320)
		{
			out.write(fmt << 6);
			out.write(cid - 64);
			return 2;
		}
		out.write((fmt << 6) | 1);
		out.write((cid - 64) & 0xff);
		out.write(((cid - 64) >> 8) & 0xff);
		return 3;
	}

	// one message: a type 0 header (timecode, length, type, stream id little endian), the body in chunks of chunkSize
	public static int writeMessage(OutputStream out, int cid, int type, int src, long timecode, byte[] body, int chunkSize) throws IOException
	{
		// A chunk size of zero or less falls back to 128.
		if (chunkSize <= 0)
			chunkSize = 128;
		int count = writeBasicHeader(out, 0, cid);
		// Times of 0xFFFFFF and above put 0xFFFFFF in the header and the full time in 4 more
		// bytes, repeated after every later chunk header. 16777216 writes 0xFFFFFF, then 01 00 00
		// 00.
		boolean extended = timecode >= 0xFFFFFF;
		long tc = extended ? 0xFFFFFF : timecode;
		out.write((int)(tc >> 16) & 0xff);
		out.write((int)(tc >> 8) & 0xff);
		out.write((int)tc & 0xff);
		// The length field has 24 bits, so bodies must be under 16 MiB.
		out.write((body.length >> 16) & 0xff);
		out.write((body.length >> 8) & 0xff);
		out.write(body.length & 0xff);
		out.write(type);
		// The stream id is little-endian, unlike the other fields.
		out.write(src & 0xff);
		out.write((src >> 8) & 0xff);
		out.write((src >> 16) & 0xff);
		out.write((src >> 24) & 0xff);
		count += 11;
		if (extended)
		{
			writeInt(out, timecode);
			count += 4;
		}
		int pos = 0;
		// An empty body still gets one pass, so its header goes out alone. A 300-byte body with
		// chunk size 128 goes out as 128, 128 and 44 bytes, the last two after type 3 headers.
		while (pos < body.length || pos == 0)
		{
			if (pos > 0)
			{
				count += writeBasicHeader(out, 3, cid);
				if (extended)
				{
					writeInt(out, timecode);
					count += 4;
				}
			}
			int n = Math.min(chunkSize, body.length - pos);
			out.write(body, pos, n);
			count += n;
			pos += n;
			if (body.length == 0)
				break;
		}
		return count;
	}

	private static void writeInt(OutputStream out, long v) throws IOException
	{
		out.write((int)(v >> 24) & 0xff);
		out.write((int)(v >> 16) & 0xff);
		out.write((int)(v >> 8) & 0xff);
		out.write((int)v & 0xff);
	}

	public String toString()
	{
		return "ResponseFunction[type:" + getMessageType() + " src:" + src + " cid:" + cid + " timecode:" + timecode + "] " + (rawBody == null ? body.toString() : rawBody.length + " bytes");
	}
}
