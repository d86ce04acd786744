package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends an RTCP sender report (RFC 3550 section 6.4.1) with an SDES CNAME
 * when the track has RTCP, first with the first packet and then every interval.
 */
public class RTPPacketizerRTCPSenderBasic implements IRTPPacketizerRTCPSender
{
	/**
	 * Seconds from the NTP epoch (1900) to the Unix epoch (1970).
	 */
	public static final long NTP_EPOCH_OFFSET = 2208988800L;
	public static final int REPORT_INTERVAL = 5000;

	/**
	 * -1 makes the first call send a report at once.
	 */
	private long lastReportTime = -1;

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		if (track == null || !track.isRTCP())
			return 0;

		long now = System.currentTimeMillis();
		if (lastReportTime >= 0 && now - lastReportTime < REPORT_INTERVAL)
			return 0;
		// The timer moves on before the report is built, so a failed send waits a full interval.
		lastReportTime = now;

		int timescale = track.getTimescale();
		if (timescale <= 0)
			timescale = 90000;
		// Wraps to 32 bits, like every RTP timestamp.
		long rtpTimestamp = (timecode * timescale / 1000) & 0xffffffffL;
		byte[] report = buildSenderReport(track.getSSRC(), now, rtpTimestamp, packetizer.getPacketCount(), packetizer.getRTCPOctetCount());
		return track.sendRCTPMessage(outputStream, report, 0, report.length);
	}

	public static byte[] buildSenderReport(long ssrc, long wallClock, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] cname = ("rtp" + (ssrc & 0xffffffffL)).getBytes();
		// SDES size = 4 byte header + SSRC + type/length bytes + CNAME + 1 zero terminator,
		// rounded up to 4. "rtp305419896" gives 23, rounded to 24, so the packet is 52 bytes.
		int sdesLen = 4 + 4 + 2 + cname.length + 1;
		sdesLen = (sdesLen + 3) & ~3;
		byte[] buf = new byte[28 + sdesLen];

		buf[0] = (byte)0x80;
		buf[1] = (byte)200;
		// Length in 32 bit words minus one: the 28 byte report is 7 words, so 6.
		putInt(buf, 2, 6, 2);
		putInt(buf, 4, ssrc, 4);
		long seconds = wallClock / 1000 + NTP_EPOCH_OFFSET;
		// NTP fraction of a second. 500 ms gives 2^31.
		long fraction = ((wallClock % 1000) << 32) / 1000;
		putInt(buf, 8, seconds, 4);
		putInt(buf, 12, fraction, 4);
		putInt(buf, 16, rtpTimestamp, 4);
		putInt(buf, 20, packetCount, 4);
		putInt(buf, 24, octetCount, 4);

		int p = 28;
		// Version 2 with one source chunk. The new array is zero-filled, so the terminator and
		// padding need no writes.
		buf[p] = (byte)0x81;
		buf[p + 1] = (byte)202;
		putInt(buf, p + 2, sdesLen / 4 - 1, 2);
		putInt(buf, p + 4, ssrc, 4);
		buf[p + 8] = 1;
		buf[p + 9] = (byte)cname.length;
		System.arraycopy(cname, 0, buf, p + 10, cname.length);
		return buf;
	}

	/**
	 * Big-endian; only the low len bytes of value are kept.
	 */
	private static void putInt(byte[] buf, int offset, long value, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)(value & 0xff);
			value >>= 8;
		}
	}
}
