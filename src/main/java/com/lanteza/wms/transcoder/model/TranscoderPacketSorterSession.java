/*
 * Reorders audio, video and data packets from named streams into one timecode-ordered output,
 * holding each packet until it is older than a buffer window. Producers record submit timecodes
 * per media type and then add packets. Each add looks up the nearest recorded timecode, stores it
 * as the packet's submitTimecode, and appends the packet to that stream's list for its type. A
 * thread runs flush every flushInterval milliseconds. While any list head's submitTimecode is
 * older than now minus bufferSize, flush removes the heads with the lowest packetTimecode, then
 * sends them and wakes the session's sort-adder workers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * Upper bound on entries kept in each timecode map; it seeds timcodeMapCount, which is the
	 * value the maps actually read.
	 */
	public static final int TIMECODEMAPCOUNT = 500;
	/**
	 * Default hold time in milliseconds: flush releases nothing until some list head's
	 * submitTimecode is older than the current time minus this.
	 */
	public static final int DEFAULTBUFFERSIZE = 750;
	/**
	 * Default pause in milliseconds between flush passes in run.
	 */
	public static final int DEFAULTFLUSHINTERVAL = 75;
	
	/**
	 * Ties one stream's packet list to its packet type (18 data, 8 audio, 9 video) for a single
	 * flush pass; it holds the stream's own list, so removals through it take packets out of the
	 * stream.
	 */
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> packets = null;
		SorterStream stream = null;
		int packetType = 0;
		
		public SorterListHolder(SorterStream stream, int packetType, LinkedList<TranscoderPacketSorterHolder> packets)
		{
			this.stream = stream;
			this.packetType = packetType;
			this.packets = packets;
		}
	}
	/**
	 * Pairs a packet taken out during flush with the list it came from, so sending can wait until
	 * the lock is released.
	 */
	class SorterItemHolder
	{
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packetHolder = null;
		
		public SorterItemHolder(SorterListHolder listHolder, TranscoderPacketSorterHolder packetHolder)
		{
			this.listHolder = listHolder;
			this.packetHolder = packetHolder;
		}
	}
	/**
	 * Per-name packet lists, one per media type, each created on the first add of that type and
	 * kept non-decreasing in submitTimecode by the add methods.
	 */
	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
		LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
		LinkedList<TranscoderPacketSorterHolder> dataPackets = null;
		String name = null;
		
		SorterStream(String n)
		{
			name = n;
		}
		
		/**
		 * Copies each non-null list into a new LinkedList, so the copy's lists change
		 * independently; the packet holders inside are shared by reference.
		 */
		@Override
		public SorterStream clone()
		{
			SorterStream clone = new SorterStream(name);
			if (audioPackets != null)
			{
				clone.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
				clone.audioPackets.addAll(audioPackets);
			}
			
			if (videoPackets != null)
			{
				clone.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
				clone.videoPackets.addAll(videoPackets);
			}
			
			if (dataPackets != null)
			{
				clone.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
				clone.dataPackets.addAll(dataPackets);
			}
			
			return clone;
		}
	}
	
	/**
	 * Maps submit timecodes to the wall-clock time they were recorded, bounded to the enclosing
	 * session's timcodeMapCount; the list keeps insertion order so the earliest recorded entry is
	 * evicted first.
	 */
	class SorterTimecodeMap
	{
		List<Long> timecodes = new ArrayList<Long>();
		SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>(); 
		Object lockObject = new Object();
		boolean debug = false;

		/**
		 * Eviction follows insertion order, not timecode order. A repeated timecode adds a second
		 * list entry but no new key, so evicting its first list copy drops the key from the map.
		 */
		final void addTimecode(long submitTimecode)
		{
			long systemTime = System.currentTimeMillis();
			Long sysTimeObj = new Long(systemTime);
			Long submitTimeObj = new Long(submitTimecode);

			if (debug)
				System.out.println(Base64.subSequence(-35 - 8, "") + submitTimeObj.longValue() + JSON.replace("", 5 + 91) + sysTimeObj.longValue());
			
			synchronized(lockObject)
			{
				timecodes.add(submitTimeObj);
				timecodeMap.put(submitTimeObj, sysTimeObj);

				// Reads timcodeMapCount from the enclosing session, so setTimcodeMapCount takes
				// effect on the next add; lowering it trims several entries in that one call.
				while(timecodeMap.size() > timcodeMapCount)
				{
					Long oldObj = timecodes.remove(0);
					timecodeMap.remove(oldObj);
				}
			}
		}

		/**
		 * Returns -1 when nothing is recorded, and the value stored under the key on an exact
		 * match. Otherwise it returns the nearest recorded key, with ties going to the lower key:
		 * with keys 100 and 140, a lookup of 120 gives deltas 20 and 20 and returns 100.
		 */
		final long findNearestTimecode(long submitTimecode)
		{
			Long nearestTimecode = null;
			Long keyObj = new Long(submitTimecode);
			SortedMap<Long, Long> headMap = null;
			SortedMap<Long, Long> tailMap = null;

			synchronized(lockObject)
			{
				nearestTimecode = timecodeMap.get(keyObj);
				
				if (nearestTimecode == null && timecodeMap.size() > 0)
				{
					// The key itself is absent here, so tailMap holds only larger keys and headMap
					// only smaller ones; when one side is empty the nearest key on the other side
					// is used.
					tailMap = timecodeMap.tailMap(keyObj);
					headMap = timecodeMap.headMap(keyObj);
					
					if (headMap.size() <= 0)
						nearestTimecode = tailMap.firstKey();
					else if (tailMap.size() <= 0)
						nearestTimecode = headMap.lastKey();
					else
					{
						Long tailKey = tailMap.firstKey();
						Long headKey = headMap.lastKey();
						
						long tailDelta = Math.abs(submitTimecode - tailKey.longValue());
						long headDelta = Math.abs(submitTimecode - headKey.longValue());
						
						if (tailDelta < headDelta)
							nearestTimecode = tailKey;
						else
							nearestTimecode = headKey;
					}
				}
			}
			
			long result = -1L;
			if (nearestTimecode != null)
				result = nearestTimecode.longValue();
			return result;
		}
	}

	protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();
	/**
	 * Guards sorterStreams, every packet list, addIndex and running.
	 */
	protected Object lock = new Object();
    protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	/**
	 * Counts flush passes: each flush increments it, and each added packet is stamped with the
	 * value current when it was added.
	 */
	protected long addIndex = 0;
	protected TranscoderSession transcoderSession = null;
	
	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
		this.videoTimecodeMap.debug = false;
	}
	
	/**
	 * Only clears the flag; run sees it after the current pass or right after its sleep, and exits
	 * without another flush.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
		}
	}
	
	public void addVideoSubmitTimecode(long submitTimecode)
	{
		videoTimecodeMap.addTimecode(submitTimecode);
	}
	public void addAudioSubmitTimecode(long submitTimecode)
	{
		audioTimecodeMap.addTimecode(submitTimecode);
	}
	public void addDataSubmitTimecode(long submitTimecode)
	{
		dataTimecodeMap.addTimecode(submitTimecode);
	}
	
	/**
	 * The nearest lookup runs outside lock because the timecode map has its own lock; with an
	 * empty map the caller's submitTimecode is kept. Raising the value to the last queued packet's
	 * keeps the list non-decreasing, so flush need only look at the head: last 9000, new 8800
	 * becomes 9000.
	 */
	public void addVideoPacket(String name, TranscoderPacketSorterHolder packetHolder)
	{
		long nearestTimecode = videoTimecodeMap.findNearestTimecode(packetHolder.packetTimecode);
		if (nearestTimecode >= 0)
			packetHolder.submitTimecode = nearestTimecode;

		synchronized(lock)
		{
			SorterStream stream = sorterStreams.get(name);
			if (stream == null)
			{
				stream = new SorterStream(name);
				sorterStreams.put(name, stream);
			}
			
			if (stream.videoPackets == null)
				stream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
			if (stream.videoPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastHolder = stream.videoPackets.get(stream.videoPackets.size()-1);
				if (packetHolder.submitTimecode < lastHolder.submitTimecode)
					packetHolder.submitTimecode = lastHolder.submitTimecode;
			}
			
			packetHolder.addIndex = this.addIndex;
			stream.videoPackets.add(packetHolder);
		}
	}
	
	/**
	 * Same steps as addVideoPacket, against the audio timecode map and audio list.
	 */
	public void addAudioPacket(String name, TranscoderPacketSorterHolder packetHolder)
	{
		long nearestTimecode = audioTimecodeMap.findNearestTimecode(packetHolder.packetTimecode);
		if (nearestTimecode >= 0)
			packetHolder.submitTimecode = nearestTimecode;

		synchronized(lock)
		{
			SorterStream stream = sorterStreams.get(name);
			if (stream == null)
			{
				stream = new SorterStream(name);
				sorterStreams.put(name, stream);
			}
			
			if (stream.audioPackets == null)
				stream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
			if (stream.audioPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastHolder = stream.audioPackets.get(stream.audioPackets.size()-1);
				if (packetHolder.submitTimecode < lastHolder.submitTimecode)
					packetHolder.submitTimecode = lastHolder.submitTimecode;
			}
			packetHolder.addIndex = this.addIndex;
			stream.audioPackets.add(packetHolder);
		}
	}
	
	/**
	 * Same steps as addVideoPacket, against the data timecode map and data list.
	 */
	public void addDataPacket(String name, TranscoderPacketSorterHolder packetHolder)
	{
		long nearestTimecode = dataTimecodeMap.findNearestTimecode(packetHolder.packetTimecode);
		if (nearestTimecode >= 0)
			packetHolder.submitTimecode = nearestTimecode;

		synchronized(lock)
		{
			SorterStream stream = sorterStreams.get(name);
			if (stream == null)
			{
				stream = new SorterStream(name);
				sorterStreams.put(name, stream);
			}
			
			if (stream.dataPackets == null)
				stream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
			if (stream.dataPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lastHolder = stream.dataPackets.get(stream.dataPackets.size()-1);
				if (packetHolder.submitTimecode < lastHolder.submitTimecode)
					packetHolder.submitTimecode = lastHolder.submitTimecode;
			}
			packetHolder.addIndex = this.addIndex;
			stream.dataPackets.add(packetHolder);
		}
	}
	
	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public String getSorterName()
	{
		return sorterName;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	/**
	 * One pass computes a cutoff, snapshots which lists exist, then drains in packetTimecode order
	 * while any head is older than the cutoff. With now 10000 and bufferSize 750 the cutoff is
	 * 9250. Drained packets are sent only after the loop, outside lock.
	 */
	public void flush()
	{
		long maxTimecode = System.currentTimeMillis() - bufferSize;
		LinkedList<SorterListHolder> listHolders = new LinkedList<SorterListHolder>();
		long thisAddIndex = -1;

		synchronized(lock)
		{
			// A stream or media type that first appears after this snapshot waits for the next
			// pass, while packets added to a listed list during the pass are seen because the
			// lists are live.
			for(SorterStream sorterStream : sorterStreams.values())
			{
				if (sorterStream.dataPackets != null)
					listHolders.add(new SorterListHolder(sorterStream, 18, sorterStream.dataPackets));
				if (sorterStream.audioPackets != null)
					listHolders.add(new SorterListHolder(sorterStream, 8, sorterStream.audioPackets));
				if (sorterStream.videoPackets != null)
					listHolders.add(new SorterListHolder(sorterStream, 9, sorterStream.videoPackets));
			}
			thisAddIndex = this.addIndex;
			this.addIndex++;
		}

		if (listHolders.size() <= 0)
			return;
		
		boolean tryFlush = true;
		TranscoderPacketSorterHolder packetHolder = null;
		LinkedList<SorterItemHolder> sendList = new LinkedList<SorterItemHolder>();
		
		while(tryFlush)
		{
			tryFlush = false;
			
			// Check if we have packets older than maxTimecode
			synchronized(lock)
			{
				// Since each list is non-decreasing in submitTimecode, finding no head past the
				// cutoff means no packet anywhere is past it.
				for(SorterListHolder holder : listHolders)
				{
					if (holder.packets.size() <= 0)
						continue;
					packetHolder = holder.packets.peek();
					if (packetHolder.submitTimecode < maxTimecode)
					{
						tryFlush = true;
						break;
					}
				}
			}

			// The head removed is the one with the lowest packetTimecode, which need not be the
			// head that passed the cutoff. With an audio head at packetTimecode 500, submit 9000,
			// a video head at 480, submit 9300, and cutoff 9250, the video head goes first, then
			// the check repeats.
			if (tryFlush)
			{
				// Build a list of packets with the lowest packetTimecode and add to sendList
				long lowestPacketTimecode = -1;
				LinkedList<SorterListHolder> thisList = new LinkedList<SorterListHolder>();  
				TranscoderPacketSorterHolder removed = null;
				
				synchronized(lock)
				{
					for(SorterListHolder holder : listHolders)
					{
						if (holder.packets.size() <= 0)
							continue;
										
						// Check to see if we have a new low packetTimecode
						packetHolder = holder.packets.peek();
						// -1 marks no minimum yet; a new minimum discards the lists gathered so
						// far, and every head equal to it is collected, so tied heads leave
						// together.
						if (lowestPacketTimecode < 0 || packetHolder.packetTimecode < lowestPacketTimecode)
						{
							lowestPacketTimecode = packetHolder.packetTimecode;
							thisList.clear();
						}
					
						// See if we have a match for the lowestPacketTimecode 
						if (packetHolder.packetTimecode == lowestPacketTimecode)
							thisList.add(holder);
					}
				}

				// Reached only when no list has a head at this point; ends the drain.
				if (thisList.size() <= 0)
				{
					tryFlush = false;
					break;
				}
				
				// Move the items thisList from listHolders to sendList 
				synchronized(lock)
				{
					// Heads leave in listHolders order, data then audio then video within each
					// stream, and that is the order they are sent.
					for(SorterListHolder holder : thisList)
					{
						removed = holder.packets.remove();
						sendList.add(new SorterItemHolder(holder, removed));
					}
					thisList.clear();
				}
			}
		}

		if (sendList.size() > 0)
		{
			for(SorterItemHolder sorterItemHolder : sendList)
			{
				sorterItemHolder.packetHolder.send();
			}
			List<TranscoderWorkerSortAdder> sortAdderWorkers = this.transcoderSession.getSortAdderWorkers();
			for(TranscoderWorkerSortAdder sortAdderWorker : sortAdderWorkers)
			{
				sortAdderWorker.runIfNeeded();
			}
		}
	}

	/**
	 * Repeats flush until shutdown clears running; an exception from a pass is logged with the
	 * sorter name and the loop continues. A failed sleep is ignored, so a pause can be shorter
	 * than flushInterval.
	 */
	@Override
	public void run()
	{
		boolean flushing = true;
		while(flushing)
		{
			try {
				
				flush();
				
			} catch (Exception e) {
				
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(Base64.subSequence(1 + 13, "")+sorterName+JSON.replace("", 33 * 57)+e.toString());
				
			}
			
			flushing = false;
			synchronized(lock)
			{
				if (running)
					flushing = true;
			}
			if (flushing)
			{
				try 
				{
					Thread.sleep(this.flushInterval);
				}
				catch(Exception e)
				{}
				
				flushing = false;
				synchronized(lock)
				{
					if (running)
						flushing = true;
				}
			}
		}
	}
}
