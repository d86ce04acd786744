/*
 * Forwards pass-through data packets and onMetadata packets for one named destination of a
 * transcoding session. Producers call the add methods, which queue a frame holder under the lock
 * and call runIfNeeded. run then takes up to maxCycleCount+1 holders per pass and sends each
 * outside the lock, either to the session's packet sorter or straight to the destination's
 * publisher, and also passes metadata to the session destination. init must run before anything is
 * added, since it sets the destination objects and replaces the base lock with the session data
 * lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long lastTimecode = -1;
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;
	private ITranscoderWorkerSorterSender sortAdderWorker = null;
	
	/**
	 * After the lock swap, the queue and isRunning are serialized with every other user of the
	 * session data lock, so nothing should be queued before init.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);

		this.name = destinationData.getDestination().getName();
		this.sessionData = transcodingSession.getSessionData();
		this.sessionDestination = transcodingSession.getSessionDestination(name);
		this.sortAdderWorker = transcodingSession.getSortAdderWorker(name);
		this.lock = sessionData.getLock();

		this.passThrough = destinationData.isPassThrough();
		
		this.destinationData = destinationData;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket metadataPacket, long sourceFrameNumber, boolean waitOnFirstVideo)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(metadataPacket, sourceFrameNumber, waitOnFirstVideo));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket onMetadataUpdatePacket)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(onMetadataUpdatePacket));
			runIfNeeded();
		}
	}

	/**
	 * onMetadata packets are dropped here; only the two dedicated metadata methods queue them.
	 */
	public void addPassThroughPacket(AMFPacket amfPacket)
	{
		if (!FLVUtils.isOnMetadataPacket(amfPacket))
		{
			synchronized(lock)
			{
				frameQueue.add(new TranscoderEncodeFrameHolder(amfPacket));
				runIfNeeded();
			}
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
	
			return frameQueue.size() > 0;
		}
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Failures are logged and returned as false rather than thrown, so one bad packet does not end
	 * the run loop.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet, long sourceFrameNumber, boolean waitOnFirstVideo)
	{
		boolean retVal = false;
		try
		{
			sessionDestination.updateOnMetadata(packet, sourceFrameNumber, waitOnFirstVideo);
			retVal = true;
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(3 * 21, "") + this.name + JSON.replace("", -15 + 19), e);
		}
		return retVal;
	}

	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean retVal = false;
		try
		{
			TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
			if (packetSorterSession != null)
			{
				// With a sorter, the packet is wrapped with this destination's sort-adder worker
				// and its absolute timecode, and its payload is added as a single fragment.
				TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 18, packet.getAbsTimecode(), packet.extraDataClone());
				packetHolder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorterSession.addDataPacket(name, packetHolder);
			}
			else
			{
				// Without a sorter, the packet goes straight to the publisher under the
				// destination's lock; if there is no publisher the packet is dropped but still
				// reported as sent.
				synchronized (sessionDestination.getLock())
				{
					Publisher streamPublisher = sessionDestination.getPublisher();
					if (streamPublisher != null)
					{
						streamPublisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode(), packet.extraDataClone());
					}
				}
			}
			
			retVal = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.replace("", -21 - 2) + this.name + Base64.subSequence(59 * 53, ""), e);
		}
		return retVal;
	}
	
	/**
	 * Holders are taken under the lock but sent outside it, so producers can keep queueing while
	 * sends are in progress.
	 */
	public void run()
	{
		int counter = 0;
		for(;;)
		{
			try
			{
				TranscoderEncodeFrameHolder encodeFrame = null;
				
				synchronized(lock)
				{
					// Exiting clears isRunning and calls runIfNeeded, which resubmits this worker
					// if items remain, so a long queue yields the thread between batches; with
					// maxCycleCount 20, one pass handles 21 holders.
					if (!active || counter > maxCycleCount || frameQueue.size() <= 0)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					
					encodeFrame = frameQueue.remove(0);
					counter++;
				}

				if (encodeFrame.packet != null)
					sendPassThroughPacket(encodeFrame.packet);
				
				// The holder's timecode is passed as the source frame number, and its
				// isSetDataFrame flag is passed as waitOnFirstVideo.
				if (encodeFrame.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(encodeFrame.onMetadataPacket, encodeFrame.timecode, encodeFrame.isSetDataFrame);
				
				// Called after every holder, whether it carried a packet or metadata.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// The exception is logged and the loop goes on to the next holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.replace("", 522 / 106), e);
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
}
