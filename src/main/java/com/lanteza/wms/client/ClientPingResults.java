package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pings sent to a client that wait for their pong; a ping unanswered for PINGTIMEOUT fails. */
public class ClientPingResults
{
	public static final long PINGTIMEOUT = 12000;

	class PendingPing
	{
		long time = 0;
		IModulePingResult result = null;
	}

	private Map<Integer, PendingPing> pendingPings = new HashMap<Integer, PendingPing>();

	public synchronized int add(long time, int pingId, IModulePingResult result)
	{
		PendingPing ping = new PendingPing();
		ping.time = time;
		ping.result = result;
		pendingPings.put(new Integer(pingId), ping);
		return pingId;
	}

	public void handleResult(IClient client, int pingId, boolean pong)
	{
		PendingPing ping = null;
		synchronized(this)
		{
			// Removing under the lock means a pong and a timeout for one ping report at most once;
			// the callback runs unlocked.
			ping = pendingPings.remove(new Integer(pingId));
		}
		if (ping != null && ping.result != null)
			ping.result.onResult(client, ping.time, pingId, pong);
	}

	public void checkPingTimeout(IClient client, long currentTime)
	{
		List<Integer> timedOut = new ArrayList<Integer>();
		synchronized(this)
		{
			for (Map.Entry<Integer, PendingPing> entry : pendingPings.entrySet())
			{
				// Strictly older than PINGTIMEOUT; a ping exactly that old still waits.
				if (currentTime - entry.getValue().time > PINGTIMEOUT)
					timedOut.add(entry.getKey());
			}
		}
		// Fails timed-out pings outside the lock; any answered meanwhile are already removed and
		// skipped.
		for (Integer pingId : timedOut)
			handleResult(client, pingId.intValue(), false);
	}
}
