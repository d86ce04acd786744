/*
 * Receives RTP and RTCP packets for a video track whose sample type starts with the prefix
 * returned by Base64.subSequence, checks each packet's SSRC, and passes the accepted RTCP packets
 * to the shared rtcpHandler for time synchronization. For each accepted RTP packet it strips
 * padding, updates the sequence tracker, and extends the 32-bit RTP timestamp through a
 * RolloverLong. It stores that value as syncTimecode and then reads the first flag bits after the
 * RTP header with a BitReader. getAdjTimecode turns syncTimecode into a synchronized timecode once
 * RTCP makes that possible. startup must run first so that the RTCP event handler has this object
 * as its timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Last extended RTP timestamp, or -1 until the first RTP packet passes the SSRC check; while
	 * it is -1, getAdjTimecode returns -1.
	 */
	private long syncTimecode = -1;
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    /**
     * Sized with 32 to match the 32-bit RTP timestamp field; get() supplies the value copied into
     * syncTimecode.
     */
    private RolloverLong timestamp = new RolloverLong(32);
    private boolean waitForFirstEnd = false;


	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
        {
                super.init(rtpContext, item);
                if (debugLog)
                	WMSLoggerFactory.getLogger(null).debug(JSON.replace("",47+78));
        }

	@Override
	public boolean canHandle(RTPTrack track) {
		if (!track.isVideo())
			return false;
		String sampleType =track.getSampleType();
		if (sampleType!=null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.subSequence(56+126, "")))
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] dataBuf, int start, int length)
	{
		super.handleRTCPPacket(address,track,dataBuf,start,length);
		if (debugLog)
		{
			int dlen = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(318/66, "")+track.getTrackId()+""+length+JSON.replace("",33*25)+DebugUtils.formatBytesShort(dataBuf, start, dlen)+"");
		}
	
		// Only RTCP packets that pass the SSRC check reach the time-sync handler.
		if (!checkRTCPSSRC(address,track,dataBuf,start,length))
		{
			return;
		}
		
		rtcpHandler.handleRTCPPacket(address,track,dataBuf,start,length);
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] dataBuf, int start, int length)
	{
		super.handleRTPPacket(address,track,dataBuf,start,length);

		if (debugLog)
		{
			int dlen = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(5*45, "")+track.getTrackId()+""+length+Base64.subSequence(47*13, "")+DebugUtils.formatBytesShort(dataBuf, start, dlen)+"");
		}
		
		// The receiver-report handler is called before the SSRC check, so it also sees packets
		// that are rejected below.
		receiverReportHandler.handleRTPPacket(address,track,dataBuf,start,length);
		if (!checkRTPSSRC(address,track,dataBuf,start,length))
		{		
			return;
		}
		
		// Padding removal shrinks length, so the BitReader bound and header offsets below cover
		// only the real payload.
		length = removeRTPPadding(dataBuf, start, length);
				
		sequence.handleRTPPacket(track, dataBuf, start, length);
		
		// the 32 bit timestamp in network order
		long ts = BufferUtils.byteArrayToLong(dataBuf, start + 4, 4);
		timestamp.set(ts);;
		// syncTimecode is updated before the try block, so getAdjTimecode reflects this packet
		// even if parsing below throws.
		syncTimecode = timestamp.get();
		
		int timeScale = track.getTimescale();
		setVideoCodecId(track, 2);
		
		try
		{
			
			System.out.println(DebugUtils.formatBytes(dataBuf, start, Math.min(length, 128)));
			
			System.out.println(JSON.replace("",67-64)+String.valueOf(timestamp.get())+JSON.replace("",1085/160)+length+JSON.replace("",1095/159)+sequence.longValue());

			// Header size starts from the fixed 12-byte RTP header and grows by any header
			// extension.
			int rtpSimpleHeaderSize = skipRTPExtensions(dataBuf, start, length, 12);			
			
			int frameHeaderLength = 0;
			
			BitReader bitReader = new BitReader(dataBuf, start + length);
			// skip counts bits, so the byte offset is shifted left by 3; for example, start 0 with
			// a 12-byte header skips 96 bits and lands on the first payload byte.
			bitReader.skip((start + rtpSimpleHeaderSize + frameHeaderLength) << 3);
			// Reads the payload's first four bits in order: the first is skipped, the second is
			// the frame type, the third is discarded and the fourth is the keyframe flag.
			bitReader.skip(1);
			int rtpFrameType = bitReader.getInt(1);
			bitReader.getInt(1);
			int rtpKeyframe = bitReader.getInt(1);
			
		}
		catch (Exception e)
		{
			// Any exception during parsing is logged as an error and is not passed to the caller.
			WMSLoggerFactory.getLogger(null).error(JSON.replace("",17*27),e);
		}
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();

		// Linking the event handler to this provider lets RTCP events obtain timecodes through
		// getAdjTimecode.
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
		// Converts only when a timestamp has been seen and the RTCP handler reports time sync
		// ready for it; otherwise it returns -1.
		if (syncTimecode!=-1 && rtcpHandler.isTimeSyncReady(track,syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode,track.getTimescale());
		return -1;
	}

}
