package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFData;

import java.nio.ByteBuffer;

// One RTMP message from a client (a command, data or shared object message): its header and body bytes.
// It is partial until all size bytes came in.
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = null;
	private int dataLen = 0;
	private AMFDataList message = null;

	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }
	public int getSrc() { return src; }
	public void setSrc(int src) { this.src = src; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public long getTimecode() { return timecode; }
	public void setTimecode(long timecode) { this.timecode = timecode; }
	// the chunk stream id the message came on
	public int getWmsNumber() { return wmsNumber; }
	public void setWmsNumber(int wmsNumber) { this.wmsNumber = wmsNumber; }
	public int getHeaderSize() { return headerSize; }
	public void setHeaderSize(int headerSize) { this.headerSize = headerSize; }

	public void addData(byte[] buffer, int offset, int len)
	{
		if (data == null || data.length < dataLen + len)
		{
			// Grows to the full message size at once, so a 300-byte message arriving in chunks of
			// 128 is allocated only once. More data than size grows the array to the exact total.
			byte[] nd = new byte[Math.max(size, dataLen + len)];
			if (data != null)
				System.arraycopy(data, 0, nd, 0, dataLen);
			data = nd;
		}
		System.arraycopy(buffer, offset, data, dataLen, len);
		dataLen += len;
		// Drops the parsed message so the next getMessage parses the longer body.
		message = null;
	}

	public boolean isPartial()
	{
		// With size 0 a message is never partial.
		return dataLen < size;
	}

	public byte[] getData()
	{
		// Trims the array to the bytes received; it is null when no data came.
		if (data != null && data.length != dataLen)
		{
			byte[] nd = new byte[dataLen];
			System.arraycopy(data, 0, nd, 0, dataLen);
			data = nd;
		}
		return data;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	// the body as AMF values: AMF3 commands (17) and data (15) start with a byte of 0 before AMF0 values
	public AMFDataList getMessage()
	{
		if (message == null && data != null && dataLen > 0)
		{
			int off = (type == 17 || type == 15) ? 1 : 0;
			// A body holding only the leading byte gives null.
			if (dataLen <= off)
				return null;
			AMFDataContextDeserialize context = AMFData.createContextDeserialize();
			message = new AMFDataList(ByteBuffer.wrap(data, off, dataLen - off), context);
		}
		return message;
	}
}
