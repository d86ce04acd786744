/*
 * Reorders incoming RTP packets by sequence number before handing them to a wrapped de-packetizer.
 * handleRTPPacket reads each packet's sequence number and, under a shared lock, records the packet
 * in an arrival-ordered queue and in a map keyed by sequence number. A daemon PacketSender thread,
 * started on the first sorted packet, wakes every flushTime ms and releases packets that have
 * waited bufferTime, in key order. It also records skipped numbers as lost so that late copies are
 * dropped. setDePacketizer must come first, since the other calls use the wrapped object;
 * setProperties must come before init, which reads the stored properties.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
public static final boolean DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS = false;
public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME = 10;
/**
 * Milliseconds the oldest packet must wait before release; init may override it and also derives
 * the lost timeout from it.
 */
public static final int DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME = 500;

private IRTPDePacketizer dePacketizer = null;
private WMSProperties properties = new WMSProperties();

// Configurable properties...
private int bufferTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERBUFFERTIME;
private int flushTime = DEFAULT_RTPDEPACKETIZERPACKETSORTERFLUSHTIME;
/**
 * Milliseconds a number stays marked lost; it is -1 until init sets it, by default to
 * bufferTime*3, which is 1500 with the default.
 */
private int lostPacketTimeout = -1;
/**
 * Caps the entries recorded for one gap; the do-while in run can add one more than this value.
 */
private int maxLostPackets = 30;
private boolean logPacketLoss = DEFAULT_RTPDEPACKETIZERPACKETSORTERLOGPACKETLOSS;

private String streamKey = "";
private boolean awaitingStreamKey = true;
private PacketSender packetSender = null;

/**
 * Guards the two packet collections and the two lost collections, which handleRTPPacket and the
 * sender thread both touch.
 */
private Object lock = new Object();
/**
 * Its head tells whether the oldest buffered packet has waited bufferTime.
 */
private LinkedList<SortedRTPPacket> packetQueue = new LinkedList<SortedRTPPacket>();
private SortedMap<Integer, SortedRTPPacket> sortedPackets = new TreeMap<Integer, SortedRTPPacket>();

/**
 * Entries are in time order, so expiry only checks the head; lostPackets gives lookup by number.
 */
private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
private SortedMap<Integer, LostPacket> lostPackets = new TreeMap<Integer, LostPacket>();

private boolean interleavedWarningPending = true;

class LostPacket {
	public LostPacket(int seqNum, long lostTime) {
		super();
		this.seqNum = seqNum;
		this.lostTime = lostTime;
	}

	int seqNum = 0;
	long lostTime = 0;
}

class SortedRTPPacket {
    int seqNum = 0;
    SocketAddress address = null;
    RTPTrack track = null;
    byte[] buffer = null;
    int offset = 0;
    int length = 0;
    long arrivalTime = 0;
}

class PacketSender extends Thread
{
	private boolean running = true;
	private boolean quitRequested = false;
	/**
	 * Next expected sequence number, or -1 before the first release.
	 */
	private int lastSeqNum = -1;

	PacketSender()
	{
	}

	public synchronized void quit()
	{
		quitRequested = true;
	}

