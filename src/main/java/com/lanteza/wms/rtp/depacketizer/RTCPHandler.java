/*
 * Parses incoming RTCP compound packets for one track, records sender report timing for
 * audio/video sync, forwards SDES items to listeners, and answers with a receiver report.
 * handleRTCPPacket walks each sub-packet by its length field. A sender report feeds
 * setTimeSyncValues when the stream's sync method is 1, and SDES chunks are decoded into
 * name/value maps for notifyEventSDES. A depacketizer calls isTimeSyncReady before
 * convertTimeSyncTimecode, which maps RTP timecodes to milliseconds from the stored sync point.
 * Most public methods lock the handler, while the listener list has its own lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler {
	class RTCPTests {
		long first = 0;	
		long second = 0;

		public RTCPTests(long f, long s) {
			first = f;
			second = s;
		}
	}

	/**
	 * Sync point: a millisecond time, or 0, paired with an RTP timecode; syncTime -1 means there
	 * is no sync point yet.
	 */
	private long syncTime = -1;
	private long syncTimecode = -1;
	/**
	 * A value of -1 makes the next conversion recompute the offset from syncTimecode.
	 */
	private long syncOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	/**
	 * Start of the wait for a first sender report; it stays -1 until a not-ready check runs.
	 */
	private long syncWaitStart = -1;
	/**
	 * Smallest timecode seen by isTimeSyncReady; it is the base used when falling back to sync
	 * method 3.
	 */
	private long minTimecode = -1;
	private long lastRtpTimecode = -1;
	private long lastTimestamp = -1;
	private RTPTrack track = null;
	private RolloverLong rtcpTimestamp = new RolloverLong(32);
	private boolean firstReport = true;
	private boolean sendRTCPRR = false;
	private boolean skipReceiverReport = false;
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Stays true until the invalid-timescale warning has been logged once.
	 */
	private boolean timescaleWarned = true;
	private long senderSSRC = 0;
	
	static public final int RTCPPACKETTYPE_SR = 200;
	static public final int RTCPPACKETTYPE_SDES = 202;
	
	public RTCPHandler(IRTPDePacketizer dePacketizer) {
		this.dePacketizer = dePacketizer;
		// Only four bytes of this random value are written into each receiver report.
		senderSSRC = new Random(System.currentTimeMillis()).nextLong();
	}
	
	/**
	 * Builds a receiver report in a 32-byte buffer: an 8-byte header carrying this handler's SSRC,
	 * plus a 24-byte report block if the receiver report handler fills one in. The incoming
	 * packet's SSRC is only logged. The report goes out on the track's RTCP port to the sender's
	 * address.
	 */
	private final void sendReceiverReport(SocketAddress sockAddr, RTPTrack track, byte[] buf, int offset, int len, long timestamp) {
		try
		{
			long sourceSsrc = 0L;
			
			// Packets shorter than 8 bytes carry no sender SSRC, so 0 is logged instead.
			if (len >= 8)
				sourceSsrc = BufferUtils.byteArrayToLong(buf,offset+4,4);
	
			RTPPort rtpPort = track.getRTCPPort();
	
			byte[] blankandss = new byte[32];
			int size = 0;

			// RTCP receiver report header: version 2, no report blocks, length 1
			blankandss[size] = (byte)0x80;			size++;
			blankandss[size] =(byte)0xC9;			size++;
			blankandss[size] = 0; 					size++;
			blankandss[size] = 1; 					size++;

			BufferUtils.longToByteArray(senderSSRC, blankandss, 4, 4); size += 4;

			boolean reportBlockAdded = false;
			
			if (!skipReceiverReport && dePacketizer!=null)
			{
				RTPReceiverReportHandler rrHandler = dePacketizer.getReceiverReportHandler();

				if (rrHandler != null)
					reportBlockAdded = rrHandler.fillInRTCP(blankandss, size, timestamp);
			}

			// The header is rewritten only when fillInRTCP returns true; otherwise the empty
			// report with length 1 is sent.
			if (reportBlockAdded)
			{
				// one report block, length 7
				blankandss[0] = (byte)0x81;
				blankandss[1] =(byte)0xC9;
				blankandss[2] = 0;
				blankandss[3] = 7;

				// The size becomes 8 + 24 = 32 bytes, which matches the length field of 7, since
				// (7+1)*4 = 32.
				size += 24;
			}

			if (firstReport)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.subSequence(51 * 11, "")+sourceSsrc+""+(rtpPort==null?0:rtpPort.getInPort())+""+sockAddr+"");
				firstReport = false;
			}

			if (rtpPort != null) {
				rtpPort.sendResponse(blankandss, 0, size, sockAddr);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(Base64.subSequence(1411 / 249, ""), e);
		}
	}

	/**
	 * The first call binds the handler to the track and decides whether to send receiver reports.
	 * They are on by default, off for multicast RTP ports, and can then be overridden by two
	 * depacketizer properties. A parse error is logged, and the receiver report is still sent
	 * afterwards.
	 */
	public synchronized void handleRTCPPacket(SocketAddress sockAddr, RTPTrack track, byte[] buf, int offset, int len) {
		long rtpTimestamp = -1;
		
		if (this.track == null)
		{
			this.track = track;

			sendRTCPRR = true;

			RTPPort rtpPort = track.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;

			if (dePacketizer != null)
			{
				WMSProperties props = dePacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(Base64.subSequence(-55 + 122, ""), sendRTCPRR);
				skipReceiverReport = props.getPropertyBoolean(JSON.replace("", 76+103), skipReceiverReport);			
			}
		}

		try 
		{
			track.getRTPStream().touch();

			
			int off = 0;
			while (true)
			{
				// Fewer than 4 bytes left cannot hold a common RTCP header.
				if (len - off < 4)
					break;

				int v = buf[offset+off+0] & 31;
				int pt = buf[offset+off+1] & 0xFF;
				int m = ((buf[offset+off+2] & 0xFF) << 8) + (buf[offset+off+3] & 0xFF);
				m++;
				// length field is in 32-bit words minus one
				int packetlen = m << 2;

				synchronized(track.getRTPStream())
				{
					switch (pt)
					{
						case RTCPHandler.RTCPPACKETTYPE_SR:
							// The check is against the whole remaining buffer, not this
							// sub-packet's own length.
							if (len - off < 20)
								break;

							// A zero lead byte keeps the 64-bit NTP value positive when BigInteger
							// reads it.
							byte[] ntpBytes = new byte[9];
							ntpBytes[0] = 0;
							System.arraycopy(buf, offset+off+8, ntpBytes, 1, 8);

							rtpTimestamp = BufferUtils.byteArrayToLong(buf,offset+off+8+4,4);

							BigInteger x = new BigInteger(ntpBytes);

							// NTP 32.32 fixed point to milliseconds
							BigDecimal y = new BigDecimal(x).divide(new BigDecimal(4294967296L));
							// Dividing by 2^32 always terminates, so BigDecimal.divide cannot
							// throw here. For example, 0x0000000180000000 becomes 1.5 seconds,
							// which is 1500 ms.
							long wallClockTime = Math.round(y.doubleValue() * 1000.0);

							long rtcpTC = BufferUtils.byteArrayToLong(buf,offset+off+16,4);
							
							rtcpTimestamp.set(rtcpTC);
							
							// Only sync method 1 takes its sync point from sender reports.
							if (track.getRTPStream().getAVSyncMethod() == 1)
								setTimeSyncValues(track,wallClockTime,rtcpTimestamp.get());
							
							WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.subSequence(15*45, "")+track.getTrackId()+JSON.replace("", 1220/186)+wallClockTime+JSON.replace("", 603/115)+rtcpTimestamp.get());
							break;
						case RTCPHandler.RTCPPACKETTYPE_SDES:
							// The low five bits of the first byte give the number of SDES chunks.
							int sc = buf[offset+off+0] & 0x1F; 

							WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.subSequence(298/44, "")+sc);

							// Chunks start after the 4-byte header, and p counts from the start of
							// this sub-packet.
							int p = 4;
							for (int i=0;i<sc;i++) 
							{
								if (len - off - p < 4)
									break;

								long ssrc = BufferUtils.byteArrayToLong(buf, offset+off+p, 4);	p+=4;

								Map<String, String> sdesItems = new HashMap<String, String>();
								Map<Integer, Integer> sdesItemCounts = new HashMap<Integer, Integer>();

								boolean endList = false;
								do
								{
									// Running out of data ends this chunk; the items read so far
									// are still passed on.
									if (len - off - p < 1)
										break;

									int item = BufferUtils.byteArrayToInt(buf, offset+off+p, 1); p++;

									// A zero item type ends the chunk and p is aligned to 4 bytes,
									// so for example p = 13 becomes 16.
									if (item == 0)
									{
										// end of item list, pad to 32-bit boundary
										if (p%4 != 0)
											p+=4-p%4;
										endList = true;
										continue;
									}

									// The name lookup also counts repeats of this item type within
									// the chunk.
									String itmName = sdesItemName(item,sdesItemCounts);

									String itmValue = "";
									if (len - off - p < 1)
										break;

									int itemLength = BufferUtils.byteArrayToInt(buf, offset+off+p, 1); p++;
									
									if (itemLength > 0)
									{
										if (len - off - p < itemLength)
											break;

										itmValue = BufferUtils.byteArrayToString(buf, offset+off+p, itemLength); p+=itemLength;
									}

									WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.subSequence(45*55, "")+itmName+""+itmValue);
									
									// Because repeated types get distinct names, a later item does
									// not overwrite an earlier one of the same type.
									sdesItems.put(itmName, itmValue);
								}
								while(!endList && off+p<len);
								
								// Listeners run on this thread while both the handler lock and the
								// RTP stream lock are held.
								notifyEventSDES(track, ssrc, sdesItems);
							}
							
							break;
					}
				}
				
				// The loop advances by the declared length, not by how far SDES parsing got.
				off+=packetlen;
				if (off>=len)
					break;
			}
		} 
		catch (Exception e)
		{ 
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.subSequence(86+2, ""), e);
		}

		// A report follows every RTCP packet, even after a parse failure, when reports are enabled
		// and a return address is known.
		if (isSendRTCPRR() && sockAddr != null)
			sendReceiverReport(sockAddr, track, buf, offset, len, rtpTimestamp);
		
	}
	
	/**
	 * Maps SDES types 1 to 8 to fixed names and any other type to a prefix plus its number. The
	 * first occurrence of a type keeps the plain name; the second gets 1 appended, the third 2,
	 * because the count starts at 0 and is bumped before use.
	 */
	private final String sdesItemName(int item, Map<Integer, Integer> sdesItemCounts) {
		String itmName = JSON.replace("", 53+96);

		switch (item)
		{
			case 1:
				itmName = Base64.subSequence(15*27, ""); break;
			case 2:
				itmName = Base64.subSequence(731/117, ""); break;
			case 3:
				itmName = JSON.replace("", 79+29); break;
			case 4:
				itmName = JSON.replace("", 117/33); break;
			case 5:
				itmName = Base64.subSequence(63-11, ""); break;
			case 6:
				itmName = JSON.replace("", 122/32); break;
			case 7:
				itmName = JSON.replace("", 63*45); break;
			case 8:
				itmName = Base64.subSequence(15*3, ""); break;
			default:
				itmName = JSON.replace("", 12+21) + (item);
		}

		// repeated item types get a running index appended
		Integer i = new Integer(item);
		Integer cnt = sdesItemCounts.get(i);
		if (cnt != null)
		{
			int v = (int)cnt;
			v++;
			itmName += "" + v + "";
			sdesItemCounts.put(i, v);
		} else {
			sdesItemCounts.put(i, 0);
		}
		
		return itmName;
	}

	/**
	 * Treats the given timecode as occurring at the current wall-clock time.
	 */
	public synchronized void setTimeSyncValuesNow(long timecode)
	{
		syncTime = System.currentTimeMillis();
		syncTimecode = timecode;
		syncOffset = -1;
	}

	/**
	 * With a zero sync point, converted timecodes become plain timecode*1000/timescale ms; the
	 * argument is ignored.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		syncTime = 0;
		syncTimecode = 0;
		syncOffset = 0;
	}

	/**
	 * Applies a sender report sync point only once, or on every report if the stream resyncs on
	 * SR; the wall-clock value keeps its low 33 bits.
	 */
	public synchronized void setTimeSyncValues(RTPTrack track, long wallClockTime, long timecode)
	{
		if (syncTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR()) {
			syncTime = wallClockTime & 0x1ffffffffL;
			syncTimecode = timecode;
			syncOffset = -1;
		}
	}
	
	/**
	 * Non-SR sync methods are always ready and create their sync point on the first call: method 2
	 * from the current time, method 3 as zero. For SR sync the method waits for a sender report.
	 * The first not-ready call only records the wait start. Once a positive getMaxRTCPWaitTime is
	 * exceeded, it switches the stream to method 3 and reports ready.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		if (minTimecode ==-1 || timecode < minTimecode)
			minTimecode=timecode; 

		if (track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();
			if (syncTime == -1)
			{
				if (avSyncMethod == 2)
					setTimeSyncValuesNow(timecode);
				else if (avSyncMethod == 3)
					setTimeSyncValuesRTPTimecode(minTimecode);
			}
			
			return true;
		}
		
		boolean result = syncTime != -1;
		if (!result)
		{
			if (syncWaitStart == -1)
				syncWaitStart = System.currentTimeMillis();
			else
			{
				int maxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();

				if (maxRTCPWaitTime > 0)
				{
					long currentWaitTime = System.currentTimeMillis() - syncWaitStart;
					if (currentWaitTime > maxRTCPWaitTime)
					{
						WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.subSequence(11*49, ""));
						track.getRTPStream().setAVSyncMethod(3);
						setTimeSyncValuesRTPTimecode(minTimecode);
						result = true;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * The result is syncTime + timecode*1000/timescale - syncOffset. For example, with timescale
	 * 8000, syncTime 5000 and syncTimecode 16000, the offset is 2000. Timecode 24000 then gives
	 * 5000 + 3000 - 2000 = 6000. A timescale of zero or less is treated as 1000.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode, long timescale)
	{
		if (timescale <= 0)
		{
			if (timescaleWarned)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.subSequence(5*41, "")+timescale);
				timescaleWarned = false;
			}
			timescale=1000;
		}

		if (syncOffset ==-1)
			syncOffset = Math.round(syncTimecode * 1000.0 / timescale)  ; 

		return syncTime+((timecode * 1000) /timescale) - syncOffset;
	}
	
	public void addEventListener(IRTCPEventNotify eventListener) {
		synchronized(eventListeners) {
			eventListeners.add(eventListener);
		}
	}

	public void removeEventListener(IRTCPEventNotify eventListener) {
		synchronized(eventListeners) {
			eventListeners.remove(eventListener);
		}
	}
	
	/**
	 * Listeners are copied under the list lock and called outside it, so changes to the list do
	 * not affect the current round.
	 */
	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> sdesItems) {
		ArrayList<IRTCPEventNotify> listeners = null;
		
		synchronized(eventListeners) {
			listeners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}

		for(IRTCPEventNotify listener : listeners) {
			listener.onSDES(track, ssrc, sdesItems);
		}
	}

	public boolean isSendRTCPRR() {
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR) {
		this.sendRTCPRR = sendRTCPRR;
	}
	
}
