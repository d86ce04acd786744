/*
 * Turns each RTP packet of an audio track whose sample type starts with a given prefix into one
 * audio packet with codec 11, and writes it to the track on an RTCP-synchronized time base. RTCP
 * packets that pass the SSRC check feed rtcpHandler, which supplies that time sync. RTP packets
 * are SSRC-checked, unpadded and sequence-tracked, and their 32-bit timestamps are extended
 * through a RolloverLong. The payload after the RTP header, minus trailing fill bytes, becomes the
 * single fragment of currentPacket. That packet is written only when time sync is ready and is
 * dropped otherwise. syncTimecode records the last handled timestamp for getAdjTimecode, and
 * startup links this object to the RTCP event handler.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RTPSequence sequence = new RTPSequence();
    private long syncTimecode = -1;
    private RolloverLong timestamp = new RolloverLong(32);
    
    /**
     * Packet under assembly; it is created at the start of a pass and set back to null at the end
     * of each pass that completes without an exception.
     */
    private RTPPacket currentPacket=null;
    /**
     * Incremented once per fragment and reset to 0 at the end of each pass, so on a normal pass it
     * reaches 1.
     */
    private int     fragmentCount = 0;
    /**
     * Makes the sample-rate warning appear at most once per depacketizer instance.
     */
    private boolean sampleRateWarningPending=true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
    {
            super.init(rtpContext,item);
            if (debugLog)
            	WMSLoggerFactory.getLogger(null).debug(JSON.replace("",-18-20));
    }
	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isAudio())
			return false;
		
		String sampleType = track.getSampleType();
		if (sampleType!=null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.subSequence(-38+86,"")))
			return true;

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] dataBuf, int start, int length) {
		super.handleRTCPPacket(address, track, dataBuf, start, length);

		if (debugLog)
		{
			int dlen = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(8 - -6,"")+track.getTrackId()+""+length+Base64.subSequence(36 - -19,"")+DebugUtils.formatBytesShort(dataBuf, start, dlen)+"");
		}

		if (!checkRTCPSSRC(address,track,dataBuf,start,length))
			return;
		
		rtcpHandler.handleRTCPPacket(address,track,dataBuf,start,length);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] dataBuf, int start, int length)
	{
		super.handleRTPPacket(address,track,dataBuf,start,length);
    	
		if (debugLog)
		{
			int dlen = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("",709/138)+track.getTrackId()+""+length+Base64.subSequence(257/85,"")+DebugUtils.formatBytesShort(dataBuf, start, dlen)+"");
		}
		
		// Receiver reports see every RTP packet, including those the SSRC check rejects on the
		// next line.
		receiverReportHandler.handleRTPPacket(address,track,dataBuf,start,length);
		if (!checkRTPSSRC(address,track,dataBuf,start,length))
			return;
		
		// From here on, length excludes RTP padding, so the trailing-byte scan below starts at the
		// last real payload byte.
		length = removeRTPPadding(dataBuf, start, length);
				
		sequence.handleRTPPacket(track, dataBuf, start, length);
		
		// the 32 bit timestamp in network order
		long ts = BufferUtils.byteArrayToLong(dataBuf, start + 4, 4);
		timestamp.set(ts);;
		
		int timeScale = track.getTimescale();
		int numChannels = track.getChannelCount();
		
		setAudioCodecId(track,11);
		
		try
		{				
			int rtpSimpleHeaderSize = skipRTPExtensions(dataBuf, start, length, 12);
			int rtpData = 0;

			if (currentPacket==null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(11);
				// Frame type is the channel count plus one: 1 channel gives 2, and 2 channels give
				// 3.
				int frameType = numChannels-1+2;
				// Any timescale other than 16000 logs one warning, but the packet is still built;
				// later conversion uses the track's own timescale.
				if (timeScale != 16000 && sampleRateWarningPending)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(63*27,""));
					sampleRateWarningPending = false;
				}
				currentPacket.setFrameType(frameType);
				// The packet timecode is the extended RTP timestamp, not the raw 32-bit value.
				currentPacket.setTimecode(timestamp.get());
			}
			
			// check for padding and remove it from the frame for now
			int trimSize = 0;
			// Scans at most the last two payload bytes, moving backwards. A 255 counts as trim and
			// the scan goes on; a 127 counts and stops the scan; any other byte stops it. For
			// example, a payload ending 127,255 trims 2 bytes, one ending 255,127 trims 1, and one
			// ending 18 trims 0.
			for(int i = 1;i < 3;i++)
			{
				if (dataBuf[start+length-i] == (byte)255 || dataBuf[start+length-i] == (byte)127)
				{
					trimSize++;
					if (dataBuf[start+length-i] == (byte)127)
						break;
				}
				else
				{
					break;
				}
				
			}
			
		    // The fragment runs from just after the header to just before the trimmed bytes;
		    // rtpData is 0, so it adds no offset. For example, length 100, a 12-byte header and
		    // trim 2 give 86 bytes starting at start+12.
		    PacketFragment fragment = new PacketFragment(dataBuf,start+rtpSimpleHeaderSize+rtpData,length-(rtpSimpleHeaderSize+rtpData+trimSize));
			currentPacket.addFragment(fragment);
			
			fragmentCount++;
						
			boolean syncTCReady = rtcpHandler.isTimeSyncReady(track,currentPacket.getTimecode());
			// Without RTCP time sync the packet is not written; the missing-RTCP warning check
			// runs instead.
			if (!syncTCReady)
			{
				// without a time base reference the packet is dropped
				if (!syncTCReady)
					checkRTCPMissingWarning();
			}
			else
			{
				// Converts the current extended timestamp to the sender-report time base; write
				// receives that converted time, not the raw RTP timestamp.
				long senderReportTime = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timeScale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track,senderReportTime);
			}
			// The packet is discarded whether it was written or dropped, so the next RTP packet
			// starts a fresh one, and syncTimecode follows the timestamp just handled.
			currentPacket = null;
			fragmentCount = 0;
			syncTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			// Exceptions are logged only at debug level using toString, without a stack trace.
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("",13*35)+e.toString());
		}
	}
	


	@Override
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);	
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}


	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a timestamp has been handled and time sync is ready for it; after that
		// it converts with the track timescale.
		if (syncTimecode!=-1 && rtcpHandler.isTimeSyncReady(track,syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode,track.getTimescale());
		return -1;
	}
}
