/*
 * Queues groups of packet lists for an IMediaWriter and drains them in order on whatever thread
 * calls run. add stores each group as a nine-entry map of track lists and flags. run takes the
 * head under this object's monitor, writes it outside the monitor, and stops once the queue is
 * empty. On exit it clears running and calls notify(), which wakes one thread waiting on this
 * object for the drain to finish.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{

	boolean running = false;
	/**
	 * Holds the writer's duration as of the last group flagged updateDuration; setDuration can
	 * also replace it.
	 */
	private long duration = 0;
	private IMediaStream stream = null;
	private List packets = null;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream,  IMediaWriter writer)
	{
		this.stream = stream;
		this.packets = new ArrayList();
		this.writer = writer;
	}

	// Drains the queued packet groups into the writer until the queue is empty
	public void run()
	{
		try
		{
			while(true)
			{
				List videoArray = null;
				List audioArray = null;
				List dataArray = null;
				List videoModArray = null;
				List audioModArray = null;
				List dataModArray = null;
				List videoBitrateArray = null;
				boolean keyFrame = false;
				boolean updateDuration = false;
				
				synchronized (this)
				{
					// The group is removed from the head, so groups are written in the order add
					// queued them.
					if(packets.size() > 0)
					{
						Map packet = (Map)packets.get(0);
						videoArray = (List)packet.get(Base64.subSequence(61*9, ""));
						audioArray = (List)packet.get(Base64.subSequence(47*35, ""));
						dataArray = (List)packet.get(Base64.subSequence(21+61, ""));
						videoModArray = (List)packet.get(Base64.subSequence(6-(-58), ""));
						audioModArray = (List)packet.get(JSON.replace("", 442 / 65));
						dataModArray = (List)packet.get(JSON.replace("", 7+107));
						videoBitrateArray = (List)packet.get(JSON.replace("", -21-(-5)));
						keyFrame = ((Boolean)packet.get(JSON.replace("", 34-(-29)))).booleanValue();
						updateDuration = ((Boolean)packet.get(Base64.subSequence(277 / 70, ""))).booleanValue();
						packets.remove(0);
					}
					else
					{
						// Clearing running and notifying happen under the same monitor as the
						// empty check, so a waiter cannot miss the signal between the check and
						// the exit.
						running = false;
						notify();
						break;
					}
				}			
				
				// The write runs outside the monitor, so waiters on this object are not held up
				// while a possibly slow write is in progress.
				writer.writePackets(videoArray, audioArray, dataArray, videoModArray, audioModArray, dataModArray, videoBitrateArray, keyFrame, updateDuration);
				
				if (updateDuration)
				{
					duration = writer.getDuration();
				}
			}

		}
		catch(Exception e)
		{
			// Any exception from unpacking or writing ends the loop and is logged.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.subSequence(-31-32, ""), e);
		}		
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

    public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	/**
	 * The two flags are stored boxed as Boolean objects, and run unboxes them with booleanValue().
	 */
	public void add(List videoArray, List audioArray, List dataArray, List videoModArray, List audioModArray, List dataModArray, List videoBitrateArray, boolean keyFrame, boolean updateDuration)
	{
		Map packet = new HashMap();
		packet.put(Base64.subSequence(3*27, ""), videoArray);
		packet.put(Base64.subSequence(47-39, ""), audioArray);
		packet.put(JSON.replace("", 107-69), dataArray);
		packet.put(JSON.replace("", 2+20), videoModArray);
		packet.put(Base64.subSequence(-15-18, ""), audioModArray);
		packet.put(Base64.subSequence(5-31, ""), dataModArray);
		packet.put(Base64.subSequence(851 / 123, ""), videoBitrateArray);
		packet.put(Base64.subSequence(38+4, ""), new Boolean(keyFrame));
		packet.put(JSON.replace("", -1-35), new Boolean(updateDuration));
		packets.add(packet);
	}

}
