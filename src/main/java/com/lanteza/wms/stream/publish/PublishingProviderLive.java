/*
 * Relays a live stream from the same application instance to a Publisher by polling that stream's
 * play-packet buffer on each play() call and forwarding only packets whose sequence number is
 * newer than lastSeq. The constructor records the newest buffered sequence and timecode, so output
 * starts at the live edge unless play() rewinds to an earlier video key frame on its first pass.
 * sendPacket rebases every timecode to lastTimecode plus timeOffset. It sends stream metadata
 * once, the audio codec config once before the first audio packet, and the video codec config once
 * before the first video packet. play() returns false once duration has elapsed, or when the
 * source stream is gone and stopIfStreamMissing is set.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode after it is rebased on lastTimecode.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean needsInit = true;

	/**
	 * Sequence number of the last packet forwarded; play() treats any newer sequence at the buffer
	 * tail as unsent data.
	 */
	private long lastSeq = -1;
	/**
	 * Base timecode mapped to output time timeOffset; sendPacket drops packets older than it, and
	 * it changes only at start-up.
	 */
	private long lastTimecode = -1;
	private long realTimeStartTime = -1;
	/**
	 * While true, video packets that are not key frames are skipped so the receiver starts
	 * decoding on a key frame; audio and data still pass.
	 */
	private boolean waitForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	private long duration = 0;
	private boolean playing = true;
	private long startTime = -1;
	private boolean metadataPending = true;

	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Milliseconds of buffered video that play() scans back through when looking for a start key
	 * frame.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Span from the chosen start key frame to the newest video packet; play() later holds back
	 * about this much of the buffer tail.
	 */
	private long keyFrameLeadTime = 0;
	private boolean stopIfStreamMissing = true;
	
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;

		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		// With no stream or an empty buffer, lastSeq and lastTimecode stay -1 and debugEnabled
		// stays false.
		if (stream == null)
			return;

		List<AMFPacket> bufferList = stream.getPlayPackets();
		if (bufferList.size() == 0)
			return;

		AMFPacket lastPacket = bufferList.get(bufferList.size() - 1);
		lastSeq = lastPacket.getSeq();
		lastTimecode = lastPacket.getAbsTimecode();

    	debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}
	
	@Override
	public void close()
	{
	}
	
	@Override
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();

		long curTime = System.currentTimeMillis();
		// Captured on the first call, so duration is measured from the first play() rather than
		// from construction.
		if (startTime < 0)
			startTime = curTime;
		
		// A duration of 0 or less means no time limit.
		if (duration > 0 && (curTime-startTime) >= duration)
		{
			playing = false;
			return playing;
		}
		
		IMediaStream stream = streams.getStream(this.streamName);
		if (stream == null)
		{
			if(stopIfStreamMissing)
				playing = false;
			return playing;
		}
		
		List<AMFPacket> bufferList = stream.getPlayPackets();

		// An empty buffer is not an end condition; the next call tries again.
		if (bufferList.size() <= 0)
			return playing;

		if (realTimeStartTime < 0)
			realTimeStartTime = curTime;

		if (needsInit)
		{ 
			AMFPacket lastPacket = bufferList.get(bufferList.size() - 1);
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			
			// Walks backward over video packets, summing the gaps between them, until a key frame
			// is found or the sum reaches startOnPreviousBufferTime. Negative gaps count as 0 and
			// gaps over 1500 ms count as 33, so a timecode jump cannot exhaust the window. At 33
			// ms per frame, the default 4100 ms covers about 124 frames.
			if(startOnPreviousKeyFrame)
			{
				long lastTimecode = -1;
				long bufferTotal = 0;
				
				int k=bufferList.size()-1;
				for(;k>=0;k--)
				{
					AMFPacket packet = bufferList.get(k);
					if(packet == null)
						continue;
					
					// 9 = video packet
					if(packet.getType() != 9)
						continue;
					
					long tc = packet.getAbsTimecode();
					if(lastTimecode>=0)
					{
						long timeDiff = lastTimecode - tc;
						if(timeDiff < 0)
							timeDiff = 0;
						if(timeDiff>1500)
							timeDiff = 33;
						bufferTotal+=timeDiff;
						lastTimecode = tc;
						
						if(bufferTotal >= startOnPreviousBufferTime)
							break;
					}
					else
						lastTimecode = tc;
					
					// A key frame inside the window becomes the start packet, and lastKeyFrame is
					// cleared so the stream's stored key frame is not sent as well.
					if(FLVUtils.isVideoKeyFrame(packet))
					{
						lastPacket = packet;
						lastKeyFrame = null;
						
						long kfTC = packet.getAbsTimecode();
						long kfTCTotal = kfTC;
						lastTimecode = kfTC;
						// Sums forward from the key frame to the newest video packet using the
						// same gap rules. With the key frame at 10000 and later frames at 10033
						// and 10066, keyFrameLeadTime becomes 66.
						for(int m=k+1;m<bufferList.size();m++)
						{
							AMFPacket p = bufferList.get(m);
							if(p==null || p.getType() != 9)
								continue;
							
							tc = p.getAbsTimecode();
							long timeDiff = tc - lastTimecode;
							if (timeDiff < 0)
								timeDiff = 0;
							if (timeDiff > 1500)
								timeDiff = 33;
							kfTCTotal += timeDiff;
							lastTimecode = tc;
						}
						
						keyFrameLeadTime = kfTCTotal - kfTC;
						break;
					}
				}
				
			}
			
			if (lastPacket != null)
			{
				this.lastSeq = lastPacket.getSeq()-1;		// make the start packet differ from lastSeq so it gets sent
				this.lastTimecode = lastPacket.getAbsTimecode();
			}
			// Reached when there is no rewind, or when no key frame was found in the window. An
			// empty audio packet and the stream's last key frame are both stamped at lastTimecode,
			// so they go out at output time timeOffset.
			if (lastKeyFrame != null)
			{
				sendPacket(stream, publisher, null, this.lastTimecode);
				sendPacket(stream, publisher, lastKeyFrame, this.lastTimecode);
			}
			needsInit = false;
		}
		
		AMFPacket lastPacket = bufferList.get(bufferList.size() - 1);
		if (lastPacket.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.subSequence(5 + 39, "") + bufferList.size() + "" + lastPacket.getSeq() + "" + lastSeq);

			// The newest deltaSeq packets are taken as unsent. With 100 buffered, newest sequence
			// 500 and lastSeq 490, startPos is 90. If deltaSeq exceeds the buffer size, packets
			// were missed, so sending restarts at 0 and waits for a key frame.
			long deltaSeq = lastPacket.getSeq() - lastSeq;
			
			int startPos = (int)(bufferList.size()-deltaSeq);
			if(startPos < 0)
			{
				waitForKeyFrame = true;
				startPos = 0;
			}
			
			int endPos = bufferList.size();
			// Moves endPos back to just after the oldest video packet lying less than
			// keyFrameLeadTime-1 ms before the newest one. The delay created by the rewind is
			// therefore kept, and held packets go out on a later call because lastSeq stops at the
			// last one sent.
			if(keyFrameLeadTime>0)
			{
				long lastTimecode = -1;
				long bufferTotal = 0;
				for(int k=bufferList.size()-1;k>=0;k--)
				{
					AMFPacket packet = bufferList.get(k);
					if(packet == null)
						continue;
					
					if(packet.getType() != 9)
						continue;
					
					long tc = packet.getAbsTimecode();
					if(lastTimecode>=0)
					{
						long timeDiff = lastTimecode - tc;
						if(timeDiff < 0)
							timeDiff = 0;
						if(timeDiff>1500)
							timeDiff = 33;
						bufferTotal+=timeDiff;

						if(bufferTotal >= keyFrameLeadTime - 1)
							break;

						endPos = k+1;
					}

					lastTimecode = tc;
				}
			}			

			for (int i = startPos; i < endPos; i++)
			{
				AMFPacket packet = bufferList.get(i);
				if (waitForKeyFrame && packet.getType()==9)
				{
					if(!FLVUtils.isVideoKeyFrame(packet))
						continue;
					waitForKeyFrame = false;
				}
				sendPacket(stream, publisher, packet, -1);
				// Skipped non-key video frames do not advance lastSeq.
				lastSeq = packet.getSeq();
			}

		}

		return playing;
	}
	
	/**
	 * A negative absTimecode means the packet's own timecode is used. Otherwise the given value
	 * overrides it, which start-up uses to stamp packets at lastTimecode. With lastTimecode 50000,
	 * a packet at 50100 and timeOffset 2000, the output timecode is 2100.
	 */
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long absTimecode)
	{
		long packetTimecode = absTimecode < 0 ? packet.getAbsTimecode() : absTimecode;
		
		long diff = packetTimecode - lastTimecode;
		if (diff < 0)
			return;
		long timecode = diff + timeOffset;


		// Handled on the first packet that passes the age check. The flag is cleared even when
		// sendOnMetadata is off or sending fails, so metadata is never retried.
		if(metadataPending)
		{
			if(sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if(metaDataProvider!=null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataPackets, absTimecode);
						Iterator<AMFPacket> iterator = metaDataPackets.iterator();
						while(iterator.hasNext())
						{
							AMFPacket p = iterator.next();
				 			if(p==null || p.getSize()<=0)
				 				continue;
				 			byte bytes[] = p.getData();
				 			if(bytes==null)
					 			continue;
				 			
				 	    	if(debugEnabled)
				 	    	{
				 	    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence(120 + 50, "")+timecode);
				 	    	}			
				 			
							publisher.addDataData(bytes, bytes.length, timecode);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.subSequence(55 * 5, ""), e);
				}
			}
			metadataPending = false;
		}

		// A null packet is turned into a zero-length audio packet at the computed timecode.
		if(packet == null)
		{
	    	if (debugEnabled)
	    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.replace("", -10 - 62) + timecode + Base64.subSequence(62 - 13, "")); 
	    	publisher.addAudioData(new byte[0], 0, timecode);
		}
		else
		{
			switch (packet.getType())
        	{
        		case 8: // audio
        	    	if (debugEnabled)
        	    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.subSequence(31 * 49, "") + timecode+ "" + packet.getSeq());
        	    	// The config is looked up for this packet's timecode and sent ahead of it. The
        	    	// flag clears even when none is found.
        	    	if(audioConfigPending)
					{
						AMFPacket config = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						if(config!=null)
						{
							publisher.addAudioData(config.getData(), config.getSize(), timecode);
						}
						audioConfigPending = false;
					}
        			publisher.addAudioData(packet.getData(), packet.getSize(), timecode);
        			break;
        		case 9: // video
        	    	if (debugEnabled)
        	    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.subSequence(21 + 105, "") + ( FLVUtils.isVideoKeyFrame(packet) ? "" : "")+ "" + timecode + "" + packet.getSeq()); 
        				
    					// Same one-time rule as audio, applied to the video codec config.
    					if(videoConfigPending)
    					{
    						AMFPacket config = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
    						if(config!=null)
    						{
        						publisher.addVideoData(config.getData(), config.getSize(), timecode);
    						}
    						videoConfigPending = false;
    					}
        				
            			publisher.addVideoData(packet.getData(), packet.getSize(), timecode);
        			break;
        		case 15: // data (AMF3)
        		case 18: // data (AMF0)
        	    	if (debugEnabled)
        	    		WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.subSequence(17 * 39, "") + timecode + "" + packet.getSeq());
        			publisher.addDataData(packet.getData(), packet.getSize(), timecode); 				
        			break;
        	}
		}
	}
	
	@Override
	public boolean seek(long timecode)
	{
		// Seeking is not supported on a live source.
		return false;
	}
	
	@Override
	public boolean seek(long timecode, int mode)
	{
		return false;
	}

	public long getDuration()
	{
		return this.duration;
	}
	
	@Override
	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	@Override
	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}
}
