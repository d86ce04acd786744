/*
 * Carries out a playlist seek on a worker thread. seek records the target and type and marks the
 * cursor as seeking, and run then asks the reader to seek there. While seekPending is set after a
 * seek, run repeats the seek with the newer location. Once done, it writes the outcome into the
 * shared cursor while holding the stream's lock, so a player synchronizing on the stream sees
 * every cursor change at once.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean finished = false;
    private long seekLocation;
	private boolean seekPending = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;

	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
    {
		this.stream = stream;
	    this.reader = reader;
	    this.cursor = cursor;
    }

    public void run()
    {
		// The target is copied under the lock so that later seek calls cannot change it partway
		// through a reader seek.
		long seekLocation = 0;
		synchronized(this)
		{
			running = true;
			seekLocation = this.seekLocation;
			seekPending = false;
		}

    	while(true)
    	{
    		long req = seekLocation;
    		long res = 0;
    		// Seek type 2 is passed to the reader as mode 1; every other type is passed as mode 3.
    		PlaylistSeekResult result = reader.seek(seekLocation, seekType == 2 ? 1 : 3);
    		if(result == null)
    		{
    			// With no seek result the reader is rewound to its start and 0 is reported as the
    			// reached timecode.
    			res = 0;
    			reader.rewind();
    			WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.subSequence(-47 - 17,""));
    		}
    		else
    		{
    			res = result.getResultTimecode();
    			WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(JSON.replace("",1128 / 221)+result.getResultTimecode());
    		}
    		
    		synchronized(this)
    		{
    			// A newer request replaces the one just finished and the loop seeks again; only
    			// the last request reaches the cursor.
    			if(seekPending)
    			{
    				seekLocation = this.seekLocation;
    				seekPending = false;
    				continue;
    			}

    			running = false;
    			finished = false;

    			// set cursor settings
    			synchronized (stream)
    			{
    				// Clearing the seeking flag, interrupting play and recording both requested
    				// and reached positions, along with the flags for absolute timecodes, start
    				// and buffer fill, prepares the player to resume from the new spot.
    				cursor.setSeeking(false);
    				cursor.setInterruptPlay();
    				cursor.setSeekType(seekType);
    				cursor.addSeekType(seekType);
    				cursor.setSeekReqLocation(req);
    				cursor.setSeekResLocation(res);
    				cursor.setSendAbsVideoTC(true);
    				cursor.setSendAbsBroadcastTC(true);
    				cursor.setSendAbsAudioTC(true);
    				cursor.setStartPlaying(true);
    				cursor.setFillBuffer(true);
    			}
    		}
    		return;
    	}
    }

	/**
	 * Marks the cursor as seeking at once, so it shows a seek in progress before run has started.
	 */
	public synchronized void seek(long seekLocation, int seekType)
	{
		this.cursor.setSeeking(true);
		this.seekLocation = seekLocation;
		this.seekType = seekType;
	}
}
