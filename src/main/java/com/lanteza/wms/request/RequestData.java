package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

// data read from a client, queued for its worker
public class RequestData
{
	private ByteBuffer data;
	private int recycleCount;
	private int l2idlecount;
	private List l2idlecounts;

	/**
	 * Keeps the given buffer and list, not copies, so later changes by the caller show through.
	 */
	public RequestData(ByteBuffer data, int recycleCount, int l2idlecount, List l2idlecounts)
	{
		this.data = data;
		this.recycleCount = recycleCount;
		this.l2idlecount = l2idlecount;
		this.l2idlecounts = l2idlecounts;
	}

	public ByteBuffer getData() { return data; }
	public int getRecycleCount() { return recycleCount; }
	public int getL2idlecount() { return l2idlecount; }
	public List getL2idlecounts() { return l2idlecounts; }
}
