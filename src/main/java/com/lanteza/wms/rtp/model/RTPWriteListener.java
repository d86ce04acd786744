/*
 * Tracks how the bytes and packets of one response progress through the network writer. A caller
 * obtains a tracker with getPendingTracker, and every write request queued while it exists is
 * recorded against it by write id. Write callbacks subtract written bytes, and completion
 * callbacks count packets down and stamp the completion time when none remain. onResponseWriteStop
 * detaches the pending tracker so the next response starts a fresh one. Every method synchronizes
 * on the listener.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean enabled = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	/**
	 * After unhook, queued writes are ignored until getPendingTracker creates a new tracker.
	 */
	synchronized public void unhook()
	{
		this.session = null;
		this.pendingTracker = null;
		this.lastTracker = null;
		this.trackersByWriteId.clear();
	}

	synchronized public void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (pendingTracker == null)
			return;

		int bufferSize = 0;
		Object msg = writeRequest.getMessage();
		// Messages that are not ByteBuffers log a warning and count as zero bytes, yet still raise
		// the packet count.
		if (msg instanceof ByteBuffer)
		{
			bufferSize = ((ByteBuffer) msg).limit();
		}
		else
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(1228 / 238, ""));
		}

		long remaining = pendingTracker.incTotalSize(bufferSize);
		pendingTracker.incPacketCount();

		// When the value returned after adding equals just this buffer's size, the write is
		// treated as the response's first and its time becomes the send time.
		if (remaining == bufferSize)
		{
			pendingTracker.setSendTime(System.currentTimeMillis());
		}
		this.trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
	}

	synchronized public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten)
	{
		long writeId = writeRequest.getWriteId();
		// Writes with a negative id were never tracked and are skipped.
		if (writeId < -46 + 46)
			return;

		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(bytesWritten);
			lastTracker = tracker;
		}

	}

	synchronized public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId < -12 + 12)
			return;

		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();

			// When the last packet completes, any bytes still outstanding are subtracted so the
			// tracker ends at zero remaining before the completion time is set.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
				{
					tracker.decRemaingSize(remaining);
				}

				tracker.setCompleteTime(System.currentTimeMillis());

			}
		}
	}

	@Override
	synchronized public void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{

	}

	@Override
	synchronized public void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}

	synchronized public RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Created lazily, so the first call after a stop or unhook begins a new response.
	 */
	synchronized public RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();

		return pendingTracker;
	}

}
