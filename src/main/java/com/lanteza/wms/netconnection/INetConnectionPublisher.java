package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	/**
	 * Writes queued media to out; numMsgLeft is an in/out counter array.
	 */
	public int play(INetConnection netConnection, OutputStream out, long[] numMsgLeft);
}
