package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// Stream bytes (framed already) waiting to go to a client with the next response.
public class ResponseStreams
{
	private List<byte[]> pending = new ArrayList<byte[]>();

	public synchronized void add(byte[] data)
	{
		pending.add(data);
	}

	public synchronized boolean isPending()
	{
		return !pending.isEmpty();
	}

	public synchronized void clear()
	{
		pending.clear();
	}

	// writes what is pending; returns the bytes written
	public int output(IFasterByteArrayOutputStream out, Client client)
	{
		List<byte[]> list;
		synchronized (this)
		{
			list = pending;
			pending = new ArrayList<byte[]>();
		}
		int count = 0;
		try
		{
			for (byte[] b : list)
			{
				((OutputStream)out).write(b);
				count += b.length;
			}
		}
		catch (IOException e)
		{
		}
		return count;
	}
}
