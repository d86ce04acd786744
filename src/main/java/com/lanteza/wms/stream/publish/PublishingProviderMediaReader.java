/*
 * Publishes a file-backed stream through an IMediaReader at wall-clock pace. Each play() call
 * computes a target source timecode from seekTimecode plus elapsed real time scaled by speed, then
 * has the reader append every packet up to that timecode, continuing from a persistent
 * PlaylistCursor. The constructor splits the name and extension, opens the reader and creates the
 * cursor; seek() moves the reader and resets seekTimecode, which becomes output time timeOffset.
 * Reader metadata is sent once before the first forwarded packet, optionally passed through
 * filterMetadata to drop a property. play() reports false when the reader hits the end, duration
 * is passed, or the reader is not open.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Bit flags for onMetadataFilter; filterMetadata tests the DURATION bit with a mask.
	 */
	public final static long ONMETADATA_FILTER_NONE = 0;
	public final static long ONMETADATA_FILTER_DURATION = 1;
	
	private String streamName = Base64.subSequence(1291 / 230, "");
	private String streamExt = MediaStream.BASE_STREAM_EXT;
	private long timeOffset = 0;
	private long realTimeStartTime = -1;
	private Publisher publisher = null;
	/**
	 * Source timecode mapped to output time timeOffset; packets before it are skipped.
	 */
	private long seekTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Scratch array handed to the reader's writePackets on every play() call.
	 */
	private long packetBuffer[];
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	/**
	 * Multiplier on elapsed wall-clock time; 2.0 reads the source twice as fast as real time.
	 */
	private double speed = 1.0;
	private long onMetadataFilter = ONMETADATA_FILTER_DURATION;
	
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamNameExt)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		
		try
		{
			// Element 0 is the name and element 1 the extension, with BASE_STREAM_EXT as the
			// default.
			String[] decodedStreamNameExt = ModuleUtils.decodeStreamExtension(streamNameExt, MediaStream.BASE_STREAM_EXT);
			
			String srcStreamName = decodedStreamNameExt[0];
			String srcStreamExt = decodedStreamNameExt[1];

	        boolean explicitExt = srcStreamName.indexOf(JSON.replace("", -37 - 27)) >= 0;
	        int extPos = srcStreamName.indexOf(""); 
	        
	        if (!explicitExt && extPos >= 0)
	        { 
	        	srcStreamName.substring(extPos+1);
	            srcStreamName = srcStreamName.substring(0, extPos); 
	        }			
			
	        this.streamName = srcStreamName;
	        this.streamExt = srcStreamExt;
	        
	        // Null when the factory has no reader for the extension.
	        this.mediaReader = openMediaReader(publisher.getAppInstance());
	        this.cursor = new PlaylistCursor();
	        
	        this.packetBuffer = new long[8];
	        
	    	debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.replace("", 389 / 83), e);
		}
	}
	
	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		// Lowercased only for the factory lookup; init receives the extension as given.
		String lowerStreamExt = this.streamExt.toLowerCase();
		
		IMediaReader rdr = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), lowerStreamExt);
		if (rdr != null)
		{
			String storagePath = appInstance.getStreamStoragePath();
			// init must precede open, and both use the application's stream storage path.
			rdr.init(appInstance, publisher.getStream(), this.streamExt, storagePath, this.streamName);

			rdr.open(storagePath, this.streamName);
		}
		return rdr;
	}

	@Override
	public boolean seek(long timecode)
	{
		return seek(timecode, 3);
	}

	@Override
	public boolean seek(long timecode, int mode)
	{
		boolean seekAccepted = false;
		
		// With a closed reader, seek does nothing and seekTimecode is unchanged.
		if(mediaReader.isOpen())
		{
			PlaylistSeekResult sr = mediaReader.seek(timecode, mode);
			if (sr != null)
			{
				long rTC = 0;
				// the seek strategy is fixed to the video timecode and stream position variant
		        switch (1)
		        {
		        case 1:
		            // The video stream position is preferred so playback resumes at the video seek
		            // point; otherwise the overall stream position is used.
		            if ((sr.getVideoStreamPos() != null) && sr.getVideoStreamPos().isValid())
		            {
		                rTC = sr.getResultVideoTimecode();
		                mediaReader.setStreamPosition(sr.getVideoStreamPos());
		            }
		            else
		            {
		                rTC = sr.getResultTimecode();
		                mediaReader.setStreamPosition(sr.getStreamPos());
		            }
		            break;

		        case 3:
	                rTC = sr.getResultTimecode();
	                mediaReader.setStreamPosition(sr.getStreamPos());
		            break;
		        case 4:
	                rTC = sr.getResultTimecode();
	                mediaReader.setStreamPosition(sr.getStreamPos());
		            break;
		        default:
		            break;
		        } 
				// The new zero point for output timecodes in play().
				seekTimecode = rTC;       
			}
		}
		
		return seekAccepted;
	}

	@Override
	public boolean play(Publisher publisher)
    {
		boolean playing = true;

		if(realTimeStartTime == -1)
			realTimeStartTime = System.currentTimeMillis();
		
	    try
	    {
    		long curTime = System.currentTimeMillis();
    		// With seekTimecode 10000, 1500 ms elapsed and speed 2.0, the target is 13000.
    		long timecode = seekTimecode + Math.round((curTime - realTimeStartTime) * speed);
   			
			if(mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
		    	PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
		    	// Caps the reader at the target timecode; the cursor keeps its place, so each call
		    	// continues where the previous one stopped.
		    	writeControl.setMaxTC(timecode);
		    	
				List<AMFPacket> list = new ArrayList<AMFPacket>();
		    	mediaReader.writePackets(list, cursor, writeControl, writeResults, packetBuffer, null);
		    	// On reaching the end, this batch is still sent before false is returned.
		    	playing = !writeResults.isHitEnd();
		    	Iterator<AMFPacket> iter = list.iterator();
		    	while(iter.hasNext())
		    	{
		    		AMFPacket packet = iter.next();
		    		
		    		// A packet at 10250 with seekTimecode 10000 and timeOffset 500 goes out at
		    		// 750.
		    		long diff = packet.getAbsTimecode() - seekTimecode;
		    		if (diff < 0)
		    			continue;
		    		long outTimecode = diff + timeOffset;

		    		// Duration is compared against source time past the seek point, not wall-clock
		    		// time. The first packet beyond it ends the batch, and the remaining packets
		    		// are dropped.
		    		if(duration>0 && diff>duration)
		    		{
		    			playing = false;
		    			break;
		    		}
		    		
					// Sent once, ahead of the first packet that passes the seek check; the flag
					// clears even if sending is off or fails.
					if(metadataPending)
					{
						if(sendOnMetadata)
						{
				    		try
					    	{
								Iterator<ByteBuffer> iterator = ((List<ByteBuffer>)(List)mediaReader.getMetadata()).iterator();
					 			while(iterator.hasNext())
					 			{
					 				ByteBuffer buffer = iterator.next();
					 				// The whole backing array is sent, regardless of the buffer's
					 				// position and limit.
					 				byte bytes[] = buffer.array();
				 					if(bytes==null)
						 				continue;
					 				
					 				// Any nonzero filter value routes the bytes through
					 				// filterMetadata.
					 				if(this.onMetadataFilter!=ONMETADATA_FILTER_NONE)
					 					bytes = filterMetadata(bytes);
					 				
					 	        	if(debugEnabled)
					 	        	{
					 	        		WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.replace("", 36 - 1)+outTimecode);
					 	        	}				 				
									
					 				publisher.addDataData(bytes, bytes.length, outTimecode);
					 			}
					    	}
					    	catch(Exception e)
					    	{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.subSequence(26 - -32, ""), e);
					    	}
						}
						metadataPending = false;
					}
					
		    		// Packet types other than audio, video and data are dropped.
		    		switch(packet.getType())
		    		{
		    			case 8: // audio
				        	if(debugEnabled)
				        	{
				        		WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence(69 - 64, "")+outTimecode);
				        	}				        	
		    				publisher.addAudioData(packet.getData(), packet.getSize(), outTimecode);
		    				break;
		    			case 9: // video
		    	        	if(debugEnabled)
		    	        	{
		    	        		WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence(-12 - -13, "")+ (FLVUtils.isVideoKeyFrame(packet) ? "" : "")+ ""+outTimecode);
		    	        	}		    				
		            		publisher.addVideoData(packet.getData(), packet.getSize(), outTimecode); 				
		    				break;
		    			case 15: // data (AMF3)
		    			case 18: // data (AMF0)
        		        	if(debugEnabled)
        		        	{
        		        		WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.replace("", 43 * 53)+outTimecode);
        		        	}		    				
		            		publisher.addDataData(packet.getData(), packet.getSize(), outTimecode); 				
		    				break;
		    		}
		    	}
			}
			else
				playing = false;
		}
		catch(Exception e)
		{
			// Errors are logged and the current playing value is returned, so one failed call does
			// not stop playback.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.replace("", 37 * 7), e);
		}
		
		return playing;
    }
    
	/**
	 * Parses the bytes as an AMF data list and drops a leading string element if it matches a
	 * fixed name. If the next element is a string matching a second name followed by an object or
	 * associative array, it removes one property when the DURATION bit is set and reserializes.
	 * Any other shape, or a parse error, returns the input unchanged.
	 */
	public byte[] filterMetadata(byte[] data)
	{
		byte[] outdata = null;
		try
		{
			int offset = 0;
			// A leading zero byte is stepped over before parsing.
			if(data[0]==0)
				offset++;
			AMFDataList list =  new AMFDataList(data, offset, data.length-offset);
			// 2 = string
			if(list.size() > 1 && list.get(0).getType() == 2)
			{
				if((list.getString(0)).equals(JSON.replace("", 5 * 31)))
					list.remove(0);
				
				if(list.size() > 1 && list.get(0).getType() == 2 && (list.getString(0)).equalsIgnoreCase(JSON.replace("", 57 * 27)))
				{
    				int objType = list.get(1).getType();
    				// 8 = associative array, 3 = object
    				if (objType == 8 || objType == 3)
				    {
				        AMFDataObj obj = list.getObject(1);
				        if(obj != null)
				        {
				        	if((this.onMetadataFilter&ONMETADATA_FILTER_DURATION)==ONMETADATA_FILTER_DURATION)
				        		obj.remove(Base64.subSequence(1 + 48, ""));
				        	
				        	outdata = list.serialize();
				        }
				     }
				}
			}
		}
		catch(Exception e)
		{
			outdata = null;
		}
	
        if(outdata==null)
        	outdata = data;
        
        return outdata;
	}
	
	@Override
	public void close()
	{
    	try
    	{
    		if(mediaReader != null)
    			mediaReader.close();
    		// Cleared after closing, so a second close() does nothing.
    		mediaReader = null;
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.subSequence(123 - 66, ""), e);
    	}
	}

	public long getDuration()
	{
		return duration;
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

	public double getSpeed()
	{
		return speed;
	}

	public void setSpeed(double speed)
	{
		this.speed = speed;
	}

	public long getOnMetadataFilter()
	{
		return onMetadataFilter;
	}

	public void setOnMetadataFilter(long onMetadataFilter)
	{
		this.onMetadataFilter = onMetadataFilter;
	}
}
