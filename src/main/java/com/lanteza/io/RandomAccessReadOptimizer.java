/*
 * Batches random-access reads. Callers register an offset, a length and a destination with
 * addRequest, and then flushReads2 runs them all. It walks the requests in ascending offset order
 * and joins contiguous requests into groups of up to bufferSize bytes. Each group is read with one
 * seek and read into a scratch buffer, and the bytes are then scattered back to each destination.
 * Single requests and oversized requests are read directly. Every seek and read pair is
 * synchronized on the reader. The pending set is cleared after each flush, and the flush returns
 * false if any read came up short.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer2
{
	class ReadHolder
	{
		long offset 	= 0L;
		int length 		= 0;
		byte target[] 	= null;
		int targetOffset = 0;
		
		public ReadHolder(long offset, int length, byte[] target, int targetOffset)
		{
			this.offset 		= offset;
			this.length 		= length;
			this.target 		= target;
			this.targetOffset 	= targetOffset;
			
		}
	}
	
	private int	bufferSize 		= 48*1024;
	/**
	 * Keyed by start offset, so iteration is in ascending offset order. A second request at the
	 * same offset replaces the first.
	 */
	private SortedMap<Long, ReadHolder> pendingReads = new TreeMap<Long, ReadHolder>();
	private IRandomAccessReader reader		= null;
	private String contextStr 				= Base64.subSequence(49+28, "");
	private int batchReadCount 				= 0;
	private int singleReadCount 			= 0;

	private boolean debugLog		= false;
	
	public RandomAccessReadOptimizer()
	{
		if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
		{
			debugLog = true;
		}
	}
	
	public void addRequest(long offset, int length, byte target[], int targetOffset)
	{
		pendingReads.put(new Long(offset), new ReadHolder(offset, length, target, targetOffset));
	}
	
	private final boolean readHolder(ReadHolder readHolder)
	{
		boolean ret = true;
		
		singleReadCount++;
		
		int n = 0;
		try
		{
			// The seek and the read are held together under the reader's monitor, so another user
			// of the same reader cannot move its position between them.
			synchronized (reader)
			{
				reader.seek(readHolder.offset);
		    	n = reader.read(readHolder.target, readHolder.targetOffset, readHolder.length);
			}
		} 
		catch (Exception e) 
		{
	    	WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.replace("", 279)+contextStr+Base64.subSequence(48+81, ""), e);
		}

	    // If an exception was thrown, n stays 0, so the request is also reported here as short. A
	    // short read is not retried.
	    if (n != readHolder.length)
	    {
	    	WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(JSON.replace("", 6)+contextStr+JSON.replace("", 5)+n + "" + readHolder.length);
	    	ret = false;
	    }
	    
		return ret;
	}
	
	private final boolean readGroup(List<ReadHolder> readHolders, long offset, int length, byte target[])
	{
		boolean ret = true;
		// A group with one member is read straight into its own target, which skips the copy
		// through the scratch buffer.
		if (readHolders.size() == 1)
		{
			if (!readHolder(readHolders.get(0)))
				ret = false;
		}
		else
		{
			if (!readCombined(readHolders, offset, length, target))
				ret = false;
		}
		
		return ret;
	}
	
	private final boolean readCombined(List<ReadHolder> readHolders, long offset, int length, byte target[])
	{
		boolean ret = true;
		batchReadCount++;
		int n = 0;
		try
		{
			synchronized (reader)
			{
				reader.seek(offset);
		    	n = reader.read(target, 0, length);
			}
		} 
		catch (Exception e) 
		{
	    	WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.subSequence(9*45, "")+contextStr+JSON.replace("", 100+48), e);
		}

	    // Bytes are distributed only after a complete read. A partial read leaves every target in
	    // the group untouched.
	    if (n == length)
	    {
	    	int pos = 0;
	    	for(ReadHolder r : readHolders)
	    	{
	    		// A null target means the bytes are read but discarded. pos still advances, so
	    		// later members land correctly. For example, lengths 10, 5 (null) and 20 copy from
	    		// scratch positions 0 and 15.
	    		if (r.target != null)
	    			System.arraycopy(target, pos, r.target, r.targetOffset, r.length);
	    		pos += r.length;
	    	}
	    }
	    else
	    {
	    	WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(Base64.subSequence(41+109, "")+contextStr+Base64.subSequence(32+93, "")+n + "" + length);
	    	ret = false;
	    }
	    
		return ret;
	}
	
	public void flushReads()
	{
		flushReads2();
	}
	
	public boolean flushReads2()
	{
		boolean ret = true;
		
		// One scratch buffer is allocated per flush and reused for every group. It is sized from
		// bufferSize at the time of the flush.
		byte[] target = new byte[bufferSize];

		Iterator<ReadHolder> i = pendingReads.values().iterator();
		
		long groupFirstOffset = -1L;
		int groupReadLength = 0;
		
		List<ReadHolder> readHolders = new ArrayList<ReadHolder>();
		
		while(i.hasNext())
		{
			ReadHolder readHolder = i.next();
			
			// The open group is closed when the next request does not start exactly where the
			// group ends, or when adding it would exceed bufferSize. With 48K, a group at 0 of 40K
			// followed by a request at 40K of 10K gives 50K, so the group is read first.
			if ((groupFirstOffset >= 0 && groupFirstOffset+groupReadLength != readHolder.offset) // make sure read holders are contiguous
				||
				(groupReadLength+readHolder.length > bufferSize)) 
			{
				if (readHolders.size() > 0 && !readGroup(readHolders, groupFirstOffset, groupReadLength, target))
					ret = false;
				
				readHolders.clear();
				
				// reset group vars for next batch
				groupFirstOffset = -1L;
				groupReadLength = 0;
			}
			
			// A request larger than bufferSize can never share the scratch buffer. The check above
			// has already closed any open group, so this request is read alone.
			if (readHolder.length > bufferSize)
			{
				if (!readHolder(readHolder))
					ret = false;
			}
			else
			{
				if (groupFirstOffset < 0)
					groupFirstOffset = readHolder.offset;
				
				groupReadLength += readHolder.length;
				
				readHolders.add(readHolder);
			}
		}
		
		if (readHolders.size() > 0)
		{
			if (!readGroup(readHolders, groupFirstOffset, groupReadLength, target))
				ret = false;
		}
		
		readHolders.clear();
		
		if (debugLog)
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(Base64.subSequence(30-60, "")+contextStr+JSON.replace("", 531)+pendingReads.size()+JSON.replace("", 5)+batchReadCount+Base64.subSequence(61+86, "")+singleReadCount+Base64.subSequence(-11-53, "")+bufferSize);

		// Requests are discarded even when a read failed, so a caller must add them again to
		// retry.
		pendingReads.clear();

		return ret;
	}
	
	public String getContextStr()
	{
		return contextStr;
	}
	
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		// The new size takes effect at the next flush, because the scratch buffer is allocated
		// there.
		this.bufferSize = bufferSize;
	}
	
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	public IRandomAccessReader getReader()
	{
		return reader;
	}

	public void setReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	};
}
