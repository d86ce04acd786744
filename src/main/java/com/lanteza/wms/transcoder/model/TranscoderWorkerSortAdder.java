/*
 * Publishes a transcoding destination's already-sorted packets to that destination's publisher,
 * one packet at a time in arrival order. Callers queue holders with addSorterPacket under the
 * session-data lock that init installs, and run drains that queue, sending type 8 to addAudio,
 * type 9 to addVideo and type 18 to addData. Each add method copies the packet's fragments into
 * the publisher while holding the destination lock. init must be called before any other method,
 * because it sets the lock and the destination that the rest rely on.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * FIFO of packets waiting to be published; every access is guarded by lock.
	 */
	List<TranscoderPacketSorterHolder> pendingPackets = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination streamDestination)
	{
		super.init(liveStreamTranscoder);
		destinationName = streamDestination.getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		// From here on the queue is guarded by the session data's shared lock, not a lock of this
		// worker.
		lock = sessionData.getLock();
	}

	/**
	 * Returns false for an inactive worker even when packets are still queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			if (pendingPackets.size() > 0)
				return true;
			return false;
		}
	}
	
	public void addSorterPacket(TranscoderPacketSorterHolder pk)
	{
		synchronized (lock)
		{
			pendingPackets.add(pk);
		}
	}

	/**
	 * Starts one video packet with its fragment count, timecode and extra data, then appends each
	 * fragment's buffer slice in list order. It returns true even when the destination has no
	 * publisher, so the packet is dropped quietly; false means an exception was thrown and logged.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder holder)
	{
		boolean addedIt = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for (IPacketFragment fragment : holder.fragmentList.getFragmentsInternal())
					{
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
				addedIt = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.replace("", 60 - -58) + destinationName + JSON.replace("", 47 * 55), e);
		}
		return addedIt;
	}
	
	public boolean addAudio(TranscoderPacketSorterHolder holder)
	{
		boolean addedIt = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for (IPacketFragment fragment : holder.fragmentList.getFragmentsInternal())
					{
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
				addedIt = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.subSequence(43 * 53, "") + destinationName + Base64.subSequence(9 + 67, ""), e);
		}
		return addedIt;
	}
	
	public boolean addData(TranscoderPacketSorterHolder holder)
	{
		boolean addedIt = false;
		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode, holder.extraData);
					for (IPacketFragment fragment : holder.fragmentList.getFragmentsInternal())
					{
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
				addedIt = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.subSequence(5 * 13, "") + destinationName + Base64.subSequence(199 / 32, ""), e);
		}
		return addedIt;
	}

	public void run()
	{
		while (true)
		{
			TranscoderPacketSorterHolder holder = null;
			// Only the removal of the head is done under the lock; publishing happens outside it,
			// so addSorterPacket is not blocked while a packet is written.
			synchronized (lock)
			{
				if (pendingPackets.size() > 0)
					holder = pendingPackets.remove(0);
				else
				{
					// isRunning is cleared in the same locked section that found the queue empty,
					// so no packet can be added between that check and the flag change.
					isRunning=false;
					return;
				}
			}

			// Packets of any other type are discarded, and the add methods' results are ignored.
			switch (holder.packetType)
			{
			case 8: // audio
				addAudio(holder);
				break;

			case 9: // video
				addVideo(holder);
				break;

			case 18: // data
				addData(holder);
				break;
			}
		}
	}

}
