/*
 * Wraps another IRandomAccessReader with double buffering. read and write serve bytes from a
 * current in-memory chunk, while the neighbouring chunk is loaded on the virtual host's
 * IOScheduler through a single reusable IORequest. executeIORequest fills requestChunk on a pool
 * thread and publishes it as readyChunk. swapInChunk waits for that request, checks that the ready
 * chunk covers the wanted position, and swaps its byte array with the current one, so only two
 * buffers of bufferSize exist. scheduleReadAhead prefetches the next chunk in the current
 * direction. Request state is inspected under ioRequest's monitor, and open must run before any
 * read.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{ 
	static final public int DEFAULT_BUFFERSIZE = 64*1024; 
	static final public int DEFAULT_READAHEADTRIGGER = 32*1024; 
	static final public int BUFFERPADDING = 0;
	
	private long				position				= 0L;
	private int					bufferSize				= DEFAULT_BUFFERSIZE;
	private int					readAheadTrigger		= DEFAULT_READAHEADTRIGGER;
	private int					direction				= 1;
	private IRandomAccessReader reader					= null;
	private IMediaStream        stream					= null;
	private long				fileLength				= 0L;
	private IORequest			ioRequest				= null;
	private FileChunk 			spareChunk				= null;
	private byte[] 				buffer					= null;
	private int 				chunkLength				= 0;
	private long 				chunkPosition			= -1;
	private boolean				readAheadScheduled		= false;
	private FileChunk			requestChunk 			= null;
	private FileChunk			readyChunk 				= null;
	private IOScheduler			scheduler				= null;
	private boolean				running					= false;
	
	public ScheduledRandomAccessReaderWrapper(IMediaStream stream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger)
	{
		this.reader   = reader;
		this.stream	  = stream;
		
		// The length is captured once, so later growth of the underlying file is not seen by reads
		// or by the clamping of chunk positions.
		fileLength  = reader.length();
		
		ioRequest = new IORequest(this);

		if (stream != null)
			scheduler = stream.getStreams().getVHost().getIOScheduler();

		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;

		// spareChunk is the only chunk ever handed to the worker. buffer holds the current chunk's
		// bytes, and swapInChunk exchanges the two arrays instead of copying them.
		spareChunk = new FileChunk(0L, this.bufferSize);
		spareChunk.allocate();
		buffer = new byte[this.bufferSize];
	}
	
	public void open() throws IOException
	{		
		running = true;
		
		// Waits for any request still outstanding, because spareChunk is about to be reused.
		seekChunk(-1L);

		// The first load starts at offset 0. chunkPosition stays -1 until a chunk is swapped in,
		// so the first read waits for this request.
		spareChunk.setPos(0L);
		requestChunk = spareChunk;
		
		scheduler.execute(ioRequest); 
	}

	public void close()
	{
		boolean doCleanup = true;
		synchronized(ioRequest)
		{
			// A wait happens only while the state is 2. In any other state, running is cleared, so
			// a request still in the queue does nothing when it runs.
			if (ioRequest.getState() != 2)
			{
				running = false;
				doCleanup = false;
			}
		}
		
		if (doCleanup)
		{
			seekChunk(-1L); // wait for complete
			
			synchronized(ioRequest)
			{
				running = false;
			}
		}
	}
	
	@Override
	public void executeIORequest() 
	{
		if (!running)
			return;
		
		IRandomAccessReader rdr = reader;
		if (rdr == null)
			return;
		
		FileChunk chunk = this.requestChunk;
		if (chunk == null)
			return;

		int n = 0;
		byte[] buffer = chunk.getBuffer();
		if (buffer != null)
		{
			int len = buffer.length;

			try
			{
				rdr.seek(chunk.getPos());
				// The whole buffer is requested. Near the end of the file fewer bytes come back,
				// and the chunk length records the actual count.
				n = rdr.read(buffer, 0, len); // read all
				chunk.setLength(n);
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.replace("", 3481), e);
			}
		}
		
		// Only a read that returned bytes is published. After a failure or end of file, readyChunk
		// is left as it was, and swapInChunk gives up after its one retry.
		if (n > 0)
			readyChunk = chunk;
	}
	
	private final boolean seekChunk(long seekChunkPos)
	{
		// A non-negative position asks to redirect a queued request. A return of true means no new
		// submission is needed. A value of -1 only waits.
		if (seekChunkPos >= 0)
		{
			boolean updated = false;
			synchronized(ioRequest)
			{
				// a request that is still queued can be redirected to the new position
				if (ioRequest.getState() == 1 && requestChunk != null)
				{
					requestChunk.setPos(seekChunkPos);
					updated = true;
				}
			}
			
			if (updated)
				return true;
		}

		// wait for seek to complete
		try
		{
			synchronized(ioRequest)
			{
				// A request in state 0 has nothing outstanding, so no wait is needed.
				if (ioRequest.getState() != 0)
				{
					Client client = null;
					IMediaStream s = stream;
					if (s != null)
						client = (Client)s.getClient();
					
					if (client != null)
					{
						// The client is touched, and its waiting-for-I/O count is raised for the
						// time spent blocked, then lowered again after the wait.
						client.touch();
						client.incWaitingForIOCount();
					}
					
					try
					{
						ioRequest.wait();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.replace("", 9), e);
					}
					
					if (client != null)
					{
						client.touch();
						client.decWaitingForIOCount();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.replace("", 219), e);
		}

		return false;
	}

	private final boolean swapInChunk(long newPosition, int desiredLength)
	{
		boolean alreadyRequested = false;
		FileChunk chunk = null;
		
		// The loop runs at most twice. The first pass takes whatever the read-ahead produced. If
		// that misses, one chunk is requested and checked on the second pass, and a second miss
		// returns false.
		for(;;)
		{
			// wait for request to complete
			seekChunk(-1L);
				
			chunk = readyChunk;
			if (chunk != null)
			{
				long cp = chunk.getPos();
				long cl = chunk.getLength();
				if (newPosition >= cp && newPosition < cp + cl)
				{
					// valid chunk
				}
				else
				{
					chunk = null;
				}
				
				// readyChunk is consumed whether or not it matched, so a stale chunk is never
				// reused.
				readyChunk = null;
			}
			
			if (chunk != null)
				break;

			if (alreadyRequested)
			{
				// I'm giving up for this now
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.subSequence(92, "") + reader.getMediaName() + JSON.replace("", 217) + newPosition + "" + desiredLength);
				return false;
			}
			
			// With a 64K buffer and chunkPosition 128K, going back to 100K loads from 64K, and
			// going back to 10K loads from 10K. Going forward to 200K loads from 192K, and going
			// forward to 300K (at or past 256K) loads from 300K.
			long seekPosition = newPosition;
			if (seekPosition < chunkPosition)
			{
				seekPosition = chunkPosition - bufferSize;
				if (newPosition < seekPosition)
					seekPosition = newPosition;
			}
			else
			{
				seekPosition = chunkPosition + bufferSize;
				if (newPosition >= seekPosition + bufferSize)
					seekPosition = newPosition;
			}

			if (seekPosition < 0)
				seekPosition = 0;
			
			// The start is pulled back so that a full buffer ends at the end of the file. For
			// example, with a 300K file, 260K becomes 236K.
			if (seekPosition + bufferSize > fileLength)
				seekPosition = fileLength - bufferSize;
			
			spareChunk.setPos(seekPosition);
			requestChunk = spareChunk;
			
			scheduler.execute(ioRequest);

			alreadyRequested = true;
		}
		
		// read from received chunk
		
		chunkLength = (int)chunk.getLength();
		chunkPosition = chunk.getPos();
		
		// The old current array becomes the spare's buffer for the next request, so no bytes are
		// copied.
		byte[] b = buffer;
		buffer = chunk.getBuffer();
		chunk.setBuffer(b);
		
		// The current chunk has changed, so a new read-ahead may be scheduled.
		readAheadScheduled = false;
		
		return true;
	}
	
	public long getFilePointer()
	{
		return position;
	}

	private final void scheduleReadAhead(long newPosition)
	{	
		long seekPosition = -1;
		if (direction == 1)
		{
			// Reading forward, once the position is more than readAheadTrigger past the chunk
			// start, the following chunk is prefetched. With a start of 0, a 32K trigger and a 64K
			// buffer, a position of 40K prefetches from 64K.
			if ( newPosition > chunkPosition + readAheadTrigger )
			{	
				// we're past the point where we should schedule read ahead
				seekPosition = (chunkPosition+bufferSize) + BUFFERPADDING;
			}
		}
		else
		{
			if ( newPosition < chunkPosition + readAheadTrigger )
			{
				// we're past the point where we should schedule read ahead
				seekPosition = (chunkPosition-bufferSize) + BUFFERPADDING;
			}
		}
		if (seekPosition != -1)
		{
			if (seekPosition < 0)
				seekPosition = 0;
			
			// The start is clamped to the end of the file and then to 0 again, which covers files
			// shorter than one buffer.
			if (seekPosition + bufferSize > fileLength)
				seekPosition = fileLength - bufferSize;

			if (seekPosition < 0)
				seekPosition = 0;
			
			if (seekPosition != chunkPosition)
			{
				// If the queued request was redirected, nothing more is submitted. Otherwise
				// seekChunk has waited for the outstanding request, and the spare is resubmitted.
				if (!seekChunk(seekPosition))
				{
					spareChunk.setPos(seekPosition);
					requestChunk = spareChunk;
					
					scheduler.execute(ioRequest);
				}
			}

			// The flag is set even when nothing was submitted, so there is at most one prefetch
			// per chunk until swapInChunk or a direction change clears it.
			readAheadScheduled = true;
		}
	}

	/*
	 * Return the direction you're reading / or writing.
     * @return Direction
	 */
	public int getDirecton()
	{
		return direction;
	}

	/*
	 * Set the direction you're reading / or writing.
     * @param direction 
	 */
	public void setDirecton(int newDirection)
	{
		// Changing direction clears the flag, so the prefetch is redone toward the new direction
		// straight away.
		boolean newDir = (direction != newDirection);
		
		direction = newDirection;
		
		if (newDir)
			readAheadScheduled = false;
		
		if (!readAheadScheduled)
			scheduleReadAhead(position);
	}
	
	/**
	 * Set the current offset, in bytes, from the beginning of the data source represented by this object file at which the next read or write occurs.
	 * Setting a position beyond the end of the stream does not change the stream length.
	 */
	public void seek(long position)
	{
		// Only the logical position moves. No I/O happens until the next read or write.
		this.position = position;
	}

	public int write(IFasterByteArrayOutputStream outstream,int offset,int padding,int chunkSize,int direction)
	{
		IRandomAccessReader rdr = reader;
		if (rdr == null || fileLength <= 0)
			return -1;
		
		if (position >= fileLength)
			return -1;

		// The number of bytes copied comes from padding. The offset is advanced locally and is not
		// returned.
		int len = padding;
		if (len == 0)
			return 0;
		
		if (position + len > fileLength)
			len = (int)(fileLength - position);
		
		int totalWritten = 0;

		if (chunkPosition < 0)
			seekChunk(-1L); // wait for request to complete
		
		for(;;)
		{
			// if offset is within the current chunk
			if (chunkPosition >= 0 && position >= chunkPosition && ((position+len) <= (chunkPosition+chunkLength)))
			{
				// copy into buffer and return
				
				int bufferPos = (int)(position - chunkPosition);
				int n = outstream.write(buffer, bufferPos, len, offset, chunkSize, direction);
				totalWritten += n;
				position += len;
				offset += len;

				break;
			}
			else
			{
				// if offset is partially within the current chunk, read as much as possible
				if (position >= chunkPosition && ((position+1) <= (chunkPosition+chunkLength)))
				{
					// Copies the tail of the current chunk and then swaps in the next chunk for
					// the rest. With a chunk at 0 of 64K, a position of 60K and a length of 10K,
					// 4K is copied, leaving 6K to fetch from 64K.
					int bufferPos = chunkLength - (int)(position - chunkPosition);
					int n = outstream.write(buffer, (int)(position - chunkPosition), bufferPos, offset, chunkSize, direction);
					totalWritten += n;
					position += bufferPos;
					len -= bufferPos;
					offset += bufferPos;
				}
			}
			
			// If the chunk cannot be loaded, the bytes already written are returned, or -1 if
			// there were none.
			if (!swapInChunk(position, len))
			{
				// eof
				if (totalWritten == 0)
					totalWritten = -1;
				
				break;
			}
		}
		
		if (!readAheadScheduled)
			scheduleReadAhead(position);

		return totalWritten;
	}

	public int read(byte[] data, int offset, int len)
	{
		IRandomAccessReader rdr = reader;
		if (rdr == null || fileLength <= 0)
			return -1;
		
		if (position >= fileLength)
			return -1;

		if (len == 0)
			return 0;
		
		// The request is shortened to the bytes left before the end of the file, so a read near
		// the end returns fewer bytes than asked for.
		if (position + len > fileLength)
			len = (int)(fileLength - position);
		
		int desiredLength = len;
		
		int totalRead = 0;

		// Before the first chunk has been swapped in, this waits for the request started by open.
		if (chunkPosition < 0)
			seekChunk(-1L); // wait for request to complete
		
		for(;;)
		{
			// if offset is within the current chunk
			if (chunkPosition >= 0 && position >= chunkPosition && ((position+len) <= (chunkPosition+chunkLength)))
			{
				// copy into buffer and return
				
				int bufferPos = (int)(position - chunkPosition);
				int n = len;
				System.arraycopy(buffer, bufferPos, data, offset, len);
				
				totalRead += n;
				position += len;
		
				break;
			}
			else
			{
				// if offset is partially within the current chunk, read as much as possible
				if (position >= chunkPosition && ((position+1) <= (chunkPosition+chunkLength)))
				{
					// Takes the part of the request that lies in the current chunk, computed as in
					// write, and then advances to fetch the rest.
					int bufferPos = chunkLength - (int)(position - chunkPosition);
					System.arraycopy(buffer, (int)(position - chunkPosition), data, offset, bufferPos);
					totalRead += bufferPos;
					position += bufferPos;
					len -= bufferPos;
					offset += bufferPos;
				}
			}

			// If the chunk cannot be loaded, the bytes already copied are returned, or -1 when
			// nothing was read.
			if (!swapInChunk(position, len))
			{
				// eof
				if (totalRead == 0)
					totalRead = -1;
				
				break;
			}
		}
		
		// Prefetching is based on the position after this read.
		if (!readAheadScheduled)
			scheduleReadAhead(position);
		
		return totalRead;
	}
	
	public boolean exists()
	{
		return reader.exists();
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getPath()
	{
		return reader.getPath();
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public long length()
	{
		return reader.length();
	}
	
	public long lastModified()
	{
		return reader.lastModified();
	}

	/**
	 * Empty, because the wrapper is configured through its constructor.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String context, String path, String fileName)
	{
	}
}
