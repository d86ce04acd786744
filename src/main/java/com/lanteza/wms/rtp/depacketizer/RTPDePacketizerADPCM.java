/*
 * Depacketizes RTP audio for tracks whose sample type starts with a fixed prefix, emitting each
 * payload as one audio packet of type 8 with codec 0. Each RTP packet is fed to the receiver
 * report handler, filtered by SSRC, stripped of padding and sequence-tracked, and its 32-bit
 * timestamp becomes the timecode. A packet is written only once the shared RTCPHandler reports
 * sync ready; otherwise it is dropped. startup registers an SDES handler so that RTCP SDES items
 * reach the stream.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider {
	private RTCPEventHandlerGeneric sdesEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Holds the last RTP timecode handled; -1 before the first packet, which getAdjTimecode treats
	 * as unavailable.
	 */
	private long pendingTimecode = -1;
	private RolloverLong timecode = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int packetCount = 0;
	private boolean started = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.replace("", -31 - -52));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();

			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.subSequence(79 + 105, "")))
				return true;
		}

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] buf, int offset, int len)
	{
		super.handleRTCPPacket(sockAddr, track, buf, offset, len);

		
		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(-5-(   -59),"")+track.getTrackId()+""+len+JSON.replace("", 80-(     55))+DebugUtils.formatBytesShort(buf, offset, logLen)+"");
		}

		// RTCP from an SSRC rejected by the check is dropped before it can change the sync state.
		if (!checkRTCPSSRC(sockAddr,track,buf,offset,len))
			return;
		
		rtcpHandler.handleRTCPPacket(sockAddr, track, buf, offset, len);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack track, byte[] buf, int offset, int len)
	{
		super.handleRTPPacket(sockAddr,track,buf,offset,len);


		if (debugLog)
		{
			int logLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(1 - 62,"")+track.getTrackId()+""+len+JSON.replace("", 47*(     27))+DebugUtils.formatBytesShort(buf, offset, logLen)+"");
		}

		// Receiver statistics see every packet, including ones the SSRC check then rejects.
		receiverReportHandler.handleRTPPacket(sockAddr, track, buf, offset, len);

		if (!checkRTPSSRC(sockAddr, track, buf, offset, len))
			return;

		len = removeRTPPadding(buf,offset,len);
		
		sequence.handleRTPPacket(track, buf, offset, len);

		long tempTimecode = BufferUtils.byteArrayToLong(buf,offset+4,4);

		timecode.set(tempTimecode);

		int timescale = track.getTimescale();
		int channelCount = track.getChannelCount();
		
		setAudioCodecId(track, 0);
		
		try
		{
			// offLoc is the payload offset used below, counted from the 12-byte fixed RTP header.
			int offLoc = skipRTPExtensions(buf, offset, len, 12);

			
			int datalen = 0;
			// currentPacket is normally null here, because it is reset after each packet that does
			// not throw.
			if(currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(0);
				// 16-bit samples plus stereo flag, then sample rate bits
				int audioFrameType = 2 + (channelCount - 1);
				// For example, stereo at 44100 Hz gives 2 + 1 = 3, then 3 | 0xc = 0xf; mono at
				// 8000 Hz stays 2.
				if (timescale > 22050)
					audioFrameType = (byte)(audioFrameType | 0xc);
				else if (timescale > 11025)
					audioFrameType = (byte)(audioFrameType | 0x8);
				else if (timescale > 8000)
					audioFrameType = (byte)(audioFrameType | 0x4);
				
				System.out.println(JSON.replace("", -45-(   22)) + timescale + ""+channelCount+""+Integer.toHexString(audioFrameType&0xff));
				currentPacket.setFrameType(audioFrameType);

				
				currentPacket.setTimecode(timecode.get());
			}

				PacketFragment audioData =  new PacketFragment(buf, offset+(offLoc+datalen), len-(offLoc+datalen));
	            currentPacket.addFragment(audioData);
	            packetCount++;
	            
            
			// Checking readiness with this timecode also lowers the handler's minimum timecode;
			// packets that arrive before sync is ready are dropped, not queued.
			boolean isSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (!isSyncReady)
			{
				if (!isSyncReady)
					checkRTCPMissingWarning();

			}
			else
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecode.get(),timescale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track, adjTimecode);
			}
			
			currentPacket = null;
			packetCount = 0;
			// The timecode is kept even for dropped packets, so getAdjTimecode reports the latest
			// position.
			pendingTimecode = timecode.get();
		}
		catch(Exception e)
		{ 
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(11+71, "")+e.toString());
		}

	}

	@Override
	public void startup(RTPTrack track)
	{
		// Links the SDES handler to this depacketizer and then adds it to the RTCP handler's
		// listeners.
		sdesEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(sdesEventHandler);
		
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}
    
	/**
	 * Returns the last RTP timecode in milliseconds, or -1 before the first packet or before sync
	 * is ready.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (pendingTimecode != -1 && rtcpHandler.isTimeSyncReady(track, pendingTimecode))
			return rtcpHandler.convertTimeSyncTimecode(pendingTimecode, track.getTimescale());

		return -1;
	}
}
