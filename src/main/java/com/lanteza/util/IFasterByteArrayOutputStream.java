package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// The output stream of a response: bytes kept in blocks, the protocol of the connection
// (and the WOWZ session for protocol 4) travel with it.
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();

	public abstract void write(byte[] buffer);

	public abstract void write(byte[] buffer, int offset, int len);

	// writes a message body in RTMP chunks: a one byte chunk header (0xC0 | chunk stream id)
	// before each chunkSize bytes of the body after its first; msgOffset = body bytes written before
	public abstract int write(byte[] buffer, int offset, int len, int msgOffset, int chunkSize, int cid);

	// encrypts the bytes written since the last call (when doEncrypt)
	public abstract void encrypt(IRTMPEncrypt encrypt, boolean doEncrypt);

	public abstract int getProtocolId();

	public abstract void setProtocolId(int protocol);

	public abstract WOWZSession getWOWZSessionObj();

	public abstract void setWOWZSessionObj(WOWZSession session);

	/**
	 * These helpers accept any object: others give protocol 0 and a null session, and the setters
	 * ignore them.
	 */
	public static int getProtocol(Object out)
	{
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).getProtocolId() : 0;
	}

	public static void setProtocol(Object out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setProtocolId(protocol);
	}

	public static WOWZSession getWOWZSession(Object out)
	{
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).getWOWZSessionObj() : null;
	}

	public static void setWOWZSession(Object out, WOWZSession session)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setWOWZSessionObj(session);
	}
}
