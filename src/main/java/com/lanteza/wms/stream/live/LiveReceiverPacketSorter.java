/*
 * Buffers audio, video and data packets in three arrival-order queues and releases them merged
 * into one list ordered by absolute timecode. addPacket routes each packet by its type.
 * getPackets, under the same lock as the adders, repeatedly takes the queue head with the smallest
 * absolute timecode. It keeps going only while at least one queue still has a head whose stored
 * timecode is at or below masterTime minus the latency. Packets taken out are removed from their
 * queue, so each is returned once.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LiveReceiverPacketSorter
{
	/**
	 * Pairs a packet with the timecode passed to addPacket; this stored value drives the latency
	 * test, while ordering uses the packet's own absolute timecode.
	 */
	class SorterPacket 
	{
		AMFPacket 	packet = null;
		long		timecode = -1L;
		public SorterPacket(AMFPacket packet, long timecode)
		{
			this.packet = packet;
			this.timecode = timecode;
		}
	}

	/**
	 * Guards all three queues; the adders and getPackets share it, so a merge never runs while an
	 * add is in progress.
	 */
	private Object				lock = new Object();
	private LinkedList<SorterPacket>	audioPackets = new LinkedList<SorterPacket>();
	private LinkedList<SorterPacket>	videoPackets = new LinkedList<SorterPacket>();
	private LinkedList<SorterPacket>	dataPackets = new LinkedList<SorterPacket>();
	
	public void addPacket(AMFPacket amfPacket, long timecode)
	{
		switch(amfPacket.getType())
		{
			case 8:
				addAudio(amfPacket, timecode);
				break;
			case 9:
				addVideo(amfPacket, timecode);
				break;
			case 15:
			case 18:
				addData(amfPacket, timecode);
				break;
			// Packets of any other type are dropped without being queued.
			default:
				break;
		}
	}

	public void addAudio(AMFPacket amfPacket, long timecode)
	{
		synchronized(lock)
		{
			audioPackets.add(new SorterPacket(amfPacket, timecode));
		}
	}

	public void addVideo(AMFPacket amfPacket, long timecode)
	{
		synchronized(lock)
		{
			videoPackets.add(new SorterPacket(amfPacket, timecode));
		}
	}

	public void addData(AMFPacket amfPacket, long timecode)
	{
		synchronized(lock)
		{
			dataPackets.add(new SorterPacket(amfPacket, timecode));
		}
	}

	/**
	 * Returns a list of packets in the order on the stream up until the last packet that has arrived
	 * with a time code less then MaxLiveLatency ago.
	 */
	public List<AMFPacket> getPackets(long masterTime, int MaxLiveLatency)
	{
		List<AMFPacket>	packets = new ArrayList<AMFPacket>();
		boolean	audioTimeExpired = false;
		boolean	videoTimeExpired = false;
		boolean dataTimeExpired = false;
		// Example: masterTime 10000 and MaxLiveLatency 500 give 9500. A head stored at 9400 leaves
		// its queue's flag false and lets the merge run, while a head at 9600 sets the flag true.
		long	testTimecode = masterTime-MaxLiveLatency;
		int sentAudio = 0;
		int sentVideo = 0;
		int sentData = 0;
		SorterPacket p = null;
		synchronized(lock)
		{
			int audioSize = audioPackets.size();
			int videoSize = videoPackets.size();
			int dataSize = dataPackets.size();
			// Each flag is true when its queue is empty or its head is newer than testTimecode,
			// and the merge continues only while some flag is false. Flags only ever turn true, so
			// when every queue is empty or every head is fresh, an empty list comes back.
			if (audioSize>0)
			{
				// If a packet is timed out then send all
				p = audioPackets.peek();
				if (p.timecode > testTimecode)
					audioTimeExpired = true;
			}
			else
				audioTimeExpired = true;
			
			if (videoSize>0)
			{
				// If a packet is timed out then send all
				p = videoPackets.peek();
				if (p.timecode > testTimecode)
					videoTimeExpired = true;
			}
			else
				videoTimeExpired = true;
			
			if (dataSize>0)
			{
				// If a packet is timed out then send all
				p = dataPackets.peek();
				if (p.timecode > testTimecode)
					dataTimeExpired = true;
			}
			else
				dataTimeExpired = true;
						
			// Long.MAX_VALUE stands for an empty queue, so that queue never wins the comparison
			// below.
			long nextRecAudioTC = audioSize>0?audioPackets.peek().packet.getAbsTimecode():Long.MAX_VALUE;
			long nextRecVideoTC = videoSize>0?videoPackets.peek().packet.getAbsTimecode():Long.MAX_VALUE;
			long nextRecDataTC = dataSize>0?dataPackets.peek().packet.getAbsTimecode():Long.MAX_VALUE;
			
			while(
					(audioSize>0 || videoSize>0 || dataSize>0) && 
					(audioTimeExpired==false || videoTimeExpired==false || dataTimeExpired==false)
				)
			{
				// Ties go to data first, then audio, then video, because of the <= tests and the
				// order of the branches.
				if (nextRecDataTC<=nextRecAudioTC && nextRecDataTC<=nextRecVideoTC)
				{
					p = dataPackets.remove();
					packets.add(p.packet);
					dataSize--;
					sentData++;

					if (dataSize>0)
					{
						p = dataPackets.peek();
						if (p.timecode>testTimecode)
							dataTimeExpired = true;
						nextRecDataTC = p.packet.getAbsTimecode();
					}
					else
					{
						dataTimeExpired = true;
						nextRecDataTC = Long.MAX_VALUE;
					}
				}
				else if (nextRecAudioTC<=nextRecDataTC && nextRecAudioTC<=nextRecVideoTC)
				{
					p = audioPackets.remove();
					packets.add(p.packet);
					audioSize--;
					sentAudio++;
					
					if (audioSize>0)
					{
						p = audioPackets.peek();
						if (p.timecode>testTimecode)
							audioTimeExpired = true;
						nextRecAudioTC = p.packet.getAbsTimecode();
					}
					else
					{
						audioTimeExpired = true;
						nextRecAudioTC = Long.MAX_VALUE;
					}
						
				}
				else
				{
					p = videoPackets.remove();
					packets.add(p.packet);
					videoSize--;
					sentVideo++;
	
					if (videoSize>0)
					{
						p = videoPackets.peek();
						if (p.timecode>testTimecode)
							videoTimeExpired = true;
						nextRecVideoTC = p.packet.getAbsTimecode();
					}
					else
					{
						videoTimeExpired = true;
						nextRecVideoTC = Long.MAX_VALUE;
					}
					
				}
			}
		}
		
		return packets;
	}
	
}
