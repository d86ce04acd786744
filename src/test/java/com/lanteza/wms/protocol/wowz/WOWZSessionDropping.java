package com.lanteza.wms.protocol.wowz;

/** A WOWZ session whose every message header asks the receiver to drop the connection. */
public class WOWZSessionDropping extends WOWZSession
{
	/** A set chunk size (type 1) message of 4096 on chunk stream 2 behind a short WOWZ header (flags 0, size 4, timecode 0, src 0). */
	public static final byte[] CHUNK_SIZE_4096 = {0, 1, 2, 0, 4, 0, 0, 0, 0, 0x10, 0};

	public WOWZSessionDropping()
	{
		super(1, 0);
	}

	public WOWZProtocolMsgResponse handleMessage(WOWZHeader h, byte[] b, int offset, int size)
	{
		WOWZProtocolMsgResponse response = super.handleMessage(h, b, offset, size);
		response.action = 2;
		return response;
	}
}