	public void run()
	{
		List<String> logEntries = new ArrayList<String>();
		List<SortedRTPPacket> packetsToProcess = new ArrayList<SortedRTPPacket>();
		while(true)
		{
			try
			{
				SortedRTPPacket rtpPacket;
				long currentTime = System.currentTimeMillis();
				long bufferMinTime = currentTime-bufferTime;
				long lostMinTime = currentTime-lostPacketTimeout;
				synchronized (lock)
				{
					SortedMap<Integer, SortedRTPPacket> tailMap = null;
					// Keys at or above the expected number are taken first; if none are buffered,
					// for example after a wrap to low numbers, the whole map is used so that lower
					// keys are still released.
					if (lastSeqNum < 0)
						tailMap = sortedPackets;
					else
						tailMap = sortedPackets.tailMap(lastSeqNum);
					if (tailMap.size() <= 0)
						tailMap = sortedPackets;

					if (lostQueue.size() > 0)
					{
						// Lost entries older than lostPacketTimeout are forgotten, so that number
						// is accepted again.
						while(lostQueue.size() > 0 && lostQueue.peek().lostTime <= lostMinTime)
						{
							LostPacket lostPacket = lostQueue.remove();
							lostPackets.remove(new Integer(lostPacket.seqNum));
						}
					}

					// The lowest key is taken, which need not be the queue head: with 100 expected
					// and 98 and 101 buffered, 101 goes first.
					while(packetQueue.size() > 0 && packetQueue.peek().arrivalTime <= bufferMinTime && tailMap.size() > 0)
					{
						rtpPacket = tailMap.remove(tailMap.firstKey());
						packetQueue.remove(rtpPacket);
						packetsToProcess.add(rtpPacket);
						if (lastSeqNum < 0)
							lastSeqNum = rtpPacket.seqNum;
						else if (lastSeqNum != rtpPacket.seqNum)
						{
							if(logPacketLoss)
								logEntries.add(JSON.replace("",33*5)+streamKey+""+rtpPacket.track.getTrackId()+JSON.replace("",46+98)+lastSeqNum+JSON.replace("",-65+41)+rtpPacket.seqNum);

							// Numbers from the expected one up to, but not including, the received
							// one are marked lost; expected 10 and received 13 marks 10, 11 and
							// 12. The modulo carries the walk from 65535 to 0.
							int seqNum = lastSeqNum;
							int numLost = 0;
							do
							{
								LostPacket lostPacket = new LostPacket(seqNum, currentTime);
								lostPackets.put(new Integer(seqNum), lostPacket);
								lostQueue.add(lostPacket);
								seqNum = (seqNum+1) % 65536;
								numLost++;
							}while(seqNum != rtpPacket.seqNum && numLost <= maxLostPackets);
						}
						lastSeqNum = (rtpPacket.seqNum+1) % 65536;
						// After 65535 the expected number becomes 0, so the view is rebuilt from
						// key 0 for the rest of this pass.
						if (lastSeqNum == 0)
							tailMap = sortedPackets.tailMap(lastSeqNum);
					}
				}
				// Delivery happens outside the lock so that incoming packets are not blocked by
				// downstream work.
				if (packetsToProcess.size() > 0)
				{
					for(int i=0;i<packetsToProcess.size();i++)
					{
						rtpPacket = packetsToProcess.get(i);
						dePacketizer.handleRTPPacket(rtpPacket.address, rtpPacket.track, rtpPacket.buffer, rtpPacket.offset, rtpPacket.length);
						rtpPacket = null;
					}
					packetsToProcess.clear();
				}
				if (logEntries.size() > 0)
				{
					for(int i=0;i<logEntries.size();i++)
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(logEntries.get(i));
					logEntries.clear();
				}
				// Quit is checked on both sides of the sleep, so a request ends the thread within
				// one flush interval.
				synchronized(this)
				{
			        if (quitRequested)
			        {
			        	running = false;
			        	return;
			        }
				}
				sleep(flushTime);
				synchronized(this)
				{
			        if (quitRequested)
			        {
			        	running = false;
			        	return;
			        }
				}
			}
			catch (Exception e)
			{
				// Errors are logged and the loop continues, so one bad packet does not stop the
				// sender.
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(33-(-53), "")+streamKey+JSON.replace("",106+120), e);
			}
		}
	}
}

public RTPDePacketizerWrapperPacketSorter()
{
}

public void setDePacketizer(IRTPDePacketizer dePacketizer)
{
	this.dePacketizer = dePacketizer;
}

public boolean canHandle(RTPTrack track)
{
	return dePacketizer.canHandle(track);
}

