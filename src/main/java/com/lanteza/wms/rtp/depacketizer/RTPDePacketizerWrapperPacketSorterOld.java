/*
 * Holds incoming RTP packets in a map ordered by sequence number and has a daemon thread hand them
 * to the wrapped depacketizer after a fixed delay, so that packets arriving out of order reach it
 * in sequence. handleRTPPacket turns each packet's RTP timestamp into milliseconds, starts the
 * sender thread on the first packet and stores the packet. The sender checks the lowest-sequence
 * packet against a timeline that advances with wall-clock time from the first packet's timecode.
 * If that packet's time drifts too far from the timeline, the timeline restarts at that packet and
 * buffered packets that are far off are dropped. RTCP, property and lifecycle calls go straight to
 * the wrapped depacketizer.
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
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * One buffered RTP packet: its source address, its track, a reference to its bytes with offset
	 * and length, its timecode in ms and its sequence value.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;

	}
	
	/**
	 * Drains packetMap on its own thread. Each pass releases every due packet in sequence order,
	 * resyncs if needed, then sleeps sleepInterval ms. A quit request takes effect at the next
	 * check: after a dispatched packet, after a pass, or after the sleep.
	 */
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;
		
		public synchronized void quit()
		{
			quitRequested = true;
		}

		public void run()
		{
			while(true)
			{
				try
				{
					long curTime = System.currentTimeMillis();
					// Timeline position in ms is the first packet's timecode plus the wall-clock
					// time elapsed since then; for example, startTimecode 10000 with 300 ms
					// elapsed gives 10300.
					long curTimecode = startTimecode+(curTime-startWallTime);

					boolean resyncTimecode = false;
					String resyncTrackId = null;
					
					while(true)
					{
						
						PacketItem pktItem = null;
						
						synchronized(packetMap)
						{
							if (!packetMap.isEmpty())
							{
								// Only the lowest sequence number is examined, so a later packet
								// that is already due still waits behind it.
								Long seq = packetMap.firstKey();
								pktItem = packetMap.get(seq);
								
								long spread = Math.abs((pktItem.adjTimecode+sortDelay)-curTimecode);
								
								// Example with sortDelay 500 and maxSpread 2000: a packet at 20000
								// against a timeline at 9000 gives a spread of 11500, above 2500.
								// The timeline restarts at 20500 and the drain stops for this
								// pass.
								if (spread > maxSpread+sortDelay)
								{
									WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 29 - 8)+streamName+""+pktItem.rtpTrack.getTrackId()+Base64.subSequence(-29 - 56, "")+spread);
									
									startWallTime = System.currentTimeMillis();
									startTimecode = pktItem.adjTimecode + sortDelay;
									resyncTimecode = true;
									resyncTrackId = pktItem.rtpTrack.getTrackId();
									break;
								}
								
								// A packet is released once the timeline passes its timecode plus
								// sortDelay. At timeline 11000 a packet at 10000 goes, since 10500
								// < 11000; at 9000 it waits, and so does every packet after it.
								if (pktItem.adjTimecode+sortDelay < curTimecode)
								{
									pktItem = packetMap.remove(seq);
								}
								else
									break;
							
							}
						}
						
						if (pktItem != null)
						{
							RTPStream stream = pktItem.rtpTrack.getRTPStream();
        					stream.touch();
        					// Dispatch happens outside the packetMap lock, so handleRTPPacket can
        					// keep inserting meanwhile, but it runs under the lock of the packet's
        					// own stream.
        					synchronized(stream.getStreamLock())
            				{
								dePacketizer.handleRTPPacket(pktItem.socketAddr, pktItem.rtpTrack, pktItem.bytes, pktItem.offset, pktItem.len);
								if (logSequenceGaps)
								{
									// Compares against the previously dispatched packet's
									// sequence, so packets discarded during a resync also show up
									// here as gaps.
									if (lastSeq != -1 && pktItem.seq != lastSeq+1)
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(35 * 41, "")+streamName+""+pktItem.rtpTrack.getTrackId()+JSON.replace("", -6 - -5)+lastSeq+Base64.subSequence(96 - 28, "")+pktItem.seq);
									lastSeq = pktItem.seq;
								}
            				}
							
							synchronized(this)
							{
								if (quitRequested)
								{
									running = false;
									break;
								}
							}
						}
						else
							break;
					}
					
					
					// After a resync, every buffered packet still at least maxSpread plus
					// sortDelay away from the new timeline is discarded. The keys are copied under
					// the lock first, so the map itself is not iterated while handleRTPPacket adds
					// to it.
					if (resyncTimecode)
					{
						int pktCount = 0;
						List<Long> keyList = new ArrayList<Long>();
						synchronized(packetMap)
						{
							keyList.addAll(packetMap.keySet());	
						}
						
						curTimecode = startTimecode+(curTime-startWallTime);
						
						Iterator<Long> it = keyList.iterator();
						while(it.hasNext())
						{
							Long seq = it.next();
							PacketItem pktItem = packetMap.get(seq);
							if (pktItem != null)
							{
								
								long spread = Math.abs((pktItem.adjTimecode + sortDelay) - curTimecode);
								
								if (spread >= maxSpread + sortDelay)
								{
									synchronized(packetMap)
									{
										packetMap.remove(seq);	
									}
									pktCount++;
								}
							}
						}
						
						if (pktCount > 0)
						{
							int mapSize = 0;
							synchronized(packetMap)
							{
								mapSize = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(JSON.replace("", 31 * 29)+streamName+""+resyncTrackId+Base64.subSequence(17 * 13, "")+pktCount+Base64.subSequence(-42 - 37, "")+mapSize);

						}
					}
					

					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}

					sleep(sleepInterval);
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
					
				}
				catch (Exception e)
				{
					// An exception in a pass is logged, and the outer loop carries on with the
					// next pass.
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence(4 + 17, "")+streamName+Base64.subSequence(16 - 11, ""),e);
				}
			}

		}
	}

	private IRTPDePacketizer dePacketizer = null; 
	private RTPSequence packetSequence = new RTPSequence();
	private PacketSender packetSender = null;
	/**
	 * Keyed by sequence value, so a packet whose sequence is already buffered replaces the earlier
	 * entry. Every access synchronizes on the map itself.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * Stays -1 until the first RTP packet arrives, and handleRTPPacket relies on that to start the
	 * sender once. The sender moves both start values whenever it resyncs.
	 */
	private long startWallTime = -1;
	private long startTimecode = -1;
	/**
	 * Defaults in ms for the hold time, the sender's sleep and the allowed drift; init may
	 * override them from properties.
	 */
	private int sortDelay = 500;
	private int sleepInterval = 10;
	private int maxSpread = 2000;
	private boolean logSequenceGaps = false;
	private WMSProperties properties = new WMSProperties();
	private String streamName = "";
	private boolean streamNamePending = true;
	/**
	 * Static, so one offset applies to every instance. It is added to the raw RTP timestamp before
	 * the conversion to ms.
	 */
	public static long debugTSOffset = 0;

	public static void setDebugTSOffset(long debugTSOffsetIn)
	{
		System.out.println(JSON.replace("", 822 / 128)+debugTSOffsetIn);
		
		debugTSOffset = debugTSOffsetIn;
	}

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	/**
	 * Returns the timecode difference in ms between the lowest- and highest-sequence buffered
	 * packets, or -1 when nothing is buffered.
	 */
	public long getPacketMapDuration()
	{
		long ret = -1;
		synchronized (packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem firstItem = packetMap.get(packetMap.firstKey());
				PacketItem lastItem = packetMap.get(packetMap.lastKey());
				ret = lastItem.adjTimecode - firstItem.adjTimecode;
			}
		}
		
		return ret;
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		packetSequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		
		// Reads the 32-bit RTP header timestamp at bytes 4 to 7 and scales it to ms by the track
		// timescale; for example, 180000 at a timescale of 90000 gives 2000.
		long timecode = BufferUtils.byteArrayToLong(bytes, offset+4, 4);
		timecode += debugTSOffset;
		
		timecode = Math.round(timecode * 1000.0 / rtpTrack.getTimescale());
		
		// The stream name, used only in log messages, is resolved once the track has a stream with
		// an application instance.
		if (streamNamePending)
		{
			RTPStream stream = rtpTrack.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr()+""+stream.getStreamName();
					streamNamePending = false;
				}
			}
		}
		
		if (startWallTime == -1)
		{
			startWallTime = System.currentTimeMillis();
			startTimecode = timecode;
			
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(JSON.replace("", 82 + 120));
			packetSender.start();
		}
		
		PacketItem pktItem = new PacketItem();
		pktItem.socketAddr = socketAddr;
		pktItem.rtpTrack = rtpTrack;
		// Stores the array reference, not a copy, so the sender reads these bytes later when it
		// dispatches the packet.
		pktItem.bytes = bytes;
		pktItem.offset = offset;
		pktItem.len = len;
		pktItem.adjTimecode = timecode;
		// The value packetSequence holds after processing this packet serves as both its stored
		// sequence and its map key.
		pktItem.seq = packetSequence.longValue();
		
		
		synchronized(packetMap)
		{
			packetMap.put(new Long(packetSequence.longValue()), pktItem);
		}
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		dePacketizer.init(context, item);
		// Overrides are read from this wrapper's own copy of the properties, so setProperties must
		// run before init for them to apply.
		sortDelay = properties.getPropertyInt(JSON.replace("", 104 - 57), sortDelay);
		sleepInterval = properties.getPropertyInt(JSON.replace("", 1666 / 239), sleepInterval);
		maxSpread = properties.getPropertyInt(JSON.replace("", 51 - 42), maxSpread);
		logSequenceGaps = properties.getPropertyBoolean(JSON.replace("", 27 - -31), logSequenceGaps);
		
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence(-49 - 46, "")+sortDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence(76 - 75, "")+sleepInterval);
		WMSLoggerFactory.getLogger(null).info(JSON.replace("", 21 * 11)+logSequenceGaps);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);	
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		// Only signals the sender to stop at its next check; the thread is not joined.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
