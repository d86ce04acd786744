package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

// The play streams of a client that have media to send: their players write it with the next response.
public class ResponseStreams
{
	private List<IMediaStream> pending = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		// A stream is listed once, however often it has media.
		if (!pending.contains(stream))
			pending.add(stream);
	}

	public synchronized boolean isPending()
	{
		return !pending.isEmpty();
	}

	public synchronized void clear()
	{
		pending.clear();
	}

	// lets each pending stream's player write; returns the bytes written
	public int output(IFasterByteArrayOutputStream out, Client client)
	{
		List<IMediaStream> list;
		synchronized (this)
		{
			// The list is swapped under the lock, so streams added while players write wait for
			// the next output.
			list = pending;
			pending = new ArrayList<IMediaStream>();
		}
		int count = 0;
		for (IMediaStream stream : list)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player == null)
				continue;
			long[] counts = new long[8];
			int n = player.play(out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), counts);
			// Negative results are not counted.
			if (n > 0)
				count += n;
		}
		return count;
	}
}