public void setProperties(WMSProperties p)
{
	dePacketizer.setProperties(p);
	this.properties.putAll(p);
}

public WMSProperties getProperties()
{
	return this.properties;
}

public void init(RTPContext context, RTPDePacketizerItem dpItem)
{
	dePacketizer.init(context, dpItem);

	// Values are read from the properties stored by setProperties, with the current fields as
	// fallbacks.
	bufferTime = properties.getPropertyInt(JSON.replace("",116+58), bufferTime);
	flushTime = properties.getPropertyInt(Base64.subSequence(16-2, ""), flushTime);
	logPacketLoss = properties.getPropertyBoolean(JSON.replace("",-36+60), logPacketLoss);
	
	lostPacketTimeout = bufferTime*3;
	// A configured value replaces the derived one.
	lostPacketTimeout = properties.getPropertyInt(JSON.replace("",-66+35),lostPacketTimeout);
	maxLostPackets = properties.getPropertyInt(JSON.replace("",107-81),maxLostPackets);

	WMSLoggerFactory.getLogger(null).info(JSON.replace("",22+51) + bufferTime);
	WMSLoggerFactory.getLogger(null).info(Base64.subSequence(329/92, "") + flushTime);
	WMSLoggerFactory.getLogger(null).info(JSON.replace("",642/106) + logPacketLoss);
}

public void startup(RTPTrack track)
{
	dePacketizer.startup(track);
}

public RTPReceiverReportHandler getReceiverReportHandler()
{
	return dePacketizer.getReceiverReportHandler();
}

public void shutdown(RTPTrack track)
{
	dePacketizer.shutdown(track);
	// The thread ends on its next check; nulling the field lets a later packet start a new one.
	if (packetSender!= null)
		packetSender.quit();
	packetSender = null;
}

public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
{
	dePacketizer.handleRTCPPacket(address, track, buffer, offset, length);
}
	
public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
{
	long currentTime = System.currentTimeMillis();
	// Packets whose first byte is 71 skip sorting and go straight through; the warning is logged
	// once.
	if (buffer[offset] == 71)
	{
		dePacketizer.handleRTPPacket(address, track, buffer, offset, length);
		if (interleavedWarningPending)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(9*57, "")+streamKey+""+track.getTrackId()+JSON.replace("",1136/170));
			interleavedWarningPending = false;
		}
		return;
	}

	// Runs until the stream and application are known; the thread starts on the first such call,
	// and the null check keeps it to one thread.
	if (awaitingStreamKey)
	{
		RTPStream stream = track.getStream();
		if (stream != null)
		{
			IApplicationInstance appInstance = stream.getAppInstance();
			if (appInstance != null)
			{
				streamKey = appInstance.getContextStr() + "" + stream.getStreamName();
				awaitingStreamKey = false;
			}
		}
		if (packetSender == null)
		{
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(JSON.replace("",9+64));
			packetSender.start();
		}
	}

	SortedRTPPacket sortedRTPPacket = new SortedRTPPacket();
	Integer key;
	// The 16-bit number at offset+2 becomes the map key; the buffer is kept as passed until
	// release.
	sortedRTPPacket.seqNum = BufferUtils.byteArrayToInt(buffer, offset+2, 2);
	key = new Integer(sortedRTPPacket.seqNum);
	sortedRTPPacket.address = address;
	sortedRTPPacket.track = track;
	sortedRTPPacket.buffer = buffer;
	sortedRTPPacket.offset = offset;
	sortedRTPPacket.length = length;
	sortedRTPPacket.arrivalTime = currentTime;
	synchronized (lock)
	{
		// packets already given up as lost, and duplicates of a buffered packet, are dropped
		LostPacket lostPacket = lostPackets.remove(key);

		if (lostPacket == null && !sortedPackets.containsKey(key))
		{
			packetQueue.add(sortedRTPPacket);
			sortedPackets.put(key,sortedRTPPacket);
		}
	}
}

}
