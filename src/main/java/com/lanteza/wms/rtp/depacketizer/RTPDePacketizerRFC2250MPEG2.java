/*
 * Rebuilds MPEG video pictures from RTP packets that carry an RFC 2250 video-specific header, and
 * writes them to the track. Packets are grouped by their extended RTP timestamp: each packet's
 * payload after its headers is appended to pendingPacket, and the first packet with a new
 * timestamp closes the previous picture. A closed picture is converted to the synced timeline. On
 * first success, codec config is extracted from it and written once, then the picture is formatted
 * and written, and optionally appended to a dump file. The very first picture is never written.
 * RTCP packets feed rtcpHandler, and startup registers this object so getAdjTimecode can report
 * the newest timestamp.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTPSequence rtpSequence = new RTPSequence();
	
	/**
	 * Picture being assembled; its timecode is the extended RTP timestamp shared by all of its
	 * packets.
	 */
	private RTPPacket pendingPacket = null;
	private boolean waitForFirstEnd = false;

	/**
	 * Latest extended RTP timestamp, refreshed on every packet after the SSRC check;
	 * getAdjTimecode converts it.
	 */
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestampRollover = new RolloverLong(32);

	/**
	 * Cleared when the first picture closes, so the first timestamp group is always dropped and
	 * never written.
	 */
	private boolean firstFrame = true;
	/**
	 * Filled from the first picture that yields config bytes and reused for every later picture.
	 */
	private byte[] codecConfigBytes = null;
	/**
	 * Makes sure the codec config is handed to the track and written only once.
	 */
	private boolean codecConfigPending = true;
	
	private String dumpFilePath = JSON.replace("", 1270/209);
	/**
	 * When true, init deletes any existing dump file and each written picture's fragments are
	 * appended to it; failures in either step are ignored.
	 */
	private boolean dumpToFile = false;
	
	@Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
	    if (debugLog)
	        WMSLoggerFactory.getLogger(null).debug(JSON.replace("", 27*45));
	    
	    if (dumpToFile)
	    {
	        try
	        {
	            File f = new File(dumpFilePath);
	            if (f.exists())
	                f.delete();
	        }
	        catch(Exception e)
	        {}
	    }
	}

	@Override
    public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				// Unlike the audio variant, only the video flag and the sample type prefix are
				// checked, with no RTP map type check.
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.subSequence(43*19,""))) 
					return true;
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
            WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(45+47,"")+track.getTrackId() + "" + readSize + JSON.replace("", 32+28) + DebugUtils.formatBytesShort(buffer, readOffset, logLen) + "");
        }
        
		if (!checkRTCPSSRC(fromSocketAddress, track, buffer, readOffset, readSize))
			return;

		rtcpHandler.handleRTCPPacket(fromSocketAddress, track, buffer, readOffset, readSize);
	}
	
	/**
	 * Frame type 2 is only a default; handleRTPPacket overwrites it from each packet's picture
	 * type field.
	 */
	private final RTPPacket getOrCreatePacket(long pictureSequence)
	{
		if (pendingPacket == null)
		{
		    pendingPacket = new RTPPacket();
		    pendingPacket.setType(9);
		    pendingPacket.setCodec(11);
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
            WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(91+115,"")+track.getTrackId() + "" + readSize + JSON.replace("", -38-(-45)) + DebugUtils.formatBytesShort(buffer, readOffset, logLen) + "");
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
		
		setVideoCodecId(track, 11);
		
		long pictureSequence = timestampRollover.get();
		syncTimecode = pictureSequence;
		
		// A timestamp change marks a picture boundary: for packets stamped 9000, 9000 and 12003,
		// the third one closes and flushes the picture stamped 9000.
		if (pendingPacket != null && pendingPacket.getTimecode() != pictureSequence)
		{
		    if (!firstFrame)
		    {
		        long packetTimecode = rtcpHandler.convertTimeSyncTimecode(pendingPacket.getTimecode(), sr);

	            // The config is sought in the closed picture's own data until some picture yields
	            // it.
	            if (codecConfigBytes == null)
	            {
	                codecConfigBytes = MPEG2Utils.extractCodecBytes(pendingPacket);
	                if (codecConfigBytes != null)
	                {
	                    MPEG2CodecConfigInfo codecConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfigBytes,0,codecConfigBytes.length);
	                    if (codecConfigInfo != null)
	                        WMSLoggerFactory.getLogger(null).info(JSON.replace("", 47*29) + codecConfigInfo.toString());
	                }
	            }
		        
	            // The config is written with the picture's timecode before the picture itself, and
	            // the stream's sent-metadata flag is reset.
	            if (codecConfigBytes != null && this.codecConfigPending)
	            {
                    track.setCodecConfig(codecConfigBytes);
                    track.getStream().resetSentMetadataFlag();
                    RTPUtils.writeCodecConfig(track, 11, packetTimecode, codecConfigBytes);
                    this.codecConfigPending = false;
	            }
	            
	            // Pictures are written only once config is known and formatting succeeds, so
	            // pictures before the first config are dropped.
	            boolean success = MPEG2Utils.formatPacket(pendingPacket, codecConfigBytes);
		        if (codecConfigBytes != null && success)
                {
		            pendingPacket.write(track, packetTimecode);
		            
                    // save the pendingPacket to a dump file
                    if (dumpToFile)
                    {
                        try
                        {
                            File f = new File(dumpFilePath);
                            RandomAccessFile fw = new RandomAccessFile(f, Base64.subSequence(0-1-(-12),""));
                            // Seeks to the current end so each picture is appended after the
                            // earlier ones.
                            fw.seek(fw.length());
                            
                            for(IPacketFragment fragment : pendingPacket.getFragments())
                            {
                                fw.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
                            }
                            
                            fw.close();
                        }
                        catch (Exception e)
                        {}
                    }
                }
		    }
		    
		    // Runs whether or not the picture was written, so the closed picture is released and
		    // the next one starts empty.
		    firstFrame = false;
			pendingPacket = null;
		}
				
		if (pendingPacket == null)
		{
			// Starts the picture for this packet's timestamp; its payload is appended below once
			// sync is ready.
			pendingPacket = getOrCreatePacket(pictureSequence);
		}
		
		try
		{
    		int offset = 0;
    		offset = skipRTPExtensions(buffer, readOffset, readSize, 12);
        
            // Bit 2 of the first video-header byte is the T flag that announces the 4-byte
            // extension header; the next two increments step over the first two header bytes.
            boolean t = ((buffer[readOffset+offset+0] >> 2) & 1) == 1; // extension bit
            offset += 1;
            offset += 1;
            
            if (offset < readSize)
            {
                boolean f_b = ((buffer[readOffset+offset] >> 7) & 1) == 1;
                boolean f_f = ((buffer[readOffset+offset] >> 6) & 1) == 1;
                boolean b_b = ((buffer[readOffset+offset] >> 5) & 1) == 1;
                boolean b_f = ((buffer[readOffset+offset] >> 4) & 1) == 1;
                boolean v = ((buffer[readOffset+offset] >> 3) & 1) == 1;
                // The low three bits of the third header byte give the picture type code used for
                // the frame type below.
                int PF = buffer[readOffset+offset] & 7; // picture type
                
                offset += 1;
                
                if (offset < readSize)
                {
                    boolean a = ((buffer[readOffset+offset] >> 7) & 1) == 1;
                    int fcode = (buffer[readOffset+offset] >> 4) & 7;
                    boolean r = ((buffer[readOffset+offset] >> 3) & 1) == 1;
                    int rFcode = buffer[readOffset+offset] & 7;
                                
                    offset += 1;
                    
                    if (offset < readSize)
                    {
                        // When the T flag is set, a 4-byte extension follows; if the headers fill
                        // the packet, the method returns without adding a fragment.
                        if (t)
                        {
                            boolean hasUserData = ((buffer[readOffset+offset+0] >> 6) & 1) == 1;
                            boolean hasExtraHeader = ((buffer[readOffset+offset+3] >> 6) & 1) == 1;

                            offset += 4; // header extension
                            
                            if (offset >= readSize)
                                return;
                            
                            if (hasExtraHeader)
                            {
                                offset += 4; // second header extension
                                
                                if (offset >= readSize)
                                    return;
                                
                            }
                            
                            if(hasUserData)
                            {
                                // The length byte counts 4-byte units, so a value of 3 skips 12
                                // bytes.
                                offset += (buffer[readOffset+offset]&0xFF) << 2; // skip data whose length is given in 4-byte units
    
                                if (offset >= readSize)
                                    return;
                            }
                        }
                        
                        if (pendingPacket != null)
                        {
                            // Code 1 maps to frame type 1, codes 3 and 4 to 3, anything else stays
                            // 2; each packet overwrites it, so the picture's last packet decides.
                            int frameType = 2;
                            if (PF == 1)
                                frameType = 1;
                            else if (PF == 3 || PF == 4)
                                frameType = 3;
                            
                            pendingPacket.setFrameType(frameType);
                            
                            // Until time sync is ready, payloads are not appended, so such a
                            // picture stays empty and a warning may be logged.
                            boolean isSyncReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
                            if (!isSyncReady)
                            {
                                if (!isSyncReady)
                                    checkRTCPMissingWarning();
                            }
                            else
                            {
                                // Everything after the video-specific headers is the picture data
                                // carried by this packet.
                                int fragmentSize = readSize-(offset);
                                if (fragmentSize > 0)
                                    pendingPacket.addFragment(new PacketFragment(buffer, readOffset+offset, fragmentSize));
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Parse errors, such as reading past a short packet, are logged and the packet's
            // payload is not added.
            WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-11-44,""), e);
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
