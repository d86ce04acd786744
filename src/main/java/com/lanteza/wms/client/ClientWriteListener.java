package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * Accounts for the bytes and packets of one client's responses as MINA write requests are queued,
 * written and completed. getPendingTracker creates a tracker, and while it stays pending each
 * queued write is charged to it and recorded under its write id. Bytes put on the wire reduce the
 * tracker's remaining count, and completion removes the write id and lowers the packet count. When
 * the last packet completes, the tracker records its completion time. onResponseWriteStop detaches
 * the pending tracker, but writes already recorded still report to it.
 */
public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	/**
	 * Write id to tracker; entries are added when a write is queued and removed when it completes.
	 */
	private Map<Long, ClientResponseTracker> trackersById = new HashMap<Long, ClientResponseTracker>();
	private boolean loggedClientMismatch = false;
		
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}
	
	synchronized public void onQueWriteRequest(IoFilter.WriteRequest request)
	{
		// Writes queued while no tracker is pending are not tracked.
		if (pendingTracker != null)
		{
			boolean isSameClient = true;
			int size = 0;
			Object requestMessage = request.getMessage();
			if (requestMessage instanceof ByteBuffer)
			{
				ByteBuffer buf = (ByteBuffer)requestMessage;
				// The buffer limit is the default size; an attached FastMinaMessage supplies its
				// own size instead.
				size = buf.limit();
				Object extra = buf.getExtra();
				if (extra != null && extra instanceof FastMinaMessage)
					size = ((FastMinaMessage)extra).getSize();
			}
			else if (requestMessage instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage message = (RtmpResponseMessage)requestMessage;
				// The header length comes from the encoder, called with no target buffer, and is
				// added to the body length.
				size = RtmpResponseEncoder.outputHeader(message, null) + message.getBodyLength();
				// Messages for another client are not counted, and the request is stamped with
				// this client's id only on a match.
				isSameClient = message.getClientId() == client.getClientId();
				if (isSameClient)
					request.setClientId(client.getClientId());
				else
				{
					// log the mismatch only once per listener
					if (!loggedClientMismatch)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(JSON.replace("", 34 + 39)+
								message.getClientId()+Base64.subSequence(60 - 48, "")+client.getClientId()+Base64.subSequence(739 / 151, "")+client.getProtocol());
						loggedClientMismatch = true;
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.subSequence(820 / 155, ""));
			
			if (isSameClient)
			{
				long write = pendingTracker.incTotalSize(size);
				pendingTracker.incPacketCount();
				if (write == size)
					pendingTracker.setSendTime(System.currentTimeMillis());
				trackersById.put(new Long(request.getWriteId()), pendingTracker);
			}
		}
	}

	/**
	 * A negative write id marks an untracked write, and a request stamped with another client's id
	 * is ignored; an unstamped (negative) client id passes.
	 */
	public void onWriteWriteRequest(IoFilter.WriteRequest request, long bytesOnWire)
	{
		long wid = request.getWriteId();
		if (wid < 0)
			return;
		int clientId = request.getClientId();
		if (clientId >= 0 && clientId != client.getClientId())
			return;
		ClientResponseTracker tracker = trackersById.get(new Long(wid));
		if (tracker != null)
		{
			tracker.decRemaingSize(bytesOnWire);
			lastTracker = tracker;
		}
	}

	synchronized public void onCompleteWriteRequest(IoFilter.WriteRequest request)
	{
		long wid = request.getWriteId();
		if (wid < 0)
			return;
		int clientId = request.getClientId();
		if (clientId >= 0 && clientId != client.getClientId())
			return;
		// Removed rather than read, so each write id completes at most once.
		ClientResponseTracker tracker = trackersById.remove(new Long(wid));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// On the last packet, whatever getRemaining still reports is subtracted before the
			// completion time is set.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	@Override
	synchronized public void onResponseWriteStart(RtmpResponseMessage message)
	{
	}

	@Override
	synchronized public void onResponseWriteStop(RtmpResponseMessage message)
	{
		// Only detaches the tracker, so the next getPendingTracker call starts a new one.
		pendingTracker = null;
	}
	
	synchronized public ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	synchronized public ClientResponseTracker getPendingTracker()
	{
		// Created lazily, and the same tracker is returned until onResponseWriteStop.
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}

}
