/*
 * Rebuilds whole MP3 audio frames from RTP packets that carry them in the RFC 2250 audio format,
 * and writes each finished frame to the track. handleRTPPacket checks the SSRC, strips padding,
 * advances the sequence tracker and extends the 32-bit RTP timestamp. A packet whose fragment
 * offset is zero starts a frame: its MP3 header gives the expected frame size. Later fragments are
 * appended only while sequence numbers stay contiguous. RTCP packets feed rtcpHandler, whose time
 * sync decides whether a frame is written or dropped, and startup registers the object so
 * getAdjTimecode can report the last timestamp on the synced timeline.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Stays -1 until the first RTP packet gets through the try block, which tells getAdjTimecode
	 * there is nothing to report yet.
	 */
	private long lastTimecode = -1;

    /**
     * Each packet's 32-bit RTP timestamp goes in through set(), and get() returns the long value
     * used as this packet's timecode.
     */
    private RolloverLong timestampRollover = new RolloverLong(32);
	
	/**
	 * Frame being assembled; start and continuation fragments share it, and it is nulled when a
	 * frame is written, discarded or replaced by a new start.
	 */
	private RTPPacket pendingPacket = null;
	private long lastSequence = -1;
	/**
	 * True at first and after a sequence gap, so continuation fragments are ignored until a packet
	 * with fragment offset zero arrives.
	 */
	private boolean awaitingFrameStart = true;
	/**
	 * Header size plus payload size of the frame being built; -1 means no valid MP3 header has
	 * been decoded for the current frame.
	 */
	private int expectedFrameSize = -1;

	@Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
	    if (debugLog)
	        WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 33*23));
	}

	@Override
    public boolean canHandle(RTPTrack track)
	{
		// Accepts only audio tracks whose lower-cased sample type has the expected prefix and
		// whose RTP map type is the static payload type 14.
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.replace("", -1-(-51)))) 
				{
					if (track.getRTPMapType() == 14)
					{
						return true;
					}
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
            WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(43*57,"")+track.getTrackId() + "" + readSize + JSON.replace("", 58+46) + DebugUtils.formatBytesShort(buffer, readOffset, logLen) + "");
        }
        
		// RTCP from another SSRC is dropped here, so only reports for this stream reach
		// rtcpHandler and its time sync.
		if (!checkRTCPSSRC(fromSocketAddress, track, buffer, readOffset, readSize))
			return;

		rtcpHandler.handleRTCPPacket(fromSocketAddress, track, buffer, readOffset, readSize);
	}
	
	/**
	 * The timecode is set only when the packet is created, so fragments added later keep the
	 * timestamp of the fragment that created it.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (pendingPacket == null)
		{
			pendingPacket = new RTPPacket();
		    pendingPacket.setType(8);
		    pendingPacket.setCodec(2);
			pendingPacket.setFrameType(15);		
	        pendingPacket.setTimecode(timecode);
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
            WMSLoggerFactory.getLogger(null).info(JSON.replace("", -63-44) + track.getTrackId() + "" + readSize + Base64.subSequence(7*25,"") + DebugUtils.formatBytesShort(buffer, readOffset, logLen) + "");
        }

		// handle rtcp sr receiver reports for each track
		receiverReportHandler.handleRTPPacket(fromSocketAddress, track, buffer, readOffset, readSize);

		if (!checkRTPSSRC(fromSocketAddress, track, buffer, readOffset, readSize))
			return;

		// removes padding from the end of the buffer to ensure a properly formatted RTP payload
		readSize = removeRTPPadding(buffer, readOffset, readSize);

		rtpSequence.handleRTPPacket(track, buffer, readOffset, readSize);
		
        // Bytes 4 to 7 of the fixed RTP header hold the big-endian 32-bit timestamp.
        long timestamp32 = BufferUtils.byteArrayToLong(buffer, readOffset + 4, 4);
        timestampRollover.set(timestamp32);
        int sr = track.getTimescale();		

    	setAudioCodecId(track, 2);

        try
		{
    		int offset = 0;
    		// Gives the payload start relative to readOffset, counted from the 12-byte fixed RTP
    		// header plus any header extension.
    		offset = skipRTPExtensions(buffer, readOffset, readSize, 12);

    		offset+=2; // skip ulAduDescriptor

    		// mp3 header checks
    		int ulMBZ_FRAG_OFFSET = BufferUtils.byteArrayToInt(buffer, readOffset+offset, 2);
    		offset+=2;
    		
    		RTPPacket tmpPendingPacket = null;

    		// partial frame
    		if (ulMBZ_FRAG_OFFSET > 0)
    		{
        		if (awaitingFrameStart)
        		{
        			// skip the partial frame because first part was dropped
        		}
        		else if (rtpSequence.longValue() != lastSequence+1)
        		{
        			// wait for the next start frame block
        			awaitingFrameStart = true;
        		}
        		else
        		{
       			 	// If the pending frame was already written or discarded, this creates a fresh
       			 	// packet stamped with this fragment's timestamp.
       			 	tmpPendingPacket = getOrCreatePacket(this.timestampRollover.get());
					tmpPendingPacket.addFragment(new PacketFragment(buffer, readOffset+offset, readSize-offset));
        		}
    		}
    		else
    		{
        		awaitingFrameStart = false;
        		expectedFrameSize = -1;

        		// Any frame still incomplete when a new start arrives is thrown away here.
        		pendingPacket = null;
        		
        		// parse the first four bytes which will always contain the mp3 frame header
        		byte[] mp3Hdr = new byte[4];
        		System.arraycopy(buffer, readOffset+offset, mp3Hdr, 0, mp3Hdr.length);
        		
        		MP3HeaderData mp3HdrData = new MP3HeaderData();
        		// A return of zero means the first four payload bytes are not a usable MP3 header;
        		// then no packet is created and expectedFrameSize stays -1, so the frame is
        		// skipped.
        		int mp3Hdr32 = MP3BufferedDecoder.syncHeader((byte) 0, mp3Hdr, mp3HdrData);
        		if (mp3Hdr32 != 0)
        		{
            		MP3BufferedDecoder.decodeHeader(mp3Hdr32, 0, mp3HdrData);
            		// The computed frame size is increased by the four header bytes because the
            		// fragments being counted include the header.
            		expectedFrameSize = MP3BufferedDecoder.calculateFrameSize(mp3HdrData) + 4;  // +4 header size                    		
        			tmpPendingPacket = getOrCreatePacket(this.timestampRollover.get());
					tmpPendingPacket.addFragment(new PacketFragment(buffer, readOffset+offset, readSize-offset));
        		}
    		}

    		if (tmpPendingPacket != null && expectedFrameSize != -1)
    		{
                long packetTimecode = pendingPacket.getTimecode();
                
    			boolean isSyncReady = rtcpHandler.isTimeSyncReady(track, packetTimecode);
    			// Without time sync the frame cannot be placed on the output timeline, so it is
    			// discarded and a missing-RTCP warning may be logged.
    			if (!isSyncReady)
                {
    				pendingPacket = null;
    				expectedFrameSize = -1;
    				
    				if (!isSyncReady)
    					checkRTCPMissingWarning();
                }
                else if (tmpPendingPacket.getSize() >= expectedFrameSize)
    			{
                    // The timecode is taken from the timestamp of the packet that completed the
                    // frame and converted with the track timescale.
                    packetTimecode = rtcpHandler.convertTimeSyncTimecode(this.timestampRollover.get(), sr);

                    if (debugLog)
                    	tmpPendingPacket.setDebugLog(true);

    				tmpPendingPacket.write(track, packetTimecode);
    				pendingPacket = null;
    				expectedFrameSize = -1;
    			}
    		}
    		// Updated for every parsed packet, including skipped ones, so the next contiguity
    		// check compares against the packet just seen.
    		this.lastSequence = this.rtpSequence.longValue();
    		this.lastTimecode = this.timestampRollover.get();
		}
        catch (Exception e)
		{
			// Parse errors, such as reading past a short payload, are logged; the assembly state
			// is left as it was.
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(45-57,""), e);
 		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Registers this object as timecode provider with the RTCP handler, so getAdjTimecode is
		// available once startup has run.
		timecodeEventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

    @Override    
    public long getAdjTimecode(RTPTrack track)
    {
        // Returns -1 before any packet has been processed or while time sync is not ready for the
        // last timestamp.
        if (this.lastTimecode != -1 && this.rtcpHandler.isTimeSyncReady(track, this.lastTimecode))
        	return this.rtcpHandler.convertTimeSyncTimecode(this.lastTimecode, track.getTimescale());
        
        return -1;
    }

}
