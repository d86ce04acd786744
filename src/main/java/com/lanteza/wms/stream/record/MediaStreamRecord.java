/*
 * Records a published stream by handing its audio, video and data chunks to a RecordReceiver that
 * is created once in the constructor. Each add call snapshots that track's timecode and size under
 * the inherited lock, then passes them to the receiver with the chunk. Length and size come from
 * the superclass while playing and from the receiver otherwise. Trim, play, resetNoLookup and
 * reset are no-ops here, so publish resets through super.reset().
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
    
	private RecordReceiver receiver = null;
	
	public MediaStreamRecord()
	{
	    super();
	    receiver = new RecordReceiver(this);
	}
	
	public void init(MediaStreamMap streamMap, int streamIndex, WMSProperties props)
	{
		super.init(streamMap, streamIndex, props);
		
		// Both flags come from the stream properties and default to false; they are set on the
		// receiver before receiver.init() so that init already sees them.
		boolean versionFile = getProperties().getPropertyBoolean(JSON.replace("", 87+7), false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(Base64.subSequence(12+63, ""), false);
		receiver.setVersionFile(versionFile);
		receiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		
		receiver.init();
	}

	public void resetRecord()
	{
		receiver.resetRecord();
	}

	public void addVideoData(byte[] videoData, int offset, int length)
	{

		int size = 0;
		long timecode = 0;
		
		// Timecode and size are copied together under the shared lock so the receiver gets a
		// matched pair, and the receiver call runs outside the lock.
		synchronized(lock)
		{
			timecode = videoTC;
			size = videoSize;
		}
		
		receiver.addVideoData(videoData, offset, length, size, timecode);
	}

	public void addDataData(byte[] data, int offset, int length)
	{
		
        int size = 0;
        long timecode = 0;

        synchronized(lock)
        {
            timecode = dataTC;
            size = dataSize;
        }
        
		receiver.addDataData( data, offset, length, size, timecode);
	}

	public void addAudioData(byte[] audioData, int offset, int length)
	{
		
        int size = 0;
        long timecode = 0;

        synchronized(lock)
        {
            timecode = audioTC;
            size = audioSize;
        }		
		
		receiver.addAudioData( audioData, offset, length, size, timecode);
	}

	public int getAudioMissing()
	{
		int ts = 0;
		// The receiver works out the missing count from the size of the track's current packet,
		// read here under the lock.
		synchronized(lock)
		{
			ts = audioSize;
		}
		return receiver.getAudioMissing(ts);
	}

	public int getVideoMissing()
	{
		int ts = 0;
		synchronized(lock)
		{
			ts = videoSize;
		}
		return receiver.getVideoMissing( ts);
	}

	public int getDataMissing()
	{
		int ts = 0;
		synchronized(lock)
		{
			ts = dataSize;
		}
		return receiver.getDataMissing(ts);
	}
	
	public void publish()
	{
		receiver.publish();
		// This class overrides reset() as a no-op, so the superclass reset is called directly once
		// the receiver has published.
		super.reset();
	}
	
	
	public void trim()
	{
	}

	public boolean play()
	{
		return false;
	}

	public void resetNoLookup()
	{
	}

	public void reset()
	{
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values only matter when the stream is not playing.
		if (!isPlay())
			receiver.updateLoggingValues();
	}

	public double length()
	{
		double length = 0;
		// A playing stream reports the inherited length; a publishing one reports what the
		// receiver has recorded.
		if (isPlay())
			length =  super.length();
		else 
			length = receiver.length();
		return length;
	}
	
	public long size()
	{
		long size = 0;
		if (isPlay())
			size =  super.size();
		else 
			size = receiver.size();
		return size;
	}
	
	public void startPublishing()
	{
		receiver.startPublishing();
	}
	
	public void stopPublishing()
	{
		receiver.stopPublishing();
	}
	
	public void setVersionFile(boolean versionFile)
	{
		receiver.setVersionFile(versionFile);
	}
	
	public void startAudioPacket()
	{
		receiver.startAudioPacket();
	}
	
	public void startVideoPacket()
	{
		receiver.startVideoPacket();
	}
	
	public void startDataPacket()
	{
		receiver.startDataPacket();
	}
	
	public int getPublishVideoCodecId()
	{
		return receiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return receiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		receiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		receiver.setAudioCodecId(audioCodecId);
	}

}
