/*
 * Turns incoming RTP, RTCP and STUN datagrams into checked packet data for concrete depacketizers:
 * it strips padding and header extensions, checks the sender address and SSRC, and derives the
 * NTP-to-RTP time sync from RTP-Info. The RTP and RTCP checks share expectedSSRC, so whichever
 * packet type is checked first fixes the SSRC for both. Stream check settings are read lazily on
 * the first checked packet. Callers set properties before calling init, which reads the RTCP
 * warning interval from them and fixes the debug flag.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;
	/**
	 * A value of -1 means no SSRC has been seen yet; it is set by the first packet passed to
	 * checkRTPSSRC or checkRTCPSSRC.
	 */
	private long expectedSSRC = -1;
	/**
	 * This flag is shared by the RTP address, RTP SSRC and RTCP address warnings, so only the
	 * first of those mismatches is logged for each instance.
	 */
	private boolean mismatchWarned = false;
	private boolean rtcpMismatchWarned = false;
	protected boolean debugLog = false;
	/**
	 * While a pending flag is true, the next check copies the stream's SSRC and address settings,
	 * and those settings then stay fixed.
	 */
	private boolean rtpSSRCCheckPending = true;
	private boolean rtpCheckSSRC = true;
	private String rtpSourceHost = null;
	private boolean rtcpSSRCCheckPending = true;
	private boolean rtcpCheckSSRC = true;
	private String rtcpSourceHost = null;
	/**
	 * The interval is in milliseconds; zero or a negative value turns the missing-RTCP warning
	 * off.
	 */
	protected int rtcpMissingWarningTime = 6000;
	protected long lastRTCPCheckTime = -1;
	protected WMSProperties properties = new WMSProperties();
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
	/**
	 * Returns the payload length with RTP padding removed. The P bit is bit 5 of the first byte,
	 * and the last byte holds the pad count. For example, length 100 with a last byte of 4 gives
	 * 96, and a pad count larger than the length is clamped to 0.
	 */
	protected int removeRTPPadding(byte[] buf, int pos, int length)
	{
    	boolean hasPadding = false;
    	int pad = 0;
    	int paddingLength = length;
    	
    	if (length > 0)
    	{
    		hasPadding = ((buf[pos + 0] >> 5) & 0x01) == 1;
    		if (hasPadding)
    		{
    			pad = buf[pos + (length-1)] & 0x0ff;
		        paddingLength = length - pad;
		        if (paddingLength < 0)
		        	paddingLength = 0;
    		}
    	}
    	return paddingLength;
	}
	
	/**
	 * Only the first call on an instance sets the codec id; later calls do nothing.
	 */
	protected void setVideoCodecId(RTPTrack track, int codecId)
	{
		if (!setVideoCodecId)
		{
			track.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack track, int codecId)
	{
		if (!setAudioCodecId)
		{
			track.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}

	/**
	 * Merges the given entries into the existing properties, and keys that are already present are
	 * overwritten. This must happen before init for the values to take effect there.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		
		// The current value serves as the default, so 6000 ms stays in force unless a property
		// overrides it.
		rtcpMissingWarningTime = this.properties.getPropertyInt(JSON.replace("", 51 - 14), rtcpMissingWarningTime);

		initDebugLog();
	}

	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

	/**
	 * The first call only starts the timer. Each later call logs a warning once more than
	 * rtcpMissingWarningTime ms have passed and then restarts the timer. With 6000, the warning
	 * repeats about every 6 seconds while calls continue.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if (rtcpMissingWarningTime > 0 && System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence(643 / 120, ""));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Returns true only when both the address check and the SSRC check pass. The address check
	 * runs only if the stream asks for it and the first packet came from an InetSocketAddress. A
	 * later address that is not an InetSocketAddress counts as a match.
	 */
	public boolean checkRTPSSRC(SocketAddress sockAddr, RTPTrack track, byte[] buf, int pos, int length)
	{
		if (this.rtpSSRCCheckPending)
		{
			this.rtpCheckSSRC = track.getRTPStream().isCheckSSRC();
			if (track.getRTPStream().isCheckIpAddr())
			{
				if (sockAddr != null && sockAddr instanceof InetSocketAddress)
					rtpSourceHost = ((InetSocketAddress)sockAddr).getAddress().getHostAddress();
			}
			this.rtpSSRCCheckPending = false;
		}

		boolean ipaddrMatch = true;
		if (rtpSourceHost != null)
		{
			if (sockAddr != null && sockAddr instanceof InetSocketAddress)
			{
				if (!((InetSocketAddress)sockAddr).getAddress().getHostAddress().equals(this.rtpSourceHost))
				{ 
					ipaddrMatch = false;
				}
			}
			if (!ipaddrMatch)
			{	
				if (!this.mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence(680 / 110, "") 
							+ ((InetSocketAddress)sockAddr).getAddress().getHostAddress() + "" + this.rtpSourceHost);
					this.mismatchWarned = true;
				}
			}
		}
		
		boolean ssrcMatch = true;
		if (this.rtpCheckSSRC)
		{
			ssrcMatch = false;
			// The SSRC sits in bytes 8 to 11 of the fixed RTP header.
			long ssrc = BufferUtils.byteArrayToLong(buf, pos+8, 4);
			if (expectedSSRC == -1)
			{
				expectedSSRC = ssrc;
				ssrcMatch = true;
			}
			else if (ssrc == expectedSSRC)
			{
				ssrcMatch = true;
			}
			if (!ssrcMatch)
			{	
				if (!this.mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence(7 * 37, "") 
							+ Long.toHexString(expectedSSRC) + "" + Long.toHexString(ssrc));
					this.mismatchWarned = true;
				}
			}
		}

		return ipaddrMatch && ssrcMatch;
	}
	
	/**
	 * Mirrors checkRTPSSRC for RTCP, with its own pending flag and source host but the shared
	 * expectedSSRC.
	 */
	public boolean checkRTCPSSRC(SocketAddress sockAddr, RTPTrack track, byte[] buf, int pos, int length)
	{
		if (this.rtcpSSRCCheckPending)
		{
			this.rtcpCheckSSRC = track.getRTPStream().isCheckSSRC();
			if (track.getRTPStream().isCheckIpAddr())
			{
				if (sockAddr != null && sockAddr instanceof InetSocketAddress)
					rtcpSourceHost = ((InetSocketAddress)sockAddr).getAddress().getHostAddress();
			}
			this.rtcpSSRCCheckPending = false;
		}
		
		boolean ipaddrMatch = true;
		if (rtcpSourceHost != null)
		{
			if (sockAddr != null && sockAddr instanceof InetSocketAddress)
			{
				if (!((InetSocketAddress)sockAddr).getAddress().getHostAddress().equals(this.rtcpSourceHost))
				{ 
					ipaddrMatch = false;
				}
			}
			if (!ipaddrMatch)
			{	
				if (!mismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence(9 * 27, "") 
							+ ((InetSocketAddress)sockAddr).getAddress().getHostAddress() + "" + rtpSourceHost);
					mismatchWarned = true;
				}
			}
		}

		// the sender SSRC of the RTCP packet is compared with the SSRC seen on the RTP stream
		boolean ssrcMatch = true;
		if (this.rtcpCheckSSRC)
		{
			ssrcMatch = false;
			// In an RTCP packet the sender SSRC follows the 4-byte common header, at bytes 4 to 7.
			long ssrc = BufferUtils.byteArrayToLong(buf, pos+4, 4);
			if (expectedSSRC == -1)
			{
				expectedSSRC = ssrc;
				ssrcMatch = true;
			}
			else if (ssrc == expectedSSRC)
			{
				ssrcMatch = true;
			}
			if (!ssrcMatch)
			{	
				if (!this.rtcpMismatchWarned)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.replace("", 1149 / 198) 
							+ Long.toHexString(expectedSSRC) + "" + Long.toHexString(ssrc));
					this.rtcpMismatchWarned = true;
				}
			}
		}

		return ipaddrMatch && ssrcMatch;		
	}

	/**
	 * Nothing happens unless the stream belongs to an application instance and the handler-class
	 * property is set. The named class is created through its no-argument constructor, given the
	 * timecode provider and registered on the handler. Any exception is logged and not rethrown.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider source, RTCPHandler handler, RTPTrack rtpTrack)
	{
    	if (rtpTrack.getStream().getAppInstance() != null)
    	{
	    	String appInstanceRTCPHandler = this.properties.getPropertyStr(Base64.subSequence(63 - 11, ""));
	    	if (appInstanceRTCPHandler != null)
	    	{
	    		try
	    		{
	    			@SuppressWarnings("rawtypes")
					Class cls = Class.forName(appInstanceRTCPHandler);
	    			if (cls != null)
	    			{
	    				IRTCPEventNotify evtNotify = (IRTCPEventNotify)cls.newInstance();
	    				if (evtNotify != null)
	    				{
	    					evtNotify.setTimecodeProvider(source);
	    					handler.addEventListener(evtNotify);
	    				}
	    				else
	    				{
     	        			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.subSequence(39 - 28, "") + appInstanceRTCPHandler); 		              					
	    				}
	    			}
	    			else
	    			{
	        			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.replace("", 42 - -33) + appInstanceRTCPHandler); 		              					
	    			}
	    		}
	    		catch(Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.subSequence(-53 - 17, ""), e);; 		              
	    		}
	    	}
    	}
	}

	/**
	 * Here len is the header length parsed so far, and the X bit is 0x10 of the first byte. The
	 * extension header at pos+len holds a 2-byte profile and a 2-byte length in 32-bit words. For
	 * example, a length field of 2 adds (2+1)*4 = 12, turning 12 into 24. If the result reaches
	 * the packet length, the original len is returned.
	 */
	public int skipRTPExtensions(byte[] buf, int pos, int length, int len)
	{
		int retLength = len;
    	boolean hasExtension = ((buf[pos + 0] >> 4) & 0x1) == 1;
    	if (hasExtension)
    	{
    		int extLength = (buf[pos + len + 2] & 0x0ff);
    		extLength = (extLength << 8) + (buf[pos + len + 3] & 0x0ff) + 1; // 1 is the word for ext length header
    		extLength <<= 2;
    		
    		retLength += extLength;
    		if (retLength >= length)
    			retLength = len;
    	}
    	return retLength;
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.receiverReportHandler;
	}

	/**
	 * Acts only on the packet whose sequence number matches the track's RTP-Info sequence. It
	 * pairs that packet's RTP timestamp (bytes 4 to 7) with the RTP-Info NTP time converted to
	 * milliseconds.
	 */
	public void handleRTPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buf, int pos, int length)
	{
		long seq = rtpTrack.getRTPInfoSeq();
		if (seq >= 0 && length >= 12 && BufferUtils.byteArrayToLong(buf, pos + 2, 2) == seq)
		{
			long ts = BufferUtils.byteArrayToLong(buf, pos + 4, 4);
	
			long ntpTime = rtpTrack.getRTPInfoNTPTime();
			
			// convert to BigInteger
			byte[] b = new byte[9];
			// The leading zero byte keeps the BigInteger positive even when the top bit of the
			// 64-bit NTP value is set.
			b[0] = 0;
			BufferUtils.longToByteArray(ntpTime, b, 1, 8);
			
			BigInteger bi1 = new BigInteger(b);
	
			BigDecimal bd1 = new BigDecimal(bi1);
			BigDecimal bd2 = new BigDecimal(4294967296d);
			
			// NTP time is 32.32 fixed point, so dividing by 2^32 gives seconds. A power-of-two
			// divisor always has a terminating decimal result, so divide without a MathContext
			// cannot throw. For example, 0x0000000180000000 gives 1.5 s, which becomes 1500 ms.
			BigDecimal bd3 = bd1.divide(bd2);
			double d3 = bd3.doubleValue();
			d3 *= 1000;
			long ntpTimeMS = Math.round(d3);
			
			rtcpHandler.setTimeSyncValues(rtpTrack, ntpTimeMS, ts);
			// Setting -1 makes the seq >= 0 test fail from then on, so the sync values are set
			// only once.
			rtpTrack.setRTPInfoSeq(-1);		
		}
	}

	/**
	 * Left empty here so subclasses can override it.
	 */
	public void handleRTCPPacket(SocketAddress sockAddr, RTPTrack rtpTrack, byte[] buf, int pos, int length)
	{
	}

	/**
	 * Returns whether buf held a STUN message. It reads the message type from the low 10 bits,
	 * takes the 12-byte transaction id at bytes 8 to 19 and walks the attributes. For a Binding
	 * Request (type 1), it sends its own binding request and then a success response.
	 */
	public boolean handleSTUN(SocketAddress sockAddr, RTPTrack rtpTrack, RTPPort rtpPort, byte[] buf, int pos, int length)
	{
		boolean isSTUN = false;
		if (STUNMessage.isSTUNMessage(buf, pos, length))
		{
			isSTUN= true;
			// attributes follow the 20 byte header
			int cur = 20;

			// header
			int headerType = BufferUtils.byteArrayToInt(buf, pos, 2) & 0x03ff;
			byte[] transactionId = new byte[12];
			System.arraycopy(buf, pos + 8, transactionId, 0, transactionId.length);
			
			String msgType = Integer.toHexString(headerType);
			// Left-pads the hex type to four digits, so 1 becomes "0001".
			while (msgType.length() < 4)
				msgType="0"+msgType;

			// attributes
			while(cur + 4 <= length)
			{
				int attribType = BufferUtils.byteArrayToInt(buf, pos + cur, 2);
				cur += 2;
				int attribLength = BufferUtils.byteArrayToInt(buf, pos + cur, 2);
				cur += 2;

				// Parsing stops when an attribute would run past the datagram.
				if (cur + attribLength > length)
					break;
				
				// Type 6 is USERNAME in the STUN attribute registry.
				if (attribType == 6 && attribLength > 0)
				{
					byte[] username = new byte[attribLength];
					System.arraycopy(buf, pos + cur, username, 0, username.length);
				}

				// attribute values are padded to a multiple of 4 bytes
				cur += attribLength + (attribLength % 4 == 0 ? 0 : 4 - attribLength % 4);
			}

			if (headerType == 1)
			{					
				String icePwd = Base64.subSequence(233 / 36, "");
				String ufrag = JSON.replace("", 44 - 31);
				STUNMessage bindingRequest = new STUNMessage(1);
				int newPriority = 0x00001F00;
				byte[] newIceControlled = BufferUtils.longToByteArray(111111L);
				
				bindingRequest.addAttributeUsername(ufrag);
				bindingRequest.addAttributeICEControlled(newIceControlled);
				bindingRequest.addAttributePriority(newPriority);
				bindingRequest.addAttributeMessageIntegrity(icePwd.getBytes());
				bindingRequest.addAttributeFingerprint();
				byte[] bindingRequestBytes = bindingRequest.serialize();
				rtpPort.sendResponse(bindingRequestBytes, 0, bindingRequestBytes.length);

				// Binding Success Response
				STUNMessage bindingSuccessResponse = new STUNMessage(257, transactionId);
				bindingSuccessResponse.addAttributeMappedAddress(sockAddr, true);
				bindingSuccessResponse.addAttributeMessageIntegrity(icePwd.getBytes());
				bindingSuccessResponse.addAttributeFingerprint();
				byte[] bindingSuccessResponseBytes = bindingSuccessResponse.serialize();
		        rtpPort.sendResponse(bindingSuccessResponseBytes, 0, bindingSuccessResponseBytes.length);
			} 					
		}
		return isSTUN;
	}
	

}
