/*
 * Builds one read-ahead batch in a fixed order: callers add packets with addPacket, run merges
 * them and reads the file, waitForComplete blocks until run has finished, and getReadAheadPacket
 * then hands out packets that point into the shared buffer. Packets are kept per kind in arrays
 * indexed by sample minus that kind's first sample, so a lookup is one subtraction. clear resets
 * counts, stream, trigger and cursor but keeps the packet arrays and the buffer for reuse.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/*
 * Collects audio, video and data packets for a read-ahead, orders them by
 * file offset and reads contiguous runs of the file into one shared buffer.
 */
public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Starting length of each per-kind packet array, and the step by which it grows.
	 */
	public static final int BLOCKSIZE = 100;
	
	/**
	 * Slot index is sample minus the kind's first sample; lookups treat slots 0 to count-1 as
	 * filled, which matches the stored packets only when samples arrive one after another from the
	 * first.
	 */
	H264ReadAheadPacket[] audioPackets = null;
	long audioFirstSample = 0;
	int audioCount = 0;
	H264ReadAheadPacket[] videoPackets = null;
	long videoFirstSample = 0;
	int videoCount = 0;
	H264ReadAheadPacket[] dataPackets = null;
	long dataFirstSample = 0;
	int dataCount = 0;
	
	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	/**
	 * Buffer offset from which run marks packets as isAfterTrigger.
	 */
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	/**
	 * The packet arrays and buffer stay allocated, so a reused request keeps its buffer when the
	 * next batch fits; old slots are overwritten as new samples are added.
	 */
	public void clear()
	{
		audioFirstSample = 0;
		audioCount = 0;
		videoFirstSample = 0;
		videoCount = 0;
		dataFirstSample = 0;
		dataCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}
	
	/**
	 * Type 8 goes to audio, 9 to video and any other value to data. The first packet of a kind
	 * fixes its base sample; for example with base 40, sample 140 maps to slot 100, which grows
	 * the array once from 100 to 200 slots.
	 */
	public void addPacket(int type, long sample, long foffset, long size, long desc)
	{
		H264ReadAheadPacket pkt = new H264ReadAheadPacket(type, sample, foffset, size, desc);
		if (type == 8) // audio
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (audioCount == 0)
				audioFirstSample = sample;
			int pos = (int)(sample - audioFirstSample);
			if (pos >= audioPackets.length)
			{
				H264ReadAheadPacket[] targetArray = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, targetArray, 0, audioPackets.length);
				audioPackets = targetArray;
			}
			audioPackets[pos] = pkt;
			audioCount++;
		}
		else if (type == 9) // video
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (videoCount == 0)
				videoFirstSample = sample;
			int pos = (int)(sample - videoFirstSample);
			if (pos >= videoPackets.length)
			{
				H264ReadAheadPacket[] targetArray = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, targetArray, 0, videoPackets.length);
				videoPackets = targetArray;
			}
			videoPackets[pos] = pkt;
			videoCount++;
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (dataCount == 0)
				dataFirstSample = sample;
			int pos = (int)(sample - dataFirstSample);
			if (pos >= dataPackets.length)
			{
				H264ReadAheadPacket[] targetArray = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, targetArray, 0, dataPackets.length);
				dataPackets = targetArray;
			}
			dataPackets[pos] = pkt;
			dataCount++;
		}
	}
	
	public void setReadAheadTrigger(long offset)
	{
		readAheadTrigger = offset;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * Returns null when the sample lies outside the range added for its kind. For a data packet
	 * with a converter set, converted bytes go into a clone at offset 0, so the stored packet
	 * keeps its original bytes and every call converts again.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int type, long sample) 
	{
		if (type == 8) // audio
		{
			int index = (int)(sample - audioFirstSample);
			if (index >= 0 && index < audioCount)
				return audioPackets[index];
		}
		else if (type == 9) // video
		{
			int index = (int)(sample - videoFirstSample);
			if (index >= 0 && index < videoCount)
				return videoPackets[index];
		}
		else
		{
			int index = (int)(sample - dataFirstSample);
			if (index >= 0 && index < dataCount)
			{
				H264ReadAheadPacket pkt = dataPackets[index];
				if (dataDataToAMFHandler != null)
				{
					byte[] dataBuffer = dataDataToAMFHandler.dataDataToAMF(sample, dataTrack, dataPackets[index].getBuffer(), dataPackets[index].getBufferOffet(), (int)dataPackets[index].getSize());
					if (dataBuffer != null)
					{
						pkt = pkt.clone();
						pkt.buffer = dataBuffer;
						pkt.boffset = 0;
						pkt.size = dataBuffer.length;
					}
				}
				return pkt;
			}
		}
		return null;
	}

	/**
	 * The unlocked check lets callers return at once after run is done; otherwise it waits on this
	 * object's monitor, which run holds for its whole body and notifies at its end. If the wait is
	 * interrupted, the error is logged and the method returns even if run has not finished.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		synchronized(this)
		{
			if (!complete)
			{
				try
				{
					wait();
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
					logger.error(Base64.subSequence(209, ""), e);
				}
			}
		}
	}

	/**
	 * Works in two passes while holding this object's lock: a three-way merge that orders all
	 * packets by file offset, then a pass that gives each packet its buffer offset and reads each
	 * run of touching packets with one seek and one read.
	 */
	public void run()
	{
		synchronized(this)
		{
			int packetCount = audioCount + videoCount + dataCount;
			H264ReadAheadPacket[] packets = new H264ReadAheadPacket[packetCount];
			int audioPos = 0;
			int videoPos = 0;
			int dataPos = 0;
			long totalSize = 0;
			int i = 0;
			// Each step takes the head with the lowest file offset; an exhausted kind counts as
			// Long.MAX_VALUE, and ties go to audio, then video, then data. The result is in file
			// order only if each kind's packets were added in ascending offset order.
			while (i < packets.length)
			{
				long audioOffset = Long.MAX_VALUE;
				if (audioPos < audioCount)
					audioOffset = audioPackets[audioPos].foffset;
				long videoOffset = Long.MAX_VALUE;
				if (videoPos < videoCount)
					videoOffset = videoPackets[videoPos].foffset;
				long dataOffset = Long.MAX_VALUE;
				if (dataPos < dataCount)
					dataOffset = dataPackets[dataPos].foffset;
				if (audioOffset <= videoOffset && audioOffset <= dataOffset)
					packets[i] = audioPackets[audioPos++];
				else if (videoOffset <= audioOffset && videoOffset <= dataOffset)
					packets[i] = videoPackets[videoPos++];
				else
					packets[i] = dataPackets[dataPos++];
				totalSize += packets[i].size;
				i++;
			}

			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			// The old buffer is kept when it is already large enough, so it may be longer than
			// totalSize.
			if (buffer == null)
				buffer = new byte[(int)totalSize];
			if (buffer.length < totalSize)
				buffer = new byte[(int)totalSize];
			
			int bo = 0;
			
			// The run of file bytes to be read by one call: where it starts in the file, how many
			// bytes it holds, and where they go in the buffer.
			class LastBlock {
				public long fileOffset = -1;
				public long size = 0;
				public int bufferOffset = 0;
				public int type = 0;
				public long sample = -1;
				public String toString()
				{
					return String.format(Base64.subSequence(6, ""), sample, type, size, fileOffset, bufferOffset);
				}
			}
			
			LastBlock lastBlock = null;
			// Example: packets at file offsets 1000 (200 bytes), 1200 (300 bytes) and 2000 (100
			// bytes) form a 500-byte run at 1000 read into buffer offset 0, then a 100-byte run at
			// 2000 read into offset 500; the packets get boffsets 0, 200 and 500.
			for(i=0; i<packets.length; i++)
			{
				H264ReadAheadPacket packet = packets[i];
				// A packet with a negative file offset gets no buffer slot and moves neither bo
				// nor the current run.
				if (packet.foffset < 0)
						continue;
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.fileOffset = packet.foffset;
					lastBlock.size = packet.size;
					lastBlock.bufferOffset = 0;
					lastBlock.type = packet.type;
					lastBlock.sample = packet.sample;
				}
				else if (packet.foffset == (lastBlock.fileOffset + lastBlock.size))
					lastBlock.size += packet.size;
				else
				{
					// Reached when this packet does not start where the run ends; the finished run
					// is read now, with the stream's lock held so the seek and read stay paired.
					try
					{
						synchronized(fileStream)
						{
							fileStream.seek(lastBlock.fileOffset);
							fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.size);
						}
					}
					catch (Exception e)
					{
						logger.error(Base64.subSequence(1037, ""),e);
					}
					// The new run starts right after the previous one in the buffer, which equals
					// bo here because both advance by the same packet sizes.
					lastBlock.fileOffset = packet.foffset;
					lastBlock.bufferOffset += lastBlock.size;
					lastBlock.size = packet.size;
				}
				try
				{
					packet.boffset = bo;
					// Compares the packet's buffer offset, not its file offset, with
					// readAheadTrigger.
					packet.isAfterTrigger = bo >= readAheadTrigger;
					packet.buffer = buffer; 
					bo += packet.size;
				}
				catch(Exception e)
				{
					logger.error(Base64.subSequence(87, ""), e);
				}
			}
			// The last run is never closed inside the loop, so it is read here; lastBlock is still
			// null only when no packet had a non-negative offset.
			if (lastBlock != null)
			{
				try
				{
					fileStream.seek(lastBlock.fileOffset);
					fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.size);
				}
				catch (Exception e)
				{
					logger.error(JSON.replace("", 5), e);
				}
			}
			// Set while the lock is still held, so a waiter that wakes, or arrives later, sees it;
			// notify wakes a single waiter.
			complete = true;
			try
			{
				notify();
			}
			catch(Exception e)
			{
				logger.error(Base64.subSequence(-24, ""), e);
			}
		}
	}

	public QTAtomtrak getDataTrack() 
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack) 
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler() 
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler) 
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}
