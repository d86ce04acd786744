/*
 * Rebuilds MPEG-4 video pictures from RTP packets by grouping payloads by extended RTP timestamp,
 * then writes each picture once the next timestamp appears. No payload header is parsed:
 * everything after the fixed RTP header and any extension is appended to pendingPacket. When a
 * picture closes, codec config is taken from the track's configured bytes, or else extracted from
 * the picture. It is written once, and the picture is formatted and written if config is known.
 * The first picture is always dropped. RTCP packets feed rtcpHandler, whose sync state gates
 * appending, and startup registers the object as timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTPSequence rtpSequence = new RTPSequence();
	
	private RTPPacket pendingPacket = null;
	private boolean waitForFirstEnd = false;

	/**
	 * Latest extended RTP timestamp, read by getAdjTimecode.
	 */
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

    private RolloverLong timestampRollover = new RolloverLong(32);

    /**
     * Cleared when the first picture closes; that first timestamp group is never written.
     */
    private boolean firstFrame = true;
    private byte[] codecConfigBytes = null;
    /**
     * Ensures the config is set on the track and written as a codec-config packet only once.
     */
    private boolean codecConfigPending = true;

	@Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
	    if (debugLog)
	        WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(765/185,""));
	}

	@Override
    public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				// Only the video flag and the sample type prefix decide whether this class takes
				// the track.
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.replace("", -6-18))) 
				{
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
    public void handleRTCPPacket(SocketAddress fromSocketAddress, RTPTrack track, byte[] buffer, int readOffset, int readSize)
	{
		super.handleRTCPPacket(fromSocketAddress, track, buffer, readOffset, readSize);
		
        if (debugLog)
        {
            int logLen = Math.min(readSize, 16);
            WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(1238/195,"")+track.getTrackId() + "" + readSize + Base64.subSequence(312/68,"") + DebugUtils.formatBytesShort(buffer, readOffset, logLen) + "");
        }
        
		if (!checkRTCPSSRC(fromSocketAddress, track, buffer, readOffset, readSize))
			return;

		rtcpHandler.handleRTCPPacket(fromSocketAddress, track, buffer, readOffset, readSize);
	}
	
	private final RTPPacket getOrCreatePacket(long pictureSequence)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
		    pendingPacket.setCodec(10);
			// Frame type 2 is never changed in this class, since no picture type is read from the
			// payload.
			pendingPacket.setFrameType(2);
		    pendingPacket.setTimecode(pictureSequence);
		}
		
		return pendingPacket;
	}

	@Override
    public void handleRTPPacket(SocketAddress fromSocketAddress, RTPTrack track, byte[] buffer, int readOffset, int readSize)
	{
		super.handleRTPPacket(fromSocketAddress, track, buffer, readOffset, readSize);

        if (debugLog)
        {
            int logLen = Math.min(readSize, 16);
            WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 845/167) + track.getTrackId() + "" + readSize + Base64.subSequence(923/191,"") + DebugUtils.formatBytesShort(buffer, readOffset, logLen) + "");
        }

		// handle rtcp sr receiver reports for each track
		receiverReportHandler.handleRTPPacket(fromSocketAddress, track, buffer, readOffset, readSize);

		if (!checkRTPSSRC(fromSocketAddress, track, buffer, readOffset, readSize))
			return;

		// removes padding from the end of the buffer to ensure a properly formatted RTP payload
		readSize = removeRTPPadding(buffer, readOffset, readSize);

		rtpSequence.handleRTPPacket(track, buffer, readOffset, readSize);

        long timestamp32 = BufferUtils.byteArrayToLong(buffer, readOffset + 4, 4);
        timestampRollover.set(timestamp32);
        int sr = track.getTimescale();
		
		setVideoCodecId(track, 10);
		
		long pictureSequence = timestampRollover.get();
		syncTimecode = pictureSequence;
		
		// Example: packets stamped 3000, 3000 and 6000 close the picture stamped 3000 when the
		// third arrives.
		if (pendingPacket != null && pendingPacket.getTimecode() != pictureSequence)
		{
		    if (!firstFrame)
		    {
		        long packetTimecode = rtcpHandler.convertTimeSyncTimecode(pendingPacket.getTimecode(), sr);
	            
                // Config bytes already set on the track take priority; only if there are none is
                // the closed picture searched for them.
                if (codecConfigBytes == null)
                {
                    if (codecConfigBytes == null)
                        codecConfigBytes = track.getConfigBytes();
                    
                    if (codecConfigBytes == null)
                        codecConfigBytes = MPEG4Utils.extractCodecBytes(pendingPacket);
                    
	                if (codecConfigBytes != null)
	                {
	                    MPEG4CodecConfigInfo codecConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfigBytes,0,codecConfigBytes.length);
	                    if (codecConfigInfo != null)
	                        WMSLoggerFactory.getLogger(null).info(Base64.subSequence(39*29,"") + codecConfigInfo.toString());
	                }
	            }
                
                // The config is written with the picture's timecode before the picture, and the
                // stream's sent-metadata flag is reset.
                if (codecConfigBytes != null && this.codecConfigPending)
                {
                    track.setCodecConfig(codecConfigBytes);
                    track.getStream().resetSentMetadataFlag();
                    RTPUtils.writeCodecConfig(track, 10, packetTimecode, codecConfigBytes);
                    this.codecConfigPending = false;
                }

                // A picture is written only when config is known and formatting succeeds; earlier
                // pictures are dropped.
                boolean success = MPEG4Utils.formatPacket(pendingPacket, codecConfigBytes);
                if (codecConfigBytes != null && success)
                {
                    pendingPacket.write(track, packetTimecode);
                }
		    }
		    
		    // Runs whether or not the picture was written, so each closed picture is released.
		    firstFrame = false;
			pendingPacket = null;
		}
		
		if (pendingPacket == null)
		{
			pendingPacket = getOrCreatePacket(pictureSequence);
		}


		try
		{
    		int offset = 0;
    		// Gives the payload start relative to readOffset, counted from the 12-byte fixed RTP
    		// header plus any extension.
    		offset = skipRTPExtensions(buffer, readOffset, readSize, 12);
    
    		// hack - assume that the full packet is a frame fragment
    		if (pendingPacket != null)
    		{
    	        // Payload is appended only after time sync is ready; before that the picture stays
    	        // empty and a warning may be logged.
    	        boolean isSyncReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
    			if (!isSyncReady)
    			{
    				if (!isSyncReady)
    					checkRTCPMissingWarning();
    			}
    			else
    			{
	    			int fragmentSize = readSize-(offset);
	                if (fragmentSize > 0)
	    			    pendingPacket.addFragment(new PacketFragment(buffer, readOffset+offset, fragmentSize));
    			}
    		}
        }
        catch (Exception e)
        {
            // Exceptions while appending are logged and the packet's payload is lost.
            WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-23-38,""), e);
        }	
   }

	@Override
	public void startup(RTPTrack track)
	{
		// Registers this object as timecode provider with the RTCP handler and copies the wait
		// flag from the track.
		this.waitForFirstEnd = track.isWaitForFirstEnd();	
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}
	   
    @Override    
    public long getAdjTimecode(RTPTrack track)
    {
    	// Returns -1 before any packet or while time sync is not ready for the newest timestamp.
    	if (syncTimecode!=-1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
    		return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());

        return -1;
    }

}
